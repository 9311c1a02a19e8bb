/*
 * Checks that a run whose configuration holds only project.type=agiv_online loads as an
 * AGIVOnlineProject and, with no account settings, answers a photo search with an empty array. The
 * run file is written into the temporary directory, loaded through ServerProject and unloaded in a
 * finally block.
 */
package com.torvibex.app.ext.panorama.project.online.agiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An AGIV project whose configuration has no user name is not connected: a logged-in user then
 * finds no photos.
 */
class AGIVOnlineProjectTest {

    @TempDir
    Path dir;

    @Test
    void userFindsNoPhotosWithoutConfiguredAccount() throws Exception {
        File run = this.dir.resolve("agiv").toFile();
        run.mkdirs();
        File omr = new File(run, "orbit_mm_run.omr");
        Files.write(omr.toPath(), "project.type=agiv_online\n".getBytes(StandardCharsets.UTF_8));
        ServerProject serverProject = ServerProject.loadProject(omr.getPath());
        try {
            Project project = serverProject.getProject();
            assertTrue(project.getType() instanceof AGIVOnlineProject);
            MappingUser user = new MappingUser();
            // Only the user name is set on the user. The search area is a 100 by 100 box in code
            // "31370", and .length would throw if the result were null, so an empty array is
            // required.
            user.setUserName("ann");
            assertEquals(0, ((AGIVOnlineProject) project.getType()).findPhotos("Panorama", user, "31370",
                    SpatialBounds.fromXY(150000, 170000, 150100, 170100), false).length);
        } finally {
            serverProject.unloadProject();
        }
    }
}
