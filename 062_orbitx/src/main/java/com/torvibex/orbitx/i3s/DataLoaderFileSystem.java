package com.torvibex.orbitx.i3s;

import com.torvibex.tool.io.FileSystem;

/**
 * Reads an unpacked I3S layer: the folder of a 3dSceneLayer.json.gz file, whose resources are
 * files such as "nodepages/0.json.gz" or "nodes/4/geometries/0.bin.gz".
 */
public final class DataLoaderFileSystem extends DataLoader {

    private final String layerFileName;
    private final String folder;

    /**
     * @param layerFileName the 3dSceneLayer.json.gz file of the layer
     */
    public DataLoaderFileSystem(String layerFileName) {
        this.layerFileName = layerFileName;
        this.folder = FileSystem.getParentFile(layerFileName);
    }

    @Override
    protected byte[] readResource(String path, String extension) throws Exception {
        if (LAYER_DOCUMENT.equals(path)) {
            return FileSystem.readFile(layerFileName);
        }
        String base = (folder.length() == 0) ? path : folder + "/" + path;
        if (FileSystem.exists(base + extension + ".gz")) {
            return FileSystem.readFile(base + extension + ".gz");
        }
        return FileSystem.readFile(base + extension);
    }

    @Override
    public String getName() {
        return folder;
    }
}
