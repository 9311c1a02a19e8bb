/*
 * Checks the blurring tool in three independent tests, each using the JUnit temporary directory as
 * its image or extension folder. The first builds an application from dynamic proxies, registers
 * the extension through its service listing and follows its side bar panel from opening to
 * closing. The second writes a real PNG and its zone files, runs the delivery and reads pixels
 * back. The third checks region equality, rectangle copying and the settings of PropertiesManager,
 * whose blur factor clamp and default parsing are traced there.
 */
package com.torvibex.app.ext.blurring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.blurring.deliver.DeliverImageryStep;
import com.torvibex.app.ext.blurring.manager.BlurringManager;
import com.torvibex.app.ext.blurring.manager.PropertiesManager;
import com.torvibex.app.ext.blurring.objects.BlurRegion;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurZone;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseZone;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.preference.PreferenceManager;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The blurring tool: its extension opens in the program with its side bar panel; the delivery
 * writes an image with its blur zones pixelated and its erase zones filled; the rules of regions
 * and settings.
 */
class BlurringTest {

    @TempDir
    Path dir;

    @Test
    void extensionOpensWithItsSideBarPanel() throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportFunctionManager2D(new ViewportFunctionManager(null));
        desktop.setPreferenceManager(new PreferenceManager());
        List<PluginPanel> sideBar = new ArrayList<>();
        // The side bar records each added panel in the list and empties it on removeAll, so the
        // list size is the number of panels the extension has shown.
        SideBarArea sideBarArea = proxy(SideBarArea.class, (name, args) -> {
            if (name.equals("addPanel")) sideBar.add((PluginPanel) args[0]);
            if (name.equals("removeAll")) sideBar.clear();
            return null;
        });
        Workspace workspace = proxy(Workspace.class, (name, args) -> name.equals("getSidebarArea") ? sideBarArea : null);
        // The application answers only getWorkspace and getDesktop; every other call falls through
        // to the default answers of proxy.
        Application application = proxy(Application.class, (name, args) -> name.equals("getWorkspace") ? workspace
                : (name.equals("getDesktop") ? desktop : null));
        /* The registration listed for the extension manager registers the extension class. */
        String listed = new String(BlurringTest.class.getResourceAsStream("/META-INF/services/" + Extension.class.getName()).readAllBytes()).trim();
        assertEquals(ExtensionRegistration.class.getName(), listed);
        ((Extension) Class.forName(listed).getDeclaredConstructor().newInstance()).register();
        // The static list of extension classes is filled by register, so this holds only after the
        // call above.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(BlurringExtension.class.getName()));
        AppExtensionManager extensions = new AppExtensionManager(application);
        extensions.createExtension(BlurringExtension.class.getName(), null, "blurring", dir.toString(), null, 10, null, null);
        extensions.openExtensions();
        // Found by the same name "blurring" that createExtension was given.
        BlurringExtension extension = (BlurringExtension) extensions.findExtension("blurring");
        assertNotNull(extension);
        assertEquals(1, sideBar.size());
        /* Without a panorama viewer there is no project: nothing to blur, no viewers. */
        assertNull(extension.getProject());
        assertEquals(0, extension.getBlurringManager().sizeBlurViewers());
        assertFalse(extension.isMarker());
        extensions.closeExtensions();
        // Closing removes the panel again through removeAll.
        assertTrue(sideBar.isEmpty());
    }

    @Test
    void deliveryPixelatesBlurZonesAndFillsEraseZones() throws Exception {
        /* An image of 64 x 32: a gradient, a blur zone at top left, an erase zone in each half. */
        File image = dir.resolve("P1.png").toFile();
        BufferedImage source = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        // Red is x * 4 and blue is y * 8, so every pixel of the 64 x 32 image differs from its
        // neighbours and a mean is visible.
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) source.setRGB(x, y, (x * 4) << 16 | (y * 8));
        ImageIO.write(source, "png", image);
        // Empty configuration files of both managers sit in the image directory before the first
        // blur and erase types are looked up for the image below.
        Files.write(dir.resolve(BlurManager.CONFIG_FILE_NAME), new byte[0]);
        Files.write(dir.resolve(EraseManager.CONFIG_FILE_NAME), new byte[0]);
        BlurManager.getFirstBlurType(image.getPath()).saveZones2(image.getPath(), new ArrayList<>(List.of(new BlurZone(new Rectangle(0, 0, 8, 8)))), false);
        EraseManager.getFirstEraseType(image.getPath()).saveZones2(image.getPath(),
                new ArrayList<>(List.of(new EraseZone(new Rectangle(40, 0, 4, 4)), new EraseZone(new Rectangle(40, 28, 4, 4)))), false);

        // Blur factor 4 gives blocks of 4 x 4 pixels; red and blue are the two erase colors.
        File out = DeliverImageryStep.deliver(image.getPath(), "png", BlurringExtension.FOLDER_ORIGINAL_BLURRED, 4, Color.RED, Color.BLUE);

        // The result keeps the image name inside the delivery folder under the image directory.
        assertEquals(new File(dir.toFile(), "original_blurred/P1.png"), out);
        BufferedImage result = ImageIO.read(out);
        /* Blocks of 4: the block (0..3, 0..3) is the mean of its pixels; outside the zone unchanged. */
        int mean = (6 << 16) | 12;
        // Block (0..3, 0..3): red values 0, 4, 8, 12 give a mean of 6 and blue values 0, 8, 16, 24
        // give 12, hence (6 << 16) | 12.
        assertEquals(mean, result.getRGB(0, 0) & 0xFFFFFF);
        // (3, 3) is the last pixel of the same block, so it carries the same mean.
        assertEquals(mean, result.getRGB(3, 3) & 0xFFFFFF);
        assertEquals(source.getRGB(20, 20), result.getRGB(20, 20));
        // (41, 1) lies in the top erase zone (40, 0, 4, 4) and takes the first color; (41, 30)
        // lies in the bottom zone (40, 28, 4, 4) and takes the second.
        assertEquals(Color.RED.getRGB(), result.getRGB(41, 1));
        assertEquals(Color.BLUE.getRGB(), result.getRGB(41, 30));
        /* An unreadable image delivers nothing. */
        Files.write(dir.resolve("broken.png"), new byte[] {1, 2, 3});
        assertNull(DeliverImageryStep.deliver(dir.resolve("broken.png").toString(), "png", "out", 4, Color.RED, Color.BLUE));
    }

    @Test
    void regionsAndSettings() {
        /* Regions are the same by viewer, type and number. */
        BlurRegion a = new BlurRegion(null, "blur", 1, "a", true, 0, new Rectangle(0, 0, 5, 5));
        // Same viewer (null), type and id; description, manual flag and rectangle differ and do
        // not matter.
        assertTrue(BlurringManager.sameBlurRegions(a, new BlurRegion(null, "blur", 1, "b", false, 0, null)));
        assertFalse(BlurringManager.sameBlurRegions(a, new BlurRegion(null, "erase", 1, "a", true, 0, null)));
        // A null region is never the same as another.
        assertFalse(BlurringManager.sameBlurRegions(a, null));
        /* The rectangle is copied, not shared. */
        Rectangle r = new Rectangle(1, 1, 2, 2);
        a.setPhotoRectangle(r);
        r.width = 50;
        // setPhotoRectangle stores a new Rectangle, so the later width change of r to 50 stays
        // outside the region.
        assertEquals(2, a.getPhotoRectangle().width);
        /* Without projections nothing can be outlined or mapped. */
        assertEquals(0, BlurringManager.getViewerPolygon(null, null, r, 100).npoints);
        assertNull(BlurringManager.photoToView(new java.awt.Point(1, 1), null, null));

        /* The blur factor is kept within 4..64; colors default to the erase defaults. */
        PropertiesManager properties = new PropertiesManager(new PreferenceManager(), new Properties());
        // No preference and no default property: Numbers.getInteger falls back to 16, and the
        // clamp 4..64 leaves it.
        assertEquals(PropertiesManager.DEFAULT_BLUR_FACTOR, properties.getBlurFactor());
        properties.setBlurFactor(200);
        // 200 is stored as is and clamped on reading: min(64, 200) = 64, max(4, 64) = 64.
        assertEquals(64, properties.getBlurFactor());
        // Without a preference or property, the fallback passed by getEraseColorAboveHorizon is
        // returned unchanged.
        assertEquals(EraseManager.ERASE_ABOVE_DEFAULT, properties.getEraseColorAboveHorizon());
        properties.setEraseColorBelowHorizon(Color.GREEN);
        assertEquals(Color.GREEN, properties.getEraseColorBelowHorizon());
        Properties defaults = new Properties();
        defaults.setProperty(PropertiesManager.ERASE_COLOR_ABOVE, "1,2,3");
        // "1,2,3" splits into three parts, each trimmed and parsed, giving red 1, green 2, blue 3.
        assertEquals(new Color(1, 2, 3), new PropertiesManager(new PreferenceManager(), defaults).getEraseColorAboveHorizon());
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        // Every call on the proxy is answered from the lambda by method name and arguments only;
        // the proxy object itself is ignored.
        return (T) Proxy.newProxyInstance(BlurringTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            // Void methods return null whatever the lambda returns.
            if (method.getReturnType() == void.class) return null;
            /* Lists of extensions and the like are empty, as in a program without others. */
            if (value == null && method.getReturnType().isArray()) return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            // A boolean result of null becomes false, since null cannot be unboxed into a
            // primitive; other results, null included, pass through.
            return (value == null && method.getReturnType() == boolean.class) ? Boolean.FALSE : value;
        });
    }
}
