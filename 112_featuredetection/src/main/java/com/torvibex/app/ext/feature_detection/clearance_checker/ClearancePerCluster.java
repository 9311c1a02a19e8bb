package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the lowest clearance of each cluster of clearance pixels inside an area or along a line.
 * It collects the clusters in clusters and writes them as point and line features.
 */
public class ClearancePerCluster {
    
    private RoadClearancesDetector detector;
    /**
     * Starts null; addCluster creates it on the first accepted cluster, and saveResults treats
     * null and empty alike.
     */
    private List<ClearanceCluster> clusters;

    public ClearancePerCluster(RoadClearancesDetector detector) {
        this.detector = detector;
    }
    
    /**
     * 
     * @param geometry The geometry of interest.
     * @param geometrySRS The SRS of the geometry.
     * @param trajectory The trajectory file properly configured.
     * @param geometrySRS2 The expected SRS for the results.
     * @return <code>true</code> once the results are handled.
     * @throws Exception 
     */
    protected boolean checkClearances(Object geometry, String geometrySRS, String trajectory,
            String geometrySRS2)throws Exception{
        double sectionSize = detector.params._sectionsSize;
        //try process geometry as a polygon.
        SpatialArea area = null;
        SpatialLine line = null;
        try{
            // A geometry that is not a SpatialArea makes the cast throw, and it is then tried as a
            // SpatialLine. Area and line are exclusive, since the line is tried only when area is
            // null. A null geometry leaves both null, so only the save step runs.
            area = (SpatialArea)geometry;
        }
        catch(Exception e){
            area = null;
        }
        if(area != null) //transform the area to the DETECTOR_CRS
            area = area.transformCRS(geometrySRS, detector.DETECTOR_CRS);
        else{ //try process geometry as a SpatialLine.
            try{
                line = (SpatialLine)geometry;
            }
            catch(Exception e){
                line = null;
            }
            if(line != null)
                line = line.transformCRS(geometrySRS, detector.DETECTOR_CRS);
        }
        Trajectory traj = null;
        if(trajectory != null){
            try{
                // A trajectory that fails to load is treated as absent; the line search then falls
                // back to another ground reference.
                traj = Trajectory.getTrajectory(trajectory, detector);
            }
            catch(Exception e){
                traj = null;
            }
        }
        DetectedProject clearanceObjects = null;
        if(area != null){
            Message.print(RoadClearancesDetector.MODULE, "Check lowest clearance per cluster within the area of interest.");
            if(Utils.areaIsBigger(area, sectionSize)){
                //Process results by sections.
                int pixelsMinimum = detector.params._clearancePixelsMin;
                // Pieces of one cluster cut by section borders can each hold fewer pixels than the
                // minimum. The noise filter inside clusterClearances is therefore switched off
                // with 0 while sections run. The value saved in pixelsMinimum is applied after the
                // clusters are merged below.
                detector.params._clearancePixelsMin = 0;
                double pixelSize = detector.params._pixelSize;
                String dirPath = detector.params._targetDirPath;
                boolean printRaster = detector.params._printRasterFiles;
                File mainDir = new File(dirPath);
                String zRangeFile = null;
                String zFloorFile = null;
                String roadClearanceFile = null;
                String clearanceFile = null;
                if(printRaster){
                    //get target files.
                    zRangeFile = MultisetWriteAdvanced.getProjectRasterFile(mainDir, false, "pixel_z_range.omi").getAbsolutePath();
                    zFloorFile = MultisetWriteAdvanced.getProjectRasterFile(mainDir, false, "ground.omi").getAbsolutePath();
                    roadClearanceFile = MultisetWriteAdvanced.getProjectRasterFile(mainDir, false, "clearance.omi").getAbsolutePath();
                    clearanceFile = MultisetWriteAdvanced.getProjectRasterFile(mainDir, false, "cluster_min_clearance.omi").getAbsolutePath();
                }
                String zRangeFileTemp = null;
                String zFloorFileTemp = null;
                String roadClearanceFileTemp = null;
                String clearanceFileTemp = null;
                SpatialBounds totalBounds = area.getBoundingBox();
                List<SpatialBounds> gridsBounds = new ArrayList();
                // With bounds 250 wide and sectionSize 100, columns start at min, min+100 and
                // min+200, the last reaching 50 past the maximum. Each cell is widened by 0.05 so
                // neighbouring cells overlap.
                for(double x = totalBounds.getMinX(); x <= totalBounds.getMaxX(); x+=sectionSize){
                    for(double y = totalBounds.getMinY(); y <= totalBounds.getMaxY(); y+=sectionSize){
                        //create the bounds for the section. Add points outside section bound for errors of intercection.
                        SpatialBounds sectionBounds = SpatialBounds.fromXY(x, y, x+sectionSize, y+sectionSize);
                        sectionBounds.extendMargin(0.05, false);
                        // Cells of the bounding box that miss the area are skipped.
                        if(area.hasOverlap(sectionBounds))
                            gridsBounds.add(sectionBounds);
                    }
                }
                Message.print(RoadClearancesDetector.MODULE, "Scan area divided into "+gridsBounds.size()+" sections.");
                detector.startNewTaskMonitor("Scanning area");
                // Each section counts for an equal share of progress: 4 sections give 0.25 each.
                double progress = 1*(1.0/(1.0*gridsBounds.size()));
                for(int i = 0; i < gridsBounds.size(); i++){
                    //return clearance objects by each section to optimize process.
                    if(detector.monitorStopOrCancel())
                        break; //save to notify, just in case there are results available.
                    if(printRaster){
                        // Each section gets its own file: ".../clearance.omi" becomes
                        // ".../clearance_part_3.omi" for i = 2. Splitting on the last dot leaves
                        // dots earlier in the path alone.
                        zRangeFileTemp = zRangeFile.substring(0, zRangeFile.lastIndexOf(".")) + "_part_" + (i+1) + zRangeFile.substring(zRangeFile.lastIndexOf("."));
                        zFloorFileTemp = zFloorFile.substring(0, zFloorFile.lastIndexOf(".")) + "_part_" + (i+1) + zFloorFile.substring(zFloorFile.lastIndexOf("."));
                        roadClearanceFileTemp = roadClearanceFile.substring(0, roadClearanceFile.lastIndexOf(".")) + "_part_" + (i+1) + roadClearanceFile.substring(roadClearanceFile.lastIndexOf("."));
                        clearanceFileTemp = clearanceFile.substring(0, clearanceFile.lastIndexOf(".")) + "_part_" + (i+1) + clearanceFile.substring(clearanceFile.lastIndexOf("."));
                    }
                    //process section
                    try{
                        // A failing section is printed and skipped; the remaining sections still
                        // run and the merged results are saved.
                        processSection(area, gridsBounds.get(i), traj, geometrySRS2, progress, zRangeFileTemp, zFloorFileTemp, roadClearanceFileTemp, clearanceFileTemp);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    //update progress
                    detector.updateMonitorTo(progress*(i+1));
                }
                detector.finishTaskMonitor();
                //Merge clusters found over different sections.
                clusters = Utils.mergeClearances(clusters, pixelSize);
                Message.print(RoadClearancesDetector.MODULE, "Checking if road clearances are noise, using Number of Pixels Minimum of "+pixelsMinimum+".");
                //remove clusters considered noise
                List<ClearanceCluster> clustersTmp = new ArrayList();
                for(ClearanceCluster cluster : clusters){
                    if(!cluster.getCluster().checkIfNoise(pixelsMinimum))
                        clustersTmp.add(cluster);
                }
                clusters = new ArrayList(clustersTmp);
            }
            else{ //process the selected area in one request. (smaller area than section size).
                // A small area is handled in one pass with _clearancePixelsMin unchanged, so the
                // noise filter applies inside clusterClearances.
                processArea(area, traj, geometrySRS2);
            }
        }
        if(line != null){
            Message.print(RoadClearancesDetector.MODULE, "Check lowest clearance per cluster along the line of interest.");
            clearanceObjects = checkClustersByLine(line, traj, detector);
        }
        detector.startNewTaskMonitor("Printing results");
        // Results go out in POINTCLOUD_CRS; clearanceObjects is non-null only in line mode.
        return saveResults(detector.POINTCLOUD_CRS, clearanceObjects, 1.0);
    }

    private void processArea(SpatialArea area, Trajectory trajectory, 
            String geometrySRS2) throws Exception {
        detector.startNewTaskMonitor("Scanning area");
        double pixelSize = detector.params._pixelSize;
        int pixelsMinimum = detector.params._pixelPtsMin;
        boolean printRaster = detector.params._printRasterFiles;
        SpatialBounds totalBounds = area.getBounds();
        //Compute different variables to set raster files.
        int numPixelsW = (int)Math.ceil(totalBounds.getSizeX()/pixelSize);
        int numPixelsL = (int)Math.ceil(totalBounds.getSizeY()/pixelSize);
        double xOrigin = totalBounds.getMinX(); //left
        double yOrigin = totalBounds.getMaxY(); //top
        // With pixelSize 0.5, column 2 and row 4 map to (xOrigin+1.0, yOrigin-2.0); the negative y
        // scale makes rows grow downward from the top edge. Its inverse, built next, takes a point
        // to column and row.
        AffineTransform coordinateToImageTransform = new AffineTransform(pixelSize, 0, 
                0, -pixelSize, xOrigin, yOrigin);
        //get back image to coordinate transform
        AffineTransform imageToCoordinateTransform = 
                    coordinateToImageTransform.createInverse();
        //compute pixel size in the target SRS
        SpatialBounds boundsInDetectorSRS = area.transformCRS(detector.DETECTOR_CRS, geometrySRS2).getBounds();
        double pixelWidthTarget = boundsInDetectorSRS.getSizeX()/(double)numPixelsW;
        double pixelHeightTarget = boundsInDetectorSRS.getSizeY()/(double)numPixelsL;
        double xOriginTarget = boundsInDetectorSRS.getMinX();
        double yOriginTarget = boundsInDetectorSRS.getMaxY();
        AffineTransform coordinateToImageTransformTarget = 
                new AffineTransform(pixelWidthTarget, 0, 0, -pixelHeightTarget, xOriginTarget, 
                yOriginTarget);
        //Create the array of pixels
        Pixel[] imMatrix = new Pixel[numPixelsW*numPixelsL];
        //Create the output folder.
        File mainDir = new File(detector.params._targetDirPath);
        if(!mainDir.exists())
            mainDir.mkdirs();
        //Create envelope for storing profile extension values.
        SpatialBounds extent = new SpatialBounds();       
        Point2D.Double daux = new Point2D.Double();
        daux.x = 0;
        daux.y = 0;
        coordinateToImageTransform.transform(daux, daux);
        extent.addXY(daux.x, daux.y);
        daux.x = numPixelsW;
        daux.y = numPixelsL;
        coordinateToImageTransform.transform(daux, daux);
        extent.addXY(daux.x, daux.y);
        //Get the points of the area.
        List<Coord3dDouble> coordinates;
        // No point list means no rasters and no clusters for this area.
        if((coordinates = detector.getCoordinates(area)) == null)
            return;
        //Set percentage of the process for this step, and notify progress
        double fractionOfProcess = 1.0/6.0;
        detector.updateMonitorTo(fractionOfProcess*1.0);
        for(int i = 0; i < coordinates.size(); i++){
            if(detector.monitorStopOrCancel())
                return; //return with no events.
            //update progress
            if(i%100 == 0 && i != 0)
                detector.updateMonitorBy(100.0*(fractionOfProcess/coordinates.size()));
            //Create and add pixel
            Coord3dDouble coordinate = coordinates.get(i);
            daux.x = coordinate.getX();
            daux.y = coordinate.getY();
            imageToCoordinateTransform.transform(daux,daux);
            // Flooring gives the cell that holds the point: 3.4 and 3.6 both give column 3.
            // Cells are stored row by row, index = row*numPixelsW + column.
            int left = (int)Math.floor(daux.getX());
            int top = (int)Math.floor(daux.getY());
            int index = numPixelsW*top + left;
            if(left >= 0 && left < numPixelsW && top >= 0 && index < imMatrix.length){ //avoid ArrayIndexOutOfBoundsException
                if(imMatrix[index] == null){//intance new pixel
                    //instance pixel with the pixel corners: 
                    //left-top, right-top, left-bottom, right-bottom.
                    double x1 = xOrigin + left*detector.params._pixelSize;
                    double y1 = yOrigin - (top + 1)*detector.params._pixelSize;
                    SpatialBounds pixelBounds = SpatialBounds.fromXY(x1, y1, 
                            x1 + detector.params._pixelSize, y1 + detector.params._pixelSize);
                    imMatrix[index] = new Pixel(pixelBounds);
                }
                imMatrix[index].addTo(coordinate);
            }
        }
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
        detector.updateMonitorTo(fractionOfProcess*2.0);
        //check if number of points in this section is above the minimm.
        Utils.checkMinNumPts(imMatrix, pixelsMinimum);
        //Create z_range OMI file.
        Message.print(RoadClearancesDetector.MODULE, "Creating range Z OMI file.");
        // The path stays null when raster printing is off, and the call below still runs with it.
        String zRangeFile = null;
        if(printRaster)
            zRangeFile = MultisetWriteAdvanced.getProjectRasterFile(
                mainDir, false, "pixel_z_range.omi").getAbsolutePath();
        //create the omi file.
        ClearanceUtils.createZRangeOMI(imMatrix, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, 
                zRangeFile, fractionOfProcess, detector);
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
        detector.updateMonitorTo(fractionOfProcess*3.0);
        //Create the ground estimation and process files
        double[] zGroundValues = ClearanceUtils.getGroundHeight(area, 
                imMatrix, trajectory, fractionOfProcess, detector);
        String zFloorFile = null;
        if(printRaster)
            zFloorFile = MultisetWriteAdvanced.getProjectRasterFile(
                mainDir, false, "ground.omi").getAbsolutePath();
        //create the omi file
        ClearanceUtils.createZFloorOMI(zGroundValues, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, zFloorFile, detector);
        detector.updateMonitorTo(fractionOfProcess*4.0);
        //Create Z ROAD CLEARANCE OMI FILE
        Message.print(RoadClearancesDetector.MODULE, "Creating clearances Z OMI file.");
        String roadClearanceFile = null;
        if(printRaster)
            roadClearanceFile = MultisetWriteAdvanced.getProjectRasterFile(
                mainDir, false, "clearance.omi").getAbsolutePath();
        ClearanceUtils.createZRoadClearanceOMI(imMatrix, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, roadClearanceFile, fractionOfProcess, detector);
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
        detector.updateMonitorTo(fractionOfProcess*5.0);
        //Cluster clearances and write the lowest clearance of each cluster
        //to a raster file
        String clearanceFile = null;
        if(printRaster)
            clearanceFile = MultisetWriteAdvanced.getProjectRasterFile(
                mainDir, false, "cluster_min_clearance.omi").getAbsolutePath();
        clusterClearances(imMatrix, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, clearanceFile, trajectory, fractionOfProcess);
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
        detector.finishTaskMonitor();
    }
    
    /**
     * Process section of the polygon.
     * @param sectionBounds bounds of the section to process.
     * @throws java.lang.Exception 
     */
    private void processSection(SpatialArea area, SpatialBounds sectionBounds, 
            Trajectory trajectory, String geometrySRS2, double progress, 
            String zRangeFile, String zFloorFile, String roadClearanceFile, 
            String clearanceFile) throws Exception{
        //percentage of process according number of steps processed.
        double fractionOfProcess = progress/6.0;
        // Same steps as processArea, but on sectionBounds, which include the 0.05 margin. Progress
        // is added with updateMonitorBy in six parts of progress/6; with 4 sections each part is
        // 0.25/6, about 0.042. checkClearances then sets the absolute value after each section.
        // Raster paths come from the caller and are null when raster printing is off.
        double pixelSize = detector.params._pixelSize;
        int pixelsMinimum = detector.params._pixelPtsMin;
        //Compute different variables to set raster files.
        int numPixelsW = (int)Math.ceil(sectionBounds.getSizeX()/pixelSize);
        int numPixelsL = (int)Math.ceil(sectionBounds.getSizeY()/pixelSize);
        double xOrigin = sectionBounds.getMinX(); //left
        double yOrigin = sectionBounds.getMaxY(); //top
        AffineTransform coordinateToImageTransform = new AffineTransform(pixelSize, 0, 
                0, -pixelSize, xOrigin, yOrigin);
        //get back image to coordinate transform
        AffineTransform imageToCoordinateTransform = 
                    coordinateToImageTransform.createInverse();
        //compute pixel size in the target SRS
        SpatialBounds boundsInDetectorSRS = sectionBounds.transformToCRS(detector.DETECTOR_CRS, geometrySRS2);
        double pixelWidthTarget = boundsInDetectorSRS.getSizeX()/(double)numPixelsW;
        double pixelHeightTarget = boundsInDetectorSRS.getSizeY()/(double)numPixelsL;
        double xOriginTarget = boundsInDetectorSRS.getMinX();
        double yOriginTarget = boundsInDetectorSRS.getMaxY();
        AffineTransform coordinateToImageTransformTarget = 
                new AffineTransform(pixelWidthTarget, 0, 0, -pixelHeightTarget, xOriginTarget, 
                yOriginTarget);
        //Create the array of pixels
        Pixel[] imMatrix = new Pixel[numPixelsW*numPixelsL];
        //Create envelope for storing profile extension values.
        SpatialBounds extent = new SpatialBounds();       
        Point2D.Double daux = new Point2D.Double();
        daux.x = 0;
        daux.y = 0;
        coordinateToImageTransform.transform(daux, daux);
        extent.addXY(daux.x, daux.y);
        daux.x = numPixelsW;
        daux.y = numPixelsL;
        coordinateToImageTransform.transform(daux, daux);
        extent.addXY(daux.x, daux.y);
        //Create the output folder.
        File mainDir = new File(detector.params._targetDirPath);
        if(!mainDir.exists())
            mainDir.mkdirs();
        //Get the points of the section.
        List<Coord3dDouble> coordinates;
        // Points are taken from the area clipped to this section.
        if((coordinates = detector.getCoordinates(area, sectionBounds)) == null)
            return;
        //update progress
        detector.updateMonitorBy(fractionOfProcess);
        //add coordinates to matrix.
        for(int i = 0; i < coordinates.size(); i++){
            if(detector.monitorStopOrCancel())
                return; //return with no events.
            //Create and add pixel
            Coord3dDouble coordinate = coordinates.get(i);
            daux.x = coordinate.getX();
            daux.y = coordinate.getY();
            imageToCoordinateTransform.transform(daux,daux);
            int left = (int)Math.floor(daux.getX());
            int top = (int)Math.floor(daux.getY());
            int index = numPixelsW*top + left;
            if(left >= 0 && left < numPixelsW && top >= 0 && index < imMatrix.length){ //avoid ArrayIndexOutOfBoundsException
                if(imMatrix[index] == null){//intance new pixel
                    //instance pixel with the pixel corners: 
                    //left-top, right-top, left-bottom, right-bottom.
                    double x1 = xOrigin + left*detector.params._pixelSize;
                    double y1 = yOrigin - (top + 1)*detector.params._pixelSize;
                    SpatialBounds pixelBounds = SpatialBounds.fromXY(x1, y1, 
                            x1 + detector.params._pixelSize, y1 + detector.params._pixelSize);
                    imMatrix[index] = new Pixel(pixelBounds);
                }
                imMatrix[index].addTo(coordinate);
            }
        }
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
        //update progress
        detector.updateMonitorBy(fractionOfProcess);
        //check if number of points in this section is above the minimm.
        Utils.checkMinNumPts(imMatrix, pixelsMinimum);
        //Create z_range OMI file.
        Message.print(RoadClearancesDetector.MODULE, "Creating range Z OMI file.");
        //create the omi file.
        ClearanceUtils.createZRangeOMI(imMatrix, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, 
                zRangeFile, fractionOfProcess, detector);
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
        //update progress
        detector.updateMonitorBy(fractionOfProcess);
        //Create the ground estimation and process files
        double[] zGroundValues = ClearanceUtils.getGroundHeight(area, 
                imMatrix, trajectory, fractionOfProcess, detector);
        //create the omi file
        ClearanceUtils.createZFloorOMI(zGroundValues, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, zFloorFile, detector);
        //update progress
        detector.updateMonitorBy(fractionOfProcess);
        //Create Z ROAD CLEARANCE OMI FILE
        Message.print(RoadClearancesDetector.MODULE, "Creating clearances Z OMI file.");
        ClearanceUtils.createZRoadClearanceOMI(imMatrix, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, roadClearanceFile, fractionOfProcess, detector);
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
        //update progress
        detector.updateMonitorBy(fractionOfProcess);
        //Cluster clearances and write the lowest clearance of each cluster
        //to a raster file
        clusterClearances(imMatrix, numPixelsW, numPixelsL, 
                coordinateToImageTransformTarget, geometrySRS2, clearanceFile, trajectory, fractionOfProcess);
        //check if stop execution or cancel
        if(detector.monitorStopOrCancel())
            return; //return with no events.
    }
    
    /**
     * Cluster clearances and set the lowest clearance point for each pixel
     * in a raster file.
     * @param pixels
     * @param numPixelsW
     * @param numPixelsL
     * @param coordinateToImageTransform
     * @param geometrySRS2
     * @param clearanceFile
     * @param trajectory 
     */
    private void clusterClearances(Pixel[] pixels, int numPixelsW, int numPixelsL, 
            AffineTransform coordinateToImageTransform, String geometrySRS2, String clearanceFile, 
            Trajectory trajectory, double pixelsPercentage) throws Exception{
        // In this method _clearancePixelsMin is the noise limit on cluster size; clusters without
        // clearance coordinates are dropped too.
        double pixelSize = detector.params._pixelSize;
        double noData = detector.params._missingSample;
        int pixelsMinimum = detector.params._clearancePixelsMin;
        String dirOut = detector.params._extensionDirectory;
        boolean[] checked = new boolean[pixels.length];
        Arrays.fill(checked, Boolean.FALSE);
        List centers = new ArrayList();
        for(int i = 0; i < pixels.length; i++){
            if(detector.monitorStopOrCancel())
                break; //return with no events.
            //update progress
            if(i%100 == 0 && i != 0)
                detector.updateMonitorBy(100.0*(pixelsPercentage/pixels.length));
            if(pixels[i] == null)
                continue;
            if(pixels[i].getClearanceCoordinates() == null || pixels[i].getClearanceCoordinates().isEmpty())
                checked[i] = false;
            else{
                centers.add(pixels[i].getPixelBounds().getCenter2D());
            }
        }
        //check if stop execution or cancel
        if(detector.monitorCancel())
            return; //return with no events.
        //Cluster pixels within a distance of two pixels.
        List<ClusterPixel> mainClusters = ClusterPixel.clusterPixels(pixels, pixelSize*2.0);
        if(mainClusters == null || mainClusters.isEmpty())
            return;
        //set the z clearance of each cluster.
        for(ClusterPixel cluster : mainClusters){
            if(detector.monitorStopOrCancel())
                break; //save to show results.
            // This must run before getClusterZClearance is read below.
            cluster.setClusterZClearance();
        }
        //add information to each pixel according the cluster it belongs.
        double[] clearanceAllPixels = new double[pixels.length];
        for(int i = 0; i < pixels.length; i++){
            if(detector.monitorStopOrCancel())
                break; //save to show results.
            if(pixels[i] == null){
                clearanceAllPixels[i] = noData;
            }
            boolean isAssigned = false;
            // A pixel inside several clusters takes the clearance of the last one in mainClusters,
            // as this loop does not stop at the first match.
            for(ClusterPixel cluster : mainClusters){
                if(cluster.contains(pixels[i])){
                    clearanceAllPixels[i] = cluster.getClusterZClearance(noData);
                    isAssigned = true;
                }
            }
            if(!isAssigned){//assign no data
                //assign no data to pixels outside a cluster.
                clearanceAllPixels[i] = noData;
            }
        }
        //check if stop execution or cancel
        if(detector.monitorCancel())
            return; //return with no events.
        // The cluster raster and its ord file are written only when a path was given, which
        // depends on _printRasterFiles.
        if(clearanceFile != null){
            //get the clearance raster file
            RasterImage imgProcessedClearance = 
                    RasterImage.createImage(clearanceAllPixels, numPixelsW, numPixelsL, 
                    noData, coordinateToImageTransform);
            RasterImage.writeImage(imgProcessedClearance, clearanceFile);
            MultisetWriteUtil.createOrdFile(dirOut, clearanceFile, geometrySRS2);
        }
        //Set the clearance coordinates of each cluster using the ground margin.
        //Clusters without clearance coordinates and noise are removed.
        List<ClusterPixel> clustersTmp = new ArrayList();
        if(trajectory == null)
            Message.print(RoadClearancesDetector.MODULE, "Cannot check if clearance is noise, because no trajectory was received.");
        double offsetSensor = detector.params._groundMargin;
        // Clusters to drop are collected and removed after this loop, so mainClusters is not
        // changed while the for-each runs over it. _groundMargin is passed as the sensor offset.
        for(ClusterPixel cluster : mainClusters){
            if(detector.monitorStopOrCancel())
                break; //save to show results.
            cluster.clusterClearanceCoordinates(offsetSensor, detector);
            //remove cluster if no clearance coordinates were set
            if(cluster.getClearanceCoordinates() == null ||
                    cluster.getClearanceCoordinates().size() == 0){
                clustersTmp.add(cluster);
                continue;
            }
            // In sectioned runs pixelsMinimum is 0 here, as set by checkClearances.
            if(cluster.checkIfNoise(pixelsMinimum)){
                clustersTmp.add(cluster);
            }
        }
        //check if stop execution or cancel
        if(detector.monitorCancel())
            return; //return with no events.
        mainClusters.removeAll(clustersTmp);
        for(ClusterPixel cluster : mainClusters){
            if(detector.monitorStopOrCancel())
                break; //save to show results.
            // Area clusters are merged with nearby ones when added; line clusters go in with
            // checkMerge false.
            addCluster(new ClearanceCluster(cluster), true);
        }
    }
    
    /**
     * Add a new cluster to the main collection of clusters, and try to merge to
     * a closer cluster.
     * @param clusterAdd 
     * @param checkMerge 
     */
    private void addCluster(ClearanceCluster clusterAdd, 
            boolean checkMerge){    
        //discard clusters whose clearance is higher than the maximum expected.
        double minDriveWidth = detector.params._clearanceMax;
        double noData = detector.params._missingSample;
        double pixelSize = detector.params._pixelSize;
        // A _clearanceMax of 0 turns the height limit off. Clusters whose clearance is noData are
        // never rejected by it.
        if(minDriveWidth != 0){
            // The cluster clearance is recomputed before it is read.
            clusterAdd.getCluster().setClusterZClearance();
            //get min Z clearance of the cluster
            double minZClearance = clusterAdd.getClearance(noData);
            if(minZClearance != noData){
                if(minZClearance > minDriveWidth){
                    Message.print(RoadClearancesDetector.MODULE, "Clearance detected ignored: clearance higher than clerance max expected."
                    + "Clerance detected: "+minZClearance+"; Clearance max: "+minDriveWidth+".");
                    return;
                }
            }
        }
        // Created here on the first cluster that passes the height limit.
        if(clusters == null)
            clusters = new ArrayList();
        //try to merge if cluster is overlapping or very close to a cluster in the collection.
        SpatialBounds clusterBounds = clusterAdd.getBounds();
        boolean merged = false;
        if(checkMerge){
            for(ClearanceCluster currentCluster : clusters){
                SpatialBounds currentBounds = currentCluster.getBounds();
                // Merging needs both conditions: the bounds grown by one pixel overlap in 3D, and
                // the clearance distance is at most one pixel size, e.g. 0.5 for 0.5 pixels.
                currentBounds.extendMargin(pixelSize, false); //add one pixel to process merging if range in 1 pixel or less.
                //check distance between clusters.
                if(currentBounds.hasOverlap3D(clusterBounds)){
                    double distance = Utils.distanceBetweenClearances(clusterAdd, currentCluster);
                    if(distance <= pixelSize){ //merge to that cluster
                        // The loop stops at the first match, so a new cluster is merged into
                        // one existing cluster only. Merged clusters produce no
                        // intermediate result.
                        currentCluster.mergeWith(clusterAdd);
                        merged = true;
                        break;
                    }
                }
            }
        }
        if(!merged){
            // Only clusters kept as new entries are shown as intermediate results, placed at their
            // center coordinate.
            clusters.add(clusterAdd);
            detector.addIntermediateResult(SpatialPoint.create(CoordinateModel.CM_3D, clusterAdd.getCenterCoordinate()));
        }
    }
    
    /**
     * Save a list of clearances into a project object, and handle the files
     * needed by creating the selection and atribution files to support the project.
     * @param outSRS
     * @return <code>true</code> once the results are handled.
     */
    private boolean saveResults(String outSRS, DetectedProject clearanceCoordinates, 
            double prog)throws Exception{
        String dirPath = detector.params._targetDirPath;
        boolean printSelectionFiles = detector.params._printSelectionFiles;
        boolean printAttributeFiles = detector.params._printAttributeFiles;
        boolean printVectorFiles = detector.params._printVectors;
        double pixelSize = detector.params._pixelSize;
        //keep a pending stop request aside so the results can be saved.
        ProgressMonitor progressMonitor = detector.getProgressMonitor();
        boolean stopRequested = false;
        // Returns true with nothing written when there are no clusters.
        if(clusters == null || clusters.isEmpty())
            return true;
        if(!printSelectionFiles && !printAttributeFiles && !printVectorFiles)
            return true; //no actions to be done.
        if(progressMonitor != null){
            stopRequested = progressMonitor.shouldStop();
            progressMonitor.resetStop();
        }
        //process clusters.
        //define model:
        Model outputModelPoints = ClearanceCluster.getModelPoint(
                DetectionFeature.MODEL_TYPE_ATTRIBUTES);
        Model outputModelLines = ClearanceCluster.getModelLine(
                DetectionFeature.MODEL_TYPE_ATTRIBUTES);
        DetectedProject detectedProjectPoints = new DetectedProject(outputModelPoints.getDefinition(), outSRS);
        DetectedProject detectedProjectLines = new DetectedProject(outputModelLines.getDefinition(), outSRS);
        //set the extension directory of the projects.
        detectedProjectPoints.setExtensionDirectory(detector.params._extensionDirectory);
        detectedProjectLines.setExtensionDirectory(detector.params._extensionDirectory);
        //create the target directory.
        File mainDir = new File(dirPath);
        if(!mainDir.exists())
            mainDir.mkdirs();
        Message.print(RoadClearancesDetector.MODULE, "Return objects by project. Project dir: "+mainDir.getAbsolutePath());
        Message.print(RoadClearancesDetector.MODULE, "Project location: "+mainDir.getAbsolutePath());
        ArrayList<String> listFilesSelectionDrivable = new ArrayList();
        ArrayList<String> listFilesAttributesDrivable = new ArrayList();
        //Save information
        Message.print(RoadClearancesDetector.MODULE, "Creating result files for each feature detected.");
        // Progress before each cluster is j/n: with 4 clusters it is 0, 0.25, 0.5 and 0.75.
        double progressUnit = 1.0/(1.0*clusters.size());
        for(int j = 0; j < clusters.size(); j++){
            if(detector.monitorCancel())
                break;
            //update progress
            detector.updateMonitorTo(progressUnit*j);
            ClearanceCluster cluster = clusters.get(j);
            // Feature IDs run 1..n in list order and serve both as object id and as the id of the
            // per-feature selection and attribute files.
            cluster.setFeatureID(j+1);
            //transform clearance coordinate
            Coord3dDouble lowestPoint = cluster.getLowestZClearancePoint();
            Coord3dDouble clearanceCoordinate3D = CRSTransform.transformCoordinate(lowestPoint, detector.DETECTOR_CRS, outSRS);
            //create ground coordinate
            Coord3dDouble groundPoint = new Coord3dDouble(lowestPoint.getX(), lowestPoint.getY(), cluster.getZGroundPixel(lowestPoint));
            Coord3dDouble groundCoordinate = CRSTransform.transformCoordinate(groundPoint, detector.DETECTOR_CRS, outSRS);
            //Add legend to the cluster.
            cluster.setFeatureLegend(OPoint3D.fromCoordinate(groundCoordinate, true), 
                    OPoint3D.fromCoordinate(clearanceCoordinate3D, true), pixelSize, 
                    detector.DETECTOR_CRS, outSRS);
            //Create the new spatial information object for the point features.
            SpatialPoint objPoint = SpatialPoint.create(CoordinateModel.CM_3D, clearanceCoordinate3D);
            int id = j+1;
            SpatialInformationObject sInformationObjectPoints = 
                    SpatialInformationObject.create(id, objPoint, 
                    AttributeSet.create(outputModelPoints.getDefinition().getAttributeSet(0), 0, 
                    cluster.getModelLegend(DetectionFeature.MODEL_TYPE_ATTRIBUTES, false), true));
            detectedProjectPoints.addObject(sInformationObjectPoints);
            //Create the new spatial information object for the LINE features.
            Coord3dDouble[] linePoints = {groundCoordinate, clearanceCoordinate3D}; 
            SPart part = SPart.fromCoordinates(linePoints, false);
            SPath path = SPath.fromPart(part);
            SpatialLine objLine = new SpatialLine(path);
            SpatialInformationObject sInformationObjectLine = 
                    SpatialInformationObject.create(id, objLine, 
                    AttributeSet.create(outputModelLines.getDefinition().getAttributeSet(0), 0, 
                    cluster.getModelLegend(DetectionFeature.MODEL_TYPE_ATTRIBUTES, true), true));
            detectedProjectLines.addObject(sInformationObjectLine);
            //-------------------------------------------------------------------
            //add selection and attribute files per point for this feature.
            int featureIDTemp = cluster.getFeatureID();
            //selection
            if(printSelectionFiles){
                File selectionFileDr = MultisetWriteAdvanced.getProjectSelectionFile(mainDir, false, featureIDTemp);
                String selectionFileDrPath = selectionFileDr.getAbsolutePath();
                RoadClearanceClassifier classifierPoints = new RoadClearanceClassifier(
                    RoadClearanceClassifier.ATTRIBUTE_OPS, clusters.get(j), detector);
                try{
                    OPCFile.createSelectionFile(
                            detector.pointCloud.getFileName(), 
                            selectionFileDrPath, RoadClearanceClassifier.ATTRIBUTE_OPS, 
                            classifierPoints, progressMonitor);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                // A per-feature file is merged later only if it exists, so a failed write just
                // leaves that feature out.
                if(new File(selectionFileDrPath).exists())
                    listFilesSelectionDrivable.add(selectionFileDrPath);
            }
            if(detector.monitorCancel())
                break;
            //attribution
            if(printAttributeFiles){
                File attributeFileDr = MultisetWriteAdvanced.getProjectAttributeFile(mainDir, false, featureIDTemp);
                String attributeFileDrPath = attributeFileDr.getAbsolutePath();
                RoadClearanceClassifier classifierPoints = new RoadClearanceClassifier(
                    RoadClearanceClassifier.ATTRIBUTE_OPA, clusters.get(j), detector);
                try{
                    OPCFile.createAttributeFile(
                            detector.pointCloud.getFileName(), 
                            attributeFileDrPath, 
                            RoadClearanceClassifier.ATTRIBUTE_OPA, 
                            classifierPoints, progressMonitor);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                if(new File(attributeFileDrPath).exists())
                    listFilesAttributesDrivable.add(attributeFileDr.getAbsolutePath());
            }
        }
        // After a cancel no project data or main files are written, yet true is returned.
        if(detector.monitorCancel())
            return true; //user cancel the process. OK to return with no files.
        MultisetWriteAdvanced.addResultsToProjectDataSet(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, 
                mainDir, false, detectedProjectPoints);
        //Vector file with the lines from the ground to the lowest clearance point.
        File projectFileVectorDr = MultisetWriteAdvanced.getProjectVectorFile(mainDir, 
                false, "clearance_min_lines.ovf");
        MultisetWriteAdvanced.addVectorDataToProject(projectFileVectorDr, false, detectedProjectLines);
        // The line search points are written only in line mode.
        if(clearanceCoordinates != null){
            File projectFileClearancePoints = MultisetWriteAdvanced.getProjectVectorFile(mainDir, 
                    false, "clearance_line_coordinates.ovf");
            //Save project referencing results by line.
            MultisetWriteAdvanced.addVectorDataToProject(projectFileClearancePoints, false, clearanceCoordinates);
        }
        //create the main selection file.
        if(printSelectionFiles){
            File mainSelectionFileDr = MultisetWriteAdvanced.getProjectMainSelectionFile(mainDir, false);
            String mainSelectionFileDrPath = mainSelectionFileDr.getAbsolutePath();
            try{
                OPCFile.mergeSelectionFiles(
                        detector.pointCloud.getFileName(), 
                        listFilesSelectionDrivable, mainSelectionFileDrPath, progressMonitor);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        //Create the main attribution file.
        if(printAttributeFiles){
            File mainAttributeFileDr = MultisetWriteAdvanced.getProjectMainAttributeFile(mainDir, false);
            String mainAttributeFileDrPath = mainAttributeFileDr.getAbsolutePath();
            try{
                OPCFile.mergeAttributeFilesFloat4(
                        detector.pointCloud.getFileName(), 
                        listFilesAttributesDrivable, mainAttributeFileDrPath, progressMonitor);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        //restore the stop request.
        if(stopRequested && progressMonitor != null)
            progressMonitor.requestStop();
        return true;
    }
    
    /**
     * Check the clearances at points sampled along a line.
     * @param line line of interest.
     * @param trajectory trajectory, may be null.
     * @param detector detector holding the parameters.
     * @return project with the search points, or null if cancelled.
     */
    protected DetectedProject checkClustersByLine(
            SpatialLine line, Trajectory trajectory, RoadClearancesDetector detector){
        double step = detector.params._linePointDistance;
        double offsetReference = detector.params._missingSample;
        String offsetFromTrajectoryType = detector.params._ground_reference;
        // Points join the current line cluster within two sampling steps; a _linePointDistance of
        // 1 gives 2.
        double searchDistance = 2*detector.params._linePointDistance;
        this.detector.startNewTaskMonitor("Scanning line");
        // With no trajectory and ground reference by lines of interest, a trajectory is built from
        // the line itself and detector.params is rewritten to trajectory reference with offset 0.
        // These writes stay in params after this call. offsetFromTrajectoryType keeps the value
        // read before them, and trajectory is no longer null, so the check below does not fire.
        if(trajectory == null && Strings.equals(offsetFromTrajectoryType, 
                Params.GROUND_REFERENCE_BY_LINES_OF_INTEREST)){
            //create trajectory using parameters of the line.
            trajectory = new Trajectory(line, detector);
            detector.params._ground_reference = Params.GROUND_REFERENCE_BY_TRAJECTORY;
            //there will no sensor, so set offset to 0.
            detector.params._offsetFromTrajectory = 0.0;
        }
        // Ground references that need a trajectory fall back to the point cloud one when none was
        // received or built.
        if(trajectory == null && (Strings.equals(offsetFromTrajectoryType, 
                Params.GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY) ||
                Strings.equals(offsetFromTrajectoryType, 
                Params.GROUND_REFERENCE_BY_TRAJECTORY))){
            //change to ground reference by point cloud.
            Message.print(RoadClearancesDetector.MODULE, "Ground reference selected: "+offsetFromTrajectoryType);
            Message.print(RoadClearancesDetector.MODULE, "Because no trajectory is received, ground reference changed to: "+Params.GROUND_REFERENCE_BY_POINTCLOUD);
            detector.params._ground_reference = Params.GROUND_REFERENCE_BY_POINTCLOUD;
        }   
        else{
            Message.print(RoadClearancesDetector.MODULE, "Ground reference selected: "+offsetFromTrajectoryType);
        }
        //check if stop was requested after notifying user.
        if(detector.monitorStopOrCancel())
            return null;
        List<SearchPoint> clusterTemp = null;
        SearchLine searchLine = new SearchLine(1, line, null);
        //Get the length of the line.
        OLine3D lineSegment;
        Coordinate[] coordinates = searchLine.getLine().listCoordinates();
        double length = 0;
        for(int i = 1; i < coordinates.length; i++){
            // The length is summed in 3D over all vertices, and the sampling below walks the same
            // vertices.
            length += CoordinateUtils.distance3D(coordinates[i-1], coordinates[i]);
        }
        // Progress per sampled point is step/length; a 50 long line with step 2 gives 0.04 per
        // point, about 1.0 over its 25 points.
        double progressUnit = 1.0/(length/step);
        int count = 1;
        double distanceToPoint2 = 0;
        List<Coord3dDouble> points = new ArrayList();
        for(int i = 1; i < coordinates.length; i++){
            if(detector.monitorStopOrCancel())
                break;
            //create a linear segment
            try{
                lineSegment = OLine3D.fromCoordinates(coordinates[i-1], coordinates[i]);
            }
            catch(Exception e){
                e.printStackTrace();
                continue;
            }
            // The step is turned into a fraction of this segment, since getPoint and the loop
            // bound work on 0..1. For a 10 long segment and step 2 this gives 0.2, so points fall
            // at 0, 0.2, ..., 0.8. The end at 1 is left out because it is the start of the next
            // segment.
            double stepSegment = LineUtils.convertToLineDistance(lineSegment, step);
            double searchDistanceSegment = 0;
            // For segments after the first, the first point sits at step minus the length left
            // over on the previous segment, so spacing stays equal to step across vertices. E.g. a
            // 10 long segment with step 3 has points at 0, 3, 6 and 9, leaving 1, so the next
            // segment starts 2 in.
            if(i > 1)
                searchDistanceSegment = LineUtils.convertToLineDistance(lineSegment, step-distanceToPoint2);
            for(double distance = searchDistanceSegment; distance < 1; distance+= stepSegment){
                //check if stop was requested after notifying user.
                if(detector.monitorStopOrCancel())
                    break;
                //update progress
                detector.updateMonitorBy(progressUnit);
                //get point
                Coord3dDouble point = lineSegment.getPoint(distance).getCoordinate();
                points.add(point);
                //create search point
                SearchPoint searchPoint = new SearchPoint(count, point, 
                        searchLine, offsetReference);
                count++;
                //add clearance to point
                try{
                    ClearancePerLine.detectClearance(searchPoint, trajectory, 
                            detector.POINTCLOUD_CRS, detector);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                //check if the point belongs to the current cluster of points.
                if(searchPoint.getClearance() != offsetReference){ //point belongs to a cluster clearance.
                    double distanceToPoint = distanceToNearestPoint(searchPoint, clusterTemp);
                    // distanceToNearestPoint returns 0 for a null list, so the null check is what
                    // starts the first cluster.
                    if(clusterTemp == null || distanceToPoint > searchDistance){
                        //add a cluster when distance too far.
                        if(clusterTemp != null){
                            //create a cluster and add it to the main cluster collection.
                            ClearanceCluster clusterAdd = mergeToCluster(clusterTemp);
                            addCluster(clusterAdd, false);
                        }
                        clusterTemp = new ArrayList();
                    }
                    //add point to cluster.
                    clusterTemp.add(searchPoint);
                }
                //on the last point of the segment, keep the distance left to the next point.
                if(distance + stepSegment >= 1)
                    distanceToPoint2 = LineUtils.convertFromLineDistance(lineSegment, 1-distance);
                //add search point to the search line as the last point.
                searchLine.add(searchPoint, offsetReference);
            }
        }
        //check if last cluster remains on process
        if(clusterTemp != null){
            addCluster(mergeToCluster(clusterTemp), false);
        }
        // Only a cancel drops the line project; after a stop, the points sampled so far are still
        // returned.
        if(detector.monitorCancel())
            return null; //attempt to stop, user does not need a file.
        return buildProject(searchLine);
    }
    
    /**
     * Get the distance from a point to the nearest point in a list.
     * @param point to measure distance.
     * @param list of points for measure distance.
     * @return distance between the point to the nearest point in the list.
     */
    private static double distanceToNearestPoint(SearchPoint point, List<SearchPoint> list){
        //validate
        if(list == null || list.isEmpty())
            return 0;
        //evaluate
        double minDistance = Double.MAX_VALUE;
        // Distance is 2D, ignoring Z; a null or empty list gives 0.
        Coord3dDouble coord = point.getCoordinate();
        for(SearchPoint pointCluster: list){
            Coord3dDouble coordCluster = pointCluster.getCoordinate();
            double distance = CoordinateUtils.distance2D(coordCluster, coord);
            if(distance < minDistance)
                minDistance = distance;
        }
        return minDistance;
    }
    
    /**
     * Merge a list of search point to a cluster object.
     * @param collection Collection of search points.
     */
    private static ClearanceCluster mergeToCluster(List<SearchPoint> collection){
        // Each search point must carry a pixel context whose clearance coordinates are not null,
        // since addAll throws NullPointerException on a null list. The coordinates of all points
        // are pooled into one cluster.
        ClusterPixel clusterPixel = new ClusterPixel();
        List<Coord3dDouble> coordinates = new ArrayList();
        for(SearchPoint searchPoint: collection){
            Pixel pixelTemp = searchPoint.getPixelContext();
            clusterPixel.addPixel(pixelTemp);
            coordinates.addAll(pixelTemp.getClearanceCoordinates());
        }
        clusterPixel.setClearanceCoordinates(coordinates);
        return new ClearanceCluster(clusterPixel);
    }
    
    /**
     * Build a detected project with the search points.
     * @param searchLine line holding the search points.
     * @return the detected project.
     */
    private DetectedProject buildProject(SearchLine searchLine){
        //Create a detected project.
        ModelDefinition modelDef = SearchPoint.getModelDefinition(null, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
        // Features are numbered 1..n in line order and kept in DETECTOR_CRS.
        DetectedProject detectedProjectPolygons = new DetectedProject(modelDef, detector.DETECTOR_CRS);
        detectedProjectPolygons.setExtensionDirectory(detector.params._extensionDirectory);
        List<SearchPoint> points = searchLine.getSearchPoints();
        for(int i = 0; i < points.size(); i++){
            SearchPoint searchPoint = points.get(i);
            SpatialInformationObject feature = searchPoint.
                    getSpatialInformationObject(modelDef, DetectionFeature.MODEL_TYPE_ATTRIBUTES, i+1);
            detectedProjectPolygons.addObject(feature);
        }
        return detectedProjectPolygons;
    }
}
