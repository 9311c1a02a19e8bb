package com.torvibex.orbit.core.coordinate.system;

/**
 * Chooses the target CRS of conversions from a source CRS: a projected source is kept, any other
 * goes to WGS 84 / World Mercator (3395).
 */
public final class CRSSourceTarget {
    /** Default projected target. */
    private static final String DEFAULT_TARGET = "3395";

    private CRSSourceTarget() {
    }

    /** Gets the target CRS code for a source CRS code; null for an unknown source. */
    public static String getTargetCRS(String sourceCRS) {
        CRS crs;
        try {
            crs = CRSFactory.findCRS(sourceCRS);
        } catch (RuntimeException e) {
            return null;
        }
        if (crs == null) return null;
        return crs.isProjected() ? sourceCRS : DEFAULT_TARGET;
    }
}
