package com.torvibex.app.ext.contextshare.control;

import com.torvibex.mapping3d.account.ContextShareLogin;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.platform.bentley.contextshare.RealityDataInstance;
import com.torvibex.stubs.bentleyservices.BentleyServices;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The context share jobs as the upload panel runs them, against the stand-in of the vendor's
 * services on a free local port: a file uploaded as new reality data of a project, then
 * downloaded back; and the rules the panel rests on.
 */
class ContextShareJobsTest {

    @TempDir
    static Path folder;

    private static BentleyServices services;

    @BeforeAll
    static void startServices() throws Exception {
        Start.init(new String[] {"-systempath:" + folder});
        Settings.setMetaMapping("<USERDATAPATH>", folder.toString());
        Path accounts = folder.resolve("accounts.txt");
        Files.writeString(accounts, "User=alice\n  Password=secret\n  Email=alice@example.com\n  FullName=Alice Martin\n"
                + "Project=Bridge survey\n  Number=P-17\n  Member=alice\n");
        services = new BentleyServices(0, accounts.toString(), folder.resolve("blobs"));
        services.start();
        Settings.add("bentley.connectclient.url", services.getBaseURL() + "/client");
        /* The user signs in to the connection client. */
        HttpRequest request = HttpRequest.newBuilder(URI.create(services.getBaseURL() + "/client/session"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("userName=alice&password=secret")).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @AfterAll
    static void stopServices() {
        services.stop();
    }

    private static ProgressMonitor monitor() {
        return new ProgressMonitor();
    }

    @Test
    void uploadsAFileAsNewRealityDataAndDownloadsItBack() throws Exception {
        /* The project of the signed-in user, and a login on it. */
        ContextShareUploadControl.setEnvironment();
        assertEquals("local", ContextShareUploadControl.getEnvironment());
        String projectId = null;
        for (ItemHolder project : ContextShareLogin.getProjects()) {
            if (project.toString().equals("Bridge survey")) {
                projectId = (String) project.getObject();
            }
        }
        assertNotNull(projectId);
        Login login = ContextShareUploadControl.createLogin(false, projectId);
        assertNotNull(login);

        /* A local file, registered as a new resource with the file selection (type 1). */
        Path scan = Files.createDirectories(folder.resolve("survey")).resolve("quay.geojson");
        byte[] content = "{\"type\":\"FeatureCollection\",\"features\":[]}".getBytes(StandardCharsets.UTF_8);
        Files.write(scan, content);
        File jobs = ContextShareUploadControl.createUserDataPath();
        File jobFile = ContextShareUploadControl.writeNewResourceConfiguration(login, projectId, jobs, 1, "GeoJSON",
                scan.toString(), "Quay", "Model", ContextShareUploadControl.getOtherFileFilter(scan.toFile(), false, false));
        assertNotNull(jobFile);
        String id = UploadTool.getResourceId(jobFile.getPath());
        assertTrue(jobFile.getName().startsWith(id + "_"));
        assertEquals(1, UploadTool.getResourceSelectionType(jobFile.getPath()));

        /* The job uploads the file; its job files are deleted. */
        assertTrue(ProcessJob.doJob(jobFile.getPath(), monitor()));
        assertFalse(jobFile.exists());
        RealityDataInstance realityData = ((ContextShareLogin) login).getRealityDataService().getRealityData(projectId, id);
        assertEquals("Quay", realityData.getName());
        assertEquals("GeoJSON", realityData.getType());
        assertEquals(content.length, Long.parseLong(realityData.getSize()));

        /* The download job brings the file back into a folder named after the resource. */
        Path target = Files.createDirectories(folder.resolve("download"));
        File download = ContextShareUploadControl.writeDownloadResourceConfiguration(projectId, jobs, id, "Quay", target.toString());
        assertTrue(ProcessJob.doJob(download.getPath(), monitor()));
        assertEquals(new String(content, StandardCharsets.UTF_8), Files.readString(target.resolve("Quay").resolve("quay.geojson")));
        login.close();
    }

    @Test
    void rulesOfTheEnvironmentDatesAndJobFiles() throws Exception {
        /* The console of a project exists for the vendor's environments only. */
        ContextShareUploadControl.setEnvironment();
        assertNull(ContextShareUploadControl.getConsoleResourcesUrl("p1"));
        assertNull(ContextShareUploadControl.getConsoleResourcesUrl(null));

        /* Dates: a time in UTC is shown in the local zone; missing or broken dates give nothing. */
        assertEquals(new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm").format(Date.from(java.time.Instant.parse("2024-03-05T14:07:59Z"))),
            ContextShareUploadControl.getOrbitDate("2024-03-05T14:07:59Z"));
        assertEquals("", ContextShareUploadControl.getOrbitDate("yesterday"));
        assertEquals("", ContextShareUploadControl.getOrbitDate((String) null));
        assertEquals("", ContextShareUploadControl.getOrbitDate((Date) null));

        /* Actions are compared exactly. */
        assertTrue(ContextShareUploadControl.isNewAction("new"));
        assertFalse(ContextShareUploadControl.isUpdateAction("Update"));

        /* No account, no login. */
        assertNull(ContextShareUploadControl.createLogin(false, " "));

        /* Deleting a job file deletes every file of the same resource, and only those. */
        Path jobs = Files.createDirectories(folder.resolve("jobs"));
        for (String name : new String[] {"42_new.xml", "42_new.2024.log", "43_new.xml"}) {
            Files.writeString(jobs.resolve(name), "x");
        }
        ContextShareUploadControl.deleteJobFile(jobs.resolve("42_new.xml").toFile());
        assertFalse(Files.exists(jobs.resolve("42_new.2024.log")));
        assertTrue(Files.exists(jobs.resolve("43_new.xml")));

        /* A job file that can't be read fails the job. */
        assertFalse(ProcessJob.doJob(jobs.resolve("absent_new.xml").toString(), monitor()));
    }

    @Test
    void environmentOfAnUnknownServiceIsRefused() {
        String url = Settings.get("bentley.connectclient.url");
        try {
            Settings.add("bentley.connectclient.url", "http://localhost:1/client");
            assertThrows(IllegalArgumentException.class, ContextShareUploadControl::setEnvironment);
        }
        finally {
            Settings.add("bentley.connectclient.url", url);
        }
    }
}
