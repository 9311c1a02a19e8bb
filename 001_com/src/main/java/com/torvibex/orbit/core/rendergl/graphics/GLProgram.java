package com.torvibex.orbit.core.rendergl.graphics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A shader program of the software renderer: attached shaders, attribute bindings and the values
 * of its uniforms.
 */
public final class GLProgram {

    /** The attached shaders. */
    private final ArrayList<GLShader> shaders;
    /** Attribute index by attribute name. */
    private final HashMap<String, Integer> attributes;
    /** Uniform values by name. */
    private final HashMap<String, float[]> uniforms;
    /** Set by link. */
    private boolean linked;

    GLProgram() {
        this.shaders = new ArrayList<GLShader>();
        this.attributes = new HashMap<String, Integer>();
        this.uniforms = new HashMap<String, float[]>();
        this.linked = false;
    }

    void attach(GLShader shader) {
        if (!shaders.contains(shader)) {
            shaders.add(shader);
        }
    }

    void detach(GLShader shader) {
        shaders.remove(shader);
    }

    void bindAttribute(int index, String name) {
        attributes.put(name, index);
    }

    void link() {
        linked = true;
    }

    /**
     * Check if the program is linked.
     */
    public boolean isLinked() {
        return linked;
    }

    /**
     * Get the attribute index bound to a name, or -1.
     */
    public int getAttributeIndex(String name) {
        Integer index = attributes.get(name);
        return (index == null) ? -1 : index.intValue();
    }

    /**
     * Get the value of a uniform, or null when it was never set.
     */
    public float[] getUniform(String name) {
        return uniforms.get(name);
    }

    void setUniform(String name, float[] value) {
        uniforms.put(name, value);
    }
}
