package com.torvibex.orbitx.uif.util.progress;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A modal dialog with a text, a progress bar and a cancel button, for work done in another
 * thread: {@link #show()} blocks until the work calls {@link #hide()} or the user cancels.
 */
public class SimpleProgressDialog {

	private final ToolProgressBar progressBar = new ToolProgressBar();
	private final JDialog dialog;
	/** True once hidden (also when hidden before shown). */
	private boolean hidden = false;
	/** True when the user cancelled. */
	private volatile boolean cancelled = false;

	/**
	 * Create the dialog (not shown).
	 *
	 * @param parent component over which the dialog is shown
	 * @param title the title
	 * @param text the text above the progress bar
	 */
	public SimpleProgressDialog(Component parent, String title, String text) {
		JButton cancelButton = OrbitComponents.createButton(Settings.getLanguage("tool.dialog.cancel", "Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				progressBar.cancel();
				hide();
			}
		});
		JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		buttonPanel.add(cancelButton);

		JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f).setExtraBorder(10));
		panel.add(OrbitComponents.createLabel(text), VerticalLayout.place(0, true));
		panel.add(progressBar.getComponent(), VerticalLayout.place(5, true));
		panel.add(buttonPanel, VerticalLayout.place(5, true));

		dialog = MessageDialog.createDialog(parent, title, true, panel);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Hidden while it was opening: close at once.
				if (isHidden()) {
					dialog.dispose();
				}
			}
		});
	}

	/**
	 * @return the progress bar, whose monitor the work reports to
	 */
	public ToolProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Show the dialog and wait until it is hidden.
	 *
	 * @return true if the user cancelled
	 */
	public boolean show() {
		if (!isHidden()) {
			dialog.setVisible(true);
		}
		return cancelled;
	}

	/**
	 * Hide the dialog (from any thread); {@link #show()} then returns.
	 */
	public void hide() {
		synchronized (this) {
			hidden = true;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dialog.dispose();
			}
		});
	}

	private synchronized boolean isHidden() {
		return hidden;
	}
}
