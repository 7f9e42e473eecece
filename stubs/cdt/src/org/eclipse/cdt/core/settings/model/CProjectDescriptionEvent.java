/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.core.settings.model;

public class CProjectDescriptionEvent {
	/** Asks for every event type. */
	public static final int ALL = 31;

	private final ICDescriptionDelta projectDelta;

	public CProjectDescriptionEvent(ICDescriptionDelta projectDelta) {
		this.projectDelta = projectDelta;
	}

	public ICDescriptionDelta getProjectDelta() {
		return projectDelta;
	}
}
