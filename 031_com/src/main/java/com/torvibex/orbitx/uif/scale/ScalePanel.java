package com.torvibex.orbitx.uif.scale;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog to choose the scale of a map view. The scales are given by their denominator; the user
 * picks one of the proposed scales or types one, as "1:5000" or "5000".
 */
public class ScalePanel {
	/** Prefix shown before each denominator. */
	private static final String PREFIX = "1:";

	/**
	 * Ask the user for a new scale.
	 *
	 * @param scales the proposed scale denominators, as text
	 * @param scale the current scale denominator, shown first
	 * @return the chosen scale denominator, or -1 when the dialog was cancelled or the text is not
	 *         a positive number
	 */
	public static double editScale(String[] scales, double scale) {
		JComboBox<String> combo = new JComboBox<String>();
		combo.setEditable(true);
		if (scales != null) {
			for (String s : scales) combo.addItem(PREFIX + s.trim());
		}
		combo.setSelectedItem(PREFIX + Numbers.doubleToString(scale, 0));

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.scale.label", "Scale")), BorderLayout.WEST);
		panel.add(combo, BorderLayout.CENTER);

		int answer = JOptionPane.showConfirmDialog(null, panel, Settings.getLanguage("uif.scale.title", "Map Scale"),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) return -1;

		Object selected = combo.getEditor().getItem();
		double denominator = parseScale((selected == null) ? null : selected.toString());
		if (denominator <= 0.0) {
			Message.printWarning("ScalePanel", "Not a valid scale: " + selected);
			return -1;
		}
		return denominator;
	}

	/** Parse "1:5000", "1 : 5000" or "5000" to 5000; -1 if it is not a number. */
	private static double parseScale(String text) {
		if (text == null) return -1;
		String s = text.trim();
		int colon = s.indexOf(':');
		if (colon >= 0) {
			double numerator = Numbers.getDouble(s.substring(0, colon).trim(), -1.0);
			double denominator = Numbers.getDouble(s.substring(colon + 1).trim(), -1.0);
			if ((numerator <= 0.0) || (denominator <= 0.0)) return -1;
			return denominator / numerator;
		}
		return Numbers.getDouble(s, -1.0);
	}
}
