/*
 * Shows and drives the rectangle editing of one image in a side bar. refresh reads the
 * ImagePixelDesignWindow held by the ControlPanel, fills the labels and the rectangle list, and
 * enables the buttons only while an image is being edited. actionPerformed forwards each button
 * click to that same window, looked up again on every call, so the panel keeps no editing state of
 * its own. The list changes only when refresh runs: the constructor calls it once and nothing in
 * this class calls it again, not even after a delete or save.
 */
package com.torvibex.app.ext.image_pixel_creator.control;

import com.torvibex.app.ext.image_pixel_creator.model.ImagePixelDesignWindow;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

/**
 * The side bar panel while the 2D objects of an image are edited: the image and its place in the
 * list, its rectangles, a toggle to draw rectangles on the map, delete, save and cancel.
 */
public final class ImagePixelPanel implements ActionListener {

    /**
     * Source of the current design window, the image counter and the list size; read on every
     * refresh and click.
     */
    private final ControlPanel controlPanel;
    private final JPanel panel;
    private final JLabel imageLabel;
    private final JLabel counterLabel;
    /**
     * One text row per rectangle, in the order the window returns them, so a row index is also the
     * rectangle's index for deleteRectangle.
     */
    private final DefaultListModel<String> rectangleModel = new DefaultListModel<String>();
    private final JList<String> rectangleList;
    private final JToggleButton drawButton;
    private final JButton deleteButton;
    private final JButton saveButton;
    private final JButton cancelButton;

    /**
     * Build the panel of a control panel.
     *
     * @param controlPanel The control panel.
     */
    public ImagePixelPanel(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        imageLabel = OrbitComponents.createLabel("");
        counterLabel = OrbitComponents.createLabel("");
        rectangleList = OrbitComponents.createList();
        rectangleList.setModel(rectangleModel);
        // Single selection, so the delete button acts on one rectangle at a time.
        rectangleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = OrbitComponents.createScrollPane(rectangleList);
        // Fixes the list's preferred height at 150 so a long list scrolls instead of growing the
        // side bar.
        Components.setPreferredHeight(scrollPane, 150);

        // A toggle, so its selected state says whether drawing is on; actionPerformed passes that
        // state on.
        drawButton = new JToggleButton(Settings.getLanguage("image_pixel_creator.pixel.button.rectangle", "Draw Rectangle"));
        drawButton.addActionListener(this);
        deleteButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.pixel.button.delete", "Delete"));
        deleteButton.addActionListener(this);
        saveButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.pixel.button.save", "Save"));
        saveButton.addActionListener(this);
        cancelButton = OrbitComponents.createButton(Settings.getLanguage("image_pixel_creator.pixel.button.cancel", "Cancel"));
        cancelButton.addActionListener(this);

        JPanel toolRow = OrbitComponents.createPanel(new HorizontalLayout());
        toolRow.add(drawButton, HorizontalLayout.place(0));
        toolRow.add(deleteButton, HorizontalLayout.place(5));
        JPanel endRow = OrbitComponents.createPanel(new HorizontalLayout());
        endRow.add(saveButton, HorizontalLayout.place(0));
        endRow.add(cancelButton, HorizontalLayout.place(5));
        // The two rows are wrapped in centered FlowLayout panels with no gaps, so they sit in the
        // middle of the side bar.
        JPanel toolPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        toolPanel.add(toolRow);
        JPanel endPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        endPanel.add(endRow);

        // The place values set the vertical gap before each row: 0, 2, 5, 5 and 10.
        JPanel content = OrbitLookAndFeel.createSideBarPanel();
        content.add(imageLabel, VerticalLayout.place(0, true));
        content.add(counterLabel, VerticalLayout.place(2, true));
        content.add(scrollPane, VerticalLayout.place(5, true));
        content.add(toolPanel, VerticalLayout.place(5, true));
        content.add(endPanel, VerticalLayout.place(10, true));
        panel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("image_pixel_creator.pixel.title", "2D Objects"),
                new JComponent[] {content});
        // Called before any window may exist, so refresh must and does handle a null window.
        refresh();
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
        return controlPanel.getImagePixelDesignWindow() != null && controlPanel.getImagePixelDesignWindow().isEditing();
    }

    /**
     * Show the image edited and its rectangles.
     */
    public void refresh() {
        ImagePixelDesignWindow window = controlPanel.getImagePixelDesignWindow();
        // Cleared first, so a refresh without an image leaves the list empty.
        rectangleModel.clear();
        ImageAnnotationItem item = window == null ? null : window.getImageAnnotationItem();
        // With no window or no image, the labels are blanked and the draw toggle is turned off.
        if (item == null) {
            imageLabel.setText("");
            counterLabel.setText("");
            drawButton.setSelected(false);
        } else {
            imageLabel.setText(item.getImageName());
            // Shown as position over total, for example "3/12" when the image is the third of
            // twelve in the list.
            counterLabel.setText(controlPanel.getCounter(item.getImagePath()) + "/" + controlPanel.getNumberOfImageAnnotationItemsInList());
            for (PixelDetectionRectangle rectangle : window.getPixelRectangles()) {
                Rectangle2D.Double r = rectangle.getRectangle();
                String tags = rectangle.getTags();
                // Coordinates and sizes are cut to whole numbers, so a rectangle tagged "car" at
                // (12.7, 3.2) of 40.9 by 20.1 reads "car (12, 3) 40 x 20"; without tags the row
                // starts at the parenthesis.
                rectangleModel.addElement((tags == null ? "" : tags + " ") + "(" + (int) r.x + ", " + (int) r.y + ") "
                        + (int) r.width + " x " + (int) r.height);
            }
        }
        // All four buttons follow the same rule: usable only while an image is shown.
        boolean editing = item != null;
        drawButton.setEnabled(editing);
        deleteButton.setEnabled(editing);
        saveButton.setEnabled(editing);
        cancelButton.setEnabled(editing);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The window is fetched per click rather than kept, so it is always the one the control
        // panel holds now.
        ImagePixelDesignWindow window = controlPanel.getImagePixelDesignWindow();
        if (event.getSource() == drawButton) {
            // The toggle has already switched when this event arrives, so its new state is passed
            // on.
            window.setDrawing(drawButton.isSelected());
        } else if (event.getSource() == deleteButton) {
            // getSelectedIndex gives -1 when no row is selected; the window receives that value as
            // it is.
            window.deleteRectangle(rectangleList.getSelectedIndex());
        } else if (event.getSource() == saveButton) {
            window.save();
        } else if (event.getSource() == cancelButton) {
            window.cancel();
        }
    }
}
