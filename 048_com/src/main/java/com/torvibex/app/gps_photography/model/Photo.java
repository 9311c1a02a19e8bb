package com.torvibex.app.gps_photography.model;

import com.torvibex.app.gps_photography.photolist.I_PhotoListItem;
import com.torvibex.app.gps_photography.thumb.ImageInfo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Files;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Photo object. 
 * Class only stores information, it does not store pixel information.
 *
 */
public class Photo implements I_PhotoListItem, Comparable<Photo> {

	/**
	 * Photograph file.
	 */
	private File photoFile;

	/**
	 * Image information (can be 'null').
	 */
	private ImageInfo imageInfo;
	
	/**
	 * String values (can be 'null').
	 */
	private String[] memoValues;
	
	/**
	 * Direction information.
	 */
	private double direction;
	
	/**
	 * Creation date string.
	 */
	private String created;
	
	/**
	 * Creation date.
	 */
	private Date createdDate;
	
	/**
	 * Longitude of photograph.
	 */
	private double lon;
	
	/**
	 * Latitude of photograph.
	 */
	private double lat;
	
	/**
	 * Altitude of photograph.
	 */
	private double alt;

	/**
	 * Label color of photo.
	 */
	private Color labelColor;
	
	/**
	 * Create photo object.
	 * @param photoFile Photo file.
	 */
	public Photo(File photoFile) {
		// Coordinates and direction start at 0, which hasLocation and hasDirection read as not
		// set.
		this.photoFile = photoFile;
		this.memoValues = null;
		this.direction = 0;
		this.lon = 0;
		this.lat = 0;
		this.alt = 0;
		this.created = "";
		this.labelColor = null;
	}
	
	public boolean isStorage(File file) {
		String path = this.getImageLocation();
		// Compares path strings by prefix only. The paths are not resolved or checked on disk.
		return path.startsWith(file.getPath());
	}
	
	/**
	 * Get photo file.
	 * @return Returns the photo file.
	 */
	public File getPhotoFile() {
		return this.photoFile;
	}
	
	/**
	 * The photo contains a memo, set that information.
	 * @param values Values that are enabled to be assigned to a photo.
	 */
	public void setMemoValues(String[] values) {
		// The array is stored without copying, so later changes by the caller show here.
		this.memoValues = values;
	}
	
	/**
	 * Get the photo memo values.
	 * @return Will return 'null' if not set.
	 */
	public String[] getMemoValues() {
		return this.memoValues;
	}

	/**
	 * Get first tag.
	 * @return Return first tag or 'null'.
	 */
	public String getFirstTag() {
		if( this.memoValues == null || this.memoValues.length == 0 ) {
			return null;
		}
		return this.memoValues[0];
	}

	/**
	 * Get tags as comma separated string.
	 * @return Tags.
	 */
	public String getTags() {
		// ["a", "b"] gives "a,b". Null values give "". A leading empty value adds no comma, so
		// ["", "b"] gives "b".
		String tags = "";
		if( this.memoValues == null ) {
			return tags;
		}
		for( int i = 0; i < this.memoValues.length; i++ ) {
			if( tags.length() == 0 ) {
				tags = this.memoValues[i];
			}
			else {
				tags += "," + this.memoValues[i];
			}
		}
		return tags;
	}
	
	/**
	 * Get direction of photograph.
	 * @return Direction.
	 */
	public double getDirection() {
		return this.direction;
	}

	/**
	 * Set direction of photograph.
	 * @param dir Direction.
	 */
	public void setDirection(double dir) {
		this.direction = dir;
	}
	
	/**
	 * Get created string representation of the photo.
	 * @return String representation of the photo (taken from time).
	 */
	public String getCreated() {
		return this.created;
	}

	/**
	 * Set created string representation of the photo.
	 * @param date String representation of the photo (taken from time).
	 */
	public void setCreated(String date) {
		this.created = date;
	}

	/**
	 * Get created date object.
	 * @return Date object of the taken photo.
	 */
	public Date getCreatedDate() {
		return this.createdDate;
	}

	/**
	 * Set created date object.
	 * @param date Date object of the taken photo.
	 */
	public void setCreatedDate(Date date) {
		this.createdDate = date;
	}
	
	@Override
	public String getName() {
		return this.photoFile.getName();
	}

	/**
	 * Get photo path location.
	 * @return Path of the photo file.
	 */
	public String getImageLocation() {
		return this.photoFile.getPath();
	}
	
	/**
	 * Get longitude.
	 * @return Returns decimal degrees longitude.
	 */
	public double getLon() {
		return this.lon;
	}
	
	/**
	 * Set longitude.
	 * @param lon Decimal degrees.
	 */
	public void setLon(double lon) {
		this.lon = lon;
	}

	/**
	 * Get latitude.
	 * @return Returns decimal degrees.
	 */
	public double getLat() {
		return this.lat;
	}
	
	/**
	 * Set latitude.
	 * @param lat Latitude in decimal degrees.
	 */
	public void setLat(double lat) {
		this.lat = lat;
	}

	/**
	 * Get altitude.
	 * @return Altitude.
	 */
	public double getAlt() {
		return this.alt;
	}
	
	/**
	 * Set altitude.
	 * @param alt Altitude.
	 */
	public void setAlt(double alt) {
		this.alt = alt;
	}

	/**
	 * Get coordinate.
	 * @return Coordinate.
	 */
	public Coordinate getLocation() {
		// Longitude is x, latitude is y and altitude is z.
		return new Coord3dDouble(this.lon,this.lat,this.alt);
	}
	
	/**
	 * Get coordinate.
	 * @param model Coordinate model used to create the coordinate.
	 * @return Coordinate.
	 */
	public Coordinate getLocation(CoordinateModel model) {
		return model.createXYZ(this.lon,this.lat,this.alt);
	}
	
	@Override
	public int compareTo(Photo p) {
		// Compares by file name only, case-sensitive. Photos with the same name in different
		// folders compare as equal.
		return this.getName().compareTo( p.getName() );
	}
	
	@Override
	public File getFile() {
		return this.photoFile;
	}

	@Override
	public String getDisplayName() {
		// Uses the middle part from Files.split3 of the canonical path and falls back to the file
		// name. On IOException the trace is printed and null is returned.
		String displayName = null;
		try {
			String[] fileParts = Files.split3( this.photoFile.getCanonicalPath() );
			if( fileParts == null || fileParts.length != 3 ) {
				displayName = this.photoFile.getName();
			}
			else {
				displayName = fileParts[1];
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return displayName;
	}
	
	@Override
	public void setImageInfo(ImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}

	@Override
	public ImageInfo getImageInfo() {
		return this.imageInfo;
	}
	
	@Override
	public Color getLabelColor() {
		// An unset label color is shown as white.
		if( this.labelColor == null ) {
			return Color.WHITE;
		}
		return this.labelColor;
	}
	
	public void setLabelColor(Color labelColor) {
		this.labelColor = labelColor;
	}
	
	/**
	 * Check if photo has location.
	 * @return Returns false when lon or lat is 0.
	 */
	public boolean hasLocation() {
		// Zero marks an unset coordinate, so a photo exactly on the equator or the prime meridian
		// counts as having no location.
		if( this.lat != 0 && this.lon != 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Check if photo has direction.
	 * @return Returns false when direction is 0.
	 */
	public boolean hasDirection() {
		// Zero marks an unset direction, so a heading of exactly 0 counts as no direction.
		if( this.direction != 0 ) {
			return true;
		}
		return false;
	}

}
