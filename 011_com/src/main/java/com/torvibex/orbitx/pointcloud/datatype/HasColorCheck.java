/*
 * Checks point cloud data for color, intensity or classification in two ways. An ObjectOperation
 * instance walks a sample of point objects and sets sticky flags when any point has nonzero RGB or
 * intensity. The flags are read back by the static hasColor and hasIntensity after
 * runObjectOperation returns. The "2" variants skip iteration and ask a PointCloudProvider whether
 * the attribute is stored at all. The constructor is private, so only these static methods create
 * instances, one fresh instance per model definition.
 */
package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectDataMask;
import com.torvibex.orbit.core.object.ObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.operation.ObjectOperation;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import java.util.ArrayList;

/**
 * Operation to run on pointcloud datasets to check if data has color.
 */
public final class HasColorCheck implements ObjectOperation {

    /**
     * Objects left to inspect before stopping; the flags only ever go from false to true while
     * processing.
     */
    private long budget;
    private boolean colorFound, intensityFound;

    private HasColorCheck() {
    }

    public final Object startObjectProcessing(
            DataSet dataSet,
            ModelDefinition modelDefinition,
            Object[] argument)
            throws Exception {
        // Budget of 100 lets up to 101 objects be read: after the 100th the count is 0, which is
        // not below zero, and the 101st drives it to -1 and breaks.
        budget = 100;
        colorFound = false;
        intensityFound = false;
        return null;
    }

    public final boolean processObjects(
            DataSet dataSet,
            ModelDefinition modelDefinition,
            ObjectList objects,
            Object[] argument,
            Object state)
            throws Exception {

        // For each object..
        for (SpatialInformationObject object : objects.getObjects()) {

            // Ignore the alpha channel.
            int color = PointCloudViewRenderer.getPointColor(object, 0) & 0x00FFFFFF;
            // After masking off alpha, only pure black reads as no color; any other RGB value sets
            // the flag.
            if (color != 0) {
                colorFound = true;
            }

            int intensity = PointCloudViewRenderer.getPointIntensity(object, 0);
            if (intensity != 0) {
                intensityFound = true;
            }

            // Evaluate budget.
            budget--;
            // The budget persists across calls, so objects from earlier batches count toward the
            // same limit.
            if (budget < 0)
                break;
        }

        // True only once the budget has gone negative; batches that finish within the budget
        // return false.
        return budget < 0;
    }

    public final Object stopObjectProcessing(
            DataSet dataSet,
            ModelDefinition modelDefinition,
            Object[] argument,
            Object state)
            throws Exception {
        // Results live in the flag fields, so there is no state to hand back.
        return null;
    }


    ///////////////////////////////////////////////
    // Static methods
    ///////////////////////////////////////////////

    /**
     * Method to check if any pointcloud data contains color.
     * This method is slow as it iterates through the dataset.
     *
     * @see #hasColor2(String)
     */
    public static boolean hasColor(DataSet pointCloudDataSet)
            throws Exception {
        // Create attribute mask.
        AttributeNameList list = new AttributeNameList();
        // Only the color attribute is requested, so in this path intensityFound is not read.
        list.add("Attributes",
                PointCloudDataSet.ATTRIBUTE_COLOR.getName());

        // Check every model definition.
        ModelDefinition[] modelDefinitions =
                pointCloudDataSet.getModelDefinitions();
        for (ModelDefinition modelDefinition : modelDefinitions) {

            // Run operation.
            ArrayList requests =
                    new ArrayList<>();
            // The same attribute list feeds the mask for every model definition.
            ObjectDataMask mask = new ObjectDataMask(
                    false, true, list);
            // A new check per model definition restarts the budget, so each definition gets its
            // own sample of objects.
            HasColorCheck check = new HasColorCheck();
            pointCloudDataSet.runObjectOperation(
                    modelDefinition.getId(),
                    requests, mask,
                    check, null
            );
            // Returns on the first definition whose sample shows color; an empty definition list
            // falls through to false.
            if (check.colorFound)
                return true;
        }

        return false;
    }

    /**
     * Fast method to check if pointcloud contains color data.
     * Opens the pointcloud data files directly instead of iterating
     * through the dataset.
     */
    public static boolean hasColor2(String pointCloudId)
            throws Exception {
        // A missing provider for the id counts as no color rather than an error.
        PointCloudProvider provider = StandardReaders.findProvider(
                pointCloudId, ReadRequest.READ_ALL);
        if (provider == null)
            return false;
        boolean result = provider.hasPointData(StandardAttributes.COLOR.getName());
        // The provider is closed once the answer is in hand, before returning.
        provider.close();
        return result;
    }

    /**
     * See 'hasColor'
     */
    public static boolean hasIntensity(DataSet pointCloudDataSet)
            throws Exception {
        // Create attribute mask.
        AttributeNameList list = new AttributeNameList();
        // Mirrors hasColor but requests the intensity attribute and reads intensityFound instead.
        list.add("Attributes",
                PointCloudDataSet.ATTRIBUTE_INTENSITY.getName());

        // Check every model definition.
        ModelDefinition[] modelDefinitions =
                pointCloudDataSet.getModelDefinitions();
        for (ModelDefinition modelDefinition : modelDefinitions) {

            // Run operation.
            ArrayList requests =
                    new ArrayList<>();
            ObjectDataMask mask = new ObjectDataMask(
                    false, true, list);
            HasColorCheck check = new HasColorCheck();
            pointCloudDataSet.runObjectOperation(
                    modelDefinition.getId(),
                    requests, mask,
                    check, null
            );
            if (check.intensityFound)
                return true;
        }

        return false;
    }

    /**
     * Same as hasColor2 but asks about the intensity attribute; an id with no provider gives
     * false.
     */
    public static boolean hasIntensity2(String pointCloudId)
            throws Exception {
        PointCloudProvider provider = StandardReaders.findProvider(
                pointCloudId, ReadRequest.READ_ALL);
        if (provider == null)
            return false;
        boolean result = provider.hasPointData(StandardAttributes.INTENSITY.getName());
        provider.close();
        return result;
    }

    /**
     * Fast method to check if pointcloud contains classification data.
     * Opens the pointcloud data files directly instead of iterating
     * through the dataset.
     */
    public static boolean hasClassification2(String pointCloudId)
            throws Exception {
        // Same pattern for the classification attribute, which the sampling operation has no flag
        // for.
        PointCloudProvider provider = StandardReaders.findProvider(
                pointCloudId, ReadRequest.READ_ALL);
        if (provider == null)
            return false;
        boolean result = provider.hasPointData(StandardAttributes.CLASSIFICATION.getName());
        provider.close();
        return result;
    }

}
