package com.torvibex.detection.detector.dataset;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObjects;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

/**
 * Annotated dataset manager is a set of function to create or add element in annotate dataSet.
 * A dataset is created with the given objects; when the dataset already exists,
 * this manager can add objects to it or delete objects from it.
 */
public final class AnnotatedDataSet {

    //------------------------------------------------------------------------//
    //  Orbit DataSet                                                         //
    //------------------------------------------------------------------------//

    /**
     * Type attribute value for objects stored in a dataset
     * of an Annotate dataset file.
     */
    public static final String TYPE_IMAGE        = "image";
    /**
     * Stored in the TYPE attribute and part of the match key, so changing a value stops matching
     * objects already written.
     */
    public static final String TYPE_POINTCLOUD   = "pointcloud";
    public static final String TYPE_SEGMENTATION = "segmentation";

    /**
     * The attribute name for image file name.
     */
    private static final String FILE_NAME_ATTRIBUTE = PhotoAttributes.FILE_NAME.getName();

    /**
     * The attribute name for camera name.
     */
    private static final String CAMERA_NAME_ATTRIBUTE = PhotoAttributes.CAMERA_NAME.getName();

    //------------------------------------------------------------------------//
    //  Functions to save or restore AnnotateImage DataSets                   //
    //------------------------------------------------------------------------//
    /**
     * Add the list of objects to the dataset.
     * 
     * @param client	The orbit client to use
     * @param file 		The file name to the dataset
     * @param newObjects	The list of objects to add to the dataset
     * @param userName	The user name of the dataset
     * @param monitor	The progress monitor
     */
    private static void addObjectsToDataSet(I_OrbitClient client, File file,
                            ArrayList<AnnotatedDataSetObject> newObjects, String userName,
                            ProgressMonitor monitor) {
        // Errors are printed and not rethrown, so the caller cannot tell whether the objects were
        // written.
        try {
            String fileDataSet = file.getPath();
            I_DataSet dataSet = client.openDataSet(fileDataSet);
            String crs = dataSet.getDataSetDescription().getCRS();
            // Model id 1 is the single model that writeDataSet creates.
            Model m1 = dataSet.getModel(1);
            ModelDefinition def = m1.getDefinition();
            // The getValues array is stored by position in this set. Its order must follow the
            // order the attributes are added in writeDataSet: file name, camera name, TYPE, USER,
            // CR_DATE, COUNT.
            AttributeSetDefinition attVtDef = def
                    .findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
            CoordinateModel coordM = def.getCoordinateModel();
            
            int numberOfObjects = newObjects.size();
            if (monitor != null)
                monitor.newTask("Add objects to " + userName, 0,
                        numberOfObjects);
            // Monitor positions are 1-based. For 3 objects they run 1, 2, 3 over the range 0..3.
            for (int i = 0; i < numberOfObjects; i++) {
                if (monitor != null) {
                    monitor.positionWithMessage(i + 1, "Add objects to "
                            + userName + " " + (i + 1) + "/" + numberOfObjects);
                }
                AnnotatedDataSetObject so = newObjects
                        .get(i);
                long objId = m1.getObjectCount() + 1;
                SpatialInformationObject newObj = new SpatialInformationObject(
                        objId, null, null);
                String[] objValues = so.getValues();
                newObj.addAttributeSet(AttributeSet.create(attVtDef, 0,
                        objValues, true));
                // The coordinate is requested in the dataset's CRS, not in the object's own.
                CRSCoordinate crsCoord = so.getCoordinate(crs);
                newObj.setSpatialObject(SpatialPoint.create(coordM,
                        crsCoord.getCoordinate()));
                m1.addNewObject(newObj, false);
            }
            // Save comes before close so the added objects are written.
            dataSet.save();
            client.closeDataSet(fileDataSet);
        } catch (Exception e) {
            Message.printError("AnnotatedDataSet", e,
                    "Error while add objects to new created dataset");
        }
    }
  
    /**
     * Add or delete objects from a existing dataset.
     * 
     * @param client	The orbit client to use
     * @param isAdd		If true then it's an add of objects else it's a delete of objects
     * @param file		The file name to the dataset
     * @param objects	The list of objects
     * @param userName	The user name of the dataset
     * @param monitor	The progress monitor 
     */
    private static void addOrDeleteObjects(I_OrbitClient client, boolean isAdd,
                                    File file, ArrayList<AnnotatedDataSetObject> objects,
                                    String userName, ProgressMonitor monitor) {
        try {
            String fileDataSet = file.getPath();
            I_DataSet dataSet = client.openDataSet(fileDataSet);
            String crs = dataSet.getDataSetDescription().getCRS();
            Model m1 = dataSet.getModel(1);
            ModelDefinition def = m1.getDefinition();
            AttributeSetDefinition attVtDef = def
                    .findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
            CoordinateModel coordM = def.getCoordinateModel();
            
            if(isAdd) {
                int numberOfObjects = objects.size();
                if (monitor != null)
                    monitor.newTask("Add objects to " + userName, 0,
                            numberOfObjects);
                for (int i = 0; i < numberOfObjects; i++) {
                    if (monitor != null) {
                        monitor.positionWithMessage(i + 1, "Add objects to "
                                + userName + " " + (i + 1) + "/" + numberOfObjects);
                    }
                    AnnotatedDataSetObject so = objects
                            .get(i);
                    // An object is identified by file name, camera name and TYPE together. Only an
                    // object matching all three is updated instead of duplicated.
                    AttributeRestriction att = new AttributeRestriction(def.getId());
                    att.add(new AttributeRestrictionItem(attVtDef.getName(),
                            FILE_NAME_ATTRIBUTE, new Object[] { so.getOrbitFileName() }, false));
                    att.add(new AttributeRestrictionItem(attVtDef.getName(),
                            CAMERA_NAME_ATTRIBUTE, new Object[] { so.getOrbitCameraName() }, false));
                    att.add(new AttributeRestrictionItem(attVtDef.getName(), "TYPE",
                            new Object[] { so.getType() }, false));
                    ObjectHolder[] ret = dataSet.findObjects(att);
                    if (ret.length == 0) {
                        // Using the highest id plus one keeps ids unique even when deletes have
                        // left gaps. For example, ids 1, 2 and 5 give a new id of 6.
                        long objId = m1.getMaxObjectId() + 1;
                        SpatialInformationObject newObj = new SpatialInformationObject(
                                objId, null, null);
                        String[] objValues = so.getValues();
                        newObj.addAttributeSet(AttributeSet.create(attVtDef, 0,
                                objValues, true));
                        CRSCoordinate crsCoord = so.getCoordinate(crs);
                        newObj.setSpatialObject(SpatialPoint.create(coordM,
                                crsCoord.getCoordinate()));
                        m1.addNewObject(newObj, false);
                    } else {
                        // For an existing match, USER and CR_DATE are overwritten and COUNT is
                        // added to. A key that matches several stored objects updates each one.
                        for (int j = 0; j < ret.length; j++) {
                            SpatialInformationObject spObj = m1.findObject(ret[j]
                                    .getObjectId());
                            AttributeSet objAtt = spObj.getAttributeSet(
                                    dataSet, def, attVtDef);
                            objAtt.setObject(attVtDef, attVtDef.indexOf("USER"), so.getUser());
                            objAtt.setObject(attVtDef, attVtDef.indexOf("CR_DATE"), so.getDate());
                            // COUNT is stored as text. It is turned into a string first ("null"
                            // when absent) and parsed with 0 as the default. For example, a stored
                            // "4" plus 3 items writes "7".
                            int count = Numbers.getInteger(
                            		"" + objAtt.getObject(spObj, attVtDef, "COUNT", null), 0);
                            count += so.getNumberOfItems();
                            objAtt.setObject(attVtDef, attVtDef.indexOf("COUNT"), "" + count);
                        }
                    }
                }
            } else {
                // DELETE
                // 1 - Search the list of items/object to remove
                ArrayList<Long> removeId = new ArrayList<Long>();
                // Ids are collected first and removed in one change, so the model is never altered
                // while it is being searched.
                int numberOfObjects = objects.size();
                if (monitor != null)
                    monitor.newTask("Delete objects from " + userName, 0,
                            numberOfObjects);
                // Input objects with no stored match add nothing and are skipped silently.
                for (int i = 0; i < numberOfObjects; i++) {
                    if (monitor != null) {
                        monitor.positionWithMessage(i + 1, "Delete objects from "
                                + userName + " " + (i + 1) + "/" + numberOfObjects);
                    }
                    AnnotatedDataSetObject so = objects
                            .get(i);
                    AttributeRestriction att = new AttributeRestriction(def.getId());
                    att.add(new AttributeRestrictionItem(attVtDef.getName(),
                            FILE_NAME_ATTRIBUTE, new Object[] { so.getOrbitFileName() }, false));
                    att.add(new AttributeRestrictionItem(attVtDef.getName(),
                            CAMERA_NAME_ATTRIBUTE, new Object[] { so.getOrbitCameraName() }, false));
                    att.add(new AttributeRestrictionItem(attVtDef.getName(),
                                    "TYPE", new Object[] { so.getType() }, false));
                    ObjectHolder[] ret = dataSet.findObjects(att);
                    for (int j = 0; j < ret.length; j++) {
                        removeId.add(ret[j].getObjectId());
                    }
                }
                //2 - Remove all objects in the remove list from the dataset
                if (removeId.size() > 0) {
                    // Copies the boxed ids into the primitive array that RemoveObjects takes.
                    long[] removeIds = new long[removeId.size()];
                    for (int i = 0; i < removeIds.length; i++)
                        removeIds[i] = removeId.get(i);
                    // The whole removal is applied as a single change list.
                    dataSet.change(DataSetChangeList.fromChange(new RemoveObjects(
                                    def.getId(), removeIds)), true);
                }
            }
            dataSet.save();
            client.closeDataSet(fileDataSet);
        } catch (Exception e) {
            // Errors are printed and not rethrown, like when adding.
            Message.printError("AnnotatedDataSet", e,
                    "Error while add or delete objects to existing dataset");
        }
    }
    
    /**
     * Write the annotated dataset to the file.
     * The dataset is created if the file does not exist.
     * 
     * @param isAdd		If true then it's an add of objects else it's a delete of objects
     * @param file		The file name to the dataset
     * @param objects	The list of objects
     * @param userName	The user name of the dataset
     * @param colorStyleFilename The xmlfile name for the style 
     * @param monitor	The progress monitor 
     */
    public static void writeDataSet(boolean isAdd, File file,
                            ArrayList<AnnotatedDataSetObject> objects,
                            String userName,
                            String colorStyleFilename,
                            ProgressMonitor monitor) {
        // Every failure, including a failure to open the client, is only printed.
        try {
            // open orbit client
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            
            // A missing file is created first. When isAdd is false, this leaves an empty dataset
            // and deletes nothing.
            if(!file.exists()) {
                // CREATE a dataSet
                // 1 - Get the CRS
                String crs = null;
                // Only the first object's CRS is used. An empty list falls back to "4326".
                if (objects.size() > 0) {
                	// Get the crs of the first object.
                    AnnotatedDataSetObject so = objects.get(0);
                    crs = so.getCRS();
                }

                String sld = colorStyleFilename;
                String cmtext = userName;
                try {
                    String fileDataSet = file.getPath();
                    I_DataSet dataSet = client.openDataSet(fileDataSet);

                    CoordinateModel coordModel = CoordinateModel.CM_3D;
                    // Model id 1 must match the getModel(1) calls used when adding or deleting.
                    ModelDefinition modelDef = new ModelDefinition(1, "Model",
                            coordModel, 1, 0);
                    AttributeSetDefinition attVtDef = new AttributeSetDefinition(
                            AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                            "Attributes");
                    // attribute type 8 is used for every attribute
                    AttributeDefinition att = new AttributeDefinition(FILE_NAME_ATTRIBUTE,null,8,null);
                    att.setUserName("FileName");
                    attVtDef.add(att);
                    att = new AttributeDefinition(CAMERA_NAME_ATTRIBUTE,null,8,null);
                    att.setUserName("CameraName");
                    attVtDef.add(att);
                    att = new AttributeDefinition("TYPE",null,8,null);
                    att.setUserName("Type");
                    attVtDef.add(att);
                    att = new AttributeDefinition("USER",null,8,null);
                    att.setUserName("User");
                    attVtDef.add(att);
                    att = new AttributeDefinition("CR_DATE",null,8,null);
                    att.setUserName("Created Date");
                    attVtDef.add(att);
                    att = new AttributeDefinition("COUNT",null,8,null);
                    att.setUserName("Count");
                    attVtDef.add(att);
                    modelDef.addAttributeSet(attVtDef);

                    Model model = Model.create(modelDef);
                    dataSet.setModels(new Model[] { model });

                    DataSetDescription descDataSet = new DataSetDescription(fileDataSet);
                    descDataSet.setUserName(cmtext);
                    if (crs != null)
                        descDataSet.setCRS(crs);
                    else
                        descDataSet.setCRS("4326");
                    // The descriptor is written next to the dataset, with the extension replaced
                    // by "ord".
                    ResourceDescriptor.writeFile(Files.replaceExtension(fileDataSet, "ord"), descDataSet, new ModelDefinition[] {modelDef});
                    DefaultLegends.setLegend(file, sld, true);

                    dataSet.save();
                    client.closeDataSet(fileDataSet);
                } catch (Exception e) {
                    // A failed creation is only printed, and the add step below still runs against
                    // the file.
                    Message.printError("AnnotatedDataSet", e, "Error while create annotated dataset");
                }
                // 2 Add the objects
                if (isAdd)
                    addObjectsToDataSet(client, file, objects, userName + " DataSet", monitor);
            } else {
                // For an existing file, adds go through key matching so counts are added up
                // instead of objects being duplicated.
                addOrDeleteObjects(client, isAdd, file, objects,
                        userName + " DataSet", monitor);
            }
            client.close();
        } catch (Exception e) {
            Message.printError("AnnotatedDataSet", e, "Error while write dataset");
        }
    }

    /**
     * Get the sum of number of items
     * @param objects	The list of objects, can be null
     * @return The sum of the number of items of all objects, 0 if the list is null
     */
    public static int getSumItems(ArrayList<AnnotatedDataSetObject> objects) {
        // Null gives 0. Elements themselves must not be null.
        if(objects==null)return 0;

        int ret = 0;
        for (int i = 0; i < objects.size(); i++) {
        	AnnotatedDataSetObject obj = objects.get(i);
            ret += obj.getNumberOfItems();
        }
        return ret;
    }
    
    /**
     * Get the center coordinate of the bounds of the source object
     * 
     * @param crs	The crs to use
     * @param sourceObject	The source object
     * 
     * @return The center coordinate of the bounds
     */
    public static CRSCoordinate getPhotoCoord(String crs,
            SpatialInformationObject sourceObject) {
        // Takes the center of the 3D bounds.
        Coord3dDouble upLeftCoord111 = sourceObject.getSpatialObjectBounds()
                .getCenter3D();
        // The given crs is paired with the center coordinates as they are. Nothing here converts
        // them.
        CRSCoordinate photoCoord111 = new CRSCoordinate(crs, upLeftCoord111);
        return photoCoord111;
    }
    

}
