package com.torvibex.plugin.gml.model;

/**
 * The GML geometry property types that a feature type may declare for its spatial attribute.
 */
public final class GMLGeometryPropertyType {

    /** Accepted type names, as the GML schemas spell them. */
    private static final String[] TYPES = {
        "GeometryPropertyType",
        "PointPropertyType", "PointArrayPropertyType",
        "LineStringPropertyType", "MultiLineStringPropertyType",
        "PolygonPropertyType", "MultiPolygonPropertyType",
        "SurfacePropertyType", "MultiSurfacePropertyType",
        "CurvePropertyType", "MultiCurvePropertyType"
    };

    /**
     * Prevents from constructor calls.
     */
    private GMLGeometryPropertyType() {
    }

    /**
     * Gets the GML spelling of a geometry property type name.
     *
     * @param type Type name without prefix, in any case, or null.
     * @param defaultType Returned when the type is null or not a geometry property type.
     * @return The accepted type name, or the default.
     */
    public static String sanitize(final String type, final String defaultType) {
        if (type == null) {
            return defaultType;
        }
        // "pointpropertytype" gives "PointPropertyType"; "string" gives the default.
        String name = type.trim();
        for (String accepted : TYPES) {
            if (accepted.equalsIgnoreCase(name)) {
                return accepted;
            }
        }
        return defaultType;
    }
}
