package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

/**
 * WMTS versions.
 */
public class WMTSVersion {

    /**
     * Version 1.0
     */
    public static final WSCVersion V100 = new WSCVersion(1, 0, 0);
}
