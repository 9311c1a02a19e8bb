package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A window showing the component of a {@link Content}. Without parent it is a frame of its own,
 * else a dialog owned by the parent's window. Closing it hides it, so it can be shown again.
 */
public class ComponentWindow {

	/**
	 * What a component window shows.
	 */
	public interface Content {

		/**
		 * The content was put in a window.
		 *
		 * @param window the window
		 */
		void addedToWindow(ComponentWindow window);

		/**
		 * @return the window holding the content (null before {@link #addedToWindow})
		 */
		ComponentWindow getComponentWindow();

		/**
		 * @return the component shown in the window
		 */
		JComponent getWindowComponent();

		/**
		 * @return the cursor of the window, or null for the default
		 */
		Cursor getWindowCursor();

		/**
		 * @return the title of the window
		 */
		String getWindowTitle();
	}

	/**
	 * A content made of a title and a component.
	 */
	public static class SimpleContent implements Content {
		private final String title;
		private final JComponent component;
		private ComponentWindow window;

		/**
		 * @param title the title of the window
		 * @param component the component shown
		 */
		public SimpleContent(String title, JComponent component) {
			this.title = title;
			this.component = component;
		}

		@Override
		public void addedToWindow(ComponentWindow window) {
			this.window = window;
		}

		@Override
		public ComponentWindow getComponentWindow() {
			return window;
		}

		@Override
		public JComponent getWindowComponent() {
			return component;
		}

		@Override
		public Cursor getWindowCursor() {
			return null;
		}

		@Override
		public String getWindowTitle() {
			return title;
		}
	}

	private final Content content;
	private final Window window;

	/**
	 * Create a frame showing a content (not shown).
	 *
	 * @param content the content
	 */
	public ComponentWindow(Content content) {
		this(null, null, content, false);
	}

	/**
	 * Create a frame showing a content (not shown).
	 *
	 * @param content the content
	 * @param title the title (null or empty for the content's title)
	 */
	public ComponentWindow(Content content, String title) {
		this(null, title, content, false);
	}

	/**
	 * Create a window showing a content (not shown).
	 *
	 * @param parent component in the owning window (null for a frame of its own)
	 * @param title the title (null or empty for the content's title)
	 * @param content the content
	 * @param modal true if the window blocks the application while shown
	 */
	public ComponentWindow(Component parent, String title, Content content, boolean modal) {
		this.content = content;
		String windowTitle = (title != null && title.length() > 0) ? title : content.getWindowTitle();
		Window owner = (parent == null) ? null
				: (parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);

		/* A frame of its own, or a dialog of the owner (of the application frame when modal). */
		if (owner == null && !modal) {
			JFrame frame = OrbitComponents.createFrame(windowTitle);
			if (MessageDialog.getDefaultFrameIcon() != null) {
				frame.setIconImage(MessageDialog.getDefaultFrameIcon());
			}
			frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			window = frame;
		} else {
			JDialog dialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Plain,
					(owner != null) ? owner : MessageDialog.getDefaultFrame(), windowTitle,
					modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
			dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			window = dialog;
		}

		RootPaneContainer container = (RootPaneContainer) window;
		container.getContentPane().setLayout(new BorderLayout());
		container.getContentPane().add(content.getWindowComponent(), BorderLayout.CENTER);
		Cursor cursor = content.getWindowCursor();
		if (cursor != null) {
			window.setCursor(cursor);
		}
		window.pack();
		window.setLocationRelativeTo((owner != null) ? owner : MessageDialog.getDefaultFrame());

		content.addedToWindow(this);
	}

	/**
	 * @return the window (a JFrame or a JDialog)
	 */
	public Window getWindow() {
		return window;
	}

	/**
	 * @return the content shown
	 */
	public Content getContent() {
		return content;
	}

	/**
	 * @param title the new title of the window
	 */
	public void setWindowTitle(String title) {
		if (window instanceof Frame) {
			((Frame) window).setTitle(title);
		} else if (window instanceof Dialog) {
			((Dialog) window).setTitle(title);
		}
	}

	/**
	 * Shows or hides the window.
	 * @param visible true to show it
	 */
	public void setVisible(boolean visible) {
		window.setVisible(visible);
	}

	/**
	 * Sets the size of the window.
	 * @param width the width
	 * @param height the height
	 */
	public void setSize(int width, int height) {
		window.setSize(width, height);
	}
}
