package com.torvibex.tool.memory;

import java.util.ArrayList;

/**
 * Node in a tree of memory use estimates. Each node has a name, an own size in bytes and child
 * nodes; its total size includes the children. The static methods estimate the size of common
 * JVM structures.
 */
public final class MemoryUse {

    /** Estimated size of an object header in bytes. */
    private static final long OBJECT_SIZE = 16;

    /** Estimated size of an object reference in bytes. */
    private static final long POINTER_SIZE = 8;

    /** Estimated size of an array header in bytes. */
    private static final long ARRAY_HEADER_SIZE = 16;

    /** Node name. */
    private final String name;

    /** Own size in bytes. */
    private long size;

    /** Child nodes. */
    private final ArrayList<MemoryUse> children = new ArrayList<MemoryUse>();

    /**
     * Constructor.
     * @param name Node name.
     */
    public MemoryUse(String name) {
        this.name = name;
    }

    /**
     * Adds a child node.
     * @param childName Name of the child.
     * @return The new child node.
     */
    public synchronized MemoryUse add(String childName) {
        MemoryUse child = new MemoryUse(childName);
        children.add(child);
        return child;
    }

    /**
     * Adds a child node with a size.
     * @param childName Name of the child.
     * @param bytes Size of the child in bytes.
     * @return The new child node.
     */
    public synchronized MemoryUse add(String childName, long bytes) {
        MemoryUse child = add(childName);
        child.size = bytes;
        return child;
    }

    /**
     * @return The size of this node and all its descendants in bytes.
     */
    public synchronized long getTotalSize() {
        long total = size;
        for (MemoryUse child : children) {
            total += child.getTotalSize();
        }
        return total;
    }

    /**
     * Returns the tree as text, one node per line, indented by depth, with total sizes.
     * @return The text.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        append(text, "");
        return text.toString();
    }

    /**
     * Appends this node and its descendants to a text.
     */
    private synchronized void append(StringBuilder text, String indent) {
        text.append(indent).append(name).append(": ").append(getTotalSize()).append(" bytes\n");
        for (MemoryUse child : children) {
            child.append(text, indent + "  ");
        }
    }

    /**
     * @return Estimated size of an object without fields in bytes.
     */
    public static long getObjectSize() {
        return OBJECT_SIZE;
    }

    /**
     * @return Estimated size of an object reference in bytes.
     */
    public static long getPointerSize() {
        return POINTER_SIZE;
    }

    /**
     * Estimated size of an array of references.
     * @param length Number of elements.
     * @return Size in bytes.
     */
    public static long getArraySize(int length) {
        return ARRAY_HEADER_SIZE + length * POINTER_SIZE;
    }

    /**
     * Estimated size of a string.
     * @param text The string, may be null.
     * @return Size in bytes (0 for null).
     */
    public static long getByteSize(String text) {
        if (text == null) {
            return 0;
        }
        // String object plus its character array.
        return OBJECT_SIZE + POINTER_SIZE + ARRAY_HEADER_SIZE + 2L * text.length();
    }

    /**
     * Estimated size of a value object: strings, boxed and mutable numbers, primitive arrays and
     * memory users are measured; other objects count as one object.
     * @param value The value, may be null.
     * @return Size in bytes (0 for null).
     */
    public static long getByteSize(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof String) {
            return getByteSize((String) value);
        }
        if (value instanceof MemoryUser) {
            MemoryUse use = new MemoryUse("value");
            ((MemoryUser) value).addMemoryUse(use);
            return OBJECT_SIZE + use.getTotalSize();
        }
        if (value instanceof byte[] || value instanceof boolean[]) {
            return ARRAY_HEADER_SIZE + java.lang.reflect.Array.getLength(value);
        }
        if (value instanceof short[] || value instanceof char[]) {
            return ARRAY_HEADER_SIZE + 2L * java.lang.reflect.Array.getLength(value);
        }
        if (value instanceof int[] || value instanceof float[]) {
            return ARRAY_HEADER_SIZE + 4L * java.lang.reflect.Array.getLength(value);
        }
        if (value instanceof long[] || value instanceof double[]) {
            return ARRAY_HEADER_SIZE + 8L * java.lang.reflect.Array.getLength(value);
        }
        if (value instanceof Object[]) {
            return getArraySize(((Object[]) value).length);
        }
        // Boxed values, mutable values and other small objects.
        return OBJECT_SIZE + 8;
    }
}
