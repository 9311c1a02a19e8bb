/*
 * Checks AttributenTabel, the attribute table of the theme wizards. Each test adds theme
 * attributes, edits cells with setValueAt(value, row, column) and reads the result through
 * getAttributes, check and isCellEditable. check returns null when the attributes may be sent and
 * a message otherwise.
 */
package com.torvibex.app.ext.inventory_suite.thema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The attribute table of the theme wizards: which attributes may be edited, the checks before a
 * theme is added or updated, and removed attributes sent to the server as "remove".
 */
class ThemeAttributesTableTest {

	private static ThemaAttribuut ofTheme(String name) {
		// The user name is the lower-case name, the type is string, the attribute is nullable and
		// has no expression, values or provider. It is marked "update", as an attribute that
		// already belongs to a theme.
		return new ThemaAttribuut(name, name.toLowerCase(), RequiredAttributes.ATTRIBUTE_TYPES_STRING, true, null, null, null, "update");
	}

	/** Edit job: a title changed, an attribute removed; the update carries both. */
	@Test
	void editedAttributesGoToTheUpdateWithRemovedOnesMarked() {
		AttributenTabel tabel = new AttributenTabel();
		tabel.add(ofTheme("KIND"));
		tabel.add(ofTheme("HEIGHT"));
		// Column 1 is the title, which may be changed for an existing attribute.
		tabel.setValueAt("Sort", 0, 1);
		// Selecting row 1 and removing it does not drop HEIGHT: it stays in getAttributes and is
		// sent marked "remove".
		tabel.getTable().setRowSelectionInterval(1, 1);
		tabel.removeSelected();

		assertNull(tabel.check(null));
		ArrayList<ThemaAttribuut> update = tabel.getAttributes();
		assertEquals(2, update.size());
		assertEquals("Sort", update.get(0).getUsername());
		assertEquals("update", update.get(0).getTypeAttribuut());
		assertEquals("HEIGHT", update.get(1).getName());
		assertEquals("remove", update.get(1).getTypeAttribuut());
	}

	@Test
	void onlyNewAttributesMayChangeNameAndTypeAndRemovingThemLeavesNoTrace() {
		AttributenTabel tabel = new AttributenTabel();
		tabel.add(ofTheme("KIND"));
		tabel.addNew();
		// An existing attribute keeps its name in column 0 and may only change its title in column
		// 1.
		assertFalse(tabel.isCellEditable(0, 0));
		assertTrue(tabel.isCellEditable(0, 1));
		// A new row may change its name (column 0) and its type (column 2).
		assertTrue(tabel.isCellEditable(1, 0));
		assertTrue(tabel.isCellEditable(1, 2));

		tabel.getTable().setRowSelectionInterval(1, 1);
		// A new attribute that is removed is dropped, because the server never knew it; only KIND
		// is left.
		tabel.removeSelected();
		assertEquals(1, tabel.getAttributes().size());
	}

	@Test
	void checksRefuseEmptyDoubleAndRequiredNames() {
		AttributenTabel tabel = new AttributenTabel();
		tabel.add(ofTheme("KIND"));
		tabel.add(ofTheme("SIZE"));
		// "kind" clashes with KIND when case is ignored, so check returns a message.
		tabel.setValueAt("kind", 1, 0);
		assertNotNull(tabel.check(null));

		// A name of only spaces counts as empty.
		tabel.setValueAt(" ", 1, 0);
		assertNotNull(tabel.check(null));

		// A required attribute name may not be used.
		tabel.setValueAt(RequiredAttributes.OG_OBJ_ID, 1, 0);
		assertNotNull(tabel.check(null));

		/* Spaces in a name become underscores. */
		tabel.setValueAt("tree size", 1, 0);
		assertEquals("tree_size", tabel.getValueAt(1, 0));
		assertNull(tabel.check(null));
	}
}
