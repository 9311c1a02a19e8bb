package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.index.DataSetIndex;
import com.torvibex.orbit.core.object.attribute.index.ModelIndex;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.ItemInputStream;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.mutable.MInteger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads OVT files, models stored in blocks of objects. The layout, all values big-endian:
 * <pre>
 * "OVT!", version (2 bytes, 1), flags (2 bytes), model count (int), attribute index offset (long, 0 for none)
 * each model: definition length (int) and definition (binary data object), object count (long),
 *             bounds (6 doubles, min X Y Z then max X Y Z; min above max when invalid), block count (int),
 *             each block: bounds (6 doubles), object count (int), offset (long), length (int)
 * the blocks: each the objects of the block as binary data objects, deflated when flag 1 is set
 * the attribute index: the value tables of {@link com.torvibex.orbit.core.object.attribute.index.IndexReader},
 *             then at the index offset: model count (int), each model: id (long), block count (int),
 *             attribute count (int), each attribute: set name and name (UTF), table offset (long)
 * </pre>
 * The flags hold 1 for deflated blocks and the license type bit of the product that wrote the
 * file (8 for type 0, 16 to 256 for types 101 to 105).
 */
final class FileFormatReader {

    /** Flag of files whose blocks are deflated. */
    static final int FLAG_COMPRESSED = 1;

    /** The only version. */
    static final int VERSION = 1;

    private final String fileName;
    private RandomItemInput input;
    private final boolean lenient;

    private boolean loaded;
    private int flags;
    private ModelDefinition[] models;
    private long[] objectCounts;
    private SpatialBounds[] bounds;
    private BlockSpatialIndex[] spatialIndexes;
    private long indexOffset;
    private DataSetIndex attributeIndex;

    /**
     * Reads the version of a file.
     *
     * @param fileName The file
     * @param flags Receives the header flags of an OVT file
     * @return The version, 0 when the file is not an OVT file
     * @throws Exception If the file cannot be read
     */
    static int a(String fileName, MInteger flags) throws Exception {
        byte[] b = FileSystem.readFilePart(fileName, 0, 8);
        if (b.length < 8 || b[0] != 'O' || b[1] != 'V' || b[2] != 'T' || b[3] != '!')
            return 0;
        flags.set(((b[6] & 255) << 8) | (b[7] & 255));
        return ((b[4] & 255) << 8) | (b[5] & 255);
    }

    /**
     * Gets the license type a file was written with from its header flags; the lowest license
     * bit wins and a file without license bit counts as type 0.
     *
     * @param flags The header flags
     * @return The license type
     */
    static int f(int flags) {
        if ((flags & 8) != 0) return 0;
        if ((flags & 16) != 0) return 101;
        if ((flags & 32) != 0) return 102;
        if ((flags & 64) != 0) return 103;
        if ((flags & 128) != 0) return 104;
        if ((flags & 256) != 0) return 105;
        return 0;
    }

    /**
     * @param fileName The file
     * @param input Input of the file, or null to open the file itself
     * @param lenient True to read a block that cannot be read as an empty block, with a warning
     */
    FileFormatReader(String fileName, RandomItemInput input, boolean lenient) {
        this.fileName = fileName;
        this.input = input;
        this.lenient = lenient;
    }

    /**
     * Reads the header and the model directory, once the license type of the file allows
     * opening it.
     *
     * @throws Exception If the file is not a readable OVT file or may not be opened
     */
    synchronized void a() throws Exception {
        if (input == null) {
            byte[] content = FileSystem.isLocalFile(fileName) ? null : FileSystem.readFile(fileName);
            input = (content == null) ? new RandomAccessFileInput(fileName) : new ByteArrayInput(content, 0, content.length, fileName);
        }
        input.open();
        input.seek(0);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new ItemInputStream(input), 65536));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (magic[0] != 'O' || magic[1] != 'V' || magic[2] != 'T' || magic[3] != '!')
            throw new IOException("FileFormatReader : '" + fileName + "' is not an OVT file");
        int version = in.readUnsignedShort();
        if (version != VERSION)
            throw new IOException("FileFormatReader : Cannot read OVT version " + version + " of '" + fileName + "'");
        flags = in.readUnsignedShort();
        Resources.isOpenAllowed(fileName, f(flags), true);

        int modelCount = in.readInt();
        indexOffset = in.readLong();
        models = new ModelDefinition[modelCount];
        objectCounts = new long[modelCount];
        bounds = new SpatialBounds[modelCount];
        spatialIndexes = new BlockSpatialIndex[modelCount];
        for (int m = 0; m < modelCount; m++) {
            byte[] definition = new byte[in.readInt()];
            in.readFully(definition);
            models[m] = (ModelDefinition) new BinaryReader(new ByteArrayInput(definition, 0, definition.length, fileName)).readObject();
            objectCounts[m] = in.readLong();
            bounds[m] = readBounds(in);
            BlockDefinition[] blocks = new BlockDefinition[in.readInt()];
            for (int b = 0; b < blocks.length; b++) {
                SpatialBounds blockBounds = readBounds(in);
                int objectCount = in.readInt();
                long offset = in.readLong();
                int length = in.readInt();
                blocks[b] = new BlockDefinition(b, blockBounds, objectCount, offset, length);
            }
            spatialIndexes[m] = new BlockSpatialIndex(blocks);
        }
        loaded = true;
    }

    private static SpatialBounds readBounds(DataInputStream in) throws IOException {
        double minX = in.readDouble(), minY = in.readDouble(), minZ = in.readDouble();
        double maxX = in.readDouble(), maxY = in.readDouble(), maxZ = in.readDouble();
        return (minX > maxX) ? new SpatialBounds() : SpatialBounds.fromXYZ(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** @return True once the header is read */
    synchronized boolean b() {
        return loaded;
    }

    /** @return The model definitions */
    ModelDefinition[] e() {
        return models.clone();
    }

    /** @return Position of a model id among the models, -1 when unknown */
    int a(long modelId) {
        for (int i = 0; i < models.length; i++)
            if (models[i].getId() == modelId)
                return i;
        return -1;
    }

    /** @return Definition of the model at a position */
    ModelDefinition a(int modelIndex) {
        return models[modelIndex];
    }

    /** @return Object count of the model at a position */
    long b(int modelIndex) {
        return objectCounts[modelIndex];
    }

    /** @return Bounds of the model at a position */
    SpatialBounds c(int modelIndex) {
        return bounds[modelIndex].copy();
    }

    /** @return Blocks of the model at a position */
    BlockSpatialIndex d(int modelIndex) {
        return spatialIndexes[modelIndex];
    }

    /** @return True to read unreadable blocks as empty ones */
    boolean isLenient() {
        return lenient;
    }

    /**
     * Gets the attribute index; its tables are read from the file itself, so a file that is not
     * local has none to use.
     *
     * @return The index, or null when the file has none or is not local
     * @throws Exception If the index cannot be read
     */
    synchronized DataSetIndex f() throws Exception {
        if (indexOffset == 0 || !FileSystem.isLocalFile(fileName))
            return null;
        if (attributeIndex == null) {
            input.seek(indexOffset);
            DataInputStream in = new DataInputStream(new BufferedInputStream(new ItemInputStream(input), 8192));
            ModelIndex[] indexes = new ModelIndex[in.readInt()];
            for (int m = 0; m < indexes.length; m++) {
                long modelId = in.readLong();
                int blockCount = in.readInt();
                int count = in.readInt();
                String[] setNames = new String[count];
                String[] names = new String[count];
                long[] offsets = new long[count];
                for (int a = 0; a < count; a++) {
                    setNames[a] = in.readUTF();
                    names[a] = in.readUTF();
                    offsets[a] = in.readLong();
                }
                indexes[m] = new ModelIndex(modelId, blockCount, setNames, names, offsets);
            }
            attributeIndex = new DataSetIndex(indexes);
        }
        return attributeIndex;
    }

    /**
     * Opens the file for reading the value tables of the attribute index; the caller closes it.
     *
     * @return The file
     * @throws IOException If it cannot be opened
     */
    RandomAccessFile g() throws IOException {
        return new RandomAccessFile(FileSystem.processLocalFileName(fileName), "r");
    }

    /**
     * Reads the data of a block, inflated.
     *
     * @param block The block
     * @return The objects of the block as binary data objects
     * @throws Exception If the block cannot be read
     */
    synchronized byte[] readBlock(BlockDefinition block) throws Exception {
        byte[] data = new byte[block.getLength()];
        input.seek(block.getOffset());
        input.readBytes(data, 0, data.length);
        if ((flags & FLAG_COMPRESSED) == 0)
            return data;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buffer = new byte[65536];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IOException("FileFormatReader : Block " + block.a() + " of '" + fileName + "' is truncated");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("FileFormatReader : Block " + block.a() + " of '" + fileName + "' is damaged", e);
        } finally {
            inflater.end();
        }
    }

    /**
     * Closes the input.
     *
     * @throws IOException If closing fails
     */
    synchronized void c() throws IOException {
        if (input != null)
            input.close();
    }
}
