package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A <code>RuttingCluster</code> is a set of grid cells, which represents
 * a rutting with a suite of measures (points and angles).
 */
public class RuttingCluster 
{
	/**
	 * The set of grid cells (equidistant points describing the rutting).
	 */
	private List<GridMap.GridCell> cells;
	
	/**
	 * The spatial bounds of the rutting cluster.
	 */
	private SpatialBounds bounds;

	/**
	 * The cell with the maximum value angle.
	 */
	private GridMap.GridCell maxAngleCell;
	private int featureID;
	
	private double minAngle;
	private double maxAngle;
	private double gridCellSize;
	private int cellCount;
	private double area;
	

	/*******************************************************************************************
	 * Constructor.
	 *
	 * @param cells  A set of grid cells.
	 */	
	public RuttingCluster(List<GridMap.GridCell> cells)
	{
		// The list is kept, not copied, so addCell and addCluster also grow the caller's list.
		// Both caches are filled here because addCell, isClusterPoint, overlaps and
		// getRepresentation read the fields directly. The list must hold at least one cell before
		// getRepresentation, addCell or getSpatialInformationObject is used, since maxAngleCell
		// stays null for an empty list.
		this.cells = cells;
		getBounds();
		getMaxAngleCell();
	}
	
	
	/*******************************************************************************************
	 * Return the spatial bounds of the cluster.
	 *
	 * @return The spatial bounds of the rutting cluster.
	 */
	protected SpatialBounds getBounds()
	{
		// Computed once from the cell footprints, using x and y only. Later growth goes through addCell,
		// which extends the bounds in place.
		if (bounds == null)
		{
			bounds = new SpatialBounds();
			for (GridMap.GridCell cell : cells)
			{
				bounds.add(cell.getBounds());
			}
		}
		return bounds;
	}

	
	/*******************************************************************************************
	 * Add a grid cell to the cluster.
	 *
	 * @param cell  The cell to be added.
	 */
	protected void addCell(GridMap.GridCell cell)
	{
		cells.add(cell);
		// This keeps the cached bounds and max-angle cell in step with the list without
		// rescanning. With strict greater-than, the earlier cell wins a tie.
		bounds.add(cell.getBounds());
		if (cell.getAngle() > maxAngleCell.getAngle())
		{
			maxAngleCell = cell;
		}
	}
	
	
	/*******************************************************************************************
	 * Add a cluster to this cluster.
	 *
	 * @param cluster  The cluster to be added.
	 */
	protected void addCluster(RuttingCluster cluster)
	{
		// The merged cluster's list is only read. Each cell passes through addCell so that bounds
		// and maxAngleCell stay current.
		for (GridMap.GridCell cell : cluster.cells)
		{
			addCell(cell);
		}
	}
	
	
	/*******************************************************************************************
	 * Return the cell with the maximum value angle.
	 *
	 * @return The cell with the maximum value angle.
	 */
	protected GridMap.GridCell getMaxAngleCell()
	{
		// The scan runs only while no cell is cached. On equal angles the first cell in list order
		// is kept.
		if (maxAngleCell == null)
		{
			maxAngleCell = null;
			for (GridMap.GridCell cell : cells)
			{
				if (maxAngleCell == null || cell.getAngle() > maxAngleCell.getAngle())
				{
					maxAngleCell = cell;
				}
			}
		}
		return maxAngleCell;
	}
	
	
	/*******************************************************************************************
	 * Return the representative point of the cluster: the 3D coordinate of the cell
	 * with the maximum value angle.
	 *
	 * @return  The representative point of the cluster.
	 */	
	protected Coord3dDouble getRepresentation()
	{
		return maxAngleCell.getCoordinate3D();
	}

	
	/*******************************************************************************************
	 * Return the grid cells.
	 *
	 * @return  The grid cells.
	 */	
	protected List<GridMap.GridCell> getCells()
	{
		return cells;
	}
	
	
	/*******************************************************************************************
	 * Return the model.
	 *
	 * @return  The model.
	 */	
	protected static Model getModel(String object)
	{
		AttributeSetDefinition aSet;
		DetectionAttributes.getAttributeSetDefinition();
		// The non-detector attribute set lists its attributes in the same order as the values of
		// getModelLegend and the entries of getAttributeDefinitionList. All three must be changed
		// together.
		if (DetectionFeature.modelTypeDetector(object)) aSet = DetectionAttributes.getAttributeSetDefinition();
		else {
			aSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
			aSet.add(FeatureAttributes.ID_ATTRIBUTE);
			aSet.add(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE);
			aSet.add(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE);
			aSet.add(FeatureAttributes.PIXEL_SIZE_ATTRIBUTE);
			aSet.add(FeatureAttributes.AREA_PIXELS_COUNT_ATTRIBUTE);
			aSet.add(FeatureAttributes.AREA_ATTRIBUTE);
		}
		return Model.create(ModelDefinition.create(1L, "Model",
				CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[] {aSet}));
	}
	
	/*******************************************************************************************
	 * Return the model legend of one model.
	 */
	public Object[] getModelLegend()
	{
		// These values stay zero until setFeatureID and setFeatureLegend have been called.
		return new Object[] {featureID, minAngle, maxAngle, gridCellSize, cellCount, area };
	}
	
	/*******************************************************************************************
	 * Add the representative point of the cluster to the list of points.
	 */
	protected void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> obj3d, 
			ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
		// Only the point list is filled. The other lists are left as given.
		points.add(new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {getRepresentation()}));
	}

	
	/*******************************************************************************************
	 * Set the feature ID of the cluster.
	 *
	 * @param featureID An integer ID, for a specific detection.
	 */
	protected void setFeatureID(int featureID)
	{
		this.featureID = featureID;
	}
	
	
	/*******************************************************************************************
	 * Return the feature ID of the cluster
	 *
	 * @return featureID  The feature ID, set for a specific detection.
	 */
	protected int getFeatureID()
	{
		return featureID;
	}
	
	/*******************************************************************************************
	 * Set the feature legend of the cluster.
	 *
	 * @param cellSize Pixel cell size of the image.
	 * @param targetCRS The CRS used for the unit conversion.
	 */
	protected void setFeatureLegend(double cellSize, String targetCRS) 
	{
		Double angle = null; 
		for (GridMap.GridCell c : this.cells) {
			// Null cells take no part in the angle range. If every cell is null, both angles are
			// 0.
			if (c.isNull()) continue;
			if (angle == null || c.getAngle() < angle)  angle = c.getAngle();
		}
		minAngle = angle == null ? 0 : angle;
		angle = null;
		for (GridMap.GridCell c : this.cells) {
			if (c.isNull()) continue;
			if (angle == null || c.getAngle() > angle)  angle = c.getAngle();
		}
		maxAngle = angle == null ? 0 : angle;
		gridCellSize = UnitManager.getNewValue(0, cellSize, targetCRS);
		// The count includes null cells, unlike the angle range above.
		cellCount = this.cells.size();
		area = UnitManager.getNewValue(1, 1.0 * cellCount * cellSize * cellSize, targetCRS);
	}
	
	
	/*******************************************************************************************
	 * Save the OPS (point cloud selection file), for this rutting features.
	 * The OPS filename is in the target directory; the feature ID is included.
	 * 
	 * @param detector  The current rutting features detector.
	 * @param tracker   The current progress tracker.
	 */
	protected void saveOPS(RuttingDetector detector, ProgressMonitor tracker) 
	{
		String targetDirectory = detector.params._targetDirectory; 
		if (!detector.params._saveOPSPerCluster) return;
		
		String filename = 
				MultisetWriteSimplified.getProjectSelectionFile(new File(targetDirectory), featureID).getAbsolutePath();
		RuttingClusterClassifier classifier = new RuttingClusterClassifier(this,
				detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
		try
		{
			OPCFile.createSelectionFile(detector.pointCloud.getFileName(), filename, 
					classifier.getAttribute(), classifier, tracker);
			// The file is registered only after createSelectionFile returns, so the detector's
			// merge list holds only files that were written. On failure the exception is printed
			// and the cluster is skipped.
			detector.addOPSFileCreated(filename);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	
	/*******************************************************************************************
	 * Test if a point belongs to this rutting cluster.
	 * 
	 * @param point  The point to test.
	 * @return True, if the point belongs to this cluster; false otherwise.
	 */
	protected boolean isClusterPoint(Coord3dDouble point)
	{
		// The 2D bounds test rejects outside points before the per-cell 3D test, which costs one
		// check per cell.
		if (!bounds.contains2D(point)) return false;
		for (GridMap.GridCell cell : cells)
		{
			if (cell.contains3D(point)) return true;
		}
		return false;
	}	

	
	/*******************************************************************************************
	 * Test if this cluster overlaps an area.
	 * 
	 * @param area  The bounds of the target area.
	 * @return True, if this cluster overlaps the area; false otherwise.
	 */
	protected boolean overlaps(SpatialBounds area)
	{
		return bounds.hasOverlap2D(area);
	}	


	/*******************************************************************************************
	 * Return the attribute definition list.
	 *
	 * @return The attribute definition list.
	 */
	public static AttributeDefinition[] getAttributeDefinitionList()
	{
		return new AttributeDefinition[]
		{
			FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE,
			FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE,
			FeatureAttributes.PIXEL_SIZE_ATTRIBUTE,
			FeatureAttributes.AREA_PIXELS_COUNT_ATTRIBUTE,
			FeatureAttributes.AREA_ATTRIBUTE
		};
	}

	
	/*******************************************************************************************
	 * Create and return the spatial information object for the maximum angle cell,
	 * transformed from the source CRS to the target CRS.
	 *
	 * @param featureId	The feature ID of the object.
	 * @return The spatial information object.
	 */
	protected SpatialInformationObject getSpatialInformationObject(int featureId, ModelDefinition modelDef, 
			String sourceCRS, String targetCRS)
	{
		// This uses the same cell as getRepresentation. The attribute values come from
		// getModelLegend, so setFeatureLegend must have been called first.
		SpatialPoint pt = new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {maxAngleCell.getCoordinate3D()});
		pt = pt.transformCRS(sourceCRS, targetCRS);
		return SpatialInformationObject.create(featureId, pt, 
				AttributeSet.create(modelDef.getAttributeSet(0), 0L,
						getModelLegend(), true));
	
	}	
}
