package com.torvibex.toolx.license.engine;

import com.torvibex.tool.identifier.SeatIdentifier;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseManager;
import com.torvibex.toolx.license.LicenseType;
import com.torvibex.toolx.license.engine.network.LicenseRequest;
import com.torvibex.toolx.license.engine.network.LicenseResponse;

import java.util.HashMap;

/**
 * Requests a license string from a license server. The type name is:
 * online.
 * <p>
 * The configuration value is the location of the license service, or
 * "&lt;ServerLogin&gt;" to use the server from the server login properties.
 * </p>
 */
final class TypeOnline implements LicenseType
{
    /**
     * Type-property key of the last server response. Null means no request was made yet or the
     * last request failed.
     */
    protected static final String LICENSE_RESPONSE = "LICENSE_RESPONSE";

    @Override
    public final String getName()
    {
        return "online";
    }

    /**
     * Tells if the type accesses the network during operation
     * @return Network access
     */
    @Override
    public final boolean isOnline()
    {
        return true;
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
     * Sends the stored LICENSE_REQUEST to the stored LICENSE_SERVER and saves the answer under
     * LICENSE_RESPONSE. Without a stored request nothing is sent and the old response stays. Any
     * exception replaces the old response with null, so getLicenseFailure then reports 118.
     */
    private static void requestLicense(HashMap<Object, Object> props)
    {
        String server = (String) props.get("LICENSE_SERVER");
        // Meta mappings are expanded on every call; the stored server value keeps them unexpanded.
        String s = Settings.replaceMetaMappings(server);
        LicenseRequest request = (LicenseRequest) props.get("LICENSE_REQUEST");
        if (request == null) {
            // Don't request anything from the server
            return;
        }

        try {
            if (request.isStopLease()) {
                Message.print("TypeOnline", "Stopping license for '" + request.getProductId() + "' on '" + s + "'");
            } else {
                Message.print("TypeOnline", "Requesting license for '" + request.getProductId() + "' on '" + s + "'");
            }

            I_Service service = Network.openService(s, "LicenseService");
            LicenseResponse response = (LicenseResponse) service.process(request);
            service.close();

            // Save the response
            props.put(LICENSE_RESPONSE, response);

            Message.print("TypeOnline", "Got license response:");
            Message.print("TypeOnline", "Product id? " + request.getProductId());
            Message.print("TypeOnline", "Module id? " + request.getModuleId());
            Message.print("TypeOnline", "License granted? " + response.isGranted());
            Message.print("TypeOnline", "License string received? " + (response.getLicenseString() != null));
            Message.print("TypeOnline", "License detail '" + response.getDetail() + "'");
        }
        catch (Exception e) {
            Message.printError("TypeOnline", e, "Error while requesting license for '" + request.getProductId() + "' on '" + s + "'");

            // Save the response
            props.put(LICENSE_RESPONSE, null);
        }
    }

        @Override
        public final long[] getTimerEventTimestamps(License license)
        {
                return null;
        }

    /**
     * Returns the string identifying a license. The value is
     * internal to the corresponding type, the client doesn't know its semantics.
     *
     * @param license a reference to the bound license
     *
     * @return The granted license string, or null.
     */
    @Override
    public final String getLicenseString(License license)
    {
        // Only the first call builds the request and contacts the server. Later calls return the
        // stored response without network access, and timerEvent keeps that response current.
        HashMap props = license.getTypeProperties();

        // Get the response
        LicenseResponse response = (LicenseResponse) props.get(LICENSE_RESPONSE);
        if (response == null) {
            String server = license.getConfigurationValue();
            // An empty configuration means no server. Nothing is stored, so the next call checks
            // again.
            if (server.length() == 0) {
                return null;
            }

            // The configuration string "<ServerLogin>" means that the
            // server from the server login properties is used
            if (server.equalsIgnoreCase("<ServerLogin>")
                    && (LicenseManager.getDesktopContext() != null)
                    && (LicenseManager.getDesktopContext().getLicenseServerProperties() != null)) {
                // If the desktop context or its server properties are missing, the literal
                // "<ServerLogin>" is kept as the server location.
                server = LicenseManager.getDesktopContext().getLicenseServerProperties().getProperty("ServerLocation");
            }

            if (server == null) {
                return null;
            }

            Message.print("TypeOnline", "Contacting server '" + server + "'...");

            // Save the server
            props.put("LICENSE_SERVER", server);

            // Product and module
            String productId = license.getProductId();
            String moduleId = license.getModuleId();

            // Determine the fields to serialize
            String userName = Settings.replaceMetaMappings("<USERNAME>");
            String machineName = Settings.replaceMetaMappings("<HOSTNAME>");
            String machineAddress = Settings.replaceMetaMappings("<HOSTIP>");
            // Passed in the position close reads back with getSessionId, so the stop request
            // reuses this value.
            String dateTime = SeatIdentifier.get();

            Message.print("TypeOnline", "Requesting license for product '" + productId + "', module '" + moduleId + "'");

            // 10 * 60 = 600 is sent with the request; the stop-lease request built in close sends
            // 0 instead.
            int sec = 10 * 60;
            LicenseRequest request = new LicenseRequest(productId, moduleId,
                    userName, machineName, machineAddress, dateTime, sec, false);

            // Save the request
            props.put("LICENSE_REQUEST", request);

            // Request license key
            requestLicense(props);

            // Refresh the response reference
            response = (LicenseResponse) props.get(LICENSE_RESPONSE);
            // The request stays stored even without a response, so timerEvent repeats it.
            if (response == null) {
                return null;
            }
        }

        // Return the license key
        if (response.isGranted()) {
            return response.getLicenseString();
        } else {
            return null;
        }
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
     * @return The failure, or null, if the license is OK.
     */
    @Override
    public final LicenseFailure getLicenseFailure(License license)
    {
        // Attempt fetching a response
        LicenseResponse response = (LicenseResponse) license.getTypeProperties().get(LICENSE_RESPONSE);
        // Detail codes map as 30 to 115, 40 to 116 and 10 to 117; any other code gives 103 without
        // a message.
        if (response == null) {
            // No response at all
            return new LicenseFailure(118,
                    null);
        } else if (response.isGranted()) {
            // Is OK
            return null;
        } else {
            // Request failed, map the detail code to a failure
            if (response.getDetailCode() == 30) {
                return new LicenseFailure(115,
                        response.getDetail());
            } else if (response.getDetailCode() == 40) {
                return new LicenseFailure(116,
                        response.getDetail());
            } else if (response.getDetailCode() == 10) {
                return new LicenseFailure(117,
                        response.getDetail());
            } else {
                return new LicenseFailure(103, null);
            }
        }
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
     * Repeats the stored license request.
     *
     * @param license the license
     */
    @Override
    public final void timerEvent(License license)
    {
        // Refresh the license
        requestLicense(license.getTypeProperties());
    }

    /**
     * Called by the license manager to close the license. Sends a stop lease
     * request and clears the stored properties.
     *
     * @param license the license
     */
    @Override
    public final void close(License license)
    {
        // Send a request to stop the license on the server
        HashMap props = license.getTypeProperties();
        LicenseRequest origReq = (LicenseRequest) props.get("LICENSE_REQUEST");
        // No request was stored, so nothing is sent and the properties are left untouched.
        if (origReq == null) {
            // No request was stored at all
            return;
        }

        // Create a new one, marking the stop lease flag
        LicenseRequest request = new LicenseRequest(origReq.getProductId(),
                origReq.getModuleId(), origReq.getUserName(),
                origReq.getMachineName(), origReq.getMachineAddress(),
                origReq.getSessionId(), 0, true);
        // Replaces the stored request so requestLicense sends the stop-lease copy. The properties
        // are cleared afterwards even if sending failed, and a later getLicenseString builds a new
        // request.
        props.put("LICENSE_REQUEST", request);

        requestLicense(props);

        // Remove the properties from the license
        props.clear();
    }

    @Override
    public final String toString()
    {
        return "[TypeOnline]";
    }
}
