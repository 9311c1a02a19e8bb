/*
 * KML display modes; the public constructor also permits names besides default and hide.
 */
package com.torvibex.orbitx.kml.style;

public class DisplayMode {
	public static final DisplayMode DEFAULT = new DisplayMode("default"),
			HIDE = new DisplayMode("hide");
	private String name;
	public DisplayMode(String name){ this.name = name; }
	public String toString(){ return name; }
}
