/*
 * Holds the path of one mesh, fixed when created.
 */
package com.torvibex.detection.insight.scene.model;

public final class SceneMesh {

    private final String path;

    public SceneMesh(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }
}
