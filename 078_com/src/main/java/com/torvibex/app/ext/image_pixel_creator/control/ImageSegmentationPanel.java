/*
 * Shows and drives the segmentation painting of one image in a side bar. refresh reads the
 * ImageSegmentationDesignWindow held by the ControlPanel and rebuilds the combo of segmentation
 * buffers, the pixel count of the selected one and the enabled state of every control.
 * actionPerformed sends each control's event to that window, fetched again on every call; choosing
 * a buffer in the combo also calls refresh. The updating flag links the two: while refresh
 * rebuilds the combo, the events that rebuild raises are ignored, so a refresh cannot start
 * another selection and refresh in turn.
 */
package com.torvibex.app.ext.image_pixel_creator.control;

import com.torvibex.app.ext.image_pixel_creator.model.ImageSegmentationDesignWindow;
import com.torvibex.app.ext.image_pixel_creator.model.SegmentationBuffer;
import com.torvibex.app.ext.image_pixel_creator.overlay.ImageSegmentationMap2DOverlay;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The side bar panel while the 2D segmentations of an image are edited: the image and its place
 * in the list, the segmentation painted into, the tools (paint with the brush, remove boxes),
 * previous and next image, save and cancel.
 */
public final class ImageSegmentationPanel implements ActionListener {

    /**
     * Source of the current design window, the image counter and the list size; read on every
     * refresh and event.
     */
    private final ControlPanel controlPanel;
    private final JPanel panel;
    private final JLabel imageLabel;
    private final JLabel counterLabel;
    private final JLabel pixelsLabel;
    /**
     * Each entry wraps a buffer's config object with its detector name as the label; the config
     * object is what a selection hands to the window.
     */
    private final JComboBox<ItemHolder> segmentationCombo;
    private final JToggleButton paintButton;
    private final JToggleButton removeButton;
    private final JButton previousButton;
    private final JButton nextButton;
    private final JButton saveButton;
    private final JButton cancelButton;
    /**
     * True only while refresh runs; actionPerformed returns at once while it is set.
     */
    private boolean updating;

    /**
     * Build the panel of a control panel.
     *
     * @param controlPanel The control panel.
     */
    public ImageSegmentationPanel(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        imageLabel = OrbitComponents.createLabel("");
        counterLabel = OrbitComponents.createLabel("");
        pixelsLabel = OrbitComponents.createLabel("");
        segmentationCombo = OrbitComponents.createComboBox();
        // Listens to the combo as well as to the buttons, which is why programmatic changes in
        // refresh need the updating guard.
        segmentationCombo.addActionListener(this);

        paintButton = new JToggleButton(Settings.getLanguage("image_pixel_creator.segmentation.button.paint", "Paint"));
        paintButton.addActionListener(this);
        removeButton = new JToggleButton(Settings.getLanguage("image_pixel_creator.segmentation.button.remove", "Remove"));
        removeButton.addActionListener(this);
        // In one ButtonGroup, selecting one tool deselects the other, so paint and remove are
        // never both on.
        ButtonGroup tools = new ButtonGroup();
        tools.add(paintButton);
        tools.add(removeButton);
        previousButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.segmentation.button.previous", "Previous"));
        previousButton.addActionListener(this);
        nextButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.segmentation.button.next", "Next"));
        nextButton.addActionListener(this);
        saveButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.segmentation.button.save", "Save"));
        saveButton.addActionListener(this);
        cancelButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.segmentation.button.cancel", "Cancel"));
        cancelButton.addActionListener(this);

        JPanel toolRow = OrbitComponents.createPanel(new HorizontalLayout());
        toolRow.add(paintButton, HorizontalLayout.place(0));
        toolRow.add(removeButton, HorizontalLayout.place(5));
        JPanel moveRow = OrbitComponents.createPanel(new HorizontalLayout());
        moveRow.add(previousButton, HorizontalLayout.place(0));
        moveRow.add(nextButton, HorizontalLayout.place(5));
        JPanel endRow = OrbitComponents.createPanel(new HorizontalLayout());
        endRow.add(saveButton, HorizontalLayout.place(0));
        endRow.add(cancelButton, HorizontalLayout.place(5));

        JPanel content = OrbitLookAndFeel.createSideBarPanel();
        content.add(imageLabel, VerticalLayout.place(0, true));
        content.add(counterLabel, VerticalLayout.place(2, true));
        content.add(segmentationCombo, VerticalLayout.place(5, true));
        content.add(pixelsLabel, VerticalLayout.place(2, true));
        content.add(centered(toolRow), VerticalLayout.place(5, true));
        content.add(centered(moveRow), VerticalLayout.place(5, true));
        content.add(centered(endRow), VerticalLayout.place(10, true));
        panel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("image_pixel_creator.segmentation.title", "2D Segmentations"),
                new JComponent[] {content});
        // Called before any window may exist, so refresh must and does handle a null window.
        refresh();
    }

    /**
     * Wraps a row in a FlowLayout panel with no gaps so it is centered in the side bar.
     */
    private static JPanel centered(JComponent row) {
        JPanel panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel.add(row);
        return panel;
    }

    /**
     * @return The panel.
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * @return true while an image is edited in this panel.
     */
    public boolean isActivated() {
        // Both the window's presence and its own editing flag are needed; a window that exists but
        // is not editing counts as inactive.
        return controlPanel.getImageSegmentationDesignWindow() != null && controlPanel.getImageSegmentationDesignWindow().isEditing();
    }

    /**
     * Show the image edited, its segmentations and the pixels of the one painted into.
     */
    public void refresh() {
        // Set before the combo's model is replaced, and cleared only at the end, so every event of
        // the rebuild is ignored.
        updating = true;
        ImageSegmentationDesignWindow window = controlPanel.getImageSegmentationDesignWindow();
        ImageAnnotationItem item = window == null ? null : window.getImageAnnotationItem();
        // A new model on every refresh, so buffers added or removed since the last call show up
        // without tracking changes.
        DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<ItemHolder>();
        if (item == null) {
            imageLabel.setText("");
            counterLabel.setText("");
            pixelsLabel.setText("");
            paintButton.setSelected(false);
            removeButton.setSelected(false);
        } else {
            imageLabel.setText(item.getImageName());
            counterLabel.setText(controlPanel.getCounter(item.getImagePath()) + "/" + controlPanel.getNumberOfImageAnnotationItemsInList());
            // One combo entry per buffer, in the order the segmentation object returns them.
            for (SegmentationBuffer buffer : window.getImageSegmentationObject().getBuffers()) {
                ItemHolder holder = new ItemHolder(buffer.getConfigObject(), buffer.getDetectorName());
                model.addElement(holder);
                // The selected buffer is found by identity with the window's config object, not by
                // equality.
                if (buffer.getConfigObject() == window.getSelectedConfigObject()) {
                    model.setSelectedItem(holder);
                }
            }
            // The pixel count is looked up by the selected config's detector name; when no buffer
            // matches, 0 is shown.
            SegmentationBuffer selected = window.getImageSegmentationObject().findBuffer(window.getSelectedConfigObject().getDetectorName());
            pixelsLabel.setText(Settings.getLanguage("image_pixel_creator.segmentation.label.pixels", "Pixels") + " : "
                    + (selected == null ? 0 : selected.countPixels()));
        }
        // The model is installed at the end, after its selection is set, so the combo shows the
        // window's selected segmentation.
        segmentationCombo.setModel(model);
        // All controls follow the same rule: usable only while an image is shown.
        boolean editing = item != null;
        segmentationCombo.setEnabled(editing);
        paintButton.setEnabled(editing);
        removeButton.setEnabled(editing);
        previousButton.setEnabled(editing);
        nextButton.setEnabled(editing);
        saveButton.setEnabled(editing);
        cancelButton.setEnabled(editing);
        // Cleared only after the model is in place; from here on, user changes in the combo reach
        // the window again.
        updating = false;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Skips events raised by refresh itself, for example when the combo's model is replaced.
        if (updating) return;
        ImageSegmentationDesignWindow window = controlPanel.getImageSegmentationDesignWindow();
        // The window is fetched per event rather than kept, so it is always the one the control
        // panel holds now.
        if (event.getSource() == segmentationCombo) {
            ItemHolder holder = (ItemHolder) segmentationCombo.getSelectedItem();
            if (holder != null) {
                // Tells the window which segmentation to paint into; the cast holds because
                // refresh builds every holder from a buffer's config object.
                window.setSelectedConfigObject((SegmentationConfigObject) holder.getObject());
                // Refreshes so the pixel count shows the newly selected buffer; the updating flag
                // keeps this from firing the combo again.
                refresh();
            }
        } else if (event.getSource() == paintButton || event.getSource() == removeButton) {
            // Both flags are set from the buttons' states after the click, as the group has
            // already switched them.
            window.setEditActive(paintButton.isSelected());
            window.setNewRemoveActive(removeButton.isSelected());
            // The overlay draws with the brush while paint is selected and with rectangles
            // otherwise, which covers remove and neither tool.
            window.getSegmentationOverlay().setMode(paintButton.isSelected() ? ImageSegmentationMap2DOverlay.MODE_BRUSH
                    : ImageSegmentationMap2DOverlay.MODE_RECTANGLE);
        } else if (event.getSource() == previousButton) {
            // Moves one image back; the next button moves one image forward the same way.
            window.goToPreviousImageAnnotationItem(1);
        } else if (event.getSource() == nextButton) {
            window.goToNextImageAnnotationItem(1);
        } else if (event.getSource() == saveButton) {
            window.save();
        } else if (event.getSource() == cancelButton) {
            window.cancel();
        }
    }
}
