/*
 * Both tests write 20 points on a grid to a temporary dataset, put a map component on a desktop
 * and drive the panel through its text fields, numeric field and buttons. The first renders the
 * overlay into an image the size of the view to check for colour at the centre and none in a
 * corner, then saves the raster and compares its georeference with the view. The second gives a
 * target in a folder that does not exist and checks that the panel's controls are enabled
 * afterwards. Both rely on field order: the first text field is the source, the last the target.
 */
package com.torvibex.app.torvibex.tool.density;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The kernel density tool: the panel shows the density of a point dataset over the map, fitted
 * to the points, and saves it as a georeferenced raster with its legend. Its fields take dropped
 * files, which needs a display (CI runs the tests on a virtual one).
 */
class KernelDensitySidePanelTest {

    @TempDir
    Path dir;

    @Test
    void showsAndSavesTheDensityOfPoints() throws Exception {
        // On a headless machine the test is skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the panel's drop targets need a display");
        Model points = Model.create(new ModelDefinition(1, "Incidents", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        for (int i = 0; i < 20; i++) {
            // For i from 0 to 19, x = 1000 + (i % 5) * 10 runs 1000 to 1040 and y = 2000 + (i / 5)
            // * 10 runs 2000 to 2030, a 5 by 4 grid spanning 40 by 30.
            points.addObject(TestMaps.point(i + 1, 1000 + (i % 5) * 10, 2000 + (i / 5) * 10), true);
        }
        String source = TestMaps.writeDataSet(dir.resolve("incidents.ovf").toString(), null, points);

        // Try-with-resources closes the map even when an assertion fails.
        try (TestMaps map = new TestMaps()) {
            UIFDesktop desktop = new UIFDesktop();
            desktop.setViewportComponent2D(map.component);
            KernelDensitySidePanel panel = new KernelDensitySidePanel(desktop);
            // Fields come back in panel order; index 0 is typed into as the source and the last
            // one is read as the target below.
            List<JTextField> fields = TestMaps.find(panel.getPanel(), JTextField.class);
            TestMaps.type(fields.get(0), source);
            List<ONumericTextField> numbers = TestMaps.find(panel.getPanel(), ONumericTextField.class);
            numbers.get(0).setValue(15);

            // doClick runs the button's listeners on the calling thread, so the view has changed
            // by the next line.
            TestMaps.button(panel.getPanel(), "Show").doClick();

            /* The view now shows the points (40 x 30) enlarged by a fifth on each side. */
            ViewDefinition view = map.component.getViewport().getViewDefinition();
            assertTrue(view.hasSystemArea());
            // Sized to the view so that half its width and height is the view's centre pixel.
            BufferedImage image = new BufferedImage(view.getViewWidth(), view.getViewHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            panel.renderViewportOverlay(g, view, null);
            g.dispose();
            /* The densest place, in the middle of the points, is coloured; the corners are not. */
            int centre = image.getRGB(view.getViewWidth() / 2, view.getViewHeight() / 2);
            // The unsigned shift leaves alpha as 0 to 255; a signed shift would make alpha above
            // 127 negative.
            assertTrue((centre >>> 24) > 0);
            // A fresh ARGB image holds 0 everywhere, so a zero corner means the overlay drew
            // nothing there.
            assertEquals(0, image.getRGB(0, 0) >>> 24);

            /* The proposed target is the source with "kde_"; saved here as an image file the program writes. */
            JTextField target = fields.get(fields.size() - 1);
            // The proposed name ends in .ers; the test replaces it with an .omi path.
            assertEquals(new File(dir.toFile(), "kde_incidents.ers").getPath(), target.getText());
            String raster = dir.resolve("kde_incidents.omi").toString();
            target.setText(raster);
            TestMaps.button(panel.getPanel(), "Start").doClick();

            assertTrue(new File(raster).length() > 0);
            // The legend is written next to the raster under the same base name.
            assertTrue(new File(dir.toFile(), "kde_incidents.olg").isFile());
            AffineTransform geo = GeoreferenceFile.read(raster);
            assertNotNull(geo);
            double[] corner = {0, 0};
            // Maps raster pixel (0, 0) in place, which must land on the system x of the view's
            // render origin.
            geo.transform(corner, 0, corner, 0, 1);
            assertEquals(view.getWorkSet().getRenderToSystemTransform().getTranslateX(), corner[0], 1e-6);
        }
    }

    @Test
    void aFailedSaveLeavesThePanelUsable() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the panel's drop targets need a display");
        Model points = Model.create(new ModelDefinition(1, "Incidents", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        for (int i = 0; i < 20; i++) {
            points.addObject(TestMaps.point(i + 1, 1000 + (i % 5) * 10, 2000 + (i / 5) * 10), true);
        }
        String source = TestMaps.writeDataSet(dir.resolve("incidents.ovf").toString(), null, points);

        try (TestMaps map = new TestMaps()) {
            UIFDesktop desktop = new UIFDesktop();
            desktop.setViewportComponent2D(map.component);
            KernelDensitySidePanel panel = new KernelDensitySidePanel(desktop);
            List<JTextField> fields = TestMaps.find(panel.getPanel(), JTextField.class);
            TestMaps.type(fields.get(0), source);
            TestMaps.find(panel.getPanel(), ONumericTextField.class).get(0).setValue(15);
            TestMaps.button(panel.getPanel(), "Show").doClick();
            // The overlay is rendered once before Start, as in the first test; this small image is
            // never checked.
            BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            panel.renderViewportOverlay(g, map.component.getViewport().getViewDefinition(), null);
            g.dispose();

            /* A target in a folder that does not exist cannot be written. */
            fields.get(fields.size() - 1).setText(dir.resolve("missing").resolve("kde.omi").toString());
            TestMaps.button(panel.getPanel(), "Start").doClick();
            // After the failed save the Show button and the source field are both enabled again.
            assertTrue(TestMaps.button(panel.getPanel(), "Show").isEnabled());
            assertTrue(fields.get(0).isEnabled());
        }
    }
}
