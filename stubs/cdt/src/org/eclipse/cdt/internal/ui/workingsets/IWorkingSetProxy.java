/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.internal.ui.workingsets;

import java.util.Collection;

public interface IWorkingSetProxy {
	String getName();

	Collection<IWorkingSetConfiguration> getConfigurations();
}
