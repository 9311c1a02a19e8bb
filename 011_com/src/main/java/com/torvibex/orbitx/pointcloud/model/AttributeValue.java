package com.torvibex.orbitx.pointcloud.model;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A typed value of a point attribute. The type codes are those of {@link PointAttribute}:
 * 1 boolean, 2 one-byte integer, 3 two-byte integer, 4 four-byte integer, 5 eight-byte integer,
 * 6 float, 7 double and 8 packed RGB color; 0 marks an empty value.
 */
public final class AttributeValue {

    /** The boolean value false. */
    public static final AttributeValue FALSE = new AttributeValue(false);

    /** The type code of the value (0 if empty). */
    private int type;

    /** Integer, boolean and color storage. */
    private long longValue;

    /** Floating point storage. */
    private double doubleValue;

    /** Creates an empty value. */
    public AttributeValue() {
        this.type = 0;
    }

    /** Creates a boolean value. */
    public AttributeValue(boolean value) {
        setBoolean(value);
    }

    /** Creates a color value from a packed RGB integer. */
    public static AttributeValue createColor(int rgb) {
        AttributeValue value = new AttributeValue();
        value.setColor(rgb);
        return value;
    }

    /** The type code of the value (0 if empty). */
    public int getType() { return type; }

    /** True if no value was set. */
    public boolean isEmpty() { return type == 0; }

    public boolean getBoolean() { return longValue != 0; }
    public void setBoolean(boolean value) { set(1, value ? 1 : 0); }

    public int getInt1() { return (int) longValue; }
    public void setInt1(int value) { set(2, value); }

    public int getInt2() { return (int) longValue; }
    public void setInt2(int value) { set(3, value); }

    public int getInt4() { return (int) longValue; }
    public void setInt4(int value) { set(4, value); }

    public long getInt8() { return longValue; }
    public void setInt8(long value) { set(5, value); }

    public float getFloat4() { return (float) doubleValue; }
    public void setFloat4(float value) { setDouble(6, value); }

    public double getFloat8() { return doubleValue; }
    public void setFloat8(double value) { setDouble(7, value); }

    /** The packed RGB color. */
    public int getColor() { return (int) longValue; }
    public void setColor(int rgb) { set(8, rgb & 0xffffff); }

    private void set(int type, long value) {
        this.type = type;
        this.longValue = value;
        this.doubleValue = value;
    }

    private void setDouble(int type, double value) {
        this.type = type;
        this.doubleValue = value;
        this.longValue = (long) value;
    }

    /** The value as an integer (floats are truncated, booleans give 0 or 1). */
    public int asInt() { return (int) longValue; }

    /** The value as a double. */
    public double asDouble() {
        return (type == 6 || type == 7) ? doubleValue : (double) longValue;
    }

    /** The value as text ("" if empty). */
    public String asString() {
        switch (type) {
            case 0: return "";
            case 1: return getBoolean() ? "true" : "false";
            case 6: return Float.toString(getFloat4());
            case 7: return Double.toString(doubleValue);
            default: return Long.toString(longValue);
        }
    }

    /** True if the other value has the same type and value. */
    public boolean same(AttributeValue other) {
        return other != null && type == other.type && longValue == other.longValue
               && Double.compare(doubleValue, other.doubleValue) == 0;
    }

    /** Copies type and value to the target. */
    public void copyTo(AttributeValue target) {
        target.type = type;
        target.longValue = longValue;
        target.doubleValue = doubleValue;
    }

    /**
     * Writes the value in the little endian layout of the attribute type, converting it to that
     * type first; an empty or null value writes the attribute default, else zero.
     */
    public static void writeToStream(OutputStream output, PointAttribute attribute, AttributeValue value)
            throws IOException {
        if (value == null || value.isEmpty()) {
            value = attribute.getDefaultValue() == null ? new AttributeValue() : attribute.getDefaultValue();
        }
        int type = attribute.getType();
        long bits;
        if (type == 6) {
            bits = Float.floatToIntBits((float) value.asDouble());
        } else if (type == 7) {
            bits = Double.doubleToLongBits(value.asDouble());
        } else {
            bits = value.longValue;
        }
        int size = PointAttribute.getTypeByteSize(type);
        for (int i = 0; i < size; i++) {
            output.write((int) (bits >>> (8 * i)) & 0xff);
        }
    }

    /** Reads a value of the given type written by writeToStream. */
    public static AttributeValue readFromStream(InputStream input, int type) throws IOException {
        int size = PointAttribute.getTypeByteSize(type);
        long bits = 0;
        for (int i = 0; i < size; i++) {
            int b = input.read();
            if (b < 0) {
                throw new EOFException("AttributeValue : Unexpected end of stream");
            }
            bits |= ((long) b) << (8 * i);
        }
        AttributeValue value = new AttributeValue();
        switch (type) {
            case 1: value.setBoolean(bits != 0); break;
            case 2: value.setInt1((int) bits); break;
            case 3: value.setInt2((int) bits); break;
            case 4: value.setInt4((int) bits); break;
            case 5: value.setInt8(bits); break;
            case 6: value.setFloat4(Float.intBitsToFloat((int) bits)); break;
            case 7: value.setFloat8(Double.longBitsToDouble(bits)); break;
            case 8: value.setColor((int) bits); break;
            default: throw new IOException("AttributeValue : Unknown attribute type " + type);
        }
        return value;
    }

    @Override
    public String toString() {
        return type == 8 ? String.format("#%06x", getColor()) : asString();
    }
}
