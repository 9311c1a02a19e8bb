package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbit.system.dataset.descriptor.metadata.MetadataProperties;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

/**
 * Describes a dataset: its name, user name, coordinate reference system (and additional ones
 * it can be shown in), data type, storage format, tags, resource size, scale limits,
 * classification classes and metadata properties.
 */
public final class DataSetDescription implements I_DataObject {
    /* Data types that fix the spatial type of a dataset, with their spatial type codes. */
    private static final String[] DATA_TYPES = {"PointCloud", "TIN3D", "TIN", "TIN2D", "DEM", "Raster", "Mesh"};
    private static final int[] DATA_TYPE_SPATIAL_TYPES = {70, 80, 90, 90, 100, 110, 120};

    private static final DataPropertyDefinition nameProperty = new DataPropertyDefinition("DataSetName", "n", "9", false);
    private static final DataPropertyDefinition userNameProperty = new DataPropertyDefinition("UserName", "u", "9", false);
    private static final DataPropertyDefinition crsProperty = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition additionalCRSProperty = new DataPropertyDefinition("AdditionalCRS", "ac", "9", true);
    private static final DataPropertyDefinition dataTypeProperty = new DataPropertyDefinition("DataType", "dt", "9", false);
    private static final DataPropertyDefinition storageFormatProperty = new DataPropertyDefinition("StorageFormat", "sf", "9", false);
    private static final DataPropertyDefinition tagsProperty = new DataPropertyDefinition("Tags", "t", "9", false);
    private static final DataPropertyDefinition resourceSizeProperty = new DataPropertyDefinition("ResourceSize", "rs", "5", false);
    private static final DataPropertyDefinition remoteProperty = new DataPropertyDefinition("UsesRemoteResources", "rr", "1", false);
    private static final DataPropertyDefinition scaleLimitsProperty = new DataPropertyDefinition("ScaleLimits", "sl", "10", true);
    private static final DataPropertyDefinition classificationProperty = new DataPropertyDefinition("ClassificationClasses", "cc",
            ClassificationClasses.class.getName(), false);
    private static final DataPropertyDefinition metadataProperty = new DataPropertyDefinition("MetadataProperties", "md",
            MetadataProperties.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {nameProperty, userNameProperty, crsProperty,
        additionalCRSProperty, dataTypeProperty, storageFormatProperty, tagsProperty, resourceSizeProperty, remoteProperty,
        scaleLimitsProperty, classificationProperty, metadataProperty};

    private String dataSetName;
    private String userName;
    private String crs;
    private String[] additionalCRSs;
    private String dataType;
    private String storageFormat;
    private String tags;
    private long resourceSize;
    private boolean usesRemoteResources;
    private ScaleRange scaleLimits = new ScaleRange(null, null);
    private ClassificationClasses classificationClasses;
    private MetadataProperties metadataProperties = new MetadataProperties();

    /** @param dataSetName the dataset name, usually its resource name */
    public DataSetDescription(String dataSetName) {
        if (dataSetName == null)
            throw new IllegalArgumentException("DataSetDescription : The dataset name is null");
        this.dataSetName = dataSetName;
    }

    /** Creates a description filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new DataSetDescription(""));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameProperty) setter.setString(dataSetName);
        else if (definition == userNameProperty) setter.setString(userName);
        else if (definition == crsProperty) setter.setString(crs);
        else if (definition == additionalCRSProperty) setter.setStrings(additionalCRSs);
        else if (definition == dataTypeProperty) setter.setString(dataType);
        else if (definition == storageFormatProperty) setter.setString(storageFormat);
        else if (definition == tagsProperty) setter.setString(tags);
        else if (definition == resourceSizeProperty) setter.setLong(resourceSize);
        else if (definition == remoteProperty) setter.setBoolean(usesRemoteResources);
        else if (definition == scaleLimitsProperty) setter.setVariants(new Object[] {scaleLimits.getSmallestScale(), scaleLimits.getLargestScale()});
        else if (definition == classificationProperty) setter.setObject(classificationClasses);
        else if (definition == metadataProperty) setter.setObject(metadataProperties);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameProperty) dataSetName = getter.getString();
        else if (definition == userNameProperty) userName = getter.getString();
        else if (definition == crsProperty) crs = getter.getString();
        else if (definition == additionalCRSProperty) additionalCRSs = getter.getStrings();
        else if (definition == dataTypeProperty) dataType = getter.getString();
        else if (definition == storageFormatProperty) storageFormat = getter.getString();
        else if (definition == tagsProperty) tags = getter.getString();
        else if (definition == resourceSizeProperty) resourceSize = getter.getLong();
        else if (definition == remoteProperty) usesRemoteResources = getter.getBoolean();
        else if (definition == scaleLimitsProperty) {
            Object[] values = getter.getVariants();
            if (values == null || values.length != 2)
                throw new InvalidPropertyValueException(definition, "DataSetDescription : Scale limits need 2 values");
            scaleLimits = new ScaleRange(toDouble(values[0]), toDouble(values[1]));
        } else if (definition == classificationProperty) classificationClasses = (ClassificationClasses)getter.getObject();
        else if (definition == metadataProperty) {
            MetadataProperties m = (MetadataProperties)getter.getObject();
            metadataProperties = m == null ? new MetadataProperties() : m;
        } else throw new PropertyNotFoundException(definition);
    }

    private static Double toDouble(Object value) {
        return value == null ? null : Double.valueOf(((Number)value).doubleValue());
    }

    /** @return the dataset name */
    public String getDataSetName() {
        return dataSetName;
    }

    /** @param dataSetName the dataset name */
    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    /**
     * Gives the user name of a dataset named after a resource: the file name without folders
     * and extension.
     * @param dataSetName the dataset name
     * @return the default user name
     */
    public static String getDefaultUserName(String dataSetName) {
        if (dataSetName == null)
            return null;
        String name = dataSetName.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0 && slash < name.length() - 1)
            name = name.substring(slash + 1);
        String extension = Files.getExtension(name);
        if (extension != null && extension.length() > 0 && name.length() > extension.length() + 1)
            name = name.substring(0, name.length() - extension.length() - 1);
        return name;
    }

    /** @return the user name; the default user name of the dataset name when none was set */
    public String getUserName() {
        return userName == null ? getDefaultUserName(dataSetName) : userName;
    }

    /** @param userName the user name, or null for the default */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** @return true when the user name is the default one */
    public boolean hasDefaultUserName() {
        return userName == null || Strings.equals(userName, getDefaultUserName(dataSetName));
    }

    /** @return the code of the coordinate reference system, or null */
    public String getCRS() {
        return crs;
    }

    /** @param crs the code of the coordinate reference system */
    public void setCRS(String crs) {
        this.crs = crs;
    }

    /** @return other coordinate reference systems the dataset can be shown in, or null */
    public String[] getAdditionalCRSs() {
        return additionalCRSs;
    }

    /** @param additionalCRSs other coordinate reference systems, or null */
    public void setAdditionalCRSs(String[] additionalCRSs) {
        this.additionalCRSs = additionalCRSs;
    }

    /** @return the data type ("PointCloud", "TIN3D", "DEM", "Mesh"...), or null */
    public String getDataType() {
        return dataType;
    }

    /** @param dataType the data type, or null */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** @return the storage format (file extension of the original resource), or null */
    public String getStorageFormat() {
        return storageFormat;
    }

    /** @param storageFormat the storage format */
    public void setStorageFormat(String storageFormat) {
        this.storageFormat = storageFormat;
    }

    /** @return the tags, or null */
    public String getTags() {
        return tags;
    }

    /** @param tags the tags */
    public void setTags(String tags) {
        this.tags = tags;
    }

    /** @return the size of the resource in bytes, 0 when unknown */
    public long getResourceSize() {
        return resourceSize;
    }

    /** @param resourceSize the size of the resource in bytes */
    public void setResourceSize(long resourceSize) {
        this.resourceSize = resourceSize;
    }

    /** @return true when the dataset reads resources from elsewhere (a server) */
    public boolean getUsesRemoteResources() {
        return usesRemoteResources;
    }

    /** @param usesRemoteResources true when the dataset reads remote resources */
    public void setUsesRemoteResources(boolean usesRemoteResources) {
        this.usesRemoteResources = usesRemoteResources;
    }

    /** @return the scale limits, with null ends when unlimited */
    public ScaleRange getScaleLimits() {
        return scaleLimits;
    }

    /** @return true when classification classes are set */
    public boolean hasClassificationClasses() {
        return classificationClasses != null;
    }

    /** @return the classification classes, created empty when not set */
    public ClassificationClasses getClassificationClasses() {
        if (classificationClasses == null)
            classificationClasses = new ClassificationClasses();
        return classificationClasses;
    }

    /** @return the metadata properties */
    public MetadataProperties getMetadataProperties() {
        return metadataProperties;
    }

    /**
     * Tests if the data type of a description fixes its spatial type.
     * @param description the description
     * @return true for the data types of point clouds, TINs, DEMs, rasters and meshes
     */
    public static boolean hasCorrectDataType(DataSetDescription description) {
        return description != null && dataTypeIndex(description.getDataType()) >= 0;
    }

    private static int dataTypeIndex(String dataType) {
        for (int i = 0; i < DATA_TYPES.length; i++)
            if (Strings.equalsIgnoreCase(DATA_TYPES[i], dataType))
                return i;
        return -1;
    }

    /**
     * Gives the spatial type of a dataset: from its data type when that fixes it, else from the
     * geometry of its models: 10 point, 30 area, 40 line, 50 mixed, 110 image (raster), 60
     * unknown (no models); 70 point cloud, 80 TIN 3D, 90 TIN, 100 DEM, 120 mesh.
     * @param description the description
     * @param modelDefinitions the model definitions
     * @return the spatial type code
     */
    public static int getSpatialType(DataSetDescription description, ModelDefinition[] modelDefinitions) {
        int index = description == null ? -1 : dataTypeIndex(description.getDataType());
        if (index >= 0)
            return DATA_TYPE_SPATIAL_TYPES[index];
        int type = 60;
        if (modelDefinitions == null)
            return type;
        for (ModelDefinition definition : modelDefinitions) {
            int t;
            switch (definition.getSpatialObjectType()) {
                case 1: t = 10; break;
                case 5: t = 40; break;
                case 6: t = 30; break;
                case 3: t = 110; break;
                default: t = 50; break;
            }
            if (type == 60)
                type = t;
            else if (type != t)
                return 50;
        }
        return type;
    }

    /**
     * Gives the spatial type of an open dataset, see {@link #getSpatialType(DataSetDescription,
     * ModelDefinition[])}.
     * @param dataSet the dataset
     * @return the spatial type code, 60 when the dataset cannot be read
     */
    public static int getSpatialType(DataSet dataSet) {
        try {
            return getSpatialType(dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
        } catch (Exception e) {
            Message.printError("DataSetDescription", e, "Cannot read the models of dataset '" + dataSet.getDataSetName() + "'");
            return 60;
        }
    }

    /** @return a copy; the classification classes and metadata properties are shared */
    public DataSetDescription copy() {
        DataSetDescription copy = new DataSetDescription(dataSetName);
        copy.userName = userName;
        copy.crs = crs;
        copy.additionalCRSs = additionalCRSs == null ? null : additionalCRSs.clone();
        copy.dataType = dataType;
        copy.storageFormat = storageFormat;
        copy.tags = tags;
        copy.resourceSize = resourceSize;
        copy.usesRemoteResources = usesRemoteResources;
        copy.scaleLimits = new ScaleRange(scaleLimits.getSmallestScale(), scaleLimits.getLargestScale());
        copy.classificationClasses = classificationClasses;
        copy.metadataProperties = metadataProperties;
        return copy;
    }

    @Override
    public String toString() {
        return "[DataSetDescription:name='" + dataSetName + "',username='" + userName + "',crs=" + crs + ",datatype=" + dataType + "]";
    }
}
