package com.torvibex.tool.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the message lines to a log file, in pages of a maximum size.
 * <p>
 * When the file reaches the page size, it is moved to "name.1" (older pages move up to
 * "name.2", ... up to the page count) and a new file is started. With a page count of 0 the
 * file itself is started anew.
 */
public final class MessagePrinter {

    private final File file;
    private final int pageCount;
    private final long pageSize;
    private PrintWriter writer;
    private long written;

    /**
     * Open the log file.
     *
     * @param file      the log file
     * @param pageCount the number of older pages to keep
     * @param pageSize  the maximum size of a page in bytes
     * @param append    whether to append to an existing file (otherwise it is replaced)
     * @throws IOException when the file cannot be opened
     */
    public MessagePrinter(File file, int pageCount, int pageSize, boolean append) throws IOException {
        this.file = file;
        this.pageCount = Math.max(0, pageCount);
        this.pageSize = Math.max(1, pageSize);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        this.written = (append && file.exists()) ? file.length() : 0L;
        open(append);
    }

    /** Open the writer on the file. */
    private void open(boolean append) throws IOException {
        this.writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file, append), StandardCharsets.UTF_8));
    }

    /**
     * Write one message line (and the stack trace of its cause) to the file.
     *
     * @param line      the formatted line
     * @param throwable the cause (may be null)
     */
    synchronized void print(String line, Throwable throwable) {
        if (writer == null) {
            return;
        }
        if (written >= pageSize) {
            turnPage();
            if (writer == null) {
                return;
            }
        }
        writer.println(line);
        written += line.length() + 1;
        if (throwable != null) {
            for (StackTraceElement element : throwable.getStackTrace()) {
                String frame = "\tat " + element;
                writer.println(frame);
                written += frame.length() + 1;
            }
        }
        writer.flush();
    }

    /** Close the full page and start a new one. */
    private void turnPage() {
        writer.close();
        writer = null;
        // Move the pages up, the oldest one falls off.
        if (pageCount > 0) {
            File oldest = new File(file.getPath() + "." + pageCount);
            if (oldest.exists()) {
                oldest.delete();
            }
            for (int i = pageCount - 1; i >= 1; i--) {
                File page = new File(file.getPath() + "." + i);
                if (page.exists()) {
                    page.renameTo(new File(file.getPath() + "." + (i + 1)));
                }
            }
            file.renameTo(new File(file.getPath() + ".1"));
        }
        try {
            open(false);
            written = 0L;
        } catch (IOException e) {
            System.err.println("MessagePrinter : Unable to start a new page of '" + file + "' (" + e + ")");
        }
    }

    /**
     * Close the log file; later lines are not written.
     */
    public synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
