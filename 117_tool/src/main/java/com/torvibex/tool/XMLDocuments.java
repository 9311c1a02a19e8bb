package com.torvibex.tool;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.stream.StringBufferOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * This class provides static methods to process XML documents.
 * 
 */
public final class XMLDocuments {

	/**
	 * Gets the node name of the specified node.
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @return The node name of the specified node.
	 */
	public static String getNodeName(final Node node) {
		if (node == null) {
			return null;
		}
		return node.getNodeName();
	}

	/**
	 * Gets the tag name of the specified element.
	 * 
	 * @param element
	 *            An element.
	 * 
	 * @return The tag name of the specified element.
	 */
	public static String getTagName(final Element element) {
		if (element == null) {
			return null;
		}
		return element.getTagName();
	}

	/**
	 * Gets the parent node of the specified node.
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @return The parent node.
	 */
	public static Node getParentNode(final Node node) {
		// node must not be null.
		return node.getParentNode();
	}

	/**
	 * Gets the owner document of the specified node.
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @return The owner document of the specified node.
	 */
	public static Document getOwnerDocument(final Node node) {
		// Checked first because the DOM gives a Document a null owner document.
		if (node instanceof Document) {
			return (Document) node;
		}
		return node.getOwnerDocument();
	}

	/**
	 * Determines if the specified node is a document node (instance of
	 * Document).
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @return <code>true</code> if the specified node is a document node,
	 *         otherwise <code>false</code>.
	 */
	public static boolean isDocumentNode(final Node node) {
		return (node instanceof Document);
	}

	/**
	 * Determines if the specified node is an element node (instance of Element).
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @return <code>true</code> if the specified node is an element node,
	 *         otherwise <code>false</code>.
	 */
	public static boolean isElementNode(final Node node) {
		return (node instanceof Element);
	}

	/**
	 * Determines if the specified node is a text node (instance of Text).
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @return <code>true</code> if the specified node is a text node, otherwise
	 *         <code>false</code>.
	 */
	public static boolean isTextNode(final Node node) {
		return (node instanceof Text);
	}

	/**
	 * Gets the concatenated text values of the specified node and its direct
	 * text children.
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @param separator
	 *            Not used.
	 * 
	 * @return The text content of the specified node (the node itself if it is
	 *         a text node, followed by its direct text children). An empty
	 *         string if no text is specified.
	 */
	public static String getTextValue(final Node node, final String separator) {
		final StringBuilder sb = new StringBuilder();

		if (node instanceof Text) {
			sb.append(((Text) node).getData());
		}

		NodeList list;
		Node child;

		// Only direct text children are collected, and text inside nested elements is not
		// included. A Text node has no children, so its own data is not appended twice. The
		// separator argument is ignored.
		if ((list = node.getChildNodes()) != null) {
			for (int i = 0; i < list.getLength(); i++) {
				if ((child = list.item(i)) instanceof Text) {
					sb.append(((Text) child).getData());
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Determines if the specified node has the specified (local) name. The node
	 * name without namespace prefix is compared.
	 * 
	 * @param node
	 *            A node.
	 * @param name
	 *            The local node name.
	 * 
	 * @return <code>true</code> if the specified node has the specified name
	 *         (the namespace prefix is ignored), otherwise <code>false</code>.
	 */
	public static boolean hasName(final Node node, final String name) {
		String nodeName, localName;
		int pos;

		// Matching is case-insensitive and tries three forms. For "wfs:FeatureCollection",
		// "wfs:featurecollection" matches the full name, and "FeatureCollection" matches through
		// getLocalName on a namespace-aware parse. Without namespace awareness getLocalName is
		// null, so the text after the first colon is compared instead.
		if ((nodeName = node.getNodeName()) != null && nodeName.equalsIgnoreCase(name)) {
			return true;
		} else if ((localName = node.getLocalName()) != null && localName.equalsIgnoreCase(name)) {
			return true;
		} else if ((pos = nodeName.indexOf(":")) > 0 && nodeName.substring(pos + 1).equalsIgnoreCase(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the (first) child node of the specified node with the specified
	 * (slash delimited) name.
	 * 
	 * @param node
	 *            The parent of the searched child node.
	 * @param name
	 *            The (slash delimited) name of the searched child node.
	 * 
	 * @return The child node with the specified name. <code>null</code> if no
	 *         such node can be found.
	 */
	public static Node getChild(final Node node, final String name) {
		Node n = node;
		Node c;
		// Each path segment picks the first matching child, with no backtracking. For "a/b/c", if
		// the first "b" under "a" has no "c", a later "b" sibling is not tried. Any segment that
		// fails to match makes the whole lookup return null.
		final String[] array = Strings.split(name, "/");

		int i = 0;
		while (i < array.length) {
			c = null;
			if (n != null) {
				final NodeList list = n.getChildNodes();
				for (int j = 0; j < list.getLength(); j++) {
					// c is reset to null after each mismatch, so it is non-null after the loop
					// only when a child matched.
					if (hasName(c = list.item(j), array[i])) {
						break;
					}
					c = null;
				}
			}
			if ((n = c) == null) {
				return null;
			}
			i++;
		}
		return n;
	}

	/**
	 * Gets the (first) child element of the specified node with the specified
	 * (slash delimited) name.
	 * 
	 * @param node
	 *            The parent of the searched child element.
	 * @param name
	 *            The (slash delimited) name of the searched child element.
	 * 
	 * @return The child element with the specified name. <code>null</code> if
	 *         no such element can be found.
	 */
	public static Element getChildElement(final Node node, final String name) {
		return (Element) getChild(node, name);
	}

	/**
	 * Gets the attribute value of the specified node.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param name
	 *            The attribute name.
	 * @param dfault
	 *            Will be returned if no attribute was found.
	 * 
	 * @return The attribute value if it exists, otherwise the default value if
	 *         no attribute with the specified name exists.
	 */
	public static String getAttributeValue(final Node node, final String name, final String dfault) {
		final Node n;
		String v;

		// Only elements carry an attribute map. For other node types getAttributes() returns null,
		// so node is expected to be an element.
		if ((n = node.getAttributes().getNamedItem(name)) == null) {
			return dfault;
		}
		if ((v = n.getNodeValue()) == null) {
			return dfault;
		}
		return v;
	}

	/**
	 * Gets the attribute value with the specified namespace URI and local name
	 * of the specified node.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param uri
	 *            The namespace URI.
	 * @param name
	 *            The attribute local name.
	 * @param dfault
	 *            Will be returned if no attribute was found.
	 * 
	 * @return The attribute value if it exists, otherwise the default value if
	 *         no attribute with the specified namespace URI and local name
	 *         exists.
	 */
	public static String getAttributeValueNS(final Node node, final String uri, final String name, final String dfault) {
		final Node n;
		String v;

		// The same element-only rule applies here. The lookup matches on namespace URI and local
		// name, so it needs a namespace-aware document.
		if ((n = node.getAttributes().getNamedItemNS(uri, name)) == null) {
			return dfault;
		}
		if ((v = n.getNodeValue()) == null) {
			return dfault;
		}
		return v;
	}

	/**
	 * Gets the value of the specified node.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param dfault
	 *            Will be returned if no value was found.
	 * 
	 * @return The node value if it exists, otherwise the default value if no
	 *         value exists.
	 */
	public static String getValue(final Node node, final String dfault) {
		final Node n;
		String v;

		// Only the first child's value is used. For <a>x<!--c-->y</a> this gives "x". If the first
		// child is an element its node value is null, so the default is returned.
		if ((n = node.getFirstChild()) == null) {
			return dfault;
		}
		if ((v = n.getNodeValue()) == null) {
			return dfault;
		}
		return v;
	}

	/**
	 * Gets the (first) child of the specified node with the specified name and
	 * (if found) returns the associated value. If no child node with the
	 * specified name exists, the default value is returned.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param name
	 *            The name of the child node.
	 * @param dfault
	 *            Will be returned if no child node with the specified name
	 *            exists, or if no value was found.
	 * 
	 * @return The value of the first child node with the specified name, or the
	 *         default value if no child node with the specified name exists.
	 */
	public static String getChildValue(final Node node, final String name, final String dfault) {
		final Node n;

		if ((n = getChild(node, name)) == null) {
			return dfault;
		}
		return getValue(n, dfault);
	}

	/**
	 * Gets the values of all child nodes with the specified name.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param name
	 *            The name of the child nodes. <code>null</code> returns all
	 *            child nodes.
	 * 
	 * @return The values of all child nodes with the specified name or an empty
	 *         list if no child nodes with the specified name exist.
	 */
	public static String[] getChildValues(final Node node, final String name) {
		final Node[] n;
		// Each missing value becomes "", so the result always has one entry per matching child.
		final String[] vals = new String[(n = getChildren(node, name)).length];

		for (int i = 0; i < n.length; i++) {
			vals[i] = getValue(n[i], "");
		}
		return vals;
	}

	/**
	 * Gets the child nodes of the specified node with the specified name.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param name
	 *            The name of the child nodes. <code>null</code> returns all
	 *            child nodes.
	 * 
	 * @return The child nodes with the specified name or an empty list if no
	 *         child nodes with the specified name exist.
	 */
	public static Node[] getChildren(final Node node, final String name) {
		if (node == null) {
			throw new IllegalArgumentException("XMLDocuments : The node is null");
		}
		final List<Node> list = new ArrayList<Node>();
		final NodeList nodelist;
		Node n;

		if ((nodelist = node.getChildNodes()) != null) {
			for (int i = 0; i < nodelist.getLength(); i++) {
				n = nodelist.item(i);
				if (name == null || hasName(n, name)) {
					list.add(n);
				}
			}
		}
		return list.toArray(new Node[0]);
	}

	/**
	 * Gets the child elements of the specified node with the specified name.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param name
	 *            The name of the child elements. <code>null</code> returns all
	 *            child elements.
	 * 
	 * @return The child elements with the specified name or an empty list if no
	 *         child elements with the specified name exist.
	 */
	public static Element[] getChildren2(final Node node, final String name) {
		// Two passes over the same filtered children let the result array be sized exactly. A null
		// name returns every child element.
		final Node[] children = getChildren(node, name);
		int countElements = 0;

		for (final Node child : children) {
			if (child instanceof Element) {
				countElements++;
			}
		}
		final Element[] elements = new Element[countElements];
		int idxElement = 0;

		for (final Node child : children) {
			if (child instanceof Element) {
				elements[idxElement++] = (Element) child;
			}
		}
		return elements;
	}

	/**
	 * Creates and appends a new child element with the specified name
	 * and (if specified) the specified value to the specified node. If the
	 * specified node is a document node, then a new document root element will
	 * be created.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param name
	 *            The name of the new child element.
	 * @param value
	 *            The value of the new child element, or <code>null</code> if no
	 *            value should be set.
	 * 
	 * @return The new child element.
	 */
	public static Element appendElement(final Node node, final String name, final String value) {
		if (node == null) {
			throw new IllegalArgumentException("XMLDocuments : The node is null");
		}
		// When node is a Document, the new element becomes the root. The DOM rejects a second root
		// element on a document that already has one.
		final Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		final Element element = doc.createElement(name);

		node.appendChild(element);

		if (value != null) {
			element.appendChild(doc.createTextNode(value));
		}

		return element;
	}

	/**
	 * Creates and appends a new child element with the specified namespace URI,
	 * name (local or prefixed) and (if specified) the specified value
	 * to the specified node. If the specified node is a document node, then a
	 * new document root element will be created.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param namespaceURI
	 *            The namespace URI of the new child element (may be
	 *            <code>null</code> to create an element with no namespace).
	 * @param qualifiedName
	 *            The qualified name or local name of the new
	 *            child element.
	 * @param value
	 *            The value of the new child element, or <code>null</code> if no
	 *            value should be set.
	 * 
	 * @return The new child element.
	 */
	public static Element appendElement(final Node node, final String namespaceURI, final String qualifiedName,
			final String value) {
		return appendElementNS(node, namespaceURI, qualifiedName, value);
	}

	/**
	 * Creates and appends a new child element with the specified namespace URI,
	 * name (local or prefixed) and (if specified) the specified value
	 * to the specified node. If the specified node is a document node, then a
	 * new document root element will be created.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param namespaceURI
	 *            The namespace URI of the new child element (may be
	 *            <code>null</code> to create an element with no namespace).
	 * @param qualifiedName
	 *            The qualified name or local name of the new
	 *            child element.
	 * @param value
	 *            The value of the new child element, or <code>null</code> if no
	 *            value should be set.
	 * 
	 * @return The new child element.
	 */
	public static Element appendElementNS(final Node node, final String namespaceURI, final String qualifiedName,
			final String value) {
		final Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		// With a null URI the element is created without namespace information, so its
		// getLocalName is null. hasName then falls back to the node name.
		final Element element = namespaceURI == null ? doc.createElement(qualifiedName) : doc.createElementNS(
				namespaceURI, qualifiedName);

		node.appendChild(element);

		if (value != null) {
			element.appendChild(doc.createTextNode(value));
		}

		return element;
	}

	/**
	 * Creates and appends a new child element with the specified name
	 * and (if specified) the specified value (which is parsed as XML) to the
	 * specified node. If the specified node is a document node, then a new
	 * document root element will be created.
	 * 
	 * @param node
	 *            An arbitrary node.
	 * @param name
	 *            The name of the new child element.
	 * @param value
	 *            The value of the new child element, or <code>null</code> if no
	 *            value should be set. A RuntimeException is thrown if it is not
	 *            a valid XML structure.
	 * @param namespaceAware
	 *            The namespaceAware flag for the XML parser
	 * 
	 * @return The new child element.
	 */
	public static Element appendXMLElement(final Node node, final String name, final String value,
			final boolean namespaceAware) {
		if (node == null) {
			throw new IllegalArgumentException("XMLDocuments : The node is null");
		}
		final Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		final Element element = doc.createElement(name);

		node.appendChild(element);

		if (value != null) {
			final Node n;
			try {
				// The value is parsed as a separate document and only its root element is kept. It
				// must be imported with a deep copy, because a node owned by another document
				// cannot be appended directly. Any parse failure is rethrown unchecked, with the
				// offending text in the message.
				n = XMLDocuments.readDocument(new StringReader(value), namespaceAware).getDocumentElement();
			} catch (final Exception e) {
				throw new RuntimeException("XMLDocuments : Invalid XML '" + value + "'", e);
			}
			element.appendChild(doc.importNode(n, true));
		}
		return element;
	}

	/**
	 * Creates and returns a new DocumentBuilderFactory instance.
	 * 
	 * The returned instance is configured to be used as XML parser to prevent
	 * XML external entity attacks.
	 * 
	 * @return The DocumentBuilderFactory instance.
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Holds the feature currently being set, so the error message can name the one the parser
		// rejected.
		String feature = null;
		try {
			// This is the PRIMARY defense. If DTDs ( doctypes ) are disallowed,
			// almost all XML entity attacks are prevented
			feature = "http://apache.org/xml/features/disallow-doctype-decl";
			dbf.setFeature(feature, true);

			// Additionally disable external general entities
			feature = "http://xml.org/sax/features/external-general-entities";
			dbf.setFeature(feature, false);

			// Disable external parameter entities
			feature = "http://xml.org/sax/features/external-parameter-entities";
			dbf.setFeature(feature, false);

			// Do not load external DTDs
			feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
			dbf.setFeature(feature, false);

			// and these as well
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
		} catch (final ParserConfigurationException e) {
			// A failure stops the sequence at the feature named in the message, and the later
			// settings are not applied. The factory is still returned with whatever was set before
			// the failure.
			Message.printError(
					"XMLDocuments",
					e,
					"ParserConfigurationException was thrown. The feature '" + feature
							+ "' is probably not supported by your XML processor.");
		}
		return dbf;
	}

	/**
	 * Creates and returns an empty Document instance.
	 * 
	 * @return The new document.
	 * 
	 * @exception Exception
	 */
	public static Document newDocument() throws Exception {
		final DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		// Unlike readDocument(in), an empty document is always namespace-aware.
		dbf.setNamespaceAware(true);

		final DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		final Document doc = docBuilder.newDocument();
		return doc;
	}

	/**
	 * Parses an input stream and returns a Document instance.
	 * 
	 * @param in
	 *            The input stream.
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final InputStream in) throws Exception {
		return readDocument(in, false);
	}

	/**
	 * Parses an input stream and returns a namespaceAware Document instance.
	 * 
	 * @param in
	 *            The input stream.
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocumentNamespaceAware(final InputStream in) throws Exception {
		return readDocument(in, true);
	}

	public static void main(final String[] args) {
		// Parses a sample empty feature collection namespace-aware and prints its root element.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<wfs:FeatureCollection xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:digiroad=\"www.livi_digiroad.fi\" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" "
				+ "xmlns:gml=\"http://www.opengis.net/gml/3.2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" numberMatched=\"0\" numberReturned=\"0\" "
				+ "timeStamp=\"2022-12-12T14:47:23.028+02:00\" xsi:schemaLocation=\"http://www.opengis.net/wfs/2.0 http://julkinen.vayla.fi/geoserver/schemas/wfs/2.0/wfs.xsd "
				+ "www.livi_digiroad.fi http://julkinen.vayla.fi/geoserver/digiroad/wfs?service=WFS&amp;version=2.0.0&amp;request=DescribeFeatureType&amp;typeName=digiroad%3ADR_AJONEUVOKOHT_RAJOITUS "
				+ "http://www.opengis.net/gml/3.2 http://julkinen.vayla.fi/geoserver/schemas/gml/3.2.1/gml.xsd\"/>";

		try {
			final Document document = readDocumentText(xml, true);

			System.out.println(document.getDocumentElement());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the specified XML.
	 */
	public static Document readDocumentText(final String xml, final boolean namespaceAware) throws Exception {
		return readDocument(new StringReader(xml), namespaceAware);
	}

	/**
	 * Parses an input stream and returns a Document instance.
	 * 
	 * @param in
	 *            The input stream. *
	 * @param namespaceAware
	 *            setNamespaceAware
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final InputStream in, final boolean namespaceAware) throws Exception {
		final DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		// The factory default is not namespace-aware. Documents read that way report null local
		// names, which hasName compensates for.
		if (namespaceAware) {
			dbf.setNamespaceAware(true);
		}
		final DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		final Document doc = docBuilder.parse(in);
		return doc;
	}

	/**
	 * Reads the specified number of bytes from an input stream, parses them
	 * and returns a Document instance.
	 * 
	 * @param in
	 *            The input stream.
	 * @param size
	 *            The number of bytes to read.
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final InputStream in, final int size) throws Exception {
		final StringBufferOutputStream sbos = new StringBufferOutputStream();
		// At most size bytes are consumed, one read per byte, so the stream is left positioned
		// right after the document; a stream that ends early stops the read. The result is parsed
		// without namespace awareness.
		for (int i = size; i > 0; i--) {
			final int b = in.read();
			if (b < 0) break;
			sbos.write(b);
		}
		final Document doc = readDocument(new ByteArrayInputStream(sbos.getStringBuffer().toString().getBytes()));
		sbos.close();
		return doc;
	}

	/**
	 * Parses an XML and returns the corresponding Document instance.
	 * 
	 * @param source
	 *            The input source.
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final InputSource source) throws Exception {
		return readDocument(source, false);
	}

	/**
	 * Parses an XML and returns the corresponding Document instance.
	 * 
	 * @param source
	 *            The input source.
	 * @param namespaceAware
	 *            setNamespaceAware
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final InputSource source, final boolean namespaceAware) throws Exception {
		final DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		if (namespaceAware) {
			dbf.setNamespaceAware(true);
		}
		final DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		final Document doc = docBuilder.parse(source);
		return doc;
	}

	/**
	 * Parses XML from a reader and returns the corresponding Document instance.
	 * 
	 * @param reader
	 *            The reader.
	 * @param namespaceAware
	 *            setNamespaceAware
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final Reader reader, final boolean namespaceAware) throws Exception {
		final DocumentBuilderFactory factory = newDocumentBuilderFactory();
		if (namespaceAware) {
			factory.setNamespaceAware(true);
		}
		final DocumentBuilder db = factory.newDocumentBuilder();
		return db.parse(new InputSource(reader));
	}

	/**
	 * Parses a file and returns the corresponding Document instance.
	 * 
	 * @param fileName
	 *            The name of the file.
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final String fileName) throws Exception {
		return readDocument(fileName, false);
	}

	/**
	 * Parses a file and returns the corresponding Document instance.
	 * 
	 * @param fileName
	 *            The name of the file.
	 * @param namespaceAware
	 *            setNamespaceAware
	 * 
	 * @return The document instance.
	 * 
	 * @throws Exception
	 */
	public static Document readDocument(final String fileName, final boolean namespaceAware) throws Exception {
		// The stream is closed in finally, even when parsing fails.
		final BufferedInputStream in = new BufferedInputStream(FileSystem.openInputStream(fileName), 4096);
		try {
			return readDocument(in, namespaceAware);
		} finally {
			in.close();
		}
	}

	/**
	 * Gets the document element of the specified document.
	 * 
	 * @param doc
	 *            The document.
	 * 
	 * @return The document element.
	 */
	public static Element getDocumentElement(final Document doc) {
		if (doc == null) {
			return null;
		}
		return doc.getDocumentElement();
	}

	/**
	 * Writes the specified document into an output stream.
	 * 
	 * @param doc
	 *            The document.
	 * @param out
	 *            The output stream.
	 * @param format
	 *            <code>true</code> if the XML document should be pretty
	 *            printed, otherwise false.
	 * 
	 * @exception Exception
	 */
	public static void writeDocument(final Document doc, final OutputStream out, final boolean format) throws Exception {
		final DOMSource source = new DOMSource(doc);
		// The writer's charset and the ENCODING property are both UTF-8, so the XML declaration
		// matches the bytes actually written.
		final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		final StreamResult result = new StreamResult(writer);

		// Write the DOM document to the stream
		final TransformerFactory transFactory = TransformerFactory.newInstance();
		final Transformer transformer = transFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		if (format) {
			// The indent-amount key is processor-specific. A transformer that does not recognize
			// it may throw, and catching that here still lets the document be written without
			// indentation.
			try {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			} catch (final Exception e) {
				Message.printError("XMLDocuments", e, "Error while setting indent output property");
			}
		}
		transformer.transform(source, result);

		// The writer is flushed but not closed, so the caller's stream stays open. Without the
		// flush, characters buffered in the writer could be lost.
		writer.flush();
	}

	/**
	 * Writes the specified document into a file.
	 * 
	 * @param doc
	 *            The document.
	 * @param fileName
	 *            The file name.
	 * @param format
	 *            <code>true</code> if the XML document should be pretty
	 *            printed, otherwise false.
	 * 
	 * @exception Exception
	 */
	public static void writeDocument(final Document doc, final String fileName, final boolean format) throws Exception {
		// Closing in finally also flushes the buffered output after writeDocument returns.
		final BufferedOutputStream out = new BufferedOutputStream(FileSystem.openOutputStream(fileName), 4096);
		try {
			writeDocument(doc, out, format);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the specified document into a string.
	 * 
	 * @param doc
	 *            The document.
	 * @param format
	 *            <code>true</code> if the XML document should be pretty
	 *            printed, otherwise false.
	 * 
	 * @return The string representation of xmlDoc
	 * 
	 * @exception Exception
	 */
	public static String writeDocumentText(final Document doc, final boolean format) throws Exception {
		final StringBufferOutputStream out = new StringBufferOutputStream();
		writeDocument(doc, out, format);
		return out.getStringBuffer().toString();
	}

	/**
	 * Prints the specified node tree with the specified indent.
	 * 
	 * @param node
	 *            A node.
	 * @param indent
	 *            The indent level.
	 */
	private static void printNodeTree(final Node node, final int indent) {
		if (node == null) {
			Message.print("XMLDocuments", "The node is null");
			return;
		}
		// One space of indentation per nesting level.
		final StringBuffer sb = new StringBuffer(indent);
		NodeList children;

		for (int i = 0; i < indent; i++) {
			sb.append(' ');
		}

		// Three layouts are used: a childless node on one line, an element holding a single text
		// child inline, and anything else as an open tag, indented children and a close tag.
		if ((children = node.getChildNodes()).getLength() == 0) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				Message.print("XMLDocuments", sb + node.getNodeValue());
			} else {
				Message.print("XMLDocuments",
						sb + "<" + node.getNodeName() + XMLDocuments.formatAttributes(node) + "/>");
			}
		} else if (children.getLength() == 1 && children.item(0).getNodeType() == Node.TEXT_NODE) {
			Message.print(
					"XMLDocuments",
					sb + "<" + node.getNodeName() + XMLDocuments.formatAttributes(node) + ">"
							+ children.item(0).getNodeValue() + "</" + node.getNodeName() + ">");
		} else {
			Message.print("XMLDocuments", sb + "<" + node.getNodeName() + XMLDocuments.formatAttributes(node) + ">");

			for (int i = 0; i < children.getLength(); i++) {
				XMLDocuments.printNodeTree(children.item(i), indent + 1);
			}

			Message.print("XMLDocuments", sb + "</" + node.getNodeName() + ">");
		}
	}

	/**
	 * Formats the attributes of the specified node.
	 * 
	 * @param node
	 *            A node.
	 * 
	 * @return A formatted string representation of the attributes of the
	 *         specified node.
	 */
	private static String formatAttributes(final Node node) {
		String formatted = "";
		NamedNodeMap attributes;
		Node attribute;

		if ((attributes = node.getAttributes()) != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				attribute = attributes.item(i);
				formatted += (i >= 0 ? " " : "") + attribute.getNodeName() + "=" + "\"" + attribute.getNodeValue() + "\"";
			}
		}
		return formatted;
	}

	/**
	 * Prints the specified node and all child nodes with node names and node
	 * values.
	 * 
	 * @param node
	 *            A node.
	 */
	public static void printNode(final Node node) {
		XMLDocuments.printNodeTree(node, 0);
	}

	/**
	 * Removes all text nodes of the specified node.
	 * 
	 * @param node
	 *            Remove all TEXT nodes from this node.
	 */
	public static void removeTextNodes(final Node node) {
		Node child;
		NodeList children = node.getChildNodes();

		// Walk backwards because the NodeList is live. Removing a child shifts the later indices
		// down, so a forward loop would skip the node after each removal. Only direct children of
		// type TEXT_NODE are removed; CDATA sections and the text inside nested elements stay.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			if ((child = children.item(i)).getNodeType() == Node.TEXT_NODE) {
				node.removeChild(child);
			}
		}
	}

	/**
	 * Encodes the specified plain text into a XML encoded text, replaces the
	 * &-char with &#38;amp; the < > char with &#38;lt; &#38;gt; and so on ...
	 * ". Applies only encoding to &<>"'\n\r\t
	 * 
	 * @param text
	 *            The text to encode.
	 * 
	 * @return The encoded text.
	 */
	public static String encodeText(final String text) {
		if (text == null) {
			return null;
		}
		String l = text;
		// '&' must be encoded first so the other entities are not encoded twice
		l = MetaMappings.replace(l, "&", "&amp;");
		l = MetaMappings.replace(l, "<", "&lt;");
		l = MetaMappings.replace(l, ">", "&gt;");
		l = MetaMappings.replace(l, "\"", "&quot;");
		l = MetaMappings.replace(l, "'", "&apos;");

		// Line breaks and tabs become character references, so they survive inside attribute
		// values, where a parser would normalize them to spaces.
		l = MetaMappings.replace(l, "\n", "&#10;");
		l = MetaMappings.replace(l, "\r", "&#13;");
		l = MetaMappings.replace(l, "\t", "&#9;");
		return l;
	}

	/**
	 * Decodes a XML encoded text.
	 * 
	 * @param text
	 *            The text to decode.
	 * 
	 * @return The decoded text.
	 */
	public static String decodeText(final String text) {
		if (text == null) {
			return null;
		}
		String l = text;
		l = MetaMappings.replace(l, "&quot;", "\"");
		l = MetaMappings.replace(l, "&apos;", "'");
		l = MetaMappings.replace(l, "&lt;", "<");
		l = MetaMappings.replace(l, "&gt;", ">");
		// &amp; is decoded after the named entities, so "&amp;lt;" yields the literal "&lt;"
		// instead of "<".
		l = MetaMappings.replace(l, "&amp;", "&");
		l = MetaMappings.replace(l, "&#10;", "\n");
		l = MetaMappings.replace(l, "&#13;", "\r");
		l = MetaMappings.replace(l, "&#9;", "\t");
		return l;
	}

	/**
	 * Creates an instance of XMLDocuments.
	 */
	private XMLDocuments() {
	}

	public static void setAttributeValue(final Element element, final String afterNodeName, final String afterNodeValue) {
		element.setAttribute(afterNodeName, afterNodeValue);
	}

	/**
	 * Replaces all existing children of the element with a single text node.
	 */
	public static void setTextContent(final Element element, final String afterNodeValue) {
		element.setTextContent(afterNodeValue);
	}

	public static boolean hasAttributes(final Node node) {
		return node.hasAttributes();
	}

	public static String getLocalName(final Node node) {
		return node.getLocalName();
	}

	public static String getNamespaceURI(final Node node) {
		return node.getNamespaceURI();
	}

	public static String getNamespacePrefix(final Node node) {
		return node.getPrefix();
	}

	public static Node getFirstChild(final Node node) {
		return node.getFirstChild();
	}

	public static Node getLastChild(final Node node) {
		return node.getLastChild();
	}

}
