/*
 * Holds one dataset entry of a workspace, a dataset name and a user level string, and exposes both
 * as properties of the data object framework. It is built directly from the two strings, or
 * through an initializer that fills the fields by calling back setPropertyValue. getPropertyValue
 * serves a writer. Workspace keeps these entries in its dataSets list, casting each read object to
 * this class, and findDataSet matches one by comparing getDataSetName with equals.
 */
package com.torvibex.services.workspace.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A dataset of a workspace, with the user level needed to use it.
 */
public final class WorkspaceDataSet implements I_DataObject {
    private static final DataPropertyDefinition dataSetNameDefinition = new DataPropertyDefinition("DataSetName", "n", "9", false);
    private static final DataPropertyDefinition userLevelDefinition = new DataPropertyDefinition("UserLevel", "u", "9", false);
    /**
     * This array is what getPropertyDefinitions wraps, so it lists every property the object reads
     * or writes.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{dataSetNameDefinition, userLevelDefinition};

    /**
     * The getter's string is stored as given, so a null from the getter leaves a null name, which
     * Workspace.findDataSet skips.
     */
    private String dataSetName;
    private String userLevel;

    /**
     * Create a workspace dataset.
     *
     * @param dataSetName Name of the dataset.
     * @param userLevel   User level of the dataset ("user", "editor", ...).
     */
    public WorkspaceDataSet(String dataSetName, String userLevel) {
        this.dataSetName = dataSetName;
        this.userLevel = userLevel;
    }

    /**
     * Initialize a workspace dataset from a DataObjectInitializer.
     */
    public WorkspaceDataSet(I_DataObjectInitializer initializer) throws Exception {
        // Any field the initializer does not set through setPropertyValue keeps its default of
        // null.
        initializer.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Definitions are matched by reference, not equals, so only the static instances in
        // propertyDefinitions are recognized; any other definition throws
        // PropertyNotFoundException.
        if (definition == dataSetNameDefinition)
            setter.setString(dataSetName);
        else if (definition == userLevelDefinition)
            setter.setString(userLevel);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Values are stored without any check, so an empty or unknown level string is kept as
        // given.
        if (definition == dataSetNameDefinition)
            dataSetName = getter.getString();
        else if (definition == userLevelDefinition)
            userLevel = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Return the dataset name
     */
    public final String getDataSetName() {
        return dataSetName;
    }
}
