package com.torvibex.detection.util.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.nio.file.Path;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The thresholds the detectors read: from the saved detector preferences, from the parameters
 * of a run, or their defaults.
 */
class ParametersUtilsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void userData() {
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
    }

    @AfterEach
    void clearUserData() {
        Settings.clearMetaMapping("<USERDATAPATH>");
    }

    @Test
    void readsTheSavedDetectorThresholds() {
        /* No preferences of the guardrail detector: the defaults. */
        assertEquals(0.5, ParametersUtils.getSearchAreaWidthGuardrail(), 0);

        /* Saved preferences: a value is taken, a value that is no number gives the default. */
        TreeMap<String, Object> saved = new TreeMap<String, Object>();
        saved.put("guardraildetector.search_area_width", 0.8);
        saved.put("guardraildetector.search_area_height", "high");
        PropertiesUtils.createAndWritePropertiesFile(new File(dir.toFile(), "detectors/guardrail.xml").getPath(), saved);

        assertEquals(0.8, ParametersUtils.getSearchAreaWidthGuardrail(), 0);
        assertEquals(0.5, ParametersUtils.getSearchAreaHeightGuardrail(), 0);
    }

    @Test
    void appliesTheClashThresholdsOfARun() {
        /* Without parameters: all hits, no near hits or watch list, margins 0.5 and 1 m. */
        assertTrue(ParametersUtils.allHits(null));
        assertFalse(ParametersUtils.nearHitsInclude(null));
        assertEquals(0.5, ParametersUtils.getNearHitsMargin(null), 0);
        assertEquals(1.0, ParametersUtils.getWatchListMargin(null), 0);

        TreeMap<String, Object> run = new TreeMap<String, Object>();
        run.put("clashdetector.flag_all_hits", "false");
        run.put("clashdetector.near_hits_include", true);
        run.put("clashdetector.near_hits_margin", "0.25");
        run.put("clashdetector.watch_list_margin", "wide");
        assertFalse(ParametersUtils.allHits(run));
        assertTrue(ParametersUtils.nearHitsInclude(run));
        assertEquals(0.25, ParametersUtils.getNearHitsMargin(run), 0);
        assertEquals(1.0, ParametersUtils.getWatchListMargin(run), 0);
    }

    @Test
    void parsesTheClassificationClasses() {
        /* Single ids and ranges (added from the top), each id once; wrong groups are dropped. */
        assertArrayEquals(new Integer[]{1, 6, 5, 4, 2}, ParametersUtils.getClassificationClasses("1, 4-6, 2, 5"));
        assertArrayEquals(new Integer[]{3}, ParametersUtils.getClassificationClasses("x, 5-5, 6-4, 1-2-3, -2, 3"));
        assertNull(ParametersUtils.getClassificationClasses(" "));
        assertNull(ParametersUtils.getClassificationClasses("a, 7-2"));
    }
}
