/*
 * Builds the choices for a dataset type combo box and maps the chosen entry back to either a
 * feature detector or a type keyword. Each entry is an ItemHolder whose object is either a
 * FeatureDetector or one of four keyword strings, and every selection helper reads that object
 * from the combo's current item. Attribute definitions for a preset come either from a detector's
 * own attributes or from measure functions, whose expression is set to the function definition's
 * name. Custom presets map a name to an attribute array and are stored as one XML file per name in
 * the preset_config folder under the user data path.
 */
package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.tool.Files;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.ItemHolderComparator;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PresetConfiguration {

    /**
     * These keywords are the objects held by the non-detector combo entries, and the is...Selected
     * checks compare against them with equals, so a keyword changed here changes both what the
     * model holds and what is recognised.
     */
    private static String standardDatasetType = "standard";
    private static String symbolsDatasetType = "symbols";
    private static String gpxDatasetType = "gpx";
    private static String boxesDatasetType = "boxes";

    /**
     * Returns a model whose first entry is always the standard dataset, followed by the detector
     * entries and the boxes, symbols and gpx entries sorted together by ItemHolderComparator.
     * Boxes is always added, while symbols and gpx are added only when their flags are true. Any
     * exception is reported through Message and null is returned, so callers must handle a null
     * model.
     */
    public static DefaultComboBoxModel getComboBoxModel(boolean gpx,boolean symbols) {
        try {
            ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
            // A detector entry needs all of the following: semi automated use enabled, a feature
            // type ready for preset use, a non-null semi automated detector, and a spatial type
            // above zero for that detector's feature type.
            if (DetectorManager.CAN_USE_SEMI_AUTOMATED) {
                for (int i = 0; i < DetectorManager.FEATURETYPES.length; i++) {
                    String featureType = DetectorManager.FEATURETYPES[i];
                    if(DetectorManager.readyToUseAsPresetConfiguration(featureType)) {
                        //Get the semi automated detector of the current feature type
                        FeatureDetector featureDetector = DetectorManager.getFeatureDetector(featureType,"semi_automated");
                        if (featureDetector != null) {
                            int spatialType = DetectorManager.getSpatialType(featureDetector.getFeatureType(),0);
                            if (spatialType > 0) {
                                //The feature detector supports semi automated detection
                                //and has a spatial type
                                ItemHolder holder = new ItemHolder(featureDetector,featureDetector.getFeatureName());
                                items.add(holder);
                            }
                        }
                    }
                }
            }
            // Each keyword entry takes its label from the language settings, with the given
            // English text as the fallback.
            if(symbols) {
                items.add(new ItemHolder(symbolsDatasetType,Settings.getLanguage("uif.preset_configuration.combobox.symbols","Dynamic Symbols Dataset")));
            }
            items.add(new ItemHolder(boxesDatasetType,Settings.getLanguage("uif.preset_configuration.combobox.boxes","Boxes")));
            if(gpx)
                items.add(new ItemHolder(gpxDatasetType,Settings.getLanguage("uif.preset_configuration.combobox.gpx","GPX")));
            // Sorting happens before the standard entry is added, so the standard entry stays
            // first whatever its label. For example, with gpx on, symbols off and no detectors,
            // the model is Standard Dataset followed by Boxes and GPX in comparator order.
            Collections.sort(items,new ItemHolderComparator());
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            //The standard dataset is always the first entry
            model.addElement(new ItemHolder(standardDatasetType,Settings.getLanguage("uif.preset_configuration.combobox.standard","Standard Dataset")));
            for (int i = 0; i < items.size(); i++) {
                model.addElement(items.get(i));
            }
            return model;
        }
        catch(Exception e) {
            Message.printError(PresetConfiguration.class.getSimpleName(),e,"Error while get combobox model.");
        }
        return null;
    }

    /**
     * Returns the detector held by the selected entry, or null when nothing is selected or the
     * entry holds a keyword string. Every item is cast to ItemHolder, as the model from
     * getComboBoxModel provides.
     */
    public static FeatureDetector getSelectedFeatureDetector(JComboBox window) {
        Object selectedValue = window.getSelectedItem();
        if (selectedValue == null) {
            return null;
        } else {
            ItemHolder holder = (ItemHolder) selectedValue;
            Object obj = holder.getObject();
            if (obj != null && obj instanceof FeatureDetector) {
                FeatureDetector detector = (FeatureDetector) obj;
                return detector;
            }
        }
        return null;
    }

    /**
     * Counterpart of getSelectedFeatureDetector: returns the keyword string of the selected entry,
     * or null for a detector entry or an empty selection.
     */
    public static String getSelectedDatasetType(JComboBox window) {
        Object selectedValue = window.getSelectedItem();
        if (selectedValue == null) {
            return null;
        } else {
            ItemHolder holder = (ItemHolder) selectedValue;
            Object obj = holder.getObject();
            if (obj != null && obj instanceof String) {
                String str = (String) obj;
                return str;
            }
        }
        return null;
    }
    
    /**
     * All four is...Selected checks follow one pattern: a null type, from a detector entry or no
     * selection, gives false, and otherwise the keyword is compared with equals.
     */
    public static boolean isStandardDataSetSelected(JComboBox window) {
        String type = getSelectedDatasetType(window);
        if(type == null)
            return false;
        if(type.equals(standardDatasetType))
            return true;
        return false;
    }

    public static boolean isSymbolsDataSetSelected(JComboBox window) {
        String type = getSelectedDatasetType(window);
        if(type == null)
            return false;
        if(type.equals(symbolsDatasetType))
            return true;
        return false;
    }

    public static boolean isGPXDataSetSelected(JComboBox window) {
        String type = getSelectedDatasetType(window);
        if(type == null)
            return false;
        if(type.equals(gpxDatasetType))
            return true;
        return false;
    }

    public static boolean isBoxesDataSetSelected(JComboBox window) {
        String type = getSelectedDatasetType(window);
        if(type == null)
            return false;
        if(type.equals(boxesDatasetType))
            return true;
        return false;
    }
    
        
    /**
     * Each returned definition is the result of copy() on the detector's entry, so the user name
     * and expression changes below are made on that result. A missing display name is filled from
     * DetectionAttributes using the attribute name. A null detector or a null attribute list gives
     * an empty array, never null.
     */
    public static AttributeDefinition[] getFeatureDetectionAttributes(FeatureDetector detector, int mode) {
        ArrayList<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
        AttributeDefinition[] attributes;
        if(detector != null) {
            attributes = detector.getAttributeDefinitionList(mode);
            if(attributes != null) {
                for(int i = 0; i < attributes.length; i++) {
                    AttributeDefinition current = attributes[i];
                    String name = current.getName();
                    AttributeDefinition attribute = current.copy();
                    if(attribute.getUserName() == null) {
                        //The username is not defined
                        attribute.setUserName(DetectionAttributes.getUsername(name));
                    }
                    // With the expression set to the attribute's own name,
                    // writeCustomPresetConfigurations stores the rule as "expression" unless the
                    // copy also has allowed values.
                    attribute.setExpression(name);
                    list.add(attribute);
                }
            }
        }
        return list.toArray(new AttributeDefinition[0]);
    }

    /**
     * Builds one attribute from a measure function id: the name comes from the function's
     * attribute name, and the description and result type come from its FunctionDefinition. The
     * expression is the definition's name. With useText, the point ids get fixed plane labels and
     * any other id keeps the function's own username; without it, every id keeps that username.
     */
    private static AttributeDefinition createMeasureAttribute(Integer attributeID,boolean useText) {
        MeasureAttributeFunction function = new MeasureAttributeFunction(attributeID);
        FunctionDefinition definition= function.getDefinition();
        String expression = definition.getName();
        String name = function.getAttributeName();
        String description = definition.getDescription();
        int type = definition.getResultType();
        AttributeDefinition attribute = new AttributeDefinition(name,description,type,null);
        if(useText) {
            //We use a text constant for the measures in ground plane and top plane
            String username = function.getUsername();
            // POINT1 to POINT4 are labelled "Ground plane" P1 to P4, and POINT5 to POINT8 are
            // numbered again from P1 as "Top plane". For example, POINT6_Y becomes "Top plane P2
            // Y".
            if(attributeID == MeasureAttributeFunction.POINT1_X) {
                username = "Ground plane P1 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT1_Y) {
                username = "Ground plane P1 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT1_Z) {
                username = "Ground plane P1 Z";
            }
            else if( attributeID == MeasureAttributeFunction.POINT2_X) {
                username = "Ground plane P2 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT2_Y) {
                username = "Ground plane P2 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT2_Z) {
                username = "Ground plane P2 Z";
            }
            else if( attributeID == MeasureAttributeFunction.POINT3_X) {
                username = "Ground plane P3 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT3_Y) {
                username = "Ground plane P3 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT3_Z) {
                username = "Ground plane P3 Z";
            }
            else if( attributeID == MeasureAttributeFunction.POINT4_X) {
                username = "Ground plane P4 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT4_Y) {
                username = "Ground plane P4 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT4_Z) {
                username = "Ground plane P4 Z";
            }
            else if( attributeID == MeasureAttributeFunction.POINT5_X) {
                username = "Top plane P1 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT5_Y) {
                username = "Top plane P1 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT5_Z) {
                username = "Top plane P1 Z";
            }
            else if( attributeID == MeasureAttributeFunction.POINT6_X) {
                username = "Top plane P2 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT6_Y) {
                username = "Top plane P2 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT6_Z) {
                username = "Top plane P2 Z";
            }
            else if( attributeID == MeasureAttributeFunction.POINT7_X) {
                username = "Top plane P3 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT7_Y) {
                username = "Top plane P3 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT7_Z) {
                username = "Top plane P3 Z";
            }
            else if( attributeID == MeasureAttributeFunction.POINT8_X) {
                username = "Top plane P4 X";
            }
            else if( attributeID == MeasureAttributeFunction.POINT8_Y) {
                username = "Top plane P4 Y";
            }
            else if( attributeID == MeasureAttributeFunction.POINT8_Z) {
                username = "Top plane P4 Z";
            }
            attribute.setUserName(username);
        }
        else {
            attribute.setUserName(function.getUsername());            
        }
        attribute.setExpression(expression);
        return attribute;
    }

    /**
     * Collects measure attributes for the detector's feature type and the given mode, keeping each
     * function's own username because useText is false. A null detector or a null function list
     * gives an empty array.
     */
    public static AttributeDefinition[] getMeasureFunctionAttributes(FeatureDetector detector, int mode) {
        ArrayList<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
        if(detector != null) {
            ArrayList<Integer> functionList = MeasureManager.getMeasureAttributeFunctions(detector.getFeatureType(), mode);
            if (functionList != null) {
                for (int i = 0; i < functionList.size(); i++) {
                    int attributeID = functionList.get(i);
                    AttributeDefinition attribute = createMeasureAttribute(attributeID, false);
                    list.add(attribute);
                }
            }
        }
        return list.toArray(new AttributeDefinition[0]);
    }

    /**
     * Variant that takes no detector: it asks MeasureManager for the measure functions of the mode
     * alone and applies the fixed plane labels to point coordinates because useText is true.
     */
    public static AttributeDefinition[] getMeasureFunctionAttributes(int mode) {
        ArrayList<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
        ArrayList<Integer> functionList = MeasureManager.getMeasureAttributeFunctions(mode);
        if (functionList != null) {
            for (int i = 0; i < functionList.size(); i++) {
                int attributeID = functionList.get(i);
                AttributeDefinition attribute = createMeasureAttribute(attributeID,true);
                list.add(attribute);
            }
        }
        return list.toArray(new AttributeDefinition[0]);
    }


    /**
     * Writes one file per map key into the preset_config directory, and a null map writes nothing.
     * Each attribute becomes an Attribute element with Name, DisplayName, DataType and Rule
     * children, plus either an Expression or a ValueList. The try block covers the whole loop, so
     * the first exception is reported and no later keys are written, while files already written
     * stay on disk.
     */
    public static void writeCustomPresetConfigurations(HashMap<String,AttributeDefinition[]> table) {
        if(table == null)
            return;
        try {
            String dirValue = "<USERDATAPATH>/preset_config";
            // The <USERDATAPATH> placeholder is resolved through Settings before the path is used.
            dirValue = Settings.replaceMetaMappings(dirValue);
            File dir = new File(dirValue);
            Iterator<String> it = table.keySet().iterator();
            while(it.hasNext()) {
                String name = it.next();
                Document doc = XMLDocuments.newDocument();
                Element e = XMLDocuments.appendElement(doc, "Attributes", null);
                AttributeDefinition[] attributes = table.get(name);
                for (int i = 0; i < attributes.length; i++) {
                    AttributeDefinition attribute = attributes[i];
                    Element e1 = XMLDocuments.appendElement(e, "Attribute", null);
                    String attributeName = attribute.getName();
                    XMLDocuments.appendElement(e1, "Name", attributeName);
                    XMLDocuments.appendElement(e1, "DisplayName", attribute.getUserName());
                    XMLDocuments.appendElement(e1,"DataType",AttributeTypes.getTypeDescription(attribute.getType()));
                    AttributeValueList list = attribute.getAllowedValues();
                    String expression = attribute.getExpression();
                    // Allowed values take precedence over an expression. An attribute that has
                    // both is written as "valuelist" without its expression, and one with neither
                    // gets an empty Rule element.
                    String rule = "";
                    if(list != null) {
                        rule = "valuelist";
                    }
                    else if(expression != null) {
                        rule = "expression";
                    }
                    XMLDocuments.appendElement(e1,"Rule",rule);
                    if(rule.equals("expression")) {
                        XMLDocuments.appendElement(e1,"Expression",expression);
                    }
                    else if(rule.equals("valuelist")) {
                        Element e2 = XMLDocuments.appendElement(e1,"ValueList",null);
                        for(int j=0;j<list.size();j++) {
                            Element e3 = XMLDocuments.appendElement(e2,"Item",null);
                            // Each value is written as its string form, and
                            // readCustomPresetConfigurations parses it back with
                            // AttributeTypes.valueFromString using the stored DataType.
                            XMLDocuments.appendElement(e3,"Value",list.get(j)+"");
                            XMLDocuments.appendElement(e3,"Label",list.getLabel(j));
                        }
                    }
                }
                // The map key becomes the file name, and the reader strips the extension again to
                // recover the same key.
                File xml = new File(dir,name+".xml");
                String xmlPath = xml.getPath();
                XMLDocuments.writeDocument(doc, xmlPath, true);
            }
        }
        catch(Exception e) {
            Message.printError(PresetConfiguration.class.getSimpleName(),e,"Error while writing preset configurations.");
        }
    }

    /**
     * Reads each .xml file in the preset_config directory into a map keyed by the file name
     * without its extension. Returns null when the directory does not exist or when any exception
     * occurs, and returns an empty map when no file yields attributes.
     */
    public static HashMap<String,AttributeDefinition[]> readCustomPresetConfigurations() {
        try {
            String dirValue = "<USERDATAPATH>/preset_config";
            dirValue = Settings.replaceMetaMappings(dirValue);
            if(!FileSystem.exists(dirValue))
                return null;
            HashMap<String,AttributeDefinition[]> table = new HashMap<String,AttributeDefinition[]>();
            File dir = new File(dirValue);
            String[] filenames = Files.listFiles(dir, "*.xml", false);
            for(int i=0;i<filenames.length;i++) {
                String filePath = filenames[i];
                String name = FileSystem.getName(filePath, false);
                Document doc = XMLDocuments.readDocument(filePath);
                // Files for which readDocument returns null, or which have no Attributes child,
                // add nothing and are skipped without a message.
                if(doc != null) {
                    Node e = XMLDocuments.getChild(doc, "Attributes");
                    if(e != null) {
                        ArrayList<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
                        for(Node n : XMLDocuments.getChildren(e, "Attribute")) {
                            Node[] children = XMLDocuments.getChildren(n, "Name");
                            // An Attribute is used only when it has exactly one Name element.
                            // DisplayName, DataType and Rule are each read only when exactly one
                            // element is present; otherwise the display name stays empty and the
                            // type stays 8.
                            if(children!=null && children.length==1) {
                                String attributeName = children[0].getTextContent();
                                String attributeUsername = "";
                                children = XMLDocuments.getChildren(n, "DisplayName");
                                if(children!=null && children.length==1) {
                                    attributeUsername = children[0].getTextContent();
                                }
                                int attributeType = 8;
                                children = XMLDocuments.getChildren(n,"DataType");
                                if(children!=null && children.length==1) {
                                    String typeDescription = children[0].getTextContent();
                                    if(typeDescription != null) {
                                        attributeType = AttributeTypes.parseTypeDescription(typeDescription);
                                    }
                                }
                                // The description is null because the file format stores no
                                // description.
                                AttributeDefinition attribute = new AttributeDefinition(attributeName,null,attributeType,null);
                                attribute.setUserName(attributeUsername);
                                children = XMLDocuments.getChildren(n, "Rule");
                                if(children!=null && children.length==1) {
                                    String rule = children[0].getTextContent();
                                    if(rule != null) {
                                        // Reading mirrors writeCustomPresetConfigurations.
                                        // "expression" restores the Expression text, or null if
                                        // that element is missing. "valuelist" rebuilds the list,
                                        // parsing each value with the attribute's type. Any other
                                        // Rule text, including an empty rule, leaves both the
                                        // expression and the allowed values unset.
                                        if(rule.equals("expression")) {
                                            children = XMLDocuments.getChildren(n, "Expression");
                                            String expression = null;
                                            if(children!=null && children.length==1) {
                                                expression = children[0].getTextContent();
                                            }
                                            attribute.setExpression(expression);
                                        }
                                        else if(rule.equals("valuelist")) {
                                            children = XMLDocuments.getChildren(n,"ValueList");
                                            AttributeValueList list2 = null;
                                            if(children!=null && children.length==1) {
                                                list2 = new AttributeValueList();
                                                for (Node n2 : XMLDocuments.getChildren(children[0], "Item")) {
                                                    Object key = AttributeTypes.valueFromString(attributeType,XMLDocuments.getChildren(n2,"Value")[0].getTextContent());
                                                    String label = XMLDocuments.getChildren(n2,"Label")[0].getTextContent();
                                                    list2.add(key, label);
                                                }
                                            }
                                            // When there is not exactly one ValueList element, the
                                            // allowed values are set to null.
                                            attribute.setAllowedValues(list2);
                                        }
                                    }
                                }
                                list.add(attribute);
                            }
                        }
                        // A file whose Attributes element yields no usable Attribute adds no key
                        // to the map.
                        if(list.size() > 0) {
                            table.put(name, list.toArray(new AttributeDefinition[0]));
                        }
                    }
                }
            }
            return table;
        }
        catch(Exception e) {
            Message.printError(PresetConfiguration.class.getSimpleName(),e,"Error while reading preset configurations.");
        }
        return null;
    }
}
