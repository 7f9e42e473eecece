/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.core.settings.model;

public class CProjectDescriptionEvent {
	private final ICDescriptionDelta projectDelta;

	public CProjectDescriptionEvent(ICDescriptionDelta projectDelta) {
		this.projectDelta = projectDelta;
	}

	public ICDescriptionDelta getProjectDelta() {
		return projectDelta;
	}
}
