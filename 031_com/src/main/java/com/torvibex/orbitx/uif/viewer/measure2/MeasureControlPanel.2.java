package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAngle2Lines;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAngle3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAntenna1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArc3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsVerticalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea4PointsHorizontalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAreaFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAreaFreePointsHorizontalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1PointZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox2PointsCenter;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3PointsZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBoxWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBreakline1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBreakline2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlaneCenter;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCrosswalk2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeFixedSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeVaryingSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceBase;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceRefline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceTri;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceVerticalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFence1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFence2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFreeLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureGuardrail1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureLightCone1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureLinearReference1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureModelBox;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleCurve;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultiplePipeline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultiplePipelineSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleRidge;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleRidgeSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureParallel1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePerpendicular;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePerpendicular4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePixel3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoint;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDrop;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDropPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointHeight;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointToPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePole1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoleAttachment1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePolyline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRail3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRail3PointsSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRidge1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRidge2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRooftop1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTelcoOperationsLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTelcoOperationsPoint;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTrafficSign1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTree1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureWall2Points;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.event.ChangeListener;

/**
 * Measure control panel
 */
public final class MeasureControlPanel implements DataSetList.Listener,
        MeasurePanelListener, Hover3DPreferences.ChangeListener,
        Hover3DPreferences.ChangeListener2, ToolAction.Listener, ActionListener,
        ItemListener, KeyListener, MouseListener, MouseMotionListener,
        WindowListener, ChangeListener {

    /**
     * Source of the measure manager, keyboard manager, viewport function manager and dataset list
     * used in the constructor.
     */
    private UIFDesktop desktop;
    /**
     * Taken from the desktop. This panel registers with it before anything else is set up.
     */
    private MeasureManager measureManager;
    /**
     * Null if client creation threw. Created but not opened if open() threw.
     */
    private I_OrbitClient orbitClient;


    /**
     * Holds the Detach Tab action. It is not registered with the keyboard manager.
     */
    private ToolAction activateAction;
    /**
     * Holds the Re-Attach action. It is not registered with the keyboard manager.
     */
    private ToolAction clearAction;
    /**
     * Not assigned in the constructor, so it starts false.
     */
    private boolean detached;


    /**
     * Restart action, registered with the keyboard manager.
     */
    private ToolAction restartAction;
    /**
     * Holds the Clear action, registered with the keyboard manager.
     */
    private ToolAction areaAction;
    /**
     * Holds the Copy to Clipboard action, registered with the keyboard manager.
     */
    private ToolAction clearAction2;
    /**
     * Not assigned in the constructor, so it is null right after construction.
     */
    private ToolAction clearAction3;
    /**
     * Visibility switches for the basic, advanced and special tool groups. All three start true.
     */
    private boolean showBasicTools;
    private boolean showAdvancedTools;
    private boolean showSpecialTools;

    /**
     * One action per measure tool. Each is created with this panel as listener, a first argument
     * from "1" to "80", and an image from Resources.
     */
    private ToolAction pointAction;
    private ToolAction pointHeightAction;
    private ToolAction pointDropAction;
    private ToolAction pointDropPlaneAction;
    private ToolAction pointToPlaneAction;
    private ToolAction distanceReflineAction;
    private ToolAction distanceLineAction;
    private ToolAction distanceBaseAction;
    private ToolAction distanceTriAction;
    private ToolAction polylineAction;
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
    private ToolAction perpendicularAction;
    private ToolAction distanceVerticalWithGroundAction;
    private ToolAction area3PointsVerticalGroundAction;
    private ToolAction area4PointsHorizontalGroundAction;
    private ToolAction areaFreeHorizontalGroundAction;
    private ToolAction ridge1PointAction;
    private ToolAction ridge2PointsAction;
    private ToolAction rail3PointsAction;
    private ToolAction roadMark2PointsAction;
    private ToolAction roadMark3PointsAction;
    private ToolAction poleAttachment1PointAction;
    private ToolAction circle2PointsHorizontalAction;
    private ToolAction circle3PointsHorizontalAction;
    private ToolAction arc3PointsAction;
    private ToolAction fence1PointAction;
    private ToolAction fence2PointsAction;
    private ToolAction perpendicular4PointsAction;
    private ToolAction parallel1PointAction;
    private ToolAction breakline1PointAction;
    private ToolAction breakline2PointsAction;
    private ToolAction circle2PointsVerticalAction;
    private ToolAction circle3PointsVerticalAction;
    private ToolAction linearReference1PointAction;
    private ToolAction circle3PointsFreePlaneAction;
    private ToolAction multipleRidgeAction;
    private ToolAction multipleRidgeSnapAction;
    private ToolAction circle3PointsFreePlaneCenterAction;
    private ToolAction modelBoxAction;
    private ToolAction crosswalk2PointsAction;
    private ToolAction guardrail1PointAction;
    private ToolAction area3PointsFreeAction;
    private ToolAction wall2PointsAction;
    private ToolAction pixel3PointsAction;
    private ToolAction curveHorizontalAction;
    private ToolAction curveFreeVaryingSpacingAction;
    private ToolAction curveFreeFixedSpacingAction;
    private ToolAction multipleCurveAction;
    private ToolAction telcoOperationsLineAction;
    private ToolAction telcoOperationsPointAction;
    private ToolAction tree1PointAction;
    private ToolAction lightCone1PointAction;
    private ToolAction rail3PointsSnapAction;
    private ToolAction angle2LinesAction;
    private ToolAction angle3PointsAction;
    private ToolAction box1PointAction;
    private ToolAction box2PointsCenterAction;
    private ToolAction box2PointsAction;
    private ToolAction box3PointsAction;
    private ToolAction box4PointsAction;
    private ToolAction box1PointZRangeAction;
    private ToolAction box3PointsZRangeAction;
    private ToolAction antenna1PointAction;
    private ToolAction rooftop1PointAction;
    private ToolAction multiplePipelineAction;
    private ToolAction multiplePipelineSnapAction;
    private ToolAction trafficSign1PointAction;
    private ToolAction pole1PointAction;
    /**
     * One image-style button per measure action. Each uses its draw class's title as action
     * command and this panel as mouse and mouse-motion listener.
     */
    private JButton pointButton;
    private JButton pointHeightButton;
    private JButton pointDropButton;
    private JButton pointDropPlaneButton;
    private JButton pointToPlaneButton;
    private JButton distanceReflineButton;
    private JButton distanceLineButton;
    private JButton distanceBaseButton;
    private JButton distanceTriButton;
    private JButton polylineButton;
    private JButton freeLineButton;
    private JButton area3PointsHorizontalButton;
    private JButton area3PointsVerticalButton;
    private JButton area2PointsVerticalButton;
    private JButton areaFreeButton;
    private JButton boxButton;
    private JButton boxWithGroundButton;
    private JButton curve3PointsButton;
    private JButton curve4PointsButton;
    private JButton curve1PointButton;
    private JButton curve2PointsButton;
    private JButton distanceHorizontalButton;
    private JButton distanceVerticalButton;
    private JButton perpendicularButton;
    private JButton distanceVerticalWithGroundButton;
    private JButton area3PointsVerticalGroundButton;
    private JButton area4PointsHorizontalGroundButton;
    private JButton areaFreeHorizontalGroundButton;
    private JButton ridge1PointButton;
    private JButton ridge2PointsButton;
    private JButton rail3PointsButton;
    private JButton roadMark2PointsButton;
    private JButton roadMark3PointsButton;
    private JButton poleAttachment1PointButton;
    private JButton circle2PointsHorizontalButton;
    private JButton circle3PointsHorizontalButton;
    private JButton arc3PointsButton;
    private JButton fence1PointButton;
    private JButton fence2PointsButton;
    private JButton perpendicular4PointsButton;
    private JButton parallel1PointButton;
    private JButton breakline1PointButton;
    private JButton breakline2PointsButton;
    private JButton circle2PointsVerticalButton;
    private JButton circle3PointsVerticalButton;
    private JButton linearReference1PointButton;
    private JButton circle3PointsFreePlaneButton;
    private JButton multipleRidgeButton;
    private JButton multipleRidgeSnapButton;
    private JButton circle3PointsFreePlaneCenterButton;
    private JButton modelBoxButton;
    private JButton crosswalk2PointsButton;
    private JButton guardrail1PointButton;
    private JButton area3PointsFreeButton;
    private JButton wall2PointsButton;
    private JButton pixel3PointsButton;
    private JButton curveHorizontalButton;
    private JButton curveFreeVaryingSpacingButton;
    private JButton curveFreeFixedSpacingButton;
    private JButton multipleCurveButton;
    private JButton telcoOperationsLineButton;
    private JButton telcoOperationsPointButton;
    private JButton tree1PointButton;
    private JButton lightCone1PointButton;
    private JButton rail3PointsSnapButton;
    private JButton angle2LinesButton;
    private JButton angle3PointsButton;
    private JButton box1PointButton;
    private JButton box2PointsCenterButton;
    private JButton box2PointsButton;
    private JButton box3PointsButton;
    private JButton box4PointsButton;
    private JButton box1PointZRangeButton;
    private JButton box3PointsZRangeButton;
    private JButton antenna1PointButton;
    private JButton rooftop1PointButton;
    private JButton multiplePipelineButton;
    private JButton multiplePipelineSnapButton;
    private JButton trafficSign1PointButton;
    private JButton pole1PointButton;

    /**
     * True only while the constructor adds the two hover-3D change listeners.
     */
    private boolean registeringListeners;
    /**
     * Starts false.
     */
    private boolean busy;

    private boolean disableAllMeasureButtons;

    /**
     * Starts false.
     */
    private boolean pendingRefresh;

    /**
     * Constructor
     *
     * @param desktop UIF desktop
     */
    public MeasureControlPanel(final UIFDesktop desktop) {
        this.desktop = desktop;
        // This reads through this.desktop, which was just set from the parameter. A null desktop
        // or a null measure manager ends construction with a NullPointerException here or on the
        // next line, before any action exists.
        measureManager = this.desktop.getMeasureManager();
        // From this line on, the measure manager holds a reference to this panel, while every
        // action, button and flag below is still unassigned. A callback from the manager that
        // arrives before the constructor ends would find the action and button fields null and the
        // tool-group flags false rather than true.
        measureManager.addMeasurePanelListener(this);


        // Start values for the display and state flags: all three tool groups shown, not busy,
        // buttons not force-disabled, no refresh pending. They are in place before initOptions,
        // refreshButtonsPanels and enabledButtons run further down.
        showBasicTools = true;
        showAdvancedTools = true;
        showSpecialTools = true;
        busy = false;
        disableAllMeasureButtons = false;
        pendingRefresh = false;

        // clearAction2 holds the copy-to-clipboard action, as its key and default text show.
        clearAction2 = ToolActionFactory.create( "copy_to_clipboard",
                "core_uif.measure.button.copy_to_clipboard", "Copy to Clipboard", null, this);
        // Only the copy, restart and clear actions are added to the keyboard manager. The detach,
        // re-attach and measure actions created below are not.
        this.desktop.getKeyboardManager().add(clearAction2);

        restartAction = ToolActionFactory.create( "restart",
                "core_uif.measure.button.restart", "Restart", null, this);
        this.desktop.getKeyboardManager().add(restartAction);

        // areaAction holds the Clear action, not an area measurement. The area tools are separate
        // actions further down.
        areaAction = ToolActionFactory.create( "clear",
                "core_uif.measure.button.clear", "Clear", null, this);
        this.desktop.getKeyboardManager().add(areaAction);

        // activateAction holds Detach Tab and clearAction holds Re-Attach. Both have an empty
        // first argument and a null fourth argument, and neither goes to the keyboard manager.
        activateAction = ToolActionFactory.create("",
                "tool.action.detach", "Detach Tab",
                null, this);

        clearAction = ToolActionFactory.create("",
                "tool.action.reattach", "Re-Attach",
                null, this);
        // Each measure action gets a distinct first argument from "1" to "80", each value used
        // once. The creation order does not follow those values: freeLine takes "36" right after
        // "10", and "13", "14", "12", "11" come next. The label and fourth argument are empty
        // strings here, while the general actions above pass an English default label and null.
        pointAction = ToolActionFactory.create("1",
                "ext_panorama.measure.control.panel.button.point", "", "", this);
        pointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point.png")));
        pointHeightAction = ToolActionFactory.create("2",
                "ext_panorama.measure.control.panel.button.point.height", "", "", this);
        pointHeightAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_height.png")));
        pointDropAction = ToolActionFactory.create("3",
                "ext_panorama.measure.control.panel.button.point.drop", "", "", this);
        pointDropAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_drop_ground.png")));
        pointDropPlaneAction = ToolActionFactory.create("4",
                "ext_panorama.measure.control.panel.button.point.drop.plane", "", "", this);
        pointDropPlaneAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_drop_plane.png")));
        pointToPlaneAction = ToolActionFactory.create("5",
                "ext_panorama.measure.control.panel.button.point.to.plane", "", "", this);
        pointToPlaneAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_point_ref_plane.png")));
        distanceReflineAction = ToolActionFactory.create("6",
                "ext_panorama.measure.control.panel.button.distance.refline", "", "", this);
        distanceReflineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_refline.png")));
        distanceLineAction = ToolActionFactory.create("7",
                "ext_panorama.measure.control.panel.button.distance.line", "", "", this);
        distanceLineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_line.png")));
        distanceBaseAction = ToolActionFactory.create("8",
                "ext_panorama.measure.control.panel.button.distance.base", "", "", this);
        distanceBaseAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_base.png")));
        distanceTriAction = ToolActionFactory.create("9",
                "ext_panorama.measure.control.panel.button.distance.tri", "", "", this);
        distanceTriAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_tri.png")));
        polylineAction = ToolActionFactory.create("10",
                "ext_panorama.measure.control.panel.button.line", "", "", this);
        polylineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_line.png")));
        freeLineAction = ToolActionFactory.create("36",
                "ext_panorama.measure.control.panel.button.free_line", "", "", this);
        // freeLine uses a generic numbered image instead of a dedicated mmpano icon. So do
        // lightCone (2), linearReference (3), wall (4), pixel (5), curveHorizontal (6),
        // multipleCurve (7), telcoOperationsLine (8), telcoOperationsPoint (9) and rooftop (8
        // again).
        freeLineAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_1.png")));
        area3PointsHorizontalAction = ToolActionFactory.create("13",
                "ext_panorama.measure.control.panel.button.area.3points.horizontal", "", "", this);
        area3PointsHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_horizontal.png")));
        area3PointsVerticalAction = ToolActionFactory.create("14",
                "ext_panorama.measure.control.panel.button.area.3points.vertical", "", "", this);
        area3PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_vertical.png")));
        area2PointsVerticalAction = ToolActionFactory.create("12",
                "ext_panorama.measure.control.panel.button.area.2points.vertical", "", "", this);
        area2PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_2points.png")));
        areaFreeAction = ToolActionFactory.create("11",
                "ext_panorama.measure.control.panel.button.area.free", "", "", this);
        areaFreeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_free.png")));
        boxAction = ToolActionFactory.create("15",
                "ext_panorama.measure.control.panel.button.volume", "", "", this);
        boxAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_01.png")));
        boxWithGroundAction = ToolActionFactory.create("25",
                "ext_panorama.measure.control.panel.button.volume.ground", "", "", this);
        boxWithGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_02.png")));
        curve3PointsAction = ToolActionFactory.create("16",
                "ext_panorama.measure.control.panel.button.curve.3points", "", "", this);
        curve3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_catenary.png")));
        curve4PointsAction = ToolActionFactory.create("17",
                "ext_panorama.measure.control.panel.button.curve.4points", "", "", this);
        curve4PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_height.png")));
        curve1PointAction = ToolActionFactory.create("18",
                "ext_panorama.measure.control.panel.button.curve.1point", "", "", this);
        curve1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_1click.png")));
        curve2PointsAction = ToolActionFactory.create("19",
                "ext_panorama.measure.control.panel.button.curve.2points", "", "", this);
        curve2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_1click_height.png")));
        distanceHorizontalAction = ToolActionFactory.create("20",
                "ext_panorama.measure.control.panel.button.distance.horizontal", "", "", this);
        distanceHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_horizontal.png")));
        distanceVerticalAction = ToolActionFactory.create("21",
                "ext_panorama.measure.control.panel.button.distance.vertical", "", "", this);
        distanceVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_vertical.png")));
        perpendicularAction = ToolActionFactory.create("22",
                "ext_panorama.measure.control.panel.button.distance.perpendicular", "", "", this);
        perpendicularAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_perpendicular.png")));
        distanceVerticalWithGroundAction = ToolActionFactory.create("23",
                "ext_panorama.measure.control.panel.button.distance.vertical.ground", "", "", this);
        // This uses the same image as distanceVerticalAction, so the two buttons look alike. Only
        // their resource keys and commands differ.
        distanceVerticalWithGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_vertical.png")));
        area3PointsVerticalGroundAction = ToolActionFactory.create("24",
                "ext_panorama.measure.control.panel.button.area.3points.vertical.ground", "", "", this);
        // This uses the same image as area3PointsVerticalAction.
        area3PointsVerticalGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_vertical.png")));
        area4PointsHorizontalGroundAction = ToolActionFactory.create("26",
                "ext_panorama.measure.control.panel.button.area.4points.horizontal.ground", "", "", this);
        area4PointsHorizontalGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_horizontal_from_ground_rect.png")));
        areaFreeHorizontalGroundAction = ToolActionFactory.create("27",
                "ext_panorama.measure.control.panel.button.area.free.horizontal.ground", "", "", this);
        areaFreeHorizontalGroundAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_horizontal_from_ground_free.png")));
        ridge1PointAction = ToolActionFactory.create("28",
                "ext_panorama.measure.control.panel.button.ridge.1point", "", "", this);
        ridge1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge.png")));
        ridge2PointsAction = ToolActionFactory.create("29",
                "ext_panorama.measure.control.panel.button.ridge.2points", "", "", this);
        // This uses the same image as ridge1PointAction.
        ridge2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge.png")));
        rail3PointsAction = ToolActionFactory.create("30",
                "ext_panorama.measure.control.panel.button.rail.3points", "", "", this);
        rail3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_rails.png")));
        roadMark2PointsAction = ToolActionFactory.create("31",
                "ext_panorama.measure.control.panel.button.roadmark.2points", "", "", this);
        roadMark2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_road_full_line.png")));
        roadMark3PointsAction = ToolActionFactory.create("32",
                "ext_panorama.measure.control.panel.button.roadmark.3points", "", "", this);
        roadMark3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_road_dash_line.png")));
        poleAttachment1PointAction = ToolActionFactory.create("33",
                "ext_panorama.measure.control.panel.button.poleattachment.1point", "", "", this);
        poleAttachment1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pole_attachments.png")));
        circle2PointsHorizontalAction = ToolActionFactory.create("34",
                "ext_panorama.measure.control.panel.button.circle.2points.horizontal", "", "", this);
        circle2PointsHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_radius.png")));
        circle3PointsHorizontalAction = ToolActionFactory.create("35",
                "ext_panorama.measure.control.panel.button.circle.3points.horizontal", "", "", this);
        circle3PointsHorizontalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));
        arc3PointsAction = ToolActionFactory.create("37",
                "ext_panorama.measure.control.panel.button.arc.3points", "", "", this);
        arc3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_arc_3pts.png")));
        fence1PointAction = ToolActionFactory.create("38",
                "ext_panorama.measure.control.panel.button.fence.1point", "", "", this);
        fence1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_fence_1click.png")));
        fence2PointsAction = ToolActionFactory.create("39",
                "ext_panorama.measure.control.panel.button.fence.2points", "", "", this);
        // This uses the same image as fence1PointAction.
        fence2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_fence_1click.png")));
        perpendicular4PointsAction = ToolActionFactory.create("40",
                "ext_panorama.measure.control.panel.button.distance.perpendicular.4points", "", "", this);
        // This uses the same image as perpendicularAction.
        perpendicular4PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_perpendicular.png")));
        parallel1PointAction = ToolActionFactory.create("41",
                "ext_panorama.measure.control.panel.button.distance.parallel.1point", "", "", this);
        parallel1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_parallel_fixlength.png")));
        breakline1PointAction = ToolActionFactory.create("42",
                "ext_panorama.measure.control.panel.button.breakline.1point", "", "", this);
        breakline1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_soil_separation_1click.png")));
        breakline2PointsAction = ToolActionFactory.create("43",
                "ext_panorama.measure.control.panel.button.breakline.2points", "", "", this);
        // This uses the same image as breakline1PointAction.
        breakline2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_soil_separation_1click.png")));
        circle2PointsVerticalAction = ToolActionFactory.create("44",
                "ext_panorama.measure.control.panel.button.circle.2points.vertical", "", "", this);
        // The vertical circle tools reuse the horizontal circle images, radius and three-point.
        circle2PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_radius.png")));
        circle3PointsVerticalAction = ToolActionFactory.create("45",
                "ext_panorama.measure.control.panel.button.circle.3points.vertical", "", "", this);
        circle3PointsVerticalAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));
        linearReference1PointAction = ToolActionFactory.create("46",
                "ext_panorama.measure.control.panel.button.linear_reference.1point", "", "", this);
        linearReference1PointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_3.png")));

        circle3PointsFreePlaneAction = ToolActionFactory.create("47",
                "ext_panorama.measure.control.panel.button.circle.3points.free_plane", "", "", this);
        // This uses the three-point horizontal circle image, like the vertical and
        // free-plane-center variants.
        circle3PointsFreePlaneAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));

        multipleRidgeAction = ToolActionFactory.create("48",
                "ext_panorama.measure.control.panel.button.multiple.ridge", "", "", this);
        multipleRidgeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge_multi.png")));
        multipleRidgeSnapAction = ToolActionFactory.create("49",
                "ext_panorama.measure.control.panel.button.multiple.ridge.snap", "", "", this);
        // Snap and non-snap multiple ridge share one image, as rail3Points and multiplePipeline do
        // further down.
        multipleRidgeSnapAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_ridge_multi.png")));


        circle3PointsFreePlaneCenterAction = ToolActionFactory.create("50",
                "ext_panorama.measure.control.panel.button.circle.3points.free_plane.center", "", "", this);
        circle3PointsFreePlaneCenterAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_circle_horizontal_3pts.png")));
        modelBoxAction = ToolActionFactory.create("51",
                "ext_panorama.measure.control.panel.button.volume.box", "", "", this);
        modelBoxAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_diag.png")));
        // The resource key ends in crosswalk.1point, while the button's command comes from
        // MeasureCrosswalk2Points. Action and button are linked by field, not by the key text.
        crosswalk2PointsAction = ToolActionFactory.create("52",
                "ext_panorama.measure.control.panel.button.crosswalk.1point", "", "", this);
        crosswalk2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_cross_walk.png")));
        guardrail1PointAction = ToolActionFactory.create("53",
                "ext_panorama.measure.control.panel.button.guardrail.1point", "", "", this);
        guardrail1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_guard_rail_1click.png")));
        area3PointsFreeAction = ToolActionFactory.create("54",
                "ext_panorama.measure.control.panel.button.area.3points.free", "", "", this);
        // This uses the same image as area3PointsHorizontalAction.
        area3PointsFreeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_area_3points_horizontal.png")));

        // The resource key ends in wall.1point, while the button's command comes from
        // MeasureWall2Points.
        wall2PointsAction = ToolActionFactory.create("55",
                "ext_panorama.measure.control.panel.button.wall.1point", "", "", this);
        wall2PointsAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_4.png")));
        pixel3PointsAction = ToolActionFactory.create("56",
                "ext_panorama.measure.control.panel.button.pixel.3points", "", "", this);
        pixel3PointsAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_5.png")));
        curveHorizontalAction = ToolActionFactory.create("57",
                "ext_panorama.measure.control.panel.button.curve.horizontal", "", "", this);
        curveHorizontalAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_6.png")));
        curveFreeVaryingSpacingAction = ToolActionFactory.create("58",
                "ext_panorama.measure.control.panel.button.curve.free.varying", "", "", this);
        curveFreeVaryingSpacingAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_unequal.png")));
        curveFreeFixedSpacingAction = ToolActionFactory.create("59",
                "ext_panorama.measure.control.panel.button.curve.free.fixed", "", "", this);
        curveFreeFixedSpacingAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_distance_catenary_equal.png")));
        multipleCurveAction = ToolActionFactory.create("60",
                "ext_panorama.measure.control.panel.button.multiple.curve", "", "", this);
        multipleCurveAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_7.png")));
        telcoOperationsLineAction = ToolActionFactory.create("61",
                "ext_panorama.measure.control.panel.button.telco_operations_line", "", "", this);
        telcoOperationsLineAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_8.png")));
        telcoOperationsPointAction = ToolActionFactory.create("62",
                "ext_panorama.measure.control.panel.button.telco_operations_point", "", "", this);
        telcoOperationsPointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_9.png")));
        tree1PointAction = ToolActionFactory.create("63",
                "ext_panorama.measure.control.panel.button.tree.1point", "", "", this);
        tree1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_tree_detection.png")));
        lightCone1PointAction = ToolActionFactory.create("64",
                "ext_panorama.measure.control.panel.button.light_cone.1point", "", "", this);
        lightCone1PointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_2.png")));
        rail3PointsSnapAction = ToolActionFactory.create("65",
                "ext_panorama.measure.control.panel.button.rail.3points_snap", "", "", this);
        rail3PointsSnapAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_rails.png")));
        angle2LinesAction = ToolActionFactory.create("66",
                "ext_panorama.measure.control.panel.button.angle.2lines", "", "", this);
        angle2LinesAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_angle_4pts.png")));
        angle3PointsAction = ToolActionFactory.create("67",
                "ext_panorama.measure.control.panel.button.angle.3points", "", "", this);
        angle3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_angle_3pts.png")));
        box1PointAction = ToolActionFactory.create("68",
                "ext_panorama.measure.control.panel.button.volume.1point", "", "", this);
        box1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_06.png")));
        box2PointsCenterAction = ToolActionFactory.create("69",
                "ext_panorama.measure.control.panel.button.volume.2points_center", "", "", this);
        box2PointsCenterAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_05.png")));
        box2PointsAction = ToolActionFactory.create("70",
                "ext_panorama.measure.control.panel.button.volume.2points", "", "", this);
        // This uses the same image as box2PointsCenterAction.
        box2PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_05.png")));
        box3PointsAction = ToolActionFactory.create("71",
                "ext_panorama.measure.control.panel.button.volume.3points", "", "", this);
        box3PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_04.png")));
        box4PointsAction = ToolActionFactory.create("72",
                "ext_panorama.measure.control.panel.button.volume.4points", "", "", this);
        box4PointsAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_03.png")));
        box1PointZRangeAction = ToolActionFactory.create("73",
                "ext_panorama.measure.control.panel.button.volume.1point_zrange", "", "", this);
        box1PointZRangeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_08.png")));
        box3PointsZRangeAction = ToolActionFactory.create("74",
                "ext_panorama.measure.control.panel.button.volume.3points_zrange", "", "", this);
        box3PointsZRangeAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_volume_07.png")));
        antenna1PointAction = ToolActionFactory.create("75",
                "ext_panorama.measure.control.panel.button.antenna.1point", "", "", this);
        antenna1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_antenna_1pt.png")));
        rooftop1PointAction = ToolActionFactory.create("76",
                "ext_panorama.measure.control.panel.button.rooftop.1point", "", "", this);
        // This uses the same numbered image as telcoOperationsLineAction.
        rooftop1PointAction.setIcon(new ImageIcon(Resources.getImage("ogx_general_number_8.png")));
        multiplePipelineAction = ToolActionFactory.create("77",
                "ext_panorama.measure.control.panel.button.multiple.pipeline", "", "", this);
        multiplePipelineAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pipelines.png")));
        multiplePipelineSnapAction = ToolActionFactory.create("78",
                "ext_panorama.measure.control.panel.button.multiple.pipeline.snap", "", "", this);
        multiplePipelineSnapAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pipelines.png")));
        trafficSign1PointAction = ToolActionFactory.create("79",
                "ext_panorama.measure.control.panel.button.traffic_sign.1point", "", "", this);
        trafficSign1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_traffic_sign.png")));
        pole1PointAction = ToolActionFactory.create("80",
                "ext_panorama.measure.control.panel.button.pole.1point", "", "", this);
        pole1PointAction.setIcon(new ImageIcon(Resources.getImage("mmpano_measure_pole.png")));


        // Each button is built from its action and then takes the draw class's getTitle() as its
        // action command. The command string is therefore the title, not the action's numeric
        // first argument. The action already has this panel as its listener, and each button also
        // sends its mouse and mouse-motion events here. This four-line pattern repeats for every
        // measure button below.
        pointButton = pointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointButton.setActionCommand(MeasurePoint.getTitle());
        pointButton.addMouseListener(this);
        pointButton.addMouseMotionListener(this);
        pointHeightButton = pointHeightAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointHeightButton.setActionCommand(MeasurePointHeight.getTitle());
        pointHeightButton.addMouseListener(this);
        pointHeightButton.addMouseMotionListener(this);
        pointDropButton = pointDropAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointDropButton.setActionCommand(MeasurePointDrop.getTitle());
        pointDropButton.addMouseListener(this);
        pointDropButton.addMouseMotionListener(this);
        pointDropPlaneButton = pointDropPlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointDropPlaneButton.setActionCommand(MeasurePointDropPlane.getTitle());
        pointDropPlaneButton.addMouseListener(this);
        pointDropPlaneButton.addMouseMotionListener(this);
        pointToPlaneButton = pointToPlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pointToPlaneButton.setActionCommand(MeasurePointToPlane.getTitle());
        pointToPlaneButton.addMouseListener(this);
        pointToPlaneButton.addMouseMotionListener(this);
        distanceReflineButton = distanceReflineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceReflineButton.setActionCommand(MeasureDistanceRefline.getTitle());
        distanceReflineButton.addMouseListener(this);
        distanceReflineButton.addMouseMotionListener(this);
        // Buttons are built in the order tri, base, line, unlike the line, base, tri order of the
        // actions. Each field is assigned on its own, so neither order matters to this
        // constructor.
        distanceTriButton = distanceTriAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceTriButton.setActionCommand(MeasureDistanceTri.getTitle());
        distanceTriButton.addMouseListener(this);
        distanceTriButton.addMouseMotionListener(this);
        distanceBaseButton = distanceBaseAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceBaseButton.setActionCommand(MeasureDistanceBase.getTitle());
        distanceBaseButton.addMouseListener(this);
        distanceBaseButton.addMouseMotionListener(this);
        distanceLineButton = distanceLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceLineButton.setActionCommand(MeasureDistanceLine.getTitle());
        distanceLineButton.addMouseListener(this);
        distanceLineButton.addMouseMotionListener(this);
        polylineButton = polylineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        polylineButton.setActionCommand(MeasurePolyline.getTitle());
        polylineButton.addMouseListener(this);
        polylineButton.addMouseMotionListener(this);
        freeLineButton = freeLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        freeLineButton.setActionCommand(MeasureFreeLine.getTitle());
        freeLineButton.addMouseListener(this);
        freeLineButton.addMouseMotionListener(this);
        // area2PointsVertical is built before the three-point area buttons, apart from the action
        // order.
        area2PointsVerticalButton = area2PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area2PointsVerticalButton.setActionCommand(MeasureArea2PointsVertical.getTitle());
        area2PointsVerticalButton.addMouseListener(this);
        area2PointsVerticalButton.addMouseMotionListener(this);
        area3PointsHorizontalButton = area3PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsHorizontalButton.setActionCommand(MeasureArea3PointsHorizontal.getTitle());
        area3PointsHorizontalButton.addMouseListener(this);
        area3PointsHorizontalButton.addMouseMotionListener(this);
        area3PointsVerticalButton = area3PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsVerticalButton.setActionCommand(MeasureArea3PointsVertical.getTitle());
        area3PointsVerticalButton.addMouseListener(this);
        area3PointsVerticalButton.addMouseMotionListener(this);
        areaFreeButton = areaFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        areaFreeButton.setActionCommand(MeasureAreaFree.getTitle());
        areaFreeButton.addMouseListener(this);
        areaFreeButton.addMouseMotionListener(this);
        boxButton = boxAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        boxButton.setActionCommand(MeasureBox.getTitle());
        boxButton.addMouseListener(this);
        boxButton.addMouseMotionListener(this);
        curve3PointsButton = curve3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve3PointsButton.setActionCommand(MeasureCurve3Points.getTitle());
        curve3PointsButton.addMouseListener(this);
        curve3PointsButton.addMouseMotionListener(this);
        curve4PointsButton = curve4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve4PointsButton.setActionCommand(MeasureCurve4Points.getTitle());
        curve4PointsButton.addMouseListener(this);
        curve4PointsButton.addMouseMotionListener(this);
        curve1PointButton = curve1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve1PointButton.setActionCommand(MeasureCurve1Point.getTitle());
        curve1PointButton.addMouseListener(this);
        curve1PointButton.addMouseMotionListener(this);
        curve2PointsButton = curve2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curve2PointsButton.setActionCommand(MeasureCurve2Points.getTitle());
        curve2PointsButton.addMouseListener(this);
        curve2PointsButton.addMouseMotionListener(this);
        distanceHorizontalButton = distanceHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceHorizontalButton.setActionCommand(MeasureDistanceHorizontal.getTitle());
        distanceHorizontalButton.addMouseListener(this);
        distanceHorizontalButton.addMouseMotionListener(this);
        distanceVerticalButton = distanceVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceVerticalButton.setActionCommand(MeasureDistanceVertical.getTitle());
        distanceVerticalButton.addMouseListener(this);
        distanceVerticalButton.addMouseMotionListener(this);
        perpendicularButton = perpendicularAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        perpendicularButton.setActionCommand(MeasurePerpendicular.getTitle());
        perpendicularButton.addMouseListener(this);
        perpendicularButton.addMouseMotionListener(this);
        distanceVerticalWithGroundButton = distanceVerticalWithGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        distanceVerticalWithGroundButton.setActionCommand(MeasureDistanceVerticalWithGround.getTitle());
        distanceVerticalWithGroundButton.addMouseListener(this);
        distanceVerticalWithGroundButton.addMouseMotionListener(this);

        // The field names say "Ground" but the commands come from the WithGround draw classes.
        // area4PointsHorizontalGround pairs with MeasureArea4PointsHorizontalWithGround, and
        // areaFreeHorizontalGround pairs with MeasureAreaFreePointsHorizontalWithGround.
        area4PointsHorizontalGroundButton = area4PointsHorizontalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area4PointsHorizontalGroundButton.setActionCommand(MeasureArea4PointsHorizontalWithGround.getTitle());
        area4PointsHorizontalGroundButton.addMouseListener(this);
        area4PointsHorizontalGroundButton.addMouseMotionListener(this);


        areaFreeHorizontalGroundButton = areaFreeHorizontalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        areaFreeHorizontalGroundButton.setActionCommand(MeasureAreaFreePointsHorizontalWithGround.getTitle());
        areaFreeHorizontalGroundButton.addMouseListener(this);
        areaFreeHorizontalGroundButton.addMouseMotionListener(this);
        area3PointsVerticalGroundButton = area3PointsVerticalGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsVerticalGroundButton.setActionCommand(MeasureArea3PointsVerticalWithGround.getTitle());
        area3PointsVerticalGroundButton.addMouseListener(this);
        area3PointsVerticalGroundButton.addMouseMotionListener(this);
        // boxWithGround is built after the ground area buttons, although its action, "25", was
        // created right after boxAction.
        boxWithGroundButton = boxWithGroundAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        boxWithGroundButton.setActionCommand(MeasureBoxWithGround.getTitle());
        boxWithGroundButton.addMouseListener(this);
        boxWithGroundButton.addMouseMotionListener(this);

        ridge1PointButton = ridge1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        ridge1PointButton.setActionCommand(MeasureRidge1Point.getTitle());
        ridge1PointButton.addMouseListener(this);
        ridge1PointButton.addMouseMotionListener(this);
        ridge2PointsButton = ridge2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        ridge2PointsButton.setActionCommand(MeasureRidge2Points.getTitle());
        ridge2PointsButton.addMouseListener(this);
        ridge2PointsButton.addMouseMotionListener(this);
        rail3PointsButton = rail3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        rail3PointsButton.setActionCommand(MeasureRail3Points.getTitle());
        rail3PointsButton.addMouseListener(this);
        rail3PointsButton.addMouseMotionListener(this);
        roadMark2PointsButton = roadMark2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        roadMark2PointsButton.setActionCommand(MeasureRoadMark2Points.getTitle());
        roadMark2PointsButton.addMouseListener(this);
        roadMark2PointsButton.addMouseMotionListener(this);
        roadMark3PointsButton = roadMark3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        roadMark3PointsButton.setActionCommand(MeasureRoadMark3Points.getTitle());
        roadMark3PointsButton.addMouseListener(this);
        roadMark3PointsButton.addMouseMotionListener(this);
        poleAttachment1PointButton = poleAttachment1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        poleAttachment1PointButton.setActionCommand(MeasurePoleAttachment1Point.getTitle());
        poleAttachment1PointButton.addMouseListener(this);
        poleAttachment1PointButton.addMouseMotionListener(this);
        circle2PointsHorizontalButton = circle2PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle2PointsHorizontalButton.setActionCommand(MeasureCircle2PointsHorizontal.getTitle());
        circle2PointsHorizontalButton.addMouseListener(this);
        circle2PointsHorizontalButton.addMouseMotionListener(this);
        circle3PointsHorizontalButton = circle3PointsHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsHorizontalButton.setActionCommand(MeasureCircle3PointsHorizontal.getTitle());
        circle3PointsHorizontalButton.addMouseListener(this);
        circle3PointsHorizontalButton.addMouseMotionListener(this);
        arc3PointsButton = arc3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        arc3PointsButton.setActionCommand(MeasureArc3Points.getTitle());
        arc3PointsButton.addMouseListener(this);
        arc3PointsButton.addMouseMotionListener(this);
        fence1PointButton = fence1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        fence1PointButton.setActionCommand(MeasureFence1Point.getTitle());
        fence1PointButton.addMouseListener(this);
        fence1PointButton.addMouseMotionListener(this);
        fence2PointsButton = fence2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        fence2PointsButton.setActionCommand(MeasureFence2Points.getTitle());
        fence2PointsButton.addMouseListener(this);
        fence2PointsButton.addMouseMotionListener(this);
        perpendicular4PointsButton = perpendicular4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        perpendicular4PointsButton.setActionCommand(MeasurePerpendicular4Points.getTitle());
        perpendicular4PointsButton.addMouseListener(this);
        perpendicular4PointsButton.addMouseMotionListener(this);
        parallel1PointButton = parallel1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        parallel1PointButton.setActionCommand(MeasureParallel1Point.getTitle());
        parallel1PointButton.addMouseListener(this);
        parallel1PointButton.addMouseMotionListener(this);
        breakline1PointButton = breakline1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        breakline1PointButton.setActionCommand(MeasureBreakline1Point.getTitle());
        breakline1PointButton.addMouseListener(this);
        breakline1PointButton.addMouseMotionListener(this);
        breakline2PointsButton = breakline2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        breakline2PointsButton.setActionCommand(MeasureBreakline2Points.getTitle());
        breakline2PointsButton.addMouseListener(this);
        breakline2PointsButton.addMouseMotionListener(this);
        circle2PointsVerticalButton = circle2PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle2PointsVerticalButton.setActionCommand(MeasureCircle2PointsVertical.getTitle());
        circle2PointsVerticalButton.addMouseListener(this);
        circle2PointsVerticalButton.addMouseMotionListener(this);
        circle3PointsVerticalButton = circle3PointsVerticalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsVerticalButton.setActionCommand(MeasureCircle3PointsVertical.getTitle());
        circle3PointsVerticalButton.addMouseListener(this);
        circle3PointsVerticalButton.addMouseMotionListener(this);
        linearReference1PointButton = linearReference1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        linearReference1PointButton.setActionCommand(MeasureLinearReference1Point.getTitle());
        linearReference1PointButton.addMouseListener(this);
        linearReference1PointButton.addMouseMotionListener(this);
        circle3PointsFreePlaneButton = circle3PointsFreePlaneAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsFreePlaneButton.setActionCommand(MeasureCircle3PointsFreePlane.getTitle());
        circle3PointsFreePlaneButton.addMouseListener(this);
        circle3PointsFreePlaneButton.addMouseMotionListener(this);
        multipleRidgeButton = multipleRidgeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multipleRidgeButton.setActionCommand(MeasureMultipleRidge.getTitle());
        multipleRidgeButton.addMouseListener(this);
        multipleRidgeButton.addMouseMotionListener(this);
        multipleRidgeSnapButton = multipleRidgeSnapAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multipleRidgeSnapButton.setActionCommand(MeasureMultipleRidgeSnap.getTitle());
        multipleRidgeSnapButton.addMouseListener(this);
        multipleRidgeSnapButton.addMouseMotionListener(this);
        circle3PointsFreePlaneCenterButton = circle3PointsFreePlaneCenterAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        circle3PointsFreePlaneCenterButton.setActionCommand(MeasureCircle3PointsFreePlaneCenter.getTitle());
        circle3PointsFreePlaneCenterButton.addMouseListener(this);
        circle3PointsFreePlaneCenterButton.addMouseMotionListener(this);
        modelBoxButton = modelBoxAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        modelBoxButton.setActionCommand(MeasureModelBox.getTitle());
        modelBoxButton.addMouseListener(this);
        modelBoxButton.addMouseMotionListener(this);
        crosswalk2PointsButton = crosswalk2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        crosswalk2PointsButton.setActionCommand(MeasureCrosswalk2Points.getTitle());
        crosswalk2PointsButton.addMouseListener(this);
        crosswalk2PointsButton.addMouseMotionListener(this);
        guardrail1PointButton = guardrail1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        guardrail1PointButton.setActionCommand(MeasureGuardrail1Point.getTitle());
        guardrail1PointButton.addMouseListener(this);
        guardrail1PointButton.addMouseMotionListener(this);
        area3PointsFreeButton = area3PointsFreeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        area3PointsFreeButton.setActionCommand(MeasureArea3PointsFree.getTitle());
        area3PointsFreeButton.addMouseListener(this);
        area3PointsFreeButton.addMouseMotionListener(this);
        wall2PointsButton = wall2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        wall2PointsButton.setActionCommand(MeasureWall2Points.getTitle());
        wall2PointsButton.addMouseListener(this);
        wall2PointsButton.addMouseMotionListener(this);
        pixel3PointsButton = pixel3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pixel3PointsButton.setActionCommand(MeasurePixel3Points.getTitle());
        pixel3PointsButton.addMouseListener(this);
        pixel3PointsButton.addMouseMotionListener(this);
        curveHorizontalButton = curveHorizontalAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curveHorizontalButton.setActionCommand(MeasureCurveHorizontal.getTitle());
        curveHorizontalButton.addMouseListener(this);
        curveHorizontalButton.addMouseMotionListener(this);
        curveFreeVaryingSpacingButton = curveFreeVaryingSpacingAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curveFreeVaryingSpacingButton.setActionCommand(MeasureCurveFreeVaryingSpacing.getTitle());
        curveFreeVaryingSpacingButton.addMouseListener(this);
        curveFreeVaryingSpacingButton.addMouseMotionListener(this);
        curveFreeFixedSpacingButton = curveFreeFixedSpacingAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        curveFreeFixedSpacingButton.setActionCommand(MeasureCurveFreeFixedSpacing.getTitle());
        curveFreeFixedSpacingButton.addMouseListener(this);
        curveFreeFixedSpacingButton.addMouseMotionListener(this);
        multipleCurveButton = multipleCurveAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multipleCurveButton.setActionCommand(MeasureMultipleCurve.getTitle());
        multipleCurveButton.addMouseListener(this);
        multipleCurveButton.addMouseMotionListener(this);
        telcoOperationsLineButton = telcoOperationsLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        telcoOperationsLineButton.setActionCommand(MeasureTelcoOperationsLine.getTitle());
        telcoOperationsLineButton.addMouseListener(this);
        telcoOperationsLineButton.addMouseMotionListener(this);
        telcoOperationsPointButton = telcoOperationsPointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        telcoOperationsPointButton.setActionCommand(MeasureTelcoOperationsPoint.getTitle());
        telcoOperationsPointButton.addMouseListener(this);
        telcoOperationsPointButton.addMouseMotionListener(this);
        tree1PointButton = tree1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        tree1PointButton.setActionCommand(MeasureTree1Point.getTitle());
        tree1PointButton.addMouseListener(this);
        tree1PointButton.addMouseMotionListener(this);
        lightCone1PointButton = lightCone1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        lightCone1PointButton.setActionCommand(MeasureLightCone1Point.getTitle());
        lightCone1PointButton.addMouseListener(this);
        lightCone1PointButton.addMouseMotionListener(this);
        rail3PointsSnapButton = rail3PointsSnapAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        rail3PointsSnapButton.setActionCommand(MeasureRail3PointsSnap.getTitle());
        rail3PointsSnapButton.addMouseListener(this);
        rail3PointsSnapButton.addMouseMotionListener(this);
        angle2LinesButton = angle2LinesAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        angle2LinesButton.setActionCommand(MeasureAngle2Lines.getTitle());
        angle2LinesButton.addMouseListener(this);
        angle2LinesButton.addMouseMotionListener(this);
        angle3PointsButton = angle3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        angle3PointsButton.setActionCommand(MeasureAngle3Points.getTitle());
        angle3PointsButton.addMouseListener(this);
        angle3PointsButton.addMouseMotionListener(this);
        box1PointButton = box1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box1PointButton.setActionCommand(MeasureBox1Point.getTitle());
        box1PointButton.addMouseListener(this);
        box1PointButton.addMouseMotionListener(this);
        box2PointsCenterButton = box2PointsCenterAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box2PointsCenterButton.setActionCommand(MeasureBox2PointsCenter.getTitle());
        box2PointsCenterButton.addMouseListener(this);
        box2PointsCenterButton.addMouseMotionListener(this);
        box2PointsButton = box2PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box2PointsButton.setActionCommand(MeasureBox2Points.getTitle());
        box2PointsButton.addMouseListener(this);
        box2PointsButton.addMouseMotionListener(this);
        box3PointsButton = box3PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box3PointsButton.setActionCommand(MeasureBox3Points.getTitle());
        box3PointsButton.addMouseListener(this);
        box3PointsButton.addMouseMotionListener(this);
        box4PointsButton = box4PointsAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box4PointsButton.setActionCommand(MeasureBox4Points.getTitle());
        box4PointsButton.addMouseListener(this);
        box4PointsButton.addMouseMotionListener(this);
        box1PointZRangeButton = box1PointZRangeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box1PointZRangeButton.setActionCommand(MeasureBox1PointZRange.getTitle());
        box1PointZRangeButton.addMouseListener(this);
        box1PointZRangeButton.addMouseMotionListener(this);
        box3PointsZRangeButton = box3PointsZRangeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        box3PointsZRangeButton.setActionCommand(MeasureBox3PointsZRange.getTitle());
        box3PointsZRangeButton.addMouseListener(this);
        box3PointsZRangeButton.addMouseMotionListener(this);
        antenna1PointButton = antenna1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        antenna1PointButton.setActionCommand(MeasureAntenna1Point.getTitle());
        antenna1PointButton.addMouseListener(this);
        antenna1PointButton.addMouseMotionListener(this);
        rooftop1PointButton = rooftop1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        rooftop1PointButton.setActionCommand(MeasureRooftop1Point.getTitle());
        rooftop1PointButton.addMouseListener(this);
        rooftop1PointButton.addMouseMotionListener(this);
        multiplePipelineButton = multiplePipelineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multiplePipelineButton.setActionCommand(MeasureMultiplePipeline.getTitle());
        multiplePipelineButton.addMouseListener(this);
        multiplePipelineButton.addMouseMotionListener(this);
        multiplePipelineSnapButton = multiplePipelineSnapAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        multiplePipelineSnapButton.setActionCommand(MeasureMultiplePipelineSnap.getTitle());
        multiplePipelineSnapButton.addMouseListener(this);
        multiplePipelineSnapButton.addMouseMotionListener(this);
        trafficSign1PointButton = trafficSign1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        trafficSign1PointButton.setActionCommand(MeasureTrafficSign1Point.getTitle());
        trafficSign1PointButton.addMouseListener(this);
        trafficSign1PointButton.addMouseMotionListener(this);
        pole1PointButton = pole1PointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
        pole1PointButton.setActionCommand(MeasurePole1Point.getTitle());
        pole1PointButton.addMouseListener(this);
        pole1PointButton.addMouseMotionListener(this);

        // Every action and button field is assigned by this point, so initPanels may read any of
        // them. It runs before the client is created, so it cannot rely on orbitClient.
        initPanels();

        // Creating and opening the client share one try block. If create() throws, orbitClient
        // stays null. If open() throws, the field holds a client that was created but never
        // opened. In both cases the error is only logged and construction goes on, so later code
        // can meet either state.
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception ex) {
            // Nothing is rethrown, so the caller can't tell from construction whether the client
            // is usable.
            Message.printError(MeasureControlPanel.class.getSimpleName(),
                    ex, "Error while create orbit client.");
        }

        // These steps run in this fixed order whether or not the client was created and opened.
        // Any of them that reads orbitClient has to allow for null or an unopened client.
        initOptions();
        refreshButtonsPanels();
        arrangePanels();
        updateArrowIcons();
        hideModePanels();
        setInfoPanel();

        // This runs after the layout steps and before any hover-3D or dataset list listener is
        // attached. The first enable pass is therefore not preceded by notifications from those
        // two sources. Only the measure manager listener is live by then.
        enabledButtons();

        // This flag is true only while the two hover-3D registrations run, and it is false again
        // before the dataset list listener is added. Code that reads it can therefore tell a
        // notification raised during registration from one raised by a later preference change.
        registeringListeners = true;
        // Both calls go to the same hover-3D manager, one for each of the two change-listener
        // interfaces this class implements. Removing either call stops the matching callbacks.
        this.desktop.getViewportFunctionManager().getHover3DManager()
                .addChangeListener(this);
        this.desktop.getViewportFunctionManager().getHover3DManager()
                .addChangeListener2(this);
        registeringListeners = false;
        // The dataset list is subscribed last: after all buttons exist, after the first enable
        // pass, and outside the registeringListeners window.
        this.desktop.getDataSetList().addListener(this);
    }

}
