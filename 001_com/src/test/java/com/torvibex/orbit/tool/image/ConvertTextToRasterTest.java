package com.torvibex.orbit.tool.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.tool.image.util.GeoreferenceFile;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text files of x,y,z samples converted to a georeferenced raster.
 */
class ConvertTextToRasterTest {

    @TempDir
    File dir;

    /** With inverted latitudes and the size found from the data, the raster covers the inverted samples. */
    @Test
    void extentFollowsInvertedLatitudes() throws Exception {
        File source = new File(dir, "samples.txt");
        Files.write(source.toPath(), "0,0,1\n1,0,2\n0,1,3\n1,1,4\n0,2,5\n1,2,6\n".getBytes("US-ASCII"));
        Properties properties = new Properties();
        properties.setProperty("x_column_index", "0");
        properties.setProperty("y_column_index", "1");
        properties.setProperty("z_column_index", "2");
        properties.setProperty("column_separator", "44");
        properties.setProperty("pixelsize.x", "1");
        properties.setProperty("pixelsize.y", "1");
        properties.setProperty("lat_inverse", "true");
        String target = new File(dir, "raster.tif").getPath();

        ConvertTextToRaster.importTextToRaster(source.getPath(), target, properties);

        // The samples lie at y 0, -1 and -2 and sit on the top edge of their pixels, so the top is y 0
        AffineTransform transform = GeoreferenceFile.read(target);
        assertEquals(0.0, transform.getTranslateX());
        assertEquals(0.0, transform.getTranslateY());
    }
}
