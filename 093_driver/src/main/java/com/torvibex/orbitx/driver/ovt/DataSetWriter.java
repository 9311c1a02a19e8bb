/*
 * Writes a whole dataset into one OVT file in three passes. The first serializes each model
 * definition, gathers its objects, groups them into blocks with makeBlocks and encodes each block
 * with blockData, adding up the header size as it goes. The second lays out the optional attribute
 * index after the block data. The third writes the header, block directory, blocks, index tables
 * and directory, in that order. Every block is encoded in memory before anything is written,
 * because the header holds each block's absolute file offset.
 */
package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.driver.ovf.OVFHeader1;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Deflater;

/**
 * Writes datasets to OVT files (layout in {@link FileFormatReader}). The objects of each model
 * are put in blocks of neighbouring objects: a grid over the model bounds with about one block
 * of objects a cell, cells holding more cut into several blocks; the objects without bounds come
 * last. The number of objects a block is at most the setting "ovt.block.objects" (default 1000).
 */
final class DataSetWriter {

    private DataSetWriter() {}

    /** One block being written: its objects, bounds and data. */
    private static final class Block {
        final ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
        final SpatialBounds bounds = new SpatialBounds();
        byte[] data;
    }

    /**
     * Writes a dataset to an OVT file, replacing it.
     *
     * @param fileName The file
     * @param flags 1 to deflate the blocks, else 0
     * @param dataSet The dataset
     * @param resourceInfo Receives "ModelCount", "ObjectCount", "BlockCount" and "FileSize" of the file
     * @param indexedAttributes Attributes to index, as "set.attribute" (the meta attributes as
     *                          "{MetaAttributes}.{ObjectId}"...), or null for none
     * @throws Exception If the dataset cannot be read or the file written
     */
    static void writeFile(String fileName, int flags, DataSet dataSet, Properties resourceInfo, String[] indexedAttributes) throws Exception {
        // The floor of 1 keeps makeBlocks from dividing by zero and from looping forever on start
        // += 0 when the setting is 0 or negative.
        int maxObjects = Math.max(1, Numbers.getInteger(Settings.get("ovt.block.objects"), 1000));
        boolean compress = (flags & FileFormatReader.FLAG_COMPRESSED) != 0;
        ModelDefinition[] models = dataSet.getModelDefinitions();

        /* The definitions and blocks of every model. */
        byte[][] definitions = new byte[models.length][];
        long[] objectCounts = new long[models.length];
        SpatialBounds[] bounds = new SpatialBounds[models.length];
        ArrayList<ArrayList<Block>> modelBlocks = new ArrayList<ArrayList<Block>>();
        // The fixed header is 20 bytes: magic 4, version 2, flags 2, model count 4 and index
        // offset 8.
        long headerSize = 20;
        long blockCount = 0;
        for (int m = 0; m < models.length; m++) {
            ByteArrayOutputStream definition = new ByteArrayOutputStream();
            new BinaryWriter(1, new OutputStreamWrapper(definition, fileName)).writeObject(models[m]);
            definitions[m] = definition.toByteArray();
            // The objects stay referenced by the blocks in modelBlocks until the method returns,
            // so every model's objects are held in memory at once.
            ArrayList<SpatialInformationObject> objects = readObjects(dataSet, models[m]);
            objectCounts[m] = objects.size();
            bounds[m] = new SpatialBounds();
            for (SpatialInformationObject object : objects)
                bounds[m].add(object.getSpatialObjectBounds());
            ArrayList<Block> blocks = makeBlocks(objects, bounds[m], maxObjects);
            for (Block block : blocks)
                block.data = blockData(block, compress, fileName);
            modelBlocks.add(blocks);
            // Per model: definition length 4, the definition, object count 8, bounds 48 and block
            // count 4, then 64 bytes for each block (bounds 48, object count 4, offset 8, length
            // 4). For example, a 300-byte definition with 3 blocks adds 4+300+8+48+4+192 = 556
            // bytes.
            headerSize += 4 + definitions[m].length + 8 + 48 + 4 + 64L * blocks.size();
            blockCount += blocks.size();
        }

        /* The attribute index tables, placed after the blocks. */
        long position = headerSize;
        // Block data starts right after the header, so this sum is the offset where the index
        // tables begin.
        for (ArrayList<Block> blocks : modelBlocks)
            for (Block block : blocks)
                position += block.data.length;
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        ByteArrayOutputStream directory = new ByteArrayOutputStream();
        long indexOffset = 0;
        // When nothing is indexed, indexOffset stays 0, which readers take as a file without an
        // attribute index.
        if (indexedAttributes != null && indexedAttributes.length > 0) {
            indexOffset = writeIndex(dataSet, models, modelBlocks, indexedAttributes, position, new DataOutputStream(tables),
                    new DataOutputStream(directory));
        }

        /* The file, through a ".part" file renamed at the end. */
        String tempFile = fileName + ".part";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(FileSystem.openOutputStream(tempFile), 65536));
        try {
            out.writeBytes("OVT!");
            out.writeShort(FileFormatReader.VERSION);
            // The flags get the license type bit of the running product, as in OVF headers.
            out.writeShort(OVFHeader1.a(flags & FileFormatReader.FLAG_COMPRESSED));
            out.writeInt(models.length);
            out.writeLong(indexOffset);
            // Offsets are handed out in the same model and block order as the data loop below, so
            // each directory entry points at its own block.
            long offset = headerSize;
            for (int m = 0; m < models.length; m++) {
                out.writeInt(definitions[m].length);
                out.write(definitions[m]);
                out.writeLong(objectCounts[m]);
                writeBounds(out, bounds[m]);
                ArrayList<Block> blocks = modelBlocks.get(m);
                out.writeInt(blocks.size());
                for (Block block : blocks) {
                    writeBounds(out, block.bounds);
                    out.writeInt(block.objects.size());
                    out.writeLong(offset);
                    out.writeInt(block.data.length);
                    offset += block.data.length;
                }
            }
            for (ArrayList<Block> blocks : modelBlocks)
                for (Block block : blocks)
                    out.write(block.data);
            // The tables and the directory go last, in this order, because writeIndex computed
            // their offsets as position plus bytes written before them.
            tables.writeTo(out);
            directory.writeTo(out);
        } finally {
            out.close();
        }
        // The old file is deleted first so the rename does not depend on overwriting an existing
        // target.
        if (FileSystem.exists(fileName))
            FileSystem.deleteFile(fileName);
        if (!FileSystem.renameFile(tempFile, fileName))
            throw new RuntimeException("DataSetWriter : Failed to rename file '" + tempFile + "' to '" + fileName + "'");

        long total = 0;
        for (long count : objectCounts)
            total += count;
        resourceInfo.setProperty("ModelCount", String.valueOf(models.length));
        resourceInfo.setProperty("ObjectCount", String.valueOf(total));
        resourceInfo.setProperty("BlockCount", String.valueOf(blockCount));
        // The size is read after the rename, so it is the length of the finished file.
        resourceInfo.setProperty("FileSize", String.valueOf(FileSystem.getFileLength(fileName)));
        Message.print("DataSetWriter", "Wrote " + total + " objects in " + blockCount + " blocks to '" + fileName + "'");
    }

    /**
     * Gathers every object of a model by draining its iterator; the iterator is closed even when
     * reading fails.
     */
    private static ArrayList<SpatialInformationObject> readObjects(DataSet dataSet, ModelDefinition model) throws Exception {
        ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
        ModelIterator iterator = dataSet.getModelContent(model.getId());
        if (iterator == null)
            throw new RuntimeException("DataSetWriter : Dataset '" + dataSet.getDataSetName() + "' has no model " + model.getId());
        try {
            Model block;
            while ((block = iterator.nextBlock()) != null)
                for (int i = 0; i < block.getObjectCount(); i++)
                    objects.add(block.getObject(i));
        } finally {
            iterator.close();
        }
        return objects;
    }

    /* The blocks of a model: grid cells by object centre, cut at maxObjects, then the objects without bounds. */
    private static ArrayList<Block> makeBlocks(ArrayList<SpatialInformationObject> objects, SpatialBounds modelBounds, int maxObjects) {
        // Grid sizing: with 2500 objects and maxObjects 1000, cells = ceil(2.5) = 3 and side =
        // ceil(sqrt 3) = 2, giving 4 cells. With no objects, side is still 1.
        int cells = (int) Math.ceil(objects.size() / (double) maxObjects);
        int side = Math.max(1, (int) Math.ceil(Math.sqrt(cells)));
        ArrayList<ArrayList<SpatialInformationObject>> grid = new ArrayList<ArrayList<SpatialInformationObject>>();
        for (int i = 0; i < side * side; i++)
            grid.add(new ArrayList<SpatialInformationObject>());
        ArrayList<SpatialInformationObject> unplaced = new ArrayList<SpatialInformationObject>();
        for (SpatialInformationObject object : objects) {
            SpatialBounds b = object.getSpatialObjectBounds();
            // Objects whose bounds are not valid cannot be placed in the grid; they are collected
            // for the last block or blocks.
            if (!b.isValid()) {
                unplaced.add(object);
                continue;
            }
            int ix = cell(b.getCenterX(), modelBounds.getMinX(), modelBounds.getSizeX(), side);
            int iy = cell(b.getCenterY(), modelBounds.getMinY(), modelBounds.getSizeY(), side);
            // Cells are stored row by row, with Y as the row and X as the column.
            grid.get(iy * side + ix).add(object);
        }
        // Appending the unplaced list as a final pseudo-cell makes the objects without bounds come
        // after all grid blocks.
        grid.add(unplaced);
        ArrayList<Block> blocks = new ArrayList<Block>();
        for (ArrayList<SpatialInformationObject> cell : grid) {
            // Empty cells make no block; a cell of 1500 objects with maxObjects 1000 makes two
            // blocks, of 1000 and 500.
            for (int start = 0; start < cell.size(); start += maxObjects) {
                Block block = new Block();
                for (SpatialInformationObject object : cell.subList(start, Math.min(cell.size(), start + maxObjects))) {
                    block.objects.add(object);
                    block.bounds.add(object.getSpatialObjectBounds());
                }
                blocks.add(block);
            }
        }
        return blocks;
    }

    /**
     * Maps a coordinate to a column or row. With min 0, size 100 and side 2, value 75 gives 1.5,
     * so 1. A value at the maximum gives side, which is clamped to side - 1. A size of 0, where
     * all objects share one coordinate, puts everything in cell 0.
     */
    private static int cell(double value, double min, double size, int side) {
        if (size <= 0)
            return 0;
        return Math.min(side - 1, Math.max(0, (int) ((value - min) / size * side)));
    }

    /* The objects of a block as binary data objects, deflated when asked. */
    private static byte[] blockData(Block block, boolean compress, String fileName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new BinaryWriter(1, new OutputStreamWrapper(bytes, fileName)).writeObjects(block.objects.toArray(new SpatialInformationObject[0]));
        if (!compress)
            return bytes.toByteArray();
        // Deflates the whole serialized block in one go; finish() marks the input complete, so the
        // loop below ends once all output is drained.
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(bytes.toByteArray());
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            while (!deflater.finished())
                out.write(buffer, 0, deflater.deflate(buffer));
            return out.toByteArray();
        } finally {
            // end() frees the deflater's native memory, whether or not deflating succeeded.
            deflater.end();
        }
    }

    private static void writeBounds(DataOutputStream out, SpatialBounds bounds) throws Exception {
        // Invalid bounds are written as min 0 and max -1; min above max is what readers take as
        // invalid bounds.
        if (bounds.isValid()) {
            out.writeDouble(bounds.getMinX());
            out.writeDouble(bounds.getMinY());
            out.writeDouble(bounds.getMinZ());
            out.writeDouble(bounds.getMaxX());
            out.writeDouble(bounds.getMaxY());
            out.writeDouble(bounds.getMaxZ());
        } else {
            for (int i = 0; i < 3; i++)
                out.writeDouble(0.);
            for (int i = 0; i < 3; i++)
                out.writeDouble(-1.);
        }
    }

    /**
     * Writes the value tables of the indexed attributes each model declares, then the index
     * directory.
     *
     * @return The offset of the directory
     */
    private static long writeIndex(DataSet dataSet, ModelDefinition[] models, ArrayList<ArrayList<Block>> modelBlocks,
            String[] indexedAttributes, long position, DataOutputStream tables, DataOutputStream directory) throws Exception {
        // The directory lists every model, even a model with no indexed attribute, which gets an
        // attribute count of 0.
        directory.writeInt(models.length);
        for (int m = 0; m < models.length; m++) {
            ModelDefinition model = models[m];
            ArrayList<Block> blocks = modelBlocks.get(m);
            ArrayList<String[]> names = new ArrayList<String[]>();
            ArrayList<Long> offsets = new ArrayList<Long>();
            for (String indexed : indexedAttributes) {
                // The name is split at its last dot. "a.b.c" gives set "a.b" and attribute "c"; a
                // name without a dot gives set "" and the whole text as the attribute.
                int dot = indexed.lastIndexOf('.');
                String setName = indexed.substring(0, Math.max(0, dot));
                String name = indexed.substring(dot + 1);
                boolean meta = ModelDefinition.isMetaAttributeSet(setName);
                AttributeSetDefinition set = model.findAttributeSet(setName);
                // Meta attribute sets are indexed even though the model does not declare them;
                // other entries are skipped unless the model has both the set and the attribute.
                if (!meta && (set == null || set.find(name) == null))
                    continue;
                /* Value text -> blocks holding it. */
                TreeMap<String, TreeSet<Integer>> values = new TreeMap<String, TreeSet<Integer>>();
                for (int b = 0; b < blocks.size(); b++) {
                    for (SpatialInformationObject object : blocks.get(b).objects) {
                        Object[] objectValues = object.getNamedAttributeValues(dataSet, model, setName, name);
                        if (objectValues == null)
                            continue;
                        for (Object value : objectValues) {
                            if (value == null)
                                continue;
                            // Values are keyed by their text and the TreeMap keeps the keys
                            // sorted. Block numbers are positions in this model's block list, the
                            // same index each block gets when the file is read.
                            TreeSet<Integer> valueBlocks = values.get(value.toString());
                            if (valueBlocks == null)
                                values.put(value.toString(), valueBlocks = new TreeSet<Integer>());
                            valueBlocks.add(Integer.valueOf(b));
                        }
                    }
                }
                names.add(new String[] {setName, name});
                // The offset is absolute in the file: the start of the tables plus the bytes
                // already written for earlier tables.
                offsets.add(Long.valueOf(position + tables.size()));
                tables.writeInt(values.size());
                for (Map.Entry<String, TreeSet<Integer>> entry : values.entrySet()) {
                    tables.writeUTF(entry.getKey());
                    tables.writeInt(entry.getValue().size());
                    for (Integer b : entry.getValue())
                        tables.writeInt(b.intValue());
                }
            }
            directory.writeLong(model.getId());
            directory.writeInt(blocks.size());
            directory.writeInt(names.size());
            for (int a = 0; a < names.size(); a++) {
                directory.writeUTF(names.get(a)[0]);
                directory.writeUTF(names.get(a)[1]);
                directory.writeLong(offsets.get(a).longValue());
            }
        }
        // The directory is written directly after the tables, so its offset is the table start
        // plus the total table size.
        return position + tables.size();
    }
}
