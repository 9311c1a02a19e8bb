package com.torvibex.app.ext.post_collection_calibration.control;

import com.torvibex.app.ext.post_collection_calibration.PostCollectionCalibrationExtension;
import com.torvibex.app.ext.post_collection_calibration.datatype.PostCollectionCalibrationDataType;
import com.torvibex.app.ext.post_collection_calibration.model.CameraDefinition;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * The side bar panel of the post collection calibration: the mapping run shown by the panorama
 * viewer, and its cameras with the number of photo viewers showing each. The calibration measures
 * in the photo viewers with the program's measure functions.
 */
public final class ControlPanel {

    /** The name of the panel in the side bar. */
    public static final String POST_COLLECTION_CALIBRATION_NAME = Settings.getLanguage("post_collection_calibration.name",
            "Post Collection Calibration");

    private final PostCollectionCalibrationExtension extension;
    private final JPanel mainPanel;
    private final JLabel projectLabel;
    private final DefaultListModel<String> cameras = new DefaultListModel<>();

    /**
     * Creates the panel, showing no mapping run.
     *
     * @param extension the extension
     */
    public ControlPanel(PostCollectionCalibrationExtension extension) {
        this.extension = extension;

        /* The mapping run and its cameras. */
        projectLabel = OrbitComponents.createLabel("");
        JList<String> cameraList = OrbitComponents.createList(cameras);
        JPanel runPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("post_collection_calibration.label.run", "Mapping run"), projectLabel);
        JPanel cameraPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("post_collection_calibration.label.cameras", "Cameras"),
                OrbitComponents.createScrollPane(cameraList));

        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        mainPanel.add(runPanel, VerticalLayout.place(0, true));
        mainPanel.add(cameraPanel, VerticalLayout.place(0, true));
        setComponents();
    }

    /**
     * @return the component shown in the side bar
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Shows the data type of the extension: the mapping run and its cameras, or that no run can be
     * calibrated.
     */
    public void setComponents() {
        PostCollectionCalibrationDataType dataType = extension.getDataType();
        if (dataType == null || dataType.getProject() == null) {
            projectLabel.setText(Settings.getLanguage("post_collection_calibration.label.no_run",
                    "No mapping run to calibrate"));
        } else {
            projectLabel.setText(dataType.getProject().getProjectDirectory().getName());
        }
        refreshComponents();
    }

    /**
     * Lists the cameras of the data type again, each with the number of photo viewers showing it.
     */
    public void refreshComponents() {
        cameras.clear();
        PostCollectionCalibrationDataType dataType = extension.getDataType();
        if (dataType == null) {
            return;
        }
        for (CameraDefinition camera : dataType.getCameraDefinitions()) {
            cameras.addElement(camera + " : " + dataType.getPhotoViewers(camera).length + " "
                    + Settings.getLanguage("post_collection_calibration.label.viewers", "viewer(s)"));
        }
    }

    /**
     * Stops a measurement in progress, so that no measure function keeps acting on photo viewers
     * that change or go.
     */
    public void stopFunctionsOfThisExtension() {
        MeasureManager measureManager = extension.getMeasureManager();
        if (measureManager != null) {
            measureManager.stopMeasureFunction();
        }
    }
}
