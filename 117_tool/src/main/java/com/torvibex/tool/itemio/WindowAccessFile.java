package com.torvibex.tool.itemio;

import java.io.IOException;

/**
 * Random input over a page cached file, starting at a given file offset.
 */
public class WindowAccessFile extends RandomItemInput {
    private final PageCachedFile file;
    private final boolean clearOnClose;
    private final long offset;
    /** Read position relative to offset. */
    private long position;

    /**
     * Creates a window on a file.
     * @param file the page cached file
     * @param clearOnClose true to drop the file's cached pages when this input is closed
     * @param offset file position that is position 0 of this input
     */
    public WindowAccessFile(PageCachedFile file, boolean clearOnClose, long offset) {
        this.file = file;
        this.clearOnClose = clearOnClose;
        this.offset = offset;
        this.position = 0;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = file.read(offset + position, b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public void open() {
        // Always open.
    }

    @Override
    public void seek(long position) {
        this.position = position;
    }

    @Override
    public long getLength() {
        return file.getFileSize() - offset;
    }

    @Override
    public String hasFile() {
        return null;
    }

    @Override
    public String getDescription() {
        return file.getFileName();
    }

    @Override
    public void close() {
        if (clearOnClose) {
            file.clear();
        }
    }
}
