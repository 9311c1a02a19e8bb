package com.torvibex.orbitx.uif.ground_height;

import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog to edit the reference ground height of the views.
 */
public class GroundHeightPanel {

	/**
	 * Ask the user for a new reference ground height.
	 *
	 * @param groundHeight the current ground height, shown first
	 * @return the new ground height, or -1 when the dialog was cancelled (the caller treats -1 as
	 *         no change)
	 */
	public static double editGroundHeight(double groundHeight) {
		ONumericTextField field = OrbitComponents.createNumericTextField(Double.isNaN(groundHeight) ? 0.0 : groundHeight, 6, 3);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.ground_height.label", "Ground height (m)")), BorderLayout.WEST);
		panel.add(field, BorderLayout.CENTER);

		int answer = JOptionPane.showConfirmDialog(null, panel, Settings.getLanguage("uif.ground_height.title", "Ground Height"),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) return -1;
		return field.getValue();
	}
}
