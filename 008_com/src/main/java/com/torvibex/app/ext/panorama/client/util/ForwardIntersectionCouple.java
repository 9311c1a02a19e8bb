package com.torvibex.app.ext.panorama.client.util;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * Forward intersection couple
 */
public class ForwardIntersectionCouple {

    /** Id */
    private int coupleId;

    /** Photo1 */
    private ObjectWrapper photo1;
    /** Photo 2 */
    private ObjectWrapper photo2;
    /** Absolute pan */
    private double absolutePan;
    /** List of two render objects */
    private CRSSpatialObject[] renderObjects;
    /**
     * Stays 0 until setSummedDistanceXY is called.
     */
    private double summedDistanceXY;

    /**
     * Constructor
     * @param coupleId
     * @param photo1
     * @param photo2
     * @param absolutePan
     * @param renderObjects
     */
    public ForwardIntersectionCouple(int coupleId, ObjectWrapper photo1, ObjectWrapper photo2, double absolutePan, CRSSpatialObject[] renderObjects) {

        this.coupleId = coupleId;
        this.photo1 = photo1;
        this.photo2 = photo2;
        this.absolutePan = absolutePan;
        this.renderObjects = renderObjects;
    }

    /**
     * Create a line
     * @param coordinate1
     * @param coordinate2
     * @return
     */
    private static SpatialLine createLine(Coordinate coordinate1, Coordinate coordinate2) {

        // The line is built in 3D, so the z values of both coordinates are kept.
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(coordinate1);
        path.lineTo(coordinate2);
        return new SpatialLine(path);
    }

    /**
     * Create render objects: two lines starting at the first location
     * @param locationPhoto1
     * @param locationPhoto2
     * @param intersection
     * @return
     */
    public static CRSSpatialObject[] createRenderObject(CRSCoordinate locationPhoto1, Coordinate locationPhoto2, Coordinate intersection) {
        // Index 0 is the line from photo 1 to photo 2, and index 1 is the line from photo 1 to the
        // intersection. Both use photo 1's CRS, so locationPhoto2 and intersection must already be
        // in that CRS.
        CRSSpatialObject[] renderObjects = new CRSSpatialObject[2];
        // Line to the second coordinate
        renderObjects[0] = new CRSSpatialObject(locationPhoto1.getCRS(), createLine(locationPhoto1.getCoordinate(), locationPhoto2));
        // Line to the third coordinate
        renderObjects[1] = new CRSSpatialObject(locationPhoto1.getCRS(), createLine(locationPhoto1.getCoordinate(), intersection));
        return renderObjects;
    }

    /**
     * Get id for this couple
     * @return
     */
    public int getId() {
        return coupleId;
    }

    /**
     * Get first photo
     * @return
     */
    public ObjectWrapper getPhoto1() {
        return photo1;
    }

    /**
     * Get second photo
     * @return
     */
    public ObjectWrapper getPhoto2() {
        return photo2;
    }

    public ObjectWrapper[] getPhotos() {
        // A new array is returned on each call; the order is always photo1, photo2.
        return new ObjectWrapper[]{photo1, photo2};
    }

    /**
     * Get position of first photo
     * @param project
     * @param attPhotoLocation
     * @return
     */
    public OPoint3D getLocationPhoto1(Project project, String attPhotoLocation) {

        return project.getPhotoPosition3(photo1, attPhotoLocation);
    }

    /**
     * Get position of second photo
     * @param project
     * @param attPhotoLocation
     * @return
     */
    public OPoint3D getLocationPhoto2(Project project, String attPhotoLocation) {

        return project.getPhotoPosition3(photo2, attPhotoLocation);
    }

    /**
     * Absolute pan
     * @return
     */
    public double getAbsolutePan() {
        return absolutePan;
    }

    public double getSummedDistanceXY() {
        return summedDistanceXY;
    }

    public void setSummedDistanceXY(double summedDistanceXY) {
        this.summedDistanceXY = summedDistanceXY;
    }

    public static String getUniqueKey(ObjectWrapper photo1, ObjectWrapper photo2) {
        // The key depends on order: (a, b) and (b, a) give different keys. It relies on
        // ObjectWrapper.toString identifying the photo.
        return photo1.toString() + " " + photo2.toString();
    }

    public String getUniqueKey() {
        return getUniqueKey(photo1, photo2);
    }

    public CRSSpatialObject[] getRenderObjects() {
        // The array is returned as is, so changes made through it affect this couple.
        return renderObjects;
    }

}
