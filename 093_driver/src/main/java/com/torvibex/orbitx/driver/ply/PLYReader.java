package com.torvibex.orbitx.driver.ply;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.text_import.TextImport;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reads the vertices of a PLY file (ASCII, binary little-endian or binary big-endian) as point
 * objects: the x, y and z properties give the point, the other vertex properties the values of
 * one attribute set. Elements before the vertices are skipped.
 */
public final class PLYReader {

    /** Id of the model of the vertices. */
    private static final long VERTEX_MODEL_ID = 1;

    private static final int ASCII = 0;
    private static final int BINARY_LITTLE_ENDIAN = 1;
    private static final int BINARY_BIG_ENDIAN = 2;

    /** One property of an element: its type, and the count type of a list property (else null). */
    private static final class Property {
        final String name;
        final String type;
        final String countType;

        Property(String name, String type, String countType) {
            this.name = name;
            this.type = type;
            this.countType = countType;
        }
    }

    /** One element of the header. */
    private static final class Element {
        final String name;
        final long count;
        final ArrayList<Property> properties = new ArrayList<Property>();

        Element(String name, long count) {
            this.name = name;
            this.count = count;
        }
    }

    private final String fileName;
    private DataInputStream in;
    private int format;
    private Element vertexElement;
    private ModelDefinition vertexModel;
    /* Index of x, y and z among the vertex properties, and of each property in the attribute set (-1 for x, y, z). */
    private int xIndex, yIndex, zIndex;
    private int[] attributeIndex;
    /* Whether each attribute holds an unsigned PLY type, kept in a signed byte or short. */
    private boolean[] unsigned;
    private long verticesRead;

    /**
     * @param fileName The PLY file; it is read once {@link #openFile()} is called
     */
    public PLYReader(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Opens the file, reads its header and goes to the first vertex.
     *
     * @throws Exception If the file cannot be read or has no vertex with x, y and z
     */
    public void openFile() throws Exception {
        closeFile();
        in = new DataInputStream(new BufferedInputStream(FileSystem.openInputStream(fileName), 65536));
        ArrayList<Element> elements = readHeader();

        /* Skip the elements before the vertices. */
        for (Element element : elements) {
            if (element.name.equals("vertex")) {
                vertexElement = element;
                break;
            }
            for (long i = 0; i < element.count; i++)
                readValues(element);
        }
        if (vertexElement == null)
            throw new IOException("PLYReader : File '" + fileName + "' has no vertex element");

        /* The model: a point model with one attribute set of the other vertex properties. */
        xIndex = yIndex = zIndex = -1;
        attributeIndex = new int[vertexElement.properties.size()];
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Vertex");
        ArrayList<Boolean> unsignedTypes = new ArrayList<Boolean>();
        for (int i = 0; i < attributeIndex.length; i++) {
            Property property = vertexElement.properties.get(i);
            attributeIndex[i] = -1;
            if (property.name.equals("x")) xIndex = i;
            else if (property.name.equals("y")) yIndex = i;
            else if (property.name.equals("z")) zIndex = i;
            else if (property.countType == null) {
                attributeIndex[i] = set.size();
                set.add(new AttributeDefinition(property.name, null, attributeType(property.type), null));
                unsignedTypes.add(Boolean.valueOf(property.type.startsWith("u")));
            }
        }
        unsigned = new boolean[unsignedTypes.size()];
        for (int i = 0; i < unsigned.length; i++)
            unsigned[i] = unsignedTypes.get(i).booleanValue();
        if (xIndex < 0 || yIndex < 0 || zIndex < 0)
            throw new IOException("PLYReader : The vertices of '" + fileName + "' have no x, y and z");
        vertexModel = new ModelDefinition(VERTEX_MODEL_ID, "Vertices", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        vertexModel.addAttributeSet(set);
        verticesRead = 0;
        Message.print("PLYReader", "Opened '" + fileName + "' with " + vertexElement.count + " vertices");
    }

    /**
     * @return The model definition of the vertices, once the file is open
     */
    public ModelDefinition getVertexModelDefinition() {
        return vertexModel;
    }

    /**
     * Reads the next vertex.
     *
     * @return The vertex as a point object with one attribute set, or null after the last one
     * @throws Exception If the file cannot be read
     */
    public SpatialInformationObject readNextVertex() throws Exception {
        if (in == null)
            throw new IllegalStateException("PLYReader : File '" + fileName + "' is not open");
        if (verticesRead >= vertexElement.count)
            return null;
        Object[] values = readValues(vertexElement);
        verticesRead++;
        AttributeSetDefinition set = vertexModel.getAttributeSet(0);
        Object[] attributes = new Object[set.size()];
        for (int i = 0; i < values.length; i++) {
            if (attributeIndex[i] >= 0)
                attributes[attributeIndex[i]] = values[i];
        }
        SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(
                ((Number) values[xIndex]).doubleValue(), ((Number) values[yIndex]).doubleValue(), ((Number) values[zIndex]).doubleValue()));
        return new SpatialInformationObject(verticesRead, point,
                new AttributeSet[] {new AttributeSet(set.getId(), verticesRead, attributes)});
    }

    /**
     * Closes the file; does nothing when it is not open.
     *
     * @throws IOException If closing fails
     */
    public void closeFile() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }

    /**
     * Writes the remaining vertices to a text file, one line a vertex with x, y, z and the
     * attribute values separated by spaces, with its text import settings beside it (see
     * {@link TextImport#getImportSettingsFileName(String)}). The file is closed at the end.
     *
     * @param textFile The text file
     * @param monitor Progress of the export, or null
     * @throws Exception If reading or writing fails, or the monitor asks to cancel
     */
    public void exportVertexObjectsToTextFile(String textFile, ProgressMonitor monitor) throws Exception {
        AttributeSetDefinition set = vertexModel.getAttributeSet(0);
        StringBuilder columns = new StringBuilder("x,y,z");
        for (int i = 0; i < set.size(); i++)
            columns.append(',').append(set.get(i).getName());

        if (monitor != null)
            monitor.newTask("Converting '" + fileName + "'", 0, vertexElement.count);
        boolean cancelled = false;
        Writer out = new BufferedWriter(new OutputStreamWriter(FileSystem.openOutputStream(textFile), StandardCharsets.UTF_8));
        try {
            SpatialInformationObject vertex;
            while ((vertex = readNextVertex()) != null) {
                Coordinate c = ((SpatialPoint) vertex.getSpatialObject()).getCoordinate(0);
                StringBuilder line = new StringBuilder();
                line.append(c.getX()).append(' ').append(c.getY()).append(' ').append(c.getZ());
                Object[] values = vertex.getAttributeSetAt(0).getRawObjects();
                for (int i = 0; i < values.length; i++)
                    line.append(' ').append(textValue(values[i], unsigned[i]));
                out.write(line.append('\n').toString());
                if (monitor != null && (verticesRead % 10000) == 0 && monitor.position(verticesRead)) {
                    cancelled = true;
                    break;
                }
            }
        } finally {
            out.close();
            closeFile();
        }
        if (cancelled) {
            FileSystem.deleteFile(textFile);
            throw new RuntimeException("PLYReader : Export of '" + fileName + "' cancelled");
        }

        Properties settings = new Properties();
        settings.setProperty("Columns", columns.toString());
        settings.setProperty("Separator", " ");
        settings.setProperty("SkipFirstLine", "false");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        settings.store(bytes, "Text import settings of '" + textFile + "'");
        java.io.OutputStream settingsOut = FileSystem.openOutputStream(TextImport.getImportSettingsFileName(textFile));
        try {
            settingsOut.write(bytes.toByteArray());
        } finally {
            settingsOut.close();
        }
        if (monitor != null)
            monitor.finishTask();
        Message.print("PLYReader", "Exported " + verticesRead + " vertices of '" + fileName + "' to '" + textFile + "'");
    }

    /* The text of a value; unsigned bytes and shorts give their unsigned value. */
    private static String textValue(Object value, boolean unsigned) {
        if (unsigned && value instanceof Byte)
            return Integer.toString(((Byte) value) & 0xFF);
        if (unsigned && value instanceof Short)
            return Integer.toString(((Short) value) & 0xFFFF);
        return String.valueOf(value);
    }

    /* The header up to "end_header": the format and the elements. */
    private ArrayList<Element> readHeader() throws IOException {
        if (!"ply".equals(readHeaderLine()))
            throw new IOException("PLYReader : File '" + fileName + "' is not a PLY file");
        ArrayList<Element> elements = new ArrayList<Element>();
        format = -1;
        String line;
        while (!(line = readHeaderLine()).equals("end_header")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("format")) {
                if (words[1].equals("ascii")) format = ASCII;
                else if (words[1].equals("binary_little_endian")) format = BINARY_LITTLE_ENDIAN;
                else if (words[1].equals("binary_big_endian")) format = BINARY_BIG_ENDIAN;
                else throw new IOException("PLYReader : Unknown PLY format '" + words[1] + "' in '" + fileName + "'");
            }
            else if (words[0].equals("element")) {
                elements.add(new Element(words[1], Long.parseLong(words[2])));
            }
            else if (words[0].equals("property")) {
                if (elements.isEmpty())
                    throw new IOException("PLYReader : Property before any element in '" + fileName + "'");
                Element element = elements.get(elements.size() - 1);
                if (words[1].equals("list"))
                    element.properties.add(new Property(words[4], words[3], words[2]));
                else
                    element.properties.add(new Property(words[2], words[1], null));
            }
            // "comment" and "obj_info" lines are skipped.
        }
        if (format < 0)
            throw new IOException("PLYReader : No format in the header of '" + fileName + "'");
        return elements;
    }

    private String readHeaderLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                throw new EOFException("PLYReader : The header of '" + fileName + "' has no end");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    /* The values of one element; a list property gives an Object[] of its items. */
    private Object[] readValues(Element element) throws IOException {
        Object[] values = new Object[element.properties.size()];
        if (format == ASCII) {
            String line = readHeaderLine().trim();
            String[] words = line.split("\\s+");
            int w = 0;
            for (int i = 0; i < values.length; i++) {
                Property property = element.properties.get(i);
                if (property.countType == null) {
                    values[i] = parseValue(property.type, words[w++]);
                } else {
                    Object[] items = new Object[Integer.parseInt(words[w++])];
                    for (int j = 0; j < items.length; j++)
                        items[j] = parseValue(property.type, words[w++]);
                    values[i] = items;
                }
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                Property property = element.properties.get(i);
                if (property.countType == null) {
                    values[i] = readValue(property.type);
                } else {
                    Object[] items = new Object[((Number) readValue(property.countType)).intValue()];
                    for (int j = 0; j < items.length; j++)
                        items[j] = readValue(property.type);
                    values[i] = items;
                }
            }
        }
        return values;
    }

    /* The attribute type of a PLY type: bytes Int1, shorts Int2, int Int4, uint Int8, float Float4, double Float8. */
    private int attributeType(String type) throws IOException {
        switch (type) {
            case "char": case "int8": case "uchar": case "uint8": return 2;
            case "short": case "int16": case "ushort": case "uint16": return 3;
            case "int": case "int32": return 4;
            case "uint": case "uint32": return 5;
            case "float": case "float32": return 6;
            case "double": case "float64": return 7;
            default: throw new IOException("PLYReader : Unknown PLY type '" + type + "' in '" + fileName + "'");
        }
    }

    private Object parseValue(String type, String text) throws IOException {
        switch (attributeType(type)) {
            case 2: return Byte.valueOf((byte) Integer.parseInt(text));
            case 3: return Short.valueOf((short) Integer.parseInt(text));
            case 4: return Integer.valueOf(Integer.parseInt(text));
            case 5: return Long.valueOf(Long.parseLong(text));
            case 6: return Float.valueOf(Float.parseFloat(text));
            default: return Double.valueOf(Double.parseDouble(text));
        }
    }

    /* A binary value; multi-byte values are swapped for little-endian files. */
    private Object readValue(String type) throws IOException {
        boolean swap = (format == BINARY_LITTLE_ENDIAN);
        switch (type) {
            case "char": case "int8": case "uchar": case "uint8":
                return Byte.valueOf(in.readByte());
            case "short": case "int16": case "ushort": case "uint16": {
                short v = in.readShort();
                return Short.valueOf(swap ? Short.reverseBytes(v) : v);
            }
            case "int": case "int32": {
                int v = in.readInt();
                return Integer.valueOf(swap ? Integer.reverseBytes(v) : v);
            }
            case "uint": case "uint32": {
                int v = in.readInt();
                return Long.valueOf((swap ? Integer.reverseBytes(v) : v) & 0xFFFFFFFFL);
            }
            case "float": case "float32": {
                int v = in.readInt();
                return Float.valueOf(Float.intBitsToFloat(swap ? Integer.reverseBytes(v) : v));
            }
            case "double": case "float64": {
                long v = in.readLong();
                return Double.valueOf(Double.longBitsToDouble(swap ? Long.reverseBytes(v) : v));
            }
            default:
                throw new IOException("PLYReader : Unknown PLY type '" + type + "' in '" + fileName + "'");
        }
    }
}
