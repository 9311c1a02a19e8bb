package com.torvibex.plugin.wms.request;

import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds requests for WMS capabilities.
 */
public final class WMSGetCapabilities {

    /**
     * Base of the request URL
     */
    private String serviceUrl;

    /**
     * Downloader for reading the response from the URL
     */
    private URLDownloader downloader;

    /**
     * Initialize a new capabilities request builder
     *
     * @param serviceUrl Base of the request URL
     * @param downloader Downloader for reading the response from the URL
     */
    public WMSGetCapabilities(String serviceUrl, URLDownloader downloader) {
        // The URL is used as given. Query parameters are added per request, so this builder can be
        // reused.
        this.serviceUrl = serviceUrl;
        this.downloader = downloader;
    }

    /**
     * Send a capabilities request and return the response.
     *
     * @param maxVersion Version of the capabilities to request, or null for no version parameter
     * @return The response to the request
     * @throws Exception If the response cannot be obtained
     */
    public final Document sendRequest(WSCVersion maxVersion) throws Exception {

        String hyperlink = this.serviceUrl;
        // The SERVICE and Request parameters go on every request. Both are added through
        // OGCRequest so the separator fits whatever query the base URL already has.
        hyperlink = OGCRequest.addParameter(hyperlink, "SERVICE", "WMS");
        hyperlink = OGCRequest.addParameter(hyperlink, "Request", "GetCapabilities");

        // With no Version parameter the server picks the version it answers with. Read the result
        // with getVersion rather than assuming it.
        if (maxVersion != null) {
            hyperlink = OGCRequest.addParameter(hyperlink, "Version", maxVersion.getString());
        }
        Message.print("WMSGetCapabilities", "Requesting WMS capabilities from '" + hyperlink + "'");

        Document document = XMLUtil.readDocument(hyperlink, downloader);
        Message.print("WMSGetCapabilities", "Got WMS capabilities");
        return document;
    }

    /**
     * Gets the version of a capabilities response document.
     *
     * @param document Capabilities response document
     * @return The version of the capabilities response, or null if the version is unspecified
     */
    public static WSCVersion getVersion(Document document) {

        Element rootElement = document.getDocumentElement();
        // The default is null, so a root element without a version attribute gives a null result
        // instead of a parse of an empty value.
        String versionString = XMLUtil.getAttribute(rootElement, "version", null);
        if (versionString != null) {
            return WSCVersion.parse(versionString);
        }
        return null;
    }
}
