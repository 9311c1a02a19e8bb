/*
 * Holds a complete DEM height grid in a row-major double array and answers height lookups and ray
 * hits from it. readBufferedFile parses a properties file, picks a tiled-image level small enough
 * to keep each side near 2000 pixels, reads the samples, works out the valid height range and
 * builds the instance. createMultiResolution then chains buildCoarserLevel into a pyramid whose
 * entry 0 is the full grid and whose later entries halve it down to 1x1 using max-of-block
 * heights. getRayIntersectionPoint hands that pyramid to DEMIntersection, and addCellBounds gives
 * the box of one pyramid cell. The constructor leaves the pyramid null; readBufferedFile and
 * setMultiResolution fill it.
 */
package com.torvibex.orbitx.dem.datatype;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.tile.TileDataReader;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.resource.Resources;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/*****************************************************************************************************************/
/*                                 DEMBuffered                                                                    */
/*****************************************************************************************************************/

// Keeps the whole DEM height raster in memory
final class DEMBuffered extends DEM {
    /**
     * Row-major samples at index y * width + x; the array may be longer than width * height.
     */
    private double[] heights;
    /**
     * Pyramid levels with index 0 being this instance; null until readBufferedFile or
     * setMultiResolution sets it.
     */
    private DEMBuffered[] multiResolution;

    /**
     * Creates a new DEM by a given heights buffer.
     */
    public DEMBuffered(double[] heights, int width, int height, Double validMin, Double validMax, double min, double max, float invalidSample, double groundHeight, String crs, AffineTransform geoTransform) {
        super(width, height, validMin, validMax, min, max, invalidSample, groundHeight, crs, geoTransform);
        // A shorter buffer would push the last rows out of range, so it is rejected here; a longer
        // one is accepted and its tail is ignored.
        if(heights.length < width * height) {
            throw new RuntimeException("DEMBuffered : Invalid DEM buffer size " + heights.length + " for (" + width + "x" + height + ")");
        }
        this.heights = heights;
        multiResolution = null;
    }

    /**
     * Nothing to release, because the heights live only in a Java array.
     */
    @Override
    public final void close() {
    }

    public final double getRasterHeightValue(int x, int y) {
        // No bounds check here: callers keep x in 0..width-1 and y in 0..height-1.
        return heights[ y * width + x ];
    }

    @Override
    public final boolean getHeightValue(CRSCoordinate coord, MDouble pHeight, boolean useDEMHeightRange) {
        if(coord == null) return false;
        if(crs == null) return false;
        // Coordinates in another CRS are transformed into the DEM CRS before they are mapped to
        // pixels.
        if(!crs.equals(coord.getCRS())) {
            coord = coord.transformTo(crs);
        }
        Point2D.Double p = new Point2D.Double(coord.getCoordinate().getX(), coord.getCoordinate().getY());
        // The inverse geo transform maps the world point to fractional pixel space.
        geoTransformInverse.transform(p, p);
        final int x = (int) Math.floor(p.x);
        final int y = (int) Math.floor(p.y);
        // Interpolation needs the right and bottom neighbours, so the last column and row are
        // excluded; with width 8, x may be 0..6.
        if(x < 0 || y < 0 || x >= width - 1 || y >= height - 1) {
            return false;
        }
        final double fx = p.x - x;
        final double fy = p.y - y;
        // We apply a bilinear interpolation to the height values.
        // We first compute the four weights
        final double wx = 1.0 - fx;
        final double wy = 1.0 - fy;

        final double h00, h10, h11, h01;
        // If any of the four samples equals the invalid marker, the height is unknown, so the
        // marker value is never blended in.
        if((h00 = getRasterHeightValue(x, y)) == invalidSample) {
            return false;
        }
        if((h10 = getRasterHeightValue(x + 1, y)) == invalidSample) {
            return false;
        }
        if((h11 = getRasterHeightValue(x + 1, y + 1)) == invalidSample) {
            return false;
        }
        if((h01 = getRasterHeightValue(x, y + 1)) == invalidSample) {
            return false;
        }

        // The weights sum to 1; for fx 0.25 and fy 0.5 they are 0.375 for h00, 0.125 for h10,
        // 0.125 for h11 and 0.375 for h01.
        final double height = wx * wy * h00 + fx * wy * h10 + fx * fy * h11 + wx * fy * h01;
        // The blended value is still checked against the valid range before it is written to
        // pHeight.
        if(!isValidHeight(height)) {
            return false;
        }

        pHeight.set(height);
        return true;
    }

    /**
     * Returns the intersection point of a ray with the DEM.
     *
     * @param coordLine The line to intersect with the DEM
     * @return The intersection point, or null if the ray does not cross the DEM
     */
    @Override
    public final OPoint3D getRayIntersectionPoint(String crs, OLine3D coordLine, boolean exact) {
        // cp and ch are scratch coordinates shared by both endpoint conversions and by the mapping
        // of the output point.
        Coord3dDouble cp = new Coord3dDouble(0, 0, 0);
        Coord3dDouble ch = new Coord3dDouble(0, 0, 0);
        CRSTransform demCRSTransform = new CRSTransform(crs, getCRS());
        OPoint3D opRayPoint0 = OPoint3D.create();
        OPoint3D opRayPoint1 = OPoint3D.create();
        DEM.a(demCRSTransform, getInverseGeoTransform(), coordLine.getPoint0(), opRayPoint0, cp, ch);
        DEM.a(demCRSTransform, getInverseGeoTransform(), coordLine.getPoint1(), opRayPoint1, cp, ch);
        OLine3D line = new OLine3D(opRayPoint0, opRayPoint1, false);
        OPoint3D opOut = OPoint3D.create();
        // The search runs over the whole pyramid, not only this level, so multiResolution must
        // already hold it.
        DEMIntersection intersector = new DEMIntersection(getMultiResolution(), 1.0);
        if(intersector.a(line, opOut)) {
            CRSTransform demCRSTransform1 = new CRSTransform(getCRS(), crs);
            AffineTransform geoTransform1 = getGeoTransform();
            // opIn and opOut are one object, and cp and ch are reused as scratch
            // coordinates, so the result overwrites the hit point in place.
            OPoint3D opIn = opOut;
            CRSTransform demCRSTransform2 = demCRSTransform1;
            AffineTransform geoTransform = geoTransform1;
            // We first apply the geo transform
            final double x = geoTransform.getScaleX() * opOut.getX() + geoTransform.getShearX() * opOut.getY() + geoTransform.getTranslateX();
            final double y = geoTransform.getShearY() * opOut.getX() + geoTransform.getScaleY() * opOut.getY() + geoTransform.getTranslateY();
            final double z = opOut.getZ();
            cp.setX(x);
            cp.setY(y);
            cp.setZ(z);

            // We then apply the CRS transform
            demCRSTransform2.transformTo(cp, ch);
            opIn.setX(ch.getX());
            opIn.setY(ch.getY());
            opIn.setZ(ch.getZ());
            return opOut;
        }
        // null means DEMIntersection reported no hit.
        return null;
    }

    /**
     * Call this on the pyramid level that matches resolutionLevel: column and row index this
     * instance's own grid, while the box is written in full-resolution pixels. The box spans from
     * groundHeight up to the cell height. An invalid cell leaves the bounds cleared and returns
     * false.
     */
    final boolean addCellBounds(int resolutionLevel, int column, int row, OBounds3D opBounds, double altimetryScale) {
        opBounds.clear();

        double zMin = groundHeight;
        double zMax = heights[ row * width + column ];
        if(!isValidHeight(zMax)) {
            return false;
        }
        if(altimetryScale != 1.0) {
            // altimetryScale stretches only the span above ground; with ground 10, height 15 and
            // scale 2, zMax becomes 20.
            zMax = zMin + ((zMax - zMin) * altimetryScale);
        }

        // One cell at this level is R = 2^level base pixels wide; at level 2, column 3 and row 1
        // span x 12..16 and y 4..8.
        final int R = 1 << resolutionLevel;
        opBounds.addXYZ(column * R, row * R, zMin);
        opBounds.addXYZ((column + 1) * R, (row + 1) * R, zMax);

        return true;
    }

    public final DEMBuffered[] getMultiResolution() {
        return multiResolution;
    }

    final void setMultiResolution(DEMBuffered[] multiResolution) {
        this.multiResolution = multiResolution;
    }

    /**
     * Builds the next pyramid level, or returns null once the grid is 1x1, which ends the loop in
     * createMultiResolution.
     */
    private DEMBuffered buildCoarserLevel() {
        if(width == 1 && height == 1) return null;

        // Each dimension is halved, rounding up so an odd last row or column still gets a cell;
        // with integer division, 8x5 becomes 4x3.
        final int widthLevel = Numbers.divInt(width + 1, 2), heightLevel = Numbers.divInt(height + 1, 2);
        final double[] coarserHeights = new double[ widthLevel * heightLevel ];

        int idx = 0;
        for(int y = 0; y < heightLevel; y++) {
            for(int x = 0; x < widthLevel; x++) {
                // x1,y1 is the top-left of the 2x2 source block. On odd sizes the edge block is
                // partial, and the isInsideRaster checks guard the samples past the edge. Taking
                // the maximum makes a coarse cell's height an upper bound for every valid sample
                // it covers.
                final int x1 = x << 1, y1 = y << 1;
                double height = 0.0;
                boolean heightFound = false;
                // Each coarser cell takes the maximum valid height of its 2x2 block
                if(isInsideRaster(x1, y1)) {
                    final double h = getRasterHeightValue(x1, y1);
                    if(isValidHeight(h)) {
                        height = h;
                        heightFound = true;
                    }
                }
                if(isInsideRaster(x1 + 1, y1)) {
                    final double h = getRasterHeightValue(x1 + 1, y1);
                    if(isValidHeight(h)) {
                        // If there is already a height value found,
                        // we take the maximum
                        if(!heightFound || h > height) {
                            height = h;
                            heightFound = true;
                        }
                    }
                }
                if(isInsideRaster(x1, y1 + 1)) {
                    final double h = getRasterHeightValue(x1, y1 + 1);
                    if(isValidHeight(h)) {
                        // If there is already a height value found,
                        // we take the maximum
                        if(!heightFound || h > height) {
                            height = h;
                            heightFound = true;
                        }
                    }
                }
                if(isInsideRaster(x1 + 1, y1 + 1)) {
                    final double h = getRasterHeightValue(x1 + 1, y1 + 1);
                    if(isValidHeight(h)) {
                        // If there is already a height value found,
                        // we take the maximum
                        if(!heightFound || h > height) {
                            height = h;
                            heightFound = true;
                        }
                    }
                }
                // When no sample in the block is valid, the top-left value is copied, so an
                // invalid marker carries up to the coarser level.
                if(!heightFound) {
                    height = getRasterHeightValue(x1, y1);
                }
                coarserHeights[ idx++ ] = height;
            }
        }

        // We scale the geo transform by 2
        final AffineTransform coarserGeoTransform = Transforms.copy(geoTransform);
        // Each coarser pixel covers 2x2 finer pixels, so scaling the pixel axes by 2 keeps the
        // same world placement.
        coarserGeoTransform.scale(2, 2);

        // The valid range, extremes, invalid marker, ground height and CRS are copied unchanged.
        return new DEMBuffered(coarserHeights, widthLevel, heightLevel, validMin, validMax, min, max, invalidSample, groundHeight, crs, coarserGeoTransform);
    }

    /**
     * Builds the level list from this instance down to 1x1; an 8x5 grid gives four levels: 8x5,
     * 4x3, 2x2 and 1x1.
     */
    final DEMBuffered[] createMultiResolution() {
        List<DEM> multiResolution = new ArrayList<>();
        multiResolution.add(this);

        Message.print("DEMBuffered", "Creating multi-resolution levels for (" + getRasterWidth() + "," + getRasterHeight() + ")");
        // Starts from the only element, this instance; each pass feeds the level just built back
        // into buildCoarserLevel.
        DEMBuffered dem = (DEMBuffered)multiResolution.get(multiResolution.size() - 1);
        while((dem = dem.buildCoarserLevel()) != null) {
            Message.print("DEMBuffered", "Added multi-resolution level " + multiResolution.size() + " (" + dem.getRasterWidth() + "," + dem.getRasterHeight() + ")");
            multiResolution.add(dem);
        }

        Message.print("DEMBuffered", "Created " + multiResolution.size() + " multi-resolution levels");
        return multiResolution.toArray(new DEMBuffered[0]);
    }

    /**
     * Reads a buffered DEM from a DEM properties file.
     */
    public static DEMBuffered readBufferedFile(String filePath, CRSSpatialBounds viewBounds) throws Exception {
        // Blocks until the properties are loaded; a missing file yields null instead of a DEM.
        Properties pDEM = Resources.getPropertiesAsync(filePath).waitFor();
        if(pDEM == null) return null;

        String tmpStr;
        final Double validMin, validMax, missingSample;
        double groundHeight;
        tmpStr = Strings.trim(pDEM.getProperty(DEMUtil.HEIGHT_VALUE_MIN, ""));
        // An empty valid-range bound becomes null, meaning no limit on that side; a non-numeric
        // value throws NumberFormatException.
        validMin = Strings.getLength(tmpStr) == 0 ? null : Double.valueOf(tmpStr);
        tmpStr = Strings.trim(pDEM.getProperty(DEMUtil.HEIGHT_VALUE_MAX, ""));
        validMax = Strings.getLength(tmpStr) == 0 ? null : Double.valueOf(tmpStr);
        tmpStr = Strings.trim(pDEM.getProperty(DEMUtil.MISSING_SAMPLEVALUE, ""));
        missingSample = Strings.getLength(tmpStr) == 0 ? null : Double.valueOf(tmpStr);
        tmpStr = Strings.trim(pDEM.getProperty(DEMUtil.HEIGHT_GROUND, ""));
        // An empty ground height is 0 for now; after reading it is replaced by the lowest valid
        // sample through tmpStr.
        groundHeight = Strings.getLength(tmpStr) == 0 ? 0 : Double.parseDouble(tmpStr);
        final String crs = Strings.trim(pDEM.getProperty(DEMUtil.CRS, ""));
        final String relativePath = Strings.trim(pDEM.getProperty(DEMUtil.HEIGHT_RASTER_FILE, ""));

        final TiledImageSet imageReader = TiledImageFactory.getImageReader(FileSystem.getParentFile(filePath) + "/" + relativePath);
        final String rasterPath = FileSystem.getParentFile(filePath) + "/" + relativePath;
        final TiledImageSet tiledImageSet = imageReader.openFileAsync(rasterPath);

        final TiledImage tiledImage = tiledImageSet.getTiledImage(0);
        // A georeference file next to the raster takes precedence over the transform stored in the
        // image itself.
        AffineTransform geoTransform = GeoreferenceFile.readAsync(rasterPath).waitFor();
        if(geoTransform == null) {
            geoTransform = tiledImage.getGeoTransform();
        }
        Message.print("DEMBuffered", "Opened height raster file '" + rasterPath + "' (" + tiledImage.getWidth() + "x" + tiledImage.getHeight() + ")");
        Message.print("DEMBuffered", "Georeference is " + geoTransform + " (crs " + crs + ")");

        Rectangle rectI = new Rectangle(0, 0, tiledImage.getWidth(), tiledImage.getHeight());
        // View bounds narrow the read to the pixels they cover; without them the whole raster is
        // read.
        if(viewBounds != null) {
            final SpatialBounds demBounds = viewBounds.transformTo(crs).getBounds();
            // Computes the pixel area of the view bounds in the DEM raster space
            AffineTransform geoTransformInverse = geoTransform.createInverse();
            Point2D.Double p0 = new Point2D.Double(demBounds.getMinX(), demBounds.getMinY());
            geoTransformInverse.transform(p0, p0);
            Point2D.Double p1 = new Point2D.Double(demBounds.getMaxX(), demBounds.getMaxY());
            geoTransformInverse.transform(p1, p1);
            // NOTE for the moment we forget any question about the direction of the Y Axis (that depends on the georeference transform and the crs)
            final int minX = (int)Math.floor(Math.min(p0.x, p1.x));
            final int minY = (int)Math.floor(Math.min(p0.y, p1.y));
            final int maxX = (int)Math.ceil(Math.max(p0.x, p1.x));
            final int maxY = (int)Math.ceil(Math.max(p0.y, p1.y));
            final Rectangle clipped = new Rectangle(minX, minY, maxX - minX, maxY - minY);
            rectI = rectI.intersection(clipped);
            Message.print("DEMBuffered", "The clip pixel area is " + clipped);
            // A view that misses the raster returns null rather than an empty DEM.
            if(rectI.isEmpty()) {
                Message.print("DEMBuffered", "The clip area " + viewBounds + " does not intersect the DEM");
                return null;
            }
        }

        int srcWidth = rectI.width, srcHeight = rectI.height;
        int resolutionLevel = 0;
        int srcX = rectI.x, srcY = rectI.y;

        // Steps to coarser image levels until both sides are at most 2000 or no deeper level
        // exists, halving the origin along with the size. A 5000x3000 area at level 0 becomes
        // 2500x1500 at level 1, then 1250x750 at level 2 if the image set has three levels.
        while((srcWidth > 2000 || srcHeight > 2000) && resolutionLevel < tiledImageSet.getTiledImageCount() - 1) {
            srcWidth = Numbers.divInt(srcWidth, 2);
            srcHeight = Numbers.divInt(srcHeight, 2);
            resolutionLevel += 1;
            srcX = Numbers.divInt(srcX, 2);
            srcY = Numbers.divInt(srcY, 2);
        }

        // Reads the raw heights
        Message.print("DEMBuffered", "Reading (" + srcWidth + "," + srcHeight + ") pixels at (" + srcX + "," + srcY + ") from level " + resolutionLevel);
        final double[] heights = new double[ srcWidth * srcHeight ];
        int idx = 0;
        final FloatRaster raster = new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, srcWidth, srcHeight, new float[ srcWidth * srcHeight ]);
        TileDataReader.readPixels(tiledImageSet, tiledImageSet.getTiledImage(resolutionLevel), new Rectangle(srcX, srcY, srcWidth, srcHeight), raster, 0, 0);
        Message.print("DEMBuffered", "Read (" + srcWidth + "," + srcHeight + ") pixels at (" + srcX + "," + srcY + ") from level " + resolutionLevel);

        final int R = 1 << resolutionLevel;
        // Scaling comes before translating, so the offset is in level pixels: read pixel (0,0)
        // lands on level pixel (srcX, srcY), which is base pixel (srcX*R, srcY*R). With R 4 and
        // srcX 10, that is base column 40.
        geoTransform.scale(R, R);
        geoTransform.translate(srcX, srcY);

        final int sampleDataType = raster.getSampleModel().getSampleDataType();
        double h;
        Point2D.Double minMax = null;
        RasterCursor cursor = raster.createCursor();
        for(int srcY1 = 0; srcY1 < srcHeight; srcY1++) {
            cursor.setPosition(0, srcY1);
            for(int srcX1 = 0; srcX1 < srcWidth; srcX1++) {
                h = 0;
                // Reads the sample according to the sample data type
                if(sampleDataType == 108) {
                    h = raster.getFloat4(cursor, 0);
                } else if(sampleDataType == 109) {
                    h = raster.getFloat8(cursor, 0);
                } else if(sampleDataType == 102 || sampleDataType == 103) {
                    h = raster.getInt1(cursor, 0);
                } else if(sampleDataType == 104 || sampleDataType == 105) {
                    h = raster.getInt2(cursor, 0);
                } else if(sampleDataType == 106 || sampleDataType == 107) {
                    h = raster.getInt4(cursor, 0);
                }
                heights[ idx++ ] = h;
                cursor.next();
                // Only validMin and validMax decide which samples feed the min and max; the
                // invalid-sample marker is not checked here.
                boolean valid = true;
                if(validMin != null && h < validMin) {
                    valid = false;
                }
                if(validMax != null && h > validMax) {
                    valid = false;
                }
                if(valid) {
                    // The first valid sample seeds both ends, which is why the else-if chain can
                    // skip the max check after a new minimum.
                    if(minMax == null) {
                        minMax = new Point2D.Double(h, h);
                    } else if(h < minMax.x) {
                        minMax.x = h;
                    } else if(h > minMax.y) {
                        minMax.y = h;
                    }
                }
            }
        }
        // Without any valid sample the range is unknown, as DEMReader gives it without min-max samples.
        if(minMax == null) {
            minMax = new Point2D.Double(Double.NaN, Double.NaN);
        }
        // The invalid marker comes from the raster missing value, else the raster background, else
        // the WriteOptions default; it is narrowed to float for the constructor.
        Double rasterMissingValue = tiledImageSet.getRasterMissingValue();
        if(rasterMissingValue == null) {
            rasterMissingValue = tiledImageSet.getRasterBackground();
        }
        if(rasterMissingValue == null) {
            rasterMissingValue = WriteOptions.MISSING_VALUE_D;
        }
        Message.print("DEMBuffered", "The invalid sample value is " + rasterMissingValue);
        // The raster and file can be closed here because the heights were already copied into the
        // double array.
        raster.close();
        tiledImageSet.closeFile();

        // tmpStr still holds the ground-height property, so when it is empty, ground becomes the
        // lowest valid sample, or NaN if no sample was valid.
        if(Strings.getLength(tmpStr) == 0) {
            groundHeight = minMax.x;
        }

        Message.print("DEMBuffered", "Read DEM '" + relativePath + "' (" + srcWidth + "," + srcHeight + ")");
        Message.print("DEMBuffered", "CRS: " + crs);
        Message.print("DEMBuffered", "GeoTransform: " + geoTransform);
        Message.print("DEMBuffered", "Valid min: " + validMin);
        Message.print("DEMBuffered", "Valid max: " + validMax);
        Message.print("DEMBuffered", "Missing sample: " + missingSample);
        Message.print("DEMBuffered", "Min: " + minMax.x);
        Message.print("DEMBuffered", "Max: " + minMax.y);
        final DEMBuffered dem = new DEMBuffered(heights, srcWidth, srcHeight, validMin, validMax, minMax.x, minMax.y, rasterMissingValue.floatValue(), groundHeight, crs, geoTransform);
        // The pyramid is built at load time, so a DEM from this reader is ready for ray queries.
        dem.multiResolution = dem.createMultiResolution();
        return dem;
    }
}
