/*
 * Renders list cells as a label, showing icon values as icons and anything else as text, and fills
 * the selection background only on selected rows.
 */
package com.torvibex.tool.ui.plaf;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class OListCellRenderer extends JLabel implements ListCellRenderer {
    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    private final static Border emptyBorder = new EmptyBorder(1, 1, 1, 1);

    public OListCellRenderer() {
        super();
        setOpaque(false);
        setBorder(System.getSecurityManager() != null ? emptyBorder : noFocusBorder);
    }

    /**
     * Calculates the size of the component.
     *
     * @return The size of the component.
     */
    public Dimension getPreferredSize() {
        Dimension size;
        // An empty label measures with no text height, so a single space is measured and then
        // cleared, keeping empty rows as tall as rows with text.
        if ((getText() == null) || (getText().equals(""))) {
            setText(" ");
            size = super.getPreferredSize();
            setText("");
        } else {
            size = super.getPreferredSize();
        }
        return size;
    }

    /**
     * getListCellRendererComponent
     *
     * @param list         JList
     * @param value        Object
     * @param index        int
     * @param isSelected   boolean
     * @param cellHasFocus boolean
     * @return Component
     */
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        // The label is opaque only when selected, so unselected rows are transparent and show the
        // list's own background.
        if (isSelected) {
            setOpaque(true);
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setOpaque(false);
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        setFont(list.getFont());
        // Icon values show with no text, and a null value shows as empty text, which
        // getPreferredSize still measures as one line high. The same label is returned for every
        // cell and reset on each call.
        if (value instanceof Icon) {
            setIcon((Icon) value);
            setText("");
        } else {
            setIcon(null);
            setText((value == null) ? "" : value.toString());
        }
        return this;
    }
}
