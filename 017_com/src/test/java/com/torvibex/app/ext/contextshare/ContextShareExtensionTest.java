package com.torvibex.app.ext.contextshare;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.stubs.bentleyservices.BentleyServices;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The context share extension joins the program: found through its registration, created and
 * opened by the application's extension manager while the connection client (the stand-in of the
 * vendor's services) answers, it puts its upload panel on the side bar. Needs a display.
 */
class ContextShareExtensionTest {

    @TempDir
    Path folder;

    @Test
    void extensionOpensItsPanelOnTheSideBar() throws Exception {
        Start.init(new String[] {"-systempath:" + folder});
        Settings.setMetaMapping("<USERDATAPATH>", folder.toString());
        Path accounts = Files.writeString(folder.resolve("accounts.txt"), "User=alice\n  Password=secret\n");
        BentleyServices services = new BentleyServices(0, accounts.toString(), folder.resolve("blobs"));
        services.start();
        try {
            Settings.add("bentley.connectclient.url", services.getBaseURL() + "/client");
            ExtensionManager.initialize();
            assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ContextShareExtension.class.getName()));

            /* A desktop with its upload and task managers, a workspace with a side bar. */
            UIFDesktop desktop = new UIFDesktop();
            desktop.setCloudUploadManager(new CloudUploadManager());
            desktop.setTaskManager(new TaskManager());
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                    (proxy, method, args) -> method.getName().equals("getSidebarArea") ? sidebar[0]
                            : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
            sidebar[0] = new DefaultSideBarArea(workspace);
            Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                    (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                            : (method.getName().equals("getDesktop") ? desktop
                            : (method.getReturnType() == boolean.class ? Boolean.FALSE : null)));

            AppExtensionManager manager = new AppExtensionManager(application);
            manager.createExtension(ContextShareExtension.class.getName(), null, "contextshare", null, null, 0, null, null);
            manager.openExtensions();
            assertNotNull(manager.findExtension("contextshare"));
            assertTrue(sidebar[0].hasItemsExtensions());
            manager.closeExtensions();
        }
        finally {
            services.stop();
        }
    }
}
