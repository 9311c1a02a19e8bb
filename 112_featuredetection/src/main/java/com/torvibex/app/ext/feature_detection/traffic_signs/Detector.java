package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.TrajectoryAreas;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Detector {

	private static String moduleName;

	static {
		moduleName = TrafficSignDetector.MODULE;
	}

	// //////////////////////////////////////////////////////////
	// Class attributes /////////////////////////////////////////
	// //////////////////////////////////////////////////////////

	protected TrafficSignDetector detector;
	protected Conditions conditions;
	private List<TrafficSign> detectedSigns;
	private List<TrafficSignCandidate> candidates;
	private ShapeDetector shapeDetector;

	private ArrayList<String> selectionFiles;
	private ArrayList<String> pointCloudFiles;

	private PointAttribute featurePointAttribute;
	private ModelDefinition featureModelDefinition;

	// //////////////////////////////////////////////////////////
	// Constructor //////////////////////////////////////////////
	// //////////////////////////////////////////////////////////

	public Detector(TrafficSignDetector detector) {

		// One instance of the attribute is shared by every classifier and selection file this
		// detector writes. Its default is false, meaning the point does not belong to a feature.
		this.featurePointAttribute = new PointAttribute("featPt",
				"Does the point belong to the feature?", 1,
				new AttributeValue(false));

		this.detector = detector;
		this.detectedSigns = new ArrayList<TrafficSign>();
		this.candidates = new ArrayList<TrafficSignCandidate>();

		// Conditions = objects holding geometric conditions for detecting
		// a traffic sign
		this.conditions = new Conditions(this);
	}

	// //////////////////////////////////////////////////////////
	// Public methods ///////////////////////////////////////////
	// //////////////////////////////////////////////////////////

	/**
	 * Starts the detection along the trajectory, in the areas of interest and
	 * in the given source areas, and optionally writes the results.
	 * 
	 * @param source
	 *            a spatial area or an array of spatial areas (may be null)
	 * @param crsSource
	 *            the CRS of the given <code>source</code>
	 * @param messageMap
	 *            map receiving the test messages
	 * @param saveResults
	 *            true if the results are to be written
	 */
	protected void startDetection(Object source, String crsSource, Map<String, Object> messageMap, boolean saveResults) {

		// get test coordinate
		Coord3dDouble[] coordinates = getTestCoordinates();
		Coord3dDouble testCoord = null;
		if (coordinates != null) {
			testCoord = coordinates[0];
			Message.print(TrafficSignDetector.MODULE,
					"Test coordinate received: " + testCoord.toString());
		} else {
			Message.print(TrafficSignDetector.MODULE,
					"No test coordinates received.");
		}

		double trajectorySection = detector.params._trajectorySection;
		boolean adaptive = detector.params._adaptiveReflectivity;

		if (!detector.monitorStopOrCancel()) {

			boolean inTrajectoryArea = false;
			boolean inArea = false;
			List<String> messages = null;
			if (testCoord != null) {
				messages = new ArrayList<String>();
				detector.startNewIndeterminateTaskMonitor(
						"Scanning test coordinate");
			}

			// scan the trajectory
			Trajectory trajectory = Trajectory.getTrajectory(detector);
			if (trajectory != null) {
				Message.print(TrafficSignDetector.MODULE, "Scanning trajectory.");
				if (testCoord == null) {
					detector.startNewTaskMonitor("Scanning trajectory");
				}
				inTrajectoryArea = scanTrajectory(trajectory, testCoord, messages);
			} else {
				Message.print(TrafficSignDetector.MODULE, "No trajectory received.");
			}

			// scan the areas of interest read from file
			String areasPath = detector.params._areasPath;
			if (areasPath != null) {
				Message.print(TrafficSignDetector.MODULE,
						"Getting areas of interest from: " + areasPath);
				SpatialArea[] areas = null;
				String areasCRS = null;
				try {
					List<SpatialArea> areaList = FileUtils.getAreas(
							TrafficSignDetector.MODULE, areasPath);
					areas = areaList.toArray(new SpatialArea[areaList.size()]);
					areasCRS = DataSetCRS.getResourceCRS(areasPath);
				} catch (Exception e) {
					Message.print(TrafficSignDetector.MODULE,
							"Error: could not read areas of interest from: " + areasPath);
				}
				if (areas != null) {
					if (testCoord == null) {
						if (areas.length == 1) {
							detector.startNewTaskMonitor("Scanning area");
						} else {
							detector.startNewTaskMonitor("Scanning areas");
						}
					}
					// Each area gets an equal share of the progress, and each of its bounds gets
					// an equal part of that share. For example, 4 areas give 0.25 each, and 5
					// bounds per area give 0.05 each. With no areas the share is Infinity, but the
					// loop body never runs.
					double areaProgress = 1.0 / (1.0 * areas.length);
					for (int i = 0; i < areas.length
							&& !detector.monitorStopOrCancel(); i++) {
						detector.updateMonitorTo(i * areaProgress);
						SpatialArea area = areas[i].transformCRS(
								areasCRS, detector.DETECTOR_CRS);
						SpatialBounds[] boundsList = Utils.divideArea(area,
								trajectorySection);
						double boundsProgress = areaProgress
								/ (1.0 * boundsList.length);
						for (int j = 0; j < boundsList.length
								&& !detector.monitorStopOrCancel(); j++) {
							detector.updateMonitorBy(boundsProgress);
							if (testCoord == null || boundsList[j].contains2D(testCoord)) {
								inArea |= detectInAreaBounds(area, boundsList[j],
										null, null, testCoord, messages,
										Double.valueOf(0.0));
							}
						}
					}
				}
			}

			// scan the given source areas
			if (source != null) {
				SpatialArea[] areas = null;
				try {
					// A single area and an array of areas are both accepted. Whichever cast fails
					// throws a ClassCastException that is swallowed, so areas holds the result of
					// the cast that matched. If neither matches, areas stays null.
					SpatialArea area = (SpatialArea) source;
					areas = new SpatialArea[] { area.transformCRS(
							crsSource, detector.DETECTOR_CRS) };
				} catch (Exception e) {
				}
				try {
					SpatialArea[] sourceAreas = (SpatialArea[]) source;
					areas = new SpatialArea[sourceAreas.length];
					for (int i = 0; i < sourceAreas.length; i++) {
						areas[i] = sourceAreas[i].transformCRS(
								crsSource, detector.DETECTOR_CRS);
					}
				} catch (Exception e) {
				}
				if (areas != null) {
					if (testCoord == null) {
						if (areas.length == 1) {
							detector.startNewTaskMonitor("Scanning area");
						} else {
							detector.startNewTaskMonitor("Scanning areas");
						}
					}
					double areaProgress = 1.0 / (1.0 * areas.length);
					for (int i = 0; i < areas.length
							&& !detector.monitorStopOrCancel(); i++) {
						detector.updateMonitorTo(i * areaProgress);
						SpatialBounds[] boundsList = Utils.divideArea(areas[i],
								trajectorySection);
						double boundsProgress = areaProgress
								/ (1.0 * boundsList.length);
						for (int j = 0; j < boundsList.length
								&& !detector.monitorStopOrCancel(); j++) {
							detector.updateMonitorBy(boundsProgress);
							if (testCoord == null || boundsList[j].contains2D(testCoord)) {
								inArea |= detectInAreaBounds(areas[i], boundsList[j],
										null, null, testCoord, messages,
										Double.valueOf(0.0));
							}
						}
					}
				}
			} else {
				Message.print(TrafficSignDetector.MODULE,
						"No area of interest received.");
			}

			// scan the test coordinate on its own if it lies outside all areas
			if (!inTrajectoryArea && !inArea && testCoord != null) {
				TestMessages.notInAreaOfInterest(messages);
				Message.print(TrafficSignDetector.MODULE,
						"Scanning test coordinate outside of area of interest. ");
				scanTestCoordinate(testCoord, null, messages, null);
			}

			// hand the test messages over to the caller
			if (messages != null) {
				if (adaptive) {
					// The explanation is inserted at index 0 before the keys are built, so it is
					// stored under the "_0" key.
					messages.add(0, TestMessages.shortExplanationAdaptiveMethod());
				}
				for (int index = 0; index < messages.size(); index++) {
					String message = messages.get(index);
					// Every message except the last gets a trailing newline.
					if (index + 1 < messages.size()) {
						message = message + "\n";
					}
					try {
						messageMap.put(TestMessages.MESSAGETYPE + "_" + index,
								message);
					} catch (Exception e) {
					}
				}
			}

			// Candidates that overlap detected signs are removed only when the run was not
			// cancelled, and before the counts below are printed. The printed candidate count
			// therefore excludes them.
			if (!detector.monitorCancel()) {
				removeOverlappingCandidates();
				detector.finishTaskMonitor();
			}
		}

		// Print processing results
		if (detector.monitorCancel()) {
			// Nothing is printed or written after a cancel.
			return;
		}
		if (getNumDetectedTrafficSigns() == 0) {
			Message.print(TrafficSignDetector.MODULE, "No traffic signs detected.");
		} else {
			Message.print(TrafficSignDetector.MODULE, "Detected "
					+ getNumDetectedTrafficSigns() + " traffic signs.");
		}
		if (candidates != null && !candidates.isEmpty()) {
			Message.print(TrafficSignDetector.MODULE, "Detected "
					+ candidates.size() + " candidate traffic signs.");
		} else {
			Message.print(TrafficSignDetector.MODULE,
					"No candidate traffic sign detected. ");
		}

		// Write results
		if (detector.monitorCancel()) {
			return;
		}
		if (saveResults) {
			writeResults();
		}
	}

	/**
	 * Returns the detected traffic signs.
	 * 
	 * @return List of detected traffic signs
	 */
	protected List<TrafficSign> getDetectedTrafficSigns() {
		return detectedSigns;
	}

	/**
	 * Returns the number of detected traffic signs.
	 * 
	 * @return number of detected traffic signs
	 */
	protected int getNumDetectedTrafficSigns() {
		// The count is null-safe and gives 0 when the list is missing.
		return detectedSigns == null ? 0 : detectedSigns.size();
	}

	/**
	 * Reinitialize the traffic signs list.
	 */
	protected void clearDetectedTrafficSigns() {
		// A new list is assigned, so a list returned earlier by getDetectedTrafficSigns keeps the
		// old signs.
		detectedSigns = new ArrayList<TrafficSign>();
	}

	/**
	 * Returns the test coordinates transformed to the detector CRS, or null
	 * if none are given.
	 * 
	 * @return the test coordinates, or null
	 */
	private Coord3dDouble[] getTestCoordinates() {

		Coordinate[] coords = detector.params._testCoordinates;

		// An empty array is treated like null, so callers only ever get null or at least one
		// coordinate.
		if (coords != null && coords.length != 0) {
			String coordsCRS = detector.params._testCoordinatesCRS;
			Coord3dDouble[] coordinates = new Coord3dDouble[coords.length];
			for (int i = 0; i < coords.length; i++) {
				coordinates[i] = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(coords[i],
						coordsCRS, detector.DETECTOR_CRS));
			}
			return coordinates;
		}
		return null;
	}

	/**
	 * Scans the areas built along the given trajectory.
	 * 
	 * @param trajectory
	 *            the trajectory
	 * @param testCoord
	 *            the test coordinate (may be null)
	 * @param messages
	 *            test messages (may be null)
	 * @return true if the test coordinate lies in one of the trajectory areas
	 */
	private boolean scanTrajectory(Trajectory trajectory, Coord3dDouble testCoord,
			List<String> messages) {
		String trajectoryAreasPath = detector.params._trajectoryAreasPath;
		double leftMin = detector.params._trajectory_left_min;
		double leftMax = detector.params._trajectory_left_max;
		double rightMin = detector.params._trajectory_right_min;
		double rightMax = detector.params._trajectory_right_max;
		double trajectorySection = detector.params._trajectorySection;

		Message.print(TrafficSignDetector.MODULE, "Scanning trajectory...");
		detector.startNewTaskMonitor("Scanning trajectotry");

		boolean inTrajectoryArea = false;
		SpatialArea[] trajectoryAreas = TrajectoryAreas.getTrajectoryAreas(
				trajectoryAreasPath, trajectory.getLines(),
				detector.DETECTOR_CRS, leftMin, leftMax, rightMin, rightMax);
		// With no trajectory areas this division gives Infinity, but the loop body never runs.
		double areaProgress = 1.0 / trajectoryAreas.length;
		for (int i = 0; i < trajectoryAreas.length
				&& !detector.monitorStopOrCancel(); i++) {
			detector.updateMonitorTo(i * areaProgress);
			// With a test coordinate, only the trajectory areas that contain it are scanned.
			// Within those areas, only the bounds that contain it are scanned.
			if (testCoord != null) {
				if (!trajectoryAreas[i].getPath().contains(testCoord.getX(),
						testCoord.getY())) {
					continue;
				}
				inTrajectoryArea = true;
			}
			SpatialBounds[] boundsList = Utils.divideArea(trajectoryAreas[i],
					trajectorySection);
			double boundsProgress = areaProgress / (1.0 * boundsList.length);
			for (int j = 0; j < boundsList.length
					&& !detector.monitorStopOrCancel(); j++) {
				detector.updateMonitorBy(boundsProgress);
				if (testCoord == null || boundsList[j].contains2D(testCoord)) {
					detectInAreaBounds(trajectoryAreas[i], boundsList[j],
							trajectory,
							trajectory.getTrajectoryLine(boundsList[j].getCenter2D()),
							testCoord, messages, Double.valueOf(boundsProgress));
				}
			}
		}
		return inTrajectoryArea;
	}

	/**
	 * Detects traffic signs in the given area around the first given test
	 * coordinate and registers them.
	 * 
	 * @return always true
	 */
	private boolean detectAtTestCoordinates(SpatialArea area, SpatialBounds areaBounds,
			Trajectory trajectory, OLine3D line, Coord3dDouble[] testCoordinates,
			TrafficSignSeedPoint seedPoint, List<String> messages, Double fraction,
			Map<String, Object> createdObjects) {

		boolean adaptive = detector.params._adaptiveReflectivity;

		List<CloudPoint> points = getPoints(area.getBounds());
		List<CloudPoint> trimmedPoints = Utils.trimPointsToArea(area,
				area.getBounds(), points, detector);
		Reflectivity reflectivity = new Reflectivity(trimmedPoints, detector);

		List<TrafficSign> signs = new ArrayList<TrafficSign>();
		// only the first test coordinate is scanned
		for (int i = 0; i <= 0; i++) {
			Coord3dDouble testCoord = testCoordinates[0];
			if (detector.monitorStopOrCancel()) {
				break;
			}
			if (area.getPath().contains(testCoord.getX(), testCoord.getY())) {
				if (adaptive) {
					signs.addAll(extractSignsAdaptive(reflectivity, testCoord,
							seedPoint, null, null, messages, null, createdObjects));
				} else {
					signs.addAll(extractSigns(reflectivity, testCoord, null,
							null, messages, createdObjects));
				}
			}
		}

		for (TrafficSign detectedSign : signs) {
			if (detector.monitorStopOrCancel()) {
				break;
			}
			if (registerSign(detectedSign, messages)) {
				// The ID is one more than the current count, so IDs run from 1 in registration
				// order. It must be set before writeSignFiles, because the file names are derived
				// from the feature ID.
				detectedSign.setFeatureID(getNumDetectedTrafficSigns() + 1);
				detectShape(detectedSign);
				writeSignFiles(detectedSign);
				addDetectedSign(detectedSign);
				if (messages != null) {
					TestMessages.featureDetected(detectedSign, messages);
				}
			}
		}
		return true;
	}

	/**
	 * Tries to detect traffic signs in the given area bounds and registers
	 * them.
	 * 
	 * @param area
	 *            the area to scan
	 * @param areaBounds
	 *            the bounds inside the area (may be null)
	 * @param trajectory
	 *            the trajectory (may be null)
	 * @param line
	 *            the trajectory line (may be null)
	 * @param testCoord
	 *            the test coordinate (may be null)
	 * @param messages
	 *            test messages (may be null)
	 * @param fraction
	 *            fraction of the progression (may be null)
	 * @return true if at least one traffic sign was extracted, false otherwise
	 */
	private boolean detectInAreaBounds(SpatialArea area, SpatialBounds areaBounds,
			Trajectory trajectory, OLine3D line, Coord3dDouble testCoord,
			List<String> messages, Double fraction) {

		// get adaptive method switch as user parameter
		boolean adaptive = detector.params._adaptiveReflectivity;

		// get the point cloud contained in the given bounds
		List<CloudPoint> points;
		// Without bounds, the points come from the whole area's bounding box. In both cases they
		// are then trimmed to the area's outline.
		if (areaBounds != null) {
			points = getPoints(areaBounds);
		} else {
			points = getPoints(area.getBounds());
		}

		// trim the points to the given area
		List<CloudPoint> trimmedPoints = Utils.trimPointsToArea(area,
				area.getBounds(), points, detector);
		// Points are trimmed in Z along the trajectory only when both the trajectory and its line
		// are given.
		if (trajectory != null && line != null) {
			trimmedPoints = trajectory.trimPointsInZ(line, trimmedPoints,
					detector.getProgressMonitor());
		}

		// detect traffic signs
		Reflectivity reflectivity = new Reflectivity(trimmedPoints, detector);
		List<TrafficSign> signs;
		if (adaptive) {
			signs = extractSignsAdaptive(reflectivity, testCoord, null,
					trajectory, line, messages, fraction, null);
		} else {
			signs = extractSigns(reflectivity, testCoord, trajectory, line,
					messages, null);
		}

		// The method returns false only when nothing was extracted. It still returns true when
		// every extracted sign was rejected or merged at registration.
		if (signs.isEmpty()) {
			return false;
		}

		// register detected signs
		for (TrafficSign detectedSign : signs) {
			if (detector.monitorStopOrCancel()) {
				break;
			}
			if (registerSign(detectedSign, messages)) {
				if (detector.monitorStopOrCancel()) {
					return true;
				}

				// update sign ID
				detectedSign.setFeatureID(getNumDetectedTrafficSigns() + 1);

				// detect shape of the traffic sign
				detectShape(detectedSign);

				// write files related to the traffic sign
				writeSignFiles(detectedSign);

				// add traffic sign to the list
				addDetectedSign(detectedSign);

				if (messages != null) {
					TestMessages.featureDetected(detectedSign, messages);
				}
			}
		}
		return true;
	}

	/**
	 * Returns the cloud points inside the given bounds.
	 * 
	 * @param bounds
	 *            the bounds in the detector CRS
	 * @return the points inside the bounds
	 */
	protected List<CloudPoint> getPoints(SpatialBounds bounds) {
		return PointCloudUtils.getCloudPointsBounds2D(detector.pointCloud,
				detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, bounds, 0.0,
				detector.params.classificationInclude,
				detector.params.classificationExclude);
	}

	/**
	 * Checks whether the sign is to be registered: the minimum width must be
	 * correct and it must not overlap an already detected traffic sign (an
	 * overlapping sign is merged into the existing one).
	 * 
	 * @param detectedSign
	 *            the detected traffic sign
	 * @param messages
	 *            test messages (may be null)
	 * @return true if the detected sign is to be registered, false otherwise
	 */
	private boolean registerSign(TrafficSign detectedSign, List<String> messages) {

		// check minimum width is correct
		if (!conditions.checkMinWidth(detectedSign.getPoints(), null, false, null,
				messages)) {
			return false;
		}

		// check the traffic signs do not overlap
		if (detectedSigns == null) {
			// The list is created lazily so that registration works even if it was never
			// initialised.
			detectedSigns = new ArrayList<TrafficSign>();
		}
		boolean alreadyDetected = false;
		for (TrafficSign otherSign : detectedSigns) {
			if (detector.monitorStopOrCancel()) {
				return false;
			}
			// The first overlapping sign that was already registered absorbs the new one. The
			// result of mergeWith is not checked, so the new sign is not registered either way.
			if (otherSign.hasOverlapWith(detectedSign, 0.3)) {
				alreadyDetected = true;
				otherSign.mergeWith(detectedSign, 0.2, detector.getProgressMonitor());
				break;
			}
		}
		if (!alreadyDetected) {
			return true;
		}
		if (messages != null) {
			messages.add(TestMessages.alreadyDetected);
		}
		return false;
	}

	/**
	 * Adds the sign to the detected signs.
	 * 
	 * @param sign
	 *            the traffic sign to be added to the detected signs
	 */
	private void addDetectedSign(TrafficSign sign) {
		// The feature legend is set in the detector CRS each time a sign is added.
		if (detectedSigns == null) {
			detectedSigns = new ArrayList<TrafficSign>();
		}
		sign.setFeatureLegend(detector.DETECTOR_CRS);
		detectedSigns.add(sign);
	}

	/**
	 * Adds the traffic sign candidate, or merges it into an overlapping one.
	 * 
	 * @param cloudPoints
	 *            points in the cloud
	 * @param z
	 *            the z value
	 * @param errorType
	 *            error type
	 * @param errorMessages
	 *            error messages
	 */
	protected void addCandidate(List<CloudPoint> cloudPoints, Double z,
			String errorType, String[] errorMessages) {

		if (candidates == null) {
			candidates = new ArrayList<TrafficSignCandidate>();
		}

		boolean overlapsWithExistingCandidate = false;
		for (TrafficSignCandidate candidate : candidates) {
			// A candidate within the proximity distance of an existing one is merged into the
			// first such candidate only. Otherwise it is added as a new candidate.
			if (candidate.overlaps(cloudPoints, detector.params._proxDist)) {
				overlapsWithExistingCandidate = true;
				candidate.mergeWith(cloudPoints, z, errorType);
				break;
			}
		}
		if (!overlapsWithExistingCandidate) {
			candidates.add(new TrafficSignCandidate(cloudPoints, z, errorType,
					errorMessages));
		}
	}

	/**
	 * Removes candidate traffic signs overlapping a detected traffic sign.
	 */
	private void removeOverlappingCandidates() {
		if (candidates == null || candidates.isEmpty()) {
			return;
		}
		if (detectedSigns == null || detectedSigns.isEmpty()) {
			return;
		}

		// get overlapping candidates with traffic signs
		List<TrafficSignCandidate> overlappingCandidates = new ArrayList<TrafficSignCandidate>();
		for (TrafficSignCandidate candidate : candidates) {
			SpatialBounds candidateBounds = candidate.getBounds();
			boolean candidateIsOverlapping = false;
			for (TrafficSign detectedSign : detectedSigns) {
				// A candidate is dropped if its 3D bounds overlap those of any detected sign.
				if (detectedSign.getBounds().hasOverlap3D(candidateBounds)) {
					candidateIsOverlapping = true;
					break;
				}
			}
			if (candidateIsOverlapping) {
				overlappingCandidates.add(candidate);
			}
		}

		// remove overlapping candidates
		if (!overlappingCandidates.isEmpty()) {
			candidates.removeAll(overlappingCandidates);
		}
	}

	/**
	 * Extracts traffic signs with an adaptive reflectivity threshold: the
	 * percentage of retained points is lowered step by step from 0.9 to 0.5
	 * until the minimum reflectivity is reached.
	 */
	private List<TrafficSign> extractSignsAdaptive(Reflectivity reflection,
			Coord3dDouble testCoord, TrafficSignSeedPoint seedPoint,
			Trajectory trajectory, OLine3D line, List<String> messages,
			Double fraction, Map<String, Object> createdObjects) {

		// get user parameters
		int minReflectivity = detector.params._minReflectivity;
		int minPts = detector.params._minPtsSign;
		int dbscanMinPts = detector.params._dbscanMinPts;
		double eps = detector.params._proxDist;
		String pointCloudSelection = detector.params._pointCloudSelection;

		boolean checkTestCoord = testCoord != null;
		List<TrafficSign> signs = new ArrayList<TrafficSign>();
		// If the test coordinate fails the Z check, the coordinate is handed back to the caller as
		// a flag when a point cloud selection and a map are given. Otherwise it is rescanned on
		// its own, and no signs are returned from this area.
		if (checkTestCoord
				&& !reflection.checkZTestCoordinate(this, testCoord, line, messages)) {
			Message.print(TrafficSignDetector.MODULE,
					"Scanning test coordinate outside of area of interest. ");
			if (pointCloudSelection != null && createdObjects != null) {
				createdObjects.put("limit_point_cloud_selection", Boolean.TRUE);
			} else {
				scanTestCoordinate(testCoord, seedPoint, messages, null);
			}
			return new ArrayList<TrafficSign>();
		}

		boolean end = false;
		boolean clusterAnalysed = false;
		// The share of retained points steps down by 0.1, giving at most five passes (0.9, 0.8,
		// 0.7, 0.6, 0.5). The loop also ends early once the threshold has been clamped to the
		// minimum reflectivity, or when a stop or cancel is requested.
		percentLoop: for (double s = 0.9; s >= 0.5 && !end
				&& !detector.monitorStopOrCancel(); s -= 0.1) {

			if (fraction != null) {
				// Each pass advances the monitor by a fifth of the fraction, so five passes add up
				// to the whole fraction. For example, a fraction of 0.05 gives 0.01 per pass.
				detector.updateMonitorBy(fraction / 5.0);
			}

			// get points with high values of the reflectivity
			double threshold = reflection.calculateThreshold(s);
			double[] msg = { s, threshold };
			Utils.print(false, " - percent " + s + " get high points ");
			Utils.print(false, " -   threshold = " + threshold
					+ "   min reflect = " + minReflectivity);
			// The threshold is never allowed below the minimum reflectivity. Once it is clamped,
			// this pass is the last one.
			if (threshold <= minReflectivity) {
				threshold = minReflectivity;
				end = true;
			}
			List<CloudPoint> points = reflection.getHighPoints(threshold,
					minReflectivity);
			Utils.print(false, " - percent " + s + " num high points: "
					+ points.size());

			if (detector.monitorStopOrCancel()) {
				break;
			}

			// Too few bright points: the next pass tries a lower share, unless this was already
			// the last pass.
			if (points.size() <= minPts) {
				if (pointCloudSelection != null && createdObjects != null) {
					createdObjects.put("limit_point_cloud_selection", Boolean.TRUE);
				} else if (checkTestCoord) {
					String[] error = TestMessages.numberOfHighReflectivePoints(
							points.size(), minPts, minReflectivity, true, msg,
							messages);
					if (seedPoint != null) {
						seedPoint.setDetectionError(error);
					}
				}
				Utils.print(false, "   continue 0 ");
				continue;
			}

			// find clusters using the DBSCAN method
			Utils.print(false, " - percent " + s + " cluster points ");
			List<DBSCAN.Cluster> clusters;
			if (testCoord == null) {
				clusters = Utils.getClusters(points, dbscanMinPts, eps,
						detector.getProgressMonitor());
			} else {
				clusters = Utils.getClusters(points, dbscanMinPts, eps,
						testCoord, detector.getProgressMonitor());
			}
			if (clusters == null || clusters.isEmpty()) {
				if (checkTestCoord) {
					String[] error = TestMessages.noClusterFound(dbscanMinPts,
							eps, true, new double[] { s, threshold }, messages);
					if (seedPoint != null) {
						seedPoint.setDetectionError(error);
					}
				}
				Utils.print(false, "   continue 1 ");
				continue;
			}

			if (detector.monitorStopOrCancel()) {
				break;
			}

			// remove the small clusters
			Utils.print(false, " - percent " + s + " remove small clusters");
			List<DBSCAN.Cluster> largeClusters = Utils.removeSmallClusters(minPts,
					clusters, detector);
			if (largeClusters.isEmpty()) {
				if (checkTestCoord) {
					String[] error = TestMessages.noClusterFoundWithMinPts(
							dbscanMinPts, eps, minPts, true,
							new double[] { s, threshold }, messages);
					if (seedPoint != null) {
						seedPoint.setDetectionError(error);
					}
				}
				Utils.print(false, "   continue 2 ");
				continue;
			}

			Utils.print(false, " - percent " + s + " analyse clusters, clusters size "
					+ largeClusters.size());

			// analyse the large clusters
			for (DBSCAN.Cluster cluster : largeClusters) {
				if (detector.monitorStopOrCancel()) {
					// This jumps to the next pass. The loop condition then sees the stop or cancel
					// and ends the outer loop as well.
					continue percentLoop;
				}
				if (testCoord != null && !cluster.contains(testCoord)) {
					Utils.print(false, "   continue 3");
					continue;
				}
				clusterAnalysed = true;

				// refine the cluster with the points of its neighborhood
				List<CloudPoint> neighborhoodPoints = Utils.getNeighborhood(
						Utils.getBounds(cluster.getPoints()), this);
				if (trajectory != null) {
					neighborhoodPoints = trajectory.trimPointsInZ(line,
							neighborhoodPoints, detector.getProgressMonitor());
				}
				// A copy of the unfiltered neighbourhood is kept, so the feature points can later
				// be grown from all neighbours and not just the bright ones.
				ArrayList<CloudPoint> allNeighborhoodPoints = new ArrayList<CloudPoint>(
						neighborhoodPoints);
				// The neighbourhood is filtered with the same share s as the current pass before
				// it is clustered again.
				List<DBSCAN.Cluster> neighborhoodClusters = Utils.getClusters(
						reflection.getHighPoints(neighborhoodPoints, s,
								minReflectivity), dbscanMinPts, eps,
						detector.getProgressMonitor());
				if (detector.monitorStopOrCancel()) {
					continue percentLoop;
				}

				List<CloudPoint> finalPoints;
				try {
					finalPoints = Utils.getClosestCluster(neighborhoodClusters,
							cluster, detector).getPoints();
				} catch (NullPointerException e) {
					if (checkTestCoord) {
						String[] error = TestMessages.closeClusterNotFound(
								dbscanMinPts, eps, minReflectivity, true, msg,
								messages);
						if (seedPoint != null) {
							seedPoint.setDetectionError(error);
						}
					}
					continue;
				}
				if (detector.monitorStopOrCancel()) {
					continue percentLoop;
				}

				// check the geometric conditions
				if (!conditions.checkMinNumPts(finalPoints, s, true, msg, messages)) {
					continue;
				}
				Utils.print(false, " - check vertical plane");
				OPlane3D plane = null;
				VerticalPlane vp = VerticalPlane.fromCloudPoints(finalPoints);
				if (vp != null) {
					plane = vp.getPlane();
				}
				if (!conditions.isPlaneVertical(finalPoints, s, plane, true, msg,
						messages)) {
					continue;
				}
				if (detector.monitorStopOrCancel()) {
					continue percentLoop;
				}
				Utils.print(false, " - check min z range");
				if (!conditions.checkMinZRange(finalPoints, s, true, msg, messages)) {
					continue;
				}
				Utils.print(false, " - check min width");
				if (!conditions.checkMinWidth(finalPoints, s, true, msg, messages)) {
					continue;
				}
				if (detector.monitorStopOrCancel()) {
					continue percentLoop;
				}
				Utils.print(false, " - check max thickness");
				if (!conditions.checkMaxThickness(finalPoints, s, true, msg,
						messages)) {
					continue;
				}

				// create new traffic sign
				TrafficSign detectedSign = new TrafficSign(finalPoints, this);
				// Feature points are the final points extended with neighbouring points within the
				// proximity distance.
				detectedSign.setFeaturePoints(Utils.getPointsCluster(finalPoints,
						allNeighborhoodPoints, detector.params._proxDist,
						detector.getProgressMonitor()));
				Utils.print(false, " - check neighborhood");
				if (!conditions.checkNeighborhood(detectedSign, s, this, true, msg,
						messages)) {
					continue;
				}

				// merge the new traffic sign with previous findings
				if (signs.isEmpty()) {
					signs.add(detectedSign);
					continue;
				}
				boolean merged = false;
				for (TrafficSign otherSign : signs) {
					if (detector.monitorStopOrCancel()) {
						break;
					}
					// A new sign is merged only if it overlaps by the given ratio and mergeWith
					// accepts it. Otherwise it is kept as a separate sign in this batch.
					if (otherSign.hasOverlapWith(detectedSign, 0.3)
							&& otherSign.mergeWith(detectedSign, 0.2,
									detector.getProgressMonitor())) {
						merged = true;
						break;
					}
				}
				if (!merged) {
					signs.add(detectedSign);
				}
			}
		}

		// no cluster contained the test coordinate: register a failed sign
		if (testCoord != null && !clusterAnalysed) {
			String[] error = TestMessages.noClusterFound(dbscanMinPts, eps,
					minPts, messages);
			TrafficSignCandidate candidate = new TrafficSignCandidate(error);
			addDetectedSign(new TrafficSign(testCoord, candidate, false));
		}

		// After a cancel, partial results are discarded. The not-detected sign added above for the
		// test coordinate stays in the detected list.
		if (detector.monitorCancel()) {
			return new ArrayList<TrafficSign>();
		}
		return signs;
	}

	/**
	 * Tries to detect traffic signs in the given area.
	 * 
	 * 1) Only points above the minimum reflectivity are kept.
	 * 
	 * 2) The points are split into clusters using the DBSCAN method, and the
	 * small clusters are removed.
	 * 
	 * 3) Each cluster is refined with the points of its neighborhood.
	 * 
	 * 4) The refined clusters are checked against the geometric conditions.
	 * 
	 * @param reflection
	 *            reflectivity analyzer and points
	 * @param testCoord
	 *            the test coordinate (or null)
	 * @param trajectory
	 *            the trajectory (or null)
	 * @param line
	 *            trajectory line (or null)
	 * @param messages
	 *            test messages (or null)
	 * @param createdObjects
	 *            map receiving created objects (or null)
	 * @return detected traffic signs
	 */
	private List<TrafficSign> extractSigns(Reflectivity reflection,
			Coord3dDouble testCoord, Trajectory trajectory, OLine3D line,
			List<String> messages, Map<String, Object> createdObjects) {
		// get general parameters
		int minReflectivity = detector.params._minReflectivity;
		int minNumHighPoints = detector.params._minPtsSign;
		int dbscanMinPts = detector.params._dbscanMinPts;
		double eps = detector.params._proxDist;
		String pointCloudSelection = detector.params._pointCloudSelection;

		boolean checkTestCoord = testCoord != null;
		List<TrafficSign> signs = new ArrayList<TrafficSign>();
		if (checkTestCoord
				&& !reflection.checkZTestCoordinate(this, testCoord, line, messages)) {
			Message.print(TrafficSignDetector.MODULE,
					"Scanning test coordinate outside of area of interest. ");
			if (pointCloudSelection != null && createdObjects != null) {
				createdObjects.put("limit_point_cloud_selection", Boolean.TRUE);
			} else {
				scanTestCoordinate(testCoord, null, messages, null);
			}
			return new ArrayList<TrafficSign>();
		}

		// 1) get points with high values of the reflectivity
		List<CloudPoint> points = reflection.getHighPoints(minReflectivity);
		// Unlike the adaptive method, there is a single threshold here. Too few bright points ends
		// the extraction for this area.
		if (points.size() <= minNumHighPoints) {
			if (pointCloudSelection != null && createdObjects != null) {
				createdObjects.put("limit_point_cloud_selection", Boolean.TRUE);
			} else if (checkTestCoord) {
				TestMessages.numberOfHighReflectivePoints(points.size(),
						minNumHighPoints, minReflectivity, false, null, messages);
			}
			return signs;
		}

		// 2) cluster the points
		List<DBSCAN.Cluster> clusters;
		if (testCoord == null) {
			clusters = Utils.getClusters(points, dbscanMinPts, eps,
					detector.getProgressMonitor());
		} else {
			clusters = Utils.getClusters(points, dbscanMinPts, eps, testCoord,
					detector.getProgressMonitor());
		}
		if (clusters.isEmpty()) {
			if (checkTestCoord) {
				TestMessages.noClusterFound(dbscanMinPts, eps, false, null,
						messages);
			}
			return signs;
		}

		// remove small clusters
		List<DBSCAN.Cluster> largeClusters = Utils.removeSmallClusters(
				detector.params._minPtsSign, clusters, detector);
		if (largeClusters.isEmpty()) {
			if (checkTestCoord) {
				TestMessages.noClusterFoundWithMinPts(dbscanMinPts, eps,
						minNumHighPoints, false, null, messages);
			}
			return signs;
		}

		for (DBSCAN.Cluster cluster : largeClusters) {
			if (detector.monitorStopOrCancel()) {
				break;
			}

			// 3) refine the cluster with the points of its neighborhood
			List<CloudPoint> neighborhoodPoints = Utils.getNeighborhood(
					Utils.getBounds(cluster.getPoints()), this);
			if (trajectory != null) {
				neighborhoodPoints = trajectory.trimPointsInZ(line,
						neighborhoodPoints, detector.getProgressMonitor());
			}
			ArrayList<CloudPoint> allNeighborhoodPoints = new ArrayList<CloudPoint>(
					neighborhoodPoints);
			List<DBSCAN.Cluster> neighborhoodClusters = Utils.getClusters(
					Reflectivity.getHighPoints(neighborhoodPoints,
							minReflectivity, detector.getProgressMonitor()),
					dbscanMinPts, eps, detector.getProgressMonitor());
			List<CloudPoint> finalPoints;
			try {
				finalPoints = Utils.getClosestCluster(neighborhoodClusters,
						cluster, detector).getPoints();
			} catch (NullPointerException e) {
				if (checkTestCoord) {
					TestMessages.closeClusterNotFound(dbscanMinPts, eps,
							minReflectivity, false, null, messages);
				}
				continue;
			}

			// 4) check the geometric conditions
			if (!conditions.checkMinNumPts(finalPoints, null, false, null,
					messages)) {
				continue;
			}
			if (detector.monitorStopOrCancel()) {
				break;
			}

			VerticalPlane vp = VerticalPlane.fromCloudPoints(finalPoints);
			OPlane3D plane = null;
			if (vp != null) {
				plane = vp.getPlane();
			}
			// A missing plane is only reported here. isPlaneVertical still decides, with a null
			// plane, whether the cluster is dropped.
			if (plane == null) {
				TestMessages.noPlaneFound(finalPoints.size(), messages);
			}
			if (!conditions.isPlaneVertical(finalPoints, null, plane, false,
					null, messages)) {
				continue;
			}
			if (detector.monitorStopOrCancel()) {
				break;
			}

			// The width is checked only when the Z range passes.
			if (!conditions.checkMinZRange(finalPoints, null, false, null, messages)
					|| !conditions.checkMinWidth(finalPoints, null, false, null,
							messages)) {
				continue;
			}
			if (detector.monitorStopOrCancel()) {
				break;
			}

			if (conditions.checkMaxThickness(finalPoints, null, false, null,
					messages)) {
				TrafficSign sign = new TrafficSign(finalPoints, this);
				sign.setFeaturePoints(Utils.getPointsCluster(finalPoints,
						allNeighborhoodPoints, detector.params._proxDist,
						detector.getProgressMonitor()));
				if (conditions.checkNeighborhood(sign, null, this, false, null,
						messages)) {

					// merge the new traffic sign with previous findings
					if (signs.isEmpty()) {
						signs.add(sign);
						continue;
					}
					boolean merged = false;
					for (TrafficSign otherSign : signs) {
						if (detector.monitorStopOrCancel()) {
							break;
						}
						if (otherSign.hasOverlapWith(sign, 0.3)
								&& otherSign.mergeWith(sign, 0.2,
										detector.getProgressMonitor())) {
							merged = true;
							break;
						}
					}
					if (!merged) {
						signs.add(sign);
					}
				}
			}
		}

		// After a cancel, signs found in this area are discarded.
		if (detector.monitorCancel()) {
			return new ArrayList<TrafficSign>();
		}
		return signs;
	}

	/**
	 * Scans a square area of one trajectory section around the given test
	 * coordinate.
	 * 
	 * @param testCoordinate
	 *            the test coordinate
	 * @param seedPoint
	 *            the seed point (may be null)
	 * @param messages
	 *            test messages (may be null)
	 * @param createdObjects
	 *            map receiving created objects (may be null)
	 */
	private void scanTestCoordinate(Coord3dDouble testCoordinate,
			TrafficSignSeedPoint seedPoint, List<String> messages,
			Map<String, Object> createdObjects) {

		double trajectorySection = detector.params._trajectorySection;

		// The square is centred on the coordinate and is one trajectory section wide. For example,
		// a section of 10 gives 5 on each side.
		SpatialBounds bounds = SpatialBounds.fromCoordinate(testCoordinate,
				trajectorySection * 0.5, trajectorySection * 0.5, 0.0);
		// The closed outline uses the four corners of the bounds at the minimum Z.
		SPath path = SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[] {
				new Coord3dDouble(bounds.getMinX(), bounds.getMinY(),
						bounds.getMinZ()),
				new Coord3dDouble(bounds.getMinX(), bounds.getMaxY(),
						bounds.getMinZ()),
				new Coord3dDouble(bounds.getMaxX(), bounds.getMaxY(),
						bounds.getMinZ()),
				new Coord3dDouble(bounds.getMaxX(), bounds.getMinY(),
						bounds.getMinZ()) }, true));

		detectAtTestCoordinates(new SpatialArea(path), null, null, null,
				new Coord3dDouble[] { testCoordinate }, seedPoint, messages,
				Double.valueOf(0.0), createdObjects);
	}

	/**
	 * The shape is reset to unknown, then detected only if shape detection is enabled and no stop
	 * or cancel is pending.
	 */
	private void detectShape(TrafficSign detectedSign) {

		// initialize sign shape to unknown
		detectedSign.setUnknownShape();

		// if shape detection is off by user parameters, return unknown shape
		if (!detector.params._getShape) {
			Message.print(TrafficSignDetector.MODULE,
					"Shape detection off by user parameters.");
			return;
		}

		// stop shape detection if requested
		if (detector.monitorStopOrCancel()) {
			return;
		}

		// start shape detection
		if (shapeDetector == null) {
			shapeDetector = new ShapeDetector(this);
		}
		Message.print(TrafficSignDetector.MODULE,
				"Number of shapes in library: " + shapeDetector.getNumShapes());
		shapeDetector.detectShape(detectedSign);
	}

	/**
	 * Writes files related to the newly detected traffic sign.
	 * 
	 * @param sign
	 */
	private void writeSignFiles(TrafficSign sign) {
		// get parameters
		boolean writeSelectionFile = detector.params._getSelection;
		boolean createPointcloudFile = detector.params._getPointCloud;
		String extensionDirectory = detector.params._extensionDirectory;
		String pointCloudPath = detector.params._pointcloudPath;
		String resultsDirectory = detector.params._targetDirPath;
		String targetSelectionFilePath = detector.params._targetSelectionPathMF;
		String lastPointSelectionFilePath = detector.params._pointCloudSelection;

		// check if a write is requested
		if (!writeSelectionFile && !createPointcloudFile) {
			return;
		}

		// check if a target is given
		if (resultsDirectory == null && targetSelectionFilePath == null) {
			Message.print(TrafficSignDetector.MODULE,
					"Error: no target directory received.");
			return;
		}

		// return if detection is stopped
		if (detector.monitorStopOrCancel()) {
			return;
		}

		File selectionFile = null;
		File resultsFolder = null;
		// A results directory takes precedence over a single target selection file path. In that
		// case the file name comes from the sign's feature ID.
		if (resultsDirectory != null) {
			resultsFolder = new File(resultsDirectory);
			// The folder is created before the selection file name is derived inside it.
			if (!resultsFolder.exists()) {
				resultsFolder.mkdirs();
			}
			selectionFile = MultisetWriteAdvanced.getProjectSelectionFile(
					resultsFolder, false, sign.getFeatureID());
		} else if (targetSelectionFilePath != null) {
			selectionFile = new File(targetSelectionFilePath);
		}

		// write traffic sign selection file
		TrafficSignClassifier tsClassifier = new TrafficSignClassifier(
				this.featurePointAttribute, sign, lastPointSelectionFilePath,
				detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
		boolean selectionCreated = false;
		try {
			OPCFile.createSelectionFile(pointCloudPath,
					selectionFile.getAbsolutePath(), this.featurePointAttribute,
					tsClassifier, null);
			selectionCreated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both close calls run even when createSelectionFile threw, because that exception is
		// caught above.
		tsClassifier.closePointCloudSelectionFormula();
		tsClassifier.close();
		if (!selectionCreated) {
			return;
		}

		// create point cloud file
		boolean pointcloudCreated = false;
		if (createPointcloudFile) {
			File pointcloudFile = null;
			if (resultsFolder != null) {
				pointcloudFile = MultisetWriteAdvanced.getProjectPointCloudFile(
						resultsFolder, false, sign.getFeatureID());
			} else if (targetSelectionFilePath != null) {
				String pointcloudPath = selectionFile.getAbsolutePath();
				// The point cloud file sits next to the selection file, with the extension
				// replaced. For example, "/out/sign.ops" gives "/out/sign.opc".
				int dot = pointcloudPath.lastIndexOf(".");
				pointcloudPath = (dot < 0 ? pointcloudPath : pointcloudPath.substring(0,
						dot)) + ".opc";
				pointcloudFile = new File(pointcloudPath);
			}
			try {
				FileUtils.createOPCfromOPS(pointCloudPath,
						selectionFile.getAbsolutePath(),
						pointcloudFile.getAbsolutePath(), extensionDirectory,
						null);
				pointcloudCreated = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// add point cloud file to list
			if (pointCloudFiles == null) {
				pointCloudFiles = new ArrayList<String>();
			}
			if (pointcloudCreated) {
				pointCloudFiles.add(pointcloudFile.getAbsolutePath());
			}
		}

		// remove selection file if not requested
		if (!writeSelectionFile) {
			if (pointcloudCreated)
				FileUtils.deleteFile(selectionFile.getAbsolutePath());
			return;
		}

		// add selection file to list
		if (selectionFiles == null) {
			selectionFiles = new ArrayList<String>();
		}
		selectionFiles.add(selectionFile.getAbsolutePath());
	}

	/**
	 * Writes the results into the given results directory.
	 */
	private void writeResults() {

		boolean printShapes = detector.params._getShape;
		String extensionDir = detector.params._extensionDirectory;
		boolean writeSelectionFiles = detector.params._getSelection;
		boolean writePointCloudFiles = detector.params._getPointCloud;
		String dataSetFilePath = detector.params._pointcloudPath;
		String resultsDirectoryPath = detector.params._targetDirPath;

		// check results directory exists
		File resultsDirectory = new File(resultsDirectoryPath);
		if (!resultsDirectory.exists()) {
			resultsDirectory.mkdirs();
		}

		// check results are to be written
		if (getNumDetectedTrafficSigns() == 0) {
			return;
		}
		if (detectedSigns == null || detectedSigns.size() == 0) {
			return;
		}

		// write results into OVF file
		String resultsFilePath = detector.params._targetDirPath
				+ "/" + detector.params._resultOVFPath;
		// The areas file name is derived from the results file name. For example, "signs.ovf"
		// gives "signs_areas.ovf".
		String resultsAreasFilePath = resultsFilePath.substring(0,
				resultsFilePath.lastIndexOf(".")) + "_areas.ovf";

		Model areaModel = TrafficSign.getModel(printShapes, true,
				DetectionFeature.MODEL_TYPE_ATTRIBUTES);

		List features = new ArrayList();
		List areaFeatures = new ArrayList();
		for (TrafficSign current : detectedSigns) {
			features.add(current.getFeature(detector.DETECTOR_CRS,
					detector.POINTCLOUD_CRS,
					DetectionFeature.MODEL_TYPE_ATTRIBUTES));
			// Area features are built and written only when shapes are requested. They use a
			// single model shared by all signs.
			if (printShapes) {
				areaFeatures.add(current.getFeatureArea(areaModel,
						detector.DETECTOR_CRS, detector.POINTCLOUD_CRS,
						DetectionFeature.MODEL_TYPE_ATTRIBUTES));
			}
		}

		// print results to files
		FileUtils.printFeatures2(features, extensionDir, resultsFilePath,
				detector.POINTCLOUD_CRS);
		if (printShapes) {
			FileUtils.printFeatures2(areaFeatures, extensionDir,
					resultsAreasFilePath, detector.POINTCLOUD_CRS);
		}

		// merge selection files
		if (writeSelectionFiles && selectionFiles != null
				&& !selectionFiles.isEmpty()) {
			File selectionFile = MultisetWriteAdvanced
					.getProjectMainSelectionFile(resultsDirectory, false);
			try {
				OPCFile.mergeSelectionFiles(dataSetFilePath, selectionFiles,
						selectionFile.getAbsolutePath(),
						detector.getProgressMonitor());
			} catch (Exception e) {
				Message.print(TrafficSignDetector.MODULE,
						"Error: could not merge the selection files: " + e.getMessage());
			}
		}

		// merge point cloud files
		if (writePointCloudFiles && pointCloudFiles != null
				&& !pointCloudFiles.isEmpty()) {
			File pointcloudFile = MultisetWriteAdvanced
					.getProjectMainPointCloudFile(resultsDirectory, false);
			try {
				FileUtils.mergePointCloudFiles(dataSetFilePath,
						pointcloudFile.getAbsolutePath(), pointCloudFiles,
						detector.getProgressMonitor());
			} catch (Exception e) {
				Message.print(TrafficSignDetector.MODULE,
						"Error: could not merge the point cloud files: " + e.getMessage());
			}
		}

		// write candidate traffic signs
		if (candidates != null) {
			String candidatesPath = resultsDirectoryPath + "//"
					+ detector.params._candidates_ovfpath;
			Model candidatesModel = TrafficSignCandidate.getModel();
			// Candidate objects get IDs from 1 in list order. Their centres are transformed from
			// the detector CRS to the point cloud CRS.
			for (int i = 0; i < candidates.size()
					&& !detector.monitorStopOrCancel(); i++) {
				TrafficSignCandidate candidate = candidates.get(i);
				candidatesModel.addObject(SpatialInformationObject.create(i + 1,
						SpatialPoint
								.create(CoordinateModel.CM_3D,
										candidate.getCenter())
								.transformCRS(detector.DETECTOR_CRS,
										detector.POINTCLOUD_CRS),
						AttributeSet.create(candidatesModel.getDefinition()
								.getAttributeSet(0), 0L, candidate.getLegend(),
								true)), true);
			}
			try {
				FileUtils.createOVFFile2(candidatesModel, extensionDir,
						candidatesPath, detector.POINTCLOUD_CRS);
			} catch (Exception e) {
				Message.print(TrafficSignDetector.MODULE,
						"Error: could not write the candidates file: " + e.getMessage());
			}
		}
	}

	/**
	 * Detects a traffic sign at the given coordinate, or, if none is given,
	 * at the test coordinate or at the seed points.
	 * 
	 * @param messageMap
	 *            map receiving the test messages and the created objects
	 * @param source
	 *            the selected coordinate (may be null)
	 * @param crsSource
	 *            the CRS of the given <code>source</code>
	 */
	protected void startSemiAutomatedDetection(Map<String, Object> messageMap,
			Object source, String crsSource) {

		Coord3dDouble selectedCoord = null;
		try {
			// If source is not a Coordinate, or the transform fails, the exception is swallowed
			// and selectedCoord stays null. The method then falls back to the test coordinate or
			// the seed points.
			selectedCoord = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate((Coordinate) source,
					crsSource, detector.DETECTOR_CRS));
		} catch (Exception e) {
		}

		if (selectedCoord == null) {
			String seedPointsPath = detector.params._seedPointsPath;
			Message.print(moduleName,
					"Starting detection of traffic signs from seed points.");

			// get test coordinate
			Coord3dDouble[] coords = getTestCoordinates();
			Coord3dDouble testCoord = null;
			if (coords != null) {
				testCoord = coords[0];
				Message.print(TrafficSignDetector.MODULE,
						"Test coordinate received: " + testCoord.toString());
			} else {
				Message.print(TrafficSignDetector.MODULE,
						"No test coordinates received.");
			}

			// A test coordinate takes precedence over the seed points. When one is given, only
			// that coordinate is scanned, and the method returns.
			if (testCoord != null) {
				List<String> messages = new ArrayList<String>();
				detector.startNewIndeterminateTaskMonitor("Scanning test coordinate");
				scanTestCoordinate(testCoord, null, messages, null);
				for (int index = 0; index < messages.size(); index++) {
					String message = messages.get(index);
					if (index + 1 < messages.size()) {
						message = message + "\n";
					}
					try {
						messageMap.put(TestMessages.MESSAGETYPE + "_" + index,
								message);
					} catch (Exception e) {
					}
				}
				return;
			}

			// scan the seed points
			detector.startNewTaskMonitor("Scanning seed points");
			List<SeedPoint> seedPoints = new ArrayList<SeedPoint>();
			Model seedPointModel = SeedPoint.getSeedPoints(seedPointsPath,
					detector.DETECTOR_CRS, seedPoints);
			if (seedPoints.isEmpty()) {
				Message.print(moduleName, "No seed points received.");
				return;
			}
			Message.print(moduleName, "Number of seed points received: "
					+ seedPoints.size());
			// The seed point model definition is stored here for createMultisetResults, which
			// builds the feature model from it.
			featureModelDefinition = seedPointModel.getDefinition();
			List<TrafficSignSeedPoint> scannedSeedPoints = new ArrayList<TrafficSignSeedPoint>();
			if (candidates == null) {
				candidates = new ArrayList<TrafficSignCandidate>();
			}
			double progress = 1.0 / (1.0 * seedPoints.size());
			for (int i = 0; i < seedPoints.size()
					&& !detector.monitorStopOrCancel(); i++) {
				detector.updateMonitorTo(i * progress, "Scanning " + (i + 1)
						+ "/" + seedPoints.size() + " seed points");
				Message.print(moduleName, "Scanning seed point No " + (i + 1)
						+ " of " + seedPoints.size());
				TrafficSignSeedPoint seedPoint = new TrafficSignSeedPoint(i + 1,
						seedPoints.get(i));
				scannedSeedPoints.add(seedPoint);
				// The list sizes are taken before the scan. A sign or candidate added by the scan
				// is then the last element. A candidate that was merged into an existing one does
				// not grow the list, so that case is reported as not detected.
				int numSigns = detectedSigns.size();
				int numCandidates = candidates.size();
				scanTestCoordinate(seedPoint.getCoordinate(), seedPoint,
						new ArrayList<String>(), null);
				if (detectedSigns.size() > numSigns) {
					Message.print(moduleName, "Traffic sign feature is detected.");
					// The seed point is attached to the sign that was just appended, which is the
					// last element of the list.
					detectedSigns.get(detectedSigns.size() - 1).addSeedPoint(seedPoint);
				} else if (candidates.size() > numCandidates) {
					Message.print(moduleName,
							"Traffic sign feature is detected as candidate.");
					TrafficSignCandidate candidate = candidates.get(candidates.size() - 1);
					// The candidate is removed from the candidates and turned into a not-detected
					// sign. This way each seed point ends up as exactly one detected sign,
					// carrying the candidate's error.
					candidates.remove(candidate);
					TrafficSign sign = new TrafficSign(seedPoint.getCoordinate(),
							candidate, false);
					sign.addSeedPoint(seedPoint);
					sign.setFeatureID(detectedSigns.size() + 1);
					detectedSigns.add(sign);
				} else {
					Message.print(moduleName,
							"Traffic sign feature is not detected.");
					TrafficSign sign = new TrafficSign(seedPoint.getCoordinate(),
							null, false);
					sign.addSeedPoint(seedPoint);
					sign.setFeatureID(detectedSigns.size() + 1);
					detectedSigns.add(sign);
				}
			}
			return;
		}

		// detect the traffic sign at the selected coordinate
		detector.startNewIndeterminateTaskMonitor("Detecting...");
		// The map is passed as createdObjects, so the "limit_point_cloud_selection" flag set
		// during extraction lands in the caller's map.
		scanTestCoordinate(selectedCoord, new TrafficSignSeedPoint(0,
				new SeedPoint()), new ArrayList<String>(), messageMap);
		// The first detected sign is taken as the result of the selected coordinate. Only its
		// shape object is handed back.
		if (detectedSigns != null && !detectedSigns.isEmpty()) {
			TrafficSign sign = detectedSigns.get(0);
			CRSSpatialObject shapeObject = sign.getShapeObject(detector);
			if (shapeObject != null) {
				messageMap.put("shape", shapeObject);
			}
			return;
		}
		if (candidates != null && !candidates.isEmpty()) {
			TrafficSignCandidate candidate = candidates.get(0);
			Message.print(TrafficSignDetector.MODULE,
					"Traffic signs detected as candidate.");
			String[] error = candidate.getError();
			if (error != null) {
				Message.print(TrafficSignDetector.MODULE, "Issue: " + error[0]);
				Message.print(TrafficSignDetector.MODULE,
						"Issue description: " + error[1]);
				Message.print(TrafficSignDetector.MODULE,
						"Resolution advice: " + error[2]);
			}
			addDetectedSign(new TrafficSign(selectedCoord, candidate, false));
			// The candidates list is replaced with an empty one, so the candidate that was
			// consumed here is not reported again as a candidate.
			candidates = new ArrayList<TrafficSignCandidate>();
			return;
		}
		Message.print(TrafficSignDetector.MODULE,
				"Traffic sign could not be detected.");
		addDetectedSign(new TrafficSign(selectedCoord, null, false));
	}

	/**
	 * Adds the detected traffic signs and candidates to the multiset results
	 * and merges the selection and point cloud files.
	 */
	protected void createMultisetResults() {

		boolean writeSelectionFile = detector.params._getSelection;
		boolean writePointCloudFile = detector.params._getPointCloud;
		String resultsFilesDirectoryPath = detector.params._targetDirPath;
		String extensionDirectory = detector.params._extensionDirectory;
		String targetCRS = detector.params._targetCRS;
		boolean withShapes = detector.params._printShape;

		// print processing results
		Message.print(moduleName,
				"Number of detected traffic signs: " + detectedSigns.size());
		Message.print(moduleName,
				"Number of detected candidates: " + candidates.size());

		// Without a target CRS, the results are written in the point cloud CRS.
		if (targetCRS == null) {
			targetCRS = detector.POINTCLOUD_CRS;
		}

		// check results directory exists
		File resultsFilesDirectory = new File(resultsFilesDirectoryPath);
		if (!resultsFilesDirectory.exists()) {
			resultsFilesDirectory.mkdirs();
		}

		// Get the feature model definition for the multiset
		int modelType = 1;
		if (withShapes) {
			modelType = 6;
		}
		ModelDefinition modDef = TrafficSign.getModelDefinition(
				featureModelDefinition, modelType);

		// create project if at least one traffic sign is detected
		if (!detectedSigns.isEmpty()) {
			DetectedProject detectedProject = new DetectedProject(modDef, targetCRS);
			detectedProject.setExtensionDirectory(extensionDirectory);
			detectedProject.setCreateCsvOutput(true);
			for (int i = 0; i < detectedSigns.size()
					&& !detector.monitorCancel(); i++) {
				TrafficSign sign = detectedSigns.get(i);
				sign.setFeatureLegend(detector.DETECTOR_CRS);
				detectedProject.addObject(sign.getSpatialInformationObject(
						modDef, detector.DETECTOR_CRS, targetCRS));
				sign.isDetected();
			}

			// add results to the multiset
			MultisetWriteAdvanced.addResultsToProjectDataSet(
					TrafficSignDetector.FEATURE_TYPE, resultsFilesDirectory,
					false, detectedProject);
		}

		// create candidates traffic signs
		if (!candidates.isEmpty()) {
			Model candidatesModel = TrafficSignCandidate.getModel();
			DetectedProject detectedProject = new DetectedProject(
					candidatesModel.getDefinition(), targetCRS);
			for (int i = 0; i < candidates.size()
					&& !detector.monitorCancel(); i++) {
				TrafficSignCandidate candidate = candidates.get(i);
				detectedProject.addObject(SpatialInformationObject.create(
						i + 1,
						SpatialPoint
								.create(CoordinateModel.CM_3D,
										candidate.getCenter())
								.transformCRS(detector.DETECTOR_CRS,
										detector.POINTCLOUD_CRS),
						AttributeSet.create(candidatesModel.getDefinition()
								.getAttributeSet(0), 0L, candidate.getLegend(),
								true)));
			}

			// add results to the multiset
			MultisetWriteAdvanced.addResultsToProjectDataSet(
					TrafficSignDetector.FEATURE_TYPE, resultsFilesDirectory,
					true, detectedProject);
		}

		// suspend a pending stop request while the files are merged
		ProgressMonitor progressMonitor = detector.getProgressMonitor();
		// A pending stop request is read and cleared so that the merges below, which receive this
		// monitor, run to completion. It is re-raised afterwards so the caller still sees it.
		boolean stopRequest = false;
		if (progressMonitor != null) {
			stopRequest = progressMonitor.shouldStop();
			progressMonitor.resetStop();
		}

		// create selection file for the point cloud by merging several files
		if (writeSelectionFile && selectionFiles != null) {
			String selectionFilePath = MultisetWriteAdvanced
					.getProjectMainSelectionFile(resultsFilesDirectory, false)
					.getAbsolutePath();
			try {
				OPCFile.mergeSelectionFiles(detector.pointCloud.getFileName(),
						selectionFiles, selectionFilePath, progressMonitor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// create point cloud file by merging several point cloud files
		if (writePointCloudFile && pointCloudFiles != null) {
			String pointcloudFilePath = MultisetWriteAdvanced
					.getProjectMainPointCloudFile(resultsFilesDirectory, false)
					.getAbsolutePath();
			try {
				FileUtils.mergePointCloudFiles(
						detector.pointCloud.getFileName(), pointcloudFilePath,
						pointCloudFiles, progressMonitor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// restore the stop request
		if (stopRequest) {
			progressMonitor.requestStop();
		}
	}
}
