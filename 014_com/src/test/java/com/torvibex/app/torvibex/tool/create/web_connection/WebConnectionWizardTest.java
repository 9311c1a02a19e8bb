package com.torvibex.app.torvibex.tool.create.web_connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.toolx.image.ext.otm.OTMReader;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web connection wizard as the user goes through it: a tile map format and name, then its
 * configuration, give the lines of the tile map file, which the tile map reader opens.
 */
class WebConnectionWizardTest {

    @TempDir
    Path dir;

    @Test
    void configuresATileMapFileStepByStep() throws Exception {
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        WebConnectionWizard wizard = new WebConnectionWizard(client, null, null, null);
        wizard.start();
        WizardStepList steps = wizard.getStepList();
        ResourceStep resource = (ResourceStep) steps.get(0);
        ConfigurationStep configuration = (ConfigurationStep) steps.get(1);

        /* Without a name the later steps stay closed; a name with a slash is refused. */
        assertFalse(steps.get(1).isEnabled());
        resource.setFormat("OpenStreetMap");
        resource.setName("a/b");
        assertFalse(resource.isCompleted());
        resource.setName("streets");
        assertTrue(resource.isCompleted());
        assertTrue(steps.get(1).isEnabled());
        assertTrue(steps.get(2).isEnabled());

        /* The base URL is required; empty entries are left out. */
        assertNull(configuration.getDefinitions());
        configuration.setValue("MapUrl", "http://localhost:8080/tiles/${z}/${x}/${y}.png");
        configuration.setValue("Levels", "3");
        String[] lines = configuration.getDefinitions();
        assertArrayEquals(new String[] {"Format=OpenStreetMap", "MapUrl=http://localhost:8080/tiles/${z}/${x}/${y}.png", "Levels=3"},
                lines);
        Path otm = dir.resolve("streets.otm");
        Files.write(otm, Arrays.asList(lines));
        OTMReader reader = new OTMReader();
        reader.open(otm.toString());
        assertEquals(1, reader.getImageCount());
        reader.close();

        /* Another format brings its own entries: a WMS writes its image type as a content type. */
        resource.setFormat(ResourceStep.FORMAT_WMS);
        configuration.setValue("MapUrl", "http://localhost:8080/wms");
        configuration.setValue("Layer", "roads");
        assertArrayEquals(new String[] {"Format=wms", "MapUrl=http://localhost:8080/wms", "Layer=roads", "PixelSize=0.0",
                "ImageFormat=image/jpeg"}, configuration.getDefinitions());
        client.close();
    }

    @Test
    void aChosenExistingFileGetsOnlyTheNewDefinitions() throws Exception {
        /* The file dialog lets the user pick an existing tile map file to replace. */
        Path otm = dir.resolve("streets.otm");
        Files.write(otm, Arrays.asList("Format=wms", "MapUrl=http://localhost:8080/wms"));
        Method writeLines = WebConnectionWizard.class.getDeclaredMethod("writeLines", File.class, String[].class);
        writeLines.setAccessible(true);
        writeLines.invoke(null, otm.toFile(), new String[] {"Format=OpenStreetMap", "MapUrl=http://localhost:8080/tiles"});
        assertEquals(Arrays.asList("Format=OpenStreetMap", "MapUrl=http://localhost:8080/tiles"), Files.readAllLines(otm));
    }
}
