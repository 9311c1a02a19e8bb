package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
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
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Tool that creates a TIN given a pointcloud.
 */
public final class CreateTIN {
    /**
     * Private constructor. This class cannot be instantiated.
     */
    private CreateTIN() {
        
    }

    /**
     * Fill the given grid with point data from the point cloud.
     *
     * @param reader The pointcloud reader.
     * @param sourceCRS The source CRS.
     * @param height The height data.
     * @param w The raster width.
     * @param h The raster height.
     * @param invalid The invalid value.
     * @param xform Transformation from grid coordinates to the target CRS.
     * @param targetCRS The target CRS.
     * @param top True if highest points should be kept.
     * @param all True if the complete pointcloud should be read.
     * @param filterPoints Whether points should be filter.
     * @param pointClasses The classes to use (if filtering).
     * @param pointReturns The returns to use (if filtering).
     * @throws Exception If anything wrong occurs.
     */
    private static void fillRasterFromPointCloud(PointCloudReader reader, String sourceCRS,
            double[] height, int w, int h, double invalid, AffineTransform xform, String targetCRS,
            boolean top, boolean all, boolean filterPoints, Integer[] pointClasses, Integer[] pointReturns)
            throws Exception {
        // Declare the bounds where tiles should be found.
        SpatialBounds pcbounds = new SpatialBounds();
        // The box spans the images of grid corners (0,0) and (w,h). Because y is flipped these are
        // the top-left and bottom-right corners, and addXY grows the box to cover both.
        Point2D.Double p = new Point2D.Double();
        p.x = 0;
        p.y = 0;
        xform.transform(p, p);
        pcbounds.addXY(p.x, p.y);
        p.x = w;
        p.y = h;
        xform.transform(p, p);
        pcbounds.addXY(p.x, p.y);

        // Create the necessary transformations.
        CRSTransform trans = null;
        // A CRS transform is built only when the names differ ignoring case. Otherwise coordinates
        // are used as read.
        if (!targetCRS.equalsIgnoreCase(sourceCRS)) {
            trans = new CRSTransform(sourceCRS, targetCRS);
        }
        // createInverse throws NoninvertibleTransformException when the resolution is 0, before
        // the grid is touched.
        AffineTransform inv = xform.createInverse();

        // Initialize the grid as 'invalid'.
        for (int i = 0; i < height.length; i++) {
            // Every cell must start as invalid, because the keep-top/bottom test below relies on
            // it to spot empty cells.
            height[i] = invalid;
        }

        // Inform user about progress.
        Message.print("CreateTIN", "Reading pointcloud (crs " + sourceCRS
            + ") tiles for 2D area " + pcbounds + " (" + targetCRS + ')');
        boolean keepTop = top;
        Message.print("CreateTIN", "Top? " + keepTop);
        Message.print("CreateTIN", "All? " + all);

        // Retrieve all tiles of the pointcloud.
        TileIndex[] tiles = reader.getAllTileIndexes(true);
        Message.print("CreateTIN", "Found " + tiles.length + " tiles");

        // Read points of those tiles.
        ReadRequest request = ReadRequest.getGeometryAndAttributes();
        CloudPointList pts = new CloudPointList(null);
        Coord3dDouble c = new Coord3dDouble(0, 0, 0);
        int count = 0;
        int featurePoints = 0;
        double minz = 0;
        double maxz = -1;
        for (TileIndex tile : tiles) {
            // The list, coordinate and point objects are reused for every tile and point. Clearing
            // here keeps only the current tile's points in the list.
            pts.getList().clear();
            reader.readTilePoints(tile, request, pts);
            for (CloudPoint cp : pts.getList()) {
                if (!filterPoints || PointCloudUtils.usePoint(cp, pointClasses, pointReturns)) {

                    // Get the point's coordinate
                    c.setX(cp.getX());
                    c.setY(cp.getY());
                    c.setZ(cp.getZ());
                    count++;

                    // Transform to output CRS.
                    if (trans != null) {
                        // Transforms in place, so c now holds target-CRS values, including z, for
                        // the cell lookup and height.
                        trans.transformTo(c, c);
                    }

                    // Transform coordinate to grid cell.
                    p.x = c.getX();
                    p.y = c.getY();
                    // Maps target-CRS coordinates back to fractional grid column and row with the
                    // inverse of xform.
                    inv.transform(p, p);

                    // Keep the highest (or lowest, if not 'top') point if multiple points fall in the cell.
                    int x = (int) Math.floor(p.getX());
                    int y = (int) Math.floor(p.getY());
                    // Points whose cell lies outside the grid are counted in count but not in
                    // featurePoints, and they change no cell.
                    if (x >= 0 && y >= 0 && x < w && y < h) {
                        featurePoints++;
                        // The grid is row-major with row 0 at the top. For example, w = 100, x =
                        // 3, y = 2 gives index 203.
                        int index = x + y * w;
                        double current = height[index];
                        double z = c.getZ();
                        // A cell still holding the invalid value counts as empty, so the first
                        // point in it is always stored. After that, only a higher point (top) or a
                        // lower point (not top) replaces it.
                        if (current == invalid || (top && z > current) || (!top && z < current)) {
                            height[index] = z;
                        }

                        // minz = 0 and maxz = -1 act as an "unset" marker, because maxz < minz
                        // only holds before the first in-grid point. If no point lands inside the
                        // grid, the logs report 0 and -1.
                        if (maxz < minz) {
                            minz = z;
                            maxz = z;
                        }
                        if (z < minz) {
                            minz = z;
                        }
                        if (z > maxz) {
                            maxz = z;
                        }
                    }
                }
            }
        }
        Message.print("CreateTIN", "Read " + count + " cloud points" + " (" + featurePoints + " inside)");
        Message.print("CreateTIN", "Min z is " + minz);
        Message.print("CreateTIN", "Max z is " + maxz);
    }

    /**
     * Fill the given grid with point data from the point cloud.
     *
     * @param reader The pointcloud reader.
     * @param sourceCRS The source CRS.
     * @param height The height data.
     * @param zRange The per-cell range of z values.
     * @param w The raster width.
     * @param h The raster height.
     * @param invalid The invalid value.
     * @param xform Transformation from grid coordinates to the target CRS.
     * @param targetCRS The target CRS.
     * @param top True if highest points should be kept.
     * @param all True if the complete pointcloud should be read.
     * @param filterPoints Whether points should be filter.
     * @param pointClasses The classes to use (if filtering).
     * @param pointReturns The returns to use (if filtering).
     * @throws Exception If anything wrong occurs.
     */
    private static void fillRasterZminAndZrangeFromPointCloud(PointCloudReader reader, String sourceCRS,
            double[] height, double [] zRange, int w, int h, double invalid, AffineTransform xform, String targetCRS,
            boolean top, boolean all, boolean filterPoints, Integer[] pointClasses, Integer[] pointReturns)
            throws Exception {
        // Declare the bounds where tiles should be found.
        SpatialBounds pcbounds = new SpatialBounds();
        Point2D.Double p = new Point2D.Double();
        p.x = 0;
        p.y = 0;
        xform.transform(p, p);
        pcbounds.addXY(p.x, p.y);
        p.x = w;
        p.y = h;
        xform.transform(p, p);
        pcbounds.addXY(p.x, p.y);

        // Create the necessary transformations.
        CRSTransform trans = null;
        if (!targetCRS.equalsIgnoreCase(sourceCRS)) {
            trans = new CRSTransform(sourceCRS, targetCRS);
        }
        AffineTransform inv = xform.createInverse();

        // Initialize the grid as 'invalid'.
        for (int i = 0; i < height.length; i++) {
            // The grids are initialised before the tile lookup, so an early return still leaves
            // every cell invalid.
            height[i] = invalid;
        }

        // Initialize the grid as 'invalid'.
        for (int i = 0; i < zRange.length; i++) {
            zRange[i] = invalid;
        }

        // Per-cell minimum and maximum are tracked regardless of top, so the range does not depend
        // on which point the height grid keeps.
        double [] minZ = new double [ zRange.length ];
        double [] maxZ = new double [ zRange.length ];
        for (int i = 0; i < zRange.length; i++) {
            minZ[i] = invalid;
            maxZ[i] = invalid;
        }

        // Inform user about progress.
        Message.print("CreateTIN", "Reading pointcloud (crs " + sourceCRS
            + ") tiles for 2D area " + pcbounds + " (" + targetCRS + ')');
        boolean keepTop = top;
        Message.print("CreateTIN", "Top? " + keepTop);
        Message.print("CreateTIN", "All? " + all);

        // Retrieve the tiles of the pointcloud that match the
        // given window.
        TileIndex[] tiles = null;
		// A failure of the tile lookup is passed on to the caller. A null result makes the
		// method return with all grids still invalid.
		try {
			tiles = reader.getTileIndexesBox2D(sourceCRS, targetCRS, pcbounds.copy(), 0);
		} catch (Exception ex) {
			// No tiles for creation of the TIN.
			throw ex;
		}

		if( tiles == null ) {
			return;
		}
        Message.print("CreateTIN", "Found " + tiles.length + " tiles");

        // Read points in that window.
        ReadRequest request = ReadRequest.getGeometryAndAttributes();
        CloudPointList pts = new CloudPointList(null);
        Coord3dDouble c = new Coord3dDouble(0, 0, 0);
        int count = 0;
        int featurePoints = 0;
        double minz = 0;
        double maxz = -1;
        List coordinateList = new ArrayList<>();
        for (TileIndex tile : tiles) {
            pts.getList().clear();
            reader.readTilePoints(tile, request, pts);
            for (CloudPoint cp : pts.getList()) {
                if (!filterPoints || PointCloudUtils.usePoint(cp, pointClasses, pointReturns)) {

                    // Get the point's coordinate
                    c.setX(cp.getX());
                    c.setY(cp.getY());
                    c.setZ(cp.getZ());
                    count++;

                    // Transform to output CRS.
                    if (trans != null) {
                        trans.transformTo(c, c);
                    }

                    // Transform coordinate to grid cell.
                    p.x = c.getX();
                    p.y = c.getY();
                    inv.transform(p, p);

                    // Keep the highest (or lowest, if not 'top') point if multiple points fall in the cell.
                    int x = (int) (0.5 + p.getX());
                    int y = (int) (0.5 + p.getY());
                    if (x >= 0 && y >= 0 && x < w && y < h) {
                        featurePoints++;
                        int index = x + y * w;

                        coordinateList.add( cp.getCoordinate() );

                        double current = height[index];
                        double z = c.getZ();
                        if (current == invalid || (top && z > current) || (!top && z < current)) {
                            height[index] = z;
                        }

                        if (maxz < minz) {
                            minz = z;
                            maxz = z;
                        }
                        if (z < minz) {
                            minz = z;
                        }

                        if (z > maxz) {
                            maxz = z;
                        }

                        current = minZ[index];
                        double current2 = maxZ[index];

                        // Each extreme is updated on its own, so a cell with one point gets equal
                        // min and max.
                        if (current == invalid || z < current ) {
                            minZ[index] = z;
                        }
                        if (current2 == invalid || z > current2 ) {
                            maxZ[index] = z;
                        }
                    }
                }
            }
        }

        // Only cells that received at least one point get a range, and every other cell stays
        // invalid. For example, points 11.8, 12.0 and 12.5 give a range of 0.7.
        for (int index = 0; index < zRange.length; index++) {
            if( maxZ[index] != invalid && minZ[index] != invalid ) {
                zRange[index] = maxZ[index] - minZ[index];
            }
        }
        Message.print("CreateTIN", "Read " + count + " cloud points" + " (" + featurePoints + " inside)");
        Message.print("CreateTIN", "Min z is " + minz);
        Message.print("CreateTIN", "Max z is " + maxz);
    }

    /**
     * The actual algorithm to create the TIN.
     *
     * @param reader The pointcloud reader.
     * @param sourceCRS The CRS of the pointcloud.
     * @param targetDEM The target DEM.
     * @param targetTIN The target TIN file.
     * @param targetCRS The target CRS.
     * @param resolution The pixel size.
     * @param top True if highest points should be used.
     * @param invalid The value to be used for invalid pixels.
     * @param verticalExaggeration Vertical exaggeration.
     * @param fillGaps Whether gaps should be filled before
     * triangle creation or not.
     * @param filterPoints Should point be filtered.
     * @param pointClasses The classes to use.
     * @param pointReturns The returns to use.
     * @param monitor The monitor for user feedback.
     * @return The raster.
     * @throws Exception If anything wrong happens.
     */
    protected static RasterImage createRaster(PointCloudReader reader, String sourceCRS,
            String targetDEM, String targetTIN, String targetCRS, double resolution,
            boolean top, double invalid, double verticalExaggeration,
            boolean fillGaps, boolean filterPoints, Integer[] pointClasses,
            Integer[] pointReturns, ProgressMonitor monitor)
            throws Exception {
        // Inform user about progress.
        Message.print("CreateTIN", "Target DEM file is '" + targetDEM + "'");
        Message.print("CreateTIN", "Target TIN file is '" + targetTIN + "'");
        Message.print("CreateTIN", "Target CRS is '" + targetCRS + "'");
        Message.print("CreateTIN", "Target pixelsize is " + resolution);
        boolean keepTop = top;
        Message.print("CreateTIN", "Top? " + keepTop);
        double exaggeration = verticalExaggeration;
        Message.print("CreateTIN", "Exaggeration is " + exaggeration);

        // Get bounds of the cloud.
        SpatialBounds cloudBounds = reader.getPointBounds();
        // The bounds are reprojected so the grid is laid out in target-CRS units. The resolution
        // is therefore in those units too.
        cloudBounds = cloudBounds.transformToCRS(sourceCRS, targetCRS);
        Message.print("CreateTIN", "The pointcloud CRS is " + sourceCRS);
        Message.print("CreateTIN", "The pointcloud bounds are " + cloudBounds);
        Message.print("CreateTIN", "The pointcloud size X is " + cloudBounds.getSizeX());
        Message.print("CreateTIN", "The pointcloud size Y is " + cloudBounds.getSizeY());
        Message.print("CreateTIN", "The pointcloud size Z is " + cloudBounds.getSizeZ());

        // Compute dimensions of the height raster.
        int w = (int) Math.floor(cloudBounds.getSizeX() / resolution) + 1;
        int h = (int) Math.floor(cloudBounds.getSizeY() / resolution) + 1;
        // Maps (column, row) to X = minX + column * resolution and Y = maxY - row * resolution, so
        // row 0 is the top edge and rows grow southward.
        AffineTransform xform = new AffineTransform(resolution, 0, 0, -resolution,
                cloudBounds.getMinX(), cloudBounds.getMaxY());

        // Collect all points in the pointcloud that are associated with the 2D box.
        Message.print("CreateTIN", "Height raster size is (" + w + ',' + h + ')');
        double[] height = new double[w * h];
        // Each cancellation check returns null, so callers must handle a null result.
        if (monitor != null && monitor.shouldCancel()) {
            return null;
        }
        fillRasterFromPointCloud(reader, sourceCRS, height, w, h, invalid,
                xform, targetCRS, keepTop, true, filterPoints, pointClasses,
                pointReturns);

        if (monitor != null && monitor.shouldCancel()) {
            return null;
        }

       // If necessary, filter 'peaks'.
       TIN.removePeaks(0, height, w, h, invalid, xform);
       if (fillGaps) {
           TIN.fillGaps(2, height, w, h, invalid);
       }

       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }

       // Do exaggeration
       if (exaggeration == 0) {
           exaggeration = 1.0;
       }
       // The DEM and TIN written below both carry the exaggerated heights.
       if (exaggeration != 1.0) {
           TIN.doExaggeration(height, w, h, invalid, exaggeration);
       }

       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }

       // Create raster image.
       RasterImage image = RasterImage.createImage(height, w, h, invalid, xform);

       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }

       // Report some statistics.
       int badCount = 0;
       // The invalid count is taken after peak removal and gap filling, so it reflects the written
       // output.
       for (int i = 0; i < height.length; i++) {
           if (height[i] == invalid) {
               badCount++;
           }
       }
       Message.print("CreateTIN", (w * h) + " pixels");
       Message.print("CreateTIN", badCount + " invalid samples");

       // Write out if asked
       if (targetDEM != null) {
           Message.print("CreateTIN", "Writing raster");
           RasterImage.writeImage(image, targetDEM);
           // The image format keeps no georeference, so it goes to a world file beside the image.
           GeoreferenceFile.write(targetDEM, image.getGeoTransform());
           DataSetCRS.setResourceCRS(targetDEM, targetCRS);
           Message.print("CreateTIN", "Written raster to '" + targetDEM + "'");
       }
       if (targetTIN != null) {
           // Triangles are built from the processed height grid with the same xform as the DEM, so
           // both outputs share one georeference.
           Model tin = Model.create(TIN.createModelDefinition());
           TIN.addTrianglesFromRaster(tin, height, w, h, invalid, xform);
           Message.print("CreateTIN", "Triangle count is " + tin.getObjectCount());
           Message.print("CreateTIN", "Created " + tin.getObjectCount() + " triangles");
           I_OrbitClient c = OrbitClientFactory.create();
           c.open();
           try {
               I_DataSet set = c.openDataSet(targetTIN);
               try {
                   set.setModels(new Model[]{tin}, true);
               } finally {
                   set.close();
               }
           } finally {
               c.close();
           }
           // The CRS and the TIN content type are set only after the data set and client are
           // closed.
           DataSetCRS.setResourceCRS(targetTIN, targetCRS);
           ContentType.setResourceDataType(targetTIN, "TIN");

           Message.print("CreateTIN", "Written TIN to '" + targetTIN + "'");
       }
       // This check runs after the files have been written. A cancel here returns null while the
       // outputs stay on disk.
       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }
       return image;
    }

    /**
     * The actual algorithm to create the TIN and zmin, and zrange dem.
     *
     * @param reader The pointcloud reader.
     * @param sourceCRS The CRS of the pointcloud.
     * @param bounds Bounds of the cloud.
     * @param targetDEM The target DEM.
     * @param targetTIN The target TIN file.
     * @param targetCRS The target CRS.
     * @param resolution The pixel size.
     * @param top True if highest points should be used.
     * @param invalid The value to be used for invalid pixels.
     * @param verticalExaggeration Vertical exaggeration.
     * @param fillGaps Whether gaps should be filled before
     * triangle creation or not.
     * @param filterPoints Should point be filtered.
     * @param pointClasses The classes to use.
     * @param pointReturns The returns to use.
     * @param monitor The monitor for user feedback.
     * @return The raster.
     * @throws Exception If anything wrong happens.
     */
    protected static RasterImage[] createRasterZminAndZrange(PointCloudReader reader, String sourceCRS,
            SpatialBounds bounds, String targetDEM, String targetTIN, String targetCRS,
            double resolution, boolean top, double invalid, double verticalExaggeration,
            boolean fillGaps, boolean filterPoints, Integer[] pointClasses,
            Integer[] pointReturns, ProgressMonitor monitor)
            throws Exception {
        // Inform user about progress.
        Message.print("CreateTIN", "Target DEM file is '" + targetDEM + "'");
        Message.print("CreateTIN", "Target TIN file is '" + targetTIN + "'");
        Message.print("CreateTIN", "Target CRS is '" + targetCRS + "'");
        Message.print("CreateTIN", "Target pixelsize is " + resolution);
        boolean keepTop = top;
        Message.print("CreateTIN", "Top? " + keepTop);
        double exaggeration = verticalExaggeration;
        Message.print("CreateTIN", "Exaggeration is " + exaggeration);

        // Get bounds of the cloud.
        SpatialBounds cloudBounds;

        // Explicit bounds, when given, define the grid. Otherwise the reader's point bounds are
        // used.
        if( bounds != null ) {
            cloudBounds = bounds.transformToCRS(sourceCRS, targetCRS);
        }
        else {
            cloudBounds = reader.getPointBounds().transformToCRS(sourceCRS, targetCRS);
        }

        Message.print("CreateTIN", "The pointcloud CRS is " + sourceCRS);
        Message.print("CreateTIN", "The pointcloud bounds are " + cloudBounds);
        Message.print("CreateTIN", "The pointcloud size X is " + cloudBounds.getSizeX());
        Message.print("CreateTIN", "The pointcloud size Y is " + cloudBounds.getSizeY());
        Message.print("CreateTIN", "The pointcloud size Z is " + cloudBounds.getSizeZ());

        // Compute dimensions of the height raster.
        int w = (int) Math.ceil(cloudBounds.getSizeX() / resolution) + 1;
        int h = (int) Math.ceil(cloudBounds.getSizeY() / resolution) + 1;
        AffineTransform xform = new AffineTransform(resolution, 0, 0, -resolution,
                cloudBounds.getMinX(), cloudBounds.getMaxY());

        // Collect all points in the pointcloud that are associated with the 2D box.
        Message.print("CreateTIN", "Height raster size is (" + w + ',' + h + ')');
        double[] height = new double[w * h];
        double[] zRange = new double[w * h];
        if (monitor != null && monitor.shouldCancel()) {
            return null;
        }
        fillRasterZminAndZrangeFromPointCloud(reader, sourceCRS, height, zRange, w, h, invalid,
                xform, targetCRS, keepTop, false, filterPoints, pointClasses,
                pointReturns);

        if (monitor != null && monitor.shouldCancel()) {
            return null;
        }

       // If necessary, filter 'peaks'.
       TIN.removePeaks(0, height, w, h, invalid, xform);
       if (fillGaps) {
           TIN.fillGaps(2, height, w, h, invalid);
       }

       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }

       // Do exaggeration
       if (exaggeration == 0) {
           exaggeration = 1.0;
       }
       if (exaggeration != 1.0) {
           TIN.doExaggeration(height, w, h, invalid, exaggeration);
       }

       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }

       // Create raster image.
       RasterImage image = RasterImage.createImage(height, w, h, invalid, xform);
       // The range grid is not peak-filtered, gap-filled or exaggerated, and it is not written to
       // a file here.
       RasterImage rangeImage = RasterImage.createImage(zRange, w, h, invalid, xform);

       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }

       // Report some statistics.
       int badCount = 0;
       for (int i = 0; i < height.length; i++) {
           if (height[i] == invalid) {
               badCount++;
           }
       }
       Message.print("CreateTIN", (w * h) + " pixels");
       Message.print("CreateTIN", badCount + " invalid samples");

       // Write out if asked
       if (targetDEM != null) {
           Message.print("CreateTIN", "Writing raster");
           RasterImage.writeImage(image, targetDEM);
           // The image format keeps no georeference, so it goes to a world file beside the image.
           GeoreferenceFile.write(targetDEM, image.getGeoTransform());
           DataSetCRS.setResourceCRS(targetDEM, targetCRS);
           Message.print("CreateTIN", "Written raster to '" + targetDEM + "'");
       }
       if (targetTIN != null) {
           Model tin = Model.create(TIN.createModelDefinition());
           TIN.addTrianglesFromRaster(tin, height, w, h, invalid, xform);
           Message.print("CreateTIN", "Triangle count is " + tin.getObjectCount());
           Message.print("CreateTIN", "Created " + tin.getObjectCount() + " triangles");
           I_OrbitClient c = OrbitClientFactory.create();
           c.open();
           try {
               I_DataSet set = c.openDataSet(targetTIN);
               try {
                   set.setModels(new Model[]{tin}, true);
               } finally {
                   set.close();
               }
           } finally {
               c.close();
           }
           DataSetCRS.setResourceCRS(targetTIN, targetCRS);
           ContentType.setResourceDataType(targetTIN, "TIN");

           Message.print("CreateTIN", "Written TIN to '" + targetTIN + "'");
       }
       if (monitor != null && monitor.shouldCancel()) {
           return null;
       }
       return new RasterImage[]{image, rangeImage};
    }

    /**
     * Start this program.
     *
     * @param args Program arguments.
     */
    public static void main(String[] args) {
        try {
            Arguments arg;
            // Start.init runs first so the arguments are parsed before any value is read.
            Start.init(arg = new Arguments(args));
            LicenseManager.assertInhouse();

            String source = arg.getValue("source");
            String targetDEM = arg.getValue("targetDEM");
            String targetTIN = arg.getValue("targetTIM");
            String targetCRS = arg.getValue("targetCRS");
            // pixelsize has no default. If it is absent, parseDouble throws, the catch reports the
            // error and the exit code is 1.
            double resolution = Double.parseDouble(arg.getValue("pixelsize"));
            // Only "true", ignoring case, enables keeping top points. Any other given value
            // disables it.
            boolean top = arg.getValue("top", "true").equalsIgnoreCase("true");
            // Cells without points default to WriteOptions.MISSING_VALUE_D unless "invalid" is
            // given.
            double invalid = Double.parseDouble(arg.getValue("invalid",
                    WriteOptions.MISSING_VALUE_D + ""));
            double verticalExaggeration = Double.parseDouble(arg.getValue("exaggeration", "1.0"));
            // Gap filling is on unless a value other than "true" is given.
            boolean fillGaps = arg.getValue("fillGaps", "true").equalsIgnoreCase("true");

            PointCloudReader reader;
            reader = StandardReaders.getReader(source);
        
            String sourceCRS = DataSetCRS.getResourceCRS(source);
            reader.close();
            Start.exit(0);
        } catch (Exception e) {
            Message.printError("CreateTIN", e, "Error while creating TIN");
            Start.exit(1);
        }
    }
}
