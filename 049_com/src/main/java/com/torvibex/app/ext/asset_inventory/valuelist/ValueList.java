/*
 * Edits the allowed-value list of one AttributeDefinition in a two-column table of values and
 * labels, with Import, Remove row and OK buttons. updateTable loads an attribute's allowed values
 * into ValueListTableModel. Edits, removals and imports change that model, and updateFromTable
 * then writes the model back into the same attribute, so the definition stays in step with the
 * table. OK hands the current attribute to the ValueListListener.
 */
package com.torvibex.app.ext.asset_inventory.valuelist;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.TableManager;
import com.torvibex.tool.ui.OrbitComponents;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Valuelist
 */
public class ValueList
        implements ToolAction.Listener
{
	private JPanel panel;
	private JTable table;
	private ValueListTableModel tableModel;
	private ValueListEditor editor;
	private String[] columnNames = {
			Settings.getLanguage("datasetproperties.valuelist.value", "Value"),
			Settings.getLanguage("datasetproperties.valuelist.label", "Label")
	};

	private ToolAction importAction;
	private ToolAction removeAction;
	private ToolAction okAction;

	private ValueListListener listener;

	/**
	 * This is the attribute being edited, set by updateTable; it is null until then, and
	 * updateFromTable does nothing while it is null.
	 */
	private AttributeDefinition attributeDefinition;

	
	/**
	 * Creates a new ValueList with the specified listener.
	 *
	 * @param listener Listener
	 */
	public ValueList(ValueListListener listener)
	{
		this.listener = listener;

		table = OrbitComponents.createTable();

		tableModel = new ValueListTableModel(columnNames, this);
		editor = new ValueListEditor(this, table);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setModel(tableModel);
		table.setDefaultEditor(Object.class, editor);
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);

		removeAction = ToolActionFactory.create("", "datasetproperties.contents.model.rules.valuelist.remove", "Remove row", "Remove the selected row.", this);
		importAction = ToolActionFactory.create("", "datasetproperties.contents.model.rules.valuelist.import", "Import", "Open table from file.", this);
		okAction = ToolActionFactory.create("", "datasetproperties.contents.model.rules.valuelist.ok", "OK", "We have a valuelist.", this);

		panel = OrbitComponents.createPanel(new java.awt.BorderLayout());
		JScrollPane scroll = OrbitComponents.createScrollPane(table);

		Components.setPreferredWidth(scroll, 180);
		Components.setPreferredHeight(scroll, 120);
		panel.add(scroll, java.awt.BorderLayout.CENTER);

		JPanel buttonPanel = OrbitComponents.createPanel(new java.awt.FlowLayout());
		buttonPanel.add(importAction.createButton());
		buttonPanel.add(removeAction.createButton());
		buttonPanel.add(okAction.createButton());
		panel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
	}

	/**
	 * Return the Swing component associated to this panel.
	 *
	 * @return Component for this panel
	 */
	public JComponent getComponent()
	{
		return panel;
	}


	/**
	 * Performs the specified tool action.
	 */
	@Override
	public void actionPerformed(ToolAction toolAction)
	{
		if (toolAction == importAction)
		{
			// Any open cell edit is ended first, so it is not left on rows that the import is
			// about to replace.
			editor.stopCellEditing();
			final String[] exts = {"dbf", "txt"};
			final String[] descs = {"Shape attribute format", "Ascii Text format"};
			String selFile = FileSelection.selectReadFile(null, panel, null, exts, descs);
			if (selFile != null)
			{
				I_Table tab = null;
				I_QueryResult res = null;
				try
				{
					tab = TableManager.openReadTable(selFile);
					// This check runs before clear, so a file with a single column leaves the
					// current rows in place. The exception lands in the catch below, and those
					// same rows are then written back by updateFromTable.
					if (tab.getColumnDefinitions().length < 2)
					{
						throw new Exception("Table must have at least 2 columns!");
					}
					tableModel.clear();
					res = tab.query(0, null, null, null);
					while (res.next())
					{
						// Column 1 is converted to the attribute's own type, which requires an
						// attribute already set by updateTable, and column 2 is converted to a
						// String label. Rows where either conversion yields null are logged and
						// skipped, and addRow also skips values it already holds.
						Object value = AttributeValue.convert(res.getObject(1), attributeDefinition.getType(), null);
						String label = (String) AttributeValue.convert(res.getObject(2), 8, null);
						if (value != null && label != null)
						{
							tableModel.addRow(value, label);
						}
						else
						{
							Message.printError("ValueList", "Dropped row : " + res.getObject(1) + " - " + res.getObject(2));
						}
					}
				}
				catch (Exception ex)
				{
					MessageDialog.showErrorDialog(panel, "Error while loading table : " + ex.getMessage());
				}
				finally
				{
					// The result and the table are closed in separate try blocks, so a failure
					// while closing one still lets the other close.
					try
					{
						if (res != null)
						{
							res.close();
						}
					}
					catch (Exception ex)
					{
						Message.printError("ValueList", "Error while closing query result : " + ex.getMessage());
					}
					try
					{
						if (tab != null)
						{
							tab.close();
						}
					}
					catch (Exception ex)
					{
						Message.printError("ValueList", "Error while closing table : " + ex.getMessage());
					}
				}
				// Update attribute definition
				updateFromTable();
				// The write-back above runs after an error as well as after success, so any rows
				// read before a failure are kept. This event then refreshes the view, because
				// addRow itself notifies no listener.
				tableModel.fireUpdate();
				return;
			}
			// This is reached when file selection returns null; the table and the attribute stay
			// unchanged.
			Message.printError("ValueList", "No valid file specified.");
			return;
		}
		if (toolAction == removeAction)
		{
			removeRow();
			return;
		}
		if (toolAction == okAction)
		{
			Message.print("ValueList", "Set ValueList");
			// The edited definition is passed on, and it may be null if updateTable was never
			// given one.
			listener.updateAttribute(attributeDefinition);
			return;
		}
	}


	/**
	 * Update the display to show the valuelist for the specified attribute.
	 */
	public void updateTable(AttributeDefinition att)
	{
		attributeDefinition = att;
		clearValues();
		if (attributeDefinition == null)
		{
			tableModel.fireUpdate();
			return;
		}

		AttributeValueList allowedValues = att.getAllowedValues();
		if (allowedValues != null)
		{
			Message.print("ValueList", "Adding " + allowedValues.size() + " values..");
		}

		if (allowedValues != null)
		{
			for (int i = 0; i < allowedValues.size(); i++)
			{
				Object value = allowedValues.get(i);
				String label = allowedValues.getLabel(i);
				// Labels missing from the stored list show as "?"; values that are null or
				// repeated are dropped by addRow.
				if (label == null)
				{
					label = "?";
				}
				tableModel.addRow(value, label);
			}
		}
		tableModel.fireUpdate();
	}


	/**
     * Update current attribute.
     */
	public void updateFromTable()
	{
		Message.print("ValueList", "Updating from table..");

		if (attributeDefinition == null)
		{
			return;
		}

		Object[] values = tableModel.getValues();
		String[] labels = tableModel.getNames();

		// An empty table removes the allowed values altogether by storing null rather than an
		// empty list. The model adds and removes values and labels in pairs, so the two arrays
		// have equal length.
		if (values.length == 0)
		{
			attributeDefinition.setAllowedValues(null);
			return;
		}

		AttributeValueList list = AttributeValueList.create(values, labels);
		attributeDefinition.setAllowedValues(list);
	}


	/**
	 * Enable/disable view widgets. 
	 */
	public void setEnabled(boolean enabled)
	{
		Components.setEnabled(panel, enabled);
	}

	protected void removeRow()
	{
		Message.print("ValueList", "removeRow()");
		int[] idx = table.getSelectedRows();
		editor.stopCellEditing();
		// The model's row count includes the spare input row, so this matches only when every real
		// row and the spare row are all selected.
		if (idx.length == tableModel.getRowCount())
		{
			clearValues();
		}
		else
		{
			// Rows are removed from the highest selected index down, so no removal shifts an index
			// still to come; for example, rows 1 and 3 are removed as 3 and then 1. The model
			// ignores the spare row's index.
			for (int i = idx.length - 1; i >= 0; i--)
			{
				tableModel.removeRow(idx[i]);
			}
			tableModel.fireUpdate();
		}
		updateFromTable();
	}

	protected ValueListTableModel getTableModel()
	{
		return tableModel;
	}

	protected AttributeDefinition getAttributeDefinition()
	{
		return attributeDefinition;
	}


	private void clearValues()
	{
		tableModel.clear();
		tableModel.fireUpdate();
	}

}
