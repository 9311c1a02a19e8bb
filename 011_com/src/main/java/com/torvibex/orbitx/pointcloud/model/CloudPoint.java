package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A point of a point cloud: position, index, color, intensity, weight, selection flag and the
 * values of its extra attributes (parallel to its attribute array).
 */
public final class CloudPoint {

    /** Point index (object id). */
    private long index;

    private double x;
    private double y;
    private double z;

    /** Packed RGB color. */
    private int color;

    /** Return intensity. */
    private int intensity;

    /** Point weight. */
    private int weight;

    /** Selection flag. */
    private boolean selected;

    /** Attribute definitions (may be null). */
    private PointAttribute[] attributes;

    /** Attribute values, parallel to the attributes (may be null). */
    private AttributeValue[] values;

    /** Creates a point at the origin without attributes. */
    public CloudPoint() {
        this.weight = 1;
    }

    /** Creates a point with position, color and intensity. */
    public static CloudPoint create(int index, double x, double y, double z, int color, int intensity) {
        CloudPoint point = new CloudPoint();
        point.index = index;
        point.x = x;
        point.y = y;
        point.z = z;
        point.color = color;
        point.intensity = intensity;
        return point;
    }

    /** Creates a point with an empty value for each given attribute. */
    public static CloudPoint createWithAttributes(PointAttribute[] attributes) {
        CloudPoint point = new CloudPoint();
        AttributeValue[] values = new AttributeValue[attributes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = new AttributeValue();
        }
        point.setAttributes(attributes, values);
        return point;
    }

    /** Resets position, color, intensity, weight, selection and index; attribute values become empty. */
    public void clear() {
        index = 0;
        x = y = z = 0;
        color = 0;
        intensity = 0;
        weight = 1;
        selected = false;
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] = new AttributeValue();
            }
        }
    }

    /** A copy with copies of the attribute values. */
    public CloudPoint copy() {
        CloudPoint point = create(0, x, y, z, color, intensity);
        point.index = index;
        point.weight = weight;
        point.selected = selected;
        if (values != null) {
            AttributeValue[] copies = new AttributeValue[values.length];
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    copies[i] = new AttributeValue();
                    values[i].copyTo(copies[i]);
                }
            }
            point.setAttributes(attributes, copies);
        } else {
            point.attributes = attributes;
        }
        return point;
    }

    public long getIndex() { return index; }
    public void setIndex(long index) { this.index = index; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    public int getIntensity() { return intensity; }
    public void setIntensity(int intensity) { this.intensity = intensity; }

    public int getWeight() { return weight; }

    public boolean isSelected() { return selected; }

    /** The position as a new coordinate. */
    public Coord3dDouble getCoordinate() {
        return new Coord3dDouble(x, y, z);
    }

    /** The position as a new immutable point. */
    public OPoint3D getOPoint3D() {
        return new OPoint3D(x, y, z, false);
    }

    /** The 3D distance to another point. */
    public double getDistance(CloudPoint point) {
        double dx = point.x - x;
        double dy = point.y - y;
        double dz = point.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public PointAttribute[] getAttributes() { return attributes; }
    public AttributeValue[] getAttributeValues() { return values; }

    /** Sets the attribute definitions and their parallel values (kept as given). */
    public void setAttributes(PointAttribute[] attributes, AttributeValue[] values) {
        this.attributes = attributes;
        this.values = values;
    }

    /** The value at the given attribute index. */
    public AttributeValue getAttributeValue(int index) {
        return values[index];
    }

    /** The value of the attribute with the given name, or null. */
    public AttributeValue getNamedAttributeValue(String name) {
        int i = PointAttribute.indexOfName(attributes, name);
        if (i < 0 || values == null || i >= values.length) return null;
        return values[i];
    }

    @Override
    public String toString() {
        return "CloudPoint " + index + " (" + x + "," + y + "," + z + ")";
    }
}
