/*
 * Starts the program in its own window, with English texts copied into a temporary system path,
 * and opens a one-point GeoJSON file before each test. After each test it closes the session. The
 * tests show sidebar panels or switch maps, validate the window several times on the event thread,
 * and then check the bounds of buttons and fields. Each test converts those bounds into the
 * coordinates of the sidebar, a viewport or a row. The last test draws an annotation text into an
 * image before and after making it unscaled, and compares the pixel widths. The recursive helpers
 * walk component trees depth-first, parents before children.
 */
package com.torvibex.app.torvibex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.annotation.AnnotationDataSet;
import com.torvibex.orbitx.uif.annotation.AnnotationRenderer;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tools sidebar of the program's window: its 2D Annotations panel and the texts it converts.
 * They need a display.
 */
class ToolsSidebarTest {

    /**
     * The point is at 121000, 487000, the same place where the annotation test creates its text
     * and clicks.
     */
    private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[121000,487000]},\"properties\":{}}]}";

    @TempDir
    Path dir;

    /**
     * Set by start and used by the tests and by stop.
     */
    private MainModule mainModule;
    private UIFDesktop desktop;

    /** Start the explorer in its window with a data set opened. */
    @BeforeEach
    void start() throws Exception {
        // Thrown in a BeforeEach, the assumption skips the test, and stop then finds mainModule
        // still null.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the program shows its window: a display is needed");
        Path config = Files.createDirectories(dir.resolve("config")).resolve("torvibex.ini");
        Files.write(config, ("torvibex.product.identifier=269\nworkspace.element.torvibex_mapGL=true\n"
                + "system.userdatapath=" + dir.resolve("user").toString().replace('\\', '/') + "/\n"
                + "system.systemdatapath=" + dir.resolve("system").toString().replace('\\', '/') + "/\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        /* The program's texts, with the images that they name. */
        try (InputStream texts = ToolsSidebarTest.class.getResourceAsStream("/language/english.ini")) {
            // The fresh temporary folder has no language file yet, so Files.copy does not meet an
            // existing target. Lookups by text such as "Convert", "Browse" and "Map 2D" match the
            // texts in this file.
            Files.copy(texts, Files.createDirectories(dir.resolve("language")).resolve("english.ini"));
        }
        // Unlike the embedded start, this start shows the program's own window.
        Application application = ApplicationStarter.start(null, new String[] { "-systempath:" + dir, "-automated" });
        mainModule = ((TorviBexApplication) application).getMainModule();
        Path geojson = Files.write(dir.resolve("reg.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        // A file with the same base name as the GeoJSON file, holding DataSetCRS, is written next
        // to it before the drop.
        Files.write(dir.resolve("reg.ord"), "DataSetCRS=28992\n".getBytes(StandardCharsets.ISO_8859_1));
        // Run through invokeAndWait, the drop has finished on the event thread before the desktop
        // is read.
        SwingUtilities.invokeAndWait(() -> mainModule.getViewModule().dropFile(geojson.toString()));
        desktop = mainModule.getViewModule().getDesktop();
    }

    @AfterEach
    void stop() throws Exception {
        // mainModule is null when start stopped before assigning it, as on a headless display, so
        // there is no session to close.
        if (mainModule != null) {
            SwingUtilities.invokeAndWait(() -> mainModule.closeSessionInternal(true, false));
        }
    }

    @Test
    void everyButtonAndFieldOfThe2DAnnotationsLiesWholeInTheSidebar() throws Exception {
        TorviBexWorkspace workspace = (TorviBexWorkspace) mainModule.getApplication().getWorkspace();
        // The panel is shown by its workspace identifier, on the event thread.
        SwingUtilities.invokeAndWait(() -> workspace.setVisibility("torvibex_tools_annotation", true));
        JComponent sidebar = workspace.getLayoutPanel().getRightPanel();
        /* The rows take their height once their width is known: the layouts ask again on the event thread. */
        for (int i = 0; i < 4; i++) {
            SwingUtilities.invokeAndWait(() -> sidebar.getRootPane().validate());
        }
        SwingUtilities.invokeAndWait(() -> {
            // The sidebar is expected to be exactly 250 pixels wide.
            assertEquals(250, sidebar.getWidth());
            // count asserts the fit of each shown control. Requiring more than 30 of them checks
            // that the panel's contents are actually shown.
            assertTrue(count(sidebar, sidebar) > 30);
        });
    }

    @Test
    void the2DEditsPanelScrollsToItsLastCheckBoxAndThe2DConstructionsOpenAtTheirTop() throws Exception {
        TorviBexWorkspace workspace = (TorviBexWorkspace) mainModule.getApplication().getWorkspace();
        SwingUtilities.invokeAndWait(() -> workspace.setVisibility("torvibex_tool_2d_edit", true));
        JComponent sidebar = workspace.getLayoutPanel().getRightPanel();
        // A one-element array lets the event-thread lambda hand its result back, because a local
        // variable captured by a lambda must be effectively final.
        Component[] box = new Component[1];
        SwingUtilities.invokeAndWait(() -> box[0] = find(sidebar, "Highlight all snappable object points"));
        for (int i = 0; i < 4; i++) {
            SwingUtilities.invokeAndWait(() -> sidebar.getRootPane().validate());
        }
        // The rectangle is in the check box's own coordinates, starting at 0,0 and of its size, so
        // the scroll pane scrolls just far enough to show the whole box.
        SwingUtilities.invokeAndWait(() -> ((JComponent) box[0]).scrollRectToVisible(new Rectangle(box[0].getSize())));
        SwingUtilities.invokeAndWait(() -> {
            Rectangle r = SwingUtilities.convertRectangle(box[0].getParent(), box[0].getBounds(), sidebar);
            // Only the vertical fit is checked: the box's top and bottom must lie within the
            // sidebar's height.
            assertTrue(r.y >= 0 && r.y + r.height <= sidebar.getHeight(), "at " + r + " in a sidebar " + sidebar.getHeight() + " high");
        });
        /* 2D Constructions, opened next, shows its top. */
        JScrollPane pane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, box[0]);
        SwingUtilities.invokeAndWait(() -> workspace.setVisibility("torvibex_tool_construction", true));
        SwingUtilities.invokeAndWait(() -> sidebar.getRootPane().validate());
        SwingUtilities.invokeAndWait(() -> {
            // The same scroll pane now shows another view that no longer contains the check box,
            // and that view is scrolled to y 0.
            assertFalse(((Container) pane.getViewport().getView()).isAncestorOf(box[0]));
            assertEquals(0, pane.getViewport().getViewPosition().y);
        });
    }

    @Test
    void theConvertPanelShowsItsBrowseButtonWholeInTheSidebar() throws Exception {
        TorviBexWorkspace workspace = (TorviBexWorkspace) mainModule.getApplication().getWorkspace();
        JComponent sidebar = workspace.getLayoutPanel().getRightPanel();
        SwingUtilities.invokeAndWait(() -> {
            // A fixed window size of 1280 by 800 makes the sidebar's height the same on every
            // display.
            SwingUtilities.getWindowAncestor(desktop.getViewportComponent2D().getComponent()).setSize(1280, 800);
            /* Tools > Convert in the tools menu. */
            ((AbstractButton) find(mainModule.getActionCenter().getToolsPopupMenu(), "Convert")).doClick();
        });
        for (int i = 0; i < 4; i++) {
            SwingUtilities.invokeAndWait(() -> sidebar.getRootPane().validate());
        }
        SwingUtilities.invokeAndWait(() -> {
            Component browse = find(sidebar, "Browse");
            JViewport view = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, browse);
            Rectangle r = SwingUtilities.convertRectangle(browse.getParent(), browse.getBounds(), view);
            // The button must be showing, lie whole within its viewport's width and be no narrower
            // than its preferred width.
            assertTrue(browse.isShowing() && r.x >= 0 && r.x + r.width <= view.getWidth() && r.width >= browse.getPreferredSize().width,
                    "Browse at " + r + " in a view " + view.getWidth() + " wide");
        });
    }

    @Test
    void theOptimizePanelShowsItsFilenameFilterButtonWholeInItsRow() throws Exception {
        TorviBexWorkspace workspace = (TorviBexWorkspace) mainModule.getApplication().getWorkspace();
        JComponent sidebar = workspace.getLayoutPanel().getRightPanel();
        SwingUtilities.invokeAndWait(() -> {
            SwingUtilities.getWindowAncestor(desktop.getViewportComponent2D().getComponent()).setSize(1280, 800);
            /* Tools > Optimize in the tools menu. */
            ((AbstractButton) find(mainModule.getActionCenter().getToolsPopupMenu(), "Optimize")).doClick();
        });
        for (int i = 0; i < 4; i++) {
            SwingUtilities.invokeAndWait(() -> sidebar.getRootPane().validate());
        }
        SwingUtilities.invokeAndWait(() -> {
            // A button is matched by its tool tip only while showing, so a hidden button with the
            // same tip is skipped.
            Component arrow = findButtonWithTip(sidebar, OrbitNaming.getTooltipFilenameFilter());
            Rectangle r = arrow.getBounds();
            Container row = arrow.getParent();
            // Bounds are in the coordinates of the button's parent, so they are checked against
            // that row's size.
            assertTrue(arrow.isShowing() && r.x >= 0 && r.y >= 0 && r.x + r.width <= row.getWidth() && r.y + r.height <= row.getHeight()
                    && r.width >= arrow.getPreferredSize().width, "the filter's button at " + r + " in a row " + row.getSize());
        });
    }

    @Test
    void theMapHeaderStaysOneLineHighAfterASwitchOfMaps() throws Exception {
        JComponent window = SwingUtilities.getRootPane(desktop.getViewportComponent2D().getComponent());
        AbstractButton[] maps = new AbstractButton[2];
        SwingUtilities.invokeAndWait(() -> {
            maps[0] = (AbstractButton) find(window, "Map 2D");
            maps[1] = (AbstractButton) find(window, "Map 3D (GL)");
        });
        // The test clicks the 3D map and then the 2D map, so the header is checked after a switch
        // back to 2D.
        for (AbstractButton map : new AbstractButton[] { maps[1], maps[0] }) {
            SwingUtilities.invokeAndWait(map::doClick);
            /* The header is laid out before the next switch, as between a user's clicks. */
            for (int i = 0; i < 4; i++) {
                SwingUtilities.invokeAndWait(window::validate);
            }
        }
        SwingUtilities.invokeAndWait(() -> {
            /* The row of map buttons is the header's highest item. */
            Component row = maps[0].getParent();
            // The tool bar holding the map buttons must be exactly as high as their row.
            assertEquals(row.getHeight(), SwingUtilities.getAncestorOfClass(OToolBar.class, row).getHeight());
        });
    }

    @Test
    void aTextKeepsItsSizeOnScreenFromScaledToUnscaled() throws Exception {
        AnnotationFunctionGroup group = (AnnotationFunctionGroup)
                desktop.getViewportFunctionManager2D().findFunctionGroup(AnnotationFunctionGroup.NAME);
        I_ViewportComponent map2D = desktop.getViewportComponent2D();
        JComponent map = (JComponent) map2D.getComponent();
        SwingUtilities.invokeAndWait(() -> {
            // Creates a new annotation data set and adds the text "HH" at the data set's point,
            // using the view definition that the width is later measured in.
            group.newDataSet();
            group.getCurrentDataSet().createObject(401, SpatialPoint.create(CoordinateModel.CM_2D,
                    new Coord2dDouble(121000, 487000)), "HH", null, group.getManager().getViewDefinition());
        });
        ViewDefinition view = group.getManager().getViewDefinition();
        // widths[0] is measured before the selection and widths[1] after the change to unscaled.
        // The array lets the lambdas write them.
        int[] widths = new int[] { textWidth(group.getCurrentDataSet(), view), 0 };
        SwingUtilities.invokeAndWait(() -> {
            /* Select the text with a click of the select tool, then turn the selection unscaled. */
            group.getSelectFunction().actionPerformed(group.getSelectFunction().getStartAction());
            // Converts the point from map coordinates to pixels of the map component, where the
            // click is dispatched.
            Point2D.Double p = map2D.systemToComponent(new Point2D.Double(121000, 487000));
            // A press, a release and a click at one pixel form a single click of the select tool.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                map.dispatchEvent(mouse(map, id, (int) p.x, (int) p.y));
            }
            group.actionPerformed(group.getScaledOrUnscaledAction());
        });
        widths[1] = textWidth(group.getCurrentDataSet(), view);
        // The message takes a found description 501 of "HH" as the sign that the text became
        // unscaled. Requiring more than 8 pixels rules out an empty drawing, which textWidth gives
        // as a negative width.
        assertTrue(group.getCurrentDataSet().findDescription(501, "HH") != null && widths[0] > 8, "not unscaled, or width " + widths[0]);
        // A difference of up to 1 pixel is allowed, for rounding between the two drawings.
        assertEquals(widths[0], widths[1], 1, "the text changed its size on screen");
    }

    /**
     * Count the buttons and text fields shown in a component, asserting that each lies whole
     * inside the sidebar at its full width, and that a button shows a text or an image.
     */
    private static int count(Component component, JComponent sidebar) {
        int count = 0;
        // Hidden controls are neither checked nor counted.
        if ((component instanceof AbstractButton || component instanceof JTextField) && component.isShowing()) {
            Rectangle r = SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), sidebar);
            // A text field gets the name "field", which is never empty, so the check below never
            // casts a field to AbstractButton. A button whose text is null or empty must show an
            // icon instead.
            String name = component instanceof AbstractButton ? ((AbstractButton) component).getText() : "field";
            // Every edge of the control, in sidebar coordinates, must lie within the sidebar's
            // bounds.
            assertTrue(r.x >= 0 && r.x + r.width <= sidebar.getWidth() && r.y >= 0 && r.y + r.height <= sidebar.getHeight(),
                    name + " at " + r);
            // A control narrower than its preferred width has been cut by the layout.
            assertTrue(r.width >= component.getPreferredSize().width, name + " cut to " + r.width);
            assertTrue(name != null && !name.isEmpty() || ((AbstractButton) component).getIcon() != null,
                    "a button with neither text nor image: " + ((JComponent) component).getToolTipText());
            count++;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                count += count(child, sidebar);
            }
        }
        return count;
    }

    /** The first button of a component with the given text. */
    private static Component find(Component component, String text) {
        // This does not check isShowing, so a hidden button with the text can be returned. The
        // result is null when no button has the text.
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown button of a component with the given tool tip. */
    private static Component findButtonWithTip(Component component, String tip) {
        if (component instanceof AbstractButton && component.isShowing() && tip.equals(((AbstractButton) component).getToolTipText())) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = findButtonWithTip(child, tip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The width in pixels of what the annotations draw in the view. */
    private static int textWidth(AnnotationDataSet annotations, ViewDefinition view) throws Exception {
        // The image is the size of the view and is filled with white, so only drawn pixels differ
        // from white.
        BufferedImage image = new BufferedImage(view.getViewWidth(), view.getViewHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // With the view's system-to-device transform set, the annotations are drawn at their pixel
        // positions in the view.
        g.setTransform(view.getWorkSet().getSystemToDeviceTransform());
        AnnotationRenderer.renderDataSet(g, annotations, view);
        g.dispose();
        int left = image.getWidth();
        int right = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A pixel counts as drawn when its lowest byte, the blue channel, is under 128.
                if ((image.getRGB(x, y) & 0xFF) < 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // The width spans the leftmost and rightmost drawn columns. Drawn columns 40 to 59 give 59
        // - 40 + 1 = 20. With nothing drawn, left keeps the image width and right stays -1, so the
        // result is minus the image width.
        return right - left + 1;
    }

    /** A left-button mouse event at a point of a component. */
    private static MouseEvent mouse(Component component, int id, int x, int y) {
        // Only the press carries the button-1 down mask. Each event has a click count of 1, is not
        // a popup trigger, and names button 1.
        return new MouseEvent(component, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1);
    }
}
