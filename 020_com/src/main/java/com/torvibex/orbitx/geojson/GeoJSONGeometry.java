/*
 * Models the geometry part of a GeoJSON feature as a tagged value: the type string says which of
 * seven shapes it is, and only the matching field is filled. Single shapes use coordinate, part or
 * path, their multi forms use the list fields, and a collection nests further geometries.
 * Instances come only from the static factories. Callers must check getType before calling a
 * getter, because every other getter returns null for a given instance.
 */
package com.torvibex.orbitx.geojson;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.Arrays;
import java.util.List;

/**
 * GeoJSONGeometry represents the "geometry" part of a GeoJSON Feature.
 */
public class GeoJSONGeometry {
    public static final String TYPE_POINT = "Point";
    public static final String TYPE_MULTI_POINT = "MultiPoint";
    public static final String TYPE_LINESTRING = "LineString";
    public static final String TYPE_MULTI_LINESTRING = "MultiLineString";
    public static final String TYPE_POLYGON = "Polygon";
    public static final String TYPE_MULTI_POLYGON = "MultiPolygon";
    public static final String TYPE_GEOMETRY_COLLECTION = "GeometryCollection";

    /**
     * Holds one of the TYPE_ constants, set by the factory; it decides which of the fields below
     * are meaningful.
     */
    private String type;
    private Coordinate coordinate;
    /**
     * A LineString is held as one SPart, and a Polygon as one SPath whose parts are its rings; the
     * writer treats the first part as the exterior.
     */
    private SPart part;
    private SPath path;
    private List<Coordinate> coordinateList;
    private List<SPart> partList;
    private List<SPath> pathList;
    private List<GeoJSONGeometry> collection;

    private GeoJSONGeometry() {
    }

    public static GeoJSONGeometry createPoint(Coordinate coordinate) {
        GeoJSONGeometry geometry = new GeoJSONGeometry();
        geometry.type = TYPE_POINT;
        geometry.coordinate = coordinate;
        return geometry;
    }

    public static GeoJSONGeometry createMultiPoint(Coordinate[] coordinates) {
        GeoJSONGeometry geometry = new GeoJSONGeometry();
        geometry.type = TYPE_MULTI_POINT;
        // Arrays.asList keeps the caller's array as its backing store, so the list has a fixed
        // size and reflects later changes to that array.
        geometry.coordinateList = Arrays.asList(coordinates);
        return geometry;
    }

    public static GeoJSONGeometry createLineString(SPart part) {
        GeoJSONGeometry geometry = new GeoJSONGeometry();
        geometry.type = TYPE_LINESTRING;
        geometry.part = part;
        return geometry;
    }

    public static GeoJSONGeometry createMultiLineString(SPart[] parts) {
        GeoJSONGeometry geometry = new GeoJSONGeometry();
        geometry.type = TYPE_MULTI_LINESTRING;
        geometry.partList = Arrays.asList(parts);
        return geometry;
    }

    public static GeoJSONGeometry createPolygon(SPath path) {
        GeoJSONGeometry geometry = new GeoJSONGeometry();
        geometry.type = TYPE_POLYGON;
        geometry.path = path;
        return geometry;
    }

    public static GeoJSONGeometry createMultiPolygon(SPath[] paths) {
        GeoJSONGeometry geometry = new GeoJSONGeometry();
        geometry.type = TYPE_MULTI_POLYGON;
        geometry.pathList = Arrays.asList(paths);
        return geometry;
    }

    public static GeoJSONGeometry createCollection(List<GeoJSONGeometry> geometries) {
        GeoJSONGeometry geometry = new GeoJSONGeometry();
        geometry.type = TYPE_GEOMETRY_COLLECTION;
        // The caller's list is kept as given; getCollection later copies it into a fresh array.
        geometry.collection = geometries;
        return geometry;
    }

    public String getType() {
        return type;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public SPart getPart() {
        return part;
    }

    public SPath getPath() {
        return path;
    }

    /**
     * Each list getter returns a new array on every call, or null when this geometry came from a
     * different factory. Callers can reorder or replace entries in the returned array without
     * touching the stored list, though the elements themselves are shared.
     */
    public Coordinate[] getCoordinateList() {
        if (coordinateList == null)
            return null;
        return coordinateList.toArray(new Coordinate[0]);
    }

    public SPart[] getPartList() {
        if (partList == null)
            return null;
        return partList.toArray(new SPart[0]);
    }

    public SPath[] getPathList() {
        if (pathList == null)
            return null;
        return pathList.toArray(new SPath[0]);
    }

    public GeoJSONGeometry[] getCollection() {
        if (collection == null)
            return null;
        return collection.toArray(new GeoJSONGeometry[0]);
    }
}
