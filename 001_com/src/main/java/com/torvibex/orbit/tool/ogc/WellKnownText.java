/*
 * Converts between OGC well-known text and the library's spatial objects, in both directions.
 * Reading runs through readObjects2: it takes an optional SRID prefix, matches the geometry
 * keyword and an optional Z, M or ZM suffix without regard to case, and then hands the text and
 * one shared MInteger cursor to a type-specific parse method. Those methods cut out bracketed
 * substrings, split them, and parse each piece from a fresh cursor, down to parseCoordinate.
 * Writing runs through writeObject, which chooses the single or multi form from the object's
 * coordinate, part or child count and builds the text in one StringBuilder through the append
 * methods. Callers pass model code 0 for plain, 1 for Z, 2 for M and 3 for ZM; reading also uses
 * −1 to take the dimension from the number of values.
 */
package com.torvibex.orbit.tool.ogc;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDoubleM;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDoubleM;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbit.tool.spatial.area.NestedArea;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MString;

import java.util.ArrayList;

/**
 * Static class to read and write to OGC well-known text.
 */
public final class WellKnownText {

    /**
     * Private so that this holder of static methods cannot be instantiated.
     */
    private WellKnownText() {}

    // /////////////////////////////////////////////////////////////////////////
    // Tools
    // /////////////////////////////////////////////////////////////////////////

    private static void skipWhitespace(String wkt, MInteger offset) {
        // Moves the shared cursor past spaces. Only character code 32 counts, so a tab or a line
        // break stops the scan. The loop index i and the cursor move together, so reading at
        // offset.get() reads the same position as i, and the scan stops at the end of the text.
        int a = offset.get();
        int len = Strings.getLength(wkt);
        int i = a;
        int c;
        while (i < len
                && (c = Strings.charCodeAt(wkt, offset.get())) == 32) {
            offset.increase();
            i++;
        }
    }

    /**
     * Tries to match token at the cursor, ignoring case, and moves the cursor past it only on a
     * match. On a mismatch, or when too little text remains, it returns false and leaves the
     * cursor in place, so callers can try several tokens in turn. Nothing is checked after the
     * token, which is why readObjects2 tests longer keywords and suffixes before the ones they
     * begin with.
     */
    private static boolean consumeToken(String wkt, MInteger offset,
            String token) {
        int tokLen = Strings.getLength(token);
        String sub;
        int len = Strings.getLength(wkt);
        // Keeps substring in range: with three characters left, a five-letter token such as EMPTY
        // returns false instead of throwing.
        if (offset.get() + tokLen > len)
            return false;
        sub = wkt.substring(offset.get(), offset.get() + tokLen);
        if (!token.equalsIgnoreCase(sub))
            return false;
        offset.set(offset.get() + tokLen);
        return true;
    }

    /**
     * Moves the cursor to the first character that appears in delimiter while the bracket level is
     * zero, and leaves the cursor on that character without consuming it. delimiter, valuesOpen
     * and valuesClose are each treated as a set of characters, each tested against a one-character
     * string. Reaching the end of the text throws.
     */
    private static void skipToDelimiter(String wkt, MInteger offset,
            String delimiter, String valuesOpen, String valuesClose) {

        // Start position, kept only for the error message.
        int a = offset.get();

        int level = 0;
        int len = Strings.getLength(wkt);
        int i = offset.get();
        int c;
        String s;
        while (i < len) {
            c = Strings.charCodeAt(wkt, offset.get());
            s = Strings.charCodeToString(c);

            // The delimiter test runs before bracket counting, so a closing bracket that is also
            // the delimiter ends the scan at level zero. Trace for ')' with '(' and ')' on '(1
            // 2),(3 4))': each inner '(' raises the level to 1 and its ')' is seen at level 1 and
            // lowers it to 0; the final ')' at level 0 returns, leaving the cursor on it.
            if (level == 0 && Strings.indexOf(delimiter, s) >= 0)
                return;

            else if (Strings.indexOf(valuesOpen, s) >= 0)
                level++;

            if (Strings.indexOf(valuesClose, s) >= 0)
                level--;

            offset.increase();
            i++;
        }

        // The message gives the offset where the scan started, not where the text ran out.
        throw new RuntimeException("WellKnownText : Failed to find delimitor '"
                + delimiter + "' at offset " + a + " in '" + wkt + "'");

    }

    /**
     * Same scan with no bracket characters, so it stops at the first character listed in token
     * whatever the nesting. parseNumber relies on this to stop at either character of a set such
     * as " )".
     */
    private static void skipToToken(String wkt, MInteger offset, String token) {
        skipToDelimiter(wkt, offset, token, "", "");
    }

    /**
     * Parses one double starting at the cursor. With a null delim the rest of the text is the
     * number and the cursor does not move. Double.parseDouble trims surrounding whitespace and
     * throws NumberFormatException on any other stray text.
     */
    private static double parseNumber(String wkt, MInteger offset, String delim) {

        if (delim == null) {
            String value = wkt.substring(offset.get());
            return Double.parseDouble(value);
        }

        // a marks the number's first character. After the scan the cursor sits on the delimiter,
        // which is left unconsumed, so callers step over it with offset.increase().
        int a = offset.get();
        skipToToken(wkt, offset, delim);
        return Double.parseDouble(wkt.substring(a, offset.get()));
    }

    /**
     * Reads one coordinate at the cursor, optionally wrapped in prefix and suffix. Code −1 infers
     * the dimension from how many values appear. The other codes read a fixed count of
     * space-separated values and build the matching coordinate class, and an unrecognised code
     * throws.
     */
    private static Coordinate parseCoordinate(int coordinateModelType,
            String wkt, MInteger offset, String prefix, String suffix) {
        double x, y;
        double z;
        double m;
        boolean hasZ;
        boolean hasM;
        String nextToken;

        // Inferred-dimension mode, used for POINT without a suffix. It requires both a prefix and
        // a suffix, here '(' and ')'.
        if (coordinateModelType == -1) {
            if (!consumeToken(wkt, offset, prefix)) {
                throw new RuntimeException("WellKnownText : Expected '"
                        + prefix + "' at offset " + offset.get() + " in '" + wkt
                        + "'");
            }
            // Character set that ends y, z and m: a space means another value follows, the suffix
            // ends the list. Trace for '(10 20 30)': x stops at the space as 10, y stops at the
            // next space as 20, that space sets hasZ, z stops at ')' as 30, and with no space
            // after it hasM stays false, giving Coord3dDouble(10, 20, 30).
            nextToken = " " + suffix;

            x = parseNumber(wkt, offset, " ");
            // Steps over the space that ended x.
            offset.increase();

            y = parseNumber(wkt, offset, nextToken);
            z = 0;
            m = 0;

            // A space right after y means a third value follows; the assignment inside the
            // condition records that.
            if (hasZ = Strings.equals(
                    Strings.substring(wkt, offset.get(), offset.get() + 1), " ")) {
                offset.increase();

                z = parseNumber(wkt, offset, nextToken);
            }

            // A fourth value is looked for only after a third, because without z the cursor still
            // sits on the suffix. So three values always mean XYZ, never XYM, and four give
            // Coord3dDoubleM.
            if (hasM = Strings.equals(
                    Strings.substring(wkt, offset.get(), offset.get() + 1), " ")) {
                offset.increase();

                m = parseNumber(wkt, offset, nextToken);
            }

            // The cursor must now sit on the suffix, which is consumed here; anything else throws.
            if (!consumeToken(wkt, offset, suffix)) {
                throw new RuntimeException("WellKnownText : Expected '"
                        + suffix + "' at offset " + offset.get() + " in '" + wkt
                        + "'");
            }

            // M is tested first because hasM being true implies hasZ was true.
            if (hasM) {
                return new Coord3dDoubleM(x, y, z , m);
            }

            if (hasZ) {
                return new Coord3dDouble(x, y, z);
            }

            return new Coord2dDouble(x, y);
        }

        // Fixed-dimension modes take an optional prefix. parseLineString passes a null prefix and
        // suffix for coordinates already cut out of their list.
        if (prefix != null && !consumeToken(wkt, offset, prefix)) {
            throw new RuntimeException("WellKnownText : Expected '" + prefix
                    + "' at offset " + offset.get() + " in '" + wkt + "'");
        }

        // In each fixed mode every value except the last ends at a space, which is then stepped
        // over. The last value ends at suffix, and with a null suffix it runs to the end of the
        // text. The final increase steps over the suffix, for example ')' after a typed POINT.
        if (coordinateModelType == OGC.TYPE_2D) {
            // XY
            x = parseNumber(wkt, offset, " ");
            offset.increase();

            y = parseNumber(wkt, offset, suffix);
            offset.increase();

            return new Coord2dDouble(x, y);
        }

        if (coordinateModelType == OGC.TYPE_3D) {
            // XYZ
            x = parseNumber(wkt, offset, " ");
            offset.increase();

            y = parseNumber(wkt, offset, " ");
            offset.increase();

            z = parseNumber(wkt, offset, suffix);
            offset.increase();

            return new Coord3dDouble(x, y, z);
        }

        if (coordinateModelType == OGC.TYPE_2DM) {
            // XYM
            x = parseNumber(wkt, offset, " ");
            offset.increase();

            y = parseNumber(wkt, offset, " ");
            offset.increase();

            m = parseNumber(wkt, offset, suffix);
            offset.increase();

            return new Coord2dDoubleM(x, y, m);
        }

        if (coordinateModelType == OGC.TYPE_3DM) {
            // XYZM
            x = parseNumber(wkt, offset, " ");
            offset.increase();

            y = parseNumber(wkt, offset, " ");
            offset.increase();

            z = parseNumber(wkt, offset, " ");
            offset.increase();

            m = parseNumber(wkt, offset, suffix);
            offset.increase();

            return new Coord3dDoubleM(x, y, z, m);
        }

        // Any code other than −1 or the four OGC type constants ends here.
        throw new RuntimeException("WellKnownText : Invalid spatial type "
                + coordinateModelType);
    }

    /**
     * Writes the coordinate's values separated by single spaces, in X Y Z M order, with no
     * brackets. The model code, not the coordinate's class, decides which getters are called.
     * Doubles use StringBuilder's double formatting, so 1 prints as '1.0'.
     */
    private static void appendCoordinate(int coordinateModelType,
            StringBuilder sb, Coordinate coordinate) {

        if (coordinateModelType == OGC.TYPE_2D) {
            // XY
            sb.append(coordinate.getX());

            sb.append(" ");
            sb.append(coordinate.getY());
            return;
        }

        if (coordinateModelType == OGC.TYPE_3D) {
            // XYZ
            sb.append(coordinate.getX());

            sb.append(" ");
            sb.append(coordinate.getY());

            sb.append(" ");
            sb.append(coordinate.getZ());
            return;
        }

        if (coordinateModelType == OGC.TYPE_2DM) {
            // XYM
            sb.append(coordinate.getX());

            sb.append(" ");
            sb.append(coordinate.getY());

            sb.append(" ");
            sb.append(coordinate.getM());
            return;
        }

        if (coordinateModelType == OGC.TYPE_3DM) {
            // XYZM
            sb.append(coordinate.getX());

            sb.append(" ");
            sb.append(coordinate.getY());

            sb.append(" ");
            sb.append(coordinate.getZ());

            sb.append(" ");
            sb.append(coordinate.getM());
            return;
        }

        throw new RuntimeException("WellKnownText : Invalid spatial type "
                + coordinateModelType);

    }

    // /////////////////////////////////////////////////////////////////////////
    // Reading
    // /////////////////////////////////////////////////////////////////////////

    /*********************************************************************************************
     * Point
     ********************************************************************************************/

    private static SpatialPoint parsePoint(int coordinateModelType, String wkt,
            MInteger offset) {

        // The cursor arrives just after the keyword and any suffix, so a space may still come
        // before EMPTY or '('. EMPTY returns null, which readObjects2 leaves out of the list.
        skipWhitespace(wkt, offset);
        if (consumeToken(wkt, offset, "EMPTY")) {
            return null;
        }

        // A point is a one-element coordinate array. Its coordinate model comes from the parsed
        // coordinate's class, so with code −1 it follows the number of values read.
        Coordinate[] cs = new Coordinate[1];
        cs[0] = parseCoordinate(coordinateModelType, wkt, offset, "(", ")");

        return new SpatialPoint(CoordinateModel.getInstanceForCoordinate(cs[0]), cs);
    }

    private static void appendPoint(int coordinateModelType, StringBuilder sb,
            SpatialPoint spatialPoint) {

        // A null point writes ' EMPTY' with its own leading space, so writeObject yields 'POINT
        // EMPTY' or 'POINT Z EMPTY'.
        if (spatialPoint == null) {
            sb.append(" EMPTY");
            return;
        }

        // Check

        if (spatialPoint.getCoordinateCount() != 1) {
            throw new RuntimeException("WellKnownText : "
                    + "Cannot write type 'Point' with "
                    + spatialPoint.getCoordinateCount() + " coordinates");
        }

        // No space goes before the bracket: the point (1, 2) with code 0 becomes 'POINT(1.0 2.0)'.
        sb.append("(");

        // Single point

        appendCoordinate(coordinateModelType, sb,
                spatialPoint.getCoordinate(0));

        sb.append(")");
    }

    /*********************************************************************************************
     * MultiPoint
     ********************************************************************************************/

    private static SpatialPoint parseMultiPoint(int coordinateModelType,
            String wkt, MInteger offset) {

        skipWhitespace(wkt, offset);
        if (consumeToken(wkt, offset, "EMPTY")) {
            return null;
        }

        if (!consumeToken(wkt, offset, "(")) {
            throw new RuntimeException("WellKnownText : Expected '(' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }
        // After the outer '(', skipToDelimiter finds its matching ')' by counting inner brackets.
        // a and b mark the text between the two.
        int a = offset.get();
        skipToDelimiter(wkt, offset, ")", "(", ")");
        int b = offset.get();
        if (!consumeToken(wkt, offset, ")")) {
            throw new RuntimeException("WellKnownText : Expected ')' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }

        // The inner text is split at ',' with '(' and ')' passed as the bracket pair. Each piece
        // is trimmed and parsed from offset 0 with '(' and ')' expected, so every point needs its
        // own brackets, as in '(3.5 5.6), (4.8 10.5)'. A bare '3.5 5.6' fails the prefix check and
        // throws.
        String multipointWkt = wkt.substring(a, b);
        String[] points = Strings.splitAdvanced(multipointWkt, ",",
                "(", ")", "");

        Coordinate[] cs = new Coordinate[points.length];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = parseCoordinate(coordinateModelType, points[i].trim(),
                    new MInteger(0), "(", ")");
        }

        // The coordinate model is taken from the first point alone.
        return new SpatialPoint(CoordinateModel.getInstanceForCoordinate(cs[0]), cs);
    }

    private static void appendMultiPoint(int coordinateModelType,
            StringBuilder sb, SpatialPoint spatialPoint) {

        // A null object writes 'EMPTY' without a leading space.
        if (spatialPoint == null) {
            sb.append("EMPTY");
            return;
        }

        // Check

        if (spatialPoint.getCoordinateCount() == 0) {
            throw new RuntimeException("WellKnownText : "
                    + "Cannot write type 'MultiPoint' with "
                    + spatialPoint.getCoordinateCount() + " coordinates");
        }

        // Multiple points

        sb.append("(");
        // Each coordinate gets its own brackets, joined by ',' with no spaces: two points give
        // '((1.0 2.0),(3.0 4.0))'.
        for (int i = 0; i < spatialPoint.getCoordinateCount() ; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("(");

            appendCoordinate(coordinateModelType, sb,
                    spatialPoint.getCoordinate(i));

            sb.append(")");
        }
        sb.append(")");
    }

    /*********************************************************************************************
     * LineString
     ********************************************************************************************/

    private static SpatialLine parseLineString(int coordinateModelType,
            String wkt, MInteger offset) {

        skipWhitespace(wkt, offset);
        if (consumeToken(wkt, offset, "EMPTY")) {
            return null;
        }

        if (!consumeToken(wkt, offset, "(")) {
            throw new RuntimeException("WellKnownText : Expected '(' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }
        // Coordinates contain no brackets, so a plain scan to the first ')' finds the end of the
        // list.
        int a = offset.get();
        skipToToken(wkt, offset, ")");
        int b = offset.get();
        if (!consumeToken(wkt, offset, ")")) {
            throw new RuntimeException("WellKnownText : Expected ')' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }

        // Splits at commas. Each piece is trimmed and parsed alone with no prefix or suffix, so
        // its last value runs to the end of the piece. For '3 4,10 50,20 25' the pieces give
        // (3,4), (10,50) and (20,25); a piece with more values than the code expects leaves text
        // such as '4 5' for parseDouble and throws.
        String linestringWkt = wkt.substring(a, b);
        String[] points = Strings.split(linestringWkt, ",");

        Coordinate c = parseCoordinate(coordinateModelType, points[0].trim(),
                new MInteger(0), null, null);

        // The first coordinate starts the part with moveTo and fixes its coordinate model. The
        // rest are joined with lineTo in text order, and the result is a one-part path.
        SPart part = new SPart(CoordinateModel.getInstanceForCoordinate(c));
        part.moveTo(c);

        for (int i = 1; i < points.length; i++) {
            c = parseCoordinate(coordinateModelType, points[i].trim(),
                    new MInteger(0), null, null);

            part.lineTo(c);
        }

        return new SpatialLine(SPath.fromPart(part));
    }

    private static void appendLineString(int coordinateModelType,
            StringBuilder sb, SpatialLine spatialLine) {

        if (spatialLine == null) {
            sb.append(" EMPTY");
            return;
        }

        // Check

        if (spatialLine.getPartCount() != 1) {
            // Reached for zero parts or for several parts. Callers that write multi-part lines or
            // rings wrap each part in its own single-part SpatialLine first.
            throw new RuntimeException("WellKnownText : "
                    + "Cannot write type 'LineString' with "
                    + spatialLine.getPartCount() + " parts");
        }

        // Coordinates are read from the part returned by toLinePart(0.0), not from the stored part
        // directly.
        SPart spatialPart = spatialLine.getPath().getPart(0).toLinePart(0.0);

        sb.append("(");

        // Coordinates are joined by ',' with no space: (0,0) then (1,1) gives '(0.0 0.0,1.0 1.0)'.
        int count = spatialPart.getCoordinateCount();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");

            }
            appendCoordinate(coordinateModelType, sb,
                    spatialPart.getCoordinate(i));
        }

        sb.append(")");
    }

    /*********************************************************************************************
     * MultiLineString
     ********************************************************************************************/

    private static SpatialLine parseMultiLineString(int coordinateModelType,
            String wkt, MInteger offset) {

        skipWhitespace(wkt, offset);
        if (consumeToken(wkt, offset, "EMPTY")) {
            return null;
        }

        if (!consumeToken(wkt, offset, "(")) {
            throw new RuntimeException("WellKnownText : Expected '(' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }
        // a and b enclose the text between the outer '(' and its matching ')', found by counting
        // nested brackets.
        int a = offset.get();
        skipToDelimiter(wkt, offset, ")", "(", ")");
        int b = offset.get();
        if (!consumeToken(wkt, offset, ")")) {
            throw new RuntimeException("WellKnownText : Expected ')' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }

        // Each piece, such as ' (10 10, 20 20)', keeps its brackets and may start with spaces.
        // parseLineString skips the spaces and checks the brackets itself, starting from a fresh
        // offset.
        String multilinestringWkt = wkt.substring(a, b);
        String[] linestrings = Strings.splitAdvanced(multilinestringWkt, ",",
                "(", ")", "");

        SpatialLine line0 = parseLineString(coordinateModelType, linestrings[0],
                new MInteger(0));

        // The first line's single part seeds the path and the later lines' parts are appended in
        // text order, giving one part per line string.
        SPath path = SPath.fromPart(line0.getPath().getPart(0));

        for (int i = 1; i < linestrings.length; i++) {

            SpatialLine line = parseLineString(coordinateModelType, linestrings[i],
                    new MInteger(0));

            SPart part = line.getPath().getPart(0);
            path.addPart(part);
        }

        return new SpatialLine(path);
    }

    private static void appendMultiLineString(int coordinateModelType,
            StringBuilder sb, SpatialLine spatialLine) {

        if (spatialLine == null) {
            sb.append("EMPTY");
            return;
        }

        // Check

        if (spatialLine.getPartCount() == 0) {
            throw new RuntimeException("WellKnownText : "
                    + "Cannot write type 'MultiLineString' with "
                    + spatialLine.getPartCount() + " parts");
        }

        SPath spatialPath = spatialLine.getPath();

        // Multiple line strings

        sb.append("(");
        // Wrapping each part in its own single-part SpatialLine satisfies appendLineString's part
        // check. Two parts give '((0.0 0.0,1.0 1.0),(2.0 2.0,3.0 3.0))'.
        for (int i = 0; i < spatialPath.getPartCount(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            appendLineString(coordinateModelType, sb,
                    new SpatialLine(SPath.fromPart(spatialPath.getPart(i))));
        }

        sb.append(")");
    }

    /*********************************************************************************************
     * Polygon
     ********************************************************************************************/

    private static SpatialArea parsePolygon(int coordinateModelType,
            String wkt, MInteger offset) {

        // Polygon text has the same shape as a MultiLineString body, a bracketed list of bracketed
        // coordinate lists, so it is parsed as one. EMPTY comes back as null from there.
        skipWhitespace(wkt, offset);

        SpatialLine spatialLine = parseMultiLineString(coordinateModelType, wkt,
                offset);
        if (spatialLine == null) {
            return null;
        }

        SPath spatialPath = spatialLine.getPath();

        // Each ring that is not already closed gets closed, so a ring that does not repeat its
        // first point still becomes a closed part. The path is changed in place before it becomes
        // the area.
        for (int i = 0; i < spatialPath.getPartCount(); i++) {
            if (!spatialPath.getPart(i).isClosed()) {
                spatialPath.getPart(i).close();
            }
        }

        return new SpatialArea(spatialPath);
    }

    private static void appendPolygon(int coordinateModelType, StringBuilder sb,
            SpatialArea spatialAreaMono) {

        if (spatialAreaMono == null) {
            sb.append(" EMPTY");
            return;
        }

        // Check

        if (spatialAreaMono.getPartCount() == 0) {
            throw new RuntimeException("WellKnownText : "
                    + "Cannot write type 'Polygon' with "
                    + spatialAreaMono.getPartCount() + " parts");
        }

        SPath spatialPath = spatialAreaMono.getPath();

        // Rings

        sb.append("(");
        // Each ring is written as its own bracketed list through appendLineString, so a square
        // with one hole gives '((1.0 1.0,...),(2.0 2.0,...))'.
        for (int i = 0; i < spatialPath.getPartCount(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            appendLineString(coordinateModelType, sb,
                    new SpatialLine(SPath.fromPart(spatialPath.getPart(i))));
        }

        sb.append(")");
    }

    /*********************************************************************************************
     * MultiPolygon
     ********************************************************************************************/

    private static SpatialArea parseMultiPolygon(int coordinateModelType,
            String wkt, MInteger offset) {

        skipWhitespace(wkt, offset);
        if (consumeToken(wkt, offset, "EMPTY")) {
            return null;
        }

        if (!consumeToken(wkt, offset, "(")) {
            throw new RuntimeException("WellKnownText : Expected '(' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }
        int a = offset.get();
        skipToDelimiter(wkt, offset, ")", "(", ")");
        int b = offset.get();
        if (!consumeToken(wkt, offset, ")")) {
            throw new RuntimeException("WellKnownText : Expected ')' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }

        // Each piece is a whole polygon, such as ' ((1 1,5 1,5 5,1 5,1 1),(2 2,2 3,3 3,3 2,2 2))',
        // and is parsed by parsePolygon from a fresh offset.
        String multiPolygonWkt = wkt.substring(a, b);
        String[] polygon = Strings.splitAdvanced(multiPolygonWkt, ",",
                "(", ")", "");

        SpatialArea s0 = parsePolygon(coordinateModelType, polygon[0],
                new MInteger(0));

        // Rings of later polygons are added to the first polygon's path, so the result is one
        // SpatialArea holding every ring of every polygon; the result does not record which rings
        // belonged together. The MULTIPOLYGON example in main with two plus one rings ends with
        // three rings.
        for (int i = 1; i < polygon.length; i++) {

            SpatialArea spatialArea2 = parsePolygon(coordinateModelType,
                    polygon[i], new MInteger(0));

            s0.getPath().addParts(spatialArea2.getPath());
        }

        return s0;
    }

    private static void appendMultiPolygon(int coordinateModelType,
            StringBuilder sb, NestedArea spatialAreaMulti) {

        if (spatialAreaMulti == null) {
            sb.append("EMPTY");
            return;
        }

        // Check

        if (spatialAreaMulti.getChildCount() == 0) {
            throw new RuntimeException("WellKnownText : "
                    + "Cannot write type 'MultiPolygon' with "
                    + spatialAreaMulti.getChildCount() + " parts");
        }

        // Multiple polygons

        SPath[] paths = new SPath[spatialAreaMulti.getChildCount()];
        // Each child of the nested area becomes its own path through toPath(true) before any text
        // is written.
        for (int i = 0; i < paths.length; i++) {
            paths[i] = spatialAreaMulti.getChild(i).toPath(true);
        }

        sb.append("(");
        for (int i = 0; i < paths.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            // Each path is written as a polygon, so the output nests three bracket levels, as in
            // '(((...)),((...)))'.
            appendPolygon(coordinateModelType, sb, new SpatialArea(paths[i]));
        }

        sb.append(")");
    }

    /*********************************************************************************************
     * GeometryCollection
     ********************************************************************************************/

    private static ArrayList<SpatialObject> parseGeometryCollection(String wkt,
            MInteger offset, ArrayList<SpatialObject> list) {

        // EMPTY adds nothing and returns the list unchanged, not null.
        skipWhitespace(wkt, offset);
        if (consumeToken(wkt, offset, "EMPTY")) {
            return list;
        }

        if (!consumeToken(wkt, offset, "(")) {
            throw new RuntimeException("WellKnownText : Expected '(' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }
        int a = offset.get();
        skipToDelimiter(wkt, offset, ")", "(", ")");
        int b = offset.get();
        if (!consumeToken(wkt, offset, ")")) {
            throw new RuntimeException("WellKnownText : Expected ')' at offset "
                    + offset.get() + " in '" + wkt + "'");
        }

        // Members are split at commas with '(' and ')' as the bracket pair. Each member still
        // starts with its own keyword, for example ' POINT (30 30)'.
        String multilinestringWkt = wkt.substring(a, b);
        String[] linestrings = Strings.splitAdvanced(multilinestringWkt, ",",
                "(", ")", "");

        for (int i = 0; i < linestrings.length; i++) {
            // Each member goes through a full readObjects call, which skips leading spaces,
            // matches the keyword and appends to the same list. Members therefore come out in text
            // order, and a nested collection recurses. A member's SRID is not reported, because
            // readObjects passes no MString.
            readObjects(linestrings[i], list);
        }

        return list;
    }

    /*********************************************************************************************
     * General public main parsers
     ********************************************************************************************/

    /**
     * @param wkt
     *            the well-known text
     * @param list
     *            receives the parsed objects
     * @param srid
     *            Can be null, receives the srid of the text
     * @param epsg
     *            Can be null, not used
     *
     * @return the list
     */
    public static ArrayList<SpatialObject> readObjects2(String wkt, ArrayList<SpatialObject> list, MString srid, String epsg) {

        // A single cursor is shared by every step of this parse. Each type-specific method moves
        // it past what it reads.
        MInteger offset = new MInteger(0);
        skipWhitespace(wkt, offset);

        // Check for a srid

        String sridWkt = wkt.substring(offset.get());

        // An optional 'SRID=' or 'srid=' prefix ending in ';' is cut off and its value trimmed.
        // For 'SRID=42;POINT(1 2)', index is 7, sridValue is '42' and the cursor moves 8 places to
        // the 'P'. Without a ';' the prefix stays, and no keyword below matches it.
        String sridValue = null;
        if (Strings.startsWith(sridWkt, "SRID=")
                || Strings.startsWith(sridWkt, "srid=")) {
            int index = sridWkt.indexOf(";");
            if (index > 0) {
                sridValue = sridWkt.substring(5, index).trim();
                offset.add(index + 1);
            }
        }
        // When srid is given it is always set, to null if no prefix was found.
        if (srid != null) {
            srid.set(sridValue);
        }

        // Spatial type

        if (consumeToken(wkt, offset, "POINTM")) {

            // POINTM must be tested before POINT; otherwise POINT would match its first five
            // letters and leave the 'M' unread. It is read with the M code 2.
            SpatialPoint spatialPoint = null;
            spatialPoint = parsePoint(2, wkt, offset);
            if (spatialPoint != null) {
                list.add(spatialPoint);
            }
            return list;

        } else if (consumeToken(wkt, offset, "POINT")) {

            // After each keyword, ' ZM' is tried before ' M' and ' Z', because ' Z' would match
            // the start of ' ZM'. The suffix must follow after exactly one space. A plain POINT
            // uses −1 to infer its dimension, while the other types use 0, plain XY.
            SpatialPoint spatialPoint = null;

            if (consumeToken(wkt, offset, " ZM")) {

                spatialPoint = parsePoint(3, wkt, offset);

            } else if (consumeToken(wkt, offset, " M")) {

                spatialPoint = parsePoint(2, wkt, offset);

            } else if (consumeToken(wkt, offset, " Z")) {

                spatialPoint = parsePoint(1, wkt, offset);

            } else {

                // Dimension taken from the number of values
                spatialPoint = parsePoint(-1, wkt, offset);
            }

            // A null result from EMPTY adds nothing, so the list can come back unchanged.
            if (spatialPoint != null) {

                list.add(spatialPoint);

            }

            return list;

        } else if (consumeToken(wkt, offset, "LINESTRING")) {

            // Unlike POINT, a LINESTRING with no suffix is read with code 0, so each coordinate
            // must hold exactly two values.
            SpatialLine spatialLine = null;

            if (consumeToken(wkt, offset, " ZM")) {

                spatialLine = parseLineString(3, wkt, offset);

            } else if (consumeToken(wkt, offset, " M")) {

                spatialLine = parseLineString(2, wkt, offset);

            } else if (consumeToken(wkt, offset, " Z")) {

                spatialLine = parseLineString(1, wkt, offset);

            } else {

                spatialLine = parseLineString(0, wkt, offset);
            }

            if (spatialLine != null) {

                list.add(spatialLine);

            }

            return list;

        } else if (consumeToken(wkt, offset, "POLYGON")
                || consumeToken(wkt, offset, "TRIANGLE")) {

            // TRIANGLE is read exactly like POLYGON.
            SpatialArea spatialArea = null;

            if (consumeToken(wkt, offset, " ZM")) {

                spatialArea = parsePolygon(3, wkt, offset);

            } else if (consumeToken(wkt, offset, " M")) {

                spatialArea = parsePolygon(2, wkt, offset);

            } else if (consumeToken(wkt, offset, " Z")) {

                spatialArea = parsePolygon(1, wkt, offset);

            } else {

                spatialArea = parsePolygon(0, wkt, offset);
            }

            if (spatialArea != null) {

                list.add(spatialArea);

            }

            return list;

        } else if (consumeToken(wkt, offset, "MULTIPOINT")) {

            SpatialPoint spatialPoint = null;

            if (consumeToken(wkt, offset, " ZM")) {

                spatialPoint = parseMultiPoint(3, wkt, offset);

            } else if (consumeToken(wkt, offset, " M")) {

                spatialPoint = parseMultiPoint(2, wkt, offset);

            } else if (consumeToken(wkt, offset, " Z")) {

                spatialPoint = parseMultiPoint(1, wkt, offset);

            } else {

                spatialPoint = parseMultiPoint(0, wkt, offset);
            }

            if (spatialPoint != null) {

                list.add(spatialPoint);

            }

            return list;

        } else if (consumeToken(wkt, offset, "MULTILINESTRING")) {

            SpatialLine spatialLine = null;

            if (consumeToken(wkt, offset, " ZM")) {

                spatialLine = parseMultiLineString(3, wkt, offset);

            } else if (consumeToken(wkt, offset, " M")) {

                spatialLine = parseMultiLineString(2, wkt, offset);

            } else if (consumeToken(wkt, offset, " Z")) {

                spatialLine = parseMultiLineString(1, wkt, offset);

            } else {

                spatialLine = parseMultiLineString(0, wkt, offset);
            }

            if (spatialLine != null) {

                list.add(spatialLine);

            }

            return list;

        } else if (consumeToken(wkt, offset, "MULTIPOLYGON")) {

            // All polygons merge into one SpatialArea; see parseMultiPolygon.
            SpatialArea spatialArea = null;

            if (consumeToken(wkt, offset, " ZM")) {

                spatialArea = parseMultiPolygon(3, wkt, offset);

            } else if (consumeToken(wkt, offset, " M")) {

                spatialArea = parseMultiPolygon(2, wkt, offset);

            } else if (consumeToken(wkt, offset, " Z")) {

                spatialArea = parseMultiPolygon(1, wkt, offset);

            } else {

                spatialArea = parseMultiPolygon(0, wkt, offset);
            }

            if (spatialArea != null) {

                list.add(spatialArea);

            }

            return list;

        } else if (consumeToken(wkt, offset, "POLYHEDRALSURFACE")
                || consumeToken(wkt, offset, "TIN")) {

            // POLYHEDRALSURFACE and TIN share the MultiPolygon syntax, so every face becomes a
            // ring of one SpatialArea.
            SpatialArea spatialArea = null;

            if (consumeToken(wkt, offset, " ZM")) {

                spatialArea = parseMultiPolygon(3, wkt, offset);

            } else if (consumeToken(wkt, offset, " M")) {

                spatialArea = parseMultiPolygon(2, wkt, offset);

            } else if (consumeToken(wkt, offset, " Z")) {

                spatialArea = parseMultiPolygon(1, wkt, offset);

            } else {

                spatialArea = parseMultiPolygon(0, wkt, offset);
            }

            if (spatialArea != null) {

                list.add(spatialArea);

            }

            return list;

        } else if (consumeToken(wkt, offset, "GEOMETRYCOLLECTION")) {

            // The collection's own suffix is consumed only to move past it. All four branches
            // parse the same way, and each member reads its own suffix.
            if (consumeToken(wkt, offset, " ZM")) {

                return parseGeometryCollection(wkt, offset, list);

            } else if (consumeToken(wkt, offset, " M")) {

                return parseGeometryCollection(wkt, offset, list);

            } else if (consumeToken(wkt, offset, " Z")) {

                return parseGeometryCollection(wkt, offset, list);

            } else {

                return parseGeometryCollection(wkt, offset, list);
            }

        }

        // Reached when no known keyword starts at the cursor.
        throw new RuntimeException("WellKnownText : Invalid well-known-text '" + wkt + "'");
    }

    /**
     * Same parse without capturing the SRID. parseGeometryCollection calls this for each member.
     */
    public static ArrayList<SpatialObject> readObjects(String wkt, ArrayList<SpatialObject> list) {

        return readObjects2(wkt, list, null, null);
    }

    /**
     * Parses into a fresh list and keeps only the first object. A collection with several members
     * logs a warning and drops the rest, and null means the geometry or collection was empty.
     */
    public static SpatialObject readObject2(String wkt, MString srid, String epsg) {

        ArrayList<SpatialObject> list = new ArrayList<SpatialObject>();

        readObjects2(wkt, list, srid, epsg);
        if (list.size() == 0) {
            return null;
        }
        if (list.size() > 1) {
            Message.printWarning("WellKnownText", "Multiple (" + list.size() + ") spatial objects in text '" + wkt + "'");
        }

        return list.get(0);
    }

    /**
     * Parses without SRID capture and prints the text with its result, or NULL for an empty
     * geometry, to standard output. main uses this for its test strings.
     */
    public static SpatialObject readObject(String wkt) {

        SpatialObject spatialObject = readObject2(wkt, null, null);
        if (spatialObject == null) {
            System.out.println("Text '" + wkt + "' parses to: NULL");

        } else {
            System.out.println("Text '" + wkt + "' parses to: " + spatialObject);
        }

        return spatialObject;
    }

    /*********************************************************************************************
     * Writing
     ********************************************************************************************/

    public static String writeObject(int spatialType, SpatialObject spatialObject,
            boolean hasZ, boolean hasM) {

        // spatialType selects the writer: 1 for points, 5 for lines, 6 for areas; any other value
        // throws at the end. hasZ and hasM pick the suffix and model code: both give ' ZM' with
        // code 3, only hasM gives ' M' with 2, only hasZ gives ' Z' with 1, and neither gives no
        // suffix with 0.
        StringBuilder sb = new StringBuilder();

        // Point type
        if (spatialType == 1) {

            // The cast throws ClassCastException for an object of another class, so spatialType
            // must match the object.
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;

            int count;
            // A null point counts as zero coordinates and is written as 'POINT EMPTY'.
            if (spatialPoint == null) {
                count = 0;
            } else {
                count = spatialPoint.getCoordinateCount();
            }

            // Zero or one coordinate writes POINT, and two or more write MULTIPOINT. The points
            // (1,2) and (3,4) with no flags give 'MULTIPOINT((1.0 2.0),(3.0 4.0))'.
            if (count <= 1) {

                sb.append("POINT");
                if (hasZ && hasM) {
                    sb.append(" ZM");
                    appendPoint(3, sb, spatialPoint);

                } else if (hasM) {
                    sb.append(" M");
                    appendPoint(2, sb, spatialPoint);

                } else if (hasZ) {
                    sb.append(" Z");
                    appendPoint(1, sb, spatialPoint);

                } else {
                    appendPoint(0, sb, spatialPoint);
                }

            } else {

                sb.append("MULTIPOINT");
                if (hasZ && hasM) {
                    sb.append(" ZM");
                    appendMultiPoint(3, sb, spatialPoint);

                } else if (hasM) {
                    sb.append(" M");
                    appendMultiPoint(2, sb, spatialPoint);

                } else if (hasZ) {
                    sb.append(" Z");
                    appendMultiPoint(1, sb, spatialPoint);

                } else {
                    appendMultiPoint(0, sb, spatialPoint);
                }
            }

            return sb.toString();
        }

        // Line type
        if (spatialType == 5) {

            SpatialLine spatialLine = (SpatialLine) spatialObject;

            int count;
            // The part count decides the form: a null line or one part writes LINESTRING, several
            // parts write MULTILINESTRING.
            if (spatialLine == null) {
                count = 0;
            } else {
                count = spatialLine.getPartCount();
            }

            if (count <= 1) {

                sb.append("LINESTRING");
                if (hasZ && hasM) {
                    sb.append(" ZM");
                    appendLineString(3, sb, spatialLine);

                } else if (hasM) {
                    sb.append(" M");
                    appendLineString(2, sb, spatialLine);

                } else if (hasZ) {
                    sb.append(" Z");
                    appendLineString(1, sb, spatialLine);

                } else {
                    appendLineString(0, sb, spatialLine);
                }

            } else {

                sb.append("MULTILINESTRING");
                if (hasZ && hasM) {
                    sb.append(" ZM");
                    appendMultiLineString(3, sb, spatialLine);

                } else if (hasM) {
                    sb.append(" M");
                    appendMultiLineString(2, sb, spatialLine);

                } else if (hasZ) {
                    sb.append(" Z");
                    appendMultiLineString(1, sb, spatialLine);

                } else {
                    appendMultiLineString(0, sb, spatialLine);
                }
            }

            return sb.toString();
        }

        // Area type
        if (spatialType == 6) {

            // Areas go through NestedArea.create, whose child count decides between POLYGON and
            // MULTIPOLYGON. A null area passes a null path there.
            SpatialArea spatialAreaMono = (SpatialArea) spatialObject;

            SPath spatialPath;
            if (spatialAreaMono == null) {
                spatialPath = null;
            } else {
                spatialPath = spatialAreaMono.getPath();
            }

            NestedArea spatialAreaMulti = NestedArea.create(spatialPath);

            if (spatialAreaMulti == null && spatialPath != null) {
                throw new RuntimeException("WellKnownText : "
                        + "Cannot create nested area for '" + spatialPath + "'");
            }

            // A null nested area counts as zero children.
            int count;
            if (spatialAreaMulti == null) {
                count = 0;
            } else {
                count = spatialAreaMulti.getChildCount();
            }

            if (count <= 1) {

                // The input area is replaced by one rebuilt from the first child's toPath(true),
                // so the written rings come from the nested area, not from the original path. With
                // no nested area it stays null and ' EMPTY' is written.
                spatialAreaMono = null;
                if (spatialAreaMulti != null) {
                    spatialAreaMono = new SpatialArea(spatialAreaMulti.getChild(0).toPath(true));
                }

                sb.append("POLYGON");
                if (hasZ && hasM) {
                    sb.append(" ZM");
                    appendPolygon(3, sb, spatialAreaMono);

                } else if (hasM) {
                    sb.append(" M");
                    appendPolygon(2, sb, spatialAreaMono);

                } else if (hasZ) {
                    sb.append(" Z");
                    appendPolygon(1, sb, spatialAreaMono);

                } else {
                    appendPolygon(0, sb, spatialAreaMono);
                }

            } else {

                // Areas.forceOrientation(…, false) runs on the nested area before
                // appendMultiPolygon turns its children into paths, so those paths reflect any
                // change it makes.
                Areas.forceOrientation(spatialAreaMulti, false);

                sb.append("MULTIPOLYGON");
                if (hasZ && hasM) {
                    sb.append(" ZM");
                    appendMultiPolygon(3, sb, spatialAreaMulti);

                } else if (hasM) {
                    sb.append(" M");
                    appendMultiPolygon(2, sb, spatialAreaMulti);

                } else if (hasZ) {
                    sb.append(" Z");
                    appendMultiPolygon(1, sb, spatialAreaMulti);

                } else {
                    appendMultiPolygon(0, sb, spatialAreaMulti);
                }
            }

            return sb.toString();
        }

        // Reached for any spatialType other than 1, 5 or 6.
        throw new RuntimeException("WellKnownText : Invalid spatial-object-type " + spatialType);
    }

    /*********************************************************************************************
     * Main for tests
     ********************************************************************************************/

    public static void main(String[] args) throws Exception {

        // TEST for reading

        readObject("Point (10 10)");
        readObject("LineString ( 10 10, 20 20, 30 40)");
        readObject("Polygon ((10 10, 10 20, 20 20, 20 15, 10 10))");
        readObject("MultiPoint ((10 10), (20 20))");
        readObject("MultiLineString  ( (10 10, 20 20), (15 15, 30 15) )");
        // The trailing space after the last bracket is never examined; readObjects2 returns once
        // the geometry is parsed.
        readObject("MultiPolygon  ( ((10 10, 10 20, 20 20, 20 15, 10 10)), ((60 60, 70 70, 80 60, 60 60 )) ) ");
        readObject("GeometryCollection  ( POINT (10 10),  POINT (30 30),  LINESTRING (15 15, 20 20) )");
        // Lower-case keywords are accepted because matching ignores case. Each of the six faces
        // becomes a ring of a single SpatialArea.
        readObject("polyhedralsurface Z  ( ((0 0 0, 0 0 1, 0 1 1, 0 1 0, 0 0 0)),  ((0 0 0, 0 1 0, 1 1 0, 1 0 0, 0 0 0)),  ((0 0 0, 1 0 0, 1 0 1, 0 0 1, 0 0 0)),  ((1 1 0, 1 1 1, 1 0 1, 1 0 0, 1 1 0)),  ((0 1 0, 0 1 1, 1 1 1, 1 1 0, 0 1 0)),  ((0 0 1, 1 0 1, 1 1 1, 0 1 1, 0 0 1)) )");
        // The four triangles are read like a MultiPolygon, one ring each.
        readObject("Tin Z ( ((0 0 0, 0 0 1, 0 1 0, 0 0 0)),  ((0 0 0, 0 1 0, 1 0 0, 0 0 0)),  ((0 0 0, 1 0 0, 0 0 1, 0 0 0)),  ((1 0 0, 0 1 0, 0 0 1, 1 0 0)))");
        // The Z, ZM and M suffixes read with codes 1, 3 and 2 instead of inferring the dimension.
        readObject("Point Z (10 10 5)");
        readObject("Point ZM (10 10 5 40)");
        readObject("Point M (10 10 40)");

        // Upper-case forms with no space before '('; parsePoint's whitespace skip accepts both
        // forms.
        readObject("POINT(6 10)");
        readObject("LINESTRING(3 4,10 50,20 25)");
        // A polygon with a hole: two rings in one area.
        readObject("POLYGON((1 1,5 1,5 5,1 5,1 1),(2 2,2 3,3 3,3 2,2 2))");
        readObject("MULTIPOINT((3.5 5.6), (4.8 10.5))");
        readObject("MULTILINESTRING((3 4,10 50,20 25),(-5 -8,-10 -8,-15 -4))");
        readObject("MULTIPOLYGON(((1 1,5 1,5 5,1 5,1 1),(2 2,2 3,3 3,3 2,2 2)),((6 3,9 2,9 4,6 3)))");
        readObject("GEOMETRYCOLLECTION(POINT(4 6),LINESTRING(4 6,7 10))");
        readObject("POINT ZM (1 1 5 60)");
        readObject("POINT M (1 1 80)");
        // EMPTY forms parse to null and print NULL.
        readObject("POINT EMPTY");
        readObject("MULTIPOLYGON EMPTY");

        // Point
        readObject("Point (10 20)");
        // Suffix-less points infer their dimension from the count: three values give
        // Coord3dDouble, four give Coord3dDoubleM.
        readObject("Point (10 20 30)");
        readObject("Point (10 20 30 40)");
        // PointM with no space is caught by the separate POINTM test and read with the M code.
        readObject("PointM (10 20 40)");

    }

}
