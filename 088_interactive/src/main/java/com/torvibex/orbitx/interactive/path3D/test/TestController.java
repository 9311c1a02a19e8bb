/*
 * Builds the sidebar panel for a path test and connects it to the desktop's measure manager and to
 * an ITestController service. While the service is idle the panel shows Measure, Start and Clear;
 * while it runs it shows Cancel and a progress bar. A position measurement in mode 1 supplies the
 * test coordinate that Start needs, and any other measurement clears it. The class calls
 * setComponents only from its constructor, and enabledComponents not at all, so the owner must
 * call both when the service or busy state changes, and call close to unregister the listener.
 */
package com.torvibex.orbitx.interactive.path3D.test;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class TestController implements MeasureListener, ActionListener {
    /**
     * TorviBex utilities desktop
     */
    private UIFDesktop desktop;

    /**
     * Taken from the desktop and registered with in the constructor, so it keeps a reference to
     * this controller until close is called.
     */
    private MeasureManager measureManager;

    /**
     * The current test service
     */
    private ITestController testController;

    private JPanel testPanel;

    private JButton measureButton;
    private JButton startButton;
    private JButton clearButton;
    private JButton cancelButton;

    /**
     * Its monitor is shared: the Start button hands it to the test service, and the Cancel button
     * requests cancellation through it.
     */
    private ToolProgressBar progressBar;

    private JPanel contentPanel;
    private JPanel toolbarPanel;
    private JPanel runningPanel;

    /**
     * The constructor
     *
     * @param desktop
     * @param testController
     */
    public TestController(UIFDesktop desktop, ITestController testController) {
        this.desktop = desktop;
        this.testController = testController;

        this.measureManager = desktop.getMeasureManager();
        measureManager.addMeasureListener(this);

        measureButton = OrbitComponents.createButton(Settings.getLanguage("interactive.path3d.button.measure", "Measure"));
        measureButton.addActionListener(this);
        startButton = OrbitComponents.createButton(Settings.getLanguage("interactive.path3d.button.start", "Start"));
        startButton.addActionListener(this);
        clearButton = OrbitComponents.createButton(Settings.getLanguage("interactive.path3d.button.clear", "Clear"));
        clearButton.addActionListener(this);
        cancelButton = OrbitComponents.createButton(Settings.getLanguage("interactive.path3d.button.cancel", "Cancel"));
        cancelButton.addActionListener(this);

        progressBar = new ToolProgressBar();

        toolbarPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        toolbarPanel.add(measureButton);
        toolbarPanel.add(startButton);
        toolbarPanel.add(clearButton);

        // Only one of toolbarPanel and runningPanel sits in contentPanel at a time, and
        // setComponents chooses which.
        runningPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        runningPanel.add(cancelButton, VerticalLayout.place(0, 0.5f));
        runningPanel.add(progressBar.getComponent(), VerticalLayout.place(0, 0.5f));

        contentPanel = OrbitComponents.createPanel(new BorderLayout());

        JPanel container = OrbitLookAndFeel.createSideBarPanel();
        container.add(contentPanel, VerticalLayout.place(0, true));
        // getComponent returns this wrapped panel; contentPanel sits inside it, so later swaps of
        // contentPanel's child appear without rebuilding the wrapper.
        this.testPanel = ManageProjectUtils.getPanelTest(container);

        // Picks the initial panel from the service's current state.
        setComponents();
    }

    public void close(){
        measureManager.removeMeasureListener(this);
    }

    public JPanel getComponent() {
        return testPanel;
    }

    /**
     * set the components if a service is running or not
     */
    public void setComponents() {
        // Resets the progress bar before the swap, so a finished or cancelled run leaves no stale
        // progress behind.
        ManageProjectUtils.finishedAnalyzing(progressBar);
        ManageProjectUtils.clearProgressMonitor(progressBar);
        // Clearing first keeps exactly one child in the CENTER slot, and Swing needs revalidate
        // and repaint after the component tree changes.
        contentPanel.removeAll();
        if (testController.testServiceRunning()) {
            contentPanel.add(runningPanel, BorderLayout.CENTER);
        } else {
            contentPanel.add(toolbarPanel, BorderLayout.CENTER);
        }
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    /**
     * State the buttons and text if the button is enabled of the choosen generation
     * @param busy boolean to test if the map is busy
     */
    public void enabledComponents(boolean busy){
        // A running service overrides busy: only Cancel stays enabled.
        if(testController.testServiceRunning()){
            measureButton.setEnabled(false);
            startButton.setEnabled(false);
            clearButton.setEnabled(false);
            cancelButton.setEnabled(true);
        }
        else {
            if(busy) {
                measureButton.setEnabled(false);
                startButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
            else {
                measureButton.setEnabled(true);
                // Start needs a stored coordinate and Clear needs results; for example, idle and
                // not busy with a coordinate set but no results enables Measure and Start and
                // disables Clear.
                startButton.setEnabled(testController.hasTestCoordinate());
                clearButton.setEnabled(measureManager.hasResults());
            }
            cancelButton.setEnabled(false);
        }
    }

    /*
     * ACTION INTERFACE
     */

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == measureButton) {
            // Mode 1 matches the mode that measuredPositions checks, so a measurement started here
            // can yield a test coordinate.
            measureManager.start(1);
        } else if (e.getSource() == startButton) {
            testController.startTestService(progressBar.getMonitor());
        } else if (e.getSource() == clearButton) {
            measureManager.stop();
        } else if (e.getSource() == cancelButton) {
            // Only requests cancellation; the panel switches back to the toolbar only when
            // setComponents is called again.
            progressBar.getMonitor().requestCancel();
        }
    }

    @Override
    public void measuredObject(MeasureManager measureManager) {
        // Not used here
    }

    @Override
    public void measuredPoint(MeasureManager measureManager, ViewerMeasurement viewerMeasurement) {
        // Not used here
    }

    //Point Selection
    // Only a position measurement (mode 1) provides a test coordinate
    @Override
    public void measuredPositions(MeasureManager measureManager) {
        if(testController.canGetTestCoordinate()) {
            // A missing position or any mode other than 1 resets the coordinate to null, which
            // disables Start the next time enabledComponents runs.
            if (measureManager.getMeasurePosition() == null || measureManager.getMode() != 1) {
                testController.setTestCoordinate(null);
            } else {
                MeasureObject mObj = measureManager.getMeasurePosition();
                testController.setTestCoordinate(mObj.getCRSCoordinate());
            }
        }
    }

    @Override
    public void startedMeasure(MeasureManager measureManager) {
        // Not used here
    }

    @Override
    public void stoppedMeasure(MeasureManager measureManager) {
        // Not used here
    }

    @Override
    public void deactivatingMeasureFunction(MeasureManager measureManager) {
        // Not used here
    }

    @Override
    public void replaceMeasure(MeasureManager measureManager) {
        // Not used here
    }


    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager) {
        // Always allows the selection to be sent, whatever the manager's state.
        return true;
    }
}
