package com.torvibex.orbitx.interactive.construction;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.style.LineStyle;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.Color;

/**
 * The construction circles: their model (id {@value #MODEL_ID}), their type flag and the shared
 * drawing style. A circle is stored as a closed line of two half-circle arcs, starting east of
 * the centre.
 */
public final class Circles {

    /** The type flag of construction circles. */
    public static final int TYPE = 4;

    /** The id of the model of the construction circles. */
    public static final long MODEL_ID = 301;

    private static final Modifier COLOR = Modifier.create(LineStyle._COLOR.addPrefix("Outline."), Color.magenta);

    private Circles() {
    }

    /**
     * @param type a construction type (flags)
     * @return true if the type includes construction circles
     */
    public static boolean hasType(int type) {
        return (type & TYPE) != 0;
    }

    /** @return a new model definition for construction circles */
    public static ModelDefinition createModelDefinition() {
        return new ModelDefinition(MODEL_ID, "ConstructionCircles", Constructions.COORDINATE_MODEL, 5, ModelDefinition.LINE);
    }

    /** @return the legend setup drawing the construction circles */
    static LegendSetup createLegendSetup() {
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(COLOR);
        return new LegendSetup(MODEL_ID, new PathRenderer(), modifiers);
    }

    /** @param color the colour of the construction circles */
    public static void setColorConstructionLine(Color color) {
        COLOR.setDefaultValue(LineStyle._COLOR, color);
    }

    /**
     * Build the geometry of a circle.
     *
     * @param centerX x of the centre
     * @param centerY y of the centre
     * @param radius  the radius (positive)
     * @return the closed line
     */
    public static SpatialLine createCircle(double centerX, double centerY, double radius) {
        SPath path = new SPath(Constructions.COORDINATE_MODEL);
        path.moveTo(Constructions.COORDINATE_MODEL.createXY(centerX + radius, centerY));
        path.arcTo(Constructions.COORDINATE_MODEL.createXY(centerX, centerY + radius),
                Constructions.COORDINATE_MODEL.createXY(centerX - radius, centerY));
        path.arcTo(Constructions.COORDINATE_MODEL.createXY(centerX, centerY - radius),
                Constructions.COORDINATE_MODEL.createXY(centerX + radius, centerY));
        return new SpatialLine(path);
    }

    /**
     * Get the centre and radius of a circle object.
     *
     * @param circle a circle made by {@link #createCircle(double, double, double)}
     * @return {centre x, centre y, radius}
     */
    public static double[] getCircle(SpatialInformationObject circle) {
        Coordinate[] c = circle.getSpatialObject().getPath().listCoordinates();
        /* The east point and the west point (the end of the first arc) give the diameter. */
        Coordinate east = c[0];
        Coordinate west = c[2];
        double cx = (east.getX() + west.getX()) / 2;
        double cy = (east.getY() + west.getY()) / 2;
        return new double[] {cx, cy, Math.hypot(east.getX() - cx, east.getY() - cy)};
    }
}
