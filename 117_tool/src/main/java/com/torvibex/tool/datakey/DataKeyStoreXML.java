package com.torvibex.tool.datakey;

import com.torvibex.tool.XMLDocuments;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores DataKey trees as XML: a key is an element named by the key, its value is the element
 * text and its children are child elements. A null value is marked with the attribute
 * null="true". A file written with one key has that key as document element; more keys are
 * placed under a "DataKeys" element. Reading returns the children of the document element.
 */
public class DataKeyStoreXML extends DataKeyStore {
    /** Document element of files holding more than one key. */
    private static final String ROOT_NAME = "DataKeys";
    private static final String NULL_ATTRIBUTE = "null";

    /**
     * Creates an XML store.
     */
    public DataKeyStoreXML() {
        super();
    }

    /**
     * Converts a document or element to a key; a document gives its document element.
     * @param node the document or element
     * @return the key
     */
    public static DataKey asDataKey(Node node) {
        Element element = (node.getNodeType() == Node.DOCUMENT_NODE) ? ((Document) node).getDocumentElement() : (Element) node;
        DataKey key = new DataKey(element.getTagName(), null);
        StringBuilder text = new StringBuilder();
        boolean hasChildElements = false;
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                key.addChild(asDataKey(child));
                hasChildElements = true;
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        if (!"true".equals(element.getAttribute(NULL_ATTRIBUTE))) {
            // Text around child elements is layout; the text of a leaf is kept as written.
            key.setValue(hasChildElements ? text.toString().trim() : text.toString());
        }
        return key;
    }

    /**
     * Creates a document whose document element is the key.
     * @param key the key
     * @return the document
     * @throws Exception when the document cannot be created
     */
    public static Document asDocument(DataKey key) throws Exception {
        Document document = XMLDocuments.newDocument();
        Element element = document.createElement(key.getName());
        document.appendChild(element);
        appendToElement(element, key);
        return document;
    }

    /**
     * Adds the value and the children of a key to an element; the key's own name is not used.
     * @param element the element
     * @param key the key
     */
    public static void appendToElement(Element element, DataKey key) {
        Document document = element.getOwnerDocument();
        if (key.getValue() == null) {
            element.setAttribute(NULL_ATTRIBUTE, "true");
        } else if (key.getValue().length() > 0) {
            element.appendChild(document.createTextNode(key.getValue()));
        }
        for (int i = 0; i < key.getChildCount(); i++) {
            DataKey child = key.getChildAt(i);
            Element childElement = document.createElement(child.getName());
            element.appendChild(childElement);
            appendToElement(childElement, child);
        }
    }

    @Override
    public void writeToStream(OutputStream out, String title, DataKey[] keys) throws Exception {
        Document document = XMLDocuments.newDocument();
        if (title != null) {
            document.appendChild(document.createComment(" " + title.replace("--", "- -") + " "));
        }
        if (keys.length == 1) {
            Element element = document.createElement(keys[0].getName());
            document.appendChild(element);
            appendToElement(element, keys[0]);
        } else {
            Element root = document.createElement(ROOT_NAME);
            document.appendChild(root);
            for (DataKey key : keys) {
                Element element = document.createElement(key.getName());
                root.appendChild(element);
                appendToElement(element, key);
            }
        }
        XMLDocuments.writeDocument(document, out, true);
    }

    @Override
    protected DataKey readRoot(InputStream in, String description) throws Exception {
        return asDataKey(XMLDocuments.readDocument(in));
    }
}
