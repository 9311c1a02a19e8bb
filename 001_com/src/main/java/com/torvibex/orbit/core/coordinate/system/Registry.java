/*
 * Turns class-path tables of units, ellipsoids, prime meridians, datums, geographic and projected
 * CRSs, plus a properties file of well-known texts, into domain objects on demand. Each table is
 * parsed once by table, which handles quoted and multi-line cells, and is then kept in a static
 * map by code that all callers share under the class lock. The read methods build fresh objects
 * from those cached rows on every call. getCRS tries the geographic table, then the projected one,
 * then the well-known texts, and projected and compound CRSs resolve their parts through
 * CRSFactory. openTable flattens the same maps into tab-separated listing rows.
 */
package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.system.projection.HotineObliqueMercator;
import com.torvibex.orbit.core.coordinate.system.projection.KrovakObliqueConformalConic;
import com.torvibex.orbit.core.coordinate.system.projection.KrovakObliqueConformalConicEN;
import com.torvibex.orbit.core.coordinate.system.projection.LambertConical1SP;
import com.torvibex.orbit.core.coordinate.system.projection.LambertConical2SP;
import com.torvibex.orbit.core.coordinate.system.projection.LambertConical2SPBelgium;
import com.torvibex.orbit.core.coordinate.system.projection.Mercator1SP;
import com.torvibex.orbit.core.coordinate.system.projection.ObliqueMercator;
import com.torvibex.orbit.core.coordinate.system.projection.ObliqueStereographic;
import com.torvibex.orbit.core.coordinate.system.projection.TransverseMercator;
import com.torvibex.orbit.core.coordinate.system.projection.TransverseMercatorSouth;
import com.torvibex.orbit.core.coordinate.system.transformation.CoordinateFrameRotation;
import com.torvibex.orbit.core.coordinate.system.transformation.GeoCentricTranslation;
import com.torvibex.orbit.core.coordinate.system.transformation.PositionVector;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The registry of units, ellipsoids, prime meridians, datums and CRSs, read from the EPSG tables
 * of the proj4j-epsg package on the class path (proj4/*.csv and proj4/wkt/epsg.properties). The
 * tables of {@link #openTable} are given as lines of tab-separated columns, header first.
 */
public final class Registry {
    /**
     * Absolute resource folder from the class-path root, prefixed to every file name given to
     * getResourceAsStream.
     */
    private static final String ROOT = "/proj4/";
    /** One arc-second in radians. */
    private static final double ARC_SECOND = Math.PI / 648000.0;

    /**
     * Row caches keyed by the first column's code, each null until its accessor first loads it and
     * kept for the life of the class; since rows stay as String arrays, every read parses columns
     * into new objects again.
     */
    private static Map<Integer, String[]> units;
    private static Map<Integer, String[]> ellipsoids;
    private static Map<Integer, String[]> primeMeridians;
    private static Map<Integer, String[]> datums;
    private static Map<Integer, String[]> geographicCRSs;
    private static Map<Integer, String[]> projectedCRSs;
    /**
     * Kept apart from the CSV maps because the texts come as a properties file keyed by CRS code.
     */
    private static Properties wellKnownTexts;

    private Registry() {
    }

    // ------------------------------------------------------------------ reading

    private static synchronized Map<Integer, String[]> table(String file) {
        // LinkedHashMap keeps file order, which listUnits, findUnitName and openTable follow; a
        // repeated code replaces the earlier row's value but keeps its first position.
        LinkedHashMap<Integer, String[]> rows = new LinkedHashMap<>();
        try (InputStream in = Registry.class.getResourceAsStream(ROOT + file)) {
            if (in == null) throw new IllegalStateException("Registry : Missing registry table '" + file + "'; the proj4j-epsg package must be on the class path");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // The first line is the header and is read only to be discarded.
            String line = reader.readLine();
            StringBuilder pending = null;
            while ((line = reader.readLine()) != null) {
                // While a record is open, each new physical line is joined with a newline and the
                // whole record is tested again.
                if (pending != null) {
                    pending.append('\n').append(line);
                    line = pending.toString();
                }
                if (countQuotes(line) % 2 == 1) {
                    pending = new StringBuilder(line);
                    continue;
                }
                // A complete record clears the pending one before the skip tests, so the comment
                // and blank checks see the joined text.
                pending = null;
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] cols = splitCSV(line);
                // Rows whose code comes out as 0 are dropped, so code 0 is never stored and every
                // lookup of 0 misses, which getUnit and the read methods turn into exceptions.
                int code = Numbers.getInteger(cols[0], 0);
                if (code != 0) rows.put(code, cols);
            }
        } catch (IOException e) {
            // I/O failure becomes unchecked; the caller's cache field stays null, so a later call
            // reads the file again.
            throw new IllegalStateException("Registry : Cannot read registry table '" + file + "': " + e.getMessage(), e);
        }
        return rows;
    }

    /**
     * Counts every double quote, escaped ones included; table uses only the parity.
     */
    private static int countQuotes(String line) {
        int n = 0;
        for (int i = 0; i < line.length(); i++) if (line.charAt(i) == '"') n++;
        return n;
    }

    /**
     * Splits on commas outside quotes; a doubled quote inside a quoted cell gives one literal
     * quote and other quotes are dropped. For example 12,"x,""y""",3 gives 12, x,"y" and 3. Cells
     * are not trimmed here; col does that.
     */
    private static String[] splitCSV(String line) {
        ArrayList<String> cols = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // The doubled-quote test applies only inside a quoted cell; outside one, each
                // quote just toggles quoting.
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                cols.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is always added, so a trailing comma gives an empty final cell and an
        // empty line one empty cell.
        cols.add(cell.toString());
        return cols.toArray(new String[0]);
    }

    /**
     * Each accessor loads its table on first use under the class lock; table is synchronized on
     * the same reentrant lock. If loading throws, the field stays null and the next call tries
     * again.
     */
    private static synchronized Map<Integer, String[]> units() {
        if (units == null) units = table("unit_of_measure.csv");
        return units;
    }

    private static synchronized Map<Integer, String[]> ellipsoids() {
        if (ellipsoids == null) ellipsoids = table("ellipsoid.csv");
        return ellipsoids;
    }

    private static synchronized Map<Integer, String[]> primeMeridians() {
        if (primeMeridians == null) primeMeridians = table("prime_meridian.csv");
        return primeMeridians;
    }

    private static synchronized Map<Integer, String[]> datums() {
        if (datums == null) datums = table("gdal_datum.csv");
        return datums;
    }

    private static synchronized Map<Integer, String[]> geographicCRSs() {
        if (geographicCRSs == null) geographicCRSs = table("gcs.csv");
        return geographicCRSs;
    }

    private static synchronized Map<Integer, String[]> projectedCRSs() {
        if (projectedCRSs == null) projectedCRSs = table("pcs.csv");
        return projectedCRSs;
    }

    /**
     * Properties.load(InputStream) reads ISO 8859-1 with escapes; the field is set only after a
     * full load, so a failed read leaves it null for a retry.
     */
    private static synchronized Properties wellKnownTexts() {
        if (wellKnownTexts == null) {
            Properties p = new Properties();
            try (InputStream in = Registry.class.getResourceAsStream(ROOT + "wkt/epsg.properties")) {
                if (in == null) throw new IllegalStateException("Registry : Missing registry texts; the proj4j-epsg package must be on the class path");
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Registry : Cannot read registry texts: " + e.getMessage(), e);
            }
            wellKnownTexts = p;
        }
        return wellKnownTexts;
    }

    /**
     * Missing trailing columns read as an empty string and every cell is trimmed, so short rows
     * behave as blank columns.
     */
    private static String col(String[] cols, int i) {
        return i < cols.length ? cols[i].trim() : "";
    }

    /**
     * Both parsers get 0 as their default, and callers in this class treat a 0 result as an absent
     * value.
     */
    private static int intCol(String[] cols, int i) {
        return Numbers.getInteger(col(cols, i), 0);
    }

    private static double doubleCol(String[] cols, int i) {
        return Numbers.getDouble(col(cols, i), 0);
    }

    // ------------------------------------------------------------------ units and datums

    private static String abbreviation(int code, String name) {
        // Short symbols for a few unit codes, with 9102 and 9122 sharing one; any other code keeps
        // its full name, which findUnitName also matches.
        switch (code) {
            case 9001: return "m";
            case 9002: return "ft";
            case 9003: return "ftUS";
            case 9036: return "km";
            case 9101: return "rad";
            case 9102:
            case 9122: return "deg";
            case 9201: return "";
            default: return name;
        }
    }

    /**
     * Columns: 0 code, 1 name, 2 passed through to Unit, 3 target unit code, 4 and 5 the two
     * conversion factors.
     */
    private static Unit toUnit(String[] cols) {
        int code = intCol(cols, 0);
        String name = col(cols, 1);
        double b = doubleCol(cols, 4), c = doubleCol(cols, 5);
        int target = intCol(cols, 3);
        // One zero factor is enough to take the fallback, and it also overrides the target code
        // read from column 3.
        if (b == 0 || c == 0) {
            // Packed sexagesimal units convert themselves; other units without factors count as degrees.
            b = Math.PI;
            c = 180;
            target = 9101;
        }
        return new Unit(code, name, abbreviation(code, name), col(cols, 2), target, b, c);
    }

    /**
     * Gets a unit by code.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static Unit getUnit(int code) {
        // A new Unit is built from the cached row on every call; code 0 always ends in the
        // exception because such rows are never stored.
        String[] cols = units().get(code);
        if (cols == null) throw new IllegalArgumentException("Registry : Unknown unit " + code);
        return toUnit(cols);
    }

    /** Lists all units. */
    public static Unit[] listUnits() {
        ArrayList<Unit> list = new ArrayList<>();
        for (String[] cols : units().values()) list.add(toUnit(cols));
        return list.toArray(new Unit[0]);
    }

    /** Finds a unit by name or abbreviation, ignoring case; null when none. */
    public static Unit findUnitName(String name) {
        // Builds units in file order and returns the first whose name or abbreviation matches, so
        // when two rows share an abbreviation such as deg the earlier row wins.
        for (String[] cols : units().values()) {
            Unit unit = toUnit(cols);
            if (Strings.equalsIgnoreCase(unit.getName(), name) || Strings.equalsIgnoreCase(unit.getAbbreviation(), name)) return unit;
        }
        return null;
    }

    /**
     * Reads an ellipsoid by code.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static Ellipsoid readEllipsoid(int code) {
        String[] cols = ellipsoids().get(code);
        if (cols == null) throw new IllegalArgumentException("Registry : Unknown ellipsoid " + code);
        // Columns: 1 name, 2 semi-major axis, 3 unit, 4 inverse flattening, 5 semi-minor axis.
        int unitCode = intCol(cols, 3);
        // The factor is the standard value of one unit of the row; codes 0 and 9001 skip the
        // lookup. Both axes are scaled but the inverse flattening is not, being a ratio: with a
        // factor of 0.5 an axis of 1000 becomes 500. The ellipsoid is then labelled 9001 because
        // its axes were converted.
        double factor = unitCode == 0 || unitCode == 9001 ? 1 : getUnit(unitCode).toStandard(1);
        return new Ellipsoid(code, col(cols, 1), 9001, doubleCol(cols, 2) * factor, doubleCol(cols, 4), doubleCol(cols, 5) * factor);
    }

    /**
     * Reads a prime meridian by code.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static PrimeMeridian readPrimeMeridian(int code) {
        // Longitude and unit stay raw; PrimeMeridian converts to degrees only when asked. A blank
        // unit column reads as 0.
        String[] cols = primeMeridians().get(code);
        if (cols == null) throw new IllegalArgumentException("Registry : Unknown prime meridian " + code);
        return new PrimeMeridian(code, col(cols, 1), doubleCol(cols, 2), intCol(cols, 3));
    }

    /**
     * Reads a datum by code; a vertical datum has no ellipsoid and prime meridian.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static Datum readDatum(int code) {
        String[] cols = datums().get(code);
        if (cols == null) throw new IllegalArgumentException("Registry : Unknown datum " + code);
        // Only a geodetic type, ignoring case, gets an ellipsoid and prime meridian; any other
        // type keeps both null. For a geodetic row, columns 5 and 6 must name known entries, and
        // blank ones read as 0 and throw.
        String type = col(cols, 2);
        if (!Strings.equalsIgnoreCase(type, "geodetic")) return new Datum(code, col(cols, 1), type, null, null);
        return new Datum(code, col(cols, 1), type, readEllipsoid(intCol(cols, 5)), readPrimeMeridian(intCol(cols, 6)));
    }

    // ------------------------------------------------------------------ tables

    /**
     * Opens a table as lines of tab-separated columns, header first: "area" (code, name),
     * "datum" (code, name, type) or "crs" (code, name, area, type, coordinate system, datum,
     * base CRS, shown, prime meridian, method).
     *
     * @throws IllegalArgumentException for an unknown table
     */
    public static ArrayList<String> openTable(String name) {
        ArrayList<String> lines = new ArrayList<>();
        // Areas come from column 7 of the datum table, not from an area table: each area lists the
        // names of its datums.
        if (Strings.equalsIgnoreCase(name, "area")) {
            lines.add("area_code\tarea_name");
            // TreeMap yields ascending area codes.
            TreeMap<Integer, StringBuilder> areas = new TreeMap<>();
            for (String[] cols : datums().values()) {
                int area = intCol(cols, 7);
                if (area == 0) continue;
                StringBuilder b = areas.computeIfAbsent(area, k -> new StringBuilder());
                if (b.length() < 120) b.append(b.length() == 0 ? "" : ", ").append(col(cols, 1));
            }
            for (Map.Entry<Integer, StringBuilder> e : areas.entrySet()) lines.add(e.getKey() + "\t" + e.getValue());
        } else if (Strings.equalsIgnoreCase(name, "datum")) {
            lines.add("datum_code\tdatum_name\tdatum_type");
            // Every datum in file order; a row with a blank type is still listed with an empty
            // type.
            for (String[] cols : datums().values()) lines.add(intCol(cols, 0) + "\t" + col(cols, 1) + "\t" + col(cols, 2));
        } else if (Strings.equalsIgnoreCase(name, "crs")) {
            lines.add("coord_ref_sys_code\tcoord_ref_sys_name\tarea_of_use_code\tcoord_ref_sys_kind\tcoord_sys_code\tdatum_code\tsource_geogcrs_code\tshow_crs\tprime_meridian_code\tcoord_op_method_code");
            for (String[] cols : geographicCRSs().values()) {
                // Geographic rows with a nonzero column 9 are left out, as are projected rows with
                // a nonzero column 7 below.
                if (intCol(cols, 9) != 0) continue;
                int datum = intCol(cols, 2);
                // Geographic rows take their area from their datum and have no base CRS or method.
                lines.add(row(intCol(cols, 0), col(cols, 1), datumArea(datum), "geographic 2D", intCol(cols, 10), datum, 0, intCol(cols, 7), 0));
            }
            for (String[] cols : projectedCRSs().values()) {
                if (intCol(cols, 7) != 0) continue;
                // Projected rows take area and prime meridian from their base geographic row; a
                // base missing from that table gives 0 for both.
                String[] base = geographicCRSs().get(intCol(cols, 3));
                int area = base == null ? 0 : datumArea(intCol(base, 2));
                int prime = base == null ? 0 : intCol(base, 7);
                lines.add(row(intCol(cols, 0), col(cols, 1), area, "projected", intCol(cols, 8), 0, intCol(cols, 3), prime, intCol(cols, 5)));
            }
            // Well-known texts add only codes that neither table holds; non-numeric keys and texts
            // of an unrecognised kind are skipped, and the order follows the property set, not the
            // file.
            for (String key : wellKnownTexts().stringPropertyNames()) {
                int code = Numbers.getInteger(key, 0);
                if (code == 0 || geographicCRSs().containsKey(code) || projectedCRSs().containsKey(code)) continue;
                String wkt = wellKnownTexts().getProperty(key);
                String kind = kindOf(wkt);
                if (kind == null) continue;
                lines.add(row(code, wktName(wkt), 0, kind, 0, 0, 0, 0, 0));
            }
        } else {
            throw new IllegalArgumentException("Registry : Unknown table '" + name + "'");
        }
        return lines;
    }

    /**
     * Column order matches the crs header; the show column is always 1.
     */
    private static String row(int code, String name, int area, String kind, int cs, int datum, int base, int prime, int method) {
        return code + "\t" + name + "\t" + area + "\t" + kind + "\t" + cs + "\t" + datum + "\t" + base + "\t1\t" + prime + "\t" + method;
    }

    private static int datumArea(int datumCode) {
        String[] cols = datums().get(datumCode);
        return cols == null ? 0 : intCol(cols, 7);
    }

    /**
     * Classifies by leading keyword only; a geographic text counts as 3D when it contains UP]
     * anywhere.
     */
    private static String kindOf(String wkt) {
        if (wkt.startsWith("GEOCCS")) return "geocentric";
        if (wkt.startsWith("VERT_CS")) return "vertical";
        if (wkt.startsWith("COMPD_CS")) return "compound";
        if (wkt.startsWith("GEOGCS")) return wkt.contains("UP]") ? "geographic 3D" : "geographic 2D";
        return null;
    }

    private static String wktName(String wkt) {
        // The name is the text between the first two double quotes; fewer than two gives an empty
        // name.
        int a = wkt.indexOf('"'), b = wkt.indexOf('"', a + 1);
        return a < 0 || b < 0 ? "" : wkt.substring(a + 1, b);
    }

    // ------------------------------------------------------------------ CRSs

    /**
     * Builds a CRS of the registry; null when the code is unknown.
     *
     * @throws IllegalArgumentException when the CRS uses a projection method that is not supported
     */
    public static CRS getCRS(int code) throws Exception {
        // Geographic codes win over projected ones, which win over the texts; a new CRS is built
        // on each call.
        String[] geographic = geographicCRSs().get(code);
        if (geographic != null) return geographicCRS(geographic);
        String[] projected = projectedCRSs().get(code);
        if (projected != null) return projectedCRS(projected);
        String wkt = wellKnownTexts().getProperty(Integer.toString(code));
        if (wkt == null) return null;
        return wktCRS(code, WellKnownTextNode.parse(wkt));
    }

    private static CRS geographicCRS(String[] cols) {
        int code = intCol(cols, 0);
        int datumCode = intCol(cols, 2);
        // A datum table row is preferred; otherwise a geodetic datum is assembled from this row,
        // with name from column 3, ellipsoid from column 6 and prime meridian from column 7.
        Datum datum = datums().containsKey(datumCode) ? readDatum(datumCode)
                : new Datum(datumCode, col(cols, 3), "geodetic", readEllipsoid(intCol(cols, 6)), readPrimeMeridian(intCol(cols, 7)));
        Operation toWGS = toWGS(cols, code);
        // Type 4 with the coordinate system from column 10; a transformation with a known method
        // becomes the CRS's only operation.
        return new CRS(code, col(cols, 1), datumArea(datumCode), 4, intCol(cols, 10), datum, null, null,
                toWGS == null ? null : new Operation[]{toWGS});
    }

    private static Operation toWGS(String[] cols, int code) {
        // Method code is column 13 and the seven parameters are columns 14 to 20. 9603 uses the
        // three translations only; 9606 and 9607 also turn three rotations from arc-seconds into
        // radians and multiply the scale by 1e-6. For example a rotation of 1.5 arc-seconds
        // becomes about 7.27e-6 radians.
        int method = intCol(cols, 13);
        double[] p = new double[7];
        for (int i = 0; i < 7; i++) p[i] = doubleCol(cols, 14 + i);
        OperationMethod m;
        if (method == 9603) {
            m = GeoCentricTranslation.create(p[0], p[1], p[2]);
        } else if (method == 9606) {
            m = PositionVector.create(p[0], p[1], p[2], p[3] * ARC_SECOND, p[4] * ARC_SECOND, p[5] * ARC_SECOND, p[6] * 1.0e-6);
        } else if (method == 9607) {
            m = CoordinateFrameRotation.create(p[0], p[1], p[2], p[3] * ARC_SECOND, p[4] * ARC_SECOND, p[5] * ARC_SECOND, p[6] * 1.0e-6);
        } else {
            // Any other method, a blank column read as 0 included, gives no operation, so the CRS
            // carries none.
            return null;
        }
        // Operation code comes from column 11; the source is the code passed in, which for
        // well-known texts is the text's own code rather than this row's.
        return new Operation(intCol(cols, 11), "", Operation.TYPE_TRANSFORMATION, code, CRS.WGS84_2D, 0, m);
    }

    private static CRS projectedCRS(String[] cols) throws Exception {
        int code = intCol(cols, 0);
        // The base is resolved through CRSFactory before any parameter is read; an unknown base is
        // an exception, not null.
        CRS base = CRSFactory.findCRSByCode(intCol(cols, 3));
        if (base == null) throw new IllegalArgumentException("Registry : Missing base CRS " + intCol(cols, 3) + " of CRS " + code);
        ParameterValueList parameters = new ParameterValueList();
        // Up to seven parameter triplets from column 9: code, value, unit; for i = 2 that is
        // columns 15, 16 and 17. A triplet with code 0 is skipped, while one with a code but an
        // unknown or blank unit throws from getUnit.
        for (int i = 0; i < 7; i++) {
            int parameter = intCol(cols, 9 + 3 * i);
            if (parameter == 0) continue;
            parameters.add(new ParameterValue(parameter, doubleCol(cols, 10 + 3 * i), getUnit(intCol(cols, 11 + 3 * i))));
        }
        int methodCode = intCol(cols, 5);
        OperationMethod method = projectionMethod(methodCode, parameters);
        if (method == null) {
            throw new IllegalArgumentException("Registry : Projection method " + methodCode + " of CRS " + code + " is not supported");
        }
        // Operation code from column 4; the operation runs from this CRS's code to the base's
        // code.
        Operation projection = new Operation(intCol(cols, 4), "", Operation.TYPE_CONVERSION, code, base.getCode(), 0, method);
        // Type 6 with area taken from the base and no datum of its own.
        CRS crs = new CRS(code, col(cols, 1), base.getArea(), 6, intCol(cols, 8), null, base, projection, null);
        int unit = intCol(cols, 2);
        // A blank or 9001 unit keeps the CRS's own axes; any other unit replaces them with easting
        // and northing in that unit.
        if (unit != 9001 && unit != 0) {
            crs.setAxes(new Axis[]{new Axis(1, "Easting", "east", "E", unit, 1), new Axis(2, "Northing", "north", "N", unit, 2)});
        }
        return crs;
    }

    /**
     * A new method object per call; 1024 goes through Mercator1SP's factory, and unknown codes
     * give null, which projectedCRS turns into an exception.
     */
    private static OperationMethod projectionMethod(int code, ParameterValueList p) {
        switch (code) {
            case 9807: return new TransverseMercator(p);
            case 9808: return new TransverseMercatorSouth(p);
            case 9801: return new LambertConical1SP(p);
            case 9802: return new LambertConical2SP(p);
            case 9803: return new LambertConical2SPBelgium(p);
            case 9804: return new Mercator1SP(p);
            case 1024: return Mercator1SP.createPseudoMercator(p);
            case 9809: return new ObliqueStereographic(p);
            case 9812: return new HotineObliqueMercator(p);
            case 9815: return new ObliqueMercator(p);
            case 9819: return new KrovakObliqueConformalConic(p);
            case 1041: return new KrovakObliqueConformalConicEN(p);
            default: return null;
        }
    }

    /**
     * Reads the second argument of a child AUTHORITY node with quotes stripped, so
     * AUTHORITY["X","1234"] gives 1234. A missing node or a value reading as 0 gives null.
     */
    private static Integer authority(WellKnownTextNode node) {
        WellKnownTextNode auth = node == null ? null : node.getArgumentByName("AUTHORITY");
        if (auth == null) return null;
        String value = Strings.replace(auth.getArgument(1).getName(), "\"", "");
        int code = Numbers.getInteger(value.trim(), 0);
        return code == 0 ? null : code;
    }

    private static String name(WellKnownTextNode node) {
        return Strings.replace(node.getArgument(0).getName(), "\"", "").trim();
    }

    private static CRS wktCRS(int code, WellKnownTextNode root) throws Exception {
        String kind = root.getName();
        if (Strings.equalsIgnoreCase(kind, "GEOCCS") || Strings.equalsIgnoreCase(kind, "GEOGCS")) {
            // A geographic or geocentric text needs a DATUM authority; without one the CRS is
            // null, and an unknown datum code throws from readDatum.
            Integer datumCode = authority(root.getArgumentByName("DATUM"));
            if (datumCode == null) return null;
            Datum datum = readDatum(datumCode);
            Operation toWGS = null;
            // Borrows the transformation of the first geographic row with the same datum whose
            // method is known; the assignment runs only for matching rows, so toWGS stays null
            // when none qualifies.
            for (String[] cols : geographicCRSs().values()) {
                if (intCol(cols, 2) == datumCode && (toWGS = toWGS(cols, code)) != null) break;
            }
            // Type 3 for geocentric; geographic is 5 with exactly three AXIS nodes, else 4.
            int type = Strings.equalsIgnoreCase(kind, "GEOCCS") ? 3 : (root.getArgumentsByName("AXIS").length == 3 ? 5 : 4);
            return new CRS(code, name(root), datumArea(datumCode), type, 0, datum, null, null, toWGS == null ? null : new Operation[]{toWGS});
        }
        if (Strings.equalsIgnoreCase(kind, "VERT_CS")) {
            // A missing VERT_DATUM authority gives datum code 0 and a missing node an empty name;
            // the CRS is type 7 with coordinate system 6499.
            Integer datumCode = authority(root.getArgumentByName("VERT_DATUM"));
            WellKnownTextNode datumNode = root.getArgumentByName("VERT_DATUM");
            Datum datum = new Datum(datumCode == null ? 0 : datumCode, datumNode == null ? "" : name(datumNode), "vertical", null, null);
            CRS crs = new CRS(code, name(root), 0, 7, 6499, datum, null, null, null);
            WellKnownTextNode unitNode = root.getArgumentByName("UNIT");
            Integer unit = authority(unitNode);
            // Without a UNIT authority, a factor other than 1, with 1 as the parse default,
            // triggers a lookup by the unit's name. Only a unit other than 9001 replaces the axes.
            if (unit == null && unitNode != null && Numbers.getDouble(unitNode.getArgument(1).getName(), 1) != 1) {
                Unit found = findUnitName(name(unitNode));
                if (found != null) unit = found.getCode();
            }
            if (unit != null && unit != 9001) crs.setAxes(new Axis[]{new Axis(114, "Gravity-related height", "up", "H", unit, 1)});
            return crs;
        }
        if (Strings.equalsIgnoreCase(kind, "COMPD_CS")) {
            // Arguments 1 and 2 are the horizontal and vertical parts, argument 0 being the name.
            // A missing authority or an unresolved part gives null; the area is taken from the
            // horizontal part.
            Integer h = authority(root.getArgument(1)), v = authority(root.getArgument(2));
            if (h == null || v == null) return null;
            CRS horizontal = CRSFactory.findCRSByCode(h), vertical = CRSFactory.findCRSByCode(v);
            if (horizontal == null || vertical == null) return null;
            return CRS.createCompound(code, name(root), horizontal.getArea(), horizontal, vertical);
        }
        // Any other root keyword gives null.
        return null;
    }
}
