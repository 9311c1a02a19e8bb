package com.torvibex.toolx.license.engine;

import com.torvibex.tool.message.Message;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseType;
import com.torvibex.toolx.netutil.NetworkAdapter;
import com.torvibex.toolx.netutil.NetworkUtilities;

/**
 * License type that binds to the addresses of the local network adapters.
 */
final class TypeNetworkAdapter implements LicenseType
{
    /**
     * Cached for the whole process on first use and shared by all instances. It is never
     * refreshed, so adapters added later are not seen until restart.
     */
    private static NetworkAdapter[] adapters = null;

    @Override
    public final String getName()
    {
        return "networkadapter";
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
     * Returns the local bind identifiers of this type, one address
     * description per network adapter.
     *
     * @return The address descriptions of the network adapters.
     */
    @Override
    public final String[] getLocalBindIdentifiers()
    {
        // A failed lookup is cached as an empty array below, so it is not retried on later calls.
        if (adapters == null) {
            // Try to generate it
            try {
                adapters = NetworkUtilities.listNetworkAdapters();
            }
            catch (Exception e) {
                Message.printError("TypeNetworkAdapter", e, "Error while getting network adapters");
            }
            catch (UnsatisfiedLinkError err) {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch.
                // It is raised when a native method cannot be linked.
                Message.printError("TypeNetworkAdapter", err, "Error while getting network adapters");
            }

            if (adapters == null) {
                // Failed to get the adapters info
                adapters = new NetworkAdapter[0];
            }
        }

        // Build a string array of the same size
        String[] ret = new String[adapters.length];
        // One identifier per adapter, in list order. An empty adapter list yields an empty array.
        for (int i = 0; i < ret.length; ++i) {
            String desc = adapters[i].getAddressDescription(true);
            ret[i] = desc;
        }
        return ret;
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
        return "[TypeNetworkAdapter]";
    }
}
