package com.torvibex.tool.asset;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The documents metadata management class.
 */
public class AssetDocuments {

    /** The records element name. */
    private static String recordsElementName = "RECORDS";

    /** The record element name. */
    private static String recordElementName = "RECORD";

    /** The document_id element name. */
    private static String documentIdElementName = "DOCUMENT_ID";

    /** The state element name. */
    private static String stateElementName = "STATE";

    /** The description element name. */
    private static String descriptionElementName = "DESCRIPTION";

    /** The filetype element name. */
    private static String fileTypeElementName = "FILETYPE";

    /** The filepointer element name. */
    private static String filePointerElementName = "FILEPOINTER";

    /** The info element name. */
    private static String infoElementName = "INFO";

    /** The created element name. */
    private static String createdElementName = "CREATED";

    /** The documents metadata. */
    private ArrayList<AssetDocument> documents = new ArrayList<AssetDocument>();

    /** Whether the last read of the documents file failed. */
    private boolean readFailed = false;

    /**
     * Initialize the documents metadata.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     */
    public void updateDocuments(File documentsFile) {

        // Clear current documents list.
        documents.clear();
        readFailed = false;

        // Any exception is logged and swallowed. Since the list was cleared first, a failed read
        // leaves it empty or holding only the records read before the failure.
        try {
            // A null or missing file is not an error; the list just stays empty.
            if (documentsFile != null) {
                Message.print("AssetDocuments", "Path to file with documents = " + documentsFile.getPath());
                if (documentsFile.exists()) {
                    // Get documents.
                    Document document = XMLDocuments.readDocument(documentsFile.getAbsolutePath());
                    if (document != null) {
                        Node mainNode = XMLDocuments.getChild(document, recordsElementName);
                        if (mainNode != null) {
                            Node[] nodes = XMLDocuments.getChildren(mainNode, recordElementName);
                            // Each record becomes one entry, in file order. A record with none of
                            // the known tags still yields an entry with all fields null and an
                            // empty creation date.
                            for (Node node : nodes) {
                                // The document id.
                                String documentId = null;
                                Node[] children = XMLDocuments.getChildren(node, documentIdElementName);
                                if (children != null && children.length > 0) {
                                    // Only the first matching child is read, and further elements
                                    // with the same tag are ignored. The same holds for every
                                    // field below.
                                    documentId = children[0].getTextContent();
                                }
                                // The document state.
                                String state = null;
                                children = XMLDocuments.getChildren(node, stateElementName);
                                if (children != null && children.length > 0) {
                                    state = children[0].getTextContent();
                                }
                                // The document description.
                                String description = null;
                                children = XMLDocuments.getChildren(node, descriptionElementName);
                                if (children != null && children.length > 0) {
                                    description = children[0].getTextContent();
                                }
                                // The document file type.
                                String fileType = null;
                                children = XMLDocuments.getChildren(node, fileTypeElementName);
                                if (children != null && children.length > 0) {
                                    fileType = children[0].getTextContent();
                                }
                                // The document file pointer.
                                String filePointer = null;
                                children = XMLDocuments.getChildren(node, filePointerElementName);
                                if (children != null && children.length > 0) {
                                    filePointer = children[0].getTextContent();
                                }
                                // The document information.
                                String info = null;
                                children = XMLDocuments.getChildren(node, infoElementName);
                                if (children != null && children.length > 0) {
                                    info = children[0].getTextContent();
                                }
                                // Date the document was created.
                                String created = null;
                                children = XMLDocuments.getChildren(node, createdElementName);
                                if (children != null && children.length > 0) {
                                    created = children[0].getTextContent();
                                }
                                // The creation date is the only field given a default, so it is
                                // never null in the loaded list, unlike the other fields.
                                if (created == null) {
                                    created = "";
                                }

                                // Add a new document metadata.
                                documents.add(new AssetDocument(documentId, state, description, fileType, filePointer, info, created));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Message.printError("AssetDocuments", e, "Error while reading documents.");
            readFailed = true;
        }

    }

    /**
     * Write in a XML file the current documents metadata.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     */
    public void storeDocuments(File documentsFile) {

        // Rebuilds the whole file from the in-memory list, so every add or remove call below
        // rewrites all records, not just the changed ones.
        if (documentsFile == null) {
            Message.printError("AssetDocuments", "Can't store the documents file!");

            return;
        }

        // Write failures are logged, not thrown. The in-memory list then differs from the file
        // until the next successful store.
        try {
            Document document = XMLDocuments.newDocument();
            Element recordsElement = XMLDocuments.appendElement(document, recordsElementName, null);

            // Append all document metadata.
            for (int i = 0; i < documents.size(); i++) {
                AssetDocument doc = documents.get(i);

                // Append the record element.
                Element recordElement = XMLDocuments.appendElement(recordsElement, recordElementName, null);

                // Append the document id element.
                XMLDocuments.appendElement(recordElement, documentIdElementName, doc.getDocumentId());

                // Append the document state element.
                XMLDocuments.appendElement(recordElement, stateElementName, doc.getState());

                // Append the document description element.
                XMLDocuments.appendElement(recordElement, descriptionElementName, doc.getDescription());

                // Append the document file type element.
                XMLDocuments.appendElement(recordElement, fileTypeElementName, doc.getFileType());

                // Append the document file pointer element.
                XMLDocuments.appendElement(recordElement, filePointerElementName, doc.getFilePointer());

                // Append the document information element.
                XMLDocuments.appendElement(recordElement, infoElementName, doc.getInfo());

                // Append the document creation date element.
                XMLDocuments.appendElement(recordElement, createdElementName, doc.getCreated());
            }

            // Write the XML file containing document metadata.
            Message.print("AssetDocuments", "Store documents to : " + documentsFile.getPath());
            XMLDocuments.writeDocument(document, documentsFile.getPath(), true);

        }
        catch (Exception e) {
            Message.printError("AssetDocuments", e, "Error while writing documents.");
        }
    }

    /**
     * Get the documents metadata.
     * 
     * @return The documents metadata.
     */
    public ArrayList<AssetDocument> getDocuments() {
        // The live list is returned, not a copy, so changes made through it are written by the
        // next store. removeDocuments replaces the list, so a reference taken before that call no
        // longer tracks this object.
        return documents;
    }

    /**
     * Add a new document metadata and update the corresponding XML file.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     * @param newDocument
     *            The new document metadata to add.
     */
    public void addDocument(File documentsFile, AssetDocument newDocument) {

        // The in-memory list only changes after both checks pass, so a rejected call leaves memory
        // and file untouched. Ids are not checked, so a document with an existing id is kept
        // beside it and both are written.
        if (documentsFile == null) {
            Message.printError("AssetDocuments", "No documents file!");

            return;
        }
        if (newDocument == null) {
            Message.printError("AssetDocuments", "No document to add!");

            return;
        }

        // Add the new document metadata.
        documents.add(newDocument);

        // Update xml file.
        storeDocuments(documentsFile);
    }

    /**
     * Add some documents metadata and update the corresponding XML file.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     * @param newDocuments
     *            The new documents metadata to add.
     */
    public void addDocuments(File documentsFile, ArrayList<AssetDocument> newDocuments) {

        if (documentsFile == null) {
            Message.printError("AssetDocuments", "No documents file!");

            return;
        }
        if (newDocuments == null) {
            Message.printError("AssetDocuments", "No documents to add!");

            return;
        }

        // Add the new documents metadata.
        for (int i = 0; i < newDocuments.size(); i++) {
            AssetDocument newDocument = newDocuments.get(i);
            // Entries are appended as given, including null elements and repeated ids.
            documents.add(newDocument);
        }

        // Update xml file.
        storeDocuments(documentsFile);
    }

    /**
     * Get the document metadata from a document id and remove it from the
     * documents metadata.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     * @param documentId
     *            The document id to remove from the documents metadata.
     */
    public void removeDocument(File documentsFile, String documentId) {

        if (documentsFile == null) {
            Message.printError("AssetDocuments", "No documents file!");

            return;
        }
        if (documentId == null) {
            Message.printError("AssetDocuments", "No deleted document id!");

            return;
        }

        // Remove the document metadata.
        for (int i = 0; i < documents.size(); i++) {
            AssetDocument document = documents.get(i);
            // Stops at the first match, so if several records share the id only the first is
            // removed. With no match the list is unchanged, but the file is still rewritten.
            if (documentId.equals(document.getDocumentId())) {
                documents.remove(i);
                break;
            }
        }

        // Update xml file.
        storeDocuments(documentsFile);
    }

    /**
     * Get the document metadata from some document ids and remove them from the
     * documents metadata.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     * @param documentIds
     *            The document ids to remove from the documents metadata.
     */
    public void removeDocuments(File documentsFile, ArrayList<String> documentIds) {

        if (documentsFile == null) {
            Message.printError("AssetDocuments", "No documents file!");

            return;
        }
        if (documentIds == null) {
            Message.printError("AssetDocuments", "No deleted document ids!");

            return;
        }

        // Remove the documents metadata.
        ArrayList<AssetDocument> docs = new ArrayList<AssetDocument>();
        // Keeps every document whose id is not in the given list. Ids are compared with equals, so
        // an empty id list removes nothing yet still rewrites the file.
        for (int i = 0; i < documents.size(); i++) {
            AssetDocument document = documents.get(i);
            if (!documentIds.contains(document.getDocumentId()))
                docs.add(document);
        }
        documents = docs;

        // Update xml file.
        storeDocuments(documentsFile);
    }

    /**
     * Remove all documents metadata.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     */
    public void removeAllDocuments(File documentsFile) {

        if (documentsFile == null) {
            Message.printError("AssetDocuments", "No documents file!");

            return;
        }

        // Remove all documents metadata.
        documents.clear();

        // Update xml file.
        storeDocuments(documentsFile);
    }

    /**
     * Rename documents metadata from old prefix to new prefix name.
     * 
     * @param documentsFile
     *            The XML file describing the documents metadata.
     * @param oldPrefixName
     *            The old prefix name to change.
     * @param newPrefixName
     *            The new prefix name to set.
     */
    public void renameDocumentsToPrefix(File documentsFile, String oldPrefixName, String newPrefixName) {

        // Read current documents.
        updateDocuments(documentsFile);
        if (readFailed) {
            Message.printError("AssetDocuments", "Can't rename the documents!");

            return;
        }

        // Change documents id.
        for (int i = 0; i < documents.size(); i++) {
            // The list was just reloaded from the file, so in-memory changes not yet stored are
            // discarded before renaming.
            AssetDocument doc = documents.get(i);
            String docId = doc.getDocumentId();
            // With old prefix "a_" and new prefix "b_", id "a_snapshot1" becomes "b_snapshot1".
            // Ids not starting with "a_" keep their value.
            if (docId != null && docId.startsWith(oldPrefixName)) {
                docId = newPrefixName + docId.substring(oldPrefixName.length());
                doc.setDocumentId(docId);
            }
        }

        // Update xml file.
        storeDocuments(documentsFile);
    }
}
