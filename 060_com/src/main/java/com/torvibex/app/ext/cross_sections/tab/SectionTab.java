package com.torvibex.app.ext.cross_sections.tab;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.tab.models.ButtonsPanel;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.app.ext.cross_sections.viewers.EastViewer;
import com.torvibex.app.ext.cross_sections.viewers.SectionViewer;
import com.torvibex.app.ext.cross_sections.viewers.SouthViewer;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main tab for the cross sections panel. It contents the panel which can be scrolled, zoomed and
 * paint in the viewer and saved as image.
 *
 */
public final class SectionTab implements ViewportListener, ToolAction.Listener, ActionListener, AdjustmentListener,
        ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener, ChangeListener {

    /** east viewer always has the same width */
    public static final int WIDTH_EAST_VIEWER = 50;

    /** south viewer always has the same height */
    public static final int HEIGHT_SOUTH_VIEWER = 37;

    /** absolute RGB value above which a background counts as dark */
    public static final int BACKGROUND_DARKER = 3700000;

    /** filter value for the point cloud */
    public static final int FILTER_POINCLOUD = 100000;
    
    /** top control panel */
    private ControlPanel controlPanel;

    /** the panel which will return as a component */
    private JPanel component;

    /** next action */
    private ToolAction nextAction;

    /** previous action */
    private ToolAction previousAction;

    /** open sections panel by using change function */
    private JButton selectProfileButton;

    /** action to the next section */
    private JButton nextButton;

    /** previous action */
    private JButton previousButton;

    /**
     * Fit View button. It is also clicked from code once the scroll ranges are first set.
     */
    private JButton fitViewButton;

    /** show the (current) selected coordinates */
    private JLabel coordinatesLabel;

    /** slider for increasing/decreasing the height of the current slice */
    private JSlider heightSlider;

    /** the graphic object for the scroll panel */
    private SectionViewer sectionViewer;

    /** a horizontal scrollbar */
    private JScrollBar horizontalScrollBar;

    /** a vertical scrollbar */
    private JScrollBar verticalScrollBar;

    /** the corresponding panel to the graphic object */
    private JPanel viewerPanel;

    /** a panel with information about elevation */
    private EastViewer eastViewer;

    /** a panel with information about distance */
    private SouthViewer southViewer;

    /** a panel with scroll bars */
    private JPanel scrollPanel;

    /** hand cursor over the snapshot button */
    private Cursor handCursor;

    /** pan cursor */
    private Cursor panCursor;

    /** crosshair cursor for setting the new z center coordinate */
    private Cursor crosshairCursor;
    
    /** move cursor for the profile drawing */
    private Cursor moveCursor;

    /** content panel */
    private JPanel contentPanel;

    /** pressed point */
    private Point pressedPoint;

    /** profile point on which the mouse was pressed */
    private ProfilePoint selectedProfilePoint;

    /** value of horizontal scrollbar at the moment of pressed the mouse */
    private int scrollXAtPress;

    /** value of vertical scrollbar at the moment of pressed the mouse */
    private int scrollYAtPress;

    /** current dragged point */
    private Point draggedPoint;

    /** mouse is outside */
    private boolean mouseOutside;

    /** gets the zoom factor fo the artefacts */
    private double zoomFactor;

    /** get the height factor for the artefacts */
    private double heightFactor;

    /** was the scrollbars initialized after the first loading? */
    private boolean scrollbarsInitialized;

    /** true while a snapshot is created */
    private boolean creatingSnapshot;

    /**
     * Builds the panels, registers this tab as the listener for all of them, and subscribes to the
     * 3D viewport. The control panel must provide a pan function, a keyboard manager and a 3D
     * viewer component.
     */
    public SectionTab(ControlPanel controlPanel) {
        Message.print("SectionTab", "Create tab 'Section'");

        // top control panel
        this.controlPanel = controlPanel;

        // initialize cursor objects
        handCursor = new Cursor(Cursor.HAND_CURSOR);
        // The pan cursor is read once here. Later changes to the pan function's cursor are not
        // picked up.
        panCursor = this.controlPanel.getStandardFunctionGroup().getPanFunction().getActiveCursor();
        crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
        moveCursor = new Cursor(Cursor.MOVE_CURSOR);
        
        // create actions for the buttons
        nextAction = ToolActionFactory.create("", "cross_sections.tab.panel.button.next", "Next", "", this);
        previousAction = ToolActionFactory.create("", "cross_sections.tab.panel.button.previous", "Previous", "", this);

        // creates the two smaller viewers at the borders
        eastViewer = new EastViewer(this);
        Components.setPreferredWidth(eastViewer, WIDTH_EAST_VIEWER);
        southViewer = new SouthViewer(this);
        Components.setPreferredHeight(southViewer, HEIGHT_SOUTH_VIEWER);

        // creates the main viewer (center)
        sectionViewer = new SectionViewer(this, eastViewer, southViewer);

        // section viewer listeners
        sectionViewer.addMouseMotionListener(this);
        sectionViewer.addMouseListener(this);
        sectionViewer.addMouseWheelListener(this);

        // set the component viewer panel and add the smaller ones to the borders
        viewerPanel = OrbitComponents.createPanel(new BorderLayout());
        viewerPanel.add(sectionViewer, BorderLayout.CENTER);
        viewerPanel.add(eastViewer, BorderLayout.EAST);
        viewerPanel.add(southViewer, BorderLayout.SOUTH);

        // creates the horizontal scrollbar
        horizontalScrollBar = OrbitComponents.createScrollBar(JScrollBar.HORIZONTAL);
        horizontalScrollBar.setValue(0);
        horizontalScrollBar.addAdjustmentListener(this);

        // creates the vertical scrollbar
        verticalScrollBar = OrbitComponents.createScrollBar(JScrollBar.VERTICAL);
        verticalScrollBar.setValue(0);
        verticalScrollBar.addAdjustmentListener(this);

        // creates a panel for the scrollbars, viewer and for the wrapped image
        scrollPanel = OrbitComponents.createPanel(new BorderLayout());
        scrollPanel.add(viewerPanel, BorderLayout.CENTER);
        scrollPanel.add(horizontalScrollBar, BorderLayout.SOUTH);
        scrollPanel.add(verticalScrollBar, BorderLayout.EAST);

        // creates button for changing the panel
        selectProfileButton = OrbitComponents.createButton(Settings.getLanguage("cross_sections.tab.panel.button.select",
                "Open Profile"));
        selectProfileButton.addActionListener(this);
        
        // creates the other buttons
        nextButton = nextAction.createButton();
        // Only actions that have a mnemonic are registered with the keyboard manager.
        if (nextAction.getMnemonic() != null) {
            controlPanel.getKeyboardManager().add(nextAction);
        }
        previousButton = previousAction.createButton();
        if (previousAction.getMnemonic() != null) {
            controlPanel.getKeyboardManager().add(previousAction);
        }
        fitViewButton = OrbitComponents.createButton(Settings.getLanguage("cross_sections.tab.panel.button.fitview",
                "Fit View"));
        fitViewButton.addActionListener(this);
        
        // creates the label
        coordinatesLabel = OrbitComponents.createLabel("");
        
        // creates the height slider letting the user at the same time translate the height
        heightSlider = OrbitComponents.createSlider(-100, 100);
        heightSlider.setToolTipText(Settings.getLanguage("cross_sections.tab.panel.slider.tooltip",
                "Change the slice height"));
        heightSlider.setValue(0);
        heightSlider.addChangeListener(this);
        Components.setPreferredWidth(heightSlider, 150);

        // left panel
        JPanel leftPanel = OrbitComponents.createPanel(new HorizontalLayout());
        leftPanel.add(selectProfileButton, HorizontalLayout.place(0));
        leftPanel.add(previousButton, HorizontalLayout.place(2));
        leftPanel.add(nextButton, HorizontalLayout.place(2));

        // center panel
        JPanel centerPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        centerPanel.add(coordinatesLabel);

        // right panel
        JPanel rightPanel = OrbitComponents.createPanel(new HorizontalLayout());
        rightPanel.add(heightSlider, HorizontalLayout.place(0));
        rightPanel.add(fitViewButton, HorizontalLayout.place(10));

        JPanel panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(leftPanel, BorderLayout.WEST);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(rightPanel, BorderLayout.EAST);
        panel.setBorder(new EmptyBorder(5, 0, 5, 0));

        // creates the content panel
        contentPanel = OrbitComponents.createPanel(new BorderLayout());

        // creates a new panel
        component = OrbitComponents.createPanel(new BorderLayout());
        component.add(panel, BorderLayout.NORTH);
        component.add(contentPanel, BorderLayout.CENTER);

        component.addComponentListener(this);

        // At this point the viewer has not been laid out yet, so its size is 0. The range setters
        // return early, and scrollbarsInitialized stays false until checkSize succeeds.
        setTab();

        // Resets both scrollbars to an empty range after setTab.
        setScrollbars();

        // listen to the render events of the viewport
        controlPanel.getViewerComponent3D().getViewport().addListener(this);

        // no mouse outside the viewer component
        mouseOutside = true;

        // no snapshot is create
        creatingSnapshot = false;
    }

    /**
     * Returns the top component of this tab.
     * @return the main panel of this tab
     */
    public final JPanel getComponent() {
        return component;
    }

    /**
     * Gets the dimension of the viewer.
     * @return dimension of the viewer
     */
    public final Dimension getDimension() {
        return viewerPanel.getSize();
    }

    /**
     * The page containing this tab.
     * @return the cross section panel
     */
    public final ControlPanel getControlPanel() {
        return controlPanel;
    }

    /**
     * @return the current section or null
     */
    public final Section getSelectedSection() {
        return controlPanel.getSelectedSection();
    }

    /**
     * Returns if CRTL key is pressed.
     * @param event
     * @return
     */
    public static boolean isCRTLMask(MouseEvent event) {
        // True whenever Ctrl is among the modifiers, even if other keys are held as well.
        if ((event.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
            return true;
        }
        return false;
    }

    /**
     * Gets true if background color is dark otherwise false.
     * @param color
     * @return
     */
    public static boolean darkBackground(Color color) {
        // getRGB packs alpha into the top byte, so opaque colors are negative ints. Opaque black
        // is 0xFF000000, which is -16777216 with absolute value 16777216, so it counts as dark.
        // Opaque white is -1 with absolute value 1, so it does not. For opaque colors, a larger
        // RGB value gives a smaller absolute value.
        if (Math.abs(color.getRGB()) > BACKGROUND_DARKER) {
            return true;
        }
        return false;
    }

    /**
     * Sets the panel at the center of the (default) border layout.
     */
    public final void setPanelCenter() {
        // remove the current panel, add the new one and update
        contentPanel.removeAll();
        // The scroll panel is shown only when a data type is set. Otherwise the content area stays
        // empty.
        if (controlPanel.getDataType() != null) {
            contentPanel.add(scrollPanel, BorderLayout.CENTER);
        }
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    /**
     * Sets the scrollbars.
     */
    public final void setScrollbars() {
        // set default value and reset extents
        horizontalScrollBar.setValue(0);
        horizontalScrollBar.setMaximum(0);
        horizontalScrollBar.setMinimum(0);
        horizontalScrollBar.setVisibleAmount(0);
        horizontalScrollBar.addNotify();
        horizontalScrollBar.doLayout();
        // vertical scrollBar
        verticalScrollBar.setValue(0);
        verticalScrollBar.setMaximum(0);
        verticalScrollBar.setMinimum(0);
        verticalScrollBar.setVisibleAmount(0);
        verticalScrollBar.addNotify();
        verticalScrollBar.doLayout();
    }

    /**
     * Sets the value to the tab.
     */
    public final void setTab() {
        setPanelCenter();
        resetViewer(getSelectedSection());
        controlPanel.clearSelectFunction();
    }

    /**
     * Enabled or disabled the components.
     */
    public final void enabledComponents() {
        // close or open section
        if (controlPanel.busy()) {
            selectProfileButton.setEnabled(false);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            fitViewButton.setEnabled(false);
            heightSlider.setEnabled(false);
            return;
        }

        // there is no data type
        SectionsDataType dataType = controlPanel.getDataType();
        if (dataType == null) {
            selectProfileButton.setEnabled(false);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            fitViewButton.setEnabled(false);
            heightSlider.setEnabled(false);
            return;
        }

        // no sections by using a data type
        selectProfileButton.setEnabled(controlPanel.getSectionsManager().hasSections());
        // no selected section
        if (getSelectedSection() == null) {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            fitViewButton.setEnabled(false);
            heightSlider.setEnabled(false);
            return;
        }

        // next/previous only along a path
        if (controlPanel.isCrossSectionAlongPath()) {
            previousButton.setEnabled(true);
            nextButton.setEnabled(true);
        } else {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
        // enabled components
        fitViewButton.setEnabled(true);
        heightSlider.setEnabled(true);
    }

    /**
     * Sets the default size for the horizontal scollbar.
     * @param width
     */
    private void setHorizontalScrollRange(int width) {
        // by default to low
        if (width == 0) {
            return;
        }

        // at the beginning, set the scrollbar to the left and top
        int scrollableWidth = (int) (width * (1 / zoomFactor));
        horizontalScrollBar.setVisibleAmount(width);
        horizontalScrollBar.setMinimum(0);
        horizontalScrollBar.setMaximum(scrollableWidth);
        // set is initialized
        scrollbarsInitialized = true;
    }

    /**
     * Sets the default size for the vertical scollbar.
     * @param height
     */
    private void setVerticalScrollRange(int height) {
        // by default to low
        if (height == 0) {
            return;
        }

        // at the beginning, set the scrollbar to the left and top
        int scrollableHeight = (int) (height * (1 / zoomFactor));
        verticalScrollBar.setVisibleAmount(height);
        verticalScrollBar.setMinimum(0);
        verticalScrollBar.setMaximum(scrollableHeight);
        // set is initialized
        scrollbarsInitialized = true;
    }

    /**
     * Returns the maximum of the horizontal scrollbar.
     * @return
     */
    public final int getPreferredSizeWidth() {
        return horizontalScrollBar.getMaximum();
    }

    /**
     * Returns the maximum of the vertical scrollbar.
     * @return
     */
    public final int getPreferredSizeHeight() {
        return verticalScrollBar.getMaximum();
    }
    
    /**
     * Returns the integer value of the horizontal scrollbar.
     * @return
     */
    public final int getIntValueScrollbarHorizontal() {
        return horizontalScrollBar.getValue();
    }

    /**
     * Returns the integer value of the vertical scrollbar.
     * @return
     */
    public final int getIntValueScrollbarVertical() {
        return verticalScrollBar.getValue();
    }

    /**
     * Sets the horizontal scrollbar (in pixel).
     * @param width
     */
    public final void setIntValueScrollbarHorizontal(int width) {
        horizontalScrollBar.setValue(width);
    }

    /**
     * Sets the vertical scrollbar (in pixel).
     * @param height
     */
    public final void setIntValueScrollbarVertical(int height) {
        verticalScrollBar.setValue(height);
    }

    /**
     * Returns the value for the horizontal scrollbar for all information inside.
     * @return
     */
    public final double getValueScrollbarHorizontal() {
        return getIntValueScrollbarHorizontal();
    }
    
    /**
     * Returns the value for the vertical scrollbar for all artefacts height.
     * @return
     */
    public final double getValueScrollbarVertical() {
        return getIntValueScrollbarVertical();
    }

    /**
     * Returns the factor for the height.
     * @return
     */
    public final int getHeightFactor() {
        // This is a pixel value, the viewer height times heightFactor. For example, height 400 at
        // factor 1.0 gives 400.
        int height = getHeightViewer();
        // factor must be multiplied with the current height
        return (int) (height * heightFactor);
    }

    /**
     * Gets the current zoom factor.
     * @return
     */
    public final double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Gets the current dragged point as a String.
     * @return
     */
    public final String getDraggedX() {
        // Returns null when no drag is in progress.
        if (draggedPoint == null) {
            return null;
        }
        return "" + draggedPoint.x;
    }

    /**
     * Gets the pressed point as a String.
     * @return
     */
    public final String getPressedX() {
        if (pressedPoint == null) {
            return null;
        }
        return "" + pressedPoint.x;
    }

    /**
     * Returns the height of the viewer.
     * @return
     */
    public final int getHeightViewer() {
        return sectionViewer.getHeight();
    }

    /**
     * Returns the width of the viewer.
     * @return
     */
    public final int getWidthViewer() {
        return sectionViewer.getWidth();
    }

    /**
     * Returns the number of profile points.
     * @return
     */
    public final int countProfilePoints() {
        return sectionViewer.countProfilePoints();
    }

    /**
     * Gets all sort profile points which are between the start and end value of the section.
     * @return list with profile points
     */
    public final ArrayList<ProfilePoint> getSortProfilePoints() {
        return sectionViewer.getSortProfilePoints();
    }

    /**
     * Gets the current text for the width value.
     * @return
     */
    public final String getWidthValue() {
        return sectionViewer.getWidthValue();
    }

    /**
     * Gets the current text for the height value.
     * @return
     */
    public final String getHeightValue() {
        return sectionViewer.getHeightValue();
    }

    /**
     * Only repaint the section viewer (not the east or south viewer).
     */
    public final void repaintSectionViewer() {
        sectionViewer.repaint();
    }

    /**
     * Revalidate and repaints the viewer.
     * @param revalidate true to revalidate the section viewer, otherwise false (validate)
     */
    public final void repaintViewer(boolean revalidate) {
        // Revalidate queues a layout. Validate lays out only if the viewer is marked invalid.
        if (revalidate) {
            sectionViewer.revalidate();
        } else {
            sectionViewer.validate();
        }
        sectionViewer.repaint();
        eastViewer.repaint();
        southViewer.repaint();
    }

    /**
     * Sets the scroll range.
     * @param visibleWidth
     * @param visibleHeight
     */
    public final void checkSize(int visibleWidth, int visibleHeight) {
        // set range if not initialized
        if (scrollbarsInitialized) {
            return;
        }

        // scroll bar size
        setHorizontalScrollRange(visibleWidth);
        setVerticalScrollRange(visibleHeight);

        // process viewer
        setProcessViewer();
        
        // click button by invocating later
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fitViewButton.doClick();
            }
        });
    }

    /**
     * Updates the artefacts to the (new) viewer size.
     */
    private void refreshViewerSize() {
        setHorizontalScrollRange(getWidthViewer());
        setVerticalScrollRange(getHeightViewer());
        // process viewer
        setProcessViewer();
        repaintViewer(true);
    }

    /**
     * Updates the scroll ranges to the (new) viewer size.
     */
    protected final void refreshViewer2() {
        setHorizontalScrollRange(getWidthViewer());
        setVerticalScrollRange(getHeightViewer());
    }

    /**
     * Process viewer and scaling the artefacts.
     */
    public final void processViewer() {
        setProcessViewer();
        repaintViewer(false);
    }

    /**
     * Sets the process viewer (no repaint).
     */
    public final void setProcessViewer() {
        // Passes scrollbarsInitialized, so the viewer can tell whether the ranges have been set.
        sectionViewer.processViewer(getSelectedSection(), scrollbarsInitialized);
        // set cross section values
        controlPanel.setLabelProfilePoints();
    }

    /**
     * Resets the viewer to begin values.
     * @param section value can be null
     */
    public final void resetViewer(Section section) {
        // reset
        zoomFactor = 1.0;
        heightFactor = 1.0;

        if (section != null) {
            // first update (calculate width/height)
            section.calculateHeight();
            // slice height to default
            section.clearSliceHeight();
            // reset slider
            resetSliderHeight();
        }

        refreshViewerSize();
    }

    /**
     * Resets the viewer to begin values.
     */
    public final void resetViewer() {
        // reset
        zoomFactor = 1.0;
        heightFactor = 1.0;

        // refresh
        refreshViewerSize();
    }

    /**
     * Gets the overlay next color.
     * @return
     */
    public final Color getOverlayNextColor() {
        return controlPanel.getOverlayNextColor();
    }

    /**
     * Gets the overlay previous color.
     * @return
     */
    public final Color getOverlayPreviousColor() {
        return controlPanel.getOverlayPreviousColor();
    }
    
    // #########################################################################
    // Interface implementations
    // #########################################################################

    @Override
    public final void adjustmentValueChanged(AdjustmentEvent e) {
        // updates the viewer all elements
        repaintViewer(false);
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        // no section
        Section section = getSelectedSection();
        if (section == null) {
            return;
        }

        // set drag point
        draggedPoint = e.getPoint();

        // Ctrl-drag moves the Z center only while the pointer is inside and the section is of
        // random type. mouseOutside starts true and becomes false only in mouseMoved. A Ctrl-drag
        // with no prior move inside is therefore handled as a profile drag or pan.
        if (isCRTLMask(e) && !mouseOutside && section.isTypeRandom()) {
            // get Z coordinate
            double newZ = sectionViewer.getYHeight(section, draggedPoint.y);
            Message.print("SectionTab", "SET new Z-value '" + newZ + "'");
            // set z coordinate in section
            section.setZCenterCoordinate(newZ);
            controlPanel.setNewZ(newZ);
            // update visible artefacts, sets the current elements and set the selection mode
            controlPanel.repaintAll(false);
        } else {
            if (controlPanel.isDrawProfile()) {
                // only dragging if mouse pressed on an point
                if (selectedProfilePoint != null) {
                    // gets length on the section
                    double length = sectionViewer.getXLength(section, draggedPoint.x);
                    // A drag outside the section's length or height is dropped. The point keeps
                    // its last accepted position.
                    if (!controlPanel.getSectionsManager().betweenLength(section, length)) {
                        return;
                    }
                    // gets height
                    double height = sectionViewer.getYHeight(section, draggedPoint.y);
                    if (!section.betweenHeight(height)) {
                        return;
                    }
                    // update the current pressed profile point
                    controlPanel.getProfileManager().updateProfilePoint(selectedProfilePoint.getObjectId(), length, height);

                    // update visible artefacts, sets the current elements and set the selection mode
                    controlPanel.repaintAll(true);
                }
            } else {
                // not null
                if (pressedPoint != null) {
                    // set the new values for the scrollbar
                    Point mouseDraggedPoint = e.getPoint();
                    // Panning uses the total offset from the press point against the scroll value
                    // saved at press time. For example, a press at x 200 with scroll 50 and a drag
                    // to x 230 gives scroll 20.
                    int x1 = (int) (mouseDraggedPoint.getX() - pressedPoint.getX());
                    setIntValueScrollbarHorizontal(scrollXAtPress - x1);

                    mouseDraggedPoint = e.getPoint();
                    int y1 = (int) (mouseDraggedPoint.getY() - pressedPoint.getY());
                    setIntValueScrollbarVertical(scrollYAtPress - y1);
                }
            }
        }
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        // gets the current point
        Point mouseMovedPoint = e.getPoint();

        // set mouse to inside
        mouseOutside = false;

        // change the cursor
        if (isCRTLMask(e)) {
            // crosshair
            sectionViewer.setCursor(crosshairCursor);
        } else {
            if (controlPanel.isDrawProfile()) {
                // get selected profile point
                ProfilePoint profilePoint = sectionViewer.getProfilePoint(mouseMovedPoint);
                if (profilePoint == null) {
                    // default cursor
                    sectionViewer.setCursor(crosshairCursor);
                } else {
                    // move cursor
                    sectionViewer.setCursor(moveCursor);
                }
            } else {
                // hand
                ButtonsPanel buttonsPanel = sectionViewer.getButtonsPanel();
                if (buttonsPanel != null) {
                    boolean insideSnapshotArea = buttonsPanel.insideButtonSnapshot(mouseMovedPoint);
                    if (insideSnapshotArea) {
                        sectionViewer.setCursor(handCursor);
                    } else {
                        // pan cursor
                        sectionViewer.setCursor(panCursor);
                    }
                } else {
                    // pan cursor
                    sectionViewer.setCursor(panCursor);
                }
            }
        }

        // no section
        Section section = getSelectedSection();
        if (section == null) {
            // clear the label
            updateCoordinateLabel(null, 0.0, null);
            return;
        } else {
            // update label string
            double length = sectionViewer.getXLength(section, mouseMovedPoint.x);
            controlPanel.getSectionsManager().setXLengthFromViewer(length);
            updateCoordinateLabel(section, length, mouseMovedPoint);
        }

        // reset current selected profile point
        pressedPoint = null;
        selectedProfilePoint = null;
        draggedPoint = null;

        // update all
        controlPanel.repaintAll();

        // current moved point
        sectionViewer.setMovedPoint(mouseMovedPoint);
    }

    /**
     * Sets the current point for the coordinate label.
     * @param section current section (set null to clear the label text)
     */
    private void updateCoordinateLabel(Section section, double length, Point mouseInPoint) {
        // split point on the section and calculate point on the section line
        coordinatesLabel.setText("");
        // When the section is not null, mouseInPoint must not be null. Callers pass null only
        // together with a null section.
        if (section != null) {
            Coord2dDouble coord1 = section.getViewCoord1();
            Coord2dDouble coord2 = section.getViewCoord2();
            OPoint2D start = new OPoint2D(coord1.getX(), coord1.getY(), false);
            OPoint2D end = new OPoint2D(coord2.getX(), coord2.getY(), false);
            // The line runs from coord2 to coord1. getPointAtDistance measures the length along
            // that order.
            OLine2D profileSection = new OLine2D(end, start, false);
            OPoint2D pointOnLine = profileSection.getPointAtDistance(length);

            // height (Z) coordinate
            double z = sectionViewer.getYHeight(section, mouseInPoint.y);

            // get the crs of the current view
            String crsLabel = getControlPanel().getViewDefinition().getCRS();
            // transform the coordinate to CRS
            Coord2dDouble coord = ControlPanel.transformCoordinate(new Coord2dDouble(pointOnLine.getX(),
                    pointOnLine.getY()),
                    section.getMetricCRS(), crsLabel);

            // get decimals of selected CRS
            int decimalsCRS = UnitManager.getDecimalsWithCRS(crsLabel);
            // label string
            String x = Numbers.doubleToString(coord.getX(), decimalsCRS - 2);
            String y = Numbers.doubleToString(coord.getY(), decimalsCRS - 2);
            String h = Numbers.doubleToString(z, 1);
            coordinatesLabel.setText("X:" + x + " , Y:" + y + " , Z:" + h);
        }
    }

    /**
     * Sets the values of the length on the section line from the map canvas.
     * @param length the given length on the section line
     */
    public final void setXLengthFromMapcanvas(double length) {
        sectionViewer.setXLengthFromMapcanvas(length);
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // no section
        Section section = getSelectedSection();
        if (section == null) {
            return;
        }

        // clicked with CRTL pressed
        if (isCRTLMask(e)) {
            return;
        }

        // mouse clicked
        Point clickedPoint = e.getPoint();

        if (controlPanel.isDrawProfile()) {
            // set the new value for a new point in the cross section function
            if (SwingUtilities.isRightMouseButton(e)) {
                Message.print("SectionTab", "Right mouse click (profile)");
                ProfilePoint profilePoint = sectionViewer.getProfilePoint(clickedPoint);
                if (profilePoint != null) {
                    // get the object id
                    int objectId = profilePoint.getObjectId();
                    // delete
                    controlPanel.getProfileManager().removeProfilePoint(objectId);
                    // updates all elements in the control panel
                    controlPanel.enabledComponents();
                    // updates all viewer and sets the selection
                    controlPanel.repaintAll(true);
                }
            } else {
                Message.print("SectionTab", "Left mouse click (profile)");
                ProfilePoint profilePoint = sectionViewer.getProfilePoint(clickedPoint);
                // can be null
                if (profilePoint == null) {
                    // gets length on the section
                    double length = sectionViewer.getXLength(section, clickedPoint.x);
                    // gets height
                    double height = sectionViewer.getYHeight(section, clickedPoint.y);
                    // adds a new profile point
                    controlPanel.getProfileManager().addProfilePoint(length, height);
                    // updates all elements in the control panel
                    controlPanel.enabledComponents();
                    // updates all viewer and sets the selection
                    controlPanel.repaintAll(true);
                }
            }
        } else {
            // snapshot button
            ButtonsPanel buttonsPanel = sectionViewer.getButtonsPanel();
            if (buttonsPanel != null && buttonsPanel.insideButtonSnapshot(clickedPoint)) {
                snapshot(viewerPanel);
            }
        }
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        // mouse is no more in the section panel
        mouseOutside = true;

        // no section
        Section section = getSelectedSection();
        if (section == null) {
            return;
        }

        // send to map canvas
        controlPanel.getSectionsManager().setXLengthFromViewer(-1.0);
        updateCoordinateLabel(null, 0.0, null);

        // update the GUI
        controlPanel.repaintAll();
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        // no section
        if (getSelectedSection() == null) {
            return;
        }
        // CRTL is pressed
        if (isCRTLMask(e)) {
            return;
        }
     
        // get the pressed point
        pressedPoint = e.getPoint();
        // remember the status of the scrollbars, because they are changing after dragging the mouse
        scrollXAtPress = getIntValueScrollbarHorizontal();
        scrollYAtPress = getIntValueScrollbarVertical();

        // draw mode is selected?
        if (controlPanel.isDrawProfile()) {
            // on which profile point the mouse was pressed
            selectedProfilePoint = sectionViewer.getProfilePoint(pressedPoint);
        } else {
            // remove reference
            selectedProfilePoint = null;
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        // no section
        if (getSelectedSection() == null) {
            return;
        }
        // release mouse -> no current pressed point and no dragged point
        pressedPoint = null;
        draggedPoint = null;
        // re-paint section viewer
        repaintViewer(false);
    }

    @Override
    public final void componentHidden(ComponentEvent e) {
    }

    @Override
    public final void componentMoved(ComponentEvent e) {
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        // Resize events while the tab is hidden are ignored.
        if (component.isVisible()) {
            setHorizontalScrollRange(getWidthViewer());
            setVerticalScrollRange(getHeightViewer());

            setProcessViewer();
            
            // Sets the ranges again after events already queued, such as the layout from this
            // resize, have been processed. The viewer size has settled by then.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    refreshViewer2();
                }
            });
            
        }
    }

    @Override
    public final void componentShown(ComponentEvent e) {
    }

    /**
     * Zoom when a mouse wheel movement was made.
     * @param e
     */
    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        // no section
        if (getSelectedSection() == null) {
            return;
        }
        // no zooming while CTRL is pressed
        if (isCRTLMask(e)) {
            return;
        }
        // get mouse key and width mouse wheel event
        int notches = e.getWheelRotation();
        if (notches == 0) {
            return;
        }

        MapViewer mapViewer = controlPanel.getViewerComponent3D().getMapViewer();
        // inverse the zooming order by up and down
        if (mapViewer.isInverseZoom()) {
            // Follows the map viewer's inverse zoom setting, so the wheel direction matches the
            // map.
            notches = -notches;
        }

        // zooming is not possible (otherwise maximum is getPrefferedSize == 0
        if (notches == -1 && zoomFactor == 1) {
            return;
        }

        // current scroll bars positions vertical and horizontal
        int oldScrollX = getIntValueScrollbarHorizontal();
        int oldScrollY = getIntValueScrollbarVertical();
        // old zoom factor
        double oldZoomFactor = zoomFactor;
        // up or down the mouse wheel
        if (notches > 0) {
            // zoom out
            zoomFactor -= 0.05;
            if (zoomFactor < 0.01) {
                // low
                zoomFactor = 0.01;
            }
        } else {
            // zoom in
            zoomFactor += 0.05;
            if (zoomFactor > 1.0) {
                // max
                zoomFactor = 1.0;
            }
        }

        // set pressed and drag point to null, because zooming
        pressedPoint = null;
        draggedPoint = null;

        // prepare the labels
        refreshViewerSize();

        // get the old value and adjust them (in new factor)
        Point mouseWheelPoint = e.getPoint();
        // Keeps the content point under the cursor fixed across the zoom step by scaling its
        // scroll offset with oldZoomFactor / zoomFactor. For example, old factor 1.0, scroll 0,
        // mouse x 100 and new factor 0.95 gives (int) (100 / 0.95 - 100) = 5.
        int newScrollX = (int) (oldZoomFactor * (oldScrollX + mouseWheelPoint.getX()) / zoomFactor - mouseWheelPoint.getX());
        setIntValueScrollbarHorizontal(newScrollX);
        repaintViewer(true);

        // change y axis
        mouseWheelPoint = e.getPoint();
        // Same anchoring for the vertical axis. It uses the scroll value saved before
        // refreshViewerSize changed the ranges.
        int newScrollY = (int) (oldZoomFactor * (oldScrollY + mouseWheelPoint.getY()) / zoomFactor - mouseWheelPoint.getY());
        setIntValueScrollbarVertical(newScrollY);
        repaintViewer(true);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // open the sections features panel, show a pop-up window with option to select an open layer
        if (selectProfileButton == e.getSource()) {
            controlPanel.setSelectFunction();
        }
        // fit the view bounds
        if (fitViewButton == e.getSource()) {
            // Fit View resets zoom, height factor, slice height and slider for the selected
            // section.
            resetViewer(getSelectedSection());
        }
    }

    @Override
    public final void viewportPreRender(I_Viewport viewport) {
    }

    @Override
    public final void viewportPostRender(I_Viewport viewport) {
        // Reprocesses the section after each 3D render, so it tracks changes in the viewport.
        processViewer();
    }
    
    // #########################################################################
    // Snapshot
    // #########################################################################
    
    /**
     * Determines whether we are currently creating a snapshot of the viewer.
     * @return true if we are currently creating a snapshot of the viewer otherwise false
     */
    public final boolean createSnapshot() {
        return creatingSnapshot;
    }

    /**
     * Gets the current snapshot (image) of the viewer panel.
     *
     * @return BufferedImage, or null on error
     */
    public final BufferedImage getCurrentSnapshot() {
        return getCurrentSnapshot(viewerPanel);
    }

    /**
     * Gets the current snapshot (image) of the given panel.
     * @param panel specified panel
     * @return BufferedImage, or null on error
     */
    public final BufferedImage getCurrentSnapshot(JPanel panel) {
        try {
            // sets the creating flag to true (no def. drawing mode)
            creatingSnapshot = true;

            // A panel with zero width or height makes the BufferedImage constructor throw. That is
            // caught below and gives null.
            BufferedImage bufferedImage = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
            panel.printAll(bufferedImage.getGraphics());

            // sets the creating flag to false
            creatingSnapshot = false;

            return bufferedImage;

        } catch (Exception e1) {
            Message.printError("SectionTab", e1, "Error while get current snapshot");

            // sets the creating flag to false
            creatingSnapshot = false;

            return null;
        }
    }

    /**
     * Adds the current panel to the clip-board.
     * @param panel specified panel
     */
    public final void snapshot(JPanel panel) {
        // Errors are caught, so the busy cursor is always cleared below.
        CursorManager.setBusyCursor();

        try {
            Message.print("SectionTab", "Copying the profile viewer to the clipboard");
            // get current viewer as an image
            BufferedImage bufferedImage = getCurrentSnapshot(panel);
            // No image is copied when the snapshot failed.
            if (bufferedImage != null) {
                ClipboardUtil.setImage(bufferedImage);
            }
        } catch (Exception e) {
            Message.printError("SectionTab", e, "Error while copying image to clipboard");
        }

        CursorManager.clearBusyCursor();
    }

    /**
     * Creates a view of the panel without using the GUI.
     * @param sectionTab SectionTab as global object reference
     * @param selectedSection current section which must be painted
     * @return
     */
    public static BufferedImage getSnapshot(SectionTab sectionTab, Section selectedSection) {
        // creates the two smaller viewers at the borders
        EastViewer eastViewer = new EastViewer(sectionTab);
        Components.setPreferredWidth(eastViewer, WIDTH_EAST_VIEWER);
        SouthViewer southViewer = new SouthViewer(sectionTab);
        Components.setPreferredHeight(southViewer, HEIGHT_SOUTH_VIEWER);

        // creates the main viewer (center)
        SectionViewer sectionViewer = new SectionViewer(sectionTab, eastViewer, southViewer);

        // first update (calculate width/height)
        selectedSection.calculateHeight();
        // slice height to default
        selectedSection.clearSliceHeight();
        // reset slider
        sectionTab.resetSliderHeight();

        // process viewer
        sectionViewer.processViewer(selectedSection, true);

        JPanel viewerPanel = OrbitComponents.createPanel(new BorderLayout());
        viewerPanel.add(sectionViewer, BorderLayout.CENTER);
        viewerPanel.add(eastViewer, BorderLayout.EAST);
        viewerPanel.add(southViewer, BorderLayout.SOUTH);
        
        // size the panel like the visible viewer
        viewerPanel.setSize(sectionTab.getDimension());
        viewerPanel.setPreferredSize(sectionTab.getDimension());
        // Without a window the panel is never laid out. doLayout sizes the children before
        // printing.
        viewerPanel.addNotify();
        viewerPanel.doLayout();
            
        return sectionTab.getCurrentSnapshot(viewerPanel);
    }

    /**
     * Gets image, width and height value without using the GUI. 
     * @param sectionTab SectionTab as global object reference
     * @param selectedSection current section which must be painted
     * @return
     */
    public static Object[] getSnapshotValues(SectionTab sectionTab, Section selectedSection) {
        // creates the two smaller viewers at the borders
        EastViewer eastViewer = new EastViewer(sectionTab);
        Components.setPreferredWidth(eastViewer, WIDTH_EAST_VIEWER);
        SouthViewer southViewer = new SouthViewer(sectionTab);
        Components.setPreferredHeight(southViewer, HEIGHT_SOUTH_VIEWER);

        // creates the main viewer (center)
        SectionViewer sectionViewer = new SectionViewer(sectionTab, eastViewer, southViewer);

        // first update (calculate width/height)
        selectedSection.calculateHeight();
        // slice height to default
        selectedSection.clearSliceHeight();
        // reset slider
        sectionTab.resetSliderHeight();

        // process viewer
        sectionViewer.processViewer(selectedSection, true);

        JPanel viewerPanel = OrbitComponents.createPanel(new BorderLayout());
        viewerPanel.add(sectionViewer, BorderLayout.CENTER);
        viewerPanel.add(eastViewer, BorderLayout.EAST);
        viewerPanel.add(southViewer, BorderLayout.SOUTH);
        
        // size the panel like the visible viewer
        viewerPanel.setSize(sectionTab.getDimension());
        viewerPanel.setPreferredSize(sectionTab.getDimension());
        viewerPanel.addNotify();
        viewerPanel.doLayout();
            
        BufferedImage bufferedImage = sectionTab.getCurrentSnapshot(viewerPanel);
        String widthValue = sectionViewer.getWidthValue();
        String heightValue = sectionViewer.getHeightValue();
        
        // The order is image, width text, height text. The image may be null.
        return new Object[]{bufferedImage, widthValue, heightValue};
    }
    
    @Override
    public final void actionPerformed(ToolAction event) {
        // next
        if (nextAction == event) {
            Section section = getSelectedSection();
            if (section != null) {
                int actual = section.getNumber();
                int max = controlPanel.getSectionsManager().sizeSections();
                // Section numbers are 1-based and wrap around. With 5 sections, "next" from 5 goes
                // to 1.
                if (actual + 1 > max) {
                    // min
                    controlPanel.getSectionsManager().setNewSection(1);
                } else {
                    controlPanel.getSectionsManager().setNewSection(actual + 1);
                }
            }
        }
        // previous
        if (previousAction == event) {
            Section section = getSelectedSection();
            if (section != null) {
                int actual = section.getNumber();
                int max = controlPanel.getSectionsManager().sizeSections();
                // "Previous" from section 1 wraps to the last section, which is sizeSections.
                if (actual - 1 == 0) {
                    // max
                    controlPanel.getSectionsManager().setNewSection(max);
                } else {
                    controlPanel.getSectionsManager().setNewSection(actual - 1);
                }
            }
        }
    }

    /**
     * Resets the slider height to default (0 -> height value).
     */
    public final void resetSliderHeight() {
        heightSlider.setValue(0);
    }

    /**
     * Slider changed.
     * @param event
     */
    @Override
    public final void stateChanged(ChangeEvent event) {
        // changed height slider for higher/smaller artefacts
        if (event.getSource() == heightSlider) {
            // change value is not equal to zero
            int heightChange = heightSlider.getValue();
            // A value of 0 restores the default slice height of the section.
            if (heightChange == 0) {
                if (getSelectedSection() != null) {
                    getSelectedSection().clearSliceHeight();
                    processViewer();
                }
                return;
            }
            // no section
            Section section = getSelectedSection();
            if (section == null) {
                return;
            }
            section.setSliceHeight(heightChange);
            processViewer();
        }
    }

}
