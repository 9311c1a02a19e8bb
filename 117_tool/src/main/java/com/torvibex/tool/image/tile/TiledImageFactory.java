package com.torvibex.tool.image.tile;

import com.torvibex.tool.message.Message;

/**
 * Finds the tiled image reader of a file by its extension: Orbit multi-resolution images
 * ("omi") and Orbit tile maps ("otm"), whose readers live in the codec part.
 */
public final class TiledImageFactory {

    private static final String[][] READERS = {
        {"omi", "com.torvibex.toolx.image.ext.oif.tile.OIFTileReader"},
        {"otm", "com.torvibex.toolx.image.ext.otm.OTMFileReader"},
    };

    private TiledImageFactory() {
    }

    /**
     * Creates the tiled image reader for a file; the file is not opened yet.
     * @param fileName the file name or path.
     * @return a new reader, or null when no reader handles the file name.
     */
    public static TiledImageSet getImageReader(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return null;
        String extension = fileName.substring(dot + 1);
        for (String[] reader : READERS) {
            if (!reader[0].equalsIgnoreCase(extension)) continue;
            try {
                return (TiledImageSet)Class.forName(reader[1]).getConstructor().newInstance();
            }
            catch (Throwable e) {
                Message.printError("TiledImageFactory", e, "Unable to create tiled image reader '" + reader[1] + "'");
                return null;
            }
        }
        return null;
    }
}
