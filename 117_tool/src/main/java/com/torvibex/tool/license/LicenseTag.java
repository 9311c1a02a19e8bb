package com.torvibex.tool.license;

/**
 * A tag of a license key: a short name with a text value.
 */
public final class LicenseTag {

    private final String name;
    private String value;

    /**
     * Create a tag.
     *
     * @param name  the name (see {@link LicenseTags})
     * @param value the value
     */
    public LicenseTag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name of the tag
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value of the tag
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the new value of the tag
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "[LicenseTag:" + name + "]";
    }
}
