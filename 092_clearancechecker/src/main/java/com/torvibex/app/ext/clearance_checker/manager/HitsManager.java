package com.torvibex.app.ext.clearance_checker.manager;

import com.torvibex.app.ext.clearance_checker.model.ClearanceResult;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;

/**
 * Reads the clearance results the road clearance detector wrote in a project's analyze
 * directory (its main dataset: one point a clearance, with the clearance and the ground height
 * as attributes), and gives the look of the results in the views.
 */
public final class HitsManager {

    /** Colour of the selected results in the views. */
    private static final Color COLOR_OVERLAY = new Color(255, 64, 0);

    private HitsManager() {
    }

    /**
     * @param client The client opening the results.
     * @param analyzeDirectory The analyze directory of a project.
     * @return The results found, in the order of the dataset; empty when there are none.
     */
    public static ArrayList<ClearanceResult> getListClearanceResults(I_OrbitClient client, File analyzeDirectory) {
        ArrayList<ClearanceResult> results = new ArrayList<ClearanceResult>();
        if (client == null || analyzeDirectory == null || !analyzeDirectory.exists()) {
            return results;
        }
        try {
            I_DataSet dataSet = DetectionUtils.findMainDataSetAdvanced(client, DetectorManager.FEATURETYPE_ROAD_CLEARANCE, analyzeDirectory);
            if (dataSet == null) {
                return results;
            }
            String crs = dataSet.getDataSetDescription().getCRS();
            Model model = dataSet.getModel(1L);
            if (model == null) {
                return results;
            }
            ModelDefinition modelDefinition = model.getDefinition();
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                SpatialObject spatialObject = object.getSpatialObject();
                if (!(spatialObject instanceof SpatialPoint)) {
                    continue;
                }
                /* The lowest clearance point, the ground below it, and the clearance. */
                Coordinate point = ((SpatialPoint) spatialObject).getPath().getPart(0).getStartCoordinate();
                String id = getAttributeValue(dataSet, modelDefinition, object, FeatureAttributes.ID_ATTRIBUTE.getName());
                if (id == null) {
                    id = "" + object.getObjectId();
                }
                double clearance = getDouble(getAttributeValue(dataSet, modelDefinition, object, FeatureAttributes.CLEARANCE_Z_ATTRIBUTE.getName()), Double.NaN);
                double groundZ = getDouble(getAttributeValue(dataSet, modelDefinition, object, FeatureAttributes.GROUND_Z_ATTRIBUTE.getName()), Double.NaN);
                if (Double.isNaN(groundZ)) {
                    groundZ = Double.isNaN(clearance) ? point.getZ() : point.getZ() - clearance;
                }
                if (Double.isNaN(clearance)) {
                    clearance = point.getZ() - groundZ;
                }
                Coordinate ground = new Coord3dDouble(point.getX(), point.getY(), groundZ);
                results.add(new ClearanceResult(id, crs, point, ground, clearance));
            }
        } catch (Exception e) {
            Message.printError("HitsManager", e, "Error while reading the clearance results");
        }
        return results;
    }

    /* The value of an attribute of the first attribute set of an object, or null. */
    private static String getAttributeValue(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject object,
            String attributeName) throws Exception {
        AttributeSetDefinition attributeSetDefinition = modelDefinition.getAttributeSet(0);
        if (attributeSetDefinition == null || attributeSetDefinition.indexOf(attributeName) < 0) {
            return null;
        }
        AttributeSet[] attributeSets = object.getAttributeSets(dataSet, modelDefinition, attributeSetDefinition);
        if (attributeSets == null || attributeSets.length == 0 || attributeSets[0] == null) {
            return null;
        }
        Object value = attributeSets[0].getObject(object, attributeSetDefinition, attributeName, null);
        return value == null ? null : value.toString();
    }

    private static double getDouble(String value, double defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** @return The colour of the selected results. */
    public static Color getColorOverlay() {
        return COLOR_OVERLAY;
    }

    /** @return The image of a result in the views. */
    public static Image getImageOverlay() {
        return Resources.getImage("handler_hit.png");
    }
}
