/*
 * Checks, through JUnit 5 assertions, how Arguments parses "-name:value" command-line flags and
 * ';'-separated property lists, and how Settings returns stored values, defaults and language
 * texts with {0}-style arguments. It also covers replacing and clearing meta mappings, and that
 * PreferenceManager.flush lets an exception from its save callback through. The settings tests
 * write to static Settings state under "test."-prefixed keys, and the meta-mapping test clears its
 * mapping before it ends.
 */
package com.torvibex.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Command-line arguments, settings with their defaults, and language texts with arguments.
 */
class ArgumentsAndSettingsTest {

    @Test
    void parsesCommandLineArguments() {
        // The file value holds a second colon after the drive letter; the expected value shows
        // that only the first colon splits the name from the value.
        Arguments arguments = new Arguments(new String[] { "-file:C:/data/run.ini", "-Debug", "-systempath:/opt/app" });

        assertEquals("C:/data/run.ini", arguments.getValue("file"));
        assertTrue(arguments.has("debug"));
        // Lookup ignores case, so "-Debug" is found as "debug" and "DEBUG", and a flag with no
        // value yields an empty string rather than null.
        assertEquals("", arguments.getValue("DEBUG"));
        assertNull(arguments.getValue("config"));
        // The default is only returned, not stored, as the next assertion shows.
        assertEquals("config/torvibex.ini", arguments.getValue("config", "config/torvibex.ini"));
        assertFalse(arguments.has("config"));
    }

    @Test
    void readsAndListsPropertyLists() {
        // Entries are split on ';' with keys and values trimmed, and a bare key such as "flag"
        // maps to an empty string.
        Properties properties = Arguments.getProperties("a=1; b = two ;flag");

        assertEquals("1", properties.getProperty("a"));
        assertEquals("two", properties.getProperty("b"));
        assertEquals("", properties.getProperty("flag"));
        // listProperties joins the entries with '=' and ',', and the three-argument getProperties
        // parses them back with the same separators into equal Properties.
        Properties back = Arguments.getProperties(Arguments.listProperties(properties, '=', ','), ",", "=");
        assertEquals(properties, back);
    }

    @Test
    void looksUpSettingsAndLanguageTextsWithArguments() {
        Settings.add("test.settings.value", "42");
        Settings.addLanguage("test.settings.text", "Copied {0} of {1} files");

        assertEquals("42", Settings.get("test.settings.value", "0"));
        assertEquals("7", Settings.get("test.settings.missing", "7"));
        // The placeholders are filled from the array in order; the "x" default is unused because
        // the key exists.
        assertEquals("Copied 3 of 5 files", Settings.getLanguage("test.settings.text", "x", new String[] { "3", "5" }));
        assertEquals("Copied {0} of {1} files", Settings.getLanguage("test.settings.text"));
        assertEquals("Default {0}", Settings.getLanguage("test.settings.none", "Default {0}"));
        assertEquals("Default a", Settings.getLanguage("test.settings.none", "Default {0}", new String[] { "a" }));
    }

    @Test
    void replacesMetaMappings() {
        Settings.setMetaMapping("<TESTROOT>", "/srv/maps");

        assertEquals("/srv/maps/tiles/a.png", Settings.replaceMetaMappings("<TESTROOT>/tiles/a.png"));
        // A null path passes through as null.
        assertNull(Settings.replaceMetaMappings(null));
        Settings.clearMetaMapping("<TESTROOT>");
        // After clearMetaMapping the token is left unreplaced.
        assertEquals("<TESTROOT>/x", Settings.replaceMetaMappings("<TESTROOT>/x"));
    }

    @Test
    void reportsAFailedPreferenceSave() {
        // The save callback always throws, and flush must pass that IllegalStateException on
        // rather than swallow it.
        PreferenceManager manager = new PreferenceManager(mgr -> { throw new IllegalStateException("disk full"); });

        assertThrows(IllegalStateException.class, manager::flush);
    }
}
