/*
 * Holds run declarations, typed as ProjectDeclaration, in a single array-valued property that the
 * data object framework reads and writes. Writing goes through setObjects; reading checks isNull
 * first, then converts the object array with Types.getTypedArray. Properties are identified by the
 * static definition instances, compared with ==, so only those returned by getPropertyDefinitions
 * are accepted.
 */
package com.torvibex.app.ext.mapping.request;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a ListRunsRequest: the run declarations.
 */
public final class ListRunsReply implements I_DataObject {

    /**
     * Passes true as the last argument, unlike the single-valued definitions in this package,
     * matching the array transfer in the accessors.
     */
    private static final DataPropertyDefinition projectDeclarationsProperty = new DataPropertyDefinition("ProjectDeclarations", "p", ProjectDeclaration.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = { projectDeclarationsProperty };

    /** The run declarations. */
    private ProjectDeclaration[] projectDeclarations;

    /**
     * Creates the reply.
     * @param projectDeclarations the run declarations
     */
    public ListRunsReply(ProjectDeclaration[] projectDeclarations) {
        // No copy is taken: the reply shares the array with the caller, and getProjectDeclarations
        // returns that same reference.
        this.projectDeclarations = projectDeclarations;
    }

    /**
     * Creates the reply from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public ListRunsReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Get the run declarations.
     * @return the run declarations
     */
    public ProjectDeclaration[] getProjectDeclarations() {
        return projectDeclarations;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (propertyDefinition == projectDeclarationsProperty) {
            // A null array is handed to setObjects as is; any null handling is up to the setter.
            valueSetter.setObjects(projectDeclarations);
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == projectDeclarationsProperty) {
            // Checking isNull first keeps an absent array as null rather than converting it; a
            // present one becomes a ProjectDeclaration[] through Types.getTypedArray.
            projectDeclarations = valueGetter.isNull() ? null : Types.getTypedArray(valueGetter.getObjects(), new ProjectDeclaration[0]);
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
