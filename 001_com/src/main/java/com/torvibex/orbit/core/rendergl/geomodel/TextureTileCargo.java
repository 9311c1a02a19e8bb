/*
 * Holds the GPU textures uploaded from one cached tile, one per graphics instance, keyed by that
 * instance's id. getTexture returns a stored texture or, on the first call for an instance,
 * creates one, stores it and uploads the tile's data: when the image type is 2 the image bytes as
 * RGB or RGBA, when it is 1 the raster samples encoded as RGB heights. close releases every stored
 * texture and empties the map.
 */
package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.tool.CanClose;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Int8Buffer;
import com.torvibex.tool.collection.IntegerMap;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.cache.CachedTile;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.tile.TileKey;
import com.torvibex.tool.image.util.HeightAsColor;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.message.Message;

/**
 * This is the cargo object placed inside a tile.
 */

final class TextureTileCargo implements CanClose {
    /**
     * Source of the key, image type and pixel data that getTexture reads.
     */
    private CachedTile tile;

    TextureTileCargo(final CachedTile tile) {
        this.tile = tile;
        this.textures = new IntegerMap<GLTexture>();
    }

    /**
     * Textures of this tile, by graphics instance id.
     */
    IntegerMap<GLTexture> textures;

    /**
     * Called when the cargo is being destroyed.
     */
    @Override
    public void close() {
        // Null entries are skipped; clearing afterwards means a later getTexture uploads again
        // instead of returning a closed texture.
        int[] keys = textures.getKeys();
        for (int k : keys) {
            GLTexture texture = textures.get(k);
            if (texture != null) {
                texture.close();
            }
        }
        textures.clear();
    }

    final GLTexture getTexture(final GLGraphics graphics) {
        // Cached per graphics instance id, so each instance uploads its own copy once.
        GLTexture existingText = textures.get(graphics.getInstanceId());
        if (existingText != null) {
            return existingText;
        }

        TileKey tileKey = tile.getKey();

        int width = tileKey.bounds.width;
        int height = tileKey.bounds.height;
        if (tile.getImage().getType() == 2) {
            boolean useAlpha = tile.getImage().getImageSet().hasAlphaChannel();
            int texBytes = 3;
            if (useAlpha) {
                texBytes = 4;
            }

            GLTexture texture = graphics.createTexture("ImageTile:L" + tileKey.levelIndex + ":X" + tileKey.tileColumn + ",Y" + tileKey.tileRow + ":" + tileKey.image.getFileName(), width, height, texBytes);
            // Stored before the upload so that close releases it too.
            textures.set(graphics.getInstanceId(), texture);

            ImageLoader data = tile.getImageData();

            int target = GLGraphics.TEXTURE_2D;
            graphics.bindTexture(target, texture);

            // Three or four bytes per texel follow the image set's alpha channel, and the internal
            // format and the data format switch together.
            int glMode = GLGraphics.RGB8;
            if (useAlpha) {
                glMode = GLGraphics.RGBA;
            }
            int dataFormat = GLGraphics.RGB;
            if (useAlpha) {
                dataFormat = GLGraphics.RGBA;
            }

            graphics.texImage2D(
                    target,
                    0,
                    glMode,
                    width,
                    height,
                    0,
                    dataFormat,
                    GLGraphics.UNSIGNED_BYTE,
                    data
            );
            Message.print("TextureTileCargo", "Uploaded " + width + "x" + height + " color (alpha:" + useAlpha + ") texture L" + tileKey.levelIndex + ":X" + tileKey.tileColumn + ",Y" + tileKey.tileRow);

            return texture;
        } else if (tile.getImage().getType() == 1) {
            int texBytes = 3;

            GLTexture texture = graphics.createTexture("RasterTile:L" + tileKey.levelIndex + ":X" + tileKey.tileColumn + ",Y" + tileKey.tileRow + ":" + tileKey.image.getFileName(), width, height, texBytes);
            textures.set(graphics.getInstanceId(), texture);

            ImageSampleRaster raster = tile.getRasterData();

            Int8Buffer intData;

            {
                // Load the rectangle.
                SpecialSamples specialSamples = raster.getColorModel().getSpecialSamples();
                RasterCursor cursor = raster.createCursor();
                boolean chosen = false;
                // The scan below finds the first normal sample in row order, so special samples at
                // the start of the tile copy it; if no sample is normal this stays 0.0.
                double fullSampleValue = 0.0;
                SampleValue sample = SampleValue.create(0.0);
                // Find the first valid sample to stand in for leading special samples.
                for (int j = 0; j < height; j++) {
                    cursor.setPosition(0, j);
                    for (int i = 0; i < width; i++) {
                        raster.getSample(cursor, 0, sample, specialSamples);
                        double v = sample.getValue();
                        if (specialSamples.isNormal(v)) {
                            fullSampleValue = v;
                            chosen = true;
                            break;
                        }
                        cursor.next();
                    }
                    if (chosen) {
                        break;
                    }
                }
                // sampleSize is the byte length of one row: 4 times the number of 4-byte groups
                // needed for 3*width bytes. Example: width 5 needs 15 bytes, that is 4 groups, so
                // each row takes 16 bytes.
                int alignedPixel = 4;
                // Rows are padded to a multiple of 4 bytes.
                int sampleSize = 4 * Numbers.countGroupsInt(3 * width, alignedPixel);
                intData = new Int8Buffer(new ByteBuffer(sampleSize * height), 0, sampleSize * height);
                for (int j = 0; j < height; j++) {
                    cursor.setPosition(0, j);
                    int heightIndex = j * sampleSize;
                    int index = 0;
                    for (int i = 0; i < width; i++) {
                        raster.getSample(cursor, 0, sample, specialSamples);
                        double v = sample.getValue();
                        // Special samples take the latest normal value in scan order, so a gap is
                        // filled from the sample before it. Example: 1000, special, 1020 becomes
                        // 1000, 1000, 1020.
                        if (specialSamples.isSpecial(v)) {
                            v = fullSampleValue;
                        } else {
                            fullSampleValue = v;
                        }
                        // Each sample writes three bytes at its row start plus 3*i; row starts are
                        // sampleSize apart, so any padding bytes at a row end stay zero.
                        HeightAsColor.encodeHeightAsTextureRGB(v, intData, heightIndex + index);
                        cursor.next();
                        index += 3;
                    }
                }
            }

            int target = GLGraphics.TEXTURE_2D;
            graphics.bindTexture(target, texture);

            int glMode = GLGraphics.RGB8;

            int dataFormat = GLGraphics.RGB;

            Message.print("TextureTileCargo", "Uploading " + width + "x" + height + " int24 height texture L" + tileKey.levelIndex + ":X" + tileKey.tileColumn + ",Y" + tileKey.tileRow);

            graphics.texImage2D(
                    target,
                    0,
                    glMode,
                    width,
                    height,
                    0,
                    dataFormat,
                    GLGraphics.UNSIGNED_BYTE,
                    intData
            );

            return texture;
        }

        // Other image types get no texture and nothing is stored, so each later call checks again
        // and returns null.
        return null;
    }
}
