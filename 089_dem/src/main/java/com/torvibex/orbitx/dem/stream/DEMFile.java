package com.torvibex.orbitx.dem.stream;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A DEM read from its raster file on demand, level by level. Samples sit at whole raster pixel
 * positions; between them heights are interpolated bilinearly.
 */
public final class DEMFile extends DEM {
    /** Steps per pixel of the ray march. */
    private static final double RAY_STEPS_PER_PIXEL = 2.0;
    /** Bisection steps that refine a ray crossing. */
    private static final int RAY_REFINE_STEPS = 30;

    private final TiledImageSet imageSet;
    private final DEMLevel[] levels;

    /**
     * @param imageSet The opened image set of the height raster.
     * @param crs The CRS of the DEM.
     * @param geoTransform Raster pixel to world.
     * @param invalidSample The sample that marks a missing height.
     * @param minMax The lowest (x) and highest (y) sample.
     * @param groundHeight The ground height.
     */
    public DEMFile(TiledImageSet imageSet, String crs, AffineTransform geoTransform, float invalidSample, Point2D.Double minMax, double groundHeight) {
        super(imageSet.getTiledImage(0).getWidth(), imageSet.getTiledImage(0).getHeight(), null, null, minMax.x, minMax.y, invalidSample, groundHeight, crs, geoTransform);
        this.imageSet = imageSet;
        this.levels = new DEMLevel[imageSet.getTiledImageCount()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new DEMLevel(imageSet, i, invalidSample);
        }
    }

    public int getLevelCount() {
        return levels.length;
    }

    /**
     * @param index The level, 0 the full resolution.
     */
    public DEMLevel getLevel(int index) {
        return levels[index];
    }

    @Override
    public void close() {
        for (DEMLevel level : levels) {
            level.close();
        }
        try {
            imageSet.closeFile();
        }
        catch (Exception e) {
            Message.printError("DEMFile", e, "Error while closing the DEM raster");
        }
    }

    /**
     * Gives the full-resolution height at a coordinate: bilinear with interpolate, else the
     * nearest sample. Returns false for a point outside the raster or an invalid sample.
     */
    @Override
    public boolean getHeightValue(CRSCoordinate coord, MDouble pHeight, boolean interpolate) {
        if ((coord == null) || (crs == null)) return false;
        try {
            if (!crs.equals(coord.getCRS())) {
                coord = coord.transformTo(crs);
            }
            final Point2D.Double p = new Point2D.Double(coord.getCoordinate().getX(), coord.getCoordinate().getY());
            geoTransformInverse.transform(p, p);
            final double h;
            if (interpolate) {
                h = getLevelHeight(levels[0], p.x, p.y);
            }
            else {
                final int x = (int) Math.floor(p.x + 0.5), y = (int) Math.floor(p.y + 0.5);
                h = isInsideRaster(x, y) ? levels[0].getSample(x, y) : Double.NaN;
            }
            if (!isValidHeight(h)) return false;
            pHeight.set(h);
            return true;
        }
        catch (Exception e) {
            Message.printError("DEMFile", e, "Error while reading the height at " + coord);
            return false;
        }
    }

    /**
     * Marches along the ray at half-pixel steps of a level, and refines the first step where
     * the ray passes below the surface. Without exact, the coarsest level is used.
     */
    @Override
    public OPoint3D getRayIntersectionPoint(String crs, OLine3D coordLine, boolean exact) {
        try {
            // Into raster space (level-0 pixels and heights)
            final Coord3dDouble cp = new Coord3dDouble(0, 0, 0), ch = new Coord3dDouble(0, 0, 0);
            final CRSTransform toDEM = new CRSTransform(crs, getCRS());
            final OPoint3D p0 = OPoint3D.create(), p1 = OPoint3D.create();
            a(toDEM, getInverseGeoTransform(), coordLine.getPoint0(), p0, cp, ch);
            a(toDEM, getInverseGeoTransform(), coordLine.getPoint1(), p1, cp, ch);
            final OLine3D line = new OLine3D(p0, p1, false);

            // Clip the ray to the box of the samples and heights
            final OBounds3D box = new OBounds3D();
            box.addXYZ(0, 0, min);
            box.addXYZ(width - 1, height - 1, max);
            final double[] range = { 0.0, Double.POSITIVE_INFINITY };
            if (!box.getIntersectionTo(line, range)) return null;

            final DEMLevel level = exact ? levels[0] : levels[levels.length - 1];
            final double scaleX = (double) level.getWidth() / width, scaleY = (double) level.getHeight() / height;
            final double pixels = Math.hypot((p1.getX() - p0.getX()) * scaleX, (p1.getY() - p0.getY()) * scaleY) * (range[1] - range[0]);
            final int steps = (int) Math.ceil(pixels * RAY_STEPS_PER_PIXEL) + 1;
            final OPoint3D p = OPoint3D.create();
            double previousT = Double.NaN;
            for (int i = 0; i <= steps; i++) {
                final double t = range[0] + (range[1] - range[0]) * i / steps;
                final double above = getHeightAbove(line, t, level, scaleX, scaleY, p);
                if (Double.isNaN(above)) {
                    previousT = Double.NaN;
                    continue;
                }
                if (above <= 0.0) {
                    double t1 = t;
                    if (!Double.isNaN(previousT)) {
                        // The crossing lies between the previous step (above) and this one
                        double t0 = previousT;
                        for (int k = 0; k < RAY_REFINE_STEPS; k++) {
                            final double tm = 0.5 * (t0 + t1);
                            final double am = getHeightAbove(line, tm, level, scaleX, scaleY, p);
                            if (Double.isNaN(am) || (am > 0.0)) t0 = tm;
                            else t1 = tm;
                        }
                    }
                    line.getPointTo(t1, p);
                    return toWorld(p, crs, cp, ch);
                }
                previousT = t;
            }
            return null;
        }
        catch (Exception e) {
            Message.printError("DEMFile", e, "Error while intersecting the DEM with " + coordLine);
            return null;
        }
    }

    /**
     * @return The height of the ray point at t above the level surface, or NaN without a valid
     *         height there.
     */
    private double getHeightAbove(OLine3D line, double t, DEMLevel level, double scaleX, double scaleY, OPoint3D p) throws Exception {
        line.getPointTo(t, p);
        final double h = getLevelHeight(level, p.getX() * scaleX, p.getY() * scaleY);
        if (!isValidHeight(h)) return Double.NaN;
        return p.getZ() - h;
    }

    /**
     * Interpolates the samples of a level bilinearly; on the last column or row the sample
     * itself is used.
     *
     * @return The height, or NaN outside the level or next to an invalid sample.
     */
    private double getLevelHeight(DEMLevel level, double x, double y) throws Exception {
        final int w = level.getWidth(), h = level.getHeight();
        if ((x < 0) || (y < 0) || (x > w - 1) || (y > h - 1)) return Double.NaN;
        final int x0 = Math.min((int) Math.floor(x), w - 1), y0 = Math.min((int) Math.floor(y), h - 1);
        final int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        final double fx = x - x0, fy = y - y0;
        final double h00 = level.getSample(x0, y0), h10 = level.getSample(x1, y0);
        final double h01 = level.getSample(x0, y1), h11 = level.getSample(x1, y1);
        if (!isValidHeight(h00) || !isValidHeight(h10) || !isValidHeight(h01) || !isValidHeight(h11)) return Double.NaN;
        return (1 - fx) * (1 - fy) * h00 + fx * (1 - fy) * h10 + fx * fy * h11 + (1 - fx) * fy * h01;
    }

    /**
     * Moves a raster point back to a world point in a CRS.
     */
    private OPoint3D toWorld(OPoint3D p, String targetCRS, Coord3dDouble cp, Coord3dDouble ch) {
        final Point2D.Double w = new Point2D.Double(p.getX(), p.getY());
        geoTransform.transform(w, w);
        cp.setX(w.x);
        cp.setY(w.y);
        cp.setZ(p.getZ());
        new CRSTransform(getCRS(), targetCRS).transformTo(cp, ch);
        return new OPoint3D(ch.getX(), ch.getY(), ch.getZ(), false);
    }
}
