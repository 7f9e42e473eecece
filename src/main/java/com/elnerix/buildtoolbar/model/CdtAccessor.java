/*
 * Collects every configuration of every CDT working set into one map keyed by a display label.
 * Each label joins the working-set name and the configuration name with " | ", so a working set
 * "Core" with a configuration "Debug" gives "Core | Debug".
 */
package com.elnerix.buildtoolbar.model;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.internal.ui.workingsets.IWorkingSetConfiguration;
import org.eclipse.cdt.internal.ui.workingsets.IWorkingSetProxy;
import org.eclipse.cdt.internal.ui.workingsets.WorkingSetConfigurationManager;

public class CdtAccessor {

	public CdtAccessor() {}

	public Map<String, IWorkingSetConfiguration> getConfigurations() {
		// TreeMap keeps the labels in sorted order, and the combo lists them in that order.
		Map<String, IWorkingSetConfiguration> configurationsMap = new TreeMap<>();

		WorkingSetConfigurationManager proxyManager = WorkingSetConfigurationManager
				.getDefault();
		Collection<IWorkingSetProxy> workingSets = proxyManager
				.getWorkingSets();

		for (IWorkingSetProxy workingSet : workingSets) {
			Collection<IWorkingSetConfiguration> configurations = workingSet
					.getConfigurations();

			for (IWorkingSetConfiguration configuration : configurations) {
				// A null working-set name becomes "null" instead of throwing.
				String key = workingSet.getName() + " | " + configuration.getName();
				
				// When two entries share a label, only the later one is kept.
				configurationsMap.put(key, configuration);
			}
		}

		return configurationsMap;
	}

}
