package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.app.ext.image_pixel_creator.control.ControlPanel;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders an image of the list: its name, in bold when it has annotations of the kind shown
 * (2D objects or 2D segmentations), in red when its 2D objects could not be converted.
 */
public final class ListImageRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    /** The colour of images whose 2D objects were not converted. */
    public static final Color NOT_CONVERTED_COLOR = Color.RED;

    private final ControlPanel controlPanel;

    /**
     * Create the renderer of the image list of a control panel.
     *
     * @param controlPanel The control panel.
     */
    public ListImageRenderer(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * @param item The image.
     * @return true when the image has annotations of the kind the panel shows.
     */
    public boolean hasAnnotations(ImageAnnotationItem item) {
        return controlPanel.showObjects() ? item.hasPixelObjects() : item.hasSegmentationFiles();
    }

    /**
     * @param item The image.
     * @return true when the 2D objects of the image were not converted.
     */
    public boolean isNotConverted(ImageAnnotationItem item) {
        return controlPanel.getNotConvertedPixelObjects().contains(item.getOrbitFileName());
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setToolTipText(null);
        if (value instanceof ItemHolder) {
            ItemHolder holder = (ItemHolder) value;
            label.setText(holder.getTitle());
            if (holder.getObject() instanceof ImageAnnotationItem) {
                ImageAnnotationItem item = (ImageAnnotationItem) holder.getObject();
                label.setFont(label.getFont().deriveFont(hasAnnotations(item) ? Font.BOLD : Font.PLAIN));
                if (isNotConverted(item)) {
                    label.setForeground(NOT_CONVERTED_COLOR);
                    label.setToolTipText(Settings.getLanguage("image_pixel_creator.list.not_converted", "The 2D objects are not converted"));
                }
            }
        }
        return label;
    }
}
