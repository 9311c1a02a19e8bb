package com.torvibex.orbitx.uif;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

/**
 * A map viewer as the program sets one up: a client, a 2D viewport of 200 x 100 pixels showing the
 * world box (x0, y0)-(x0 + 200, y0 + 100) in a viewport component with its function manager, and
 * OVF datasets written and opened on the client. World (x0 + px, y0 + 100 - py) is pixel (px, py).
 */
public final class MapWindow implements AutoCloseable {

    public final I_OrbitClient client;
    public final I_Viewport viewport;
    public final ViewportComponent component;
    public final ViewportFunctionManager manager;

    /**
     * @param crs the CRS of the view (null for none)
     * @param x0 world x of the left edge
     * @param y0 world y of the bottom edge
     */
    public MapWindow(String crs, double x0, double y0) throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        if (crs != null) {
            view.setCRS(crs);
        }
        view.setBoxSystemArea(x0, y0, x0 + 200, y0 + 100, 0.0);
        viewport = client.openViewport("map", view);
        component = new ViewportComponent(viewport, false, false);
        component.setSize(200, 100);
        manager = new ViewportFunctionManager(component);
    }

    /** A model of one line object through the given x, y pairs. */
    public static Model lines(long id, double... xy) {
        Model model = Model.create(new ModelDefinition(id, "Lines" + id, CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        Coordinate[] coordinates = new Coordinate[xy.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coord2dDouble(xy[2 * i], xy[2 * i + 1]);
        }
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(coordinates, false));
        model.addObject(new SpatialInformationObject(1, new SpatialLine(path), new AttributeSet[0]), true);
        return model;
    }

    /** Write an OVF file of the models in a folder and open it on the client. */
    public I_DataSet open(Path dir, String name, Model... models) throws Exception {
        String file = dir.resolve(name).toString();
        OVFFile.writeFile(file, 1, false, false, false, models);
        return client.openDataSet(file);
    }

    /** Show datasets in the view, the first drawn first. */
    public void show(I_DataSet... dataSets) {
        LayerList layers = new LayerList();
        for (I_DataSet dataSet : dataSets) {
            layers.add(new DataSetLayer(dataSet.getDataSetName()));
        }
        viewport.setLayerList(layers);
    }

    /** Paint the component, as it is shown, into a white image. */
    public BufferedImage paint() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            component.setBackground(Color.WHITE);
            component.paint(g);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** True when the pixel of an image is not white. */
    public static boolean drawn(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
    }

    /** Send a left-button event at a pixel (MOUSE_DRAGGED carries no button). */
    public void mouse(int id, int x, int y, int clickCount) {
        int modifiers = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), modifiers, x, y, clickCount, false,
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
    }

    /** Click the left button at a pixel: press, release and click. */
    public void click(int x, int y, int clickCount) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, clickCount);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, clickCount);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, clickCount);
    }

    @Override
    public void close() throws Exception {
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }
}
