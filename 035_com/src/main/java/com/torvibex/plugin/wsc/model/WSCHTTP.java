package com.torvibex.plugin.wsc.model;

import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * This class defines the HTTP nodes, common to WMS and WFS capabilities documents.
 */
public final class WSCHTTP {
    /** HTTP element. */
    private Element element;
    /** WMS version. */
    private WSCVersion version;
    /** URLs for GET requests. */
    private String[] getURLs;
    /** URLs for POST requests. */
    private String[] postURLs;

    /**
     * Creates an HTTP bean.
     * @param element HTTP element.
     * @param version WMS version.
     */
    public WSCHTTP(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
        // A null element gives empty arrays instead of null, so callers can iterate both URL lists
        // without a null check.
        this.getURLs = this.element != null ? loadGetURLs() : new String[0];
        this.postURLs = this.element != null ? _listPostURLs() : new String[0];
    }

    /**
     * Gets the HTTP element.
     * @return The HTTP element.
     */
    public Element getElement() {
        return this.element;
    }

    /**
     * Lists the GET URLs.
     * @return The GET URLs.
     */
    public String[] listGetURLs() {
        // The internal array itself is returned, so changes a caller makes to it are seen by every
        // later call.
        return this.getURLs;
    }

    /**
     * Lists the POST URLs.
     * @return The POST URLs.
     */
    public String[] listPostURLs() {
        return this.postURLs;
    }

    /**
     * Gets the GET URLs.
     * @return The GET URLs.
     */
    private String[] loadGetURLs() {
        // The match is on the qualified name as written and is case sensitive, so a prefixed
        // "ows:Get" is not found under "Get".
        Element[] getElements = XMLUtil.getChildren(this.element, "Get");
        String[] urls = new String[getElements.length];
        for (int i = 0; i < getElements.length; i++) {
            // Entries keep document order, and the array length always equals the number of Get
            // children. An entry is null when its Get element has no xlink:href attribute.
            urls[i] = XMLUtil.getAttributeNS(getElements[i], NamespaceUtil.NAMESPACE_XLINK, "href", null);
        }
        return urls;
    }

    /**
     * Gets the POST URLs.
     * @return The POST URLs.
     */
    public String[] _listPostURLs() {
        // This follows the same rules as the GET list: qualified-name match, document order, and a
        // null entry for a Post element without xlink:href.
        Element[] postElements = XMLUtil.getChildren(this.element, "Post");
        String[] urls = new String[postElements.length];
        for (int i = 0; i < postElements.length; i++) {
            urls[i] = XMLUtil.getAttributeNS(postElements[i],  NamespaceUtil.NAMESPACE_XLINK, "href", null);
        }
        return urls;
    }

    /**
     * Gets the WMS version.
     * @return The WMS version.
     */
    public WSCVersion getVersion() {
        return this.version;
    }
}
