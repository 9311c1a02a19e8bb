/*
 * Tests the reading of extension definitions from services/ext_NAME folders of a temporary system
 * path. Each test writes a config ini into the temporary folder that points the user and system
 * data paths inside it. It then calls Start.init with that config, the folder as system path, and
 * -automated, so files under services/ must be written before that start. Two tests copy shipped
 * definitions, start the full program embedded in a JPanel (skipped without a display), and close
 * the session in a finally block. The third test reads hand-written definitions directly without
 * starting the program.
 */
package com.torvibex.app.torvibex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.panorama.ExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSearchPanel;
import com.torvibex.services.workspace.model.WorkspaceExtension;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.start.Start;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extensions defined in {@code <SYSTEMPATH>/services/ext_NAME}: the program creates the shipped
 * mobile-mapping extension with its settings and its module service, and the rules of reading a
 * definition.
 */
class ExtensionDefinitionsTest {

    /**
     * JUnit gives each test a new empty folder, so definitions written by one test are never seen
     * by another.
     */
    @TempDir
    Path dir;

    /** Start the system path of the test folder: its settings keep the user's files in it. */
    private Arguments start() throws Exception {
        // Backslashes become forward slashes and a trailing slash is appended, so on Windows a
        // path is written as, for example, C:/tmp/x/user/.
        Path config = Files.createDirectories(dir.resolve("config")).resolve("torvibex.ini");
        Files.write(config, ("torvibex.product.identifier=269\n"
                + "system.userdatapath=" + dir.resolve("user").toString().replace('\\', '/') + "/\n"
                + "system.systemdatapath=" + dir.resolve("system").toString().replace('\\', '/') + "/\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // The same arguments are returned so that a test can pass them unchanged to startEmbedded.
        Arguments arguments = new Arguments(new String[] { "-config:" + config, "-systempath:" + dir, "-automated" });
        Start.init(arguments);
        return arguments;
    }

    /** Write a file of the test's system path. */
    private void write(String file, String text) throws Exception {
        // createDirectories returns the parent folder, and resolving the file name on it gives
        // back dir.resolve(file); for "services/ext_roads/extension.ini" this creates
        // dir/services/ext_roads and writes the file there.
        Files.write(Files.createDirectories(dir.resolve(file).getParent()).resolve(dir.resolve(file).getFileName()),
                text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Copy a shipped folder of services/ into the test's system path. */
    private void copyShipped(String folder) throws Exception {
        // The relative path resolves against the working directory, so the test must run from the
        // module folder.
        Path source = Paths.get("src/main/resources/services", folder);
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields the source folder itself first, so folders are created before the
            // files in them; the try block closes the stream.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = dir.resolve("services").resolve(folder).resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    @Test
    void mobileMappingExtensionIsCreatedFromItsShippedDefinitionAndAnswersThroughItsService() throws Exception {
        // assumeFalse marks the test as skipped, not failed, on a headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the program opens its window: a display is needed");
        copyShipped("ext_PanoramaExtension");
        // The extension and the service it opens must both be in the system path before the start
        // reads it.
        copyShipped("MobileMappingService");
        Arguments arguments = start();

        Application application = ApplicationStarter.startEmbedded(arguments, null, new JPanel());
        MainModule mainModule = ((TorviBexApplication) application).getMainModule();
        try {
            /* Named and set up by its definition. */
            ExtensionManager mobileMapping = (ExtensionManager) mainModule.findExtension("PanoramaExtension");
            // Mapping.Type is read from the properties that the shipped definition gives the
            // extension.
            assertEquals("mobile", mobileMapping.getExtensionProperties().getChildValue("Mapping.Type", null));

            /* Its module service, from the services of the system path, lists the projects (none yet). */
            Object reply = mobileMapping.getExtensionServer().process(new ListProjectsRequest((String) null));
            // The user data path is new and empty, so the service lists zero project declarations.
            assertEquals(0, ((ListProjectsReply) reply).getProjectDeclarations().length);
        } finally {
            // Closing in finally ends the session even when an assertion fails, before the next
            // test starts its own.
            mainModule.closeSessionInternal(true, false);
        }
    }

    @Test
    void theSearchesOfTheShippedDefinitionFindTheDataFileNamedAtTheStart() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the program opens its window: a display is needed");
        copyShipped("ext_SearchClient");
        // Decoding and re-encoding with ISO-8859-1 maps each byte to one character and back, so
        // the copied file matches the shipped one byte for byte.
        write("services/ext_orbit/places.geojson", new String(Files.readAllBytes(
                Paths.get("src/main/resources/services/ext_orbit/places.geojson")), StandardCharsets.ISO_8859_1));
        start();
        // start() already wrote the config, so these arguments reuse it and add -open: with the
        // copied data file, which start() cannot pass.
        Arguments arguments = new Arguments(new String[] { "-config:" + dir.resolve("config").resolve("torvibex.ini"),
                "-systempath:" + dir, "-automated", "-open:" + dir.resolve("services").resolve("ext_orbit").resolve("places.geojson") });

        Application application = ApplicationStarter.startEmbedded(arguments, null, new JPanel());
        MainModule mainModule = ((TorviBexApplication) application).getMainModule();
        try {
            /* The search "Places" joins the placeholder of the search panel. */
            assertEquals(2, ((DefaultSearchPanel) application.getWorkspace().getSearchPanel()).getItemCount());
        } finally {
            mainModule.closeSessionInternal(true, false);
        }
    }

    @Test
    void definitionRules() throws Exception {
        // Only ext_roads has both an extension.ini and a ClassName; ext_empty has no extension.ini
        // and ext_noclass has no class, so both are skipped.
        write("services/ext_roads/extension.ini", "ClassName=demo.Roads\nType=manage\nServiceName=RoadService\nUserLevel=operator\n");
        write("services/ext_roads/properties.ini", "COLOR=general\n");
        write("services/ext_roads/properties_north.ini", "COLOR=north\n");
        write("services/ext_empty/properties.ini", "COLOR=none\n");
        write("services/ext_noclass/extension.ini", "Type=manage\n");
        start();

        /* The workspace-specific properties come before the general ones. */
        List<WorkspaceExtension> north = ExtensionDefinitions.read("north");
        assertEquals(1, north.size(), "a folder without definition or class is skipped");
        WorkspaceExtension roads = north.get(0);
        assertEquals("roads", roads.getExtensionName());
        assertEquals("demo.Roads", roads.getExtensionClassName());
        assertEquals("manage", roads.getExtensionType());
        assertEquals("RoadService", roads.getServiceName());
        assertEquals("operator", roads.getUserLevel());
        // properties_north.ini overrides properties.ini when the workspace is "north".
        assertEquals("north", roads.getProperties().getChildValue("COLOR", null));
        // There is no properties_south.ini, and a null workspace has no specific file, so both
        // fall back to the general COLOR.
        assertEquals("general", ExtensionDefinitions.read("south").get(0).getProperties().getChildValue("COLOR", null));
        assertEquals("general", ExtensionDefinitions.read(null).get(0).getProperties().getChildValue("COLOR", null));

        /* A definition without service gets none; a service that is not there stops the creation. */
        assertNull(ExtensionDefinitions.openService(null));
        // RoadService is not installed in the temporary system path, so opening it throws; the
        // message is passed to assertTrue so that a failure shows it.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> ExtensionDefinitions.openService("RoadService"));
        assertTrue(missing.getMessage().contains("'RoadService' not found"), missing.getMessage());
    }
}
