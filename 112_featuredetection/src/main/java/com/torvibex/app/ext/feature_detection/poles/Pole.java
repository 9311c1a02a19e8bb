package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.LineFinder;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.uif.util.unit.UnitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * This class manages the creation of a pole, if detected, and regroup importation data:
 * geometry and attributes of each pole (if a pole has failed, a Pole will be created).
 *
 */
public class Pole {
    private List<Coord3dDouble> coordinates;
    private SpatialBounds bounds;
    private String error;
    private String issueDescription;
    private String resolutionAdvice;
    private OLine3D inclinationLine;

    //Feature attributes definition
    private int featureID;
    private Integer legendID;
    private Double zMinimum;
    private Double zMaximum;
    private Double zRange;
    private Double widthMin;
    private Double widthMax;
    private Double widthMedian;
    private Double widthAverage;
    private Double inclination;
    private Integer featureDetected;
    private String issue;
    private String description;
    private String resolutionAdviceLegend;

    /**
     * This is set by getBottomCoordinate or from the seed point, and is reused by every export
     * method once set.
     */
    private Coord3dDouble bottomCoordinate;
    private SeedPoint seedPoint;

    private boolean successful;
    /**
     * This is built from the bottom coordinate on first use by getIntermediateResults and then
     * cached.
     */
    private SpatialPoint intermediatePoint;

    //---------- CREATOR
    /**
     * This constructor is used when a pole has failed it is reconstruction.
     * Some candidate were detected but not enough to construct it or the detected
     * candidates were not representing a pole.
     */
    public Pole() {
        // A Pole built this way has no coordinates or bounds. createFailedPole sets successful to
        // false afterwards.
        successful = true;
    }

    /**
     * This constructor is used when a pole has been sucessfully detected.
     * @param candidate a Pole candidate
     */
    public Pole(Candidate candidate) {
        this.coordinates = candidate.getCoordinates();
        this.bounds = Utils.getBounds(coordinates);
        successful = true;
    }

    public Pole(List<Coord3dDouble> coordinates) {
        this.coordinates = coordinates;
        this.bounds = Utils.getBounds(coordinates);
        successful = true;
    }

    
    /**
     * This method return the position of the apply point.
     * @param applyPointHeight the apply point height
     * @return the bottom coordinate
     */
    protected Coord3dDouble getBottomCoordinate(double applyPointHeight) {
        // A failed pole with a seed point is placed on the seed coordinate as given, and
        // applyPointHeight is ignored.
        if(!successful && seedPoint != null) {
            bottomCoordinate = seedPoint.getCoordinate();
            return  bottomCoordinate;
        }
        if(bounds.isInvalid()) {
            return null;
        }
        // The bottom point is at the XY center of the bounds, lowered by applyPointHeight. With
        // minZ 100 and applyPointHeight 0.5, Z is 99.5. The result is also kept in
        // bottomCoordinate for the export methods.
        bottomCoordinate = new Coord3dDouble(bounds.getCenterX(), bounds.getCenterY(), bounds.getMinZ() - applyPointHeight);
        return bottomCoordinate;
    }
    
    /**
     * This method returns the height of the pole.
     * @return the height
     */
    protected double getHeihgt() {
        // Invalid bounds report a height of 0.
        if(bounds.isInvalid()) {
            return 0;
        }
        return bounds.getSizeZ();
    }

    /**
     * This method returns the height of the pole above the specified height
     * @param height the specified height
     * @return the height above the specified height, 0 if it is below
     */
    protected double getHeightAbove(double height) {
        if(bounds.getMaxZ() <= height) {
            return 0;
        }
        // With maxZ 12 and height 10, this returns 2.
        return bounds.getMaxZ() - height;
    }

    protected List<Coord3dDouble> getCoordinates() {
        return coordinates;
    }

    /**
     * This method get an approximative center point: the coordinate of the pole
     * whose Z is the closest to the center Z of the bounds
     * @return the center point
     */
    public Coord3dDouble getCenterPoint() {
        if(coordinates == null || coordinates.isEmpty()) {
            return null;
        }

        // The bounds are computed lazily, because a Pole built without coordinates has none.
        if(bounds == null) {
            bounds = Utils.getBounds(coordinates);
        }

        double centerZ = bounds.getCenterZ();
        Coord3dDouble centerCoordinate = null;
        for(Coord3dDouble coordinate : coordinates) {
            // The strict comparison keeps the first coordinate found when two are equally close to
            // the center Z.
            if(centerCoordinate == null || Math.abs(centerZ - centerCoordinate.getZ()) > Math.abs(centerZ - coordinate.getZ())) {
                centerCoordinate = coordinate;
            }
        }
        return centerCoordinate;
    }

    /**
     * This module return the bounds.
     * @return bounds of the candidates
     */
    protected SpatialBounds getBounds() {
        return bounds;
    }

    /**
     * This method merge the specified pole to the actual pole
     * @param pole     the pole to merge with
     * @param toUpdate if true modify the actual pole according to the new coordinates
     * @return true if the merge can be achieved (i.e = at least one pixel has the same coordinates)
     */
    protected boolean merge(Pole pole, boolean toUpdate) {
        // The bounds overlap test is a cheap rejection before the pairwise comparison, which costs
        // the product of both coordinate counts.
        if (pole == null || !bounds.hasOverlap3D(pole.getBounds())) {
            return false;
        }
        List<Coord3dDouble> newCoordinates = new ArrayList<Coord3dDouble>();
        //Looking if the pole has at least one common pixel
        int commonPixels = 0;
        for (Coord3dDouble c0 : pole.getCoordinates()) {
            boolean foundCommonPixel = false;
            for (Coord3dDouble c1 : coordinates) {
                // Coordinates only count as shared when the distance is exactly zero; points that
                // are merely close do not count.
                if (CoordinateUtils.distance3D(c1, c0) == 0) {
                    commonPixels++;
                    foundCommonPixel = true;
                    break;
                }
            }
            if(!foundCommonPixel) {
                newCoordinates.add(c0);
            }
        }
        if(commonPixels == 0) {
            //No common pixel
            return false;
        }
        // With toUpdate false, this only tests whether the poles can merge and leaves both
        // untouched. With true, the other pole's unshared coordinates are appended to this pole's
        // list in place, and the bounds are recomputed to cover them.
        if(toUpdate) {
            //Updating the current pole to fit the merge
            coordinates.addAll(newCoordinates);
            bounds = Utils.getBounds(coordinates);
        }
        return true;
    }

    protected void addNotDetectedErrorSAVE(String error) {
    }
    
    protected void addNotDetectedError(String error, String description, String resolutionAdvice) {
        this.error = error;
        this.issueDescription = description;
        this.resolutionAdvice = resolutionAdvice;
    }

    protected void setNotDetected() {
        successful = false;
    }

    protected String getError() {
        return error;
    }

    protected String getPoleID() {
        return "" +  featureID;
    }
 
    /**
     * This method calculate the the thickness of the pole and it's inclination
     * @param sliceHeight the height of each slice that will be analyzed
     */
    protected void calculateWidthAndInclination( double sliceHeight, PoleDetector poleDetector) {
        if(bounds == null || bounds.isInvalid()) {
            widthMin = FeatureAttributes.MISSING_VALUE;
            widthMax = FeatureAttributes.MISSING_VALUE;
            widthMedian = FeatureAttributes.MISSING_VALUE;
            widthAverage = FeatureAttributes.MISSING_VALUE;
            inclination = FeatureAttributes.MISSING_VALUE;
        } else {
            List<Double> diamList = new ArrayList<>();
            ArrayList<OPoint3D> centerPoints = new ArrayList<>();
            double h = bounds.getMinZ();
            // Slices start at the lowest Z and advance by sliceHeight until they pass the highest
            // Z. sliceHeight must be positive or h never advances. For example, minZ 10, maxZ 12.5
            // and sliceHeight 1 give slices starting at 10, 11 and 12, and the last one reaches
            // past the top of the bounds.
            while (h < bounds.getMaxZ()) {
                List<Coord3dDouble> slice = Utils.getHorizontalSlice(coordinates, h, h + sliceHeight, poleDetector);
                if (slice != null && !slice.isEmpty()) {
                    // A slice whose diameter cannot be computed is dropped. It adds neither a
                    // width nor a center point, so the width statistics and the fitted line only
                    // use the slices that succeeded.
                    try {
                        OLine2D diam = Utils.getDiam(new ArrayList<Coord3dDouble>(slice),poleDetector);
                        diamList.add(diam.getLength());
                        // The slice center sits at mid-height of the slice. The slice from 11 to
                        // 12 with sliceHeight 1 gives a center at Z 11.5.
                        OPoint3D center = diam.getPoint(0.5).to3D(h + sliceHeight * 0.5);
                        centerPoints.add(center);
                    } catch (Exception e) {
                        //nothing to do
                    }
                }
                h += sliceHeight;
            }
            double[] widthList = Utils.getArray(diamList);

            widthMin = Statistics.getMin(widthList);
            widthMax = Statistics.getMax(widthList);
            widthMedian = Statistics.getMedian(widthList);
            widthAverage = Statistics.getAverage(widthList);
            OLine3D computedLine;
            // A line needs at least two slice centers. With fewer, or when no line is found,
            // inclination and inclinationLine keep their earlier values; fillDefaults later turns
            // a null inclination into MISSING_VALUE.
            if (centerPoints.size() >= 2 && (computedLine = LineFinder.getLine(centerPoints)) != null) {
                inclinationLine = computedLine;
                OPoint3D p0 = computedLine.getPoint0();
                // This builds a vertical reference segment one unit above the line's first point.
                // The inclination is the angle between the fitted axis and the vertical, converted
                // from radians to degrees, so an upright pole gives 0.
                OPoint3D p1 = new OPoint3D(p0.getX(), p0.getY(), p0.getZ() + 1, true);
                double angle = computedLine.getAngle(new OLine3D(p0, p1, true));
                inclination = Math.toDegrees(angle);
            }
        }
    }

    protected void getIntermediateResults(ArrayList<SpatialPoint> ret, String crs, String regionCRS) {
        if(intermediatePoint == null) {
            //Computing bottom coordinate
            Coord3dDouble c = getBottomCoordinate(0);
            if (c == null) {
                return;
            }
            // The point is computed once and cached. Later calls reuse it even if they pass
            // different CRS values.
            intermediatePoint = SpatialPoint.create(CoordinateModel.CM_3D, c).transformCRS(crs, regionCRS);
        }
        ret.add(intermediatePoint);
    }


    //---------- ATTRIBUTES BUILDERS
    public void setFeatureID(int featureID) {
        this.featureID = featureID;
    }
    
    public int getFeatureID() {
        return featureID;
    }
    
    /**
     * This method converts the attribute values of this pole into the display units
     * @param inputCRS the input CRS
     * @param computingCRS the computing CRS
     */
    protected void setFeatureLegend(String inputCRS, String computingCRS) {
        // fillDefaults runs first, so no attribute field is null afterwards, and legendID is then
        // forced back to featureID.
        fillDefaults();
        
        legendID = featureID;
        
        if(bounds != null && bounds.isValid()) {
            // Z minimum and maximum are converted through the display CRS at the XY center of the
            // bounds. zRange is the bounds height converted directly in the input CRS.
            zMinimum = UnitManager.getNewValue(3, DisplayCRSUtil.getPointZ(inputCRS, new OPoint3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getMinZ(), true), computingCRS), computingCRS);
            zMaximum = UnitManager.getNewValue(3, DisplayCRSUtil.getPointZ(inputCRS, new OPoint3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getMaxZ(), true), computingCRS), computingCRS);
            zRange = UnitManager.getNewValue(0, bounds.getSizeZ(), inputCRS);
        }
        if(widthMin != null && !widthMin.equals(FeatureAttributes.MISSING_VALUE)) {
            widthMin = UnitManager.getNewValue(0, widthMin, inputCRS);
        }
        if(widthMax != null && !widthMax.equals(FeatureAttributes.MISSING_VALUE)) {
            widthMax = UnitManager.getNewValue(0, widthMax, inputCRS);
        }
        if(widthMedian != null && !widthMedian.equals(FeatureAttributes.MISSING_VALUE)) {
            widthMedian = UnitManager.getNewValue(0, widthMedian, inputCRS);
        }
        if(widthAverage != null && !widthAverage.equals(FeatureAttributes.MISSING_VALUE)) {
            widthAverage = UnitManager.getNewValue(0, widthAverage, inputCRS);
        }
        if(!successful) {
            //Did not succeed
            featureDetected = 0;
        } else {
            //Success
            featureDetected = 1;
        }

        // Each of the three blocks below sets resolutionAdviceLegend, and the last one decides. It
        // ends up as resolutionAdvice, or "" when that is null. issue and description are only
        // set, to "", when their source is null.
        if(error == null) {
            this.issue = "";
        } else {
            resolutionAdviceLegend = resolutionAdvice;
        }

        if(issueDescription == null) {
            this.description = "";
        } else {
            resolutionAdviceLegend = resolutionAdvice;
        }

        if(resolutionAdvice == null) {
            this.resolutionAdviceLegend = "";
        } else {
            resolutionAdviceLegend = resolutionAdvice;
        }
    }

    protected void setSeedPointInfo(SeedPoint seedPoint) {
        this.seedPoint = seedPoint;
    }

    /**
     * This methode create a pole that represent a failed feature detection.
     * It is use to return as much information as possible to help user
     * manipulate this tool.
     * @param seedPoint the base seed point
     * @param error the error of the failure
     * @param description a description of the error
     * @param resolutionAdvice a resolution advice
     * @return Pole object 
     */
     protected static Pole createFailedPole(SeedPoint seedPoint, String error, String description, String resolutionAdvice) {
        // A failed pole has no coordinates or bounds, so its position must come from the seed
        // point.
        Pole pole = new Pole();
        pole.seedPoint = seedPoint;
        pole.error = error;
        pole.issueDescription = description;
        pole.resolutionAdvice = resolutionAdvice;
        pole.successful = false;
        return pole;
    }

    protected boolean isSuccessFul() {
        return  successful;
    }

    protected static ModelDefinition getModelDefinition(String modelType, Model originalModel, boolean detailedResult) {
        AttributeSetDefinition attributesDef;
        // Detector models use the detector attribute set as it is. Otherwise the original
        // "Attributes" set, or a new empty one, keeps its existing attributes in place, and each
        // pole attribute is appended only if no attribute already has that name.
        if(DetectionFeature.modelTypeDetector(modelType)) {
            attributesDef = DetectionAttributes.getAttributeSetDefinition();
        } else {
            if(originalModel != null) {
                attributesDef = originalModel.getDefinition().findAttributeSet("Attributes").copy();
            } else {
                attributesDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            }
            for(AttributeDefinition attDef : getAttributeDefinitionList(detailedResult)) {
                if(attributesDef.indexOf(attDef.getName()) < 0) {
                    attributesDef.add(attDef);
                }
            }
        }
        return ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[] {attributesDef});
    }

    /**
     * The order is ID, Z values, widths, inclination and detected flag, then the three issue
     * attributes only for a detailed result.
     */
    protected static AttributeDefinition[] getAttributeDefinitionList(boolean detailedResult) {
        List<AttributeDefinition> attList = new ArrayList<>();
        attList.add(FeatureAttributes.ID_ATTRIBUTE);
        attList.add(FeatureAttributes.Z_MINIMUM_ATTRIBUTE);
        attList.add(FeatureAttributes.Z_MAXIMUM_ATTRIBUTE);
        attList.add(FeatureAttributes.Z_RANGE_ATTRIBUTE);
        attList.add(FeatureAttributes.WIDTH_MIN_ATTRIBUTE);
        attList.add(FeatureAttributes.WIDTH_MAX_ATTRIBUTE);
        attList.add(FeatureAttributes.WIDTH_MEDIAN_ATTRIBUTE);
        attList.add(FeatureAttributes.WIDTH_AVERAGE_ATTRIBUTE);
        attList.add(FeatureAttributes.INCLINATION_ATTRIBUTE);
        attList.add(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE);
        if(detailedResult) {
            attList.add(FeatureAttributes.ISSUE_ATTRIBUTE);
            attList.add(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE);
            attList.add(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE);
        }
        return attList.toArray(new AttributeDefinition[attList.size()]);
    }

    /**
     * In attributes mode this returns one value per attribute of the set. In detector mode it
     * returns a single feature legend built from parallel name and value lists.
     */
    private Object[] buildAttributeValues(ModelDefinition modelDefinition, String modelType, boolean detailedResult) {
        fillDefaults();
        if(DetectionFeature.modelTypeAttributes(modelType)) {
            AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");
            Object[] ret = new Object[attributeSetDefinition.list().length];
            Object[] legend = null;
            // Seed point values are copied by position first, and then the pole values below
            // overwrite them by attribute name. The seed values must not outnumber the attributes
            // in the set.
            if(seedPoint != null && ((legend = seedPoint.getAttributes()) != null)) {
                for (int i = 0 ; i<legend.length ; i++) {
                    ret[i] = legend[i];
                }
            }
            int index = attributeSetDefinition.indexOf(FeatureAttributes.ID);
            // An attribute missing from the set has index -1 and is skipped, so a set copied from
            // another model can lack any of these.
            if(index >= 0) {
                ret[index] = legendID;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.Z_MINIMUM_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = zMinimum;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.Z_MAXIMUM_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = zMaximum;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.Z_RANGE_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = zRange;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.WIDTH_MIN_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = widthMin;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.WIDTH_MAX_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = widthMax;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.WIDTH_MEDIAN_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = widthMedian;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.WIDTH_AVERAGE_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = widthAverage;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.INCLINATION_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = inclination;
            }
            index = attributeSetDefinition.indexOf(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE.getName());
            if(index >= 0) {
                ret[index] = featureDetected;
            }
            if(detailedResult) {
                index = attributeSetDefinition.indexOf(FeatureAttributes.ISSUE_ATTRIBUTE.getName());
                if(index >= 0) {
                    if(error == null) {
                        ret[index] = "";
                    } else {
                        ret[index] = error;
                    }
                }
                index = attributeSetDefinition.indexOf(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE.getName());
                if(index >= 0) {
                    if(issueDescription == null) {
                        ret[index] = "";
                    } else {
                        ret[index] = issueDescription;
                    }
                }
                index = attributeSetDefinition.indexOf(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE.getName());
                if(index >= 0) {
                    if(resolutionAdvice == null) {
                        ret[index] = "";
                    } else {
                        ret[index] = resolutionAdvice;
                    }
                }
            }
            return ret;
        } else {
            // Values are sent as strings. fillDefaults has already run, so the numeric fields are
            // non-null here.
            List definition = new ArrayList<>();
            List attValues = new ArrayList<>();
            //This model is a detector, we just send the detector reponses
            definition.add(DetectionAttributes.getFD(FeatureAttributes.ID));
            attValues.add("" + legendID);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.Z_MINIMUM));
            attValues.add("" + zMinimum);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.Z_MAXIMUM));
            attValues.add("" + zMaximum);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.Z_RANGE));
            attValues.add("" + zRange);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.WIDTH_MIN));
            attValues.add("" + widthMin);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.WIDTH_MAX));
            attValues.add("" + widthMax);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.WIDTH_MEDIAN));
            attValues.add("" + widthMedian);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.WIDTH_AVERAGE));
            attValues.add("" + widthAverage);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.INCLINATION));
            attValues.add("" + inclination);
            definition.add(DetectionAttributes.getFD(FeatureAttributes.FEATURE_DETECTED));
            attValues.add("" + featureDetected);
            if(detailedResult) {
                definition.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE));
                if(error != null) {
                    attValues.add(error);
                } else {
                    attValues.add("");
                }
                definition.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE_DESCRIPTION));
                if(issueDescription != null) {
                    attValues.add(issueDescription);
                } else {
                    attValues.add("");
                }
                definition.add(DetectionAttributes.getFD(FeatureAttributes.RESOLUTION_ADVICE));
                if(resolutionAdvice != null) {
                    attValues.add(resolutionAdvice);
                } else {
                    attValues.add("");
                }
            }
            return new Object[] {DetectionFeature.createFeatureLegend(definition, attValues)};
        }
    }

    /**
     * Only null fields are filled, so values already set by setFeatureLegend or
     * calculateWidthAndInclination are kept.
     */
    private void fillDefaults() {
        if(legendID == null) {
            legendID = featureID;
        }
        if(zMinimum == null) {
            zMinimum = FeatureAttributes.MISSING_VALUE;
        }
        if(zMaximum == null) {
            zMaximum = FeatureAttributes.MISSING_VALUE;
        }
        if(zRange == null) {
            zRange = FeatureAttributes.MISSING_VALUE;
        }
        if(widthMin == null) {
            widthMin = FeatureAttributes.MISSING_VALUE;
        }
        if(widthMax == null) {
            widthMax = FeatureAttributes.MISSING_VALUE;
        }
        if(widthMedian == null) {
            widthMedian = FeatureAttributes.MISSING_VALUE;
        }
        if(widthAverage == null) {
            widthAverage = FeatureAttributes.MISSING_VALUE;
        }
        if(inclination == null) {
            inclination = FeatureAttributes.MISSING_VALUE;
        }
        if(featureDetected == null) {
            if(successful) {
                featureDetected = 1;
            } else {
                featureDetected = 0;
            }
        }
    }
    
    
    /**
     * This method get the SpatialInformation to export.
     * @param modelDefinition
     * @param crs the original CRS of the input
     * @param regionCRS the CRS where the Objects was first computed
     * @return the information SpatialInformationObject
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition, String crs, String regionCRS, boolean detailedResult) {
        // This path always builds values in attributes mode, whatever the model type.
        AttributeSet attSet = AttributeSet.create(modelDefinition.getAttributeSet(0), 0L, buildAttributeValues(modelDefinition, DetectionFeature.MODEL_TYPE_ATTRIBUTES, detailedResult), true);
        // Once bottomCoordinate is set it is reused, and only the CRS transform is redone on each
        // call.
        if(bottomCoordinate == null) {
            if(!successful) {
                // A failed pole reaching here must carry a seed point.
                bottomCoordinate = seedPoint.getCoordinate();
            } else {
                //Computing bottom coordinate
                getBottomCoordinate(0);
            }
            if (bottomCoordinate == null) {
                return null;
            }
        }
        SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {bottomCoordinate});
        sp = sp.transformCRS(crs, regionCRS);
        return SpatialInformationObject.create(featureID, sp, attSet);
    }
    
    /**
     * This method adds the issue, issue description and resolution advice attributes
     * to the specified attribute set definition.
     * @param ret the attribute set definition to complete
     */
    protected static void getAttributesCandidates(AttributeSetDefinition ret) {
        ret.add(FeatureAttributes.ISSUE_ATTRIBUTE);
        ret.add(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE);
        ret.add(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE);
    }

    /**
     * The values follow the candidate model order of ID, issue, description and advice. With no
     * error, all three issue values are empty even if a description was set.
     */
    protected Object[] getModelLegendCandidate() {
        List<Object> attValues = new ArrayList<>();
        attValues.add(legendID);

        if(error == null) {
            attValues.add("");
            attValues.add("");
            attValues.add("");
        } else {
            attValues.add(error);
            attValues.add(issueDescription);
            attValues.add(resolutionAdvice);
        }
        return attValues.toArray(new Object[attValues.size()]);
    }

    protected SpatialInformationObject getSpatialInformationObjectCandidate(ModelDefinition modelDefinition, String crs, String regionCRS) {
        AttributeSet attSet = AttributeSet.create(modelDefinition.getAttributeSet(0), 0L, getModelLegendCandidate(), true);
        // A seed point is not used here, so a failed pole without bounds yields no position.
        if(bottomCoordinate == null) {
            //Computing bottom coordinate
            Coord3dDouble c = getBottomCoordinate(0);
            if (c == null) {
                return null;
            }
        }
        SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {bottomCoordinate});
        sp = sp.transformCRS(crs, regionCRS);
        return SpatialInformationObject.create(featureID, sp, attSet);
    }

        
    /**
     * This method computed the out behavter of this pole objects and put it
     * into a format usable by Orbit
     * @param modelDefinition the base model definition
     * @param crs the original CRS of the input
     * @param regionCRS the CRS where the Objects was first computed
     * @return the Feature Object for Orbit
     */
    protected DetectedFeature getFeature(ModelDefinition modelDefinition, String modelType, String crs, String regionCRS, boolean detailedResult) {

        Object[] attributeValues = buildAttributeValues(modelDefinition, modelType, detailedResult);

        AttributeSet attSet = AttributeSet.create(modelDefinition.getAttributeSet(0), 0L, attributeValues, true);

        if(bottomCoordinate == null) {
            // Failed poles take the seed coordinate as the position. Successful poles take the
            // bounds bottom with no apply height.
            if(!successful) {
                bottomCoordinate = seedPoint.getCoordinate();
            } else {
                //Computing bottom coordinate
                getBottomCoordinate(0);
            }
            if (bottomCoordinate == null) {
                return null;
            }
        }

        SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {bottomCoordinate});
        sp = sp.transformCRS(crs, regionCRS);
        SpatialInformationObject spatialInformationObject = SpatialInformationObject.create(featureID, sp, attSet);
        // The detected feature carries an empty attribute set map.
        TreeMap attributeSetMap = new TreeMap<>();
        return new DetectedFeature(modelDefinition, regionCRS, spatialInformationObject, attributeSetMap, 100.0);

    }

    /**
     * This method create the Model for the canditates.
     * @return the candidate pole model
     */
    protected static Model getCandidatePoleModel()    {
        AttributeSetDefinition candidateSDEF = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        candidateSDEF.add(FeatureAttributes.ID_ATTRIBUTE);
        getAttributesCandidates(candidateSDEF);
        ModelDefinition md = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[] {candidateSDEF});
        return Model.create(md);
    }

    protected OLine3D getInclinationLine() {
        return inclinationLine;
    }

    /**
     * This method compute and returns the top and bottom coordinate of the detected features.
     * @return tuple containing the top and bottom coordinate, an entry is null if it could not be found.
     * @param inputCRS the input CRS
     * @param computingCRS the computing CRS
     */
    protected CRSCoordinate[] getTopBottomCoordinates(String inputCRS, String computingCRS, PoleDetector poleDetector) {
        Coord3dDouble upper = null;
        Coord3dDouble lower = null;
        // Without an inclination line, the top and bottom are the coordinates with the highest and
        // lowest Z. A stop or cancel request ends the scan early, leaving the extremes found so
        // far.
        if(inclinationLine == null) {
            //Looking for the highest and lower coordinates
            for (Coord3dDouble c : coordinates) {
                if(poleDetector.monitorStopOrCancel()) {
                    break;
                }
                if (upper == null || c.getZ() > upper.getZ()) {
                    upper = c;
                }
                if (lower == null || c.getZ() < lower.getZ()) {
                    lower = c;
                }
            }
        } else {
            //Use the line to compute position
            Double maxProjection = null;
            Double minProjection = null;
            // With a line, each coordinate is projected onto the axis. The returned top and bottom
            // are points on the line at the extreme projections, not the original coordinates.
            for (Coord3dDouble c : coordinates) {
                double pos = inclinationLine.getProjection(OPoint3D.fromCoordinate(c, true));
                if(maxProjection == null || pos > maxProjection) {
                    maxProjection = pos;
                }
                if(minProjection == null || pos < minProjection) {
                    minProjection = pos;
                }
            }
            // An empty coordinate list leaves both projections null, so both entries of the result
            // are null.
            if(maxProjection != null) {
                upper = inclinationLine.getPoint(maxProjection).getCoordinate();
            }
            if(minProjection != null) {
                lower = inclinationLine.getPoint(minProjection).getCoordinate();
            }
        }
        CRSCoordinate crsUpper = null;
        CRSCoordinate crsLower = null;
        if(upper != null) {
            //transform coordinate from inputCRS to computingCRS (inverted for CRSCoordinate)
            crsUpper = new CRSCoordinate(computingCRS, CRSTransform.transformCoordinate(upper, inputCRS, computingCRS));
        }
        if(lower != null) {
            //transform coordinate from inputCRS to computingCRS (inverted for CRSCoordinate)
            crsLower = new CRSCoordinate(computingCRS, CRSTransform.transformCoordinate(lower, inputCRS, computingCRS));
        }

        // The entries are ordered top then bottom, and both are in computingCRS.
        return new CRSCoordinate[] {crsUpper, crsLower};
    }
}
