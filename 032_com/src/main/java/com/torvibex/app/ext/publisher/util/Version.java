package com.torvibex.app.ext.publisher.util;

/**
 * This class gives access to a server version.
 */
public final class Version {
    /**
     * Major
     */
    private int major;
    /**
     * Minor
     */
    private int minor;
    /**
     * Patch
     */
    private int patch;

    /**
     * Define information for a version.
     * @param major Major
     * @param minor Minor
     * @param patch Patch
     */
    public Version(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Test if it's before the tested version
     * @param test Version to test
     * @return True is it's before.
     */
    public final boolean before(final Version test) {
        // Compares major, then minor, then patch, so 10.5.0 is before 11.0.0 even though its minor
        // is larger. A null test throws NullPointerException.
        if (test.major != this.major) {
            return this.major < test.major;
        }
        if (test.minor != this.minor) {
            return this.minor < test.minor;
        }
        if (test.patch != this.patch) {
            return this.patch < test.patch;
        }
        // Equal versions are neither before nor after, so this is strict.
        return false;
    }

    /**
     * Test if it's after the tested version
     * @param test Version to test
     * @return True is it's after.
     */
    public final boolean after(final Version test) {
        // Mirrors before(): for two distinct versions exactly one of before() and after() is true.
        if (test.major != this.major) {
            return this.major > test.major;
        }
        if (test.minor != this.minor) {
            return this.minor > test.minor;
        }
        if (test.patch != this.patch) {
            return this.patch > test.patch;
        }
        return false;
    }

    /**
     * Test if it's the same as the tested version
     * @param test Version to test
     * @return True is it's the same.
     */
    public final boolean same(final Version test) {
        return test.major == this.major && test.minor == this.minor
                && test.patch == this.patch;
    }

    /**
     * Return the version as a String value.
     * @return Version Tag
     */
    public final String getString() {
        // The leading empty string makes every + a string concatenation, so 11.0.5 gives "11.0.5".
        return "" + this.major + "." + this.minor + "." + this.patch;
    }

    /**
     * Return the version as a String value.
     * @return Version Tag
     */
    @Override
    public final String toString() {
        return this.getString();
    }

    /**
     * Parse version tag and return the parsed version
     * @param val Version tag
     * @return Newly created version object
     */
    public static Version parse(final String val) {
        // Null maps to null, but an empty or non-numeric part throws NumberFormatException.
        if (val == null) {
            return null;
        }
        int id = val.indexOf('.');
        if (id < 0) {
            // A bare major such as "11" gives 11.0.0.
            final int ma = Integer.parseInt(val);
            return new Version(ma, 0, 0);
        } else {
            final int ma = Integer.parseInt(val.substring(0, id));
            final String rem = val.substring(id + 1);
            id = rem.indexOf('.');
            if (id < 0) {
                // "11.2" gives 11.2.0.
                final int mi = Integer.parseInt(rem);
                return new Version(ma, mi, 0);
            } else {
                final int mi = Integer.parseInt(rem.substring(0, id));
                final int pa = Integer.parseInt(rem.substring(id + 1));
                return new Version(ma, mi, pa);
            }
        }
    }
}
