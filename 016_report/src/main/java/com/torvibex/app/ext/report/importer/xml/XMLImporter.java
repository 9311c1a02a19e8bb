/*
 * Builds a Report model from an XML file whose root element is report. The title child becomes the
 * report title, the summary child becomes text lines, and each block child is parsed into titles,
 * text, tables and images. parse stores the file path in a field before walking the tree, because
 * parseImage resolves image sources relative to that file's folder. Problems are logged through
 * Message instead of thrown: an unreadable file or a wrong root yields null, a block with an
 * unknown tag is dropped, and an image without src is skipped.
 */
package com.torvibex.app.ext.report.importer.xml;

import com.torvibex.app.ext.report.importer.I_Importer;
import com.torvibex.app.ext.report.model.Block;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.model.Summary;
import com.torvibex.app.ext.report.model.customexception.NoAttributeFoundException;
import com.torvibex.app.ext.report.model.customexception.UnsupportedTag;
import com.torvibex.app.ext.report.model.elements.ImageElement;
import com.torvibex.app.ext.report.model.elements.TableDataElement;
import com.torvibex.app.ext.report.model.elements.TableElement;
import com.torvibex.app.ext.report.model.elements.TableRowElement;
import com.torvibex.app.ext.report.model.elements.TextElement;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLImporter implements I_Importer {

    private Report report;
    /**
     * Read by parseImage, so parse must set it before any block is parsed.
     */
    private String filePath;

    @Override
    public Report parse(File file) {
        Document document = null;
        filePath = file.getPath();
        try {
            document = XMLDocuments.readDocument(filePath);
        } catch (Exception e) {
            Message.print("XMLImporter", "Failed to load XML Document! Error: \n" + e.getMessage());
        }

        // A failed read leaves document null, so the invalid-document message is printed after the
        // load error.
        boolean isValid = document != null;
        if (isValid) {
            String rootName = document.getDocumentElement().getTagName();
            isValid = Strings.areEqual(rootName, "report");
        }
        if (isValid) {
            Element root = document.getDocumentElement();
            report = new Report();
            report.setTitle(XMLDocuments.getChildValue(root, "title", null));
            // convertNodeToSummary accepts a null node and returns null for it.
            report.setSummary(convertNodeToSummary(XMLDocuments.getChild(root, "summary")));
            Node[] blocks = XMLDocuments.getChildren(root, "block");
            for (int i = 0; i < blocks.length; i++) {
                // An UnsupportedTag drops only the block it came from; the remaining blocks are
                // still added.
                try {
                    report.addBlock(parseBlock(blocks[i]));
                } catch (UnsupportedTag e) {
                    Message.print("XMLImporter", e.getMessage());
                }
            }
            return report;

        } else {
            Message.print("XMLImporter", "This is not a valid XML document.");
            return null;
        }
    }

    /**
     * Each element child becomes one TextElement. Its text is the tag name, with underscores
     * turned into spaces and passed to Strings.ucfirst, then a colon and the first child's value,
     * so <due_date>soon</due_date> gives the name part due date followed by ': soon'. Empty
     * elements are skipped, and non-element nodes such as whitespace are ignored.
     */
    private Summary convertNodeToSummary(Node node) {
        if(node == null) {
            return null;
        }
        Summary summary = new Summary();
        NodeList children = node.getChildNodes();
        for(int i = 0; i < children.getLength(); i++) {
            Node childNode;
            if((childNode = children.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                Node textNode = children.item(i).getFirstChild();
                if(textNode == null) {    // No text specified -> index has not value -> ignore.
                    continue;
                }
                String text;
                HashMap<String, String> attributes;
                // Only the first child's value is used here, unlike the block parser, which uses
                // getTextContent.
                text = String.format("%s: %s", Strings.ucfirst(childNode.getNodeName().replace('_', ' ')),
                        childNode.getFirstChild().getNodeValue());
                attributes = attributesToMap(childNode.getAttributes());
                summary.addElement(new TextElement(text, attributes));
            }
        }
        return summary;
    }

    /**
     * Handles the element children of one block in document order; text and whitespace between
     * them are skipped.
     */
    private Block parseBlock(Node blockNode) throws UnsupportedTag {
        Block block = new Block();

        NodeList childNodes = blockNode.getChildNodes();

        for(int i = 0; i < childNodes.getLength(); i++) {
            Node node;
            if((node = childNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {

                switch (node.getNodeName()) {
                    case "title": {
                        block.setTitle(node.getTextContent());
                        break;
                    }
                    case "text": {
                        HashMap<String, String> attributes = attributesToMap(node.getAttributes());
                        String content = node.getTextContent();
                        block.addElement(new TextElement(content, attributes));
                        break;
                    }
                    case "table": {
                        block.addElement(parseTable(node));
                        break;
                    }
                    // An image without src is logged and left out, and the rest of the block
                    // carries on.
                    case "image": {

                        try {
                            block.addElement(parseImage(node));
                        } catch (NoAttributeFoundException e) {
                            Message.print("XMLImporter", e.getMessage());
                        }
                        break;
                    }
                    // An unknown tag aborts the whole block, including any elements already
                    // collected for it.
                    default: {
                        throw new UnsupportedTag(String.format("The '%s' is not supported by the parser.", node.getNodeName()));
                    }
                }
            }
        }
        return block;
    }

    /**
     * Treats every element child of the table as a row whatever its name, and every element child
     * of a row as a cell. A th tag in any case marks a header cell and any other name a data cell.
     * Cell text is trimmed, and row and table attributes are copied as maps.
     */
    private TableElement parseTable(Node node) {
        NodeList tableChildren = node.getChildNodes();

        List<TableRowElement> tableRows = new ArrayList<>();

        for (int i = 0; i < tableChildren.getLength(); i++) {
            Node currentRow;

            if ((currentRow = tableChildren.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                NodeList rowChildren = currentRow.getChildNodes();

                List<TableDataElement> tableRowElement = new ArrayList<>();

                for(int j = 0; j < rowChildren.getLength(); j++) {
                    Node currentData;
                    if((currentData = rowChildren.item(j)).getNodeType() == Node.ELEMENT_NODE) {
                        if(currentData.getNodeName().equalsIgnoreCase("th")) { // is head ?
                            tableRowElement.add(new TableDataElement(currentData.getTextContent().trim(),
                                    attributesToMap(currentData.getAttributes()), true));
                        } else {    // not head
                            tableRowElement.add(new TableDataElement(currentData.getTextContent().trim(),
                                    attributesToMap(currentData.getAttributes())));
                        }
                    }
                }
                tableRows.add(new TableRowElement(tableRowElement, attributesToMap(currentRow.getAttributes())));
            }
        }

        HashMap<String,String> attributes = attributesToMap(node.getAttributes());
        return new TableElement(tableRows, attributes);
    }

    /**
     * Collects all attributes, requires a non-empty src, and reads the referenced file as bytes
     * only if it lies inside the report's folder. Otherwise the element is still created, with
     * null bytes.
     */
    private ImageElement parseImage(Node node) throws NoAttributeFoundException {
        NamedNodeMap attrMap = node.getAttributes();
        HashMap<String, String> attributes = new HashMap<>();

        for(int i = 0; i < attrMap.getLength(); i++) {

            // Splitting at the first '=' keeps any later '=' in the value, so a=b=c gives key a
            // and value b=c before unquoting.
            String[] keyValuePair = attrMap.item(i).toString().split("=", 2);
            attributes.put(keyValuePair[0], Strings.unquote(keyValuePair[1]) );
        }

        String src;
        if((src = attributes.get("src")) != null && !src.isEmpty()){
            String baseFolder = Files.trimFile(new File(this.filePath).getAbsolutePath());
            // The path is appended to the report's folder, for example img/a.png gives
            // <folder>/img/a.png.
            File f = new File(baseFolder, src);

            byte[] byteArray = null;
            // Paths are normalised before the comparison, so with folder /r the source ../x.png
            // resolves to /x.png and is refused.
            if (isInsideFolder(new File(baseFolder), f)) {
                try {
                    byteArray = java.nio.file.Files.readAllBytes(f.toPath());
                } catch (IOException e) {
                    Message.print("XMLImporter", "Was unable to convert image to byte array.");
                }
            } else {
                Message.print("XMLImporter", "Image source is outside of the report folder: " + src);
            }

            // Any child node makes the element's full text content the caption and selects the
            // four-argument constructor; with no child, the caption is left out.
            Node textNode = node.getFirstChild();
            if(textNode == null) {
                return new ImageElement(byteArray, src, attributes);
            }
            return new ImageElement(byteArray, src, attributes, node.getTextContent());
        } else {
            throw new NoAttributeFoundException("Image tag without soure attribute!");
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /r2/x.png is not inside /r. A path that
     * cannot be converted counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            Path base = folder.toPath().toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Returns null for a null map, which nodes other than elements give. Otherwise it maps each
     * attribute name to its value, splitting the attribute's string form at the first '=' and
     * passing the value through Strings.unquote.
     */
    private static HashMap<String, String> attributesToMap(NamedNodeMap nodeMap) {
        if(nodeMap == null) {
            return null;
        }
        HashMap<String, String> attributes = new HashMap<>();

        for(int i = 0; i < nodeMap.getLength(); i++) {
            String[] keyValuePair = nodeMap.item(i).toString().split("=", 2);
            attributes.put(keyValuePair[0], Strings.unquote(keyValuePair[1]) );
        }
        return attributes;
    }
}
