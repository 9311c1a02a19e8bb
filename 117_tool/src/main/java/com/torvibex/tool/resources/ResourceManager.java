package com.torvibex.tool.resources;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Holds the settings of the application and its language texts.
 * <p>
 * A setting is looked up in the runtime properties (set while the program runs), then in the
 * global properties read from the program's settings file: the argument "config", by default
 * "config/torvibex.ini" (relative to the current directory or else to the system path).
 * A language text is looked up in the runtime language properties, then in the language file:
 * the setting "system.languagefile", by default "&lt;SYSTEMPATH&gt;/language/NAME.ini" where NAME
 * is the setting "system.languagename" (default "english").
 */
public final class ResourceManager {

    /** The default settings file. */
    private static final String DEFAULT_CONFIG = "config/torvibex.ini";

    /** The default language. */
    private static final String DEFAULT_LANGUAGE = "english";

    // The property sets.
    private static volatile Properties globalProperties = new Properties();
    private static volatile Properties runtimeProperties = new Properties();
    private static volatile Properties languageProperties = new Properties();
    private static volatile Properties runtimeLanguageProperties = new Properties();

    /** The language in effect. */
    private static volatile String language = DEFAULT_LANGUAGE;

    /** The directory of the language files. */
    private static volatile File languageDirectory = null;

    // All members are static.
    private ResourceManager() {
    }

    /**
     * Read the settings file and the language file, and start new (empty) runtime sets.
     *
     * @param arguments the program arguments ("config" names the settings file)
     */
    public static synchronized void initialize(Arguments arguments) {
        String systemPath = Settings.getMetaMapping("<SYSTEMPATH>", ".");

        // The settings file.
        String configName = Settings.replaceMetaMappings(arguments.getValue("config", DEFAULT_CONFIG));
        File configFile = resolve(configName, systemPath);
        Properties global = Resources.getProperties(configFile.getPath());
        if (global == null) {
            Message.printWarning("ResourceManager", "Settings file '" + configFile + "' not found");
            global = new Properties();
        } else {
            Message.print("ResourceManager", "Read " + global.size() + " settings from '" + configFile + "'");
        }
        globalProperties = global;
        runtimeProperties = new Properties();
        runtimeLanguageProperties = new Properties();

        // The language file.
        language = getGlobalProperty("system.languagename", DEFAULT_LANGUAGE);
        String languageFileName = getGlobalProperty("system.languagefile", null);
        File languageFile;
        if (languageFileName != null) {
            languageFile = resolve(Settings.replaceMetaMappings(languageFileName), systemPath);
        } else {
            languageFile = new File(new File(systemPath, "language"), language + ".ini");
        }
        languageDirectory = languageFile.getAbsoluteFile().getParentFile();
        Properties texts = Resources.getProperties(languageFile.getPath());
        if (texts == null) {
            Message.printWarning("ResourceManager", "Language file '" + languageFile + "' not found");
            texts = new Properties();
        } else {
            Message.print("ResourceManager", "Read " + texts.size() + " language texts from '" + languageFile + "'");
        }
        languageProperties = texts;
    }

    /** Resolve a file name against the current directory, or else the system path. */
    private static File resolve(String name, String systemPath) {
        File file = new File(name);
        if (file.isAbsolute() || file.exists()) {
            return file;
        }
        return new File(systemPath, name);
    }

    /**
     * Get the runtime properties: settings set while the program runs, which take precedence.
     *
     * @return the runtime properties
     */
    public static Properties getRuntimeProperties() {
        return runtimeProperties;
    }

    /**
     * Get the runtime language properties: texts set while the program runs, which take
     * precedence.
     *
     * @return the runtime language properties
     */
    public static Properties getRuntimeLanguageProperties() {
        return runtimeLanguageProperties;
    }

    /**
     * Get a setting.
     *
     * @param key          the setting name
     * @param defaultValue the value when the setting is not set
     * @return the value
     */
    public static String getGlobalProperty(String key, String defaultValue) {
        String value = runtimeProperties.getProperty(key);
        if (value == null) {
            value = globalProperties.getProperty(key);
        }
        return (value == null) ? defaultValue : value;
    }

    /**
     * Get a language text.
     *
     * @param key          the text name
     * @param defaultValue the text when the language has none
     * @return the text
     */
    public static String getGlobalLProperty(String key, String defaultValue) {
        String value = runtimeLanguageProperties.getProperty(key);
        if (value == null) {
            value = languageProperties.getProperty(key);
        }
        return (value == null) ? defaultValue : value;
    }

    /**
     * Copy properties into a set.
     *
     * @param target the set to add to
     * @param source the properties to add
     */
    public static void add(Properties target, Properties source) {
        Enumeration<?> names = source.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            target.setProperty(name, source.getProperty(name));
        }
    }

    /**
     * Get the name of the language in effect.
     *
     * @return the language name (such as "english")
     */
    public static String getLanguage() {
        return language;
    }

    /**
     * List the languages that have a language file in the language directory.
     *
     * @return the language names, sorted (empty if none)
     */
    public static String[] readLocalLanguageNames() {
        File directory = languageDirectory;
        if (directory == null) {
            directory = new File(Settings.getMetaMapping("<SYSTEMPATH>", "."), "language");
        }
        List<String> names = new ArrayList<String>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.toLowerCase().endsWith(".ini")) {
                    names.add(name.substring(0, name.length() - 4));
                }
            }
        }
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Get the date of the most recently built jar file on the class path.
     *
     * @return the date as "yyyy-MM-dd HH:mm:ss", or null if the class path has no jar files
     */
    public static String getMostRecentBuildDate() {
        String classPath = System.getProperty("java.class.path", "");
        long latest = 0L;
        for (String entry : classPath.split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isFile() && entry.toLowerCase().endsWith(".jar")) {
                latest = Math.max(latest, file.lastModified());
            }
        }
        if (latest == 0L) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(latest));
    }
}
