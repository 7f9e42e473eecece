/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.internal.ui.workingsets;

import org.eclipse.core.resources.IProject;

public interface IWorkingSetProjectConfiguration {
	IProject resolveProject();
}
