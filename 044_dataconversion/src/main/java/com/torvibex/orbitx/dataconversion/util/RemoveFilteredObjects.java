package com.torvibex.orbitx.dataconversion.util;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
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
 * Removes objects from every model of a dataset by an object filter. An object is selected when
 * its dataset, its model and the object itself pass the filter (the filter is initialized by the
 * caller). By default the objects that are not selected are removed, so the dataset keeps what
 * the filter selects; with removeSelected set, the selected objects are removed instead.
 */
public final class RemoveFilteredObjects implements DataSetChange {
    // Property definitions
    private static final DataPropertyDefinition filterProperty = new DataPropertyDefinition("Filter", "f", ObjectFilter.class.getName(), false);
    private static final DataPropertyDefinition removeSelectedProperty = new DataPropertyDefinition("RemoveSelected", "r", "1", false);
    private static final DataPropertyDefinition[] propertyDefinitions = {
        filterProperty, removeSelectedProperty
    };

    private ObjectFilter filter;
    private boolean removeSelected;

    /**
     * @param filter Filter selecting the objects
     * @param removeSelected True to remove the objects the filter selects, false to remove the others
     */
    public RemoveFilteredObjects(final ObjectFilter filter, final boolean removeSelected) {
        this.filter = filter;
        this.removeSelected = removeSelected;
    }

    /**
     * Creates the change from a data object initializer.
     */
    public static I_DataObject newDataObject(final I_DataObjectInitializer init) {
        return init.setPropertyValues(new RemoveFilteredObjects(null, false));
    }

    // I_DataObject implementation ---------------------------------------

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(final DataPropertyDefinition property, final I_PropertyValueSetter vs) throws PropertyNotFoundException {
        if (property == filterProperty) vs.setObject(this.filter);
        else if (property == removeSelectedProperty) vs.setBoolean(this.removeSelected);
        else throw new PropertyNotFoundException(property);
    }

    public final void setPropertyValue(final DataPropertyDefinition property, final I_PropertyValueGetter vg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (property == filterProperty) this.filter = (ObjectFilter)vg.getObject();
        else if (property == removeSelectedProperty) this.removeSelected = vg.getBoolean();
        else throw new PropertyNotFoundException(property);
    }

    // DataSetChange implementation --------------------------------------

    public final String getDescription() {
        return "Removing the " + (this.removeSelected ? "selected" : "unselected") + " objects of filter " + this.filter;
    }

    public final boolean isStructureChange() { return false; }

    public final boolean isContentChange() { return true; }

    public final boolean isDisplayChange() { return false; }

    public final boolean readModels() { return true; }

    /**
     * The kept objects go into new models, so the models the unit held stay whole: the undo puts
     * them back.
     */
    public final DataSetChange change(final DataSetUnit unit, final DataSet dataSet, final DataSetGroup group) throws Exception {
        final Model[] previous = unit.getModels();
        final Model[] models = new Model[previous.length];
        final boolean dataSetSelected = this.filter.filterDataSet(dataSet);
        long removed = 0;

        for (int i=0; i<previous.length; i++) {
            final Model model = previous[i];
            final ModelDefinition definition = model.getDefinition();
            final boolean modelSelected = dataSetSelected && this.filter.filterModel(dataSet, definition);

            /* Keep the objects on the other side of the filter than the removed ones. */
            final Model kept = Model.create(definition);
            for (int j=0; j<model.getObjectCount(); j++) {
                final SpatialInformationObject object = model.getObject(j);
                final boolean selected = modelSelected && this.filter.filterObject(dataSet, definition, object);
                if (selected == this.removeSelected) {
                    removed++;
                }
                else {
                    kept.addObject(object, false);
                }
            }
            models[i] = kept;
        }

        Message.print("RemoveFilteredObjects", "Removed " + removed + " objects from dataset '" + dataSet.getDataSetName() + "'");
        unit.setModels(models);
        return new SetModels(previous);
    }
}
