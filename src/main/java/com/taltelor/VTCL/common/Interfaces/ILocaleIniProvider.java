/*
 * Declares loading locale data, with a force flag, and reading it as Properties.
 */
package com.taltelor.VTCL.common.Interfaces;

import java.util.Properties;

public interface ILocaleIniProvider {
    void loadLocale(boolean force);

    Properties getLocaleData();
}
