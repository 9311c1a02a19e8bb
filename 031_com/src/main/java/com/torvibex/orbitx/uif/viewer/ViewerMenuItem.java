package com.torvibex.orbitx.uif.viewer;

import javax.swing.JMenuItem;

/**
 * A menu item of the viewer popup menu, with the enabled state it asks for; the viewer also
 * disables it while there is no view position.
 */
public final class ViewerMenuItem {

	private final JMenuItem menuItem;
	private boolean enabled;

	/** Create an item over a menu item. */
	public ViewerMenuItem(JMenuItem menuItem, boolean enabled) {
		this.menuItem = menuItem;
		this.enabled = enabled;
	}

	/** Return the menu item. */
	public JMenuItem getMenuItem() {
		return menuItem;
	}

	/** Determine whether the item asks to be enabled. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Set whether the item asks to be enabled; the menu item follows at once. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		menuItem.setEnabled(enabled);
	}
}
