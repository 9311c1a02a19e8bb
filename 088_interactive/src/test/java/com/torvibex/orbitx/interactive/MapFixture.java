package com.torvibex.orbitx.interactive;

import com.torvibex.orbit.core.model.Model;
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
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.preference.PreferenceManager;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * A map viewer as the program sets one up for editing: an OVF dataset opened on a client and shown
 * in a 2D viewport component showing the world box (0,0)-(200,100) on 200 x 100 pixels (world (x, y) is
 * pixel (x, 100 - y)), its function manager and a dataset editor, and the mouse events a user
 * sends to it.
 */
public final class MapFixture implements AutoCloseable {

    /** The client. */
    public final I_OrbitClient client;
    /** The dataset (null when opened without models). */
    public final I_DataSet dataSet;
    /** The viewport component clicked on. */
    public final ViewportComponent component;
    /** Its function manager. */
    public final ViewportFunctionManager manager;
    /** The dataset editor of the view. */
    public final DataSetEditor editor;

    /**
     * @param dir    folder for the dataset file
     * @param models the models of the dataset (none for no dataset)
     */
    public MapFixture(Path dir, Model... models) throws Exception {
        this(dir, false, models);
    }

    /**
     * @param dir      folder for the dataset file
     * @param buffered true to keep the rendering in an image, as the program's map does
     * @param models   the models of the dataset (none for no dataset)
     */
    public MapFixture(Path dir, boolean buffered, Model... models) throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        if (models.length > 0) {
            String file = dir.resolve("map.ovf").toString();
            OVFFile.writeFile(file, 1, false, false, false, models);
            dataSet = client.openDataSet(file);
        } else {
            dataSet = null;
        }
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        I_Viewport viewport = client.openViewport("map", view);
        if (dataSet != null) {
            /* The dataset is shown in the view, as the dataset list puts it there. */
            LayerList layers = new LayerList();
            layers.add(new DataSetLayer(dataSet.getDataSetName()));
            viewport.setLayerList(layers);
        }
        component = new ViewportComponent(viewport, buffered, buffered);
        component.setSize(200, 100);
        manager = new ViewportFunctionManager(component);
        editor = new DataSetEditor(manager, client, ObjectList.forView("selection", component, null, null));
    }

    /**
     * Add the construction functions to the view, as the map viewer does.
     *
     * @return the construction group, registered with the function manager
     */
    public ConstructionFunctionGroup addConstructionGroup() throws Exception {
        editor.getUIManager().setDataSetList(headlessDataSetList(client));
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        ConstructionFunctionGroup group = new ConstructionFunctionGroup(desktop, editor);
        manager.add(group);
        return group;
    }

    /**
     * A dataset list of a client. Its constructor sets up drag and drop, which headless AWT
     * refuses, so the list is made without running it and given its empty item and listener
     * lists (all the construction group uses of it).
     */
    private static DataSetList headlessDataSetList(I_OrbitClient client) throws Exception {
        Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
        Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
        Method forSerialization = factoryClass.getMethod("newConstructorForSerialization", Class.class, Constructor.class);
        DataSetList list = (DataSetList) ((Constructor<?>) forSerialization.invoke(factory, DataSetList.class,
                Object.class.getDeclaredConstructor())).newInstance();
        for (String name : new String[] {"items", "listeners", "popupListeners", "layerListeners"}) {
            Field field = DataSetList.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(list, new ArrayList<Object>());
        }
        Field field = DataSetList.class.getDeclaredField("client");
        field.setAccessible(true);
        field.set(list, client);
        return list;
    }

    /** Paint the view with its overlays, as it is shown after each change. */
    public void paint() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            component.paint(g);
        } finally {
            g.dispose();
        }
    }

    /** Send a left-button event at a pixel (MOUSE_DRAGGED carries no button). */
    public void mouse(int id, int x, int y, int clickCount) {
        int modifiers = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), modifiers, x, y, clickCount, false,
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
    }

    /** Click the left button at a pixel: press, release and click. */
    public void click(int x, int y) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, 1);
    }

    /** Double-click the left button at a pixel. */
    public void doubleClick(int x, int y) {
        click(x, y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y, 2);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, 2);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, 2);
    }

    @Override
    public void close() throws Exception {
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }
}
