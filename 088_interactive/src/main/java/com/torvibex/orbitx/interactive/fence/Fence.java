package com.torvibex.orbitx.interactive.fence;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.style.LineStyle;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.Color;

/**
 * The model, legend and objects of a fence: one area (or, in the line variant, one line) in the
 * coordinates of the 2D map, kept in model {@value #MODEL_ID}.
 */
public final class Fence {

    /** The id of the fence model. */
    public static final long MODEL_ID = 401;

    /** The coordinate model of the fence (the 2D map). */
    public static final CoordinateModel COORDINATE_MODEL = CoordinateModel.CM_2D;

    /** Colour of the fence outline. */
    public static final Color COLOR = new Color(255, 128, 0);

    private Fence() {
    }

    /** @return a new model definition for a fence area */
    public static ModelDefinition createModelDefinition() {
        return new ModelDefinition(MODEL_ID, "Fence", COORDINATE_MODEL, 6, ModelDefinition.AREA);
    }

    /** @return a new model definition for a fence line */
    public static ModelDefinition createLineModelDefinition() {
        return new ModelDefinition(MODEL_ID, "FenceLines", COORDINATE_MODEL, 5, ModelDefinition.LINE);
    }

    /** @return the legend drawing a fence area */
    public static Legend createLegend() {
        return createLegend("Fence");
    }

    /** @return the legend drawing a fence line */
    public static Legend createLineLegend() {
        return createLegend("Fence lines");
    }

    private static Legend createLegend(String name) {
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(Modifier.create(LineStyle._COLOR.addPrefix("Outline."), COLOR));
        return new Legend(name, false, new LegendSetup[] {new LegendSetup(MODEL_ID, new PathRenderer(), modifiers)});
    }

    /** @return a new, empty fence area */
    public static SpatialPath createSpatialPath() {
        return new SpatialArea(new SPath(COORDINATE_MODEL));
    }

    /** @return a new, empty fence line */
    public static SpatialPath createLineSpatialPath() {
        return new SpatialLine(new SPath(COORDINATE_MODEL));
    }

    /** @return a new fence object (id 1) with an empty area */
    public static SpatialInformationObject createObject() {
        return new SpatialInformationObject(1, createSpatialPath(), null);
    }

    /** @return a new fence object (id 1) with an empty line */
    public static SpatialInformationObject createLineObject() {
        return new SpatialInformationObject(1, createLineSpatialPath(), null);
    }
}
