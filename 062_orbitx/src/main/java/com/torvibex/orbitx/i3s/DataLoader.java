package com.torvibex.orbitx.i3s;

import com.torvibex.orbitx.gltf.Model;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the resources of an I3S scene layer (the layer document, node pages, geometry and
 * texture buffers) from where the layer is stored. Resources are named by their path in the
 * layer without extension, such as "nodepages/0" or "nodes/4/geometries/0".
 */
public abstract class DataLoader {

    /** The path of the layer document. */
    public static final String LAYER_DOCUMENT = "3dSceneLayer";

    /**
     * Read a resource; gzip-compressed data is returned as stored.
     * @param path the path of the resource in the layer
     * @param extension the extension of the resource when stored as a file (".json", ".bin", ".jpg")
     * @return the data
     * @throws Exception when the resource cannot be read
     */
    protected abstract byte[] readResource(String path, String extension) throws Exception;

    /**
     * Get the name of the layer location, for messages and resource names.
     */
    public abstract String getName();

    /**
     * Read a JSON resource.
     * @param path the path of the resource in the layer
     * @return the document
     */
    public DataKey loadJSON(String path) throws Exception {
        return Model.parseModelData(ByteBufferRange.wrap(uncompress(readResource(path, ".json"))));
    }

    /**
     * Read a binary resource, such as a geometry buffer.
     * @param path the path of the resource in the layer
     * @return the data
     */
    public byte[] loadBinary(String path) throws Exception {
        return uncompress(readResource(path, ".bin"));
    }

    /**
     * Read a texture image.
     * @param path the path of the resource in the layer
     * @param format the image format ("jpg" or "png")
     * @return the image data
     */
    public byte[] loadTexture(String path, String format) throws Exception {
        return uncompress(readResource(path, "." + format));
    }

    private static byte[] uncompress(byte[] data) throws Exception {
        if (data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B) {
            return data;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
