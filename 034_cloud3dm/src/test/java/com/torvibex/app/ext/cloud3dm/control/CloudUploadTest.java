package com.torvibex.app.ext.cloud3dm.control;

import com.torvibex.app.ext.cloud3dm.model.LocalResource;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DRequest;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DResource;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DUser;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.stubs.mapping3dcloud.Mapping3DCloud;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The upload to the 3D mapping cloud as the upload panel runs it, against the stand-in of the cloud
 * on a free local port: the user signs in, a local dataset is registered as a resource of the
 * organisation's storage space and its upload job sends the files; and the rules the panel rests on.
 */
class CloudUploadTest {

    @TempDir
    Path dir;

    private Mapping3DCloud cloud;

    @BeforeEach
    void startCloud() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        Path users = Files.writeString(dir.resolve("users.ini"),
                "User=alice\n  Password=secret\n  Id=1\n  Organisation=7\n  Group=resource_uploader\n");
        cloud = new Mapping3DCloud(0, users.toString(), dir.resolve("cloud").toString());
        Settings.add("3dmappingcloud.upload.environment", "publisher");
        Settings.add("3dmappingcloud.publisher.name", "localhost");
        Settings.add("3dmappingcloud.publisher.port", String.valueOf(cloud.getPort()));
    }

    @AfterEach
    void stopCloud() {
        cloud.close();
    }

    @Test
    void registersALocalDatasetAndUploadsItsFiles() throws Exception {
        /* Sign-in: the user, the right to upload and the storage spaces. */
        File userData = CloudUploadControl.createUserDataPath();
        Login login = CloudUploadControl.createLogin(false, "alice", "secret");
        assertNotNull(login);
        CloudUploadControl.writeLoginFile(userData, "alice", "secret");
        User user = CloudUploadControl.getUser(login);
        assertTrue(CloudUploadControl.checkPermissions(user));
        Mapping3DUser mapping3DUser = CloudUploadControl.getMapping3DUser(login, user);
        Mapping3DRequest request = CloudUploadControl.getMapping3DResources(userData, mapping3DUser);
        assertEquals(0, request.size());
        JComboBox<Object> storageSpaces = new JComboBox<Object>(request.getDataCenters());
        Long storageSpaceId = request.getSelectedStorageSpaceId(storageSpaces);
        assertEquals(7L, storageSpaceId);

        /* A local dataset and its companion files, registered as a new resource. */
        Path folder = Files.createDirectories(dir.resolve("roads"));
        byte[] content = new byte[200_000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        Path roads = Files.write(folder.resolve("roads.ovf"), content);
        Files.writeString(folder.resolve("roads.olg"), "legend");
        Files.writeString(folder.resolve("other.txt"), "not part of the dataset");
        ArrayList<String> files = new ArrayList<String>();
        for (String name : CloudUploadControl.getFilterFiles(folder.toString(), roads.toString())) {
            files.add(folder + "/" + name);
        }
        assertEquals(2, files.size());
        LocalResource local = new LocalResource("Generic", "roads", roads.toString(), null, false, null);
        Properties metaData = new Properties();
        CloudUploadControl.setResourceCreatedBy(false, metaData);
        local.setResourceInfo(files, metaData);
        Mapping3DResource resource = CloudUploadControl.registerResource(request, storageSpaceId, local, "Roads", false);
        assertNotNull(resource);
        assertEquals("ovf", resource.getResourceType());

        /* The upload job sends the files; its job file is deleted. */
        File jobFile = CloudUploadControl.writeNewResourceConfiguration(false, userData, resource);
        assertEquals(resource.getResourceId() + "_new.xml", jobFile.getName());
        assertTrue(ProcessJob.doJob(jobFile.getPath(), new ProgressMonitor()));
        assertFalse(jobFile.exists());
        Path kept = cloud.getFolder().toPath().resolve("org-7/res-" + resource.getResourceId());
        assertArrayEquals(content, Files.readAllBytes(kept.resolve("roads.ovf")));
        assertEquals("legend", Files.readString(kept.resolve("roads.olg")));
        assertFalse(Files.exists(kept.resolve("other.txt")));

        /* Listed again, the resource is there. */
        assertEquals(1, CloudUploadControl.getMapping3DResources(userData, mapping3DUser).size());
        login.close();
    }

    @Test
    void refusalsOfTheSignInAndTheJobs() throws Exception {
        /* Blank or wrong credentials give no login. */
        assertNull(CloudUploadControl.createLogin(false, " ", "secret"));
        assertNull(CloudUploadControl.createLogin(false, "alice", "wrong"));

        /* A job file needs the login file it reads; without it none is written. */
        File userData = CloudUploadControl.createUserDataPath();
        assertNull(CloudUploadControl.readLoginFile(false, new File(userData, "absent")));
        CloudUploadControl.writeLoginFile(userData, "alice", "secret");
        /* The password is kept encoded, as the job file carries it. */
        String[] kept = CloudUploadControl.readLoginFile(false, userData);
        assertEquals("alice", kept[0]);
        assertFalse(kept[1].contains("secret"));
        assertEquals("secret", StringEncoder.decode(kept[1]));
        CloudUploadControl.clearLoginFile(userData);

        /* A job file that can't be read fails the job. */
        assertFalse(ProcessJob.doJob(dir.resolve("absent_new.xml").toString(), new ProgressMonitor()));
    }
}
