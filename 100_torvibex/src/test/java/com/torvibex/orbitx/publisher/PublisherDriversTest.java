package com.torvibex.orbitx.publisher;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbitx.publisher.dataset.DataSetFactory;
import com.torvibex.orbitx.publisher.generic.GenericProject;
import com.torvibex.orbitx.publisher.generic.GenericProjectFactory;
import com.torvibex.orbitx.publisher.generic.GenericResource;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.mobile.MobileProjectFactory;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.publisher.publics.SymbolLibraryUtil;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.resource.Resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The publisher's drivers join the program the way Start finds extensions: registered, they open
 * generic and mobile projects in map views and bring the symbol libraries and images that those
 * views draw with.
 */
class PublisherDriversTest {

    @Test
    void driversRegisterWithTheirSymbolsAndImages() throws Exception {
        ExtensionManager.initialize();

        /* Mobile runs, groups and oblique projects; generic project groups and datasets. */
        assertTrue(DriverFactoryGL.acceptsFile("run.omr"));
        assertTrue(DriverFactoryGL.acceptsFile("runs.omp"));
        assertTrue(DriverFactoryGL.acceptsFile("site.ogp"));
        assertFalse(DriverFactoryGL.acceptsFile("notes.unknown"));

        /* The basic symbols the map objects are drawn with, and the module's images. */
        SymbolLibrary symbols = SymbolLibraryUtil.getDefaultSymbolLibrary();
        assertNotNull(symbols);
        for (String name : new String[] {"circle_filled", "circle_outline", "square_filled", "triangle_outline", "cross"})
            assertNotNull(symbols.findSymbol(name), name);
        assertNotNull(Resources.getImage("navigation_planar.png"));
        assertNotNull(Resources.getImage("mmpano_planar_zoomin_tag.png"));
    }

    /** A mobile run opened from its file, as the GL driver opens it, needs no workspace. */
    @Test
    void aMobileRunOpensWithoutAWorkspace(@TempDir Path dir) throws Exception {
        /* A run without photos, its CRS given by the metadata of its resource. */
        Path run = Files.writeString(dir.resolve("run.omr"), "");
        Resource resource = new Resource();
        resource.id = 0L;
        resource.file = run.toString();
        resource.resource_metadata.setProperty("planar_crs", "28992");
        MobileProject project = MobileProjectFactory.openResource(resource, run.toString(), new Properties(), null, null);
        assertSame(project, project.isReady().waitFor());
        MobileResource mobileResource = MobileResource.createFromProject(null, project);
        assertSame(mobileResource, mobileResource.open());
    }

    /** A generic project opened from its file, as the GL driver opens it, closes without a workspace. */
    @Test
    void aGenericProjectClosesWithoutAWorkspace(@TempDir Path dir) throws Exception {
        Path site = Files.writeString(dir.resolve("site.ogp"), "");
        Resource resource = new Resource();
        resource.id = 0L;
        resource.file = site.toString();
        GenericProject project = GenericProjectFactory.openResource(resource, site.toString(), new Properties(), null, null);
        GenericResource genericResource = GenericResource.createFromProject(null, project, false, false);
        assertSame(genericResource, genericResource.open());
        genericResource.close();
        assertFalse(genericResource.isOpen);
    }

    /** A GeoJSON file opened as the GL driver opens it, without a server session, loads its vectors. */
    @Test
    void aGeoJsonProjectLoadsWithoutASession(@TempDir Path dir) throws Exception {
        Path points = Files.writeString(dir.resolve("points.geojson"), "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.35,50.85]},\"properties\":{}}]}");
        Resource resource = new Resource();
        resource.id = 0L;
        resource.file = points.toString();
        GenericProject project = GenericProjectFactory.openResource(resource, points.toString(), new Properties(), null, null);
        assertSame(project, project.isReady().waitFor());
        assertTrue(project.hasVectorData(false));
    }

    /** A label collection (OXF) opens as a dataset of a generic project. */
    @Test
    void anOxfFileOpensAsADataset(@TempDir Path dir) throws Exception {
        Path labels = Files.writeString(dir.resolve("labels.oxf"), "<OXF/>");
        assertTrue(GenericProjectFactory.isGenericResource(labels.toString()));
        assertNotNull(DataSetFactory.openDataSet(null, null, labels.toString(), false));
    }
}
