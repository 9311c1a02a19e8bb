package com.torvibex.tool.license;

import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The restrictions of the license type of the running product on data.
 * <p>
 * Type 0 is a full license; other types (such as demo, trial or academic licenses, 101 and up)
 * restrict export, and data made with such a type can only be opened under the same type.
 * Without a license key the type is unknown (-1) and treated as restricted.
 */
public final class Resources {

    /** The type of a full license. */
    private static final int FULL = 0;

    /** The type when the product has no license key. */
    private static final int UNKNOWN = -1;

    // All members are static.
    private Resources() {
    }

    /**
     * Get the license type of the running product, from the license key of the application.
     *
     * @return the type (0 for a full license, -1 when unknown)
     */
    public static int getLicenseType() {
        ToolApplication application = Start.getApplication();
        if (application == null) {
            return UNKNOWN;
        }
        LicenseKey key = application.getLicenseKey();
        Integer type = LicenseTags.getLicenseType(key);
        return (type == null) ? UNKNOWN : type;
    }

    /**
     * Does a license type restrict the export of data?
     *
     * @param licenseType the type
     * @return true for every type but a full license
     */
    public static boolean hasExportRestrictions(int licenseType) {
        return licenseType != FULL;
    }

    /**
     * May data of a license type be opened by the running product: data of a full license
     * always, other data only under the same license type?
     *
     * @param name        the name of the data (for the messages)
     * @param licenseType the license type the data was made with
     * @param throwIfNot  whether to throw when it may not be opened
     * @return true if it may be opened
     * @throws Exception when it may not be opened and throwIfNot is set
     */
    public static boolean isOpenAllowed(String name, int licenseType, boolean throwIfNot) throws Exception {
        if (licenseType == FULL || licenseType == getLicenseType()) {
            return true;
        }
        Message.printWarning("Resources", "'" + name + "' was made with license type " + licenseType
                + " and cannot be opened with license type " + getLicenseType());
        if (throwIfNot) {
            throw new Exception("Resources : '" + name + "' was made with a restricted license (type "
                    + licenseType + ") and cannot be opened with this license");
        }
        return false;
    }

    /**
     * Is the running product fully licensed?
     *
     * @param showWarning whether to tell the user when it is not
     * @return true for a full license
     */
    public static boolean checkFullLicensedProduct(boolean showWarning) {
        if (getLicenseType() == FULL) {
            return true;
        }
        if (showWarning) {
            showWarning(Settings.getLanguage("license.restriction.full",
                    "This function needs a full license; it is not available with a demo, trial or academic license."));
        }
        return false;
    }

    /**
     * Tell the user that data of a restricted license type cannot be opened.
     *
     * @param licenseType the license type of the data (-1 when it could not be read)
     */
    public static void showWarningDialogResource(int licenseType) {
        showWarning(Settings.getLanguage("license.restriction.resource",
                "This data was made with a restricted license (type {0}) and cannot be opened with this license.",
                new String[] {String.valueOf(licenseType)}));
    }

    /** Log a warning and show it in a dialog (unless there is no screen). */
    private static void showWarning(final String text) {
        Message.printWarning("Resources", text);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(null, text,
                        Settings.getLanguage("license.restriction.title", "License"), JOptionPane.WARNING_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
