package com.torvibex.tool.resource.ext;

import com.torvibex.tool.resource.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource that is a file on disk.
 */
public final class FileResource extends Resource {

    private final String path;

    /**
     * Create the resource of a file.
     *
     * @param path the file path
     */
    public FileResource(String path) {
        this.path = path;
    }

    @Override
    public String getLocation() {
        return path;
    }

    @Override
    public boolean canInput() {
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(path);
    }
}
