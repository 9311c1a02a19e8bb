/*
 * Renders each cloud list row with one reused JLabel. The icon comes from the CloudResource inside
 * the ItemHolder, and the title is used as both text and tooltip. Colors follow the list's
 * selection or normal colors. The label is opaque only when selected, so unselected rows show the
 * list background through.
 */
package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class ListCloudRenderer extends JLabel implements ListCellRenderer<ItemHolder> {
   @Override
   public final Component getListCellRendererComponent(JList list, ItemHolder value, int index, boolean isSelected, boolean cellHasFocus) {
      try {
         ItemHolder item = value;
         // The value must wrap a CloudResource. A null value or a wrong type is caught and logged,
         // and the label is returned still showing the previous row.
         CloudResource resource = (CloudResource)value.getObject();
         if (resource.getGroupIcon() != null) {
            this.setIcon(resource.getGroupIcon());
         } else {
            this.setIcon(null);
         }

         this.setText(item.getTitle());
         if (isSelected) {
            this.setOpaque(true);
            this.setBackground(list.getSelectionBackground());
            this.setForeground(list.getSelectionForeground());
         } else {
            this.setOpaque(false);
            this.setBackground(list.getBackground());
            this.setForeground(list.getForeground());
         }

         this.setToolTipText(item.getTitle());
      } catch (Exception e) {
         Message.printError("ListCloudRenderer", e, "Error while rendering cloud list");
      }

      return this;
   }
}
