package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.stream.EndianReader;

/**
 * A glTF accessor: typed elements (SCALAR, VEC2, ...) of one component type in a buffer view,
 * with the decode matrix of the WEB3D_quantized_attributes extension if any.
 */
public final class Accessor {

    private final int index;
    private final GLMatrix decodeMatrix;

    private BufferView bufferView;
    private int byteOffset;
    private int componentType;
    private int count;
    private String type;
    private double[] min;
    private double[] max;

    /**
     * Create an accessor of a model; it becomes the model's accessor with the given index.
     * @param model the model
     * @param key the accessor document (its extensions give the decode matrix)
     * @param index the accessor index
     */
    public Accessor(Model model, DataKey key, int index) {
        this.index = index;
        this.decodeMatrix = readDecodeMatrix(key);
        model.addAccessor(this);
    }

    /**
     * Read the decode matrix of WEB3D_quantized_attributes: 16 values for 3D, 9 for 2D.
     */
    private static GLMatrix readDecodeMatrix(DataKey key) {
        DataKey quantized = key.getChildWithPath("extensions/WEB3D_quantized_attributes");
        if (quantized == null) {
            return null;
        }
        double[] m = quantized.getChildDoubleValues("decodeMatrix");
        if (m.length == 16) {
            return GLMatrix.fromColumnMajor(m);
        }
        if (m.length == 9) {
            // A 3x3 matrix of 2D points: columns x, y and translation.
            return GLMatrix.fromColumnMajor(new double[]{m[0], m[1], 0, m[2], m[3], m[4], 0, m[5], 0, 0, 1, 0, m[6], m[7], 0, m[8]});
        }
        throw new IllegalArgumentException("Accessor : Invalid decode matrix of " + m.length + " values");
    }

    /**
     * Set the layout of the accessor.
     * @param bufferView the buffer view
     * @param byteOffset the offset of the first element in the view
     * @param componentType the glTF component type (5120 to 5126)
     * @param count the number of elements
     * @param type the element type (SCALAR, VEC2, VEC3, VEC4, MAT2, MAT3, MAT4)
     * @param min the minimum of each component, or null
     * @param max the maximum of each component, or null
     */
    public void initialize(BufferView bufferView, int byteOffset, int componentType, int count, String type,
                           double[] min, double[] max) {
        this.bufferView = bufferView;
        this.byteOffset = byteOffset;
        this.componentType = componentType;
        this.count = count;
        this.type = type;
        this.min = min;
        this.max = max;
        // Unknown types are rejected here rather than when drawing.
        getComponentTypeByteSize();
        getComponentDimensions();
    }

    /**
     * Get the buffer view.
     */
    public BufferView getBufferView() {
        return bufferView;
    }

    /**
     * Get the offset of the first element in the buffer view.
     */
    public int getByteOffset() {
        return byteOffset;
    }

    /**
     * Get the glTF component type.
     */
    public int getComponentType() {
        return componentType;
    }

    /**
     * Get the component type as a GLGraphics type.
     */
    public int getComponentTypeGL() {
        switch (componentType) {
            case 5120: return GLGraphics.BYTE;
            case 5121: return GLGraphics.UNSIGNED_BYTE;
            case 5122: return GLGraphics.SHORT;
            case 5123: return GLGraphics.UNSIGNED_SHORT;
            case 5125: return GLGraphics.UNSIGNED_INT;
            default: return GLGraphics.FLOAT;
        }
    }

    /**
     * Get the name of the component type.
     */
    public String getComponentTypeName() {
        switch (componentType) {
            case 5120: return "BYTE";
            case 5121: return "UNSIGNED_BYTE";
            case 5122: return "SHORT";
            case 5123: return "UNSIGNED_SHORT";
            case 5125: return "UNSIGNED_INT";
            default: return "FLOAT";
        }
    }

    /**
     * Get the size in bytes of one component.
     */
    public int getComponentTypeByteSize() {
        switch (componentType) {
            case 5120:
            case 5121: return 1;
            case 5122:
            case 5123: return 2;
            case 5125:
            case 5126: return 4;
            default: throw new IllegalArgumentException("Accessor : Invalid component type " + componentType + " of accessor " + index);
        }
    }

    /**
     * Get the number of components of an element.
     */
    public int getComponentDimensions() {
        switch (type) {
            case "SCALAR": return 1;
            case "VEC2": return 2;
            case "VEC3": return 3;
            case "VEC4":
            case "MAT2": return 4;
            case "MAT3": return 9;
            case "MAT4": return 16;
            default: throw new IllegalArgumentException("Accessor : Invalid type '" + type + "' of accessor " + index);
        }
    }

    /**
     * True for integer component types.
     */
    public boolean isIntegerComponentType() {
        return componentType != 5126;
    }

    /**
     * Get the number of elements.
     */
    public int getCount() {
        return count;
    }

    /**
     * Get the size in bytes of the elements.
     */
    public long getDataSize() {
        return (long) count * getComponentDimensions() * getComponentTypeByteSize();
    }

    /**
     * Get the minimum of each component, or null.
     */
    public double[] getMin() {
        return min;
    }

    /**
     * Get the maximum of each component, or null.
     */
    public double[] getMax() {
        return max;
    }

    /**
     * True when the accessor has a decode matrix.
     */
    public boolean hasDecodeMatrix() {
        return decodeMatrix != null;
    }

    /**
     * Get the decode matrix of quantized values, or null.
     */
    public GLMatrix getDecodeMatrix() {
        return decodeMatrix;
    }

    /**
     * Get the array holding the elements; null when the buffer data cannot be had.
     */
    public byte[] getAbsoluteData() {
        ByteBufferRange view = bufferView.getViewData();
        return (view == null) ? null : view.getBuffer();
    }

    /**
     * Get the position of the first element in the array of getAbsoluteData.
     */
    public int getAbsoluteByteOffset() {
        ByteBufferRange view = bufferView.getViewData();
        return (view == null) ? byteOffset : view.getOffset() + byteOffset;
    }

    /**
     * Read a component of an element as a number (integers as they are, not normalized).
     */
    double readValue(int element, int component) {
        ByteBufferRange view = bufferView.getViewData();
        if (view == null) {
            throw new IllegalStateException("Accessor : The data of accessor " + index + " is not available");
        }
        int size = getComponentTypeByteSize();
        int stride = (bufferView.getByteStride() > 0) ? bufferView.getByteStride() : getComponentDimensions() * size;
        int offset = view.getOffset() + byteOffset + element * stride + component * size;
        byte[] data = view.getBuffer();
        switch (componentType) {
            case 5120: return data[offset];
            case 5121: return EndianReader.LITTLE.readBufferByte(data, offset);
            case 5122: return (short) EndianReader.LITTLE.readBufferShort(data, offset);
            case 5123: return EndianReader.LITTLE.readBufferShort(data, offset);
            case 5125: return EndianReader.LITTLE.readBufferInt(data, offset) & 0xFFFFFFFFL;
            default: return EndianReader.LITTLE.readBufferFloat(data, offset);
        }
    }
}
