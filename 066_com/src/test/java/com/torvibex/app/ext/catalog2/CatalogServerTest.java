package com.torvibex.app.ext.catalog2;

import com.torvibex.app.ext.catalog2.request.GetContentsReply;
import com.torvibex.app.ext.catalog2.control.CatalogResourceFilter;
import com.torvibex.app.ext.catalog2.resources.server.ContentResourceObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The catalog (second version): its server, declared as shipped, runs in a service container on a
 * free localhost port and keeps the catalog of resources that the extension's requests add, list,
 * colour, archive and remove; the extension is registered and stays shut without its licence.
 */
class CatalogServerTest {

    @TempDir
    Path dir;

    @Test
    void resourcesCatalogOnALocalServer() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        /* The shipped declaration keeps the catalog under the user's home: here, the test folder. */
        Settings.setMetaMapping("<USERHOME>", dir.toString());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        ServiceContainer container = container("Catalog2Server", "/resources_ext_ind_catalog2/services/Catalog2Server/service.ini");
        try {
            I_Service service = Network.openService("dox://localhost:" + port, "Catalog2Server");
            String roads = vectors(dir.resolve("roads.ovf"));
            String type = CatalogTypes.CATALOG_TYPE_RESOURCES;

            /* A resource added: a numbered content folder, listed with its name, file, colour and bounds. */
            String folder = CatalogRequests.addContent(service, "alice", type, roads, "Roads");
            assertEquals("000000", folder);
            ContentResourceObject content = single(service);
            assertEquals("Roads", content.getName());
            assertEquals(roads, content.getResourceFile());
            assertEquals(folder, content.getResourceDirName());
            assertTrue(content.isAvailable());
            assertFalse(content.isArchive());
            assertNotNull(content.getColor());
            assertNotNull(content.getBounds());
            assertEquals("28992", content.getBounds().getCRS());

            /* Colour and archive flag changed and kept; a resource whose file is gone is unavailable. */
            CatalogRequests.updateColor(service, "alice", type, content.getDeclaration(), "#ff0000", folder);
            CatalogRequests.updateArchive(service, "alice", type, content.getDeclaration(), true, folder);
            Files.delete(Path.of(roads));
            content = single(service);
            assertEquals("#ff0000", content.getColor());
            assertTrue(content.isArchive());
            assertFalse(content.isAvailable());

            /* Removed: the catalog is empty again, and the next resource takes the freed number. */
            assertEquals("resource", CatalogRequests.removeContent(service, "alice", type, content.getDeclaration(), folder));
            assertEquals(0, CatalogRequests.getContents(service, "alice", type, null, null, null, false).getContentResourceList().getContents().length);
            assertEquals("000000", CatalogRequests.addContent(service, "alice", type, vectors(dir.resolve("rails.ovf")), null));
            assertEquals("rails", single(service).getName());

            /* A folder outside the catalog is refused: nothing is removed, a type outside it gets no answer. */
            assertNull(CatalogRequests.removeContent(service, "alice", type, content.getDeclaration(), "../" + type));
            assertEquals(1, CatalogRequests.getContents(service, "alice", type, null, null, null, false).getContentResourceList().getContents().length);
            assertNull(CatalogRequests.addContent(service, "alice", "../outside", roads, "Roads"));
            assertNull(CatalogRequests.addContent(null, "alice", type, roads, "Roads"));
        } finally {
            for (I_ServiceProvider provider : container.list()) {
                container.unload(provider);
            }
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void unarchivedMappingRunsWithACorruptContentFile() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERHOME>", dir.toString());
        ServiceContainer container = container("Catalog2Server", "/resources_ext_ind_catalog2/services/Catalog2Server/service.ini");
        try {
            I_Service service = Network.openService("dox://localhost:" + port, "Catalog2Server");
            String type = CatalogTypes.CATALOG_TYPE_MOBILE_MAPPING;
            ProjectDeclaration[] runs = {run("runA"), run("runB")};
            assertEquals(2, CatalogRequests.getContents(service, "alice", type, "table_type_run", runs, null, false)
                    .getContentMappingRunList().getContents().length);

            /* runA archived; the content file of runB is corrupt: only runB counts as unarchived. */
            CatalogRequests.updateArchive(service, "alice", type, runs[0], true, null);
            Path runB = Files.walk(dir).filter(p -> p.endsWith("runs/runB/content.xml")).findFirst().orElseThrow();
            Files.writeString(runB, "not a content file");
            ProjectDeclaration[] unarchived = CatalogRequests.getUnarchivedList(service, "alice", type, "table_type_run", runs);
            assertEquals(1, unarchived.length);
            assertEquals("runB", unarchived[0].getName());
        } finally {
            for (I_ServiceProvider provider : container.list()) {
                container.unload(provider);
            }
        }
    }

    @Test
    void theFilesOfAnOcrAreListedRelativeToItsFolder() throws Exception {
        /* A resource beside the OCR is listed by name, one in a subfolder by its relative path. */
        Path ocr = Files.writeString(dir.resolve("job.ocr"), "");
        Files.createDirectories(dir.resolve("sub"));
        ResourceList resources = new ResourceList();
        resources.add(new Resource(vectors(dir.resolve("roads.ovf"))));
        resources.add(new Resource(vectors(dir.resolve("sub/rails.ovf"))));
        List<String> files = CatalogResourceFilter.getOCRFilterList(resources, ocr.toFile());
        assertEquals(List.of("job.ocr", "roads.ord", "roads.ovf", "sub/rails.ord", "sub/rails.ovf"), files.stream().sorted().toList());
    }

    /** A mapping run whose project file is not on disk. */
    private ProjectDeclaration run(String name) {
        return new ProjectDeclaration(name, ProjectDeclaration.createProperties(dir.resolve(name + "/" + name + ".omr").toString()));
    }

    @Test
    void theExtensionIsRegisteredAndShutWithoutItsLicence() throws Exception {
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(CatalogExtension.class.getName()));
        /* Module 263 needs a licence, which no test has: the program does not create the extension. */
        Exception refused = assertThrows(Exception.class, () -> new AppExtensionManager(null)
                .createExtension(CatalogExtension.class.getName(), null, "catalog2", "ext", null, 0, null, null));
        assertTrue(refused.getMessage().contains("'263'"));
    }

    private int port;

    /** A service container with the shipped declaration and a DOX service on a free localhost port. */
    private ServiceContainer container(String name, String declaration) throws Exception {
        Path services = dir.resolve("services");
        Files.createDirectories(services.resolve(name));
        try (InputStream in = getClass().getResourceAsStream(declaration)) {
            Files.write(services.resolve(name + "/service.ini"), in.readAllBytes());
        }
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(services.resolve("DOXService"));
        Files.write(services.resolve("DOXService/service.ini"), List.of("Services", "  Service", "    Name=DOXService",
                "    ClassName=com.torvibex.toolx.network.interfaces.dox.server.DOXService", "    Parameters",
                "      Parameter=host=localhost", "      Parameter=port=" + port));
        return new ServiceContainer(services.toString());
    }

    /** The one resource of the catalog. */
    private static ContentResourceObject single(I_Service service) {
        GetContentsReply reply = CatalogRequests.getContents(service, "alice", CatalogTypes.CATALOG_TYPE_RESOURCES, null, null, null, false);
        ContentResourceObject[] contents = reply.getContentResourceList().getContents();
        assertEquals(1, contents.length);
        return contents[0];
    }

    /** A vector file of two points in the Dutch grid (28992), with its descriptor. */
    private static String vectors(Path path) throws Exception {
        Model points = Model.create(new ModelDefinition(1, "Points", CoordinateModel.CM_3D, 1, ModelDefinition.POINT));
        for (int i = 1; i <= 2; i++) {
            SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(155000 + i, 463000 + i, 0)});
            points.addObject(new SpatialInformationObject(i, point, new AttributeSet[0]), true);
        }
        Model[] models = {points};
        OVFFile.writeFile(path.toString(), 1, false, false, false, models);
        DataSetDescription description = new DataSetDescription(path.toString());
        description.setCRS("28992");
        ResourceDescriptor.writeFile(path.toString(), description, Model.getDefinitions(models));
        return path.toString();
    }
}
