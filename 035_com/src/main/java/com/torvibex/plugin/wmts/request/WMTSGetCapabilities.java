package com.torvibex.plugin.wmts.request;

import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wmts.model.WMTSCapabilities;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;

/**
 * Builds requests for WMTS capabilities.
 */
public final class WMTSGetCapabilities {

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
    public WMTSGetCapabilities(String serviceUrl, URLDownloader downloader) {
        this.serviceUrl = serviceUrl;
        this.downloader = downloader;
    }

    /**
     * Send a capabilities request and return the response, read namespace aware (the operation
     * URLs are xlink attributes).
     *
     * @param version Version of the capabilities to request, or null for no version parameter
     * @return The response to the request
     * @throws Exception If the response cannot be obtained or is not XML
     */
    public final Document sendRequest(WSCVersion version) throws Exception {
        String hyperlink = OGCRequest.addParameter(this.serviceUrl, "SERVICE", "WMTS");
        hyperlink = OGCRequest.addParameter(hyperlink, "REQUEST", "GetCapabilities");
        if (version != null) {
            hyperlink = OGCRequest.addParameter(hyperlink, "VERSION", version.getString());
        }
        Message.print("WMTSGetCapabilities", "Requesting WMTS capabilities from '" + hyperlink + "'");

        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        this.downloader.download(hyperlink, new String[0], new String[0], out, null);
        Document document = XMLDocuments.readDocumentNamespaceAware(new ByteArrayInputStream(out.toByteArray()));
        Message.print("WMTSGetCapabilities", "Got WMTS capabilities");
        return document;
    }

    /**
     * Gets the version of a capabilities response document.
     *
     * @param document Capabilities response document
     * @return The version of the capabilities response, or null if the version is unspecified
     */
    public static WSCVersion getVersion(Document document) {
        return WMTSCapabilities.getDocumentVersion(document);
    }
}
