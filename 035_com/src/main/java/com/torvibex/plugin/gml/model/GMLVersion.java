package com.torvibex.plugin.gml.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

/**
 * Holds the GML versions written and read by the WFS services as shared constants; the private
 * constructor prevents instantiation.
 */
public final class GMLVersion {

    /** GML 2.1.2, the encoding of WFS 1.0.0. */
    public static final WSCVersion V212 = new WSCVersion(2, 1, 2);

    /** GML 3.1.1, the encoding of WFS 1.1.0. */
    public static final WSCVersion V311 = new WSCVersion(3, 1, 1);

    private GMLVersion() {
    }
}
