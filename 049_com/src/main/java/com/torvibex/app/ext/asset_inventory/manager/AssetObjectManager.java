/*
 * Connects measurement objects to asset datasets. The lookup-based methods take a dataset name,
 * resolve its model and attribute set definitions through AssetControls, and then find, select,
 * add, update or remove one point, line or area feature identified by the value of its object-id
 * attribute. Adding transforms the measured geometry into the dataset CRS, drops z when the model
 * lacks it, and inserts the feature. It then writes the id attribute before recomputing
 * attribute-function and memorize values, because those steps find the feature by that attribute.
 * Edits run with the client's ignore-selecting-objects flag raised, and the flag is cleared again
 * even on exceptions.
 */
package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.orbit.objects.AreaOperations;
import com.torvibex.app.ext.orbit.objects.LineOperations;
import com.torvibex.app.ext.orbit.objects.PointOperations;
import com.torvibex.detection.detector.function.DetectorAttributeFunction;
import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.CopyToFeature;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunctionLibrary;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Has no fields, and every method is static and takes the client as a parameter. The methods that
 * need a dataset look it up by name on each call, so no dataset, model or definition is cached
 * between calls.
 */
public class AssetObjectManager {

    /**
     * Get the list of measure objects for copying into the given dataset.
     */
    public static ArrayList<MeasureObject> getMeasureObjects(AssetInventoryClient client,
                                                             MeasureManager measure_manager, String dataset_name, String object_id_attribute, MeasureObject source_object, MeasureObject target_object){
        // A null name returns null before the client is touched. Every later failure also returns
        // null: no dataset, no CRS, no model definition, or an exception. A null result therefore
        // doesn't tell the caller which step failed.
        if(dataset_name == null){
            return null;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return null;
            }
            String dataset_crs;
            // The dataset's CRS string is what CopyToFeature receives, so a dataset without a CRS
            // can't produce measure objects here.
            dataset_crs = dataset.getDataSetDescription().getCRS();
            if(dataset_crs == null){
                return null;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return null;
            }
            // Delegates to CopyToFeature with the target's CRS and model definition, plus the id
            // attribute name and both measure objects. This method adds only the lookups and the
            // error handling around that call.
            return CopyToFeature.getMeasureObjects(measure_manager, dataset_crs, model_definition, object_id_attribute, source_object, target_object);
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while getting measure objects.");
            return null;
        }
    }

    /**
     * Clears the point cloud selection information "sidebar", if one of the files is its saved selection file.
     */
    public static void checkIfPointCloudSelectionMustBeClearedInSidebar(AssetInventoryClient client, File[] files){
        try{
            // A null or empty array returns at once without reaching the viewing manager.
            if(files == null || files.length <= 0){
                return;
            }
            boolean clear = false;
            ViewingManager vm;
            vm = client.getDesktop().getViewingManager();
            File file;
            // Compares each file path with the viewing manager's saved point cloud selection file
            // and stops at the first match. Several matching files still lead to a single clear.
            for(int i=0; i<files.length; i++){
                file = files[i];
                if(vm.sameSavePointCloudSelectionFile(file.getPath())){
                    clear = true;
                    break;
                }
            }
            if(clear){
                Message.print("AssetObjectManager", "Clear point cloud selection sidebar!");
                // Clearing is done by running the application action
                // "changePointCloudSelectionPanel" with an empty argument array. When no file
                // matches, no action runs.
                client.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
            }
        }catch(Exception e){
            // Exceptions are only logged, including the one a null array entry raises at getPath,
            // so callers never see a failure from this check.
            Message.printError("AssetObjectManager", e, "Errow while checking opened point cloud selection file");
        }
    }

    /**
     * Update an asset object with measure-object-information (snapshots, point cloud selection files
     * and spatial attributes), optionally select it and refresh the inspector.
     */
    public static void updateAssetObject(AssetInventoryClient client,
                                         File asset_directory,
                                         String asset_dataset_name,
                                         String object_id_attribute,
                                         long asset_object_id,
                                         boolean overwrite_selection_files,
                                         MeasureObject measure_object,
                                         boolean add_snapshots_to_spatial_attributes,
                                         boolean select_current_object_after_adding,
                                         boolean refresh_inspector){
        // check for new snapshot files and add these files
        AssetSnapshotManager.addMeasureSnapshots(client, asset_directory, asset_object_id, overwrite_selection_files, add_snapshots_to_spatial_attributes);
        // check for new point cloud selection files and add these files
        AssetPointCloudManager.addSourceSelectionFiles(client, asset_directory, asset_object_id, overwrite_selection_files, measure_object.getSelectionFiles());
        // check for possible added spatial attributes and copy them to asset resource.
        AssetSpatialAttributesManager.updateSpatialAttributes(client, asset_directory, asset_object_id, asset_dataset_name, measure_object.getSpatialAttributes());
        // The three manager calls above always run, in that order, and none of them is inside a
        // try block. An exception from any of them propagates to the caller and skips the
        // selection and inspector steps. measure_object must be non-null, because the second and
        // third calls read from it.
        if(select_current_object_after_adding){
            // Selection goes through selectObject, which ignores negative ids and returns before
            // replacing the selection when no feature matches.
            selectObject(client, asset_dataset_name, object_id_attribute, asset_object_id);
        }
        if(refresh_inspector){
            // The inspector refresh runs last, after any selection change made just above.
            client.getInspectorTab().setTabPanelsAfterAddingObject();
        }
    }

    /**
     * Finds the feature whose object-id attribute equals asset_object_id, choosing the point, area
     * or line operations class from the model's spatial type. The result is wrapped together with
     * the dataset and model definition. Returns null when the type is none of the three or no
     * feature matches, and lookup errors propagate. The search goes by attribute value, not by
     * internal dataset id, so the id attribute must already hold the value.
     */
    private static ObjectWrapper findObjectWrapper(I_DataSet dataset, ModelDefinition model_definition, AttributeSetDefinition attribute_set_definition, String object_id_attribute, long asset_object_id)throws Exception{
        ObjectWrapper object_wrapper;
        int spatial_type;
        SpatialInformationObject object;
        spatial_type = model_definition.getSpatialObjectType();
        // spatial object types: 1 = point, 6 = area, 5 = line
        if(spatial_type == 1){
            // The key is given as parallel arrays: the key attribute names built from
            // object_id_attribute, and a one-element value array holding the id boxed as a Long.
            // The area and line branches below build the same key.
            object = PointOperations.findObject(dataset, model_definition.getId(), attribute_set_definition.getName(), AssetControls.getKeyAttributes(object_id_attribute), new Object[]{asset_object_id});
            if(object == null){
                return null;
            }
            object_wrapper = new ObjectWrapper(dataset, model_definition, object);
            return object_wrapper;
        }else if(spatial_type == 6){
            object = AreaOperations.findObject(dataset, model_definition.getId(), attribute_set_definition.getName(), AssetControls.getKeyAttributes(object_id_attribute), new Object[]{asset_object_id});
            if(object == null){
                return null;
            }
            object_wrapper = new ObjectWrapper(dataset, model_definition, object);
            return object_wrapper;
        }else if(spatial_type == 5){
            object = LineOperations.findObject(dataset, model_definition.getId(), attribute_set_definition.getName(), AssetControls.getKeyAttributes(object_id_attribute), new Object[]{asset_object_id});
            if(object == null){
                return null;
            }
            object_wrapper = new ObjectWrapper(dataset, model_definition, object);
            return object_wrapper;
        }else{
            // Any other spatial type is treated exactly like a feature that wasn't found.
            return null;
        }
    }

    /**
     * Writes asset_object_id into the object_id_attribute column of a freshly added feature. The
     * feature is fetched by its internal dataset id through getObjects rather than through
     * findObjectWrapper, because findObjectWrapper searches on the very attribute still being
     * filled in. When nothing is returned, the method exits without writing or logging.
     */
    private static void setObjectIdAttribute(AssetInventoryClient client, I_DataSet dataset, ModelDefinition model_definition, AttributeSetDefinition attribute_set_definition, String object_id_attribute, long asset_object_id)throws Exception{
        // object id attribute is not set for database resources.
        if(AssetControls.isDatabaseResource(dataset.getDataSetName())){
            return;
        }

        // find object by ObjectId
        SpatialInformationObject object;
        ObjectWrapper object_wrapper;
        SpatialInformationObject[] objects;
        // These locals only alias the parameters. The getObjects call passes a one-element id
        // array and null as its third argument, and only the first returned object is used.
        long asset_object_id_current = asset_object_id;
        ModelDefinition model_definition_current = model_definition;
        objects = dataset.getObjects(model_definition_current.getId(), new long[]{asset_object_id_current}, null);
        object_wrapper = null;
        if(objects != null && objects.length != 0){
            object = objects[0];
            object_wrapper = new ObjectWrapper(dataset, model_definition_current, object);
        }
        if(object_wrapper == null){
            return;
        }

        Message.print("AssetObjectManager","Update attribute " + object_id_attribute + " : " + asset_object_id);
        // change object id attribute
        Transaction transaction;
        UpdateObject update_object;
        SpatialInformationObject updated_object;
        // The transaction is opened over just this one wrapper, and the loop still handles every
        // entry its update list returns.
        ObjectWrapper[] object_wrapper_list = new ObjectWrapper[1];
        object_wrapper_list[0] = object_wrapper;
        transaction = new Transaction(client.getDataSetEditor(),"Change "+object_id_attribute,object_wrapper_list);
        UpdateList uc = transaction.getUpdateList();
        for(int idx=0; idx<uc.size(); idx++){
            update_object = uc.get(idx);
            updated_object = update_object.getUpdateableObject();
            // The value goes into attribute set 0, at the column index of object_id_attribute. It
            // is converted from the id's decimal string by Numbers.getInteger with 0 as its second
            // argument; for id 1234 the string "1234" is converted.
            updated_object.getAttributeSetAt(0).setObject(attribute_set_definition,attribute_set_definition.indexOf(object_id_attribute),Numbers.getInteger(""+asset_object_id, 0));
            // Each update object is marked with setUpdated before the single commit that follows
            // the loop.
            update_object.setUpdated();
        }
        transaction.commit();
    }

    /**
     * Recomputes the values of attribute columns defined by a function expression and writes only
     * the ones that differ from what the stored feature holds. It finds the feature by its id
     * attribute, scans every attribute definition, collects changed name and value pairs, and
     * writes them all in one transaction. attribute_value_map supplies detector results. Measure
     * values are computed from the function type, column definition and CRS, and generic values
     * from the stored feature.
     */
    private static void updateAttributeFunctions(AssetInventoryClient client, I_DataSet dataset, ModelDefinition model_definition, AttributeSetDefinition attribute_set_definition, String object_id_attribute, long asset_object_id, LinkedHashMap<String, String> attribute_value_map)throws Exception{

        Message.print("AssetObjectManager","Checking for updates of attribute-function values with asset object id : "+asset_object_id);

        // The lookup is by attribute value, which is why the add methods call setObjectIdAttribute
        // first. If no feature matches, the method returns without any change.
        ObjectWrapper object_wrapper = findObjectWrapper(dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);
        if(object_wrapper == null){
            return;
        }

        // update attribute functions (measure, detector and orbit-generic)
        Message.print("AssetObjectManager","Update attribute functions (measure,detector and generic)");

        // Gather attribute functions and recalculate function value
        SpatialInformationObject object = object_wrapper.getObject();

        // names and values are parallel lists: the entry at index i of values is the new value for
        // the column named at index i of names.
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Object> values = new ArrayList<Object>();
        // Fresh function libraries are built on each call. They are used only to test whether a
        // function name belongs to them and to create that function.
        MeasureAttributeFunctionLibrary measure_function_library = new MeasureAttributeFunctionLibrary();
        DetectorAttributeFunctionLibrary detector_function_library = new DetectorAttributeFunctionLibrary();

        AttributeDefinition attr_definition;
        AttributeSet attr_set_value;
        String attr_name;
        String function_name;
        String attr_name_value;
        Object attr_value;
        MeasureAttributeFunction measure_function;
        DetectorAttributeFunction detector_function;
        Expression function_value;

        int indexof = -1;
        // Worked case for a set with four columns. A has no expression and B calls a function with
        // arguments, so both are skipped. C uses a measure function whose value 12.5 equals the
        // stored 12.5, so it is dropped. D uses a generic function whose value differs from the
        // stored one, so names becomes [D] and one transaction writes D alone.
        for(int idx_ad=0; idx_ad<attribute_set_definition.size(); idx_ad++){

            attr_definition = attribute_set_definition.get(idx_ad);
            attr_name = attr_definition.getName();
            function_value = attr_definition.getParsedExpression();
            // Only columns whose parsed expression is a function call with no arguments take part.
            // A column without an expression, or with arguments, keeps its stored value untouched.
            if(function_value == null){
                continue;
            }else if(function_value.getArguments().length > 0){
                continue;
            }
            // The function name selects the branch. The measure library is tried first, then the
            // detector library, and anything neither creates is evaluated as a generic expression.
            // A name known to both libraries is therefore handled as a measure function.
            function_name = function_value.getFunction().getName();


            // A non-null result from createFunction is the membership test, and the cast relies on
            // the measure library returning measure functions.
            if((measure_function = (MeasureAttributeFunction)measure_function_library.createFunction(function_name)) != null){


                // The stored value is read from the feature. The new value is computed from the
                // function's type, the column definition and the dataset's CRS, not from the
                // feature itself.
                Object attr_value_in_file = object.getAttribute(model_definition,attribute_set_definition.getName(),attr_name);
                Object attr_value_in_ui = MeasureAttributeFunctionLibrary.getColumnValue(measure_function.getType(), attr_definition, dataset.getDataSetDescription().getCRS());

                Message.print("AssetObjectManager","Found measure function '"+function_name+"' :");
                Message.print("AssetObjectManager","Function value "+attr_value_in_ui+" ("+attr_value_in_ui.getClass().getName()+")");
                if(attr_value_in_file != null){
                    Message.print("AssetObjectManager","Old attribute value "+attr_value_in_file+" ("+attr_value_in_file.getClass().getName()+")");
                }
                // compare returning 0 means equal, so unchanged values are never rewritten; only
                // differences enter the two lists.
                if(AttributeValue.compare(attr_value_in_ui,attr_value_in_file) == 0){
                    Message.print("AssetObjectManager","Same value");
                }else{
                    Message.print("AssetObjectManager","Different value");
                    names.add(attr_name);
                    values.add(attr_value_in_ui);
                }

            }else if((detector_function = (DetectorAttributeFunction)detector_function_library.createFunction(function_name)) != null){

                // Detector values come from attribute_value_map, which the add and update methods
                // fill with the measure object's attributes. They are looked up for this column by
                // DetectorAttributeFunctionLibrary.getColumnValue.
                Object attr_value_in_file = object.getAttribute(model_definition,attribute_set_definition.getName(),attr_name);

                // get detector result values and check them if they have changed !
                Object attr_value_in_ui = DetectorAttributeFunctionLibrary.getColumnValue(attr_definition, attribute_value_map);

                Message.print("AssetObjectManager","Found detector function '"+function_name+"' :");
                Message.print("AssetObjectManager","Function value "+attr_value_in_ui+" ("+attr_value_in_ui.getClass().getName()+")");
                if(attr_value_in_file != null){
                    Message.print("AssetObjectManager","Old attribute value "+attr_value_in_file+" ("+attr_value_in_file.getClass().getName()+")");
                }
                if(AttributeValue.compare(attr_value_in_ui,attr_value_in_file) == 0){
                    Message.print("AssetObjectManager","Same value");
                }else{
                    Message.print("AssetObjectManager","Different value");
                    names.add(attr_name);
                    values.add(attr_value_in_ui);
                }

            }else{
                // check if orbit-generic function value is not up-to-date.
                if(object.getAttributeSetCount() > 0){
                    // The generic branch runs only when the feature has at least one attribute
                    // set, because the expression is evaluated against set 0 and this column's
                    // index. The first element of the result is the value; a null or empty result
                    // leaves it null.
                    Object attr_value_in_file = object.getAttribute(model_definition,attribute_set_definition.getName(),attr_name);
                    Object function_value_evaluated = null;
                    Object[] function_values = function_value.evaluateAttribute(model_definition, object, attribute_set_definition, object.getAttributeSetAt(0), attr_definition, attribute_set_definition.indexOf(attr_name));
                    if(function_values != null && function_values.length > 0){
                        function_value_evaluated = function_values[0];
                    }
                    Message.print("AssetObjectManager","Found generic function '"+function_name+"' :");
                    Message.print("AssetObjectManager","Function value "+function_value_evaluated+" ("+(function_value_evaluated != null ? function_value_evaluated.getClass().getName() : "null")+")");
                    if(attr_value_in_file != null){
                        Message.print("AssetObjectManager","Old attribute value "+attr_value_in_file+" ("+attr_value_in_file.getClass().getName()+")");
                    }
                    // A value that doesn't fit the column type is first converted to that type, so
                    // the comparison and the stored value both use the column's type. A compatible
                    // value passes unchanged.
                    if(attr_definition.isTypeCompatible(function_value_evaluated)){
                    }else{
                        function_value_evaluated = AttributeValue.convert(function_value_evaluated, attr_definition.getType(), null);
                    }
                    if(AttributeValue.compare(function_value_evaluated,attr_value_in_file) == 0){
                        Message.print("AssetObjectManager","Same value");
                    }else{
                        Message.print("AssetObjectManager","Different value");
                        names.add(attr_name);
                        values.add(function_value_evaluated);
                    }
                }
            }
        }// Recalculate function value

        Message.print("AssetObjectManager","Updating "+names.size()+" attribute values");
        // With no differences no transaction is opened, so the dataset editor sees no change at
        // all.
        if(names.size() == 0){
            return;
        }

        // write changed attribute function values
        Transaction transaction;
        UpdateObject update_object;
        SpatialInformationObject updated_object;
        ObjectWrapper[] object_wrapper_list = new ObjectWrapper[1];
        object_wrapper_list[0] = object_wrapper;
        // All collected values go into one transaction labelled "Change Attribute Functions" over
        // the single found wrapper.
        transaction = new Transaction(client.getDataSetEditor(),"Change Attribute Functions",object_wrapper_list);
        UpdateList uc = transaction.getUpdateList();
        for(int idx=0; idx<uc.size(); idx++){
            update_object = uc.get(idx);
            updated_object = update_object.getUpdateableObject();
            // Update objects without attribute sets are skipped and not marked as updated.
            if(updated_object.getAttributeSetCount() == 0){
                continue;
            }
            attr_set_value = updated_object.getAttributeSetAt(0);
            for(int idx_ue=0; idx_ue<names.size(); idx_ue++){
                attr_name_value = names.get(idx_ue);
                // Each name is resolved to its column index again. A name that doesn't resolve
                // (index below 0) is skipped, while the other names are still written.
                indexof = attribute_set_definition.indexOf(attr_name_value);
                if(indexof >= 0){
                    attr_value = values.get(idx_ue);
                    Message.print("AssetObjectManager","Update attribute with name '"+attr_name_value+"' and value '"+attr_value+"'");
                    attr_set_value.setObject(attribute_set_definition,indexof,attr_value);
                }
            }
            update_object.setUpdated();
        }
        transaction.commit();
    }

    /**
     * Applies the viewport's memorize functions to a newly added feature by handing its wrapper to
     * EditACFunctionGroup.customize. Nothing happens when the viewport function manager reports
     * that paste-to-new isn't possible, or when no feature has the id in its id attribute.
     */
    private static void updateMemorizeFunctions(AssetInventoryClient client, I_DataSet dataset, ModelDefinition model_definition, AttributeSetDefinition attribute_set_definition, String object_id_attribute, long asset_object_id)throws Exception{

        ViewportFunctionManager vfm = client.getDataSetEditor().getUIManager().getViewportFunctionManager();
        // The possibility check comes before the feature lookup, so no search is made when it
        // fails.
        if(!EditACFunctionGroup.isPasteToNewPossible(vfm)){
            return;
        }

        Message.print("AssetObjectManager","Checking for updates of memorize-function values with asset object id : "+asset_object_id);

        ObjectWrapper object_wrapper = findObjectWrapper(dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);
        if(object_wrapper == null){
            return;
        }
        EditACFunctionGroup.customize(vfm, object_wrapper);

    }

    /**
     * Builds a new path in the given coordinate model whose parts hold only the x and y of the
     * input coordinates. Each part keeps its coordinate count and closed flag. For example, a
     * closed part (1,2,3), (4,5,6), (7,8,9) becomes a closed part (1,2), (4,5), (7,8).
     */
    private static SPath toCoord2dPath(CoordinateModel coordinate_model, SPath sp){
        SPath sp_out;
        sp_out = new SPath(coordinate_model);

        SPart sp_in;
        Coordinate[] coordinate_list;
        Coordinate coordinate;
        Coord2dDouble coord2d;
        for(int idx=0; idx<sp.getPartCount(); idx++){
            sp_in = sp.getPart(idx);
            coordinate_list = sp_in.listCoordinates();
            Coordinate[] coordinate_list_new = new Coordinate[coordinate_list.length];
            for(int idx_c=0; idx_c<coordinate_list.length; idx_c++){
                coordinate = coordinate_list[idx_c];
                coord2d = new Coord2dDouble(coordinate.getX(), coordinate.getY());
                coordinate_list_new[idx_c] = coord2d;
            }
            sp_in = SPart.fromCoordinates(coordinate_list_new, sp_in.isClosed());
            sp_out.addPart(sp_in);
        }
        return sp_out;
    }

    /**
     * Resource-based variant: a null resource returns null. Otherwise the lookup uses the
     * resource's dataset name and object-id attribute name, and any exception is logged and
     * returns null.
     */
    public static ObjectWrapper findObject(AssetInventoryClient client, AssetResource asset_resource, long asset_object_id){
        if(asset_resource == null){
            return null;
        }
        try{
            return findObject(client, asset_resource.getDataSetName(), asset_resource.getObjectIdAttributeName(), asset_object_id);
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while finding object.");
            return null;
        }
    }

    /**
     * Resolves the dataset, model definition and attribute set definition, then finds the feature
     * by its id attribute. Any missing piece or exception returns null. Unlike selectObject it
     * doesn't reject negative ids, and it never changes the selection.
     */
    public static ObjectWrapper findObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, long asset_object_id){
        if(dataset_name == null || object_id_attribute == null){
            return null;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return null;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return null;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return null;
            }

            ObjectWrapper object_wrapper = findObjectWrapper(dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);
            if(object_wrapper == null){
                return null;
            }
            return object_wrapper;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while finding object.");
            return null;
        }
    }

    /**
     * Empties the client's selected object list; no dataset is consulted.
     */
    public static void deselectObject(AssetInventoryClient client){
        client.getSelectedObjectList().clear();
    }

    /**
     * Resource-based variant: a null resource returns null without touching the selection.
     */
    public static ObjectWrapper selectObject(AssetInventoryClient client, AssetResource asset_resource, long asset_object_id){
        if(asset_resource == null){
            return null;
        }
        return selectObject(client, asset_resource.getDataSetName(), asset_resource.getObjectIdAttributeName(), asset_object_id);
    }

    /**
     * Selects the feature whose id attribute equals asset_object_id, making it the only entry in
     * the client's selected object list, and returns the wrapper that is active afterwards. Null
     * is returned, with the selection unchanged, for null names, a negative id, any failed lookup,
     * or an exception.
     */
    public static ObjectWrapper selectObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, long asset_object_id){
        // Negative ids are rejected here, so the -1 that the add methods return on failure never
        // selects anything. An id of 0 passes this check.
        if(dataset_name == null || object_id_attribute == null || asset_object_id < 0){
            return null;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return null;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return null;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return null;
            }

            ObjectWrapper object_wrapper = findObjectWrapper(dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);
            if(object_wrapper == null){
                return null;
            }
            ObjectWrapper active_object;
            active_object = client.getSelectedObjectList().getActiveObject();
            // When the active object already is this feature, the selection list is not replaced.
            // Instead client.doSelectAssetObject is called, and the existing active wrapper is
            // returned rather than the newly found one.
            if(active_object != null && active_object.same(object_wrapper)){
                Message.print("AssetObjectManager", "Asset wrapper already active in selected ObjectList");
                client.doSelectAssetObject();
                return active_object;
            }
            ObjectWrapper[] object_wrapper_list = new ObjectWrapper[1];
            object_wrapper_list[0] = object_wrapper;
            // Otherwise the whole selection is replaced by a one-element array holding the found
            // wrapper.
            client.getSelectedObjectList().replace(object_wrapper_list);
            return object_wrapper;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while selecting object.");
            return null;
        }
    }
    /**
     * Returns the center of the feature's 3D bounds, tagged with the dataset's CRS. Any exception,
     * including one from a null wrapper, is logged and turns into null.
     */
    public static CRSCoordinate getCenterPosition(ObjectWrapper object_wrapper){
        try{
            I_DataSet dataset;
            dataset = object_wrapper.getDataSet();
            String dataset_crs;
            dataset_crs = dataset.getDataSetDescription().getCRS();

            SpatialInformationObject object = object_wrapper.getObject();
            SpatialBounds bounds;
            Coord3dDouble center;
            bounds = object.getSpatialObjectBounds();
            center = bounds.getCenter3D();

            CRSCoordinate crs_coordinate;
            crs_coordinate = new CRSCoordinate(dataset_crs,center);
            return crs_coordinate;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Errow while getting center position.");
            return null;
        }
    }

    /**
     * Chooses a representative position in dataset_crs. A point gives its first coordinate; a line
     * or area gives the center of its 3D bounds; any other spatial object gives null. There is no
     * try block here, so exceptions reach the caller.
     */
    public static CRSCoordinate getPosition(String dataset_crs, SpatialInformationObject object){
        SpatialObject spatial_object = object.getSpatialObject();
        if(spatial_object instanceof SpatialPoint){
            SpatialPoint sp = (SpatialPoint)spatial_object;
            Coordinate coordinate;
            coordinate = sp.getCoordinate(0);
            return new CRSCoordinate(dataset_crs,coordinate);
        }else if(spatial_object instanceof SpatialLine){
            SpatialLine sl = (SpatialLine)spatial_object;
            SpatialBounds sb;
            sb = sl.getBounds();
            return new CRSCoordinate(dataset_crs,sb.getCenter3D());
        }else if(spatial_object instanceof SpatialArea){
            SpatialArea sa = (SpatialArea)spatial_object;
            SpatialBounds sb;
            sb = sa.getBounds();
            return new CRSCoordinate(dataset_crs,sb.getCenter3D());
        }else{
            return null;
        }
    }

    /**
     * Deletes the feature whose id attribute equals asset_object_id, using the point, area or line
     * operations class chosen by the model's spatial type. It returns true once that call returns
     * without throwing, which doesn't by itself show that a feature matched. Unknown types, failed
     * lookups and exceptions return false.
     */
    public static boolean removeObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, long asset_object_id){
        if(dataset_name == null || object_id_attribute == null){
            return false;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return false;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return false;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return false;
            }
            int spatial_type;
            spatial_type = model_definition.getSpatialObjectType();
            // spatial object types: 1 = point, 6 = area, 5 = line
            if(spatial_type == 1){
                // The ignore-selecting-objects flag is raised only for the duration of the remove
                // call. The catch block clears it too, so an exception from the remove doesn't
                // leave it set.
                client.setParameterIgnoreSelectingObjects(true);
                PointOperations.removeObject(dataset, model_definition.getId(), attribute_set_definition.getName(), AssetControls.getKeyAttributes(object_id_attribute), new Object[]{asset_object_id});
                client.setParameterIgnoreSelectingObjects(false);
                return true;
            }else if(spatial_type == 6){
                client.setParameterIgnoreSelectingObjects(true);
                AreaOperations.removeObject(dataset, model_definition.getId(), attribute_set_definition.getName(), AssetControls.getKeyAttributes(object_id_attribute), new Object[]{asset_object_id});
                client.setParameterIgnoreSelectingObjects(false);
                return true;
            }else if(spatial_type == 5){
                client.setParameterIgnoreSelectingObjects(true);
                LineOperations.removeObject(dataset, model_definition.getId(), attribute_set_definition.getName(), AssetControls.getKeyAttributes(object_id_attribute), new Object[]{asset_object_id});
                client.setParameterIgnoreSelectingObjects(false);
                return true;
            }else{
                // An unknown spatial type returns false without ever raising the flag.
                return false;
            }
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while removing object.");
            client.setParameterIgnoreSelectingObjects(false);
            return false;
        }
    }

    /**
     * Turns a point measure object into coordinates for the model, returning null for a non-point
     * measure object. Otherwise the geometry is transformed to dataset_crs and its coordinates are
     * kept as they are or reduced to x and y. Example: when the model has no z component, (100.0,
     * 200.0, 5.0) becomes (100.0, 200.0).
     */
    private static Coordinate[] getPointCoordinates(ModelDefinition model_definition, String dataset_crs, MeasureObject measure_object){
        if(!measure_object.isSpatialPoint()){
            return null;
        }
        Coordinate[] coordinate_list;
        SpatialPoint spatial_object;
        CRSSpatialObject transformed_object;
        transformed_object = measure_object.getCRSSpatialObject();
        // The reassignment keeps the transformed result in the local variable; the result's
        // geometry is then cast to a point.
        transformed_object = transformed_object.transformTo(dataset_crs);
        spatial_object = (SpatialPoint)transformed_object.getObject();
        coordinate_list = spatial_object.listCoordinates();
        Coordinate[] coordinate_list_new = new Coordinate[coordinate_list.length];
        // With a z component, the transformed coordinates are placed into the new array as they
        // are. The array is new, but its elements are the same coordinate objects.
        if(model_definition.getCoordinateModel().hasComponent("z")){
            for(int idx=0; idx<coordinate_list.length; idx++){
                coordinate_list_new[idx] = coordinate_list[idx];
            }
        }else{
            for(int idx=0; idx<coordinate_list.length; idx++){
                Coordinate coordinate;
                Coord2dDouble coord2d;
                coordinate = coordinate_list[idx];
                coord2d = new Coord2dDouble(coordinate.getX(), coordinate.getY());
                coordinate_list_new[idx] = coord2d;
            }
        }
        return coordinate_list_new;
    }

    /**
     * Adds a point feature from a point measure object and returns the new feature's id. It
     * returns -1 when an argument is null, any lookup fails, the measure object isn't a point, no
     * coordinates result, or an exception occurs. After inserting, it writes the id attribute,
     * recomputes attribute functions and applies memorize functions, in that order.
     */
    public static long addPointObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, MeasureObject measure_object){
        if(dataset_name == null || object_id_attribute == null || measure_object == null){
            return -1;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return -1;
            }
            String dataset_crs;
            dataset_crs = dataset.getDataSetDescription().getCRS();
            if(dataset_crs == null){
                return -1;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return -1;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return -1;
            }
            Coordinate[] coordinate_list;
            coordinate_list = getPointCoordinates(model_definition, dataset_crs, measure_object);
            if(coordinate_list == null || coordinate_list.length == 0){
                return -1;
            }
            String[] attr_name_list;
            // The required attribute names and their value list come from AssetControls for this
            // attribute set and are passed to the insert together.
            attr_name_list = AssetControls.getRequiredAttributesToSave(attribute_set_definition);
            Object[][] attr_value_list;
            attr_value_list = AssetControls.getListRequiredValuesToSave(attribute_set_definition);
            long[] object_id;
            // The flag is raised only after all lookups succeeded, so the early returns above
            // leave it untouched.
            client.setParameterIgnoreSelectingObjects(true);
            // The insert receives, in order: the model id, the attribute set name, the required
            // names, a null argument, the key attributes for object_id_attribute, the coordinates
            // and the required values.
            object_id = PointOperations.addObject(dataset,
                                                  model_definition.getId(),
                                                  attribute_set_definition.getName(),
                                                  attr_name_list,
                                                  null,
                                                  AssetControls.getKeyAttributes(object_id_attribute),
                                                  coordinate_list,
                                                  attr_value_list);
            // Only the first returned id is used. An empty id array would throw here and be caught
            // below, returning -1 with the flag cleared.
            long asset_object_id = object_id[0];

            // set (copy) object-id
            setObjectIdAttribute(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);

            // update attribute function values !
            updateAttributeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id, measure_object.getAttributes());

            // update memorization functions, if Viewport supports function "pasteQueryToNew".
            updateMemorizeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);

            // The flag is cleared only after all three follow-up steps. An exception in any of
            // them goes to the catch block, which clears the flag and returns -1 even though the
            // feature was already inserted.
            client.setParameterIgnoreSelectingObjects(false);
            return asset_object_id;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while adding point object.");
            client.setParameterIgnoreSelectingObjects(false);
            return -1;
        }
    }

    /**
     * Moves an existing point feature, found through its id attribute, to the measure object's
     * transformed coordinates, then recomputes its attribute-function values. Unlike
     * addPointObject, it neither writes the id attribute nor applies memorize functions. Returns
     * true after both steps complete, or false for null arguments, failed lookups, a non-point
     * measure object or an exception.
     */
    public static boolean updatePointObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, long asset_object_id, MeasureObject measure_object){
        if(dataset_name == null || object_id_attribute == null || measure_object == null){
            return false;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return false;
            }
            String dataset_crs;
            dataset_crs = dataset.getDataSetDescription().getCRS();
            if(dataset_crs == null){
                return false;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return false;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return false;
            }
            Coordinate[] coordinate_list;
            coordinate_list = getPointCoordinates(model_definition, dataset_crs, measure_object);
            if(coordinate_list == null || coordinate_list.length == 0){
                return false;
            }
            client.setParameterIgnoreSelectingObjects(true);
            // The key pair of object_id_attribute and asset_object_id selects the feature to move.
            // It is the same key that updateAttributeFunctions searches with next.
            PointOperations.updateSpatialObject(dataset,
                                                model_definition.getId(),
                                                attribute_set_definition.getName(),
                                                AssetControls.getKeyAttributes(object_id_attribute),
                                                new Object[]{asset_object_id},
                                                coordinate_list);

            // update attribute function values !
            updateAttributeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id, measure_object.getAttributes());

            client.setParameterIgnoreSelectingObjects(false);
            return true;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while updating point object.");
            client.setParameterIgnoreSelectingObjects(false);
            return false;
        }
    }

    /**
     * Builds a single-path array from a line measure object, returning null for a non-line object.
     * Otherwise the line is transformed to dataset_crs. Its path is either copied with z and
     * switched to the model's coordinate model, or reduced to x and y by toCoord2dPath. A non-null
     * result always has exactly one element.
     */
    private static SPath[] getLinePaths(ModelDefinition model_definition, String dataset_crs, MeasureObject measure_object){
        if(!measure_object.isSpatialLine()){
            return null;
        }
        SPath[] spath_list = new SPath[1];
        SpatialLine spatial_object;
        SPath spath;
        CRSSpatialObject transformed_object;
        transformed_object = measure_object.getCRSSpatialObject();
        transformed_object = transformed_object.transformTo(dataset_crs);
        spatial_object = (SpatialLine)transformed_object.getObject();
        spath = spatial_object.getPath();
        if(model_definition.getCoordinateModel().hasComponent("z")){
            SPath new_spath;
            // keep z and adapt the copy to the model's coordinate model
            new_spath = spath.copy(true);
            new_spath.changeCoordinateModel(model_definition.getCoordinateModel());
            spath_list[0] = new_spath;
        }else{
            SPath new_spath;
            new_spath = toCoord2dPath(model_definition.getCoordinateModel(), spath);
            spath_list[0] = new_spath;
        }
        return spath_list;
    }

    /**
     * Adds a line feature the same way addPointObject adds a point, passing the one-element path
     * array to LineOperations.addObjects and using the first returned id. Returns the new id, or
     * -1 on null arguments, failed lookups, a non-line measure object or an exception.
     */
    public static long addLineObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, MeasureObject measure_object){
        if(dataset_name == null || object_id_attribute == null || measure_object == null){
            return -1;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return -1;
            }
            String dataset_crs;
            dataset_crs = dataset.getDataSetDescription().getCRS();
            if(dataset_crs == null){
                return -1;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return -1;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return -1;
            }
            SPath[] spath_list;
            spath_list = getLinePaths(model_definition, dataset_crs, measure_object);
            if(spath_list == null || spath_list.length == 0){
                return -1;
            }
            String[] attr_name_list;
            attr_name_list = AssetControls.getRequiredAttributesToSave(attribute_set_definition);
            Object[][] attr_value_list;
            attr_value_list = AssetControls.getListRequiredValuesToSave(attribute_set_definition);
            long[] object_id;
            // The flag is raised after all lookups and cleared after the follow-up steps, or in
            // the catch block.
            client.setParameterIgnoreSelectingObjects(true);
            object_id = LineOperations.addObjects(dataset,
                                                  model_definition.getId(),
                                                  attribute_set_definition.getName(),
                                                  attr_name_list,
                                                  null,
                                                  AssetControls.getKeyAttributes(object_id_attribute),
                                                  spath_list,
                                                  attr_value_list);
            // As for points, the id attribute is written before the attribute-function and
            // memorize steps that search by it.
            long asset_object_id = object_id[0];

            // set (copy) object-id
            setObjectIdAttribute(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);

            // update attribute function values !
            updateAttributeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id, measure_object.getAttributes());

            // update memorization functions, if Viewport supports function "pasteQueryToNew".
            updateMemorizeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);

            client.setParameterIgnoreSelectingObjects(false);
            return asset_object_id;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while adding line object.");
            client.setParameterIgnoreSelectingObjects(false);
            return -1;
        }
    }

    /**
     * Replaces the path of an existing line feature, found through its id attribute, with the
     * transformed measure path, then recomputes attribute functions. The update uses only the
     * first path of the array, which getLinePaths builds with one element.
     */
    public static boolean updateLineObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, long asset_object_id, MeasureObject measure_object){
        if(dataset_name == null || object_id_attribute == null || measure_object == null){
            return false;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return false;
            }
            String dataset_crs;
            dataset_crs = dataset.getDataSetDescription().getCRS();
            if(dataset_crs == null){
                return false;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return false;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return false;
            }
            SPath[] spath_list;
            spath_list = getLinePaths(model_definition, dataset_crs, measure_object);
            if(spath_list == null || spath_list.length == 0){
                return false;
            }
            client.setParameterIgnoreSelectingObjects(true);
            LineOperations.updateSpatialObject(dataset,
                                               model_definition.getId(),
                                               attribute_set_definition.getName(),
                                               AssetControls.getKeyAttributes(object_id_attribute),
                                               new Object[]{asset_object_id},
                                               spath_list[0]);

            // update attribute function values !
            updateAttributeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id, measure_object.getAttributes());

            client.setParameterIgnoreSelectingObjects(false);
            return true;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while updating line object.");
            client.setParameterIgnoreSelectingObjects(false);
            return false;
        }
    }

    /**
     * Same as getLinePaths, but for area measure objects. Returns null unless the measure object
     * is an area; otherwise a one-element array holding the transformed outline, with z kept or
     * dropped as the model requires.
     */
    private static SPath[] getAreaPaths(ModelDefinition model_definition, String dataset_crs, MeasureObject measure_object){
        if(!measure_object.isSpatialArea()){
            return null;
        }
        SPath[] spath_list = new SPath[1];
        SpatialArea spatial_object;
        SPath spath;
        CRSSpatialObject transformed_object;
        transformed_object = measure_object.getCRSSpatialObject();
        transformed_object = transformed_object.transformTo(dataset_crs);
        spatial_object = (SpatialArea)transformed_object.getObject();
        spath = spatial_object.getPath();
        if(model_definition.getCoordinateModel().hasComponent("z")){
            SPath new_spath;
            // keep z and adapt the copy to the model's coordinate model
            new_spath = spath.copy(true);
            new_spath.changeCoordinateModel(model_definition.getCoordinateModel());
            spath_list[0] = new_spath;
        }else{
            SPath new_spath;
            new_spath = toCoord2dPath(model_definition.getCoordinateModel(), spath);
            spath_list[0] = new_spath;
        }
        return spath_list;
    }

    /**
     * Adds an area feature with the same steps as the point and line variants: lookups,
     * one-element path array, insert via AreaOperations.addObjects, then id attribute, attribute
     * functions and memorize functions. Returns the first new id, or -1 on any failure.
     */
    public static long addAreaObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, MeasureObject measure_object){
        if(dataset_name == null || object_id_attribute == null || measure_object == null){
            return -1;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return -1;
            }
            String dataset_crs;
            dataset_crs = dataset.getDataSetDescription().getCRS();
            if(dataset_crs == null){
                return -1;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return -1;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return -1;
            }
            SPath[] spath_list;
            spath_list = getAreaPaths(model_definition, dataset_crs, measure_object);
            if(spath_list == null || spath_list.length == 0){
                return -1;
            }
            String[] attr_name_list;
            attr_name_list = AssetControls.getRequiredAttributesToSave(attribute_set_definition);
            Object[][] attr_value_list;
            attr_value_list = AssetControls.getListRequiredValuesToSave(attribute_set_definition);
            long[] object_id;
            // Flag handling matches the other add methods: raised after the lookups and cleared on
            // both exits.
            client.setParameterIgnoreSelectingObjects(true);
            object_id = AreaOperations.addObjects(dataset,
                                                  model_definition.getId(),
                                                  attribute_set_definition.getName(),
                                                  attr_name_list,
                                                  null,
                                                  AssetControls.getKeyAttributes(object_id_attribute),
                                                  spath_list,
                                                  attr_value_list);
            long asset_object_id = object_id[0];

            // set (copy) object-id
            setObjectIdAttribute(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);

            // update attribute function values !
            updateAttributeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id, measure_object.getAttributes());

            // update memorization functions, if Viewport supports function "pasteQueryToNew".
            updateMemorizeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id);

            client.setParameterIgnoreSelectingObjects(false);
            return asset_object_id;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while adding area object.");
            client.setParameterIgnoreSelectingObjects(false);
            return -1;
        }
    }

    /**
     * Replaces the outline of an existing area feature, found by its id attribute, and recomputes
     * its attribute functions. Returns true after both steps, or false on null arguments, failed
     * lookups, a non-area measure object or an exception.
     */
    public static boolean updateAreaObject(AssetInventoryClient client, String dataset_name, String object_id_attribute, long asset_object_id, MeasureObject measure_object){
        if(dataset_name == null || object_id_attribute == null || measure_object == null){
            return false;
        }
        try{
            I_DataSet dataset;
            dataset = client.getOrbitClient().findDataSet(dataset_name);
            if(dataset == null){
                return false;
            }
            String dataset_crs;
            dataset_crs = dataset.getDataSetDescription().getCRS();
            if(dataset_crs == null){
                return false;
            }
            ModelDefinition model_definition;
            model_definition = AssetControls.getModelDefinition(dataset);
            if(model_definition == null){
                return false;
            }
            AttributeSetDefinition attribute_set_definition;
            attribute_set_definition = AssetControls.getAttributeSetDefinition(model_definition);
            if(attribute_set_definition == null){
                return false;
            }
            SPath[] spath_list;
            spath_list = getAreaPaths(model_definition, dataset_crs, measure_object);
            if(spath_list == null || spath_list.length == 0){
                return false;
            }
            client.setParameterIgnoreSelectingObjects(true);
            AreaOperations.updateSpatialObject(dataset,
                                               model_definition.getId(),
                                               attribute_set_definition.getName(),
                                               AssetControls.getKeyAttributes(object_id_attribute),
                                               new Object[]{asset_object_id},
                                               spath_list[0]);

            // update attribute function values !
            updateAttributeFunctions(client, dataset, model_definition, attribute_set_definition, object_id_attribute, asset_object_id, measure_object.getAttributes());

            client.setParameterIgnoreSelectingObjects(false);
            return true;
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while updating area object.");
            client.setParameterIgnoreSelectingObjects(false);
            return false;
        }
    }

    /**
     * Writes the required attribute values from AssetControls into attribute set 0 of every given
     * wrapper, in one transaction labelled "Update required attributes". A null definition, a null
     * list or an empty list returns without a transaction. Exceptions are logged and not rethrown,
     * so callers can't tell whether the commit happened.
     */
    private static void updateRequiredAttributes(AssetInventoryClient client, AttributeSetDefinition attribute_set_definition, ObjectWrapper[] object_wrapper_list){
        if(attribute_set_definition == null || object_wrapper_list == null){
            return;
        }
        try{
            Message.print("AssetObjectManager","Update required attributes : "+object_wrapper_list.length);
            if(object_wrapper_list.length == 0){
                return;
            }
            String[] attr_name_list;
            attr_name_list = AssetControls.getRequiredAttributesToSave(attribute_set_definition);
            Object[] attr_value_list;
            // Names and values are paired by index: the value at position i is written to the
            // column named at position i. This uses the one-dimensional value array, not the
            // per-object list that the add methods pass to the insert.
            attr_value_list = AssetControls.getRequiredValuesToSave(attribute_set_definition);
            Transaction transaction;
            UpdateObject update_object;
            SpatialInformationObject updated_object;
            AttributeSet attr_set_value;
            String attr_name;
            Object attr_value;
            transaction = new Transaction(client.getDataSetEditor(),"Update required attributes",object_wrapper_list);
            UpdateList uc = transaction.getUpdateList();
            for(int idx=0; idx<uc.size(); idx++){
                update_object = uc.get(idx);
                updated_object = update_object.getUpdateableObject();
                attr_set_value = updated_object.getAttributeSetAt(0);
                for(int idx_ue=0; idx_ue<attr_name_list.length; idx_ue++){
                    attr_name = attr_name_list[idx_ue];
                    attr_value = attr_value_list[idx_ue];
                    // The column index is looked up by name for each pair, and the value is
                    // written into the first attribute set of the updateable object.
                    attr_set_value.setObject(attribute_set_definition,attribute_set_definition.indexOf(attr_name),attr_value);
                }
                update_object.setUpdated();
            }
            transaction.commit();
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while updating required attributes.");
        }
    }

    /**
     * Reads the object-id attribute of a wrapped feature and returns it as a long. Returns -1 when
     * the attribute isn't defined in the set, the stored value is null, or reading fails.
     */
    private static long getAssetObjectId(AttributeSetDefinition attribute_set_definition, String object_id_attribute, ObjectWrapper object_wrapper, long asset_object_id){
        try{
            AttributeDefinition attr_definition;
            SpatialInformationObject object;
            Object attr_value;
            attr_definition = attribute_set_definition.find(object_id_attribute);
            if(attr_definition == null){
                return -1;
            }
            object = object_wrapper.getObject();
            attr_value = object.getAttributeValue(object_wrapper.getDataSet(),
                                                  object_wrapper.getModelDefinition(),
                                                  attribute_set_definition,
                                                  attr_definition);
            if(attr_value == null){
                return -1;
            }
            // The stored value is turned into a string and parsed by Numbers.getLong with -1 as
            // the second argument, so numeric and text values go through the same conversion.
            return Numbers.getLong(attr_value.toString(), -1);
        }catch(Exception e){
            Message.printError("AssetObjectManager",e,"Error while getting asset object id.");
            return -1;
        }
    }

    /**
     * Post-processes features created by the copy-to-feature action. For each measure object with
     * a linked wrapper whose id attribute holds a positive id, it updates the asset object's
     * snapshots, selection files and spatial attributes. It then writes the required attributes to
     * all those wrappers in one transaction. Returns false when the dataset, definition or measure
     * list is missing or no asset resource matches, and true otherwise, even if nothing was
     * updated.
     */
    public static boolean addedCopyToFeatures(AssetInventoryClient client,
                                              I_DataSet dataset,
                                              AttributeSetDefinition attribute_set_definition,
                                              MeasureObject[] measure_object_list){
        if(dataset == null){
            return false;
        }
        if(attribute_set_definition == null){
            return false;
        }
        if(measure_object_list == null || measure_object_list.length == 0){
            return false;
        }
        Message.print("AssetObjectManager", "Do some 'Asset' things when features are added by action 'Copy to Feature' : "+dataset.getDataSetName());
        AssetResource asset_resource;
        // The asset resource supplies the directory, dataset name, id attribute name and spatial
        // type used for every measure object below. The resource's spatial type, not the dataset
        // model's, decides the snapshot setting.
        asset_resource = client.findAssetResourceViaDataSetName(dataset.getDataSetName());
        if(asset_resource == null){
            Message.printError("AssetObjectManager", "No Asset Resource found!");
            return false;
        }
        File asset_directory = asset_resource.getDirectory();
        String asset_dataset_name = asset_resource.getDataSetName();
        String object_id_attribute = asset_resource.getObjectIdAttributeName();
        int spatial_type = asset_resource.getSpatialType();
        ObjectWrapper object_wrapper;

        // add changes to "required attributes"
        ArrayList<ObjectWrapper> objectwrapperlist = new ArrayList<ObjectWrapper>();
        long asset_object_id;

        // update asset objects from the measure objects
        MeasureObject measure_object;
        Message.print("AssetObjectManager","Number of Asset measure objects = "+measure_object_list.length);
        for(int idx=0; idx<measure_object_list.length; idx++){
            measure_object = measure_object_list[idx];
            measure_object.print(false);
            // A measure object without a linked wrapper is logged and skipped, so it takes part in
            // neither the asset update nor the required-attribute pass.
            object_wrapper = measure_object.getLinkedWrapper();
            if(object_wrapper == null){
                Message.printError("AssetObjectManager","No linked object wrapper to update 'required attributes'!");
                continue;
            }
            asset_object_id = getAssetObjectId(attribute_set_definition, object_id_attribute, object_wrapper, -1);
            // Only ids above 0 count, so both the -1 failure result and a stored 0 are reported as
            // missing. Example: of three measure objects, one has no wrapper, one's feature stores
            // 0 and one's stores 17. Only feature 17 is updated, and one wrapper ends up in the
            // list.
            if(asset_object_id > 0){

                Message.print("AssetObjectManager","Use asset object id '"+asset_object_id+"' for updating feature.");
                // The wrapper is queued for the required-attribute pass, which therefore covers
                // exactly the updated features. The following updateAssetObject call passes false
                // for overwriting selection files and adds snapshots to spatial attributes only
                // for areas. It neither selects the object nor refreshes the inspector.
                objectwrapperlist.add(object_wrapper);
                // spatial type 6 = area
                updateAssetObject(client, asset_directory, asset_dataset_name, object_id_attribute, asset_object_id, false, measure_object, spatial_type == 6, false, false);

            }else{

                Message.printError("AssetObjectManager","No asset object id found for wrapper "+object_wrapper+"!");
            }
        }
        ObjectWrapper[] object_wrapper_list = objectwrapperlist.toArray(new ObjectWrapper[0]);
        // Runs once after the loop with the collected wrappers. When none were collected,
        // updateRequiredAttributes returns early without opening a transaction.
        updateRequiredAttributes(client, attribute_set_definition, object_wrapper_list);
        return true;
    }
}
