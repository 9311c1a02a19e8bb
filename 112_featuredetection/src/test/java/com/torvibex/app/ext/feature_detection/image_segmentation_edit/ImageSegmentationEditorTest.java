/*
 * Checks the segmentation editor end to end through doAction: a small greyscale class image is
 * written to a temporary PNG, read back as pixel objects, and one object is then relabelled and
 * painted into a new image. Parameters go in a TreeMap and outputs come back in a result map under
 * Params keys. The pixel objects returned by one call are fed into the parameters of the next, so
 * reading must come before painting. Further cases cover cancelling through a progress monitor, a
 * target that cannot be written, legend colours and a missing source image.
 */
package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.tool.progress.ProgressMonitor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The segmentation editor: a class image with two squares of class 3 and a bar of class 5 on a
 * background of class 0 gives one pixel object per connected group; painting the bar back as class
 * 3 changes exactly its pixels; a missing image is reported.
 */
class ImageSegmentationEditorTest {

    /**
     * Draws three groups on a 20 by 10 image whose unset pixels stay 0: a 4 by 4 square of class 3
     * (x and y 2 to 5, 16 pixels), a 4 by 2 strip of class 3 (x 15 to 18, y 1 to 2, 8 pixels) and
     * an 8 by 3 bar of class 5 (x 9 to 16, y 6 to 8, 24 pixels). No two groups touch, so each is a
     * connected group of its own. The PNG's path is returned for the source parameter.
     */
    private static String segmentation(File file) throws Exception {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 2; y <= 5; y++) for (int x = 2; x <= 5; x++) image.getRaster().setSample(x, y, 0, 3);
        for (int y = 1; y <= 2; y++) for (int x = 15; x <= 18; x++) image.getRaster().setSample(x, y, 0, 3);
        for (int y = 6; y <= 8; y++) for (int x = 9; x <= 16; x++) image.getRaster().setSample(x, y, 0, 5);
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    void groupsBecomeObjectsAndAnObjectIsPaintedBack(@TempDir File dir) throws Exception {
        String source = segmentation(new File(dir, "seg.png"));
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.SOURCE_IMAGE, source);
        Map<String, Object> result = new HashMap<String, Object>();
        // With only the source set and a null monitor, the call fills the result map with the
        // objects it finds.
        new ImageSegmentationEditor().doAction(parameters, result, null);
        PixelObject[] objects = (PixelObject[]) result.get(Params.PIXEL_OBJECTS);

        Map<Integer, Integer> perClass = new TreeMap<Integer, Integer>();
        PixelObject bar = null;
        for (PixelObject o : objects) {
            // Each object carries its class under SEGMENTATION_CLASS_NEW, and counting them per
            // class gives {3=2, 5=1} for the image above.
            int c = (Integer) o.getAdditionalAttributes().get(Params.SEGMENTATION_CLASS_NEW);
            perClass.merge(c, 1, Integer::sum);
            if (c == 5) {
                bar = o;
                // Only the bar has class 5, and its 8 columns times 3 rows give the 24 pixels.
                assertEquals(24, ((Number) o.getAdditionalAttributes().get(Params.PIXEL_OBJECT_SIZE)).intValue());
            }
        }
        /* The background (class 0) makes no object. */
        assertEquals("{3=2, 5=1}", perClass.toString());

        // The bar is relabelled to 3 and passed alone, so the second call gets both objects and a
        // target path, and writes the edited image there.
        bar.addAdditionalAttribute(Params.SEGMENTATION_CLASS_NEW, 3);
        parameters.put(Params.PIXEL_OBJECTS, new PixelObject[] {bar});
        File target = new File(dir, "edited.png");
        parameters.put(Params.TARGET_IMAGE, target.getPath());
        new ImageSegmentationEditor().doAction(parameters, new HashMap<String, Object>(), null);

        BufferedImage edited = ImageIO.read(target);
        BufferedImage original = ImageIO.read(new File(source));
        // All 200 pixels are compared: those inside the bar must now be 3, and all others must
        // equal the source, so nothing outside the relabelled object may change.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                boolean inBar = y >= 6 && y <= 8 && x >= 9 && x <= 16;
                int expected = inBar ? 3 : original.getRaster().getSample(x, y, 0);
                assertEquals(expected, edited.getRaster().getSample(x, y, 0), "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void cancellingWhileGroupingPixelsStopsCleanly(@TempDir File dir) throws Exception {
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.SOURCE_IMAGE, segmentation(new File(dir, "seg.png")));
        /* The user cancels while the pixels of the first class are gathered. */
        ProgressMonitor monitor = new ProgressMonitor() {
            // Counts calls to shouldCancel and requests a cancel on the 230th, so from that call
            // on the base class sees the request.
            int checks;
            @Override
            public boolean shouldCancel() {
                if (++checks == 230) requestCancel();
                return super.shouldCancel();
            }
        };
        Map<String, Object> result = new HashMap<String, Object>();
        new ImageSegmentationEditor().doAction(parameters, result, monitor);
        // A cancelled run still puts an array into the result, but it is empty: none of the
        // objects gathered before the cancel are kept.
        assertEquals(0, ((PixelObject[]) result.get(Params.PIXEL_OBJECTS)).length);
    }

    @Test
    void aTargetThatCannotBeWrittenIsReported(@TempDir File dir) throws Exception {
        String source = segmentation(new File(dir, "seg.png"));
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.SOURCE_IMAGE, source);
        Map<String, Object> result = new HashMap<String, Object>();
        new ImageSegmentationEditor().doAction(parameters, result, null);
        // Feeds every object found back unchanged, so only the write can fail.
        parameters.put(Params.PIXEL_OBJECTS, result.get(Params.PIXEL_OBJECTS));
        /* The target's folder is a file. */
        File notAFolder = new File(dir, "file");
        // A one-byte regular file stands where the target's parent folder would be, so the PNG
        // cannot be created below it.
        Files.write(notAFolder.toPath(), new byte[] {1});
        parameters.put(Params.TARGET_IMAGE, new File(notAFolder, "edited.png").getPath());
        // The write failure must surface to the caller as an exception of any type.
        assertThrows(Exception.class, () -> new ImageSegmentationEditor().doAction(parameters, new HashMap<String, Object>(), null));
    }

    @Test
    void aClassKeepsItsLegendColourWhateverTheOtherClasses(@TempDir File dir) throws Exception {
        File one = new File(dir, "one.olg"), two = new File(dir, "two.olg");
        // Class 5 is written once alone and once beside class 3, and must get the same colour line
        // in both legends.
        Legend.create(new int[] {5}, one);
        Legend.create(new int[] {3, 5}, two);
        assertTrue(colour(one, 5).startsWith("MinValue=255."));
        assertEquals(colour(one, 5), colour(two, 5));
    }

    /* The MinValue line that follows the MinAttribute line of the class. */
    private static String colour(File legend, int value) throws Exception {
        // Scanning stops one line short of the end, so the line after a match always exists, and a
        // match on the last line is ignored. The value is cast to double so that the key reads,
        // for example, MinAttribute=5.0. The method returns null when no line matches.
        List<String> lines = Files.readAllLines(legend.toPath());
        for (int i = 0; i < lines.size() - 1; i++)
            if (lines.get(i).trim().equals("MinAttribute=" + (double) value)) return lines.get(i + 1).trim();
        return null;
    }

    @Test
    void aMissingImageIsReported(@TempDir File dir) throws Exception {
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.SOURCE_IMAGE, new File(dir, "none.png").getPath());
        Map<String, Object> result = new HashMap<String, Object>();
        // A source file that does not exist raises no exception: the result gets no object array
        // at all, and no file is created at that path.
        new ImageSegmentationEditor().doAction(parameters, result, null);
        assertNull(result.get(Params.PIXEL_OBJECTS));
        assertFalse(new File(dir, "none.png").exists());
    }
}
