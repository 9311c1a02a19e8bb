/*
 * Generates GLSL source that samples a texture spread over up to four neighbouring tiles (TL, TR,
 * BL, BR), decodes heights from it and derives surface normals, then supplies the matching
 * uniforms. A caller adds the uniform declarations and functions to the vertex and/or fragment
 * shader through the add*Variables and add*Methods calls, and splices the expressions built by the
 * callGet* methods into its own shader code. After the program is linked, useProgram looks up the
 * uniform locations, and setVariables and bindTextures then write the clip box, corner positions,
 * sizes and four texture units. Every generated name starts with samplerPrefix, so instances with
 * different prefixes can share one program.
 */
package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.graphics.GLUniformLocation;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.cache.CachedTile;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * This manages the textures that we render to the geometry.
 * Contains generated mini-programs that can be added to our geometry
 * rendering shaders.
 * <h2>Notes</h2>
 * <p>Texture clip 0-1 in both directions.</p>
 */

public final class TextureShader {

    /**
     * Prepended, with an underscore, to every generated uniform and function name, and used again
     * by useProgram to look those uniforms up, so the two always match.
     */
    private String samplerPrefix;
    /**
     * First of four consecutive texture units: TL uses this one and TR, BL and BR the next three,
     * both in setVariables and in bindTextures.
     */
    private int textureUnit;
    /**
     * When false, addVertexVariables and addVertexMethods add nothing.
     */
    private boolean useVertex;
    /**
     * When false, addFragmentVariables and addFragmentMethods add nothing.
     */
    private boolean useFragment;

    public TextureShader(String samplerPrefix, int textureUnit, boolean useVertex, boolean useFragment) {
        this.samplerPrefix = samplerPrefix;
        this.textureUnit = textureUnit;
        this.useVertex = useVertex;
        this.useFragment = useFragment;
    }

    /**
     * Declares sixteen uniforms: a sampler and a size per corner tile, the shared tile size, the
     * clip box, the four corner positions in tile-grid units, and the pixel size used for normals.
     */
    private void declareUniforms(final ArrayList<String> list) {
        list.add("uniform sampler2D " + samplerPrefix + "_textureTL;");
        list.add("uniform sampler2D " + samplerPrefix + "_textureTR;");
        list.add("uniform sampler2D " + samplerPrefix + "_textureBL;");
        list.add("uniform sampler2D " + samplerPrefix + "_textureBR;");
        list.add("uniform vec2 " + samplerPrefix + "_textureSizeTL;");
        list.add("uniform vec2 " + samplerPrefix + "_textureSizeTR;");
        list.add("uniform vec2 " + samplerPrefix + "_textureSizeBL;");
        list.add("uniform vec2 " + samplerPrefix + "_textureSizeBR;");
        list.add("uniform vec2 " + samplerPrefix + "_tileSize;");
        list.add("uniform vec2 " + samplerPrefix + "_clipMin;");
        list.add("uniform vec2 " + samplerPrefix + "_clipMax;");
        list.add("uniform vec2 " + samplerPrefix + "_cornerTL;");
        list.add("uniform vec2 " + samplerPrefix + "_cornerTR;");
        list.add("uniform vec2 " + samplerPrefix + "_cornerBL;");
        list.add("uniform vec2 " + samplerPrefix + "_cornerBR;");
        list.add("uniform vec2 " + samplerPrefix + "_pixelSize;");
    }

    /**
     * Gated by the same flag as addVertexMethods, so calling both for a stage keeps the generated
     * functions together with the uniforms they reference.
     */
    public void addVertexVariables(final ArrayList<String> list) {
        if (useVertex) {
            declareUniforms(list);
        }
    }

    public void addFragmentVariables(final ArrayList<String> list) {
        if (useFragment) {
            declareUniforms(list);
        }
    }

    /**
     * Emits three GLSL functions, each calling the one before: _getSample picks and samples one of
     * the four tiles, _getHeight decodes a height from that sample, and _getHeightNormal combines
     * three heights into a normal. GLSL needs a function declared before use, so this order must
     * be kept.
     */
    private void writeFunctions(final ArrayList<String> list) {
        list.add("vec4 " + samplerPrefix + "_getSample(in vec2 pixelPosRaw,in vec2 pixelOffset)");
        list.add("{");
        // Input positions are clamped to 0-1 first, so a position outside the geometry samples at
        // its edge instead of being rejected by that alone.
        list.add("  vec2 pixelPos = vec2(clamp(pixelPosRaw.x,0.0,1.0),clamp(pixelPosRaw.y,0.0,1.0));");
        // Remap pixelPos into clamp box texture range.
        list.add("  float clipX = (pixelPos.x-" + samplerPrefix + "_clipMin.x)/(" + samplerPrefix + "_clipMax.x-" + samplerPrefix + "_clipMin.x);");
        // Positions outside the clip box return transparent black (alpha 0). Example: clipMin.x
        // 0.25, clipMax.x 0.75 and pixelPos.x 0.5 give clipX 0.5; pixelPos.x 0.8 gives 1.1 and
        // returns early.
        list.add("  if ((clipX<0.0) || (clipX>1.0)) return vec4(0.0,0.0,0.0,0.0);");
        list.add("  float clipY = (pixelPos.y-" + samplerPrefix + "_clipMin.y)/(" + samplerPrefix + "_clipMax.y-" + samplerPrefix + "_clipMin.y);");
        list.add("  if ((clipY<0.0) || (clipY>1.0)) return vec4(0.0,0.0,0.0,0.0);");
        // Lerp to get real subtile location.
        list.add("  vec2 tilePosT = mix(" + samplerPrefix + "_cornerTL," + samplerPrefix + "_cornerTR,clipX);");
        list.add("  vec2 tilePosB = mix(" + samplerPrefix + "_cornerBL," + samplerPrefix + "_cornerBR,clipX);");
        // Bilinear blend of the four corners, with clipY 1 picking the top pair and clipY 0 the
        // bottom pair. The result is in tile-grid units: 0-1 in x or y for the left or top tile,
        // 1-2 for the right or bottom one.
        list.add("  vec2 tilePos = mix(tilePosT,tilePosB,1.0-clipY);");
        // We locate which tile we lie in.
        list.add("  if ((" + samplerPrefix + "_textureSizeBR.x>0.0) && (tilePos.x>=1.0) && (tilePos.y>=1.0) && (tilePos.x<=2.0) && (tilePos.y<=2.0))");
        // Tiles are tested in the order BR, BL, TR, TL, so a point on a shared edge such as
        // (1.0,1.0) goes to the first candidate whose texture size is non-zero. A zero size, which
        // bindTextures writes for a missing tile, skips that branch.
        list.add("  {");
        // Texel coordinate is the fraction within the tile times tileSize, plus the pixel offset,
        // divided by the full texture size. Example: tilePos.x 1.5, tileSize.x 256, offset 0 and
        // textureSizeBR.x 258 give 128/258, about 0.496.
        list.add("    float sampleX = (clamp(tilePos.x-1.0,0.0,1.0)*" + samplerPrefix + "_tileSize.x+pixelOffset.x)/" + samplerPrefix + "_textureSizeBR.x;");
        list.add("    float sampleY = (clamp(tilePos.y-1.0,0.0,1.0)*" + samplerPrefix + "_tileSize.y+pixelOffset.y)/" + samplerPrefix + "_textureSizeBR.y;");
        list.add("    return texture2D(" + samplerPrefix + "_textureBR,vec2(sampleX,sampleY));");
        list.add("  }");
        list.add("  if ((" + samplerPrefix + "_textureSizeBL.x>0.0) && (tilePos.x>=0.0) && (tilePos.y>=1.0) && (tilePos.x<=1.0) && (tilePos.y<=2.0))");
        list.add("  {");
        list.add("    float sampleX = (clamp(tilePos.x-0.0,0.0,1.0)*" + samplerPrefix + "_tileSize.x+pixelOffset.x)/" + samplerPrefix + "_textureSizeBL.x;");
        list.add("    float sampleY = (clamp(tilePos.y-1.0,0.0,1.0)*" + samplerPrefix + "_tileSize.y+pixelOffset.y)/" + samplerPrefix + "_textureSizeBL.y;");
        list.add("    return texture2D(" + samplerPrefix + "_textureBL,vec2(sampleX,sampleY));");
        list.add("  }");
        list.add("  if ((" + samplerPrefix + "_textureSizeTR.x>0.0) && (tilePos.x>=1.0) && (tilePos.y>=0.0) && (tilePos.x<=2.0) && (tilePos.y<=1.0))");
        list.add("  {");
        list.add("    float sampleX = (clamp(tilePos.x-1.0,0.0,1.0)*" + samplerPrefix + "_tileSize.x+pixelOffset.x)/" + samplerPrefix + "_textureSizeTR.x;");
        list.add("    float sampleY = (clamp(tilePos.y-0.0,0.0,1.0)*" + samplerPrefix + "_tileSize.y+pixelOffset.y)/" + samplerPrefix + "_textureSizeTR.y;");
        list.add("    return texture2D(" + samplerPrefix + "_textureTR,vec2(sampleX,sampleY));");
        list.add("  }");
        list.add("  if ((" + samplerPrefix + "_textureSizeTL.x>0.0) && (tilePos.x>=0.0) && (tilePos.y>=0.0) && (tilePos.x<=1.0) && (tilePos.y<=1.0))");
        list.add("  {");
        list.add("    float sampleX = (clamp(tilePos.x-0.0,0.0,1.0)*" + samplerPrefix + "_tileSize.x+pixelOffset.x)/" + samplerPrefix + "_textureSizeTL.x;");
        list.add("    float sampleY = (clamp(tilePos.y-0.0,0.0,1.0)*" + samplerPrefix + "_tileSize.y+pixelOffset.y)/" + samplerPrefix + "_textureSizeTL.y;");
        list.add("    return texture2D(" + samplerPrefix + "_textureTL,vec2(clamp(sampleX,0.0,1.0),clamp(sampleY,0.0,1.0)));");
        list.add("  }");
        list.add("  return vec4(0.0,0.0,0.0,0.0);");
        list.add("}");
        list.add("float " + samplerPrefix + "_getHeight(in vec2 pixelPos,in vec2 pixelOffset)");
        list.add("{");
        list.add("  vec4 h3 = " + samplerPrefix + "_getSample(pixelPos,pixelOffset);");
        // Zero alpha means the point was clipped or no tile covered it, so the height is reported
        // as 0 instead of decoded.
        list.add("  if (h3.a==0.0) return 0.0;");
        // Each channel is scaled back to 0-255 and the three are packed as r*65536+g*256+b, then
        // divided by the constant to give ht, which is mixed linearly between the two bounds.
        // Example: r, g and b all 0 give ht 0 and a height of -15000.
        list.add("  float ht = 255.0*((65536.0*h3.r)+(256.0*h3.g)+(h3.b))/" + Numbers.toFloatString(6E06) + ";");
        list.add("  float h = mix(" + Numbers.toFloatString(-15000.0) + "," + Numbers.toFloatString(15000.0) + ",ht);");
        list.add("  return h;");
        list.add("}");
        // Normal from forward differences of neighbouring heights.
        list.add("vec3 " + samplerPrefix + "_getHeightNormal(in vec2 pixelPos)");
        list.add("{");
        // The neighbours one texel right and one texel down are reached through pixelOffset, which
        // shifts the texel coordinate in _getSample before the division by texture size.
        list.add("  float h0 = " + samplerPrefix + "_getHeight(pixelPos,vec2(0.0,0.0));");
        list.add("  float hx = " + samplerPrefix + "_getHeight(pixelPos,vec2(1.0,0.0));");
        list.add("  float hy = " + samplerPrefix + "_getHeight(pixelPos,vec2(0.0,1.0));");
        // pixelSize sets the horizontal spacing of the differences, so cross(dx,dy) points along
        // +z on flat ground. Example: hx-h0 and hy-h0 both 0, with positive pixel sizes, give
        // (0,0,1).
        list.add("  vec3 dx = vec3(" + samplerPrefix + "_pixelSize.x,0.0,hx-h0);");
        list.add("  vec3 dy = vec3(0.0," + samplerPrefix + "_pixelSize.y,hy-h0);");
        list.add("  vec3 n = normalize(cross(dx,dy));");
        list.add("  return n;");
        list.add("}");
    }

    public void addVertexMethods(final ArrayList<String> list) {
        if (useVertex) {
            writeFunctions(list);
        }
    }

    public void addFragmentMethods(final ArrayList<String> list) {
        if (useFragment) {
            writeFunctions(list);
        }
    }

    /**
     * Returns a GLSL expression, not a value; name must be a vec2 expression in the 0-1 range,
     * used in a stage where the methods were added.
     */
    public String callGetSample(final String name) {
        return samplerPrefix + "_getSample(" + name + ",vec2(0.0,0.0))";
    }

    public String callGetHeight(final String name) {
        return samplerPrefix + "_getHeight(" + name + ",vec2(0.0,0.0))";
    }

    public String callGetHeightNormal(final String name) {
        return samplerPrefix + "_getHeightNormal(" + name + ")";
    }


    /**
     * Set by useProgram for one program and used by setVariables and bindTextures; they stay tied
     * to that program until useProgram is called again.
     */
    private GLUniformLocation textureTLLocation;
    private GLUniformLocation textureTRLocation;
    private GLUniformLocation textureBLLocation;
    private GLUniformLocation textureBRLocation;
    private GLUniformLocation textureSizeTLLocation;
    private GLUniformLocation textureSizeTRLocation;
    private GLUniformLocation textureSizeBLLocation;
    private GLUniformLocation textureSizeBRLocation;
    private GLUniformLocation tileSizeLocation;
    private GLUniformLocation clipMinLocation;
    private GLUniformLocation clipMaxLocation;
    private GLUniformLocation cornerTLLocation;
    private GLUniformLocation cornerTRLocation;
    private GLUniformLocation cornerBLLocation;
    private GLUniformLocation cornerBRLocation;
    private GLUniformLocation pixelSizeLocation;

    /**
     * Must run after the program is linked and before setVariables or bindTextures, which write
     * through these locations; switching to another program needs another call.
     */
    public void useProgram(GLGraphics graphics, GLProgram program) {
        textureTLLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureTL");
        textureTRLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureTR");
        textureBLLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureBL");
        textureBRLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureBR");
        textureSizeTLLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureSizeTL");
        textureSizeTRLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureSizeTR");
        textureSizeBLLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureSizeBL");
        textureSizeBRLocation = graphics.getUniformLocation(program, samplerPrefix + "_textureSizeBR");
        tileSizeLocation = graphics.getUniformLocation(program, samplerPrefix + "_tileSize");
        clipMinLocation = graphics.getUniformLocation(program, samplerPrefix + "_clipMin");
        clipMaxLocation = graphics.getUniformLocation(program, samplerPrefix + "_clipMax");
        cornerTLLocation = graphics.getUniformLocation(program, samplerPrefix + "_cornerTL");
        cornerTRLocation = graphics.getUniformLocation(program, samplerPrefix + "_cornerTR");
        cornerBLLocation = graphics.getUniformLocation(program, samplerPrefix + "_cornerBL");
        cornerBRLocation = graphics.getUniformLocation(program, samplerPrefix + "_cornerBR");
        pixelSizeLocation = graphics.getUniformLocation(program, samplerPrefix + "_pixelSize");
    }

    /**
     * Sets the sampler units and the placement uniforms only; tile size, texture sizes and pixel
     * size are written by bindTextures, so both calls are needed before drawing.
     */
    public void setVariables(GLGraphics graphics, Point2D.Double clipMin, Point2D.Double clipMax, Point2D.Double cornerTL, Point2D.Double cornerTR, Point2D.Double cornerBL, Point2D.Double cornerBR) {
        graphics.uniform1i(textureTLLocation, textureUnit);
        graphics.uniform1i(textureTRLocation, textureUnit + 1);
        graphics.uniform1i(textureBLLocation, textureUnit + 2);
        graphics.uniform1i(textureBRLocation, textureUnit + 3);
        graphics.uniform2f(clipMinLocation, (float) clipMin.x, (float) clipMin.y);
        graphics.uniform2f(clipMaxLocation, (float) clipMax.x, (float) clipMax.y);
        graphics.uniform2f(cornerTLLocation, (float) cornerTL.x, (float) cornerTL.y);
        graphics.uniform2f(cornerTRLocation, (float) cornerTR.x, (float) cornerTR.y);
        graphics.uniform2f(cornerBLLocation, (float) cornerBL.x, (float) cornerBL.y);
        graphics.uniform2f(cornerBRLocation, (float) cornerBR.x, (float) cornerBR.y);
    }

    /**
     * Uses preferredTile, or defaultTile when it is null, and returns that tile's texture for this
     * graphics instance, creating the caching cargo on first use; returns null when both tiles are
     * null.
     */
    private GLTexture resolveTexture(GLGraphics graphics, CachedTile preferredTile, CachedTile defaultTile) {
        CachedTile tile = preferredTile;
        CachedTile fallbackTile = defaultTile;
        if (tile == null) {
            tile = fallbackTile;
            fallbackTile = null;
        }
        if (tile == null) {
            return null;
        }
        // The cargo stays attached to the tile, so later frames and other shaders reuse the
        // uploaded texture for the same graphics instance.
        if (tile.getCargo() == null) {
            tile.setCargo(new TextureTileCargo(tile));
        }
        TextureTileCargo texCargo = (TextureTileCargo) tile.getCargo();
        return texCargo.getTexture(graphics);
    }

    /**
     * A missing corner tile still gets the TL tile's texture bound to its unit, but its size
     * uniform is set to 0, so the generated _getSample skips that tile.
     */
    public void bindTextures(GLGraphics graphics, int tileSizeX, int tileSizeY, CachedTile rawTileTL, CachedTile rawTileTR, CachedTile rawTileBL, CachedTile rawTileBR, boolean useInterpolation, Point2D.Double pixelSize) {
        GLTexture textureTL = resolveTexture(graphics, rawTileTL, rawTileTL);
        GLTexture textureTR = resolveTexture(graphics, rawTileTR, rawTileTL);
        GLTexture textureBL = resolveTexture(graphics, rawTileBL, rawTileTL);
        GLTexture textureBR = resolveTexture(graphics, rawTileBR, rawTileTL);
        // The int sizes are widened to float; every tile is assumed to share this size.
        graphics.uniform2f(tileSizeLocation, tileSizeX, tileSizeY);
        if (rawTileTL != null) {
            graphics.uniform2f(textureSizeTLLocation, rawTileTL.getKey().bounds.width, rawTileTL.getKey().bounds.height);
        } else {
            graphics.uniform2f(textureSizeTLLocation, 0.0F, 0.0F);
        }
        if (rawTileTR != null) {
            graphics.uniform2f(textureSizeTRLocation, rawTileTR.getKey().bounds.width, rawTileTR.getKey().bounds.height);
        } else {
            graphics.uniform2f(textureSizeTRLocation, 0.0F, 0.0F);
        }
        if (rawTileBL != null) {
            graphics.uniform2f(textureSizeBLLocation, rawTileBL.getKey().bounds.width, rawTileBL.getKey().bounds.height);
        } else {
            graphics.uniform2f(textureSizeBLLocation, 0.0F, 0.0F);
        }
        if (rawTileBR != null) {
            graphics.uniform2f(textureSizeBRLocation, rawTileBR.getKey().bounds.width, rawTileBR.getKey().bounds.height);
        } else {
            graphics.uniform2f(textureSizeBRLocation, 0.0F, 0.0F);
        }
        Textures.bindTexture(graphics, textureUnit, textureTL, false, useInterpolation);
        Textures.bindTexture(graphics, textureUnit + 1, textureTR, false, useInterpolation);
        Textures.bindTexture(graphics, textureUnit + 2, textureBL, false, useInterpolation);
        Textures.bindTexture(graphics, textureUnit + 3, textureBR, false, useInterpolation);
        // Written last; only _getHeightNormal reads it.
        graphics.uniform2f(pixelSizeLocation, (float) pixelSize.x, (float) pixelSize.y);
    }

}
