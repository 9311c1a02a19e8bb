package com.torvibex.orbitx.i3s;

import com.torvibex.tool.message.Message;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an I3S scene layer package (.slpk): a zip archive whose entries are the layer resources,
 * such as "3dSceneLayer.json.gz" or "nodes/4/geometries/0.bin.gz".
 */
public final class DataLoaderSLPK extends DataLoader {

    private final String fileName;
    private ZipFile zipFile;

    /**
     * @param fileName the .slpk file
     */
    public DataLoaderSLPK(String fileName) {
        this.fileName = fileName;
    }

    @Override
    protected synchronized byte[] readResource(String path, String extension) throws Exception {
        if (zipFile == null) {
            zipFile = new ZipFile(fileName);
        }
        ZipEntry entry = zipFile.getEntry(path + extension + ".gz");
        if (entry == null) {
            entry = zipFile.getEntry(path + extension);
        }
        if (entry == null) {
            throw new FileNotFoundException("DataLoaderSLPK : No resource '" + path + "' in '" + fileName + "'");
        }
        try (InputStream in = zipFile.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    /**
     * Close the package; a later read opens it again.
     */
    public synchronized void close() {
        try {
            if (zipFile != null) zipFile.close();
        } catch (java.io.IOException e) {
            Message.printError("DataLoaderSLPK", e, "Failed to close '" + fileName + "'");
        }
        zipFile = null;
    }

    @Override
    public String getName() {
        return fileName;
    }
}
