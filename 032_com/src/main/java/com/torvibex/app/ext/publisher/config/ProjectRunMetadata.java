/*
 * Records one run of a project: its name, its path, whether it is opened, and a list of named
 * field values (ProjectRunMetadataField). Both constructors leave the field list non-null, and
 * addField and the Field branch of getPropertyValue depend on that. The data-object framework
 * exchanges the four values as the properties Name, Opened, Path and Field.
 */
package com.torvibex.app.ext.publisher.config;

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

public class ProjectRunMetadata implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", 9+"", false);
    private static final DataPropertyDefinition openedDefinition = new DataPropertyDefinition("Opened", "o", "1", false);
    private static final DataPropertyDefinition pathDefinition = new DataPropertyDefinition("Path", "p", 9+"", false);
    private static final DataPropertyDefinition fieldDefinition = new DataPropertyDefinition("Field", "f", ProjectRunMetadataField.class.getCanonicalName(), true);
    private static final DataPropertyDefinition[] definitions = { nameDefinition, openedDefinition, pathDefinition, fieldDefinition };
    /**
     * Stays false when the object is built from an initializer that does not supply Opened.
     */
    public boolean opened = false;
    public String name;
    public String path;
    /**
     * The list is public and mutable, so callers can reach it directly as well as through
     * addField.
     */
    public List<ProjectRunMetadataField> fields;

    public ProjectRunMetadata(boolean opened, String name, String path) {
        this.opened = opened;
        this.name = name;
        this.path = path;
        // The initializer constructor also creates fields when the Field property is not
        // supplied, since addField needs it non-null.
        this.fields = new ArrayList<ProjectRunMetadataField>();
    }

    /**
     * Appends without checking for null or for duplicates, so a field added twice appears twice.
     */
    public void addField(ProjectRunMetadataField field) {
        fields.add(field);
    }

    public ProjectRunMetadata(I_DataObjectInitializer input) throws Exception {
	    input.setPropertyValues(this);
	    // Checked after setPropertyValues has run, because the Field property sets this list when
	    // it is supplied and nothing else does.
	    if (fields == null) {
	        fields = new ArrayList<ProjectRunMetadataField>();
	    }
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter dpvs) throws PropertyNotFoundException {
        if(dpd == openedDefinition) {
            dpvs.setBoolean(opened);
        } else if(dpd == nameDefinition) {
            dpvs.setString(name);
        } else if(dpd == pathDefinition) {
            dpvs.setString(path);
        } else if(dpd == fieldDefinition) {
            // Depends on the constructors' guarantee that fields is non-null. Assigning null to
            // the public field would make this line throw.
            dpvs.setObjects(fields.toArray());
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter dpvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if(dpd == openedDefinition) {
            opened = dpvg.getBoolean();
        } else if(dpd == nameDefinition) {
            name = dpvg.getString();
        } else if(dpd == pathDefinition) {
            path = dpvg.getString();
        } else if (dpd == fieldDefinition){
            // Replaces the whole list, discarding any fields added earlier with addField.
            fields = Types.getTypedList(dpvg.getObjects(), new ProjectRunMetadataField[0]);
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }
}
