/*
 * Drives the mask creator through the extension framework. The test writes a shipped location
 * under a temporary system path, starts the extension machinery, and opens the extension inside an
 * application built from proxies. It then checks the copied location and the panel's select,
 * duplicate, rename and delete actions, and finally imports an outside mask. The static helpers
 * writeMask and names are also used by MaskRulesTest. The OVF driver is added before any mask is
 * written and removed in the finally block. The shipped files are written before Start.init points
 * the system path at the temporary directory.
 */
package com.torvibex.app.ext.maskcreator;

import com.torvibex.app.ext.maskcreator.control.ControlPanel;
import com.torvibex.app.ext.maskcreator.manager.MaskManager;
import com.torvibex.app.ext.maskcreator.model.MaskItem;
import com.torvibex.app.ext.maskcreator.model.MaskLocation;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mask creator as the program opens it: the mask locations shipped with the program are copied
 * to the user's directory, listed in the side bar panel, and their masks (the outlines of the
 * vehicle on the photos) are imported, duplicated, renamed and deleted there. Needs a display.
 */
class MaskCreatorTest {

    /**
     * JUnit gives each test a fresh directory. Here it serves as the system path and also holds
     * the shipped location, the extension directory and the outside mask.
     */
    @TempDir
    Path dir;

    @Test
    void managesTheMasksOfTheShippedLocations() throws Exception {
        /* The program's installation ships a location with one mask. */
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        // The shipped location sits under services/ext_mask_creator; the folder suffix car is the
        // extension name the test expects later.
        File shipped = dir.resolve("services/ext_mask_creator/masks_car").toFile();
        assertTrue(shipped.mkdirs());
        // The shipped mask is a 200 by 50 rectangle with one corner at the origin.
        writeMask(new File(shipped, "roof.ovf"), 0, 0, 200, 50);
        // The display name comes from this settings file; "Car" is asserted below.
        Files.writeString(new File(shipped, "settings.ini").toPath(), "DisplayName=Car\n");
        // Start.init must come first so the system path is the temporary directory; initialize
        // then runs the registrations, and the next line checks that the mask creator's class name
        // was added.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(MaskCreatorExtension.class.getName()));
        // The client backs the map viewport and the data set list of the assembled application;
        // the finally block closes it even when an assertion fails.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // A one-element array lets the workspace proxy return a side bar that is created only
            // after the workspace exists.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(application(client, sidebar));
            // The id "mask_creator" is the key findExtension looks up below.
            manager.createExtension(MaskCreatorExtension.class.getName(), null, "mask_creator", dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            // Opening the extensions must put at least one item into one of the side bar's three
            // groups.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            MaskCreatorExtension extension = (MaskCreatorExtension) manager.findExtension("mask_creator");

            /* The location copied to the user's directory, with its mask. */
            assertTrue(extension.oneMaskLocation());
            // Exactly one location exists, so index 0 is the car location.
            MaskLocation location = extension.getMaskLocations().get(0);
            assertEquals("Car", location.getDisplayName());
            assertEquals("car", location.getExtensionName());
            assertTrue(new File(location.getMasksDirectory(), "roof.ovf").isFile());
            // The masks directory lies outside the shipped folder, which shows the location was
            // copied rather than used in place.
            assertFalse(location.getMasksDirectory().getPath().startsWith(shipped.getPath()));
            assertEquals(List.of("roof"), names(location));

            /* Chosen in the panel; the mask selected, duplicated under a free name. */
            ControlPanel panel = (ControlPanel) field(extension, "controlPanel");
            ((JComboBox<?>) field(panel, "locationComboBox")).setSelectedIndex(1);
            // Choosing combo box index 1 makes the car location the panel's current one.
            assertEquals(location, panel.getMaskLocation());
            // Refreshing with a short name selects that mask.
            panel.refreshComponents("roof");
            assertEquals("roof", panel.getMaskItem().getShortName());
            ((JButton) field(panel, "duplicateButton")).doClick();
            // The duplicate gets the first free numbered name and becomes the selection, while the
            // original stays.
            assertEquals("roof_0", panel.getMaskItem().getShortName());
            assertEquals(List.of("roof", "roof_0"), names(panel.getMaskLocation()));

            /* Renamed, refused onto a name in use, deleted. */
            panel.renameMask("hood");
            assertEquals("hood", panel.getMaskItem().getShortName());
            // "roof" is already in use, so this rename is refused and the selection keeps the name
            // "hood".
            panel.renameMask("roof");
            assertEquals("hood", panel.getMaskItem().getShortName());
            // Deleting the renamed copy leaves only the original.
            panel.deleteMask(panel.getMaskItem().getMaskFile());
            assertEquals(List.of("roof"), names(panel.getMaskLocation()));

            /* A mask imported from elsewhere comes centred on (0,0). */
            File outside = dir.resolve("drawn.ovf").toFile();
            // The outside rectangle runs from (10,20) to (30,60): 20 wide, 40 high, centred on
            // (20,40).
            writeMask(outside, 10, 20, 30, 60);
            // "roof_0" is free again because that copy was renamed to "hood" and then deleted.
            String name = MaskManager.getNotExistingName(location, "roof");
            assertEquals("roof_0", name);
            assertTrue(MaskManager.importMask(location.getMasksDirectory(), outside, name));
            Rectangle2D bounds = MemoryDataSet.loadFile(new File(location.getMasksDirectory(), "roof_0.ovf").getPath())
                    .getModels()[0].getObject(0).getSpatialObject().getPath().getBounds2D();
            // Centring moves (20,40) to the origin, so the bounds start at (-10,-20) and keep the
            // 20 by 40 size.
            assertEquals(new Rectangle2D.Double(-10, -20, 20, 40), bounds);
            // The import wrote the file directly, so the location's list is read again before the
            // names are checked.
            location.refreshMaskItems();
            assertEquals(List.of("roof", "roof_0"), names(location));
            manager.closeExtensions();
        } finally {
            // Removing the driver afterwards keeps later tests in the same JVM from inheriting it.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** Writes a rectangular mask in the form the mask creator makes (a 2D area model). */
    static void writeMask(File file, double x0, double y0, double x1, double y1) throws Exception {
        // Starting from the model the mask creator builds gives the file the form a location lists
        // as a mask.
        Model model = MaskManager.createMaskModel();
        SPart part = new SPart(CoordinateModel.CM_2D);
        // The four corners are visited in order; close() joins the last one back to (x0,y0) to
        // form the area.
        part.moveTo(CoordinateModel.CM_2D.createXY(x0, y0));
        part.lineTo(CoordinateModel.CM_2D.createXY(x1, y0));
        part.lineTo(CoordinateModel.CM_2D.createXY(x1, y1));
        part.lineTo(CoordinateModel.CM_2D.createXY(x0, y1));
        part.close();
        model.addObject(new SpatialInformationObject(1, new SpatialArea(SPath.fromPart(part)), new AttributeSet[0]), true);
        // The data set is named after the file and holds the single model; the callers register
        // the OVF driver before writing.
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
    }

    static List<String> names(MaskLocation location) {
        List<String> names = new ArrayList<>();
        for (MaskItem item : location.getMaskItems()) {
            names.add(item.getShortName());
        }
        // A null comparator sorts by natural order, so the comparisons do not depend on the order
        // in which a location lists its files.
        names.sort(null);
        return names;
    }

    /** The program's application with a desktop (a map and its functions) and a side bar. */
    static Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar) throws Exception {
        // Builds a working desktop: a 200 by 100 map, its function manager with the standard and
        // edit groups, and a data set editor sharing the data set list.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        desktop.setViewportFunctionManager2D(functions);
        StandardFunctionGroup standard = new StandardFunctionGroup(functions, null);
        functions.add(standard);
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        editor.getUIManager().setDataSetList(desktop.getDataSetList());
        editor.getUIManager().setStandardFunctionGroup(standard);
        functions.add(new EditFunctionGroup(editor));
        // The lambda reads sidebar[0] at call time, which is why the workspace can be made before
        // the side bar that takes it.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // Only the workspace, desktop and client getters answer; every other method falls back to
        // the defaults in proxy.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(MaskCreatorTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            // When the lookup returns null, boolean methods get false and array methods an empty
            // array of the component type, so callers can loop without null checks.
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
