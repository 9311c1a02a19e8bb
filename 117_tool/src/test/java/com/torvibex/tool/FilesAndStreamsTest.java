/*
 * Exercises the Files path and file helpers, ZLIB encoding and decoding in Compressions, the
 * endian readers and writers with a counting input stream, Streams.readFully, and
 * StringBufferOutputStream. The file test works inside a JUnit temporary directory, so what it
 * writes is removed with that directory.
 */
package com.torvibex.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.stream.EndianWriter;
import com.torvibex.tool.stream.StringBufferOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.DataFormatException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file-path, file and stream helpers, and ZLIB decoding.
 */
class FilesAndStreamsTest {

    @Test
    void handlesPathNamesAndExtensions() {
        assertEquals("tif", Files.getExtension("/data/map.tif"));
        assertEquals("/data/map.tfw", Files.replaceExtension("/data/map.tif", "tfw"));
        assertEquals("map.tif", Files.trimPath("/data/map.tif"));
        assertEquals("map", Files.trimPathAndExtension("/data/map.tif"));
        // hasExtension compares without regard to case: "TIF" matches "tif".
        assertTrue(Files.hasExtension("/data/MAP.TIF", "tif"));
    }

    @Test
    void copiesWritesAndDeletesFiles(@TempDir Path directory) throws IOException {
        File source = new File(directory.toFile(), "in/a/readme.txt");
        source.getParentFile().mkdirs();
        Files.writeText(source, "line one\nline two");
        File target = new File(directory.toFile(), "out");

        // The 16-byte buffer is shorter than the 17-character file, so the copy has to take
        // several reads to complete it.
        Files.copyDirectory(new File(directory.toFile(), "in"), target, true, new byte[16]);

        File copy = new File(target, "a/readme.txt");
        assertEquals("line one\nline two", Files.readText(copy));
        // Returns true here, where "two" occurs once, and rewrites the file in place.
        assertTrue(Files.searchAndReplace(copy.getPath(), "two", "2"));
        assertEquals("line one\nline 2", Files.readText(copy));
        // With true, the non-empty directory goes together with its subdirectory and file, as the
        // next line checks.
        assertTrue(Files.deleteFile(target, true));
        assertFalse(target.exists());
    }

    @Test
    void decodesAWholeZlibStreamOfNoData() throws DataFormatException {
        // Even for empty input the encoder emits bytes; dropping the last of them must make
        // decoding fail instead of returning an empty result.
        byte[] empty = Compressions.encodeZLIB(new byte[0], 0, 0, false, false);
        assertEquals(0, Compressions.decodeZLIB(empty, 0, empty.length).length);
        /* Cut short, it is truncated. */
        assertThrows(DataFormatException.class, () -> Compressions.decodeZLIB(empty, 0, empty.length - 1));
    }

    @Test
    void readsStreamsFullyAndInBothByteOrders() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EndianWriter.LITTLE.writeStreamFloat(bytes, 1.5f);
        EndianWriter.LITTLE.writeStreamByte(bytes, 200);
        CountedInputStream input = new CountedInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals(1.5f, EndianReader.LITTLE.readStreamFloat(input));
        // 200 comes back as 200, not as a negative signed byte.
        assertEquals(200, EndianReader.LITTLE.readStreamByte(input));
        // A float takes 4 bytes and the byte 1 more, so the counting stream reports 5 after both
        // reads.
        assertEquals(5, input.getCount());
        byte[] buffer = new byte[8];
        EndianWriter.LITTLE.writeBufferLong(buffer, 0, 0x0102030405060708L);
        // Little-endian puts the lowest byte, 0x08, first, so reading the same buffer big-endian
        // gives the bytes reversed, 0x0807060504030201.
        assertEquals(8, buffer[0]);
        assertEquals(0x0807060504030201L, EndianReader.BIG.readBufferLong(buffer, 0));
        // Only 3 bytes exist for a request of 4, so readFully throws EOFException instead of
        // returning short.
        assertThrows(EOFException.class, () -> Streams.readFully(new ByteArrayInputStream(new byte[3]), new byte[4], 0, 4));
    }

    @Test
    void buffersHighBytesAsLatin1Characters() throws IOException {
        StringBufferOutputStream stream = new StringBufferOutputStream();
        // The byte 0xE9 becomes the character U+00E9, so each byte maps to the character with the
        // same code, as in Latin-1.
        stream.write(new byte[] { 'a', (byte) 0xE9 });
        assertEquals("a\u00e9", stream.getStringBuffer().toString());
    }
}
