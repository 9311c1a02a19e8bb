/*
 * Models a cross-section in one plane's 2D coordinate system as an inner box placed at the top
 * (largest plane Y) of the projected points, plus a wider outer box around it. getProfile2D builds
 * a profile around a seed and fits it with fitBounds. extendTo carries an existing profile onto a
 * new plane, clusters that plane's points and re-centers the boxes on them. The coordinates field
 * holds the plane-coordinate points the boxes were fitted to, and getRefCoordinate and
 * getInnerCoordinates read it, so one of those two fitting paths must run first. The reference and
 * center coordinates are cached in world coordinates the first time they are requested.
 */
package com.torvibex.app.ext.feature_detection.fences;

import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

public class Profile2D {
    /**
     * Both boxes are in plane coordinates, and every later move shifts them by the same offsets.
     */
    private SpatialBounds innerBounds;
    private SpatialBounds outerBounds;
    private OPlane3D plane;
    /**
     * World coordinate cached by getRefCoordinate; once set, it is not recomputed when the boxes
     * move.
     */
    private Coord3dDouble refCoordinate;
    private Coord3dDouble centerCoordinate;
    /**
     * Points in plane coordinates; this stays null until fitBounds or extendTo assigns it.
     */
    private List<Coord3dDouble> coordinates;


    /** Constructor
     *
     * @param innerBounds in the plane coordinate
     * @param outerBounds in the plane coordinates
     * @param plane the plane that is used
     *
     */
    public Profile2D(SpatialBounds innerBounds, SpatialBounds outerBounds, OPlane3D plane) {
        this.innerBounds = innerBounds;
        this.outerBounds = outerBounds;
        this.plane = plane;
    }

    /** Fit the bounds on the pointcloud coordinates.
     *
     * Shifts the bounds along the X and Y axis as long as more coordinates are contained.
     *
     * @param coordinates points of the pointcloud projected on the plane
     * @param fd FenceDetector which has the parameters _maxStep, _step
     * @return bool fit found
     */
    private boolean fitBounds(List<Coord3dDouble> coordinates, FenceDetector fd){
        this.coordinates = coordinates;

        List<Coord3dDouble> pointCloudCoordinatesNew =coordinates;
        // The step sizes are given in world units and converted separately for the plane's X and Y
        // axes, so the X and Y values can differ.
        double maxStep = PlaneUtils.convertToPlaneXSize(this.plane, fd.params._maxStep);
        double maxStepY = PlaneUtils.convertToPlaneYSize(this.plane, fd.params._maxStep);
        double step = PlaneUtils.convertToPlaneXSize(this.plane, fd.params._step);
        double stepY = PlaneUtils.convertToPlaneYSize(this.plane, fd.params._step);

        SpatialBounds pcBounds = PointsUtils.getBounds(pointCloudCoordinatesNew);

        //Shift along the X-axis
        SpatialBounds oldInnerBounds = this.innerBounds.copy();
        double d = 0;
        //Positive
        int counter = countContained(this.innerBounds, pointCloudCoordinatesNew);
        for (double i = step; i < maxStep; i += step) {
            SpatialBounds newInnerBounds = Utils.moveXY(this.innerBounds, i, 0);
            int currA = countContained(newInnerBounds, pointCloudCoordinatesNew);
            if (counter != 0 && currA <= counter) {
                break;
            }
            counter = currA;
            d = i;
        }

        //Negative
        for (double i = step; i < maxStep; i += step) {
            SpatialBounds newInnerBounds = Utils.moveXY(this.innerBounds, i * -1, 0);
            int currA = countContained(newInnerBounds, pointCloudCoordinatesNew);
            if (counter != 0 && currA <= counter) {
                break;
            }
            counter = currA;
            d = i * -1;
        }
        this.innerBounds = Utils.moveXY(this.innerBounds, d, 0.0);
        this.outerBounds = Utils.moveXY(this.outerBounds, d, 0.0);

        // The X shift applied above is kept even when this returns false.
        if (pcBounds.isInvalid()) return false;

        //Shift along the Y axis
        double diffY = pcBounds.getMaxY() - this.innerBounds.getMaxY();
        if (diffY <= maxStepY) {
            this.innerBounds = Utils.moveXY(this.innerBounds, 0.0, diffY);
            this.outerBounds = Utils.moveXY(this.outerBounds, 0.0, diffY);
        } else {
            d = 0;
            //Try to move downwards a bit
            for (double i = stepY; i < maxStepY; i += stepY) {
                SpatialBounds newInnerBounds = Utils.moveXY(this.innerBounds, 0.0, -1 * i);
                int currA = countContained(newInnerBounds, pointCloudCoordinatesNew);
                if (currA >= counter) {
                    counter = currA;
                    d = -1 * i;
                } else {
                    break;
                }
            }
            for (double i = stepY; i < maxStepY; i += stepY) {
                SpatialBounds newInnerBounds = Utils.moveXY(this.innerBounds, 0.0, i);
                int currA = countContained(newInnerBounds, pointCloudCoordinatesNew);
                if (currA > counter) {
                    counter = currA;
                    d = i;
                } else {
                    break;
                }
            }
            this.innerBounds = Utils.moveXY(this.innerBounds, 0.0, d);
            this.outerBounds = Utils.moveXY(this.outerBounds, 0.0, d);
        }


        // Reject the fit if the total shift from the starting box exceeds the allowed step on
        // either axis.
        Coord2dDouble oldIBC = oldInnerBounds.getCenter2D();
        Coord2dDouble nib = this.innerBounds.getCenter2D();
        double difference = Math.abs(oldIBC.getX() - nib.getX());
        if (difference > maxStep) {
            return false;
        }
        difference = Math.abs(oldIBC.getY() - nib.getY());
        if (difference > maxStepY) {
            return false;
        }
        // Finally, center the box horizontally on the mean X of the points it holds, but only when
        // that correction is smaller than maxStep.
        List<Coord3dDouble> pts = new ArrayList<>();
        for(Coord3dDouble c : pointCloudCoordinatesNew){
            if(this.innerBounds.contains2D(c)){
                pts.add(c);
            }
        }
        Coord3dDouble[] pts1 = new Coord3dDouble[pts.size()];
        pts.toArray(pts1);
        Coord3dDouble mean = Statistics.getAverage( pts1);
        Coord3dDouble center = this.innerBounds.getCenter3D();
        double xDiff = mean.getX() - center.getX();
        if(Math.abs(xDiff) < maxStep) {
            this.innerBounds = Utils.moveXY(this.innerBounds, xDiff, 0.0);
            this.outerBounds = Utils.moveXY(this.outerBounds, xDiff, 0.0);
            return true;
        }
        return false;
    }

    /** Count the coordinates that are contained (2D) in the bounds
     *
     * @param bounds bounds to test
     * @param coordinates coordinates to count
     * @return number of contained coordinates
     */
    private static int countContained(SpatialBounds bounds, List<Coord3dDouble> coordinates) {
        int count = 0;
        for (Coord3dDouble c : coordinates) {
            if (bounds.contains2D(c)) {
                count++;
            }
        }
        return count;
    }




    /** Extend the profile2D to the next plane
     */
    protected Profile2D extendTo(OPlane3D oPlane3D, List<Coord3dDouble> coordinates, FenceDetector fd, boolean isFirst){
        // Returns null for empty input, failed clustering, a missing reference coordinate on
        // either profile, or a jump larger than _maxStep.
        if(coordinates.isEmpty()) return null;
        // The inner and outer centers pass through world coordinates so they land in the new
        // plane's coordinate system.
        Coord3dDouble centerFrom = PlaneUtils.convertFromPlaneCoordinate(this.plane, this.innerBounds.getCenter3D());
        Coord3dDouble centerFromOuter = PlaneUtils.convertFromPlaneCoordinate(this.plane, this.outerBounds.getCenter3D());

        Coord3dDouble planeProfileCoordinate = PlaneUtils.convertToPlaneCoordinate(oPlane3D, centerFrom);
        Coord3dDouble outerProfileCoordinate = PlaneUtils.convertToPlaneCoordinate(oPlane3D, centerFromOuter);
        double dx = PlaneUtils.convertToPlaneXSize(oPlane3D, fd.params._sizeInner);
        double dy = PlaneUtils.convertToPlaneYSize(oPlane3D, fd.params._sizeInner);

        // The inner half-extents are half of _sizeInner. The outer box uses dx and dy as
        // half-extents, so it is twice as wide and tall; for example, dx 0.6 gives boxes 0.6 and
        // 1.2 wide.
        SpatialBounds innerBounds = SpatialBounds.fromCoordinate(planeProfileCoordinate, dx * 0.5, dy * 0.5, 0.0);
        SpatialBounds outerBounds = SpatialBounds.fromCoordinate(outerProfileCoordinate, 0.5 * dx*2, 0.5 * dy*2, 0.0);
        Profile2D newProfile = new Profile2D(innerBounds, outerBounds, oPlane3D);
        // Remove outliers
       coordinates = Utils.clusterFence(coordinates, innerBounds, oPlane3D, fd.params._proxDist, fd.getProgressMonitor());
        if(coordinates == null) return null;

        // Move the inner bounds to the top of the coordinates and center them on the x-axis
        double step = fd.params._step;
        Utils.print(isFirst, "[repositionew] start new reposition");
        // This must be set before getRefCoordinate is called on newProfile, which otherwise
        // returns null.
        newProfile.coordinates = coordinates;
        SpatialBounds pcBounds = PointsUtils.getBounds(coordinates);
        // Snap the box top to the highest point, then scan X shifts in plane-step increments
        // across the cloud's X extent.
        double diffY = pcBounds.getMaxY() - newProfile.innerBounds.getMaxY();
        SpatialBounds shiftedBounds = Utils.moveXY(newProfile.innerBounds, 0.0, diffY);
        double bestShift = 0.0;
        int bestCount = countContained(shiftedBounds, coordinates);
        double stepX = PlaneUtils.convertToPlaneXSize(newProfile.plane, step);
        // The leftward scan runs while the shifted box still starts right of the cloud's left
        // edge. Only a strictly larger count replaces the best, so ties keep the earlier shift,
        // starting with no shift.
        for (double dist = 0.0; shiftedBounds.getMinX() - dist > pcBounds.getMinX(); dist += stepX) {
            Utils.print(isFirst, "[repositionnew] for 1, d " + dist);
            int count = countContained(Utils.moveXY(shiftedBounds, dist * -1.0, 0.0), coordinates);
            if (count > bestCount) {
                bestShift = dist * -1.0;
                bestCount = count;
            }
        }
        for (double dist = stepX; shiftedBounds.getMaxX() + dist < pcBounds.getMaxX(); dist += stepX) {
            Utils.print(isFirst, "[repositionnew] for 2, d " + dist);
            int count = countContained(Utils.moveXY(shiftedBounds, dist, 0.0), coordinates);
            if (count > bestCount) {
                bestShift = dist;
                bestCount = count;
            }
        }
        // The box with the most points only decides which points are averaged. The final box is
        // centered on their mean X rather than placed at bestShift.
        SpatialBounds bestBounds = Utils.moveXY(shiftedBounds, bestShift, 0.0);
        double sumX = 0.0;
        int containedCount = 0;
        for (Coord3dDouble c : coordinates) {
            if (bestBounds.contains2D(c)) {
                sumX += c.getX();
                containedCount++;
            }
        }
        double meanX = sumX / (1.0 * containedCount);
        double offsetX = meanX - shiftedBounds.getCenterX();
        newProfile.innerBounds = Utils.moveXY(shiftedBounds, offsetX, 0.0);
        // The outer box gets the same X offset and Y snap as the inner box.
        newProfile.outerBounds = Utils.moveXY(newProfile.outerBounds, offsetX, diffY);

        // Check if the distance between the reference coordinates is less than maxStep
        Coord3dDouble refCoord1 = this.getRefCoordinate();
        Coord3dDouble refCoord2 = newProfile.getRefCoordinate();
        if(refCoord1 == null || refCoord2 == null) return null;
        // The previous reference is expressed in the new plane with its plane Z set to 0. The 2D
        // distance is then compared against _maxStep without unit conversion.
        refCoord1 = PlaneUtils.convertToPlaneCoordinate(oPlane3D, refCoord1);
        refCoord1 = PlaneUtils.convertFromPlaneCoordinate(oPlane3D, new Coord3dDouble(refCoord1.getX(), refCoord1.getY(), 0.0));

        double dist = CoordinateUtils.distance2D(refCoord1, refCoord2);
        if(dist > fd.params._maxStep) return null;
        return newProfile;
    }

    protected Coord3dDouble getCenterCoordinate(){
        // Computed once from the inner box center at plane Z 0, then cached.
        if(this.centerCoordinate == null) this.centerCoordinate = PlaneUtils.convertFromPlaneCoordinate(plane, new Coord3dDouble(this.innerBounds.getCenterX(), this.innerBounds.getCenterY(), 0.0));
        return this.centerCoordinate;
    }

    /**
     * X and Y come from the inner box center, and Z from the highest world Z among the points
     * inside the inner box. The result is cached.
     */
    protected Coord3dDouble getRefCoordinate(){
        if(this.refCoordinate != null) return this.refCoordinate;
        if(this.coordinates == null) return null;
        List<Coord3dDouble> toTest = new ArrayList<>();
        for(Coord3dDouble pc : this.coordinates){
            if(this.innerBounds.contains2D(pc)){
                toTest.add(pc);
            }
        }

        List<Coord3dDouble> toTest3d = PlaneUtils.convertFromPlaneCoordinates(this.plane, toTest);


        Coord3dDouble averageCoordinateNormal = PlaneUtils.convertFromPlaneCoordinate(this.plane, new Coord3dDouble(this.innerBounds.getCenterX(), this.innerBounds.getCenterY(), 0.0));
        SpatialBounds bounds = PointsUtils.getBounds(toTest3d);
        // Returns null when the bounds of the inner points are invalid.
        if(bounds.isInvalid()) return null;

        // Use the center of the inner bounds with the highest z of the inner coordinates
        averageCoordinateNormal.setZ(bounds.getMaxZ());
        this.setRefCoordinate(averageCoordinateNormal);

        return this.refCoordinate;
    }

    protected void setRefCoordinate(Coord3dDouble refCoordinate){
        this.refCoordinate = refCoordinate;
    }

    /**
     * Requires coordinates to be set. Returns the inner-box points converted to world coordinates.
     */
    protected List<Coord3dDouble> getInnerCoordinates(){
        List<Coord3dDouble> pts = new ArrayList<>();
        for(Coord3dDouble c : this.coordinates){
            if(this.innerBounds.contains2D(c)){
                pts.add(c);
            }
        }
        return PlaneUtils.convertFromPlaneCoordinates(this.plane, pts);
    }

    static protected Profile2D getProfile2D(OPlane3D plane, List<Coord3dDouble> p, Coord3dDouble seed, FenceDetector fd){
        double dx = PlaneUtils.convertToPlaneXSize(plane, fd.params._sizeInner);
        double dy = PlaneUtils.convertToPlaneYSize(plane, fd.params._sizeInner);
        // The inner box is centered on the seed. The outer box is three times as wide and spans
        // from the inner bottom to one extra box height above. For example, seed (0,0) with
        // dx=dy=1 gives inner X and Y [-0.5,0.5] and outer X [-1.5,1.5], Y [-0.5,1.5].
        SpatialBounds innerBounds = SpatialBounds.fromCoordinates(new Coord3dDouble(seed.getX() - dx * 0.5, seed.getY() - dy * 0.5, 0.0),
                new Coord3dDouble(seed.getX() + dx * 0.5,  seed.getY() + dy * 0.5, 0.0));
        SpatialBounds outerBounds = SpatialBounds.fromCoordinates(new Coord3dDouble(seed.getX() - dx * 1.5, seed.getY() - dy * 0.5, 0.0),
                new Coord3dDouble(seed.getX() + dx * 1.5, seed.getY() + dy * 1.5, 0.0));

        Profile2D prof = new Profile2D(innerBounds, outerBounds, plane);

        boolean fit = prof.fitBounds(p, fd);
        return prof;

    }

    /**
     * Takes world coordinates. Returns {count inside the inner box, count inside the outer box but
     * not the inner}; points outside both boxes are not counted.
     */
    protected int[] countInNOut(List<Coord3dDouble> coords){
        int a = 0;
        int b = 0;
        for(Coord3dDouble c : coords){
            c = PlaneUtils.convertToPlaneCoordinate(this.plane, c);
            if(this.innerBounds.contains2D(c)){
                a++;
            }else if(this.outerBounds.contains2D(c)) {
                b++;
            }
        }
        return new int[]{a,b};
    }

}
