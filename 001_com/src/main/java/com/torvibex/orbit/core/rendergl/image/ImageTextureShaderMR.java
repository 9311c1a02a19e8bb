package com.torvibex.orbit.core.rendergl.image;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLUniformLocation;
import com.torvibex.orbit.core.rendergl.graphics.Textures;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A shader module that samples one block of a multi-resolution image texture at an image position
 * (0..1 over the full image).
 */
public final class ImageTextureShaderMR {

    private GLUniformLocation textureLocation;
    private GLUniformLocation blockMinLocation;
    private GLUniformLocation blockMaxLocation;

    /**
     * Create the module.
     */
    public ImageTextureShaderMR() {
    }

    /** Add the uniform declarations. */
    public void addVariables(ArrayList<String> lines) {
        lines.add("uniform sampler2D imagemr_texture;");
        lines.add("uniform vec2 imagemr_blockMin;");
        lines.add("uniform vec2 imagemr_blockMax;");
    }

    /** Add the sampling function: transparent outside the block. */
    public void addMethods(ArrayList<String> lines) {
        lines.add("vec4 imagemr_getColor(in vec2 imagePosition)");
        lines.add("{");
        lines.add("  vec2 p = (imagePosition-imagemr_blockMin)/(imagemr_blockMax-imagemr_blockMin);");
        lines.add("  if ((p.x<0.0) || (p.y<0.0) || (p.x>1.0) || (p.y>1.0)) return vec4(0.0,0.0,0.0,0.0);");
        lines.add("  return texture2D(imagemr_texture,p);");
        lines.add("}");
    }

    /** Return the GLSL expression sampling an image position. */
    public String callGetColor(String imagePosition) {
        return "imagemr_getColor(" + imagePosition + ")";
    }

    /** Look up the uniform locations in a program. */
    public void useProgram(GLGraphics g, GLProgram program) {
        textureLocation = g.getUniformLocation(program, "imagemr_texture");
        blockMinLocation = g.getUniformLocation(program, "imagemr_blockMin");
        blockMaxLocation = g.getUniformLocation(program, "imagemr_blockMax");
    }

    /**
     * Bind the texture of a block to a unit and set its extent.
     * @param g The graphics
     * @param block The block (its texture must be ready)
     * @param levelWidth The width of the block's level
     * @param levelHeight The height of the block's level
     * @param textureUnit The texture unit
     */
    public void bindBlock(GLGraphics g, ImageBlock block, int levelWidth, int levelHeight, int textureUnit) {
        Rectangle extent = block.getPixelExtent();
        Textures.bindTexture(g, textureUnit, block.getTexture(), false, true);
        g.uniform1i(textureLocation, textureUnit);
        g.uniform2f(blockMinLocation, (float)extent.x / levelWidth, (float)extent.y / levelHeight);
        g.uniform2f(blockMaxLocation, (float)(extent.x + extent.width) / levelWidth, (float)(extent.y + extent.height) / levelHeight);
    }
}
