/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionManager;

public class CoreModel {
	private static final CoreModel instance = new CoreModel();
	/**
	 * Unlike CDT's manager, this one raises no events itself.
	 */
	private final CProjectDescriptionManager descriptionManager = new CProjectDescriptionManager();

	public static CoreModel getDefault() {
		return instance;
	}

	public CProjectDescriptionManager getProjectDescriptionManager() {
		return descriptionManager;
	}
}
