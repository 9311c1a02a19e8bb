/*
 * Builds and drives a Swing tab that shows a trajectory graph in a GraphViewport, with a
 * horizontal scrollbar, axis strips, value labels and next/previous buttons for GCPs and hit
 * points. It turns mouse, wheel, button, scrollbar and resize events into graph repaints, map
 * re-centering and segment edits on the ControlCenterAdjustment. Zoom is held as zoomFactor: the
 * content width is the viewport width divided by that factor, and the scrollbar value is the left
 * edge of the visible window within that content. Selections are built from mouse state kept
 * across events: pressedPoint and currentPoint from two presses, selectionArea from hovering over
 * an edge or the middle of the path, and the autoCalculateTime mode, which turns a click into a
 * new timestamp instead. Each new path goes through createSegment, which discards adjusted data,
 * builds a path from the trajectory lines between two x positions and then resets that mouse
 * state.
 */
package com.torvibex.app.ext.trajectory.tab;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.tab.models.GCP;
import com.torvibex.app.ext.trajectory.tab.models.HitPoint;
import com.torvibex.app.ext.trajectory.tab.models.Stretches;
import com.torvibex.app.ext.trajectory.tab.models.TrajectoryOriginal;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * One instance listens to its own buttons, checkbox, scrollbar, tab panel and graph viewport.
 * actionPerformed tells its sources apart by identity, while the other handlers serve a single
 * source each.
 */
public final class GraphTab implements ActionListener, AdjustmentListener, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Preferred height in pixels given to the horizontal scrollbar in the constructor.
     */
    private static int scrollBarHeight = 12;
    private ControlCenterAdjustment controlCenter;
    private JPanel tabPanel;
    private boolean hasProject;
    private JLabel projectNameLabel;
    private JLabel gpsErrorLabel;
    private JLabel maxLabel, minLabel;
    private JLabel maxValueLabel;
    private JLabel minValueLabel;
    private JLabel timeLabel;
    private JLabel timeValueLabel;
    private JLabel distanceMaxLabel;
    private JLabel distanceMinLabel;
    private JLabel distanceLabel;
    private JLabel gcpLabel;
    private JCheckBox hitPointsCheckBox;
    private JButton previousHitPointButton, nextHitPointButton;
    /**
     * Cursor into the hit-point list used by the next/previous buttons. It wraps at both ends and
     * nothing in this class resets it when the list changes.
     */
    private int hitPointIndex;
    private JButton previousGcpButton, nextGcpButton;
    /**
     * Cursor into the GCP list, kept apart from the hit-point cursor and wrapped in the same way.
     */
    private int gcpIndex;

    private GraphViewport graphViewport;
    private JScrollBar scrollBar;
    private Cursor defaultCursor;
    /**
     * Ratio of viewport width to content width: 1 shows the whole graph in the viewport, and
     * smaller values stretch it. The wheel keeps it between 0.01 and 1 and refreshView sets it
     * back to 1. The constructor's setTab(true) reaches refreshView before updateScrollBar first
     * divides by it.
     */
    private double zoomFactor;
    /**
     * Full content width in pixels, computed by updateScrollBar as viewport width divided by
     * zoomFactor. It is the scrollbar maximum, and focusGraph uses it to turn a time into an x
     * position.
     */
    private int preferredSizeWidth;

    private JPanel graphPanel;
    private HorizontalPanel horizontalPanel;
    private VerticalPanel verticalPanel;

    /**
     * First press of a two-press selection. It stays set until a segment is created, a mode
     * switches, the wheel turns, or mouseMoved runs while select-part is off.
     */
    private Point pressedPoint;
    /**
     * Second press of that selection. mouseReleased builds the segment from pressedPoint and this
     * point, not from where the button is released.
     */
    private Point currentPoint;
    /**
     * Last pointer position from a move or drag. mouseExited leaves it set, so getMovedX still
     * reports the last position inside the graph.
     */
    private Point movedPoint;
    /**
     * Set only by dragging; moves, exits, releases, wheel turns and selection resets all clear it.
     */
    private Point draggedPoint;
    /**
     * Holds TRAJECTORY_PATH_LEFT, TRAJECTORY_PATH_MIDDLE or TRAJECTORY_PATH_RIGHT while the
     * pointer hovers over that part of the selected path in select-part mode. Dragging does not
     * clear it, so mouseReleased still knows which edge or middle the drag began on.
     */
    private String selectionArea;

    private JPanel scrollPanel;
    private JPanel viewportPanel;
    private JPanel valuesPanel;

    /**
     * When true, a click computes and saves a new timestamp, and presses and releases are ignored
     * so no selection can start.
     */
    private boolean autoCalculateTime;
    private Cursor autoCalculateCursor;

    /**
     * Set up the tab from the ControlCenter
     * @param controlCenter ControlCenter
     */
    public GraphTab(ControlCenterAdjustment controlCenter) {

        Message.print("GraphTab", "Create tab 'Trajectory Graph'");

        this.controlCenter = controlCenter;

        // The select function's active cursor becomes the graph's default. The handlers restore it
        // whenever no time mode and no path edge is active.
        defaultCursor = this.controlCenter.getDesktop().getStandardFunctionGroup().getSelectFunction().getActiveCursor();
        autoCalculateCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);

        // Mouse, motion and wheel events of the viewport all come to this tab, and each handler
        // that does anything first returns when hasProject is false.
        graphViewport = new GraphViewport(this);
        graphViewport.addMouseMotionListener(this);
        graphViewport.addMouseListener(this);
        graphViewport.addMouseWheelListener(this);
        scrollBar = OrbitComponents.createScrollBar(JScrollBar.HORIZONTAL);
        Components.setPreferredHeight(scrollBar, scrollBarHeight);
        // The value is set to 0 before the listener is added, so this first setValue reaches no
        // handler of this class.
        scrollBar.setValue(0);
        scrollBar.addAdjustmentListener(this);
        horizontalPanel = new HorizontalPanel(this);
        Components.setPreferredHeight(horizontalPanel, 2);
        verticalPanel = new VerticalPanel(this);
        Components.setPreferredWidth(verticalPanel, 10);

        // The 2 px horizontal strip sits above the scrollbar, and the 10 px vertical strip sits
        // left of the graph. The graph panel stacks these two areas.
        scrollPanel = OrbitComponents.createPanel(new BorderLayout());
        scrollPanel.add(horizontalPanel, BorderLayout.NORTH);
        scrollPanel.add(scrollBar, BorderLayout.CENTER);

        viewportPanel = OrbitComponents.createPanel(new BorderLayout());
        viewportPanel.add(verticalPanel, BorderLayout.WEST);
        viewportPanel.add(graphViewport, BorderLayout.CENTER);

        graphPanel = OrbitComponents.createPanel(new BorderLayout());
        graphPanel.add(viewportPanel, BorderLayout.CENTER);
        graphPanel.add(scrollPanel, BorderLayout.SOUTH);

        this.projectNameLabel = OrbitComponents.createLabel("");
        this.gpsErrorLabel = OrbitComponents.createLabel("");
        this.gpsErrorLabel.setBorder(new EmptyBorder(0, 0, 0, 2));
        this.minLabel = OrbitComponents.createLabel("");
        this.maxLabel = OrbitComponents.createLabel("");
        this.timeLabel = OrbitComponents.createLabel("");
        this.minValueLabel = OrbitComponents.createLabel("");
        this.maxValueLabel = OrbitComponents.createLabel("");
        this.timeValueLabel = OrbitComponents.createLabel("");
        this.distanceMaxLabel = OrbitComponents.createLabel("");
        this.distanceMinLabel = OrbitComponents.createLabel("");
        this.distanceLabel = OrbitComponents.createLabel("");

        // Both next/previous pairs use the same two language keys, so the hit-point and GCP
        // buttons show the same captions.
        String title = Settings.getLanguage("trajectory.tab.graph.button.previous", "<");
        previousHitPointButton = OrbitComponents.createButton(title);
        previousHitPointButton.addActionListener(this);
        Components.setPreferredHeight(previousHitPointButton, 18);

        String title2 = Settings.getLanguage("trajectory.tab.graph.button.next", ">");
        nextHitPointButton = OrbitComponents.createButton(title2);
        nextHitPointButton.addActionListener(this);
        Components.setPreferredHeight(nextHitPointButton, 18);

        String title3 = Settings.getLanguage("trajectory.tab.graph.button.previous", "<");
        previousGcpButton = OrbitComponents.createButton(title3);
        previousGcpButton.addActionListener(this);
        Components.setPreferredHeight(previousGcpButton, 18);

        String title4 = Settings.getLanguage("trajectory.tab.graph.button.next", ">");
        nextGcpButton = OrbitComponents.createButton(title4);
        nextGcpButton.addActionListener(this);
        Components.setPreferredHeight(nextGcpButton, 18);

        String titleGcp = Settings.getLanguage("trajectory.tab.graph.label.gcp", "GCP's");
        this.gcpLabel = OrbitComponents.createLabel(titleGcp);
        String titleHitPoints = Settings.getLanguage("trajectory.tab.graph.checkbox.hit.points", "Hit points");
        hitPointsCheckBox = OrbitComponents.createCheckBox(titleHitPoints);
        // Checkbox changes come back through actionPerformed, which enables the hit-point buttons
        // to match and redraws.
        hitPointsCheckBox.addActionListener(this);

        JPanel maxPanel = OrbitComponents.createPanel(new VerticalLayout());
        maxPanel.add(maxLabel, VerticalLayout.place(0));
        maxPanel.add(maxValueLabel, VerticalLayout.place(0));
        maxPanel.setBorder(new EmptyBorder(0, 25, 0, 0));

        JPanel minPanel = OrbitComponents.createPanel(new VerticalLayout());
        minPanel.add(minLabel, VerticalLayout.place(0));
        minPanel.add(minValueLabel, VerticalLayout.place(0));
        minPanel.setBorder(new EmptyBorder(0, 25, 10, 0));

        JPanel timePanel = OrbitComponents.createPanel(new HorizontalLayout());
        timePanel.add(timeLabel, HorizontalLayout.place(0));
        timePanel.add(timeValueLabel, HorizontalLayout.place(2));

        JPanel projectNamePanel = OrbitComponents.createPanel(new HorizontalLayout());
        projectNamePanel.add(projectNameLabel, HorizontalLayout.place(0));

        JPanel headerPanel = OrbitComponents.createPanel(new BorderLayout());
        headerPanel.add(projectNamePanel, BorderLayout.EAST);
        headerPanel.setBorder(new EmptyBorder(9, 0, 5, 0));

        JPanel hitPointButtonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        hitPointButtonsPanel.add(previousHitPointButton, HorizontalLayout.place(0));
        hitPointButtonsPanel.add(nextHitPointButton, HorizontalLayout.place(2));

        JPanel gcpButtonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        gcpButtonsPanel.add(previousGcpButton, HorizontalLayout.place(0));
        gcpButtonsPanel.add(nextGcpButton, HorizontalLayout.place(2));

        // Panel on the right side
        JPanel sidePanel = OrbitComponents.createPanel(new VerticalLayout());
        // The right column holds the GCP label and buttons, then the hit-point checkbox and
        // buttons. The place values set the gaps between them.
        sidePanel.add(gcpLabel, VerticalLayout.place(10));
        sidePanel.add(gcpButtonsPanel, VerticalLayout.place(0));
        sidePanel.add(hitPointsCheckBox, VerticalLayout.place(10));
        sidePanel.add(hitPointButtonsPanel, VerticalLayout.place(0));
        sidePanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        JPanel bottomPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        bottomPanel.add(timePanel);

        // Panel on the left side
        JPanel gpsPanel = OrbitComponents.createPanel(new BorderLayout());
        gpsPanel.add(gpsErrorLabel, BorderLayout.CENTER);
        gpsPanel.add(maxPanel, BorderLayout.NORTH);
        gpsPanel.add(minPanel, BorderLayout.SOUTH);

        // The distance labels stand right of the graph: the maximum distance on top, the unit
        // label in the middle and zero at the bottom.
        valuesPanel = OrbitComponents.createPanel(new BorderLayout());
        valuesPanel.add(distanceMaxLabel, BorderLayout.NORTH);
        valuesPanel.add(distanceLabel, BorderLayout.CENTER);
        valuesPanel.add(distanceMinLabel, BorderLayout.SOUTH);
        valuesPanel.setBorder(new EmptyBorder(0, 2, 10, 0));

        // Panel with contents of the tab
        JPanel contentPanel = OrbitComponents.createPanel(new BorderLayout());
        contentPanel.add(valuesPanel, BorderLayout.EAST);
        contentPanel.add(graphPanel, BorderLayout.CENTER);
        contentPanel.add(bottomPanel, BorderLayout.SOUTH);
        contentPanel.add(gpsPanel, BorderLayout.WEST);

        JPanel mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(sidePanel, BorderLayout.EAST);
        mainPanel.add(contentPanel, BorderLayout.CENTER);

        tabPanel = OrbitComponents.createPanel(new BorderLayout());
        tabPanel.add(headerPanel, BorderLayout.NORTH);
        tabPanel.add(mainPanel, BorderLayout.CENTER);

        // Resizing the tab triggers componentResized, which recomputes the scrollbar range from
        // the new viewport width.
        tabPanel.addComponentListener(this);

        // Fills the labels from the current project and runs refreshView, which sets zoomFactor to
        // 1 for the first time before the graph is processed.
        setTab(true);
    }

    /**
     * Get the GraphViewport of the graph
     * @return GraphViewport
     */
    public final GraphViewport getGraphViewport() {
        return graphViewport;
    }

    /**
     * Update the scrollbar
     */
    private void updateScrollBar() {
        
        // Content width is viewport width divided by the zoom factor. For example, an 800 px
        // viewport at zoom 0.5 gives 1600, so the scrollbar runs from 0 to 1600 with an 800 px
        // window, and its value can reach 800.
        int sizeWidth = graphViewport.getWidth();
        preferredSizeWidth = (int) (sizeWidth * (1.0 / zoomFactor));

        scrollBar.setMinimum(0);
        scrollBar.setMaximum(preferredSizeWidth);
        scrollBar.setVisibleAmount(sizeWidth);
    }

    /**
     * Get the width of the GraphViewport
     * @return integer
     */
    public final int getSizeWidth() {
        return graphViewport.getWidth();
    }

    /**
     * Get the preferred size of the width of the GraphViewport
     * @return integer
     */
    public final int getPreferredSizeWidth() {
        return preferredSizeWidth;
    }

    /**
     * Get the value of the scrollbar
     * @return double
     */
    public final double getValueScrollbar() {
        // The left edge of the visible window in content pixels. showTrajectoryAt and mouseClicked
        // pass it to getPercent together with a viewport x.
        return scrollBar.getValue();
    }

    /**
     * Get the extent of the scrollbar
     * @return integer
     */
    public final int getVisibleAmountScrollbar() {
        return scrollBar.getVisibleAmount();
    }

    /**
     * Return whether the hit points checkbox is selected
     * @return  boolean
     */
    public final boolean isHitPointsSelected() {
        return hitPointsCheckBox.isSelected();
    }

    /**
     * Get the main component of the tab
     * @return JComponent
     */
    public final JComponent getComponent() {
        return tabPanel;
    }

    /**
     * Get the control center for the adjustment process
     * @return ControlCenterAdjustment
     */
    public final ControlCenterAdjustment getControlCenterAdjustment() {
        return controlCenter;
    }
    
    /**
     * Get the zoom factor of the graph-viewport
     * @return double
     */
    public final double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Get the left, middle or right selection of the trajectory path
     * @return String
     */
    public final String isLeftMiddleRightSelection() {
        // Returns one of the TRAJECTORY_PATH_* strings set in mouseMoved, or null when no edge or
        // middle is hovered.
        return selectionArea;
    }

    /**
     * Get the x-position of the moved point
     * @return String
     */
    public final String getMovedX() {
        // Returns the x as decimal text, so a pointer at x=42 gives "42". Null means no position
        // is stored.
        if(movedPoint == null) {
            return null;
        } else {
            return "" + movedPoint.x;
        }
    }

    /**
     * Get the x-position of the dragged point
     * @return String
     */
    public final String getDraggedX() {
        // Null unless a drag is in progress, because moves, exits and releases clear draggedPoint.
        if(draggedPoint == null) {
            return null;
        } else {
            return "" + draggedPoint.x;
        }
    }

    /**
     * Get the x-position of the pressed point
     * @return String
     */
    public final String getPressedX() {
        // Null until a first press is recorded, and null again after a segment is created or the
        // state is reset.
        if(pressedPoint == null) {
            return null;
        } else {
            return "" + pressedPoint.x;
        }
    }

    /**
     * Boolean for calculating a new time by a click on the graph
     * @param activateSegmentTab    boolean 
     */
    public final void setAutoCalculateTime(boolean activateSegmentTab) {
        // Set boolean
        if(autoCalculateTime) {
            // When the mode is already on, any call turns it off, so repeated calls toggle it.
            // Only when it is off does the argument decide; false leaves it off.
            autoCalculateTime = false;
        } else {
            autoCalculateTime = activateSegmentTab;
        }
        // Not select part
        if(controlCenter.isSelectPartSelected()) {
            // Select-part mode is left on every call, whether time mode was just switched on or
            // off, so the two modes never start out active together here.
            controlCenter.doClickSelectPart();
        }
        // Clear all current information
        pressedPoint = null;
        // Dropping the pending points stops a half-made two-press selection from completing after
        // the mode changes.
        currentPoint = null;
        draggedPoint = null;
        selectionArea = null;
    }

    /**
     * Update the tab
     */
    public final void setTab(boolean refreshViewFirst) {

        // getMoMaRun supplies the project. Null switches the tab into a blank, disabled state with
        // the scrollbar hidden.
        Project project = controlCenter.getMoMaRun();

        if (project == null) {
            hasProject = false;
            gpsErrorLabel.setText("");
            maxLabel.setText("");
            minLabel.setText("");
            timeLabel.setText("");
            projectNameLabel.setText("");
            maxValueLabel.setText("");
            minValueLabel.setText("");
            timeValueLabel.setText("");
            // The checkbox is unchecked in both branches, so every setTab call starts with hit
            // points hidden.
            hitPointsCheckBox.setSelected(false);
            distanceMaxLabel.setText("");
            distanceMinLabel.setText("");
            distanceLabel.setText("");
            scrollBar.setVisible(false);
        } else {
            hasProject = true;
            gpsErrorLabel.setText(Settings.getLanguage("trajectory.tab.graph.label.gps.error", "GPS Error"));
            maxLabel.setText(Settings.getLanguage("trajectory.tab.graph.label.max", "Max"));
            minLabel.setText(Settings.getLanguage("trajectory.tab.graph.label.min", "Min"));
            timeLabel.setText(Settings.getLanguage("trajectory.tab.graph.label.time", "Time"));
            projectNameLabel.setText(project.getName());
            hitPointsCheckBox.setSelected(false);
            scrollBar.setVisible(true);
            // The value, time and distance labels stay blank until real RenderParameters are
            // passed to setAxisLabels.
            setAxisLabels(null, 0, 0);
        }

        if(!hasProject) {
            projectNameLabel.setEnabled(false);
            gpsErrorLabel.setEnabled(false);
            maxLabel.setEnabled(false);
            minLabel.setEnabled(false);
            timeLabel.setEnabled(false);
            maxValueLabel.setEnabled(false);
            minValueLabel.setEnabled(false);
            timeValueLabel.setEnabled(false);
            gcpLabel.setEnabled(false);
            hitPointsCheckBox.setEnabled(false);
            previousHitPointButton.setEnabled(false);
            nextHitPointButton.setEnabled(false);
            previousGcpButton.setEnabled(false);
            nextGcpButton.setEnabled(false);
        } else {
            controlCenter.getTrajectoryDataType();
            projectNameLabel.setEnabled(true);
            gpsErrorLabel.setEnabled(true);
            maxLabel.setEnabled(true);
            minLabel.setEnabled(true);
            timeLabel.setEnabled(true);
            maxValueLabel.setEnabled(true);
            minValueLabel.setEnabled(true);
            timeValueLabel.setEnabled(true);
            gcpLabel.setEnabled(true);
            hitPointsCheckBox.setEnabled(true);
            // The hit-point buttons follow the checkbox, which was just unchecked, so they end up
            // disabled. The GCP buttons are always enabled while a project exists.
            updateHitPointButtons();
            enableGcpButtons();
        }

        // True resets zoom to 1 and scroll to 0 before redrawing. False keeps the current zoom and
        // scroll, recomputes only the scrollbar range and redraws.
        if(refreshViewFirst) {
            refreshView();
        } else {
            refreshGraph();
        }
    }

    /**
     * Refresh the current view
     */
    public final void refreshView() {

        // Zoom 1 makes the content exactly as wide as the viewport, so scroll value 0 shows the
        // whole graph.
        zoomFactor = 1;
        scrollBar.setValue(0);

        refreshGraph();
    }

    /**
     * Set the axis-labels
     * @param params		RenderParameters
     * @param timeStart		double
     * @param distance		double (in m)
     */
    public final void setAxisLabels(LayerTrajectory.RenderParameters params, double timeStart, double distance) {

        // Null params blank all value, time and distance labels. The text labels such as Max and
        // Min are left as they are.
        if(params != null) {

            // The display minimum and maximum are shown with three decimals. The start time is
            // formatted by TrajectoryExtension and shown in brackets after the Time label.
            double min = params.getDisplayValueMin();
            minValueLabel.setText(Numbers.doubleToString(min, 3));
            double max = params.getDisplayValueMax();
            maxValueLabel.setText(Numbers.doubleToString(max, 3));

            String timeValueString = TrajectoryExtension.formatTime(timeStart);
            timeValueLabel.setText(" (" + timeValueString + ")");

            // With zero distance the axis shows only "0.0" at the bottom. Otherwise the top shows
            // the distance with two decimals and the bottom shows "0.00".
            if(distance == 0) {
                distanceMaxLabel.setText("");
                distanceMinLabel.setText("0.0");
                distanceLabel.setText("D (m)");
            } else {
                distanceMaxLabel.setText(Numbers.doubleToString(distance, 2));
                distanceMinLabel.setText("0.00");
                distanceLabel.setText("D (m)");
            }

        } else {
            minValueLabel.setText("");
            maxValueLabel.setText("");
            timeValueLabel.setText("");
            distanceMaxLabel.setText("");
            distanceMinLabel.setText("");
            distanceLabel.setText("");
        }
    }

    /**
     * Update the buttons of the hit points
     */
    private void updateHitPointButtons() {
        // Both buttons are enabled exactly when the checkbox is selected.
        previousHitPointButton.setEnabled(hitPointsCheckBox.isSelected());
        nextHitPointButton.setEnabled(hitPointsCheckBox.isSelected());
    }

    /**
     * Enable buttons of the GCP's
     */
    private void enableGcpButtons() {
        previousGcpButton.setEnabled(true);
        nextGcpButton.setEnabled(true);
    }

    /**
     * Process the graph and recalculate the values
     */
    public final void processViewport() {

        // Unlike processGraph, this also asks the control center to recompute adjustments. The
        // adjustment mode, cap modes and interpolation method come from the current data type, and
        // the layout then runs through validate instead of revalidate.
        graphViewport.processGraph();

        TrajectoryDataType dataType = controlCenter.getTrajectoryDataType();

        String adjustMode = ControlCenterAdjustment.getAdjustmentMode(dataType);
        Integer[] capMode = ControlCenterAdjustment.getCapModes(dataType);
        String method = ControlCenterAdjustment.getInterpolationMethod(dataType);
        controlCenter.getAdjustments(adjustMode, capMode, method);

        repaintGraph(false);
    }

    /**
     * Process the graph
     */
    public final void processGraph() {
        // Reprocesses the graph with the current zoom and scroll, then queues a layout through
        // revalidate.
        graphViewport.processGraph();
        repaintGraph(true);
    }
    
    /**
     * Return if the graph is showing
     * @return  boolean
     */
    public final boolean isShowing() {
        return graphViewport.isShowing();
    }
    
    /**
     * Update and repaint the graph
     */
    public final void repaintGraph(boolean revalidate) {
        // revalidate marks the viewport invalid and lets Swing lay it out later on the event
        // thread, while validate lays out at once if it is invalid. Both are followed by a repaint
        // request.
        if(revalidate) {
            graphViewport.revalidate();
        } else {
            graphViewport.validate();
        }
        graphViewport.repaint();
    }
    
    /**
     * Calculate the list of control-points
     * @param trajectoryLines	ArrayList<TrajectoryLine>
     */
    public final void calculateListControlPointTrajectory(ArrayList<TrajectoryLine> trajectoryLines) {
        // Delegates to the viewport, which receives the trajectory lines passed in.
        graphViewport.calculateListControlPointTrajectory(trajectoryLines);
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {

        /*
         * Next hit point
         */
        if (actionEvent.getSource() == nextHitPointButton) {

            // A negative size ends here. Otherwise the index moves up and wraps to 0 past the end;
            // with 3 hit points, index 2 goes to 0.
            int size = graphViewport.sizeHitPoints();

            if (size < 0) {
                return;
            }

            hitPointIndex = hitPointIndex + 1;
            if (hitPointIndex > size - 1) {
                hitPointIndex = 0;
            }

            // A null hit point stops before scrolling, but the index has already moved.
            HitPoint hitPoint = graphViewport.getHitPoint(hitPointIndex);

            if (hitPoint == null) {
                return;
            }

            // Scroll to position
            int x = hitPoint.getX();
            // Centers the hit point's x in the visible window, then re-centers the map on its
            // trajectory line without zooming to the whole trajectory.
            scrollToX(x);

            // Show the trajectory at the 2DMap or 3DMap
            TrajectoryLine trajectoryLine = hitPoint.getTrajectoryLine();

            if (trajectoryLine != null) {
                showTrajectoryLine(trajectoryLine, false);
            }
        }

        /*
         * Previous hit point
         */
        if (actionEvent.getSource() == previousHitPointButton) {

            int size = graphViewport.sizeHitPoints();

            if (size < 0) {
                return;
            }

            // Index 0 wraps to the last entry, so with 3 hit points it goes to 2.
            hitPointIndex = hitPointIndex - 1;
            if (hitPointIndex < 0) {
                hitPointIndex = size - 1;
            }

            HitPoint hitPoint = graphViewport.getHitPoint(hitPointIndex);

            if (hitPoint == null) {
                return;
            }

            // Scroll to position
            int x = hitPoint.getX();
            scrollToX(x);

            // Show the trajectory at the 2DMap or 3DMap
            TrajectoryLine trajectoryLine = hitPoint.getTrajectoryLine();

            if (trajectoryLine != null) {
                showTrajectoryLine(trajectoryLine, false);
            }
        }

        /*
         * Next GCP
         */
        if (actionEvent.getSource() == nextGcpButton) {

            // Same wrap-around as the hit points, using the separate gcpIndex.
            int size = graphViewport.sizeGCPs();

            if (size < 0) {
                return;
            }

            gcpIndex = gcpIndex + 1;
            if (gcpIndex > size - 1) {
                gcpIndex = 0;
            }

            GCP gcp = graphViewport.getGCP(gcpIndex);

            if (gcp == null) {
                return;
            }

            // Scroll to position
            int x = gcp.getX();
            // After centering the GCP in the graph, the control point is shown on the map with the
            // same flags a single click in the graph uses.
            scrollToX(x);

            // Show the ControlPoint at the 2DMap or 3DMap
            controlCenter.getTrajectoryExtension().showControlPoint(gcp.getControlPoint(), false, true);
        }

        /*
         * Previous GCP
         */
        if (actionEvent.getSource() == previousGcpButton) {

            int size = graphViewport.sizeGCPs();

            if (size < 0) {
                return;
            }

            // Index 0 wraps to size - 1, so with 4 GCPs it goes to 3.
            gcpIndex = gcpIndex - 1;
            if (gcpIndex < 0) {
                gcpIndex = size - 1;
            }

            GCP gcp = graphViewport.getGCP(gcpIndex);

            if (gcp == null) {
                return;
            }

            // Scroll to position
            int x = gcp.getX();
            scrollToX(x);

            // Show the ControlPoint at the 2DMap or 3DMap
            controlCenter.getTrajectoryExtension().showControlPoint(gcp.getControlPoint(), false, true);
        }

        /*
         * Hit points checkbox
         */
        if (actionEvent.getSource() == hitPointsCheckBox) {
            // Toggling hit points enables or disables their buttons and redraws both the graph and
            // the map canvas.
            updateHitPointButtons();
            repaintGraph(false);
            controlCenter.repaintMapcanvas();
        }

        if (actionEvent.getActionCommand() != null) {
            if (actionEvent.getActionCommand().equals("zoom")) {
                // Nothing to do with this event
            }
        }
    }

    /**
     * Center a specified GCP on the graph
     * @param hashCode  String
     */
    public final void centerGCPLine(String hashCode) {

        // The GCP is looked up by its string id. A null id or an unknown GCP leaves the scroll
        // position unchanged.
        if(hashCode == null) {
            return;
        }

        GCP gcp = graphViewport.getGCPWithId(hashCode);

        if(gcp == null) {
            return;
        }

        Message.print("GraphTab", "Center GCP vertical line");

        int x = gcp.getX();
        scrollToX(x);

    }

    /**
     * Set the focus the graph in the value-scrollbar with the specified time
     * @param firstTime double
     */
    public final void focusGraph(double firstTime) {
        
        // The control center turns the time into a position along the run.
        // GraphViewport.getXPosition scales that position to the current content width, and the
        // resulting x is centered.
        double position = controlCenter.getTimePosition(firstTime);
        double time = controlCenter.getTime();
        int preferredWidth = getPreferredSizeWidth();
        
        int x = GraphViewport.getXPosition(position, time, preferredWidth);
        
        scrollToX(x);
    }

    @Override
    public final void mouseDragged(MouseEvent mouseEvent) {

        // Dragging shows trajectory data under the pointer just as moving does.
        if(!hasProject) {
            return;
        }

        showTrajectoryAt(mouseEvent.getPoint());

        // Both points take the drag position, so getMovedX and getDraggedX agree. selectionArea is
        // left unchanged, and mouseReleased still uses the area found at the last move.
        movedPoint = mouseEvent.getPoint();
        draggedPoint = mouseEvent.getPoint();

        repaintGraph(false);

    }

    /**
     * Show additional information about the trajectory at the specified point
     * @param point     Point
     */
    private void showTrajectoryAt(Point point) {
        
        // Set no information about trajectory
        if (point == null) {
            // A null point, or an x with no segment under it, clears the trajectory information in
            // the control center.
            controlCenter.setTrajectoryLine(null, 0);
            return;
        }

        TrajectoryOriginal trajectoryOriginal = graphViewport.getTrajectoryOriginal(point.x);

        if (trajectoryOriginal == null) {
            controlCenter.setTrajectoryLine(null, 0);
            return;
        }

        TrajectoryLine trajectoryLine = trajectoryOriginal.getTrajectoryLine();
        // The fraction along the segment comes from the viewport x together with the scrollbar
        // value. The same screen x therefore maps to different content positions as the graph
        // scrolls.
        double percent = trajectoryOriginal.getPercent(point.x, getValueScrollbar());
        controlCenter.setTrajectoryLine(trajectoryLine, percent);
    }

    @Override
    public final void mouseMoved(MouseEvent mouseEvent) {

        if(!hasProject) {
            return;
        }

        Point point = mouseEvent.getPoint();
        // A plain move ends any drag and forgets the hovered area, which is found again below.
        this.movedPoint = point;
        this.draggedPoint = null;
        this.selectionArea = null;

        // Show additional information about trajectory at the point
        showTrajectoryAt(point);

        // In time mode the crosshair is kept and no edge detection runs.
        if(autoCalculateTime) {
            graphViewport.setCursor(autoCalculateCursor);
            return;
        }

        // Outside select-part mode a pending selection is dropped on every move, so the two
        // presses of a selection only count while that mode stays on.
        if(!controlCenter.isSelectPartSelected()) {
            this.pressedPoint = null;
            this.currentPoint = null;
        } else {
            if(this.pressedPoint == null) {
                // Edges and middle are only searched before the first press, so once a two-press
                // selection has begun, hovering cannot switch into edge editing.
                selectionArea = graphViewport.insideAreaLeftOrMiddleOrRightTrajectoryPath(point);
                if(selectionArea != null) {
                    // The middle gets a move cursor and both edges get a west-resize cursor. The
                    // return keeps that cursor instead of falling through to the default.
                    if(selectionArea.equals("TRAJECTORY_PATH_MIDDLE")) {
                        graphViewport.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                    } else {
                        graphViewport.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
                    }
                    return;
                }
            }
        }
        graphViewport.setCursor(defaultCursor);
    }

    /**
     * Scroll and zoom to the specified trajectory-line on the map
     * @param trajectoryLine    TrajectoryLine
     * @param zoomToTrajectory  boolean
     */
    private void showTrajectoryLine(TrajectoryLine trajectoryLine, boolean zoomToTrajectory) {

        // The 2D branch moves the map origin. The 3D branch moves the viewer position and keeps
        // its height.
        if (!controlCenter.isView3D()) {

            // Center on segment
            ViewDefinition viewDefinition2D = controlCenter.getViewDefinition2D();
            String crs = viewDefinition2D.getCRS();
            // The segment's first view coordinate, in the 2D view's CRS, becomes the map origin.
            Coord3dDouble coord3D = trajectoryLine.getViewCoord1(crs);
            viewDefinition2D.setOrigin(coord3D.getX(), coord3D.getY());

            // Zoom to trajectory
            if (zoomToTrajectory) {
                Project project = controlCenter.getMoMaRun();
                if (project != null) {
                    // Zooming uses the project's simplified trajectory bounds, transformed into
                    // the view CRS. Without a project or bounds, only the centering applies.
                    CRSSpatialBounds trajectory = project.getSimplifiedTrajectoryBounds();
                    if(trajectory != null) {
                        viewDefinition2D.zoomToPath(trajectory.transformTo(crs).getBounds().getPath2D());
                    }
                }
            }
            // Set 2D view definition
            I_ViewportComponent mapViewport = controlCenter.getViewportComponent();
            // The changed view definition is applied to the map viewport, which renders and
            // repaints so the move shows at once.
            mapViewport.getViewport().setViewDefinition(viewDefinition2D);
            mapViewport.render(true);
            mapViewport.getComponent().repaint();

        } else {

            // Get 3DMap view
            Viewer map3DViewer = controlCenter.getMap3DViewer();

            // With no 3D viewer there is nothing to move, and the method returns without
            // centering.
            if (map3DViewer == null) {
                return;
            }

            // Zooming asks for a top view fitted to the simplified trajectory bounds before the
            // centering below.
            if (zoomToTrajectory) {
                Project project = controlCenter.getMoMaRun();
                if (project != null) {
                    CRSSpatialBounds trajectory = project.getSimplifiedTrajectoryBounds();
                    if (trajectory != null) {
                        // Top view in 3DMap
                        ArrayList<CRSSpatialBounds> spatialBounds = new ArrayList<CRSSpatialBounds>();
                        spatialBounds.add(trajectory);
                        NavigationActions.doTop(map3DViewer, spatialBounds);
                    }
                }
            }

            // Center on segment
            ViewDefinition viewDefinition3D = controlCenter.getViewDefinition3D();
            String crs = viewDefinition3D.getCRS();

            // Get bounds of trajectory and center on it
            SpatialBounds spatialBounds = SpatialBounds.fromCoordinates(trajectoryLine.getViewCoord1(crs), trajectoryLine.getViewCoord2(crs));
                        
            // Bounds of both segment end points, so the center used below is the midpoint of the
            // segment in the 3D view's CRS.
            CRSSpatialBounds crsSpatialBounds = new CRSSpatialBounds(crs, spatialBounds);
            
            // get initial z position
            double prevZ = map3DViewer.getViewPosition().getZ();

            // The height is read after the optional top view, so that height is kept and only the
            // horizontal position moves to the segment center. The last three arguments are fixed
            // values.
            map3DViewer.setViewPosition(crs,
                    new OPoint3D(crsSpatialBounds.getBounds().getCenterX(),
                            crsSpatialBounds.getBounds().getCenterY(),
                            prevZ, false),
                    0, -90, 90);
        }
    }

    @Override
    public final void mouseClicked(MouseEvent mouseEvent) {

        if (!hasProject) {
            return;
        }

        // Only the x matters for time, GCP and centering lookups. The full point is used only to
        // find stretches.
        int x = mouseEvent.getPoint().x;

        // Calculate new time
        if (autoCalculateTime) {
            // The new time interpolates linearly between the segment's start and end GPS times. A
            // click with no segment under it only logs a message.
            TrajectoryOriginal trajectoryOriginal = graphViewport.getTrajectoryOriginal(x);
            if (trajectoryOriginal != null) {
                Message.print("GraphTab", "Calculate new timestamp : ");
                double percent = trajectoryOriginal.getPercent(x, getValueScrollbar());
                Message.print("GraphTab", "- Percent = " + percent);
                TrajectoryLine trajectoryLine = trajectoryOriginal.getTrajectoryLine();
                double timeStart = trajectoryLine.getGPSTime1();
                double timeEnd = trajectoryLine.getGPSTime2();
                // With a start time of 100, an end time of 110 and a percent of 0.25, the new time
                // is 100 + 10 * 0.25 = 102.5.
                double newTime = timeStart + ((timeEnd - timeStart) * percent);
                Message.print("GraphTab", "- New timestamp = " + newTime);
                // The click is used up here, so time mode never also opens segments, selects GCPs
                // or centers the map.
                controlCenter.saveTimestampAutoCalculate(newTime);
            } else {
                Message.print("GraphTab", "No trajectory segment found!");
            }
            return;
        }

        // A single click will open other trajectory data type in the components
        if(controlCenter.canOpenOtherSegment() && !controlCenter.getCtrlStatus()) {

            // Opening other data only runs while the control center allows it and Ctrl is not
            // held; a Ctrl click goes straight to the GCP and centering checks.
            try {
                // Get the selected stretches
                Stretches selectedStretches = graphViewport.getSelectedStretches(mouseEvent.getPoint());

                /*
                 * Open new adjusted ommta-file
                 */
                if (selectedStretches != null) {
                    // Any click count other than 1 on a stretch switches the 3D viewer to top view
                    // and ends the click.
                    if (mouseEvent.getClickCount() != 1) {

                        // Clicking more than once will change to top view of 3D viewer
                        controlCenter.open3DViewerOnTopView();
                        return;

                    } else {

                        // Check to open new trajectory data type
                        File selectedFile = selectedStretches.getOmmtaFile();

                        // A stretch without a file falls through to the GCP and centering checks.
                        if (selectedFile != null) {

                            // Check adjusted segment already open or not
                            if (controlCenter.sameOmmtaFile(selectedFile)) {
                                // The file already open is not reopened; an info dialog says so
                                // instead.
                                Message.print("GraphTab", "Adjusted segment already open");
                                String title = Settings.getLanguage("trajectory.recent.adjusted.dialog.message", "Adjusted segment already open!");
                                MessageDialog.showInfoDialog(controlCenter.getComponent(), title, ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
                                return;
                            }
                            // After the new file opens, the pending selection state is cleared and
                            // the click goes no further.
                            controlCenter.openTrajectoryDataType(selectedFile);
                            pressedPoint = null;
                            currentPoint = null;
                            draggedPoint = null;
                            selectionArea = null;
                            return;
                        }
                    }
                }

            } catch (Exception ex) {
                // A failure while opening is logged, and the click still goes on to the GCP and
                // centering checks.
                Message.printError("GraphTab", ex, "Error while open segment");
            }

        }

        // Click on the control-point when you are not in select mode
        if (!controlCenter.isSelectPartSelected()) {

            // GCPs are only picked outside select-part mode, so clicks while selecting cannot jump
            // the map to a control point.
            GCP gcp = graphViewport.getSelectedGCP(x);

            if (gcp != null) {

                // Swing reports a double click as a click with count 1 followed by one with count
                // 2. The single-click display runs first, then the display with the first flag set
                // to true.
                if (mouseEvent.getClickCount() == 2) {
                    controlCenter.getTrajectoryExtension().showControlPoint(gcp.getControlPoint(), true, true);
                    return;
                }

                // Counts of 3 or more match neither branch and fall through to centering on the
                // trajectory line.
                if (mouseEvent.getClickCount() == 1) {
                    controlCenter.getTrajectoryExtension().showControlPoint(gcp.getControlPoint(), false, true);
                    return;
                }

            }
        }

        // Click with left mouse button to center on trajectory-line
        if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
            // Only the left button centers the map; other buttons do nothing more here.
            TrajectoryLine trajectoryLine = graphViewport.getTrajectoryLine(x);
            if (trajectoryLine != null) {
                showTrajectoryLine(trajectoryLine, false);
            }
        }

    }

    @Override
    public final void mouseEntered(MouseEvent mouseEvent) {

    }

    @Override
    public final void mouseExited(MouseEvent mouseEvent) {

        // Leaving the graph clears the trajectory information and ends a drag, but keeps
        // movedPoint and any pending presses.
        if(!hasProject) {
            return;
        }

        // Set no information about trajectory
        showTrajectoryAt(null);

        draggedPoint = null;

        repaintGraph(false);
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {

        if (!hasProject) {
            return;
        }

        // Time mode ignores presses, so clicks in that mode never start or finish a selection.
        if(autoCalculateTime) {
            return;
        }

        // Create segment
        if (controlCenter.getCtrlStatus() && controlCenter.isSelectPartSelected()) {

            // Only create a new segment if no selected path
            if(this.pressedPoint == null && this.currentPoint == null) {
                
                // With Ctrl held in select-part mode, a first press builds a segment spanning the
                // neighbours at once, unless the path component already has a selected path.
                ArrayList<?> selectedPath = controlCenter.getPathComponent().getSelectedPath();
                if (selectedPath != null && selectedPath.size() != 0) {
                    Message.print("GraphTab", "Already selected path");
                } else {
                    // Get segment numbers between the selected point
                    String[] segmentNumbers = graphViewport.getSegmentNumbersBetweenPoint(mouseEvent.getPoint());

                    // A null result means no pair of segments surrounds the press; the press is
                    // then recorded below as an ordinary first press.
                    if (segmentNumbers != null) {

                        // Index 1 is the left segment and index 0 the right one, which is the
                        // reverse of the array order.
                        String segmentNumberLeft = segmentNumbers[1];
                        String segmentNumberRight = segmentNumbers[0];

                        Message.print("GraphTab", "We can create new segment between '" + segmentNumberLeft + "' and '" + segmentNumberRight + "'");

                        // The new segment runs from the first x of the left segment to the last x
                        // of the right one. If either lookup fails, the error is logged and the
                        // press is still recorded.
                        Integer x1 = graphViewport.getFirstXOfNewSegment(segmentNumberLeft);
                        Integer x2 = graphViewport.getLastXOfNewSegment(segmentNumberRight);

                        if (x1 != null && x2 != null) {
                            Message.print("GraphTab", "Creating new segment");
                            createSegment(x1, x2);
                            controlCenter.setSegmentInformation();
                            return;
                        } else {
                            Message.printError("GraphTab", "Error while get first and last x-postion of new segment");
                        }

                    } else {
                        Message.print("GraphTab", "No segment numbers for creating new segment");
                    }
                }
                
            } else {
                
                // This branch runs when a press or a second press is already pending.
                Message.print("GraphTab", "Already selecting path");
                
                // Selecting new segment
                if (this.pressedPoint != null) {

                    // The neighbouring segments come from the first press, not from this one, so
                    // the span is anchored where the selection began.
                    String[] segmentNumbers = graphViewport.getSegmentNumbersBetweenPoint(this.pressedPoint);

                    if (segmentNumbers != null) {

                        String segmentNumberLeft = segmentNumbers[1];
                        String segmentNumberRight = segmentNumbers[0];

                        Message.print("GraphTab", "We can create new segment with '" + segmentNumberLeft + "' or '" + segmentNumberRight + "'");

                        int pressedX = this.pressedPoint.x;
                        int releasedX = mouseEvent.getPoint().x;

                        // A second press at the same x creates nothing; the press is recorded
                        // below as currentPoint.
                        if(pressedX == releasedX) {
                            Message.print("GraphTab", "The same x-values");
                        } else {
                            // A second press left of the first spans from the start of the left
                            // segment to the first press. A press to the right spans from the
                            // first press to the end of the right segment. With a first press at
                            // 300 and a second at 250, the span is firstX to 300.
                            if(pressedX > releasedX) {
                                // Left part
                                Integer firstX = graphViewport.getFirstXOfNewSegment(segmentNumberLeft);   
                                if(firstX != null) {
                                    Message.print("GraphTab", "Creating new segment (left)");
                                    createSegment(firstX, pressedX);
                                    controlCenter.setSegmentInformation();
                                    return;
                                } else {
                                    Message.printError("GraphTab", "Error while get first x-postion of new segment");
                                }
                            } else {
                                // Right part
                                Integer lastX = graphViewport.getLastXOfNewSegment(segmentNumberRight);
                                if(lastX != null) {
                                    Message.print("GraphTab", "Creating new segment (right)");
                                    createSegment(pressedX, lastX);
                                    controlCenter.setSegmentInformation();
                                    return;
                                } else {
                                    Message.printError("GraphTab", "Error while get last x-postion of new segment");
                                }
                            }
                        }
                    } else {
                        Message.print("GraphTab", "No segment numbers for creating new segment");
                    }
                } else {
                    Message.print("GraphTab", "No pressed point");
                }
            }
        }

        // Select a part of the segment for use later
        if(pressedPoint == null) {
            // Without Ctrl, or when no segment was created above, the first press starts a
            // selection and each later press replaces its end point.
            pressedPoint = mouseEvent.getPoint();
            currentPoint = null;
        } else {
            currentPoint = mouseEvent.getPoint();
        }
    }
    
    /**
     * Create a segment at the TrajectoryDataType
     * @param firstX    integer
     * @param lastX     integer
     */
    private void createSegment(int firstX, int lastX) {

        // Existing adjusted point-cloud segments and adjusted data are discarded before the new
        // path is built, and the panels are updated to match.
        this.controlCenter.clearAdjustedPointCloudSegments();
        this.controlCenter.getTrajectoryDataType().deleteAdjustedData(controlCenter.getPanoramaViewer(), false);
        controlCenter.setPanelsAfterDeleteAdjustedData();

        // Create segment with information from list of trajectory-lines
        ArrayList<TrajectoryLine> trajectoryLines = this.graphViewport.getTrajectoryLines(firstX, lastX);
        // The trajectory lines between the two x positions define the new path. firstX is expected
        // to be the smaller value, as every caller here orders them.
        Message.print("GraphTab", "Number of trajectory-lines : " + trajectoryLines.size());
        boolean b = controlCenter.getPathComponent().setPathWithTrajectoryLines(trajectoryLines);

        // A false result from setPathWithTrajectoryLines makes the path component rebuild its data
        // set from its saved path lines instead.
        if (!b) {
            controlCenter.getPathComponent().createPathDataSetWithSavedDataSetPathLines();
        }

        // Adjusted point-cloud segments are recreated for the new path, and the select-part
        // control is clicked again.
        controlCenter.createAdjustedPointCloudSegments();
        controlCenter.doClickSelectPart();

        // All selection state is cleared, so the next press starts a fresh selection.
        this.pressedPoint = null;
        this.currentPoint = null;
        this.draggedPoint = null;
        this.selectionArea = null;
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {

        if (!hasProject) {
            return;
        }

        // Time mode ignores releases, just as it ignores presses.
        if(autoCalculateTime) {
            return;
        }

        // On left, middle or right should be modified the selection area
        if(this.selectionArea != null) {

            Message.print("GraphTab", "Left, middle or right selection : " + this.selectionArea);

            // The left edge moves to the release x, kept at least one pixel left of the right
            // edge. With the right edge at 500 and a release at 520, the new span is 499 to 500.
            if(this.selectionArea.equals("TRAJECTORY_PATH_LEFT")) {
                int x = mouseEvent.getPoint().x;
                int x2Path = this.graphViewport.getX2TrajectorPath();
                if(x >= x2Path) {
                    x = x2Path - 1;
                }
                createSegment(x, x2Path);
            } else if(this.selectionArea.equals("TRAJECTORY_PATH_MIDDLE")) {
                // The whole path moves so that it is centered on the release x and keeps its
                // width. A width of 200 released at 300 gives 200 to 400; an odd width of 201 also
                // gives 200 to 400, since w/2 rounds down.
                int x = mouseEvent.getPoint().x;
                int x1Path = this.graphViewport.getX1TrajectorPath();
                int x2Path = this.graphViewport.getX2TrajectorPath();
                int w = x2Path - x1Path;
                int x1 = x - (w/2);
                int x2 = x + (w/2);
                createSegment(x1, x2);
            } else if(this.selectionArea.equals("TRAJECTORY_PATH_RIGHT")) {
                int x = mouseEvent.getPoint().x;
                int x1 = this.graphViewport.getX1TrajectorPath();
                // The right edge moves to the release x, kept at least one pixel right of the left
                // edge. With the left edge at 120 and a release at 100, the new span is 120 to
                // 121.
                if(x <= x1) {
                    x = x1 + 1;
                }
                createSegment(x1, x);
            }

            this.pressedPoint = null;
            this.currentPoint = null;
            this.draggedPoint = null;
            this.selectionArea = null;

            Point p = mouseEvent.getPoint();
            // Trajectory information is refreshed at the release point, because the segment under
            // the pointer may have changed.
            showTrajectoryAt(p);

            this.graphViewport.setCursor(defaultCursor);

            // The control center is cleared and the viewport reprocessed after the new segment
            // exists, so the adjustments are recomputed for it.
            controlCenter.clear();

            processViewport();
            controlCenter.setSegmentInformation();

            return;
        }

        // Select a part of the segment for use later from pressed point and current point
        if(controlCenter.isSelectPartSelected()) {
            // Both presses are needed. The span runs from the smaller x to the larger, and equal x
            // values create nothing while still clearing the presses.
            if(pressedPoint != null && currentPoint != null) {
                int pressedX = pressedPoint.x;
                int releasedX = currentPoint.x;
                if(releasedX > pressedX) {
                    createSegment(pressedX, releasedX);
                } else if(releasedX < pressedX) {
                    createSegment(releasedX, pressedX);
                }
                pressedPoint = null;
                currentPoint = null;
                
                controlCenter.setSegmentInformation();
            }
        }

        // A release always ends a drag and forgets the hovered area, even when no segment was
        // created.
        draggedPoint = null;
        selectionArea = null;

        repaintGraph(false);

        mouseEvent.isPopupTrigger();
    }

    /**
     * Refresh the view and update the viewport
     */
    public final void refresh() {
        // Resets zoom and scroll, then recomputes the adjustments, which setTab on its own does
        // not do.
        refreshView();
        processViewport();
    }

    /**
     * Get the horizontal panel
     * @return HorizontalPanel
     */
    public final HorizontalPanel getHorizontalPanel() {
        return horizontalPanel;
    }

    /**
     * Get the vertical panel
     * @return VerticalPanel
     */
    public final VerticalPanel getVerticalPanel() {
        return verticalPanel;
    }

    @Override
    public final void componentHidden(ComponentEvent componentEvent) {
    }

    @Override
    public final void componentMoved(ComponentEvent componentEvent) {
    }

    @Override
    public final void componentResized(ComponentEvent componentEvent) {
        // Update the graph
        if (tabPanel.isVisible()) {
            // Resizes are skipped while the tab is hidden. The next visible resize or refresh
            // recomputes the range from the real width.
            refreshGraph();
        }
    }

    @Override
    public final void componentShown(ComponentEvent componentEvent) {
    }

    /**
     * Refresh the graph
     */
    private void refreshGraph() {
        // The scrollbar range is updated first, so getPreferredSizeWidth already reports the new
        // content width when processGraph runs.
        updateScrollBar();
        graphViewport.processGraph();
        repaintGraph(true);
    }

    /**
     * Process the graph-view and repaint it
     */
    public final void setScrollBar() {
        // Reprocesses and lays out the graph without recomputing the scrollbar range; refreshGraph
        // also does that.
        graphViewport.processGraph();
        repaintGraph(true);
    }

    /**
     * Scroll to the x-position in the scrollbar
     * @param x	                int
     */
    private void scrollToX(int x) {
        // Puts x in the middle of the window. With a visible amount of 800 and x = 1000, the value
        // becomes 600. The scrollbar model keeps the value within its range, so values near the
        // ends are pulled back.
        double visibleAmount = this.scrollBar.getVisibleAmount();
        int value = (int) (x - (visibleAmount * 0.5));
        this.scrollBar.setValue(value);

        // Repaint the graph
        repaintGraph(true);
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {

        // Stop when no project is found
        if(!hasProject) {
            return;
        }

        // Movement of the wheel rotation
        final int distance = e.getWheelRotation();

        // A zero rotation changes nothing and is ignored.
        if (distance == 0) {
            return;
        }

        // Get the value of the scrollbar before changing the zoom factor
        int value = scrollBar.getValue();
        // The old value and zoom are kept so the content point under the pointer can stay in place
        // after zooming.
        double oldZoomFactor = zoomFactor;

        // Change zoom factor
        if (distance > 0) {
            // A positive rotation lowers the factor by 0.05, which widens the content. A negative
            // rotation raises it by 0.05, narrowing the content back towards the viewport width.
            zoomFactor = zoomFactor - 0.05;
            if (zoomFactor < 0.01) {
                // The lower bound of 0.01 keeps the factor above zero. The upper
                // bound of 1 keeps the content at least as wide as the viewport.
                zoomFactor = 0.01;
            }
        } else {
            zoomFactor = zoomFactor + 0.05;
            if (zoomFactor > 1) {
                zoomFactor = 1;
            }
        }

        // Zooming changes what each pixel means, so pending presses, drags and hovered areas are
        // dropped.
        this.pressedPoint = null;
        this.currentPoint = null;
        this.draggedPoint = null;
        this.selectionArea = null;

        if(autoCalculateTime) {
            this.graphViewport.setCursor(autoCalculateCursor);
        } else {
            this.graphViewport.setCursor(defaultCursor);
        }

        // Refresh the graph because of the new zoom factor
        refreshGraph();

        // Set correct value in the scrollbar
        double a = ((oldZoomFactor * (value + e.getPoint().getX()))	/ zoomFactor) - e.getPoint().getX();
        // Keeps the content under the pointer fixed. With value 100, pointer x 200 and zoom going
        // from 1.0 to 0.95, the content x 300 becomes 300 / 0.95 = 315.8, and 315.8 - 200
        // truncates to 115.
        int newValue = (int) a;
        // refreshGraph ran first, so the scrollbar maximum already matches the new zoom; otherwise
        // the model would clamp this value to the old range.
        scrollBar.setValue(newValue);

        // Update the current graph
        repaintGraph(true);
    }

    /**
     * Every value change, including the setValue calls in scrollToX and in the wheel handler,
     * arrives here and triggers a validate and a repaint.
     */
    @Override
    public final void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {

        // Update the current graph
        repaintGraph(false);
    }
}
