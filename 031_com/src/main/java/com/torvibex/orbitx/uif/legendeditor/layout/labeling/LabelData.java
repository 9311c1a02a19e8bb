package com.torvibex.orbitx.uif.legendeditor.layout.labeling;

import com.torvibex.orbit.core.render.modifier.query.QFunction;
import com.torvibex.orbit.core.render.style.LabelSeparators;

/**
 * Set of all the informations (Attribute, Separator) associated to a line in the labeling panel
 */
public final class LabelData {

    /** The unique name of the attribute */
    private String attributeName;

    /** The user name of the attribute */
    private String attribute;

    /** The separator */
    private String separator;

    /** Query on the attribute (Each line is associated to a QFunction) */
    private QFunction expression;

    /**
     * Creation of a new LabelData
     * @param attributeName The unique name of the selected attribute
     * @param attribute The username attribute
     * @param separator The separator
     */
    public LabelData(String attributeName, String attribute, String separator) {
        this.attributeName = attributeName;
        this.attribute = attribute;
        // separator may be null. The separator editor then preselects its first entry, the
        // "-choose-" placeholder.
        this.separator = separator;
    }

    /**
     * Get the unique name of the selected attribute
     * @return The unique name of the attribute
     */
    public final String getAttributeName() {
        return attributeName;
    }

    /**
    * Set the attribute
    * @param attributeName The unique name of the selected attribute
    */
    public final void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
    * Set the username of the attribute
    * @param attributeUserName The attribute
    */
    public final void setAttributeUsername(String attributeUserName) {
        // Only the display name changes here. The unique name used for matching is set separately.
        this.attribute = attributeUserName;
    }

    /**
    * Get the separator
    * @return The separator
    */
    public final String getAttributeSeparator() {
        // This is the raw stored separator, compared with the combo items in LabelEditor.
        return separator;
    }

    /**
     * Set the separator
     * @param separator The separator
     */
    public final void setAttributeSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Get the selected attribute
     * @return The attribute
     */
    public final String getAttribute() {
        return attribute;
    }

    /**
     * Get the description of the selected separator
     * @return The separator description
     */
    public final String getSeparator() {
        // This returns the display description, not the stored value. The table shows this.
        // getAttributeSeparator returns the raw value the editor matches against.
        return LabelSeparators.getSeparatorDescription(separator);
    }

    /**
     * Get the expression associated to a QFunction or null if no expression is defined
     * @return The QFunction expression
     */
    public final QFunction getExpression() {
        // Stays null until setExpression is called, because the constructor never sets it.
        return expression;
    }

    /**
     * Set the expression
     * @param newFunction The new QFunction expression
     */
    public final void setExpression(QFunction newFunction) {
        this.expression = newFunction;
    }
}
