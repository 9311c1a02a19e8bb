package com.torvibex.orbitx.photo.photo;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores the pixel grid correction of an image in a file beside it: the image file name with
 * ".grid" appended. The file is binary (big-endian): the marker "OGRD", the version, the start,
 * step and count of the grid nodes, then the column offsets and the row offsets as floats.
 */
public final class GridCorrectionFile {
    private static final int MARKER = 0x4F475244;
    private static final int VERSION = 1;

    private GridCorrectionFile() {
    }

    /**
     * @param imageFileName The image file.
     * @return The name of the grid file of the image.
     */
    static String getGridFileName(String imageFileName) {
        return imageFileName + ".grid";
    }

    /**
     * @param imageFileName The image file.
     * @return True when the image has a grid file.
     */
    public static boolean existsOnDisk(String imageFileName) {
        return FileSystem.exists(getGridFileName(imageFileName));
    }

    /**
     * Writes the grid file of an image.
     *
     * @param imageFileName The image file.
     * @param correction The correction.
     */
    public static void writeToDisk(String imageFileName, GridCorrection correction) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MARKER);
            out.writeInt(VERSION);
            out.writeInt(correction.getStartX());
            out.writeInt(correction.getStartY());
            out.writeInt(correction.getStepX());
            out.writeInt(correction.getStepY());
            out.writeInt(correction.getCountX());
            out.writeInt(correction.getCountY());
            final int count = correction.getCountX() * correction.getCountY();
            for (int i = 0; i < count; i++) out.writeFloat(correction.getOffsetsX()[i]);
            for (int i = 0; i < count; i++) out.writeFloat(correction.getOffsetsY()[i]);
        }
        final String fileName = getGridFileName(imageFileName);
        FileSystem.writeFile(fileName, bytes.toByteArray());
        Message.print("GridCorrectionFile", "Wrote grid correction '" + fileName + "' " + correction);
    }

    /**
     * Reads the grid file of an image.
     *
     * @param imageFileName The image file.
     * @return The correction.
     * @throws Exception If the file is missing or is not a grid file.
     */
    static GridCorrection readFromDisk(String imageFileName) throws Exception {
        final String fileName = getGridFileName(imageFileName);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(FileSystem.readFile(fileName)))) {
            if (in.readInt() != MARKER) {
                throw new RuntimeException("GridCorrectionFile : '" + fileName + "' is not a grid correction file");
            }
            final int version = in.readInt();
            if (version != VERSION) {
                throw new RuntimeException("GridCorrectionFile : Unsupported version " + version + " of '" + fileName + "'");
            }
            final int startX = in.readInt(), startY = in.readInt();
            final int stepX = in.readInt(), stepY = in.readInt();
            final int countX = in.readInt(), countY = in.readInt();
            final float[] offsetX = new float[countX * countY], offsetY = new float[countX * countY];
            for (int i = 0; i < offsetX.length; i++) offsetX[i] = in.readFloat();
            for (int i = 0; i < offsetY.length; i++) offsetY[i] = in.readFloat();
            return new GridCorrection(startX, startY, stepX, stepY, countX, countY, offsetX, offsetY);
        }
    }
}
