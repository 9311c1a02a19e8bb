package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

import org.w3c.dom.Element;

/**
 * This class defines the output formats node of a WFS feature type.
 */
public final class WFSOutputFormatList {
    /** OutputFormats element. */
    private Element element;
    /** WFS version. */
    private WSCVersion version;

    /**
     * Creates a output formats bean.
     * @param element OutputFormats element.
     * @param version WFS version.
     */
    public WFSOutputFormatList(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the output formats element.
     * @return The element.
     */
    public Element getElement() {
        return this.element;
    }

    /**
     * Gets the WFS version.
     * @return The version.
     */
    public WSCVersion getVersion() {
        return this.version;
    }
}
