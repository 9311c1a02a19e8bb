package com.torvibex.plugin.wfs.request;

import com.torvibex.plugin.wsc.model.WSCOperation;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;

/**
 * A context for WFS operations that contains the elements necessary for the
 * operations to be executed.
 */
public class WFSOperationContext
{
    
    public WSCVersion version;
    
    public WSCOperation metadata;
    
    public CRSPreferences crsPreferences;
    
    /**
     * Base service address. When null, sendRequest picks an advertised URL and stores it here.
     */
    public String url;
    
}
