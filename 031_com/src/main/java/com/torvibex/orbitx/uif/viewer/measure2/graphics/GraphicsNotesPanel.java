/*
 * Builds a side-bar editor for the notes of a graphic: a label, a multi-line description, a URL
 * and a tooltip. setComponents fills the four fields from the hyperlink attributes of a
 * GraphicAttributes, and graphicAttributeChanged copies all four back. Commits go to
 * graphicsPanel.changeGraphicAttribute. The three single-line fields commit through one shared
 * Enter listener. The description commits when it loses focus, because Enter in a text area
 * inserts a line break.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Editor for the notes of an annotation: its label, description, hyperlink URL and tooltip. The
 * fields commit on Enter, the description when it loses the focus.
 */
public class GraphicsNotesPanel {

    private GraphicsPanel graphicsPanel;
    private JPanel container;

    private JTextField labelField;
    private JTextArea descriptionArea;
    private JTextField urlField;
    private JTextField tooltipField;
    private JLabel[] labels;

    public GraphicsNotesPanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        // One instance serves the label, URL and tooltip fields; only the released Enter key
        // commits, and other keys just edit the text.
        KeyAdapter enter = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    GraphicsNotesPanel.this.graphicsPanel.changeGraphicAttribute();
                }
            }
        };
        labelField = OrbitComponents.createTextField(14);
        labelField.addKeyListener(enter);
        urlField = OrbitComponents.createTextField(14);
        urlField.addKeyListener(enter);
        tooltipField = OrbitComponents.createTextField(14);
        tooltipField.addKeyListener(enter);
        // Three rows and fourteen columns, wrapped at word boundaries inside the scroll pane added
        // below, so a long description scrolls down instead of widening the table.
        descriptionArea = OrbitComponents.createTextArea(3, 14);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                // Fires on every loss of focus, such as a click into the label field, even when
                // the text did not change.
                GraphicsNotesPanel.this.graphicsPanel.changeGraphicAttribute();
            }
        });

        // The index order matches the table rows below, and enabledComponents loops over all four.
        labels = new JLabel[]{
                OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.notes.label", "Label")),
                OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.notes.description", "Description")),
                OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.notes.url", "URL")),
                OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.notes.tooltip", "Tooltip"))};
        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        table.add(labels[0]);
        table.add(labelField);
        table.add(labels[1]);
        // The area goes into the table inside a scroll pane, so the table holds the pane rather
        // than the area itself.
        table.add(new JScrollPane(descriptionArea));
        table.add(labels[2]);
        table.add(urlField);
        table.add(labels[3]);
        table.add(tooltipField);

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(table);
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.notes_settings", "Notes")),
                VerticalLayout.place(0, true));
        container.add(sideBar, VerticalLayout.place(5, true));
    }

    /**
     * Returns the graphics panel for this option.
     * @return graphics panel
     */
    public JPanel getComponent() {
        return container;
    }

    /**
     * Enabled or not the components of the graphics panel.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        labelField.setEnabled(enabled);
        descriptionArea.setEnabled(enabled);
        urlField.setEnabled(enabled);
        tooltipField.setEnabled(enabled);
        // The four captions are disabled together with their fields.
        for (JLabel label : labels) {
            label.setEnabled(enabled);
        }
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        // setText fires no key or focus event, so loading commits nothing.
        labelField.setText(attributes.getHyperlinkLabel());
        descriptionArea.setText(attributes.getHyperlinkDescription());
        urlField.setText(attributes.getHyperlinkUrl());
        tooltipField.setText(attributes.getHyperlinkTooltip());
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        // Focus goes to the label field, and only while it is on screen.
        if (labelField.isShowing()) {
            labelField.requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        // All four fields are read together, so whenever this runs, text typed but not yet
        // committed in another field is stored as well.
        attributes.setHyperlinkLabel(labelField.getText());
        attributes.setHyperlinkDescription(descriptionArea.getText());
        attributes.setHyperlinkUrl(urlField.getText());
        attributes.setHyperlinkTooltip(tooltipField.getText());
    }
}
