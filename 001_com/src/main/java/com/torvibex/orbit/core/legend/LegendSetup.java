package com.torvibex.orbit.core.legend;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.display.LegendDisplayItem;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.AreaRenderer;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.awt.Color;
import java.util.ArrayList;

/**
 * How the objects of one model are drawn: a renderer with its modifiers, layouts drawn after
 * the objects (labels), the scale range in which the model is shown, the distance up to which
 * layouts are drawn in 3D, and the item showing the model in a legend display.
 */
public final class LegendSetup implements I_DataObject {
    private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId", "i", "5", false);
    private static final DataPropertyDefinition rendererProperty = new DataPropertyDefinition("Renderer", "r", "9", false);
    private static final DataPropertyDefinition modifierSetProperty = new DataPropertyDefinition("ModifierSet", "m",
            ModifierSet.class.getName(), false);
    private static final DataPropertyDefinition layoutProperty = new DataPropertyDefinition("LayoutSetup", "l",
            LayoutSetup.class.getName(), true);
    private static final DataPropertyDefinition scaleLimitsProperty = new DataPropertyDefinition("ScaleLimits", "s", "10", true);
    private static final DataPropertyDefinition clipDistanceProperty = new DataPropertyDefinition("LayoutClipDistance", "c", "7", false);
    private static final DataPropertyDefinition displayProperty = new DataPropertyDefinition("Display", "d",
            LegendDisplayItem.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {modelIdProperty, rendererProperty, modifierSetProperty,
        layoutProperty, scaleLimitsProperty, clipDistanceProperty, displayProperty};

    private long modelId;
    private Renderer renderer;
    private ModifierSet modifierSet;
    private ArrayList<LayoutSetup> layouts = new ArrayList<LayoutSetup>();
    private ScaleRange scaleLimits = new ScaleRange(null, null);
    private double layoutClipDistance;
    private LegendDisplayItem displayItem;

    /**
     * @param modelId the id of the model drawn
     * @param renderer the renderer
     * @param modifierSet the modifiers of the renderer
     */
    public LegendSetup(long modelId, Renderer renderer, ModifierSet modifierSet) {
        this.modelId = modelId;
        this.renderer = renderer;
        this.modifierSet = modifierSet == null ? new ModifierSet() : modifierSet;
    }

    /** Creates a setup filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new LegendSetup(0, null, null));
    }

    /**
     * Creates the default setup of a model: a point, path, area or image renderer following
     * its geometry, without modifiers.
     * @param description the dataset description
     * @param model the model definition
     * @return the setup
     */
    public static LegendSetup createDefault(DataSetDescription description, ModelDefinition model) {
        Renderer renderer;
        switch (model.getSpatialObjectType()) {
            case 1: renderer = new PointRenderer(); break;
            case 3: renderer = new ImageRenderer(); break;
            case 6: renderer = new AreaRenderer(); break;
            default: renderer = model.getSpatialGeometry() == ModelDefinition.AREA ? new AreaRenderer() : new PathRenderer(); break;
        }
        return new LegendSetup(model.getId(), renderer, new ModifierSet());
    }

    /* Creates a renderer from its stored class name. */
    static Renderer createRenderer(DataPropertyDefinition definition, String className) throws InvalidPropertyValueException {
        if (className == null)
            return null;
        try {
            return (Renderer)Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new InvalidPropertyValueException(definition, "LegendSetup : Cannot create renderer '" + className + "' : " + e);
        }
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == modelIdProperty) setter.setLong(modelId);
        else if (definition == rendererProperty) setter.setString(renderer == null ? null : renderer.getClass().getName());
        else if (definition == modifierSetProperty) setter.setObject(modifierSet);
        else if (definition == layoutProperty) setter.setObjects(layouts.toArray());
        else if (definition == scaleLimitsProperty) setter.setVariants(new Object[] {scaleLimits.getSmallestScale(), scaleLimits.getLargestScale()});
        else if (definition == clipDistanceProperty) setter.setDouble(layoutClipDistance);
        else if (definition == displayProperty) setter.setObject(displayItem);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == modelIdProperty) modelId = getter.getLong();
        else if (definition == rendererProperty) renderer = createRenderer(definition, getter.getString());
        else if (definition == modifierSetProperty) {
            ModifierSet set = (ModifierSet)getter.getObject();
            modifierSet = set == null ? new ModifierSet() : set;
        } else if (definition == layoutProperty) {
            I_DataObject[] objects = getter.getObjects();
            layouts = objects == null ? new ArrayList<LayoutSetup>() : Types.getTypedList(objects, new LayoutSetup[0]);
        } else if (definition == scaleLimitsProperty) {
            Object[] values = getter.getVariants();
            if (values == null || values.length != 2)
                throw new InvalidPropertyValueException(definition, "LegendSetup : Scale limits need 2 values");
            scaleLimits = new ScaleRange(toDouble(values[0]), toDouble(values[1]));
        } else if (definition == clipDistanceProperty) layoutClipDistance = getter.getDouble();
        else if (definition == displayProperty) displayItem = (LegendDisplayItem)getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }

    private static Double toDouble(Object value) {
        return value == null ? null : Double.valueOf(((Number)value).doubleValue());
    }

    /** @return the id of the model drawn */
    public long getModelId() {
        return modelId;
    }

    /** @param modelId the id of the model drawn */
    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /** @return the renderer */
    public Renderer getRenderer() {
        return renderer;
    }

    /** @return the modifiers of the renderer */
    public ModifierSet getModifierSet() {
        return modifierSet;
    }

    /** @return the scale range in which the model is shown */
    public ScaleRange getScaleLimits() {
        return scaleLimits;
    }

    /** @param scaleLimits the scale range in which the model is shown */
    public void setScaleLimits(ScaleRange scaleLimits) {
        this.scaleLimits = scaleLimits == null ? new ScaleRange(null, null) : scaleLimits;
    }

    /** @return the distance up to which layouts are drawn in 3D views, 0 for no limit */
    public double getLayoutClipDistance() {
        return layoutClipDistance;
    }

    /** @param layoutClipDistance the distance up to which layouts are drawn, 0 for no limit */
    public void setLayoutClipDistance(double layoutClipDistance) {
        this.layoutClipDistance = layoutClipDistance;
    }

    /** @return the item showing the model in a legend display, or null */
    public LegendDisplayItem getDisplayItem() {
        return displayItem;
    }

    /** @param displayItem the item showing the model in a legend display */
    public void setDisplayItem(LegendDisplayItem displayItem) {
        this.displayItem = displayItem;
    }

    // Layouts

    /** Adds a layout. */
    public void addLayoutSetup(LayoutSetup layout) {
        layouts.add(layout);
    }

    /** @return the number of layouts */
    public int getLayoutSetupCount() {
        return layouts.size();
    }

    /** @return the layout at an index */
    public LayoutSetup getLayoutSetup(int index) {
        return layouts.get(index);
    }

    /** @return the layout with an id, or null */
    public LayoutSetup findLayoutSetup(long id) {
        for (LayoutSetup layout : layouts)
            if (layout.getId() == id)
                return layout;
        return null;
    }

    /** @return the first layout whose renderer is of a class, or null */
    public LayoutSetup findLayoutSetup(Class<? extends Renderer> rendererClass) {
        for (LayoutSetup layout : layouts)
            if (rendererClass.isInstance(layout.getRenderer()))
                return layout;
        return null;
    }

    /** @return the first layout whose renderer class has a name, or null */
    public LayoutSetup findLayoutSetupByClassName(String className) {
        for (LayoutSetup layout : layouts)
            if (layout.getRenderer() != null && layout.getRenderer().getClass().getName().equals(className))
                return layout;
        return null;
    }

    /** @return true when a modifier of the setup or a layout reads attributes */
    public boolean hasAttributeQuery() {
        if (modifierSet.hasAttributeQuery())
            return true;
        for (LayoutSetup layout : layouts)
            if (layout.getModifierSet().hasAttributeQuery())
                return true;
        return false;
    }

    // Rendering

    /** Prepares the renderers of the setup and its layouts with their modifiers. */
    public void prepareForRendering(RenderManager renderManager) {
        renderer.resetModifiers(renderManager);
        renderer.prepareForModifierSet(renderManager, modifierSet);
        for (LayoutSetup layout : layouts) {
            layout.getRenderer().resetModifiers(renderManager);
            layout.getRenderer().prepareForModifierSet(renderManager, layout.getModifierSet());
        }
    }

    /** Adds modifiers (a highlight, a transparency) over those prepared for the renderer. */
    public void prepareForModifierSet(ModifierSet modifiers, RenderManager renderManager) {
        renderer.prepareForModifierSet(renderManager, modifiers);
    }

    /** @return the modifiers highlighting objects in a color */
    public ModifierSet createHighlightModifierSet(Color color, double transparency) {
        return renderer.createHighlightModifierSet(color, transparency);
    }

    /** Draws an object with the renderer. */
    public void renderSpatialObject(RenderManager renderManager, DataSet dataSet, ModelDefinition model, SpatialInformationObject object,
            ZModel zModel, ViewGraphics graphics) throws Exception {
        renderer.render(RenderObject.create(renderManager, dataSet, model, object, zModel), graphics);
    }

    /** Draws the layouts of an object. */
    public void renderLayoutObjects(RenderManager renderManager, DataSet dataSet, ModelDefinition model, SpatialInformationObject object,
            ZModel zModel, ViewGraphics graphics) throws Exception {
        for (LayoutSetup layout : layouts)
            layout.getRenderer().render(RenderObject.create(renderManager, dataSet, model, object, zModel), graphics);
    }

    /** Draws an object, then its layouts. */
    public void renderZ(RenderManager renderManager, DataSet dataSet, ModelDefinition model, SpatialInformationObject object,
            ZModel zModel, ViewGraphics graphics) throws Exception {
        renderSpatialObject(renderManager, dataSet, model, object, zModel, graphics);
        renderLayoutObjects(renderManager, dataSet, model, object, zModel, graphics);
    }

    /**
     * Gives the bounds an object takes when drawn in a view, with its layouts.
     * @return the bounds
     * @throws Exception when the object cannot be projected
     */
    public RenderBounds getViewRenderBounds(ViewDefinition view, DataSet dataSet, ModelDefinition model, SpatialInformationObject object) throws Exception {
        RenderManager renderManager = RenderManager.createForView(view);
        prepareForRendering(renderManager);
        return getRenderBounds(renderManager, dataSet, model, object);
    }

    /**
     * Gives the bounds an object takes when drawn by a prepared render manager, with its layouts.
     * @return the bounds, in view system coordinates
     * @throws Exception when the object cannot be projected
     */
    public RenderBounds getRenderBounds(RenderManager renderManager, DataSet dataSet, ModelDefinition model, SpatialInformationObject object) throws Exception {
        return getRenderBounds(renderManager, dataSet, model, object, null);
    }

    private RenderBounds getRenderBounds(RenderManager renderManager, DataSet dataSet, ModelDefinition model, SpatialInformationObject object,
            ZModel zModel) throws Exception {
        RenderBounds bounds = new RenderBounds();
        renderer.addRenderBounds(RenderObject.create(renderManager, dataSet, model, object, zModel), bounds);
        for (LayoutSetup layout : layouts)
            layout.getRenderer().addRenderBounds(RenderObject.create(renderManager, dataSet, model, object, zModel), bounds);
        return bounds;
    }

    /**
     * Tells whether the drawing of an object, with its layouts, overlaps an area of a 2D view.
     * @param area the area in view system coordinates
     * @return false in 3D views and for objects without geometry
     * @throws Exception when the object cannot be projected
     */
    public boolean hasRenderOverlap(RenderManager renderManager, DataSet dataSet, ModelDefinition model, SpatialInformationObject object,
            ZModel zModel, SpatialBounds area) throws Exception {
        ViewDefinition view = renderManager.getViewDefinition();
        if (view.is3D() || area == null || !area.isValid())
            return false;
        RenderBounds bounds = getRenderBounds(renderManager, dataSet, model, object, zModel);
        return bounds.hasOverlap(view.getInverseScale(), area.getMin2D(), area.getMax2D());
    }

    /** @return a copy with copied modifiers and layouts; the renderers are shared */
    public LegendSetup copy() {
        LegendSetup copy = new LegendSetup(modelId, renderer, modifierSet.copy());
        for (LayoutSetup layout : layouts)
            copy.layouts.add(layout.copy());
        copy.scaleLimits = new ScaleRange(scaleLimits.getSmallestScale(), scaleLimits.getLargestScale());
        copy.layoutClipDistance = layoutClipDistance;
        copy.displayItem = displayItem;
        return copy;
    }

    @Override
    public String toString() {
        return "[LegendSetup:model=" + modelId + ",renderer=" + (renderer == null ? null : renderer.getClass().getSimpleName())
                + ",layouts=" + layouts.size() + "]";
    }
}
