package com.torvibex.orbitx.pointcloud.datatype.render;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.restriction.ViewLayerRestriction;
import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.ValueRange;
import com.torvibex.orbit.core.render.renderer.BulkRenderer;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.render.style.BasicStyle;
import com.torvibex.orbit.core.render.style.BasicStyleState;
import com.torvibex.orbit.core.render.style.ImageStyle;
import com.torvibex.orbit.core.render.style.RenderStyle;
import com.torvibex.orbit.core.render.style.RenderStyleProperties;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClass;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudViewRenderer;
import com.torvibex.orbitx.pointcloud.model.PointCloudAttributeParameters;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.gradient.ColorPosition;
import com.torvibex.tool.image.operation.ThematicColorOperation;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The PointCloudStyle class defines a modifiable style for rendering pointclouds.
 */
public final class PointCloudStyle implements BulkRenderer, RenderStyle {
    // Common parameters
    public static final String VISIBILITY = "Visibility";
    /**
     * These names are joined to a prefix such as "PointCloud." to form modifier names. Changing a
     * value stops existing modifier sets from matching it.
     */
    public static final String TRANSPARENCY = "Transparency";
    public static final String COLOR_TYPE = "ColorType";
    public static final String COLOR1 = "Color1";
    public static final String COLOR2 = "Color2";
    public static final String COLOR_GRADIENT = "ColorGradient";
    public static final String COLOR_FIXED_RANGE = "ColorFixedRange";
    public static final String COLOR_FIXED_OFFSET = "ColorFixedOffset";
    public static final String COLOR_GLOBAL_RANGE = "ColorGlobalRange";
    public static final String COLOR_INTENSITY_MODULATION = "ColorIntensityModulation";
    public static final String COLOR_DISTANCE_MODULATION = "ColorDistanceModulation";
    public static final String COLOR_GAMMA = "ColorGamma";
    public static final String PIXEL_SIZE = "PixelSize";
    public static final String CLIP_DISTANCE = "ClipDistance";
    public static final String THINNING = "Thinning";
    public static final String FILLING = "Filling";
    public static final String SELECTION_ATTRIBUTE = "SelectionAttribute";
    public static final String SELECTION_METHOD = "SelectionMethod";
    public static final String SELECTION_OUTSIDE_METHOD = "SelectionOutsideMethod";
    public static final String SELECTION_COLOR = "SelectionColor";
    public static final String SELECTION_OUTSIDE_COLOR = "SelectionOutsideColor";
    public static final String GLOBAL_HEIGHT_MIN = "GlobalHeightMin";
    public static final String GLOBAL_HEIGHT_MAX = "GlobalHeightMax";
    public static final String GLOBAL_HEIGHT_RANGE = "GlobalHeightRange";
    public static final String GLOBAL_INTENSITY_MIN = "GlobalIntensityMin";
    public static final String GLOBAL_INTENSITY_MAX = "GlobalIntensityMax";
    public static final String GLOBAL_INTENSITY_RANGE = "GlobalIntensityRange";
    public static final String CLEARANCE_ATTRIBUTE = "ClearanceAttribute";
    public static final String RUTTING_ATTRIBUTE = "RuttingAttribute";
    public static final String COLOR_BY = "ColorBy";
    public static final String CLASSIFICATION = "Classification";
    // Values
    public static final String COLOR_TYPE_FIXED = "Fixed";
    /**
     * Color type values are matched case-insensitively and mapped to 0..5 in createParameters and
     * back in addModifiers.
     */
    public static final String COLOR_TYPE_COLOR = "Color";
    public static final String COLOR_TYPE_INTENSITY = "Intensity";
    public static final String COLOR_TYPE_HEIGHT = "Height";
    public static final String COLOR_TYPE_DISTANCE = "Distance";
    public static final String COLOR_TYPE_CLASSIFICATION = "Classification";
    // The default color 1
    public static final Color DEFAULT_COLOR1 = Color.YELLOW;
    // The default color 2
    public static final Color DEFAULT_COLOR2 = Color.RED;
    // Parameter descriptions
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createValueList(
            VISIBILITY, "The visibility of the points (0=invisible,1=visible)", 1,
            ParameterContentType.VISIBILITY, 1, new Integer[]{0, 1});
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTypedMinMax(
            TRANSPARENCY, "The transparency of the points (0.0=invisible,1.0=non-transparent)", 2,
            ParameterContentType.TRANSPARENCY, 0.0, "ABSOLUTE", null, 0.0, 1.0);
    public static final ParameterDescription _COLOR_TYPE = ParameterDescription.create(
            COLOR_TYPE, "The type of coloring", 3, ParameterContentType.STRING_CHOICE, COLOR_TYPE_FIXED);
    public static final ParameterDescription _COLOR1 = ParameterDescription.create(
            COLOR1, "The first color", 4, ParameterContentType.COLOR, Color.YELLOW);
    public static final ParameterDescription _COLOR2 = ParameterDescription.create(
            COLOR2, "The second color", 4, ParameterContentType.COLOR, Color.RED);
    public static final ParameterDescription _COLOR_GRADIENT = ParameterDescription.create(
            COLOR_GRADIENT, "The name of the color gradient", 3, ParameterContentType.GRADIENT_NAME, null);
    public static final ParameterDescription _COLOR_FIXED_RANGE = ParameterDescription.createTyped(
            COLOR_FIXED_RANGE, "The size of the fixed range for coloring", 2,
            ParameterContentType.SIZE, 0.0, "ABSOLUTE", "METER");
    public static final ParameterDescription _COLOR_FIXED_OFFSET = ParameterDescription.createTyped(
            COLOR_FIXED_OFFSET, "The offset of the fixed range for coloring", 2,
            ParameterContentType.FACTOR, 0.0, "ABSOLUTE", "SYSTEM");
    public static final ParameterDescription _COLOR_GLOBAL_RANGE = ParameterDescription.createValueList(
            COLOR_GLOBAL_RANGE, "Use a global range for coloring", 1, ParameterContentType.BOOLEAN,
            0, new Integer[]{0, 1});
    public static final ParameterDescription _COLOR_INTENSITY_MODULATION = ParameterDescription.createValueList(
            COLOR_INTENSITY_MODULATION, "Does point intensity modulates the color", 1, ParameterContentType.BOOLEAN,
            0, new Integer[]{0, 1});
    public static final ParameterDescription _COLOR_DISTANCE_MODULATION = ParameterDescription.createValueList(
            COLOR_DISTANCE_MODULATION, "Does point distance modulates the color", 1, ParameterContentType.BOOLEAN,
            0, new Integer[]{0, 1});
    public static final ParameterDescription _COLOR_GAMMA = ParameterDescription.createTyped(
            COLOR_GAMMA, "The gamma factor of the point colors", 2, ParameterContentType.FACTOR,
            1.0, "ABSOLUTE", null);
    public static final ParameterDescription _PIXEL_SIZE = ParameterDescription.createValueList(
            PIXEL_SIZE, "The pixelsize of the points", 1, ParameterContentType.INTEGER_CHOICE, 1,
            new Integer[]{1, 2, 3, 4, 5});
    public static final ParameterDescription _CLIP_DISTANCE = ParameterDescription.createTyped(
            CLIP_DISTANCE, "The clip distance of the points", 2,
            ParameterContentType.SIZE, 0.0, "ABSOLUTE", "METER");
    public static final ParameterDescription _THINNING = ParameterDescription.createValueList(
            THINNING, "The thinning of the points", 1, ParameterContentType.INTEGER_CHOICE, 0,
            new Integer[]{0, 1});
    public static final ParameterDescription _FILLING = ParameterDescription.createValueList(
            FILLING, "The filling of the rendering", 1, ParameterContentType.BOOLEAN, 0,
            new Integer[]{0, 1});

    public static final ParameterDescription _SELECTION_ATTRIBUTE = ParameterDescription.create(
            SELECTION_ATTRIBUTE, "The name of the attribute that defined the selection", 3,
            ParameterContentType.STRING, null);
    public static final ParameterDescription _SELECTION_METHOD = ParameterDescription.create(
            SELECTION_METHOD, "The selection method", 3,
            ParameterContentType.STRING, null);
    public static final ParameterDescription _SELECTION_OUTSIDE_METHOD = ParameterDescription.create(
            SELECTION_OUTSIDE_METHOD, "The outside-selection method", 3,
            ParameterContentType.STRING, null);
    public static final ParameterDescription _SELECTION_COLOR = ParameterDescription.create(
            SELECTION_COLOR, "The selection color", 3,
            ParameterContentType.STRING, null);
    public static final ParameterDescription _SELECTION_OUTSIDE_COLOR = ParameterDescription.create(
            SELECTION_OUTSIDE_COLOR, "The outside-selection color", 3,
            ParameterContentType.STRING, null);
    public static final ParameterDescription _GLOBAL_HEIGHT_MIN = ParameterDescription.createTyped(
            GLOBAL_HEIGHT_MIN, "The minimum global height", 2, ParameterContentType.OFFSET, 0.0,
            "ABSOLUTE", "METER");
    public static final ParameterDescription _GLOBAL_HEIGHT_MAX = ParameterDescription.createTyped(
            GLOBAL_HEIGHT_MAX, "The maximum global height", 2, ParameterContentType.OFFSET, 0.0,
            "ABSOLUTE", "METER");
    public static final ParameterDescription _GLOBAL_HEIGHT_RANGE = ParameterDescription.createValueList(
            GLOBAL_HEIGHT_RANGE, "Has a global height range been set", 1, ParameterContentType.INTEGER_CHOICE,
            0, new Integer[]{0, 1});
    public static final ParameterDescription _GLOBAL_INTENSITY_MIN = ParameterDescription.createTyped(
            GLOBAL_INTENSITY_MIN, "The minimum global intensity", 2, ParameterContentType.OFFSET, 0.0,
            "ABSOLUTE", "SYSTEM");
    public static final ParameterDescription _GLOBAL_INTENSITY_MAX = ParameterDescription.createTyped(
            GLOBAL_INTENSITY_MAX, "The maximum global intensity", 2, ParameterContentType.OFFSET, 0.0,
            "ABSOLUTE", "SYSTEM");
    public static final ParameterDescription _GLOBAL_INTENSITY_RANGE = ParameterDescription.createValueList(
            GLOBAL_INTENSITY_RANGE, "Has a global intensity range been set", 1, ParameterContentType.BOOLEAN,
            0, new Integer[]{0, 1});
    public static final ParameterDescription _CLEARANCE_ATTRIBUTE = ParameterDescription.create(
            CLEARANCE_ATTRIBUTE, "The name of the attribute that defines the clearance", 3,
            ParameterContentType.STRING, null);
    public static final ParameterDescription _RUTTING_ATTRIBUTE = ParameterDescription.create(
            RUTTING_ATTRIBUTE, "The name of the attribute that defines the rutting", 3,
            ParameterContentType.STRING, null);
    public static final ParameterDescription _COLOR_BY = ParameterDescription.create(
            COLOR_BY, "The name of the attribute that defined the color-by theme", 4,
            ParameterContentType.COLOR, Color.GREEN);
    public static final ParameterDescription _CLASSIFICATION = ParameterDescription.create(
            CLASSIFICATION, "The name of the attribute that defines the classification", 3,
            ParameterContentType.STRING, null);

    /**
     * This constructor creates an empty PointCloudStyle
     */
    public PointCloudStyle() {
    }


    //----------------------------------------------------------"
    // RenderStyle-Interface implementation"
    //----------------------------------------------------------"
    /**
     * Get the name of the style.
     * @return The name of the style.
     */
    public String getStyleName() {
        return "PointCloudStyle";
    }

    
    //----------------------------------------------------------"
    // Renderer-Interface implementation"
    //----------------------------------------------------------"
    /**
     * Add the parameter descriptions to the given parametermanager.
     * The name for the parameter is created by adding the given prefix.
     * @param params The parametermanager.
     * @param prefix The prefix to add to the parameter names.
     */
    public void addParameterDescriptions(ParameterManager params, String prefix) {
        // Add the parameter descriptions of the point cloud
        addParameterDescriptions2(params, prefix, true, true, true);
    }

    /**
     * Add the parameter descriptions of the point cloud to the given parameter manager.
     * @param params The parameter manager.
     * @param prefix The prefix for parameter name.
     * @param node Not used.
     * @param nodeParams Add the point cloud parameters or not.
     * @param rendererParams Not used.
     */
    public void addParameterDescriptions2(ParameterManager params, String prefix, 
                                          boolean node, boolean nodeParams, boolean rendererParams) {
        // Setup the point cloud parameters
        if (nodeParams) {
            // Every description is registered under prefix + name. _COLOR_BY and _CLASSIFICATION
            // are not added here; createParameters only finds them by name. With nodeParams false
            // nothing is registered.
            params.add(_VISIBILITY.addPrefix(prefix));
            params.add(_TRANSPARENCY.addPrefix(prefix));
            params.add(_COLOR_TYPE.addPrefix(prefix));
            params.add(_COLOR1.addPrefix(prefix));
            params.add(_COLOR2.addPrefix(prefix));
            params.add(_COLOR_GRADIENT.addPrefix(prefix));
            params.add(_COLOR_FIXED_RANGE.addPrefix(prefix));
            params.add(_COLOR_FIXED_OFFSET.addPrefix(prefix));
            params.add(_COLOR_GLOBAL_RANGE.addPrefix(prefix));
            params.add(_COLOR_INTENSITY_MODULATION.addPrefix(prefix));
            params.add(_COLOR_DISTANCE_MODULATION.addPrefix(prefix));
            params.add(_COLOR_GAMMA.addPrefix(prefix));
            params.add(_PIXEL_SIZE.addPrefix(prefix));
            params.add(_CLIP_DISTANCE.addPrefix(prefix));
            params.add(_THINNING.addPrefix(prefix));
            params.add(_FILLING.addPrefix(prefix));
            params.add(_SELECTION_ATTRIBUTE.addPrefix(prefix));
            params.add(_SELECTION_METHOD.addPrefix(prefix));
            params.add(_SELECTION_OUTSIDE_METHOD.addPrefix(prefix));
            params.add(_SELECTION_COLOR.addPrefix(prefix));
            params.add(_SELECTION_OUTSIDE_COLOR.addPrefix(prefix));
            params.add(_GLOBAL_HEIGHT_MIN.addPrefix(prefix));
            params.add(_GLOBAL_HEIGHT_MAX.addPrefix(prefix));
            params.add(_GLOBAL_HEIGHT_RANGE.addPrefix(prefix));
            params.add(_GLOBAL_INTENSITY_MIN.addPrefix(prefix));
            params.add(_GLOBAL_INTENSITY_MAX.addPrefix(prefix));
            params.add(_GLOBAL_INTENSITY_RANGE.addPrefix(prefix));
            params.add(_CLEARANCE_ATTRIBUTE.addPrefix(prefix));
            params.add(_RUTTING_ATTRIBUTE.addPrefix(prefix));
        }
    }

    /**
     * Use this method to setup the highlight parameters of the point cloud layer.
     * @param params The parameter manager.
     * @param prefix The prefix for parameter name.
     * @param modifierSet The modifier set.
     * @param color The highlight color.
     * @param transparency The transparency.
     * @param node Add a visibility modifier or not.
     */
    public void setHighlightModifiers(ParameterManager params, String prefix,
                                     ModifierSet modifierSet,
                                     Color color, double transparency, boolean node) {
        // The visibility modifier is added only for nodes. Otherwise the layer's own visibility
        // applies.
        if (node) {
            modifierSet.add(Modifier.createIntModifier(params, prefix + VISIBILITY, 1));
        }
        // The highlight forces full transparency value 1.0 and Fixed coloring, so that COLOR1,
        // which holds the highlight color, is drawn whatever coloring the layer uses.
        modifierSet.add(Modifier.createDoubleModifier(params, prefix + TRANSPARENCY,
                "ABSOLUTE", null, 1.0));
        modifierSet.add(Modifier.createStringModifier(params, prefix + COLOR_TYPE, COLOR_TYPE_FIXED));
        modifierSet.add(Modifier.createColorModifier(params, prefix + COLOR1, color));
    }

    /**
     * Get the state of the PointCloudStyle.
     * @param manager The manager.
     * @return The render state.
     */
    private PointCloudStyleState getOrCreateRenderState(RenderManager manager) {
        // Get or create the renderstate
        PointCloudStyleState state = (PointCloudStyleState) manager.getRenderState(this);
        // The state is created once per render manager and stored under this style, so later calls
        // with the same manager share it.
        if (state == null) {
            state = new PointCloudStyleState();
            manager.setRenderState(this, state);
        }
        return state;
    }

    /**
     * Reset the modifiers of the PointCloudStyle.
     * @param manager The manager.
     */
    public void resetModifiers(RenderManager manager) {
        PointCloudStyleState s = getOrCreateRenderState(manager);
        // Only these sixteen fields live in the render state. Selection, classification, color-by,
        // global ranges and attribute parameters are read directly from the modifier sets in
        // createParameters.
        s.visibilityModifier = s.transparencyModifier = s.colorTypeModifier = s.color1Modifier = s.color2Modifier
                = s.colorGradientModifier = s.colorFixedRangeModifier = s.colorGlobalRangeModifier
                = s.colorIntensityModulationModifier = s.colorGammaModifier = s.pixelSizeModifier
                = s.clipDistanceModifier = s.thinningModifier = s.fillingModifier = s.colorFixedOffsetModifier
                = s.colorDistanceModulationModifier = null;
    }

    /**
     * Prepare the resetted modifiers of the PointCloudStyle for the next set of modifiers.
     * @param manager The render manager.
     * @param renderer The renderer.
     * @param name The name.
     * @param modifiers The modifierset.
     */
    public void prepareForModifierSet(RenderManager manager, Renderer renderer, String name, ModifierSet modifiers) {
        PointCloudStyleState s = getOrCreateRenderState(manager);
        s.prepareForModifierSet(name, modifiers, renderer.getParameterManager());
    }

    /**
     * Adds the extent for the POINT in the start state.
     * @param manager The rendermanager.
     * @param renderer The renderer.
     * @param extent The extent.
     */
    public void addRenderExtent(RenderManager manager, Renderer renderer, RenderExtent extent) {
        // Check if BasicStyle is invisible
        BasicStyleState bs = renderer.getBasicStyle().getState(manager);
        // The BasicStyle visibility is checked before the point cloud's own. If either says
        // invisible, no extent is added. A missing modifier means the description default decides.
        boolean invisible = bs.visibilityModifier == null ? BasicStyle._VISIBILITY.getDefaultInt() == 0 : bs.visibilityModifier.isBooleanFalse();
        // Check invisibility
        if (invisible)
            return;
        // Check if invisible
        PointCloudStyleState s = getOrCreateRenderState(manager);
        // The _VISIBILITY default is 1, so the point cloud counts as visible unless a modifier
        // says false.
        invisible = s.visibilityModifier == null ? _VISIBILITY.getDefaultInt() == 0 : s.visibilityModifier.isBooleanFalse();
        // Check invisibility
        if (invisible)
            return;
        // Add half the pixel size (in points) to the renderextent
        double pixelSize = Modifier.toStandardUnit(s.pixelSizeModifier == null ? _PIXEL_SIZE.getDefaultInt() : (Integer) s.pixelSizeModifier.getDefaultPValue(_PIXEL_SIZE), "POINT");
        // A point drawn N points wide reaches N/2 past its centre on each side. Example: pixel
        // size 3 widens the extent by 1.5 points. The size falls back to the description default
        // of 1 when no modifier is set.
        extent.addUnscaledExtent(0.5 * pixelSize);
    }

    /**
     * Get the number of child styles.
     * @return The number of child styles.
     */
    public int getChildStyleCount() {
        return 0;
    }

    /**
     * Get the specified child style.
     * @param index The index of the child style.
     * @return The child style.
     */
    public RenderStyle getChildStyle(int index) {
        // There are zero child styles, so every index throws.
        throw new RuntimeException("PointCloudStyle : The pointcloud style has no child styles");
    }

    /**
     * Get the child parameter prefix.
     * @param index The index of the child style.
     * @return The parameter prefix.
     */
    public String getChildStyleParameterNamePrefix(int index) {
        // There are zero child styles, so every index throws.
        throw new RuntimeException("PointCloudStyle : The pointcloud style has no child styles");
    }

    /**
     * Get the properties.
     * @return The properties.
     */
    public RenderStyleProperties getProperties() {
        return null;
    }

    /**
     * Set the properties.
     * @param properties The properties.
     */
    public void setProperties(RenderStyleProperties properties) {
        // Only null is accepted, to match getProperties returning null. Any other value throws.
        if (properties != null)
            throw new RuntimeException("PointCloudStyle : This style has no properties");
    }

    /**
     * Render a model into the displaybuffer, using the parameters from the given
     * modifierSet and the modifiers of the legendSetup.
     * @param renderManager The render manager.
     * @param dataSet The dataset.
     * @param modelDef The model definition.
     * @param zModel The z model.
     * @param displayBuffer The display buffer.
     * @param legendSetup The legend setup.
     * @param modifierSet The modifier set.
     * @param layer The layer.
     * @throws Exception Unable to render model.
     */
    public void renderModel(RenderManager renderManager, DataSet dataSet, ModelDefinition modelDef, ZModel zModel,
                            DisplayBuffer displayBuffer, LegendSetup legendSetup, ModifierSet modifierSet,
                            Layer layer) throws Exception {
        // Get the parameters to render the point cloud
        PointCloudLayer.RenderParameters params = createParameters(modifierSet, legendSetup.getModifierSet(), "PointCloud.");
        // Render the point cloud
        boolean use3D = !renderManager.getViewDefinition().is2D();
        // The restriction carries the layer and legend modifier sets. The selection, clearance,
        // rutting and color-by parameters are later read from it.
        ViewLayerRestriction viewLayerRestriction = new ViewLayerRestriction(renderManager.getViewDefinition(), layer, zModel, legendSetup, modifierSet);
        PointCloudViewRenderer.render(renderManager, renderManager.getViewDefinition(), displayBuffer, null, dataSet, params, use3D, viewLayerRestriction);
    }

    /**
     * Render a model into the viewgraphics, using the parameters from the given
     * modifierSet and the modifiers of the legendSetup.
     * @param renderManager The render manager.
     * @param dataSet The dataset.
     * @param modelDef The model definition.
     * @param zModel The z model.
     * @param viewGraphics The view graphics.
     * @param legendSetup The legend setup.
     * @param modifierSet The modifier set.
     * @param layer The layer.
     * @throws Exception Unable to render model.
     */
    public void renderModel(RenderManager renderManager, DataSet dataSet, ModelDefinition modelDef, ZModel zModel,
                            ViewGraphics viewGraphics, LegendSetup legendSetup, ModifierSet modifierSet,
                            Layer layer) throws Exception {
        // Check if a viewbuffer has been set
        if (viewGraphics.getViewBuffer() != null) {
            // With a view buffer, the buffer is wrapped in a mono display buffer and the
            // display-buffer overload does the rendering.
            renderModel(renderManager, dataSet, modelDef, zModel, new DisplayBufferMono(viewGraphics.getViewBuffer()), legendSetup, modifierSet, layer);
        } else if (viewGraphics.getViewImage() != null) {
            // Get the image
            BufferedImage image = viewGraphics.getViewImage();
            // Convert the view definition of the render manager to view3D
            ViewDefinition viewNormal = renderManager.getViewDefinition();
            // The 3D copy of the view is used only for the artificial display buffer. The renderer
            // still receives the manager's original view definition and draws into the image.
            ViewDefinition view = ViewDefinition.toView3D(viewNormal);
            // Create a display buffer (with artificial view definition)
            DisplayBuffer displayBufferMono = new DisplayBufferMono(new ViewBuffer(view, null, null, null, null));
            // Get the parameters to render the point cloud
            PointCloudLayer.RenderParameters params = createParameters(modifierSet, legendSetup.getModifierSet(), "PointCloud.");
            // Render the point cloud
            boolean use3D = !renderManager.getViewDefinition().is2D();
            ViewLayerRestriction viewLayerRestriction = new ViewLayerRestriction(renderManager.getViewDefinition(), layer, zModel, legendSetup, modifierSet);
            PointCloudViewRenderer.render(renderManager, renderManager.getViewDefinition(), displayBufferMono, image, dataSet, params, use3D, viewLayerRestriction);
        } else {
            // When the graphics have neither a buffer nor an image, nothing is rendered and only a
            // message is logged.
            Message.print("PointCloudStyle", "Unable to render pointcloud to view graphics type " + viewGraphics.getTypeDescription());
        }
    }
    
    //----------------------------------------------------------"
    // Static helper methods"
    //----------------------------------------------------------"
    /**
     * Helper method, find the value of a modifier parameter.
     * @param modifierSet1 The main modifier set.
     * @param modifierSet2 The alternative modifier set.
     * @param paramDesc The parameter description.
     * @param prefix The prefix.
     * @return The value.
     */
    private static Object findModifierValue(ModifierSet modifierSet1, ModifierSet modifierSet2, ParameterDescription paramDesc, String prefix) {
        Modifier m = null;
        if (modifierSet1 != null)
            m = modifierSet1.find(prefix + paramDesc.getName(), null);
        if (m == null && modifierSet2 != null)
            m = modifierSet2.find(prefix + paramDesc.getName(), null);
        // The first set wins: a modifier in modifierSet1 hides one with the same name in
        // modifierSet2. When neither set has the modifier, the description default is returned.
        // Callers pass the layer modifiers first and the legend modifiers second, so layer values
        // override the legend.
        return m == null ? paramDesc.getDefaultValue() : m.getDefaultPValue(paramDesc);
    }

    /**
     * Get the SelectionParameters from a set of modifiers.
     * @param modifierSet1 The first modifier set.
     * @param modifierSet2 The second modifier set.
     * @param prefix The prefix.
     * @return Selection parameters or null.
     */
    private static PointCloudSelectionParameters createSelectionParameters(ModifierSet modifierSet1, ModifierSet modifierSet2, String prefix) {
        // Get the values
        String selectionAttribute = (String) findModifierValue(modifierSet1, modifierSet2,
                _SELECTION_ATTRIBUTE, prefix);
        // A null or empty attribute name means there is no selection. The other four values are
        // read only when an attribute is present, and each of them may still be null, because
        // their defaults are null.
        if (selectionAttribute == null || selectionAttribute.length() == 0)
            return null;
        String selectionMethod = (String) findModifierValue(modifierSet1, modifierSet2,
                _SELECTION_METHOD, prefix);
        String selectionOutsideMethod = (String) findModifierValue(modifierSet1, modifierSet2,
                _SELECTION_OUTSIDE_METHOD, prefix);
        String selectionColor = (String) findModifierValue(modifierSet1, modifierSet2,
                _SELECTION_COLOR, prefix);
        String selectionOutsideColor = (String) findModifierValue(modifierSet1, modifierSet2,
                _SELECTION_OUTSIDE_COLOR, prefix);
        // Return the parameter object
        return new PointCloudSelectionParameters(selectionAttribute, selectionMethod, selectionOutsideMethod,
                selectionColor, selectionOutsideColor);
    }

    /**
     * Get the SelectionParameters from a restriction.
     * @param vlr The view layer restriction.
     * @return Selection parameters or null.
     */
    public static PointCloudSelectionParameters createSelection(ViewLayerRestriction vlr) {
        // Get or create the selection parameters from the modifier set and specified prefix
        return createSelectionParameters(vlr.getModifierSet(), vlr.getLegendSetup() == null ? null :
                vlr.getLegendSetup().getModifierSet(), "PointCloud.");
    }

    /**
     * Add the selection parameters to the supplied set of modifiers.
     * @param params The selection parameters.
     * @param modifiers The modifiers.
     * @param layerTransformationPath The layer transformationpath.
     */
    public static void addSelectionModifiers(PointCloudSelectionParameters params, ModifierSet modifiers,
                                             String layerTransformationPath) {
        // Add the selection parameters
        modifiers.add(Modifier.create(_SELECTION_ATTRIBUTE.addPrefix(layerTransformationPath),
                params.getAttributeName()));
        // These five modifiers use the same names that removeSelectionModifiers looks up, so both
        // must use the same layerTransformationPath.
        modifiers.add(Modifier.create(_SELECTION_METHOD.addPrefix(layerTransformationPath),
                params.getSelectionMethod()));
        modifiers.add(Modifier.create(_SELECTION_OUTSIDE_METHOD.addPrefix(layerTransformationPath),
                params.getOutsideMethod()));
        modifiers.add(Modifier.create(_SELECTION_COLOR.addPrefix(layerTransformationPath),
                params.getSelectionColor()));
        modifiers.add(Modifier.create(_SELECTION_OUTSIDE_COLOR.addPrefix(layerTransformationPath),
                params.getOutsideColor()));
    }
    
    /**
     * Remove the selection parameters from the supplied set of modifiers.
     * @param modifiers The modifiers.
     * @param layerTransformationPath The layer transformationpath.
     */
    public static void removeSelectionModifiers(ModifierSet modifiers, String layerTransformationPath) {
        // Remove the selection parameters
        modifiers.remove(modifiers.find(_SELECTION_ATTRIBUTE.addPrefix(layerTransformationPath).getName(), null));
        modifiers.remove(modifiers.find(_SELECTION_METHOD.addPrefix(layerTransformationPath).getName(), null));
        modifiers.remove(modifiers.find(_SELECTION_OUTSIDE_METHOD.addPrefix(layerTransformationPath).getName(), null));
        modifiers.remove(modifiers.find(_SELECTION_COLOR.addPrefix(layerTransformationPath).getName(), null));
        modifiers.remove(modifiers.find(_SELECTION_OUTSIDE_COLOR.addPrefix(layerTransformationPath).getName(), null));
    }

    /**
     * Get AttributeParameters from a restriction.
     * @param vlr The view layer restriction.
     * @return Attribute parameters or null.
     */
    public static PointCloudAttributeParameters createClearanceParameters(ViewLayerRestriction vlr) {
        // Get or create the attribute parameters from the modifier set and specified prefix
        String attributeKey = (String) findModifierValue(vlr.getModifierSet(), vlr.getLegendSetup() == null ? null :
                vlr.getLegendSetup().getModifierSet(), _CLEARANCE_ATTRIBUTE, "PointCloud.");
        // A null or empty attribute name means no clearance parameters.
        if (attributeKey == null || attributeKey.length() == 0)
            return null;
        // Return the parameter object
        return new PointCloudAttributeParameters(attributeKey);
    }

    /**
     * Add the attribute parameters to the supplied set of modifiers.
     * @param params The attribute parameters.
     * @param modifiers The modifiers.
     */
    public static void addClearanceModifiers(PointCloudAttributeParameters params, ModifierSet modifiers) {
        // Add the clearance parameter
        modifiers.add(Modifier.create(_CLEARANCE_ATTRIBUTE.addPrefix("PointCloud."),
                params.getAttributeFileName()));
    }
    
    /**
     * Remove the clearance parameter from the supplied set of modifiers.
     * @param modifiers The modifiers.
     */
    public static void removeClearanceModifiers(ModifierSet modifiers) {
        // Remove the clearance parameter
        modifiers.remove(modifiers.find(_CLEARANCE_ATTRIBUTE.addPrefix("PointCloud.").getName(), null));
    }

    /**
     * Get AttributeParameters from a restriction.
     * @param vlr The view layer restriction.
     * @return Attribute parameters or null.
     */
    public static PointCloudAttributeParameters createRuttingParameters(ViewLayerRestriction vlr) {
        // Get or create the attribute parameters from the modifier set and specified prefix
        String attributeKey = (String) findModifierValue(vlr.getModifierSet(), vlr.getLegendSetup() == null ? null :
                vlr.getLegendSetup().getModifierSet(), _RUTTING_ATTRIBUTE, "PointCloud.");
        // A null or empty attribute name means no rutting parameters.
        if (attributeKey == null || attributeKey.length() == 0)
            return null;
        // Return the parameter object
        return new PointCloudAttributeParameters(attributeKey);
    }

    /**
     * Test if the rutting modifier has been set
     * @param modifierSet The modifier set
     * @return The result.
     */
    public static boolean hasRuttingModifier(ModifierSet modifierSet) {
        // Only the given set is searched, not a legend set, and a null set gives false.
        if (modifierSet == null)
            return false;
        return modifierSet.find(_RUTTING_ATTRIBUTE.addPrefix(
                "PointCloud.").getName(), null) != null;
    }
    
    /**
     * Add the attribute parameters to the supplied set of modifiers.
     * @param params The attribute parameters.
     * @param modifiers The modifiers.
     */
    public static void addRuttingModifiers(PointCloudAttributeParameters params, ModifierSet modifiers) {
        // Add the rutting parameter
        modifiers.add(Modifier.create(_RUTTING_ATTRIBUTE.addPrefix("PointCloud."),
                params.getAttributeFileName()));
    }

    /**
     * Remove the rutting parameter from the supplied set of modifiers.
     * @param modifiers The modifiers.
     */
    public static void removeRuttingModifiers(ModifierSet modifiers) {
        // Remove the rutting parameter
        modifiers.remove(modifiers.find(_RUTTING_ATTRIBUTE.addPrefix("PointCloud.").getName(), null));
    }
        
    /**
     * Get AttributeParameters from a restriction.
     * @param vlr The view layer restriction.
     * @return Attribute parameters or null.
     */
    public static PointCloudAttributeParameters createColorByParameters(ViewLayerRestriction vlr) {

        String prefix = "PointCloud.";

        ModifierSet modifiers = vlr.getModifierSet();
        ModifierSet modifiersLegend = vlr.getLegendSetup() == null ? null :
                                        vlr.getLegendSetup().getModifierSet();
        // Only the presence of a COLOR_BY modifier matters here; its value is not read. The layer
        // set is checked before the legend set, and both cases return the same standard attribute.
        if (modifiers != null && modifiers.find(prefix + _COLOR_BY.getName(), null) != null) {
            return new PointCloudAttributeParameters(StandardAttributes.COLOR_BY.getName());
        } else if (modifiersLegend != null && modifiersLegend.find(prefix + _COLOR_BY.getName(), null) != null) {
            return new PointCloudAttributeParameters(StandardAttributes.COLOR_BY.getName());
        }
        return null;
    }
    
    /**
     * Set a modifier to the given set of modifiers.
     * @param invisibleClasses List of invisible classes with a true boolean value. If null the modifier will be removed.
     * @param modifiers The modifiers.
     * @param prefix The prefix for the modifiername.
     */
    public static void setInvisibleClassesModifier(boolean [] invisibleClasses, ModifierSet modifiers, String prefix) {
        ParameterDescription paramDesc = _CLASSIFICATION.addPrefix(prefix);
        // A null array removes the classification modifier instead of writing an empty one.
        if (invisibleClasses == null) {
            modifiers.remove(modifiers.find(paramDesc.getName(), null));
            return;
        }
        Modifier modifier = modifiers.find(paramDesc.getName(), null);
        if (modifier == null)
            modifier = Modifier.createDefault(paramDesc);
        // Old ranges are cleared first, so a class that was invisible and is now visible loses its
        // range. Only classes flagged true get a range, keyed by their index in the array.
        // Example: {false, false, true} yields one range, for class 2.
        modifier.clearValueRanges();
        // Create an attributedefinition for the classification
        AttributeDefinition attributeDef = new AttributeDefinition(StandardAttributes.CLASSIFICATION.getName(), null,
                8, null);
        // Loop and add modifiers
        for (int attributeIndex = 0; attributeIndex < invisibleClasses.length; attributeIndex++) {
            if (invisibleClasses[attributeIndex])
                modifier.addValueRange(new ValueRange(attributeIndex, attributeDef, "", "", _CLASSIFICATION,
                        "", "", ""+true));
        }
        // Add the modifier
        modifiers.add(modifier);
    }

    /**
     * Create a PointCloudLayer.RenderParameters from a set of modifiers.
     * @param modifierSet The modifier set.
     * @param modifierSet2 The second modifier set.
     * @param prefix The prefix for the parameter names.
     * @return The render parameters.
     */
    public static PointCloudLayer.RenderParameters createParameters(ModifierSet modifierSet,
                                                                    ModifierSet modifierSet2,
                                                                    String prefix) {
        PointCloudLayer.RenderParameters params = new PointCloudLayer.RenderParameters();
        // Every parameter object built here is marked for direct rendering.
        params.setDirectRender(true);
        // General
        Integer visibility = (Integer) findModifierValue(modifierSet, modifierSet2, _VISIBILITY, prefix);
        // Coloring
        int colorType = 0;
        // Matching is case-insensitive. A null or unknown string keeps colorType 0 (Fixed). The
        // 0..5 numbering must stay the same as the reverse mapping in addModifiers.
        String colorTypeString = (String) findModifierValue(modifierSet, modifierSet2, _COLOR_TYPE, prefix);
        if (colorTypeString != null) {
            if (colorTypeString.equalsIgnoreCase(COLOR_TYPE_FIXED))
                colorType = 0;
            else if (colorTypeString.equalsIgnoreCase(COLOR_TYPE_COLOR))
                colorType = 1;
            else if (colorTypeString.equalsIgnoreCase(COLOR_TYPE_INTENSITY))
                colorType = 2;
            else if (colorTypeString.equalsIgnoreCase(COLOR_TYPE_HEIGHT))
                colorType = 3;
            else if (colorTypeString.equalsIgnoreCase(COLOR_TYPE_DISTANCE))
                colorType = 4;
            else if (colorTypeString.equalsIgnoreCase(COLOR_TYPE_CLASSIFICATION))
                colorType = 5;
        }
        Color color1 = (Color) findModifierValue(modifierSet, modifierSet2, _COLOR1, prefix);
        Color color2 = (Color) findModifierValue(modifierSet, modifierSet2, _COLOR2, prefix);
        Integer pixelSize = (Integer) findModifierValue(modifierSet, modifierSet2, _PIXEL_SIZE, prefix);
        Double transparency = (Double) findModifierValue(modifierSet, modifierSet2, _TRANSPARENCY, prefix);
        Double distance = (Double) findModifierValue(modifierSet, modifierSet2, _CLIP_DISTANCE, prefix);
        Integer thinning = (Integer) findModifierValue(modifierSet, modifierSet2, _THINNING, prefix);
        // These int locals unbox the found value, so they need a non-null Integer. The description
        // defaults are 0, or 1 for gamma.
        int filling = (Integer) findModifierValue(modifierSet, modifierSet2, _FILLING, prefix);
        // Advanced
        String paletteName = (String) findModifierValue(modifierSet, modifierSet2, _COLOR_GRADIENT, prefix);
        // A null gradient name is replaced by "" before the palette lookup.
        if (paletteName == null)
            paletteName = "";
        ColorPosition[] colorPositions = PointCloudLayerControlPanel.getPalette(paletteName, null);
        double colorGamma = (Double) findModifierValue(modifierSet, modifierSet2, _COLOR_GAMMA, prefix);
        Double colorFixedRange = (Double) findModifierValue(modifierSet, modifierSet2, _COLOR_FIXED_RANGE, prefix);
        Double colorFixedOffset = (Double) findModifierValue(modifierSet, modifierSet2, _COLOR_FIXED_OFFSET, prefix);
        int colorGlobalRange = (Integer) findModifierValue(modifierSet, modifierSet2, _COLOR_GLOBAL_RANGE, prefix);
        int colorIntensityModulation = (Integer) findModifierValue(modifierSet, modifierSet2, _COLOR_INTENSITY_MODULATION, prefix);
        int colorDistanceModulation = (Integer) findModifierValue(modifierSet, modifierSet2, _COLOR_DISTANCE_MODULATION, prefix);
        int fixedStaticHeightRange = (Integer) findModifierValue(modifierSet, modifierSet2, _GLOBAL_HEIGHT_RANGE, prefix);
        Double staticHeightRangeMin = (Double) findModifierValue(modifierSet, modifierSet2, _GLOBAL_HEIGHT_MIN, prefix);
        Double staticHeightRangeMax = (Double) findModifierValue(modifierSet, modifierSet2, _GLOBAL_HEIGHT_MAX, prefix);
        int fixedStaticIntensityRange = (Integer) findModifierValue(modifierSet, modifierSet2, _GLOBAL_INTENSITY_RANGE, prefix);
        Double staticIntensityRangeMin = (Double) findModifierValue(modifierSet, modifierSet2, _GLOBAL_INTENSITY_MIN, prefix);
        Double staticIntensityRangeMax = (Double) findModifierValue(modifierSet, modifierSet2, _GLOBAL_INTENSITY_MAX, prefix);

        // Find the color-by modifier
        Modifier selectionModifier = null;
        if (modifierSet != null)
            selectionModifier = modifierSet.find(prefix + _COLOR_BY.getName(), null);
        if (selectionModifier == null && modifierSet2 != null)
            selectionModifier = modifierSet2.find(prefix + _COLOR_BY.getName(), null);
        ThematicColorOperation colorByOperation = null;
        if (selectionModifier != null) {
            // The thematic coloring comes from the color-by modifier. Its band name is taken from
            // the modifier's first query attribute, so that the renderer knows which attribute to
            // color by.
            colorByOperation = ImageStyle.createThematicColoring(selectionModifier);
            colorByOperation.setBandName(selectionModifier.getFirstQueryAttributeName());
            Message.print("PointCloudStyle", "The ColorBy attribute name is '" + colorByOperation.getBandName() + "'");
        }

        PointCloudSelectionParameters selectionParams = createSelectionParameters(modifierSet, modifierSet2, prefix);

        // Modifiers for the classlabels
        Modifier classificationModifier = null;
        if (modifierSet != null)
            classificationModifier = modifierSet.find(prefix + _CLASSIFICATION.getName(), null);
        if (classificationModifier == null && modifierSet2 != null)
            classificationModifier = modifierSet2.find(prefix + _CLASSIFICATION.getName(), null);
        boolean [] invisibleClasses = null;
        if (classificationModifier != null) {
            // Class codes are limited to 0..255, so value ranges with an attribute index outside
            // that range are skipped. Each label is parsed as a boolean that defaults to false.
            // This reads back what setInvisibleClassesModifier writes: class 7 marked invisible
            // there becomes a value range with index 7 and label "true", which sets
            // invisibleClasses[7] here. Without a classification modifier the array stays null.
            invisibleClasses = new boolean[256];
            // Get the valueranges
            for (int index = 0; index < classificationModifier.getValueRangeCount(); index++) {
                ValueRange vr = classificationModifier.getValueRange(index);
                int valCls = vr.getAttributeIndex();
                if (valCls >= 0 && valCls <= 255)
                    invisibleClasses[valCls] = Numbers.getBoolean(vr.getLabel(), false);
            }
        }

        // Set render parameters
        params.setVisible(visibility);
        // Coloring
        params.setColorType(colorType);
        params.setFixedColor(color1);
        params.setColor2(color2);
        params.setPixelSize(pixelSize);
        params.setTransparency(transparency);
        params.setDistance(distance);
        params.setThinning(thinning);
        params.setFilledRendering(filling);
        // When no palette matches the name, the color positions already in params are left in
        // place.
        if (colorPositions != null)
            params.setColorPositions(colorPositions);
        params.setGammaCorrection(colorGamma);
        params.setFixedRange(colorFixedRange);
        params.setFixedOffset(colorFixedOffset);
        params.setGlobalRange(colorGlobalRange);
        params.setIntensityModulation(colorIntensityModulation);
        params.setDistanceModulation(colorDistanceModulation);
        params.setFixedStaticHeightRange(fixedStaticHeightRange);
        // Min and max are always passed on. The fixed-range flag set just above decides whether
        // they apply.
        params.setStaticHeightRange(staticHeightRangeMin, staticHeightRangeMax);
        params.setFixedStaticIntensityRange(fixedStaticIntensityRange);
        params.setStaticIntensityRange(staticIntensityRangeMin, staticIntensityRangeMax);

        params.setColorByTheme(colorByOperation);

        params.setSelection(selectionParams);

        params.setInvisibleClasses(invisibleClasses);

        // Return render parameters
        return params;
    }
    /**
     * Create a PointCloudLayer.RenderParameters from the points params of the Legend.
     * @param legend The Legend object.
     * @return The render parameters.
     */
    public static PointCloudLayer.RenderParameters createParameters(Legend legend) {
        // Only the first legend setup is used, with no second modifier set.
        LegendSetup legendSetup = legend.get(0);
        ModifierSet modifierSet = legendSetup.getModifierSet();
        return createParameters(modifierSet, null, "PointCloud.");
    }

    /**
     * Add modifiers from a render parameter object to a modifier set.
     * @param params The render parameters.
     * @param modifierSet The modifier set.
     * @param nodePrefix The prefix for the parameter names.
     */
    public static void addModifiers(PointCloudLayer.RenderParameters params, ModifierSet modifierSet, String nodePrefix) {
        params.print();

        // General
        modifierSet.add(Modifier.create(_VISIBILITY.addPrefix(nodePrefix),
                params.isVisible() ? 1 : 0));
        // Coloring
        ParameterDescription colorTypeDesc = _COLOR_TYPE.addPrefix(nodePrefix);
        String colorTypeString = COLOR_TYPE_FIXED;
        int colorType = params.getColorType();
        // This is the reverse of the string-to-int mapping in createParameters. A value outside
        // 1..5 is written as Fixed, so it comes back as 0.
        if (colorType != 0) {
            if (colorType == 1)
                colorTypeString = COLOR_TYPE_COLOR;
            else if (colorType == 2)
                colorTypeString = COLOR_TYPE_INTENSITY;
            else if (colorType == 3)
                colorTypeString = COLOR_TYPE_HEIGHT;
            else if (colorType == 4)
                colorTypeString = COLOR_TYPE_DISTANCE;
            else if (colorType == 5)
                colorTypeString = COLOR_TYPE_CLASSIFICATION;
        }
        modifierSet.add(Modifier.create(colorTypeDesc, colorTypeString));
        // new Color(int) takes the RGB bits only and sets alpha to 255, so any alpha in the stored
        // int is not kept.
        modifierSet.add(Modifier.create(_COLOR1.addPrefix(nodePrefix) , new Color(params.getFixedColor())));
        modifierSet.add(Modifier.create(_COLOR2.addPrefix(nodePrefix) , new Color(params.getColor2())));
        modifierSet.add(Modifier.create(_PIXEL_SIZE.addPrefix(nodePrefix), params.getPixelSize()));
        modifierSet.add(Modifier.create(_TRANSPARENCY.addPrefix(nodePrefix), params.getTransparency()));
        modifierSet.add(Modifier.create(_CLIP_DISTANCE.addPrefix(nodePrefix), params.getDistance()));
        modifierSet.add(Modifier.create(_THINNING.addPrefix(nodePrefix), params.getThinning()));
        modifierSet.add(Modifier.create(_FILLING.addPrefix(nodePrefix), params.isFilledRendering() ? 1 : 0));
        // Paramaeters for the color-gradient
        ColorPosition[] positions = params.getColorPositions();
        String paletteName = PointCloudLayerControlPanel.getPaletteName(positions);
        if (paletteName == null)
            paletteName = "";
        modifierSet.add(Modifier.create(_COLOR_GRADIENT.addPrefix(nodePrefix), paletteName));
        // The cast makes the stored value a double. createParameters reads gamma back through a
        // (Double) cast.
        modifierSet.add(Modifier.create(_COLOR_GAMMA.addPrefix(nodePrefix), (double) params.getGammaCorrection()));
        modifierSet.add(Modifier.create(_COLOR_FIXED_RANGE.addPrefix(nodePrefix), params.getFixedRange()));
        modifierSet.add(Modifier.create(_COLOR_FIXED_OFFSET.addPrefix(nodePrefix), params.getFixedOffset()));
        // Booleans are stored as 1/0 because these descriptions are integer value lists.
        // createParameters unboxes them as Integer.
        modifierSet.add(Modifier.create(_COLOR_GLOBAL_RANGE.addPrefix(nodePrefix), params.isGlobalRange() ? 1 : 0));
        modifierSet.add(Modifier.create(_COLOR_INTENSITY_MODULATION.addPrefix(nodePrefix), params.getIntensityModulation() ? 1 : 0));
        modifierSet.add(Modifier.create(_COLOR_DISTANCE_MODULATION.addPrefix(nodePrefix), params.getDistanceModulation() ? 1 : 0));
        // Global ranges
        modifierSet.add(Modifier.create(_GLOBAL_HEIGHT_RANGE.addPrefix(nodePrefix), params.hasFixedStaticHeightRange() ? 1 : 0));
        // When no fixed range is set, min and max are still written, as 0.0, so that every
        // global-range modifier is present. The GLOBAL_*_RANGE flag decides whether they are used.
        modifierSet.add(Modifier.create(_GLOBAL_HEIGHT_MIN.addPrefix(nodePrefix),
                params.hasFixedStaticHeightRange() ? params.getStaticHeightRange().getMin() : 0.0));
        modifierSet.add(Modifier.create(_GLOBAL_HEIGHT_MAX.addPrefix(nodePrefix),
                params.hasFixedStaticHeightRange() ? params.getStaticHeightRange().getMax() : 0.0));
        modifierSet.add(Modifier.create(_GLOBAL_INTENSITY_RANGE.addPrefix(nodePrefix), params.hasFixedStaticIntensityRange() ? 1 : 0));
        modifierSet.add(Modifier.create(_GLOBAL_INTENSITY_MIN.addPrefix(nodePrefix),
                params.hasFixedStaticIntensityRange() ? params.getStaticIntensityRange().getMin() : 0.0));
        modifierSet.add(Modifier.create(_GLOBAL_INTENSITY_MAX.addPrefix(nodePrefix),
                params.hasFixedStaticIntensityRange() ? params.getStaticIntensityRange().getMax() : 0.0));
    }

    /**
     * Create a default legend for the pointcloud renderer.
     * @return The default legend.
     */
    public static Legend createDefaultLegend() {
        String prefix = "PointCloud.";
        // Create the modifiers for the points
        ModifierSet pointModifierSet = new ModifierSet();
        // The default legend draws blue points of size 1 with Fixed coloring. Every other
        // parameter falls back to its description default.
        pointModifierSet.add(Modifier.create(_VISIBILITY.addPrefix(prefix), 1));
        pointModifierSet.add(Modifier.create(_COLOR_TYPE.addPrefix(prefix), COLOR_TYPE_FIXED));
        pointModifierSet.add(Modifier.create(_COLOR1.addPrefix(prefix), Color.BLUE));
        pointModifierSet.add(Modifier.create(_PIXEL_SIZE.addPrefix(prefix), 1));
        pointModifierSet.add(Modifier.create(_TRANSPARENCY.addPrefix(prefix), 0.0));
        // Create the legend setup for the points
        LegendSetup legendSetup = new LegendSetup(1L, new PointCloudRenderer(), pointModifierSet);
        Legend legend = Legend.create();
        legend.add(legendSetup);
        return legend;
    }

    /**
     * Write the ord-description of a point cloud file and, when it does not exist yet,
     * its olg legend file.
     * @param source The source file.
     * @param destination The destination file.
     * @param crsCode The code of the reference system or null.
     * @param userName The name of the creator or null.
     * @param zModelDefinitions The zmodel definitions.
     * @param writeToLgd True if point cloud will be written to orbit storage format.
     * @param transferClassificationCounts If this flag is set, any file with classification
     *        count values will be read, those counts will be written into the description
     *        and the classification count file will be deleted.
     * @throws Exception failed to write olg file.
     */
    public static void writeOrdAndOlg(String source, String destination, String crsCode, String userName,
                                      ModelDefinition [] zModelDefinitions, boolean writeToLgd, boolean transferClassificationCounts) throws Exception {
        // Without a destination nothing is written, neither the ord nor the olg file.
        if (destination == null)
            return;
        // Write the ord-file (with changes)
        String ordFileName = Files.replaceExtension(destination, "ord");
        // Create DataSetDescription
        DataSetDescription description = new DataSetDescription(destination);
        if (userName != null)
            description.setUserName(userName);
        if (crsCode != null) {
            CRS crs = CRSFactory.findCRS(crsCode);
            if (crs != null) {
                // Compound systems are stored by their encoded string code. Dynamic systems are
                // stored by the code of their base system. All others are stored by the code as
                // given. A code that cannot be found leaves the description without a CRS.
                if (crs.isCompound()) {
                    description.setCRS(CRS.encodeCRSCode(crs.getStringCode()));
                } else if (CRSFactory.isDynamicCRS(crs.getCode())) {
                    description.setCRS("" + crs.getBaseCRS().getCode());
                } else {
                    description.setCRS(crsCode);
                }
            }
        }
        // Optional transfer classification counts from classification count file to resoucre descriptor.
        if (transferClassificationCounts) {
            // count the classification points
            HashMap<Integer, Long> classCounts = PointCloudUtils.readClassificationCounts(destination);
            // An empty count map leaves the description's classes unchanged. The count file is
            // still deleted whenever the flag is set.
            if (classCounts.size() > 0) {
                ArrayList<ClassificationClass> classList = new ArrayList<ClassificationClass>();
                for (Integer key : classCounts.keySet()) {
                    Long count = classCounts.get(key);
                    classList.add(new ClassificationClass(key, null, count));
                }
                ClassificationClass[] classArray = classList.toArray(new ClassificationClass[0]);
                description.getClassificationClasses().setClassificationClasses(classArray);
            }
            // delete the file with the classification counts.
            PointCloudUtils.deleteFileWithClassificationCounts(destination);
        }
        // Write
        if (zModelDefinitions == null)
            zModelDefinitions = new ModelDefinition[0];
        // Create a ModelDescription
        Message.print("PointCloudStyle", "Write point cloud description");
        ResourceDescriptor.writeFile(ordFileName, description, zModelDefinitions);

        if (writeToLgd) {
            // Check olg
            String olgFileName = Files.replaceExtension(destination, "olg");
            File olgFile = new File(olgFileName);
            // An existing olg file is never replaced. Otherwise the source's olg is used first,
            // then the default legend file, and only then a generated legend.
            if (!olgFile.exists()) {
                File sourceLegendFile = null;
                // With a null source, the search starts at the default legend file.
                if (source != null) {
                    // Try to read the olg-file
                    String sourceFileName = Files.replaceExtension(source, "olg");
                    sourceLegendFile = new File(sourceFileName);
                }
                if (sourceLegendFile != null && sourceLegendFile.exists()) {
                    // Copy the exist legend file selected in interface.
                    Message.print("PointCloudStyle", "Copy source point cloud legend");
                    Files.copyFile(sourceLegendFile, olgFile, null);
                } else {
                    // Find another file to use as olgfile
                    String defaultPointLegend = DefaultLegends.getPointCloudLegend();
                    File defLegFile = new File(defaultPointLegend);
                    if (defLegFile.exists()) {
                        // Set the default-file
                        Message.print("PointCloudStyle", "Copy default source point cloud legend");
                        Files.copyFile(defLegFile, olgFile, null);
                    } else {
                        // Set legend to olg-file
                        Message.print("PointCloudStyle", "Create default point cloud legend");
                        LegendStore.writeLegend(olgFile.getAbsolutePath(), "Point Cloud Legend", createDefaultLegend(), false);
                    }
                }
            }
        } else {
            Message.print("PointCloudStyle", "No orbit storage format!");
        }
    }

    /**
     * Create an olg file for the destination when it is an OPC file.
     * @param source The source file.
     * @param destination The destination file.
     * @throws Exception failed to write olg file.
     */
    public static void writeOlgWhenSourceFileIsOPC(String source, String destination) throws Exception {
        // A missing source or destination writes nothing.
        if (source == null || destination == null)
            return;
        else {
            // Only destinations ending exactly in ".opc" get a legend; the check is
            // case-sensitive. Unlike writeOrdAndOlg, this does not check whether the destination
            // olg already exists before copying or writing.
            if (destination.endsWith(".opc")) {
                // Check olg
                String olgFileName = Files.replaceExtension(destination, "olg");
                File olgFile = new File(olgFileName);

                // Try to read the olg-file
                String sourceFileName = Files.replaceExtension(source, "olg");
                File sourceLegendFile = new File(sourceFileName);
                if (sourceLegendFile.exists()) {
                    // Copy the exist legend file selected in interface.
                    Message.print("PointCloudStyle", "Copy source point cloud legend");
                    Files.copyFile(sourceLegendFile, olgFile, null);
                } else {
                    // Find another file to use as olgfile
                    String defaultPointLegend = DefaultLegends.getPointCloudLegend();
                    File defLegFile = new File(defaultPointLegend);
                    if (defLegFile.exists()) {
                        // Set the default-file
                        Message.print("PointCloudStyle", "Copy default source point cloud legend");
                        Files.copyFile(defLegFile, olgFile, null);
                    } else {
                        // Set legend to olg-file
                        Message.print("PointCloudStyle", "Create default point cloud legend");
                        LegendStore.writeLegend(olgFile.getAbsolutePath(), "Point Cloud Legend", createDefaultLegend(), false);
                    }
                }
            } else {
                Message.print("PointCloudStyle", "No legend has been created because point cloud source file is no opc format!");
            }
        }
    }

    /**
     * Checks the clip distance and resets if no zero.
     * @param dataSet The dataset.
     * @param olgLegend The legend as it is written out in olg file.
     * @throws Exception Failed to write legend.
     */
    public static void checkClipDistance(I_DataSet dataSet, Legend olgLegend) throws Exception {
        if (dataSet == null)
            return;
        if (olgLegend == null)
            return;
        // Get the render parameters from the legend
        PointCloudLayer.RenderParameters renderParameters = createParameters(olgLegend);
        // Test whether the distance is set to 0 in the render parameters
        if (renderParameters.getDistance() != 0.0) {
            // Set the distance to 0 in the render parameters.
            Message.print("PointCloudStyle", "Set clip distance on 0.0");
            renderParameters.setDistance(0.0);
            // Recreate the legend
            olgLegend = PointCloudLayerControlPanel.createLegend(renderParameters, dataSet.getModelDefinitions(), olgLegend);
            // Save the legend in the olg-file
            String fileName = Files.replaceExtension(dataSet.getDataSetName(), "olg");
            // The olg name is derived from the dataset name by replacing its extension.
            LegendStore.writeLegend(fileName, "Point Cloud Legend", olgLegend, false);
            // Set the new legend at the dataset.
            dataSet.setLegend(olgLegend);
        }
    }
    
    /**
     * Save a Point cloud render parameter object to a legend.
     * @param fileName The filename to write the legend to.
     * @param params The parameter object.
     */
    public static void saveLegend(String fileName, PointCloudLayer.RenderParameters params) {
        if (fileName == null)
            return;
        // Failures are logged and not thrown, so a caller cannot tell whether the legend was
        // written. A null fileName writes nothing.
        try {
            Legend legend = PointCloudLayerControlPanel.createLegend(params, null, null);
            LegendStore.writeLegend(fileName, "Point Cloud Legend", legend, false);
        } catch (Exception ex) {
            Message.printError("PointCloudStyle", ex, "Error while save point cloud legend.");
        }
    }
}
