package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataTypeRegistry;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The photo set data type as a viewer opens it: its factory, registered through the extension
 * registration, claims photo project files (.spr); the data type opens the project of photos and
 * gives a 3D viewer its photo layers and the photo markers.
 */
class PhotoSetDataTypeTest {

    @TempDir
    Path dir;

    /** A project file of two photos, in Belgian Lambert 72. */
    private String project(String name) throws Exception {
        PhotoProject project = new PhotoProject(name, "31370", PhotoProject.createModelDefinition());
        PlanarCamera camera = new PlanarCamera("cam", 200, 100, 0.5, 0.5, 0.01, 0.0001);
        project.addPhoto("p1", "g", "p1.jpg", "0", new PhotoProjection(camera, "31370", new OPoint3D(1000, 2000, 10, false), 90, 0, 0));
        project.addPhoto("p2", "g", "p2.jpg", "1", new PhotoProjection(camera, "31370", new OPoint3D(1010, 2005, 10, false), 90, 0, 0));
        String file = dir.resolve(name + ".spr").toString();
        project.writeToFile(file);
        return file;
    }

    @Test
    void photoSetOpensItsProjectWithLayersForAViewer() throws Exception {
        ExtensionManager.initialize();
        assertTrue(DataTypeRegistry.canOpen("site.SPR"));
        assertFalse(DataTypeRegistry.canOpen("site.spr.txt"));

        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        try {
            /* The project of the location, named after its file. */
            PhotoSetDataTypeFactory factory = new PhotoSetDataTypeFactory();
            DataSetLocation location = new DataSetLocation(PhotoSetDataType.TYPE, project("site"), null);
            PhotoSetDataType photoSet = (PhotoSetDataType) factory.createInstance(location, new Properties(), null, null, null, null);
            assertEquals(2, photoSet.getProject().getPhotoCount());
            assertEquals("31370", photoSet.getCRS());
            assertEquals("site", location.getUserName());
            SpatialBounds bounds = photoSet.getSpatialBounds();
            assertEquals(1000.0, bounds.getMin2D().getX(), 1e-9);
            assertEquals(2005.0, bounds.getMax2D().getY(), 1e-9);

            /* A viewer gets the two photo layers and the markers; anything else gets none. */
            Viewer viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
            Layer[] layers = photoSet.createLayers(viewer);
            assertEquals(3, layers.length);
            assertTrue(layers[0] instanceof LayerPhoto1 && layers[1] instanceof LayerPhoto2 && layers[2] instanceof LayerPhotoMarker);
            assertEquals(0, photoSet.createLayers("map").length);
            for (Layer layer : layers) {
                assertTrue(photoSet.hasCreatedLayer(layer));
            }

            /* The layers of another photo set are not this one's. */
            PhotoSetDataType other = new PhotoSetDataType(new DataSetLocation(PhotoSetDataType.TYPE, project("other"), null), new Properties());
            assertFalse(photoSet.hasCreatedLayer(other.createLayers(viewer)[0]));

            /* Closing releases the project. */
            photoSet.closeGroup();
            other.closeGroup();
            assertNull(photoSet.getProject());
        } finally {
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }
}
