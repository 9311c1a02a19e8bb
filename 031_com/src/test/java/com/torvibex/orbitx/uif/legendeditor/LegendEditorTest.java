/*
 * Checks that a colour picked in the legend editor and applied is the colour the map viewer then
 * draws the line with. The test drives real Swing dialogs. Clicks are posted to the event queue,
 * so a modal dialog blocks the event thread and not the test thread. The test thread polls the
 * shown windows for the component it needs next, with find searching one component tree and await
 * repeating that every 50 ms. The order is: preview, colour field, chooser, the chooser's OK, the
 * style editor's OK, then applyLegend and a pixel check.
 */
package com.torvibex.orbitx.uif.legendeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.MapWindow;
import com.torvibex.orbitx.uif.legendeditor.editors.style.LineStyleEditorPreview;
import com.torvibex.orbitx.uif.util.UIFDesktop;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legend editor of a dataset: a click on the line style preview opens its editor, a click on
 * the colour opens the colour chooser; the colour picked there and applied is the colour the map
 * viewer then draws the line with. Runs in windows (modal dialogs), so it needs a display.
 */
class LegendEditorTest {

    @TempDir
    Path dir;

    /** Find a component in a component tree. */
    private static Component find(Component root, Predicate<Component> test) {
        // The search is depth-first and tests a node before its children, so the first match in
        // component order is returned. When nothing matches, it returns null.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                Component found = find(child, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Wait until a shown window holds a component, and give it. */
    private static Component await(Predicate<Component> test) throws Exception {
        // The wait makes at most 200 tries of 50 ms, about ten seconds, before it fails.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Window.getWindows also lists hidden windows, so only showing ones are searched.
                // This keeps a closed dialog from being found again.
                Component found = window.isShowing() ? find(window, test) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No window shows the component");
    }

    /**
     * The click is posted with invokeLater because it may open a modal dialog, which would block a
     * direct caller until the dialog closes. The point (5, 5) is in the component's own
     * coordinates.
     */
    private static void clickLater(Component component) {
        SwingUtilities.invokeLater(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    private static Predicate<Component> button(String text) {
        return c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
    }

    @Test
    void aColourPickedInTheEditorIsTheColourTheViewerDraws() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (MapWindow map = new MapWindow(null, 0, 0)) {
            // The vertical line at world x = 100 runs down pixel column 100, so pixel (100, 50)
            // lies on it.
            I_DataSet lines = map.open(dir, "lines.ovf", MapWindow.lines(1, 100, 0, 100, 100));
            map.show(lines);
            // The pixel must not already be magenta, so the final check proves that the new colour
            // made the change.
            assertNotEquals(0xFF00FF, map.paint().getRGB(100, 50) & 0xFFFFFF);

            LegendEditor editor = new LegendEditor(new UIFDesktop());
            editor.setDataSet(lines);
            Component preview = find(editor.getComponent(), c -> c instanceof LineStyleEditorPreview);

            /* The preview opens the line style editor; its colour field opens the colour chooser. */
            clickLater(preview);
            Component colourLabel = await(c -> c instanceof JLabel && ((JLabel) c).getText().startsWith("Color"));
            Container row = colourLabel.getParent();
            // The colour field is the component just after the label in its row. Its first child
            // is what gets clicked.
            Container field = (Container) row.getComponent(indexOf(row, colourLabel) + 1);
            clickLater(field.getComponent(0));
            JColorChooser chooser = (JColorChooser) await(c -> c instanceof JColorChooser);
            // Swing components are changed on the event thread, and invokeAndWait makes sure the
            // colour is set before OK is pressed.
            SwingUtilities.invokeAndWait(() -> chooser.setColor(Color.MAGENTA));
            Window chooserWindow = SwingUtilities.getWindowAncestor(chooser);
            SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(chooserWindow, button("OK"))).doClick());
            Window styleWindow = SwingUtilities.getWindowAncestor(colourLabel);
            // This waits until the chooser has closed while the style window still shows the
            // label.
            await(c -> c == colourLabel && !chooserWindow.isShowing());
            SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(styleWindow, button("OK"))).doClick());
            // This waits up to about ten seconds for the style editor to close, without failing if
            // it stays open.
            for (int i = 0; i < 200 && styleWindow.isShowing(); i++) {
                Thread.sleep(50);
            }

            // Only after applyLegend is the pixel expected to be 0xFF00FF.
            editor.applyLegend();
            assertEquals(0xFF00FF, map.paint().getRGB(100, 50) & 0xFFFFFF);
        }
    }

    /**
     * The method returns -1 when the child is not in the parent.
     */
    private static int indexOf(Container parent, Component child) {
        for (int i = 0; i < parent.getComponentCount(); i++) {
            if (parent.getComponent(i) == child) {
                return i;
            }
        }
        return -1;
    }
}
