/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.core.settings.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the description listeners and tells each of them of an event.
 */
public class CProjectDescriptionManager {
	private final List<ICProjectDescriptionListener> listeners = new CopyOnWriteArrayList<>();

	/** Every event reaches the listener, whatever eventTypes asks for. */
	public void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes) {
		listeners.add(listener);
	}

	public void removeCProjectDescriptionListener(ICProjectDescriptionListener listener) {
		listeners.remove(listener);
	}

	public void notifyListeners(CProjectDescriptionEvent event) {
		for (ICProjectDescriptionListener listener : listeners)
			listener.handleEvent(event);
	}
}
