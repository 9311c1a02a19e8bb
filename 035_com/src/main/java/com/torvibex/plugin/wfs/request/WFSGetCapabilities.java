package com.torvibex.plugin.wfs.request;

import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wfs.model.WFSCapabilities;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;

import org.w3c.dom.Document;

/**
 * A GetCapabilities WFS request. This is used in order to download the 
 * capabilities of a remote WFS server. It is the basic request that is required
 * in order to use the WFS server.
 */
public final class WFSGetCapabilities extends WFSOperation
{
    
    /**
     * Null or empty means no AcceptVersions parameter is sent.
     */
    private WSCVersion[] acceptVersions;
    
    /**
     * Creates a new GetCapabilities request for the specific given WFS
     * version.
     * 
     * @param acceptVersions The preferred WFS version(s) or null for all
     */
    public WFSGetCapabilities(WSCVersion[] acceptVersions)
    {this.acceptVersions = acceptVersions;}
    
    /**
     * Executes the GetCapabilities request and returns the resulting capabilities.
     *
     * @param downloader The downloader used
     * @param context The context used
     * @param request The request sent
     * 
     * @return The capabilities returned by the server
     * 
     * @throws java.lang.Exception If an error occurs
     */
    public static WFSCapabilities run(
            HTTPDownloader downloader, 
            WFSOperationContext context, 
            WFSGetCapabilities request) throws Exception
    {
        Document document = sendRequest(downloader, context, request);
        return new WFSCapabilities(XMLDocuments.getDocumentElement(document));
    }
    
    /**
     * Only GET is offered. canPost stays false, so sendRequest never posts this request.
     */
    @Override
    public final boolean canGet()
    {return true;}
    
    @Override
    public final String getGetURL(WFSOperationContext context) throws Exception
    {
        String url = context.url;
        // The request name is a fixed literal, not taken from context.metadata. No version
        // parameter is added; the acceptable versions go in AcceptVersions instead.
        url = OGCRequest.addParameter(url, "request", "GetCapabilities");
        url = OGCRequest.addParameter(url, "service", "WFS");
        if (this.acceptVersions != null && this.acceptVersions.length > 0)
        {
            // Versions are joined in array order. For example, if getString gives "2.0.0" and
            // "1.1.0", the result is AcceptVersions=2.0.0,1.1.0.
            String[] urls = new String[this.acceptVersions.length];
            for (int i = 0; i < this.acceptVersions.length; i++)
            {urls[i] = this.acceptVersions[i].getString();}
            url = OGCRequest.addParameter(url, "AcceptVersions", 
                Strings.join(urls, ","));
        }
        return url;
    }
}
