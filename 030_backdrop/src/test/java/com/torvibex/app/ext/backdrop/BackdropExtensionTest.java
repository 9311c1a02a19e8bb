/*
 * Drives the backdrop extension end to end with the program around it built from dynamic proxies:
 * a sidebar that collects panels, a workspace, a 3D viewport that collects listeners, and an
 * application that hands these out. The first test writes two one-colour panoramas under the
 * system path, opens the extension through AppExtensionManager, picks a photo from its sidebar
 * list, renders the layer it adds before a frame, and saves, clears and reloads the choice through
 * a DataKey workspace. The second test covers workspace loading of existing and missing files, the
 * .omi file taking precedence, and Backdrop.getBackdrop on null, unreadable and readable files.
 */
package com.torvibex.app.ext.backdrop;

import com.torvibex.app.ext.backdrop.layer.LayerPhotoImage;
import com.torvibex.app.ext.backdrop.publics.Backdrop;
import com.torvibex.app.ext.backdrop.publics.IBackdropListener;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.setting.Settings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The 3D backdrop: the extension opens in the program with the backdrop photos of the system folder
 * in its sidebar; the photo chosen is drawn around the eye of the 3D view, kept in the workspace
 * and cleared again.
 */
class BackdropExtensionTest {

    /**
     * Two distinct colours, so a rendered pixel shows which panorama was drawn.
     */
    private static final int SKY = 0xFF3366CC;
    private static final int SEA = 0xFF22AA44;

    @TempDir
    File dir;

    /**
     * The <SYSTEMPATH> mapping and Backdrop's static pixel cache are global, so both are reset
     * after each test; otherwise one test could see the other's folder or cached panorama.
     */
    @AfterEach
    void systemPath() {
        Settings.clearMetaMapping("<SYSTEMPATH>");
        Backdrop.clearCache();
    }

    /** A plain coloured 64 x 32 panorama. */
    private static File panorama(File file, int argb) throws Exception {
        // Every pixel gets the same colour, so any pixel sampled after projection must equal it,
        // whatever direction it faces.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Implements an interface through a dynamic proxy that answers each call from a function of
     * method name and arguments; a null answer for a boolean method becomes false, because a proxy
     * cannot return null where a primitive is expected.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(BackdropExtensionTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> {
                    Object value = answer.apply(method.getName(), args);
                    return (value == null && method.getReturnType() == boolean.class) ? Boolean.FALSE : value;
                });
    }

    @Test
    void chosenBackdropIsDrawnAroundTheEyeKeptInTheWorkspaceAndCleared() throws Exception {
        // Registers the extensions; afterwards the backdrop extension's class name must be among
        // those the application extension manager knows.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(BackdropExtension.class.getName()));

        // The panoramas go under symbols/backdrops of the folder mapped to <SYSTEMPATH>, and the
        // sidebar list later holds exactly these two photos.
        File backdrops = new File(dir, "symbols/backdrops");
        backdrops.mkdirs();
        File sky = panorama(new File(backdrops, "sky.png"), SKY);
        panorama(new File(backdrops, "sea.png"), SEA);
        Settings.setMetaMapping("<SYSTEMPATH>", dir.getPath());

        /* The program: a sidebar, and a 3D view whose viewport takes listeners. */
        List<PluginPanel> panels = new ArrayList<>();
        List<ViewportListener> viewportListeners = new ArrayList<>();
        // Only addPanel is recorded; every other sidebar call answers null, or false for a
        // boolean.
        SideBarArea sidebar = proxy(SideBarArea.class, (m, a) -> {
            if (m.equals("addPanel")) {
                panels.add((PluginPanel) a[0]);
            }
            return null;
        });
        Workspace workspace = proxy(Workspace.class, (m, a) -> m.equals("getSidebarArea") ? sidebar : null);
        I_Viewport viewport3D = proxy(I_Viewport.class, (m, a) -> {
            if (m.equals("addListener")) {
                viewportListeners.add((ViewportListener) a[0]);
            }
            return null;
        });
        // The desktop gets this viewer as its 3D component, and the viewer hands out the viewport
        // whose addListener calls are recorded.
        ViewerComponent viewer = proxy(ViewerComponent.class, (m, a) -> m.equals("getViewport") ? viewport3D : null);
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewerComponent3D(viewer);
        Application application = proxy(Application.class,
                (m, a) -> m.equals("getDesktop") ? desktop : (m.equals("getWorkspace") ? workspace : null));

        AppExtensionManager manager = new AppExtensionManager(application);
        BackdropExtension extension = (BackdropExtension) manager.createExtension(BackdropExtension.class.getName(), null, "backdrop",
                dir.getPath(), null, 10, null, null);
        // Opening must add exactly one sidebar panel and register the extension itself as the only
        // viewport listener.
        manager.openExtensions();
        assertEquals(1, panels.size());
        assertEquals(Arrays.asList(extension), viewportListeners);
        // A second listener records what the extension announces: the file name on a new backdrop
        // and clear on removal.
        List<String> told = new ArrayList<>();
        extension.addBackdropListener(new IBackdropListener() {
            public void clearBackdrop() { told.add("clear"); }
            public void setBackdrop(String file) { told.add(new File(file).getName()); }
        });

        /* Choosing a photo of the sidebar makes it the backdrop. */
        PhotoList<Photo> list = findList(extension);
        assertEquals(2, list.getPhotoCount());
        // Selecting sky.png reaches the control center, which sets the backdrop; the extension
        // reports the canonical path and the listener is told exactly once.
        list.select(list.findPhoto("sky.png"));
        assertEquals(sky.getCanonicalPath(), extension.getBackdropFile());
        assertEquals(Arrays.asList("sky.png"), told);

        /* Before each frame the backdrop is laid under the view, around the eye. */
        OPoint3D eye = new OPoint3D(1000, 2000, 10, false);
        ViewDefinition view = ViewDefinition.createFromProjection(
                new ViewProjection(eye, "31370", 30, -10, 0, new ViewRasterPerspective(0.032, 64, 48, 32, 24, 0.001)));
        // Kept in a one-element array so the proxy's lambda can swap in the list the extension
        // passes to setLayerList.
        LayerList[] layers = {new LayerList()};
        I_Viewport frame = proxy(I_Viewport.class, (m, a) -> {
            switch (m) {
                case "getViewDefinition": return view;
                case "getLayerList": return layers[0];
                case "setLayerList": layers[0] = (LayerList) a[0]; return null;
                default: return null;
            }
        });
        // Before the frame the extension must leave exactly one layer, the photo layer, in the
        // viewport's list.
        extension.viewportPreRender(frame);
        assertEquals(1, layers[0].size());
        LayerPhotoImage layer = (LayerPhotoImage) layers[0].get(0);
        DisplayBufferMono buffer = new DisplayBufferMono(view);
        layer.renderDisplayBuffer(null, buffer);
        // The mono buffer is drawn through the same view's projection; as the panorama has one
        // colour, the sampled pixel must be SKY.
        assertEquals(SKY, buffer.getViewBuffer().getColorBuffer().getColor(32, 24));

        /* The workspace keeps it; clearing removes it and the selection; loading brings both back. */
        DataKey saved = new DataKey("workspace", "");
        // Saving under id 1 writes into the key; clearing then empties both the extension's file
        // and the list selection, and the listener sees clear after sky.png.
        extension.saveToWorkspace("1", saved);
        extension.clearBackdrop();
        assertNull(extension.getBackdropFile());
        assertNull(list.getSelectedPhoto());
        assertEquals(Arrays.asList("sky.png", "clear"), told);
        // Loading from the saved key must restore both the backdrop file and the list selection.
        extension.loadFromWorkspace("1", saved);
        assertEquals(sky.getCanonicalPath(), extension.getBackdropFile());
        assertEquals("sky.png", list.getSelectedPhoto().getName());

        /* Saving into the same workspace again keeps the newest backdrop only. */
        list.select(list.findPhoto("sea.png"));
        // Saving sea.png under the same id must replace the earlier entry, so the load brings sea
        // back and not sky.
        extension.saveToWorkspace("1", saved);
        extension.loadFromWorkspace("1", saved);
        assertEquals(new File(backdrops, "sea.png").getCanonicalPath(), extension.getBackdropFile());
        manager.closeExtensions();
    }

    /** The photo list of the sidebar of the extension. */
    @SuppressWarnings("unchecked")
    private static PhotoList<Photo> findList(BackdropExtension extension) throws Exception {
        // The sidebar's photo list is reached through the private controlCenter field by
        // reflection, so renaming that field breaks this test.
        java.lang.reflect.Field field = BackdropExtension.class.getDeclaredField("controlCenter");
        field.setAccessible(true);
        return ((com.torvibex.app.ext.backdrop.components.ControlCenter) field.get(extension)).getPhotoList();
    }

    @Test
    void omiBackdropWinsMissingFilesClearAndUnreadableBackdropsAreNone() throws Exception {
        Settings.setMetaMapping("<SYSTEMPATH>", dir.getPath());
        File photo = panorama(new File(dir, "beach.png"), SEA);
        File omiDir = new File(dir, "system/backdrop");
        omiDir.mkdirs();
        BackdropExtension extension = new BackdropExtension();
        // A readable photo path loaded from a workspace key comes back as its canonical path.
        extension.loadFromWorkspace("1", workspace(photo.getPath()));
        assertEquals(photo.getCanonicalPath(), extension.getBackdropFile());
        // Once system/backdrop holds an .omi file with the photo's base name, getBackdropFile
        // answers that file's absolute path instead of the photo's, with no reload.
        File omi = new File(omiDir, "beach.omi");
        java.nio.file.Files.write(omi.toPath(), new byte[] {1, 2, 3});
        assertEquals(omi.getAbsolutePath(), extension.getBackdropFile());

        /* A file that does not exist leaves no backdrop. */
        extension.loadFromWorkspace("1", workspace(new File(dir, "gone.png").getPath()));
        assertNull(extension.getBackdropFile());

        // getBackdrop returns null for no file and for the .omi file, whose three bytes cannot be
        // read as an image, and a buffer for the PNG.
        assertNull(Backdrop.getBackdrop(null, "4326", OPoint3D.create()));
        assertNull(Backdrop.getBackdrop(omi.getPath(), "4326", OPoint3D.create()));
        assertNotNull(Backdrop.getBackdrop(photo.getPath(), "4326", OPoint3D.create()));
    }

    private static DataKey workspace(String file) {
        // Builds the layout the loader reads: a 3d_backdrop child under the root holding the file
        // path in its BackdropFile child.
        DataKey root = new DataKey("workspace", "");
        DataKey item = root.addChild(new DataKey("3d_backdrop", ""));
        item.addChild(new DataKey("BackdropFile", file));
        return root;
    }
}
