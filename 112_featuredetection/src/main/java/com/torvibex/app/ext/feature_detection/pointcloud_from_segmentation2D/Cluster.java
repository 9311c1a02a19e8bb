package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.math_tools.Outline2D;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.List;

/**
 * A group of points sharing one class, with an id, optional 2D and 3D outlines and a centroid for
 * display.
 */
public class Cluster {


    private int clusterId;

    /**	The classification identifier of the cluster. */
    private int classId;

    /** The label of the segmentation. **/
    private String classLabel;

    /** The outline. */
    private SPath outline;

    private SPath outline3D;

    /** The list of points belonging to the cluster. */
    private List<Coord3dDouble> points;

    /** The centroid of the cluster. */
    private Coord3dDouble centroid;

    /**
     * Creates a cluster.
     * @param classId 		the classification id corresponding to the cluster
     * @param classLabel 	the classification label corresponding to the cluster
     * @param points 		the points belonging to the cluster
     */
    public Cluster(int classId, String classLabel, List<Coord3dDouble> points) {
        super();
        this.classId = classId;
        this.classLabel = classLabel;
        // The list is kept as given, not copied; later changes to it change the cluster.
        this.points = points;
    }

    /**
     * Sets the cluster id.
     * @param id 	the cluster id
     */
    protected void setID(int id) {
        this.clusterId = id;
    }

    /**
     * Gets the cluster id.
     * @return 	the cluster id
     */
    protected int getID() {
        return this.clusterId;
    }


    /**
     * Creates a selection file including all the points belonging to the cluster
     * @param selectionFile 	the path of the selection file
     * @param detector 			the point cloud detector
     * @param withMonitor 		whether to use the detector's progress monitor
     */
    protected void createSelection(String selectionFile, PointCloudFromSegmentation2DDetector detector, boolean withMonitor) {
        // A null or empty cluster writes no selection file.
        if(this.points == null || this.points.isEmpty()) {
            return;
        }

        ProgressMonitor monitor = null;
        if(withMonitor) {
            monitor = detector.getProgressMonitor();
        }

        ClusterClassifier classifier = new ClusterClassifier(this.points, detector);
        // A failure while writing is printed and not rethrown, so the classifier is closed in both
        // cases.
        try {
            OPCFile.createSelectionFile(detector.pointCloud.getFileName(), selectionFile, classifier.getAttribute(), classifier, monitor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        classifier.close();
    }


    /*************************/
    /** OUTLINES (and cloud)**/
    /*************************/

    private static AttributeDefinition[] getAttributeDefinitions(){
        // The order must match getAttributeValues, which fills the values by position.
        return new AttributeDefinition[]{
                FeatureAttributes.ID_ATTRIBUTE,
                FeatureAttributes.CLASS_ATTRIBUTE,
                FeatureAttributes.CLASS_LABEL_ATTRIBUTE,
                FeatureAttributes.POINTS_COUNT_ATTRIBUTE
        };
    }

    private Object[] getAttributeValues() {
        // Same order as getAttributeDefinitions; points.size() throws if points is null.
        return new Object[]{
                clusterId,
                classId,
                classLabel,
                points.size()
        };
    }

    /**
     * Gets the model definition.
     * @return the model definition
     */
    protected static ModelDefinition getModelDefinition() {
        AttributeSetDefinition asd = DetectionAttributes.getAttributeSetDefinition();

        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        AttributeDefinition[] attributes = getAttributeDefinitions();

        for(int i=0; i<attributes.length; i++) {
            attributeSetDefinition.add(attributes[i]);
        }

        // Same attribute set as getModelDefinitionOutlines; only the last two numeric arguments
        // differ.
        ModelDefinition modelDefinition = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSetDefinition});
        return Model.create(modelDefinition).getDefinition();
    }

    /**
     * Gets the model definition needed to display outlines.
     * @return the model definition
     */
    protected static ModelDefinition getModelDefinitionOutlines() {
        AttributeSetDefinition asd = DetectionAttributes.getAttributeSetDefinition();

        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        AttributeDefinition[] attributes = getAttributeDefinitions();

        for(int i=0; i<attributes.length; i++) {
            attributeSetDefinition.add(attributes[i]);
        }

        ModelDefinition modelDefinition = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 6, 2, new AttributeSetDefinition[]{attributeSetDefinition});
        return Model.create(modelDefinition).getDefinition();
    }


    /**
     * Gets the object to display the centroid.
     * @param modelDefinition
     * @param sourceCRS         the CRS of the point cloud
     * @param displayCRS        the CRS to display the centroid
     * @return the object to display the centroid
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition, String sourceCRS, String displayCRS) {
        // The attribute set is built before the centroid check, so it is created even when null is
        // returned.
        AttributeSet as = AttributeSet.create(modelDefinition.getAttributeSet(0), 0, getAttributeValues(), true);

        // get centroid if necessary
        if(this.centroid == null && this.points!= null && !this.points.isEmpty()){
            // compute the centroid of this cluster -> mean position
            double sumPosx = 0;
            double sumPosy = 0;
            double sumPosz = 0;
            for(Coord3dDouble curCoord : this.points){
                sumPosx += curCoord.getX();
                sumPosy += curCoord.getY();
                sumPosz += curCoord.getZ();
            }

            // Mean position, e.g. points (0,0,0), (2,0,0) and (4,3,0) give (2,1,0).
            double meanX = sumPosx / (1.0 * this.points.size());
            double meanY = sumPosy / (1.0 * this.points.size());
            double meanZ = sumPosz / (1.0 * this.points.size());

            this.centroid = new Coord3dDouble(meanX, meanY, meanZ);
            Coord3dDouble realCentroid = null;
            double bestDist = Double.MAX_VALUE;
            double curDist;
            Coord3dDouble curCoord;
            // we seek the nearest point from the mean position
            for(Coord3dDouble curPoint : this.points){
                curCoord = curPoint;
                curDist = CoordinateUtils.distance3D(curCoord, this.centroid);
                if(curDist < bestDist){
                    bestDist = curDist;
                    realCentroid = curCoord;
                }
            }

            // change centroid property if a new nearest point has been found
            if(realCentroid != null){
                this.centroid = realCentroid;
            }
        }

        // Without points there is no centroid and no display object.
        if(this.centroid == null) {
            return null;
        }

        Coordinate transformedCentroid = CRSTransform.transformCoordinate(this.centroid, sourceCRS, displayCRS);
        SpatialPoint centroid = SpatialPoint.create(CoordinateModel.CM_3D, transformedCentroid);
        SpatialInformationObject sio = SpatialInformationObject.create(clusterId, centroid, as);
        return sio;
    }

    /**
     * Gets the object to display the outline.
     * @param modelDefinition
     * @param modelCoordinateModel
     * @param sourceCRS         the CRS of the point cloud
     * @param displayCRS        the CRS to display the outline
     * @return the object to display the outline
     */
    protected SpatialInformationObject getSpatialInformationObjectOutline(ModelDefinition modelDefinition, CoordinateModel modelCoordinateModel, String sourceCRS, String displayCRS) {
        AttributeSet as = AttributeSet.create(modelDefinition.getAttributeSet(0), 0, getAttributeValues(), true);

        // The outline is null until createOutline has run with a ground or 3D outline enabled.
        if(outline == null) {
            return null;
        }

        SpatialArea area = null;
        // A 2D model shows the ground footprint, a 3D model the 3D outline.
        if(modelCoordinateModel == CoordinateModel.CM_2D) {
            area = new SpatialArea(outline);
        } else if(modelCoordinateModel == CoordinateModel.CM_3D && outline3D != null) {
            area = new SpatialArea(outline3D);
        }

        if(area == null) {
            return null;
        }

        area = area.transformCRS(sourceCRS, displayCRS);
        SpatialInformationObject sio = SpatialInformationObject.create(clusterId, area, as);
        return sio;
    }

    /**
     * Creates the outline of the cluster
     * @param detector 	the detector
     */
    protected void createOutline(PointCloudFromSegmentation2DDetector detector) {
        boolean getGroundOutline = detector.params._getGroundOutline;
        boolean outline3D = detector.params._get3DOutline;
        double outlineStep = detector.params._outlineStep;
        boolean fitRectangle = detector.params._fitRectangle;

        // With neither outline requested nothing is built, and getSpatialInformationObjectOutline
        // then returns null.
        if(!getGroundOutline && !outline3D) {
            return;
        }

        // The footprint is built even when only the 3D outline is requested, since the 3D outline
        // is made from it.
        this.outline = Utils.createOutline(points, outlineStep, detector.getProgressMonitor());

        // fit rectangle
        if(fitRectangle) {
            SpatialBounds b = new SpatialBounds();
            for(Coordinate coord : this.outline.listCoordinates()) {
                b.addCoordinate(coord);
            }

            // Rectangle fitting happens only when the outline's bounds are valid; otherwise the
            // raw outline is kept.
            if(b.isValid()) {
                SPath rect = Outline2D.getEnclosingRectangle(this.outline, detector.getProgressMonitor());
                Coordinate[] rectCoords = rect.listCoordinates();
                Coord3dDouble[] coords_ = new Coord3dDouble[rectCoords.length];
                for(int i=0; i<rectCoords.length; i++) {
                    // Every corner takes the outline's lowest Z, so the rectangle is flat.
                    coords_[i] = new Coord3dDouble(rectCoords[i].getX(), rectCoords[i].getY(), b.getMinZ());
                }
                this.outline = SPath.fromPart(SPart.fromCoordinates(coords_, true));
            }
        }

        // outline3D? create 3D polygon from footprint
        if(outline3D){
            // The box spans all cluster points, not only the outline, and is passed with the
            // footprint to create3DOutline.
            SpatialBounds abox= new SpatialBounds();
            for(Coord3dDouble coord : this.points){
                abox.addCoordinate(coord);
            }

            this.outline3D = Utils.create3DOutline(this.outline, abox);
        }
    }
}
