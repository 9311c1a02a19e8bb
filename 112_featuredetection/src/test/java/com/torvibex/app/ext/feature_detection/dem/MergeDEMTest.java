package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.util.GeoreferenceFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The merge of DEM sections: 4 x 4 tiles of 1 m pixels, each of one height, placed on a grid of
 * tiles with gaps; the merged DEM keeps every tile in its place and fills the gaps with nodata.
 */
class MergeDEMTest {

    private static final int SIZE = 4;
    private static final double NODATA = -999;

    @BeforeAll
    static void register() {
        TestClouds.registerDrivers();
    }

    /* A tile whose top-left corner is tile (column, row) from the top-left of the grid. */
    private static void tile(File dir, String name, int column, int row, double height) throws Exception {
        double[] values = new double[SIZE * SIZE];
        Arrays.fill(values, height);
        AffineTransform at = new AffineTransform(1, 0, 0, -1, TestClouds.X0 + column * SIZE, TestClouds.Y0 - row * SIZE);
        RasterImage image = RasterImage.createImage(values, SIZE, SIZE, NODATA, at);
        String path = new File(dir, name + ".omi").getPath();
        RasterImage.writeImage(image, path);
        GeoreferenceFile.write(path, image.getGeoTransform());
        DataSetCRS.setResourceCRS(path, TestClouds.CRS);
    }

    /* The height of the merged DEM in the middle of tile (column, row). */
    private static double at(DEM dem, int column, int row) {
        return dem.getRasterSamples()[column * SIZE + 1 + dem.getRasterWidth() * (row * SIZE + 1)];
    }

    @Test
    void tilesWithGapsBetweenThemAreMergedInPlace(@TempDir File dir) throws Exception {
        File sections = new File(dir, "sections");
        sections.mkdirs();
        /* Row 0: tiles in columns 0 and 2; row 1 empty; row 2: a tile in column 1 only. */
        tile(sections, "a", 0, 0, 1);
        tile(sections, "b", 2, 0, 2);
        tile(sections, "c", 1, 2, 3);
        String merged = new File(dir, "merged.omi").getPath();
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> MergeDEM.merge(sections.getPath(), TestClouds.CRS, NODATA, false, merged, null, null));

        DEM dem = DEM.getDEM("merge", merged);
        assertEquals(3 * SIZE, dem.getRasterWidth());
        assertEquals(3 * SIZE, dem.getRasterHeight());
        assertEquals(1, at(dem, 0, 0));
        assertEquals(NODATA, at(dem, 1, 0));
        assertEquals(2, at(dem, 2, 0));
        assertEquals(NODATA, at(dem, 1, 1));
        assertEquals(NODATA, at(dem, 0, 2));
        assertEquals(3, at(dem, 1, 2));
        assertEquals(NODATA, at(dem, 2, 2));
    }
}
