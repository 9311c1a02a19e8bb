package com.torvibex.tool.license;

import com.torvibex.tool.message.Message;

/**
 * The tags of license keys and the values read from them.
 */
public final class LicenseTags {

    /** The version of the license format. */
    public static final LicenseTag LICENSE_VERSION = new LicenseTag("lv", "");
    /** The identifier of the licensed product. */
    public static final LicenseTag V2_PRODUCT_ID = new LicenseTag("pi", "");
    /** The type of the license. */
    public static final LicenseTag V2_TYPE = new LicenseTag("ty", "");
    /** The release version the license was issued for. */
    public static final LicenseTag V2_RELEASE_VERSION = new LicenseTag("rv", "");

    // The other tags.
    private static final String PRODUCT_NAME = "pn";
    private static final String ACTIVATION_PRODUCT = "ap";
    private static final String ACTIVATION_KEY = "ak";
    private static final String THROUGHPUT_VOLUME = "tv";
    private static final String CONCURRENT_LOGINS = "cl";
    private static final String MODULE_IDS = "mi";
    private static final String LICENSE_TYPE = "lt";

    // All members are static.
    private LicenseTags() {
    }

    /** Get the value of a tag, or null. */
    private static String getValue(LicenseKey key, String name) {
        if (key == null) {
            return null;
        }
        LicenseTag tag = key.findTag(new LicenseTag(name, ""));
        return (tag == null) ? null : tag.getValue();
    }

    /** Get the integer value of a tag, or null. */
    private static Integer getInteger(LicenseKey key, String name) {
        String value = getValue(key, name);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            Message.printError("LicenseTags", "Invalid number in license tag '" + name + "'");
            return null;
        }
    }

    /**
     * @param key the license key (may be null)
     * @return the product name, or null if the key has none
     */
    public static String getProductName(LicenseKey key) {
        return getValue(key, PRODUCT_NAME);
    }

    /**
     * @param key the license key (may be null)
     * @return the product of the activation, or null if the key has none
     */
    public static String getActivationProduct(LicenseKey key) {
        return getValue(key, ACTIVATION_PRODUCT);
    }

    /**
     * @param key the license key (may be null)
     * @return the activation key, or null if the key has none
     */
    public static String getActivationKey(LicenseKey key) {
        return getValue(key, ACTIVATION_KEY);
    }

    /**
     * @param key the license key (may be null)
     * @return the release version, or null if the key has none
     */
    public static String getReleaseVersion(LicenseKey key) {
        return getValue(key, V2_RELEASE_VERSION.getName());
    }

    /**
     * @param key the license key (may be null)
     * @return the licensed throughput volume, or null if the key sets none
     */
    public static Integer getThroughputVolume(LicenseKey key) {
        return getInteger(key, THROUGHPUT_VOLUME);
    }

    /**
     * Get the licensed number of concurrent logins of a module (tag "cl.MODULE", else "cl").
     *
     * @param key      the license key (may be null)
     * @param moduleId the module identifier (may be null)
     * @return the number, or null if the key sets none
     */
    public static Integer getConcurrentLogins(LicenseKey key, String moduleId) {
        Integer logins = (moduleId == null) ? null : getInteger(key, CONCURRENT_LOGINS + "." + moduleId);
        return (logins != null) ? logins : getInteger(key, CONCURRENT_LOGINS);
    }

    /**
     * Does the key license all of these modules (its comma-separated module list holds them)?
     *
     * @param key       the license key (may be null)
     * @param moduleIds the module identifiers
     * @return true if all are licensed
     */
    public static boolean hasModuleIdList(LicenseKey key, String[] moduleIds) {
        String list = getValue(key, MODULE_IDS);
        if (list == null) {
            return false;
        }
        String[] licensed = list.split(",");
        for (String moduleId : moduleIds) {
            boolean found = false;
            for (String id : licensed) {
                if (id.trim().equals(moduleId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the license type of a key (0 for a full license).
     *
     * @param key the license key (may be null)
     * @return the type, or null if the key sets none
     */
    static Integer getLicenseType(LicenseKey key) {
        return getInteger(key, LICENSE_TYPE);
    }
}
