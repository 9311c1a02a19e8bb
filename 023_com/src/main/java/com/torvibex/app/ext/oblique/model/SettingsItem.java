/*
 * Keeps footprint colours for oblique photos in two forms. The first is one colour string per
 * compass direction, set either as text or from a Color converted by Colors.toString, and read
 * back through Colors.parseColor. The second is a separate map of Color values keyed by photo. The
 * two forms are independent; setting one never changes the other.
 */
package com.torvibex.app.ext.oblique.model;

import com.torvibex.tool.Colors;

import java.awt.Color;
import java.util.HashMap;

public class SettingsItem {
	

	/**
	 * Stored as text; null until a setter runs.
	 */
	private String footprintColorNorth;
	private String footprintColorSouth;
	private String footprintColorEast;
	private String footprintColorWest;

	private HashMap<String, Color> footprintColors = new HashMap<String, Color>();

	public SettingsItem() {
		

	}

	public void setFootprintColorNorth(String footprintColor) {

		footprintColorNorth = footprintColor;
	}

	public void setFootprintColorSouth(String footprintColor) {
		footprintColorSouth = footprintColor;
	}

	public void setFootprintColorEast(String footprintColor) {

		footprintColorEast = footprintColor;
	}

	public void setFootprintColorWest(String footprintColor) {

		footprintColorWest = footprintColor;
	}

	public void setColorFootprintNorth(Color color) {
		footprintColorNorth = Colors.toString(color);
	}

	public void setColorFootprintSouth(Color color) {
		footprintColorSouth = Colors.toString(color);
	}

	public void setColorFootprintEast(Color color) {
		footprintColorEast = Colors.toString(color);
	}

	public void setColorFootprintWest(Color color) {
		footprintColorWest = Colors.toString(color);
	}

	public String getFootprintColorNorth() {
		return footprintColorNorth;
	}

	public String getFootprintColorSouth() {
		return footprintColorSouth;
	}

	public String getFootprintColorEast() {
		return footprintColorEast;
	}

	public String getFootprintColorWest() {
		return footprintColorWest;
	}
	
	public Color getColorFootprintNorth() {
		// Color.MAGENTA is handed to parseColor as its fallback value.
		return Colors.parseColor(footprintColorNorth, Color.MAGENTA);
	}

	public Color getColorFootprintSouth() {
		return Colors.parseColor(footprintColorSouth, Color.MAGENTA);
	}

	public Color getColorFootprintEast() {
		return Colors.parseColor(footprintColorEast, Color.MAGENTA);
	}

	public Color getColorFootprintWest() {
		return Colors.parseColor(footprintColorWest, Color.MAGENTA);
	}


	public void setFootprintColor(String photo, Color color) {
		// A later call for the same photo replaces its colour; HashMap also accepts a null key.
		footprintColors.put(photo, color);
	}

	public Color getFootprintColor(String photo) {
		// No entry and an entry stored as null both give null.
		Object object = footprintColors.get(photo);
		if( object==null){
			return null;
		}else{
			return (Color) object;
		}
	}

}
