package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.orientation.PanTiltFromPositions;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.io.File;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Setup step for a camera whose photos have no orientation: the pan (driving direction) and/or
 * the tilt of the photos are calculated from the succession of the photo positions. A camera asks
 * for it in the "properties.ini" of its directory ("calculate.pan", "calculate.tilt").
 */
public final class CalculatePanTiltStep extends ProjectActionStep {

    /** Name of the camera settings file. */
    public static final String CAMERA_PROPERTIES = "properties.ini";

    private StandardWizard wizard;
    private File cameraDirectory;
    private JCheckBox panCheckBox;
    private JCheckBox tiltCheckBox;

    /**
     * Create the step.
     *
     * @param wizard          The setup wizard.
     * @param viewer          The panorama viewer.
     * @param cameraDirectory The camera directory.
     */
    public CalculatePanTiltStep(StandardWizard wizard, PanoramaViewer viewer, File cameraDirectory) {
        super(viewer, Settings.getLanguage("ext_panorama.generic.calculate.pantilt.text",
            "Calculate the orientation of the photos from the succession of the photo positions."),
            Settings.getLanguage("ext_panorama.generic.calculate.pantilt.button", "Calculate"));
        this.wizard = wizard;
        this.cameraDirectory = cameraDirectory;
        Properties properties = getCameraProperties(cameraDirectory);
        this.panCheckBox.setSelected(Numbers.getBoolean(properties.getProperty("calculate.pan"), true));
        this.tiltCheckBox.setSelected(Numbers.getBoolean(properties.getProperty("calculate.tilt"), false));
    }

    /**
     * Does a camera directory of a project ask for the calculation of pan or tilt?
     *
     * @param project       The project.
     * @param directoryName The camera directory name.
     * @return True if it does.
     */
    public static boolean hasPanTiltCalculate(Project project, String directoryName) {
        Properties properties = getCameraProperties(new File(project.getProjectDirectory(), directoryName));
        return Numbers.getBoolean(properties.getProperty("calculate.pan"), false)
            || Numbers.getBoolean(properties.getProperty("calculate.tilt"), false);
    }

    /* The camera settings (none when missing). */
    private static Properties getCameraProperties(File cameraDirectory) {
        File file = new File(cameraDirectory, CAMERA_PROPERTIES);
        Properties properties = file.exists() ? Resources.getProperties(file.getPath()) : null;
        return (properties == null) ? new Properties() : properties;
    }

    @Override
    protected void addOptions(JPanel stepPanel) {
        this.panCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.generic.calculate.pan", "Pan"));
        this.tiltCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.generic.calculate.tilt", "Tilt"));
        WizardStyle.components(stepPanel, new JComponent[] { this.panCheckBox, this.tiltCheckBox }, 5);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.calculate.pantilt.name", "Calculate Pan/Tilt");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.calculate.pantilt.description", "Calculate the pan and tilt of the photos");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        boolean pan = this.panCheckBox.isSelected();
        boolean tilt = this.tiltCheckBox.isSelected();
        if (!pan && !tilt) {
            return Settings.getLanguage("ext_panorama.generic.calculate.pantilt.none", "Nothing to calculate");
        }
        monitor.newIndeterminateTask(getDescription() + " (" + this.cameraDirectory.getName() + ")");
        PanTiltFromPositions.calculate(project, pan, tilt);
        project.getType().resetResources();
        this.wizard.getEventManager().fireStepStatesChange();
        return null;
    }
}
