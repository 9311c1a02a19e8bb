package com.torvibex.orbitx.uif.util;

import com.torvibex.orbitx.uif.legendeditor.editors.WindowableEditor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The content of a {@link ComponentWindow} made of a component and a row of buttons. The
 * buttons are given by code: 0 OK, 1 Cancel, 2 Yes, 3 No, 4 Apply. OK, Cancel, Yes and No hide
 * the window, Apply keeps it open; a {@link ButtonListener} is told first and may keep the window
 * as it is.
 */
public final class ButtonWindow implements ComponentWindow.Content, ActionListener {

	/**
	 * Told when a button of the window is pressed.
	 */
	public interface ButtonListener {

		/**
		 * A button was pressed.
		 *
		 * @param window the button window
		 * @param button the code of the button
		 * @return true to go on (hide the window, except for Apply), false to leave it as it is
		 */
		boolean buttonPressed(ButtonWindow window, int button);
	}

	/** Codes of the buttons. */
	private static final int CANCEL = 1;
	private static final int APPLY = 4;

	/** Labels of the buttons, by code. */
	private static final String[] LABELS = {
			Settings.getLanguage("tool.dialog.ok", "OK"),
			Settings.getLanguage("tool.dialog.cancel", "Cancel"),
			Settings.getLanguage("tool.dialog.yes", "Yes"),
			Settings.getLanguage("tool.dialog.no", "No"),
			Settings.getLanguage("tool.dialog.apply", "Apply") };

	private final String title;
	private final ButtonListener listener;
	private final JPanel panel;
	private final JButton[] buttons;
	private final int[] codes;
	private ComponentWindow componentWindow;
	/** The last button pressed (Cancel when the window was closed). */
	private int pressed = CANCEL;

	private ButtonWindow(JComponent component, String title, int[] codes, ButtonListener listener) {
		this.title = title;
		this.listener = listener;
		this.codes = (codes != null) ? codes : new int[0];

		JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
		buttons = new JButton[this.codes.length];
		for (int i = 0; i < this.codes.length; i++) {
			buttons[i] = OrbitComponents.createButton(LABELS[this.codes[i]]);
			buttons[i].addActionListener(this);
			buttonPanel.add(buttons[i]);
		}
		panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(component, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Create a window showing a component with buttons (not shown).
	 *
	 * @param owner component in the owning window (null for a frame of its own)
	 * @param component the component
	 * @param title the title
	 * @param buttons the codes of the buttons
	 * @param listener told when a button is pressed (may be null)
	 * @param modal true if the window blocks the application while shown
	 * @return the window
	 */
	public static ComponentWindow addButtons(Component owner, JComponent component, String title, int[] buttons,
			ButtonListener listener, boolean modal) {
		ButtonWindow content = new ButtonWindow(component, title, buttons, listener);
		return new ComponentWindow(owner, title, content, modal);
	}

	/**
	 * Show an editor in a modal window with buttons and wait until it is hidden.
	 *
	 * @param anchor the component the window is shown over
	 * @param title the title (null for the editor's title)
	 * @param editor the editor
	 * @param buttons the codes of the buttons
	 * @param listener told when a button is pressed (may be null)
	 * @return the code of the last button pressed (Cancel when the window was closed)
	 */
	public static int show(JComponent anchor, String title, WindowableEditor editor, int[] buttons,
			ButtonListener listener) {
		String windowTitle = (title != null) ? title : editor.getWindowTitle();
		ButtonWindow content = new ButtonWindow(editor.getWindowComponent(), windowTitle, buttons, listener);
		ComponentWindow window = new ComponentWindow(anchor, windowTitle, content, true);
		window.getWindow().setLocationRelativeTo(anchor);
		window.getWindow().setVisible(true);
		window.getWindow().dispose();
		return content.pressed;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		for (int i = 0; i < buttons.length; i++) {
			if (event.getSource() != buttons[i]) {
				continue;
			}
			pressed = codes[i];
			boolean goOn = (listener == null) || listener.buttonPressed(this, pressed);
			if (goOn && pressed != APPLY && componentWindow != null) {
				componentWindow.getWindow().setVisible(false);
			}
		}
	}

	@Override
	public void addedToWindow(ComponentWindow window) {
		this.componentWindow = window;
	}

	@Override
	public ComponentWindow getComponentWindow() {
		return componentWindow;
	}

	@Override
	public JComponent getWindowComponent() {
		return panel;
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
