package com.torvibex.app.ext.mapping.request;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a GetProjectRequest: the project declaration, null when not found.
 */
public final class GetProjectReply implements I_DataObject {

    private static final DataPropertyDefinition projectDeclarationProperty = new DataPropertyDefinition("ProjectDeclaration", "p", ProjectDeclaration.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = { projectDeclarationProperty };

    /** The project declaration, or null. */
    private ProjectDeclaration projectDeclaration;

    /**
     * Creates the reply.
     * @param projectDeclaration the project declaration, or null
     */
    public GetProjectReply(ProjectDeclaration projectDeclaration) {
        this.projectDeclaration = projectDeclaration;
    }

    /**
     * Creates the reply from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public GetProjectReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Get the project declaration, or null.
     * @return the project declaration, or null
     */
    public ProjectDeclaration getProjectDeclaration() {
        return projectDeclaration;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (propertyDefinition == projectDeclarationProperty) {
            valueSetter.setObject(projectDeclaration);
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == projectDeclarationProperty) {
            projectDeclaration = (ProjectDeclaration) valueGetter.getObject();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
