package com.torvibex.app.ext.rutting.tab;

import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer describing the cells composing the rutting's table.
 * 
 */
final class RuttingCellRenderer implements TableCellRenderer {

        // Parent RuttingTab.
        private RuttingTab tab;
        // Model of the RuttingTab's table.
        private SortedTableModel tableModel;

        /**
         * Builds a new RuttingCellRenderer.
         * @param tab Parent RuttingTab.
         * @param model Model of the RuttingTab's table.
         */
        public RuttingCellRenderer(final RuttingTab tab, final SortedTableModel model) {
                this.tab = tab;
                this.tableModel = model;
        }

        /**
         * Builds a text cell that will be used in the RuttingTab's table.
         * @param table Current table.
         * @param value Cell's text.
         * @param align Horizontal alignment of the text.
         * @param highlighted If true, the cell should be select painted.
         * @param opened if true, the cell should be bold painted because the
         * associated project has been opened.
         * @return Built text cell.
         */
        private static JTextField createTextCell(final JTable table,
                                                 final String value,
                                                 final int align,
                                                 final boolean highlighted,
                                                 final boolean opened) {
                // A fresh field is built on every call, so no styling carries over from one cell
                // to the next.
                JTextField result = OrbitComponents.createTextField();
                result.setHorizontalAlignment(align);
                result.setBorder(new EmptyBorder(0,0,0,0));
                if (value != null) { result.setText(value); }
                
                Font font = result.getFont();
                // The style is set both ways, so the result never keeps the base font's own bold
                // or plain style.
                if (opened) { font = font.deriveFont(Font.BOLD); }
                else { font = font.deriveFont(Font.PLAIN); }
                result.setFont(font);
                
                // Only highlighted cells are opaque; the others let the table's background show
                // through.
                if (highlighted) {
                        result.setOpaque(true);
                        result.setBackground(table.getSelectionBackground());
                        result.setForeground(table.getSelectionForeground());
                } else {
                        result.setOpaque(false);
                        result.setBackground(table.getBackground());
                        result.setForeground(table.getForeground());
                }
                return result;
        }

        /**
         * Indicates if a row is select painted.
         * @param table Current table.
         * @param row Tested row in the table.
         * @return True if row is select painted, false otherwise.
         */
        private static boolean isRowSelected(final JTable table,
                                             final int row) {
                // The row passed in is a view index, matching the view indices returned by
                // getSelectedRows.
                int[] selectedRows = table.getSelectedRows();
                for (int t=0; t<selectedRows.length; ++t) {
                        int selectedRow = selectedRows[t];
                        
                        if (selectedRow==row) { return true; }
                }
                return false;
        }

        /**
         * Status icon rule: null gives grey, a value whose toString is exactly "true"
         * (case-sensitive) gives green, and anything else, including "false" or "TRUE", gives red.
         */
        protected static ImageIcon getIconStatus(Object status) {
                if (status == null) { return Resources.getImageIcon("ogx_dot8_grey.png"); }
                else if (status.toString().equals("true")) { return Resources.getImageIcon("ogx_dot8_green.png"); }
                else { return Resources.getImageIcon("ogx_dot8_red.png"); }
        }

        /**
         * Builds a cell.
         * @param table Current table.
         * @param value Cell's value (the value is read from the underlying model instead).
         * @param isSelected Selection flag (selection is read from the table instead).
         * @param hasFocus Focus flag (not used).
         * @param row Cell's row.
         * @param column Cell's column.
         * @return Built cell.
         */
        @Override
        public final Component getTableCellRendererComponent(final JTable table,
                                                             final Object value,
                                                             final boolean isSelected,
                                                             final boolean hasFocus,
                                                             final int row,
                                                             final int column) {
                // The table may be sorted, so the view row is mapped back to the underlying model
                // row before any value is read; the value argument is ignored for the same reason.
                int unsortedRow = tableModel.getUnsortedRowIndex(row);
                Object valueAt = tableModel.getUnderlyingTableModel().getValueAt(unsortedRow, column);
          
                // Column 0 of the underlying model must hold the project name as a String, since
                // it is cast directly and used to decide bold painting for every cell of the row.
                String name = (String)tableModel.getUnderlyingTableModel().getValueAt(unsortedRow, 0);
                boolean opened = tab.isProjectOpened(name);

                // Text columns need a non-null value, because toString is called on it directly.
                if ((column==0) || (column==1)) {
                        return createTextCell(table, valueAt.toString(),
                                              SwingConstants.LEFT,
                                              isRowSelected(table, row),
                                              opened);
                } else if ((column==3) ||
                           (column==4) ||
                           (column==6)) {
                        // Columns 3, 4 and 6 show a status dot instead of text.
                        ImageIcon icon = getIconStatus(valueAt);

                        JLabel result = new JLabel();
                        result.setHorizontalAlignment(SwingConstants.CENTER);
                        result.setIcon(icon);
                        // Highlighting uses the table's current selection, not the isSelected
                        // flag, so all cells of a selected row paint alike.
                        if (isRowSelected(table, row)) {
                                result.setOpaque(true);
                                result.setBackground(table.getSelectionBackground());
                        } else {
                                result.setOpaque(false);
                                result.setBackground(table.getBackground());
                        }

                        return result;
                } else {
                        return createTextCell(table, valueAt.toString(),
                                              SwingConstants.CENTER,
                                              isRowSelected(table, row),
                                              opened);
                }
        }
}
