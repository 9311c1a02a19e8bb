package com.torvibex.orbitx.uif.symbolpicker;

import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the symbols of one symbol library as a grid of buttons; a click selects a symbol.
 */
public final class SimpleSymbolPicker implements ActionListener {

    /**
     * Listener to the symbols chosen.
     */
    public interface Listener {
        /** A symbol was chosen. */
        public void symbolSelected(SimpleSymbolPicker picker, Symbol symbol);
    }

    /** The size of a symbol button in pixels */
    private static final int BUTTON_SIZE = 32;
    /** The width the grid is laid out for until {@link #updatePanelSize(int)} */
    private static final int DEFAULT_WIDTH = 200;

    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private final JPanel panel;
    private final JPanel grid;
    private String library;
    private Symbol[] symbols = new Symbol[0];
    private boolean drawFullExtent;
    private int panelWidth = DEFAULT_WIDTH;

    public SimpleSymbolPicker() {
        grid = OrbitComponents.createPanel(new GridLayout(0, columns(), 2, 2));
        JPanel top = OrbitComponents.createPanel(new BorderLayout());
        top.add(grid, BorderLayout.NORTH);
        JScrollPane scroll = OrbitComponents.createScrollPane(top, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);
    }

    /** Get the component showing the symbols (a panel). */
    public JComponent getComponent() {
        return panel;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Set whether the symbols fill their buttons entirely. */
    public void setDrawFullExtent(boolean drawFullExtent) {
        this.drawFullExtent = drawFullExtent;
        rebuild();
    }

    /** Lay the grid out for a panel width in pixels. */
    public void updatePanelSize(int width) {
        panelWidth = Math.max(BUTTON_SIZE, width);
        rebuild();
    }

    /** Get the name of the library shown (may be null). */
    public String getLibrary() {
        return library;
    }

    /** Show the symbols of a library; an unknown library shows none. */
    public void setLibrary(String name) {
        library = name;
        symbols = new Symbol[0];
        SymbolLibraryWrapper wrapper = (name == null) ? null : SymbolLibraryManager.findLibrary(name);
        if (wrapper == null) {
            Message.printWarning("SimpleSymbolPicker", "Symbol library '" + name + "' not found");
        } else {
            try {
                SymbolLibrary symbolLibrary = wrapper.getLibrary();
                if (symbolLibrary != null) {
                    symbols = symbolLibrary.getSymbols();
                }
            } catch (Exception e) {
                Message.printError("SimpleSymbolPicker", e, "Error while reading symbol library '" + name + "'");
            }
        }
        rebuild();
    }

    /** Get the first symbol of the library shown (null when it has none). */
    public Symbol getFirstSymbol() {
        return (symbols.length > 0) ? symbols[0] : null;
    }

    private int columns() {
        return Math.max(1, panelWidth / (BUTTON_SIZE + 2));
    }

    private void rebuild() {
        grid.removeAll();
        grid.setLayout(new GridLayout(0, columns(), 2, 2));
        Dimension size = new Dimension(BUTTON_SIZE, BUTTON_SIZE);
        for (Symbol symbol : symbols) {
            SymbolButton button = new SymbolButton(symbol, size, drawFullExtent);
            button.addActionListener(this);
            grid.add(button);
        }
        grid.revalidate();
        grid.repaint();
    }

    /** A symbol button was clicked. */
    @Override
    public void actionPerformed(ActionEvent e) {
        Symbol symbol = ((SymbolButton) e.getSource()).getSymbol();
        for (Listener listener : listeners.toArray(new Listener[0])) {
            listener.symbolSelected(this, symbol);
        }
    }

}
