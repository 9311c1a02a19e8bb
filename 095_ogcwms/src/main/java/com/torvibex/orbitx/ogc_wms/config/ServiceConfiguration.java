/*
 * Holds the WMS service settings: URL prefix, datasets, capabilities texts, keywords, fixed
 * credentials and coordinate reference system list. The constructor fills the defaults used when
 * no configuration.xml exists, and the data object framework reads and writes every field through
 * the property definitions, matched by identity. The service extension passes the URL prefix and
 * credentials on to the operations and repository, and lookup helpers expose dataset names and
 * find a dataset by name.
 */
package com.torvibex.orbitx.ogc_wms.config;

import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.List;

/*
 * Configuration of the Web Map Service (service).
 *
 */
public class ServiceConfiguration implements I_DataObject {

    //
    // Definitions
    //

    private static final DataPropertyDefinition URL_PREFIX = new DataPropertyDefinition("URLPrefix", "up", "9", false);
    /**
     * The last argument is true exactly for the properties exchanged as arrays (datasets,
     * keywords, CRS), while the single-string properties use false.
     */
    private static final DataPropertyDefinition DATA_SET = new DataPropertyDefinition("DataSet", "ds", DataSetConfiguration.class.getCanonicalName(), true);
    private static final DataPropertyDefinition SERVICE_TITLE = new DataPropertyDefinition("ServiceTitle", "st", "9", false);
    private static final DataPropertyDefinition SERVICE_ABSTRACT = new DataPropertyDefinition("ServiceAbstract", "sa", "9", false);
    private static final DataPropertyDefinition SERVICE_KEYWORD = new DataPropertyDefinition("ServiceKeyword", "sk", "9", true);
    private static final DataPropertyDefinition SERVICE_PROVIDER_NAME = new DataPropertyDefinition("ServiceProviderName", "spn", "9", false);
    private static final DataPropertyDefinition SERVICE_PROVIDER_SITE = new DataPropertyDefinition("ServiceProviderSite", "sps", "9", false);
    private static final DataPropertyDefinition SERVICE_ROOT_LAYER_TITLE = new DataPropertyDefinition("ServiceRootLayerTitle", "srlt", "9", false);
    private static final DataPropertyDefinition FIXED_USERNAME = new DataPropertyDefinition("FixedUsername", "fu", "9", false);
    private static final DataPropertyDefinition FIXED_PASSWORD = new DataPropertyDefinition("FixedPassword", "fp", "9", false);
    private static final DataPropertyDefinition CRS = new DataPropertyDefinition("CRS", "c", "9", true);
    /**
     * Every definition handled in getPropertyValue and setPropertyValue must appear here, or the
     * framework will not read or write it.
     */
    private static final DataPropertyDefinition[] PROPERTIES = new DataPropertyDefinition[] {
        URL_PREFIX,
        DATA_SET,
        SERVICE_TITLE,
        SERVICE_ABSTRACT,
        SERVICE_KEYWORD,
        SERVICE_PROVIDER_NAME,
        SERVICE_PROVIDER_SITE,
        SERVICE_ROOT_LAYER_TITLE,
        FIXED_USERNAME,
        FIXED_PASSWORD,
        CRS
    };

    //
    // Public fields (DataKey)
    //

    public  String                        urlPrefix;
    
    /**
     * Each entry is a nested DataSetConfiguration; the constructor starts with an empty list, but
     * the list can become null if set that way through setPropertyValue.
     */
    public  List<DataSetConfiguration>    dataSets;

    public  String                        serviceTitle;
    public  String                        serviceAbstract;
    public  String[]                      serviceKeywords;
    public  String                        serviceProviderName;
    public  String                        serviceProviderSite;
    public  String                        serviceRootLayerTitle;

    /**
     * No default is set, so both stay null until configured and are passed to the repository as
     * null.
     */
    public  String                        fixedUsername;
    public  String                        fixedPassword;

    /**
     * Starts as an empty array, not null.
     */
    public  String[]                      crsList;

    //
    // Initialization
    //

    /*
     * Creates a new object.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new ServiceConfiguration());
    }

    /*
     * Creates a default configuration.
     */
    public ServiceConfiguration() {
        // An empty prefix is the default value given to the operations by applyConfiguration.
        this.urlPrefix = "";
        this.dataSets = new ArrayList<DataSetConfiguration>();
        this.serviceTitle = "EOS WFS Service";
        this.serviceAbstract = "The feature service of the EOS Server";
        this.serviceKeywords = new String[] {"wfs", "mapping"};
        this.serviceProviderName = "Sample Mapping Company";
        this.serviceProviderSite = "https://www.mapping-company.example";
        this.serviceRootLayerTitle = "Layer List";
        this.crsList = new String[] {};
    }

    // Access
    //=======

    /*
     * Returns the dataset mask.
     */
    public String[] getDataSetMask() {
        // Returns the dataset names in list order, e.g. datasets named "roads" and "rivers" give
        // {"roads", "rivers"}; an unnamed dataset gives a null entry and an empty list gives an
        // empty array.
        if(this.dataSets==null) {
            return null;
        }
        String[] masks = new String[this.dataSets.size()];
        for(int idx=0; idx<this.dataSets.size(); idx++) {
            DataSetConfiguration dataSetConfiguration = this.dataSets.get(idx);
            masks[idx] = dataSetConfiguration.dataSetName;
        }
        return masks;
    }

    /*
     * Find a data set, by name.
     */
    public DataSetConfiguration findDataSet(String name) {
        // Returns the first dataset whose name equals the given one, case-sensitively; a dataset
        // without a name never matches, and a null name or no match gives null.
        if(this.dataSets==null) {
            return null;
        }
        for(DataSetConfiguration dataSet : this.dataSets) {
            if(dataSet.dataSetName!=null && dataSet.dataSetName.equals(name)) {
                return dataSet;
            }
        }
        return null;
    }

    // Definitions
    //============

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, PROPERTIES, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if(property==URL_PREFIX) {
            valueSetter.setString(this.urlPrefix);
        } else if(property==DATA_SET) {
            // A null list is passed on as null; otherwise it is copied to an array.
            valueSetter.setObjects(this.dataSets==null ? null : this.dataSets.toArray());
        } else if(property==SERVICE_TITLE) {
            valueSetter.setString(this.serviceTitle);
        } else if(property==SERVICE_ABSTRACT) {
            valueSetter.setString(this.serviceAbstract);
        } else if(property==SERVICE_KEYWORD) {
            valueSetter.setStrings(this.serviceKeywords);
        } else if(property==SERVICE_PROVIDER_NAME) {
            valueSetter.setString(this.serviceProviderName);
        } else if(property==SERVICE_PROVIDER_SITE) {
            valueSetter.setString(this.serviceProviderSite);
        } else if(property==SERVICE_ROOT_LAYER_TITLE) {
            valueSetter.setString(this.serviceRootLayerTitle);
        } else if(property==FIXED_USERNAME) {
            valueSetter.setString(this.fixedUsername);
        } else if(property==FIXED_PASSWORD) {
            valueSetter.setString(this.fixedPassword);
        } else if(property==CRS) {
            valueSetter.setStrings(this.crsList);
        } else {
            throw new PropertyNotFoundException(property);
        }
    }

    /**
     * Each branch replaces the whole field value, so arrays and the dataset list are swapped, not
     * merged.
     */
    public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if(property==URL_PREFIX) {
            this.urlPrefix = valueGetter.getString();
        } else if(property==DATA_SET) {
            Object[] objects = valueGetter.getObjects();
            // The objects are turned into a typed list through Types.getTypedList, using the
            // DataSetConfiguration[0] array to give the element type.
            this.dataSets = Types.getTypedList(objects, new DataSetConfiguration[0]);
        } else if(property==SERVICE_TITLE) {
            this.serviceTitle = valueGetter.getString();
        } else if(property==SERVICE_ABSTRACT) {
            this.serviceAbstract = valueGetter.getString();
        } else if(property==SERVICE_KEYWORD) {
            this.serviceKeywords = valueGetter.getStrings();
        } else if(property==SERVICE_PROVIDER_NAME) {
            this.serviceProviderName = valueGetter.getString();
        } else if(property==SERVICE_PROVIDER_SITE) {
            this.serviceProviderSite = valueGetter.getString();
        } else if(property==SERVICE_ROOT_LAYER_TITLE) {
            this.serviceRootLayerTitle = valueGetter.getString();
        }  else if(property==FIXED_USERNAME) {
            this.fixedUsername = valueGetter.getString();
        }  else if(property==FIXED_PASSWORD) {
            this.fixedPassword = valueGetter.getString();
        }  else if(property==CRS) {
            this.crsList = valueGetter.getStrings();
        }  else {
            throw new PropertyNotFoundException(property);
        }
    }

}
