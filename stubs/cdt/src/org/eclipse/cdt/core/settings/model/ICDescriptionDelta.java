/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.core.settings.model;

public interface ICDescriptionDelta {
	/** The kind of a delta whose project description changed. */
	int CHANGED = 1;
	/** The change flag of a new active configuration. */
	int ACTIVE_CFG = 1;

	int getDeltaKind();

	int getChangeFlags();
}
