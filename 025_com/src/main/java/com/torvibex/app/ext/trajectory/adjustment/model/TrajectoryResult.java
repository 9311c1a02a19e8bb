/*
 * Pairs an original trajectory file with an optional adjusted file and a text content string. Only
 * the original location is required, enforced in the constructor.
 */
package com.torvibex.app.ext.trajectory.adjustment.model;

import java.io.File;

public final class TrajectoryResult {
    
    private File originalLocation;
    private File adjustedLocation;
    private String content;

    public TrajectoryResult(File originalLocation, File adjustedLocation, String content) {
        // Fails early on a missing original file, while adjustedLocation and content may both be
        // null.
        if(originalLocation == null) {
            throw new RuntimeException("Original location can not be null");
        }
        this.originalLocation = originalLocation;
        this.adjustedLocation = adjustedLocation;
        this.content = content;
    }

    public final File getOriginalLocation() {
        return originalLocation;
    }

    public final File getAdjustedLocation() {
        return adjustedLocation;
    }

    public final String getContent() {
        return content;
    }
    
}
