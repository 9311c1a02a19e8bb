package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * An oriented box in a coordinate reference system: a center (origin), three axis directions
 * and a half size along each axis. An axis may be infinite, for a slice without end; it then
 * reaches {@link #INFINITE_SIZE} from the center.
 * <p>
 * Corner i lies on the positive side of X when bit 0 of i is set, of Y with bit 1 and of Z with
 * bit 2. Sides: 0 back (+Y), 1 left (-X), 2 right (+X), 3 front (-Y), 4 bottom (-Z), 5 top (+Z); the
 * bottom ring starts at the corner of least X and most Y (2, 3, 1, 0).
 * Reference points: 0-7 the corners, 8-11 the centers of the ribs along X, 12-15 along Y, 16-19
 * along Z (each group ordered as the corners of the two other axes), 20-25 the centers of the
 * sides.
 */
public final class SpatialBox implements I_DataObject {
    /** Half size used for an infinite axis. */
    private static final double INFINITE_SIZE = 1.0e6;
    /* The corners of each side, in ring order. */
    private static final int[][] SIDES = {{2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 1, 0}, {4, 5, 7, 6}};
    /* The corners of each rib. */
    private static final int[][] RIBS = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    private static final DataPropertyDefinition crsProperty = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition frameProperty = new DataPropertyDefinition("Frame", "f", "10", true);
    private static final DataPropertyDefinition infiniteProperty = new DataPropertyDefinition("Infinite", "i", "10", true);
    private static final DataPropertyDefinition[] propertyDefinitions = {crsProperty, frameProperty, infiniteProperty};

    private String crs;
    private OPoint3D origin;
    private OPoint3D directionX = new OPoint3D(1, 0, 0, false);
    private OPoint3D directionY = new OPoint3D(0, 1, 0, false);
    private OPoint3D directionZ = new OPoint3D(0, 0, 1, false);
    private double sizeX;
    private double sizeY;
    private double sizeZ;
    private boolean sizeXInfinite;
    private boolean sizeYInfinite;

    /**
     * @param crs the coordinate reference system code
     * @param origin the center
     * @param sizeX half the size along X
     * @param sizeY half the size along Y
     * @param sizeZ half the size along Z
     */
    public SpatialBox(String crs, OPoint3D origin, double sizeX, double sizeY, double sizeZ) {
        this.crs = crs;
        this.origin = origin.copy(false);
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    /** Creates a box filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new SpatialBox(null, OPoint3D.ZERO, 0, 0, 0));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == crsProperty) {
            setter.setString(crs);
        } else if (definition == frameProperty) {
            OPoint3D[] points = {origin, directionX, directionY, directionZ};
            Object[] values = new Object[15];
            for (int i = 0; i < 4; i++) {
                values[3 * i] = Double.valueOf(points[i].getX());
                values[3 * i + 1] = Double.valueOf(points[i].getY());
                values[3 * i + 2] = Double.valueOf(points[i].getZ());
            }
            values[12] = Double.valueOf(sizeX);
            values[13] = Double.valueOf(sizeY);
            values[14] = Double.valueOf(sizeZ);
            setter.setVariants(values);
        } else if (definition == infiniteProperty) {
            setter.setVariants(new Object[] {Boolean.valueOf(sizeXInfinite), Boolean.valueOf(sizeYInfinite)});
        } else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == crsProperty) {
            crs = getter.getString();
        } else if (definition == frameProperty) {
            Object[] v = getter.getVariants();
            if (v == null || v.length != 15)
                throw new InvalidPropertyValueException(definition, "SpatialBox : The frame needs 15 values");
            double[] d = new double[15];
            for (int i = 0; i < 15; i++)
                d[i] = ((Number)v[i]).doubleValue();
            origin = new OPoint3D(d[0], d[1], d[2], false);
            directionX = new OPoint3D(d[3], d[4], d[5], false);
            directionY = new OPoint3D(d[6], d[7], d[8], false);
            directionZ = new OPoint3D(d[9], d[10], d[11], false);
            sizeX = d[12];
            sizeY = d[13];
            sizeZ = d[14];
        } else if (definition == infiniteProperty) {
            Object[] v = getter.getVariants();
            if (v == null || v.length != 2)
                throw new InvalidPropertyValueException(definition, "SpatialBox : The infinite flags need 2 values");
            sizeXInfinite = ((Boolean)v[0]).booleanValue();
            sizeYInfinite = ((Boolean)v[1]).booleanValue();
        } else
            throw new PropertyNotFoundException(definition);
    }

    /** @return a copy */
    public SpatialBox copy() {
        SpatialBox box = new SpatialBox(crs, origin, sizeX, sizeY, sizeZ);
        box.directionX = directionX;
        box.directionY = directionY;
        box.directionZ = directionZ;
        box.sizeXInfinite = sizeXInfinite;
        box.sizeYInfinite = sizeYInfinite;
        return box;
    }

    /** @return the coordinate reference system code */
    public String getCRS() {
        return crs;
    }

    /** @return the center */
    public OPoint3D getOrigin() {
        return origin;
    }

    /** @param origin the new center */
    public void setOrigin(OPoint3D origin) {
        this.origin = origin.copy(false);
    }

    /** @return the center, as a point that may be changed */
    public OPoint3D getBoxCenterPoint() {
        return origin.copy(true);
    }

    /** @return the direction of the Z axis */
    public OPoint3D getDirectionZ() {
        return directionZ;
    }

    /**
     * Sets the axis directions; they are normalized.
     * @param x the X direction
     * @param y the Y direction
     * @param z the Z direction
     */
    public void setDirections(OPoint3D x, OPoint3D y, OPoint3D z) {
        directionX = x.copy(true).normalize().asImmutable();
        directionY = y.copy(true).normalize().asImmutable();
        directionZ = z.copy(true).normalize().asImmutable();
    }

    public double getSizeX() { return sizeX; }
    public double getSizeY() { return sizeY; }
    public double getSizeZ() { return sizeZ; }
    public void setSizeX(double sizeX) { this.sizeX = sizeX; }
    public void setSizeY(double sizeY) { this.sizeY = sizeY; }
    public void setSizeZ(double sizeZ) { this.sizeZ = sizeZ; }

    /** @param infinite true for a box without end along X */
    public void setSizeXInfinite(boolean infinite) {
        this.sizeXInfinite = infinite;
    }

    /** @param infinite true for a box without end along Y */
    public void setSizeYInfinite(boolean infinite) {
        this.sizeYInfinite = infinite;
    }

    /* The point at given multiples of the half sizes along the axes. */
    private OPoint3D point(double fx, double fy, double fz) {
        double sx = sizeXInfinite ? INFINITE_SIZE : sizeX;
        double sy = sizeYInfinite ? INFINITE_SIZE : sizeY;
        return origin.copy(true)._addScaled(directionX, fx * sx)._addScaled(directionY, fy * sy)._addScaled(directionZ, fz * sizeZ);
    }

    /** @return corner i, see the class description */
    private OPoint3D corner(int i) {
        return point((i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1);
    }

    /**
     * @param index 0-25, see the class description
     * @return a reference point of the box, or null for another index
     */
    public OPoint3D getRibCenterPoint(int index) {
        if (index < 0 || index > 25)
            return null;
        if (index < 8)
            return corner(index);
        if (index < 20) {
            int[] rib = RIBS[index - 8];
            return OPoint3D.getAverage2(corner(rib[0]), corner(rib[1]));
        }
        int[] side = SIDES[index - 20];
        return OPoint3D.getAverage2(corner(side[0]), corner(side[2]));
    }

    /** @return the corners of a side, closed, as a part in 3D */
    public SPart getSide(int index) {
        Coordinate[] ring = new Coordinate[4];
        for (int i = 0; i < 4; i++)
            ring[i] = corner(SIDES[index][i]).getCoordinate();
        return SPart.fromCoordinates(ring, true);
    }

    /** @return the eight corners as points */
    public SpatialPoint getSpatialPoint() {
        Coordinate[] corners = new Coordinate[8];
        for (int i = 0; i < 8; i++)
            corners[i] = corner(i).getCoordinate();
        return new SpatialPoint(CoordinateModel.CM_3D, corners);
    }

    /** @return each corner as a point */
    public ArrayList<SpatialPoint> getSpatialPoints() {
        ArrayList<SpatialPoint> points = new ArrayList<SpatialPoint>();
        for (int i = 0; i < 8; i++)
            points.add(SpatialPoint.create(CoordinateModel.CM_3D, corner(i).getCoordinate()));
        return points;
    }

    /** @return the twelve ribs as the parts of one line */
    public SpatialLine getSpatialLine() {
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (int[] rib : RIBS)
            path.addPart(SPart.fromCoordinates(new Coordinate[] {corner(rib[0]).getCoordinate(), corner(rib[1]).getCoordinate()}, false));
        return new SpatialLine(path);
    }

    /** @return each rib as a line */
    public ArrayList<SpatialLine> getSpatialLines() {
        ArrayList<SpatialLine> lines = new ArrayList<SpatialLine>();
        for (int[] rib : RIBS)
            lines.add(new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
                    new Coordinate[] {corner(rib[0]).getCoordinate(), corner(rib[1]).getCoordinate()}, false))));
        return lines;
    }

    /** @return the bottom side as an area */
    public SpatialArea getSpatialArea() {
        return new SpatialArea(SPath.fromPart(getSide(4)));
    }

    /** @return each side as an area */
    public ArrayList<SpatialArea> getSpatialAreas() {
        ArrayList<SpatialArea> areas = new ArrayList<SpatialArea>();
        for (int i = 0; i < 6; i++)
            areas.add(new SpatialArea(SPath.fromPart(getSide(i))));
        return areas;
    }

    /** @return the six sides, each a path, for filling */
    public SPath[] getFillBoxPaths() {
        SPath[] paths = new SPath[6];
        for (int i = 0; i < 6; i++)
            paths[i] = SPath.fromPart(getSide(i));
        return paths;
    }

    /**
     * @param targetCRS the target system code
     * @return the box in another coordinate reference system: the center and the ends of the
     *         axes are transformed, and the directions and sizes follow them
     */
    public SpatialBox transformToCRS(String targetCRS) {
        OPoint3D o = CRSTransform.transformPoint(origin, crs, targetCRS);
        OPoint3D x = CRSTransform.transformPoint(point(1, 0, 0), crs, targetCRS).subtract(o);
        OPoint3D y = CRSTransform.transformPoint(point(0, 1, 0), crs, targetCRS).subtract(o);
        OPoint3D z = CRSTransform.transformPoint(point(0, 0, 1), crs, targetCRS).subtract(o);
        SpatialBox box = new SpatialBox(targetCRS, o, sizeXInfinite ? sizeX : x.getLength(), sizeYInfinite ? sizeY : y.getLength(), z.getLength());
        box.setDirections(x, y, z);
        box.sizeXInfinite = sizeXInfinite;
        box.sizeYInfinite = sizeYInfinite;
        return box;
    }

    // Drawing

    /* Projects the corners; null when one cannot be projected. */
    private Point2D[] project(ViewProjection projection) {
        Point2D[] pixels = new Point2D[8];
        OPoint3D pixel = OPoint3D.create();
        for (int i = 0; i < 8; i++) {
            if (!projection.worldToPixel(corner(i), pixel))
                return null;
            pixels[i] = new Point2D.Double(pixel.getX(), pixel.getY());
        }
        return pixels;
    }

    /* Fills sides and draws their outlines on projected corners. */
    private static void drawSides(Graphics2D graphics, Point2D[] corners, int[] sides, Color fillColor, double fillOpacity,
            Color lineColor, double lineWidth, double lineOpacity) {
        Composite composite = graphics.getComposite();
        Stroke stroke = graphics.getStroke();
        Color color = graphics.getColor();
        for (int s : sides) {
            Path2D.Double path = new Path2D.Double();
            for (int i = 0; i < 4; i++) {
                Point2D p = corners[SIDES[s][i]];
                if (i == 0)
                    path.moveTo(p.getX(), p.getY());
                else
                    path.lineTo(p.getX(), p.getY());
            }
            path.closePath();
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)clamp(fillOpacity)));
            graphics.setColor(fillColor);
            graphics.fill(path);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)clamp(lineOpacity)));
            graphics.setColor(lineColor);
            graphics.setStroke(new BasicStroke((float)lineWidth));
            graphics.draw(path);
        }
        graphics.setComposite(composite);
        graphics.setStroke(stroke);
        graphics.setColor(color);
    }

    private static double clamp(double opacity) {
        return Math.max(0, Math.min(1, opacity));
    }

    private static final int[] ALL_SIDES = {0, 1, 2, 3, 4, 5};

    /**
     * Draws the box in a 3D view: its sides filled, then outlined.
     * @param graphics the graphics of the view
     * @param viewBuffer the view buffer, giving the projection
     * @param fillColor the fill color
     * @param fillOpacity the opacity of the fill, 0 to 1
     * @param lineColor the outline color
     * @param lineWidth the outline width in pixels
     * @param lineOpacity the opacity of the outline, 0 to 1
     */
    public void draw(Graphics2D graphics, ViewBuffer viewBuffer, Color fillColor, double fillOpacity, Color lineColor,
            double lineWidth, double lineOpacity) {
        drawFillBox(graphics, viewBuffer.getProjection(), fillColor, fillOpacity, lineColor, lineWidth, lineOpacity);
    }

    /** Draws some sides of the box (see the class description) in a 3D view. */
    public void drawSlices(int[] sides, Graphics2D graphics, ViewBuffer viewBuffer, Color fillColor, double fillOpacity, Color lineColor,
            double lineWidth, double lineOpacity) {
        Point2D[] corners = project(viewBuffer.getProjection());
        if (corners != null)
            drawSides(graphics, corners, sides, fillColor, fillOpacity, lineColor, lineWidth, lineOpacity);
    }

    /** Draws the plane through the center perpendicular to Z, in a 3D view. */
    public void drawCenterPlane(Graphics2D graphics, ViewBuffer viewBuffer, Color fillColor, double fillOpacity, Color lineColor,
            double lineWidth, double lineOpacity) {
        SpatialBox plane = copy();
        plane.sizeZ = 0;
        plane.drawSlices(new int[] {4}, graphics, viewBuffer, fillColor, fillOpacity, lineColor, lineWidth, lineOpacity);
    }

    /** Draws the box, all sides filled and outlined, with a projection. */
    public void drawFillBox(Graphics2D graphics, ViewProjection projection, Color fillColor, double fillOpacity, Color lineColor,
            double lineWidth, double lineOpacity) {
        Point2D[] corners = project(projection);
        if (corners != null)
            drawSides(graphics, corners, ALL_SIDES, fillColor, fillOpacity, lineColor, lineWidth, lineOpacity);
    }

    /** Draws the footprint of the box on a 2D map: its sides seen from above, in device pixels. */
    public void drawOnMap2D(Graphics2D graphics, ViewDefinition view, Color fillColor, double fillOpacity, Color lineColor,
            double lineWidth, double lineOpacity) {
        SpatialBox box = view.getCRS() == null || view.getCRS().equals(crs) ? this : transformToCRS(view.getCRS());
        AffineTransform toDevice = view.getWorkSet().getSystemToDeviceTransform();
        Point2D[] corners = new Point2D[8];
        for (int i = 0; i < 8; i++) {
            OPoint3D c = box.corner(i);
            corners[i] = toDevice.transform(new Point2D.Double(c.getX(), c.getY()), null);
        }
        drawSides(graphics, corners, ALL_SIDES, fillColor, fillOpacity, lineColor, lineWidth, lineOpacity);
    }

    @Override
    public String toString() {
        return "[SpatialBox:crs=" + crs + ",origin=" + origin + ",size=" + sizeX + "," + sizeY + "," + sizeZ + "]";
    }
}
