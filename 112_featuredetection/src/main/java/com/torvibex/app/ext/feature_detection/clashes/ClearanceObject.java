/*
 * Holds a cluster of point-cloud points of one type, together with their 3D bounding box, a CRS
 * and a distance value. Each add keeps the box in step with the point list, so membership tests
 * can reject distant points by the box before comparing point distances one by one.
 */
package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;

public final class ClearanceObject
{
    // The type of the object
    private String              type;

    // The list of points
    private ArrayList<CloudPoint> list;

    // The spatial bounds
    private SpatialBounds spatialBounds;

    // The coordinate reference system
    private String crs;

    // The distance
    private double distance;

    public ClearanceObject(String type)
    {
        this.type = type;
        this.list = new ArrayList<CloudPoint>();
        this.spatialBounds = new SpatialBounds();
    }

    public final String getType()
    {
        return this.type;
    }

    public final ArrayList<CloudPoint> getList()
    {
        return this.list;
    }

    public final SpatialBounds getSpatialBounds()
    {
        return this.spatialBounds;
    }

    public final String getCRS()
    {
        return this.crs;
    }

    public final void setCRS(String crs)
    {
        this.crs = crs;
    }

    public final double getDistance()
    {
        return this.distance;
    }

    public final void setDistance(double distance)
    {
        this.distance = distance;
    }

    /**
     * Points added straight through getList() skip the bounds update, so clustering tests would
     * miss them in the box check.
     */
    public final void add(CloudPoint point)
    {
        this.list.add(point);
        OPoint3D coordinate = point.getOPoint3D();
        this.spatialBounds.addXYZ(coordinate.getX(), coordinate.getY(), coordinate.getZ());
    }

    /**
     * Points are copied one by one through add, so the bounds grow; the other object is left
     * unchanged.
     */
    protected final void mergeWith(ClearanceObject clearanceObject)
    {
        for (CloudPoint point : clearanceObject.getList())
            this.add(point);
    }

    /**
     * Same test as belongsToCluster but with no size cap on the cluster.
     */
    protected final boolean belongsToClusterSAVE(CloudPoint point, double maxDistance)
    {
        SpatialBounds copy = this.spatialBounds.copy();
        copy.extendMargin(maxDistance, true);
        if (!copy.contains3D(point.getCoordinate()))
            return false;

        for (CloudPoint point2 : this.list)
        {
            if (point2.getDistance(point) <= maxDistance)
                return true;
        }

        return false;
    }


    /**
     * The box is widened by maxDistance first. A point outside it cannot lie within maxDistance of
     * any member, so the scan over members is skipped.
     */
    protected final boolean belongsToCluster(CloudPoint point, double maxDistance)
    {
        // A cluster that holds 1001 points or more accepts no more
        if (this.list.size() >= 1001)
            return false;

        SpatialBounds copy = this.spatialBounds.copy();
        copy.extendMargin(maxDistance, true);
        if (!copy.contains3D(point.getCoordinate()))
            return false;

        // Linear scan that stops at the first member within maxDistance. A cluster with no points
        // always rejects.
        for (CloudPoint point2 : this.list)
        {
            if (point2.getDistance(point) <= maxDistance)
                return true;
        }

        return false;
    }


}
