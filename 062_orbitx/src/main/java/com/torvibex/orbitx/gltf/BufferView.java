package com.torvibex.orbitx.gltf;

import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;

/**
 * A glTF buffer view: a range of a buffer, with the stride of its elements.
 */
public final class BufferView {

    private final int identifier;
    private final String name;

    private Buffer buffer;
    private int byteOffset;
    private int byteLength;
    private int byteStride;

    /**
     * Create a buffer view of a model; it becomes the model's buffer view with the given index.
     * @param model the model
     * @param key the view document; its "name", else its value, names the view
     * @param index the view index
     */
    public BufferView(Model model, DataKey key, int index) {
        this.identifier = Model.nextIdentifier();
        String keyName = key.getChildValue("name", null);
        if (keyName == null && key.getValue() != null && key.getValue().length() > 0) {
            keyName = key.getValue();
        }
        this.name = (keyName != null) ? keyName : "bufferView" + index;
        model.addBufferView(this);
    }

    /**
     * Set the range of the view.
     * @param buffer the buffer
     * @param byteOffset the offset of the view in the buffer
     * @param byteLength the length of the view
     * @param byteStride the distance between elements, 0 for tightly packed
     * @param target the GL target of the glTF document (34962 vertices, 34963 indices), 0 if none
     */
    public void initialize(Buffer buffer, int byteOffset, int byteLength, int byteStride, int target) {
        this.buffer = buffer;
        this.byteOffset = byteOffset;
        this.byteLength = byteLength;
        this.byteStride = byteStride;
    }

    /**
     * Get an identifier that is unique over all models.
     */
    public int getIdentifier() {
        return identifier;
    }

    /**
     * Get the name of the view.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the buffer.
     */
    public Buffer getBuffer() {
        return buffer;
    }

    /**
     * Get the distance in bytes between elements, 0 for tightly packed elements.
     */
    public int getByteStride() {
        return byteStride;
    }

    /**
     * Get the data of the view, or null when the buffer data cannot be had.
     */
    public ByteBufferRange getViewData() {
        ByteBufferRange data = buffer.getData();
        if (data == null) {
            return null;
        }
        if (byteOffset < 0 || byteLength < 0 || byteOffset + byteLength > data.getSize()) {
            throw new IllegalArgumentException("BufferView : View '" + name + "' (offset " + byteOffset + ", length "
                    + byteLength + ") exceeds its buffer of " + data.getSize() + " bytes");
        }
        return new ByteBufferRange(data.getBuffer(), data.getOffset() + byteOffset, byteLength);
    }
}
