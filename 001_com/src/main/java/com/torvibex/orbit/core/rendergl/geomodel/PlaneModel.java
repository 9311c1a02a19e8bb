package com.torvibex.orbit.core.rendergl.geomodel;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * A flat geometry model in a CRS, divided in tiles on levels from coarse (0) to fine: each level
 * has a transform from tile index to world, a tile count and a tile size in texels.
 */
public final class PlaneModel {

    private final String name;
    private final String cacheToken;
    private final String crs;
    private final AffineTransform[] levelTileTransforms;
    private final Dimension[] levelTileCounts;
    private final Dimension[] levelTileSizes;
    private final TextureModel heightModel;

    /**
     * Create a plane model.
     * @param name The name
     * @param cacheToken The token of the texture the levels follow (its file name)
     * @param crs The CRS
     * @param levelTileTransforms Per level, the transform from tile index to world
     * @param levelTileCounts Per level, the tile count
     * @param levelTileSizes Per level, the tile size in texels
     * @param heightModel The height texture, or null for a flat plane
     */
    public PlaneModel(String name, String cacheToken, String crs, AffineTransform[] levelTileTransforms,
                      Dimension[] levelTileCounts, Dimension[] levelTileSizes, TextureModel heightModel) {
        this.name = name;
        this.cacheToken = cacheToken;
        this.crs = crs;
        this.levelTileTransforms = levelTileTransforms;
        this.levelTileCounts = levelTileCounts;
        this.levelTileSizes = levelTileSizes;
        this.heightModel = heightModel;
    }

    /**
     * Find the coarsest image level whose pixel size is at most a target pixel size.
     * @param levelCount The number of image levels (level 0 finest, each next level twice coarser)
     * @param imagePixelSize The pixel size of level 0
     * @param targetPixelSize The target pixel size
     * @return The level, 0 to levelCount-1
     */
    public static int findLevel(int levelCount, double imagePixelSize, double targetPixelSize) {
        if (!(imagePixelSize > 0.0) || !(targetPixelSize > imagePixelSize))
            return 0;
        int level = (int)Math.floor(Math.log(targetPixelSize / imagePixelSize) / Math.log(2.0) + 1e-9);
        return Math.max(0, Math.min(levelCount - 1, level));
    }

    /** Get the name. */
    public String getName() {
        return name;
    }

    /** Get the token of the texture the levels follow. */
    public String getCacheToken() {
        return cacheToken;
    }

    /** Get the CRS. */
    public String getCRS() {
        return crs;
    }

    /** Get the height texture, or null. */
    public TextureModel getHeightModel() {
        return heightModel;
    }

    /** Get the number of levels. */
    public int getLevelCount() {
        return levelTileTransforms.length;
    }

    /** Get the transform from tile index to world of a level. */
    public AffineTransform getLevelTileTransform(int level) {
        return new AffineTransform(levelTileTransforms[level]);
    }

    /** Get the tile count of a level. */
    public Dimension getLevelTileCount(int level) {
        return new Dimension(levelTileCounts[level]);
    }

    /** Get the tile size in texels of a level. */
    public Dimension getLevelTileSize(int level) {
        return new Dimension(levelTileSizes[level]);
    }
}
