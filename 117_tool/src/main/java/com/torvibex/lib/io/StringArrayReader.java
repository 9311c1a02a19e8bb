package com.torvibex.lib.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader over an array of lines; each line is followed by a line feed.
 */
public class StringArrayReader extends Reader {

    /** The lines. */
    private final String[] lines;

    /** Index of the current line. */
    private int line;

    /** Position in the current line; the line length stands for its line feed. */
    private int column;

    /** True once closed. */
    private boolean closed;

    /**
     * Constructor.
     * @param lines The lines (not copied); null entries read as empty lines.
     */
    public StringArrayReader(String[] lines) {
        this.lines = lines;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("StringArrayReader : Reader is closed");
        }
        if (length == 0) {
            return 0;
        }
        if (line >= lines.length) {
            return -1;
        }
        int count = 0;
        while (count < length && line < lines.length) {
            String text = (lines[line] == null) ? "" : lines[line];
            if (column < text.length()) {
                int n = Math.min(length - count, text.length() - column);
                text.getChars(column, column + n, buffer, offset + count);
                column += n;
                count += n;
            } else {
                buffer[offset + count++] = '\n';
                line++;
                column = 0;
            }
        }
        return count;
    }

    @Override
    public void close() {
        closed = true;
    }
}
