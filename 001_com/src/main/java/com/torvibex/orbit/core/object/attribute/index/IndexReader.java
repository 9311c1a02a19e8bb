package com.torvibex.orbit.core.object.attribute.index;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the value tables of an attribute index from the file holding them. A value table is
 * an int count followed, for each value, by the value as UTF text, an int block count and the
 * block indexes as ints; the values are sorted by text.
 */
public final class IndexReader {
    private final RandomAccessFile file;

    /** @param file the file holding the index, positioned freely */
    public IndexReader(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * Reads a value table.
     * @param offset the position of the table in the file
     * @param values receives the value texts
     * @param blocks receives the block indexes of each value
     * @throws IOException when the file cannot be read
     */
    void readTable(long offset, java.util.List<String> values, java.util.List<int[]> blocks) throws IOException {
        file.seek(offset);
        int count = file.readInt();
        for (int i = 0; i < count; i++) {
            values.add(file.readUTF());
            int[] b = new int[file.readInt()];
            for (int j = 0; j < b.length; j++)
                b[j] = file.readInt();
            blocks.add(b);
        }
    }

    /**
     * Ends the reading.
     * @param closeFile true to close the file too
     * @throws IOException when the file cannot be closed
     */
    public void close(boolean closeFile) throws IOException {
        if (closeFile)
            file.close();
    }
}
