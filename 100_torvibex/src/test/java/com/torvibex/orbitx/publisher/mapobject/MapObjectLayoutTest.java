/*
 * Builds map objects from GeoJSON points or by hand, hands them to a MapObjectLayer and checks
 * what the layer derives. It checks the layer's bounds on its own local plane, the pixels and
 * hotspots a top-down render yields, and the rules for ids, geometry and empty layers. It also
 * checks one photo symbol's geometry and a symbol cache that retries a failed load. Extensions are
 * registered once for the class before any test, and each test gets a fresh temporary directory
 * through the shared field.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import dalratra.mapping3d.sdk.viewer.Color;
import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.MapObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Map objects of a dataset laid out by the map object layer: around a local plane of their own,
 * drawn with their symbols where a view projects them, each the hotspot of its dataset object.
 */
class MapObjectLayoutTest {

    /**
     * The planar CRS that utm() projects into and that the rendered view is set in.
     */
    private static final String CRS = "32631";

    /**
     * JUnit injects a new directory for each test; the tests write their GeoJSON and PNG files
     * into it.
     */
    @TempDir
    Path dir;

    /** The drivers (GeoJSON) and the publisher's symbols, as the program registers them. */
    @BeforeAll
    static void registerExtensions() {
        // Static and run once, so every test can open GeoJSON datasets and find the publisher's
        // symbols such as circle_filled.
        ExtensionManager.initialize();
    }

    /** A hotspot handler that only holds the hotspots. */
    private static final DisplayHotspotHandler HOTSPOTS = new DisplayHotspotHandler() {
        // Every callback is a no-op, so rendering records hotspots without cursor or click
        // behaviour; the test only reads them back from the hotspot list.
        public boolean hasCursor(DisplayHotspot hotspot) { return false; }
        public Cursor getCursor(DisplayHotspot hotspot) { return null; }
        public void mouseEntered(DisplayHotspot hotspot, MouseEvent mouseEvent) { }
        public void mouseExited(DisplayHotspot hotspot, MouseEvent mouseEvent) { }
        public void mouseMoved(DisplayHotspot hotspot, MouseEvent mouseEvent) { }
        public boolean acceptsClick(DisplayHotspot hotspot, MouseEvent mouseEvent) { return false; }
        public void doClick(DisplayHotspot hotspot, MouseEvent mouseEvent) { }
    };

    /**
     * Projects a WGS84 longitude and latitude into CRS with zero height, giving world points that
     * the view can turn into pixels.
     */
    private static OPoint3D utm(double lon, double lat) {
        Coord3dDouble c = CRSTransform.transformCoordinate(new Coord3dDouble(lon, lat, 0), "4326", CRS);
        return new OPoint3D(c.getX(), c.getY(), 0, false);
    }

    @Test
    void mapObjectsOfADatasetAreLaidOut() throws Exception {
        /* The dataset: two points of a GeoJSON file, about 70 m apart. */
        Path file = Files.writeString(dir.resolve("poles.geojson"), "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.350,50.850]},\"properties\":{\"name\":\"A\"}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.351,50.850]},\"properties\":{\"name\":\"B\"}}]}");
        ResourceDataSet dataSet = new ResourceDataSet(file.toString());
        // The first model of the dataset holds the file's two point features.
        Model points = dataSet.getModelBuffer()[0];
        List<MapObject> objects = new ArrayList<MapObject>();
        for (int i = 0; i < points.getObjectCount(); i++) {
            // Each map object wraps the dataset object, so the hotspot found later can be compared
            // by identity with it.
            DataSetMapObject object = new DataSetMapObject(new DataSetObject(dataSet, points.getDefinition(), points.getObject(i)));
            com.torvibex.orbit.core.coordinate.Coordinate at = ((SpatialPoint) points.getObject(i).getSpatialObject()).getCoordinate(0);
            // The feature's coordinate, still in WGS84, becomes the object's geometry; without it
            // the object would add nothing to the bounds.
            object.spatialPoint = Coordinate.fromXY("4326", at.getX(), at.getY());
            object.symbolName = "circle_filled";
            object.symbolSize = 12;
            object.fillColor = Color.fromRGBA(255, 0, 0, 255);
            objects.add(object);
        }
        MapObjectLayer layer = new MapObjectLayer(null, "poles", null);
        layer.setObjects(objects, null);
        layer.setHotspotHandler(HOTSPOTS);

        /* Laid out on a plane of their own, centred between them. */
        CRSSpatialBounds bounds = layer.getDataBounds();
        // The layer moves off WGS84 onto its own plane; a centre near 0,0 means the plane's origin
        // lies between the points, and 0.001 degrees of longitude at 50.85 degrees north is about
        // 70 m.
        assertNotEquals("4326", bounds.getCRS());
        assertEquals(0.0, bounds.getBounds().getCenterX(), 1.0);
        assertEquals(0.0, bounds.getBounds().getCenterY(), 1.0);
        assertEquals(70.0, bounds.getBounds().getSizeX(), 3.0);

        /* Drawn where a top view of 2 m pixels projects them; each is its object's hotspot. */
        OPoint3D a = utm(4.350, 50.850), b = utm(4.351, 50.850);
        // Looking straight down (pitch -90) from 500 m over the midpoint, with the raster centre
        // at pixel 32,32 and 2 m per pixel, the two points about 35 pixels apart land near x 14
        // and x 49 on row 32.
        ViewDefinition view = ViewDefinition.createFromProjection(new ViewProjection(new OPoint3D((a.getX() + b.getX()) / 2, a.getY(), 500, false),
                CRS, 0.0, -90.0, 0.0, new ViewRasterParallel(64, 64, 32, 32, 2.0)));
        ViewLayerList layers = new ViewLayerList();
        layers.addLayer(layer);
        ViewRenderManager manager = new ViewRenderManager(null, layers);
        BufferedImage frame = manager.render(view, 64, 64);
        for (int i = 0; i < 2; i++) {
            OPoint3D pixel = OPoint3D.create();
            assertTrue(view.getProjection().worldToPixel(i == 0 ? a : b, pixel));
            int x = (int) pixel.getX(), y = (int) pixel.getY();
            // Opaque red, the fill colour set above; the 12-unit symbol covers the pixel at the
            // projected centre.
            assertEquals(0xFFFF0000, frame.getRGB(x, y), "symbol of point " + i);
            DisplayHotspot hotspot = manager.getDisplayHotspotList().find(x, y);
            assertSame(((DataSetMapObject) objects.get(i)).getDataSetObject(), hotspot.getIdentifier());
        }
        // The corner pixel is far from both symbols, so no hotspot is found there.
        assertNull(manager.getDisplayHotspotList().find(2, 2));
    }

    @Test
    void mapObjectRules() throws Exception {
        /* Objects without an id get one; a second object with a taken id is left out. */
        MapObject first = new MapObject(), twin = new MapObject(), unnamed = new MapObject();
        first.objectId = "pole";
        twin.objectId = "pole";
        for (MapObject object : new MapObject[] {first, twin, unnamed})
            object.spatialPoint = Coordinate.fromXY("4326", 4.35, 50.85);
        MapObjectLayer layer = new MapObjectLayer(null, "rules", null);
        // All three objects sit at one point; twin repeats first's id and is left out, and unnamed
        // receives a generated id.
        layer.setObjects(List.of(first, twin, unnamed), null);
        assertEquals("_ID1", unnamed.objectId);
        // The remaining objects share one position, so the bounds have no width.
        assertEquals(0.0, layer.getDataBounds().getBounds().getSizeX(), 1e-6);

        /* An object needs an id and a geometry. */
        MapObject empty = new MapObject();
        empty.objectId = "empty";
        // This object has an id but no geometry; the check throws and no spatial object can be
        // built from it.
        assertThrows(Exception.class, () -> MapObjectLayer.checkMapObject(empty));
        assertNull(MapObjectLayer.getSpatialObject(empty, CRS));
        MapObject anonymous = new MapObject();
        anonymous.objectId = "";
        anonymous.spatialPoint = Coordinate.fromXY("4326", 4.35, 50.85);
        // Geometry alone is not enough: an object whose id is empty is rejected too.
        assertThrows(Exception.class, () -> MapObjectLayer.checkMapObject(anonymous));

        /* No objects: empty bounds in WGS84. */
        MapObjectLayer none = new MapObjectLayer(null, "none", null);
        // With no objects there is no local plane, and the bounds stay in WGS84.
        assertEquals("4326", none.getDataBounds().getCRS());

        /* The planar photo symbol: a 22 x 4 bar turned with the pan. */
        Coordinate corner = FootprintGenerator.getPhotoPositionPlanarSymbolPath(90).parts.get(0).points.get(2);
        assertEquals(-2.0, corner.x, 1e-9);
        assertEquals(11.0, corner.y, 1e-9);
    }

    @Test
    void anObjectWithoutGeometryLeavesTheBoundsToTheOthers() {
        MapObject pole = new MapObject(), note = new MapObject();
        pole.spatialPoint = Coordinate.fromXY("4326", 4.35, 50.85);
        MapObjectLayer layer = new MapObjectLayer(null, "notes", null);
        // note has neither geometry nor id; the layer still moves onto a plane of its own from
        // pole alone.
        layer.setObjects(List.of(pole, note), null);
        assertNotEquals("4326", layer.getDataBounds().getCRS());
    }

    @Test
    void aSymbolThatFailedToLoadLoadsOnceItIsThere() throws Exception {
        Path pin = dir.resolve("pin.png");
        // The cache is a shared singleton, so the symbol name is kept to this test.
        MapObjectSymbolCache cache = MapObjectSymbolCache.getInstance();
        // The PNG does not exist yet, so loading fails; after the file is written the same name
        // and URI load, which shows the failure is not remembered.
        assertFalse(cache.loadSymbol("pin", pin.toUri().toString()));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", pin.toFile());
        assertTrue(cache.loadSymbol("pin", pin.toUri().toString()));
        assertNotNull(cache.getSymbol("pin"));
    }
}
