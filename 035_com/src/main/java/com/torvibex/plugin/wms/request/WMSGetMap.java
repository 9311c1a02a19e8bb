package com.torvibex.plugin.wms.request;

import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wms.model.WMSCapabilities;
import com.torvibex.plugin.wms.model.WMSLayer;
import com.torvibex.plugin.wms.model.WMSStyle;
import com.torvibex.plugin.wms.model.WMSVersion;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds requests for WMS maps.
 */
public final class WMSGetMap {

    /**
     * Base of the request URL
     */
    private String serviceUrl;

    /**
     * Downloader for reading the response from the URL
     */
    private URLDownloader downloader;

    /**
     * The capabilities of the service
     */
    private WMSCapabilities capabilities;

    /**
     * Content type of an error response
     */
    private String errorContentType;

    /**
     * Content type of the last response
     */
    private String responseContentType;

    /**
     * Size of the response
     */
    private int responseSize;

    /**
     * Response content
     */
    private byte[] responseBytes;

    /**
     * Initialize a new map request builder
     *
     * @param serviceUrl   Base of the request URL
     * @param downloader   Downloader for reading the response from the URL
     * @param capabilities The capabilities of the service
     */
    public WMSGetMap(String serviceUrl, URLDownloader downloader, WMSCapabilities capabilities) {
        this.serviceUrl = serviceUrl;
        this.downloader = downloader;
        this.capabilities = capabilities;
        // Services before 1.2.0 report errors as application/vnd.ogc.se_xml and later ones as text/xml.
        // isResponseError compares the response type against this value, ignoring case.
        this.errorContentType = capabilities.getVersion().before(WMSVersion.V120) ? "application/vnd.ogc.se_xml" : "text/xml";
    }

    /**
     * Send a map request and store the response. When this method returns, the response content type, size and
     * content of this object are set from the downloaded response.
     *
     * @param layers       List of layers to request, must not be empty
     * @param styles       List of styles to request, must be null or match the list of layers
     * @param srs          CRS of the output map, in whatever CRS reference (e.g. CRS:84 or EPSG:4326)
     * @param bbox         Bounding-box of the output map, in layer coordinates of the srs
     * @param width        Width of the map image in pixels
     * @param height       Height of the map image in pixels
     * @param format       MIME type of the output map, or null for image/jpeg
     * @param transparent  Set to true for transparent output, or null for default output
     * @param bgcolor      Output map background color, or null
     * @param time         Dimension value for the TIME parameter
     * @param elevation    Dimension value for the ELEVATION parameter
     * @param extraNames   Names of extra arguments to the GetMap request
     * @param extraValues  Values of extra arguments to the GetMap request, must match names in size
     * @throws Exception If a problem occurs while sending the request
     */
    public final void sendRequest(WMSLayer[] layers, WMSStyle[] styles, String srs, double[] bbox,
                                        int width, int height, String format, Boolean transparent, String bgcolor, String time,
                                        String elevation, String[] extraNames, String[] extraValues) throws Exception {

        // unset response fields
        responseContentType = null;
        // The response fields are cleared before any check can throw. If validation or the
        // download fails, hasResponse returns false instead of reporting the previous response.
        responseSize = 0;
        responseBytes = null;

        // check input
        if (layers.length == 0)
            throw new RuntimeException("WMSGetMap : No layers");
        if (styles != null && styles.length != layers.length)
            throw new RuntimeException("WMSGetMap : Style count " + styles.length + " does not match layer count " + layers.length);
        if (srs == null)
            throw new RuntimeException("WMSGetMap : No CRS");
        if (bbox == null)
            throw new RuntimeException("WMSGetMap : No bounding-box");
        if (width <= 0 || height <= 0)
            throw new RuntimeException("WMSGetMap : No output size (" + width + "," + height + ")");
        if (format == null)
            format = "image/jpeg";
        // This check only runs when values are given. The loop that adds extra parameters reads
        // extraNames unconditionally.
        if (extraValues != null && extraValues.length != extraNames.length)
            throw new RuntimeException("WMSGetMap : Parameter value count " + extraValues.length + " does not match name count " + extraNames.length);

        // join layer & style names
        StringBuffer layerString = new StringBuffer();
        StringBuffer styleString = new StringBuffer();
        // The loop walks the layers from last to first, so the last array element is named first.
        // Under WMS the first listed layer is drawn at the bottom. For example, layers [a,b,c]
        // give LAYERS=c,b,a.
        for (int i = layers.length - 1; i >= 0; i--) {
            // A comma goes before every layer name except the first one appended, which is the one
            // at index length-1.
            if (i < layers.length - 1)
                layerString.append(",");
            layerString.append(layers[i].getName());
            if (styles != null) {
                if (i < layers.length - 1)
                    styleString.append(",");
                styleString.append(styles[i].getName());
            }
        }

        // make the request
        WSCVersion wmsVersion = this.capabilities.getVersion();
        String link = "" + this.serviceUrl;
        link = OGCRequest.addParameter(link, "SERVICE", "WMS");
        // The version always comes from the capabilities, never from the caller, so it matches the
        // parameter names chosen below.
        link = OGCRequest.addParameter(link, "VERSION", wmsVersion.getString());
        link = OGCRequest.addParameter(link, "REQUEST", "GetMap");
        link = OGCRequest.addParameter(link, "LAYERS", layerString.toString());
        link = OGCRequest.addParameter(link, "STYLES", styleString.toString());
        String localSrs = srs;
        // check if we have to patch the EPSG code from the NE crs list setting
        String neCrsList = Settings.get("wms.ne.patch.crs.list", "").trim();
        // The patch only applies when the setting is non-empty and the CRS is in EPSG form. The
        // list may be separated by ';' or ','.
        if (neCrsList.length() > 0 && srs.startsWith("EPSG:")) {
            String epsgId = srs.substring(5);
            Message.print("WMSGetMap", "Patch NE crs list is '" + neCrsList + "'");
            String[] neCrs = Strings.split(neCrsList, ";,");
            if (Strings.listContains(neCrs, epsgId)) {
                Message.print("WMSGetMap", "Patching NE crs '" + epsgId + "'");
                // An id that is in the list but not an integer throws NumberFormatException here.
                // The patched id is the original minus 1000000, so EPSG:1002000 becomes EPSG:2000.
                int i = Integer.parseInt(epsgId);
                i -= 1000000;
                localSrs = "EPSG:" + i;
            }
        }
        // special patch for swapped CRS
        if (srs.startsWith("EPSG:")) {
            String epsgId = srs.substring(5);
            // An id that isn't numeric becomes 0 and skips the patch instead of throwing.
            int i = Numbers.getInteger(epsgId, 0);
            if (i != 0 && CRSFactory.isSwappedCRS(i)) {
                Message.print("WMSGetMap", "Patching swapped crs '" + i + "'");
                localSrs = "EPSG:" + (i - 3000000);
            }
        }
        // The parameter is named SRS for versions before 1.2.0 and CRS from then on, matching the
        // error-type split in the constructor.
        link = OGCRequest.addParameter(link, (wmsVersion.before(WMSVersion.V120) ? "SRS" : "CRS"), localSrs);
        // Only the first four bbox entries are sent, in array order, so the array must hold at
        // least four values.
        link = OGCRequest.addParameter(link, "BBOX", bbox[0] + "," + bbox[1] + "," + bbox[2] + "," + bbox[3]);
        link = OGCRequest.addParameter(link, "WIDTH", "" + width);
        link = OGCRequest.addParameter(link, "HEIGHT", "" + height);
        link = OGCRequest.addParameter(link, "FORMAT", format);
        if (transparent != null)
            link = OGCRequest.addParameter(link, "TRANSPARENT", (transparent ? "TRUE" : "FALSE"));
        if (bgcolor != null)
            link = OGCRequest.addParameter(link, "BGCOLOR", bgcolor);
        if (time != null)
            link = OGCRequest.addParameter(link, "TIME", time);
        if (elevation != null)
            link = OGCRequest.addParameter(link, "ELEVATION", elevation);
        for (int i = 0; i < extraNames.length; i++) {
            link = OGCRequest.addParameter(link, extraNames[i], extraValues[i]);
        }
        Message.print("WMSGetMap", "Requesting WMS map '" + link + "'");

        // make the download
        ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);
        Map<String, List<String>> headers = this.downloader.download(link, new String[0], new String[0], stream, null);

        // get the response type and gather data
        String contentType = null;
        // The header name is matched ignoring case (servers differ in how they write it), and only
        // its first value is used.
        for (Map.Entry<String, List<String>> header : headers.entrySet())
            if ("Content-Type".equalsIgnoreCase(header.getKey()) && header.getValue() != null)
                contentType = header.getValue().get(0);
        Message.print("WMSGetMap", "Content-type '" + contentType + "'");
        int contentLength = stream.size();
        Message.print("WMSGetMap", "Downloaded " + stream.size() + " bytes");

        // store the response
        this.responseContentType = contentType;
        this.responseSize = contentLength;
        this.responseBytes = stream.toByteArray();
    }

    /**
     * Returns true if the last response has a content type.
     */
    public final boolean hasResponse() {
        if (this.responseContentType != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the content type of the last response.
     */
    public final String getResponseContentType() {
        return this.responseContentType;
    }

    /**
     * Returns the content of the last response.
     */
    public final byte[] getResponseContent() {
        return this.responseBytes;
    }

    /**
     * Returns true if the last response was an error.
     */
    public final boolean isResponseError() {
        // This is only meaningful after a response that had a content type. See hasResponse.
        return this.responseContentType.equalsIgnoreCase(this.errorContentType);
    }

    /**
     * Returns the error message of the last response. This is only defined if the last response was an error.
     */
    public final String getResponseErrorMessage() throws Exception {
        try {
            Document doc = XMLUtil.readDocument(new ByteArrayInputStream(this.responseBytes, 0, this.responseBytes.length));
            Element rootElement = doc.getDocumentElement();
            Element[] children = XMLUtil.getChildren(rootElement, "ServiceException");
            StringBuilder buffer = new StringBuilder(100);
            for (int i = 0; i < children.length; i++) {
                if (i > 0)
                    buffer.append(",");
                // The result is formatted as "Exception0:text,Exception1:text". With no
                // ServiceException children the result is an empty string.
                buffer.append("Exception" + i + ":");
                buffer.append(XMLUtil.getValue(children[i], ""));
            }
            return buffer.toString();
        } catch (Exception e) {
            Message.printError("WMSGetMap", e, "Error while parsing WMS response");
            // If the body isn't parseable XML, the raw body is returned as the message.
            return getResponseString();
        }
    }

    /**
     * Returns the content of the last response, as a string. This is usually only defined if the last response was not an image.
     */
    public final String getResponseString() {
        StringBuilder buffer = new StringBuilder(this.responseBytes.length);
        // Each byte maps to exactly one char, so only single-byte ASCII content comes through
        // unchanged.
        for (int i = 0; i < this.responseBytes.length; i++) buffer.append((char) (this.responseBytes[i]));
        return buffer.toString();
    }

    /**
     * Returns a CRS id to use with a GetMap request. If the input CRS is EPSG:4326 and the CRS list of the first
     * layer contains CRS:84, then you really need to use CRS:84.
     *
     * @param layers List of layers to query
     * @param epsg   EPSG code selected by the user
     * @return The CRS id to use when querying the service
     */
    public static String getRequestCRS(List<WMSLayer> layers, String epsg) {
        // Only the first layer's CRS list is checked, and only for the bare code "4326". Every
        // other code is returned with an EPSG: prefix.
        if (epsg.equals("4326") && layers.size() > 0) {
            List<String> crsList = new ArrayList<String>();
            layers.get(0).getCRS(crsList);
            for (String crs : crsList) {
                if (crs.equals("CRS:84"))
                    return crs;
            }
        }
        return "EPSG:" + epsg;
    }
}
