/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.core;

public class CCProjectNature {
	public static final String CC_NATURE_ID = "org.eclipse.cdt.core.ccnature";
}
