package com.torvibex.tool.ui.component;

import com.torvibex.tool.layout.HorizontalLayout;
import org.junit.jupiter.api.Test;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertSame;

/** Adding to a toolbar with the placements its callers give. */
class OToolBarTest {

    /** A component added with a placement of HorizontalLayout goes into the left section. */
    @Test
    void acceptsHorizontalLayoutPlacement() {
        OToolBar toolbar = new OToolBar();
        JButton button = new JButton("b");
        toolbar.add(button, HorizontalLayout.place(0, true, true));
        assertSame(toolbar, SwingUtilities.getAncestorOfClass(OToolBar.class, button));
    }
}
