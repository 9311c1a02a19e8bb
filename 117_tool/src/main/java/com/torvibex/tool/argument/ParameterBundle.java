package com.torvibex.tool.argument;

/**
 * Simple class for passing multiple primitive parameters. Basically wraps an
 * array of objects. The set and get methods take an index as the first
 * argument.
 */
public final class ParameterBundle {

    /**
     * Just an array of objects.
     */
    private Object[] values;

    /**
     * Create an empty bundle for the given number of objects. All objects are
     * initially set equal to null; the user must add the objects thru the
     * set methods.
     * @param size Size of the array.
     */
    public ParameterBundle(final int size) {
        // A negative size throws NegativeArraySizeException. Every slot starts as null, so a typed
        // getter on a slot that was never set fails.
        this.values = new Object[size];
    }

    /**
     * Create a bundle from an existing array of objects.
     * @param values The array of objects.
     */
    public ParameterBundle(final Object[] values) {
        // The given array is kept, not copied, so later writes through either the caller's array
        // or set are seen by both. A null array is accepted, and getSize then reports 0.
        this.values = values;
    }

    /**
     * Get the internal array of objects. This array is saved by reference, not
     * by value.
     * @return The array of objects.
     */
    public final Object[] toArray() {
        // Returns the stored array itself, so changing its elements changes the bundle.
        return this.values;
    }

    /**
     * Get the size of the bundle.
     * @return The number of objects in the bundle.
     */
    public final int getSize() {
        if (this.values == null) {
            return 0;
        } else {
            return this.values.length;
        }
    }

    /**
     * Set an object into the bundle.
     * @param index The object index.
     * @param value Object to set.
     */
    public final void set(final int index, final Object value) {
        this.values[index] = value;
    }

    /**
     * Get an object from the bundle.
     * @param index The object index.
     * @return The associated object.
     */
    public final Object get(final int index) {
        return this.values[index];
    }

    /**
     * Set a boolean into the bundle.
     * @param index The object index.
     * @param value Value to set.
     */
    public final void set(final int index, final boolean value) {
        // The primitive overloads autobox, so the slot holds the Boolean, Byte, Short, Integer,
        // Float or Double that the matching typed getter expects.
        this.values[index] = value;
    }

    /**
     * Get a boolean from the bundle.
     * @param index The object index.
     * @return The associated boolean.
     */
    public final boolean getBoolean(final int index) {
        // The slot must hold a Boolean: any other type throws ClassCastException, and a null slot
        // throws NullPointerException on unboxing. The same rule holds for every typed getter
        // below.
        return ((Boolean) this.values[index]).booleanValue();
    }

    /**
     * Set a byte into the bundle.
     * @param index The object index.
     * @param value Value to set.
     */
    public final void set(final int index, final byte value) {
        this.values[index] = value;
    }

    /**
     * Get a byte from the bundle.
     * @param index The object index.
     * @return The associated byte.
     */
    public final byte getByte(final int index) {
        return ((Byte) this.values[index]).byteValue();
    }

    /**
     * Set a short into the bundle.
     * @param index The object index.
     * @param value Value to set.
     */
    public final void set(final int index, final short value) {
        this.values[index] = value;
    }

    /**
     * Get a short from the bundle.
     * @param index The object index.
     * @return The associated short.
     */
    public final short getShort(final int index) {
        return ((Short) this.values[index]).shortValue();
    }

    /**
     * Set an int into the bundle.
     * @param index The object index.
     * @param value Value to set.
     */
    public final void set(final int index, final int value) {
        this.values[index] = value;
    }

    /**
     * Get an int from the bundle.
     * @param index The object index.
     * @return The associated int.
     */
    public final int getInt(final int index) {
        // A slot filled through the short overload holds a Short, not an Integer, so reading it
        // here throws ClassCastException.
        return ((Integer) this.values[index]).intValue();
    }

    /**
     * Set a float into the bundle.
     * @param index The object index.
     * @param value Value to set.
     */
    public final void set(final int index, final float value) {
        this.values[index] = value;
    }

    /**
     * Get a float from the bundle.
     * @param index The object index.
     * @return The associated float.
     */
    public final float getFloat(final int index) {
        return ((Float) this.values[index]).floatValue();
    }

    /**
     * Set a double into the bundle.
     * @param index The object index.
     * @param value Value to set.
     */
    public final void set(final int index, final double value) {
        this.values[index] = value;
    }

    /**
     * Get a double from the bundle.
     * @param index The object index.
     * @return The associated double.
     */
    public final double getDouble(final int index) {
        return ((Double) this.values[index]).doubleValue();
    }

    /**
     * Set a string into the bundle.
     * @param index The object index.
     * @param value Value to set.
     */
    public final void set(final int index, final String value) {
        this.values[index] = value;
    }

    /**
     * Get a string from the bundle.
     * @param index The object index.
     * @return The associated string.
     */
    public final String getString(final int index) {
        // Unlike the primitive getters, a null slot simply returns null here.
        return (String) this.values[index];
    }

    /**
     * Get a string description of this bundle.
     * @return Descriptive string.
     */
    @Override
    public final String toString() {
        final StringBuffer buffer
                = new StringBuffer("[ParameterBundle "
                + "(" + getSize() + ") : '");

        // For values {1, "a", null} this gives "[ParameterBundle (3) : '1','a','null']". An empty
        // bundle gives "[ParameterBundle (0) : '']".
        for (int i = 0; i < getSize(); i++) {
            if (i > 0) {
                buffer.append("','");
            }
            buffer.append(this.values[i]);
        }

        buffer.append("']");
        return buffer.toString();
    }
}
