package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Files;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.TreeMap;

/**
 * Helper class to manage asset spatial attributes and its binary file.
 * <p/>
 *
 */
public class AssetSpatialAttributesManager {


    //#{GEN}:start(AssetSpatialAttributesManager.AttributeDefinitions)

    /**
     * The attribute 'TYPE' definition.
     */
    private static final AttributeDefinition typeAttribute = new AttributeDefinition("TYPE", null, 8, null);

    //#{GEN}:end(AssetSpatialAttributesManager.AttributeDefinitions)


    /**
     * Deletes the current spatial attributes file.
     *
     * @param client        Asset inventory client. Can't be <code>null</code>.
     * @param fileToReplace File to replace. Can't be <code>null</code>.
     * @return <code>true</code> if it has been possible to delete the spatial attributes file;
     * ; otherwise <code>false</code>.
     */
    private static boolean deleteSpatialAttributesFile(AssetInventoryClient client, File fileToReplace) {
        // Stays false if any step throws, so true means every step ran, including when neither
        // file existed.
        boolean isDeleted = false;
        try {
            // The file is closed in the client's dataset list before it is deleted from disk.
            I_DataSet dataSet = client.getOrbitClient().findDataSet(fileToReplace.getPath());
            if (dataSet != null) {
                client.getOrbitClient().closeDataSet(fileToReplace.getPath());
            }
            if (fileToReplace.exists()) {
                FileSystem.deleteFile(fileToReplace.getPath());
            }
            // The descriptor that updateSpatialAttributes writes next to the data file has the
            // same base name with extension "ord", so it is removed too.
            File ordFile = new File(Files.replaceExtension(fileToReplace.getPath(), "ord"));
            if (ordFile.exists()) {
                FileSystem.deleteFile(ordFile.getPath());
            }
            isDeleted = true;
        } catch (Exception e) {
            Message.printError(AssetSpatialAttributesManager.class.getSimpleName(), e
                    , "Error while deleting spatial attributes file.");
        }
        return isDeleted;
    }

    /**
     * Creates a spatial information object based on the specified data.
     *
     * @param model      Model where the spatial information object will be. Can't be <code>null</code>.
     * @param spObject   Spatial object. Can't be <code>null</code>.
     * @param attributes Attributes.
     * @return The spatial information object that has been created; otherwise <code>null</code>.
     */
    private static SpatialInformationObject createSpatialInformationObject(Model model, SpatialObject spObject, String attributes) {
        // Every model built in updateSpatialAttributes shares the "Attributes" set, whose only
        // attribute is TYPE, so slot 0 of the value array holds the map key.
        AttributeSetDefinition sharedAttributeSetDefinition = model.getDefinition().findAttributeSet("Attributes");
        // The new id is one above the model's current maximum. Each object must therefore be added
        // to the model before the next one is created, or two objects get the same id.
        return SpatialInformationObject.create(model.getMaxObjectId() + 1
                , spObject
                , AttributeSet.create(sharedAttributeSetDefinition, 0, new Object[]{attributes}, true));
    }

    /**
     * Adds objects to the corresponding model.
     *
     * @param models           Models where to add the spatial objects. Can't be <code>null</code>.
     * @param spatialObjectMap Spatial objects map. Can't be <code>null</code>.
     * @param targetCrs        CRS in which the spatial objects must be stored. Can't be <code>null</code>.
     */
    private static void addObjectsToModels(Model[] models, TreeMap<String, Object> spatialObjectMap, String targetCrs) {
        // TreeMap iteration is in key order, so within each model ids are given out in ascending
        // key order. Each key becomes the object's TYPE value.
        for (String attribute : spatialObjectMap.keySet()) {
            // Null values are skipped, and so are values that are neither CRSCoordinate nor
            // CRSSpatialObject.
            Object singleObject = spatialObjectMap.getOrDefault(attribute, null);
            if (singleObject != null) {
                if (singleObject instanceof CRSCoordinate) {
                    CRSCoordinate spPoint = (CRSCoordinate) singleObject;
                    // Points are transformed as coordinates and always stored as 3D points in
                    // models[0].
                    CRSCoordinate targetSpPoint = spPoint.transformTo(targetCrs);
                    SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, targetSpPoint.getCoordinate());
                    Model model = models[0];
                    SpatialInformationObject spatialInformationObject = createSpatialInformationObject(model, sp, attribute);
                    model.addNewObject(spatialInformationObject, true);
                } else if (singleObject instanceof CRSSpatialObject) {
                    CRSSpatialObject spObject = (CRSSpatialObject) singleObject;
                    SpatialObject objectExtracted = spObject.getObject();
                    // The geometry type is checked before the transform, and the cast is made
                    // after it. If the transform changed the type, the cast would throw
                    // ClassCastException. Spatial objects other than lines and areas are dropped.
                    if (objectExtracted instanceof SpatialLine) {
                        CRSSpatialObject targetCrsSportObject = spObject.transformTo(targetCrs);
                        objectExtracted = targetCrsSportObject.getObject();
                        SpatialLine sa = (SpatialLine) objectExtracted;
                        // Index 1 must stay the line model and index 2 the area model, as built in
                        // updateSpatialAttributes.
                        Model model = models[1];
                        SpatialInformationObject spatialInformationObject = createSpatialInformationObject(model, sa, attribute);
                        model.addNewObject(spatialInformationObject, true);
                    } else if (objectExtracted instanceof SpatialArea) {
                        CRSSpatialObject targetCrsSportObject = spObject.transformTo(targetCrs);
                        objectExtracted = targetCrsSportObject.getObject();
                        SpatialArea sa = (SpatialArea) objectExtracted;
                        Model model = models[2];
                        SpatialInformationObject spatialInformationObject = createSpatialInformationObject(model, sa, attribute);
                        model.addNewObject(spatialInformationObject, true);
                    }
                }
            }
        }
    }//addObjectsToModels

    /**
     * Updates the spatial attributes file.
     *
     * @param client            Asset inventory client. Can't be <code>null</code>.
     * @param assetDataIdParent Asset data id parent directory that contains the asset data id to update the spatial
     *                          attributes. Can't be <code>null</code>.
     * @param assetObjectId     Asset object id.
     * @param objectCrsName     CRS name of the edition generated object. Can be <code>null</code>.
     * @param spatialObjectMap  Spatial objects map. Can be <code>null</code>.
     */
    public static void updateSpatialAttributes(final AssetInventoryClient client, File assetDataIdParent, long assetObjectId,
                                               String objectCrsName, TreeMap<String, Object> spatialObjectMap) {
        // Failures are only logged. Nothing is thrown to the caller.
        try {
            // A null file returns before anything is deleted, so the old file is kept.
            File spatialAttributesFile = AssetUtils.getSpatialAttributesFile(assetDataIdParent, assetObjectId);
            if (spatialAttributesFile == null) {
                Message.printError(AssetSpatialAttributesManager.class.getSimpleName(), "Can't get spatial attributes file!");
                return;
            }
            
            //1. Always delete spatial attributes file!
            deleteSpatialAttributesFile(client, spatialAttributesFile);

            //2. Nothing more to do without spatial attributes
            if (spatialObjectMap == null || spatialObjectMap.size() == 0) {
                // A null or empty map leaves no spatial attributes file at all, because the old
                // one was already deleted.
                Message.print(AssetSpatialAttributesManager.class.getSimpleName(), "No spatial attributes to add");
                return;
            }

            String targetCrs = null;
            if (objectCrsName != null) {
                // A name that getResourceCRS cannot resolve also yields null and falls through to
                // the default below.
                objectCrsName = DataSetCRS.getResourceCRS(objectCrsName);
            }
            if (objectCrsName == null) {
                objectCrsName = "4326";//Give a default CRS SRID (EPSG 4326)
            }
            targetCrs = objectCrsName;
            final TreeMap<String, Object> finalMapObjects = spatialObjectMap;
            final File finalSpFile = spatialAttributesFile;
            I_OrbitClient orbitClient = null;
            try {
                Message.print(AssetSpatialAttributesManager.class.getSimpleName(), "Add spatial attributes to dataset");

                // This is a separate client from client.getOrbitClient(), which was used above to
                // close the old dataset.
                orbitClient = OrbitClientFactory.create();
                orbitClient.open();

                //Create spatial attributes file
                I_DataSet dataSet = orbitClient.openDataSet(finalSpFile.getAbsolutePath());

                //Create the model (where to store the spatial attributes)
                //1. Shared Attribute set definition
                AttributeSetDefinition sharedAttributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID
                        , "Attributes");
                // The same definition instance goes into all three models, so each model can look
                // up "Attributes" by name.
                sharedAttributeSetDefinition.add(typeAttribute);
                //2. Model definition Point
                Model[] models = new Model[3];
                // All three models share the name "Model" and are told apart by id (1, 2, 3) and
                // user name.
                ModelDefinition mdPoint = ModelDefinition.create(1, "Model"
                        , CoordinateModel.CM_3D, 1, 0
                        , new AttributeSetDefinition[]{sharedAttributeSetDefinition});
                mdPoint.setUserName("Model Point");
                // Index 0 is points, 1 is lines and 2 is areas. addObjectsToModels depends on this
                // order.
                models[0] = Model.create(mdPoint);
                //3. Model definition Line
                ModelDefinition mdLine = ModelDefinition.create(2, "Model"
                        , CoordinateModel.CM_3D, 5, 1
                        , new AttributeSetDefinition[]{sharedAttributeSetDefinition});
                mdLine.setUserName("Model Line");
                models[1] = Model.create(mdLine);
                //4. Model definition Area
                ModelDefinition mdArea = ModelDefinition.create(3, "Model"
                        , CoordinateModel.CM_3D, 6, 2
                        , new AttributeSetDefinition[]{sharedAttributeSetDefinition});
                mdArea.setUserName("Model Area");
                models[2] = Model.create(mdArea);

                // The models are filled before setModels so the dataset is saved with all objects.
                addObjectsToModels(models, finalMapObjects, targetCrs);

                dataSet.setModels(models);
                dataSet.save();

                //Create ORD file
                String pathCopyOrdFile = Files.replaceExtension(finalSpFile.getPath(), "ord");
                // The ORD records the target CRS, which matches the coordinates just transformed
                // into it.
                DataSetDescription newDs = new DataSetDescription(finalSpFile.getPath());
                newDs.setCRS(targetCrs);
                // It uses the model definitions as set on the saved dataset.
                ResourceDescriptor.writeFile(pathCopyOrdFile, newDs, dataSet.getModelDefinitions());

                //Close orbit client
                orbitClient.close();
            } catch (Exception e) {
                Message.printError(AssetSpatialAttributesManager.class.getSimpleName(), e
                        , "Error while adding spatial attributes to dataset.");
                if (orbitClient != null) {
                    try {
                        orbitClient.close();
                    } catch (Exception closeError) {
                        Message.printError(AssetSpatialAttributesManager.class.getSimpleName(), closeError
                                , "Error while closing orbit client.");
                    }
                }
                return;
            }
        } catch (Exception e) {
            Message.printError(AssetSpatialAttributesManager.class.getSimpleName(), e, "Error while updating spatial attributes");
        }
    }//updateSpatialAttributes

}
