package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.setting.Settings;

/**
 * Setup step that resolves the missing planar files found by the import checks: image files
 * without a photo position are deleted, and photo positions without an image file.
 */
public final class DeleteMissingPlanarStep extends DeleteMissingFilesStep {

    /**
     * Create the step.
     *
     * @param viewer The panorama viewer.
     */
    public DeleteMissingPlanarStep(PanoramaViewer viewer) {
        super(viewer, new String[] { MappingUtil.MISSING_ORIGINAL_PLANAR_POSITIONS, MappingUtil.MISSING_PROCESSED_PLANAR_POSITIONS },
            new String[] { MappingUtil.MISSING_ORIGINAL_PLANAR_FILES, MappingUtil.MISSING_PROCESSED_PLANAR_FILES });
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.delete.missing.planar.name", "Missing Planar Images");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.delete.missing.planar.description", "Delete the planar images with missing files");
    }
}
