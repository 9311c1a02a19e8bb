package com.torvibex.app.ext.photolocator;

import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.Frame;

/**
 * Asks the license of the photo locator for an application and tells the application when it is
 * granted or revoked. The request is made when the user is created; without a license that covers
 * the product, creating it fails.
 */
public class LicenseUserImpl implements LicenseRequest.Listener {

    /** The product (module) identifier of the photo locator. */
    public static final String PRODUCT_ID = "240";

    /**
     * The application that uses the license.
     */
    public interface Application {

        /**
         * @return True for an extension of the program (not a program of its own).
         */
        public boolean isExtension();

        /**
         * @return The login of the server the license may come from.
         */
        public ServerLogin getServerLogin();

        /**
         * @return The name of the product, for messages.
         */
        public String getProductName();

        /**
         * The license is granted.
         */
        public void grantedLicense(License license) throws Exception;

        /**
         * The license is revoked.
         */
        public void revokedLicense(License license) throws Exception;
    }

    private final Frame frame;
    private final Application application;
    private final LicenseRequest request;

    /**
     * Creates the license request of an application.
     *
     * @param frame       The frame license messages are shown over (may be null).
     * @param application The application.
     * @throws RuntimeException When no license covers the product.
     */
    public LicenseUserImpl(Frame frame, Application application) {
        this.frame = frame;
        this.application = application;
        this.request = new LicenseRequest(PRODUCT_ID, application.getProductName(), this);
    }

    /**
     * @return The license request.
     */
    public LicenseRequest getRequest() {
        return this.request;
    }

    /**
     * @return The frame license messages are shown over, or null.
     */
    public Frame getFrame() {
        return this.frame;
    }

    /**
     * @return True while the license is granted.
     */
    public boolean isValid() {
        return this.request.isValid();
    }

    @Override
    public void changedLicenseState(LicenseRequest request, boolean valid) {
        try {
            if (valid) {
                this.application.grantedLicense(request.getLicense());
            } else {
                this.application.revokedLicense(request.getLicense());
            }
        } catch (Exception e) {
            Message.printError("LicenseUserImpl", e, "Error while telling " + this.application.getProductName() + " of its license");
        }
    }
}
