/*
 * Defines a fixed set of altitude-mode values, each wrapping its text code, with a lookup from a
 * code back to the shared instance.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.Strings;

public class AltitudeMode {
	
	public static final AltitudeMode
		relativeToGround=			new AltitudeMode("relativeToGround"),
		clampToGround=				new AltitudeMode("clampToGround"),
		clampedToGround=			new AltitudeMode("clampedToGround"),
		absolute=					new AltitudeMode("absolute"),
		relativeToSeaFloor=			new AltitudeMode("relativeToSeaFloor"),
		clampToSeaFloor=			new AltitudeMode("clampToSeaFloor");
	
	
	/**
	 * Search order for valueOf; a new constant must also be added here, or valueOf will not find
	 * it.
	 */
	public static final AltitudeMode [] 
          List=new AltitudeMode []  { 
		  relativeToGround, 
		  clampToGround,
		  clampedToGround, 
		  absolute, 
		  relativeToSeaFloor,
		  clampToSeaFloor 
	};
	
// ==============================================
// Static
// ==============================================

	public static AltitudeMode valueOf(String code) {
		// Compares codes with Strings.equals; for example "absolute" returns the absolute
		// instance, and a code matching no entry falls through to null.
		for(AltitudeMode mode : List) {
			if(Strings.equals(mode.getCode(), code)) return mode;
		}
		return null;
	}
	
// ================================================
// Instance
// ================================================
	
	private String code;
	
	/**
	 * The constructor is private, so the six constants are the only instances and can be compared
	 * by reference.
	 */
	private AltitudeMode(String code) {
		this.code=code;
	}
	
	public String getCode() {
		return code;
	}
	
	public String toString() {
		return this.code;
	}
}
