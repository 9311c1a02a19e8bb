package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
* <p>The <code>ClearancePerArea</code> class is the main class for the clearance detection per area checker.</p>
*/
public class ClearancePerArea {
	
	/**
	 * Checks the clearance over a defined search area.
	 * @param pathAreas Search Area file.
	 * @param pathTrajectory Trajectory file.
	 * @param legend Name of the legend.
	 * @param roadClearanceChecker Road clearance checker.
	 * @return false if no search areas were received, true otherwise.
	 * @throws Exception
	 */
	protected static boolean checkClearances(String pathAreas, String pathTrajectory, String legend, 
			RoadClearancesDetector roadClearanceChecker)  throws Exception{
		
		List<SearchArea> searchAreas = new ArrayList<SearchArea>();
		Model model = null;
		try{
			// A read failure is reported and no area is processed. An empty list is reported
			// just below.
			model = SearchArea.getSearchAreas(pathAreas, searchAreas);
		}catch(Exception e){
			Message.print(RoadClearancesDetector.MODULE, "Search areas could not be read: " + e.getMessage());
			return false;
		}
		
		// The areas' own CRS is kept so the area results are exported in it, while points and
		// lines use DETECTOR_CRS.
		String searchAreasCRS = DataSetCRS.getResourceCRS(pathAreas);
			    
		if(searchAreas.isEmpty()){
			Message.print(RoadClearancesDetector.MODULE, "No search areas received.");
			return false;
		}
		
		if(searchAreas.size() == 1){
			roadClearanceChecker.startNewTaskMonitor("Scan search area");
		}else{
			roadClearanceChecker.startNewTaskMonitor("Scan search areas");
		}

		Message.print(RoadClearancesDetector.MODULE, "Received " + searchAreas.size() + " vector objects to check.");
		//for each area
		double progressAreasStep = 1.0 / (1.0 * searchAreas.size());
		// Both stop and cancel end the scan. Only cancel skips the export below, so a stopped run
		// still exports the areas scanned so far.
		for(int i=0; i<searchAreas.size() && !roadClearanceChecker.monitorStopOrCancel(); i++){
			
			roadClearanceChecker.updateMonitorTo(i*progressAreasStep);

			Trajectory trajectory = null;
			try{
				// The trajectory inside the area is tried first, then the closest one. A failure
				// anywhere, including a null result from getClosestTrajectory, leaves trajectory
				// null, and null is passed on.
				SpatialLine trajectoryLine = Trajectory.getTrajectory(pathTrajectory, searchAreas.get(i).getArea(), roadClearanceChecker.DETECTOR_CRS);
				if(trajectoryLine == null)
					trajectoryLine = Trajectory.getClosestTrajectory(pathTrajectory, searchAreas.get(i).getArea(), searchAreas.get(i).getCRS());
				// The line is read in the trajectory file's CRS and converted to DETECTOR_CRS, the
				// CRS of the pixel grid.
				trajectoryLine = trajectoryLine.transformCRS(DataSetCRS.getResourceCRS(pathTrajectory), roadClearanceChecker.DETECTOR_CRS);
				trajectory = new Trajectory(trajectoryLine, roadClearanceChecker);
			}catch(Exception e){}
			double sectionSize = roadClearanceChecker.params._sectionsSize;
			// Areas larger than the section size go through the sectioned path, which builds one
			// pixel grid per section.
			if(Utils.areaIsBigger(searchAreas.get(i).getArea(roadClearanceChecker.DETECTOR_CRS), sectionSize)){
				processAreaInSections(searchAreas.get(i), sectionSize, trajectory, roadClearanceChecker, legend, progressAreasStep);
			}else{
				processWholeArea(searchAreas.get(i), trajectory, roadClearanceChecker, legend, progressAreasStep);
			}
		}

		// Cancel returns true with nothing exported. A plain stop continues to export partial
		// results.
		if(roadClearanceChecker.monitorCancel())
			return true;
			
		//########## EXPORT DATA ###################################################################################
		return exportProjectFiles(model, searchAreas, searchAreasCRS, roadClearanceChecker);
	}
	
	/* *************************************************** *
	 * **** PROCESS AREA     ***************************** *
	 * *************************************************** */
	
	/**
	 * Processes a whole area to detect clearances
	 * @param searchArea Current search area.
	 * @param trajectory Trajectory.
	 * @param roadClearanceChecker Road clearance checker.
	 * @param legendName Name of the legend.
	 * @param progressStepAreas Fraction of the progress bar assigned to the area.
	 * @throws Exception
	 */
	private static void processWholeArea(SearchArea searchArea, Trajectory trajectory, RoadClearancesDetector roadClearanceChecker, String legendName, double progressStepAreas) throws Exception{
    	
    	double pixelSize = roadClearanceChecker.params._pixelSize;
		double unknownHeightValue = roadClearanceChecker.params._missingSample;
		Double fixedGroundHeight = roadClearanceChecker.params._fixedGroundHeight;
		boolean printRasterFiles = roadClearanceChecker.params._printRasterFiles;
		
		// The area's progress share is split into sixths, one for each preparation and raster
		// stage.
		double progressPreparationStep = (progressStepAreas / 6.0);

		// ###### PREPARATIONS ########################################################################
		
		// maximum clearance for search
		double maxClearance = roadClearanceChecker.params._clearanceMax;

    	SpatialBounds areaBounds = searchArea.getBounds(roadClearanceChecker.DETECTOR_CRS);
		File targetDirectory = new File(roadClearanceChecker.params._targetDirPath);
    	
		// init raster structure information
	    int WidthPixels = (int)Math.ceil(areaBounds.getSizeX() / roadClearanceChecker.params._pixelSize);
	    int HeightPixels = (int)Math.ceil(areaBounds.getSizeY() / roadClearanceChecker.params._pixelSize);
	    
	    // Row 0 is the top edge: x = minX + col*pixelSize and y = maxY - row*pixelSize.
	    // createInverse throws NoninvertibleTransformException when pixelSize is 0.
	    AffineTransform i2m = new AffineTransform(pixelSize,0,0,-pixelSize, areaBounds.getMinX(), areaBounds.getMaxY());
	    AffineTransform m2i = i2m.createInverse();

	    //definition of coordinate transformations for image to map transformations
	    double stepX = areaBounds.getSizeX() / WidthPixels;
		double stepY = areaBounds.getSizeY() / HeightPixels;
	    AffineTransform i2m2 = new AffineTransform(stepX, 0, 0, -stepY, areaBounds.getMinX(), areaBounds.getMaxY());
	    
		// Row-major grid, index = row*WidthPixels + col. An entry stays null until a point lands
		// in it, and later steps skip null pixels.
		Pixel[] pixelsInArea = new Pixel[WidthPixels*HeightPixels];
		SpatialBounds trajectoryBounds = new SpatialBounds();
	
		// #############################################################################################
		Point2D.Double ptmp = new Point2D.Double();
		ptmp.x = 0;
		ptmp.y = 0;
		i2m.transform(ptmp, ptmp);
		trajectoryBounds.addXY(ptmp.x, ptmp.y);
		ptmp.x = WidthPixels;
		ptmp.y = HeightPixels;
		i2m.transform(ptmp, ptmp);
		trajectoryBounds.addXY(ptmp.x, ptmp.y);

		//************* CREATE PIXEL STRUCTURE ***********************************************************
	    //get vector (point cloud) values
		List<Coord3dDouble> vectorValues;
		// With no coordinates the area keeps no pixels or clearance, and it is still exported
		// later.
		if((vectorValues = searchArea.getCoordinates(roadClearanceChecker)) == null){
			return;
		}
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		
		//read vector values (points). allocate (add) vector values into corresponding pixel.
		
		int i=0;
		Coord3dDouble point;
		while(i<vectorValues.size() && !roadClearanceChecker.monitorStopOrCancel()){
			// Progress is reported every 100 points. Each report is 100/size of one preparation
			// step, so the loop adds about one step in total.
			if(i % 100 == 0 && i != 0){
				roadClearanceChecker.updateMonitorBy(100*(progressPreparationStep/vectorValues.size()));
			}
					
			point = vectorValues.get(i);

			ptmp.x = point.getX();
			ptmp.y = point.getY();
			m2i.transform(ptmp, ptmp);
			// Flooring the image coordinates gives the cell that contains the point. Example:
			// minX 100, maxY 200, pixel 0.5, point (101.3, 199.2) gives image (2.6, 1.6), so
			// column 2, row 1, and index 1*W+2.
			int pixlx = (int)Math.floor(ptmp.getX()); // column index
			int pixly = (int)Math.floor(ptmp.getY()); // row index
			
			//now calculate index
			int pixelIndex = (pixly*WidthPixels) + pixlx;
			
			// Points whose column or row lies outside the grid, or whose index falls past the
			// last pixel, are dropped.
			if(pixlx >= 0 && pixlx < WidthPixels && pixly >= 0 && pixelIndex < pixelsInArea.length){
				if(pixelsInArea[pixelIndex] == null){
					double minx = areaBounds.getMinX() + pixlx * pixelSize;
					double miny = areaBounds.getMaxY() - (pixly + 1) * pixelSize;
					SpatialBounds pixelExtension = SpatialBounds.fromXY(minx, miny, minx+pixelSize, miny+pixelSize);
					pixelsInArea[pixelIndex] = new Pixel(pixelExtension);
				}
				pixelsInArea[pixelIndex].addTo(point);
			}
			i++;
		}
		
		if(roadClearanceChecker.monitorStopOrCancel())
			return;
		
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);

		//###################################################################################################
	    // ========================== FOR EACH PIXEL IN AREA ===============================================
		
		// the fixed ground height must be set
		Double zFloorConstant = fixedGroundHeight;
		// Unboxing here throws NullPointerException when no fixed ground height is configured, so
		// a missing value stops this area before any raster is written.
		fixedGroundHeight.doubleValue();
		

		Message.print(RoadClearancesDetector.MODULE, "Creating range Z OMI file.");
		String rangeZRasterFile = null;
		if(printRasterFiles){
			// With raster printing off the file name stays null and the raster helpers get null.
			rangeZRasterFile = MultisetWriteAdvanced.getProjectRasterFile(targetDirectory, false, searchArea.getID(), "pixel_z_range.omi").getAbsolutePath();
		}
		ClearanceUtils.createZRangeOMI(pixelsInArea, WidthPixels, HeightPixels, i2m2, roadClearanceChecker.DETECTOR_CRS,
				rangeZRasterFile,
				progressPreparationStep, roadClearanceChecker);
	    // #####################################################################################################

		if(roadClearanceChecker.monitorStopOrCancel())
			return;
		
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		
		// ###### GROUND HEIGHT ###############################################################################
		double[] zgroundFloor = ClearanceUtils.getGroundHeight(searchArea.getArea(roadClearanceChecker.DETECTOR_CRS),
				pixelsInArea, trajectory, progressPreparationStep, roadClearanceChecker);
		
		// write ground height raster
		String groundFileName = null;
		if(printRasterFiles)
			groundFileName = MultisetWriteAdvanced.getProjectRasterFile(targetDirectory, false, searchArea.getID(), "ground.omi").getAbsolutePath();
		ClearanceUtils.createZFloorOMI(zgroundFloor, WidthPixels, HeightPixels, i2m2, roadClearanceChecker.DETECTOR_CRS, groundFileName, roadClearanceChecker);
		
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		// #####################################################################################################
		
		// ===================== CALCULATE CLEARANCES ===================================================
		Message.print(RoadClearancesDetector.MODULE, "Creating clearances Z OMI file.");
		
		String clearanceZooFileName = null;
		if(printRasterFiles)
			clearanceZooFileName = MultisetWriteAdvanced.getProjectRasterFile(targetDirectory, false, searchArea.getID(), "clearance.omi").getAbsolutePath();
		ClearanceUtils.createZRoadClearanceOMI(pixelsInArea, WidthPixels,HeightPixels, i2m2, roadClearanceChecker.DETECTOR_CRS, 
				clearanceZooFileName,
				progressPreparationStep, roadClearanceChecker);
		
		if(roadClearanceChecker.monitorStopOrCancel())
			return;

		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		
		// #############################################################################################
		// ##    DETERMINE MINIMUM CLEARANCE       #####################################################
		// #############################################################################################
		
		double contourClearance = getMinZClearance(pixelsInArea, unknownHeightValue);
		
		// ##### Check if exceed maximum clearance ###########################################
		if(maxClearance != 0.0 && contourClearance != unknownHeightValue && contourClearance > maxClearance){
			// A maxClearance of 0 turns the cap off. A clearance above the cap is treated as
			// unknown, and the lowest point search below is skipped.
			contourClearance = unknownHeightValue;
			searchArea.setNullClearance();
		}
		//#####################################################################################
		OPoint3D lowestPoint = OPoint3D.create();
		double lowestPointZGround = unknownHeightValue;
		// The lowest point is only searched when a known clearance exists. Otherwise lowestPoint
		// keeps its default coordinates.
		if(contourClearance != unknownHeightValue)
			lowestPointZGround = findLowestClearancePoint(pixelsInArea, lowestPoint, unknownHeightValue);
		
		//#############################################################################################
		searchArea.addPixels(pixelsInArea);
		searchArea.setClearance(contourClearance);
		// lowestPoint is only overwritten by findLowestClearancePoint, so comparing it with a
		// fresh point tells whether one was found.
		if(!lowestPoint.isEqual(OPoint3D.create())){
			searchArea.setLowestClearanceCoordinate(lowestPoint.getCoordinate(), lowestPointZGround);
			roadClearanceChecker.addIntermediateResult(SpatialPoint.create(CoordinateModel.CM_3D, lowestPoint.getCoordinate()));
		}
		//set final legend
		searchArea.setFeatureLegend(pixelsInArea, unknownHeightValue, roadClearanceChecker.DETECTOR_CRS, legendName);
					
	}
	
	/**
	 * To obtain the minimum Z clearance.
	 * @param pixelsInArea Pixels in area.
	 * @param missingHeightValue Value of missing height.
	 * @return Minimum Z clearance.
	 */
	private static double getMinZClearance(Pixel[] pixelsInArea, double missingHeightValue) {
		
	    // Null pixels, null clearances and the missing-height value are all skipped. The missing
	    // value is returned when no pixel has a real clearance.
	    Double minClearance = null;
		Double clearanceTmp;
		for(Pixel p : pixelsInArea){
			//ignore null pixels 
			if(p != null){
				clearanceTmp = p.getZClearance();
				if(clearanceTmp != null){
					if(clearanceTmp.doubleValue() != missingHeightValue){
						// Strict less-than keeps the first pixel on ties.
						if(minClearance == null || (clearanceTmp < minClearance)){
							minClearance = clearanceTmp;
						}
					}
				}
			}
		}
		if(minClearance != null)
			return minClearance;
		return missingHeightValue;
	}
	
	/**
	 * Finds lowest clearance point.
	 * @param pixelsInArea Pixels in area.
	 * @param lowestPoint Lowest point which value will be replaced.
	 * @param unknownHeightValue Value of the unknown height.
	 * @return Ground height of the pixel holding the lowest point.
	 */
	private static double findLowestClearancePoint(Pixel[] pixelsInArea, OPoint3D lowestPoint, double unknownHeightValue){
		// Picks the clearance coordinate with the lowest Z, first within each pixel, then across
		// pixels. Ties keep the earlier one.
		Coord3dDouble lowestPoint3d = null;
		double lowestPointZGround = unknownHeightValue;
		for(int posIndex=0; posIndex<pixelsInArea.length; posIndex++){
			if(pixelsInArea[posIndex] != null){
				List<Coord3dDouble> pixelPointsMinClearance = pixelsInArea[posIndex].getClearanceCoordinates();
				Coord3dDouble minClearancePoint = null;
				if(pixelPointsMinClearance != null && !pixelPointsMinClearance.isEmpty()){
					//choose the lowest one.
					for(Coord3dDouble point : pixelPointsMinClearance){
						//this point is lower than points of this pixel or is the first point
						if(minClearancePoint == null || point.getZ() < minClearancePoint.getZ()){ 
							minClearancePoint = point;
						}
					}
				}
				if(minClearancePoint != null){
					if (lowestPoint3d == null || (minClearancePoint.getZ() < lowestPoint3d.getZ())){
						lowestPoint3d = minClearancePoint;
						// The ground height comes from the pixel that holds the chosen point, not
						// from the point itself.
						lowestPointZGround = pixelsInArea[posIndex].getZGround();
					}
				}
			}
		}
		// lowestPoint is left unchanged when no pixel has clearance coordinates.
		if(lowestPoint3d == null)
			return unknownHeightValue;
		lowestPoint.setX(lowestPoint3d.getX());
		lowestPoint.setY(lowestPoint3d.getY());
		lowestPoint.setZ(lowestPoint3d.getZ());
		return lowestPointZGround;
	}
	
	/* *************************************************** *
	 * **** PROCESS AREA IN SECTIONS   ****************** *
	 * *************************************************** */

	
	/**
	 * Processes and area in sections, because it is too big to be processed at once.
	 * @param searchArea Current search area.
	 * @param sectionSize Section size.
	 * @param trajectory Trajectory.
	 * @param roadClearanceChecker Road clearance checker.
	 * @param legendName	Name of the legend.
	 * @param progressStepAreas Fraction of the progress bar assigned to the area.
	 */
	private static void processAreaInSections(SearchArea searchArea, double sectionSize, Trajectory trajectory, 
			RoadClearancesDetector roadClearanceChecker, String legendName, double progressStepAreas ){
		
		String targetProjectDir = roadClearanceChecker.params._targetDirPath;
		boolean printRasterFiles = roadClearanceChecker.params._printRasterFiles;

		//############################################################################################
		// run the area in sections
		SpatialArea mainArea = searchArea.getArea(roadClearanceChecker.DETECTOR_CRS);
		SpatialBounds areaBounds = mainArea.getBoundingBox();
		
		//******************************************************************************************
		//**************** DIVIDE THE POINT CLOUD IN SECTION SECTIONSIZE x SECTIONSIZE *************
		//******************************************************************************************
		List<SpatialBounds> sections = new ArrayList<SpatialBounds>();
		// Sections start at the minimum corner and step by sectionSize, and "<=" adds a start on
		// the max edge. Example: a width of 250 with sections of 100 gives starts at 0, 100 and
		// 200, so 3 columns. Sections that miss the area polygon are dropped.
		for (double initX = areaBounds.getMinX(); initX <= areaBounds.getMaxX(); initX += sectionSize){
		    for (double initY = areaBounds.getMinY(); initY <= areaBounds.getMaxY(); initY += sectionSize){
		        SpatialBounds sectionBounds = SpatialBounds.fromXY(initX, initY, initX+sectionSize, initY+sectionSize);
		        sectionBounds.extendMargin(0.05, false); // small margin around each section
		        if(mainArea.hasOverlap(sectionBounds)){
		        	sections.add(sectionBounds);
		        }
		    }
		}
		Message.print(RoadClearancesDetector.MODULE, "Scan area divided into "+ sections.size() +" sections.");
		//#######################################################################################
		// raster output file names
		//#######################################################################################

		File targetDirectory = new File(targetProjectDir);
		String rangeZFile = null;
		String groundZFile = null;
		String resultZFile = null;
		if(printRasterFiles){
			rangeZFile = MultisetWriteAdvanced.getProjectRasterFile(targetDirectory, false, searchArea.getID(), "pixel_z_range.omi").getAbsolutePath();
			groundZFile =MultisetWriteAdvanced.getProjectRasterFile(targetDirectory, false, searchArea.getID(), "ground.omi").getAbsolutePath();
			resultZFile =MultisetWriteAdvanced.getProjectRasterFile(targetDirectory, false, searchArea.getID(), "clearance.omi").getAbsolutePath();
	    }
		String rangeZPartFile = null;
		String groundZPartFile = null;
		String resultZPartFile = null;
		// When no section overlaps, the loop body never runs, so the infinite step from dividing
		// by zero is never used.
		double progressStepIt = progressStepAreas / (1.0 * sections.size());
		for(int j=0; j<sections.size() && !roadClearanceChecker.monitorStopOrCancel(); j++){
			//prepare filenames for export
			if(printRasterFiles){
				// The part number is put before the extension. Example: for j = 2,
				// ".../clearance.omi" becomes ".../clearance_part_3.omi".
				rangeZPartFile = rangeZFile.substring(0, rangeZFile.lastIndexOf("."))
						+"_part_"+ (j+1) + rangeZFile.substring(rangeZFile.lastIndexOf("."));
				groundZPartFile = groundZFile.substring(0, groundZFile.lastIndexOf("."))
						+"_part_"+ (j+1) + groundZFile.substring(groundZFile.lastIndexOf("."));
				resultZPartFile = resultZFile.substring(0, resultZFile.lastIndexOf("."))
						+"_part_"+ (j+1) + resultZFile.substring(resultZFile.lastIndexOf("."));
			}
			// Each section's exceptions are reported and skipped, so one failing section does not
			// stop the others. Its pixels are simply not added to the area.
			try{
				processSection(searchArea, sections.get(j), trajectory, roadClearanceChecker, legendName, progressStepIt, rangeZPartFile, groundZPartFile, resultZPartFile);
			}catch(Exception e){
				Message.print(RoadClearancesDetector.MODULE, "Section " + (j+1) + " could not be processed: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Processes a part (section) of the area. 
	 * @param searchArea Current search area.
	 * @param sectionBounds Section bounds.
	 * @param trajectory Trajectory.
	 * @param roadClearanceChecker Road clearance checker.
	 * @param legend Name of the legend.
	 * @param progressStep Fraction of the progress bar assigned to the section.
	 * @param rangeZOMIFile File of the Z Range in OMI format.
	 * @param groundZOMIFile File of the ground Z in OMI format.
	 * @param clearanceOMIfile File of the clearance in OMI format.
	 * @throws Exception
	 */
	private static void processSection(SearchArea searchArea, SpatialBounds sectionBounds, Trajectory trajectory, 
			RoadClearancesDetector roadClearanceChecker, String legend,  
			double progressStep, String rangeZOMIFile, String groundZOMIFile, String clearanceOMIfile) throws Exception{
		
		double pixelSize = roadClearanceChecker.params._pixelSize;
		double unknownHeightValue = roadClearanceChecker.params._missingSample;
		Double fixedGroundHeight = roadClearanceChecker.params._fixedGroundHeight;
		int pixelPtsMin = roadClearanceChecker.params._pixelPtsMin;
		
		// The section's progress share is split into five. The raster helpers below get 0.0, so
		// only the five updateMonitorBy calls in this method advance it.
		double progressPreparationStep = progressStep / 5.0;
		// init raster structure information
	    int WidthPixels = (int)Math.ceil(sectionBounds.getSizeX() / roadClearanceChecker.params._pixelSize);
	    int HeightPixels = (int)Math.ceil(sectionBounds.getSizeY() / roadClearanceChecker.params._pixelSize);
	    
	    AffineTransform i2m = new AffineTransform(pixelSize,0,0,-pixelSize, sectionBounds.getMinX(), sectionBounds.getMaxY());
	    AffineTransform m2i;
		m2i = i2m.createInverse();

	    //definition of coordinate transformations for image to map transformations
	    double stepX = sectionBounds.getSizeX() / WidthPixels;
		double stepY = sectionBounds.getSizeY() / HeightPixels;
	    AffineTransform i2m2 = new AffineTransform(stepX, 0, 0, -stepY, sectionBounds.getMinX(), sectionBounds.getMaxY());
	    
		Pixel[] pixelsInArea = new Pixel[WidthPixels*HeightPixels];
		SpatialBounds trajectoryBounds = new SpatialBounds();
	
		// #############################################################################################
		Point2D.Double ptmp = new Point2D.Double();
		ptmp.x = 0;
		ptmp.y = 0;
		i2m.transform(ptmp, ptmp);
		trajectoryBounds.addXY(ptmp.x, ptmp.y);
		ptmp.x = WidthPixels;
		ptmp.y = HeightPixels;
		i2m.transform(ptmp, ptmp);
		trajectoryBounds.addXY(ptmp.x, ptmp.y);

		//************* CREATE PIXEL STRUCTURE ***********************************************************
	    //get vector (point cloud) values
		List<Coord3dDouble> vectorValues;
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		// Only points inside both the area polygon and this section's bounds are read, so the
		// margin gives neighbouring sections shared edge points.
		if((vectorValues = roadClearanceChecker.getCoordinates(searchArea.getArea(roadClearanceChecker.DETECTOR_CRS), sectionBounds)) == null){
			return;
		}
		
		//read vector values (points). allocate (add) vector values into corresponding pixel.
		
		int i=0;
		Coord3dDouble point;
		while(i<vectorValues.size() && !roadClearanceChecker.monitorStopOrCancel()){
					
			point = vectorValues.get(i);

			ptmp.x = point.getX();
			ptmp.y = point.getY();
			m2i.transform(ptmp, ptmp);
			
			int pixlx = (int)Math.floor(ptmp.getX()); // column index
			int pixly = (int)Math.floor(ptmp.getY()); // row index
			
			//now calculate index
			int pixelIndex = (pixly*WidthPixels) + pixlx;
			
			if(pixlx >= 0 && pixlx < WidthPixels && pixly >= 0 && pixelIndex < pixelsInArea.length){
				if(pixelsInArea[pixelIndex] == null){
					double minx = sectionBounds.getMinX() + pixlx * pixelSize;
					double miny = sectionBounds.getMaxY() - (pixly + 1) * pixelSize;
					SpatialBounds pixelExtension = SpatialBounds.fromXY(minx, miny, minx+pixelSize, miny+pixelSize);
					pixelsInArea[pixelIndex] = new Pixel(pixelExtension);
				}
				pixelsInArea[pixelIndex].addTo(point);
			}
			i++;
		}
		
		if(roadClearanceChecker.monitorStopOrCancel())
			return;
		
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		Utils.checkMinNumPts(pixelsInArea, pixelPtsMin);
		
		//###################################################################################################
	    // ========================== FOR EACH PIXEL IN AREA ===============================================
		
		// the fixed ground height must be set
		Double zFloorConstant = fixedGroundHeight;
		// As in the whole-area path, this throws NullPointerException when no fixed ground height
		// is configured; processAreaInSections swallows it, so the section is skipped.
		fixedGroundHeight.doubleValue();
		
		Message.print(RoadClearancesDetector.MODULE, "Creating range Z OMI file.");

		ClearanceUtils.createZRangeOMI(pixelsInArea, WidthPixels, HeightPixels, i2m2, roadClearanceChecker.DETECTOR_CRS, rangeZOMIFile,
				0.0, 
				roadClearanceChecker);
	    // #####################################################################################################

		if(roadClearanceChecker.monitorStopOrCancel())
			return;
		
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
						
		// #####################################################################################################
		// ###### GROUND HEIGHT ################################################################################

		double[] zFloorTmp = ClearanceUtils.getGroundHeight(searchArea.getArea(roadClearanceChecker.DETECTOR_CRS),
				pixelsInArea, trajectory, 0.0, roadClearanceChecker);
		
		// write ground height raster
		ClearanceUtils.createZFloorOMI(zFloorTmp, WidthPixels, HeightPixels, i2m2, roadClearanceChecker.DETECTOR_CRS, groundZOMIFile, roadClearanceChecker);
		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		// #####################################################################################################
		
		// ===================== CALCULATE CLEARANCES ===================================================
		Message.print(RoadClearancesDetector.MODULE, "Creating clearances Z OMI file.");
		
		ClearanceUtils.createZRoadClearanceOMI(pixelsInArea, WidthPixels,HeightPixels, i2m2, roadClearanceChecker.DETECTOR_CRS, clearanceOMIfile, 
				0.0, 
				roadClearanceChecker);
		
		if(roadClearanceChecker.monitorStopOrCancel())
			return;

		roadClearanceChecker.updateMonitorBy(progressPreparationStep);
		
		//#############################################################################################
		//##    DETERMINE MINIMUM CLEARANCE       #####################################################
		//#############################################################################################
		
		double contourClearance = getMinZClearance(pixelsInArea, unknownHeightValue);
		
		OPoint3D lowestPoint = OPoint3D.create();
		// Unlike the whole-area path, there is no maxClearance cap here, and the lowest point
		// search always runs.
		double lowestPointZGround = findLowestClearancePoint(pixelsInArea, lowestPoint, unknownHeightValue);
		
	    //#############################################################################################
		searchArea.addPixels(pixelsInArea);
		// The area's clearance is only updated when this section found a lowest point, so sections
		// with no result leave earlier values untouched.
		if(!lowestPoint.isEqual(OPoint3D.create()))
			searchArea.updateClearance(contourClearance, lowestPoint.getCoordinate(), lowestPointZGround);
		//set final legend
		searchArea.updateFeatureLegend(pixelsInArea, unknownHeightValue, roadClearanceChecker.DETECTOR_CRS, legend);
		
		//add the last detected minimum clearance coordinate to the intermediate results
		roadClearanceChecker.addIntermediateResult(SpatialPoint.create(CoordinateModel.CM_3D, searchArea.getLowestClearancePoint().getCoordinate()));
		
	}

	/* *************************************************** *
	 * *********************************************** **** *
	 * * **** EXPORT section		      **************** * *
	 * *********************************************** **** *
	 * *************************************************** */
	
	/**
	 * Exports project files: OPA and OPS files and the result vector files.
	 * @param model Model used in the search area.
	 * @param searchAreas List of search areas.
	 * @param searchAreasCRS Current search area CRS.
	 * @param roadClearanceChecker Road clearance checker.
	 * @return false if the project location is null, true otherwise.
	 */
	private static boolean exportProjectFiles(Model model, List<SearchArea> searchAreas, String searchAreasCRS, 
			RoadClearancesDetector roadClearanceChecker){
		
		String targetProjectDir = roadClearanceChecker.params._targetDirPath;
		boolean printSelection = roadClearanceChecker.params._printSelectionFiles;
		boolean printAttribute = roadClearanceChecker.params._printAttributeFiles;
		
		// A null target directory returns false before any output is created.
		if(targetProjectDir == null){
			Message.print(RoadClearancesDetector.MODULE, "Project location is null.");
			return false;
		}
		
		// The stop flag is cleared so the export writers, which receive pm, are not ended by the
		// stop that ended scanning. It is set again at the end. The early cancel returns skip that
		// restore.
		ProgressMonitor pm = roadClearanceChecker.getProgressMonitor();
		boolean oldStopPM = false;
		if(pm != null){
			oldStopPM = pm.shouldStop();
			pm.resetStop();
		}
		
		//#########################################################################################
		// create output folder
		//#########################################################################################
		File targetDirectory = new File(targetProjectDir);
		if(!targetDirectory.exists()){
			targetDirectory.mkdirs();
		}
		
		Message.print(RoadClearancesDetector.MODULE, "Return objects by project. Project dir: "+ targetDirectory.getAbsolutePath());
		
		Message.print(RoadClearancesDetector.MODULE, "Project location: " + targetDirectory.getAbsolutePath());
		
		ModelDefinition modelDefinitionArea = SearchArea.getModelDefinitionArea(model, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
		ModelDefinition modelDefinitionPoint = SearchArea.getModelDefinitionPoint(model, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
		ModelDefinition modelDefinitionVerticalLine = SearchArea.getModelDefinitionVerticalLine(model, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
			
		//create the 3 result projects
		DetectedProject resultAreas = null;
		DetectedProject resultPoints = null;
		DetectedProject resultVertical = null;
		// Areas use the source CRS of the search areas. Points and vertical lines use
		// DETECTOR_CRS, the CRS in which the clearance was measured.
		resultAreas = new DetectedProject(modelDefinitionArea, searchAreasCRS);
		resultPoints = new DetectedProject(modelDefinitionPoint, roadClearanceChecker.DETECTOR_CRS);
		resultVertical = new DetectedProject(modelDefinitionVerticalLine, roadClearanceChecker.DETECTOR_CRS);
		resultAreas.setExtensionDirectory(roadClearanceChecker.params._extensionDirectory);
		resultPoints.setExtensionDirectory(roadClearanceChecker.params._extensionDirectory);
		resultVertical.setExtensionDirectory(roadClearanceChecker.params._extensionDirectory);
		
		ArrayList<String> selectionFiles = new ArrayList<String>();
		ArrayList<String> attributeFiles = new ArrayList<String>();
		
		for(SearchArea sa : searchAreas){
			
			if(roadClearanceChecker.monitorCancel())
				return true;

			resultAreas.addObject(sa.getSpatialInformationObjectArea(modelDefinitionArea, DetectionFeature.MODEL_TYPE_ATTRIBUTES));
			
			// Add the result point and vertical line. Only if clearance is not null.
			if(sa.getLowestClearancePoint() != null){
				resultPoints.addObject(sa.getSpatialInformationObjectPoint(modelDefinitionPoint, DetectionFeature.MODEL_TYPE_ATTRIBUTES));

				resultVertical.addObject(sa.getSpatialInformationObjectVerticalLine(modelDefinitionVerticalLine, DetectionFeature.MODEL_TYPE_ATTRIBUTES));

				if(printSelection || printAttribute){
					
					// OPS AND OPA files:
					// create cluster for the selection and attribute classifiers
					ClearanceCluster cluster = sa.createClearanceCluster();

					if(printSelection){
						
						File selectionFile = MultisetWriteAdvanced.getProjectSelectionFile(targetDirectory, false, sa.getID());
								
						RoadClearanceClassifier rc = new RoadClearanceClassifier(RoadClearanceClassifier.ATTRIBUTE_OPS, cluster, roadClearanceChecker);
						
						try {
							// A write failure is only printed. The file is listed for merging only
							// if it exists afterwards.
							OPCFile.createSelectionFile(roadClearanceChecker.pointCloud.getFileName(), selectionFile.getAbsolutePath(), 
								RoadClearanceClassifier.ATTRIBUTE_OPS, 
								rc, 
								pm);

						} catch (Exception e1) {
							e1.printStackTrace();
						}
						if(selectionFile.exists()){
							selectionFiles.add(selectionFile.getAbsolutePath());
						}
					}
					
					if(roadClearanceChecker.monitorCancel())
						return true;

					if(printAttribute){
						File attributeFile = MultisetWriteAdvanced.getProjectAttributeFile(targetDirectory, false, sa.getID());
						
						RoadClearanceClassifier rc2 = new RoadClearanceClassifier(RoadClearanceClassifier.ATTRIBUTE_OPA, cluster, roadClearanceChecker);
							
						try {
							
							OPCFile.createAttributeFile(roadClearanceChecker.pointCloud.getFileName(), attributeFile.getAbsolutePath(), 
								RoadClearanceClassifier.ATTRIBUTE_OPA, 
								rc2, pm); 
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						if(attributeFile.exists()){
							attributeFiles.add(attributeFile.getAbsolutePath());
						}
					}
				}
			}
		}
		
		// Only the point results go into the project dataset. Areas and vertical lines are written
		// to their own vector files.
		MultisetWriteAdvanced.addResultsToProjectDataSet(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, targetDirectory, false, resultPoints);
		
		File areasFile = MultisetWriteAdvanced.getProjectVectorFile(targetDirectory, false, "clearance_per_area.ovf");
		MultisetWriteAdvanced.addVectorDataToProject(areasFile, false, resultAreas);

		File areasMinFile = MultisetWriteAdvanced.getProjectVectorFile(targetDirectory, false, "clearance_min_lines.ovf");
		MultisetWriteAdvanced.addVectorDataToProject(areasMinFile, false,resultVertical);
		
		//###########################################		
		// MAIN SELECTION (OPS) AND ATTRIBUTE FILE (OPA)
		
		if(printSelection && !selectionFiles.isEmpty()){
			File mainSelectionFile = MultisetWriteAdvanced.getProjectMainSelectionFile(targetDirectory, false);
			
		try {			
			// The merge runs only when at least one per-area selection file was written, and a
			// merge failure is only printed.
			OPCFile.mergeSelectionFiles(roadClearanceChecker.pointCloud.getFileName(), selectionFiles, mainSelectionFile.getAbsolutePath(), pm);

		} catch (Exception e) {
			// not able to write main selection file
			e.printStackTrace();
		}
			
		}

		if(roadClearanceChecker.monitorCancel())
			return true;

		if(printAttribute && !attributeFiles.isEmpty()){
			File mainAttributeFile = MultisetWriteAdvanced.getProjectMainAttributeFile(targetDirectory, false);
			
			try{
				// Per-area attribute files are merged into one main attribute file, and only if at
				// least one exists.
				OPCFile.mergeAttributeFilesFloat4(roadClearanceChecker.pointCloud.getFileName(), attributeFiles, mainAttributeFile.getAbsolutePath(), pm);
			} catch (Exception e) {
				// not able to write main attribute file
				e.printStackTrace();
			}
		}					
		
		// restore the previous stop request of the progress monitor
		if(oldStopPM && pm != null)
			pm.requestStop();
		// Returns true even if some selection, attribute or merge step failed, because those
		// failures are only printed.
		return true;
	}
	
}
