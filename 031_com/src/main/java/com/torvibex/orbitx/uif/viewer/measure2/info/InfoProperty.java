package com.torvibex.orbitx.uif.viewer.measure2.info;

/**
 * One row of the measure result panel: a key, the label shown to the user, the formatted value
 * and its unit suffix.
 */
public class InfoProperty {

    private final String key;
    private final String label;
    private final String value;
    private final String unit;

    /**
     * Create a property.
     *
     * @param key   Key of the property (e.g. "lengthXY")
     * @param label The label shown to the user
     * @param value The formatted value
     * @param unit  The unit suffix, may be empty
     */
    public InfoProperty(String key, String label, String value, String unit) {
        this.key = key;
        this.label = label;
        this.value = value;
        this.unit = unit;
    }

    /**
     * A property showing only a label, with an empty value (no result yet).
     */
    public static InfoProperty createEmpty(String label) {
        return new InfoProperty("", label, "", "");
    }

    /**
     * A placeholder row with neither label nor value.
     */
    public static InfoProperty getDefaultInfoProperty() {
        return new InfoProperty("", "", "", "");
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label, never null
     */
    public String getLabel() {
        return label == null ? "" : label;
    }

    /**
     * @return the formatted value, never null
     */
    public String getValue() {
        return value == null ? "" : value;
    }

    /**
     * @return the unit suffix, never null
     */
    public String getUnit() {
        return unit == null ? "" : unit;
    }
}
