package com.torvibex.plugin.wsc.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * This class defines the DCP nodes, common to WMS and WFS capabilities documents.
 */
@SuppressWarnings("PMD.AvoidNullLiteralOnObjectCreationRule")
public final class WSCDCP {
    /**
     * Creates a fake DCP document.
     *
     * <p>
     * The fake DCP has no element and an HTTP node without any URL.
     *
     * @return A fake 'DCP' element.
     */
    public static WSCDCP createFake() {
        // Passing a null element leaves http null, so the fake sets an HTTP node afterwards. A
        // fake DCP therefore always has a non-null HTTP node, and that node's GET and POST URL
        // lists are empty.
        WSCDCP dcp = new WSCDCP(null, null);
        dcp.http = new WSCHTTP(null, null);
        return dcp;
    }

    /** DCP element. */
    private Element element;
    /** WMS version. */
    private WSCVersion version;
    /** HTTP element. */
    private WSCHTTP http;

    /**
     * Creates a DCP bean.
     * @param element DCP element.
     * @param version WMS version.
     */
    public WSCDCP(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
        // With no element there is nothing to read, so http stays null. When a DCP element has no
        // HTTP child, getChild returns null and the HTTP node ends up with empty URL arrays rather
        // than being null.
        this.http = this.element != null ? new WSCHTTP(XMLUtil.getChild(this.element, "HTTP"), this.version) : null;
    }

    /**
     * Gets the DCP element.
     * @return The DCP element.
     */
    public Element getElement() {
        return this.element;
    }

    /**
     * Gets the WMS version.
     * @return The WMS version.
     */
    public WSCVersion getVersion() {
        return this.version;
    }

    /**
     * Gets the HTTP element.
     * @return The HTTP element.
     */
    public WSCHTTP getHTTP() {
        return this.http;
    }
}
