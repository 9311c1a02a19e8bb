/*
 * Writes models in OVF version 4 format, either to a file through a temporary ".part" file that is
 * renamed at the end, or to an in-memory buffer. The header is written first, followed by a model
 * table that only reserves space, and then each model in order. While the models are written,
 * their id, start offset, byte length, object count and bounds go into arrays that were handed to
 * the header. Once every model is written, the table is written again from the header over the
 * reserved bytes at offset 12, which come right after the 4-byte magic, 2-byte version, 2-byte
 * flags and 4-byte model count.
 */
package com.torvibex.orbitx.driver.ovf;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ByteArrayOutput;
import com.torvibex.tool.itemio.ItemOutput;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.stream.CountedOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

/** OVF file writer, version 4. */

public final class OVFFileWriter4 {
    
    /**
     * Only static methods are used, so no instance is ever created.
     */
    private OVFFileWriter4() {}
    
    /** Writes the model table. */
    
    private static void writeModelTable(ItemOutput out, OVFHeader4 header) throws Exception {
        // Each entry is four longs and six doubles, so 80 bytes per model; for 3 models the table
        // is 240 bytes, starting at offset 12.
        for (int i = 0; i < header.getModelCount(); i++) {
            out.writeLong(header.getModelId(i));
            out.writeLong(header.getModelOffset(i));
            out.writeLong(header.getModelLength(i));
            out.writeLong(header.getModelObjectCount(i));
            SpatialBounds bk = header.getModelBounds(i);

            if (bk.isValid()) {
                out.writeDouble(bk.getMinX());
                out.writeDouble(bk.getMinY());
                out.writeDouble(bk.getMinZ());
                out.writeDouble(bk.getMaxX());
                out.writeDouble(bk.getMaxY());
                out.writeDouble(bk.getMaxZ());
            }
            else {
                // Bounds that are not valid are stored with min 0 and max -1 on every axis, so min
                // is greater than max and readers can tell the box is empty.
                out.writeDouble(0.);
                out.writeDouble(0.);
                out.writeDouble(0.);
                out.writeDouble(-1.);
                out.writeDouble(-1.);
                out.writeDouble(-1.);
            }
        }
    }

    /** Writes the header, the models and the model table. */
    
    private static OVFHeader4 writeHeaderAndModels(ItemOutput out, int version, boolean polysDegree, boolean hiders, boolean auxData, DataSet dataSet, ModelDefinition[] models) throws Exception {
        // MAGIC = OVF!, two bytes for the version
    
        out.write('O');
        out.write('V');
        out.write('F');
        out.write('!');
        // The version is stored big-endian in two bytes, so version 4 becomes the bytes 0 and 4.
        out.write((version >> 8) & 255);
        out.write(version & 255);
        
        int flags = 0;

        // The hiders flag sets the value 2 and auxData adds 4, so both together give 6 before the
        // next step.
        if (hiders)
            flags = 2;

        if (auxData)
            flags |= 4;

        flags = OVFHeader1.a(flags);

        // Flags are also stored high byte first.
        out.write((flags >> 8) & 255);
        out.write(flags & 255);
        
        // Model count

        out.writeInt(models.length);

        // Writes the models

        long[] modelIdValue = new long[models.length];
        long[] modelOffsetValue = new long[models.length];
        long[] modelLengthValue = new long[models.length];
        long[] modelObjectCountValue = new long[models.length];
        SpatialBounds[] modelBoundsValue = new SpatialBounds[models.length];
        
        for (int i = 0; i < models.length; i++)
            modelBoundsValue[i] = new SpatialBounds();

        OVFHeader4 header = new OVFHeader4("dummy", version, flags, modelIdValue, modelOffsetValue, modelLengthValue, modelObjectCountValue, modelBoundsValue);
        out.getOutputPosition();
        // This first table only reserves the right number of bytes; its values are placeholders
        // that are overwritten once the model arrays are filled.
        writeModelTable(out, header);
        
        for (int i = 0; i < models.length; i++) {
            ModelDefinition model = models[i];
            modelIdValue[i] = model.getId();
            // The offset is the stream position just before the model's bytes, so it is an
            // absolute position in the output.
            modelOffsetValue[i] = out.getOutputPosition();
            MLong modelObjectCount = new MLong(0);
            modelBoundsValue[i] = ModelWriter4.a(out, dataSet, model, polysDegree, hiders, auxData, modelObjectCount);
            modelObjectCountValue[i] = modelObjectCount.get();
            // The length is the position after the model minus its start offset.
            modelLengthValue[i] = out.getOutputPosition() - modelOffsetValue[i];
        }

        return header;
    }

    // Public methods

    public static void writeFile(String file, int version, boolean polysDegree, boolean hiders, boolean auxData, DataSet dataSet, ModelDefinition[] models) throws Exception {
        String outFile = file;
        String tempFile = file + ".part";

        // Only version 4 is accepted; any other value fails before the temporary file is created.
        if (version != 4) {
            throw new RuntimeException("OVFFileWriter4 : Cannot write OVF version " + version);
        }
        
        // Writes the header and the models
        
        CountedOutputStream out = new CountedOutputStream(new BufferedOutputStream((FileSystem.openOutputStream(tempFile)),16384));
        OVFHeader4 header;
        try {
            header = writeHeaderAndModels(new OutputStreamWrapper(out, tempFile), version, polysDegree, hiders, auxData, dataSet, models);
            out.flush();
        }
        finally {
            // The stream is closed in the finally block even if writing fails, and the temporary
            // file is then left in place.
            out.close();
        }
        
        // Writes the model table

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        writeModelTable(new OutputStreamWrapper(bout, tempFile, 12), header);
        byte[] b = bout.toByteArray();
        // The real table is patched into the temporary file at offset 12, over the placeholder
        // bytes.
        FileSystem.modifyFile(tempFile, 12, b, 0, b.length);

        // Renames the temp file
        
        if (FileSystem.exists(outFile))
            FileSystem.deleteFile(outFile);

        boolean b1 = FileSystem.renameFile(tempFile, outFile);
        
        // A failed rename raises an error and leaves the finished data in the ".part" file.
        if (!b1)
            throw new RuntimeException("OVFFileWriter4 : Failed to rename file '" + tempFile + "' to '" + outFile + "'");

        Message.print("OVFFileWriter4", "Created file '" + outFile + "'");
    }

    public static void writeFile(String file, int version, boolean polysDegree, boolean hiders, boolean auxData, Model[] models) throws Exception {
        // The models are wrapped in a data set named after the target file, and its model
        // definitions are written.
        DataSetUnit dataSet = DataSetUnit.fromName(file, models, null);
        writeFile(file, version, polysDegree, hiders, auxData, dataSet, dataSet.getModelDefinitions());
    }

    public static void writeBuffer(ByteArrayOutput out, int version, boolean polysDegree, boolean hiders, boolean auxData, Model[] models) throws Exception {
        if (version != 4) {
            throw new RuntimeException("OVFFileWriter4 : Cannot write OVF version " + version);
        }
        ItemOutput _out = out;
        DataSetUnit dataSet = DataSetUnit.fromName("dummy", models, null);
        OVFHeader4 header = writeHeaderAndModels(_out, version, polysDegree, hiders, auxData, dataSet, dataSet.getModelDefinitions());
        
        // Writes the model table
        
        int pos = out.getPosition();
        out.setPosition(12);
        writeModelTable(out, header);
        out.setPosition(pos);
    }
}
