package com.torvibex.tool.ui.plaf;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * A text field showing a gray hint while it is empty and not focused.
 */
public class PlaceholderTextField extends JTextField {

    /** The hint, or null. */
    private String placeholder;

    /**
     * Creates the field.
     *
     * @param columns Number of columns, 0 to size it by its text.
     */
    public PlaceholderTextField(int columns) {
        super(columns);
        // The hint hides on focus, so the whole field is repainted when the focus changes.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    /**
     * Sets the hint shown while the field is empty.
     *
     * @param placeholder The hint, null for none.
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!hasFocus()) {
            OPaintingUtils.paintPlaceholder(g, this, placeholder);
        }
    }
}
