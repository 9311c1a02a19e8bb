package com.torvibex.orbitx.uif.symbolpicker;

import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolRenderer;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * A button showing a symbol of a symbol library; its tool tip is the symbol name.
 */
public final class SymbolButton extends JButton {

    private static final long serialVersionUID = 1L;

    /** The share of the button the symbol takes when it is not drawn over the full extent */
    private static final double MARGIN_FACTOR = 0.7;

    private final Symbol symbol;
    private final boolean fullExtent;

    /**
     * @param symbol the symbol shown
     * @param size the size of the button
     * @param fullExtent true to draw the symbol over the whole button, false to keep a margin
     */
    public SymbolButton(Symbol symbol, Dimension size, boolean fullExtent) {
        this.symbol = symbol;
        this.fullExtent = fullExtent;
        setPreferredSize(size);
        setMinimumSize(size);
        setMargin(new Insets(0, 0, 0, 0));
        setToolTipText(symbol.getName());
        setFocusPainted(false);
    }

    /** Get the symbol shown. */
    public Symbol getSymbol() {
        return symbol;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        int height = getHeight() - insets.top - insets.bottom;
        if (width <= 0 || height <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double size = Math.min(width, height) * (fullExtent ? 1.0 : MARGIN_FACTOR);
            double x = insets.left + width / 2.0;
            double y = insets.top + height / 2.0;
            SymbolRenderer.renderSymbolDirect(symbol, new ViewGraphics(g2), x, y, size, 0.0, Color.black, Color.lightGray);
        } catch (Exception e) {
            Message.printError("SymbolButton", e, "Error while drawing symbol '" + symbol.getName() + "'");
        } finally {
            g2.dispose();
        }
    }

}
