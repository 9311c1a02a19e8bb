/*
 * Tests the second-version delivery extension against an orbit client opened on a temporary system
 * path. The first test confirms that createExtension refuses the extension, then builds the
 * extension by hand. It drives a ControlCenter through its menu items and panel widgets and, after
 * each step, reads the saved XML back through ControlCenter.getProperties and
 * ConsolidationParameters. The second test only looks the extension's class name up among the
 * registered extension classes. The helpers build the application from real desktop parts plus
 * dynamic proxies, and the set and get helpers reach private fields by name.
 */
package com.torvibex.app.ext.delivery2;

import com.torvibex.app.ext.consolidation.process2.ConsolidationParameters;
import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.delivery2.publics.IChangeDataTypeListener2;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.JPopupMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Deliveries (second version) as the side bar panel keeps them: a new delivery is a settings file
 * in the user's delivery directory with the default options; the options chosen in the vector and
 * image tabs are saved at once and read back as the consolidation options a delivery runs with,
 * and the deliveries are listed to open again. The
 * extension itself opens only with its licence.
 */
class Delivery2Test {

    /**
     * JUnit supplies a fresh temporary directory for each test. The first test uses it both as the
     * system path and as the user data path.
     */
    @TempDir
    Path dir;

    @Test
    void optionsChosenInTheTabsAreTheConsolidationOptions() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // Maps the <USERDATAPATH> placeholder to the temporary directory, so settings written
        // under it stay inside the test's own directory.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        I_OrbitClient client = OrbitClientFactory.create();
        // The client is opened before the application is built because the data set list and the
        // viewport take it. The finally block closes it even when an assertion fails.
        client.open();
        try {
            Application application = application(client);

            /* The program opens the extension only with its licence (module 277). */
            AppExtensionManager manager = new AppExtensionManager(application);
            // Stays null if createExtension returns normally, so the assertNotNull below catches
            // an extension that was not refused.
            Exception refused = null;
            try {
                manager.createExtension(Delivery2Extension.class.getName(), null, "delivery", dir.resolve("ext").toString(), null, 0, null, null);
            } catch (Exception e) {
                refused = e;
            }
            assertNotNull(refused);
            // String.valueOf turns a null message into "null", so the check fails as an assertion
            // instead of throwing a NullPointerException. The message is also passed as the
            // failure text.
            assertTrue(String.valueOf(refused.getMessage()).contains("No license covers module '277'"), refused.getMessage());

            /* Behind the check: the extension's control center, with the delivery directory of the user. */
            File deliveries = dir.resolve("delivery").toFile();
            // Creates the directory the new delivery file is expected in.
            deliveries.mkdirs();
            // Because createExtension refused, the extension is built directly and its fields are
            // set by name. Each name must match a field declared on Delivery2Extension itself, or
            // getDeclaredField throws NoSuchFieldException.
            Delivery2Extension extension = new Delivery2Extension();
            set(extension, "application", application);
            set(extension, "deliveryDirectory", deliveries);
            set(extension, "changeDataTypeListeners", new ArrayList<IChangeDataTypeListener2>());
            ControlCenter controlCenter = new ControlCenter(extension);
            // A one-element array lets the listener lambda record the call, since a captured local
            // must be effectively final. The lambda ignores the boolean it receives.
            boolean[] changed = new boolean[1];
            extension.addChangeDataTypeListener(created -> changed[0] = true);

            /* New: a settings file in the delivery directory, with the default options. */
            ((JMenuItem) get(controlCenter, "newMenuItem")).doClick();
            DeliveryDataType delivery = controlCenter.getDeliveryDataType();
            assertNotNull(delivery);
            File xml = delivery.getXMLFile();
            // The first delivery created in an empty directory is expected to be named
            // delivery_001.xml.
            assertEquals(new File(deliveries, "delivery_001.xml"), xml);
            assertTrue(changed[0]);
            // Reading the file back means the asserts check what was written to disk, not the
            // control center's memory.
            Properties options = ControlCenter.getProperties(xml);
            assertEquals("ovt", ConsolidationParameters.getVectorFormat(options));
            assertFalse(ConsolidationParameters.getImageOptimize(options));
            assertEquals(xml.getPath(), ConsolidationParameters.getDeliveryFileName(options));

            /* Without runs to deliver, the image options cannot be changed. */
            Object processPanel = get(controlCenter, "processPanel");
            Object images = get(processPanel, "imagePanel");
            assertFalse(((AbstractButton) get(images, "originalCheckBox")).isEnabled());

            /* Images: originals copied, the delivered images optimized and blurred; each choice saved at once. */
            SwingUtilities.invokeAndWait(() -> {
                // Each box is selected and then its panel's actionPerformed is called with the
                // button as source and the box name as command, since setSelected alone fires no
                // action event. setSelected also works on a disabled button, so the box checked as
                // disabled above still changes.
                for (String box : new String[] {"originalCheckBox", "originalCopyRadio", "optimizeCheckBox", "blurringCheckBox"}) {
                    try {
                        AbstractButton button = (AbstractButton) get(images, box);
                        button.setSelected(true);
                        ((ActionListener) images).actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, box));
                    } catch (Exception e) {
                        // A Runnable cannot throw the checked reflection exceptions, so they are
                        // wrapped. invokeAndWait then rethrows them as an
                        // InvocationTargetException and the test fails.
                        throw new RuntimeException(e);
                    }
                }
            });
            options = ControlCenter.getProperties(xml);
            assertTrue(ConsolidationParameters.getImageOriginal(options));
            assertEquals("copy", ConsolidationParameters.getImageOriginalType(options));
            assertTrue(ConsolidationParameters.getImageOptimize(options));
            assertTrue(ConsolidationParameters.getImageProcessedBlurring(options));

            /* Vectors as SHP. */
            JComboBox<?> vectorFormat = (JComboBox<?>) get(get(processPanel, "vectorPanel"), "formatComboBox");
            // Runs on the event thread. The assertion right after it expects index 2 to be saved
            // as "shp" by the time invokeAndWait returns.
            SwingUtilities.invokeAndWait(() -> vectorFormat.setSelectedIndex(2));
            assertEquals("shp", ConsolidationParameters.getVectorFormat(ControlCenter.getProperties(xml)));

            /* The deliveries are listed to open again; reopened, the panels show the saved options. */
            controlCenter.updateOpenListManager();
            JPopupMenu open = ((javax.swing.JMenu) get(controlCenter, "openMenu")).getPopupMenu();
            // One delivery file exists, so the open menu is expected to hold exactly one item.
            assertEquals(1, open.getComponentCount());
            ((JMenuItem) get(controlCenter, "closeMenuItem")).doClick();
            assertEquals(null, controlCenter.getDeliveryDataType());
            // Reopening happens on the event thread. The checks after it read the image panel's
            // boxes to confirm that the saved choices were loaded back.
            SwingUtilities.invokeAndWait(() -> ((JMenuItem) open.getComponent(0)).doClick());
            assertEquals(xml, controlCenter.getDeliveryDataType().getXMLFile());
            assertTrue(((AbstractButton) get(images, "originalCheckBox")).isSelected());
            assertTrue(((AbstractButton) get(images, "originalCopyRadio")).isSelected());
        } finally {
            client.close();
        }
    }

    @Test
    void extensionIsRegistered() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // ExtensionManager.initialize runs after Start.init and before the class names are read.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(Delivery2Extension.class.getName()));
    }

    /* The program's desktop and workspace, as the extension finds them. */
    private Application application(I_OrbitClient client) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setTaskManager(new TaskManager());
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        /* The map's functions, with the fence drawing of the program. */
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        desktop.setViewportFunctionManager2D(functions);
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        // Every call on this 3D viewer gets false, an empty array or null, so the overlay
        // registration inside the control center has no effect.
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        // A one-element array breaks the cycle: the workspace proxy must return the sidebar, but
        // DefaultSideBarArea needs the workspace before it can be created.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // Only getWorkspace, getDesktop and getOrbitClient get real answers. Any other method
        // falls back to the proxy defaults.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field inherited from a
        // superclass is not found here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static Object get(Object owner, String name) throws Exception {
        // Same lookup rule as set. The value is returned uncast, so callers cast it to the widget
        // type they expect.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /* A stand-in of an interface of the program: named answers, else false, empty arrays or null. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Answers are looked up by method name alone, so overloads share one answer and the
        // arguments are never examined.
        return (T) Proxy.newProxyInstance(Delivery2Test.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value != null) return value;
            Class<?> r = method.getReturnType();
            // Only boolean gets a primitive default. An unanswered method returning any other
            // primitive type would get null, which fails when the proxy unboxes it.
            return r == boolean.class ? Boolean.FALSE : r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
        });
    }
}
