package com.torvibex.app.torvibex.tool.clipextract;

import com.torvibex.app.torvibex.tool.clipextract.panel.ext.I_ListenerList;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.interactive.support.point.cut.CutByArea;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;

import java.awt.geom.Area;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Extracts the objects of a dataset that lie within the areas selected on the map: each object
 * overlapping an area is copied, cut at the outline of the areas when asked, to a new vector
 * dataset (an OVF file beside the source) that is opened in the client.
 */
public class AreaExtractor implements I_ListenerList, ObjectListListener {

    private static final String LOG = "AreaExtractor";

    private final I_OrbitClient client;
    private final ObjectList selection;
    private final DataSetList dataSetList;
    private final String dataSetName;
    private final ArrayList<I_ListenerList.Listener> listeners = new ArrayList<I_ListenerList.Listener>();
    private boolean cutObjects;
    private String targetFile;

    /**
     * Constructor.
     *
     * @param client the client the source dataset is open in; the result is opened there too
     * @param selection the selected objects; its closed areas are the extraction areas
     * @param dataSetList the dataset list the result is shown in (may be null)
     * @param dataSetName the dataset the objects are taken from
     */
    public AreaExtractor(I_OrbitClient client, ObjectList selection, DataSetList dataSetList, String dataSetName) {
        this.client = client;
        this.selection = selection;
        this.dataSetList = dataSetList;
        this.dataSetName = dataSetName;
        if (selection != null) {
            selection.addListener(this);
        }
    }

    /**
     * @param cutObjects true to cut the objects at the outline of the areas
     */
    public void setCutObjects(boolean cutObjects) {
        this.cutObjects = cutObjects;
    }

    /**
     * @return true if the objects are cut at the outline of the areas
     */
    public boolean isCutObjects() {
        return cutObjects;
    }

    /**
     * @param targetFile the OVF file the result is written to (null for a free name beside the source)
     */
    public void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    /**
     * List the selected objects that are closed areas.
     *
     * @param selection the selected objects (may be null)
     * @return the areas
     */
    public static ArrayList<ObjectWrapper> listAreas(ObjectList selection) {
        ArrayList<ObjectWrapper> areas = new ArrayList<ObjectWrapper>();
        if (selection == null) {
            return areas;
        }
        for (ObjectWrapper wrapper : selection.list()) {
            SpatialInformationObject object = wrapper.getObject();
            if (object != null && object.getSpatialObject() != null) {
                SPath path = object.getSpatialObject().getPath();
                if (path != null && path.isClosed()) {
                    areas.add(wrapper);
                }
            }
        }
        return areas;
    }

    /**
     * Extract the objects within the selected areas to a new dataset and open it. The listeners
     * hear of the result; errors are logged and shown.
     */
    public void doExtract() {
        String resultName = null;
        int count = 0;
        try {
            I_DataSet source = client.findDataSet(dataSetName);
            if (source == null) {
                source = client.openDataSet(dataSetName);
            }
            ArrayList<ObjectWrapper> areas = listAreas(selection);
            Message.print(LOG, "Extract from '" + dataSetName + "' within " + areas.size() + " areas, cut " + cutObjects);

            /* Take the areas into the CRS of the source. */
            String sourceCRS = source.getDataSetDescription() != null ? source.getDataSetDescription().getCRS() : null;
            ArrayList<SPath> paths = new ArrayList<SPath>();
            HashSet<String> areaKeys = new HashSet<String>();
            for (ObjectWrapper area : areas) {
                SPath path = area.getObject().getSpatialObject().getPath().copy(true);
                if (sourceCRS != null && area.getDataSetName() != null) {
                    CRSTransform transform = CRSTransform.isNeeded(DataSetCRS.getResourceCRS(area.getDataSetName()), sourceCRS);
                    if (transform != null) {
                        path.transform(transform, false);
                    }
                }
                paths.add(path);
                areaKeys.add(key(area.getDataSetName(), area.getModelId(), area.getObjectId()));
            }

            Model[] models = extract(source, paths.toArray(new SPath[0]), cutObjects, areaKeys);
            count = countObjects(models);
            if (count == 0) {
                Message.printWarning(LOG, "No objects found within the areas");
            } else {
                resultName = write(source, models, targetFile != null ? targetFile : buildTargetFile(dataSetName));
                showResult(resultName);
            }
        } catch (Exception e) {
            Message.printError(LOG, e, "Error while extracting objects within areas");
            MessageDialog.showErrorDialog("Error while extracting objects within areas : " + e.getMessage());
            resultName = null;
            count = 0;
        }
        for (I_ListenerList.Listener listener : new ArrayList<I_ListenerList.Listener>(listeners)) {
            listener.extracted(resultName, count);
        }
    }

    /**
     * Copy the objects of a dataset that overlap areas: points inside, lines crossing or inside,
     * areas overlapping. The areas are joined first, so an object is copied once.
     *
     * @param source the dataset
     * @param areas the closed areas, in the CRS of the dataset
     * @param cut true to cut the copies at the outline of the areas
     * @param skipped keys (dataset, model, object) of objects left out, as the areas themselves
     * @return one model for each model of the dataset, with the copies
     * @throws Exception when the dataset cannot be read
     */
    public static Model[] extract(I_DataSet source, SPath[] areas, boolean cut, HashSet<String> skipped) throws Exception {
        ModelDefinition[] definitions = source.getModelDefinitions();
        Model[] models = new Model[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            models[i] = Model.create(definitions[i]);
        }
        if (areas.length == 0) {
            return models;
        }
        SPath clipPath = areas.length == 1 ? areas[0] : Areas.join(areas);
        OBounds2D bounds = new OBounds2D();
        clipPath.addBounds2D(bounds);
        if (!bounds.isValid()) {
            return models;
        }
        SpatialBounds areaBounds = bounds.toSpatialBounds();
        Area clipArea = new Area(clipPath);

        /* The view only limits the reading to the bounds of the areas. */
        ViewDefinition view = new ViewDefinition(1, 1, 0, 1.0);
        view.setBoxSystemArea(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), 0.0);
        view.setClip(areaBounds);

        for (Model model : models) {
            ModelIterator iterator = source.getModel(model.getId(), view, true, true, null);
            try {
                Model block;
                while ((block = iterator.nextBlock()) != null) {
                    int geometry = block.getDefinition().getSpatialGeometry();
                    for (int j = 0; j < block.getObjectCount(); j++) {
                        SpatialInformationObject object = block.getObject(j);
                        if (object.getSpatialObject() == null || model.findObject(object.getObjectId()) != null
                                || (skipped != null && skipped.contains(key(source.getDataSetName(), model.getId(), object.getObjectId())))) {
                            continue;
                        }
                        if (!object.getSpatialObjectBounds().hasOverlap2D(areaBounds)
                                || !Areas.hasOverlap(clipPath, clipArea, geometry, object.getSpatialObject())) {
                            continue;
                        }
                        SpatialInformationObject copy = object.copy(true);
                        if (cut) {
                            new CutByArea(clipPath).cut(geometry, copy);
                        }
                        model.addObject(copy, true);
                    }
                }
            } finally {
                iterator.close();
            }
        }
        return models;
    }

    /**
     * Write extracted models to an OVF file with the legend and CRS of the source, and open it.
     *
     * @param source the dataset the objects come from
     * @param models the extracted models
     * @param fileName the OVF file
     * @return the name of the opened dataset
     * @throws Exception when the file cannot be written or opened
     */
    public String write(I_DataSet source, Model[] models, String fileName) throws Exception {
        Message.print(LOG, "Write " + countObjects(models) + " objects to '" + fileName + "'");
        OVFFile.writeFile(fileName, 1, false, false, false, models);
        if (source.getLegend() != null) {
            LegendStore.writeLegend(Files.replaceExtension(fileName, "olg"), "Orbit Legend file", source.getLegend().copy(), false);
        }
        DataSetDescription description = source.getDataSetDescription();
        if (description != null && description.getCRS() != null) {
            DataSetCRS.setResourceCRS(fileName, description.getCRS());
        }
        I_DataSet result = client.openDataSet(fileName);
        return result.getDataSetName();
    }

    /* Select and show the result in the dataset list. */
    private void showResult(String resultName) {
        if (dataSetList == null) {
            return;
        }
        DataSetItem item = dataSetList.find(resultName);
        if (item != null) {
            dataSetList.setSelected(item);
            item.setVisible(true);
            dataSetList.refreshDisplay();
        }
    }

    /**
     * Build a free OVF file name for the result: beside the source when it is a file, else in the
     * last folder used; "roads.shp" gives "roads_extract.ovf", then "roads_extract2.ovf"...
     *
     * @param dataSetName the source dataset
     * @return the file name
     */
    public static String buildTargetFile(String dataSetName) {
        File source = new File(dataSetName);
        File folder = source.getParentFile();
        if (folder == null || !folder.isDirectory()) {
            String last = FileSelection.getLastLocation();
            folder = new File(last != null ? last : System.getProperty("user.home"));
        }
        String base = Files.trimExtension(source.getName()) + "_extract";
        File target = new File(folder, base + ".ovf");
        for (int i = 2; target.exists(); i++) {
            target = new File(folder, base + i + ".ovf");
        }
        return target.getPath();
    }

    private static int countObjects(Model[] models) {
        int count = 0;
        for (Model model : models) {
            count += model.getObjectCount();
        }
        return count;
    }

    private static String key(String dataSetName, long modelId, long objectId) {
        return dataSetName + "/" + modelId + "/" + objectId;
    }

    @Override
    public void addListener(I_ListenerList.Listener listener) {
        listeners.add(listener);
        listener.changedAreas(listAreas(selection).size());
    }

    @Override
    public void removeListener(I_ListenerList.Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void changedObjects(ObjectList objectList) {
        int count = listAreas(objectList).size();
        for (I_ListenerList.Listener listener : new ArrayList<I_ListenerList.Listener>(listeners)) {
            listener.changedAreas(count);
        }
    }

    @Override
    public void changedActiveObject(ObjectList objectList) {
        // The active object does not change the areas.
    }
}
