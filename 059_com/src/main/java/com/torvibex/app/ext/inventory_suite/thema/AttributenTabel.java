package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The table in which the theme wizards edit the attributes of a theme: name, title and type per
 * attribute. Attributes already in the theme keep their name and type; only their title can be
 * changed. Removed attributes of the theme are kept, marked "remove", so the server drops them.
 */
class AttributenTabel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<ThemaAttribuut> rows = new ArrayList<ThemaAttribuut>();
	private final List<ThemaAttribuut> removed = new ArrayList<ThemaAttribuut>();
	private final JTable table;

	AttributenTabel() {
		table = OrbitComponents.createTable(this);
		table.getColumnModel().getColumn(2).setCellEditor(
				new DefaultCellEditor(new JComboBox<String>(RequiredAttributes.ATTRIBUTE_TYPES)));
	}

	JTable getTable() {
		return table;
	}

	/* Adds an attribute; one with the same name is replaced. */
	void add(ThemaAttribuut attribute) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getName().equalsIgnoreCase(attribute.getName())) {
				rows.set(i, attribute);
				fireTableRowsUpdated(i, i);
				return;
			}
		}
		rows.add(attribute);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	/* Adds an empty new attribute with a free name. */
	void addNew() {
		int n = rows.size() + 1;
		while (indexOf("attribute_" + n) >= 0)
			n++;
		add(new ThemaAttribuut("attribute_" + n, "Attribute " + n, RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "add"));
	}

	/* Removes the selected attribute; one of the theme is remembered as removed. */
	void removeSelected() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		int row = table.getSelectedRow();
		if (row < 0)
			return;
		ThemaAttribuut attribute = rows.remove(row);
		if (!"add".equals(attribute.getTypeAttribuut())) {
			attribute.setTypeAttribuut("remove");
			removed.add(attribute);
		}
		fireTableRowsDeleted(row, row);
	}

	void clear() {
		rows.clear();
		removed.clear();
		fireTableDataChanged();
	}

	private int indexOf(String name) {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/**
	 * Checks the attributes: a name each, no name twice, no required or reserved name.
	 * @param client the inventory suite, for the reserved words
	 * @return the first fault found, or null when all attributes are fine
	 */
	String check(InventorySuiteClient client) {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		for (int i = 0; i < rows.size(); i++) {
			String name = rows.get(i).getName();
			if (name == null || name.trim().length() == 0)
				return Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.no.name", "An attribute has no name.");
			if (indexOf(name) != i)
				return Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.double", "Attribute name used twice : ") + name;
			if (!InventorySuiteClient.isRequiredAttribute(name))
				return Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.required", "Attribute name is a required attribute : ") + name;
			if ("add".equals(rows.get(i).getTypeAttribuut()) && !client.isNotUsedName(name))
				return Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.reserved", "Attribute name is a reserved word : ") + name;
		}
		return null;
	}

	/**
	 * @return copies of the attributes in the table, followed by those of the theme that were removed
	 */
	ArrayList<ThemaAttribuut> getAttributes() {
		ArrayList<ThemaAttribuut> list = new ArrayList<ThemaAttribuut>();
		for (ThemaAttribuut a : rows)
			list.add(copy(a));
		for (ThemaAttribuut a : removed)
			list.add(copy(a));
		return list;
	}

	private static ThemaAttribuut copy(ThemaAttribuut a) {
		return new ThemaAttribuut(a.getName(), a.getUsername(), a.getType(), a.isNullable(), a.getExpression(),
				a.getAttributeValueList(), a.getAllowedValuesProvider(), a.getTypeAttribuut());
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0: return Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.column.name", "Name");
		case 1: return Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.column.title", "Title");
		default: return Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.column.type", "Type");
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		ThemaAttribuut a = rows.get(row);
		return column == 0 ? a.getName() : column == 1 ? a.getUsername() : a.getType();
	}

	/** Name and type only of new attributes; the title of every attribute. */
	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1 || "add".equals(rows.get(row).getTypeAttribuut());
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		ThemaAttribuut a = rows.get(row);
		String text = (value == null) ? "" : value.toString().trim();
		if (column == 0)
			a.setName(text.replace(' ', '_'));
		else if (column == 1)
			a.setUsername(text);
		else
			a.setType(text);
		fireTableRowsUpdated(row, row);
	}
}
