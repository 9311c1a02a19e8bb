package com.torvibex.app.torvibex.tool.georeference;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.AffineTransform2D;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform3D;
import com.torvibex.orbit.core.geom.Transforms;
import com.torvibex.orbit.core.geom.Transforms3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * The control points of a georeference: pairs of a source coordinate (image pixel column and row,
 * or a coordinate of the data) and the target coordinate it must get. The transform of a method is
 * fitted by least squares on the complete pairs; each pair then has a residual, the distance
 * between its target and its transformed source.
 */
public final class ControlPoints {

    /** One control point; a missing value is NaN. */
    public static final class Pair {
        /** The name of the point. */
        public String name;
        /** The source coordinate: x, y, z. */
        public final double[] source = {Double.NaN, Double.NaN, 0.0};
        /** The target coordinate: x, y, z. */
        public final double[] target = {Double.NaN, Double.NaN, 0.0};
        /** The residual after the last fit (NaN when not fitted). */
        public double residual = Double.NaN;

        /**
         * @param name the name of the point
         */
        public Pair(String name) {
            this.name = name;
        }

        /**
         * @return true when the source and target X and Y are known
         */
        public boolean isComplete() {
            return !Double.isNaN(source[0]) && !Double.isNaN(source[1]) && !Double.isNaN(target[0])
                    && !Double.isNaN(target[1]);
        }
    }

    private final ArrayList<Pair> pairs = new ArrayList<Pair>();

    /**
     * @return the control points, in order
     */
    public List<Pair> getPairs() {
        return pairs;
    }

    /**
     * Add a control point.
     * @param name the name
     * @param source the source x, y, z (null or NaN values when not known)
     * @param target the target x, y, z (null or NaN values when not known)
     * @return the new control point
     */
    public Pair add(String name, double[] source, double[] target) {
        Pair pair = new Pair(name);
        if (source != null) {
            System.arraycopy(source, 0, pair.source, 0, Math.min(3, source.length));
        }
        if (target != null) {
            System.arraycopy(target, 0, pair.target, 0, Math.min(3, target.length));
        }
        pairs.add(pair);
        return pair;
    }

    /**
     * The least number of complete control points a method needs.
     * @param method the method ({@link Transforms#METHOD_TRANSLATION}, SIMILARITY or AFFINE)
     * @param threeD true for a 3D fit
     * @return the number of points
     */
    public static int minimumPoints(String method, boolean threeD) {
        if (Transforms.METHOD_TRANSLATION.equalsIgnoreCase(method)) {
            return 1;
        }
        if (Transforms.METHOD_SIMILARITY.equalsIgnoreCase(method)) {
            return 2;
        }
        return threeD ? 4 : 3;
    }

    /**
     * @return the number of complete control points
     */
    public int getCompleteCount() {
        int count = 0;
        for (Pair pair : pairs) {
            if (pair.isComplete()) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param source true for the source coordinates, false for the targets
     * @return the coordinates of the complete control points
     */
    public List<Coordinate> getCoordinates(boolean source) {
        ArrayList<Coordinate> list = new ArrayList<Coordinate>();
        for (Pair pair : pairs) {
            if (pair.isComplete()) {
                double[] c = source ? pair.source : pair.target;
                list.add(new Coord3dDouble(c[0], c[1], c[2]));
            }
        }
        return list;
    }

    /**
     * Fit the 2D transform of a method and set the residuals.
     * @param method the method
     * @return the transform of source to target coordinates
     * @throws IllegalArgumentException when there are too few or degenerate points
     */
    public AffineTransform fit2D(String method) {
        checkCount(method, false);
        AffineTransform transform = Transforms.find(method, getCoordinates(true), getCoordinates(false));
        for (Pair pair : pairs) {
            if (pair.isComplete()) {
                double[] p = {pair.source[0], pair.source[1]};
                transform.transform(p, 0, p, 0, 1);
                pair.residual = Math.hypot(p[0] - pair.target[0], p[1] - pair.target[1]);
            }
            else {
                pair.residual = Double.NaN;
            }
        }
        return transform;
    }

    /**
     * Fit the transform of a method and set the residuals.
     * @param method the method
     * @param threeD true for a 3D fit (heights included)
     * @return the transform of source to target coordinates
     * @throws IllegalArgumentException when there are too few or degenerate points
     */
    public CoordinateTransform fit(String method, boolean threeD) {
        if (!threeD) {
            return AffineTransform2D.fromAffineTransform(fit2D(method), null);
        }
        checkCount(method, true);
        CoordinateTransform3D transform = new CoordinateTransform3D(Transforms3D.find(method, getCoordinates(true),
                getCoordinates(false)));
        for (Pair pair : pairs) {
            if (pair.isComplete()) {
                Coordinate t = transform.transform(new Coord3dDouble(pair.source[0], pair.source[1], pair.source[2]));
                double dx = t.getX() - pair.target[0];
                double dy = t.getY() - pair.target[1];
                double dz = t.getZ() - pair.target[2];
                pair.residual = Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            else {
                pair.residual = Double.NaN;
            }
        }
        return transform;
    }

    /**
     * @return the root mean square of the residuals of the complete points (NaN before a fit)
     */
    public double getRMS() {
        double sum = 0;
        int count = 0;
        for (Pair pair : pairs) {
            if (pair.isComplete()) {
                if (Double.isNaN(pair.residual)) {
                    return Double.NaN;
                }
                sum += pair.residual * pair.residual;
                count++;
            }
        }
        return count == 0 ? Double.NaN : Math.sqrt(sum / count);
    }

    /**
     * Add the points of models as target coordinates, named after their first text attribute or
     * their object id.
     * @param models the models holding the points
     * @return the number of points added
     */
    public int addTargets(Model[] models) {
        int added = 0;
        for (Model model : models) {
            ModelDefinition definition = model.getDefinition();
            String[] nameAttribute = findTextAttribute(definition);
            for (SpatialInformationObject object : model.listObjects()) {
                if (!(object.getSpatialObject() instanceof SpatialPoint)) {
                    continue;
                }
                Coordinate c = ((SpatialPoint) object.getSpatialObject()).getCoordinate(0);
                Object name = nameAttribute == null ? null : object.getAttribute(definition, nameAttribute[0], nameAttribute[1]);
                add(name != null ? name.toString() : "" + object.getObjectId(), null, new double[]{c.getX(), c.getY(), c.getZ()});
                added++;
            }
        }
        return added;
    }

    /** The {set, attribute} names of the first text attribute of a model, or null. */
    private static String[] findTextAttribute(ModelDefinition definition) {
        for (AttributeSetDefinition set : definition.listAttributeSets()) {
            if (ModelDefinition.isMetaAttributeSetId(set.getId())) {
                continue;
            }
            for (AttributeDefinition attribute : set.list()) {
                if (attribute.getType() == 8) {
                    return new String[]{set.getName(), attribute.getName()};
                }
            }
        }
        return null;
    }

    /** Check that a method has enough points. */
    private void checkCount(String method, boolean threeD) {
        int needed = minimumPoints(method, threeD);
        int count = getCompleteCount();
        if (count < needed) {
            throw new IllegalArgumentException("The method '" + method + "' needs " + needed + " complete control points, not "
                    + count);
        }
    }
}
