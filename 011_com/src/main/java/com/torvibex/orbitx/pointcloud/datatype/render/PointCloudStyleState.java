package com.torvibex.orbitx.pointcloud.datatype.render;

import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;

/**
 * The modifiers of the point cloud style in a rendering (null for the default).
 */
final class PointCloudStyleState {

    Modifier visibilityModifier;
    Modifier transparencyModifier;
    Modifier colorTypeModifier;
    Modifier color1Modifier;
    Modifier color2Modifier;
    Modifier colorGradientModifier;
    Modifier colorFixedRangeModifier;
    Modifier colorFixedOffsetModifier;
    Modifier colorGlobalRangeModifier;
    Modifier colorIntensityModulationModifier;
    Modifier colorDistanceModulationModifier;
    Modifier colorGammaModifier;
    Modifier pixelSizeModifier;
    Modifier clipDistanceModifier;
    Modifier thinningModifier;
    Modifier fillingModifier;
    /* The parameters of the renderer. */
    private ParameterManager parameters;

    /**
     * Takes the modifiers from a set, on top of those taken before.
     * @param prefix The prefix of the parameter names.
     * @param modifiers The modifiers.
     * @param parameters The parameters of the renderer, which give the modifiers read from a legend their description.
     */
    void prepareForModifierSet(String prefix, ModifierSet modifiers, ParameterManager parameters) {
        this.parameters = parameters;
        visibilityModifier = find(modifiers, prefix, PointCloudStyle.VISIBILITY, visibilityModifier);
        transparencyModifier = find(modifiers, prefix, PointCloudStyle.TRANSPARENCY, transparencyModifier);
        colorTypeModifier = find(modifiers, prefix, PointCloudStyle.COLOR_TYPE, colorTypeModifier);
        color1Modifier = find(modifiers, prefix, PointCloudStyle.COLOR1, color1Modifier);
        color2Modifier = find(modifiers, prefix, PointCloudStyle.COLOR2, color2Modifier);
        colorGradientModifier = find(modifiers, prefix, PointCloudStyle.COLOR_GRADIENT, colorGradientModifier);
        colorFixedRangeModifier = find(modifiers, prefix, PointCloudStyle.COLOR_FIXED_RANGE, colorFixedRangeModifier);
        colorFixedOffsetModifier = find(modifiers, prefix, PointCloudStyle.COLOR_FIXED_OFFSET, colorFixedOffsetModifier);
        colorGlobalRangeModifier = find(modifiers, prefix, PointCloudStyle.COLOR_GLOBAL_RANGE, colorGlobalRangeModifier);
        colorIntensityModulationModifier = find(modifiers, prefix, PointCloudStyle.COLOR_INTENSITY_MODULATION,
                                                colorIntensityModulationModifier);
        colorDistanceModulationModifier = find(modifiers, prefix, PointCloudStyle.COLOR_DISTANCE_MODULATION,
                                               colorDistanceModulationModifier);
        colorGammaModifier = find(modifiers, prefix, PointCloudStyle.COLOR_GAMMA, colorGammaModifier);
        pixelSizeModifier = find(modifiers, prefix, PointCloudStyle.PIXEL_SIZE, pixelSizeModifier);
        clipDistanceModifier = find(modifiers, prefix, PointCloudStyle.CLIP_DISTANCE, clipDistanceModifier);
        thinningModifier = find(modifiers, prefix, PointCloudStyle.THINNING, thinningModifier);
        fillingModifier = find(modifiers, prefix, PointCloudStyle.FILLING, fillingModifier);
    }

    /* The modifier of a parameter in the set, else the current one. */
    private Modifier find(ModifierSet modifiers, String prefix, String name, Modifier current) {
        Modifier m = modifiers.find(prefix + name, null);
        if (m != null) m.setParameterDescription(parameters);
        return m != null ? m : current;
    }
}
