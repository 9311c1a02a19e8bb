package com.torvibex.tool.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.ui.component.OToolBar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * What does not fit in the width of a narrow panel goes on further lines, and the panel's height
 * follows, so that every component lies whole inside the panel.
 */
class FurtherLinesTest {

    @Test
    void aToolbarNarrowerThanItsButtonsCarriesThemOntoFurtherLines() {
        OToolBar toolbar = new OToolBar();
        for (String text : new String[] { "Select", "Clear", "Delete object", "Undo", "Redo" }) {
            toolbar.add(new JButton(text));
        }
        JPanel panel = inPanel(toolbar, toolbar.getPreferredSize().width * 2 / 3);
        int height = new JButton("Redo").getPreferredSize().height;
        assertTrue(toolbar.getHeight() >= 2 * height, "height " + toolbar.getHeight());
        assertInside(toolbar, panel);
    }

    @Test
    void aTableNarrowerThanItsColumnsPutsAValueUnderItsLabel() {
        JPanel table = new JPanel(new TableLayout(3, 2));
        JLabel label = new JLabel("Classification classes include");
        JTextField field = new JTextField(8);
        table.add(label);
        table.add(field);
        table.add(new JLabel("!"));
        JPanel panel = inPanel(table, label.getPreferredSize().width + field.getPreferredSize().width / 2);
        assertEquals(0, SwingUtilities.convertRectangle(table, field.getBounds(), panel).x);
        assertInside(table, panel);
    }

    /** Lay out a component in a panel of the given width, as a sidebar holds its rows. */
    private static JPanel inPanel(JPanel component, int width) {
        JPanel panel = new JPanel(new VerticalLayout());
        panel.add(component, VerticalLayout.place(0, true));
        panel.setSize(width, 400);
        /* A second pass asks the heights again with the widths known, as the layouts' revalidation does */
        layOut(panel);
        layOut(panel);
        return panel;
    }

    private static void layOut(Container container) {
        container.doLayout();
        for (Component child : container.getComponents()) {
            if (child instanceof Container) {
                layOut((Container) child);
            }
        }
    }

    /** Every button and field lies whole inside the panel and its row, at least as wide as it wants to be. */
    private static void assertInside(Component component, JPanel panel) {
        if (component instanceof JButton || component instanceof JTextField) {
            Rectangle r = SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), panel);
            assertTrue(r.x >= 0 && r.x + r.width <= panel.getWidth(), "at " + r);
            assertTrue(component.getY() + component.getHeight() <= component.getParent().getHeight(), "below its row at " + r);
            assertTrue(r.width >= component.getPreferredSize().width, "cut to " + r.width);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                assertInside(child, panel);
            }
        }
    }
}
