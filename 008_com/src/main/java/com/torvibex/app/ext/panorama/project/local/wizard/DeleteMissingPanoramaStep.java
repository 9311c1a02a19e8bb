package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.setting.Settings;

/**
 * Setup step that resolves the missing panorama files found by the import checks: image files
 * without a photo position are deleted, and photo positions without an image file.
 */
public final class DeleteMissingPanoramaStep extends DeleteMissingFilesStep {

    /**
     * Create the step.
     *
     * @param viewer The panorama viewer.
     */
    public DeleteMissingPanoramaStep(PanoramaViewer viewer) {
        super(viewer, new String[] { MappingUtil.MISSING_ORIGINAL_PANORAMA_POSITIONS, MappingUtil.MISSING_PROCESSED_PANORAMA_POSITIONS },
            new String[] { MappingUtil.MISSING_ORIGINAL_PANORAMA_FILES, MappingUtil.MISSING_ORIGINAL_PANORAMA_CUBIC_FILES,
                MappingUtil.MISSING_PROCESSED_PANORAMA_FILES });
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.delete.missing.panorama.name", "Missing Panoramas");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.delete.missing.panorama.description", "Delete the panoramas with missing files");
    }
}
