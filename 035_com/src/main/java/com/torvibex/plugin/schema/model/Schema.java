package com.torvibex.plugin.schema.model;

import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.message.Message;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An XML schema document (xsd:schema), with the schemas it imports, searched for global elements
 * and complex types.
 *
 * <p>
 * Names are matched without their namespace prefix, so "ns:roads" finds the element "roads".
 */
public class Schema {
    /** Schema element. */
    protected Element xmlElement;

    /** Address the schema was read from, used to resolve relative import locations; may be null. */
    private String location;

    /** Schemas imported or included by this one, once looked up. */
    private List<Schema> imports;

    /**
     * Creates a schema.
     * @param location Address the schema was read from, or null.
     * @param xmlElement The xsd:schema element.
     */
    public Schema(final String location, final Element xmlElement) {
        this.location = location;
        this.xmlElement = xmlElement;
        this.imports = new ArrayList<Schema>();
    }

    /**
     * Gets the schema element.
     * @return The xsd:schema element.
     */
    public Element getElement() {
        return this.xmlElement;
    }

    /**
     * Gets the target namespace.
     * @return The value of the "targetNamespace" attribute, or null.
     */
    public String getTargetNamespace() {
        return XMLUtil.getAttribute(this.xmlElement, "targetNamespace", null);
    }

    /**
     * Reads the schemas that this one imports or includes with a schema location, so that their
     * global elements and types are found too. The GML, OGC and XLink schemas are not read: the
     * geometry property types are known by name. A schema that cannot be read is logged and
     * skipped.
     */
    public void lookupImports() {
        this.imports.clear();
        for (Element child : XMLUtil.getAllChildren(this.xmlElement)) {
            if (!XMLUtil.sameName(child.getNodeName(), "import") && !XMLUtil.sameName(child.getNodeName(), "include")) {
                continue;
            }
            String schemaLocation = XMLUtil.getAttribute(child, "schemaLocation", null);
            String namespace = XMLUtil.getAttribute(child, "namespace", "");
            if ((schemaLocation == null) || namespace.startsWith("http://www.opengis.net/")
                    || namespace.equals("http://www.w3.org/1999/xlink")) {
                continue;
            }
            try {
                String url = (this.location == null) ? schemaLocation : new URI(this.location).resolve(schemaLocation).toString();
                Message.print("Schema", "Reading imported schema '" + url + "'");
                Schema imported = new Schema(url, XMLUtil.readDocument(url).getDocumentElement());
                this.imports.add(imported);
            } catch (Exception e) {
                Message.printError("Schema", e, "Unable to read the imported schema '" + schemaLocation + "'");
            }
        }
    }

    /**
     * Finds a global element by name, in this schema then in the imported ones.
     * @param name Element name, with or without prefix.
     * @return The element, or null.
     */
    public SchemaElement findElement(final String name) {
        Element found = findGlobal("element", name);
        return (found == null) ? null : new SchemaElement(found);
    }

    /**
     * Finds a global complex type by name, in this schema then in the imported ones.
     * @param name Type name, with or without prefix.
     * @return The complex type, or null.
     */
    public SchemaComplexType findComplexType(final String name) {
        Element found = findGlobal("complexType", name);
        return (found == null) ? null : new SchemaComplexType(found);
    }

    /**
     * Finds a global definition by kind and name.
     */
    private Element findGlobal(final String kind, final String name) {
        if (name == null) {
            return null;
        }
        for (Element child : XMLUtil.getChildren(this.xmlElement, kind)) {
            if (XMLUtil.sameName(XMLUtil.getAttribute(child, "name", null), name)) {
                return child;
            }
        }
        for (Schema imported : this.imports) {
            Element found = imported.findGlobal(kind, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
