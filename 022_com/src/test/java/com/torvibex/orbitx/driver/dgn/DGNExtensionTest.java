package com.torvibex.orbitx.driver.dgn;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.setting.Settings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The DGN driver is offered only where the DGN platform SDK that it calls is installed, in the
 * directory that the setting dgn.platform.sdk.dir names.
 */
class DGNExtensionTest {

    @TempDir
    Path dir;

    @Test
    void offersTheDriverOnlyWhereTheSdkIsInstalled() throws Exception {
        String driver = DGNDriver.class.getName();
        Settings.set("dgn.platform.sdk.dir", dir.toString());
        new DGNExtension().register();
        assertFalse(ResourceDriverManager.hasDriver(driver));

        Files.createFile(Files.createDirectories(dir.resolve("Dlls")).resolve("Bentley5.dll"));
        new DGNExtension().register();
        assertTrue(ResourceDriverManager.hasDriver(driver));
        new DGNExtension().unregister();
        assertFalse(ResourceDriverManager.hasDriver(driver));
    }
}
