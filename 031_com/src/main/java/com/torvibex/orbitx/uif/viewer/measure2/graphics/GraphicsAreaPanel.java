/*
 * Shows the area appearance settings as a two-column table of label and control pairs in a
 * side-bar panel under a heading, with every control disabled until enabledComponents(true) is
 * called. setComponents loads an attributes object into the controls, and graphicAttributeChanged
 * copies all four control values back into one. Each committed edit, whether a color choice or a
 * released slider, goes out only through graphicsPanel.changeGraphicAttribute, which carries no
 * value; the receiver has to read the controls back. The fill transparency written here is the
 * same attribute that the global panel's third slider writes.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the area appearance: outline color and width, fill color and fill transparency.
 * Each committed edit calls graphicsPanel.changeGraphicAttribute.
 */
public class GraphicsAreaPanel implements OColorButton.EditListener, ChangeListener {

    /**
     * Told of every committed edit; changeGraphicAttribute is the only way an edit leaves this
     * panel.
     */
    private GraphicsPanel graphicsPanel;
    /**
     * The panel handed out by getComponent; it holds the heading and the side bar with the table.
     */
    private JPanel container;

    private OColorButton outlineColorButton;
    private OColorButton fillColorButton;
    private JSlider outlineWidthSlider;
    private JSlider fillTransparencySlider;
    private JLabel outlineColorLabel;
    private JLabel fillColorLabel;
    private JLabel outlineWidthLabel;
    private JLabel fillTransparencyLabel;

    public GraphicsAreaPanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        // The buttons get this panel as their edit listener so that colorChanged runs. They show
        // the defaults until setComponents loads real values.
        outlineColorButton = new OColorButton(this, GraphicAttributes.LINE_COLOR_DEFAULT);
        fillColorButton = new OColorButton(this, GraphicAttributes.FILL_COLOR_DEFAULT);
        outlineWidthSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain,
                GraphicAttributes.WIDTH_OUTLINE_MIN, GraphicAttributes.WIDTH_MAX, GraphicAttributes.WIDTH_DEFAULT);
        // The listener is added after the slider is built, so its starting value raises no event.
        outlineWidthSlider.addChangeListener(this);
        Components.setPreferredWidth(outlineWidthSlider, 100);
        fillTransparencySlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain,
                GraphicAttributes.TRANSPARENCY_MIN, GraphicAttributes.TRANSPARENCY_MAX, GraphicAttributes.TRANSPARENCY_FILL_DEFAULT);
        fillTransparencySlider.addChangeListener(this);
        Components.setPreferredWidth(fillTransparencySlider, 100);

        outlineColorLabel = OrbitComponents.createLabel(
                Settings.getLanguage("core_uif.measure.panel.area.outline_color", "Line Color"));
        outlineWidthLabel = OrbitComponents.createLabel(
                Settings.getLanguage("core_uif.measure.panel.area.outline_width", "Line Width"));
        fillColorLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.area.fill_color", "Fill Color"));
        fillTransparencyLabel = OrbitComponents.createLabel(
                Settings.getLanguage("core_uif.measure.panel.area.fill_transparency", "Fill Transparency"));

        // TableLayout(2) fills rows of two in add order, so each label must be added right before
        // its control or the rows shift out of line.
        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        table.add(outlineColorLabel);
        table.add(outlineColorButton.getComponent());
        table.add(outlineWidthLabel);
        table.add(outlineWidthSlider);
        table.add(fillColorLabel);
        table.add(fillColorButton.getComponent());
        table.add(fillTransparencyLabel);
        table.add(fillTransparencySlider);

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(table);
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.area_appearance", "Area Appearance")),
                VerticalLayout.place(0, true));
        container.add(sideBar, VerticalLayout.place(5, true));
        // Starts disabled, so nothing can be edited before the owner enables it.
        enabledComponents(false);
    }

    /**
     * Returns the graphics panel for this option.
     * @return graphics panel
     */
    public JPanel getComponent() {
        return container;
    }

    /**
     * Returns the name of this panel.
     * @return name of this panel
     */
    public String getName() {
        return "area";
    }

    /**
     * Enabled or not the components of the graphics panel.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        outlineColorButton.enabled(enabled);
        fillColorButton.enabled(enabled);
        outlineWidthSlider.setEnabled(enabled);
        fillTransparencySlider.setEnabled(enabled);
        outlineColorLabel.setEnabled(enabled);
        fillColorLabel.setEnabled(enabled);
        outlineWidthLabel.setEnabled(enabled);
        fillTransparencyLabel.setEnabled(enabled);
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        // Loading values can itself report a change. JSlider.setValue fires a non-adjusting
        // ChangeEvent whenever the value really changes, so stateChanged then calls
        // changeGraphicAttribute.
        outlineColorButton.setColor(attributes.getOutlineAreaColor());
        fillColorButton.setColor(attributes.getFillAreaColor());
        outlineWidthSlider.setValue(attributes.getOutlineAreaWidth());
        fillTransparencySlider.setValue(attributes.getFillTransparency());
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        // Focus is only requested while the slider is on screen.
        if (outlineWidthSlider.isShowing()) {
            outlineWidthSlider.requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        // The reverse of setComponents. All four values are written even when only one control
        // changed.
        attributes.setOutlineAreaColor(outlineColorButton.getColor());
        attributes.setFillAreaColor(fillColorButton.getColor());
        attributes.setOutlineAreaWidth(outlineWidthSlider.getValue());
        attributes.setFillTransparency(fillTransparencySlider.getValue());
    }

    @Override
    public void colorChanged(OColorButton button, Color color) {
        // Neither argument is used; the graphics panel is only told that something changed.
        graphicsPanel.changeGraphicAttribute();
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // While the user drags, the slider fires with getValueIsAdjusting true, so a drag from 2
        // to 6 sends one change at release and not one per step.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            graphicsPanel.changeGraphicAttribute();
        }
    }
}
