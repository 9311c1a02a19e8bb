package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.ByteArrayOutput;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Where the models of an annotation dataset are kept: an annotation file (.oaf) or an attribute
 * of an object (see {@link AttributeLink}).
 * <p>
 * An annotation file starts with the text line "ORBIT-ANNOTATIONS 1 crs" (crs is "-" when
 * unknown), followed by the models written as binary data objects. Models that are not the five
 * annotation models (an older layout) are converted by {@link LegacyReader}.
 */
public final class AnnotationStorage {

    /* First word of the header line of annotation files. */
    private static final String HEADER = "ORBIT-ANNOTATIONS";

    /* Version of the file layout. */
    private static final int VERSION = 1;

    /* The file, null for a storage that has not been saved yet; null too for an attribute. */
    private final String fileName;
    /* The attribute, null for a file. */
    private final AttributeLink link;
    /* The CRS of the annotation coordinates, null while unknown. */
    private String crs;
    /* True once the header of the file was read. */
    private boolean headerRead;

    private AnnotationStorage(String fileName, AttributeLink link) {
        this.fileName = fileName;
        this.link = link;
    }

    /**
     * @param fileName An annotation file, null for annotations that are not saved yet
     * @return the storage of the file
     */
    public static AnnotationStorage linkToFile(String fileName) {
        return new AnnotationStorage(fileName, null);
    }

    /**
     * @param link The attribute holding the annotations
     * @return the storage of the attribute
     */
    public static AnnotationStorage linkToAttribute(AttributeLink link) {
        if (link == null) {
            throw new IllegalArgumentException("AnnotationStorage : Cannot link to a null attribute");
        }
        return new AnnotationStorage(null, link);
    }

    /** @return the annotation file, null for an attribute or an unsaved storage */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the CRS of the annotation coordinates: the CRS of the file, or of the dataset of the
     * attribute; null while unknown
     */
    public String getCRS() {
        if (crs != null) {
            return crs;
        }
        if (link != null) {
            I_DataSet dataSet = link.getDataSet();
            if (dataSet != null) {
                try {
                    crs = dataSet.getDataSetDescription().getCRS();
                } catch (Exception e) {
                    Message.printError("AnnotationStorage", e, "Error while getting the CRS of " + link.getDataSetName());
                }
            }
            return crs;
        }
        if (!headerRead && fileName != null && new File(fileName).exists()) {
            try {
                readFile();
            } catch (Exception e) {
                Message.printError("AnnotationStorage", e, "Error while reading the header of " + fileName);
            }
        }
        return crs;
    }

    /**
     * Set the CRS of the annotation coordinates, for a storage that does not know it yet.
     */
    public void setCRS(String crs) {
        this.crs = crs;
    }

    /**
     * @return the label of the annotations: the label of the attribute, or the file name without
     * folder and extension
     */
    public String getLabel() {
        if (link != null) {
            try {
                return link.getLabel();
            } catch (Exception e) {
                Message.printError("AnnotationStorage", e, "Error while reading the annotation label");
                return "";
            }
        }
        return fileName == null ? "" : Files.trimPathAndExtension(fileName);
    }

    /** @return true when the label can be changed (only the label of an attribute can) */
    public boolean isLabelEditable() {
        return link != null && !link.isReadOnly();
    }

    /** @return true when the annotations cannot be saved here */
    public boolean isReadOnly() {
        if (link != null) {
            return link.isReadOnly();
        }
        if (fileName == null) {
            return false;
        }
        File file = new File(fileName);
        return file.exists() && !file.canWrite();
    }

    /**
     * @return the object whose attribute holds the annotations, null for a file; its own drawing
     * is hidden while the annotations are shown
     */
    public ObjectReference getStorageObject() {
        return link == null ? null : link.getObjectReference();
    }

    /**
     * Read the models for the view of an annotation group.
     *
     * @return the five annotation models, null when nothing is stored
     */
    public Model[] getModels(AnnotationFunctionGroup group) throws Exception {
        return getModels(group.getManager().getViewDefinition());
    }

    /**
     * Read the models; models of an older layout are converted for the given view.
     *
     * @return the five annotation models, null when nothing is stored
     */
    public Model[] getModels(ViewDefinition view) throws Exception {
        Model[] models = link != null ? link.getModels() : readFile();
        if (models == null || models.length == 0) {
            return null;
        }
        return LegacyReader.isLegacy(models) ? LegacyReader.readModels(models, view) : models;
    }

    /**
     * Store the models.
     */
    public void setModels(Model[] models) throws Exception {
        if (isReadOnly()) {
            throw new IllegalStateException("AnnotationStorage : The annotations are read-only");
        }
        if (link != null) {
            link.setModels(models);
            return;
        }
        if (fileName == null) {
            throw new IllegalStateException("AnnotationStorage : The annotations have no file yet");
        }
        String header = HEADER + " " + VERSION + " " + (crs == null ? "-" : crs) + "\n";
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutput output = new ByteArrayOutput(new byte[4096], "annotations");
        BinaryWriter writer = new BinaryWriter(0, output);
        writer.writeObjects(models);
        byte[] content = new byte[headerBytes.length + output.getPosition()];
        System.arraycopy(headerBytes, 0, content, 0, headerBytes.length);
        System.arraycopy(output.getBuffer(), 0, content, headerBytes.length, output.getPosition());
        Files.writeFile(fileName, content);
        headerRead = true;
    }

    /* The models of the file, null when there is no file; the CRS is taken from its header. */
    private Model[] readFile() throws Exception {
        if (fileName == null || !new File(fileName).exists()) {
            return null;
        }
        byte[] content = FileSystem.readFile(fileName);
        int end = 0;
        while (end < content.length && content[end] != '\n') {
            end++;
        }
        String[] header = Strings.split(new String(content, 0, end, StandardCharsets.UTF_8).trim(), " ");
        if (end >= content.length || header.length < 3 || !HEADER.equals(header[0])) {
            throw new IllegalArgumentException("AnnotationStorage : '" + fileName + "' is no annotation file");
        }
        headerRead = true;
        if (crs == null && !"-".equals(header[2])) {
            crs = header[2];
        }
        int start = end + 1;
        ByteArrayInput input = new ByteArrayInput(content, start, content.length - start, "annotations");
        I_DataObject[] objects = new BinaryReader(input).readObjects();
        if (objects == null) {
            return null;
        }
        Model[] models = new Model[objects.length];
        for (int i = 0; i < objects.length; i++) {
            models[i] = (Model) objects[i];
        }
        return models;
    }
}
