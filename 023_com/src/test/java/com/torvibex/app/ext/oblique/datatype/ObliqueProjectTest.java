package com.torvibex.app.ext.oblique.datatype;

import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An oblique project opened from its folder, as the extension and the TestFileSystem tool open
 * it: its properties file (orbit_oblique.oop) gives the type and camera height, and changes to the
 * reference height are written back to it.
 */
class ObliqueProjectTest {

    @TempDir
    Path dir;

    private static ObliqueDataType open(String name, Path projectFile) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("ProjectFile", projectFile.toString());
        return ObliqueDataType.openProject(new ProjectDeclaration(name, properties), null, null, null, null);
    }

    @Test
    void projectOpenedWithItsProperties() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("thuin"));
        Path file = folder.resolve("orbit_oblique.oop");
        Files.writeString(file, "project.type=Planar\nphoto.camera.height=2.5\n");

        ObliqueDataType dataType = open("Thuin", file);
        Project project = dataType.getProject();
        try {
            /* The project with its properties; the data type is named after the declaration. */
            assertEquals("Planar", project.getPropertyProjectType());
            assertEquals(2.5, project.getCameraHeight());
            assertEquals("Thuin", dataType.getLocation().getUserName());
            assertTrue(Files.exists(folder.resolve("orbit_oblique.oop.oblique")));

            /* A new reference height goes to the file with the other properties. */
            project.setCameraHeight(3.0);
            project.setReferenceZ(12.5);
        } finally {
            dataType.close();
        }
        Properties saved = Project.getProjectProperties(folder.toString());
        assertEquals("12.5", saved.getProperty("reference.z"));
        assertEquals("3.0", saved.getProperty("photo.camera.height"));
        assertEquals("Planar", saved.getProperty("project.type"));
    }

    @Test
    void projectFolderWithoutPropertiesFile() throws Exception {
        /* An empty folder opens with default properties, no footprints and no data bounds. */
        Path folder = Files.createDirectories(dir.resolve("empty"));
        ObliqueDataType dataType = open("Empty", folder.resolve("orbit_oblique.oop"));
        try {
            assertEquals("", dataType.getProject().getPropertyProjectType());
            assertEquals(0.0, dataType.getProject().getCameraHeight());
            assertNull(dataType.getFootprintsModel());
            assertNull(dataType.getFastViewingModel(true, "N"));
            assertNull(dataType.getDataBounds());

            /* Without a properties file a new reference height stays in memory only. */
            dataType.getProject().setReferenceZ(4.0);
            assertEquals("4.0", dataType.getProject().getProjectProperties().getProperty("reference.z"));
            assertNull(Project.getProjectPropertiesFile(folder.toString()));
            assertNull(Project.getProjectPropertiesFile(folder.toFile()));
        } finally {
            dataType.close();
        }
    }
}
