/*
 * Drives the plug-in inside a running workbench with UI events and checks the results in the
 * workspace, the preference store and a recording builder. registerRecorder adds a builder through
 * the extension registry once, and setUp rebuilds the same projects and working sets before each
 * test. It then finds the plug-in's combo on the first window's toolbar and resets it to
 * "(Active)". Tests pick items by selecting them and sending Selection events, then wait on the
 * preference store, on manual build jobs or on the display queue before they assert.
 */
package com.elnerix.buildtoolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnerix.buildtoolbar.model.CdtAccessor;
import com.elnerix.buildtoolbar.ui.ComboControlContribution;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

/**
 * The plug-in's jobs in the IDE workbench that the test harness starts.
 */
class BuildToolbarTest {

	/**
	 * BUILD is the command that the handler service runs, and KEY is the preference under which
	 * the combo's choice is stored.
	 */
	static final String BUILD = "com.elnerix.buildtoolbar.build";
	static final String KEY = "com.elnerix.buildtoolbar.lastConfiguration";
	/**
	 * A concurrent set, because builders run inside build jobs on worker threads while the test
	 * reads the set on the UI thread.
	 */
	static final Set<String> built = ConcurrentHashMap.newKeySet();
	/**
	 * The builder id is the test bundle's symbolic name plus the extension id "recorder" that
	 * registerRecorder contributes, and every project's build spec names it.
	 */
	static final String BUILDER = FrameworkUtil.getBundle(BuildToolbarTest.class).getSymbolicName() + ".recorder";

	final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	final IWorkingSetManager sets = PlatformUI.getWorkbench().getWorkingSetManager();
	final Callable<?> buildCommand = () -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(BUILD, null);
	/**
	 * The workbench window's combo, found again in each setUp.
	 */
	Combo combo;

	/** Records "project/configuration" for each build that it runs. */
	public static class Recorder extends IncrementalProjectBuilder {
		@Override
		protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) {
			// Entries such as "b/Profile". A set, so a pair that builds twice counts once.
			built.add(getProject().getName() + "/" + getBuildConfig().getName());
			// Null asks for no other projects' deltas on the next build.
			return null;
		}
	}

	@BeforeAll
	static void registerRecorder() throws CoreException {
		// Auto-build is off, so changing descriptions starts no builds and only the builds a test
		// triggers reach the recorder.
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(description);
		// callOnEmptyDelta makes the recorder run even when nothing changed.
		// supportsConfigurations gives each build configuration its own builder call.
		String xml = "<plugin><extension id=\"recorder\" point=\"org.eclipse.core.resources.builders\"><builder callOnEmptyDelta=\"true\" supportsConfigurations=\"true\"><run class=\""
				+ Recorder.class.getName() + "\"/></builder></extension></plugin>";
		// The contribution is not persisted, so it lasts only for this session. It is made on
		// behalf of the test bundle, so Recorder is loaded from there.
		Platform.getExtensionRegistry().addContribution(new ByteArrayInputStream(xml.getBytes()),
				ContributorFactoryOSGi.createContributor(FrameworkUtil.getBundle(BuildToolbarTest.class)), false, null, null, null);
	}

	/** Projects a (C: Debug, Release), b (C++: Debug, Profile), a closed C project and a plain one; working sets A = {a, b}, B = {b}. */
	@BeforeEach
	void setUp() throws CoreException {
		// Clears what earlier tests left, so that every test starts from the same state.
		for (IProject project : root.getProjects())
			project.delete(true, null);
		for (IWorkingSet set : sets.getWorkingSets())
			sets.removeWorkingSet(set);
		IProject a = project("a", CProjectNature.C_NATURE_ID, "Debug", "Release");
		IProject b = project("b", CCProjectNature.CC_NATURE_ID, "Debug", "Profile");
		// The closed and plain projects must stay out of lists and builds: one has no readable
		// configurations, the other no C nature.
		project("closed", CProjectNature.C_NATURE_ID, "Debug").close(null);
		project("plain", null, "Debug");
		sets.addWorkingSet(sets.createWorkingSet("A", new IAdaptable[] { a, b }));
		sets.addWorkingSet(sets.createWorkingSet("B", new IAdaptable[] { b }));
		combo = find(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
		// Activate makes the combo reload its items.
		combo.notifyListeners(SWT.Activate, new Event());
		choose("(Active)");
		built.clear();
	}

	@Test
	void startShowsComboAndBuildButtonOnMainToolbar() throws Exception {
		assertEquals("(Active)", combo.getText());
		Control toolBar = combo;
		while (!(toolBar instanceof ToolBar))
			toolBar = toolBar.getParent();
		ToolItem button = Arrays.stream(((ToolBar) toolBar).getItems())
				.filter(item -> "Build".equals(item.getText())).findFirst().get();
		// With "(Active)" chosen, one manual build job builds each open C or C++ project in its
		// active configuration.
		assertEquals(1, build(() -> {
			button.notifyListeners(SWT.Selection, new Event());
			return null;
		}));
		assertEquals(Set.of("a/Debug", "b/Debug"), built);
	}

	@Test
	void listsActiveThenSortedPairsAndKeepsTextOnReload() throws Exception {
		// After "(Active)" come the working-set and configuration pairs, sorted by set and then by
		// configuration. A offers Debug, Profile and Release because it merges a's and b's
		// configurations.
		assertEquals(List.of("(Active)", "A | Debug", "A | Profile", "A | Release", "B | Debug", "B | Profile"), List.of(combo.getItems()));
		chooseAndWait("B | Debug");
		// "0" sorts before "A", so after the reload it takes index 1, while the shown text stays
		// on the chosen pair.
		sets.addWorkingSet(sets.createWorkingSet("0", new IAdaptable[] { root.getProject("a") }));
		combo.notifyListeners(SWT.Activate, new Event());
		assertEquals("0 | Debug", combo.getItem(1));
		assertEquals("B | Debug", combo.getText());
	}

	@Test
	void choosingActivatesAndStoresUnlessCancelled() throws Exception {
		// Only a has Release, so b keeps Debug.
		chooseAndWait("A | Release");
		assertEquals("Release", active("a"));
		assertEquals("Debug", active("b"));
		assertEquals("A | Release", combo.getText());
		// Holding the workspace root rule keeps the activation job from running, so it can be
		// cancelled first. The job is found by its name prefix.
		Job.getJobManager().beginRule(root, null);
		try {
			choose("A | Debug");
			for (Job job : Job.getJobManager().find(null))
				if (job.getName().startsWith("Activating"))
					job.cancel();
		} finally {
			Job.getJobManager().endRule(root);
		}
		// A cancelled activation puts the previous pair back and stores nothing.
		waitFor(() -> "A | Release".equals(combo.getText()));
		assertEquals("Release", active("a"));
		assertEquals("A | Release", stored());
		assertEquals("Release", ComboControlContribution.getSelectedConfiguration().getName());
		// "(Active)" is stored as plain text.
		choose("(Active)");
		assertEquals("(Active)", stored());
	}

	@Test
	void comboMadeAgainRestoresStoredPairWhileActive() throws Exception {
		// A new combo shows the stored pair only while every project in it still has that
		// configuration active. Once b is back on Debug, it falls back to "(Active)".
		chooseAndWait("B | Profile");
		assertEquals("B | Profile", makeCombo());
		IProject b = root.getProject("b");
		IProjectDescription description = b.getDescription();
		description.setActiveBuildConfig("Debug");
		b.setDescription(description, null);
		assertEquals("(Active)", makeCombo());
	}

	@Test
	void followsActivationThroughCdt() throws Exception {
		chooseAndWait("A | Debug");
		// b is already on Debug, so A | Debug stays active and the combo keeps it.
		new CdtAccessor().getConfigurations().get("B | Debug").activate();
		drain();
		assertEquals("A | Debug", combo.getText());
		// a is now on Release, so A | Debug is no longer active and the combo switches to
		// "(Active)" and stores it.
		new CdtAccessor().getConfigurations().get("A | Release").activate();
		drain();
		assertEquals("(Active)", combo.getText());
		assertEquals("(Active)", stored());
	}

	@Test
	void buildsChosenPairOrEveryOpenCProject() throws Exception {
		// With a pair chosen, only that pair is built.
		chooseAndWait("B | Profile");
		assertEquals(1, build(buildCommand));
		assertEquals(Set.of("b/Profile"), built);
		choose("(Active)");
		built.clear();
		// b still has Profile active from the earlier choice.
		assertEquals(1, build(buildCommand));
		assertEquals(Set.of("a/Debug", "b/Profile"), built);
		root.getProject("a").close(null);
		root.getProject("b").close(null);
		// With no open C project left, no build job starts at all.
		assertEquals(0, build(buildCommand));
	}

	IProject project(String name, String nature, String... configs) throws CoreException {
		IProject project = root.getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(nature == null ? new String[0] : new String[] { nature });
		description.setBuildConfigs(configs);
		ICommand command = description.newCommand();
		command.setBuilderName(BUILDER);
		description.setBuildSpec(new ICommand[] { command });
		// AVOID_NATURE_CONFIG skips running the natures' configure code; the nature ids only mark
		// projects as C or C++.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		return project;
	}

	/** Returns how many manual build jobs the trigger started, once they are done. */
	int build(Callable<?> trigger) throws Exception {
		// The scheduled callbacks can come from other threads.
		List<Job> jobs = new CopyOnWriteArrayList<>();
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (event.getJob().belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD))
					jobs.add(event.getJob());
			}
		};
		// The listener is attached only while the trigger runs, so only the jobs it schedules are
		// counted.
		Job.getJobManager().addJobChangeListener(listener);
		try {
			trigger.call();
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		// Job.NONE means that a job has finished. waitFor keeps dispatching UI events meanwhile.
		waitFor(() -> jobs.stream().allMatch(job -> job.getState() == Job.NONE));
		return jobs.size();
	}

	String makeCombo() {
		Shell shell = new Shell();
		try {
			// A fresh contribution in a throwaway shell shows the text that it restores when it is
			// created.
			new ComboControlContribution().fill(shell);
			return find(shell).getText();
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Searches depth first and returns the first combo whose item 0 is "(Active)", or null if
	 * there is none.
	 */
	static Combo find(Control control) {
		if (control instanceof Combo && ((Combo) control).indexOf("(Active)") == 0)
			return (Combo) control;
		Combo found = null;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				if (found == null)
					found = find(child);
		return found;
	}

	void choose(String item) {
		// In SWT, select sends no Selection event, so one is sent here the way a user's choice
		// would send it.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	void chooseAndWait(String item) throws InterruptedException {
		choose(item);
		// Waits until the choice reaches the preference store, then runs any pending UI work.
		waitFor(() -> item.equals(stored()));
		drain();
	}

	String stored() {
		return Activator.getDefault().getPreferenceStore().getString(KEY);
	}

	String active(String project) throws CoreException {
		return root.getProject(project).getActiveBuildConfig().getName();
	}

	/**
	 * Must run on the UI thread, because Display.getCurrent is null on any other thread.
	 */
	static void drain() {
		while (Display.getCurrent().readAndDispatch()) {
		}
	}

	/**
	 * Polls for up to 20000 ms, dispatching UI events between checks and sleeping 10 ms when the
	 * queue is empty. It fails the test with "timed out" when the time runs out.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!Display.getCurrent().readAndDispatch())
				Thread.sleep(10);
		}
	}
}
