package com.torvibex.orbit.core.render.modifier;

import com.torvibex.orbit.core.render.ParameterDescription;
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

/**
 * The modifiers of a renderer, at most one per parameter name: adding a modifier replaces the
 * one for the same parameter.
 */
public final class ModifierSet implements I_DataObject {

    private static final DataPropertyDefinition modifierDefinition = new DataPropertyDefinition("Modifier", "m", Modifier.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] { modifierDefinition };

    private ArrayList<Modifier> modifiers;

    /** Creates an empty set. */
    public ModifierSet() {
        modifiers = new ArrayList<Modifier>();
    }

    /**
     * Creates a set for a data object reader.
     * @param initializer The initializer.
     * @return The set.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new ModifierSet());
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == modifierDefinition) {
            setter.setObjects(modifiers.toArray());
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
        throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == modifierDefinition) {
            modifiers = Types.getTypedList(getter.getObjects(), new Modifier[0]);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Adds a modifier, replacing the one for the same parameter.
     * @param modifier The modifier.
     */
    public synchronized void add(Modifier modifier) {
        for (int i = 0; i < modifiers.size(); i++) {
            if (modifiers.get(i).getParameterName().equals(modifier.getParameterName())) {
                modifiers.set(i, modifier);
                return;
            }
        }
        modifiers.add(modifier);
    }

    /**
     * Removes a modifier.
     * @param modifier The modifier (null removes nothing).
     */
    public synchronized void remove(Modifier modifier) {
        if (modifier != null) {
            modifiers.remove(modifier);
        }
    }

    /** Removes all modifiers. */
    public synchronized void clear() {
        modifiers.clear();
    }

    /** @return The number of modifiers. */
    public synchronized int size() {
        return modifiers.size();
    }

    /**
     * @param index The index.
     * @return The modifier.
     */
    public synchronized Modifier get(int index) {
        return modifiers.get(index);
    }

    /**
     * Finds the modifier of a parameter.
     * @param parameterName The parameter name.
     * @param defaultModifier Returned when there is none (may be null).
     * @return The modifier, or the default.
     */
    public synchronized Modifier find(String parameterName, Modifier defaultModifier) {
        for (Modifier m : modifiers) {
            if (m.getParameterName().equals(parameterName)) {
                return m;
            }
        }
        return defaultModifier;
    }

    /**
     * Returns the default value of a parameter: the one of its modifier, or else the one of
     * its description.
     * @param description The parameter description.
     * @return The default value (an array for a multiple-value parameter).
     */
    public Object getDefaultValue(ParameterDescription description) {
        Modifier m = find(description.getName(), null);
        if (m == null) {
            return description.hasMultipleValues() ? description.getDefaultValues() : description.getDefaultValue();
        }
        return description.hasMultipleValues() ? m.getDefaultPValues(description) : m.getDefaultPValue(description);
    }

    /** @return True if a modifier takes its values from attributes. */
    public synchronized boolean hasAttributeQuery() {
        for (Modifier m : modifiers) {
            if (m.hasAttributeQuery()) {
                return true;
            }
        }
        return false;
    }

    /** @return A deep copy. */
    public synchronized ModifierSet copy() {
        ModifierSet copy = new ModifierSet();
        for (Modifier m : modifiers) {
            copy.modifiers.add(m.copy());
        }
        return copy;
    }

    @Override
    public synchronized String toString() {
        return "[ModifierSet:" + modifiers + "]";
    }
}
