/*
 * Gives static access to application settings. add and set write into the runtime properties held
 * by ResourceManager, while get reads through ResourceManager's global lookup with a default.
 * getLanguage resolves language keys in the same way and can first append each request to a dump
 * file. It wraps values in braces while language debugging is on and fills "{n}" placeholders from
 * arguments. Meta mappings are delegated to one shared MetaMappings instance that rewrites tokens
 * such as "<SYSTEMPATH>" in paths. The debug flag lives in the "system.debug" property, and
 * environment variables are read and written through JNA's Kernel32 binding on Windows only.
 */
package com.torvibex.tool.setting;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resources.ResourceManager;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

public final class Settings {
    // Meta mapping.
    private static MetaMappings metaMappings = new MetaMappings(null);
    
    // Language support configuration.
    private static boolean debugLanguageSettings = false;

    // System debugs.
    public static String DEBUG_MAARTEN    = "system.debug.xyz";
    public static String DEBUG_MAARTEN2   = "system.debug.xyz2";
    public static String DEBUG_KAREN      = "system.debug.tester";

    // Private constructor means that no instances may be created.
    private Settings() {
    }

    // Adding configuration.
    public static void add(String property, String value) {
        ResourceManager.getRuntimeProperties().setProperty(property, value);
    }
    /**
     * propertyNames also yields keys from the object's defaults, and a non-String key makes it
     * throw ClassCastException. Each entry goes through add, so it lands in the runtime
     * properties.
     */
    public static void add(Properties properties) {
        Enumeration<?> enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String property = (String)enumeration.nextElement();
            add(property, properties.getProperty(property));
        }
    }
    public static void addLanguage(String property, String value) {
        ResourceManager.getRuntimeLanguageProperties().setProperty(property, value);
    }
    public static void addLanguage(Properties properties) {
        Enumeration<?> enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String property = (String)enumeration.nextElement();
            addLanguage(property, properties.getProperty(property));
        }
    }

    // Getting configuration.
    public static String get(String property, String defaultValue) {
        return ResourceManager.getGlobalProperty(property, defaultValue);
    }
    public static String get(String property) {
        return get(property, null);
    }
    /**
     * Writes the same runtime properties as add(String, String).
     */
    public static void set(String key, String value) {
        ResourceManager.getRuntimeProperties().setProperty(key, value);
    }
    
    // Language.
    public static String getLanguage(String property, String defaultValue, String[] args) {
        // If a language dump is being made, make a dump of all requisited
        // language keys for the prefix.
        boolean dump = Numbers.getBoolean(Settings.get("system.languagedump"), false);
        String dumpPrefix = Settings.get("system.languagedump.prefix", "");
        // Dumping runs before any lookup, so it records requests even in debug mode. With the
        // prefix left at "", every key matches. Each call writes one line of key, tab and default,
        // and a null default appears as "null". Any failure while dumping is swallowed.
        if (dump == true && property.startsWith(dumpPrefix)) {
            try {
                String dumpFile = Settings.replaceMetaMappings("<SYSTEMPATH>/languagedump_" + dumpPrefix + ".txt");
                File f = new File(dumpFile);
                if (f.exists() == false) {
                    Message.printDebug("Settings", "Created languagedump file : '" + dumpFile + "'");
                    f.createNewFile();
                }
                TrackedFileOutputStream tfos = new TrackedFileOutputStream(dumpFile, true);
                DataOutputStream dos = new DataOutputStream(tfos);
                dos.write((property + "\t" + defaultValue + "\n").getBytes(StandardCharsets.UTF_8));
                dos.flush();
                dos.close();
            }
            catch (Exception ex) {
                // Dump errors are ignored.
            }
        }
        
        // When debugging language settings, show the value in braces
        // (except for images, icons, cursors and coordinates).
        boolean isImageIconCursor = false;
        if (property.endsWith(".icon") ||
            property.endsWith(".image") ||
            property.endsWith(".x") ||
            property.endsWith(".y") ||
            property.endsWith(".cursor"))
            isImageIconCursor = true;
        // Keys ending in .icon, .image, .x, .y or .cursor skip the braces. A key with no value
        // shows as "{?key?}".
        if (debugLanguageSettings && isImageIconCursor == false)
            return "{" + ResourceManager.getGlobalLProperty(property, "?" + property + "?") + "}";
        
        // Get the value.
        String lpropertyValue = ResourceManager.getGlobalLProperty(property, defaultValue);
        // A missing key with a null default returns null here, before any placeholder work.
        if (lpropertyValue == null) {
            return lpropertyValue;
        }
        
        // Any arguments?
        if (args != null) {
            // Replace in value.
            for (int z = 0; z < args.length; z++) {
                // Placeholders are replaced one after another, so value "Open {0} of {1}" with
                // args "a" and "b" gives "Open a of b". A null argument leaves its placeholder in
                // place. Text inserted for {0} that contains "{1}" is itself replaced in the next
                // pass.
                if (args[z] != null) {
                    lpropertyValue = lpropertyValue.replace("{" + z + "}", args[z]);
                }
            }
        }
            
        // Return the resulting value.
        return lpropertyValue;
    }
    public static String getLanguage(String property, String defaultValue) {
        return getLanguage(property, defaultValue, null);
    }
    public static String getLanguage(String property) {
        return getLanguage(property, null);
    }
    
    // Meta mappings.
    public static MetaMappings getMetaMappings() {
        // Returns the one instance shared by every caller, so changes made through it or through
        // the setters below affect all later replaceMetaMappings calls.
        return metaMappings;
    }
    public static void setMetaMapping(String key, String value) {
        metaMappings.set(key, value);
    }
    public static void clearMetaMapping(String key) {
        metaMappings.clear(key);
    }
    public static String getMetaMapping(String key, String defaultValue) {
        return metaMappings.get(key, defaultValue);
    }
    public static String getMetaMapping(String key) {
        return metaMappings.get(key, null);
    }
    public static String replaceMetaMapping(String text, String from, String to) {
        return MetaMappings.replace(text, from, to);
    }
    public static String replaceMetaMappings(String text) {
        // Return null string.
        if (text == null)
            return null;

        // Run meta mappings.
        return metaMappings.process(text);
    }
    
    // Language support.
    public static boolean getDebugLanguageSettings() {
        return debugLanguageSettings;
    }
    public static void setDebugLanguageSettings(boolean value) {
        // Takes effect for every later getLanguage call in the process.
        debugLanguageSettings = value;
    }
    
    // Debugging.
    public static boolean isDebug() {
        // Only "true" in any letter case counts, and a missing property reads as "false". setDebug
        // stores "true" or "false" as text through add.
        String debugValue = Settings.get("system.debug", "false");
        return debugValue.equalsIgnoreCase("true");
    }
    public static void setDebug(boolean debug) {
        add("system.debug", "" + debug);
    }
    
    // Environment variables.
    public static String getEnv(String name) {
        // Returns null on every platform other than Windows, even when the variable exists.
        if (Platform.isWindows()) {
            // Prepare value.
            int bufferSize = 4096;
            char[] expectedResult = new char[bufferSize];
            
            // Get expected result.
            int result = Kernel32.INSTANCE.GetEnvironmentVariable(name, expectedResult, bufferSize);
            // GetEnvironmentVariable returns 0 for a missing variable and also for an empty one,
            // so both read as null.
            if (result <= 0) {
                return null;
            }
            
            // If buffer is insufficient, get it.
            if (result > bufferSize) {
                // When the buffer is too small, the call returns the size needed including the
                // terminating null. A 5000-character value returns 5001, so a 5001-char buffer is
                // allocated and the second call returns 5000, the length copied.
                expectedResult = new char[result];
                result = Kernel32.INSTANCE.GetEnvironmentVariable(name, expectedResult, result);
                if (result <= 0) {
                    return null;
                }
            }

            // Return value.
            return new String(expectedResult, 0, result);
        }
        
        // Default behavior.
        return null;
    }
    /**
     * On other platforms nothing happens and no error is reported. On Windows a failure is only
     * logged.
     */
    public static void setEnv(String name, String value) {
        if (Platform.isWindows()) {
            // Set.
            boolean result = Kernel32.INSTANCE.SetEnvironmentVariable(name, value);
            if (!result) {
                Message.printError("Settings", "Unable to set environment variable '" + name + "' to '" + value + "'");
            }
        }
    }
}
