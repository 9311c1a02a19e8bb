package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.LineFinder;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Methods for detecting tree characteristics like trunk and crown.
 */
public class Detector
{
	protected TreeDetector detector;


	public Detector(TreeDetector detector)
	{
		this.detector = detector;
	}


	/**
	 * Scans all seed points to detect trees at each coordinate.
	 * Uses the static class {@link TestingMessages} to get the error and warning messages for the reasons
	 * why a tree was or was not detected.
	 * If there was an error at one stage, the method stops and continues to the next seed point.
	 */
	protected void detectTreeCharacteristics()
	{
		// get parameters
		String pointsOfInterest = detector.params._pointsOfInterestPath;
		SeedPointPointer[] seedPointPointers = detector.params._seedPointPointers;
		Coord3dDouble testingCoordinate = detector.getTestCoordinate();
		
		// testing mode: only show the detection messages for the test coordinate
		if(testingCoordinate != null)
		{
			detector.params.setTestCase();
			List<String> testingMessages = new ArrayList<>();
			// The test run uses no seed point, reports failures as failed trees rather than
			// candidates, collects the messages and drives the monitor.
			detectTreeCharacteristics(testingCoordinate, null, null, false, testingMessages, null, true, null);
			for(int i=0; i<testingMessages.size();i++) {
				Message.print(TestingMessages.MODULE, testingMessages.get(i));
				// Response keys are numbered by message index, for example MESSAGETYPE_0 and
				// MESSAGETYPE_1.
				detector.addToResponseParameters(TestingMessages.MESSAGETYPE + "_" + i, testingMessages.get(i));
			}
			if(testingMessages.isEmpty()) {
				Message.print(TreeDetector.logTag, "No testing message to show.");
				Message.print(TreeDetector.logTag, "Number of trees detected: " + detector.detectedTrees.size() + ".");
			}
			return;
		}
		
		// list of seed points
		List<SeedPoint> seedPoints = new ArrayList<>();
		
		// Get seed points from the points of interest path or from the seedPointPointers
		if(pointsOfInterest != null){
			Message.print(TreeDetector.logTag, "Getting seed points from " + pointsOfInterest);
			Model seedPointsModel = SeedPoint.getSeedPoints(pointsOfInterest, detector.DETECTOR_CRS, seedPoints);
			detector.addSeedPointsModel(seedPointsModel);
		}else if(seedPointPointers!=null){

			// if seedPointPointers, transform the seed point to a SeedPoint for the coordinate and its original selection
			for(SeedPointPointer ptr : seedPointPointers){
				Coord3dDouble coord = ptr.getCoordinate();
				coord = CRSTransform.transformCoordinate(coord, ptr.getCoordinateCRS(), detector.DETECTOR_CRS);
				seedPoints.add(new SeedPoint(coord, ptr));
			}
		}
		Message.print(TreeDetector.logTag, "Number of seed points received: " + seedPoints.size());
		
		// detect the tree characteristics at each seed point
		detector.startNewTaskMonitor("Scanning seed points");
		// Each seed point advances the monitor by 1/n. With 4 points it reads 0, 0.25, 0.5 and
		// 0.75 before the final 1. With no points the loop never runs.
		double scanInterval = 1.0d/(1.0d*seedPoints.size());
		for(int i=0; i<seedPoints.size() && !detector.monitorStopOrCancel(); i++) {
			detector.updateMonitorTo(i*scanInterval);
			detectTreeCharacteristics(seedPoints.get(i).getCoordinate(), seedPoints.get(i), null, false, null, i, false, null);
		}
		detector.updateMonitorTo(1d);
	}


	/**
	 * Detects a tree that might be located at the given coordinate.
	 * If a tree could be detected it is added to {@link TreeDetector#detectedTrees}.
	 * Else a failed tree or a candidate is added.
	 * @param coordinate
	 * @param seedPoint
	 * @param refDiam Base height for the trunk detection; may be null.
	 * @param createCandidate Whether to add a failed detection as a candidate instead of a failed tree.
	 * @param testingMessages Collects the detection messages; may be null.
	 * @param runIndex Index of the seed point shown in the monitor; may be null.
	 * @param withMonitor Whether to activate the monitor.
	 * @param seedPointPointer If not null, receives a flag when no points were found while a point cloud selection is set.
	 * @return Returns true if a tree was detected and created at the input coordinate. Else false.
	 */
	protected boolean detectTreeCharacteristics(Coord3dDouble coordinate, SeedPoint seedPoint, Double refDiam, 
			boolean createCandidate, List<String> testingMessages, Integer runIndex, boolean withMonitor, Map<String, Object> seedPointPointer)
	{
		String ptCloudSelection = detector.params._pointCloudSelection;
		if(withMonitor){
			if(runIndex == null)
				detector.startNewTaskMonitor("Scanning tree");
			else
				detector.startNewTaskMonitor("Scanning tree " + runIndex);
		}
		Message.print(TreeDetector.logTag, "Start detection of tree characteristics.");
		
		// Set the search radius as horizontal distance from the coordinate
		double searchRadius = detector.params._searchRadius;
		
		if(seedPoint!=null){
			String selection = seedPoint.getSelection();
			if(selection!=null){
				// clip to the point cloud selection
				detector.clipToSelection(selection);
			}else{
				// remove clipping
				detector.clearSelection();
			}
		}

		// get input coordinates in the search radius
		SpatialBounds bounds = SpatialBounds.fromCoordinate(coordinate, searchRadius, searchRadius, searchRadius);
		List<Coord3dDouble> coordinatesInput = detector.getCoordinates2D(bounds);
		if(coordinatesInput==null || coordinatesInput.isEmpty()) {
			Message.print(TreeDetector.logTag, "No coordinates found at the location.");
			String[] messages = TestingMessages.noCoordinatesFound(testingMessages);
			// When a point cloud selection and a flag map are both present, only the flag is set.
			// No candidate or failed tree is recorded.
			if(ptCloudSelection!=null && seedPointPointer!=null){
				seedPointPointer.put("limit_point_cloud_selection", true);
			}
			else if(createCandidate){
				detector.addCandidate(new TreeCandidate(coordinate, messages, detector.DETECTOR_CRS));
			}
			else{
				detector.addTree(Tree.createFailedTree(coordinate, messages, seedPoint));
			}
			return false;
		}

		// get coordinates within radius
		List<Coord3dDouble> coordinates = new ArrayList<>();
		// The query box reaches its corners beyond the radius, and this keeps only points within
		// the horizontal radius, inclusive. With radius 2, a point offset (2,2) lies 2.83 away and
		// is dropped.
		for(Coord3dDouble c : coordinatesInput){
			if(CoordinateUtils.distance2D(c, coordinate)<=searchRadius)
				coordinates.add(c);
		}
		
		// check height of points
		SpatialBounds boundsAll = new SpatialBounds();
		for(Coord3dDouble c : coordinates){
			boundsAll.addCoordinate(c);
		}
		// The height span must strictly exceed the minimum. An empty point list gives invalid
		// bounds and fails here too.
		if(boundsAll.isInvalid() || boundsAll.getSizeZ()<=detector.params._tree_height_min) {
			String[] messages = TestingMessages.treeHeightMin(testingMessages, boundsAll.getSizeZ(), detector.params._tree_height_min);
			if(createCandidate)
				detector.addCandidate(new TreeCandidate(coordinate, messages, detector.DETECTOR_CRS));
			else
				detector.addTree(Tree.createFailedTree(coordinate, messages, seedPoint));
			return false;
		}
		if(withMonitor) detector.updateMonitorTo(0.10);
		
		// Get a representation of the trunk
		double zValueTrunk = coordinate.getZ();
		double sliceThickness = detector.params._trunkSliceThickness;
		double trunkProxDist = detector.params._trunkProxDist;
		Tree detectedTree;
		SpatialBounds treeBounds = SpatialBounds.fromCoordinateList(coordinates.toArray(new Coord3dDouble[coordinates.size()]));
		if(treeBounds.isInvalid()){
			detectedTree = null;
		}else{
			List<Coord3dDouble> coordinatesSlice = Utils.getSliceFromCenter(coordinates, zValueTrunk, sliceThickness, detector);
			List<Coord3dDouble> coordinatesTrunk = Utils.getCluster2D(coordinatesSlice, coordinate, trunkProxDist, detector);
			SpatialArea trunkCircle = fitTrunkCircle(coordinatesTrunk, testingMessages);
			if(trunkCircle==null)
				detectedTree = null;
			else{
				// Store data of detected tree in a new Tree object
				detectedTree = new Tree(trunkCircle, zValueTrunk);
			}
		}
		// A missing trunk circle ends the detection without adding a failed tree or candidate.
		// Only fitTrunkCircle's testing message records the reason.
		if( detectedTree == null ){
			return false;
		}
		detectedTree.setSeedPointInfo(seedPoint);
		
		
		// get crown representation
		if(withMonitor) detector.updateMonitorTo(0.15);
		// The monitor was set to 0.15 before this call, so a share of 0.85 lets the crown steps
		// fill the rest of the range up to 1.0.
		boolean success = detectCrown(detectedTree, coordinate, 0.85d, withMonitor);
		if(!success) {
			String[] messages = TestingMessages.errorGettingTreeCrown(testingMessages);
			Message.print(TreeDetector.logTag, "Check tree crown failed.");
			if(createCandidate)
				detector.addCandidate(new TreeCandidate(coordinate, messages, detector.DETECTOR_CRS));
			else
				detector.addTree(Tree.createFailedTree(coordinate, messages, seedPoint));
			return false;
		}
		
		
		// get trunk representation
		if(success){
			// detectTrunk reads the zMin set by detectCrown, so the crown step must come first.
			detectTrunk(detectedTree, coordinate, refDiam);
		}
		if(!success) {
			String[] messages = TestingMessages.errorGettingTreeTrunk(testingMessages);
			Message.print(TreeDetector.logTag, "Check tree trunk failed.");
			if(createCandidate)
				detector.addCandidate(new TreeCandidate(coordinate, messages, detector.DETECTOR_CRS));
			else
				detector.addTree(Tree.createFailedTree(coordinate, messages, seedPoint));
			return false;
		}
		
		
		// get trunk inclination
		if(success){
			// Inclination needs the bottom coordinate, trunk height and crown diameter from the
			// earlier steps. It marks the tree failed when too few slice centres are found.
			detectInclination(detectedTree);
			success = !detectedTree.isFailed();
		}
		if(!success) {
			String[] messages = TestingMessages.errorGettingTreeInclination(testingMessages);
			Message.print(TreeDetector.logTag, "Detetion failed - Issue: " + messages[0]);
			if(createCandidate)
				detector.addCandidate(new TreeCandidate(coordinate, messages, detector.DETECTOR_CRS));
			else
				detector.addTree(Tree.createFailedTree(coordinate, messages, seedPoint));
			return false;
		}

		
		// Perform all conditions to check if the representation of the tree is satisfactory
		ConditionsAutomated automatedConditions = new ConditionsAutomated(detector, testingMessages);
		
		// Check the trunk height
		if(!automatedConditions.checkTrunkHeight(detectedTree, createCandidate, coordinate, seedPoint)){
			return false;
		}
		
		// Check if trunk is detached from the ground
		double searchRadiusGround = detector.params._searchRadius;
		Coord3dDouble bottomCoordinate = detectedTree.getBottomCoordinate();
		List<Coord3dDouble> groundCoordinates = detector.getCoordinates2D(SpatialBounds.fromCoordinate(bottomCoordinate, searchRadiusGround, searchRadiusGround, 0d));
		SpatialBounds groundBounds = PointsUtils.getBounds(groundCoordinates);
		// The ground level is the lowest point near the trunk bottom. If none is found, it falls
		// back to the bottom's own z.
		double zValueLowest;
		if(groundBounds.isInvalid())
			zValueLowest = bottomCoordinate.getZ();
		else
			zValueLowest = groundBounds.getMinZ();
		if(!automatedConditions.checkTrunkOffsetFromGround(detectedTree, zValueLowest, createCandidate, coordinate, seedPoint)){
			return false;
		}
		
		// Check if the whole crown is at the correct height
		if(!automatedConditions.checkTreeHeight(detectedTree, createCandidate, coordinate, seedPoint)){
			return false;
		}
		
		// Check if trunk size is consistent with height
		if(!automatedConditions.checkTrunkConsistency(detectedTree, createCandidate, coordinate, seedPoint)){
			return false;
		}
		
		// Check if crown diameter is consistent with tree dimensions
		if(!automatedConditions.checkCrownDiameter(detectedTree, createCandidate, coordinate, seedPoint)){
			return false;
		}
		
		// A cancelled run returns false, adds no tree and finishes the monitor.
		if(detector.monitorStopOrCancel()){
			if(withMonitor) detector.finishTaskMonitor();
			return false;
		}
		
		// combine all information into the new tree
		if(detectedTree != null){
			TestingMessages.treeDetected(testingMessages);
			detector.addTree(detectedTree);
		}
		
		if(withMonitor) detector.finishTaskMonitor();
		
		return true;
	}
	

	
	
	
	/**
	 * Define the crown in 3D and measure the crown diameter.
	 * The crown diameter is measured by projecting the 3D points onto four horizontal axes.
	 * The extent of the crown in each direction is used to derive the crown diameter.
	 * @param detectedTree
	 * @param coordinate
	 * @param proportionCrown a value between 0 and 1 to reserve proportion for the crown in the monitor. e.g. 0.9 to update the monitor with [0, 0.9]
	 * @param withMonitor 
	 * @return false if the crown could not be detected or the monitor was stopped
	 */
	private boolean detectCrown(Tree detectedTree, Coord3dDouble coordinate, Double proportionCrown, boolean withMonitor)
	{
		if(detectedTree == null) return false;
		
		// The crown search covers twice the seed search radius.
		double radius = 2*detector.params._searchRadius;
		// The radius for the crown's z-range points is taken from _crownMaxRadius.
		double trunkDiameter = detector.params._crownMaxRadius;
		double sliceThickness = detector.params._crownSliceThickness;
		Coord3dDouble trunkRepresentation = detectedTree.getRepresentation();
		if(detector.monitorStopOrCancel()) return false;
		
		// get all coordinates around the trunk
		List<Coord3dDouble> coordinatesTree = getPointsWithinRadius(trunkRepresentation, radius);
		
		List<Coord3dDouble> coordinatesTreeClean = coordinatesTree;
		SpatialBounds treeBounds = PointsUtils.getBounds(coordinatesTreeClean);
		
		// get slice of tree at center
		List<Coord3dDouble> coordsSlice = new ArrayList<>();
		if(!treeBounds.isInvalid()){
			double zMax = coordinate.getZ(), zMin = treeBounds.getMinZ();
			// The walk goes down from the seed height one slice at a time and stops at the first
			// empty slice. Only points vertically connected to the seed height count. With seed z
			// 10 and thickness 0.5, the slices are [9.5,10], [9,9.5], and so on.
			for(double i=zMax; i>zMin && !detector.monitorStopOrCancel(); i -= sliceThickness){
				List<Coord3dDouble> pointsSlice = Utils.getSliceFromMinMax(coordinatesTreeClean, i-sliceThickness, i);
				if(pointsSlice.isEmpty()){
					break;
				}
				coordsSlice.addAll(pointsSlice);
			}
			zMax = coordinate.getZ(); 
			// The walk goes up from the seed height in the same way, stopping at the first
			// vertical gap or at the top of the points.
			for(double i=zMax; i<treeBounds.getMaxZ() && !detector.monitorStopOrCancel(); i += sliceThickness){
				List<Coord3dDouble> pointsSlice = Utils.getSliceFromMinMax(coordinatesTreeClean, i, i+sliceThickness);
				if(pointsSlice.isEmpty()){
					break;
				}
				coordsSlice.addAll(pointsSlice);
			}
			// If both walks hit an empty slice immediately, all points around the trunk are used
			// instead.
			if(coordsSlice.isEmpty()){
				coordsSlice = coordinatesTreeClean;
			}
		}
		if(coordsSlice.isEmpty()){
			return false;
		}
		if(detector.monitorStopOrCancel()) return false;

		
		// get bounds of slice
		if(withMonitor && proportionCrown!=null) detector.updateMonitorBy(proportionCrown*0.10);
		SpatialBounds treeSliceBounds = PointsUtils.getBounds(coordsSlice);
		// These z values come from the connected slices only. detectTrunk reads zMin, so
		// detectCrown must run first.
		detectedTree.setZMin(treeSliceBounds.getMinZ());
		detectedTree.setZMax(treeSliceBounds.getMaxZ());
		detectedTree.setZRange(treeSliceBounds.getSizeZ());
		if(detector.monitorStopOrCancel()) return false;
		
		// get points that are in the correct z-range
		List<Coord3dDouble> coordinatesTreeAll = getPointsWithinRadius(trunkRepresentation, trunkDiameter); // with trunk
		// Crown points are limited to the range from the seed height up to the connected zMax.
		List<Coord3dDouble> coordinatesTreeAll2 = getPointsInZRange(coordinatesTreeAll, coordinate.getZ(), detectedTree.getZMax(), detector);
		if(withMonitor && proportionCrown!=null) detector.updateMonitorBy(proportionCrown*0.20);
		if(detector.monitorStopOrCancel()) return false;

		// measure the crown diameter in each direction until a gap is above a certain threshold
		Double reduceProp = null;
		if(withMonitor && proportionCrown!=null) {
			reduceProp = proportionCrown * 0.50;
		}
		// A null reduceProp means measureCrownExtent makes no monitor updates.
		double[] maxCoordsByAxis = measureCrownExtent(coordinatesTreeAll2, trunkRepresentation, sliceThickness, reduceProp);
		if(maxCoordsByAxis == null || detector.monitorStopOrCancel()) return false;
		
		// define the crown diameter
		try {
			detectedTree.setCrownDiameter(maxCoordsByAxis[0], maxCoordsByAxis[1], detector.params._crownDiameterCalculation);
		}
		catch (Exception e) {}
		
		return true;
	}


	/**
	 * The trunk of the tree is detected around the user seed point.
	 * It is based on a horizontal cut around the given coordinate.
	 * Then all the coordinates are projected onto the plane, and all the coordinates further 
	 * away than the trunk proximity distance from other coordinates are deleted.
	 * The remaining coordinates are transformed to a circle.
	 * Store the results at detectedTree.
	 * @param detectedTree
	 * @param coordinate
	 * @param refDiam Base height for scanning the trunk height. If null, the lowest point around the trunk is used.
	 */
	private void detectTrunk(Tree detectedTree, Coord3dDouble coordinate, Double refDiam)
	{
		if(detectedTree == null) return;

		double sliceThickness = detector.params._trunkSliceThickness;
		double trunkProxDist = detector.params._trunkProxDist;
		double offsetFromGround = detector.params._offsetFromGround;
		double relTrunkMax = detector.params._relTrunkMax;
		double relTrunkMin = detector.params._relTrunkMin;
		double radius = detector.params._searchRadius;
		double ground_scan_min = detector.params._ground_scan_min;
		double ground_scan_max = detector.params._ground_scan_max;

		
		Coord3dDouble trunkRepresentation = detectedTree.getTrunkCenter();
		List<Coord3dDouble> coordsAll = getPointsWithinRadius(trunkRepresentation, radius);
		// Points below the connected zMin from detectCrown are dropped, so disconnected low points
		// do not affect the trunk.
		coordsAll = Utils.clearBelowZMin(coordsAll, detectedTree.getZMin());
		// When no base height is given, the lowest point around the trunk above the crown's zMin
		// is used.
		if(refDiam==null){
			SpatialBounds bounds = PointsUtils.getBounds(coordsAll);
			if(bounds.isInvalid()) return; // no points around the trunk
			refDiam = bounds.getMinZ();
		}
		
		
		if(detector.monitorStopOrCancel()) return;
		
		if(detectedTree.getZMin() == null){
			return;
		}
		// The trunk circle is measured offsetFromGround above zMin. With zMin 100 and an offset of
		// 1.3 it is measured at 101.3.
		double zValue = detectedTree.getZMin() + offsetFromGround;
		// get slice around center
		List<Coord3dDouble> coordsSlice = Utils.getSliceFromCenter(coordsAll, zValue, sliceThickness, detector);
		// get the cluster of coordinates around the center within the trunk proximity distance
		List<Coord3dDouble> coordsTrunk = Utils.getCluster2DNEW(coordsSlice, coordinate, trunkProxDist, detector.getProgressMonitor()); 
		// Fewer than three points cannot define a circle, so the cluster is retried with twice the
		// proximity distance.
		if(coordsTrunk.size()<3){
			coordsTrunk = Utils.getCluster2DNEW(coordsSlice, coordinate, 2*trunkProxDist, detector.getProgressMonitor()); 
		}

		if(detector.monitorStopOrCancel()) return;
		SpatialArea circleTrunk = fitTrunkCircle(coordsTrunk, null);
		if(circleTrunk!=null){
			OPoint2D center = Utils.getCircleCenter(circleTrunk);
			detectedTree.setTrunkRepresentation(new Coord3dDouble(center.getX(), center.getY(), zValue), Utils.getDiameterCircle(circleTrunk));
		}else{
			// Without a fitted circle, the trunk representation is set from the ground offset
			// alone.
			detectedTree.setTrunkRepresentation(offsetFromGround);
		}

		if(detector.monitorStopOrCancel()) return;
		
		// define trunk height as the first slice where the trunk diameter deviates too much from the reference diameter
		Double diameterTrunkOffGround = null;
		double diamTrunk = 0;
		List<Coord3dDouble> coordTrunkAll = new ArrayList<>();
		// The height scan starts above the base height by the mean of the ground scan limits. With
		// limits 0.5 and 1.5 it starts at refDiam + 1.0.
		double avgDist = 0.5*(ground_scan_min + ground_scan_max);
		double i;
		// This loop ends only through break or return. After a break, i is the lower z of the
		// first empty slice, and that value becomes the trunk height.
		for(i=refDiam+avgDist; true ; i += sliceThickness){
			if(detector.monitorStopOrCancel()) return;
			List<Coord3dDouble> coordsSliceSmall = Utils.getSliceFromMinMax(coordsAll, i, i + sliceThickness);
			List<Coord3dDouble> coordsTrunkSlice = Utils.getCluster2DNEW(coordsSliceSmall, trunkRepresentation, trunkProxDist, detector.getProgressMonitor());
			if(coordsTrunkSlice==null || coordsTrunkSlice.isEmpty())
				break;
			coordTrunkAll.addAll(coordsTrunkSlice);
			SpatialBounds boundsPieceOfTree = PointsUtils.getBounds(coordsTrunkSlice);
			diamTrunk = Utils.getDiagonal2D(boundsPieceOfTree);
			// The diameter of the first non-empty slice is the reference for all higher slices.
			if(diameterTrunkOffGround==null)
				diameterTrunkOffGround = diamTrunk;
			if(boundsPieceOfTree.isInvalid()){
				detectedTree.setTrunkHeight(i);
				return;
			}

			// The trunk ends at the first slice outside the range [relTrunkMin, relTrunkMax] × the
			// reference diameter. With a reference of 0.4, min 0.5 and max 1.5, the allowed range
			// is 0.2 to 0.6.
			if(	diamTrunk > relTrunkMax*diameterTrunkOffGround || 
				diamTrunk < relTrunkMin*diameterTrunkOffGround ){
				detectedTree.setTrunkHeight(i + sliceThickness); // just define it as first point with thin trunk
				if(diamTrunk > relTrunkMax*diameterTrunkOffGround){
					Message.print(TreeDetector.logTag, "Define trunk height at " + detectedTree.getTrunkHeight() + " because diameter at that height is more than " + relTrunkMax + " the reference diameter at the user coordinate.\n Trunk diam at maximum height: " + diamTrunk + "; trunk diameter at reference: " + diameterTrunkOffGround + ".");
				}else
					Message.print(TreeDetector.logTag, "Define trunk height at " + detectedTree.getTrunkHeight() + " because diameter at that height is less than " + relTrunkMin + " the reference diameter at the user coordinate.\n Trunk diam at maximum height: " + diamTrunk + "; trunk diameter at reference: " + diameterTrunkOffGround + ".");
				return;
			}
		}
		detectedTree.setTrunkHeight(i);
	}
	
	
	/**
	 * The centers of each trunk slice are used to define the trunk axis.
	 * The centers of the trunk and crown slices together define the tree axis.
	 * The inclinations between these axes and the vertical are calculated.
	 * @param detectedTree
	 */
	private void detectInclination(Tree detectedTree)
	{
		if(detectedTree == null) return;

		double radius = detector.params._searchRadius;
		double sliceThickness = detector.params._trunkSliceThickness;
		double crownSliceThickness = detector.params._crownSliceThickness;
		
		// Get initial slice and all coordinates close to the trunk
		Coord3dDouble detectedTrunkCenter = detectedTree.getTrunkCenter();
		List<Coord3dDouble> coordsAll = getPointsWithinRadius(detectedTrunkCenter, radius);

		if(detectedTree.getBottomCoordinate() == null){
			return;
		}
		double zMinTmp = detectedTree.getBottomCoordinate().getZ();
		double zMaxTmp = zMinTmp + detectedTree.getTrunkHeight();
		double zTip = zMinTmp + detectedTree.getTreeHeight();
		double sliceTrunkBottomDiam = detectedTree.getTrunkDiameter();
		// A zero trunk diameter would make every distance filter below empty, so the search radius
		// is used instead.
		if(sliceTrunkBottomDiam == 0)
			sliceTrunkBottomDiam = radius;
		List<Coord3dDouble> trunkCenters = new ArrayList<>();
		for( ; zMinTmp <= zMaxTmp && !detector.monitorStopOrCancel(); zMinTmp += sliceThickness ){

			List<Coord3dDouble> slicePoints = Utils.getSliceFromMinMax(coordsAll, zMinTmp, zMinTmp + sliceThickness);
			
			List<Coord3dDouble> slicePointsClose = new ArrayList<>();
			// The filter radius grows in whole multiples of the trunk diameter until at least one
			// point is found. With a diameter of 0.3 it tries 0.3, 0.6, 0.9, and so on. The loop
			// is skipped for an empty slice.
			for(int i=1; slicePointsClose.isEmpty() && !slicePoints.isEmpty() && !detector.monitorStopOrCancel(); i++){
				// get all coordinates closer to the trunk center than a multiple of the trunk diameter
				slicePointsClose = Utils.filterDistanceToCenter(slicePoints, detectedTrunkCenter, i*sliceTrunkBottomDiam);
			}
			
			Coord3dDouble centerPoint = Utils.getCenterCoordinate(slicePointsClose);
			if(!Double.isNaN(centerPoint.getX()) && !Double.isNaN(centerPoint.getY()) && !Double.isNaN(centerPoint.getZ()))
			{
				trunkCenters.add(centerPoint);
			}
		}
		
		// get the centers of the crown slices
		List<Coord3dDouble> crownCenters = new ArrayList<>();
		zMinTmp = zMaxTmp;
		zMaxTmp = zTip;
		// The crown slices step by the trunk thickness but span the crown thickness, so they
		// overlap when the crown thickness is larger.
		for( ; zMinTmp <= zMaxTmp && !detector.monitorStopOrCancel(); zMinTmp += sliceThickness ){
			List<Coord3dDouble> slicePoints = Utils.getSliceFromMinMax(coordsAll, zMinTmp, zMinTmp + crownSliceThickness);
			// Only points within 0.75 of the crown diameter count. An 8 m crown gives a 6 m
			// filter.
			double horizDist = 0.75*detectedTree.getCrownDiameter();
			List<Coord3dDouble> slicePointsClose = Utils.filterDistanceToCenter(slicePoints, detectedTrunkCenter, horizDist);
			Coord3dDouble centerPoint = Utils.getCenterCoordinate(slicePointsClose);
			if(!Double.isNaN(centerPoint.getX()) && !Double.isNaN(centerPoint.getY()) && !Double.isNaN(centerPoint.getZ()))
			{
				crownCenters.add(centerPoint);
			}
		}
		
		// get trunk axis representation
		if(trunkCenters.size()<2){
			Message.print(TreeDetector.logTag, "Could not get trunk inclination. Not enough points for regression line.");
			detectedTree.setInclinationTrunk(null, 0d);
			detectedTree.setFailed();
		}
		else{
			OLine3D regression = LineFinder.getLine(PointsUtils.toOPoints3D(trunkCenters));
			
			OPoint3D p0, p1;
			// Projecting the first and last centres onto the regression line gives a finite trunk
			// axis running from the lowest centre to the highest.
			p0 = regression.getProjectionPoint(OPoint3D.fromCoordinate(trunkCenters.get(0), true));
			p1 = regression.getProjectionPoint(OPoint3D.fromCoordinate(trunkCenters.get(trunkCenters.size()-1), true));
			OLine3D line = new OLine3D(p0, p1, true);
			p0 = line.getPoint0();
			// The vertical reference is one unit straight up from the axis start. The angle
			// between the two lines is the inclination in degrees, and a null angle is recorded as
			// 0.
			p1 = new OPoint3D(p0.getX(), p0.getY(), p0.getZ() + 1, true);
			OLine3D vertical = new OLine3D(p0, p1, true);
	
			Double angle = line.getAngle(vertical);
			if( angle == null )
				detectedTree.setInclinationTrunk(line, 0);
			else
				detectedTree.setInclinationTrunk(line, Math.toDegrees(angle));
		}
		
		
		// get crown axis representation
		if(crownCenters.size()<2){
			Message.print(TreeDetector.logTag, "Could not get tree inclination. Not enough points for regression line.");
			detectedTree.setInclinationTree(null, 0d);
			detectedTree.setFailed();
			return;
		}
		
		// The tree axis is computed only if the trunk axis succeeded. It fits trunk and crown
		// centres together.
		if(!detectedTree.isFailed()){

			List<Coord3dDouble> coords = new ArrayList<>();
			coords.addAll(trunkCenters);
			coords.addAll(crownCenters);
			OLine3D  regression = LineFinder.getLine(PointsUtils.toOPoints3D(coords));
			if(regression == null){
				detectedTree.setFailed();
				return;
			}
			
			OPoint3D p0, p1;
			p0 = regression.getProjectionPoint(OPoint3D.fromCoordinate(detectedTree.getBottomCoordinate(), true));
			p1 = regression.getProjectionPoint(OPoint3D.fromCoordinate(detectedTree.getTopCoordinate(), true));
			OLine3D line = new OLine3D(p0, p1, true);
			p0 = line.getPoint0();
			p1 = new OPoint3D(p0.getX(), p0.getY(), p0.getZ()+1, true);
			OLine3D vertical = new OLine3D(p0, p1, true);
			
			Double angle = line.getAngle(vertical);
			if( angle == null )
				detectedTree.setInclinationTree(line, 0);
			else
				detectedTree.setInclinationTree(line, Math.toDegrees(angle));
		}
	}
	

	/**
	 * Fit a circle to the input points.
	 * Circles through three reference points are created and the circle containing the most points is kept.
	 * @param coordsTrunk
	 * @return A circle representing the trunk, or null.
	 */
	private SpatialArea fitTrunkCircle(List<Coord3dDouble> coordsTrunk, List<String> testingMessages)
	{
		if(coordsTrunk==null || coordsTrunk.isEmpty()){
			// No points found to create circle for trunk diameter
			TestingMessages.circleNoPoints(testingMessages);
			return null;
		}
		
		double trunkProxDist = detector.params._trunkProxDist;
		Coord2dDouble averageCoordinate = Utils.getAverage2D(coordsTrunk);
		
		// get reference points around the center of the cluster
		OPoint2D[] arrayPt = Utils.getRef8Coords2D(coordsTrunk, averageCoordinate, trunkProxDist);
		
		SpatialArea circle = null;
		int circleImax = 0;
		
		// The three circles per step use reference indices (m, m+2, m+4), (m, m+2, m+5) and (m,
		// m+2, m+6), wrapped around the array end. For an array of 8 and m=3 these are (3,5,7),
		// (3,5,0) and (3,5,1).
		int increment = 2;
		int jIncrement = increment*2;
		int m=0;
		
		// m runs up to and including half the array length, so the wrapped triples cover the
		// reference points from several starting positions.
		for(; m<=0.5*arrayPt.length && !detector.monitorStopOrCancel(); m++){
			
			int j = m + increment;
			int k = m + jIncrement;
			if(j >= arrayPt.length)
				j -= arrayPt.length;
			if(k >= arrayPt.length)
				k -= arrayPt.length;
			OPoint2D p1, p2, p3;
			p1 = arrayPt[m];
			p2 = arrayPt[j];
			p3 = arrayPt[k];
			
			// A missing first or second reference point skips all three circles of this step.
			if(p1 == null || p2 == null){
				continue;
			}
			
			if(p3!=null)
			{
				// create circle passing through 3 points
				OPoint3D tmpCenter = DrawUtil.getCircleCenterXYZ(p1.to3D(0), p2.to3D(0), p3.to3D(0));
				SpatialArea circleTmp = DrawUtil.createCircleArea(tmpCenter, p1.to3D(0), p2.to3D(0));
				// A circle is only kept if its width exceeds trunkProxDist. This rejects tiny
				// circles through nearly coincident reference points.
				if(circleTmp!=null && circleTmp.getBounds().getSizeX()>1.0 * trunkProxDist){
					// count the points in or close to the circle
					int countPointsTmp = Utils.countAreaCoords(circleTmp, coordsTrunk, trunkProxDist);
					// The first circle that passes the size test is accepted even if it holds no
					// points. Later circles replace it only with a strictly higher count, so on
					// ties the earlier circle stays.
					if(circle==null || countPointsTmp > circleImax){
						// circle fulfills constraints
						circleImax = countPointsTmp;
						circle = circleTmp;
					}
				}
			}
			
			
			int pmid = m + jIncrement + 1;
			if(pmid >= arrayPt.length)
				pmid -= arrayPt.length;
			p3 = arrayPt[pmid];
			if(p3!=null)
			{
				// create circle passing through 3 points
				OPoint3D tmpCenter = DrawUtil.getCircleCenterXYZ(p1.to3D(0), p2.to3D(0), p3.to3D(0));
				SpatialArea circleTmp = DrawUtil.createCircleArea(tmpCenter, p1.to3D(0), p2.to3D(0));
				if(circleTmp!=null && circleTmp.getBounds().getSizeX()>1.0 * trunkProxDist){
					// count the points in or close to the circle
					int countPointsTmp = Utils.countAreaCoords(circleTmp, coordsTrunk, trunkProxDist);
					if(circle==null || countPointsTmp > circleImax){
						// circle fulfills constraints
						circleImax = countPointsTmp;
						circle = circleTmp;
					}
				}
			}
			
			
			int pmax = m + increment * 3;
			if(pmax >= arrayPt.length)
				pmax -= arrayPt.length;
			p3 = arrayPt[pmax];
			if(p3!=null)
			{
				// create circle passing through 3 points
				OPoint3D tmpCenter = DrawUtil.getCircleCenterXYZ(p1.to3D(0), p2.to3D(0), p3.to3D(0));
				SpatialArea circleTmp = DrawUtil.createCircleArea(tmpCenter, p1.to3D(0), p2.to3D(0));
				// The widest triple has a stricter limit: its circle must be wider than three
				// times trunkProxDist.
				if(circleTmp!=null && circleTmp.getBounds().getSizeX()>3.0 * trunkProxDist){
					// count the points in or close to the circle
					int countPointsTmp = Utils.countAreaCoords(circleTmp, coordsTrunk, trunkProxDist);
					if(circle==null || countPointsTmp > circleImax){
						// circle fulfills constraints
						circleImax = countPointsTmp;
						circle = circleTmp;
					}
				}
			}
		}
		
		
		if(circle!=null){
			// check if the diameter of the circle is not too small
			double circleDiameter = Utils.getDiameterCircle(circle);
			double maxDistPts = Utils.getMaxDist2Pts(arrayPt);
			// A fitted circle narrower than 80% of the largest distance between reference points
			// is replaced by a circle of diameter 0.8 times that distance. For a largest distance
			// of 0.5 this gives a diameter of 0.4 and a radius of 0.2.
			if(circleDiameter<maxDistPts*0.8){
				Message.print(TreeDetector.logTag, "Could not fit circle to points, return a circle with a diameter which is 80% of the maximum distance " +
						"between the points of the trunk. New diameter: " + (maxDistPts * 0.5d) + ".");
				OPoint3D center = Utils.getCenterPoint(arrayPt);
				circle = DrawUtil.createCircleAreaHorizontal(center, 0.5d*(maxDistPts*0.8) , 0.0);
			}
			return circle;
		}
		
		// Cannot create circle
		SpatialBounds bounds = PointsUtils.getBounds(coordsTrunk);
		if(bounds.isInvalid()) {
			// No points found to create circle for trunk diameter
			TestingMessages.circleNotEnoughPoints(testingMessages);
			return null;
		}
		
		// return a default circle
		Message.print(TreeDetector.logTag, "Return default circle for trunk diameter.");
		// If no circle passed the tests, the fallback diameter is the largest distance between
		// reference points, centred on the bounding box of the trunk points.
		double diameter = Utils.getMaxDist2Pts(arrayPt);
		OPoint3D center = bounds.getCenterPoint3D();
		circle = DrawUtil.createCircleAreaHorizontal(center, 0.5*diameter, 0.0);
		
		return circle;
	}

	
	/**
	 * Get all coordinates within the horizontal radius
	 */
	private List<Coord3dDouble> getPointsWithinRadius(Coord3dDouble coordinate, double radius)
	{
		SpatialBounds bounds = SpatialBounds.fromCoordinate(coordinate, radius, radius, radius);
		List<Coord3dDouble> coordinatesInput = detector.getCoordinates2D(bounds);

		// get coordinates within radius
		List<Coord3dDouble> coordinates = new ArrayList<>();
		for(Coord3dDouble c : coordinatesInput){
			// The query box is cubic, so points are filtered again by horizontal distance,
			// inclusive.
			if(CoordinateUtils.distance2D(c, coordinate)<=radius)
				coordinates.add(c);
		}

		return coordinates;
	}
	
	
	/**
	 * Filters the input point list and only keeps the points that are within the given z-min and z-max values.
	 * @param allPoints
	 * @param zMin
	 * @param zMax
	 * @param detector 
	 * @return
	 */
	private static List<Coord3dDouble> getPointsInZRange(List<Coord3dDouble> allPoints, double zMin, double zMax, TreeDetector detector)
	{
		List<Coord3dDouble> pointsInRange = new ArrayList<>();
		for(Coord3dDouble cd : allPoints){
			if(	detector.monitorStopOrCancel()) 
				break;
			// Both z limits are inclusive. A cancel returns the points collected so far.
			if(cd.getZ()>=zMin && cd.getZ()<=zMax)
				pointsInRange.add(cd);
		}
		return pointsInRange;
	}
	

	/**
	 * Iterate through the crown slices and project the coordinates onto the four axes.
	 * @param coords
	 * @param coordinate
	 * @param sliceThickness
	 * @param proportionCrown
	 * @return the maximum crown diameter and the z-value where it was measured, or null
	 */
	private double[] measureCrownExtent(List<Coord3dDouble> coords, Coord3dDouble coordinate, double sliceThickness, Double proportionCrown)
	{
		double proximityCrownMax = detector.params._crownProxDist;
		double maxDistanceCrownEdge = detector.params._crownMaxGap;
		double coordinateProjectSearch = detector.params._crownStep;
		
		SpatialBounds bounds = PointsUtils.getBounds(coords);
		if(bounds.isInvalid())
			return null;
		OLine2D x_axis, y_axis, xy_axis, negxy_axis;
		// The four measuring axes pass through the trunk position along x, y, the diagonal and the
		// anti-diagonal, 45 degrees apart.
		x_axis = OLine2D.fromCoordinates(coordinate, new Coord2dDouble(coordinate.getX() + 1.0, coordinate.getY()));
		y_axis = OLine2D.fromCoordinates(coordinate, new Coord2dDouble(coordinate.getX(), coordinate.getY() + 1.0));
		xy_axis = OLine2D.fromCoordinates(coordinate, new Coord2dDouble(coordinate.getX() + 1.0, coordinate.getY() + 1.0));
		negxy_axis = OLine2D.fromCoordinates(coordinate, new Coord2dDouble(coordinate.getX() - 1.0, coordinate.getY() + 1.0));
		OLine2D[] axesToDraw = new OLine2D[]{x_axis, y_axis, xy_axis, negxy_axis};
		
		// the same z-value is checked for all axes
		// we measure the crown extent at each crown slice, starting at the top
		double maxDiameterCurrent = 0;
		double zValue = 0;
		
		// The window steps down by half a slice, so consecutive windows overlap by half. The loop
		// stops one slice above the bottom. With maxZ 20, minZ 10 and thickness 1, i runs 20,
		// 19.5, … 11.5, and the windows are [19,20], [18.5,19.5], and so on.
		for(double i=bounds.getMaxZ(); i>bounds.getMinZ() + sliceThickness && !detector.monitorStopOrCancel(); i-=sliceThickness*0.5)
		{
			if(proportionCrown!=null) detector.updateMonitorBy(proportionCrown*((sliceThickness*0.5)/(1d*bounds.getSizeZ())));
			List<Coord3dDouble> slice = Utils.getSliceFromMinMax(coords, i-sliceThickness, i);
			double[] maxCoordsTmp = new double[8]; // max and min coordinates for each axis
			Arrays.asList(maxCoordsTmp, 0.0);
			List<Coord3dDouble> maxCoordinates = new ArrayList<>();
			
			// measure the crown diameter in each direction
			for(int k=0; k<4; k++)
			{
				// The gap and step are converted with the current axis before they are compared
				// with projections onto that axis.
				double maxDistanceCrownEdgeCurrent = LineUtils.convertToLineDistance(axesToDraw[k], maxDistanceCrownEdge);
				double coordinateProjectSearchCurrent = LineUtils.convertToLineDistance(axesToDraw[k], coordinateProjectSearch);
				
				// get all coordinates that project on the current axis
				List<Coord3dDouble> coordinatesInDist = Utils.getCoordinatesLine(axesToDraw[k], proximityCrownMax, slice);
				
				// extend the measurement in negative direction until a gap larger than the tolerated gap is found
				double measureMinCoord = 0;
				double measureMaxCoord = 0;
				int mini = 0;
				// This walks outward from the axis origin in steps. The empty-step counter resets
				// whenever a point projects into the current step, so the walk ends only after
				// about gap/step consecutive empty steps. With a gap of 1.0 and a step of 0.25,
				// four empty steps end it, and measureMinCoord lies past the last point found.
				while(mini*coordinateProjectSearchCurrent < maxDistanceCrownEdgeCurrent && !detector.monitorStopOrCancel()){
					boolean found = false;
					for(Coord3dDouble cd : coordinatesInDist){
						double measureMinCoordTmp = axesToDraw[k].getProjection(OPoint2D.fromCoordinate(cd, true));
						if(measureMinCoordTmp<measureMinCoord && measureMinCoordTmp>=(measureMinCoord-coordinateProjectSearchCurrent)){
							found = true;
							break;
						}
					}
					if(found){
						mini = 0;
					}else{
						mini++;
					}
					measureMinCoord -= coordinateProjectSearchCurrent;
				}
				
				
				// extend the measurement in positive direction until a gap larger than the tolerated gap is found
				int maxi = 0;
				while(maxi*coordinateProjectSearchCurrent < maxDistanceCrownEdgeCurrent && !detector.monitorStopOrCancel()){
					boolean found = false;
					for(Coord3dDouble cd: coordinatesInDist){
						double measureMaxCoordTmp = axesToDraw[k].getProjection(OPoint2D.fromCoordinate(cd, true));
						if(measureMaxCoordTmp>measureMaxCoord && measureMaxCoordTmp<=(measureMaxCoord+coordinateProjectSearchCurrent)){
							found = true;
							break;
						}
					}
					if(found){
						maxi = 0;
					}else{
						maxi++;
					}
					measureMaxCoord += coordinateProjectSearchCurrent;
				}
				
				// measure the diameter at the crown for the given set of coordinates
				for(Coord3dDouble cd: coordinatesInDist){
					if(	detector.monitorStopOrCancel()) 
						break;
					double closest = axesToDraw[k].getProjection(OPoint2D.fromCoordinate(cd, true));
					// exclude the gap points at the beginning and end
					if(closest<measureMinCoord || closest>measureMaxCoord)
						continue;
					maxCoordinates.add(cd); // definition of crown only for this axis
					// Slot 2k holds the largest positive projection on axis k and slot 2k+1 the
					// most negative. Both start at 0, so a side with no point beyond the origin
					// stays 0. Because of the else-if, one point updates at most one slot.
					if(closest > maxCoordsTmp[k<<1]){
						maxCoordsTmp[k<<1] = closest;
					}else if(closest < maxCoordsTmp[1+(k<<1)])
						maxCoordsTmp[1+(k<<1)] = closest;
				}
			}

			// If _crownDiameterCalculation matches none of the three constants, diamTmp stays 0
			// and the slice never raises the maximum.
			double diamTmp = 0;
			if(Strings.equals(detector.params._crownDiameterCalculation, ParamsDefinition.CROWN_DIAMETER_MEDIAN)){
				// get median crown diameter
				diamTmp = 2*getMedianDiameter(maxCoordsTmp, axesToDraw);
			}
			else if(Strings.equals(detector.params._crownDiameterCalculation, ParamsDefinition.CROWN_DIAMETER_AVERAGE)){
				// get average of crown diameters
				diamTmp = 2*getAverageDiameter(maxCoordsTmp, axesToDraw);
			}
			else if(Strings.equals(detector.params._crownDiameterCalculation, ParamsDefinition.CROWN_DIAMETER_MAX)){
				// get maximum crown diameter
				diamTmp = 2*getMaxDiameter(maxCoordsTmp, axesToDraw);
			}
			
			if(diamTmp > maxDiameterCurrent){
				maxDiameterCurrent = diamTmp;
				zValue = i + sliceThickness*0.5;
			}
			// The scan runs top-down. It stops at the first slice whose diameter falls below half
			// of the largest so far. For example, after a maximum of 6 it ends at a slice under 3.
			if(diamTmp < 0.5*maxDiameterCurrent)
				break;
		}
		
		if(detector.monitorStopOrCancel()) return null;
		
		// Index 0 is the largest crown diameter found and index 1 the z stored with it. The
		// diameter is 0 if no slice produced a positive value.
		return new double[]{maxDiameterCurrent, zValue};
	}
	
	
	/**
	 * Get the median crown extent over the 4 axes
	 * @param maxCoordsCurrent
	 * @param axesToDraw
	 * @return
	 */
	private static double getMedianDiameter(double[] maxCoordsCurrent, OLine2D[] axesToDraw)
	{
		List<Double> maxCoordsList = new ArrayList<>();
		for(int i=0; i<8;i++){
			// Zero slots mean no extent on that side and are left out. The result is a one-sided
			// extent, which the caller doubles. For sides 2, 3, 3, 4 the average helper returns 3,
			// giving a diameter of 6.
			if(maxCoordsCurrent[i]==0)
				continue;
			double dist = LineUtils.convertFromLineDistance(axesToDraw[i/2], Math.abs(maxCoordsCurrent[i]));
			maxCoordsList.add(dist);
		}
		
		if(maxCoordsList.isEmpty())
			return 0.0;
		
		double[] diamArray = new double[maxCoordsList.size()];
		for(int i=0; i<maxCoordsList.size(); i++)
			diamArray[i] = Math.abs(maxCoordsList.get(i));
		diamArray = Utils.orderDescending(diamArray);
		double diamTmp = Statistics.getMedian(diamArray);
		return diamTmp;
	}


	/**
	 * Get the average crown extent over the 4 axes
	 * @param maxCoordsCurrent
	 * @param axesToDraw
	 * @return
	 */
	private static double getAverageDiameter(double[] maxCoordsCurrent, OLine2D[] axesToDraw)
	{
		List<Double> maxCoordsList = new ArrayList<>();
		for(int i=0; i<8;i++){
			if(maxCoordsCurrent[i]==0)
				continue;
			double dist = LineUtils.convertFromLineDistance(axesToDraw[i/2], Math.abs(maxCoordsCurrent[i]));
			maxCoordsList.add(dist);
		}
		if(maxCoordsList.isEmpty())
			return 0.0;
		double[] maxCoordsArray = new double[maxCoordsList.size()];
		for(int i=0; i<maxCoordsList.size(); i++)
			maxCoordsArray[i] = Math.abs(maxCoordsList.get(i));
		double diamTmp = Statistics.getAverage(maxCoordsArray);
		return diamTmp;
	}
	

	/**
	 * Get the maximum crown extent over the 4 axes
	 * @param maxCoordsCurrent
	 * @param axesToDraw
	 * @return
	 */
	private static double getMaxDiameter(double[] maxCoordsCurrent, OLine2D[] axesToDraw)
	{
		List<Double> maxCoordsList = new ArrayList<>();
		for(int i=0; i<8;i++){
			if(maxCoordsCurrent[i]==0)
				continue;
			double dist = LineUtils.convertFromLineDistance(axesToDraw[i/2], Math.abs(maxCoordsCurrent[i]));
			maxCoordsList.add(dist);
		}
		if(maxCoordsList.isEmpty())
			return 0.0;
		double[] maxCoordsArray = new double[maxCoordsList.size()];
		for(int i=0; i<maxCoordsList.size(); i++)
			maxCoordsArray[i] = Math.abs(maxCoordsList.get(i));
		// With sides 2, 3, 3, 4 this returns 4, and the caller reports a diameter of 8.
		double diamTmp = Statistics.getMax(maxCoordsArray);
		return diamTmp;
	}
}
