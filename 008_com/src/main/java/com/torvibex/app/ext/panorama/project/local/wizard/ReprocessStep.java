package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

/**
 * Last setup step: computes again what the Mapping Resource derives from its data, its envelope
 * and its simplified trajectory, after the imports of the earlier steps.
 */
public final class ReprocessStep extends ProjectActionStep {

    /**
     * Create the step.
     *
     * @param viewer The panorama viewer.
     */
    public ReprocessStep(PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.generic.reprocess.text",
            "Compute the envelope and the simplified trajectory of the Mapping Resource again."),
            Settings.getLanguage("ext_panorama.generic.reprocess.button", "Reprocess"));
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.reprocess.name", "Reprocess");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.reprocess.description", "Reprocess the Mapping Resource");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        monitor.newIndeterminateTask(getDescription());
        project.checkEnvelope(true);
        project.checkDisplayEnvelope();
        SimplifiedTrajectory.createSimplifiedTrajectory(project, monitor);
        return null;
    }
}
