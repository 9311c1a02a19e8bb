package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactoryManager;
import com.torvibex.orbit.core.coordinate.system.Ellipsoid;
import com.torvibex.orbit.core.coordinate.system.Operation;
import com.torvibex.orbit.core.coordinate.system.OperationMethod;
import com.torvibex.orbit.core.coordinate.system.ReverseMethod;
import com.torvibex.orbit.core.coordinate.system.WellKnownText;
import com.torvibex.orbit.core.coordinate.system.WellKnownTextFile;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.cache.CachedImage;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.tile.TileDataReader;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Operation method that correct a projection or a transformation with a grid.    
 */
public final class ProjectionGrid extends OperationMethod {
    /**
     * Cache of the projection grids.
     */
    private static final TreeMap<String, ProjectionGrid> gridCache = new TreeMap<String, ProjectionGrid>();
    /**
     * Debugging facility for this program.
     */
    public static boolean DEBUG = false;
    /**
     * Iteration control.
     */
    private static int debugIteration = 0;
    /**
     * GRS80 ellipsoid.
     */
    private final static Ellipsoid grs80Ellipsoid;


    static {
        grs80Ellipsoid = new Ellipsoid(0, "GRS80", 9001, 6.378137E06, 0.0, 6.3567523141E06);
    }

    /**
     * Check if a file is a grid file.
     *
     * @param filename File name to check.
     * @return True if the file is a grid file.
     */
    public static boolean isGridFile(String filename) {
        filename = FileSystem.getName(filename, true);
        return CRSFactoryManager.isProjectionGrid(filename);
    }

    /**
     * Get the CRS of a grid file from its name.
     *
     * @param filename Grid file name.
     * @return CRS of the grid file.
     */
    public static String getGridFileCRS(String filename) {
        filename = FileSystem.getName(filename, false);
        // Skip the "projection_grid_" prefix
        return Strings.substringFrom(filename, 16);
    }

    /**
     * Create a grid, or return the cached one for the same CRS.
     *
     * @param filename Grid file name.
     * @return The projection grid.
     * @throws Exception Unexpected error.
     */
    public static ProjectionGrid createGrid(String filename) throws Exception {
        String crs = getGridFileCRS(filename);
        // Grids are cached by the CRS part of the file name. A second call for the same CRS
        // returns the first grid even if the path differs.
        ProjectionGrid grid = gridCache.get(crs);
        if(grid != null) return grid;
        Message.print("ProjectionGrid", "Creating projection grid '" + filename + "'");
        // The constructor loads the grid and throws on a missing file, so a grid that fails to
        // load is never cached.
        grid = new ProjectionGrid(filename);
        gridCache.put(crs, grid);
        return grid;
    }

    /**
     * List available grids.
     *
     * @return  Grids by CRS code.
     */
    public static TreeMap<String,ProjectionGrid> listAvailableGrids() {
        // Returns the cache itself, not a copy, so changes made by the caller change the cache.
        return gridCache;
    }

    /**
     * Check if a grid exists.
     *
     * @param crsCode CRS code.
     * @return True if a grid exists.
     */
    public static boolean hasGrid(String crsCode) {
        // Only grids already created are seen here. Grid files on disk that were never loaded
        // count as absent.
        if (gridCache.get(crsCode) != null) return true;
        return false;
    }

    
    /**
     * Look and attach a projection grid.
     *
     * @param crs CRS to attach.
     * @return True if a grid was found.
     * @throws Exception Unexpected error.
     */
    public static boolean attachToCRS(CRS crs) throws Exception {
        // Only a projected CRS with a positive code, a projection and a method can take a grid.
        if (crs.getCode() <= 0) {
            return false;
        }
        if (!crs.isProjected()) {
            return false;
        }
        Operation projection;
        OperationMethod method;
        if ((projection = crs.getProjection()) == null) {
            return false;
        }
        if ((method = projection.getMethod()) == null) {
            return false;
        }
        // The cache is keyed by the CRS string code, so a grid is read from disk at most once per
        // CRS. The system folder is checked before the user folder, so a system grid wins when
        // both exist.
        ProjectionGrid grid = gridCache.get(crs.getStringCode());
        if (grid == null) {
            Message.print("ProjectionGrid", "Checking projection grid for CRS " + crs.getCode());
            String crsFile;
            if (FileSystem.exists(crsFile = CRSFactoryManager.getProjectionGridFile(CRSFactoryManager.getSystemCRSFolder(), crs))) {
                grid = new ProjectionGrid(crsFile);
                gridCache.put(crs.getStringCode(), grid);
            } else if (FileSystem.exists(crsFile = CRSFactoryManager.getProjectionGridFile(CRSFactoryManager.getUserCRSFolder(), crs))) {
                grid = new ProjectionGrid(crsFile);
                gridCache.put(crs.getStringCode(), grid);
            }
        }
        if (grid == null) {
            return false;
        }
        Message.print("ProjectionGrid", "Applying projection grid to CRS " + crs.getCode());
        if (!grid.isLoaded()) {
            throw new RuntimeException("ProjectionGrid : Projection grid " + crs.getStringCode() + " has not been loaded yet");
        }

        //
        // Any projection grid that is also a transformation, will be
        // used as a replacement for a transformation (method).
        //
        if (grid.isTransformation()) {
            // Returning early stops a repeated call from wrapping a ReverseMethod inside another
            // one.
            if (crs.getTransformationToWGS().getMethod() instanceof ReverseMethod) {
                return true;
            }
            ReverseMethod reverse = new ReverseMethod(grid);
            Operation transformation = new Operation(0, method.getName(), Operation.TYPE_TRANSFORMATION, crs.getCode(), CRS.WGS84_GEOCENTRIC, projection.getAreaOfUse(), reverse);
            transformation.setSourceCRS(crs);
            Message.print("ProjectionGrid", "Using projection grid as transformation to WGS84 for CRS " + crs.getCode());
            crs.setTransformationToWGS(transformation);

        } else {

            //
            // Any other projection grid will be used to correct any projection.
            //
            if (projection.getMethod() instanceof ProjectionGrid) {
                return true;
            }
            // The full CRS object is set only on the ends whose code matches this CRS, so that
            // initialise sees it before the method is swapped.
            if (projection.getSourceCRScode() == crs.getCode()) {
                projection.setSourceCRS(crs);
            }
            if (projection.getTargetCRScode() == crs.getCode()) {
                projection.setTargetCRS(crs);
            }
            projection.initialise();
            // The original method becomes the grid's inner projection before the grid replaces it,
            // so forward and reverse delegate to it. This replaces any projection read from
            // custom.projection, and the cached grid is the same object for every CRS with this
            // code.
            grid.setProjection(method);
            Message.print("ProjectionGrid", "Using projection grid for CRS " + crs.getCode());
            projection.setMethod(grid);
        }
        return true;
    }


    /**
     * Projection used, or null if none.
     */
    private OperationMethod customProjection;
    /**
     * If true, the correction is applied in geographic degrees before the projection, otherwise in projected units after it.
     */
    private boolean geographicGrid;
    /**
     * Grid definition CRS.
     */
    private String gridCRS;
    /**
     * Grid file, the name of the grid definition file in the resources.
     */
    private String gridFile;
    /**
     * If true, the projection grid can be used to correct a projection.
     */
    private boolean enabled;
    /**
     * Indicates that the grid is used as a transformation.
     */
    private boolean transformation;
    /**
     * Reverse the correction grid like shift -> unshift.
     */
    private boolean reverseGrid;
    /**
     * Configuration properties.
     */
    private Properties properties;
    /**
     * Distortion model X-axis file.
     */
    private String xGridFile;
    /**
     * Distortion model X-axis image.
     */
    private CachedImage xImage;
    /**
     * Width of the cached samples for the X-axis.
     */
    private int xWidth;
    /**
     * Height of the cached samples for the X-axis.
     */
    private int xHeight;
    /**
     * If true, lazy load all available samples.
     */
    private boolean xLazy;
    /**
     * Cached samples for the X-axis.
     */
    private float[] xSamples;
    /**
     * Transform between the grid pixel coordinate and the grid world coordinate for the X-axis.
     */
    private AffineTransform xTransform;
    /**
     * Transform between the grid world coordinate and the grid pixel coordinate for the X-axis.
     */
    private AffineTransform xInverseTransform;
    /**
     * Last default sample value used for the X-axis.
     */
    private double defaultX;
    /**
     * Distortion model Y-axis file.
     */
    private String yGridFile;
    /**
     * Distortion model Y-axis image.
     */
    private CachedImage yImage;
    /**
     * Width of the cached samples for the Y-axis.
     */
    private int yWidth;
    /**
     * Height of the cached samples for the Y-axis.
     */
    private int yHeight;
    /**
     * If true, lazy load all available samples.
     */
    private boolean yLazy;
    /**
     * Cached samples for the Y-axis.
     */
    private float[] ySamples;
    /**
     * Transform between the grid pixel coordinate and the grid world coordinate for the Y-axis.
     */
    private AffineTransform yTransform;
    /**
     * Transform between the grid world coordinate and the grid pixel coordinate for the Y-axis.
     */
    private AffineTransform yInverseTransform;
    /**
     * Last default sample value used for the Y-axis.
     */
    private double defaultY;
    /**
     * Distortion model Z-axis file.
     */
    private String zGridFile;
    /**
     * Distortion model Z-axis image.
     */
    private CachedImage zImage;
    /**
     * Width of the cached samples for the Z-axis.
     */
    private int zWidth;
    /**
     * Height of the cached samples for the Z-axis.
     */
    private int zHeight;
    /**
     * If true, lazy load all available samples.
     */
    private boolean zLazy;
    /**
     * Cached samples for the Z-axis.
     */
    private float[] zSamples;
    /**
     * Transform between the grid pixel coordinate and the grid world coordinate for the Z-axis.
     */
    private AffineTransform zTransform;
    /**
     * Transform between the grid world coordinate and the grid pixel coordinate for the Z-axis.
     */
    private AffineTransform zInverseTransform;
    /**
     * Last default sample value used for the Z-axis.
     */
    private double defaultZ;
    /**
     * Promise resolved when the grid is loaded.
     */
    private APromise<ProjectionGrid> loadPromise;


    /**
     * Create a new projection grid.
     *
     * @param filename Grid file name and identifier.
     * @throws Exception Unexpected error.
     */
    public ProjectionGrid(String filename) throws Exception {
        // The grid is loaded straight away, so construction throws when any required file is
        // missing.
        super(1, "projectionGrid", null);
        this.gridFile = filename;
        this.gridCRS = getGridFileCRS(filename);
        this.properties = null;
        this.customProjection = null;
        this.enabled = false;
        this.transformation = false;
        this.geographicGrid = false;
        this.reverseGrid = false;
        this.xGridFile = null;
        this.xImage = null;
        this.xWidth = 0;
        this.xHeight = 0;
        this.xLazy = false;
        this.xSamples = null;
        this.xTransform = null;
        this.xInverseTransform = null;
        this.defaultX = 0.0;
        this.yGridFile = null;
        this.yImage = null;
        this.yWidth = 0;
        this.yHeight = 0;
        this.yLazy = false;
        this.ySamples = null;
        this.yTransform = null;
        this.yInverseTransform = null;
        this.defaultY = 0.0;
        this.zGridFile = null;
        this.zImage = null;
        this.zWidth = 0;
        this.zHeight = 0;
        this.zLazy = false;
        this.zSamples = null;
        this.zTransform = null;
        this.zInverseTransform = null;
        this.defaultZ = 0.0;
        defaultX = 0.0;
        defaultY = 0.0;
        defaultZ = 0.0;
        loadPromise = new APromise<ProjectionGrid>();
        load();
    }


    /**
     * Check if this grid has been loaded.
     *
     * @return True if loaded.
     */
    public final boolean isLoaded() {
        return loadPromise.isResolved();
    }

    /**
     * Load this grid.
     *
     * @return This grid.
     * @throws Exception Unexpected error.
     */
    public final ProjectionGrid load() throws Exception {
        // Loading runs once. The promise is resolved only at the very end, so a load that throws
        // leaves the grid unloaded and a later call tries again.
        if (isLoaded()) {
            return this;
        }
        Message.print("ProjectionGrid", "Loading projection grid for CRS '" + gridCRS + "'");
        String configFile;
        if (!FileSystem.exists(configFile = Settings.replaceMetaMappings(gridFile))) {
            throw new RuntimeException("ProjectionGrid : Failed to find configuration file '" + configFile + "' for projection grid CRS '" + gridCRS + "'");
        }
        properties = Resources.getProperties(configFile);
        // A flag is true only for the text "true" in any case. enabled defaults to true and the
        // other flags default to false.
        enabled = Strings.equalsIgnoreCase(properties.getProperty("enabled", "true"), "true");
        Message.print("ProjectionGrid", "Enabled? " + enabled);
        transformation = Strings.equalsIgnoreCase(properties.getProperty("transformation", "false"), "true");
        Message.print("ProjectionGrid", "Transformation? " + transformation);
        geographicGrid = Strings.equalsIgnoreCase(properties.getProperty("geographic.grid", "false"), "true");
        Message.print("ProjectionGrid", "Geographic grid? " + geographicGrid);
        reverseGrid = Strings.equalsIgnoreCase(properties.getProperty("reverse.grid", "false"), "true");
        Message.print("ProjectionGrid", "Reverse grid? " + reverseGrid);
        if (Strings.equalsIgnoreCase(properties.getProperty("custom.projection", "false"), "true")) {
            String prjFile;
            if (!FileSystem.exists(prjFile = FileSystem.getSiblingFile(configFile, "projection_grid_" + gridCRS + "_projection.prj"))) {
                throw new RuntimeException("ProjectionGrid : Failed to find projection file '" + prjFile + "' for projection CRS '" + gridCRS + "'");
            }
            // The projection file is read as its own CRS. The projection is bound to that CRS as
            // both source and target before initialize, so it can run without the caller's CRS.
            CRS crs = WellKnownText.readTextForm("0", WellKnownTextFile.readFileText(prjFile));
            Operation projection = crs.getProjection();
            customProjection = crs.getProjection().getMethod();
            projection.setSourceCRS(crs);
            projection.setTargetCRS(crs);
            customProjection.initialize(projection);
            Message.print("ProjectionGrid", "Using custom projection " + customProjection);
        }
        xGridFile = FileSystem.getSiblingFile(configFile, "projection_grid_" + gridCRS + "_x.omi");
        if (!FileSystem.exists(xGridFile)) {
            throw new RuntimeException("ProjectionGrid : Failed to find raster file '" + xGridFile + "' for projection CRS '" + gridCRS + "'");
        }
        xImage = CachedImage.openFile(1, xGridFile, 0);
        xWidth = xImage.getImage().getWidth();
        xHeight = xImage.getImage().getHeight();
        Message.print("ProjectionGrid", "X grid size is (" + xWidth + "," + xHeight + ")");
        // Grids under 1048576 samples (1024 x 1024) are later read whole into a float array of at
        // most 4 MiB per axis. Larger grids are sampled through the image. A grid of 800 x 600 =
        // 480000 samples is kept whole.
        xLazy = (xWidth * xHeight) < 1048576;
        if (xLazy) {
            Message.print("ProjectionGrid", "Lazy loading the whole X grid");
        }
        // The georeference file maps pixel to world. Lookups use its inverse, and createInverse
        // throws if the transform cannot be inverted.
        xTransform = GeoreferenceFile.readAsync(xGridFile).waitFor();
        xInverseTransform = xTransform.createInverse();
        yGridFile = FileSystem.getSiblingFile(configFile, "projection_grid_" + gridCRS + "_y.omi");
        if (!FileSystem.exists(yGridFile)) {
            throw new RuntimeException("ProjectionGrid : Failed to find raster file '" + yGridFile + "' for projection CRS '" + gridCRS + "'");
        }
        yImage = CachedImage.openFile(1, yGridFile, 0);
        yWidth = yImage.getImage().getWidth();
        yHeight = yImage.getImage().getHeight();
        Message.print("ProjectionGrid", "Y grid size is (" + yWidth + "," + yHeight + ")");
        yLazy = (yWidth * yHeight) < 1048576;
        if (yLazy) {
            Message.print("ProjectionGrid", "Lazy loading the whole Y grid");
        }
        yTransform = GeoreferenceFile.readAsync(yGridFile).waitFor();
        yInverseTransform = yTransform.createInverse();
        // Without a height grid Z stays unset, and the null zInverseTransform then makes every Z
        // correction zero.
        zGridFile = null;
        boolean hasHeightGrid = Strings.equalsIgnoreCase(properties.getProperty("has.height.grid", "false"), "true");
        Message.print("ProjectionGrid", "Has height grid? " + hasHeightGrid);
        if (hasHeightGrid) {
            zGridFile = FileSystem.getSiblingFile(configFile, "projection_grid_" + gridCRS + "_z.omi");
            if (!FileSystem.exists(zGridFile)) {
                throw new RuntimeException("ProjectionGrid : Failed to find raster file '" + zGridFile + "' for projection CRS '" + gridCRS + "'");
            }
            zImage = CachedImage.openFile(1, zGridFile, 0);
            zWidth = zImage.getImage().getWidth();
            zHeight = zImage.getImage().getHeight();
            Message.print("ProjectionGrid", "Z grid size is (" + zWidth + "," + zHeight + ")");
            zLazy = (zWidth * zHeight) < 1048576;
            if (zLazy) {
                Message.print("ProjectionGrid", "Lazy loading the whole Z grid");
            }
            zTransform = GeoreferenceFile.readAsync(zGridFile).waitFor();
            zInverseTransform = zTransform.createInverse();
        }
        Message.print("ProjectionGrid", "Loaded projection grid for CRS '" + gridCRS + "'");
        loadPromise.resolve(this);
        return this;
    }

    /**
     * Check if this grid is ready.
     *
     * @return Promise.
     */
    public final APromise<ProjectionGrid> isReady() {
        return loadPromise;
    }


    /**
     * Return the CRS associated to this grid.
     *
     * @return CRS.
     */
    public final String getCRS() {
        return gridCRS;
    }

    /**
     * Indicates if the grid is used as a transformation.
     *
     * @return True if this grid is to be considered as a transformation.
     */
    public final boolean isTransformation() {
        return transformation;
    }

    /**
     * Switch this grid to transformation mode.
     *
     * @param transformation The grid is used as a transformation.
     */
    public final void setTransformation(boolean transformation) {
        this.transformation = transformation;
    }

    /**
     * Indicates if the grid is used as a projection.
     *
     * @return True if this grid needs a projection configuration.
     */
    public final boolean isProjection() {
        if (!transformation) return true;
        return false;
    }

    /**
     * Get the projection used by this grid, or null.
     *
     * @return The projection used.
     */
    public final OperationMethod getProjection() {
        return customProjection;
    }

    /**
     * Set the projection used by this grid.
     *
     * @param customProjection A projection used to apply the grid to
     *                         the projected coordinate grid system.
     */
    public final void setProjection(OperationMethod customProjection) {
        this.customProjection = customProjection;
    }

    /**
     * Indicates if the grid is enabled.
     *
     * @return True if the grid is enabled.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Enable or disable this grid.
     *
     * @param enabled Enable or disable this grid.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Two grids are compatible when they share the same grid CRS.
     */
    @Override
    public final boolean isCompatible(OperationMethod operation) {
        ProjectionGrid grid;
        if (!(operation instanceof ProjectionGrid)) {
            return false;
        }
        // Compatibility depends only on the grid CRS, not on the flags or the inner projection.
        return (grid = (ProjectionGrid) operation).gridCRS.equals(gridCRS);
    }


    /**
     * Get the grid correction for this axis.
     *
     * @param axis           Axis name.
     * @param x              X value.
     * @param y              Y value.
     * @param transform      Grid transformation.
     * @param width          Grid live width.
     * @param height         Grid live height.
     * @param samples        Cached samples.
     * @param image          Cached image.
     * @param defaultSample  Default sample.
     * @throws Exception Unexpected error.
     */
    public static double getGridCorrection(String axis, double x, double y,
                                           AffineTransform transform,
                                           int width, int height, float[] samples, CachedImage image, double defaultSample) throws Exception {
        // A null transform means the axis has no grid, as for Z when has.height.grid is false. It
        // then adds zero rather than the default sample.
        if (transform == null) {
            return 0.0;
        }
        if (DEBUG) {
            debugIteration++;
            Message.print("ProjectionGrid", "Debug iteration: " + debugIteration);
            // Debug output switches itself off after 100 lookups, so a bulk reprojection does not
            // flood the log. The counter is static and shared by all grids.
            if (debugIteration > 100) DEBUG = false;
        }
        if (DEBUG) Message.print("ProjectionGrid", "World pixel: " + x + "," + y + ", transform " + transform);
        Point2D.Double pos = new Point2D.Double(x, y);
        // The transform passed in is the world-to-pixel inverse. pos is overwritten in place with
        // the pixel position, and its fractional part drives the interpolation.
        transform.transform(pos, pos);
        if (DEBUG)
            Message.print("ProjectionGrid", "Grid pixel: " + pos.x + "," + pos.y + " (raster size " + width + "x" + height + ")");
        int rx = (int) pos.x;
        int ry = (int) pos.y;
        // These four checks keep all four neighbours inside the raster: columns rx and rx+1, rows
        // ry-1 and ry. A point that fails any of them gets the axis default, which prepareForArea
        // may have updated.
        if (rx < 0) {
            return defaultSample;
        }
        if (ry - 1 < 0) {
            return defaultSample;
        }
        if (rx + 1 >= width) {
            return defaultSample;
        }
        if (ry >= height) {
            return defaultSample;
        }
        double t, u, tInv, uInv;
        double va, vb, vc, vd;
        t = pos.x - rx;
        u = pos.y - ry;
        tInv = 1.0 - t;
        uInv = 1.0 - u;
        if (DEBUG) Message.print("ProjectionGrid", "Grid rx: " + rx + " of " + width);
        if (DEBUG) Message.print("ProjectionGrid", "Grid ry: " + ry + " (" + (height - 1 - ry) + ") of " + height);
        if (DEBUG) Message.print("ProjectionGrid", "Grid t: " + t + " (left to right in pixel space)");
        if (DEBUG) Message.print("ProjectionGrid", "Grid u: " + uInv + " (bottom to top in pixel space)");
        if (samples != null) {
            // Cached samples are row-major, with index = column + width * row. For width 100,
            // pixel (3, 7) is index 703.
            vc = samples[rx + width * (ry)];
            vd = samples[rx + 1 + width * (ry)];
            va = samples[rx + 1 + width * (ry - 1)];
            vb = samples[rx + width * (ry - 1)];
            if (DEBUG) Message.print("ProjectionGrid", "Grid c0 (TL): " + vc);
            if (DEBUG) Message.print("ProjectionGrid", "Grid c1 (TR): " + vd);
            if (DEBUG) Message.print("ProjectionGrid", "Grid c2 (BL): " + va);
            if (DEBUG) Message.print("ProjectionGrid", "Grid c3 (BR): " + vb);
        } else {
            // One SampleValue is reused for the four reads, and each value is copied out before
            // the next read. If any single read fails, the whole correction falls back to the
            // default.
            SampleValue sample = SampleValue.create(0.0);
            if (!image.getSample(rx, ry, 0, sample)) {
                return defaultSample;
            }
            vc = sample.getValue();
            if (!image.getSample(rx + 1, ry, 0, sample)) {
                return defaultSample;
            }
            vd = sample.getValue();
            if (!image.getSample(rx + 1, ry - 1, 0, sample)) {
                return defaultSample;
            }
            va = sample.getValue();
            if (!image.getSample(rx, ry - 1, 0, sample)) {
                return defaultSample;
            }
            vb = sample.getValue();
        }
        // Bilinear blend over columns rx, rx+1 and rows ry-1, ry. Row ry takes weight u and row
        // ry-1 takes 1-u. Column rx+1 takes t and column rx takes 1-t. The four weights always sum
        // to 1. For pixel position (2.25, 5.5): t = 0.25 and u = 0.5, so vc and vb get 0.375 each
        // and vd and va get 0.125 each.
        double weight = (tInv * u * vc + t * u * vd + t * uInv * va + tInv * uInv * vb);
        if (DEBUG) Message.print("ProjectionGrid", "Correction " + axis + ": " + weight);
        return weight;
    }

    /**
     * Compute the corrections for a point (x,y).
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @throws Exception Unexpected error.
     */
    private Coord3dDouble computeCorrection(double x, double y) throws Exception {
        double correctionX = getGridCorrection("X", x, y, xInverseTransform, xWidth, xHeight, xSamples, xImage, defaultX);
        double correctionY = getGridCorrection("Y", x, y, yInverseTransform, yWidth, yHeight, ySamples, yImage, defaultY);
        double correctionZ = getGridCorrection("Z", x, y, zInverseTransform, zWidth, zHeight, zSamples, zImage, defaultZ);
        return new Coord3dDouble(correctionX, correctionY, correctionZ);
    }

    /**
     * Compute the corrections for a point (x,y), using a reverse correction.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @throws Exception Unexpected error.
     */
    private Coord3dDouble computeInverseCorrection(double x, double y) throws Exception {
        //
        // Compute the direct grid correction
        //
        Coord3dDouble correction0 = computeCorrection(x, y);
        if (DEBUG) Message.print("ProjectionGrid", "GeoCorrection0 X: " + correction0.getX());
        if (DEBUG) Message.print("ProjectionGrid", "GeoCorrection0 Y: " + correction0.getY());
        // The inverse is found by fixed-point iteration. The correction c that satisfies c = f(x -
        // c) is refined three times, starting from f(x), and then negated so that adding it undoes
        // the direct grid. With a constant field of 0.5, every step returns 0.5 and the result is
        // -0.5.
        Coord3dDouble correction1 = computeCorrection(x - correction0.getX(), y - correction0.getY());
        if (DEBUG)
            Message.print("ProjectionGrid", "GeoCorrection1 X: " + correction1.getX() + " (" + Math.abs(correction1.getX() - correction0.getX()) + ")");
        if (DEBUG)
            Message.print("ProjectionGrid", "GeoCorrection1 Y: " + correction1.getY() + " (" + Math.abs(correction1.getY() - correction0.getY()) + ")");
        Coord3dDouble correction2 = computeCorrection(x - correction1.getX(), y - correction1.getY());
        if (DEBUG)
            Message.print("ProjectionGrid", "GeoCorrection2 X: " + correction2.getX() + " (" + Math.abs(correction2.getX() - correction1.getX()) + ")");
        if (DEBUG)
            Message.print("ProjectionGrid", "GeoCorrection2 Y: " + correction2.getY() + " (" + Math.abs(correction2.getY() - correction1.getY()) + ")");
        Coord3dDouble correction3 = computeCorrection(x - correction2.getX(), y - correction2.getY());
        if (DEBUG)
            Message.print("ProjectionGrid", "GeoCorrection3 X: " + correction2.getX() + " (" + Math.abs(correction3.getX() - correction2.getX()) + ")");
        if (DEBUG)
            Message.print("ProjectionGrid", "GeoCorrection3 Y: " + correction2.getY() + " (" + Math.abs(correction3.getY() - correction2.getY()) + ")");
        if (DEBUG) Message.print("ProjectionGrid", "GeoCorrection3 Z: " + correction2.getZ());
        // Only the last refinement is used, and Z is negated along with X and Y.
        return new Coord3dDouble(0 - correction3.getX(), 0 - correction3.getY(), 0 - correction3.getZ());
    }

    /**
     * Get the correction when projecting.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    private Coord3dDouble forwardCorrection(double x, double y) throws Exception {
        // reverse.grid swaps which direction uses the iterative inverse. When it is set,
        // projecting uses the inverse and reversing uses the direct samples.
        if (reverseGrid) {
            return computeInverseCorrection(x, y);
        }
        return computeCorrection(x, y);
    }

    /**
     * Get the correction when reversing a projection.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    private Coord3dDouble reverseCorrection(double x, double y) throws Exception {
        // This must stay the mirror of forwardCorrection, so that forward followed by reverse
        // returns the starting point.
        if (reverseGrid) {
            return computeCorrection(x, y);
        }
        return computeInverseCorrection(x, y);
    }


    /**
     * Initialise this method with operation parameters.
     *
     * @param parameters Parameters for this operation.
     * @throws Exception Unexpected error.
     */
    @Override
    public final void initialize(Operation parameters) throws Exception {
    }

    /**
     * Apply the projection with the grid correction.
     *
     * @param source CRS of the source coordinate.
     * @param global Source coordinate.
     * @param target CRS that receive the reprojection.
     * @param local  Target coordinate.
     * @throws Exception Unexpected error.
     */
    @Override
    public final void forward(CRS source, Coordinate global, CRS target, Coordinate local) throws Exception {
        if (DEBUG)
            Message.print("ProjectionGrid", "FORWARD OF " + global + " (" + source.getStringCode() + ") to (" + target.getStringCode() + ")");
        // In transformation mode the input is geocentric. It is converted on the GRS80 ellipsoid
        // into local, and global is re-pointed at local so the following steps read geographic
        // radians.
        if (transformation) {
            if (DEBUG) Message.print("ProjectionGrid", "Geocentric: " + global);
            grs80Ellipsoid.toGeoGraphic(global, local);
            global = local;
            if (DEBUG)
                Message.print("ProjectionGrid", "Geographic: " + local + " (rad)");
        }
        if (enabled && geographicGrid) {
            // The grid is indexed in degrees while the coordinates are in radians. For example,
            // 0.0349 rad looks up 2.0 degrees, and a 0.001 degree correction is added back as
            // about 1.745e-5 rad. The Z correction is added without conversion.
            double rx = (180.0 / Math.PI * global.getX());
            double ry = (180.0 / Math.PI * global.getY());
            if (DEBUG) Message.print("ProjectionGrid", "GeoGrid source lon: " + rx);
            if (DEBUG) Message.print("ProjectionGrid", "GeoGrid source lat: " + ry);
            Coord3dDouble correction = forwardCorrection(rx, ry);
            if (DEBUG) Message.print("ProjectionGrid", "GeoGrid correctionX: " + correction.getX() + " (deg)");
            if (DEBUG) Message.print("ProjectionGrid", "GeoGrid correctionY: " + correction.getY() + " (deg)");
            if (DEBUG) Message.print("ProjectionGrid", "GeoGrid correctionZ: " + correction.getZ() + " (meter)");
            local.setX(global.getX() + Math.PI / 180.0 * correction.getX());
            local.setY(global.getY() + Math.PI / 180.0 * correction.getY());
            local.setZ(global.getZ() + correction.getZ());
            global = local;
        }
        if (DEBUG) Message.print("ProjectionGrid", "Projection method: " + Strings.getClassName(customProjection));
        if (DEBUG)
            Message.print("ProjectionGrid", "Before projection: " + global);
        // customProjection must be set at this point, either from custom.projection in load or by
        // setProjection in attachToCRS. The constructor leaves it null.
        customProjection.forward(source, global, target, local);
        if (DEBUG)
            Message.print("ProjectionGrid", "After projection: " + local);
        // In projected mode the correction is looked up at the projected position and added after
        // the projection, in projected units.
        if (enabled && !geographicGrid) {
            Coord3dDouble correction = forwardCorrection(local.getX(), local.getY());
            if (DEBUG) Message.print("ProjectionGrid", "Grid correctionX: " + correction.getX());
            if (DEBUG) Message.print("ProjectionGrid", "Grid correctionY: " + correction.getY());
            if (DEBUG) Message.print("ProjectionGrid", "Grid correctionZ: " + correction.getZ());
            local.setX(local.getX() + correction.getX());
            local.setY(local.getY() + correction.getY());
            local.setZ(local.getZ() + correction.getZ());
        }
    }

    /**
     * Reverse the projection with the grid correction.
     *
     * @param source     CRS that receive the reversed coordinate.
     * @param geocentric Coordinate that receives the result.
     * @param target     CRS of the projected coordinate.
     * @param geographic Projected coordinate.
     * @throws Exception Unexpected error.
     */
    @Override
    public final void reverse(CRS source, Coordinate geocentric, CRS target, Coordinate geographic) throws Exception {
        if (DEBUG)
            Message.print("ProjectionGrid", "REVERSE OF " + geographic + " (" + target.getStringCode() + ") to (" + source.getStringCode() + ")");
        // The projected correction is applied to a copy, so the caller's projected coordinate is
        // left unchanged.
        if (enabled && !geographicGrid) {
            Coord3dDouble correction = reverseCorrection(geographic.getX(), geographic.getY());
            if (DEBUG) Message.print("ProjectionGrid", "Before grid correction: " + geographic);
            Coordinate temp = geographic.copy();
            temp.setX(geographic.getX() + correction.getX());
            temp.setY(geographic.getY() + correction.getY());
            temp.setZ(geographic.getZ() + correction.getZ());
            geographic = temp;
            if (DEBUG) Message.print("ProjectionGrid", "After grid correction: " + geographic);
        }
        if (DEBUG) Message.print("ProjectionGrid", "Applied projection: " + geographic);
        // Steps run in the opposite order to forward: projected correction, reverse projection,
        // geographic correction, then geocentric conversion. This way each step undoes its forward
        // counterpart.
        customProjection.reverse(source, geocentric, target, geographic);
        if (DEBUG) Message.print("ProjectionGrid", "Reversed projection: " + geocentric);
        if (enabled && geographicGrid) {
            double rx = (180.0 / Math.PI * geocentric.getX());
            double ry = (180.0 / Math.PI * geocentric.getY());
            if (DEBUG) Message.print("ProjectionGrid", "Source lon: " + rx);
            if (DEBUG) Message.print("ProjectionGrid", "Source lat: " + ry);
            Coord3dDouble correction = reverseCorrection(rx, ry);
            if (DEBUG) Message.print("ProjectionGrid", "Before grid correction: " + geocentric);
            geocentric.setX(geocentric.getX() + Math.PI / 180.0 * correction.getX());
            geocentric.setY(geocentric.getY() + Math.PI / 180.0 * correction.getY());
            geocentric.setZ(geocentric.getZ() + correction.getZ());
            if (DEBUG) Message.print("ProjectionGrid", "After grid correction: " + geocentric);
        }
        if (transformation) {
            if (DEBUG)
                Message.print("ProjectionGrid", "Geographic: " + geocentric + " (rad)");
            // Converts in place back to geocentric, the form that forward takes as input in
            // transformation mode.
            grs80Ellipsoid.toGeoCentric(geocentric, geocentric);
            if (DEBUG) Message.print("ProjectionGrid", "Geocentric: " + geocentric);
        }
    }

    /**
     * Prepare the projection grid for this area and return the area.
     *
     * @param crs CRS of the area.
     * @param area Area to prepare.
     * @return Area.
     * @throws Exception Unexpected error.
     */
    public final Rectangle2D prepareForArea(String crs, Rectangle2D area) throws Exception {
        // Loads and waits when needed, so lookups afterwards see the grid files.
        if (!isLoaded()) {
            load();
            loadPromise.waitFor();
        }
        // With a null area the grid is only loaded, and null is returned.
        if (area != null) {
            Message.print("ProjectionGrid", "Preparing for area " + area + " in projection grid '" + gridCRS + "'");
            CRSSpatialBounds coord = new CRSSpatialBounds(crs, SpatialBounds.fromRectangle(area));
            // The area is moved into the grid's CRS, comparing names without regard to case,
            // because the grid transforms work in that CRS.
            if (!Strings.equalsIgnoreCase(gridCRS, crs)) {
                coord = coord.transformTo(gridCRS);
            }
            SpatialBounds bounds = coord.getBounds();
            // Whole-grid arrays are filled once, on the first call with an area, and until then
            // lookups read through the image. Each file is released once its samples are in
            // memory.
            if (xLazy) {
                if (xSamples == null) {
                    xSamples = new float[xWidth * xHeight];
                    Message.print("ProjectionGrid", "Lazy reading the samples of the horizontal crs X grid '" + xGridFile + "'");
                    FloatRaster raster = new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, xWidth, xHeight, xSamples);
                    TileDataReader.readPixels(xImage.getImageSet(), xImage.getImage(), null, raster, 0, 0);
                    FileSystem.releaseFile(xGridFile);
                }
            } else if (bounds.isValid()) {
                // For large grids only the area is read. The value left in the sample becomes the
                // default returned for points outside the grid or whose reads fail, and it changes
                // only when the bounds are valid.
                SampleValue sample = SampleValue.create(defaultX);
                xImage.readWorldArea(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), xInverseTransform, 10, sample);
                defaultX = sample.getValue();
                Message.print("ProjectionGrid", "Updated default sample X " + defaultX);
            }
            if (yLazy) {
                if (ySamples == null) {
                    ySamples = new float[yWidth * yHeight];
                    Message.print("ProjectionGrid", "Lazy reading the samples of the horizontal crs Y grid '" + yGridFile + "'");
                    FloatRaster raster = new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, yWidth, yHeight, ySamples);
                    TileDataReader.readPixels(yImage.getImageSet(), yImage.getImage(), null, raster, 0, 0);
                    FileSystem.releaseFile(yGridFile);
                }
            } else if (bounds.isValid()) {
                SampleValue sample = SampleValue.create(defaultY);
                yImage.readWorldArea(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), yInverseTransform, 10, sample);
                defaultY = sample.getValue();
                Message.print("ProjectionGrid", "Updated default sample Y " + defaultY);
            }
            // Z is prepared only when a height grid was loaded.
            if (zImage != null) {
                if (zLazy) {
                    if (zSamples == null) {
                        zSamples = new float[zWidth * zHeight];
                        Message.print("ProjectionGrid", "Lazy reading the samples of the horizontal crs Z grid '" + zGridFile + "'");
                        FloatRaster raster = new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, zWidth, zHeight, zSamples);
                        TileDataReader.readPixels(zImage.getImageSet(), zImage.getImage(), null, raster, 0, 0);
                        FileSystem.releaseFile(zGridFile);
                    }
                } else if (bounds.isValid()) {
                    SampleValue sample = SampleValue.create(defaultZ);
                    zImage.readWorldArea(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), zInverseTransform, 10, sample);
                    defaultZ = sample.getValue();
                    Message.print("ProjectionGrid", "Updated default sample Z " + defaultZ);
                }
            }
        }
        return area;
    }
}
