package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.message.Message;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * An ordered list of layers; the first layer is drawn on top.
 */
public final class LayerList {

    /** Half the size, in pixels, of the square searched around a location. */
    private static final int LOCATION_TOLERANCE = 3;

    private final ArrayList<Layer> layers = new ArrayList<Layer>();

    /** @param layer The layer to add at the end (drawn below the others). */
    public synchronized void add(Layer layer) {
        layers.add(layer);
    }

    /**
     * @param index The position.
     * @param layer The layer to insert.
     */
    public synchronized void addAt(int index, Layer layer) {
        layers.add(index, layer);
    }

    /** @param layer The layer to remove. */
    public synchronized void remove(Layer layer) {
        layers.remove(layer);
    }

    /** @return The number of layers. */
    public synchronized int size() {
        return layers.size();
    }

    /**
     * @param index The position.
     * @return The layer.
     */
    public synchronized Layer get(int index) {
        return layers.get(index);
    }

    /**
     * @param layer A layer.
     * @return True if the list holds the layer.
     */
    public synchronized boolean hasLayer(Layer layer) {
        return layers.contains(layer);
    }

    /**
     * @param dataSetName The name of a dataset (case is ignored, as by the layer filters).
     * @return True if a layer of the list draws the dataset.
     */
    public synchronized boolean checkDataSet(String dataSetName) {
        for (Layer layer : layers) {
            if (dataSetName.equalsIgnoreCase(layer.getDataSetName())) {
                return true;
            }
        }
        return false;
    }

    /** @return A new list of the layers. */
    public synchronized ArrayList<Layer> getList() {
        return new ArrayList<Layer>(layers);
    }

    /** @return The layers. */
    public synchronized Layer[] list() {
        return layers.toArray(new Layer[0]);
    }

    /**
     * Finds the objects of the selectable layers whose geometry lies near a pixel.
     * @param client The client to look datasets up by name.
     * @param view The view.
     * @param layerList The layers.
     * @param x The pixel column.
     * @param y The pixel row.
     * @param filter A filter of the objects (may be null).
     * @return The objects found.
     * @throws Exception on error.
     */
    public static ObjectHolder[] findLocationObjects(I_OrbitClient client, ViewDefinition view, LayerList layerList,
        int x, int y, ObjectFilter filter) throws Exception {
        Point2D.Double p0 = new Point2D.Double(x - LOCATION_TOLERANCE, y - LOCATION_TOLERANCE);
        Point2D.Double p1 = new Point2D.Double(x + LOCATION_TOLERANCE, y + LOCATION_TOLERANCE);
        view.getWorkSet().getRenderToSystemTransform().transform(p0, p0);
        view.getWorkSet().getRenderToSystemTransform().transform(p1, p1);
        SpatialBounds box = new SpatialBounds();
        box.addXY(p0.x, p0.y);
        box.addXY(p1.x, p1.y);
        return findObjects(client, view, layerList, box, null, false, filter);
    }

    /**
     * Finds the objects of the selectable layers whose geometry overlaps an area.
     * @param client The client to look datasets up by name.
     * @param view The view.
     * @param layerList The layers.
     * @param area The area in render space (pixels of the view).
     * @param overlap True for objects overlapping the area, false for objects inside it.
     * @param filter A filter of the objects (may be null).
     * @return The objects found.
     * @throws Exception on error.
     */
    public static ObjectHolder[] findAreaObjects(I_OrbitClient client, ViewDefinition view, LayerList layerList,
        SPath area, boolean overlap, ObjectFilter filter) throws Exception {
        SPath viewArea = area.copy(true);
        viewArea.transformAffine(view.getWorkSet().getRenderToSystemTransform());
        SpatialBounds box = viewArea.addBounds(new SpatialBounds());
        return findObjects(client, view, layerList, box, viewArea, overlap, filter);
    }

    private static ObjectHolder[] findObjects(I_OrbitClient client, ViewDefinition view, LayerList layerList,
        SpatialBounds box, SPath area, boolean overlap, ObjectFilter filter) throws Exception {
        ArrayList<ObjectHolder> result = new ArrayList<ObjectHolder>();
        Area clip = (area != null && overlap) ? new Area(area) : null;
        for (Layer layer : layerList.list()) {
            if (!layer.isSelectable() || layer.getDataSetName() == null) {
                continue;
            }
            DataSet ds = layer.getDataSet();
            if (ds == null) {
                ds = client.findDataSet(layer.getDataSetName());
            }
            if (ds == null) {
                Message.printWarning("LayerList", "Dataset '" + layer.getDataSetName() + "' not found");
                continue;
            }
            I_DataSet ids = ds instanceof I_DataSet ? (I_DataSet) ds : null;
            if (filter != null && ids != null && filter.filterDataSet(ids) == Boolean.FALSE) {
                continue;
            }
            CoordinateTransform ct = ViewTransform.createForDataSet(ds.getDataSetDescription(), view.getCRS());
            for (ModelDefinition md : ds.getModelDefinitions()) {
                if (layer instanceof ModelLayer && ((ModelLayer) layer).getModelId() != md.getId()) {
                    continue;
                }
                if (filter != null && ids != null && filter.filterModel(ids, md) == Boolean.FALSE) {
                    continue;
                }
                ModelIterator iterator = ds.getModel(md.getId(), view, false, true, (AttributeNameList) null);
                try {
                    Model model;
                    while ((model = iterator.nextBlock()) != null) {
                        for (int i = 0; i < model.getObjectCount(); i++) {
                            SpatialInformationObject object = model.getObject(i);
                            if (!hits(object, ct, md.getSpatialGeometry(), box, area, clip)) {
                                continue;
                            }
                            if (filter != null && ids != null && filter.filterObject(ids, md, object) == Boolean.FALSE) {
                                continue;
                            }
                            result.add(new ObjectHolder(ds.getDataSetName(), md.getId(), object));
                        }
                    }
                } finally {
                    iterator.close();
                }
            }
        }
        return result.toArray(new ObjectHolder[0]);
    }

    /**
     * Tells whether the geometry of an object, in view coordinates, meets the search box and, with
     * an area, overlaps it (with a clip) or lies inside it (without).
     */
    private static boolean hits(SpatialInformationObject object, CoordinateTransform ct, int geometry, SpatialBounds box,
        SPath area, Area clip) {
        SpatialObject so = object.getSpatialObject();
        if (so == null) {
            return false;
        }
        SpatialBounds bounds = so.getBounds().copy();
        if (ct != null) {
            bounds.transform(ct, false);
        }
        if (!bounds.isValid() || !bounds.hasOverlap2D(box)) {
            return false;
        }
        if (clip != null) {
            if (ct != null) {
                so = so.copy();
                so.transform(ct, false);
            }
            return Areas.hasOverlap(area, clip, geometry, so);
        }
        if (area != null) {
            return area.contains(bounds.getMinX(), bounds.getMinY()) && area.contains(bounds.getMaxX(), bounds.getMaxY())
                && area.contains(bounds.getMinX(), bounds.getMaxY()) && area.contains(bounds.getMaxX(), bounds.getMinY());
        }
        return true;
    }
}
