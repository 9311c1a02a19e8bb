package com.torvibex.tool.ui.component;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box whose popup is at least as wide as its widest item, even when the combo box
 * itself is narrower.
 *
 * @param <T> Type of the items.
 */
public class WideComboBox<T> extends JComboBox<T> {

    /** True while the combo box lays out its own children. */
    private boolean layingOut;

    /**
     * Creates an empty combo box.
     */
    public WideComboBox() {
        super();
    }

    /**
     * Creates a combo box showing a model.
     *
     * @param model The model.
     */
    public WideComboBox(ComboBoxModel<T> model) {
        super(model);
    }

    @Override
    public void doLayout() {
        layingOut = true;
        try {
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }

    /**
     * The popup takes its width from getSize, so outside layout the width reported is at least
     * the preferred width, which fits the widest item.
     */
    @Override
    public Dimension getSize() {
        Dimension size = super.getSize();
        if (!layingOut) {
            size.width = Math.max(size.width, getPreferredSize().width);
        }
        return size;
    }
}
