package com.torvibex.orbitx.driver.ovf;

/**
 * The header of an OVF file: the magic "OVF!", the version and the flags as two big-endian bytes
 * each, and the model count as an int. Versions 1 to 3 follow it with the models; version 4 has
 * a model table in between (see {@link OVFHeader4}).
 */
public class OVFHeader2 {

    /** Size of the header in bytes. */
    static final int SIZE = 12;

    private final String name;
    private final int version;
    private final int flags;
    private final int modelCount;

    /**
     * @param name Name of the file, for messages
     * @param version Format version
     * @param flags Header flags (see {@link OVFHeader1})
     * @param modelCount Number of models
     */
    public OVFHeader2(String name, int version, int flags, int modelCount) {
        this.name = name;
        this.version = version;
        this.flags = flags;
        this.modelCount = modelCount;
    }

    /** @return Format version */
    public final int getVersion() {
        return version;
    }

    /** @return Number of models */
    public int getModelCount() {
        return modelCount;
    }

    /** @return License type of the product that wrote the file */
    public final int getLicenseType() {
        return OVFHeader1.getLicenseType(flags);
    }

    @Override
    public String toString() {
        return "[OVFHeader:name='" + name + "',version=" + version + ",flags=" + flags + ",models=" + modelCount + "]";
    }
}
