/*
 * Holds one tree detection result, either measured from a Tree or only a coordinate where
 * detection failed, and turns it into an output feature. The constructors store the location and
 * call loadMeasures, which converts lengths with UnitManager, keeps inclinations as returned and
 * records the issue triple produced by TestingMessages. After setID assigns the identifier,
 * getSpatialInformationObject wraps the coordinate in a 3D point and attaches an attribute set
 * whose values come from getModelLegend. getAttributes declares the output attributes in the same
 * order that the legend values follow after the ID.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.uif.util.unit.UnitManager;

import java.util.ArrayList;
import java.util.List;

public class TreeCandidate {
    private int treeId;
    private Coord3dDouble coordinate;
    private double trunkDiameter, trunkHeight, crownDiameter, treeHeight, inclinationTrunk, inclinationTree,
            inclinationDelta;
    private String issue, issueDescription, resolutionAdvice;

    /**
     * The tree's representation coordinate becomes the candidate's location.
     */
    public TreeCandidate(Tree tree, String[] msgs, String unit) {
        this.coordinate = tree.getRepresentation();
        loadMeasures(tree, msgs, unit);
    }

    /**
     * Passing a null tree makes every tree getter in loadMeasures throw; each exception is caught,
     * so all six measures become FeatureAttributes.MISSING_VALUE and only the coordinate and the
     * messages carry information.
     */
    public TreeCandidate(Coord3dDouble coord, String[] msgs, String unit) {
        this.coordinate = coord;
        loadMeasures(null, msgs, unit);
    }

    /**
     * Each measure sits in its own try block, so one failing getter leaves the others intact.
     * Lengths pass through UnitManager.getNewValue with the requested unit, while inclinations are
     * stored without conversion.
     */
    private void loadMeasures(Tree tree, String[] msgs, String unit) {
        try {
            trunkDiameter = UnitManager.getNewValue(0, tree.getTrunkDiameter(), unit);
        } catch (Exception e) {
            trunkDiameter = FeatureAttributes.MISSING_VALUE;
        }
        try {
            trunkHeight = UnitManager.getNewValue(0, tree.getTrunkHeight(), unit);
        } catch (Exception e) {
            trunkHeight = FeatureAttributes.MISSING_VALUE;
        }
        try {
            crownDiameter = UnitManager.getNewValue(0, tree.getCrownDiameter(), unit);
        } catch (Exception e) {
            crownDiameter = FeatureAttributes.MISSING_VALUE;
        }
        try {
            treeHeight = UnitManager.getNewValue(0, tree.getTreeHeight(), unit);
        } catch (Exception e) {
            treeHeight = FeatureAttributes.MISSING_VALUE;
        }
        try {
            inclinationTrunk = tree.getInclinationTrunk();
        } catch (Exception e) {
            inclinationTrunk = FeatureAttributes.MISSING_VALUE;
        }
        try {
            inclinationTree = tree.getInclinationTree();
        } catch (Exception e) {
            inclinationTree = FeatureAttributes.MISSING_VALUE;
        }
        // The delta is marked missing when either inclination is NaN; otherwise it is the absolute
        // difference, e.g. 12.0 and 9.5 give 2.5.
        if (Double.isNaN(inclinationTrunk) || Double.isNaN(inclinationTree)) {
            inclinationDelta = FeatureAttributes.MISSING_VALUE;
        } else {
            inclinationDelta = Math.abs(inclinationTrunk - inclinationTree);
        }

        // A non-null msgs must have at least three entries in issue, description and resolution
        // order, as the TestingMessages triples do; a null array leaves all three fields as empty
        // strings.
        if (msgs == null) {
            issue = "";
            issueDescription = "";
            resolutionAdvice = "";
        } else {
            issue = msgs[0];
            issueDescription = msgs[1];
            resolutionAdvice = msgs[2];
        }
    }

    /**
     * treeId stays 0 until this is called, and whatever it holds becomes the object id in
     * getSpatialInformationObject.
     */
    protected void setID(int id) {
        this.treeId = id;
    }

    protected int getID() {
        return treeId;
    }

    /**
     * Registers ten attributes, one per legend value after the ID; Z_RANGE is the slot that
     * receives treeHeight.
     */
    protected static void getAttributes(AttributeSetDefinition asd) {
        asd.add(FeatureAttributes.TREE_TRUNK_DIAMETER_ATTRIBUTE);
        asd.add(FeatureAttributes.TREE_TRUNK_HEIGHT_ATTRIBUTE);
        asd.add(FeatureAttributes.TREE_CROWN_DIAMETER_ATTRIBUTE);
        asd.add(FeatureAttributes.Z_RANGE_ATTRIBUTE);
        asd.add(FeatureAttributes.TREE_TRUNK_INCLINATION_ATTRIBUTE);
        asd.add(FeatureAttributes.TREE_INCLINATION_ATTRIBUTE);
        asd.add(FeatureAttributes.INCLINATION_DELTA_ATTRIBUTE);
        asd.add(FeatureAttributes.ISSUE_ATTRIBUTE);
        asd.add(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE);
        asd.add(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE);
    }

    /**
     * Gets the spatial information object associated to a detected tree
     *
     * @param modelDefinition the model definition
     * @param sourceModelType the model type of the model's source
     * @return a SpatialInformationObject of the detected tree
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition, String sourceModelType) {
        // Only the first attribute set of the model definition is used for the output.
        AttributeSetDefinition outputDefinition = modelDefinition.getAttributeSet(0);
        Object[] legend = getModelLegend(sourceModelType);
        AttributeSet outputRepresentation = AttributeSet.create(outputDefinition, 0L, legend, true);
        // The point holds a single coordinate, the candidate's location.
        SpatialPoint spatialPoint = new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[]{coordinate});
        return SpatialInformationObject.create(treeId, spatialPoint, outputRepresentation);
    }

    /**
     * Gets the output model legend
     *
     * @param sourceModelType the model type of the model's source
     * @return the formatted legend
     */
    public Object[] getModelLegend(String sourceModelType) {
        Object[] legend;
        // Detector-type source models get one combined feature legend built from two parallel
        // lists of descriptors and string values; other models get the raw values as an
        // eleven-element array.
        if (DetectionFeature.modelTypeDetector(sourceModelType)) {
            List legendList = new ArrayList<>();
            List<String> legendValues = new ArrayList<>();
            // Each descriptor is added together with its value, so the two lists stay
            // index-aligned for createFeatureLegend.
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.ID));
            legendValues.add(String.valueOf(treeId));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.TREE_TRUNK_DIAMETER));
            legendValues.add(String.valueOf(trunkDiameter));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.TREE_TRUNK_HEIGHT));
            legendValues.add(String.valueOf(trunkHeight));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.TREE_CROWN_DIAMETER));
            legendValues.add(String.valueOf(crownDiameter));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.Z_RANGE));
            legendValues.add(String.valueOf(treeHeight));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.TREE_TRUNK_INCLINATION));
            legendValues.add(String.valueOf(inclinationTrunk));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.TREE_INCLINATION));
            legendValues.add(String.valueOf(inclinationTree));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.INCLINATION_DELTA));
            legendValues.add(String.valueOf(inclinationDelta));
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE));
            legendValues.add(issue);
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE_DESCRIPTION));
            legendValues.add(issueDescription);
            legendList.add(DetectionAttributes.getFD(FeatureAttributes.RESOLUTION_ADVICE));
            legendValues.add(resolutionAdvice);
            legend = new Object[]{DetectionFeature.createFeatureLegend(legendList, legendValues)};
        } else {
            // Values keep their numeric types here and follow the ID-then-getAttributes order.
            legend = new Object[]{treeId, trunkDiameter, trunkHeight, crownDiameter, treeHeight, inclinationTrunk,
                    inclinationTree, inclinationDelta, issue, issueDescription, resolutionAdvice};
        }
        return legend;
    }

    protected Coord3dDouble getCoordinate() {
        return coordinate;
    }
}
