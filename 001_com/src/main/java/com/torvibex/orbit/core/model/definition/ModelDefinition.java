package com.torvibex.orbit.core.model.definition;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.AttributeFunctionLibrary;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.functions.ObjectFunction;
import com.torvibex.orbit.core.functions.objects.StandardObjectFunctions;
import com.torvibex.orbit.core.functions.spatial.StandardSpatialFunctions;
import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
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

/**
 * The model definition is the definition of a model i.e. a set of attributes and associated semantics.
 * A model holds attribute set definitions and join definitions.
 */
public final class ModelDefinition implements I_DataObject {
    /**
     * Default model name.
     */
    public static final String DEFAULT_MODEL_NAME = "Model";
    /**
     * Default model Id.
     */
    public static final long DEFAULT_MODEL_ID = 1;
    /**
     * Point geometry.
     */
    public static final int POINT = 0;
    /**
     * Line geometry.
     */
    public static final int LINE = 1;
    /**
     * Area geometry.
     */
    public static final int AREA = 2;
    /**
     * The id of the meta-attribute set.
     */
    public static final long META_ATTRIBUTESET_ID = Long.MAX_VALUE;
    /**
     * The name of the meta set. {MetaAttributes} cannot be changed.
     */
    public static final String META_ATTRIBUTESET_NAME = "{MetaAttributes}";
    /**
     * The name of the meta set. MetaAttributes cannot be changed.
     */
    public static final String META_ATTRIBUTESET_USERNAME = "MetaAttributes";

    /**
     * Virtual object id attribute.
     */
    public static final AttributeDefinition META_OBJECT_ID = new AttributeDefinition(
            "{ObjectId}", null, 4, null
    ).setUserName("Object.Id");

    /**
     * Row count of an attribute set.
     */
    private static final AttributeDefinition rowCountDefinition = new AttributeDefinition("RowCount", null, 4, null);

    /**
     * The id of the model.
     */
    private long id;
    /**
     * Name of the model (internal name).
     */
    private String name;
    /**
     * User name of the model (external name).
     */
    private String userName;
    /**
     * The description of the model.
     */
    private String description;
    /**
     * The user description of the model.
     */
    private String userDescription;
    /**
     * The data type, if applicable.
     */
    private String dataType;
    /**
     * The spatial object type (additional info for spatial data).
     */
    private int spatialObjectType;
    /**
     * The geometry of spatial objects for the objects in this model.
     */
    private int spatialGeometry;
    /**
     * The coordinate model for all spatial objects in this model.
     */
    private CoordinateModel coordinateModel;
    /**
     * Attribute set definitions.
     */
    private ArrayList<AttributeSetDefinition> attributeSets;
    /**
     * The join definitions.
     */
    private ArrayList<JoinDefinition> joinDefinitions;
    /**
     * Primary attribute set's name (for feature types).
     */
    private String primaryAttributeSetName;
    /**
     * Primary attribute's name (for feature types).
     */
    private String primaryAttributeName;
    /**
     * The attribute set for the optional map tips.
     */
    private String mapTipAttributeSetName;
    /**
     * The attribute for the optional map tips.
     */
    private String mapTipAttributeName;
    /**
     * The resource name is used to indicate resource source.
     * It is in fact a transient property.
     */
    private String resourceName;
    /**
     * All the library function attributes.
     */
    private static AttributeFunctionLibrary[] functionLibraries = new AttributeFunctionLibrary[] {
        new StandardObjectFunctions(),
        new StandardSpatialFunctions()
    };

    /**
     * The meta-attributes. This attribute is a cache, the content of which
     * may change when the attribute sets of the current ModelDefinition change.
     */
    private AttributeSetDefinition metaAttributeSetCache; // cache

    /**
     * Construct a model definition.
     * @param id The id of the model definition.
     * @param name The name of the model.
     * @param coordinateModel The coordinate model.
     * @param spatialObjectType The spatial object type.
     * @param spatialGeometry The spatial geometry.
     */
    public ModelDefinition(long id, String name, CoordinateModel coordinateModel,
                           int spatialObjectType, int spatialGeometry) {
        // The type is corrected before setSpatialObjectType validates it. The setter accepts only
        // 1, 3, 5 and 6, so a type of 2 gets through only because it is rewritten here to 5, or to
        // 6 for AREA. If the correction came after the setter, building with type 2 would throw.
        spatialObjectType = checkSpatialObjectType(spatialObjectType, spatialGeometry);
        setId(id);
        setName(name);
        setCoordinateModel(coordinateModel);
        setSpatialObjectType(spatialObjectType);
        setSpatialGeometry(spatialGeometry);
        attributeSets = new ArrayList<AttributeSetDefinition>();
        joinDefinitions = new ArrayList<JoinDefinition>();
        // resourceName is not among allProperties, so the data object interface neither reads nor
        // writes it.
        setResourceName(null);
    }

    /**
     * Create a model definition with the specified attribute sets.
     * @param id The id of the new model.
     * @param name The name of the new model.
     * @param coordinateModel The coordinate model of the new model.
     * @param spatialObjectType The spatial object type of the new model.
     * @param spatialGeometry The spatial geometry of the new model.
     * @param attributeSets The attribute sets of the new model.
     * @return The created model definition
     */
    public static ModelDefinition create(long id, String name, CoordinateModel coordinateModel, int spatialObjectType, int spatialGeometry, AttributeSetDefinition[] attributeSets) {
        // Sets are added one by one, so a null element or a duplicate name throws. A null array
        // gives a model with no attribute sets.
        ModelDefinition modelDefinition = new ModelDefinition(id, name, coordinateModel, spatialObjectType, spatialGeometry);
        if (attributeSets != null) {
            for (AttributeSetDefinition attributeSetDefinition : attributeSets) {
                modelDefinition.addAttributeSet(attributeSetDefinition);
            }
        }
        return modelDefinition;
    }

    /**
     * Create a model definition with the specified attribute sets.
     * @param id The id of the new model.
     * @param name The name of the new model.
     * @param coordinateModel The coordinate model of the new model.
     * @param spatialObjectType The spatial object type of the new model.
     * @param spatialGeometry The spatial geometry of the new model.
     * @param attributeSets The attribute sets of the new model.
     * @return The created model definition
     */
    public static ModelDefinition create2(long id, String name, CoordinateModel coordinateModel, int spatialObjectType, int spatialGeometry, ArrayList<AttributeSetDefinition> attributeSets) {
        // Same rules as create: a null element or a duplicate name throws, and a null list gives
        // no attribute sets.
        ModelDefinition modelDefinition = new ModelDefinition(id, name, coordinateModel, spatialObjectType, spatialGeometry);
        if (attributeSets != null) {
            for (AttributeSetDefinition attributeSetDefinition : attributeSets) {
                modelDefinition.addAttributeSet(attributeSetDefinition);
            }
        }
        return modelDefinition;
    }

    /**
     * Create a model definition data object.
     * @param dataObjectInitializer The data object initializer.
     * @return The data object.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer dataObjectInitializer) {
        // The blank is built with defaults that pass every constructor check, so creation cannot
        // fail before the initializer overwrites the properties through setPropertyValue.
        ModelDefinition blank = new ModelDefinition(DEFAULT_MODEL_ID, DEFAULT_MODEL_NAME, CoordinateModel.CM_2D, 1, POINT);
        dataObjectInitializer.setPropertyValues(blank);
        // The correction runs again here because the initializer sets type and geometry
        // independently and in any order. Only now are both final. For example, type 5 followed
        // later by geometry "Area" ends as 6. The field is assigned directly, which is sound
        // because the check returns only 5, 6 or a type the setter already accepted.
        blank.spatialObjectType = checkSpatialObjectType(blank.spatialObjectType, blank.spatialGeometry);
        return blank;
    }

    // ---------------------- Attribute properties ---------------------

    /**
     * Id property for this class.
     */
    private static final DataPropertyDefinition idProperty =
            new DataPropertyDefinition("Id", "i", "5", false);
    /**
     * Name property for this class.
     */
    private static final DataPropertyDefinition nameProperty =
            new DataPropertyDefinition("Name", "n", "9", false);
    /**
     * User name property for this class.
     */
    private static final DataPropertyDefinition userNameProperty =
            new DataPropertyDefinition("UserName", "u", "9", false);
    /**
     * Description property for this class.
     */
    private static final DataPropertyDefinition descriptionProperty =
            new DataPropertyDefinition("Description", "d", "9", false);
    /**
     * User-description property for this class.
     */
    private static final DataPropertyDefinition userDescriptionProperty =
            new DataPropertyDefinition("UserDescription", "ud", "9", false);
    /**
     * Data type property for this class.
     */
    private static final DataPropertyDefinition dataTypeProperty =
            new DataPropertyDefinition("DataType", "dt", "9", false);
    /**
     * Spatial component type property for this class.
     */
    private static final DataPropertyDefinition spatialComponentTypeProperty =
            new DataPropertyDefinition("SpatialComponentType", "sc", "9", false);
    /**
     * Spatial interpretation property for this class.
     */
    private static final DataPropertyDefinition spatialInterpretationProperty =
            new DataPropertyDefinition("SpatialInterpretation", "si", "9", false);
    /**
     * Coordinate model property for this class.
     */
    private static final DataPropertyDefinition coordinateModelProperty =
            new DataPropertyDefinition("CoordinateModel", "cm", CoordinateModel.class.getName(), false);
    /**
     * Attribute set definitions property for this class.
     */
    private static final DataPropertyDefinition attributeSetDefinitionProperty =
            new DataPropertyDefinition("AttributeSetDefinition", "asd", AttributeSetDefinition.class.getName(), true);
    /**
     * Join definitions property for this class.
     */
    private static final DataPropertyDefinition joinDefinitionProperty =
            new DataPropertyDefinition("JoinDefinition", "jd", JoinDefinition.class.getName(), true);
    /**
     * Primary attribute set for this class.
     */
    private static final DataPropertyDefinition primaryAttributeSetProperty =
            new DataPropertyDefinition("PrimaryAttributeSet", "ps", "9", false);
    /**
     * Primary attribute for this class.
     */
    private static final DataPropertyDefinition primaryAttributeProperty =
            new DataPropertyDefinition("PrimaryAttribute", "pa", "9", false);
    /**
     * Map tip attribute set for this class.
     */
    private static final DataPropertyDefinition mapTipAttributeSetProperty =
            new DataPropertyDefinition("MapTipAttributeSet", "ms", "9", false);
    /**
     * Map tip attribute for this class.
     */
    private static final DataPropertyDefinition mapTipAttributeProperty =
            new DataPropertyDefinition("MapTipAttribute", "ma", "9", false);

    /**
     * Index list for all properties.
     */
    private static final DataPropertyDefinition[] allProperties = new DataPropertyDefinition[]{
        idProperty,
        nameProperty,
        userNameProperty,
        descriptionProperty,
        userDescriptionProperty,
        dataTypeProperty,
        spatialComponentTypeProperty,
        spatialInterpretationProperty,
        coordinateModelProperty,
        attributeSetDefinitionProperty,
        joinDefinitionProperty,
        primaryAttributeSetProperty,
        primaryAttributeProperty,
        mapTipAttributeSetProperty,
        mapTipAttributeProperty
    };

    // #################### I_DataObject implementation ####################

    /**
     * Get all the definitions of the properties.
     * @return The property definitions of the object set.
     */
    public final DataPropertyDefinitionList getPropertyDefinitions () {
        // A new list is made on each call around the shared static allProperties array.
        return new DataPropertyDefinitionList(0, allProperties, null, null);
    }

    /**
     * Get the value of the specified property.
     * @param propertyDefinition The definition of the property.
     * @param dataTypes Setter which receives the values.
     * @throws PropertyNotFoundException The property does not exist.
     */
    public final void getPropertyValue(DataPropertyDefinition propertyDefinition,
                                 I_PropertyValueSetter dataTypes)
            throws PropertyNotFoundException {
        // Properties are matched by reference identity against the static definitions above. A
        // definition with the same name created elsewhere falls through to
        // PropertyNotFoundException.
        if (propertyDefinition==idProperty) {
            dataTypes.setLong(id);
        } else if (propertyDefinition==nameProperty) {
            dataTypes.setString(name);
        } else if (propertyDefinition==userNameProperty) {
            dataTypes.setString(userName);
        } else if (propertyDefinition==descriptionProperty) {
            dataTypes.setString(description);
        } else if (propertyDefinition==userDescriptionProperty) {
            dataTypes.setString(userDescription);
        } else if (propertyDefinition==dataTypeProperty) {
            dataTypes.setString(dataType);
        } else if (propertyDefinition==spatialComponentTypeProperty) {
            // Type and geometry are exposed as text. setPropertyValue reads them back with
            // SpatialObjectUtil.parseType and parseGeometry, so each describe/parse pair must stay
            // inverse.
            dataTypes.setString(SpatialObjectUtil.describeType(spatialObjectType));
        } else if (propertyDefinition==spatialInterpretationProperty) {
            dataTypes.setString(getGeometryDescription(spatialGeometry));
        } else if (propertyDefinition==coordinateModelProperty) {
            dataTypes.setObject(coordinateModel);
        } else if (propertyDefinition==attributeSetDefinitionProperty) {
            // toArray hands out a new array, so later changes to the model's list do not show in
            // it.
            dataTypes.setObjects(attributeSets.toArray());
        } else if (propertyDefinition==joinDefinitionProperty) {
            dataTypes.setObjects(joinDefinitions.toArray());
        } else if (propertyDefinition==primaryAttributeSetProperty) {
            dataTypes.setString(primaryAttributeSetName);
        } else if (propertyDefinition==primaryAttributeProperty) {
            dataTypes.setString(primaryAttributeName);
        } else if (propertyDefinition==mapTipAttributeSetProperty) {
            dataTypes.setString(mapTipAttributeSetName);
        } else if (propertyDefinition==mapTipAttributeProperty) {
            dataTypes.setString(mapTipAttributeName);
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    /**
     * Set the value of the specified property.
     * @param propertyDefinition The definition of the property.
     * @param dataTypes Getter which provides the values.
     * @throws InvalidPropertyValueException The property value is not valid.
     * @throws PropertyNotFoundException The property does not exist.
     */
    public final void setPropertyValue(DataPropertyDefinition propertyDefinition,
                                 I_PropertyValueGetter dataTypes)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Only the type and geometry branches go through validating setters. Every other branch
        // assigns its field directly.
        if (propertyDefinition==idProperty) {
            id = dataTypes.getLong();
        } else if (propertyDefinition==nameProperty) {
            name = dataTypes.getString();
        } else if (propertyDefinition==userNameProperty) {
            userName = dataTypes.getString();
        } else if (propertyDefinition==descriptionProperty) {
            description = dataTypes.getString();
        } else if (propertyDefinition==userDescriptionProperty) {
            userDescription = dataTypes.getString();
        } else if (propertyDefinition==dataTypeProperty) {
            dataType = dataTypes.getString();
        } else if (propertyDefinition==spatialComponentTypeProperty) {
            // An unknown description, or a parsed type outside 1, 3, 5 and 6, throws. No
            // correction against the geometry happens here; newDataObject applies it after all
            // properties are set.
            setSpatialObjectType(SpatialObjectUtil.parseType(dataTypes.getString()));
        } else if (propertyDefinition==spatialInterpretationProperty) {
            // Only point, line and area, in any case, are accepted. Anything else throws
            // IllegalArgumentException.
            setSpatialGeometry(parseGeometry(dataTypes.getString()));
        } else if (propertyDefinition==coordinateModelProperty) {
            coordinateModel = (CoordinateModel)dataTypes.getObject();
        } else if (propertyDefinition==attributeSetDefinitionProperty) {
            // This replaces the whole list rather than adding to it.
            attributeSets = Types.getTypedList(dataTypes.getObjects(), new AttributeSetDefinition[0]);
        } else if (propertyDefinition==joinDefinitionProperty) {
            joinDefinitions = Types.getTypedList(dataTypes.getObjects(), new JoinDefinition[0]);
        } else if (propertyDefinition==primaryAttributeSetProperty) {
            primaryAttributeSetName = dataTypes.getString();
        } else if (propertyDefinition==primaryAttributeProperty) {
            primaryAttributeName = dataTypes.getString();
        } else if (propertyDefinition==mapTipAttributeSetProperty) {
            mapTipAttributeSetName = dataTypes.getString();
        } else if (propertyDefinition==mapTipAttributeProperty) {
            mapTipAttributeName = dataTypes.getString();
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    // ---------------- Access methods ------------------------

    /**
     * Get the id of the model.
     * @return The model id.
     */
    public final long getId() {
        return id;
    }

    /**
     * Set a different Id to the model.
     * @param id The new Id of the model.
     */
    public final void setId(long id) {
        this.id = id;
    }

    /**
     * Get the name of the model.
     * @return The name of the model.
     */
    public final String getName() {
        return name;
    }

    /**
     * Set a different name to the model.
     * @param name The new name of the model.
     */
    public final void setName(String name) {
        // Null and empty names are both rejected, each with its own message.
        if (name==null) {
            throw new IllegalArgumentException("ModelDefinition : Name cannot be null");
        }
        if (Strings.getLength(name)==0) {
            throw new IllegalArgumentException("ModelDefinition : Name should not be an empty string");
        }
        this.name = name;
    }

    /**
     * Get the user name of the model.
     * @return The user name of the model. If the user
     * name has not been defined, the returned value is the
     * internal name.
     */
    public final String getUserName() {
        // While userName is null, the internal name is returned instead.
        return userName==null ? name : userName;
    }

    /**
     * Set the user name of the model.
     * @param userName The user name of the model.
     */
    public final void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Check whether this model has a certain name.
     * @param name Name candidate.
     * @return True if this model has the specified name. The
     * comparison is performed both on name and username.
     */
    public final boolean hasName(String name) {
        // Both the internal name and, when set, the user name are compared ignoring case, so
        // "ROADS" matches a model named "Roads".
        if (Strings.equalsIgnoreCase(this.name, name)) {
            return true;
        }
        if (userName!=null && Strings.equalsIgnoreCase(userName, name)) {
            return true;
        }
        return false;
    }

    /**
     * Get the model's description.
     * @return The description of the model.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Set the model description.
     * @param description The description to be set.
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the user description.
     * @return The user description, or the description if no user description has been set.
     */
    public final String getUserDescription() {
        // While userDescription is null, the description is returned instead.
        return userDescription==null ? description : userDescription;
    }

    /**
     * Set the user description.
     * @param userDescription The user description to be set.
     */
    public final void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    /**
     * Get the resource name.
     * @return The name of the resource.
     */
    public final String getResourceName() {
        return resourceName;
    }

    /**
     * Set the resource name.
     * @param resourceName The name of the resource.
     */
    public final void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Get the data type of the model.
     * @return The data type, or null if it has not been set.
     */
    public final String getDataType() {
        return dataType;
    }

    /**
     * Set the data type of the model.
     * @param dataType The new datatype.
     */
    public final void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Correct the spatial object type as a function of the spatial geometry type.
     * @param spatialObjectType The spatial object type to be corrected.
     * @param spatialGeometry The spatial geometry type for the spatial objects.
     * @return The corrected spatial object type.
     */
    public static int checkSpatialObjectType(int spatialObjectType, int spatialGeometry) {
        // Worked cases: (5, AREA) gives 6; (2, AREA) gives 6; (2, POINT) and (2, LINE) give 5.
        // Every other type is returned unchanged, for example (6, POINT) stays 6 and (1, AREA)
        // stays 1. The result is not validated here.
        if (spatialObjectType==5 && spatialGeometry==AREA) {
            return 6;
        }
        // Apart from the (5, AREA) case above, only type 2 is rewritten according to the geometry.
        if (spatialObjectType!=2) {
            return spatialObjectType;
        }
        if (spatialGeometry==AREA) {
            return 6;
        }
        return 5;
    }


    /**
     * Get the spatial object type (for spatial data only). This type is used only
     * for additional information. The actual spatial objects may be of any subtype
     * of SpatialObject.
     * @return The spatial object type of the model.
     */
    public final int getSpatialObjectType() {
        return spatialObjectType;
    }

    /**
     * Set the spatial object type for a model.
     * @param spatialObjectType A valid spatial object type integer.
     * @throws IllegalArgumentException The type has illegal value.
     */
    public final void setSpatialObjectType(int spatialObjectType) {
        // The accepted types are 1, 3, 5 and 6. Type 2 is rejected here, which is why the
        // constructor passes it through checkSpatialObjectType first.
        boolean valid = false;
        if (spatialObjectType==1) {
            valid = true;
        }
        if (spatialObjectType==5) {
            valid = true;
        }
        if (spatialObjectType==6) {
            valid = true;
        }
        if (spatialObjectType==3) {
            valid = true;
        }
        if (!valid) {
            throw new IllegalArgumentException("ModelDefinition : Illegal spatial object type "+spatialObjectType);
        }
        this.spatialObjectType = spatialObjectType;
    }

    /**
     * Get the spatial geometry of a model object. This type is used only
     * for additional information.
     * @return The geometry of a model object. Can be POINT, LINE or AREA.
     */
    public final int getSpatialGeometry() {
        return spatialGeometry;
    }

    /**
     * Set the geometry of the model objects.
     * @param spatialGeometry Can be POINT, LINE or AREA.
     */
    public final void setSpatialGeometry(int spatialGeometry) {
        // Only POINT (0), LINE (1) and AREA (2) are accepted.
        if (!(spatialGeometry==POINT || spatialGeometry==LINE || spatialGeometry==AREA)) {
            throw new IllegalArgumentException("ModelDefinition : Illegal spatial geometry "+spatialGeometry);
        }
        this.spatialGeometry = spatialGeometry;
    }

    /**
     * Get the coordinate model.
     * @return The coordinate model.
     * @see CoordinateModel
     */
    public final CoordinateModel getCoordinateModel() {
        return coordinateModel;
    }

    /**
     * Set the coordinate model.
     * @param coordinateModel The coordinate model, which cannot be null.
     */
    public final void setCoordinateModel(CoordinateModel coordinateModel) {
        // checkObject dereferences coordinateModel when it reports a mismatch, so a non-null value
        // is required here.
        if (coordinateModel==null) {
            throw new IllegalArgumentException("ModelDefinition : Coordinate model cannot be null");
        }
        this.coordinateModel = coordinateModel;
    }

    /**
     * Find the index of the attribute set
     * in the model with the specified Id, or -1.
     * The meta-attribute set is not included in this search.
     * @param attributeSetId Id of the attribute set.
     * @return The index of the attribute set, or -1 if it could not be found.
     */
    public final int indexOfAttributeSetId(long attributeSetId) {
        // This is a linear scan where the first match wins. The meta set is not part of the list.
        final int llen = getAttributeSetCount();
        for (int i=0; i<llen; ++i) {
            if (Numbers.equalsLong(getAttributeSet(i).getId(), attributeSetId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find the index of the attribute set
     * in the model with the specified name, or -1.
     * The meta-attribute set is not included in this search.
     * @param attributeSetName Name of the attribute set.
     * @return The index of the attribute set, or -1 if it could not be found.
     */
    public final int indexOfAttributeSet(String attributeSetName) {
        final int llen = getAttributeSetCount();
        for (int i=0; i<llen; ++i) {
            if (getAttributeSet(i).hasName(attributeSetName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the attribute set with the specified Id.
     * @param id Id of the attribute set.
     * @return The attribute set definition or null if the attribute
     * is undefined.
     */
    public final AttributeSetDefinition findAttributeSetId(long id) {
        // The reserved meta id is tested before the list, so a set stored with id
        // META_ATTRIBUTESET_ID would never be returned from here.
        if (isMetaAttributeSetId(id)) {
            return getMetaAttributeSet();
        }
        final int index = indexOfAttributeSetId(id);
        if (index<0) {
            return null;
        }
        return getAttributeSet(index);
    }

    /**
     * Get the attribute set with the specified name.
     * @param name Name of the attribute set.
     * @return The attribute set definition or null if the attribute
     * is undefined.
     */
    public final AttributeSetDefinition findAttributeSet(String name) {
        // Both meta names, in any case, resolve to the meta set before the list is searched.
        if (isMetaAttributeSet(name)) {
            return getMetaAttributeSet();
        }
        final int index = indexOfAttributeSet(name);
        if (index<0) {
            return null;
        }
        return getAttributeSet(index);
    }

    /**
     * Add an attribute set to the object model.
     * @param attributeSetDefinition The attribute set definition to be added.
     */
    public final void addAttributeSet(AttributeSetDefinition attributeSetDefinition) {
        addAttributeSetAt(attributeSets.size(), attributeSetDefinition);
    }

    /**
     * Add an attribute set to the object model.
     * @param index Position of the added attribute set.
     * @param attributeSetDefinition The attribute set definition to be added.
     */
    public final void addAttributeSetAt(int index, AttributeSetDefinition attributeSetDefinition) {
        if (attributeSetDefinition==null) {
            throw new IllegalArgumentException("ModelDefinition : Attribute set definition cannot be null");
        }
        // The duplicate test goes through findAttributeSet, so it also rejects "{MetaAttributes}"
        // and "MetaAttributes" in any case, because those names resolve to the meta set. Ids are
        // not checked. The lookup may build the meta cache, which is dropped again below.
        if (findAttributeSet(attributeSetDefinition.getName())!=null) {
            throw new IllegalArgumentException("ModelDefinition : Attribute set definition '"+attributeSetDefinition.getName()+"' has already been added to "+this);
        }
        // The index must lie in 0..size, otherwise ArrayList throws IndexOutOfBoundsException
        // after the checks above have passed.
        attributeSets.add(index, attributeSetDefinition);
        // The meta set holds one RowCount attribute per attribute set, so it must be rebuilt once
        // the list has changed.
        metaAttributeSetCache = null;
    }

    /**
     * Add an attribute set to the object model.
     * @param attributeSetDefinitions Set of attribute set definitions to be added.
     */
    public final void addAttributeSets(AttributeSetDefinition[] attributeSetDefinitions) {
        if (attributeSetDefinitions==null) {
            return;
        }
        for (int i=0; i<attributeSetDefinitions.length; ++i) {
            addAttributeSet(attributeSetDefinitions[i]);
        }
    }

    /**
     * Remove an attribute set from the object model.
     * @param attributeSetDefinition The attribute set definition to be removed. If null,
     * the operation has no effect.
     */
    public final void removeAttributeSet(AttributeSetDefinition attributeSetDefinition) {
        if (attributeSetDefinition==null) {
            return;
        }
        // This removes the first equal element. If the element is absent the list is unchanged,
        // but the cache is still dropped.
        attributeSets.remove(attributeSetDefinition);
        metaAttributeSetCache = null;
    }

    /**
     * Remove the i'th attribute set from the object set.
     * @param index The index of the attribute set to be removed.
     */
    public final void removeAttributeSetAt(int index) {
        // An out-of-range index throws before the cache is touched.
        attributeSets.remove(index);
        metaAttributeSetCache = null;
    }

    /**
     * Get the number of attribute sets of the object model.
     * The meta-attribute set is not included in this count.
     * @return The number of attribute sets in this object model.
     */
    public final int getAttributeSetCount() {
        return attributeSets.size();
    }

    /**
     * Get the i'th attribute set definition.
     * The meta-attribute set is not included in this access.
     * @param i Index of the attribute set.
     * @return The i'th attribute set definition.
     */
    public final AttributeSetDefinition getAttributeSet(int i) {
        return attributeSets.get(i);
    }

    /**
     * Get the number of attribute sets of the object model.
     * @param includeMeta If true, the meta-attribute set is included in this count.
     * @return The number of attribute sets in this object model, plus one if the meta-attribute set is included.
     */
    public final int getAttributeSetCountWithMeta(boolean includeMeta) {
        // The extra one is the virtual meta set placed after the real sets.
        if (includeMeta) {
            return getAttributeSetCount()+1;
        } else {
            return getAttributeSetCount();
        }
    }

    /**
     * Get the i'th attribute set definition.
     * @param i Index of the attribute set.
     * @param includeMeta If true, the meta-attribute set is included in this access.
     * @return The i'th attribute set definition.
     */
    public final AttributeSetDefinition getAttributeSetWithMeta(int i, boolean includeMeta) {
        // The meta set acts as a virtual entry right after the last real set. With 3 sets, index 3
        // returns the meta set and indices 0 to 2 return the real ones. Without includeMeta, index
        // 3 goes to the list and fails.
        if (includeMeta && i==getAttributeSetCount()) {
            return getMetaAttributeSet();
        } else {
            return getAttributeSet(i);
        }
    }

    /**
     * Set the i'th attribute set definition.
     * @param i Index of the attribute set.
     * @param attributeSetDefinition The i'th attribute set definition.
     */
    public final void setAttributeSet(int i, AttributeSetDefinition attributeSetDefinition) {
        if (attributeSetDefinition==null) {
            throw new IllegalArgumentException("ModelDefinition : Attribute set definition cannot be null");
        }
        attributeSets.set(i, attributeSetDefinition);
        metaAttributeSetCache = null;
    }

    // ############### Join related methods ############################

    /**
     * Get the number of joins.
     * @return The number of joins.
     */
    public final int getJoinDefinitionCount() {
        return joinDefinitions.size();
    }

    /**
     * Get the join definition at the specified index.
     * @param i Index in the join definition list.
     * @return The join definition.
     */
    public final JoinDefinition getJoinDefinition(int i) {
        return joinDefinitions.get(i);
    }

    /**
     * Get the list of all join definitions.
     * @return The join definitions.
     */
    public final JoinDefinition[] listJoinDefinitions() {
        return joinDefinitions.toArray(new JoinDefinition[0]);
    }

    /**
     * Find the join definition with the specified attribute set name.
     * @param attributeSetName Attribute set name.
     * @return The corresponding join definition or null if it cannot be
     * found.
     */
    public final JoinDefinition findJoinDefinition(String attributeSetName) {
        // The target name is compared ignoring case, and the first match is returned.
        for (int i=0; i<getJoinDefinitionCount(); ++i) {
            JoinDefinition joinDefinition = getJoinDefinition(i);
            if (Strings.equalsIgnoreCase(joinDefinition.getTargetAttributeSetName(), attributeSetName)) {
                return joinDefinition;
            }
        }
        return null;
    }

    /**
     * Find the join definition with the specified attribute set Id.
     * @param targetAttributeSetId Attribute set Id.
     * @return The corresponding join definition or null if it cannot be
     * found.
     */
    public final JoinDefinition findJoinDefinitionId(long targetAttributeSetId) {
        for (int i=0; i<getJoinDefinitionCount(); ++i) {
            JoinDefinition joinDefinition = getJoinDefinition(i);
            if (joinDefinition.getTargetAttributeSetId()==targetAttributeSetId) {
                return joinDefinition;
            }
        }
        return null;
    }

    /**
     * Add a new join definition to the list. If an existing join
     * with the same target attribute set is already defined, this function
     * replaces the existing definition.
     * @param joinDefinition Join definition to be added.
     */
    public final void addJoinDefinition(JoinDefinition joinDefinition) {
        if (joinDefinition==null) {
            return;
        }
        // Replacement is keyed by target attribute set id, not by name. The old join is removed
        // and the new one is appended at the end, so the join order changes.
        JoinDefinition existing = findJoinDefinitionId(joinDefinition.getTargetAttributeSetId());
        if (existing!=null) {
            joinDefinitions.remove(existing);
        }
        joinDefinitions.add(joinDefinition);
    }

    /**
     * Remove the join specified in the list of join definitions.
     * @param joinDefinition The join definition to be removed.
     * If the join definition is not found, the operation has no effect.
     */
    public final void removeJoinDefinition(JoinDefinition joinDefinition) {
        if (joinDefinition==null) {
            return;
        }
        joinDefinitions.remove(joinDefinition);
    }

    /**
     * Remove all join definitions.
     */
    public final void clearJoinDefinitions() {
        joinDefinitions.clear();
    }

    /**
     * Remove all attribute sets that have been joined in
     * the current model. Joined models correspond to join
     * definitions.
     * Only attribute set definitions are removed.
     * If there is no join definition for an attribute set,
     * the attribute sets are not removed.
     */
    public final void clearJoinedAttributeSets() {
        // The loop runs over the array copy from listAttributeSets, so removing from attributeSets
        // inside the loop does not disturb the iteration. Joined status is decided by name through
        // JoinDefinition.isJoined.
        for (AttributeSetDefinition attributeSetDefinition : listAttributeSets()) {
            if (JoinDefinition.isJoined(this, attributeSetDefinition.getName())) {
                attributeSets.remove(attributeSetDefinition);
                metaAttributeSetCache = null;
            }
        }
    }

    /**
     * Get a list of all attribute sets.
     * @return The attribute sets.
     */
    public final AttributeSetDefinition[] listAttributeSets() {
        return attributeSets.toArray(new AttributeSetDefinition[0]);
    }

    /**
     * Get a list of all joined attribute sets.
     * @return The joined attribute sets.
     */
    public final AttributeSetDefinition[] listJoinedAttributeSets() {
        ArrayList<AttributeSetDefinition> res = new ArrayList<AttributeSetDefinition>();
        for (int i=0; i<attributeSets.size(); ++i) {
            AttributeSetDefinition attributeSetDefinition = attributeSets.get(i);
            // A set counts as joined when some join targets its id.
            JoinDefinition joinDefinition = findJoinDefinitionId(attributeSetDefinition.getId());
            if (joinDefinition!=null) {
                res.add(attributeSetDefinition);
            }
        }
        return res.toArray(new AttributeSetDefinition[0]);
    }

    /**
     * Get a list of all non joined attribute sets.
     * @return The attribute sets.
     */
    public final AttributeSetDefinition[] listNonJoinedAttributeSets() {
        ArrayList<AttributeSetDefinition> res = new ArrayList<AttributeSetDefinition>();
        for (int i=0; i<attributeSets.size(); ++i) {
            AttributeSetDefinition attributeSetDefinition = attributeSets.get(i);
            JoinDefinition joinDefinition = findJoinDefinitionId(attributeSetDefinition.getId());
            if (joinDefinition==null) {
                res.add(attributeSetDefinition);
            }
        }
        return res.toArray(new AttributeSetDefinition[0]);
    }

    /**
     * Add one attribute for each single-result function of the library that has a valid result type.
     * @param metaAttributes The attribute set receiving the attributes.
     * @param functionLibrary The function library.
     */
    private static void addFunctionAttributes(AttributeSetDefinition metaAttributes, AttributeFunctionLibrary functionLibrary) {
        // Only single-result functions with a valid result type become attributes. A function
        // named X gives attribute "{X}" with user name X.
        FunctionDefinition[] functionDefinitions = functionLibrary.getFunctionDefinitions();
        for (FunctionDefinition functionDefinition : functionDefinitions) {
            int type = functionDefinition.getResultType();
            if (AttributeTypes.isValidType(type) && !functionDefinition.hasMultipleResults()) {
                metaAttributes.add(new AttributeDefinition("{"+functionDefinition.getName()+"}", null, type, null)
                        .setUserName(functionDefinition.getName()));
            }
        }
    }
    /**
     * Make meta attributes for this model.
     * @return The information attributes for this model.
     */
    public final AttributeSetDefinition getMetaAttributeSet() {
        // The meta set is built lazily and reused until an add or remove resets it. Its attribute
        // order is fixed: object functions, then spatial functions, then one row count per
        // attribute set in list order. getObjectMetaAttributeSet fills values by this order.
        if (metaAttributeSetCache==null) {
            ModelDefinition modelDefinition = this;
            AttributeSetDefinition inf = new AttributeSetDefinition(META_ATTRIBUTESET_ID, META_ATTRIBUTESET_NAME);
            inf.setUserName(META_ATTRIBUTESET_USERNAME);
            // object functions
            addFunctionAttributes(inf, new StandardObjectFunctions());
            // spatial functions
            addFunctionAttributes(inf, new StandardSpatialFunctions());
            // row count of each attribute set
            for (int i=0; i< modelDefinition.getAttributeSetCount(); ++i) {
                AttributeSetDefinition attributeSetDefinition = modelDefinition.getAttributeSet(i);
                // For a set named Roads this gives the internal name "{Roads.RowCount}" and the
                // user name "Roads.RowCount". getMetaValue and addUsedAttributesForMetaValue
                // recognise these by the RowCount suffix.
                String sqlName = "{"+attributeSetDefinition.getName()+"."+rowCountDefinition.getName()+"}";
                String userName = attributeSetDefinition.getName()+"."+rowCountDefinition.getName();
                inf.add(new AttributeDefinition(sqlName, null, rowCountDefinition.getType(), null).setUserName(userName));
            }
            metaAttributeSetCache = inf;
        }
        return metaAttributeSetCache;
    }

    /**
     * Check whether the specified attribute set id corresponds to
     * the meta-attribute set id.
     * @param attributeSetId The id of the attribute set to check.
     * @return True if the specified id corresponds to the meta-attribute
     * set id, or false if not.
     */
    public static boolean isMetaAttributeSetId(long attributeSetId) {
        // Long.MAX_VALUE is reserved for the meta set.
        if (attributeSetId==META_ATTRIBUTESET_ID) {
            return true;
        }
        return false;
    }

    /**
     * Check whether the specified attribute set name corresponds to
     * the meta-attribute set name.
     * @param attributeSetName The name of the attribute set to be checked.
     * @return True if it is the meta-attribute set name, or false if not.
     */
    public static boolean isMetaAttributeSet(String attributeSetName) {
        if (attributeSetName==null) {
            return false;
        }
        // Either meta name matches, ignoring case.
        if (Strings.equalsIgnoreCase(attributeSetName, META_ATTRIBUTESET_NAME) || Strings.equalsIgnoreCase(attributeSetName, META_ATTRIBUTESET_USERNAME)) {
            return true;
        }
        return false;
    }

    /**
     * Check whether the specified name refers to a meta-attribute computed by an object
     * function that needs the spatial object. Row count meta-attributes are excluded.
     * @param attributeOrSpatialMetaName Attribute name, may be a meta-attribute pattern.
     * @return True if the specified name is a spatial meta-attribute.
     */
    public static boolean isSpatialMetaValue(String attributeOrSpatialMetaName) {
        if (!Strings.startsWith(attributeOrSpatialMetaName, "{")) {
            return false;
        }
        if (!Strings.endsWith(attributeOrSpatialMetaName, "}")) {
            return false;
        }
        // The outer braces are stripped, so "{Roads.RowCount}" becomes "Roads.RowCount".
        String value = Strings.substring(attributeOrSpatialMetaName, 1, Strings.getLength(attributeOrSpatialMetaName)-1);
        if (Strings.endsWith(value, rowCountDefinition.getName())) {
            return false;
        }
        // Only object functions that report needing the spatial object count. Any other result,
        // including null, gives false.
        AttributeFunction attributeFunction = AttributeFunctionManager.createFunction(value);
        if (attributeFunction instanceof ObjectFunction) {
            ObjectFunction objectFunction = (ObjectFunction)attributeFunction;
            return objectFunction.isSpatialObjectNeeded();
        }
        return false;
    }

    /**
     * Add the attributes used by the specified row count meta-attribute to the specified list.
     * @param spatialMetaName A meta-attribute name.
     * @param usedAttributes The list receiving the used attributes.
     */
    public final void addUsedAttributesForMetaValue(String spatialMetaName, AttributeNameList usedAttributes) {
        if (!Strings.startsWith(spatialMetaName, "{")) {
            return;
        }
        if (!Strings.endsWith(spatialMetaName, "}")) {
            return;
        }
        String value = Strings.substring(spatialMetaName, 1, Strings.getLength(spatialMetaName)-1);
        if (Strings.endsWith(value, rowCountDefinition.getName())) {
            // The set name is everything before the last dot, so a dotted set name survives. For
            // example, "a.b.RowCount" yields "a.b".
            String attributeSetName = Strings.substring(value, 0, Strings.lastIndexOf(value, "."));
            for (int i=0; i<getAttributeSetCount(); ++i) {
                AttributeSetDefinition attributeSetDefinition = getAttributeSet(i);
                if (attributeSetDefinition.hasName(attributeSetName)) {
                    // Only attribute 0 of each set with that name is added.
                    usedAttributes.addAttribute(attributeSetDefinition, attributeSetDefinition.get(0));
                }
            }
        }
        // tolerated for other kinds of meta-attributes
    }

    /**
     * This function provides the meta-attribute values :
     * the number of records of an attribute set, or the result of
     * an object function of the standard libraries.
     * @param currentObject Spatial information object.
     * @param metaAttributeName Name of requested meta-attribute.
     * @return The current value of the requested meta-attribute.
     */
    public final Object getMetaValue(SpatialInformationObject currentObject, String metaAttributeName) {
        if (!Strings.startsWith(metaAttributeName, "{")) {
            return null;
        }
        if (!Strings.endsWith(metaAttributeName, "}")) {
            return null;
        }
        String value = Strings.substring(metaAttributeName, 1, Strings.getLength(metaAttributeName)-1);
        // The value is the number of the object's attribute sets that carry the matching set's id.
        // The first set whose name matches wins. If no set matches, lookup falls through to the
        // function libraries.
        if (Strings.endsWith(value, rowCountDefinition.getName())) {
            String attributeSetName = Strings.substring(value, 0, Strings.lastIndexOf(value, "."));
            for (int i=0; i<getAttributeSetCount(); ++i) {
                AttributeSetDefinition attributeSetDefinition = getAttributeSet(i);
                if (attributeSetDefinition.hasName(attributeSetName)) {
                    return new Integer(currentObject.filterAttributeSetId(attributeSetDefinition.getId()).length);
                }
            }
        }
        // The function is resolved against the static library array. Only the first result is
        // used, and a null or empty result gives null.
        AttributeFunction attributeFunction = AttributeFunctionManager.createFunctionFrom(value, functionLibraries);
        if (attributeFunction instanceof ObjectFunction) {
            try {
                ObjectFunction objectFunction = (ObjectFunction)attributeFunction;
                Object[] vals = objectFunction.evaluateObject(this, currentObject, new Object[0]);
                if (vals!=null && vals.length>0) {
                    return vals[0];
                }
            } catch (Exception e) {
                // Any evaluation failure is rethrown unchecked with the function name. One failing
                // meta-attribute therefore aborts the whole getObjectMetaAttributeSet call.
                throw new RuntimeException("ModelDefinition : Error while evaluating function '"+value+"'", e);
            }
        }
        return null;
    }


    /**
     * Get the meta-attribute set for this object.
     * @param currentObject Current object for which we provide the meta-attribute set.
     * @param requestedAttributeList Subset of the meta-attribute list to be computed.
     * If null, all attributes are returned.
     * @return The current meta-attribute set for this object.
     */
    public final AttributeSet getObjectMetaAttributeSet(SpatialInformationObject currentObject, AttributeNameList requestedAttributeList) {
        AttributeSetDefinition oim = getMetaAttributeSet();
        // values runs parallel to the meta set's attribute order. Entries that were not requested
        // stay null.
        Object[] values = new Object[oim.size()];
        for (int i=0; i<values.length; ++i) {
            // A null request list means every meta-attribute is computed.
            if (requestedAttributeList==null || requestedAttributeList.containsAttribute(oim, oim.get(i))) {
                values[i] = getMetaValue(currentObject, oim.get(i).getName());
            }
        }
        AttributeSet is = new AttributeSet(oim.getId(), 0L, values);
        return is;
    }

    /**
     * Get the meta-attribute sets for this object.
     * Only one meta-attribute set is made.
     * @param currentObject Current object for which we provide the meta-attribute set.
     * @param requestedAttributeList Subset of the meta-attribute list to be computed.
     * If null, all attributes are returned.
     * @return An array containing the meta-attribute sets for this object.
     */
    public final AttributeSet[] getObjectMetaAttributeSets(SpatialInformationObject currentObject, AttributeNameList requestedAttributeList) {
        AttributeSet is = getObjectMetaAttributeSet(currentObject, requestedAttributeList);
        return new AttributeSet[]{is};
    }

    /**
     * Get the primary set name of a model.
     * @return The primary attribute set.
     */
    public final String getPrimaryAttributeSet() {
        return primaryAttributeSetName;
    }

    /**
     * Set the primary set name of a model.
     * @param primaryAttributeSetName The primary attribute set.
     */
    public final void setPrimaryAttributeSet(String primaryAttributeSetName) {
        this.primaryAttributeSetName = primaryAttributeSetName;
    }

    /**
     * Get the primary attribute name of a model.
     * @return The primary attribute.
     */
    public final String getPrimaryAttribute() {
        return primaryAttributeName;
    }

    /**
     * Set the primary attribute name of a model.
     * @param primaryAttributeName The primary attribute.
     */
    public final void setPrimaryAttribute(String primaryAttributeName) {
        this.primaryAttributeName = primaryAttributeName;
    }

    /**
     * Get the map tip attribute set of a model.
     * This attribute set provide map tips in addition to primary attributes.
     * @return The map tips attribute set.
     */
    public final String getMapTipAttributeSet() {
        return mapTipAttributeSetName;
    }

    /**
     * Set the map tip attribute set of a model.
     * This attribute set provide map tips in addition to primary attributes.
     * @param mapTipAttributeSetName The map tips attribute set.
     */
    public final void setMapTipAttributeSet(String mapTipAttributeSetName) {
        this.mapTipAttributeSetName = mapTipAttributeSetName;
    }

    /**
     * Get the map tip attribute of a model.
     * This attribute provide map tips in addition to primary attributes.
     * @return The map tips attribute.
     */
    public final String getMapTipAttribute() {
        return mapTipAttributeName;
    }

    /**
     * Set the map tip attribute of a model.
     * This attribute provides map tips in addition to primary attributes.
     * @param mapTipAttributeName The map tips attribute.
     */
    public final void setMapTipAttribute(String mapTipAttributeName) {
        this.mapTipAttributeName = mapTipAttributeName;
    }

    // ###########################################################

    /**
     * Check whether the spatial information object is
     * consistent with this model definition.
     * The comparison is done on the basis of the coordinate model
     * and the spatial object type.
     * @param spatialInformationObject Object which spatial definitions to be examined.
     * @return A description of the inconsistency or null if there
     * is no inconsistency.
     */
    public final String checkObject(SpatialInformationObject spatialInformationObject) {
        SpatialObject spatialObject = spatialInformationObject.getSpatialObject();
        // If no error, then null
        if (spatialObject!=null) {
            // An object without a spatial object is always reported consistent. Otherwise its type
            // must equal this model's type exactly.
            if (spatialObject.getType()!=spatialObjectType) {
                return "Spatial object type "+SpatialObjectUtil.describeType(spatialObject.getType())+" does not match model definition type "+SpatialObjectUtil.describeType(getSpatialObjectType());
            }
            CoordinateModel cm = spatialObject.getCoordinateModel();
            if (!cm.same(coordinateModel)) {
                return "Object coordinate model "+cm.getCoordinateClassName()+" does not match model coordinate model "+coordinateModel.getCoordinateClassName();
            }
        }
        return null;
    }


    /**
     * Copy this ModelDefinition.
     * @return The copy.
     */
    public final ModelDefinition copy() {
        // The copy goes through the constructor, so validation and type correction apply again. A
        // model holding type 5 with geometry AREA is copied as type 6. resourceName is not carried
        // over, and the coordinate model is shared by reference.
        ModelDefinition copy = new ModelDefinition(this.id, this.name, this.coordinateModel, this.spatialObjectType, this.spatialGeometry);
        copy.userName = this.userName;
        copy.description = this.description;
        copy.userDescription = this.userDescription;
        copy.dataType = this.dataType;
        for (int i=0; i<this.getAttributeSetCount(); i++) {
            // Copies are added straight to the list, not through addAttributeSet, so no
            // duplicate-name check is made.
            copy.attributeSets.add(getAttributeSet(i).copy());
        }
        for (int i=0; i<this.getJoinDefinitionCount(); i++) {
            copy.joinDefinitions.add(getJoinDefinition(i).copy());
        }
        copy.primaryAttributeSetName = this.primaryAttributeSetName;
        copy.primaryAttributeName = this.primaryAttributeName;
        copy.mapTipAttributeSetName = this.mapTipAttributeSetName;
        copy.mapTipAttributeName = this.mapTipAttributeName;
        // The copy refers to the same meta-attribute set instance as the original until either
        // side resets its cache.
        copy.metaAttributeSetCache = this.metaAttributeSetCache;
        return copy;
    }

    /**
     * Describe this object.
     * @return A description of this object.
     */
    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[ModelDefinition:id=");
        buf.append(id);
        buf.append(",name='");
        buf.append(name);
        buf.append("',username='");
        buf.append(userName);
        buf.append("',description='");
        buf.append(description);
        buf.append("',userdescription='");
        buf.append(userDescription);
        buf.append("',datatype=");
        buf.append(dataType);
        buf.append("',spatialobjecttype=");
        buf.append(SpatialObjectUtil.describeType(spatialObjectType));
        buf.append(",spatialgeometry=");
        buf.append(getGeometryDescription(spatialGeometry));
        buf.append(",coordinate-model:");
        buf.append(coordinateModel);
        buf.append("',attributesetdefinitions=");
        for (int i=0, llen=getAttributeSetCount(); i<llen; ++i) {
            buf.append(getAttributeSet(i));
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Get a description of the specified geometry.
     * @param spatialGeometry Geometry type.
     * @return A description of the spatial geometry type.
     */
    public static String getGeometryDescription(int spatialGeometry) {
        if (spatialGeometry==POINT) {
            return "Point";
        } else if (spatialGeometry==LINE) {
            return "Line";
        } else if (spatialGeometry==AREA) {
            return "Area";
        } else {
            // Unknown values are rendered as the number itself, for example 7 gives "7", so
            // describing never throws.
            return spatialGeometry+"";
        }
    }

    /**
     * A second version to get the description of the specified geometry.
     * Gets the description by using the spatial object type and spatial geometry.
     * @param mdid Model definition corresponding to an object type or raster.
     * @return A description of the spatial geometry type.
     */
    public static String getGeometryDescription2(ModelDefinition mdid) {
        int spatialObject = mdid.getSpatialObjectType();
        // Type 3 is described as "Image" whatever the geometry.
        if (spatialObject == 3) {
            return "Image";
        } else {
            int spatialGeometry = mdid.getSpatialGeometry();
            return getGeometryDescription(spatialGeometry);
        }
        
    }

    /**
     * Parse a geometry from its description.
     * @param description A geometry description (Point, Line or Area are accepted).
     * @return The spatial geometry.
     */
    public static int parseGeometry(String description) {
        // This is the reverse of getGeometryDescription for the three valid values only. A numeric
        // description throws.
        if (Strings.equalsIgnoreCase(description, "point")) {
            return POINT;
        } else if (Strings.equalsIgnoreCase(description, "line")) {
            return LINE;
        } else if (Strings.equalsIgnoreCase(description, "area")) {
            return AREA;
        } else {
            throw new IllegalArgumentException("ModelDefinition : Illegal spatial geometry type '"+description+"'");
        }
    }

    /**
     * Find a model definition which has the specified id in the specified list.
     * @param list List of model definitions.
     * @param id Model definition id.
     * @return The model definition or null if it cannot be found.
     */
    public static ModelDefinition find(ModelDefinition[] list, long id) {
        // A null list is treated as empty. A null element throws NullPointerException.
        final int llen = list==null ? 0 : list.length;
        for (int i=0; i<llen; ++i) {
            if (Numbers.equalsLong(list[i].getId(), id)) {
                return list[i];
            }
        }
        return null;
    }

    /**
     * Find a model definition which has the specified name in the specified list.
     * This operation is performed in a case insensitive manner.
     * @param list List of model definitions.
     * @param name Model name.
     * @return The model definition or null if it cannot be found.
     */
    public static ModelDefinition findByName(ModelDefinition[] list, String name) {
        final int llen = list==null ? 0 : list.length;
        for (int i=0; i<llen; ++i) {
            if (list[i].hasName(name)) {
                return list[i];
            }
        }
        return null;
    }

    /**
     * Get an array containing all the model Ids.
     * @param list Set of model definitions.
     * @return An array of long values containing
     * all the model Ids.
     */
    public static long[] getModelIds(ModelDefinition[] list) {
        // Unlike find, a null list throws NullPointerException here.
        long[] modelIds = new long[list.length];
        for (int i=0; i<modelIds.length; ++i) {
            modelIds[i] = list[i].getId();
        }
        return modelIds;
    }

    /**
     * Offset the value of a model Id.
     * @param modelId Model Id.
     * @param offset Offset to be added to the model Id.
     * @return The offset model Id.
     */
    public static long offsetModelId(long modelId, long offset) {
        return Numbers.addLong(modelId, offset);
    }
}
