/*
 * Checks how SegmentationUtils names a photo's segmentation image and records each detector in
 * that photo's configuration: detectors get indexes 0, 1 in first-request order, a null detector
 * gets no index, and a repeated request reuses its entry.
 */
package com.torvibex.detection.detector.segmentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.insight.model.InsightLabel;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The segmentations configuration beside the photos: each segmentation detector gets its own
 * index, which names its segmentation images, and its labels.
 */
class SegmentationUtilsTest {

    @TempDir
    Path dir;

    @Test
    void givesEachDetectorItsIndexAndLabels() {
        // The photo is never created; only its name and directory are used to derive the
        // segmentation file names.
        File photo = new File(dir.toFile(), "P001.jpg");
        ArrayList<InsightLabel> treeLabels = new ArrayList<InsightLabel>(Arrays.asList(
                new InsightLabel(0, "background"), new InsightLabel(1, "tree")));

        assertEquals(new File(dir.toFile(), "P001_seg_0.png"), SegmentationUtils.getTargetSegmentationFile("trees", photo, treeLabels));
        assertEquals(new File(dir.toFile(), "P001_seg_1.png"), SegmentationUtils.getTargetSegmentationFile("cars", photo, null));
        // A null detector name gives a name without an index suffix, and its entry later shows
        // index -1.
        assertEquals(new File(dir.toFile(), "P001_seg.png"), SegmentationUtils.getTargetSegmentationFile(null, photo, null));
        /* Asking again keeps the index; the labels are not added twice. */
        assertEquals(new File(dir.toFile(), "P001_seg_0.png"), SegmentationUtils.getTargetSegmentationFile("trees", photo, treeLabels));

        ArrayList<SegmentationConfigObject> configs = SegmentationUtils.getSegmentationConfigObjects(photo);
        // Three entries, one for each distinct detector including the null one; the repeated trees
        // request added none, and trees still has two labels, not four.
        assertEquals(3, configs.size());
        SegmentationConfigObject trees = configs.get(0);
        assertEquals("trees", trees.getDetectorName());
        assertEquals(2, trees.getLabels().size());
        assertEquals("tree", trees.getLabel(1));
        assertEquals(-1, configs.get(2).getIndex());
    }
}
