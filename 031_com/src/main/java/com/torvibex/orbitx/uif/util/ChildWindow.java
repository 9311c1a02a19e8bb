package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.dialog.MessageDialog;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * A window owned by the application frame, for tools that stay open beside the map (it stays
 * above its frame and is hidden, not disposed, when closed).
 */
public class ChildWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Create the window (not shown).
	 *
	 * @param owner the frame owning the window (null for the application frame)
	 * @param title the title
	 */
	public ChildWindow(Frame owner, String title) {
		super((owner != null) ? owner : MessageDialog.getDefaultFrame(), title, false);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	/**
	 * Shows the window; the first time it is sized to its content and centred on its frame.
	 */
	@Override
	@Deprecated
	public void show() {
		/* Size. */
		if (getWidth() == 0 && getHeight() == 0) {
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.show();
	}
}
