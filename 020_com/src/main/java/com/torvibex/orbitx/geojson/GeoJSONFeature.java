/*
 * Holds one GeoJSON object: either a single Feature with id, bounding box, geometry and string
 * properties, or a FeatureCollection that wraps child features. Instances come only from the two
 * static factories. Each factory sets the type and fills just the fields that type uses, so
 * readers such as GeoJSONStorage check getType first to know which getters carry data.
 */
package com.torvibex.orbitx.geojson;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Feature class describing any type of GeoJSON Feature or Feature Collection.
 */
public class GeoJSONFeature {

    public static final String TYPE_FEATURE = "Feature";
    public static final String TYPE_FEATURE_COLLECTION = "FeatureCollection";

    private String id;
    private String type;
    private SpatialBounds boundingBox;
    private GeoJSONGeometry geometry;
    /**
     * Kept as a TreeMap, so iterating its keys while writing yields them in sorted order.
     */
    private TreeMap<String,String> properties;
    private List<GeoJSONFeature> features;

    private GeoJSONFeature() {
    }

    public static GeoJSONFeature create(String id, SpatialBounds boundingBox, GeoJSONGeometry geometry, TreeMap<String, String> properties) {
        GeoJSONFeature feature = new GeoJSONFeature();
        feature.type = TYPE_FEATURE;
        feature.id = id;
        feature.boundingBox = boundingBox;
        feature.geometry = geometry;
        feature.properties = properties;
        return feature;
    }

    public static GeoJSONFeature createCollection(String id, GeoJSONFeature[] features) {
        GeoJSONFeature feature = new GeoJSONFeature();
        feature.type = TYPE_FEATURE_COLLECTION;
        // Arrays.asList wraps the caller's array rather than copying it, so later writes to that
        // array show through getFeatures.
        feature.features = Arrays.asList(features);
        return feature;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public SpatialBounds getBoundingBox() {
        return boundingBox;
    }

    public GeoJSONFeature[] getFeatures() {
        return features.toArray(new GeoJSONFeature[0]);
    }

    public TreeMap<String, String> getProperties() {
        return properties;
    }

    public GeoJSONGeometry getGeometry() {
        return geometry;
    }
}
