/*
 * Starts the ArcObjects engine once and checks out the first available license, trying product
 * codes 60, 50, 40, 30, 20 and 10 in that order. The AoInitialize object lives in a static field
 * that initialize sets and shutdown clears. After a successful checkout, an exit listener is
 * registered that calls shutdown when the program exits. Other classes in this package synchronize
 * their ArcObjects calls on the shared lock object. release frees an ArcObject under that lock and
 * logs a failure instead of throwing it.
 */
package com.torvibex.orbitx.driver.arcgis.geodatabase;

import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.torvibex.tool.exit.ExitManager;
import com.torvibex.tool.message.Message;

class ArcObjectsUtil {
    /**
     * The one and only ArcObjects engine initialization object
     */
    private static AoInitialize aoInitialize;
    /**
     * The object for synchronized usage of ArcObjects
     */
    static final Object lock;

    static {
        // Created in a static block, so it exists before any ArcObjects call in this package
        // synchronizes on it.
        lock = new Object();
    }

    private ArcObjectsUtil() {
    }

    /**
     * Turns a license status code into a readable name for log messages. For example, 70 gives
     * 'CheckedOut', and a code outside the table, such as 99, gives 'LicenseStatus:99'.
     */
    private static String licenseStatusName(int status) {
        switch (status) {
            case 10:
                return "Available";
            case 20:
                return "NotLicensed";
            case 30:
                return "Unavailable";
            case 40:
                return "Failure";
            case 50:
                return "AlreadyInitialized";
            case 60:
                return "NotInitialized";
            case 70:
                return "CheckedOut";
            case 80:
                return "CheckedIn";
            default:
                return "LicenseStatus:" + status;
        }
    }

    /**
     * Once a license is held, repeated calls do nothing. Throws when ARCGISHOME is unset or when
     * no product code reports status 10; the field is then left null, so a later call tries again.
     */
    static void initialize() throws Exception {
        if (aoInitialize == null) {
            // make sure ARCGISHOME is defined
            
            String ArcGISHome = System.getenv("ARCGISHOME");
            if (ArcGISHome == null) {
                Message.printWarning("ArcObjectsUtil", "The 'ARCGISHOME' environment variable has not been set");
                throw new RuntimeException("ArcObjectsUtil : The ArcObjects engine has not been installed on this machine");
            }
            // initialize the ArcObjects engine
            Message.print("ArcObjectsUtil", "Initializing the ArcObjects engine");
            // The engine is started before the AoInitialize object is created and queried.
            EngineInitializer.initializeEngine();
            // check out the license (status 10 means available)
            Message.print("ArcObjectsUtil", "Checking ArcObjects license");
            aoInitialize = new AoInitialize();
            // Codes are tried from highest to lowest, and the first one reporting 10 wins. If 60
            // is not available but 50 is, the 'ArcEditor' branch runs and only code 50 is
            // initialized.
            if (aoInitialize.isProductCodeAvailable(60) == 10) {
                Message.print("ArcObjectsUtil", "Using 'ArcInfo' license");
                Message.print("ArcObjectsUtil", "The license status is '" +
                        licenseStatusName(aoInitialize.initialize(60)) + "'");
            } else if (aoInitialize.isProductCodeAvailable(50) == 10) {
                Message.print("ArcObjectsUtil", "Using 'ArcEditor' license");
                Message.print("ArcObjectsUtil", "The license status is '" +
                        licenseStatusName(aoInitialize.initialize(50)) + "'");
            } else if (aoInitialize.isProductCodeAvailable(40) == 10) {
                Message.print("ArcObjectsUtil", "Using 'ArcView' license");
                Message.print("ArcObjectsUtil", "The license status is '" +
                        licenseStatusName(aoInitialize.initialize(40)) + "'");
            } else if (aoInitialize.isProductCodeAvailable(30) == 10) {
                Message.print("ArcObjectsUtil", "Using 'ArcServer' license");
                Message.print("ArcObjectsUtil", "The license status is '" +
                        licenseStatusName(aoInitialize.initialize(30)) + "'");
            } else if (aoInitialize.isProductCodeAvailable(20) == 10) {
                Message.print("ArcObjectsUtil", "Using 'EngineGeoDB' license");
                Message.print("ArcObjectsUtil", "The license status is '" +
                        licenseStatusName(aoInitialize.initialize(20)) + "'");
            } else if (aoInitialize.isProductCodeAvailable(10) == 10) {
                Message.print("ArcObjectsUtil", "Using 'Engine' license");
                Message.print("ArcObjectsUtil", "The license status is '" +
                        licenseStatusName(aoInitialize.initialize(10)) + "'");
            } else {
                // Forgotten, so the next call checks the license again instead of skipping it.
                aoInitialize = null;
                throw new RuntimeException("ArcObjectsUtil : ArcObjects license is not available");
            }
            // close the license at program exit time
            ExitManager.getExitManager().addListener(new ExitManager.Listener() {
                @Override
                public void shutdownEvent() throws Exception {
                    // The listener is added only after a license was checked out, so the exit
                    // handler closes a license that is actually held.
                    ArcObjectsUtil.shutdown();
                }
            });
        }
    }

    /**
     * Does nothing when no license is held, so an explicit call followed by the exit listener's
     * call closes the license once.
     */
    static void shutdown() throws Exception {
        if (aoInitialize != null) {
            try {
                Message.print("ArcObjectsUtil", "Closing the ArcObjects license");
                aoInitialize.shutdown();
            } catch (Exception e) {
                Message.printError("ArcObjectsUtil", e, "Error while shutting down ArcObjects");
            }
            // Cleared even when shutdown threw, so the next initialize starts over instead of
            // reusing the failed object.
            aoInitialize = null;
        }
    }

    /**
     * Null values are ignored. A failing release is logged under the given name and not
     * propagated, so callers can release in finally blocks without hiding the exception already in
     * flight. Java monitors are reentrant, so callers that already hold lock may call this.
     */
    static void release(Object value, String name) {
        if (value == null) {
            return;
        }
        try {
            synchronized (lock) {
                EngineInitializer.release(value);
            }
        } catch (Exception e) {
            Message.printError("ArcObjectsUtil", e, "Error while releasing ArcObject '" + name + "'");
        }
    }
}
