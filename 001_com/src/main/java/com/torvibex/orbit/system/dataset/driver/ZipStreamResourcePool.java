package com.torvibex.orbit.system.dataset.driver;

import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.ItemInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Resource pool over a zip archive read from a stream. The whole archive is read into memory
 * when the pool is created, and the stream is closed.
 */
public final class ZipStreamResourcePool implements ResourcePool {

    /** Entry contents in archive order; directory entries map to empty arrays. */
    private final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /**
     * Reads a zip archive from a stream.
     * @param in Stream of the archive; it is closed once read
     * @throws Exception If the archive cannot be read
     */
    public ZipStreamResourcePool(InputStream in) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                entries.put(entry.getName(), out.toByteArray());
                zip.closeEntry();
            }
        }
    }

    /** Gets the content of an entry, accepting '\' as well as '/' as separator. */
    private byte[] find(String name) {
        if (name == null) return null;
        byte[] content = entries.get(name);
        if (content == null) content = entries.get(name.replace('\\', '/'));
        return content;
    }

    @Override
    public final String[] listResources() {
        return entries.keySet().toArray(new String[0]);
    }

    @Override
    public final boolean hasResource(String name) {
        return find(name) != null;
    }

    @Override
    public final long getResourceSize(String name) {
        byte[] content = find(name);
        return (content == null) ? -1L : content.length;
    }

    @Override
    public final ItemInput readResource(String name) {
        byte[] content = find(name);
        if (content == null) return null;
        return new ByteArrayInput(content, 0, content.length, name);
    }

    @Override
    public final void closeRead(ItemInput input) throws Exception {
        if (input != null) input.close();
    }

    @Override
    public final void close() {
        entries.clear();
    }
}
