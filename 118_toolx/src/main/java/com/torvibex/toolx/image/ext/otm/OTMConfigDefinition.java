package com.torvibex.toolx.image.ext.otm;

/**
 * One entry of the configuration of an Orbit Tile Map format, as an editor offers it: its key,
 * type (0 text, 1 integer, 2 URL, 3 number, 4 image format), label, description, value and
 * whether the user may change it. Its definition is the "key=value" line of the OTM file.
 */
public final class OTMConfigDefinition {

    private final String name;
    private final int type;
    private final String label;
    private final String description;
    private Object value;
    private final boolean editable;

    /**
     * @param name the key.
     * @param type the type: 0 text, 1 integer, 2 URL, 3 number, 4 image format.
     * @param label the label.
     * @param description the description.
     * @param value the value, or null.
     * @param editable true when the user may change the value.
     */
    public OTMConfigDefinition(String name, int type, String label, String description, Object value,
            boolean editable) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.description = description;
        this.value = value;
        this.editable = editable;
    }

    /**
     * @return the key.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value, or null.
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param value the value, or null.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return true when the entry has a value to write.
     */
    public boolean hasDefinition() {
        return value != null && value.toString().trim().length() > 0;
    }

    /**
     * @return the line of the entry in an OTM file: "key=value".
     */
    public String getDefinition() {
        return name + "=" + value.toString().trim();
    }

    @Override
    public String toString() {
        return "OTMConfigDefinition[" + name + ",type " + type + ",'" + label + "','" + description + "',"
                + value + (editable ? ",editable" : "") + "]";
    }
}
