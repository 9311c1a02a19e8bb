package com.torvibex.app.torvibex.tool.strip_attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * An attribute name of the strip attributes list, with its check state and the places (model and
 * attribute set of each file) where the attribute occurs.
 */
public class StripAttribute {

    private final String name;
    private boolean selected;
    private final List<String> descriptions;

    /**
     * @param name the attribute name
     * @param selected true if the attribute is checked
     * @param descriptions where the attribute occurs, one text per occurrence (may be null)
     */
    public StripAttribute(String name, boolean selected, List<String> descriptions) {
        this.name = name;
        this.selected = selected;
        this.descriptions = (descriptions == null) ? new ArrayList<String>() : descriptions;
    }

    /**
     * @return the attribute name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if the attribute is checked
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected true to check the attribute
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return where the attribute occurs, one text per occurrence
     */
    public List<String> getDescriptions() {
        return descriptions;
    }

    @Override
    public String toString() {
        return name;
    }
}
