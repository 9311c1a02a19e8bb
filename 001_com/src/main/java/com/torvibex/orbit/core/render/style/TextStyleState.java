package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.support.collision.CollisionDetection;

/**
 * The modifiers of a text style in a rendering, and the collision detection of its labels.
 */
public final class TextStyleState {

    /** The modifier of TextStyle.VISIBILITY, or null for the default. */
    public Modifier visibilityModifier;
    /** The modifier of TextStyle.TRANSPARENCY, or null for the default. */
    public Modifier transparencyModifier;
    /** The modifier of TextStyle.STYLE, or null for the default. */
    public Modifier styleModifier;
    /** The modifier of TextStyle.FONT_NAME, or null for the default. */
    public Modifier fontNameModifier;
    /** The modifier of TextStyle.FONT_SIZE, or null for the default. */
    public Modifier fontSizeModifier;
    /** The modifier of TextStyle.FONT_STYLE, or null for the default. */
    public Modifier fontStyleModifier;
    /** The modifier of TextStyle.TEXT, or null for the default. */
    public Modifier textModifier;
    /** The modifier of TextStyle.COLOR, or null for the default. */
    public Modifier colorModifier;
    /** The modifier of TextStyle.HOTSPOT, or null for the default. */
    public Modifier hotspotModifier;
    /** The modifier of TextStyle.HOTSPOT_MARGIN, or null for the default. */
    public Modifier hotspotMarginModifier;
    /** The modifier of TextStyle.LINESPACE_FACTOR, or null for the default. */
    public Modifier linespaceFactorModifier;
    /** The modifier of TextStyle.POSITION_X, or null for the default. */
    public Modifier positionXModifier;
    /** The modifier of TextStyle.POSITION_Y, or null for the default. */
    public Modifier positionYModifier;
    /** The modifier of TextStyle.ORIENTATIONP, or null for the default. */
    public Modifier orientationModifier;
    /** The modifier of TextStyle.ORIENTATION_TYPE, or null for the default. */
    public Modifier orientationTypeModifier;
    /** The modifier of TextStyle.HORIZONTAL_ALIGNMENT, or null for the default. */
    public Modifier horizontalAlignmentModifier;
    /** The modifier of TextStyle.BOX_FILL_COLOR, or null for the default. */
    public Modifier boxFillColorModifier;
    /** The modifier of TextStyle.BOX_LINE_COLOR, or null for the default. */
    public Modifier boxLineColorModifier;
    /** The modifier of TextStyle.BOX_ROUNDED, or null for the default. */
    public Modifier boxRoundedModifier;
    /** The modifier of TextStyle.CALLOUT_X, or null for the default. */
    public Modifier calloutXModifier;
    /** The modifier of TextStyle.CALLOUT_Y, or null for the default. */
    public Modifier calloutYModifier;
    /** The modifier of TextStyle.GLOW_VISIBILITY, or null for the default. */
    public Modifier glowVisibilityModifier;
    /** The modifier of TextStyle.GLOW_COLOR, or null for the default. */
    public Modifier glowColorModifier;
    /** The modifier of TextStyle.GLOW_TRANSPARENCY, or null for the default. */
    public Modifier glowTransparencyModifier;
    /** The modifier of TextStyle.COLLISION_DETECTION, or null for the default. */
    public Modifier collisionDetectionModifier;
    /** The modifier of TextStyle.CLIP_OBJECTS_TO_VIEW, or null for the default. */
    public Modifier clipObjectsToViewModifier;
    /** The modifier of TextStyle.IMAGE_THUMBNAIL_SCALE, or null for the default. */
    public Modifier imageThumbnailScaleModifier;
    /** The modifiers of the shadow of the text. */
    public final ShadowParameters shadow = new ShadowParameters();
    /** The collision detection of the labels, created when first needed. */
    public CollisionDetection collisionDetection;

    /** Forgets the modifiers and the labels checked for collision. */
    public void reset() {
        visibilityModifier = null;
        transparencyModifier = null;
        styleModifier = null;
        fontNameModifier = null;
        fontSizeModifier = null;
        fontStyleModifier = null;
        textModifier = null;
        colorModifier = null;
        hotspotModifier = null;
        hotspotMarginModifier = null;
        linespaceFactorModifier = null;
        positionXModifier = null;
        positionYModifier = null;
        orientationModifier = null;
        orientationTypeModifier = null;
        horizontalAlignmentModifier = null;
        boxFillColorModifier = null;
        boxLineColorModifier = null;
        boxRoundedModifier = null;
        calloutXModifier = null;
        calloutYModifier = null;
        glowVisibilityModifier = null;
        glowColorModifier = null;
        glowTransparencyModifier = null;
        collisionDetectionModifier = null;
        clipObjectsToViewModifier = null;
        imageThumbnailScaleModifier = null;
        shadow.reset();
        collisionDetection = null;
    }

    /**
     * Takes the modifiers from a set, on top of those taken before.
     * @param prefix The prefix of the parameter names.
     * @param modifierSet The modifiers.
     * @param renderManager The render manager of the rendering.
     */
    public void prepare(String prefix, ModifierSet modifierSet, RenderManager renderManager) {
        String p = prefix == null ? "" : prefix;
        prefix = p;
        visibilityModifier = modifierSet.find(prefix + TextStyle.VISIBILITY, visibilityModifier);
        transparencyModifier = modifierSet.find(prefix + TextStyle.TRANSPARENCY, transparencyModifier);
        styleModifier = modifierSet.find(prefix + TextStyle.STYLE, styleModifier);
        fontNameModifier = modifierSet.find(prefix + TextStyle.FONT_NAME, fontNameModifier);
        fontSizeModifier = modifierSet.find(prefix + TextStyle.FONT_SIZE, fontSizeModifier);
        fontStyleModifier = modifierSet.find(prefix + TextStyle.FONT_STYLE, fontStyleModifier);
        textModifier = modifierSet.find(prefix + TextStyle.TEXT, textModifier);
        colorModifier = modifierSet.find(prefix + TextStyle.COLOR, colorModifier);
        hotspotModifier = modifierSet.find(prefix + TextStyle.HOTSPOT, hotspotModifier);
        hotspotMarginModifier = modifierSet.find(prefix + TextStyle.HOTSPOT_MARGIN, hotspotMarginModifier);
        linespaceFactorModifier = modifierSet.find(prefix + TextStyle.LINESPACE_FACTOR, linespaceFactorModifier);
        positionXModifier = modifierSet.find(prefix + TextStyle.POSITION_X, positionXModifier);
        positionYModifier = modifierSet.find(prefix + TextStyle.POSITION_Y, positionYModifier);
        orientationModifier = modifierSet.find(prefix + TextStyle.ORIENTATIONP, orientationModifier);
        orientationTypeModifier = modifierSet.find(prefix + TextStyle.ORIENTATION_TYPE, orientationTypeModifier);
        horizontalAlignmentModifier = modifierSet.find(prefix + TextStyle.HORIZONTAL_ALIGNMENT, horizontalAlignmentModifier);
        boxFillColorModifier = modifierSet.find(prefix + TextStyle.BOX_FILL_COLOR, boxFillColorModifier);
        boxLineColorModifier = modifierSet.find(prefix + TextStyle.BOX_LINE_COLOR, boxLineColorModifier);
        boxRoundedModifier = modifierSet.find(prefix + TextStyle.BOX_ROUNDED, boxRoundedModifier);
        calloutXModifier = modifierSet.find(prefix + TextStyle.CALLOUT_X, calloutXModifier);
        calloutYModifier = modifierSet.find(prefix + TextStyle.CALLOUT_Y, calloutYModifier);
        glowVisibilityModifier = modifierSet.find(prefix + TextStyle.GLOW_VISIBILITY, glowVisibilityModifier);
        glowColorModifier = modifierSet.find(prefix + TextStyle.GLOW_COLOR, glowColorModifier);
        glowTransparencyModifier = modifierSet.find(prefix + TextStyle.GLOW_TRANSPARENCY, glowTransparencyModifier);
        collisionDetectionModifier = modifierSet.find(prefix + TextStyle.COLLISION_DETECTION, collisionDetectionModifier);
        clipObjectsToViewModifier = modifierSet.find(prefix + TextStyle.CLIP_OBJECTS_TO_VIEW, clipObjectsToViewModifier);
        imageThumbnailScaleModifier = modifierSet.find(prefix + TextStyle.IMAGE_THUMBNAIL_SCALE, imageThumbnailScaleModifier);
        shadow.prepare(prefix + TextStyle.PREFIX_SHADOW_PARAMETERS, modifierSet);
        if (collisionDetection != null && collisionDetection.getView() != renderManager.getViewDefinition()) {
            collisionDetection = null;
        }
    }
}
