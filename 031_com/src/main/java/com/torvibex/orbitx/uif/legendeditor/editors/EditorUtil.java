package com.torvibex.orbitx.uif.legendeditor.editors;

import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;

import java.util.Map;

/**
 * Helpers of the modifier set editors.
 */
public final class EditorUtil {

    /** The key of the enable map telling whether the value type and unit may be edited */
    private static final String VALUE_TYPE_EDITING = "ValueTypeEditing";

    private EditorUtil() {
    }

    /**
     * Set whether the editors may change the value type and unit of a modifier. When they may
     * not, a value is always stored in the type and unit of its parameter description.
     */
    public static void setValueTypeEditing(Map<String, Object> enableMap, boolean enabled) {
        enableMap.put(VALUE_TYPE_EDITING, Boolean.valueOf(enabled));
    }

    /** Return true if the editors may change the value type and unit (the default). */
    public static boolean isValueTypeEditing(Map<String, Object> enableMap) {
        return enableMap == null || !Boolean.FALSE.equals(enableMap.get(VALUE_TYPE_EDITING));
    }

    /** Return true if a part of an editor is switched on in an enable map. */
    public static boolean isEnabled(Map<String, Object> enableMap, String name) {
        return enableMap != null && Boolean.TRUE.equals(enableMap.get(name));
    }

    /**
     * Take the modifiers of one style out of a modifier set, so that a renderer drawing only
     * that style can use them. The modifiers named prefix + group + X are copied under the name
     * group + X, with the description of that name in the renderer's parameter manager;
     * modifiers the renderer does not know are left out.
     *
     * @param modifierSet the modifiers of the edited setup
     * @param prefix the prefix of the style in the setup ("" for none)
     * @param group the prefix of the style in the renderer, such as "Fill."
     * @param parameterManager the parameters of the renderer
     * @return the style's modifiers for the renderer
     */
    public static ModifierSet extractModifiers(ModifierSet modifierSet, String prefix, String group,
            ParameterManager parameterManager) {
        ModifierSet result = new ModifierSet();
        if (modifierSet == null) {
            return result;
        }
        String start = (prefix == null ? "" : prefix) + group;
        for (int i = 0; i < modifierSet.size(); i++) {
            Modifier modifier = modifierSet.get(i);
            String name = modifier.getParameterName();
            if (!name.startsWith(start)) {
                continue;
            }
            ParameterDescription target = parameterManager.find(group + name.substring(start.length()));
            if (target == null) {
                continue;
            }
            Modifier copy;
            if (target.hasMultipleValues()) {
                copy = Modifier.createTyped(target, modifier.getDefaultPValues(target),
                        modifier.getValueType(), modifier.getValueUnit());
            } else {
                copy = Modifier.createTyped(target, modifier.getDefaultPValue(target),
                        modifier.getValueType(), modifier.getValueUnit());
            }
            /* The values taken from attributes go along. */
            if (modifier.getAttributeQuery() != null) {
                copy.setAttributeQuery(modifier.getAttributeQuery().copy());
            }
            for (int r = 0; r < modifier.getValueRangeCount(); r++) {
                copy.addValueRange(modifier.getValueRange(r).copy());
            }
            for (int l = 0; l < modifier.getValueLabelCount(); l++) {
                copy.addValueLabel(modifier.getValueLabel(l).copy());
            }
            result.add(copy);
        }
        return result;
    }

}
