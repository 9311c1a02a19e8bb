package com.torvibex.tool.dataobject.binary;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.itemio.ItemOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes data objects in binary form for {@link BinaryReader}. Each call writes the format
 * version byte and then the data. Version 0 identifies properties by name, version 1 by tag.
 * Every property is written with its key, type and array flag, so that readers can skip
 * properties they do not know. Multi-byte values are big-endian; text is UTF-8.
 */
public final class BinaryWriter {
    private final int version;
    private final DataOutputStream out;
    private long byteCount;

    /**
     * Creates a writer.
     * @param version format version, 0 or 1
     * @param output destination
     */
    public BinaryWriter(int version, final ItemOutput output) {
        if (version != 0 && version != 1) {
            throw new IllegalArgumentException("BinaryWriter : Unsupported binary version " + version);
        }
        this.version = version;
        this.out = new DataOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                output.write(b);
                byteCount++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                output.write(b, off, len);
                byteCount += len;
            }
        });
        this.byteCount = 0;
    }

    /**
     * Returns the number of bytes written so far.
     * @return the byte count
     */
    public long getByteCount() {
        return byteCount;
    }

    /**
     * Writes one object.
     * @param object the object, or null
     * @throws Exception when a property cannot be read or the output fails
     */
    public void writeObject(I_DataObject object) throws Exception {
        out.writeByte(version);
        writeValue("", object);
        out.flush();
    }

    /**
     * Writes an array of objects.
     * @param objects the objects, or null
     * @throws Exception when a property cannot be read or the output fails
     */
    public void writeObjects(I_DataObject[] objects) throws Exception {
        out.writeByte(version);
        writeArray("", objects);
        out.flush();
    }

    /* Object: class name, definition version, then the properties that are set. */
    private void writeObjectData(I_DataObject object) throws Exception {
        DataPropertyDefinitionList list = object.getPropertyDefinitions();
        ArrayList<DataPropertyDefinition> definitions = new ArrayList<DataPropertyDefinition>();
        ArrayList<Object> values = new ArrayList<Object>();
        for (DataPropertyDefinition definition : list.getDefinitions()) {
            PropertyValue value = new PropertyValue();
            object.getPropertyValue(definition, value);
            if (value.isSet()) {
                definitions.add(definition);
                values.add(value.getValue());
            }
        }
        writeString(object.getClass().getName());
        out.writeInt(list.getVersion());
        out.writeInt(definitions.size());
        for (int i = 0; i < definitions.size(); i++) {
            DataPropertyDefinition definition = definitions.get(i);
            writeString(version == 0 ? definition.getName() : definition.getTag());
            writeString(definition.getType());
            out.writeBoolean(definition.isArray());
            Object v = values.get(i);
            if (!definition.isArray()) {
                writeValue(definition.getType(), v);
            } else {
                writeArray(definition.getType(), (v == null || v instanceof Object[]) ? (Object[]) v : new Object[] { v });
            }
        }
    }

    /* Array: length (-1 for null), then the elements. */
    private void writeArray(String type, Object[] values) throws Exception {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (Object v : values) {
            writeValue(type, v);
        }
    }

    /* Value: 0 for null, else 1 and the data of the type; an empty or class type is an object. */
    private void writeValue(String type, Object value) throws Exception {
        if (value == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        switch (PrimitiveTypes.codeOf(type)) {
            case 1: out.writeBoolean(toBoolean(value)); break;
            case 2: out.writeByte(((Number) value).byteValue()); break;
            case 3: out.writeShort(((Number) value).shortValue()); break;
            case 4: out.writeInt(((Number) value).intValue()); break;
            case 5: out.writeLong(((Number) value).longValue()); break;
            case 6: out.writeFloat(((Number) value).floatValue()); break;
            case 7: out.writeDouble(((Number) value).doubleValue()); break;
            case 8: out.writeChar((value instanceof Character) ? (Character) value : value.toString().charAt(0)); break;
            case 9: writeString(value.toString()); break;
            case 10:
                String code = PrimitiveTypes.variantType(value);
                out.writeByte(PrimitiveTypes.codeOf(code));
                writeValue(code, value);
                break;
            default:
                writeObjectData((I_DataObject) value);
        }
    }

    private static boolean toBoolean(Object value) {
        return (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    /* Text: byte length, then UTF-8 bytes. */
    private void writeString(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
