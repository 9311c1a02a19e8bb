package com.torvibex.orbitx.uif.legendeditor.editors.parameter;

import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;

import javax.swing.JComponent;

/**
 * Base of the editors of a single parameter. The value is the default value of the parameter's
 * modifier in the modifier set; a subclass builds the field ({@link #component}) and moves values
 * between it and the modifier set through {@link #getValue()} and {@link #setValue(Object)}.
 */
public abstract class AbstractParameterEditor implements I_ModifierSetEditor {

    /** The parameter edited */
    protected final ParameterDescription parameter;
    /** The context told of every change */
    protected final EditorContext context;
    /** The configuration of the editor */
    protected final EditorConfiguration configuration;
    /** The modifier set holding the value */
    protected ModifierSet modifierSet;
    /** The field of the editor, built by the subclass */
    protected JComponent component;

    protected AbstractParameterEditor(ParameterDescription parameter, EditorContext context,
            EditorConfiguration configuration, ModifierSet modifierSet) {
        if (parameter == null) {
            throw new IllegalArgumentException("AbstractParameterEditor : The parameter is null");
        }
        this.parameter = parameter;
        this.context = context;
        this.configuration = configuration;
        this.modifierSet = (modifierSet == null) ? new ModifierSet() : modifierSet;
    }

    /** Show the value of the modifier set in the field. */
    protected abstract void newValue();

    /** Write the value of the field into the modifier set. */
    protected abstract void updateValue();

    @Override
    public EditorContext getContext() {
        return context;
    }

    @Override
    public JComponent getEditorComponent() {
        return component;
    }

    @Override
    public ModifierSet getModifierSet() {
        return modifierSet;
    }

    @Override
    public void setModifierSet(ModifierSet modifierSet) {
        this.modifierSet = (modifierSet == null) ? new ModifierSet() : modifierSet;
        if (component != null) {
            component.setEnabled(isEditingEnabled());
        }
        newValue();
    }

    @Override
    public void updateModifierSet() {
        updateValue();
    }

    @Override
    public String[] getParameterNames(boolean full) {
        String name = parameter.getName();
        String prefix = configuration.getParameterPrefix();
        if (!full && name.startsWith(prefix)) {
            name = name.substring(prefix.length());
        }
        return new String[] { name };
    }

    @Override
    public void close() {
        // A single parameter editor holds no listeners outside its own field.
    }

    /**
     * Return true if the value can be edited as a single value: the modifier does not take it
     * from attributes or value ranges.
     */
    protected boolean isEditingEnabled() {
        Modifier modifier = modifierSet.find(parameter.getName(), null);
        return modifier == null || (modifier.getAttributeQuery() == null && modifier.getValueRangeCount() == 0);
    }

    /** Get the value: the modifier's default value, else the parameter's. */
    protected Object getValue() {
        Modifier modifier = modifierSet.find(parameter.getName(), null);
        if (modifier == null) {
            return parameter.getDefaultValue();
        }
        return modifier.getDefaultPValue(parameter);
    }

    /**
     * Set the value in the modifier set, creating the modifier when there is none, and tell the
     * context. When the configuration does not allow value type editing, the value is stored in
     * the type and unit of the parameter description.
     */
    protected void setValue(Object value) {
        Modifier modifier = modifierSet.find(parameter.getName(), null);
        if (modifier == null) {
            modifier = Modifier.create(parameter, value);
            modifierSet.add(modifier);
        } else {
            modifier.setDefaultValue(parameter, value);
            if (!EditorUtil.isValueTypeEditing(configuration.getEnableMap())) {
                modifier.setValueType(parameter.getValueType());
                modifier.setValueUnit(parameter.getValueUnit());
            }
        }
        if (context != null) {
            context.fireModifierChanged(this, parameter.getName());
        }
    }

}
