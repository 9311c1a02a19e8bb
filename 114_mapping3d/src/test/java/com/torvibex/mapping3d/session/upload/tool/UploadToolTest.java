/*
 * Drives UploadTool.runJobs with a user, a job list, a job file path and a log, and checks how a
 * run ends. The first test hands it two "new" jobs whose resource files do not exist and only
 * requires that the run returns without throwing. The second starts a local BentleyServices stub
 * and logs into it over HTTP. It then creates a reality data entry there and runs a delete job
 * against it as a ContextShare user. Both tests change static state that other tests can see: the
 * first sets Mapping3D.bentleyIMSLogin and resets it, the second adds a Settings entry.
 */
package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.account.BentleyIMSLogin;
import com.torvibex.mapping3d.account.ContextShareLogin;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.platform.bentley.connectclient.ConnectClient;
import com.torvibex.platform.bentley.contextshare.RealityDataInstance;
import com.torvibex.platform.bentley.contextshare.RealityDataService;
import com.torvibex.stubs.bentleyservices.BentleyServices;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Running a job list: a job that cannot be made, here for want of its resource file, is skipped
 * and the run goes on with the next job; a job that fails leaves its resource no longer authored.
 */
class UploadToolTest {

    @Test
    void aJobWithoutItsResourceFileIsSkipped(@TempDir File dir) throws Exception {
        Properties user = new Properties();
        // The user name is the BentleyIMSLogin.USERNAME constant, where the second test uses
        // ContextShareLogin.USERNAME; both credentials go through StringEncoder.encode.
        user.setProperty("UserName", StringEncoder.encode(BentleyIMSLogin.USERNAME));
        user.setProperty("Password", StringEncoder.encode("secret"));
        ArrayList<Properties> jobs = new ArrayList<Properties>();
        // Bare names for files the test never creates, so neither job can find its resource file.
        for (String name : new String[] {"missing1.opc", "missing2.opc"}) {
            Properties job = new Properties();
            job.setProperty("JobType", "new");
            job.setProperty("ResourceFileName", name);
            jobs.add(job);
        }
        StringWriter log = new StringWriter();
        // Set for the run and put back to null in the finally, so later tests do not inherit it.
        Mapping3D.bentleyIMSLogin = new BentleyIMSLogin(null);
        try {
            assertDoesNotThrow(() -> UploadTool.runJobs(new ArrayList<Properties>(), user, jobs,
                    new File(dir, "jobs.xml").getPath(), null, new PrintWriter(log, true), null));
        } finally {
            Mapping3D.bentleyIMSLogin = null;
        }
    }

    @Test
    void aFailedJobClearsTheAuthoringFlag(@TempDir File dir) throws Exception {
        File accounts = new File(dir, "accounts.txt");
        // One user with a password, and one project that lists this user as a member.
        Files.writeString(accounts.toPath(), "User=alice\n  Password=secret\nProject=Bridge survey\n  Member=alice\n");
        BentleyServices services = new BentleyServices(0, accounts.getPath(), new File(dir, "blobs").toPath());
        services.start();
        try {
            // Global setting that points ConnectClient at the stub; it must be in place before the
            // login and lookups below.
            Settings.add("bentley.connectclient.url", services.getBaseURL() + "/client");
            // Logs in as the account file's user; the response is not checked.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(services.getBaseURL() + "/client/session"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("userName=alice&password=secret")).build(), HttpResponse.BodyHandlers.ofString());
            String projectId = ConnectClient.FindProject("Bridge survey").getId();
            String serviceURL = ConnectClient.GetBuddiUrl("RealityDataServices");
            RealityDataService service = new RealityDataService(serviceURL, ConnectClient.GetSerializedDelegateSecurityToken(serviceURL));
            // The id of this new entry is what the delete job names.
            String id = service.createRealityData(projectId,
                    RealityDataInstance.create(1, null, "Quay scan", "scan/tileset.json", null, "3MX", "Model", null, null)).getId();

            // A delete job fails on a ContextShare resource, after the resource was flagged.
            Properties user = new Properties();
            user.setProperty("UserName", StringEncoder.encode(ContextShareLogin.USERNAME));
            // For the ContextShare user, the password field carries the project id.
            user.setProperty("Password", StringEncoder.encode(projectId));
            Properties job = new Properties();
            job.setProperty("JobType", "delete");
            job.setProperty("ResourceId", id);
            ArrayList<Properties> jobs = new ArrayList<Properties>();
            jobs.add(job);
            assertThrows(RuntimeException.class, () -> UploadTool.runJobs(new ArrayList<Properties>(), user, jobs,
                    new File(dir, "jobs.xml").getPath(), null, new PrintWriter(new StringWriter(), true), null));
            // Read back from the service after the failure: the entry must no longer be flagged as
            // authored.
            assertFalse(service.getRealityData(projectId, id).getAuthoring());
        } finally {
            // Runs even when an assertion fails, so the stub is always stopped.
            services.stop();
        }
    }
}
