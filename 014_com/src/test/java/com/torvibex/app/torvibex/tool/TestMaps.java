package com.torvibex.app.torvibex.tool;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Data and a map as the tools get them in the program: OVF datasets written with their resource
 * descriptor (CRS), and a map view with its client, dataset editor, selection and dataset list.
 */
public final class TestMaps implements AutoCloseable {

    /** The client of the map. */
    public final I_OrbitClient client;
    /** The 2D view of the world box (0,0)-(200,100) on 200 x 100 pixels. */
    public final ViewportComponent component;
    /** The dataset editor of the view. */
    public final DataSetEditor editor;
    /** The dataset list of the client. */
    public final DataSetList dataSetList;

    /** Open a map with the OVF driver registered. */
    public TestMaps() throws Exception {
        registerDrivers();
        client = OrbitClientFactory.create();
        client.open();
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        component = new ViewportComponent(client.openViewport("map", view), false, false);
        component.setSize(200, 100);
        ViewportFunctionManager manager = new ViewportFunctionManager(component);
        editor = new DataSetEditor(manager, client, ObjectList.forView("selection", component, null, null));
        dataSetList = headlessDataSetList(client);
        editor.getUIManager().setDataSetList(dataSetList);
    }

    /** Register the OVF driver, as the program does when it starts. */
    public static void registerDrivers() {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    /**
     * A dataset list of a client. Its constructor sets up drag and drop, which headless AWT
     * refuses, so the list is made without running it and given its empty lists and a plain component.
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
        Field component = DataSetList.class.getDeclaredField("component");
        component.setAccessible(true);
        component.set(list, new javax.swing.JPanel());
        return list;
    }

    /**
     * Write an OVF dataset with its resource descriptor.
     * @param file the path
     * @param crs the CRS (null for none)
     * @param models the models
     * @return the path
     */
    public static String writeDataSet(String file, String crs, Model... models) throws Exception {
        registerDrivers();
        DataSetDescription description = new DataSetDescription(file);
        description.setCRS(crs);
        OrbitClientFactory.writeDataSet(file, new MemoryDataSet(description, DataSetPermissions.NO_EDITING, models, null));
        if (crs != null) {
            ResourceDescriptor.writeFile(file, description, Model.getDefinitions(models));
        }
        return file;
    }

    /** Open a dataset in a client of its own. */
    public static I_DataSet open(String file) throws Exception {
        registerDrivers();
        return OrbitClientFactory.openDataSet(file);
    }

    /** A 2D point. */
    public static Coordinate xy(double x, double y) {
        return CoordinateModel.CM_2D.createXY(x, y);
    }

    /** An object with a point. */
    public static SpatialInformationObject point(long id, double x, double y, AttributeSet... sets) {
        return new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, xy(x, y)), sets);
    }

    /** An object with a 2D line through the points (x0, y0, x1, y1...). */
    public static SpatialInformationObject line(long id, double[] xy, AttributeSet... sets) {
        return new SpatialInformationObject(id, new SpatialLine(path(xy, false)), sets);
    }

    /** An object with a 2D area with the corners (x0, y0, x1, y1...). */
    public static SpatialInformationObject area(long id, double[] xy, AttributeSet... sets) {
        return new SpatialInformationObject(id, new SpatialArea(path(xy, true)), sets);
    }

    /** A 2D path. */
    public static SPath path(double[] xy, boolean closed) {
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.moveTo(xy(xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2) {
            path.lineTo(xy(xy[i], xy[i + 1]));
        }
        if (closed) {
            path.close();
        }
        return path;
    }

    /** Every component below a root, the root first. */
    public static List<Component> components(Component root) {
        List<Component> all = new ArrayList<Component>();
        all.add(root);
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                all.addAll(components(child));
            }
        }
        return all;
    }

    /** The button with a text below a root. */
    public static AbstractButton button(Component root, String text) {
        for (Component c : components(root)) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("No button '" + text + "'");
    }

    /** The components of a class below a root, in order. */
    public static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : components(root)) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
        }
        return found;
    }

    /** Put a text in a field as if typed: its key listeners hear a key released. */
    public static void type(javax.swing.JTextField field, String text) {
        field.setText(text);
        java.awt.event.KeyEvent event = new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_RELEASED,
                System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.CHAR_UNDEFINED);
        for (java.awt.event.KeyListener listener : field.getKeyListeners()) {
            listener.keyReleased(event);
        }
    }

    /** Wait until the events queued on the Swing thread so far have run. */
    public static void flushSwing() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void close() throws Exception {
        client.close();
    }
}
