package com.torvibex.orbitx.uif.viewer.action;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * An action on a viewer, offered as a menu item and as tool bar buttons.
 */
public abstract class ViewerAction {

	/** Return the menu item of the action, or null if it has none. */
	public abstract JMenuItem getMenuItem();

	/** Return the main button of the action, or null if it has none. */
	public abstract JButton getButton();

	/** Return all buttons of the action (may be empty). */
	public abstract JButton[] getButtons();

	/** Add the buttons of the action to a tool bar panel, at an index. */
	public abstract void addToToolBar(JPanel panelToolBar, int index);
}
