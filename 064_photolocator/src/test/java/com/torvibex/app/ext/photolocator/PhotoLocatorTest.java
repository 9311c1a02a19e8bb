/*
 * Runs the photo locator end to end against real files in a temporary folder. Each test writes
 * JPEG photos through TestPhotos, creates or opens an .ovf dataset, imports the photos, calls one
 * locator operation and checks the result. Dataset results are read back from the saved file
 * through objects(), so the assertions see what was written to disk. The click test builds a
 * desktop around a 200 x 100 pixel viewport and dispatches mouse clicks to it directly. The OVF
 * driver is registered once before any test, because every dataset here is an .ovf file.
 */
package com.torvibex.app.ext.photolocator;

import com.torvibex.app.ext.photolocator.dataset.DefaultPhotoMapping;
import com.torvibex.app.ext.photolocator.function.PhotoFunctionGroup;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The jobs of the photo locator: photos of a folder placed on the map from their GPS position into
 * a photo dataset, photos placed, turned and moved by clicking on the map, the located photos
 * exported to KMZ, and the extension joining the program.
 */
class PhotoLocatorTest {

    /**
     * JUnit injects a temporary directory, and each test writes its photos, datasets and KMZ files
     * under it.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void drivers() {
        // This must run before any test creates or opens an .ovf file through OrbitClientFactory.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    /** The point objects of the photo model of a dataset file, read in a client of its own. */
    private static SpatialInformationObject[] objects(String file) throws Exception {
        // The file is opened again instead of reusing the locator's dataset, so the assertions
        // check what was saved.
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        // Only the first model is read, because the photo dataset is expected to hold its point
        // model first.
        Model model = dataSet.getModels()[0];
        SpatialInformationObject[] objects = new SpatialInformationObject[model.getObjectCount()];
        // Objects are copied by index from 0 to getObjectCount() - 1, keeping the model's order.
        // The tests rely on that order when they treat objects[0] as the first photo placed.
        for (int i = 0; i < objects.length; i++) {
            objects[i] = model.getObject(i);
        }
        return objects;
    }

    @Test
    void importedPhotosArePlacedFromTheirGpsPositionAndFoundBack() throws Exception {
        File photos = new File(dir, "photos");
        photos.mkdir();
        // The arguments are latitude and then longitude, while the dataset stores x as longitude:
        // 51.5, 4.25 is read back below as x 4.25 and y 51.5.
        TestPhotos.located(new File(photos, "a.jpg"), 51.5, 4.25);
        TestPhotos.located(new File(photos, "b.jpg"), -33.75, -70.5);
        // c.jpg gets no GPS position, so it is listed but cannot be placed.
        TestPhotos.write(new File(photos, "c.jpg"), Color.BLUE);
        String file = new File(dir, "photos.ovf").getPath();

        // A null desktop runs the locator with no map view, which is enough for importing and
        // placing from EXIF.
        PhotoLocator locator = new PhotoLocator(null);
        locator.setProjectName("Survey");
        // EPSG:4326 keeps the coordinates in degrees, so the EXIF longitude and latitude can be
        // compared directly.
        locator.createDataSet(file, "EPSG:4326");
        locator.setImportDirectory(photos.getPath());
        // The photo list counts every imported photo, including the one without a position.
        assertEquals(3, locator.getBrowser().getPhotoList().getPhotoCount());
        // The return value is the number of photos that got a point: 2 of the 3.
        assertEquals(2, locator.locateImportedPhotos());

        /* The dataset holds a point per located photo, named and linked relative to the dataset. */
        SpatialInformationObject[] objects = objects(file);
        assertEquals(2, objects.length);
        SpatialInformationObject a = objects[0];
        Coordinate c = ((SpatialPoint) a.getSpatialObject()).getCoordinate(0);
        assertEquals(4.25, c.getX(), 1e-3);
        assertEquals(51.5, c.getY(), 1e-3);
        Object[] values = a.getAttributeSetAt(0).getRawObjects();
        // containsAll checks the file name, the path relative to the dataset and the project name
        // without depending on attribute order.
        assertTrue(Arrays.asList(values).containsAll(Arrays.asList("a.jpg", "<DATASETDIR>/photos/a.jpg", "Survey")));
        Coordinate b = ((SpatialPoint) objects[1].getSpatialObject()).getCoordinate(0);
        assertEquals(-70.5, b.getX(), 1e-3);
        assertEquals(-33.75, b.getY(), 1e-3);

        /* The photo without position stays in red, off the map. */
        Photo unplaced = locator.getBrowser().getPhotoList().findPhoto("c.jpg");
        // A photo without a position gets no map object and only a red label.
        assertFalse(locator.getMap().hasPhoto(unplaced));
        assertEquals(Color.RED, unplaced.getLabelColor());

        /* Another locator on the saved dataset finds the placed photos back (and places none again). */
        PhotoLocator again = new PhotoLocator(null);
        // true means the opened dataset was accepted as a photo dataset.
        assertTrue(again.setDataSet(OrbitClientFactory.openDataSet(file)));
        again.setImportDirectory(photos.getPath());
        Photo found = again.getBrowser().getPhotoList().findPhoto("a.jpg");
        // A fresh locator links the file to its saved object through the import alone, without
        // placing it again.
        assertTrue(found.hasObjectId());
        assertEquals(4.25, found.getLongitude(), 1e-3);
        // 0 because both located photos already have objects, so a second import adds no duplicate
        // points.
        assertEquals(0, again.locateImportedPhotos());
    }

    @Test
    void locatedPhotosAreExportedToKmz() throws Exception {
        File photos = new File(dir, "kmz");
        photos.mkdir();
        // This photo carries an EXIF time, a GPS position and a memo segment whose field names
        // match the memo set below.
        TestPhotos.write(new File(photos, "memo.jpg"), Color.GREEN,
                TestPhotos.exif("2021:06:15 09:05:00", new ArrayList<>(), TestPhotos.gps(50.25, 5.5)),
                TestPhotos.rmeta(false, new String[] {"Street", "Remark"}, new String[] {"Main street", "pole"}));
        TestPhotos.write(new File(photos, "nogps.jpg"), Color.BLUE);

        PhotoLocator locator = new PhotoLocator(null);
        locator.setProjectName("Poles");
        // The memo names label the memo values in the placemark description.
        locator.setMemo(new TextMemo(new String[] {"Street", "Remark"}));
        locator.setImportDirectory(photos.getPath());
        File kmz = new File(dir, "out.kmz");
        // Only the photo with a GPS position is exported, so the count is 1.
        assertEquals(1, locator.exportToKMZ(kmz.getPath()));

        try (ZipFile zip = new ZipFile(kmz)) {
            // doc.kml must be the first entry of the archive.
            assertEquals("doc.kml", zip.entries().nextElement().getName());
            ZipEntry thumb = zip.getEntry("thumbs/memo.jpg");
            assertNotNull(thumb);
            // The thumbnail entry must decode as an image, not just exist.
            assertNotNull(javax.imageio.ImageIO.read(zip.getInputStream(thumb)));
            // No thumbnail is written for a photo without a position.
            assertNull(zip.getEntry("thumbs/nogps.jpg"));
            Document kml = XMLDocuments.readDocument(zip.getInputStream(zip.getEntry("doc.kml")));
            assertEquals("Poles", XMLDocuments.getChildValue(kml.getElementsByTagName("Document").item(0), "name", null));
            assertEquals(1, kml.getElementsByTagName("Placemark").getLength());
            Element placemark = (Element) kml.getElementsByTagName("Placemark").item(0);
            assertEquals("memo.jpg", XMLDocuments.getChildValue(placemark, "name", null));
            // Longitude comes first, as Point.addToNode writes it: GPS 50.25, 5.5 becomes
            // "5.5,50.25".
            assertEquals("5.5,50.25", placemark.getElementsByTagName("coordinates").item(0).getTextContent());
            // The icon href points at the thumbnail entry inside the same KMZ.
            assertEquals("thumbs/memo.jpg", placemark.getElementsByTagName("href").item(0).getTextContent());
            String description = XMLDocuments.getChildValue(placemark, "description", null);
            assertTrue(description.contains("<em>Street</em>: Main street"), description);
            assertTrue(description.contains("<em>Remark</em>: pole"), description);
            // Only "15 " is checked for the date 2021:06:15, so the text of the month is not fixed
            // by this test.
            assertTrue(description.contains("<em>Day</em>: 15 "), description);
        }
    }

    @Test
    void photosOfTwoFoldersWithOneNameAreBothExportedToKmz() throws Exception {
        File north = new File(dir, "north");
        File south = new File(dir, "south");
        north.mkdir();
        south.mkdir();
        // Both photos share the name pole.jpg, so thumbnail entries named only after the file
        // would clash.
        File first = TestPhotos.write(new File(north, "pole.jpg"), Color.GREEN,
                TestPhotos.exif("2021:06:15 00:30:00", new ArrayList<>(), TestPhotos.gps(50.25, 5.5)));
        File second = TestPhotos.write(new File(south, "pole.jpg"), Color.BLUE,
                TestPhotos.exif("2021:06:15 09:05:00", new ArrayList<>(), TestPhotos.gps(50.5, 5.75)));

        PhotoLocator locator = new PhotoLocator(null);
        // The files are given directly rather than as a folder, and no project name is set.
        locator.setImportFiles(new File[] {first, second});
        File kmz = new File(dir, "two.kmz");
        // Both photos are exported even though their names are equal.
        assertEquals(2, locator.exportToKMZ(kmz.getPath()));

        try (ZipFile zip = new ZipFile(kmz)) {
            Document kml = XMLDocuments.readDocument(zip.getInputStream(zip.getEntry("doc.kml")));
            assertEquals(2, kml.getElementsByTagName("Placemark").getLength());
            String firstHref = kml.getElementsByTagName("href").item(0).getTextContent();
            String secondHref = kml.getElementsByTagName("href").item(1).getTextContent();
            // Distinct hrefs mean each placemark points at its own thumbnail, and both entries
            // exist in the zip.
            assertFalse(firstHref.equals(secondHref), secondHref);
            assertNotNull(zip.getEntry(firstHref));
            assertNotNull(zip.getEntry(secondHref));
            Element placemark = (Element) kml.getElementsByTagName("Placemark").item(0);
            String description = XMLDocuments.getChildValue(placemark, "description", null);
            // The time 00:30:00 is written as "0:30", with no leading zero on the hour. The first
            // placemark is expected to be the north photo.
            assertTrue(description.contains("<em>Time</em>: 0:30"), description);
        }
    }

    @Test
    void photosArePlacedTurnedAndMovedByClickingOnTheMap() throws Exception {
        /* A map of the world box (0,0)-(200,100) on 200 x 100 pixels: pixel (x, y) is (x, 100 - y). */
        I_OrbitClient client = OrbitClientFactory.create();
        // The view maps the world box (0,0)-(200,100) onto 200 x 100 pixels, one unit per pixel
        // with y flipped. The click at pixel (50, 40) therefore lands at world (50, 60).
        client.open();
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent component = new ViewportComponent(client.openViewport("map", view), false, false);
        // The component is given the same pixel size as the view definition.
        component.setSize(200, 100);
        UIFDesktop desktop = new UIFDesktop();
        // The locator's map functions use the desktop's viewport, its function manager and its
        // selection manager, so all three are set before the locator is built.
        desktop.setViewportComponent2D(component);
        desktop.setViewportFunctionManager2D(new ViewportFunctionManager(component));
        desktop.setSelectionManager(new SelectionManager(desktop));

        File photos = new File(dir, "click");
        photos.mkdir();
        TestPhotos.write(new File(photos, "p.jpg"), Color.GRAY);
        String file = new File(dir, "click.ovf").getPath();
        PhotoLocator locator = new PhotoLocator(desktop);
        // A null coordinate system is passed here, unlike the EPSG:4326 import test.
        locator.createDataSet(file, null);
        locator.setImportDirectory(photos.getPath());
        Photo photo = locator.getBrowser().getPhotoList().findPhoto("p.jpg");
        PhotoFunctionGroup functions = locator.getPhotoFunctionGroup();

        /* Place: only for a selected photo that is not on the map yet. */
        assertFalse(functions.getPlacePhotoFunction().getAction().isEnabled());
        // Place is enabled only while a photo is selected.
        locator.getBrowser().getPhotoList().select(photo);
        assertTrue(functions.getPlacePhotoFunction().getAction().isEnabled());
        // Move stays disabled because the selected photo has no map object yet.
        assertFalse(functions.getMovePhotoFunction().getAction().isEnabled());
        // doAction only arms the place function, and the following click supplies the position.
        functions.getPlacePhotoFunction().getAction().doAction();
        click(component, 50, 40);
        // Pixel (50, 40) gives longitude 50 and latitude 100 - 40 = 60.
        assertEquals(50.0, photo.getLongitude(), 1e-6);
        assertEquals(60.0, photo.getLatitude(), 1e-6);
        // Once the photo is on the map, place is disabled again.
        assertFalse(functions.getPlacePhotoFunction().getAction().isEnabled());

        /* Turn towards a point to the east, then move. */
        functions.getRotatePhotoFunction().getAction().doAction();
        // The click at (150, 40) is world (150, 60), due east of the photo at (50, 60). Orbit
        // angles count from east, so the direction is 0.
        click(component, 150, 40);
        assertEquals(0.0, photo.getDirection(), 1e-6);
        functions.getMovePhotoFunction().getAction().doAction();
        // The move click at (20, 90) is world (20, 100 - 90 = 10).
        click(component, 20, 90);

        SpatialInformationObject[] objects = objects(file);
        // Moving updates the existing object, so the dataset still holds a single point, at (20,
        // 10).
        assertEquals(1, objects.length);
        Coordinate c = ((SpatialPoint) objects[0].getSpatialObject()).getCoordinate(0);
        assertEquals(20.0, c.getX(), 1e-6);
        assertEquals(10.0, c.getY(), 1e-6);
        // The test only asks for a TRUE among the raw attribute values, not for the attribute that
        // holds it.
        assertTrue(Arrays.asList(objects[0].getAttributeSetAt(0).getRawObjects()).contains(Boolean.TRUE));

        /* Selections follow each other between the list and the map. */
        functions.getSelectPhotoFunction().getAction().doAction();
        // The select function pushes the photo's map object into the desktop selection.
        ObjectWrapper selected = desktop.getSelectedObjectList().getActiveObject();
        assertNotNull(selected);
        locator.getBrowser().getPhotoList().deselect();
        // Clearing the list selection also empties the desktop selection.
        assertEquals(0, desktop.getSelectedObjectList().size());
        desktop.getSelectedObjectList().replace(new ObjectWrapper[] {selected});
        desktop.getSelectedObjectList().setActiveObject(selected);
        // Making the map object active on the desktop selects the same Photo instance in the
        // browser.
        assertSame(photo, locator.getBrowser().getSelectedPhoto());
    }

    /** A click of the left button at a pixel. */
    private static void click(ViewportComponent component, int x, int y) {
        // dispatchEvent delivers the click directly, not through the event queue, so the listeners
        // have run by the time the next assertion executes.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    void extensionJoinsTheProgramAndStopsAtTheLicenseCheck() throws Exception {
        // initialize() has to run first so that the extension class names can be read back.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames())
                .contains(com.torvibex.app.ext.photolocator.ExtensionManager.class.getName()));
        /* Building the window of the extension needs a screen. */
        assumeFalse(GraphicsEnvironment.isHeadless());

        UIFDesktop desktop = new UIFDesktop();
        // The proxy answers getDesktop with the test desktop and returns null for every other
        // Application method.
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getDesktop") ? desktop : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        // Creating the extension has to fail with a RuntimeException whose message reports that no
        // license covers the module.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> manager.createExtension(
                com.torvibex.app.ext.photolocator.ExtensionManager.class.getName(), null, "photolocator", dir.getPath(), null, 10, null, null));
        assertTrue(refused.getMessage().contains("No license covers module"), refused.getMessage());
        // After the refusal, no extension is registered under the name.
        assertNull(manager.findExtension("photolocator"));
    }

    @Test
    void aDataSetWithoutPointModelCannotHoldPhotosAndEditsNeedADataSet() throws Exception {
        PhotoLocator locator = new PhotoLocator(null);
        Photo photo = new Photo(TestPhotos.write(new File(dir, "x.jpg"), Color.RED));
        // Without a dataset, placing a photo throws IllegalStateException instead of doing
        // nothing.
        assertThrows(IllegalStateException.class, () -> locator.placePhoto(photo, new com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble(1, 2)));

        /* A line model with the attributes is refused; no object is found for any photo. */
        String file = new File(dir, "lines.ovf").getPath();
        // The attribute set uses the photo mapping's own attributes, so this dataset differs from
        // a photo dataset only in its geometry.
        com.torvibex.orbit.core.model.definition.AttributeSetDefinition set = com.torvibex.orbit.core.model.definition.AttributeSetDefinition
                .create2(1, "Photo", null, new DefaultPhotoMapping(null).getAttributes());
        // The model is declared as LINE, which is what makes the locator refuse it.
        Model lines = Model.create(com.torvibex.orbit.core.model.definition.ModelDefinition.create(1, "Lines",
                com.torvibex.orbit.core.coordinate.CoordinateModel.CM_2D, 5, com.torvibex.orbit.core.model.definition.ModelDefinition.LINE,
                new com.torvibex.orbit.core.model.definition.AttributeSetDefinition[] {set}));
        OrbitClientFactory.writeDataSet(file, new com.torvibex.orbit.core.dataset.MemoryDataSet(
                new com.torvibex.orbit.core.dataset.DataSetDescription(file), com.torvibex.orbit.core.dataset.DataSetPermissions.FULL_EDITING,
                new Model[] {lines}, null));
        // false: a dataset without a point model is refused, even though its attributes match.
        assertFalse(locator.setDataSet(OrbitClientFactory.openDataSet(file)));
        // After the refusal the map is not ready.
        assertFalse(locator.getMap().isReady());
        // findPhoto returns an empty array, not null, when there is nothing to search.
        assertEquals(0, locator.getMap().findPhoto(photo).length);
    }
}
