package com.torvibex.toolx.license.engine;

import com.torvibex.tool.Versions;
import com.torvibex.tool.license.LicenseDecoder;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTag;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseType;

import java.util.HashMap;

/**
 * License type backed by BeLicManager. Per-license state lives under the "BE_USAGE" type property:
 * validateLicense creates it and close removes it.
 */
final class TypeConnect implements LicenseType {

    @Override
    public final String getName() {
        return "connect";
    }

    @Override
    public final boolean isOnline() {
        return true;
    }

    @Override
    public final String[] getLocalBindIdentifiers() {
        return new String[]{};
    }

    /**
     * Checks the installer configuration against the product, then queries the entitlement.
     * Returns null on success, otherwise the first failure found. On success the usage object
     * carries the re-encoded license string and the status code.
     */
    private static LicenseFailure validateLicense(License license) {
        HashMap typeProperties = license.getTypeProperties();

        String name = license.getProductId();
        // The product id must be numeric. A non-numeric id throws NumberFormatException out of
        // this method instead of returning a failure.
        int id = Integer.parseInt(name);

        // Server products shut down when no entitlement is found
        boolean isServer = (id == 3112) || (id == 3114) || (id == 3116) ||
                (id == 3117) || (id == 3118) || (id == 3119) || (id == 3120) ||
                (id == 3121);

        String version = Versions.getBentleyVersion();

        Message.print("TypeConnect", "Validating connect license for product '" + name + "' (server product? " + isServer + ") version '" + version + "'");
        Message.print("TypeConnect", "Name license type = " + license.getTypeName());

        String licenseString;

        // Check that there is some license in the root node
        licenseString = license.getInstallerConfiguration();
        licenseString = LicenseTypes.stripType(licenseString);
        if (licenseString.length() == 0) {
            // No license
            return new LicenseFailure(102, "no installer configuration");
        }

        // Decode the root node license
        LicenseKey rootLicense = LicenseDecoder.decode(licenseString);
        if (rootLicense == null) {
            // Root license has missing or invalid tags
            return new LicenseFailure(102, "invalid installer configuration");
        }

        // Check the product identifier
        LicenseTag top = rootLicense.findTag(LicenseTags.V2_PRODUCT_ID);
        if (top == null) {
            // No product identifier
            return new LicenseFailure(102, "no product in configuration");
        } else if (!top.getValue().equals(name)) {
            // Invalid product identifier
            return new LicenseFailure(106, "product mismatch");
        }

        // Get the type tag from the configuration
        LicenseTag vt = rootLicense.findTag(LicenseTags.V2_TYPE);
        if (vt == null) {
            // Type tag not available
            return new LicenseFailure(102, "no type in configuration");
        }

        // Checked only after the configuration passed, so configuration failures (102, 106) are
        // still reported during a shutdown.
        BeLicManager mgr = BeLicManager.getInstance();
        if (mgr.isShutdownRequested()) {
            // Mustn't use the client anymore
            return new LicenseFailure(118, "Got shutdown event");
        }

        String targetVersion = version;

        BeLicUsage cu = new BeLicUsage(mgr, id, targetVersion, null, null, isServer);
        // Stored before the entitlement check, so the usage object stays in the properties even
        // when 117 is returned. getLicenseFailure and close rely on finding it there.
        typeProperties.put("BE_USAGE", cu);

        // Check the entitlement
        if (!cu.isUsable()) {
            // For server products Start.exit(1) is called before the failure is returned.
            if (isServer) {
                Message.print("TypeConnect", "No valid license found, shutting down the server");
                // Shut down, no valid license present
                Start.exit(1);
            }

            // Return the error
            return new LicenseFailure(117, "no entitlement");
        }

        String yn = "f";
        if (!cu.isOk()) {
            yn = "t";
        }

        // Overwrites the type tag of the decoded key in place. The encoded string therefore
        // carries the isOk outcome, not the configured type value.
        vt.setValue(yn);

        // Add the release version tag
        LicenseTag vt2 = new LicenseTag(LicenseTags.V2_RELEASE_VERSION.getName(),
                Versions.CURRENT_VERSION);
        // Added after decoding, so every encoded string carries CURRENT_VERSION as its release
        // version.
        rootLicense.addTag(vt2);

        // Generate the license string
        licenseString = LicenseEncoder.encode(rootLicense);

        // Store the license string and the license type
        cu.statusMessage = licenseString;
        // statusMessage and statusCode are set only on this success path. The getters below return
        // them as cached, without validating again.
        cu.statusCode = mgr.peekEntitlement(id, targetVersion, null);

        // All is OK
        return null;
    }

    /**
     * Returns the cached license string, validating only when no usage object is stored yet.
     * Returns null on shutdown or when validation fails; the failure is only logged.
     */
    @Override
    public final String getLicenseString(License license) {
        BeLicManager mgr = BeLicManager.getInstance();
        if (mgr.isShutdownRequested()) {
            // Mustn't use the client anymore
            return null;
        }

        // Check if a license usage object is stored with the license
        HashMap typeProperties = license.getTypeProperties();
        BeLicUsage cu = (BeLicUsage) typeProperties.get("BE_USAGE");
        if (cu == null) {
            // Try to validate the license again
            LicenseFailure failure = validateLicense(license);
            if (failure != null) {
                Message.print("TypeConnect", "Failure when requesting license string: " + failure);
                return null;
            }

            // Usage object should now be available in type properties
            cu = (BeLicUsage) typeProperties.get("BE_USAGE");
        }

        if (cu != null) {
            cu.updateWindowHandle();
        }

        if (cu != null) {
            return cu.statusMessage;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getLicenseString but returns the status code. -1 covers shutdown, failed
     * validation and a missing usage object.
     */
    @Override
    public final int getLicenseType(License license) {
        BeLicManager mgr = BeLicManager.getInstance();
        if (mgr.isShutdownRequested()) {
            // Mustn't use the client anymore
            return -1;
        }

        // Check if a license usage object is stored with the license
        HashMap typeProperties = license.getTypeProperties();
        BeLicUsage cu = (BeLicUsage) typeProperties.get("BE_USAGE");
        if (cu == null) {
            // Try to validate the license again
            LicenseFailure failure = validateLicense(license);
            if (failure != null) {
                Message.print("TypeConnect", "Failure when requesting license string: " + failure);
                return -1;
            }

            // Usage object should now be available in type properties
            cu = (BeLicUsage) typeProperties.get("BE_USAGE");
        }

        if (cu != null) {
            cu.updateWindowHandle();
        }

        if (cu != null) {
            return cu.statusCode;
        } else {
            return -1;
        }
    }

    /**
     * Never validates. Without an earlier validation it reports 118 with no message, and a
     * shutdown request takes precedence over any stored result.
     */
    @Override
    public final LicenseFailure getLicenseFailure(License license) {
        BeLicManager mgr = BeLicManager.getInstance();
        if (mgr.isShutdownRequested()) {
            // Mustn't use the client anymore
            return new LicenseFailure(118, "Got shutdown event");
        }

        HashMap typeProperties = license.getTypeProperties();
        BeLicUsage cu = (BeLicUsage) typeProperties.get("BE_USAGE");
        if (cu == null) {
            // No usage object available
            return new LicenseFailure(118,
                    null);
        }

        if (cu.isUsable()) {
            // Is OK
            return null;
        }

        // Is failed
        return new LicenseFailure(117,
                "The user is not entitled to run this product");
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
     * Only refreshes the window handle; the entitlement is not checked again here.
     */
    @Override
    public final void timerEvent(License license) {
        // Check if a license usage object is stored with the license
        HashMap typeProperties = license.getTypeProperties();
        BeLicUsage cu = (BeLicUsage) typeProperties.get("BE_USAGE");
        if (cu != null) {
            cu.updateWindowHandle();
        }
    }

    @Override
    public final long[] getTimerEventTimestamps(License license)
    {
        return null;
    }

    /**
     * A failing stop is only logged and does not prevent the clear. Once cleared, the next
     * getLicenseString validates from scratch.
     */
    @Override
    public final void close(License license) {
        // Check if a license usage object is stored with the license
        HashMap typeProperties = license.getTypeProperties();
        BeLicUsage cu = (BeLicUsage) typeProperties.get("BE_USAGE");
        if (cu != null) {
            try {
                cu.stop();
            } catch (Exception e) {
                Message.printError("TypeConnect", e, "Error while stopping license usage");
            }
        }

        // Remove all the properties from the license
        typeProperties.clear();
    }

    @Override
    public final String toString()
    {
        return "[TypeConnect]";
    }
}
