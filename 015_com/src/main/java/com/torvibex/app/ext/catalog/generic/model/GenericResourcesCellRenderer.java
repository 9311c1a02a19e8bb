/*
 * Draws each cell of the generic resources table. It maps the view row to the model row, fetches
 * that row's GenericResource from the tab and picks a component for the column. The open, color,
 * type, availability and web columns are built by CatalogUtil. Every other column gets a text
 * field with alignment, tooltip and selection colors, in bold when the resource is open. Drawing
 * the open column also refreshes the resource's open flag.
 */
package com.torvibex.app.ext.catalog.generic.model;

import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.tabs.GenericTab;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Strings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public final class GenericResourcesCellRenderer implements TableCellRenderer {

    private GenericTab tab;
    private SortedTableModel tableModel;
    
    public GenericResourcesCellRenderer(GenericTab tab, SortedTableModel tableModel) {
        this.tab = tab;
        this.tableModel = tableModel;
    }
    
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, 
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        // The sorted model reorders rows, so both the raw value and the resource from the tab are
        // looked up by the unsorted index.
        int realRow = tableModel.getUnsortedRowIndex(row);
        Object val = tableModel.getUnderlyingTableModel().getValueAt(realRow, column);
        
        GenericResource gr = tab.getGenericResource(realRow);
        // The tab may not have this resource yet; in that case every column shows a plain
        // "loading" field.
        if (gr == null) {
            return OrbitComponents.createTextField("loading");
        }
        
        boolean selectedRow = CatalogUtil.isSelectedRow(table, row);
        
        if (column == GenericResourcesTableModel.INDEX_OPEN) {
            // Open in TorviBex
            UIFDesktop desktop = tab.getDesktop();
            String resourceFile = gr.getResourceFile();
            boolean resourceOpenInOrbit = false;
            // The flag is true only when the resource file is found in the desktop data set list.
            // Mesh files not ending in .obj are looked up by their placeholder data set name. A
            // null file leaves the flag false.
            if (resourceFile != null) {
                if (!Strings.endsWith(resourceFile, ".obj") && MeshUtils.isMeshFile(resourceFile)) {
                    // Meshes are listed under a placeholder data set name
                    resourceFile = GLUtils.getPlaceholderDataSetName(resourceFile);
                }
                DataSetList dataSetList = desktop.getDataSetList();
                DataSetItem dsi = dataSetList.find(resourceFile);
                if (dsi != null) {
                    resourceOpenInOrbit = true;
                }
            }
            // Stored on the resource so that the bold font below and getResourceOpenInOrbit
            // reflect the latest lookup.
            gr.setResourceOpenInOrbit(resourceOpenInOrbit);
            
            return CatalogUtil.getOpenCheckBox(table, gr.getResourceOpenInOrbit(), selectedRow, tab.getCtrlStatus(), gr.getInternDirName());
            
        } else if (column == GenericResourcesTableModel.INDEX_COLOR) {
            return CatalogUtil.getColorTextField(val);
            
        } else if (column == GenericResourcesTableModel.INDEX_TYPE) {
            return CatalogUtil.getTypeLabel(table, gr.getImageIcon(), 
                    gr.getTypeTooltip(), 
                    selectedRow, false);
            
        } else if (column == GenericResourcesTableModel.INDEX_AVAILABLE) {
            return CatalogUtil.getAvailableLabel(table, val, "Generic Resource", selectedRow);
            
        } else if (column == GenericResourcesTableModel.INDEX_WEB) {
            return CatalogUtil.getWebLabel(table, val, selectedRow);
        }
        
        JTextField etf = OrbitComponents.createTextField();
        
        // For the files and total size columns the model value is a Long, so the text is replaced
        // with the resource's own strings. The files column uses the associated file list as its
        // tooltip.
        String txt = val.toString();
        if (column == GenericResourcesTableModel.INDEX_NAME) {
            if (CatalogUtil.setTooltip(txt)) { etf.setToolTipText(txt); }
            etf.setHorizontalAlignment(JTextField.LEFT);
        } else if (column == GenericResourcesTableModel.INDEX_FORMAT) {
            if (CatalogUtil.setTooltip(gr.getFormatDescription())) { etf.setToolTipText(gr.getFormatDescription()); }
            etf.setHorizontalAlignment(JTextField.LEFT);
        } else if (column == GenericResourcesTableModel.INDEX_TOTAL_SIZE) {
            txt = gr.getTotalSize();
            if (CatalogUtil.setTooltip(txt)) { etf.setToolTipText(txt); }
            etf.setHorizontalAlignment(JTextField.RIGHT);
        } else if (column == GenericResourcesTableModel.INDEX_FILES) {
            txt = gr.getFiles();
            if (CatalogUtil.setTooltip(gr.getAssociatedFiles())) { etf.setToolTipText(gr.getAssociatedFiles()); }
            etf.setHorizontalAlignment(JTextField.RIGHT);
        } else {
            if (CatalogUtil.setTooltip(txt)) { etf.setToolTipText(txt); }
            etf.setHorizontalAlignment(JTextField.CENTER);
        }
        etf.setText(txt);
        
        // Selected rows are painted opaque in the table's selection colors; other rows stay
        // transparent and use the table's normal colors.
        if (selectedRow) {  
            etf.setOpaque(true);
            etf.setBackground(table.getSelectionBackground());
            etf.setForeground(table.getSelectionForeground());
        } else {
            etf.setOpaque(false);
            etf.setBackground(table.getBackground());
            etf.setForeground(table.getForeground());
        }
        
        // Bold marks resources that the open column last found in the data set list.
        if (gr.isResourceOpenInOrbit()) {
            etf.setFont(etf.getFont().deriveFont(Font.BOLD));
        }
        
        return etf;
    }
}
