/*
 * Estimates the top and bottom heights of boxes from point-cloud elevations and writes the boxes
 * as detected features. createZDistribution reads points tile by tile, transforms them into a
 * target CRS and collects their Z values in a ZDistribution held in a field. The overload taking a
 * selection file also derives an outline area from the points' XY. detectBox then queries that
 * shared distribution for the top and/or bottom Z named by the box option in the detector's
 * params. createMultiSetResults turns a list of boxes into one project data set, and the two
 * pointer loops repeat read-then-detect for each cloud or selection.
 */
package com.torvibex.app.ext.feature_detection.boxes;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Outline2D;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the state shared between createZDistribution and detectBox, which each call overwrites, so
 * one instance handles one box at a time.
 */
public class Detector {
	
	/**
	 * Supplies params, the detector CRS, the point cloud and the progress monitor; every method
	 * dereferences it.
	 */
	private BoxDetector boxDetector;
	/**
	 * Result of the latest createZDistribution call; detectBox, getTopZ and getBottomZ use it
	 * directly, so call them only when hasZDistribution is true.
	 */
	private ZDistribution zDistribution;
	/**
	 * Set only by the overload taking a selection file; the area-based overload leaves it as it
	 * was.
	 */
	private SpatialArea outlineArea;
	
	////////////////////////////////////////////////////////////////////////////////////
	
	public Detector(BoxDetector boxDetector) {
		this.boxDetector = boxDetector;
	}
	
	public Detector(ZDistribution zd, BoxDetector boxDetector) {
		// The next createZDistribution call drops this distribution before building its own.
		this.zDistribution = zd;
		this.boxDetector = boxDetector;
	}
	
	////////////////////////////////////////////////////////////////////////////////////

	protected void createZDistribution(
					String pointCloudFile, 
					SpatialArea area, 
					String targetCrs, 
					boolean createMonitor) throws Exception {
		
		// Check if points can be filtered by classification
		
		Integer[] include = boxDetector.params.classificationInclude;
		Integer[] exclude = boxDetector.params.classificationExclude;
		
		// Classification is tested only when an include or exclude list is given.
		boolean useFilter = include != null || exclude != null;
		
		// A call that builds no distribution leaves none, so no box reuses an earlier one.
		zDistribution = null;
		
		// Get CRS of point cloud
		
		String sourceCrs = DataSetCRS.getResourceCRS(pointCloudFile);

		// Without a source CRS no point can be transformed, so the method returns with
		// zDistribution null.
		if(sourceCrs == null) {
			Message.print(BoxDetector.MODULE, "Failed to get CRS of pointcloud file '" + pointCloudFile + "'");
			return; 
		}
		
		// Open point cloud
		
		PointCloudReaderMR pointCloudReader = OPCReader.openFile(pointCloudFile, false);

		if(pointCloudReader == null) {
			Message.print(BoxDetector.MODULE, "Failed to open pointcloud file '" + pointCloudFile + "'");
			return; 
		}
		
		// Get area bounds

        SPath areaPath = area.getPath();
		
		// The XY bounds of the area pick candidate tiles cheaply; awtArea then tests each point
		// against the exact polygon.
		SpatialBounds areaBounds = new SpatialBounds(); 
		areaPath.addBounds(areaBounds);
        Area awtArea = new Area(areaPath);
		
		// Read points
		
		CloudPointList cloudPointList = new CloudPointList(null);
		
		// Points are tested against the area and sliced in targetCrs, so the area is expected in
		// that CRS.
		CRSTransform crsTrans = new CRSTransform(sourceCrs, targetCrs);
 
		TileIndex[] tileIndexList = pointCloudReader.getTileIndexesBox2D(sourceCrs, targetCrs, areaBounds, 0);
		
		// Get the Z-distribution
		
		area = new SpatialArea(areaPath);
		
		// The center Z of the area seeds the distribution: its min and max start there, and the
		// top and bottom searches start from the slice holding it.
		ZDistribution zDistr = new ZDistribution(area.getBounds().getCenterZ(), boxDetector.params._sliceThickness);
		
		ArrayList<CloudPoint> points;
		
		if(createMonitor)
            boxDetector.startNewTaskMonitor("Getting Z distribution");
		
		// Progress per tile: with 4 tiles the monitor moves to 0, 0.25, 0.5 and 0.75. With no
		// tiles the quotient is infinite, but the loop never runs.
		double tiles = 1.0 / (double) tileIndexList.length;
		
		for(int t=0; t < tileIndexList.length && !boxDetector.monitorStopOrCancel(); t++) {
			
			if(createMonitor)
		        boxDetector.updateMonitorTo(t * tiles);

			TileIndex tileIndex = tileIndexList[t];
			
			// One list is reused for every tile, so it is emptied before each read.
			cloudPointList.getList().clear();
			
			pointCloudReader.readTilePoints(tileIndex, ReadRequest.READ_ALL, cloudPointList);
			
			points = cloudPointList.getList();

			for(CloudPoint point : points) {

				if(useFilter && !PointCloudUtils.usePoint(point, include, exclude))
					continue;

				// Transform the CloudPoint to the local CRS
				
				Coord3dDouble pointCoord3d = crsTrans.transform(point.getCoordinate());
				
                double x = pointCoord3d.getX();
				double y = pointCoord3d.getY();
				
                // Only XY decides containment; Z plays no part in this test.
                if(!awtArea.contains(x, y))
                    continue;
				
				// Add the point's Z to the ZDistribution
				
				double z = pointCoord3d.getZ();
				zDistr.add(z);
			}
		}
		
		// Closed before the cancel check, so a stopped read still releases the file.
		pointCloudReader.close();
		
		// On cancel or early return, zDistribution stays null.
		if(boxDetector.monitorStopOrCancel())
		    return;
		
		if(createMonitor)
		   boxDetector.startNewIndeterminateTaskMonitor("Creating box");

		// Slices are created in the order points arrive, while findTopZ and findBottomZ walk
		// neighbouring indices, so they are sorted lowest first.
		zDistr.orderSlicesByZ(boxDetector);
		
		this.zDistribution = zDistr;
	}

	
	/**
	 * Reads every tile of the cloud, clipped to the selection when given, in DETECTOR_CRS. It
	 * builds the distribution and derives outlineArea from the points' XY. An early return leaves
	 * outlineArea null, and zDistribution too unless it was built.
	 */
	protected void createZDistribution(
			String pointCloudFile, 
			String selectionFile, 
			double maxProgress, 
			String monitorText) throws Exception {

		// A call that builds no distribution or outline leaves none, so no box reuses an earlier one.
		zDistribution = null;
		outlineArea = null;

		// Get CRS of point cloud
		
		String sourceCrs = DataSetCRS.getResourceCRS(pointCloudFile);

		if(sourceCrs == null) {
			Message.print(BoxDetector.MODULE, "Failed to get CRS of pointcloud file '" + pointCloudFile + "'");
			return; 
		}
		
		// Open point cloud
		
		PointCloudReaderMR pointCloudReader = OPCReader.openFile(pointCloudFile, false);

		if(pointCloudReader == null) {
			Message.print(BoxDetector.MODULE, "Failed to open pointcloud file '" + pointCloudFile + "'");
			return; 
		}

		// Clip point cloud to selection
		
		if(selectionFile != null) {
			
			try {
				PointCloudSelectionParameters params = new PointCloudSelectionParameters(selectionFile);
				// The clipped reader replaces the original, so the bounds, tiles and points below
				// come only from the selection.
				pointCloudReader = pointCloudReader.clipToSelection(params);
			}
			
			catch(Exception e) {
				// If the selection can't be read, the unclipped reader is kept and the whole cloud
				// is used.
				e.printStackTrace();
			}
		}
		
		// Get point cloud bounds
		
		SpatialBounds bounds = pointCloudReader.getPointBounds();
		
		// Header bounds are moved into DETECTOR_CRS so the center Z and outline distance match the
		// transformed points.
		bounds = bounds.transformToCRS(sourceCrs, boxDetector.DETECTOR_CRS);
		
		// Always get both top and bottom Z
		
		boxDetector.params._boxOption = ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM;

		// Read points and create Z distribution
		
		CloudPointList cloudPointList = new CloudPointList(null);
		
		CRSTransform crsTrans = new CRSTransform(sourceCrs, boxDetector.DETECTOR_CRS);
 
		// Every tile is read; unlike the area overload, no polygon test drops points.
		TileIndex[] tileIndexList = pointCloudReader.getAllTileIndexes(true);
		
		ZDistribution zd = new ZDistribution(bounds.getCenterZ(), boxDetector.params._sliceThickness);
		
		ArrayList<CloudPoint> points;
		
	    // This call owns maxProgress of the overall monitor: with 1.0 and 5 tiles each tile adds
	    // 0.2, counted before every tile after the first.
	    double tile = (1.0 * maxProgress) / tileIndexList.length;
		
		// Holds the XY of every point read for the outline, so it grows with the cloud.
		ArrayList<Coord2dDouble> pointCloudPoints = new ArrayList<Coord2dDouble>();
		
		// Extent of the transformed points, used only when the header bounds have zero width and
		// length.
		SpatialBounds cloudPointBounds = new SpatialBounds();
		
		for(int t=0; t < tileIndexList.length && !boxDetector.monitorStopOrCancel(); t++) {

			if(t > 0)
		        boxDetector.updateMonitorBy(tile);
			
			TileIndex tileIndex = tileIndexList[t];
			
			cloudPointList.getList().clear();
			
			pointCloudReader.readTilePoints(tileIndex, ReadRequest.READ_ALL, cloudPointList);
			
			points = cloudPointList.getList();
			
			for(CloudPoint point : points) {

				// Transform the CloudPoint to the local CRS
				
				Coord3dDouble pointCoord3d = crsTrans.transform(point.getCoordinate());
				
				// Add the point's Z to the ZDistribution
				
				double z = pointCoord3d.getZ();
				
				zd.add(z);
				
				Coord2dDouble loc = new Coord2dDouble(pointCoord3d.getX(), pointCoord3d.getY());
				
				pointCloudPoints.add(loc);
				
				cloudPointBounds.addCoordinate(pointCoord3d);
			}
		}
		
		pointCloudReader.close();
		
		// A cancel during reading leaves both zDistribution and outlineArea null.
		if(boxDetector.monitorStopOrCancel())
		    return;
		
		// With null text the caller's monitor message stays; the pointer loops pass null to keep
		// their own box count.
		if(monitorText != null)
			boxDetector.startNewIndeterminateTaskMonitor(monitorText);
		
		zd.orderSlicesByZ(boxDetector);
		
		// Ordering also stops on cancel, so this second check keeps a partly ordered distribution
		// from being kept.
		if(boxDetector.monitorStopOrCancel())
		    return;
		
		// From here on, returns leave outlineArea null.
		zDistribution = zd;
		
		// Outline distance is 10% of width (length of diagonal)

		double dist = Math.sqrt(Math.pow(bounds.getSizeX(), 2) + Math.pow(bounds.getSizeY(), 2));
		
		// Can't use a distance of zero
		
		if(dist == 0) {
			
			// A zero header extent falls back to the extent of the points read; if that is also
			// zero or no point was read, no outline is made.
			if(cloudPointBounds.isValid())
				dist = Math.sqrt(Math.pow(cloudPointBounds.getSizeX(), 2) + Math.pow(cloudPointBounds.getSizeY(), 2));
			if(dist == 0)
				return;
		}
		
		// Get the polygon of the point cloud
		
		dist *= 0.1;
		
		// The outline distance is a tenth of the XY diagonal: bounds of 30 by 40 give a diagonal
		// of 50 and a distance of 5.
		SPath outline = Outline2D.getOutline(pointCloudPoints, dist, boxDetector.getProgressMonitor());

		// With no outline zDistribution is kept but outlineArea stays null, so detectBox(false)
		// returns null and the caller adds no box.
		if(outline == null)
			return;
		
		if(!boxDetector.params._getSelectionOutline) {// Not wanting selection outline
			outline = Outline2D.getEnclosingRectangle(outline, boxDetector.getProgressMonitor());
		}
		
		outlineArea = new SpatialArea(outline);
	}
	
	/**
	 * Returns null unless the option is 1 or 3. With slice thickness 0 there are no slices, so the
	 * result is the highest Z added, never below the seeded center Z.
	 */
	protected Double getTopZ() {
		
		if(!Strings.equals(boxDetector.params._boxOption, ParamsDefinition.BOX_OPTION_1_GET_TOP) &&
			!Strings.equals(boxDetector.params._boxOption, ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM)) {
			
			Message.print(BoxDetector.MODULE, "Top Z not analyzed.");
			
			return null; // Not wanting Top Z
		}
		
		double topZ = zDistribution.findTopZ(boxDetector.params._slicePtsMin, boxDetector.params._gapMax); 
		
		Message.print(BoxDetector.MODULE, "Top Z found at: " + topZ);
		
		return topZ;
	}
	
	/**
	 * Counterpart of getTopZ: null unless the option is 2 or 3, and with no slices the lowest Z
	 * added, never above the seeded center Z.
	 */
	protected Double getBottomZ() {
		
		if(!Strings.equals(boxDetector.params._boxOption, ParamsDefinition.BOX_OPTION_2_GET_BOTTOM) &&
			!Strings.equals(boxDetector.params._boxOption, ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM)) {
			
			Message.print(BoxDetector.MODULE, "Bottom Z not analyzed.");
			
			return null; // Not wanting Bottom Z
		}
		
		double bottomZ = zDistribution.findBottomZ(boxDetector.params._slicePtsMin, boxDetector.params._gapMax); 
		
		Message.print(BoxDetector.MODULE, "Bottom Z found at: " + bottomZ);
		
		return bottomZ;
	}
	
	/**
	 * A null area gives null, which the pointer loops use to skip a cloud without an outline.
	 * Options 4 and 5 also trigger a search here, unlike getTopZ and getBottomZ; any other option
	 * leaves both heights null.
	 */
	protected Box detectBox(SpatialArea area, boolean createResults) {
	    if(area == null) 
	        return null;
		
		Double topZ = null;
		Double bottomZ = null;
		
		String option = boxDetector.params._boxOption;

		// Get Top Z
		
		if(Strings.equals(option, ParamsDefinition.BOX_OPTION_1_GET_TOP) ||
				Strings.equals(option, ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM) ||
				Strings.equals(option, ParamsDefinition.BOX_OPTION_4_GET_TOP_COORD)) {
			
			topZ = zDistribution.findTopZ(boxDetector.params._slicePtsMin, boxDetector.params._gapMax); 
			
			Message.print(BoxDetector.MODULE, "Top Z found at: " + topZ);
		}
		
		// Get Lower Z
		
		if(Strings.equals(option, ParamsDefinition.BOX_OPTION_2_GET_BOTTOM) ||
				Strings.equals(option, ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM) ||
				Strings.equals(option, ParamsDefinition.BOX_OPTION_5_GET_BOTTOM_COORD)) {
			
			bottomZ = zDistribution.findBottomZ(boxDetector.params._slicePtsMin, boxDetector.params._gapMax); 
			
			Message.print(BoxDetector.MODULE, "Bottom Z found at: " + bottomZ);
		}
		
		// With createResults true this single box is written at once as its own result set, with
		// feature ID 1.
		Box box = new Box(area, topZ, bottomZ, option);
        
		if(createResults)
		    createMultiSetResults( Arrays.asList(box) );
		
		box.addAttributes(zDistribution);
		
		return box;
	}

	protected Box detectBox(boolean createResults) {
		// Uses the outlineArea left by the last createZDistribution call that took a selection
		// file.
		return detectBox(outlineArea, createResults);
	}

	
	/**
	 * True when the last createZDistribution call built a distribution.
	 */
	protected boolean hasZDistribution() {
		if(zDistribution != null)
			return true;
		return false;
	}
	
	/**
	 * Builds one box per pointer from its whole cloud and writes all boxes as one result set;
	 * returns true even when the list is empty, an entry fails or the run is cancelled.
	 */
	protected boolean detectBoxesFromPointCloudPointers() {
		
		PointCloudPointer[] pointers = boxDetector.params._pointCloudPointers;
		
		if(pointers == null || pointers.length == 0) {
			Message.print(BoxDetector.MODULE, "List of point cloud pointers is null or empty. ");
			return true;
		}
		
		Message.print(BoxDetector.MODULE, "Number of point cloud pointers received: " + pointers.length + ".");
		
		boxDetector.startNewTaskMonitor("Creating box 1 of " + pointers.length);
		
		double maxProgress = 1.0;
		// With 4 pointers each share is 0.25, so box 3 starts at 0.5 and its tiles advance toward
		// 0.75.
		double onePercent = maxProgress / (1.0 * (double) pointers.length);

		// Analyze the point clouds
		
		List<Box> list = new ArrayList<Box>();
		
		for(int i=0; i < pointers.length && !boxDetector.monitorStopOrCancel(); i++) {
		    
			double p = i * onePercent;
			
			boxDetector.updateMonitorTo(p);
			
			String message = "Creating box " + (i+1) + " of " + pointers.length;
			
			if(boxDetector.getProgressMonitor() != null)
				boxDetector.getProgressMonitor().setMessage(message);
			
			// With several pointers createZDistribution gets no text, so the box count message set
			// above stays visible.
			if(pointers.length > 1)
                message = null;
			
			String pointCloudFile = pointers[i].getPointCloudFile();
			
			// The detector CRS comes from the first cloud for which setPointCloudAndLocalCRS
			// succeeds and is then shared by later clouds.
			if(boxDetector.DETECTOR_CRS == null) { // No detector CRS set yet
				
				try {
					boxDetector.setPointCloudAndLocalCRS(pointCloudFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				// A failing cloud is reported and skipped; the remaining pointers still produce
				// boxes.
				createZDistribution(pointCloudFile, null, onePercent, message);
			}
			
			catch(Exception e) {
			    e.printStackTrace();
			    continue;
			}
			
			// On cancel the loop ends and the boxes collected so far are still written below.
			if(boxDetector.monitorStopOrCancel())
			    break;
			
			// Only a cloud that produced a distribution gets a box, tagged with its pointer's
			// attributes.
			if(hasZDistribution()) {
				
                Box box = detectBox(false);
				
				if(box != null) {
				    
				    box.addPointerAttributes(pointers[i].getAttributes());
				    
				    list.add(box);
				}
			}
		}
		
		Message.print(BoxDetector.MODULE, "Number of boxes created: " + list.size() + ".");
		
		// Create the results
		
		createMultiSetResults(list);
		
		return true;
	}

	/**
	 * Clips the detector's single point cloud to each selection file in turn, building one box per
	 * selection.
	 */
	protected boolean detectBoxesFromSelectionPointers() {
		
		PointCloudSelectionPointer[] pointers = boxDetector.params._pointCloudSelectionPointers;
		
		if(pointers == null || pointers.length == 0) {
			Message.print(BoxDetector.MODULE, "List of point cloud selection pointers is null or empty. ");
			return true;
		}
		
		Message.print(BoxDetector.MODULE, "Number of point cloud selection pointers received: " + pointers.length + ".");

		boxDetector.startNewTaskMonitor("Creating boxes");

		double maxProgress = 1.0;
		// Same progress scheme as the point cloud loop: 2 selections give 0.5 each.
		double onePercent = maxProgress / (1.0 * (double) pointers.length);

		// Analyze the point cloud selections
		
		List<Box> boxList = new ArrayList<Box>();
		
		for(int i=0; i < pointers.length && !boxDetector.monitorStopOrCancel(); i++) {
		    
			double p = i * onePercent;
			
			String message = "Creating box " + (i+1) + " of " + pointers.length;
			
			boxDetector.updateMonitorTo(p, message);
			
			String selectionFile = pointers[i].getPointCloudSelectionFile();
			
			try {
				// Null text keeps the message just set by updateMonitorTo.
				createZDistribution(boxDetector.pointCloud.getFileName(), selectionFile, onePercent, null);
			}
			
			catch(Exception e) {
			    e.printStackTrace();
			    continue;
			}

			if(hasZDistribution()) {
				
				Box box = detectBox(false);
				
				if(box != null) {
					
					box.addPointerAttributes(pointers[i].getAttributes());
					
				    boxList.add(box);
				}
			}
		}

		Message.print(BoxDetector.MODULE, "Number of boxes created: " + boxList.size() + ".");

		// Create the results
		
		if(boxDetector.monitorCancel())
			return true;
		
		// Reached unless monitorCancel reports a cancel; the point cloud loop writes without this
		// check.
		createMultiSetResults(boxList);
		
		return true;
	}

	/**
	 * The model definition comes from the first box, so every box is expected to share its option
	 * and type; null or empty input writes nothing.
	 */
	protected void createMultiSetResults(List<Box> boxList) {

		if(boxList == null || boxList.isEmpty())
			return;
		
		String targetFileName = boxDetector.params._targetFileName;
		String targetCrs = boxDetector.params._targetCRS;
		String extDir = boxDetector.params._extensionDir;
		
		String option = boxDetector.params._boxOption;
		
		// The same attribute definition list passed to getModel is handed to every object below.
		ArrayList attDefList = new ArrayList();
		
		String type = DetectionFeature.MODEL_TYPE_ATTRIBUTES;
		
		ModelDefinition modelDefinition = boxList.get(0)
				.getModel(option, type, attDefList)
				.getDefinition();
		
	    // A null or empty target CRS keeps the output in the detector CRS.
	    if(targetCrs == null || targetCrs.isEmpty())
	    	targetCrs = boxDetector.DETECTOR_CRS;
		
		DetectedProject project = new DetectedProject(modelDefinition, targetCrs);

		project.setExtensionDirectory(extDir);

		project.setCreateCsvOutput(false); // Not creating a .csv output file
		
		for (int i=0; i < boxList.size(); i++) {
			
			// IDs follow list order from 1: three boxes get 1, 2 and 3, and each call restarts at
			// 1.
			boxList.get(i).setFeatureID( i+1 ); // Set the feature ID
			
			project.addObject( boxList.get(i).getSpatialInformationObject(
					modelDefinition, 
					type, 
					attDefList, 
					boxDetector.DETECTOR_CRS, 
					targetCrs) );
		}
		
		MultisetWriteSimplified.addResultsToProjectDataSet(BoxDetector.FEATURE_TYPE, targetFileName, project);
	}
}
