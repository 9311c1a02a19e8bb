/*
 * Holds a module name and string keys for dataset, year and metadata entries.
 */
package com.torvibex.app.ext.orbit.publics;

public final class OrbitModuleKeys {

    public static final String MODULE_NAME = "ModuleKeys";

    public static final String KEY_DATASET = "DATASET";

    public static final String KEY_YEAR = "YEAR";
    public static final String KEY_METADATA = "METADATA";

}
