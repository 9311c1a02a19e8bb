package com.torvibex.app.ext.constructiontools.parallel;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Side bar tool that draws, beside each selected line, a parallel line at a horizontal offset with
 * all its vertices at one fixed height (a kerb top beside a kerb foot, a wall line at eaves
 * height). The new lines go into the recordable model of the dataset list, in one change.
 * <p>
 * A positive offset lies to the right of the line's direction, a negative one to the left. Where
 * two offset segments meet, the vertex is their intersection (a mitred corner); a closed line gives
 * a closed parallel.
 */
public final class FixedHeightParallelMaker implements ActionListener {

    private final UIFDesktop desktop;
    private final JTextField offsetField;
    private final JTextField heightField;
    private final JButton createButton;
    private final JLabel statusLabel;
    private final JPanel panel;

    /**
     * Build the tool's panel for a desktop: its selected objects are the source lines and its
     * dataset list gives the recordable model.
     *
     * @param desktop the desktop
     */
    public FixedHeightParallelMaker(UIFDesktop desktop) {
        this.desktop = desktop;

        /* Offset and height fields. */
        offsetField = OrbitComponents.createTextField(8);
        offsetField.setText("1.0");
        heightField = OrbitComponents.createTextField(8);
        heightField.setText("0.0");
        JPanel fields = OrbitComponents.createPanel(new TableLayout(2));
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("ext.constructiontools.parallel.offset",
                "Offset (right +, left -):")));
        fields.add(offsetField);
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("ext.constructiontools.parallel.height",
                "Fixed height:")));
        fields.add(heightField);

        /* The button and the outcome of the last run. */
        createButton = OrbitComponents.createButton(Settings.getLanguage("ext.constructiontools.parallel.create",
                "Create Parallel"));
        createButton.addActionListener(this);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
        buttons.add(createButton);
        statusLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.constructiontools.parallel.help",
                "Select lines and a recordable model."));

        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        panel.add(fields, VerticalLayout.place(5, true));
        panel.add(buttons, VerticalLayout.place(5, true));
        panel.add(statusLabel, VerticalLayout.place(5, true));
    }

    /**
     * @return the panel of the tool, shown in the side bar
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Create Parallel: read the fields and make the parallels of the selected lines.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() != createButton) {
            return;
        }
        /* Both values must be numbers; the offset must not be zero. */
        double offset = Numbers.getDouble(offsetField.getText(), Double.NaN);
        double height = Numbers.getDouble(heightField.getText(), Double.NaN);
        if (Double.isNaN(offset) || Double.isNaN(height) || offset == 0) {
            statusLabel.setText(Settings.getLanguage("ext.constructiontools.parallel.invalid",
                    "Enter a non-zero offset and a height."));
            return;
        }
        CursorManager.setBusyCursor();
        try {
            int count = createParallels(offset, height);
            statusLabel.setText(count + " " + Settings.getLanguage("ext.constructiontools.parallel.created",
                    "parallel line(s) created."));
        } catch (Exception ex) {
            Message.printError("FixedHeightParallelMaker", ex, "Error while creating the parallel lines");
            statusLabel.setText(ex.getMessage());
        } finally {
            CursorManager.clearBusyCursor();
        }
    }

    /**
     * Add to the recordable model the parallels of the selected lines.
     *
     * @param offset the horizontal offset (right of the line direction when positive)
     * @param height the height of every vertex
     * @return the number of lines created
     * @throws Exception when no line model is recordable, no line is selected, or the change fails
     */
    public int createParallels(double offset, double height) throws Exception {
        /* The target: a recordable line model with heights. */
        ModelItem recordable = desktop.getDataSetList().getRecordable();
        if (recordable == null || recordable.getModel().getSpatialGeometry() != ModelDefinition.LINE) {
            throw new IllegalStateException(Settings.getLanguage("ext.constructiontools.parallel.no_recordable",
                    "Make a line model recordable first."));
        }
        ModelDefinition model = recordable.getModel();
        CoordinateModel coordinateModel = model.getCoordinateModel();
        if (!coordinateModel.hasComponentZ()) {
            throw new IllegalStateException(Settings.getLanguage("ext.constructiontools.parallel.no_height",
                    "The recordable model has no heights."));
        }

        /* The parallels of the selected lines, each with the default attributes of the model. */
        ObjectList selection = desktop.getSelectedObjectList();
        AttributeSetDefinition attributes = (model.getAttributeSetCount() > 0) ? model.getAttributeSet(0) : null;
        ArrayList<SpatialInformationObject> created = new ArrayList<SpatialInformationObject>();
        for (ObjectWrapper wrapper : selection.list()) {
            SpatialObject source = wrapper.getObject().getSpatialObject();
            if (!(source instanceof SpatialLine)) {
                continue;
            }
            SPath parallel = createParallel(source.getPath(), offset, height, coordinateModel);
            if (parallel.listParts().length == 0) {
                continue;
            }
            SpatialInformationObject object = new SpatialInformationObject(0L, new SpatialLine(parallel), null);
            if (attributes != null) {
                object.addAttributeSet(AttributeSet.createDefault(attributes, 0L));
            }
            created.add(object);
        }
        if (created.isEmpty()) {
            throw new IllegalStateException(Settings.getLanguage("ext.constructiontools.parallel.no_selection",
                    "Select one or more lines first."));
        }

        /* One change on the recordable dataset, which can be undone. */
        I_DataSet dataSet = recordable.getDataSet();
        dataSet.change(DataSetChangeList.fromArray(new DataSetChange[] {
                new AddObjects(model.getId(), created.toArray(new SpatialInformationObject[0])) }), true);
        Message.print("FixedHeightParallelMaker", "Created " + created.size() + " parallel lines at offset " + offset
                + " and height " + height + " in '" + dataSet.getDataSetName() + "'");
        return created.size();
    }

    /**
     * Make the parallel of a path: every part offset sideways, its corners mitred, every vertex at
     * the height. Parts of fewer than two distinct points are left out.
     *
     * @param path the path
     * @param offset the horizontal offset (right of the direction when positive)
     * @param height the height of every vertex
     * @param coordinateModel the coordinate model of the result (with Z)
     * @return the parallel path
     */
    public static SPath createParallel(SPath path, double offset, double height, CoordinateModel coordinateModel) {
        SPath result = new SPath(coordinateModel);
        for (SPart part : path.listParts()) {
            /* The distinct points of the part; a closing point equal to the first is dropped. */
            ArrayList<Coordinate> points = new ArrayList<Coordinate>();
            for (Coordinate c : LineSegmentIterator.getPartPoints(part)) {
                if (points.isEmpty() || !points.get(points.size() - 1).isEqual2D(c)) {
                    points.add(c);
                }
            }
            boolean closed = part.isClosed() || (points.size() > 2 && points.get(0).isEqual2D(points.get(points.size() - 1)));
            if (closed && points.size() > 1 && points.get(0).isEqual2D(points.get(points.size() - 1))) {
                points.remove(points.size() - 1);
            }
            int n = points.size();
            if (n < 2 || (closed && n < 3)) {
                continue;
            }

            /* Each segment moved sideways. */
            int segments = closed ? n : n - 1;
            OLine2D[] edges = new OLine2D[segments];
            for (int i = 0; i < segments; i++) {
                edges[i] = OLine2D.fromCoordinates(points.get(i), points.get((i + 1) % n)).getParallel(offset);
            }

            /* The corners: where the moved segments meet; the ends of an open line stay square. */
            Coordinate[] corners = new Coordinate[n];
            for (int i = 0; i < n; i++) {
                OPoint2D p;
                if (!closed && i == 0) {
                    p = edges[0].getPoint0();
                } else if (!closed && i == n - 1) {
                    p = edges[segments - 1].getPoint1();
                } else {
                    OLine2D before = edges[(i + segments - 1) % segments];
                    OLine2D after = edges[i % segments];
                    p = before.getIntersectionPoint(after);
                    /* Segments in line: the corner is where the next one starts. */
                    if (p == null) {
                        p = after.getPoint0();
                    }
                }
                corners[i] = coordinateModel.createXYZ(p.getX(), p.getY(), height);
            }
            result.addPart(SPart.fromCoordinates(corners, closed));
        }
        return result;
    }
}
