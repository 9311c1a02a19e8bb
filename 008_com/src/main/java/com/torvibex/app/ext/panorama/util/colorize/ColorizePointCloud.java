/*
 * Colors the points of a point cloud with pixels sampled from the panorama photos of the same
 * mapping resource. run reads the photo project, finds each photo's image file and size, builds
 * each photo's projection in a local metric CRS, and prepares one of two lookups: a timeline of
 * before/after photos by GPS time, or a grid of closest-photo lists by position that fills as
 * points arrive. It can also load a pixel mask. It then streams the point cloud through
 * calculateColor, via ColorizeProvider into a new OPC file or via ColorizeAttributeFormula into an
 * attribute file. calculateColor depends on the state run sets up and reuses shared scratch
 * objects, so calls to it must not overlap.
 */
package com.torvibex.app.ext.panorama.util.colorize;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.Grid2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.grid.GridPoint2D;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Holds the photo set, lookup tables, mask and image cache used while one mapping resource is
 * colorized; a single instance serves both run and the per-point calculateColor calls.
 */
public final class ColorizePointCloud {

    /**
     * A positive value caps the image cache at that many images; 0, the default, switches
     * loadImage to eviction based on memory.
     */
    public static final String PROP_IMAGE_CACHE_SIZE = "image.cache.size";

    /**
     * When "true", images are read as .omi files from panorama1/processed and projections are
     * converted to normalized panoramas; otherwise the original directory and extension are used.
     */
    public static final String PROP_USE_PROCESSED_IMAGES = "use.processed.images";

    /**
     * Defaults to whether both the point cloud and the photos carry timestamps; forcing "true"
     * when either lacks them makes run throw.
     */
    public static final String PROP_USE_TIME = "use.time";

    /**
     * When unset, run looks for "mask.bmp" in the image directory; if the file does not exist, no
     * masking is done.
     */
    public static final String PROP_MASK_FILENAME = "mask.filename";

    /**
     * Parsed by Colors.parseColor, falling back to (255,255,0); only mask pixels whose RGB exactly
     * equals it are masked, and alpha is ignored.
     */
    public static final String PROP_MASK_COLOR = "mask.color";

    /**
     * Overrides the output path; when unset, the default name depends on whether an OPC file or an
     * attribute file is written.
     */
    public static final String PROP_TARGET_FILENAME = "target.filename";

    /**
     * When "true", each point gets the random debugColor of the photo chosen for it instead of the
     * image pixel, which shows which photo colored which area.
     */
    public static final String PROP_DEBUG_COLORS = "debug.colors";

    /*****************************************************************************************
     Needed if not using normalized (processed) images to find the image file for a photo.
     *****************************************************************************************/

    public static final String PROP_IMAGE_ORIGINAL_EXTENSION = "image.original.extension";

    /*****************************************************************************************
     Needed to determine which type of file to write to.
     If this is "true"
        then write to OPC file
     otherwise
        write to an 'attribute file'.
     *****************************************************************************************/

    public static final String PROP_WRITE_OPC = "write.opc";

    /*****************************************************************************************
     These are parameters used to look for which photos can be used to colorize a point cloud
     within a xy metric grid. This property allows to change the number of photos that are
     candidates to colorize a point (by default 10).
     *****************************************************************************************/

    public static final String PROP_MAX_CLOSEST_PHOTOS = "max.closest.photos";

    /**
     * Number of slots in the before/after timeline tables; slot i stands for the time at fraction
     * i/(size-1) of the photo time range.
     */
    public static int TIMELINE_LIST_SIZE;

    /**
     * Edge length of a position-grid cell in metric CRS units; all points in one cell share one
     * candidate photo list.
     */
    public static double POSITION_GRID_SIZE;

    public static int CLOSEST_PHOTOS_IN_POSITION_GRID_CELL; // default capacity of closest photos for a grid cell,
    // used when max.closest.photos is not set

    static {
        ColorizePointCloud.TIMELINE_LIST_SIZE = 10000;
        ColorizePointCloud.POSITION_GRID_SIZE = 5.0;
        ColorizePointCloud.CLOSEST_PHOTOS_IN_POSITION_GRID_CELL = 10;
    }

    /**
     * Path of the mapping resource; the point cloud and panorama files are found relative to its
     * parent directory.
     */
    private String resourcePath;

    private Properties config;

    private ProgressMonitor progressMonitor;

    /**
     * Attribute index of GPS time in cloud points; -1 until the first timestamped point resolves
     * it, after which the same index is reused for every later point.
     */
    private int gpsTimeIndex;

    /**
     * Maps point-cloud coordinates into the metric CRS shared with the photo projections; built in
     * run from the photo origin.
     */
    private Transform3D metricTransform;

    private PhotoProject photoProject;

    private String photoCRS;

    /**
     * One holder per photo, in project order; index 0 is the fallback for time lookups and
     * provides the grid origin.
     */
    private ArrayList<PhotoHolder> photoHolders;

    /**
     * Minimum and maximum photo timestamps; the timeline maps point times onto this range.
     */
    private Range timeRange;

    /**
     * Per timeline slot, the photo at or just before the slot time.
     */
    private PhotoHolder[] beforePhotos;

    /**
     * Per timeline slot, the photo at or just after the slot time.
     */
    private PhotoHolder[] afterPhotos;

    /**
     * Grid in the metric plane with its origin at the first photo's position; used only when
     * timestamps are not used.
     */
    private Grid2D positionGrid;

    /**
     * Candidate lists keyed by cell index, each created on the first point that falls into its
     * cell; stays null in timestamp mode.
     */
    private TreeMap<GridPoint2D, ClosestPhotoList> cellPhotoLists;

    /**
     * Loaded images with their file names, most recently used first; the last entry is the one
     * evicted.
     */
    private ArrayList<Pair<String, BufferedImage>> imageCache;

    private int imageCacheSize;

    private int loadedImageCount;

    /**
     * Mask flags in row-major order, index y * width + x; null when no mask file was found.
     */
    private boolean[] maskPixels;

    private int maskRgb;

    /**
     * Mask dimensions; every photo image must have exactly this size, because pixel lookups index
     * maskPixels with the mask width.
     */
    private Dimension maskSize;

    private boolean debugColors;

    private String metricCRS;

    /**
     * The effective timestamp decision after applying use.time; it selects the timeline path or
     * the grid path in calculateColor.
     */
    private boolean useTimestamps;

    /**
     * Metric position of the current point, reused for every point to avoid allocation.
     */
    private OPoint3D scratchWorldPoint;

    /**
     * Receives a copy of the metric point before each projection test in pickUnmaskedHolder, so
     * scratchWorldPoint stays intact for the final projection in calculateColor.
     */
    private OPoint3D scratchWorldPoint2;

    private Coord2dDouble cellCoord;

    /**
     * Pixel result of the latest projection, shared by pickUnmaskedHolder and calculateColor.
     */
    private BufferPixelPosition pixelPosition;

    /**
     * Scratch cell index, overwritten for every point; map keys must be copies of it.
     */
    private GridPoint2D cellIndex;

    /**
     * Count of points handled by calculateColor; used in log lines and to limit detailed logging
     * to the first points.
     */
    private long pointCounter;

    /**
     * Integer.parseInt on image.cache.size throws NumberFormatException for a non-numeric value,
     * so a bad config fails at construction.
     */
    public ColorizePointCloud(final String resourcePath, final Properties config, final ProgressMonitor progressMonitor) {
        this.resourcePath = resourcePath;
        this.config = config;
        this.progressMonitor = progressMonitor;
        this.gpsTimeIndex = -1;
        this.imageCache = new ArrayList<>();
        this.imageCacheSize = Integer.parseInt(this.config.getProperty(PROP_IMAGE_CACHE_SIZE, "0"));
        this.debugColors = this.config.getProperty(PROP_DEBUG_COLORS, "false").equalsIgnoreCase("true");
        this.loadedImageCount = 0;
        this.scratchWorldPoint = OPoint3D.create();
        this.scratchWorldPoint2 = OPoint3D.create();
        this.cellCoord = new Coord2dDouble(0.0, 0.0);
        this.pixelPosition = BufferPixelPosition.create();
        this.cellIndex = new GridPoint2D(0, 0);
        this.pointCounter = 0L;
    }

    /**
     * cellPhotoLists is null before run and in timestamp mode, so it is cleared only when present;
     * lists are rebuilt on demand later.
     */
    public final void clearCaches() {
        Message.print("ColorizePointCloud", "Clearing colorize caches");
        if (this.cellPhotoLists != null) {
            this.cellPhotoLists.clear();
        }
        this.imageCache.clear();
    }

    /**
     * Scans every photo and keeps the one with the smallest absolute time difference on the
     * requested side; ties keep the earlier index because the test is strict. Example: photos at
     * 10, 20, 30 and time 25 give 20 for before and 30 for after. If no photo lies on that side,
     * for example time 5 with before, it falls back to photo 0 instead of the nearest one.
     */
    private PhotoHolder findClosestPhoto(final double time, final boolean before) {
        int index = -1;
        double diffMin = 0.0;
        for (int i = 0; i < this.photoHolders.size(); ++i) {
            final double photoTime = this.photoHolders.get(i).timestamp;
            if (before && photoTime > time) {
                continue;
            }
            if (!before && photoTime < time) {
                continue;
            }
            final double diff = Math.abs(time - photoTime);
            if (index < 0 || diff < diffMin) {
                diffMin = diff;
                index = i;
            }
        }
        // An empty photoHolders list still reaches get(0) here and throws.
        if (index < 0) {
            index = 0;
        }
        return this.photoHolders.get(index);
    }

    /**
     * Builds the candidate list for one grid cell by offering every photo holder to a new
     * ClosestPhotoList at the given coordinate. The capacity comes from max.closest.photos; a
     * missing or non-positive value gives CLOSEST_PHOTOS_IN_POSITION_GRID_CELL.
     */
    private ClosestPhotoList createClosestPhotoList(final Coord2dDouble coord) {
        int capacity = Numbers.getInteger(this.config.getProperty(PROP_MAX_CLOSEST_PHOTOS), -1);
        if (capacity <= 0) {
            capacity = CLOSEST_PHOTOS_IN_POSITION_GRID_CELL;
        }
        final ClosestPhotoList result = new ClosestPhotoList(coord, capacity);
        for (int i = 0; i < this.photoHolders.size(); ++i) {
            result.addPhoto(this.photoHolders.get(i));
        }
        return result;
    }

    /**
     * A missing mask file returns early and leaves maskSize and maskPixels null, which disables
     * masking in pickUnmaskedHolder and skips the size check in run.
     */
    private void loadMask(final String filename) throws Exception {
        if (!FileSystem.exists(filename)) {
            return;
        }
        final BufferedImage image = ImageReadManager.readBufferedImage(filename);
        this.maskSize = new Dimension(image.getWidth(), image.getHeight());
        final String maskColor = this.config.getProperty(PROP_MASK_COLOR);
        Message.print("ColorizePointCloud", "Mask color = " + maskColor);
        final Color c = Colors.parseColor(maskColor, new Color(255, 255, 0));
        // Masking the alpha byte off means only the 24 RGB bits are compared, so image alpha never
        // affects masking.
        this.maskRgb = (c.getRGB() & 0xFFFFFF);
        Message.print("ColorizePointCloud", "The mask color is " + this.maskRgb);
        this.maskPixels = new boolean[this.maskSize.width * image.getHeight()];
        int count = 0;
        for (int y = 0; y < this.maskSize.height; ++y) {
            for (int x = 0; x < this.maskSize.width; ++x) {
                final int rgbFile = image.getRGB(x, y) & 0xFFFFFF;
                final boolean isMasked = rgbFile == this.maskRgb;
                this.maskPixels[y * this.maskSize.width + x] = isMasked;
                if (isMasked) {
                    ++count;
                }
            }
        }
        // Logs the masked share as a whole percentage; for example, 1000 masked pixels out of 4000
        // print as 25%.
        Message.print("ColorizePointCloud", "Read " + count + "/" + this.maskPixels.length + " masked pixels (" + (int) (
                100.0 * count / this.maskPixels.length) + "%)");
    }

    /**
     * Returns null on success or after cancellation, and returns an error message when a photo
     * image is missing or has an unusable size. When reader is null, it opens point_cloud.opc next
     * to the resource and takes charge of closing it.
     */
    public final String run(final PointCloudReader reader) throws Exception {
        Message.print("ColorizePointCloud", "Colorizing Mapping Resource '" + this.resourcePath + "'");
        Message.print("ColorizePointCloud", "Configuration is " + this.config);
        final String pcFileName = FileSystem.getParentFile(this.resourcePath) + "/pointcloud/point_cloud.opc";
        PointCloudReader pcReader = reader;
        if (reader == null) {
            pcReader = StandardReaders.getReader(pcFileName);
        }
        final boolean pcTime = pcReader.hasPointData(StandardAttributes.GPS_TIME.getName());
        Message.print("ColorizePointCloud", "Pointcloud timestamps? " + pcTime);
        final String pcCRS = DataSetCRS.getResourceCRS(pcFileName);
        final String panoramaFileName = FileSystem.getParentFile(this.resourcePath) + "/panorama1/locations.ovt";
        int timestampIndex;
        boolean photoTime;
        this.photoProject = PhotoProject.readFromFile(panoramaFileName);
        final AttributeSetDefinition attributes = this.photoProject.getPhotoModel().getDefinition().getAttributeSet(0);
        // The timestamp attribute is looked up only in the first attribute set of the photo model.
        photoTime = ((timestampIndex = attributes.indexOf(PhotoAttributes.TIMESTAMP.getName())) >= 0);
        Message.print("ColorizePointCloud", "Photo timestamps? " + photoTime);
        Message.print("ColorizePointCloud", "Photo count " + this.photoProject.getPhotoModel().getObjectCount());
        this.photoHolders = new ArrayList<>();
        for (int i = 0; i < this.photoProject.getPhotoCount(); ++i) {
            this.photoHolders.add(new PhotoHolder(this.photoProject, i, this.photoProject.getPhoto(i)));
        }
        this.photoCRS = DataSetCRS.getResourceCRS(panoramaFileName);
        Message.print("ColorizePointCloud", "Photo CRS " + this.photoCRS);
        // The first coordinate of photo 0 becomes the origin of the local metric CRS, so run needs
        // at least one photo.
        final Coordinate photoLocal = this.photoProject.getPhoto(0).getObject().getSpatialObject().listCoordinates()[0];
        Message.print("ColorizePointCloud", "Position0 is " + photoLocal);
        this.metricCRS = LocalGeoGraphicPlane.createMetricCRS(this.photoCRS, photoLocal);
        Message.print("ColorizePointCloud", "Metric CRS " + this.metricCRS);
        boolean useProcessedImages;
        Message.print("ColorizePointCloud",
                "Use processed images? " + (useProcessedImages = this.config.getProperty(PROP_USE_PROCESSED_IMAGES, "false").equalsIgnoreCase("true")));
        String originalExtension;
        if ((originalExtension = this.config.getProperty(PROP_IMAGE_ORIGINAL_EXTENSION)) == null) {
            originalExtension = ".jpg";
        }
        final String extension;
        Message.print("ColorizePointCloud", "Image extension to use =  " + (extension = useProcessedImages ? ".omi" : originalExtension));
        final String directory = FileSystem.getParentFile(this.resourcePath);
        String directoryName;
        if (useProcessedImages) {
            directoryName = directory + "/panorama1/processed";
        } else {
            directoryName = directory + "/panorama1/original";
        }
        // The returned directory is the one actually used to build image paths.
        final String subDirectoryName = MappingUtil.checkLinkDirectory(directoryName, false);
        final String imageDirectoryName = subDirectoryName + "/";
        if (this.progressMonitor != null) {
            String task;
            task = Settings.getLanguage("ext_panorama.colorize.pointcloud.reading", "Reading");
            // Progress runs from 0 to the photo count while image files are checked.
            this.progressMonitor.newTask(task, 0.0, this.photoHolders.size());
        }
        long counter = 0L;
        for (final PhotoHolder photoHolder : this.photoHolders) {
            ++counter;
            // Only the first full file name returned for a photo is used as its image.
            photoHolder.imageFileName = PhotoProject.getFullFileNames(photoHolder.photo, imageDirectoryName, extension)[0];
            if (!FileSystem.exists(photoHolder.imageFileName)) {
                Message.printError("ColorizePointCloud", null, "Image file '" + photoHolder.imageFileName + "' not found!");
                // Resources are released before every early return, so the photo project and any
                // reader opened here get closed.
                this.releaseRunResources(reader, pcReader);
                return "Image file '" + photoHolder.imageFileName + "' not found!";
            }
            try {
                photoHolder.imageSize = ImageUtil.getImageSize(photoHolder.imageFileName);
            } catch (Exception ex) {
                Message.printError("ColorizePointCloud", ex, "Image file '" + photoHolder.imageFileName + "' has invalid size!");
                this.releaseRunResources(reader, pcReader);
                return "Image file '" + photoHolder.imageFileName + "' has invalid size!";
            }
            if (photoHolder.imageSize == null || photoHolder.imageSize.width <= 0 || photoHolder.imageSize.height <= 0) {
                Message.printError("ColorizePointCloud", null, "Image file '" + photoHolder.imageFileName + "' has invalid size " + photoHolder.imageSize + "!");
                this.releaseRunResources(reader, pcReader);
                return "Image file '" + photoHolder.imageFileName + "' has invalid size " + photoHolder.imageSize + "!";
            }
            // The projection is built and converted into the metric CRS, so pixel lookups take
            // metric points produced by metricTransform.
            photoHolder.projection = PhotoProject.createPhotoProjection(photoHolder.photo, photoHolder.imageSize, this.metricCRS).transformToCRS(this.metricCRS);
            if (useProcessedImages) {
                photoHolder.projection = photoHolder.projection.toNormalizedPanorama();
            }
            // Photo positions are metric; the first one anchors the position grid.
            photoHolder.position = photoHolder.projection.getPosition().getCoordinate();
            Message.print("ColorizePointCloud",
                    "Image[" + photoHolder.index + "] '" + photoHolder.imageFileName + "' (" + photoHolder.imageSize.width + "," + photoHolder.imageSize.height + ")");
            if (this.progressMonitor != null) {
                String task2 = Settings.getLanguage("ext_panorama.colorize.pointcloud.reading",
                        "Reading") + " " + counter + " " + Settings.getLanguage("ext_panorama.colorize.pointcloud.images", "images");
                this.progressMonitor.position(counter);
                this.progressMonitor.setMessage(task2);
            }
        }
        if (this.progressMonitor != null) {
            String task2 = Settings.getLanguage("ext_panorama.colorize.pointcloud.read",
                    "Read") + " " + counter + " " + Settings.getLanguage("ext_panorama.colorize.pointcloud.images", "images");
            this.progressMonitor.position(0.0);
            this.progressMonitor.setMessage(counter + " " + task2);
        }
        // Anchoring the transform at the photo origin expressed in the point-cloud CRS places both
        // data sets in the same local metric frame.
        final Coordinate pcLocal = CRSTransform.transformCoordinate(photoLocal, this.photoCRS, pcCRS);
        this.metricTransform = CRSTransform.createTransform3D(pcCRS, OPoint3D.fromCoordinateI(pcLocal), this.metricCRS);
        Message.print("ColorizePointCloud", "Transform pointcloud to metric " + this.metricTransform);
        final boolean useTimestamps = pcTime && photoTime;
        this.useTimestamps = this.config.getProperty(PROP_USE_TIME, "" + useTimestamps).equalsIgnoreCase("true");
        // An explicit use.time=true is refused when either side lacks timestamps, since there
        // would be nothing to match.
        if (this.useTimestamps && !useTimestamps) {
            throw new RuntimeException(
                    "ColorizePointCloud : Unable to use timestamps to colorize, pointcloud: " + pcTime + ", photo: " + photoTime);
        }
        Message.print("ColorizePointCloud", "Using timestamp lookups? " + this.useTimestamps);
        this.timeRange = new Range();
        for (final PhotoHolder photoHolder2 : this.photoHolders) {
            photoHolder2.timestamp = PhotoProject.getTimestamp(photoHolder2.photo);
            this.timeRange.add(photoHolder2.timestamp);
            // -16777216 sets the alpha byte to full, and the random term adds a value below 2^24
            // for the RGB bits, so every debug color is opaque.
            photoHolder2.debugColor = -16777216 + (int) (16777216.0 * Math.random());
        }
        Message.print("ColorizePointCloud", "Time range " + this.timeRange);
        Message.print("ColorizePointCloud", "Time span " + (this.timeRange.getMax() - this.timeRange.getMin()));
        String maskFileName;
        if ((maskFileName = this.config.getProperty(PROP_MASK_FILENAME)) == null) {
            maskFileName = imageDirectoryName + "mask.bmp";
        }
        Message.print("ColorizePointCloud", "Image mask filename is '" + maskFileName + "'");
        // loadMask runs after all image sizes are known, so the size check below can compare every
        // photo.
        this.loadMask(maskFileName);
        if (this.maskSize != null) {
            for (final PhotoHolder photoholder : this.photoHolders) {
                if ((photoholder.imageSize.width != this.maskSize.width) || (photoholder.imageSize.height != this.maskSize.height)) {
                    throw new RuntimeException(
                            "ColorizePointCloud : Photo image file '" + photoholder.imageFileName + "' size " + photoholder.imageSize
                                    + " does not match image mask size " + this.maskSize);
                }
            }
        }
        // The timeline is precomputed so each point needs only one array lookup instead of a scan
        // over all photos. Example: with range 100..200 and 10000 slots, slot 0 covers time 100,
        // slot 9999 covers time 200, and the slots between step by about 0.01.
        if (this.useTimestamps) {
            final int size = ColorizePointCloud.TIMELINE_LIST_SIZE;
            Message.print("ColorizePointCloud", "Timeline size " + size);
            this.beforePhotos = new PhotoHolder[size];
            this.afterPhotos = new PhotoHolder[size];
            for (int i = 0; i < size; ++i) {
                final double t = i / (size - 1.0);
                final double time = this.timeRange.getInterpolatedValue(t);
                this.beforePhotos[i] = this.findClosestPhoto(time, true);
                this.afterPhotos[i] = this.findClosestPhoto(time, false);
                // Slot logging only happens for small tables, to keep the log short.
                if (size <= 100) {
                    Message.print("ColorizePointCloud", "Time slot " + i + " has before photo " + this.beforePhotos[i].index);
                }
                if (size <= 100) {
                    Message.print("ColorizePointCloud", "Time slot " + i + " has after photo " + this.afterPhotos[i].index);
                }
            }
        } else {
            // In grid mode only the grid geometry is set up here; the bounds and cell extents are
            // just logged, and the cell lists are created lazily in calculateColor.
            final double cellSize = ColorizePointCloud.POSITION_GRID_SIZE;
            final Coord3dDouble position = this.photoHolders.get(0).position;
            this.positionGrid = new Grid2D(position.getX(), position.getY(), cellSize, cellSize);
            Message.print("ColorizePointCloud", "Grid origin " + position.getX() + "," + position.getY());
            Message.print("ColorizePointCloud", "Grid cell size " + cellSize);
            this.cellPhotoLists = new TreeMap<>();
            final SpatialBounds pcBoundsMetric = pcReader.getPointBounds().transformToCRS(pcCRS, this.metricCRS);
            Message.print("ColorizePointCloud", "Metric bounds are " + pcBoundsMetric);
            final int minCellX = this.positionGrid.getMinCellX(pcBoundsMetric);
            final int minCellY = this.positionGrid.getMinCellY(pcBoundsMetric);
            final int maxCellX = this.positionGrid.getMaxCellX(pcBoundsMetric);
            final int maxCellY = this.positionGrid.getMaxCellY(pcBoundsMetric);
            Message.print("ColorizePointCloud",
                    "Cell extent X is " + minCellX + ".." + maxCellX + ", size " + (maxCellX - minCellX + 1));
            Message.print("ColorizePointCloud",
                    "Cell extent Y is " + minCellY + ".." + maxCellY + ", size " + (maxCellY - minCellY + 1));
            Message.print("ColorizePointCloud", "Cell count " + (maxCellX - minCellX + 1) * (maxCellY - minCellY + 1));
        }
        boolean writeOPC;
        // write.opc defaults to "true", so an OPC file is written unless the config says
        // otherwise.
        if (writeOPC = this.config.getProperty(PROP_WRITE_OPC, "true").equalsIgnoreCase("true")) {
            String fileName;
            if ((fileName = this.config.getProperty(PROP_TARGET_FILENAME)) == null) {
                fileName = MappingUtil.getColorizedPointCloudFileName(this.resourcePath);
            }
            final Properties props = new Properties();
            Double metricBlockSize = null;
            if (pcReader instanceof PointCloudReaderMR) {
                // If the reader exposes a metric cell size, it becomes the block size of the
                // output OPC file.
                metricBlockSize = (Double) ((PointCloudReaderMR) pcReader).getProperty("metricCellSize");
            }
            Message.print("ColorizePointCloud", "OPC metric cell size " + metricBlockSize);
            if (metricBlockSize != null) {
                props.setProperty("block.size", "" + metricBlockSize);
            }
            Message.print("ColorizePointCloud", "Target OPC file is '" + fileName + "'");
            // The standard provider reads all point attributes, and ColorizeProvider wraps it
            // together with this instance, which supplies the colors.
            final PointCloudProvider standardProvider = StandardProvider.create(pcReader, false, ReadRequest.READ_ALL);
            final ColorizeProvider colorizeProvider = new ColorizeProvider(standardProvider, this);
            Message.print("ColorizePointCloud",
                    "Target OPC write result is " + OPCFile.writeFile(fileName, pcCRS, colorizeProvider, props,
                            this.progressMonitor));
            // After writing, the photo project, the point-cloud reader and the provider are all
            // closed here.
            this.photoProject.close();
            this.photoProject = null;
            pcReader.close();
            colorizeProvider.close();
            // A cancelled write returns before the companion files are copied.
            if (this.progressMonitor != null && this.progressMonitor.shouldCancel()) {
                return null;
            }
            File ordSourceFile;
            // The .ord and .olg files that sit next to the source point cloud are copied next to
            // the target under the same base name.
            if ((ordSourceFile = new File(Files.replaceExtension(pcFileName, "ord"))).exists()) {
                final File ordTargetFile = new File(Files.replaceExtension(fileName, "ord"));
                Message.print("ColorizePointCloud",
                        "Copy '" + ordSourceFile.getAbsolutePath() + "' to '" + ordTargetFile.getAbsolutePath() + "'");
                Files.copyFile(ordSourceFile, ordTargetFile, null);
            }
            File olgSourceFile;
            if ((olgSourceFile = new File(Files.replaceExtension(pcFileName, "olg"))).exists()) {
                final File olgTargetFile = new File(Files.replaceExtension(fileName, "olg"));
                Message.print("ColorizePointCloud",
                        "Copy '" + olgSourceFile.getAbsolutePath() + "' to '" + olgTargetFile.getAbsolutePath() + "'");
                Files.copyFile(olgSourceFile, olgTargetFile, null);
            }
        } else {
            String fileName2;
            if ((fileName2 = this.config.getProperty(PROP_TARGET_FILENAME)) == null) {
                fileName2 = MappingUtil.getColorizedPointCloudAttributeFileName(this.resourcePath);
            }
            // In the attribute-file branch, the formula object wraps this instance and the
            // timestamp choice.
            final ColorizeAttributeFormula formulaAttribute = new ColorizeAttributeFormula(this, this.useTimestamps);
            OPCFile.createAttributeFile(pcFileName, fileName2, formulaAttribute.getFormulaAttribute(), formulaAttribute, this.progressMonitor);
            this.releaseRunResources(reader, pcReader);
        }
        return null;
    }

    /**
     * Always closes the photo project, but closes the point-cloud reader only when run opened it
     * itself, that is, when the caller passed null.
     */
    private void releaseRunResources(final PointCloudReader reader, final PointCloudReader pcReader) throws Exception {
        this.photoProject.close();
        this.photoProject = null;
        if (reader == null) {
            pcReader.close();
        }
    }

    /**
     * Takes candidates in order of preference and returns the first one whose projection of the
     * current point is in view and lands on an unmasked pixel. Without a mask, or when every
     * candidate is out of view or masked, the first candidate is returned.
     */
    private PhotoHolder pickUnmaskedHolder(final PhotoHolder[] list) {
        if (this.maskPixels == null) {
            return list[0];
        }
        for (int i = 0; i < list.length; ++i) {
            final PhotoHolder holder = list[i];
            // The projection is applied to a copy, so scratchWorldPoint keeps the metric point for
            // the final pixel lookup in calculateColor.
            final boolean inVisualField = holder.projection.getPixelPositionWorld(this.scratchWorldPoint.copyTo(this.scratchWorldPoint2),
                    this.pixelPosition, true);
            if (inVisualField) {
                final int xi = this.pixelPosition.getXi();
                final int yi = this.pixelPosition.getYi();
                if (!this.maskPixels[yi * this.maskSize.width + xi]) {
                    return holder;
                }
            }
        }
        return list[0];
    }

    /**
     * Returns the image from a most-recently-used cache and moves a hit to the front. On a miss it
     * reads the file, puts it at the front, and evicts from the back.
     */
    private BufferedImage loadImage(final PhotoHolder holder) throws Exception {
        long cacheSize = 0L;
        for (int i = 0; i < this.imageCache.size(); ++i) {
            final Pair<String, BufferedImage> pair = this.imageCache.get(i);
            final String filename = pair.getElement0();
            final BufferedImage bufferedImage = pair.getElement1();
            // Estimates 4 bytes per pixel; for example, a 4000 x 2000 image counts as 32,000,000
            // bytes. On a hit the sum only covers entries scanned so far; on a miss it covers
            // every cached image before the new one is added.
            cacheSize += bufferedImage.getWidth() * bufferedImage.getHeight() << 2;
            if (holder.imageFileName.equals(filename)) {
                if (i > 0) {
                    this.imageCache.remove(i);
                    this.imageCache.add(0, pair);
                }
                return bufferedImage;
            }
        }
        final BufferedImage image = ImageReadManager.readBufferedImage(holder.imageFileName);
        ++this.loadedImageCount;
        this.imageCache.add(0, new Pair<>(holder.imageFileName, image));
        // With a positive cache size, entries are trimmed to that count. Otherwise at most one
        // oldest entry is dropped per load, and only when the earlier images exceed half the
        // maximum heap.
        if (this.imageCacheSize > 0) {
            for (int removeCount = this.imageCache.size() - this.imageCacheSize, j = 0; j < removeCount; ++j) {
                this.imageCache.remove(this.imageCache.size() - 1);
            }
        } else if (cacheSize > Runtime.getRuntime().maxMemory() / 2L) {
            this.imageCache.remove(this.imageCache.size() - 1);
        }
        Message.print("ColorizePointCloud", "Loaded image " + this.loadedImageCount + " '" + FileSystem.getName(holder.imageFileName, true) + "' at point " + this.pointCounter +
                " and cache-number = " + this.imageCache.size());
        return image;
    }

    /**
     * Transforms the point into the metric CRS, picks a photo by time or by position, projects the
     * point into that photo and sets the sampled pixel as its color. A null point returns null. On
     * any exception the error is logged and the point is returned without a new color.
     */
    public final CloudPoint calculateColor(final CloudPoint cloudPoint) {
        if (cloudPoint == null) {
            return null;
        }
        try {
            ++this.pointCounter;
            this.scratchWorldPoint.setXYZ(cloudPoint.getX(), cloudPoint.getY(), cloudPoint.getZ());
            this.metricTransform.transform(this.scratchWorldPoint, this.scratchWorldPoint);
            double gpsTime = 0.0;
            PhotoHolder photo;
            if (this.useTimestamps) {
                if (this.gpsTimeIndex < 0) {
                    this.gpsTimeIndex = PointAttribute.indexOfName(cloudPoint.getAttributes(), StandardAttributes.GPS_TIME.getName());
                }
                gpsTime = StandardAttributes.checkGPSTime(cloudPoint.getAttributeValue(this.gpsTimeIndex).getFloat8());
                // Maps the point time to the nearest timeline slot. Example: range 100..200 and
                // time 150.3 give fraction 0.503, times 9999 is 5029.497, plus 0.5 truncates to
                // slot 5029. Times outside the range are clamped to the first or last slot.
                int timelineIndex = (int) (0.5 + this.timeRange.getInterpolation(gpsTime) * (this.beforePhotos.length - 1));
                if (timelineIndex < 0) {
                    timelineIndex = 0;
                }
                if (timelineIndex >= this.beforePhotos.length) {
                    timelineIndex = this.beforePhotos.length - 1;
                }
                final PhotoHolder before = this.beforePhotos[timelineIndex];
                final PhotoHolder after = this.afterPhotos[timelineIndex];
                final double beforeTimeDiff = Math.abs(gpsTime - before.timestamp);
                final double afterTimeDiff = Math.abs(gpsTime - after.timestamp);
                // Puts the photo closer in time first so pickUnmaskedHolder prefers it; the other
                // photo is used only if the first one is masked or out of view.
                final PhotoHolder before2 = (afterTimeDiff < beforeTimeDiff) ? after : before;
                final PhotoHolder after2 = (afterTimeDiff < beforeTimeDiff) ? before : after;
                photo = this.pickUnmaskedHolder(new PhotoHolder[] { before2, after2 });
            } else {
                final GridPoint2D localcellIndex;
                // Fills the shared scratch cellIndex for the current metric point; cellCoord holds
                // the point's own x,y for ranking candidates.
                this.positionGrid.getCellIndex(this.scratchWorldPoint, localcellIndex = this.cellIndex);
                this.cellCoord.setX(this.scratchWorldPoint.getX());
                this.cellCoord.setY(this.scratchWorldPoint.getY());
                final GridPoint2D cellIndex2 = localcellIndex;
                final Coord2dDouble position = this.cellCoord;
                final GridPoint2D cellIndex3 = cellIndex2;
                final ColorizePointCloud colorizePointCloud = this;
                ClosestPhotoList list;
                if ((list = colorizePointCloud.cellPhotoLists.get(cellIndex3)) == null) {
                    // The offset of 0.5 places the new list at the centre of the cell rather than
                    // at its corner.
                    final double cellPositionX = colorizePointCloud.positionGrid.getCellPositionX(cellIndex3.x + 0.5);
                    final double cellPositionY = colorizePointCloud.positionGrid.getCellPositionY(cellIndex3.y + 0.5);
                    list = colorizePointCloud.createClosestPhotoList(new Coord2dDouble(cellPositionX, cellPositionY));
                    // The key must be a copy, because cellIndex is overwritten for every point and
                    // a stored scratch object would change the map key.
                    colorizePointCloud.cellPhotoLists.put(cellIndex3.copy(), list);
                    Message.print("ColorizePointCloud",
                            "Grid cell (" + cellIndex3.x + "," + cellIndex3.y + ") (" + colorizePointCloud.cellPhotoLists.size() + ") at point " +
                                    colorizePointCloud.pointCounter);
                }
                photo = this.pickUnmaskedHolder(list.getClosestPhotos(position));
            }
            // Projects scratchWorldPoint itself, which pickUnmaskedHolder left unchanged by
            // testing only copies.
            photo.projection.getPixelPositionWorld(this.scratchWorldPoint, this.pixelPosition, true);
            final int rgb;
            final BufferedImage bi;
            rgb = (bi = this.loadImage(photo)).getRGB(this.pixelPosition.getXi(), this.pixelPosition.getYi());
            int usingRgb;
            if (this.debugColors) {
                usingRgb = photo.debugColor;
            } else {
                usingRgb = rgb;
            }
            // Detailed logging covers only the first nine points, whose counter values are 1 to 9.
            if (this.pointCounter < 10L) {
                final OPoint3D local = new OPoint3D(cloudPoint.getX(), cloudPoint.getY(), cloudPoint.getZ(), true);
                this.metricTransform.transform(local, local);
                Message.print("ColorizePointCloud", "Point index = " + this.pointCounter);
                Message.print("ColorizePointCloud", "Point pos = " + local + " (m)");
                if (this.timeRange != null) {
                    Message.print("ColorizePointCloud", "Point time = " + (gpsTime - this.timeRange.getMin()));
                }
                Message.print("ColorizePointCloud", "Photo index = " + photo.index);
                Message.print("ColorizePointCloud", "Photo name = '" + PhotoProject.getPhotoId(photo.photo) + "'");
                if (this.timeRange != null) {
                    Message.print("ColorizePointCloud", "Photo time = " + (photo.timestamp - this.timeRange.getMin()));
                }
                Message.print("ColorizePointCloud", "Photo pos = " + photo.projection.getPosition() + " (m)");
                Message.print("ColorizePointCloud", "Pos distance = " + local.subtract(photo.projection.getPosition()).getLength() + " (m)");
                Message.print("ColorizePointCloud", "Pixel size = " + bi.getWidth() + "," + bi.getHeight());
                Message.print("ColorizePointCloud", "Pixel pos = " + this.pixelPosition.getXi() + "," + this.pixelPosition.getYi());
                Message.print("ColorizePointCloud", "Photo projection = " + photo.projection);
            }
            // In debug mode the sampled pixel is still read, but the photo's debug color replaces
            // it.
            cloudPoint.setColor(usingRgb);
        } catch (Exception ex) {
            Message.printError("ColorizePointCloud", ex, "Error while getting point color");
        }
        return cloudPoint;
    }

    /**
     * Runs from the command line: "run" gives the mapping resource path and "type" defaults to
     * "opc"; any other type writes an attribute file. Exits with 2 when the resource is missing, 1
     * on an exception, and 0 otherwise.
     */
    public static void main(final String[] args) {
        try {
            final Arguments arguments = new Arguments(args);
            Start.init(arguments);
            Message.print("ColorizePointCloud", "Start colorize pointcloud");
            String path;
            if (!FileSystem.exists(path = arguments.getValue("run"))) {
                Message.print("ColorizePointCloud", "Failed to find Mapping Resource '" + path + "'");
                Start.exit(2);
            }
            final String targetType = arguments.getValue("type", "opc");
            final Properties config = new Properties();
            // Only write.opc is set, so every other option falls back to its default, and no
            // progress monitor is used.
            config.setProperty("write.opc", "" + targetType.equalsIgnoreCase("opc"));
            final ColorizePointCloud cpc = new ColorizePointCloud(path, config, null);
            cpc.run(null);
            Message.print("ColorizePointCloud", "Done");
            Start.exit(0);
        } catch (Exception ex) {
            Message.printError("ColorizePointCloud", ex, "Error");
            Start.exit(1);
        }
    }
}
