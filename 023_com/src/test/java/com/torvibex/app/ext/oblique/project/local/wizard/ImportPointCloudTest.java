package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Point cloud files imported into the point cloud folder of a project, as the import step does.
 */
class ImportPointCloudTest {

    @TempDir
    Path dir;

    /** Whether this process holds the file open (Linux lists its open files in /proc/self/fd). */
    private static boolean isOpen(Path file) throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    void firstFileClosedWhenALaterOneCannotBeOpened() throws Exception {
        assumeTrue(new File("/proc/self/fd").isDirectory());
        Path points = Files.writeString(dir.resolve("points.xyz"), "1 2 3\n4 5 6\n").toRealPath();
        Path other = Files.writeString(dir.resolve("other.dat"), "no points\n");
        Path folder = Files.createDirectories(dir.resolve("pointcloud"));

        Code code = new ImportPointCloud(new String[] {points.toString(), other.toString()},
                folder.toString(), new ProgressMonitor()).processFiles();

        /* The second file is refused, and the first one, already opened, is closed again. */
        assertEquals(1, code.getIdentifier());
        assertTrue(code.getDescription().contains("other.dat"));
        assertFalse(isOpen(points));
    }
}
