/*
 * Runs the field photo locator end to end against OVF photo datasets created in a fresh temporary
 * folder. The first test starts the extension through the application extension manager. Dynamic
 * proxies answer the application, workspace, tab area and client manager calls and record the tabs
 * and selection modules the extension adds. The second test builds JPEG files, one with a
 * hand-built EXIF block, and copies them with the panel's copy function. It then checks the
 * attributes of the placed map object, the all-photos panel on the same folder, and the refusal of
 * a dataset made by the default mapping.
 */
package com.torvibex.app.ext.photolocator2;

import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.ext.orbit.publics.SelectionModule;
import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.dataset.DefaultPhotoMapping;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator2.mapping.UserPhotoMapping;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The field photo locator: the extension opens in the program with its tabs on the photo dataset
 * and a photo folder for the day; the photos a user adds are copied there and placed on the map with
 * the user's names; the all-photos tab finds them back.
 */
class PhotoLocatorClientTest {

    /**
     * JUnit injects a new temporary directory for each test, so datasets and day folders never
     * carry over between tests.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void drivers() {
        // The OVF driver is registered once, before any test creates or opens an .ovf dataset.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    /** A photo dataset of the field photo locator. */
    private I_DataSet photoDataSet() throws Exception {
        // The locator exists only to create the dataset, so the user mapping defines its
        // attributes; thumbnails and names are not needed for that.
        PhotoLocator creator = new PhotoLocator(null, new UserPhotoMapping(null, null, null));
        return creator.createDataSet(new File(dir, "photos.ovf").getPath(), null);
    }

    /** A 32 x 24 JPEG, with a GPS position (N 51.5, E 4.25) when located. */
    private static File photo(File file, boolean located) throws Exception {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.CYAN);
        g.fillRect(0, 0, 32, 24);
        g.dispose();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        byte[] plain = jpeg.toByteArray();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The first two bytes of the encoded JPEG are its start marker; the EXIF segment is
        // spliced in right after them, and the rest of the file follows unchanged.
        out.write(plain, 0, 2);
        if (located) {
            /* EXIF: IFD0 with a date and the GPS pointer, then the GPS IFD (big endian). */
            ByteBuffer t = ByteBuffer.allocate(200);
            t.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
            t.putShort((short) 2);
            t.putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(38);
            t.putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(58);
            t.putInt(0);
            t.position(38);
            t.put("2021:06:15 09:05:00\0".getBytes(StandardCharsets.US_ASCII));
            t.position(58);
            t.putShort((short) 4);
            t.putShort((short) 1).putShort((short) 2).putInt(2).put(new byte[] {'N', 0, 0, 0});
            t.putShort((short) 2).putShort((short) 5).putInt(3).putInt(112);
            t.putShort((short) 3).putShort((short) 2).putInt(2).put(new byte[] {'E', 0, 0, 0});
            t.putShort((short) 4).putShort((short) 5).putInt(3).putInt(136);
            t.putInt(0);
            t.position(112);
            t.putInt(51).putInt(1).putInt(30).putInt(1).putInt(0).putInt(1);
            t.putInt(4).putInt(1).putInt(15).putInt(1).putInt(0).putInt(1);
            // The buffer is filled only up to offset 160 (112 plus twelve 4-byte ints), so 160
            // bytes follow the 6-byte Exif header.
            byte[] payload = new byte[6 + 160];
            System.arraycopy("Exif\0\0".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 6);
            System.arraycopy(t.array(), 0, payload, 6, 160);
            // The JPEG segment length is big-endian and counts its own two bytes: 166 payload
            // bytes give 168, written as 0x00 and 0xA8.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((payload.length + 2) >> 8), (byte) (payload.length + 2)});
            out.write(payload);
        }
        out.write(plain, 2, plain.length - 2);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    void extensionOpensWithItsTabsAndDayFolder() throws Exception {
        ExtensionManager.initialize();
        // This only passes if initialization has made PhotoLocatorClient known to the application
        // extension manager.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(PhotoLocatorClient.class.getName()));

        I_DataSet dataSet = photoDataSet();
        List<PluginPanel> tabs = new ArrayList<>();
        List<SelectionModule> modules = new ArrayList<>();
        // The holder is reached through a chain: application findExtension gives the orbit client,
        // then getClientManager, then findDataSet with the dataset name from the properties.
        I_DataSetHolder holder = proxy(I_DataSetHolder.class, (m, a) -> m.equals("getDataSet") ? dataSet : null);
        I_ClientManager clientManager = proxy(I_ClientManager.class, (m, a) -> {
            if (m.equals("findDataSet")) {
                return "field-photos".equals(a[0]) ? holder : null;
            }
            if (m.equals("addSelectionModule")) {
                modules.add((SelectionModule) a[0]);
            }
            return null;
        });
        I_OrbitModuleClient orbit = proxy(I_OrbitModuleClient.class, (m, a) -> m.equals("getClientManager") ? clientManager : null);
        TabArea tabArea = proxy(TabArea.class, (m, a) -> {
            if (m.equals("addPanel")) {
                tabs.add((PluginPanel) a[0]);
            }
            return null;
        });
        Workspace workspace = proxy(Workspace.class, (m, a) -> m.equals("getTabArea") ? tabArea : null);
        UIFDesktop desktop = new UIFDesktop();
        Application application = proxy(Application.class, (m, a) -> {
            switch (m) {
                case "getWorkspace": return workspace;
                case "getDesktop": return desktop;
                case "getUserLoginName": return "alice";
                // Any extension lookup answers with the orbit client, whatever name is asked for.
                case "findExtension": return orbit;
                default: return null;
            }
        });

        DataKey properties = new DataKey("photolocator", "");
        properties.addChild(new DataKey("PHOTOLOCATOR_DATASETNAME", "field-photos"));
        // The custom location makes the extension put its day folder inside the temporary
        // directory, where the last assertion looks for it.
        properties.addChild(new DataKey("PHOTOLOCATOR_CUSTOMLOCATION", dir.getPath()));
        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(PhotoLocatorClient.class.getName(), null, "photolocator", dir.getPath(), null, 10, properties, null);
        manager.openExtensions();

        assertEquals(1, tabs.size());
        JTabbedPane pane = (JTabbedPane) tabs.get(0).getComponent();
        // The pane holds the user's own tab plus a second tab titled All photos.
        assertEquals(2, pane.getTabCount());
        assertEquals("All photos", pane.getTitleAt(1));
        assertEquals(1, modules.size());
        // The folder name is today's date in yyyy.MM.dd form, so the check depends on the clock at
        // run time.
        assertTrue(new File(dir, new SimpleDateFormat("yyyy.MM.dd").format(new Date())).isDirectory());
        manager.closeExtensions();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(PhotoLocatorClientTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> {
                    Object value = answer.apply(method.getName(), args);
                    return (value == null && method.getReturnType() == boolean.class) ? Boolean.FALSE : value;
                });
    }

    @Test
    void photosOfTheDayAreCopiedPlacedWithTheUserAndFoundByAllPhotos() throws Exception {
        File camera = new File(dir, "camera");
        camera.mkdir();
        photo(new File(camera, "a.jpg"), true);
        photo(new File(camera, "b.jpg"), false);
        // A non-photo file sits in the camera folder to show that the copy skips it.
        Files.write(new File(camera, "notes.txt").toPath(), "not a photo".getBytes());
        I_DataSet dataSet = photoDataSet();
        I_DataSetHolder holder = proxy(I_DataSetHolder.class, (m, a) -> m.equals("getDataSet") ? dataSet : null);
        PhotoLocatorClient client = new PhotoLocatorClient();
        String day = new File(dir, "day").getPath();

        PhotoLocatorPanel mine = new PhotoLocatorPanel(client, day, "alice", "bob");
        assertTrue(mine.setDataSet(holder));
        // Two files are counted, a.jpg and b.jpg; the text file is not copied, as the next
        // assertions confirm.
        assertEquals(2, mine.getCopyPhotosFunction().copyPhotos(camera));
        assertTrue(new File(day, "a.jpg").isFile());
        assertFalse(new File(day, "notes.txt").exists());

        /* The located photo is on the map with who took it and when. */
        Model model = dataSet.getModels()[0];
        // Only the photo written with GPS data becomes a map object; b.jpg is copied but not
        // placed.
        assertEquals(1, model.getObjectCount());
        SpatialInformationObject object = model.getObject(0);
        List<Object> values = Arrays.asList(object.getAttributeSetAt(0).getRawObjects());
        // The user mapping writes the taken date with pattern yyyy.MM.dd HH:mm:ss, so the EXIF
        // date 2021:06:15 09:05:00 is expected as 2021.06.15 09:05:00.
        assertTrue(values.containsAll(Arrays.asList("alice", "bob", "2021.06.15 09:05:00", day + "/a.jpg")), values.toString());

        /* All photos of the day are listed; the located one is found back on the map. */
        PhotoLocatorAllPhotosPanel all = new PhotoLocatorAllPhotosPanel(client, day, "carol", "dave");
        assertTrue(all.setDataSet(holder));
        assertEquals(2, all.getPhotolocator().getBrowser().getPhotoList().getPhotoCount());
        Photo a = all.getPhotolocator().getBrowser().getPhotoList().findPhoto("a.jpg");
        // Finding the map object proves the link from a.jpg to its object was kept in the dataset.
        assertTrue(a.hasObjectId());
        assertEquals(new File(day), all.getPhotolocator().getBrowser().getDirectory());

        /* A dataset without the user attributes does not hold field photos. */
        PhotoLocator plain = new PhotoLocator(null, new DefaultPhotoMapping(null));
        I_DataSet other = plain.createDataSet(new File(dir, "plain.ovf").getPath(), null);
        // A dataset made by the default mapping lacks the User, SystemUser and Taken attributes,
        // and the test expects setDataSet to refuse it.
        assertFalse(mine.setDataSet(proxy(I_DataSetHolder.class, (m, x) -> m.equals("getDataSet") ? other : null)));
        // Refusing the dataset leaves its file intact: it still opens with its single model.
        assertTrue(OrbitClientFactory.openDataSet(new File(dir, "plain.ovf").getPath()).getModels().length == 1);
    }
}
