package com.torvibex.orbit.core.legend;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A layout drawn over the objects of a model after the objects themselves, such as their
 * labels: an id, a renderer and its modifiers.
 */
public final class LayoutSetup implements I_DataObject {
    private static final DataPropertyDefinition idProperty = new DataPropertyDefinition("Id", "i", "5", false);
    private static final DataPropertyDefinition rendererProperty = new DataPropertyDefinition("Renderer", "r", "9", false);
    private static final DataPropertyDefinition modifierSetProperty = new DataPropertyDefinition("ModifierSet", "m",
            ModifierSet.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {idProperty, rendererProperty, modifierSetProperty};

    private long id;
    private Renderer renderer;
    private ModifierSet modifierSet;

    /**
     * @param id the layout id
     * @param renderer the renderer
     * @param modifierSet the modifiers of the renderer
     */
    public LayoutSetup(long id, Renderer renderer, ModifierSet modifierSet) {
        this.id = id;
        this.renderer = renderer;
        this.modifierSet = modifierSet == null ? new ModifierSet() : modifierSet;
    }

    /** Creates a layout filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new LayoutSetup(0, null, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == idProperty) setter.setLong(id);
        else if (definition == rendererProperty) setter.setString(renderer == null ? null : renderer.getClass().getName());
        else if (definition == modifierSetProperty) setter.setObject(modifierSet);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == idProperty) id = getter.getLong();
        else if (definition == rendererProperty) renderer = LegendSetup.createRenderer(definition, getter.getString());
        else if (definition == modifierSetProperty) {
            ModifierSet set = (ModifierSet)getter.getObject();
            modifierSet = set == null ? new ModifierSet() : set;
        } else throw new PropertyNotFoundException(definition);
    }

    /** @return the layout id */
    public long getId() {
        return id;
    }

    /** @param id the layout id */
    public void setId(long id) {
        this.id = id;
    }

    /** @return the renderer */
    public Renderer getRenderer() {
        return renderer;
    }

    /** @return the modifiers of the renderer */
    public ModifierSet getModifierSet() {
        return modifierSet;
    }

    /**
     * Gives the value of a text parameter of the renderer for an object, outside rendering.
     * @param parameterName the parameter name
     * @return the value, or null if the renderer has no such parameter
     * @throws Exception when the attribute query fails
     */
    public String getParameterStringValue(String parameterName, ModelDefinition model, SpatialInformationObject object) throws Exception {
        Object value = getParameterValue(parameterName, model, object);
        return value == null ? null : value.toString();
    }

    /**
     * Gives the value of a number parameter of the renderer for an object, outside rendering;
     * unscaled lengths stay in paper units.
     * @param parameterName the parameter name
     * @return the value, or 0 if the renderer has no such parameter
     * @throws Exception when the attribute query fails
     */
    public double getParameterDoubleValue(String parameterName, ModelDefinition model, SpatialInformationObject object) throws Exception {
        Object value = getParameterValue(parameterName, model, object);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    private Object getParameterValue(String parameterName, ModelDefinition model, SpatialInformationObject object) throws Exception {
        if (renderer == null)
            return null;
        ParameterDescription description = renderer.getParameterManager().find(parameterName);
        if (description == null)
            return null;
        Modifier modifier = modifierSet.find(parameterName, null);
        Object value = modifier == null || object == null
                ? modifierSet.getDefaultValue(description)
                : modifier.getValue(null, renderer, null, model, object);
        if (value instanceof Object[])
            return ((Object[]) value).length > 0 ? ((Object[]) value)[0] : null;
        return value;
    }

    /** @return a copy with copied modifiers; the renderer is shared */
    public LayoutSetup copy() {
        return new LayoutSetup(id, renderer, modifierSet.copy());
    }

    @Override
    public String toString() {
        return "[LayoutSetup:id=" + id + ",renderer=" + (renderer == null ? null : renderer.getClass().getSimpleName()) + "]";
    }
}
