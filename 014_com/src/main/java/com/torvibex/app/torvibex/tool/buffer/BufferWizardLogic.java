/*
 * Builds geometric buffers around chosen objects and delivers them as a preview overlay,
 * annotations, a new dataset, a fence or a selection. Step callbacks record the source, distance
 * and output choices in fields. makeBufferRequested then gathers the source objects and starts one
 * BufferTask per ring asynchronously. tasksExecuted joins the ring results into bufferObjects and
 * draws the preview. doBufferOutput and selectObjectsWithinBuffer read bufferObjects, ringCount
 * and coordinateModel, so they depend on a run having finished and those fields having been set.
 */
package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.InvertFilter;
import com.torvibex.orbit.core.filter.ext.SpatialObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FenceTool;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.task.Task;
import com.torvibex.tool.wizard2.I_Wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for all five wizard steps, and for TaskUtil when buffer tasks finish.
 * Each callback either records a choice or forwards it to another step.
 */
public class BufferWizardLogic implements MakeBufferStep.Listener, MakeSelectionStep.Listener, SelectDistanceStep.Listener, SelectOutputStep.Listener, SelectSourceStep.Listener, TaskUtil.Listener {
    private final String logTag = "BufferWizardLogic";

    private DataSetEditor dataSetEditor;

    private SelectSourceStep sourceStep;

    private SelectDistanceStep distanceStep;

    private SelectOutputStep outputStep;

    private MakeBufferStep bufferStep;

    private MakeSelectionStep selectionStep;

    private ObjectList objectList;

    private DataSetList dataSetList;

    /**
     * Objects the buffer was computed from, set by makeBufferRequested. Their order is used when
     * attributes are copied back onto buffer entries.
     */
    private List<SpatialInformationObject> sourceObjects;

    /**
     * Areas from every ring task, joined in the order the tasks are listed, so ring 0's entries
     * come first. Entries may be null, and the field stays null until the first successful run.
     */
    private SpatialObject[] bufferObjects;

    /**
     * Language-dependent prefix; openOutputDataSet adds " <n>.ovf" to it when it looks for a free
     * dataset name.
     */
    private String datasetNamePrefix =
            Settings.getLanguage("uif.bufferwizard.dataset.name.prefix", "Buffer");

    /**
     * Set by sourceSet. getSourceObjects treats any value other than selection or dataset as the
     * fence source.
     */
    private int sourceType;

    /**
     * Set by outputSet and dispatched on in doBufferOutput.
     */
    private int outputType;

    /**
     * Starts at 1 and is reread from the distance step on each buffer request. getRingPath divides
     * the result list into this many equal blocks.
     */
    private int ringCount = 1;

    /**
     * Set by distanceSet. makeBufferRequested builds tasks only for the fixed and attribute kinds.
     */
    private int distanceType;

    /**
     * Taken from the first source object, or CM_2D when there are none. Every model definition
     * built here uses it, and createOverlay gives up while it is null.
     */
    private CoordinateModel coordinateModel;

    private I_ViewportComponent viewportComponent;

    /**
     * Null while no preview is shown. createOverlay creates it and clearOverlay removes it from
     * the viewport.
     */
    private BufferOverlayRenderer overlayRenderer;

    /**
     * Found by name in the editor's function manager and cast; annotation output goes into its
     * current dataset.
     */
    private AnnotationFunctionGroup annotationGroup;

    
    /**
     * Registers this object with each of the five steps. The TaskUtil listener role is not
     * registered here; it is passed to runAsync on every run.
     */
    public BufferWizardLogic(final I_Wizard wizard, SelectSourceStep sourceStep, SelectDistanceStep distanceStep, MakeBufferStep bufferStep, SelectOutputStep outputStep, MakeSelectionStep selectionStep, DataSetEditor dataSetEditor, ObjectList objectList, DataSetList dataSetList) {
        this.dataSetList = dataSetList;
        this.objectList = objectList;
        this.dataSetEditor = dataSetEditor;

        this.viewportComponent = objectList.getViewportComponent();

        this.annotationGroup =
                ((AnnotationFunctionGroup)dataSetEditor.getFunctionManager().findFunctionGroup("AnnotationFunctionGroup"));

        this.sourceStep = sourceStep;
        this.distanceStep = distanceStep;
        this.bufferStep = bufferStep;
        this.outputStep = outputStep;
        this.selectionStep = selectionStep;

        this.sourceStep.addListener(this);
        this.distanceStep.addListener(this);
        this.outputStep.addListener(this);
        this.bufferStep.addListener(this);
        this.selectionStep.addListener(this);

    }

    /**
     * Only removes the preview overlay; the buffer results and recorded choices are kept.
     */
    public void clear() {
        clearOverlay();
    }

    /**
     * Writes the current bufferObjects to the target chosen in the output step, dispatching on
     * outputType.
     */
    public void doBufferOutput() {

        //Output as annotations.
        if (outputType == SelectOutputStep.OUTPUT_ANNOTATIONS) {

            //If this option was chosen then the previous annotations will be cleared the the bufferobjects will be added.
            if (outputStep.getClearPriorAnnotations()) {
                // Prior areas can only be cleared when an annotation dataset already exists.
                if (annotationGroup.getCurrentDataSet() != null) annotationGroup.getCurrentDataSet().clearAreas();
            }

            //If the current dataset is null then the annotation group wil create one.
            if (annotationGroup.getCurrentDataSet() == null) annotationGroup.newDataSet();

            // The same view definition is passed for every annotation created below.
            ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();

            for (int i=0; i < bufferObjects.length; i++) {
                //Create an area annotation from the buffered object.
                if (bufferObjects[i] != null) {
                    // Each non-null buffer entry becomes one object in the current annotation
                    // dataset; null entries are skipped.
                    annotationGroup.getCurrentDataSet().createObject(
                            301,
                            bufferObjects[i],
                            viewDefinition);
                }
            }
        }
        //Output as a new dataset.
        else if (outputType == SelectOutputStep.OUTPUT_DATASET) {

            try{
                SpatialInformationObject[] objArray;

                //Try to copy the attributes of the source objects to the output dataset.
                boolean copyAttributes = outputStep.getCopyAttributes();
                Message.print(logTag, "Copy attributes ? "+copyAttributes);

                ModelDefinition sourceModelDefinition = null;

                // Attributes can only be copied when the source model definition is known.
                if (copyAttributes) {
                    //Checks if there is a single input model and that all objects are from this model.
                    ModelDefinition modelDefinition = getSingleModelDefinition(objectList);
                    //Check if the source of the buffer is a dataset - in which case the model is known already.
                    if (sourceType == SelectSourceStep.SOURCE_DATASET) {
                        // With a dataset source, the model picked in the source step is used
                        // directly, without checking the object list.
                        sourceModelDefinition = sourceStep.getSelectedModelDefinition();
                    }
                    else {
                        if (modelDefinition != null) {
                            sourceModelDefinition = modelDefinition;
                        }
                        else {
                            // Attribute copying is turned off after the warning, and the output
                            // goes on with a plain model.
                            copyAttributes = false;
                            String message =
                                    "Attributes cannot cannot be copied to target dataset.\n" +
                                    "Attributes can only be copied when all objects are in the same model.";
                            MessageDialog.showWarningDialog(message);
                        }
                    }
                }

                ModelDefinition modelDefinition;
                if (sourceModelDefinition != null && copyAttributes) {
                    //Create an empty Model of the same type as the input model.
                    Message.print(logTag, "Create custom model");

                    // The new definition reuses the source model's id, and each source attribute
                    // set is added through its copy() call.
                    modelDefinition = new ModelDefinition(sourceModelDefinition.getId(),
                            "Model",
                            coordinateModel,
                            6,
                            2);

                    //Create the new attributeSets.
                    for (int i=0; i<sourceModelDefinition.getAttributeSetCount(); i++) {
                        modelDefinition.addAttributeSet(sourceModelDefinition.getAttributeSet(i).copy());
                    }
                }
                else {
                    Message.print(logTag, "Create new model");
                    // Fallback model with id 1 and no attribute sets; objects get null attributes
                    // below.
                    modelDefinition = new ModelDefinition(1L,
                            "Model",
                            coordinateModel,
                            6,
                            2);
                }

                //Put the buffered objects into the list
                List<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>(bufferObjects.length);
                // Entries are added at the same index as in bufferObjects, so ids and source
                // lookups follow the original positions.
                for (int i=0; i<bufferObjects.length; i++) {
                    if (bufferObjects[i] == null) {
                        result.add(i, null);
                    }
                    else {
                        if (copyAttributes) {
                            // i - i/size*size is i modulo the source count. With 3 sources and 6
                            // entries (2 rings), entry 4 takes source 1, so each ring maps back
                            // onto the sources in order.
                            result.add(i, sourceObjects.get(i-i/sourceObjects.size()*sourceObjects.size()).copy(true));
                            // Ids are the original index plus one. Because nulls are removed
                            // afterwards, ids can have gaps.
                            result.get(i).setObjectId(i+1);
                            result.get(i).setSpatialObject(bufferObjects[i]);
                        }
                        else {
                            result.add(i, new SpatialInformationObject(i+1, bufferObjects[i], null));
                        }
                    }
                }
                // Nulls are dropped only after ids are assigned, so the ids keep their positions.
                removeNullObjects(result);
                objArray = new SpatialInformationObject[result.size()];
                result.toArray(objArray);

                // A null result means the dataset could not be opened; this is logged below and
                // nothing is added.
                I_DataSet dataSet = openOutputDataSet();
                if (dataSet != null) {
                    Message.print(logTag, "Buffer succesfully added as dataset.");
                    Model model = Model.create(modelDefinition);
                    for (SpatialInformationObject spatialInformationObject : objArray) {
                        model.addObject(spatialInformationObject, true);
                    }

                    // The output dataset gets a single model holding all the buffer objects.
                    dataSet.setModels(new Model[]{model}, false);

                    dataSet.setLegend(LegendFactory.createLegend(model.getId()));
                }
                else {
                    Message.printError(logTag, "Failed to create new dataset!") ;
                }
            }
            catch(Exception e) {
                // Any failure while building the dataset is only logged; the user sees no dialog.
                Message.printError(logTag, e, "Exception while outputting as new dataset.");
            }
        }
        //Output as a fence.
        else if (outputType == SelectOutputStep.OUTPUT_FENCE) {
            // The fence takes the outermost ring, the last block of results.
            SPath path = getBufferPath();
            FenceTool fenceTool;
            if (path != null) {
                fenceTool = sourceStep.getFenceTool();
                fenceTool.setPath(path);
            }
            else {
                Message.print(logTag, "Could not make Fence from Buffer: no Buffer Path found.");
            }
            // The viewport is re-rendered whether or not a fence path was found.
            paintOverlay();
        }
        else if (outputType == SelectOutputStep.OUTPUT_NONE) {
            //Nothing to output for this type.
        }
        else {
            Message.print(logTag, "Output type not yet implemented.");
        }

    }

    //Creates the source objects depending on the type of input.
    private List<SpatialInformationObject> getSourceObjects() {
        // Builds the list of objects to buffer from whichever source the source step recorded.
        List<SpatialInformationObject> out = null;
        Message.print(logTag, "Source type is : "+sourceType);

        if (sourceType == SelectSourceStep.SOURCE_SELECTION) {
            // Each wrapper in the current selection gives its underlying object, in selection
            // order.
            ObjectWrapper[] objectWrappers = sourceStep.getSelection().list();
            out = new ArrayList<SpatialInformationObject>(objectWrappers.length);
            for (int i=0; i<objectWrappers.length; i++) {
                out.add(i, objectWrappers[i].getObject());
            }
        }
        else if (sourceType == SelectSourceStep.SOURCE_DATASET) {
            I_DataSet dataSet = sourceStep.getSelectedDataset();
            try {
                // Reads the model whose id matches the chosen model definition. On any failure the
                // source becomes an empty list.
                Model model = dataSet.getModel(sourceStep.getSelectedModelDefinition().getId());
                out = model.listObjects();
            }
            catch(Exception e) {
                Message.printError(logTag, e, "Error while fetching models from dataset.");
                out = new ArrayList<SpatialInformationObject>();
            }
        }
        else {
            out = new ArrayList<SpatialInformationObject>();
            // Any other source type gives a one-element list with the fence tool's object.
            out.add(sourceStep.getFenceTool().getObject());
        }
        return out;
    }

    /*Gets the path for the last buffer ring */
    private SPath getBufferPath() {
        // Returns null only when ringCount is below 1.
        return getRingPath(ringCount - 1);
    }

    /*Gets the path fo a selected ring*/
    private SPath getRingPath(int ring) {
        int rings = ringCount;
        // A ring outside 0..ringCount-1 gives null, which callers must handle.
        if (ring < 0 || ring > ringCount - 1) {
            return null;
        }
        SPath path = null;
        SpatialObject spatialObject;
        // Walks the block of entries that belongs to the ring, since results are stored ring after
        // ring. With ringCount 3 and 12 entries, ring 1 joins the parts of entries 4 to 7 into one
        // path. It stops at the first null entry after the start.
        int perRing = bufferObjects.length / rings;
        for (int i=ring*perRing; i < (ring+1)*perRing; i++) {
            if (i == ring*perRing) {
                // The block's first entry gives the base path; later entries in the block add
                // their parts to it.
                path = bufferObjects[i].getPath().copy(true);
            }
            else {
                spatialObject = bufferObjects[i];
                if (spatialObject == null) {
                    return path;
                }
                else {
                    // Every part of each later entry is appended, so one ring becomes a single
                    // multi-part path.
                    for (int j=0; j<spatialObject.getPath().getPartCount(); j++) {
                        path.addPart(spatialObject.getPath().getPart(j).copy(true));
                    }
                }
            }
        }
        return path;
    }

    @Override
    public void selectObjectsWithinBuffer() {
        ArrayList<I_DataSet> dataSetList = new ArrayList<I_DataSet>();
        if (selectionStep.getDatasetType() == MakeSelectionStep.DATASETS_CHOSEN) {
            dataSetList.add(selectionStep.getChosenDataset());
        }
        else if (selectionStep.getDatasetType() == MakeSelectionStep.DATASETS_SELECTED) {

            // A null is added when no dataset is selected; it is skipped in the search loop below.
            if (this.dataSetList.getSelected() == null) dataSetList.add(null);
            else dataSetList.add(this.dataSetList.getSelected().getDataSet());
        }
        else if (selectionStep.getDatasetType() == MakeSelectionStep.DATASETS_VISIBLE) {
            // Every dataset whose list item is visible is searched. Any other dataset type leaves
            // the list empty, so the selection is only cleared.
            for (int i = 0; i < this.dataSetList.size(); i++) {
                DataSetItem dataSetItem = this.dataSetList.get(i);
                if (dataSetItem.isVisible()) dataSetList.add(dataSetItem.getDataSet());
            }
        }

        ObjectFilter objectFilter;
        SpatialObjectFilter spatialObjectFilter;

        //Make the SpatialObjectFilter, which is what we want to use to find the objects that intersect the buffered geometry.
        if(ringCount == 1) {
            SpatialArea spatialArea = new SpatialArea(getBufferPath());
            spatialObjectFilter = new SpatialObjectFilter(spatialArea);
        }
        else {
            SpatialArea spatialArea = new SpatialArea(this.getRingPath(selectionStep.getRing()));
            spatialObjectFilter = new SpatialObjectFilter(spatialArea);
        }

        //Select the objects inside the buffer, otherwise invert the filter.
        if (selectionStep.getSelectionType() == MakeSelectionStep.SELECT_INSIDE) {
            objectFilter = spatialObjectFilter;
        }
        else {
            // The outside option wraps the same spatial filter in an InvertFilter.
            objectFilter = new InvertFilter(spatialObjectFilter);
        }

        // The selection is cleared first so the result replaces, rather than extends, the previous
        // selection.
        dataSetEditor.getUIManager().getSelectionManager().getSelectedObjects().clear();
        for (int i=0; i<dataSetList.size(); i++) {
            I_DataSet dataSet = dataSetList.get(i);
            if (dataSet != null) {
                try {
                    // A failure in one dataset is logged and the remaining datasets are still
                    // searched.
                    ObjectHolder[] holders = dataSet.filterObjects(objectFilter);
                    ObjectWrapper[] wrappers = ObjectWrapper.create(this.objectList.getViewportComponent().getViewport().getOrbitClient(), holders);
                    dataSetEditor.getUIManager().getSelectionManager().getSelectedObjects().addObjects(2, wrappers);
                }
                catch(Exception e) {
                    Message.printError("BufferWizardLogic", e, "Error while finding objects in buffer");
                }
                Message.print(logTag, " * Searched : "+dataSet.getDataSetName());
            }
        }
    }

    /**
     * Turns each path into an area at the same index; null paths stay null, and a null array gives
     * null.
     */
    private static SpatialObject[] toSpatialObjects(SPath[] paths) {
        if (paths == null) {
            return null;
        }
        else {
            SpatialPath[] result = new SpatialPath[paths.length];
            for (int i=0; i<paths.length; i++) {
                if (paths[i] != null) {
                    result[i] = new SpatialArea(paths[i]);
                }
                else {
                    result[i] = null;
                }
            }
            return result;
        }
    }

    /**
     * Walks backwards so a removal does not shift the indices still to be visited.
     */
    private static void removeNullObjects(List<SpatialInformationObject> list) {
        for (int i = list.size() -1; i >= 0; i--) {
            if (list.get(i) == null) {
                list.remove(i);
            }
        }
    }

    /**
     * Returns null for an empty list, for objects from more than one dataset, or for more than one
     * model in the first dataset. Otherwise it returns that dataset's only model definition.
     */
    private static ModelDefinition getSingleModelDefinition(ObjectList objectList) {
        if (objectList.size() <= 0) return null;
        if (objectList.getDataSets().length > 1) return null;
        if (objectList.getModelDefinitions(objectList.getDataSets()[0]).length > 1) return null;
        return objectList.getModelDefinitions(objectList.getDataSets()[0])[0];
    }

    /*Opens an empty dataset to put output to.*/
    private I_DataSet openOutputDataSet() {
        I_OrbitClient client = objectList.getViewportComponent().getViewport().getOrbitClient();
        I_DataSet dataSet = null;
        int c = 1;
        do {
            dataSet = client.findDataSet(datasetNamePrefix+" "+c+".ovf");
            c++;
        } while (dataSet != null);
        try {
            dataSet = client.openDataSet(datasetNamePrefix+" "+(c-1)+".ovf");
        }
        catch(Exception e) {
            Message.printError(logTag, e, "Error");
        }

        //Tell the dataset list to update.
        this.dataSetList.update();

        return dataSet;
    }

    /**
     * Only asks the viewport to redraw; the overlay content is set in createOverlay.
     */
    public void paintOverlay() {
        viewportComponent.render();
    }

    /**
     * Does nothing when no overlay is attached.
     */
    public void clearOverlay() {
        Message.print(logTag, "Clearing overlay..");
        if (overlayRenderer != null) {
            viewportComponent.removeOverlay(overlayRenderer);
            overlayRenderer = null;
            viewportComponent.render();
        }
    }

    /**
     * Loads the non-null buffer entries into a preview dataset shown by the overlay renderer. The
     * renderer is attached before the checks, so an early return leaves it in place without new
     * data.
     */
    public void createOverlay() {
        if (overlayRenderer == null) {
            overlayRenderer = new BufferOverlayRenderer();
            viewportComponent.addOverlay(overlayRenderer);
        }

        if (coordinateModel == null) {
            Message.printError(logTag, "No coordinate model available");
            return;
        }

        ModelDefinition modelDefinition = new ModelDefinition(1L,
            Settings.getLanguage("uif.bufferwizard.overlay.modeldefinition.name",
                "Buffer Preview Areas"),
            coordinateModel,
            6,
            2);
        Model model = Model.create(modelDefinition);

        List<SpatialInformationObject> boit = new ArrayList<SpatialInformationObject>(bufferObjects.length);

        for (int i=0; i<bufferObjects.length; i++) {
            if (bufferObjects[i] == null) {
                boit.add(i, null);
            }
            else {
                // Preview ids are zero-based indexes, unlike the one-based ids in dataset output.
                boit.add(i, new SpatialInformationObject(i, bufferObjects[i], null));
            }
        }
        removeNullObjects(boit);

        // Counted after nulls are removed, so a run that produced only null entries shows the
        // error too.
        if (boit.size() == 0) {
            MessageDialog.showErrorDialog(
                    Settings.getLanguage("uif.bufferwizard.error.noresults", "There are no results."));
            return;
        }

        for (SpatialInformationObject spatialInformationObject : boit) {
            model.addObject(spatialInformationObject, true);
        }
        DataSetUnit dataSetUnit =
                DataSetUnit.fromName(
                    Settings.getLanguage("uif.bufferwizard.dataset.overlay.name", "Buffer Preview"),
                    new Model[]{model},
                    LegendFactory.createLegend(
                        modelDefinition.getId()));
        overlayRenderer.setDataSetUnit(dataSetUnit);
    }

    @Override
    public void mergeSet(boolean bool) {
        // Passes the merge choice straight to the output step.
        outputStep.setMerge(bool);
    }

    @Override
    public void sourceSet(int source) {
        ModelDefinition modelDefinition = null;
        sourceType = source;

        if (sourceType == SelectSourceStep.SOURCE_DATASET) {
            modelDefinition = sourceStep.getSelectedModelDefinition();
        }
        else if (source == SelectSourceStep.SOURCE_SELECTION) {
            // For a selection, a definition is known only when all selected objects share one
            // dataset and one model.
            modelDefinition = getSingleModelDefinition(sourceStep.getSelection());
        }
        else {
            FenceTool fenceTool = sourceStep.getFenceTool();
            if (fenceTool != null) {
                modelDefinition = fenceTool.getModelDefinition();
            }
        }
        distanceStep.setSource(source, modelDefinition, modelDefinition != null);
        outputStep.setSource(source, modelDefinition != null);
    }

    @Override
    public void distanceSet(int distance) {
        distanceType = distance;
        // The buffer step is told the distance kind, and the kind is kept for makeBufferRequested.
        bufferStep.setAccessibleFromDistance(distance);
    }

    @Override
    public void multipleRingsSet(boolean multi) {
        // Forwarded to the output step only; ringCount itself is read when a buffer is requested.
        outputStep.multipleRingsSet(multi);
    }

    @Override
    public void makeBufferRequested(ProgressMonitor pm) {
        ringCount = distanceStep.getNumberOfRings();
        sourceObjects = getSourceObjects();
        // Passed false here and true again in tasksExecuted. If the distance kind matches neither
        // branch, no tasks run and it stays false.
        bufferStep.setRunning(false);

        // CM_2D is used when there are no source objects, so the model definitions still have a
        // coordinate model.
        if (sourceObjects.size() == 0) {
            coordinateModel = CoordinateModel.CM_2D;
        }
        else {
            SpatialInformationObject firstObject = sourceObjects.get(0);
            coordinateModel = firstObject.getSpatialObject().getCoordinateModel();
        }

        //Fixed distance.
        if (distanceType == SelectDistanceStep.DISTANCE_FIXED) {
            List<Task> tasks = new ArrayList<Task>();

            Message.print(logTag, "Number of rings : "+ringCount);

            // One task per ring. All share the same sources, merge flag and distance, and differ
            // only in the ring index i.
            for (int i=0; i<ringCount; i++) {
                tasks.add(new BufferTask(
                        coordinateModel,
                        sourceObjects,
                        distanceStep.getMergeObjects(),
                        distanceStep.getSelectedFixedDistance(),
                        i,
                        pm));
            }
            // This object is the callback, so tasksExecuted gets the finished list.
            TaskUtil.runAsync(tasks, false, this);
        }
        //Distance from an attribute.
        else if (distanceType == SelectDistanceStep.DISTANCE_ATTRIBUTE) {
            List<Task> tasks = new ArrayList<Task>();
            for (int i=0; i<ringCount; i++) {
                // The attribute variant takes per-object distances from the named attribute set
                // and attribute of the chosen model.
                tasks.add(new BufferTask(
                        coordinateModel,
                        distanceStep.getSelectedModelDefinition(),
                        distanceStep.getSelectedAttributeSetDefinition().getName(),
                        distanceStep.getSelectedAttributeDefinition().getName(),
                        sourceObjects,
                        distanceStep.getMergeObjects(),
                        i,
                        pm));
            }
            TaskUtil.runAsync(tasks, false, this);
        }
    }

    @Override
    public void clearRequested() {
        // Removes the preview and passes false to the output and selection steps.
        this.clearOverlay();
        this.outputStep.bufferReady(false);
        this.selectionStep.bufferReady(false);
    }

    @Override
    public void outputSet(int output) {
        outputType = output;
    }

    @Override
    public void doOutput() {
        doBufferOutput();
    }

    @Override
    public void tasksExecuting(List<Task> tasks) { }
    
    @Override
    public void tasksExecuted(List<Task> tasks) {
        // An empty task list counts as a failure, and a single failed task makes the whole run
        // fail.
        boolean good = tasks.size() > 0;
        Throwable throwable = null;
        List<SPath> result = new ArrayList<SPath>();
        
        for (Task task : tasks) {
            BufferTask bufferTask = (BufferTask)task;
            good = good && bufferTask.getSuccess();
            if (bufferTask.getSuccess()) {
                // Successful results are joined in task order, which is the ring order that
                // getRingPath expects.
                result.addAll(bufferTask.getResult());
            }
            else {
                // If several tasks fail, only the last error is kept.
                throwable = bufferTask.getError();
            }
        }
        if (throwable != null) {
            Message.printError(logTag, throwable, "Something went wrong.");
        }
        if (good) {
            bufferObjects = toSpatialObjects(result.toArray(new SPath[0]));
            // A successful run with no paths removes any old preview instead of drawing an empty
            // one.
            if (bufferObjects.length == 0) {
                this.clearOverlay();
            }
            else {
                this.createOverlay();
                this.paintOverlay();
            }
        }
        else {
            if (throwable != null) {
                // The dialog is shown only when a task reported an error; an empty task list just
                // clears the overlay.
                String message = "Something went wrong creating the buffers : \n"+throwable.getMessage();
                MessageDialog.showErrorDialog(message);
            }
            this.clearOverlay();
        }
        this.outputStep.bufferReady(good);
        this.selectionStep.bufferReady(good);
        this.bufferStep.setRunning(true);
        // The selection step gets the ring count after success, or -1 after failure.
        this.selectionStep.setRings(good ? distanceStep.getNumberOfRings() : -1);
    }
}
