package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;

/**
 * The modifiers of the basic style in a rendering.
 */
public final class BasicStyleState {

    /** The modifier of the visibility, or null for the default. */
    public Modifier visibilityModifier;
    /** The modifier of the transparency, or null for the default. */
    public Modifier transparencyModifier;

    /** Forgets the modifiers. */
    public void reset() {
        visibilityModifier = null;
        transparencyModifier = null;
    }

    /**
     * Takes the modifiers from a set, on top of those taken before.
     * @param prefix The prefix of the parameter names.
     * @param modifierSet The modifiers.
     */
    public void prepare(String prefix, ModifierSet modifierSet) {
        Modifier m = modifierSet.find(prefix + BasicStyle.VISIBILITY, null);
        if (m != null) {
            visibilityModifier = m;
        }
        m = modifierSet.find(prefix + BasicStyle.TRANSPARENCY, null);
        if (m != null) {
            transparencyModifier = m;
        }
    }
}
