/*
 * Renders each local list row with one reused JLabel, showing the LocalResource icon and the title
 * as text and tooltip. A selected row uses the list's selection colors. An unselected row is
 * transparent and uses the list foreground, except that already-uploaded resources are drawn in
 * gray.
 */
package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitColor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class ListLocalRenderer extends JLabel implements ListCellRenderer<ItemHolder> {
   @Override
   public final Component getListCellRendererComponent(JList list, ItemHolder value, int index, boolean isSelected, boolean cellHasFocus) {
      try {
         ItemHolder item = value;
         // The value must wrap a LocalResource. A failure is logged, and the label keeps the
         // previous row's state.
         LocalResource resource = (LocalResource)value.getObject();
         boolean uploaded = resource.alreadyUploaded();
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
            // The gray color for uploaded items applies only to unselected rows; a selected row
            // always uses the selection foreground.
            if (!uploaded) {
               this.setForeground(list.getForeground());
            } else {
               this.setForeground(OrbitColor.GRAY_4);
            }
         }

         this.setToolTipText(item.getTitle());
      } catch (Exception e) {
         Message.printError("ListLocalRenderer", e, "Error while rendering local list");
      }

      return this;
   }
}
