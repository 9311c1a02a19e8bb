package com.torvibex.orbitx.uif.util.unit;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Unit;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Conversion and formatting of measured values, computed in metres, into a length unit: the
 * given unit ("metre", "foot", "ftUS", ...), or else the default unit of the preferences (metres
 * when none is set). Lengths have the power 1, areas 2 and volumes 3.
 */
public final class UnitManager {

	/** The unit of the measured values. */
	private static final String METRE = "metre";
	/** Decimals of geographic coordinates (degrees) and of the other coordinates. */
	private static final int DECIMALS_DEGREES = 8;
	private static final int DECIMALS_METRIC = 3;
	/** Decimals of the fixed values. */
	private static final int DECIMALS_FIXED = 3;

	private UnitManager() {
	}

	/** The unit asked, else the default unit, else metres. */
	private static Unit findUnit(String unit) {
		String name = (unit != null) ? unit : PreferenceManager.getDefaultUnit();
		Unit found = (name == null) ? null : CRSFactory.findUnit(name);
		if (found == null || found.toStandard(1.0) <= 0) {
			found = CRSFactory.findUnit(METRE);
		}
		return found;
	}

	/** Metres in one unit. */
	private static double getFactor(String unit) {
		Unit found = findUnit(unit);
		return (found == null) ? 1.0 : found.toStandard(1.0);
	}

	/**
	 * @param unit a unit (null for the default unit)
	 * @return its symbol, such as "m" or "ft"
	 */
	public static String getSuffixUnit(String unit) {
		Unit found = findUnit(unit);
		return (found == null || found.getAbbreviation() == null) ? "m" : found.getAbbreviation();
	}

	/**
	 * @param unit a unit (null for the default unit)
	 * @return the symbol of its square, such as "m²"
	 */
	public static String getSuffixUnit2(String unit) {
		return getSuffixUnit(unit) + "\u00b2";
	}

	/**
	 * @param unit a unit (null for the default unit)
	 * @return the symbol of its cube, such as "m³"
	 */
	public static String getSuffixUnit3(String unit) {
		return getSuffixUnit(unit) + "\u00b3";
	}

	/**
	 * @param crs a CRS code (may be null)
	 * @return the decimals shown for coordinates of the CRS: 8 in degrees, else 3
	 */
	public static int getDecimalsWithCRS(String crs) {
		try {
			CRS found = CRSFactory.findCRS(crs);
			if (found != null && found.isGeoGraphic()) {
				return DECIMALS_DEGREES;
			}
		} catch (Exception e) {
			Message.printError("UnitManager", e, "Unknown CRS '" + crs + "'");
		}
		return DECIMALS_METRIC;
	}

	/**
	 * Convert a measured value into a unit.
	 *
	 * @param type the kind of value: 0 length, 1 area, 2 volume, 3 height
	 * @param value the value in metres (square or cubic metres)
	 * @param unit the unit (null for the default unit)
	 * @return the value in the unit
	 */
	public static double getNewValue(int type, double value, String unit) {
		double factor = getFactor(unit);
		switch (type) {
		case 1:
			return value / (factor * factor);
		case 2:
			return value / (factor * factor * factor);
		default:
			return value / factor;
		}
	}

	/**
	 * @param value a length in a unit
	 * @param unit the unit (null for the default unit)
	 * @return the length in metres
	 */
	public static double getMeterValue(double value, String unit) {
		return value * getFactor(unit);
	}

	/**
	 * Give an area in square metres: of the 3D polygon through points when given, else the plane
	 * area of a path, else the value.
	 *
	 * @param path a path (may be null)
	 * @param points the corners of a 3D polygon (may be null)
	 * @param value an area in square metres
	 * @param unit the unit of the result (null for square metres)
	 * @return the area
	 */
	public static double getUnitValue_2(SPath path, ArrayList<OPoint3D> points, double value, String unit) {
		double area = value;
		if (points != null && points.size() >= 3) {
			/* Newell: half the length of the sum of the cross products around the polygon. */
			double nx = 0, ny = 0, nz = 0;
			for (int i = 0; i < points.size(); i++) {
				OPoint3D a = points.get(i);
				OPoint3D b = points.get((i + 1) % points.size());
				nx += (a.getY() - b.getY()) * (a.getZ() + b.getZ());
				ny += (a.getZ() - b.getZ()) * (a.getX() + b.getX());
				nz += (a.getX() - b.getX()) * (a.getY() + b.getY());
			}
			area = Math.sqrt(nx * nx + ny * ny + nz * nz) / 2.0;
		} else if (path != null) {
			area = 0.0;
			for (int i = 0; i < path.getPartCount(); i++) {
				area += Math.abs(path.getPart(i).calculateArea());
			}
		}
		return (unit == null) ? area : getNewValue(1, area, unit);
	}

	/**
	 * Give a value as text.
	 *
	 * @param value the value (in metres, square or cubic metres as the power says)
	 * @param decimals the decimals shown
	 * @param convert true to convert the value into the unit
	 * @param withSuffix true to add the symbol of the unit
	 * @param power "²" for an area, "³" for a volume, null for a length
	 * @param unit the unit (null for the default unit)
	 * @return the text, such as "12.345 m"
	 */
	public static String getUnitValue1(double value, int decimals, boolean convert, boolean withSuffix, String power,
			String unit) {
		double shown = convert ? getNewValue(getType(power), value, unit) : value;
		return Numbers.doubleToString(shown, decimals) + getSuffix(withSuffix, power, unit);
	}

	/**
	 * Give a value as text with grouped thousands.
	 *
	 * @param value the value (in metres, square or cubic metres as the power says)
	 * @param decimals the decimals shown
	 * @param convert true to convert the value into the unit
	 * @param withSuffix true to add the symbol of the unit
	 * @param power "²" for an area, "³" for a volume, null for a length
	 * @param unit the unit (null for the default unit)
	 * @return the text, such as "1,234.5 m²"
	 */
	public static String formatUnitValue(double value, int decimals, boolean convert, boolean withSuffix, String power,
			String unit) {
		double shown = convert ? getNewValue(getType(power), value, unit) : value;
		DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
		format.setMinimumFractionDigits(Math.max(0, decimals));
		format.setMaximumFractionDigits(Math.max(0, decimals));
		return format.format(shown) + getSuffix(withSuffix, power, unit);
	}

	/**
	 * @param value a length in metres
	 * @param unit the unit (null for the default unit)
	 * @return the length in the unit with three decimals and the symbol, such as "12.300 m"
	 */
	public static String getFixedStringValue(double value, String unit) {
		return getUnitValue1(value, DECIMALS_FIXED, true, true, null, unit);
	}

	/** The kind of value of a power text. */
	private static int getType(String power) {
		if ("\u00b2".equals(power) || "2".equals(power)) {
			return 1;
		}
		if ("\u00b3".equals(power) || "3".equals(power)) {
			return 2;
		}
		return 0;
	}

	/** The symbol added after a value. */
	private static String getSuffix(boolean withSuffix, String power, String unit) {
		if (!withSuffix) {
			return "";
		}
		switch (getType(power)) {
		case 1:
			return " " + getSuffixUnit2(unit);
		case 2:
			return " " + getSuffixUnit3(unit);
		default:
			return " " + getSuffixUnit(unit);
		}
	}
}
