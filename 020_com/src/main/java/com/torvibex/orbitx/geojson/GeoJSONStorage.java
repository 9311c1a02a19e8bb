/*
 * Converts between GeoJSON text and the GeoJSONFeature/GeoJSONGeometry model, using DataKey trees
 * as the intermediate form. Reading goes from load to parseFeature, then to parseGeometry,
 * parsePart and parseCoordinate(s) for each nested coordinate array, with parseBoundingBox and
 * parseProperties handling the side fields. Writing goes from save to writeFeature, then
 * encodePart and encodeCoordinate, then JSON.encode. Both directions recurse through
 * FeatureCollections and keep no state between calls. Malformed input is handled in two ways: some
 * of it throws RuntimeException, while the rest only prints a warning and yields null or skips the
 * entry.
 */
package com.torvibex.orbitx.geojson;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * GeoJSONStorage class contains procedures to properly read and write GeoJSON objects and use them
 * by coupling them with TorviBex objects.
 *
 * <br><br>
 *
 * <b>Most of these methods use {@link DataKey} objects as parsing support.</b>
 *
 * @see DataKey
 */
public class GeoJSONStorage {

    /**
     * Loads a GeoJSON file into a GeoJSONFeature object.
     * @param json GeoJSON string file.
     * @return GeoJSONFeature object.
     */
    public static GeoJSONFeature load(String json) {
        // The decoded tree goes straight to parseFeature, so a top-level object whose type is
        // neither Feature nor FeatureCollection makes load return null.
        DataKey root = JSON.decodeWithFlags(json, 2);
        return parseFeature(root);
    }

    private static GeoJSONFeature parseFeature(DataKey root) {
        // A missing key yields null, which matches neither type constant and ends in the final
        // return null.
        String id = root.getChildValue("id", null);
        String type = root.getChildValue("type", null);
        if (Strings.equals(type, GeoJSONFeature.TYPE_FEATURE)) {
            GeoJSONGeometry geometry;
            geometry = parseGeometry(root.getChild("geometry"));
            return GeoJSONFeature.create(id,
                    parseBoundingBox(root.getChild("bbox")),
                    geometry,
                    parseProperties(root.getChild("properties")));
        } else if (Strings.equals(type, GeoJSONFeature.TYPE_FEATURE_COLLECTION)) {
            List<GeoJSONFeature> features = new ArrayList<>();
            DataKey key = root.getChild("features");
            // Each member is parsed recursively, so nested collections are allowed. Members with
            // an unrecognised type come back null and are dropped, leaving the collection shorter
            // than the input array.
            for (DataKey data : key.listChildren()) {
                GeoJSONFeature feature = parseFeature(data);
                if (feature != null)
                    features.add(feature);
            }
            return GeoJSONFeature.createCollection(id, features.toArray(new GeoJSONFeature[0]));
        }
        return null;
    }

    private static SpatialBounds parseBoundingBox(DataKey key) {
        if (key == null)
            return null;
        // A present bbox whose value type isn't 1024 stops parsing with an exception; an absent
        // bbox just gives a null bounding box.
        if (key.getValueType() != 1024)
            throw new RuntimeException("Unexpected value type: expected array.");
        DataKey[] arr = key.listChildren();
        // Four numbers go to fromXY and six to fromXYZ, in array order. Any other count, for
        // example five, only prints a warning, and the feature is built with no bounding box.
        if (arr.length == 4) {
            return SpatialBounds.fromXY(
                    Numbers.parseDouble(arr[0].getValue()),
                    Numbers.parseDouble(arr[1].getValue()),
                    Numbers.parseDouble(arr[2].getValue()),
                    Numbers.parseDouble(arr[3].getValue()));
        } else if (arr.length == 6) {
            return SpatialBounds.fromXYZ(
                    Numbers.parseDouble(arr[0].getValue()),
                    Numbers.parseDouble(arr[1].getValue()),
                    Numbers.parseDouble(arr[2].getValue()),
                    Numbers.parseDouble(arr[3].getValue()),
                    Numbers.parseDouble(arr[4].getValue()),
                    Numbers.parseDouble(arr[5].getValue()));
        } else {
            Message.printWarning(
                    GeoJSONStorage.class.getSimpleName(),
                    "Unexpected error: found bbox with " + arr.length + " numbers.");
        }
        return null;
    }

    private static TreeMap<String, String> parseProperties(DataKey key) {
        if (key == null)
            return null;
        TreeMap<String,String> properties = new TreeMap<>();
        // Each property becomes a name-to-string entry. A value that has children of its own
        // aborts the whole load through fail, and a repeated name keeps the later value because
        // put overwrites.
        for (DataKey weObjecting : key.listChildren()) {
            if (weObjecting.getChildCount() > 0) {
                fail("Unable to read: property values must be primitive.");
            }
            properties.put(weObjecting.getName(), weObjecting.getValue());
        }
        return properties;
    }

    private static GeoJSONGeometry parseGeometry(DataKey root) {
        // A Point whose coordinate array has fewer than two numbers falls through to return null.
        // So does any type not listed here, GeometryCollection included.
        String type = root.getChildValue("type", null);
        if (Strings.equals(type, GeoJSONGeometry.TYPE_POINT)) {
            Coordinate coordinate;
            if ((coordinate = parseCoordinate(root.getChild("coordinates"))) != null) {
                return GeoJSONGeometry.createPoint(coordinate);
            }
        } else if (Strings.equals(type, GeoJSONGeometry.TYPE_MULTI_POINT)) {
            Coordinate[] coordinates;
            if ((coordinates = parseCoordinates(root.getChild("coordinates"))) != null) {
                return GeoJSONGeometry.createMultiPoint(coordinates);
            }
        } else if (Strings.equals(type, GeoJSONGeometry.TYPE_LINESTRING)) {
            return GeoJSONGeometry.createLineString(parsePart(root.getChild("coordinates")));
        } else if (Strings.equals(type, GeoJSONGeometry.TYPE_MULTI_LINESTRING)) {
            // Each inner array is one line and is turned into its own SPart.
            List<SPart> partList = new ArrayList<>();
            for (DataKey key : root.getChild("coordinates").listChildren()) {
                partList.add(parsePart(key));
            }
            return GeoJSONGeometry.createMultiLineString(partList.toArray(new SPart[0]));
        } else if (Strings.equals(type, GeoJSONGeometry.TYPE_POLYGON)) {
            // A Polygon's rings become parts of one 3D SPath in file order, so the first ring
            // stays first and is the one writeFeature later treats as the exterior.
            SPath path = new SPath(CoordinateModel.CM_3D);
            for (DataKey key : root.getChild("coordinates").listChildren()) {
                path.addPart(parsePart(key));
            }
            return GeoJSONGeometry.createPolygon(path);
        } else if (Strings.equals(type, GeoJSONGeometry.TYPE_MULTI_POLYGON)) {
            List<SPath> pathList = new ArrayList<>();
            // The outer array lists polygons, each an array of rings, and each polygon gets its
            // own SPath built as in the Polygon case.
            for (DataKey zonE : root.getChild("coordinates").listChildren()) {
                SPath path = new SPath(CoordinateModel.CM_3D);
                for (DataKey key : zonE.listChildren()) {
                    path.addPart(parsePart(key));
                }
                pathList.add(path);
            }
            return GeoJSONGeometry.createMultiPolygon(pathList.toArray(new SPath[0]));
        }
        return null;
    }

    private static SPart parsePart(DataKey key) {
        if (key.getValueType() != 1024)
            throw new RuntimeException("Unexpected value type: expected array.");
        // parseCoordinates has already dropped coordinates that fail to parse, so the part only
        // links the ones that succeeded.
        Coordinate[] coords = parseCoordinates(key);
        SPart part = new SPart(CoordinateModel.CM_3D);
        // The first coordinate opens the part with moveTo and each later one extends it with
        // lineTo. For example, [[0,0],[1,0],[1,1]] gives moveTo(0,0), lineTo(1,0), lineTo(1,1). An
        // empty array leaves the part with no points.
        boolean first = true;
        for (Coordinate coord : coords) {
            if (first) {
                first = false;
                part.moveTo(coord);
            } else {
                part.lineTo(coord);
            }
        }
        return part;
    }

    private static Coordinate parseCoordinate(DataKey key) {
        if (key.getValueType() != 1024)
            throw new RuntimeException("Unexpected value type: expected array.");
        DataKey[] dk = key.listChildren();
        // Two numbers give a 2D coordinate and exactly three give a 3D one. Four or more fall into
        // the 2D branch with the extra numbers ignored, and fewer than two give null.
        if (dk.length >= 2) {
            double x = Numbers.parseDouble(dk[0].getValue());
            double y = Numbers.parseDouble(dk[1].getValue());
            if (dk.length == 3) {
                double z = Numbers.parseDouble(dk[2].getValue());
                return new Coord3dDouble(x, y, z);
            } else {
                return new Coord2dDouble(x, y);
            }
        }
        return null;
    }

    private static Coordinate[] parseCoordinates(DataKey key) {
        // Unlike parseCoordinate and parsePart, a wrong value type here only prints a warning and
        // then still walks the children.
        if (key.getValueType() != 1024)
            Message.printWarning(
                    GeoJSONStorage.class.getSimpleName(),
                    "Unexpected value type: expected array.");
        List<Coordinate> coords = new ArrayList<>();
        for (DataKey e : key.listChildren()) {
            Coordinate coordinate;
            // Entries that aren't valid coordinates are warned about and skipped, so the result
            // can be shorter than the input but is never null.
            if ((coordinate = parseCoordinate(e)) == null) {
                Message.printWarning(
                        GeoJSONStorage.class.getSimpleName(),
                        "Unexpected error: failed to parse coordinate.");
                continue;
            }
            coords.add(coordinate);
        }
        return coords.toArray(new Coordinate[0]);
    }

    private static void fail(String msg) {
        throw new RuntimeException(msg);
    }

    /**
     * Saves a GeoJSONFeature as a GeosJSON string file. Accepts Feature and FeatureCollection objects.
     * @param feature GeoJSONFeature object to convert to GeoJSON string.
     * @param formatted Formatting flag; not used by the encoder.
     * @return GeoJSON string.
     */
    public static String save(GeoJSONFeature feature, boolean formatted) {
        // The root key has an empty name and value; writeFeature fills it in place before it is
        // encoded.
        DataKey root = new DataKey("","");
        writeFeature(root, feature);
        return JSON.encode(root);
    }

    private static void writeFeature(DataKey node, GeoJSONFeature feature) {
        // type is written first, and id only when present. The remaining keys depend on whether
        // the type is Feature or FeatureCollection; any other type leaves only these two keys.
        node.setChildValue("type", feature.getType());
        if (feature.getId() != null)
            node.setChildValue("id", feature.getId());
        if (Strings.equals(feature.getType(), GeoJSONFeature.TYPE_FEATURE)) {
            if (feature.getGeometry() == null) {
                // A feature without geometry is written with an explicit geometry key set to null.
                node.setChildValue("geometry", null);
            } else {
                GeoJSONGeometry geometry = feature.getGeometry();
                // The type checks are separate ifs, but at most one can match. A
                // GeometryCollection matches none of them, so its geometry key is left out
                // entirely.
                if (Strings.equals(geometry.getType(), GeoJSONGeometry.TYPE_POINT)) {
                    DataKey geo = node.addChild(new DataKey("geometry", null));
                    geo.setChildValue("type", geometry.getType());
                    geo.addChild(encodeCoordinate(geometry.getCoordinate(), "coordinates"));
                }
                if (Strings.equals(geometry.getType(), GeoJSONGeometry.TYPE_MULTI_POINT)) {
                    DataKey geo = node.addChild(new DataKey("geometry", null));
                    geo.setChildValue("type", geometry.getType());
                    Coordinate[] coordinateList = geometry.getCoordinateList();
                    // Each MultiPoint coordinate becomes an unnamed array element inside the
                    // coordinates array.
                    DataKey coordinates = geo.addChild(new DataKey("coordinates", "").setValueType(1024));
                    for (Coordinate coord : coordinateList) {
                        coordinates.addChild(encodeCoordinate(coord, ""));
                    }
                }
                if (Strings.equals(geometry.getType(), GeoJSONGeometry.TYPE_LINESTRING)) {
                    DataKey geo = node.addChild(new DataKey("geometry", null));
                    geo.setChildValue("type", geometry.getType());
                    // Part orientation doesn't matter.
                    geo.addChild(encodePart(geometry.getPart(), "coordinates", false));
                }
                if (Strings.equals(geometry.getType(), GeoJSONGeometry.TYPE_MULTI_LINESTRING)) {
                    DataKey geo = node.addChild(new DataKey("geometry", null));
                    geo.setChildValue("type", geometry.getType());
                    SPart[] partList = geometry.getPartList();
                    DataKey coordinates = geo.addChild(new DataKey("coordinates", "").setValueType(1024));
                    for (SPart part : partList) {
                        // Part orientation doesn't matter.
                        coordinates.addChild(encodePart(part, "", false));
                    }
                }
                if (Strings.equals(geometry.getType(), GeoJSONGeometry.TYPE_POLYGON)) {
                    DataKey geo = node.addChild(new DataKey("geometry", null));
                    geo.setChildValue("type", geometry.getType());
                    SPath path = geometry.getPath();
                    DataKey coordinates = geo.addChild(new DataKey("coordinates", "").setValueType(1024));
                    for (SPart part : path.listParts()) {
                        // GeoJSON specification: exterior is counter-clockwise,
                        // interior is clockwise.
                        boolean clockwise = Areas.isPartClockwise(part);
                        // The identity comparison picks out the first ring as the exterior. For
                        // example, an exterior stored clockwise gives true, which is flipped to
                        // false, so inverse is true and the ring is written reversed as
                        // counter-clockwise. A hole stored clockwise gives inverse false and is
                        // written as is.
                        if (part == path.getFirstPart()) {
                            clockwise = !clockwise;
                        }
                        coordinates.addChild(encodePart(part, "", !clockwise));
                    }
                }
                if (Strings.equals(geometry.getType(), GeoJSONGeometry.TYPE_MULTI_POLYGON)) {
                    DataKey geo = node.addChild(new DataKey("geometry", null));
                    geo.setChildValue("type", geometry.getType());
                    SPath[] pathList = geometry.getPathList();
                    DataKey coordinates = geo.addChild(new DataKey("coordinates", "").setValueType(1024));
                    for (SPath path : pathList) {
                        // Each polygon gets its own unnamed array of rings, so the output nests
                        // polygons, then rings, then positions.
                        DataKey subCoordinates = coordinates.addChild(new DataKey("", "").setValueType(1024));
                        for (SPart part : path.listParts()) {
                            // GeoJSON specification: exterior is counter-clockwise,
                            // interior is clockwise.
                            boolean clockwise = Areas.isPartClockwise(part);
                            if (part == path.getFirstPart()) {
                                clockwise = !clockwise;
                            }
                            subCoordinates.addChild(encodePart(part, "", !clockwise));
                        }
                    }
                }
            }
            if (feature.getBoundingBox() != null) {
                SpatialBounds bounds = feature.getBoundingBox();
                // The bbox is written with all minimums first and then all maximums, with Z only
                // for 3D bounds: minX, minY, minZ, maxX, maxY, maxZ.
                boolean is3d = bounds.is3D();
                DataKey bbox = node.addChild(new DataKey("bbox", null).setValueType(1024));
                bbox.addChild(new DataKey("", ""+bounds.getMinX()).setValueType(7));
                bbox.addChild(new DataKey("", ""+bounds.getMinY()).setValueType(7));
                if (is3d) {
                    bbox.addChild(new DataKey("", ""+bounds.getMinZ()).setValueType(7));
                }
                bbox.addChild(new DataKey("", ""+bounds.getMaxX()).setValueType(7));
                bbox.addChild(new DataKey("", ""+bounds.getMaxY()).setValueType(7));
                if (is3d) {
                    bbox.addChild(new DataKey("", ""+bounds.getMaxZ()).setValueType(7));
                }
            }
            // Only plain Features reach this call; collections get neither a bbox nor properties.
            writeProperties(node, feature);
        }
        if (Strings.equals(feature.getType(), GeoJSONFeature.TYPE_FEATURE_COLLECTION)) {
            GeoJSONFeature[] features = feature.getFeatures();
            // Each member is written into its own key named features, recursing for nested
            // collections, and the keys are then attached to the node as one array.
            DataKey[] keys = new DataKey[features.length];
            for (int i = 0; i < features.length; i++) {
                keys[i] = new DataKey("features", "");
                writeFeature(keys[i],features[i]);
            }
            JSON.setArrayValue(node, "features", keys);
        }
    }

    private static DataKey encodeCoordinate(Coordinate coordinate, String name) {
        DataKey coord = new DataKey(name, "").setValueType(1024);
        // A coordinate counts as 3D when it has a z component, so 2D input writes two numbers and
        // 3D input writes three.
        boolean coord3d = coordinate.getComponent("z") != null;
        coord.addChild(new DataKey("", ""+coordinate.getX()).setValueType(7));
        coord.addChild(new DataKey("", ""+coordinate.getY()).setValueType(7));
        if (coord3d) {
            coord.addChild(new DataKey("", "" + coordinate.getZ()).setValueType(7));
        }
        return coord;
    }

    private static DataKey encodePart(SPart part, String name, boolean inverse) {
        DataKey coordinates = new DataKey(name, "").setValueType(1024);
        // Points are recovered from line segments: for a part A, B, C, the segments AB and BC
        // yield the coords A, B, C. A part with no segments gives an empty array.
        LineSegmentIterator it = LineSegmentIterator.fromPart(part, 0.);
        List<Coordinate> coords = new ArrayList<>();
        while (it.hasNext()){
            LineSegment segment = it.next();
            // Only the first segment contributes its start point; later ones share it with the previous end.
            if (coords.isEmpty()) {
                coords.add(segment.getPoint0());
                coords.add(segment.getPoint1());
            } else {
                coords.add(segment.getPoint1());
            }
        }
        // Reversal happens only after every point has been gathered, so the ring keeps the same
        // points but is written in the opposite winding.
        if (inverse)
            Collections.reverse(coords);
        for (Coordinate coordinate : coords) {
            coordinates.addChild(encodeCoordinate(coordinate, ""));
        }
        return coordinates;
    }

    private static void writeProperties(DataKey node, GeoJSONFeature feature) {
        // A null map and an empty map are written the same way, as a properties key with a null
        // value, so an empty map isn't kept distinct in the output.
        if (feature.getProperties() == null || feature.getProperties().size() == 0) {
            node.setChildValue("properties", null);
        } else {
            DataKey properties = node.addChild(new DataKey("properties", ""));
            // Keys come out in the TreeMap's sorted order, not in the order they had in the source
            // file.
            for (String key : feature.getProperties().keySet()) {
                properties.setChildValue(key, feature.getProperties().get(key));
            }
        }
    }

    /**
     * Test main
     * @param args Arguments
     */
    public static void main(String[] args) throws Exception {
        // Reads a sample file relative to the working directory, loads it and prints the
        // re-encoded text, so a round trip can be checked by eye.
        String json = Files.readString(Path.of("test/geojson-complex.geojson"));
        GeoJSONFeature feature = load(json);
        String json2 = save(feature, true);
        System.out.println(json2);
    }
}
