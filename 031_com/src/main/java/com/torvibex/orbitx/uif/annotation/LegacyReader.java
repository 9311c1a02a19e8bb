package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.tool.message.Message;

/**
 * Converts annotations of an older layout, plain point, line and area models, to the five
 * annotation models. Points that have a text become scaled texts; every object takes its
 * description from an attribute named Description, Text or Label.
 */
public final class LegacyReader {

    /* Attributes a description is taken from, in this order. */
    private static final String[] DESCRIPTION_ATTRIBUTES = {"Description", "Text", "Label"};

    private LegacyReader() {
    }

    /**
     * @return true when the models are not the annotation models (none has an annotation model id)
     */
    static boolean isLegacy(Model[] models) {
        for (Model model : models) {
            long id = model.getId();
            if (id == Points.MODEL_ID || id == Lines.MODEL_ID || id == Areas.MODEL_ID
                    || id == ScaledTexts.MODEL_ID || id == UnscaledTexts.MODEL_ID) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convert models of the older layout.
     *
     * @param in   The models
     * @param refs The view the texts are created for
     * @return the point, line, area, scaled text and unscaled text models
     */
    public static Model[] readModels(Model[] in, ViewDefinition refs) {
        Model points = Model.create(Points.createDefinition());
        Model lines = Model.create(Lines.createDefinition());
        Model areas = Model.create(Areas.createDefinition());
        Model scaledTexts = Model.create(ScaledTexts.createDefinition());
        Model unscaledTexts = Model.create(UnscaledTexts.createDefinition());
        long nextId = 1;
        int skipped = 0;
        for (Model model : in) {
            ModelDefinition definition = model.getDefinition();
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                if (!object.hasSpatialObject()) {
                    skipped++;
                    continue;
                }
                SpatialObject spatialObject = object.getSpatialObject().copy();
                spatialObject.changeCoordinateModel(Annotations.COORDINATE_MODEL);
                String description = findDescription(definition, object);
                int compactType;
                Model target;
                if (spatialObject instanceof SpatialPoint) {
                    boolean text = description.length() > 0;
                    compactType = text ? 401 : 101;
                    target = text ? scaledTexts : points;
                } else if (spatialObject instanceof SpatialArea) {
                    compactType = 301;
                    target = areas;
                } else if (spatialObject instanceof SpatialLine) {
                    compactType = 201;
                    target = lines;
                } else {
                    skipped++;
                    continue;
                }
                SpatialInformationObject annotation = Annotations.createObject(nextId, compactType, spatialObject,
                        description, null, refs);
                if (annotation == null) {
                    skipped++;
                    continue;
                }
                target.addObject(annotation, true);
                nextId++;
            }
        }
        if (skipped > 0) {
            Message.printWarning("LegacyReader", skipped + " objects could not be converted to annotations");
        }
        return new Model[]{points, lines, areas, scaledTexts, unscaledTexts};
    }

    /* The first description attribute found in any attribute set of the object, "" when none. */
    private static String findDescription(ModelDefinition definition, SpatialInformationObject object) {
        for (String name : DESCRIPTION_ATTRIBUTES) {
            for (int s = 0; s < definition.getAttributeSetCount(); s++) {
                AttributeSetDefinition set = definition.getAttributeSet(s);
                if (set.indexOf(name) < 0) {
                    continue;
                }
                Object value = object.getAttribute(definition, set.getName(), name);
                if (value != null && value.toString().trim().length() > 0) {
                    return value.toString().trim();
                }
            }
        }
        return "";
    }
}
