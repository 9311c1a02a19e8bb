/*
 * Checks three wizard steps of a local panorama run. ImportPhotoPositions2 reads photo positions
 * from a CSV source into the project's camera datasets, ProcessImagery writes JPEG copies of
 * selected photos, and FilterPhotoPositions honours a cancelled progress monitor. Each test builds
 * a run folder in the temporary directory with LocalProjectOpenTest.makeRun, loads it through
 * ServerProject and unloads it in a finally block. Driver registrations are paired with removals,
 * so each test leaves ResourceDriverManager's driver list as it found it.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.project.LocalProjectOpenTest;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.util.OvtAsOvfDriver;
import com.torvibex.app.ext.panorama.util.UtilTestData;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The imports of photo positions into a Mapping Resource (the camera's locations, typed and
 * completed with the camera) and the processing of its imagery into JPEG images.
 */
class PhotoImportAndProcessingTest {

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void drivers() {
        // Drivers are registered by class name, and each one added here is removed again in
        // removeDrivers.
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void removeDrivers() {
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    @Test
    void importsReportWhatIsMissingAndCompleteThePhotos() throws Exception {
        File run = LocalProjectOpenTest.makeRun(this.dir);
        ServerProject serverProject = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
        try {
            Project project = serverProject.getProject();

            /* A missing camera, a missing source and a source without positions are reported. */
            StatusList problems = new StatusList();
            // panorama7 with empty properties is expected to report source not found; a new
            // StatusList for each call keeps get(0) the first problem of that call alone.
            ImportPhotoPositions2.importPhotos("panorama7", project, new Properties(), problems, null);
            assertSame(ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, problems.get(0).getCode());
            Properties properties = new Properties();
            // The same Properties object is reused: each setProperties call for panorama1 points
            // it at a new file, first one that does not exist.
            ImportPhotoPositions2.setProperties(properties, "panorama1", new File(this.dir.toFile(), "none.csv").getPath());
            problems = new StatusList();
            ImportPhotoPositions2.importPhotos("panorama1", project, properties, problems, null);
            assertSame(ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, problems.get(0).getCode());
            File empty = new File(this.dir.toFile(), "empty.csv");
            // Only a header row and no data rows: the file exists but yields no positions, which
            // is expected to give the empty-or-invalid code rather than not found.
            Files.write(empty.toPath(), "X;Y;Z;OrbitPhotoId\r\n".getBytes(StandardCharsets.UTF_8));
            ImportPhotoPositions2.setProperties(properties, "panorama1", empty.getPath());
            problems = new StatusList();
            ImportPhotoPositions2.importPhotos("panorama1", project, properties, problems, null);
            assertSame(ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID, problems.get(0).getCode());

            /* A planar camera: the source is kept as the camera's import file, values are typed, the
               camera attributes and file names completed, an unreadable number left empty. */
            File planar = new File(run, "planar1/original");
            planar.mkdirs();
            File source = new File(this.dir.toFile(), "planar.csv");
            // One data row: the pan value "north" cannot be read as a number and is expected to
            // come back null, while the width 1024 is expected back as a typed value.
            Files.write(source.toPath(), ("X;Y;Z;OrbitPhotoId;OrbitOrientationPan;OrbitCameraWidth\r\n"
                + "600001;5700001;51;Q1;north;1024\r\n").getBytes(StandardCharsets.UTF_8));
            DataSetCRS.setResourceCRS(source.getPath(), "32631");
            ImportPhotoPositions2.setProperties(properties, "planar1", source.getPath());
            problems = new StatusList();
            ImportPhotoPositions2.importPhotos("planar1", project, properties, problems, null);
            assertEquals(0, problems.size(), "" + problems);
            // The import is expected to leave a copy of the source under the camera's import
            // folder, named import_locations.csv.
            assertTrue(new File(run, "planar1/import/import_locations.csv").exists());
            project.getType().resetResources();
            I_DataSet planars = project.getDataSet("Planar");
            // Q1 is looked up by photo id in the Planar dataset, read after the project's
            // resources are reset.
            ObjectWrapper q1 = Project.findPhotoInDataSet(planars, "Q1");
            // The expected camera type is the dataset's name, the camera name is the imported
            // camera planar1 and the file name is the photo id Q1.
            assertEquals("Planar", attribute(q1, PhotoAttributes.CAMERA_TYPE.getName()));
            assertEquals("planar1", attribute(q1, PhotoAttributes.CAMERA_NAME.getName()));
            assertEquals("Q1", attribute(q1, PhotoAttributes.FILE_NAME.getName()));
            // The attribute is read as Object, so assertEquals compares it with a boxed Integer
            // 1024: a Long or the text "1024" would fail, which makes this a check on typing.
            assertEquals(1024, attribute(q1, PhotoAttributes.CAMERA_WIDTH.getName()));
            assertNull(attribute(q1, PhotoAttributes.ORIENTATION_PAN.getName()));
        } finally {
            serverProject.unloadProject();
        }
    }

    /**
     * Reads a named value from the "Attributes" group of the photo's object, using the wrapper's
     * own model definition.
     */
    private static Object attribute(ObjectWrapper photo, String name) {
        return photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", name);
    }

    @Test
    void imageryIsProcessedForTheMaskedPhotos() throws Exception {
        File run = LocalProjectOpenTest.makeRun(this.dir);
        ServerProject serverProject = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
        try {
            Project project = serverProject.getProject();
            // The import's statuses go to a throwaway list, since this test only needs panorama1's
            // photos in place; the reset follows before processing reads them.
            ImportPhotoPositions2.importPhotos("panorama1", project, new Properties(), new StatusList(), null);
            project.getType().resetResources();

            /* Only the photos matching the masks, as JPEG images of the asked size. */
            File target = new File(this.dir.toFile(), "processed");
            StatusList done = new StatusList();
            StatusList errors = new StatusList();
            Properties size = new Properties();
            // The output size reaches processAll as properties: 32 by 16 pixels.
            size.setProperty("processedImageWidth", "32");
            size.setProperty("processedImageHeight", "16");
            // The mask "P2*" selects P2 and not P1, so exactly one photo is reported done, no
            // P1.jpg is written and P2.jpg reads back 32 pixels wide.
            ProcessImagery.processAll(project, null, done, errors, null, false, false, null, 0.2, null, null, target,
                80, 1, new String[] { "P2*" }, size);
            assertEquals(0, errors.size(), "" + errors);
            assertEquals(1, done.size());
            assertFalse(new File(target, "P1.jpg").exists());
            assertEquals(32, ImageIO.read(new File(target, "P2.jpg")).getWidth());
        } finally {
            serverProject.unloadProject();
        }
    }

    @Test
    void filteringStopsOnACancelledMonitor() throws Exception {
        // This driver is added for this test alone and removed in the finally block after the
        // project is unloaded.
        ResourceDriverManager.addDriver(OvtAsOvfDriver.class.getName());
        File run = LocalProjectOpenTest.makeRun(this.dir);
        // Writes two photos 10 units apart in x with the same y and third value, and returns the
        // file path so the file can be reread afterwards.
        String positions = UtilTestData.writePhotoPositions(new File(run, "panorama1/locations.ovt"), 64,
            new Object[] { "P1", 100.0, 200.0, 12.0 }, new Object[] { "P2", 110.0, 200.0, 12.0 });
        ServerProject serverProject = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
        try {
            /* Keeping every second photo would drop P2, but the user cancelled first. */
            ProgressMonitor monitor = new ProgressMonitor();
            // Cancel is requested before filtering starts; the file reread afterwards must still
            // hold both photos.
            monitor.requestCancel();
            FilterPhotoPositions.startFiltering(null, serverProject.getProject(), null, 0, 1, 0.0, null, monitor);
            // The count is reread straight from the file rather than from the loaded project, so
            // it shows what was saved: both objects of model 1 remain.
            assertEquals(2, MemoryDataSet.loadFile(positions).findModel(1L).getObjects().length);
        } finally {
            serverProject.unloadProject();
            ResourceDriverManager.removeDriver(OvtAsOvfDriver.class.getName());
        }
    }
}
