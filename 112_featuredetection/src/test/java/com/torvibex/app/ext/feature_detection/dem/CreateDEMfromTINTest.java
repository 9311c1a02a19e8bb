package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The DEM of a TIN: two triangles at a height of 5 m covering a 40 m square, rasterised with 2 m
 * pixels in another metric CRS than the TIN's.
 */
class CreateDEMfromTINTest {

    private static final double NODATA = -999;

    @BeforeAll
    static void register() {
        TestClouds.registerDrivers();
    }

    private static Coord3dDouble c(double x, double y) {
        return new Coord3dDouble(TestClouds.X0 + x, TestClouds.Y0 + y, 5);
    }

    @Test
    void aTINIsRasterisedInAnotherMetricCRS(@TempDir File dir) throws Exception {
        SPath tin = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {c(0, 0), c(40, 0), c(40, 40)}, true));
        tin.addPart(SPart.fromCoordinates(new Coordinate[] {c(0, 0), c(40, 40), c(0, 40)}, true));
        DEMCreator creator = new DEMCreator();
        creator.params._pixelSize = 2;
        creator.params._invalidValueTarget = NODATA;
        creator.params._targetFilename = new File(dir, "dem.omi").getPath();
        /* UTM zone 31N, metric like the Dutch national grid of the TIN. */
        creator.params._targetCRS = "32631";
        CreateDEMfromTIN.create(new SPath[] {tin}, TestClouds.CRS, creator, null);

        DEM dem = DEM.getDEM("tin", creator.params._targetFilename);
        int w = dem.getRasterWidth(), h = dem.getRasterHeight();
        assertEquals(5.0, dem.getRasterSamples()[w / 2 + w * (h / 2)], 1e-6);
    }
}
