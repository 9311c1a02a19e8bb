/*
 * Starts a Mapping3DCloud on port 0 with one user from a temporary users file and points the
 * publisher settings at its port. The test then uploads two prepared folders through UploadTool in
 * order, so north is expected as resource 1 and south as resource 2. It compares the stored files,
 * then deletes south's notes and expects the verifier's log to show a negative missing count and
 * size with status fail. A second test expects createLogin to throw on a wrong password.
 */
package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.upload.direct.UploadVerifier;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.stubs.mapping3dcloud.Mapping3DCloud;
import com.torvibex.tool.setting.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The upload tool against the cloud stand-in on a free localhost port, and the verifier on what
 * the stand-in kept.
 */
class UploadToolTest {

    @TempDir
    Path dir;

    private Mapping3DCloud cloud;

    @BeforeEach
    void startCloud() throws Exception {
        Path users = dir.resolve("users.ini");
        Files.writeString(users, "User=alice\n  Password=secret\n  Id=1\n  Organisation=7\n  Group=resource_uploader\n");
        cloud = new Mapping3DCloud(0, users.toString(), dir.resolve("cloud").toString());
        Settings.add("3dmappingcloud.upload.environment", "publisher");
        Settings.add("3dmappingcloud.publisher.name", "localhost");
        Settings.add("3dmappingcloud.publisher.port", String.valueOf(cloud.getPort()));
    }

    @AfterEach
    void stopCloud() {
        cloud.close();
    }

    /* Makes a folder with an archive and two data files, registers it and writes its upload job. */
    private Path newUploadJob(String name) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(name));
        Path archive = Files.writeString(folder.resolve(name + ".oar"), "archive " + name);
        Files.write(folder.resolve("points.bin"), new byte[3 << 20]);
        Files.writeString(folder.resolve("notes.txt"), "notes of " + name);

        Login login = UploadTool.createLogin("alice", "secret");
        ArrayList<String> files = ResourceFilter.createResourceFilter(archive.toString()).filterFiles(folder.toString());
        Resource resource = UploadJob.addResourceCloud(login, name, "oar", folder.toString(), name + ".oar", files, 0L, new Properties());
        login.close();

        Properties user = new Properties();
        user.setProperty("UserName", "alice");
        user.setProperty("Password", "secret");
        Properties job = UploadTool.createNewResourceConfiguration(resource.id, archive.toString(), null);
        job.setProperty("Environment", "publisher");
        ArrayList<Properties> jobs = new ArrayList<Properties>();
        jobs.add(job);
        Path jobFile = dir.resolve(name + ".xml");
        UploadTool.writeToFile(jobFile.toString(), user, jobs);
        return jobFile;
    }

    @Test
    void uploadedFolderIsVerifiedCompleteAndAMissingFileIsReported() throws Exception {
        UploadTool.runUploadTool(newUploadJob("north").toString());
        UploadTool.runUploadTool(newUploadJob("south").toString());

        Path kept = cloud.getFolder().toPath();
        assertArrayEquals(Files.readAllBytes(dir.resolve("north/points.bin")), Files.readAllBytes(kept.resolve("org-7/res-1/points.bin")));
        assertEquals("notes of south", Files.readString(kept.resolve("org-7/res-2/notes.txt")));
        Files.delete(kept.resolve("org-7/res-2/notes.txt"));

        UploadVerifier.doVerify(kept.toString(), kept.toString(), 7L);
        List<String> log = Files.readAllLines(kept.resolve("verify.log"));
        long northSize = Files.size(dir.resolve("north/north.oar")) + (3 << 20) + Files.size(dir.resolve("north/notes.txt"));
        long southNotes = Files.size(dir.resolve("south/notes.txt"));
        long southSize = Files.size(dir.resolve("south/south.oar")) + (3 << 20) + southNotes;
        assertEquals(List.of(
                "Name;ResourceId;FileCount;FileSize;MissingCount;MissingSize;Status",
                "north;1;3;" + northSize + ";0;0;ok",
                "south;2;3;" + southSize + ";-1;-" + southNotes + ";fail"), log);
    }

    @Test
    void signInWithWrongCredentialsIsRefused() {
        assertThrows(RuntimeException.class, () -> UploadTool.createLogin("alice", "wrong"));
    }
}
