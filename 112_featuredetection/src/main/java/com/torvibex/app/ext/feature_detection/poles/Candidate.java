package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that models a pole candidate.
 * 
 */
public class Candidate {
	
	private List<Coord3dDouble> coordinates;
	/**
	 * Bounds are recomputed only by extend and extend0. scan, removeAttachments and trimCandidate
	 * remove points without updating them, so later slicing still spans the Z range that was
	 * stored last.
	 */
	private SpatialBounds bounds;
	private PoleDetector detector;
	
	/**
	 * Builds a Candidate object.
	 * @param coordinates List<Coord3dDouble>
	 */
	public Candidate(List<Coord3dDouble> coordinates, PoleDetector detector){
		// The list is stored by reference, so removals done here also change the caller's list.
		this.coordinates = coordinates;
		this.detector = detector;
		
		// Computing the bounds of the candidate.
		this.bounds = Utils.getBounds(this.coordinates);
	}
	
	
	/**
	 * Scans the candidate until it is a pole or not (pole or pole candidate).
	 * @param boxScope SpatialArea
	 * @param _levelZ double
	 * @param conditions Conditions
	 * @param messages List<String>
	 * @param seedPoint SeedPoint
	 * @return true if it is a pole, false in other case.
	 */
	protected boolean scan(SpatialArea boxScope, double _levelZ, Conditions conditions, List<String> messages, SeedPoint seedPoint) {		
		// Checks run in a fixed order and the first failure rejects. Only a candidate that passes
		// all checks and is not matched by the fence, tree or sign filters is added to the
		// detector.
		double _poleSliceZRange = detector.params._poleSliceZRange;
		boolean segmentedCell;
		if (seedPoint != null) {
			segmentedCell = true;
		} else {
			segmentedCell = false;
		}
		
		// Deleting points outside the box scope (it is used when segmenting files). 
		if (boxScope != null) {
			if (boxScope.hasOverlap(this.bounds)) {
				Coord2dDouble[] corners = new Coord2dDouble[] {new Coord2dDouble(this.bounds.getMinX(), this.bounds.getMinY()),
						new Coord2dDouble(this.bounds.getMinX(), this.bounds.getMaxY()),
						new Coord2dDouble(this.bounds.getMaxX(), this.bounds.getMinY()),
						new Coord2dDouble(this.bounds.getMaxX(), this.bounds.getMaxY())};
				// If all corners overlap the box scope, it is not necessary to delete points.
				boolean allOverlap = true;
				// If all four corners of the 2D bounds lie in the scope, every point does too, so
				// no point needs testing. A cancel leaves allOverlap true, and then nothing is
				// deleted.
				for (int i = 0 ; i < 4; i++) {
					Coord2dDouble co2d = corners[i];
					if (detector.monitorStopOrCancel()) {
						break;
					}
					SpatialBounds spat = SpatialBounds.fromCoordinate(co2d, 0, 0, 0);
					if (!boxScope.hasOverlap(spat)) {
						allOverlap = false;
						break;
					}						
				}
				// If candidate perfectly overlap box scope (CASE A) it is not necessary to delete points.
				// when the box is outside the bounding box for points (CASE B) we must delete some points.
				// CASE A: is ok
				// CASE B: check for each point if it overlaps the scope, if not, it is deleted						
				if (!allOverlap) {
					List<Coord3dDouble> coords2Delete = new ArrayList<Coord3dDouble>();
					for (Coord3dDouble co3d: this.coordinates) {
						if (detector.monitorStopOrCancel()) {
							break;
						}
						SpatialBounds spat = SpatialBounds.fromCoordinate(co3d, 0, 0, 0);
						if (!boxScope.hasBoundingBoxOverlap(spat)) {
							coords2Delete.add(co3d);
						}
					}
					// removeAll deletes every element equal to a listed point, including
					// duplicates.
					this.coordinates.removeAll(coords2Delete);
				}
			} else {
				// If nothing overlaps the box scope, nothing is processed.
				this.coordinates.clear();
			}
		}
		
		// Deleting empty and confusing cells.
		if (this.bounds.isInvalid()) {
			// These bounds come from the constructor, so this tests the original extent, not what
			// is left after the scope filtering above.
			if (messages != null) {
				ErrorMessages.candidateBoundsInvalid(this.coordinates.size(), messages, segmentedCell);
			}
			return false;
		}
		
		boolean valid = conditions.checkCellHeight(this.bounds, messages, segmentedCell);
		if (!valid) {
			// total height of cell is lower than minimum height of a pole.
			return false;
		}
		
		// Computing horizontal slices along Z coordinate.
		// Size of the horizontal slice is specified in the parameter _poleSliceZRange.
		// An empty slice adds a null entry.
		List<Circle> circles = new ArrayList<Circle>();
		// _poleSliceZRange must be positive or this loop never ends. For example, Z from 0 to 1.0
		// with range 0.25 starts slices at 0, 0.25, 0.5 and 0.75.
		for (double minZ = this.bounds.getMinZ(); minZ < this.bounds.getMaxZ(); minZ += _poleSliceZRange) {
			List<Coord3dDouble> slice = Utils.getHorizontalSlice(this.coordinates, minZ, minZ + _poleSliceZRange, detector);
			if (slice.isEmpty()) {
				circles.add(null);
				continue;
			}
			Circle circleSlice = Circle.fitCircle(slice);
			circles.add(circleSlice);
		}
		
		// Finding the best slices in the candidate.
		// Selecting the best slices (i.e. a pole hypothesis): 
		//   1. Connected circles
		//   2. Maximum height circle set.		 
		List<Circle> bestPoleHypothesis = findBestSlices(circles, conditions, messages, segmentedCell);
		if (bestPoleHypothesis == null) {
			//didn't find a best pole hypothesis
			return false;
		}
						
		// Checking if the best slices have enough points.
		valid = conditions.checkMinNumPts(bestPoleHypothesis, messages, segmentedCell);
		if (!valid) {
			//number of points is lower than minimal required to be a pole.
			return false;
		}
				
		// Checking the diameters of the circles fitted to the best slices.
		valid = conditions.checkCirclesDiams(bestPoleHypothesis, messages, segmentedCell);
		if (!valid) {
			return false;
		}
						
		// Checking the width of the best slices.
		valid = conditions.checkPoleWidth(bestPoleHypothesis, messages, segmentedCell);
		if (!valid) {
			return false;
		}
		
		// Checking if consecutive slices are similar in shape.
		valid = conditions.checkMatchSobreposition(bestPoleHypothesis, messages, segmentedCell);
		if (!valid) {
			//Not similar consecutive slices.
			return false;
		}
						
		// Setting the coordinates of the best slices as the current candidate.
		this.coordinates = Utils.getCoordinates(bestPoleHypothesis, detector);
		
		// Checking the neighborhood of the best slices.
		valid = conditions.checkNeighborhood(this, messages, segmentedCell, detector);
		if (!valid) {
			return false;
		}		
		
		// Checking the distance of the candidate to the floor.
		if (detector.params._removeFarFromGround) {
			valid = conditions.checkDistanceFloor(this, _levelZ, messages, segmentedCell);
			if (!valid) {
				return false;
			}
		}
		
		// Checking the pole height after scanning all the range.
		Pole pole = new Pole(this);
		// The pole is built from the best-slice coordinates set above, not from the whole cell.
		pole.calculateWidthAndInclination(detector.params._poleSliceZRange, detector);
		
		valid = conditions.checkPoleHeightAfterScanningRange(pole , messages, segmentedCell);
		if (!valid) {
			//the pole is not tall enough after checking the whole range.
			return false;
		}
		
		//to check if is a fence.
		FenceFilter fence = new FenceFilter(detector);
		// The fence filter always runs; the tree and sign filters run only when their parameters
		// enable them.
		valid = fence.filter(pole, messages, segmentedCell);
		// Filters return true when the pole matches the unwanted shape, which is the opposite
		// sense of the Conditions checks.
		if (valid) {			
			//is a fence
			return false;
		}
		
		//to check if is a tree.
		TreeFilter tree = new TreeFilter(detector);
		if (detector.params._removeTrees) {
			valid = tree.filter(pole, messages, segmentedCell);
			if (valid) {
				//is a tree
				return false;
			}
		}
		
		//to check if is not a traffic sign.
		SignFilter sign = new SignFilter(detector);
		if (detector.params._removeSigns) {
			valid = sign.filter(pole, messages, segmentedCell);
			if (valid) {
				//is a sign
				return false;
			}
		}
		
		
		//until here, for sure, it is a pole.
		if (seedPoint != null) {
			pole.setSeedPointInfo(seedPoint);
		}
		// This is the only place a candidate becomes a detected pole.
		detector.addPole(pole);
		ErrorMessages.featureIsDetected(messages);
		return true;
	}
	
	
	/**
	 * Finds the best circles of a set of circle slices with respect to certain criteria.
	 * Each circle in the list "circles" provided as argument represents a horizontal slice in the candidate.
	 * @param circles List<Circle>
	 * @param conditions Conditions
	 * @param messages List<String>
	 * @param segmentedCell true when the cell is coming from the segmentation.
	 * @return List<Circle>
	 */
	private List<Circle> findBestSlices(List<Circle> circles, Conditions conditions, List<String> messages, boolean segmentedCell) {
		// The gap between circles is measured against the height of all non-null circles together.
		List<Coord3dDouble> candidateCoords = new ArrayList<Coord3dDouble>();
		for (Circle cir: circles) {
			if (cir != null) {
				candidateCoords.addAll(cir.getCoordinates());
			}
		}
		
		double candidateHeight = 0;
		// If the bounds cannot be computed, the height stays 0. Then dif / 0 is Infinity or NaN,
		// both fail the test below, and no two circles are grouped.
		try {
			SpatialBounds bounds = Utils.getBounds(candidateCoords);
			candidateHeight = bounds.getSizeZ();
		} catch(Exception e) {
			// no process, candidate.height will have value 0.			
		}
		
		//Connected Circles.
		List<List<Circle>> groupsOfGroups = new ArrayList<List<Circle>>();
		List<Circle> group = new ArrayList<Circle>();
		
		for (int i = 0; i < circles.size(); i++) {
			if(circles.get(i) == null) {
				continue; //if the circle is null it is ignored
			}
			if (group.isEmpty()) {
				//if empty, put the first element
				group.add(circles.get(i));
			} else {
				double dif = Points3D.distance(new ArrayList<Coord3dDouble>(group.get(group.size() - 1).getCoordinates()),
						new ArrayList<Coord3dDouble>(circles.get(i).getCoordinates()), CoordinateModel.CM_3D);
				// This is a ratio, not 0-100. For example, a gap of 0.3 in a height of 3.0 gives
				// 0.1, which joins the group only if _poleMaxEmptySpacePercent_p is above 0.1.
				double difperc = dif / candidateHeight;
				if (!Double.isNaN(difperc) && difperc < detector.params._poleMaxEmptySpacePercent_p){
					//adding the circle to current group
					group.add(circles.get(i));
				} else {
					//adding current group to the group of groups.
					groupsOfGroups.add(group);					
					// The circle that broke the chain starts the new group.
					group = new ArrayList<Circle>();
					group.add(circles.get(i));
				}
			}
		}
		
		//adding the last element
		if (!group.isEmpty()) {
			//adding the last group to the group of groups.
			groupsOfGroups.add(group);			
			group = new ArrayList<Circle>();
		}
		
		if (groupsOfGroups.isEmpty()) {
			if (messages != null) {
				ErrorMessages.zeroCandidatesToBestPole(detector.params._poleMinZRange, detector.params._poleMaxEmptySpacePercent_p, messages, segmentedCell);
			}
			return null;
		}
		
		//groups of groups must have at least the pole min height (candidates to the best pole).
		List<List<Circle>> toDelete = new ArrayList<List<Circle>>();
		for (List<Circle> el: groupsOfGroups) {
			List<Coord3dDouble> lCoord = new ArrayList<Coord3dDouble>();
			for (Circle cir: el) {
				lCoord.addAll(cir.getCoordinates());
			}
			// Groups shorter than the minimum pole height are dropped before the tallest is
			// chosen.
			boolean validHeight = conditions.checkPoleHeight(lCoord, messages, segmentedCell);
			if (!validHeight) {
				toDelete.add(el);
			}			
		}
		groupsOfGroups.removeAll(toDelete);
		
		if (groupsOfGroups.isEmpty() && messages != null) {
			ErrorMessages.zeroCandidatesToBestPole(detector.params._poleMinZRange, detector.params._poleMaxEmptySpacePercent_p, messages, segmentedCell);
		}
		
		if (groupsOfGroups.isEmpty()) {
			//without candidates to the best pole.
			return null;
		} else if (groupsOfGroups.size() == 1) {
			//returning the only candidate.
			return groupsOfGroups.get(0);
		}
		
		List<Circle> bestGroup = null;
		double heighestZRange = 0;
		for (List<Circle> el: groupsOfGroups) {
			List<Coord3dDouble> lcoord = new ArrayList<Coord3dDouble>();
			for (Circle cir: el) {
				lcoord.addAll(cir.getCoordinates());
			}
			SpatialBounds bounds = Utils.getBounds(lcoord);
			//maximum height circles.
			if (bestGroup == null || bounds.getSizeZ() > heighestZRange) {
				heighestZRange = bounds.getSizeZ();
				bestGroup = el; //best pole candidate.				
			}
		}
		
		return bestGroup; //best pole candidate.
	}


	/**
	 * Gets the coordinates for this candidate.
	 * @return List<Coord3dDouble>
	 */
	protected List<Coord3dDouble> getCoordinates() {
		return this.coordinates;
	}
	
	
	/**
	 * Approximates the diameter of the candidate.
	 * @return double
	 */
	protected double getMaxDiam() {
		// A copy is passed, so the candidate's own list is not handed to getDiam.
		List<Coord3dDouble> lCoord = new ArrayList<Coord3dDouble>(this.coordinates);		
		OLine2D oline2d = Utils.getDiam(lCoord, detector);
		return oline2d.getLength();
	}
	
	
	/**
	 * Extends a candidate using other neighboring candidate coordinate points.
	 * @param auxCandidatePoints List<Coord3dDouble>
	 * @param distance double
	 */
	protected void extend0(List<Coord3dDouble> auxCandidatePoints, double distance, PoleDetector detector) {
		
		double _poleSliceZRange = this.detector.params._poleSliceZRange;
		
		List<Coord3dDouble> cands = new ArrayList<Coord3dDouble>();
		
		// scanning from the lower limit to the upper limit with step "_poleSliceZRange".
		for (double z = this.bounds.getMinZ(); (z < this.bounds.getMaxZ()) && !detector.monitorStopOrCancel(); z += _poleSliceZRange) {
			List<Coord3dDouble> slice = Utils.getHorizontalSlice(this.coordinates, z, z + _poleSliceZRange, this.detector);			
			List<Coord3dDouble> sliceAux = Utils.getHorizontalSlice(auxCandidatePoints, z, z + _poleSliceZRange, this.detector);
			if (slice.isEmpty() && sliceAux.isEmpty()) {
				continue;
			}
			// computing bounds of the slice.
			SpatialBounds limits = Utils.getBounds(slice);			
			// extending slice 
			boolean bSlice = true;
			// Region growing: each round takes the aux points that lie within distance of any
			// slice point, until a round adds none.
			while (!auxCandidatePoints.isEmpty() && bSlice && !detector.monitorStopOrCancel()) {
				// The margin grows by distance on every round. It is only a prefilter; the
				// distance test below decides.
				limits.extendMargin(distance, false);
				// getting points in the auxCandidate list that match extended slice.
				List<Coord3dDouble> auxCandMatch = Utils.getPointsBounds(auxCandidatePoints, limits, detector);
				// finding possible points to extend slice.
				List<Coord3dDouble> toExtend = new ArrayList<Coord3dDouble>();
				for (Coord3dDouble c: auxCandMatch) {
					for (Coord3dDouble e: slice) {
						double d = CoordinateUtils.distance3D(e, c);
						if (d <= distance) {
							toExtend.add(c);
							break;
						}
					}
				}
				if (toExtend.isEmpty()) {
					bSlice = false;
				} else {
					// This removes points from the caller's list, so a point taken by one slice is
					// not offered to later slices or to later callers.
					auxCandidatePoints.removeAll(toExtend);
					slice.addAll(toExtend);
				}
			}
			cands.addAll(slice);
		}
		// If no slice collected any point, the candidate keeps its previous coordinates and
		// bounds.
		if (!cands.isEmpty()) {
			this.coordinates = new ArrayList<Coord3dDouble>(cands);
			this.bounds = Utils.getBounds(this.coordinates);
		}
	}
	
	
	/**
	 * Extends a candidate using other neighboring candidate coordinate points.
	 * @param auxCandidatePoints List<Coord3dDouble>
	 * @param distance double
	 */
	protected void extend(List<Coord3dDouble> auxCandidatePoints, double distance) {
		
		double _poleSliceZRange = this.detector.params._poleSliceZRange;
		
		List<Coord3dDouble> cands = new ArrayList<Coord3dDouble>();
		
		// scanning from the lower limit to the upper limit with step "_poleSliceZRange".
		for (double z = this.bounds.getMinZ(); (z < this.bounds.getMaxZ()) && !detector.monitorStopOrCancel(); z += _poleSliceZRange) {
			List<Coord3dDouble> slice = Utils.getHorizontalSlice(this.coordinates, z, z + _poleSliceZRange, detector);			
			List<Coord3dDouble> sliceAux = Utils.getHorizontalSlice(auxCandidatePoints, z, z + _poleSliceZRange, detector);
			if (slice.isEmpty() && sliceAux.isEmpty()) {
				continue;
			}
			// computing bounds of the slice.
			SpatialBounds limits = Utils.getBounds(slice);
			boolean bSlice = true;
			while (!auxCandidatePoints.isEmpty() && bSlice && !detector.monitorStopOrCancel()) {
				limits.extendMargin(distance, false);
				List<Coord3dDouble> toExtend = new ArrayList<Coord3dDouble>();
				List<Coord3dDouble> outExtension = new ArrayList<Coord3dDouble>();
				for (Coord3dDouble c: auxCandidatePoints) {
					if (detector.monitorStopOrCancel()) {
						break;
					}
					if (limits.contains3D(c)) {
						boolean found = false;
						for (Coord3dDouble e: slice) {
							double d = CoordinateUtils.distance3D(c, e);
							if (d <= distance) {
								toExtend.add(c);
								found = true;
								break;
							}
						}
						if (!found) {
							outExtension.add(c);
						}
					} else {
						outExtension.add(c);
					}
				}
				if (toExtend.isEmpty()) {
					bSlice = false;
				} else {
					// Only the local reference is replaced, so the caller's list is left
					// unchanged. Within this call, points already taken are still withheld from
					// later slices.
					auxCandidatePoints = new ArrayList<Coord3dDouble>(outExtension);
					slice.addAll(toExtend);
				}
			}
			cands.addAll(slice);
		}		
		if (!cands.isEmpty()) {
			this.coordinates = new ArrayList<Coord3dDouble>(cands);
			this.bounds = Utils.getBounds(this.coordinates);
		}
	}
	
	
	/**
	 * Removes the attachments of a candidate.
	 */
	protected void removeAttachments() {
		
		if (this.bounds.isInvalid()) {
			return;
		}
		
		double _poleSliceZRange = detector.params._poleSliceZRange;
		// The step is range * (1 - overlap). For example, range 0.5 and overlap 0.5 give a step of
		// 0.25, so most points fall in two slices. An overlap of 1 or more gives a step of 0 or
		// less, and the loop never ends.
		double _poleSliceOverlap_perc = 1.0 - detector.params._poleSliceOverlap_p;
		
		int numAngles = 0;
		double incline = 0;
		List<Double> diams = new ArrayList<Double>();
		List<Integer> numPosList = new ArrayList<Integer>();
		List<Mask> maskList = new ArrayList<Mask>();
		List<Coord2dDouble> centers2D = new ArrayList<Coord2dDouble>();
				
		Mask mask = null;
		
		int totalSlices = 0;
		int totalWrongD = 0;
		
		// Scanning from the lower limit to the upper limit with overlapping slices.
		for (double z = this.bounds.getMinZ(); (z < this.bounds.getMaxZ()) && !detector.monitorStopOrCancel() && !detector.monitorStopOrCancel(); z += _poleSliceZRange * _poleSliceOverlap_perc) {
			List<Coord3dDouble> slice = Utils.getHorizontalSlice(this.coordinates, z, z + _poleSliceZRange, detector);
			
			if (slice.isEmpty()) {
				continue;
			}
			totalSlices++;
			if (mask != null) {
				// matching the mask of the previous slice against this slice.
				double per = mask.getMatchPercentage(slice, detector);
				if (!Double.isNaN(per)) {
					//sum to percentages
					incline += per;
					numAngles++;
				}				
			}
			
			mask = Mask.createMask(slice, detector.params._maskCellSize, detector);
			numPosList.add(mask.getNumPositives());
			
			OLine2D diam = Utils.getDiam(new ArrayList<Coord3dDouble>(slice), detector);
			
			if (diam == null) {
				continue;
			}
								
			if (diam.getLength() >= detector.params._poleMaxDiam) {
				totalWrongD++;
				continue;
			}							
			
			diams.add(diam.getLength());
			List<Coord3dDouble> listSlice = new ArrayList<Coord3dDouble>(slice);
			Coord2dDouble center2D = Utils.getCenterAverage2D(listSlice, detector);
			centers2D.add(center2D);
		}
		
		maskList.add(mask);
		
		// With no matched slices this is 0/0 = NaN. The comparison below is then false, so the
		// method goes on.
		double avgInclination = incline / (1.0 * numAngles);		
		// Below an average match of 0.80 the slices are not consistent enough, and no point is
		// removed.
		if (avgInclination < 0.80) {
			return;
		}
		
		// For example, 5 oversized slices out of 10 give 0.5, and nothing is removed.
		double ratTot = 1.0 * totalWrongD / (1.0 * totalSlices);
		if (ratTot >= 0.5) {
			return;
		}		
			
		double[] dia = new double[diams.size()];
		for (int i = 0; i < diams.size(); i++) {
			dia[i] = diams.get(i); 
		}
		
		Coord2dDouble centerAvg = Utils.getCenterAverage2D(new ArrayList<Coord2dDouble>(centers2D), detector);

		if (centerAvg == null) {
			return;
		}
		
		double avgDiams = Statistics.getAverage(dia);
				
		List<Coord3dDouble> wrongPoints = new ArrayList<Coord3dDouble>();
		for (double z = this.bounds.getMinZ(); (z < this.bounds.getMaxZ()) && !detector.monitorStopOrCancel(); z += _poleSliceZRange * _poleSliceOverlap_perc) {
			List<Coord3dDouble> slice = Utils.getHorizontalSlice(this.coordinates, z, z + _poleSliceZRange, this.detector);
			if (slice == null || slice.isEmpty()) {
				continue;
			}			
			List<Coord3dDouble> lastToRemove = new ArrayList<Coord3dDouble>();
			
			for (Coord3dDouble sc: slice) {
				if (detector.monitorStopOrCancel()) {
					break;
				}
				double d2D = CoordinateUtils.distance2D(sc, centerAvg);
				// The distance is compared with the average diameter, not the radius. With an
				// average of 0.3, a point 0.35 from the center is removed and one 0.25 away is
				// kept.
				if (d2D > avgDiams) {					
					lastToRemove.add(sc);
				}
			}
			List<Coord3dDouble> aux = new ArrayList<Coord3dDouble>(lastToRemove);
			wrongPoints.addAll(aux);
			this.coordinates.removeAll(lastToRemove);
		}		
	}


	/**
	 * Gets a coordinate closest to the ground (minor Z).
	 * @return Coord3dDouble
	 */
	protected Coord3dDouble getBottomPoint() {
		if (this.coordinates == null || this.coordinates.isEmpty()) {
			return null;
		}
		Coord3dDouble botCoord = null;
		for (Coord3dDouble c: this.coordinates) {
			if (detector.monitorStopOrCancel()) {
				break;
			}
			// With <=, the last point among equal lowest Z values is returned. A cancel returns
			// the lowest point found so far.
			if (botCoord == null || (c.getZ() <= botCoord.getZ())) {
				botCoord = c;
			}
		}
		return botCoord;
	}

	
	/**
	 * Trims a pole according minimal and maximal height.
	 * @param minHeight double
	 * @param maxHeight double
	 */
	protected void trimCandidate(double minHeight, double maxHeight) {
		if (this.coordinates == null || this.coordinates.isEmpty()) {
			return;
		}
		List<Coord3dDouble> remove = new ArrayList<Coord3dDouble>();
		for (Coord3dDouble c: this.coordinates) {
			if (detector.monitorStopOrCancel()) {
				break;
			}
			// Both limits are inclusive absolute Z values. Bounds are not updated afterwards.
			if (c.getZ() < minHeight || c.getZ() > maxHeight) {
				remove.add(c);
			}
		}
		this.coordinates.removeAll(remove);
	}	
	

}
