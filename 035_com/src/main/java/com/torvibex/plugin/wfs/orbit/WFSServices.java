/*
 * Builds the XML documents a Web Feature Service returns: capabilities sections, feature type
 * schemas, feature collections with GML geometry, transaction responses and OWS exception reports.
 * Every method is static and writes into org.w3c.dom trees through XMLUtil, so a caller first
 * creates a document with one of the create methods and then passes its root, or a child element,
 * to the matching add methods in the order the elements should appear. For features,
 * createFeatureCollectionDocument loops over the objects and hands each one to addFeature, which
 * picks a point, line or area writer; the line and area writers share appendLineString, and all
 * coordinate text goes through formatCoordinate. The output varies with the WFS version (element
 * names, count attributes, SRS or CRS naming) and with the GML version (2.1.2 or 3.1.1 geometry
 * encodings). Attribute names are escaped and filtered the same way in the schema writer and the
 * feature writer, so the schema and the data list the same elements.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.tool.spatial.area.NestedArea;
import com.torvibex.plugin.gml.model.GMLVersion;
import com.torvibex.plugin.wfs.model.WFSException;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.StringBufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WFS services. <br> This class provides some tools for the WFS services.
 *
 */
public final class WFSServices {


    /**
     * Spatial attribute (fake attribute) 
     */
    public static final String SPATIAL_ATTRIBUTE = "location";
    /**
    * XML Schema for WFS 1.0.0
    */
    public static final String SCHEMA_WFS_100 =
            "https://schemas.opengis.net/wfs/1.0.0/wfs.xsd";
    
    
    
    /**
     * XML Schema for WFS 1.1.0
     */
    public static final String SCHEMA_WFS_110 =
            "https://schemas.opengis.net/wfs/1.1.0/wfs.xsd";

    
    /**
     * XML Schema for WFS 2.0
     */
    public static final String SCHEMA_WFS_200 =
            "https://schemas.opengis.net/wfs/2.0/wfs.xsd";
    
    /**
     * GML 3.1.1 base schema location; the same location string is also written out literally by
     * createFeatureCollectionDocument and createFeatureDescriptionDocument.
     */
    public static final String SCHEMA_GML_311 =
             "https://schemas.opengis.net/gml/3.1.1/base/gml.xsd";

    
    /**
     * Private so the class cannot be instantiated; every member is static and works only on the
     * documents, elements and values passed in.
     */
    private WFSServices() {}

    /**
     * Test the validity of an attribute name. <br> The WFS is not fit to
     * GetFeatureInfo. If attribute names contain special characters or spaces,
     * a GetFeatureInfo will throw an error on the client side.
     *
     * @param attributeName Attribute name
     * @return True, if the attribute name is valid
     */
    public static boolean isValidAttributeName(String attributeName) {
        // Parentheses and spaces are the only rejected characters; anything else, including an
        // empty string, counts as valid. For example "area (m2)" fails at this first check, while
        // "area_m2" passes all three.
        if (Strings.contains(attributeName, "(")) {
            return false;
        }
        if (Strings.contains(attributeName, ")")) {
            return false;
        }
        if (Strings.contains(attributeName, " ")) {
            return false;
        }
        return true;
    }

    /**
     * Escape an element name. <br> Some client software cannot work properly
     * with default names. Unwanted behaviors are observed (space characters) .
     *
     * @param elementName XML element name
     * @return Escaped element name
     */
    public static String escapeElementName(String elementName) {
        // Each space becomes two hyphens, so "road name" is written as the element "road--name".
        // addFeature and addFeatureDescription both call this before the validity test, so feature
        // elements and schema elements get the same escaped names.
        return Strings.replaceAll(elementName, " ", "--");
    }

    /**
     * Unescape an element name. <br> see {@link #escapeElementName}.
     *
     * @param elementName XML element name
     * @return Unescaped element name
     */
    public static String unescapeElementName(String elementName) {
        // Reverses the escape for names that had no "--" of their own: "road--name" gives back
        // "road name", but a name that was originally "a--b" would also come back as "a b".
        return Strings.replaceAll(elementName, "--", " ");
    }

    /**
     * Renders one coordinate tuple as text. With x=2.5, y=48.1 and separator ",", the result is
     * "2.5,48.1"; with reverse set it is "48.1,2.5"; with haveZ the Z value follows after one more
     * separator. The point writer and appendLineString pass "," for GML 2.1.2 and " " for GML
     * 3.1.1.
     */
    private static String formatCoordinate(Coordinate coordinate, String coordinateSeparationCharacter,
            boolean reverse, boolean haveZ) {
        String st;
        // The reverse flag swaps only the order in which X and Y are printed; the coordinate
        // object is not touched, and Z always stays last.
        if (reverse) {
            st = "" + coordinate.getY() + coordinateSeparationCharacter + coordinate.getX();
        } else {
            st = "" + coordinate.getX() + coordinateSeparationCharacter + coordinate.getY();
        }
        // haveZ comes from the model's coordinate model, or is true when addFeature gets no model
        // definition, in which case a Z value is written for every position.
        if (haveZ) {
            st = st + coordinateSeparationCharacter + coordinate.getZ();
        }
        return st;
    }

    /**
    * Create a feature collection.
    *
    * @param outputDataSetNamespaceURI
    * @param outputDataSetPrefix
    * @param outputDataSetName
    * @param wfsVersion WFS version
    * @param gmlVersion GML version
    * @param modelDefinition Model definition
    * @param attributeSetDefinition Attribute set definition
    * @param orbitObjects Orbit features
    * @param orbitAttributeSets Orbit attribute sets (null allowed)
    * @param orbitCRS Orbit CRS
    * @param crsPreferences
    * @return Document
    */
    public static Document createFeatureCollectionDocument(String outputDataSetNamespaceURI, String outputDataSetPrefix,
            String outputDataSetName, WSCVersion wfsVersion, WSCVersion gmlVersion,
            ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition,
            SpatialInformationObject[] orbitObjects, AttributeSet[] orbitAttributeSets, String orbitCRS,
            CRSPreferences crsPreferences) throws Exception {

        // Builds a complete GetFeature response: a FeatureCollection root in the version's WFS
        // namespace, holding one member element per object, each filled by addFeature.
        Document doc = XMLUtil.newDocument();
        String wfsURI = NamespaceUtil.getWFSNamespaceURIForWFSVersion(wfsVersion);
        String wfsSchema = NamespaceUtil.getWFSSchemaLocationForWFSVersion(wfsVersion);

        Element featureCollection;
        featureCollection = XMLUtil.appendElementNS(doc, wfsURI, "wfs:FeatureCollection", null);

        // The schema location pairs the WFS namespace with its schema for the requested version,
        // followed by the GML namespace with the GML 3.1.1 base schema, whichever GML version the
        // geometry is written in.
        XMLUtil.setAttributeNS(featureCollection, "http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation",
                wfsURI + " " + wfsSchema + " " + "http://www.opengis.net/gml https://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
        // Versions before 2.0 report a single numberOfFeatures; 2.0 and later report numberMatched
        // and numberReturned, both taken from the array length because every object passed in is
        // written. For 12 objects every count reads "12".
        if (wfsVersion.before(WFSVersion.V200)) {
            featureCollection.setAttribute("numberOfFeatures", "" + orbitObjects.length);
        } else {
            featureCollection.setAttribute("numberMatched", "" + orbitObjects.length);
            featureCollection.setAttribute("numberReturned", "" + orbitObjects.length);
        }

        for (int i = 0; i < orbitObjects.length; i++) {

            Element featureMember;

            // The member wrapper follows the same version split: gml:featureMember before 2.0,
            // wfs:member in the WFS namespace from 2.0 on.
            if (wfsVersion.before(WFSVersion.V200)) {
                featureMember = XMLUtil.appendElementNS(
                        featureCollection, "http://www.opengis.net/gml", "gml:featureMember", null);
            } else {
                featureMember = XMLUtil.appendElementNS(
                        featureCollection, wfsURI, "wfs:member", null);
            }

            // Attribute sets are matched to objects by array index. When the array is null or
            // shorter than the object array, the object gets null here and addFeature then looks
            // its set up by the definition id instead.
            AttributeSet orbitAttributeSet = null;
            if (orbitAttributeSets != null && i < orbitAttributeSets.length) {
                orbitAttributeSet = orbitAttributeSets[i];
            }

            // Each object is written into the member element created just above, so the number of
            // members in the document equals orbitObjects.length, as stated in the count
            // attributes.
            addFeature(
                    featureMember,
                    outputDataSetNamespaceURI,
                    outputDataSetPrefix,
                    outputDataSetName,
                    wfsVersion,
                    gmlVersion,
                    modelDefinition,
                    attributeSetDefinition,
                    orbitObjects[i],
                    orbitAttributeSet,
                    orbitCRS,
                    crsPreferences);
        }

        return doc;
    }

    /**
     * Writes one feature element under featureMember: a gml id attribute, a geometry element named
     * location holding GML for a point, line or area, then one child per valid attribute of the
     * attribute set definition. Other spatial object types, a point without coordinates, a line
     * without parts or an area with no outer part end in a RuntimeException after the feature
     * element has already been appended to featureMember.
     */
    public static void addFeature(Element featureMember, String outputDataSetNamespaceURI,
            String outputDataSetPrefix, String outputDataSetName,
            WSCVersion wfsVersion, WSCVersion gmlVersion,
            ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition,
            SpatialInformationObject orbitObject, AttributeSet orbitAttributeSet,
            String orbitCRS, CRSPreferences crsPreferences) throws Exception {

        // The parsed CRS feeds only the axis order check below; every srsName attribute later
        // receives the orbitCRS string exactly as passed in.
        String myOrbitCRS = CRSUtil.parseOrbitCRS(orbitCRS);
        String featureTypePrefix = outputDataSetPrefix;

        // Prefix fallback order: the explicit prefix argument, then the prefix XMLUtil finds in
        // outputDataSetName, then the literal "prefix", so the feature element always gets some
        // prefix.
        if (featureTypePrefix == null) {
            featureTypePrefix = XMLUtil.getPrefix(
                    outputDataSetName);
        }
        if (featureTypePrefix == null) {
            featureTypePrefix = "prefix";
        }

        // The local name of the feature element is outputDataSetName with its prefix stripped;
        // joined with the resolved prefix, a prefix "topo" and a stripped name "roads" give the
        // element "topo:roads".
        String featurePseudoName = XMLUtil.stripPrefix(
                outputDataSetName);
        boolean reverseXY = false;

        // Without a CRS no axis swap happens. With one, both CRSUtil checks must agree, and the
        // result is used by every coordinate writer for this feature, points, lines and areas
        // alike.
        if (orbitCRS != null) {
            /*
             * Reverse the axis order only if the SRS name allows it and
             * the CRS requires it.
             */
            reverseXY = CRSUtil.isSRSNameAxisReversable(orbitCRS, crsPreferences)
                    && CRSUtil.isAxisOrderReversed(null, wfsVersion, myOrbitCRS, crsPreferences);
        }

        // The feature element lives in the data set namespace; below, its content is added in a
        // fixed order: id attribute, geometry element, then attribute elements.
        Element featureElement = XMLUtil.appendElementNS(
                featureMember, outputDataSetNamespaceURI,
                (featureTypePrefix
                + ":"
                + featurePseudoName),
                null);

        boolean effectiveReverseXY = reverseXY;
        String effectiveOrbitCRS = orbitCRS;
        AttributeSet effectiveOrbitAttributeSet = orbitAttributeSet;
        SpatialInformationObject effectiveOrbitObject = orbitObject;
        AttributeSetDefinition effectiveAttributeSetDefinition
                = attributeSetDefinition;
        ModelDefinition effectiveModelDefinition = modelDefinition;
        String effectiveFeatureTypePrefix = featureTypePrefix;
        String effectiveNamespaceURI = outputDataSetNamespaceURI;
        Element effectiveFeatureElement = featureElement;
        WSCVersion effectiveGMLVersion = gmlVersion;

        /*
         * Write feature id.
         */
        boolean zAxis = true;
        // Without a model definition the Z flag stays true, so three values are written per
        // position and srsDimension reads 3.
        if (effectiveModelDefinition != null) {
            zAxis = effectiveModelDefinition.getCoordinateModel().hasComponentZ();
        }

        // The id attribute name is the resolved GML prefix followed directly by "id"; no separator
        // is added between them here.
        String gmlPrefix = XMLUtil.getNamespacePrefix(
                effectiveFeatureElement,
                "http://www.opengis.net/gml",
                "gml");
        String gmlIdAttribute = gmlPrefix + "id";

        // The id value is the object's id as decimal text; appendFeatureId writes the same id into
        // transaction responses.
        effectiveFeatureElement.setAttribute(
                gmlIdAttribute,
                ("" + effectiveOrbitObject.getObjectId()));

        SpatialObject spatialObject = effectiveOrbitObject.getSpatialObject();

        // Each of the three geometry branches creates a location element in the data set
        // namespace, which matches the geometry element that addFeatureDescription declares under
        // the name SPATIAL_ATTRIBUTE.
        if (spatialObject instanceof SpatialPoint) {
            /*
             * Write geometry.
             */
            Element geometryContainerNode = XMLUtil.appendElementNS(
                    effectiveFeatureElement,
                    effectiveNamespaceURI,
                    "prefix:location", null);

            Element effectiveGeometryContainerNode = geometryContainerNode;
            String effectiveCoordinateSeparationCharacter = ",";
            boolean effectiveZAxis2 = zAxis;
            SpatialPoint effectiveOrbitGeometry = (SpatialPoint) spatialObject;

            // GML 3.1.1 separates the values inside a tuple with spaces for pos and posList, while
            // GML 2.1.2 keeps the comma form used in coordinates elements.
            if (effectiveGMLVersion.same(GMLVersion.V311)) {
                effectiveCoordinateSeparationCharacter = " ";
            }

            // A point object with several coordinates becomes a MultiPoint holding one pointMember
            // with one Point per coordinate; exactly one coordinate becomes a plain Point; zero
            // coordinates throw.
            if (effectiveOrbitGeometry
                    .getCoordinateCount() > 1) {

                Element multiPointNode = XMLUtil
                        .appendElementNS(
                        effectiveGeometryContainerNode,
                        "http://www.opengis.net/gml",
                        "MultiPoint",
                        null);

                // For GML 2.1.2 only srsName is set; for 3.1.1 srsDimension is added, 3 or 2 from
                // the Z flag. The Points inside the MultiPoint carry no srsName of their own.
                if (effectiveGMLVersion.same(GMLVersion.V212)) {
                    multiPointNode.setAttribute("srsName", effectiveOrbitCRS);
                } else if (effectiveGMLVersion.same(GMLVersion.V311)) {
                    multiPointNode.setAttribute("srsName", effectiveOrbitCRS);
                    multiPointNode.setAttribute("srsDimension", "" + (effectiveZAxis2 ? 3
                            : 2));
                }

                // Coordinates are written in their stored order, one pointMember each.
                for (int p = 0; p < effectiveOrbitGeometry
                        .getCoordinateCount(); p++) {

                    Coordinate coordinate = effectiveOrbitGeometry.getCoordinate(p);
                    String coordinateText = formatCoordinate(coordinate, effectiveCoordinateSeparationCharacter, effectiveReverseXY, effectiveZAxis2);

                    Element pointMemberNode = XMLUtil.appendElementNS(
                            multiPointNode,
                            "http://www.opengis.net/gml",
                            "pointMember",
                            null);
                    Element pointNode = XMLUtil.appendElementNS(
                            pointMemberNode,
                            "http://www.opengis.net/gml",
                            "Point",
                            null);

                    // GML 2.1.2 places the tuple in a coordinates element, for example "2.5,48.1";
                    // GML 3.1.1 places it in a pos element, for example "2.5 48.1".
                    if (effectiveGMLVersion.same(GMLVersion.V212)) {
                        XMLUtil.appendElementNS(
                                pointNode,
                                "http://www.opengis.net/gml",
                                "coordinates",
                                coordinateText);
                    } else if (effectiveGMLVersion.same(GMLVersion.V311)) {
                        XMLUtil.appendElementNS(
                                pointNode,
                                "http://www.opengis.net/gml",
                                "pos",
                                coordinateText);
                    }
                }

            } else if (effectiveOrbitGeometry.getCoordinateCount() == 1) {

                // Single coordinate case: the Point sits directly under location and carries
                // srsName, plus srsDimension for GML 3.1.1, itself.
                Element pointNode = XMLUtil.appendElementNS(
                        effectiveGeometryContainerNode, "http://www.opengis.net/gml",
                        "Point", null);

                if (effectiveGMLVersion.same(GMLVersion.V212)) {
                    pointNode.setAttribute("srsName", effectiveOrbitCRS);
                } else if (effectiveGMLVersion.same(GMLVersion.V311)) {
                    pointNode.setAttributeNS(
                            null, "srsName",
                            effectiveOrbitCRS);
                    pointNode.setAttributeNS(
                            null, "srsDimension",
                            ("" + (effectiveZAxis2 ? 3 : 2)));
                }

                Coordinate coordinate = effectiveOrbitGeometry.getCoordinate(0);
                String coordinateText = formatCoordinate(coordinate, effectiveCoordinateSeparationCharacter, effectiveReverseXY, effectiveZAxis2);

                if (effectiveGMLVersion.same(GMLVersion.V212)) {
                    XMLUtil.appendElementNS(
                            pointNode,
                            "http://www.opengis.net/gml",
                            "coordinates",
                            coordinateText);
                } else if (effectiveGMLVersion.same(GMLVersion.V311)) {
                    XMLUtil.appendElementNS(
                            pointNode,
                            "http://www.opengis.net/gml",
                            "pos",
                            coordinateText);
                }

            } else {
                // Thrown after the location element has been appended, so the caller's document
                // already holds a partial feature when this propagates.
                throw new RuntimeException(
                        "WFSServices : Cannot encode a GML point without coordinates");
            }

        } else if (spatialObject instanceof SpatialLine) {
            /*
             * Write geometry.
             */
            Element geometryContainerNode = XMLUtil.appendElementNS(
                    effectiveFeatureElement,
                    effectiveNamespaceURI,
                    "prefix:location", null);

            // Lines and areas are delegated; they get the raw orbitCRS for srsName and the same Z
            // and axis swap flags that points use.
            appendMultiLine(
                    geometryContainerNode,
                    effectiveGMLVersion,
                    (SpatialLine) spatialObject,
                    effectiveOrbitCRS,
                    zAxis,
                    reverseXY);

        } else if (spatialObject instanceof SpatialArea) {
            /*
             * Write geometry.
             */
            Element geometryContainerNode = XMLUtil.appendElementNS(
                    effectiveFeatureElement,
                    effectiveNamespaceURI,
                    ("prefix:location"), null);

            appendArea(
                    geometryContainerNode,
                    effectiveGMLVersion,
                    (SpatialArea) spatialObject,
                    effectiveOrbitCRS,
                    zAxis,
                    reverseXY);

        } else {
            // Reached for any spatial object that is not a point, line or area; the message
            // includes the object's string form.
            throw new RuntimeException("WFSServices : Cannot write spatial object " + spatialObject);
        }

        /*
         * Write attributes if needed.
         */
        if (effectiveAttributeSetDefinition != null) {
            // When no set was supplied, the first set on the object whose id matches the
            // definition is used; if the object has none, every attribute element is still
            // written, just with empty text.
            if (effectiveOrbitAttributeSet == null) {
                AttributeSet[] attributeSets
                        = effectiveOrbitObject.filterAttributeSetId(effectiveAttributeSetDefinition.getId());
                if (attributeSets.length == 0) {
                    effectiveOrbitAttributeSet = null;
                } else {
                    effectiveOrbitAttributeSet = attributeSets[0];
                }
            }

            // Attributes appear in definition order after the geometry, which is also the order
            // addFeatureDescription declares them in the schema sequence.
            for (int a = 0; a < effectiveAttributeSetDefinition.size(); a++) {

                AttributeDefinition attributeDefinition
                        = effectiveAttributeSetDefinition.get(a);

                // The escaped name is used for the element name and the validity test, while the
                // value lookup below uses the original definition name.
                String attributeName = escapeElementName(attributeDefinition.getName());

                // Names that still contain parentheses or spaces after escaping are skipped here
                // without a message; addFeatureDescription skips the same names with a warning, so
                // schema and data stay aligned.
                if (isValidAttributeName(attributeName)) {
                    String attributeValue = "";

                    // getString gets "" as its fallback, so a missing value gives an empty element
                    // rather than no element.
                    if (effectiveOrbitAttributeSet != null) {
                        attributeValue
                                = effectiveOrbitAttributeSet
                                .getString(
                                        effectiveOrbitObject,
                                        effectiveAttributeSetDefinition,
                                        attributeDefinition.getName(),
                                        "");
                    }

                    // The element name is the feature type prefix, a colon and the escaped
                    // attribute name, for example "topo:road--name".
                    XMLUtil.appendElementNS(
                            effectiveFeatureElement,
                            effectiveNamespaceURI,
                            effectiveFeatureTypePrefix
                            + ":"
                            + attributeName,
                            attributeValue);
                }
            }
        }
    }

    /**
     * Writes the points of one path part as a single text node under the given LineString or
     * LinearRing element.
     */
    private static void appendLineString(WSCVersion gmlVersion,
            Element geometryContainerNode, SPart orbitPath,
            boolean zAxis, boolean reverseXY) {

        // The part's points come from LineSegmentIterator in path order.
        Coordinate[] coordinates = LineSegmentIterator.getPartPoints(orbitPath);

        // A part with fewer than two points is skipped with a warning rather than an exception, so
        // the enclosing LineString or LinearRing stays empty and the rest of the feature is still
        // written.
        if (coordinates.length < 2) {
            Message.printWarning("WFSServices", "Cannot encode a GML line-string with " + coordinates.length + " coordinates");
            return;
        }

        String coordinateSeparationCharacter = ",";

        if (gmlVersion.same(GMLVersion.V311)) {
            coordinateSeparationCharacter = " ";
        }
        StringBuilder coordinateBuilder = new StringBuilder();

        // Tuples are joined with a single space. Two points (1,2) and (3,4) give "1,2 3,4" for GML
        // 2.1.2 and "1 2 3 4" for GML 3.1.1.
        for (int i = 0; i < coordinates.length; i++) {
            if (i > 0) {
                coordinateBuilder.append(" ");
            }
            coordinateBuilder.append(formatCoordinate(coordinates[i], coordinateSeparationCharacter, reverseXY, zAxis));
        }

        // GML 2.1.2 writes the text as a coordinates element, GML 3.1.1 as a posList element; for
        // any other GML version nothing is appended.
        if (gmlVersion.same(GMLVersion.V212)) {
            XMLUtil.appendElementNS(
                    geometryContainerNode,
                    "http://www.opengis.net/gml",
                    "coordinates",
                    coordinateBuilder.toString());
        } else if (gmlVersion.same(GMLVersion.V311)) {
            XMLUtil.appendElementNS(
                    geometryContainerNode,
                    "http://www.opengis.net/gml",
                    "posList",
                    coordinateBuilder.toString());
        }
    }

    /**
     * Encodes every part of the line's path as its own LineString inside a MultiLineString for GML
     * 2.1.2 or a MultiCurve for GML 3.1.1, even when the path has a single part.
     */
    private static void appendMultiLine(Element geometryContainerNode,
            WSCVersion gmlVersion, SpatialLine orbitLine, String orbitCRS,
            boolean zAxis, boolean reverseXY) {

        // A path with no parts has nothing to encode and goes to the exception branch instead.
        if (orbitLine.getPath().getPartCount() > 0) {
            Element wfsMultiLineNode = null;
            // srsName sits only on the multi element; srsDimension is added for GML 3.1.1 alone, 3
            // or 2 from the Z flag.
            if (gmlVersion.same(GMLVersion.V212)) {
                wfsMultiLineNode = XMLUtil.appendElementNS(
                        geometryContainerNode,
                        "http://www.opengis.net/gml",
                        "MultiLineString",
                        null);
                wfsMultiLineNode.setAttribute("srsName", orbitCRS);
            } else if (gmlVersion.same(GMLVersion.V311)) {
                wfsMultiLineNode = XMLUtil.appendElementNS(
                        geometryContainerNode,
                        "http://www.opengis.net/gml",
                        "MultiCurve",
                        null);
                wfsMultiLineNode.setAttribute("srsName", orbitCRS);
                wfsMultiLineNode.setAttribute("srsDimension", "" + (zAxis ? 3
                        : 2));
            }

            // One member per path part, in part order: lineStringMember for 2.1.2, curveMember for
            // 3.1.1, each wrapping one LineString.
            for (int p = 0; p < orbitLine.getPath().getPartCount(); p++) {

                Element wfsLineStringMemberNode = null;

                if (gmlVersion.same(GMLVersion.V212)) {
                    wfsLineStringMemberNode = XMLUtil.appendElementNS(
                            wfsMultiLineNode,
                            "http://www.opengis.net/gml",
                            "lineStringMember",
                            null);
                } else if (gmlVersion.same(GMLVersion.V311)) {
                    wfsLineStringMemberNode = XMLUtil.appendElementNS(
                            wfsMultiLineNode,
                            "http://www.opengis.net/gml",
                            "curveMember",
                            null);
                }

                Element wfsLineStringNode = XMLUtil.appendElementNS(wfsLineStringMemberNode, "http://www.opengis.net/gml", "LineString", null);

                appendLineString(
                        gmlVersion,
                        wfsLineStringNode,
                        orbitLine.getPath().getPart(p),
                        zAxis,
                        reverseXY);
            }

        } else {
            // Thrown when the part count is zero, after addFeature has already appended the
            // location element.
            throw new RuntimeException("WFSServices : Cannot encode a GML line without line parts");
        }
    }

    /**
     * Writes one Polygon: the nested area's own part becomes the exterior ring and each direct
     * child's part becomes an interior ring. Children of those children are not visited here.
     */
    private static void appendPolygon(WSCVersion gmlVersion, Element geometryContainerNode, NestedArea area, String orbitCRS, boolean zAxis, boolean reverseXY) {

        Element wfsPolygonNode = XMLUtil.appendElementNS(geometryContainerNode, "http://www.opengis.net/gml", "Polygon", null);

        // appendArea passes null here for polygons inside a MultiPolygon or MultiSurface, so in
        // that case only the outer multi element carries srsName; a single polygon gets the CRS
        // itself.
        if (orbitCRS != null) {
            if (gmlVersion.same(GMLVersion.V212)) {
                wfsPolygonNode.setAttribute(
                        "srsName",
                        orbitCRS);
            } else if (gmlVersion.same(GMLVersion.V311)) {
                wfsPolygonNode.setAttribute("srsName", orbitCRS);
                wfsPolygonNode.setAttribute("srsDimension", "" + (zAxis ? 3 : 2));
            }

        }

        Element wfsLineStringContainerNode = null;
        // Exterior ring wrapper: outerBoundaryIs for GML 2.1.2, exterior for GML 3.1.1.
        if (gmlVersion.same(GMLVersion.V212)) {
            wfsLineStringContainerNode = XMLUtil.appendElementNS(
                    wfsPolygonNode,
                    "http://www.opengis.net/gml",
                    "outerBoundaryIs", null);

        } else if (gmlVersion.same(GMLVersion.V311)) {
            wfsLineStringContainerNode = XMLUtil.appendElementNS(
                    wfsPolygonNode,
                    "http://www.opengis.net/gml",
                    "exterior", null);

        }

        // The ring's points are written by appendLineString; a part with fewer than two points
        // leaves the LinearRing empty.
        Element wfsLinearRingNode = XMLUtil.appendElementNS(wfsLineStringContainerNode, "http://www.opengis.net/gml", "LinearRing", null);

        appendLineString(
                gmlVersion,
                wfsLinearRingNode,
                area.getPart(),
                zAxis,
                reverseXY);

        // Each child gets its own innerBoundaryIs (GML 2.1.2) or interior (GML 3.1.1) wrapper
        // holding one LinearRing.
        if (area.getChildCount() > 0) {
            for (int i = 0; i < area.getChildCount(); i++) {
                wfsLineStringContainerNode = null;

                if (gmlVersion.same(GMLVersion.V212)) {
                    wfsLineStringContainerNode
                            = XMLUtil.appendElementNS(
                                    wfsPolygonNode,
                                    "http://www.opengis.net/gml",
                                    "innerBoundaryIs",
                                    null);
                } else if (gmlVersion.same(GMLVersion.V311)) {
                    wfsLineStringContainerNode
                            = XMLUtil.appendElementNS(
                                    wfsPolygonNode,
                                    "http://www.opengis.net/gml",
                                    "interior",
                                    null);
                }

                wfsLinearRingNode = XMLUtil.appendElementNS(wfsLineStringContainerNode, "http://www.opengis.net/gml", "LinearRing", null);

                appendLineString(
                        gmlVersion,
                        wfsLinearRingNode,
                        area.getChild(i).getPart(),
                        zAxis,
                        reverseXY);
            }
        }
    }

    /**
     * Arranges the area's path into a NestedArea tree and encodes its top-level children: several
     * children become a multi geometry, one child becomes a single polygon, none throws.
     */
    private static void appendArea(Element geometryContainerNode,
            WSCVersion gmlVersion, SpatialArea orbitArea, String orbitCRS,
            boolean zAxis, boolean reverseXY) {

        // The tree's root only groups the polygons; each of its children is one outer ring whose
        // own children are that polygon's holes.
        NestedArea nestedArea = NestedArea.create(orbitArea.getPath());

        // A null tree cannot be encoded; the feature's location element stays without geometry
        // when this is thrown.
        if (nestedArea == null) {
            throw new RuntimeException("WFSServices : Cannot encode a GML polygon without nested area");
        }

        // Example: a path with two separate outer rings gives two children and a MultiPolygon or
        // MultiSurface with two members; one outer ring with a hole gives a single child, whose
        // own child is the hole.
        if (nestedArea.getChildCount() > 1) {
            Element wfsMultiPolygonNode = null;

            if (gmlVersion.same(GMLVersion.V212)) {
                wfsMultiPolygonNode = XMLUtil.appendElementNS(
                        geometryContainerNode,
                        "http://www.opengis.net/gml",
                        "MultiPolygon",
                        null);
                wfsMultiPolygonNode.setAttribute("srsName", orbitCRS);
            } else if (gmlVersion.same(GMLVersion.V311)) {
                wfsMultiPolygonNode = XMLUtil.appendElementNS(
                        geometryContainerNode,
                        "http://www.opengis.net/gml",
                        "MultiSurface",
                        null);
                wfsMultiPolygonNode.setAttributeNS(null, "srsName", orbitCRS);
                wfsMultiPolygonNode.setAttributeNS(null, "srsDimension", "" + (zAxis ? 3
                        : 2));
            }

            // polygonMember for GML 2.1.2, surfaceMember for GML 3.1.1, one per top-level child,
            // in child order.
            for (int i = 0; i < nestedArea.getChildCount(); i++) {
                NestedArea childNestedArea
                        = nestedArea.getChild(i);

                Element wfsPolygonMemberNode = null;

                if (gmlVersion.same(GMLVersion.V212)) {
                    wfsPolygonMemberNode = XMLUtil.appendElementNS(
                            wfsMultiPolygonNode,
                            "http://www.opengis.net/gml",
                            "polygonMember",
                            null);
                } else if (gmlVersion.same(GMLVersion.V311)) {
                    wfsPolygonMemberNode = XMLUtil.appendElementNS(
                            wfsMultiPolygonNode,
                            "http://www.opengis.net/gml",
                            "surfaceMember",
                            null);
                }

                appendPolygon(
                        gmlVersion,
                        wfsPolygonMemberNode,
                        childNestedArea,
                        null,
                        zAxis,
                        reverseXY);
            }
        } else if (nestedArea.getChildCount() == 1) {
            // The single polygon is appended straight under location and keeps the srsName.
            appendPolygon(gmlVersion, geometryContainerNode, nestedArea.getChild(0), orbitCRS, zAxis, reverseXY);
        } else {
            // Without any top-level child there is no outer ring, so no polygon can be written.
            throw new RuntimeException("WFSServices : Cannot encode a GML polygon without area parts");
        }
    }

    /**
     * Create a feature type of a data set.
     *
     * @return Feature type
     */
    public static String dataSetModelToFeatureType(String dataSetName, Long dataSetId) {
        // Spaces become "-_-" and the id follows after "__": name "Main roads" with id 42 gives
        // "Main-_-roads__42", and a null id gives the suffix "null".
        return Strings.replaceAll(dataSetName, " ", "-_-") + "__" + dataSetId;
    }

    /**
     * Get the data set name and id from a feature type.
     *
     * @param featureType Feature type
     * @return Data set name and id
     */
    public static Pair<String, Long> featureTypeToDataSetModel(String featureType) {
        // The string is split at the last "__", so a data set name that itself contains "__" is
        // kept whole. With no "__" at all, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        int splitIndex = featureType.lastIndexOf("__");

        // The name part has each "-_-" turned back into a space, so "Main-_-roads__42" yields
        // "Main roads".
        String datasetName = Strings.replaceAll(featureType.substring(0, splitIndex), "-_-", " ");
        // The text after the last "__" is handed to Numbers.getLong with 1L as its default value,
        // and the result is boxed into a Long.
        Long datasetId = new Long(
                Numbers.getLong(
                        featureType.substring(
                                splitIndex
                                + Strings.getLength("__")),
                        1L));

        return new Pair(datasetName, datasetId);
    }

    /**
     * Create the document for get capabilities request.
     *
     * @param wfsVersion WFS version
     * @param orbitServerNamespace Orbit's server namespace
     * @return Document
     */
    public static Document createCapabilitiesDocument(WSCVersion wfsVersion, QName orbitServerNamespace) throws Exception {
        // Only the root is created here; callers then append service identification, provider,
        // operations metadata, the feature type list and filter capabilities to it.
        Document doc = XMLUtil.newDocument();
        Element root = XMLUtil.appendElementNS(
                doc,
                NamespaceUtil
                .getWFSNamespaceURIForWFSVersion(
                        wfsVersion),
                "wfs:WFS_Capabilities",
                null);

        // Each of the three exact versions gets its own schema location; a version equal to none
        // of them gets no schemaLocation, though the version attribute below is still set.
        if (wfsVersion.equals(WFSVersion.V100)) {
            XMLUtil.setAttributeNS(
                    root,
                    "http://www.w3.org/2001/XMLSchema-instance",
                    "xsi:schemaLocation",
                    "http://www.opengis.net/wfs " + SCHEMA_WFS_100);
        }
        if (wfsVersion.equals(WFSVersion.V110)) {
            XMLUtil.setAttributeNS(
                    root,
                    "http://www.w3.org/2001/XMLSchema-instance",
                    "xsi:schemaLocation", "http://www.opengis.net/wfs " + SCHEMA_WFS_110);
        }
        if (wfsVersion.equals(WFSVersion.V200)) {
            XMLUtil.setAttributeNS(
                    root,
                    "http://www.w3.org/2001/XMLSchema-instance",
                    "xsi:schemaLocation",
                    "http://www.opengis.net/wfs " + SCHEMA_WFS_200);

        }
        // The version attribute is the version object's string form.
        root.setAttribute("version", wfsVersion.toString());
        return doc;
    }

    /**
     * Add service identification to capabilities document.
     *
     * @param root
     * @param wfsVersion
     * @param dataBaseEngineTitle Title for service metadata
     * @param dataBaseEngineAbstract Abstract for service metadata
     * @param dataBaseEngineKeywords Keywords for service metadata
     * @param serviceIdentificationDefaults Service identification defaults
     */
    public static void addServiceIdentification(Element root,
            WSCVersion wfsVersion,
            String dataBaseEngineTitle,
            String dataBaseEngineAbstract,
            String[] dataBaseEngineKeywords,
            Properties serviceIdentificationDefaults) {

        // The OWS ServiceIdentification block; title and abstract come from the arguments, the
        // remaining fields from the properties with built-in defaults.
        Element serviceIdentification = XMLUtil.appendElementNS(
                root,
                "http://www.opengis.net/ows",
                "ows:ServiceIdentification",
                null);

        XMLUtil.appendElementNS(
                serviceIdentification,
                "http://www.opengis.net/ows",
                "ows:Title",
                dataBaseEngineTitle);
        XMLUtil.appendElementNS(
                serviceIdentification,
                "http://www.opengis.net/ows",
                "ows:Abstract",
                dataBaseEngineAbstract);

        // Keywords are written in array order, one Keyword element each.
        Element keywords = XMLUtil.appendElementNS(
                serviceIdentification,
                "http://www.opengis.net/ows",
                "ows:Keywords",
                null);

        String[] effectiveKeywords = dataBaseEngineKeywords;

        for (String keyword : effectiveKeywords) {
            XMLUtil.appendElementNS(
                    keywords,
                    "http://www.opengis.net/ows",
                    "ows:Keyword",
                    keyword);
        }

        // The Type element is appended after all keywords, inside the Keywords element.
        XMLUtil.appendElementNS(
                keywords,
                "http://www.opengis.net/ows",
                "ows:Type",
                "String");

        // Each property overrides one default; ServiceTypeVersion falls back to the requested WFS
        // version, so an empty Properties object yields WFS, that version, None and None.
        XMLUtil.appendElementNS(
                serviceIdentification,
                "http://www.opengis.net/ows",
                "ows:ServiceType",
                serviceIdentificationDefaults.getProperty(
                        "ServiceType",
                        "WFS"));
        XMLUtil.appendElementNS(
                serviceIdentification,
                "http://www.opengis.net/ows",
                "ows:ServiceTypeVersion",
                serviceIdentificationDefaults.getProperty(
                        "ServiceTypeVersion",
                        wfsVersion.toString()));
        XMLUtil.appendElementNS(
                serviceIdentification,
                "http://www.opengis.net/ows",
                "ows:Fees",
                serviceIdentificationDefaults.getProperty(
                        "Fees",
                        "None"));
        XMLUtil.appendElementNS(
                serviceIdentification,
                "http://www.opengis.net/ows",
                "ows:AccessConstraints",
                serviceIdentificationDefaults.getProperty(
                        "AccessConstraints",
                        "None"));
    }

    /**
     * Add service provider to capabilities document.
     *
     * @param root
     * @param serviceProviderDefaults Service provider defaults
     */
    public static void addServiceProvider(Element root, Properties serviceProviderDefaults) {

        // Every provider and contact field is read from the properties under its own key, dotted
        // ones such as "Phone.Voice" or "Address.City" for nested fields, and an absent key gives
        // an empty element rather than no element.
        Element serviceProvider = XMLUtil.appendElementNS(
                root,
                "http://www.opengis.net/ows",
                "ows:ServiceProvider",
                null);
        XMLUtil.appendElementNS(
                serviceProvider,
                "http://www.opengis.net/ows",
                "ows:ProviderName",
                serviceProviderDefaults.getProperty(
                        "ProviderName",
                        ""));

        Element providerSite = XMLUtil.appendElementNS(
                serviceProvider,
                "http://www.opengis.net/ows",
                "ows:ProviderSite",
                null);
        // The provider site link falls back to a built-in default site when ProviderSite is not
        // set.
        providerSite.setAttribute(
                "xlink:href",
                serviceProviderDefaults.getProperty(
                        "ProviderSite",
                        "https://www.provider.example/"));

        Element serviceContact = XMLUtil.appendElementNS(
                serviceProvider,
                "http://www.opengis.net/ows",
                "ows:ServiceContact",
                null);
        XMLUtil.appendElementNS(
                serviceContact,
                "http://www.opengis.net/ows",
                "ows:IndividualName",
                serviceProviderDefaults.getProperty(
                        "IndividualName",
                        ""));
        XMLUtil.appendElementNS(
                serviceContact,
                "http://www.opengis.net/ows",
                "ows:PositionName",
                serviceProviderDefaults.getProperty(
                        "PositionName",
                        ""));

        Element contactInfo = XMLUtil.appendElementNS(
                serviceContact,
                "http://www.opengis.net/ows",
                "ows:ContactInfo",
                null);

        Element phone = XMLUtil.appendElementNS(
                contactInfo,
                "http://www.opengis.net/ows",
                "ows:Phone",
                null);
        XMLUtil.appendElementNS(
                phone,
                "http://www.opengis.net/ows",
                "ows:Voice",
                serviceProviderDefaults.getProperty(
                        "Phone.Voice",
                        ""));
        XMLUtil.appendElementNS(
                phone,
                "http://www.opengis.net/ows",
                "ows:Facsimile",
                serviceProviderDefaults.getProperty(
                        "Phone.Facsimile",
                        ""));

        Element address = XMLUtil.appendElementNS(
                contactInfo,
                "http://www.opengis.net/ows",
                "ows:Address",
                null);
        XMLUtil.appendElementNS(
                address,
                "http://www.opengis.net/ows",
                "ows:City",
                serviceProviderDefaults.getProperty(
                        "Address.City",
                        ""));
        XMLUtil.appendElementNS(
                address,
                "http://www.opengis.net/ows",
                "ows:AdministrativeArea",
                serviceProviderDefaults.getProperty(
                        "Address.AdministrativeArea",
                        ""));
        XMLUtil.appendElementNS(
                address,
                "http://www.opengis.net/ows",
                "ows:PostalCode",
                serviceProviderDefaults.getProperty(
                        "Address.PostalCode",
                        ""));
        XMLUtil.appendElementNS(
                address,
                "http://www.opengis.net/ows",
                "ows:Country",
                serviceProviderDefaults.getProperty(
                        "Address.Country",
                        ""));

        // The contact role is fixed and does not come from the properties.
        XMLUtil.appendElementNS(
                serviceContact,
                "http://www.opengis.net/ows",
                "ows:Role",
                "PointOfContact");
    }

    /**
     * Add operations metadata to capabilities document.
     *
     * @param root
     * @param header
     * @param query
     * @param serverURL Server URL
     * @param wfsVersion
     * @param wfsServicesSetup WFS services setup
     * @param defaultWFSVersions Default WFS versions
     * @param isTransactionSupported True to support transactions
     */
    public static void addOperationsMetadata(
            Element root,
            RequestHeaderReader header,
            HTTPQuery query,
            String serverURL,
            WSCVersion wfsVersion,
            WFSServicesSetup wfsServicesSetup,
            WSCVersion[] defaultWFSVersions,
            boolean isTransactionSupported) {

        // A null setup is replaced by a freshly constructed default, so every flag and list read
        // below comes from that default object.
        if (wfsServicesSetup == null) {
            wfsServicesSetup = new WFSServicesSetup();
        }

        MutableURL urlBuilder;
        // A configured server URL takes precedence; otherwise the URL is rebuilt from the request:
        // scheme from isSecureServer, host from the Host header field, path from the request URI.
        if (serverURL != null) {
            urlBuilder = new MutableURL(serverURL);
        } else {
            urlBuilder = new MutableURL(
                    (header.isSecureServer() ? "https" : "http")
                    + "://"
                    + header.getFieldValue("Host")
                    + query.getURI());
        }
        /*
         * Add mandatory parameters.
         */
        urlBuilder.clearQuery();
        // Clearing the query and the fragment drops the client's own request parameters, so the
        // advertised links carry only the Service parameter set next.
        urlBuilder.setFragment(null);
        urlBuilder.setQueryParameter("Service", "WFS");

        String effectiveURL = urlBuilder.toString();
        // GET links need a trailing separator so clients can append key-value pairs directly: if
        // the built URL contains a "?", they end in "&", otherwise in "?". POST links use the URL
        // without it.
        String parameterSeparationCharacter = "?";
        if (Strings.contains(effectiveURL, "?")) {
            parameterSeparationCharacter = "&";
        }
        /*
         * Add operations metadata.
         */
        Element operationsMetadata = XMLUtil.appendElementNS(
                root,
                "http://www.opengis.net/ows",
                "ows:OperationsMetadata",
                null);

        // GetCapabilities, DescribeFeatureType and GetFeature are always listed, in this order;
        // Transaction comes last when it is allowed. Each gets a DCP and HTTP wrapper whose Get
        // and Post entries are controlled by separate setup flags.
        Element getCapabilitiesOperation = XMLUtil.appendElementNS(
                operationsMetadata,
                "http://www.opengis.net/ows",
                "ows:Operation",
                null);
        getCapabilitiesOperation.setAttribute(
                "name",
                "GetCapabilities");

        Element dcp = XMLUtil.appendElementNS(
                getCapabilitiesOperation,
                "http://www.opengis.net/ows",
                "ows:DCP",
                null);
        Element http = XMLUtil.appendElementNS(
                dcp,
                "http://www.opengis.net/ows",
                "ows:HTTP",
                null);

        Element get;
        // With the GET flag off no Get element is written, but the DCP and HTTP wrappers still
        // are; the POST flag works the same way.
        if (wfsServicesSetup.hasGetCapabilitiesGet) {
            get = XMLUtil.appendElementNS(
                    http,
                    "http://www.opengis.net/ows",
                    "ows:Get",
                    null);
            if (effectiveURL != null) {
                XMLUtil.setAttributeNS(
                        get,
                        "http://www.w3.org/1999/xlink",
                        "xlink:href",
                        // Append the query parameter separator.
                        (effectiveURL + parameterSeparationCharacter));
                XMLUtil.setAttributeNS(
                        get,
                        "http://www.w3.org/1999/xlink",
                        "xlink:type",
                        "simple");
            }
        }

        Element post;
        if (wfsServicesSetup.hasGetCapabilitiesPost) {
            post = XMLUtil.appendElementNS(
                    http,
                    "http://www.opengis.net/ows",
                    "ows:Post",
                    null);
            if (effectiveURL != null) {
                XMLUtil.setAttributeNS(
                        post,
                        "http://www.w3.org/1999/xlink",
                        "xlink:href",
                        effectiveURL);
                XMLUtil.setAttributeNS(
                        post,
                        "http://www.w3.org/1999/xlink",
                        "xlink:type",
                        "simple");
            }
        }

        Element parameter = XMLUtil.appendElementNS(
                getCapabilitiesOperation,
                "http://www.opengis.net/ows",
                "ows:Parameter",
                null);
        parameter.setAttribute("name", "AcceptVersions");
        // AcceptVersions lists the setup's supported versions, not the defaultWFSVersions array
        // used for output formats.
        for (WSCVersion supportedVersion : wfsServicesSetup.supportedVersions) {
            XMLUtil.appendElementNS(
                    parameter,
                    "http://www.opengis.net/ows",
                    "ows:Value",
                    supportedVersion.toString());
        }

        parameter = XMLUtil.appendElementNS(
                getCapabilitiesOperation,
                "http://www.opengis.net/ows",
                "ows:Parameter",
                null);
        parameter.setAttribute("name", "AcceptFormats");
        XMLUtil.appendElementNS(
                parameter,
                "http://www.opengis.net/ows",
                "ows:Value",
                "text/xml");

        // Each constraint entry becomes an ows:Constraint on GetCapabilities with one Value per
        // string in its array, in the map's iteration order.
        for (String constraint : wfsServicesSetup.constraints.keySet()) {
            String[] values = wfsServicesSetup.constraints.get(constraint);
            Element constraintNode = XMLUtil.appendElementNS(
                    getCapabilitiesOperation,
                    "http://www.opengis.net/ows",
                    "ows:Constraint",
                    null);
            constraintNode.setAttribute("name", constraint);
            for (String value : values) {
                XMLUtil.appendElementNS(
                        constraintNode,
                        "http://www.opengis.net/ows",
                        "ows:Value",
                        value);
            }
        }

        Element describeFeatureTypeOperation = XMLUtil.appendElementNS(
                operationsMetadata,
                "http://www.opengis.net/ows",
                "ows:Operation",
                null);
        describeFeatureTypeOperation.setAttribute(
                "name",
                "DescribeFeatureType");

        dcp = XMLUtil.appendElementNS(
                describeFeatureTypeOperation,
                "http://www.opengis.net/ows",
                "ows:DCP",
                null);
        http = XMLUtil.appendElementNS(
                dcp,
                "http://www.opengis.net/ows",
                "ows:HTTP",
                null);

        if (wfsServicesSetup.hasDescribeFeatureTypeGet) {
            get = XMLUtil.appendElementNS(
                    http,
                    "http://www.opengis.net/ows",
                    "ows:Get",
                    null);
            if (effectiveURL != null) {
                XMLUtil.setAttributeNS(
                        get,
                        "http://www.w3.org/1999/xlink",
                        "xlink:href",
                        effectiveURL
                        + parameterSeparationCharacter);
                XMLUtil.setAttributeNS(
                        get,
                        "http://www.w3.org/1999/xlink",
                        "xlink:type",
                        "simple");
            }
        }

        if (wfsServicesSetup.hasDescribeFeatureTypePost) {
            post = XMLUtil.appendElementNS(
                    http,
                    "http://www.opengis.net/ows",
                    "ows:Post",
                    null);
            if (effectiveURL != null) {
                XMLUtil.setAttributeNS(
                        post,
                        "http://www.w3.org/1999/xlink",
                        "xlink:href",
                        effectiveURL);
                XMLUtil.setAttributeNS(
                        post,
                        "http://www.w3.org/1999/xlink",
                        "xlink:type",
                        "simple");
            }
        }

        parameter = XMLUtil.appendElementNS(
                describeFeatureTypeOperation,
                "http://www.opengis.net/ows",
                "ows:Parameter",
                null);
        parameter.setAttribute(
                "name",
                "outputFormat");
        // Output formats are built from defaultWFSVersions: a version whose string form is "3.1.1"
        // yields "text/xml; subtype=gml/3.1.1". An empty array leaves the Parameter without
        // values.
        for (WSCVersion v : defaultWFSVersions) {
            XMLUtil.appendElementNS(
                    parameter,
                    "http://www.opengis.net/ows",
                    "ows:Value",
                    "text/xml; subtype=gml/" + v.toString());
        }

        Element getFeatureOperation = XMLUtil.appendElementNS(
                operationsMetadata,
                "http://www.opengis.net/ows",
                "ows:Operation",
                null);
        getFeatureOperation.setAttribute(
                "name",
                "GetFeature");

        dcp = XMLUtil.appendElementNS(
                getFeatureOperation,
                "http://www.opengis.net/ows",
                "ows:DCP",
                null);
        http = XMLUtil.appendElementNS(
                dcp,
                "http://www.opengis.net/ows",
                "ows:HTTP",
                null);

        if (wfsServicesSetup.hasGetFeaturesGet) {
            get = XMLUtil.appendElementNS(
                    http,
                    "http://www.opengis.net/ows",
                    "ows:Get",
                    null);
            if (effectiveURL != null) {
                XMLUtil.setAttributeNS(
                        get,
                        "http://www.w3.org/1999/xlink",
                        "xlink:href",
                        (effectiveURL + parameterSeparationCharacter));
                XMLUtil.setAttributeNS(
                        get,
                        "http://www.w3.org/1999/xlink",
                        "xlink:type",
                        "simple");
            }
        }

        if (wfsServicesSetup.hasGetFeaturesPost) {
            post = XMLUtil.appendElementNS(
                    http,
                    "http://www.opengis.net/ows",
                    "ows:Post",
                    null);
            if (effectiveURL != null) {
                XMLUtil.setAttributeNS(
                        post,
                        "http://www.w3.org/1999/xlink",
                        "xlink:href",
                        effectiveURL);
                XMLUtil.setAttributeNS(
                        post,
                        "http://www.w3.org/1999/xlink",
                        "xlink:type",
                        "simple");
            }
        }

        parameter = XMLUtil.appendElementNS(
                getFeatureOperation,
                "http://www.opengis.net/ows",
                "ows:Parameter",
                null);
        // resultType advertises the single value "results".
        parameter.setAttribute("name", "resultType");
        XMLUtil.appendElementNS(
                parameter,
                "http://www.opengis.net/ows",
                "ows:Value",
                "results");
        parameter = XMLUtil.appendElementNS(
                getFeatureOperation,
                "http://www.opengis.net/ows",
                "ows:Parameter",
                null);
        parameter.setAttribute(
                "name",
                "outputFormat");
        for (WSCVersion v : defaultWFSVersions) {
            XMLUtil.appendElementNS(
                    parameter,
                    "http://www.opengis.net/ows",
                    "ows:Value",
                    "text/xml; subtype=gml/" + v.toString());
        }

        /*
         * Default max features
         */
        if (wfsServicesSetup.defaultMaxFeatures != null) {
            // DefaultMaxFeatures is an operations level constraint written only when the setup
            // holds a value; its text is that value's string form.
            Element constraint = XMLUtil.appendElementNS(
                    operationsMetadata,
                    "http://www.opengis.net/ows",
                    "ows:Constraint",
                    null);
            constraint.setAttribute(
                    "name",
                    "DefaultMaxFeatures");
            XMLUtil.appendElementNS(
                    constraint,
                    "http://www.opengis.net/ows",
                    "ows:Value",
                    (""
                    + wfsServicesSetup.defaultMaxFeatures));
        }

        /*
         * Default constraint
         */
        Element defaultConstraint = XMLUtil.appendElementNS(
                operationsMetadata,
                "http://www.opengis.net/ows",
                "ows:Constraint",
                null);
        // ImplementsBasicWFS is always declared, with default value TRUE and a NoValues element.
        defaultConstraint.setAttribute("name", "ImplementsBasicWFS");
        XMLUtil.appendElementNS(
                defaultConstraint,
                "http://www.opengis.net/ows",
                "ows:DefaultValue",
                "TRUE");
        XMLUtil.appendElementNS(
                defaultConstraint,
                "http://www.opengis.net/ows",
                "ows:NoValues",
                null);

        /*
         * WFS transactions supported?
         */
        if (wfsVersion.sameOrAfter(WFSVersion.V200)) {
            // Transaction is advertised only for WFS 2.0 or later, and only when the caller allows
            // it and the setup's POST flag is set; it offers POST alone, takes its inputFormat
            // values from defaultWFSVersions and adds an ImplementsTransactionalWFS constraint.
            if (isTransactionSupported && wfsServicesSetup.hasTrasactionPost) {

                Element transactionOperation = XMLUtil.appendElementNS(
                        operationsMetadata,
                        "http://www.opengis.net/ows",
                        "ows:Operation",
                        null);
                transactionOperation.setAttribute(
                        "name",
                        "Transaction");

                dcp = XMLUtil.appendElementNS(
                        transactionOperation,
                        "http://www.opengis.net/ows",
                        "ows:DCP",
                        null);
                http = XMLUtil.appendElementNS(
                        dcp,
                        "http://www.opengis.net/ows",
                        "ows:HTTP",
                        null);
                post = XMLUtil.appendElementNS(
                        http,
                        "http://www.opengis.net/ows",
                        "ows:Post",
                        null);
                if (effectiveURL != null) {
                    XMLUtil.setAttributeNS(
                            post,
                            "http://www.w3.org/1999/xlink",
                            "xlink:href",
                            effectiveURL);
                    XMLUtil.setAttributeNS(
                            post,
                            "http://www.w3.org/1999/xlink",
                            "xlink:type",
                            "simple");
                }
                /*
                 * Add list of supported input formats.
                 */
                parameter = XMLUtil.appendElementNS(
                        transactionOperation,
                        "http://www.opengis.net/ows",
                        "ows:Parameter",
                        null);
                parameter.setAttribute(
                        "name",
                        "inputFormat");
                for (WSCVersion v : defaultWFSVersions) {
                    XMLUtil.appendElementNS(
                            parameter,
                            "http://www.opengis.net/ows",
                            "ows:Value",
                            "text/xml; subtype=gml/"
                            + v.toString());
                }
                /*
                 * Add constraint.
                 */
                defaultConstraint = XMLUtil.appendElementNS(
                        operationsMetadata,
                        "http://www.opengis.net/ows",
                        "ows:Constraint",
                        null);
                defaultConstraint.setAttribute(
                        "name",
                        "ImplementsTransactionalWFS");
                XMLUtil.appendElementNS(
                        defaultConstraint,
                        "http://www.opengis.net/ows",
                        "ows:DefaultValue",
                        "TRUE");
                XMLUtil.appendElementNS(
                        defaultConstraint,
                        "http://www.opengis.net/ows",
                        "ows:NoValues",
                        null);
            }
        }
    }

    /**
     * Add 1.1.0 filter capabilities to capabilities document.
     *
     * @param root
     * @param spatialGeometryOperands
     * @param spatialOperators
     * @param logicalOperators
     * @param comparisonOperators
     * @param usePrimaryKeys
     */
    public static void addFilterCapabilities110(Element root,
            String[] spatialGeometryOperands,
            String[] spatialOperators,
            String[] logicalOperators,
            String[] comparisonOperators,
            boolean usePrimaryKeys) {

        // Writes the filter capabilities in the 1.1.0 layout under the OGC namespace.
        String namespace = "http://www.opengis.net/ogc";

        Element root_Capabilities = XMLUtil.appendElementNS(root, namespace, "Filter_Capabilities", null);

        // A section is written when either of its two arrays is non-empty, and both inner lists
        // are then created, so an empty array gives an empty list element. A null array throws
        // NullPointerException at these length checks.
        if (spatialGeometryOperands.length > 0 || spatialOperators.length > 0) {

            Element spatialCapabilitiesNode = XMLUtil.appendElementNS(root_Capabilities, namespace, "Spatial_Capabilities", null);

            Element geometryOperandsNode = XMLUtil.appendElementNS(spatialCapabilitiesNode, namespace, "GeometryOperands", null);

            for (String gmlGeometryOperand : spatialGeometryOperands) {
                XMLUtil.appendElementNS(geometryOperandsNode, namespace, "GeometryOperand", gmlGeometryOperand);
            }

            Element spatialOperatorsNode = XMLUtil.appendElementNS(spatialCapabilitiesNode, namespace, "SpatialOperators", null);

            for (String operatorName : spatialOperators) {
                Element spatialOperatorNode = XMLUtil.appendElementNS(spatialOperatorsNode, namespace, "SpatialOperator", null);
                // Spatial operators are written as a name attribute, while geometry operands,
                // logical and comparison operators are written as element text.
                spatialOperatorNode.setAttribute("name", operatorName);
            }
        }

        if (logicalOperators.length > 0 || comparisonOperators.length > 0) {

            Element scalarCapabilitiesNode = XMLUtil.appendElementNS(root_Capabilities, namespace, "Scalar_Capabilities", null);

            Element logicalOperatorsNode = XMLUtil.appendElementNS(scalarCapabilitiesNode, namespace, "LogicalOperators", null);

            for (String logicalOperator : logicalOperators) {
                XMLUtil.appendElementNS(logicalOperatorsNode, namespace, "LogicalOperator", logicalOperator);
            }

            Element comparisonOperatorsNode = XMLUtil.appendElementNS(scalarCapabilitiesNode, namespace, "ComparisonOperators", null);

            for (String comparisonOperator : comparisonOperators) {
                XMLUtil.appendElementNS(comparisonOperatorsNode, namespace, "ComparisonOperator", comparisonOperator);
            }
        }

        // With primary keys enabled, Id_Capabilities declares both EID and FID.
        if (usePrimaryKeys) {

            Element idCapabilitiesNode = XMLUtil.appendElementNS(root_Capabilities, namespace, "ogc:Id_Capabilities", null);

            XMLUtil.appendElementNS(idCapabilitiesNode, namespace, "ogc:EID", null);
            XMLUtil.appendElementNS(idCapabilitiesNode, namespace, "ogc:FID", null);
        }
    }

    /**
     * Add 2.0 filter capabilities to capabilities document.
     *
     * @param root
     * @param spatialGeometryOperands
     * @param spatialOperators
     * @param logicalOperators
     * @param comparisonOperators
     * @param usePrimaryKeys
     */
    public static void addFilterCapabilities220(Element root,
            String[] spatialGeometryOperands,
            String[] spatialOperators,
            String[] logicalOperators,
            String[] comparisonOperators,
            boolean usePrimaryKeys) {

        // Same structure as the 1.1.0 writer but in the FES 2.0 namespace; only the identifier
        // section differs.
        String namespace = "http://www.opengis.net/fes/2.0";
        // The prefix found for this namespace on root is joined directly to "ResourceId" below,
        // with no separator added.
        String prefix = XMLUtil.getNamespacePrefix(root, namespace, "fes");

        Element root_Capabilities = XMLUtil.appendElementNS(root, namespace, "Filter_Capabilities", null);

        if (spatialGeometryOperands.length > 0 || spatialOperators.length > 0) {

            Element spatialCapabilitiesNode = XMLUtil.appendElementNS(root_Capabilities, namespace, "Spatial_Capabilities", null);

            Element geometryOperandsNode = XMLUtil.appendElementNS(spatialCapabilitiesNode, namespace, "GeometryOperands", null);

            for (String gmlGeometryOperand : spatialGeometryOperands) {
                XMLUtil.appendElementNS(geometryOperandsNode, namespace, "GeometryOperand", gmlGeometryOperand);
            }

            Element spatialOperatorsNode = XMLUtil.appendElementNS(spatialCapabilitiesNode, namespace, "SpatialOperators", null);

            for (String operatorName : spatialOperators) {
                Element spatialOperatorNode = XMLUtil.appendElementNS(spatialOperatorsNode, namespace, "SpatialOperator", null);
                spatialOperatorNode.setAttribute("name", operatorName);
            }
        }

        if (logicalOperators.length > 0 || comparisonOperators.length > 0) {

            Element scalarCapabilitiesNode = XMLUtil.appendElementNS(root_Capabilities, namespace, "Scalar_Capabilities", null);

            Element logicalOperatorsNode = XMLUtil.appendElementNS(scalarCapabilitiesNode, namespace, "LogicalOperators", null);

            for (String logicalOperator : logicalOperators) {
                XMLUtil.appendElementNS(logicalOperatorsNode, namespace, "LogicalOperator", logicalOperator);
            }

            Element comparisonOperatorsNode = XMLUtil.appendElementNS(scalarCapabilitiesNode, namespace, "ComparisonOperators", null);

            for (String comparisonOperator : comparisonOperators) {
                XMLUtil.appendElementNS(comparisonOperatorsNode, namespace, "ComparisonOperator", comparisonOperator);
            }
        }

        if (usePrimaryKeys) {

            Element idCapabilitiesNode = XMLUtil.appendElementNS(root_Capabilities, namespace, "Id_Capabilities", null);

            Element resourceIdentifierNode = XMLUtil.appendElementNS(idCapabilitiesNode, namespace, "ResourceIdentifier", null);
            resourceIdentifierNode.setAttribute("name", prefix + "ResourceId");

        }
    }

    /**
     * Add a feature type list.
     *
     * @param wfsVersion
     * @param root
     * @return Feature type list element
     */
    public static Element addFeatureTypeList(WSCVersion wfsVersion, Element root) {

        // Returns the new FeatureTypeList element so callers can pass it to addFeatureType once
        // per data set.
        return XMLUtil.appendElementNS(
                root,
                NamespaceUtil.getWFSNamespaceURIForWFSVersion(wfsVersion),
                ("wfs:"
                + "FeatureTypeList"), null);
    }

    /**
     * Add a feature type to feature type list.
     *
     * @param wfsVersion
     * @param featureTypeList
     * @param serverNamespace Orbit server namespace
     * @param dataSetName Data set name
     * @param title Data set title
     * @param mainCRS Main CRS
     * @param otherCRS Other CRS
     * @param bounds Data set bounds
     */
    public static void addFeatureType(WSCVersion wfsVersion, Element featureTypeList, QName serverNamespace, String dataSetName, String title,
            String mainCRS, String[] otherCRS, SpatialBounds bounds) {

        String wfsURI = NamespaceUtil.getWFSNamespaceURIForWFSVersion(
                wfsVersion);
        String wfsQualifiedName = "wfs:";

        Element featureType = XMLUtil.appendElementNS(
                featureTypeList,
                wfsURI,
                (wfsQualifiedName
                + "FeatureType"),
                null);

        // The name joins the server namespace's local part and the data set name: local part
        // "orbit" and data set "roads" give "orbit:roads". The namespace URI itself is not written
        // here.
        XMLUtil.appendElementNS(
                featureType,
                wfsURI,
                wfsQualifiedName + "Name",
                (serverNamespace
                .getLocalPart()) + ":" + dataSetName);

        XMLUtil.appendElementNS(
                featureType,
                wfsURI,
                wfsQualifiedName
                + "Title",
                title);

        // Versions before 2.0 use DefaultSRS and OtherSRS, 2.0 and later DefaultCRS and OtherCRS;
        // the other CRS are listed in array order.
        if (wfsVersion.before(WFSVersion.V200)) {
            XMLUtil.appendElementNS(
                    featureType,
                    wfsURI,
                    wfsQualifiedName
                    + "DefaultSRS",
                    mainCRS);
            for (String srs : otherCRS) {
                XMLUtil.appendElementNS(
                        featureType,
                        wfsURI,
                        wfsQualifiedName
                        + "OtherSRS", srs);
            }
        } else {
            XMLUtil.appendElementNS(
                    featureType,
                    wfsURI,
                    wfsQualifiedName
                    + "DefaultCRS",
                    mainCRS);
            for (String srs : otherCRS) {
                XMLUtil.appendElementNS(
                        featureType,
                        wfsURI,
                        wfsQualifiedName
                        + "OtherCRS", srs);
            }
        }

        Element wgs84BoundingBox = null;

        // The bounding box is written only for non-null, valid bounds; the minimum and maximum
        // values are written as given, X before Y, with no reprojection in this method.
        if (featureType != null && bounds != null && bounds.isValid()) {
            wgs84BoundingBox
                    = XMLUtil.appendElementNS(
                            featureType,
                            "http://www.opengis.net/ows",
                            "ows:WGS84BoundingBox",
                            null);

            XMLUtil.appendElementNS(
                    wgs84BoundingBox,
                    "http://www.opengis.net/ows",
                    "ows:LowerCorner",
                    "" + bounds.getMinX() + " " + bounds.getMinY());
            XMLUtil.appendElementNS(
                    wgs84BoundingBox,
                    "http://www.opengis.net/ows",
                    "ows:UpperCorner", "" + bounds.getMaxX() + " " + bounds.getMaxY());
        }
    }

    /**
     * Create a document for describing a feature type.
     *
     * @param outputDataSetName Output data set name
     * @return Document
     */
    public static Document createFeatureDescriptionDocument(QName outputDataSetName) throws Exception {

        // Creates the schema root that addFeatureDescription later fetches as the document
        // element, so this must run before any feature description is added.
        Document doc = XMLUtil.newDocument();


        Element schemaNode = XMLUtil.appendElementNS(doc, "http://www.w3.org/2001/XMLSchema", "xsd:schema", null);

        // The target namespace is the data set namespace URI, and elementFormDefault qualified
        // puts local elements in that namespace too.
        schemaNode.setAttribute(
                "targetNamespace",
                outputDataSetName.getNamespaceURI());
        schemaNode.setAttribute(
                "elementFormDefault",
                "qualified");

        // The GML import lets the generated types refer to GML property types and the abstract
        // feature type.
        Element importNode = XMLDocuments.appendElement(schemaNode, "http://www.w3.org/2001/XMLSchema", "xsd:import", null);
        importNode.setAttribute("namespace", "http://www.opengis.net/gml");
        importNode.setAttribute("schemaLocation", "https://schemas.opengis.net/gml/3.1.1/base/gml.xsd");

        return doc;
    }

    /**
     * Add feature description to feature description document.
     *
     * @param doc
     * @param outputDataSetName
     * @param featureNodeName
     * @param geometryType
     * @param attributeSetDefinition
     */
    public static void addFeatureDescription(Document doc,
            QName outputDataSetName,
            String featureNodeName, int geometryType,
            AttributeSetDefinition attributeSetDefinition) {

        // Appends to the schema made by createFeatureDescriptionDocument; each call adds one
        // feature element and its complex type, so several feature types can share one schema.
        Element schemaNode = XMLDocuments.getDocumentElement(doc);

        String gmlPrefix = XMLUtil.getNamespacePrefix(
                schemaNode,
                "http://www.opengis.net/gml",
                ("gml"));
        String xsiPrefix = XMLUtil.getNamespacePrefix(
                schemaNode,
                "http://www.w3.org/2001/XMLSchema",
                ("xsd"));

        // Geometry types: 1 = point, 5 = line, 6 = area.
        String geometryGMLType = "";
        // Any other geometry type throws before anything is appended to the schema.
        if (geometryType == 1) {
            geometryGMLType = gmlPrefix + "PointPropertyType";
        } else if (geometryType == 5) {
            geometryGMLType = gmlPrefix + "MultiLineStringPropertyType";
        } else if (geometryType == 6) {
            geometryGMLType = gmlPrefix + "MultiPolygonPropertyType";
        } else {
            throw new RuntimeException("WFSServices : Spatial object type " + geometryType + " not yet supported");
        }

        /*
         * Feature
         */
        Element node = XMLUtil.appendElementNS(schemaNode, "http://www.w3.org/2001/XMLSchema", "xsd:element", null);
        node.setAttribute("name", featureNodeName);
        // The type points to the complex type appended next: local part "orbit" and node name
        // "roads" give "orbit:roadsType", matching a complexType named "roadsType".
        node.setAttribute("type", "" + (outputDataSetName.getLocalPart()) + ":" + featureNodeName + "Type");
        node.setAttribute("substitutionGroup", gmlPrefix + "AbstractFeature");

        node = XMLUtil.appendElementNS(schemaNode, "http://www.w3.org/2001/XMLSchema", "xsd:complexType", null);
        node.setAttribute("name", featureNodeName + "Type");

        node = XMLUtil.appendElementNS(node, "http://www.w3.org/2001/XMLSchema", "xsd:complexContent", null);

        node = XMLUtil.appendElementNS(node, "http://www.w3.org/2001/XMLSchema", "xsd:extension", null);
        // Each feature type extends the GML abstract feature type through complexContent.
        node.setAttribute("base", "gml:AbstractFeatureType");

        node = XMLUtil.appendElementNS(node, "http://www.w3.org/2001/XMLSchema", "xsd:sequence", null);

        // The geometry element comes first in the sequence, optional and not nillable, named by
        // SPATIAL_ATTRIBUTE, which is the location element addFeature writes.
        Element elementNode = XMLUtil.appendElementNS(node, "http://www.w3.org/2001/XMLSchema", "xsd:element", null);
        elementNode.setAttribute("minOccurs", "0");
        elementNode.setAttribute("maxOccurs", "1");
        elementNode.setAttribute("nillable", "false");
        elementNode.setAttribute("name", SPATIAL_ATTRIBUTE);
        elementNode.setAttribute("type", geometryGMLType);

        if (attributeSetDefinition != null) {
            for (int a = 0; a < attributeSetDefinition.size(); a++) {
                AttributeDefinition attributeDefinition = attributeSetDefinition.get(a);
                String attributeName = escapeElementName(attributeDefinition.getName());
                if (!isValidAttributeName(attributeName)) {
                    Message.printWarning("WFSServices", "Invalid WFS attribute name '" + attributeName + "'");
                    continue;
                }

                String type = "string"; // Default type.

                // Floating point is tested after integer, so a definition reporting both ends up
                // as double, and one reporting neither stays string.
                if (attributeDefinition.isInteger()) {
                    type = "integer";

                }
                if (attributeDefinition.isFloatingPoint()) {
                    type = "double";
                }

                // Attribute elements are required but nillable, matching addFeature, which writes
                // every valid attribute element, empty when no value exists.
                elementNode = XMLUtil.appendElementNS(node, "http://www.w3.org/2001/XMLSchema", "xsd:element", null);
                elementNode.setAttribute("minOccurs", "1");
                elementNode.setAttribute("maxOccurs", "1");
                elementNode.setAttribute("nillable", "true");
                elementNode.setAttribute("name", attributeName);
                elementNode.setAttribute("type", xsiPrefix
                        + (type));
            }
        }
    }

    /**
     * Builds a Transaction response. WFS 1.0.0 gets WFS_TransactionResponse with InsertResult,
     * UpdateResult and a TransactionResult status; other versions get TransactionResponse with a
     * TransactionSummary and plural result elements. The inserted and updated lists are always
     * read; the deleted and modified lists only for versions other than 1.0.0.
     */
    public static Document createTransactionResultDocument(WSCVersion wfsVersion, boolean success,
            List<SpatialInformationObject> insertedOrbitObjects, List<SpatialInformationObject> updatedOrbitObjects,
            List<SpatialInformationObject> modifiedOrbitObjects, List<SpatialInformationObject> deletedorbitObjects) throws Exception {

        Document doc = XMLUtil.newDocument();

        // The root name is chosen by version: WFS_TransactionResponse for 1.0.0 only,
        // TransactionResponse for all others.
        Element response = XMLUtil.appendElementNS(
                doc,
                NamespaceUtil
                .getWFSNamespaceURIForWFSVersion(
                        wfsVersion),
                (wfsVersion.equals(
                        WFSVersion.V100) ? ("wfs:"
                        + "WFS_TransactionResponse") : "wfs:"
                        + "TransactionResponse"),
                null);
        response.setAttribute("version", wfsVersion.toString());

        /*
         * Write transaction summary.
         */
        if (!wfsVersion.equals(WFSVersion.V100)) {
            String wfsVersionURI = NamespaceUtil
                    .getWFSNamespaceURIForWFSVersion(wfsVersion);

            Element transactionSummary
                    = XMLUtil.appendElementNS(response, wfsVersionURI, ("wfs:"
                            + "TransactionSummary"), null);

            // Each total is written only when its list is non-empty, so a transaction that deleted
            // nothing has no totalDeleted element.
            if (insertedOrbitObjects.size() > 0) {
                XMLUtil.appendElementNS(transactionSummary, wfsVersionURI, "wfs:totalInserted", "" + insertedOrbitObjects
                        .size());
            }
            if (updatedOrbitObjects.size() > 0) {
                XMLUtil.appendElementNS(transactionSummary, wfsVersionURI, "wfs:totalUpdated", "" + updatedOrbitObjects
                        .size());
            }
            if (deletedorbitObjects.size() > 0) {
                XMLUtil.appendElementNS(transactionSummary, wfsVersionURI, "wfs:totalDeleted", "" + deletedorbitObjects
                        .size());
            }
            // totalReplaced takes the size of the modified list and is written only for WFS 2.0 or
            // later.
            if (wfsVersion.sameOrAfter(WFSVersion.V200)) {
                if (modifiedOrbitObjects.size() > 0) {
                    XMLUtil.appendElementNS(transactionSummary, wfsVersionURI, "wfs:totalReplaced", "" + modifiedOrbitObjects
                            .size());
                }
            }

        }

        /*
         * Write insert identifiers.
         * (Inserted)
         */
        String wfsVersionURI = NamespaceUtil
                .getWFSNamespaceURIForWFSVersion(wfsVersion);

        // Insert identifiers follow the summary; each inserted object adds one identifier through
        // appendFeatureId, in list order.
        if (insertedOrbitObjects.size() > 0) {

            Element insertResults = XMLUtil.appendElementNS(
                    response,
                    wfsVersionURI,
                    (wfsVersion
                    .equals(
                            WFSVersion
                            .V100)
                    ? ("wfs:" + "InsertResult")
                    : "wfs:"
                    + "InsertResults"),
                    null);

            for (SpatialInformationObject orbitObject : insertedOrbitObjects) {
                appendFeatureId(insertResults, wfsVersion, orbitObject);
            }
        }

        /*
         * Write update identifiers.
         * (Updated)
         */
        wfsVersionURI = NamespaceUtil
                .getWFSNamespaceURIForWFSVersion(wfsVersion);

        // Update identifiers come after the insert identifiers, under UpdateResult for 1.0.0 or
        // UpdateResults otherwise.
        if (updatedOrbitObjects.size() > 0) {


            Element updateResults = XMLUtil.appendElementNS(
                    response,
                    wfsVersionURI,
                    (wfsVersion
                    .equals(
                            WFSVersion
                            .V100)
                    ? ("wfs:" + "UpdateResult")
                    : "wfs:"
                    + "UpdateResults"),
                    null);

            for (SpatialInformationObject orbitObject : updatedOrbitObjects) {
                appendFeatureId(updateResults, wfsVersion, orbitObject);
            }
        }

        /*
         * Write result.
         */
        wfsVersionURI = NamespaceUtil
                .getWFSNamespaceURIForWFSVersion(wfsVersion);

        // The success flag only affects 1.0.0 output, where it becomes a SUCCESS or FAILED element
        // inside Status; other versions carry no status element.
        if (wfsVersion.equals(WFSVersion.V100)) {
            Element transactionResult
                    = XMLUtil.appendElementNS(response, wfsVersionURI, ("wfs:"
                            + "TransactionResult"), null);
            Element statusNode
                    = XMLUtil.appendElementNS(
                            transactionResult,
                            wfsVersionURI,
                            "wfs:"
                            + "Status",
                            null);
            XMLUtil.appendElementNS(
                    statusNode,
                    wfsVersionURI,
                    success ? "wfs:"
                    + "SUCCESS"
                    : "wfs:"
                    + "FAILED",
                    null);
        }

        return doc;
    }

    /**
     * Appends one identifier entry for an object under a result list element.
     */
    private static void appendFeatureId(Element resultsNode,
            WSCVersion wfsVersion,
            SpatialInformationObject orbitObject) {

        String wfsVersionURI = NamespaceUtil
                .getWFSNamespaceURIForWFSVersion(wfsVersion);

        // 1.0.0 and 1.1.0 get an ogc:FeatureId with a fid attribute; 2.0 gets a fes:ResourceId
        // with a rid attribute. For any other version nothing is appended.
        if (wfsVersion.equals(WFSVersion.V100)
                || wfsVersion.equals(WFSVersion.V110)) {

            // The wrapper is a wfs:Feature in the version's WFS namespace, and the identifier's
            // value is the object's id as decimal text.
            Element feature = XMLUtil.appendElementNS(
                    resultsNode,
                    wfsVersionURI,
                    ("wfs:" + "Feature"), null);
            Element fid
                    = XMLUtil.appendElementNS(feature, "http://www.opengis.net/ogc", "ogc:" + "FeatureId", null);
            fid.setAttribute(
                    "fid",
                    ("" + orbitObject.getObjectId()));
        }

        if (wfsVersion.equals(WFSVersion.V200)) {
            Element feature = XMLUtil.appendElementNS(resultsNode, wfsVersionURI, ("wfs:"
                    + "Feature"), null);
            Element rid = XMLUtil.appendElementNS(feature, "http://www.opengis.net/fes/2.0", "fes:"
                    + "ResourceId", null);
            rid
                    .setAttribute(
                            "rid",
                            ("" + orbitObject.getObjectId()));
        }
    }

    /**
     * Send an exception to an output stream.
     *
     * @param wscVersion WSC version
     * @param outputStream Output stream
     * @param wfsException WFS exception
     */
    public static void sendException(WSCVersion wscVersion, OutputStream outputStream, WFSException wfsException) throws Exception {
        // Builds an OWS ExceptionReport holding one Exception whose code, message and locator come
        // from the WFSException.
        Document exceptionDoc = XMLUtil.newDocument();

        Element root = XMLUtil.appendElementNS(exceptionDoc, "http://www.opengis.net/ows", "ows:ExceptionReport", null);
        root.setAttribute("version", wscVersion.toString());

        Element exceptionElement = XMLUtil.appendElementNS(root, "http://www.opengis.net/ows", "ows:Exception", null);
        exceptionElement.setAttribute("exceptionCode", wfsException.getCode());
        exceptionElement.setAttribute("exceptionMessage", wfsException.getMessage());
        exceptionElement.setAttribute("locator", wfsException.getLocator());

        // The report is serialized into an in-memory buffer first, so the whole XML text is ready
        // before the response is sent.
        StringBufferOutputStream stringOutputStream = new StringBufferOutputStream();
        XMLDocuments.writeDocument(exceptionDoc, stringOutputStream, true);

        // The response always carries HTTP status 400, with the serialized report as its text.
        HTTPProtocolHandler.returnStatusCodeAndText(outputStream, 400, stringOutputStream.getStringBuffer().toString());
    }
}
