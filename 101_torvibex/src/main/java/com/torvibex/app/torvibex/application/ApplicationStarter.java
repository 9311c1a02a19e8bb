package com.torvibex.app.torvibex.application;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.util.Events;
import com.torvibex.platform.bentley.bci.BentleyCI;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.toolx.license.LicenseManager;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.license.engine.StandardValidation;
import com.torvibex.toolx.license.util.LicenseShutdownTimer;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class is used to start Orbit Explorer or TorviBex, manage the startup license
 * (shutdown timer).
 */
public final class ApplicationStarter implements LicenseShutdownTimer.Context {

    /* Private fields. */
    private Arguments          arguments;
    /**
     * Parsed from the product identifier, falling back to 269 (Explorer). Only 105, 106, 269 and
     * 291 match one of the isX checks.
     */
    private int                productId;
    private boolean            embedded;
    /**
     * Only meaningful when embedded is true; getEmbeddedContainer refuses to return it otherwise.
     */
    private Container          embeddedContainer;
    /**
     * Created by startApplication and null before that, so anything that reads it is only valid
     * after startup.
     */
    private MainModule         mainModule;
    /**
     * Null until createLicenseRequest succeeds and again after destroyLicense; editLicenses,
     * checkApplicationLicense and refreshLicenseState dereference it without a null check.
     */
    private LicenseRequest     licenseRequest;
    private LicenseShutdownTimer shutdownTimer;
    /**
     * Set from the mere presence of the "automated" argument when the application starts; the
     * argument's value is not read.
     */
    private boolean            automated;

    /* On error, prints an error message and exits. */
    /* @param productIdentifier The product identifier. */
    public static void main(String productIdentifier, String[] args) {
        // This overload is not a JVM entry point; it lets a launcher supply the product identifier
        // instead of the one in the settings.
        try {
            /* Start the application. */
            start(productIdentifier, args);
        } catch (Exception exception) {
            Message.printError("ApplicationStarter", exception, "Error while starting the application");
            MessageDialog.showErrorDialog(null, "Error while starting the application", "Error");
            // Exit code 1 marks a failed startup; forceShutdown uses 0 for a normal stop and 2 for
            // an error.
            Start.exit(1);
        }
    }

    /* Start the application with the product identifier from the settings. */
    public static void main(String[] args) {
        try {
            /* Start the application. */
            start(null, args);
        } catch (Exception exception) {
            Message.printError("ApplicationStarter", exception, "Error while starting the application");
            MessageDialog.showErrorDialog(null, "Error while starting the application", "Error");
            // Same handling as the other overload; the null identifier makes start read it from
            // the settings.
            Start.exit(1);
        }
    }

    /* Start the module (create all the required components and so on). */
    public static Application start(String productIdentifier, String[] args)
            throws Exception {
        /* Create the program arguments. */
        Arguments arguments = new Arguments(args);

        /* If the user is not specifying which file to load as the settings, the default one
           is used. This file contains settings. */
        if (!arguments.has("config"))
            arguments.set("config", "config/torvibex.ini");

        /* Init the settings for the tools. */
        Start.init(arguments);

        /* If the product identifier is not defined, get the default one. */
        if (productIdentifier == null)
            productIdentifier = Settings.get("torvibex.product.identifier");

        /* Create the product starter. */
        ApplicationStarter starter = new ApplicationStarter(arguments, productIdentifier, false, null);

        /* Start the module. */
        starter.startApplication();

        /* Set the application on start. */
        Start.setApplication(starter.mainModule.getApplication());

        // Reached only after the session is open and the application is registered with Start.
        Message.print("ApplicationStarter", "The current ltype is " + Resources.getLicenseType());
        Message.print("ApplicationStarter", "Application code is " + BentleyCI.check());

        /* Return the application. */
        return (Application) Start.getApplication();
    }

    /*
       ###########################################################################################
       ###########################################################################################
       EMBEDDED VERSION
       ###########################################################################################
       ###########################################################################################
     */

    /**
     * Start the module in embedded mode.
     *
     * @return The instance of the application.
     */
    public static Application startEmbedded(Arguments arguments, String productIdentifier, Container c)
            throws Exception {
        /* If the product identifier is not defined, get the default one. */
        if (productIdentifier == null)
            productIdentifier = Settings.get("torvibex.product.identifier");

        /* Create the product starter. */
        ApplicationStarter starter = new ApplicationStarter(arguments, productIdentifier, true, c);

        /* Set the arguments. */
        Start.setArguments(arguments);

        /* Start the module. */
        starter.startApplication();

        /* Set the application on start. */
        TorviBexApplication torviBexApplication;
        // Unlike start, this path neither calls Start.init nor defaults the config file; it only
        // hands the arguments to Start before the module starts.
        Start.setApplication(torviBexApplication = starter.mainModule.getApplication());

        Message.print("ApplicationStarter", "The application ltype is " + Resources.getLicenseType());
        Message.print("ApplicationStarter", "Application code is " + BentleyCI.check());

        /* Return the application. */
        return (Application) Start.getApplication();
    }

    /**
     * Stop an embedded session...
     */
    public static void stopEmbedded(Application application) {
        /* The application. */
        TorviBexApplication torviBexApplication;

        /* Get the main module. */
        MainModule mainModule = (torviBexApplication = (TorviBexApplication) application).getMainModule();

        /* Print the closing message. */
        Message.print("ApplicationStarter", "Closing TorviBex");

        /* Close the session. */
        torviBexApplication.getMainModule().closeSessionInternal(true, false);
    }

    /**
     * Creates the product starter.
     */
    private ApplicationStarter(Arguments arguments, String productIdentifier, boolean embedded,
                               Container embeddedContainer) {
        /* Set the arguments. */
        this.arguments = arguments;

        /* The product ID, defaulting to the explorer. */
        this.productId = Numbers.getInteger(productIdentifier, 269);

        /* Embedded? */
        this.embedded = embedded;

        /* Embedded component. */
        this.embeddedContainer = embeddedContainer;
    }

    /**
     * Get the program arguments.
     */
    public final Arguments getArguments() {
        return arguments;
    }

    /**
     * Is the main module embedded in another application?
     */
    public final boolean isEmbedded() {
        return embedded;
    }

    /**
     * Gets if the application is running in standalone mode.
     */
    public final boolean isStandalone() {
        return !this.isEmbedded();
    }

    /**
     * Get the embedded container.
     */
    public final Container getEmbeddedContainer() {
        // A standalone starter has no container, so asking for one is treated as a programming
        // error.
        if (!embedded)
            throw new RuntimeException(
                    "ApplicationStarter : Cannot get the container in standalone applications");

        return embeddedContainer;
    }

    /**
     * Return TRUE if the given product needs a license, FALSE otherwise.
     */
    public static boolean productNeedsLicense(int productIdentifier) {
        // Only the Explorer id is license-free; every other id, including unrecognised ones, needs
        // a license.
        if (productIdentifier == 269)
            return false;
        else
            return true;
    }

    /**
     * Is the application running in automated mode?
     */
    public final boolean isAutomated() {
        return automated;
    }

    /**
     * Start the internal module instances, components and so on, using the product
     * identifier.
     */
    private void startApplication()
            throws Exception {
        /* Get the automated flag from the arguments. */
        automated = arguments.has("automated");

        /* If it's in automated mode, print a debug message. */
        if (automated)
            Message.print("ApplicationStarter", "Automated Startup");

        /* Initialize the Event System. */
        Events.initialize(mainModule);

         /* Initialize the main module. */
        mainModule = new MainModule(this);

        /* Set the desktop context of the license manager. */
        LicenseManager.setDesktopContext(mainModule.getApplication());

        /* Apply the program arguments to the main module. */
        mainModule.applyArguments(arguments);

        /* Create the basic components. */
        mainModule.createBasicComponents();

        /* Start the session. */
        mainModule.getSessionManager().openSession();
    }

    /**
     * Edit the application license.
     */
    public final void editLicenses() {
        /* If it's the client, do nothing. */
        if (isOrbitClient()) return;

        /* A product without a licence (the explorer) has no application licence to edit. */
        if (!productNeedsLicense(productId)) {
            Message.print("ApplicationStarter", "Product " + productId + " needs no license.");
            return;
        }

        /* Do not allow to edit the license twice. */
        if (LicenseManager.isEditingLicenses()) return;

        // createLicenseRequest does nothing when a request already exists, so repeated edits reuse
        // the same request.
        try {
            Message.print("ApplicationStarter", "Editing license.");
            /* Edit the licenses. */
            createLicenseRequest();
            LicenseManager.editLicenses();
        } catch (Exception exception) {
            Message.printError("ApplicationStarter", exception, "Error occurred while editing license.");
        } finally {
            // Runs even when editing threw, so a license that is still invalid always ends the VM
            // with exit code 0.
            if (!licenseRequest.isValid()) {
                Message.print("ApplicationStarter", "Application license became invalid after editing, forcing shutdown.");
                forceShutdown();
            } else
                Message.print("ApplicationStarter", "Application license is valid after editing.");
        }
    }

    /**
     * Check the license:
     * <p>
     * - If the license is not valid, show the license editor panel,
     * - If the license or the maintenance has between 0 and 30 days left and the warning
     *   is enabled, show the license editor panel
     */
    public final void checkApplicationLicense() {
        /* Do not allow to edit the license twice. */
        if (LicenseManager.isEditingLicenses()) return;

        // After the editor for an invalid license closes, the day counts below are still checked,
        // so the editor can be opened again by the expiry warning.
        try {
            /* If the license is not valid, show the license editing. */
            if (!licenseRequest.isValid())
                editLicenses();

            /* The days left. */
            int daysLeft     = StandardValidation.getNumberOfValidDays(licenseRequest.getLicenseKey());
            // Only counts from 0 to 30 inclusive trigger the warning; negative counts do not.
            // Example: 45 license days and 12 maintenance days still open the editor, because
            // either count in range is enough.
            Message.print("ApplicationStarter", "Days left (license expired) : " + daysLeft);

            int daysLeftMain = StandardValidation.getNumberOfValidDaysMaintenance(licenseRequest.getLicenseKey());
            Message.print("ApplicationStarter", "Days left (maintenance expired) : " + daysLeftMain);

            /* Is the application showing the 'license expiring' warning? */
            boolean showLicenseWarning = mainModule.getPreferences().getShowLicenseWarningAtStartup();

            /* Print the flag. */
            Message.print("ApplicationStarter", "Show License warning at startup? " + showLicenseWarning);

            /* If the days left are 30 days or less, edit the licenses. */
            if (showLicenseWarning &&
                    ((daysLeft <= 30 && daysLeft >= 0) ||
                     (daysLeftMain <= 30 && daysLeftMain >= 0)))
                editLicenses();

        } catch (Exception exception) {
            // Any failure while reading the day counts or the preferences falls back to opening
            // the license editor.
            Message.printError("ApplicationStarter", exception, "Error checking application license.");
            editLicenses();
        }
    }

    /**
     * Return the application product identifier.
     */
    public final String getProductIdentifier() {
        // Always the numeric id as text, e.g. "269" when no identifier was given.
        return "" + productId;
    }

    /**
     * Is the module TorviBex?
     */
    public final boolean isTorviBex() {
        return (productId == 105);
    }

    /**
     * Is the module OrbitClient?
     */
    public final boolean isOrbitClient() {
        return (productId == 106);
    }

    /**
     * Is the module OrbitExplorer?
     */
    public final boolean isExplorer() {
        return (productId == 269);
    }

    /**
     * Is the module OrbitImportUpload?
     */
    public final boolean isImportUpload() {
        return (productId == 291);
    }

    /**
     * Get the name of the product.
     */
    public final String getProductName() {
        // An unrecognised id is named Orbit Explorer even though isExplorer returns false for it.
        if (isExplorer()) return "Orbit Explorer";
        else if (isTorviBex()) return "Orbit GIS";
        else if (isOrbitClient()) return "Orbit Client";
        else if (isImportUpload()) return "Orbit Import & Upload";
        else return "Orbit Explorer";
    }

    /**
     * Force the application shutdown.
     */
    protected final void forceShutdown() {
        forceShutdown(false);
    }

    /**
     * Force the application shutdown.
     */
    protected final void forceShutdown(boolean error) {
        /* Print the debug message. */
        Message.print("ApplicationStarter", "Forcing VM shutdown.");

        /* Force the shutdown. */
        if (error) {
            /* Print the current stack trace. */
            Thread.dumpStack();

            /* Exit with the error code 2. */
            Start.exit(2);
        } else {
            /* Exit with the error code 0. */
            Start.exit(0);
        }
    }

    /**
     * Get the application license request.
     */
    public final LicenseRequest getLicenseRequest() {
        return licenseRequest;
    }

    /**
     * Create the license requests and the timer to show information about the current
     * license status.
     */
    protected final void createLicenseRequest() {
        /* If already initialized, drop. */
        if (licenseRequest != null) return;

        /* Print the debug message. */
        Message.print("ApplicationStarter", "Creating license request.");

        // The shutdown timer needs a parent window; when the main window does not exist yet, a
        // separate frame is created for it.
        try {
            /* Create the license request with the product id. */
            licenseRequest = new LicenseRequest("" + productId, getProductName(), null);

            /* Is the shutdown warning active? */
            licenseRequest.setShowLicenseWarningAtStartup(mainModule.getShowLicenseWarningAtStartup());

            /* Register the license request. */
            LicenseManager.setApplicationLicenseRequest(licenseRequest);

            /* The main window. */
            JFrame window;

            /* Get the main application window. If it's not created yet, creates a dummy one.  */
            if ((window = mainModule.getApplicationWindow()) == null)
                window = OrbitComponents.createFrame();

            /* Create the timer. */
            shutdownTimer = new LicenseShutdownTimer(this, window, this.licenseRequest);
        } catch (Exception exception) {
            // Any failure here dumps the stack and ends the VM with exit code 2, since later
            // license checks dereference the request.
            Message.printError("ApplicationStarter", exception, "Unexpected error while creating application license request.");
            forceShutdown(true);
        }
    }

    /**
     * Close the shutdown timer and destroy the license request.
     */
    protected final void destroyLicense() {
        /* Print the debug message. */
        Message.print("ApplicationStarter", "Closing license request.");

        /* Close the shutdown timer. */
        if (shutdownTimer != null)
            shutdownTimer.close();

        /* Close the license request. */
        if (licenseRequest != null)
            licenseRequest.close();

        /* Drop the license request. */
        licenseRequest = null;
    }

    /**
     * This method is internally used to refresh the license state.
     */
    final void refreshLicenseState() {
        /* Publish the license events. */
        licenseRequest.getLicense().publishLicenseState();

        /* Trigger a timer event on the shutdown timer. */
        shutdownTimer.timerEvent(null);
    }

    /**
     * Start the shutdown of the application: the session is closed on the event thread, without
     * questions, and the program ends when it runs on its own.
     */
    public final void initiateShutdown() {
        Message.print("ApplicationStarter", "Shutdown initiated");
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainModule.closeSessionInternal(true, isStandalone());
            }
        });
    }

    /**
     * This method is used by the shutdown timer to shutdown the application.
     */
    public final void shutdown() {
        // Callback from LicenseShutdownTimer.Context; ends the VM with exit code 0, like any
        // non-error forced shutdown.
        forceShutdown();
    }
}
