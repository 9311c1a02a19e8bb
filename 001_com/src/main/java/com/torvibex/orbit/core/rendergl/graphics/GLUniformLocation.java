package com.torvibex.orbit.core.rendergl.graphics;

/**
 * The location of a named uniform variable in a program.
 */
public final class GLUniformLocation {

    /** The program. */
    private final GLProgram program;
    /** The uniform name. */
    private final String name;

    GLUniformLocation(GLProgram program, String name) {
        this.program = program;
        this.name = name;
    }

    /**
     * Get the program.
     */
    public GLProgram getProgram() {
        return program;
    }

    /**
     * Get the uniform name.
     */
    public String getName() {
        return name;
    }
}
