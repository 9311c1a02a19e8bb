/*
 * Checks the frame arithmetic and pan interpolation of FlightPath, and the inputs that a route, a
 * movie export and an encoder are expected to refuse. The first test builds a three-camera route
 * and traces single frames through getFrame. The second drives MovieManager and MovieFormat
 * against files in a temporary folder.
 */
package com.torvibex.app.ext.moviemaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.moviemaker.encoder.MovieEncoder;
import com.torvibex.app.ext.moviemaker.encoder.MovieFormat;
import com.torvibex.app.ext.moviemaker.manager.MovieManager;
import com.torvibex.app.ext.moviemaker.model.FlightPath;
import com.torvibex.app.ext.moviemaker.model.Keyframe;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of a flight and of its files: the frames of a route, the turn the shorter way
 * round, one coordinate system a route, and the refusals of a movie that cannot be made.
 */
class FlightRulesTest {

    /**
     * JUnit injects a fresh temporary folder here before each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Cameras that differ only in coordinate system, east coordinate and pan; height 10, tilt -20,
     * roll 0 and field of view 60 are shared by all of them.
     */
    private static Keyframe at(String crs, double x, double pan) {
        return new Keyframe(crs, x, 0, 10, pan, -20, 0, 60);
    }

    @Test
    void framesOfARoute() {
        FlightPath path = new FlightPath();
        path.add(at("EPSG:31370", 0, 350));
        assertEquals(0, path.getFrameCount(10), "one camera makes no flight");
        Keyframe last = at("EPSG:31370", 100, 10);
        path.add(last);
        path.add(at("EPSG:31370", 100, 10));
        path.setSecondsPerStretch(0.5);
        /* Two stretches of 5 frames and the last camera. */
        assertEquals(11, path.getFrameCount(10));
        // Frame 2 lies in stretch 2 / 5 = 0 at t = 2 / 5 = 0.4, so x = 0 + (100 - 0) * 0.4 = 40.
        Keyframe middle = path.getFrame(2, 10);
        assertEquals(40.0, middle.getX(), 1e-9);
        /* From 350 to 10 degrees through north, not back through south. */
        assertEquals(354.0, path.getFrame(1, 10).getPan(), 1e-9);
        // The turn from 350 to 10 is ((10 - 350) % 360 + 540) % 360 - 180 = 20 degrees; frame 1 at
        // t = 0.2 gives 354, frame 4 at t = 0.8 gives 366, wrapped to 6.
        assertEquals(6.0, path.getFrame(4, 10).getPan(), 1e-9);
        // The final frame is the third camera object itself, not an interpolated copy.
        assertSame(path.getKeyframes().get(2), path.getFrame(10, 10));
        assertThrows(IndexOutOfBoundsException.class, () -> path.getFrame(11, 10));
        // Zero fails the strict seconds > 0 check.
        assertThrows(IllegalArgumentException.class, () -> path.setSecondsPerStretch(0));
        // The route takes EPSG:31370 from its first camera, so a camera in another system is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> path.add(at("EPSG:4326", 5, 0)), "one coordinate system a route");
    }

    @Test
    void moviesThatCannotBeMade() throws Exception {
        Viewer viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
        FlightPath path = new FlightPath();
        path.add(at(null, 0, 0));
        // A single camera gives a frame count of 0, and the export is expected to fail with an
        // IOException that names the two-camera minimum.
        IOException refused = assertThrows(IOException.class, () -> new MovieManager().export(viewer, path, MovieFormat.AVI_MJPEG,
                dir.resolve("one.avi").toFile(), 32, 32, 5, null));
        assertTrue(refused.getMessage().contains("two cameras"));

        /* An image sequence: numbered PNG files; a frame of another size is refused. */
        try (MovieEncoder encoder = MovieFormat.PNG_SEQUENCE.open(dir.resolve("frames").toFile(), 16, 8, 5)) {
            // RGB and ARGB images of the opened 16 x 8 size are both accepted.
            encoder.addFrame(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB));
            encoder.addFrame(new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB));
            assertThrows(IOException.class, () -> encoder.addFrame(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));
            assertEquals(2, encoder.getFrameCount());
        }
        // The try-with-resources block has closed the encoder by now; the second frame is expected
        // under the number 00002.
        assertTrue(Files.exists(dir.resolve("frames/frame_00002.png")));
        // A width of 0 is refused when the encoder is opened.
        assertThrows(IllegalArgumentException.class, () -> MovieFormat.AVI_MJPEG.open(dir.resolve("x.avi").toFile(), 0, 8, 5));
    }
}
