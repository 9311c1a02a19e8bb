/*
 * Colorizes a point cloud from an orthophoto in one call to doAction. doAction finds the input
 * cloud, either beside a run file or from a direct path, then loads the ortho and builds a
 * transform from the cloud CRS to the ortho CRS, keeping both in fields. It then either streams
 * the whole cloud through ColorizeProvider into a new OPC file, or builds a separate attribute
 * file with ColorizeAttributeFormula. Both routes call back into getColorFromOrtho for every
 * point, and that method reuses scratch objects held in fields, so one instance holds the state of
 * one run at a time. main maps command-line arguments to the same properties for a standalone run.
 */
package com.torvibex.app.ext.feature_detection.colorize_from_ortho;

import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.Grid2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.status.Code;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Feature creator that colorizes a point cloud from an ortho photo.
 * 
 *
 */
public class ColorizedPointCloudCreator implements FeatureCreator {

	public static String MODULE = "ColorizedPointCloudCreator";

	public static String TYPE = CreatorManager.TYPE_COLORIZE_FROM_ORTHO;


	/**
	 * Parameters of the creator.
	 */
	protected Params params = new Params();

	/**
	 * Set from the input cloud file in doAction; the OPC output is also written in this CRS.
	 */
	protected String POINTCLOUD_CRS;

	/**
	 * Taken from the ortho; it is the target CRS of metricTransform.
	 */
	protected String CREATOR_CRS;

	/**
	 * Replaced on each doAction; a failed ortho load ends the run before it is used.
	 */
	protected PhotoHolderOrtho photoHolder;
	/**
	 * Built once per run around the cloud's envelope center, then applied to every point.
	 */
	private Transform3D metricTransform;

	/**
	 * Cell size, in ortho CRS units, of the grid doAction builds over the cloud's extent.
	 */
	public static double POSITION_GRID_SIZE = 5.0;
	
	private Grid2D positionGrid;

	/**
	 * Reset to zero in doAction and incremented for every non-null point looked up, inside the
	 * ortho or not.
	 */
	private long pointCount;

	/**
	 * Scratch point created on first use and overwritten for each point, so no point allocates its
	 * own.
	 */
	private OPoint3D worldPoint;

	/**
	 * Scratch pixel indices, reused in the same way as worldPoint.
	 */
	private BufferPixelPosition pixelPosition;

	/**
	 * Loaded on the first point that lands inside the ortho; cleared in doAction so each run
	 * reloads it.
	 */
	private BufferedImage orthoImage;
	
	
	// ___________________________________________________
	// construction
	
	public ColorizedPointCloudCreator() {
		// Defaults include writing a full OPC file instead of an attribute file.
		params.reset();
	}


	public String getName() {
		return Settings.getLanguage("feature_detection.colorize_from_ortho.name", "Colorize from Ortho");
	}

	/****************************************************************************************************************
	 * @see FeatureCreator#getType()
	 ****************************************************************************************************************/

	public String getType() {
		return TYPE;
	}

	/****************************************************************************************************************
	 * @see FeatureCreator#getDetectionPropertySourceList(String)
	 ****************************************************************************************************************/

	public DetectionPropertyDefinition[] getDetectionPropertySourceList(String type) {
		//no specific property to add to the 'source' section
		return null;
	}

	/****************************************************************************************************************
	 * @see FeatureCreator#getDetectionPropertyTargetList(String)
	 ****************************************************************************************************************/

	public DetectionPropertyDefinition[] getDetectionPropertyTargetList(String type) {

		//no specific property to add to the 'target' section
		return null;
	}

	/****************************************************************************************************************
	 * @see FeatureCreator#doAction(Map, Map, ProgressMonitor)
	 ****************************************************************************************************************/

	public String doAction(Map<String, Object> detectionProperties, Map<String, Object> extraParameters, ProgressMonitor pm) throws Exception {

		// Every path through doAction returns null; the outcome is the written file and the log
		// messages.
		String pointCloudFn;


		PointCloudReader reader;

		//checking parameters

		params.setDetectionParameters(detectionProperties);

		// getting parameters : input files

		String runFn = params._runFilepath;
		String opcFn = params._opcFilepath;
		String orthoFn = params._orthoFilepath;
		String targetFn = null;
		// True writes a full colored copy of the cloud; false writes only a color attribute file.
		boolean writeOPC = params._writeOPC;


		// A run file takes precedence over a direct OPC path. Its cloud is expected at
		// pointcloud/point_cloud.opc in the run file's folder, so a run file in /data/r1 gives
		// /data/r1/pointcloud/point_cloud.opc.
		if (runFn != null) {
			// a run file is present : use the point cloud of its folder

			pointCloudFn= FileSystem.getParentFile(runFn) + "/pointcloud/point_cloud.opc";

		} else if (opcFn != null) {
			// a point cloud is given
			pointCloudFn = opcFn;
		} else {
			pointCloudFn = null;
		}

		// A path that is unset and a file that is missing are handled alike: the error is logged
		// and nothing is written.
		if (pointCloudFn == null || !new File(pointCloudFn).exists()) {
			Message.printError(MODULE, "Point cloud not found: '" + pointCloudFn + "'");
			return null;
		}
		// From here on the reader must be closed on every exit, which is why the ortho failure
		// branch below closes it before returning.
		reader = StandardReaders.getReader(pointCloudFn);

		POINTCLOUD_CRS = DataSetCRS.getResourceCRS( pointCloudFn);

		// Clearing per-run state lets the same instance run again with a fresh count and a
		// reloaded image.
		pointCount = 0L;
		orthoImage = null;

		// initializing the ortho photo
		
		photoHolder = PhotoHolderOrtho.getOrthoPhoto(orthoFn);
		// Only a .omi file that loads as a DEM yields a holder; anything else ends the run here.
		if (photoHolder == null) {
			Message.printError(MODULE, "Orthophoto not found or not an .omi image: '" + orthoFn + "'");
			reader.close();
			return null;
		}
		CREATOR_CRS = photoHolder.getCRS();
		
		// getting transformation from pointcloud CRS to ortho CRS, using pointcloud center
		
		SpatialBounds pointCloudBounds = reader.getPointBounds();
		OPoint3D pcEnvelopeCenter = pointCloudBounds.getCenterPoint3D();
				
		// The transform is set up around the cloud center, and the same transform then serves
		// every point of the cloud.
		metricTransform = CRSTransform.createTransform3D(POINTCLOUD_CRS, pcEnvelopeCenter, CREATOR_CRS);
		Message.print(MODULE, "Transform pointcloud to metric "+metricTransform);

	
		// creating a grid of big cell size aligned to the ortho position
		
		double cellSize = POSITION_GRID_SIZE;
		Coord3dDouble pos = photoHolder.position;
		// The grid origin is the ortho's center, so cell boundaries fall every POSITION_GRID_SIZE
		// units from it.
		this.positionGrid = new Grid2D(pos.getX(), pos.getY(), cellSize, cellSize);
		
		Message.print(MODULE, "Grid origin "+pos.getX()+","+pos.getY());
		Message.print(MODULE, "Grid cell size "+cellSize);

		// let's compute the extent of the pc in the grid
		
		SpatialBounds metricPointCloudBounds = reader.getPointBounds().transformToCRS(POINTCLOUD_CRS, CREATOR_CRS);

		Message.print(MODULE, "Metric bounds are "+metricPointCloudBounds);

		int minTileCellX = positionGrid.getMinCellX(metricPointCloudBounds);
		int minTileCellY = positionGrid.getMinCellY(metricPointCloudBounds);

		int maxTileCellX = positionGrid.getMaxCellX(metricPointCloudBounds);
		int maxTileCellY = positionGrid.getMaxCellY(metricPointCloudBounds);


		Message.print(MODULE, "Cell extent X is "+minTileCellX+".."+maxTileCellX+", size "+(maxTileCellX-minTileCellX+1));
		Message.print(MODULE, "Cell extent Y is "+minTileCellY+".."+maxTileCellY+", size "+(maxTileCellY-minTileCellY+1));

		// Ranges are inclusive: X from 2 to 5 and Y from 0 to 2 give 4 × 3 = 12 cells.
		Message.print(MODULE, "Cell count "+(maxTileCellX-minTileCellX+1)*(maxTileCellY-minTileCellY+1));

		if (writeOPC) {
			// writing OPC file
		
			// getting target filename
			
			targetFn = params._targetFilename;
			// When no target is given, the name comes from the input. A run gives
			// pointcloud/point_cloud.colorized.opc; an OPC at /data/a/cloud.opc gives
			// /data/a/point_cloud.colorized.opc, so the source's own base name is not kept. One of
			// the two paths is always set here, because the run already ended if both were null.
			if (targetFn == null) {
				if (runFn != null) {
					targetFn= FileSystem.getParentFile(runFn) + "/pointcloud/point_cloud.colorized.opc";
				} else if (opcFn != null) {
					targetFn = FileSystem.getParentFile(opcFn) + "/point_cloud.colorized.opc";
				}
			}
			
			// stream to opc with attributes using a provider
			
			Properties creationProperties = new Properties();
			Double pcOpcCellSizeName = null;
			// Only a multi-resolution reader is asked for metricCellSize. When that property is
			// present it is passed on as the new file's block.size; otherwise no block size is
			// set.
			if (reader instanceof PointCloudReaderMR) {
				pcOpcCellSizeName = (Double) ((PointCloudReaderMR) reader).getProperty("metricCellSize");
			}
			Message.print(MODULE, "OPC metric cell size "+pcOpcCellSizeName);
			if (pcOpcCellSizeName != null) {
				creationProperties.setProperty("block.size", pcOpcCellSizeName+"");
			}

			Message.print(MODULE, "Target OPC file is '"+targetFn+"'");

			// Points flow from the reader through the standard provider and ColorizeProvider into
			// the writer, and each one is recolored as it passes.
			PointCloudProvider prov = StandardProvider.create(reader, false, ReadRequest.READ_ALL);
			ColorizeProvider cprov = new ColorizeProvider(prov, this);

			// The result code is only logged; the side files below are copied whatever it is.
			Code rescod = OPCFile.writeFile(targetFn, POINTCLOUD_CRS, cprov, creationProperties, pm);

			Message.print(MODULE, "Target OPC write result is "+rescod);
			
			
			//end we clean
			reader.close();
			// Closing cprov also closes the standard provider it wraps.
			cprov.close();	
			// A cancelled run returns before any side file is copied.
			if (pm != null && pm.shouldCancel()) {
				return null;
			}
	
			// The source's .ord and .olg files, when they exist, are copied under the target's
			// base name with the same extension.
			File pcFile = new File(Files.replaceExtension(pointCloudFn, "ord"));
			if (pcFile.exists()) {
				File targetFile = new File(Files.replaceExtension(targetFn, "ord"));
				Message.print(MODULE, "Copy '"+pcFile.getAbsolutePath()+"' to '"+targetFile.getAbsolutePath()+"'");
				Files.copyFile(pcFile, targetFile, null);
			}
			pcFile = new File(Files.replaceExtension(pointCloudFn, "olg"));
			if (pcFile.exists()) {
				File targetFile = new File(Files.replaceExtension(targetFn, "olg"));
				Message.print(MODULE, "Copy '"+pcFile.getAbsolutePath()+"' to '"+targetFile.getAbsolutePath()+"'");
				Files.copyFile(pcFile, targetFile, null);
			}
		


		} else {
			// not writing OPC file, let's write an attribute file
			

			// getting target filename
			
			targetFn = params._targetFilename;
			// The same naming rule as the OPC branch, with the .opa extension.
			if (targetFn == null) {
				if (runFn != null) {
					targetFn= FileSystem.getParentFile(runFn) + "/pointcloud/point_cloud.colorized.opa";
				} else if (opcFn != null) {
					targetFn = FileSystem.getParentFile(opcFn) + "/point_cloud.colorized.opa";
				}
			}
			
			// formula creation
			
			ColorizeAttributeFormula formula = new ColorizeAttributeFormula(this);
			
			// The attribute file is built from the cloud path, with the formula computing each
			// point's color. The finally block closes the reader even when creation throws.
			try {
				OPCFile.createAttributeFile(pointCloudFn, targetFn, formula.getFormulaAttribute(), formula, pm);
			} finally {
				reader.close();
			}
		}

		return null;
	}


	/**
	 * Colors p in place and returns the same object; null gives null. The point is copied into the
	 * scratch point, moved into the ortho CRS, and its X and Y become pixel indices. If the
	 * indices fall inside the raster, that pixel's RGB is written to p. Any exception is logged
	 * and p comes back with its color unchanged, so one failing point does not stop the stream.
	 */
	protected CloudPoint getColorFromOrtho(CloudPoint p) {
		if (p == null) return null;
		try {
			pointCount++;

			if (this.worldPoint == null) this.worldPoint = OPoint3D.create();
			worldPoint.setXYZ(p.getX(), p.getY(), p.getZ());
			// Transforming in place overwrites only the scratch point; p's coordinates stay in the
			// cloud CRS.
			metricTransform.transform(worldPoint, worldPoint);
			
			if (this.pixelPosition == null) this.pixelPosition = BufferPixelPosition.create();
			photoHolder.getPixelPositionWorld(worldPoint, pixelPosition);
			if (photoHolder.isPixelPositionOk(pixelPosition)) {
				// A run with no point inside the ortho never reads the image.
				if (this.orthoImage == null) this.orthoImage = photoHolder.getImage();
				// The indices were checked against the DEM raster size, not the image's. If the
				// image read from the file is smaller, getRGB throws and the catch below logs it.
				p.setColor(orthoImage.getRGB(pixelPosition.getXi(), pixelPosition.getYi()));
			}
		} catch (Exception e) {
			Message.printError(MODULE, e, "Error while getting point color");
		}
		
		return p;
	}

	// ___________________________________________________
	// test

	public static void main(String[] args) throws Exception {
		// Arguments: -pointcloud and -ortho are required, -target and -write_opc are optional. No
		// progress monitor is passed, so doAction never sees a cancel.
		try {
			Arguments ar = new Arguments(args);
			Start.init(ar);

			long start = System.currentTimeMillis();

			DetectorExtension det = new DetectorExtension();
			det.register();

			ColorizedPointCloudCreator pctri = new ColorizedPointCloudCreator();

			Map detectionParameters = new HashMap();
			Map extraParamteters = new HashMap();


			// -pointcloud:cloud.opc -ortho:ortho.omi [-target:colored.opc|.opa] [-write_opc:false]
			detectionParameters.put(Params.OPC_FILENAME, ar.getValue("pointcloud"));
			detectionParameters.put(Params.ORTHO_FILENAME, ar.getValue("ortho"));
			if (ar.has("target")) detectionParameters.put(Params.TARGET_FILENAME, ar.getValue("target"));
			if (ar.has("write_opc")) detectionParameters.put(Params.WRITE_OPC, ar.getValue("write_opc"));

			pctri.doAction(detectionParameters, extraParamteters, null);

			// Elapsed milliseconds divided by 1000.0 give seconds, so 2500 ms prints 2.5.
			System.out.println(" **** Execution time: "+((System.currentTimeMillis() - start) / 1000.0));
			// Exit code 0 on success; any exception prints its stack trace and exits with 1.
			Start.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}

}
