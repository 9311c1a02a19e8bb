package com.torvibex.app.orbit.oid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.orbit.tool.image.database.ImageSpace;
import com.torvibex.orbit.tool.image.database.OrbitImageDatabase;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.GeoreferenceFile;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Image databases (OID files) made from images the test draws, converted to one image, and the
 * world files made back from them.
 */
class OIDMakerTest {

    @TempDir
    Path dir;

    /* A 40x20 image in a directory, with a world file when a transform is given. */
    private File image(String directory, String name, AffineTransform transform) throws Exception {
        File folder = dir.resolve(directory).toFile();
        folder.mkdirs();
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xFF0000);
        File file = new File(folder, name);
        ImageIO.write(image, "png", file);
        if (transform != null)
            GeoreferenceFile.write(file.getPath(), transform);
        return file;
    }

    @Test
    void makesAnImageDatabaseAndItsWorldFiles() throws Exception {
        AffineTransform west = new AffineTransform(0.5, 0, 0, -0.5, 1000, 2010);
        AffineTransform east = new AffineTransform(0.5, 0, 0, -0.5, 1020, 2010);
        File first = image("tiles", "west.png", west);
        image("tiles", "east.png", east);
        // Without georeference, an image among georeferenced ones is left out.
        image("tiles/more", "loose.png", null);

        // The database sits beside its images, its file names relative to it.
        String oid = dir.resolve("tiles/tiles.oid").toString();
        assertTrue(OIDMaker.make(dir.resolve("tiles").toString(), oid));
        OrbitImageDatabase database = new OrbitImageDatabase(oid);
        assertEquals(1, database.getImageSpaceCount());
        ImageSpace level = database.getImageSpace(0);
        assertEquals(2, level.getImageCount());
        for (int i = 0; i < 2; i++) {
            AffineTransform transform = level.getImage(i).getTransform();
            AffineTransform expected = level.getImage(i).getFileName().endsWith("west.png") ? west : east;
            assertEquals(expected, transform);
        }

        // The database converted to one image: the mosaic of both, with its world file.
        String mosaic = dir.resolve("mosaic.png").toString();
        ImageConvertor.convertImage(oid, mosaic, ImageWriteManager.getWriteProperties("type=png"));
        BufferedImage result = ImageIO.read(new File(mosaic));
        assertEquals(80, result.getWidth());
        assertEquals(20, result.getHeight());
        assertEquals(0xFF0000, result.getRGB(3, 4) & 0xFFFFFF);
        assertEquals(0xFF0000, result.getRGB(43, 4) & 0xFFFFFF);
        assertEquals(0, result.getRGB(10, 10) & 0xFFFFFF);
        assertEquals(west, GeoreferenceFile.read(mosaic));

        // The world files are made again from the database.
        assertTrue(new File(GeoreferenceFile.getWorldFileName(first.getPath())).delete());
        TFWMaker.makeTFWs(oid);
        assertEquals(west, GeoreferenceFile.read(first.getPath()));
    }

    @Test
    void georeferencesASingleImageOnlyWhenAlone() throws Exception {
        File plain = image("single", "plain.png", null);
        String oid = dir.resolve("single/single.oid").toString();
        assertTrue(OIDMaker.make(plain.getPath(), oid));
        // The default georeference: pixels of size 1 with Y up, the image from (0,0) to (40,20).
        AffineTransform transform = new OrbitImageDatabase(oid).getImageSpace(0).getImage(0).getTransform();
        assertEquals(new AffineTransform(1, 0, 0, -1, 0, 20), transform);

        image("two", "a.png", null);
        image("two", "b.png", null);
        assertFalse(OIDMaker.make(dir.resolve("two").toString(), dir.resolve("two.oid").toString()));
        assertFalse(new File(dir.resolve("two.oid").toString()).exists());
        assertFalse(OIDMaker.make(dir.resolve("empty").toString(), dir.resolve("empty.oid").toString()));
    }

    @Test
    void makesADatabaseForAnImageNamedWithoutItsDirectory() throws Exception {
        // A bare file name, as typed in the working directory: its directory is the current one.
        File plain = new File("oidmaker-plain.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", plain);
        String oid = dir.resolve("plain.oid").toString();
        try {
            assertTrue(OIDMaker.make(plain.getPath(), oid));
            assertEquals(new AffineTransform(1, 0, 0, -1, 0, 20),
                    new OrbitImageDatabase(oid).getImageSpace(0).getImage(0).getTransform());
        } finally {
            plain.delete();
        }
    }
}
