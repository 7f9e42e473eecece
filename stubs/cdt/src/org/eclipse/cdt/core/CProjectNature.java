/* Stand-in for CDT, which no reachable registry serves. */
package org.eclipse.cdt.core;

public class CProjectNature {
	public static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";
}
