/*
 * Runs the GPS photography extensions inside a desktop built the way the program builds one, with
 * the extension manager as the entry point. Before each test, an orbit client with the OVF driver,
 * a 200 by 100 viewport, a data set list and an editor are wired into a UIFDesktop. Proxies stand
 * in for the Workspace and the Application, answering only the getters the extensions use, and an
 * AppExtensionManager is built over them with the orbit extension already created. Each test then
 * creates a GPS extension, opens all extensions and checks the files, histories or data set rows
 * they produce. After each test, extensions are closed, any service container is emptied, and the
 * client and driver are released.
 */
package com.torvibex.app.ext.gps_fotografie;

import com.torvibex.app.ext.gps_fotografie.mapping.AttributeMapping;
import com.torvibex.app.ext.orbit.OrbitClient;
import com.torvibex.app.ext.photolocator.I_PhotoLocatorSettings;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.GPSPhotographyExtension;
import com.torvibex.app.gps_photography.display.ImportFromKMLKMZDisplay;
import com.torvibex.app.gps_photography.manager.AttributeManager;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GPS photography extensions as the program opens them, on the desktop of a map with the
 * orbit extension: the library's GPS photography module, and the photo themes kept in the GPS
 * photos data set (file formats, with the module service of a server on localhost). Needs a
 * display (the dataset list).
 */
class GPSPhotographyExtensionsTest {

    /**
     * A fresh folder for each test; tests map USERDATAPATH or the photo folders here so nothing is
     * written outside it.
     */
    @TempDir
    Path dir;

    private I_OrbitClient client;
    private UIFDesktop desktop;
    private DefaultTabArea tabArea;
    private AppExtensionManager manager;
    /**
     * Only moduleService sets this; it stays null in the other tests, which close() checks.
     */
    private ServiceContainer server;

    @BeforeEach
    void desktop() throws Exception {
        // The extension registry must be initialised before the manager and the extensions are
        // created below.
        ExtensionManager.initialize();
        // Registered so the ovf data set made by the photo test can be opened; close() removes it
        // again so each test starts with the same driver list.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();

        /* The desktop of the map, as the program sets it up. */
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        I_Viewport viewport = client.openViewport("map", view);
        ViewportComponent component = new ViewportComponent(viewport, false, false);
        component.setSize(200, 100);
        ViewportFunctionManager functions = new ViewportFunctionManager(component);
        desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setMappingManager(new MappingManager());
        desktop.setViewportComponent2D(component);
        desktop.setViewportFunctionManager2D(functions);
        DataSetList dataSetList = new DataSetList(client, true);
        desktop.setDataSetList(dataSetList);
        desktop.setDataSetListContainer(new DataSetListContainer(dataSetList, "Default"));
        // Built only for what its constructor does with the function manager and the list; the
        // object itself is not kept.
        new StandardFunctionGroup(functions, dataSetList);
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setQueryObjectList(ObjectList.forDesktop("query", desktop, null, null));
        // The editor gets desktop.getSelectedObjectList() as it stands now, so the selection
        // manager and query list are set on the desktop first.
        desktop.setDataSetEditor(new DataSetEditor(functions, client, desktop.getSelectedObjectList()));

        // Kept in a field so the last test can ask whether the extension put a panel in it.
        tabArea = new DefaultTabArea(false);
        // Any method other than getTabArea gets FALSE if it returns boolean and null otherwise; a
        // proxy returning null for a primitive return type would throw, so boolean is the only
        // primitive given a value.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (p, method, args) -> method.getName().equals("getTabArea") ? tabArea
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Answers the getters the extensions ask for with the objects built above; every other
        // call falls through to the same boolean-or-null default as the workspace proxy.
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (p, method, args) -> {
                    switch (method.getName()) {
                        case "getDesktop": return desktop;
                        case "getOrbitClient": return client;
                        case "getDataSetList": return dataSetList;
                        // Both workspace getters hand out the same proxy, so either leads to the
                        // shared tabArea.
                        case "getWorkspace": case "getToolWorkspace": return workspace;
                        case "getViewManager": return functions;
                        case "getExtension": case "findExtension": return manager.findExtension((String) args[0]);
                        case "listExtensions": return manager.listExtensions();
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        manager = new AppExtensionManager(application);
        // The orbit extension is created in setup, so every test's GPS extension is created after
        // it and finds it by name.
        manager.createExtension(OrbitClient.class.getName(), null, "orbit", "ext/orbit", null, 10, new DataKey("ORBIT", ""), null);
    }

    /**
     * Extensions are closed first, while the services and the client they were given are still
     * open.
     */
    @AfterEach
    void close() throws Exception {
        manager.closeExtensions();
        if (server != null) {
            // Every service the container loaded is unloaded, which ends the service connection
            // opened by moduleService.
            for (I_ServiceProvider service : server.list()) {
                server.unload(service);
            }
        }
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /**
     * Checks that the program's list of extension classes names the GPS extension, then opens it
     * with no service and no settings.
     */
    @Test
    void libraryModuleGivenToTheProgram() throws Exception {
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(GPSPhotographyExtension.class.getName()));
        // Must come before opening, because the module places its data and import folders under
        // USERDATAPATH.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());

        /* Created and opened as the program does: no service, no settings. */
        GPSPhotographyExtension extension = (GPSPhotographyExtension) manager.createExtension(
                GPSPhotographyExtension.class.getName(), null, "GPSPhotographyExtension", "ext/gps", null, 0, null, null);
        // Before openExtensions the module does not exist yet, so the component lookup gives null.
        assertNull(extension.getComponent(GPSPhotographyExtension.COMPONENT_GPS_PHOTOGRAPHY));
        // Opening builds the module; the folder and overlay checks below depend on this call.
        manager.openExtensions();

        /* The library asks the extensions for the component "GPSPhotography": the module. */
        Object module = null;
        // The loop asks each extension in turn; once one answers "GPSPhotography", the null check
        // stops the later ones from being asked.
        for (com.torvibex.app.framework.AppExtension e : manager.listExtensions()) {
            if (module == null) {
                module = e.getComponent("GPSPhotography");
            }
        }
        GPSPhotography photography = (GPSPhotography) module;
        assertNotNull(photography);
        assertNotNull(photography.getComponent());
        assertTrue(dir.resolve("media/pictures/data/images").toFile().isDirectory());
        assertTrue(dir.resolve("media/pictures/import/history").toFile().isDirectory());
        assertTrue(Arrays.asList(desktop.getViewportComponent().getOverlays()).contains(photography.getMapcanvasOverlay()));

        /* A tag added in the module is kept in its data folder. */
        photography.getTagManager().addTag("bench");
        // Adding a tag is enough to write tags.xml in the data folder.
        assertTrue(dir.resolve("media/pictures/data/tags.xml").toFile().exists());
        // A component name the extension does not know gives null.
        assertNull(extension.getComponent("other"));

        /* Closed, its overlay leaves the map. */
        manager.closeExtensions();
        assertFalse(Arrays.asList(desktop.getViewportComponent().getOverlays()).contains(photography.getMapcanvasOverlay()));
        // After closing, the module component is gone again, as before opening.
        assertNull(extension.getComponent(GPSPhotographyExtension.COMPONENT_GPS_PHOTOGRAPHY));
    }

    /**
     * Imports a KML that links two photos, one carrying a known tag, and checks that both end up
     * in a single history entry for the KML file.
     */
    @Test
    void kmlImportWithTagDetectionKeptAsOneHistoryOfTheFile() throws Exception {
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        manager.createExtension(GPSPhotographyExtension.class.getName(), null, "GPSPhotographyExtension", "ext/gps", null, 0, null, null);
        manager.openExtensions();
        GPSPhotography photography = (GPSPhotography) manager.findExtension("GPSPhotographyExtension").getComponent("GPSPhotography");
        // The tag must be known to the tag manager before the import, so that the photo carrying
        // it can be detected.
        photography.getTagManager().addTag("bench");

        /* Two photos, one with the tag "bench" (in its EXIF), linked from the placemarks of a KML. */
        File plain = dir.resolve("plain.jpg").toFile();
        // A 16 by 16 JPEG with no EXIF, used as the base for both linked photos.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        File bench = dir.resolve("bench.jpg").toFile();
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2021:06:15 10:20:30");
        try (OutputStream os = new FileOutputStream(bench)) {
            new ExifRewriter().updateExifMetadataLossless(plain, os, exif);
        }
        new AttributeManager().changeTag(bench, "bench");
        File tree = dir.resolve("tree.jpg").toFile();
        // The tree photo is a plain copy with no EXIF and hence no tag; plain.jpg itself is not
        // linked from the KML.
        Files.copy(plain.toPath(), tree.toPath());
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
        for (File photo : new File[] {bench, tree}) {
            // Each placemark names the photo and links its full path as a file link in the CDATA
            // description; both share the same point.
            kml.append("<Placemark><name>").append(photo.getName()).append("</name><description><![CDATA[<a href='file://")
                    .append(photo.getPath()).append("'>Link</a>]]></description><Point><coordinates>4.35,50.85,0</coordinates></Point></Placemark>");
        }
        Path kmlFile = Files.writeString(dir.resolve("photos.kml"), kml.append("</Document></kml>"));

        /* Imported with tag detection on. */
        ImportFromKMLKMZDisplay display = new ImportFromKMLKMZDisplay(photography);
        // The display's private fields are set by reflection, so no file chooser is needed; the
        // checks right after doClick assume the import has finished when doClick returns.
        field(display, "selectedFile").set(display, kmlFile.toFile());
        ((JCheckBox) field(display, "detectTagsBox").get(display)).setSelected(true);
        ((JButton) field(display, "importButton").get(display)).doClick();
        // The import copies the linked photos into the module's images folder.
        assertTrue(dir.resolve("media/pictures/data/images/tree.jpg").toFile().exists());

        /* One history for the KML file, listing both photos. */
        assertArrayEquals(new String[] {kmlFile.toString()}, photography.getImportHistoryManager().getHistories());
        Document history = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(dir.resolve("media/pictures/import/history/import.xml").toFile());
        // The tagged bench photo is listed as associated, and the untagged tree photo as
        // unassociated.
        assertEquals("bench.jpg", history.getElementsByTagName("Associated_Pictures").item(0).getTextContent());
        assertEquals("tree.jpg", history.getElementsByTagName("Unassociated_Pictures").item(0).getTextContent());
    }

    /**
     * The custom location is a folder called photos, and the photo lies in the sibling folder
     * photos2, whose path starts with the same characters. The expected value is the photo's whole
     * canonical path, not the rest after that prefix ("2/oak.jpg").
     */
    @Test
    void photoBesideTheCustomLocationKeepsItsWholePath() throws Exception {
        String custom = dir.resolve("photos").toFile().getCanonicalPath();
        File beside = dir.resolve("photos2/oak.jpg").toFile();
        // The settings proxy answers only getCustomLocation; the data set proxy gives FALSE or
        // null to everything.
        I_PhotoLocatorSettings settings = (I_PhotoLocatorSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {I_PhotoLocatorSettings.class}, (p, method, args) -> method.getName().equals("getCustomLocation") ? custom : null);
        I_DataSet dataSet = (I_DataSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {I_DataSet.class},
                (p, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // Backslashes are turned into slashes so the expected path matches the mapping's form on
        // any platform.
        assertEquals(beside.getCanonicalPath().replace('\\', '/'),
                new AttributeMapping(null).getUniquePhotoValue(dataSet, settings, new Photo(beside)));
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the named field must be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The module service on a server on localhost, its templates holding the legend of the data set. */
    private I_Service moduleService(Path photos) throws Exception {
        int port;
        // Binding port 0 on the loopback interface lets the system pick a free port; the socket is
        // closed at once so the DOX service can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path services = dir.resolve("services");
        // Two services are declared: a DOX server on the chosen port, and the GPS_Photography
        // service, which takes no parameters.
        String[][] declarations = {
                {"DOXService", "com.torvibex.toolx.network.interfaces.dox.server.DOXService", "host=localhost", "port=" + port},
                {"GPS_Photography", GPSFotografieServer.class.getName()}};
        for (String[] declaration : declarations) {
            // Entries from index 2 on become P= lines under PARAMETERS, so the GPS service's
            // PARAMETERS block stays empty.
            StringBuilder ini = new StringBuilder("SERVICES\n  SERVICE\n    NAME=" + declaration[0] + "\n    CLASSNAME=" + declaration[1] + "\n    PARAMETERS\n");
            for (int i = 2; i < declaration.length; i++) {
                ini.append("      P=").append(declaration[i]).append('\n');
            }
            // Each service gets its own folder named after it, holding a service.ini.
            Files.writeString(Files.createDirectories(services.resolve(declaration[0])).resolve("service.ini"), ini);
        }
        Path home = services.resolve("GPS_Photography");
        // The service's photo folder, written next to its service.ini in the folder created by the
        // loop.
        Files.writeString(home.resolve("properties.ini"), "PATH.MAP.PHOTOS=" + photos + "\n");
        // The template legend, whose "legend" text the photo test expects to find copied beside
        // the new data set.
        Files.writeString(Files.createDirectories(home.resolve("templates")).resolve("gps_photos.olg"), "legend");
        // The container reads the service folders; it is kept in server so close() can unload what
        // it loaded.
        server = new ServiceContainer(services.toString());
        // Opens the GPS_Photography service through the DOX server on the port picked above.
        return Network.openService("dox://localhost:" + port, "GPS_Photography");
    }

    /**
     * Runs one photo through a theme's whole life: import, a duplicate import, a move to another
     * theme and removal, all against the module service.
     */
    @Test
    void photoImportedIntoItsThemeMovedAndRemoved() throws Exception {
        Path photos = Files.createDirectories(dir.resolve("photos"));
        I_Service service = moduleService(photos);

        /* Its settings: the file formats, the data set and the folder of the photos, the themes. */
        DataKey settings = new DataKey("GPS_FOTOGRAFIE", "");
        // The settings name the data set file, the photo folder and the theme list; the extension
        // reads them as child values of this key.
        settings.setChildValue("FILE_FORMATS", "true");
        settings.setChildValue("PHOTOLOCATOR.DATASETNAME", dir.resolve("gps_photos.ovf").toString());
        settings.setChildValue("PATH.MAP.PHOTOS", photos.toString());
        settings.setChildValue("LIST.THEMES", "trees,benches");
        GPSFotografieClient gps = (GPSFotografieClient) manager.createExtension(GPSFotografieClient.class.getName(), service,
                "gps_fotografie", "ext/gps_fotografie", null, 20, settings, null);
        manager.openExtensions();
        assertSame(gps, manager.findExtension("gps_fotografie"));

        /* The data set was made with the legend of the service's templates, and opened. */
        String dataSetName = gps.getPhotolocatorDataSetName();
        // Opening made the data set's ord file and copied the template legend beside it.
        assertTrue(dir.resolve("gps_photos.ord").toFile().exists());
        assertEquals("legend", Files.readString(dir.resolve("gps_photos.olg")));
        I_DataSet dataSet = gps.getDataSet(dataSetName);
        assertNotNull(dataSet);
        // The two configured themes come back sorted, followed by one more entry at the end.
        assertEquals(List.of("benches", "trees", "Alles"), gps.getThemes());

        /* A photo imported into theme "trees": its file copied into the folder of its date. */
        Path source = dir.resolve("oak.jpg");
        Files.write(source, new byte[] {1, 2, 3});
        String image = gps.importPhotoInMap("oak.jpg", source.toString(), "15.06.2021");
        assertEquals("\\15062021\\oak.jpg", image);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(photos.resolve("15062021/oak.jpg")));
        gps.importPhotoInTabel("oak.jpg", image, 90.0, true, "trees", "15.06.2021", new Coord2dDouble(4.35, 50.85));
        assertArrayEquals(new String[] {"/15062021/oak.jpg"}, gps.getFilesPhotos("trees"));

        /* The same photo again is not imported twice; a name leaving the folder is refused. */
        assertNull(gps.importPhotoInMap("oak.jpg", source.toString(), "15.06.2021"));
        // A name that climbs out of the photo folder with ../ is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> gps.importPhotoInMap("../../escape.jpg", source.toString(), "15.06.2021"));
        // Entering the same photo in the table again still leaves only one row in the theme.
        gps.importPhotoInTabel("oak.jpg", image, 90.0, true, "trees", "15.06.2021", new Coord2dDouble(4.35, 50.85));
        assertEquals(1, gps.getFilesPhotos("trees").length);

        /* Moved to theme "benches", then removed with its file. */
        assertTrue(gps.changeThemePhoto("oak.jpg", "trees", "15.06.2021", "benches"));
        assertEquals(0, gps.getFilesPhotos("trees").length);
        assertEquals(1, gps.getFilesPhotos("benches").length);
        assertFalse(gps.changeThemePhoto("oak.jpg", "trees", "15.06.2021", "benches"));
        String file = photos.resolve("15062021/oak.jpg").toString();
        // Removal takes the full file path and deletes both the theme row and the file on disk.
        assertTrue(gps.removePhoto("oak.jpg", file, "benches", "15.06.2021"));
        assertEquals(0, gps.getFilesPhotos("benches").length);
        assertFalse(photos.resolve("15062021/oak.jpg").toFile().exists());

        /* Without a licence for module 220 the extension offers no tab and no import wizard. */
        assertNull(tabArea.findPanelByComponent(gps.getGPSFotografiePanel().getComponent()));
    }
}
