package com.torvibex.app.ext.consolidation.consolidation;

import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * What a consolidation of a Mapping Resource would take over: the trajectory adjustments made on
 * it, its georeference file, the photos marked to be deleted and the points marked to be deleted
 * (the "opd" file of its point cloud). The resource can be consolidated when it has any of them.
 */
public final class ConsolidationCheck {

    private final boolean adjustedTrajectory;
    private final boolean georeferenceFile;
    private final int deletedPhotos;
    private final boolean deletedPoints;

    /**
     * Checks a Mapping Resource.
     *
     * @param trajectoryExtension The trajectory extension holding the adjustments, or null.
     * @param declaration         The declaration of the Mapping Resource.
     */
    public ConsolidationCheck(ITrajectoryExtension trajectoryExtension, ProjectDeclaration declaration) {
        File projectFile = (declaration == null || declaration.getProjectFile() == null) ? null : new File(declaration.getProjectFile());

        /* Trajectory adjustments (adjusted or removed segments). */
        boolean adjusted = false;
        if (trajectoryExtension != null && projectFile != null && projectFile.exists()) {
            try {
                adjusted = trajectoryExtension.canBeConsolidated(projectFile);
            } catch (Exception e) {
                Message.printError("ConsolidationCheck", e, "Error while checking the trajectory adjustments");
            }
        }
        this.adjustedTrajectory = adjusted;

        /* Georeference file beside the project file. */
        this.georeferenceFile = projectFile != null && CreateGeoreferenceFile.hasGeoreferenceFileFromResourceFile(projectFile);

        /* Photos marked to be deleted at consolidation. */
        int photos = 0;
        if (projectFile != null && projectFile.exists()) {
            ArrayList<String> ids = ManageImagesAtConsolidation.getListWithDeletedPhotoIds(projectFile, null);
            photos = ids == null ? 0 : ids.size();
        }
        this.deletedPhotos = photos;

        /* Points marked to be deleted: the "opd" file of the point cloud. */
        String pointCloud = CreateGeoreferenceFile.getOpcFileNameFromProjectFile(projectFile);
        this.deletedPoints = pointCloud != null && new File(Files.replaceExtension(pointCloud, "opd")).exists();
    }

    /**
     * @return True when the Mapping Resource has anything a consolidation takes over.
     */
    public boolean canBeConsolidated() {
        return adjustedTrajectory || georeferenceFile || deletedPhotos > 0 || deletedPoints;
    }

    /**
     * @return True when a consolidation would not change the Mapping Resource.
     */
    public boolean nothingToBeConsolidated() {
        return !canBeConsolidated();
    }

    /**
     * @return True when the Mapping Resource has a georeference file.
     */
    public boolean hasGeoreferenceFile() {
        return georeferenceFile;
    }

    /**
     * @return True when trajectory segments were adjusted or removed.
     */
    public boolean hasAdjustedTrajectory() {
        return adjustedTrajectory;
    }

    /**
     * The text shown for the Mapping Resource: one line for each thing a consolidation takes over.
     *
     * @return The text.
     */
    public String getMessage() {
        if (nothingToBeConsolidated()) {
            return Settings.getLanguage("consolidation.label.nok", "Nothing to be consolidated");
        }
        StringBuilder message = new StringBuilder(Settings.getLanguage("consolidation.check.title", "To be consolidated :"));
        if (adjustedTrajectory) {
            message.append("\n- ").append(Settings.getLanguage("consolidation.check.trajectory", "Adjusted trajectory"));
        }
        if (georeferenceFile) {
            message.append("\n- ").append(Settings.getLanguage("consolidation.check.georeference", "Georeference file"));
        }
        if (deletedPhotos > 0) {
            message.append("\n- ").append(Settings.getLanguage("consolidation.check.photos", "Deleted photos")).append(" : ").append(deletedPhotos);
        }
        if (deletedPoints) {
            message.append("\n- ").append(Settings.getLanguage("consolidation.check.points", "Deleted points"));
        }
        return message.toString();
    }
}
