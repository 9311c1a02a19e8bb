/*
 * Renders each cell of the strip attributes list with one shared check box. For a StripAttribute
 * it shows the name and the check state, and builds an HTML tool tip with one line per occurrence
 * description. Any other value is shown as unchecked text with no tip.
 */
package com.torvibex.app.torvibex.tool.strip_attributes;

import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a {@link StripAttribute} of the strip attributes list as a check box with the attribute
 * name; its tool tip tells where the attribute occurs.
 */
public class ListAttributeRenderer implements ListCellRenderer<Object> {

    /**
     * A single check box serves every cell, so each call must reset the text, the state and the
     * tool tip.
     */
    private final JCheckBox checkBox = OrbitComponents.createCheckBox("", false);

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        if (value instanceof StripAttribute) {
            StripAttribute attribute = (StripAttribute) value;
            checkBox.setText(attribute.getName());
            checkBox.setSelected(attribute.isSelected());
            /* One line per occurrence. */
            StringBuilder tip = new StringBuilder("<html>");
            for (String description : attribute.getDescriptions()) {
                // "<html>" is six characters long, so a break goes in only before the second and
                // later descriptions.
                if (tip.length() > 6) {
                    tip.append("<br>");
                }
                // Ampersands are escaped before "<", so the "&" of "&lt;" is not escaped twice.
                tip.append(description.replace("&", "&amp;").replace("<", "&lt;"));
            }
            checkBox.setToolTipText(attribute.getDescriptions().isEmpty() ? null : tip.append("</html>").toString());
        } else {
            checkBox.setText(String.valueOf(value));
            checkBox.setSelected(false);
            checkBox.setToolTipText(null);
        }
        checkBox.setEnabled(list.isEnabled());
        checkBox.setFont(list.getFont());
        checkBox.setBackground(list.getBackground());
        checkBox.setForeground(list.getForeground());
        return checkBox;
    }
}
