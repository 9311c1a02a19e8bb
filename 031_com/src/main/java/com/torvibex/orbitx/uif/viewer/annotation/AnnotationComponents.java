package com.torvibex.orbitx.uif.viewer.annotation;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureComponents;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Factory of the small components of the annotation panel. They look like those of the measure
 * panel, so both sidebars read alike.
 */
public final class AnnotationComponents {

    private AnnotationComponents() {
    }

    /**
     * A read-only, wrapping text area without border for the description of a tool.
     */
    public static JTextArea getDescriptionArea() {
        return MeasureComponents.getDescriptionArea();
    }

    /**
     * Mark a drawing button as selected (focus-coloured border) or not.
     */
    public static void setBorderColor(JButton button, boolean selected) {
        MeasureComponents.setBorderColor(button, selected);
    }

    /**
     * Give a label and its count label the focus colour when their annotation kind is the active
     * one, the normal label colour otherwise.
     */
    public static void setForegroundColorLabels(JLabel label, JLabel countLabel, boolean selected) {
        if (selected) {
            label.setForeground(OrbitLookAndFeel.getFocusColor());
            countLabel.setForeground(OrbitLookAndFeel.getFocusColor());
        } else {
            label.setForeground(UIManager.getColor("Label.foreground"));
            countLabel.setForeground(UIManager.getColor("Label.foreground"));
        }
    }
}
