package com.torvibex.orbitx.uif.viewer.viewing;

import java.awt.Component;
import java.util.ArrayList;

/**
 * The metadata of a view, filled by the {@link ViewMetadataListener}s: its resource, mode, photo,
 * camera and position. Values are texts as shown; a value not set is null.
 */
public final class ViewMetadata {

	/** Labels of the values, in display order. */
	static final String[] LABELS = {"Resource", "View mode", "Photo id", "Timestamp", "Camera width", "Camera height", "CRS", "X", "Y", "Z", "Pan", "Tilt", "Field of view"};

	private final String name;
	private final Component viewComponent;
	private String resourceName;
	private String viewMode;
	private String orbitPhotoId;
	private String orbitTimestamp;
	private String orbitCameraWidth;
	private String orbitCameraHeight;
	private String crs;
	private String x;
	private String y;
	private String z;
	private String pan;
	private String tilt;
	private String fov;
	private boolean updated;

	/** Create the metadata of a view, by name and component. */
	public ViewMetadata(String name, Component viewComponent) {
		this.name = name;
		this.viewComponent = viewComponent;
	}

	/** Return the name of the view. */
	public String getName() {
		return name;
	}

	/** Return the component of the view. */
	public Component getViewComponent() {
		return viewComponent;
	}

	/** Clear all values and the updated flag. */
	public void clear() {
		resourceName = null;
		viewMode = null;
		orbitPhotoId = null;
		orbitTimestamp = null;
		orbitCameraWidth = null;
		orbitCameraHeight = null;
		crs = null;
		x = null;
		y = null;
		z = null;
		pan = null;
		tilt = null;
		fov = null;
		updated = false;
	}

	/** Determine whether a listener filled the metadata. */
	public boolean isUpdated() {
		return updated;
	}

	/** Set whether a listener filled the metadata. */
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/** Set the resource. */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/** Set the view mode. */
	public void setViewMode(String viewMode) {
		this.viewMode = viewMode;
	}

	/** Set the photo id. */
	public void setOrbitPhotoId(String orbitPhotoId) {
		this.orbitPhotoId = orbitPhotoId;
	}

	/** Set the timestamp. */
	public void setOrbitTimestamp(String orbitTimestamp) {
		this.orbitTimestamp = orbitTimestamp;
	}

	/** Set the camera width. */
	public void setOrbitCameraWidth(String orbitCameraWidth) {
		this.orbitCameraWidth = orbitCameraWidth;
	}

	/** Set the camera height. */
	public void setOrbitCameraHeight(String orbitCameraHeight) {
		this.orbitCameraHeight = orbitCameraHeight;
	}

	/** Set the CRS. */
	public void setCRS(String crs) {
		this.crs = crs;
	}

	/** Set the x. */
	public void setX(String x) {
		this.x = x;
	}

	/** Set the y. */
	public void setY(String y) {
		this.y = y;
	}

	/** Set the z. */
	public void setZ(String z) {
		this.z = z;
	}

	/** Set the pan. */
	public void setPan(String pan) {
		this.pan = pan;
	}

	/** Set the tilt. */
	public void setTilt(String tilt) {
		this.tilt = tilt;
	}

	/** Set the field of view. */
	public void setFov(String fov) {
		this.fov = fov;
	}

	/** Return the values, in the order of the labels. */
	ArrayList<String> getValues() {
		ArrayList<String> values = new ArrayList<String>();
		values.add(resourceName);
		values.add(viewMode);
		values.add(orbitPhotoId);
		values.add(orbitTimestamp);
		values.add(orbitCameraWidth);
		values.add(orbitCameraHeight);
		values.add(crs);
		values.add(x);
		values.add(y);
		values.add(z);
		values.add(pan);
		values.add(tilt);
		values.add(fov);
		return values;
	}
}
