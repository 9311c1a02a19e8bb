package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.stappen.Attribuut;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The columns of the inventory-objects of a theme: every attribute of its attribute set, which of
 * them are hidden in the search table and the widths of the shown ones. A record row holds the
 * values in the order of {@link #getKolomNamen()}.
 */
public class InventarisatieModel {

	private final String theme;
	private final Attribuut[] attributen;
	private final boolean[] hidden;
	private final Integer[] columnWidths;

	/**
	 * Creates the model; all arguments null gives a model without columns.
	 * @param theme			the theme
	 * @param attributeSet	the attribute set of the theme's data set, or null
	 * @param notShowing	comma-separated names of the attributes hidden in the table, or null
	 * @param columnWidths	widths of the shown columns in order, or null
	 */
	public InventarisatieModel(String theme, AttributeSetDefinition attributeSet, String notShowing, Integer[] columnWidths) {
		this.theme = theme;
		this.columnWidths = columnWidths;

		/* The hidden names, compared case-insensitively. */
		ArrayList<String> hiddenNames = new ArrayList<String>();
		if (notShowing != null) {
			StringTokenizer st = new StringTokenizer(notShowing, ",");
			while (st.hasMoreTokens())
				hiddenNames.add(st.nextToken().trim().toLowerCase());
		}

		/* One column per attribute of the set. */
		int count = (attributeSet == null) ? 0 : attributeSet.size();
		this.attributen = new Attribuut[count];
		this.hidden = new boolean[count];
		for (int i = 0; i < count; i++) {
			AttributeDefinition def = attributeSet.get(i);
			String title = def.getUserName();
			if (title == null || title.length() == 0)
				title = def.getName();
			attributen[i] = new Attribuut(def.getName(), title, def.getType());
			hidden[i] = hiddenNames.contains(def.getName().toLowerCase());
		}
	}

	/** @return the theme, or null for the empty model */
	public String getTheme() {
		return theme;
	}

	/** @return the number of columns */
	public int getKolomCount() {
		return attributen.length;
	}

	/** @return the attribute names in column order */
	public String[] getKolomNamen() {
		String[] names = new String[attributen.length];
		for (int i = 0; i < attributen.length; i++)
			names[i] = attributen[i].getNaam();
		return names;
	}

	/** @return the titles (user names) in column order */
	public String[] getKolomTitels() {
		String[] titles = new String[attributen.length];
		for (int i = 0; i < attributen.length; i++)
			titles[i] = attributen[i].getTitel();
		return titles;
	}

	/**
	 * @param column a column
	 * @return the attribute of the column
	 */
	public Attribuut getAttribuut(int column) {
		return attributen[column];
	}

	/**
	 * Finds the column of an attribute name, case-insensitively.
	 * @param name the attribute name
	 * @return the column, or -1
	 */
	public int indexOf(String name) {
		for (int i = 0; i < attributen.length; i++) {
			if (attributen[i].getNaam().equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	/**
	 * @param column a column
	 * @return true when the column is hidden in the search table
	 */
	public boolean isHidden(int column) {
		return hidden[column];
	}

	/** @return the columns shown in the search table, in order */
	public int[] getVisibleColumns() {
		int n = 0;
		for (int i = 0; i < hidden.length; i++)
			if (!hidden[i]) n++;
		int[] visible = new int[n];
		n = 0;
		for (int i = 0; i < hidden.length; i++)
			if (!hidden[i]) visible[n++] = i;
		return visible;
	}

	/**
	 * @return the width of each shown column, in order; 0 where the theme gives none
	 */
	public int[] getVisibleColumnWidths() {
		int[] visible = getVisibleColumns();
		int[] widths = new int[visible.length];
		for (int i = 0; i < visible.length; i++) {
			if (columnWidths != null && i < columnWidths.length && columnWidths[i] != null)
				widths[i] = columnWidths[i].intValue();
		}
		return widths;
	}
}
