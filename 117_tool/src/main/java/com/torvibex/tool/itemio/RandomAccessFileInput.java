package com.torvibex.tool.itemio;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random input reading a local file.
 */
public class RandomAccessFileInput extends RandomItemInput {
    private final String path;
    private RandomAccessFile file;

    /**
     * Creates an input on a file; the file is opened by {@link #open()}.
     * @param path the file path
     */
    public RandomAccessFileInput(String path) {
        this.path = path;
        this.file = null;
    }

    @Override
    public void open() throws IOException {
        if (file == null) {
            file = new RandomAccessFile(path, "r");
        }
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return openFile().read(b, off, len);
    }

    @Override
    public void seek(long position) throws IOException {
        openFile().seek(position);
    }

    @Override
    public long getLength() throws IOException {
        return openFile().length();
    }

    @Override
    public String hasFile() {
        return path;
    }

    @Override
    public String getDescription() {
        return path;
    }

    /* The open file, or an IOException when open() was not called. */
    private RandomAccessFile openFile() throws IOException {
        if (file == null) {
            throw new IOException("RandomAccessFileInput : File '" + path + "' is not open");
        }
        return file;
    }
}
