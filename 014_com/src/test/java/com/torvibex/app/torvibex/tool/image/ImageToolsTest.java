/*
 * Runs the image tools on files in a per-test temporary folder. A generated PNG is converted to
 * TIFF, and also made into an image database with OIDMaker and then converted to a
 * multi-resolution image; each result is read back to check its size and one red pixel. A panel
 * test drives the multi-resolution side panel through a proxy Application that answers only
 * getDesktop, and it needs a display. A legend image is drawn, probed row by row for non-white
 * pixels and written to PNG. The tile-map blacklist is checked with proxy datasets that answer
 * only getDataSetName.
 */
package com.torvibex.app.torvibex.tool.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;
import com.torvibex.app.orbit.oid.OIDMaker;
import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image tools as their panels run them: an image converted to another format, an image made
 * multi-resolution (through its image database), and a legend drawn to a picture.
 */
class ImageToolsTest {

    /**
     * JUnit gives each test a fresh folder, so files such as photo.png and photo.oid never carry
     * over from one test to another.
     */
    @TempDir
    Path dir;

    /**
     * Writes a 40 x 20 RGB PNG with one red pixel at (3, 4) on a black background and returns its
     * path; each conversion below is checked against that pixel.
     */
    private String photo() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xFF0000);
        File file = dir.resolve("photo.png").toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    void convertsAnImageAndMakesItMultiResolution() throws Exception {
        String source = photo();
        String tiff = dir.resolve("photo.tif").toString();
        // A null return from convertImage means the conversion succeeded; the properties string
        // chooses the TIFF writer.
        assertNull(ImageConvertor.convertImage(source, tiff, ImageWriteManager.getWriteProperties("type=tif"), new ProgressMonitor()));
        BufferedImage converted = ImageReadManager.readBufferedImage(tiff);
        assertEquals(40, converted.getWidth());
        // Masking with 0xFFFFFF drops the alpha byte that getRGB returns, so the comparison holds
        // whether or not the reader adds an opaque alpha.
        assertEquals(0xFF0000, converted.getRGB(3, 4) & 0xFFFFFF);

        String oid = dir.resolve("photo.oid").toString();
        // The multi-resolution conversion below reads from this image database, not from the PNG.
        assertTrue(OIDMaker.make(source, oid, "png", null, false));
        String omi = dir.resolve("photo.omi").toString();
        // The properties ask for 24-bit pixels with zlib compression, written from the image
        // database.
        assertNull(ImageConvertor.convertImage(oid, omi, ImageWriteManager.getWriteProperties("type=omi;pixelsize=24;compression=zlib"), new ProgressMonitor()));
        BufferedImage multi = ImageReadManager.readBufferedImage(omi);
        // The height of 20 matches the source, so the image is read back at full size.
        assertEquals(20, multi.getHeight());
        assertEquals(0xFF0000, multi.getRGB(3, 4) & 0xFFFFFF);
    }

    @Test
    void theOptimizeImagePanelKeepsAnImageDatabaseItDidNotMakeAndPutsAFolderResultInside() throws Exception {
        // On a headless machine the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the panel's drop targets need a display");
        String source = photo();
        File oid = dir.resolve("photo.oid").toFile();
        // The image database exists before makeOMI runs, which the later isFile check relies on.
        assertTrue(OIDMaker.make(source, oid.getPath(), "png", null, false));
        try (TestMaps map = new TestMaps()) {
            MakeMultiresolutionImageSidePanel panel = new MakeMultiresolutionImageSidePanel(browsePanel(map));
            panel.setSourceFile(source);
            // Unticks this option so that the produced image is not added to the dataset list.
            TestMaps.button(panel.getPanel(), "Add result to Dataset List").setSelected(false);
            panel.makeOMI();
            assertTrue(dir.resolve("photo.omi").toFile().length() > 0);
            /* The image database was there before the run, so it is still there after it. */
            assertTrue(oid.isFile());

            /* A dropped folder gets its image inside it, named after it. */
            File folder = dir.resolve("tiles").toFile();
            assertTrue(folder.mkdir());
            // The text fields are chosen by position: index 1 takes the dropped path and index 4
            // shows the target, so reordering the panel's fields breaks this test.
            List<JTextField> fields = TestMaps.find(panel.getPanel(), JTextField.class);
            fields.get(1).setText(folder.getPath());
            // dropText returns true when it handled the drop; for the folder tiles the target
            // becomes tiles/tiles.omi.
            assertTrue(panel.dropText(fields.get(1)));
            assertEquals(new File(folder, "tiles.omi").getPath(), fields.get(4).getText());
        }
    }

    /* The panel of the optimize tabs, for an application that only has a desktop. */
    static BrowseManagePanel browsePanel(TestMaps map) {
        // The panel reaches the test map's component as the 2D viewport of this desktop.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportComponent2D(map.component);
        // The handler returns the desktop for getDesktop and null for every other method; a called
        // method with a primitive return type would throw NullPointerException on unboxing, so the
        // panel may only use methods that return objects.
        Application application = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[] {Application.class}, (proxy, method, args) -> method.getName().equals("getDesktop") ? desktop : null);
        return new BrowseManagePanel(application, "none");
    }

    @Test
    void drawsALegendRowForEachModelAndTellsTileMapsApart() throws Exception {
        ModelDefinition[] models = {new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT),
                new ModelDefinition(2, "Roads", CoordinateModel.CM_2D, 5, ModelDefinition.LINE)};
        // Builds the default legend for the two model definitions, under a dataset description
        // named network.ovf.
        Legend legend = Legend.createDefault(new DataSetDescription("network.ovf"), models);
        BufferedImage image = MakeLegendDisplayImage.createImage(legend, models);
        // Each model gets one row of ROW_HEIGHT pixels, so two models give an image twice
        // ROW_HEIGHT high.
        assertEquals(2 * MakeLegendDisplayImage.ROW_HEIGHT, image.getHeight());
        /* Each row has its icon drawn and its name written. */
        for (int row = 0; row < 2; row++) {
            // The icon probe starts 4 pixels into the row and is ROW_HEIGHT - 8 pixels wide,
            // leaving a margin of 4 on each side; for row 1 it starts at y = ROW_HEIGHT + 4.
            assertTrue(drawn(image, 4, row * MakeLegendDisplayImage.ROW_HEIGHT + 4, MakeLegendDisplayImage.ROW_HEIGHT - 8), "icon " + row);
            // The name probe is a 30-pixel square starting 6 pixels to the right of the icon
            // column, which is ROW_HEIGHT wide.
            assertTrue(drawn(image, MakeLegendDisplayImage.ROW_HEIGHT + 6, row * MakeLegendDisplayImage.ROW_HEIGHT + 4, 30), "name " + row);
        }
        String file = dir.resolve("legend.png").toString();
        MakeSymbolLibraryImage.writeImage(image, file);
        // Reading the PNG back with ImageIO confirms that the file was written with the same
        // height.
        assertEquals(image.getHeight(), ImageIO.read(new File(file)).getHeight());

        /* Tile maps are left out of the image tools. */
        assertTrue(ImageBlackList.isImageBlackList(named("streets.otm")));
        // A .otm name is blacklisted and a plain PNG is not; a null dataset is reported as not
        // blacklisted instead of throwing.
        assertFalse(ImageBlackList.isImageBlackList(named("photo.png")));
        assertFalse(ImageBlackList.isImageBlackList(null));
    }

    /* Is anything not white drawn in a square? */
    private static boolean drawn(BufferedImage image, int x0, int y0, int size) {
        // Scans a size x size square starting at (x0, y0); the caller must keep the square inside
        // the image, or getRGB throws.
        for (int y = y0; y < y0 + size; y++) {
            for (int x = x0; x < x0 + size; x++) {
                // Alpha is masked off, so any color other than pure white counts as drawn; this
                // assumes the legend background is white.
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /* A dataset known by its name only. */
    private static I_DataSet named(String name) {
        // Every method other than getDataSetName returns null.
        return (I_DataSet) Proxy.newProxyInstance(I_DataSet.class.getClassLoader(), new Class<?>[] {I_DataSet.class},
                (proxy, method, args) -> method.getName().equals("getDataSetName") ? name : null);
    }
}
