package com.torvibex.app.ext.slopes.manager;

import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * This Slopes tool manager is the manager of slopes tool files.
 */
public class SlopesManager {

    /**
     * This stays null if the factory or open call fails in the constructor. Every later call then
     * throws inside its own try block and the failure is only logged.
     */
    private I_OrbitClient client;

    /**
     * Create a new Slopes manager and open the client.
     */
    public SlopesManager(){
        // Failures here are logged rather than thrown, so the manager is always constructed even
        // when the client is not usable.
        try {
            client = OrbitClientFactory.create();
            client.open();
        }catch(Exception e){
            Message.printError("SlopesManager", e, "Error while open slopes manager.");
        }
    }

    /**
     * Close the slopes manager.
     */
    public void close(){
        try{
            client.close();
        }catch(Exception e){
            Message.printError("SlopesManager", e, "Error while open slopes manager.");
        }
    }

    /**
     * Close the dataset with the given path if it is set, logging any failure.
     * @param path dataset path, may be null
     */
    private void closeQuietly(String path){
        if(path == null){
            return;
        }
        try{
            client.closeDataSet(path);
        }catch(Exception e){
            Message.printError("SlopesManager", e, "Error while closing dataset.");
        }
    }

    /**
     * Count the number of object in a slopes file.
     * @param file file to open
     * @return number of objects
     */
    private Long countObjects(File file){
        try {
            //open the data set
            I_DataSet dataSet = client.openDataSet(file.getAbsolutePath());
            // The method returns null both when the dataset cannot be opened and on any exception,
            // so callers cannot tell these apart from a missing file.
            if(dataSet == null){
                return null;
            }else{
                //count the number of object in the data set
                long objectCount = dataSet.getObjectCount();
                // The dataset is closed only after its count has been read.
                client.closeDataSet(file.getAbsolutePath());
                return objectCount;
            }
        }catch(Exception e){
            Message.printError("SlopesManager", e, "Error while getting number of objects.");
            return null;
        }
    }

    /**
     * Create the model definition for the segments table : add a unique id attribute.
     * @param src the source model definition
     * @return the new model definition for the segments dataset
     */
    private static ModelDefinition createSegmentDefinition(ModelDefinition src) {
        //create the attribute definitions : id + the other attributes of the source model (without an attribute id is the source model)
        ArrayList<AttributeDefinition> definitionList = new ArrayList<AttributeDefinition>();
        // The id comes first because copyModels puts the generated id value at index 0. The
        // remaining values then follow in the order the source attribute set lists them.
        definitionList.add(new AttributeDefinition("id", "Id", 8, null));
        AttributeSetDefinition definitionSet = src.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
        if (definitionSet != null) {
            for (int i = 0; i < definitionSet.size(); i++) {
                AttributeDefinition definition = definitionSet.get(i);
                // The source "id" is dropped so the new id is not duplicated. copyModels skips the
                // same name, which keeps definitions and values aligned.
                if(!definition.getName().equals("id")){
                    definitionList.add(definition);
                }
            }
        }
        //create the attribute set
        AttributeSetDefinition attributeSet = AttributeSetDefinition.create(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes", "", definitionList);
        //create the model definition
        ArrayList<AttributeSetDefinition> attrSetList = new ArrayList<AttributeSetDefinition>();
        attrSetList.add(attributeSet);
        // The new definition keeps the source coordinate model, spatial object type and geometry,
        // and it gets model id 1, which copyModels renumbers from the second model on.
        return ModelDefinition.create2(1L, "Model", src.getCoordinateModel(), src.getSpatialObjectType(), src.getSpatialGeometry(), attrSetList);
    }

    /**
     * Copy model from init file to destination file.
     * @param srcDataSet the init data set
     * @param dstFile the destination file
     * @param spatialType spatial object type of copied models
     * @param name name of the composite
     */
    private void copyModels(I_DataSet srcDataSet, File dstFile, int spatialType, String name){
        I_DataSet dataSet = null;
        try{
            // With no source nothing is written, and the destination is left as it was.
            if(srcDataSet == null){
                return;
            }
            // This counter runs across every matching source model, so ids are unique within the
            // destination file. For example, models holding 3 and 2 objects get ids 1 to 5.
            int id = 1;
            //open the data set
            dataSet = client.openDataSet(dstFile.getAbsolutePath());
            //create array list of models
            ArrayList<Model> modelList = new ArrayList<Model>();
            //for each model
            Model[] models = srcDataSet.getModels();
            // Every matching source model becomes its own model in the destination, and they are
            // written in source order.
            for(int i = 0; i < models.length; i++){
                Model model = models[i];
                //get definition
                ModelDefinition srcDefinition = model.getDefinition();
                //if the model has the requested spatial object type
                if(srcDefinition.getSpatialObjectType() == spatialType){
                    //create model definition
                    ModelDefinition dstDefinition = createSegmentDefinition(srcDefinition);
                    //number the models in write order, so each keeps an id of its own
                    dstDefinition.setId(modelList.size() + 1);
                    //find the attribute set
                    AttributeSetDefinition dstAttrDefinition = dstDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                    //create destination model
                    Model dstModel = Model.create(dstDefinition);
                    //find the source attribute set
                    AttributeSetDefinition attrDefinition = srcDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                    //for each object, copy in the same order
                    for(int j = 0; j < model.getObjectCount(); j++) {
                        SpatialInformationObject object = model.getObject(j);
                        SpatialObject geometry = object.getSpatialObject().copy();
                        //create new attribute set
                        ArrayList<Object> attributeList = new ArrayList<Object>();
                        //add unique id
                        attributeList.add(new String(""+id));
                        //add other attributes except the id
                        if(attrDefinition != null) {
                            for (int k = 0; k < attrDefinition.size(); k++) {
                                AttributeDefinition definition = attrDefinition.get(k);
                                // This filter must stay the same as the one in
                                // createSegmentDefinition. The values are added by position, so
                                // skipping a different set of names would shift every later value
                                // into the wrong column.
                                if(!definition.getName().equals("id")){
                                    // Values are read by attribute name, from the source default
                                    // attribute set.
                                    Object value = object.getAttribute(srcDefinition, attrDefinition.getName(), definition.getName());
                                    attributeList.add(value);
                                }
                            }
                        }
                        // The value array must match dstAttrDefinition in length and order: the id
                        // first, then the kept source attributes.
                        AttributeSet attributeSet = AttributeSet.create(dstAttrDefinition, 0L, attributeList.toArray(new Object[0]), true);
                        //add it to the model
                        dstModel.addObject(SpatialInformationObject.create(dstModel.getObjectCount() + 1, geometry, attributeSet), true);
                        id++;
                    }
                    //add model to the list
                    modelList.add(dstModel);
                }
            }
            //set model to the data set
            dataSet.setModels(modelList.toArray(new Model[0]), true);
            //create dataset description
            DataSetDescription description = srcDataSet.getDataSetDescription().copy();
            // The user name marks which kind of file was written, for example "Slopes Segments".
            description.setUserName(name);
            //write dataset descriptor and close dataset
            ResourceDescriptor.writeFile(dstFile.getAbsolutePath(), description, dataSet.getModelDefinitions());
            dataSet.close();
            dataSet = null;
        }catch(Exception e){
            Message.printError("SlopesManager", e, "Error while getting number of objects.");
            if(dataSet != null){
                try{
                    dataSet.close();
                }catch(Exception ex){
                    Message.printError("SlopesManager", ex, "Error while closing dataset.");
                }
            }
        }
    }

    //  Segments

    /**
     * Return the segments file.
     * @param dir directory
     * @return segments file
     */
    public static File getSegmentsFile(File dir){
        return new File(dir, "slopes_segments.ovf");
    }

    /**
     * The import and delete methods in this class do not touch this cross file.
     */
    public static File getSegmentsCrossFile(File dir){
        return new File(dir, "slopes_segments_cross.ovf");
    }

    /**
     * Test if the given directory has a file segments.
     * @param dir directory
     * @return true is the segments file exist
     */
    public static boolean hasSegmentsFile(File dir){
        return getSegmentsFile(dir).exists();
    }

    /**
     * Get the number of segments in the segments file.
     * Return null if the segments file does no exist.
     * @param dir directory
     * @return number of segments
     */
    public Long getNumberOfSegments(File dir){
        //get the segments file in the given directory
        File file = getSegmentsFile(dir);
        // Null means "no file" here, which keeps it distinct from a file holding zero objects.
        if(!file.exists()){
            return null;
        }else{
            return countObjects(file);
        }
    }

    /**
     * Import a segments data set in the given directory.
     * @param dir directory
     * @param segmentDataSet new segment data set
     */
    public void importSegmentsFile(File dir, I_DataSet segmentDataSet){
        if(segmentDataSet == null){
            return;
        }
        //get the segments file in the given directory
        File dstFile = getSegmentsFile(dir);
        //delete old files
        if(dstFile.exists()){
            // The old file is deleted before the copy, so a failed copy leaves no segments file
            // behind.
            DetectionUtils.deleteFiles(dstFile);
        }
        // Segments and rectangles exclude each other: importing one deletes the other, so after an
        // import a directory holds at most one of them.
        deleteRectanglesFile(dir);
        //copy segment model to the file
        copyModels(segmentDataSet, dstFile, 5, "Slopes Segments");
    }

    /**
     * Delete the segments file in the given directory.
     * @param dir directory
     */
    public static void deleteSegmentsFile(File dir){
        //get the segments file in the given directory
        File file = getSegmentsFile(dir);
        if(!file.exists()){
            return;
        }else{
            DetectionUtils.deleteFiles(file);
        }
    }

    //  Rectangles

    /**
     * Return the rectangles file.
     * @param dir directory
     * @return rectangles file
     */
    public static File getRectanglesFile(File dir){
        return new File(dir, "slopes_rectangles.ovf");
    }

    /**
     * The import and delete methods in this class do not touch this cross file.
     */
    public static File getRectanglesCrossFile(File dir){
        return new File(dir, "slopes_rectangles_cross.ovf");
    }

    /**
     * Test if the given directory has a file rectangles.
     * @param dir directory
     * @return true is the rectangles file exist
     */
    public static boolean hasRectanglesFile(File dir){
        return getRectanglesFile(dir).exists();
    }

    /**
     * Get the number of rectangles in the rectangles file.
     * Return null if the rectangles file does no exist.
     * @param dir directory
     * @return number of rectangles
     */
    public Long getNumberOfRectangles(File dir){
        //get the rectangles file in the given directory
        File file = getRectanglesFile(dir);
        if(!file.exists()){
            return null;
        }else{
            return countObjects(file);
        }
    }

    /**
     * Import a rectangles data set in the given directory.
     * @param dir directory
     * @param rectangleDataSet new rectangle data set
     */
    public void importRectanglesFile(File dir, I_DataSet rectangleDataSet){
        if(rectangleDataSet == null){
            return;
        }
        //get the rectangles file in the given directory
        File dstFile = getRectanglesFile(dir);
        //delete old files
        if(dstFile.exists()){
            DetectionUtils.deleteFiles(dstFile);
        }
        // Importing rectangles removes any segments file, the mirror of importSegmentsFile.
        deleteSegmentsFile(dir);
        //copy rectangle model to the file
        copyModels(rectangleDataSet, dstFile, 6, "Slopes Rectangles");
    }

    /**
     * Delete the rectangles file in the given directory.
     * @param dir directory
     */
    public static void deleteRectanglesFile(File dir){
        //get the rectangles file in the given directory
        File file = getRectanglesFile(dir);
        if(!file.exists()){
            return;
        }else{
            DetectionUtils.deleteFiles(file);
        }
    }

    //  Calculate Slopes

    public static File getCalculateSlopesFile(File dir){
        return new File(dir, "calculate_slopes.ovf");
    }

    public static boolean hasCalculateSlopesFile(File dir){
        return getCalculateSlopesFile(dir).exists();
    }

    public Long getNumberOfCalculateSlopes(File dir){
        File file = getCalculateSlopesFile(dir);
        if(!file.exists()){
            return null;
        }
        else{
            return countObjects(file);
        }
    }

    // Merge slopes

    public static File getMergeSlopesFile(File dir){
        return new File(dir, "merge_slopes.ovf");
    }

    public static boolean hasMergeSlopesFile(File dir){
        return getMergeSlopesFile(dir).exists();
    }

    /**
     * Create the attribute definitions for the merge slopes table
     * @return list of attribute definitions
     */
    private static ArrayList<AttributeDefinition> createMergeAttributes(){
        ArrayList<AttributeDefinition> attributeDefinitions = new ArrayList<AttributeDefinition>();
        // The order here fixes the value order used when objects are created: id, point_count,
        // rmse, slope, slope_abs.
        attributeDefinitions.add(new AttributeDefinition("id", "Id", 8, null));
        attributeDefinitions.add(new AttributeDefinition("point_count", "Point Count", 4, null));
        attributeDefinitions.add(new AttributeDefinition("rmse", "Mean Square Error", 7, null));
        attributeDefinitions.add(new AttributeDefinition("slope", "Slope", 7, null));
        attributeDefinitions.add(new AttributeDefinition("slope_abs", "Absolute Slope", 7, null));
        return attributeDefinitions;
    }

    /**
     * Create a merge dataset containing the slopes objects of the given datasets, with their geometries
     * transformed to the given crs in a 3D coordinate model. If the flag is set and only one dataset is given,
     * the other attributes of the source dataset are kept and its description is copied.
     * @param mergeFile merge file
     * @param outputCrs crs of the output geometries
     * @param inputCrsList paths of the input slopes datasets
     * @param geographic flag enabling the single dataset case
     */
    public void createMergeDataSet(File mergeFile, String outputCrs, ArrayList<String> inputCrsList, boolean geographic){
        String openMerge = null;
        String openInput = null;
        try {
            //create merge dataset orbit path
            String mergePath = mergeFile.getAbsolutePath();
            //open the new dataset
            I_DataSet mergeDataSet = client.openDataSet(mergePath);
            openMerge = mergePath;

            //special case: single input dataset
            if(geographic && inputCrsList.size() == 1){
                String inputCrs = inputCrsList.get(0);
                //get input dataset
                I_DataSet srcDataSet = client.openDataSet(inputCrs);
                openInput = inputCrs;
                String srcCrs = srcDataSet.getDataSetDescription().getCRS();
                // Only the model with id 1 is read from each input; any other models are ignored.
                Model srcModel = srcDataSet.getModel(1L);

                //create merge model
                ModelDefinition srcDefinition = srcModel.getDefinition();
                ArrayList<AttributeDefinition> definitionList = createMergeAttributes();
                AttributeSetDefinition definitionSet = srcDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                if (definitionSet != null) {
                    for (int i = 0; i < definitionSet.size(); i++) {
                        AttributeDefinition definition = definitionSet.get(i);
                        String name = definition.getName();
                        // The five merge names are skipped so they are not defined twice. The
                        // filter at the value loop must match this one, or values land in the
                        // wrong columns.
                        if(!name.equals("id") && !name.equals("point_count") && !name.equals("rmse") && !name.equals("slope") && !name.equals("slope_abs")){
                            definitionList.add(definition);
                        }
                    }
                }
                AttributeSetDefinition attributeDefinition = AttributeSetDefinition.create(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes", "", definitionList);
                ArrayList<AttributeSetDefinition> attributeDefinitionList = new ArrayList<AttributeSetDefinition>();
                attributeDefinitionList.add(attributeDefinition);
                // The output model is always 3D with spatial type 5 and geometry 1, whatever the
                // inputs use.
                ModelDefinition definition = ModelDefinition.create2(1L, "Model", CoordinateModel.CM_3D, 5, 1, attributeDefinitionList);
                AttributeSetDefinition dstAttrDefinition = definition.findAttributeSet("Attributes");
                Model model = Model.create(definition);
                // The source set is looked up by the default set id, as in the definition
                // loop above.
                AttributeSetDefinition srcAttrDefinition = srcDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);

                //for each object
                for(int i = 0; i < srcModel.getObjectCount(); i++){
                    SpatialInformationObject object = srcModel.getObject(i);
                    //get polygon
                    SpatialObject polygon = object.getSpatialObject().copy();
                    // The geometry is moved to the 3D coordinate model before the CRS transform,
                    // so every output geometry matches the merge model definition.
                    if(!polygon.getCoordinateModel().same(definition.getCoordinateModel())){
                        polygon.changeCoordinateModel(definition.getCoordinateModel());
                    }
                    //transform geometry
                    SpatialObject nPolygon = polygon.transformCRS(srcCrs, outputCrs);

                    // The cast needs the source "id" to be stored as a String, which is how
                    // copyModels writes it.
                    String id = srcAttrDefinition != null ? (String) object.getAttribute(srcDefinition, srcAttrDefinition.getName(), "id") : null;
                    ArrayList<Object> attributeList = new ArrayList<Object>();
                    attributeList.add(new String(""+id));
                    // point_count, rmse, slope and slope_abs start as placeholders. Their types
                    // follow the definitions: an int 0, then doubles 0.0.
                    attributeList.add(0);
                    attributeList.add(0.0d);
                    attributeList.add(0.0d);
                    attributeList.add(0.0d);
                    if(srcAttrDefinition != null) {
                        for (int j = 0; j < srcAttrDefinition.size(); j++) {
                            AttributeDefinition attrDefinition = srcAttrDefinition.get(j);
                            String name = attrDefinition.getName();
                            if(!name.equals("id") && !name.equals("point_count") && !name.equals("rmse") && !name.equals("slope") && !name.equals("slope_abs")){
                                Object value = object.getAttribute(srcDefinition, srcAttrDefinition.getName(), name);
                                attributeList.add(value);
                            }
                        }
                    }
                    AttributeSet attributeSet = AttributeSet.create(dstAttrDefinition, 0L, attributeList.toArray(new Object[0]), true);
                    model.addObject(new SpatialInformationObject(model.getObjectCount()+1, nPolygon, new AttributeSet[]{attributeSet}), true);
                }

                //create dataset description
                DataSetDescription description = srcDataSet.getDataSetDescription().copy();
                // The source description is copied so its other fields are kept; only the CRS and
                // the user name are replaced.
                description.setCRS(outputCrs);
                description.setUserName("Merge Slopes");

                //close input dataset
                client.closeDataSet(inputCrs);
                openInput = null;

                //add model to the dataset
                mergeDataSet.setModels(new Model[]{model}, true);

                //create and save the dataset descriptor
                ResourceDescriptor.writeFile(mergePath, description, mergeDataSet.getModelDefinitions());
            }

            //other cases
            else{
                //create merge model
                ArrayList<AttributeDefinition> definitionList = createMergeAttributes();
                AttributeSetDefinition attributeDefinition = AttributeSetDefinition.create(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes", "", definitionList);
                ArrayList<AttributeSetDefinition> attributeDefinitionList = new ArrayList<AttributeSetDefinition>();
                attributeDefinitionList.add(attributeDefinition);
                ModelDefinition definition = ModelDefinition.create2(1L, "Model", CoordinateModel.CM_3D, 5, 1, attributeDefinitionList);
                AttributeSetDefinition dstAttrDefinition = definition.findAttributeSet("Attributes");
                Model model = Model.create(definition);

                //for each slopes dataset
                for(int i = 0; i < inputCrsList.size(); i++){
                    // Each entry is opened as a dataset path, and each input is closed before the
                    // next one is opened.
                    String inputCrs = inputCrsList.get(i);
                    //get input dataset
                    I_DataSet srcDataSet = client.openDataSet(inputCrs);
                    openInput = inputCrs;
                    String srcCrs = srcDataSet.getDataSetDescription().getCRS();
                    Model srcModel = srcDataSet.getModel(1L);

                    ModelDefinition srcDefinition = srcModel.getDefinition();
                    AttributeSetDefinition srcAttrDefinition = srcDefinition.findAttributeSet("Attributes");

                    //for each object
                    for(int j = 0; j < srcModel.getObjectCount(); j++){
                        SpatialInformationObject object = srcModel.getObject(j);
                        //get polygon
                        SpatialObject polygon = object.getSpatialObject().copy();
                        if(!polygon.getCoordinateModel().same(definition.getCoordinateModel())){
                            polygon.changeCoordinateModel(definition.getCoordinateModel());
                        }
                        //transform geometry
                        SpatialObject nPolygon = polygon.transformCRS(srcCrs, outputCrs);

                        String id = (String) object.getAttribute(srcDefinition, srcAttrDefinition.getName(), "id");
                        // Source ids are copied, not regenerated, so the same id can appear once
                        // per input dataset. A null id makes the String constructor throw, which
                        // stops the whole merge with only a logged error.
                        AttributeSet attributeSet = AttributeSet.create(dstAttrDefinition, 0L, new Object[]{new String(id), 0, 0.0d, 0.0d, 0.0d}, true);
                        // Object numbers keep counting across inputs. For example, inputs with 4
                        // and 3 objects give numbers 1 to 7.
                        model.addObject(new SpatialInformationObject(model.getObjectCount()+1, nPolygon, new AttributeSet[]{attributeSet}), true);
                    }

                    //close input dataset
                    client.closeDataSet(inputCrs);
                    openInput = null;
                }

                //add model to the dataset
                mergeDataSet.setModels(new Model[]{model}, true);

                //create and save the dataset descriptor
                DataSetDescription description = new DataSetDescription(mergePath);
                description.setCRS(outputCrs);
                description.setUserName("Merge Slopes");
                ResourceDescriptor.writeFile(mergePath, description, mergeDataSet.getModelDefinitions());
            }

            //close dataset
            client.closeDataSet(mergePath);
            openMerge = null;
            Message.print("SlopesManager", "Created merge slopes dataset : " + mergePath);
        }catch(Exception e){
            Message.printError("SlopesManager", e, "Error while creating merge slopes dataset.");
            closeQuietly(openInput);
            closeQuietly(openMerge);
        }
    }
}
