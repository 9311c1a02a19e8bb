package com.torvibex.orbitx.interactive.path3D.draw;

import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;

import java.awt.Color;
import java.awt.Image;

/**
 * A geometry with its CRS and the style to draw it with on the map overlays. Unset style values
 * (null color, NaN stroke and composite) take the defaults of the layer it is drawn in.
 */
public final class OverlayDrawObject {

    private final CRSSpatialObject object;
    private Color color;
    private float stroke = Float.NaN;
    private float composite = Float.NaN;
    /** Image drawn at each point of a point geometry (null draws no image). */
    private Image image;
    private String text;
    /** Offset in pixels of the text from its point: {dx, dy}. */
    private Integer[] positionText;
    /** Frame the coordinates are given in (null when they are world coordinates). */
    private ReferenceFrame referenceFrame;
    /** Elevation below which the geometry is cut off (NaN for no cut). */
    private double value = Double.NaN;
    /** True when the image was set explicitly (also to null). */
    private boolean imageSet;

    /**
     * @param object geometry with its CRS
     */
    public OverlayDrawObject(CRSSpatialObject object) {
        this.object = object;
    }

    /** Get the geometry with its CRS. */
    public CRSSpatialObject getObject() {
        return object;
    }

    /** Get the color (null for the default). */
    public Color getColor() {
        return color;
    }

    /** Set the color. */
    public void setColor(Color color) {
        this.color = color;
    }

    /** Get the line width (NaN for the default). */
    public float getStroke() {
        return stroke;
    }

    /** Set the line width. */
    public void setStroke(float stroke) {
        this.stroke = stroke;
    }

    /** Get the opacity, 0 to 1 (NaN for the default). */
    public float getComposite() {
        return composite;
    }

    /** Set the opacity, 0 to 1. */
    public void setComposite(float composite) {
        this.composite = composite;
    }

    /** Get the image drawn at points. */
    public Image getImage() {
        return image;
    }

    /** Return true when the image was set, also when it was set to null (no image). */
    public boolean isImageSet() {
        return imageSet;
    }

    /** Set the image drawn at points (null to draw none). */
    public void setImage(Image image) {
        this.image = image;
        this.imageSet = true;
    }

    /** Get the text drawn at the first point (may be null). */
    public String getText() {
        return text;
    }

    /** Set the text drawn at the first point. */
    public void setText(String text) {
        this.text = text;
    }

    /** Get the pixel offset {dx, dy} of the text (null for no offset). */
    public Integer[] getPositionText() {
        return positionText;
    }

    /** Set the pixel offset {dx, dy} of the text. */
    public void setPositionText(Integer[] positionText) {
        this.positionText = positionText;
    }

    /** Get the frame of the coordinates (null for world coordinates). */
    public ReferenceFrame getReferenceFrame() {
        return referenceFrame;
    }

    /** Set the frame of the coordinates. */
    public void setReferenceFrame(ReferenceFrame referenceFrame) {
        this.referenceFrame = referenceFrame;
    }

    /** Get the elevation below which the geometry is cut off (NaN for none). */
    public double getValue() {
        return value;
    }

    /** Set the elevation below which the geometry is cut off. */
    public void setValue(double value) {
        this.value = value;
    }
}
