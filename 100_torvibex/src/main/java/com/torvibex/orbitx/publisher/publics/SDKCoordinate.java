/*
 * Wraps the SDK viewer Coordinate in a holder and builds coordinates from a CRS name plus two or
 * three values. wrap and unwrap turn null into null, so callers can pass missing coordinates
 * through unchanged.
 */
package com.torvibex.orbitx.publisher.publics;

import dalratra.mapping3d.sdk.viewer.Coordinate;

public class SDKCoordinate
{
	public Coordinate coordinate;
	
	private SDKCoordinate(Coordinate coordinate)
	{
		this.coordinate=coordinate;
	}
	
	public static SDKCoordinate wrap(Coordinate coordinate2)
	{
		if(coordinate2==null) return null;
		return new SDKCoordinate(coordinate2);
	}

	public static Coordinate unwrap(SDKCoordinate coordinate)
	{
		if(coordinate==null) return null;
		return coordinate.coordinate;
	}
	
	/**
	 * Longitude goes in the x slot and latitude in the y slot, in the given CRS.
	 */
	public static SDKCoordinate fromXY(String crs,double longitude,double latitude)
	{
		Coordinate coordinate2 = Coordinate.fromXY(crs,longitude,latitude);
		return new SDKCoordinate(coordinate2);
	}
	
	public static SDKCoordinate fromXYZ(String crs,double longitude,double latitude,double altitude)
	{
		Coordinate coordinate2 = Coordinate.fromXYZ(crs,longitude,latitude,altitude);
		return new SDKCoordinate(coordinate2);
	}
}
