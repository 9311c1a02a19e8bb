package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to execute batch conversion of the pixel object annotations to the coordinates of the detector.
 */
public class Converter {

    /**
     * Supplies the parameters, point cloud, CRS codes, progress monitor and the output collection
     * for converted objects.
     */
    private PixelToCoordinateConverter converter;

    /**
     * Allocated only when cluster selection files are requested, and only read under that same
     * flag.
     */
    private ArrayList<String> clusterPaths;

    /**
     * Constructor.
     * @param converter Pixel to coordinate converter holding the parameters and point cloud.
     */
    public Converter(PixelToCoordinateConverter converter){
        this.converter = converter;
    }

    /**
     * Execute the conversion of the pixel object annotations to the coordinates associated to the pointcloud.
     */
    protected void convertPixelAnnotations() {
        // Only types 1 (point) and 7 (3D box) produce geometry. Objects of any other type are
        // still added, but without geometry.
        int typeSpatialCoords = converter.params._targetSpatialType;
        boolean getClusterShp = converter.params._getClusterSelection;
        boolean getClusterCsv = converter.params._getClusterPoints;
        String targetDirPath = converter.params._targetDirPath;
        String crsTarget = converter.params._targetCRS;

        //The following check if there are annotations to convert.
        if (converter.params._imageAnnotations==null || converter.params._imageAnnotations.length==0){
            Message.print(PixelToCoordinateConverter.MODULE,"No image annotation received. ");
            return;
        }

        Message.print(PixelToCoordinateConverter.MODULE,"Number of images with annotations received: "
                +converter.params._imageAnnotations.length);

        File targetDir = new File(targetDirPath);
        if (!targetDir.isDirectory()){
            targetDir.mkdirs();
        }

        // The fallback CRS is used only for the cluster CSV output.
        String targetCRS = crsTarget;
        if (crsTarget == null){
            //Use the CRS of converter's pointcloud
            targetCRS = converter.POINTCLOUD_CRS;
        }

        Box3DCreator creator = new Box3DCreator(converter);

        if (getClusterShp){
            clusterPaths = new ArrayList<>();
        }

        converter.startNewTaskMonitor("");
        // Each image gets an equal share of the progress. For example, with 4 images progress_f is
        // 0.25 and image z=2 starts at 0.5.
        double progress_f = 1.0/ (1.0*converter.params._imageAnnotations.length);

        for (int z=0; z<converter.params._imageAnnotations.length;z++){
            // This break ends the whole batch, while the inner break below only ends the current
            // image and this check then stops the rest.
            if (converter.monitorStopOrCancel()){
                break;
            }

            converter.updateMonitorTo(z*progress_f);
            String messageImage = "Converting annotations " +
                    (z+1) + " of " + converter.params._imageAnnotations.length;

            if (getClusterShp){
                converter.startNewTaskMonitor("");
            }

            converter.updateMonitorTo(z*progress_f,messageImage);

            PhotoProjection photo = converter.params._imageAnnotations[z].getProjection();

            PixelObject[] pixelObjects = converter.params._imageAnnotations[z].getPixelObjects();

            Message.print(PixelToCoordinateConverter.MODULE,
                    "For image "+z+" - Number of pixel objects to convert: "+pixelObjects.length);

            // Splits the image's share across its objects. With 0.25 and 4 objects, object j=2 of
            // image z=1 sits at 0.25+2*0.0625=0.375. An image without objects never uses the
            // value.
            double progress_d = progress_f/ (1.0*pixelObjects.length);

            for (int j=0;j<pixelObjects.length;j++) {

                Message.print(PixelToCoordinateConverter.MODULE,"Converting pixel object  "
                        +(j+1)+" of "+pixelObjects.length);

                if (converter.monitorStopOrCancel()){
                    break;
                }

                if (getClusterShp){
                    converter.startNewTaskMonitor(messageImage);
                }
                converter.updateMonitorTo(z*progress_f + j*progress_d);

                PixelObject2 pixelObject = new PixelObject2(pixelObjects[j],
                        converter.params._imageAnnotations[z].getPhotoName());

                if (converter.params._imageAnnotations[z].useCenter()){
                    pixelObject.setUseCenter();
                }

                //Check if the user has already defined a coordinate in the annotation file, or in case
                //the corresponding option was set to true.
                if (pixelObject.isCoordinate() || converter.params._imageAnnotations[z].useCenter()){

                    //Target spatial type 1: point.
                    if (typeSpatialCoords == 1){
                        // Exceptions are caught so that one failing object does not stop the
                        // batch; the object is still checked and added below.
                        try {
                            locateObjectPoint(pixelObject, photo);
                        } catch (Exception e){
                            Message.print(PixelToCoordinateConverter.MODULE,"Point conversion failed for pixel object "
                                    +(j+1)+": "+e.getMessage());
                            pixelObject.setErrorMessage(photo == null ? ErrorMessages.NO_PHOTO : e.getMessage());
                        }
                    }

                    //Target spatial type 7: 3D box.
                    if (typeSpatialCoords == 7){
                        try {
                            create3DBoxFromCoord(pixelObject,photo,creator,progress_d);
                        } catch (Exception e){
                            //Do nothing
                        }
                    }
                } else if (pixelObject.isRectangle()){
                    if (typeSpatialCoords == 1){
                        try {
                            createPointFromPixelBounds(pixelObject,photo,creator,progress_d);
                        } catch (Exception e){
                            //Do nothing
                        }
                    }
                    if (typeSpatialCoords == 7){
                        try {
                            createBoxFromPixelBounds(pixelObject,photo,creator,progress_d);
                        } catch (Exception e){
                            //Do nothing
                        }
                    }
                }

                //Get pixel distance of converted object to image (center), and set the property
                //of the pixelObject accordingly.
                pixelObject.checkPixelDistance(photo,converter.DETECTOR_CRS);

                // The sequence is 1-based within the image.
                pixelObject.setImageAnnotationSequence(j+1);

                // Added whether or not detection succeeded, so failed objects keep their error
                // message in the output.
                converter.add(pixelObject);

                if (pixelObject.isDetected()){
                    if (getClusterShp){
                        List<Coord3dDouble> cluster = pixelObject.getCluster();
                        if (cluster == null){
                            // This continue also skips the CSV block, which would skip a null
                            // cluster anyway.
                            continue;
                        }
                        ClusterClassifier classifier = new ClusterClassifier(cluster,converter.DETECTOR_CRS,
                                converter.POINTCLOUD_CRS);

                        File clusterFile = MultisetWriteAdvanced.getProjectSelectionFile(targetDir,false,
                                pixelObject.getFeatureID());
                        String clusterPath = clusterFile.getPath();

                        try {
                            OPCFile.createSelectionFile(converter.pointCloud.getFileName(),clusterPath,
                                    classifier.getAttribute(),classifier,converter.getProgressMonitor());
                            clusterPaths.add(clusterPath);
                        } catch (Exception e){
                            Message.print(PixelToCoordinateConverter.MODULE,"Selection file creation failed for "
                                    +clusterPath+": "+e.getMessage());
                        }

                        // Closed after the selection file attempt, even when its creation threw.
                        classifier.close();
                    }

                    if (getClusterCsv){
                        List<Coord3dDouble> cluster = pixelObject.getCluster();
                        if (cluster==null || cluster.isEmpty()){
                            continue;
                        }

                        File fileCsv = MultisetWriteAdvanced.getProjectClusterPointsFile(targetDir,
                                false,pixelObject.getFeatureID());

                        String clusterPointsPath = fileCsv.getPath();
                        List<Coord3dDouble> coordsOut = new ArrayList<>();

                        for (Coord3dDouble c : cluster){

                            // Cluster points are held in the detector CRS and are converted to the
                            // requested output CRS here.
                            Coord3dDouble coordOut = CRSTransform.transformCoordinate(c,converter.DETECTOR_CRS,
                                    targetCRS);

                            coordsOut.add(coordOut);
                        }
                        FileUtils.printCoordinates(coordsOut,clusterPointsPath,targetCRS,null);
                    }
                }
            }
        }

        // Only a cancel skips the merge; a stop request still merges the clusters already written.
        if (converter.monitorCancel()){
            return;
        }

        //Create selection files containing all clusters if applicable
        if (getClusterShp && !clusterPaths.isEmpty()){

            ProgressMonitor progressMonitor = converter.getProgressMonitor();
            boolean requestedStop = false;
            if (progressMonitor!=null){
                // The stop flag is saved and cleared so the merge runs to completion, then
                // restored below so callers still see the stop.
                requestedStop = progressMonitor.shouldStop();
                progressMonitor.resetStop();
            }

            File mainClusterFile = MultisetWriteAdvanced.getProjectMainSelectionFile(targetDir,false);
            String mergedClusterPath = mainClusterFile.getPath();

            try {
                OPCFile.mergeSelectionFiles(converter.pointCloud.getFileName(),clusterPaths,mergedClusterPath,
                        progressMonitor);
            } catch (Exception e){
                Message.print(PixelToCoordinateConverter.MODULE,"Merging selection files failed: "
                        +e.getMessage());
            }

            if (requestedStop && progressMonitor!=null){
                progressMonitor.requestStop();
            }
        }

    }

    /**
     * Return a list containing all points of converter's pointcloud within converter's detector
     * CRS.
     * @param inBounds Bounds to extract the points from.
     * @return List containing extracted points.
     * @throws Exception If the point extraction fails.
     */
    private List<Coord3dDouble> getCloudPointsInBounds(SpatialBounds inBounds) throws Exception {

        // Points come back converted from the point cloud CRS to the detector CRS and filtered by
        // the included and excluded classifications.
        List<CloudPoint> coordsCloudInitial = PointCloudUtils.
                getCloudPointsBounds3D(converter.pointCloud,converter.POINTCLOUD_CRS,converter.DETECTOR_CRS,
                        inBounds,0.0,converter.params.classificationInclude,
                        converter.params.classificationExclude);

        List<Coord3dDouble> coordsCloud = new ArrayList<>();

        if (coordsCloudInitial != null){
            for (CloudPoint cp : coordsCloudInitial){

                //Check if the user asked to stop the computation
                if (converter.monitorStopOrCancel()){
                    // On a stop request, the points collected so far are returned instead of
                    // nothing.
                    return coordsCloud;
                }

                coordsCloud.add(cp.getCoordinate());
            }
        }
        return coordsCloud;
    }

    /**
     * Return the cluster of points whose center has the smallest projection on the line (closest to the
     * line start). Only points within the cluster distance to the line are clustered.
     * Return null if no selected cluster.
     * @param line Search line.
     * @param objectPointcloud Extracted pointcloud to find cluster.
     * @param minPointPerCluster Minimum number of points per cluster.
     * @param clusterDistance Cluster distance, also used as maximum distance to the line.
     * @param converter Converter used to check for stop requests.
     * @return Selected cluster, or null.
     */
    private static List<Coord3dDouble> getClosestCluster(OLine3D line,
                                                         List<Coord3dDouble> objectPointcloud,
                                                         int minPointPerCluster,
                                                         double clusterDistance,
                                                         PixelToCoordinateConverter converter){

        // An empty input returns null before any clustering.
        if (objectPointcloud.isEmpty()){
            return null;
        }

        //The following extract all points within the line distance to avoid scanning unnecessary points
        //in cluster algorithm.
        List<Coord3dDouble> linePoiPointcloud = new ArrayList<>();
        for (Coord3dDouble c : objectPointcloud){
            if (converter.monitorStopOrCancel()){
                break;
            }
            OPoint3D oPoint = OPoint3D.fromCoordinate(c,true);
            // The distance is to the infinite ray line (the search line is only 1 m long). The negated
            // comparison keeps points at exactly clusterDistance and also points whose distance is NaN.
            if (!(oPoint.getDistance(line.getProjectionPoint(oPoint))>clusterDistance)){
                linePoiPointcloud.add(c);
            }
        }

        //Compute clusters with input point cloud extracted inside bounds.
        List<List<Coord3dDouble>> clusters =
                Clustering.getClusters3D(linePoiPointcloud,clusterDistance,minPointPerCluster,null);

        if (clusters == null || clusters.isEmpty()){
            return null;
        } else {

            List<Coord3dDouble> selectedCluster = null;
            // The search line starts at the camera, so the smallest projection picks the cluster
            // nearest the camera along the ray.
            double minProj = Double.MAX_VALUE; //projection of cluster center to the line.

            //Register the cluster whose center is closest to the line start.
            for (List<Coord3dDouble> cluster : clusters) {
                if (converter.monitorStopOrCancel()) {
                    break;
                }

                // The centroid is null only for an empty cluster, and such clusters are never
                // selected.
                OPoint3D oPtClusterCentre = getClusterCentroid(cluster,converter);

                if (oPtClusterCentre != null) {
                    double proj = line.getProjection(oPtClusterCentre);

                    if (proj < minProj) {
                        selectedCluster = cluster;
                        minProj = proj;
                    }
                }
            }
            return selectedCluster;
        }
    }

    /**
     * Returns centroid of input cluster
     * @param cluster Cluster points.
     * @param converter Converter used to check for stop requests.
     * @return Centroid, or null if the cluster is null or empty.
     */
    private static OPoint3D getClusterCentroid(List<Coord3dDouble> cluster,
                                               PixelToCoordinateConverter converter){
        if (cluster == null || cluster.isEmpty()){
            return null;
        }

        double centroidX = 0.0;
        double centroidY = 0.0;
        double centroidZ = 0.0;

        for (Coord3dDouble c : cluster){
            if (converter.monitorStopOrCancel()){
                break;
            }
            centroidX = centroidX + c.getX();
            centroidY = centroidY + c.getY();
            centroidZ = centroidZ + c.getZ();
        }

        // The result is the arithmetic mean. For example, (0,0,0) and (2,4,6) give (1,2,3).
        centroidX = centroidX / (1.0*cluster.size());
        centroidY = centroidY / (1.0*cluster.size());
        centroidZ = centroidZ / (1.0*cluster.size());

        return new OPoint3D(centroidX,centroidY,centroidZ,true);
    }

    /**
     * Create and store extracted 3D box from pixel bounds into given pixel object.
     * @param pixelObject Pixel object to convert.
     * @param photo Photo projection of the image.
     * @param creator 3D box creator.
     * @param progress_d Progress increment.
     * @throws Exception If the conversion fails.
     */
    private static void createBoxFromPixelBounds(PixelObject2 pixelObject,
                                                 PhotoProjection photo,
                                                 Box3DCreator creator,
                                                 double progress_d) throws Exception {
        Rectangle2D bounds = pixelObject.getPixelRectangle();

        if (photo == null || bounds==null){
            return;
        }

        CRSCoordinate camPosCRS = photo.getCRSPosition();
        // The cast requires the camera position to be a 3D coordinate.
        Coord3dDouble camPos = camPosCRS.getCoordinate();
        String camPosCRSCode = camPosCRS.getCRS();
        OPoint3D[] images = new OPoint3D[4];
        // getDirectionWorld writes into the supplied points, so each one must exist beforehand.
        for (int i=0;i<images.length;i++){
            images[i] = OPoint3D.create();
        }

        //Create the corners of the bounds of the object, from min to max.
        //top-left.
        photo.getDirectionWorld(0,bounds.getMinX(),bounds.getMinY(),images[0]);
        //bottom-left
        photo.getDirectionWorld(0,bounds.getMinX(),bounds.getMaxY(),images[1]);
        //bottom-right.
        photo.getDirectionWorld(0,bounds.getMaxX(),bounds.getMaxY(),images[2]);
        //top-right.
        photo.getDirectionWorld(0,bounds.getMaxX(),bounds.getMinY(),images[3]);

        // The creator receives the corners in the order top-left, bottom-left, bottom-right,
        // top-right; createPointFromPixelBounds builds them in the same order.
        creator.get3DBoxFromPixelBounds(photo,pixelObject,images,camPos,camPosCRSCode,progress_d);

    }

    /**
     * Create and store extracted point from pixel bounds into given pixel object.
     * @param pixelObject Pixel object to convert.
     * @param photo Photo projection of the image.
     * @param creator 3D box creator.
     * @param progress_d Progress increment.
     * @throws Exception If the conversion fails.
     */
    private static void createPointFromPixelBounds(PixelObject2 pixelObject,
                                                   PhotoProjection photo,
                                                   Box3DCreator creator,
                                                   double progress_d) throws Exception {
        Rectangle2D bounds = pixelObject.getPixelRectangle();

        if (photo == null || bounds==null){
            return;
        }

        CRSCoordinate camPosCRS = photo.getCRSPosition();
        Coord3dDouble camPos = camPosCRS.getCoordinate();
        String camPosCRSCode = camPosCRS.getCRS();
        OPoint3D[] images = new OPoint3D[4];
        for (int i=0;i<images.length;i++){
            images[i] = OPoint3D.create();
        }

        //Create the corners of the bounds of the object, from min to max.
        //top-left.
        photo.getDirectionWorld(0,bounds.getMinX(),bounds.getMinY(),images[0]);
        //bottom-left
        photo.getDirectionWorld(0,bounds.getMinX(),bounds.getMaxY(),images[1]);
        //bottom-right.
        photo.getDirectionWorld(0,bounds.getMaxX(),bounds.getMaxY(),images[2]);
        //top-right.
        photo.getDirectionWorld(0,bounds.getMaxX(),bounds.getMinY(),images[3]);

        creator.get3DPointFromPixelBounds(photo,pixelObject,images,camPos,camPosCRSCode,progress_d);

    }

    /**
     * Create and store extracted 3D boxes from pixel coordinates into given pixel object.
     * @param pixelObject Pixel object to convert.
     * @param photo Photo projection of the image.
     * @param creator 3D box creator.
     * @param progress_d Progress increment.
     */
    private void create3DBoxFromCoord(PixelObject2 pixelObject,
                                      PhotoProjection photo,
                                      Box3DCreator creator,
                                      double progress_d) throws Exception{

        Coord2dDouble pixelCoord = pixelObject.getPixelCoordinate();

        if (photo == null || pixelCoord==null){
            return;
        }

        CRSCoordinate camPosCRS = photo.getCRSPosition();
        Coord3dDouble camPos = camPosCRS.getCoordinate();
        String camPosCRSCode = camPosCRS.getCRS();

        //Get direction vector in world global CRS coordinates.
        OPoint3D img_coord = OPoint3D.create();
        // Pixel values are passed as doubles here, unlike locateObjectPoint, which truncates them.
        photo.getDirectionWorld(0,pixelCoord.getX(), pixelCoord.getY(), img_coord);

        //Call the 3D box creator.
        creator.get3DBoxFromCoordinate(pixelObject,img_coord,camPos,camPosCRSCode,progress_d);

    }

    /**
     * Create and store extracted point from pixel coordinates into given pixel object.
     * @param pixelObject Pixel object to convert.
     * @param photo Photo projection of the image.
     */
    private void locateObjectPoint(PixelObject2 pixelObject,
                                   PhotoProjection photo) throws Exception{

        double sizeCluster = converter.params._clusterSize;
        int nbPtsMin = converter.params._clusterPtsMin;
        double sliceDistance = converter.params._searchSliceThickness;
        double maxSearch = converter.params._searchDistMax;

        Coord2dDouble pixelCoord = pixelObject.getPixelCoordinate();
        // Casting truncates toward zero, so 120.7 becomes 120 and both fractional parts are
        // dropped.
        int col = (int)pixelCoord.getX();
        int row = (int)pixelCoord.getY();

        //The following get line in direction of the object to annotate.
        OPoint3D dir = OPoint3D.create();
        photo.getDirectionWorld(0,col, row,dir);
        CRSCoordinate camPosCRS = photo.getCRSPosition();
        String camPosCRSCode = camPosCRS.getCRS();

        Message.print(PixelToCoordinateConverter.MODULE,"Camera position: "
                +camPosCRS.getCoordinate().toString());
        Message.print(PixelToCoordinateConverter.MODULE,"Camera CRS: "+camPosCRSCode);

        Coord3dDouble start = camPosCRS.getCoordinate();
        // Adding the direction to the camera position gives a second point on the ray, so line
        // parameter 0 is the camera.
        Coord3dDouble dest = new Coord3dDouble(start.getX()+dir.getX(),start.getY()+dir.getY(),
                start.getZ()+dir.getZ());

        // The following searches on a line from camera to the pixel coordinate, with defined distance.
        OLine3D searchLine = OLine3D.fromCoordinates(
                CRSTransform.transformCoordinate(start,camPosCRSCode,
                converter.DETECTOR_CRS),
                CRSTransform.transformCoordinate(dest,camPosCRSCode,
                converter.DETECTOR_CRS));

        double searchInitial = 0.0;
        // Expresses the slice thickness and the maximum search distance in the parameter units
        // that searchLine.getPoint uses.
        double searchSlice = LineUtils.convertToLineDistance(searchLine,sliceDistance);
        double searchOneDirection = LineUtils.convertToLineDistance(searchLine,maxSearch);
        double searchBoundsSliceStart = 0.0;

        Coord3dDouble objectCoord = null;
        List<Coord3dDouble> clusterPtsBest = null;
        boolean noClusters = false;

        // The test uses the previous slice start, so one more slice starting at the maximum is
        // searched. With slice 0.5 and maximum 2.0, slices start at 0, 0.5, 1.0, 1.5 and 2.0, and
        // the search reaches 2.5.
        while (searchBoundsSliceStart<searchOneDirection) {
            if (converter.monitorStopOrCancel()){
                break;
            }

            searchBoundsSliceStart = searchInitial;
            double searchBoundsSliceEnd = searchBoundsSliceStart + searchSlice;

            Coord3dDouble sliceStart = searchLine.getPoint(searchBoundsSliceStart).getCoordinate();
            Coord3dDouble sliceEnd = searchLine.getPoint(searchBoundsSliceEnd).getCoordinate();
            searchInitial = searchInitial + searchSlice;

            //Extract cloud points within bounds.
            SpatialBounds boundsSearchArea =
                    SpatialBounds.fromCoordinateList(new Coord3dDouble[]{sliceStart,sliceEnd});

            //Extend spatial initial bounds with defined cluster size in 3D.
            boundsSearchArea.extendMargin(sizeCluster,true);

            List<Coord3dDouble> objectPointcloud = getCloudPointsInBounds(boundsSearchArea);

            if (objectPointcloud.isEmpty()){
                continue;
            }

            // Slices with too few points move on to the next slice without setting an error.
            if (objectPointcloud.size() < nbPtsMin){
                continue;
            }

            //Select the cluster of points near the search line whose center is closest to the camera.
            List<Coord3dDouble> clusterPtsTemp = getClosestCluster(searchLine,objectPointcloud,nbPtsMin,
                    sizeCluster,converter);

            if (clusterPtsTemp==null){
                // The search continues to farther slices after this, so a later slice can still
                // find a cluster; the error is set only if none does.
                noClusters = true;
            }

            if (clusterPtsTemp != null){
                clusterPtsBest = clusterPtsTemp;
                OPoint3D objectCoordinate = getClusterCentroid(clusterPtsBest,converter);
                objectCoord = objectCoordinate.getCoordinate();
                // The first slice with a cluster wins, which keeps the object nearest the camera.
                break;
            }
        }

        if (objectCoord == null){
            if (noClusters){
                pixelObject.setErrorMessage(ErrorMessages.NO_CLUSTERS);
            }
            if (!pixelObject.hasErrorMessage()){
                // NO_CLUSTERS set in an earlier slice takes precedence over this message.
                pixelObject.setErrorMessage(ErrorMessages.NO_OBJECT_IN_DISTANCE);
            }
            return;
        }

        if (clusterPtsBest != null && !(clusterPtsBest.isEmpty())){
            //Register the best cluster
            pixelObject.setCluster(clusterPtsBest);
        }

        //Add point to the feature
        SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_3D,objectCoord);
        pixelObject.addPoint(point);
    }

}
