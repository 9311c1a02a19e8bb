package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.message.Message;

import java.io.File;

import org.w3c.dom.Document;

/**
 * DataFile Class.
 */
final class XMLDataFile {

    /**
     * Path of file.
     */
    private String path;

    /**
     * DataKey of file.
     */
    private DataKey dataKey;

    /**
     * Open the file specified by path, and read data in the file or initialize
     * data depends on tag.
     *
     * @param tag  String
     * @param path String
     * @return DataFile
     */
    static XMLDataFile open(String tag, String path) {
        // A null path yields null rather than a file, so callers must check the result.
        if (path == null) {
            return null;
        }

        File file = new File(path);
        if (file.exists()) {
            try {
                Document document = XMLDocuments.readDocument(path);
                // The first child of the document is converted to the stored DataKey.
                DataKey dataKey = DataKeyStoreXML.asDataKey(document.getFirstChild());
                return new XMLDataFile(path, dataKey);
            } catch (Exception e) {
                // After a read error null is returned, so the existing file is never replaced
                // by a fresh key.
                Message.printError("DataFile", e, "Error while reading file");
                return null;
            }
        }

        File pre = new File(file.getParent());
        // Parent directories are created here so a later save() can write the file.
        pre.mkdirs();
        return new XMLDataFile(tag, path);
    }

    /**
     * Constructor of DataFile.
     *
     * @param tag  String
     * @param path String
     */
    XMLDataFile(String tag, String path) {
        this(path, new DataKey(tag, ""));
    }

    /**
     * Constructor of DataFile.
     *
     * @param path    String
     * @param dataKey DataKey
     */
    private XMLDataFile(String path, DataKey dataKey) {
        this.path = path;
        this.dataKey = dataKey;
    }

    /**
     * Getter of path.
     *
     * @return String
     */
    final String getPath() {
        return path;
    }

    /**
     * Getter of dataKey.
     *
     * @return DataKey
     */
    final DataKey getDataKey() {
        return dataKey;
    }

    /**
     * Save File.
     */
    final void save() {
        try {
            Document document = DataKeyStoreXML.asDocument(dataKey);
            XMLDocuments.writeDocument(document, path, true);
        } catch (Exception e) {
            // Errors are only reported, never thrown, so a caller cannot tell that a save failed.
            Message.printError("DataFile", e, "Error while reading file");
        }
    }

}
