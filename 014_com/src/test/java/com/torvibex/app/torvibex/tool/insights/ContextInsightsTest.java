/*
 * Writes a small scene XML with two boxes and imports it into an OVF dataset through the side
 * panel's static doImport. It then opens that dataset and counts the objects in model 1. Next it
 * exports the dataset back against the original scene and checks the xmin values in document
 * order. The drivers are registered first so that the dataset can be written and opened.
 */
package com.torvibex.app.torvibex.tool.insights;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.XMLDocuments;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Importing the boxes of a context insights scene into a dataset and exporting them back into
 * the scene, as the context insights panel runs them.
 */
class ContextInsightsTest {

    @TempDir
    Path dir;

    /**
     * Builds one Object3D from its id and x extent; y, z and the label are fixed, so only xmin and
     * xmax tell the two boxes apart.
     */
    private static String box(String id, double xmin, double xmax) {
        return "<Object3D><Id>" + id + "</Id><LabelInfo><LabelId>7</LabelId></LabelInfo><RotatedBox3D><Box3D><xmin>" + xmin
                + "</xmin><ymin>2.0</ymin><zmin>0.0</zmin><xmax>" + xmax + "</xmax><ymax>3.0</ymax><zmax>2.5</zmax></Box3D>"
                + "</RotatedBox3D></Object3D>";
    }

    @Test
    void importsTheBoxesOfASceneAndExportsThemBack() throws Exception {
        TestMaps.registerDrivers();
        File scene = dir.resolve("scene.xml").toFile();
        Files.writeString(scene.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Scene version=\"1.0\"><Learning>"
                + "<SRSDefinition>ENU:52.0907,5.1214</SRSDefinition><Objects3D>" + box("1", -1.5, -0.5) + box("2", 10.0, 12.0)
                + "</Objects3D></Learning></Scene>");
        File boxes = dir.resolve("boxes.ovf").toFile();
        ContextInsightsSidePanel.doImport(new File[] {scene}, -1, new File[] {boxes}, true, null);
        // The dataset is opened from the file that doImport wrote, so this also checks that the
        // file is complete.
        I_DataSet dataSet = TestMaps.open(boxes.getPath());
        Model model = dataSet.getModel(1L);
        assertEquals(2, model.getObjectCount());

        File exported = dir.resolve("exported.xml").toFile();
        ContextInsightsSidePanel.doExport(scene.getPath(), boxes.getPath(), exported.getPath(), null);
        Document document = XMLDocuments.readDocument(exported.getPath());
        NodeList xmin = document.getElementsByTagName("xmin");
        assertEquals(2, xmin.getLength());
        // The tolerance of 0.05 lets the values survive small rounding in the round trip; -1.5 and
        // 10.0 come back in the order the boxes were written.
        assertEquals(-1.5, Double.parseDouble(xmin.item(0).getTextContent()), 0.05);
        assertEquals(10.0, Double.parseDouble(xmin.item(1).getTextContent()), 0.05);
    }
}
