/*
 * Runs the raster tools on images the tests write into one shared temporary folder. RasterFiles
 * and direct ImageWriteManager calls make the inputs; each test then opens them as FileImage and
 * closes them in a finally block. Contours are checked on a gradient and on a square block,
 * cross-tabulation on two small class images, including the text it puts on the clipboard.
 * SourceImageUtil is checked for band names, band ranges, expression syntax and image validation.
 * Start.init runs once, before any test makes an image.
 */
package com.torvibex.app.ext.imagecalculator;

import com.torvibex.app.ext.imagecalculator.algebra.Formula;
import com.torvibex.app.ext.imagecalculator.contour.ContourExtraction;
import com.torvibex.app.ext.imagecalculator.crosstab.SampleCombination;
import com.torvibex.app.ext.imagecalculator.util.SourceImageUtil;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.start.Start;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The raster tools on rasters the test makes: contour lines where a band crosses a value, the
 * cross-tabulation of two images (put on the clipboard: needs a display), and the band facts and
 * expression checks the tool panels rest on.
 */
class RasterToolsTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void start() {
        // The system path is the temporary folder, so the initialisation reads and writes nothing
        // outside it.
        Start.init(new String[] {"-systempath:" + dir});
    }

    @Test
    void contourLineWhereTheBandCrossesAValue() throws Exception {
        /* Samples 0, 2, 4 ... 38 across 20 columns: 30 lies between columns 14 and 16 (world x 115.5 .. 116.5). */
        FileImage image = new FileImage(RasterFiles.gradient(dir, "slope.tif", 20, 10));
        try {
            // One expression per contour value. Here the test is whether the first band exceeds
            // 30.
            List<SPath> contours = ContourExtraction.getContours(image, 0, CoordinateModel.CM_2D, null,
                    new String[] {"IsGreater([Image0:0],30.0)"}, new Double[] {30.0}, ContourExtraction.INTERPOLATE_CENTERS_AND_JOINTS);
            // One path for the single expression and value pair.
            assertEquals(1, contours.size());
            SPath path = contours.get(0);
            assertTrue(path.getPartCount() > 0);
            for (int p = 0; p < path.getPartCount(); p++) {
                SPart part = path.getPart(p);
                for (int i = 0; i < part.getCoordinateCount(); i++) {
                    Coordinate c = part.getCoordinate(i);
                    // Pixel column c spans world x 100+c to 101+c. The allowed range 115 to 117
                    // therefore covers columns 15 and 16 around the crossing.
                    assertTrue(c.getX() >= 115.0 && c.getX() <= 117.0, "x " + c.getX());
                    // The transform's y is 200 minus the row, so the 10 rows span y 190 to 200.
                    // Any y inside the image passes.
                    assertTrue(c.getY() >= 190.0 && c.getY() <= 200.0, "y " + c.getY());
                }
            }
            /* Expressions and values pair up. */
            assertThrowsMessage(() -> ContourExtraction.getContours(image, 0, CoordinateModel.CM_2D, null,
                    new String[] {"IsGreater([Image0:0],30.0)"}, new Double[] {30.0, 32.0}, ContourExtraction.INTERPOLATE_NONE));
        } finally {
            image.close(true);
        }
    }

    @Test
    void contourCornersLieWhereTheValueFallsAlongTheDiagonal() throws Exception {
        /* 100 on a 2 x 2 block (world x 102 .. 104, y 196 .. 198), 0 around: at a corner the mean is 25, so 10 lies
           0.6 of the way from the corner to the outer pixel's center, 0.3 out in x and y. */
        float[] samples = new float[36];
        // Sets rows 2 and 3, columns 2 and 3, at the row-major index y*6+x. Every other sample
        // keeps the array's default of 0.
        for (int y = 2; y < 4; y++) {
            for (int x = 2; x < 4; x++) {
                samples[y * 6 + x] = 100;
            }
        }
        String file = new File(dir, "block.tif").getPath();
        // Uses the same transform as RasterFiles.gradient: one world unit per pixel, origin (100,
        // 200), y decreasing downward.
        ImageWriteManager.writeRasterFloat32(file, 6, 6, samples, -9999, new AffineTransform(1, 0, 0, -1, 100, 200), null);
        FileImage image = new FileImage(file);
        try {
            // Only the first part of the first path is examined.
            SPart part = ContourExtraction.getContours(image, 0, CoordinateModel.CM_2D, null, new String[] {"IsGreater([Image0:0],10.0)"},
                    new Double[] {10.0}, ContourExtraction.INTERPOLATE_CENTERS_AND_JOINTS).get(0).getPart(0);
            // Points are rounded to three decimals with Locale.ROOT, so the decimal point is
            // always '.' and tiny float differences vanish. A set ignores order and any repeated
            // closing point.
            Set<String> points = new HashSet<>();
            for (int i = 0; i < part.getCoordinateCount(); i++) {
                points.add(String.format(Locale.ROOT, "%.3f %.3f", part.getCoordinate(i).getX(), part.getCoordinate(i).getY()));
            }
            // For the corner at (102, 198), the outer pixel center is (101.5, 198.5). Going 0.6 of
            // the way gives 102-0.3 = 101.7 and 198+0.3 = 198.3. Other points on the part are
            // allowed.
            assertTrue(points.containsAll(List.of("101.700 195.700", "101.700 198.300", "104.300 198.300", "104.300 195.700")), points.toString());
        } finally {
            image.close(true);
        }
    }

    /**
     * Passes when the executable throws any RuntimeException or subclass. The message itself is
     * not examined.
     */
    private static void assertThrowsMessage(org.junit.jupiter.api.function.Executable executable) {
        org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, executable);
    }

    /**
     * Same-position pairs are (1,5), (1,6), (2,5), (2,5), (2,5) and (3,5), which gives the counts
     * checked below.
     */
    @Test
    void crossTabulationCountsThePairsOfSamples() throws Exception {
        String land = RasterFiles.classes(dir, "land.tif", new int[][] {{1, 1, 2}, {2, 2, 3}});
        String soil = RasterFiles.classes(dir, "soil.tif", new int[][] {{5, 6, 5}, {5, 5, 5}});
        FileImage image1 = new FileImage(land);
        FileImage image2 = new FileImage(soil);
        try {
            // The outer key is a sample of the first image and the inner key a sample of the
            // second. The value counts the pixels holding that pair. Pairs that never occur are
            // absent from the map.
            Map<Double, Map<Double, Integer>> table = SampleCombination.getCombinations(image1, image2, 0, 0);
            assertEquals(Map.of(5.0, 1, 6.0, 1), table.get(1.0));
            assertEquals(Map.of(5.0, 3), table.get(2.0));
            assertEquals(Map.of(5.0, 1), table.get(3.0));

            /* The table on the clipboard: a row per value of the first image, a column per value of the second. */
            assertFalse(image1.getSampleModel().hasSignedSamples());
            SampleCombination.saveToClipboard(image1, image2, 0, 0, false);
            // Reading the system clipboard fails without a display.
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            String[] lines = text.split("\n");
            // The header starts with an empty cell before the second image's values and ends with
            // a tab after Total.
            assertEquals("\t5.0\t6.0\tTotal\t", lines[2]);
            assertEquals("1.0\t1\t1\t2", lines[3]);
            // A pair that never occurs is written as 0 in the table, although the map leaves it
            // out.
            assertEquals("2.0\t3\t0\t3", lines[4]);
            // Column totals 5 and 1 add up to 6, the number of pixels in the 3 x 2 images.
            assertEquals("Total\t5\t1\t6", lines[6]);
        } finally {
            image1.close(true);
            image2.close(true);
        }
    }

    @Test
    void bandsRangesAndExpressionChecks() throws Exception {
        // Row samples are 0, 2, 4, 6 and 8, so the range below is 0 to 8.
        String slope = RasterFiles.gradient(dir, "bands.tif", 5, 3);
        assertArrayEquals(new String[] {"Gray"}, SourceImageUtil.getImageBands(slope));
        assertArrayEquals(new double[] {0.0, 8.0}, SourceImageUtil.getBandMinMax(slope, 0), 1e-9);
        // A missing file fails to open; the error is caught and reported, and null is returned.
        assertNull(SourceImageUtil.getImageBands(new File(dir, "absent.tif").getPath()));
        // No file name returns null without any read.
        assertNull(SourceImageUtil.getImageBands(null));

        /* The syntax as the user writes it: names and band names in references, the pads' functions. */
        assertTrue(SourceImageUtil.validateExpressionSyntax("NRatio([nir],[red]) * 2"));
        // Every bracketed reference is replaced by [Image0] before parsing, so the band name Gray
        // is not checked here.
        assertTrue(SourceImageUtil.validateExpressionSyntax("If(IsGreater([dem:Gray],3), 1, 0)"));
        // A trailing operator fails parsing.
        assertFalse(SourceImageUtil.validateExpressionSyntax("[dem] +"));
        assertFalse(SourceImageUtil.validateExpressionSyntax("Nope([dem])"));
        // Whitespace only trims to empty and is rejected without parsing.
        assertFalse(SourceImageUtil.validateExpressionSyntax(" "));

        /* Images: mapped to a readable file, with the bands named. */
        Formula formula = new Formula("[dem:Gray] + [dem] * [other]");
        // "other" stays unmapped, and with no client there are no datasets to map it from. Its
        // file is null, so it has no bands.
        formula.mapImage("dem", slope);
        assertArrayEquals(new String[] {"other"}, SourceImageUtil.validateImages(formula, null));
        formula.mapImage("other", slope);
        // Both images now map to a readable file, and Gray is a band of that file.
        assertNull(SourceImageUtil.validateImages(formula, null));
        formula.setExpression("[dem:Red]");
        // Red is not among the file's bands {"Gray"}.
        assertArrayEquals(new String[] {"dem"}, SourceImageUtil.validateImages(formula, null));
        /* The expression the convertor computes. */
        formula.setExpression("[dem:Gray] + [other]");
        // References are numbered by first appearance. The band name Gray becomes 0, its index in
        // the band list.
        assertEquals("[Image0:0] + [Image1]", formula.getIteratedExpression());
    }
}
