package com.torvibex.detection;

import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Detection model constants
 */
public final class DetectionAttributes {
    // Detector
    public static final String ELEMENT_DETECTOR = "DETECTOR";
    /**
     * These definition instances are shared by both set builders below, so every returned set
     * holds the same objects.
     */
    private static final AttributeDefinition groupIdAttribute = new AttributeDefinition("GROUP_ID", null, 4, null);
    private static final AttributeDefinition createDateTimeAttribute = new AttributeDefinition("CREATE_DATE_TIME",
            null, 8, null);
    private static final AttributeDefinition detectorAttribute = new AttributeDefinition(ELEMENT_DETECTOR,
            null, 8, null);

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private DetectionAttributes() {
        //to avoid instantiation
    }

    /**
     * Attributes for Detection model
     *
     * @return {@link AttributeSetDefinition}
     */
    public static AttributeSetDefinition getAttributeSetDefinition() {
        AttributeSetDefinition attributesSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributesSet.add(detectorAttribute);
        return attributesSet;
    }

    /**
     * Attributes for Detection model
     *
     * @return {@link AttributeSetDefinition}
     */
    public static AttributeSetDefinition getFullAttributeSetDefinition() {
        // Adds GROUP_ID, CREATE_DATE_TIME and DETECTOR in that order; the plain set above holds
        // only DETECTOR.
        AttributeSetDefinition attributesSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributesSet.add(groupIdAttribute);
        attributesSet.add(createDateTimeAttribute);
        attributesSet.add(detectorAttribute);
        return attributesSet;
    }

    public static final String DETECTION_CRS = "3395";

    /**
     * Get the element of the DETECTOR attribute
     *
     * @param model      {@link ModelDefinition}
     * @param detection {@link SpatialInformationObject}
     * @return the element of an attribute
     */
    private static Element[] getDetectorElements(ModelDefinition model, final SpatialInformationObject detection) {
        // null means "no detector data", the same as a missing attribute or an unreadable
        // document.
        if (model == null || detection == null) return null;
        try {
            Object value = detection.getAttribute(model, "Attributes", ELEMENT_DETECTOR);
            if (value == null) return null;

            // Read string value of DETECTOR attribute to get detector documents instance
            String s = (String) value;
            Document documents = XMLDocuments.readDocumentText(s, false);
            if (documents == null) return null;

            // Get list of attributes
            Element docElement = documents.getDocumentElement();
            // Each child of the root element is one parameter: tag name is the key, text content
            // is the value.
            Element[] array = XMLDocuments.getChildren2(docElement, null);

            return array;
        } catch (Exception e) {
            // Any failure is logged and reported as null, so callers cannot tell it apart from
            // absent data.
            Message.printError("DetectionAttributes", e, "Error while get detector elements.");
            return null;
        }
    }

    /**
     * Method to get the value of the DETECTOR attribute
     *
     * @param model      {@link ModelDefinition}
     * @param detection {@link SpatialInformationObject}
     * @param key       Attribute's detector's key
     * @return the matching parameter
     */
    public static String getDetectorValue(ModelDefinition model, SpatialInformationObject detection, String key) {
        // Never null; empty when there is no detector data.
        HashMap<String, Object> detectorList = getDetectorList(model, detection);
        // Callers pass the unprefixed key: "width" is looked up as PREFIX + "_width". The
        // attribute-value lookups below compare raw tag names instead.
        String detectorKey = getFD(key);
        Object result = detectorList.get(detectorKey);
        if (result == null) return null;
        return (String) result;
    }

    /**
     * Get the list of attributes of the DETECTOR attribute
     *
     * @param model      {@link ModelDefinition}
     * @param detection {@link SpatialInformationObject}
     * @return a HashMap with all the detector's parameters
     */
    public static HashMap<String, Object> getDetectorList(ModelDefinition model, SpatialInformationObject detection) {
        // HashMap loses document order; on duplicate tags the last one wins. getDetectorAttributes
        // keeps document order.
        HashMap<String, Object> map = new HashMap<>();
        if (model == null || detection == null) return map;
        try {
            Element[] array = getDetectorElements(model, detection);
            if (array == null) return map;

            // Loop through attributes
            Element element;
            for (int index = 0; index < array.length; ++index) {
                element = array[index];
                map.put(element.getTagName(), element.getTextContent());
            }
        } catch (Exception e) {
            Message.printError("DetectionAttributes", e, "Error while get detector list.");
            return map;
        }
        return map;
    }

    /**
     * Get XML parameters list of the DETECTOR attribute
     *
     * @param model     {@link ModelDefinition}
     * @param detection {@link SpatialInformationObject}
     * @return a String array with all the detector's keys
     */
    public static String[] getDetectorXMLParameters(ModelDefinition model, SpatialInformationObject detection) {
        // Never returns null; empty on null input, missing data or an error.
        String[] result = new String[0];
        try {
            if (model == null || detection == null) return result;
            Element[] array = getDetectorElements(model, detection);
            if (array == null) return result;

            ArrayList<String> arrayList = new ArrayList<>();
            // Loop through attributes
            for (int i = 0; i < array.length; i++) {
                arrayList.add(array[i].getTagName());
            }
            result = arrayList.toArray(new String[0]);
        } catch (Exception e) {
            Message.printError("DetectionAttributes", e, "Error while get detector xml parameters.");
            return result;
        }

        return result;
    }

    /**
     * Get the list of attributes of the DETECTOR attribute
     *
     * @param model     {@link ModelDefinition}
     * @param detection {@link SpatialInformationObject}
     * @return a LinkedHashMap with all the detector's parameters
     */
    public static LinkedHashMap<String, String> getDetectorAttributes(ModelDefinition model, SpatialInformationObject detection) {
        // LinkedHashMap keeps document order; a duplicate tag keeps its first position but takes
        // the last value.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (model == null || detection == null) return map;
        try {
            Element[] array = getDetectorElements(model, detection);
            if (array == null) return map;

            // Loop through attributes
            for (int index = 0; index < array.length; ++index) {
                Element element = array[index];
                map.put(element.getTagName(), element.getTextContent());
            }
        } catch (Exception e) {
            Message.printError("DetectionAttributes", e, "Error while get detector attributes.");
            return map;
        }

        return map;
    }

    /**
     * Method to get the value from the name
     *
     * @param model     {@link ModelDefinition}
     * @param detection {@link SpatialInformationObject}
     * @param key      Attribute's detector's key
     * @return the matching parameter
     */
    public static String getDetectorAttributeValue(ModelDefinition model, SpatialInformationObject detection, String key) {
        // Exact, case-sensitive match on the tag name; the first matching element wins, unlike the
        // map builders where later duplicates overwrite.
        if (model == null || detection == null || key == null) return null;
        try {
            Element[] array = getDetectorElements(model, detection);
            if (array == null) return null;
            // Loop through attributes
            for (int index = 0; index < array.length; ++index) {
                Element node = array[index];
                String nodeName = node.getTagName();
                // Compare names
                if (nodeName.equals(key)) {
                    return node.getTextContent();
                }
            }
        } catch (Exception e) {
            Message.printError("DetectionAttributes", e, "Error while get detector attribute value.");
            return null;
        }
        return null;
    }

    /**
     * Method to get the value from the name
     *
     * @param map LinkedHashMap with all the detector's parameters
     * @param key Attribute's detector's key
     * @return the matching parameter
     */
    public static String getDetectorAttributeValue(LinkedHashMap<String, String> map, String key) {
        if (map == null || key == null) return null;
        return map.getOrDefault(key, null);
    }

    /**
     * Method to get the value of the DETECTOR attribute
     */
    public static Object getDetectorValue(ModelDefinition model, SpatialInformationObject detection) {
        // model and detection must not be null; neither is checked here.
        AttributeSetDefinition attributesSetDefinition = model.findAttributeSet("Attributes");
        int index = -1;
        if (attributesSetDefinition != null) {
            index = attributesSetDefinition.indexOf(ELEMENT_DETECTOR);
        }
        Object value = null;
        // Returns null when the "Attributes" set or its DETECTOR entry is missing, and the type's
        // default value when the attribute is unset.
        if (index >= 0) {
            value = detection.getAttribute(model, attributesSetDefinition.getName(), ELEMENT_DETECTOR);
            if (value == null) {
                AttributeDefinition attributeDefinition = attributesSetDefinition.get(index);
                value = AttributeTypes.getDefaultValue(attributeDefinition.getType());
            }
        }
        return value;
    }

    /**
     * Method to get the value of the GROUP_ID attribute
     */
    public static int getGroupID(ModelDefinition model, SpatialInformationObject detection) {
        // Requires GROUP_ID to be set and stored as an Integer; otherwise unboxing or the cast
        // throws.
        return (Integer) detection.getAttribute(model, "Attributes", "GROUP_ID");
    }

    /**
     * Method to get the value of the CREATE_DATE_TIME attribute
     */
    public static String getCreatedDate(ModelDefinition model, SpatialInformationObject detection) {
        return (String) detection.getAttribute(model, "Attributes", "CREATE_DATE_TIME");
    }

    public static final String PLANAR_IMG_TYPE = "planar";
    public static final String PANORAMA_IMG_TYPE = "panorama";

    public static final String POSITION_CENTER = "Center";
    public static final String POSITION_LEFT = "Left";
    public static final String POSITION_RIGHT = "Right";
    public static final String POSITION_TOP = "Top";
    public static final String POSITION_BOTTOM = "Bottom";

    public static final String CHILD_TYPE_MEASURED = "measured";
    public static final String CHILD_TYPE_TOP = "top";
    public static final String CHILD_TYPE_BOTTOM = "bottom";
    public static final String CHILD_TYPE_ATTACHMENT = "attachment";

    public static final String SA_TOP_COORDINATE = "top_coordinate";
    public static final String SA_BOTTOM_COORDINATE = "bottom_coordinate";
    public static final String SA_TOP_DIAMETER = "top_diameter";
    public static final String SA_BOTTOM_DIAMETER = "bottom_diameter";
    public static final String SA_LINE = "line";
    public static final String SA_TREE = "tree";
    public static final String SA_TRUNK = "trunk";
    public static final String SA_SHAPE = "shape";


    /**
     * Storage form of a key: "width" becomes PREFIX + "_width".
     */
    public static String getFD(String key){
        return DetectorAttributeFunctionLibrary.PREFIX+"_"+key;
    }
    /**
     * Display form, with a space in place of the underscore.
     */
    public static String getFDUsername(String key){
        return DetectorAttributeFunctionLibrary.PREFIX+" "+key;
    }
    public static boolean startWithFD(String key){
        if(key==null) return false;
        return key.startsWith(DetectorAttributeFunctionLibrary.PREFIX+"_");
    }
    /**
     * key must not be null, unlike startWithFD.
     */
    public static String getUsername(String key){
        if(key.startsWith(DetectorAttributeFunctionLibrary.PREFIX+"_")){
            // replace strips every occurrence of PREFIX + "_" in the key, not only the leading
            // one.
            key=key.replace(DetectorAttributeFunctionLibrary.PREFIX+"_","");
        }
        return key;
    }
}
