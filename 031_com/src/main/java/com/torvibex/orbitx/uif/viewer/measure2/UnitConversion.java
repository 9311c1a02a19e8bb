package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Registry;
import com.torvibex.orbit.core.coordinate.system.Unit;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Conversion of measured values, computed in metres, into the display unit of the measure tool:
 * lengths (1), areas (2) and volumes (3). The "get" methods give plain numbers, the "format"
 * methods group the thousands.
 */
public class UnitConversion {

    /** Unit of the measured values, and the default display unit. */
    private static final String METRE = "metre";
    private static final int METRE_CODE = 9001;

    private String displayUnit;
    /* Metres per display unit. */
    private double factor;

    /**
     * @param desktop The desktop of the measure tool
     * @param manager The measure manager
     */
    public UnitConversion(UIFDesktop desktop, MeasureManager manager) {
        setDisplayUnit(METRE);
    }

    /**
     * Set the display unit by name or abbreviation ("metre", "foot", "ftUS", ...); an unknown unit
     * falls back to metres.
     */
    public void setDisplayUnit(String unit) {
        Unit u = unit == null ? null : CRSFactory.findUnit(unit);
        if (u == null || u.toStandard(1.0) <= 0) {
            if (unit != null && !METRE.equals(unit)) {
                Message.print("UnitConversion", "Unknown display unit '" + unit + "', metres are used");
            }
            displayUnit = METRE;
            factor = 1.0;
            return;
        }
        displayUnit = unit;
        factor = u.toStandard(1.0);
    }

    /** @return the display unit */
    public String getDisplayUnit() {
        return displayUnit;
    }

    /** A length, as a plain number, converted to the display unit when asked. */
    public String getUnitValue(double value, int numberOfDigits, boolean convertToDisplayUnit) {
        return Numbers.doubleToString(convertToDisplayUnit ? value / factor : value, numberOfDigits);
    }

    /** A length, with grouped thousands, converted to the display unit when asked. */
    public String formatUnitValue(double value, int numberOfDigits, boolean convertToDisplayUnit) {
        return format(convertToDisplayUnit ? value / factor : value, numberOfDigits);
    }

    /** An area, as a plain number, converted to the display unit when asked. */
    public String getUnitValue2(double value, int numberOfDigits, boolean convertToDisplayUnit) {
        return Numbers.doubleToString(convertToDisplayUnit ? value / (factor * factor) : value, numberOfDigits);
    }

    /** An area, with grouped thousands, converted to the display unit when asked. */
    public String formatUnitValue2(double value, int numberOfDigits, boolean convertToDisplayUnit) {
        return format(convertToDisplayUnit ? value / (factor * factor) : value, numberOfDigits);
    }

    /** A volume converted to the display unit. */
    public double getUnitValue3(double value) {
        return value / (factor * factor * factor);
    }

    /** A volume, with grouped thousands, converted to the display unit when asked. */
    public String formatUnitValue3(double value, int numberOfDigits, boolean convertToDisplayUnit) {
        return format(convertToDisplayUnit ? getUnitValue3(value) : value, numberOfDigits);
    }

    /**
     * An area in square metres: the area of the 3D polygon through points when given, else the
     * plane (XY) area of path, else value.
     */
    public double getUnitValue_2(SPath path, ArrayList<OPoint3D> points, double value) {
        if (points != null && points.size() >= 3) {
            // Newell: half the length of the sum of the cross products around the polygon.
            double nx = 0, ny = 0, nz = 0;
            for (int i = 0; i < points.size(); i++) {
                OPoint3D a = points.get(i);
                OPoint3D b = points.get((i + 1) % points.size());
                nx += (a.getY() - b.getY()) * (a.getZ() + b.getZ());
                ny += (a.getZ() - b.getZ()) * (a.getX() + b.getX());
                nz += (a.getX() - b.getX()) * (a.getY() + b.getY());
            }
            return Math.sqrt(nx * nx + ny * ny + nz * nz) / 2.0;
        }
        if (path != null) {
            double area = 0;
            for (int i = 0; i < path.getPartCount(); i++) {
                area += Math.abs(path.getPart(i).calculateArea());
            }
            return area;
        }
        return value;
    }

    /**
     * A Z in metres given in the unit of a CRS: a CRS without vertical component keeps Z in metres,
     * so its Z is converted to the unit of its horizontal axes.
     */
    public double getZValue(double value, String crs) {
        CRS c = crs == null ? null : CRS.findCRS(crs);
        if (c == null || c.hasVerticalComponent() || c.isGeoGraphic() || c.isGeoCentric()) {
            return value;
        }
        int unitCode = c.getFirstAxisUnitCode();
        if (unitCode == METRE_CODE) {
            return value;
        }
        return Registry.getUnit(unitCode).fromStandard(value);
    }

    private static String format(double value, int numberOfDigits) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (numberOfDigits > 0) {
            pattern.append('.');
            for (int i = 0; i < numberOfDigits; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
