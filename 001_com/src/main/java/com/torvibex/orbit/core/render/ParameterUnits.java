package com.torvibex.orbit.core.render;

/**
 * Unit conversions of render parameter values. Lengths are standardized to meters and angles to
 * radians; system units pass unchanged.
 */
public final class ParameterUnits {

    /** Value type: the value is used as it is (after unit standardization). */
    public static final String TYPE_ABSOLUTE = "ABSOLUTE";
    /** Value type: a length in the world, scaled with the map. */
    public static final String TYPE_SCALED = "SCALED";
    /** Value type: a length on paper/screen, constant whatever the map scale. */
    public static final String TYPE_UNSCALED = "UNSCALED";

    /** Meters per typographic point (1/72 inch). */
    private static final double METER_PER_POINT = 0.0254 / 72.0;

    private ParameterUnits() {
    }

    /**
     * Returns the factor from the unit to its standard unit (meter or radian).
     * @param unit The unit name (SYSTEM, METER, MM, POINT, RAD, DEG, GON), or null.
     * @return The factor; 1.0 for null, SYSTEM and unknown units.
     */
    private static double getStandardFactor(String unit) {
        if (unit == null) {
            return 1.0;
        }
        if (unit.equalsIgnoreCase("MM")) {
            return 0.001;
        } else if (unit.equalsIgnoreCase("POINT")) {
            return METER_PER_POINT;
        } else if (unit.equalsIgnoreCase("DEG")) {
            return Math.PI / 180.0;
        } else if (unit.equalsIgnoreCase("GON")) {
            return Math.PI / 200.0;
        }
        // SYSTEM, METER, RAD
        return 1.0;
    }

    /**
     * Converts a value in the given unit to the standard unit (meters or radians).
     * @param value The value.
     * @param unit The unit name, or null.
     * @return The value in the standard unit.
     */
    public static double toStandardUnit(double value, String unit) {
        return value * getStandardFactor(unit);
    }

    /**
     * Converts a value in the standard unit (meters or radians) to the given unit.
     * @param value The value in the standard unit.
     * @param unit The unit name, or null.
     * @return The value in the given unit.
     */
    public static double fromStandardUnit(double value, String unit) {
        return value / getStandardFactor(unit);
    }

    /**
     * Converts a value of the given type and unit to the units used while rendering a view:
     * system units for 2D views, and for unscaled values of 3D views, pixels.
     * @param value The value.
     * @param valueType ABSOLUTE, SCALED or UNSCALED (null is absolute).
     * @param valueUnit The unit, or null.
     * @param view The view, or null to only standardize the unit.
     * @return The converted value.
     */
    public static double processDouble(double value, String valueType, String valueUnit, ViewDefinition view) {
        double standard = toStandardUnit(value, valueUnit);
        if (view == null || valueType == null || !valueType.equalsIgnoreCase(TYPE_UNSCALED)) {
            return standard;
        }
        // Unscaled: a paper length. Paper meters to pixels, then pixels to system units in 2D.
        // The resolution of a 3D view is that of its projection raster, so a screen's is taken.
        double pixels = standard * (view.is3D() ? ViewDefinition.DEFAULT_RESOLUTION : view.getRenderResolutionDPM());
        if (view.is3D() || !view.hasSystemArea()) {
            return pixels;
        }
        return pixels / (view.getScale() * view.getRenderResolution());
    }
}
