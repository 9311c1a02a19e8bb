package com.torvibex.orbitx.driver.ovf;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MLong;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Reads and writes OVF vector files: models of objects with their definitions. Versions 1 to 3
 * hold the header and the models; version 4 adds a model table (see {@link OVFFileWriter4}).
 */
public final class OVFFile {

    private OVFFile() {}

    /**
     * Reads the models of an OVF file.
     *
     * @param fileName The file
     * @return The models, or null when the file does not exist
     * @throws Exception If the file is invalid or the license type does not allow opening it
     */
    public static Model[] readFile(String fileName) throws Exception {
        if (!FileSystem.exists(fileName))
            return null;
        byte[] content = FileSystem.readFile(fileName);
        return OVFFileReader.readFileFromInput("ovf", new ByteArrayInput(content, 0, content.length, fileName));
    }

    /**
     * Reads the header of an OVF file.
     *
     * @param fileName The file
     * @return The header (an {@link OVFHeader4} for version 4), or null when the file does not exist
     * @throws Exception If the file is not an OVF file
     */
    public static OVFHeader2 readHeader(String fileName) throws Exception {
        if (!FileSystem.exists(fileName))
            return null;
        // The version and model count of the first bytes give the size of a version 4 model table.
        byte[] start = FileSystem.readFilePart(fileName, 0, OVFHeader2.SIZE);
        int size = OVFHeader2.SIZE;
        if (start.length == OVFHeader2.SIZE && start[4] == 0 && start[5] == 4)
            size += OVFHeader4.ENTRY_SIZE * Math.max(0, ByteBuffer.wrap(start).getInt(8));
        byte[] header = (size == OVFHeader2.SIZE) ? start : FileSystem.readFilePart(fileName, 0, size);
        return OVFFileReader.readHeader(new ByteArrayInput(header, 0, header.length, fileName));
    }

    /**
     * Gets the version of an OVF file.
     *
     * @param fileName The file
     * @return The version, 1 to 4
     * @throws Exception If the file is missing or is not an OVF file
     */
    public static int getVersion(String fileName) throws Exception {
        return existingHeader(fileName).getVersion();
    }

    /**
     * Gets the license type of the product that wrote an OVF file.
     *
     * @param fileName The file
     * @return The license type
     * @throws Exception If the file is missing or is not an OVF file
     */
    public static int getLicenseType(String fileName) throws Exception {
        return existingHeader(fileName).getLicenseType();
    }

    /**
     * Tells whether the license type of the running product allows opening an OVF file.
     *
     * @param fileName The file
     * @return True if it may be opened
     * @throws Exception If the file is missing or is not an OVF file
     */
    public static boolean hasValidLicenseType(String fileName) throws Exception {
        return Resources.isOpenAllowed(fileName, getLicenseType(fileName), false);
    }

    private static OVFHeader2 existingHeader(String fileName) throws Exception {
        OVFHeader2 header = readHeader(fileName);
        if (header == null)
            throw new RuntimeException("OVFFile : File '" + fileName + "' not found");
        return header;
    }

    /**
     * Writes models to an OVF file, replacing it.
     *
     * @param fileName The file
     * @param version Format version, 1 to 4
     * @param polysDegree True to write paths and areas with straight lines only
     * @param hiders True to keep the objects without spatial object
     * @param auxData True to keep the attribute sets the model definitions do not declare
     * @param models The models
     * @throws Exception If the file cannot be written
     */
    public static void writeFile(String fileName, int version, boolean polysDegree, boolean hiders, boolean auxData, Model[] models)
            throws Exception {
        writeFile(fileName, version, polysDegree, hiders, auxData, false, models);
    }

    /**
     * Writes models to an OVF file, replacing it, and keeping the former file as "NAME.bak" when
     * asked.
     *
     * @param fileName The file
     * @param version Format version, 1 to 4
     * @param polysDegree True to write paths and areas with straight lines only
     * @param hiders True to keep the objects without spatial object
     * @param auxData True to keep the attribute sets the model definitions do not declare
     * @param backup True to keep the former file as a backup
     * @param models The models
     * @throws Exception If the file cannot be written
     */
    public static void writeFile(String fileName, int version, boolean polysDegree, boolean hiders, boolean auxData, boolean backup,
            Model[] models) throws Exception {
        if (version < 1 || version > 4)
            throw new RuntimeException("OVFFile : Cannot write OVF version " + version);

        if (backup && FileSystem.exists(fileName)) {
            String backupFile = fileName + ".bak";
            if (FileSystem.exists(backupFile))
                FileSystem.deleteFile(backupFile);
            if (!FileSystem.renameFile(fileName, backupFile))
                throw new RuntimeException("OVFFile : Failed to keep '" + fileName + "' as '" + backupFile + "'");
        }

        if (version == 4) {
            OVFFileWriter4.writeFile(fileName, version, polysDegree, hiders, auxData, models);
            return;
        }

        // Versions 1 to 3: the header then the models, through a ".part" file renamed at the end.
        String tempFile = fileName + ".part";
        DataSetUnit dataSet = DataSetUnit.fromName(fileName, models, null);
        ModelDefinition[] definitions = dataSet.getModelDefinitions();
        int flags = 0;
        if (hiders)
            flags |= OVFHeader1.FLAG_HIDERS;
        if (auxData)
            flags |= OVFHeader1.FLAG_AUX_DATA;
        flags = OVFHeader1.a(flags);

        OutputStream stream = new BufferedOutputStream(FileSystem.openOutputStream(tempFile), 16384);
        try {
            OutputStreamWrapper out = new OutputStreamWrapper(stream, tempFile);
            out.write('O');
            out.write('V');
            out.write('F');
            out.write('!');
            out.write((version >> 8) & 255);
            out.write(version & 255);
            out.write((flags >> 8) & 255);
            out.write(flags & 255);
            out.writeInt(definitions.length);
            for (ModelDefinition definition : definitions)
                ModelWriter4.a(out, dataSet, definition, polysDegree, hiders, auxData, new MLong(0));
        } finally {
            stream.close();
        }

        if (FileSystem.exists(fileName))
            FileSystem.deleteFile(fileName);
        if (!FileSystem.renameFile(tempFile, fileName))
            throw new RuntimeException("OVFFile : Failed to rename file '" + tempFile + "' to '" + fileName + "'");
        Message.print("OVFFile", "Created file '" + fileName + "' version " + version);
    }
}
