/*
 * Shows the workspace layout in an 800 by 600 frame, sets the split divider to 123 pixels, hides
 * the bottom panel and shows it again, then checks the divider is still at 123. Each Swing step
 * runs on the event thread through invokeAndWait, so it has finished before the next one starts.
 */
package com.torvibex.app.torvibex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The layout of the program's window: the map above, the tabs below. It needs a display.
 */
class WorkspaceLayoutTest {

    @Test
    void theDividerBetweenMapAndTabsStaysWhereItWasWhenTheTabsAreHiddenAndShownAgain() throws Exception {
        // Without a display the test is skipped rather than failed, because creating the JFrame
        // would throw HeadlessException.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the layout is shown in a window: a display is needed");
        WorkspaceLayout layout = new WorkspaceLayout();
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                layout.setCenterPanelVisible(true);
                layout.setBottomPanelVisible(true);
                frame.add(layout.getComponent());
                frame.setSize(800, 600);
                frame.setVisible(true);
            });
            // The split pane is read as the CENTER component of the layout's BorderLayout, so the
            // cast fails if anything else is placed there.
            JSplitPane split = (JSplitPane) ((BorderLayout) layout.getComponent().getLayout()).getLayoutComponent(BorderLayout.CENTER);
            SwingUtilities.invokeAndWait(() -> split.setDividerLocation(123));
            // Validating after each change lays the frame out again, so the final read sees the
            // divider as it is after the hide and show.
            SwingUtilities.invokeAndWait(() -> frame.validate());
            SwingUtilities.invokeAndWait(() -> layout.setBottomPanelVisible(false));
            SwingUtilities.invokeAndWait(() -> frame.validate());
            SwingUtilities.invokeAndWait(() -> layout.setBottomPanelVisible(true));
            SwingUtilities.invokeAndWait(() -> frame.validate());
            SwingUtilities.invokeAndWait(() -> assertEquals(123, split.getDividerLocation()));
        } finally {
            // Disposing in finally closes the window even when the assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
