/*
 * Runs a one-off check of a coordinate transform. main sets up the tool environment and the CRS
 * factory, converts one fixed point from CRS "4326" to "2100", and prints the computed X and Y
 * beside hard-coded expected values, together with their differences. When the class loads, a
 * GRS80 ellipsoid is built and two transverse Mercator projections are created and initialized
 * against it.
 */
package com.torvibex.orbit.core.coordinate.system.custom;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.coordinate.system.Ellipsoid;
import com.torvibex.orbit.core.coordinate.system.projection.TransverseMercator;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.Angles;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

public final class Greece {
    // ----------------------------------------- [CONSTANTS] ---------------------------------------------------------
    private static final Ellipsoid ellipsoid = new Ellipsoid(
        0, "GRS80", 9001, 6378137.000, 298.25722210100000000000000, 0.0
    );
	/**
	 * Both projections get the same arguments except the last, which is 0.0 here and -2000000.0 in
	 * projection2.
	 */
	private static final TransverseMercator projection1 = TransverseMercator.create(Angles.degToRad(0.0), Angles.degToRad(24.0), 0.9996, 500000.0, 0.0);
	private static final TransverseMercator projection2 = TransverseMercator.create(Angles.degToRad(0.0), Angles.degToRad(24.0), 0.9996, 500000.0, -2000000.0);
	
	
	// ----------------------------------------- [CONSTRUCTORS] ------------------------------------------------------
	static {
	    // Static initializers run in textual order, so the ellipsoid field is already set when the
	    // projections are initialized with it.
	    projection1.initializeProjection(ellipsoid);
	    projection2.initializeProjection(ellipsoid);
    }
	
	
    // ------------------------------------------ [METHODS] ----------------------------------------------------------
    public static void main(String[] args) throws Exception {
		Start.init(args);
		Message.print("Greece", "Custom CRS Greece");
		CRSFactory2.initialize();
		
		// The three values fill the X, Y and Z slots of the input coordinate, in that order.
		Coord3dDouble coord = new Coord3dDouble(23.680851, 37.945075, 39.741);
		Coord3dDouble outcoord = CRSTransform.transformCoordinate(coord, "4326", "2100");
		
		Message.print("Greece", "Expected X: " + 471809.329);
		Message.print("Greece", "    calc X: " + outcoord.getX());
		Message.print("Greece", "Expected Y: " + 4199482.016);
		Message.print("Greece", "    calc Y: " + outcoord.getY());
		// Each difference is computed minus expected, and DXY is their Euclidean length from
		// Math.hypot, e.g. DX 3 and DY 4 give 5.
		Message.print("Greece", "DX  = " + (outcoord.getX() - 471809.329));
		Message.print("Greece", "DY  = " + (outcoord.getY() - 4199482.016));
		Message.print("Greece", "DXY = " + (Math.hypot(outcoord.getX() - 471809.329, outcoord.getY() - 4199482.016)));
		Message.print("Greece", "Done");
		
	    Start.exit(0);
    }
}
