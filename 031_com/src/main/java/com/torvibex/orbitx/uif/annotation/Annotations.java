package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.tool.Colors;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * The structure shared by all annotations. Every annotation object has one attribute set named
 * "Annotation" that holds its compact type (see {@link Points}, {@link Lines}, {@link Areas},
 * {@link ScaledTexts} and {@link UnscaledTexts}), its description and its appearance; the legend of
 * the annotation models draws every object from these attributes.
 */
public final class Annotations {

    /** The coordinates of annotations: X and Y. */
    public static final CoordinateModel COORDINATE_MODEL = CoordinateModel.CM_2D;

    /** Name of the attribute set of annotations. */
    public static final String ATTRIBUTE_SET = "Annotation";

    /* Id of the attribute set of annotations. */
    private static final long ATTRIBUTE_SET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;

    /** Compact type of the annotation (see the classes of the five models). */
    public static final Field TYPE = new Field("Type", 0, 4);
    /** Free description; it also finds an annotation by name. */
    public static final Field DESCRIPTION = new Field("Description", 1, 8);
    /** Text of text annotations and notes. */
    public static final Field TEXT = new Field("Text", 2, 8);
    /** Offset of a text from its point, in system units. */
    public static final Field OFFSET_X = new Field("OffsetX", 3, 7);
    public static final Field OFFSET_Y = new Field("OffsetY", 4, 7);
    /** Point the callout of a text points to. */
    public static final Field CALLOUT_X = new Field("CalloutX", 5, 7);
    public static final Field CALLOUT_Y = new Field("CalloutY", 6, 7);
    /** Outline (or text) color, as text. */
    public static final Field OUTLINE_COLOR = new Field("OutlineColor", 7, 8);
    /** Fill (or text box) color, as text. */
    public static final Field FILL_COLOR = new Field("FillColor", 8, 8);
    /** Symbol size, line width or font size. */
    public static final Field SIZE = new Field("Size", 9, 7);
    /** Rotation in degrees. */
    public static final Field ROTATION = new Field("Rotation", 10, 7);
    /** Text style: 0 plain, 1 box, 2 callout. */
    public static final Field STYLE = new Field("Style", 11, 4);
    /** 1 for a rounded text box. */
    public static final Field ROUNDED = new Field("Rounded", 12, 4);

    private static final Field[] FIELDS = {TYPE, DESCRIPTION, TEXT, OFFSET_X, OFFSET_Y, CALLOUT_X, CALLOUT_Y,
            OUTLINE_COLOR, FILL_COLOR, SIZE, ROTATION, STYLE, ROUNDED};

    private Annotations() {
    }

    /**
     * One attribute of the "Annotation" set, read and written on annotation objects.
     */
    public static final class Field {
        private final String name;
        private final int index;
        private final int type;

        Field(String name, int index, int type) {
            this.name = name;
            this.index = index;
            this.type = type;
        }

        /** @return the name of the attribute */
        public String getName() {
            return name;
        }

        private static AttributeSet getSet(SpatialInformationObject object) {
            AttributeSet set = findSet(object);
            if (set == null) {
                throw new IllegalArgumentException("Annotations : Object " + object.getObjectId() + " is no annotation");
            }
            return set;
        }

        /** @return the value, null when not set */
        public Object get(SpatialInformationObject object) {
            AttributeSet set = getSet(object);
            return index < set.size() ? set.getRawObject(index) : null;
        }

        /** @return the value as text, "" when not set */
        public String getString(SpatialInformationObject object) {
            Object value = get(object);
            return value == null ? "" : value.toString();
        }

        /** @return the value as number, defaultValue when not set */
        public double getDouble(SpatialInformationObject object, double defaultValue) {
            Object value = get(object);
            return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
        }

        public void setString(SpatialInformationObject object, String value) {
            getSet(object).setRawObject(index, value == null ? "" : value);
        }

        public void setDouble(SpatialInformationObject object, double value) {
            getSet(object).setRawObject(index, Double.valueOf(value));
        }

        public void setInt(SpatialInformationObject object, int value) {
            getSet(object).setRawObject(index, Integer.valueOf(value));
        }

        public void setColor(SpatialInformationObject object, Color value) {
            setString(object, value == null ? "" : Colors.toString(value));
        }

        /* The definition of the attribute. */
        AttributeDefinition createDefinition() {
            return new AttributeDefinition(name, null, type, null);
        }
    }

    /**
     * The appearance of one annotation model: a renderer and the modifiers that take their values
     * from the annotation attributes.
     */
    public static final class Style {
        private final Supplier<Renderer> rendererFactory;
        private final Renderer renderer;
        private final ArrayList<Modifier> modifiers;

        Style(Supplier<Renderer> rendererFactory) {
            this.rendererFactory = rendererFactory;
            this.renderer = rendererFactory.get();
            this.modifiers = new ArrayList<Modifier>();
        }

        /* Add a parameter with a fixed value. */
        Style set(ParameterDescription parameter, Object value) {
            modifiers.add(Modifier.create(parameter, value));
            return this;
        }

        /* Add a parameter with a fixed value in the given unit. */
        Style setTyped(ParameterDescription parameter, Object value, String valueType, String valueUnit) {
            modifiers.add(Modifier.createTyped(parameter, value, valueType, valueUnit));
            return this;
        }

        /* Add a parameter taken from an annotation attribute, with a default value. */
        Style link(ParameterDescription parameter, Field field, Object defaultValue) {
            Modifier modifier = Modifier.create(parameter, defaultValue);
            modifier.setAttributeQuery(AttributeQuery.create(ATTRIBUTE_SET, field.getName()));
            modifiers.add(modifier);
            return this;
        }

        /* Add a parameter taken from an annotation attribute, in the given unit. */
        Style linkTyped(ParameterDescription parameter, Field field, Object defaultValue, String valueType,
                        String valueUnit) {
            Modifier modifier = Modifier.createTyped(parameter, defaultValue, valueType, valueUnit);
            modifier.setAttributeQuery(AttributeQuery.create(ATTRIBUTE_SET, field.getName()));
            modifiers.add(modifier);
            return this;
        }

        /** @return the renderer that draws the model, to look up its parameters */
        public Renderer getRenderer() {
            return renderer;
        }

        /** @return a new set of the modifiers of the model */
        public ModifierSet createModifierSet() {
            ModifierSet set = new ModifierSet();
            for (Modifier modifier : modifiers) {
                set.add(modifier.copy());
            }
            return set;
        }

        /* The legend setup of a model with this appearance. */
        LegendSetup createLegendSetup(long modelId) {
            return new LegendSetup(modelId, rendererFactory.get(), createModifierSet());
        }
    }

    /* The attribute set definition of annotations. */
    static AttributeSetDefinition createAttributeSetDefinition() {
        AttributeSetDefinition definition = new AttributeSetDefinition(ATTRIBUTE_SET_ID, ATTRIBUTE_SET);
        definition.setShouldHaveAttributeSets(true);
        for (Field field : FIELDS) {
            definition.add(field.createDefinition());
        }
        return definition;
    }

    /* The definition of an annotation model. */
    static ModelDefinition createDefinition(long id, String name, int spatialObjectType, int spatialGeometry) {
        ModelDefinition definition = new ModelDefinition(id, name, COORDINATE_MODEL, spatialObjectType, spatialGeometry);
        definition.addAttributeSet(createAttributeSetDefinition());
        return definition;
    }

    /**
     * @return the legend that draws the five annotation models
     */
    public static Legend createLegend() {
        return new Legend("Annotations", false, new LegendSetup[]{
                Points.ATTRIBUTES.createLegendSetup(Points.MODEL_ID),
                Lines.ATTRIBUTES.createLegendSetup(Lines.MODEL_ID),
                Areas.ATTRIBUTES.createLegendSetup(Areas.MODEL_ID),
                ScaledTexts.ATTRIBUTES.createLegendSetup(ScaledTexts.MODEL_ID),
                UnscaledTexts.ATTRIBUTES.createLegendSetup(UnscaledTexts.MODEL_ID)});
    }

    /*
     * A new annotation object with default attributes: type, description, offset, black outline,
     * white fill and the default size of its kind.
     */
    static SpatialInformationObject createBaseObject(long objectId, int compactType, SpatialObject spatialObject,
                                                     String description, Point2D offset, double size) {
        Object[] values = new Object[FIELDS.length];
        values[TYPE.index] = Integer.valueOf(compactType);
        values[DESCRIPTION.index] = description == null ? "" : description;
        values[TEXT.index] = "";
        values[OFFSET_X.index] = Double.valueOf(offset == null ? 0.0 : offset.getX());
        values[OFFSET_Y.index] = Double.valueOf(offset == null ? 0.0 : offset.getY());
        values[CALLOUT_X.index] = Double.valueOf(0.0);
        values[CALLOUT_Y.index] = Double.valueOf(0.0);
        values[OUTLINE_COLOR.index] = Colors.toString(Color.BLACK);
        values[FILL_COLOR.index] = Colors.toString(Color.WHITE);
        values[SIZE.index] = Double.valueOf(size);
        values[ROTATION.index] = Double.valueOf(0.0);
        values[STYLE.index] = Integer.valueOf(0);
        values[ROUNDED.index] = Integer.valueOf(0);
        AttributeSet set = new AttributeSet(ATTRIBUTE_SET_ID, 0L, values);
        return new SpatialInformationObject(objectId, spatialObject, new AttributeSet[]{set});
    }

    /**
     * Create an annotation object.
     *
     * @param objectId      Id of the object
     * @param compactType   Its compact type
     * @param spatialObject Its geometry, in the CRS of the annotation dataset
     * @param description   Its description (the text of text annotations), may be null
     * @param offset        Offset of a text from its point in system units, may be null
     * @param views         The view the annotation is drawn in
     * @return the object, null for an unknown type or a geometry that does not fit it
     */
    public static SpatialInformationObject createObject(long objectId, int compactType, SpatialObject spatialObject,
                                                        String description, Point2D offset, ViewDefinition views) {
        if (Points.hasType(compactType)) {
            return Points.createObject(objectId, compactType, spatialObject, description);
        }
        if (Lines.hasType(compactType)) {
            return Lines.createObject(objectId, compactType, spatialObject, description);
        }
        if (Areas.hasType(compactType)) {
            return Areas.createObject(objectId, compactType, spatialObject, description);
        }
        if (!(spatialObject instanceof SpatialPoint)) {
            return null;
        }
        if (ScaledTexts.hasType(compactType)) {
            return ScaledTexts.createTextObject(objectId, compactType, (SpatialPoint) spatialObject, description, offset, views);
        }
        if (UnscaledTexts.hasType(compactType)) {
            return UnscaledTexts.createTextObject(objectId, compactType, (SpatialPoint) spatialObject, description, offset, views);
        }
        return null;
    }

    /**
     * @return the compact type of an annotation object, 0 when it has none
     */
    public static int getType(SpatialInformationObject object) {
        AttributeSet set = findSet(object);
        if (set == null || set.size() == 0) {
            return 0;
        }
        Object value = set.getRawObject(TYPE.index);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * @return the description of an annotation object, "" when it has none
     */
    public static String getDescription(SpatialInformationObject object) {
        return DESCRIPTION.getString(object);
    }

    /* The annotation attribute set of an object, null when it has none. */
    private static AttributeSet findSet(SpatialInformationObject object) {
        for (int i = 0; i < object.getAttributeSetCount(); i++) {
            AttributeSet set = object.getAttributeSetAt(i);
            if (set.getSetDefinitionId() == ATTRIBUTE_SET_ID) {
                return set;
            }
        }
        return null;
    }

    /* True when a type is in a list of types. */
    static boolean contains(int[] types, int compactType) {
        for (int type : types) {
            if (type == compactType) {
                return true;
            }
        }
        return false;
    }
}
