package com.torvibex.toolx.license.engine;

import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseType;

/**
 * Offline type that passes the configuration value through unchanged. It never reports a failure,
 * binds to no local identifier and keeps no per-license state, so timerEvent and close have
 * nothing to do.
 */
final class TypeInstaller implements LicenseType
{

    @Override
    public final String getName()
    {
        return "installer";
    }

    /**
     * Tells if the type accesses the network during operation
     * @return Network access
     */
    @Override
    public final boolean isOnline()
    {
        return false;
    }

    /**
     * Returns the local bind identifiers of this type.
     *
     * @return An empty array.
     */
    @Override
    public final String[] getLocalBindIdentifiers()
    {
        return new String[]{};
    }

    /**
     * Returns the string identifying a license. The value is
     * internal to the corresponding type, the client doesn't know its semantics.
     *
     * @param license a reference to the bound license
     *
     * @return The configuration value of the license.
     */
    @Override
    public final String getLicenseString(License license)
    {
        // Empty or missing values are not checked here; the caller gets whatever is configured.
        return license.getConfigurationValue();
    }

        /**
         * Returns the type of license used by the product.
         *
         * @param license a reference to the bound license
         *
         * @return Always -1.
         */
        @Override
        public final int getLicenseType(License license)
        {
                return -1;
        }

    /**
     * Returns the license failure status for a license instance of this type.
     *
     * @param license the license
     *
     * @return Always null.
     */
    @Override
    public final LicenseFailure getLicenseFailure(License license)
    {
        return null;
    }

        @Override
        public final String getProductLatestVersion(License license) {
                return null;
        }
        @Override
        public final Boolean getProductLatestVersionAccess(License license) {
                return null;

        }

    /**
     * Called by the license manager regularly to update the license data.
     * Nothing to do for this type.
     *
     * @param license the license
     */
    @Override
    public final void timerEvent(License license)
    {
    }

    /**
     * No timed events are requested for this type, signalled by null rather than an empty array.
     */
    @Override
    public final long[] getTimerEventTimestamps(License license)
    {
        return null;
    }

    /**
     * Called by the license manager to close the license. Nothing to do for
     * this type.
     *
     * @param license the license
     */
    @Override
    public final void close(License license)
    {
    }

    @Override
    public final String toString()
    {
        return "[TypeInstaller]";
    }
}
