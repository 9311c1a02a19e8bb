/*
 * Checks two rules with plain files and proxies, without starting the program.
 * CalibrationManager.getImageFile takes the first regular file by name in a camera's image
 * directory whose extension matches the photo extension regardless of case. It gives null for an
 * empty or missing directory or when nothing matches. The data type keeps, per camera, the photo
 * viewers showing it: addPhotoViewers2 adds them without duplicates or nulls, addPhotoViewers
 * replaces them, and close empties both viewers and cameras.
 */
package com.torvibex.app.ext.post_collection_calibration;

import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.post_collection_calibration.datatype.PostCollectionCalibrationDataType;
import com.torvibex.app.ext.post_collection_calibration.manager.CalibrationManager;
import com.torvibex.app.ext.post_collection_calibration.model.CameraDefinition;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which image gives a camera its size, and which photo viewers a camera has. */
class CalibrationRulesTest {

    @TempDir
    Path dir;

    @Test
    void theFirstImageByNameWithThePhotoExtensionIsTaken() throws Exception {
        File original = dir.toFile();
        assertNull(CalibrationManager.getImageFile(original, ".jpg"));
        for (String name : new String[] {"P2.JPG", "P1.jpg.txt", "P3.jpg"}) {
            // createNewFile returns true only for a file it made, so each name is known to be new.
            assertTrue(new File(original, name).createNewFile());
        }
        // A directory named like a photo, sorting first by name.
        assertTrue(new File(original, "P0.jpg").mkdir());
        // Traced: P0.jpg is a directory and P1.jpg.txt ends in .txt, so both are passed over;
        // P2.JPG matches ".jpg" despite its case and sorts before P3.jpg.
        assertEquals(new File(original, "P2.JPG"), CalibrationManager.getImageFile(original, ".jpg"));
        assertNull(CalibrationManager.getImageFile(original, ".tif"));
        // A directory that does not exist gives null rather than an exception.
        assertNull(CalibrationManager.getImageFile(new File(original, "missing"), ".jpg"));
    }

    @Test
    void aCameraHasThePhotoViewersShowingItsPhotos() {
        PostCollectionCalibrationDataType dataType = new PostCollectionCalibrationDataType(null);
        CameraDefinition camera = new CameraDefinition("panorama1", dir.toFile(), null, "32631", new Dimension(64, 32), null);
        // Without a model the text ends after the CRS: "panorama1 (" + 64 + " x " + 32 + ",
        // 32631)".
        assertEquals("panorama1 (64 x 32, 32631)", camera.toString());
        IPhotoViewer first = viewer("panorama1");
        IPhotoViewer planar = viewer("planar1");
        // Same camera name as first but a different proxy, so unequal to it.
        IPhotoViewer second = viewer("panorama1");

        /* Added ones are kept once; a change of the viewers replaces them. */
        dataType.addPhotoViewers2(new IPhotoViewer[] {first, planar, first});
        // planar1 shows another camera and is dropped; the repeated first is kept once.
        assertArrayEquals(new IPhotoViewer[] {first}, dataType.getPhotoViewers(camera));
        dataType.addPhotoViewers2(new IPhotoViewer[] {second, null});
        // The null is skipped, and the new viewer is appended after the kept one.
        assertArrayEquals(new IPhotoViewer[] {first, second}, dataType.getPhotoViewers(camera));
        dataType.addPhotoViewers(new IPhotoViewer[] {second});
        assertArrayEquals(new IPhotoViewer[] {second}, dataType.getPhotoViewers(camera));
        dataType.close();
        assertEquals(0, dataType.getPhotoViewers(camera).length);
        assertEquals(0, dataType.getCameraDefinitions().length);
    }

    /** A photo viewer showing a photo of a camera (equal only to itself, as a viewer is). */
    static IPhotoViewer viewer(String camera) {
        return (IPhotoViewer) java.lang.reflect.Proxy.newProxyInstance(CalibrationRulesTest.class.getClassLoader(),
                new Class<?>[] {IPhotoViewer.class}, (p, method, args) -> method.getName().equals("equals") ? p == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(p)
                        : method.getName().equals("getCameraName") ? camera : null);
    }
}
