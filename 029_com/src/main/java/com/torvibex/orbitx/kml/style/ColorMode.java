/*
 * Two fixed KML colour modes; the private constructor allows no others.
 */
package com.torvibex.orbitx.kml.style;

public class ColorMode {
	public static final ColorMode NORMAL = new ColorMode("normal"),
			RANDOM = new ColorMode("random");
	private String name;
	private ColorMode(String name){ this.name = name; }
	public String toString(){ return name; }
}
