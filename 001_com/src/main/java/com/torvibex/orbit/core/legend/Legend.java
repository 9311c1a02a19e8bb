/*
 * Holds a named, ordered list of LegendSetup entries that are matched to models by model id, and
 * exposes them as a data object with three properties. One shared list is both the storage and the
 * lock for every list operation, including property reads and writes. The adjust methods bring a
 * legend into line with a set of model definitions: they create default setups for unmatched
 * models and repair attribute-set names in existing ones. The sort methods order models to match
 * the setup order, and copy and createDefault build new legends from setup arrays.
 */
package com.torvibex.orbit.core.legend;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.display.LegendDisplayFactory;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

public final class Legend implements I_DataObject {
    public static final String DEFAULT_LEGEND_NAME = "Default Legend";
    public static final String RESOURCE_DRIVER_LEGEND_NAME = "Driver Legend";
    public static final String MERGED_MODELS_LEGEND_NAME = "Merged Legend";

    /**
     * getPropertyValue and setPropertyValue compare definitions by identity, so only these static
     * instances are recognised. Any other definition, even one with the same name, raises
     * PropertyNotFoundException.
     */
    private static final DataPropertyDefinition NAME_PROPERTY = new DataPropertyDefinition("Name", "n",
            "9", false);
    private static final DataPropertyDefinition SHOW_MODEL_NAMES_PROPERTY = new DataPropertyDefinition("ShowModelNames", "s",
            "1", false);
    private static final DataPropertyDefinition LEGEND_SETUP_PROPERTY = new DataPropertyDefinition("LegendSetup", "l",
            LegendSetup.class.getName(), true);

    private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = {
            NAME_PROPERTY,
            SHOW_MODEL_NAMES_PROPERTY,
            LEGEND_SETUP_PROPERTY
    };

    private String name;
    private boolean showModelNames;
    /**
     * Each method that touches this list synchronizes on the list itself. Replacing the field with
     * another list would leave threads locking different objects.
     */
    private ArrayList<LegendSetup> setups;

    /**
     * A null array throws NullPointerException. Each element goes through add, so a null entry
     * throws IllegalArgumentException partway through construction.
     */
    public Legend(String name, boolean showModelNames, LegendSetup[] setups) {
        this.name = name;
        this.showModelNames = showModelNames;
        this.setups = new ArrayList<LegendSetup>(setups.length);
        for (int i = 0; i < setups.length; i++) {
            this.add(setups[i]);
        }
    }

    public static Legend create() {
        return new Legend(null, false, new LegendSetup[0]);
    }

    public static I_DataObject newDataObject(I_DataObjectInitializer objectInitializer) {
        return objectInitializer.setPropertyValues(Legend.create());
    }

    /**
     * A new definition list is built on every call around the shared static array.
     */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, PROPERTY_DEFINITIONS, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (propertyDefinition == NAME_PROPERTY) {
            valueSetter.setString(name);
            return;
        }
        if (propertyDefinition == SHOW_MODEL_NAMES_PROPERTY) {
            valueSetter.setBoolean(showModelNames);
            return;
        }
        if (propertyDefinition == LEGEND_SETUP_PROPERTY) {
            // The list is copied under the lock and the setter is called after the lock is
            // released, so the setter never runs while other threads are blocked on the list.
            Object[] snapshot;
            synchronized (setups) {
                snapshot = setups.toArray();
            }
            valueSetter.setObjects(snapshot);
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == NAME_PROPERTY) {
            name = valueGetter.getString();
            return;
        }
        if (propertyDefinition == SHOW_MODEL_NAMES_PROPERTY) {
            showModelNames = valueGetter.getBoolean();
            return;
        }
        if (propertyDefinition == LEGEND_SETUP_PROPERTY) {
            // This replaces the whole contents of the existing list, keeping the same instance.
            ArrayList<LegendSetup> newSetups = Types.getTypedList(valueGetter.getObjects(), new LegendSetup[0]);
            synchronized (setups) {
                setups.clear();
                setups.addAll(newSetups);
            }
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean getShowModelNames() {
        return showModelNames;
    }

    public final void setShowModelNames(boolean showModelNames) {
        this.showModelNames = showModelNames;
    }

    public final void add(LegendSetup object) {
        if (object == null) {
            throw new IllegalArgumentException("Legend : Cannot add a NULL legend setup");
        }
        synchronized (setups) {
            setups.add(object);
        }
    }

    public final void addAt(int index, LegendSetup object) {
        if (object == null) {
            throw new IllegalArgumentException("Legend : Cannot add a NULL legend setup");
        }
        synchronized (setups) {
            setups.add(index, object);
        }
    }

    public final void remove(LegendSetup object) {
        if (object == null) {
            throw new IllegalArgumentException("Legend : Cannot remove a NULL legend setup");
        }
        synchronized (setups) {
            setups.remove(object);
        }
    }

    public final void clear() {
        synchronized (setups) {
            setups.clear();
        }
    }

    public final int size() {
        synchronized (setups) {
            return setups.size();
        }
    }

    public final LegendSetup get(int index) {
        synchronized (setups) {
            return setups.get(index);
        }
    }

    public final LegendSetup[] list() {
        synchronized (setups) {
            return setups.toArray(new LegendSetup[0]);
        }
    }

    /**
     * Returns the first setup whose model id matches, in list order. Later setups with the same id
     * are never returned.
     */
    public final LegendSetup getForModel(long modelId) {
        synchronized (setups) {
            int size = setups.size();
            for (int i = 0; i < size; i++) {
                LegendSetup setup = setups.get(i);
                if (Numbers.equalsLong(setup.getModelId(), modelId)) {
                    return setup;
                }
            }
        }
        return null;
    }

    /**
     * Stops at the first setup that reports an attribute query.
     */
    public final boolean hasAttributeQuery() {
        synchronized (setups) {
            for (int i = 0; i < setups.size(); i++) {
                if (setups.get(i).hasAttributeQuery()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Repairs queries whose attribute-set name is unknown to the model. Each such query is moved
     * to the first attribute set in definition order that contains every selected attribute name.
     * For example, if a query names set "A" and selects x and y, and sets B(x) and C(x, y) exist,
     * it is renamed to C. If no set qualifies, the name stays unchanged.
     */
    private static void fixAttributeSetNames(ModelDefinition modelDefinition, ModifierSet modifierSet) {
        for (int i2 = 0; i2 < modifierSet.size(); i2++) {
            Modifier modifier = modifierSet.get(i2);
            AttributeQuery attributeQuery = modifier.getAttributeQuery();
            if (attributeQuery != null) {
                String attrSetName = attributeQuery.getAttributeSetName();
                if (modelDefinition.findAttributeSet(attrSetName) == null) {
                    // A query with no selections is skipped: with nothing to test, every set would
                    // pass, and the query would be renamed to the first set.
                    if (attributeQuery.getSelectionCount() == 0)
                        continue;
                    for (int i3 = 0; i3 < modelDefinition.getAttributeSetCount(); i3++) {
                        AttributeSetDefinition attributeSetDefinition = modelDefinition.getAttributeSet(i3);
                        boolean validAttributeSet = true;
                        for (int i4 = 0; i4 < attributeQuery.getSelectionCount(); i4++) {
                            if (attributeSetDefinition.find(attributeQuery.getSelection(i4).getName()) == null) {
                                validAttributeSet = false;
                                break;
                            }
                        }
                        if (validAttributeSet) {
                            attributeQuery.setAttributeSetName(attributeSetDefinition.getName());
                            Message.printWarning("Legend", "Changing legend attribute-set name '" +
                                    attrSetName + "' to '" + attributeSetDefinition.getName() + "'");
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each model with no setup, a default setup is created, display-checked and appended. A
     * model that already has a setup gets its attribute-set names fixed on the main modifier set
     * and on each layout's modifier set, then its display checked. getForModel and add take the
     * same monitor again, which Java's reentrant locks allow.
     */
    public final void adjustToModelDefinitions(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
        synchronized (setups) {
            for (int i = 0; i < modelDefinitions.length; i++) {
                ModelDefinition modelDefinition = modelDefinitions[i];
                // Errors are caught per model, so one failing definition is logged and the
                // remaining models are still adjusted.
                try {
                    long modelId = modelDefinition.getId();
                    LegendSetup setup = getForModel(modelId);
                    if (setup == null) {
                        setup = LegendSetup.createDefault(dataSetDescription, modelDefinition);
                        LegendDisplayFactory.checkDisplay(modelDefinition, setup);
                        add(setup);
                    }
                    else {
                        Legend.fixAttributeSetNames(modelDefinition, setup.getModifierSet());
                        for (int i2 = 0; i2 < setup.getLayoutSetupCount(); i2++) {
                            Legend.fixAttributeSetNames(modelDefinition, setup.getLayoutSetup(i2).getModifierSet());
                        }
                        LegendDisplayFactory.checkDisplay(modelDefinition, setup);
                    }
                }
                catch (Exception e) {
                    Message.printError("Legend", e, "Error while adjusting legend to model " +
                            modelDefinition.getId());
                }
            }
        }
    }

    public final void adjustToModels(DataSetDescription dataSetDescription, Model[] models) {
        adjustToModelDefinitions(dataSetDescription, Model.getDefinitions(models));
    }

    /**
     * Models that have a setup come first, in setup order. The rest follow in their original
     * order. For example, setups with ids 7 and 3 and models 3, 5, 7 give 7, 3, 5. Setups without
     * a matching model are ignored, and a null input returns null.
     */
    public final Model[] sortModels(Model[] models) {
        if (models == null) {
            return null;
        }

        ArrayList<Model> modelList = new ArrayList<Model>();
        for (int i = 0; i < models.length; i++) {
            modelList.add(models[i]);
        }

        ArrayList<Model> result = new ArrayList<Model>();
        LegendSetup[] setups = this.list();
        for (int i = 0; i < setups.length; i++) {
            LegendSetup setup = setups[i];
            long modelId = setup.getModelId();
            for (int i2 = 0; i2 < modelList.size(); i2++) {
                Model model = modelList.get(i2);
                if (Numbers.compareLong(model.getId(), modelId) == 0) {
                    result.add(model);
                    // Removing the matched model means a second setup with the same id matches the
                    // next model with that id rather than the same one again.
                    modelList.remove(i2);
                    break;
                }
            }
        }

        result.addAll(modelList);
        return result.toArray(new Model[0]);
    }

    /**
     * Uses the same ordering as sortModels, applied to definitions by their id.
     */
    public final ModelDefinition[] sortModelDefinitions(ModelDefinition[] modelDefinitions) {
        if (modelDefinitions == null) {
            return null;
        }

        ArrayList<ModelDefinition> modelDefinitionList = new ArrayList<ModelDefinition>();
        for (int i = 0; i < modelDefinitions.length; i++) {
            modelDefinitionList.add(modelDefinitions[i]);
        }

        ArrayList<ModelDefinition> result = new ArrayList<ModelDefinition>();
        LegendSetup[] setups = this.list();
        for (int i = 0; i < setups.length; i++) {
            LegendSetup setup = setups[i];
            long modelId = setup.getModelId();
            for (int i2 = 0; i2 < modelDefinitionList.size(); i2++) {
                ModelDefinition modelDefinition = modelDefinitionList.get(i2);
                if (Numbers.compareLong(modelDefinition.getId(), modelId) == 0) {
                    result.add(modelDefinition);
                    modelDefinitionList.remove(i2);
                    break;
                }
            }
        }

        result.addAll(modelDefinitionList);
        return result.toArray(new ModelDefinition[0]);
    }

    /**
     * The copy gets its own list, but it holds the same LegendSetup objects, so changing a setup
     * in one legend shows in the other.
     */
    public final Legend copy() {
        return new Legend(this.getName(), this.getShowModelNames(), this.list());
    }

    /**
     * Builds one default setup per definition, in array order, under DEFAULT_LEGEND_NAME with
     * model names shown. A null array throws NullPointerException.
     */
    public static Legend createDefault(DataSetDescription dataSetDescription, ModelDefinition[] definitions) {
        LegendSetup[] setups = new LegendSetup[definitions.length];

        for (int i = 0; i < definitions.length; i++) {
            ModelDefinition definition = definitions[i];
            setups[i] = LegendSetup.createDefault(dataSetDescription, definition);
        }

        return new Legend(DEFAULT_LEGEND_NAME, true, setups);
    }
}
