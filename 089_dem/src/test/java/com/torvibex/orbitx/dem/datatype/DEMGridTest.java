/*
 * Writes small float rasters, their georeference and a DEM properties file into a temporary
 * directory, then loads them as in-memory DEMs through DEMDataType or as streamed DEMFile
 * instances through DEMUtil.readFile with streaming on, and checks heights, misses, ray hits and
 * closing. Because the samples form the plane 10 + column + 2 * row, bilinear results equal that
 * formula exactly. The multi-resolution test builds DEMBuffered levels directly in raster space
 * and drives DEMIntersection.
 */
package com.torvibex.orbitx.dem.datatype;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.dem.stream.DEMFile;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.mutable.MDouble;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.AffineTransform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A 6x5 height grid with 2 m pixels at (1000, 2000), heights 10 + column + 2 * row, and one
 * missing sample at column 0, row 4.
 */
class DEMGridTest {
    /**
     * Queries use the DEM's own CRS, so getHeightValue never needs a CRS transform.
     */
    private static final String CRS = "31370";

    @TempDir
    Path dir;

    private String writeGrid() throws Exception {
        final int w = 6, h = 5;
        final float[] samples = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                samples[y * w + x] = 10 + x + 2 * y;
        // Index 4 * w is column 0, row 4; every bilinear cell touching it yields no height.
        samples[4 * w] = -9999f;
        final String raster = dir.resolve("dtm.omi").toString();
        ImageWriteManager.writeRasterFloat32(raster, w, h, samples, -9999, null, null);
        // Pixel (px, py) maps to world (1000 + 2 * px, 2000 - 2 * py); wx and wy below apply this
        // same mapping.
        GeoreferenceFile.write(raster, new AffineTransform(2, 0, 0, -2, 1000, 2000));
        final String dem = dir.resolve("dtm.dem").toString();
        // The valid range 0 to 100 also excludes the -9999 marker.
        Files.write(dir.resolve("dtm.dem"), ("height.raster.file=dtm.omi\ncrs=" + CRS + "\nheight.value.min=0\nheight.value.max=100\n").getBytes());
        return dem;
    }

    private static Double height(DEM dem, double x, double y, boolean interpolate) {
        final MDouble h = new MDouble(0);
        // Turns a false return into null, so assertNull covers every miss.
        return dem.getHeightValue(new CRSCoordinate(CRS, new Coord3dDouble(x, y, 0)), h, interpolate) ? h.get() : null;
    }

    /** World point of a raster pixel. */
    private static double wx(double px) {
        return 1000 + 2 * px;
    }

    private static double wy(double py) {
        return 2000 - 2 * py;
    }

    @Test
    void bufferedGridGivesInterpolatedHeights() throws Exception {
        final DEMDataType dataType = new DEMDataType(new DataSetLocation("dem", writeGrid(), null), new Properties());
        final DEM dem = dataType.getDEM();
        assertTrue(dem instanceof DEMBuffered);
        // 10 is sample (0, 0); the -9999 sample is not counted as the lowest.
        assertEquals(10.0, dem.getMin());
        // Inside a cell, on a cell edge and on a sample
        assertEquals(16.0, height(dem, wx(1.5), wy(2.25), true), 1e-9);
        assertEquals(17.5, height(dem, wx(2.5), wy(2.5), true), 1e-9);
        assertEquals(14.0, height(dem, wx(2), wy(1), true), 1e-9);
        // Outside the grid (half a pixel before the first column) and next to the missing sample
        assertNull(height(dem, wx(-0.5), wy(1), true));
        assertNull(height(dem, wx(1), wy(-0.5), true));
        assertNull(height(dem, wx(0.5), wy(3.5), true));

        // A vertical ray stops on the top of the cell it falls in
        final OPoint3D hit = dem.getRayIntersection(CRS, new OLine3D(new OPoint3D(wx(1.5), wy(2.25), 100, false), new OPoint3D(wx(1.5), wy(2.25), 90, false), false));
        assertNotNull(hit);
        assertEquals(wx(1.5), hit.getX(), 1e-6);
        assertEquals(wy(2.25), hit.getY(), 1e-6);
        // 15 is sample column 1, row 2 (10 + 1 + 4), the top of the cell under the ray, not the
        // interpolated 16.
        assertEquals(15.0, hit.getZ(), 1e-6);
        // A ray going up misses
        assertNull(dem.getRayIntersection(CRS, new OLine3D(new OPoint3D(wx(1.5), wy(2.25), 100, false), new OPoint3D(wx(2), wy(2), 110, false), false)));

        // After closeGroup the data type drops its DEM reference, which getDEM then shows as null.
        dataType.closeGroup();
        assertNull(dataType.getDEM());
    }

    @Test
    void bufferedGridWithOnlyMissingSamplesLoadsWithoutHeights() throws Exception {
        final String raster = dir.resolve("empty.omi").toString();
        final float[] samples = new float[6 * 5];
        java.util.Arrays.fill(samples, -9999f);
        ImageWriteManager.writeRasterFloat32(raster, 6, 5, samples, -9999, null, null);
        GeoreferenceFile.write(raster, new AffineTransform(2, 0, 0, -2, 1000, 2000));
        Files.write(dir.resolve("empty.dem"), ("height.raster.file=empty.omi\ncrs=" + CRS + "\nheight.value.min=0\nheight.value.max=100\n").getBytes());
        final DEM dem = new DEMDataType(new DataSetLocation("dem", dir.resolve("empty.dem").toString(), null), new Properties()).getDEM();
        // With every sample missing, no cell has four valid corners, so the query gives null.
        assertNull(height(dem, wx(1.5), wy(2.25), true));
    }

    @Test
    void multiResolutionIntersectionFindsTheFlatTop() {
        // The flat grid of DEMTest.main1: the ray passes z 5 at (1.5, 3)
        final double[] heights = new double[8 * 5];
        java.util.Arrays.fill(heights, 5.0);
        final DEMBuffered dem = new DEMBuffered(heights, 8, 5, 0.0, 5.0, 0.0, 5.0, -9999f, 0.0, CRS, new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 5.0));
        final DEMBuffered[] levels = dem.createMultiResolution();
        // Halving 8x5 and rounding up gives 4x3, 2x2 and 1x1, so four levels end in one cell.
        assertEquals(4, levels.length);
        assertEquals(1, levels[3].getRasterWidth());
        final OPoint3D out = OPoint3D.create();
        // The ray is x = -1 + 5t, y = 6t, z = 10 - 10t; z reaches 5 at t = 0.5, where x = 1.5 and
        // y = 3.
        assertTrue(new DEMIntersection(levels, 1.0).a(new OLine3D(new OPoint3D(-1, 0, 10, false), new OPoint3D(4, 6, 0, false), false), out));
        assertEquals(1.5, out.getX(), 1e-9);
        assertEquals(3.0, out.getY(), 1e-9);
        assertEquals(5.0, out.getZ(), 1e-9);
        // A vertical ray over a missing sample finds no cell
        heights[3 * 8 + 1] = -9999;
        final DEMBuffered holed = new DEMBuffered(heights, 8, 5, 0.0, 5.0, 0.0, 5.0, -9999f, 0.0, CRS, new AffineTransform());
        // Index 3 * 8 + 1 is column 1, row 3, the cell under (1.5, 3.5), so the vertical ray hits
        // nothing.
        assertTrue(new DEMIntersection(holed.createMultiResolution(), 1.0).a(new OLine3D(new OPoint3D(1.5, 3.5, 10, false), new OPoint3D(1.5, 3.5, 0, false), false), out) == false);
    }

    @Test
    void streamedGridReadsTilesOnDemand() throws Exception {
        // The third argument true gives the streamed DEMFile; DEMDataType passes false.
        final DEM dem = DEMUtil.readFile(writeGrid(), null, true);
        assertTrue(dem instanceof DEMFile);
        assertEquals(16.0, height(dem, wx(1.5), wy(2.25), true), 1e-6);
        // The last column is a sample too
        assertEquals(17.0, height(dem, wx(5), wy(1), true), 1e-6);
        // Without interpolation the nearest sample
        assertEquals(17.0, height(dem, wx(1.4), wy(2.6), false), 1e-6);
        assertNull(height(dem, wx(-0.5), wy(1), true));
        // Rounding gives pixel (0, 4), the missing sample.
        assertNull(height(dem, wx(0.2), wy(3.8), false));

        // A slanted ray meets the interpolated surface
        final OPoint3D hit = dem.getRayIntersection(CRS, new OLine3D(new OPoint3D(wx(0.5), wy(0.5), 40, false), new OPoint3D(wx(3.5), wy(3.5), 10, false), false));
        assertNotNull(hit);
        final Double surface = height(dem, hit.getX(), hit.getY(), true);
        // The ray march refines the crossing by bisection, so the hit lies on the interpolated
        // surface to within the tolerance.
        assertEquals(surface, hit.getZ(), 1e-3);
        dem.close();
    }

    @Test
    void streamedFlatGridWithoutHeightRangeGivesItsHeight() throws Exception {
        final String raster = dir.resolve("flat.omi").toString();
        final float[] samples = new float[6 * 5];
        java.util.Arrays.fill(samples, 12f);
        ImageWriteManager.writeRasterFloat32(raster, 6, 5, samples, -9999, null, null);
        GeoreferenceFile.write(raster, new AffineTransform(2, 0, 0, -2, 1000, 2000));
        // Without range keys, DEMFile passes null bounds, so only the invalid sample is rejected
        // and 12 is returned.
        Files.write(dir.resolve("flat.dem"), ("height.raster.file=flat.omi\ncrs=" + CRS + "\n").getBytes());
        final DEM dem = DEMUtil.readFile(dir.resolve("flat.dem").toString(), null, true);
        assertEquals(12.0, height(dem, wx(1.5), wy(2.25), true), 1e-6);
        dem.close();
    }
}
