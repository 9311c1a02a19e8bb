package com.torvibex.plugin.wsc.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * This class manages the operation element, common to WMS and WFS capabilities documents.
 *
 */
@SuppressWarnings("PMD.AvoidNullLiteralOnObjectCreationRule")
public final class WSCOperation {
    /**
     * Creates a fake operation document.
     *
     * <p>
     * The fake operation has the specified name and a fake DCP structure.
     *
     * @param name The operation name.
     * @return A fake 'operation' element.
     */
    public static WSCOperation createFake(final String name) {
        // The constructor reads nothing from a null element and leaves name and dcp null. The fake
        // therefore sets both directly.
        WSCOperation operation = new WSCOperation(null, null);
        operation.name = name;
        operation.dcp = WSCDCP.createFake();
        return operation;
    }

    /** Operation element. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;
    /** Operation name. */
    private String name;
    /** DCP node. */
    private WSCDCP dcp;

    /**
     * Creates an operation bean.
     * @param element Operation element.
     * @param version WMS/WFS version.
     */
    public WSCOperation(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
        // A missing name attribute gives "" rather than null. The name is null only when there is
        // no element at all.
        this.name = this.element != null ? XMLUtil.getAttribute(this.element, "name", "") : null;
        // A missing DCP child still yields a DCP object. That object has a null element, so its
        // HTTP node stays null, unlike the HTTP node of a fake DCP.
        this.dcp = this.element != null ? new WSCDCP(XMLUtil.getChild(this.element, "DCP"), this.version) : null;
    }

    /**
     * Gets the operation element.
     * @return The operation element.
     */
    public Element getElement() {
        return this.element;
    }

    /**
     * Gets the capabilities version.
     * @return The WMS version.
     */
    public WSCVersion getVersion() {
        return this.version;
    }

    /**
     * Gets the operation name.
     * @return The current operation name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the DCP element.
     * @return The DCP element.
     */
    public WSCDCP getDCP() {
        return this.dcp;
    }

    /**
     * Gets the properties.
     *
     * <p>
     * Properties are elements 'Parameter'.
     *
     * @return The returned properties.
     */
    public WSCParameter[] getParameters() {
        // Parameters are not cached. Each call builds new WSCParameter objects from the current
        // children, in document order, and passes on this operation's version.
        Element[] elements = XMLUtil.getChildren(this.element, "Parameter");
        WSCParameter[] properties = new WSCParameter[elements.length];
        for (int i = 0; i < elements.length; i++) {
            properties[i] = new WSCParameter(elements[i], this.version);
        }
        return properties;
    }

    /**
     * Gets the constraints.
     *
     * <p>
     * Constraints are elements 'Constraint'.
     *
     * @return The returned constraints.
     */
    public WSCConstraint[] getConstraints() {
        // Constraints are rebuilt on every call in the same way as parameters: new objects in
        // document order that share this operation's version.
        Element[] elements = XMLUtil.getChildren(this.element, "Constraint");
        WSCConstraint[] constraints = new WSCConstraint[elements.length];
        for (int i = 0; i < elements.length; i++) {
            constraints[i] = new WSCConstraint(elements[i], this.version);
        }
        return constraints;
    }
}
