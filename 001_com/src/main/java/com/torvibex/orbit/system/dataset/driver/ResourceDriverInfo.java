package com.torvibex.orbit.system.dataset.driver;

/**
 * Description of a resource driver: its class, vendor, version and formats.
 */
public final class ResourceDriverInfo {

    private final String className;
    private final String description;
    private final String vendor;
    private final String version;
    private final ResourceFormat[] formats;

    /**
     * Creates a driver description.
     * @param className Class name of the driver
     * @param description Description of the driver
     * @param vendor Vendor of the driver
     * @param version Version of the driver
     * @param formats Formats handled by the driver
     */
    public ResourceDriverInfo(String className, String description, String vendor, String version, ResourceFormat[] formats) {
        if (className == null) {
            throw new IllegalArgumentException("ResourceDriverInfo : The driver class name is null");
        }
        this.className = className;
        this.description = description;
        this.vendor = vendor;
        this.version = version;
        this.formats = (formats == null) ? new ResourceFormat[0] : formats;
    }

    /**
     * @return Class name of the driver
     */
    public final String getClassName() {
        return className;
    }

    /**
     * @return Formats handled by the driver, never null
     */
    public final ResourceFormat[] getFormats() {
        return formats;
    }

    @Override
    public final String toString() {
        return "[ResourceDriverInfo:class='" + className + "',description='" + description + "',vendor='" + vendor +
                "',version='" + version + "',formats=" + formats.length + "]";
    }
}
