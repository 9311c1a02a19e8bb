package com.torvibex.app.ext.inventory_suite;

import com.torvibex.toolx.license.LicenseRequest;

/**
 * Holds the licence request of the inventory suite, so the parts of the extension can ask
 * whether the licence was loaded before they offer a licensed function.
 */
public final class LicenseRestriction {

    private static LicenseRequest licenseRequest;

    private LicenseRestriction() {
    }

    /**
     * Sets the licence request of the extension.
     * @param request the request made when the extension was created
     */
    public static synchronized void setLicenseRequest(LicenseRequest request) {
        licenseRequest = request;
    }

    /**
     * @return the licence request, or null when none was made
     */
    public static synchronized LicenseRequest getLicenseRequest() {
        return licenseRequest;
    }

    /**
     * @return true when a licence request was set
     */
    public static synchronized boolean hasLicenseRequest() {
        return licenseRequest != null;
    }
}
