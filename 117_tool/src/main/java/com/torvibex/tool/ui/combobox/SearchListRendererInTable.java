/*
 * Renders each row of the in-table search popup as a single reused label showing the item holder's
 * title, also used as its tooltip. A row is highlighted with the list's selection colors only when
 * its holder's object string equals the hover value reported by the owning combo box, so
 * highlighting follows the mouse or keys rather than the list's own selection.
 */
package com.torvibex.tool.ui.combobox;

import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer.
 */
public final class SearchListRendererInTable extends JLabel implements ListCellRenderer{
        
        /**
         * Queried for its hover value on every cell paint.
         */
        private SearchableComboBoxInTable comboBox;
        
        /**
         * Construct the renderer for the given combo box.
         */
         public SearchListRendererInTable(SearchableComboBoxInTable comboBox){
                    this.comboBox = comboBox;
         }
         
         /**
          * Get the list cell renderer component.
          */
         public final Component getListCellRendererComponent(JList list, Object item, 
        		 int cellIndex, boolean isSelected, boolean cellHasFocus) {

              try {
                      ItemHolder holder = (ItemHolder) item;
                      // Holders are matched by object, not title, since the combo box stores the
                      // hovered holder's object; a non-String object throws and is caught below.
                      String text = (String) holder.getObject();
                      setText (holder.getTitle());
                      boolean isHover = false;
                      String hoverValue = comboBox.getHoverItem();
                      if(hoverValue != null) {
                            if (hoverValue.equals(text)){
                                    isHover = true;
                            }
                      }
                      
                      if (isHover){
                            // Opacity is needed for the highlight background to paint;
                            // unhighlighted rows stay transparent over the list.
                            setOpaque(true);
                            setBackground (list.getSelectionBackground());
                            setForeground (list.getSelectionForeground());
                      }
                      else{
                            setOpaque (false);
                            setBackground (list.getBackground());
                            setForeground (list.getForeground());
                      }

                      setToolTipText(holder.getTitle());
              } 
              catch (Exception e) { 
                      // After a failure the label keeps the text and colors left from the previous
                      // cell.
                      Message.printError("SearchListRendererInTable",e,"Error while rendering search list");
              }                            
              
              // The same instance serves every cell, so each property must be reset on every call.
              return this;
         }

}
