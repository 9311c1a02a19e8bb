/*
 * Loads and caches vertical height models, keyed by the vertical CRS code taken from each grid
 * file name. A model is read from a properties file and is one of three types: a plain offset, a
 * scaled offset, or a raster grid. A raster grid also uses a sibling image file, its georeference,
 * its horizontal CRS and, optionally, a custom projection. toGridHeight and fromGridHeight convert
 * heights in opposite directions. For raster grids they move the position into the raster CRS and
 * bilinearly interpolate a grid height there. prepareForArea should run before raster lookups,
 * because it either reads small grids fully into memory or updates the sample used outside the
 * grid. attachToCRS finds a grid file for a vertical CRS and installs it as that CRS's vertical
 * model.
 */
package com.torvibex.orbit.core.coordinate.system.vertical;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactoryManager;
import com.torvibex.orbit.core.coordinate.system.Operation;
import com.torvibex.orbit.core.coordinate.system.OperationMethod;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.system.WellKnownText;
import com.torvibex.orbit.core.coordinate.system.WellKnownTextFile;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.ResourceCRS;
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

public final class GenericVerticalGrid {
    // ----------------------------------------------- [CONSTANTS] ---------------------------------------------------
    private static final TreeMap<String, GenericVerticalGrid> grids = new TreeMap<String, GenericVerticalGrid>();
    // grids with fewer samples than this are read completely into memory
    private static int lazyLoadThreshold = 1048576;

    
    // ----------------------------------------------- [VARIABLES] ---------------------------------------------------
    private String                     configPath;
    /**
     * Code taken from the config file name; it is also used to name the sibling projection and
     * raster files.
     */
    private String                     verticalCRS;

    /**
     * Built from the "available.in.horizontal.crs" property split on ';'; getHorizontalCRSCodes
     * parses each entry as an int.
     */
    private String[]                   horizontalCRSList;

    private Properties                 properties;
    
    // 0 = raster, 1 = offset, 2 = scaled
    private int                        gridType;
    private String                     rasterFile;
    private int                        width, height;
    private CachedImage                image;
    private boolean                    lazy;
    /**
     * Set only by prepareForArea for lazy grids. Once it is non-null, getGeoidRasterHeight reads
     * from this row-major array instead of from image.
     */
    private float[]                    samples;
    private CRS                        rasterCRS;
    private double                     rasterOffset;
    private double                     rasterScale;
    private double                     rasterOffset2;
    /**
     * Maps pixel positions to world positions; inverseTransform maps world positions back to
     * pixels for sampling.
     */
    private AffineTransform            rasterTransform;
    private AffineTransform            inverseTransform;
    private OperationMethod            projectionMethod;
    /**
     * Returned by getGeoidRasterHeight for positions outside the grid or failed reads; it starts
     * at 0 and is replaced in prepareForArea for non-lazy grids.
     */
    private double                     defaultSample;
    
    /**
     * Used by every grid type in toGridHeight and fromGridHeight. The constructor's scale of 0 is
     * replaced by load, where the default is 1.0.
     */
    private double                     verticalOffset;
    private double                     verticalScale;
    private double                     verticalOffset2;
    
    /**
     * Resolved at the end of a successful load; isLoaded tests it, so load runs its body at most
     * once.
     */
    private APromise<GenericVerticalGrid> readyPromise;
    

    // ----------------------------------------------- [CONSTRUCTORS] ------------------------------------------------
    public static boolean isGridFile(String file) {
        // Decided by CRSFactoryManager from the file name alone; the file contents are not read.
        return CRSFactoryManager.isVerticalGrid(FileSystem.getName(file, true));
    }

    
    public static String getGridFileCRS(String file) {
        // The code is the name minus its first 9 characters, e.g. "vertical_5714" gives "5714".
        String name = FileSystem.getName(file, false); 
        // skip the "vertical_" prefix of the file name
        return Strings.substringFrom(name, 9);
    }
    
    
    /**
     * Returns the cached grid for the code if one exists, without comparing file paths. Otherwise
     * it builds and caches a new one.
     */
    public static GenericVerticalGrid createGrid(String file) throws Exception {
        String crs = getGridFileCRS(file);
        
        GenericVerticalGrid grid;

        if ( (grid = grids.get(crs)) != null ) {
            return grid;
        }
        
        Message.print("GenericVerticalGrid", "Creating vertical grid '" + file + "'");
        // The constructor loads at once, so a missing file throws here and nothing is cached.
        GenericVerticalGrid newGrid = new GenericVerticalGrid(file);
        grids.put(crs, newGrid);
        
        return newGrid;
    }

    
    public static TreeMap<String, GenericVerticalGrid> listAvailableGrids() {
        return grids;
    }

    
    public static boolean hasGrid(String crs) {
        GenericVerticalGrid grid;

        // Checks only the registry; it does not search for grid files.
        if ( (grid = grids.get(crs)) != null ) {
            return true;
        }
        else {
            return false;
        }
    }
    
    
    public static boolean attachToCRS(CRS crs) throws Exception {
        // Non-vertical CRSs and CRSs that already have a vertical model are left untouched and
        // give false.
        if ( !crs.isVertical() ) {
            return false;
        }
        
        if ( crs.getVerticalModel() != null ) {
            return false;
        }
        
        GenericVerticalGrid grid;
        
        // On a registry miss, the system CRS folder is checked first and then the user folder, so
        // a system file wins when both exist.
        if ( (grid = grids.get(crs.getStringCode())) == null ) {
            Message.print("GenericVerticalGrid", "Checking vertical grid for CRS " + crs.getCode());
            
            String file;
            boolean found;

            if ( found = FileSystem.exists( file = CRSFactoryManager.getVerticalGridFile(CRSFactoryManager.getSystemCRSFolder(), crs) ) ) {
                grid = new GenericVerticalGrid(file);
                grids.put(crs.getStringCode(), grid);
            }
            else if ( found = FileSystem.exists( file = CRSFactoryManager.getVerticalGridFile(CRSFactoryManager.getUserCRSFolder(), crs) ) ) {
                grid = new GenericVerticalGrid(file);
                grids.put(crs.getStringCode(), grid);
            }
        }
        
        // Still null when no grid was cached and neither folder held a file.
        if ( grid == null ) {
            return false;
        }
        
        Message.print("GenericVerticalGrid", "Applying vertical grid to vertical CRS " + crs.getCode());
        
        crs.setVerticalModel(new GenericVertical(grid));
        
        return true;
    }

	
    /**
     * Every field is reset to a neutral value, then load runs immediately, so a missing or
     * unreadable file makes construction throw.
     */
    private GenericVerticalGrid(String configPath) throws Exception {
        this.configPath             = configPath;
        this.verticalCRS            = getGridFileCRS(configPath);
        this.properties             = null;
        this.horizontalCRSList      = null;
        this.gridType               = 0;
        this.rasterFile             = null;
        this.width                  = 0;
        this.height                 = 0;
        this.image                  = null;
        this.lazy                   = false;
        this.samples                = null;
        this.rasterCRS              = null;
        this.defaultSample          = 0;
        this.rasterOffset           = 0;
        this.rasterScale            = 1;
        this.rasterOffset2          = 0;
        this.rasterTransform        = null;
        this.inverseTransform       = null;
        this.projectionMethod       = null;
        this.verticalOffset         = 0;
        this.verticalScale          = 0;
        this.verticalOffset2        = 0;
        this.readyPromise           = new APromise<GenericVerticalGrid>();
        
        load();
    }

    
    // ----------------------------------------------- [METHODS] -----------------------------------------------------
    public final boolean isLoaded() {
        return readyPromise.isResolved();
    }
    
    public final GenericVerticalGrid load() throws Exception {
        if ( isLoaded() ) {
            return this;
        }
        
        String verticalCRS = this.verticalCRS;
        Message.print("GenericVerticalGrid", "Loading vertical grid '" + verticalCRS + "'");
    
        String configFile;
        String file;
        boolean exists;

        // The path is expanded by Settings.replaceMetaMappings before the existence check, and a
        // missing file is an error rather than a false result.
        if ( !(exists = FileSystem.exists( configFile = Settings.replaceMetaMappings(configPath))) ) {
            throw new RuntimeException("GenericVerticalGrid : Failed to find configuration file '" + configFile + "' " +
                "for vertical CRS '" + verticalCRS + "'");
        }
        
        this.properties = Resources.getProperties(configFile);

        String horizontalCRS = properties.getProperty("available.in.horizontal.crs");
        Message.print("GenericVerticalGrid", "Available in horizontal crs '" + horizontalCRS + "'");

        this.horizontalCRSList = Strings.split(horizontalCRS, ";");

        Operation projectionOperation;
        // Only the text "true", in any letter case, enables the custom projection; a missing
        // property counts as "false".
        boolean customProjection = Strings.equalsIgnoreCase(properties.getProperty("custom.projection", "false"), "true");
        
        if ( customProjection ) {
            if ( !(exists = FileSystem.exists(file = FileSystem.getSiblingFile(configFile, "vertical_" + verticalCRS + "_projection.prj"))) ) {
                throw new RuntimeException("GenericVerticalGrid : Failed to find projection file '" + file + "' " +
                    "for projection CRS '" + verticalCRS + "'");
            }
            
            // The WKT is read under code "0". Its projection operation gets that CRS as both
            // source and target before the method is initialized, and the method is kept to
            // forward-project lookup positions.
            CRS newLocalCRS = WellKnownText.readTextForm("0", WellKnownTextFile.readFileText(file));
            projectionOperation = newLocalCRS.getProjection();
            projectionMethod = newLocalCRS.getProjection().getMethod();
            projectionOperation.setSourceCRS(newLocalCRS);
            projectionOperation.setTargetCRS(newLocalCRS);
            projectionMethod.initialize(projectionOperation);
            Message.print("GenericVerticalGrid", "Using custom projection " + projectionMethod);
        }
        
        String type;
        this.gridType = 0;
        
        // "offset" gives type 1 and "scaled" gives type 2. Any other value, including the default
        // "raster", leaves type 0.
        if ( Strings.equalsIgnoreCase(type = properties.getProperty("type", "raster"), "offset") ) {
            this.gridType = 1;
        }

        if ( Strings.equalsIgnoreCase(type, "scaled") ) {
            this.gridType = 2;
        }
            
        if ( this.gridType == 0 ) {
            if ( !(exists = FileSystem.exists(file = FileSystem.getSiblingFile(configFile, "vertical_" + verticalCRS + ".omi"))) ) {
                throw new RuntimeException("GenericVerticalGrid : Failed to find raster file '" + file + "' " +
                    "for vertical CRS '" + verticalCRS + "'");
            }
            
            this.rasterFile = file;
            this.image = CachedImage.openFile(1, rasterFile, 0);
            
            if ( image == null ) {
                throw new RuntimeException("GenericVerticalGrid : Failed to open raster file '" + rasterFile + "' " +
                    "for vertical CRS '" + verticalCRS + "'");
            }
            this.width = image.getImage().getWidth();
            this.height = image.getImage().getHeight();
            Message.print("GenericVerticalGrid", "Grid size is (" + width + "," + height + ")");

            // Grids below 1048576 samples count as lazy and are later read fully into memory. For
            // example, 1000x1000 (1,000,000) is lazy, while 1025x1024 (1,049,600) is not.
            this.lazy = ((width * height) < lazyLoadThreshold);
            if ( lazy ) {
                Message.print("GenericVerticalGrid", "Lazy loading the whole grid");
            }
        
            // Both georeference and CRS lookups block on their promises, so load stays
            // synchronous.
            this.rasterTransform = GeoreferenceFile.readAsync(rasterFile).waitFor();
            this.inverseTransform = rasterTransform.createInverse();
            
            String crs;
            if ( (crs = ResourceCRS.getResourceCRSAsync(rasterFile).waitFor()) == null ) {
                throw new RuntimeException("GenericVerticalGrid : Missing horizontal CRS for raster file " +
                    "'" + file + "' of vertical CRS '" + verticalCRS + "'");
            }
            this.rasterCRS = CRS.getCRS(crs);
            Message.print("GenericVerticalGrid", "Created raster vertical model (" + width + "," + height + ") with raster CRS '" + crs + "'");
            
            // These are applied to the interpolated value as (v + offset) * scale + offset2. With
            // the defaults, v = 40 stays 40.
            this.rasterOffset  = Double.parseDouble(properties.getProperty("raster.offset", "0.0"));
            this.rasterScale   = Double.parseDouble(properties.getProperty("raster.scale", "1.0"));
            this.rasterOffset2 = Double.parseDouble(properties.getProperty("raster.offset2", "0.0"));
            Message.print("GenericVerticalGrid", "Raster offset1 = " + rasterOffset);
            Message.print("GenericVerticalGrid", "Raster scale = " + rasterScale);
            if ( rasterScale != 0 ) {
                Message.print("GenericVerticalGrid", "Raster inverse scale = " + 1/rasterScale);
            }
            Message.print("GenericVerticalGrid", "Raster offset2 = " + rasterOffset2);
        }
        else if ( gridType == 1 ) {
            Message.print("GenericVerticalGrid", "Created offset vertical model");
        }
        else if ( gridType == 2 ) {
            Message.print("GenericVerticalGrid", "Created scaled vertical model");
        }
        else {
            throw new RuntimeException("GenericVerticalGrid : Invalid vertical grid type " + gridType);
        }
        
        // Read for every grid type, after the type-specific setup.
        this.verticalOffset  = Double.parseDouble(properties.getProperty("vertical.offset", "0.0"));
        this.verticalScale   = Double.parseDouble(properties.getProperty("vertical.scale", "1.0"));
        this.verticalOffset2 = Double.parseDouble(properties.getProperty("vertical.offset2", "0.0"));
        Message.print("GenericVerticalGrid", "Created scaled vertical model");
        Message.print("GenericVerticalGrid", "Vertical offset1 = " + verticalOffset);
        Message.print("GenericVerticalGrid", "Vertical scale = " + verticalScale);
        if ( verticalScale != 0 ) {
            Message.print("GenericVerticalGrid", "Vertical inverse scale = " + 1/verticalScale);
        }
        Message.print("GenericVerticalGrid", "Vertical offset2 = " + verticalOffset2);
        
        Message.print("GenericVerticalGrid", "Loaded vertical grid '" + verticalCRS + "'");
        // Resolving marks the grid loaded, so later load calls return immediately.
        readyPromise.resolve(this);

        return this;
    }
    
    public final APromise<GenericVerticalGrid> isReady() {
        return readyPromise;
    }
    
    public final String getVerticalCRS() {
        return verticalCRS;
    }

    public final int[] getHorizontalCRSCodes() {
        int[] codes = new int[horizontalCRSList.length];

        for ( int i = 0; i < codes.length; i++ ) {
            codes[i] = Integer.parseInt(horizontalCRSList[i]);
        }
        
        return codes;
    }

    public final int[] getVerticalCRSCodes() {
        String text;
        // The list is comma separated. When it is empty, the single code comes from the file name,
        // e.g. "5714" gives [5714].
        int length = Strings.getLength(text = properties.getProperty("vertical.crs.list", ""));
        
        if ( length == 0 ) {
            int[] codes = new int[1];
            codes[0] = Integer.parseInt(verticalCRS);
            return codes;
        }
        
        String[] parts = Strings.split(text, ",");
        int[] codes = new int[parts.length];
        
        for ( int i = 0; i < codes.length; i++ ) {
            codes[i] = Integer.parseInt(parts[i]);
        }
        
        return codes;
    }

    public final int[] getVerticalDatumCodes() {
        String text;
        // Unlike the CRS list, an empty datum list gives an empty array with no fallback.
        int length = Strings.getLength(text = properties.getProperty("vertical.datum.list", ""));
        
        if ( length == 0 ) {
            return new int[0];
        }
        
        String[] parts = Strings.split(text, ",");
        int[] codes = new int[parts.length];
        
        for ( int i = 0; i < codes.length; i++ ) {
            codes[i] = Integer.parseInt(parts[i]);
        }

        return codes;
    }
    
    /**
     * Bilinear interpolation of the grid at a position in the raster CRS;
     * outside the grid the default sample is returned.
     */
    public final double getGeoidRasterHeight(double x, double y) throws Exception {
        Point2D.Double point = new Point2D.Double(x, y); 

        // Converts the world position to pixel coordinates in place.
        inverseTransform.transform(point, point);

        // The int cast truncates toward zero, so a pixel x between -1 and 0 still gives col 0.
        int col = (int)point.x;
        int row = (int)point.y;
        
        if ( col < 0 ) {
            return defaultSample;
        }
        
        // The four tests keep every index inside the grid: columns col and col+1, rows row-1 and
        // row.
        if ( (row - 1) < 0 ) {
            return defaultSample;
        }

        if ( (col + 1) >= width ) {
            return defaultSample;
        }
        
        if ( row >= height ) {
            return defaultSample;
        }
        
        // fx and fy are the fractional pixel offsets from col and row, in [0, 1) for positions
        // that pass the tests above.
        double fx = point.x - col;
        double fnx = 1.0 - fx;
        double fy = point.y - row;
        double fny = 1.0 - fy;
        
        double value1, value2, value3, value4;
        SampleValue svalue = null;
        
        if ( samples != null ) {
            // Row-major index col + width * row matches the FloatRaster filled in prepareForArea.
            value1 = samples[(col    ) + (width * (row    ))];
            value2 = samples[(col + 1) + (width * (row    ))];
            value3 = samples[(col + 1) + (width * (row - 1))];
            value4 = samples[(col    ) + (width * (row - 1))];
        }
        else {
            // One SampleValue is reused for all four reads, and any failed read returns the
            // default sample.
            svalue = SampleValue.create(0.0);
            
            if ( !image.getSample(col, row, 0, svalue) ) {
                return defaultSample;
            }
            
            value1 = svalue.getValue();
            
            if ( !image.getSample(col +1, row, 0, svalue) ) {
                return defaultSample;
            }
            value2 = svalue.getValue();
            
            if ( !image.getSample(col + 1, row - 1, 0, svalue) ) {
                return defaultSample;
            }
            value3 = svalue.getValue();
            
            if ( !image.getSample(col, row - 1, 0, svalue) ) {
                return defaultSample;
            }
            value4 = svalue.getValue();
        }

        // The four weights add up to 1. For fx = 0.25 and fy = 0.5, value1..value4 get 0.375,
        // 0.125, 0.125 and 0.375. The raster offset, scale and offset2 are then applied.
        return ((fnx * fy * value1) + (fx * fy * value2) + (fx * fny * value3) + (fnx * fny * value4) + rasterOffset) * rasterScale + rasterOffset2;
    }

    /**
     * Converts the height of a coordinate into a height of the vertical model,
     * removing the grid height at the coordinate's position for raster grids.
     */
    final double toGridHeight(CRS coordCRS, Coordinate coord) throws Exception {
        // Offset type example: Z = 100 with verticalOffset 2 gives 98.
        if ( gridType == 1 ) {
            return coord.getZ() - verticalOffset;
        }
        
        if ( gridType == 2 ) {
            // Scaled type: Z = 100, offset2 0, scale 1, offset 2 gives 98.
            return (coord.getZ() - verticalOffset2) / verticalScale - verticalOffset;
        }
        
        if ( gridType == 0 ) {
            double z = (coord.getZ() - verticalOffset2) / verticalScale - verticalOffset;
            
            // Without a coordinate CRS or a raster CRS, a raster grid falls back to the scaled
            // formula with no grid height.
            if ( coordCRS == null ) {
                return z;
            }
            
            if ( rasterCRS == null ) {
                return z;
            }
            
            Coordinate c = coord;
            
            // With equal codes, c starts as the caller's coordinate itself, and it is copied before
            // the steps below write into its X and Y.
            if ( coordCRS.getCode() != rasterCRS.getCode() ) {
                // A fresh coordinate receives the transformed position, so the caller's coordinate
                // keeps its values.
                c = new Coord3dDouble(0, 0, 0);
                
                Transform.transformCRS(coordCRS, coord, rasterCRS, c);
            }
            
            if ( projectionMethod != null ) {
                if ( c == coord ) {
                    c = new Coord3dDouble(coord.getX(), coord.getY(), coord.getZ());
                }
                // A geographic raster CRS has degrees converted to radians before projecting, e.g.
                // 24 becomes about 0.418879.
                if ( rasterCRS.isGeoGraphic() ) {
                    c.setX(Math.PI / 180.0 * c.getX()); // x * pi / 180°
                    c.setY(Math.PI / 180.0 * c.getY()); // y * pi / 180°
                }

                // The forward projection writes its result back into c, which by now is never the
                // caller's coordinate.
                projectionMethod.forward(null, c, null, c);
            }

            double value = getGeoidRasterHeight(c.getX(), c.getY());

            // The grid height is subtracted from the raw height before scaling. For example, Z =
            // 100 and a grid value of 40 with neutral parameters give 60. The earlier z only
            // serves the fallback returns.
            z = (coord.getZ() - value - verticalOffset2) / verticalScale - verticalOffset;
                        
            return z;
        }
        
        // Other grid types leave the height unchanged.
        return coord.getZ();
    }

    /**
     * Converts a height of the vertical model back into a coordinate height,
     * adding the grid height at the coordinate's position for raster grids.
     */
    final double fromGridHeight(CRS coordCRS, Coordinate coord) throws Exception {
        if ( gridType == 1 ) {
            return coord.getZ() + verticalOffset;
        }
        
        if ( gridType == 2 ) {
            // Inverse of the scaled case in toGridHeight, e.g. 98 with offset 2, scale 1 and
            // offset2 0 gives 100.
            return (coord.getZ() + verticalOffset) * verticalScale + verticalOffset2;
        }
        
        if ( gridType == 0 ) {
            // Undoes toGridHeight: 60 with neutral parameters stays 60, then adding a grid value
            // of 40 restores 100.
            double z = (coord.getZ() + verticalOffset) * verticalScale + verticalOffset2;
            
            if ( coordCRS == null ) {
                return z;
            }
            
            if ( rasterCRS == null ) {
                return z;
            }
            
            Coordinate c = coord;
            
            // The position is handled as in toGridHeight, so the caller's coordinate is never
            // written to.
            if ( coordCRS.getCode() != rasterCRS.getCode() ) {
                c = new Coord3dDouble(0, 0, 0);
                
                Transform.transformCRS(coordCRS, coord, rasterCRS, c);
            }
            
            if ( projectionMethod != null ) {
                if ( c == coord ) {
                    c = new Coord3dDouble(coord.getX(), coord.getY(), coord.getZ());
                }
                if ( rasterCRS.isGeoGraphic() ) {
                    c.setX(Math.PI / 180.0 * c.getX()); // x * pi / 180°
                    c.setY(Math.PI / 180.0 * c.getY()); // y * pi / 180°
                }
  
                projectionMethod.forward(null, c, null, c);
            }

            double value = getGeoidRasterHeight(c.getX(), c.getY());
            
            return z + value;
        }
        
        return coord.getZ();
    }

    public final Rectangle2D prepareForArea(String coordCRS, Rectangle2D area) throws Exception {
        // A grid that is not loaded is loaded and awaited first.
        if ( !isLoaded() ) {
            load();
            readyPromise.waitFor();
        }
        
        if ( gridType == 0 ) {
            if ( area == null ) {
                return area;
            }
            
            if ( coordCRS == null ) {
               return area;
            }
            
            if ( rasterCRS == null ) {
                return area;
            }
            
            Message.print("GenericVerticalGrid", "Preparing for area " + area + " in vertical grid '" + verticalCRS + "' with raster CRS " + rasterCRS.getCode());

            // The area is read as being in coordCRS and is moved into the raster CRS only when the
            // codes differ.
            CRSSpatialBounds fenv = new CRSSpatialBounds(coordCRS, SpatialBounds.fromRectangle(area));
            
            if ( !rasterCRS.hasStringCode(coordCRS) ) {
                fenv = fenv.transformTo(rasterCRS.getStringCode());
            }
            
            SpatialBounds rasterEnvelope = fenv.getBounds();
            
            // Lazy grids read every sample once, then release the raster file; the samples == null
            // check keeps later calls from reading again.
            if ( lazy ) {
                if ( samples == null ) {
                    samples = new float[width * height];
                    
                    Message.print("GenericVerticalGrid", "Lazy reading the samples of the vertical crs grid '" + rasterFile + "'");
                    FloatRaster tile = new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, width, height, samples);
                    TileDataReader.readPixels(image.getImageSet(), image.getImage(), null, tile, 0, 0);
                    
                    FileSystem.releaseFile(rasterFile);
                }
            }
            else {
                if ( rasterEnvelope.isValid() ) {
                    SampleValue fsample = SampleValue.create(defaultSample);
                    // Large grids are not buffered; reading the world area of the envelope only
                    // fills fsample, whose value becomes the new default sample.
                    image.readWorldArea(
                        rasterEnvelope.getMinX(), 
                        rasterEnvelope.getMinY(), 
                        rasterEnvelope.getMaxX(), 
                        rasterEnvelope.getMaxY(), 
                        inverseTransform, 10, fsample);
                    defaultSample = fsample.getValue();
                    Message.print("GenericVerticalGrid", "Updated default sample " + defaultSample);
                }
            }
        }
        
        // The area argument is returned unchanged in every case.
        return area;
    }
    
}
