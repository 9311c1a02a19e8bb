/*
 * Builds NTv2 grid shift files in memory with ByteBuffer (an overview header, one 3x3 sub grid and
 * an end record) and reads them with GSBReader. The size, georeference and shift samples are
 * checked in both byte orders. A copy named .gsb1 checks the second shift value, and a file whose
 * last record is not END must be refused.
 */
package com.torvibex.toolx.image.ext.gsb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;

import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads grid shift files (NTv2 layout) that the test writes.
 */
class GSBReaderTest {

    @TempDir
    Path dir;

    /**
     * Every record is 16 bytes: an 8 character tag padded with spaces, then 8 bytes of value; text
     * values are padded to 8 characters.
     */
    private static void text(ByteBuffer b, String tag, String value) {
        b.put(String.format("%-8s%-8s", tag, value).getBytes(StandardCharsets.US_ASCII));
    }

    private static void integer(ByteBuffer b, String tag, int value) {
        // The int fills 4 bytes and 4 zero bytes pad the record to 16.
        b.put(String.format("%-8s", tag).getBytes(StandardCharsets.US_ASCII)).putInt(value).putInt(0);
    }

    private static void number(ByteBuffer b, String tag, double value) {
        b.put(String.format("%-8s", tag).getBytes(StandardCharsets.US_ASCII)).putDouble(value);
    }

    /* One 3x3 grid in seconds; sample i holds the shifts i, 10+i, 20+i and 30+i. */
    private static byte[] grid(ByteOrder order, boolean withEnd) {
        // 11 overview records, 11 sub grid records, 9 samples of four 4-byte floats and the end
        // record, each 16 bytes.
        ByteBuffer b = ByteBuffer.allocate(16 * (11 + 11 + 9 + 1)).order(order);
        integer(b, "NUM_OREC", 11);
        integer(b, "NUM_SREC", 11);
        integer(b, "NUM_FILE", 1);
        text(b, "GS_TYPE", "SECONDS");
        text(b, "VERSION", "NTv2.0");
        text(b, "SYSTEM_F", "ETRS89");
        text(b, "SYSTEM_T", "LOCAL");
        number(b, "MAJOR_F", 6378137.0);
        number(b, "MINOR_F", 6356752.314);
        number(b, "MAJOR_T", 6378137.0);
        number(b, "MINOR_T", 6356752.314);
        text(b, "SUB_NAME", "GRID");
        text(b, "PARENT", "NONE");
        text(b, "CREATED", "20240101");
        text(b, "UPDATED", "20240101");
        // In seconds: latitudes 50 to 51 degrees by 0.5 and longitudes 8 to 10 by 1, so
        // (51-50)/0.5+1 = 3 rows and (10-8)/1+1 = 3 columns.
        number(b, "S_LAT", 180000.0);
        number(b, "N_LAT", 183600.0);
        number(b, "E_LONG", 28800.0);
        number(b, "W_LONG", 36000.0);
        number(b, "LAT_INC", 1800.0);
        number(b, "LONG_INC", 3600.0);
        integer(b, "GS_COUNT", 9);
        for (int i = 0; i < 9; i++) b.putFloat(i).putFloat(10 + i).putFloat(20 + i).putFloat(30 + i);
        if (withEnd) text(b, "END", "");
        else text(b, "ENX", "");
        return b.array();
    }

    private static float sample(StandardImage image, int x, int y) throws Exception {
        ImageSampleRaster raster = image.grab(x, y, 1, 1);
        RasterCursor c = raster.createCursor();
        c.setPosition(0, 0);
        return raster.getFloat4(c, 0);
    }

    @Test
    void gridReadsWithItsGeoreferenceAndShifts() throws Exception {
        // Both byte orders hold the same records, so the reader has to work out the order from the
        // file itself.
        for (ByteOrder order : new ByteOrder[] {ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN}) {
            Path latitude = dir.resolve("grid" + order + ".gsb");
            Files.write(latitude, grid(order, true));
            GSBReader reader = new GSBReader();
            reader.open(latitude.toString());
            assertEquals(1, reader.getImageCount());
            ImageInfo info = reader.getImageInfo(0);
            assertEquals(3, info.getWidth());
            assertEquals(3, info.getHeight());
            assertEquals(new AffineTransform(-1.0, 0, 0, 0.5, -8.0, 49.5), info.getTransform());
            // The latitude shift, in degrees.
            assertEquals(4 / 3600f, sample(reader.getImage(0), 1, 1), 1e-9);
            // Point (2,2) is sample 2*3+2 = 8, whose first value of 8 seconds is 8/3600 degrees.
            assertEquals(8 / 3600f, sample(reader.getImage(0), 2, 2), 1e-9);
            reader.close();

            // The second value of each sample, the longitude shift, comes out negated.
            Path longitude = dir.resolve("grid" + order + ".gsb1");
            // The copy holds the same bytes; only the .gsb1 ending of its name makes the reader
            // give the second value.
            Files.copy(latitude, longitude);
            reader = new GSBReader();
            reader.open(longitude.toString());
            StandardImage part = reader.getImage(0, 1, 0, 2, 3, null);
            // Point (1,1) of the part is sample 5 of the grid, whose second value of 10+5 seconds
            // comes out as -15/3600 degrees.
            assertEquals(-15 / 3600f, sample(part, 1, 1), 1e-9);
            reader.close();
        }
    }

    @Test
    void gridWithoutEndRecordIsRefused() throws Exception {
        Path file = dir.resolve("broken.gsb");
        Files.write(file, grid(ByteOrder.LITTLE_ENDIAN, false));
        // The error message must name the END record it failed to find.
        Exception e = assertThrows(RuntimeException.class, () -> new GSBReader().open(file.toString()));
        assertTrue(e.getMessage().contains("END"), e.getMessage());
    }
}
