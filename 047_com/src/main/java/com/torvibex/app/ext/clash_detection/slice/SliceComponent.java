/*
 * Hosts the vertical-slice panel and its "Position Shape on Path" toggle button, and forwards
 * shape queries and updates to a single ISliceListener. Clicking the button reaches
 * actionPerformed, which switches the SliceViewer into or out of position-shape mode and then
 * calls activatePositionShape. That method records the mode, notifies the listener, relabels the
 * button, rebuilds the layout and, when entering the mode, regenerates the slice and points the 2D
 * map or 3D viewer at the slice start. setSliceParameters supplies the paths and CRS. The button
 * stays disabled until both are present and the slice viewer has a parent CRS.
 */
package com.torvibex.app.ext.clash_detection.slice;

import com.torvibex.app.ext.clash_detection.ClashDetectionExtension;
import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.app.ext.clash_detection.slice.publics.ISliceListener;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class SliceComponent implements ToolAction.Listener {
    private Application application;
    private ClashDetectionExtension clashDetectionExtension;
    private JPanel panel;
    private ISliceListener slicePathListener;
    private ToolAction positionShapeAction;
    private SliceViewer sliceViewer;
    private JToggleButton positionShapeButton;
    /**
     * Set together by setSliceParameters, so these are either both null or both non-null.
     */
    private SPath[] slicePaths;
    private String sliceCrs;
    /**
     * Either null or the literal "PositionShape" assigned in activatePositionShape; updateLayout
     * and isModePositionShapeActivated read it.
     */
    private String activeMode;


    public SliceComponent(ClashDetectionExtension clashDetectionExtension) {
        this.clashDetectionExtension = clashDetectionExtension;
        this.application = this.clashDetectionExtension.getApplication();

        // This component is registered as the action's listener, so toggling the button calls back
        // into actionPerformed below.
        this.positionShapeAction = ToolActionFactory.create("",
                "clash_detection.slice.action.position.shape",
                "Position Shape on Path", "",this);

        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.positionShapeButton = positionShapeAction.createToggleButton(false, true, false, true);
        this.sliceViewer = new SliceViewer(this.application, this);

        // activeMode is still null here, so the panel starts empty and the button starts disabled
        // until slice parameters arrive.
        this.updateLayout();
        this.enabledComponents(false);
    }

    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Only one listener is held; adding another replaces the previous one rather than adding to a
     * list.
     */
    public void addSlicePathListener(ISliceListener slicePathListener) {
        this.slicePathListener = slicePathListener;
    }

    public void removeSlicePathListener() {
        this.slicePathListener = null;
    }

    public void informActivatedPositionShape(boolean activated) {
        if (this.slicePathListener != null) {
            this.slicePathListener.activatedPositionShape(activated);
        }
    }

    /**
     * This getter and the two that follow return null when no listener is attached. Gestures such
     * as GestureMoveXY treat that null as "nothing to position".
     */
    public TrajectManager getTrajectManager() {
        if (this.slicePathListener != null) {
            return this.slicePathListener.getTrajectManager();
        }
        return null;
    }

    public SPath getSelectedShape(){
        if (this.slicePathListener != null) {
            return this.slicePathListener.getSelectedShape();
        }
        return null;
    }

    public ClashDetectionDataType getClashDetectionDataType(){
        if (this.slicePathListener != null) {
            return this.slicePathListener.getClashDetectionDataType();
        }
        return null;
    }

    public void refreshSelectedShape(){
        if (this.slicePathListener != null) {
            this.slicePathListener.refreshSelectedShape();
        }
    }

    public void setNewPointOnPath(CRSCoordinate point){
        if (this.slicePathListener != null) {
            this.slicePathListener.setNewPointOnPath(point);
        }
    }

    /**
     * The slice viewer's top and view panels are shown only in position-shape mode, otherwise the
     * panel stays empty. revalidate and repaint are needed after removeAll for Swing to redraw the
     * changed children.
     */
    private void updateLayout() {
        this.panel.removeAll();
        if (this.activeMode != null && this.activeMode.equals("PositionShape")) {
            this.panel.add(this.sliceViewer.getTopPanel(), BorderLayout.NORTH);
            this.panel.add(this.sliceViewer.getViewPanel(), BorderLayout.CENTER);
        }
        this.panel.revalidate();
        this.panel.repaint();
    }

    public JToggleButton getToggleButtonPositionShape() {
        return this.positionShapeButton;
    }

    /**
     * Passing true does not force the button on. It is enabled only when paths, CRS and the
     * viewer's parent CRS are all present. A missing parent CRS is also logged as an error.
     */
    public void enabledComponents(boolean enabled){
        if(!enabled){
            this.positionShapeButton.setEnabled(false);
        }else{
            if(this.slicePaths != null && this.sliceCrs != null){
                this.positionShapeButton.setEnabled(true);
                if(this.sliceViewer.getParentCRS() == null){
                    Message.printError("SliceComponent","No parent CRS");
                    this.positionShapeButton.setEnabled(false);
                }else{
                    this.positionShapeButton.setEnabled(true);
                }
            }else{
                this.positionShapeButton.setEnabled(false);
            }
        }
    }

    /**
     * If either argument is null, both stored values are cleared and the viewer is still asked to
     * build a slice from the nulls. In both cases the button state is then re-evaluated.
     */
    public void setSliceParameters(SPath[] slicePaths, String crs) {
        if(slicePaths != null && crs!=null){
            this.slicePaths = slicePaths;
            this.sliceCrs = crs;

            this.updateVerticalSlice();
        }else{
            this.slicePaths = null;
            this.sliceCrs = null;

            this.sliceViewer.createVerticalSlice(this.slicePaths,this.sliceCrs, this.panel.getHeight());
        }
        this.enabledComponents(true);
    }

    /**
     * Skipped while the viewer has no parent CRS; the slice is rebuilt at the panel's current
     * height.
     */
    private void updateVerticalSlice(){
        if (this.sliceViewer.getParentCRS() != null) {
            this.sliceViewer.createVerticalSlice(this.slicePaths,this.sliceCrs, this.panel.getHeight());
        }
    }
    /**
     * True only between activatePositionShape(true) and activatePositionShape(false).
     */
    public boolean isModePositionShapeActivated(){
        if(this.activeMode == null){
            return false;
        }else if(this.activeMode == "PositionShape"){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Entering the mode relabels the button "Done" and shows the viewer panels. It then focuses
     * the main view on the start of the slice. Leaving the mode restores the label and empties the
     * panel.
     */
    private void activatePositionShape(boolean active) {
        if (active) {
            this.activeMode = "PositionShape";
            this.informActivatedPositionShape(true);
            this.positionShapeButton.setText(Settings.getLanguage("clash_detection.slice.action.position.shape.done", "Done"));
            this.updateLayout();

            //Update vertical slice
            this.updateVerticalSlice();
            this.sliceViewer.getParentViewer().getViewComponent().render(true);
            // Copied to locals before the null check, so the focus code below works on one
            // consistent pair.
            SPath[] slicePaths = this.slicePaths;
            String sliceCrs = this.sliceCrs;
            if (slicePaths != null && sliceCrs != null) {
                try {
                    //Focus Slice on the MapCanvas
                    SPath slicePath = slicePaths[0];
                    SPart slicePart = slicePath.getFirstPart();
                    Coordinate startCoordinate = slicePart.getStartCoordinate();
                    Coordinate endCoordinate = slicePart.getEndCoordinate();
                    // In 2D the map is recentred on the slice start in the map CRS, keeping its
                    // current scale and orientation.
                    if(!this.application.getDesktop().isView3D()){
                        I_ViewportComponent viewportComponent2D = this.application.getDesktop().getViewportComponent2D();
                        ViewDefinition viewDefinitionCanvas = viewportComponent2D.getViewDefinition();
                        String mapCrs = viewDefinitionCanvas.getCRS();
                        CRSCoordinate startPointCRS = new CRSCoordinate(sliceCrs,startCoordinate);
                        startPointCRS = startPointCRS.transformTo(mapCrs);
                        Coordinate startPoint = startPointCRS.getCoordinate();
                        viewDefinitionCanvas.setPointSystemArea(startPoint.getX(), startPoint.getY(), viewDefinitionCanvas.getScale(), viewDefinitionCanvas.getOrientation());
                        viewportComponent2D.getViewport().setViewDefinition(viewDefinitionCanvas);
                        viewportComponent2D.render(true);
                        viewportComponent2D.getComponent().repaint();
                    }else{
                        Viewer viewer = this.application.getDesktop().getViewerComponent3D().getViewer();
                        // A fixed 3D viewer is left as it is; the mode stays active and only the
                        // focus step is skipped.
                        if(!viewer.isFreeMoving()){
                            Message.print("SliceComponent","The viewer cannot move");
                            return;
                        }
                        String mapCrs = viewer.getViewCRS();
                        CRSCoordinate startPointCRS = new CRSCoordinate(sliceCrs,startCoordinate);
                        // The eye is placed 10 units behind the start point along the slice line,
                        // using distance -10. It is raised by addZ = 10 / tan(45°) ≈ 10, so the
                        // line of sight to the start point descends at about 45 degrees.
                        OLine3D line3D = OLine3D.fromPoints(OPoint3D.fromCoordinate(startCoordinate,false),OPoint3D.fromCoordinate(endCoordinate,false));
                        OPoint3D startPoint = line3D.getPointAtDistance(-10);
                        double addZ = 10/Math.tan(Math.toRadians(45));
                        OPoint3D topViewPoint = new OPoint3D(startPoint.getX(), startPoint.getY(), startPoint.getZ() + addZ, true);
                        CRSCoordinate topViewCRS = new CRSCoordinate(sliceCrs,topViewPoint.getCoordinate());
                        // Both points are transformed into the viewer CRS before the direction is
                        // taken, so pan and tilt are computed in the viewer's own frame.
                        topViewCRS = topViewCRS.transformTo(mapCrs);
                        startPointCRS = startPointCRS.transformTo(mapCrs);
                        OPoint3D topViewOrbit = OPoint3D.fromCoordinate(topViewCRS.getCoordinate(), true);
                        OPoint3D startPointOrbit = OPoint3D.fromCoordinate(startPointCRS.getCoordinate(), true);
                        OLine3D viewLine = new OLine3D(topViewOrbit, startPointOrbit,false);
                        OPoint3D viewDirection = viewLine.getDirection();
                        double pan = ViewProjection.getPanAngle(viewDirection);
                        Message.print("SliceComponent","View pan = "+pan);
                        double tilt = ViewProjection.getTiltAngle(viewDirection);
                        Message.print("SliceComponent","View tilt = "+tilt);
                        viewer.setViewPosition(mapCrs, topViewOrbit, pan, tilt, viewer.getViewFOV());
                    }
                } catch (Exception e) {
                    Message.printError("SliceComponent",e, "Error while focus the mapcanvas.");
                }
            }
        } else {
            this.activeMode = null;
            this.informActivatedPositionShape(false);
            this.positionShapeButton.setText(
                    Settings.getLanguage("clash_detection.slice.action.position.shape.name", "Position Shape on Path"));
            this.updateLayout();
            this.sliceViewer.getParentViewer().getViewComponent().render(true);
        }
    }

    /**
     * The button's selected state has already toggled when this runs. Selecting resets the
     * workspace layout and enables the viewer's position function before the mode is activated;
     * deselecting reverses it.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        if (this.positionShapeAction == action) {
            Message.print("SliceComponent","Position Shape on Path");
            if (this.positionShapeButton.isSelected()) {
                //Open view by default
                this.application.getWorkspace().setLayoutDefault();
                this.sliceViewer.selectPositionShapeOnPath();
                this.activatePositionShape(true);
            } else {
                this.sliceViewer.deselectPositionShapeOnPath();
                this.activatePositionShape(false);
            }
        }
    }
}
