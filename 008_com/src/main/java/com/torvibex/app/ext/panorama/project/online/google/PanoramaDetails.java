package com.torvibex.app.ext.panorama.project.online.google;

import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The details of a panorama of a street panorama service, read from the service's XML reply:
 * <pre>
 * &lt;panorama&gt;
 *   &lt;data_properties pano_id=".." lat=".." lng=".." image_width=".." image_height=".."
 *                    tile_width=".." tile_height=".." num_zoom_levels=".."/&gt;
 *   &lt;projection_properties pano_yaw_deg=".."/&gt;
 *   &lt;annotation_properties&gt;&lt;link yaw_deg=".." pano_id=".."/&gt;...&lt;/annotation_properties&gt;
 * &lt;/panorama&gt;
 * </pre>
 * The service is asked at its URL (the project's "ServiceURL" setting) with
 * "?output=xml&amp;ll=lat,lng" (the nearest panorama) or "?output=xml&amp;panoid=id"; a reply
 * without data properties means no panorama.
 */
public final class PanoramaDetails {

    private String id;
    private double latitude;
    private double longitude;
    private double yaw;
    private int imageWidth;
    private int imageHeight;
    private int tileWidth;
    private int tileHeight;
    private int zoomLevels;
    private final List<Double> linkYaws = new ArrayList<Double>();
    private final List<String> linkIds = new ArrayList<String>();

    private PanoramaDetails() {
    }

    /**
     * @return The panorama id (its location key at the service).
     */
    public String a() {
        return this.id;
    }

    /**
     * @return The number of zoom levels (the highest level is the full image).
     */
    public int d() {
        return this.zoomLevels;
    }

    /**
     * @return The latitude (y, EPSG:4326).
     */
    public double e() {
        return this.latitude;
    }

    /**
     * @return The longitude (x, EPSG:4326).
     */
    public double f() {
        return this.longitude;
    }

    /**
     * @return The deviation: the heading (degrees from north) of the panorama's center column.
     */
    public double g() {
        return this.yaw;
    }

    /**
     * @return The full image width.
     */
    int getImageWidth() {
        return this.imageWidth;
    }

    /**
     * @return The full image height.
     */
    int getImageHeight() {
        return this.imageHeight;
    }

    /**
     * @return The tile width.
     */
    int getTileWidth() {
        return this.tileWidth;
    }

    /**
     * @return The tile height.
     */
    int getTileHeight() {
        return this.tileHeight;
    }

    /**
     * @return The number of linked panoramas.
     */
    int getLinkCount() {
        return this.linkIds.size();
    }

    /**
     * @param i The link index.
     * @return The heading (degrees from north) to the linked panorama.
     */
    double getLinkYaw(int i) {
        return this.linkYaws.get(i);
    }

    /**
     * @param i The link index.
     * @return The id of the linked panorama.
     */
    String getLinkId(int i) {
        return this.linkIds.get(i);
    }

    /**
     * Read the details of the panorama nearest to a location.
     *
     * @param downloader The downloader.
     * @param serviceUrl The service URL (up to the '?').
     * @param x          The longitude.
     * @param y          The latitude.
     * @return The details, or null when the service has no panorama there.
     * @throws Exception If the service cannot be reached or its reply read.
     */
    public static PanoramaDetails a(URLDownloader downloader, String serviceUrl, double x, double y) throws Exception {
        return read(downloader, serviceUrl + "?output=xml&ll=" + y + "," + x);
    }

    /**
     * Read the details of a panorama.
     *
     * @param downloader The downloader.
     * @param serviceUrl The service URL (up to the '?').
     * @param id         The panorama id.
     * @return The details, or null when the service does not know the panorama.
     * @throws Exception If the service cannot be reached or its reply read.
     */
    public static PanoramaDetails a(URLDownloader downloader, String serviceUrl, String id) throws Exception {
        return read(downloader, serviceUrl + "?output=xml&panoid=" + URLEncoder.encode(id, "UTF-8"));
    }

    /**
     * Download a reply of the service.
     *
     * @param downloader The downloader.
     * @param url        The request.
     * @return The reply body.
     * @throws Exception If the service cannot be reached or answers with an error.
     */
    static byte[] download(URLDownloader downloader, String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, List<String>> headers = downloader.download(url, null, null, out, null);
        List<String> statusLine = (headers == null) ? null : headers.get(null);
        int status = (statusLine == null || statusLine.isEmpty()) ? 200 : URLDownloader.getResponseCodeFromFirstLine(statusLine.get(0));
        if (status >= 400) {
            throw new Exception("Panorama service answered " + status + " to '" + url + "'");
        }
        return out.toByteArray();
    }

    /* Read the details of a request. */
    private static PanoramaDetails read(URLDownloader downloader, String url) throws Exception {
        byte[] reply = download(downloader, url);
        if (reply.length == 0) {
            return null;
        }
        return parse(reply);
    }

    /**
     * Parse the XML reply of the service.
     *
     * @param reply The reply.
     * @return The details, or null when the reply has no panorama.
     * @throws Exception If the reply is not the service's XML.
     */
    static PanoramaDetails parse(byte[] reply) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        NodeList data = document.getElementsByTagName("data_properties");
        if (data.getLength() == 0) {
            return null;
        }
        Element properties = (Element) data.item(0);
        PanoramaDetails details = new PanoramaDetails();
        details.id = properties.getAttribute("pano_id");
        details.latitude = Double.parseDouble(properties.getAttribute("lat"));
        details.longitude = Double.parseDouble(properties.getAttribute("lng"));
        details.imageWidth = Integer.parseInt(properties.getAttribute("image_width"));
        details.imageHeight = Integer.parseInt(properties.getAttribute("image_height"));
        details.tileWidth = Integer.parseInt(properties.getAttribute("tile_width"));
        details.tileHeight = Integer.parseInt(properties.getAttribute("tile_height"));
        details.zoomLevels = Math.max(1, Integer.parseInt(properties.getAttribute("num_zoom_levels")));
        NodeList projection = document.getElementsByTagName("projection_properties");
        if (projection.getLength() > 0) {
            String yaw = ((Element) projection.item(0)).getAttribute("pano_yaw_deg");
            details.yaw = (yaw.length() == 0) ? 0.0 : Double.parseDouble(yaw);
        }
        NodeList links = document.getElementsByTagName("link");
        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);
            details.linkYaws.add(Double.parseDouble(link.getAttribute("yaw_deg")));
            details.linkIds.add(link.getAttribute("pano_id"));
        }
        Message.print("PanoramaDetails", "Panorama '" + details.id + "' at " + details.latitude + "," + details.longitude
            + " (" + details.zoomLevels + " zoom levels, " + details.linkIds.size() + " links)");
        return details;
    }

    @Override
    public String toString() {
        return "PanoramaDetails[" + this.id + " " + this.latitude + "," + this.longitude + "]";
    }
}
