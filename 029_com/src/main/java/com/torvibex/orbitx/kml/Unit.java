/*
 * Fixed set of three unit codes; valueOf scans List with Strings.equals and returns the matching
 * shared instance, or null.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.Strings;

public class Unit {
	public static final Unit
		fraction=new Unit("fraction"),
		pixels=new Unit("pixels"),
		insetPixels=new Unit("insetPixels");
	
	public static final Unit [] List=new Unit [] {fraction, pixels, insetPixels};
	
	public static Unit valueOf(String code) {
		for(Unit unit : List) {
			if(Strings.equals(unit.getCode(), code)) return unit;
		}
		return null;
	}
	
	private String code;
	
	/**
	 * The constructor is private, so these three constants are the only instances.
	 */
	private Unit(String code) {
		this.code=code;
	}
	
	public String getCode() {
		return code;
	}
	
	public String toString() {
		return this.code;
	}
}
