/*
 * Opens a planar project from a properties file in a temporary folder that has two camera folders,
 * then runs the photo position import with a monitor whose cancel was requested beforehand. The
 * CSV files named for the two cameras are never written. The first camera therefore reports that
 * its source was not found, then the cancel is reported and the import ends before the second
 * camera. The data type is closed in a finally block.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JLabel;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The photo positions of the planar cameras of a project, imported as the camera import step does.
 */
class ImportPhotoPositionsTest {

    @TempDir
    Path dir;

    @Test
    void cancelStopsBeforeTheNextCamera() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("project"));
        Path file = folder.resolve("orbit_oblique.oop");
        Files.writeString(file, "project.type=Planar\n");
        Properties properties = new Properties();
        // setProperties records each camera folder together with a CSV path under dir, and no CSV
        // file is ever written there.
        for (String camera : new String[] {"planar_a", "planar_b"}) {
            Files.createDirectories(folder.resolve(camera));
            ImportPhotoPositions.setProperties(properties, camera, dir.resolve(camera + ".csv").toString());
        }
        Properties declaration = new Properties();
        declaration.setProperty("ProjectFile", file.toString());
        ObliqueDataType dataType = ObliqueDataType.openProject(new ProjectDeclaration("Project", declaration), null, null, null, null);
        try {
            /* Cancelled during the first camera: its status and the cancel, the second camera is not imported. */
            ProgressMonitor monitor = new ProgressMonitor();
            // The cancel is requested before the import starts, yet the first camera is still
            // processed, as the first status shows.
            monitor.requestCancel();
            StatusList statusList = new StatusList();
            ImportPhotoPositions.doImport(dataType, properties, statusList, new JLabel(), monitor);
            // Exactly two statuses are expected. Had the second camera been processed as well, a
            // second source-not-found status would appear before the cancel.
            assertEquals(2, statusList.size());
            assertEquals(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, statusList.get(0).getCode());
            assertEquals(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_CANCELLED, statusList.get(1).getCode());
        } finally {
            // Closed even when an assertion fails.
            dataType.close();
        }
    }
}
