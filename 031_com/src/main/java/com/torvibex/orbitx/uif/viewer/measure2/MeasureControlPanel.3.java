package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Panel to display measure's data.
 */
public final class MeasureControlPanel implements DataSetList.Listener,
        MeasurePanelListener, Hover3DPreferences.ChangeListener,
        Hover3DPreferences.ChangeListener2, ToolAction.Listener, ActionListener,
        ItemListener,  KeyListener,
        MouseListener, MouseMotionListener, WindowListener,
        ChangeListener {


    private UIFDesktop desktop;
    private MeasureManager measureManager;
    /**
     * Its visibility acts as a lock: while it is shown, updateButtonStates disables every measure
     * button.
     */
    private JPanel progressPanel;
    private ToolAction measureToolAction;
    private EditFeature editFeature;

    /**
     * There is one action per measure mode. The mapping from mode number to field is given by the
     * switch in updateButtonStates.
     */
    private ToolAction measureMode1Action;
    private ToolAction measureMode2Action;
    private ToolAction measureMode3Action;
    private ToolAction measureMode4Action;
    private ToolAction measureMode5Action;
    private ToolAction distanceReflineAction;
    private ToolAction distanceLineAction;
    private ToolAction distanceBaseAction;
    private ToolAction distanceTriAction;
    private ToolAction measureMode10Action;
    private ToolAction freeLineAction;
    private ToolAction area3PointsHorizontalAction;
    private ToolAction area3PointsVerticalAction;
    private ToolAction area2PointsVerticalAction;
    private ToolAction areaFreeAction;
    private ToolAction boxAction;
    private ToolAction boxWithGroundAction;
    private ToolAction curve3PointsAction;
    private ToolAction curve4PointsAction;
    private ToolAction curve1PointAction;
    private ToolAction curve2PointsAction;
    private ToolAction distanceHorizontalAction;
    private ToolAction distanceVerticalAction;
    private ToolAction measureMode22Action;
    private ToolAction distanceVerticalGroundAction;
    private ToolAction area3PointsVerticalGroundAction;
    private ToolAction area4PointsHorizontalGroundAction;
    private ToolAction areaFreeHorizontalGroundAction;
    private ToolAction measureMode28Action;
    private ToolAction measureMode29Action;
    private ToolAction measureMode30Action;
    private ToolAction measureMode31Action;
    private ToolAction measureMode32Action;
    private ToolAction measureMode33Action;
    private ToolAction circle2PointsHorizontalAction;
    private ToolAction circle3PointsHorizontalAction;
    private ToolAction arc3PointsAction;
    private ToolAction fence1PointAction;
    private ToolAction fence2PointsAction;
    private ToolAction measureMode40Action;
    private ToolAction measureMode41Action;
    private ToolAction breakline1PointAction;
    private ToolAction breakline2PointsAction;
    private ToolAction circle2PointsVerticalAction;
    private ToolAction circle3PointsVerticalAction;
    private ToolAction linearReference1PointAction;
    private ToolAction circle3PointsFreePlaneAction;
    private ToolAction measureMode48Action;
    private ToolAction measureMode49Action;
    private ToolAction circle3PointsFreePlaneCenterAction;
    private ToolAction measureMode51Action;
    private ToolAction crosswalk2PointsAction;
    private ToolAction guardrail1PointAction;
    private ToolAction area3PointsFreeAction;
    private ToolAction measureMode55Action;
    private ToolAction measureMode56Action;
    private ToolAction curveHorizontalAction;
    private ToolAction curveFreeVaryingAction;
    private ToolAction curveFreeFixedAction;
    private ToolAction measureMode60Action;
    private ToolAction measureMode61Action;
    private ToolAction measureMode62Action;
    private ToolAction measureMode63Action;
    private ToolAction lightCone1PointAction;
    private ToolAction measureMode65Action;
    private ToolAction angle2LinesAction;
    private ToolAction angle3PointsAction;
    private ToolAction box1PointTool;
    private ToolAction measureMode69Action;
    private ToolAction box2PointsTool;
    private ToolAction box3PointsTool;
    private ToolAction box4PointsTool;
    private ToolAction box1PointZRangeTool;
    private ToolAction box3PointsZRangeTool;
    private ToolAction antenna1PointAction;
    private ToolAction measureMode76Action;
    private ToolAction measureMode77Action;
    private ToolAction measureMode78Action;
    private ToolAction measureMode79Action;
    private ToolAction measureMode80Action;

    private JPanel componentPanel;

    /**
     * When true, and neither override is set, at most the button of the active mode can be
     * enabled.
     */
    private boolean busy;
    /**
     * This takes precedence over busy and over every per-button condition in updateButtonStates.
     */
    private boolean disableAllMeasureButtons;


    /**
     * Creates a new edit feature and refreshes the panels.
     */
    public final void createEditFeature() {
        // Any earlier EditFeature is replaced, not disposed here. refreshPanels runs after the
        // assignment so the panels see the new instance.
        editFeature = new EditFeature(desktop, measureManager);
        refreshPanels();
    }

    /**
     * Get the JPanel of the component
     *
     * @return the component panel
     */
    public final JComponent getComponent() {
        return componentPanel;
    }


    /**
     * Get the MeasureFunction3D
     *
     * @return MeasureFunction3D
     */
    public final MeasureFunction3D getMeasureFunction() {
        // This asks the manager on every call, so callers get whatever function it holds at that
        // moment.
        return measureManager.getMeasureFunction3D();
    }

    public final void addViewer(Viewer currentViewer) {
        // Viewer tracking is left to measureManager, and this panel keeps no viewer list of its
        // own.
        measureManager.addViewer(currentViewer);
    }


    public final void removeViewer(Viewer currentViewer) {
        // As with addViewer, the manager alone owns the viewer set.
        measureManager.removeViewer(currentViewer);
    }
    /**
     * Sets the default visibility of every measure mode.
     */
    private void applyDefaultVisibility() {
        // The numbers are measure modes, the same ones used in the switch of updateButtonStates,
        // and they are called in that switch's order, which is why 36 follows 10. Every mode from
        // 1 to 80 is set exactly once. Visibility is separate from the enabled state that
        // updateButtonStates computes. Modes 16 to 19, 28 to 33, 38, 39, 42, 43, 48, 49, 52, 53,
        // 55, 57 to 60, 63 to 65 and 68 to 80 start hidden.
        setVisibleStatus(1, true);
        setVisibleStatus(2, true);
        setVisibleStatus(3, true);
        setVisibleStatus(4, true);
        setVisibleStatus(5, true);
        setVisibleStatus(6, true);
        setVisibleStatus(7, true);
        setVisibleStatus(8, true);
        setVisibleStatus(9, true);
        setVisibleStatus(10, true);
        setVisibleStatus(36, true);
        setVisibleStatus(11, true);
        setVisibleStatus(13, true);
        setVisibleStatus(14, true);
        setVisibleStatus(12, true);
        setVisibleStatus(15, true);
        setVisibleStatus(16, false);
        setVisibleStatus(17, false);
        setVisibleStatus(18, false);
        setVisibleStatus(19, false);
        setVisibleStatus(20, true);
        setVisibleStatus(21, true);
        setVisibleStatus(22, true);
        setVisibleStatus(23, true);
        setVisibleStatus(24, true);
        setVisibleStatus(26, true);
        setVisibleStatus(27, true);
        setVisibleStatus(25, true);
        setVisibleStatus(28, false);
        setVisibleStatus(29, false);
        setVisibleStatus(30, false);
        setVisibleStatus(31, false);
        setVisibleStatus(32, false);
        setVisibleStatus(33, false);
        setVisibleStatus(34, true);
        setVisibleStatus(35, true);
        setVisibleStatus(37, true);
        setVisibleStatus(38, false);
        setVisibleStatus(39, false);
        setVisibleStatus(40, true);
        setVisibleStatus(41, true);
        setVisibleStatus(42, false);
        setVisibleStatus(43, false);
        setVisibleStatus(44, true);
        setVisibleStatus(45, true);
        setVisibleStatus(46, true);
        setVisibleStatus(47, true);
        setVisibleStatus(48, false);
        setVisibleStatus(49, false);
        setVisibleStatus(50, true);
        setVisibleStatus(51, true);
        setVisibleStatus(52, false);
        setVisibleStatus(53, false);
        setVisibleStatus(54, true);
        setVisibleStatus(55, false);
        setVisibleStatus(56, true);
        setVisibleStatus(57, false);
        setVisibleStatus(58, false);
        setVisibleStatus(59, false);
        setVisibleStatus(60, false);
        setVisibleStatus(61, true);
        setVisibleStatus(62, true);
        setVisibleStatus(63, false);
        setVisibleStatus(64, false);
        setVisibleStatus(65, false);
        setVisibleStatus(66, true);
        setVisibleStatus(67, true);
        setVisibleStatus(68, false);
        setVisibleStatus(69, false);
        setVisibleStatus(70, false);
        setVisibleStatus(71, false);
        setVisibleStatus(72, false);
        setVisibleStatus(73, false);
        setVisibleStatus(74, false);
        setVisibleStatus(75, false);
        setVisibleStatus(76, false);
        setVisibleStatus(77, false);
        setVisibleStatus(78, false);
        setVisibleStatus(79, false);
        setVisibleStatus(80, false);
    }


    /**
     * Return true if none of those picking have intersections
     *
     * @param measureTechnique Measure technique to check for intersecting
     * @return True if the technique uses none of these intersections, or false otherwise.
     */
    private static boolean isNoIntersection(int measureTechnique) {
        // Each flag is read from ViewCursorProperties for the same technique value.
        boolean forwardIntersection = ViewCursorProperties.
                isForwardIntersection(measureTechnique);
        boolean isFloatingMark = ViewCursorProperties.
                isFloatingMark(measureTechnique);
        boolean isDEMIntersection = ViewCursorProperties.
                isDEMIntersection(measureTechnique);
        boolean isMeshIntersection = ViewCursorProperties.
                isMeshIntersection(measureTechnique);
        boolean isGroundSurfaceIntersection = ViewCursorProperties.
                isGroundSurfaceIntersection(measureTechnique);
        boolean isReferencePlanesIntersection = ViewCursorProperties.
                isReferencePlanesIntersection(measureTechnique);

        // This is true only when all six flags are false. A picking kind not listed here does not
        // count, so buttons gated on this result stay enabled for it.
        return !(forwardIntersection || isFloatingMark || isDEMIntersection ||
                isMeshIntersection || isGroundSurfaceIntersection ||
                isReferencePlanesIntersection)
                ;
    }


    /**
     * Enable/Disable measure techniques buttons
     */
    private void updateButtonStates() {
        // Both override inputs are logged before branching, so the log shows why the buttons were
        // disabled.
        Message.print("MeasureControlPanel", "Disable measure buttons? " + disableAllMeasureButtons + " / " + progressPanel.isVisible());
        // Two overrides are checked before busy is looked at. If disableAllMeasureButtons is set
        // or the progress panel is showing, every measure button is disabled, whatever the active
        // mode, the measure technique or the reference line. Because visibility is only read here,
        // the buttons change after the progress panel is shown or hidden only when this method
        // runs again.
        if (disableAllMeasureButtons || progressPanel.isVisible()) {
            measureMode1Action.setEnabled(false);
            measureMode2Action.setEnabled(false);
            measureMode3Action.setEnabled(false);
            measureMode4Action.setEnabled(false);
            measureMode5Action.setEnabled(false);
            distanceReflineAction.setEnabled(false);
            distanceLineAction.setEnabled(false);
            distanceBaseAction.setEnabled(false);
            distanceTriAction.setEnabled(false);
            measureMode10Action.setEnabled(false);
            freeLineAction.setEnabled(false);
            area3PointsHorizontalAction.setEnabled(false);
            area3PointsVerticalAction.setEnabled(false);
            area2PointsVerticalAction.setEnabled(false);
            areaFreeAction.setEnabled(false);
            boxAction.setEnabled(false);
            boxWithGroundAction.setEnabled(false);
            curve3PointsAction.setEnabled(false);
            curve4PointsAction.setEnabled(false);
            curve1PointAction.setEnabled(false);
            curve2PointsAction.setEnabled(false);
            distanceHorizontalAction.setEnabled(false);
            distanceVerticalAction.setEnabled(false);
            measureMode22Action.setEnabled(false);
            distanceVerticalGroundAction.setEnabled(false);
            area3PointsVerticalGroundAction.setEnabled(false);
            area4PointsHorizontalGroundAction.setEnabled(false);
            areaFreeHorizontalGroundAction.setEnabled(false);
            measureMode28Action.setEnabled(false);
            measureMode29Action.setEnabled(false);
            measureMode30Action.setEnabled(false);
            measureMode31Action.setEnabled(false);
            measureMode32Action.setEnabled(false);
            measureMode33Action.setEnabled(false);
            circle2PointsHorizontalAction.setEnabled(false);
            circle3PointsHorizontalAction.setEnabled(false);
            arc3PointsAction.setEnabled(false);
            fence1PointAction.setEnabled(false);
            fence2PointsAction.setEnabled(false);
            measureMode40Action.setEnabled(false);
            measureMode41Action.setEnabled(false);
            breakline1PointAction.setEnabled(false);
            breakline2PointsAction.setEnabled(false);
            circle2PointsVerticalAction.setEnabled(false);
            circle3PointsVerticalAction.setEnabled(false);
            linearReference1PointAction.setEnabled(false);
            circle3PointsFreePlaneAction.setEnabled(false);
            measureMode48Action.setEnabled(false);
            measureMode49Action.setEnabled(false);
            circle3PointsFreePlaneCenterAction.setEnabled(false);
            measureMode51Action.setEnabled(false);
            crosswalk2PointsAction.setEnabled(false);
            guardrail1PointAction.setEnabled(false);
            area3PointsFreeAction.setEnabled(false);
            measureMode55Action.setEnabled(false);
            measureMode56Action.setEnabled(false);
            curveHorizontalAction.setEnabled(false);
            curveFreeVaryingAction.setEnabled(false);
            curveFreeFixedAction.setEnabled(false);
            measureMode60Action.setEnabled(false);
            measureMode61Action.setEnabled(false);
            measureMode62Action.setEnabled(false);
            measureMode63Action.setEnabled(false);
            lightCone1PointAction.setEnabled(false);
            measureMode65Action.setEnabled(false);
            angle2LinesAction.setEnabled(false);
            angle3PointsAction.setEnabled(false);
            box1PointTool.setEnabled(false);
            measureMode69Action.setEnabled(false);
            box2PointsTool.setEnabled(false);
            box3PointsTool.setEnabled(false);
            box4PointsTool.setEnabled(false);
            box1PointZRangeTool.setEnabled(false);
            box3PointsZRangeTool.setEnabled(false);
            antenna1PointAction.setEnabled(false);
            measureMode76Action.setEnabled(false);
            measureMode77Action.setEnabled(false);
            measureMode78Action.setEnabled(false);
            measureMode79Action.setEnabled(false);
            measureMode80Action.setEnabled(false);
        } else {
            int measureMode;
            // Logs busy, which decides between enabling all buttons and enabling only the active
            // mode.
            Message.print("MeasureControlPanel", "Enabled measure buttons : " + busy);
            if(!busy) {
                // The idle pass reads the technique, the reference line state and the viewer count
                // once, before any button is set. Buttons gated on noIntersection are offered only
                // when the current technique uses none of the six intersection kinds. Buttons
                // gated on flagRef are offered only when the manager has a reference line.
                boolean noIntersection = isNoIntersection(getMeasureTechnique());
                boolean flagRef = measureManager.hasReferenceLine();
                boolean measureIn1Viewer = measureManager.isMeasureIn1Viewer();
                measureMode1Action.setEnabled(true);
                measureMode2Action.setEnabled(true);
                measureMode3Action.setEnabled(true);
                measureMode4Action.setEnabled(true);
                measureMode5Action.setEnabled(true);
                // In an online project distanceReflineAction is always disabled, even with a
                // single viewer. Case 6 in the busy branch repeats this rule, so the two places
                // must change together.
                if (measureManager.getMeasureOverlay().isOnlineProject()) {
                    distanceReflineAction.setEnabled(false);
                } else {
                    distanceReflineAction.setEnabled(measureIn1Viewer);
                }
                distanceLineAction.setEnabled(true);
                distanceBaseAction.setEnabled(true);
                distanceTriAction.setEnabled(true);
                measureMode10Action.setEnabled(true);
                // This is offered only when measuring in one viewer. Case 36 in the busy branch
                // repeats the same condition.
                freeLineAction.setEnabled(measureIn1Viewer);

                areaFreeAction.setEnabled(true);
                area3PointsHorizontalAction.setEnabled(true);
                area3PointsVerticalAction.setEnabled(true);
                area2PointsVerticalAction.setEnabled(true);

                boxAction.setEnabled(true);

                curve3PointsAction.setEnabled(true);
                curve4PointsAction.setEnabled(true);
                curve1PointAction.setEnabled(noIntersection);
                curve2PointsAction.setEnabled(noIntersection);

                distanceHorizontalAction.setEnabled(true);
                distanceVerticalAction.setEnabled(true);
                measureMode22Action.setEnabled(true);
                distanceVerticalGroundAction.setEnabled(true);
                area3PointsVerticalGroundAction.setEnabled(true);
                area4PointsHorizontalGroundAction.setEnabled(true);
                areaFreeHorizontalGroundAction.setEnabled(true);
                boxWithGroundAction.setEnabled(true);

                measureMode28Action.setEnabled(noIntersection);
                measureMode29Action.setEnabled(noIntersection);
                measureMode30Action.setEnabled(noIntersection);
                measureMode31Action.setEnabled(noIntersection);
                measureMode32Action.setEnabled(noIntersection);
                measureMode33Action.setEnabled(noIntersection);
                circle2PointsHorizontalAction.setEnabled(true);
                circle3PointsHorizontalAction.setEnabled(true);
                arc3PointsAction.setEnabled(true);
                fence1PointAction.setEnabled(noIntersection);
                fence2PointsAction.setEnabled(noIntersection);

                measureMode40Action.setEnabled(true);
                // Mode 41 depends only on a reference line being present, not on the measure
                // technique.
                measureMode41Action.setEnabled(flagRef);

                breakline1PointAction.setEnabled(noIntersection);
                breakline2PointsAction.setEnabled(noIntersection);
                circle2PointsVerticalAction.setEnabled(true);
                circle3PointsVerticalAction.setEnabled(true);
                // This is gated on the reference line alone, like mode 41.
                linearReference1PointAction.setEnabled(flagRef);
                circle3PointsFreePlaneAction.setEnabled(true);
                measureMode48Action.setEnabled(noIntersection);
                measureMode49Action.setEnabled(noIntersection);
                circle3PointsFreePlaneCenterAction.setEnabled(true);
                measureMode51Action.setEnabled(true);
                crosswalk2PointsAction.setEnabled(noIntersection);
                // The guardrail tool needs both conditions: a technique without intersections and
                // an existing reference line. Case 53 repeats the same conjunction.
                guardrail1PointAction.setEnabled(noIntersection && flagRef);
                area3PointsFreeAction.setEnabled(true);
                measureMode55Action.setEnabled(noIntersection);
                measureMode56Action.setEnabled(true);
                curveHorizontalAction.setEnabled(true);
                curveFreeVaryingAction.setEnabled(true);
                curveFreeFixedAction.setEnabled(true);
                measureMode60Action.setEnabled(noIntersection);
                measureMode61Action.setEnabled(true);
                measureMode62Action.setEnabled(true);
                measureMode63Action.setEnabled(noIntersection);
                lightCone1PointAction.setEnabled(noIntersection);
                measureMode65Action.setEnabled(noIntersection);
                angle2LinesAction.setEnabled(true);
                angle3PointsAction.setEnabled(true);
                box1PointTool.setEnabled(true);
                measureMode69Action.setEnabled(true);
                box2PointsTool.setEnabled(true);
                box3PointsTool.setEnabled(true);
                box4PointsTool.setEnabled(true);
                box1PointZRangeTool.setEnabled(true);
                box3PointsZRangeTool.setEnabled(noIntersection);
                antenna1PointAction.setEnabled(noIntersection);
                measureMode76Action.setEnabled(noIntersection);
                measureMode77Action.setEnabled(noIntersection);
                measureMode78Action.setEnabled(noIntersection);
                measureMode79Action.setEnabled(noIntersection);
                measureMode80Action.setEnabled(noIntersection);
            }else{
                // While busy, every button is first cleared so that nothing left enabled by an
                // earlier idle pass survives. The switch below then re-enables at most the one
                // button of the active mode.
                measureMode1Action.setEnabled(false);
                measureMode2Action.setEnabled(false);
                measureMode3Action.setEnabled(false);
                measureMode4Action.setEnabled(false);
                measureMode5Action.setEnabled(false);
                distanceReflineAction.setEnabled(false);
                distanceLineAction.setEnabled(false);
                distanceBaseAction.setEnabled(false);
                distanceTriAction.setEnabled(false);
                measureMode10Action.setEnabled(false);
                freeLineAction.setEnabled(false);
                area3PointsHorizontalAction.setEnabled(false);
                area3PointsVerticalAction.setEnabled(false);
                area2PointsVerticalAction.setEnabled(false);
                areaFreeAction.setEnabled(false);
                boxAction.setEnabled(false);
                boxWithGroundAction.setEnabled(false);
                curve3PointsAction.setEnabled(false);
                curve4PointsAction.setEnabled(false);
                curve1PointAction.setEnabled(false);
                curve2PointsAction.setEnabled(false);
                distanceHorizontalAction.setEnabled(false);
                distanceVerticalAction.setEnabled(false);
                measureMode22Action.setEnabled(false);
                distanceVerticalGroundAction.setEnabled(false);
                area3PointsVerticalGroundAction.setEnabled(false);
                area4PointsHorizontalGroundAction.setEnabled(false);
                areaFreeHorizontalGroundAction.setEnabled(false);
                measureMode28Action.setEnabled(false);
                measureMode29Action.setEnabled(false);
                measureMode30Action.setEnabled(false);
                measureMode31Action.setEnabled(false);
                measureMode32Action.setEnabled(false);
                measureMode33Action.setEnabled(false);
                circle2PointsHorizontalAction.setEnabled(false);
                circle3PointsHorizontalAction.setEnabled(false);
                arc3PointsAction.setEnabled(false);
                fence1PointAction.setEnabled(false);
                fence2PointsAction.setEnabled(false);
                measureMode40Action.setEnabled(false);
                measureMode41Action.setEnabled(false);
                breakline1PointAction.setEnabled(false);
                breakline2PointsAction.setEnabled(false);
                circle2PointsVerticalAction.setEnabled(false);
                circle3PointsVerticalAction.setEnabled(false);
                linearReference1PointAction.setEnabled(false);
                circle3PointsFreePlaneAction.setEnabled(false);
                measureMode48Action.setEnabled(false);
                measureMode49Action.setEnabled(false);
                circle3PointsFreePlaneCenterAction.setEnabled(false);
                measureMode51Action.setEnabled(false);
                crosswalk2PointsAction.setEnabled(false);
                guardrail1PointAction.setEnabled(false);
                area3PointsFreeAction.setEnabled(false);
                measureMode55Action.setEnabled(false);
                measureMode56Action.setEnabled(false);
                curveHorizontalAction.setEnabled(false);
                curveFreeVaryingAction.setEnabled(false);
                curveFreeFixedAction.setEnabled(false);
                measureMode60Action.setEnabled(false);
                measureMode61Action.setEnabled(false);
                measureMode62Action.setEnabled(false);
                measureMode63Action.setEnabled(false);
                lightCone1PointAction.setEnabled(false);
                measureMode65Action.setEnabled(false);
                angle2LinesAction.setEnabled(false);
                angle3PointsAction.setEnabled(false);
                box1PointTool.setEnabled(false);
                measureMode69Action.setEnabled(false);
                box2PointsTool.setEnabled(false);
                box3PointsTool.setEnabled(false);
                box4PointsTool.setEnabled(false);
                box1PointZRangeTool.setEnabled(false);
                box3PointsZRangeTool.setEnabled(false);
                antenna1PointAction.setEnabled(false);
                measureMode76Action.setEnabled(false);
                measureMode77Action.setEnabled(false);
                measureMode78Action.setEnabled(false);
                measureMode79Action.setEnabled(false);
                measureMode80Action.setEnabled(false);
                // These are the same conditions the idle branch uses, read again for this pass.
                // The active mode's button keeps its own rule, so it can still end up disabled:
                // for example mode 18 while the technique uses an intersection, mode 41 with no
                // reference line, or mode 6 in an online project.
                boolean noIntersection = isNoIntersection(getMeasureTechnique());
                boolean flagRef = measureManager.hasReferenceLine();
                // Mode numbers in the cases do not follow field order. 36 is freeLineAction, 11 is
                // areaFreeAction, 12 is area2PointsVerticalAction, 13 is
                // area3PointsHorizontalAction, 25 is boxWithGroundAction, and 26 and 27 are the
                // two ground area actions. Every measureModeN field serves mode N. A mode with no
                // case, such as 0 or anything above 80, leaves every button disabled. A new mode
                // needs a field, a line in each of the three blocks of this method, a case here
                // and a default in applyDefaultVisibility.
                measureMode = measureManager.getMode();
                // Only the button of the active measure mode is enabled
                switch (measureMode) {
                    case 1:
                        measureMode1Action.setEnabled(true);
                        break;
                    case 2:
                        measureMode2Action.setEnabled(true);
                        break;
                    case 3:
                        measureMode3Action.setEnabled(true);
                        break;
                    case 4:
                        measureMode4Action.setEnabled(true);
                        break;
                    case 5:
                        measureMode5Action.setEnabled(true);
                        break;
                    case 6:
                        if(measureManager.getMeasureOverlay().isOnlineProject()){
                        distanceReflineAction.setEnabled(false);
                        }else{
                            distanceReflineAction.setEnabled(measureManager.isMeasureIn1Viewer());
                        }
                        break;
                    case 7:
                        distanceLineAction.setEnabled(true);
                        break;
                    case 8:
                        distanceBaseAction.setEnabled(true);
                        break;
                    case 9:
                        distanceTriAction.setEnabled(true);
                        break;
                    case 10:
                        measureMode10Action.setEnabled(true);
                        break;
                    case 36:
                        freeLineAction.setEnabled(measureManager.isMeasureIn1Viewer());
                        break;
                    case 11:
                        areaFreeAction.setEnabled(true);
                        break;
                    case 13:
                        area3PointsHorizontalAction.setEnabled(true);
                        break;
                    case 14:
                        area3PointsVerticalAction.setEnabled(true);
                        break;
                    case 12:
                        area2PointsVerticalAction.setEnabled(true);
                        break;
                    case 15:
                        boxAction.setEnabled(true);
                        break;
                    case 16:
                        curve3PointsAction.setEnabled(true);
                        break;
                    case 17:
                        curve4PointsAction.setEnabled(true);
                        break;
                    case 18:
                        curve1PointAction.setEnabled(noIntersection);
                        break;
                    case 19:
                        curve2PointsAction.setEnabled(noIntersection);
                        break;
                    case 20:
                        distanceHorizontalAction.setEnabled(true);
                        break;
                    case 21:
                        distanceVerticalAction.setEnabled(true);
                        break;
                    case 22:
                        measureMode22Action.setEnabled(true);
                        break;
                    case 23:
                        distanceVerticalGroundAction.setEnabled(true);
                        break;
                    case 24:
                        area3PointsVerticalGroundAction.setEnabled(true);
                        break;
                    case 26:
                        area4PointsHorizontalGroundAction.setEnabled(true);
                        break;
                    case 27:
                        areaFreeHorizontalGroundAction.setEnabled(true);
                        break;
                    case 25:
                        boxWithGroundAction.setEnabled(true);
                        break;
                    case 28:
                        measureMode28Action.setEnabled(noIntersection);
                        break;
                    case 29:
                        measureMode29Action.setEnabled(noIntersection);
                        break;
                    case 30:
                        measureMode30Action.setEnabled(noIntersection);
                        break;
                    case 31:
                        measureMode31Action.setEnabled(noIntersection);
                        break;
                    case 32:
                        measureMode32Action.setEnabled(noIntersection);
                        break;
                    case 33:
                        measureMode33Action.setEnabled(noIntersection);
                        break;
                    case 34:
                        circle2PointsHorizontalAction.setEnabled(true);
                        break;
                    case 35:
                        circle3PointsHorizontalAction.setEnabled(true);
                        break;
                    case 37:
                        arc3PointsAction.setEnabled(true);
                        break;
                    case 38:
                        fence1PointAction.setEnabled(noIntersection);
                        break;
                    case 39:
                        fence2PointsAction.setEnabled(noIntersection);
                        break;
                    case 40:
                        measureMode40Action.setEnabled(true);
                        break;
                    case 41:
                        measureMode41Action.setEnabled(flagRef);
                        break;
                    case 42:
                        breakline1PointAction.setEnabled(noIntersection);
                        break;
                    case 43:
                        breakline2PointsAction.setEnabled(noIntersection);
                        break;
                    case 44:
                        circle2PointsVerticalAction.setEnabled(true);
                        break;
                    case 45:
                        circle3PointsVerticalAction.setEnabled(true);
                        break;
                    case 46:
                        linearReference1PointAction.setEnabled(flagRef);
                        break;
                    case 47:
                        circle3PointsFreePlaneAction.setEnabled(true);
                        break;
                    case 48:
                        measureMode48Action.setEnabled(noIntersection);
                        break;
                    case 49:
                        measureMode49Action.setEnabled(noIntersection);
                        break;
                    case 50:
                        circle3PointsFreePlaneCenterAction.setEnabled(true);
                        break;
                    case 51:
                        measureMode51Action.setEnabled(true);
                        break;
                    case 52:
                        crosswalk2PointsAction.setEnabled(noIntersection);
                        break;
                    case 53:
                        guardrail1PointAction.setEnabled(noIntersection && flagRef);
                        break;
                    case 54:
                        area3PointsFreeAction.setEnabled(true);
                        break;
                    case 55:
                        measureMode55Action.setEnabled(noIntersection);
                        break;
                    case 56:
                        measureMode56Action.setEnabled(true);
                        break;
                    case 57:
                        curveHorizontalAction.setEnabled(true);
                        break;
                    case 58:
                        curveFreeVaryingAction.setEnabled(true);
                        break;
                    case 59:
                        curveFreeFixedAction.setEnabled(true);
                        break;
                    case 60:
                        measureMode60Action.setEnabled(noIntersection);
                        break;
                    case 61:
                        measureMode61Action.setEnabled(true);
                        break;
                    case 62:
                        measureMode62Action.setEnabled(true);
                        break;
                    case 63:
                        measureMode63Action.setEnabled(noIntersection);
                        break;
                    case 64:
                        lightCone1PointAction.setEnabled(noIntersection);
                        break;
                    case 65:
                        measureMode65Action.setEnabled(noIntersection);
                        break;
                    case 66:
                        angle2LinesAction.setEnabled(true);
                        break;
                    case 67:
                        angle3PointsAction.setEnabled(true);
                        break;
                    case 68:
                        box1PointTool.setEnabled(true);
                        break;
                    case 69:
                        measureMode69Action.setEnabled(true);
                        break;
                    case 70:
                        box2PointsTool.setEnabled(true);
                        break;
                    case 71:
                        box3PointsTool.setEnabled(true);
                        break;
                    case 72:
                        box4PointsTool.setEnabled(true);
                        break;
                    case 73:
                        box1PointZRangeTool.setEnabled(true);
                        break;
                    case 74:
                        box3PointsZRangeTool.setEnabled(noIntersection);
                        break;
                    case 75:
                        antenna1PointAction.setEnabled(noIntersection);
                        break;
                    case 76:
                        measureMode76Action.setEnabled(noIntersection);
                        break;
                    case 77:
                        measureMode77Action.setEnabled(noIntersection);
                        break;
                    case 78:
                        measureMode78Action.setEnabled(noIntersection);
                        break;
                    case 79:
                        measureMode79Action.setEnabled(noIntersection);
                        break;
                    case 80:
                        measureMode80Action.setEnabled(noIntersection);
                        break;
                }
            }
        }
    }


}
