package com.torvibex.toolx.license.engine;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.identifier.Identifier;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseManager;
import com.torvibex.toolx.license.LicenseType;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Binds the license to a system identifier stored in the system preferences.
 * Creating the identifier requires administrative privileges.
 */
final class TypeRegistry implements LicenseType
{
    /**
     * Process-wide flag: the dialog in showAdminWarning appears at most once per run.
     */
    private static boolean adminWarningShown = false;

    @Override
    public final String getName()
    {
        return "registry";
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
     * Reads the system identifier from the system preferences.
     *
     * @return The id, or null, if none.
     *
     * @throws Exception On error.
     */
    private static String readSystemIdentifier() throws Exception
    {
        // Get the system preferences
        Preferences system = Preferences.systemRoot();
        if (system == null) {
            return null;
        }

        try {
            // nodeExists is checked first because Preferences.node creates a missing node, and
            // that would need write access.
            if (!system.nodeExists("eurotronics")) {
                // Doesn't exist
                return null;
            }
        }
        catch (BackingStoreException e) {
            Message.printError("TypeRegistry", e, "Error while checking the company node in the system preferences");
            return null;
        }

        Preferences company = system.node("eurotronics");

        // Null when the node exists but holds no identifier.
        return company.get("systemidentifier", null);
    }

    /**
     * Create the system identifier from a random identifier. Writes the
     * identifier in the system preferences.
     *
     * @return The created system identifier, or null, on error.
     */
    private static String createSystemIdentifier()
    {
        try {
            Preferences system = Preferences.systemRoot();
            Preferences company = system.node("eurotronics");
            // Flushing the bare node surfaces a BackingStoreException before any identifier is
            // generated.
            company.flush();

            // Create system ID
            String systemId = Identifier.createIdentifier(10);
            company.put("systemidentifier", systemId);
            // Flushed immediately so the new identifier is persisted before it is returned and
            // logged.
            company.flush();

            Message.print("TypeRegistry", "Created the system identifier '" + systemId + "'");

            return systemId;
        }
        catch (BackingStoreException e) {
            Message.printError("TypeRegistry", e, "Error while creating the system identifier");

            return null;
        }
    }

    /**
     * Returns the local bind identifiers of this type, creating the system
     * identifier if needed and possible.
     *
     * @return The system identifier, or an empty array.
     */
    @Override
    public final String[] getLocalBindIdentifiers()
    {
        try {
            // Returns at most one identifier. If none is stored and none can be created, the
            // result is an empty array rather than an error. Checked exceptions from reading are
            // rethrown unchecked.
            String systemId = readSystemIdentifier();
            if (systemId == null) {
                // The rights probe writes to the system preferences itself, so it runs only when
                // no identifier exists yet.
                if (!hasAdminRights()) {
                    // Cannot create it, no admin rights
                    Message.printError("TypeRegistry", "Cannot create the system identifier, administrative priviliges are needed");

                    systemId = null;
                } else {
                    // Create a new identifier
                    systemId = createSystemIdentifier();
                }
            }

            if (systemId == null) {
                // No identifier available
                return new String[]{};
            } else {
                return new String[]{systemId};
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to read the system identifier", e);
        }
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
        return "[TypeRegistry]";
    }

    /**
     * Check if the current user has (probably) the necessary administrative
     * rights to access the system preferences. This is determined by
     * trying to write a temporary key with a random name to the system
     * preferences.
     *
     * @return True, if the current process has admin rights.
     */
    static boolean hasAdminRights()
    {
        // The probe has side effects: it creates the node if absent, then writes and removes a
        // key, flushing after each step. Any exception, including unchecked ones, counts as
        // missing rights.
        try {
            // Get the system preferences
            Preferences system = Preferences.systemRoot();
            Preferences company = system.node("eurotronics");
            company.flush();

            // Write a random property
            String rndName = Identifier.createIdentifier(20);
            company.put(rndName, "");
            company.flush();

            // Remove
            company.remove(rndName);
            company.flush();

            // Didn't fail, there must be admin rights
            return true;
        }
        catch (Exception e) {
            // Failed, no admin rights
            Message.printError("TypeRegistry", "Error while accessing the registry, the current user probably has no administrative rights: " + e.getMessage());
            return false;
        }
    }

    /**
     * Show a warning that the system has not enough admin rights to write
     * system properties.
     */
    static void showAdminWarning()
    {
        // This log line is printed on every call; only the dialog below is limited to once.
        Message.printError("TypeRegistry", "Restart the application and use right-click to 'run as administrator' before changing the license");
        if (adminWarningShown) {
            // Show it only once
            return;
        }

        adminWarningShown = true;

        String title = Settings.getLanguage("license.need.administrator.title");
        String message = Settings.getLanguage("license.need.administrator.message");

        MessageDialog.showErrorDialog(
                LicenseManager.getDesktopContext().getLicenseParentComponent(),
                message, title);
    }

}
