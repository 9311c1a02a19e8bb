package com.torvibex.app.ext.mapping;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mapping extension joins the program: found through its registration, created and opened by
 * the application's extension manager, it adds its preference pages and listens to the mapping
 * manager of the desktop.
 */
class MappingExtensionTest {

    @Test
    void extensionOpensInTheProgram() throws Exception {
        /* The registrations, found the way Start finds them. */
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(MappingExtension.class.getName()));

        /* A desktop with preferences and a mapping manager, a workspace with a real preference panel. */
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setMappingManager(new MappingManager());
        DefaultPreferencePanel preferencePanel = new DefaultPreferencePanel(null);
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getPreferencePanel") ? preferencePanel
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : (method.getName().equals("getDesktop") ? desktop : null));

        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(MappingExtension.class.getName(), null, "mapping", "ext/mapping", null, 10, null, null);
        assertFalse(desktop.getMappingManager().hasDownListeners());
        manager.openExtensions();

        assertNotNull(manager.findExtension("mapping"));
        assertNotNull(preferencePanel.findExtractPanelByName("image_pixel"));
        assertTrue(desktop.getMappingManager().hasDownListeners());
        manager.closeExtensions();
    }
}
