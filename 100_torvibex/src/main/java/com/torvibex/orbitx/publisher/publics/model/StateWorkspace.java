/*
 * Records which kinds of data a workspace holds. Each setter only switches its flag to true, and
 * nothing here resets one. The point cloud attribute flags and the Z range have no setters and are
 * assigned directly.
 */
package com.torvibex.orbitx.publisher.publics.model;

public class StateWorkspace {

	public boolean hasPointCloud = false;
	public boolean hasMesh = false;
	public boolean hasDEM = false;

	public boolean hasVectorDataPoints = false;
	public boolean hasVectorDataLines = false;
	public boolean hasVectorDataAreas = false;
	
	public boolean pointCloudRGB = false;
	public boolean pointCloudIntensity = false;
	public boolean pointCloudClassification = false;
	public boolean pointCloudTime = false;
	/**
	 * Min and max Z both start at 0.0, so an unassigned range reads as the single height zero.
	 */
	public double pointCloudMinZ = 0.0;
	public double pointCloudMaxZ = 0.0;
	
	public void setPointCloud() {
		this.hasPointCloud = true;
	}
	
	public void setMesh() {
		this.hasMesh = true;
	}
	
	public void setDEM() {
		this.hasDEM = true;
	}

	public void setVectorDataPoints() {
		this.hasVectorDataPoints = true;
	}
	
	public void setVectorDataLines() {
		this.hasVectorDataLines = true;
	}
	
	public void setVectorDataAreas() {
		this.hasVectorDataAreas = true;
	}
	
}
