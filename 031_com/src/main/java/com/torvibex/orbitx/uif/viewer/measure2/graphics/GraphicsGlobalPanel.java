/*
 * Shows four transparency sliders, one per entry of TYPES, and a direct-link check box in a
 * side-bar panel under a heading. A released slider or a check box click first calls
 * graphicsPanel.changeGraphicAttribute, then notifies each registered
 * GraphicsGlobalChangeListener, with the type name and slider value or with the check box state.
 * setComponents and graphicAttributeChanged tie slider indexes 0 to 3 to icon, line, fill and
 * label transparency, so TYPES, the fallback texts and these indexes must keep the same order. The
 * fill value shares its attribute with the area panel's fill transparency slider.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the settings common to all annotations: the transparency of icons, lines, fills and
 * labels, and whether hyperlinks open directly. Changes are written to the graphic attributes and
 * passed to the global change listeners, which apply them to all annotations.
 */
public class GraphicsGlobalPanel implements ActionListener, ChangeListener {

    /**
     * The index is the slider's position. The name is both the type given to listeners and part of
     * the language key.
     */
    private static final String[] TYPES = {"icon", "line", "fill", "label"};

    private GraphicsPanel graphicsPanel;
    private JPanel container;
    /**
     * Holds no null and no duplicate, since addGraphicsGlobalChangeListener filters both.
     */
    private final ArrayList<GraphicsGlobalChangeListener> listeners = new ArrayList<GraphicsGlobalChangeListener>();

    /**
     * Parallel to TYPES: sliders[i] and labels[i] belong to TYPES[i].
     */
    private JSlider[] sliders;
    private JLabel[] labels;
    private JCheckBox directLinkCheckBox;

    public GraphicsGlobalPanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        // Fallback label texts, indexed like TYPES.
        String[] texts = {"Icon transparency", "Line transparency", "Fill transparency", "Label transparency"};
        sliders = new JSlider[TYPES.length];
        labels = new JLabel[TYPES.length];
        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        for (int i = 0; i < TYPES.length; i++) {
            // Each slider starts at TRANSPARENCY_MIN until setComponents loads real values.
            sliders[i] = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain,
                    GraphicAttributes.TRANSPARENCY_MIN, GraphicAttributes.TRANSPARENCY_MAX, GraphicAttributes.TRANSPARENCY_MIN);
            sliders[i].addChangeListener(this);
            Components.setPreferredWidth(sliders[i], 100);
            // For i = 1 the key is "core_uif.measure.panel.global.line_transparency", with the
            // fallback "Line transparency".
            labels[i] = OrbitComponents.createLabel(
                    Settings.getLanguage("core_uif.measure.panel.global." + TYPES[i] + "_transparency", texts[i]));
            table.add(labels[i]);
            table.add(sliders[i]);
        }
        directLinkCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("core_uif.measure.panel.global.direct_link", "Open links directly"));
        directLinkCheckBox.addActionListener(this);

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(table, VerticalLayout.place(0, true));
        sideBar.add(directLinkCheckBox, VerticalLayout.place(5, true));
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.global_settings", "Global Settings")),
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
     * Adds a listener of the global settings.
     */
    public void addGraphicsGlobalChangeListener(GraphicsGlobalChangeListener listener) {
        // Null and repeated listeners are ignored, so a listener is notified at most once per
        // change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener of the global settings.
     */
    public void removeGraphicsGlobalChangeListener(GraphicsGlobalChangeListener listener) {
        // Removing a listener that is not registered, or null, changes nothing.
        listeners.remove(listener);
    }

    /**
     * Enabled or not the components of the graphics panel.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        for (int i = 0; i < TYPES.length; i++) {
            sliders[i].setEnabled(enabled);
            labels[i].setEnabled(enabled);
        }
        directLinkCheckBox.setEnabled(enabled);
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        // The order must follow TYPES. A setValue that changes a slider fires stateChanged, so
        // loading values also notifies the listeners. setSelected fires no ActionEvent, so the
        // check box stays quiet.
        sliders[0].setValue(attributes.getIconTransparency());
        sliders[1].setValue(attributes.getLineTransparency());
        sliders[2].setValue(attributes.getFillTransparency());
        sliders[3].setValue(attributes.getLabelTransparency());
        directLinkCheckBox.setSelected(attributes.getHyperlinkDirectLink());
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        if (sliders[0].isShowing()) {
            sliders[0].requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        // Writes the same fill transparency attribute that GraphicsAreaPanel writes. Whichever
        // panel writes last wins.
        attributes.setIconTransparency(sliders[0].getValue());
        attributes.setLineTransparency(sliders[1].getValue());
        attributes.setFillTransparency(sliders[2].getValue());
        attributes.setLabelTransparency(sliders[3].getValue());
        attributes.setHyperlinkDirectLink(directLinkCheckBox.isSelected());
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // The slider that fired is found by identity. Since the sliders are distinct objects, at
        // most one index matches.
        for (int i = 0; i < TYPES.length; i++) {
            if (event.getSource() == sliders[i] && !sliders[i].getValueIsAdjusting()) {
                graphicsPanel.changeGraphicAttribute();
                // Iterating over an array copy lets a listener add or remove listeners during the
                // call without a ConcurrentModificationException.
                for (GraphicsGlobalChangeListener listener : listeners.toArray(new GraphicsGlobalChangeListener[0])) {
                    listener.changedGlobalGraphicAttribute(TYPES[i], sliders[i].getValue());
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A check box click has no adjusting phase, so each click is passed on at once.
        graphicsPanel.changeGraphicAttribute();
        for (GraphicsGlobalChangeListener listener : listeners.toArray(new GraphicsGlobalChangeListener[0])) {
            listener.changedGlobalGraphicAttributeDirectLink(directLinkCheckBox.isSelected());
        }
    }
}
