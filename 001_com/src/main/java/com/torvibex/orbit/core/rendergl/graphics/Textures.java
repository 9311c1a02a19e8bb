package com.torvibex.orbit.core.rendergl.graphics;

import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Texture helpers: loading images into textures, binding them to texture units, and the list of
 * live textures.
 */
public final class Textures {

    /** The textures created and not yet closed. */
    private static final ArrayList<GLTexture> ACTIVE = new ArrayList<GLTexture>();

    private Textures() {
    }

    static void register(GLTexture texture) {
        synchronized (ACTIVE) {
            ACTIVE.add(texture);
        }
    }

    static void unregister(GLTexture texture) {
        synchronized (ACTIVE) {
            ACTIVE.remove(texture);
        }
    }

    /**
     * Create a texture holding a copy of an image.
     * @param textureId The texture name
     * @param g The graphics
     * @param image The image
     * @param useMipmap Whether mipmaps are wanted (the software renderer samples the single level)
     * @param useInterpolation Whether sampling interpolates
     * @return The texture
     */
    public static GLTexture loadTexture(String textureId, GLGraphics g, BufferedImage image, boolean useMipmap, boolean useInterpolation) {
        boolean alpha = image.getColorModel().hasAlpha();
        GLTexture texture = g.createTexture(textureId, image.getWidth(), image.getHeight(), alpha ? 4 : 3);
        Graphics2D g2 = texture.getImage().createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        texture.setInterpolation(useInterpolation);
        return texture;
    }

    /**
     * Bind a texture to a texture unit.
     * @param g The graphics
     * @param textureUnit The texture unit
     * @param texture The texture
     * @param useMipmap Whether mipmaps are wanted (the software renderer samples the single level)
     * @param useInterpolation Whether sampling interpolates
     */
    public static void bindTexture(GLGraphics g, int textureUnit, GLTexture texture, boolean useMipmap, boolean useInterpolation) {
        g.activeTexture(textureUnit);
        g.bindTexture(GLGraphics.TEXTURE_2D, texture);
        if (texture != null) {
            texture.setInterpolation(useInterpolation);
        }
    }

    /**
     * Print the live textures and their memory.
     */
    public static void printActiveTextures() {
        GLTexture[] list;
        synchronized (ACTIVE) {
            list = ACTIVE.toArray(new GLTexture[0]);
        }
        long bytes = 0;
        for (GLTexture texture : list) {
            long size = (long)texture.getWidth() * texture.getHeight() * texture.getBytesPerPixel();
            bytes += size;
            Message.print("Textures", texture.getName() + " " + texture.getWidth() + "x" + texture.getHeight() + " (" + size + " bytes)");
        }
        Message.print("Textures", list.length + " active textures, " + bytes + " bytes");
    }
}
