/*
 * Boots the settings on a temporary system path, runs extension discovery and checks that the
 * cloud extension's class name was registered. It then builds the least host the extension needs:
 * a desktop with upload and task managers, plus dynamic proxies for the workspace and the
 * application that answer only the side bar, workspace and desktop calls. The extension is created
 * by name and opened through the application extension manager, after which the side bar must hold
 * an extension item; then it is closed.
 */
package com.torvibex.app.ext.cloud3dm;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The 3D Mapping Cloud extension joins the program: found through its registration, created and
 * opened by the application's extension manager, it puts its upload panel on the side bar. Needs a
 * display.
 */
class Cloud3DMExtensionTest {

    @TempDir
    Path dir;

    @Test
    void extensionOpensItsPanelOnTheSideBar() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(Cloud3DMExtension.class.getName()));

        /* A desktop with its upload and task managers, a workspace with a side bar. */
        UIFDesktop desktop = new UIFDesktop();
        desktop.setCloudUploadManager(new CloudUploadManager());
        desktop.setTaskManager(new TaskManager());
        // The array lets the workspace proxy return a side bar that is created after it, since the
        // side bar itself takes the workspace.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        // Other methods return false for a boolean result and null otherwise; a proxy method with
        // any other primitive return type would fail when unboxing that null.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getSidebarArea") ? sidebar[0]
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        sidebar[0] = new DefaultSideBarArea(workspace);
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : (method.getName().equals("getDesktop") ? desktop
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null)));

        AppExtensionManager manager = new AppExtensionManager(application);
        // The extension is created under the name cloud3dm, the name findExtension looks up after
        // opening.
        manager.createExtension(Cloud3DMExtension.class.getName(), null, "cloud3dm", null, null, 0, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("cloud3dm"));
        assertTrue(sidebar[0].hasItemsExtensions());
        manager.closeExtensions();
    }
}
