package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;

import java.awt.Color;
import java.util.HashMap;

/**
 * The parameters of the shadow of a text, and their modifiers in a rendering.
 */
public final class ShadowParameters {

    /** Key of the shadow color in the shadow hints. */
    public static final String HINT_COLOR = "Color";
    /** Key of the shadow transparency in the shadow hints. */
    public static final String HINT_TRANSPARENCY = "Transparency";
    /** Key of the number of blur iterations in the shadow hints. */
    public static final String HINT_BLUR_ITERATIONS = "BlurIterations";

    /** Whether the shadow is drawn. */
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the shadow (0=invisible,1=visible)", ParameterContentType.VISIBILITY, false);
    /** The kind of shadow: 0 = offset from the text, otherwise a blurred halo around it. */
    public static final ParameterDescription _TYPE = ParameterDescription.createValueList("Type",
        "The type of shadow (0=offset,1=halo)", 1, ParameterContentType.INTEGER_CHOICE, 0, new Integer[] { 0, 1 });
    /** The direction of the offset. */
    public static final ParameterDescription _DIRECTION = ParameterDescription.createTyped("Direction",
        "The direction of the shadow offset", 2, ParameterContentType.ORIENTATION, 315.0, "ABSOLUTE", "DEG");
    /** The distance of the offset. */
    public static final ParameterDescription _DISTANCE = ParameterDescription.createTyped("Distance",
        "The distance of the shadow offset", 2, ParameterContentType.SIZE, 2.0, "UNSCALED", "POINT");
    /** The color of the shadow. */
    public static final ParameterDescription _COLOR = ParameterDescription.create("Color", "The color of the shadow", 4,
        ParameterContentType.COLOR, Color.DARK_GRAY);
    /** The number of blur iterations. */
    public static final ParameterDescription _BLUR_ITERATIONS = ParameterDescription.createTypedMinMax("BlurIterations",
        "The number of blur iterations of the shadow", 1, ParameterContentType.INTEGER, 2, null, null, 0, 10);
    /** The transparency of the shadow. */
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency("Transparency",
        "The transparency of the shadow (0.0=invisible,1.0=non-transparent)", 0.5);

    private static final ParameterDescription[] PARAMETERS = { _VISIBILITY, _TYPE, _DIRECTION, _DISTANCE, _COLOR, _BLUR_ITERATIONS, _TRANSPARENCY };

    /** The modifier of the visibility, or null for the default. */
    public Modifier visibilityModifier;
    /** The modifier of the type, or null for the default. */
    public Modifier typeModifier;
    /** The modifier of the direction, or null for the default. */
    public Modifier directionModifier;
    /** The modifier of the distance, or null for the default. */
    public Modifier distanceModifier;
    /** The modifier of the color, or null for the default. */
    public Modifier colorModifier;
    /** The modifier of the blur iterations, or null for the default. */
    public Modifier blurIterationsModifier;
    /** The modifier of the transparency, or null for the default. */
    public Modifier transparencyModifier;

    /**
     * Adds the shadow parameters.
     * @param parameterManager The parameter manager.
     * @param prefix The prefix of the parameter names (such as "Text.Shadow.").
     */
    public static void addParameterDescriptions(ParameterManager parameterManager, String prefix) {
        StyleSupport.addParameterDescriptions(parameterManager, prefix, PARAMETERS);
    }

    /** Forgets the modifiers. */
    public void reset() {
        visibilityModifier = typeModifier = directionModifier = distanceModifier = null;
        colorModifier = blurIterationsModifier = transparencyModifier = null;
    }

    /**
     * Takes the modifiers from a set, on top of those taken before.
     * @param prefix The prefix of the parameter names.
     * @param modifierSet The modifiers.
     */
    public void prepare(String prefix, ModifierSet modifierSet) {
        visibilityModifier = modifierSet.find(prefix + _VISIBILITY.getName(), visibilityModifier);
        typeModifier = modifierSet.find(prefix + _TYPE.getName(), typeModifier);
        directionModifier = modifierSet.find(prefix + _DIRECTION.getName(), directionModifier);
        distanceModifier = modifierSet.find(prefix + _DISTANCE.getName(), distanceModifier);
        colorModifier = modifierSet.find(prefix + _COLOR.getName(), colorModifier);
        blurIterationsModifier = modifierSet.find(prefix + _BLUR_ITERATIONS.getName(), blurIterationsModifier);
        transparencyModifier = modifierSet.find(prefix + _TRANSPARENCY.getName(), transparencyModifier);
    }

    /**
     * Returns the hints for drawing the shadow of an object: its color, transparency and blur
     * iterations.
     * @param ro The object.
     * @param r The renderer.
     * @param shadow The shadow modifiers.
     * @return The hints.
     * @throws Exception on error.
     */
    public static HashMap<String, Object> getShadowParameters(RenderObject ro, Renderer r, ShadowParameters shadow) throws Exception {
        HashMap<String, Object> hints = new HashMap<String, Object>();
        hints.put(HINT_COLOR, shadow.colorModifier == null ? _COLOR.getDefaultColor() : shadow.colorModifier.getRenderColorValue(ro, r));
        hints.put(HINT_TRANSPARENCY, Double.valueOf(shadow.transparencyModifier == null ? _TRANSPARENCY.getDefaultDouble()
            : shadow.transparencyModifier.getRenderDoubleValue(ro, r)));
        hints.put(HINT_BLUR_ITERATIONS, Integer.valueOf(shadow.blurIterationsModifier == null ? _BLUR_ITERATIONS.getDefaultInt()
            : shadow.blurIterationsModifier.getRenderIntValue(ro, r)));
        return hints;
    }
}
