package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes road clearance at evenly spaced points along each search line, measured against the
 * point cloud. It then writes per-line, per-point and lowest-clearance results into the project
 * directory.
 */
public class ClearancePerLine {

	/**
	 * Detect clearances for the SearchLines in fileSearchLines
	 * The lowest clearance point per line is added to "detector" as intermediate result for visualization,
	 * all results are written to the project location.
	 * @param fileSearchLines dvl/ovf file, transformed to detector's DETECTOR_CRS when loaded
	 * @param fileTraj optional, can be null
	 * @param featureType feature type used for the feature legend of the search points
	 * @return false if no search lines are loaded or the project location is missing, otherwise true
	 */
	protected static boolean checkClearances(String fileSearchLines, String fileTraj, String featureType,
			RoadClearancesDetector detector
			) {

		// load parameters
		Message.print(RoadClearancesDetector.MODULE, "Get clearance along line.");
		double spacingOfPoints = detector.params._linePointDistance;
		double missingValue = detector.params._missingSample;
		String paramGroundReference = detector.params._ground_reference; 
		double clearance_max = detector.params._clearanceMax; 

		// read search lines input data file
		List<SearchLine> listSL = new ArrayList<SearchLine>();
		Model modelSearchLines = loadSearchLines(fileSearchLines, detector.DETECTOR_CRS, listSL);
		// loadSearchLines returns a non-null model whenever it added at least one line. Returning
		// on an empty list therefore also guards every later use of modelSearchLines.
		if(listSL.isEmpty()) {
			return false;
		}

		Message.print(RoadClearancesDetector.MODULE, "Number of lines received: " + listSL.size());

		// read trajectory input data file (if available)
		Trajectory traj = null;
		if(fileTraj != null) {
			try {
				// A trajectory that fails to load is only printed; traj stays null and the
				// ground-reference fallbacks below decide what happens.
				traj = Trajectory.getTrajectory(fileTraj, detector);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// if traj is still null
		if(traj == null && Strings.equals(paramGroundReference, Params.GROUND_REFERENCE_BY_LINES_OF_INTEREST)) {
			try {
				// For lines-of-interest the search-line file itself is read as the trajectory. The
				// reference is then switched to trajectory with zero offset.
				traj = Trajectory.getTrajectory(fileSearchLines, detector);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// using traj as ground reference
			detector.params._ground_reference = Params.GROUND_REFERENCE_BY_TRAJECTORY;
			detector.params._offsetFromTrajectory = 0.0;
			paramGroundReference = detector.params._ground_reference;
			
		}

		// if no traj available, default referencePC
		if(traj == null && (Strings.equals(paramGroundReference, Params.GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY) 
				|| Strings.equals(paramGroundReference, Params.GROUND_REFERENCE_BY_TRAJECTORY))) {
			Message.print(RoadClearancesDetector.MODULE, "Ground reference selected: " + paramGroundReference);
			Message.print(RoadClearancesDetector.MODULE, "Because no trajectory is received, ground reference changed to: " + Params.GROUND_REFERENCE_BY_POINTCLOUD);
			detector.params._ground_reference = Params.GROUND_REFERENCE_BY_POINTCLOUD;
		}
		else {
			Message.print(RoadClearancesDetector.MODULE, "Ground reference selected: " + paramGroundReference);
		}


		// for each search line: 
		double monitorTotal = 1.0;
		// listSL is non-empty here, so this never divides by zero. For example, 4 lines give each
		// line a 0.25 share of the progress.
		double monitorTotalSl = monitorTotal / (1.0*listSL.size());
		double monitorTo = 0.0d;
		// Progress is set absolutely at the start of each line, so rounding in the per-point steps
		// does not add up across lines.
		for(int s = 0; s<listSL.size() && !detector.monitorStopOrCancel(); s++) {
			
			{
				monitorTo = s * monitorTotalSl ;
				detector.updateMonitorTo(monitorTo);
			}
			SearchLine sl = listSL.get(s);
			Coordinate[] coordinates = sl.getLine().listCoordinates();
			// calculate length
			double slLen = 0.0;
			double eachLen = 0.0;
			for(int c = 1;c<coordinates.length; c++){
				// Length is the sum of 3D segment lengths, e.g. vertices 0, 3 and 7 m apart in one
				// direction give 7 m.
				eachLen = CoordinateUtils.distance3D(coordinates[c-1], coordinates[c]);
				slLen += eachLen;
			}
			// monitor
			// number of checking points
			double checkNumD = slLen/spacingOfPoints;
			// Per-point progress share, e.g. a 0.25 share on a 50 m line with 2 m spacing gives 25
			// checks of 0.01 each.
			double monitorTotalPt = monitorTotalSl / checkNumD;
			double monitorBy = 0 ;
			
			
			
			// add points and check
			double restDistance = 0.0;
			// Point ids restart at 1 on every search line.
			int cpId = 1;
			for(int c = 1;c<coordinates.length && !detector.monitorStopOrCancel(); c++) {
				
				OLine3D olc3d = null;
				try {
					olc3d = OLine3D.fromCoordinates(coordinates[c-1], coordinates[c]);
				}
				catch (Exception e) {
					e.printStackTrace();
					// A segment that cannot be built is skipped, and restDistance keeps the value
					// from the segment before it.
					continue;
				}
				
				// continue the spacing left over from the previous segment
				double uRestI = (c == 1)?
						0.0 :
						LineUtils.convertToLineDistance(olc3d, spacingOfPoints - restDistance);
				double uUnitI = LineUtils.convertToLineDistance(olc3d, spacingOfPoints);
				// u is a 0..1 parameter along the segment. Only the first segment starts at u = 0.
				// Later ones start at spacing minus the leftover, so spacing runs on across
				// vertices. With 3 m spacing and 1 m left over, the next segment's first point is
				// 2 m in.
				double u = uRestI;
				if(u >= 1.0) {
					restDistance += CoordinateUtils.distance3D(coordinates[c-1], coordinates[c]);
				}
				
				// u = 1 is excluded, so a segment end gets no point of its own. It is covered by
				// the next segment's start.
				while(u < 1.0 && !detector.monitorStopOrCancel()) {
					// OPoint  <- - - - - -   Coord3D  <- - - - - - - Coord
					SearchPoint cp = null;
					{
						monitorBy = monitorTotalPt;
						detector.updateMonitorBy(monitorBy);
					}
					Coord3dDouble cdmI = olc3d.getPoint(u).getCoordinate();
					cp = new SearchPoint(cpId, cdmI, sl, missingValue);

					cpId++;
					
					// check
					try {
						// A failing detection is printed and the point is still added, holding
						// whatever it had before.
						detectClearance(cp, traj, featureType, detector);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					// filter
					double cpC = cp.getClearance();
					// A maximum of zero or less disables this filter. Missing values are never
					// touched; larger clearances are turned into missing values.
					if(clearance_max > 0.0) {
						if(cpC != missingValue && cpC > clearance_max) {
							cp.resetClearance(missingValue);
						}
					}
					
					// add point
					sl.add(cp, missingValue);
					
					// distance from the last point to the end of this segment
					if(u + uUnitI >= 1.0) {
						// Only the last point on a segment sets the leftover. For example, a 10 m
						// segment with 3 m spacing has points at 0, 3, 6 and 9 m, which leaves 1
						// m.
						restDistance = LineUtils.convertFromLineDistance(olc3d, (1.0 - u));
					}
					
					u = u + uUnitI;
				} // add point window (u<1.0)
				
			} // add point window (coordinates of sl)
			
			// add lowest clearance of sl, only for output
			if(sl.hasLowestClearance()) {
				// The lowest point is only shown as an intermediate result here;
				// writeProjectResults exports it again.
				SearchPoint lClearancePt = sl.getLowestClearancePoint();
				detector.addIntermediateResult(
						SpatialPoint.create(CoordinateModel.CM_3D, lClearancePt.getCoordinate()));
			}
			
		} // line/search line
		
		// check stopping condition
		if(detector.monitorCancel()) {
			// stop and return
			return true;
		}
		
		// Only a cancel skips writing. A loop ended by monitorStopOrCancel otherwise still writes
		// the lines processed so far.
		boolean ret = writeProjectResults(modelSearchLines, listSL, detector);
		return ret;
	}


	/**
	 * Export Search Lines (with clearance values) and Clearance Points 
	 * @param modelIn modelIn to clone to model format
	 * @param _searchLines list of SearchLine
	 * @return false if the project location is missing, otherwise true
	 */
	private static boolean writeProjectResults(
			Model modelIn, 
			List<SearchLine> _searchLines, 
			RoadClearancesDetector detector) {
		double noVal = detector.params._missingSample;
		String projectLocation = detector.params._targetDirPath;
		boolean printPCselections = detector.params._printSelectionFiles;
		boolean printPCattributes = detector.params._printAttributeFiles;
		ProgressMonitor pm = detector.getProgressMonitor();
		boolean wantToStopMonitor = false;
		// A pending stop request is cleared while the results are written and requested again at
		// the end.
		if(pm != null) {
			wantToStopMonitor = pm.shouldStop();
			pm.resetStop();
		}

		// Returns before any directory is created or written.
		if(projectLocation == null) {
			Message.print(RoadClearancesDetector.MODULE, "Project location is null.");
			if(wantToStopMonitor && pm != null) {
				pm.requestStop();
			}
			return false;
		}

		// create project location if it does not exist
		File freturn = new File(projectLocation);
		{
			if(!freturn.exists()){
				freturn.mkdirs();
			}			
		}

		Message.print(RoadClearancesDetector.MODULE, "Return objects by project. Project dir: " + freturn.getAbsolutePath());
		Message.print(RoadClearancesDetector.MODULE, "Project location: " + freturn.getAbsolutePath());

		ModelDefinition modelDefinitionLines = SearchLine.getModelDefinition(modelIn, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
		ModelDefinition modelDefinitionPoints = SearchPoint.getModelDefinition(modelIn, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
		// Lowest-clearance points share the search-point attribute layout; the vertical lines have
		// their own.
		ModelDefinition modelDefinitionClearancePoints = SearchPoint.getModelDefinition(modelIn, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
		ModelDefinition modelDefinitionClearanceVLines = SearchPoint.getModelDefinitionVerticalLine(modelIn, DetectionFeature.MODEL_TYPE_ATTRIBUTES);

		DetectedProject projectLines = new DetectedProject(modelDefinitionLines, detector.DETECTOR_CRS);
		DetectedProject projectPoints = new DetectedProject(modelDefinitionPoints, detector.DETECTOR_CRS);
		DetectedProject projectClearanceP = new DetectedProject(modelDefinitionClearancePoints, detector.DETECTOR_CRS);
		DetectedProject projectClearanceV = new DetectedProject(modelDefinitionClearanceVLines, detector.DETECTOR_CRS);

		projectLines.setExtensionDirectory(detector.params._extensionDirectory);
		projectPoints.setExtensionDirectory(detector.params._extensionDirectory);
		projectClearanceP.setExtensionDirectory(detector.params._extensionDirectory);
		projectClearanceV.setExtensionDirectory(detector.params._extensionDirectory);
		
		// list to collect all selection or attribute names
		List<String> listOfPCselectionsNames = new ArrayList<String>();
		List<String> listOfPCattributesNames = new ArrayList<String>();

		// search points index/id
		int seachPointID = 1;

		for(SearchLine sl : _searchLines) {
			if(detector.monitorCancel()) {
				return true;
			}
			// The line's legend is set before its spatial object is built from it.
			sl.setFeatureLegend(noVal);

			// add lines clearance
			projectLines.addObject(sl.getSpatialInformationObject(modelDefinitionLines, DetectionFeature.MODEL_TYPE_ATTRIBUTES));

			// add clearance points (including search lines) to project
			List<SearchPoint> sPointsI = sl.getSearchPoints();
			for(SearchPoint spi : sPointsI) {
				if(detector.monitorCancel()) {
					return true;
				}
				projectPoints.addObject(spi.getSpatialInformationObject(modelDefinitionPoints, DetectionFeature.MODEL_TYPE_ATTRIBUTES, seachPointID));
				// Exported point ids run on across all lines, unlike the per-line ids given at
				// creation.
				seachPointID++;
			}

			// print clearance per line, manually check and clearly set feature's attributes
			if(sl.hasLowestClearance()) {
				SearchPoint lowestClPoint = sl.getLowestClearancePoint();
				// print clearance point
				projectClearanceP.addObject(lowestClPoint.getSpatialInformationObjectClearance(modelDefinitionClearancePoints, DetectionFeature.MODEL_TYPE_ATTRIBUTES, sl.getID()));
				// print vertical line
				projectClearanceV.addObject(lowestClPoint.getSpatialInformationObjectVerticalLine(
						modelDefinitionClearanceVLines, 
						DetectionFeature.MODEL_TYPE_ATTRIBUTES, 
						sl.getID()));
				// print clearance point cloud
				if(printPCselections || printPCattributes) {
					// the min clearance cluster of points, to export as point cloud selection file, or point cloud attribute file
					ClearanceCluster clearanceCluster = sl.createClearanceCluster();

					if(printPCselections) {
						File fileSelect = MultisetWriteAdvanced.getProjectSelectionFile(freturn, false, sl.getID());
						RoadClearanceClassifier clClassifier = new RoadClearanceClassifier(
								RoadClearanceClassifier.ATTRIBUTE_OPS, 
								clearanceCluster, 
								detector);
						try {
							OPCFile.createSelectionFile(
									detector.pointCloud.getFileName(), 
									fileSelect.getAbsolutePath(), 
									RoadClearanceClassifier.ATTRIBUTE_OPS, 
									clClassifier, 
									pm);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Only files that really exist are merged, so a failed creation is dropped
						// from the merge lists.
						if(fileSelect.exists()) {
							listOfPCselectionsNames.add(fileSelect.getAbsolutePath());
						}
					}
					
					if(detector.monitorCancel()) {
						return true;
					}

					if(printPCattributes) {
						File fileAttr = MultisetWriteAdvanced.getProjectAttributeFile(freturn, false, sl.getID());
						RoadClearanceClassifier clClassifier = new RoadClearanceClassifier(
								RoadClearanceClassifier.ATTRIBUTE_OPA, 
								clearanceCluster, 
								detector);
						try {
							OPCFile.createAttributeFile(
									detector.pointCloud.getFileName(), 
									fileAttr.getAbsolutePath(), 
									RoadClearanceClassifier.ATTRIBUTE_OPA, 
									clClassifier, 
									pm);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if(fileAttr.exists()) {
							listOfPCattributesNames.add(fileAttr.getAbsolutePath());
						}
					}
				}
			}
		}


		// The lowest-clearance points go into the project dataset under the road-clearance feature
		// type. Lines, points and vertical lines become separate vector files.
		MultisetWriteAdvanced.addResultsToProjectDataSet(
				DetectorManager.FEATURETYPE_ROAD_CLEARANCE, freturn, false, projectClearanceP);
		
		File clPerLine = MultisetWriteAdvanced.getProjectVectorFile(freturn, false, "clearance_per_line.ovf");
		MultisetWriteAdvanced.addVectorDataToProject(clPerLine, false, projectLines);

		File clP = MultisetWriteAdvanced.getProjectVectorFile(freturn, false, "clearance_line_coordinates.ovf");
		MultisetWriteAdvanced.addVectorDataToProject(clP, false, projectPoints);

		File clV = MultisetWriteAdvanced.getProjectVectorFile(freturn, false, "clearance_min_lines.ovf");
		MultisetWriteAdvanced.addVectorDataToProject(clV, false, projectClearanceV);
		
		{
			// merge point cloud selections and attributes
			
			if(printPCselections && !listOfPCselectionsNames.isEmpty()) {
				File mainSelectionFile = MultisetWriteAdvanced.getProjectMainSelectionFile(freturn, false);
				try {
					OPCFile.mergeSelectionFiles(
							detector.pointCloud.getFileName(), 
							listOfPCselectionsNames, 
							mainSelectionFile.getAbsolutePath(), 
							pm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(printPCattributes && !listOfPCattributesNames.isEmpty()) {
				File mainAttributeFile = MultisetWriteAdvanced.getProjectMainAttributeFile(freturn, false);
				try {
					OPCFile.mergeAttributeFilesFloat4(
							detector.pointCloud.getFileName(), 
							listOfPCattributesNames, 
							mainAttributeFile.getAbsolutePath(), 
							pm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		
		
		if(wantToStopMonitor) {
			if(pm != null) {
				pm.requestStop();
			}
		}
		
		return true;
	}

	/**
	 * Find ground height and elevation to obtain clearance at cp
	 * @param cp SearchPoint 
	 * @param traj trajectory, can be null
	 * @param featureType feature type used for the feature legend of cp
	 * @param detector detector holding the parameters and the point cloud
	 */
	protected static void detectClearance(SearchPoint cp, Trajectory traj, 
			String featureType, 
			RoadClearancesDetector detector) throws Exception {
		// load parameters
		double radL = detector.params._lineContextRadius;
		double noV = detector.params._missingSample; 
		Double gr = detector.params._fixedGroundHeight; 
		int clearanceMinLPts = detector.params._lineContextClearancePtsMin;


		// parameters -------------------------------------------------------------------------
		double height = 0.0;


		// find point cloud points ---------------------------------------------------------------
		Coord3dDouble ccp = cp.getCoordinate();
		// The box is only a coarse query. The loop below keeps points within radL in plan,
		// ignoring height.
		SpatialBounds box = SpatialBounds.fromCoordinate(ccp, radL, radL, height);

		// find ground height -------------------------------------------------------------------------------------------------------
		// Pixels
		Pixel cP = null;
		// extract points from files and fill pixels
		List<Coord3dDouble> coordinates = getPointCloudCoordinates(box, detector);
		// With no points, cp is left as created: no context, clearance, ground height or legend is
		// set.
		if(coordinates.isEmpty()) {
			return;
		}
		cP = new Pixel(box);
		for(Coord3dDouble ci : coordinates) {
			double rij = CoordinateUtils.distance2D(ci, ccp);
			if(rij <= radL) {
				cP.addTo(ci);
			}
		}
		// find ground -------------------------------------------------------------------------------------------------------
		{
			gr.doubleValue();
			cP.calculateZRange(noV);
			// The ground is chosen by the current ground-reference parameter, which
			// checkClearances may have changed.
			getZFloorModeFromParams(traj, cP, detector);
		}

		// A pixel without ground height reports the missing value.
		double zGround2D = (cP.getZGround() == null)?
				noV : 
					cP.getZGround().doubleValue();


		// find road clearances for each search point -------------------------------------------------------------------------
		double roadClearance = cP.calculateZRoadClearance(detector, clearanceMinLPts);

		// replacing lowestClearance points and vertical lines in SearchPoint (do not create)
		OPoint3D zPoint = OPoint3D.create();
		double lowestCZ = cP.getLowestZClearancePoint(zPoint, noV);
		// zPoint is compared with a fresh default point, so cp's clearance point is only replaced
		// when a lowest point was actually found.
		if(!zPoint.isEqual(OPoint3D.create())) {
			cp.setClearancePoint(zPoint, lowestCZ);
		}

		cp.setContext(cP);
		cp.setClearance(roadClearance);
		cp.setGroundHeight(zGround2D);
		cp.setFeatureLegend(noV, detector.DETECTOR_CRS, featureType);
	}

	/**
	 * Set the ground height of the pixel according to the ground reference parameter
	 * @param traj trajectory, used for the trajectory based ground references
	 * @param pixel pixel to set the ground height for
	 * @param detector detector holding the parameters
	 */
	private static void getZFloorModeFromParams(Trajectory traj, Pixel pixel, RoadClearancesDetector detector) {
		double noV = detector.params._missingSample;
		String groundReference = detector.params._ground_reference;
		double sliceThickness = detector.params._sliceThickness;
		int minPts = detector.params._lineContextClearancePtsMin;
		double fixedGroundHeight = detector.params._fixedGroundHeight;
		// For the two trajectory references, checkClearances switches to point cloud when no
		// trajectory was given for them. An unknown reference leaves the pixel's ground untouched.
		if(Strings.equals(groundReference, Params.GROUND_REFERENCE_BY_POINTCLOUD)) {
			getZGroundFromPointCloud(pixel, noV, sliceThickness, minPts);
		}
		else if(Strings.equals(groundReference, Params.GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY)) {
			traj.getZGroundFromTrajectoryAndPointcloud(pixel, detector);
		}
		else if(Strings.equals(groundReference, Params.GROUND_REFERENCE_BY_TRAJECTORY)) {
			traj.getZFloorFromTrajectoryOnly(pixel, detector);
		}
		else if(Strings.equals(groundReference, Params.GROUND_REFERENCE_BY_FIXED_HEIGHT)) {
			pixel.setGroundZ(fixedGroundHeight);
		}
	}

	/**
	 * Use the median height of the lowest horizontal slice with enough points as ground height
	 * @param pixel pixel to set the ground height for
	 * @param noV missing value, used if no slice has enough points
	 * @param sliceThickness thickness of the horizontal slices
	 * @param minPts minimum number of points in a slice
	 */
	private static void getZGroundFromPointCloud(Pixel pixel, double noV, double sliceThickness, int minPts) {
		if(pixel == null) {
			return;
		}
		List<Coord3dDouble> pixelCoordinates = pixel.getCoordinates();
		SpatialBounds bounds = PointsUtils.getBounds(pixelCoordinates);
		// No usable bounds, e.g. no coordinates, means missing ground height.
		if(bounds.isInvalid()) {
			pixel.setGroundZ(noV);
			return;
		}
		boolean found = false;
		// Slices are tried from the bottom up, and the first slice with at least minPts points
		// wins. For example, minZ 10.0 with 0.2 thickness tests 10.0–10.2, then 10.2–10.4, and so
		// on below maxZ.
		for(double minZ = bounds.getMinZ(); minZ < bounds.getMaxZ(); minZ += sliceThickness) {
			List<Coord3dDouble> slice = Utils.getHorizontalSlice(pixelCoordinates, minZ, minZ + sliceThickness);
			if(slice.size() >= minPts) {
				pixel.setGroundCoordinates(slice);
				// The median of the chosen slice is used, and its points are kept as the ground
				// coordinates.
				pixel.setGroundZ(Utils.getMedianZ(slice));
				found = true;
				break;
			}
		}
		if(!found) {
			pixel.setGroundZ(noV);
		}
	}

	/**
	 * From coordinates of point cloud, get cordinates within bounds
	 * @param bound
	 * @param detector
	 * @return coordinates within the 2D bounds, or an empty list if reading the point cloud fails
	 */
	private static List<Coord3dDouble> getPointCloudCoordinates(SpatialBounds bound, RoadClearancesDetector detector) {
		// read point cloud cropped coordinates
		List<Coord3dDouble> oData = null;
		try {
			// Zero margin and the detector's classification include and exclude lists limit which
			// points are returned.
			oData = PointCloudUtils.getCoordinatesBounds2D(
					detector.pointCloud, 
					detector.POINTCLOUD_CRS, 
					detector.DETECTOR_CRS, 
					bound, 
					0.0, 
					detector.params.classificationInclude, 
					detector.params.classificationExclude);
		} catch (Exception e) {
			e.printStackTrace();
			// A read failure looks like an empty area, so detectClearance returns without setting
			// a clearance.
			return new ArrayList<Coord3dDouble>();
		}
		return oData;
	}

	private static Model loadSearchLines(String fileSearchLines, String crsTo, List<SearchLine> listSearchLine) {
		if(fileSearchLines == null || fileSearchLines.isEmpty()) {
			return null;
		}
		String crsFrom = null;
		try {
			crsFrom = DataSetCRS.getResourceCRS(fileSearchLines);
		} catch (Exception e2) {
			e2.printStackTrace();
			return null;
		}

		MemoryDataSet dataSet = null;
		try {
			dataSet = MemoryDataSet.loadFile(fileSearchLines);
		}
		catch (Exception e) {
		}
		// A load failure is swallowed above and ends here with null and no lines.
		if(dataSet == null) {
			return null;
		}


		Model[] ms = 
				dataSet.getModels();
		if(ms == null || ms.length == 0) {
			return null;
		}

		// model of the first valid search line
		Model returnModel = null;
		for(Model mi : ms) {
			List<SpatialInformationObject> liSpO= mi.listObjects();
			for(int sio=0; sio<liSpO.size(); sio++) {
				SpatialInformationObject soi = liSpO.get(sio);
				boolean getIt = true;
				try {
					// Objects that are not lines, or that fail copying or transformation, are
					// skipped without stopping the load.
					SpatialLine slI = (SpatialLine) soi.getSpatialObject();
					Coordinate[] cooL = slI.listCoordinates();
					Coordinate[] cooC = new Coordinate[cooL.length];
					for(int i = 0; i<cooL.length; i++) {
						cooC[i] = new Coord3dDouble(
								cooL[i].getX(), 
								cooL[i].getY(), 
								cooL[i].getZ() 
								);
					}
					boolean keepAllElevation = false;
					SPart part =  SPart.fromCoordinates(cooC, keepAllElevation);
					SPath path = SPath.fromPart(part);
					// Line ids are 1-based and count only accepted lines, across all models.
					SpatialLine spl = new SpatialLine(path);
					// transform
					spl = spl.transformCRS(crsFrom, crsTo);	
					// add
					listSearchLine.add(new SearchLine(listSearchLine.size()+1, spl, soi.getAttributeSetAt(0).getRawObjects()));
				}
				catch (Exception e) {
					// not valid SearchLine
					getIt = false;
				}
				// The returned model is the one holding the first accepted line. Later models
				// still add lines, but the output attribute layout follows this one.
				if(getIt && returnModel== null) {
					returnModel = mi;
				}
			}
		}

		return returnModel;
	}

}
