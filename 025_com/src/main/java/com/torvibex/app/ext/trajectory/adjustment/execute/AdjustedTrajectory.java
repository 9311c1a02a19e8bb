/*
 * Writes per-object trajectory offsets into an existing dataset. For each model it finds the
 * GPS-time attribute and the TA-DX, TA-DY and TA-DZ attributes, looks up the offset for each
 * object's GPS time, and stores the offset's X, Y and Z in those attributes. One client and one
 * dataset opened at outputPath serve the whole run. Changes are saved once, after the last model,
 * and the client is closed in a finally block even when an exception escapes.
 */
package com.torvibex.app.ext.trajectory.adjustment.execute;

import com.torvibex.app.ext.panorama.util.consolidation.ConsolidationUtils;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

/**
 * Writes trajectory adjustments into the TA-DX/TA-DY/TA-DZ attributes of a dataset
 */
public final class AdjustedTrajectory {

    /**
     * Private, so the class is used only through its static adjust method.
     */
    private AdjustedTrajectory() {
    }

    /**
     * Adjust the trajectory
     *
     * @param adjustments All adjustments for the trajectory
     * @param outputPath  Output path to the input points
     * @param monitor     Progress monitor
     * @throws Exception
     */
    public static void adjust(final TAdjustments adjustments, final String outputPath, final ProgressMonitor monitor)
            throws Exception {
        // The client and dataset stay open for the whole run. They are saved only after every model
        // has been processed, and the client is closed on every exit.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {

        I_DataSet dataSet = client.openDataSet(outputPath);
        Model models[] = ModelMerger.createModels(dataSet);

        // Receives the adjustment offset
        OPoint3D point = OPoint3D.create();
        if (monitor != null) {
            monitor.setMessage(Settings.getLanguage("trajectory.adjusted.progress.monitor.message", "Processing"));
        }
        double time;
        for (Model model : models) {
            String NAME_ATTRIBUTE_GPSTIME;
            // A model that lacks the GPS-time attribute or any of the three offset attributes is
            // logged and skipped, and the remaining models are still processed.
            if ((NAME_ATTRIBUTE_GPSTIME = ConsolidationUtils.getNameAttributeGPSTime(model, false)) == null) {
                Message.printError("AdjustedTrajectory", "No attribute 'GPS-TIME' found!");
                continue;
            }

            String NAME_ATTRIBUTE_TADX;
            if ((NAME_ATTRIBUTE_TADX = ConsolidationUtils.getNameAttributeTADX(model)) == null) {
                Message.printError("AdjustedTrajectory", "No attribute 'TA-DX' found!");
                continue;
            }

            String NAME_ATTRIBUTE_TADY;
            if ((NAME_ATTRIBUTE_TADY = ConsolidationUtils.getNameAttributeTADY(model)) == null) {
                Message.printError("AdjustedTrajectory", "No attribute 'TA-DY' found!");
                continue;
            }

            String NAME_ATTRIBUTE_TADZ;
            if ((NAME_ATTRIBUTE_TADZ = ConsolidationUtils.getNameAttributeTADZ(model)) == null) {
                Message.printError("AdjustedTrajectory", "No attribute 'TA-DZ' found!");
                continue;
            }

            // The attribute set definition named "Attributes" is looked up once per model and used
            // for the reads and writes on every attribute set of that model's objects.
            AttributeSetDefinition attributeSetDefinition = model.getDefinition().findAttributeSet("Attributes");

            SpatialInformationObject objects[] = model.getObjects();
            TAdjustment adjustment;
            for (SpatialInformationObject object : objects) {
                // Retrieve the GPS time
                Object value = object.getNamedAttributeValue(dataSet, model.getDefinition(), "Attributes", NAME_ATTRIBUTE_GPSTIME);
                // The attribute value is turned into text and parsed with 0.0 as the fallback. A
                // time of 0 or less, or adjustments of null, leaves the object untouched.
                time = Numbers.getDouble("" + value, 0.0);
                if (time > 0 && adjustments != null) {
                    // getAdjustment fills the shared point with the offset for this time, and a
                    // null result leaves the object unchanged. The same point is reused for every
                    // object, so its values are read only right after a non-null return.
                    if ((adjustment = adjustments.getAdjustment(time, point)) != null) {
                        for(int el3 = 0; el3 < object.getAttributeSetCount(); el3++) {
                            AttributeSet as = object.getAttributeSetAt(el3);
                            String ta_dx = as.getString(object, attributeSetDefinition, NAME_ATTRIBUTE_TADX, null);
                            // An offset is written only where getString returns a non-null value
                            // for that attribute, so attribute sets without it are left as they
                            // are. The same check repeats for TA-DY and TA-DZ.
                            if (ta_dx != null) {
                                as.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(NAME_ATTRIBUTE_TADX),
                                        point.getX());
                            }
                            String ta_dy = as.getString(object, attributeSetDefinition, NAME_ATTRIBUTE_TADY, null);
                            if (ta_dy != null) {
                                as.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(NAME_ATTRIBUTE_TADY),
                                        point.getY());
                            }
                            String ta_dz = as.getString(object, attributeSetDefinition, NAME_ATTRIBUTE_TADZ, null);
                            if (ta_dz != null) {
                                as.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(NAME_ATTRIBUTE_TADZ),
                                        point.getZ());
                            }
                        }

                    }
                }

            }
        }



        if (monitor != null) {
            monitor.setMessage(Settings.getLanguage("trajectory.adjusted.progress.monitor.message1", "Processed"));
        }
        // Saving happens only after every model is done. An exception thrown earlier skips the
        // save and goes straight to the finally block.
        dataSet.save();
        } finally {
            client.close();
        }
    }
    
}
