/*
 * Models one cross section: a four-corner outline stored in a metric CRS at one centre height, a
 * base line from a left point to a right point, and an optional ProfileObject carrying cloud
 * points. Heights are set in order. calculateHeight pads the cloud's Z range by a tenth at each
 * end. setSliceHeight then picks an offset as a percentage of that range. calculateHeights turns
 * the offset plus a slider width into the minimum/maximum window that betweenHeight tests.
 * Coordinates go through ControlPanel.transformCoordinate whenever a caller's CRS differs, and
 * inside hit-tests a mouse position against the outline in a 3D or a 2D view.
 */
package com.torvibex.app.ext.cross_sections.models;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public final class Section {
    /**
     * Codes for the type field; only SECTION_RANDOM is ever checked, by isTypeRandom.
     */
    public static final int SECTION_ALONG_PATH = 0;
    public static final int SECTION_RANDOM = 1;

    private int type;
    private int number;
    /**
     * CRS code of every stored coordinate below; the getters that take a CRS code convert from
     * this one.
     */
    private String metricCRS;
    /**
     * Only the Z of this coordinate is read or written; it is the height at which the four view
     * corners are placed in 3D.
     */
    private Coord3dDouble zCenterCoordinate;
    private Coord2dDouble coordLeft;  // coordinates of the left point on the path
    private Coord2dDouble coordRight;  // coordinates of the right point on the path
    /**
     * The four outline corners in metricCRS; inside joins them in order 1-2-3-4 and closes the
     * shape, so changing their order changes the shape being tested.
     */
    private Coord2dDouble viewCoord1;
    private Coord2dDouble viewCoord2;
    private Coord2dDouble viewCoord3;
    private Coord2dDouble viewCoord4;
    /**
     * Length and thickness are kept exactly as passed to the constructor; nothing here derives
     * them from the corners.
     */
    private double length;
    private double thickness;
    /**
     * Null until setProfileObject is called; every method here that reads its contents checks for
     * null first.
     */
    private ProfileObject profileObject;

    /**
     * Cloud Z range after calculateHeight widens it by the margin; setSliceHeight and
     * calculateHeights read these values, so calculateHeight has to run first for them to reflect
     * the current points.
     */
    private double cloudMinHeight;
    private double cloudMaxHeight;
    /**
     * Offset above cloudMinHeight where the height window starts; it is 0.0 until set and again
     * after clearSliceHeight.
     */
    private double sliceHeight;
    /**
     * Height window computed by calculateHeights, then used by betweenHeight and
     * getDifferenceHeight.
     */
    private double minimumHeight;
    private double maximumHeight;


    /**
     * Keeps the given coordinate objects as they are, and leaves profileObject null and every
     * height field 0.0 until the height methods run.
     */
    public Section(int type, int number, String metricCRS, Coord3dDouble zCenterCoordinate, Coord2dDouble coordLeft, Coord2dDouble coordRight, Coord2dDouble vCoord1, Coord2dDouble vCoord2, Coord2dDouble vCoord3, Coord2dDouble vCoord4, double length, double thickness) {
        this.type = type;
        this.number = number;
        this.metricCRS = metricCRS;
        this.zCenterCoordinate = zCenterCoordinate;
        this.coordLeft = coordLeft;
        this.coordRight = coordRight;
        this.viewCoord1 = vCoord1;
        this.viewCoord2 = vCoord2;
        this.viewCoord3 = vCoord3;
        this.viewCoord4 = vCoord4;
        this.length = length;
        this.thickness = thickness;
    }

    public final ProfileObject getProfileObject() {
        return this.profileObject;
    }

    public final void setProfileObject(ProfileObject profileObject) {
        this.profileObject = profileObject;
    }

    /**
     * False when no ProfileObject is attached, and also when its selection file name was never set
     * or was set to null.
     */
    public final boolean hasSelectionFile() {
        if (this.profileObject == null) {
            return false;
        } else if (this.profileObject.getSelectionOpsFileName() != null) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as hasSelectionFile, applied to the profile file name.
     */
    public final boolean hasProfileFile() {
        if (this.profileObject == null) {
            return false;
        } else if (this.profileObject.getProfileOvfFileName() != null) {
            return true;
        }
        return false;
    }

    /**
     * Scans each cloud point's Z, then widens each end of the range by a tenth of it. For example,
     * Z values 10, 12 and 20 give 10..20 with a margin of 1, so 9..21 is stored. With no
     * ProfileObject or no points, both ends stay 0.0 and the margin is 0. An exception is logged
     * rather than thrown, and it can leave the fields partly updated.
     */
    public final void calculateHeight() {
        try {
            double margin;
            // find minimum and maximum height from point clouds
            this.cloudMinHeight = 0.0d;
            this.cloudMaxHeight = 0.0d;

            if (this.profileObject != null) {
                ArrayList<CloudPoint> cloudPoints = this.profileObject.getCloudPoints();

                for (int i=0; i<cloudPoints.size(); i++) {
                    CloudPoint cloudPoint = cloudPoints.get(i);
                    double height = cloudPoint.getZ();

                    // Using i == 0 to seed both ends keeps the starting 0.0 from being counted as
                    // a real height.
                    if (i == 0) {
                        this.cloudMinHeight = height;
                    } else if (this.cloudMinHeight > height) {
                        this.cloudMinHeight = height;
                    }

                    if (i == 0) {
                        this.cloudMaxHeight = height;
                    } else if (this.cloudMaxHeight < height) {
                        this.cloudMaxHeight = height;
                    }
                }
            }

            Message.print("Section", "CALCULATE HEIGHT for CROSS SECTION NUMBER " + this.number);
            Message.print("Section", "MINIMUM HEIGHT : " + this.cloudMinHeight);
            Message.print("Section", "MAXIMUM HEIGHT : " + this.cloudMaxHeight);

            margin = (this.cloudMaxHeight - this.cloudMinHeight) / 10.0d;
            Message.print("Section", "ADD MARGIN : " + margin);

            this.cloudMinHeight = this.cloudMinHeight - margin;
            this.cloudMaxHeight = this.cloudMaxHeight + margin;

            Message.print("Section", "MINIMUM HEIGHT after margin : " + this.cloudMinHeight);
            Message.print("Section", "MAXIMUM HEIGHT after margin : " + this.cloudMaxHeight);
        } catch (Exception e) {
            Message.printError("Section", e, "Error while calculate height");
        }
    }

    public final void clearSliceHeight() {
        this.sliceHeight = 0.0d;
    }

    /**
     * Reads sliceSectionValue as a percentage of the padded range: the range 9..21 (12 units) with
     * a value of 25 gives 3.0. Values outside 0..100 are not clamped.
     */
    public final void setSliceHeight(int sliceSectionValue) {
        double heightSectionCloud = (this.cloudMaxHeight - this.cloudMinHeight);
        this.sliceHeight =  ((heightSectionCloud / 100.0d) * ((double) sliceSectionValue));
    }

    /**
     * The window height is heightSectionSlider divided by showHeightUnitSlider, times
     * sliceUnitSlider: 2.0 / 10 × 5 = 1.0. With cloudMinHeight 9 and sliceHeight 3, the window
     * becomes 12..13. Under double arithmetic, a showHeightUnitSlider of 0 gives an infinite or
     * NaN width.
     */
    public final void calculateHeights(double heightSectionSlider, int showHeightUnitSlider, int sliceUnitSlider) {
        double dHeightForThisUnit = (heightSectionSlider / ((double) showHeightUnitSlider)) * ((double) sliceUnitSlider);

        this.minimumHeight = this.cloudMinHeight + sliceHeight;
        this.maximumHeight = this.cloudMinHeight + sliceHeight + dHeightForThisUnit;
    }

    public final double getMinimumHeight() {
        return this.minimumHeight;
    }

    public final double getMaximumHeight() {
        return this.maximumHeight;
    }

    /**
     * Equals the window height from calculateHeights, 1.0 in the example there.
     */
    public final double getDifferenceHeight() {
        return this.maximumHeight - this.minimumHeight;
    }

    /**
     * Both bounds are exclusive, so a height equal to minimumHeight or maximumHeight returns
     * false.
     */
    public final boolean betweenHeight(double height) {
        if (height > this.minimumHeight) {
            if (height < this.maximumHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any type other than SECTION_RANDOM, including SECTION_ALONG_PATH, returns false.
     */
    public final boolean isTypeRandom() {
        if (this.type == SECTION_RANDOM) {
            return true;
        }
        return false;
    }

    public final int getNumber() {
        return this.number;
    }

    public final String getMetricCRS() {
        return this.metricCRS;
    }

    public final double getZCenterCoordinate() {
        return this.zCenterCoordinate.getZ();
    }

    /**
     * Changes the held coordinate object in place, so the _3D getters and inside use the new
     * height.
     */
    public final void setZCenterCoordinate(double value) {
        this.zCenterCoordinate.setZ(value);
    }

    public final double getLength() {
        return this.length;
    }

    public final double getThickness() {
        return this.thickness;
    }

    /**
     * Converts the stored corner from metricCRS to toCRSCode on each call; the getters without an
     * argument return the stored metricCRS objects themselves.
     */
    public final Coord2dDouble getViewCoord1(String toCRSCode) {
        return ControlPanel.transformCoordinate(this.viewCoord1, this.metricCRS, toCRSCode);
    }

    public final Coord2dDouble getViewCoord2(String toCRSCode) {
        return ControlPanel.transformCoordinate(this.viewCoord2, this.metricCRS, toCRSCode);
    }

    public final Coord2dDouble getViewCoord3(String toCRSCode) {
        return ControlPanel.transformCoordinate(this.viewCoord3, this.metricCRS, toCRSCode);
    }

    public final Coord2dDouble getViewCoord4(String toCRSCode) {
        return ControlPanel.transformCoordinate(this.viewCoord4, this.metricCRS, toCRSCode);
    }

    public final Coord2dDouble getViewCoord1() {
        return this.viewCoord1;
    }

    public final Coord2dDouble getViewCoord2() {
        return this.viewCoord2;
    }

    public final Coord2dDouble getViewCoord3() {
        return this.viewCoord3;
    }

    public final Coord2dDouble getViewCoord4() {
        return this.viewCoord4;
    }

    /**
     * X and Y stay in metricCRS and Z comes from the centre coordinate; no CRS conversion happens
     * here.
     */
    public final Coord3dDouble getViewCoord1_3D() {
        return new Coord3dDouble(viewCoord1.getX(), viewCoord1.getY(), getZCenterCoordinate());
    }

    public final Coord3dDouble getViewCoord2_3D() {
        return new Coord3dDouble(viewCoord2.getX(), viewCoord2.getY(), getZCenterCoordinate());
    }

    public final Coord3dDouble getViewCoord3_3D() {
        return new Coord3dDouble(viewCoord3.getX(), viewCoord3.getY(), getZCenterCoordinate());
    }

    public final Coord3dDouble getViewCoord4_3D() {
        return new Coord3dDouble(viewCoord4.getX(), viewCoord4.getY(), getZCenterCoordinate());
    }

    /**
     * Builds a new OPoint2D on each call, so callers cannot change the stored endpoint through the
     * result.
     */
    public final OPoint2D getCoordRight() {
        return new OPoint2D(this.coordRight.getX(), this.coordRight.getY(), false);
    }

    public final OPoint2D getCoordLeft() {
        return new OPoint2D(this.coordLeft.getX(), this.coordLeft.getY(), false);
    }

    /**
     * Planar distance from the left point that ignores Z; unlike getLengthOnPlane, it does no CRS
     * conversion and no projection onto the base line.
     */
    public final double getLength(Coord3dDouble coordinate) {
        OPoint2D first = getCoordLeft();
        OPoint2D second = new OPoint2D(coordinate.getX(), coordinate.getY(), false);

        return first.getDistance(second);
    }

    public final double getLengthOnPlane(double x, double y, String fromCRSCode) {
        return getLengthOnPlane(new Coord2dDouble(x, y), fromCRSCode);
    }

    // find a point's corresponding length
    public final double getLengthOnPlane(Coord2dDouble coordinate, String fromCrsCode) {
        // A null coordinate returns 0.0, the same value as a point at the left end.
        if (coordinate == null) {
            return 0.0d;
        }

        // Converts the point into metricCRS first so it matches coordLeft and coordRight, then
        // measures from the left point to the point's projection onto their line.
        Coord2dDouble newCoord = ControlPanel.transformCoordinate(coordinate, fromCrsCode, this.metricCRS);

        OPoint2D pointXY = new OPoint2D(newCoord.getX(), newCoord.getY(), false);
        OPoint2D coordRight = getCoordRight();
        OPoint2D coordLeft = getCoordLeft();
        OLine2D line2D = new OLine2D(coordLeft, coordRight, false);
        OPoint2D projPointXY = line2D.getProjectionPoint(pointXY);

        return coordLeft.getDistance(projPointXY);
    }

    /**
     * Returns the raw Z range of the cloud points, without the margin that calculateHeight adds,
     * and leaves the stored fields unchanged. It is 0.0 when there is no ProfileObject or no
     * points.
     */
    public final double getDeltaHeight() {
        double minHeight = 0.0d;
        double maxHeight = 0.0d;

        // find minimum and maximum height from the cloud points
        if (this.profileObject != null) {
            ArrayList<CloudPoint> cloudPoints = this.profileObject.getCloudPoints();

            for (int i=0; i<cloudPoints.size(); i++) {
                CloudPoint cloudPoint = cloudPoints.get(i);
                double height = cloudPoint.getZ();

                if (i == 0) {
                    minHeight = height;
                } else if (minHeight > height) {
                    minHeight = height;
                }

                if (i == 0) {
                    maxHeight = height;
                } else if (maxHeight < height) {
                    maxHeight = height;
                }
            }
        }
        return maxHeight - minHeight;
    }

    /**
     * Get if the position is inside the cross section
     */
    public final boolean inside(ViewDefinition viewDefinition, MouseEvent e) {
        // Both branches build the outline from the four view corners in order and test the mouse
        // pixel position against it; the view's CRS decides what the corners are converted into.
        String crsCode = viewDefinition.getCRS();

        // 3D: corners at the centre height are converted to the view CRS and projected to pixels;
        // if worldToPixel fails for any corner, the mouse counts as outside.
        if (viewDefinition.is3D()) {
            ViewProjection projection = viewDefinition.getProjection();

            Coord3dDouble c1 = new Coord3dDouble(this.viewCoord1.getX(), this.viewCoord1.getY(), getZCenterCoordinate());
            Coord3dDouble c2 = new Coord3dDouble(this.viewCoord2.getX(), this.viewCoord2.getY(), getZCenterCoordinate());
            Coord3dDouble c3 = new Coord3dDouble(this.viewCoord3.getX(), this.viewCoord3.getY(), getZCenterCoordinate());
            Coord3dDouble c4 = new Coord3dDouble(this.viewCoord4.getX(), this.viewCoord4.getY(), getZCenterCoordinate());

            c1 = ControlPanel.transformCoordinate(c1, this.metricCRS, crsCode);
            c2 = ControlPanel.transformCoordinate(c2, this.metricCRS, crsCode);
            c3 = ControlPanel.transformCoordinate(c3, this.metricCRS, crsCode);
            c4 = ControlPanel.transformCoordinate(c4, this.metricCRS, crsCode);

            OPoint3D out = OPoint3D.create();
            OPoint3D geo = OPoint3D.fromCoordinate(c1, false);

            if (!projection.worldToPixel(geo, out)) {
                return false;
            }

            double x1 = out.getX();
            double y1 = out.getY();
            double z1 = out.getZ();

            out = OPoint3D.create();
            geo = OPoint3D.fromCoordinate(c2, false);

            if (!projection.worldToPixel(geo, out)) {
                return false;
            }

            double x2 = out.getX();
            double y2 = out.getY();
            double z2 = out.getZ();

            out = OPoint3D.create();
            geo = OPoint3D.fromCoordinate(c3, false);

            if (!projection.worldToPixel(geo, out)) {
                return false;
            }

            double x3 = out.getX();
            double y3 = out.getY();
            double z3 = out.getZ();

            out = OPoint3D.create();
            geo = OPoint3D.fromCoordinate(c4, false);

            if (!projection.worldToPixel(geo, out)) {
                return false;
            }

            double x4 = out.getX();
            double y4 = out.getY();
            double z4 = out.getZ();

            // The path keeps the projected Z values, but contains is called with only the screen X
            // and Y.
            SPath path = new SPath(CoordinateModel.CM_3D);

            path.moveTo(new Coord3dDouble(x1, y1, z1));
            path.lineTo(new Coord3dDouble(x2, y2, z2));
            path.lineTo(new Coord3dDouble(x3, y3, z3));
            path.lineTo(new Coord3dDouble(x4, y4, z4));
            path.close();

            return path.contains(e.getX(), e.getY());
        } else {
            // 2D: corners are converted to the view CRS, then mapped by the work set's
            // system-to-render transform into the same pixel space as the mouse event.
            AffineTransform i = viewDefinition.getWorkSet().getSystemToRenderTransform();

            Coord2dDouble r1_orig = getViewCoord1(crsCode);
            Coord2dDouble r2_orig = getViewCoord2(crsCode);
            Coord2dDouble r3_orig = getViewCoord3(crsCode);
            Coord2dDouble r4_orig = getViewCoord4(crsCode);

            Point2D.Double rp1_orig = new Point2D.Double(r1_orig.getX(), r1_orig.getY());
            Point2D.Double rp1_dest = new Point2D.Double();
            i.transform(rp1_orig, rp1_dest);

            Point2D.Double rp2_orig = new Point2D.Double(r2_orig.getX(), r2_orig.getY());
            Point2D.Double rp2_dest = new Point2D.Double();
            i.transform(rp2_orig, rp2_dest);

            Point2D.Double rp3_orig = new Point2D.Double(r3_orig.getX(), r3_orig.getY());
            Point2D.Double rp3_dest = new Point2D.Double();
            i.transform(rp3_orig, rp3_dest);

            Point2D.Double rp4_orig = new Point2D.Double(r4_orig.getX(), r4_orig.getY());
            Point2D.Double rp4_dest = new Point2D.Double();
            i.transform(rp4_orig, rp4_dest);

            SPath path = new SPath(CoordinateModel.CM_2D);

            path.moveTo(new Coord2dDouble(rp1_dest.getX(), rp1_dest.getY()));
            path.lineTo(new Coord2dDouble(rp2_dest.getX(), rp2_dest.getY()));
            path.lineTo(new Coord2dDouble(rp3_dest.getX(), rp3_dest.getY()));
            path.lineTo(new Coord2dDouble(rp4_dest.getX(), rp4_dest.getY()));
            path.close();

            return path.contains(e.getX(), e.getY());
        }
    }
}
