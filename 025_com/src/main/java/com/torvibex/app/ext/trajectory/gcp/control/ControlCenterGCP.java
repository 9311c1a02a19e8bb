/*
 * Ties the ground control point panel to the trajectory extension. The constructor builds a
 * GroundControlPoints component and wraps it in a BorderLayout panel. After that, addListeners
 * must be called to hook that component up and to register this object for project changes on the
 * panorama viewer. Most operations are forwarded to the ControlCenterAdjustment reached through
 * the extension, and the adjustment-only ones do nothing unless the extension reports an
 * adjustment panel. It also finds the run GCP file in the current project's directory tree.
 */
package com.torvibex.app.ext.trajectory.gcp.control;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.gcp.components.GroundControlPoints;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Control center of the ground control points panel.
 */
public final class ControlCenterGCP implements IProjectListener {

    /**
     * Source of the desktop, panorama viewer and adjustment control center; every getter below
     * reaches them through this reference.
     */
    private TrajectoryExtension trajectoryExtension;
    private GroundControlPoints groundControlPoints;
    private JPanel panel;

    /**
     * @param trajectoryExtension Extension
     */
    public ControlCenterGCP(TrajectoryExtension trajectoryExtension)
            throws Exception {
        // Assigned before GroundControlPoints is built, because that component receives this
        // object and can reach the extension through it; panel is still null at that moment.
        this.trajectoryExtension = trajectoryExtension;
        groundControlPoints = new GroundControlPoints(this);
        panel = OrbitComponents.createPanel(new BorderLayout());
        // The GCP component fills the whole panel; getComponent returns this outer panel, not the
        // inner component.
        panel.add(getGroundControlPoints().getComponent(), BorderLayout.CENTER);
    }

    /**
     * Registers the listeners, including the project listener on the panorama viewer
     */
    public final void addListeners() {
        groundControlPoints.addListeners();
        IPanoramaViewer panoramaViewer;
        // With no panorama viewer the listener is never registered, so changedProject is not
        // called when the project switches.
        if ((panoramaViewer = getPanoramaViewer()) != null) {
            panoramaViewer.addProjectListener(this);
        }
    }

    /**
     * TrajectoryExtension
     * @return Extension
     */
    public final TrajectoryExtension getTrajectoryExtension() {
        return trajectoryExtension;
    }

    /**
     * @return This GroundControlPoints
     */
    public final GroundControlPoints getGroundControlPoints() {
        return groundControlPoints;
    }

    /**
     * @return Control Center Adjustment
     */
    public final ControlCenterAdjustment getControlCenterAdjustment() {
        return getTrajectoryExtension().getControlCenterAdjustment();
    }

    /**
     * @return UIFDesktop
     */
    public final UIFDesktop getDesktop() {
        return getTrajectoryExtension().getDesktop();
    }

    /**
     * I_ViewportComponent
     * @return I_ViewportComponent
     */
    public final I_ViewportComponent getViewportComponent() {
        return getDesktop().getViewportComponent();
    }

    /**
     * 3D viewer
     * @return ViewerComponent
     */
    public final ViewerComponent getViewerComponent() {
        return getDesktop().getViewerComponent3D();
    }

    /**
     * View 3D
     * @return isView3D Boolean
     */
    public final boolean isView3D() {
        return getDesktop().isView3D();
    }

    /**
     * @return IPanoramaViewer
     */
    public final IPanoramaViewer getPanoramaViewer() {
        return getTrajectoryExtension().getPanoramaViewer();
    }

    /**
     * The component
     * @return panel
     */
    public final JComponent getComponent() {
        return panel;
    }

    /**
     * @return getGroundControlPoints().getSelectedCRS()
     */
    public final String getSelectedCRS() {
        return getGroundControlPoints().getSelectedCRS();
    }

    /**
     * showControlPoint
     * @param controlPoint ControlPoint
     * @param onlyMoveCamera Boolean
     * @param refreshMap Boolean
     */
    public final void showControlPoint(ControlPoint controlPoint,
            boolean onlyMoveCamera, boolean refreshMap) {
        // After the point is shown, setComponents and then enabledComponents refresh the panel
        // controls so they match the new state.
        groundControlPoints.showControlPoint(controlPoint, onlyMoveCamera,
                refreshMap);
        groundControlPoints.setComponents();
        groundControlPoints.enabledComponents();
    }

    /**
     * repaintGraph
     */
    public final void repaintGraph() {
        if (trajectoryExtension.hasAdjustmentPanel()) {
            getControlCenterAdjustment().getGraphTab().repaintGraph(false);
        }
    }

    /**
     * refreshControlCenterAdjustment
     * @param withData Boolean
     */
    public final void refreshControlCenterAdjustment(
            boolean withData) {
        // With an adjustment panel, its data is refreshed from the GCP side; without one, the
        // adjustment control center is asked to open the run GCP dataset instead, with the same
        // withData flag.
        if (trajectoryExtension.hasAdjustmentPanel()) {
            getControlCenterAdjustment()
                    .refreshControlCenterAdjustmentFromGCP(withData);
        } else {
            getControlCenterAdjustment().openRunGcpDataSet(withData);
        }
    }

    /**
     * changingControlPoints
     * @param controlPoints Array List ControlPoint
     */
    public final void changingControlPoints(
            ArrayList<ControlPoint> controlPoints) {
        // Change and removal notices are passed straight to the adjustment control center, without
        // the adjustment-panel check used by the other forwarding methods.
        getControlCenterAdjustment().changingControlPoints(controlPoints);
    }

    /**
     * removingControlPoints
     * @param controlPoints Array List ControlPoint
     */
    public final void removingControlPoints(
            ArrayList<ControlPoint> controlPoints) {
        getControlCenterAdjustment().removingControlPoints(controlPoints);
    }

    /**
     * removingControlPoints
     */
    public final void removingControlPoints() {
        getControlCenterAdjustment().removingControlPoints();
    }

    /**
     * showAdjustedData
     * @return AdjustedData Boolean
     */
    public final boolean showAdjustedData() {
        // Reports false whenever there is no adjustment panel, whatever the adjustment state.
        if (trajectoryExtension.hasAdjustmentPanel()) {
            return getControlCenterAdjustment().showAdjustedData();
        }
        return false;
    }

    /**
     * setAutoCalculateTime
     * @param autoCalculate Boolean
     */
    public final void setAutoCalculateTime(
            boolean autoCalculate) {
        // The time filter and centring calls below follow the same rule: they are silently dropped
        // when no adjustment panel exists.
        if (trajectoryExtension.hasAdjustmentPanel()) {
            getControlCenterAdjustment().setAutoCalculateTime(autoCalculate);
        }
    }

    /**
     * setTimeFilterReference
     * @param time double
     */
    public final void setTimeFilterReference(double time) {
        if (trajectoryExtension.hasAdjustmentPanel()) {
            getControlCenterAdjustment().setTimeFilterReference(time);
        }
    }

    /**
     * clearTimeFilterReference
     */
    public final void clearTimeFilterReference() {
        if (trajectoryExtension.hasAdjustmentPanel()) {
            getControlCenterAdjustment().clearTimeFilterReference();
        }
    }

    /**
     * centerGCPLine
     * @param gcpLineName String
     */
    public final void centerGCPLine(String gcpLineName) {
        if (trajectoryExtension.hasAdjustmentPanel()) {
            getControlCenterAdjustment().centerGCPLine(gcpLineName);
        }
    }

    /**
     * getMoMaRun
     * @return Project Trajectory adjustment run
     */
    public final Project getMoMaRun() {
        // Returns the viewer's current project only when every check passes. A viewer must exist,
        // it must have a project, that project must report version 3, and its type must be a
        // LocalProject; any failed check yields null.
        IPanoramaViewer panoramaViewer;
        if ((panoramaViewer = getPanoramaViewer()) == null) {
            return null;
        }
        Project railVizRun;
        if ((railVizRun = panoramaViewer.getProject()) == null) {
            return null;
        }
        if (!railVizRun.isVersion3()) {
            return null;
        }
        ProjectType type;
        if (!((Object) (type = railVizRun.getType()) instanceof LocalProject)) {
            return null;
        }
        return railVizRun;
    }

    /**
     * getGCPRunFileName
     * @return path of the run ground control point file, or null if it does not exist
     */
    public final String getGCPRunFileName() {
        // Walks from the project directory to the trajectory adjustment directory, then to its GCP
        // directory, then to the run ground control point file. The first missing level makes the
        // method return null without logging.
        Project railVizRun;
        if ((railVizRun = getMoMaRun()) == null) {
            return null;
        }
        File trajectoryAdjustmentDirectory;
        if (!(trajectoryAdjustmentDirectory =
                TrajectoryDataType.getDirectoryTrajectoryAdjustment(
                        railVizRun.getProjectDirectory())).exists()) {
            return null;
        }
        File gcp;
        if (!(gcp = TrajectoryDataType.getGcpDirectory(
                trajectoryAdjustmentDirectory)).exists()) {
            return null;
        }
        File trajectoryFile;
        if (!(trajectoryFile = TrajectoryDataType
                .getRunGroundControlPointFile(gcp)).exists()) {
            return null;
        }
        String gcpFileName;
        // Only a file that was found is logged, with its path, before that path is returned.
        Message.print("ControlCenterGCP",
                "GCP Mapping Resource dataset '" + (gcpFileName = trajectoryFile
                        .getPath()) + "'");
        return gcpFileName;
    }

    /**
     * changedProject
     * @param panoramaViewer IPanoramaViewer
     */
    @Override public final void changedProject(
            IPanoramaViewer panoramaViewer) {
        // When the adjustment panel exists, the control point trajectory data is recalculated
        // first so that showControlPoints works on the new project. The component refresh then
        // follows in the same order as in showControlPoint.
        if (trajectoryExtension.hasAdjustmentPanel()) {
            getControlCenterAdjustment().calculateListControlPointTrajectory();
        }
        groundControlPoints.showControlPoints();
        groundControlPoints.setComponents();
        groundControlPoints.enabledComponents();
    }

}
