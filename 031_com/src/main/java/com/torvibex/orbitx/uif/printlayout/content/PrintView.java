package com.torvibex.orbitx.uif.printlayout.content;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;

/**
 * What a printed map shows: the centre, scale, orientation and CRS of its viewport when the
 * print was prepared, or an area that must fit the printed map.
 */
public final class PrintView {

    private final String crs;
    private final double orientation;
    private double centerX;
    private double centerY;
    private double scale;
    private SpatialBounds focusArea;

    /**
     * @param view the view of the viewport printed
     */
    PrintView(ViewDefinition view) {
        crs = view.getCRS();
        orientation = view.getOrientation();
        centerX = view.getOriginX();
        centerY = view.getOriginY();
        scale = view.getScale();
    }

    public String getCRS() {
        return crs;
    }

    public double getOrientation() {
        return orientation;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    /** Get the map scale (paper length over ground length, such as 0.001 for 1:1000). */
    public double getScale() {
        return scale;
    }

    /** Set the map scale; the printed map keeps its centre. */
    public void setScale(double scale) {
        if (scale > 0) {
            this.scale = scale;
            focusArea = null;
        }
    }

    /** Get the area the printed map must show (null to keep centre and scale). */
    public SpatialBounds getFocusArea() {
        return focusArea;
    }

    /** Make the printed map show an area: it is centred on it and scaled to fit it. */
    public void setFocusArea(SpatialBounds focusArea) {
        this.focusArea = focusArea;
        if (focusArea != null && focusArea.isValid()) {
            centerX = focusArea.getCenterX();
            centerY = focusArea.getCenterY();
        }
    }

}
