package com.torvibex.orbitx.gltf;

import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.Base64;

/**
 * A glTF buffer: a block of binary data, given directly or read from its URI (a data URI, data
 * handed to the model, or a file next to the model) the first time it is needed.
 */
public final class Buffer {

    private final Model model;
    private final int index;

    private String uri;
    private int byteLength;
    private ByteBufferRange data;
    private boolean failed;

    /**
     * Create a buffer of a model; it becomes the model's buffer with the given index.
     * @param model the model
     * @param key the buffer document (its URI and length are given to initialize)
     * @param index the buffer index
     */
    public Buffer(Model model, DataKey key, int index) {
        this.model = model;
        this.index = index;
        model.addBuffer(this);
    }

    /**
     * Set the source of the buffer.
     * @param uri the URI of the data, or null
     * @param byteLength the length of the data in bytes
     * @param data the data, or null to read it from the URI
     */
    public void initialize(String uri, int byteLength, ByteBufferRange data) {
        this.uri = uri;
        this.byteLength = byteLength;
        this.data = data;
        this.failed = false;
    }

    /**
     * Get the buffer index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * True when the data is available.
     */
    public synchronized boolean hasData() {
        return data != null;
    }

    /**
     * Get the data, reading it from its URI the first time; null when it cannot be read.
     */
    synchronized ByteBufferRange getData() {
        if (data == null && !failed && uri != null) {
            try {
                data = readData();
                if (data.getSize() < byteLength) {
                    throw new IllegalArgumentException("Buffer : Buffer " + index + " has " + data.getSize()
                            + " bytes, expected " + byteLength);
                }
            } catch (Exception e) {
                Message.printError("Buffer", e, "Failed to read buffer " + index + " of '" + model.getFileName() + "'");
                data = null;
                failed = true;
            }
        }
        return data;
    }

    private ByteBufferRange readData() throws Exception {
        if (uri.startsWith("data:")) {
            int comma = uri.indexOf(',');
            if (comma < 0 || !uri.substring(0, comma).endsWith(";base64")) {
                throw new IllegalArgumentException("Buffer : Unsupported data URI in buffer " + index);
            }
            return ByteBufferRange.wrap(Base64.getDecoder().decode(uri.substring(comma + 1)));
        }
        ByteBufferRange given = model.getBufferData(uri);
        if (given != null) {
            return given;
        }
        return ByteBufferRange.wrap(FileSystem.readFile(model.resolveURI(uri)));
    }

    /**
     * Drop the data; data read from the URI is read again when needed.
     */
    synchronized void close() {
        if (uri != null) {
            data = null;
        }
    }
}
