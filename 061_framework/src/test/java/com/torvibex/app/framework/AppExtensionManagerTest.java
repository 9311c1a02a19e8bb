/*
 * Tests that AppExtensionManager creates, opens and closes registered extensions and reports each
 * step to its listeners. A proxy workspace hands out a real DefaultTabArea, DefaultSideBarArea and
 * preference panel, so the panels that extensions add can be looked up afterwards. The test
 * extensions and the listener both append to the shared static calls list, and each test compares
 * that list with the exact sequence it expects. setUp must run first: it resets the list and
 * ExtensionManager, registers FailingExtension and builds the workspace and manager.
 */
package com.torvibex.app.framework;

import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.tool.application.AbstractApplicationListener;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.network.I_Service;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Extensions registered the way the parts register them are created, opened and closed through
 * AppExtensionManager, with their panels in a real tab area and side bar.
 */
class AppExtensionManagerTest {

    /** Calls made on the test extensions and events seen by the listener, in order. */
    static final List<String> calls = new ArrayList<String>();

    /** The registration a part lists in META-INF/services, found by ExtensionManager. */
    public static final class Registration implements Extension {
        @Override
        public String getDescription() {
            return "test extension";
        }

        @Override
        public void register() {
            // register and unregister use the same class name, so unregister undoes exactly what
            // register added.
            AppExtensionManager.addExtension(TestExtension.class.getName());
        }

        @Override
        public void unregister() {
            AppExtensionManager.removeExtension(TestExtension.class.getName());
        }
    }

    /** An extension that puts a tab and a side panel in the workspace and leaves them there. */
    public static class TestExtension extends AbstractExtension {
        /**
         * Kept by createExtension so openExtension can reach the workspace and tag its calls; the
         * test reads type back to see which type the manager passed.
         */
        Application application;
        String name;
        String type;

        @Override
        public void createExtension(Application application, I_Service service, String name, String directory,
                                    String type, int userLevel, DataKey dataKey, Properties properties) {
            this.application = application;
            this.name = name;
            this.type = type;
            // Recorded before the manager's own "created" event, which the expected sequences
            // depend on.
            calls.add("create " + name);
        }

        @Override
        public void openExtension() throws Exception {
            calls.add("open " + name);
            // The same panel goes into both areas, with its intern name set to the extension name,
            // so the tests can find it in either area by that name.
            PluginPanel panel = new PluginPanel(this, new JPanel()).setLabel(name);
            panel.setInternName(name);
            application.getWorkspace().getTabArea().addPanel(panel);
            application.getWorkspace().getSidebarArea().addPanel(panel);
        }

        @Override
        public void closeExtension() {
            calls.add("close " + name);
        }

        public String getExtensionName() {
            return name;
        }

        public String getExtensionType() {
            return type;
        }

        public void saveToWorkspace(String directory, DataKey key) {
        }

        public void loadFromWorkspace(String directory, DataKey key) {
        }

        public Object getComponent(String componentName) {
            return null;
        }

        public void activateWizard(String wizardName) {
        }
    }

    /** An extension whose opening fails. */
    public static final class FailingExtension extends TestExtension {
        @Override
        public void openExtension() throws Exception {
            // The panels are added before the exception, so the test can check that the manager
            // removes them when it drops this extension.
            super.openExtension();
            throw new IllegalStateException("no data");
        }
    }

    private Workspace workspace;
    private DefaultTabArea tabArea;
    private DefaultSideBarArea sideBarArea;
    private AppExtensionManager manager;

    @BeforeEach
    void setUp() {
        // The list is static and shared by every test, so it must be emptied or the sequence
        // comparisons would include the earlier test's calls.
        calls.clear();
        ExtensionManager.initialize();
        // Registered after initialize so that the reset does not clear it; both tests may then
        // create this class.
        AppExtensionManager.addExtension(FailingExtension.class.getName());

        /* A workspace with the real areas; the rest of the application answers nothing. */
        tabArea = new DefaultTabArea(false);
        DefaultPreferencePanel preferencePanel = new DefaultPreferencePanel(null);
        // Any method not named below returns false when its return type is boolean and null
        // otherwise, because a proxy returning null for a primitive return type throws
        // NullPointerException.
        workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Workspace.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getTabArea": return tabArea;
                        // The lambda reads the field on each call, so it is fine that sideBarArea
                        // is assigned only later: DefaultSideBarArea needs this workspace to be
                        // built.
                        case "getSidebarArea": return sideBarArea;
                        case "getPreferencePanel": return preferencePanel;
                        case "getSelectedToggleName": return ExtensionTypes.TYPE_DEFAULT;
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        sideBarArea = new DefaultSideBarArea(workspace);
        // The application answers only getWorkspace; every other call returns null.
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace : null);

        manager = new AppExtensionManager(application);
        // Each event is logged with the extension name so its position can be checked against the
        // extension's own calls.
        manager.addListener(new AbstractApplicationListener() {
            @Override
            public void applicationExtensionCreated(ToolApplication a, ToolAppExtension e) {
                calls.add("created " + e.getExtensionName());
            }

            @Override
            public void applicationExtensionOpened(ToolApplication a, ToolAppExtension e) {
                calls.add("opened " + e.getExtensionName());
            }

            @Override
            public void applicationExtensionsOpened(ToolApplication a) {
                calls.add("all opened");
            }

            @Override
            public void applicationExtensionClosed(ToolApplication a, ToolAppExtension e) {
                calls.add("closed " + e.getExtensionName());
            }
        });
    }

    @Test
    void extensionsAreCreatedOpenedAndClosedInOrder() throws Exception {
        // setUp adds only FailingExtension, so this name is expected to be in the list through
        // Registration.
        String className = TestExtension.class.getName();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(className));

        // "first" is created with a null type; the assertion below expects the manager to give it
        // TYPE_DEFAULT.
        manager.createExtension(className, null, "first", "ext/first", null, 10, null, null);
        manager.createExtension(className, null, "second", "ext/second", ExtensionTypes.TYPE_MANAGE, 10, null, null);
        manager.openExtensions();

        assertEquals(ExtensionTypes.TYPE_DEFAULT, ((TestExtension) manager.findExtension("first")).type);
        assertNotNull(tabArea.findPanelByInternName("second"));
        assertNotNull(sideBarArea.findPluginPanelByInternName("first"));
        assertEquals(2, manager.listExtensions().length);

        // Expected trace: each create is followed by its created event, the opens follow creation
        // order and end with "all opened", and the closes run in reverse order, second before
        // first.
        manager.closeExtensions();

        assertArrayEquals(new String[]{"create first", "created first", "create second", "created second",
                "open first", "opened first", "open second", "opened second", "all opened",
                "close second", "closed second", "close first", "closed first"}, calls.toArray());
        // The extensions left their panels; closing them removed the panels.
        assertNull(tabArea.findPanelByInternName("first"));
        assertNull(sideBarArea.findPluginPanelByInternName("second"));
        // Closing removes every extension from the manager, not just their panels.
        assertEquals(0, manager.listExtensions().length);
    }

    @Test
    void failingAndUnregisteredExtensionsAreLeftOut() throws Exception {
        // A class that is not registered, or is no extension, is not created.
        assertThrows(IllegalArgumentException.class,
                () -> manager.createExtension(String.class.getName(), null, "x", null, null, 0, null, null));
        // Registering a class that is not an extension still fails, so a creation needs both a
        // registered name and an extension class.
        AppExtensionManager.addExtension(String.class.getName());
        assertThrows(IllegalArgumentException.class,
                () -> manager.createExtension(String.class.getName(), null, "x", null, null, 0, null, null));
        // The registration is static, so it is undone here to keep it out of later tests.
        AppExtensionManager.removeExtension(String.class.getName());

        // An extension whose opening fails is dropped with its panels, and the others still open.
        manager.createExtension(FailingExtension.class.getName(), null, "broken", null, null, 0, null, null);
        manager.createExtension(TestExtension.class.getName(), null, "working", null, null, 0, null, null);
        // Opening continues after "broken" throws, so "working" still opens and "all opened" is
        // still reported.
        manager.openExtensions();
        assertNull(manager.findExtension("broken"));
        assertNull(tabArea.findPanelByInternName("broken"));
        assertNotNull(manager.findExtension("working"));

        manager.closeExtensions();
        // "broken" gets no opened event and, being dropped, no close call either; only "working"
        // is closed.
        assertEquals(Arrays.asList("create broken", "created broken", "create working", "created working",
                "open broken", "open working", "opened working", "all opened", "close working", "closed working"), calls);
    }
}
