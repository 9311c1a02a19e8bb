package com.torvibex.plugin.gml.model;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Parse the GML features.
 */
public class GMLGeometryParser {
    /**
     * Parse the spatial object from XML.
     *
     * @param srs      Spatial reference system
     * @param el       XML DOM Element
     * @param spList   Spatial object ArrayList
     * @param settings Settings for the parser
     */
    public static void parseSpatialObject(String srs, Element el, ArrayList<SpatialObject> spList, GMLGeometryParserSettings settings) {
        // Collects only the points; areas and lines share lList, which is emptied between the two
        // passes so the areas are not wrapped again as lines.
        ArrayList<Coordinate> pList = new ArrayList<Coordinate>();
        ArrayList<SPath> lList = new ArrayList<SPath>();

        // The whole element is parsed three times, once per geometry kind. Results are appended to
        // spList in a fixed order: all areas, then all lines, then all points.
        parseSpatialArea(srs, el, lList, settings);

        for (SPath spp : lList) {
            spList.add(new SpatialArea(spp));
        }
        lList.clear();

        parseSpatialLine(srs, el, lList, settings);

        for (SPath spp : lList) {
            spList.add(new SpatialLine(spp));
        }
        lList.clear();

        parseSpatialPoint(srs, el, pList, settings);

        for (Coordinate p : pList) {
            // Each parsed coordinate becomes its own single-point object, so a MultiPoint with n
            // positions yields n SpatialPoint entries.
            spList.add(new SpatialPoint(settings.targetModel, new Coordinate[]{p}));
        }
        lList.clear();
    }

    /**
     * Parse a spatial area from a GML file, given an element.
     *
     * @param srs      Spatial reference system
     * @param el       GML element
     * @param lList    Line list for the parsing
     * @param settings Settings for the parser
     */
    public static void parseSpatialArea(String srs, Element el, ArrayList<SPath> lList, GMLGeometryParserSettings settings) {
        // This is the starting reversal flag for the outer srs. Any element or position below it
        // that carries its own srsName may replace it.
        boolean needsAxisReversal = false;
        if (settings.axisReversalAllowed) {
            needsAxisReversal = CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, srs, settings.crsPreferences);
        }

        ArrayList<Coordinate> pList = new ArrayList<Coordinate>();

        // The outer srs is resolved through CRSFactory before any element is read, so it must name
        // a CRS that findCRS can find.
        parseAreaGeometry(el, srs, getCrsDimension(srs), needsAxisReversal, pList, lList, settings);
    }

    /**
     * Parse a spatial line from a GML file, given an element.
     *
     * @param srs      Spatial reference system
     * @param el       GML element
     * @param lList    Line list for the parsing
     * @param settings Settings for the parser
     */
    public static void parseSpatialLine(String srs, Element el, ArrayList<SPath> lList, GMLGeometryParserSettings settings) {
        boolean needsAxisReversal = false;
        if (settings.axisReversalAllowed) {
            needsAxisReversal = CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, srs, settings.crsPreferences);
        }

        ArrayList<Coordinate> pList = new ArrayList<Coordinate>();

        parseLineGeometry(el, srs, getCrsDimension(srs), needsAxisReversal, pList, lList, settings);
    }

    /**
     * Parse a spatial point from a GML file, given an element.
     *
     * @param srs      Spatial reference system
     * @param el       GML element
     * @param pList    Point list for the parsing
     * @param settings Settings for the parser
     */
    public static void parseSpatialPoint(String srs, Element el, ArrayList<Coordinate> pList, GMLGeometryParserSettings settings) {
        boolean needsAxisReversal = false;
        if (settings.axisReversalAllowed) {
            needsAxisReversal = CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, srs, settings.crsPreferences);
        }

        parsePointGeometry(el, srs, getCrsDimension(srs), needsAxisReversal, pList, settings);
    }

    /**
     * CRS method to get the dimension of a given CRS.
     * <p/>
     * The dimension of a compound CRS is mapped to 3; otherwise, the
     * number of axes of the CRS is returned.
     *
     * @param srs Spatial reference system
     * @return CRS dimension
     */
    private static int getCrsDimension(String srs) {
        CRS crs = CRSFactory.findCRS(srs);
        // A compound CRS counts as 3 however many axes its parts list, so positions are read as x
        // y z triples.
        if (crs.isCompound()) {
            return 3;
        } else {
            return crs.getAxes().length;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Private functions for parsing XML elements
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Parse the area geometry from the element.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param dim            Fallback CRS dimension
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list for the parsing
     * @param lList          Line list for the parsing
     * @param settings       Settings for the parser
     */
    private static void parseAreaGeometry(Element el, String srs, int dim, boolean needsAxisRev, ArrayList<Coordinate> pList, ArrayList<SPath> lList, GMLGeometryParserSettings settings) {
        if (el == null) return;

        String elSrs = getSrsName(el);
        Integer elDim = getSrsDimension(el);

        // Unlike the line and point parsers, an element srsName is only taken when an outer srs
        // exists and differs from it. The reversal flag is then the AND of
        // settings.axisReversalAllowed, the raw srsName being reversable and the CRS being
        // reversed.
        if (srs != null && elSrs != null && !srs.equals(elSrs)) {
            srs = elSrs;
            needsAxisRev = settings.axisReversalAllowed && CRSUtil.isSRSNameAxisReversable(XMLDocuments.getAttributeValue(el, "srsName", null), settings.crsPreferences) && CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, elSrs, settings.crsPreferences);
            dim = getCrsDimension(elSrs);
        }

        // An explicit srsDimension always wins over the axis count of the CRS. For example, a
        // 2-axis srsName with srsDimension="3" reads positions three values at a time.
        if (elDim != null) {
            dim = elDim.intValue();
        }

        String elName = XMLUtil.stripPrefix(XMLDocuments.getNodeName(el));

        // Both the singular and the plural member forms are walked. Every child element of a
        // member is parsed recursively with the srs, dim and flag settled for this element.
        if (elName.equals("MultiPolygon")) {
            for (Element subEl : XMLUtil.getChildren(el, "polygonMember"))
                for (Element e : XMLUtil.getAllChildren(subEl))
                    parseAreaGeometry(e, srs, dim, needsAxisRev, pList, lList, settings);

            for (Element subEl : XMLUtil.getChildren(el, "polygonMembers"))
                for (Element e : XMLUtil.getAllChildren(subEl))
                    parseAreaGeometry(e, srs, dim, needsAxisRev, pList, lList, settings);
        } else if (elName.equals("MultiSurface")) {
            for (Element subEl : XMLUtil.getChildren(el, "surfaceMember"))
                for (Element e : XMLUtil.getAllChildren(subEl))
                    parseAreaGeometry(e, srs, dim, needsAxisRev, pList, lList, settings);

            for (Element subEl : XMLUtil.getChildren(el, "surfaceMembers"))
                for (Element e : XMLUtil.getAllChildren(subEl))
                    parseAreaGeometry(e, srs, dim, needsAxisRev, pList, lList, settings);
        } else if (elName.equals("Polygon")) {
            // One polygon becomes one path. Rings are added in the order exterior,
            // outerBoundaryIs, interior, innerBoundaryIs, whatever their order in the document.
            SPath currentPart = new SPath(settings.targetModel);

            for (Element subEl : XMLUtil.getChildren(el, "exterior")) {
                currentPart.addPart(parseLinearRing(subEl, srs, dim, needsAxisRev, pList, settings));
                // parseLinearRing appends to pList and reads all of it, so pList is emptied after
                // every ring. Without this, the points of earlier rings would merge into the next
                // one. This also covers the early return for rings under 3 points, which leaves
                // its points behind.
                pList.clear();
            }

            for (Element subEl : XMLUtil.getChildren(el, "outerBoundaryIs")) {
                currentPart.addPart(parseLinearRing(subEl, srs, dim, needsAxisRev, pList, settings));
                pList.clear();
            }

            for (Element subEl : XMLUtil.getChildren(el, "interior")) {
                currentPart.addPart(parseLinearRing(subEl, srs, dim, needsAxisRev, pList, settings));
                pList.clear();
            }

            for (Element subEl : XMLUtil.getChildren(el, "innerBoundaryIs")) {
                currentPart.addPart(parseLinearRing(subEl, srs, dim, needsAxisRev, pList, settings));
                pList.clear();
            }

            lList.add(currentPart);
        } else if (elName.equals("Surface")) {
            Message.printError("GMLGeometryParser", null, "Surface parsing lacks a proper implementation.");
        } else if (elName.equals("Box") || elName.equals("Envelope")) {
            // A box re-reads its own srsName/srsDimension before parsing its corners
            String boxSrs = getSrsName(el);
            Integer boxDim = getSrsDimension(el);

            // Unlike the check at the top of this method, a box srsName applies even without an
            // outer srs. As there, the reversal respects axisReversalAllowed.
            if (boxSrs != null) {
                srs = boxSrs;
                if (settings.axisReversalAllowed) {
                    needsAxisRev = CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, boxSrs, settings.crsPreferences);
                }
                dim = getCrsDimension(boxSrs);
            }

            if (boxDim != null) {
                dim = boxDim.intValue();
            }

            // lowerCorner is read before upperCorner, and pos/coordinates forms are also accepted.
            // The box relies on pList holding no earlier points on entry, since only its first two
            // entries are used.
            parseCoordinates(el, srs, dim, needsAxisRev, pList, settings);

            // Fewer than two corners produce no area, and any single stray point is dropped.
            if (pList.size() < 2) {
                pList.clear();
                return;
            }

            Coordinate p0 = pList.get(0);
            Coordinate p2 = pList.get(1);
            pList.clear();

            // min/max normalise the corners, so their order does not matter. Corners (5,1) and
            // (2,4) give x 2..5 and y 1..4.
            double minx = Math.min(p0.getX(), p2.getX());
            double miny = Math.min(p0.getY(), p2.getY());
            double maxx = Math.max(p0.getX(), p2.getX());
            double maxy = Math.max(p0.getY(), p2.getY());

            SPath part = new SPath(settings.targetModel);

            // The outline runs (minx,miny), (maxx,miny), (maxx,maxy), (minx,maxy), which is
            // counter-clockwise when y grows upward. close() ends it without repeating the first
            // corner. Any z of the corners is dropped.
            part.moveTo(settings.targetModel.createXY(minx, miny));
            part.lineTo(settings.targetModel.createXY(maxx, miny));
            part.lineTo(settings.targetModel.createXY(maxx, maxy));
            part.lineTo(settings.targetModel.createXY(minx, maxy));
            part.close();

            lList.add(part);

            pList.clear();
        }
    }

    /**
     * Parse the line geometry from the element.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param dim            Fallback CRS dimension
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list to store the results
     * @param lList          Line list to store the results
     * @param settings       Settings for the parser
     */
    private static void parseLineGeometry(Element el, String srs, int dim, boolean needsAxisRev, ArrayList<Coordinate> pList, ArrayList<SPath> lList, GMLGeometryParserSettings settings) {
        if (el == null) return;

        String elSrs = getSrsName(el);
        Integer elDim = getSrsDimension(el);

        // A srsName here replaces the inherited srs, flag and dim for this element and everything
        // below it.
        if (elSrs != null) {
            srs = elSrs;
            if (settings.axisReversalAllowed) {
                needsAxisRev = CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, elSrs, settings.crsPreferences);
            }
            dim = getCrsDimension(elSrs);
        }

        if (elDim != null) {
            dim = elDim.intValue();
        }

        String elName = XMLUtil.stripPrefix(XMLDocuments.getNodeName(el));

        if (elName.equals("MultiLineString")) {
            List<Element> members = new ArrayList<Element>();
            for (Element member : XMLUtil.getChildren(el, "lineStringMember"))
                members.add(member);
            for (Element member : XMLUtil.getChildren(el, "lineStringMembers"))
                members.add(member);

            // Each member becomes exactly one path holding the parts of every line found inside
            // it. A plural member holding several lines is therefore merged into a single
            // multi-part path, and an empty member gives fromParts an empty array.
            for (Element member : members) {
                ArrayList<SPath> currLineList = new ArrayList<SPath>();
                ArrayList<SPart> currPartList = new ArrayList<SPart>();

                for (Element subEl : XMLUtil.getAllChildren(member))
                    parseLineGeometry(subEl, srs, dim, needsAxisRev, pList, currLineList, settings);

                for (SPath currLine : currLineList)
                    for (SPart currPart : currLine.listParts())
                        currPartList.add(currPart);

                lList.add(SPath.fromParts(currPartList.toArray(new SPart[0])));
            }
        } else if (elName.equals("MultiCurve")) {
            List<Element> members = new ArrayList<Element>();
            for (Element member : XMLUtil.getChildren(el, "curveMember"))
                members.add(member);
            for (Element member : XMLUtil.getChildren(el, "curveMembers"))
                members.add(member);

            for (Element member : members) {
                ArrayList<SPath> currLineList = new ArrayList<SPath>();
                ArrayList<SPart> currPartList = new ArrayList<SPart>();

                for (Element subEl : XMLUtil.getAllChildren(member))
                    parseLineGeometry(subEl, srs, dim, needsAxisRev, pList, currLineList, settings);

                for (SPath currLine : currLineList)
                    for (SPart currPart : currLine.listParts())
                        currPartList.add(currPart);

                lList.add(SPath.fromParts(currPartList.toArray(new SPart[0])));
            }
        } else if (elName.equals("LineString")) {
            // Positions are appended to pList, so pList must be empty here. It is cleared
            // afterwards so the next sibling line starts fresh.
            parseCoordinates(el, srs, dim, needsAxisRev, pList, settings);

            SPart g = new SPart(settings.targetModel);

            // The first point starts the part and the rest extend it. A single position gives only
            // a moveTo, and no positions still add a path with an empty part.
            for (int i = 0; i < pList.size(); ++i) {
                if (i == 0) {
                    g.moveTo(pList.get(i));
                } else {
                    g.lineTo(pList.get(i));
                }
            }

            lList.add(SPath.fromPart(g));
            pList.clear();
        } else if (elName.equals("Curve")) {
            Message.printError("GMLGeometryParser", null, "Curve parsing lacks a proper implementation.");
        }
    }

    /**
     * Parse the point geometry from the element.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param dim            Fallback CRS dimension
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list to store the results
     * @param settings       Settings for the parser
     */
    private static void parsePointGeometry(Element el, String srs, int dim, boolean needsAxisRev, ArrayList<Coordinate> pList, GMLGeometryParserSettings settings) {
        if (el == null) return;

        String elSrs = getSrsName(el);
        Integer elDim = getSrsDimension(el);

        if (elSrs != null) {
            srs = elSrs;
            if (settings.axisReversalAllowed) {
                needsAxisRev = CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, elSrs, settings.crsPreferences);
            }
            dim = getCrsDimension(elSrs);
        }

        if (elDim != null) {
            dim = elDim.intValue();
        }

        String elName = XMLUtil.stripPrefix(XMLDocuments.getNodeName(el));

        if (elName.equals("MultiPoint")) {
            for (Element subEl : XMLUtil.getChildren(el, "pointMember"))
                for (Element e : XMLUtil.getAllChildren(subEl))
                    parsePointGeometry(e, srs, dim, needsAxisRev, pList, settings);

            for (Element subEl : XMLUtil.getChildren(el, "pointMembers"))
                for (Element e : XMLUtil.getAllChildren(subEl))
                    parsePointGeometry(e, srs, dim, needsAxisRev, pList, settings);
        } else if (elName.equals("Point")) {
            // Points are appended and never cleared, so all points of a MultiPoint accumulate in
            // the caller's list.
            parseCoordinates(el, srs, dim, needsAxisRev, pList, settings);
        }
    }

    /**
     * Parse a LinearRing from the element into a closed path part.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param dim            Fallback CRS dimension
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list to store the results
     * @param settings       Settings for the parser
     * @return Part parsed from the LinearRing, or null if it has fewer than 3 points
     */
    private static SPart parseLinearRing(Element el, String srs, int dim, boolean needsAxisRev, ArrayList<Coordinate> pList, GMLGeometryParserSettings settings) {
        // Only the first LinearRing child of the boundary element is read.
        Element lrEl = XMLUtil.getChild(el, "LinearRing");

        parseCoordinates(lrEl, srs, dim, needsAxisRev, pList, settings);

        if (pList.size() < 3) return null;

        SPart g = new SPart(settings.targetModel);

        for (int i = 0; i < pList.size(); ++i) {
            if (i == 0) {
                g.moveTo(pList.get(i));
            } else {
                g.lineTo(pList.get(i));
            }
        }

        // The ring is closed explicitly, so a closing position that repeats the first one is kept
        // as an extra vertex.
        g.close();

        return g;
    }

    /**
     * Parse all the coordinates from the element.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param dim            Fallback CRS dimension
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list to store the results
     * @param settings       Settings for the parser
     */
    private static void parseCoordinates(Element el, String srs, int dim, boolean needsAxisRev, ArrayList<Coordinate> pList, GMLGeometryParserSettings settings) {
        if (el == null) return;

        // Every encoding present is read and appended in this fixed order: pos, posList,
        // coordinates, coord, lowerCorner, upperCorner. An element mixing forms yields their
        // concatenation. Only the first posList, coordinates, lowerCorner and upperCorner child is
        // used, while every pos and coord child is used.
        for (Element subEl : XMLUtil.getChildren(el, "pos"))
            parsePosList(subEl, srs, dim, needsAxisRev, pList, settings);

        Element posListEl = XMLUtil.getChild(el, "posList");
        if (posListEl != null) {
            parsePosList(posListEl, srs, dim, needsAxisRev, pList, settings);
        }

        Element coordsEl = XMLUtil.getChild(el, "coordinates");
        if (coordsEl != null) {
            parseCoordinatesText(coordsEl, srs, needsAxisRev, pList, settings);
        }

        for (Element subEl : XMLUtil.getChildren(el, "coord"))
            parseXYZCoordinate(subEl, srs, needsAxisRev, pList, settings);

        Element lowerCornerEl = XMLUtil.getChild(el, "lowerCorner");
        if (lowerCornerEl != null) {
            parsePosList(lowerCornerEl, srs, dim, needsAxisRev, pList, settings);
        }

        Element upperCornerEl = XMLUtil.getChild(el, "upperCorner");
        if (upperCornerEl != null) {
            parsePosList(upperCornerEl, srs, dim, needsAxisRev, pList, settings);
        }
    }

    /**
     * Parse a x/y (and optional z) coordinate tuple stored as individual X,
     * Y and Z fields.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list to store the results
     * @param settings       Settings for the parser
     */
    private static void parseXYZCoordinate(Element el, String srs, boolean needsAxisRev, List<Coordinate> pList, GMLGeometryParserSettings settings) {
        String xText = XMLUtil.getChildValue(el, "X");
        String yText = XMLUtil.getChildValue(el, "Y");
        String zText = XMLUtil.getChildValue(el, "Z");

        Coordinate p = null;

        // Z is only used when X and Y are both present. A coord missing X or Y is skipped
        // silently. Non-numeric text throws NumberFormatException from Double.parseDouble rather
        // than falling back to 0.
        if (xText != null && yText != null && zText != null) {
            double x = Double.parseDouble(xText);
            double y = Double.parseDouble(yText);
            double z = Double.parseDouble(zText);

            // Only x and y are swapped, and this happens before the CRS transform so the transform
            // receives them in the corrected order.
            if (needsAxisRev) {
                double t = x;
                x = y;
                y = t;
            }

            p = settings.targetModel.createXYZ(x, y, z);
        } else if (xText != null && yText != null) {
            double x = Double.parseDouble(xText);
            double y = Double.parseDouble(yText);

            if (needsAxisRev) {
                double t = x;
                x = y;
                y = t;
            }

            p = settings.targetModel.createXY(x, y);
        }

        if (p != null) {
            if (settings.targetCRS != null && srs != null && !settings.targetCRS.equals(srs)) {
                // The coordinate is transformed in place, as source and target are the same
                // object. Without a targetCRS or srs, coordinates stay in the source CRS.
                CRSTransform.transformCoordinateTo(p, p, srs, settings.targetCRS);
            }

            pList.add(p);
        }
    }

    /**
     * Parse a space-separated list of positions from the element.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param dim            Fallback CRS dimension
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list to store the results
     * @param settings       Settings for the parser
     */
    private static void parsePosList(Element el, String srs, int dim, boolean needsAxisRev, ArrayList<Coordinate> pList, GMLGeometryParserSettings settings) {
        if (el == null) return;

        String elSrs = getSrsName(el);
        Integer elDim = getSrsDimension(el);

        if (elSrs != null) {
            srs = elSrs;
            if (settings.axisReversalAllowed) {
                needsAxisRev = CRSUtil.isAxisOrderReversed(settings.wmsVersion, settings.wfsVersion, elSrs, settings.crsPreferences);
            }
            dim = getCrsDimension(elSrs);
        }

        if (elDim != null) {
            dim = elDim.intValue();
        }

        // A non-positive dimension would divide by zero below, so nothing is read.
        if (dim <= 0) return;

        String coords = XMLDocuments.getTextValue(el, "");
        // A run of whitespace, as in a list over indented lines, counts as one separator.
        String[] coordsSplit = Strings.split(Strings.trim(coords).replaceAll("\\s+", " "), " ");

        // Values are grouped dim at a time. With dim 2, "1 2 3 4 5 6" gives (1,2) (3,4) (5,6);
        // with dim 3 it gives (1,2,3) (4,5,6). For dim above 3, the extra values of each tuple are
        // skipped.
        int count = Numbers.divInt(coordsSplit.length, dim);

        for (int i = 0; i < count; ++i) {
            // Unparseable values become 0.0 instead of failing. 2D input always gets z = 0.0
            // because createXYZ is used.
            double x = (dim > 0) ? Numbers.getDouble(coordsSplit[i * dim], 0.0) : 0.0;
            double y = (dim > 1) ? Numbers.getDouble(coordsSplit[i * dim + 1], 0.0) : 0.0;
            double z = (dim > 2) ? Numbers.getDouble(coordsSplit[i * dim + 2], 0.0) : 0.0;

            if (needsAxisRev && dim > 1) {
                double t = x;
                x = y;
                y = t;
            }

            Coordinate p = settings.targetModel.createXYZ(x, y, z);

            if (settings.targetCRS != null && srs != null && !settings.targetCRS.equals(srs)) {
                CRSTransform.transformCoordinateTo(p, p, srs, settings.targetCRS);
            }

            pList.add(p);
        }
    }

    /**
     * Retrieve the optional srsName attribute from the element.
     *
     * @param el GML element
     * @return srsName value, or null if not defined
     */
    private static String getSrsName(Element el) {
        // The namespaced attribute is tried first, then the plain one. The value is normalised by
        // parseOrbitCRS before use.
        if (el.hasAttributeNS("*", "srsName")) {
            return CRSUtil.parseOrbitCRS(el.getAttributeNS("*", "srsName"));
        }

        String srsNameAtt = XMLDocuments.getAttributeValue(el, "srsName", null);
        if (srsNameAtt != null) {
            return CRSUtil.parseOrbitCRS(srsNameAtt);
        }

        return null;
    }

    /**
     * Retrieve the optional srsDimension attribute from the element.
     *
     * @param el GML element
     * @return srsDimension value, or null if not defined
     */
    private static Integer getSrsDimension(Element el) {
        if (el.hasAttributeNS("*", "srsDimension")) {
            // A non-numeric srsDimension throws NumberFormatException from the parse; it is not
            // ignored.
            return Integer.parseInt(el.getAttributeNS("*", "srsDimension"));
        }

        String srsDimensionAtt = XMLDocuments.getAttributeValue(el, "srsDimension", null);
        if (srsDimensionAtt != null) {
            return Integer.valueOf(srsDimensionAtt);
        }

        return null;
    }

    /**
     * Parse the text node from the element.
     *
     * @param el             GML element
     * @param srs            Fallback spatial reference system
     * @param needsAxisRev   Whether the axis order needs to be reversed
     * @param pList          Point list to store the results
     * @param settings       Settings for the parser
     */
    private static void parseCoordinatesText(Element el, String srs, boolean needsAxisRev, ArrayList<Coordinate> pList, GMLGeometryParserSettings settings) {
        if (el == null) return;

        // These defaults mean "x,y x,y" when the element gives no cs or ts attributes.
        String cs = XMLDocuments.getAttributeValue(el, "cs", ",");
        String ts = XMLDocuments.getAttributeValue(el, "ts", " ");

        String text = XMLDocuments.getTextValue(el, "");
        String[] points = Strings.split(text, ts);

        for (int i = 0; i < points.length; ++i) {
            String point = points[i];
            // Whitespace around or between the tuples leaves blank tuples, which are no points.
            if (Strings.trim(point).length() == 0) continue;
            String[] coords = Strings.split(point, cs);

            // The dimension comes from each tuple's own value count, not from srsDimension. "1,2
            // 3,4,5" therefore gives (1,2,0) and (3,4,5).
            int dim = coords.length;

            double x = (dim > 0) ? Numbers.getDouble(coords[0], 0.0) : 0.0;
            double y = (dim > 1) ? Numbers.getDouble(coords[1], 0.0) : 0.0;
            double z = (dim > 2) ? Numbers.getDouble(coords[2], 0.0) : 0.0;

            if (needsAxisRev && dim > 1) {
                double t = x;
                x = y;
                y = t;
            }

            Coordinate p = settings.targetModel.createXYZ(x, y, z);

            if (settings.targetCRS != null && srs != null && !settings.targetCRS.equals(srs)) {
                CRSTransform.transformCoordinateTo(p, p, srs, settings.targetCRS);
            }

            pList.add(p);
        }
    }
}
