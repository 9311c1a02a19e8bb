package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * Setup step that imports an ortho photo (a georeferenced image with its companion files) into
 * the ortho directory of the Mapping Resource, where it replaces the project's ortho data set.
 */
public final class ImportOrthoStep extends ImportFileStep {

    /**
     * Create the step.
     *
     * @param viewer The panorama viewer.
     */
    public ImportOrthoStep(PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.generic.import.ortho.text",
            "Choose a georeferenced ortho photo to import into the Mapping Resource."),
            Settings.getLanguage("ext_panorama.generic.import.ortho.button", "Choose file"));
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.import.ortho.name", "Import Ortho");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.import.ortho.description", "Import an ortho photo");
    }

    @Override
    protected File getTargetDirectory(Project project) {
        return OrthoUtils.getOrthoDirectory(project.getProjectDirectory());
    }

    @Override
    protected String getTargetBaseName(File source) {
        return "ortho";
    }

    @Override
    protected String finishImport(Project project, File target) throws Exception {
        /* The project opens the new ortho the next time it is asked for. */
        project.closeDefaultOrthoDataSet();
        return null;
    }
}
