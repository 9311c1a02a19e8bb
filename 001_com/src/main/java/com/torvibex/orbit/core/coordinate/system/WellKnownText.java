/*
 * Converts coordinate reference systems to and from well-known text (WKT) node trees built by
 * WellKnownTextNode. parseSpatialReferenceSystem branches on the root tag (GEOCCS, GEOGCS, PROJCS
 * or VERTCS) and calls the private parse helpers for units, prime meridians, datums, TOWGS84
 * coefficients and projection parameters. Whenever a node carries an EPSG AUTHORITY, the object is
 * taken from Registry instead of being built from the text. writeSpatialReferenceSystem goes the
 * other way through the write helpers, adding an EPSG AUTHORITY only for codes in a fixed range.
 * Projection names and EPSG parameter codes are paired the same way in both directions, so written
 * PROJCS text reads back into the same parameter codes.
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
import com.torvibex.orbit.core.coordinate.system.projection.ProjectionGrid;
import com.torvibex.orbit.core.coordinate.system.projection.TransverseMercator;
import com.torvibex.orbit.core.coordinate.system.projection.TransverseMercator2;
import com.torvibex.orbit.core.coordinate.system.projection.TransverseMercatorSouth;
import com.torvibex.orbit.core.coordinate.system.transformation.CoordinateFrameRotation;
import com.torvibex.orbit.core.coordinate.system.transformation.GeoCentricTranslation;
import com.torvibex.orbit.core.coordinate.system.transformation.MolodenskyBadekas;
import com.torvibex.orbit.core.coordinate.system.transformation.PositionVector;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Parser and formatter for spatial reference systems as strings in 'well-known text' (WKT) format,
 * optionally with EPSG numerical references.
 */
public final class WellKnownText {
    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private WellKnownText(){
    }

    /**
     * Remove quotes around the given string, change "hello" to hello.
     * @param name Name to unquote
     * @return Unquoted name
     */
    private static String unquote(String name){
        // Whitespace is trimmed first, so input such as `  "GRS_1980" ` passes the quote checks
        // and comes back as GRS_1980; text without a leading or trailing double quote is rejected
        // rather than returned unchanged.
        name = Strings.trim(name);
        if (!Strings.startsWith(name, "\"")){
            throw new IllegalArgumentException("WellKnownText : Name '" + name + "' does not start with a quote");
        }
        if (!Strings.endsWith(name, "\"")){
            throw new IllegalArgumentException("WellKnownText : Name '" + name + "' does not end with a quote");
        }
        // Only the first and last characters are dropped, so a quote inside the name stays as it
        // is.
        return Strings.substring(name, 1, Strings.getLength(name) - 1);
    }


    /**
     * Reads a bare numeric argument; a missing optional argument arrives as null and counts as 0,
     * which lets a short TOWGS84 list leave its rotations and scale at zero.
     */
    private static double readDoubleValue(WellKnownTextNode node){
        if (node == null){
            return 0;
        }
        // Unlike the Numbers.getDouble calls elsewhere in this class, Double.parseDouble has no
        // fallback and throws NumberFormatException on text that is not a number.
        return Double.parseDouble(node.getName());
    }

    /**
     * Turns an AUTHORITY["name","code"] node into an EPSG code, or null when the node is absent,
     * names another authority, or holds a code that reads as 0. For example
     * AUTHORITY["EPSG","2154"] gives 2154, while AUTHORITY["OTHER","2154"] gives null.
     */
    private static Integer readEpsgCode(WellKnownTextNode node){
        if (node == null){
            return null;
        }
        
        // Both arguments must be quoted strings, so an unquoted authority name or code throws
        // IllegalArgumentException from unquote instead of being ignored.
        String aut = unquote(node.getArgument(0).getName());
        String num = unquote(node.getArgument(1).getName());
        
        if (!Strings.equalsIgnoreCase(aut,"EPSG")){
            return null;
        }
        // A zero result, whether the code is literally "0" or the 0 fallback passed to
        // Numbers.getDouble's integer counterpart is used, is treated as no code, so callers fall
        // back to building the object from the text.
        int code = Numbers.getInteger(num, 0);
        if (code == 0) {
            return null;
        } else {
            return code;
        }
    }

    /**
     * Appends AUTHORITY["EPSG","code"] to the given node, but only for the EPSG authority and for
     * codes from 1 to 999999. Objects built from text without an authority carry code 0, so they
     * are written without an AUTHORITY tag; a code of 1000000 or more is also left out.
     */
    private static void addEpsgAuthority(WellKnownTextNode nd, String authName, int authCode){
        if (!Strings.equalsIgnoreCase(authName,"EPSG")){
            return;
        }
        if ((authCode <= 0) || (authCode >= 1000000)) {
            return;
        }
        // The authority name and the code are both written inside quotes, which is the form
        // readEpsgCode expects when the text is read back.
        WellKnownTextNode auth = new WellKnownTextNode("AUTHORITY", null);
        auth.addArgument(new WellKnownTextNode("\"" + authName + "\"", null));
        String s = "" + authCode;
        auth.addArgument(new WellKnownTextNode("\"" + s +"\"", null));
        nd.addArgument(auth);
    }

    /**
     * Resolves a UNIT node in three steps: an EPSG AUTHORITY wins outright, then a fixed list of
     * case-insensitive aliases for foot, US survey foot, metre, degree and radian is mapped to
     * registry units, and any other name becomes an ad-hoc Unit with code 0.
     */
    private static Unit parseUnit(WellKnownTextNode node)
    throws Exception {
        String name = unquote(node.getArgument(0).getName());
        String value = node.getArgument(1).getName();
        // A zero factor, whether it is written as 0 or comes from the 0 fallback for text that
        // does not parse, is replaced by 1 before the checks below.
        double toStd = Numbers.getDouble(value, 0);
        if (toStd == 0) {
            toStd = 1;
        }
        // The authority is checked before the aliases, so UNIT["metre",1,AUTHORITY["EPSG","9002"]]
        // gives the registry unit 9002 and not the metre unit.
        WellKnownTextNode auth = node.getArgumentByName("AUTHORITY");
        Integer code = readEpsgCode(auth);
        if (code != null) {
            Unit un = Registry.getUnit(code.intValue());
            return un;
        }
        // The aliases pair ft/Foot with 9002, ftUS/Foot_US/US survey foot with 9003, meter/metre/m
        // with 9001, deg/degree with 9102 and rad/radian with 9101, and the factor written in the
        // text is ignored for all of them.
        if (Strings.equalsIgnoreCase(name, "Foot")) {
            return Registry.getUnit(9002);
        }
        if (Strings.equalsIgnoreCase(name, "ft")) {
            return Registry.getUnit(9002);
        }
        if (Strings.equalsIgnoreCase(name, "Foot_US")) {
            return Registry.getUnit(9003);
        }
        if (Strings.equalsIgnoreCase(name, "ftUS")) {
            return Registry.getUnit(9003);
        }
        if (Strings.equalsIgnoreCase(name, "US survey foot")) {
            return Registry.getUnit(9003);
        }
        if (Strings.equalsIgnoreCase(name, "meter")) {
            return Registry.getUnit(9001);
        }
        if (Strings.equalsIgnoreCase(name, "metre")) {
            return Registry.getUnit(9001);
        }
        if (Strings.equalsIgnoreCase(name, "m")) {
            return Registry.getUnit(9001);
        }
        if (Strings.equalsIgnoreCase(name, "degree")) {
            return Registry.getUnit(9102);
        }
        if (Strings.equalsIgnoreCase(name, "deg")) {
            return Registry.getUnit(9102);
        }
        if (Strings.equalsIgnoreCase(name, "radian")) {
            return Registry.getUnit(9101);
        }
        if (Strings.equalsIgnoreCase(name, "rad")){
            return Registry.getUnit(9101);
        }
        // An unrecognised unit with a factor other than 1, for example UNIT["link",0.201168], is
        // reported as an error and then built with factor 1, so its values are read as if in the
        // base unit.
        if (toStd != 1) {
            Message.printError("WellKnownText", null,
                    "A non-standard unit '" + name + "' was found (factor " + toStd + "), add an EPSG AUTHORITY tag to enable it");
            toStd = 1;
        }
        // The fallback unit has code 0, so addEpsgAuthority writes no AUTHORITY for it. It is
        // always typed as a length based on code 9001, even when the name suggests an angle.
        Unit unknown = new Unit(0, name, name, "length", 9001, toStd, 1.0);
        return unknown;
    }

    /**
     * Writes UNIT["Name",factor] with the first letter of the unit name upper-cased, for example
     * "metre" becomes "Metre". The factor is the unit's value for 1 converted to the standard
     * unit.
     */
    private static WellKnownTextNode writeUnit(Unit un){
        WellKnownTextNode nd = new WellKnownTextNode("UNIT", null);
        String name = un.getName();
        name = Strings.toUpperCase(Strings.substring(name, 0, 1))
                + Strings.substringFrom(name, 1);
        nd.addArgument(new WellKnownTextNode("\"" + name + "\"", null));
        // toStandard(1) gives the size of one unit in the standard unit, which is the factor
        // parseUnit reads from the second argument.
        nd.addArgument(new WellKnownTextNode("" + un.toStandard(1), null));
        addEpsgAuthority(nd, "EPSG", un.getCode());
        return nd;
    }

    /**
     * Builds the prime meridian from PRIMEM["name",longitude], or takes it from Registry when an
     * EPSG AUTHORITY is present. The longitude is read with a 0 fallback, and crsId is used as the
     * id of a meridian built from text.
     */
    private static PrimeMeridian parsePrimeMeridian(int crsId, WellKnownTextNode node)
    throws Exception {
        String meridianName = unquote(node.getArgument(0).getName());
        String longitude = node.getArgument(1).getName();
        double lonDeg = Numbers.getDouble(longitude, 0);
        WellKnownTextNode auth = node.getArgumentByName("AUTHORITY");
        Integer code = readEpsgCode(auth);
        // With an authority, the parsed name and longitude are discarded in favour of the registry
        // meridian.
        if (code != null) {
            return Registry.readPrimeMeridian(code.intValue());
        }
        // A meridian built from text always uses unit code 9102, so the PRIMEM longitude is read
        // as degrees whatever UNIT the enclosing CRS declares.
        PrimeMeridian pm = new PrimeMeridian(crsId, meridianName, lonDeg, 9102);
        return pm;
    }

    /**
     * Writes PRIMEM["name",longitude] with the longitude taken from getLonFromGreenwichDeg,
     * followed by an EPSG authority when the meridian's code is in range.
     */
    private static WellKnownTextNode writePrimeMeridian(PrimeMeridian pm){
        WellKnownTextNode nd = new WellKnownTextNode("PRIMEM", null);
        String meridianName = pm.getName();
        nd.addArgument(new WellKnownTextNode("\"" + meridianName + "\"", null));
        // The longitude is written in degrees, the same unit parsePrimeMeridian assumes when it
        // reads the value back.
        nd.addArgument(new WellKnownTextNode("" + pm.getLonFromGreenwichDeg(), null));
        addEpsgAuthority(nd, "EPSG", pm.getCode());
        return nd;
    }

    /**
     * Read transformation coefficients from a Well-Known Text node.
     * The following format is supported:
     * <code>TOWGS84[dX, dY, dZ, rotX, rotY, rotZ, scaleDifference]</code>. Rotations are in arc-seconds, scaleDifference in ppm.
     * @param node Node with the arguments <code>dX, dY, dZ, rotX, rotY, rotZ, scaleDifference</code>, may be null
     * @return Transformation of coordinates, null if the node is null
     * @throws Exception If an error is found
     */
    public static OperationMethod parseToWGS84(WellKnownTextNode node) throws Exception {
        // A missing TOWGS84 node gives null; parseDatum then substitutes a zero geocentric
        // translation.
        if (node == null) {
            return null;
        }
        // Only the three translations are required. Each rotation is multiplied by the radians in
        // one arc-second, and the scale difference is divided by one million to turn ppm into a
        // ratio. For example TOWGS84[1,2,3,0.5,0,0,2] gives rotX of about 2.424E-6 radians and a
        // scale difference of 2E-6, while TOWGS84[1,2,3] leaves rotations and scale at 0.
        return PositionVector.create(readDoubleValue(node.getArgument(0)),
                readDoubleValue(node.getArgument(1)),
                readDoubleValue(node.getArgument(2)),
                readDoubleValue(node.getOptionalArgument(3)) * 4.84813681109536E-6,
                readDoubleValue(node.getOptionalArgument(4)) * 4.84813681109536E-6,
                readDoubleValue(node.getOptionalArgument(5)) * 4.84813681109536E-6,
                readDoubleValue(node.getOptionalArgument(6)) / 1.0E6);
    }

    /**
     * Check if an operation has to be written into a spatial reference system.
     * @param oper Operation
     * @return True if it is the operation to write
     */
    public static boolean canWriteTransformationToWGS(Operation oper){
        // Returns true only for transformation-type operations whose method is one of the four
        // classes that writeToWGS84 can express, so a true result means writeToWGS84 returns a
        // node and not null.
        if (oper == null) {
            return false;
        }
        if (oper.getType() != Operation.TYPE_TRANSFORMATION) {
            return false;
        }
        OperationMethod meth = oper.getMethod();
        if (meth == null) {
            return false;
        }
        // This is the same set of classes, in the same order, that writeToWGS84 handles below.
        if (meth instanceof PositionVector)
            return true;
        if (meth instanceof CoordinateFrameRotation)
            return true;
        if (meth instanceof GeoCentricTranslation)
            return true;
        if (meth instanceof MolodenskyBadekas)
            return true;
        return false;
    }

    /**
     * Write a TOWGS84 tag with the 7 transformation coefficients of the given method.
     * @param meth Transformation method
     * @return TOWGS84 node, null if the method is not supported
     */
    public static WellKnownTextNode writeToWGS84(OperationMethod meth){
        // Coefficients that a method does not define stay at 0.0, so a translation-only method is
        // still written with all seven TOWGS84 values.
        double t1 = 0.0, t2 = 0.0, t3 = 0.0, r1 = 0.0, r2 = 0.0, r3 = 0.0, ds = 0.0;
        if (meth == null) {
            throw new RuntimeException("WellKnownText : No transformation method to WGS84");
        }
        // Position-vector parameters hold rotations in radians and scale as a ratio. They are
        // converted back to arc-seconds and ppm, which reverses parseToWGS84; for example p[3] =
        // 1E-6 rad becomes about 0.2063 arc-seconds, and p[6] = 1.5E-6 becomes 1.5 ppm.
        if (meth instanceof PositionVector) {
            PositionVector pv = (PositionVector) meth;
            double[] p = pv.getParameters();
            t1 = p[0];
            t2 = p[1];
            t3 = p[2];
            r1 = p[3] * 206264.80624709636D;
            r2 = p[4] * 206264.80624709636D;
            r3 = p[5] * 206264.80624709636D;
            ds = p[6] * 1000000.0D;
        }
        else if (meth instanceof CoordinateFrameRotation) {
            // The coordinate-frame parameters go through the same unit conversion with every
            // rotation sign flipped, so the written values match the position-vector form that
            // parseToWGS84 always rebuilds. A rotation of +1E-6 rad is therefore written as about
            // -0.2063 arc-seconds.
            CoordinateFrameRotation pv = (CoordinateFrameRotation) meth;
            double[] p = pv.getParameters();
            t1 = p[0];
            t2 = p[1];
            t3 = p[2];
            r1 = -p[3] * 206264.80624709636D;
            r2 = -p[4] * 206264.80624709636D;
            r3 = -p[5] * 206264.80624709636D;
            ds = p[6] * 1000000.0D;
        }
        else if (meth instanceof GeoCentricTranslation) {
            // A geocentric translation has only three parameters, so the rotations and scale are
            // written as zeros.
            GeoCentricTranslation pv = (GeoCentricTranslation) meth;
            double[] p = pv.getParameters();
            t1 = p[0];
            t2 = p[1];
            t3 = p[2];
        }
        else if (meth instanceof MolodenskyBadekas) {
            // Molodensky-Badekas is first converted to an equivalent position vector by the method
            // itself, and that result is then written exactly like the PositionVector branch.
            MolodenskyBadekas mb = (MolodenskyBadekas) meth;
            PositionVector pv = mb.toPositionVector();
            double p[] = pv.getParameters();
            t1 = p[0];
            t2 = p[1];
            t3 = p[2];
            r1 = p[3] * 206264.80624709636D;
            r2 = p[4] * 206264.80624709636D;
            r3 = p[5] * 206264.80624709636D;
            ds = p[6] * 1000000.0D;
        }
        else {
            // Any other method is reported as a warning and yields null; writeDatum then leaves
            // TOWGS84 out instead of failing.
            Message.printWarning("WellKnownText",
                    "Cannot get the 7 'toWGS84' parameters from transformation method " + Strings.getClassName(meth));
            return null;
        }
        // The arguments are appended in the fixed order dX, dY, dZ, rotX, rotY, rotZ, scale, which
        // is the order parseToWGS84 reads them by position.
        WellKnownTextNode nd = new WellKnownTextNode("TOWGS84", null);
        nd.addArgument(new WellKnownTextNode("" + t1, null));
        nd.addArgument(new WellKnownTextNode("" + t2, null));
        nd.addArgument(new WellKnownTextNode("" + t3, null));
        nd.addArgument(new WellKnownTextNode("" + r1, null));
        nd.addArgument(new WellKnownTextNode("" + r2, null));
        nd.addArgument(new WellKnownTextNode("" + r3, null));
        nd.addArgument(new WellKnownTextNode("" + ds, null));
        return nd;
    }

    /**
     * Parses DATUM["name",SPHEROID[...],TOWGS84[...],AUTHORITY[...]] into a datum paired with its
     * transformation method to WGS84. The caller must have parsed the prime meridian first,
     * because it is passed in and attached to a datum built from text.
     */
    private static Pair<Datum, OperationMethod> parseDatum(int crsId, WellKnownTextNode node, PrimeMeridian pm)
    throws Exception {
        String datumName = unquote(node.getArgument(0).getName());
        WellKnownTextNode spheroid = node.getArgumentByName("SPHEROID");
        String ellName = unquote(spheroid.getArgument(0).getName());
        // Semi-major axis and inverse flattening are read with a 0 fallback and used only when the
        // spheroid has no EPSG authority.
        double semiMajorAxis = Numbers.getDouble(spheroid.getArgument(1).getName(), 0);
        double invFlat = Numbers.getDouble(spheroid.getArgument(2).getName(), 0);
        Ellipsoid ellipsoid;
        // An EPSG authority inside SPHEROID replaces the parsed numbers with the registry
        // ellipsoid. Otherwise a new ellipsoid is built with crsId as its id and length unit 9001.
        WellKnownTextNode ellAuth = spheroid.getArgumentByName("AUTHORITY");
        Integer ellCode = readEpsgCode(ellAuth);
        if (ellCode != null) {
            ellipsoid = Registry.readEllipsoid(ellCode.intValue());
        }
        else {
            ellipsoid = new Ellipsoid(crsId, ellName, 9001, semiMajorAxis, invFlat, 0.0);
        }
        // When TOWGS84 is missing, a zero translation is used instead, so the second element of
        // the returned pair is never null.
        OperationMethod operationMethod = parseToWGS84(node.getArgumentByName("TOWGS84"));
        if (operationMethod == null) {
            operationMethod = GeoCentricTranslation.create(0, 0, 0);
        }
        // With a datum-level EPSG authority, the registry datum is returned and the ellipsoid and
        // prime meridian parsed above are not attached to it.
        WellKnownTextNode datAuth = node.getArgumentByName("AUTHORITY");
        Integer datCode = readEpsgCode(datAuth);
        Datum datum;
        if (datCode != null) {
            datum = Registry.readDatum(datCode.intValue());
        } else {
          datum = new Datum(crsId, datumName, "geodetic", ellipsoid, pm);
        }
        return new Pair<Datum, OperationMethod>(datum, operationMethod);
    }

    /**
     * Writes DATUM with its name, a SPHEROID holding semi-major axis, inverse flattening and
     * authority, an optional TOWGS84, and the datum's own authority, in that order.
     */
    private static WellKnownTextNode writeDatum(Datum datum, Operation operation){
        WellKnownTextNode nd = new WellKnownTextNode("DATUM", null);
        String datumName = datum.getName();
        nd.addArgument(new WellKnownTextNode("\"" + datumName + "\"", null));
        Ellipsoid ellipsoid = datum.getEllipsoid();
        WellKnownTextNode spheroid = new WellKnownTextNode("SPHEROID", null);
        String ellName = ellipsoid.getName();
        spheroid.addArgument(new WellKnownTextNode("\"" + ellName + "\"", null));
        spheroid.addArgument(new WellKnownTextNode("" + ellipsoid.getA(), null));
        spheroid.addArgument(new WellKnownTextNode("" + ellipsoid.getInvF(), null));
        addEpsgAuthority(spheroid, "EPSG", ellipsoid.getCode());
        nd.addArgument(spheroid);
        // TOWGS84 is added only for a transformation-type operation whose method writeToWGS84 can
        // express; a null operation, a conversion or an unsupported method leaves the tag out.
        if ((operation != null) && (operation.getType() == Operation.TYPE_TRANSFORMATION)) {
            OperationMethod operationMethod = operation.getMethod();
            WellKnownTextNode result = writeToWGS84(operationMethod);
            if (result != null) {
                nd.addArgument(result);
            }
        }
        // The datum authority is appended after TOWGS84, so it comes last among the DATUM
        // arguments.
        addEpsgAuthority(nd, "EPSG", datum.getCode());
        return nd;
    }

    /**
     * Appends one AXIS["name",ORIENTATION] node for each axis of the CRS, in array order; a null
     * CRS adds nothing.
     */
    private static void writeAxes(CRS crs, WellKnownTextNode node){
        if (crs == null) {
            return;
        }
        Axis[] axes = crs.getAxes();
        for (int i = 0; i < axes.length; i++) {
            Axis axis = axes[i];
            WellKnownTextNode nd = new WellKnownTextNode("AXIS", null);
            String name = axis.getAxisName();
            nd.addArgument(new WellKnownTextNode("\"" + name + "\"", null));
            // The orientation is upper-cased, so an axis with orientation "east" is written as
            // EAST.
            nd.addArgument(new WellKnownTextNode(Strings.toUpperCase(
                    axis.getAxisOrientation()), null));
            node.addArgument(nd);
        }
    }

    /**
     * Writes PARAMETER["name",value], converting the stored value from the standard unit into
     * targetUnit. For a degree parameter, a stored angle is turned back into degrees before it is
     * written.
     */
    private static WellKnownTextNode writeParameter(String paramName, ParameterValueList parameterValueList, int paramCode, Unit targetUnit){
        WellKnownTextNode nd = new WellKnownTextNode("PARAMETER", null);
        nd.addArgument(new WellKnownTextNode("\"" + paramName + "\"", null));
        // The value is looked up by EPSG parameter code, so the caller's code must match the one
        // the parser stored for the same name.
        nd.addArgument(new WellKnownTextNode("" + targetUnit.fromStandard(parameterValueList.getValue(paramCode)), null));
        return nd;
    }

    /**
     * Parses a GEOGCS node. PRIMEM must be parsed before DATUM because parseDatum attaches the
     * meridian. The UNIT, AXIS and AUTHORITY children are read, and an EPSG authority on the
     * GEOGCS itself returns the registry CRS instead of the one built here.
     */
    private static CRS parseGeogCRS(int crsId, WellKnownTextNode node) throws Exception {
        String crsName = unquote(node.getArgument(0).getName());
        WellKnownTextNode pm = node.getArgumentByName("PRIMEM");
        PrimeMeridian primeMeridian = parsePrimeMeridian(crsId, pm);
        WellKnownTextNode datumNode = node.getArgumentByName("DATUM");
        Pair<Datum, OperationMethod> pair = parseDatum(crsId, datumNode, primeMeridian);
        Datum datum = pair.getElement0();
        OperationMethod operationMethod = pair.getElement1();
        Operation toWgs = null;
        if (operationMethod != null) {
          // The transformation goes from crsId to CRS.WGS84_2D and wraps the method returned by
          // parseDatum.
          toWgs = new Operation(0, "", Operation.TYPE_TRANSFORMATION, crsId, CRS.WGS84_2D, 0, operationMethod);
        }
        Operation[] operations;
        if (toWgs == null) {
          operations = new Operation[0];
        }
        else {
          operations = new Operation[1];
          operations[0] = toWgs;
        }
        // UNIT is required here; a GEOGCS without it fails when its arguments are accessed.
        WellKnownTextNode unitNode = node.getArgumentByName("UNIT");
        String unitName = unquote(unitNode.getArgument(0).getName());
        double toStandardFactor = Numbers.getDouble(unitNode.getArgument(1).getName(), 0);
        Unit radUnit;
        WellKnownTextNode unitAuthority = unitNode.getArgumentByName("AUTHORITY");
        Integer unitCode = readEpsgCode(unitAuthority);
        if (unitCode != null) {
            radUnit = Registry.getUnit(unitCode.intValue());
        }
        else {
            radUnit = new Unit(0, unitName, unitName, "angle", 9101, toStandardFactor, 1.0);
        }
        WellKnownTextNode[] nodes = node.getArgumentsByName("AXIS");
        // Every component is parsed before the authority is checked, so a malformed DATUM or UNIT
        // throws even when the GEOGCS carries an EPSG code.
        WellKnownTextNode auth = node.getArgumentByName("AUTHORITY");
        Integer code = readEpsgCode(auth);
        if (code != null) {
            CRS crs = Registry.getCRS(code.intValue());
            return crs;
        }
        // A CRS built from text gets type 4, the type that writeSpatialReferenceSystem writes as
        // GEOGCS, and holds the datum and the one-element transformation list.
        CRS result = new CRS(crsId, crsName, 0, 4, 0, datum, null, null, operations);
        return result;
    }

    /**
     * Writes GEOGCS in the order name, DATUM, PRIMEM, UNIT, AUTHORITY. The prime meridian comes
     * from the datum, and toWgs is passed on so writeDatum can add TOWGS84.
     */
    private static WellKnownTextNode writeGeogCS(CRS geogCs, Operation toWgs){
        WellKnownTextNode nd = new WellKnownTextNode("GEOGCS", null);
        String geogName = geogCs.getName();
        nd.addArgument(new WellKnownTextNode("\"" + geogName + "\"", null));
        nd.addArgument(writeDatum(geogCs.getDatum(), toWgs));
        nd.addArgument(writePrimeMeridian(geogCs.getDatum().getPrimeMeridian()));
        // The angular unit is always the registry unit 9102, whatever unit the CRS itself uses.
        nd.addArgument(writeUnit(Registry.getUnit(9102)));
        addEpsgAuthority(nd, "EPSG", geogCs.getCode());
        return nd;
    }

    /**
     * Format a CRS and the corresponding WGS84 conversion method (optional) as Well-Known Text of projected coordinates.
     * @param crs Projected coordinates CRS
     * @param operation Transformation to WGS84
     * @return Well Known Text of the CRS and similar to
     * PROJCS["RGF93_Lambert_93",
     *  GEOGCS["GCS_RGF93",
     *    DATUM["D_RGF93",
     *      SPHEROID["GRS_1980",6378137,298.257222101],
     *      TOWGS84[0,0,0,0,0,0,0]],
     *    PRIMEM["Greenwich",0],
     *    UNIT["Degree",0.0174532925199433]],
     *  PROJECTION["Lambert_Conformal_Conic_2SP"],
     *  PARAMETER["False_Easting",700000],
     *  PARAMETER["False_Northing",6600000],
     *  PARAMETER["Central_Meridian",3],
     *  PARAMETER["Standard_Parallel_1",49],
     *  PARAMETER["Standard_Parallel_2",44],
     *  PARAMETER["Latitude_Of_Origin",46.5],
     *  UNIT["Meter",1]]
     */
    private static WellKnownTextNode writeProjCS(CRS crs, Operation operation){
        // Writes PROJCS in the order name, base GEOGCS, PROJECTION, PARAMETERs, UNIT, AXIS,
        // AUTHORITY. The CRS must have a base CRS and a projection operation, because both are
        // dereferenced without checks.
        WellKnownTextNode nd = new WellKnownTextNode("PROJCS", null);
        String crsName = crs.getName();
        nd.addArgument(new WellKnownTextNode("\"" + crsName + "\"", null));
        // The operation to WGS84 goes into the base GEOGCS, because TOWGS84 belongs to its DATUM.
        CRS baseCrs = crs.getBaseCRS();
        WellKnownTextNode geogcs = writeGeogCS(baseCrs, operation);
        nd.addArgument(geogcs);
        Operation projection = crs.getProjection();
        OperationMethod operationMethod = projection.getMethod();
        // A grid-based projection is written as the projection it wraps, so the grid part is not
        // part of the text.
        if (operationMethod instanceof ProjectionGrid) {
            ProjectionGrid gt = (ProjectionGrid)operationMethod;
            operationMethod = gt.getProjection();
        }
        Unit degreeUnit = Registry.getUnit(9102);
        Unit metreUnit = Registry.getUnit(9001);
        Unit unityUnit = Registry.getUnit(9201);
        // The PROJECTION node and its parameters are collected in this list and appended to PROJCS
        // only after a branch below has accepted the method.
        ArrayList<WellKnownTextNode> projCs = new ArrayList();
        ParameterValueList pvl = operationMethod.getParameterList();
        // Every projection branch reads parameters from this list, so a method without one is
        // rejected before any PROJECTION node is built.
        if (pvl == null) {
            throw new RuntimeException("WellKnownText : Projection method " + operationMethod + " has no parameter list");
        }
        // Each branch below writes the parameter names and EPSG codes that the matching branch of
        // parseSpatialReferenceSystem maps, in a fixed order; Hotine uses 8806/8807 for false
        // easting and northing.
        if (operationMethod instanceof HotineObliqueMercator) {
            String name = "Hotine_Oblique_Mercator";
            WellKnownTextNode projCs2 = new WellKnownTextNode("PROJECTION", null);
            projCs2.addArgument(new WellKnownTextNode("\"" + name + "\"", null));
            projCs.add(projCs2);
            projCs.add(writeParameter("latitude_of_center", pvl, 8811, degreeUnit));
            projCs.add(writeParameter("longitude_of_center", pvl, 8812, degreeUnit));
            projCs.add(writeParameter("azimuth", pvl, 8813, degreeUnit));
            projCs.add(writeParameter("rectified_grid_angle", pvl, 8814, degreeUnit));
            projCs.add(writeParameter("scale_factor", pvl, 8815, unityUnit));
            projCs.add(writeParameter("false_easting", pvl, 8806, metreUnit));
            projCs.add(writeParameter("false_northing", pvl, 8807, metreUnit));
        }
        else if ((operationMethod instanceof KrovakObliqueConformalConic) || (operationMethod instanceof KrovakObliqueConformalConicEN)) {
            // Both Krovak classes share one parameter set and differ only in the projection name,
            // "Krovak" or "KrovakEN", which the parser maps back to the matching class.
            WellKnownTextNode projCs2 = new WellKnownTextNode("PROJECTION", null);
            String proj2CsName = "Krovak";
            if (operationMethod instanceof KrovakObliqueConformalConicEN) {
              proj2CsName = "KrovakEN";
            }
            projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
            projCs.add(projCs2);
            projCs.add(writeParameter("latitude_of_center", pvl, 8811, degreeUnit));
            projCs.add(writeParameter("longitude_of_center", pvl, 8833, degreeUnit));
            projCs.add(writeParameter("azimuth", pvl, 1036, degreeUnit));
            projCs.add(writeParameter("pseudo_standard_parallel_1", pvl, 8818, degreeUnit));
            projCs.add(writeParameter("scale_factor", pvl, 8819, unityUnit));
            projCs.add(writeParameter("false_easting", pvl, 8806, metreUnit));
            projCs.add(writeParameter("false_northing", pvl, 8807, metreUnit));
        }
        else if (operationMethod instanceof LambertConical1SP) {
            // The one-standard-parallel Lambert case uses the same codes, 8801, 8802, 8805, 8806
            // and 8807, as Mercator_1SP and the transverse Mercator group.
            WellKnownTextNode projCs2 = new WellKnownTextNode("PROJECTION", null);
            String projectionName = "Lambert_Conformal_Conic_1SP";
            projCs2.addArgument(new WellKnownTextNode("\"" + projectionName + "\"", null));
            projCs.add(projCs2);
            projCs.add(writeParameter("latitude_of_origin", pvl, 8801, degreeUnit));
            projCs.add(writeParameter("central_meridian", pvl, 8802, degreeUnit));
            projCs.add(writeParameter("scale_factor", pvl, 8805, unityUnit));
            projCs.add(writeParameter("false_easting", pvl, 8806, metreUnit));
            projCs.add(writeParameter("false_northing", pvl, 8807, metreUnit));
        }
        else if ((operationMethod instanceof LambertConical2SP) || (operationMethod instanceof LambertConical2SPBelgium)) {
          // The two-standard-parallel Lambert case writes no scale_factor, and it uses codes 8821
          // to 8827 instead of the 88xx values the other projections share.
          WellKnownTextNode projCs2 = new WellKnownTextNode("PROJECTION", null);
          String proj2CsName = "Lambert_Conformal_Conic_2SP";
          if (operationMethod instanceof LambertConical2SPBelgium) {
            proj2CsName = "Lambert_Conformal_Conic_2SP_Belgium";
          }
          projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
          projCs.add(projCs2);
          projCs.add(writeParameter("latitude_of_origin", pvl, 8821, degreeUnit));
          projCs.add(writeParameter("central_meridian", pvl, 8822, degreeUnit));
          projCs.add(writeParameter("standard_parallel_1", pvl, 8823, degreeUnit));
          projCs.add(writeParameter("standard_parallel_2", pvl, 8824, degreeUnit));
          projCs.add(writeParameter("false_easting", pvl, 8826, metreUnit));
          projCs.add(writeParameter("false_northing", pvl, 8827, metreUnit));
        }
        else if (operationMethod instanceof Mercator1SP) {
          // Mercator_1SP writes the same five parameters as the one-parallel Lambert case.
          WellKnownTextNode projCs2 = new WellKnownTextNode("PROJECTION", null);
          String proj2CsName = "Mercator_1SP";
          projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
          projCs.add(projCs2);
          projCs.add(writeParameter("latitude_of_origin", pvl, 8801, degreeUnit));
          projCs.add(writeParameter("central_meridian", pvl, 8802, degreeUnit));
          projCs.add(writeParameter("scale_factor", pvl, 8805, unityUnit));
          projCs.add(writeParameter("false_easting", pvl, 8806, metreUnit));
          projCs.add(writeParameter("false_northing", pvl, 8807, metreUnit));
        }
        else if (operationMethod instanceof ObliqueMercator) {
          // Oblique_Mercator writes false easting and northing as 8816 and 8817, unlike Hotine's
          // 8806 and 8807, and the parser stores them under the same codes.
          WellKnownTextNode projCs2 = new WellKnownTextNode("PROJECTION", null);
          String proj2CsName = "Oblique_Mercator";
          projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
          projCs.add(projCs2);
          projCs.add(writeParameter("latitude_of_center", pvl, 8811, degreeUnit));
          projCs.add(writeParameter("longitude_of_center", pvl, 8812, degreeUnit));
          projCs.add(writeParameter("azimuth", pvl, 8813, degreeUnit));
          projCs.add(writeParameter("rectified_grid_angle", pvl, 8814, degreeUnit));
          projCs.add(writeParameter("scale_factor", pvl, 8815, unityUnit));
          projCs.add(writeParameter("false_easting", pvl, 8816, metreUnit));
          projCs.add(writeParameter("false_northing", pvl, 8817, metreUnit));
        }
        else if ((operationMethod instanceof ObliqueStereographic)
            || (operationMethod instanceof TransverseMercator)
            || (operationMethod instanceof TransverseMercatorSouth)
            || (operationMethod instanceof TransverseMercator2)) {
          // Four classes share five parameters; only the PROJECTION name differs.
          // TransverseMercator and TransverseMercator2 both write "Transverse_Mercator", which the
          // parser reads back as TransverseMercator2.
          WellKnownTextNode projCs2 = new WellKnownTextNode("PROJECTION", null);
          String proj2CsName = "Oblique_Stereographic";
          if (operationMethod instanceof TransverseMercator) {
            proj2CsName = "Transverse_Mercator";
            projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
          }
          else if (operationMethod instanceof TransverseMercator2) {
            proj2CsName = "Transverse_Mercator";
            projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
          }
          else if (operationMethod instanceof TransverseMercatorSouth) {
            proj2CsName = "Transverse_Mercator_South_Orientated";
            projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
          }
          else {
            projCs2.addArgument(new WellKnownTextNode("\"" + proj2CsName + "\"", null));
          }
          projCs.add(projCs2);
          projCs.add(writeParameter("latitude_of_origin", pvl, 8801, degreeUnit));
          projCs.add(writeParameter("central_meridian", pvl, 8802, degreeUnit));
          projCs.add(writeParameter("scale_factor", pvl, 8805, unityUnit));
          projCs.add(writeParameter("false_easting", pvl, 8806, metreUnit));
          projCs.add(writeParameter("false_northing", pvl, 8807, metreUnit));
        }
        else {
          throw new IllegalArgumentException("WellKnownText : Invalid projection method " + operationMethod);
        }
        // The PROJECTION node is first in the list, so it comes before the parameters in the
        // PROJCS output.
        for (WellKnownTextNode pr: projCs) {
          nd.addArgument(pr);
        }
        // The linear unit is always written as the registry metre (9001), while the axes written
        // next carry the CRS's own axes.
        nd.addArgument(writeUnit(Registry.getUnit(9001)));
        // Axes follow the UNIT and come before the authority, which is always the last argument.
        writeAxes(crs, nd);
        addEpsgAuthority(nd, "EPSG", crs.getCode());
        return nd;
    }

    /**
     * Create a CRS from it's standard EPSG code using the Well-Known Text of the CRS.
     * @param epsgCode EPSG code
     * @param wkt Well-Known Text
     * @return CRS
     * @throws Exception If a parsing error is found
     */
    public static CRS parseSpatialReferenceSystem(int epsgCode, String wkt) throws Exception {
        // The root tag is compared case-insensitively, and each branch returns either a registry
        // CRS, when the root has an EPSG AUTHORITY, or a CRS built from the text with epsgCode as
        // its id.
        WellKnownTextNode wktRoot = WellKnownTextNode.parse(wkt);
        String rootType = wktRoot.getName();
        // The geocentric branch repeats the geographic steps, but it reads its unit through
        // parseUnit and builds a CRS of type 3, the type written back as GEOCCS.
        if (Strings.equalsIgnoreCase(rootType, "GEOCCS")) {
            WellKnownTextNode node = wktRoot;
            String crsName = unquote(node.getArgument(0).getName());
            WellKnownTextNode pm = node.getArgumentByName("PRIMEM");
            PrimeMeridian primeMeridian = parsePrimeMeridian(epsgCode, pm);
            WellKnownTextNode datumNode = node.getArgumentByName("DATUM");
            Pair<Datum, OperationMethod> pair = parseDatum(epsgCode, datumNode, primeMeridian);
            Datum datum = pair.getElement0();
            OperationMethod operationMethod = pair.getElement1();
            Operation toWgs = null;
            // epsgCode is the source CRS of the transformation to CRS.WGS84_2D.
            if (operationMethod != null) {
              toWgs = new Operation(0, "", Operation.TYPE_TRANSFORMATION, epsgCode, CRS.WGS84_2D, 0, operationMethod);
            }
            Operation[] operations;
            if (toWgs == null) {
                operations = new Operation[0];
            }
            else {
                operations = new Operation[1];
                operations[0] = toWgs;
            }
            WellKnownTextNode unitNode = node.getArgumentByName("UNIT");
            // parseUnit reports unknown non-unit factors and throws when the UNIT node is missing,
            // even though the result is not stored on the geocentric CRS.
            Unit unit = parseUnit(unitNode);
            WellKnownTextNode[] nodes = node.getArgumentsByName("AXIS");
            // As for GEOGCS, the authority is read only after all components have parsed, so bad
            // component text still throws.
            WellKnownTextNode auth = node.getArgumentByName("AUTHORITY");
            Integer code = readEpsgCode(auth);
            if (code != null) {
                CRS crs = Registry.getCRS(code.intValue());
                return crs;
            }
            // Type 3 marks the CRS as geocentric, and writeSpatialReferenceSystem requires such a
            // CRS to have no base CRS.
            CRS result = new CRS(epsgCode, crsName, 0, 3, 0, datum, null, null, operations);
            return result;
        }
        else if (Strings.equalsIgnoreCase(wktRoot.getName(), "GEOGCS")) {
            CRS result = parseGeogCRS(epsgCode, wktRoot);
            return result;
        }
        else if (Strings.equalsIgnoreCase(wktRoot.getName(), "PROJCS")) {
            WellKnownTextNode node = wktRoot;
            String projCsName = unquote(node.getArgument(0).getName());
            WellKnownTextNode geogCsNode = node.getArgumentByName("GEOGCS");
            // The base geographic CRS is given the negated code as its id, which differs from the
            // projected CRS's own id whenever epsgCode is nonzero.
            CRS baseCrs = parseGeogCRS(-epsgCode, geogCsNode);
            WellKnownTextNode projectionNode = node.getArgumentByName("PROJECTION");
            WellKnownTextNode[] nodes = node.getArgumentsByName("PARAMETER");
            String projName = unquote(projectionNode.getArgument(0).getName());
            Unit degreeUnit = Registry.getUnit(9102);
            Unit metreUnit = Registry.getUnit(9001);
            Unit unityUnit = Registry.getUnit(9201);
            ParameterValueList parameterValueList = new ParameterValueList();
            // Each PARAMETER is checked against the projection name and stored under an EPSG code
            // with a degree, unity or metre unit. An unknown parameter name for the projection, an
            // empty name, or an unknown projection name throws IllegalArgumentException; for
            // example PROJECTION["Mercator_1SP"] with PARAMETER["standard_parallel_1",45] is
            // rejected.
            for (WellKnownTextNode pr: nodes) {
                String paramName = unquote(pr.getArgument(0).getName());
                double paramValue = Numbers.getDouble(pr.getArgument(1).getName(), 0);
                // Parameter values are read with a 0 fallback, so a value that does not parse is
                // stored as 0 rather than raising an error.
                if (Strings.equalsIgnoreCase(projName, "Hotine_Oblique_Mercator")) {
                  if (Strings.getLength(paramName) == 0) {
                    throw new IllegalArgumentException("WellKnownText : Empty parameter name");
                  }
                  if (Strings.equalsIgnoreCase(paramName, "latitude_of_center")) {
                    parameterValueList.add(new ParameterValue(8811, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "longitude_of_center")) {
                    parameterValueList.add(new ParameterValue(8812, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "azimuth")) {
                    parameterValueList.add(new ParameterValue(8813, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "rectified_grid_angle")) {
                    parameterValueList.add(new ParameterValue(8814, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "scale_factor")) {
                    parameterValueList.add(new ParameterValue(8815, paramValue, unityUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_easting")) {
                    parameterValueList.add(new ParameterValue(8806, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_northing")) {
                    parameterValueList.add(new ParameterValue(8807, paramValue, metreUnit));
                  }
                  else {
                    throw new IllegalArgumentException("WellKnownText : Invalid parameter name '" + paramName + "'");
                  }
                }
                else if (Strings.equalsIgnoreCase(projName, "Krovak")
                 || Strings.equalsIgnoreCase(projName, "KrovakEN")) {
                  // Krovak and KrovakEN accept the same names, with longitude_of_center stored as
                  // 8833 and azimuth as 1036, the codes that writeProjCS reads for these classes.
                  if (Strings.getLength(paramName) == 0) {
                    throw new IllegalArgumentException("WellKnownText : Empty parameter name");
                  }
                  if (Strings.equalsIgnoreCase(paramName, "latitude_of_center")) {
                    parameterValueList.add(new ParameterValue(8811, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "longitude_of_center")) {
                    parameterValueList.add(new ParameterValue(8833, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "azimuth")) {
                    parameterValueList.add(new ParameterValue(1036, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "pseudo_standard_parallel_1")) {
                    parameterValueList.add(new ParameterValue(8818, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "scale_factor")) {
                    parameterValueList.add(new ParameterValue(8819, paramValue, unityUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_easting")) {
                    parameterValueList.add(new ParameterValue(8806, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_northing")) {
                    parameterValueList.add(new ParameterValue(8807, paramValue, metreUnit));
                  }
                  else {
                    throw new IllegalArgumentException("WellKnownText : Invalid parameter name '" + paramName + "'");
                  }
                }
                else if (Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic_1SP")) {
                  // Lambert_Conformal_Conic_1SP uses the same five name-to-code pairs as
                  // Mercator_1SP and the transverse Mercator group.
                  if (Strings.getLength(paramName) == 0) {
                    throw new IllegalArgumentException("WellKnownText : Empty parameter name");
                  }
                  if (Strings.equalsIgnoreCase(paramName, "latitude_of_origin")) {
                    parameterValueList.add(new ParameterValue(8801, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "central_meridian")) {
                    parameterValueList.add(new ParameterValue(8802, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "scale_factor")) {
                    parameterValueList.add(new ParameterValue(8805, paramValue, unityUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_easting")) {
                    parameterValueList.add(new ParameterValue(8806, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_northing")) {
                    parameterValueList.add(new ParameterValue(8807, paramValue, metreUnit));
                  }
                  else {
                    throw new IllegalArgumentException("WellKnownText : Invalid parameter name '" + paramName + "'");
                  }
                }
                else if (Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic_2SP")
                    || Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic_2SP_Belgium")
                    || Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic")) {
                  // The plain name Lambert_Conformal_Conic is accepted with the same parameters as
                  // the 2SP forms.
                  if (Strings.getLength(paramName) == 0) {
                    throw new IllegalArgumentException("WellKnownText : Empty parameter name");
                  }
                  if (Strings.equalsIgnoreCase(paramName, "latitude_of_origin")) {
                    parameterValueList.add(new ParameterValue(8821, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "central_meridian")) {
                    parameterValueList.add(new ParameterValue(8822, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "standard_parallel_1")) {
                    parameterValueList.add(new ParameterValue(8823, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "standard_parallel_2")) {
                    parameterValueList.add(new ParameterValue(8824, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_easting")) {
                    parameterValueList.add(new ParameterValue(8826, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_northing")) {
                    parameterValueList.add(new ParameterValue(8827, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "scale_factor")) {
                    // scale_factor is accepted for the two-parallel Lambert forms only when it
                    // equals 1, and it is not stored. For example PARAMETER["scale_factor",1]
                    // passes, while 0.9996 throws.
                    if (paramValue != 1) {
                      throw new IllegalArgumentException("WellKnownText : Invalid parameter '" + paramName + "' with value " + paramValue);
                    }
                  }
                  else {
                    throw new IllegalArgumentException("WellKnownText : Invalid parameter name '" + paramName + "'");
                  }
                }
                else if (Strings.equalsIgnoreCase(projName, "Mercator_1SP")) {
                  if (Strings.getLength(paramName) == 0) {
                    throw new IllegalArgumentException("WellKnownText : Empty parameter name");
                  }
                  if (Strings.equalsIgnoreCase(paramName, "latitude_of_origin")) {
                    parameterValueList.add(new ParameterValue(8801, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "central_meridian")) {
                    parameterValueList.add(new ParameterValue(8802, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "scale_factor")) {
                    parameterValueList.add(new ParameterValue(8805, paramValue, unityUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_easting")) {
                    parameterValueList.add(new ParameterValue(8806, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_northing")) {
                    parameterValueList.add(new ParameterValue(8807, paramValue, metreUnit));
                  }
                  else {
                    throw new IllegalArgumentException("WellKnownText : Invalid parameter name '" + paramName + "'");
                  }
                }
                else if (Strings.equalsIgnoreCase(projName, "Oblique_Mercator")) {
                  // The oblique Mercator parameters map like Hotine's, except that false easting
                  // and northing go to 8816 and 8817.
                  if (Strings.getLength(paramName) == 0) {
                    throw new IllegalArgumentException("WellKnownText : Empty parameter name");
                  }
                  if (Strings.equalsIgnoreCase(paramName, "latitude_of_center")) {
                    parameterValueList.add(new ParameterValue(8811, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "longitude_of_center")) {
                    parameterValueList.add(new ParameterValue(8812, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "azimuth")) {
                    parameterValueList.add(new ParameterValue(8813, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "rectified_grid_angle")) {
                    parameterValueList.add(new ParameterValue(8814, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "scale_factor")) {
                    parameterValueList.add(new ParameterValue(8815, paramValue, unityUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_easting")) {
                    parameterValueList.add(new ParameterValue(8816, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_northing")) {
                    parameterValueList.add(new ParameterValue(8817, paramValue, metreUnit));
                  }
                  else {
                    throw new IllegalArgumentException("WellKnownText : Invalid parameter name '" + paramName + "'");
                  }
                }
                else if (Strings.equalsIgnoreCase(projName, "Oblique_Stereographic")
                    || Strings.equalsIgnoreCase(projName, "Transverse_Mercator")
                    || Strings.equalsIgnoreCase(projName, "Transverse_Mercator_South_Orientated")) {
                  // The three names in this group share the same five parameters; the class chosen
                  // below depends on the projection name.
                  if (Strings.getLength(paramName) == 0) {
                    throw new IllegalArgumentException("WellKnownText : Empty parameter name");
                  }
                  if (Strings.equalsIgnoreCase(paramName, "latitude_of_origin")) {
                    parameterValueList.add(new ParameterValue(8801, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "central_meridian")) {
                    parameterValueList.add(new ParameterValue(8802, paramValue, degreeUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "scale_factor")) {
                    parameterValueList.add(new ParameterValue(8805, paramValue, unityUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_easting")) {
                    parameterValueList.add(new ParameterValue(8806, paramValue, metreUnit));
                  }
                  else if (Strings.equalsIgnoreCase(paramName, "false_northing")) {
                    parameterValueList.add(new ParameterValue(8807, paramValue, metreUnit));
                  }
                  else {
                    throw new IllegalArgumentException("WellKnownText : Invalid parameter name '" + paramName + "'");
                  }
                }
                else {
                    // This branch throws on the first parameter of an unknown projection; with no
                    // PARAMETER nodes at all, the final else after the loop throws instead.
                    throw new IllegalArgumentException("WellKnownText : Invalid projection type '" + projName + "'");
                }
            }
            // Each accepted projection name is mapped to its method class here, after all
            // parameters have been validated and collected.
            OperationMethod operationMethod;
            if (Strings.equalsIgnoreCase(projName, "Hotine_Oblique_Mercator")) {
              operationMethod = new HotineObliqueMercator(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Krovak")) {
              operationMethod = new KrovakObliqueConformalConic(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "KrovakEN")) {
              operationMethod = new KrovakObliqueConformalConicEN(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic_1SP")) {
              operationMethod = new LambertConical1SP(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic_2SP")) {
              operationMethod = new LambertConical2SP(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic_2SP_Belgium")) {
              operationMethod = new LambertConical2SPBelgium(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Lambert_Conformal_Conic")) {
              // Lambert_Conformal_Conic is built as LambertConical2SP, so it is written back as
              // Lambert_Conformal_Conic_2SP.
              operationMethod = new LambertConical2SP(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Mercator_1SP")) {
              operationMethod = new Mercator1SP(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Oblique_Mercator")) {
              operationMethod = new ObliqueMercator(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Oblique_Stereographic")) {
              operationMethod = new ObliqueStereographic(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Transverse_Mercator")) {
              // Transverse_Mercator text always produces TransverseMercator2, never
              // TransverseMercator.
              operationMethod = new TransverseMercator2(parameterValueList);
            }
            else if (Strings.equalsIgnoreCase(projName, "Transverse_Mercator_South_Orientated")) {
              operationMethod = new TransverseMercatorSouth(parameterValueList);
            }
            else {
                throw new IllegalArgumentException("WellKnownText : Unknown projection type '" + projName + "'");
            }
            OperationMethod projection = operationMethod;
            // The projection is a conversion from the base CRS, identified by its negated code, to
            // the projected CRS with id epsgCode.
            Operation prodCoordMath = new Operation(0, "", Operation.TYPE_CONVERSION, epsgCode, baseCrs.getCode(), 0, projection);
            WellKnownTextNode unitNode = node.getArgumentByName("UNIT");
            Unit unit = parseUnit(unitNode);
            WellKnownTextNode[] axisNodes = node.getArgumentsByName("AXIS");
            // A PROJCS-level EPSG authority returns the registry CRS and discards everything
            // parsed above, but only after that parsing has succeeded.
            WellKnownTextNode auth = node.getArgumentByName("AUTHORITY");
            Integer code = readEpsgCode(auth);
            if (code != null) {
                return Registry.getCRS(code.intValue());
            }
            // Type 6 is the projected type that writeSpatialReferenceSystem sends to writeProjCS;
            // the datum is left null because it is reached through baseCrs.
            CRS result = new CRS(epsgCode, projCsName, 0, 6, 0, null, baseCrs, prodCoordMath, null);
            // Non-metre linear units get explicit easting/northing axes in that unit
            if (unit.toStandard(1) != 1) {
              // For example UNIT["ftUS",0.3048006096012192] resolves to unit 9003, whose
              // toStandard(1) is not 1, so both axes take unit code 9003. A metre unit keeps the
              // CRS's default axes.
              Axis[] ax = new Axis[2];
              ax[0] = new Axis(41, "Easting", "east", "X", unit.getCode(), 1);
              ax[1] = new Axis(42, "Northing", "north", "Y", unit.getCode(), 2);
              result.setAxes(ax);
            }
            return result;
        }
        else if (Strings.equalsIgnoreCase(wktRoot.getName(), "VERTCS")) {
            // A vertical CRS reads only its name, AUTHORITY and UNIT; the UNIT node is looked up
            // but not used.
            WellKnownTextNode node = wktRoot;
            String name = unquote(node.getArgument(0).getName());
            WellKnownTextNode auth = node.getArgumentByName("AUTHORITY");
            WellKnownTextNode unitNode = node.getArgumentByName("UNIT");
            Integer code = readEpsgCode(auth);
            if (code != null) {
                CRS crs = Registry.getCRS(code.intValue());
                return crs;
            }
            // A vertical datum built from text has no ellipsoid and no prime meridian. The CRS has
            // type 7, which writeSpatialReferenceSystem does not write.
            Datum datum = new Datum(epsgCode, name, "vertical", null, null);
            CRS result = new CRS(epsgCode, name, 0, 7, 6499, datum, null, null, null);
            return result;
        }
        // Any other root tag, such as COMPD_CS, is rejected with the whole WKT text in the
        // message.
        throw new IllegalArgumentException("WellKnownText : Invalid spatial reference system WKT '" + wkt + "'");
    }



    /**
     * Format a geocentric, geographic or projected CRS and optional operation to WGS84 as Well-Known Text.
     * @param crs CRS
     * @param toWGS optional operation to WGS84
     * @return Well Known Text of the CRS, for a projected CRS similar to
     * PROJCS["RGF93_Lambert_93",
     *  GEOGCS["GCS_RGF93",
     *    DATUM["D_RGF93",
     *      SPHEROID["GRS_1980",6378137,298.257222101],
     *      TOWGS84[0,0,0,0,0,0,0]],
     *    PRIMEM["Greenwich",0],
     *    UNIT["Degree",0.0174532925199433]],
     *  PROJECTION["Lambert_Conformal_Conic_2SP"],
     *  PARAMETER["False_Easting",700000],
     *  PARAMETER["False_Northing",6600000],
     *  PARAMETER["Central_Meridian",3],
     *  PARAMETER["Standard_Parallel_1",49],
     *  PARAMETER["Standard_Parallel_2",44],
     *  PARAMETER["Latitude_Of_Origin",46.5],
     *  UNIT["Meter",1]]
     */
    public static String writeSpatialReferenceSystem(CRS crs, Operation toWGS){
        // Dispatches on the CRS type: 3 is written as GEOCCS, 4 or 5 as GEOGCS, 6 as PROJCS, and
        // any other type, including vertical type 7, throws.
        if (crs.getType() == 3) {
            if (crs.getBaseCRS() != null) {
                throw new IllegalArgumentException("WellKnownText : Geocentric CRS " + crs + " should not have a base CRS");
            }
            // Geocentric output has no AXIS or parameter nodes, and its unit is always the
            // registry metre.
            WellKnownTextNode nd = new WellKnownTextNode("GEOCCS", null);
            String crsName = crs.getName();
            nd.addArgument(new WellKnownTextNode("\"" + crsName + "\"", null));
            nd.addArgument(writeDatum(crs.getDatum(), toWGS));
            nd.addArgument(writePrimeMeridian(crs.getDatum().getPrimeMeridian()));
            nd.addArgument(writeUnit(Registry.getUnit(9001)));
            addEpsgAuthority(nd, "EPSG", crs.getCode());
            return nd.asString();

        }
        // Types 4 and 5 both go through writeGeogCS, which always writes the degree unit.
        if ((crs.getType() == 4) || (crs.getType() == 5)) {
            WellKnownTextNode nd = writeGeogCS(crs, toWGS);
            return nd.asString();
        }
        // writeProjCS requires the projected CRS to have a base CRS and a projection, and it
        // throws for projection classes it does not know.
        if (crs.getType() == 6) {
            WellKnownTextNode nd = writeProjCS(crs, toWGS);
            return nd.asString();
        }
        // The message includes the CRS's string form to show which object had the unsupported
        // type.
        throw new IllegalArgumentException("WellKnownText : Invalid CRS " + crs);
    }

    /**
     * Parse a spatial reference system in WKT format, with its EPSG code given as text.
     * Example of text
     * <code>PROJCS["RGF93_Lambert_93",GEOGCS["GCS_RGF93",DATUM["D_RGF93",SPHEROID["GRS_1980",6378137,298.257222101],TOWGS84[0,0,0,0,0,0,0]],PRIMEM["Greenwich",0],UNIT["Degree",0.0174532925199433]],PROJECTION["Lambert_Conformal_Conic_2SP"],PARAMETER["False_Easting",700000],PARAMETER["False_Northing",6600000],PARAMETER["Central_Meridian",3],PARAMETER["Standard_Parallel_1",49],PARAMETER["Standard_Parallel_2",44],PARAMETER["Latitude_Of_Origin",46.5],UNIT["Meter",1]]</code>
     * @param epsgCode Corresponding EPSG code.
     * @param text Text in WKT format.
     * @return Coordinate reference system.
     * @throws Exception If a parsing error occurs.
     */
    public static CRS readTextForm(String epsgCode, String text) throws Exception {
        // Integer.parseInt throws NumberFormatException for a code that is not a plain integer, so
        // text such as "EPSG:2154" fails before any WKT is parsed.
        return parseSpatialReferenceSystem(Integer.parseInt(epsgCode), text);
    }



}
