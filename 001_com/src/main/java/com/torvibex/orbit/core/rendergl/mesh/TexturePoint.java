package com.torvibex.orbit.core.rendergl.mesh;

import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A vertex of a textured mesh: position, normal, texture position (0..1) and ARGB color.
 */
public final class TexturePoint {

    private final OPoint3D position;
    private final OPoint3D normal;
    private final OPoint2D texturePosition;
    private final int color;

    /**
     * Create a vertex.
     * @param position The position
     * @param normal The normal
     * @param texturePosition The texture position (0..1)
     * @param color The ARGB color
     */
    public TexturePoint(OPoint3D position, OPoint3D normal, OPoint2D texturePosition, int color) {
        this.position = position;
        this.normal = normal;
        this.texturePosition = texturePosition;
        this.color = color;
    }

    /** Get the position. */
    public OPoint3D getPosition() {
        return position;
    }

    /** Get the normal. */
    public OPoint3D getNormal() {
        return normal;
    }

    /** Get the texture position (0..1). */
    public OPoint2D getTexturePosition() {
        return texturePosition;
    }

    /** Get the ARGB color. */
    public int getColor() {
        return color;
    }
}
