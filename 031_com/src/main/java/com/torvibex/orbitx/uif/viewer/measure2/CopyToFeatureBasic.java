package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.List;

/**
 * CopyToFeatureBasic applies measurements to produce a collection of basic
 * geometries associated only with their spatial data.
 */
public class CopyToFeatureBasic {

    /**
     * Get whether copying to feature is allowed
     *
     * @param dataSet DataSet
     * @param md ModelDefinition
     * @param measureManager MeasureManager
     * @return true if copy is possible
     * @throws Exception if error accessing data
     */
    public static boolean canCopyToFeature(DataSet dataSet, ModelDefinition md,
                                           MeasureManager measureManager) throws Exception {

        // Runs the same checks as copyToFeature in the same order, but answers false where
        // copyToFeature throws. The two methods must be kept in step.
        if (!dataSet.canApplyChanges()) {
            return (false);
        }
        DataSetDescription dsd = dataSet.getDataSetDescription();
        String dataSetCRS = dsd.getCRS();
        if (dataSetCRS == null) {
            return (false);
        }

        /*
      Get the set of measure objects with the same CRS as the
      data set.  If no objects then copying is not possible
	*/

        ArrayList measures = measureManager.getSpatialObjects(md.getSpatialObjectType(), dataSetCRS);

        // The manager is queried for the model's spatial object type in the dataset CRS. A null or
        // empty result means there is nothing to copy.
        if (measures == null || measures.size() == 0) {
            return (false);
        }
        ArrayList compatibleMeasures = new ArrayList();
        for (int i = 0; i < measures.size(); i++) {
            MeasureObject mo = (MeasureObject) measures.get(i);
            // Only measures whose object type matches the model count, and at least one is needed.
            if (mo.sameObjectType(md.getSpatialObjectType())) {
                compatibleMeasures.add(mo);
            }
        }

        if (compatibleMeasures.size() == 0) {
            return (false);
        }
        return (true);
    }

    /**
     * There are measurements to copy (and they have an object type matching the
     * given model definition and are in the same CRS as the data set) so copy
     * the measures.
     *
     * @param dataSet DataSet
     * @param md ModelDefinition
     * @param measureManager MeasureManager
     * @return DataSetChangeList of measurements applied to a feature
     * @throws Exception if error accessing data
     */
    public static DataSetChangeList copyToFeature(DataSet dataSet, ModelDefinition md,
                                                  MeasureManager measureManager) throws Exception {

        if (!dataSet.canApplyChanges()) {
            throw (new RuntimeException("CopyToFeatureBasic"
                    + ": The dataset is not editable"));
        }
        DataSetDescription dsd = dataSet.getDataSetDescription();
        String dataSetCRS = dsd.getCRS();
        if (dataSetCRS == null) {
            throw (new RuntimeException("CopyToFeatureBasic"
                    + ": No dataset CRS"));
        }

        /*
      Get the set of measure objects with the same CRS as the
      data set.  If no objects then fail
	*/

        ArrayList measures = measureManager.getSpatialObjects(md.getSpatialObjectType(), dataSetCRS);

        if (measures == null || measures.size() == 0) {
            throw (new RuntimeException("CopyToFeatureBasic"
                    + ": No measurements found."));
        }
        ArrayList compatibleMeasures = new ArrayList();
        for (int i = 0; i < measures.size(); i++) {
            MeasureObject measureObject = (MeasureObject) measures.get(i);
            if (measureObject.sameObjectType(md.getSpatialObjectType())) {
                compatibleMeasures.add(measureObject);
            }
        }
        if (compatibleMeasures.size() == 0) {
            throw (new RuntimeException("CopyToFeatureBasic"
                    + ": No compatible objects found."));
        }
        // If no attribute set named "Attributes" exists, the loop falls back to the model's first
        // attribute set. Once chosen, that set is kept for all later measures.
        AttributeSetDefinition asd = md.findAttributeSet("Attributes");

        /*
      Create a list of the changes to be made to the dataset
	*/
        ArrayList dataSetChangeList = new ArrayList();
        for (int i = 0; i < compatibleMeasures.size(); i++) {
            MeasureObject measureObject = (MeasureObject) compatibleMeasures.get(i);
            SpatialObject spatialObject2 = measureObject.getSpatialObject();
            // Each measure becomes a new object with id 0 and no attribute sets yet.
            SpatialInformationObject spatialInformationObject =
                    new SpatialInformationObject(0, spatialObject2, null);
            Message.print("CopyToFeatureBasic",
                    "Adding new object (crs '" + dataSetCRS + "')");

			/*
               Add attributes
	        */
            if (asd == null && md.getAttributeSetCount() > 0) {
                asd = md.getAttributeSet(0);
            }

            if (asd != null) {
                boolean isRequiredAttributeSet =
                        asd.getShouldHaveAttributeSets();
                Message.print("CopyToFeatureBasic",
                        "Should have attribute sets = " + isRequiredAttributeSet);

                // A default attribute set is added only when the definition says objects should
                // have one.
                if (isRequiredAttributeSet) {
                    AttributeSet attributeSet =
                            AttributeSet.createDefault(asd, 0);
                    spatialInformationObject.addAttributeSet(attributeSet);
                }
            }
            dataSetChangeList.add(new AddObject(md.getId(), spatialInformationObject));
        }
        DataSetChange[] changes = (DataSetChange[])
                dataSetChangeList.toArray(new DataSetChange[0]);
        StatusList statusList = new StatusList();
        // The changes are first applied with the flag set to true, collecting status entries. Any
        // entry aborts with an exception before the second call.
        dataSet.applyChanges(DataSetChangeList.fromArray(changes),
                true, statusList);
        if (statusList.size() > 0) {
            Status[] status = statusList.list();
            for (int i = 0; i < status.length; i++) {
                Message.print("CopyToFeatureBasic", "Error: " + status[i].getDetail());
            }
            throw (new RuntimeException("CopyToFeatureBasic" +
                    ": Change failed to be applied without error messages."));

        }
        // The same change array is applied again with the flag false, and the result of that call
        // is returned.
        return (dataSet.applyChanges(DataSetChangeList.fromArray(changes), false, statusList));
    }
}
