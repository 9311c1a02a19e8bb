/*
 * Loads one local KML file and prints Done if no exception is thrown.
 */
package com.torvibex.orbitx.kml;

public class Test {
	public static void main(String [] args) throws Exception {
		KMLStorage.load("/Users/demo/Desktop/doc (1).kml");
		
		System.out.println("Done.");
	}
}
