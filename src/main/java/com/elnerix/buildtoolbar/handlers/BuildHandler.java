/*
 * Runs a build from the toolbar command. execute reads the configuration chosen in
 * ComboControlContribution's static field. When one is set, its resolved projects are built; when
 * it is null (the "(Active)" entry), every open C or C++ workspace project is built. The project
 * list is handed to ToolbarBuildAction, which saves editors and schedules the build.
 */
package com.elnerix.buildtoolbar.handlers;

import com.elnerix.buildtoolbar.ui.ComboControlContribution;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.internal.ui.workingsets.IWorkingSetConfiguration;
import org.eclipse.cdt.internal.ui.workingsets.IWorkingSetProjectConfiguration;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class BuildHandler implements IHandler {

	public BuildHandler() {}

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {}

	@Override
	public void dispose() {}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkingSetConfiguration config = ComboControlContribution
				.getSelectedConfiguration();

		List<IProject> projects = null;

		if (config != null) {
			projects = new ArrayList<IProject>();

			for (IWorkingSetProjectConfiguration c : config
					.getProjectConfigurations()) {
				// Null project configurations and ones whose project does not resolve are skipped,
				// so a configuration with no resolvable projects yields an empty list.
				if (c != null) {
					IProject project = c.resolveProject();
					if (project != null)
						projects.add(project);
				}
			}
		} else {
			projects = getAllCandCCProject();
		}

		// When no project qualifies nothing is built, and the command still returns normally.
		if (projects == null || projects.size() == 0) {
			return null;
		}

		ToolbarBuildAction buildAction = new ToolbarBuildAction(projects);
		buildAction.run();

		return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {}
	
	private List<IProject> getAllCandCCProject() {
		List<IProject> projects = new ArrayList<IProject>();

		for (IProject p : ResourcesPlugin.getWorkspace().getRoot()
				.getProjects()) {
			// A project whose open or nature check throws is skipped instead of ending the scan.
			try {
				if (!p.isOpen())
					continue;

				if (p.hasNature(CProjectNature.C_NATURE_ID) || 
						p.hasNature(CCProjectNature.CC_NATURE_ID)) {
					projects.add(p);
				}

			} catch (Exception e) {
				continue;
			}

		}
		return projects;
	}
}
