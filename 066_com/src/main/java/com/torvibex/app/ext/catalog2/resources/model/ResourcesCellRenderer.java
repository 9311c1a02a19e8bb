/*
 * Renders each cell of the resources table as a newly created component. Each call maps the view
 * row to the model row through the SortedTableModel to fetch the raw cell value, and asks the
 * CatalogTab for the row's ResourceData; while that is null, the cell shows "loading". The color,
 * available and web columns get a swatch or a status icon, and the other columns get a text field
 * whose alignment and tooltip depend on the column. Selection colors are applied by hand, checking
 * the table's selected rows.
 */
package com.torvibex.app.ext.catalog2.resources.model;

import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class ResourcesCellRenderer implements TableCellRenderer
{
	
	private CatalogTab catalogTab;
    private SortedTableModel sortedTableModel;
   
	public ResourcesCellRenderer(CatalogTab p_catalogPanel, SortedTableModel p_sortedTableModel)
	{
		catalogTab = p_catalogPanel;
        sortedTableModel = p_sortedTableModel;
	}

	/**
	 * Linear scan of the table's selected rows, so its cost grows with the number of rows
	 * selected.
	 */
	private static boolean isRowSelected(JTable p_table, int p_row)
	{
		int[] selectedRows;
		int i, selectedRow;
		
		selectedRows = p_table.getSelectedRows();
		
		for(i=0; i<selectedRows.length; i++)
		{
			selectedRow = selectedRows[i];
			
			if(selectedRow == p_row)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the table cell renderer component which will be used to show the content of the table.
	 */
	
	@Override
	public final Component getTableCellRendererComponent(JTable p_table, Object p_value, boolean p_isSelected, boolean p_hasFocus, int p_row, int p_col)
	{
		JTextField textField;
		JLabel label;
		ResourceData resourceFile;
		String valueString, color;
		int unsortedRowIndex;
        Object underlyingObject;

        // Sorting changes the view order, so the view row is converted to the underlying model
        // index before the value is read. The column index is used unchanged.
        unsortedRowIndex = sortedTableModel.getUnsortedRowIndex(p_row);
        underlyingObject = sortedTableModel.getUnderlyingTableModel().getValueAt(unsortedRowIndex, p_col);

        resourceFile = catalogTab.getResourceData(p_row);

		// A null ResourceData cuts every column short, color and status included, to a plain
		// "loading" field.
		if(resourceFile == null)
			return OrbitComponents.createTextField("loading");
		
		//check if color column is concerned
		
		if(p_col == ResourcesTableModel.INDEX_COLOR)
		{
			textField = OrbitComponents.createTextField();
			textField.setToolTipText("Click and change the color");
			textField.setOpaque(true);
			// The cell value for this column is cast to java.awt.Color and shown as the field's
			// background. Any other type raises ClassCastException.
			textField.setBackground((Color)underlyingObject);
			
			return textField;
		}

		//check if available column is concerned
		
		if(p_col == ResourcesTableModel.INDEX_AVAILABLE)
		{
			// A null value shows a gray icon with no tooltip. The text "true" shows green, and any
			// other text shows red.
			if(underlyingObject == null)
				label = OrbitComponents.createLabel(ControlCenter.getImage("available_gray.png"));
			else
			{
				valueString = underlyingObject.toString();
				
				if(valueString.equals("true"))
				{
					label = OrbitComponents.createLabel(ControlCenter.getImage("available_green.png"));
					label.setToolTipText("Resource is available");
				}
				else
				{
					label = OrbitComponents.createLabel(ControlCenter.getImage("available_red.png"));
					label.setToolTipText("Resource is not available");
				}
			}
			
			label.setHorizontalAlignment(SwingConstants.CENTER);
			
			// Components are new on each call, so highlighting is set explicitly: opaque with the
			// selection background when the row is selected, transparent with the table background
			// otherwise.
			if(isRowSelected(p_table, p_row) == true)
			{
				label.setOpaque(true);
				label.setBackground(p_table.getSelectionBackground());
			}
			else
			{
				label.setOpaque(false);
				label.setBackground(p_table.getBackground());
			}
			
			return label;
		}
		
		//check if web column is concerned
		
		if(p_col == ResourcesTableModel.INDEX_WEB)
		{
			// A null web value gets a gray icon with MESSAGE_0 as its tooltip.
			if(underlyingObject == null)
			{
				label = OrbitComponents.createLabel(ControlCenter.getImage("available_gray.png"));
				label.setToolTipText(CloudUploadUtil.MESSAGE_0);
			}
			else
			{
				valueString = underlyingObject.toString();
				// The first character picks the icon and the text from index 2 on becomes the
				// tooltip, skipping the "<code>_" prefix. For example, "2_abc" gives a yellow icon
				// with the tooltip "abc", and any code other than "1" or "2" gives red.
				color = valueString.substring(0,1);
				
				if(color.equals("1"))
				{
					label = OrbitComponents.createLabel(ControlCenter.getImage("available_green.png"));
					label.setToolTipText(valueString.substring(2, valueString.length()));
				}
				else if(color.equals("2"))
				{
					label = OrbitComponents.createLabel(ControlCenter.getImage("available_yellow.png"));
					label.setToolTipText(valueString.substring(2, valueString.length()));
				}
				else
				{
					label = OrbitComponents.createLabel(ControlCenter.getImage("available_red.png"));
					label.setToolTipText(valueString.substring(2, valueString.length()));
				}
			}
			
			label.setHorizontalAlignment(SwingConstants.CENTER);
			
			if(isRowSelected(p_table, p_row) == true)
			{
				label.setOpaque(true);
				label.setBackground(p_table.getSelectionBackground());
			}
			else
			{
				label.setOpaque(false);
				label.setBackground(p_table.getBackground());
			}
			
			return label;
		}
		
		//prepare content component
		
		textField = OrbitComponents.createTextField();
		valueString = underlyingObject.toString();
		
		// Title and type are left-aligned, total size and files right-aligned, and other columns
		// centred. The title tooltip is its own text, the type tooltip its format description, and
		// the files tooltip the HTML list of associated files.
		if(p_col == ResourcesTableModel.INDEX_TITLE)
		{
			textField.setToolTipText(valueString);
			textField.setHorizontalAlignment(SwingConstants.LEFT);
		}
		else if(p_col == ResourcesTableModel.INDEX_TYPE)
		{
			textField.setToolTipText(resourceFile.getTypeDescription());
			textField.setHorizontalAlignment(SwingConstants.LEFT);
		}
		else if(p_col == ResourcesTableModel.INDEX_TOTAL_SIZE)
		{
			textField.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		else if(p_col == ResourcesTableModel.INDEX_FILES)
		{
			textField.setToolTipText(resourceFile.getAssociatedFiles());
			textField.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		else
			textField.setHorizontalAlignment(SwingConstants.CENTER);
		
		textField.setText(valueString);

		// Unlike the icon columns, text cells also switch their foreground to the table's
		// selection or normal text color.
		if(isRowSelected(p_table, p_row) == true)
		{
			textField.setOpaque(true);
			textField.setBackground(p_table.getSelectionBackground());
			textField.setForeground(p_table.getSelectionForeground());
		}
		else
		{
			textField.setOpaque(false);
			textField.setBackground(p_table.getBackground());
			textField.setForeground(p_table.getForeground());
		}
			
		return textField;
	}
	
}
