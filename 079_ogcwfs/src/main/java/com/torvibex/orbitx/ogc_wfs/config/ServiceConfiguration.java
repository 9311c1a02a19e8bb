/*
 * Holds the whole WFS service configuration: URL prefix, the list of published data sets,
 * capability texts, fixed repository credentials, the offered CRS list and the feature count
 * limit. The static property definitions drive the generic data object reader and writer, which
 * call setPropertyValue and getPropertyValue once per property. WFSServiceExtension reads and
 * writes it as configuration.xml and passes the fixed credentials to the EOS repository.
 * findDataSet and getDataSetMask look up data set entries by name.
 */
package com.torvibex.orbitx.ogc_wfs.config;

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

public class ServiceConfiguration implements I_DataObject
{
    private static final DataPropertyDefinition urlPrefixProperty               = new DataPropertyDefinition("URLPrefix", "up", "9", false);
    /**
     * The last argument is true only for the data set, keyword and CRS properties, the three that
     * hold several values; data set entries are typed as DataSetConfiguration objects.
     */
    private static final DataPropertyDefinition dataSetProperty                 = new DataPropertyDefinition("DataSet", "ds", DataSetConfiguration.class.getCanonicalName(), true);
    private static final DataPropertyDefinition serviceTitleProperty            = new DataPropertyDefinition("ServiceTitle", "st", "9", false);
    private static final DataPropertyDefinition serviceAbstractProperty         = new DataPropertyDefinition("ServiceAbstract", "sa", "9", false);
    private static final DataPropertyDefinition serviceKeywordProperty          = new DataPropertyDefinition("ServiceKeyword", "sk", "9", true);
    private static final DataPropertyDefinition serviceProviderNameProperty     = new DataPropertyDefinition("ServiceProviderName", "spn", "9", false);
    private static final DataPropertyDefinition serviceProviderSiteProperty     = new DataPropertyDefinition("ServiceProviderSite", "sps", "9", false);
    private static final DataPropertyDefinition fixedUsernameProperty           = new DataPropertyDefinition("FixedUsername", "fu", "9", false);
    private static final DataPropertyDefinition fixedPasswordProperty           = new DataPropertyDefinition("FixedPassword", "fp", "9", false);
    private static final DataPropertyDefinition crsProperty                     = new DataPropertyDefinition("CRS", "c", "9", true);
    private static final DataPropertyDefinition maxFeaturesEnabledProperty      = new DataPropertyDefinition("IsMaxFeaturesEnabled", "mfe", "1", false);
    private static final DataPropertyDefinition defaultMaxFeaturesProperty      = new DataPropertyDefinition("DefaultMaxFeatures", "dmf", "4", false);

    /**
     * A definition must appear here to be listed by getPropertyDefinitions; the getter and setter
     * compare incoming definitions against these same objects.
     */
    private static final DataPropertyDefinition[] propertyDefinitions =
            {
                    urlPrefixProperty, dataSetProperty,
                    serviceTitleProperty, serviceAbstractProperty, serviceKeywordProperty,
                    serviceProviderNameProperty, serviceProviderSiteProperty,
                    fixedUsernameProperty, fixedPasswordProperty,
                    crsProperty,
                    maxFeaturesEnabledProperty, defaultMaxFeaturesProperty
            };

    /**
     * Starts from a default-filled instance before the initializer assigns the stored properties.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer)
    {
        return initializer.setPropertyValues(new ServiceConfiguration());
    }

    public String urlPrefix;
    public List<DataSetConfiguration> dataSets;

    public String serviceTitle;
    public String serviceAbstract;
    public String[] serviceKeywords;
    public String serviceProviderName;
    public String serviceProviderSite;

    /**
     * Passed by WFSServiceExtension to EOSRepository.setFixedCredentials when that repository type
     * is used, both when the repository is created and on each applyConfiguration.
     */
    public String fixedUsername;
    public String fixedPassword;

    public String[] crsList;

    public boolean isMaxFeaturesEnabled;
    public int defaultMaxFeatures;

    /**
     * These defaults are what the service uses when no configuration file exists. They also
     * survive any stored property whose value is null, since setPropertyValue skips those.
     */
    public ServiceConfiguration()
    {
        urlPrefix = "";

        dataSets = new ArrayList<>();

        serviceTitle = "EOS WFS Service";
        serviceAbstract = "The feature service of the EOS Server";
        serviceKeywords = new String[] { "wfs", "features" };
        serviceProviderName = "Sample Mapping Company";
        serviceProviderSite = "https://www.provider.example";

        // The default offers one CRS code; the list is read and written as a multi-valued string
        // property.
        crsList = new String[] { "4326" };

        isMaxFeaturesEnabled = true;
        defaultMaxFeatures = 10000;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList(0, propertyDefinitions,null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter value) throws PropertyNotFoundException
    {
        // Unlike DataSetConfiguration, an unknown definition is ignored here rather than raising
        // PropertyNotFoundException, and the value is left untouched.
        if (property == urlPrefixProperty)
        {
            value.setString(urlPrefix);
        }
        else
        if (property == dataSetProperty)
        {
            // A null list leaves the value unset instead of writing an empty array.
            if (dataSets != null)
                value.setObjects(dataSets.toArray());
        }
        else
        if (property == serviceTitleProperty)
        {
            value.setString(serviceTitle);
        }
        else
        if (property == serviceAbstractProperty)
        {
            value.setString(serviceAbstract);
        }
        else
        if (property == serviceKeywordProperty)
        {
            value.setStrings(serviceKeywords);
        }
        else
        if (property == serviceProviderNameProperty)
        {
            value.setString(serviceProviderName);
        }
        else
        if (property == serviceProviderSiteProperty)
        {
            value.setString(serviceProviderSite);
        }
        else

        if (property == fixedUsernameProperty)
        {
            value.setString(fixedUsername);
        }
        else
        if (property == fixedPasswordProperty)
        {
            value.setString(fixedPassword);
        }
        else

        if (property == crsProperty)
        {
            value.setStrings(crsList);
        }
        else

        if (property == maxFeaturesEnabledProperty)
        {
            value.setBoolean(isMaxFeaturesEnabled);
        }
        else
        if (property == defaultMaxFeaturesProperty)
        {
            value.setInt(defaultMaxFeatures);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter value) throws PropertyNotFoundException, InvalidPropertyValueException
    {
        // Null values are skipped before dispatch, so a stored null cannot clear a field; the
        // field keeps the constructor default or its previous value.
        if (value.isNull())
            return;

        if (property == urlPrefixProperty)
        {
            urlPrefix = value.getString();
        }
        else
        if (property == dataSetProperty)
        {
            // Replaces the whole list with the stored entries, converted to a typed list of
            // DataSetConfiguration.
            dataSets = Types.getTypedList(value.getObjects(), new DataSetConfiguration[0]);
        }
        else
        if (property == serviceTitleProperty)
        {
            serviceTitle = value.getString();
        }
        else
        if (property == serviceAbstractProperty)
        {
            serviceAbstract = value.getString();
        }
        else
        if (property == serviceKeywordProperty)
        {
            serviceKeywords = value.getStrings();
        }
        else
        if (property == serviceProviderNameProperty)
        {
            serviceProviderName = value.getString();
        }
        else
        if (property == serviceProviderSiteProperty)
        {
            serviceProviderSite = value.getString();
        }
        else

        if (property == fixedUsernameProperty)
        {
            fixedUsername = value.getString();
        }
        else
        if (property == fixedPasswordProperty)
        {
            fixedPassword = value.getString();
        }
        else

        if (property == crsProperty)
        {
            // Replaces the default CRS list entirely; stored codes are not merged with it.
            crsList = value.getStrings();
        }
        else

        if (property == maxFeaturesEnabledProperty)
        {
            isMaxFeaturesEnabled = value.getBoolean();
        }
        else
        if (property == defaultMaxFeaturesProperty)
        {
            // Set independently of isMaxFeaturesEnabled; both keep their defaults of true and
            // 10000 unless stored values are present.
            defaultMaxFeatures = value.getInt();
        }
    }

    /**
     * Returns the names of all configured data sets, or null if there is no data set list.
     * @return The mask.
     */
    public String[] getDataSetMask()
    {
        // Names come out in list order, one per entry, and may include nulls. For example, entries
        // named roads and rivers give {roads, rivers}, and an empty list gives an empty array
        // rather than null.
        if (dataSets == null)
            return null;

        String[] names = new String[dataSets.size()];

        for (int i = 0; i < dataSets.size(); i++)
            names[i] = dataSets.get(i).dataSetName;

        return names;
    }

    /**
     * Tries to find a matching DataSetConfiguration for the given data set key.
     * @param dataSetKey    The key.
     * @return The found DataSetConfiguration or null if not found.
     */
    public DataSetConfiguration findDataSet(String dataSetKey)
    {
        if (dataSets == null)
            return null;

        // Compares names exactly and case-sensitively, skipping entries without a name; with
        // duplicate names the first entry wins, and a null key never matches.
        for (DataSetConfiguration dataSet : dataSets)
        {
            if (dataSet.dataSetName != null && dataSet.dataSetName.equals(dataSetKey))
                return dataSet;
        }

        return null;
    }
}
