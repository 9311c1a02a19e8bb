package com.torvibex.orbitx.driver.ovf;

import com.torvibex.tool.license.Resources;

/**
 * The flags of an OVF header, the same in every version: 2 when the models keep their objects
 * without spatial object (hiders), 4 when they keep attribute sets their definition does not
 * declare (auxiliary data), and one bit for the license type of the product that wrote the file:
 * 8 for type 0, 16, 32, 64, 128 and 256 for types 101 to 105.
 */
public final class OVFHeader1 {

    /** Flag of files whose models keep their objects without spatial object. */
    static final int FLAG_HIDERS = 2;

    /** Flag of files whose models keep undeclared attribute sets. */
    static final int FLAG_AUX_DATA = 4;

    private OVFHeader1() {}

    /**
     * Adds the bit of the license type of the running product to header flags.
     *
     * @param flags The flags without license bit
     * @return The flags with the license bit
     */
    public static int a(int flags) {
        int licenseType = Resources.getLicenseType();
        if (licenseType == 0) flags |= 8;
        else if (licenseType == 101) flags |= 16;
        else if (licenseType == 102) flags |= 32;
        else if (licenseType == 103) flags |= 64;
        else if (licenseType == 104) flags |= 128;
        else if (licenseType == 105) flags |= 256;
        return flags;
    }

    /**
     * Gets the license type a file was written with from its header flags; the lowest license
     * bit wins and a file without license bit counts as type 0.
     *
     * @param flags The header flags
     * @return The license type
     */
    static int getLicenseType(int flags) {
        if ((flags & 8) != 0) return 0;
        if ((flags & 16) != 0) return 101;
        if ((flags & 32) != 0) return 102;
        if ((flags & 64) != 0) return 103;
        if ((flags & 128) != 0) return 104;
        if ((flags & 256) != 0) return 105;
        return 0;
    }
}
