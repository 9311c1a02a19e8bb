/*
 * Holds one camera's name, a display description and the ids of its photos.
 */
package com.torvibex.app.ext.oblique.model;

import java.util.ArrayList;

public class CameraObject {

	private String cameraName;
	private String cameraDescription;
	private ArrayList<String> photoIds; // we keep only the photo id's

	public CameraObject(String cameraName, String cameraDescription) {
		this.cameraName = cameraName;
		// Null, empty and whitespace-only descriptions all fall back, e.g. "  " gives the camera
		// name.
		if (cameraDescription == null || cameraDescription.trim().length() == 0) {
			// if camera_description is missing we use the camera name
			this.cameraDescription = cameraName;
		} else {
			this.cameraDescription = cameraDescription;
		}

		photoIds = new ArrayList<String>();
	}

	public boolean isCamera(String cameraName) {
		// Exact, case-sensitive match; a null argument gives false.
		return this.cameraName.equals(cameraName);
	}

	public String getName() {
		return cameraName;
	}

	public String getDescription() {
		return cameraDescription;
	}

	/**
	 * Duplicate ids are kept; toString reports only the count of ids.
	 */
	public void addPhotoId(String photoId) {
		photoIds.add(photoId);
	}
	
	@Override
	public String toString() {
		return "Camera name : " + cameraName + ", Camera description : " + cameraDescription + " and photo-id's : " + photoIds.size();
	}
}
