/*
 * Exercises the export-view extension in two ways. The first test registers the extension and
 * opens an Orbit client with a one-line OVF dataset in a 200 x 100 viewport. It wires a Workspace
 * and an Application as dynamic proxies, opens the extension through AppExtensionManager and
 * drives its window from the side bar item. A helper thread answers the modal file chooser, and
 * the test then checks the written image and its world file. The second test calls
 * ExportViewProperties directly to check how scale, DPI and pixel size convert, including copying
 * a pixel size from a selected image's world file. The helpers search component trees depth-first
 * and build the proxies.
 */
package com.torvibex.app.ext.exportview;

import com.torvibex.app.ext.exportview.ui.ExportViewProperties;
import com.torvibex.app.ext.exportview.ui.TargetImageOptionsPanel;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.image.util.GeoreferenceFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Print image to file as the program runs it: the extension, found through its registration and
 * opened on the side bar, opens its window filled from the map view, and OK writes the view to the
 * image file chosen in the file dialog, with its world file. Needs a display (the window).
 */
class PrintToFileTest {

    /**
     * JUnit gives each test a fresh directory. The OVF dataset and the written images all go here
     * and are removed afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void printsTheViewToAnImageFile() throws Exception {
        // Loads the extension registrations. The assertion then checks that this package's
        // ExtensionManager is among the registered class names, so a missing registration fails
        // before any window work.
        com.torvibex.tool.extension.ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ExtensionManager.class.getName()));

        /* A map of one line over the world box (0,0)-(200,100) on 200 x 100 pixels. */
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        // The client must be open before viewports and datasets are made from it. The finally
        // block closes it even when an assertion fails.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // 200 x 100 pixels at the default resolution. The box on the next line maps world
            // (0,0)-(200,100) onto them, so one pixel covers one world unit.
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            view.setBoxSystemArea(0, 0, 200, 100, 0.0);
            I_Viewport viewport = client.openViewport("map", view);
            String lines = dir.resolve("lines.ovf").toString();
            // One horizontal line at y = 50 running from x 0 to x 200, written as the only model
            // of a new OVF file.
            OVFFile.writeFile(lines, 1, false, false, false, new Model[] {line(0, 50, 200, 50)});
            LayerList layers = new LayerList();
            // The layer names the dataset by the name the client gives it on opening, not by its
            // file path.
            layers.add(new DataSetLayer(client.openDataSet(lines).getDataSetName()));
            viewport.setLayerList(layers);
            ViewportComponent component = new ViewportComponent(viewport, false, false);
            // The component is never placed in a frame, so it is sized by hand to the view's pixel
            // size. The function manager built on it is what the Application proxy hands to the
            // extension.
            component.setSize(200, 100);
            ViewportFunctionManager viewManager = new ViewportFunctionManager(component);

            /* The extension opened on the side bar of the workspace. */
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            // The workspace and the side bar refer to each other. The one-element array lets the
            // proxy's lambda return a side bar that is only built on the next line.
            Workspace workspace = proxy(Workspace.class, (name) -> name.equals("getSidebarArea") ? sidebar[0] : null);
            sidebar[0] = new DefaultSideBarArea(workspace);
            // Only getWorkspace and getViewManager are answered. Every other Application method
            // gets null, or false for boolean results, from the proxy helper.
            Application application = proxy(Application.class, (name) -> name.equals("getWorkspace") ? workspace
                    : name.equals("getViewManager") ? viewManager : null);
            AppExtensionManager manager = new AppExtensionManager(application);
            // Created by class name with the id exportview and the remaining arguments empty or
            // zero. openExtensions then adds its items to the side bar, which hasItemsExtensions
            // confirms.
            manager.createExtension(ExtensionManager.class.getName(), null, "exportview", null, null, 0, null, null);
            manager.openExtensions();
            assertTrue(sidebar[0].hasItemsExtensions());

            /* The side bar item opens the window with the scale of the view. */
            JMenuItem open = (JMenuItem) Arrays.stream(sidebar[0].getPopupMenuExtensions().getComponents())
                    .filter(c -> c instanceof JMenuItem && "Open Print Image to File".equals(((JMenuItem) c).getText()))
                    .findFirst().orElseThrow();
            // invokeAndWait returns once the click has been handled on the event thread. The
            // window is then found as the showing one that contains a text field.
            SwingUtilities.invokeAndWait(open::doClick);
            Window window = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && find(w, JTextField.class) != null)
                    .findFirst().orElseThrow();
            JTextField scaleField = find(window, JTextField.class);
            // The first text field shows the reciprocal of the view scale; for example, a scale of
            // 0.001 reads 1000. The text is parsed back, so the comparison uses a tolerance.
            assertEquals(1 / viewport.getViewDefinition().getScale(), Double.parseDouble(scaleField.getText()), 1e-6);

            /* OK at 9.6 DPI: the file is chosen in the dialog, the view is written there with a world file. */
            Arrays.stream(all(window)).filter(c -> c instanceof JTextField).skip(1).map(c -> (JTextField) c).findFirst()
                    .orElseThrow().setText("9.6");
            // The DPI was typed into the second text field in depth-first order. The target file
            // exists only once the file dialog has been answered.
            File target = dir.resolve("print.png").toFile();
            // The click opens a modal file dialog and may block this thread, so the answer must
            // come from a thread started before OK is pressed.
            Thread chooser = answerFileDialog(target);
            AbstractButton ok = Arrays.stream(all(window)).filter(c -> c instanceof AbstractButton
                    && "OK".equals(((AbstractButton) c).getText())).map(c -> (AbstractButton) c).findFirst().orElseThrow();
            ok.doClick();
            // Waits at most 10 seconds, the same limit the answering thread polls for. If no file
            // was chosen by then, the read below fails.
            chooser.join(10000);
            java.awt.image.BufferedImage image = ImageIO.read(target);
            assertNotNull(image);
            /* 9.6 DPI is a tenth of the view's 96: 20 x 10 pixels of 10 units. */
            assertEquals(20, image.getWidth());
            // At 9.6 DPI the 200-unit-wide view is 20 pixels wide, so each pixel spans 200 / 20 =
            // 10 units, which is the world file's X scale.
            assertEquals(10, GeoreferenceFile.read(target.getPath()).getScaleX(), 1e-9);
            assertTrue(new File(GeoreferenceFile.getWorldFileName(target.getPath())).exists());
            // The window hides itself once the file has been written.
            assertFalse(window.isVisible());
            manager.closeExtensions();
            // Closing the extensions takes their items off the side bar again.
            assertFalse(sidebar[0].hasItemsExtensions());
        } finally {
            client.close();
            // The driver was added through the static manager, so it is removed here to keep it
            // out of other tests.
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void scaleResolutionAndPixelSizeRules() throws Exception {
        // The properties panel is built before any Application is attached. createExtension is
        // called only later, when the copy-pixel-size action needs a dataset list.
        ExtensionManager extension = new ExtensionManager();
        ExportViewProperties properties = new ExportViewProperties(extension);
        // Text fields in depth-first order. Index 0 is the scale and index 2 the pixel size, as
        // the assertions below use them.
        JTextField[] fields = Arrays.stream(all(properties)).filter(c -> c instanceof JTextField).toArray(JTextField[]::new);
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);

        /* The scale is shown as its reciprocal; the typed DPI becomes a render resolution. */
        properties.setScale(0.0001);
        // A scale of 0.0001 is shown as its reciprocal 10000.0, and getScale turns that text back
        // into 0.0001.
        assertEquals("10000.0", fields[0].getText());
        assertEquals(0.0001, properties.getScale(), 1e-12);
        properties.setResolution(192);
        // 192 DPI is twice the 96 DPI the view's default resolution stands for, so the render
        // resolution doubles.
        assertEquals(2 * ViewDefinition.DEFAULT_RESOLUTION, properties.getResolution(view), 1e-6);

        /* An empty scale cannot be read; a positive pixel size overrides scale and resolution. */
        fields[0].setText("");
        // The empty text is parsed as a number, which raises the NumberFormatException.
        assertThrows(NumberFormatException.class, properties::getScale);
        fields[2].setText("0.5");
        // With a pixel size of 0.5, getScale returns 1 and getResolution returns 2 for this view.
        // The empty scale field no longer throws, because it is not read.
        assertEquals(1, properties.getScale());
        assertEquals(2, properties.getResolution(view));

        /* Copy pixel size: from the world file of the image selected in the dataset list. */
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DataSetList list = new DataSetList(client, false);
            // Only getDataSetList is answered, so the copy action takes the selected dataset from
            // this list.
            Application application = proxy(Application.class, (name) -> name.equals("getDataSetList") ? list : null);
            extension.createExtension(application, null, "exportview", null, null, 0, null, null);
            fields[2].setText("");
            // Nothing is selected yet, so the action leaves the pixel size field empty.
            properties.getCopyPixelSizeAction().doAction();
            assertEquals("", fields[2].getText());

            String image = dir.resolve("ortho.png").toString();
            ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(image));
            // The item points at the PNG path, and the copy action looks for the world file of
            // that image.
            DataSetItem item = new DataSetItem(list, "ortho", "ortho", "PNG", image, null);
            list.add(item);
            list.setSelected(item);
            properties.getCopyPixelSizeAction().doAction();
            assertEquals("", fields[2].getText()); // no world file yet
            GeoreferenceFile.write(image, new AffineTransform(0.25, 0, 0, -0.25, 1000, 2000));
            // The world file's X pixel size of 0.25 is what the action copies into the field.
            properties.getCopyPixelSizeAction().doAction();
            assertEquals(0.25, Double.parseDouble(fields[2].getText()), 1e-12);
        } finally {
            client.close();
        }

        /* A format without an options editor asks nothing. */
        assertTrue(TargetImageOptionsPanel.getWriteOptions(null, dir.resolve("x.unknownformat").toString()).isEmpty());
        // The extension offers no component for an unknown id and returns null.
        assertNull(extension.getComponent("any"));
    }

    /** A model of one line. */
    private static Model line(double... xy) {
        Model model = Model.create(new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        // The values come in x,y pairs. With an odd count the last value is unused, because the
        // length is halved by integer division.
        Coordinate[] coordinates = new Coordinate[xy.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coord2dDouble(xy[2 * i], xy[2 * i + 1]);
        }
        SPath path = new SPath(CoordinateModel.CM_2D);
        // The whole coordinate list becomes the path's single part.
        path.addPart(SPart.fromCoordinates(coordinates, false));
        // A single object with id 1 and no attribute sets.
        model.addObject(new SpatialInformationObject(1, new SpatialLine(path), new AttributeSet[0]), true);
        return model;
    }

    /** Answer the file dialog with a file, and close any options dialog that follows. */
    private static Thread answerFileDialog(File file) {
        // Polls every 50 ms for up to 10 seconds. The first showing file chooser gets the file,
        // and every later showing dialog without a chooser is disposed, so an options dialog
        // cannot hold up the write.
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            boolean chosen = false;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing()) continue;
                    JFileChooser fileChooser = find(w, JFileChooser.class);
                    try {
                        if (fileChooser != null && !chosen) {
                            chosen = true;
                            SwingUtilities.invokeAndWait(() -> {
                                // The first filter that accepts the file is selected before the
                                // file is set, so the chooser's filter matches the target's
                                // format.
                                Arrays.stream(fileChooser.getChoosableFileFilters()).filter(f -> f.accept(file))
                                        .findFirst().ifPresent(fileChooser::setFileFilter);
                                fileChooser.setSelectedFile(file);
                                // Closes the chooser as if its approve button had been pressed.
                                fileChooser.approveSelection();
                            });
                        } else if (fileChooser == null && chosen) {
                            // Reached only after the choice has been made, for dialogs that hold
                            // no chooser.
                            SwingUtilities.invokeAndWait(w::dispose);
                        }
                    } catch (Exception e) {
                        // A failure inside invokeAndWait is rethrown here and ends this thread.
                        // The test then notices it only through the missing file.
                        throw new IllegalStateException(e);
                    }
                }
                // Stops as soon as the chosen file exists on disk, without waiting for the full 10
                // seconds.
                if (chosen && file.exists()) return;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the polling early.
                    return;
                }
            }
        });
        thread.start();
        return thread;
    }

    private static <T> T find(Container container, Class<T> type) {
        // The first component of the type in the depth-first order of all(), or null when there is
        // none.
        return Arrays.stream(all(container)).filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /**
     * Depth-first, with each child listed before its own children, so the order follows the layout
     * nesting.
     */
    private static Component[] all(Container container) {
        java.util.List<Component> list = new java.util.ArrayList<>();
        for (Component c : container.getComponents()) {
            list.add(c);
            if (c instanceof Container) list.addAll(Arrays.asList(all((Container) c)));
        }
        return list.toArray(new Component[0]);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(PrintToFileTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> {
                    Object value = answer.apply(method.getName());
                    // Calls are answered by method name only. A null answer becomes false for
                    // boolean methods, because a proxy may not return null for a primitive result.
                    return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }
}
