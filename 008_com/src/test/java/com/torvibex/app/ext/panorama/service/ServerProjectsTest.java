/*
 * Declares projects as .ini files in a folder and checks how ServerProjectManager lists, finds and
 * resets them. Checks how SessionManager admits logins built from proxy users. The order of calls
 * matters. listProjects reads the declarations into the cached list that peekProjects shows
 * without reading. resetProjects removes entries from that list. getProject returns the cached
 * instance until a reset replaces it.
 */
package com.torvibex.app.ext.panorama.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUser;
import com.torvibex.tool.http.query.HTTPQuery;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server side of the panorama services: the published projects are read from their
 * declarations, found by name and reset by pattern; the sessions are limited per seat and user.
 */
class ServerProjectsTest {

    @TempDir
    Path dir;

    /**
     * A null project file writes a declaration with no ProjectFile key, which the manager leaves
     * out of its list.
     */
    private File declare(File projects, String name, String projectFile) throws Exception {
        File file = new File(projects, name + ".ini");
        Files.write(file.toPath(), (projectFile == null ? "Other=1\n" : "ProjectFile=" + projectFile.replace('\\', '/') + "\n")
            .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void projectsAreListedFromTheirDeclarationsFoundAndReset() throws Exception {
        File projects = this.dir.resolve("projects").toFile();
        projects.mkdirs();
        File run = new File(this.dir.toFile(), "Delft/orbit_mm_run.omr");
        run.getParentFile().mkdirs();
        Files.write(run.toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        declare(projects, "Delft", run.getPath());
        // Gone names an .omr file that is never written, so it is listed but does not exist.
        declare(projects, "Gone", new File(this.dir.toFile(), "gone/orbit_mm_run.omr").getPath());
        declare(projects, "Broken", null);

        ServerProjectManager manager = new ServerProjectManager(null, projects, this.dir.resolve("runs").toFile());
        /* The declaration without project file is left out. */
        ServerProject[] listed = manager.listProjects();
        // The two entries are Delft and Gone. Broken, which has no ProjectFile, is not counted.
        assertEquals(2, listed.length);
        // Only Delft's .omr file was written, so one project exists.
        assertEquals(1, ServerProjectManager.countExisting(listed));
        // Names are matched without regard to case, and assertSame shows the cached instance is
        // returned.
        ServerProject delft = manager.getProject("DELFT");
        assertNotNull(delft);
        assertSame(delft, manager.getProject((Login) null, "delft"));
        assertNull(manager.getProject("Broken"));
        assertTrue(delft.getDeclaration().getProjectFileExists());

        /* A reset by pattern forgets the matching projects until the list is read again. */
        manager.resetProjects(new String[] { "Del*" });
        // Del* matches only Delft, so the peeked list keeps just Gone. Reading again restores two
        // entries, and Delft comes back as a new object.
        assertEquals(1, manager.peekProjects().length);
        assertEquals("Gone", manager.peekProjects()[0].getProjectName());
        assertEquals(2, manager.listProjects().length);
        assertFalse(delft == manager.getProject("Delft"));
    }

    /**
     * The proxy user answers its name for getName, an empty array for any method returning
     * String[], and null for everything else.
     */
    private static Login login(String user) {
        IUser iuser = (IUser) Proxy.newProxyInstance(ServerProjectsTest.class.getClassLoader(), new Class<?>[] { IUser.class },
            (proxy, method, args) -> method.getName().equals("getName") ? user
                : (method.getReturnType() == String[].class ? new String[0] : null));
        return new Login("id-" + user, iuser, "", "", null, 60000);
    }

    @Test
    void sessionsAreLimitedPerSeatAndUser() throws Exception {
        SessionManager sessions = new SessionManager(null);
        // One session is allowed, so after ann on seat1 every new seat and user pair is refused.
        sessions.setMaximumSessions(1);
        Login ann = login("ann");
        assertTrue(sessions.validateUse(null, ann, null, new HTTPQuery("/?Version=11.1.0&SeatID=seat1")));
        /* The same seat and user again is the same session. */
        assertTrue(sessions.validateUse(null, ann, null, new HTTPQuery("/?Version=11.1.0&SeatID=seat1")));
        /* Another seat goes over the licensed count. */
        assertFalse(sessions.validateUse(null, ann, null, new HTTPQuery("/?Version=11.1.0&SeatID=seat2")));
        // Bob on the seat that ann holds is still refused, so a session belongs to the seat and
        // user together.
        assertFalse(sessions.validateUse(null, login("bob"), null, new HTTPQuery("/?Version=11.1.0&SeatID=seat1")));
        /* Clients older than 11.0.3 know no sessions. */
        assertTrue(sessions.validateUse(null, login("bob"), null, new HTTPQuery("/?Version=10.5.0&SeatID=seat3")));
        /* No limit given: the default count. */
        sessions.setMaximumSessions(null);
        // Bob on seat2 was refused under the limit of one and is now accepted.
        assertTrue(sessions.validateUse(null, login("bob"), null, new HTTPQuery("/?Version=11.1.0&SeatID=seat2")));
    }
}
