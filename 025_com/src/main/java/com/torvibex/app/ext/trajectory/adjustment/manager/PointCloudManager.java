package com.torvibex.app.ext.trajectory.adjustment.manager;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.model.PointCloudSegment;
import com.torvibex.app.ext.trajectory.adjustment.model.UnprocessedSegment;
import com.torvibex.app.ext.trajectory.adjustment.part.PositionRange;
import com.torvibex.app.ext.trajectory.adjustment.part.TimeRange;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * Handling the point clouds of the original and processed segments.
 */
public class PointCloudManager {
	
	private ControlCenterAdjustment controlCenter;
	
	/**
	 * The point cloud segment of the original segment.
	 */
	private PointCloudSegment originalSegment;
	
	
	/**
	 * List of the point cloud segments of the processed segments.
	 */
	private ArrayList<PointCloudSegment> adjustedSegments;
	
	/**
	 * This class handles the point cloud segments of the original and the
	 * processed segments.
	 */
	public PointCloudManager(ControlCenterAdjustment controlCenter) {
		this.controlCenter = controlCenter;
		adjustedSegments = new ArrayList<PointCloudSegment>();
		
	}
	
	/**
	 * Create the point cloud segment of the original segment. For this the
	 * pathname of the opc file must be specified. If there is already a point
	 * cloud segment available, this segment is returned. The existing segment
	 * must be deleted if a new segment is to be created.
	 */
	public PointCloudSegment createOriginalPointCloudSegment(String pathnameOpcFile) {
		try {
			// The cached segment is returned even if a different pathname is passed; call
			// closeOriginalPointCloudSegment first to load another one.
			if (originalSegment != null) {
				return originalSegment;
			}
			if (pathnameOpcFile == null) {
				return null;
			}
			PointCloudSegment segment = new PointCloudSegment(pathnameOpcFile, null, false, null, null);
			// The field is assigned only after the time range is computed, so a failed attempt
			// leaves no segment behind.
			segment.calculatedTimeRange();
			originalSegment = segment;
		} catch (Exception e) {
			Message.printError("PointCloudManager",
	                e, 
	                "Error while create original point cloud segment");
			return null;
		}
		return originalSegment;
	}
	
	/**
	 * Get the original point cloud segment.
	 */
	public PointCloudSegment getOriginalPointCloudSegment() {
		return originalSegment;
	}
	
	
	/**
	 * This closes the point cloud segment of the original
	 * segment.
	 */
	public void closeOriginalPointCloudSegment() {
		if (originalSegment != null) {
			// Only the reference is dropped; nothing else is done with the segment.
			originalSegment = null;
		}
	}
	
	/**
	 * Get the point cloud reader of the original point cloud segment.
	 */
	public PointCloudReaderMR getOriginalPointCloudReader() throws Exception {
		if (originalSegment != null) {
			return originalSegment.getPointCloudReader();
		}
		return null;
	}
	
	/**
	 * This method creates point cloud segments of all already processed
	 * segments.
	 */
	public void createAdjustedPointCloudSegments() {
		try {
			// The list is replaced first, so an early return leaves it empty. After an exception
			// it holds only the segments added before the failure.
			adjustedSegments = new ArrayList<PointCloudSegment>();
			Project project = controlCenter.getMoMaRun();
			if (project == null) {
				// no open run-folder
				return;
			}
			File fileAdjustment = 
					TrajectoryDataType.getTrajectoryAdjustmentDirectory
				        (project.getProjectFile());
			if (fileAdjustment == null) {
				// the 'adjustment'-folder could not be determined
				return;
			}
			// listFiles returns null if the folder cannot be listed. The loop then throws and the
			// catch below logs it.
			File[] segments = fileAdjustment.listFiles();
			for (int i = 0; i < segments.length; i++) {
				File segment = segments[i];
				boolean directory = segment.isDirectory();
				if (!directory) {
					continue;
				}
				// Checking the name of the segment folder.
				String name = segment.getName();
				if (!TrajectoryDataType.checkNameSegment(name)) {
					continue;
				}
				// check if the folder with the processed point cloud
				// exists.
				File pointCloudAdjustment = 
	    				   TrajectoryDataType.getSegmentAdjustedDirectory(segment);
				if (!pointCloudAdjustment.exists()) {
					continue;
				}
				File fileOmmta = TrajectoryDataType.getOMMTAFile(segment);
		    	String subType = SettingsManager.getSubType(fileOmmta);
		    	String pathnameSegment = 
		    			TrajectoryDataType.getNumberOfTheSegmentDirectory(segment);
		    	// getSubType gives "Selected" when no SubType is set, so such segments are skipped
		    	// here. Selected and Missing segments are collected by getUnprocessedSegments
		    	// instead.
		    	if (subType.equals("Selected") || subType.equals("Missing")) {
		    		continue;
		    	}
		    	// All prerequisites are fulfilled, we create a point
		    	// cloud segment of the processed segment from its opc-file.
		    	File fileOpc = 
		    			TrajectoryDataType.getAdjustedOPCFile(pointCloudAdjustment);
		    	// The segment keeps its ommta-file, which getAdjustedPointCloudSegment and
		    	// hasAdjustedPointCloudSegment later match against.
		    	PointCloudSegment phs  = new PointCloudSegment(fileOpc.getPath(),
	                    							           subType,
	                    							           false,
	                    							           fileOmmta,
	                    							           pathnameSegment);
		    	phs.calculatedTimeRange();
		    	adjustedSegments.add(phs);
			}	
		} catch (Exception e) {
			Message.printError("PointCloudManager",
	                e, 
	                "Error while create adjusted point cloud segments.");
		}
	}
	
	/**
	 * Get the point cloud segment of a processed segment. For this the
	 * ommta-file must be specified. If there is no point cloud segment
	 * for the specified process segment then 'null' is returned.
	 */
	public PointCloudSegment getAdjustedPointCloudSegment(File ommtaFile) {
		// Matching is by exact path string, so the same file given by a differently written path
		// is not found. ommtaFile must not be null.
		String path = ommtaFile.getPath();	
		for (int i = 0; i < adjustedSegments.size(); i++) {
			PointCloudSegment phs = adjustedSegments.get(i);
			File fileOmmtaPhs = phs.getOmmtaFileSegment();
			String pathnameOmmtaFile = fileOmmtaPhs.getPath();
			if (pathnameOmmtaFile.equals(path)) {
				return phs;
			}
		}
		return null;
	}
	
	/**
	 * Recalculates the time range of all point cloud segments of processed
	 * segments.
	 */
	public void clearAdjustedPointCloudSegments() {
		// Despite the name, the list is kept and only the time ranges are recomputed. An exception
		// stops the loop, leaving later segments untouched.
		try {
			for (int i = 0; i < adjustedSegments.size(); i++) {
				PointCloudSegment phs = adjustedSegments.get(i);
				phs.calculatedTimeRange();
			}
		} catch (Exception e) {
			Message.printError("PointCloudManager",
	                e, 
	                "Error while clear adjusted point cloud segments.");
		}
	}
	
	/**
	 * This checks whether a point cloud segment already exists for a processed
	 * segment.
	**/
	public boolean hasAdjustedPointCloudSegment(TrajectoryDataType trajectoryDataType) throws Exception {
		if (trajectoryDataType == null) {
			return false;
		}
		for (int i = 0; i < adjustedSegments.size(); i++) {
			PointCloudSegment phs = adjustedSegments.get(i);
			// Compared through the data type's own check, not by path string as in
			// getAdjustedPointCloudSegment.
			boolean flag = trajectoryDataType.sameOmmtaFile(phs.getOmmtaFileSegment());
			if (flag) {
				// there is already a point cloud segment for this
				// processed segment
				return true;
			}
		}
		// for this processed segment there is no point cloud segment available.
		return false;
	}
	
	/**
	 * Get all the point cloud segments.
	 */
	public ArrayList<PointCloudSegment> getAdjustedPointCloudSegments() {
		// This is the live list. createAdjustedPointCloudSegments replaces it, so a reference held
		// by a caller keeps the old contents.
		return adjustedSegments;
	}
	
	
	/**
	 * This determines all segments with the sub type 'Selected' or 'Missing'.
	 * These segments are referred to as unprocessed segments.
	 */
	public ArrayList<UnprocessedSegment> getUnprocessedSegments() {
		ArrayList<UnprocessedSegment> unprocessedSegments = 
				new ArrayList<UnprocessedSegment>();
		try {
			Project project = controlCenter.getMoMaRun();
			if (project == null) {
				// no open run-folder
				return unprocessedSegments;
			}
			File fileAdjustment = 
					TrajectoryDataType.getTrajectoryAdjustmentDirectory
				        (project.getProjectFile());
			if (fileAdjustment == null) {
				// the 'adjustment'-folder could not be determined
				return unprocessedSegments;
			}
			File[] segments = fileAdjustment.listFiles();
			for (int i = 0; i < segments.length; i++) {
				File segment = segments[i];
				boolean directory = segment.isDirectory();
				if (!directory) {
					continue;
				}
				// Checking the name of the segment folder.
				String name = segment.getName();
				if (!TrajectoryDataType.checkNameSegment(name)) {
					continue;
				}
				// check if the folder with the processed point cloud
				// exists.
				File pointCloudAdjustment = 
	    				   TrajectoryDataType.getSegmentAdjustedDirectory(segment);
				// Unprocessed segments also need the adjusted folder to exist, or they are not
				// listed.
				if (!pointCloudAdjustment.exists()) {
					continue;
				}
				File fileOmmta = TrajectoryDataType.getOMMTAFile(segment);
		    	String subType = SettingsManager.getSubType(fileOmmta);
		    	if (!subType.equals("Selected") && !subType.equals("Missing")) {
		    		// only unprocessed segments are collected
		    		continue;
		    	}		
		    	String pathnameSegment = 
		    			TrajectoryDataType.getNumberOfTheSegmentDirectory(segment);
		    	// check whether the trajectory folder of the segment exists.
		    	File segmentSource = 
		    			   TrajectoryDataType.getSegmentTrajectoryDirectory(segment);
		    	if (!segmentSource.exists()) {
		    		continue;
		    	}
		    	double[] timeRange = TimeRange.getTimeRange(segmentSource);
		    	// Segments without a readable time range are left out entirely.
		    	if (timeRange == null) {
		    		// no time range available
		    		continue;
		    	}
		    	CRSCoordinate[] positionRange = PositionRange.getPositionRange(segmentSource);
		    	
		    	// Here is the special case, the Trajectory DataType of the
		    	// segment is open!
		    	boolean open = controlCenter.sameOmmtaFile(fileOmmta);
		    	boolean missing = subType.equals("Missing");
		    	UnprocessedSegment unprocessedSegment = 
		    			new UnprocessedSegment(fileOmmta,
	                    						open, 
	                    						missing,
	                    						pathnameSegment,
	                    						timeRange,
	                    						positionRange);
		    	unprocessedSegments.add(unprocessedSegment);			
			}	
		} catch (Exception e) {
			Message.printError("PointCloudManager",
	                e, 
	                "Error while get unprocessed segments.");
		}
		// After an exception this holds only the segments collected before it.
		return unprocessedSegments;
	}
	
}
