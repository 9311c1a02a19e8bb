/*
 * Drives a second, parallel-projection viewer that shows a vertical cross-section across a clash
 * line, together with the toolbar of sliders, check box and color button that controls it.
 * createVerticalSlice and the position slider both call buildSliceFromLine. That method derives a
 * section centre and a viewing direction from the shape manager's metric line and hands them to
 * positionView, which places the camera. positionView also stores slicePoint. Each later
 * pre-render of the slice viewport then builds a clip box around that point from the current view
 * extent and the thickness slider, and installs it as the viewer's clip. The parent 3D viewer,
 * where this object is registered as a static overlay, draws that same box in the chosen color
 * while the position-shape toggle and the visible check box are on.
 */
package com.torvibex.app.ext.clash_detection2.slice;

import com.torvibex.app.ext.clash_detection2.control.ShapeManager;
import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.slice.function.PositionShapeFunction;
import com.torvibex.app.ext.clash_detection2.slice.overlay.PositionShapeOverlay;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.util.clash.ClashLine;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorPlane3D;
import com.torvibex.orbitx.uif.viewer.display.DefaultViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Viewer used by the Section view panel.
 */
public final class SliceViewer
        implements I_ViewportOverlay, ViewportListener, OColorButton.EditListener,
        ActionListener, ChangeListener {
    private Application application;
    private SliceComponent sliceComponent;
    /**
     * Created and opened in the constructor and used only by openDataSet and closeDataSet; the
     * slice viewer itself renders through the parent viewer's client. It stays null if creation
     * throws.
     */
    private I_OrbitClient orbitClient;
    private Viewer parentViewer;
    private Viewer viewer;
    private JSlider positionSlider;
    private JLabel thicknessLabel;
    private JSlider thicknessSlider;
    private JCheckBox visibleCheckBox;
    private OColorButton colorButton;
    private JPanel viewPanel;
    private JPanel topPanel;
    /**
     * Centre of the current section in the parent CRS. positionView sets it and viewportPreRender
     * reads it to place the clip box. It stays null until the first successful positioning, and
     * while null no box is built.
     */
    private OPoint3D slicePoint;

    public SliceViewer(Application application, SliceComponent sliceComponent) {
        this.application = application;
        this.sliceComponent = sliceComponent;
        // The desktop's 3D viewer supplies the background, client, layer factory and function
        // preferences copied below, and it later receives the slice box overlay.
        parentViewer = getDesktop().getViewerComponent3D().getViewer();

        // Create viewer
        BasicViewerGroup viewerGroup = new BasicViewerGroup();
        // A fresh group that holds only the slice viewer.
        viewer = new Viewer(viewerGroup, new BasicViewerPreferences());
        viewerGroup.addViewer(viewer);
        viewer.setViewBackground(parentViewer.getViewBackground());
        // Sharing the parent's client and layer list factory lets the slice view build its layers
        // the same way as the 3D view.
        viewer.setOrbitClient(parentViewer.getOrbitClient());
        viewer.setViewportLayerListFactory(parentViewer.getViewportLayerListFactory());

        DefaultViewComponent viewComponent = new DefaultViewComponent(viewer);
        viewComponent.setClearBusyCursorAfterRepaint(true);
        viewer.setViewComponent(viewComponent);

        // Create View Function Manager
        ViewportFunctionManager vfmSource = parentViewer.getViewFunctionManager();
        // A separate function manager bound to the slice view component, built from the parent's
        // application and preference manager, so functions activated here are managed apart from
        // the parent's.
        ViewportFunctionManager vfm = new ViewportFunctionManager(vfmSource.getApplication(), vfmSource.getPreferenceManager(), viewer.getViewComponent());
        viewer.setViewFunctionManager(vfm);

        // Create function group to assist in creation of functions
        BasicFunctionGroup functionGroup = new BasicFunctionGroup(viewer.getViewFunctionManager(), "BasicFunctionGroup");
        viewer.getViewFunctionManager().add(functionGroup);

        // Add Pan function
        functionGroup.addFunction(new PanFunction3D(viewer, functionGroup));

        // Create all buttons
        positionSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain);
        // The real range is set by createVerticalSlice once the clash line lengths are known.
        positionSlider.setValue(0);
        positionSlider.addChangeListener(this);

        thicknessLabel = new JLabel("000.000");
        // viewportPreRender divides the value by 100, so the range 1 to 200 gives thicknesses from
        // 0.01 to 2.00, and the initial 100 means 1.00.
        thicknessSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, 1, 200);
        thicknessSlider.setValue(100);
        thicknessSlider.addChangeListener(this);

        // Controls only whether the parent viewer draws the slice box overlay; the slice viewer
        // keeps rendering either way.
        visibleCheckBox = OrbitComponents.createCheckBox("");
        visibleCheckBox.setSelected(true);
        visibleCheckBox.addActionListener(this);

        // The color is used by renderViewportOverlay, and changes arrive in colorChanged.
        colorButton = new OColorButton(this, Color.ORANGE);

        // Build Panel
        viewPanel = OrbitComponents.createPanel(new BorderLayout());
        viewPanel.add(getViewerComponent().getComponent(), BorderLayout.CENTER);

        JPanel topPanelBetween = OrbitComponents.createPanel(new HorizontalLayout());
        topPanelBetween.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.visible", "Visible")), HorizontalLayout.place(0));
        topPanelBetween.add(visibleCheckBox, HorizontalLayout.place(2));
        topPanelBetween.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.color", "Color")), HorizontalLayout.place(15));
        topPanelBetween.add(colorButton.getComponent(), HorizontalLayout.place(2));
        topPanelBetween.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.thickness", "Thickness")), HorizontalLayout.place(15));
        Components.setPreferredWidth(thicknessSlider, 140);
        topPanelBetween.add(thicknessSlider, HorizontalLayout.place(2));
        topPanelBetween.add(new JLabel(Settings.getLanguage("clash_detection.slice.viewer.position", "Position")), HorizontalLayout.place(15));
        Components.setPreferredWidth(positionSlider, 140);
        topPanelBetween.add(positionSlider, HorizontalLayout.place(2));

        JPanel topPanelCenter = OrbitComponents.createPanel(new FlowLayout());
        topPanelCenter.add(topPanelBetween);

        topPanel = OrbitComponents.createPanel(new BorderLayout());
        topPanel.add(topPanelCenter, BorderLayout.CENTER);

        // Draw the slice box as overlay in the parent viewer
        parentViewer.getViewComponent().addStaticViewOverlay(this);

        // Listen to the renders of the slice viewport
        viewer.getViewComponent().getViewport().addListener(this);

        // Create Position Shape Target Element
        new PositionShapeOverlay(this);

        // Open orbit client
        try {
            // If creation or opening throws, the error is only logged and construction goes on.
            // orbitClient may then be null, and openDataSet and closeDataSet catch the resulting
            // exception and log it.
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception ex) {
            Message.printError(SliceViewer.class.getSimpleName(), ex, "Error while opening orbit client");
        }

        // Define background color for each viewport
        BackgroundColorFunction backgroundColorFunction =
                (BackgroundColorFunction) getDesktop().getViewportFunctionManager().findFunction(BackgroundColorFunction.class);
        // createVerticalSlice also copies the parent viewer's background directly before each
        // positioning.
        backgroundColorFunction.addViewportComponent(getViewer().getViewComponent());
    }

    /**
     * Returns null after logging when opening fails, including when the client could not be
     * created.
     */
    public final I_DataSet openDataSet(String url) {
        I_DataSet result = null;
        try {
            result = orbitClient.openDataSet(url);
        } catch (Exception ex) {
            Message.printError(SliceViewer.class.getSimpleName(), ex, "Error while open dataset");
        }
        return result;
    }

    public final void closeDataSet(String url) {
        try {
            orbitClient.closeDataSet(url);
        } catch (Exception ex) {
            Message.printError(SliceViewer.class.getSimpleName(), ex, "Error while close dataset");
        }
    }

    public final JPanel getViewPanel() {
        return viewPanel;
    }

    public final JPanel getTopPanel() {
        return topPanel;
    }

    /**
     * Returns the UIF desktop.
     */
    private UIFDesktop getDesktop() {
        return application.getDesktop();
    }

    public final Viewer getParentViewer() {
        return parentViewer;
    }

    /**
     * May be null, in which case positionView leaves both the camera and slicePoint unchanged.
     */
    public final String getParentCRS() {
        return parentViewer.getViewCRS();
    }

    public final Viewer getViewer() {
        return viewer;
    }

    public final ViewerComponent getViewerComponent() {
        return viewer.getViewComponent();
    }

    /**
     * Reads the toggle button owned by the slice component; the parent viewer overlay is drawn
     * only while it is selected.
     */
    public final boolean positionShapeSelected() {
        return sliceComponent.getToggleButtonPositionShape().isSelected();
    }

    public final ClashDetectionDataType getDataType() {
        return sliceComponent.getDataType();
    }

    /**
     * Goes through the current data type on each call, so the manager follows whatever data type
     * the slice component holds.
     */
    public final ShapeManager getShapeManager() {
        return getDataType().getShapeManager();
    }

    /**
     * Sets the view position to a point with a direction.
     *
     * @param point     Point
     * @param direction Direction
     * @param thickness Thickness
     */
    private void positionView(OPoint3D point, OPoint3D direction, double thickness) {
        String crs = getParentCRS();
        // Without a view CRS the camera cannot be placed, so the call does nothing and slicePoint
        // keeps its previous value.
        if (crs == null) {
            return;
        }

        // Keep this point for the function
        slicePoint = point;

        // Get the position of the camera
        double distance = 10;
        // The camera sits 10 units from the point along direction: for point (5,5,0) and direction
        // (1,0,0) it lands at (15,5,0).
        OPoint3D cameraPoint = point.add(direction.scale(distance));

        // Get the pan/tilt so the camera points in this direction
        OPoint3D cameraDirection = point.subtract(cameraPoint);
        // The camera looks from cameraPoint back at the point, along minus direction times 10, for
        // example (-10,0,0) in the case above. Pan and tilt are derived from that vector.
        double pan = ViewProjection.getPanAngle(cameraDirection);
        double tilt = ViewProjection.getTiltAngle(cameraDirection);

        // viewportPreRender casts the render raster to ViewRasterParallel, which relies on this
        // projection being parallel. Both callers pass a world size per pixel as the thickness
        // argument.
        viewer.setParallelProjection();
        viewer.setViewPosition(crs, cameraPoint, pan, tilt, 0, thickness, true);
    }

    /**
     * Updates the views to show the profiles at a new location on the center line.
     *
     * @param height Height of the profile
     */
    public final void createVerticalSlice(int height) {
        viewer.setViewBackground(parentViewer.getViewBackground());

        ViewerComponent viewComponent = getViewerComponent();
        viewComponent.render(true);

        ShapeManager shapeManager = getShapeManager();
        // The metric line is the clash line currently used as the section centre; the identity
        // check below finds its place in the full clash line list.
        OLine3D centerLine = shapeManager.getMetricLine();

        // Position the profile
        buildSliceFromLine(centerLine, shapeManager.getMetricCRS(), getParentCRS(), true, height);

        // Reset sliders
        double offset = 0;
        double total = 0;

        // The slider spans the summed length of all clash lines and starts at the length that
        // precedes the metric line. With lengths 10, 25 and 5 and the metric line second, the
        // range is 0 to 40 and the value is 10.
        ArrayList<ClashLine> clashLines = shapeManager.getClashLines();
        for (int i = 0; i < clashLines.size(); i++) {
            ClashLine clashLine = clashLines.get(i);
            OLine3D line = clashLine.getLine();
            // This is an identity comparison: the metric line must be the very object held by a
            // ClashLine, otherwise offset stays 0.
            if (line == centerLine) {
                offset = total;
            }
            total += line.getLength();
        }

        positionSlider.setMinimum(0);
        // The cast truncates, so a total of 40.9 gives a maximum of 40. Because this object
        // listens to the slider, any value change here fires stateChanged, which positions the
        // slice again without keepZ.
        positionSlider.setMaximum((int) total);
        positionSlider.setValue((int) offset);
    }

    public static double[] getZValues(ShapeManager sm, SPath shape, double defaultPosition) {
        // Returns the height range and the lowest world Z of a shape, widened to include
        // defaultPosition, or null after logging when the manager, its reference frame or every
        // shape is missing, or when anything throws. A given shape takes precedence over the
        // manager's selected shape. For world Z values 2, 5 and 9 with defaultPosition 0 the
        // result is {9, 0}; with defaultPosition 4 it is {7, 2}.
        try {
            if (sm == null) {
                Message.printError(SliceViewer.class.getSimpleName(), "No shape manager");
                return null;
            }

            ReferenceFrame referenceFrame = sm.getReferenceFrame();
            if (referenceFrame == null) {
                Message.printError(SliceViewer.class.getSimpleName(), "No reference frame");
                return null;
            }

            SPath selectedShape = null;
            if (shape != null) {
                selectedShape = shape.copy(true);
            }

            if (selectedShape == null) {
                selectedShape = sm.getSelectedShape();
            }

            if (selectedShape == null) {
                Message.printError(SliceViewer.class.getSimpleName(), "No shape");
                return null;
            }

            selectedShape = selectedShape.copy(true);
            // Each coordinate goes through getWorldPosition, which swaps Y and Z before the frame
            // transform, so the Z compared here is the world Z.
            CoordinateIterator ci = selectedShape.getCoordinateIterator();
            double minZ, maxZ, z;
            minZ = maxZ = 0;
            // The first coordinate seeds both extremes. A shape with no coordinates leaves both at
            // 0, so the range then spans 0 and defaultPosition.
            boolean first = true;

            while (ci.hasNext()) {
                OPoint3D wp = getWorldPosition(referenceFrame, ci.next());
                z = wp.getZ();

                if (first) {
                    minZ = z;
                } else {
                    if (z < minZ) {
                        minZ = z;
                    }
                }

                if (first) {
                    maxZ = z;
                } else {
                    if (z > maxZ) {
                        maxZ = z;
                    }
                }
                first = false;
            }

            // Folding in defaultPosition keeps the caller's reference height inside the range;
            // buildSliceFromLine passes the Z of the metric line's first point.
            minZ = Math.min(defaultPosition, minZ);
            maxZ = Math.max(defaultPosition, maxZ);
            double deltaZ = maxZ - minZ;

            return new double[]{deltaZ, minZ};

        } catch (Exception ex) {
            Message.printError(SliceViewer.class.getSimpleName(), ex, "Error while get Z values");
        }

        return null;
    }

    /**
     * Computes a position and direction for the profile along an arbitrary line, then positions the view.
     *
     * @param line          Metric line
     * @param lineCRS       Metric line CRS
     * @param viewCRS       Viewer CRS
     * @param keepZ         Keep z value
     * @param defaultHeight Height used when the viewer component has no height yet
     */
    private void buildSliceFromLine(OLine3D line, String lineCRS, String viewCRS, boolean keepZ, int defaultHeight) {
        if (line == null) {
            Message.printError(SliceViewer.class.getSimpleName(), "No metric line!");
            return;
        }

        // Create a perpendicular cutting plane without thickness
        // Determine centerX and centerY where the cutting plane intersects the profile center
        Coord3dDouble centerCoordinate = line.getPoint0().getCoordinate();
        // The section is centred on the line's first point in lineCRS, and that point's Z becomes
        // the reference height that getZValues folds into the range.
        double referenceZ = centerCoordinate.getZ();

        double[] zValues = getZValues(getShapeManager(), null, referenceZ);
        if (zValues == null) {
            Message.printError(SliceViewer.class.getSimpleName(), "Can't get the z values!");
            return;
        }

        double deltaZ = zValues[0];
        Message.print(SliceViewer.class.getSimpleName(), "Delta Z is = " + deltaZ);

        double minZ = zValues[1];
        Message.print(SliceViewer.class.getSimpleName(), "Minimum Z is = " + minZ);

        // Working in 2D, a line perpendicular to the metric line is built through its first point;
        // it gives the horizontal axis of the section.
        OPoint2D centerPoint2D = line.getPoint0().to2D();
        OLine2D line2D = OLine2D.fromPoints(centerPoint2D, line.getPoint1().to2D());
        OLine2D perpLine2D = line2D.getPerpendicular(centerPoint2D);
        OPoint2D otherPoint2D = perpLine2D.getPoint1();

        // Find XY points 4 units on each side of the center point
        perpLine2D = new OLine2D(centerPoint2D, otherPoint2D, false);
        // These two points lie 4 units on either side of the first point along the perpendicular,
        // so their XY midpoint is the first point itself.
        OPoint2D p10 = perpLine2D.getPointAtDistance(4);
        OPoint2D p11 = perpLine2D.getPointAtDistance(-4);

        // Z will be the midpoint
        double z = minZ + deltaZ / 2;
        // Both points take the middle of the Z range, so with minZ 0 and deltaZ 9 the section
        // centre sits at height 4.5.
        OPoint3D p0 = new OPoint3D(p10.getX(), p10.getY(), z, false);
        OPoint3D p1 = new OPoint3D(p11.getX(), p11.getY(), z, false);

        // Compute the points in the viewer CRS
        Coord3dDouble pointCoordinate0 = (Coord3dDouble) ControlManager.transformCoordinateTo(p0.getCoordinate(), lineCRS, viewCRS);
        Coord3dDouble pointCoordinate1 = (Coord3dDouble) ControlManager.transformCoordinateTo(p1.getCoordinate(), lineCRS, viewCRS);

        // Get the direction of the metric line (use arbitrarily the first point)
        Coordinate point0 = ControlManager.transformCoordinateTo(line.getPoint0().getCoordinate(), lineCRS, viewCRS);
        Coordinate point1 = ControlManager.transformCoordinateTo(line.getPoint1().getCoordinate(), lineCRS, viewCRS);
        // The direction runs from the line's second point toward its first, so positionView puts
        // the camera beyond the first point, looking toward the second.
        OPoint3D direction = OLine3D.fromCoordinates(point1, point0).getDirection();

        // Set viewer position
        if (keepZ) {
            positionSliceWithThickness(OPoint3D.fromCoordinate(pointCoordinate1, false), OPoint3D.fromCoordinate(pointCoordinate0, false), direction, deltaZ, defaultHeight);
        } else {
            positionSlice(OPoint3D.fromCoordinate(pointCoordinate1, false), OPoint3D.fromCoordinate(pointCoordinate0, false), direction);
        }
    }

    /**
     * Sets the view position to a location between two points.
     *
     * @param point0          Point 0
     * @param point1          Point 1
     * @param direction       Direction
     * @param thickness       Thickness
     * @param defaultPosition Height used when the viewer component has no height yet
     */
    private void positionSliceWithThickness(OPoint3D point0, OPoint3D point1, OPoint3D direction, double thickness, int defaultPosition) {
        // Get the center between the two points
        OPoint3D centerPoint = OPoint3D.getAverage2(point0, point1);

        // Get the direction
        if (direction == null) {
            // When no direction is given, a horizontal one is used instead: perpendicular to
            // point0 to point1 and set to length 1.
            direction = point1.subtract(point0).crossProduct(OPoint3D.UNIT_Z).setLength(1);
        }

        // Compute position of the camera from the center
        ViewerComponent viewComponent = getViewerComponent();
        // The real component height wins; defaultPosition covers the case where the slice panel
        // has not been laid out yet and reports 0.
        int height = viewComponent.getComponent().getHeight();

        if (height == 0) {
            height = defaultPosition;
        }

        // 0.02 remains only when both the component height and defaultPosition are 0. Otherwise
        // the Z range plus 50% is spread over the height: a range of 30 over 600 pixels gives 30 ×
        // 1.5 / 600 = 0.075 units per pixel, so the view covers 45 units vertically.
        double pixelSize = 0.02;
        if (height != 0) {
            pixelSize = thickness * 1.5 / height;
        }

        positionView(centerPoint, direction, pixelSize);
    }

    /**
     * Sets the view position to a location between two points.
     *
     * @param point0    Point 0
     * @param point1    Point 1
     * @param direction Direction
     */
    private void positionSlice(OPoint3D point0, OPoint3D point1, OPoint3D direction) {
        // Get the center between the two points
        OPoint3D centerPoint = OPoint3D.getAverage2(point0, point1);

        // Get the direction
        if (direction == null) {
            // Same horizontal fallback as positionSliceWithThickness; the zoom is kept by passing
            // the viewer's current pixel size on to positionView.
            direction = point1.subtract(point0).crossProduct(OPoint3D.UNIT_Z).setLength(1);
        }

        // Position view to this location
        positionView(centerPoint, direction, viewer.getViewRasterPixelSize());
    }

    // ***************************************************************
    // Listeners
    // ***************************************************************

    @Override
    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only the parent viewer repaints, since the check box affects only the overlay drawn
        // there.
        if (source == visibleCheckBox) {
            parentViewer.getViewComponent().render(true);
        }
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        // The thickness value is read in viewportPreRender, so re-rendering the slice viewer is
        // what rebuilds the clip box.
        if (source == thicknessSlider) {
            getViewerComponent().render(true);
        }

        if (source == positionSlider) {
            // The value is a distance along the clash lines laid end to end. The slice component
            // is told first, then the metric line is read back from the shape manager and the
            // section is rebuilt without keepZ, at the current pixel size.
            int location = positionSlider.getValue();
            sliceComponent.setNewShapePosition(location);

            ShapeManager sm = getShapeManager();
            buildSliceFromLine(sm.getMetricLine(), sm.getMetricCRS(), getParentCRS(), false, 0);
        }
    }

    @Override
    public final void viewportPreRender(I_Viewport i_Viewport) {
        // Runs before each render of the slice viewport. Until positionView has stored slicePoint,
        // only the existing clip is copied into the viewport.
        if (slicePoint != null) {
            ViewProjection viewProjection = viewer.getRenderViewProjection();

            // The unit axes of view space are converted in place into world-relative directions,
            // which become the box's three axes.
            OPoint3D x0 = new OPoint3D(1, 0, 0, true);
            OPoint3D y0 = new OPoint3D(0, 1, 0, true);
            OPoint3D z0 = new OPoint3D(0, 0, 1, true);
            viewProjection.viewToWorldRelative(x0, x0);
            viewProjection.viewToWorldRelative(y0, y0);
            viewProjection.viewToWorldRelative(z0, z0);

            // The slider range 1 to 200 maps to 0.01 to 2.00, and the label shows the value with
            // two decimals.
            double boxThickness = thicknessSlider.getValue() / 100.0;
            thicknessLabel.setText(Numbers.doubleToString(boxThickness, 2));

            // Create the box
            // Cut cursor
            OLine3D cursorLine = new OLine3D(viewProjection.getOrigin(), viewProjection.getOrigin().add(z0), false);
            OPlane3D cursorPlane = OPlane3D.create(slicePoint, z0);
            OPoint3D point = cursorPlane.getLineIntersection(cursorLine);
            ViewRasterParallel viewRasterParallel = (ViewRasterParallel) viewProjection.getRaster();
            double viewPixelSize = viewRasterParallel.getPixelSize();
            // Width and height are the view's pixel counts times the world size of a pixel, which
            // is the visible extent: 800 × 600 pixels at 0.05 give 40 × 30 units.
            double boxWidth = viewProjection.getWidth() * viewPixelSize;
            double boxHeight = viewProjection.getHeight() * viewPixelSize;
            SpatialBox spatialBox = new SpatialBox(viewProjection.getCRS(), point, 1, 1, 1);
            // Half of each extent is passed on, so with thickness 1.00 the Z size set is 0.5.
            spatialBox.setSizeX(boxWidth * 0.5);
            spatialBox.setSizeY(boxHeight * 0.5);
            spatialBox.setSizeZ(boxThickness * 0.5);
            spatialBox.setDirections(x0, y0, z0);

            // Set the position calculator on the cursor
            viewer.getViewCursor().setPositionCalculator(new CalculatorPlane3D(cursorPlane));

            // The box becomes the slice viewer's clip, and the cursor now resolves positions on
            // the section plane. renderViewportOverlay reads the clip back through
            // viewer.getViewClip to draw it in the parent viewer.
            ViewClipBox viewClipBox = ViewClipBox.createViewClipBox(spatialBox, 12, 23);
            viewer.setViewClip(viewClipBox);

            // The parent viewer is re-rendered only while its overlay is visible, so that it shows
            // the box for the new view.
            if (visibleCheckBox.isSelected()) {
                parentViewer.getViewComponent().render(true);
            }
        }

        // Set the view clip in the view definition
        ViewDefinition viewDefinition = i_Viewport.getViewDefinition();
        // Runs on every pre-render: whatever clip the viewer holds, possibly none, is copied into
        // the viewport's view definition, and the definition is written back.
        viewDefinition.setViewClip(viewer.getViewClip());
        i_Viewport.setViewDefinition(viewDefinition);
    }

    @Override
    public final void viewportPostRender(I_Viewport i_Viewport) {
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g2, ViewDefinition vd,
                                            TreeMap<String, Object> map) {
        // Draws in the parent viewer only when the position-shape toggle and the visible check box
        // are both on, the slice viewer has a clip box, and the render map holds a ViewBuffer
        // under its simple class name.
        if (positionShapeSelected()) {
            if (!visibleCheckBox.isSelected()) {
                return;
            }

            ViewClipBox viewClipBox = (ViewClipBox) viewer.getViewClip();
            if (viewClipBox == null) {
                return;
            }

            SpatialBox spatialBox = viewClipBox.getBox();
            ViewBuffer viewBuffer = (ViewBuffer) map.get(ViewBuffer.class.getSimpleName());
            if (viewBuffer == null) {
                return;
            }

            // The chosen color and a darker shade of it are both handed to SpatialBox.draw
            // together with the fixed numeric arguments.
            Color color = colorButton.getColor();
            spatialBox.draw(g2, viewBuffer, color, 0.4, color.darker(), 1, 0.25);
        }
    }

    @Override
    public final void colorChanged(OColorButton component, Color color) {
        // A new color changes only the overlay, so only the parent viewer repaints.
        parentViewer.getViewComponent().render(true);
    }

    /**
     * Computes a world position of an I_Coordinate defined relative to an I_ReferenceFrame.
     *
     * @param referenceFrame Reference frame
     * @param coordinate     Coordinate
     * @return Point
     */
    public static OPoint3D getWorldPosition(ReferenceFrame referenceFrame, Coordinate coordinate) {
        // The coordinate's Y and Z are swapped before the frame transform, so (1, 2, 3) becomes
        // the frame point (1, 3, 2), which frameToWorld then converts in place.
        OPoint3D point = new OPoint3D(coordinate.getX(), coordinate.getZ(), coordinate.getY(), true);
        referenceFrame.frameToWorld(point, point);
        return point;
    }

    /**
     * Transform point in the target CRS, if transformation available
     *
     * @param point     Point to transform
     * @param sourceCRS The source CRS
     * @param targetCRS The target CRS
     * @return The point transformed, or the given point if no transformation is available
     */
    public static OPoint3D transformPointToTargetCRS(OPoint3D point, String sourceCRS, String targetCRS) {
        // When no transform exists between the two CRSs, the same instance is returned unchanged;
        // otherwise a new point is built from the transformed coordinate.
        if (Transform.canTransform(sourceCRS, targetCRS)) {
            CRSCoordinate crsCoordinate = new CRSCoordinate(sourceCRS, point.getCoordinate());
            CRSCoordinate transformCRSCoordinate = crsCoordinate.transformTo(targetCRS);
            return OPoint3D.fromCoordinate(transformCRSCoordinate.getCoordinate(), true);
        }
        return point;
    }

    /**
     * Select position shape on path
     */
    public final void selectPositionShapeOnPath() {
        try {
            Message.print(SliceViewer.class.getSimpleName(), "Add active function 'Position Shape'");

            // Set current function
            PositionShapeFunction positionFunction = new PositionShapeFunction(this);
            Cursor cursor = CursorFactory.create("cursor_pan.gif", new Cursor(Cursor.HAND_CURSOR), "Position Shape");
            positionFunction.setDefaultCursor(cursor);
            viewer.setActiveFunction(positionFunction);
        } catch (Exception ex) {
            Message.printError(SliceViewer.class.getSimpleName(), ex, "Error while select position shape on path");
        }
    }

    /**
     * Deselect position shape on path
     */
    public final void deselectPositionShapeOnPath() {
        try {
            // Restores the viewer's default function and repaints the slice view; exceptions are
            // logged and not rethrown.
            viewer.setActiveFunction(viewer.getDefaultFunction());
            getViewerComponent().render();
        } catch (Exception ex) {
            Message.printError(SliceViewer.class.getSimpleName(), ex, "Error while deselect position shape on path");
        }
    }
}
