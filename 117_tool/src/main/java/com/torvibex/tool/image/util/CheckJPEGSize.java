package com.torvibex.tool.image.util;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the size of a JPEG file from its frame header, without decoding the image.
 */
public final class CheckJPEGSize {

    private CheckJPEGSize() {
    }

    /**
     * @param fileName the JPEG file.
     * @return the image size, or null when the file is no JPEG or has no frame header.
     * @throws IOException if the file cannot be read.
     */
    public static Dimension getSize(String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
            if (in.readUnsignedShort() != 0xFFD8) return null;
            while (true) {
                int b = in.readUnsignedByte();
                if (b != 0xFF) return null;
                int marker = in.readUnsignedByte();
                while (marker == 0xFF) marker = in.readUnsignedByte();
                // Markers without a length.
                if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) continue;
                if (marker == 0xD9 || marker == 0xDA) return null;
                int length = in.readUnsignedShort();
                // Start-of-frame markers, except DHT (C4), JPG (C8) and DAC (CC).
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    in.readUnsignedByte();
                    int height = in.readUnsignedShort();
                    int width = in.readUnsignedShort();
                    return new Dimension(width, height);
                }
                int skip = length - 2;
                while (skip > 0) {
                    int n = in.skipBytes(skip);
                    if (n <= 0) throw new EOFException("CheckJPEGSize : Unexpected end of '" + fileName + "'");
                    skip -= n;
                }
            }
        }
        catch (EOFException e) {
            return null;
        }
    }
}
