package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.mesh.MeshMappingUtils;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.StandardWizard;

import java.io.File;

/**
 * Setup step that imports a mesh (a W3SM or 3D tiles file with the files beside it) into the
 * mesh directory of the Mapping Resource and checks its description and textures.
 */
public final class ImportMeshStep extends ImportFileStep {

    private StandardWizard wizard;

    /**
     * Create the step.
     *
     * @param wizard The setup wizard.
     * @param viewer The panorama viewer.
     */
    public ImportMeshStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.generic.import.mesh.text",
            "Choose a mesh file (W3SM or 3D tiles) to import into the Mapping Resource."),
            Settings.getLanguage("ext_panorama.generic.import.mesh.button", "Choose file"));
        this.wizard = wizard;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.import.mesh.name", "Import Mesh");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.import.mesh.description", "Import a mesh");
    }

    @Override
    protected File getTargetDirectory(Project project) {
        return MeshMappingUtils.getMeshDirectory(project.getProjectDirectory());
    }

    @Override
    protected String getTargetBaseName(File source) {
        return "mesh";
    }

    @Override
    protected String finishImport(Project project, File target) throws Exception {
        project.closeDefaultMeshDataSet();
        boolean complete = MeshMappingUtils.createMeshFilesWithProjectDir(project.getProjectDirectory());
        this.wizard.getEventManager().fireStepStatesChange();
        return complete ? null : Settings.getLanguage("ext_panorama.generic.import.mesh.incomplete",
            "The mesh description or its textures are missing.");
    }
}
