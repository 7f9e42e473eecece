/*
 * Supplies the toolbar combo that picks which working-set configuration the build uses. Its items
 * are "(Active)" plus every label from CdtAccessor, kept in step with configurationsMap. Choosing
 * a configuration activates it in a workspace job and stores the label in preferences. The choice
 * is published through the static selectedConfiguration, which BuildHandler reads. The combo
 * reloads when it is activated and when CDT reports an active-configuration change. At startup it
 * restores the stored label only if that configuration is still active.
 */
package com.elnerix.buildtoolbar.ui;

import com.elnerix.buildtoolbar.Activator;
import com.elnerix.buildtoolbar.model.CdtAccessor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICDescriptionDelta;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.internal.ui.workingsets.IWorkingSetConfiguration;
import org.eclipse.cdt.internal.ui.workingsets.WorkingSetConfiguration;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class ComboControlContribution extends WorkbenchWindowControlContribution {

	/**
	 * Mapped to null, this entry makes a build use all open C/C++ projects. In sorted order '('
	 * comes before letters and digits, so it leads labels that begin with one.
	 */
	private static final String ACTIVE_CONFIGURATION = "(Active)";
	private static final String LAST_SELECTED_CONFIGURATION = "com.elnerix.buildtoolbar.lastConfiguration";

	/**
	 * Index of the last item that was accepted, either by a successful activation job or without
	 * one; a cancelled job puts the combo back on it.
	 */
	private int previousIndex;
	private CdtAccessor cdtAccessor = new CdtAccessor();
	/**
	 * Static, so every instance and BuildHandler share one value; null stands for "(Active)".
	 */
	private static IWorkingSetConfiguration selectedConfiguration;
	private Combo combo;
	/**
	 * Label to configuration; rebuilt together with the combo items so each item's text finds its
	 * configuration.
	 */
	private Map<String, IWorkingSetConfiguration> configurationsMap = new TreeMap<>();
	
	public static IWorkingSetConfiguration getSelectedConfiguration() {
		return selectedConfiguration;
	}

	public ComboControlContribution() {
		this("ConfigurationBuildComboID");
	}

	public ComboControlContribution(String id) {
		super(id);
		
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Until a label has been stored, the preference reads "(Active)".
		store.setDefault(LAST_SELECTED_CONFIGURATION, ACTIVE_CONFIGURATION);
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		composite.setLayout(layout);
		combo = new Combo(composite, SWT.READ_ONLY);

		final ICProjectDescriptionListener cprojectListener = new ICProjectDescriptionListener() {
			
			@Override
			public void handleEvent(CProjectDescriptionEvent e) {
				if (e == null || e.getProjectDelta() == null)
					return;
				
				ICDescriptionDelta delta = e.getProjectDelta();

				// The flags must equal ACTIVE_CFG exactly, so a delta that carries other flags as
				// well is ignored.
				if (delta.getDeltaKind() == ICDescriptionDelta.CHANGED &&
						delta.getChangeFlags() == ICDescriptionDelta.ACTIVE_CFG) {
					// The event may come off the UI thread, so the refresh is posted to the
					// display. The combo may already be disposed by the time it runs, which is why
					// it is checked first.
					combo.getDisplay().asyncExec(new Runnable(){
						@Override
						public void run() {
							try {
								if (!combo.isDisposed())
									refreshCombo();
							} catch (SWTException e) {}
						}
					});
				}
			}

		};
		
		CoreModel.getDefault().getProjectDescriptionManager().addCProjectDescriptionListener(cprojectListener, CProjectDescriptionEvent.ALL);
		
		combo.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Removing the listener on dispose stops CDT from calling back into a disposed
				// combo.
				CoreModel.getDefault().getProjectDescriptionManager().removeCProjectDescriptionListener(cprojectListener);
			}
		});

		Font font = combo.getFont();
		FontData data = font.getFontData()[0];
		
		if (data != null) {
			// One point smaller, for example 9 becomes 8.
			data.setHeight(data.getHeight() - 1);
			final Font smallerFont = new Font(font.getDevice(), data);
			combo.setFont(smallerFont);
			// The smaller font belongs to this combo, so it is released with it.
			combo.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					smallerFont.dispose();
				}
			});
		}

		GridData gridData = new GridData();
		gridData.widthHint = 100;
		combo.setLayoutData(gridData);

		updateListOfComboBox(combo);

		String lastTimeUsedConfiguration = getLastTimeUsedConfiguration();

		int index = Arrays.asList(combo.getItems()).indexOf(lastTimeUsedConfiguration);
		
		// "(Active)" maps to null and so counts as not active, but the else branch then selects
		// "(Active)" anyway.
		boolean stillActive = isConfigurationActive(configurationsMap.get(lastTimeUsedConfiguration));
		
		if (index > -1 && stillActive) {
			combo.select(index);
			previousIndex = index;
			selectedConfiguration = configurationsMap.get(lastTimeUsedConfiguration);
		}
		else {
			// A stored label that is gone, or whose configuration is no longer active, falls back
			// to "(Active)".
			index = Arrays.asList(combo.getItems()).indexOf(ACTIVE_CONFIGURATION);
			combo.select(index);
			previousIndex = index;
			selectedConfiguration = null;
		}
		
		// reload the list of configurations whenever the combo is activated, keeping the current selection
		combo.addListener(SWT.Activate, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// The label is read before the rebuild, because removeAll clears the selection. If
				// the label no longer exists, the combo is left with nothing selected.
				int index = combo.getSelectionIndex();
				String selected = null;
				if (index >= 0) {
					selected = combo.getItem(index); 
				}
				
				updateListOfComboBox(combo);
				
				List<String> items = Arrays.asList(combo.getItems());
				if (selected != null) {
					index = items.indexOf(selected);
					
					if (index >= 0) { 
						combo.select(index);
					}
				}
			}});
		
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = combo.getSelectionIndex();
				final String key = combo.getItem(index);

				if (key == null || configurationsMap == null)
					return;
					
				// Kept so that a cancelled job can restore the earlier choice.
				final IWorkingSetConfiguration previousConfiguration = selectedConfiguration;
				selectedConfiguration = configurationsMap.get(key);
				final IWorkingSetConfiguration chosenConfiguration = selectedConfiguration;
				
				if (selectedConfiguration != null) {
					
					// Activation runs as a workspace job. The combo keeps the new item only if the
					// job succeeds. If it is cancelled, the combo returns to previousIndex and the
					// shared selection to the previous configuration.
					Job job = new WorkspaceJob("Activating " + selectedConfiguration.getName() + " configuration") {
						
						// Captures the configuration at the moment the job is created, independent
						// of later changes to the static field.
						IWorkingSetConfiguration configuration = selectedConfiguration;
						
						public IStatus runInWorkspace(IProgressMonitor monitor)
								throws CoreException {
							configuration.activate();
							return Status.OK_STATUS;
						}
					};
					
					// Using the workspace root as the rule keeps activation from running at the
					// same time as other jobs that hold the workspace, such as builds.
					job.setRule(ResourcesPlugin.getWorkspace().getRoot());
					job.setUser(true);
					
					final Display display = combo.getDisplay();

					job.addJobChangeListener(new IJobChangeListener() {
						
						@Override
						public void sleeping(IJobChangeEvent event) {}
						
						@Override
						public void scheduled(IJobChangeEvent event) {}
						
						@Override
						public void running(IJobChangeEvent event) {}
						
						@Override
						public void done(IJobChangeEvent event) {
							// Results are compared by identity with the shared status constants,
							// so only these two exact objects are handled. Any other result leaves
							// the fields as set above.
							if (event.getResult() == Status.CANCEL_STATUS) {
								selectedConfiguration = previousConfiguration;
								selectComboItem(previousIndex);
							}
							else if (event.getResult() == Status.OK_STATUS) {
								// index and key are the values captured when the item was chosen.
								previousIndex = index;
								selectedConfiguration = chosenConfiguration;
								storeCurrentConfiguration(key);
								selectComboItem(index);
							}
						}
						
						private void selectComboItem(final int index) {
							// done runs on the job's thread, so the combo is touched only through
							// asyncExec.
							display.asyncExec(new Runnable(){
								public void run(){
									if (!combo.isDisposed())
										combo.select(index);
								}
							});
						}
						
						@Override
						public void awake(IJobChangeEvent event) {}
						
						@Override
						public void aboutToRun(IJobChangeEvent event) {}
					});
					
					job.schedule();
				}
				else {
					// "(Active)" needs no job, because its map value is null and
					// selectedConfiguration is already null from the lookup above.
					previousIndex = index;
					storeCurrentConfiguration(key);
				}	
			}

		});

		composite.pack();

		return composite;
	}
	
	private void updateListOfComboBox(Combo combo) {
		// Clearing both the items and the map keeps them aligned when the list is refilled.
		combo.removeAll();
		configurationsMap.clear();

		configurationsMap.put(ACTIVE_CONFIGURATION, null);
		configurationsMap.putAll(cdtAccessor.getConfigurations());
		
		for (String key : configurationsMap.keySet()) {
			combo.add(key);
		}			
	}
	
	private void storeCurrentConfiguration(String configuration) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(LAST_SELECTED_CONFIGURATION, configuration);
	}
	
	private String getLastTimeUsedConfiguration() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String configuration = store.getString(LAST_SELECTED_CONFIGURATION);
				
		// An empty stored value is read as "(Active)".
		if (configuration == null || configuration.equals(""))
			configuration = ACTIVE_CONFIGURATION;
		
		return configuration;
	}	

	private boolean isConfigurationActive(IWorkingSetConfiguration configuration) {
		if (configuration == null)
			return false;
		
		// Only WorkingSetConfiguration instances are checked for active state; any other
		// implementation counts as inactive.
		if (configuration instanceof WorkingSetConfiguration) {
			return configuration.isActive();
		}
		
		return false;
	}
	
	private void refreshCombo() {
		// Unlike the Activate listener, this also checks the selected configuration's state and
		// rewrites the preference.
		int index = combo.getSelectionIndex();
		String selected = null;
		if (index >= 0) {
			selected = combo.getItem(index); 
		}
		
		updateListOfComboBox(combo);
		
		List<String> items = Arrays.asList(combo.getItems());

		if (selected != null) {
			index = items.indexOf(selected);
			IWorkingSetConfiguration config = configurationsMap.get(selected);
			
			boolean stillActive = false;
			if (config != null && config.isActive()) {
				stillActive = true;
			}
			
			// "(Active)" is always kept, since it has no configuration to check.
			if (config == null && selected.equals(ACTIVE_CONFIGURATION)) {
				stillActive = true;
			}
			
			if (index >= 0 && stillActive) { 
				combo.select(index);
				previousIndex = index;
				selectedConfiguration = config;
				storeCurrentConfiguration(selected);
				return;
			}
		}

		// For example, if "Core | Release" is no longer active after a CDT change, the combo and
		// the stored preference both return to "(Active)".
		int activeConfigIndex = items.indexOf(ACTIVE_CONFIGURATION);
		combo.select(activeConfigIndex);
		selectedConfiguration = null;
		previousIndex = activeConfigIndex;
		storeCurrentConfiguration(ACTIVE_CONFIGURATION);
	}
}
