package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;

import java.awt.Color;

/**
 * A volume whose points are drawn in a highlight color. Type 1 is a cylinder of a radius around the
 * segment from point 0 to point 1.
 */
public final class HighlightVolume {

    private final int id;
    private final int type;
    private Color color;
    private double radius;
    private CRSCoordinate point0;
    private CRSCoordinate point1;
    private String label;
    private boolean obstruction;

    private HighlightVolume(int id, int type, Color color, double radius, CRSCoordinate point0, CRSCoordinate point1) {
        this.id = id;
        this.type = type;
        this.color = color;
        this.radius = radius;
        this.point0 = point0;
        this.point1 = point1;
    }

    /** Creates a cylinder volume (type 1) around the segment from point0 to point1. */
    public static HighlightVolume createCylinder(int id, Color color, double radius, CRSCoordinate point0, CRSCoordinate point1) {
        return new HighlightVolume(id, 1, color, radius, point0, point1);
    }

    public int getId() { return id; }

    /** The volume type (1 cylinder). */
    public int getType() { return type; }

    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }

    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }

    public CRSCoordinate getPoint0() { return point0; }
    public void setPoint0(CRSCoordinate point0) { this.point0 = point0; }

    public CRSCoordinate getPoint1() { return point1; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    /** True if something obstructs the volume. */
    public boolean hasObstruction() { return obstruction; }
    public void setHasObstruction(boolean obstruction) { this.obstruction = obstruction; }
}
