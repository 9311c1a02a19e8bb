package com.torvibex.plugin.wsc.util;

import com.torvibex.orbit.core.coordinate.system.Axis;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wms.model.WMSVersion;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines utility methods for managing CRS.
 *
 */
public final class CRSUtil {
    /**
     * EPSG prefix.
     */
    public static final String EPSG_PREFIX = "urn:ogc:def:crs:EPSG:6.9:";

    /**
     * Prevents from constructor calls.
     */
    private CRSUtil() {
        // Do nothing
    }

    /**
     * Tests if the axis order of the specified SRS name may be reversed.
     *
     * <p>
     * Only EPSG URNs are considered as reversable.
     *
     * @param srsName SRS name.
     * @param crsPreferences CRS preferences.
     * @return The result of the test.
     */
    public static boolean isSRSNameAxisReversable(final String srsName, final CRSPreferences crsPreferences) {
        // srsName must not be null. The prefix test ignores case, so "URN:X-OGC:DEF:CRS:EPSG:..."
        // also counts as reversable.
        String name = srsName.toLowerCase();

        // Reversed
        if (name.startsWith("urn:ogc:def:crs:epsg")) {
            return true;
        }
        if (name.startsWith("urn:x-ogc:def:crs:epsg")) {
            return true;
        }

        // Non defined or unreversed
        return false;
    }

    /**
     * Tests if WFS specification defines that the axis order should be reversed, in the specified SRS.
     *
     * @param wmsVersion WMS version, or null.
     * @param wfsVersion WFS version, or null.
     * @param srsName SRS name.
     * @param crsPreferences CRS preferences, or null.
     * @return The result of the test.
     */
    public static boolean isAxisOrderReversed(final WSCVersion wmsVersion, final WSCVersion wfsVersion, final String srsName,
            final CRSPreferences crsPreferences) {
        // At most one of the two versions may be given. Passing both throws before anything is
        // looked up.
        if (wmsVersion != null && wfsVersion != null) {
            throw new RuntimeException("WMS and WFS versions cannot both be set.");
        }

        // A TRUE or FALSE from the preferences overrides every rule below. Only a null result
        // falls through to the guess from the CRS definition.
        Boolean preferred = null;

        if (crsPreferences != null) {
            preferred = crsPreferences.isAxisOrderReversed(srsName);
        }

        // Guess from CRS definition
        if (preferred == null) {
            CRS crs = CRSFactory.getCRS(srsName);

            // Caution : take the horizontal component, or the result may be wrong
            if (crs != null && crs.isCompound()) {
                // Only the horizontal part's axes are checked, so a compound CRS is judged by its
                // horizontal component.
                crs = crs.getHorizontalComponent();
            }

            boolean definedAsSwapped = false;

            // A CRS without axes leaves definedAsSwapped false.
            Axis[] axes = (crs == null ? null : crs.getAxes());
            if (axes != null && axes.length != 0) {
                Axis axis = axes[0];

                // Caution : check is based on the meaning of the first axis !
                String axisAbbreviation = axis.getAbbreviation().toLowerCase();
                String axisName = axis.getAxisName().toLowerCase();
                // The CRS counts as defined with latitude or northing first when its first axis
                // has the abbreviation y, n, lat or lat(y), or is named northing. The comparisons
                // ignore case.
                if (axisAbbreviation.equals("y")) {
                    definedAsSwapped = true;
                } else if (axisAbbreviation.equals("n")) {
                    definedAsSwapped = true;
                } else if (axisAbbreviation.equals("lat")) {
                    definedAsSwapped = true;
                } else if (axisAbbreviation.equals("lat(y)")) {
                    definedAsSwapped = true;
                } else if (axisName.equals("northing")) {
                    definedAsSwapped = true;
                }

            }

            // A missing version counts as following the swapped definition
            boolean wmsSwap = (wmsVersion == null) || (wmsVersion.sameOrAfter(WMSVersion.V130));
            boolean wfsSwap = (wfsVersion == null) || (wfsVersion.sameOrAfter(WFSVersion.V110));

            // The name is read as a numeric code, with 0 as the value passed for anything that is
            // not one.
            int code = Numbers.getInteger(srsName, 0);
            boolean defaultSwapped = CRSFactory.isSwappedCRS(code);

            // When the first axis is not northing-like, the result is simply whether the code is
            // one of the swapped codes.
            if (!definedAsSwapped) {
                if (defaultSwapped) {
                    preferred = Boolean.TRUE;
                } else {
                    preferred = Boolean.FALSE;
                }
            } else {
                if (wmsSwap && wfsSwap) {
                    preferred = (defaultSwapped ? Boolean.TRUE : Boolean.FALSE);
                } else {
                    // Non WMS 1.3.0 or WFS 1.1.0 defines as reversed, but may be again swapped by SRS !
                    preferred = (!defaultSwapped ? Boolean.TRUE : Boolean.FALSE);
                }
            }
        }

        // preferred is non-null here, because either the preferences gave a value or the guess
        // above always sets one.
        return preferred.booleanValue();
    }

    /**
     * Gets the horizontal component code for the specified SRS.
     *
     * @param srsName SRS name.
     * @return The horizontal component code for the specified SRS.
     */
    public static String getHorizontalComponentCode(final String srsName) {
        String code = null;
        CRS crs = CRSFactory.getCRS(srsName);
        // Returns null only when the factory knows no CRS for the name. Otherwise a compound CRS
        // is reduced to its horizontal part before its code is taken.
        if (crs == null) {
            return null;
        }
        if (crs.isCompound()) {
            crs = crs.getHorizontalComponent();
        }
        code = "" + crs.getCode();
        return code;
    }

    /**
     * Parses a CRS definition.
     *
     * @param crs CRS definition.
     * @return The Orbit CRS code.
     */
    public static String parseOrbitCRS(final String crs) {
        if (crs == null) {
            return null;
        }
        if (Strings.getLength(crs) == 0) {
            return null;
        }
        if (crs.equalsIgnoreCase("NONE")) {
            return null;
        }
        if (crs.equalsIgnoreCase("undefined")) {
            return null;
        }

        String urn = crs;

        // This is checked before the suffix stripping, because "CRS:84" would otherwise reduce to
        // "84".
        if (urn.equals("CRS:84")) {
            return "4326";
        }

        int slash = urn.lastIndexOf("#");
        if (slash >= 0) {
            urn = urn.substring(slash + 1);
        }

        int sep = urn.lastIndexOf(":");
        if (sep >= 0) {
            urn = urn.substring(sep + 1);
        }
        int sep2 = urn.lastIndexOf("/");
        if (sep2 >= 0) {
            urn = urn.substring(sep2 + 1);
        }

        String code = urn;

        // A decoding failure is logged and becomes null. Callers such as isValidOrbitCRS rely on
        // null, not an exception, to mean "not a CRS".
        try {
            code = CRS.decodeCRSCode(code);
        } catch (Exception e) {
            Message.printError("CRSUtil", e, "Unexpected error while decoding CRS code '" + code + "'.");
            code = null;
        }
        return code;
    }

    /**
     * Tests if the specified CRS definition is valid.
     * @param crs CRS code/URN.
     * @return The result of the test.
     */
    public static boolean isValidOrbitCRS(final String crs) {
        if (parseOrbitCRS(crs) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the names of the specified CRS definitions.
     *
     * <p>
     * Names are Orbit formatted (like "4326" for CRS:84).
     *
     * @param crssNames CRS names.
     * @return The names of the CRSs, in EPSG or OGC format.
     */
    public static String[] getOrbitCRSNames(final String[] crssNames) {
        // Null input gives null. Entries that do not parse are dropped, so the result can be
        // shorter than the input and positions need not match.
        if (crssNames == null) {
            return null;
        }

        List<String> names = new ArrayList<String>();
        for (int i = 0; i < crssNames.length; i++) {
            String name = parseOrbitCRS(crssNames[i]);
            if (name != null) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Reverts an EPSG code in the swapped reference (normally, the normal one).
     *
     * @param code EPSG code.
     * @return The reverted code.
     */
    public static String unswap(final String code) {
        if (code == null) {
            return null;
        }

        // code must be an integer string, otherwise NumberFormatException is thrown. A swapped
        // code is shifted back by 3000000; for example, a swapped 3004326 gives "4326".
        int epsg = Integer.parseInt(code);
        if (CRSFactory.isSwappedCRS(epsg)) {
            return "" + (epsg - 3000000);
        } else {
            return code;
        }
    }
}
