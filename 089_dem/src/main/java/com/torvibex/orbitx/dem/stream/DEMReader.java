package com.torvibex.orbitx.dem.stream;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Properties;

/**
 * Static class that contains methods to parse external DEM formats.
 */
public final class DEMReader {

    private DEMReader() {
    }

    /**
     * Open a DEM-uri and return a DEM-file.
     *
     * Parse properties of the DEM:
     *
     * height.raster.file indicates the name of the georeferenced raster file<br>
     * height.value.[min,max]<br> height.ground<br> crs<br>
     *
     * Open the raster file and read the top level of the DEM.
     *
     * @param uri the location of the DEM properties
     * @param clip the clip bounds, only reported
     * @return the DEM, or null if the properties could not be read
     */
    public static DEM readFile(String uri, CRSSpatialBounds clip) throws Exception {
        Message.print("DEMReader", "Reading DEM '" + uri + "' with clip " + clip);

        Properties properties;
        double ground;
        String crs;
        AffineTransform georef;
        Point2D.Double minmax;
        double[] df;
        TiledImageSet imageset;
        TiledImageSet imageReader;

        String filename;
        String cs;

        // Blocks until the asynchronous load completes; unreadable properties yield null instead
        // of an exception.
        if ((properties = Resources.getPropertiesAsync(uri).waitFor()) == null) {
            return null;
        }
        Message.print("DEMReader", "Reading DEM properties " + properties);

        cs = Strings.trim(properties.getProperty("height.value.min", ""));
        // A blank value leaves the bound null; a non-numeric value throws NumberFormatException.
        Double highmin = (Strings.getLength(cs) == 0) ? null : Double.valueOf(cs);
        Message.print("DEMReader", "Valid min height is " + highmin);

        cs = Strings.trim(properties.getProperty("height.value.max", ""));
        Double highmax = (Strings.getLength(cs) == 0) ? null : Double.valueOf(cs);
        Message.print("DEMReader", "Valid max height is " + highmax);

        cs = Strings.trim(properties.getProperty("height.ground", ""));
        // Ground height defaults to 0 when the property is blank or absent.
        ground = (Strings.getLength(cs) == 0) ? 0 : Double.parseDouble(cs);
        Message.print("DEMReader", "Ground height is " + ground);

        crs = Strings.trim(properties.getProperty("crs", ""));
        Message.print("DEMReader", "CRS is '" + crs + "'");

        filename = Strings.trim(properties.getProperty("height.raster.file", ""));
        // height.raster.file is resolved relative to the directory of the properties file, not the
        // working directory.
        filename = FileSystem.getParentFile(uri) + "/" + filename;
        Message.print("DEMReader", "Opening raster file '" + filename + "'");

        imageReader = TiledImageFactory.getImageReader(filename);
        imageset = imageReader.openFileAsync(filename);

        TiledImage topImage = imageset.getTiledImage(0);

        Message.print("DEMReader", "Opened raster file " + topImage.getWidth() + "x" + topImage.getHeight());

        // A georeference sidecar file next to the raster takes precedence; the transform embedded
        // in the raster is used only when no sidecar is found.
        if ((georef = GeoreferenceFile.readAsync(filename).waitFor()) == null) {
            georef = topImage.getGeoTransform();
        }
        Message.print("DEMReader", "Found georeference " + georef);

        // read the min max samples, falling back to the configured heights
        if ((df = imageset.getMinMaxRasterSample()) == null) {
            Message.print("DEMReader", "File does not contain min-max samples");

            // The configured height.value.min and height.value.max are used only when the raster
            // carries no min-max samples.
            df = new double[2];
            df[0] = (highmin == null) ? Double.NaN : highmin;
            df[1] = (highmax == null) ? Double.NaN : highmax;
        }

        // get the min and max heights of the sample
        minmax = new Point2D.Double(df[0], df[1]);
        Message.print("DEMReader", "The sample range is " + minmax.x + " to " + minmax.y);

        // The no-data value is chosen in order: the raster's missing value, then its background
        // value, then WriteOptions.MISSING_VALUE_D, so invalid is never null below.
        Double invalid = imageset.getRasterMissingValue();

        if (invalid == null) {
            invalid = imageset.getRasterBackground();
        }

        if (invalid == null) {
            invalid = WriteOptions.MISSING_VALUE_D;
        }

        // get the value that is no-data
        Message.print("DEMReader", "The invalid sample value is " + invalid);

        DEMFile file = new DEMFile(imageset, crs, georef, invalid.floatValue(), minmax, ground);

        // The last level index is read as the top level; the other levels are not read here.
        DEMLevel level = file.getLevel(file.getLevelCount() - 1);

        Message.print("DEMReader", "Reading top level " + level.getLevelIndex());

        level.readRaster();

        Message.print("DEMReader", "Read (" + level.getRaster().getWidth() + "," + level.getRaster().getHeight() + ") top-level pixels");

        return file;
    }
}
