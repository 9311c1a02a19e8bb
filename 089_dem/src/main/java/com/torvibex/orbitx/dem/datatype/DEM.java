package com.torvibex.orbitx.dem.datatype;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.tool.height.HeightModel;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/*****************************************************************************************************************/
/*                                 DEM                                                                           */
/*****************************************************************************************************************/

/**
 * An elevation model: a raster of heights placed in a CRS by a geo transform (raster pixel to
 * world). A sample is invalid when it equals the invalid sample value or lies outside the valid
 * height range.
 */
public abstract class DEM extends HeightModel {
    /** Raster size in pixels. */
    protected final int width, height;
    /** Valid height range; a null bound is not checked. */
    protected final Double validMin, validMax;
    /** Lowest and highest valid sample. */
    protected final double min, max;
    /** The sample value that marks a missing height. */
    protected final float invalidSample;
    /** The height of the ground, the bottom of the cells for ray intersections. */
    protected final double groundHeight;
    /** The CRS of the world coordinates. */
    protected final String crs;
    /** Raster pixel to world, and its inverse. */
    protected final AffineTransform geoTransform, geoTransformInverse;

    /**
     * Creates a DEM.
     *
     * @throws RuntimeException if the geo transform is missing or cannot be inverted
     */
    protected DEM(int width, int height, Double validMin, Double validMax, double min, double max, float invalidSample, double groundHeight, String crs, AffineTransform geoTransform) {
        this.width = width;
        this.height = height;
        this.validMin = validMin;
        this.validMax = validMax;
        this.min = min;
        this.max = max;
        this.invalidSample = invalidSample;
        this.groundHeight = groundHeight;
        this.crs = crs;
        if (geoTransform == null) {
            throw new RuntimeException("DEM : The height raster has no georeference");
        }
        this.geoTransform = geoTransform;
        try {
            this.geoTransformInverse = geoTransform.createInverse();
        }
        catch (NoninvertibleTransformException e) {
            throw new RuntimeException("DEM : The geo transform " + geoTransform + " cannot be inverted", e);
        }
    }

    /**
     * Releases the resources of the DEM.
     */
    public abstract void close();

    /**
     * Gives the height at a coordinate.
     *
     * @param coord The coordinate, moved into the DEM CRS when needed.
     * @param pHeight Receives the height.
     * @param interpolate True to interpolate between samples, where the DEM supports it.
     * @return False when there is no valid height at the coordinate.
     */
    public abstract boolean getHeightValue(CRSCoordinate coord, MDouble pHeight, boolean interpolate);

    /**
     * Intersects a ray with the DEM.
     *
     * @param crs The CRS of the ray and of the result.
     * @param coordLine The ray, from its first point through its second point.
     * @param exact True for the full resolution, where the DEM supports a coarser search.
     * @return The first intersection point, or null.
     */
    public abstract OPoint3D getRayIntersectionPoint(String crs, OLine3D coordLine, boolean exact);

    /**
     * Intersects a ray with the DEM at full resolution.
     *
     * @return The first intersection point in the CRS of the ray, or null.
     */
    public final OPoint3D getRayIntersection(String crs, OLine3D coordLine) {
        return getRayIntersectionPoint(crs, coordLine, true);
    }

    public final String getCRS() {
        return crs;
    }

    /**
     * @return The raster pixel to world transform (the object itself).
     */
    public final AffineTransform getGeoTransform() {
        return geoTransform;
    }

    /**
     * @return The world to raster pixel transform (the object itself).
     */
    public final AffineTransform getInverseGeoTransform() {
        return geoTransformInverse;
    }

    public final int getRasterWidth() {
        return width;
    }

    public final int getRasterHeight() {
        return height;
    }

    /**
     * @return The lowest valid sample.
     */
    public final double getMin() {
        return min;
    }

    /**
     * @return True when the pixel lies inside the raster.
     */
    public final boolean isInsideRaster(int x, int y) {
        return (x >= 0) && (y >= 0) && (x < width) && (y < height);
    }

    /**
     * @return True when a height is not the invalid sample and lies inside the valid range.
     */
    public final boolean isValidHeight(double h) {
        if (h == invalidSample) return false;
        if (Double.isNaN(h)) return false;
        if ((validMin != null) && (h < validMin)) return false;
        if ((validMax != null) && (h > validMax)) return false;
        return true;
    }

    /**
     * Moves a point into raster space: first into the DEM CRS, then through the inverse geo
     * transform. Z is kept as a height.
     *
     * @param demCRSTransform From the point CRS to the DEM CRS.
     * @param geoTransformInverse World to raster pixel.
     * @param opIn The point.
     * @param opOut Receives the raster point (may be the same object when mutable).
     * @param cp Scratch coordinate.
     * @param ch Scratch coordinate.
     */
    protected static void a(CRSTransform demCRSTransform, AffineTransform geoTransformInverse, OPoint3D opIn, OPoint3D opOut, Coord3dDouble cp, Coord3dDouble ch) {
        // We first apply the CRS transform
        cp.setX(opIn.getX());
        cp.setY(opIn.getY());
        cp.setZ(opIn.getZ());
        demCRSTransform.transformTo(cp, ch);

        // We then apply the inverse geo transform
        final double x = geoTransformInverse.getScaleX() * ch.getX() + geoTransformInverse.getShearX() * ch.getY() + geoTransformInverse.getTranslateX();
        final double y = geoTransformInverse.getShearY() * ch.getX() + geoTransformInverse.getScaleY() * ch.getY() + geoTransformInverse.getTranslateY();
        opOut.setXYZ(x, y, ch.getZ());
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ":" + width + "x" + height + ",crs=" + crs + ",min=" + min + ",max=" + max + "]";
    }
}
