/*
 * Builds a new Swing component for every cell of the mapping resource table, choosing its look by
 * column index. Each view row is first mapped through the sorted model to an underlying row index.
 * That one index is used both to read the raw value from the underlying model and to fetch the
 * MappingResource from the tab, so the two sources must stay in the same row order. Icon columns
 * (type, status, availability, web) return centered labels. The color column returns a field whose
 * background follows one of three coloring modes. All other columns share one text-field path that
 * sets text, alignment, tooltip, selection colors and a bold font for resources flagged open.
 */
package com.torvibex.app.ext.catalog.mapping.model;

import com.torvibex.app.ext.catalog.CatalogTypes;
import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.tabs.MappingTab;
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
 * Keeps no per-cell state: each call creates and returns a fresh component, so nothing from one
 * cell carries over to the next.
 */
public final class MappingResourcesCellRenderer implements TableCellRenderer {

    /**
     * Source of the MappingResource for each underlying row, and of the control-center settings
     * and catalog queries used while painting.
     */
    private MappingTab mappingTab;
    /**
     * Used both to translate view rows into underlying rows and to read raw cell values from the
     * underlying model.
     */
    private SortedTableModel sortedTableModel;

    public MappingResourcesCellRenderer(MappingTab mappingTab, SortedTableModel sortedTableModel) {
        this.mappingTab = mappingTab;
        this.sortedTableModel = sortedTableModel;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Despite its name, this is the underlying (unsorted) index: with rows sorted by name,
        // view row 0 may map to underlying row 3.
        final int rowSorted = sortedTableModel.getUnsortedRowIndex(row);
        // The raw value is read from the underlying model rather than taken from the value
        // argument. The model returns null for a negative row or an empty list.
        final Object object_value = sortedTableModel.getUnderlyingTableModel().getValueAt(rowSorted, column);

        MappingResource mappingResource;
        // Until the tab can supply a resource for this row, a plain "loading" field is returned
        // with no selection or alignment styling.
        if ((mappingResource = mappingTab.getMappingResource(rowSorted)) == null) {
            return OrbitComponents.createTextField("loading");
        }
        
        // Selection is worked out by scanning the table's selected view rows for this view row
        // (not the underlying index); the loop stops at the first match.
        int rows[] = table.getSelectedRows();
        boolean selectedRow = false;
        int i = 0;
        while (i < rows.length && !selectedRow) {
            if (rows[i] == row) {
                selectedRow = true;
            }
            else { i++; }
        }
        
        if (column == MappingResourcesTableModel.INDEX_OPEN) {
            // Painting this column stores the open state queried from the catalog on the resource
            // before the radio button is built from it.
            mappingResource.setResourceOpenInOrbit(mappingTab.getCatalogExtern().isMappingOpen(mappingResource.getCatalogType(), mappingResource.getProjectFile()));
            return CatalogUtil.getOpenRadioButton(table, mappingResource.getResourceOpenInOrbit(), selectedRow);
        }
        else if (column == MappingResourcesTableModel.INDEX_COLOR) {

            final JTextField label = OrbitComponents.createTextField();
            label.setToolTipText("Click and change the color");
            // The three coloring modes are tested in order and the first enabled one wins. In
            // individual mode the cell value must be a Color, or the cast fails. With no mode
            // enabled, or a null status color, the field stays non-opaque.
            if (mappingTab.getControlCenter().useIndividualMappingResourcesColoring()) {
                Color color = (Color) object_value;
                label.setOpaque(true);
                label.setBackground(color);
            }
            else if (mappingTab.getControlCenter().useOrphanMappingResourcesColoring()) {
                label.setOpaque(true);
                label.setBackground(Color.GREEN);
            }
            else if (mappingTab.getControlCenter().useStatusMappingResourcesColoring()) {
                Color color = mappingResource.getColorStatus();
                if (color != null) {
                    label.setOpaque(true);
                    label.setBackground(color);
                }
            }
            // The color cell is returned without selection colors, so it keeps its own background
            // even on a selected row.
            return label;
            
        }
        else if (column == MappingResourcesTableModel.INDEX_TYPE) {

            // Shows the catalog type as a centered icon, with the type description from the
            // control center as its tooltip.
            final JLabel label = OrbitComponents.createLabel(CatalogTypes.getMappingIcon(mappingResource.getCatalogType()));
            label.setToolTipText(CatalogTypes.getMappingDescription(mappingTab.getControlCenter(), mappingResource.getCatalogType()));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            if (selectedRow) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
            }
            else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
            }
            return label;
        }
        else if (column == MappingResourcesTableModel.INDEX_STATUS) {

            // The tooltip is the status value, plus " : " and the consolidation message when there
            // is one; for example, "OK" and "x" give "OK : x". It is set only when
            // CatalogUtil.setTooltip accepts that text.
            final JLabel label = StatusUtil.getLabel(mappingResource.getState());
            String tooltip = mappingResource.getCanBeConsolidateMessage();
            String text = object_value.toString();
            if (tooltip != null) {
                text = text + " : " + tooltip;
            }
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText(text);
            }
            label.setHorizontalAlignment(SwingConstants.CENTER);
            if (selectedRow) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
            }
            else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
            }
            return label;
        }
        else if (column == MappingResourcesTableModel.INDEX_AVAILABLE) {

            // If its an archive so use it.
            if (mappingTab.isSelectedCheckBoxListArchive()) {
                // The archive checkbox on the tab overrides the per-row value, so every row shows
                // the same archived icon.
                final JLabel label = OrbitComponents.createLabel(CatalogUtil.getImage("archived.png"));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                if (selectedRow) {
                    label.setOpaque(true);
                    label.setBackground(table.getSelectionBackground());
                }
                else {
                    label.setOpaque(false);
                    label.setBackground(table.getBackground());
                }
                return label;
            }
            else {
                final JLabel label;
                // A null value gives a gray icon with no tooltip. A value whose text is exactly
                // "true" gives green; any other text, such as Boolean.FALSE's "false", gives red.
                if (object_value == null) {
                    label = OrbitComponents.createLabel(CatalogUtil.getImage("available_gray.png"));
                }
                else {
                    final String text = object_value.toString();
                    if (text.equals("true")) {
                        label = OrbitComponents.createLabel(CatalogUtil.getImage("available_green.png"));
                        label.setToolTipText("Mapping Resource is available");
                    }
                    else {
                        label = OrbitComponents.createLabel(CatalogUtil.getImage("available_red.png"));
                        label.setToolTipText("Mapping Resource is not available");
                    }
                }
                label.setHorizontalAlignment(SwingConstants.CENTER);
                if (selectedRow) {
                    label.setOpaque(true);
                    label.setBackground(table.getSelectionBackground());
                }
                else {
                    label.setOpaque(false);
                    label.setBackground(table.getBackground());
                }
                return label;
            }
        }
        else if (column == MappingResourcesTableModel.INDEX_WEB) {

            final JLabel label;
            // A null value shows a gray icon with the upload message as its tooltip.
            if (object_value == null) {
                label = OrbitComponents.createLabel(CatalogUtil.getImage("available_gray.png"));
                label.setToolTipText(CloudUploadUtil.MESSAGE_0);
            }
            else {
                final String text = object_value.toString();
                // The first character selects the icon: "1" is green, "2" is yellow, and anything
                // else is red. The tooltip is the text from index 2 on, skipping the code and one
                // separator: "1:Uploaded" shows green with the tooltip "Uploaded". The value must
                // hold at least two characters, or substring throws.
                final String go = text.substring(0, 1);
                if (go.equals("1")) {
                    label = OrbitComponents.createLabel(CatalogUtil.getImage("available_green.png"));
                    label.setToolTipText(text.substring(2, text.length()));
                }
                else if (go.equals("2")) {
                    label = OrbitComponents.createLabel(CatalogUtil.getImage("available_yellow.png"));
                    label.setToolTipText(text.substring(2, text.length()));
                }
                else {
                    label = OrbitComponents.createLabel(CatalogUtil.getImage("available_red.png"));
                    label.setToolTipText(text.substring(2, text.length()));
                }
            }
            label.setHorizontalAlignment(SwingConstants.CENTER);
            if (selectedRow) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
            }
            else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
            }
            return label;
        }

        // The remaining columns share one text field. The model value's text is the starting
        // point, and several columns replace it below with a formatted string from the resource.
        String text = object_value.toString();
        final JTextField label = OrbitComponents.createTextField();
        
        // Tool tip
        if (column == MappingResourcesTableModel.INDEX_SPHERICALS_COUNT) {
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText("<html>directories / photo positions / original panoramas / processed panoramas<br>"
                        + mappingResource.getSphericalsCount() + "</html>");
            }
        }
        else if (column == MappingResourcesTableModel.INDEX_SPHERICALS_PERCENTAGE) {
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText("original panoramas / processed panoramas");
            }
        }
        else if (column == MappingResourcesTableModel.INDEX_PLANARS_COUNT) {
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText("<html>directories / photo positions / original planars / processed planars<br>"
                        + mappingResource.getPlanarsCount() + "</html>");
            }
        }
        else if (column == MappingResourcesTableModel.INDEX_PLANARS_PERCENTAGE) {
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText("original planars / processed planars");
            }
        }
        
        // Delivery resources get a suffix, so "Run1" is shown as "Run1 (D)". The tooltip check
        // then runs on the suffixed text.
        if (column == MappingResourcesTableModel.INDEX_NAME) {
            boolean delivery = mappingTab.getCatalogExtern().isDeliveryMappingResource(mappingResource.getDeclarationName());
            if (delivery) {
                text = text + " (D)";
            }
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText(text);
            }
            label.setHorizontalAlignment(SwingConstants.LEFT);
        }
        else if (column == MappingResourcesTableModel.INDEX_POINT_CLOUD) {
            // From here on, the displayed text comes from the resource's formatted getters rather
            // than from the model value.
            text = mappingResource.getPointCloud();
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText(text);
            }
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else if (column == MappingResourcesTableModel.INDEX_TOTAL_SIZE) {
            text = mappingResource.getTotalSize();
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText(text);
            }
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else if (column == MappingResourcesTableModel.INDEX_RELEVANT_SIZE) {
            text = mappingResource.getRelevantSize();
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText(text);
            }
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else if (column == MappingResourcesTableModel.INDEX_TRAJECTORY) {
            text = mappingResource.getTrajectory();
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText(text);
            }
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else if (column == MappingResourcesTableModel.INDEX_SPHERICALS_COUNT) {
            // The count and percentage columns already had their tooltip set in the first chain,
            // so here only the text and centering are applied.
            text = mappingResource.getSphericalsCount();
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
        else if (column == MappingResourcesTableModel.INDEX_SPHERICALS_PERCENTAGE) {
            text = mappingResource.getSphericalsPercentage();
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
        else if (column == MappingResourcesTableModel.INDEX_PLANARS_COUNT) {
            text = mappingResource.getPlanarsCount();
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
        else if (column == MappingResourcesTableModel.INDEX_PLANARS_PERCENTAGE) {
            text = mappingResource.getPlanarsPercentage();
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
        else if (column == MappingResourcesTableModel.INDEX_DTM
                || column == MappingResourcesTableModel.INDEX_ORTHO
                || column == MappingResourcesTableModel.INDEX_MESH) {
            // DTM, ortho and mesh cells show the model value's text, right-aligned, with no
            // tooltip.
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else {
            // Any other column, such as the date, shows the model text centered, with a tooltip
            // when setTooltip accepts it.
            if (CatalogUtil.setTooltip(text)) {
                label.setToolTipText(text);
            }
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }

        label.setText(text);

        // Unlike the icon columns, text cells also switch their foreground, so text stays readable
        // on the selection background.
        if (selectedRow) {
            label.setOpaque(true);
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
        }
        else {
            label.setOpaque(false);
            label.setBackground(table.getBackground());
            label.setForeground(table.getForeground());
        }
        // Bold marks resources flagged open. That flag is refreshed only when the open column of
        // the row is painted.
        if (mappingResource.isResourceOpenInOrbit()) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        return label;
    }
}
