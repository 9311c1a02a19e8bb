/*
 * Renders each cell of the asset table. It maps the view row back to the model row through the
 * sorted model, then reads the raw value from the underlying model and the AssetResource from the
 * asset tab for that same row. The open, color, type, availability and web columns get components
 * built by CatalogUtil. All other columns become a text field with a tooltip, a column-specific
 * alignment, selection colours and a bold font when the resource is marked open. The open flag
 * read for that bold font is only refreshed while the open column is being rendered.
 */
package com.torvibex.app.ext.catalog.asset.model;

import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.catalog.tabs.AssetTab;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/**
 * Class representing the cell renderer of the asset resources table model for the asset tab resources.
 * 
 */
public final class AssetResourcesCellRenderer implements TableCellRenderer {

	private AssetTab assetTab;
	private SortedTableModel tableModel;

	/**
	 * AssetResourcesCellRenderer constructor with the asset resources tab and
	 * the table model as parameters.
	 * 
	 * @param assetTab      asset resources tab.
	 * @param tableModel    sorted asset resource table model.
	 */
	public AssetResourcesCellRenderer(AssetTab assetTab,
			SortedTableModel tableModel) {
		this.assetTab = assetTab;
		this.tableModel = tableModel;
	}

	/**
	 * Provide a box component with tool tip renderer
	 * 
	 * @param table
	 *            Active table
	 * @param value
	 *            Column value
	 * @param isSelected
	 *            Row is selected
	 * @param hasFocus
	 *            Row has focus
	 * @param rowIndex
	 *            Row index
	 * @param columnIndex
	 *            Column index
	 * @return Component
	 */
	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
		// The table passes a view row index, so converting it to the unsorted index keeps the
		// value and the resource on the same model row once the table is sorted; the value
		// argument is overwritten with the underlying model's value for that row.
		int unsortedRowIndex = tableModel.getUnsortedRowIndex(rowIndex);
		value = tableModel.getUnderlyingTableModel()
				.getValueAt(unsortedRowIndex, columnIndex);
		AssetResource assetResource = assetTab.getAssetResource(unsortedRowIndex);
		// Until the tab holds a resource for this row, a placeholder field is shown instead of
		// real data.
		if (assetResource == null) {
			return OrbitComponents.createTextField("loading");
		}
		boolean isSelectedRow = CatalogUtil.isSelectedRow(table, rowIndex);
		if (columnIndex == AssetResourcesTableModel.INDEX_OPEN) {
			// Rendering the open column asks AssetControls whether the data set path is open on
			// the desktop and stores the answer on the resource; the bold-font check at the end of
			// this method reads that stored flag for the text columns.
			assetResource.setResourceOpenInOrbit(AssetControls.isAssetResourceOpenInOrbit(
					assetTab.getDesktop(), assetResource.getDataSetName()));
			return CatalogUtil.getOpenCheckBox(table, assetResource
					.getResourceOpenInOrbit(), isSelectedRow, assetTab
					.getCtrlStatus(), assetResource.getInternDirName());
		} else if (columnIndex == AssetResourcesTableModel.INDEX_COLOR) {
			return CatalogUtil.getColorTextField(value);
		} else if (columnIndex == AssetResourcesTableModel.INDEX_TYPE) {
			return CatalogUtil.getTypeLabel(table, assetResource.getImageIcon(),
					assetResource.getObjectSpatialType(), isSelectedRow, true);
		} else if(columnIndex == AssetResourcesTableModel.INDEX_AVAILABLE) {
			return CatalogUtil.getAvailableLabel(table, value, "Asset Resource", isSelectedRow);
		} else if (columnIndex == AssetResourcesTableModel.INDEX_WEB) {
			return CatalogUtil.getWebLabel(table, value, isSelectedRow);
		}
		JTextField textField = OrbitComponents.createTextField();
		String text = value.toString();
		if (columnIndex == AssetResourcesTableModel.INDEX_NAME) {
			if (CatalogUtil.setTooltip(text)) {
				textField.setToolTipText(text);
			}
			textField.setHorizontalAlignment(JTextField.LEFT);
		} else if (columnIndex == AssetResourcesTableModel.INDEX_PROJECTS) {
			if (CatalogUtil.setTooltip(text)) {
				textField.setToolTipText(text);
			}
			textField.setHorizontalAlignment(JTextField.LEFT);
		} else if (columnIndex == AssetResourcesTableModel.INDEX_FORMAT) {
			// For the format column the tooltip shows the format description, while the cell text
			// stays the format key.
			if (CatalogUtil.setTooltip(assetResource.getFormatDescription())) {
				textField.setToolTipText(assetResource.getFormatDescription());
			}
			textField.setHorizontalAlignment(JTextField.LEFT);
		} else if (columnIndex == AssetResourcesTableModel.INDEX_TOTAL_SIZE) {
			// The model returns the raw Long volume size for this column, so the text is swapped
			// for the resource's formatted size string before it is shown.
			text = assetResource.getTotalSize();
			if (CatalogUtil.setTooltip(text)) {
				textField.setToolTipText(text);
			}
			textField.setHorizontalAlignment(JTextField.RIGHT);
		} else if (columnIndex == AssetResourcesTableModel.INDEX_OBJECTS
				|| columnIndex == AssetResourcesTableModel.INDEX_FILES) {
			if (CatalogUtil.setTooltip(text)) {
				textField.setToolTipText(text);
			}
			textField.setHorizontalAlignment(JTextField.RIGHT);
		} else {
			if (CatalogUtil.setTooltip(text)) {
				textField.setToolTipText(text);
			}
			textField.setHorizontalAlignment(JTextField.CENTER);
		}
		textField.setText(text);
		// Selected rows are painted opaque with the table's selection colours; unselected rows
		// stay transparent so the table background shows through.
		if (isSelectedRow) {
			textField.setOpaque(true);
			textField.setBackground(table.getSelectionBackground());
			textField.setForeground(table.getSelectionForeground());
		} else {
			textField.setOpaque(false);
			textField.setBackground(table.getBackground());
			textField.setForeground(table.getForeground());
		}
		if (assetResource.isResourceOpenInOrbit()) {
			textField.setFont(textField.getFont().deriveFont(Font.BOLD));
		}
		return textField;
	}

}
