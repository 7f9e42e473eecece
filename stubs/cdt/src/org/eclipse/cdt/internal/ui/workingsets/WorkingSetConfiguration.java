/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.internal.ui.workingsets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICDescriptionDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkingSet;

/**
 * A build configuration name over the projects of a working set that have a build configuration of
 * that name.
 */
public class WorkingSetConfiguration implements IWorkingSetConfiguration {
	private final IWorkingSet workingSet;
	private final String name;

	WorkingSetConfiguration(IWorkingSet workingSet, String name) {
		this.workingSet = workingSet;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Collection<IWorkingSetProjectConfiguration> getProjectConfigurations() {
		List<IWorkingSetProjectConfiguration> result = new ArrayList<>();
		for (IProject project : WorkingSetConfigurationManager.getProjects(workingSet)) {
			try {
				if (project.hasBuildConfig(name))
					result.add(() -> project);
			} catch (CoreException e) {
				// a closed project has no build configurations
			}
		}
		return result;
	}

	@Override
	public boolean isActive() {
		try {
			for (IWorkingSetProjectConfiguration config : getProjectConfigurations())
				if (!name.equals(config.resolveProject().getActiveBuildConfig().getName()))
					return false;
		} catch (CoreException e) {
			return false;
		}
		return true;
	}

	/**
	 * Makes this the active build configuration of each project, then tells the description listeners.
	 */
	@Override
	public void activate() throws CoreException {
		for (IWorkingSetProjectConfiguration config : getProjectConfigurations()) {
			IProject project = config.resolveProject();
			IProjectDescription description = project.getDescription();
			description.setActiveBuildConfig(name);
			project.setDescription(description, null);
		}
		CoreModel.getDefault().getProjectDescriptionManager().notifyListeners(new CProjectDescriptionEvent(new ICDescriptionDelta() {

			@Override
			public int getDeltaKind() {
				return CHANGED;
			}

			@Override
			public int getChangeFlags() {
				return ACTIVE_CFG;
			}
		}));
	}
}
