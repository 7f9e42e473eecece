/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.internal.ui.workingsets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

/**
 * Reads the workbench's working sets and their projects' build configurations afresh at each call.
 */
public class WorkingSetConfigurationManager {
	private static final WorkingSetConfigurationManager instance = new WorkingSetConfigurationManager();

	public static WorkingSetConfigurationManager getDefault() {
		return instance;
	}

	public Collection<IWorkingSetProxy> getWorkingSets() {
		List<IWorkingSetProxy> proxies = new ArrayList<>();
		for (IWorkingSet workingSet : PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSets()) {
			proxies.add(new IWorkingSetProxy() {

				@Override
				public String getName() {
					return workingSet.getName();
				}

				/** One configuration for each build configuration name of the working set's projects. */
				@Override
				public Collection<IWorkingSetConfiguration> getConfigurations() {
					Map<String, IWorkingSetConfiguration> configurations = new LinkedHashMap<>();
					for (IProject project : getProjects(workingSet)) {
						try {
							for (IBuildConfiguration config : project.getBuildConfigs())
								configurations.putIfAbsent(config.getName(), new WorkingSetConfiguration(workingSet, config.getName()));
						} catch (CoreException e) {
							// a closed project has no build configurations to offer
						}
					}
					return configurations.values();
				}
			});
		}
		return proxies;
	}

	static List<IProject> getProjects(IWorkingSet workingSet) {
		List<IProject> projects = new ArrayList<>();
		for (IAdaptable element : workingSet.getElements()) {
			IProject project = Adapters.adapt(element, IProject.class);
			if (project != null)
				projects.add(project);
		}
		return projects;
	}
}
