package com.torvibex.plugin.wsc.util;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.message.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class defines utility methods for XML documents.
 *
 */
public final class XMLUtil {

    /**
     * Prevents from constructor calls.
     */
    private XMLUtil() {
        // Do nothing
    }

    /**
     * Gets all the children elements from this node.
     *
     * @param element Root element.
     * @return The children elements.
     */
    public static Element[] getAllChildren(final Element element) {
        // A null name means no name filter, so every child element is returned.
        return XMLDocuments.getChildren2(element, null);
    }

    /**
     * Gets the prefix from a qualified name.
     *
     * @param qualifiedName Qualified name.
     * @return The prefix part, or null if there is no prefix part.
     */
    public static String getPrefix(final String qualifiedName) {
        // Only the first colon counts: "gml:Point" gives "gml", "Point" gives null and ":x" gives
        // "". qualifiedName must not be null.
        int colon = qualifiedName.indexOf(':');
        if (colon >= 0) {
            return qualifiedName.substring(0, colon);
        } else {
            return null;
        }
    }

    /**
     * Strips the prefix from a qualified name.
     *
     * @param qualifiedName Qualified name.
     * @return The name part without the prefix.
     */
    public static String stripPrefix(String qualifiedName) {
        // "wfs:FeatureType" becomes "FeatureType", and a name without a colon is returned
        // unchanged. qualifiedName must not be null.
        int colon = qualifiedName.indexOf(':');
        if (colon >= 0) {
            qualifiedName = qualifiedName.substring(colon + 1);
        }
        return qualifiedName;
    }

    /**
     * Tests if two qualified names have the same name part.
     *
     * @param qualifiedName1 Qualified name 1.
     * @param qualifiedName2 Qualified name 2.
     * @return The result of the test.
     */
    public static boolean sameName(final String qualifiedName1, final String qualifiedName2) {
        // Null on either side is never a match, even when both are null.
        if (qualifiedName1 == null) {
            return false;
        }
        if (qualifiedName2 == null) {
            return false;
        }

        // Prefixes and case are both ignored, so "gml:Point" matches "Point" and "POINT". This is
        // looser than getChildren, which is case sensitive and keeps prefixes.
        return stripPrefix(qualifiedName1).equalsIgnoreCase(stripPrefix(qualifiedName2));
    }

    /**
     * Gets the children elements from the specified parent.
     *
     * <p>
     * This methods is not namespace aware : only the qualified name is used.
     * <br>It is case sensitive.
     *
     * @param element Root element.
     * @param qualifiedName Qualified name of the child elements (all children if null).
     * @return The children elements.
     */
    public static Element[] getChildren(final Element element, final String qualifiedName) {
        return XMLDocuments.getChildren2(element, qualifiedName);
    }

    /**
     * Gets the children element from the specified parent.
     *
     * <p>
     * This methods is not namespace aware : only the qualified name is used.
     * <br>It is case sensitive.
     *
     * @param element Root element.
     * @param qualifiedName Qualified name of the child element.
     * @return The specified child element, or null if the searched element was not found.
     */
    public static Element getChild(final Element element, final String qualifiedName) {
        // The first match in document order is returned, and later elements with the same name are
        // ignored.
        Element[] matchingChildren = getChildren(element, qualifiedName);
        if (matchingChildren.length == 0) {
            return null;
        } else {
            return matchingChildren[0];
        }
    }

    /**
     * Gets the child element value from the specified parent.
     *
     * <p>
     * This methods is not namespace aware : only the qualified name is used.
     * <br>It is case sensitive.
     *
     * <p>
     * Caution : the 'trim' method is applied.
     * <br>What should be done if an element value is a group of lines ? It should be protected by a CData container.
     *
     * @param element Root element.
     * @param qualifiedName Qualified name of the child element.
     * @return The specified child element value, or null if the element was not found, or the element has no producing node.
     */
    public static String getChildValue(final Element element, final String qualifiedName) {
        String value = XMLDocuments.getChildValue(element, qualifiedName, null);
        if (value != null) {
            // A missing value stays null and is not trimmed, so callers can tell a missing element
            // from an empty one.
            value = Strings.trim(value);
        }
        return value;
    }

    /**
     * Gets the child elements value from the specified parent.
     *
     * <p>
     * This methods is not namespace aware : only the qualified name is used.
     * <br>It is case sensitive.
     *
     * <p>
     * Caution : the 'trim' method is applied.
     * <br>What should be done if an element value is a group of lines ? It should be protected by a CData container.
     *
     * @param element Root element.
     * @param qualifiedName Qualified name of the child element.
     * @return The matching children elements values, as a string (possibly empty).
     */
    public static String[] getChildValues(final Element element, final String qualifiedName) {
        String[] values = XMLDocuments.getChildValues(element, qualifiedName);
        for (int i = 0; i < values.length; i++) {
            // Values are trimmed in place, in the array returned by XMLDocuments.
            values[i] = Strings.trim(values[i]);
        }
        return values;
    }

    /**
     * Gets the element value as a string.
     *
     * <p>
     * Caution : the 'trim' method is applied.
     * <br>What should be done if an element value is a group of lines ? It should be protected by a CData container.
     *
     * @param element Element.
     * @param defaultValue Default value.
     * @return The element value.
     */
    public static String getValue(final Element element, final String defaultValue) {
        String value = XMLDocuments.getValue(element, defaultValue);
        // Any non-null result is trimmed, including a default value that comes back.
        if (value != null) {
            value = Strings.trim(value);
        }
        return value;
    }

    /**
     * Gets an attribute value as a string.
     *
     * @param element Element.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value, in the case where the attribute does not exist.
     * @return The attribute value.
     */
    public static String getAttribute(final Element element, final String qualifiedName, final String defaultValue) {
        String value = XMLDocuments.getAttributeValue(element, qualifiedName, defaultValue);
        // Any non-null result is trimmed, including a returned default. A value of "  x  "
        // therefore comes back as "x".
        if (value != null) {
            value = Strings.trim(value);
        }
        return value;
    }

    /**
     * Gets an attribute value as a boolean.
     *
     * @param element Element.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value.
     * @return The boolean attribute value.
     */
    public static boolean getBooleanAttribute(final Element element, final String qualifiedName, final boolean defaultValue) {
        // Reading with a null default lets a missing attribute reach Numbers as null, so the typed
        // default applies there.
        String value = getAttribute(element, qualifiedName, null);
        return Numbers.getBoolean(value, defaultValue);
    }

    /**
     * Gets an attribute value as a double.
     *
     * @param element Element.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value.
     * @return The double attribute value.
     */
    public static double getDoubleAttribute(final Element element, final String qualifiedName, final double defaultValue) {
        // As for the boolean variant, a missing attribute falls through to the double default.
        String value = getAttribute(element, qualifiedName, null);
        return Numbers.getDouble(value, defaultValue);
    }

    /**
     * Gets an attribute value as an integer value.
     *
     * @param element Element.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value.
     * @return The integer attribute value.
     */
    public static int getIntegerAttribute(final Element element, final String qualifiedName, final int defaultValue) {
        // As for the boolean variant, a missing attribute falls through to the integer default.
        String value = getAttribute(element, qualifiedName, null);
        return Numbers.getInteger(value, defaultValue);
    }

    /**
     * Gets an attribute value as a string.
     *
     * @param element Element.
     * @param namespaceURI Namespace URI.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value, in the case where the attribute does not exist.
     * @return The attribute value.
     */
    public static String getAttributeNS(final Element element, final String namespaceURI, final String qualifiedName,
            final String defaultValue) {
        // The match is by namespace URI together with the given name, not by the prefix written in
        // the document. A non-null result is trimmed.
        String value = XMLDocuments.getAttributeValueNS(element, namespaceURI, qualifiedName, defaultValue);
        if (value != null) {
            value = Strings.trim(value);
        }
        return value;
    }

    /**
     * Gets an attribute value as a boolean.
     *
     * @param element Element.
     * @param namespaceURI Namespace URI.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value.
     * @return The boolean attribute value.
     */
    public static boolean getBooleanAttributeNS(final Element element, final String namespaceURI, final String qualifiedName,
            final boolean defaultValue) {
        String value = getAttributeNS(element, namespaceURI, qualifiedName, null);
        return Numbers.getBoolean(value, defaultValue);
    }

    /**
     * Gets an attribute value as a double.
     *
     * @param element Element.
     * @param namespaceURI Namespace URI.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value.
     * @return The double attribute value.
     */
    public static double getDoubleAttributeNS(final Element element, final String namespaceURI, final String qualifiedName,
            final double defaultValue) {
        String value = getAttributeNS(element, namespaceURI, qualifiedName, null);
        return Numbers.getDouble(value, defaultValue);
    }

    /**
     * Gets an attribute value as an integer value.
     *
     * @param element Element.
     * @param namespaceURI Namespace URI.
     * @param qualifiedName Qualified name (case sensitive).
     * @param defaultValue Default value.
     * @return The integer attribute value.
     */
    public static int getIntegerAttributeNS(final Element element, final String namespaceURI, final String qualifiedName,
            final int defaultValue) {
        String value = getAttributeNS(element, namespaceURI, qualifiedName, null);
        return Numbers.getInteger(value, defaultValue);
    }

    /**
     * List the specified node and first level children.
     *
     * @param node Node to list.
     */
    public static void list(final Node node) {
        // Only direct children are listed, not deeper levels. The output goes to the message log.
        Node[] children = XMLDocuments.getChildren(node, null);

        Message.print("XMLUtil", "Listing node '" + XMLDocuments.getNodeName(node) + "' :");
        for (int i = 0; i < children.length; i++) {
            Message.print("XMLUtil", " Node " + i + " : '" + XMLDocuments.getNodeName(children[i]) + "'");
        }
    }

    /**
     * Appends an element namespace aware to the specified node.
     *
     * <p>
     * The prefix definition is appended if required.
     *
     * @param node Parent node.
     * @param namespaceURI Namespace URI.
     * @param qualifiedName Qualified name.
     * @param value Value.
     * @return The created node.
     */
    public static Element appendElementNS(final Node node, final String namespaceURI, final String qualifiedName,
            final String value) {
        // If the namespace is already in scope, the prefix bound to it replaces the caller's
        // prefix. For example, with "gml" bound, "g:Point" is created as "gml:Point".
        String prefix = node.lookupPrefix(namespaceURI);
        Document document = null;
        if (prefix != null) {
            String nameWithoutPrefix = stripPrefix(qualifiedName);
            String qualifiedNameWithPrefix = prefix + ":" + nameWithoutPrefix;

            return XMLDocuments.appendElementNS(node, namespaceURI, qualifiedNameWithPrefix, value);
        }

        // Otherwise the caller's prefix is kept and declared on the document's root element, not
        // on the parent, so the binding is visible everywhere in the document.
        prefix = getPrefix(qualifiedName);
        String qualifiedNameWithPrefix = qualifiedName;
        if (prefix != null) {
            // When the parent is the document itself, no declaration is added, because the new
            // element becomes the root.
            if (!(node instanceof Document)) {
                document = XMLDocuments.getOwnerDocument(node);
                Element rootElement = XMLDocuments.getDocumentElement(document);
                rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, namespaceURI);

                return XMLDocuments.appendElementNS(node, namespaceURI, qualifiedNameWithPrefix, value);
            }
        }

        // A name without a prefix is created as written in namespaceURI, with no declaration
        // added.
        return XMLDocuments.appendElementNS(node, namespaceURI, qualifiedNameWithPrefix, value);
    }

    /**
     * Sets an attribute namespace aware to the specified node.
     *
     * <p>
     * The prefix definition is set into the owner document.
     *
     * @param element Element.
     * @param namespaceURI Namespace URI.
     * @param qualifiedName Qualified name.
     * @param value Value.
     */
    public static void setAttributeNS(final Element element, final String namespaceURI, final String qualifiedName, final String value) {
        // This follows the same rule as appendElementNS: a prefix already bound to the namespace
        // replaces the one in qualifiedName.
        String prefix = element.lookupPrefix(namespaceURI);
        Document document = null;
        if (prefix != null) {
            String nameWithoutPrefix = stripPrefix(qualifiedName);
            String qualifiedNameWithPrefix = prefix + ":" + nameWithoutPrefix;

            element.setAttributeNS(namespaceURI, qualifiedNameWithPrefix, value);
            return;
        }

        prefix = getPrefix(qualifiedName);
        String qualifiedNameWithPrefix = qualifiedName;
        // The caller's prefix is declared on the root element of the owner document before the
        // attribute is set.
        if (prefix != null) {
            document = XMLDocuments.getOwnerDocument(element);
            Element rootElement = XMLDocuments.getDocumentElement(document);
            rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, namespaceURI);

            element.setAttributeNS(namespaceURI, qualifiedNameWithPrefix, value);
            return;
        }

        element.setAttributeNS(namespaceURI, qualifiedNameWithPrefix, value);
    }

    /**
     * Creates a document.
     *
     * @return The new created document.
     * @exception Exception Error while creating the document.
     */
    public static Document newDocument() throws Exception {
        return XMLDocuments.newDocument();
    }

    /**
     * Reads a document from an input stream.
     *
     * @param input Input stream.
     * @return The returned document.
     * @exception Exception Error while reading the document.
     */
    public static Document readDocument(final InputStream input) throws Exception {
        return XMLDocuments.readDocument(input);
    }

    /**
     * Reads a document from a text (UTF-8 encoding).
     *
     * @param text Text in UTF-8, or null.
     * @return The returned document.
     * @exception Exception Error while reading the document.
     */
    public static Document readDocumentText(final String text) throws Exception {
        return XMLDocuments.readDocumentText(text, false);
    }

    /**
     * Reads a document from an URL.
     *
     * @param urlName URL name.
     * @return The new created document.
     * @exception Exception Error while creating the document.
     */
    public static Document readDocument(final String urlName) throws Exception {
        // The connection is opened with default settings, and no headers or timeouts are set here.
        URL url = new URL(urlName);
        URLConnection connection = url.openConnection();
        connection.connect();

        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        Document document;
        try {
            document = readDocument(in);
        } finally {
            in.close();
        }

        return document;
    }

    /**
     * Reads a document from an URL (get method).
     *
     * @param urlName URL name.
     * @param downloader URL downloader.
     * @return The new created document.
     * @exception Exception Error while creating the document.
     */
    public static Document readDocument(final String urlName, final URLDownloader downloader) throws Exception {

        // The whole response is held in memory before parsing. 4096 bytes is only the initial
        // capacity, and the buffer grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        // The empty header and value arrays make this a request with no extra headers.
        String[] headers = {};
        String[] values = {};
        downloader.download(urlName, headers, values, out, null);

        byte[] buffer = out.toByteArray();

        ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        Document document = readDocument(in);
        return document;
    }

    /**
     * Reads a document from an URL (post method).
     *
     * @param urlName URL name.
     * @param postEntity Post entity.
     * @param downloader URL downloader.
     * @return The new created document.
     * @exception Exception Error while creating the document.
     */
    public static Document readDocument(final String urlName, final byte[] postEntity, final URLDownloader downloader) throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        // Headers and values are parallel arrays matched by index, so their lengths must stay
        // equal.
        String[] headers = { "Content-Type" };
        String[] values = { "application/xml" };
        // postEntity must not be null, and its whole length is sent as the body.
        downloader.download(urlName, headers, values, postEntity, postEntity.length, out, null);

        byte[] buffer = out.toByteArray();

        ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        Document document = readDocument(in);
        return document;
    }

    /**
     * Finds the namespace prefix from the namespace URI.
     *
     * @param node Current node.
     * @param namespaceURI Namespace URI.
     * @return The prefix as 'prefix:'.
     */
    public static String findNamespacePrefix(final Element node, final String namespaceURI) {
        // The result is "" when no prefix is bound, so it can always be put in front of a local
        // name. DOM lookupPrefix does not report a default namespace, so that case also gives "".
        String prefix = node.lookupPrefix(namespaceURI);
        if (prefix == null) {
            return "";
        }
        return prefix + ":";
    }

    /**
     * Gets the namespace prefix for the namespace URI, declaring the specified prefix on the root element if none exists.
     *
     * @param node Current node.
     * @param namespaceURI Namespace URI.
     * @param prefix Prefix.
     * @return The prefix as 'prefix:'.
     */
    public static String getNamespacePrefix(final Element node, final String namespaceURI, final String prefix) {
        // When no prefix is bound, the given prefix is declared on the root element. Later lookups
        // from any node of the document then find it and reuse it.
        String name = node.lookupPrefix(namespaceURI);
        if (name == null) {
            Document document = XMLDocuments.getOwnerDocument(node);
            Element rootElement = XMLDocuments.getDocumentElement(document);
            rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, namespaceURI);

            name = prefix;
        }
        return name + ":";
    }
}
