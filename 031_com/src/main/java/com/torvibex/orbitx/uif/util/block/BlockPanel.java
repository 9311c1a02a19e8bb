package com.torvibex.orbitx.uif.util.block;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A titled block of the side bar holding a panel.
 */
public class BlockPanel {

	private final JPanel panel;

	/**
	 * @param title the title of the block
	 * @param content the panel in the block
	 */
	public BlockPanel(String title, JPanel content) {
		panel = OrbitLookAndFeel.createSideBarTitledPanel(title, new JComponent[] { content });
	}

	/**
	 * @return the block
	 */
	public JPanel getPanel() {
		return panel;
	}
}
