package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A preference page: its sections one below the other, scrolled when they do not fit.
 */
public final class PreferencesPanel {

    /** The gap between the sections when none is given. */
    private static final int DEFAULT_GAP = 10;

    private final JPanel sections;
    private final JComponent component;

    /**
     * Create a page with the default gap between its sections.
     */
    public PreferencesPanel() {
        this(DEFAULT_GAP);
    }

    /**
     * Create a page.
     *
     * @param gap the gap between the sections, in pixels
     */
    public PreferencesPanel(int gap) {
        sections = OrbitComponents.createPanel(new VerticalLayout(gap, 0.0F));
        sections.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel top = OrbitComponents.createPanel(new BorderLayout());
        top.add(sections, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(top);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        component = scrollPane;
    }

    /**
     * Add a section below the others.
     *
     * @param section the section
     */
    public void add(JPanel section) {
        sections.add(section);
    }

    /**
     * @return the component of the page
     */
    public JComponent getComponent() {
        return component;
    }
}
