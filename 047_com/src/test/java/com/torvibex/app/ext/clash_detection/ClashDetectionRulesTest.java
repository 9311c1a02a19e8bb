/*
 * Checks static rules without starting the program. SettingsManager.setProperties fills a project
 * file with the defaults it lacks, getFileName maps each result kind to its file, and checkOpc
 * decides which cloud paths open a project.
 */
package com.torvibex.app.ext.clash_detection;

import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.execute.ExecuteClashDetection;
import com.torvibex.app.ext.clash_detection.manager.SettingsManager;
import com.torvibex.app.ext.clash_detection.model.SettingsItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings of a project file, the result files of each kind, and which files a project opens on. */
class ClashDetectionRulesTest {

    @TempDir
    Path dir;

    @Test
    void aProjectFileGetsTheDefaultsItLacksAndKeepsItsOwn() throws Exception {
        File project = dir.resolve("project.occ").toFile();
        // Two settings are given: a value and an empty one.
        Files.writeString(project.toPath(), "MarginNearHits=0.3\nCutBottom=\n");
        SettingsManager.setProperties(project, "opc");
        SettingsItem item = new SettingsManager(project).getSettingsItem();
        assertEquals("0.3", item.getMarginNearHits());
        // An empty value counts as present and is not replaced by a default.
        assertEquals("", item.getCutBottom());
        // This value and the next two are defaults added by setProperties, since the file lacks
        // them.
        assertEquals("1.0", item.getMarginWatchList());
        assertEquals("true", item.getFlagAllhits());
        assertEquals("2.2", item.getValueTrajectoryPathAdjustment());

        /* Saving the position of the shape keeps the other settings. */
        SettingsManager manager = new SettingsManager(project);
        manager.getSettingsItem().setPositionShape("1.5_-0.5");
        // savePositionShape writes the new position into the file; reading it back shows the other
        // settings are kept.
        manager.savePositionShape();
        SettingsItem reread = new SettingsManager(project).getSettingsItem();
        assertEquals("1.5_-0.5", reread.getPositionShape());
        assertEquals("0.3", reread.getMarginNearHits());

        /* No project file: no settings, and none made. */
        File missing = dir.resolve("missing.occ").toFile();
        SettingsManager.setProperties(missing, "opc");
        // setProperties makes no file when none exists, and getSettingsItem then returns null.
        assertFalse(missing.exists());
        assertNull(new SettingsManager(missing).getSettingsItem());
    }

    @Test
    void eachKindOfResultHasItsFileAndOnlyOpcCloudsOpenAProject() {
        assertEquals("hits.ops", ExecuteClashDetection.getFileName("Hit"));
        assertEquals("near_hits.ops", ExecuteClashDetection.getFileName("Near"));
        assertEquals("watch_list.ops", ExecuteClashDetection.getFileName("Watch"));
        // The kind is matched case-sensitively, so "hit" has no file.
        assertNull(ExecuteClashDetection.getFileName("hit"));
        assertTrue(ClashDetectionDataType.checkOpc("/data/run/block.opc"));
        // Only a lower-case .opc ending counts; .OPC and .las do not.
        assertFalse(ClashDetectionDataType.checkOpc("/data/run/block.OPC"));
        assertFalse(ClashDetectionDataType.checkOpc("/data/run/block.las"));
    }
}
