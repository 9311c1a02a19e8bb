/*
 * Builds a side-bar editor for an image laid over the photo and forwards its edits to the owning
 * GraphicsPanel. The URL field and the Show button pass the typed URL to graphicsPanel before
 * asking it to act. The Clear button and the transparency slider call graphicsPanel directly.
 * setComponents fills the URL and the three read-only pixel fields from a GraphicAttributes, and
 * graphicAttributeChanged copies the same four texts back; the slider takes no part in that
 * exchange. The editor starts disabled until enabledComponents(true) is called.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for image annotations: the URL of the image laid over the photo, the three photo pixels
 * its corners are fitted to, and the transparency of the overlay, with buttons to show and clear
 * it.
 */
public class GraphicsImagePanel implements ActionListener, ChangeListener {

    /**
     * The owning panel; every edit made in this editor ends in a call on it.
     */
    private GraphicsPanel graphicsPanel;
    private JPanel container;

    private JTextField urlField;
    /**
     * Three read-only fields, indexed 0 to 2 for pixels 1 to 3; only setComponents changes their
     * text.
     */
    private JTextField[] pixelFields;
    private JSlider transparencySlider;
    private JButton showButton;
    private JButton clearButton;
    private JLabel urlLabel;
    private JLabel[] pixelLabels;
    private JLabel transparencyLabel;

    public GraphicsImagePanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        urlField = OrbitComponents.createTextField(14);
        urlField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The URL is handed over before changeGraphicAttribute, so graphicsPanel
                    // already holds the new overlay when it applies the change; other keystrokes
                    // only edit the text.
                    GraphicsImagePanel.this.graphicsPanel.setImagePhotoOverlay(urlField.getText());
                    GraphicsImagePanel.this.graphicsPanel.changeGraphicAttribute();
                }
            }
        });
        pixelFields = new JTextField[3];
        pixelLabels = new JLabel[3];
        for (int i = 0; i < 3; i++) {
            // Not editable, so graphicAttributeChanged writes the pixel texts back exactly as
            // setComponents put them there.
            pixelFields[i] = OrbitComponents.createTextFieldNotEditable(10);
            // Key and default text are numbered from 1, so i = 0 gives the key
            // core_uif.measure.panel.image.pixel1 with the fallback text "Pixel 1".
            pixelLabels[i] = OrbitComponents.createLabel(
                    Settings.getLanguage("core_uif.measure.panel.image.pixel" + (i + 1), "Pixel " + (i + 1)));
        }
        // Starts at TRANSPARENCY_MIN; setComponents never moves it, so it shows the last value the
        // user chose rather than a value read from the attributes.
        transparencySlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain,
                GraphicAttributes.TRANSPARENCY_MIN, GraphicAttributes.TRANSPARENCY_MAX, GraphicAttributes.TRANSPARENCY_MIN);
        transparencySlider.addChangeListener(this);
        Components.setPreferredWidth(transparencySlider, 100);
        showButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.measure.panel.image.show", "Show"));
        showButton.addActionListener(this);
        clearButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.measure.panel.image.clear", "Clear"));
        clearButton.addActionListener(this);
        urlLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.image.url", "URL"));
        transparencyLabel = OrbitComponents.createLabel(
                Settings.getLanguage("core_uif.measure.panel.image.transparency", "Transparency"));

        // Two columns: each caption is followed by its widget, so the add order below fixes the
        // rows as URL, pixels 1 to 3, then transparency.
        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        table.add(urlLabel);
        table.add(urlField);
        for (int i = 0; i < 3; i++) {
            table.add(pixelLabels[i]);
            table.add(pixelFields[i]);
        }
        table.add(transparencyLabel);
        table.add(transparencySlider);
        JPanel buttons = OrbitComponents.createPanel(new HorizontalLayout());
        buttons.add(showButton, HorizontalLayout.place(0));
        buttons.add(clearButton, HorizontalLayout.place(4));

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(table, VerticalLayout.place(0, true));
        sideBar.add(buttons, VerticalLayout.place(5, true));
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.image_appearance", "Image Overlay")),
                VerticalLayout.place(0, true));
        container.add(sideBar, VerticalLayout.place(5, true));
        // Everything stays disabled until a caller enables it, so nothing can be edited before a
        // graphic is loaded.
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
        return "image";
    }

    /**
     * Enabled or not the components of the graphics panel.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        // Captions are disabled together with their widgets, so each whole row shows as inactive.
        urlField.setEnabled(enabled);
        urlLabel.setEnabled(enabled);
        for (int i = 0; i < 3; i++) {
            pixelFields[i].setEnabled(enabled);
            pixelLabels[i].setEnabled(enabled);
        }
        transparencySlider.setEnabled(enabled);
        transparencyLabel.setEnabled(enabled);
        showButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        // setText fires no key event, so loading neither runs the Enter handler nor commits
        // anything.
        urlField.setText(attributes.getImagePhotoOverlay());
        pixelFields[0].setText(attributes.getImagePhotoPixel1());
        pixelFields[1].setText(attributes.getImagePhotoPixel2());
        pixelFields[2].setText(attributes.getImagePhotoPixel3());
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        // requestFocus is skipped while the field is not on screen.
        if (urlField.isShowing()) {
            urlField.requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        // Writes only the URL and the three pixel texts; the transparency reaches graphicsPanel
        // through stateChanged instead.
        attributes.setImagePhotoOverlay(urlField.getText());
        attributes.setImagePhotoPixel1(pixelFields[0].getText());
        attributes.setImagePhotoPixel2(pixelFields[1].getText());
        attributes.setImagePhotoPixel3(pixelFields[2].getText());
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The event source chooses the action; Show passes the current URL first, so it uses the
        // typed text even if Enter was never pressed.
        if (event.getSource() == showButton) {
            graphicsPanel.setImagePhotoOverlay(urlField.getText());
            graphicsPanel.setImageOverlay();
        } else if (event.getSource() == clearButton) {
            graphicsPanel.clearImageOverlay();
        }
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // Drag events that are still adjusting are skipped, so the overlay is updated once, when
        // the knob is released.
        if (!transparencySlider.getValueIsAdjusting()) {
            // The int slider value is divided by 100; for example, a value of 40 is sent as 0.4.
            graphicsPanel.setImageOverlayTransparency(transparencySlider.getValue() / 100.0);
        }
    }
}
