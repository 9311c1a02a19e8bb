/*
 * Builds a run folder holding an orbit_online .omr file and an empty online services file, then
 * loads it as a server project. It checks that the loaded project type is an OrbitOnlineProject
 * and that it counts zero photos of the "Panorama" kind. The project is unloaded in a finally
 * block, so it is released even when an assertion fails.
 */
package com.torvibex.app.ext.panorama.project.online.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Orbit online project whose services have no user name is not connected: it counts no
 * panoramas.
 */
class OrbitOnlineProjectTest {

    @TempDir
    Path dir;

    @Test
    void countsNoPanoramasWithoutConfiguredAccount() throws Exception {
        File run = this.dir.resolve("online").toFile();
        run.mkdirs();
        File omr = new File(run, "orbit_mm_run.omr");
        Files.write(omr.toPath(), "project.type=orbit_online\n".getBytes(StandardCharsets.UTF_8));
        // The services file exists but is empty, so the services get no account settings at all.
        Files.write(new File(run, "online_services.ini").toPath(), "".getBytes(StandardCharsets.UTF_8));
        ServerProject serverProject = ServerProject.loadProject(omr.getPath());
        try {
            Project project = serverProject.getProject();
            assertTrue(project.getType() instanceof OrbitOnlineProject);
            assertEquals(0, project.getType().getPhotoCount("Panorama"));
        } finally {
            serverProject.unloadProject();
        }
    }
}
