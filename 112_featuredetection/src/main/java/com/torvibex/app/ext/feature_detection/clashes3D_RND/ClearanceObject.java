/*
 * Holds a typed group of point cloud points with a bounding box that grows with each point added,
 * plus a CRS name and a distance that callers set separately. Points enter through add, and
 * mergeWith also goes through add, so the bounds cover every point added this way.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;

/**
 *  Class for modeling a clearance object.
 */
public final class ClearanceObject {
	
	private String crs;
	private String type;
	private double distance;
    private ArrayList<CloudPoint> list;
    private SpatialBounds spatialBounds;

    public ClearanceObject(String type) {
        super();

        this.type = type;
        list = new ArrayList<>();
        spatialBounds = new SpatialBounds();
    }

    public final String getType() {
		return this.type;
	}

    /**
     * This returns the live list, so points added through it directly do not update the bounds.
     */
    public final ArrayList<CloudPoint> getList() {
		return this.list;
	}
    
    public final SpatialBounds getSpatialBounds() {
    	return this.spatialBounds;
    }
    
    public final String getCRS() {
    	return this.crs;
    }
    
    public final void setCRS(String crs) {
    	this.crs = crs;
    }
    
    public final double getDistance() {
    	return this.distance;
    }
    
    public final void setDistance(double distance) {
    	this.distance = distance;
    }
    
    public final void add(CloudPoint point) {
        list.add(point);
		OPoint3D pointCoord = point.getOPoint3D();
        this.spatialBounds.addXYZ(pointCoord.getX(), pointCoord.getY(), pointCoord.getZ());
	}
	
	/**
	 * The other object's points are appended one by one through add, which extends these bounds;
	 * the other object is left unchanged.
	 */
	protected final void mergeWith(ClearanceObject clearanceObject) {
		for(CloudPoint clearancePoint: clearanceObject.getList()){
			this.add(clearancePoint);
		}
	}
    
}
