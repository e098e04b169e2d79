/*
 * Loads locale data, optionally forcing a reload, and returns it as Properties.
 */
package com.taltelor.common.Interfaces;

import java.util.Properties;

public interface ILocaleIniProvider {

	void loadLocale(boolean forceResourcesReload);

	Properties getLocaleData();

}
