package com.torvibex.orbitx.uif.viewer.action;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Action used to take the height (Z) under the cursor of a viewer as the reference ground height.
 */
public final class SetReferenceZAction extends ViewerAction implements ActionListener {

	private final ViewingManager viewingManager;
	private final Viewer viewer;
	private final JMenuItem menuItem;

	/** Create the action for a viewer. */
	public SetReferenceZAction(ViewingManager viewingManager, Viewer viewer) {
		this.viewingManager = viewingManager;
		this.viewer = viewer;
		this.menuItem = ViewingManager.getMenuItemReferenceGroundHeight(this);
	}

	@Override
	public JMenuItem getMenuItem() {
		return menuItem;
	}

	/** No button is provided by this action. */
	@Override
	public JButton getButton() {
		return null;
	}

	/** No button is provided by this action. */
	@Override
	public JButton[] getButtons() {
		return new JButton[0];
	}

	/** This action has no button. */
	@Override
	public void addToToolBar(JPanel panelToolBar, int index) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == menuItem) {
			viewingManager.setReferenceGroundHeight(viewer);
		}
	}
}
