package com.torvibex.app.ext.search_location.model;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Groups the names found at one coordinate. Names keep their insertion order.
 */
public final class SearchCoordinateIntersection {

	
	/** Coordinate */
	private Coordinate coordinate;
	
	/** Array of names */
	private ArrayList<String> names;
	
	/**
	 * Creates a new object
	 * @param coordinate Coordinate
	 */
	public SearchCoordinateIntersection(Coordinate coordinate) {
		this.coordinate = coordinate;
		names = new ArrayList<String>();
	}

	/**
	 * Returns a coordinate
	 */
	public final Coordinate getCoordinate() {
		return coordinate;
	}
	
	/**
	 * Checks if coordinate is equal
	 */
	public final boolean isEqual2D(Coordinate c) {
		return coordinate.isEqual2D(c);
	}
	
	/**
	 * Checks if contains a name - not case sensitive
	 */
	public final boolean containsName(String name) {
		// This is a substring match that ignores case, so "main" matches "Main Street". A null
		// name throws.
		name = name.toLowerCase();
		for(int i=0; i<names.size(); i++) {
			String s = names.get(i);
			s = s.toLowerCase();
			if (s.contains(name))
				return true;
		}
		return false;
	}
	
	/**
	 * Adds a name
	 */
	public final void addName(String name) {
		// Duplicates are checked case-sensitively, so "Main" and "MAIN" are both kept.
		if (names.contains(name))
			return;
		names.add(name);
	}
	
	/**
	 * Fills an array with names
	 */
	public final void addToList(ArrayList<String> nms) {
		for(int i=0; i<names.size(); i++) {
			String nm = names.get(i);
			if (nms.contains(nm))
				continue;
			nms.add(nm);
		}
	}
	
	/**
	 * Print for debug
	 */
	public final void print(int index) {
		Message.print("SearchCoordinateIntersection", index + ") Number of names : " + names.size());
		for(int i=0; i<names.size(); i++)
			Message.print("SearchCoordinateIntersection", " - Name : " + names.get(i));
	}
	
}
