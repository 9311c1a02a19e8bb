package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.optimize.OptimizeObject;
import com.torvibex.app.ext.panorama.util.optimize.OptimizeRun;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.StandardWizard;

import java.util.ArrayList;

/**
 * Optimize wizard step that does the pending optimizations of the Mapping Resource (the imports,
 * meshing and derived data that OptimizeRun finds): first the imports and meshing, then, with the
 * resources reset, the other actions.
 */
public final class OptimizeRunStep extends ProjectActionStep {

    private StandardWizard wizard;

    /**
     * Create the step.
     *
     * @param wizard The optimize wizard.
     * @param viewer The panorama viewer.
     */
    public OptimizeRunStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.optimize.run.text",
            "Do the pending optimizations of the Mapping Resource: imports, meshing and the data derived from them."),
            Settings.getLanguage("ext_panorama.optimize.run.button", "Optimize"));
        this.wizard = wizard;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.optimize.run.name", "Optimize");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.optimize.run.description", "Optimize the Mapping Resource");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        OptimizeObject[] objects = OptimizeRun.getOptimizeObjects(project);
        if (objects.length == 0) {
            return Settings.getLanguage("ext_panorama.optimize.run.nothing", "Nothing to optimize");
        }
        ArrayList<String> errors = new ArrayList<String>();
        OptimizeRun.startOptimizeRun(this.viewer.getContext().getExtensionHome(), true, project, objects, errors, monitor);
        project.getType().resetResources();
        if (!monitor.shouldCancel()) {
            OptimizeRun.startOptimizeRun(this.viewer.getContext().getExtensionHome(), false, project, objects, errors, monitor);
        }
        this.wizard.getEventManager().fireStepStatesChange();
        if (!errors.isEmpty()) {
            throw new Exception(String.join(", ", errors));
        }
        return null;
    }
}
