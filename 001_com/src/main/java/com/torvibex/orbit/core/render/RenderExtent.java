package com.torvibex.orbit.core.render;

/**
 * How far the rendering of an object may reach beyond its geometry: a scaled extent in system
 * units (growing with the map) and an unscaled extent in paper meters (fixed on screen). Either
 * may be unknown, for example for labels whose size is only known once laid out.
 */
public final class RenderExtent {

    private double scaledExtent;
    private double unscaledExtent;
    private boolean unknownScaled;
    private boolean unknownUnscaled;

    /**
     * Widens the scaled extent.
     * @param extent An extent in system units; the largest one is kept.
     */
    public void addScaledExtent(double extent) {
        if (extent > scaledExtent) {
            scaledExtent = extent;
        }
    }

    /**
     * Widens the unscaled extent.
     * @param extent An extent in paper meters; the largest one is kept.
     */
    public void addUnscaledExtent(double extent) {
        if (extent > unscaledExtent) {
            unscaledExtent = extent;
        }
    }

    /** Marks the scaled extent as unknown. */
    public void setUnknownScaledExtent() {
        unknownScaled = true;
    }

    /** Marks the unscaled extent as unknown. */
    public void setUnknownUnscaledExtent() {
        unknownUnscaled = true;
    }

    /** @return The scaled extent in system units. */
    public double getScaledExtent() {
        return scaledExtent;
    }

    /** @return The unscaled extent in paper meters. */
    public double getUnscaledExtent() {
        return unscaledExtent;
    }

    /** @return True if either extent is unknown. */
    public boolean isUnknown() {
        return unknownScaled || unknownUnscaled;
    }

    /**
     * Returns the total extent in system units for a view.
     * @param view A 2D view with a system area.
     * @return The extent.
     */
    public double getSystemExtent(ViewDefinition view) {
        return scaledExtent + ParameterUnits.processDouble(unscaledExtent, ParameterUnits.TYPE_UNSCALED, null, view);
    }
}
