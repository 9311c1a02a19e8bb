package com.torvibex.app.ext.panorama.util.underground;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A view of the underground tab for one plane type.
 */
public final class UndergroundViewer extends JComponent implements MeasureListener,
        ViewportFunctionManager.FunctionListener, ActionListener,
        MouseListener, MouseMotionListener, MouseWheelListener, ChangeListener {
    //the UndergroundTab containing this object
    private UndergroundTab tab;
    //the view type of this UndergroundViewer is its plane type
    private int viewType;
    //the color which is used to represent this view
    private Color color;
    //the name of this view
    private String indication;
    //OToolbar node Content
    private OToolBar actionToolbar;
    private JSlider slider;
    private boolean resettingSlider;
    private JLabel valueLabel;
    private JLabel indicationLabel;
    private int accumulatedOffset;
    private Point popupMenuLocation;
    private int pressX;
    private int pressY;
    private Cursor panCursor;
    /**
     * The size of the box.
     */
    private double boxSize;
    /**
     * The last mouse position while moving, or null.
     */
    private Point movePoint;

    /**
     * The current mode of the measurement cursor.
     */
    private int measureCursorMode;

    public UndergroundViewer(UndergroundTab tab, int viewType, Color color, String label) {
        this.tab = tab;
        this.viewType = viewType;
        this.color = color;
        this.indication = label;
        this.accumulatedOffset = 0;

        //Initializing toolbar
        slider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, -10, 10);
        slider.setValue(0);
        slider.addChangeListener(this);
        Components.setPreferredWidth(slider, 150);

        valueLabel = OrbitComponents.createLabel();

        JPanel leftTopPanel = OrbitComponents.createPanel(new HorizontalLayout());
        leftTopPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));

        leftTopPanel.add( slider);
        leftTopPanel.add( valueLabel);

        indicationLabel = OrbitComponents.createLabel(indication);
        indicationLabel.setForeground(color);
        indicationLabel.setFont(new Font("Dialog", Font.BOLD, 14));

        // The left toolbar slot holds this empty panel.
        final JPanel mapNamePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        final JPanel sidePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        sidePanel.add(leftTopPanel);
        final JPanel rightPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));

        rightPanel.add(indicationLabel);

        actionToolbar = new OToolBar();
        actionToolbar.setOpaque(true);
        actionToolbar.addLeft(mapNamePanel);
        actionToolbar.addCenter(sidePanel);
        actionToolbar.addRight(rightPanel);
        // Shows the initial offset of 0 before the first slider event.
        updateValueLabel();
    }
    /**
     * Open this viewer.
     */
    public final void open() {
        // close removes these mouse listeners again, so a reopened viewer has each of them once.
        addMouseListener(this);
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        // Every open resets the box size to 0.2, so a reopened viewer starts at the default size
        // rather than the last wheel setting.
        boxSize = 0.2;
        // panCursor is null until open runs; updateCursor relies on it for the non-measure case.
        panCursor = CursorFactory.create("function.pan.cursor");
        setCursor(panCursor);

        MeasureManager measureManager = tab.getMeasureManager();
        measureManager.addMeasureListener(this);
        ViewportFunctionManager functionManager = tab.getViewportFunctionManager();
        functionManager.addListener(this);
    }
    /**
     * Close this viewer.
     */
    public final void close() {
        removeMouseListener(this);
        removeMouseWheelListener(this);
        removeMouseMotionListener(this);
        MeasureManager measureManager = tab.getMeasureManager();
        measureManager.removeMeasureListener(this);
        ViewportFunctionManager functionManager = tab.getViewportFunctionManager();
        functionManager.removeListener(this);
    }
    /**
     *This method returns true if the plane type of this object is the same
     * as the plane given as a parameter otherwise this method returns false.
     * @param planeType type of plane
     * @return true iff this UndergroundViewer is associated to the given plane
     */
    public final boolean sameType(int planeType){
        // Compares only the integer type, so two viewers with the same type match whatever their
        // color or label.
        if(this.viewType==planeType){
            return true;
        }
        return false;
    }
    /**
     * This method returns the color associated to this viewer
     * @return the viewer color
     */
    public final Color getColor(){
        return color;
    }

    /**
     * Returns the indication of this viewer.
     * @return a String
     */
    public final String getIndication(){
        return indication;
    }

    /**
     * This method returns the toolbar used by this viewer
     * @return the viewer toolbar
     */
    public final OToolBar getActionToolbar(){
        return actionToolbar;
    }

    /**
     * Logs the coordinate to focus on.
     * @param coord the coordinate to focus on
     */
    public final void focus(CRSCoordinate coord){
        // Only logs the coordinate; the view itself does not change.
        Message.print("UndergroundViewer", viewType + " : focusCoordinate-------"+ coord );
    }

    /**
     * Returns the corner points of the side of a unit box that matches
     * the type of this viewer.
     *
     * @param epsgCode      the coordinate system code of the box.
     * @param centerCoord   the center of the box.
     *
     * @return              the corner points, or null if centerCoord is null
     *                      or the view type is unknown
     */
    public final ArrayList<OPoint3D> getRectanglePoints(String epsgCode, OPoint3D centerCoord){
        if(centerCoord == null){
            return null;
        }

        // The view type selects the box side: 2 uses side 5, 0 uses side 3 and 1 uses side 1. Any
        // other type returns null.
        if (viewType == 2) {
            SPart topSide = new SpatialBox(epsgCode, centerCoord, 1, 1,1).getSide(5);
            Coordinate[] topCorners = topSide.listCoordinates();
            ArrayList<OPoint3D> sideCorners = new ArrayList<>();
            for (int i = 0; i < topCorners.length; i++) {
                sideCorners.add(OPoint3D.fromCoordinate(topCorners[i],true));
            }
            return sideCorners;
        }

        if (viewType == 0) {
            SPart toSide = new SpatialBox(epsgCode, centerCoord, 1, 1,1).getSide(3);
            Coordinate[] toCorners = toSide.listCoordinates();
            ArrayList<OPoint3D> sideCorners = new ArrayList<>();
            for (int i = 0; i < toCorners.length; i++) {
                sideCorners.add(OPoint3D.fromCoordinate(toCorners[i],true));
            }
            return sideCorners;
        }

        if (viewType == 1) {
            SPart leftSide = new SpatialBox(epsgCode, centerCoord, 1, 1,1).getSide(1);
            Coordinate[] leftCorners = leftSide.listCoordinates();
            ArrayList<OPoint3D> sideCorners = new ArrayList<>();
            for (int i = 0; i < leftCorners.length; i++) {
                sideCorners.add(OPoint3D.fromCoordinate(leftCorners[i],true));
            }
            return sideCorners;
        }
        return null;
    }
    /**
     * Returns the coordinates of the square representing the view of this UndergroundViewer.
     * @param epsgCode
     * @param centerCoord
     * @return the square points coordinates
     */
    public final ArrayList<OPoint3D> getViewPoints(String epsgCode, OPoint3D centerCoord){
        if(centerCoord == null){
            return null;
        }

        // Uses the same type-to-side mapping as getRectanglePoints, so the view square and the
        // rectangle lie on the same side.
        if (viewType == 2) {
            SPart topSide = new SpatialBox(epsgCode, centerCoord, 1, 1,1).getSide(5);
            Coordinate[] topCorners = topSide.listCoordinates();
            // The plane is defined by the first three corners, so the side must list at least
            // three non-collinear coordinates.
            OPlane3D top = OPlane3D.fromCoordinates(topCorners[0], topCorners[1], topCorners[2]);

            // Corners of a box of the current boxSize on the same side as the unit box, projected
            // onto the unit side's plane. The square thus grows and shrinks within that plane
            // around centerCoord.
            SPart toSide = new SpatialBox(epsgCode, centerCoord, boxSize, boxSize,boxSize).getSide(5);
            Coordinate[] toCorners = toSide.listCoordinates();
            ArrayList<OPoint3D> topNewPoints = new ArrayList<>();
            for(int i=0;i<toCorners.length;i++){
                topNewPoints.add(top.getProjection(OPoint3D.fromCoordinate(toCorners[i].copy(),true)));
            }
            return topNewPoints;
        }

        if (viewType == 0) {
            SPart mainSide = new SpatialBox(epsgCode, centerCoord, 1, 1,1).getSide(3);
            Coordinate[] mainCorners = mainSide.listCoordinates();
            OPlane3D main = OPlane3D.fromCoordinates(mainCorners[0], mainCorners[1], mainCorners[2]);

            SPart toSide = new SpatialBox(epsgCode, centerCoord, boxSize, boxSize,boxSize).getSide(3);
            Coordinate[] toCorners = toSide.listCoordinates();
            ArrayList<OPoint3D> mainNewPoints = new ArrayList<>();
            for(int i=0;i<toCorners.length;i++){
                mainNewPoints.add(main.getProjection(OPoint3D.fromCoordinate(toCorners[i].copy(),true)));
            }
            return mainNewPoints;
        }

        if (viewType == 1) {
            SPart leftSide = new SpatialBox(epsgCode, centerCoord, 1, 1,1).getSide(1);
            Coordinate[] leftCorners = leftSide.listCoordinates();
            OPlane3D left = OPlane3D.fromCoordinates(leftCorners[0], leftCorners[1], leftCorners[2]);

            SPart mainSide = new SpatialBox(epsgCode, centerCoord, boxSize, boxSize,boxSize).getSide(1);
            Coordinate[] mainCorners = mainSide.listCoordinates();
            ArrayList<OPoint3D> leftNewPoints = new ArrayList<>();
            for(int i=0;i<mainCorners.length;i++){
                leftNewPoints.add(left.getProjection(OPoint3D.fromCoordinate(mainCorners[i].copy(),true)));
            }
            return leftNewPoints;
        }
        return null;
    }
    /**
     * Returns the current move point.
     * This point can be {@code null}.
     *
     * @return A   Point.
     */
    public final Point getMovePoint() {
        return movePoint;
    }
    /*
    * This method updates the value label of the toolbar.
     */
    private void updateValueLabel() {
        valueLabel.setText(accumulatedOffset+"");
    }

    @Override
    public final void stateChanged(ChangeEvent actionEvent) {
        // The slider works as a relative jog control: a nonzero value is added to
        // accumulatedOffset only once the drag ends, then the slider snaps back to 0. For example,
        // releasing at 7 with an offset of 3 gives 10 and a slider at 0 again.
        if(actionEvent.getSource() == slider){
            if(!this.resettingSlider) {
                int sliderValue = slider.getValue();
                if((sliderValue != 0)&&(!slider.getValueIsAdjusting())) {
                    accumulatedOffset += sliderValue;
                    //reset slider
                    this.resettingSlider = true;
                    this.slider.setValue(0);
                    this.resettingSlider = false;
                }
            }
            // The label is refreshed on every slider event, including mid-drag and nested events,
            // but it shows only the accumulated offset, never the live slider value.
            updateValueLabel();
        }
    }

    @Override
    protected final void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        super.paintComponent(g);

        Dimension d = super.getSize();
        int w = (int)d.getWidth();
        int h = (int)d.getHeight();

        // Fills the whole component white after super.paintComponent, so any background painted
        // there is covered.
        g2.setColor(Color.WHITE);
        g2.fillRect(0,0,w,h);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.BLACK);
        // The view type is drawn with its baseline at the center, so the text sits slightly above
        // and to the right of the middle.
        g2.drawString(viewType+"",w/2,h/2);

    }

    //mouse listeners
    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {

    }

    @Override
    public final void mousePressed(MouseEvent e) {
        pressX = e.getX();
        pressY = e.getY();
    }

    /**
     * Returns the last location of the popup menu.
     * The location is relative to this component.
     * It is {@code null} if no popup menu has been shown yet.
     *
     * @return   A Point.
     */
    public final Point getLastPopupMenuLocation(){
        return popupMenuLocation;
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        // The move point is cleared before rendering, so viewers redraw without a hover position
        // once the button is released.
        movePoint = null;
        tab.renderViewers();
        // Check if we should show the popup menu.
        if(e.isPopupTrigger()){
            e.consume();
            // The location is stored relative to this component before the menu shows, and stays
            // set until the next popup.
            popupMenuLocation = new Point(e.getX(), e.getY());
            JPopupMenu popup = OrbitComponents.createPopupMenu();
            JMenuItem focusItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.underground.menu_item.focus",
                    "Focus other Views"));
            focusItem.setActionCommand("focus");
            focusItem.addActionListener(this);
            popup.add(focusItem);
            JPopupMenu theMenu = null;
            // The menu always holds the focus item here, so this check always passes.
            if(popup.getComponentCount() != 0){
                theMenu = popup;
            }
            if(theMenu != null){
                Message.print("UndergroundViewer", "Showing view popup menu");
                theMenu.show(this, e.getX(), e.getY());
            }
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String commandName = e.getActionCommand();
        if (commandName.equals("focus")) {
            // Passes this viewer's type with a null coordinate, so the tab decides what to focus
            // on.
            tab.focusUndergroundViewers(viewType, null);
        }
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        int rotate = e.getWheelRotation();
        if(rotate==0){
            return;
        }

        // Grow or shrink the box.
        if(rotate > 0){
            boxSize += 0.1;
        }
        else{
            boxSize -= 0.1;
        }
        // Keeps the box size positive: stepping from 0.1 down to 0 or below resets it to 0.1, so
        // it never drops under one step.
        if (boxSize <= 0) {
            boxSize = 0.1;
        }

        tab.renderViewers();
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        int newX = e.getX();
        int newY = e.getY();
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        // Every mouse move stores the position and re-renders all viewers of the tab, which read
        // it through getMovePoint.
        movePoint = e.getPoint();
        tab.renderViewers();
    }

    /**
     * Updates the cursor according to the active viewport function.
     *
     * @param measureManager   The measurement manager that changed.
     */
    private void updateCursor(MeasureManager measureManager){
        ViewportFunctionManager vfm = tab.getViewportFunctionManager();
        ViewportFunction function = vfm.getActiveFunction();
        if(function == null){
            return;
        }

        // Update cursor.
        if (function == measureManager.getMeasureFunction3D()) {
            setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
            measureCursorMode = 1;
        }
        else{
            setCursor(panCursor);
            measureCursorMode = 0;
        }
    }

    @Override
    public final void measuredPositions(MeasureManager measureManager) {
        updateCursor(measureManager);
    }

    @Override
    public final void measuredObject(MeasureManager measureManager) {
        updateCursor(measureManager);
    }

    @Override
    public final void measuredPoint(MeasureManager measureManager, ViewerMeasurement viewerMeasurement) {

    }

    @Override
    public final void startedMeasure(MeasureManager measureManager) {
        updateCursor(measureManager);
    }

    @Override
    public final void stoppedMeasure(MeasureManager measureManager) {
       updateCursor(measureManager);
    }

    @Override
    public final void deactivatingMeasureFunction(MeasureManager measureManager) {

    }

    @Override
    public final void replaceMeasure(MeasureManager measureManager) {

    }

    @Override
    public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager) {
        // Always allows sending a selection, whatever the manager's state.
        return true;
    }

    @Override
    public final void activatedFunction(ViewportFunctionManager viewportFunctionManager) throws Exception {
        updateCursor(tab.getMeasureManager());
    }

    @Override
    public final void deactivatingFunction(ViewportFunctionManager viewportFunctionManager) throws Exception {

    }

    @Override
    public final void triggeringFunction(ViewportFunctionManager viewportFunctionManager) throws Exception {

    }
}
