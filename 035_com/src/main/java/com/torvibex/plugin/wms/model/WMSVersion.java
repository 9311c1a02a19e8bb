/*
 * Holds the WMS protocol versions 1.0.0 through 1.3.0 as shared WSCVersion constants; the private
 * constructor stops the class from being instantiated.
 */
package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

public final class WMSVersion {

    public static final WSCVersion V100 = new WSCVersion(1, 0, 0);
    public static final WSCVersion V110 = new WSCVersion(1, 1, 0);
    public static final WSCVersion V111 = new WSCVersion(1, 1, 1);
    public static final WSCVersion V120 = new WSCVersion(1, 2, 0);
    public static final WSCVersion V130 = new WSCVersion(1, 3, 0);

    private WMSVersion() {
    }
}
