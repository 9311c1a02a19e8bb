package com.torvibex.orbitx.uif.util;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A menu whose popup shows at most a number of items at a time; the mouse wheel scrolls through
 * the others (for long lists such as projects or recent files).
 */
public class JScrollMenu extends JMenu implements MouseWheelListener, PopupMenuListener {

	private static final long serialVersionUID = 1L;

	/** Items shown at a time. */
	private static final int VISIBLE_ITEMS = 15;

	/** Index of the first item shown. */
	private int first = 0;

	/**
	 * @param text the text of the menu
	 */
	public JScrollMenu(String text) {
		super(text);
		JPopupMenu popup = getPopupMenu();
		popup.addMouseWheelListener(this);
		popup.addPopupMenuListener(this);
	}

	/** Show the items of the window [first, first + VISIBLE_ITEMS). */
	private void showWindow() {
		Component[] items = getPopupMenu().getComponents();
		first = Math.max(0, Math.min(first, items.length - VISIBLE_ITEMS));
		for (int i = 0; i < items.length; i++) {
			items[i].setVisible(i >= first && i < first + VISIBLE_ITEMS);
		}
		getPopupMenu().pack();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent event) {
		first += event.getWheelRotation();
		showWindow();
		event.consume();
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		first = 0;
		showWindow();
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		// The window is reset when the menu shows again.
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
		// The window is reset when the menu shows again.
	}
}
