/*
 * Builds a side-bar editor for measurement labels and keeps it in step with a GraphicAttributes.
 * setComponents loads every check box, the size combo and both colors, and graphicAttributeChanged
 * writes all of them back. Each user edit calls graphicsPanel.changeGraphicAttribute with no
 * argument: a check-box click, a newly selected size or a color edit. The single Angles box stands
 * for two attributes, the line and area angle flags: loading merges them, and saving writes the
 * one value to both. The editor starts disabled.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Editor for the labels of a measurement: which values are shown (lengths, areas, coordinates,
 * angles, circle radius and circumference) and the text size and colors of the labels. The angle,
 * radius and circumference options are enabled only where they apply.
 */
public class GraphicsLabelsPanel implements OColorButton.EditListener, ActionListener, ItemListener {

    private GraphicsPanel graphicsPanel;
    private JPanel container;

    private JCheckBox showLabelsCheckBox;
    private JCheckBox lengthCheckBox;
    private JCheckBox areaCheckBox;
    private JCheckBox coordinateCheckBox;
    private JCheckBox angleCheckBox;
    private JCheckBox radiusCheckBox;
    private JCheckBox circumferenceCheckBox;
    /**
     * Items are compared as text: setComponents selects the int size turned into a string, and
     * graphicAttributeChanged parses the selected item back with Integer.parseInt.
     */
    private JComboBox textSizeCombo;
    private OColorButton textColorButton;
    private OColorButton fillColorButton;

    public GraphicsLabelsPanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        // Each box comes from createCheckBox, which registers this panel as its ActionListener, so
        // a click on any of the seven commits at once.
        showLabelsCheckBox = createCheckBox("core_uif.measure.panel.labels.show", "Show labels");
        lengthCheckBox = createCheckBox("core_uif.measure.panel.labels.length", "Lengths");
        areaCheckBox = createCheckBox("core_uif.measure.panel.labels.area", "Areas");
        coordinateCheckBox = createCheckBox("core_uif.measure.panel.labels.coordinate", "Coordinates");
        angleCheckBox = createCheckBox("core_uif.measure.panel.labels.angle", "Angles");
        radiusCheckBox = createCheckBox("core_uif.measure.panel.labels.radius", "Radius");
        circumferenceCheckBox = createCheckBox("core_uif.measure.panel.labels.circumference", "Circumference");
        // Items must print as whole numbers, because graphicAttributeChanged parses the selection
        // with Integer.parseInt; any other text throws NumberFormatException.
        textSizeCombo = OrbitComponents.createComboBox(GraphicsPanel.getTextSizeModel());
        textSizeCombo.addItemListener(this);
        // Both color buttons report their edits to colorChanged on this panel and start from the
        // attribute defaults.
        textColorButton = new OColorButton(this, GraphicAttributes.TEXT_COLOR_DEFAULT);
        fillColorButton = new OColorButton(this, GraphicAttributes.FILL_COLOR_DEFAULT);

        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        table.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.labels.text_size", "Size")));
        table.add(textSizeCombo);
        table.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.labels.text_color", "Text Color")));
        table.add(textColorButton.getComponent());
        table.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.labels.fill_color", "Fill Color")));
        table.add(fillColorButton.getComponent());

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(showLabelsCheckBox, VerticalLayout.place(0, true));
        sideBar.add(lengthCheckBox, VerticalLayout.place(0, true));
        sideBar.add(areaCheckBox, VerticalLayout.place(0, true));
        sideBar.add(coordinateCheckBox, VerticalLayout.place(0, true));
        sideBar.add(angleCheckBox, VerticalLayout.place(0, true));
        sideBar.add(radiusCheckBox, VerticalLayout.place(0, true));
        sideBar.add(circumferenceCheckBox, VerticalLayout.place(0, true));
        sideBar.add(table, VerticalLayout.place(5, true));
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.labels_appearance", "Labels")),
                VerticalLayout.place(0, true));
        container.add(sideBar, VerticalLayout.place(5, true));
        // Starts disabled; once enabled, the angle, radius and circumference boxes still depend on
        // the graphicsPanel checks.
        enabledComponents(false);
    }

    /**
     * Returns the labels panel.
     * @return labels panel
     */
    public JPanel getComponent() {
        return container;
    }

    /**
     * Returns the name of the panel.
     * @return name of the panel
     */
    public String getName() {
        return "labels";
    }

    /**
     * Shared by all seven check boxes, so each gets localized text (the key, falling back to the
     * given text) and this panel as its ActionListener.
     */
    private JCheckBox createCheckBox(String key, String text) {
        JCheckBox checkBox = OrbitComponents.createCheckBox(Settings.getLanguage(key, text));
        checkBox.addActionListener(this);
        return checkBox;
    }

    /**
     * Enabled or not the components of the graphics panel; the angle, radius and circumference
     * options also follow whether they apply.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        showLabelsCheckBox.setEnabled(enabled);
        lengthCheckBox.setEnabled(enabled);
        areaCheckBox.setEnabled(enabled);
        coordinateCheckBox.setEnabled(enabled);
        // The show*Component checks are asked only during this call, so these three boxes follow a
        // change of shape only when enabledComponents runs again.
        angleCheckBox.setEnabled(enabled && graphicsPanel.showAngleComponent());
        radiusCheckBox.setEnabled(enabled && graphicsPanel.showRadiusComponent());
        circumferenceCheckBox.setEnabled(enabled && graphicsPanel.showCircumferenceComponent());
        textSizeCombo.setEnabled(enabled);
        textColorButton.enabled(enabled);
        fillColorButton.enabled(enabled);
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        // setSelected fires no ActionEvent, so loading the check boxes commits nothing.
        showLabelsCheckBox.setSelected(attributes.getShowLabels());
        lengthCheckBox.setSelected(attributes.getShowLengthValue());
        areaCheckBox.setSelected(attributes.getShowAreaValue());
        coordinateCheckBox.setSelected(attributes.getShowCoordinateValue());
        // Merges two flags: with the line flag true and the area flag false, the box still shows
        // checked.
        angleCheckBox.setSelected(attributes.getShowAngleValuesLine() || attributes.getShowAngleValuesArea());
        radiusCheckBox.setSelected(attributes.getShowCircleRadius());
        circumferenceCheckBox.setSelected(attributes.getShowCircleCircumference());
        // The int size becomes text, so 12 selects "12"; selecting a different item fires an
        // ItemEvent of type SELECTED, so loading a new size can itself reach itemStateChanged and
        // changeGraphicAttribute.
        textSizeCombo.setSelectedItem(attributes.getTextSizeLabels() + "");
        textColorButton.setColor(attributes.getTextColorLabels());
        fillColorButton.setColor(attributes.getFillColorLabels());
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        if (showLabelsCheckBox.isShowing()) {
            showLabelsCheckBox.requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        attributes.setShowLabels(showLabelsCheckBox.isSelected());
        attributes.setShowLengthValue(lengthCheckBox.isSelected());
        attributes.setShowAreaValue(areaCheckBox.isSelected());
        attributes.setShowCoordinateValue(coordinateCheckBox.isSelected());
        // The one box is written to both angle flags, so in the example above saving turns the
        // area flag true as well.
        attributes.setShowAngleValuesLine(angleCheckBox.isSelected());
        attributes.setShowAngleValuesArea(angleCheckBox.isSelected());
        attributes.setShowCircleRadius(radiusCheckBox.isSelected());
        attributes.setShowCircleCircumference(circumferenceCheckBox.isSelected());
        // The selected item is turned into text and parsed, so "12" is stored as 12.
        attributes.setTextSizeLabels(Integer.parseInt("" + textSizeCombo.getSelectedItem()));
        attributes.setTextColorLabels(textColorButton.getColor());
        attributes.setFillColorLabels(fillColorButton.getColor());
    }

    @Override
    public void colorChanged(OColorButton button, Color color) {
        graphicsPanel.changeGraphicAttribute();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only the check boxes register this ActionListener, so the event is always a check-box
        // click.
        graphicsPanel.changeGraphicAttribute();
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // A new combo choice fires DESELECTED for the old item and SELECTED for the new one;
        // filtering on SELECTED commits once per choice.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            graphicsPanel.changeGraphicAttribute();
        }
    }
}
