/*
 * Declares typed lookups of configuration properties addressed by section and name, or by name
 * alone for global properties. Overloads also take a default value. Other members return whole
 * sections, maps and string lists, test whether a property exists, and list mnemonic handlers and
 * certificates. Implementations own how sections and defaults are resolved.
 */
package com.taltelor.VTCL.common.Interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IConfig {
    /**
     * Returns a raw Map, so callers must cast keys and values themselves.
     */
    Map getPropertyMap(String mapName, String mapMember);

    /**
     * Each list element is a raw, unchecked Map.
     */
    List<Map> getPropertyMapList(String listName);

    List<String> getPropertyStringList(String section, String name);

    List<String> getPropertyStringList(String section, String name, List<String> stringList);

    String getPropertyString(String section, String name);

    //    For cases where property is simple global
    String getPropertyString(String name);

    //    For cases where section can be found and default is wanted to be set
    String getPropertyString(String section, String name, String def);

    double getPropertyDouble(String section, String name);

    double getPropertyDouble(String name, double def);

    double getPropertyDouble(String section, String name, double def);

    long getPropertyLong(String section, String name, long def);

    //    For cases where property is simple global
    int getPropertyInt(String name, int def);

    int getPropertyInt(String section, String name, int def);

    /**
     * Unlike the overloads above, this form takes no default value.
     */
    int getPropertyInt(String name);

    boolean getPropertyBoolean(String section, String name, boolean def);

    boolean getPropertyBoolean(String name, boolean def);

    /**
     * Single-name form with no default, unlike the two overloads above.
     */
    boolean getPropertyBoolean(String name);

    Collection<String> getMnemocHandlers();

    /**
     * Returns the whole section as a raw Map.
     */
    Map getSection(String section);

    boolean hasProperty(String name);

    boolean hasProperty(String section, String name);

    List<String> getCertificates();
}
