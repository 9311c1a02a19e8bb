/*
 * Renders each cell of the mapping run table by building a new Swing component from the value at a
 * view row. The view row is translated through the SortedTableModel to a row of the underlying
 * MappingRunsTableModel to read the cell value, while the run record comes from the CatalogTab for
 * the view row. The ControlCenter supplies two row-wide flags: an open mapping makes text bold and
 * a delivery run adds a title suffix. The column then selects one of four things: a colour swatch
 * driven by the tab's colouring mode, a status or availability icon, a cloud status icon parsed
 * from a coded string, or a text field with column-specific tooltips and alignment. Selection
 * colours come from the table's selected rows, not from the isSelected argument.
 */
package com.torvibex.app.ext.catalog2.mapping.model;

import com.torvibex.app.ext.catalog2.CatalogTypes;
import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.mapping.util.StatusUtil;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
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
 * Run List View
 * table cell renderer
 */
public final class MappingRunsCellRenderer implements TableCellRenderer {

    /**
     * Supplies the run records, the colouring mode flags, the run group membership check, the
     * archive-view flag and the control centre.
     */
    private CatalogTab catalogTab;
    private SortedTableModel sortedTableModel;

    /**
     * Both collaborators are kept for the renderer's lifetime and used for every cell.
     */
    public MappingRunsCellRenderer(CatalogTab ct, SortedTableModel sm) {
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
        // Selected rows and rowIndex are both view indexes; with selected rows {0, 3}, a rowIndex
        // of 3 returns true.
        int selected[] = table.getSelectedRows();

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
        // The cast requires the sorted wrapper to wrap a MappingRunsTableModel; any other model
        // fails with a ClassCastException on the first cell drawn.
        MappingRunsTableModel mappingRunsTableModel = ((MappingRunsTableModel) sortedTableModel.getUnderlyingTableModel());
        Object object = mappingRunsTableModel.getValueAt(correctedRow, column);
        // Without a run record for this row, the cell shows "loading", whatever its column.
        MappingRunData runData = catalogTab.getMappingRunData(row);
        if (runData == null) {
            return OrbitComponents.createTextField("loading");
        }
        // An open mapping is matched on catalog type and project file; the text cells of that row
        // are then drawn bold.
        boolean isSelectedMapping = catalogTab.getControlCenter().isMappingOpen(runData.getCatalogType(), runData.getProjectFile());
        boolean isDeliveryRun = catalogTab.getControlCenter().isDeliveryRun(runData.getName());

        if (column == MappingRunsTableModel.INDEX_COLOR) {
            JTextField textField = OrbitComponents.createTextField();
            textField.setToolTipText("Click and change the color");
            // The colouring modes are checked in a fixed order: unique colouring, then orphan
            // highlighting, then status colouring. Only the first enabled mode takes effect, and
            // with none enabled no background is set. Selection colours are never applied to this
            // column.
            if(catalogTab.useUniqueColoring()){
                // In unique colouring the model value for this column must be a Color.
                Color nc = (Color) object;
                // Do opaque
                textField.setOpaque(true);
                textField.setBackground(nc);    
            }else if (catalogTab.isHighlightOrfantRuns()){
                // When the tab reports the run's project declaration as belonging to a run group,
                // the swatch is green; otherwise it is red.
                if(catalogTab.belongToMappingRunGroup(runData.getProjectDeclaration())){
                    // Do opaque
                    textField.setOpaque(true);
                    textField.setBackground(Color.GREEN);
                }else{
                    // Do opaque
                    textField.setOpaque(true);
                    textField.setBackground(Color.RED);
                }
                
            }else if (catalogTab.isColoredByStatus()){

                // With status colouring, a run that has no status colour gets no background or
                // opacity change.
                Color color = runData.getColorStatus();
                if(color!=null){
                    textField.setOpaque(true);
                    textField.setBackground(color);
                }
            }
            
            return textField;
        } else if (column == MappingRunsTableModel.INDEX_TYPE) {
            JLabel label = OrbitComponents.createLabel(CatalogTypes.getMappingIcon(runData.getCatalogType()));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            //same behaviour with everyone   
            if (MappingRunsCellRenderer.isRowSelected(table, row)) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
            } else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
            }
            return label;
        } else if (column == MappingRunsTableModel.INDEX_STATUS) {
            // The icon comes from the run's state; the cell value only feeds the tooltip.
            JLabel label = StatusUtil.getLabel(runData.getState());
            String msg = runData.getCanBeConsolidateMessage();
            String txt = object.toString();
            // With a consolidation message, the tooltip becomes the value, " : " and the message,
            // so a value "X" with message "Y" reads "X : Y"; without a message it is the bare
            // value.
            if(msg!=null){
                txt = txt+" : "+msg;
            }
            label.setToolTipText(txt);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            //same behaviour with everyone    
            if (MappingRunsCellRenderer.isRowSelected(table, row)) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
            } else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
            }
            return label;
        } else if (column == MappingRunsTableModel.INDEX_AVAILABLE) {
            // In archive view every row shows the archived icon, regardless of availability.
            if (catalogTab.isSelectedCheckBoxListArchive()) {
                JLabel label = OrbitComponents.createLabel(ControlCenter.getImage("archived.png"));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                //same behaviour with everyone   
                if (MappingRunsCellRenderer.isRowSelected(table, row)) {
                    label.setOpaque(true);
                    label.setBackground(table.getSelectionBackground());
                } else {
                    label.setOpaque(false);
                    label.setBackground(table.getBackground());
                }
                return label;
            } else {
                JLabel label;
                // A null value gives the gray icon; only the exact text "true" gives the green
                // icon with the available tooltip, and any other text gives the red one.
                if (object == null) {
                    label = OrbitComponents.createLabel(ControlCenter.getImage("available_gray.png"));
                } else {
                    String txt = object.toString();
                    if (txt.equals("true")) {
                        label = OrbitComponents.createLabel(ControlCenter.getImage("available_green.png"));
                        label.setToolTipText("Mapping Resource is available");
                    } else {
                        label = OrbitComponents.createLabel(ControlCenter.getImage("available_red.png"));
                        label.setToolTipText("Mapping Resource is not available");
                    }
                }
                label.setHorizontalAlignment(SwingConstants.CENTER);
                //same behaviour with everyone  
                if (MappingRunsCellRenderer.isRowSelected(table, row)) {
                    label.setOpaque(true);
                    label.setBackground(table.getSelectionBackground());
                } else {
                    label.setOpaque(false);
                    label.setBackground(table.getBackground());
                }
                return label;
            }
        } else if (column == MappingRunsTableModel.INDEX_WEB) {//Status from the cloud 
            JLabel label;
            // A null cloud status gives the gray icon with the CloudUploadUtil.MESSAGE_0 tooltip.
            if (object == null) {
                label = OrbitComponents.createLabel(ControlCenter.getImage("available_gray.png"));
                label.setToolTipText(CloudUploadUtil.MESSAGE_0);
            } else {
                // first character is the status code, the message starts at index 2
                String txt = object.toString();
                // The value is read as a one-character code, one separator character, then the
                // message, so "1 Uploaded" gives code "1" and tooltip "Uploaded"; the string must
                // have at least two characters for these substrings.
                String stat = txt.substring(0, 1);             
                // Code "1" gives green and "2" gives yellow; every other code, including unknown
                // ones, gives red.
                if (stat.equals("1")) { //available
                    label = OrbitComponents.createLabel(ControlCenter.getImage("available_green.png"));                  
                    label.setToolTipText(txt.substring(2, txt.length()));
                } else if (stat.equals("2")) {//partially available
                    label = OrbitComponents.createLabel(ControlCenter.getImage("available_yellow.png"));                   
                    label.setToolTipText(txt.substring(2, txt.length()));
                } else {//not available
                    label = OrbitComponents.createLabel(ControlCenter.getImage("available_red.png"));                                      
                    label.setToolTipText(txt.substring(2, txt.length()));
                }                
            }
            label.setHorizontalAlignment(SwingConstants.CENTER);
                //same behaviour with everyone  
                if (MappingRunsCellRenderer.isRowSelected(table, row)) {
                    label.setOpaque(true);
                    label.setBackground(table.getSelectionBackground());
                } else {
                    label.setOpaque(false);
                    label.setBackground(table.getBackground());
                }
                return label;
        } else {
            // Every remaining column is a text field holding the value's toString; the count and
            // percentage tooltips below are set only when that text is non-empty.
            String txt = object.toString();
            JTextField label = OrbitComponents.createTextField();
            // The count tooltips wrap the value in HTML under a header naming the four figures, so
            // the value appears on its own second line.
            if (column == MappingRunsTableModel.INDEX_SPHERICALS_COUNT) {
               if(txt.length()>0){
                   label.setToolTipText("<html>directories / photo positions / original panoramas / processed panoramas<br>"+txt+"</html>");
               }
            } else if (column == MappingRunsTableModel.INDEX_SPHERICALS_PERCENTAGE) {
               if(txt.length()>0){
                   label.setToolTipText("original panoramas / processed panoramas");
               } 
            } else if (column == MappingRunsTableModel.INDEX_PLANARS_COUNT) {
               if(txt.length()>0){
                   label.setToolTipText("<html>directories / photo positions / original planars / processed planars<br>"+txt+"</html>");
               } 
            } else if (column == MappingRunsTableModel.INDEX_PLANARS_PERCENTAGE) {
                if(txt.length()>0){
                   label.setToolTipText("original planars / processed planars");
               } 
            } 
            // The title tooltip is set after the count and percentage tooltips. Delivery runs get
            // " (D)" appended, so "Run7" is shown and tooltipped as "Run7 (D)".
            if (column == MappingRunsTableModel.INDEX_TITLE) {
                if (isDeliveryRun) {
                    txt = txt + " (D)";
                }
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setToolTipText(txt);
            } else if (column == MappingRunsTableModel.INDEX_POINT_CLOUD
                    || column == MappingRunsTableModel.INDEX_TOTAL_SIZE
                    || column == MappingRunsTableModel.INDEX_TRAJECTORY
                    || column == MappingRunsTableModel.INDEX_DTM
                    || column == MappingRunsTableModel.INDEX_ORTHO
                    || column == MappingRunsTableModel.INDEX_MESH
                    || column == MappingRunsTableModel.INDEX_RELEVANT_SIZE) {
                // Size and product columns are right-aligned; every other text column, including
                // the counts and percentages, is centred.
                label.setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                label.setHorizontalAlignment(SwingConstants.CENTER);
            }
           
            //same behaviour with everyone      
            label.setText(txt);
            // Text cells switch both background and foreground with selection, unlike the icon
            // cells, which change only the background.
            if (MappingRunsCellRenderer.isRowSelected(table, row)) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
                label.setForeground(table.getSelectionForeground());
            } else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
                label.setForeground(table.getForeground());
            }
            // Bold is added after the colours, so a run whose mapping is open stays bold whether
            // or not its row is selected.
            if (isSelectedMapping) {
                label.setFont(label.getFont().deriveFont(Font.BOLD));
            }
            return label;
        }
    }
}
