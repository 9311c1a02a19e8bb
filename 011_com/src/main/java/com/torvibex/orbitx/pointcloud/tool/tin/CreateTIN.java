/*
 * Turns a point cloud into a height raster and, if asked, writes it as a DEM image and as a TIN
 * dataset. createRaster derives the raster size and a north-up affine pixel-to-world transform
 * from the point bounds in the target CRS. fillRasterFromPoints then bins every point into that
 * grid and keeps the top or bottom height per cell. After that the raster passes through peak
 * removal, optional gap filling and exaggeration before it is written. The same raster array is
 * shared by every step, and the monitor is checked between steps so the run can return null early.
 * main reads command arguments and runs the whole chain without a monitor.
 */
package com.torvibex.orbitx.pointcloud.tool.tin;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Creates a TIN from a cloud. At present only creates a regular grid.
 */
public final class CreateTIN {
	
	private CreateTIN() {
	}
	
	/**
	 * Overwrites every cell of raster with missingValue and then fills it from all tiles of the
	 * reader. Points are converted from sourceCRS to cs when the two differ. transform maps pixel
	 * to world coordinates, and raster is row-major with width times height cells.
	 */
	private static void fillRasterFromPoints(PointCloudReader reader,
			String sourceCRS, double[] raster, int width, int height,
			double missingValue, AffineTransform transform, String cs,
			boolean top, boolean replace) throws Exception {

		// The corners at pixel (0,0) and (width,height) give the world area of the raster. Here it
		// is used only in the log message.
		SpatialBounds bounds = new SpatialBounds();
		
		Point2D p = new Point2D.Double();
		p.setLocation(0, 0);
		transform.transform(p, p);
		bounds.addXY(p.getX(), p.getY());
		p.setLocation(width, height);
		transform.transform(p, p);
		bounds.addXY(p.getX(), p.getY());
		
		CRSTransform crsTransform = null;
		
		// The CRS names are compared without regard to case, and no transform is built when they
		// match.
		if (!cs.equalsIgnoreCase(sourceCRS)) {
			crsTransform = new CRSTransform(sourceCRS, cs);
		}
		
		AffineTransform inv = transform.createInverse();

		// Init raster
		for (int i = 0; i < raster.length; i++) {
			// Starting every cell at missingValue lets the first point that lands in a cell always
			// be stored.
			raster[i] = missingValue;
		}
		
		Message.print("CreateTIN", "Reading pointcloud (crs " + sourceCRS + ") tiles for 2D area " + bounds
				+ " (" + cs + ")");

		Message.print("CreateTIN", "Top? " + top);
		Message.print("CreateTIN", "All? " + replace);

		// Search tiles
		TileIndex[] tiles = reader.getAllTileIndexes(true);
		Message.print("CreateTIN", "Found " + tiles.length + " tiles");

		// Only geometry is requested, since x, y and z are all that is used.
		ReadRequest request = ReadRequest.getGeometry();
		// One list is reused for every tile and is cleared before each read.
		CloudPointList pointList = new CloudPointList(null);

		// Read points in tiles
		Coord3dDouble point3d = new Coord3dDouble(0, 0, 0);
		int totalCount = 0;
		int readCount = 0;
		// Starting with maxHeight below minHeight marks the range as unset until the first point
		// inside the raster arrives.
		double minHeight = 0.0;
		double maxHeight = -1.0;

		for (TileIndex tile : tiles) {

			pointList.getList().clear();

			reader.readTilePoints(tile, request, pointList);

			// Assign points to raster
			for (CloudPoint point : pointList.getList()) {
				
				point3d.setX(point.getX());
				point3d.setY(point.getY());
				point3d.setZ(point.getZ());

				totalCount++;

				if (crsTransform != null) {
					crsTransform.transformTo(point3d, point3d);
				}
				
				p.setLocation(point3d.getX(), point3d.getY());
				// The inverse transform maps world coordinates to pixel coordinates. Flooring
				// selects the pixel cell that contains the point.
				inv.transform(p, p);
				
				// Math.floor is used instead of a plain int cast so that a coordinate such as -0.5
				// becomes -1 and is rejected. A cast would round it to 0 and wrongly place it in
				// the first column or row.
				int x = (int) Math.floor(p.getX());
				int y = (int) Math.floor(p.getY());

				// Min size is 0,0, max is width-1,height-1
				if (x < 0 || y < 0 || x >= width || y >= height) {
					continue;
				}

				readCount++;

				// Update raster element
				int index = y * width + x;
				// Example with pixel size 2, minX 100 and maxY 50: the point (105, 45) maps to
				// pixel (2.5, 2.5), which gives cell (2, 2). For width 10 that is index 22.
				double currentHeight = raster[index];
				double zValue = point3d.getZ();

				// An empty cell takes any height. After that a top raster keeps the highest z and
				// a terrain raster keeps the lowest.
				if (currentHeight == missingValue
						|| (top && zValue > currentHeight)
						|| (!top && zValue < currentHeight)) {
					raster[index] = zValue;
				}
				
				// Set height range
				if (maxHeight < minHeight) {
					// The first point inside the raster sets both ends of the range. Later points
					// only widen it.
					minHeight = zValue;
					maxHeight = zValue;
				}

				if (zValue < minHeight) {
					minHeight = zValue;
				}

				if (zValue > maxHeight) {
					maxHeight = zValue;
				}
			}
		}
		
		Message.print("CreateTIN", "Read " + totalCount + " cloud points (" + readCount + " inside)");
		Message.print("CreateTIN", "Min z is " + minHeight);
		Message.print("CreateTIN", "Max z is " + maxHeight);
	}

	/**
	 * Creates a height raster from a point cloud and optionally writes it as DEM and TIN.
	 * @param reader point cloud reader
	 * @param sourceCRS the source CRS
	 * @param demFile the DEM file to create
	 * @param tinFile the TIN file to create
	 * @param targetCRS the target CRS
	 * @param pixelSize the pixel size in target CRS units
	 * @param topElevation true: top elevation, false: terrain
	 * @param nodataValue the nodata value
	 * @param exaggeration the exaggeration value (z factor)
	 * @param fillGaps true if gaps are to be filled
	 * @param monitor the monitor (null for none)
	 * @return the raster image (or null if the operation was canceled)
	 * @throws Exception on error
	 */
	public static RasterImage createRaster(PointCloudReader reader, String sourceCRS,
			String demFile, String tinFile, String targetCRS,
			double pixelSize, boolean topElevation, double nodataValue,
			double exaggeration, boolean fillGaps, ProgressMonitor monitor) throws Exception {
		
		Message.print("CreateTIN", "Target DEM file is '" + demFile + "'") ;
		Message.print("CreateTIN", "Target TIN file is '" + tinFile + "'") ;
		Message.print("CreateTIN", "Target CRS is '" + targetCRS + "'") ;
		Message.print("CreateTIN", "Target pixelsize is " + pixelSize) ;
		Message.print("CreateTIN", "Top? " + topElevation) ;
		Message.print("CreateTIN", "Exaggeration is " + exaggeration);

		SpatialBounds pointBounds = reader.getPointBounds().transformToCRS(sourceCRS, targetCRS);
		Message.print("CreateTIN", "The pointcloud CRS is " + sourceCRS);
		Message.print("CreateTIN", "The pointcloud bounds are " + pointBounds);
		Message.print("CreateTIN", "The pointcloud size X is " + pointBounds.getSizeX());
		Message.print("CreateTIN", "The pointcloud size Y is " + pointBounds.getSizeY());
		Message.print("CreateTIN", "The pointcloud size Z is " + pointBounds.getSizeZ());

		// Rounding up makes the grid cover the whole extent. For example, a size of 10.5 with
		// pixel size 2 gives 6 columns.
		int width = (int) Math.ceil(pointBounds.getSizeX() / pixelSize);
		int height = (int) Math.ceil(pointBounds.getSizeY() / pixelSize);

		// Row 0 lies at maxY and rows grow southward through the negative Y scale. Column 0 lies
		// at minX.
		AffineTransform transform = new AffineTransform(pixelSize, 0.0,
				0.0, -pixelSize, pointBounds.getMinX(), pointBounds.getMaxY());

		Message.print("CreateTIN", "Height raster size is (" + width + "," + height
				+ ")");

		double[] raster = new double[width * height];
		
		// Canceled check 
		if (monitor != null && monitor.shouldCancel()) {
			return null;
		}
		
		// Heights are binned in targetCRS, the same CRS as the bounds and transform.
		fillRasterFromPoints(reader, sourceCRS, raster, width, height, nodataValue, transform,
				targetCRS, topElevation, true);

		// Canceled check 
		if (monitor != null && monitor.shouldCancel()) {
			return null;
		}

		// Remove noise
		TIN.removePeaks(0, raster, width, height, nodataValue, transform);

		// Filter to fill gaps
		if (fillGaps) {
			TIN.fillGaps(2, raster, width, height, nodataValue);
		}
		
		// Canceled check 
		if (monitor != null && monitor.shouldCancel()) {
			return null;
		}
		
		// Apply height exaggeration
		if (exaggeration == 0.0) {
			// An exaggeration of 0 is treated as 1, so the raster is never flattened to zero.
			exaggeration = 1.0;
		}

		if (exaggeration != 1.0) {
			TIN.doExaggeration(raster, width, height, nodataValue, exaggeration);
		}
		
		// Canceled check 
		if (monitor != null && monitor.shouldCancel()) {
			return null;
		}

		RasterImage demImage = RasterImage.createImage(raster, width, height,
				nodataValue, transform);
		
		// Canceled check 
		if (monitor != null && monitor.shouldCancel()) {
			return null;
		}
		
		// Counts the cells still equal to nodataValue after all filtering, for the log only.
		int missingValueCount = 0;
		
		for (int i = 0; i < raster.length; i++) {
			if (raster[i] == nodataValue) {
				missingValueCount++;
			}
		}

		Message.print("CreateTIN", (width * height) + " pixels");
		Message.print("CreateTIN", missingValueCount + " invalid samples");
		
		// A null demFile skips writing the image. The CRS is recorded for the file after the image
		// is written.
		if (demFile != null) {
			Message.print("CreateTIN", "Writing raster");
			
			RasterImage.writeImage(demImage, demFile);
	
			DataSetCRS.setResourceCRS(demFile, targetCRS);
			
			Message.print("CreateTIN", "Written raster to '" + demFile + "'");
		}
		
		if (tinFile != null) {
			// The TIN is built from the same raster and transform as the DEM, after noise removal,
			// gap filling and exaggeration.
			Model tinModel = Model.create(TIN.createModelDefinition());
			
			TIN.addTrianglesFromRaster(tinModel, raster, width, height,
					nodataValue, transform);
			
			Message.print("CreateTIN", "Triangle count is "
					+ tinModel.getObjectCount());
			Message.print("CreateTIN", "Created " + tinModel.getObjectCount()
					+ " triangles");
			
			I_OrbitClient client = OrbitClientFactory.create();
			
			try {
				client.open();
				
				I_DataSet tinDataSet = client.openDataSet(tinFile);
				
				try {
					// The TIN model is stored as the dataset's only model. The dataset and then
					// the client are closed even if storing fails.
					tinDataSet.setModels(new Model[] { tinModel }, true);
				} finally {
					tinDataSet.close();
				}
			} finally {
				client.close();
			}
			
			// The CRS and the TIN content type are recorded only after the client has been closed.
			DataSetCRS.setResourceCRS(tinFile, targetCRS);
			
			ContentType.setResourceDataType(tinFile, "TIN");
			
			Message.print("CreateTIN", "Written TIN to '" + tinFile + "'");
		}
		
		
		// Canceled check 
		if (monitor != null && monitor.shouldCancel()) {
			return null;
		}
		
		// The returned image reflects the final raster even when neither file was written.
		return demImage;
	}

	/*
	 * Main method
	 */
    @SuppressWarnings("checkstyle:MagicNumber")
	public static void main(final String[] args) {
    	
        // The license check runs before any argument is read, so a failed check ends with exit
        // status 1.
        try {
        	Arguments arguments = new Arguments(args);

        	Start.init(arguments);
        	
        	LicenseManager.assertInhouse();
            
            String source = arguments.getValue("source");

            String demFile = arguments.getValue("targetDEM");
            String tinFile = arguments.getValue("targetTIN");
            String targetCRS = arguments.getValue("targetCRS");
            
            double pixelSize = Double.parseDouble(arguments.getValue(
            	"pixelsize"));
            
            // Any value other than "true" in any letter case selects the terrain (lowest) height.
            boolean top = arguments.getValue("top", "true").equalsIgnoreCase("true");
            
            // When "invalid" is not given, the nodata value defaults to the image library's
            // missing-value constant.
            double nodataValue = Double.parseDouble(arguments.getValue("invalid",
            		WriteOptions.MISSING_VALUE_D + ""));

            double exaggeration = Double.parseDouble(arguments.getValue(
                        	"exaggeration", "1.0"));
            
            boolean fillGaps = arguments.getValue("fillGaps", "true").equalsIgnoreCase(
            		"true");

            // The source path is used both to open the reader and to look up the stored CRS of the
            // point cloud.
            PointCloudReader reader = StandardReaders.getReader(source);
            
            String sourceCRS = DataSetCRS.getResourceCRS(source);

            createRaster(reader, sourceCRS, demFile, tinFile, targetCRS, pixelSize, top,
            		nodataValue, exaggeration, fillGaps, null);

            reader.close();
            
            Start.exit(0);
        } catch (Exception e) {
        	Message.printError("CreateTIN", e, "Error while creating TIN");
        	Start.exit(1);
        }
    }
}
