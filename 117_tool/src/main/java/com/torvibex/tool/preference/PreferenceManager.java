/*
 * Keeps named PreferencePackage objects in a sorted map. Each is keyed by a name prefixed with an
 * optional application package and created on first request under one shared root package.
 * Registered ChangeListener objects hear of packages being added, removed or changed, or having a
 * key changed. flush hands the whole manager to a BackingStore for saving. A static defaults
 * instance, set with setDefaults, backs the static getters at the end, which read keys from the
 * "uif" package and fall back to fixed values when there is no defaults manager or no stored
 * value.
 */
package com.torvibex.tool.preference;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PreferenceManager {
    // Interfaces.
    public interface ChangeListener {
        // Package-level callbacks.
        void packageAdded(PreferenceManager manager, String packageName);
        void packageRemoved(PreferenceManager manager, String packageName);
        void packageChanged(PreferenceManager manager, String packageName);

        // Package key callbacks.
        void packageKeyChanged(PreferenceManager manager, String packageName, String keyName);
    }
    
    /**
     * PreferenceManager.flush calls this with the owning manager. Because it declares no checked
     * exceptions, only unchecked ones can come back, and the manager logs and rethrows them.
     */
    public interface BackingStore {
        // Saving of preferences to a backing store.
        void flush(PreferenceManager mgr);
    }

    // Defaults for the preference manager.
    private static PreferenceManager defaults = null;
    /**
     * Returns null until setDefaults is called, and while it does, every static getter below
     * answers with its fallback value.
     */
    public static PreferenceManager getDefaults() {
        return defaults;
    }
    public static void setDefaults(PreferenceManager pmgr) {
        defaults = pmgr;
    }

    // Constants.
    public static final String UseDefaultCRS                 = "UseDefaultCRS";
    public static final String MapCRSBehavior                = "MapCRSBehavior";
    public static final String DefaultCRS                    = "DefaultCRS";
    public static final String DefaultUnit                   = "DefaultUnit";
    public static final String RoundDisplayAttributeValues   = "RoundDisplayAttributeValues";
    public static final String LimitDecimals                 = "LimitDecimals";
    public static final String StripTrailingZeros            = "StripTrailingZeros";
    public static final String ReadDGN                       = "ReadDGN";
    public static final String OpenFileWindow                = "OpenFileWindow";

    /**
     * These are the accepted values for the MapCRSBehavior key. FirstVisibleDataSet is what
     * getMapCRSBehavior returns when nothing is stored.
     */
    public static final String MapCRSBehavior_FirstVisibleDataSet   = "FirstVisibleDataSet";
    public static final String MapCRSBehavior_ProtectDefaultCRS     = "ProtectDefaultCRS";
    public static final String MapCRSBehavior_LockDefaultCRS        = "LockDefaultCRS";
    public static final String MapCRSBehavior_PointCloudCRS         = "PointCloudCRS";

    public static final String DEFAULT_CRS = "3395";
    public static final boolean DEFAULT_ROUND_DISPLAY_ATTRIBUTE_VALUES = true;
    /**
     * Read once when the class initializes, so a later change to the objectinspector decimals
     * setting does not reach this constant. 2 is the fallback handed to Numbers.getInteger.
     */
    public static final int DEFAULT_LIMIT_DECIMALS = Numbers.getInteger(Settings.get("objectinspector.number.display.decimals"),2);
    public static final boolean DEFAULT_STRIP_TRAILING_ZEROS = false;
    public static final double DEFAULT_READ_DGN = 1.0;
    /**
     * Zero here makes the file-window getter at the end answer false when the key is not stored.
     */
    public static final int DEFAULT_OPEN_FILE_WINDOW = 0;
    
    public static final String PACKAGE_UIF      = "uif";
    public static final String PACKAGE_SNAP     = "snap";
    public static final String PACKAGE_HOVER    = "hover";
    public static final String PACKAGE_FENCE    = "fence";
    public static final String PACKAGE_CON      = "construction";

    // Preference key related fields.
    private Map<String, PreferencePackage> packages;
    /**
     * Stays null until the first listener is added. The remove and signal methods test for null
     * and return early.
     */
    private ArrayList<ChangeListener> changeListeners;
    /**
     * Parent of every package made by getPackage. It has an empty name and a null parent, and it
     * is never put into the packages map, so getPackageNames does not list it.
     */
    private PreferencePackage rootPackage;
    private BackingStore backingStore;
    /**
     * Stays null until setApplicationPackage runs, and while it is null, qualifyPackageName uses
     * names exactly as given.
     */
    private String applicationPackage;

    // Constructor.
    // Default backing store, which does nothing but warn.
    private static BackingStore defaultBackingStore = new BackingStore() {
        @Override
        public void flush(PreferenceManager mgr) {
            Message.printWarning("PreferenceManager", "Preference manager is using the default backing store, which does nothing.");
        }
    };
    /**
     * Uses the shared default store, whose flush saves nothing and only prints a warning.
     */
    public PreferenceManager() {
        this(defaultBackingStore);
    }
    /**
     * Rejecting null here lets flush call the store without a check. The package map starts empty
     * and the listener list starts as null.
     */
    public PreferenceManager(BackingStore backingStore) {
        if (backingStore == null)
            throw new RuntimeException("The backing store cannot be null.");

        // Save.
        this.backingStore = backingStore;

        // Create the root package.
        rootPackage = new PreferencePackage(null, "");

        // Create members.
        packages = new TreeMap<String, PreferencePackage>();
    }

    /**
     * isValidPackageName calls equals on the argument, so null throws NullPointerException there.
     * An empty name is accepted, and then qualifyPackageName returns every name unchanged because
     * every string starts with "". Packages already in the map keep the keys they were stored
     * under.
     */
    public final void setApplicationPackage(String applicationPackage) {
        if (isValidPackageName(applicationPackage) == false)
            throw new RuntimeException("Invalid package name '" + applicationPackage + "'.");

        this.applicationPackage = applicationPackage;
    }

    // Properties.
    public final PreferencePackage getRootPackage() {
        return rootPackage;
    }
    /**
     * The store's exception is logged and then rethrown unchanged, so callers still see the
     * failure.
     */
    public final void flush() throws Exception {
        try {
            backingStore.flush(this);
        }
        catch (Exception ex) {
            Message.printError("PreferenceManager", ex, "Error flushing preferences.");
            throw ex;
        }
    }

    // Changes.
    public final void addChangeListener(ChangeListener listener) {
        // Null is ignored. The same listener can be added twice, and it then receives each
        // callback twice.
        if (listener == null)
            return;

        if (changeListeners == null)
            changeListeners = new ArrayList<ChangeListener>();
        changeListeners.add(listener);
    }
    public final void removeChangeListener(ChangeListener listener) {
        if (changeListeners == null)
            return;

        // ArrayList.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        changeListeners.remove(listener);
    }

    // Package operations.
    public final boolean packageExists(String packageName) {
        // Qualify the name.
        packageName = qualifyPackageName(packageName);

        // Contains key already?
        if (packages.containsKey(packageName))
            return true;
        return false;
    }
    /**
     * Returns a new array on each call. The keys come from a TreeMap, so the qualified names are
     * in ascending order.
     */
    public final String[] getPackageNames() {
        return packages.keySet().toArray(new String[0]);
    }
    /**
     * Never returns null, because a missing package is created, stored under its qualified name
     * and announced. Listeners receive the name as passed, not the qualified one: with application
     * package "app", getPackage("snap") stores "app.snap" but reports "snap". The name is not
     * validated here.
     */
    public final PreferencePackage getPackage(String packageName) {
        // Qualify the name.
        String qualifiedName = qualifyPackageName(packageName);

        // Contains the package already?
        PreferencePackage p;
        if ((p = packages.get(qualifiedName)) == null) {
            // Not present. Create a new package.
            p = new PreferencePackage(rootPackage, qualifiedName);
            packages.put(qualifiedName, p);

            // Callbacks.
            if (changeListeners != null) {
                for (ChangeListener listener : changeListeners)
                    listener.packageAdded(this, packageName);
            }
        }

        // Return the package.
        return p;
    }
    /**
     * Accepts dot-separated segments that each start with a letter followed by letters, digits or
     * underscores, such as "app.ui_2". "2app", ".app", "app." and "a..b" all fail. The pattern is
     * compiled again on every call.
     */
    static boolean isValidPackageName(String packageName) {
        // If there's no package name, then it is technically valid.
        if (packageName.equals(""))
            return true;

        // Match.
        Pattern packagePattern = Pattern.compile("([\\p{Alpha}][\\p{Alnum}_]*\\.)*([\\p{Alpha}][\\p{Alnum}_]*)");
        Matcher packageMatcher = packagePattern.matcher(packageName);
        boolean e = packageMatcher.find(0);
        // matches() requires the whole string to fit the pattern, so "app-x" fails even though
        // find succeeds on its "app" part.
        if (e == true && packageMatcher.matches() == true &&
            packageName.length() == packageMatcher.end())
            return true;
        return false;
    }
    /**
     * Returns whether the qualified name was present. Listeners are told packageRemoved, with the
     * name as passed, even when nothing was removed.
     */
    public final boolean removePackage(String packageName) {
        /// Qualify the package name.
        String qualifiedName = qualifyPackageName(packageName);

        // Remove.
        boolean e = packages.containsKey(qualifiedName);
        packages.remove(qualifiedName);

        // No listeners?
        if (changeListeners == null)
            return e;

        // Callbacks.
        for (ChangeListener listener : changeListeners)
            listener.packageRemoved(this, packageName);
        return e;
    }
    public final void signalPackageChanged(String packageName) {
        // Get and check.
        String qualifiedName = qualifyPackageName(packageName);
        // The listener check comes before the existence check, so an unknown package throws only
        // while listeners are registered.
        if (changeListeners == null)
            return;
        if (!packages.containsKey(qualifiedName))
            throw new RuntimeException("Cannot signal a package change on a package that doesn't exist : '" + packageName + "'");

        // Signal the change queue.
        for (ChangeListener listener : changeListeners)
            listener.packageChanged(this, packageName);
    }
    /**
     * Each listener gets packageChanged and then packageKeyChanged before the next listener is
     * called.
     */
    public final void signalPackageKeyChanged(String packageName, String keyName) {
        // Get and check.
        String qualifiedName = qualifyPackageName(packageName);
        if (changeListeners == null)
            return;
        if (!packages.containsKey(qualifiedName))
            throw new RuntimeException("Cannot signal a package change on a package that doesn't exist : '" + packageName + "'");

        // Signal the change queue.
        for (ChangeListener listener : changeListeners) {
            listener.packageChanged(this, packageName);
            listener.packageKeyChanged(this, packageName, keyName);
        }
    }
    /**
     * Prefixing uses a plain startsWith test. With application package "app", "snap" becomes
     * "app.snap", "app.snap" stays as it is, and so does "apples" because it also starts with
     * "app". Once an application package is set, a null name throws NullPointerException.
     */
    private String qualifyPackageName(String packageName) {
        if (applicationPackage == null)
            return packageName;
        if (packageName.startsWith(applicationPackage))
            return packageName;
        return applicationPackage + "." + packageName;
    }

    /**
     * Drops every package without notifying listeners. The listeners, the root package and the
     * application package are kept.
     */
    public final void clear() {
        packages.clear();
    }

    // Convenience methods.
    private static String getValueOrDefault(String packageName, String keyName, String defaultValue) {
        // Get the defaults.
        PreferenceManager defaults = PreferenceManager.getDefaults();
        // Past this check, defaults.getPackage creates the package in the defaults manager if it
        // is missing and fires packageAdded there, so reading a value can add an empty package.
        // The fallback is returned when PreferencePackage.getValue gives null.
        if (defaults == null) {
            return defaultValue;
        }

        // Get the package.
        PreferencePackage p = defaults.getPackage(packageName);
        if (p == null) {
            return defaultValue;
        }

        // Get the value, or default value.
        String value = p.getValue(keyName);
        if (value == null)
            return defaultValue;
        return value;
    }

    // UIF.
    public static String getMapCRSBehavior() {
        return getValueOrDefault(
            PreferenceManager.PACKAGE_UIF, 
            PreferenceManager.MapCRSBehavior, 
            PreferenceManager.MapCRSBehavior_FirstVisibleDataSet);
    }
    /**
     * Returns null unless UseDefaultCRS is stored as "true" in any letter case. Only then is
     * DefaultCRS read, and that value also falls back to null.
     */
    public static String getDefaultCRS() {
        // Check to see if default is to be used.
        String useDefaultCRS = getValueOrDefault(
            PreferenceManager.PACKAGE_UIF, 
            PreferenceManager.UseDefaultCRS, 
            "false");
        if (useDefaultCRS.equalsIgnoreCase("true") == false) {
            return null;
        }

        // Get the CRS value.
        return getValueOrDefault(
            PreferenceManager.PACKAGE_UIF, 
            PreferenceManager.DefaultCRS,
            null);
    }
    public static String getDefaultUnit() {
        return getValueOrDefault(
            PreferenceManager.PACKAGE_UIF,
            PreferenceManager.DefaultUnit,
            null);
    }
    public static boolean roundDisplayAttributeValues() {
        // Passing null as the fallback hands the missing-key case to Numbers.getBoolean together
        // with DEFAULT_ROUND_DISPLAY_ATTRIBUTE_VALUES.
        return Numbers.getBoolean(getValueOrDefault(
            PreferenceManager.PACKAGE_UIF,
            PreferenceManager.RoundDisplayAttributeValues,
            null),
            DEFAULT_ROUND_DISPLAY_ATTRIBUTE_VALUES);
    }
    public static int getLimitDecimals() {
        return Numbers.getInteger(getValueOrDefault(
            PreferenceManager.PACKAGE_UIF,
            PreferenceManager.LimitDecimals,
            null),
            DEFAULT_LIMIT_DECIMALS);
    }
    public static boolean stripTrailingZeros() {
        return Numbers.getBoolean(getValueOrDefault(
            PreferenceManager.PACKAGE_UIF,
            PreferenceManager.StripTrailingZeros,
            null),
            DEFAULT_STRIP_TRAILING_ZEROS);
    }
    /**
     * Numbers.getInteger parses the stored text, and any nonzero result counts as true, so "1" and
     * "-1" both give true while "0" gives false.
     */
    public static boolean openBasicOrbitFileWindow() {
        int i = Numbers.getInteger(getValueOrDefault(
            PreferenceManager.PACKAGE_UIF,
            PreferenceManager.OpenFileWindow,
            null),
            PreferenceManager.DEFAULT_OPEN_FILE_WINDOW);
        if (i != 0) return true;
        return false;
    }
}
