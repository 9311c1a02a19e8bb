/*
 * Holds one detected feature: its id, spatial object, detector and attributes legends, a property
 * map and a detection quality. Static helpers build a detector legend as an XML string and
 * recognise the two model-type strings. getLegend uses those strings to pick which legend to
 * return. The nested I_DetectionFeature interface lists what a feature source provides: id access,
 * detected features for a model, detector and attributes name, intermediate results and model
 * legends.
 */
package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DetectionFeature {

    public static String MODULE = "DetectionFeature";

    public static String MODEL_TYPE_DETECTOR = "feature_add_detector";
    public static String MODEL_TYPE_ATTRIBUTES = "feature_add_attributes";
    /**
     * Builds a DETECTOR root and appends one child per key through XMLDocuments.appendElement,
     * paired by index with legendList. It then serialises the document with FileUtils and strips
     * the XML header. Either list being null gives an empty DETECTOR element. legendList must have
     * at least as many entries as keyList.
     */
    public static String createFeatureLegend(List<String> keyList, List<String> legendList){

        Document doc = null;
        try {
            doc = XMLDocuments.newDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Element root = doc.createElement("DETECTOR");
        doc.appendChild(root);

        if (keyList!=null && legendList!=null) {
            for(int i = 0; i < keyList.size(); i++){
                String key = keyList.get(i);
                String legendItem = legendList.get(i);
                XMLDocuments.appendElement(root, key, legendItem);
            }
        }

        String raw_detector = FileUtils.getXMLStringFromDoc(doc);
        String detectorLegend = FileUtils.removeXMLHeader(raw_detector);

        return detectorLegend;

    }
    /**
     * modelType must be non-null; the comparison is exact and case-sensitive.
     */
    public static boolean modelTypeDetector(String modelType){
        return modelType.equals(MODEL_TYPE_DETECTOR);
    }
    public static boolean modelTypeAttributes(String modelType){
        return modelType.equals(MODEL_TYPE_ATTRIBUTES);
    }

    public static int LEGEND_PARENT_SOID = -1;

    private int featureID;
    private SpatialObject spatialObject;
    private Object[] detectorLegend;
    private Object[] attributesLegend;
    private Map<String, Object> properties;
    private double detectionQuality;

    /**
     * Defaults to an empty HashMap for properties and a quality of 100.0.
     */
    public DetectionFeature(int featureID, SpatialObject spatialObject, Object[] detectorLegend, Object[] attributesLegend) {
        this.featureID = featureID;
        this.spatialObject = spatialObject;
        this.detectorLegend = detectorLegend;
        this.attributesLegend = attributesLegend;
        this.properties = new HashMap<String, Object>();
        this.detectionQuality = 100.0;
    }

    /**
     * The given properties map is stored and later returned as is, so a null map stays null.
     */
    public DetectionFeature(int featureID, SpatialObject spatialObject, Object[] detectorLegend, Object[] attributesLegend, Map<String, Object> properties, double detectionQuality) {
        this.featureID = featureID;
        this.spatialObject = spatialObject;
        this.detectorLegend = detectorLegend;
        this.attributesLegend = attributesLegend;
        this.properties = properties;
        this.detectionQuality = detectionQuality;
    }

    public int getID() {
        return featureID;
    }

    public SpatialObject getSpatialObject() {
        return spatialObject;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public double getDetectionQuality() {
        return detectionQuality;
    }

    /**
     * Any value other than the detector model type returns the attributes legend, including
     * unknown strings.
     */
    public Object[] getLegend(String model_type){
        if(modelTypeDetector(model_type)){
            return detectorLegend;
        }else{
            return attributesLegend;
        }
    }

    public interface I_DetectionFeature
    {
        void setFeatureID(int featureID);

        int getFeatureID();

        DetectedFeature getFeature(String database_model, String detector_name, String attributes_name);

        DetectedFeature[] getFeatures(String database_model, String detector_name, String attributes_name);

        void getIntermediateResults(ArrayList<DetectedFeature> intermediateDetectedLineFeatures, ArrayList<SpatialInformationObject> intermediateDetectedFeatures, ArrayList<SpatialPoint> pointList, ArrayList<SpatialLine> lineList, ArrayList<SpatialArea> areaList);

        Object[] getModelLegend(String legend_type);

        Object[] getModelLegend(String legend_type, int feature_id);
    }

}
