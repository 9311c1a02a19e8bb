/*
 * Tests the geodatabase driver through ResourceDataSet, reading from and writing to workspaces
 * that ArcObjectsHost keeps in memory. Each test builds its workspaces and feature classes with
 * the helpers point, points and city, writes a configuration file with config, and opens that file
 * as a ResourceDataSet. Shared state lives in ArcObjectsHost: host() resets it and sets the
 * licence before each test, shutdown() ends the ArcObjects use after it, and the driver extension
 * is registered once for the class. Writes are checked by reading the in-memory rows and the
 * edit-session counters of the target workspace.
 */
package com.torvibex.orbitx.driver.arcgis.geodatabase;

import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.MultiPatch;
import com.esri.arcgis.geometry.Multipoint;
import com.esri.arcgis.geometry.Path;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.Polygon;
import com.esri.arcgis.geometry.Polyline;
import com.esri.arcgis.geometry.Ring;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.stubs.arcobjects.ArcObjectsHost;
import com.torvibex.stubs.arcobjects.MemoryFeatureClass;
import com.torvibex.stubs.arcobjects.MemoryField;
import com.torvibex.stubs.arcobjects.MemoryRow;
import com.torvibex.stubs.arcobjects.MemoryWorkspace;
import com.torvibex.tool.extension.ExtensionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads and writes a geodatabase that the ArcObjects stand-in (stubs/arcobjects) holds in memory,
 * through the resource data-set with the driver found through its registered extension. The
 * driver starts only where ARCGISHOME is set (the pom sets it for the tests).
 */
class GeoDatabaseDriverTest {

    @TempDir
    java.nio.file.Path dir;

    @BeforeAll
    static void registerExtensions() {
        // Registers the extensions once, which is how ResourceDataSet finds the geodatabase driver
        // for the configuration files.
        ExtensionManager.initialize();
    }

    @BeforeEach
    void host() {
        // Drops the workspaces of the previous test, so the folder and SDE database each test adds
        // start empty.
        ArcObjectsHost.reset();
        // Licence 10 is the product that readsFeatureClassesAsModels expects to be checked out.
        ArcObjectsHost.license(10);
    }

    @AfterEach
    void shutdown() throws Exception {
        // Paired with host(): each test opens ArcObjects under the licence state it set.
        ArcObjectsUtil.shutdown();
    }

    private static Point point(double x, double y) {
        Point p = new Point();
        p.setX(x);
        p.setY(y);
        return p;
    }

    /**
     * Reads xy as x, y pairs, so xy needs an even length or xy[i + 1] goes out of bounds; the
     * collection itself is returned to allow nesting in addGeometry and addFeature.
     */
    private static <T extends com.esri.arcgis.geometry.IPointCollection> T points(T collection, double... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            collection.addPoint(point(xy[i], xy[i + 1]), null, null);
        }
        return collection;
    }

    /** Writes a configuration: the header lines, then one MODEL entry for each id/class pair. */
    private String config(String name, String header, Object... models) throws Exception {
        // For example config("a", "TYPE=Shapefile\n", 1, "wells") writes "TYPE=Shapefile\nMODEL\n
        // MODELID=1\n  FEATURECLASS=wells\n"; models must come in id and class pairs.
        StringBuilder text = new StringBuilder(header);
        for (int i = 0; i < models.length; i += 2) {
            text.append("MODEL\n  MODELID=").append(models[i]).append("\n  FEATURECLASS=").append(models[i + 1]).append('\n');
        }
        // Returns the written file's path, which ResourceDataSet then opens.
        return Files.write(dir.resolve(name), text.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A shapefile folder with wells (points, one without shape), roads (two-part line) and parcels. */
    private String city() throws Exception {
        String folder = dir.resolve("shapes").toString();
        // The folder is registered only in ArcObjectsHost, not on disk; later configs point
        // FILEDIR at this same path.
        MemoryWorkspace ws = ArcObjectsHost.addShapefileFolder(folder);
        MemoryFeatureClass wells = ws.createFeatureClass("wells", MemoryFeatureClass.POINT)
                .addField("NAME", MemoryField.STRING).addField("DEPTH", MemoryField.DOUBLE)
                .addField("PHOTO", MemoryField.BINARY);
        // Wells get row ids 1, 2 and 3; the shapeless "Lost" row 2 is what reading skips, leaving
        // ids 1 and 3.
        wells.addFeature(point(10, 20), "North", 12.5, new byte[] {1});
        wells.addFeature(null, "Lost", 3.0, null);
        wells.addFeature(point(30, 40), "South", null, null);
        // Two separate paths, (0, 0) to (100, 0) and (200, 0) to (300, 50), go into one polyline
        // feature.
        Path a = points(new Path(), 0, 0, 100, 0);
        Path b = points(new Path(), 200, 0, 300, 50);
        Polyline road = new Polyline();
        road.addGeometry(a, null, null);
        road.addGeometry(b, null, null);
        ws.createFeatureClass("roads", MemoryFeatureClass.POLYLINE).addField("LANES", MemoryField.SHORT)
                .addFeature(road, (short) 2);
        Polygon parcel = new Polygon();
        // The ring lists four corners of a 10 by 10 square without repeating the first, so it is
        // open and its area is 100.
        parcel.addGeometry(points(new Ring(), 0, 0, 10, 0, 10, 10, 0, 10), null, null);
        ws.createFeatureClass("parcels", MemoryFeatureClass.POLYGON).addField("OWNER", MemoryField.STRING)
                .addFeature(parcel, "Town");
        // Model ids 1, 2 and 3 map to wells, roads and parcels in that order, which is the order
        // getModelBuffer returns them in.
        return config("city.geodatabase", "TYPE=Shapefile\nFILEDIR=" + folder + "\n",
                1, "wells", 2, "roads", 3, "parcels");
    }

    @Test
    void readsFeatureClassesAsModels() throws Exception {
        Model[] models = new ResourceDataSet(city()).getModelBuffer();
        assertEquals(3, models.length);

        /* Points: the shapeless row is skipped, OID and SHAPE and the binary field are not attributes. */
        Model wells = models[0];
        assertEquals(1, wells.getId());
        assertEquals("wells", wells.getDefinition().getName());
        // Two attributes remain, NAME and DEPTH: the binary PHOTO field is left out along with OID
        // and SHAPE.
        assertEquals(2, wells.getDefinition().getAttributeSet(0).size());
        assertEquals(2, wells.getObjectCount());
        SpatialInformationObject north = wells.getObject(0);
        assertEquals(1, north.getObjectId());
        Coordinate c = ((SpatialPoint) north.getSpatialObject()).getCoordinate(0);
        assertEquals(10.0, c.getX(), 1e-9);
        assertEquals(20.0, c.getY(), 1e-9);
        assertEquals("North", north.getAttribute(wells.getDefinition(), "Attributes", "NAME"));
        assertEquals(12.5, ((Number) north.getAttribute(wells.getDefinition(), "Attributes", "DEPTH")).doubleValue(), 1e-9);
        assertEquals(3, wells.getObject(1).getObjectId());
        // South was added with a null DEPTH, which reads back as a null attribute.
        assertNull(wells.getObject(1).getAttribute(wells.getDefinition(), "Attributes", "DEPTH"));

        /* Lines: the gap between the two paths splits the line into two parts. */
        SpatialLine road = (SpatialLine) models[1].getObject(0).getSpatialObject();
        assertEquals(2, road.getPath().getPartCount());
        // The second part ends at x 300, the last point of the second path.
        assertEquals(300.0, road.getPath().getPart(1).getEndCoordinate().getX(), 1e-9);
        assertEquals(2, ((Number) models[1].getObject(0).getAttribute(models[1].getDefinition(), "Attributes", "LANES")).intValue());

        /* Areas: the open ring is read closed. */
        SpatialArea parcel = (SpatialArea) models[2].getObject(0).getSpatialObject();
        SPart ring = parcel.getPath().getPart(0);
        assertTrue(ring.getEndCoordinate().isEqual2D(ring.getStartCoordinate()));
        // The absolute value is taken because the sign of calculateArea depends on the ring's
        // direction.
        assertEquals(100.0, Math.abs(ring.calculateArea()), 1e-9);
        assertEquals("Town", models[2].getObject(0).getAttribute(models[2].getDefinition(), "Attributes", "OWNER"));

        /* The engine licence was checked out. */
        assertEquals(10, ArcObjectsHost.getCheckedOutProduct());
    }

    @Test
    void writesModelsIntoSdeFeatureClasses() throws Exception {
        Model[] models = new ResourceDataSet(city()).getModelBuffer();
        // The SDE login registered here must match the CONNECTION block of the config below, or
        // opening is refused as in reportsWhatStopsOpening.
        MemoryWorkspace sde = ArcObjectsHost.addSdeDatabase("localhost", "5151", "gis", "sde.DEFAULT", "editor", "secret");
        MemoryFeatureClass copy = sde.createFeatureClass("wells_copy", MemoryFeatureClass.POINT)
                .addField("NAME", MemoryField.STRING).addField("DEPTH", MemoryField.DOUBLE)
                .addField("PHOTO", MemoryField.BINARY);
        // A row already in the target, so the test can see whether writing replaces or adds to it.
        copy.addFeature(point(0, 0), "Stale", 1.0, null);
        MemoryFeatureClass parcels = sde.createFeatureClass("parcels", MemoryFeatureClass.POLYGON)
                .addField("OWNER", MemoryField.STRING);
        // Only models 1 and 3 are configured, so the roads model is not written, and reading back
        // gives two models: wells_copy, then parcels.
        String target = config("gis.geodatabase", "TYPE=SDE\nCONNECTION\n  SERVER=localhost\n  INSTANCE=5151\n"
                + "  DATABASE=gis\n  USER=editor\n  PASSWORD=secret\n  VERSION=sde.DEFAULT\n", 1, "wells_copy", 3, "parcels");

        new ResourceDataSet(target).setModelBuffer(models, true);

        /* The stale row is replaced by the two wells, in one saved edit session. */
        List<MemoryRow> rows = copy.getRows();
        assertEquals(2, rows.size());
        assertEquals("North", rows.get(0).getValue("NAME"));
        // The boxed value must equal Double 12.5, so DEPTH keeps its numeric type through the
        // copy.
        assertEquals(12.5, rows.get(0).getValue("DEPTH"));
        assertEquals(30.0, ((IPoint) rows.get(1).getShape()).getX(), 1e-9);
        assertFalse(sde.isBeingEdited());
        // The count of 2 matches the two feature classes the configuration writes into, and no
        // session is left open.
        assertEquals(2, sde.getSavedSessionCount());

        /* Model 3 went into the polygon class as a polygon; reading it back gives the same area. */
        assertTrue(parcels.getRows().get(0).getShape() instanceof Polygon);
        Model[] back = new ResourceDataSet(target).getModelBuffer();
        SpatialArea area = (SpatialArea) back[1].getObject(0).getSpatialObject();
        assertEquals(100.0, Math.abs(area.getPath().getPart(0).calculateArea()), 1e-9);
        assertEquals("Town", back[1].getObject(0).getAttribute(back[1].getDefinition(), "Attributes", "OWNER"));
    }

    @Test
    void failedWriteUndoesItsEditsAndEndsTheSession() throws Exception {
        Model[] models = new ResourceDataSet(city()).getModelBuffer();
        MemoryWorkspace sde = ArcObjectsHost.addSdeDatabase("localhost", "5151", "gis", "sde.DEFAULT", "editor", "secret");
        /* The first attribute (NAME, text) lands in a number field, so the insert fails. */
        MemoryFeatureClass wells = sde.createFeatureClass("wells", MemoryFeatureClass.POINT)
                .addField("DEPTH", MemoryField.DOUBLE).addField("NAME", MemoryField.STRING);
        // Field order here is DEPTH then NAME, the reverse of the wells model, so values written
        // by position land in the wrong types.
        wells.addFeature(point(0, 0), 1.0, "Stale");
        String target = config("gis.geodatabase", "TYPE=SDE\nCONNECTION\n  SERVER=localhost\n  INSTANCE=5151\n"
                + "  DATABASE=gis\n  USER=editor\n  PASSWORD=secret\n  VERSION=sde.DEFAULT\n", 1, "wells");

        // The insert failure has to surface as an exception from setModelBuffer.
        assertThrows(Exception.class, () -> new ResourceDataSet(target).setModelBuffer(models, true));

        assertFalse(sde.isBeingEdited());
        assertEquals(1, wells.getRows().size());
        // The stale row is still there and unchanged, so the rows removed or added before the
        // failure were rolled back.
        assertEquals("Stale", wells.getRows().get(0).getValue("NAME"));
    }

    @Test
    void readsMultipointsAndMultipatches() throws Exception {
        String folder = dir.resolve("mp").toString();
        MemoryWorkspace ws = ArcObjectsHost.addShapefileFolder(folder);
        // Three points in one multipoint feature are read as a single SpatialPoint with three
        // coordinates.
        ws.createFeatureClass("trees", MemoryFeatureClass.MULTIPOINT).addFeature(points(new Multipoint(), 1, 1, 2, 2, 3, 3));
        // The triangle (0, 0), (4, 0), (4, 3) has area 4 * 3 / 2 = 6 and is read as a closed area
        // part.
        ws.createFeatureClass("roofs", MemoryFeatureClass.MULTIPATCH).addFeature(points(new MultiPatch(), 0, 0, 4, 0, 4, 3));
        // TYPE is given in lower case here, while city() writes "Shapefile", so the type check
        // does not depend on case.
        Model[] models = new ResourceDataSet(config("mp.geodatabase", "TYPE=shapefile\nFILEDIR=" + folder + "\n",
                7, "trees", 8, "roofs")).getModelBuffer();

        assertEquals(3, ((SpatialPoint) models[0].getObject(0).getSpatialObject()).getCoordinateCount());
        SPart roof = ((SpatialArea) models[1].getObject(0).getSpatialObject()).getPath().getPart(0);
        assertTrue(roof.isClosed());
        assertEquals(6.0, Math.abs(roof.calculateArea()), 1e-9);
    }

    @Test
    void reportsWhatStopsOpening() throws Exception {
        // city() runs first so that the shapes folder exists in the host for the missing-class
        // check further down.
        String city = city();
        /* No licence on the host. */
        ArcObjectsHost.license();
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ResourceDataSet(city).getModelBuffer());
        assertTrue(e.getMessage().contains("license is not available"), e.getMessage());
        // A licence is given again so that the later failures come from the configurations
        // themselves.
        ArcObjectsHost.license(40);

        /* A type other than SDE or Shapefile. */
        String oracle = config("o.geodatabase", "TYPE=Oracle\n");
        e = assertThrows(RuntimeException.class, () -> new ResourceDataSet(oracle).getModelBuffer());
        assertTrue(e.getMessage().contains("Illegal geodatabase type 'Oracle'"), e.getMessage());

        /* A feature class the folder lacks, and a folder the host lacks. */
        String missing = config("m.geodatabase", "TYPE=Shapefile\nFILEDIR=" + dir.resolve("shapes") + "\n", 1, "rivers");
        Exception x = assertThrows(Exception.class, () -> new ResourceDataSet(missing).getModelBuffer());
        assertTrue(x.getMessage().contains("'rivers' not found"), x.getMessage());
        // This folder was never added to ArcObjectsHost.
        String nofolder = config("n.geodatabase", "TYPE=Shapefile\nFILEDIR=" + dir.resolve("none") + "\n");
        x = assertThrows(Exception.class, () -> new ResourceDataSet(nofolder).getModelBuffer());
        assertTrue(x.getMessage().contains("No shapefile workspace"), x.getMessage());

        /* An SDE login with the wrong password. */
        ArcObjectsHost.addSdeDatabase("localhost", "5151", "gis", "sde.DEFAULT", "editor", "secret");
        // Same login as the registered database except for the password.
        String refused = config("r.geodatabase", "TYPE=SDE\nCONNECTION\n  SERVER=localhost\n  INSTANCE=5151\n"
                + "  DATABASE=gis\n  USER=editor\n  PASSWORD=guess\n  VERSION=sde.DEFAULT\n");
        x = assertThrows(Exception.class, () -> new ResourceDataSet(refused).getModelBuffer());
        assertTrue(x.getMessage().contains("refused the login"), x.getMessage());
    }
}
