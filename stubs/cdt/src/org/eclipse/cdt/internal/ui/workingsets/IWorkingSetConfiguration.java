/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.internal.ui.workingsets;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;

public interface IWorkingSetConfiguration {
	String getName();

	Collection<IWorkingSetProjectConfiguration> getProjectConfigurations();

	boolean isActive();

	void activate() throws CoreException;
}
