/*
 * Checks the delivery extension through its ControlCenter. Because the extension manager refuses
 * to create the extension without its licence, the first two tests build DeliveryExtension
 * directly, fill its private fields by reflection and drive the control center's menu items: New
 * writes numbered settings files into the delivery directory, options saved in a file are read
 * back through ConsolidationParameters, and deliveries are listed, closed and reopened. The third
 * test only checks that ExtensionManager.initialize leaves the extension class registered.
 * application builds the desktop and interface proxies the first two tests use, while set, get and
 * proxy reach private fields and answer interface calls.
 */
package com.torvibex.app.ext.delivery;

import com.torvibex.app.ext.consolidation.process.ConsolidationParameters;
import com.torvibex.app.ext.delivery.control.ControlCenter;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
import com.torvibex.app.ext.delivery.publics.IChangeDataTypeListener;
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

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Deliveries as the side bar panel keeps them: a new delivery is a settings file in the user's
 * delivery directory with the default options, its options are saved and read back as the
 * consolidation options a delivery runs with, and the deliveries are listed to open again. The
 * extension itself opens only with its licence.
 */
class DeliveryTest {

    @TempDir
    Path dir;

    @Test
    void newDeliveryKeepsItsOptionsAsTheConsolidationRunsThem() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // The user data path is mapped to the temporary directory, so paths that use it resolve
        // under the test's own directory.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            Application application = application(client);

            /* The program opens the extension only with its licence (module 277). */
            AppExtensionManager manager = new AppExtensionManager(application);
            // createExtension is expected to throw; the exception is caught so its message can be
            // checked, with String.valueOf covering a null message.
            Exception refused = null;
            try {
                manager.createExtension(DeliveryExtension.class.getName(), null, "delivery", dir.resolve("ext").toString(), null, 0, null, null);
            } catch (Exception e) {
                refused = e;
            }
            assertNotNull(refused);
            assertTrue(String.valueOf(refused.getMessage()).contains("No license covers module '277'"), refused.getMessage());

            /* Behind the check: the extension's control center, with the delivery directory of the user. */
            File deliveries = dir.resolve("delivery").toFile();
            deliveries.mkdirs();
            // The extension is built without createExtension, so its application, name, delivery
            // directory and listener list are set by reflection; the list is in place before
            // addChangeDataTypeListener is called below.
            DeliveryExtension extension = new DeliveryExtension();
            set(extension, "application", application);
            set(extension, "name", "delivery");
            set(extension, "deliveryDirectory", deliveries);
            set(extension, "changeDataTypeListeners", new ArrayList<IChangeDataTypeListener>());
            ControlCenter controlCenter = new ControlCenter(extension);
            // A one-element array lets the lambda record that a listener fired when New made a
            // delivery.
            boolean[] changed = new boolean[1];
            extension.addChangeDataTypeListener(created -> changed[0] = true);

            /* New: a settings file in the delivery directory, with the default options. */
            ((JMenuItem) get(controlCenter, "newItem")).doClick();
            // New makes the first numbered file, delivery_001.xml, the current delivery and
            // notifies the listener.
            DeliveryDataType delivery = controlCenter.getDeliveryDataType();
            assertNotNull(delivery);
            File xml = delivery.getXMLFile();
            assertEquals(new File(deliveries, "delivery_001.xml"), xml);
            assertTrue(changed[0]);
            // Read back as consolidation options, a fresh file carries ovt vectors, opc point
            // clouds and its own path as delivery file name.
            Properties options = ControlCenter.getProperties(xml);
            assertEquals("ovt", ConsolidationParameters.getVectorFormat(options));
            assertEquals("opc", ConsolidationParameters.getPointCloudFormat(options));
            assertEquals(xml.getPath(), ConsolidationParameters.getDeliveryFileName(options));

            /* Options chosen: SHP vectors, LAS point cloud, processed images blurred. */
            delivery.setValuesInXMLFile(DeliveryDataType.SOURCE_TYPE_CATALOG_LIST, false, null, null, new String[0], null, null,
                    null, "Template", "32631", null, "2.0", "0", "Target", dir.toString(), DeliveryDataType.OPTION_TYPE_ORBIT_RUN,
                    "shp", "jpg", true, "copy", true, "process", true, 80, 24, "average", 180, "las", "process", true, true,
                    true, 1, 1.0, false);
            // After the setter the file reads back with shp vectors, las point clouds of type
            // process, processed image blurring on, and the quality 80 from the argument list.
            options = ControlCenter.getProperties(xml);
            assertEquals("shp", ConsolidationParameters.getVectorFormat(options));
            assertEquals("las", ConsolidationParameters.getPointCloudFormat(options));
            assertEquals("process", ConsolidationParameters.getPointCloudType(options));
            assertTrue(ConsolidationParameters.getImageProcessedBlurring(options));
            assertEquals("80", ControlCenter.getImageProperties(xml).getProperty("quality"));

            /* The deliveries are listed to open again; opening the file makes it current. */
            assertEquals(1, DeliveryDataType.getXmlFilesInDeliveryDirectory(deliveries).size());
            // Rebuilding the open list gives one menu entry for the one file in the directory.
            controlCenter.updateOpenListManager();
            JPopupMenu open = ((javax.swing.JMenu) get(controlCenter, "openMenu")).getPopupMenu();
            assertEquals(1, open.getComponentCount());
            ((JMenuItem) get(controlCenter, "closeItem")).doClick();
            // Close leaves no current delivery; opening by path makes the file current again with
            // its saved shp format.
            assertEquals(null, controlCenter.getDeliveryDataType());
            controlCenter.openDeliveryDataType(xml.getPath());
            assertEquals(xml, controlCenter.getDeliveryDataType().getXMLFile());
            assertEquals("shp", controlCenter.getDeliveryDataType().getVectorFormat());

            /* A second new delivery takes the next number. */
            ((JMenuItem) get(controlCenter, "newItem")).doClick();
            // The next New moves past delivery_001.xml to 002, and the new delivery is not yet
            // processed.
            assertEquals(new File(deliveries, "delivery_002.xml"), controlCenter.getDeliveryDataType().getXMLFile());
            assertFalse(controlCenter.getDeliveryDataType().isProcessDone());
        } finally {
            client.close();
        }
    }

    @Test
    void aNewDeliveryTakesTheNumberAfterThoseInTheDirectory() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            File deliveries = dir.resolve("delivery").toFile();
            deliveries.mkdirs();
            DeliveryExtension extension = new DeliveryExtension();
            set(extension, "application", application(client));
            set(extension, "name", "delivery");
            set(extension, "deliveryDirectory", deliveries);
            set(extension, "changeDataTypeListeners", new ArrayList<IChangeDataTypeListener>());
            ControlCenter controlCenter = new ControlCenter(extension);

            /* Three new deliveries in a row, whatever order the directory lists the earlier ones in. */
            JMenuItem newItem = (JMenuItem) get(controlCenter, "newItem");
            // Each click must give the next number; the expected name is delivery_00 plus n, which
            // matches a three-digit number only while n is below 10.
            for (int n = 1; n <= 3; n++) {
                newItem.doClick();
                assertEquals(new File(deliveries, "delivery_00" + n + ".xml"), controlCenter.getDeliveryDataType().getXMLFile());
            }
            // Exactly the three new files are in the directory afterwards.
            assertEquals(3, DeliveryDataType.getXmlFilesInDeliveryDirectory(deliveries).size());
        } finally {
            client.close();
        }
    }

    /**
     * After ExtensionManager.initialize, DeliveryExtension must be among the application extension
     * class names.
     */
    @Test
    void extensionIsRegistered() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(DeliveryExtension.class.getName()));
    }

    /* The program's desktop and workspace, as the extension finds them. */
    private Application application(I_OrbitClient client) throws Exception {
        // Unlike the volumes desktop, this one also has a task manager and a 3D viewer whose proxy
        // answers every call with a default.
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
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        // The workspace proxy must exist before the DefaultSideBarArea that takes it, yet must
        // return that area; the one-element array lets the lambda return it once assigned.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /**
     * Writes a private field declared on the object's own class, used to give the directly built
     * extension what it would otherwise get when created.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Reads a private field declared on the object's own class, such as the control center's menu
     * items.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /* A stand-in of an interface of the program: named answers, else false, empty arrays or null. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Calls are answered by method name; without an answer a boolean method gets FALSE, an
        // array method an empty array of its component type (String[] gives new String[0]), and
        // any other method null.
        return (T) Proxy.newProxyInstance(DeliveryTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value != null) return value;
            Class<?> r = method.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
        });
    }
}
