package com.torvibex.orbitx.driver.ovf;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.itemio.ItemInputStream;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads OVF files of versions 1 to 4 (see {@link OVFHeader2}, {@link OVFHeader4} and
 * {@link ModelWriter4} for the layout).
 */
public final class OVFFileReader {

    private OVFFileReader() {}

    /**
     * Reads the header of an OVF file, with the model table for version 4.
     *
     * @param input Input at the start of the file
     * @return The header
     * @throws Exception If the input is not an OVF file of a known version
     */
    static OVFHeader2 readHeader(ItemInput input) throws Exception {
        DataInputStream in = new DataInputStream(new ItemInputStream(input));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (magic[0] != 'O' || magic[1] != 'V' || magic[2] != 'F' || magic[3] != '!')
            throw new RuntimeException("OVFFileReader : '" + input.getDescription() + "' is not an OVF file");
        int version = in.readUnsignedShort();
        int flags = in.readUnsignedShort();
        int modelCount = in.readInt();
        if (version < 1 || version > 4)
            throw new RuntimeException("OVFFileReader : Cannot read OVF version " + version + " of '" + input.getDescription() + "'");
        if (modelCount < 0)
            throw new RuntimeException("OVFFileReader : Invalid model count " + modelCount + " in '" + input.getDescription() + "'");
        if (version < 4)
            return new OVFHeader2(input.getDescription(), version, flags, modelCount);

        // Version 4: the model table.
        long[] ids = new long[modelCount];
        long[] offsets = new long[modelCount];
        long[] lengths = new long[modelCount];
        long[] counts = new long[modelCount];
        SpatialBounds[] bounds = new SpatialBounds[modelCount];
        for (int i = 0; i < modelCount; i++) {
            ids[i] = in.readLong();
            offsets[i] = in.readLong();
            lengths[i] = in.readLong();
            counts[i] = in.readLong();
            double minX = in.readDouble(), minY = in.readDouble(), minZ = in.readDouble();
            double maxX = in.readDouble(), maxY = in.readDouble(), maxZ = in.readDouble();
            // Invalid bounds are stored with a minimum above the maximum.
            bounds[i] = (minX > maxX) ? new SpatialBounds() : SpatialBounds.fromXYZ(minX, minY, minZ, maxX, maxY, maxZ);
        }
        return new OVFHeader4(input.getDescription(), version, flags, ids, offsets, lengths, counts, bounds);
    }

    /**
     * Reads the models of an OVF file. The file may only be opened when the license type it was
     * written with allows it.
     *
     * @param fileType Kind of file, for messages
     * @param input Input at the start of the file; its description names the file
     * @return The models
     * @throws Exception If the file is invalid or the license type does not allow opening it
     */
    public static Model[] readFileFromInput(String fileType, ItemInput input) throws Exception {
        OVFHeader2 header = readHeader(input);
        Resources.isOpenAllowed(input.getDescription(), header.getLicenseType(), true);

        Model[] models = new Model[header.getModelCount()];
        BinaryReader reader = new BinaryReader(input);
        for (int i = 0; i < models.length; i++) {
            ModelDefinition definition = (ModelDefinition) reader.readObject();
            Model model = Model.create(definition);
            int marker;
            while ((marker = input.read()) == 1)
                model.addObject((SpatialInformationObject) reader.readObject(), false);
            if (marker != 0)
                throw (marker < 0) ? new EOFException("OVFFileReader : '" + input.getDescription() + "' ends inside model " + definition.getId())
                        : new IOException("OVFFileReader : Invalid object marker " + marker + " in model " + definition.getId() + " of '" + input.getDescription() + "'");
            if (header instanceof OVFHeader4) {
                OVFHeader4 header4 = (OVFHeader4) header;
                if (header4.getModelId(i) != definition.getId() || header4.getModelObjectCount(i) != model.getObjectCount())
                    throw new IOException("OVFFileReader : Model " + definition.getId() + " of '" + input.getDescription() + "' does not match its model table entry");
            }
            models[i] = model;
        }
        Message.print("OVFFileReader", "Read " + fileType + " version " + header.getVersion() + " '" + input.getDescription() + "' with " + models.length + " models");
        return models;
    }
}
