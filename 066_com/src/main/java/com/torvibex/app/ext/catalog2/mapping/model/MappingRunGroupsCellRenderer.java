/*
 * Renders each cell of the run-group table by building a new Swing component from the value at a
 * view row. The view row is mapped through the SortedTableModel to the underlying model row to
 * read the cell value, while the run group record is fetched from the CatalogTab for the view row
 * itself. The ControlCenter supplies two row-wide flags: whether the group's mapping is open,
 * which makes text bold, and whether it is a delivery group, which adds a title suffix. The column
 * index then picks an icon label, a colour swatch or a text field. Selection colours are worked
 * out from the table's selected rows, not from the isSelected argument.
 */
package com.torvibex.app.ext.catalog2.mapping.model;

import com.torvibex.app.ext.catalog2.CatalogTypes;
import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * <p>
 * Mapping Projects View
 * table cell renderer
 */
public final class MappingRunGroupsCellRenderer implements TableCellRenderer {

    /**
     * Source of the run group records, of the control centre used for the open-mapping and
     * delivery checks, and of the archive-view flag.
     */
    private CatalogTab catalogTab;
    /**
     * Sorting wrapper around the run group table model; it translates view rows to model rows
     * before cell values are read.
     */
    private SortedTableModel sortedTableModel;

    public MappingRunGroupsCellRenderer(CatalogTab ct, SortedTableModel sm) {
        this.catalogTab = ct;
        this.sortedTableModel = sm;
    }

    /**
     * check if the current line is selected
     *
     * @param table the JTable
     * @param rowIndex the row index
     * @return boolean
     */
    private static boolean isRowSelected(JTable table, int rowIndex) {
        // Both the selected rows and rowIndex are view indexes, so they can be compared directly.
        int selected[] = table.getSelectedRows();

        // Linear scan; with selected rows {2, 5}, a rowIndex of 5 returns true and 3 returns
        // false.
        for (int i = 0; i < selected.length; i++) {
            int row = selected[i];
            if (row == rowIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        // get the correct row number (sorting)
        int correctedRow = sortedTableModel.getUnsortedRowIndex(row);
        // Reads from the underlying model at the unsorted row, so if sorting puts model row 4 at
        // view row 0, view row 0 shows model row 4's value.
        Object object = sortedTableModel.getUnderlyingTableModel().getValueAt(correctedRow, column);
        // When no record is available yet for this row, a placeholder text field reading "loading"
        // is returned and no column logic runs.
        MappingRunGroupData runGroupData = catalogTab.getMappingRunGroupData(row);
        if (runGroupData == null) {
            return OrbitComponents.createTextField("loading");
        }
        // An open mapping is matched on both catalog type and project file; when it matches, the
        // text columns of this row are drawn bold.
        boolean isSelectedMapping = catalogTab.getControlCenter().isMappingOpen(runGroupData.getCatalogType(), runGroupData.getProjectFile());
        boolean isDeliveryRunGroup = catalogTab.getControlCenter().isDeliveryRunGroup(runGroupData.getName());

        // The colour cell ignores selection and always shows the group's colour as an opaque
        // background; the value is cast to Color, so the model must hold a Color in this column.
        if (column == MappingRunGroupsTableModel.INDEX_COLOR) {
            JTextField textField = OrbitComponents.createTextField();
            textField.setToolTipText("Click and change the color");
            // Do opaque
            textField.setOpaque(true);
            Color nc = (Color) object;
            textField.setBackground(nc);
            return textField;
        } else if (column == MappingRunGroupsTableModel.INDEX_TYPE) {
            // The type icon comes from the record's catalog type, not from the cell value.
            JLabel label = OrbitComponents.createLabel(CatalogTypes.getMappingIcon(runGroupData.getCatalogType()));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            //same behaviour with everyone  
            if (MappingRunGroupsCellRenderer.isRowSelected(table, row)) {
                // The label is opaque only when selected, so unselected icon cells let the table
                // background show through.
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
            } else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
            }
            return label;
        } else if (column == MappingRunGroupsTableModel.INDEX_AVAILABLE) {
            // In archive view every row shows the archived icon, whatever its availability value.
            if (catalogTab.isSelectedCheckBoxListArchive()) {
                JLabel label = OrbitComponents.createLabel(ControlCenter.getImage("archived.png"));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                //same behaviour with everyone 
                if (MappingRunGroupsCellRenderer.isRowSelected(table, row)) {
                    label.setOpaque(true);
                    label.setBackground(table.getSelectionBackground());
                } else {
                    label.setOpaque(false);
                    label.setBackground(table.getBackground());
                }
                return label;
            } else {
                JLabel label;
                // A null availability gives the gray icon; otherwise only the exact text "true"
                // gives the green icon, and any other text, such as "false", gives the red one.
                if (object == null) {
                    label = OrbitComponents.createLabel(ControlCenter.getImage("available_gray.png"));
                } else {
                    String txt = object.toString();
                    if (txt.equals("true")) {
                        label = OrbitComponents.createLabel(ControlCenter.getImage("available_green.png"));
                        label.setToolTipText("Group of Runs is available");
                    } else {
                        label = OrbitComponents.createLabel(ControlCenter.getImage("available_red.png"));
                        label.setToolTipText("Group of Runs is not available");
                    }
                }
                label.setHorizontalAlignment(SwingConstants.CENTER);
                //same behaviour with everyone  
                if (MappingRunGroupsCellRenderer.isRowSelected(table, row)) {
                    label.setOpaque(true);
                    label.setBackground(table.getSelectionBackground());
                } else {
                    label.setOpaque(false);
                    label.setBackground(table.getBackground());
                }
                return label;
            }
        } else {
            JTextField label = OrbitComponents.createTextField();

            // This branch covers title, run count, oldest and newest run, trajectory, sphericals,
            // planars, point cloud and total size; the value is shown through its toString.
            String txt = object.toString();
            if (column == MappingRunGroupsTableModel.INDEX_TITLE) {
                // Delivery groups get " (D)" appended, so a title "North" becomes "North (D)", and
                // the tooltip shows the same suffixed text.
                if (isDeliveryRunGroup) {
                    txt = txt + " (D)";
                }
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setToolTipText(txt);
            } else if (column == MappingRunGroupsTableModel.INDEX_RUNS
                    || column == MappingRunGroupsTableModel.INDEX_PLANARS
                    || column == MappingRunGroupsTableModel.INDEX_POINT_CLOUD
                    || column == MappingRunGroupsTableModel.INDEX_SPHERICALS
                    || column == MappingRunGroupsTableModel.INDEX_TOTAL_SIZE
                    || column == MappingRunGroupsTableModel.INDEX_TRAJECTORY) {
                // Counts and sizes are right-aligned; the oldest and newest run columns fall
                // through to the centred case.
                label.setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                label.setHorizontalAlignment(SwingConstants.CENTER);
            }
            //same behaviour with everyone    
            label.setText(txt);
            // Unlike the icon columns, text cells switch their foreground colour as well as their
            // background with selection.
            if (MappingRunGroupsCellRenderer.isRowSelected(table, row)) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
                label.setForeground(table.getSelectionForeground());
            } else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
                label.setForeground(table.getForeground());
            }

            // Bold is applied after the selection colours, so an open mapping stays bold whether
            // or not its row is selected.
            if (isSelectedMapping) {
                label.setFont(label.getFont().deriveFont(Font.BOLD));
            }
            return label;
        }
    }
}
