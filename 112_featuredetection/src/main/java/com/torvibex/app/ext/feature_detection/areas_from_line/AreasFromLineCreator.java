/*
 * Exposes the areas-from-line operation as a FeatureCreator. doAction loads the request map into a
 * fresh Params, has Creator.createAreas build polygons beside the input line, and wraps each
 * polygon in a DetectedFeature stored under the "creator.response" key of the output map. params
 * and monitor are instance fields that each doAction call overwrites, so calls on one instance
 * share them. main runs one request built from a line read from a file and writes the features it
 * gets back to another file.
 */
package com.torvibex.app.ext.feature_detection.areas_from_line;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AreasFromLineCreator implements FeatureCreator {

    /**
     * Prefix for progress messages, used here and by Creator.
     */
    protected static String MODULE = "AreasFromLineCreator";
    protected static String TYPE = CreatorManager.TYPE_AREAS_FROM_LINE;

    /**
     * Replaced by resetParams in the constructor and again at the start of every doAction; Creator
     * reads its fields directly.
     */
    protected Params params;
    /**
     * May be null; when set, it is polled for cancellation while the results are wrapped.
     */
    protected ProgressMonitor monitor;

    public AreasFromLineCreator() {
        resetParams();
    }

    /**
     * Drops every value left by a previous call, so one request cannot leak into the next.
     */
    private void resetParams() {
        params = new Params();
    }

    @Override
    public String getName() {
        return Settings.getLanguage("feature_detection.areas_from_line.name", "Areas from Line Creator");
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertySourceList(String featureType) {
        // Returning null reports no source properties for any feature type.
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyTargetList(String featureType) {
        // Comes from the current Params object, which doAction replaces, so the list reflects the
        // most recent call.
        return params.getDetectionPropertyList();
    }

    @Override
    public String doAction(Map<String, Object> params, Map<String, Object> outProperties, ProgressMonitor monitor) throws Exception {
        Message.print(MODULE, "Starting action create areas around line. ");
        resetParams();
        this.monitor = monitor;
        this.params.setDetectionParameters(params);
        List<SpatialArea> areas = new ArrayList();
        // Fills areas in place and returns the CRS those areas are in (the target CRS, or else the
        // line's CRS); every feature below gets that one CRS.
        String objectCRS = Creator.createAreas(this, areas);
        // Also reached when no projected CRS could be found; in that case, and on cancel,
        // outProperties is left unwritten.
        if (areas.isEmpty()) return null;
        List<DetectedFeature> result = new ArrayList();
        /**  Create result of the creator process*/
        AttributeSet[] additionalAttributeSet = new AttributeSet[0];
        // This single map instance and the empty attribute array are shared by every feature built
        // in the loop.
        Map<String, Object> detectedProperties = new TreeMap();
        for (int i = 0; i < areas.size(); i++) {
            // Cancelling discards the features built so far and writes no response.
            if ((this.monitor != null) && (this.monitor.shouldCancel())) return null;
            // A separate 3D model definition with one attribute set is built for each area.
            AttributeSetDefinition attrSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            ModelDefinition modelDefinition = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D,
                    6, 2, new AttributeSetDefinition[]{attrSetDefinition});
            Model model = Model.create(modelDefinition);
            double certainty = 100.0d;
            result.add(new DetectedFeature(model.getDefinition(), objectCRS, new SpatialInformationObject(i, areas.get(i), additionalAttributeSet),
                    detectedProperties, certainty));
        }
        Message.print(MODULE, "Number of areas created: " + result.size());
        // The array keeps the order of the areas list.
        outProperties.put("creator.response", result.toArray(new DetectedFeature[result.size()]));
        return null;
    }


    /**
     * Manual run: it initializes Start from the arguments, asks for single-width areas with LEFT
     * 2, RIGHT 4, AREAS_THICKNESS 1 and AREAS_GAP 0 around the first line in the file, and exits
     * with 0 on success or 1 on any exception.
     */
    public static void main(String[] argv) {
        try {
            Arguments arg = new Arguments(argv);
            Start.init(arg);
            long t0 = System.currentTimeMillis();
            /** prepare request */
            Map<String, Object> request = new HashMap();
            Map<String, Object> response = new HashMap();
            String path = "D:\\DEV\\67 areas from line creator\\1.1\\202211\\line1.ovf";
            String resultPath = "D:\\DEV\\67 areas from line creator\\1.1\\202211\\line1_result.ovf";
            // Only the first line read from the file is used.
            List<SpatialLine> lines = FileUtils.getLines(path, path);
            SpatialLine line0 = lines.get(0);
            // The file's CRS travels with the line in a CRSSpatialObject, which is the form
            // CRS_SPATIAL_LINE carries.
            String objectCRS = DataSetCRS.getResourceCRS(path);
            CRSSpatialObject obj = new CRSSpatialObject(objectCRS, line0);
            request.put(Params.CRS_SPATIAL_LINE, obj);
            request.put(Params.WIDTH_TYPE, Params.WIDTH_TYPE_SINGLE);
            request.put(Params.LEFT, 2);
            request.put(Params.RIGHT, 4);
            request.put(Params.AREAS_THICKNESS, 1);
            request.put(Params.AREAS_GAP, 0);

            AreasFromLineCreator creator = new AreasFromLineCreator();
            creator.doAction(request, response, null);
            /** print result. */
            DetectedFeature[] result = (DetectedFeature[]) response.get("creator.response");
            // With a null monitor there is no cancel, so null here means no areas were created,
            // and the response keys are dumped instead.
            if (result == null) {
                System.out.println(" *****  result == null");
                System.out.println(" *****  response parameters = " + response.size());
                Set<String> keySet = response.keySet();
                for (String k : keySet) {
                    System.out.println(" ****** key " + k + "   > " + response.get(k));
                }
            } else {
                System.out.println(" *****  result != null");
                // The first feature's CRS stands for all of them, since doAction gives every
                // feature the same CRS.
                FileUtils.printFeatures(Arrays.asList(result), resultPath, result[0].getObjectCRS(), null);
            }
            System.out.println(" *** Execution time: " + ((System.currentTimeMillis() - t0) / 1000d));
            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }
}
