/*
 * Fetches the localized sets-folder label from this package's resource bundle through NbBundle.
 */
package org.valnefen.setlistproject.nodes;

import org.openide.util.NbBundle;

class Bundle {
	static String LBL_SetsFolder() {
		return NbBundle.getMessage(Bundle.class, "LBL_SetsFolder");
	}

	private Bundle() {}
}
