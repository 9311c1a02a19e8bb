package com.torvibex.tool.ui.combobox;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders the titles listed by a SearchableComboBox, highlighting the one under the mouse (or
 * reached with the arrow keys) rather than the list selection.
 */
public final class SearchListRenderer extends JLabel implements ListCellRenderer<Object> {

        /** The combo box giving the hovered title. */
        private final SearchableComboBox comboBox;

        /**
         * Construct the renderer for the given combo box.
         */
        public SearchListRenderer(SearchableComboBox comboBox) {
                this.comboBox = comboBox;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object item,
                        int cellIndex, boolean isSelected, boolean cellHasFocus) {
                String title = item == null ? "" : item.toString();
                setText(title);
                setToolTipText(title);
                // The label must be opaque for its background to be painted.
                if (title.equals(comboBox.getHoverItem())) {
                        setOpaque(true);
                        setBackground(list.getSelectionBackground());
                        setForeground(list.getSelectionForeground());
                } else {
                        setOpaque(false);
                        setBackground(list.getBackground());
                        setForeground(list.getForeground());
                }
                return this;
        }
}
