package com.torvibex.orbit.system.client;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Start-up of the engine when it runs without the desktop that registers extensions: the
 * resource drivers and server plugins named in the settings are registered.
 */
public final class OrbitEngine {

    /** Setting listing the class names of resource drivers, separated by commas. */
    private static final String DRIVERS_SETTING = "orbit.engine.drivers";

    /** Setting listing the class names of server plugins, separated by commas. */
    private static final String PLUGINS_SETTING = "orbit.engine.plugins";

    private static boolean initialized;

    /**
     * Registers the drivers and plugins of the settings "orbit.engine.drivers" and
     * "orbit.engine.plugins". Only the first call does anything.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        for (String className : Settings.get(DRIVERS_SETTING, "").split(",")) {
            if (className.trim().length() > 0) ResourceDriverManager.addDriver(className.trim());
        }
        for (String className : Settings.get(PLUGINS_SETTING, "").split(",")) {
            if (className.trim().length() > 0) OrbitServerFactory.addPlugin(className.trim());
        }
        Message.print("OrbitEngine", "Engine started with " + ResourceDriverManager.getDrivers().length + " resource drivers");
    }

    private OrbitEngine() {
    }
}
