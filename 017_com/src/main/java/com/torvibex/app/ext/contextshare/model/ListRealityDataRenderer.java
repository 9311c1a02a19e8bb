package com.torvibex.app.ext.contextshare.model;

import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer for a list of RealityData
 */
public final class ListRealityDataRenderer extends JLabel implements ListCellRenderer<ItemHolder> {
    
    /**
     * Return the component for the ListCellRenderer
     * @param list list 
     * @param value item value
     * @param index index
     * @param isSelected is selected ?
     * @param cellHasFocus cell has focus ?
     * @return ListCellRendererComponent
     */
    @Override
    public final Component getListCellRendererComponent(JList list, ItemHolder value, 
        int index, boolean isSelected, boolean cellHasFocus) {
        // One label is reused for every cell, so text, opacity and colours are set on every call.
        // An error is logged and the label is still returned.
        try {
            // Get the value for the item 
            ItemHolder holder = value;

            setText(holder.getTitle());

            if (isSelected) {
                setOpaque(true);
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setOpaque(false);
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // The tooltip shows the full title, which can help when the cell is too narrow.
            setToolTipText(holder.getTitle());
        } catch(Exception e) {
            Message.printError("ListRealityDataRenderer", e, "Error while rendering RealityData list");
        }
        return this;
    }
}
