package com.torvibex.app.ext.publisher.util;

import com.torvibex.tool.http.query.ParameterDefinition;

/**
 * This class gives access to the known server versions.
 */
public class VersionUtil {
    /**
     * Version 11.2.0
     */
    public final static Version V11_2_0 = new Version(11, 2, 0);
    /**
     * Version 11.1.0
     */
    public final static Version V11_1_0 = new Version(11, 1, 0);
    /**
     * Version 11.0.5
     */
    public final static Version V11_0_5 = new Version(11, 0, 5);
    /**
     * Version 11.0.4
     */
    public final static Version V11_0_4 = new Version(11, 0, 4);
    /**
     * Version 11.0.3
     */
    public final static Version V11_0_3 = new Version(11, 0, 3);
    /**
     * Version 11.0.0
     */
    public final static Version V11_0_0 = new Version(11, 0, 0);
    /**
     * Version 10.5.0
     */
    public final static Version V10_5_0 = new Version(10, 5, 0);
    /**
     * Version 10.4.1
     */
    public final static Version V10_4_1 = new Version(10, 4, 1);
    /**
     * Version 10.4.0
     */
    public final static Version V10_4_0 = new Version(10, 4, 0);
    /**
     * Version 10.3.0
     */
    public final static Version V10_3_0 = new Version(10, 3, 0);

    /**
     * Known versions table, ordered most recent first
     */
    public final static Version[] SERVER_VERSIONS = new Version[]{V11_2_0, V11_1_0, V11_0_5, V11_0_4, V11_0_3, V11_0_0, V10_5_0,
            V10_4_1, V10_4_0, V10_3_0};

    /**
     * Version parameter
     */
    public final static ParameterDefinition PARAMETER_VERSION = new ParameterDefinition("Version", false, "");

    /**
     * Method to choose the best version between the tested version parameter
     *
     * @param testedVersion test version object
     * @return most suitable version
     */
    public static Version chooseBestVersion(final Version testedVersion) {
        //Search if the same version exist in the known version table
        for (final Version test : SERVER_VERSIONS) {
            // This pass is needed because before() is strict and would skip an exact match. It
            // returns the shared constant, not the argument.
            if (test.same(testedVersion)) {
                return test;
            }
        }
        //Otherwise take the most recent known version older than the tested version
        for (final Version test : SERVER_VERSIONS) {
            // This relies on SERVER_VERSIONS being ordered newest first, so the first hit is the
            // newest older version. For example, 11.0.6 gives 11.0.5 and 10.4.5 gives 10.4.1.
            if (test.before(testedVersion)) {
                return test;
            }
        }
        //else return the most ancient version
        return SERVER_VERSIONS[SERVER_VERSIONS.length - 1];
    }

    /**
     * Test if the version is supported
     *
     * @param testedVersion Version to test
     * @return True if it's supported
     */
    public static boolean isSupported(final Version testedVersion) {
        // Only exact entries count: 11.0.6 is unsupported even though chooseBestVersion maps it to
        // 11.0.5.
        Version good = null;
        for (final Version test : SERVER_VERSIONS) {
            if (test.same(testedVersion)) {
                good = test;
                break;
            }
        }
        if (good != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return a parse version.
     * @param valueToParse String value of the parse text
     * @return Parse version object if valueToParse is not null or empty, V10_3_0 otherwise.
     */
    public static Version parseVersion(final String valueToParse) {
        // The empty check keeps "" out of Version.parse, which would throw. Null or empty falls
        // back to the oldest known version.
        if (valueToParse != null && valueToParse.length() != 0) {
            return Version.parse(valueToParse);
        } else {
            return V10_3_0;
        }
    }
}
