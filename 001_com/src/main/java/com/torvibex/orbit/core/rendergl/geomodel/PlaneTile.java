package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.geom.OPoint3D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A tile of a plane model, at a height.
 */
public final class PlaneTile extends AGeometryTile {

    private final PlaneModel planeModel;
    private final int level;
    private final int tileX;
    private final int tileY;

    /**
     * Create the tile of a plane model.
     * @param planeModel The plane model
     * @param level The plane level
     * @param tileX The tile column
     * @param tileY The tile row
     * @param z The height of the plane
     * @param parent The parent tile, or null
     */
    public PlaneTile(PlaneModel planeModel, int level, int tileX, int tileY, double z, PlaneTile parent) {
        super(planeModel.getCRS(), corner(planeModel, level, tileX, tileY, z, true), corner(planeModel, level, tileX, tileY, z, false), parent);
        this.planeModel = planeModel;
        this.level = level;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    private static OPoint3D corner(PlaneModel planeModel, int level, int tileX, int tileY, double z, boolean min) {
        AffineTransform transform = planeModel.getLevelTileTransform(level);
        Point2D.Double a = new Point2D.Double(tileX, tileY), b = new Point2D.Double(tileX + 1, tileY + 1);
        transform.transform(a, a);
        transform.transform(b, b);
        OPoint3D p = OPoint3D.create();
        p.setX(min ? Math.min(a.x, b.x) : Math.max(a.x, b.x));
        p.setY(min ? Math.min(a.y, b.y) : Math.max(a.y, b.y));
        p.setZ(z);
        return p;
    }

    /** Get the plane model. */
    public PlaneModel getPlaneModel() {
        return planeModel;
    }

    /** Get the plane level. */
    public int getLevel() {
        return level;
    }

    /** Get the tile column. */
    public int getTileX() {
        return tileX;
    }

    /** Get the tile row. */
    public int getTileY() {
        return tileY;
    }

    /**
     * Get the texture image level that matches the plane level (plane levels run opposite to image
     * levels).
     */
    public int getStartLevel() {
        return planeModel.getLevelCount() - 1 - level;
    }
}
