/*
 * Builds a side-bar editor for the line of a graphic: its color, width, transparency and the two
 * arrowheads. setComponents loads the five widgets from a GraphicAttributes.
 * graphicAttributeChanged copies them back unchanged, with the slider values as plain ints. A
 * color edit, a finished slider move or a check-box click each calls
 * graphicsPanel.changeGraphicAttribute. The editor starts disabled.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the line appearance: color, width, transparency and arrowheads. Each committed edit
 * calls graphicsPanel.changeGraphicAttribute, which reads every widget back through
 * graphicAttributeChanged.
 */
public class GraphicsLinePanel implements OColorButton.EditListener, ActionListener, ChangeListener {

    private GraphicsPanel graphicsPanel;
    private JPanel container;

    /**
     * Reports its edits to colorChanged on this panel and starts at LINE_COLOR_DEFAULT.
     */
    private OColorButton colorButton;
    private JSlider widthSlider;
    private JSlider transparencySlider;
    private JCheckBox firstArrowCheckBox;
    private JCheckBox lastArrowCheckBox;
    private JLabel colorLabel;
    private JLabel widthLabel;
    private JLabel transparencyLabel;
    private JLabel firstArrowLabel;
    private JLabel lastArrowLabel;

    public GraphicsLinePanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        colorButton = new OColorButton(this, GraphicAttributes.LINE_COLOR_DEFAULT);
        // The slider range bounds the width, so any value written back lies between WIDTH_MIN and
        // WIDTH_MAX.
        widthSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, GraphicAttributes.WIDTH_MIN,
                GraphicAttributes.WIDTH_MAX, GraphicAttributes.WIDTH_DEFAULT);
        widthSlider.addChangeListener(this);
        Components.setPreferredWidth(widthSlider, 100);
        // Shares its listener with the width slider; stateChanged does not tell the two apart and
        // treats either one the same way.
        transparencySlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain,
                GraphicAttributes.TRANSPARENCY_MIN, GraphicAttributes.TRANSPARENCY_MAX, GraphicAttributes.TRANSPARENCY_LINE_DEFAULT);
        transparencySlider.addChangeListener(this);
        Components.setPreferredWidth(transparencySlider, 100);
        // The boxes carry no text; their captions are the separate labels placed beside them in
        // the table.
        firstArrowCheckBox = OrbitComponents.createCheckBox();
        firstArrowCheckBox.addActionListener(this);
        lastArrowCheckBox = OrbitComponents.createCheckBox();
        lastArrowCheckBox.addActionListener(this);

        colorLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.line.color", "Color"));
        widthLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.line.width", "Width"));
        transparencyLabel = OrbitComponents.createLabel(
                Settings.getLanguage("core_uif.measure.panel.line.transparency", "Transparency"));
        firstArrowLabel = OrbitComponents.createLabel(
                Settings.getLanguage("core_uif.measure.panel.line.first_arrow", "Start arrow"));
        lastArrowLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.line.last_arrow", "End arrow"));

        // Two columns, so the add order pairs each caption with its widget, one row at a time.
        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        table.add(colorLabel);
        table.add(colorButton.getComponent());
        table.add(widthLabel);
        table.add(widthSlider);
        table.add(transparencyLabel);
        table.add(transparencySlider);
        table.add(firstArrowLabel);
        table.add(firstArrowCheckBox);
        table.add(lastArrowLabel);
        table.add(lastArrowCheckBox);

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(table);
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.line_appearance", "Line Appearance")),
                VerticalLayout.place(0, true));
        container.add(sideBar, VerticalLayout.place(5, true));
        // Disabled until a caller enables it, so no edit can be committed before a graphic is
        // loaded.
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
        return "line";
    }

    /**
     * Enabled or not the components of the graphics panel.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        // Captions are disabled together with their widgets, so each row shows as inactive.
        colorButton.enabled(enabled);
        widthSlider.setEnabled(enabled);
        transparencySlider.setEnabled(enabled);
        firstArrowCheckBox.setEnabled(enabled);
        lastArrowCheckBox.setEnabled(enabled);
        colorLabel.setEnabled(enabled);
        widthLabel.setEnabled(enabled);
        transparencyLabel.setEnabled(enabled);
        firstArrowLabel.setEnabled(enabled);
        lastArrowLabel.setEnabled(enabled);
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        colorButton.setColor(attributes.getLineColor());
        // JSlider clamps setValue to its range, so a stored width above WIDTH_MAX shows as
        // WIDTH_MAX. A value that differs from the current one fires stateChanged without
        // adjusting, so loading itself calls changeGraphicAttribute.
        widthSlider.setValue(attributes.getLineWidth());
        transparencySlider.setValue(attributes.getLineTransparency());
        // setSelected fires no ActionEvent, so the arrow boxes load without a commit.
        firstArrowCheckBox.setSelected(attributes.getShowFirstArrowhead());
        lastArrowCheckBox.setSelected(attributes.getShowLastArrowhead());
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        // Focus goes to the width slider, and only while it is on screen.
        if (widthSlider.isShowing()) {
            widthSlider.requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        attributes.setLineColor(colorButton.getColor());
        // Values are passed as the raw slider ints, with no scaling.
        attributes.setLineWidth(widthSlider.getValue());
        attributes.setLineTransparency(transparencySlider.getValue());
        attributes.setShowFirstArrowhead(firstArrowCheckBox.isSelected());
        attributes.setShowLastArrowhead(lastArrowCheckBox.isSelected());
    }

    @Override
    public void colorChanged(OColorButton button, Color color) {
        graphicsPanel.changeGraphicAttribute();
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // Only a finished slider move is written back.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            // The cast above holds because only the two sliders register this listener.
            graphicsPanel.changeGraphicAttribute();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only the two arrow check boxes register this ActionListener, so a click on either one
        // commits.
        graphicsPanel.changeGraphicAttribute();
    }
}
