package com.torvibex.app.gps_photography.publics;

import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;

import javax.swing.JPanel;

/**
 * 
 * Interface responsible of all interactions between the plugin and the API. 
 *
 */
public interface I_GPSPhotography {
	
	/**
	 * Gives the current selected tag.
	 * @return Current selected tag.
	 */
	public String getSelectedTag();

	/**
	 * Set this plugin as the selected plugin.
	 */
	public void setAsSelected();
	
	/**
	 * Gives the selected photo in the list of photos.
	 * @return The selected photo.
	 */
	public Photo getSelectedPhoto();
	
	/**
	 * Gives the list of photos.
	 * @return List of photos.
	 */
	public PhotoList<Photo> getPhotoList();
	
	/**
	 * Gives the control panel of the plugin.
	 * @return Control panel.
	 */
	public JPanel getControlPanel();
	
}
