/*
 * Checks how an InventarisatieModel, built from a theme's attribute set, a hidden-column name and
 * column widths, drives InventarisatieTableModel and UpdateTableModel, and how a ThemaAttribuut is
 * rebuilt from the DataObject it produces. The table columns cover every attribute in set order,
 * and the visible-column list and widths are kept apart from them. Each test builds its own
 * models, so the tests share no state.
 */
package com.torvibex.app.ext.inventory_suite.panels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The search table of the inventory suite: the columns of a theme, hidden columns and widths,
 * records found, and the data table of the shown object.
 */
class InventarisatieSearchTest {

	/**
	 * Three attributes in a fixed order: the required object id at index 0 (type 4), HEIGHT at 1
	 * (type 7) and KIND at 2 (type 8). Only the last two get user names. The tests use these
	 * indices and type numbers to tell which attribute a column maps to.
	 */
	private static AttributeSetDefinition themeAttributes() {
		AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
		set.add(new AttributeDefinition(RequiredAttributes.OG_OBJ_ID, null, 4, null));
		set.add(new AttributeDefinition("HEIGHT", null, 7, null).setUserName("Height"));
		set.add(new AttributeDefinition("KIND", null, 8, null).setUserName("Kind"));
		return set;
	}

	/** Search job: the records found for a theme are shown in the theme's columns, hidden ones left out. */
	@Test
	void recordsFoundShowInTheVisibleColumnsOfTheTheme() {
		// "height" names the column to hide and is matched to HEIGHT in spite of the case. The two
		// widths are for the two columns left visible.
		InventarisatieModel model = new InventarisatieModel("trees", themeAttributes(), "height", new Integer[] {40, 120});
		InventarisatieTableModel table = new InventarisatieTableModel(model);
		table.setInventarisaties(Arrays.asList(new Inventarisatie(model, new Object[] {7, 4.5, "oak"}),
				new Inventarisatie(model, new Object[] {8})));

		// Column names are the attribute names in set order, not the user names.
		assertArrayEquals(new String[] {RequiredAttributes.OG_OBJ_ID, "HEIGHT", "KIND"}, model.getKolomNamen());
		// Visible columns are indices into all columns. Hiding HEIGHT at index 1 leaves 0 and 2.
		assertArrayEquals(new int[] {0, 2}, table.getVisibleColumns());
		// Widths follow the visible columns in order: 40 for the object id and 120 for KIND.
		assertArrayEquals(new int[] {40, 120}, table.getLengthColumns());
		// The header shows the user name, and column index 2 counts the hidden column too.
		assertEquals("Kind", table.getColumnName(2));
		assertEquals(2, table.getRowCount());
		// Row 0, column 2 is the third value of the first record.
		assertEquals("oak", table.getValueAt(0, 2));
		/* A short record is filled with null; fields are found case-insensitively. */
		assertNull(table.getSelectedInventarisatie(1).getField("kind"));
		// The required name in lower case still finds the id 7 of the first record.
		assertEquals(7, table.getSelectedInventarisatie(0).getField(RequiredAttributes.OG_OBJ_ID.toLowerCase()));
		// Column 1 is HEIGHT, known by its type 7 from themeAttributes.
		assertEquals(7, table.getAttributeForColumn(1).getType());

		// A null list clears the records instead of failing.
		table.setInventarisaties(null);
		assertEquals(0, table.getRowCount());
	}

	@Test
	void anEmptyModelHasNoColumnsAndWidthsDefaultToZero() {
		// A table model without a model reports zero columns and an empty visible-column array.
		InventarisatieTableModel empty = new InventarisatieTableModel(null);
		assertEquals(0, empty.getColumnCount());
		assertEquals(0, empty.getVisibleColumns().length);

		// With no hidden name and no widths, all three columns stay visible and each width is 0.
		InventarisatieModel noWidths = new InventarisatieModel("trees", themeAttributes(), null, null);
		assertArrayEquals(new int[] {0, 0, 0}, noWidths.getVisibleColumnWidths());
		assertEquals(-1, noWidths.indexOf("missing"));
	}

	/** Only values of plain attributes may be edited: not the labels, required or computed attributes. */
	@Test
	void onlyPlainAttributeValuesAreEditable() {
		// Index 1 is HEIGHT; giving it an expression makes it a computed attribute, which may not
		// be edited.
		AttributeSetDefinition set = themeAttributes();
		set.get(1).setExpression("now");
		// Rows hold the user name in column 0 and the value in column 1, and the set is used to
		// find each row's attribute.
		UpdateTableModel model = new UpdateTableModel(null, new String[] {"Field", "Value"}, set);
		model.addRow(new Object[] {RequiredAttributes.OG_OBJ_ID, "7"});
		model.addRow(new Object[] {"Height", "4.5"});
		model.addRow(new Object[] {"Kind", "oak"});

		// Column 0 holds labels and is never editable, not even for the plain row 2.
		assertFalse(model.isCellEditable(2, 0));
		// Row 0 is the required object id.
		assertFalse(model.isCellEditable(0, 1));
		// Row 1 is HEIGHT, computed because of the expression set above.
		assertFalse(model.isCellEditable(1, 1));
		assertTrue(model.isCellEditable(2, 1));
		// Without an attribute set, no value cell is editable.
		assertFalse(new UpdateTableModel(null, new String[] {"Field", "Value"}, null).isCellEditable(0, 1));
	}

	/** A theme attribute travels to the server and back; the run-time value provider stays behind. */
	@Test
	void themeAttributeSurvivesTheServerMessage() {
		// Two values paired with two display texts; after the round trip only the size, 2, is
		// checked.
		AttributeValueList values = AttributeValueList.create(new Object[] {"a", "b"}, new String[] {"A", "B"});
		// The lambda is the run-time value provider; it cannot be carried in the message, and the
		// receiver gets null for it.
		ThemaAttribuut sent = new ThemaAttribuut("KIND", "Kind", RequiredAttributes.ATTRIBUTE_TYPES_STRING, false,
				"upper", values, (m, s, a, o, as) -> values, "update");
		// The DataObject is what travels to the server; the constructor that takes it rebuilds the
		// attribute on the other side.
		DataObject message = sent.getDataObject();
		ThemaAttribuut received = new ThemaAttribuut(message);

		assertEquals("KIND", received.getName());
		assertEquals("Kind", received.getUsername());
		assertEquals(RequiredAttributes.ATTRIBUTE_TYPES_STRING, received.getType());
		assertFalse(received.isNullable());
		assertEquals("upper", received.getExpression());
		assertEquals(2, received.getAttributeValueList().size());
		assertNull(received.getAllowedValuesProvider());
		assertEquals("update", received.getTypeAttribuut());
	}
}
