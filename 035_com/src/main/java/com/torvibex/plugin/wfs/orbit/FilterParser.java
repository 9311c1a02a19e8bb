/*
 * Turns an XML filter element from a WFS query into a single ObjectFilter tree for one data set
 * and feature model. parseFilter hands the element to parseFilterElement, which takes its first
 * child and tries the spatial, comparison and logic parsers in that order, then falls back to
 * gathering identifier filters. Logic operators recurse through parseChildFilters, which calls
 * parseFilterElement again on the same parent with a growing list of already consumed children.
 * The caller's SpatialBounds is shared through the whole recursion and grows with every bbox
 * rectangle found. Bad or unsupported input raises WFSException with code InvalidParameterValue
 * and locator "filter".
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Unit;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.filter.ext.AttributeFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.filter.ext.InvertFilter;
import com.torvibex.orbit.core.filter.ext.SpatialDistanceFilter;
import com.torvibex.orbit.core.filter.ext.SpatialObjectFilter;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.plugin.gml.model.GMLGeometryParser;
import com.torvibex.plugin.gml.model.GMLGeometryParserSettings;
import com.torvibex.plugin.wfs.model.WFSException;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

final public class FilterParser {

    /**
     * The returned filter is the second element of the pair; the consumed elements in the first
     * element are only needed during recursion. The bounds argument is written to whenever a bbox
     * appears anywhere in the tree, so it must be non-null in that case.
     */
    public static ObjectFilter parseFilter(DataSet dataSet,
                                           ModelDefinition objectModel,
                                           Element filter,
                                           SpatialBounds bounds,
                                           String targetCRS,
                                           CRSPreferences crsPreferences)
            throws WFSException {

        // A missing filter element means no filtering and yields null instead of an exception.
        if (filter==null) {
            return null;
        }

        // parse remaining filters:
        Pair<Element[],ObjectFilter> p;
        p = parseFilterElement(dataSet, objectModel, filter, null, bounds, targetCRS, crsPreferences);
        return p.getElement1();
    }

    /**
     * Parses one logical unit from the children of base and reports which children it consumed, so
     * a caller looping over siblings can pass them back as ignore and move on. The spatial,
     * comparison and logic branches consume exactly the one child they parsed, while the
     * identifier fallback can consume several at once.
     */
    private static Pair<Element[],ObjectFilter> parseFilterElement(DataSet dataSet,
                                                        ModelDefinition objectModel,
                                                        Element base,
                                                        Element[] ignore,
                                                        SpatialBounds bounds,
                                                        String targetCRS,
                                                        CRSPreferences crsPreferences)
            throws WFSException {

        // Namespace of the parent, handed on to the comparison parser.
        String defaultNS = base.getNamespaceURI();

        // decode the filter:
        List<Element> xmlFilters = new ArrayList<Element>();
        // Copies the children into a mutable list so ignored ones can be removed without touching
        // the DOM.
        xmlFilters.addAll(Arrays.asList(XMLUtil.getAllChildren(base)));

        // remove ignored elements from the list (to prevent duplicates):
        if (ignore != null) {
            // Example: an And element with children A, B, C called with ignore = {A} leaves [B,
            // C], so B is parsed next.
            for (Element ig : ignore) xmlFilters.remove(ig);
        }

        // check if the filter has any body:
        Element filter = xmlFilters.size()>0 ? xmlFilters.get(0) : null;
        // Reached when base has no children or every child is in ignore; parseChildFilters relies
        // on this exception to end its loop.
        if (filter==null) {
            String locator = "filter";
            String message = "Invalid feature filter: no filter found.";
            Message.printError("FilterParser", message);
            throw new WFSException("InvalidParameterValue", locator, message);
        }

        ObjectFilter result;

        // try to parse spatial filters:
        if ((result=parseSpatialFilter(filter, bounds, targetCRS, crsPreferences))!=null) {
            return new Pair<Element[],ObjectFilter>(new Element[]{filter}, result);
        }

        // try to parse comparison filters:
        if ((result=parseComparisonFilter(dataSet, objectModel, defaultNS, filter))!=null) {
            return new Pair<Element[],ObjectFilter>(new Element[]{filter}, result);
        }

        // try to parse logic filters: ( and, or, not... )
        if ((result=parseLogicFilter(dataSet, objectModel, filter, bounds, targetCRS, crsPreferences))!=null) {
            return new Pair<Element[],ObjectFilter>(new Element[]{filter}, result);
        }

        // allow ID-filters to be combined and treated as inclusive 'or' filter:
        if (result == null) {
            // Unlike the branches above, this scans every remaining child, not just the first, and
            // keeps each one whose tag is ResourceId or FeatureId. Example: children FeatureId
            // fid=3 and FeatureId fid=7 give one combined filter over both, and both elements are
            // reported as consumed so an enclosing logic parse does not read them again.
            List<ObjectFilter> objectFilters = new ArrayList<ObjectFilter>();
            List<Element> ignoreList = new ArrayList<Element>();
            for (Element f : xmlFilters) {
                ObjectFilter o;
                if ((o=parseIdFilter(dataSet, objectModel, f))!=null) {
                    objectFilters.add(o);
                    ignoreList.add(f);
                }
            }
            // Mode 2 is the same mode the Or branch of parseLogicFilter uses, so the identifiers
            // are joined as alternatives.
            if (objectFilters.size()>0) {
                return new Pair<Element[],ObjectFilter>(
                        ignoreList.toArray(new Element[0]),
                        new CombinedObjectFilter(2,
                                objectFilters.toArray(new ObjectFilter[0]))
                );
            }
        }

        // filter is not supported:
        String locator = "filter";
        // Reached when the first remaining child is of no known kind and no remaining child is an
        // identifier filter.
        String message  = "Filter is not supported.";
        throw new WFSException("InvalidParameterValue", locator, message);

    }

    /**
     * Handles bbox, intersects and dwithin, matched on the tag without its prefix and ignoring
     * case; any other tag returns null so the caller tries the next filter kind.
     */
    private static ObjectFilter parseSpatialFilter(Element xmlFilter,
                                                   SpatialBounds bounds,
                                                   String targetCRS,
                                                   CRSPreferences crsPreferences) throws WFSException {

        String tag = XMLUtil.stripPrefix(xmlFilter.getNodeName());

        if (tag.equalsIgnoreCase("bbox")) {

            // Every child is parsed as a 2D area in the target CRS; when several children yield an
            // area, the last one wins.
            SPath area = null;
            for (Element geometryElement : XMLUtil.getAllChildren(xmlFilter)) {
                GMLGeometryParserSettings settings = new GMLGeometryParserSettings();
                settings.targetCRS = targetCRS;
                settings.targetModel = CoordinateModel.CM_2D;
                settings.crsPreferences = crsPreferences;
                ArrayList<SPath> areas = new ArrayList<SPath>();
                GMLGeometryParser.parseSpatialArea(targetCRS, geometryElement, areas, settings);
                if (areas.size()>0) {
                    area = areas.get(0);
                }
            }
            // The area's 2D bounding rectangle is both added to the shared bounds and used for the
            // AreaFilter, so the filter works on the rectangle rather than the exact area shape.
            if (area!=null) {
                bounds.add(SpatialBounds.fromRectangle(area.getBounds2D()));
                return new AreaFilter( SpatialBounds.fromRectangle(area.getBounds2D()) );
            } else {
                String locator = "filter";
                String message = "'bbox' filter has no bounds.";
                throw new WFSException("InvalidParameterValue", locator, message);
            }
        }

        // PropertyName children are skipped, a Literal is unwrapped to its geometry, and the first
        // child that parses to an object ends the search and returns.
        if (tag.equalsIgnoreCase("intersects")) {

            ArrayList<SpatialObject> objects = new ArrayList<SpatialObject>();
            for (Element geometryElement : XMLUtil.getAllChildren(xmlFilter)) {
                String childTag = XMLUtil.stripPrefix(geometryElement.getNodeName());
                if (childTag.equalsIgnoreCase("PropertyName")) {
                    continue;
                } else if (childTag.equalsIgnoreCase("Literal")) {
                    // Assumes the Literal holds the geometry as its first child element.
                    Element[] c = XMLUtil.getAllChildren(geometryElement);
                    geometryElement = c[0];
                }
                GMLGeometryParserSettings settings = new GMLGeometryParserSettings();
                // Parsed with a 3D coordinate model, unlike bbox which uses 2D.
                settings.targetModel = CoordinateModel.CM_3D;
                settings.targetCRS = targetCRS;
                settings.crsPreferences = crsPreferences;
                GMLGeometryParser.parseSpatialObject(targetCRS, geometryElement, objects, settings);
                if (objects.size()>0) {
                    return new SpatialObjectFilter(targetCRS, objects.get(0));
                }
            }

            String locator = "filter";
            String message = "'overlaps' filter has no geometry.";
            throw new WFSException("InvalidParameterValue", locator, message);
        }

        // Reads a Distance child and a geometry child in any order; objects accumulates across
        // children and get(0) is read, so the first geometry that parses is kept.
        if (tag.equalsIgnoreCase("dwithin")) {

            double distance = Double.NaN;
            SpatialObject objectFilter = null;
            ArrayList<SpatialObject> objects = new ArrayList<SpatialObject>();
            for (Element dwithinElement : XMLUtil.getAllChildren(xmlFilter)) {

                String childTag = XMLUtil.stripPrefix(dwithinElement.getNodeName());
                if (childTag.equalsIgnoreCase("PropertyName")) {
                    continue;
                } else if (childTag.equalsIgnoreCase("Distance")) {
                    // Distance text that is not a number makes Double.parseDouble throw
                    // NumberFormatException instead of a WFSException.
                    distance = Double.parseDouble(
                            XMLDocuments.getTextValue(dwithinElement, null)
                    );
                } else {
                    GMLGeometryParserSettings settings = new GMLGeometryParserSettings();
                    settings.targetModel = CoordinateModel.CM_3D;
                    settings.targetCRS = targetCRS;
                    settings.crsPreferences = crsPreferences;
                    GMLGeometryParser.parseSpatialObject(targetCRS, dwithinElement, objects, settings);
                    if (objects.size()>0) {
                        objectFilter = objects.get(0);
                    }
                }
            }

            // The checks run in this order: geometry present, geometry is a point, distance
            // present.
            if (objectFilter == null) {
                String locator = "filter";
                String message = "'dwithin' filter has no geometry.";
                throw new WFSException("InvalidParameterValue", locator, message);
            }

            if (!(objectFilter instanceof SpatialPoint)) {
                // filter is not supported:
                String locator = "filter";
                String message = "'dwithin' filter is only implemented for point geometries.";
                throw new WFSException("InvalidParameterValue", locator, message);
            }

            if (Double.isNaN(distance)) {
                String locator = "filter";
                String message = "'dwithin' filter has no distance.";
                throw new WFSException("InvalidParameterValue", locator, message);
            }

            /* If filter CRS is geographic: work with a local CRS
             * around the object's centroid.
             */
            String filterCRSId = targetCRS;
            SpatialObject calculationObject = objectFilter;
            double convertedDistance = distance;

            // If CRSFactory does not know the target CRS, the point stays as parsed and, since the
            // lookup below also fails, the distance is used unchanged.
            CRS filterCRS = CRSFactory.findCRS(targetCRS);
            if (filterCRS != null) {
                // For a compound CRS only the horizontal part decides whether the CRS is
                // projected.
                if (filterCRS.isCompound()) {
                    filterCRS = filterCRS.getHorizontalComponent();
                }
                if (!filterCRS.isProjected()) {
                    // A geographic CRS has angular axes, so a metric distance cannot be applied to
                    // it directly; the centroid is moved to CRS 4326 and a local plane is built
                    // around it, with longitude and latitude turned from degrees into radians,
                    // e.g. 10 degrees becomes about 0.1745.
                    Coordinate c = CRSTransform.transformCoordinate(objectFilter.getCentroid(), targetCRS, "4326");
                    CRS lCRS = LocalGeoGraphicPlane.createLocalCRS(
                            null, CRSFactory.findCRS("4326"),
                            Math.PI / 180.0 * c.getX(),
                            Math.PI / 180.0 * c.getY(),
                            true
                    );
                    // The local CRS is addressed by its code as a string, and the point is
                    // reprojected into it so the distance is measured on that plane.
                    filterCRSId = ""+lCRS.getCode();
                    calculationObject = objectFilter.transformCRS(targetCRS, filterCRSId);
                } else {
                    Message.print("FilterParser", "Filter CRS is projected.");
                }
            }

            // Looked up again because filterCRSId may now name the local plane instead of the
            // target CRS.
            filterCRS = CRSFactory.findCRS(filterCRSId);
            if (filterCRS != null && filterCRS.getAxes() != null) {
                Unit inputUnit = CRSFactory.getUnit(filterCRS.getAxes()[0].getUnitCode());
                Unit metre = CRSFactory.findUnit("metre");
                // The given distance is taken as metres and expressed in the unit of the first
                // axis of the filter CRS. Example: 100 with a metre axis stays 100, with a foot
                // axis it becomes about 328.1.
                convertedDistance = inputUnit.fromStandard(metre.toStandard(distance));
            }
            Message.print("FilterParser", "Filter CRS: "+filterCRSId);

            // CRS id, point and distance are all in the same frame here: either the projected
            // target CRS or the local plane.
            return new SpatialDistanceFilter(
                filterCRSId,
                calculationObject,
                convertedDistance
            );
        }

        return null;
    }

    /**
     * Maps each comparison tag, ignoring prefix and case, to a parser: PropertyIsLike to the like
     * parser, and the six binary tags to the operators "==", "<>", "<", ">", "<=" and ">=". Any
     * other tag returns null so the caller tries logic filters next.
     */
    private static ObjectFilter parseComparisonFilter(DataSet dataSet,
                                                      ModelDefinition objectModel,
                                                      String defaultNS,
                                                      Element xmlFilter) throws WFSException {

        String tag = XMLUtil.stripPrefix(xmlFilter.getNodeName());

        if (tag.equalsIgnoreCase("PropertyIsLike")) {
            return parseLikeFilter(dataSet, objectModel, xmlFilter);
        }

        if (tag.equalsIgnoreCase("PropertyIsEqualTo")) {
            return parseBinaryComparison(dataSet, objectModel, xmlFilter, "==");
        }
        if (tag.equalsIgnoreCase("PropertyIsNotEqualTo")) {
            return parseBinaryComparison(dataSet, objectModel, xmlFilter, "<>");
        }
        if (tag.equalsIgnoreCase("PropertyIsLessThan")) {
            return parseBinaryComparison(dataSet, objectModel, xmlFilter, "<");
        }
        if (tag.equalsIgnoreCase("PropertyIsGreaterThan")) {
            return parseBinaryComparison(dataSet, objectModel, xmlFilter, ">");
        }
        if (tag.equalsIgnoreCase("PropertyIsLessThanOrEqualTo")) {
            return parseBinaryComparison(dataSet, objectModel, xmlFilter, "<=");
        }
        if (tag.equalsIgnoreCase("PropertyIsGreaterThanOrEqualTo")) {
            return parseBinaryComparison(dataSet, objectModel, xmlFilter, ">=");
        }


        return null;
    }

    /**
     * And and Or need at least two parsed children, Not exactly one; otherwise WFSException. And
     * builds CombinedObjectFilter mode 1, Or mode 2, Not an InvertFilter. Other tags return null.
     */
    private static ObjectFilter parseLogicFilter(DataSet dataSet,
                                                 ModelDefinition objectModel,
                                                 Element xmlFilter,
                                                 SpatialBounds bounds,
                                                 String targetCRS,
                                                 CRSPreferences crsPreferences)
            throws WFSException {

        String tag = XMLUtil.stripPrefix(xmlFilter.getNodeName());

        if (Strings.equalsIgnoreCase(tag,"And")) {
            List<ObjectFilter> filters = parseChildFilters(dataSet, objectModel, xmlFilter, bounds, targetCRS, crsPreferences);
            // This counts parsed filters, not XML children. Example: an And holding FeatureId
            // fid=1 and FeatureId fid=2 yields one merged identifier filter, so this check throws.
            if (filters.size() >= 2) {
                return new CombinedObjectFilter(
                    1,
                    filters.toArray(new ObjectFilter[0])
                );
            } else {
                String locator = "filter";
                String message  = "'And' filter should have at least 2 " +
                        "children.";
                throw new WFSException("InvalidParameterValue",
                                                     locator, message);
            }
        }

        if (Strings.equalsIgnoreCase(tag,"Or")) {
            List<ObjectFilter> filters = parseChildFilters(dataSet, objectModel, xmlFilter, bounds, targetCRS, crsPreferences);
            if (filters.size() >= 2) {
                return new CombinedObjectFilter(
                    2,
                    filters.toArray(new ObjectFilter[0])
                );
            } else {
                String locator = "filter";
                String message  = "'Or' filter should have at least 2 children.";
                throw new WFSException("InvalidParameterValue", locator, message);
            }
        }

        if (Strings.equalsIgnoreCase(tag,"Not")) {
            List<ObjectFilter> filters = parseChildFilters(dataSet, objectModel, xmlFilter, bounds, targetCRS, crsPreferences);
            if (filters.size() == 1) {
                return new InvertFilter(filters.get(0));
            } else {
                String locator = "filter";
                String message  = "'Not' filter should have exactly one child.";
                throw new WFSException("InvalidParameterValue", locator, message);
            }
        }

        return null;
    }
    /**
     * Repeatedly parses the next unconsumed child of xmlFilter until parseFilterElement throws;
     * any exception, including the one for an empty remainder, is logged and ends the loop.
     * Example: an Or with three comparison children runs four times, the fourth finding nothing
     * left, and returns three filters. A child that fails also ends the loop, so later siblings
     * are not returned and the size checks in parseLogicFilter decide the outcome.
     */
    private static List<ObjectFilter> parseChildFilters(DataSet dataSet,
                                                        ModelDefinition objectModel,
                                                        Element xmlFilter,
                                                        SpatialBounds bounds,
                                                        String targetCRS,
                                                        CRSPreferences crsPreferences) throws WFSException {

        List<ObjectFilter> filters = new ArrayList<ObjectFilter>();
        List<Element> ignoring = new ArrayList<Element>();
        Pair<Element[],ObjectFilter> p;
        do {
            p = null;
            try {
                // bounds and the CRS settings are passed down so nested bbox and dwithin elements
                // behave as at top level.
                p = parseFilterElement(dataSet, objectModel, xmlFilter, ignoring.toArray(new Element[0]), bounds, targetCRS, crsPreferences);
            } catch (Exception ex) {
                Message.printError("FilterParser", ex, "Failed parsing child element of logic expression.");
            }
            if (p != null) {
                // Growing the ignore list is what moves parsing forward; without it the same first
                // child would be parsed on every pass.
                ignoring.addAll(Arrays.asList(p.getElement0()));
                filters.add(p.getElement1());
            }
        } while (p != null);

        return filters;
    }


    /**
     * Matches only ResourceId and FeatureId, compared case-sensitively unlike the other parsers,
     * reading the identifier from rid or fid respectively. A non-numeric identifier raises
     * WFSException. Either tag becomes an equality test on the meta object id in the
     * "{MetaAttributes}" set with a long value, e.g. fid="42" gives META_OBJECT_ID == 42L. Other
     * tags return null.
     */
    private static ObjectFilter parseIdFilter( DataSet dataSet,
                                               ModelDefinition objectModel,
                                               Element xmlFilter) throws WFSException {
        String tag = XMLUtil.stripPrefix(xmlFilter.getNodeName());

        if (Strings.equals(tag, "ResourceId")) {
            String id = XMLUtil.getAttribute(xmlFilter, "rid", null);
            if (!Numbers.isNumber(id)) {
                String locator = "filter";
                String message  = "Invalid ResourceId filter: " +
                            "Orbit only supports numeric object identifiers.";
                throw new WFSException("InvalidParameterValue",
                                                         locator, message);
            }
            return new AttributeFilter(dataSet.getDataSetName(),
                                   objectModel.getId(),
                                   "{MetaAttributes}",
                                   ModelDefinition.META_OBJECT_ID.getName(),
                                   "==",
                                   new Object[]{Numbers.parseLong(id)}
            );
        }

        if (Strings.equals(tag, "FeatureId")) {
            String id = XMLUtil.getAttribute(xmlFilter, "fid", null);
            if (!Numbers.isNumber(id)) {
                String locator = "filter";
                String message  = "Invalid FeatureId filter: " +
                        "Orbit only supports numeric object identifiers.";
                throw new WFSException("InvalidParameterValue",
                                                         locator, message);
            }
            return new AttributeFilter(dataSet.getDataSetName(),
                                objectModel.getId(),
                                "{MetaAttributes}",
                                ModelDefinition.META_OBJECT_ID.getName(),
                                "==",
                                new Object[]{Numbers.parseLong(id)}
            );
        }

        return null;
    }

    /**
     * Reads the wildcard and single-character markers from attributes, defaulting to "*" and "?",
     * and requires PropertyName and Literal children. The property must exist in the "Attributes"
     * set and be of string type, otherwise WFSException.
     */
    private static ObjectFilter parseLikeFilter(DataSet dataSet,
                                            ModelDefinition objectModel,
                                            Element xmlFilter) throws WFSException {

        String wildCard   =
                XMLUtil.getAttribute(xmlFilter, "wildCard", "*");
        String singleChar   =
                XMLUtil.getAttribute(xmlFilter, "singleChar", "?");
        String property   =
                XMLUtil.getChildValue(xmlFilter, "PropertyName");
        String sValue =
                XMLUtil.getChildValue(xmlFilter, "Literal");

        if (property == null) {
            String locator = "filter";
            String message  = "Filter missing 'PropertyName' element.";
            throw new WFSException("InvalidParameterValue",
                                                     locator, message);
        }

        if (sValue == null) {
            String locator = "filter";
            String message  = "Filter missing 'Literal' element.";
            throw new WFSException("InvalidParameterValue",
                                                     locator, message);
        }

        // translate to orbit-wildcards:
        String like = Strings.replace(sValue, wildCard, "*");
        // The wildcard is replaced before the single character. Example: wildCard "%", singleChar
        // "_" and literal "Ma%st_r" give "Ma*st?r".
        like = Strings.replace(like, singleChar, "?");

        AttributeDefinition a =
                objectModel.findAttributeSet("Attributes").find(property);

        if (a == null) {
            String locator = "filter";
            String message  = "Attribute '"+property+"' not found.";
            throw new WFSException("InvalidParameterValue",
                                                     locator, message);
        }

        // type 8 is STRING
        if (a.getType() != 8) {
            String locator = "filter";
            String message  = "Attribute '"+property+"' must be of type STRING.";
            throw new WFSException("InvalidParameterValue",
                                                     locator, message);
        }

        // The translated pattern is passed as the only operand, with the "==" operator.
        return new AttributeFilter(dataSet.getDataSetName(),
                                   objectModel.getId(),
                                   "Attributes",
                                    property,
                                   "==",
                                   new Object[]{like}
        );
    }

    /**
     * Compares one property of the "Attributes" set against a literal with the operator chosen by
     * parseComparisonFilter; PropertyName, Literal and an existing attribute are required,
     * otherwise WFSException.
     */
    private static ObjectFilter parseBinaryComparison(DataSet dataSet,
                                                      ModelDefinition objectModel,
                                                      Element xmlFilter,
                                                      String comparison) throws WFSException {

        // matchCase defaults to true when the attribute is absent; false only logs the warning
        // below.
        boolean matchCase = Numbers.getBoolean(
                XMLUtil.getAttribute(xmlFilter, "matchCase", null),
                true
        );

        if (!matchCase) {
            Message.printWarning("FilterParser",
                "Binary comparison filter has matchCase set to false, but this is not implemented.");
        }

        String property   =
                XMLUtil.getChildValue(xmlFilter, "PropertyName");
        String value =
                XMLUtil.getChildValue(xmlFilter, "Literal");

        if (property == null) {
            String locator = "filter";
            String message  = "Filter missing 'PropertyName' element.";
            throw new WFSException("InvalidParameterValue",
                                                     locator, message);
        }

        if (value == null) {
            String locator = "filter";
            String message  = "Filter missing 'Literal' element.";
            throw new WFSException("InvalidParameterValue",
                                                     locator, message);
        }


        AttributeDefinition a =
                objectModel.findAttributeSet("Attributes").find(property);

        if (a == null) {
            String locator = "filter";
            String message  = "Attribute '"+property+"' not found.";
            throw new WFSException("InvalidParameterValue",
                                                     locator, message);
        }

        // The literal text is converted by the attribute definition, so the operand carries the
        // attribute's value type instead of a raw string.
        Object val = a.valueFromString(value);

        return new AttributeFilter(dataSet.getDataSetName(),
                                   objectModel.getId(),
                                   "Attributes",
                                   property,
                                   comparison,
                                   new Object[]{val}
        );

    }

}
