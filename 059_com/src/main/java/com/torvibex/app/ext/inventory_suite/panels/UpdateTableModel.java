package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the {@link UpdatePanel}: one row per attribute, column 0 the user name of the
 * attribute, column 1 its value as text. An edited value is written to the inventory at once.
 */
public class UpdateTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	private final UpdatePanel updatePanel;
	private final AttributeSetDefinition attributeSetDefinition;

	/**
	 * Creates an empty model.
	 * @param updatePanel				the panel that writes edited values
	 * @param headers					the two column headers
	 * @param attributeSetDefinition	the attributes of the shown object, or null when none is shown
	 */
	public UpdateTableModel(UpdatePanel updatePanel, String[] headers, AttributeSetDefinition attributeSetDefinition) {
		super(headers, 0);
		this.updatePanel = updatePanel;
		this.attributeSetDefinition = attributeSetDefinition;
	}

	/**
	 * Finds the attribute of a row by its user name (the last one with that name, as the panel does).
	 * @param row the row
	 * @return the attribute, or null
	 */
	public AttributeDefinition getAttributeDefinition(int row) {
		if (attributeSetDefinition == null)
			return null;
		Object userName = getValueAt(row, 0);
		AttributeDefinition found = null;
		for (int i = 0; i < attributeSetDefinition.size(); i++) {
			AttributeDefinition candidate = attributeSetDefinition.get(i);
			if (candidate.getUserName() != null && candidate.getUserName().equals(userName))
				found = candidate;
		}
		return found;
	}

	/**
	 * Only the value of an attribute the user may change can be edited: not the required
	 * attributes, nor attributes computed by an expression.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		if (column != 1)
			return false;
		AttributeDefinition definition = getAttributeDefinition(row);
		if (definition == null)
			return false;
		if (InventorySuiteClient.isRequiredAttribute(definition.getName()) == false)
			return false;
		String expression = definition.getExpression();
		return expression == null || expression.length() == 0;
	}

	/**
	 * Sets a cell; a changed value is written to the inventory through the panel and the stored
	 * value is shown.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if (column == 1 && updatePanel != null && value != null && attributeSetDefinition != null) {
			Object old = getValueAt(row, column);
			if (value.toString().equals(String.valueOf(old)))
				return;
			/* Write the value; the panel returns it as stored. */
			String stored = updatePanel.updateWaarde((String) getValueAt(row, 0), value);
			super.setValueAt(stored, row, column);
			return;
		}
		super.setValueAt(value, row, column);
	}
}
