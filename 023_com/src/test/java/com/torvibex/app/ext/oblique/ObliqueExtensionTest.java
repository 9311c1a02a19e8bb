/*
 * Drives the oblique extension through the program's extension manager against a real Orbit client
 * and a desktop built by hand. The Application, Workspace, side bar and preference panel are
 * dynamic proxies that answer only the getters listed in their switches and return false or null
 * for everything else. The two recorder proxies collect what the extension adds to the side bar
 * and the preferences, and those lists are counted once the extensions are open. A daemon thread
 * keeps the messages of visible message dialogs and hides those dialogs, so the licence refusal
 * can be checked. The client opened at the start is closed in the finally block.
 */
package com.torvibex.app.ext.oblique;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.PreferencePanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.tree.WizardGroup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The oblique extension as the program opens it, on the desktop of a map: found through its
 * registration, created with its extension server and opened, it shows its control center in the
 * side bar and its preferences. Without a licence it offers only opening and closing projects.
 * Needs a display (the dataset list and the viewers).
 */
class ObliqueExtensionTest {

    /**
     * JUnit creates this folder for the test and deletes it afterwards. It serves both as the user
     * data path and as the extension's own folder.
     */
    @TempDir
    Path dir;

    /** A workspace area that records what is added to it. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, String add, List<Object> added) {
        // The proxy implements only the one given interface. Calls to the method named by add
        // record their first argument, and every call returns an empty answer.
        return (T) Proxy.newProxyInstance(ObliqueExtensionTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> {
                    // The method is matched by name only, so every overload with that name records
                    // its first argument.
                    if (method.getName().equals(add)) {
                        // The named method must take at least one parameter, because a proxy
                        // receives null args for a call without arguments.
                        added.add(args[0]);
                    }
                    // A proxy that returns null for a primitive boolean result throws a
                    // NullPointerException on unboxing, so boolean methods get FALSE instead.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    /** Closes the message dialogs the extension shows, keeping their messages. */
    private static Thread answerDialogs(List<String> messages) {
        // Polls every open window from its own thread, because a modal dialog shown by the
        // extension would otherwise hold up the test.
        Thread thread = new Thread(() -> {
            // Runs until the finally block of the test interrupts it.
            while (!Thread.currentThread().isInterrupted()) {
                // Window.getWindows also returns windows that are already hidden, which is why
                // only visible dialogs are handled.
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isVisible()) {
                        // A visible dialog without a JOptionPane in its content pane is still
                        // hidden, but no message is kept for it.
                        for (Component c : ((JDialog) window).getContentPane().getComponents()) {
                            if (c instanceof JOptionPane) {
                                // String.valueOf also turns a null or non-text message into a
                                // string.
                                messages.add(String.valueOf(((JOptionPane) c).getMessage()));
                            }
                        }
                        // The dialog is hidden later on the event thread, so the next pass may
                        // find it still visible and record its message twice. This is harmless,
                        // because the test only checks that the list contains the message.
                        SwingUtilities.invokeLater(() -> window.setVisible(false));
                    }
                }
                try {
                    // The 50 ms pause sets how often the windows are scanned.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep clears the flag and throws, so the thread has
                    // to leave here. An interrupt at any other point ends the loop through its
                    // condition.
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if it is never interrupted.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    void extensionOpensInTheProgram() throws Exception {
        ExtensionManager.initialize();
        // The list is synchronized because the answering thread adds to it while the test thread
        // reads it.
        List<String> dialogs = java.util.Collections.synchronizedList(new ArrayList<String>());
        Thread answering = answerDialogs(dialogs);
        // The extension must be listed among the registered extension class names, which is how
        // the program finds it.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ObliqueExtension.class.getName()));
        // Mapping <USERDATAPATH> to the temporary folder is what puts the extension's oblique
        // folder under dir, as checked further down.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());

        I_OrbitClient client = OrbitClientFactory.create();
        // The client is opened before the try block, so the finally block closes only a client
        // that was actually opened.
        client.open();
        try {
            /* The desktop of the map, as the program sets it up; the map sits in a panel of a border layout. */
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            // The box system area spans the same 200 by 100 units as the view size given above.
            view.setBoxSystemArea(0, 0, 200, 100, 0.0);
            I_Viewport viewport = client.openViewport("map", view);
            ViewportComponent component = new ViewportComponent(viewport, false, false);
            component.setSize(200, 100);
            ViewportFunctionManager functions = new ViewportFunctionManager(component);
            UIFDesktop desktop = new UIFDesktop();
            desktop.setPreferenceManager(new PreferenceManager());
            desktop.setMappingManager(new MappingManager());
            desktop.setViewportComponent2D(component);
            desktop.setViewportFunctionManager2D(functions);
            DataSetList dataSetList = new DataSetList(client, true);
            desktop.setDataSetList(dataSetList);
            desktop.setDataSetListContainer(new DataSetListContainer(dataSetList, "Default"));
            StandardFunctionGroup standardFunctions = new StandardFunctionGroup(functions, dataSetList);
            desktop.setSelectionManager(new SelectionManager(desktop));
            desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), standardFunctions, desktop, null));
            JPanel map = new JPanel(new BorderLayout());
            JPanel center = new JPanel(new BorderLayout());
            map.add(center, BorderLayout.CENTER);
            center.add(component.getComponent(), BorderLayout.CENTER);

            // These lists are filled by the recorder proxies and checked once the extensions are
            // open.
            List<Object> sidebar = new ArrayList<Object>();
            List<Object> preferences = new ArrayList<Object>();
            // A real tab area and a real wizard group are used, so the wizard procedures the
            // extension adds can be counted afterwards.
            DefaultTabArea tabArea = new DefaultTabArea(false);
            WizardGroup wizards = new WizardGroup(null, null, "Wizards");
            SideBarArea sidebarArea = recorder(SideBarArea.class, "addPanel", sidebar);
            PreferencePanel preferencePanel = recorder(PreferencePanel.class, "addManagePanel", preferences);
            // Any Workspace method not named in the switch returns false or null.
            Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                    (p, method, args) -> {
                        switch (method.getName()) {
                            case "getMapComponent": return component.getComponent();
                            case "getSidebarArea": return sidebarArea;
                            case "getPreferencePanel": return preferencePanel;
                            case "getTabArea": return tabArea;
                            case "getDefaultWizardGroup": return wizards;
                            default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                        }
                    });
            // getWorkspace and getToolWorkspace return the same workspace, so the recorders see
            // the additions whichever of the two the extension asks for.
            Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                    (p, method, args) -> {
                        switch (method.getName()) {
                            case "getDesktop": return desktop;
                            case "getOrbitClient": return client;
                            case "getDataSetList": return dataSetList;
                            case "getWorkspace": case "getToolWorkspace": return workspace;
                            default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                        }
                    });

            /* The extension needs its extension server. */
            AppExtensionManager manager = new AppExtensionManager(application);
            // Apart from the null server, the arguments match the successful call below, so the
            // missing server alone must cause the RuntimeException.
            assertThrows(RuntimeException.class, () -> manager.createExtension(ObliqueExtension.class.getName(), null,
                    "oblique", dir.resolve("ext/oblique").toString(), null, 0, null, null));
            /* A handle to its server; opening the extension sends it nothing. */
            I_Service server = (I_Service) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {I_Service.class},
                    (p, method, args) -> null);
            // The name "oblique" given here is the one findExtension looks up below.
            ObliqueExtension extension = (ObliqueExtension) manager.createExtension(ObliqueExtension.class.getName(), server,
                    "oblique", dir.resolve("ext/oblique").toString(), null, 0, null, null);
            // The side bar panel, the preferences and the wizards are added while the extensions
            // are opened, so they are counted only after this call.
            manager.openExtensions();
            assertSame(extension, manager.findExtension("oblique"));

            /* Its control center in the side bar, its preferences, and for a user: open and close project. */
            assertEquals(1, sidebar.size());
            assertEquals(1, preferences.size());
            assertEquals(2, wizards.getProcedures().size());
            // The folder lies under the temporary folder that <USERDATAPATH> was mapped to.
            assertTrue(dir.resolve("oblique").toFile().isDirectory());

            /* Without a licence, importing, editing and processing are refused with a message. */
            assertTrue(dialogs.contains("No valid license found."));
            // Closed inside the try block, so the extensions are closed before the client. If an
            // assertion fails first, the extensions are left open, but the client is still closed.
            manager.closeExtensions();
        } finally {
            // Ends the dialog thread whatever the outcome of the test.
            answering.interrupt();
            client.close();
        }
    }
}
