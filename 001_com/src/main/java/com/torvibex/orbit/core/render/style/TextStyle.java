package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.ObjectLabelFactory;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderBounds;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.render.support.Blur;
import com.torvibex.orbit.core.render.support.collision.CollisionDetection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbit.tool.spatial.line.PointOnLine;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Classes;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * A render style for text.
 */
public final class TextStyle implements RenderStyle {

    /**
     * Prefix for label objects in text value.
     */
    public static final String LABEL_FACTORY = "LABELFACTORY:";
    /**
     * The parameter name for the visibility.
     */
    public static final String VISIBILITY = "Visibility";
    /**
     * The parameter name for the transparency.
     */
    public static final String TRANSPARENCY = "Transparency";
    /**
     * The parameter name for the plain/box/callout style.
     */
    public static final String STYLE = "Style";
    /**
     * The parameter name for the font name.
     */
    public static final String FONT_NAME = "FontName";
    /**
     * The parameter name for the font size.
     */
    public static final String FONT_SIZE = "FontSize";
    /**
     * The parameter name for the font style.
     */
    public static final String FONT_STYLE = "FontStyle";
    /**
     * The parameter name for the text value.
     */
    public static final String TEXT = "Text";
    /**
     * The parameter name for the text color.
     */
    public static final String COLOR = "Color";
    /**
     * The parameter name for the hotspot field.
     */
    public static final String HOTSPOT = "Hotspot";
    /**
     * The parameter name for the hotspot margin distance.
     */
    public static final String HOTSPOT_MARGIN = "HotspotMargin";
    /**
     * The parameter name for the linespace factor, relative to the font size.
     */
    public static final String LINESPACE_FACTOR = "LinespaceFactor";
    /**
     * The parameter name for the orientation field.
     */
    public static final String ORIENTATIONP = "Orientation";
    /**
     * The parameter name for the type of orientation, relative or absolute.
     */
    public static final String ORIENTATION_TYPE = "OrientationType";
    /**
     * The parameter name for the x position of the text.
     */
    public static final String POSITION_X = "PositionX";
    /**
     * The parameter name for the y position of the text.
     */
    public static final String POSITION_Y = "PositionY";
    /**
     * The parameter name for the fill color of the text box, if any.
     */
    public static final String BOX_FILL_COLOR = "BoxFillColor";
    /**
     * The parameter name for the line color of the text box, if any.
     */
    public static final String BOX_LINE_COLOR = "BoxLineColor";
    /**
     * The parameter name for the rounded corners parameter.
     */
    public static final String BOX_ROUNDED = "BoxRounded";
    /**
     * The parameter name for the x position of the pointer of the text box.
     */
    public static final String CALLOUT_X = "CalloutX";
    /**
     * The parameter name for the y position of the pointer of the text box.
     */
    public static final String CALLOUT_Y = "CalloutY";
    /**
     * The parameter name for the glow visibility.
     */
    public static final String GLOW_VISIBILITY = "GlowVisibility";
    /**
     * The parameter name for the glow color.
     */
    public static final String GLOW_COLOR = "GlowColor";
    /**
     * The parameter name for the glow transparency.
     */
    public static final String GLOW_TRANSPARENCY = "GlowTransparency";
    /**
     * The parameter name for collision detection.
     */
    public static final String COLLISION_DETECTION = "CollisionDetection";
    /**
     * The parameter name for clipping objects to the view.
     */
    public static final String CLIP_OBJECTS_TO_VIEW = "ClipObjectsToView";
    /**
     * The parameter name for image thumbnail scale.
     */
    public static final String IMAGE_THUMBNAIL_SCALE = "ImageThumbnailScale";
    /**
     * The parameter name for horizontal alignment.
     */
    public static final String HORIZONTAL_ALIGNMENT = "HorizontalAlignment";
    /**
     * Prefix for the parameters of the shadow of a text.
     */
    public static final String PREFIX_SHADOW_PARAMETERS = "Shadow.";

    
    
    /**
     * Additional parameter name 'Scheme Specific' in text scheme. Not used for
     * any purpose in the normal label scheme.
     */
    public static final String X = "TextX";
    /**
     * Additional parameter name 'Scheme Specific' in text scheme. Not used for
     * any purpose in the normal label scheme.
     */
    public static final String Y = "TextY";
    /**
     * Additional parameter name 'Scheme Specific' in text scheme. Not used for
     * any purpose in the normal label scheme.
     */
    public static final String TEXT_VALUE = "TextValue";
    /**
     * Additional parameter name 'Scheme Specific' in text scheme. Not used for
     * any purpose in the normal label scheme.
     */
    public static final String ORIENTATION = "Orientation";
    /**
     * Additional parameter name 'Scheme Specific' in text scheme. Not used for
     * any purpose in the normal label scheme.
     */
    public static final String STRETCH_X = "StretchX";
    /**
     * Additional parameter name 'Scheme Specific' in text scheme. Not used for
     * any purpose in the normal label scheme.
     */
    public static final String STRETCH_Y = "StretchY";
    /**
     * Constant for normal text style.
     */
    public static final int STYLE_NORMAL = 0;
    /**
     * Constant for box text style.
     */
    public static final int STYLE_BOX = 1;
    /**
     * Constant for callout text style.
     */
    public static final int STYLE_CALLOUT = 2;
    /**
     * Constant for text style 'PLAIN'
     */
    public static final String VALUE_STYLE_PLAIN = "PLAIN";
    /**
     * Constant for text style 'BOLD'
     */
    public static final String VALUE_STYLE_BOLD = "BOLD";
    /**
     * Constant for text style 'ITALIC'
     */
    public static final String VALUE_STYLE_ITALIC = "ITALIC";
    /**
     * Constant for text style 'BOLD-ITALIC'
     */
    public static final String VALUE_STYLE_BOLD_ITALIC = "BOLD-ITALIC";
    /**
     * Constant for hotspot 'Top-Left'
     */
    public static final String VALUE_HOTSPOT_TOP_LEFT = "Top-Left";
    /**
     * Constant for hotspot 'Top-Center'
     */
    public static final String VALUE_HOTSPOT_TOP_CENTER = "Top-Center";
    /**
     * Constant for hotspot 'Top-Right'
     */
    public static final String VALUE_HOTSPOT_TOP_RIGHT = "Top-Right";
    /**
     * Constant for hotspot 'Center-Left'
     */
    public static final String VALUE_HOTSPOT_CENTER_LEFT = "Center-Left";
    /**
     * Constant for hotspot 'Center-Center'
     */
    public static final String VALUE_HOTSPOT_CENTER_CENTER = "Center-Center";
    /**
     * Constant for hotspot 'Center-Right'
     */
    public static final String VALUE_HOTSPOT_CENTER_RIGHT = "Center-Right";
    /**
     * Constant for hotspot 'Bottom-Left'
     */
    public static final String VALUE_HOTSPOT_BOTTOM_LEFT = "Bottom-Left";
    /**
     * Constant for hotspot 'Bottom-Center'
     */
    public static final String VALUE_HOTSPOT_BOTTOM_CENTER = "Bottom-Center";
    /**
     * Constant for hotspot 'Bottom-Right'
     */
    public static final String VALUE_HOTSPOT_BOTTOM_RIGHT = "Bottom-Right";
    /**
     * Constant for orientation type 'Absolute'
     */
    public static final String ABSOLUTE = "Absolute";
    /**
     * Constant for orientation type 'Relative'
     */
    public static final String RELATIVE = "Relative";
    /**
     * Constant for orientation type 'Curved'
     */
    public static final String CURVED = "Curved";
    // ***************************************
    // Fields
    // ***************************************
    /**
     * The visibility of the text.
     */
    public static final ParameterDescription _VISIBILITY =
        ParameterDescription.createBoolean(VISIBILITY,
        "The visibility of the text (0=invisible,1=visible)",
        ParameterContentType.VISIBILITY,
        false);
    /**
     * The transparency of the text.

     */
    public static final ParameterDescription _TRANSPARENCY =
        ParameterDescription.createTransparency(TRANSPARENCY,
        "The transparency of the text (0.0=invisible,1.0=non-transparent)",
        1.0);
    /**
     * The plain/box/callout style of the textbox.

     */
    public static final ParameterDescription _STYLE =
        ParameterDescription.createValueList(STYLE,
        "The style of the text",
        1,
        ParameterContentType.TEXT_STYLE,
        STYLE_NORMAL,
        new Integer[]{STYLE_NORMAL, STYLE_BOX, STYLE_CALLOUT});
    /**
     * The name of the font.

     */
    public static final ParameterDescription _FONT_NAME =
        ParameterDescription.create(FONT_NAME,
        "The name of the font",
        3,
        ParameterContentType.FONT_NAME,
        "SansSerif");
    /**
     * The size of the font.

     */
    public static final ParameterDescription _FONT_SIZE =
        ParameterDescription.createTyped(FONT_SIZE,
        "The size of the font",
        2,
        ParameterContentType.SIZE,
        12.0,
        "UNSCALED",
        "POINT");
    /**
     * The style of the font.

     */
    public static final ParameterDescription _FONT_STYLE =
        ParameterDescription.createValueList(FONT_STYLE,
        "The style of the font",
        3,
        ParameterContentType.FONT_STYLE,
        VALUE_STYLE_PLAIN,
        new String[]{
            VALUE_STYLE_PLAIN,
            VALUE_STYLE_BOLD,
            VALUE_STYLE_ITALIC,
            VALUE_STYLE_BOLD_ITALIC});
    /**
     * The text to render.

     */
    public static final ParameterDescription _TEXT =
        ParameterDescription.create(TEXT,
        "The text to render",
        3,
        ParameterContentType.TEXT,
        "");
    /**
     * The color of the text to render.

     */
    public static final ParameterDescription _COLOR =
        ParameterDescription.create(COLOR,
        "The color of the text to render",
        4,
        ParameterContentType.COLOR,
        Color.BLACK);
    /**
     * The hotspot of the text to render.

     */
    public static final ParameterDescription _HOTSPOT =
        ParameterDescription.createValueList(HOTSPOT,
        "The hotspot of the text to render",
        3,
        ParameterContentType.DIRECTION,
        VALUE_HOTSPOT_CENTER_CENTER,
        Directions.DIRECTIONS);
    /**
     * The margin around the hotspot.

     */
    public static final ParameterDescription _HOTSPOT_MARGIN =
        ParameterDescription.createTyped(HOTSPOT_MARGIN,
        "The margin around the hotspot",
        2,
        ParameterContentType.SIZE,
        0.0,
        "UNSCALED",
        "POINT");
    /**
     * The linespace factor.

     */
    public static final ParameterDescription _LINESPACE_FACTOR =
        ParameterDescription.createTypedMinMax(LINESPACE_FACTOR,
        "The linespace factor",
        2,
        ParameterContentType.FACTOR,
        1.000,
        "ABSOLUTE",
        null,
        0.500,
        1.500);
    /**
     * The orientation of the text (radians).

     */
    public static final ParameterDescription _ORIENTATIONP =
        ParameterDescription.createTyped(ORIENTATION,
        "The orientation of the text (radians)",
        2,
        ParameterContentType.ORIENTATION,
        0.0,
        "ABSOLUTE",
        "DEG");
    /**
     * The type of orientation (absolute or relative or curved).
     *
     */
    public static final ParameterDescription _ORIENTATION_TYPE =
        ParameterDescription.createValueList(ORIENTATION_TYPE,
        "The type of orientation of the text (relative or absolute)",
        3,
        ParameterContentType.ABSOLUTE_OR_RELATIVE,
        RELATIVE,
        new Object[]{ABSOLUTE,RELATIVE,CURVED});
    /**
     * The x position of the text.

     */
    public static final ParameterDescription _POSITION_X =
        ParameterDescription.createTyped(POSITION_X,
        "The x position of the text",
        2,
        ParameterContentType.COORDINATE,
        null,
        "SCALED",
        "SYSTEM");
    /**
     * The y position of the text.

     */
    public static final ParameterDescription _POSITION_Y =
        ParameterDescription.createTyped(POSITION_Y,
        "The y position of the text",
        2,
        ParameterContentType.COORDINATE,
        null,
        "SCALED",
        "SYSTEM");
    /**
     * The fill color of the textbox, if any.

     */
    public static final ParameterDescription _BOX_FILL_COLOR =
        ParameterDescription.create(BOX_FILL_COLOR,
        "The color of the textbox fill",
        4,
        ParameterContentType.COLOR,
        Color.YELLOW);
    /**
     * The line color of the textbox, if any.

     */
    public static final ParameterDescription _BOX_LINE_COLOR =
        ParameterDescription.create(BOX_LINE_COLOR,
        "The color of the textbox outline",
        4,
        ParameterContentType.COLOR,
        Color.BLACK);
    /**
     * Should the textbox be rounded?.

     */
    public static final ParameterDescription _BOX_ROUNDED =
        ParameterDescription.createBoolean(BOX_ROUNDED,
        "Should the textbox be rounded (0=rectangle,1=rounded)",
        ParameterContentType.BOOLEAN,
        false);
    /**
     * The x position of the textbox callout point.

     */
    public static final ParameterDescription _CALLOUT_X =
        ParameterDescription.createTyped(CALLOUT_X,
        "The x position of the textbox callout point",
        2,
        ParameterContentType.COORDINATE,
        null,
        "SCALED",
        "SYSTEM");
    /**
     * The y position of the textbox callout point.

     */
    public static final ParameterDescription _CALLOUT_Y =
        ParameterDescription.createTyped(CALLOUT_Y,
        "The y position of the textbox callout point",
        2,
        ParameterContentType.COORDINATE,
        null,
        "SCALED",
        "SYSTEM");
    /**
     * The glow visibility of the text.
     */
    public static final ParameterDescription _GLOW_VISIBILITY =
        ParameterDescription.createBoolean(GLOW_VISIBILITY,
        "The glow visibility of the text (0=invisible,1=visible)",
        ParameterContentType.VISIBILITY,
        false);
    /**
     * The color for glow the text to render (optional).

     */
    public static final ParameterDescription _GLOW_COLOR =
        ParameterDescription.create(GLOW_COLOR,
        "The (optional) glow color of the text to render",
        4,
        ParameterContentType.COLOR,
        Color.DARK_GRAY);
    /**
     * The transparency of the glow text.

     */
    public static final ParameterDescription _GLOW_TRANSPARENCY =
        ParameterDescription.createTransparency(GLOW_TRANSPARENCY,
        "The glow transparency of the text (0.0=invisible,1.0=non-transparent)",
        0.5);
    /**
     * Is collision detection enabled?
     *
     */
    public static final ParameterDescription _COLLISION_DETECTION =
        ParameterDescription.createBoolean(COLLISION_DETECTION,
        "Is collision detection enabled? (0=false,1=true)",
        ParameterContentType.BOOLEAN,
        false);
    /**
     * Should objects be clipped to the current view?
     *
     */
    public static final ParameterDescription _CLIP_OBJECTS_TO_VIEW =
        ParameterDescription.createBoolean(CLIP_OBJECTS_TO_VIEW,
        "Are spatial objects clipped to the view? (0=false,1=true)",
        ParameterContentType.BOOLEAN,
        false);
    /**
     * Image thumbnail scale factor.

     */
    public static final ParameterDescription _IMAGE_THUMBNAIL_SCALE =
        ParameterDescription.createTypedMinMax(IMAGE_THUMBNAIL_SCALE,
        "The scale factor for the thumbnail size",
        2,
        ParameterContentType.FACTOR,
        1.000,
        "ABSOLUTE",
        null,
        0.200,
        1.000); 
    /**
     * The horizontal aligment of text.
     */
    public static final ParameterDescription _HORIZONTAL_ALIGNMENT =
        ParameterDescription.createValueList(HORIZONTAL_ALIGNMENT,"The horizontal alignment of multi-line text",3,ParameterContentType.HOR_ALIGNMENT,"Left",new Object[]{"Left","Center","Right"});

    // **********************************************************************
    // RenderStyle interface
    // **********************************************************************
    /**
     * Get the name of the style.
     * @return The name.
     */
    @Override
    public final String getStyleName() {
        return "TextStyle";
    }




    /**
     * Add parameter descriptions.
     * @param rm The parameter manager.
     * @param prefix Prefix for parameter names.
     */
    @Override
    public final void addParameterDescriptions(
        final ParameterManager rm,
        final String prefix) {
        // All flags are true, so every text parameter and the shadow set are registered.
        this.addParameterDescriptions2(rm, prefix, true, true, true);
    }

    /**
     * Add parameter descriptions.
     * @param rm The parameter manager.
     * @param prefix Prefix for parameter names.
     * @param visibility Not used by this style.
     * @param text Add the parameters.
     * @param shadow Not used by this style.
     */
    @Override
    public final void addParameterDescriptions2(
        final ParameterManager rm,
        final String prefix,
        final boolean visibility,
        final boolean text,
        final boolean shadow) {
        // The visibility and shadow flags are ignored. With text false nothing is registered, not
        // even the shadow parameters.
        if (text) {
            rm.add(_VISIBILITY.addPrefix(prefix));
            rm.add(_TRANSPARENCY.addPrefix(prefix));
            rm.add(_STYLE.addPrefix(prefix));
            rm.add(_FONT_NAME.addPrefix(prefix));
            rm.add(_FONT_SIZE.addPrefix(prefix));
            rm.add(_FONT_STYLE.addPrefix(prefix));
            rm.add(_TEXT.addPrefix(prefix));
            rm.add(_COLOR.addPrefix(prefix));
            rm.add(_HOTSPOT.addPrefix(prefix));
            rm.add(_HOTSPOT_MARGIN.addPrefix(prefix));
            rm.add(_LINESPACE_FACTOR.addPrefix(prefix));
            rm.add(_POSITION_X.addPrefix(prefix));
            rm.add(_POSITION_Y.addPrefix(prefix));
            rm.add(_ORIENTATIONP.addPrefix(prefix));
            rm.add(_ORIENTATION_TYPE.addPrefix(prefix));
            rm.add(_HORIZONTAL_ALIGNMENT.addPrefix(prefix));
            rm.add(_BOX_FILL_COLOR.addPrefix(prefix));
            rm.add(_BOX_LINE_COLOR.addPrefix(prefix));
            rm.add(_BOX_ROUNDED.addPrefix(prefix));
            rm.add(_CALLOUT_X.addPrefix(prefix));
            rm.add(_CALLOUT_Y.addPrefix(prefix));
            rm.add(_GLOW_VISIBILITY.addPrefix(prefix));
            rm.add(_GLOW_COLOR.addPrefix(prefix));
            rm.add(_GLOW_TRANSPARENCY.addPrefix(prefix));
            rm.add(_COLLISION_DETECTION.addPrefix(prefix));
            rm.add(_CLIP_OBJECTS_TO_VIEW.addPrefix(prefix));
            rm.add(_IMAGE_THUMBNAIL_SCALE.addPrefix(prefix));
            // Shadow names get "Shadow." after the prefix. For example, prefix "Label." gives
            // "Label.Shadow.".
            ShadowParameters.addParameterDescriptions(rm, prefix + PREFIX_SHADOW_PARAMETERS);
        }
    }

    /**
     * Set highlight modifiers.
     * @param rm The parameter manager.
     * @param prefix Parameter name prefix.
     * @param ms The modifier set.
     * @param color Color of highlight. 
     * @param transparency Transparency of highlight.
     * @param visibility Show visibility highlight.
     */
    @Override
    public final void setHighlightModifiers(
        final ParameterManager rm,
        final String prefix,
        final ModifierSet ms,
        final Color color,
        final double transparency,
        final boolean visibility) {
        // Visibility is forced only when asked. Transparency and color are always set, so a
        // highlighted text is fully opaque in the highlight color.
        if (visibility) {
            ms.add(Modifier.createIntModifier(rm, prefix + VISIBILITY, 1));
        }
        ms.add(Modifier.createDoubleModifier(rm, prefix + TRANSPARENCY, "ABSOLUTE", null, 1.0));
        ms.add(Modifier.createColorModifier(rm, prefix + COLOR, color));
    }

    /**
     * Get text style state.
     * @param rm The render manager.
     * @return The state.
     */
    final TextStyleState getTextStyleState(final RenderManager rm) {
        // The state is created lazily and stored per render manager under this style. A style
        // shared between managers keeps separate modifier state in each.
        TextStyleState ts = (TextStyleState) rm.getRenderState(this);
        if (ts == null) {
            ts = new TextStyleState();
            rm.setRenderState(this, ts);
        }
        return ts;
    }

    /**
     * Reset modifiers.
     * @param rm The render manager.
     */
    @Override
    public final void resetModifiers(final RenderManager rm) {
        TextStyleState ts = this.getTextStyleState(rm);
        ts.reset();
    }

    /**
     * Prepare for modifier set.
     * @param rm The render manager.
     * @param r The renderer.
     * @param prefix Parameter prefix.
     * @param ms The modifier set.
     */
    @Override
    public final void prepareForModifierSet(
        final RenderManager rm,
        final Renderer r,
        final String prefix,
        final ModifierSet ms) {
        TextStyleState ts = this.getTextStyleState(rm);
        ts.prepare(prefix, ms, rm);
    }

    /**
     * Get render extent.
     * @param rm The render manager.
     * @param r The renderer.
     * @param re The render extent.
     */
    @Override
    public final void addRenderExtent(
        final RenderManager rm,
        final Renderer r,
        final RenderExtent re) {
        // Both flags below are true when hidden. Either the basic style or this style being hidden
        // leaves the extent unset.
        BasicStyleState bss = r.getBasicStyle().getState(rm);
        boolean busVisibility = (bss.visibilityModifier == null)
            ? (BasicStyle._VISIBILITY.getDefaultInt() == 0)
            : bss.visibilityModifier.isBooleanFalse();
        if (busVisibility) {
            return;
        }
        TextStyleState ts = getTextStyleState(rm);
        boolean visibility = (ts.visibilityModifier == null)
            ? (_VISIBILITY.getDefaultInt() == 0)
            : ts.visibilityModifier.isBooleanFalse();
        if (visibility) {
            return;
        }
        // The text size is unknown before layout, so only the kind of extent is reported:
        // unscaled, fixed on screen, or scaled with the map.
        boolean unscaled = (ts.fontSizeModifier == null)
            ? _FONT_SIZE.isUnscaled()
            : ts.fontSizeModifier.isUnscaled();
        if (unscaled) {
            re.setUnknownUnscaledExtent();
        } else {
            re.setUnknownScaledExtent();
        }
    }

    /**
     * Get number of child styles.
     * @return Number of child styles.
     */
    @Override
    public final int getChildStyleCount() {
        return 0;
    }

    /**
     * Get child style parameter prefix.
     * @param index Index of child style.
     * @return The parameter prefix.
     */
    @Override
    public final String getChildStyleParameterNamePrefix(final int index) {
        // getChildStyleCount returns 0, so any index here is invalid.
        throw new RuntimeException("TextStyle : The text style has no child styles");
    }

    /**
     * Get child style.
     * @param index Index of child style.
     * @return The child style.
     */
    @Override
    public final RenderStyle getChildStyle(final int index) {
        throw new RuntimeException("TextStyle : The text style has no child styles");
    }

    /**
     * Get (optional) style properties.
     * @return Style properties.
     */
    @Override
    public final RenderStyleProperties getProperties() {
        return null;
    }

    /**
     * Set (optional) style properties.
     * @param properties Style properties.
     */
    @Override
    public final void setProperties(final RenderStyleProperties properties) {
        // Only null is accepted, which matches getProperties always returning null.
        if (properties != null) {
            throw new RuntimeException("TextStyle : This style has no properties");
        }
    }

    /**
     * Get transform from rendering coordinates to system units.
     * @param vd The view definition.
     * @return The transform.
     */
    private static AffineTransform getRenderToSystemTransform2(final ViewDefinition vd) {
        // In 3D the rendering and system coordinates are not mapped through the work set, so
        // identity is used.
        if (vd.is3D()) {
            return Transforms.create();
        } else {
            return vd.getWorkSet().getRenderToSystemTransform();
        }
    }

    /**
     * Get transform from system units to rendering coordinates.
     * @param vd The view definition.
     * @return The transform.
     */
    private static AffineTransform getSystemToRenderTransform2(final ViewDefinition vd) {
        if (vd.is3D()) {
            return Transforms.create();
        } else {
            return vd.getWorkSet().getSystemToRenderTransform();
        }
    }

    /**
     * Get (unscaled) scale factor from rendering coordinate system (pixels) to
     * system units.
     * @param vd The view definition.
     * @return The scale factor.
     */
    private static double getRenderToSystemScale2(final ViewDefinition vd) {
        // In 3D or projected views, rendering and system units are treated as equal.
        if (vd.is3D() || (vd.peekProjection() != null)) {
            return 1.0;
        } else {
            return vd.getWorkSet().getRenderToSystemScale();
        }
    }

    /**
     * Get (unscaled) scale factor from system units to rendering coordinate
     * system (pixels).
     * @param vd The view definition.
     * @return The scale factor.
     */
    private static double getSystemToRenderScale2(final ViewDefinition vd) {
        if (vd.is3D() || (vd.peekProjection() != null)) {
            return 1.0;
        } else {
            return vd.getWorkSet().getSystemToRenderScale();
        }
    }

    /**
     * Get transparency.
     * @param ro The object to render.
     * @param r The renderer.
     * @param ts The text style state.
     * @return The transparency.
     * @throws Exception on error.
     */
    private static double getTransparency(
        final RenderObject ro,
        final Renderer r,
        final TextStyleState ts) throws Exception {
        // A visibility of zero returns 0.0, which callers test to skip the label entirely.
        int visibility = (ts.visibilityModifier == null)
            ? _VISIBILITY.getDefaultInt()
            : ts.visibilityModifier.getRenderIntValue(ro, r);
        if (visibility == 0) {
            return 0.0;
        }
        double transparency = (ts.transparencyModifier == null)
            ? _TRANSPARENCY.getDefaultDouble()
            : ts.transparencyModifier.getRenderDoubleValue(ro, r);
        // Out-of-range values are clamped. For example, 1.3 becomes 1.0.
        if (transparency < 0.0) {
            transparency = 0.0;
        } else if (transparency > 1.0) {
            transparency = 1.0;
        }
        return transparency;
    }

    /**
     * Get the orientation of a line object in the middle of its path, kept
     * between -PI/2 and PI/2.
     * @param object The object to render.
     * @param clipModifier The modifier for clipping to the view.
     * @param clipDescription The description for clipping to the view.
     * @param r The renderer.
     * @return The orientation in radians, 0 if the object is not a line.
     * @throws Exception On error.
     */
    private static double getPathOrientation(
        final RenderObject object,
        final Modifier clipModifier,
        final ParameterDescription clipDescription,
        final Renderer r) throws Exception {
        // The type is tested on the unclipped object, so non-line objects never fetch clipped
        // geometry.
        if (!(object.getObject().getSpatialObject() instanceof SpatialLine)) {
            return 0.0;
        }
        SpatialObject so = object.getSpatialObject(r, clipModifier, clipDescription);
        if (so == null) {
            return 0.0;
        }
        SPath path = so.getPath();
        if (path == null) {
            return 0.0;
        }
        // The direction is a short chord between 49% and 51% of the path length, centred on its
        // midpoint.
        OPoint2D p1 = PointOnLine.getPointOnPath(path, 0.49);
        if (p1 == null) {
            return 0.0;
        }
        OPoint2D p2 = PointOnLine.getPointOnPath(path, 0.51);
        if (p2 == null) {
            return 0.0;
        }
        // The angle is folded into [-PI/2, PI/2] so the text never reads upside down. For example,
        // a segment heading 150 degrees gives -30 degrees.
        double angle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
        if (angle > Math.PI / 2) {
            angle -= Math.PI;
        }
        if (angle < -Math.PI / 2) {
            angle += Math.PI;
        }
        return angle;
    }

    /**
     * Create text layout object.
     * @param object The object to render.
     * @param r The renderer.
     * @param point (Optional) coordinate. If null, the centroid of the object
     * is used.
     * @param ts The text style state.
     * @return The text layout.
     * @throws Exception On error.
     */
    private TextLayoutObject createLayoutObject(
        final RenderObject object,
        final Renderer r,
        final Coordinate point,
        final TextStyleState ts) throws Exception {
        TextLayoutObject tlo = new TextLayoutObject();

        // The position.
        RenderManager rm = object.getRenderManager();
        // The explicit position is used only when both the X and Y modifiers exist. A single one
        // is ignored, and the given point or the centroid is used instead.
        boolean xdone = false;
        if (ts.positionXModifier != null) {
            tlo.x = ts.positionXModifier.getRenderDoubleValue(object, r);
            xdone = true;
        }
        boolean ydone = false;
        if (ts.positionYModifier != null) {
            tlo.y = ts.positionYModifier.getRenderDoubleValue(object, r);
            ydone = true;
        }
        if (xdone && ydone) {
            Coordinate c = new Coord2dDouble(tlo.x, tlo.y);
            c = ViewTransform.dataSetToViewCoordinate(c, rm.getCurrentCoordinateTransform());
            if (c == null) {
                return null;
            }
            tlo.x = c.getX();
            tlo.y = c.getY();
        } else {
            if (point == null) {
                // The centroid is used as returned, while explicit and given points are passed
                // through dataSetToViewCoordinate first. A null from either path drops the label.
                Coordinate c = object.getCentroid(r, null, null, ts.clipObjectsToViewModifier, _CLIP_OBJECTS_TO_VIEW);
                if (c == null) {
                    return null;
                }
                tlo.x = c.getX();
                tlo.y = c.getY();
            } else {
                Coordinate c = point;
                c = ViewTransform.dataSetToViewCoordinate(c, rm.getCurrentCoordinateTransform());
                if (c == null) {
                    return null;
                }
                tlo.x = c.getX();
                tlo.y = c.getY();
            }
        }
        // By default the callout point coincides with the anchor. It only moves for the callout
        // style with both callout modifiers set.
        tlo.calloutX = tlo.x;
        tlo.calloutY = tlo.y;

        // The callout position.
        int style = ts.styleModifier == null
            ? _STYLE.getDefaultInt()
            : ts.styleModifier.getRenderIntValue(object, r);
        // For the callout style with both callout modifiers present, the callout coordinates
        // become the pointer point. The position modifiers are then read again as an offset from
        // that point, not as an absolute position.
        if ((style == STYLE_CALLOUT) && (ts.calloutXModifier != null && ts.calloutYModifier != null)) {
            double cx = ts.calloutXModifier.getRenderDoubleValue(object, r);
            double cy = ts.calloutYModifier.getRenderDoubleValue(object, r);
            rm = object.getRenderManager();
            Coordinate c = new Coord2dDouble(cx, cy);
            c = ViewTransform.dataSetToViewCoordinate(c, rm.getCurrentCoordinateTransform());
            if (c == null) {
                return null;
            }
            double ovx = c.getX();
            double ovy = c.getY();
            tlo.calloutX = ovx;
            tlo.calloutY = ovy;
            if ((ts.positionXModifier != null) && (ts.positionYModifier != null)) {
                double vx = ts.positionXModifier.getRenderDoubleValue(object, r);
                double vy = ts.positionYModifier.getRenderDoubleValue(object, r);
                // An unscaled offset is in points. It is converted to pixels by DPI/72 and then to
                // system units. For example, at 144 DPI an offset of 10 points becomes 20 pixels
                // before the render-to-system scale is applied.
                boolean unscaled = (ts.fontSizeModifier != null) && ts.fontSizeModifier.isUnscaled();
                if (unscaled) {
                    double scl = rm.getViewDefinition().getRenderResolutionDPI() / 72.0;
                    vx *= scl;
                    vy *= scl;
                    ViewDefinition vd = rm.getViewDefinition();
                    double t = getRenderToSystemScale2(vd);
                    vx *= t;
                    vy *= t;
                    tlo.x = (ovx + vx);
                    tlo.y = (ovy + vy);
                    tlo.calloutX = (ovx);
                    tlo.calloutY = (ovy);
                } else {
                    tlo.x = (ovx + vx);
                    tlo.y = (ovy + vy);
                    tlo.calloutX = (ovx);
                    tlo.calloutY = (ovy);
                }
            }
        }

        // The orientation.
        tlo.orientation = _ORIENTATIONP.getDefaultDouble();
        if (ts.orientationModifier != null) {
            tlo.orientation = ts.orientationModifier.getRenderDoubleValue(object, r);
        }

        // The orientation type (relative, absolute or curved).
        if (ts.orientationTypeModifier != null) {
            // Relative adds the line's mid-path direction to the orientation. Absolute, Curved, an
            // unknown value or null add nothing. Curved only sets the flag that later draws
            // characters one by one along the path. The comparisons ignore case.
            String ot = ts.orientationTypeModifier.getRenderStringValue(object, r);
            tlo.orientation += (
                (ot != null && ot.equalsIgnoreCase(RELATIVE))
                ? getPathOrientation(object, ts.clipObjectsToViewModifier, _CLIP_OBJECTS_TO_VIEW, r)
                : 0.0);
            tlo.curved = (ot != null && ot.equalsIgnoreCase(CURVED));
        }

        // The stretch factors.
        tlo.stretchX = 1.0;
        tlo.stretchY = 1.0;
        String text = _TEXT.getDefaultString();
        if (ts.textModifier != null) {
            // Several values are joined with no separator, so {"A","B"} gives "AB". A null or
            // empty array leaves the text null instead of falling back to the default.
            String[] texts = ts.textModifier.getRenderStringValues(object, r);
            if (texts == null) {
                text = null;
            } else if (texts.length == 0) {
                text = null;
            } else if (texts.length == 1) {
                text = texts[0];
            } else {
                StringBuilder sb = new StringBuilder();
                for (int a = 0; a < texts.length; a++) {
                    sb.append(texts[a]);
                }
                text = sb.toString();
            }
        }

        // The content type.
        String contentType = null;
        // The content type comes from the first attribute of the text modifier's query, and it is
        // passed to the decoder.
        if (ts.textModifier != null && ts.textModifier.getAttributeQuery() != null) {
            AttributeDefinition[] tsgAttributeDefinitions = ts.textModifier.getAttributeQuery().getAttributeDefinitions(object.getModel());
            if (tsgAttributeDefinitions != null && tsgAttributeDefinitions.length > 0) {
                contentType = tsgAttributeDefinitions[0].getContentType();
            }
        }

        // Apply the text.
        if (text != null) {
            // Text that starts with "LABELFACTORY:" names an ObjectLabelFactory class. The class
            // is loaded through this class's loader without initializing it at lookup, and a new
            // instance is created for every call. The label it returns replaces the text.
            // asSubclass throws ClassCastException when the class is not a factory. A null label
            // returns the layout with no text set.
            if (text.startsWith(LABEL_FACTORY)) {
                String classname = text.substring(Strings.getLength(LABEL_FACTORY));
                classname = Classes.checkClassName(classname);
                Class<? extends ObjectLabelFactory> klass = Class.forName(classname, false, TextStyle.class.getClassLoader())
                    .asSubclass(ObjectLabelFactory.class);
                ObjectLabelFactory factory = klass.newInstance();
                text = factory.createLabel(object.getDataSet(), object.getModel(), object.getObject());
                if (text == null) {
                    return tlo;
                }
            }
            // Trailing whitespace is removed before the attachment check and before decoding.
            text = Strings.rtrim(text);
            // The text value can contain attached objects.
            text = AttributeContentTypes.checkURL(text, object.getDataSet().getDataSetName(), object.getObject());
            TextValue textValue = new TextValue(text, new TextValueAttachment[0]);
            // The decoded value carries both the display text and any attachments. The layout
            // keeps both.
            textValue = TextValueCodec.decode(text, contentType);
            tlo.text = textValue.getText();
            tlo.textValue = textValue;
        }

        // Done.
        return tlo;
    }

    /**
     * Get the size of the font.
     * @param object The object to render.
     * @param r The renderer.
     * @param ts The text style state.
     * @return The size in rendering pixels.
     * @throws Exception on error.
     */
    private static double getFontSize(
        final RenderObject object,
        final Renderer r,
        final TextStyleState ts) throws Exception {
        RenderManager rm = object.getRenderManager();
        double z = (ts.fontSizeModifier == null)
            ? _FONT_SIZE.getRenderDefaultDouble(rm)
            : ts.fontSizeModifier.getRenderDoubleValue(object, r);
        String type = (ts.fontSizeModifier == null)
            ? _FONT_SIZE.getValueType()
            : ts.fontSizeModifier.getValueType();
        ViewDefinition vd = rm.getViewDefinition();
        // Only SCALED sizes in a perspective projection are corrected for depth. The size is
        // divided by the pixel size at the object's depth, so farther labels shrink. For example,
        // a pixel size of 2 turns 12 into 6.
        if (vd.hasProjection() && Strings.equalsIgnoreCase(type, "SCALED")) {
            if (vd.getProjection().getRaster() instanceof ViewRasterPerspective) {
                // The depth comes from the centre of the original object's bounds. Invalid bounds
                // skip the depth correction.
                SpatialBounds bounds = object.getOriginalObject().getSpatialObjectBounds();
                if (bounds.isValid()) {
                    Coordinate center = ViewTransform.dataSetToViewCoordinate(bounds.getCenter3D(),
                            rm.getCurrentCoordinateTransform());
                    OPoint3D pc = OPoint3D.fromCoordinate(center, true);
                    vd.getProjection().worldToView(pc, pc);
                    double depth = Math.abs(pc.getZ());
                    double factor = vd.getProjection().getRaster().getPixelSizeAtDistance(depth);
                    z /= factor;
                }
            }
        }
        // The last step converts system units to rendering units. This factor is 1.0 in 3D or
        // projected views.
        double d = getSystemToRenderScale2(vd);
        z *= d;
        return z;
    }

    /**
     * Create font.
     * @param object The object to render.
     * @param r The renderer.
     * @param ts The text style state.
     * @return The font.
     * @throws Exception on error.
     */
    private static Font createFont(
        final RenderObject object,
        final Renderer r,
        final TextStyleState ts) throws Exception {
        String name = (ts.fontNameModifier == null)
            ? _FONT_NAME.getDefaultString()
            : ts.fontNameModifier.getRenderStringValue(object, r);
        String style = (ts.fontStyleModifier == null)
            ? _FONT_STYLE.getDefaultString()
            : ts.fontStyleModifier.getRenderStringValue(object, r);
        // Unrecognized style strings fall back to PLAIN, and the comparison ignores case. A null
        // style throws NullPointerException.
        int stl = Font.PLAIN;
        if (style.equalsIgnoreCase(VALUE_STYLE_BOLD)) {
            stl = Font.BOLD;
        } else if (style.equalsIgnoreCase(VALUE_STYLE_ITALIC)) {
            stl = Font.ITALIC;
        } else if (style.equalsIgnoreCase(VALUE_STYLE_BOLD_ITALIC)) {
            stl = (Font.BOLD | Font.ITALIC);
        }
        // The font is created at size 1. Curved text derives the real size with
        // deriveFont(height), and line layouts receive the width and height separately.
        Font f = new Font(name, stl, 1);
        return f;
    }

    /**
     * Get the hotspot for a certain angle which is used for rendering the
     * object at an angle.
     * @param angle The angle in radians.
     * @return The hotspot.
     */
    public static String getHotspot(double angle) {
        // Angles.rad is applied before the sector tests. Each hotspot covers a PI/4 sector, and
        // text is placed on the side the angle points to. For example, PI/4 gives Bottom-Left, so
        // the text extends up and right of the anchor. Angles in (-PI/8, PI/8] and anything
        // outside these sectors give Center-Left.
        angle = Angles.rad(angle);
        if ((angle > Math.PI / 8) && (angle <= 3 * Math.PI / 8)) {
            return VALUE_HOTSPOT_BOTTOM_LEFT;
        } else if ((angle > 3 * Math.PI / 8) && (angle <= 5 * Math.PI / 8)) {
            return VALUE_HOTSPOT_BOTTOM_CENTER;
        } else if ((angle > 5 * Math.PI / 8) && (angle <= 7 * Math.PI / 8)) {
            return VALUE_HOTSPOT_BOTTOM_RIGHT;
        } else if ((angle > 7 * Math.PI / 8) && (angle <= 9 * Math.PI / 8)) {
            return VALUE_HOTSPOT_CENTER_RIGHT;
        } else if ((angle > 9 * Math.PI / 8) && (angle <= 11 * Math.PI / 8)) {
            return VALUE_HOTSPOT_TOP_RIGHT;
        } else if ((angle > 11 * Math.PI / 8) && (angle <= 13 * Math.PI / 8)) {
            return VALUE_HOTSPOT_TOP_CENTER;
        } else if ((angle > 13 * Math.PI / 8) && (angle <= 15 * Math.PI / 8)) {
            return VALUE_HOTSPOT_TOP_LEFT;
        } else {
            return VALUE_HOTSPOT_CENTER_LEFT;
        }
    }

    /**
     * Get the angle for a certain hotspot which is used for rendering the
     * object at an angle.
     * @param hotspot The hotspot.
     * @return The angle in radians.
     */
    public static double getHotspotAngle(final String hotspot) {
        // This maps a hotspot to the direction of that corner from the text centre, which runs
        // opposite to getHotspot. getHotspot(PI/4) is Bottom-Left, while Bottom-Left here gives
        // 5PI/4. Matching ignores case, unknown names give 0, and a null hotspot throws
        // NullPointerException.
        if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_TOP_LEFT)) {
            return 3 * Math.PI / 4;
        } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_TOP_CENTER)) {
            return Math.PI / 2;
        } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_TOP_RIGHT)) {
            return Math.PI / 4;
        } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_CENTER_LEFT)) {
            return Math.PI;
        } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_CENTER_RIGHT)) {
            return 0;
        } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_BOTTOM_LEFT)) {
            return 5 * Math.PI / 4;
        } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_BOTTOM_CENTER)) {
            return 3 * Math.PI / 2;
        } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_BOTTOM_RIGHT)) {
            return 7 * Math.PI / 4;
        } else {
            return 0;
        }
    }

    /**
     * Get hotspot offset.
     * @param object The object being rendered.
     * @param r The renderer.
     * @param width The width.
     * @param height The height.
     * @param ts The text style state.
     * @return The offset.
     * @throws Exception on error.
     */
    private Coord2dDouble getHotspotOffset(
        final RenderObject object,
        final Renderer r,
        double width,
        double height,
        final TextStyleState ts) throws Exception {

        // The hotspot.
        String hotspot = (ts.hotspotModifier == null)
            ? _HOTSPOT.getDefaultString()
            : ts.hotspotModifier.getRenderStringValue(object, r);
        // The hotspot is stored as fractions of width and height measured from the layout's
        // top-left corner. A null or unknown hotspot uses the centre (0.5, 0.5); an unknown one
        // also prints a warning.
        double dx = 0.5;
        double dy = 0.5;
        if (hotspot != null) {
            // Top.
            if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_TOP_LEFT)) {
                dx = 0.0;
                dy = 0.0;
            } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_TOP_CENTER)) {
                dx = 0.5;
                dy = 0.0;
            } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_TOP_RIGHT)) {
                dx = 1.0;
                dy = 0.0;
            } // Middle.
            else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_CENTER_LEFT)) {
                dx = 0.0;
                dy = 0.5;
            } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_CENTER_CENTER)) {
                dx = 0.5;
                dy = 0.5;
            } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_CENTER_RIGHT)) {
                dx = 1.0;
                dy = 0.5;
            } // Bottom.
            else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_BOTTOM_LEFT)) {
                dx = 0.0;
                dy = 1.0;
            } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_BOTTOM_CENTER)) {
                dx = 0.5;
                dy = 1.0;
            } else if (hotspot.equalsIgnoreCase(VALUE_HOTSPOT_BOTTOM_RIGHT)) {
                dx = 1.0;
                dy = 1.0;
            } // Unknown.
            else {
                Message.printWarning("TextStyle", "Unknown text hotspot '" + hotspot + "'");
            }
        }
        Point2D.Double dh = new Point2D.Double(dx, dy);
        dx = dh.x;
        dy = dh.y;

        // The offset relative to the size.
        double xw = (dx * width);
        // For example, width 100, height 20 and Bottom-Right give an offset of (100, 20).
        double yw = (dy * height);

        // Add margin.
        RenderManager rm = object.getRenderManager();
        double m = (ts.hotspotMarginModifier == null)
            ? _HOTSPOT_MARGIN.getRenderDefaultDouble(rm)
            : ts.hotspotMarginModifier.getRenderDoubleValue(object, r);
        // The margin only pushes edge hotspots outward; an axis at 0.5 is left alone. For example,
        // Top-Left with margin 4 gives (-4, -4), and the text is later translated by the negated
        // offset away from the anchor. The margin is scaled from system to rendering units first.
        if (m != 0) {
            double t = getSystemToRenderScale2(rm.getViewDefinition());
            m *= t;
            if (dx == 0.0) {
                xw -= m;
            } else if (dx == 1.0) {
                xw += m;
            }
            if (dy == 0.0) {
                yw -= m;
            } else if (dy == 1.0) {
                yw += m;
            }
        }
        return new Coord2dDouble(xw, yw);
    }

    /**
     * Draw the text along the longest part.
     * @param ro The render object.
     * @param vd The view definition.
     * @param g The graphics.
     * @param text The text to render.
     * @param font The font to use.
     * @param alignment Alignment (1=center,2=end,otherwise start).
     * @param ox Hotspot x.
     * @param oy Hotspot y.
     * @param glowColor Color of the glow.
     * @param blur Render the text blurred.
     * @param blurIterations Number of iterations in blur. 
     * @param map Custom blur hints.
     */
    private static void drawTextOnPath(
        final RenderObject ro,
        final ViewDefinition vd,
        final ViewGraphics g,
        final String text,
        final Font font,
        final int alignment,
        final double ox,
        final double oy,
        final Color glowColor, 
        final boolean blur,
        final int blurIterations,
        final HashMap<String,Object> map) {
        // Null or empty text, a missing path or no longest part draws nothing. The path is read
        // from the object's own spatial object, without clipping.
        if (text == null) {
            return;
        } else if (Strings.getLength(text) == 0) {
            return;
        }
        SPath p = ro.getObject().getSpatialObject().getPath();
        if (p == null) {
            return;
        }
        SPart sp = PointOnLine.getLongestPart(p);
        if (sp == null) {
            return;
        }
        // The device transform, or identity when there is none, becomes the base for every glyph
        // transform in the overload below.
        AffineTransform t = vd.getDeviceTransform();
        if (t == null) {
            t = Transforms.create();
        }
        g.setTransform(t);
        drawTextOnPath(vd, g, sp, text, font, alignment, ox, oy,glowColor,blur,blurIterations,map);
    }

    /**
     * Draw the text along the longest part.
     * @param vd The view definition.
     * @param g The graphics.
     * @param sp The part.
     * @param text The text to render.
     * @param font The font to use.
     * @param alignment Alignment (1=center,2=end,otherwise start).
     * @param ox Hotspot x.
     * @param oy Hotspot y.
     * @param glowColor Color of the glow.
     * @param blur Render the text blurred.
     * @param blurIterations Number of iterations in blur.
     * @param map Custom blur parameter map.
     */
    private static void drawTextOnPath(
        final ViewDefinition vd,
        final ViewGraphics g,
        final SPart sp,
        final String text,
        final Font font,
        final int alignment,
        final double ox,
        final double oy,
        final Color glowColor,
        final boolean blur,
        final int blurIterations,
        final HashMap<String,Object> map) {

        // Copy the part and transform it to rendering coordinates.
        SPart p = sp.copy(true);
        // The part is copied so the object's own geometry is not changed, then moved into
        // rendering coordinates where the character advances are measured.
        AffineTransform t = getSystemToRenderTransform2(vd);
        p.transformAffine(t);
        double length = p.calculateLength();
        if (length <= 0.0) {
            return;
        }
        OPoint2D c1 = PointOnLine.getPointOnPart(p, 0.49);
        OPoint2D c2 = PointOnLine.getPointOnPart(p, 0.51);
        // The part is reversed when its mid-section runs right to left, so the characters read
        // left to right.
        if (c1.getX() > c2.getX()) {
            p.inverse();
        }
        // Create a text layout for each character.
        AffineTransform t0 = g.getTransform();
        // Layouts use the current graphics transform, no antialiasing and fractional metrics,
        // matching FontRenderContext's argument order.
        FontRenderContext frc = new FontRenderContext(t0, false, true);
        // One layout per character lets each glyph be rotated to the local path direction.
        TextLayout[] texts = new TextLayout[Strings.getLength(text)];
        for (int a = 0; a < texts.length; a++) {
            String s = Strings.substring(text, a, a + 1);
            texts[a] = new TextLayout(s, font, frc);
        }
        // Calculate the total length.
        double tlength = 0.0;
        for (int a = 0; a < texts.length; a++) {
            tlength += texts[a].getAdvance();
        }
        // Do not place the text if it is too long.
        if (tlength + 10 >= length) {
            return;
        }
        // Place the text.
        double offset = 0.0;
        // Alignment 1 centres the text, 2 ends it at the part's end, and anything else starts at
        // 0. For example, length 200 and advance 120 centred give offset 40, which is position
        // 0.2.
        if (alignment == 1) {
            offset = 0.5 * (length - tlength);
        }
        if (alignment == 2) {
            offset = (length - tlength);
        }
        double position = offset / length;
        final double dybaseline = 0.25;
        // Each glyph is shifted down by a quarter of the font size. For example, 16 gives 4 units
        // in the rotated frame, so the line runs through the glyph body rather than along its
        // baseline.
        double dpl = dybaseline * font.getSize2D();
        for (int a = 0; a < texts.length; a++) {
            TextLayout tl = texts[a];
            double textAdvance = tl.getAdvance();
            if (position < 0.0) {
                position = 1;
            } else if (position > 1.0) {
                position = 1;
            }
            OPoint2D c = PointOnLine.getPointOnPart(p, position);
            if (c != null) {
                OLine2D op = PointOnLine.getAngleOfLine(p, position);
                double angle = (op == null) ? 0.0 : op.getAngle();
                AffineTransform ct = Transforms.copy(t0);
                // The order matters. The translation goes to the path point plus the offset, then
                // the rotation follows the local angle, and the baseline shift is applied last so
                // it stays perpendicular to the path.
                ct.concatenate(AffineTransform.getTranslateInstance(c.getX() + ox, c.getY() + oy));
                ct.concatenate(AffineTransform.getRotateInstance(angle));
                // Shift the character down to its baseline.
                ct.concatenate(AffineTransform.getTranslateInstance(0.0, dpl));
                g.setTransform(ct);
                // The glow is painted before the glyph. With blur set, the blurred glyph replaces
                // the plain one, as used for shadows.
                if (glowColor != null) {
                    TextGlow.draw(tl, font, g, 0.0f, 0.0f, glowColor, vd);
                }
                if (blur) {
                    Blur.renderBlur(tl, g, 0.0, 0.0, vd, blurIterations, map);
                }
                if (!blur) {
                    g.drawText(null, 0.0, 0.0, 0.0, tl);
                }
                // The position advances by the glyph's advance as a fraction of the part length.
                position += textAdvance / length;
            }
        }
        // The caller's transform is restored after the per-glyph transforms.
        g.setTransform(t0);
    }

    /**
     * Get the layout object.
     * @param object The object.
     * @param r The renderer.
     * @param vp The view position.
     * @return The layout object.
     * @throws Exception on error.
     */
    public final TextLayoutObject getTextLayoutObjectAt(
        final RenderObject object,
        final Renderer r,
        final Coordinate vp) throws Exception {
        TextStyleState ts = getTextStyleState(object.getRenderManager());
        // Make the label.
        TextLayoutObject tlo = this.createLayoutObject(object, r, vp, ts);
        return tlo;
    }

    /**
     * Get the layout object.
     * @param object The object.
     * @param r The renderer.
     * @return The layout object.
     * @throws Exception on error.
     */
    public final TextLayoutObject getTextLayoutObject(
        final RenderObject object,
        final Renderer r) throws Exception {
        return this.getTextLayoutObjectAt(object, r, null);
    }

    /**
     * Add the render box of the object.
     * @param ro The render object.
     * @param r The renderer.
     * @param vp (Optional) label position. If null, the centroid position is
     * used.
     * @param rb The bounds to add to.
     * @throws Exception on error.
     */
    public final void addRenderBounds(
        final RenderObject ro,
        final Renderer r,
        final Coordinate vp,
        final RenderBounds rb) throws Exception {
        RenderManager rm = ro.getRenderManager();
        ViewDefinition vd = rm.getViewDefinition();
        // 3D views add no 2D bounds.
        if (vd.is3D()) {
            return;
        }
        // Label enabled?
        TextStyleState ts = this.getTextStyleState(ro.getRenderManager());
        double transparency = getTransparency(ro, r, ts);
        if (transparency == 0.0) {
            return;
        }
        // Make the label.
        TextLayoutObject tlo = this.createLayoutObject(ro, r, vp, ts);
        if (tlo == null) {
            return;
        }
        // Get the lines.
        String[] text = TextLayoutLine.splitLines(tlo.text);
        if (text == null) {
            if (tlo.textValue == null || tlo.textValue.getAttachmentCount() == 0) {
                rb.add2D((RenderBounds) null);
                return;
            }
        }
        // Render the lines with style.
        Font font = createFont(ro, r, ts);
        FontRenderContext frc = new FontRenderContext(null, false, true);
        double linespaceFactor = (ts.linespaceFactorModifier == null)
            ? _LINESPACE_FACTOR.getDefaultDouble()
            : ts.linespaceFactorModifier.getRenderDoubleValue(ro, r);
        // The font size in rendering units becomes the base width. A size of zero or less adds
        // null bounds.
        double width = getFontSize(ro, r, ts);
        if (width <= 0.0) {
            rb.add2D((RenderBounds) null);
            return;
        }
        // Get the geometry.
        double height = width;
        width *= tlo.stretchX;
        height *= tlo.stretchY;
        boolean unscaled = (ts.fontSizeModifier == null)
            ? _FONT_SIZE.isUnscaled()
            : ts.fontSizeModifier.isUnscaled();
        String alignement = (ts.horizontalAlignmentModifier == null)
            ? _HORIZONTAL_ALIGNMENT.getDefaultString()
            : ts.horizontalAlignmentModifier.getRenderStringValue(ro, r);
        double imageThumbnailScale = (ts.imageThumbnailScaleModifier == null)
            ? _IMAGE_THUMBNAIL_SCALE.getDefaultDouble()
            : ts.imageThumbnailScaleModifier.getRenderDoubleValue(ro, r);
        // Make the layout.
        TextLayoutLineList geometry = new TextLayoutLineList(text, tlo.textValue, font, frc, linespaceFactor, width, height, alignement, vd, unscaled,imageThumbnailScale);
        // The hotspot offset.
        Coord2dDouble p = this.getHotspotOffset(ro, r, geometry.getWidth(), geometry.getHeight(), ts);
        // The style.
        int style = (ts.styleModifier == null)
            ? _STYLE.getDefaultInt()
            : ts.styleModifier.getRenderIntValue(ro, r);
        // Transform it to render bounds.
        int rbox = (ts.boxRoundedModifier == null)
            ? _BOX_ROUNDED.getDefaultInt()
            : ts.boxRoundedModifier.getRenderIntValue(ro, r);

        RenderBounds irb;
        // Callout bounds start at the callout point, because the box is placed relative to it.
        if (style == STYLE_CALLOUT) {
            // The callout position.
            double cx = tlo.calloutX;
            double cy = tlo.calloutY;
            new Point2D.Double(cx, cy);
            irb = RenderBounds.fromXY(cx, cy, cx, cy);
            // Unscaled callout text has a fixed size on screen. Its pixel box is converted to view
            // units by 1/resolution and added as outer margins around the point, not as map
            // extents.
            boolean unscaled2 = (ts.fontSizeModifier != null) && ts.fontSizeModifier.isUnscaled();
            if (unscaled2) {
                // The box stands where the layout put the text: the callout point moved by the
                // position modifiers, or the object's point without them. In pixels here.
                double vx = (tlo.x - tlo.calloutX) / getRenderToSystemScale2(vd);
                double vy = (tlo.y - tlo.calloutY) / getRenderToSystemScale2(vd);
                // Get the transform.
                AffineTransform ct = Transforms.create();
                // Change the transform to view coordinates.
                double scl2 = 1.0 / vd.getRenderResolution();
                ct.scale(scl2, scl2);
                // Change the transform to pixel coordinates.
                ct.translate(vx, -vy);
                // Change the transform to def the drawing of the object.
                double angle = tlo.orientation + vd.getOrientation();
                ct.rotate(-angle);
                // Rotate about hotspot.
                ct.translate(-p.getX(), -p.getY());
                // Make the shape.
                SPath sp = TextLayoutBox.createPath(geometry, height * 0.25, 0.0, 0.0, null, (rbox != 0));
                sp.transformAffine(ct);
                OBounds2D b = sp.addBounds2D(new OBounds2D());
                OPoint2D p1 = b.getMin();
                OPoint2D p2 = b.getMax();
                double b0 = 0.0; // Upper x
                double b1 = 0.0; // Lower x
                double b2 = 0.0; // Upper y
                double b3 = 0.0; // Lower y
                // b0 to b3 are the extents of the box on each side of the callout point, kept at
                // zero or more. This keeps the callout point inside the outer margins even when
                // the box lies entirely on one side.
                if (p1.getX() < 0.0) {
                    b1 = -p1.getX();
                }
                if (p1.getY() < 0.0) {
                    b3 = -p1.getY();
                }
                if (p2.getX() > 0.0) {
                    b0 = p2.getX();
                }
                if (p2.getY() > 0.0) {
                    b2 = p2.getY();
                }
                irb.addOuter(b3, b2, b1, b0);
            } else {
                // For scaled callout text, the offset (as for unscaled text, to where the layout put
                // the text) is applied in system units before the pixel geometry is scaled. The resulting box corners are added as inner bounds relative
                // to the callout point.
                double vx = tlo.x - tlo.calloutX;
                double vy = tlo.y - tlo.calloutY;
                // Get the transform.
                AffineTransform ct = Transforms.create();
                double scl2 = getRenderToSystemScale2(vd);
                ct.translate(vx, vy);
                // Change the transform to pixel coordinates.
                ct.scale(scl2, scl2);
                // Change the transform to def the drawing of the object.
                double angle = tlo.orientation + vd.getOrientation();
                ct.rotate(-angle);
                // Rotate about hotspot.
                ct.translate(-p.getX(), -p.getY());
                // Make the shape.
                SPath sp = TextLayoutBox.createPath(geometry, height * 0.25, 0.0, 0.0, null, (rbox != 0));
                sp.transformAffine(ct);
                OBounds2D b = sp.addBounds2D(new OBounds2D());
                OPoint2D p1 = b.getMin();
                OPoint2D p2 = b.getMax();
                irb.getInner().addXY(tlo.calloutX + p1.getX(), tlo.calloutY + p1.getY());
                irb.getInner().addXY(tlo.calloutX + p2.getX(), tlo.calloutY + p2.getY());
            }
        } else {

            irb = RenderBounds.fromXY(tlo.x, tlo.y, tlo.x, tlo.y);
            boolean unscaled2 = (ts.fontSizeModifier == null)
                ? _FONT_SIZE.isUnscaledDefault()
                : ts.fontSizeModifier.isUnscaled();
            // Unscaled text keeps its size on screen, so its extents go into the outer margins
            // around the anchor.
            if (unscaled2) {
                // Get the transform.
                AffineTransform ct = Transforms.create();
                // Change the transform to view coordinates.
                double scl2 = 1.0 / vd.getRenderResolution();
                ct.scale(scl2, scl2);
                // Change the transform to def the drawing of the object.
                double angle = tlo.orientation + vd.getOrientation();
                ct.rotate(-angle);
                // Rotate about hotspot.
                ct.translate(-p.getX(), -p.getY());
                // Make the shape.
                SPath sp = TextLayoutBox.createPath(geometry, height * 0.25, 0.0, 0.0, null, (rbox != 0));
                if (sp != null) {
                    sp.transformAffine(ct);
                    OBounds2D b = sp.addBounds2D(new OBounds2D());
                    OPoint2D p1 = b.getMin();
                    OPoint2D p2 = b.getMax();
                    double b0 = 0.0; // Upper x
                    double b1 = 0.0; // Lower x
                    double b2 = 0.0; // Upper y
                    double b3 = 0.0; // Lower y
                    if (p1.getX() < 0.0) {
                        b1 = -p1.getX();
                    }
                    if (p1.getY() < 0.0) {
                        b3 = -p1.getY();
                    }
                    if (p2.getX() > 0.0) {
                        b0 = p2.getX();
                    }
                    if (p2.getY() > 0.0) {
                        b2 = p2.getY();
                    }
                    irb.addOuter(b3, b2, b1, b0);
                }
            } else {
                vd.getWorkSet();
                // Scaled text is mapped anchor to rendering coordinates, then rotated, offset by
                // the hotspot and mapped back. The box corners therefore come out in system units
                // as inner bounds.
                Point2D.Double c = new Point2D.Double(tlo.x, tlo.y);
                AffineTransform dt = getSystemToRenderTransform2(vd);
                dt.transform(c, c);
                // Get the transform from the view coordinate system.
                AffineTransform ct = Transforms.copy(getRenderToSystemTransform2(vd));
                // Change the transform to a useful point.
                ct.translate(c.x, c.y);
                // Change the transform to def the drawing of the object.
                double angle = tlo.orientation + vd.getOrientation();
                ct.rotate(-angle);
                // Rotate about hotspot.
                ct.translate(-p.getX(), -p.getY());
                // Make the shape.
                SPath sp = TextLayoutBox.createPath(geometry, height * 0.25, 0.0, 0.0, null, (rbox != 0));
                if (sp != null) {
                    sp.transformAffine(ct);
                    OBounds2D b = sp.addBounds2D(new OBounds2D());
                    OPoint2D p1 = b.getMin();
                    OPoint2D p2 = b.getMax();
                    irb.getInner().addXY(p1.getX(), p1.getY());
                    irb.getInner().addXY(p2.getX(), p2.getY());
                }
            }
        }
        // Add.
        rb.add2D(irb);
    }

    /**
     * Render the text.
     * @param ro The object to render.
     * @param r The renderer.
     * @param vp (Optional) label position. If null, the centroid position is
     * used.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    public final void render(
        final RenderObject ro,
        final Renderer r,
        final Coordinate vp,
        final ViewGraphics graphics) throws Exception {
        RenderManager rm = ro.getRenderManager();
        // Label enabled?
        TextStyleState ts = this.getTextStyleState(rm);
        double transparency = getTransparency(ro, r, ts);
        if (transparency == 0.0) {
            return;
        }
        // Set the color.
        Color color = (ts.colorModifier == null)
            ? _COLOR.getDefaultColor()
            : ts.colorModifier.getRenderColorValue(ro, r);
        graphics.setColor(rm.filterColor(color));
        // Make the label.
        TextLayoutObject tlo = createLayoutObject(ro, r, vp, ts);
        if (tlo == null) {
            return;
        }
        // Every early exit from the block below uses break rather than return, so the composite
        // saved here is always put back on graphics at the end of the method.
        Composite cp = r.getBasicStyle().setComposite(ro, r, graphics, transparency);
        renderText:
        {
            RenderManager rm2 = ro.getRenderManager();
            ViewDefinition vd = rm2.getViewDefinition();
            double width = getFontSize(ro, r, ts);
            if (width <= 0.0) {
                break renderText;
            }
            double height = (width * tlo.stretchY);
            width *= tlo.stretchX;
            double abs = Math.abs(height);
            // Text smaller than 3 or larger than 1000 rendering units high is drawn as a single
            // pixel at the anchor instead of laid out. For example, a height of 2.5 gives one dot
            // in the current color. In 2D the anchor is mapped through the system-to-device
            // transform; in 3D the layout coordinates are cast to int as they are.
            if (abs < 3.0 || abs > 1000.0) {
                int iwidth = (int) tlo.x;
                int iheight = (int) tlo.y;
                if (!vd.is3D()) {
                    iwidth = (int) Transforms.transformX(vd.getWorkSet().getSystemToDeviceTransform(), tlo.x, tlo.y);
                    iheight = (int) Transforms.transformY(vd.getWorkSet().getSystemToDeviceTransform(), tlo.x, tlo.y);
                }
                graphics.drawPixel(ro, iwidth, iheight, 0.0, graphics.getColor().getRGB());
                break renderText;
            }
            boolean unscaled = (ts.fontSizeModifier == null)
                ? _FONT_SIZE.isUnscaled()
                : ts.fontSizeModifier.isUnscaled();
            String[] text = TextLayoutLine.splitLines(tlo.text);
            if (text == null) {
                if (tlo.textValue == null || tlo.textValue.getAttachmentCount() == 0) {
                    break renderText;
                }
            }
            Font font = createFont(ro, r, ts);
            FontRenderContext frc = new FontRenderContext(null, false, true);
            double linespaceFactor = (ts.linespaceFactorModifier == null)
                ? _LINESPACE_FACTOR.getDefaultDouble()
                : ts.linespaceFactorModifier.getRenderDoubleValue(ro, r);
            String alignement = (ts.horizontalAlignmentModifier == null)
                ? _HORIZONTAL_ALIGNMENT.getDefaultString()
                : ts.horizontalAlignmentModifier.getRenderStringValue(ro, r);
            double imageThumbnailScale = (ts.imageThumbnailScaleModifier == null)
                ? _IMAGE_THUMBNAIL_SCALE.getDefaultDouble()
                : ts.imageThumbnailScaleModifier.getRenderDoubleValue(ro, r);
            TextLayoutLineList geometry = new TextLayoutLineList(text, tlo.textValue, font, frc, linespaceFactor, width,
                    height, alignement, vd, unscaled,imageThumbnailScale);
            // The hotspot offset.
            Coord2dDouble p = this.getHotspotOffset(ro, r, geometry.getWidth(), geometry.getHeight(), ts);
            // Make a transform so that all rendering can
            // take place in the pixel coordinate system.
            Point2D.Double c = new Point2D.Double(tlo.x, tlo.y);
            // The anchor is moved into rendering coordinates only in 2D views without a
            // projection. Otherwise the layout coordinates are used as they are.
            if (!vd.is3D()) {
                if (vd.peekProjection() == null) {
                    AffineTransform dt = getSystemToRenderTransform2(vd);
                    dt.transform(c, c);
                }
            }
            // Use flat graphics in 3D views.
            ViewGraphics g = (vd.is3D()) ? graphics.requestFlatGraphics() : graphics;
            AffineTransform t0 = vd.getDeviceTransform();
            // The device transform is copied so concatenating below does not change the view's own
            // transform.
            t0 = (t0 == null) ? Transforms.create() : Transforms.copy(t0);
            // Make the transform.
            AffineTransform t1 = Transforms.create();
            // Change the transform to a useful point.
            t1.translate(c.x, c.y);
            // Change the transform to def the drawing of the object.
            double angle = tlo.orientation + vd.getOrientation();
            t1.rotate(-angle);
            // Flip the text when the device transform flips the y axis.
            if (t0.getScaleY() < 0) {
                t1.scale(1, -1);
            }
            // Rotate about hotspot.
            t1.translate(-p.getX(), -p.getY());
            t0.concatenate(t1);
            // Render the lines with style.
            AffineTransform t2 = g.getTransform();
            g.setTransform(t0);

            // Make the collision detector, if required.
            int collisionDetection = (ts.collisionDetectionModifier == null)
                ? _COLLISION_DETECTION.getDefaultInt()
                : ts.collisionDetectionModifier.getRenderIntValue(ro, r);
            // The collision detector is created once per state and then reused for later labels.
            // Its check-in graphics are shared, so every check locks on it.
            if (collisionDetection != 0) {
                if (ts.collisionDetection == null) {
                    ts.collisionDetection = new CollisionDetection(rm.getViewDefinition());
                }
            }
            // Render shadow.
            int shadowVisibility = (ts.shadow.visibilityModifier == null)
                ? ShadowParameters._VISIBILITY.getDefaultInt()
                : ts.shadow.visibilityModifier.getRenderIntValue(ro, r);
            // Render the style.
            int rbox = (ts.boxRoundedModifier == null)
                ? _BOX_ROUNDED.getDefaultInt()
                : ts.boxRoundedModifier.getRenderIntValue(ro, r);
            int style = (ts.styleModifier == null)
                ? _STYLE.getDefaultInt()
                : ts.styleModifier.getRenderIntValue(ro, r);
            if ((style == STYLE_BOX) || (style == STYLE_CALLOUT)) {
                // Shift the drawing.
                Color cfill = (ts.boxFillColorModifier == null)
                    ? _BOX_FILL_COLOR.getDefaultColor()
                    : ts.boxFillColorModifier.getRenderColorValue(ro, r);
                cfill = rm.filterColor(cfill);
                Color cline = (ts.boxLineColorModifier == null)
                    ? _BOX_LINE_COLOR.getDefaultColor()
                    : ts.boxLineColorModifier.getRenderColorValue(ro, r);
                cline = rm.filterColor(cline);
                angle = tlo.orientation + vd.getOrientation();
                // Convert to the system coordinate system.
                AffineTransform t3 = Transforms.copy(getRenderToSystemTransform2(vd));
                // Change the transform to a useful point.
                t3.translate(c.x, c.y);
                // Change the transform.
                t3.rotate(-angle);
                // Rotate about hotspot.
                t3.translate(-p.getX(), -p.getY());
                // The inverse of t3 puts the callout point into layout coordinates, where the box
                // pointer is drawn.
                AffineTransform t4 = t3.createInverse();
                // The callout position.
                Point2D.Double cp2 = null;
                if (style == STYLE_CALLOUT) {
                    cp2 = new Point2D.Double(tlo.calloutX, tlo.calloutY);
                    t4.transform(cp2, cp2);
                }
                // Do we have collision?
                double position_y = height * 0.25;
                // A box that collides is left undrawn. The check-in graphics use t1, without the
                // device transform.
                if (collisionDetection != 0) {
                    CollisionDetection cd = ts.collisionDetection;
                    synchronized (cd) {
                        ViewGraphics g2 = cd.getCheckinGraphics();
                        g2.setTransform(t1);
                        TextLayoutBox.render(geometry, position_y, g2, 0.0, 0.0, CollisionDetection.COLOR,
                                null, 0.0, cp2, false, null, (rbox != 0),
                                vd, 0, null);
                        if (cd.hasCollision(g2)) {
                            g.setTransform(t2);
                            if (vd.is3D()) {
                                graphics.releaseFlatGraphics(g);
                            }
                            break renderText;
                        }
                    }
                }
                // Render shadow.
                if (shadowVisibility != 0) {
                    int shadowType = (ts.shadow.typeModifier == null)
                        ? ShadowParameters._TYPE.getDefaultInt()
                        : ts.shadow.typeModifier.getRenderIntValue(ro, r);
                    double shadowDirection = (ts.shadow.directionModifier == null)
                        ? ShadowParameters._DIRECTION.getDefaultDouble()
                        : ts.shadow.directionModifier.getRenderDoubleValue(ro, r);
                    double shadowDistance = (ts.shadow.distanceModifier == null)
                        ? ShadowParameters._DISTANCE.getRenderDefaultDouble(rm)
                        : ts.shadow.distanceModifier.getRenderDoubleValue(ro, r);
                    double z2 = TextStyle.getSystemToRenderScale2(vd);
                    shadowDistance *= z2;
                    // The direction is negated into offsets. For example, distance 4 at direction
                    // 0 gives (4, 0), and at PI/2 gives (0, -4). Any non-zero shadow type drops
                    // the offset entirely.
                    double shadowdx = shadowDistance * Math.cos(-shadowDirection);
                    double shadowdy = shadowDistance * Math.sin(-shadowDirection);
                    if (shadowType != 0) {
                        shadowdx = 0.0;
                        shadowdy = 0.0;
                    }
                    Color shadowColor = (ts.shadow.colorModifier == null)
                        ? ShadowParameters._COLOR.getDefaultColor()
                        : ts.shadow.colorModifier.getRenderColorValue(ro, r);
                    int shadowBlurIterations = (ts.shadow.blurIterationsModifier == null)
                        ? ShadowParameters._BLUR_ITERATIONS.getDefaultInt()
                        : ts.shadow.blurIterationsModifier.getRenderIntValue(ro, r);
                    double shadowTransparency = (ts.shadow.transparencyModifier == null)
                        ? ShadowParameters._TRANSPARENCY.getDefaultDouble()
                        : ts.shadow.transparencyModifier.getRenderDoubleValue(ro, r);
                    if (shadowTransparency < 0.0) {
                        shadowTransparency = 0.0;
                    } else if (shadowTransparency > 1.0) {
                        shadowTransparency = 1.0;
                    }
                    HashMap<String,Object> shparam = ShadowParameters.getShadowParameters(ro, r, ts.shadow);
                    // The shadow transparency is set only for the shadow pass. The previous
                    // composite is restored afterwards, when one is returned.
                    Composite x = r.getBasicStyle().setComposite(ro, r, g, shadowTransparency);
                    TextLayoutBox.render(geometry, position_y, g, shadowdx,
                    shadowdy, cfill, cline, 0.5, cp2, true, shadowColor, (rbox != 0),
                            vd, shadowBlurIterations, shparam);
                    if (x != null) {
                        g.setComposite(x);
                    }
                }
                // Render.
                TextLayoutBox.render(geometry, position_y, g, 0.0, 0.0, cfill,
                        cline, 0.5, cp2, false, null, (rbox != 0),
                        vd, 0, null);
            }
            // Check for collision of the plain text.
            if ((style == STYLE_NORMAL) && (collisionDetection != 0)) {
                CollisionDetection cd = ts.collisionDetection;
                synchronized (cd) {
                    ViewGraphics g2 = cd.getCheckinGraphics();
                    g2.setTransform(t1);
                    if (tlo.curved) {
                        drawTextOnPath(ro, vd, g2, text[0], font.deriveFont((float) height), 1, 0.0, 0.0, null,false,0,null);
                    } else {
                        geometry.render(g2, 0.0, 0.0, vd, unscaled, null, false, 0, null);
                    }
                    if (cd.hasCollision(g2)) {
                        g.setTransform(t2);
                        if (vd.is3D()) {
                            graphics.releaseFlatGraphics(g);
                        }
                        break renderText;
                    }
                }
            }
            // Render shadow.
            if ((style == STYLE_NORMAL) && (shadowVisibility != 0)) {
                int shadowType = (ts.shadow.typeModifier == null)
                    ? ShadowParameters._TYPE.getDefaultInt()
                    : ts.shadow.typeModifier.getRenderIntValue(ro, r);
                double shadowDirection = (ts.shadow.directionModifier == null)
                    ? ShadowParameters._DIRECTION.getDefaultDouble()
                    : ts.shadow.directionModifier.getRenderDoubleValue(ro, r);
                double shadowDistance = (ts.shadow.distanceModifier == null)
                    ? ShadowParameters._DISTANCE.getRenderDefaultDouble(rm)
                    : ts.shadow.distanceModifier.getRenderDoubleValue(ro, r);
                double z2 = TextStyle.getSystemToRenderScale2(vd);
                shadowDistance *= z2;
                double shadowdx = shadowDistance * Math.cos(-shadowDirection);
                double shadowdy = shadowDistance * Math.sin(-shadowDirection);
                if (shadowType != 0) {
                    shadowdx = 0.0;
                    shadowdy = 0.0;
                }
                Color shadowColor = (ts.shadow.colorModifier == null)
                    ? ShadowParameters._COLOR.getDefaultColor()
                    : ts.shadow.colorModifier.getRenderColorValue(ro, r);
                int shadowBlurIterations = (ts.shadow.blurIterationsModifier == null)
                    ? ShadowParameters._BLUR_ITERATIONS.getDefaultInt()
                    : ts.shadow.blurIterationsModifier.getRenderIntValue(ro, r);
                double shadowTransparency = (ts.shadow.transparencyModifier == null)
                    ? ShadowParameters._TRANSPARENCY.getDefaultDouble()
                    : ts.shadow.transparencyModifier.getRenderDoubleValue(ro, r);
                if (shadowTransparency < 0.0) {
                    shadowTransparency = 0.0;
                } else if (shadowTransparency > 1.0) {
                    shadowTransparency = 1.0;
                }
                HashMap<String,Object> shparam = ShadowParameters.getShadowParameters(ro, r, ts.shadow);
                Composite x = r.getBasicStyle().setComposite(ro, r, g, shadowTransparency);
                // The shadow color must be set before the blurred draw, because the text color is
                // applied only afterwards.
                g.setColor(shadowColor);
                if (tlo.curved) {
                    drawTextOnPath(ro, vd, g, text[0], font.deriveFont((float) height), 1,shadowdx,shadowdy,null,true,shadowBlurIterations,shparam);
                } else {
                    geometry.render(g, shadowdx, shadowdy, vd, unscaled, null,true,shadowBlurIterations,shparam);
                }
                if (x != null) {
                    g.setComposite(x);
                }
            }
            // Render the text with an optional glow.
            g.setColor(rm.filterColor( (ts.colorModifier == null)
                ? _COLOR.getDefaultColor()
                : ts.colorModifier.getRenderColorValue(ro, r)));
            Color glowColor = null;

            int glow = (ts.glowVisibilityModifier == null)
                ? _GLOW_VISIBILITY.getDefaultInt()
                : ts.glowVisibilityModifier.getRenderIntValue(ro, r);
            if (glow != 0) {
                glowColor = (ts.glowColorModifier == null)
                    ? _GLOW_COLOR.getDefaultColor()
                    : ts.glowColorModifier.getRenderColorValue(ro, r);
                glowColor = rm.filterColor(glowColor);
                double glowTransparency = (ts.glowTransparencyModifier == null)
                    ? _GLOW_TRANSPARENCY.getDefaultDouble()
                    : ts.glowTransparencyModifier.getRenderDoubleValue(ro, r);
                if (glowTransparency < 0.0) {
                    glowTransparency = 0.0;
                } else if (glowTransparency > 1.0) {
                    glowTransparency = 1.0;
                }
                // The glow alpha comes from its transparency. For example, 0.5 gives 127.
                glowColor = Colors.fromRGBA(
                    glowColor.getRed(),
                    glowColor.getGreen(),
                    glowColor.getBlue(),
                    (int) (glowTransparency * 255.0));
            }
            // Render curved text or normal text.
            if (tlo.curved) {
                    drawTextOnPath(ro, vd, g, text[0], font.deriveFont((float) height), 1,0.0,0.0,glowColor,false,0,null);
            } else {
                // Render the text with the normal pen.
                geometry.render(g, 0.0, 0.0, vd, unscaled, glowColor, false, 0, null);
            }
            g.setTransform(t2);
            // The flat graphics requested for 3D are handed back.
            if (vd.is3D()) {
                graphics.releaseFlatGraphics(g);
            }
        }
        if (cp != null) {
            graphics.setComposite(cp);
        }
    }

    /**
     * Does this style overlap an object?
     * @param ro The object to render.
     * @param r The renderer.
     * @param vp (Optional) label position. If null, the centroid position is
     * used.
     * @param boundingPath The bounding path.
     * @param target The bounds.
     * @return True if the text overlaps.
     * @throws Exception on error.
     */
    public final boolean hasRenderOverlap(
        final RenderObject ro,
        final Renderer r,
        final Coordinate vp,
        final SPath boundingPath,
        final SpatialBounds target) throws Exception {
        RenderManager rm = ro.getRenderManager();
        ViewDefinition vd = rm.getViewDefinition();
        // 3D views never report an overlap.
        if (vd.is3D()) {
            return false;
        }
        // This is a cheap reject using the cached render bounds at the inverse view scale, before
        // any layout work.
        double z = rm.getViewDefinition().getInverseScale();
        RenderBounds rbo = ro.getRenderBounds();
        if (rbo != null) {
            if (!rbo.hasOverlap(z, target.getMin2D(), target.getMax2D())) {
                return false;
            }
        }
        // Label enabled?
        TextStyleState ts = this.getTextStyleState(rm);
        double transparency = getTransparency(ro, r, ts);
        if (transparency == 0.0) {
            return false;
        }
        // Make the label.
        TextLayoutObject tlo = this.createLayoutObject(ro, r, vp, ts);
        if (tlo == null) {
            return false;
        }
        // Get the lines.
        String[] text = TextLayoutLine.splitLines(tlo.text);
        // Missing text becomes a single empty line so the layout always receives at least one
        // line.
        if (text == null || text.length == 0) {
            text = new String[]{""};
        }
        // Render the lines with style.
        Font font = createFont(ro, r, ts);
        FontRenderContext frc = new FontRenderContext(null, false, true);
        double linespaceFactor = (ts.linespaceFactorModifier == null)
            ? _LINESPACE_FACTOR.getDefaultDouble()
            : ts.linespaceFactorModifier.getRenderDoubleValue(ro, r);
        double width = getFontSize(ro, r, ts);
        if (width <= 0.0) {
            return false;
        }
        double height = width * tlo.stretchY;
        width *= tlo.stretchX;
        boolean unscaled = (ts.fontSizeModifier == null)
            ? _FONT_SIZE.isUnscaled()
            : ts.fontSizeModifier.isUnscaled();
        String alignement = (ts.horizontalAlignmentModifier == null)
            ? _HORIZONTAL_ALIGNMENT.getDefaultString()
            : ts.horizontalAlignmentModifier.getRenderStringValue(ro, r);
        double imageThumbnailScale = (ts.imageThumbnailScaleModifier == null)
            ? _IMAGE_THUMBNAIL_SCALE.getDefaultDouble()
            : ts.imageThumbnailScaleModifier.getRenderDoubleValue(ro, r);
        vd = rm.getViewDefinition();
        vd.getWorkSet();
        TextLayoutLineList geometry = new TextLayoutLineList(text, tlo.textValue, font, frc, linespaceFactor, width, height, alignement, vd, unscaled,imageThumbnailScale);
        // The hotspot offset.
        Coord2dDouble p = this.getHotspotOffset(ro, r, geometry.getWidth(), geometry.getHeight(), ts);
        // The style.
        int style = (ts.styleModifier == null)
            ? _STYLE.getDefaultInt()
            : ts.styleModifier.getRenderIntValue(ro, r);
        // Make the transform from world coordinates to rendering
        // coordinates.
        Point2D.Double c = new Point2D.Double(tlo.x, tlo.y);
        AffineTransform dt = getSystemToRenderTransform2(vd);
        dt.transform(c, c);
        // Make the transform.
        // Get the transform from the view coordinate system.
        AffineTransform t0 = Transforms.copy(getRenderToSystemTransform2(vd));
        // Change the transform to a useful point.
        t0.translate(c.x, c.y);
        // Change the transform to def the drawing of the object.
        double angle = tlo.orientation + vd.getOrientation();
        t0.rotate(-angle);
        // Rotate about hotspot.
        t0.translate(-p.getX(), -p.getY());
        // The callout position.
        Point2D.Double cp = null;
        // The callout point is mapped into layout coordinates so the pointer becomes part of the
        // shape.
        if (style == STYLE_CALLOUT) {
            AffineTransform t1 = t0.createInverse();
            cp = new Point2D.Double(tlo.calloutX, tlo.calloutY);
            t1.transform(cp, cp);
        }
        // Make the shape.
        SPath sp = TextLayoutBox.createPath(geometry, height * 0.25, 0.0, 0.0, cp, false);
        if (sp == null) {
            return false;
        }
        sp.transformAffine(t0);
        SpatialBounds bounds = sp.addBounds(new SpatialBounds());
        if (!bounds.isValid()) {
            return false;
        }
        // The bounding boxes are compared first. A bounding path, when given, then decides
        // exactly.
        if (!target.hasOverlap2D(bounds)) {
            return false;
        }
        if (boundingPath != null) {
            if (Areas.overlap(sp, boundingPath) != null) {
                return true;
            } else {
                return false;
            }
        }
        // A shape fully inside the target overlaps without an area test. Otherwise the area is
        // tested against the target rectangle.
        if (target.containsBox2D(bounds)) {
            return true;
        }
        OBounds2D b21 = OBounds2D.fromBounds(target);
        if (Areas.overlap(sp, b21, true)) {
            return true;
        } else {
            return false;
        }
    }
}
