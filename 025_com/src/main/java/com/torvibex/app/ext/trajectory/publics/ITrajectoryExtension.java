package com.torvibex.app.ext.trajectory.publics;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;

import java.io.File;

/**
 * Interface to allow to interact with a trajectory extension
 */
public interface ITrajectoryExtension {

    /**
     * Get the tadjustments associated to a trajectory.
     */
    TAdjustments getAdjustments(ProjectDeclaration p_declaration);
    
    /**
     * Implementations may throw any exception while checking the file, so callers must handle a
     * failed check.
     */
    boolean canBeConsolidated(File file) throws Exception;
}
