package com.torvibex.orbit.core.rendergl.graphics;

import java.util.ArrayList;

/**
 * A shader of the software renderer. It keeps its type and source lines: the software pipeline
 * of {@link GLGraphics} reads the program's attributes and uniforms by name instead of running
 * the source.
 */
public final class GLShader {

    /** The shader type (GLGraphics.VERTEX_SHADER, GLGraphics.FRAGMENT_SHADER). */
    private final int type;
    /** The source lines. */
    private final ArrayList<String> source;

    GLShader(int type) {
        this.type = type;
        this.source = new ArrayList<String>();
    }

    /**
     * Get the shader type.
     */
    public int getType() {
        return type;
    }

    /**
     * Get the source text, one line per source line.
     */
    public String getSource() {
        return String.join("\n", source);
    }

    /** Replace the source lines. */
    void setSource(ArrayList<String> lines) {
        source.clear();
        source.addAll(lines);
    }
}
