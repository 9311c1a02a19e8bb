package com.torvibex.tool.dialog;

/**
 * Definition of a property edited in a {@link PropertyPanel}: its name, the name and tool tip shown
 * to the user, its type (1 text, 4 boolean, 5 radio, 6 list, 7 button, 10/11 file, 12 password,
 * other values are edited as text), the length of its field, its default value, an optional
 * constraint and the vertical space above it.
 */
public final class PropertyDefinition {

    /** Vertical space above a property when none is given. */
    private static final int DEFAULT_VERTICAL_SPACE = 5;

    private final String name;
    private final String userName;
    private final String toolTip;
    private final int type;
    private final int fieldLength;
    private final String defaultValue;
    private final PropertyConstraint constraint;
    private final int verticalSpace;

    /**
     * Create a definition without field length, default value or constraint <br>
     * @param name Name of the property
     * @param userName Name shown to the user
     * @param toolTip Tool tip shown to the user (may be null)
     * @param type Type of the property
     */
    public PropertyDefinition(String name, String userName, String toolTip, int type) {
        this(name, userName, toolTip, type, 0);
    }

    /**
     * Create a definition without default value or constraint <br>
     * @param name Name of the property
     * @param userName Name shown to the user
     * @param toolTip Tool tip shown to the user (may be null)
     * @param type Type of the property
     * @param fieldLength Number of columns of the field
     */
    public PropertyDefinition(String name, String userName, String toolTip, int type, int fieldLength) {
        this(name, userName, toolTip, type, fieldLength, null, null);
    }

    /**
     * Create a definition <br>
     * @param name Name of the property
     * @param userName Name shown to the user
     * @param toolTip Tool tip shown to the user (may be null)
     * @param type Type of the property
     * @param fieldLength Number of columns of the field
     * @param defaultValue Value when none is set (may be null)
     * @param constraint Constraint on the values (may be null)
     */
    public PropertyDefinition(String name, String userName, String toolTip, int type, int fieldLength, String defaultValue,
            PropertyConstraint constraint) {
        this(name, userName, toolTip, type, fieldLength, defaultValue, constraint, DEFAULT_VERTICAL_SPACE);
    }

    /**
     * Create a definition <br>
     * @param name Name of the property
     * @param userName Name shown to the user
     * @param toolTip Tool tip shown to the user (may be null)
     * @param type Type of the property
     * @param fieldLength Number of columns of the field
     * @param defaultValue Value when none is set (may be null)
     * @param constraint Constraint on the values (may be null)
     * @param verticalSpace Vertical space above the property in the panel
     */
    public PropertyDefinition(String name, String userName, String toolTip, int type, int fieldLength, String defaultValue,
            PropertyConstraint constraint, int verticalSpace) {
        this.name = name;
        this.userName = userName;
        this.toolTip = toolTip;
        this.type = type;
        this.fieldLength = fieldLength;
        this.defaultValue = defaultValue;
        this.constraint = constraint;
        this.verticalSpace = verticalSpace;
    }

    /** @return Name of the property */
    public String getName() {
        return name;
    }

    /** @return Name shown to the user */
    public String getUserName() {
        return userName;
    }

    /** @return Tool tip shown to the user, or null */
    public String getToolTip() {
        return toolTip;
    }

    /** @return Type of the property */
    public int getType() {
        return type;
    }

    /** @return Number of columns of the field */
    public int getFieldLength() {
        return fieldLength;
    }

    /** @return Value when none is set, or null */
    public String getDefaultValue() {
        return defaultValue;
    }

    /** @return Constraint on the values, or null */
    public PropertyConstraint getConstraint() {
        return constraint;
    }

    /** @return Vertical space above the property in the panel */
    public int getVerticalSpace() {
        return verticalSpace;
    }
}
