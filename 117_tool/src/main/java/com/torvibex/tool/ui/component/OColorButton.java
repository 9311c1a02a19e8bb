package com.torvibex.tool.ui.component;

import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.plaf.ORoundButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button showing a color; clicking it opens a color chooser and reports the color chosen.
 */
public class OColorButton implements ActionListener {

    /**
     * Told when the user picks a new color.
     */
    public static interface EditListener {

        /**
         * Called after the user chose a color.
         *
         * @param button The color button.
         * @param color  The new color.
         */
        void colorChanged(OColorButton button, Color color);
    }

    /** Space in pixels between the button edge and the color. */
    private static final int INSET = 4;

    /** The listener, or null. */
    private final EditListener listener;
    /** The button. */
    private final JButton button;
    /** The color shown. */
    private Color color;

    /**
     * Creates the button.
     *
     * @param listener The listener told about new colors, or null.
     * @param color    The first color.
     */
    public OColorButton(EditListener listener, Color color) {
        this(listener, color, null);
    }

    /**
     * Creates the button.
     *
     * @param listener The listener told about new colors, or null.
     * @param color    The first color.
     * @param toolTip  The tool tip, or null.
     */
    public OColorButton(EditListener listener, Color color, String toolTip) {
        this.listener = listener;
        this.color = color;
        this.button = new JButton() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintColor(g, this);
            }
        };
        this.button.setUI(new ORoundButtonUI());
        this.button.setPreferredSize(new Dimension(24, 18));
        this.button.setFocusable(false);
        if (toolTip != null) {
            this.button.setToolTipText(toolTip);
        }
        this.button.addActionListener(this);
    }

    /**
     * @return The button, to be placed in a container.
     */
    public JButton getComponent() {
        return button;
    }

    /**
     * @return The color shown.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Shows another color; the listener is not told.
     *
     * @param color The color.
     */
    public void setColor(Color color) {
        this.color = color;
        button.repaint();
    }

    /**
     * Enables or disables the button.
     */
    public void enabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    /**
     * Opens the color chooser and reports the color chosen.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Color chosen = JColorChooser.showDialog(button, OrbitNaming.getTextChooseColor(), color);
        if (chosen == null) {
            return;
        }
        setColor(chosen);
        if (listener != null) {
            listener.colorChanged(this, chosen);
        }
    }

    /**
     * Paints the color inside the button, faded when disabled.
     */
    private void paintColor(Graphics g, JButton b) {
        if (color == null) {
            return;
        }
        int w = b.getWidth() - 2 * INSET;
        int h = b.getHeight() - 2 * INSET;
        if (w <= 0 || h <= 0) {
            return;
        }
        Color shown = b.isEnabled() ? color
                : new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 3);
        g.setColor(shown);
        g.fillRect(INSET, INSET, w, h);
        g.setColor(b.isEnabled() ? OrbitColor.GRAY_2 : OrbitColor.GRAY_4);
        g.drawRect(INSET, INSET, w - 1, h - 1);
    }
}
