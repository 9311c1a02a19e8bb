package com.torvibex.orbit.core.model.definition;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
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
import java.util.Arrays;
import java.util.List;

/**
 * Describes a set of attributes of the objects of a model: an id, a name and the attribute
 * definitions, in the order of the values of the {@link AttributeSet} instances of this set.
 * Each set also has meta attributes, computed and not stored: "{SetId}", the id of the set row.
 */
public final class AttributeSetDefinition implements I_DataObject {
    /** Id of the main attribute set of a model. */
    public static final long DEFAULT_ATTRIBUTESET_ID = 1;
    /** Id of the set of graphic attributes (color, line width...) read from drawings. */
    public static final long DEFAULT_GRAPHIC_ATTRIBUTESET_ID = 100;
    /** Id of the set of format specific attributes read from files. */
    public static final long DEFAULT_FORMAT_ATTRIBUTESET_ID = 101;

    /** Meta attribute giving the id of an attribute set row. */
    private static final AttributeDefinition META_SET_ID = new AttributeDefinition("{SetId}", null, 5, null).setUserName("SetId");

    private static final DataPropertyDefinition idProperty = new DataPropertyDefinition("Id", "i", "5", false);
    private static final DataPropertyDefinition nameProperty = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition userNameProperty = new DataPropertyDefinition("UserName", "u", "9", false);
    private static final DataPropertyDefinition shouldHaveProperty = new DataPropertyDefinition("ShouldHaveAttributeSets", "s", "1", false);
    private static final DataPropertyDefinition attributeProperty = new DataPropertyDefinition("AttributeDefinition", "a",
            AttributeDefinition.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {idProperty, nameProperty, userNameProperty,
        shouldHaveProperty, attributeProperty};

    private long id;
    private String name;
    private String userName;
    private boolean shouldHaveAttributeSets;
    private ArrayList<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();

    /**
     * @param id the set id, unique in its model
     * @param name the set name
     */
    public AttributeSetDefinition(long id, String name) {
        if (name == null)
            throw new IllegalArgumentException("AttributeSetDefinition : Name cannot be null");
        this.id = id;
        this.name = name;
    }

    /**
     * Creates a definition with attributes.
     * @param id the set id
     * @param name the set name
     * @param userName the user name; null or empty for none
     * @param attributes the attribute definitions, in value order
     * @return the definition
     */
    public static AttributeSetDefinition create(long id, String name, String userName, List<AttributeDefinition> attributes) {
        AttributeSetDefinition definition = new AttributeSetDefinition(id, name);
        if (userName != null && userName.length() > 0)
            definition.setUserName(userName);
        if (attributes != null)
            for (AttributeDefinition attribute : attributes)
                definition.add(attribute);
        return definition;
    }

    /** Creates a definition with attributes given as an array; see {@link #create}. */
    public static AttributeSetDefinition create2(long id, String name, String userName, AttributeDefinition[] attributes) {
        return create(id, name, userName, attributes == null ? null : Arrays.asList(attributes));
    }

    /** Creates a definition filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new AttributeSetDefinition(DEFAULT_ATTRIBUTESET_ID, "Attributes"));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == idProperty)
            setter.setLong(id);
        else if (definition == nameProperty)
            setter.setString(name);
        else if (definition == userNameProperty)
            setter.setString(userName);
        else if (definition == shouldHaveProperty)
            setter.setBoolean(shouldHaveAttributeSets);
        else if (definition == attributeProperty)
            setter.setObjects(attributes.toArray());
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == idProperty)
            id = getter.getLong();
        else if (definition == nameProperty)
            name = getter.getString();
        else if (definition == userNameProperty)
            userName = getter.getString();
        else if (definition == shouldHaveProperty)
            shouldHaveAttributeSets = getter.getBoolean();
        else if (definition == attributeProperty) {
            I_DataObject[] objects = getter.getObjects();
            attributes = objects == null ? new ArrayList<AttributeDefinition>() : Types.getTypedList(objects, new AttributeDefinition[0]);
        } else
            throw new PropertyNotFoundException(definition);
    }

    /** @return the set id */
    public long getId() {
        return id;
    }

    /** @return the set name */
    public String getName() {
        return name;
    }

    /** @return the user name, the name when none was set */
    public String getUserName() {
        return userName == null ? name : userName;
    }

    /** @param userName the user name */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** @return true when the name or the user name matches, ignoring case */
    public boolean hasName(String name) {
        return Strings.equalsIgnoreCase(this.name, name) || (userName != null && Strings.equalsIgnoreCase(userName, name));
    }

    /** @return true when every object of the model should have a set of this definition */
    public boolean getShouldHaveAttributeSets() {
        return shouldHaveAttributeSets;
    }

    /** @param shouldHaveAttributeSets true when every object should have a set of this definition */
    public void setShouldHaveAttributeSets(boolean shouldHaveAttributeSets) {
        this.shouldHaveAttributeSets = shouldHaveAttributeSets;
    }

    /**
     * Adds an attribute at the end.
     * @param attribute the attribute definition
     */
    public void add(AttributeDefinition attribute) {
        if (attribute == null)
            throw new IllegalArgumentException("AttributeSetDefinition : Attribute definition cannot be null");
        if (indexOf(attribute.getName()) >= 0)
            throw new IllegalArgumentException("AttributeSetDefinition : Attribute '" + attribute.getName() + "' already exists in set '" + name + "'");
        attributes.add(attribute);
    }

    /** @return the number of attributes, each with a stored value */
    public int size() {
        return attributes.size();
    }

    /** @return the number of values of an attribute set of this definition */
    public int getRawAttributeCount() {
        return attributes.size();
    }

    /**
     * Counts attributes.
     * @param includeMetaAttributes add the meta attributes
     * @param excludeExpressions leave out attributes computed by an expression
     * @return the count
     */
    public int getAttributeCount(boolean includeMetaAttributes, boolean excludeExpressions) {
        int count = 0;
        for (AttributeDefinition attribute : attributes)
            if (!excludeExpressions || attribute.getExpression() == null)
                count++;
        if (includeMetaAttributes)
            count += getMetaAttributes().length;
        return count;
    }

    /** @return the attribute at an index */
    public AttributeDefinition get(int index) {
        return attributes.get(index);
    }

    /** @return the attributes */
    public AttributeDefinition[] list() {
        return attributes.toArray(new AttributeDefinition[0]);
    }

    /** @return the index of the attribute with a name or user name, ignoring case, or -1 */
    public int indexOf(String name) {
        for (int i = 0; i < attributes.size(); i++)
            if (Strings.equalsIgnoreCase(attributes.get(i).getName(), name))
                return i;
        for (int i = 0; i < attributes.size(); i++)
            if (attributes.get(i).hasName(name))
                return i;
        return -1;
    }

    /** @return the attribute with a name or user name, or null */
    public AttributeDefinition find(String name) {
        int index = indexOf(name);
        return index < 0 ? null : attributes.get(index);
    }

    /** @return the meta attributes of the set, computed for each set row */
    public AttributeDefinition[] getMetaAttributes() {
        return new AttributeDefinition[] {META_SET_ID};
    }

    /**
     * Gives the value of a meta attribute of a set row.
     * @param object the object
     * @param set the set definition
     * @param attribute the meta attribute
     * @param attributeSet the set row
     * @return the value, or null for an attribute that is not a meta attribute
     */
    public static Object getMetaValue(SpatialInformationObject object, AttributeSetDefinition set, AttributeDefinition attribute, AttributeSet attributeSet) {
        if (attribute != null && attributeSet != null && Strings.equalsIgnoreCase(attribute.getName(), META_SET_ID.getName()))
            return Long.valueOf(attributeSet.getSetId());
        return null;
    }

    /** @return a copy with copied attribute definitions */
    public AttributeSetDefinition copy() {
        AttributeSetDefinition copy = new AttributeSetDefinition(id, name);
        copy.userName = userName;
        copy.shouldHaveAttributeSets = shouldHaveAttributeSets;
        for (AttributeDefinition attribute : attributes)
            copy.attributes.add(attribute.copy());
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[AttributeSetDefinition:id=").append(id).append(",name='").append(name).append("',attributes=");
        for (AttributeDefinition attribute : attributes)
            sb.append(attribute);
        return sb.append("]").toString();
    }
}
