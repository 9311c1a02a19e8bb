package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Dialogs asking the user for a value.
 */
public final class InputDialog {

	/**
	 * Checks a value typed by the user.
	 */
	public interface InputValidator {

		/**
		 * @param object the value typed
		 * @return true if the value is accepted
		 */
		boolean validateInput(Object object);

		/**
		 * @return the text shown when a value is refused
		 */
		String getStandardExplanation();
	}

	/** Parent of the dialogs. */
	private static JFrame defaultFrame = null;

	private InputDialog() {
	}

	/**
	 * @param frame the parent of the dialogs
	 */
	public static void setDefaultFrame(JFrame frame) {
		defaultFrame = frame;
	}

	/**
	 * Ask a text until it is accepted or the user cancels.
	 *
	 * @param title the title of the dialog
	 * @param message the question
	 * @param initialValue the value shown first (may be null)
	 * @param notEmpty true if an empty text is refused
	 * @param validator checks the text (may be null)
	 * @return the text, or null if the user cancelled
	 */
	public static Object showSimpleInput(String title, String message, Object initialValue, boolean notEmpty,
			InputValidator validator) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		Object value = initialValue;
		while (true) {
			value = JOptionPane.showInputDialog(defaultFrame, message, title, JOptionPane.QUESTION_MESSAGE, null,
					null, value);
			if (value == null) {
				return null;
			}
			if (notEmpty && value.toString().trim().length() == 0) {
				MessageDialog.showWarningDialog(defaultFrame,
						Settings.getLanguage("uif.inputdialog.empty", "Please give a value."), title);
				continue;
			}
			if (validator != null && !validator.validateInput(value)) {
				MessageDialog.showWarningDialog(defaultFrame, validator.getStandardExplanation(), title);
				continue;
			}
			return value;
		}
	}
}
