package com.torvibex.orbit.system.dataset.driver;

import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.ItemInput;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Resource pool over the entries of a zip file on disk. Entries are read on demand.
 */
public final class ZipFileResourcePool implements ResourcePool {

    private final ZipFile zipFile;

    private ZipFileResourcePool(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * Opens a zip file as a resource pool.
     * @param path Path of the zip file
     * @return The pool, to be closed by the caller
     * @throws Exception If the file is not a readable zip file
     */
    public static ZipFileResourcePool openFile(String path) throws Exception {
        return new ZipFileResourcePool(new ZipFile(path));
    }

    /**
     * Opens zip content held in memory as a resource pool.
     * @param content Bytes of a zip archive
     * @return The pool, with every entry read into memory
     * @throws Exception If the content is not a readable zip archive
     */
    public static ResourcePool openFileContent(byte[] content) throws Exception {
        return new ZipStreamResourcePool(new ByteArrayInputStream(content));
    }

    /** Finds an entry, accepting '\' as well as '/' as separator. */
    private ZipEntry findEntry(String name) {
        if (name == null) return null;
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null) entry = zipFile.getEntry(name.replace('\\', '/'));
        return entry;
    }

    @Override
    public final String[] listResources() {
        ArrayList<String> names = new ArrayList<String>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            names.add(entries.nextElement().getName());
        }
        return names.toArray(new String[0]);
    }

    @Override
    public final boolean hasResource(String name) {
        return findEntry(name) != null;
    }

    @Override
    public final long getResourceSize(String name) {
        ZipEntry entry = findEntry(name);
        return (entry == null) ? -1L : entry.getSize();
    }

    @Override
    public final ItemInput readResource(String name) throws Exception {
        ZipEntry entry = findEntry(name);
        if (entry == null) return null;
        return new InputStreamWrapper(zipFile.getInputStream(entry), zipFile.getName() + "!" + entry.getName());
    }

    @Override
    public final void closeRead(ItemInput input) throws Exception {
        if (input != null) input.close();
    }

    @Override
    public final void close() throws Exception {
        zipFile.close();
    }
}
