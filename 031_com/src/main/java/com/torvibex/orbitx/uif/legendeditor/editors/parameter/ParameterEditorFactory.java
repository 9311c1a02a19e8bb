package com.torvibex.orbitx.uif.legendeditor.editors.parameter;

import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;

/**
 * Creates the editor of a single parameter.
 */
public final class ParameterEditorFactory {

    private ParameterEditorFactory() {
    }

    /**
     * Create the editor of a parameter: a combo box, slider, text field or color field following
     * its description.
     */
    public static I_ModifierSetEditor createEditor(ParameterDescription parameter, EditorContext context,
            EditorConfiguration configuration, ModifierSet modifierSet) {
        // Without a desktop the editor offers no color dropper.
        return new DefaultParameterEditor(null, parameter, context, configuration, modifierSet);
    }

    /**
     * Create the editor of a parameter of the configuration's renderer, by name.
     *
     * @throws IllegalArgumentException if the renderer has no parameter of that name
     */
    public static I_ModifierSetEditor createEditor(String parameterName, EditorContext context,
            EditorConfiguration configuration, ModifierSet modifierSet) {
        ParameterDescription parameter = configuration.getParameterManager().get(parameterName);
        return createEditor(parameter, context, configuration, modifierSet);
    }

}
