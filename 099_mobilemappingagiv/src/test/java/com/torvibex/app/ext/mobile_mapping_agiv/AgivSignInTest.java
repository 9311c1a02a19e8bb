package com.torvibex.app.ext.mobile_mapping_agiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.online.orbit.OrbitPublicationProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.resource.Resources;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sign-in of AGIV publications in the program: the extension opens beside the mobile mapping
 * and listens to its viewer; when the viewer's project becomes an AGIV publication that is not
 * connected, the sign-in window opens, and the access token it returns is stored with the
 * project for the user. Without the mobile mapping the extension does not open.
 */
class AgivSignInTest {

    @TempDir
    Path dir;

    /** An orbit publication on a local service that answers nothing, signed in with the AGIV account. */
    private File publication(String userName) throws Exception {
        File run = dir.resolve(userName.isEmpty() ? "other" : "agiv").toFile();
        run.mkdirs();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.write(new File(run, "orbit_mm_run.omr").toPath(), "project.type=orbit_publication\nproject.file=configuration.ini\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(run, "configuration.ini").toPath(), ("ServiceURL=http://localhost:" + port + "/publication\n"
                + "UserName=" + userName + "\nPublication=Streets\nCategory=Survey\n").getBytes(StandardCharsets.UTF_8));
        return new File(run, "orbit_mm_run.omr");
    }

    private static Window signInWindow() {
        for (Window window : Window.getWindows())
            if ((window instanceof Dialog) && "Sign In".equals(((Dialog) window).getTitle())) return window;
        return null;
    }

    @Test
    void tokenOfTheSignInIsStoredWithTheAgivPublication() throws Exception {
        /* The sign-in page is asked of this machine, on a port nothing listens on. */
        com.torvibex.tool.setting.Settings.set("agiv.geosecure.sso.url", "http://localhost:9/authorization");
        ServerProject serverProject = ServerProject.loadProject(publication("AGIVGeosecure/").getPath());
        Project project = serverProject.getProject();
        OrbitPublicationProject publication = (OrbitPublicationProject) (Object) project.getType();
        assertTrue(publication.isAgivUsername());
        assertFalse(publication.isConnected());

        /* The mobile mapping's viewer, which shows the project and tells of a new one. */
        AtomicReference<Project> shown = new AtomicReference<>();
        List<IProjectListener> listeners = new ArrayList<>();
        IPanoramaViewer viewer = proxy(IPanoramaViewer.class, (name, args) -> {
            switch (name) {
                case "isMobileMapping": return true;
                case "getProject": return shown.get();
                case "addProjectListener": listeners.add((IProjectListener) args[0]); return null;
                default: return null;
            }
        });
        Object mobileMapping = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ToolAppExtension.class, IPanoramaExtension.class},
                (p, method, args) -> method.getName().equals("getPanoramaViewer") ? viewer
                        : (method.getName().equals("getExtensionName") ? "mobile_mapping" : null));
        Application application = proxy(Application.class,
                (name, args) -> name.equals("listExtensions") ? new ToolAppExtension[] {(ToolAppExtension) mobileMapping} : null);

        /* The program opens the extension, with no service and no data key. */
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(MobileMappingAgivExtension.class.getName()));
        AppExtensionManager extensions = new AppExtensionManager(application);
        extensions.createExtension(MobileMappingAgivExtension.class.getName(), null, "mobile_mapping_agiv", dir.toString(), null, 10, null, null);
        extensions.openExtensions();
        MobileMappingAgivExtension extension = (MobileMappingAgivExtension) extensions.findExtension("mobile_mapping_agiv");
        assertNotNull(extension);
        assertEquals(1, listeners.size());

        /* The viewer opens the AGIV publication: the sign-in window opens. */
        shown.set(project);
        listeners.get(0).changedProject(viewer);
        assertNotNull(signInWindow());
        assertTrue(signInWindow().isVisible());

        /* The sign-in returns a token: the window closes and the publication keeps the token for this user. */
        extension.setAccessToken("token-42");
        assertFalse(signInWindow().isVisible());
        String stored = Resources.getProperties(new File(project.getProjectDirectoryName(), "configuration.ini").getPath()).getProperty("Password");
        assertTrue(stored.contains(System.getProperty("user.name") + ":token-42"), stored);
        extensions.closeExtensions();
        serverProject.unloadProject();
    }

    @Test
    void otherProjectsAndNoMobileMapping() throws Exception {
        /* A publication of another account asks for no sign-in. */
        ServerProject serverProject = ServerProject.loadProject(publication("").getPath());
        Project project = serverProject.getProject();
        List<IProjectListener> listeners = new ArrayList<>();
        IPanoramaViewer viewer = proxy(IPanoramaViewer.class, (name, args) -> {
            switch (name) {
                case "isMobileMapping": return true;
                case "getProject": return project;
                case "addProjectListener": listeners.add((IProjectListener) args[0]); return null;
                default: return null;
            }
        });
        Object mobileMapping = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ToolAppExtension.class, IPanoramaExtension.class},
                (p, method, args) -> method.getName().equals("getPanoramaViewer") ? viewer : null);
        MobileMappingAgivExtension extension = new MobileMappingAgivExtension();
        extension.createExtension(proxy(Application.class, (name, args) -> name.equals("listExtensions")
                ? new ToolAppExtension[] {(ToolAppExtension) mobileMapping} : null), null, "agiv", null, null, 0, null, null);
        extension.openExtension();
        listeners.get(0).changedProject(viewer);
        Window window = signInWindow();
        assertTrue((window == null) || !window.isVisible());
        serverProject.unloadProject();

        /* Without the mobile mapping the extension refuses to open. */
        MobileMappingAgivExtension alone = new MobileMappingAgivExtension();
        alone.createExtension(proxy(Application.class, (name, args) -> name.equals("listExtensions") ? new ToolAppExtension[0] : null),
                null, "agiv", null, null, 0, null, null);
        assertThrows(RuntimeException.class, alone::openExtension);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(AgivSignInTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            return (value == null && method.getReturnType() == boolean.class) ? Boolean.FALSE : value;
        });
    }
}
