/*
 * Writes to and reads back one local file for the FileOutput contract. Appends go through a single
 * buffered, counting stream that is created on the first getAppendStream call and kept until
 * delete closes it. Reads open fresh handles on the file: from a byte offset, with random access,
 * or copied whole into another output.
 */
package com.torvibex.tool.itemio;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.CountedOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileOutput on a local file. The file is created empty on the first append.
 */
public class FileOutputFile extends FileOutput {
    private final String fileName;
    private CountedOutputStream appendStream;

    /**
     * Creates an output for a file; nothing is written yet.
     * @param fileName the file path
     */
    public FileOutputFile(String fileName) {
        this.fileName = fileName;
        this.appendStream = null;
    }

    @Override
    public CountedOutputStream getAppendStream() throws IOException {
        if (appendStream == null) {
            // The false append flag truncates any existing file, so the first call starts it
            // empty.
            appendStream = new CountedOutputStream(new BufferedOutputStream(new FileOutputStream(fileName, false), 65536));
        }
        return appendStream;
    }

    @Override
    public FileOutput openFileOutput(String suffix) {
        // The name is plain concatenation, so "out" with suffix ".1" gives "out.1".
        return new FileOutputFile(fileName + suffix);
    }

    @Override
    public InputStream openInputStream(long offset) throws IOException {
        InputStream in = new FileInputStream(fileName);
        long skipped = 0;
        while (skipped < offset) {
            // skip may move fewer bytes than asked, so the loop retries; a non-positive result
            // closes the stream and fails.
            long n = in.skip(offset - skipped);
            if (n <= 0) {
                in.close();
                throw new IOException("FileOutputFile : Offset " + offset + " beyond the end of '" + fileName + "'");
            }
            skipped += n;
        }
        return in;
    }

    @Override
    public RandomItemInput openRandomInput() throws IOException {
        RandomAccessFileInput input = new RandomAccessFileInput(fileName);
        input.open();
        return input;
    }

    @Override
    public void appendTo(CountedOutputStream out, boolean delete) throws IOException {
        InputStream in = new FileInputStream(fileName);
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The input is closed even when a write fails, and the file is deleted only after a
            // full copy.
            in.close();
        }
        if (delete) {
            delete();
        }
    }

    @Override
    public void delete() throws IOException {
        if (appendStream != null) {
            // Closing flushes the buffered bytes and releases the handle before the file is
            // removed.
            appendStream.close();
        }
        File file = new File(fileName);
        if (file.exists() && !file.delete()) {
            Message.print("FileOutputFile", "Could not delete '" + fileName + "'");
        }
    }

    @Override
    public String getDescription() {
        return fileName;
    }
}
