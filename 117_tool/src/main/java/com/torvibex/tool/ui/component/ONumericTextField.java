package com.torvibex.tool.ui.component;

import com.torvibex.tool.ui.plaf.OTextFieldUI;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that accepts only a number. Values are shown with a '.' decimal separator and at
 * most the given number of decimals; a ',' typed as separator is read as '.'.
 */
public class ONumericTextField extends JTextField {

    /** Text that is a number, or the start of one while it is being typed. */
    private static final Pattern PARTIAL_NUMBER =
            Pattern.compile("[-+]?\\d*([.,]\\d*)?([eE][-+]?\\d*)?");

    /** Format of the values shown. */
    private final DecimalFormat format;
    /** The last value set or read from the text. */
    private double value;

    /**
     * Creates the field.
     *
     * @param value                 The first value.
     * @param maximumIntegerDigits  Integer digits the field is sized for.
     * @param maximumFractionDigits Most decimals shown, and decimals the field is sized for.
     */
    public ONumericTextField(double value, int maximumIntegerDigits, int maximumFractionDigits) {
        super(maximumIntegerDigits + (maximumFractionDigits > 0 ? maximumFractionDigits + 1 : 0));
        setUI(new OTextFieldUI());
        this.format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        this.format.setMaximumFractionDigits(maximumFractionDigits);
        this.format.setGroupingUsed(false);
        ((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter());
        setValue(value);
    }

    /**
     * Shows a value.
     *
     * @param value The value.
     */
    public void setValue(double value) {
        this.value = value;
        setText(format.format(value));
    }

    /**
     * @return The value of the text, or the last valid value when the text is not a number.
     */
    public double getValue() {
        String text = getText();
        if (text != null) {
            try {
                value = Double.parseDouble(text.trim().replace(',', '.'));
            } catch (NumberFormatException ex) {
                // Empty or unfinished text: the last valid value stands.
            }
        }
        return value;
    }

    /**
     * @return The value, as getValue.
     */
    public double getDouble() {
        return getValue();
    }

    /**
     * @return The value as a float.
     */
    public float getFloat() {
        return (float) getValue();
    }

    /**
     * @return The value rounded to the nearest integer.
     */
    public int getInteger() {
        return (int) Math.round(getValue());
    }

    /**
     * @return The value rounded to the nearest integer.
     */
    public Integer getIntegerValue() {
        return Integer.valueOf(getInteger());
    }

    /**
     * Refuses any change that would leave text which cannot become a number.
     */
    private static class NumberFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                throws BadLocationException {
            replace(fb, offset, 0, text, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            String current = fb.getDocument().getText(0, fb.getDocument().getLength());
            String result = current.substring(0, offset) + (text == null ? "" : text)
                    + current.substring(offset + length);
            if (PARTIAL_NUMBER.matcher(result.trim()).matches()) {
                fb.replace(offset, length, text, attrs);
            }
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            replace(fb, offset, length, "", null);
        }
    }
}
