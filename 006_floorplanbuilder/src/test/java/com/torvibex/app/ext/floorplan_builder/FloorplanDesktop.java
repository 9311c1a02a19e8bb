package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.TouchController;
import com.torvibex.tool.preference.PreferenceManager;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The program as the floor plan builder finds it: an OVF dataset of the floor plan opened on a
 * client and shown in the view of the 3D viewer (the world box (0,0)-(200,100) on 200 x 100
 * pixels), the viewer's navigation and select functions, the dataset list and the selection of
 * the desktop, and a workspace whose side bar takes the extension's panel. The application's
 * extension manager is asked to create and open the extension, which its licence check refuses;
 * the side bar of the extension is then built behind that check, as the extension builds it.
 */
final class FloorplanDesktop implements AutoCloseable {

    final I_OrbitClient client;
    final I_DataSet dataSet;
    final ViewportComponent component;
    final ViewportFunctionManager manager;
    final Viewer viewer;
    final UIFDesktop desktop = new UIFDesktop();
    final DataSetList dataSetList;
    final List<PluginPanel> sideBarPanels = new ArrayList<>();
    final AppExtensionManager extensions;
    /** What the extension manager was told when it created the extension (null when it was created). */
    RuntimeException licenceRefusal;
    final FloorplanBuilderExtension extension;
    final FloorplanBuilderSideBar sideBar;

    /**
     * @param dir Folder for the dataset file.
     * @param models The models of the floor plan dataset.
     */
    FloorplanDesktop(Path dir, Model... models) throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        String file = dir.resolve("floorplan.ovf").toString();
        OVFFile.writeFile(file, 1, false, false, false, models);
        dataSet = client.openDataSet(file);
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        I_Viewport viewport = client.openViewport("map3D", view);
        LayerList layers = new LayerList();
        layers.add(new DataSetLayer(dataSet.getDataSetName()));
        viewport.setLayerList(layers);
        component = new ViewportComponent(viewport, false, false);
        component.setSize(200, 100);
        manager = new ViewportFunctionManager(component);

        /* The 3D viewer shows the viewport and passes the mouse to its gestures. */
        MouseController mouse = new MouseController(component);
        TouchController touch = new TouchController();
        viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
        ViewerComponent viewerComponent = proxy(ViewerComponent.class, (name, args) -> {
            switch (name) {
                case "getViewer":
                case "getMapViewer":
                    return viewer;
                case "getViewport":
                    return viewport;
                case "getComponent":
                    return component;
                case "getMouseController":
                    return mouse;
                case "getTouchController":
                    return touch;
                default:
                    return null;
            }
        });
        viewer.setViewComponent(viewerComponent);
        viewer.setViewFunctionManager(manager);
        BasicFunctionGroup viewerFunctions = new BasicFunctionGroup(manager, "Viewer3D");
        PanFunction3D pan = new PanFunction3D(viewer, viewerFunctions);
        viewerFunctions.addFunction(pan);
        viewerFunctions.addFunction(new SelectFunction3D(null, viewer, viewerFunctions, false));
        manager.add(viewerFunctions);
        manager.setDefaultFunction(pan);

        desktop.setViewerComponent3D(viewerComponent);
        desktop.setViewportFunctionManager3D(manager);
        desktop.setView3D(true);
        desktop.setPreferenceManager(new PreferenceManager());
        dataSetList = new DataSetList(client, false);
        desktop.setDataSetList(dataSetList);
        desktop.setSelectionManager(new SelectionManager(desktop));

        /* The program opens the extension in its workspace. */
        SideBarArea sideBarArea = proxy(SideBarArea.class, (name, args) -> {
            if (name.equals("addPanel")) {
                sideBarPanels.add((PluginPanel) args[0]);
            } else if (name.equals("removePanel")) {
                sideBarPanels.remove(args[0]);
            }
            return null;
        });
        Workspace workspace = proxy(Workspace.class, (name, args) -> name.equals("getSidebarArea") ? sideBarArea : null);
        Application application = proxy(Application.class,
                (name, args) -> name.equals("getDesktop") ? desktop : (name.equals("getWorkspace") ? workspace : null));
        extensions = new AppExtensionManager(application);
        try {
            extensions.createExtension(FloorplanBuilderExtension.class.getName(), null, "floorplan_builder", dir.toString(),
                    null, 10, null, null);
        } catch (RuntimeException e) {
            /* Module 266 needs a licence, which no test has. */
            licenceRefusal = e;
        }
        extensions.openExtensions();

        /* Behind the check: the extension, created for the application, builds its side bar. */
        extension = new FloorplanBuilderExtension();
        try {
            extension.createExtension(application, null, "floorplan_builder", dir.toString(), null, 10, null, null);
        } catch (RuntimeException e) {
            /* The same refusal, after the extension has taken the application. */
        }
        sideBar = new FloorplanBuilderSideBar(extension);
    }

    /** Make a model of the floor plan the recordable one, as a click in the dataset list does. */
    void record(ModelDefinition model) {
        /* A second click on the same dataset clears its recordable model first. */
        dataSetList.clearRecordable();
        dataSetList.setRecordable(new ModelItem(dataSetList, new DataSetItem(dataSetList, dataSet, null), model));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(FloorplanDesktop.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            return (value == null && method.getReturnType() == boolean.class) ? Boolean.FALSE : value;
        });
    }

    @Override
    public void close() throws Exception {
        extensions.closeExtensions();
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }
}
