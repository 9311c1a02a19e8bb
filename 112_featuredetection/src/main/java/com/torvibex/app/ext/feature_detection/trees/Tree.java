/*
 * Models one tree found in a point cloud: its trunk and crown measurements, its trunk and
 * whole-tree axis lines, and whether detection failed, and turns these into attribute rows,
 * geometry and point-cloud files. A tree is built either from a trunk cross-section area and base
 * height, or from a bare coordinate when detection failed (see createFailedTree). Protected
 * setters then fill heights, diameters and inclination lines in place. Output calls (getFeature,
 * getSpatialInformationObject) first mark the tree failed if it has no tree line, then run
 * setLegend to turn the measurements into the legend fields, which every legend and attribute
 * builder reads. Geometry getters return null once the tree is failed, and
 * saveSelectionAndPointCloud writes the tree's selection and derived point cloud.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedSpatialAttribute;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Measurements are stored as boxed Doubles so that null can mean "not measured". The legend code
 * maps null to FeatureAttributes.MISSING_VALUE, but the primitive getters unbox and throw
 * NullPointerException if called before the value is set.
 */
public class Tree implements DetectionFeature.I_DetectionFeature {

    /**
     * Assigned through setFeatureID; used as the object id of every spatial object built here and
     * to name the per-feature project files.
     */
    private int featureId;
    /**
     * Trunk cross-section whose centroid places the tree; null for trees made with the
     * coordinate-only constructor, so getTrunkCenter and setTrunkRepresentation(double) must not
     * be called on those.
     */
    private SpatialArea area;
    private double baseZ;
    /**
     * Height that splits contains() into the trunk test (at or below) and the crown test (above);
     * the area constructor sets it to baseZ and no method here changes it.
     */
    private double trunkLimitZ;
    /**
     * Current position of the tree; every point, circle and vertical fallback line produced by
     * this class is built around its X and Y.
     */
    private Coord3dDouble representation;

    /**
     * Horizontal trunk size, used as a diameter by contains, checkTrunkOverlap and the trunk
     * circle.
     */
    private Double trunkDiameter;
    private Double zMin;
    private Double zMax;
    /**
     * Vertical extent reported as the tree height and as the Z-range legend value.
     */
    private Double zRange;

    private Double crownDiameter;
    private Double crownDiameterZ;
    /**
     * Selects the radius factor in contains(); it is compared against the ParamsDefinition
     * crown-diameter constants.
     */
    private String crownDiameterType;

    /**
     * Axis fitted to the trunk; when present, trunk end points are projected onto it rather than
     * placed straight above representation.
     */
    private OLine3D trunkLine;
    /**
     * Axis of the whole tree; a null value makes getFeature and getSpatialInformationObject mark
     * the tree as failed.
     */
    private OLine3D treeLine;
    private Double inclinationTrunk;
    private Double inclinationTree;

    /**
     * Cache filled by the first overlaps() call from the crown diameter at that moment;
     * setNewCrownDiameter does not clear it.
     */
    private SpatialBounds bounds;

    /**
     * Height above zMin, not an absolute Z; setTrunkHeight derives it and the middle and trunk-top
     * coordinates add it back to zMin.
     */
    private double trunkHeight;
    private SeedPoint seedPoint;
    /**
     * Once true, setLegend writes missing values and issue texts, and the geometry getters return
     * null.
     */
    private boolean failed = false;

    /**
     * [0] = issue type
     * [1] = issue description
     * [2] = resolution advice
     */
    private String[] legendValues;

    // Legend values
    private int treeId;
    /**
     * Output fields filled by setLegend; getModelLegend and getSpatialInformationObject read them
     * as they are, so setLegend must run first or they keep their defaults.
     */
    private double trunkDiameterValue;
    private double trunkHeightValue;
    private double crownDiameterValue;
    private double zRangeValue;
    private double trunkInclinationValue;
    private double treeInclinationValue;
    private double inclinationDeltaValue;
    /**
     * 1 for a detected tree, 0 for a failed one.
     */
    private int featureDetectedValue;
    private String issueValue;
    private String issueDescriptionValue;
    private String resolutionAdviceValue;

    /**
     * Places the tree at the area centroid at baseZ and uses baseZ as the trunk/crown boundary for
     * contains().
     */
    public Tree(SpatialArea area, double baseZ) {
        this.area = area;
        this.baseZ = baseZ;
        this.trunkLimitZ = baseZ;
        Coord2dDouble cd = area.getCentroid();
        this.representation = new Coord3dDouble(cd.getX(), cd.getY(), this.baseZ);
        this.failed = false;
    }

    /**
     * Leaves area null, trunkLimitZ at 0 and every measurement null; createFailedTree uses this
     * form.
     */
    public Tree(Coord3dDouble cd) {
        this.representation = cd;
    }

    protected Coord3dDouble getRepresentation() {
        return this.representation;
    }

    /**
     * Recomputed from the area on each call, so it does not follow later moves of representation;
     * requires a non-null area.
     */
    protected Coord3dDouble getTrunkCenter() {
        Coord2dDouble cd = this.area.getCentroid();
        return new Coord3dDouble(cd.getX(), cd.getY(), this.baseZ);
    }


    protected void setZMin(double zMin) {
        this.zMin = zMin;
    }

    protected Double getZMin() {
        return this.zMin;
    }

    protected void setZMax(double zMax) {
        this.zMax = zMax;
    }

    /**
     * Unboxes zMax, so it throws if setZMax has not run.
     */
    protected double getZMax() {
        return this.zMax;
    }

    protected void setZRange(double zRange) {
        this.zRange = zRange;
    }

    /**
     * Returns the Z range set by setZRange, not zMax minus zMin.
     */
    protected double getTreeHeight() {
        return this.zRange;
    }

    protected double getCrownDiameterZ() {
        return this.crownDiameterZ;
    }

    protected double getCrownDiameter() {
        return this.crownDiameter;
    }

    protected double getTrunkDiameter() {
        return this.trunkDiameter;
    }

    protected double getTrunkHeight() {
        return this.trunkHeight;
    }

    /**
     * Sets the crown size, the height it was measured at and the measurement kind together,
     * because contains() and getCrownDiameter(String, String) read all three.
     */
    protected void setCrownDiameter(double crownDiameter, double crownDiameterZ, String crownDiameterType) {
        this.crownDiameter = crownDiameter;
        this.crownDiameterZ = crownDiameterZ;
        this.crownDiameterType = crownDiameterType;
    }

    /**
     * Tests horizontal distance to representation against a limit that depends on the point's
     * height and the crown type, and returns false in every other case.
     */
    protected boolean contains(Coord3dDouble cd) {
        // At or below the trunk limit, the limit is 0.6 × trunk diameter; e.g. a 0.5 diameter
        // accepts points up to 0.3 away, a fifth wider than the trunk radius of 0.25.
        if(cd.getZ() <= this.trunkLimitZ) {
            if(CoordinateUtils.distance2D(this.representation, cd) <= 0.6 * this.trunkDiameter) {
                return true;
            }
        } else {
            // For median or average crowns the limit is 0.6 × crown diameter; with a 4.0 crown, a
            // point 2.2 away passes (limit 2.4).
            if(Strings.equals(this.crownDiameterType, ParamsDefinition.CROWN_DIAMETER_MEDIAN)
                    || Strings.equals(this.crownDiameterType, ParamsDefinition.CROWN_DIAMETER_AVERAGE)) {
                if(CoordinateUtils.distance2D(this.representation, cd) <= 0.6 * this.crownDiameter) {
                    return true;
                }
            } else if(Strings.equals(this.crownDiameterType, ParamsDefinition.CROWN_DIAMETER_MAX)) {
                if (CoordinateUtils.distance2D(this.representation, cd) <= 0.5 * this.crownDiameter) {
                    return true;
                }
            }
        }

        // Reached also when crownDiameterType is null or any other value above the trunk limit, so
        // such trees never claim crown points.
        return false;
    }

    /**
     * Checks 2D overlap between the cached crown box around representation and the given bounds.
     */
    protected boolean overlaps(SpatialBounds bounds) {
        if(this.bounds == null) {
            // Without a crown the box has zero extents, so it can match only bounds that touch the
            // position itself.
            if(this.crownDiameter == null) {
                this.bounds = SpatialBounds.fromCoordinate(this.representation, 0, 0, 0);
            } else {
                this.bounds = SpatialBounds.fromCoordinate(this.representation, this.crownDiameter, this.crownDiameter, 0);
            }
        }

        // An invalid cached box never overlaps.
        if( this.bounds.isInvalid()) return false;
        return this.bounds.hasOverlap2D(bounds);
    }

    /**
     * Converts the stored measurements into the legend fields, either as missing values plus issue
     * texts for a failed tree or as unit-converted values for a detected one.
     */
    protected void setLegend(String linearUnit) {
        if (this.failed) {
            // Every numeric legend field becomes MISSING_VALUE; treeId is not assigned in this
            // branch.
            this.trunkDiameterValue = FeatureAttributes.MISSING_VALUE;
            this.trunkHeightValue = FeatureAttributes.MISSING_VALUE;
            this.crownDiameterValue = FeatureAttributes.MISSING_VALUE;
            this.zRangeValue = FeatureAttributes.MISSING_VALUE;
            this.trunkInclinationValue = FeatureAttributes.MISSING_VALUE;
            this.treeInclinationValue = FeatureAttributes.MISSING_VALUE;
            this.inclinationDeltaValue = FeatureAttributes.MISSING_VALUE;
            this.featureDetectedValue = 0;

            // Issue texts come from legendValues in the order type, description, advice; a shorter
            // array throws ArrayIndexOutOfBoundsException, which is caught so the missing entries
            // become "". If legendValues is null the three fields keep their earlier values.
            if (this.legendValues != null) {
                try {
                    this.issueValue = this.legendValues[0];
                } catch (Exception e) {
                    this.issueValue = "";
                }
                try {
                    this.issueDescriptionValue = this.legendValues[1];
                } catch (Exception e) {
                    this.issueDescriptionValue = "";
                }
                try {
                    this.resolutionAdviceValue = this.legendValues[2];
                } catch (Exception e) {
                    this.resolutionAdviceValue = "";
                }
            }

        } else {

            this.featureDetectedValue = 1;
            try {
                this.treeId = this.featureId;
            } catch (Exception e) {
                this.treeId = (int)FeatureAttributes.MISSING_VALUE;
            }
            if (this.trunkDiameter == null) {
                this.trunkDiameterValue = FeatureAttributes.MISSING_VALUE;
            } else {
                // Lengths are converted by UnitManager.getNewValue into linearUnit.
                this.trunkDiameterValue = UnitManager.getNewValue(0, this.trunkDiameter, linearUnit);
            }
            // The trunk height is written only when trunkDiameter is set.
            if (this.trunkDiameter == null) {
                this.trunkHeightValue = FeatureAttributes.MISSING_VALUE;
            } else {
                this.trunkHeightValue = UnitManager.getNewValue(0, this.trunkHeight, linearUnit);
            }
            if (this.crownDiameter == null) {
                this.crownDiameterValue = FeatureAttributes.MISSING_VALUE;
            } else {
                this.crownDiameterValue = UnitManager.getNewValue(0, this.crownDiameter, linearUnit);
            }
            if (this.zRange == null) {
                this.zRangeValue = FeatureAttributes.MISSING_VALUE;
            } else {
                this.zRangeValue = UnitManager.getNewValue(0, this.zRange, linearUnit);
            }
            if (this.trunkLine == null) {
                this.trunkInclinationValue = FeatureAttributes.MISSING_VALUE;
            } else {
                // Inclinations are copied without unit conversion, and only when the matching line
                // exists.
                this.trunkInclinationValue = this.inclinationTrunk;
            }
            if (this.treeLine == null) {
                this.treeInclinationValue = FeatureAttributes.MISSING_VALUE;
            } else {
                this.treeInclinationValue = this.inclinationTree;
            }
            if (this.trunkLine == null || this.treeLine == null) {
                this.inclinationDeltaValue = FeatureAttributes.MISSING_VALUE;
            } else {
                // Delta is the absolute difference, e.g. trunk 0.10 and tree 0.04 give 0.06.
                this.inclinationDeltaValue = Math.abs(this.inclinationTrunk - this.inclinationTree);
            }
            // A detected tree always clears the issue fields.
            this.issueValue = "";
            this.issueDescriptionValue = "";
            this.resolutionAdviceValue = "";
        }
    }

    /**
     * Builds this tree's attribute row against an existing model definition, writing values by
     * attribute name instead of by fixed position, and returns it with the transformed point.
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition, String modelType, String linearUnit, String targetCRS) {
        if (this.treeLine == null) {
            Message.print(TreeDetector.logTag, "Set tree as not detected, because inclination tree line is null.");
            this.failed = true;
        }

        setLegend(linearUnit);
        // The row is created for attribute set 0, while the column order comes from the set named
        // "Attributes"; values is sized to the latter.
        AttributeSetDefinition setDef = modelDefinition.getAttributeSet(0);
        AttributeSetDefinition detectionLegendDef = modelDefinition.findAttributeSet("Attributes");
        AttributeDefinition[] array = detectionLegendDef.list();
        Object[] values = new Object[array.length];
        // Seed-point attributes are written first into the columns whose names match, and columns
        // with no matching name are skipped.
        if(this.seedPoint != null) {
            LinkedHashMap<AttributeDefinition, Object> map = this.seedPoint.getAttributesFromPointer();
            if(map != null) {
                AttributeDefinition ad;
                int index;
                Set<AttributeDefinition> set = map.keySet();
                for(Iterator<AttributeDefinition> it = set.iterator(); it.hasNext(); ) {
                    ad = it.next();
                    if((index = detectionLegendDef.indexOf(ad.getName())) >= 0) {
                        values[index] = map.get(ad);
                    }
                }
            }
        }
        // The tree's own fields are written afterwards, so they win over a seed-point attribute of
        // the same name. Columns that nothing matches stay null.
        int index;
        if((index = detectionLegendDef.indexOf(FeatureAttributes.ID)) >= 0) {
            values[index] = this.treeId;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.TREE_TRUNK_DIAMETER_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.trunkDiameterValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.TREE_TRUNK_HEIGHT_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.trunkHeightValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.TREE_CROWN_DIAMETER_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.crownDiameterValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.Z_RANGE_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.zRangeValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.TREE_TRUNK_INCLINATION_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.trunkInclinationValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.TREE_INCLINATION_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.treeInclinationValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.INCLINATION_DELTA_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.inclinationDeltaValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.featureDetectedValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.ISSUE_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.issueValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.issueDescriptionValue;
        }
        if((index = detectionLegendDef.indexOf(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE.getName())) >= 0) {
            values[index] = this.resolutionAdviceValue;
        }

        Object[] valuesMetadata = values;
        // For model types that do not take plain attributes, the row becomes one legend value
        // built from FD keys and string values; empty columns turn into the text "null" through
        // string concatenation.
        if(!DetectionFeature.modelTypeAttributes(modelType)) {
            AttributeDefinition ad;
            List listFDKeys = new ArrayList<>();
            List<String> listFDValues = new ArrayList<>();

            // Keys and values are paired by column index, so array and values must share the same
            // order, which holds because values was sized from array.
            for(int i = 0; i < values.length; i++) {
                ad = array[i];
                listFDKeys.add(DetectionAttributes.getFD(ad.getName()));
                listFDValues.add("" + values[i]);
            }

            valuesMetadata = new Object[1];
            valuesMetadata[0] = DetectionFeature.createFeatureLegend(listFDKeys, listFDValues);
        }

        AttributeSet as = AttributeSet.create(setDef, 0, valuesMetadata, true);

        // The point uses representation as it is now, after any setTrunkRepresentation call.
        SpatialPoint sp = (new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {this.representation})).transformCRS(linearUnit, targetCRS);

        return SpatialInformationObject.create(this.featureId, sp, as);
    }

    @Override
    public DetectedFeature getFeature(String linearUnit, String targetCRS, String modelType) {
        if (this.treeLine == null) {
            Message.print(TreeDetector.logTag, "Set tree as not detected, because inclination tree line is null.");
            this.failed = true;
        }
        // setLegend runs after the failure check so that a missing tree line already yields
        // missing values and featureDetected 0.
        setLegend(linearUnit);
        Model model = getModel(modelType);
        ModelDefinition md = model.getDefinition();
        AttributeSetDefinition asd = md.getAttributeSet(0);
        // The legend order from getModelLegend must match the attribute order in getModel for the
        // same modelType; both use modelTypeDetector to choose the branch.
        AttributeSet as = AttributeSet.create(asd, 0, getModelLegend(modelType), true);
        // The feature is handed an empty spatial index.
        TreeMap<SpatialBounds, SpatialInformationObject> tree = new TreeMap<>();
        SpatialPoint sp = (new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {this.representation})).transformCRS(linearUnit, targetCRS);
        SpatialInformationObject sio = SpatialInformationObject.create(this.featureId, sp, as);
        return new DetectedFeature(model.getDefinition(), targetCRS, sio, tree, 100.0);
    }

    @Override
    public DetectedFeature[] getFeatures(String linearUnit, String targetCRS, String modelType) {
        // Always returns null; callers get this tree through getFeature.
        return null;
    }

    /**
     * Builds a one-set 3D model, with either the detection attribute set or twelve fixed tree
     * columns.
     */
    public static Model getModel(String modelType) {
        // This first value is replaced in both branches below.
        AttributeSetDefinition asDef = DetectionAttributes.getAttributeSetDefinition();
        boolean metadata = DetectionFeature.modelTypeDetector(modelType);

        if(metadata) {
            asDef = DetectionAttributes.getAttributeSetDefinition();
        } else {
            // Column order here must match the list order in getModelLegend: id, trunk diameter,
            // trunk height, crown, Z range, trunk inclination, tree inclination, delta, detected
            // flag, then the three issue texts.
            asDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            asDef.add(FeatureAttributes.ID_ATTRIBUTE);
            asDef.add(FeatureAttributes.TREE_TRUNK_DIAMETER_ATTRIBUTE);
            asDef.add(FeatureAttributes.TREE_TRUNK_HEIGHT_ATTRIBUTE);
            asDef.add(FeatureAttributes.TREE_CROWN_DIAMETER_ATTRIBUTE);
            asDef.add(FeatureAttributes.Z_RANGE_ATTRIBUTE);
            asDef.add(FeatureAttributes.TREE_TRUNK_INCLINATION_ATTRIBUTE);
            asDef.add(FeatureAttributes.TREE_INCLINATION_ATTRIBUTE);
            asDef.add(FeatureAttributes.INCLINATION_DELTA_ATTRIBUTE);
            asDef.add(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE);
            asDef.add(FeatureAttributes.ISSUE_ATTRIBUTE);
            asDef.add(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE);
            asDef.add(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE);
        }
        return Model.create(ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[] {asDef}));
    }

    /**
     * Despite the name it returns nothing: it adds the tree attributes to asDef in place, and
     * skips any whose name is already present so a repeat call adds no duplicates.
     */
    protected static void getAttributes(AttributeSetDefinition asDef, boolean problem) {
        List<AttributeDefinition> aList = new ArrayList<>();
        aList.add(FeatureAttributes.TREE_TRUNK_DIAMETER_ATTRIBUTE);
        aList.add(FeatureAttributes.TREE_TRUNK_HEIGHT_ATTRIBUTE);
        aList.add(FeatureAttributes.TREE_CROWN_DIAMETER_ATTRIBUTE);
        aList.add(FeatureAttributes.Z_RANGE_ATTRIBUTE);
        aList.add(FeatureAttributes.TREE_TRUNK_INCLINATION_ATTRIBUTE);
        aList.add(FeatureAttributes.TREE_INCLINATION_ATTRIBUTE);
        aList.add(FeatureAttributes.INCLINATION_DELTA_ATTRIBUTE);
        aList.add(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE);
        // The issue columns are added only when problem is true.
        if(problem) {
            aList.add(FeatureAttributes.ISSUE_ATTRIBUTE);
            aList.add(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE);
            aList.add(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE);
        }
        for(AttributeDefinition ad : aList) {
            if(asDef.indexOf(ad.getName()) < 0) {
                asDef.add(ad);
            }
        }
    }
    
    /**
     * Adds every seed-point attribute key in map order, without the name check getAttributes uses;
     * it does nothing when there is no seed point or no map.
     */
    protected void addSeedPointAttributes(AttributeSetDefinition asDef) {
        if(this.seedPoint == null) return;
        LinkedHashMap<AttributeDefinition, Object> map = this.seedPoint.getAttributesFromPointer();
        if(map == null) return;
        Set<AttributeDefinition> set = map.keySet();
        for(Iterator<AttributeDefinition> it = set.iterator(); it.hasNext(); ) {
            asDef.add(it.next());
        }
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        boolean metadata = DetectionFeature.modelTypeDetector(modelType);

        if(!metadata) {
            List<Object> legend = new ArrayList<>();
            legend.add(this.treeId);
            legend.add(this.trunkDiameterValue);
            legend.add(this.trunkHeightValue);
            legend.add(this.crownDiameterValue);
            legend.add(this.zRangeValue);
            legend.add(this.trunkInclinationValue);
            legend.add(this.treeInclinationValue);
            legend.add(this.inclinationDeltaValue);
            legend.add(this.featureDetectedValue);
            legend.add(this.issueValue);
            legend.add(this.issueDescriptionValue);
            legend.add(this.resolutionAdviceValue);

            return legend.toArray(new Object[legend.size()]);
        }

        // Metadata form: each FD key is paired with the string form of the field, e.g. a trunk
        // diameter of 0.35 becomes "0.35" and an unset issue becomes "null".
        List listFDKeys = new ArrayList<>();
        List<String> listFDValues = new ArrayList<>();

        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.ID));
        listFDValues.add("" + this.treeId);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.TREE_TRUNK_DIAMETER));
        listFDValues.add("" + this.trunkDiameterValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.TREE_TRUNK_HEIGHT));
        listFDValues.add("" + this.trunkHeightValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.TREE_CROWN_DIAMETER));
        listFDValues.add("" + this.crownDiameterValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.Z_RANGE));
        listFDValues.add("" + this.zRangeValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.TREE_TRUNK_INCLINATION));
        listFDValues.add("" + this.trunkInclinationValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.TREE_INCLINATION));
        listFDValues.add("" + this.treeInclinationValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.INCLINATION_DELTA));
        listFDValues.add("" + this.inclinationDeltaValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.FEATURE_DETECTED));
        listFDValues.add("" + this.featureDetectedValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE));
        listFDValues.add("" + this.issueValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE_DESCRIPTION));
        listFDValues.add("" + this.issueDescriptionValue);
        listFDKeys.add(DetectionAttributes.getFD(FeatureAttributes.RESOLUTION_ADVICE));
        listFDValues.add("" + this.resolutionAdviceValue);

        Object[] legend = new Object[1];
        legend[0] = DetectionFeature.createFeatureLegend(listFDKeys, listFDValues);
        return legend;
    }

    @Override
    public Object[] getModelLegend(String modelType, int power) {
        return null;
    }

    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> iSpace, ArrayList<SpatialInformationObject> iSpace2D, ArrayList<SpatialPoint> iSpacePoint, ArrayList<SpatialLine> iSpaceLine, ArrayList<SpatialArea> sArea) {
        iSpacePoint.add(new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {this.representation}));
    }

    @Override
    public void setFeatureID(int id) {
        this.featureId = id;
    }

    @Override
    public int getFeatureID() {
        return this.featureId;
    }

    /**
     * Returns the tree top: the point above representation at zMax, moved onto treeLine by
     * getProjectionPoint when that line exists.
     */
    protected Coord3dDouble getTopCoordinate() {
        if(failed) return null;
        // Requires zMax to be set, because the unboxing throws otherwise.
        Coord3dDouble top = new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMax);
        if (this.treeLine != null) {
            OPoint3D point3D = OPoint3D.fromCoordinate(top, true);
            point3D = this.treeLine.getProjectionPoint(point3D);
            return point3D.getCoordinate();
        }
        return top;
    }

    protected Coord3dDouble getBottomCoordinate() {
        if(failed) return null;

        Coord3dDouble bottom = new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMin);
        if (this.treeLine != null) {
            OPoint3D point3D = OPoint3D.fromCoordinate(bottom, true);
            point3D = this.treeLine.getProjectionPoint(point3D);
            return point3D.getCoordinate();
        }
        return bottom;
    }

    /**
     * Trunk top on the plain vertical: zMin plus the relative trunk height, e.g. 100.2 + 1.5 gives
     * 101.7, with no projection onto a line.
     */
    protected Coord3dDouble getMiddleCoordinate() {
        if(failed) return null;
        return new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMin + this.trunkHeight);
    }

    /**
     * Same height as getMiddleCoordinate, but projected onto trunkLine when it exists.
     */
    protected Coord3dDouble getTopCoordinateTrunk() {
        if(failed) return null;

        Coord3dDouble middle = new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMin + this.trunkHeight);
        if (this.trunkLine != null) {
            OPoint3D point3D = OPoint3D.fromCoordinate(middle, true);
            point3D = this.trunkLine.getProjectionPoint(point3D);
            return point3D.getCoordinate();
        }
        return middle;
    }

    protected Coord3dDouble getBottomCoordinateTrunk() {
        if(failed) return null;

        Coord3dDouble bottom = new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMin);
        if (this.trunkLine != null) {
            OPoint3D point3D = OPoint3D.fromCoordinate(bottom, true);
            point3D = this.trunkLine.getProjectionPoint(point3D);
            return point3D.getCoordinate();
        }
        return bottom;
    }

    /**
     * Closed circle polygon for the crown at the height where it was measured, or null when the
     * crown size or height is missing. Unlike the other getters, it does not check failed.
     */
    protected CRSSpatialObject getCrownDiameter(String inputCRS, String outputCRS) {
        if(this.crownDiameter == null || this.crownDiameterZ == null) return null;
        Coord3dDouble[] coordinates = Utils.getCircle(this.representation, this.crownDiameter, this.crownDiameterZ);
        SpatialArea sa = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(coordinates, true)));
        sa = sa.transformCRS(inputCRS, outputCRS);
        return new CRSSpatialObject(outputCRS, sa);
    }

    /**
     * Trunk circle drawn at representation's own Z; requires trunkDiameter to be set.
     */
    protected CRSSpatialObject getTrunkDiameter(String inputCRS, String outputCRS) {
        if(failed) return null;
        Coord3dDouble[] coordinates = Utils.getCircle(this.representation, this.trunkDiameter, this.representation.getZ());
        SpatialArea sa = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(coordinates, true)));
        sa = sa.transformCRS(inputCRS, outputCRS);
        return new CRSSpatialObject(outputCRS, sa);
    }

    /**
     * Two-point line for the trunk: along trunkLine from its first point to the point
     * LineUtils.convertToLineDistance derives from trunkHeight, or else a vertical segment from
     * zMin to zMin + trunkHeight.
     */
    protected CRSSpatialObject getTrunkHeight(String inputCRS, String outputCRS) {
        if(failed) return null;
        Coord3dDouble[] coordinates;
        if(this.trunkLine != null) {
            coordinates = new Coord3dDouble[] {
                    trunkLine.getPoint0().getCoordinate(),
                    trunkLine.getPoint(LineUtils.convertToLineDistance(this.trunkLine, this.trunkHeight)).getCoordinate()
            };
        } else {
            coordinates = new Coord3dDouble[] {
                    new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMin),
                    new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMin + this.trunkHeight)
            };
        }

        // Each end point goes through CRSTransform.transformCoordinate before the open line is
        // built.
        for(Coord3dDouble cd : coordinates) {
            CRSTransform.transformCoordinate(cd, inputCRS, outputCRS);
        }
        return new CRSSpatialObject(outputCRS, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(coordinates, false))));
    }

    /**
     * Line for the whole tree: the two end points of treeLine, or a vertical segment from zMin to
     * zMax above representation.
     */
    protected CRSSpatialObject getTreeHeight(String inputCRS, String outputCRS) {
        if(failed) return null;
        Coord3dDouble[] coordinates;
        if(this.treeLine != null) {
            coordinates = new Coord3dDouble[] {this.treeLine.getPoint0().getCoordinate(), this.treeLine.getPoint1().getCoordinate()};
        } else {
            coordinates = new Coord3dDouble[] {
                    new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMin),
                    new Coord3dDouble(this.representation.getX(), this.representation.getY(), this.zMax)
            };
        }
        for(Coord3dDouble cd : coordinates) {
            CRSTransform.transformCoordinate(cd, inputCRS, outputCRS);
        }
        return new CRSSpatialObject(outputCRS, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(coordinates, false))));
    }

    /**
     * Eleven tree columns without the id, in the same order getAttributes adds them.
     */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {
                FeatureAttributes.TREE_TRUNK_DIAMETER_ATTRIBUTE,
                FeatureAttributes.TREE_TRUNK_HEIGHT_ATTRIBUTE,
                FeatureAttributes.TREE_CROWN_DIAMETER_ATTRIBUTE,
                FeatureAttributes.Z_RANGE_ATTRIBUTE,
                FeatureAttributes.TREE_TRUNK_INCLINATION_ATTRIBUTE,
                FeatureAttributes.TREE_INCLINATION_ATTRIBUTE,
                FeatureAttributes.INCLINATION_DELTA_ATTRIBUTE,
                FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE,
                FeatureAttributes.ISSUE_ATTRIBUTE,
                FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE,
                FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE
        };
    }

    /**
     * Changes only the size; crownDiameterZ, crownDiameterType and any cached overlaps box stay as
     * they are.
     */
    protected void setNewCrownDiameter(double crownDiameter) {
        this.crownDiameter = crownDiameter;
    }

    /**
     * The argument is an absolute top height and is stored relative to zMin, e.g. zMin 100.2 and
     * argument 101.7 give 1.5; zMin must already be set.
     */
    protected void setTrunkHeight(double zMax) {
        this.trunkHeight = zMax - this.zMin;
    }

    /**
     * Moves the tree to cd and sets the trunk size at the same time, so contains() and the trunk
     * circle use the new centre.
     */
    protected void setTrunkRepresentation(Coord3dDouble cd, double trunkDiameter) {
        this.representation = cd;
        this.trunkDiameter = trunkDiameter;
    }

    /**
     * Recentres on the area centroid at zMin plus the given height, and takes the trunk size from
     * Utils.getDiameterCircle of the area; needs both area and zMin.
     */
    protected void setTrunkRepresentation(double trunkHeight) {
        Coord2dDouble cd = this.area.getCentroid();
        this.representation = new Coord3dDouble(cd.getX(), cd.getY(), this.zMin + trunkHeight);
        this.trunkDiameter = Utils.getDiameterCircle(this.area);
    }

    /**
     * Writes the subset of the point cloud at opcPath that the classifier selects for this tree
     * with the given formula and CRSs, into a selection file.
     */
    protected void saveSelection(String selectionFilePath, String opcPath, String formula, String _DETECTOR_CRS, String _POINTCLOUD_CRS, ProgressMonitor progressMonitor)  throws Exception {
        Message.print(TreeDetector.logTag, "Save tree selection: " + selectionFilePath);
        TreeClassifier classifier = new TreeClassifier(this, formula, _DETECTOR_CRS, _POINTCLOUD_CRS);
        // The finally block closes the classifier's selection formula and then the classifier,
        // even when file creation throws.
        try {
            OPCFile.createSelectionFile(opcPath, selectionFilePath, classifier.getAttribute(), classifier, progressMonitor);
        } finally {
            classifier.closePointCloudSelectionFormula();
            classifier.close();
        }
    }

    /**
     * Builds a derived point cloud from the original and the selection file, passing null where
     * saveSelectionAndPointCloud passes the extension directory.
     */
    protected void savePointCloud(String pointCloudDerivedPath, String selectionFilePath, String opcPath, Integer index, ProgressMonitor progressMonitor) throws Exception {
        Message.print(TreeDetector.logTag, "Save tree point cloud: " + pointCloudDerivedPath);
        FileUtils.createOPCfromOPS(opcPath, selectionFilePath, pointCloudDerivedPath, null, progressMonitor);
    }

    /**
     * Adds five labelled display objects for a detected tree (top, middle and bottom points, crown
     * circle and trunk circle), all yellow; it adds nothing for a failed tree.
     */
    protected void getObjectAttributes(ArrayList<DetectedSpatialAttribute> attributes, String inputCRS, String outputCRS) {
        if(this.failed) return;
        SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(this.getTopCoordinate(), inputCRS, outputCRS));
        attributes.add(new DetectedSpatialAttribute(this.featureId, "top_coordinate", new CRSSpatialObject(outputCRS, sp), FeatureAttributes.Z_RANGE, Color.YELLOW));
        sp = SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(this.getMiddleCoordinate(), inputCRS, outputCRS));
        attributes.add(new DetectedSpatialAttribute(this.featureId, "middle_coordinate", new CRSSpatialObject(outputCRS, sp), FeatureAttributes.TREE_TRUNK_HEIGHT, Color.YELLOW));
        sp = SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(this.getBottomCoordinate(), inputCRS, outputCRS));
        attributes.add(new DetectedSpatialAttribute(this.featureId, "bottom_coordinate", new CRSSpatialObject(outputCRS, sp), FeatureAttributes.Z_RANGE, Color.YELLOW));
        // getCrownDiameter returns null without crown data, in which case this entry carries a
        // null spatial object.
        attributes.add(new DetectedSpatialAttribute(this.featureId, "top_diameter", this.getCrownDiameter(inputCRS, outputCRS), FeatureAttributes.TREE_CROWN_DIAMETER, Color.YELLOW));
        attributes.add(new DetectedSpatialAttribute(this.featureId, "bottom_diameter", this.getTrunkDiameter(inputCRS, outputCRS), FeatureAttributes.TREE_TRUNK_DIAMETER, Color.YELLOW));
    }

    /**
     * Compares square trunk boxes of this tree and the other tree in 2D; both trees need a trunk
     * diameter.
     */
    protected boolean checkTrunkOverlap(Tree tree) {
        Coord3dDouble coord3dDouble = tree.getRepresentation();
        double trunkDiameter = tree.getTrunkDiameter();
        SpatialBounds secondBound = SpatialBounds.fromCoordinate(coord3dDouble, trunkDiameter, trunkDiameter, 0);

        coord3dDouble = this.getRepresentation();
        trunkDiameter = this.getTrunkDiameter();
        SpatialBounds firstBound = SpatialBounds.fromCoordinate(coord3dDouble, trunkDiameter, trunkDiameter, 0);

        return firstBound.hasOverlap2D(secondBound);
    }

    /**
     * Line and angle are set together, so a non-null trunkLine in setLegend implies
     * inclinationTrunk is set.
     */
    protected void setInclinationTrunk(OLine3D line, double inclinationRad) {
        this.trunkLine = line;
        this.inclinationTrunk = inclinationRad;
    }

    protected void setInclinationTree(OLine3D line, double inclinationRad) {
        this.treeLine = line;
        this.inclinationTree = inclinationRad;
    }

    protected Double getInclinationTrunk() {
        return this.inclinationTrunk;
    }

    protected Double getInclinationTree() {
        return this.inclinationTree;
    }

    /**
     * Unlike setLegend, these helpers report a missing inclination as 0 rather than MISSING_VALUE.
     */
    protected double getInclinationTrunkLegend() {
        Double inclination = this.getInclinationTrunk();
        if(inclination == null) return 0;
        return inclination;
    }

    protected double getInclinationTreeLegend() {
        Double inclination = this.getInclinationTree();
        if(inclination == null) return 0;
        return inclination;
    }

    /**
     * A missing side counts as 0, e.g. trunk 0.05 with no tree value gives 0.05.
     */
    protected double getInclinationDeltaLegend() {
        Double inclinationTrunk = this.getInclinationTrunk();
        Double inclinationTree = this.getInclinationTree();
        if(inclinationTrunk == null) inclinationTrunk = 0.0;
        if(inclinationTree == null)  inclinationTree = 0.0;

        return Math.abs(inclinationTrunk - inclinationTree);
    }

    protected double getDetectionSuccessLegend() {
        if(this.failed) return 0;
        return 1;
    }

    /**
     * Makes a failed tree at the given position that still reports its issue texts (type,
     * description, advice) and its seed-point attributes in getSpatialInformationObject.
     */
    protected static Tree createFailedTree(Coord3dDouble representation, String[] issueValues, SeedPoint seedPoint) {
        Tree tree = new Tree(representation);
        tree.failed = true;
        tree.legendValues = issueValues;
        tree.setSeedPointInfo(seedPoint);
        return tree;
    }

    protected void setFailed() {
        this.failed = true;
    }

    protected boolean isFailed() {
        return this.failed;
    }

    protected void setSeedPointInfo(SeedPoint seedPoint) {
        this.seedPoint = seedPoint;
    }

    protected boolean successfulDetection() {
        if(this.failed) return false;
        return true;
    }

    /**
     * Writes the tree's selection file and, when requested, its derived point cloud, and returns
     * {selection path, point-cloud path} with null for each file that does not exist at the end.
     */
    protected String[] saveSelectionAndPointCloud(TreeDetector detector) throws  Exception {

        boolean _getSelection = detector.params._getSelection;
        boolean _getPointCloud = detector.params._getPointCloud;
        String _targetSelectionPath = detector.params._targetSelectionPath;
        String _targetDirPath = detector.params._targetDirPath;
        String _extensionDir = detector.params._extensionDir;

        // Returns null for a failed tree, or when neither output is requested.
        if(!this.successfulDetection()) return null;
        if(!_getSelection && !_getPointCloud) return null;

        File selFile = null;
        File opcFile = null;

        // A target directory takes precedence over a selection path; if that directory does not
        // exist, nothing is written and the method returns null.
        if(_targetDirPath != null) {
            File selectionPath = new File(_targetDirPath);
            if(selectionPath.exists()) {
                selFile = MultisetWriteAdvanced.getProjectSelectionFile(selectionPath, false, this.getFeatureID());
                opcFile = MultisetWriteAdvanced.getProjectPointCloudFile(selectionPath, false, this.getFeatureID());
            }
        } else if(_targetSelectionPath != null) {
            selFile = new File(_targetSelectionPath);
            // The point cloud goes next to the selection, with the same name but the ".opc"
            // extension.
            opcFile = new File(Files.replaceExtension(_targetSelectionPath, ".opc"));
        }

        if(selFile == null) return null;

        // The selection is always written first, even when only the point cloud is requested,
        // because the point cloud is derived from it.
        this.saveSelection(
                selFile.getAbsolutePath(),
                detector.pointCloud.getFileName(),
                detector.params._pointCloudSelection,
                detector.DETECTOR_CRS,
                detector.POINTCLOUD_CRS,
                null
        );

        // If no selection file appeared, nothing else is attempted.
        if(!selFile.exists()) return null;

        if(_getPointCloud) {
            // Any exception while building the point cloud is dropped; its slot in the result is
            // then null unless the file exists.
            try {
                FileUtils.createOPCfromOPS(
                        detector.pointCloud.getFileName(),
                        selFile.getAbsolutePath(),
                        opcFile.getAbsolutePath(),
                        _extensionDir,
                        null);
            } catch(Exception e) {

            }
        }

        // When only the point cloud was requested, the selection file is deleted, e.g. the result
        // becomes {null, opc path}.
        if(!_getSelection) {
            FileUtils.deleteFile(selFile.getAbsolutePath());
        }

        String[] filesTree = new String[] {null, null};
        if(selFile.exists()) filesTree[0] = selFile.getAbsolutePath();
        if(opcFile.exists()) filesTree[1] = opcFile.getAbsolutePath();

        return filesTree;
    }
}
