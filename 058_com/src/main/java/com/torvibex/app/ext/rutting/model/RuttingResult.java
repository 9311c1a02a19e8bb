/*
 * Immutable record of one rutting detection: an id, an area, a minimum and maximum angle, and a
 * coordinate in its own CRS. Numeric getters return raw doubles, and their string counterparts
 * format through UnitManager. The short id is derived once at construction by stripping leading
 * zeros.
 */
package com.torvibex.app.ext.rutting.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.uif.util.unit.UnitManager;

public final class RuttingResult
{
	private String idLong, idShort;
	private double area, angleMinimum, angleMaximum;
	private CRSCoordinate coordinate;

	public RuttingResult(String idLong, double area, double angleMinimum, double angleMaximum, CRSCoordinate coordinate)
	{
		this.idLong = idLong;
		// Stripping is done here once, so the constructor throws for an id that is empty or starts
		// with a non-digit before reaching a non-zero digit.
		this.idShort = removeLeadingZeros(idLong);

		this.area = area;
		this.angleMinimum = angleMinimum;
		this.angleMaximum = angleMaximum;

		this.coordinate = coordinate;
	}

	public final String getIdLong()
	{
		return this.idLong;
	}

	public final String getIdShort()
	{
		return this.idShort;
	}

	public final int getId()
	{
		// Parses the short id. An id that is not a plain integer, such as "12a", throws
		// NumberFormatException.
		return Integer.parseInt(this.idShort);
	}

	public final double getArea()
	{
		return this.area;
	}

	public final String getSurface()
	{
		// Each formatted getter passes its own precision argument to UnitManager: 2 for the area,
		// 4 for the minimum angle and 3 for the maximum angle.
		return "" + UnitManager.getUnitValue1(this.area, 2, false, false, null, null);
	}

	public final double getAngleMinimum()
	{
		return this.angleMinimum;
	}

	public final String getAngleMin()
	{
		return "" + UnitManager.getUnitValue1(this.angleMinimum, 4, false, false, null, null);
	}

	public final double getAngleMaximum()
	{
		return this.angleMaximum;
	}

	public final String getAngleMax()
	{
		return "" + UnitManager.getUnitValue1(this.angleMaximum, 3, false, false, null, null);
	}

	public final Coordinate getCoordinate(String crs)
	{
		// Transforms into the requested CRS on every call. Nothing is cached.
		return this.coordinate.transformTo(crs).getCoordinate();
	}

	public final CRSSpatialObject getSpatialPoint()
	{
		// Wraps the stored coordinate in a one-vertex 3D point that keeps the original CRS.
		Coordinate[] coordinates = new Coordinate[] {this.coordinate.getCoordinate()};

		SpatialPoint geometry = new SpatialPoint(CoordinateModel.CM_3D, coordinates);

		return new CRSSpatialObject(this.coordinate.getCRS(), geometry);
	}

	private static String removeLeadingZeros(String id)
	{
		String newId = id;

		// The loop always leaves at least one character, so "000" becomes "0" and "00042" becomes
		// "42". An empty id throws, because the length check never stops the loop and the
		// substring fails.
		while(newId.length() != 1)
		{
			// Only the first character is parsed. A non-digit such as "-" or "A" throws
			// NumberFormatException.
			int firstInteger = Integer.parseInt(newId.substring(0, 1));

			if(firstInteger > 0)
			{
				break;
			}

			newId = newId.substring(1, newId.length());
		}

		return newId;
	}
}
