/*
 * Contract for a photo component that can be marked as selected, report its selected tag, expose
 * its photo list and control panel, and remove photos.
 */
package com.torvibex.app.ext.gps_fotografie.publics;

import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;

import javax.swing.JPanel;

public interface I_GPSPhotography {

	public void setAsSelected();
	
	public String getSelectedTag();
	
	public void removePhoto(Photo p);
	
	public PhotoList<Photo> getPhotoList();

	public JPanel getControlPanel();
}
