package com.torvibex.plugin.wsc.model;

import com.torvibex.tool.Strings;

/**
 * This class manages a version of WMS.
 *
 * <p>
 * Versions are used to load WMS capabilities from the server.
 *
 */
public class WSCVersion {
    /** Major version. */
    private int major;
    /** Minor version. */
    private int minor;
    /** patch version. */
    private int patch;

    /**
     * Creates a WMS version object.
     * @param major Major version.
     * @param minor Minor version.
     * @param patch Patch version.
     */
    public WSCVersion(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Tests if the current version is before the one specified.
     * @param version WMS version to test.
     * @return The result of the test.
     */
    public boolean before(final WSCVersion version) {
        // Components are compared in the order major, minor, patch, and the first one that differs
        // decides. Equal versions give false. For example, 1.1.9 is before 1.3.0, but 1.3.0 is not
        // before 1.3.0.
        if (version.major != this.major) {
            if (this.major < version.major) {
                return true;
            } else {
                return false;
            }
        }
        if (version.minor != this.minor) {
            if (this.minor < version.minor) {
                return true;
            } else {
                return false;
            }
        }
        if (version.patch != this.patch) {
            if (this.patch < version.patch) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Tests if the current version is after the one specified.
     * @param version WMS version to test.
     * @return The result of the test.
     */
    public boolean after(final WSCVersion version) {
        // This mirrors before. Equal versions also give false, so before and after are both false
        // exactly when same is true.
        if (version.major != this.major) {
            if (this.major > version.major) {
                return true;
            } else {
                return false;
            }
        }
        if (version.minor != this.minor) {
            if (this.minor > version.minor) {
                return true;
            } else {
                return false;
            }
        }
        if (version.patch != this.patch) {
            if (this.patch > version.patch) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Tests if the current version is the same as the specified one.
     * @param version WMS version to test.
     * @return The result of the test.
     */
    public boolean same(final WSCVersion version) {
        if ((version.major == this.major) && (version.minor == this.minor) && (version.patch == this.patch)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests if the current version is the same or after the specified one.
     * @param version WMS version to test.
     * @return The result of the test.
     */
    public boolean sameOrAfter(final WSCVersion version) {
        // Equivalent to !before(version). For example, 1.3.0 and 2.0.0 are both same-or-after
        // 1.3.0.
        if (same(version)) {
            return true;
        } else {
            if (after(version)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Tests if the current version as the same major version as the specified one.
     * @param version WMS version to test.
     * @return The result of the test.
     */
    public boolean sameMajor(final WSCVersion version) {
        if (this.major == version.major) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the version as a string.
     * @return The version as a string.
     */
    public String getString() {
        // The result always has three parts, so a version parsed from "1.3" prints as "1.3.0".
        return "" + this.major + "." + this.minor + "." + this.patch;
    }

    /**
     * Parses a WMS version number.
     * @param versionNumber Version number.
     * @return The version parsed in a WMS version object.
     */
    public static WSCVersion parse(final String versionNumber) {
        // Null or empty input gives null rather than a version object.
        if (versionNumber == null) {
            return null;
        }
        if (Strings.getLength(versionNumber) == 0) {
            return null;
        }

        // Missing parts default to zero: "2" gives 2.0.0, "1.1" gives 1.1.0 and "1.3.0" gives
        // 1.3.0.
        int dot1 = versionNumber.indexOf('.');
        if (dot1 < 0) {
            // A non-numeric part, including one with surrounding spaces, makes Integer.parseInt
            // throw NumberFormatException.
            int major = Integer.parseInt(versionNumber);
            return new WSCVersion(major, 0, 0);
        }

        int major = Integer.parseInt(versionNumber.substring(0, dot1));
        String minorPatch = versionNumber.substring(dot1 + 1);

        int dot2 = minorPatch.indexOf('.');
        if (dot2 < 0) {
            int minor = Integer.parseInt(minorPatch);
            return new WSCVersion(major, minor, 0);
        }
        int minor = Integer.parseInt(minorPatch.substring(0, dot2));

        String patchStr = minorPatch.substring(dot2 + 1);
        int patch = Integer.parseInt(patchStr);

        return new WSCVersion(major, minor, patch);
    }

    @Override
    public boolean equals(final Object o) {
        // Equality compares all three components through same.
        if (!(o instanceof WSCVersion)) {
            return false;
        }
        WSCVersion version = (WSCVersion) o;
        return same(version);
    }

    @Override
    public int hashCode() {
        return (31 * ((31 * this.major) + this.minor)) + this.patch;
    }

    @Override
    public String toString() {
        return getString();
    }
}
