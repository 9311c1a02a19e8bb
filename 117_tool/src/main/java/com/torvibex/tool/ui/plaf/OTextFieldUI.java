package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitColor;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * A flat text field: a one pixel gray line with a little padding inside.
 */
public class OTextFieldUI extends BasicTextFieldUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        JTextComponent c = getComponent();
        Border border = c.getBorder();
        // A border set by the caller is kept.
        if (border == null || border instanceof UIResource) {
            c.setBorder(new BorderUIResource(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(OrbitColor.GRAY_4),
                    BorderFactory.createEmptyBorder(2, 4, 2, 4))));
        }
    }
}
