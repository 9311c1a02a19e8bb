package com.torvibex.app.torvibex.tool.center_areas;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.edit.function.point.Planigraph;
import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*****************************************************************************************
 * This class manages the first side panel for the center area tool.
 */
public class CreateAreasSidePanel implements I_ViewportOverlay, DataSetList.Listener,
    ObjectListListener, ToolAction.Listener, ActionListener, ListSelectionListener {

    // *********************************************
    // ************** Attributes ***************
    // *********************************************

    /** Reference on the application. */
    private Application application;

    /** A reference on the desktop. */
    private UIFDesktop desktop;

    /** The main panel. */
    private JPanel mainPanel;

    /** The GET tool action. */
    private ToolAction getLineAction;

    /** The Save Area tool action. */
    private ToolAction saveAreaAction;

    /** The hint label of this panel. */
    private JLabel hintLabel;

    /** The Start button. */
    private JButton startButton;

    /** The GET button. */
    private JButton getLineButton;

    /** The Change Orientation button. */
    private JButton changeOrientationButton;

    /** The Clear button. */
    private JButton clearButton;

    /** The Save Area button. */
    private JButton saveAreaButton;

    /** The itemModel for the list of next items. */
    private DefaultListModel<ItemHolder> itemModel;

    /** The next items list. */
    private JList itemList;

    /** The ScrollPane which contains the next items list. */
    private JScrollPane listScrollPane;

    /** The line currently selected in the workspace. */
    private LineResult selectedLine;

    /** The line being built once the tool has been started. */
    private LineResult workingLine;

    /** The boolean used to ignore the listener when needed. */
    private boolean suppressSelection;


    // *********************************************
    // *************** Constructor *****************
    // *********************************************

    /**
     * Creates the side panel with buttons and associates listener on it.
     * @param application Reference on the application.
     */
    public CreateAreasSidePanel(Application application) {

        // Initialize the properties.
        this.application = application;
        this.desktop = this.application.getDesktop();

        // Create actions for button.
        this.getLineAction = ToolActionFactory.create(
            "get_line", "create_areas.action.get_line", "Get",
            "Get selected line", this);
        this.saveAreaAction = ToolActionFactory.create(
            "save_area", "create_areas.action.save_area", "Save Area",
            "Save area to recordable dataset", this);

        // Initialize main panel.
        this.hintLabel = OrbitComponents.createLabel("Select one line object to start");
        this.startButton = OrbitComponents.createButton(OrbitNaming.getStartText());
        this.startButton.addActionListener(this);
        this.getLineButton = this.getLineAction.createButton(true, false, true);
        this.changeOrientationButton = OrbitComponents.createButton("Change Orientation");
        this.changeOrientationButton.addActionListener(this);
        this.clearButton = OrbitComponents.createButton(OrbitNaming.getClearText());
        this.clearButton.addActionListener(this);
        this.saveAreaButton = this.saveAreaAction.createButton(true, false, true);

        // Initialize the list of next items.
        this.itemModel = new DefaultListModel<>();
        this.itemList = OrbitComponents.createList(this.itemModel);
        this.itemList.addListSelectionListener(this);
        // Single selection, because Get applies exactly one suggestion.
        this.itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.listScrollPane = OrbitComponents.createScrollPane(this.itemList);
        this.listScrollPane.setBorder(OrbitBorders.createLineBorder());
        Components.setPreferredHeight(this.listScrollPane, 100);
        Components.setPreferredWidth(this.listScrollPane, 180);


        // First line : info.
        JPanel line1 = OrbitComponents.createPanel(
            new HorizontalLayout(0, 0.5f));
        line1.add(this.hintLabel, HorizontalLayout.place(0));
        line1.add(this.startButton, HorizontalLayout.place(0));
        line1.add(this.getLineButton, HorizontalLayout.place(5));
        line1.add(this.clearButton, HorizontalLayout.place(5));
        JPanel line1_1 = OrbitComponents.createPanel(
            new FlowLayout(FlowLayout.CENTER, 0, 0));
        line1_1.add(line1);

        // Last line : Change orientation button.
        JPanel line2 = OrbitComponents.createPanel(
            new HorizontalLayout(0, 0.5f));
        line2.add(
            this.changeOrientationButton, HorizontalLayout.place(0));
        JPanel line2_2 = OrbitComponents.createPanel(
            new FlowLayout(FlowLayout.CENTER, 0, 0));
        line2_2.add(line2);

        // Input panel.
        JPanel inputPanel = OrbitLookAndFeel.createSideBarPanel(
            new VerticalLayout(0, 0.0f));
        inputPanel.add(line1_1, VerticalLayout.place(0, true));
        inputPanel.add(this.listScrollPane, VerticalLayout.place(
            5, true));
        inputPanel.add(line2_2, VerticalLayout.place(5, true));

        // Input section.
        JPanel inputSection = OrbitComponents.createPanel(
            new VerticalLayout(0, 0.0f));
        inputSection.add(ManageProjectUtils.getHeadingInput(),
            VerticalLayout.place(0, true));
        inputSection.add(inputPanel, VerticalLayout.place(5, true));

        // Save area button.
        JPanel line3 = OrbitComponents.createPanel(
            new HorizontalLayout(0, 0.5f));
        line3.add(this.saveAreaButton, HorizontalLayout.place(0));
        JPanel line3_3 = OrbitComponents.createPanel(
            new FlowLayout(FlowLayout.CENTER, 0, 0));
        line3_3.add(line3);

        // Output panel.
        JPanel outputPanel = OrbitLookAndFeel.createSideBarPanel(
            new VerticalLayout(0, 0.0f));
        outputPanel.add(line3_3, VerticalLayout.place(0, true));

        // Output section.
        JPanel outputSection = OrbitComponents.createPanel(
            new VerticalLayout(0, 0.0f));
        outputSection.add(ManageProjectUtils.getHeadingOutput(),
            VerticalLayout.place(0, true));
        outputSection.add(outputPanel,
            VerticalLayout.place(5, true));

        // Main panel.
        this.mainPanel = OrbitComponents.createPanel(
            new VerticalLayout(0, 0.5f));
        this.mainPanel.add(inputSection,
            VerticalLayout.place(0, 0.5f, true, false));
        this.mainPanel.add(outputSection,
            VerticalLayout.place(5, 0.5f, true, false));

        // Add the panel as listener.
        this.desktop.getSelectedObjectList().addListener(this);
        this.desktop.getDataSetList().addListener(this);
        // The panel is registered as an overlay so renderViewportOverlay draws the working line
        // and the selected suggestion.
        this.desktop.getViewportComponent().addOverlay(this);
        // This sets the initial state: nothing is selected, so only the hint shows and both
        // actions are disabled.
        updateButtons();

        // Add actions to the keyboard manager.
        this.desktop.getKeyboardManager().add(this.getLineAction);
        this.desktop.getKeyboardManager().add(this.saveAreaAction);
    }

    // *********************************************
    // *************** Methods *****************
    // *********************************************

    /**
     * Returns the panel.
     * @return Panel.
     */
    public JPanel getPanel() {

        return this.mainPanel;
    }

    /**
     * Returns the recordable model item if it is an editable
     * area model with a defined CRS.
     * @return ModelItem
     */
    private ModelItem getRecordableModelItem() {

        // Any failed check or exception yields null, which keeps Save disabled.
        ModelItem modelItem;

        try {

            // Get the recordable and check it.
            modelItem = desktop.getDataSetList().getRecordable();
            if (null == modelItem) { return null; }

            // Get recordable properties.
            I_DataSet dataSet = modelItem.getDataSet();
            ModelDefinition model = modelItem.getModel();

            // Check the data set.
            if (null == dataSet) { return null; }
            if (null == model) { return null; }
            if (false == dataSet.isContentEditable()) { return null; }
            // The model must hold areas.
            if (6 != model.getSpatialObjectType()) { return null; }

            // Get the CRS.
            String crs = dataSet.getDataSetDescription().getCRS();
            // A recordable without a CRS is refused because saveArea transforms the working line
            // into this CRS.
            if (null == crs) { return null; }

        } catch (Exception ex) {

            // Print error and return null.
            Message.printError("CreateAreasSidePanel", ex,
                "Error while get recordable area model item.");
            return null;
        }

        return modelItem;
    }

    /**
     * Updates the start button, the get button, the change orientation
     * button and the list according to the object selection.
     */
    private void updateButtons() {

        // All controls start hidden and are shown by state. No line shows the hint, and a selected
        // line alone shows Start. A working line shows Change Orientation and Clear. Both lines
        // show Get, which is enabled only while a suggestion is selected.
        this.hintLabel.setVisible(false);
        this.startButton.setVisible(false);
        this.getLineAction.setEnabled(false);
        this.getLineButton.setVisible(false);
        this.changeOrientationButton.setVisible(false);
        this.clearButton.setVisible(false);
        this.listScrollPane.setVisible(false);

        if ((null == this.workingLine) && (null == this.selectedLine)) {

            this.hintLabel.setVisible(true);
        }

        if ((null == this.workingLine) && (null != this.selectedLine)) {

            this.startButton.setVisible(true);
        }

        if ((null != this.workingLine) && (null != this.selectedLine)) {

            this.getLineAction.setEnabled(this.itemList.getSelectedValue() != null);
            this.getLineButton.setVisible(true);
        }

        if (null != this.workingLine) {

            this.changeOrientationButton.setVisible(true);
            this.clearButton.setVisible(true);
        }

        // The list shows whenever it has entries, and updateSuggestions fills it only when both
        // lines exist.
        if (this.itemModel.getSize() > 0) {
            this.listScrollPane.setVisible(true);
        }

        // Update the save area button.
        this.saveAreaAction.setEnabled(false);
        if (null != this.workingLine) {
            // Save needs a working line and a recordable item that passes every check in
            // getRecordableModelItem. This is evaluated again on every call.
            this.saveAreaAction.setEnabled(this.getRecordableModelItem() != null);
        }

        // Refresh the viewport panel.
        this.desktop.getViewportComponent().render(false);
    }

    /**
     * Return the coordinates that includes the intersection point
     * with 2D projection.
     * @param intersectionPoint The point to include.
     * @param workingLine2 The Line Result.
     * @return Array of Coordinate
     */
    private static Coordinate[] insertProjectedCoordinates(
        Coordinate intersectionPoint, LineResult workingLine2) {

        // Create a list of coordinates.
        ArrayList<Coordinate> list = new ArrayList<Coordinate>();

        // Create a projection point.
        OPoint2D point0 = OPoint2D.fromCoordinate(intersectionPoint, false);

        // Extract the coordinate model.
        CoordinateModel model = workingLine2.getCoordinateModel();

        // Extract the segments from the line.
        LineSegment[] segments = workingLine2.getLineSegments();
        // Among the segments whose projection parameter lies in 0..1, the one whose foot of the
        // perpendicular lies nearest the point is the crossing segment. Start points up to and
        // including that segment are kept, then the foot. If none matches, every start point is
        // kept. The end vertex of the last segment is never added. Example: A-B-C with the point
        // on B-C gives A, B, X.
        Coordinate foot = null;
        int footIndex = -1;
        double footDistance = 0;
        for (int i = 0; i < segments.length; i++) {

            // Extract the point and create a line.
            LineSegment segment = segments[i];
            Coordinate p0 = segment.getPoint0();
            Coordinate p1 = segment.getPoint1();
            OLine2D v = OLine2D.fromCoordinates(p0, p1);

            // Get the projection from point.
            double alpha = v.getProjection(point0);
            if ((alpha >= 0) && (alpha <= 1)) {

                // Create the interesection point with XY coordinates only.
                OPoint2D p2d = v.getPoint(alpha);
                // The inserted point takes X and Y from the projection, and Z from the segment's
                // end point when the model has Z.
                Coordinate point00 = CoordinateModel.createCoordinate(
                    model.hasComponentZ(), model.hasComponentM());
                point00.setX(p2d.getX());
                point00.setY(p2d.getY());
                if (model.hasComponentZ()) {
                    point00.setZ(p1.getZ());
                }

                // Keep the foot nearest the intersection point.
                double distance = CoordinateUtils.distance2D(point00, intersectionPoint);
                if ((null == foot) || (distance < footDistance)) {
                    foot = point00;
                    footIndex = i;
                    footDistance = distance;
                }
            }
        }

        // Add the start points up to the crossing segment, then the foot.
        int count = (null == foot) ? segments.length : (footIndex + 1);
        for (int i = 0; i < count; i++) {
            list.add(segments[i].getPoint0());
        }
        if (null != foot) {
            list.add(foot);
        }

        // Return list.
        return list.toArray(new Coordinate[0]);
    }

    /**
     * Return all coordinates after the intersection point
     * until the end point.
     * @param intersectionPoint The point to include.
     * @param workingLine2 The Line Result.
     * @return Array of Coordinate
     */
    private static Coordinate[] getCoordinatesForward(
        Coordinate intersectionPoint,
        LineResult workingLine2) {

        // Create a list of coordinates.
        ArrayList<Coordinate> list = new ArrayList<Coordinate>();

        // Create a projection point.
        OPoint2D point0 = OPoint2D.fromCoordinate(intersectionPoint, false);

        // Extract the segments from the line.
        LineSegment[] segments = workingLine2.getLineSegments();
        // The crossing segment is the one whose foot of the perpendicular lies nearest the point.
        // From that segment on, every segment's end point is taken. Example: P-Q-R-S crossed on
        // Q-R gives R, S. If no segment matches, the result is empty.
        int crossing = CreateAreasSidePanel.getCrossingSegment(point0, segments, false);
        for (int i = (crossing < 0) ? segments.length : crossing; i < segments.length; i++) {
            list.add(segments[i].getPoint1());
        }

        // Return list.
        return list.toArray(new Coordinate[0]);
    }

    /**
     * Return all coordinates from the intersection point back
     * to the start point in a reverse order.
     * @param intersectionPoint The point to include.
     * @param workingLine2 The Line Result.
     * @return Array of Coordinate
     */
    private static Coordinate[] getCoordinatesBackward(
        Coordinate intersectionPoint,
        LineResult workingLine2) {

        // Create a list of coordinates.
        ArrayList<Coordinate> list = new ArrayList<Coordinate>();

        // Create a projection point.
        OPoint2D point0 = OPoint2D.fromCoordinate(intersectionPoint, false);

        // Extract the segments from the line.
        LineSegment[] segments = workingLine2.getLineSegments();
        // The crossing segment is the one whose foot of the perpendicular lies nearest the point.
        // From that segment back, every segment's start point is taken. Example: P-Q-R-S crossed
        // on Q-R gives Q, P. If no segment matches, the result is empty.
        int crossing = CreateAreasSidePanel.getCrossingSegment(point0, segments, true);
        for (int i = crossing; i >= 0; i--) {
            list.add(segments[i].getPoint0());
        }

        // Return list.
        return list.toArray(new Coordinate[0]);
    }

    /**
     * Returns the index of the segment whose foot of the perpendicular from the point lies on the
     * segment and nearest the point, or -1 if the point projects onto no segment. On a tie the
     * first segment in walking order wins; backward walks from the last segment.
     * @param point The point.
     * @param segments The segments.
     * @param backward True to walk from the last segment back, each measured end to start.
     * @return index or -1
     */
    private static int getCrossingSegment(OPoint2D point, LineSegment[] segments,
        boolean backward) {

        int crossing = -1;
        double crossingDistance = 0;
        for (int j = 0; j < segments.length; j++) {
            int i = backward ? (segments.length - 1 - j) : j;
            OLine2D v = backward
                ? OLine2D.fromCoordinates(segments[i].getPoint1(), segments[i].getPoint0())
                : OLine2D.fromCoordinates(segments[i].getPoint0(), segments[i].getPoint1());
            double alpha = v.getProjection(point);
            if ((alpha >= 0) && (alpha <= 1)) {
                double distance = v.getPoint(alpha).getDistance(point);
                if ((crossing < 0) || (distance < crossingDistance)) {
                    crossing = i;
                    crossingDistance = distance;
                }
            }
        }
        return crossing;
    }

    /**
     * Returns the array of coordinates with an order that depends
     * on which endpoint equals the extra point.
     * @param nextPoint The extra point.
     * @param workingLine2 The Line Result.
     * @return Array of Coordinate
     */
    private static Coordinate[] getCoordinatesFromEndpoint(Coordinate nextPoint,
        LineResult workingLine2) {

        // Create a list of coordinates.
        ArrayList<Coordinate> list = new ArrayList<Coordinate>();

        // Extract the coordinates from the line.
        SPath path = workingLine2.getSPath();
        Coordinate[] coordinates = path.listCoordinates();

        // Get the endpoint coordinates of the line.
        Coordinate firstPoint = workingLine2.getStartCoordinate();
        Coordinate endPoint = workingLine2.getEndCoordinate();

        // Add respectively (check the points are exactly equal).
        if (nextPoint.isEqual(firstPoint)) {
            // A match on the start keeps the line's own order and a match on the end reverses it.
            // If neither matches, the array is empty and the path holds only its first point.
            for (int i = 0; i < coordinates.length; i++) {
                list.add(coordinates[i]);
            }
        } else if (nextPoint.isEqual(endPoint)) {
            for (int i = coordinates.length - 1; i >= 0; i--) {
                list.add(coordinates[i]);
            }
        }

        // Return list.
        return list.toArray(new Coordinate[0]);
    }

    /**
     * Builds the line path.
     * @param mdl Coordinate model.
     * @param point0 The first point.
     * @param coordinatesFromEndpoint The following coordinates.
     * @return SPath
     */
    private static SPath buildPathFromPoint(CoordinateModel mdl, Coordinate point0,
        Coordinate[] coordinatesFromEndpoint) {

        // Create the new path.
        SPath path = new SPath(mdl);

        // Add the new point.
        path.moveTo(point0);

        // Add all extra coordinates.
        for (int i = 0; i < coordinatesFromEndpoint.length; i++) {
            // The path opens at the working line's end, so its first stretch is the jump from
            // there to the chosen endpoint of the selected line.
            path.lineTo(coordinatesFromEndpoint[i]);
        }

        // Return path.
        return path;
    }

    /**
     * Builds the line path.
     * @param mdl Coordinates model.
     * @param coordinatesForward Coordinates forward.
     * @param coordinatesBackward Coordinates backward.
     * @return SPath
     */
    private static SPath buildJoinedPath(CoordinateModel mdl, Coordinate[] coordinatesForward,
        Coordinate[] coordinatesBackward) {

        // Create the new path.
        SPath path = new SPath(mdl);

        // Add all projected point to the working line.
        for (int i = 0; i < coordinatesForward.length; i++) {
            // The first forward coordinate opens the path. The backward part then continues it
            // without a move.
            if (i == 0) {
                path.moveTo(coordinatesForward[i]);
            } else {
                path.lineTo(coordinatesForward[i]);
            }
        }

        // Add the selected line coordinates.
        for (int i = 0; i < coordinatesBackward.length; i++) {
            path.lineTo(coordinatesBackward[i]);
        }

        // Return path.
        return path;
    }

    /**
     * Builds the line path.
     * @param mdl Coordinate model.
     * @param workingLine2 The working line.
     * @param selectedLine2 The selected line.
     * @param doubleReverse Boolean.
     * @return SPath
     */
    private static SPath buildJoinedLinePath(CoordinateModel mdl, LineResult workingLine2,
        LineResult selectedLine2, boolean doubleReverse) {

        // Create the new path.
        SPath path = new SPath(mdl);

        // Add all working line coordinates.
        LineSegment[] segments1 = workingLine2.getLineSegments();
        // Only segment start points of the working line are added. Its end vertex is the
        // coordinate it shares with the selected line.
        for (int i = 0; i < segments1.length; i++) {

            // Extract the point and create a line.
            LineSegment segment = segments1[i];
            Coordinate p0 = segment.getPoint0();

            if (path.isEmpty()) {
                path.moveTo(p0);
            } else {
                path.lineTo(p0);
            }
        }

        // Add the selected line.
        LineSegment[] segments2 = selectedLine2.getLineSegments();
        // The caller passes true when the working line ends at the selected line's end coordinate.
        if (doubleReverse) {

            for (int i = segments2.length - 1; i >= 0; i--) {

                // Extract the point and create a line.
                LineSegment segment = segments2[i];

                if (i == (segments2.length - 1)) {
                    path.lineTo(segment.getPoint1());
                }

                path.lineTo(segment.getPoint0());
            }

        } else {

            // Here the selected line starts at the shared coordinate. Adding each start point plus
            // the final end point therefore gives the whole line without a doubled vertex.
            for (int i = 0; i < segments2.length; i++) {

                // Extract the point and create a line.
                LineSegment segment = segments2[i];
                Coordinate p0 = segment.getPoint0();

                path.lineTo(p0);

                if (i == (segments2.length - 1)) {
                    path.lineTo(segment.getPoint1());
                }
            }
        }

        // Return path.
        return path;
    }

    /**
     * Builds the snapped line path.
     * @param mdl Coordinate model.
     * @param segments1 Array of segments.
     * @param nextPoint The next point.
     * @param segments2 Array of segments.
     * @param doubleReverse Boolean.
     * @return SPath
     */
    private static SPath buildSnappedPath(CoordinateModel mdl, LineSegment[] segments1,
        Coordinate nextPoint, LineSegment[] segments2, boolean doubleReverse) {

        // Create the new path.
        SPath path = new SPath(mdl);

        // Add all projected point to the working line.
        for (int i = 0; i < segments1.length; i++) {

            // Extract the point and create a line.
            LineSegment segment = segments1[i];
            // Only segment start points are kept, so the working line's end vertex is replaced by
            // nextPoint, where its extended last segment meets the selected line.
            Coordinate p0 = segment.getPoint0();

            if (path.isEmpty()) {
                path.moveTo(p0);
            } else {
                path.lineTo(p0);
            }
        }

        // Add the new point.
        path.lineTo(nextPoint);

        // Add all projected point to the working line back.
        if (doubleReverse) {

            // With doubleReverse set, the selected line is taken from its last segment towards its
            // first.
            for (int i = segments2.length - 1; i >= 0; i--) {

                // Extract the point and create a line.
                LineSegment segment = segments2[i];

                if (i == (segments2.length - 1)) {
                    path.lineTo(segment.getPoint1());
                }

                path.lineTo(segment.getPoint0());
            }

        } else {

            // Otherwise each segment adds its start point and the last one also its end point,
            // giving every selected vertex in its own order.
            for (int i = 0; i < segments2.length; i++) {

                // Extract the point and create a line.
                LineSegment segment = segments2[i];
                Coordinate p0 = segment.getPoint0();

                path.lineTo(p0);

                if (i == (segments2.length - 1)) {
                    path.lineTo(segment.getPoint1());
                }
            }
        }

        // Return path.
        return path;
    }

    /**
     * Updates the list of suggestions.
     */
    private void updateSuggestions() {

        // Clear the list.
        this.itemModel.removeAllElements();

        // Check the model item.
        if ((null == this.workingLine) || (null == this.selectedLine)) {
            // Suggestions need both a working line and a selected line; otherwise the list stays
            // empty.
            return;
        }

        // Get the CRS.
        String crs = this.workingLine.getCRS();

        // Coordinate model.
        CoordinateModel model = this.workingLine.getCoordinateModel();

        // End coordinate of the working line.
        Coordinate point0 = this.workingLine.getEndCoordinate();

        // Limit coordinates of the selected line.
        Coordinate point1 = this.selectedLine.getStartCoordinate();
        // Every suggestion continues from point0, the working line's end coordinate.
        Coordinate point2 = this.selectedLine.getEndCoordinate();

        // Cases if two lines are adjacent.
        if (point0.isEqual(point1)) {

            // Echo the line.
            SPath path = CreateAreasSidePanel.buildJoinedLinePath(
                model, this.workingLine, this.selectedLine, false);
            // Option 0: the lines touch, so they are joined directly and no other suggestion is
            // offered.
            NextItem item = new NextItem(0, crs, path);
            this.itemModel.addElement(new ItemHolder(item, "Join the coordinates"));

        } else if (point0.isEqual(point2)) {

            // Echo the line.
            SPath path = CreateAreasSidePanel.buildJoinedLinePath(
                model, this.workingLine, this.selectedLine, true);
            // Here the working line ends where the selected line ends, so the selected line is
            // joined reversed.
            NextItem item = new NextItem(0, crs, path);
            this.itemModel.addElement(new ItemHolder(item, "Join the coordinates"));

        } else {

            // Get the closest line intersection point and it path.
            SPath intersectionTwoLinesPath = null;
            LineSegment[] lineSegments1 = this.workingLine.getLineSegments();
            LineSegment[] lineSegments2 = this.selectedLine.getLineSegments();
            if ((lineSegments1.length != 0) && (lineSegments2.length != 0)) {

                // Create line for segment 1.
                LineSegment lastSegment = lineSegments1[lineSegments1.length - 1];
                // A vertical last segment on the working line produces no extension suggestion.
                if (false == lastSegment.isVertical()) {

                    // Create OLine2D from the last segment of the working line.
                    OLine2D v = OLine2D.fromSegment(lastSegment);

                    // Extract the first segment of the selected line.
                    LineSegment firstSegment = lineSegments2[0];
                    boolean doReverse = false;
                    boolean doubleReverse = false;
                    Coordinate intersectCoord1 = null;
                    // An extension suggestion needs three things. The line through the selected
                    // segment must not be parallel to the working line's last segment. The
                    // crossing parameter on that last segment must exceed 1, which puts it past
                    // the segment's end point, since 0 to 1 covers the segment itself. The
                    // crossing must also lie off the selected segment.
                    if (false == firstSegment.isVertical()) {

                        // Create the first line of the selected line.
                        OLine2D firstSegmentOLine2D = OLine2D.fromSegment(firstSegment);

                        // Check the OLines are not parallel or same.
                        if ((false == v.isParallel(firstSegmentOLine2D))
                            && (v.getIntersection(firstSegmentOLine2D) > 1)) {

                            // Get the intersection point.
                            OPoint2D p2d = v.getIntersectionPoint(firstSegmentOLine2D);
                            if (null != p2d) {

                                // Check if the intersection point is not on the segment.
                                double alpha = firstSegmentOLine2D.getProjection(p2d);
                                // Only crossings outside the selected segment count: alpha below 0
                                // lies before its point 0, and alpha above 1 lies past its point
                                // 1. The Z value is taken from the nearer endpoint.
                                if ((alpha < 0) || (alpha > 1)) {

                                    // Create the Cartesian coordinate.
                                    if (alpha < 0) {
                                        intersectCoord1 = new Coord3dDouble(p2d.getX(),
                                            p2d.getY(), firstSegment.getPoint0().getZ());
                                        doReverse = false;
                                    } else {
                                        intersectCoord1 = new Coord3dDouble(p2d.getX(),
                                            p2d.getY(), firstSegment.getPoint1().getZ());
                                        // In this branch alpha is always above 1, so doReverse is
                                        // true and buildSnappedPath takes the selected line from
                                        // its last segment to its first.
                                        doReverse = (alpha > 1);
                                    }
                                }
                            }
                        }
                    }

                    // Create line for segment 2.
                    Coordinate intersectCoord2 = null;
                    // A selected line with one segment has the same first and last segment, so a
                    // second candidate would only repeat the first.
                    if (lineSegments2.length > 1) {

                        LineSegment selectedLastSegment = lineSegments2[(lineSegments2.length - 1)];
                        if (false == selectedLastSegment.isVertical()) {

                            // Create the last line of the selected line.
                            OLine2D lastSegmentOLine2D = OLine2D.fromSegment(selectedLastSegment);

                            // Check the OLine2D are not parallel or same.
                            if ((false == v.isParallel(lastSegmentOLine2D))
                                && (v.getIntersection(lastSegmentOLine2D) > 1)) {

                                // Get the intersection point.
                                OPoint2D p2d = v.getIntersectionPoint(lastSegmentOLine2D);
                                if (null != p2d) {

                                    // Check if the intersection point is not on the segment.
                                    double alpha = lastSegmentOLine2D.getProjection(p2d);
                                    if ((alpha < 0) || (alpha > 1)) {

                                        // Create the Cartesian coordinate.
                                        if (alpha < 0) {
                                            intersectCoord2
                                                = new Coord3dDouble(p2d.getX(), p2d.getY(),
                                                selectedLastSegment.getPoint0().getZ());
                                            doubleReverse = false;
                                        } else {
                                            intersectCoord2
                                                = new Coord3dDouble(p2d.getX(), p2d.getY(),
                                                selectedLastSegment.getPoint1().getZ());
                                            // As for the first segment, this branch always has
                                            // alpha above 1, so doubleReverse is true here and
                                            // false when alpha is below 0.
                                            doubleReverse = (alpha > 1);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Get the closest point.
                    Coordinate coordinateTwoLines = null;
                    double distanceToPoint;
                    // When both candidates exist, the one nearer in 2D to the working line's end
                    // point wins. On an equal distance, the candidate from the last segment is
                    // used.
                    if ((null != intersectCoord1) && (null == intersectCoord2)) {

                        coordinateTwoLines = intersectCoord1;
                        intersectionTwoLinesPath
                            = CreateAreasSidePanel.buildSnappedPath(model, lineSegments1,
                            coordinateTwoLines, lineSegments2, doReverse);

                    } else if ((null == intersectCoord1) && (null != intersectCoord2)) {

                        coordinateTwoLines = intersectCoord2;
                        intersectionTwoLinesPath
                            = CreateAreasSidePanel.buildSnappedPath(model, lineSegments1,
                            coordinateTwoLines, lineSegments2, doubleReverse);

                    } else if ((null != intersectCoord1) && (null != intersectCoord2)) {

                        distanceToPoint = CoordinateUtils.distance2D(lastSegment.getPoint1(),
                            intersectCoord1);
                        double distanceToPoint2 = CoordinateUtils.distance2D(lastSegment.getPoint1(),
                            intersectCoord2);
                        if (distanceToPoint < distanceToPoint2) {

                            coordinateTwoLines = intersectCoord1;
                            intersectionTwoLinesPath
                                = CreateAreasSidePanel.buildSnappedPath(model, lineSegments1,
                                coordinateTwoLines, lineSegments2, doReverse);

                        } else {

                            coordinateTwoLines = intersectCoord2;
                            intersectionTwoLinesPath
                                = CreateAreasSidePanel.buildSnappedPath(model, lineSegments1,
                                coordinateTwoLines, lineSegments2, doubleReverse);
                        }
                    }
                }
            }

            // Extract all intersections between the two lines.
            Coordinate[] coords = Planigraph.getIntersections(
                this.workingLine.getSPath(), this.selectedLine.getSPath(), 0.0);

            // Add an entry for the closest endpoint.
            double d1 = CoordinateUtils.distance2D(point0, point1);
            double d2 = CoordinateUtils.distance2D(point0, point2);
            // A tie does not count as closer. When d1 equals d2, both the closest and the furthest
            // entry are built from the end coordinate, so the two items carry the same path.
            if (d1 < d2) {
                // Options are 0 join, 1 closest endpoint, 2 cut at a crossing, 4 extended-line
                // intersection and 3 furthest endpoint. The list order is 1, every 2, then 4, then
                // 3.
                SPath pathPoint = CreateAreasSidePanel.buildPathFromPoint(model,
                    point0, CreateAreasSidePanel.getCoordinatesFromEndpoint(point1,
                    this.selectedLine));
                NextItem item = new NextItem(1, crs, pathPoint);
                this.itemModel.addElement(new ItemHolder(item, "Snap to closest coordinate"));
            } else {
                SPath pathPoint = CreateAreasSidePanel.buildPathFromPoint(model,
                    point0, CreateAreasSidePanel.getCoordinatesFromEndpoint(point2,
                    this.selectedLine));
                NextItem item = new NextItem(1, crs, pathPoint);
                this.itemModel.addElement(new ItemHolder(item, "Snap to closest coordinate"));
            }

            // For each intersection, add 2 entries
            // with different strategies (before & after).
            for (int i = 0; i < coords.length; i++) {

                // Extract the coordinate.
                Coordinate coord = coords[i];

                // Get the list of points for the first line with the
                // projected point.
                Coordinate[] coordinatesForward
                    = CreateAreasSidePanel.insertProjectedCoordinates(coord, this.workingLine);

                // Create path to add all new projected coordinates
                // and insert the selected line after.
                SPath path1 = CreateAreasSidePanel.buildJoinedPath(
                    model, coordinatesForward, CreateAreasSidePanel.getCoordinatesForward(
                    coord, this.selectedLine));
                // This cut keeps the selected line forward from the crossing to its end.
                NextItem item = new NextItem(2, crs, path1);
                this.itemModel.addElement(new ItemHolder(item, "Cut at intersection"));

                // Create path to add all new projected coordinates
                // and insert the selected line before.
                SPath path2 = CreateAreasSidePanel.buildJoinedPath(
                    model, coordinatesForward, CreateAreasSidePanel.getCoordinatesBackward(
                    coord, this.selectedLine));
                // This cut takes the selected line backward from the crossing to its start.
                NextItem item2 = new NextItem(2, crs, path2);
                this.itemModel.addElement(new ItemHolder(item2, "Cut at intersection"));
            }

            // Add the closest intersection point between the two lines.
            if (null != intersectionTwoLinesPath) {
                NextItem item = new NextItem(
                    4, crs, intersectionTwoLinesPath);
                this.itemModel.addElement(new ItemHolder(item, "Intersect 2 lines"));
            }

            // Add an entry for the furthest endpoint.
            if (d1 > d2) {
                SPath pathPoint = CreateAreasSidePanel.buildPathFromPoint(model,
                    point0, CreateAreasSidePanel.getCoordinatesFromEndpoint(point1,
                    this.selectedLine));
                NextItem item = new NextItem(3, crs, pathPoint);
                this.itemModel.addElement(new ItemHolder(item, "Snap to furthest coordinate"));
            } else {
                SPath pathPoint = CreateAreasSidePanel.buildPathFromPoint(model,
                    point0, CreateAreasSidePanel.getCoordinatesFromEndpoint(point2,
                    this.selectedLine));
                NextItem item = new NextItem(3, crs, pathPoint);
                this.itemModel.addElement(new ItemHolder(item, "Snap to furthest coordinate"));
            }
        }

        // Select first item.
        if (this.itemModel.getSize() > 0) {
            // Selecting the first item from code fires valueChanged. The flag makes that listener
            // return early, since every caller of this method calls updateButtons right after
            // anyway.
            this.suppressSelection = true;
            this.itemList.setSelectedIndex(0);
            this.suppressSelection = false;
        }
    }

    /**
     * Saves the working line into an Spatial Area in the recordable dataset.
     */
    private void saveArea() {

        try {

            // Get the model item and the CRS.
            ModelItem modelItem = this.getRecordableModelItem();
            // Save is enabled only while getRecordableModelItem returns non-null. Any exception
            // from here on is caught and printed below.
            I_DataSet dataSet = modelItem.getDataSet();
            String crs = dataSet.getDataSetDescription().getCRS();

            // Get the coordinate model and the attribute set.
            ModelDefinition model = modelItem.getModel();
            CoordinateModel coordinateModel = model.getCoordinateModel();
            // The set named "Attributes" is preferred, otherwise the model's first set is used.
            // With none, the area is stored without an attribute set.
            AttributeSetDefinition attributeSet
                = model.findAttributeSet("Attributes");

            // If attribute set is null, check the model has got
            // at least 1 attribute set and label it.
            if ((null == attributeSet) && (model.getAttributeSetCount()) > 0) {

                // Find attribute set.
                attributeSet = model.getAttributeSet(0);
            }

            // Extract the path from the working line
            // in the right CRS & Coordinate Model.
            SPath newPath = this.workingLine.getTransformedSPath(crs);
            // The path is first transformed into the dataset CRS and then given the dataset's
            // coordinate model, so the trim below and the stored area both use the target model.
            if (false == this.workingLine.getCoordinateModel().same(coordinateModel)) {
                newPath.changeCoordinateModel(coordinateModel);
            }

            // If the first and last segments intersect,
            // get first point from the intersection of the two lines.
            LineSegment[] segments = LineSegmentIterator.getPathSegments(newPath);
            // Trimming needs at least three segments. With fewer, the first and last segments are
            // the same or adjacent.
            if (segments.length >= 3) {

                OLine2D v1 = OLine2D.fromSegment(segments[0]);
                OLine2D v2 = OLine2D.fromSegment(segments[segments.length - 1]);

                // Check the intersection lies on the first segment.
                double alpha = v1.getIntersection(v2);
                if ((alpha >= 0) && (alpha <= 1)) {
                    OPoint2D p2d = v1.getIntersectionPoint(v2);
                    if (null != p2d) {

                        // The start moves to the crossing X. Then the end point of every segment
                        // but the last is added, and close() returns to X. Example: segments s0 to
                        // s3 give X, then the ends of s0, s1 and s2, closed back to X. The
                        // original first and last vertices drop out.
                        newPath = new SPath(coordinateModel);
                        newPath.moveTo(coordinateModel.convert(new Coord3dDouble(
                            p2d.getX(), p2d.getY(), segments[0].getPoint0().getZ())));
                        for (int i = 0; i < segments.length; i++) {

                            LineSegment segment = segments[i];
                            if (i != (segments.length - 1)) {
                                newPath.lineTo(segment.getPoint1());
                            }
                        }
                    }
                }
            }

            // Close the path.
            newPath.close();

            // Create the spatial area.
            SpatialArea spatialObject = new SpatialArea(newPath);

            // Create a transaction.
            Transaction transaction = new Transaction(this.desktop.getDataSetEditor(),
                "Create Area", new ObjectWrapper[0]);

            // Create a Spatial Information Object and add an attribute set.
            SpatialInformationObject obj = new SpatialInformationObject(0L, spatialObject, null);
            if (null != attributeSet) {
                obj.addAttributeSet(AttributeSet.createDefault(attributeSet, 0L));
            }

            // Create an new object and add this object to be recorded.
            ObjectWrapper object = new ObjectWrapper(dataSet, model, obj);
            transaction.getNewList().add(new NewObject(object));

            // Commit the transaction.
            CommitResult result = transaction.commit();
            // The result is reported as a message only and is not returned to the caller.
            Message.print("CreateAreasSidePanel",
                "Number of created areas = " + result.getNewObjects().length);

            // Reset the working line.
            this.workingLine = null;

        } catch (Exception ex) {

            // Print the error.
            Message.printError("CreateAreasSidePanel", ex, "Error while saving area.");
        }
    }

    // ****************************************************
    // *************** ToolAction Listener ****************
    // ****************************************************

    /**
     * Called when tool action has been triggered.
     * @param action Tool action.
     */
    @Override
    public void actionPerformed(ToolAction action) {

        if (action == this.getLineAction) {

            // Replace the working line.
            Object value = this.itemList.getSelectedValue();
            if (null != value) {

                // Get the holder and the next item.
                ItemHolder holder = (ItemHolder) value;
                NextItem item = (NextItem) holder.getObject();

                // Options 0, 2 and 4 already contain the working line;
                // the other options are appended to it.
                int option = item.getOption();
                if ((option != 0)
                    && (option != 2)
                    && (option != 4)) {

                    // Get coordinates model and path.
                    CoordinateModel modelLine0 = this.workingLine.getCoordinateModel();
                    SPath path0 = this.workingLine.getSPath();
                    SPath path1 = item.getSPath();

                    SPath newPath = path0;

                    // The working line is rebuilt from the start point of each of its segments, so
                    // its own end vertex is left out. The item path for options 1 and 3 begins at
                    // that same vertex, so the vertex is not doubled. Example: working line A-B-C
                    // and item path C-P-Q give A, B, then C, P, Q from the item segments.
                    SPath path = new SPath(modelLine0);
                    LineSegment[] segments1 = LineSegmentIterator.getPathSegments(newPath);
                    for (int i = 0; i < segments1.length; i++) {

                        // Extract the point and create a line.
                        LineSegment segment = segments1[i];
                        Coordinate p0 = segment.getPoint0();

                        if (path.isEmpty()) {
                            path.moveTo(p0);
                        } else {
                            path.lineTo(p0);
                        }
                    }

                    LineSegment[] segments2 = LineSegmentIterator.getPathSegments(path1);
                    for (int i = 0; i < segments2.length; i++) {

                        // Extract the point and create a line.
                        LineSegment segment = segments2[i];

                        // Each item segment adds its start point, and the last segment also adds
                        // its end point, so every vertex of the item path is walked exactly once.
                        path.lineTo(segment.getPoint0());

                        if (i == segments2.length - 1) {
                            path.lineTo(segment.getPoint1());
                        }
                    }

                    this.workingLine.setSPath(path);

                } else {

                    // Get the path from the selected item.
                    SPath path = item.getSPath();
                    // Options 0, 2 and 4 replace the working line's path outright with the item
                    // path.
                    this.workingLine.setSPath(path);
                }

                // Add the already used keys to the new line.
                ArrayList<String> keys = this.selectedLine.getAlreadyUsedKeys();
                // The keys of the object just consumed are carried into the working line, so
                // changedObjects skips that object if it is selected again.
                for (int i = 0; i < keys.size(); i++) {
                    this.workingLine.addAlreadyUsedKey(keys.get(i));
                }

                // Set selected line to null and update.
                this.selectedLine = null;
                // Clearing selectedLine empties the suggestion list and hides Get until another
                // line is picked.
                this.updateSuggestions();
                this.updateButtons();
            }

        } else if (action == this.saveAreaAction) {

            // Save the area to recordable dataset.
            this.saveArea();

            // Update the buttons and the list.
            this.updateSuggestions();
            // By here the working line is null only if saveArea succeeded, because saveArea resets
            // it after the commit and keeps it when an error is printed.
            this.updateButtons();
        }
    }

    // ****************************************************
    // **************** ActionListener ********************
    // ****************************************************

    /**
     * Invoked when an action occurs.
     * @param e Action event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == this.startButton) {

            // Set the working line to the selected line and update.
            this.workingLine = this.selectedLine.copy();
            // The selected line becomes the working line. Clearing selectedLine hides Start until
            // the next line is picked.
            this.selectedLine = null;
            this.updateButtons();

        } else if (e.getSource() == this.changeOrientationButton) {

            // Invert the orientation of the segments.
            LineSegment[] segments = this.workingLine.getLineSegments();

            // Modify the line result.
            LineResult newLine = this.workingLine.copy();

            // Echo the initial working line in backward order.
            SPath path = new SPath(newLine.getCoordinateModel());
            // Segments are walked from last to first. The first visited end point opens the path,
            // each earlier end point follows, and the first segment also adds its start point.
            // Example: A-B-C-D gives D, C, B, A.
            for (int i = segments.length - 1; i >= 0; i--) {

                // Extract the point and create a line.
                LineSegment segment = segments[i];

                if (path.isEmpty()) {
                    path.moveTo(segment.getPoint1());
                } else {
                    path.lineTo(segment.getPoint1());
                }

                if (i == 0) {
                    path.lineTo(segment.getPoint0());
                }
            }

            // Set the new path and update.
            newLine.setSPath(path);
            // Suggestions are recomputed because they all continue from the working line's end
            // coordinate, which the flip changes.
            this.workingLine = newLine;
            this.updateSuggestions();
            this.updateButtons();

        } else if (e.getSource() == this.clearButton) {

            // Reset the working line.
            this.workingLine = null;

            // Update buttons and the list.
            this.updateSuggestions();
            this.updateButtons();
        }
    }

    // ***********************************************************
    // *************** DataSetList Listener ***********************
    // ***********************************************************


    /**
     * A 'DataSetListItem' has been added to the 'DataSetList' at the indicated 'index'.
     *
     * @param list  The 'DataSetList' reporting the event.
     * @param index The index where the 'modelItem' has been added.
     * @param item  The 'DataSetListItem' that has been added.
     */
    @Override
    public void changedItem(DataSetList list, int index, DataSetListItem item) {
    }

    /**
     * The item in the 'DataSetList' that is the current selection has changed. The 'selectedModelItem' may be 'null'
     * in cases where now is no selected item.
     *
     * @param list  The 'DataSetList' reporting the event.
     * @param item The item that is now the selection (may be 'null').
     */
    @Override
    public void changedSelectedItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * The item in the 'DataSetList' that is the current recordable has been changed. The 'recordableModelItem' may be
     * 'null' in cases where now is no recordable item.
     *
     * @param list  The 'DataSetList' reporting the event.
     * @param item The item that is now the recordable (may be 'null').
     */
    @Override
    public void changedRecordableItem(DataSetList list, DataSetListItem item) {
        // The recordable item decides whether Save is enabled, so the buttons are refreshed.
        this.updateButtons();
    }

    /**
     * The item in the 'DataSetList' that is the primary dimension has been selected. The 'primaryModelItem' may be
     * 'null' in cases where no item is explicitly made the primary dimension.
     *
     * @param list  The 'DataSetList' reporting the event.
     * @param item The item that is now the primary dimension (may be 'null').
     */
    @Override
    public void changedPrimaryItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * Show the context menu for the given 'modelItem'.
     *
     * @param list  The 'DataSetList' reporting the event.
     * @param item The ModelItem to be configured (may be null).
     * @param x     The horizontal position for the painting of the menu.
     * @param y     The vertical position for the painting of the menu.
     */
    @Override
    public void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x,
                                int y) {
    }

    @Override
    public void moved(DataSetList list, DataSetListItem item) {
    }

    @Override
    public void save(DataSetList list, DataSetListItem item) {
    }

    @Override
    public void changedItems(DataSetList list) {
    }

    // ***********************************************************
    // *************** ObjectList Listener ***********************
    // ***********************************************************

    @Override
    public void changedObjects(ObjectList list) {

        // If anything here throws, the error is printed, no line stays selected and the list and
        // buttons are refreshed.
        try {

            // Get the active object.
            this.selectedLine = null;
            // selectedLine is cleared on every change, so any failed check below leaves no line
            // selected.
            ObjectWrapper objectWrapper = list.getActiveObject();
            if ((null != objectWrapper) && (null != objectWrapper.getDataSet())) {

                // Extract the spatial object.
                SpatialInformationObject obj = objectWrapper.getObject();
                SpatialObject spatialObject = obj.getSpatialObject();
                // Only line objects count. Any other spatial object, or none, leaves the selection
                // empty.
                if ((null != spatialObject) && (spatialObject instanceof SpatialLine)) {

                    // Extract the path.
                    SpatialLine spatialLine = (SpatialLine) spatialObject;
                    SPath path = spatialLine.getPath();
                    if (null != path) {

                        // Extract the CRS from data set.
                        String crs = objectWrapper.getDataSet().getDataSetDescription().getCRS();
                        if (null != crs) {

                            // Before Start, any line can be chosen. After Start, an object whose
                            // key is already in the working line is skipped.
                            if (null == this.workingLine) {

                                // Copy existing path.
                                SPath newPath = path.copy(true);

                                // Create the new line.
                                this.selectedLine = new LineResult(crs, newPath);
                                this.selectedLine.addAlreadyUsedKey(objectWrapper.toString());

                            } else if (false == this.workingLine.containsAlreadyUsedKey(
                                objectWrapper.toString())) {

                                // Check if the CRS are equivalent or not.
                                if (this.workingLine.getCRS().equals(crs)) {

                                    // Copy existing path.
                                    SPath newPath = path.copy(true);

                                    // Create the new line.
                                    this.selectedLine = new LineResult(crs, newPath);
                                    this.selectedLine.addAlreadyUsedKey(objectWrapper.toString());

                                } else {

                                    // Get the CRS of the working line.
                                    String workingCRS = this.workingLine.getCRS();

                                    // Transform the spatial line.
                                    spatialLine = spatialLine.transformCRS(crs, workingCRS);
                                    // The line is reprojected into the working line's CRS, so the
                                    // endpoint and intersection tests in updateSuggestions compare
                                    // coordinates in one system.
                                    path = spatialLine.getPath();

                                    // Copy the transformed path.
                                    SPath newPath = path.copy(true);

                                    // Create the new line.
                                    this.selectedLine = new LineResult(workingCRS, newPath);
                                    this.selectedLine.addAlreadyUsedKey(objectWrapper.toString());
                                }
                            }
                        }
                    }
                }
            }

            // Update the list of suggestions and the buttons.
            this.updateSuggestions();
            this.updateButtons();

        } catch (Exception ex) {

            // Print error.
            Message.printError("CreateAreasSidePanel", ex,
                "Error while get selected line.");
            this.selectedLine = null;
            this.updateSuggestions();
            this.updateButtons();
        }
    }

    /**
     * The list '/active/' object has been changed.
     *
     * @param objectList The 'ObjectList' reporting the event.
     */
    @Override
    public void changedActiveObject(ObjectList objectList) {
    }

    // ***********************************************************
    // *********** ListSelectionListener Listener ****************
    // ***********************************************************

    /**
     * Called whenever the value of the selection changes.
     * @param e ListSelectionEvent that characterizes the change.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {


        // Check if it is not update and suppressed selection.
        if (this.suppressSelection) { return; }

        // Next item list.
        if (this.itemList == e.getSource()) {

            // A new selection changes whether Get is enabled and which suggestion the overlay
            // draws; updateButtons also re-renders.
            this.updateButtons();
        }
    }

    // ********************************************************
    // ************* Overlay Viewport Listener ****************
    // ********************************************************

    /**
     * Render the content of the 'Viewport' overlay.
     *
     * @param graphics   The 'Graphics2D' device to be used for the rendering of the tool.
     * @param viewDef    The 'ViewDefinition' associated with the 'viewport'.
     * @param properties The properties (may be empty) that supply information about the rendering environment to the
     *                   listener.
     */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDef,
        TreeMap<String, Object> properties) {

        // Check if system CRS and CRS is defined.
        if (false == viewDef.hasSystemArea()) {
            return;
        }

        // Check if a working line is defined.
        if (null == this.workingLine) {
            return;
        }

        // Check the CRS.
        String crs = viewDef.getCRS();
        if (null == crs) {
            return;
        }

        // Get the system to render transform.
        AffineTransform t = viewDef.getWorkSet().getSystemToRenderTransform();

        // Save graphics properties.
        Color oldColor = graphics.getColor();
        // Colour, composite and stroke are restored at the end so later overlays draw with the
        // caller's settings.
        Composite oldComposite = graphics.getComposite();
        Stroke oldStroke = graphics.getStroke();

        // Render Parameters
        graphics.setColor(Color.BLUE);
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1));
        graphics.setStroke(new BasicStroke((float) 3));

        // Transform the coordinates of the spath in the correct CRS.
        SPath path = this.workingLine.getTransformedSPath(crs);
        // The path is brought into the view CRS first, then into render space with the
        // system-to-render transform.
        path.transformAffine(t);

        // Get the selected next item.
        boolean isTransparent = false;
        SPath newPath = null;
        Object value = this.itemList.getSelectedValue();
        if (null != value) {

            // Get the holder and the next item.
            ItemHolder holder = (ItemHolder) value;
            NextItem item = (NextItem) holder.getObject();
            newPath = item.getTransformedSPath(crs);
            newPath.transformAffine(t);

            // Check if the selected item already contains the working line.
            // In that case do not draw the working line (still draw the selected line).
            int option = item.getOption();
            isTransparent = ((option == 0)
                || (option == 2)
                || (option == 4));
        }

        if (isTransparent) {

            if (null != newPath) {
                graphics.draw(newPath);
            }

        } else {

            // Options 1 and 3 start at the working line's end, so the working line and the item
            // path are drawn together to show the whole result.
            graphics.draw(path);

            if (null != newPath) {
                graphics.draw(newPath);
            }
        }

        // Restore graphics properties.
        graphics.setColor(oldColor);
        graphics.setComposite(oldComposite);
        graphics.setStroke(oldStroke);
    }

}
