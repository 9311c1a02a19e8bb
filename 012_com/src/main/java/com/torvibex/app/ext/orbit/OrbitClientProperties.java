package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.ext.orbit.publics.MapObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Contains all orbitclient properties
 */
public class OrbitClientProperties {

    public static final String MODULE = "OrbitClientProperties";

    // Contains all data for the configuration
    private DataObjectMap configurationMap;


    /**
     * Creates the configuration from the given workspace element
     * @param workspaceElement DataKey
     */
    public OrbitClientProperties(DataKey workspaceElement) {
        // Get the configuration
        this.configurationMap = new DataObjectMap(workspaceElement).getDataObjectMap("CLIENTCONFIGURATION");

        // If not found, get an empty configuration
        if (configurationMap==null)
            this.configurationMap = new DataObjectMap();
    }


    /**
     * Returns the configuration, or an empty configuration if none is defined
     */
    public DataObjectMap getConfiguration() {
        // Never null: the constructor substitutes an empty map when CLIENTCONFIGURATION is absent.
        return this.configurationMap;
    }

    public boolean getShowObjectPreview() {
        return Numbers.getBoolean(this.configurationMap.getString("SHOW_OBJECT_PREVIEW", null), true);
    }

    public boolean getShowAttributeName() {
        return Numbers.getBoolean(this.configurationMap.getString("SHOW_ATTRIBUTE_NAME", null), false);
    }
    
    public boolean getShowAttributeUsername() {
        return Numbers.getBoolean(this.configurationMap.getString("SHOW_ATTRIBUTE_USERNAME", null), true);
    }

    public boolean getShowAttributeType() {
        return Numbers.getBoolean(this.configurationMap.getString("SHOW_ATTRIBUTE_TYPE", null), false);
    }

    /**
     * Returns the default datasetlist.
     * @return String
     */
    public String getDefaultDatasetlist() {
        return this.configurationMap.getString("DEFAULT_DATASETLIST", null);
    }

    /**
     * Returns the scaling factor used to zoom to a focus
     * @return double
     */
    public double getScaleZoomToFocus() {
        // The configured value is a scale denominator and its reciprocal is returned. The default
        // 500.0 gives 0.002, and 250 gives 0.004. A value of 0 gives Infinity by double division.
        double value = Numbers.getDouble(this.configurationMap.getString("SCALE_ZOOM_TO_FOCUS", "500.0"), 500.0);
        return 1.0 / value;
    }

    /**
     * Returns a string with all dataset-names used for calculating the overview
     * @return String
     */
    public String getOverviewDataSetNames() {
        return this.configurationMap.getString("OVERVIEW", "");
    }

    public String getOverviewFocusDataSetNames() {
        return this.configurationMap.getString("OVERVIEW_FOCUSDATASETS", "");
    }

    
    /**
     * Returns the query items
     * @return DataObjectMap[]
     */
    public DataObjectMap[] getQueryMaps() {
        // Get all query items
        DataObjectMap queryContainer = this.configurationMap.getDataObjectMap("QUERIES");
        // QUERY children are read from inside the QUERIES element of the configuration.
        return EDLUtils.getDataObjectMaps(queryContainer, "QUERY");
    }


    /**
     * Returns an array will all meta-datamaps
     * @return DataObjectMap[]
     */
    public DataObjectMap[] getMetaDataMaps() {
        // Get all maps
        DataObjectMap metaDataContainer = this.configurationMap.getDataObjectMap("METADATA");
        return EDLUtils.getDataObjectMaps(metaDataContainer, "DATASET");
    }


    /**
     * Returns the properties for the given attribute-query-id
     * @param queryType String
     * @return DataObjectMap, or null,
     */
    public static DataObjectMap findQueryProperties(ArrayList<DataObjectMap> queryList, String queryType) {
        // TYPE is compared without regard to case. Entries without TYPE read as "?", so they match
        // only a "?" query type. A null queryType matches nothing, since equalsIgnoreCase(null) is
        // false.
        for (int i = 0; i < queryList.size(); i++) {
            DataObjectMap properties = queryList.get(i);
            String foundQueryType = properties.getString("TYPE", "?");

            if (foundQueryType.equalsIgnoreCase(queryType))
                return properties;
        }

        // Not found
        return null;
    }


    /**
     * Returns the corresponding datasetname for the given query properties
     * @param queryProperties DataObjectMap
     * @return String
     */
    public String getDataSetNameForQuery(DataObjectMap queryProperties) {
        // Meta-mappings in DATASETNAME, such as <EDLUSERNAME>, are replaced before the name is
        // returned.
        return Settings.replaceMetaMappings(queryProperties.getString("DATASETNAME"));
    }


    /**
     * Returns the corresponding meta-dataset name for the given meta-name
     * @param metaDataList ArrayList<DataObjectMap>
     * @param metaName String
     * @return String, or null if not found
     */
    public static String getMetaDataSetName(ArrayList<DataObjectMap> metaDataList, String metaName) {
        // METANAME is compared without regard to case and the first match wins. A miss logs a
        // warning and returns null.
        for (int i = 0; i < metaDataList.size(); i++) {
            DataObjectMap map = metaDataList.get(i);

            String foundMetaName = map.getString("METANAME", "?");

            if (foundMetaName.equalsIgnoreCase(metaName))
                return map.getString("NAME");
        }

        Message.printWarning(MODULE, "Unable to find meta-dataset name '" + metaName + "'");
        // Not found
        return null;
    }


    /**
     * Returns the corresponding meta-dataset year for the given meta-name
     * @param metaDataList ArrayList<DataObjectMap>
     * @param metaName String
     * @return String, or "0000" if not found
     */
    public static String getMetaDataSetYear(ArrayList<DataObjectMap> metaDataList, String metaName) {
        // A matching dataset without YEAR also yields "0000", but logs no warning, unlike a
        // missing dataset.
        for (int i = 0; i < metaDataList.size(); i++) {
            DataObjectMap map = metaDataList.get(i);

            String foundMetaName = map.getString("METANAME", "?");

            if (foundMetaName.equalsIgnoreCase(metaName))
                return map.getString("YEAR", "0000");
        }

        Message.printWarning(MODULE, "Unable to find meta-dataset year '" + metaName + "'");
        // Not found
        return "0000";
    }


    /**
     * Returns the correspodning meta-model-id for the given meta-name
     * @param metaDataList ArrayList<DataObjectMap>
     * @param metaName String
     * @param metaModelName String
     * @return short
     */
    public static short getMetaModelId(ArrayList<DataObjectMap> metaDataList, String metaName, String metaModelName) {
        // The dataset and model name matches both ignore case. If a dataset
        // matches but holds no such model, later datasets are still searched. MODELID must parse
        // as a short (-32768..32767), or NumberFormatException is thrown.
        for (int i = 0; i < metaDataList.size(); i++) {
            DataObjectMap metaDataMap = metaDataList.get(i);

            String foundMetaName = metaDataMap.getString("METANAME", "?");

            if (foundMetaName.equalsIgnoreCase(metaName)) {
                // Dit meta-dataset de gewenste ! Now find the model
                DataObjectMap[] models = EDLUtils.getDataObjectMaps(metaDataMap, "MODEL");

                for (int j = 0; j < models.length; j++) {
                    if (models[j].getString("METANAME").equalsIgnoreCase(metaModelName))
                        return Short.parseShort(models[j].getString("MODELID"));
                }
            }
        }

        Message.printWarning(MODULE, "Unable to find meta-model id '" + metaName + ":" + metaModelName + "'");
        // Not found
        return 0;
    }


    /**
     * Returns the actual attributeset name for the given meta-data entries
     * @param metaDataList ArrayList<DataObjectMap>
     * @param metaName String
     * @param metaModelName String
     * @param metaAttributeSetName String
     * @return String, or null if not found
     */
    public static String getMetaAttributeSetName(ArrayList<DataObjectMap> metaDataList, String metaName, String metaModelName,
                                                 String metaAttributeSetName) {
        // Walks dataset, MODEL and ATTRIBUTESET levels, each matched on METANAME without regard to
        // case, and returns NAME of the first full match. A partial match keeps scanning the later
        // datasets.
        for (int i = 0; i < metaDataList.size(); i++) {
            DataObjectMap metaDataMap = metaDataList.get(i);

            String foundMetaName = metaDataMap.getString("METANAME", "?");

            if (foundMetaName.equalsIgnoreCase(metaName)) {
                // Dit meta-dataset de gewenste ! Now find the model
                DataObjectMap[] models = EDLUtils.getDataObjectMaps(metaDataMap, "MODEL");

                for (int j = 0; j < models.length; j++) {
                    if (models[j].getString("METANAME").equalsIgnoreCase(metaModelName)) {
                        DataObjectMap[] attributeSets = EDLUtils.getDataObjectMaps(models[j], "ATTRIBUTESET");

                        for (int k = 0; k < attributeSets.length; k++) {
                            if (attributeSets[k].getString("METANAME").equalsIgnoreCase(metaAttributeSetName))
                                return attributeSets[k].getString("NAME");
                        }
                    }
                }
            }
        }

        Message.printWarning(MODULE, "Unable to find meta-attributeset name '" + metaName + ":" + metaModelName + ":" 
                             + metaAttributeSetName + "'");
        // Not found
        return null;
    }


    /**
     * Returns the actual attributename for the given meta-data entries
     * @param metaDataList ArrayList<DataObjectMap>
     * @param metaName String
     * @param metaModelName String
     * @param metaAttributeSetName String
     * @param metaAttributeName String
     * @return String, or null if not found
     */
    public static String getMetaAttributeName(ArrayList<DataObjectMap> metaDataList, String metaName, String metaModelName,
                                              String metaAttributeSetName, String metaAttributeName) {
        // Same walk as getMetaAttributeSetName, one level deeper into ATTRIBUTE.
        for (int i = 0; i < metaDataList.size(); i++) {
            DataObjectMap metaDataMap = metaDataList.get(i);

            String foundMetaName = metaDataMap.getString("METANAME", "?");

            if (foundMetaName.equalsIgnoreCase(metaName)) {
                // Dit meta-dataset de gewenste ! Now find the model
                DataObjectMap[] models = EDLUtils.getDataObjectMaps(metaDataMap, "MODEL");

                for (int j = 0; j < models.length; j++) {
                    if (models[j].getString("METANAME").equalsIgnoreCase(metaModelName)) {
                        DataObjectMap[] attributeSets = EDLUtils.getDataObjectMaps(models[j], "ATTRIBUTESET");

                        for (int k = 0; k < attributeSets.length; k++) {
                            if (attributeSets[k].getString("METANAME").equalsIgnoreCase(metaAttributeSetName)) {
                                DataObjectMap[] attributes = EDLUtils.getDataObjectMaps(attributeSets[k], "ATTRIBUTE");

                                for (int l = 0; l < attributes.length; l++) {
                                    if (attributes[l].getString("METANAME").equalsIgnoreCase(metaAttributeName))
                                        return attributes[l].getString("NAME");
                                }
                            }
                        }
                    }
                }
            }
        }

        Message.printWarning(MODULE, "Unable to find meta-attribute name '" + metaName + ":" + metaModelName + ":" 
                             + metaAttributeSetName + ":" + metaAttributeName + "'");
        // Not found
        return null;
    }


    /**
     * Returns an array with the datasetnames that should obtain the focus by default.
     * When no default focus is set, null is returned.
     * WARNING: All meta-mappings within the datasetname are replaced !
     * @return String[]
     */
    public String[] getDefaultFocusDataSets() {
        // An absent key returns null, whereas an empty string returns an empty array. For example,
        // "a, b ,,c" gives ["a","b","c"], because StringTokenizer skips empty tokens. A blank
        // token such as " " still adds an empty name after trim.
        String dataSetNames = this.configurationMap.getString("FOCUSDATASETS");

        // If null, return
        if (dataSetNames==null)
            return null;

        ArrayList<String> dataSetList = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(dataSetNames, ",");
        while (tokens.hasMoreTokens()) {
            String dataSetName = tokens.nextToken().trim();

            // WARNING: Replace all meta-mappings to available database names !
            dataSetName = Settings.replaceMetaMappings(dataSetName);

            dataSetList.add(dataSetName);
        }

         // Done
        String []tempArray = new String[0];
        tempArray = dataSetList.toArray(tempArray);
        return tempArray;
    }


    /**
     * Returns an array with the datasetnames that should be visible by default.
     * An empty array is returned when no datasets are configured.
     * @return String[]
     */
    public String[] getDefaultVisibleDataSets() {
        // Unlike FOCUSDATASETS, an absent SHOWDATASETS key gives an empty array, never null.
        String dataSetNames = this.configurationMap.getString("SHOWDATASETS");

        // If null, return
        if (dataSetNames==null)
            return new String[0];

        ArrayList<String> dataSetList = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(dataSetNames, ",");
        while (tokens.hasMoreTokens()) {
            String dataSetName = tokens.nextToken().trim();

            // WARNING: Replace all meta-mappings to available database names !
            dataSetName = Settings.replaceMetaMappings(dataSetName);

            dataSetList.add(dataSetName);
        }

         // Done
        String []tempArray = new String[0];
        tempArray = dataSetList.toArray(tempArray);
        return tempArray;
    }

    /**
     * The same map as getConfiguration. OrbitClient reads "geocodeserver.service" from it.
     */
    protected DataObjectMap getObjectMap() {
        return this.configurationMap;
    }


    /**
     * Creates an appropriate attributerestriction for the given map-object and query-properties.
     * @param queryProperties DataObjectMap
     * @param mapObject MapObject
     * @return AttributeRestriction, or null if invalid/not found
     */
    public static AttributeRestriction createAttributeRestrictionForQuery(DataObjectMap queryProperties, MapObject mapObject) {
        // First get the modelid and attributeset name
        short modelId = new Short(queryProperties.getString("MODELID")).shortValue();
        // MODELID is parsed on the line above, before this check, so a missing or non-numeric
        // MODELID throws NumberFormatException instead of returning null.
        String attributeSetName = queryProperties.getString("ATTRIBUTESETNAME");

        if (attributeSetName==null)
            return null;

        // Create the appropriate restriciton
        AttributeRestriction restriction = new AttributeRestriction(modelId);

        Message.print(MODULE, "Creating attribute query for model " + modelId + " and attribute set '" 
                      + attributeSetName + "'");

        // Now lets try to find the fields
        DataObjectMap[] fields = EDLUtils.getDataObjectMaps(queryProperties, "FIELD");
        Message.print(MODULE, "Numbers of Fields : " + fields.length);
        // With zero fields, the properties are logged and a restriction without items is still
        // returned.
        if (fields.length==0)
        Message.print(MODULE, "Print the query-properties : " + queryProperties.toString());
        
        // Every field needs NAME, ATTRIBUTENAME, TYPE and a value in the map object. Any miss
        // makes the whole method return null, never a partial restriction.
        for (int i = 0; i < fields.length; i++) {
            DataObjectMap field = fields[i];

            // Get the 'NAME' destination name
            String fieldName = field.getString("NAME");
            if (fieldName==null) {
                Message.printError(MODULE, "Empty 'NAME'");
                return null;
            }

            // Get ATTRIBUTENAME element
            String attributeName = field.getString("ATTRIBUTENAME");
            if (attributeName==null) {
                Message.printError(MODULE, "Empty 'ATTRIBUTENAME'");
                return null;
            }

            // Get the 'type' : I1, I2, I4, I8, F4, F8, S
            String type = field.getString("TYPE");
            if (type==null) {
                Message.printError(MODULE, "Empty 'TYPE'");
                return null;
            }

            // Go fetch the value of the field
            String value = mapObject.getProperties().getString(fieldName);
            if (value==null) {
                Message.print(MODULE, "Could not find query field '" + fieldName + "' in map object properties ("
                              + mapObject.getProperties() + ")");
                return null;
            }

            // Convert the value based on type
            Object converted;
            // Type codes ignore case. The number constructors throw NumberFormatException on bad
            // text, and it is not caught here. For example, "300" for I1 fails because a byte
            // holds -128..127.
            if (type.equalsIgnoreCase("I1"))
                converted = new Byte(value); // I1
            else  if (type.equalsIgnoreCase("I2"))
                converted = new Short(value); // I2
            else  if (type.equalsIgnoreCase("I4"))
                converted = new Integer(value); // I4
            else  if (type.equalsIgnoreCase("I8"))
                converted = new Long(value); // I8
            else  if (type.equalsIgnoreCase("F4"))
                converted = new Float(value); // F4
            else  if (type.equalsIgnoreCase("F8"))
                converted = new Double(value); // F8
            else  if (type.equalsIgnoreCase("S"))
                converted = new String(value); // S
            else  {
                Message.print(MODULE, "Unsupported field type '" + type + "'");
                return null;
            }

            // Add it to the query
            Message.print(MODULE, "Adding restriction for attribute '" + attributeName + "' : [" + converted + "]");
            // Each field adds one item holding a single-element value array, in the order the
            // fields are listed.
            restriction.add(new AttributeRestrictionItem(attributeSetName, attributeName, new Object[] {converted}));
        }

        Message.print(MODULE, "Successfully created attribute query");

        // Done
        return restriction;
    }
}
