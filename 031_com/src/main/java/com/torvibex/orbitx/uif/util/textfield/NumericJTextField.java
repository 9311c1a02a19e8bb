package com.torvibex.orbitx.uif.util.textfield;

import com.torvibex.tool.ui.plaf.OTextFieldUI;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that accepts only numbers of a type: 1 integer, 2 short, 5 long (whole numbers),
 * 3 float, 4 double, 6 decimal (numbers with decimals). A ',' typed as separator is read as '.'.
 */
public class NumericJTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	/** Text that is a whole number, or the start of one. */
	private static final Pattern PARTIAL_WHOLE = Pattern.compile("[-+]?\\d*");
	/** Text that is a number, or the start of one. */
	private static final Pattern PARTIAL_NUMBER = Pattern.compile("[-+]?\\d*([.,]\\d*)?([eE][-+]?\\d*)?");

	/** True for the whole number types. */
	private final boolean whole;
	/** The last value set or read from the text. */
	private double value;

	/**
	 * Create the field.
	 *
	 * @param value the first value
	 * @param type the number type (1 integer, 2 short, 3 float, 4 double, 5 long, 6 decimal)
	 * @param columns the width of the field in characters (0 for the default)
	 */
	public NumericJTextField(double value, int type, int columns) {
		super();
		this.whole = (type == 1 || type == 2 || type == 5);
		if (columns > 0) {
			setColumns(columns);
		}
		setUI(new OTextFieldUI());
		((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter());
		setValue(value);
	}

	/**
	 * Show a value (rounded for the whole number types).
	 *
	 * @param value the value
	 */
	public void setValue(double value) {
		this.value = whole ? Math.rint(value) : value;
		if (whole) {
			setText(Long.toString((long) this.value));
		} else if (Double.isNaN(this.value) || Double.isInfinite(this.value)) {
			setText("");
		} else {
			setText(BigDecimal.valueOf(this.value).stripTrailingZeros().toPlainString());
		}
	}

	/**
	 * @return the value of the text, or the last valid value when the text is not a number
	 */
	public double getValue() {
		String text = getText().trim().replace(',', '.');
		try {
			double parsed = Double.parseDouble(text);
			value = whole ? Math.rint(parsed) : parsed;
		} catch (NumberFormatException e) {
			// The text is empty or not complete: the last valid value stays.
		}
		return value;
	}

	/**
	 * Lets through only the edits that leave a number (or the start of one).
	 */
	private final class NumberFilter extends DocumentFilter {

		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {
			replace(fb, offset, 0, text, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			String current = fb.getDocument().getText(0, fb.getDocument().getLength());
			String next = current.substring(0, offset) + (text == null ? "" : text)
					+ current.substring(offset + length);
			if (accepts(next)) {
				fb.replace(offset, length, text, attrs);
			}
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			String current = fb.getDocument().getText(0, fb.getDocument().getLength());
			if (accepts(current.substring(0, offset) + current.substring(offset + length))) {
				fb.remove(offset, length);
			}
		}

		private boolean accepts(String text) {
			return (whole ? PARTIAL_WHOLE : PARTIAL_NUMBER).matcher(text.trim()).matches();
		}
	}
}
