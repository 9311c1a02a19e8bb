/*
 * Describes a project by its name and a list of run records (ProjectRunMetadata), exchanged with
 * the data-object framework as the properties Name and Run. The run list is built lazily: it stays
 * null until the Run property is set or addRun is first called.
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

public class ProjectMetadata implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "p", 9+"", false);
    private static final DataPropertyDefinition runDefinition = new DataPropertyDefinition("Run", "r", ProjectRunMetadata.class.getCanonicalName(), true);
    private static final DataPropertyDefinition[] definitions = { nameDefinition, runDefinition };
    private String name;
    private List<ProjectRunMetadata> runs;

    public ProjectMetadata(String modelName) {
       this.name = modelName;
    }

    /**
     * Nothing is preset here, so name and runs stay null unless the input supplies them.
     */
    public ProjectMetadata(I_DataObjectInitializer input) throws Exception {
		input.setPropertyValues(this);
    }

   @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter dpvs) throws PropertyNotFoundException {
        if(dpd == nameDefinition) {
            dpvs.setString(name);
        } else if(dpd == runDefinition) {
            // A null run list is written as an empty array, so a project with no runs is written
            // the same way as one whose list is empty.
            dpvs.setObjects(runs == null ? new Object[0] : runs.toArray());
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter dpvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if(dpd == nameDefinition) {
            name = dpvg.getString();
        } else if(dpd == runDefinition) {
            // The list built from the framework's objects replaces any runs already added.
            runs = Types.getTypedList(dpvg.getObjects(), new ProjectRunMetadata[0]);
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    /**
     * Creates the list on first use. A project built with the name constructor has no list until
     * its first addRun, after which the list holds one run.
     */
    public void addRun(ProjectRunMetadata run) {
       if(runs==null) {
           runs = new ArrayList<ProjectRunMetadata>();
       }
       runs.add(run);
    }
}
