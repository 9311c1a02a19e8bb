package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArc3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAreaFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1PointZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3PointsZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBoxWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBreakline1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlaneCenter;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeFixedSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeVaryingSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceBase;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceRefline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceTri;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFence1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleRidge;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePerpendicular;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoint;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDrop;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDropPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointHeight;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointToPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePole1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoleAttachment1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePolyline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRail3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRidge1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTrafficSign1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTree1Point;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Control panel to manage all the components related to the measurements
 */
public final class MeasureControlPanel implements DataSetList.Listener,
        MeasurePanelListener, Hover3DPreferences.ChangeListener, Hover3DPreferences.ChangeListener2, ToolAction.Listener,
        ActionListener, ItemListener, KeyListener, MouseListener, MouseMotionListener,
        WindowListener, ChangeListener {
    /**
     * One ToolAction per measure tool. Each is handed to MeasureComponents.getMeasureButton in
     * getPanelWithMeasureButtons. The button's tooltip is taken from the draw class whose name
     * matches the field, so renaming or swapping a field means updating that pairing too.
     */
    private ToolAction pointAction;
    private ToolAction pointHeightAction;
    private ToolAction pointDropAction;
    private ToolAction pointDropPlaneAction;
    private ToolAction pointToPlaneAction;
    private ToolAction perpendicularAction;
    private ToolAction distanceReflineAction;
    private ToolAction distanceLineAction;
    private ToolAction distanceBaseAction;
    private ToolAction distanceTriAction;
    private ToolAction polylineAction;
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
    private ToolAction ridge1PointAction;
    private ToolAction rail3PointsAction;
    private ToolAction roadMark2PointsAction;
    private ToolAction roadMark3PointsAction;
    private ToolAction poleAttachment1PointAction;
    private ToolAction circle2PointsHorizontalAction;
    private ToolAction circle3PointsHorizontalAction;
    private ToolAction arc3PointsAction;
    private ToolAction fence1PointAction;
    private ToolAction breakline1PointAction;
    private ToolAction circle2PointsVerticalAction;
    private ToolAction circle3PointsVerticalAction;
    private ToolAction circle3PointsFreePlaneAction;
    private ToolAction multipleRidgeAction;
    private ToolAction circle3PointsFreePlaneCenterAction;
    private ToolAction area3PointsFreeAction;
    private ToolAction curveFreeVaryingAction;
    private ToolAction curveFreeFixedAction;
    private ToolAction tree1PointAction;
    private ToolAction box1PointTool;
    private ToolAction box2PointsTool;
    private ToolAction box3PointsTool;
    private ToolAction box4PointsTool;
    private ToolAction box1PointZRangeTool ;
    private ToolAction box3PointsZRangeTool;
    private ToolAction trafficSign1PointAction;
    private ToolAction pole1PointAction;

    
    /**
     * Returns the panel containing all the measure buttons.
     *
     * @param j the measure mode (1, 5, 6 or 7); any other value gives an empty panel
     * @return The panel containing all the buttons
     */
    @Override
    public final JPanel getPanelWithMeasureButtons(int j, ActionListener al, KeyboardManager kbdManager,
                                                   ToolAction mt) {
        // These locals are shared by the branches. Each branch assigns them itself, so nothing
        // carries over between modes.
        JPanel mp;
        JPanel jBp;
        JPanel hp2;
        JButton jbTemp;
        JPanel buttonPanelWC;
        // The measure mode j chooses the button set and the layout. Modes 1, 5 and 6 stack rows in
        // a BorderLayout. Mode 7 is a single row, and any other value gets an empty panel rather
        // than null.
        if (j == 1) {
            // In mode 1, mp holds the first row and jBp the second. Both are HorizontalLayout
            // panels, so buttons line up in the order they are added.
            mp = OrbitComponents.createPanel(new HorizontalLayout());
            jBp = OrbitComponents.createPanel(new HorizontalLayout());

            // The first button of each row is placed with HorizontalLayout.place(0) and every
            // later one with place(5). Keep that pattern when inserting or reordering buttons so
            // each row starts the same way.
            jbTemp = MeasureComponents.getMeasureButton(pointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePoint.getTitle());
            // jbTemp is only a scratch reference. Reassigning it afterwards does not affect the
            // button already added to the row.
            mp.add(jbTemp, HorizontalLayout.place(0));
            
            // the other buttons
            jbTemp = MeasureComponents.getMeasureButton(pointHeightAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointHeight.getTitle());
            // Tooltips come from each draw class's getTitle(), so the hover text follows that
            // class rather than being set here.
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(pointDropAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointDrop.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(pointToPlaneAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointToPlane.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(pointDropPlaneAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePointDropPlane.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            // The free-plane circle-centre tool sits in the point row of mode 1, while the other
            // circle tools are in mode 6.
            jbTemp =  MeasureComponents.getMeasureButton(circle3PointsFreePlaneCenterAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsFreePlaneCenter.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));    
 
            // The second row restarts with place(0) because it is a separate HorizontalLayout
            // panel.
            jbTemp = MeasureComponents.getMeasureButton(poleAttachment1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePoleAttachment1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(0));
            
            jbTemp = MeasureComponents.getMeasureButton(pole1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePole1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
                        
            jbTemp = MeasureComponents.getMeasureButton(trafficSign1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureTrafficSign1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
                        
            jbTemp = MeasureComponents.getMeasureButton(tree1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureTree1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            // The tool button from mt is optional. When mt is null the row simply ends after the
            // last measure button.
            if (mt != null ) {
                //MeasureToolPanel
                jbTemp = mt.createButton(false, true, false);
                // This button comes from mt.createButton rather than
                // MeasureComponents.getMeasureButton, so it is sized here with
                // OrbitLookAndFeel.setSizeAndMargin.
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);

                jBp.add(jbTemp, HorizontalLayout.place(5));
            }


            //First buttons panel
            hp2 = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            // Each row is wrapped in a centred FlowLayout with zero horizontal and vertical gaps.
            // This way a row narrower than the panel is centred without adding padding around it.
            hp2.add(mp);

            //Second buttons panel
            buttonPanelWC = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelWC.add(jBp);

            //main panel combining both buttons panel
            JPanel mainButtonsPanel = OrbitComponents.createPanel(new BorderLayout());
            // NORTH holds the first row and CENTER the second. With BorderLayout, CENTER takes any
            // extra height.
            mainButtonsPanel.add(hp2, BorderLayout.NORTH);
            mainButtonsPanel.add(buttonPanelWC, BorderLayout.CENTER);
            // Panels and buttons are created anew on every call, so each call returns a separate
            // component tree.
            return mainButtonsPanel;

        } else if(j == 5){
            // Mode 5 has three rows: mp for distances, jBp for polylines, ridges, rails, road
            // marks, arcs, fences and breaklines, and jCp for curves.
            mp = OrbitComponents.createPanel(new HorizontalLayout());
            jBp = OrbitComponents.createPanel(new HorizontalLayout());
            JPanel jCp = OrbitComponents.createPanel(new HorizontalLayout());

            jbTemp = MeasureComponents.getMeasureButton(distanceLineAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceLine.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(0));
            
            jbTemp = MeasureComponents.getMeasureButton(distanceBaseAction, al,kbdManager);
            jbTemp.setToolTipText(MeasureDistanceBase.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(distanceTriAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceTri.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(distanceVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceVertical.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));   
            
            jbTemp = MeasureComponents.getMeasureButton(distanceHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceHorizontal.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(perpendicularAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePerpendicular.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(distanceReflineAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureDistanceRefline.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));            
            
            // The second row starts with the polyline button at place(0).
            jbTemp = MeasureComponents.getMeasureButton(polylineAction, al, kbdManager);
            jbTemp.setToolTipText(MeasurePolyline.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(0));
            
            jbTemp = MeasureComponents.getMeasureButton(ridge1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRidge1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));             
            
            jbTemp = MeasureComponents.getMeasureButton(multipleRidgeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureMultipleRidge.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));                       
            
            jbTemp = MeasureComponents.getMeasureButton(rail3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRail3Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));                           

            jbTemp = MeasureComponents.getMeasureButton(roadMark2PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRoadMark2Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));   
            
            jbTemp = MeasureComponents.getMeasureButton(roadMark3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureRoadMark3Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(arc3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArc3Points.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
                     

            jbTemp = MeasureComponents.getMeasureButton(fence1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureFence1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(breakline1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBreakline1Point.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            // The curve tools form the third row, again starting at place(0).
            jbTemp = MeasureComponents.getMeasureButton(curve3PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve3Points.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(curve4PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve4Points.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(curve1PointAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve1Point.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(curve2PointsAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurve2Points.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(curveFreeVaryingAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurveFreeVaryingSpacing.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
           
            jbTemp = MeasureComponents.getMeasureButton(curveFreeFixedAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCurveFreeFixedSpacing.getTitle());
            jCp.add(jbTemp, HorizontalLayout.place(5));
            
            // In mode 5 the optional mt button goes at the end of the third row, not the second.
            if (mt != null ) {
                jbTemp = mt.createButton(false, true, false);
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);
                jCp.add(jbTemp, HorizontalLayout.place(5));
            }
            
            //First buttons panel
            hp2 = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            hp2.add(mp);

            //Second buttons panel
            buttonPanelWC = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelWC.add(jBp);

            //Third buttons panel
            JPanel buttonPanelContours = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelContours.add(jCp);
            
            //main panel combining all three buttons panels
            JPanel mainButtonsPanel = OrbitComponents.createPanel(new BorderLayout());
            // Mode 5 uses all three BorderLayout regions: the first row in NORTH, the second in
            // CENTER and the curves in SOUTH.
            mainButtonsPanel.add(hp2, BorderLayout.NORTH);
            mainButtonsPanel.add(buttonPanelWC, BorderLayout.CENTER);
            mainButtonsPanel.add(buttonPanelContours, BorderLayout.SOUTH);
            return mainButtonsPanel;
        } else if (j == 6){
            // Mode 6 has two rows: mp for area tools and jBp for circle tools.
            mp = OrbitComponents.createPanel(new HorizontalLayout());
            jBp = OrbitComponents.createPanel(new HorizontalLayout());

            jbTemp = MeasureComponents.getMeasureButton(areaFreeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureAreaFree.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(area3PointsFreeAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea3PointsFree.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(area2PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea2PointsVertical.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(area3PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea3PointsVertical.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(area3PointsHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureArea3PointsHorizontal.getTitle());
            mp.add(jbTemp, HorizontalLayout.place(5));
            
            // The circle row starts with the free-plane circle at place(0).
            jbTemp = MeasureComponents.getMeasureButton(circle3PointsFreePlaneAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsFreePlane.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(circle2PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle2PointsVertical.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(circle3PointsVerticalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsVertical.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(circle2PointsHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle2PointsHorizontal.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(circle3PointsHorizontalAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureCircle3PointsHorizontal.getTitle());
            jBp.add(jbTemp, HorizontalLayout.place(5));
            
            //Add the toolpanel when exists
            if (mt != null ) {
                // In mode 6 the optional mt button is appended to the circle row.
                jbTemp = mt.createButton(false, true, false);
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);

                jBp.add(jbTemp, HorizontalLayout.place(5));
            }
            
            //First buttons panel
            hp2 = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            hp2.add(mp);

            //Second buttons panel
            buttonPanelWC = OrbitComponents.createPanel(new FlowLayout(
                    FlowLayout.CENTER, 0, 0));
            buttonPanelWC.add(jBp);

            //main panel combining both buttons panel
            JPanel mainButtonsPanel = OrbitComponents.createPanel(new BorderLayout());
            // As in mode 1, only NORTH and CENTER are used, so there is no third row.
            mainButtonsPanel.add(hp2, BorderLayout.NORTH);
            mainButtonsPanel.add(buttonPanelWC, BorderLayout.CENTER);            
            return mainButtonsPanel;
        
        } else if (j == 7) {
            // Mode 7 builds a single HorizontalLayout row of box tools. It is returned without the
            // FlowLayout and BorderLayout wrappers the other modes use, so it is not centred
            // inside a wider parent by this method.
            JPanel bp = OrbitComponents.createPanel(new HorizontalLayout());
            jbTemp = MeasureComponents.getMeasureButton(box4PointsTool, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox4Points.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(0));

            jbTemp = MeasureComponents.getMeasureButton(box3PointsZRangeTool, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox3PointsZRange.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(box3PointsTool, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox3Points.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(boxAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(boxWithGroundAction, al, kbdManager);
            jbTemp.setToolTipText(MeasureBoxWithGround.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));

            jbTemp = MeasureComponents.getMeasureButton(box2PointsTool, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox2Points.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(box1PointTool, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox1Point.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));
            
            jbTemp = MeasureComponents.getMeasureButton(box1PointZRangeTool, al, kbdManager);
            jbTemp.setToolTipText(MeasureBox1PointZRange.getTitle());
            bp.add(jbTemp, HorizontalLayout.place(5));    
            
            // The optional mt button is appended after the last box tool.
            if (mt != null ) {
                jbTemp = mt.createButton(false, true, false);
                OrbitLookAndFeel.setSizeAndMargin(jbTemp);
                bp.add(jbTemp, HorizontalLayout.place(5));
               
            }
            // The bare row panel is returned directly as the result for mode 7.
            return bp;
        } else {
            // Unknown modes get a new empty HorizontalLayout panel instead of null, so callers can
            // add the result without a null check.
            return OrbitComponents.createPanel(new HorizontalLayout());
        }
    }

}
