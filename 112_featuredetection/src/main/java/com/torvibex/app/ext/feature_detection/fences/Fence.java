package com.torvibex.app.ext.feature_detection.fences;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * A fence followed profile by profile: each {@link Profile2D} gives the top of the fence in one
 * vertical plane across it. The final line joins those tops, cut to the two user points when the
 * user gave two.
 */
public class Fence implements DetectionFeature.I_DetectionFeature {

    private int featureID;

    /** The profiles, in order along the fence. */
    private final LinkedList<Profile2D> profiles = new LinkedList<>();

    /** The direction of the fence at the start, unit, in plan. */
    private final double[] direction;

    /** The two user points that limit the fence, or null. */
    private Coord3dDouble[] limits;

    /** The final line, in the detector CRS. */
    private List<Coord3dDouble> finalCoordinates;

    /**
     * @param first the profile at the start
     * @param direction the unit direction of the fence in plan
     */
    public Fence(Profile2D first, double[] direction) {
        profiles.add(first);
        this.direction = direction;
    }

    /**
     * Adds a profile at one end.
     * @param forward true for the end the direction points to
     * @param profile the profile
     */
    protected void add(boolean forward, Profile2D profile) {
        if (forward) profiles.addLast(profile);
        else profiles.addFirst(profile);
    }

    /** @param forward true for the end the direction points to @return the profile at that end */
    protected Profile2D getEnd(boolean forward) {
        return forward ? profiles.getLast() : profiles.getFirst();
    }

    /** @return the number of profiles */
    protected int getProfileCount() {
        return profiles.size();
    }

    /**
     * The outward direction at one end: from the profile before it to the end profile, or the
     * start direction while the fence has one profile.
     * @param forward true for the end the direction points to
     * @return the unit direction in plan
     */
    protected double[] getEndDirection(boolean forward) {
        if (profiles.size() >= 2) {
            Coord3dDouble end = forward ? profiles.getLast().getRefCoordinate() : profiles.getFirst().getRefCoordinate();
            Coord3dDouble before = forward ? profiles.get(profiles.size() - 2).getRefCoordinate() : profiles.get(1).getRefCoordinate();
            double dx = end.getX() - before.getX(), dy = end.getY() - before.getY();
            double length = Math.hypot(dx, dy);
            if (length > 0) return new double[] {dx / length, dy / length};
        }
        return forward ? direction : new double[] {-direction[0], -direction[1]};
    }

    /**
     * Follows the fence further from both ends in the point cloud the detector has open now.
     * @param fd the detector
     */
    protected void extend(FenceDetector fd) {
        Detector.follow(this, true, fd);
        Detector.follow(this, false, fd);
    }

    /**
     * Builds the final line from the tops of the profiles. With two user points, only the part
     * between them is kept; the points are remembered for later builds.
     * @param start the user points, or null to keep the ones given before
     * @param fd the detector
     */
    protected void buildFinalCoordinates(Coord3dDouble[] start, FenceDetector fd) {
        if (start != null && start.length == 2) limits = start;
        double tolerance = fd == null ? 0 : fd.params._step;
        List<Coord3dDouble> coordinates = new ArrayList<>();
        for (Profile2D profile : profiles) {
            Coord3dDouble top = profile.getRefCoordinate();
            if (top == null) continue;
            if (limits != null) {
                double t = positionAlong(limits[0], limits[1], top);
                double length = CoordinateUtils.distance2D(limits[0], limits[1]);
                if (t < -tolerance || t > length + tolerance) continue;
            }
            coordinates.add(top);
        }
        finalCoordinates = coordinates;
    }

    /* The position of c along the line from a to b, in metres from a. */
    private static double positionAlong(Coord3dDouble a, Coord3dDouble b, Coord3dDouble c) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double length = Math.hypot(dx, dy);
        if (length == 0) return 0;
        return ((c.getX() - a.getX()) * dx + (c.getY() - a.getY()) * dy) / length;
    }

    /** @return the length of the final line in plan (m) */
    protected double getLength() {
        double length = 0;
        for (int i = 1; finalCoordinates != null && i < finalCoordinates.size(); i++) {
            length += CoordinateUtils.distance2D(finalCoordinates.get(i - 1), finalCoordinates.get(i));
        }
        return length;
    }

    private SpatialLine getLine(List<Coord3dDouble> coordinates) {
        return new SpatialLine(SPath.fromPart(SPart.fromCoordinates(coordinates.toArray(new Coordinate[coordinates.size()]), false)));
    }

    /**
     * The fence as a line feature; a fence with fewer than two tops in its final line is drawn
     * from the tops of all its profiles, and one with a single top as that point twice.
     */
    @Override
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        if (finalCoordinates == null) buildFinalCoordinates(null, null);
        List<Coord3dDouble> coordinates = new ArrayList<>(finalCoordinates);
        if (coordinates.size() < 2) {
            coordinates.clear();
            for (Profile2D profile : profiles) {
                if (profile.getRefCoordinate() != null) coordinates.add(profile.getRefCoordinate());
            }
        }
        if (coordinates.isEmpty()) return null;
        if (coordinates.size() == 1) coordinates.add(coordinates.get(0).copy());
        Model model = getModel(modelType);
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, getModelLegend(modelType), true);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, getLine(coordinates).transformCRS(detectorCRS, targetCRS), attributes);
        return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<String, Object>(), 100.);
    }

    @Override
    public DetectedFeature[] getFeatures(String detectorCRS, String targetCRS, String modelType) {
        DetectedFeature feature = getFeature(detectorCRS, targetCRS, modelType);
        return feature == null ? new DetectedFeature[0] : new DetectedFeature[] {feature};
    }

    /**
     * The model of fence lines.
     * @param modelType the model type
     * @return the model
     */
    protected static Model getModel(String modelType) {
        AttributeSetDefinition asd;
        if (DetectionFeature.modelTypeDetector(modelType)) {
            asd = DetectionAttributes.getAttributeSetDefinition();
        } else {
            asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for (AttributeDefinition ad : getAttributeDefinitionList()) asd.add(ad);
        }
        return Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 5, 1, new AttributeSetDefinition[] {asd}));
    }

    /**
     * The attributes of a fence, in the order of the values of {@link #getModelLegend(String)}.
     * @return ID, length, lowest and highest Z of the top
     */
    protected static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.LENGTH_ATTRIBUTE,
                FeatureAttributes.Z_MINIMUM_ATTRIBUTE, FeatureAttributes.Z_MAXIMUM_ATTRIBUTE};
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        double zMin = Double.NaN, zMax = Double.NaN;
        if (finalCoordinates != null) {
            for (Coord3dDouble c : finalCoordinates) {
                if (Double.isNaN(zMin) || c.getZ() < zMin) zMin = c.getZ();
                if (Double.isNaN(zMax) || c.getZ() > zMax) zMax = c.getZ();
            }
        }
        Object[] values = {featureID, getLength(), zMin, zMax};
        if (!DetectionFeature.modelTypeDetector(modelType)) return values;
        String[] keys = {FeatureAttributes.ID, FeatureAttributes.LENGTH, FeatureAttributes.Z_MINIMUM, FeatureAttributes.Z_MAXIMUM};
        List<String> fds = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            fds.add(DetectionAttributes.getFD(keys[i]));
            texts.add(String.valueOf(values[i]));
        }
        return new Object[] {DetectionFeature.createFeatureLegend(fds, texts)};
    }

    @Override
    public Object[] getModelLegend(String modelType, int featureID) {
        return getModelLegend(modelType);
    }

    /**
     * Shows the top of every profile found so far.
     */
    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                       ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        for (Profile2D profile : profiles) {
            Coord3dDouble top = profile.getRefCoordinate();
            if (top != null) points.add(SpatialPoint.create(CoordinateModel.CM_3D, top.copy()));
        }
    }

    @Override
    public void setFeatureID(int featureID) {
        this.featureID = featureID;
    }

    @Override
    public int getFeatureID() {
        return featureID;
    }
}
