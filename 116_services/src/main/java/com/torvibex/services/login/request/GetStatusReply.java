/*
 * Reports the number of open logins and the configured maximum as a data object with two int
 * properties. LoginService fills it from its pruned login map and the "maxlogins" value, and a
 * reader rebuilds it through setPropertyValue. Both properties are matched by reference against
 * their static definitions.
 */
package com.torvibex.services.login.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link GetStatusRequest}: the number of open logins and the maximum.
 */
public final class GetStatusReply implements I_DataObject {
    /**
     * These definitions are shared by all instances and compared with ==, so only these objects
     * select a field.
     */
    private static final DataPropertyDefinition loginCountDefinition = new DataPropertyDefinition("LoginCount", "c", "4", false);
    private static final DataPropertyDefinition maxLoginCountDefinition = new DataPropertyDefinition("MaxLoginCount", "m", "4", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{loginCountDefinition, maxLoginCountDefinition};

    /** The number of open logins. */
    public int loginCount;
    /** The maximum number of open logins; 0 means no maximum. */
    public int maxLoginCount;

    /**
     * Creates a reply.
     */
    public GetStatusReply(int loginCount, int maxLoginCount) {
        // Both counts are stored as given; 0 for the maximum means that the service applies no
        // limit.
        this.loginCount = loginCount;
        this.maxLoginCount = maxLoginCount;
    }

    /**
     * Constructor for data object readers.
     */
    public GetStatusReply(I_DataObjectInitializer initializer) throws Exception {
        // Both counts start at 0 and keep that value unless the initializer sets them.
        initializer.setPropertyValues(this);
    }

    /**
     * Builds a new list on each call, with the login count first and the maximum second.
     */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // An unknown definition throws PropertyNotFoundException instead of writing anything.
        if (definition == loginCountDefinition)
            setter.setInt(loginCount);
        else if (definition == maxLoginCountDefinition)
            setter.setInt(maxLoginCount);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Overwrites only the field that the definition selects, with the getter's int taken as it
        // is.
        if (definition == loginCountDefinition)
            loginCount = getter.getInt();
        else if (definition == maxLoginCountDefinition)
            maxLoginCount = getter.getInt();
        else
            throw new PropertyNotFoundException(definition);
    }
}
