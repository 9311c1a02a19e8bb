package com.torvibex.app.gps_photography.manager;

import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The photo attributes the GPS photography module keeps in a photo's EXIF: its location, heading,
 * recording date and tag are read when a photo is listed, and written when the user places the
 * photo, turns its heading or changes its tag.
 */
class PhotoAttributesTest {

    @TempDir
    Path dir;

    /** A JPEG photo; with EXIF it was taken on 15 June 2021 at 50.85 N, 4.35 E. */
    private File photo(String name, boolean exif) throws Exception {
        File plain = dir.resolve("plain-" + name).toFile();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        if (!exif) {
            return plain;
        }
        TiffOutputSet set = new TiffOutputSet();
        set.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2021:06:15 10:20:30");
        set.setGPSInDegrees(4.35, 50.85);
        File file = dir.resolve(name).toFile();
        try (OutputStream os = new FileOutputStream(file)) {
            new ExifRewriter().updateExifMetadataLossless(plain, os, set);
        }
        return file;
    }

    private static Photo read(File file) {
        Photo photo = new Photo(file);
        AttributeManager.setAttributesPhoto(photo);
        return photo;
    }

    @Test
    void locationHeadingAndTagWrittenToThePhotoAndReadBack() throws Exception {
        File file = photo("bench.jpg", true);
        Photo photo = read(file);
        assertEquals(50.85, photo.getLat(), 1e-6);
        assertEquals(4.35, photo.getLon(), 1e-6);
        assertEquals("15-06-2021", photo.getCreated());
        assertNull(photo.getMemoValues());

        /* The user gives the photo a tag. */
        AttributeManager attributes = new AttributeManager();
        attributes.changeTag(file, "bench");
        photo = read(file);
        assertArrayEquals(new String[] {"bench"}, photo.getMemoValues());
        assertEquals(50.85, photo.getLat(), 1e-6);

        /* ... turns its heading, keeping its tag ... */
        attributes.updateDirection(file, 135.0, photo.getTags());
        photo = read(file);
        assertEquals(135.0, photo.getDirection(), 1e-6);
        assertEquals("bench", photo.getFirstTag());

        /* ... and places it elsewhere on the map (x east, y north). */
        attributes.updateLocation(file, new Coord2dDouble(5.5, 51.25), photo.getTags());
        photo = read(file);
        assertEquals(51.25, photo.getLat(), 1e-6);
        assertEquals(5.5, photo.getLon(), 1e-6);
        assertEquals("bench", photo.getFirstTag());
        assertEquals("15-06-2021", photo.getCreated());

        /* The rewrite goes through a temporary file that does not stay behind. */
        assertFalse(new File(dir.toFile(), "temp_media_pictures.jpg").exists());
    }

    @Test
    void recordingTimeReadToTheSecond() throws Exception {
        Photo photo = read(photo("clock.jpg", true));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2021-06-15 10:20:30"), photo.getCreatedDate());
    }

    @Test
    void headingWrittenInTheGpsDirectory() throws Exception {
        /* Other programs look for the heading among the GPS tags only. */
        File file = photo("pole.jpg", true);
        new AttributeManager().updateDirection(file, 90.0, "");
        TiffImageMetadata exif = ((JpegImageMetadata) Imaging.getMetadata(file)).getExif();
        TiffField heading = exif.findField(GpsTagConstants.GPS_TAG_GPS_IMG_DIRECTION, true);
        assertNotNull(heading);
        assertEquals(90.0, heading.getDoubleValue(), 1e-6);
    }

    @Test
    void photosWithoutExifOrFileAreLeftAlone() throws Exception {
        /* A photo without EXIF has no location; writing needs EXIF to start from, so nothing changes. */
        File plain = photo("plain.jpg", false);
        byte[] before = Files.readAllBytes(plain.toPath());
        Photo photo = read(plain);
        assertFalse(photo.hasLocation());
        new AttributeManager().changeTag(plain, "tree");
        new AttributeManager().updateLocation(plain, new Coord2dDouble(1, 2), "");
        assertArrayEquals(before, Files.readAllBytes(plain.toPath()));

        /* A photo without a file, or no tag, is skipped. */
        AttributeManager.setAttributesPhoto(new Photo(null));
        File file = photo("kept.jpg", true);
        before = Files.readAllBytes(file.toPath());
        new AttributeManager().changeTag(file, null);
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertTrue(read(file).hasLocation());
    }
}
