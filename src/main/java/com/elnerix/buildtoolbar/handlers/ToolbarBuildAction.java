/*
 * Builds a fixed list of projects with an incremental build, reusing the workbench BuildAction.
 * The two protected overrides replace the base action's selection-derived resources and
 * configurations with the given projects. run schedules the build in the background, with the
 * workspace root as its rule, in the manual-build job family.
 */
package com.elnerix.buildtoolbar.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.BuildAction;
import org.eclipse.ui.internal.ide.actions.BuildUtilities;

public class ToolbarBuildAction extends BuildAction  {
	private List<IProject> projects;
	
	public ToolbarBuildAction(List<IProject> projects) {
		// Display.getCurrent() is null off the UI thread, so the action has to be created on that
		// thread.
		super(new SameShellProvider(Display.getCurrent().getActiveShell()), IncrementalProjectBuilder.INCREMENTAL_BUILD);
		this.projects = projects;
	}
	
	@Override
	public void run() {
		if (projects == null || projects.isEmpty()) {
			return;
		}
		
		// Saves the dirty editors of these projects as the save-before-build setting asks, then
		// starts the manual build job.
		BuildUtilities.saveEditors(projects);
		runInBackground(ResourcesPlugin.getWorkspace().getRoot(), ResourcesPlugin.FAMILY_MANUAL_BUILD);
	}
	
	protected List<IProject> getActionResources() {
		return this.projects;
	}

	protected List<IBuildConfiguration> getBuildConfigurationsToBuild() {
		List<IBuildConfiguration> configurations = new ArrayList<IBuildConfiguration>();
		for (IProject project : projects) {
			try {
				// Each project contributes only its currently active build configuration.
				configurations.add(project.getActiveBuildConfig());
			} catch (CoreException e) {
				// projects without an accessible build configuration are skipped
			}
		}
		return configurations;
	}
}
