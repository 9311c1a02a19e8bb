package com.torvibex.app.ext.contextshare.model;

import com.torvibex.tool.group.GroupNames;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitColor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer for a list of local resources (can be a group header or not - assets 
 * or not)
 */
public final class ListLocalRenderer extends JLabel implements ListCellRenderer<ItemHolder> {
    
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
        // One label is reused for every cell, so icon, opacity, colours and text are set on every
        // call, or a previous cell's values would carry over. On an error it is logged and the
        // label is returned with whatever state it already has.
        try {
            // Get the value for the item 
            ItemHolder holder = value;
            
            // Get the local resource
            LocalResource resource = (LocalResource) value.getObject();
            
            // Indicate if it is already uploaded or not
            boolean isUploaded = resource.alreadyUploaded();
            
            // Clearing the icon stops a group header's icon from appearing on the next cell.
            if (resource.getGroupIcon() != null) {
                setIcon(resource.getGroupIcon());
            } else {
                setIcon(null);
            }

            setText(holder.getTitle());

            // Colour order: selection first, then grey for uploaded, then the asset colour, else
            // the list's foreground.
            if (isSelected) {
                setOpaque(true);
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                // A label that is not opaque paints no background, so the list's own background
                // shows.
                setOpaque(false);
                setBackground(list.getBackground());
                
                if (!isUploaded) {
                    if (!resource.isAssetResource()) {
                        setForeground(list.getForeground());
                    } else {
                        setForeground(GroupNames.COLOR_ASSET);
                    }
                } else {
                    setForeground(OrbitColor.GRAY_4);
                }
            }

            setToolTipText(holder.getTitle());
        } catch(Exception e) {
            Message.printError("ListLocalRenderer", e, "Error while rendering local list");
        }
        return this;
    }
}
