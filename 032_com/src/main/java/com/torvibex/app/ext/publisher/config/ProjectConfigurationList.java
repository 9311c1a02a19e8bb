/*
 * Holds the configurations of all map projects as the single list property Project, which the
 * data-object framework fills through setPropertyValue and reads through getPropertyValue. Callers
 * look up a configuration by name with findProject, or swap the whole set with setProjects, which
 * empties the current list and refills it.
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
import java.util.Arrays;
import java.util.List;

/**
 * This class holds the list of map project configurations.
 *
 */
public final class ProjectConfigurationList implements I_DataObject {

    private static final DataPropertyDefinition projectDefinition = new DataPropertyDefinition("Project", "p", ProjectConfiguration.class.getCanonicalName(), true);
    private static final DataPropertyDefinition[] definitions = { projectDefinition };
    public List<ProjectConfiguration> projects;

    /**
     * Deep copy: each configuration goes through ProjectConfiguration's copy constructor, so the
     * two lists share no configuration objects.
     */
    public ProjectConfigurationList(ProjectConfigurationList value) {
        projects = new ArrayList<ProjectConfiguration>(value.projects.size());
        for(ProjectConfiguration project : value.projects) {
            projects.add(new ProjectConfiguration(project));
        }
    }

	/**
	 * The list is created before setProjects is called. A null array makes setProjects throw, so
	 * this constructor never returns an instance without a list.
	 */
	public ProjectConfigurationList(ProjectConfiguration[] value) {
        projects = new ArrayList<ProjectConfiguration>();
        setProjects(value);
	}

    /**
     * projects starts empty and is replaced if the input supplies the Project property.
     */
    public ProjectConfigurationList(I_DataObjectInitializer input) throws Exception {
        projects = new ArrayList<ProjectConfiguration>();
        input.setPropertyValues(this);
    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter dpvs) throws PropertyNotFoundException {
        if (dpd == projectDefinition) {
            // The array is new on each call, but the configuration objects in it are the ones this
            // list holds.
            dpvs.setObjects(projects.toArray());
        } else  {
            throw new PropertyNotFoundException(dpd);
        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter dpvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if(dpd == projectDefinition) {
            // Replaces the list object with the one built by Types.getTypedList instead of filling
            // the current list.
            projects = Types.getTypedList(dpvg.getObjects(), new ProjectConfiguration[0]);
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    /**
     * Get the list of project configuration
     * @return Project configuration list
     */
    public final ProjectConfiguration[] getProjects() {
        // The returned array is new on each call, so changing it does not change this list, but
        // its entries are the live configurations.
        return projects.toArray(new ProjectConfiguration[0]);
    }

    /**
     * Set the project configuration list
     * @param value List of project configurations
     */
    public final void setProjects(ProjectConfiguration[] value) {
        if(value==null) {
            throw new RuntimeException("The list of project configuration cannot be null.");
        } else {
            // projects can still be null here when the Project property gave no list.
            if(projects==null) {
                projects = new ArrayList<ProjectConfiguration>();
            } else {
                projects.clear();
            }
            // Arrays.asList only wraps the array for addAll, so the list ends up holding the same
            // configuration objects as the caller's array.
            projects.addAll(Arrays.asList(value));
        }
    }

    /**
     * Scans in list order and returns the first configuration whose name equals the argument, so
     * with duplicate names the earlier entry wins. When nothing matches, the result is null.
     */
    public final ProjectConfiguration findProject(String project) {
        for(ProjectConfiguration p : projects) {
            if(p.getName().equals(project)) {
                return p;
            }
        }
        return null;
    }
}
