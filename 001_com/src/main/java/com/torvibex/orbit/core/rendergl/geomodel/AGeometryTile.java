package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.geom.OPoint3D;

import java.awt.geom.Point2D;

/**
 * A tile of a geometry model: an XY rectangle in a CRS onto which textures are drawn, with the
 * height range of its height texture once known.
 */
public abstract class AGeometryTile {

    private final String crs;
    private final OPoint3D tileMin;
    private final OPoint3D tileMax;
    private final AGeometryTile parent;
    /** The height range (x min, y max), null until known. */
    private Point2D.Double heightRange;

    /**
     * Create a tile.
     * @param crs The CRS
     * @param tileMin The minimum corner
     * @param tileMax The maximum corner
     * @param parent The parent tile, or null
     */
    protected AGeometryTile(String crs, OPoint3D tileMin, OPoint3D tileMax, AGeometryTile parent) {
        this.crs = crs;
        this.tileMin = tileMin;
        this.tileMax = tileMax;
        this.parent = parent;
    }

    /** Get the CRS. */
    public final String getCRS() {
        return crs;
    }

    /** Get the minimum corner. */
    public final OPoint3D getTileMin() {
        return tileMin;
    }

    /** Get the maximum corner. */
    public final OPoint3D getTileMax() {
        return tileMax;
    }

    /** Get the parent tile, or null. */
    public final AGeometryTile getParent() {
        return parent;
    }

    /** Get the center. */
    public final OPoint3D getTileCenter() {
        OPoint3D center = OPoint3D.create();
        center.setX(0.5 * (tileMin.getX() + tileMax.getX()));
        center.setY(0.5 * (tileMin.getY() + tileMax.getY()));
        center.setZ(0.5 * (tileMin.getZ() + tileMax.getZ()));
        return center;
    }

    /**
     * Get the height range (x min, y max), or null when unknown.
     * @param inherited Whether to take the range of the nearest parent that knows it
     */
    public final Point2D.Double getHeightRange(boolean inherited) {
        if (heightRange != null || !inherited || parent == null)
            return heightRange;
        return parent.getHeightRange(true);
    }

    /** Set the height range (x min, y max). */
    public final void setHeightRange(Point2D.Double heightRange) {
        this.heightRange = heightRange;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + tileMin.getX() + "," + tileMin.getY() + " - " + tileMax.getX() + "," + tileMax.getY() + "]";
    }
}
