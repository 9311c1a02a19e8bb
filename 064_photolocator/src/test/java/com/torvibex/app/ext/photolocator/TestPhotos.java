/*
 * Builds test JPEG files that carry hand-made EXIF and memo segments. The entry helpers (ascii,
 * rationals, oneByte, comment, gps) each produce a tag, type, count and raw big-endian bytes. exif
 * lays these entries out as a TIFF structure whose first IFD points to the EXIF and GPS IFDs, and
 * wraps it in an APP1 segment. rmeta builds an APP5 segment from typed text blocks. write encodes
 * a plain image with ImageIO and splices the given segments in after the JPEG start marker, and
 * located chains all of this with a fixed date and a GPS position.
 */
package com.torvibex.app.ext.photolocator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Photos as field cameras write them: a JPEG with EXIF (date, GPS position, altitude, speed,
 * direction, user comment) and, optionally, a memo segment (APP5 "RMETA").
 */
final class TestPhotos {

    /** One EXIF entry: tag, type (1 byte, 2 ascii, 4 long, 5 rational, 7 undefined), count, bytes. */
    static final class Entry {
        /**
         * count is the number of values of the type, not the byte length: a rational entry with
         * three values has count 3 but 24 bytes.
         */
        final int tag;
        final int type;
        final int count;
        final byte[] data;

        Entry(int tag, int type, int count, byte[] data) {
            this.tag = tag;
            this.type = type;
            this.count = count;
            this.data = data;
        }
    }

    private TestPhotos() {
    }

    static Entry ascii(int tag, String text) {
        // The NUL terminator is part of the value and of its count, so "N" becomes 2 bytes and
        // still fits in the 4-byte inline slot.
        byte[] b = (text + "\0").getBytes(StandardCharsets.US_ASCII);
        return new Entry(tag, 2, b.length, b);
    }

    static Entry rationals(int tag, double... values) {
        // Each rational takes 8 bytes: a 4-byte numerator and a 4-byte denominator, written
        // big-endian by the buffer's default order.
        ByteBuffer b = ByteBuffer.allocate(8 * values.length);
        for (double v : values) {
            // Values are kept to thousandths: 29.88 becomes 29880/1000 and 12.3456 becomes
            // 12346/1000.
            b.putInt((int) Math.round(v * 1000)).putInt(1000);
        }
        return new Entry(tag, 5, values.length, b.array());
    }

    static Entry oneByte(int tag, int value) {
        // The cast keeps only the low 8 bits of value.
        return new Entry(tag, 1, 1, new byte[] {(byte) value});
    }

    static Entry comment(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        // The user comment value is an 8-byte character-code prefix followed by the text, with no
        // terminator; its type is undefined (7).
        byte[] b = new byte[8 + t.length];
        System.arraycopy("ASCII\0\0\0".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 8);
        System.arraycopy(t, 0, b, 8, t.length);
        return new Entry(0x9286, 7, b.length, b);
    }

    /** The GPS entries of a position in degrees (negative for south and west). */
    static List<Entry> gps(double lat, double lon) {
        List<Entry> gps = new ArrayList<Entry>();
        // GPS tags 1 to 4 are latitude reference, latitude, longitude reference and longitude; the
        // signs go into the references and the rationals get absolute degrees.
        gps.add(ascii(1, lat < 0 ? "S" : "N"));
        gps.add(rationals(2, dms(Math.abs(lat))));
        gps.add(ascii(3, lon < 0 ? "W" : "E"));
        gps.add(rationals(4, dms(Math.abs(lon))));
        return gps;
    }

    private static double[] dms(double deg) {
        // Example: 48.8583 gives d = 48, m = floor(0.8583 * 60 = 51.498) = 51 and s = 0.498 * 60 =
        // 29.88, so the rationals are 48000/1000, 51000/1000 and 29880/1000.
        double d = Math.floor(deg);
        double m = Math.floor((deg - d) * 60);
        double s = ((deg - d) * 60 - m) * 60;
        return new double[] {d, m, s};
    }

    /** The APP1 segment with IFD0 (date and pointers), the EXIF IFD and the GPS IFD. */
    static byte[] exif(String dateTime, List<Entry> exifIfd, List<Entry> gpsIfd) {
        List<Entry> ifd0 = new ArrayList<Entry>();
        if (dateTime != null) {
            ifd0.add(ascii(0x0132, dateTime));
        }
        // The pointer entries must be counted before the offsets are known, since they enlarge
        // IFD0; they hold 4 inline bytes, so their count is all that size needs.
        int pointers = (exifIfd.isEmpty() ? 0 : 1) + (gpsIfd.isEmpty() ? 0 : 1);
        int ifd0Size = size(ifd0, pointers);
        // Offsets count from the start of the TIFF header, where the 8-byte header comes first and
        // IFD0 follows. Example: a 20-byte date plus one GPS pointer gives an IFD0 of 2 + 24 + 4 +
        // 20 = 50 bytes, so the next IFD starts at 58.
        int exifOffset = 8 + ifd0Size;
        int gpsOffset = exifOffset + (exifIfd.isEmpty() ? 0 : size(exifIfd, 0));
        // The pointers are added only after the sizes are fixed, so they come after the date entry
        // in IFD0.
        if (!exifIfd.isEmpty()) {
            ifd0.add(new Entry(0x8769, 4, 1, ByteBuffer.allocate(4).putInt(exifOffset).array()));
        }
        if (!gpsIfd.isEmpty()) {
            ifd0.add(new Entry(0x8825, 4, 1, ByteBuffer.allocate(4).putInt(gpsOffset).array()));
        }
        // The buffer is sized exactly to the end of the last IFD and its data.
        ByteBuffer tiff = ByteBuffer.allocate(gpsOffset + (gpsIfd.isEmpty() ? 0 : size(gpsIfd, 0)));
        // "MM" marks big-endian, which matches the buffer's default order; 42 is the TIFF magic
        // number and 8 is the offset of IFD0.
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        writeIfd(tiff, 8, ifd0);
        if (!exifIfd.isEmpty()) {
            writeIfd(tiff, exifOffset, exifIfd);
        }
        if (!gpsIfd.isEmpty()) {
            writeIfd(tiff, gpsOffset, gpsIfd);
        }
        // The six-byte "Exif" header goes ahead of the TIFF bytes within the APP1 payload.
        byte[] header = "Exif\0\0".getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[header.length + tiff.capacity()];
        System.arraycopy(header, 0, payload, 0, header.length);
        System.arraycopy(tiff.array(), 0, payload, header.length, tiff.capacity());
        return segment(0xE1, payload);
    }

    private static int size(List<Entry> entries, int extra) {
        // An IFD is a 2-byte entry count, 12 bytes per entry and a 4-byte next-IFD offset,
        // followed by every value longer than 4 bytes, padded to an even length; writeIfd must use
        // the same layout.
        int size = 2 + 12 * (entries.size() + extra) + 4;
        for (Entry e : entries) {
            if (e.data.length > 4) {
                size += e.data.length + (e.data.length % 2);
            }
        }
        return size;
    }

    private static void writeIfd(ByteBuffer tiff, int offset, List<Entry> entries) {
        // Values too long for their slot are stored one after another, starting right after the
        // entry table and the next-offset field.
        int data = offset + 2 + 12 * entries.size() + 4;
        tiff.position(offset);
        tiff.putShort((short) entries.size());
        for (Entry e : entries) {
            tiff.putShort((short) e.tag).putShort((short) e.type).putInt(e.count);
            // A short value is written left-justified in the 4-byte slot and padded with zeros.
            if (e.data.length <= 4) {
                byte[] v = new byte[4];
                System.arraycopy(e.data, 0, v, 0, e.data.length);
                tiff.put(v);
            } else {
                // A long value stores its offset in the slot; the buffer then jumps to the data
                // area to write it and returns, so that the next entry follows on in the table.
                tiff.putInt(data);
                int here = tiff.position();
                tiff.position(data);
                tiff.put(e.data);
                tiff.position(here);
                // An odd length gets one padding byte, which keeps the offsets equal to those
                // counted by size.
                data += e.data.length + (e.data.length % 2);
            }
        }
        // A next-IFD offset of zero ends the chain.
        tiff.putInt(0);
    }

    /** An APP5 memo segment: names and values blocks, big or little endian. */
    static byte[] rmeta(boolean littleEndian, String[] names, String[] values) {
        // The buffer has a fixed 4096-byte capacity, which limits the total payload size.
        ByteBuffer b = ByteBuffer.allocate(4096);
        b.put("RMETA\0".getBytes(StandardCharsets.US_ASCII));
        b.put(littleEndian ? "II".getBytes(StandardCharsets.US_ASCII) : "MM".getBytes(StandardCharsets.US_ASCII));
        // The byte order is set only after the "II"/"MM" mark, so the block lengths and types that
        // follow use the chosen order.
        b.order(littleEndian ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN);
        block(b, 1, names);
        // A type-3 block sits between the names block and the values block, so the memo holds a
        // block beyond the two carrying data.
        block(b, 3, new String[] {"skipped"});
        block(b, 2, values);
        // Only the bytes written are kept, not the whole 4096-byte buffer.
        byte[] payload = new byte[b.position()];
        System.arraycopy(b.array(), 0, payload, 0, payload.length);
        return segment(0xE5, payload);
    }

    private static void block(ByteBuffer b, int type, String[] texts) {
        StringBuilder s = new StringBuilder();
        for (String t : texts) {
            s.append(t).append('\0');
        }
        byte[] data = s.toString().getBytes(StandardCharsets.UTF_8);
        // The block length counts its own 4-byte header: names {"a", "b"} give "a\0b\0", 4 bytes
        // of data and a length of 8.
        b.putShort((short) (4 + data.length)).putShort((short) type).put(data);
    }

    private static byte[] segment(int marker, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(4 + payload.length);
        // The segment length field counts itself (2 bytes) and the payload, but not the 0xFF
        // marker bytes.
        b.put((byte) 0xFF).put((byte) marker).putShort((short) (payload.length + 2)).put(payload);
        return b.array();
    }

    /** Writes a 64 x 48 JPEG with the segments put right after its start marker. */
    static File write(File file, Color color, byte[]... segments) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        byte[] plain = jpeg.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes of the encoded JPEG are its start marker; the segments go right
        // after it and before the encoder's own segments.
        out.write(plain, 0, 2);
        for (byte[] s : segments) {
            out.write(s);
        }
        out.write(plain, 2, plain.length - 2);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** A photo taken at a position on a date. */
    static File located(File file, double lat, double lon) throws Exception {
        // With an empty EXIF list, IFD0 holds only the date and the GPS pointer.
        return write(file, Color.ORANGE, exif("2021:06:15 09:05:00", new ArrayList<Entry>(), gps(lat, lon)));
    }
}
