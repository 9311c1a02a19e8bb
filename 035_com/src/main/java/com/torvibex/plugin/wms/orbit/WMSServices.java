package com.torvibex.plugin.wms.orbit;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WMS services. <br> This class writes the WMS 1.1.1 capabilities documents of the servers that
 * publish datasets as map layers.
 */
public final class WMSServices {

    /**
     * The whole world in longitude and latitude, for layers without valid bounds.
     */
    public static final SpatialBounds MAX_WGS84_BOUNDS = SpatialBounds.fromXY(-180, -90, 180, 90);

    /** XLink namespace. */
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    /**
     * Prevents from constructor calls.
     */
    private WMSServices() {
    }

    /**
     * Adds the root element of a capabilities document.
     *
     * @param document Empty document.
     * @param version WMS version, such as "1.1.1".
     * @return The "WMT_MS_Capabilities" element.
     */
    public static Element addWMSCapabilities(Document document, String version) {
        Element root = XMLDocuments.appendElement(document, "WMT_MS_Capabilities", null);
        root.setAttribute("version", version);
        return root;
    }

    /**
     * Adds the "Service" element. Fees and AccessConstraints are read from the properties
     * ("none" by default), and the service OnlineResource when the properties give it.
     *
     * @param root Capabilities element.
     * @param title Service title.
     * @param abstractText Service abstract, or null.
     * @param keywords Keywords, or null for none.
     * @param properties Service properties.
     */
    public static void addServiceIdentification(Element root, String title, String abstractText, String[] keywords,
            Properties properties) {
        Element service = XMLDocuments.appendElement(root, "Service", null);
        XMLDocuments.appendElement(service, "Name", "OGC:WMS");
        XMLDocuments.appendElement(service, "Title", title);
        if (abstractText != null) {
            XMLDocuments.appendElement(service, "Abstract", abstractText);
        }
        if (keywords != null && keywords.length > 0) {
            Element keywordList = XMLDocuments.appendElement(service, "KeywordList", null);
            for (String keyword : keywords) {
                XMLDocuments.appendElement(keywordList, "Keyword", keyword);
            }
        }
        String onlineResource = properties.getProperty("OnlineResource");
        if (onlineResource != null) {
            addOnlineResource(service, onlineResource);
        }
        XMLDocuments.appendElement(service, "Fees", properties.getProperty("Fees", "none"));
        XMLDocuments.appendElement(service, "AccessConstraints", properties.getProperty("AccessConstraints", "none"));
    }

    /**
     * Adds the "Capability" element.
     *
     * @param root Capabilities element.
     * @return The new element.
     */
    public static Element addCapability(Element root) {
        return XMLDocuments.appendElement(root, "Capability", null);
    }

    /**
     * Adds the "Request" element, where the operations are listed.
     *
     * @param capability Capability element.
     * @return The new element.
     */
    public static Element addCapabilityRequest(Element capability) {
        return XMLDocuments.appendElement(capability, "Request", null);
    }

    /**
     * Adds the GetCapabilities operation.
     *
     * @param request Request element.
     * @param url URL of the operation.
     */
    public static void addRequestGetCapabilties(Element request, String url) {
        addOperation(request, "GetCapabilities", new String[] { "application/vnd.ogc.wms_xml" }, url);
    }

    /**
     * Adds the GetMap operation.
     *
     * @param request Request element.
     * @param url URL of the operation.
     */
    public static void addRequestGetMap(Element request, String url) {
        addOperation(request, "GetMap", new String[] { "image/png", "image/jpeg", "image/gif" }, url);
    }

    /**
     * Adds the GetLegend operation.
     *
     * @param request Request element.
     * @param url URL of the operation.
     */
    public static void addRequestGetLegend(Element request, String url) {
        addOperation(request, "GetLegend", new String[] { "image/png", "image/jpeg" }, url);
    }

    /**
     * Adds the "Exception" element, with the error formats of {@link Exceptions}.
     *
     * @param capability Capability element.
     */
    public static void addCapabilityExceptions(Element capability) {
        Element exception = XMLDocuments.appendElement(capability, "Exception", null);
        XMLDocuments.appendElement(exception, "Format", Exceptions.FORMAT_XML);
        XMLDocuments.appendElement(exception, "Format", Exceptions.FORMAT_INIMAGE);
        XMLDocuments.appendElement(exception, "Format", Exceptions.FORMAT_BLANK);
    }

    /**
     * Adds a "Layer" element.
     *
     * @param parent Capability element, or the parent layer.
     * @param name Layer name, or null for a layer that only groups others.
     * @param title Layer title, or null (the name is used).
     * @param abstractText Layer abstract, or null.
     * @param crsList CRS codes, such as "4326" (null entries are skipped).
     * @param wgs84Bounds Longitude and latitude bounds, written when valid.
     * @param boundingBoxes Bounds in other CRS, or null.
     * @return The new element.
     */
    public static Element addLayer(Element parent, String name, String title, String abstractText, List<String> crsList,
            SpatialBounds wgs84Bounds, List<Pair<String, SpatialBounds>> boundingBoxes) {
        Element layer = XMLDocuments.appendElement(parent, "Layer", null);
        if (name != null) {
            layer.setAttribute("queryable", "0");
            XMLDocuments.appendElement(layer, "Name", name);
        }
        XMLDocuments.appendElement(layer, "Title", (title != null) ? title : ((name != null) ? name : ""));
        if (abstractText != null) {
            XMLDocuments.appendElement(layer, "Abstract", abstractText);
        }
        if (crsList != null) {
            for (String crs : crsList) {
                if (crs != null) {
                    XMLDocuments.appendElement(layer, "SRS", "EPSG:" + crs);
                }
            }
        }
        if (wgs84Bounds != null && wgs84Bounds.isValid()) {
            setLimits(XMLDocuments.appendElement(layer, "LatLonBoundingBox", null), wgs84Bounds);
        }
        if (boundingBoxes != null) {
            for (Pair<String, SpatialBounds> box : boundingBoxes) {
                SpatialBounds bounds = box.getElement1();
                if (box.getElement0() == null || bounds == null || !bounds.isValid()) {
                    continue;
                }
                Element boundingBox = XMLDocuments.appendElement(layer, "BoundingBox", null);
                boundingBox.setAttribute("SRS", "EPSG:" + box.getElement0());
                setLimits(boundingBox, bounds);
            }
        }
        return layer;
    }

    /**
     * Finds the combined bounds of datasets in a CRS. Datasets without CRS or valid bounds, or
     * whose bounds cannot be transformed, are left out.
     *
     * @param dataSets Datasets.
     * @param crs CRS code of the result, such as "4326".
     * @return The bounds; invalid when no dataset gives any.
     */
    public static SpatialBounds findExtent(DataSet[] dataSets, String crs) {
        SpatialBounds extent = new SpatialBounds();
        for (DataSet dataSet : dataSets) {
            try {
                String dataSetCRS = dataSet.getDataSetDescription().getCRS();
                SpatialBounds bounds = dataSet.getBounds();
                if (dataSetCRS == null || bounds == null || bounds.isInvalid()) {
                    continue;
                }
                bounds = bounds.copy();
                if (!dataSetCRS.equalsIgnoreCase(crs)) {
                    bounds.transform(new CRSTransform(dataSetCRS, crs), false);
                }
                extent.add(bounds);
            } catch (Exception e) {
                Message.printError("WMSServices", e, "Unable to get the bounds of dataset '" + dataSet.getDataSetName() + "'");
            }
        }
        return extent;
    }

    /**
     * Finds the CRS that every dataset can be shown in: its CRS or one of its additional CRS.
     *
     * @param dataSets Datasets.
     * @return The CRS codes, in the order of the first dataset; empty without datasets.
     */
    public static List<String> findSharedCRSList(DataSet[] dataSets) {
        List<String> shared = null;
        for (DataSet dataSet : dataSets) {
            List<String> crsList = new ArrayList<String>();
            try {
                DataSetDescription description = dataSet.getDataSetDescription();
                if (description.getCRS() != null) {
                    crsList.add(description.getCRS());
                }
                String[] additional = description.getAdditionalCRSs();
                if (additional != null) {
                    for (String crs : additional) {
                        if (crs != null && !crsList.contains(crs)) {
                            crsList.add(crs);
                        }
                    }
                }
            } catch (Exception e) {
                Message.printError("WMSServices", e, "Unable to get the CRS of dataset '" + dataSet.getDataSetName() + "'");
            }
            if (shared == null) {
                shared = crsList;
            } else {
                shared.retainAll(crsList);
            }
        }
        return (shared != null) ? shared : new ArrayList<String>();
    }

    /**
     * Adds an operation with its formats and its HTTP GET resource.
     */
    private static void addOperation(Element request, String name, String[] formats, String url) {
        Element operation = XMLDocuments.appendElement(request, name, null);
        for (String format : formats) {
            XMLDocuments.appendElement(operation, "Format", format);
        }
        Element dcpType = XMLDocuments.appendElement(operation, "DCPType", null);
        Element http = XMLDocuments.appendElement(dcpType, "HTTP", null);
        addOnlineResource(XMLDocuments.appendElement(http, "Get", null), url);
    }

    /**
     * Adds an "OnlineResource" element linking to a URL.
     */
    private static void addOnlineResource(Element parent, String url) {
        Element resource = XMLDocuments.appendElementNS(parent, null, "OnlineResource", null);
        resource.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xlink", XLINK);
        resource.setAttributeNS(XLINK, "xlink:type", "simple");
        resource.setAttributeNS(XLINK, "xlink:href", url);
    }

    /**
     * Writes the minx, miny, maxx and maxy attributes of a box.
     */
    private static void setLimits(Element box, SpatialBounds bounds) {
        box.setAttribute("minx", "" + bounds.getMinX());
        box.setAttribute("miny", "" + bounds.getMinY());
        box.setAttribute("maxx", "" + bounds.getMaxX());
        box.setAttribute("maxy", "" + bounds.getMaxY());
    }
}
