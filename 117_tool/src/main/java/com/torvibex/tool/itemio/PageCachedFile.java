package com.torvibex.tool.itemio;

import com.torvibex.tool.io.FileSystem;

import java.io.IOException;
import java.util.HashMap;

/**
 * File read in fixed-size pages that are kept in memory once loaded, so that repeated reads of a
 * remote file fetch each page only once.
 */
public class PageCachedFile {
    private final String fileName;
    private final long fileSize;
    private final int pageSize;
    private final HashMap<Long, byte[]> pages;

    /**
     * Creates a cache for a file; nothing is read yet.
     * @param fileName the file, local or remote
     * @param fileSize the file length in bytes
     * @param pageSize bytes per page
     */
    public PageCachedFile(String fileName, long fileSize, int pageSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.pageSize = pageSize;
        this.pages = new HashMap<Long, byte[]>();
    }

    /**
     * Returns the file name.
     * @return the name
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * Returns the file length.
     * @return the length in bytes
     */
    public final long getFileSize() {
        return fileSize;
    }

    /**
     * Reads up to len bytes at a file position, loading the pages involved.
     * @param position file position
     * @param b destination
     * @param off first destination index
     * @param len maximum byte count
     * @return the number of bytes read, or -1 at the end of the file
     * @throws IOException on a read error
     */
    public final int read(long position, byte[] b, int off, int len) throws IOException {
        if (position >= fileSize) {
            return (len == 0) ? 0 : -1;
        }
        int n = (int) Math.min(len, fileSize - position);
        int done = 0;
        while (done < n) {
            long pos = position + done;
            long pageIndex = pos / pageSize;
            int inPage = (int) (pos - pageIndex * pageSize);
            byte[] page = getPage(pageIndex);
            int count = Math.min(n - done, page.length - inPage);
            System.arraycopy(page, inPage, b, off + done, count);
            done += count;
        }
        return n;
    }

    /**
     * Drops all cached pages; later reads load them again.
     */
    public final synchronized void clear() {
        pages.clear();
    }

    /* The page, read from the file on first use. */
    private synchronized byte[] getPage(long pageIndex) throws IOException {
        byte[] page = pages.get(pageIndex);
        if (page == null) {
            long start = pageIndex * pageSize;
            int size = (int) Math.min(pageSize, fileSize - start);
            try {
                page = FileSystem.readFilePart(fileName, start, size);
            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new IOException("PageCachedFile : Cannot read page " + pageIndex + " of '" + fileName + "'", e);
            }
            pages.put(pageIndex, page);
        }
        return page;
    }
}
