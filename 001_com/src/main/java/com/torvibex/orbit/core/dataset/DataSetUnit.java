/*
 * DataSetUnit holds a dataset in memory as a description, an array of models and an optional
 * legend, and serves it through the DataSet and DataSetGroup interfaces as a group whose only
 * member is itself. Model queries look a model up by id with the static indexOf/findModel helpers,
 * then return it whole, wrapped in an iterator, or filtered through restriction objects. Block
 * queries return empty defaults. The three fields are also exposed as data-object properties, so
 * an initializer can fill a blank instance. Changes and content loads write back into the models
 * array, and saveFile pushes models to a file through an Orbit client and then stamps CRS and data
 * type on it.
 */
package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.RestrictedModel;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectDataMask;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.ObjectRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.operation.ObjectOperation;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.ViewRestriction;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public final class DataSetUnit implements I_DataObject, DataSet, DataSetGroup {

    /**
     * getPropertyValue and setPropertyValue match these definitions by reference, so callers must
     * pass these exact instances. The model property is the only one flagged true and the only one
     * read and written as an array.
     */
    private static final DataPropertyDefinition descriptionProperty = new DataPropertyDefinition("DataSetDescription", "d", "com.torvibex.orbit.core.dataset.DataSetDescription", false);
    private static final DataPropertyDefinition modelProperty = new DataPropertyDefinition("Model", "m", "com.torvibex.orbit.core.model.Model", true);
    private static final DataPropertyDefinition legendProperty = new DataPropertyDefinition("Legend", "l", "com.torvibex.orbit.core.legend.Legend", false);
    /**
     * The order here is the order handed to DataPropertyDefinitionList: description, model,
     * legend.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{descriptionProperty, modelProperty, legendProperty};
    /**
     * The public constructors reject a null description or null models. The initializer path
     * through the private constructor skips those checks, so fields it does not set stay null. The
     * legend may be null on either path.
     */
    private DataSetDescription description;
    private Model[] models;
    private Legend legend;

    /** Empty instance whose properties are filled in by a data object initializer. */
    private DataSetUnit(){
    }

    /**
     * The setters run in order: a null description or null models throws IllegalArgumentException,
     * and a null legend is accepted.
     */
    public DataSetUnit(DataSetDescription description, Model[] models, Legend legend){
        setDataSetDescription(description);
        setModels(models);
        setLegend(legend);
    }

    public DataSetUnit(String name, Model[] models, Legend legend){
        this(new DataSetDescription(name), models, legend);
    }

    /**
     * Builds the same instance as the String constructor, wrapping the name in a new
     * DataSetDescription.
     */
    public static DataSetUnit fromName(String name, Model[] models, Legend legend){
        return new DataSetUnit(new DataSetDescription(name), models, legend);
    }

    /**
     * The initializer receives the blank instance and sets its properties through
     * setPropertyValue. Whatever object it returns is handed back.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer){
        return initializer.setPropertyValues(new DataSetUnit());
    }

    public final DataPropertyDefinitionList getPropertyDefinitions(){
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    /**
     * Dispatches by identity against the three static definitions. Any other definition, even an
     * equal-looking one, throws PropertyNotFoundException.
     */
    public final void getPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueSetter i_propertyValueSetter) throws PropertyNotFoundException{
        if(dataPropertyDefinition == descriptionProperty){
            i_propertyValueSetter.setObject(description);
        }
        else if(dataPropertyDefinition == modelProperty){
            i_propertyValueSetter.setObjects(models);
        }
        else if(dataPropertyDefinition == legendProperty){
            i_propertyValueSetter.setObject(legend);
        }
        else
            throw new PropertyNotFoundException(dataPropertyDefinition);
    }

    public final void setPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueGetter i_propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException{
        if(dataPropertyDefinition == descriptionProperty){
            description = (DataSetDescription)i_propertyValueGetter.getObject();
        }
        else if(dataPropertyDefinition == modelProperty){
            // Copies the getter's objects into a Model array sized by the getter's count. Unlike
            // setModels, this path does not check for null.
            models = Types.getTypedArray(i_propertyValueGetter.getObjects(), new Model[i_propertyValueGetter.getCount()]);
        }
        else if(dataPropertyDefinition == legendProperty){
            legend = (Legend)i_propertyValueGetter.getObject();
        }
        else
            throw new PropertyNotFoundException(dataPropertyDefinition);
    }

    public final Model[] getModels(){
        return models;
    }

    /**
     * Stores the given array itself, so later changes the caller makes to that array are seen by
     * this instance.
     */
    public final void setModels(Model[] models){
        if(models == null)
            throw new IllegalArgumentException("DataSetUnit : Models are null");
        this.models = models;
    }

    /**
     * Linear scan comparing ids with Numbers.equalsLong. A null or empty array gives -1, and with
     * duplicate ids the first match wins. For example, ids [5, 7, 7] searched for 7 give index 1.
     */
    public static int indexOf(Model[] models, long id){
        int count = models == null ? 0 : models.length;
        for(int i_m=0; i_m<count; i_m++){
            Model m = models[i_m];
            if(Numbers.equalsLong(m.getId(), id)){
                return i_m;
            }
        }
        return -1;
    }

    /**
     * Returns null when no model has the id, so callers test for null rather than catching an
     * exception.
     */
    public static Model findModel(Model[] models, long id){
        int index;
        if((index=indexOf(models, id))<0){
            return null;
        }
        return models[index];
    }

    public final Model findModel(long id){
        return findModel(models, id);
    }

    /**
     * Starts from a fresh SpatialBounds and adds each model's bounds in turn. A null or empty
     * array yields the bounds as constructed, with nothing added.
     */
    public static SpatialBounds getBounds(Model[] models){
        SpatialBounds bounds=new SpatialBounds();
        int count= models == null ? 0 : models.length;
        for(int i_m=0; i_m<count; i_m++){
            Model m = models[i_m];
            bounds.add(m.getBounds());
        }
        return bounds;
    }

    /**
     * Same result as getBounds(), through the null-tolerant static helper.
     */
    public final SpatialBounds getBounds2D(){
        return getBounds(models);
    }

    @Override
    public final String getDataSetName(){
        return description.getDataSetName();
    }

    public final void setDataSetName(String dataSetName){
        description.setDataSetName(dataSetName);
    }

    @Override
    public final DataSetDescription getDataSetDescription() {
        return description;
    }

    @Override
    public final void setDataSetDescription(DataSetDescription description){
        if(description == null)
            throw new IllegalArgumentException("DataSetUnit : The dataset description cannot be null");
        this.description = description;
    }

    @Override
    public final DataSetPermissions getDataSetPermissions() {
        // Permissions are fixed: all three flags are true for every instance.
        return new DataSetPermissions(true, true, true);
    }

    @Override
    public final ModelDefinition[] getModelDefinitions() {
        // Definitions come back in the same order as the models array.
        ModelDefinition[] modelDefinitions = new ModelDefinition[models.length];
        for(int i=0; i<models.length; i++){
            modelDefinitions[i] = models[i].getDefinition();
        }
        return modelDefinitions;
    }

    @Override
    public final ModelDefinition getModelDefinition(long id) {
        Model model;
        if((model=findModel(id))==null){
            return null;
        }
        return model.getDefinition();
    }

    @Override
    public final long getObjectCount() {
        long count=0;
        for(int i_m=0; i_m<models.length; i_m++){
            Model m = models[i_m];
            // Sums the per-model int counts into a long with Numbers.addLongInt. For example,
            // models with 3 and 4 objects give 7.
            count = Numbers.addLongInt(count, m.getObjectCount());
        }
        return count;
    }

    @Override
    public final long getModelObjectCount(long code) {
        Model model;
        if((model=findModel(code))==null){
            // A missing model yields -1 as a long, which callers must tell apart from a real count
            // of zero.
            return Numbers.intToLong(-1);
        }
        return Numbers.intToLong(model.getObjectCount());
    }

    @Override
    public final SpatialBounds getBounds() {
        SpatialBounds bounds=new SpatialBounds();
        // Same accumulation as the static getBounds, but models must be non-null here.
        for(int i_m=0; i_m<models.length; i_m++){
            Model m = models[i_m];
            bounds.add(m.getBounds());
        }
        return bounds;
    }

    @Override
    public final SpatialBounds getModelBounds(long id) {
        Model model;
        if((model=findModel(id))==null){
            return null;
        }
        // Returns a new SpatialBounds built from the model's bounds, or null when the id is
        // unknown.
        SpatialBounds bounds=new SpatialBounds();
        bounds.add(model.getBounds());
        return bounds;
    }

    @Override
    public final ModelIterator getModel(long id, ViewDefinition viewDefinition, boolean onlyObjectId, boolean onlyMetadata, AttributeNameList attributeNameList) {
        Model model;
        if((model=findModel(id))==null){
            return null;
        }
        return new SingleModelIterator(model);
    }

    @Override
    public final ModelIterator getModel(long id, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction, boolean onlyObjectId, boolean onlyMetadata, AttributeNameList attributeNameList) throws Exception{
        Model model;
        if((model=findModel(id))==null){
            return null;
        }
        // A ViewRestriction is dropped here, so a view-only spatial restriction counts as no
        // restriction. For example, null id and attribute restrictions with a ViewRestriction lead
        // to a plain SingleModelIterator.
        if(spatialRestriction instanceof ViewRestriction){
            spatialRestriction = null;
        }
        if (objectIdRestriction == null
                && spatialRestriction == null
                && attributeRestriction == null) {
            return new SingleModelIterator(model);
        } else {
            // When any restriction remains, filtering is delegated to RestrictedModel, which gets
            // this dataset and the single-model iterator.
            return new RestrictedModel(this ,
                    new SingleModelIterator(model),
                    objectIdRestriction,
                    spatialRestriction,
                    attributeRestriction);
        }
    }

    @Override
    public final ModelIterator getModelContent(long id) throws Exception {
        Model model;
        if((model=findModel(id))==null){
            return null;
        }
        return new SingleModelIterator(model);
    }

    @Override
    public final boolean hasModelBlocks(long id) throws Exception {
        return false;
    }

    @Override
    public final ArrayList<String> listModelBlocks(long id, ViewDefinition viewDefinition, CRSSpatialBounds crsSpatialBounds) throws Exception {
        return null;
    }

    @Override
    public final SpatialBounds getModelBlockBounds(long l, String s) throws Exception {
        return null;
    }

    @Override
    public final long getModelBlockObjectCount(long l, String s) throws Exception {
        return 0;
    }

    @Override
    public final Model getModelBlock(long l, String s) throws Exception {
        return null;
    }

    @Override
    public final SpatialInformationObject[] getObjects(long id, AttributeRestriction attributeRestriction, ViewDefinition viewDefinition) throws Exception {
        Model model;
        if((model=findModel(id))==null){
            // An unknown model id gives an empty array here, whereas getModel returns null.
            return new SpatialInformationObject[0];
        }
        // The attribute restriction is dereferenced without a check, so it must be non-null
        // whenever the model exists.
        return attributeRestriction.getModelObjects(this, model);
    }

    @Override
    public final SpatialInformationObject[] getObjects(long id, long[] ids, ViewDefinition viewDefinition) throws Exception {
        Model model;
        if((model=findModel(id))==null){
            return new SpatialInformationObject[0];
        }
        // The view definition is ignored. Objects are picked from the model by their ids through
        // ObjectReference.
        return ObjectReference.getModelObjects(model, ids);
    }

    @Override
    public final SpatialInformationObject[] getObjects(long id, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction) throws Exception {
        Model model;
        if((model=findModel(id))==null){
            return new SpatialInformationObject[0];
        }
        // All three restrictions go to the model's own filter together with this dataset.
        return model.filterObjects(this, objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    @Override
    public final Object runObjectOperation(long id, List<ObjectRestriction> restrictions, ObjectDataMask mask, ObjectOperation operation, Object[] sharedData) throws Exception {
        // Shares AbstractDataSet's operation runner, passing this unit as the dataset.
        return AbstractDataSet.runObjectOperation(this, id, restrictions, mask, operation, sharedData);
    }

    @Override
    public final boolean canApplyChanges() throws Exception {
        return true;
    }

    @Override
    public final DataSetChangeList applyChanges(DataSetChangeList changeList, boolean applyToRemote, StatusList status) throws Exception {
        // Each change is applied to this instance, passed for all three roles, and its returned
        // change is stored at the same index. applyToRemote and status are not used. The returned
        // list keeps the input's user, host and timestamp.
        DataSetChange[] remoteChanges = new DataSetChange[changeList.size()];
        for (int i_c = 0; i_c < changeList.size(); i_c++) {
            DataSetChange change = changeList.get(i_c);
            remoteChanges[i_c] = change.change(this, this, this);
        }
        return new DataSetChangeList(changeList.getUser(), changeList.getHost(),
                changeList.getTimestamp(), remoteChanges);
    }

    @Override
    public final boolean canSetContent() throws Exception {
        return true;
    }

    @Override
    public final void setContent(DataSet dataSet, boolean append, StatusList status) throws Exception {
        // The other dataset's content is converted into models first. Without append those models
        // replace the current array. With append the new array holds the old models followed by
        // the new ones: for example, 2 existing and 3 new give 5, with the new ones at indices 2
        // to 4.
        Model[] models = ModelMerger.createModels(dataSet);
        if (!append) {
            this.models = models;
        } else {
            Model[] merged = new Model[this.models.length + models.length];
            System.arraycopy(this.models, 0, merged, 0, this.models.length);
            System.arraycopy(models, 0, merged, this.models.length, models.length);
            this.models = merged;
        }
    }

    @Override
    public final Legend getLegend() {
        return legend;
    }

    @Override
    public final void setLegend(Legend legend) {
        this.legend = legend;
    }

    @Override
    public final String getResourceName() {
        // The resource name is the dataset name from the description.
        return getDataSetName();
    }

    @Override
    public final Properties getResourceInfo() {
        return null;
    }

    @Override
    public final ResourceDescriptor getResourceDescriptor() {
        return null;
    }

    /**
     * Closing has no effect, and isClosed reports false afterwards.
     */
    @Override
    public final void close() {
        //Do nothing
    }

    @Override
    public final boolean isClosed() {
        return false;
    }

    @Override
    public final AttributeTableManager getAttributeTableManager() throws Exception {
        return LocalAttributeTableManager.getInstance();
    }

    @Override
    public final DataSetLocation getLocation() {
        return null;
    }

    @Override
    public final DataSet[] listDataSets() throws Exception {
        // The group lists exactly one dataset: this unit.
        return new DataSet[]{this};
    }

    @Override
    public final DataSet findDataSet(String name) throws Exception {
        // The name is matched without regard to case, so "Roads" finds a unit named "ROADS". A
        // null name throws NullPointerException from the call on it.
        if(name.equalsIgnoreCase(getDataSetName())){
            return this;
        }
        return null;
    }

    @Override
    public final DataSet getDataSet(String name) throws Exception {
        DataSet dataSet;
        if((dataSet=findDataSet(name))==null){
            // Unlike findDataSet, a name that does not match throws a RuntimeException instead of
            // returning null.
            throw new RuntimeException("DataSetUnit : Dataset '"+name+"' not found");
        }
        return dataSet;
    }

    @Override
    public final DataSet openDataSet(String name) throws Exception {
        // The contents are fixed, so this method, openDataSetWithPermissions and closeDataSet all
        // throw instead of changing them.
        throw new RuntimeException("DataSetUnit : This dataset group does not allow opening datasets");
    }

    @Override
    public final DataSet openDataSetWithPermissions(String name, DataSetPermissions permission) throws Exception {
        throw new RuntimeException("DataSetUnit : This dataset group does not allow opening datasets");
    }

    @Override
    public final void closeDataSet(String name) throws Exception {
        throw new RuntimeException("DataSetUnit : This dataset group does not allow closing datasets");
    }

    @Override
    public final void closeGroup() throws Exception {
        //Do nothing.
    }

    @Override
    public final DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        // The operation must name at least one dataset, and each name must match this unit's name
        // before the operation runs on this group. A null or empty list, or any unmatched name,
        // throws before anything runs.
        String[] names=operation.getDataSetNames();
        if(names==null || names.length==0){
            throw new RuntimeException("DataSetUnit : Missing dataset specification for operation '"+
                    operation.getClass().getName()+"'");
        }
        for(int i_n=0; i_n<names.length; i_n++){
            if(findDataSet(names[i_n])==null){
                throw new RuntimeException("DataSetUnit : Dataset '"+names[i_n]+"' not found for running operation '"+
                        operation.getClass().getName()+"'");
            }
        }
        return operation.runOperation(this);
    }

    @Override
    public final void render(String crs, ViewDefinition view, LayerList layers, ViewGraphics g) throws Exception {
        // Layers are drawn from last to first, each on its own in a one-element list with a
        // RenderManager made from the view. A failure in one layer is logged and drawing goes on
        // with the next. The crs argument is not used.
        for(int i_l=layers.size()-1; i_l>=0; i_l--){
            Layer layer= layers.get(i_l);
            try {
                LayerList layers2 = new LayerList();
                layers2.add(layer);
                RenderManager rm = RenderManager.createForView(view);
                rm.render(this, layers2, g);
            } catch (Exception e) {
                Message.printError("DataSetUnit", e, "Error while rendering layer");
            }
        }
    }

    @Override
    public final void renderDisplayBuffer(String crs, RenderManager renderManager,
                                    ViewDefinition view, LayerList layers, DisplayBuffer displayBuffer,
                                    TreeMap<String, Object> shared) throws Exception {
        // Same back-to-front, one-layer-at-a-time loop, but the caller's render manager, display
        // buffer and shared map are reused for every layer.
        for(int i_l=layers.size()-1; i_l>=0; i_l--){
            Layer layer= layers.get(i_l);
            try {
                LayerList layers2=new LayerList();
                layers2.add(layer);
                renderManager.renderDisplayBuffer(this, layers2, displayBuffer, shared);
            } catch (Exception e) {
                Message.printError("DataSetUnit", e, "Error while rendering layer");
            }
        }
    }

    @Override
    public final DataSetDescription[] listAllDescriptions() throws Exception {
        // Both listing methods return empty arrays rather than the unit's own description or
        // permissions.
        return new DataSetDescription[0];
    }

    @Override
    public final DataSetPermissions[] listAllPermissions() throws Exception {
        return new DataSetPermissions[0];
    }

    /**
     * The client and the remote dataset are closed in finally blocks, so both are released even if
     * writing the models fails. An exception stops the method before the CRS and data-type steps.
     * Those steps run only after the file is closed, and only when the description carries a CRS
     * or a data type.
     */
    public static void saveFile(String filePath, DataSetDescription dataSetDescription, Model[] localModels) throws Exception {
        I_OrbitClient client;

        client=OrbitClientFactory.create();
        try {
            client.open();
            I_DataSet remoteDataSet=client.openDataSet(filePath);
            try {
                // The local models are written to the file opened at filePath, with the flag
                // passed as true.
                remoteDataSet.setModels(localModels, true);
            } finally {
                remoteDataSet.close();
            }
        } finally {
            client.close();
        }
        if(dataSetDescription.getCRS()!=null){
            DataSetCRS.setResourceCRS(filePath, dataSetDescription.getCRS());
        }
        if(dataSetDescription.getDataType()!=null){
            ContentType.setResourceDataType(filePath, dataSetDescription.getDataType());
        }
    }
}
