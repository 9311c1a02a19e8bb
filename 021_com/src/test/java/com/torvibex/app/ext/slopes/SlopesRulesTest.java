/*
 * Covers two rules of the slopes extension without a full run. The first test writes a project
 * file with three keys and reads it through the static SlopesDataType getters. These map the
 * file's keys to the tools' property names and fill the rest with defaults. The other two tests
 * build the extension the way SlopesTest does, reusing its application proxy, reflection helper
 * and point-cloud writer with a one-point cloud. They check that an analysis refuses a project
 * whose cloud file is gone while earlier results stay, and that the input combo box imports
 * segments only on a select event.
 */
package com.torvibex.app.ext.slopes;

import com.torvibex.app.ext.slopes.analyze.AnalyzeCalculateSlopes;
import com.torvibex.app.ext.slopes.control.ControlPanel;
import com.torvibex.app.ext.slopes.datatype.SlopesDataType;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComboBox;

import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The options read from a project file, and the checks before an analysis. */
class SlopesRulesTest {

    @TempDir
    Path dir;

    @Test
    void optionsMissingFromTheProjectFileTakeTheToolDefaults() throws Exception {
        File project = dir.resolve("project.osp").toFile();
        // The file uses capitalised keys (SliceThickness); the properties come back under
        // lower-camel names (sliceThickness).
        Files.writeString(project.toPath(), "SliceThickness=0.2\nSliceLength=2.5\nIntermediateFiles=yes\n");
        Properties slopes = SlopesDataType.getCalculateSlopesProperties(project);
        assertEquals("0.2", slopes.getProperty("sliceThickness"));
        assertEquals("2.5", slopes.getProperty("sliceLength"));
        // zRange 1.0 and minimumPoints 25 are not in the file, so they are the defaults.
        assertEquals("1.0", slopes.getProperty("zRange"));
        assertEquals("25", slopes.getProperty("minimumPoints"));
        // The value "yes" in the file reads back as "false".
        assertEquals("false", slopes.getProperty("intermediateFiles"));
        // The parallel-segments properties take sliceLength from the same file, here 2.5.
        assertEquals("2.5", SlopesDataType.getCreateParallelSegmentsProperties(project).getProperty("sliceLength"));
        // This file gives no cross-segment options at all, so the Properties object is empty.
        assertTrue(SlopesDataType.getCreateCrossSegmentsProperties(project).isEmpty());
        // A null project file gives null, not a set of defaults.
        assertNull(SlopesDataType.getCalculateSlopesProperties(null));
    }

    @Test
    void anAnalysisWantsThePointCloudAndLeavesEarlierResultsWhenItIsGone() throws Exception {
        // Points the system path at the temporary directory, so nothing the extension stores goes
        // outside it.
        Start.init(new String[] {"-systempath:" + dir});
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(SlopesTest.application(client, sidebar));
            manager.createExtension(SlopesExtension.class.getName(), null, "slopes", dir.resolve("ext").toString(), null, 0, null, null);
            // The panel is read by reflection through SlopesTest.field.
            ControlPanel panel = (ControlPanel) SlopesTest.field(manager.findExtension("slopes"), "controlPanel");
            SlopesTest test = new SlopesTest();
            // pointCloud writes into its own instance's dir, and JUnit injects @TempDir only into
            // the instance it creates, so the path is copied by hand.
            test.dir = dir;
            // One point at (100, 200, 10) is enough to open a project beside the cloud file.
            panel.setPointCloudDataSet(test.pointCloud(client, List.of(new double[] {100, 200, 10})));
            SlopesDataType project = panel.getDataType();

            /* The point cloud gone: no analysis, the earlier results stay. */
            File earlier = new File(project.getAnalyzeDirectory(), "calculate_slopes.ovf");
            // An empty file stands in as an earlier result; createNewFile returning true shows
            // that none was there before.
            assertTrue(earlier.createNewFile());
            // The project's point-cloud dataset name is the cloud file's path, so deleting that
            // file removes the cloud from disk.
            assertTrue(new File(project.getPointCloudDataSetName()).delete());
            // With no cloud the analysis returns false, and the earlier calculate_slopes.ovf is
            // still counted while no merge result appears.
            assertFalse(AnalyzeCalculateSlopes.analyze(project, new ProgressMonitor()));
            assertTrue(project.hasCalculateSlopes());
            assertFalse(project.hasMergeSlopes());
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** A dataset picked in the input box is imported on its select event, not on the deselect event of the item before it. */
    @Test
    void aDataSetPickedAsInputIsImportedOnItsSelectEventOnly() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(SlopesTest.application(client, sidebar));
            manager.createExtension(SlopesExtension.class.getName(), null, "slopes", dir.resolve("ext").toString(), null, 0, null, null);
            ControlPanel panel = (ControlPanel) SlopesTest.field(manager.findExtension("slopes"), "controlPanel");
            SlopesTest test = new SlopesTest();
            test.dir = dir;
            panel.setPointCloudDataSet(test.pointCloud(client, List.of(new double[] {100, 200, 10})));
            SlopesDataType project = panel.getDataType();
            DataSetList list = panel.getDataSetList();
            // Opens the segment file, adds it to the panel's dataset list and refills the combo
            // box, which then holds a placeholder and the segments.
            list.add(new DataSetItem(list, client.openDataSet(test.segment()), null));
            panel.setInputComboBox();
            @SuppressWarnings("unchecked")
            JComboBox<Object> combo = (JComboBox<Object>) SlopesTest.field(panel, "inputComboBox");
            assertEquals(2, combo.getItemCount());

            /* The segments picked; then the deselect event of the placeholder alone imports nothing. */
            combo.setSelectedIndex(1);
            // Selecting index 1 fires the combo's events, and the select event imports the
            // segments.
            assertTrue(project.hasSourceSegments());
            // Removing the segments means the next check sees only what the deselect event alone
            // does.
            project.deleteSegments();
            // A hand-made DESELECTED event for the placeholder at index 0.
            panel.itemStateChanged(new ItemEvent(combo, ItemEvent.ITEM_STATE_CHANGED, combo.getItemAt(0), ItemEvent.DESELECTED));
            assertFalse(project.hasSourceSegments());
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }
}
