package com.torvibex.app.ext.photolocator;

import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The content of the photo locator window: a panel at the top (the properties) above a panel that
 * takes the rest of the height (the photo browser).
 */
public class VerticalWindow implements ComponentWindow.Content {

    private final JPanel panel;
    private JComponent topPanel;
    private JComponent centerPanel;
    private ComponentWindow window;

    /**
     * Creates an empty window content.
     */
    public VerticalWindow() {
        this.panel = OrbitComponents.createPanel(new BorderLayout(0, 4));
    }

    /**
     * @param component The panel shown at the top (replaces the previous one).
     */
    public void setTopPanel(JComponent component) {
        if (this.topPanel != null) {
            this.panel.remove(this.topPanel);
        }
        this.topPanel = component;
        this.panel.add(component, BorderLayout.NORTH);
        this.panel.revalidate();
    }

    /**
     * @param component The panel shown below the top one (replaces the previous one).
     */
    public void setCenterPanel(JComponent component) {
        if (this.centerPanel != null) {
            this.panel.remove(this.centerPanel);
        }
        this.centerPanel = component;
        this.panel.add(component, BorderLayout.CENTER);
        this.panel.revalidate();
    }

    /**
     * @return The panel at the top, or null.
     */
    public JComponent getTopPanel() {
        return this.topPanel;
    }

    /**
     * @return The panel below the top one, or null.
     */
    public JComponent getCenterPanel() {
        return this.centerPanel;
    }

    @Override
    public void addedToWindow(ComponentWindow window) {
        this.window = window;
    }

    @Override
    public ComponentWindow getComponentWindow() {
        return this.window;
    }

    @Override
    public JComponent getWindowComponent() {
        return this.panel;
    }

    @Override
    public Cursor getWindowCursor() {
        return null;
    }

    @Override
    public String getWindowTitle() {
        return Settings.getLanguage("photolocator.window.title", "Photo Locator");
    }
}
