package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.util.cross_section.SectionUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A CrossSection object contains information of a section.
 */
public class CrossSection {

    // id of the section
    private int sectionId;

    // point to create the section in 3D space
    protected OPoint3D point;

    // point at the left of the section in the profile
    protected OPoint3D pointLeft;

    // point at the right of the section in the profile
    protected OPoint3D pointRight;

    // this section was created with the 'free' function
    protected boolean isFreeSection;

    // section area segment
    protected SPath areaPath;

    // vertical plane of the section
    protected OPlane3D verticalPlane;

    // point clouds file of the section, containing points within the section area and with the specified height extend
    protected String selectionFileCrossSection;

    // height (m) of the section in the point clouds
    protected double currentSectionHeight;
    // Classes to include in point clouds
    protected Integer[] currentClassesInclude;
    // Classes to exclude from point clouds
    protected Integer[] currentClassesExclude;

    // point clouds file of the section, containing only the profile points of the section
    protected String selectionFileProfile;

    // point cloud file created from the selection of the section
    private String pointCloudFile;

    // profile object of the section
    private CrossSectionProfile profile;

    // angles to the next section
    private double angleNextLeft = FeatureAttributes.MISSING_VALUE;
    /**
     * All angles hold MISSING_VALUE until setAngleNext, setAnglePrevious or calculateAnglesProfile
     * assigns them.
     */
    private double angleNextCenter = FeatureAttributes.MISSING_VALUE;
    private double angleNextRight = FeatureAttributes.MISSING_VALUE;

    // angles to the previous section
    private double anglePreviousLeft = FeatureAttributes.MISSING_VALUE;
    private double anglePreviousCenter = FeatureAttributes.MISSING_VALUE;
    private double anglePreviousRight = FeatureAttributes.MISSING_VALUE;

    /**
     * Set only by calculateAnglesProfile, and only when the section has both an area and a
     * detected profile.
     */
    private double angleLeft = FeatureAttributes.MISSING_VALUE;
    private double angleRight = FeatureAttributes.MISSING_VALUE;

    private double angleLeftToCenter = FeatureAttributes.MISSING_VALUE;
    private double angleRightToCenter = FeatureAttributes.MISSING_VALUE;

    /**
     * Callers must pass these same constants as pos, because getSpatialInformationObjectPoint
     * compares with ==; an equal string built elsewhere matches none of its branches.
     */
    public static String PROFILE_POSITION_LEFT = "Left";
    public static String PROFILE_POSITION_RIGHT = "Right";
    public static String PROFILE_POSITION_CENTER = "Center";

    /**
     * Creates a CrossSection object.
     *
     * @param id           id of the CrossSection as it appears in the SpatialInformationObject
     * @param point        origin point of the section
     * @param areaPath     area of the section
     * @param verticalPlane plane of the section
     */
    public CrossSection(int id, OPoint3D point, SPath areaPath, OPlane3D verticalPlane) {
        // pointLeft and pointRight stay null until setFreeSectionPoints or updateProfilePoints
        // fills them.
        sectionId = id;
        this.point = point;
        this.areaPath = areaPath;
        this.verticalPlane = verticalPlane;
        isFreeSection = false;
    }

    /**
     * Returns if the section is created (true) or not (false).
     *
     * @return if the section is created (true) or not (false)
     */
    protected boolean isCreated() {
        // A section counts as created as soon as it has an area path.
        if (areaPath != null)
            return true;
        return false;
    }

    /**
     * Returns if the profile of the section is detected (true) or not (false).
     *
     * @return if the profile of the section is detected (true) or not (false)
     */
    protected boolean isDetected() {
        // Without a profile the section is never reported as detected.
        if (profile == null)
            return false;
        return profile.isDetected();
    }

    /**
     * Returns the id of the section.
     *
     * @return the id of the section
     */
    protected int getID() {
        return sectionId;
    }

    /**
     * Returns the ModelDefinition for the output spatial object areas.
     *
     * @return the ModelDefinition for the output spatial object areas
     */
    protected static ModelDefinition getModelDefinitionAreas() {
        AttributeSetDefinition setDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        ModelDefinition modelDefinition = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 6, 2, new AttributeSetDefinition[]{setDefinition});
        return modelDefinition;
    }

    /**
     * Returns a SpatialInformationObject for the cross section (area).
     *
     * @param modelDefinitionAreas ModelDefinition of the objects
     * @param crsSrc               CRS in which 'areas' are given
     * @param crsDest              CRS in which the SpatialInformationObject area should be given
     * @return an SpatialInformationObject for the cross section (area)
     */
    protected SpatialInformationObject getSpatialInformationObjectArea(ModelDefinition modelDefinitionAreas, String crsSrc, String crsDest) {
        // Sections without an area yield no object.
        if (areaPath == null)
            return null;
        return SectionUtils.getSpatialInformationObjectSections(modelDefinitionAreas, sectionId, areaPath, crsSrc, crsDest);
    }

    /**
     * Creates the selection file containing each section within the area.
     *
     * @param filePCfileSectionStr filepath where all the sections should be saved in a pointcloud file.
     * @param detector             CrossSectionDetector object
     */
    protected void getSelection(String filePCfileSectionStr, CrossSectionsDetector detector) {
        // These values are copied into the fields below so that later steps work with the same
        // height and classes as this selection.
        double currentSectionHeight = detector.params._crossSectionHeight;
        Integer[] currentClassesInclude = detector.params._classificationInclude;
        Integer[] currentClassesExclude = detector.params._classificationExclude;

        // Assigned before the attempt so that a failure can reset it to null; null then tells
        // getPointCloud to skip this section.
        selectionFileCrossSection = filePCfileSectionStr;

        // save the global parameters for the internal structure
        this.currentSectionHeight = currentSectionHeight;
        this.currentClassesInclude = currentClassesInclude;
        this.currentClassesExclude = currentClassesExclude;

        Message.print(CrossSectionsDetector.MODULE, "Getting selection of cross section: " + sectionId + " with height: " + currentSectionHeight + " m.");
        CrossSectionFormula formulaCrossSection = new CrossSectionFormula(areaPath, point, currentSectionHeight, detector.DETECTOR_CRS, detector.POINTCLOUD_CRS, currentClassesInclude, currentClassesExclude);

        try {
            // saves the selection file, based on the area of the cross_section and its elevation.
            OPCFile.createSelectionFile(detector.pointCloud.getFileName(), selectionFileCrossSection, formulaCrossSection.getAttribute(), formulaCrossSection, null);
        } catch (Exception e) {
            // we were not able to calculate the cross section point cloud
            selectionFileCrossSection = null;
            e.printStackTrace();
        }

        // Runs after the catch, so the formula is closed whether or not the selection succeeded.
        formulaCrossSection.close();
    }

    /**
     * Creates the point clouds file containing each section within the area.
     * @param filePCfile filepath where the point selection should be saved in a point cloud file.
     * @param pcCRS CRS of the point cloud file.
     * @param detector CrossSectionDetector object
     */
    protected void getPointCloud(String filePCfile, String pcCRS, CrossSectionsDetector detector) {
        // Without a selection file nothing is written, and pointCloudFile keeps its earlier value.
        if (this.selectionFileCrossSection == null)
            return;

        this.pointCloudFile = filePCfile;

        try {
            FileUtils.createOPCfromOPS(detector.pointCloud.getFileName(), this.selectionFileCrossSection, this.pointCloudFile, pcCRS, detector.getProgressMonitor());
        }
        catch (Exception e) {
            e.printStackTrace();

            // null marks that no point cloud could be created for this section.
            this.pointCloudFile = null;
        }
    }

    /**
     * Deletes the point cloud file of the section.
     */
    protected void deleteSelectionFile(){
        FileUtils.deleteFile(selectionFileCrossSection);
        // Clearing the field makes a later getPointCloud call skip this section.
        selectionFileCrossSection = null;
    }

    /**
     * Returns the selection file of the section.
     * @return  the selection file of the section
     */
    protected String getSelectionFile(){return selectionFileCrossSection;}

    /**
     * Returns the point clouds file of the section.
     * @return  the point clouds file of the section
     */
    protected String getPointCloudFile() {return pointCloudFile;}

    /**
     * Runs the detection of the cross section profile (2D and 3D).
     *
     * @param pointFile Filepath where the 3D selection points are saved.
     * @param crsPC     CRS of the 3D point cloud.
     * @param detector  CrossSectionDetector object
     */
    protected void detectProfile(File pointFile, String crsPC, CrossSectionsDetector detector) {

        // Always replaces any earlier profile with a fresh one before detection.
        profile = new CrossSectionProfile(this);
        profile.detect(pointFile, crsPC, detector);
    }

    /**
     * Returns the center point of the profile in the transformed CRS.
     * @param crsDetector   CRS of the detector.
     * @param crsPC CRS of the point cloud.
     * @return The center point of the profile in the transformed CRS.
     */
    protected SpatialPoint getProfilePoint(String crsDetector, String crsPC) {

        // Returns null when there is no detected profile or when it has no center point.
        if (profile == null || profile.isDetected() == false)
            return null;

        OPoint3D pt = profile.getPoint3DCenter();

        if (pt == null)
            return null;

        // Converts the profile center from the detector CRS to the point cloud CRS.
        return SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(pt.getCoordinate(), crsDetector, crsPC));
    }

    /**
     * Returns the 3D point of the section
     * @return the 3D point of the section
     */
    protected OPoint3D getPoint3D() {
        // Returns null unless the section has an area and a detected profile.
        if (!isCreated() || !isDetected())
            return null;

        return this.profile.getPoint3DCenter();
    }

    /**
     * Returns the 3D point on the left of the profile
     * @return  the 3D point on the left of the profile
     */
    protected OPoint3D getPoint3DLeft() {
        if (!isCreated() || !isDetected())
            return null;

        return this.profile.getPoint3DLeft();
    }

    /**
     * Returns the 3D point on the right of the profile
     * @return the 3D point on the right of the profile
     */
    protected OPoint3D getPoint3DRight() {
        if (!isCreated() || !isDetected())
            return null;

        return this.profile.getPoint3DRight();
    }

    /**
     * Set angle to the next section of the profile elements.
     * @param left  angle to the left part of profile
     * @param center    angle to the center part of profile
     * @param right angle to the right part of profile
     */
    protected void setAngleNext(double left, double center, double right) {
        angleNextLeft = left;
        angleNextCenter = center;
        angleNextRight = right;
    }

    /**
     * Set angle to the previous section of the profile elements.
     * @param left  angle to the left part of profile
     * @param center    angle to the center part of profile
     * @param right angle to the right part of profile
     */
    protected void setAnglePrevious(double left, double center, double right) {
        anglePreviousLeft = left;
        anglePreviousCenter = center;
        anglePreviousRight = right;
    }

    /**
     * Calculate angles of elements in the profile
     */
    protected void calculateAnglesProfile() {
        // Without an area and a detected profile, the angles keep their previous values, initially
        // MISSING_VALUE.
        if (!isCreated() || !isDetected())
            return;

        // Must run before the getters below, which read the slopes it computes.
        profile.calculateSlopeLeftRight();

        angleLeft = profile.getAngleLeft();
        angleRight = profile.getAngleRight();
        angleLeftToCenter = profile.getAngleLeftToCenter();
        angleRightToCenter = profile.getAngleRightToCenter();
    }

    /**
     * Updates the profile of the section from the coordinates saved in a file.
     *
     * @param file file containing the coordinates
     * @param crs  destination CRS of the profile
     */
    protected void updateProfile(File file, String crs) {
        // A missing file clears the profile, so the section then counts as not detected.
        if (file == null || !file.exists()) {
            this.profile = null;
            return;
        }

        Coord3dDouble[] coordinates = FileUtils.getCoordinates3DFromFile(file.getAbsolutePath());
        String crsFile = null;
        try {
            // If the CRS cannot be read, crsFile stays null and the profile is cleared below.
            crsFile = DataSetCRS.getResourceCRS(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (coordinates == null || coordinates.length == 0 || crsFile == null) {
            this.profile = null;
            return;
        }


        // An existing profile is updated in place; a new one is created only when none exists.
        if (this.profile == null) {
            this.profile = new CrossSectionProfile(this);
        }

        this.profile.updateProfile(coordinates, crsFile, crs);

    }

    /**
     * Returns the profile object.
     *
     * @return the profile object
     */
    protected CrossSectionProfile getProfile() {
        return profile;
    }

    /**
     * Returns list of the point attributes definitions.
     *
     * @return list of the point attributes definitions
     */
    protected static AttributeDefinition[] getAttributesPoints(boolean addScreenArea) {
        // The order must match the values built in getSpatialInformationObjectPoint after the
        // leading section id, and addScreenArea must be the same in both calls.
        List<AttributeDefinition> definitionList = new ArrayList();

        definitionList.add(FeatureAttributes.ANGLE_NEXT_ATTRIBUTE);
        definitionList.add(FeatureAttributes.ANGLE_PREVIOUS_ATTRIBUTE);
        definitionList.add(FeatureAttributes.ANGLE_LEFT_ATTRIBUTE);
        definitionList.add(FeatureAttributes.ANGLE_RIGHT_ATTRIBUTE);
        definitionList.add(FeatureAttributes.POSITION_ATTRIBUTE);

        if (addScreenArea){
            definitionList.add(FeatureAttributes.AREA_ATTRIBUTE);
            definitionList.add(FeatureAttributes.AREA_RELATIVE_ATTRIBUTE);
        }

        definitionList.add(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE);

        return definitionList.toArray(new AttributeDefinition[definitionList.size()]);
    }

    /**
     * Returns a SpatialInformationObject for the x-profile.
     *
     * @param modelDefinitionPoints ModelDefinition of the objects
     * @param crsSrc                CRS in which 'areas' are given
     * @param crsDest               CRS in which the SpatialInformationObject area should be given
     * @param id                    id of the SpatialInformationObject
     * @return an SpatialInformationObject for the cross section (point)
     */
    protected SpatialInformationObject getSpatialInformationObjectPoint(ModelDefinition modelDefinitionPoints, String crsSrc, String crsDest, String pos, int id, boolean addScreenArea) {
        // Recovery of the attribute values
        List<Object> defs = new ArrayList<>();
        // The first value is always the section id.
        defs.add(sectionId);

        boolean detected = true;
        if (!isCreated() || !isDetected()) {
            defs.add(FeatureAttributes.MISSING_VALUE);
            defs.add(FeatureAttributes.MISSING_VALUE);
            defs.add(FeatureAttributes.MISSING_VALUE);
            defs.add(FeatureAttributes.MISSING_VALUE);

            detected = false;
        }

        // For the left point, the left-angle slot is MISSING_VALUE and the right-angle slot holds
        // angleLeftToCenter; the right point mirrors this, and the center point uses angleLeft and
        // angleRight.
        if (detected && pos == PROFILE_POSITION_LEFT) {
            defs.add(angleNextLeft);
            defs.add(anglePreviousLeft);
            defs.add(FeatureAttributes.MISSING_VALUE);
            defs.add(angleLeftToCenter);
        }
        if (detected && pos == PROFILE_POSITION_CENTER) {
            defs.add(angleNextCenter);
            defs.add(anglePreviousCenter);
            defs.add(angleLeft);
            defs.add(angleRight);
        }
        if (detected && pos == PROFILE_POSITION_RIGHT) {
            defs.add(angleNextRight);
            defs.add(anglePreviousRight);
            defs.add(angleRightToCenter);
            defs.add(FeatureAttributes.MISSING_VALUE);
        }

        defs.add(pos);

        if (addScreenArea){
            if (profile != null) {
                defs.add(profile.getArea());
                defs.add(profile.getRelativeArea());
            } else {
                defs.add(FeatureAttributes.MISSING_VALUE);
                defs.add(FeatureAttributes.MISSING_VALUE);
            }
        }

        // This detected flag is always the last value; it may be reset to 0 further down.
        if (detected)
            defs.add(1);
        else
            defs.add(0);

        // The code relies on the flag sitting at index length-1 when it forces it to 0.
        Object[] attributes = defs.toArray(new Object[defs.size()]);

        OPoint3D pt = null;
        if (profile != null && profile.isDetected()) {
            if (pos == PROFILE_POSITION_LEFT)
                pt = profile.getPoint3DLeft();
            else if (pos == PROFILE_POSITION_CENTER)
                pt = profile.getPoint3DCenter();
            else if (pos == PROFILE_POSITION_RIGHT)
                pt = profile.getPoint3DRight();
        }

        // When the detected profile has no point for this position, the theoretical point set by
        // setFreeSectionPoints or updateProfilePoints is used instead.
        if (pt == null) { // set theoretical position

            if (pos == PROFILE_POSITION_LEFT)
                pt = pointLeft;
            else if (pos == PROFILE_POSITION_CENTER)
                pt = point;
            else if (pos == PROFILE_POSITION_RIGHT)
                pt = pointRight;

            // Only a detected profile has its flag forced to 0 here; for an undetected one the
            // flag is already 0.
            if (profile != null && profile.isDetected()) {
                // set feature_detected flag to 0
                attributes[attributes.length-1] = 0;
            }
        }

        // The attribute set is built before the null check, so it is discarded when there is no
        // point.
        AttributeSet attributeSet = AttributeSet.create(modelDefinitionPoints.getAttributeSet(0), 0L, attributes, true);

        // Returns null when neither a detected point nor a theoretical point is available.
        if (pt == null)
            return null;

        // Converts the point from crsSrc to crsDest.
        return SpatialInformationObject.create(id, SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(pt.getCoordinate(),crsSrc,crsDest)), attributeSet);
    }

    /**
     * Set the points of the profile as input (with a select-area).
     *
     * @param ptLeft Left side point.
     * @param ptCenter Center point.
     * @param ptRight Right side point.
     */
    protected void setFreeSectionPoints(OPoint3D ptLeft, OPoint3D ptCenter, OPoint3D ptRight) {
        // Marks the section as free and also replaces the center point given to the constructor.
        isFreeSection = true;
        pointLeft = ptLeft;
        point = ptCenter;
        pointRight = ptRight;
    }

    /**
     * Update the points of the profile and sections.
     * @param width width passed to the profile update
     * @param detector CrossSectionDetector object
     */
    protected void updateProfilePoints(double width, CrossSectionsDetector detector) {
        // update points of the area cross sections - used when using automated points detection.

        if (pointLeft == null || pointRight == null) {
            // convert coordinates to the plane
            OPoint3D ptPlane = PlaneUtils.convertToPlanePoint(verticalPlane, point);

            // create a line to compute future coordinates
            OLine2D line = new OLine2D(ptPlane.to2D(), new OPoint2D(ptPlane.getX() + 1, ptPlane.getY(), true), true);

            // get coordinates on the plane
            OPoint2D pLeft = PlaneUtils.convertFromPlanePoint(verticalPlane, line.getPoint0().to3D(0)).to2D();
            // pLeft is the section point and pRight lies one unit along the plane's x axis; both
            // are taken at plane height 0 and projected back to world XY, which gives the section
            // direction.
            OPoint2D pRight = PlaneUtils.convertFromPlanePoint(verticalPlane, line.getPoint1().to3D(0)).to2D();

            // compute the closest intersection with the area contours
            OLine3D linePlane = Utils.trimLineToPath(new OLine2D(pLeft, pRight, true), areaPath);

            // When the line does not meet the area contours, the left and right points stay null.
            if (linePlane != null) {
                // update left/right points
                pointLeft = linePlane.getPoint0();
                pointRight = linePlane.getPoint1();
            }
        }

        // The theoretical left and right points above are computed even without a detected
        // profile; only the profile update needs one.
        if (!isDetected())
            return;

        profile.updateProfilePoints(pointLeft, pointRight, width, detector);
    }
}
