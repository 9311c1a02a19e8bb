package com.torvibex.plugin.wsc.util;

import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wsc.model.WSCVersion;

import javax.xml.namespace.QName;

/**
 * Centralizes the definition of namespaces used in OWS specifications.
 *
 */
public class NamespaceUtil {

    /** Qualified name of orbit namespace. */
    public static final QName QNAME_ORBIT = new QName(NamespaceUtil.NAMESPACE_ORBIT, "orbit");

    /** Namespace of orbit. */
    public static final String NAMESPACE_ORBIT = "https://www.vendor.example/wfs";

    /** Namespace of gml. */
    public static final String NAMESPACE_GML = "http://www.opengis.net/gml";

    /** Namespace of gml 3.2. */
    public static final String NAMESPACE_GML_32 = "http://www.opengis.net/gml/3.2";

    /** Namespace of ows. */
    public static final String NAMESPACE_OWS = "http://www.opengis.net/ows";

    /** Namespace of ows 1.1. */
    public static final String NAMESPACE_OWS_11 = "http://www.opengis.net/ows/1.1";

    /** Namespace of wfs. */
    public static final String NAMESPACE_WFS = "http://www.opengis.net/wfs";

    /** Namespace of wfs 2.0. */
    public static final String NAMESPACE_WFS_20 = "http://www.opengis.net/wfs/2.0";

    /** Namespace of xlink. */
    public static final String NAMESPACE_XLINK = "http://www.w3.org/1999/xlink";

    /** Namespace of xsd. */
    public static final String NAMESPACE_XSD = "http://www.w3.org/2001/XMLSchema";

    /** Namespace of xsi. */
    public static final String NAMESPACE_XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Namespace of ogc. */
    public static final String NAMESPACE_OGC = "http://www.opengis.net/ogc";

    /** Namespace of fes 2.0. */
    public static final String NAMESPACE_FES = "http://www.opengis.net/fes/2.0";

    /** Schema of WFS 1.0.0. Used for writing XML documents. */
    public static final String SCHEMA_WFS_100 = "https://schemas.opengis.net/wfs/1.0.0/wfs.xsd";

    /** Schema of WFS 1.1.0. Used for writing XML documents. */
    public static final String SCHEMA_WFS_110 = "https://schemas.opengis.net/wfs/1.1.0/wfs.xsd";

    /** Schema of WFS 2.0. Used for writing XML documents.*/
    public static final String SCHEMA_WFS_200 = "https://schemas.opengis.net/wfs/2.0/wfs.xsd";

    /**
     * Gets the Filter namespace URI for the specified WFS version.
     *
     * @param version WFS version.
     * @return The matching namespace URI.
     */
    public static String getFilterNamespaceURIForWFSVersion(final WSCVersion version) {
        // Any version before 2.0.0, including 1.0.0 and 1.1.0, gets the OGC Filter namespace, and
        // 2.0.0 or later gets FES 2.0. Only the order matters, so a later version such as 2.1.0
        // also gets FES.
        if (version.before(WFSVersion.V200)) {
            return NAMESPACE_OGC;
        } else {
            return NAMESPACE_FES;
        }
    }

    /**
     * Gets the Filter namespace prefix for the specified WFS version.
     *
     * @param version WFS version.
     * @return The matching namespace prefix.
     */
    public static String getFilterNamespacePrefixForWFSVersion(final WSCVersion version) {
        // The prefix keeps its trailing colon, ready to go in front of a local name, as in
        // "ogc:Filter". It splits at the same version as the URI above, so prefix and URI stay
        // consistent.
        if (version.before(WFSVersion.V200)) {
            return "ogc" + ":";
        } else {
            return "fes" + ":";
        }
    }

    /**
     * Gets the default GML namespace URI for the specified WFS version.
     *
     * @param version WFS version.
     * @return The matching namespace URI.
     */
    public static String getGMLNamespaceURIForWFSVersion(final WSCVersion version) {
        // Versions before 2.0.0 use the unversioned GML namespace; 2.0.0 and later use GML 3.2.
        if (version.before(WFSVersion.V200)) {
            return NAMESPACE_GML;
        } else {
            return NAMESPACE_GML_32;
        }
    }

    /**
     * Gets the WFS namespace URI for the specified WFS version.
     *
     * @param version WFS version.
     * @return The matching namespace URI.
     */
    public static String getWFSNamespaceURIForWFSVersion(final WSCVersion version) {
        // This splits at the same 2.0.0 boundary as the Filter and GML namespaces.
        if (version.before(WFSVersion.V200)) {
            return NAMESPACE_WFS;
        } else {
            return NAMESPACE_WFS_20;
        }
    }

    /**
     * Gets the schema location for the specified WFS version.
     *
     * @param version WFS version.
     * @return The matching schema location.
     */
    public static String getWFSSchemaLocationForWFSVersion(final WSCVersion version) {
        // Only exact matches on all three parts return a schema. A version such as 1.1.1 or 2.0.2
        // gets null, unlike the namespace methods above, which split on order.
        if (version.equals(WFSVersion.V100)) {
            return SCHEMA_WFS_100;
        } else if (version.equals(WFSVersion.V110)) {
            return SCHEMA_WFS_110;
        } else if (version.equals(WFSVersion.V200)) {
            return SCHEMA_WFS_200;
        } else {
            return null;
        }
    }
}
