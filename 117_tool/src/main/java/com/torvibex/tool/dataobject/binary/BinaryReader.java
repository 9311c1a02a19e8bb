/*
 * Decodes the byte stream written by BinaryWriter back into data objects. Each public read call
 * first consumes a version byte into a field, and that byte decides whether property keys are
 * names or tags. Values are then read recursively: readValue dispatches on a type code, and object
 * values go through readObjectData. readObjectData buffers every stored property, then has
 * DataObjectFactory build the instance through an initializer. All reads pass through one counting
 * stream, so getByteCount totals the bytes consumed across calls.
 */
package com.torvibex.tool.dataobject.binary;

import com.torvibex.tool.dataobject.DataObjectFactory;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.message.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads data objects written by {@link BinaryWriter}. Stored properties the object does not
 * define are skipped; a missing array property is set to an empty array.
 */
public final class BinaryReader {
    private final DataInputStream in;
    /**
     * Never reset, so it accumulates over several readObject or readObjects calls.
     */
    private long byteCount;
    /** Format version of the data being read. */
    private int version;

    /**
     * Creates a reader.
     * @param input source
     */
    public BinaryReader(final ItemInput input) {
        // Counts only bytes the source actually returns, so end of stream adds nothing; readFully
        // uses the array overload, so bulk reads add n.
        this.in = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                int b = input.read();
                if (b >= 0) {
                    byteCount++;
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = input.read(b, off, len);
                if (n > 0) {
                    byteCount += n;
                }
                return n;
            }
        });
        this.byteCount = 0;
    }

    /**
     * Returns the number of bytes read so far.
     * @return the byte count
     */
    public long getByteCount() {
        return byteCount;
    }

    /**
     * Reads one object.
     * @return the object, or null
     * @throws Exception when the data is invalid or the object cannot be created
     */
    public I_DataObject readObject() throws Exception {
        // The version byte precedes each top-level value, as in BinaryWriter.writeObject; a
        // following 00 flag returns null.
        readVersion();
        return (I_DataObject) readValue("");
    }

    /**
     * Reads an array of objects.
     * @return the objects, or null
     * @throws Exception when the data is invalid or an object cannot be created
     */
    public I_DataObject[] readObjects() throws Exception {
        readVersion();
        int length = in.readInt();
        // writeArray marks a null array with -1, so this returns null rather than an empty array.
        if (length < 0) {
            return null;
        }
        I_DataObject[] objects = new I_DataObject[length];
        for (int i = 0; i < length; i++) {
            // Each element carries its own null flag, so entries can be null.
            objects[i] = (I_DataObject) readValue("");
        }
        return objects;
    }

    private void readVersion() throws IOException {
        // Kept in the field because readObjectData needs it to choose name or tag keys; each call
        // overwrites it.
        version = in.readUnsignedByte();
        if (version != 0 && version != 1) {
            throw new IOException("BinaryReader : Unsupported binary version " + version);
        }
    }

    /* Object: read all stored properties, then create the object from them. */
    private I_DataObject readObjectData() throws Exception {
        String className = readString();
        int storedVersion = in.readInt();
        int count = in.readInt();
        // Every stored property is read before the class is loaded, because the stream must be
        // consumed in order even for keys the class does not define; those entries are never
        // looked up. A repeated key keeps the last value.
        final HashMap<String, PropertyValue> values = new HashMap<String, PropertyValue>();
        for (int i = 0; i < count; i++) {
            String key = readString();
            String type = readString();
            boolean isArray = in.readBoolean();
            Object value;
            if (!isArray) {
                value = readValue(type);
            } else {
                // A negative length stores null, which is set as a null value, unlike an absent
                // array property, which gets an empty array.
                int length = in.readInt();
                Object[] array = null;
                if (length >= 0) {
                    // A temporary definition from the stored key and type lets the factory create
                    // an array of the stored element type.
                    array = DataObjectFactory.newArray(new DataPropertyDefinition(key, key, type, true), length);
                    for (int j = 0; j < length; j++) {
                        array[j] = readValue(type);
                    }
                }
                value = array;
            }
            values.put(key, new PropertyValue(value));
        }
        final int format = version;
        final Class<?> objectClass = DataObjectFactory.loadClass(className);
        return DataObjectFactory.create(objectClass, new I_DataObjectInitializer() {
            public I_DataObject setPropertyValues(I_DataObject object) {
                DataPropertyDefinitionList list = object.getPropertyDefinitions();
                // Newer stored data is only reported, not rejected.
                if (storedVersion > list.getVersion()) {
                    Message.print("BinaryReader", "Reading version " + storedVersion + " data into version " + list.getVersion() + " of '" + objectClass.getName() + "'");
                }
                ArrayList<DataPropertyDefinition> definitions = new ArrayList<DataPropertyDefinition>();
                for (DataPropertyDefinition d : list.getDefinitions()) {
                    definitions.add(d);
                }
                for (DataPropertyDefinition d : list.getReadOnlyDefinitions()) {
                    definitions.add(d);
                }
                for (DataPropertyDefinition definition : definitions) {
                    // Version 0 data is keyed by names, version 1 by tags; e.g.
                    // ByteArrayDataObject's property is "Data" in version 0 and "d" in version 1.
                    PropertyValue value = values.get(format == 0 ? definition.getName() : definition.getTag());
                    try {
                        if (value != null) {
                            object.setPropertyValue(definition, value);
                        } else if (definition.isArray()) {
                            object.setPropertyValue(definition, new PropertyValue(DataObjectFactory.newArray(definition, 0)));
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException("BinaryReader : Cannot set property '" + definition.getName()
                            + "' of '" + objectClass.getName() + "'", e);
                    }
                }
                return object;
            }
        });
    }

    /* Value written by BinaryWriter.writeValue. */
    private Object readValue(String type) throws Exception {
        if (in.readUnsignedByte() == 0) {
            return null;
        }
        switch (PrimitiveTypes.codeOf(type)) {
            case 1: return Boolean.valueOf(in.readBoolean());
            case 2: return Byte.valueOf(in.readByte());
            case 3: return Short.valueOf(in.readShort());
            case 4: return Integer.valueOf(in.readInt());
            case 5: return Long.valueOf(in.readLong());
            case 6: return Float.valueOf(in.readFloat());
            case 7: return Double.valueOf(in.readDouble());
            case 8: return Character.valueOf(in.readChar());
            case 9: return readString();
            // A variant stores its actual type code as one byte, then the value with its own null
            // flag, read by recursing with that code as decimal text.
            case 10: return readValue(String.valueOf(in.readUnsignedByte()));
            // Any type outside codes 1 to 10, including the empty top-level type, is a nested
            // object.
            default: return readObjectData();
        }
    }

    private String readString() throws IOException {
        int length = in.readInt();
        // The length counts UTF-8 bytes; e.g. "ab" is 00 00 00 02 61 62, and length 0 gives an
        // empty string.
        if (length < 0) {
            throw new IOException("BinaryReader : Invalid text length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
