/*
 * Lets the user georeference one kind of data, fixed by the type given to the constructor, from
 * pairs of source and target coordinates. Both panels share one ControlPoints list: the table
 * model reads it on every call, and the button, drop and action handlers change it directly and
 * then refresh the table and call updateEnabled. calculate fits the chosen method, stores the
 * residuals in the pairs and shows their RMS. save always refits through calculate before writing,
 * so the written transform matches the current points. updateEnabled must run after any change to
 * the points, the method, the source or the target, because it decides which actions can run.
 */
package com.torvibex.app.torvibex.tool.georeference;

import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.AffineTransform2D;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.Transforms;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Georeferences an image, a vector dataset or a point cloud with control points. The side bar
 * panel holds the source, the method, the coordinate system of the targets and the calculate and
 * save buttons; the tab panel holds the table of control points (source and target coordinates
 * with their residuals). Saving writes, for an image, its world file; for a vector dataset, a
 * transformed copy of it; for a point cloud, its georeference file (the points stored in World
 * Mercator, as the georeference files expect), which is applied when the point cloud is opened.
 */
public class GeoreferenceSidePanel implements ToolAction.Listener, DropTextField.TargetListener, ActionListener {

    /** Georeference an image. */
    public static final int TYPE_IMAGE = 0;
    /** Georeference a vector dataset. */
    public static final int TYPE_VECTOR = 1;
    /** Georeference a point cloud. */
    public static final int TYPE_POINT_CLOUD = 2;

    /* The CRS of the points of georeference files. */
    private static final String GEOREFERENCE_FILE_CRS = "3395";

    /* The application. */
    private final Application application;
    /* What is georeferenced. */
    private final int type;
    /* The control points. */
    private final ControlPoints controlPoints = new ControlPoints();
    /* The side bar panel and the tab panel. */
    private final JPanel sidebarPanel;
    private final JPanel tabPanel;
    /* The source. */
    private final JTextField sourceField;
    /**
     * Each browse action is its own instance so that actionPerformed can tell source and target
     * apart by identity.
     */
    private final ToolAction browseSourceAction;
    /* The vector result. */
    private final JTextField targetField;
    private final ToolAction browseTargetAction;
    /* The method and the coordinate system of the targets. */
    private final JComboBox<ItemHolder> methodComboBox;
    /**
     * Holds a CRS code as text. setViewCRSIfNull, loadTargets (only while it is empty) or an
     * earlier georeference file can fill it. When it is empty, the vector save keeps the source
     * CRS and the point cloud save refuses to run.
     */
    private final JTextField crsField;
    /* Load target points from a point dataset. */
    private final ToolAction loadTargetsAction;
    /* Calculate and save. */
    private final ToolAction calculateAction;
    private final ToolAction saveAction;
    /* The fit of the points. */
    private final JLabel rmsLabel;
    /* The table of control points. */
    private final ControlPointTableModel tableModel;
    /**
     * Rows map one to one onto controlPoints.getPairs(), so the remove button uses the selected
     * row as a list index.
     */
    private final JTable table;
    private final JButton addButton;
    private final JButton removeButton;
    private final JButton clearButton;

    /**
     * Create the georeference panel of a kind of data.
     * @param application the application
     * @param type {@link #TYPE_IMAGE}, {@link #TYPE_VECTOR} or {@link #TYPE_POINT_CLOUD}
     */
    public GeoreferenceSidePanel(Application application, int type) {
        this.application = application;
        // The type decides the methods offered, the number of coordinate columns, whether the fit
        // is 3D and what save writes.
        this.type = type;

        /* Source. */
        sourceField = OrbitComponents.createTextField();
        // Registers this panel as the drop listener of the field, so dropText handles text dropped
        // on it.
        new DropTextField(sourceField, this);
        browseSourceAction = ManageProjectUtils.getBrowseAction(this);
        targetField = OrbitComponents.createTextField();
        new DropTextField(targetField, this);
        browseTargetAction = ManageProjectUtils.getBrowseAction(this);

        /* Options. */
        methodComboBox = OrbitComponents.createComboBox();
        methodComboBox.addItem(new ItemHolder(Transforms.METHOD_TRANSLATION,
                Settings.getLanguage("torvibex.tools.georeference.method.translation", "Translation")));
        // Point clouds are fitted in 3D (calculate passes true only for that type), and their
        // panel offers only translation and affine.
        if (type != TYPE_POINT_CLOUD) {
            methodComboBox.addItem(new ItemHolder(Transforms.METHOD_SIMILARITY,
                    Settings.getLanguage("torvibex.tools.georeference.method.similarity", "Similarity")));
        }
        // The minimum number of complete points comes from ControlPoints.minimumPoints:
        // translation 1, similarity 2, affine 3 in 2D or 4 in 3D.
        methodComboBox.addItem(new ItemHolder(Transforms.METHOD_AFFINE,
                Settings.getLanguage("torvibex.tools.georeference.method.affine", "Affine")));
        crsField = OrbitComponents.createTextField(10);
        loadTargetsAction = com.torvibex.tool.action.ToolActionFactory.create("", "torvibex.tools.georeference.load_targets",
                "Load target points...", "Add the points of a dataset as target coordinates.", this);
        calculateAction = ManageProjectUtils.getCalculateAction(this);
        saveAction = ManageProjectUtils.getSaveAction(this);
        rmsLabel = OrbitComponents.createLabel(" ");

        /* The side bar panel. */
        JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
        sourcePanel.add(ManageProjectUtils.fileSelectionPanel(sourceField, browseSourceAction), VerticalLayout.place(0, true, false));
        JPanel options = OrbitComponents.createPanel(new TableLayout(2));
        options.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex.tools.georeference.method", "Method") + " : "));
        options.add(methodComboBox);
        options.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex.tools.georeference.crs", "Target CRS") + " : "));
        options.add(crsField);
        JPanel optionsPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
        optionsPanel.add(options, VerticalLayout.place(0));
        optionsPanel.add(loadTargetsAction.createButton(), VerticalLayout.place(5));
        optionsPanel.add(rmsLabel, VerticalLayout.place(5));
        JPanel actionPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 2));
        actionPanel.add(calculateAction.createButton());
        actionPanel.add(saveAction.createButton());

        sidebarPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        sidebarPanel.add(section(ManageProjectUtils.getHeadingSource(), sourcePanel), VerticalLayout.place(5, 0.5f, true, false));
        sidebarPanel.add(section(ManageProjectUtils.getHeadingOptions(), optionsPanel), VerticalLayout.place(5, 0.5f, true, false));
        if (type == TYPE_VECTOR) {
            JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
            targetPanel.add(ManageProjectUtils.fileSelectionPanel(targetField, browseTargetAction), VerticalLayout.place(0, true, false));
            sidebarPanel.add(section(ManageProjectUtils.getHeadingTarget(), targetPanel), VerticalLayout.place(5, 0.5f, true, false));
        }
        sidebarPanel.add(actionPanel, VerticalLayout.place(5, 0.5f, true, false));

        /* The tab panel with the control points. */
        tableModel = new ControlPointTableModel();
        table = new JTable(tableModel);
        addButton = OrbitComponents.createButton(Settings.getLanguage("torvibex.tools.georeference.add", "Add point"));
        removeButton = OrbitComponents.createButton(Settings.getLanguage("torvibex.tools.georeference.remove", "Remove point"));
        clearButton = OrbitComponents.createButton(Settings.getLanguage("torvibex.tools.georeference.clear", "Clear"));
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        clearButton.addActionListener(this);
        JPanel buttons = OrbitComponents.createPanel(new HorizontalLayout());
        buttons.add(addButton, HorizontalLayout.place(0));
        buttons.add(removeButton, HorizontalLayout.place(5));
        buttons.add(clearButton, HorizontalLayout.place(5));
        tabPanel = OrbitComponents.createPanel(new BorderLayout());
        tabPanel.add(new JScrollPane(table), BorderLayout.CENTER);
        tabPanel.add(buttons, BorderLayout.SOUTH);

        // The combo listener is added only after the items, the table and the buttons exist.
        // Adding the first item selects it, and with the listener already registered that
        // selection would reach actionPerformed before the fields used by updateEnabled were set.
        methodComboBox.addActionListener(this);
        // There are no points at first and every method needs at least one, so calculate and save
        // start disabled.
        updateEnabled();
    }

    /** A heading over a panel. */
    private static JPanel section(JLabel heading, JPanel content) {
        JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0));
        panel.add(heading, VerticalLayout.place(0, true));
        panel.add(content, VerticalLayout.place(5, true));
        return panel;
    }

    /**
     * @return the panel shown in the side bar
     */
    public JPanel getSidebarPanel() {
        return sidebarPanel;
    }

    /**
     * @return the panel with the control points, shown in the tab area
     */
    public JPanel getTabPanel() {
        return tabPanel;
    }

    /**
     * @return the control points
     */
    public ControlPoints getControlPoints() {
        return controlPoints;
    }

    /**
     * Take the coordinate system of the view for the targets when none is chosen.
     */
    public void setViewCRSIfNull() {
        // A CRS that was typed or loaded is kept; only a blank field is replaced.
        if (crsField.getText().trim().length() > 0) {
            return;
        }
        I_Viewport viewport = application.getDesktop().getViewport();
        // If any link of the viewport chain is null, the field stays empty.
        if (viewport != null && viewport.getViewDefinition() != null && viewport.getViewDefinition().getCRS() != null) {
            crsField.setText(viewport.getViewDefinition().getCRS());
        }
    }

    /**
     * Georeference the point cloud of a mapping project: its point cloud becomes the source, the
     * control points of its ground control point file become targets, and the points of an
     * earlier georeference are loaded.
     * @param projectFile the project file (omr or oop)
     */
    public void openGeoRefDataWithProjectFile(File projectFile) {
        // A null name means the project has no point cloud; the error is reported and the panel is
        // left unchanged.
        String pointCloud = CreateGeoreferenceFile.getOpcFileNameFromProjectFile(projectFile);
        if (pointCloud == null) {
            Message.printError("GeoreferenceSidePanel", "No point cloud for project " + projectFile);
            return;
        }
        sourceField.setText(pointCloud);
        // Existing points are dropped, so opening a project replaces the list instead of appending
        // to it.
        controlPoints.getPairs().clear();
        GeoreferenceObject earlier = CreateGeoreferenceFile.readGeoreferenceFile(new File(pointCloud));
        if (earlier != null) {
            /* The earlier points are stored in World Mercator; they are shown in the target CRS when known. */
            String crs = crsField.getText().trim();
            List<Coordinate> sources = earlier.getSourceList();
            List<Coordinate> targets = earlier.getTargetList();
            // Suppose the file stores its points in CRS A and the field holds CRS B. Both lists
            // are then converted from A to B. If the field is empty or already holds A, the points
            // stay as stored and the field takes A.
            if (crs.length() > 0 && !crs.equals(earlier.getCRS())) {
                sources = CreateGeoreferenceFile.transformCoordinates(sources, earlier.getCRS(), crs);
                targets = CreateGeoreferenceFile.transformCoordinates(targets, earlier.getCRS(), crs);
            }
            else {
                crsField.setText(earlier.getCRS());
            }
            // Source i and target i come from the same index of the two lists, and each point is
            // named by its 1-based position.
            for (int i = 0; i < sources.size(); i++) {
                controlPoints.add("" + (i + 1), toArray(sources.get(i)), toArray(targets.get(i)));
            }
            // The match ignores case; if the stored method is not offered by this panel, the
            // current selection stays.
            selectMethod(earlier.getMethod());
        }
        else {
            // With no earlier georeference, targets come from the project's ground control point
            // file, and their sources stay unknown until they are entered.
            File gcp = CreateGeoreferenceFile.getGCPFile(projectFile);
            if (gcp != null) {
                loadTargets(gcp.getPath());
            }
        }
        // The table is refreshed once, after all changes to the list.
        tableModel.fireTableDataChanged();
        updateEnabled();
    }

    /** The values of a coordinate (NaN for a missing one). */
    private static double[] toArray(Coordinate c) {
        // ControlPoints.add treats null as unknown, so the pair keeps its defaults: NaN for x and
        // y and 0.0 for z.
        return c == null ? null : new double[]{c.getX(), c.getY(), c.getZ()};
    }

    /** Select a method by name. */
    private void selectMethod(String method) {
        for (int i = 0; i < methodComboBox.getItemCount(); i++) {
            // Each item holds one of the Transforms method names; the name is compared ignoring
            // case.
            if (((String) methodComboBox.getItemAt(i).getObject()).equalsIgnoreCase(method)) {
                methodComboBox.setSelectedIndex(i);
            }
        }
    }

    /** The chosen method. */
    private String getMethod() {
        // The cast to String holds for every item the constructor adds.
        return (String) ((ItemHolder) methodComboBox.getSelectedItem()).getObject();
    }

    /** Add the points of a dataset as targets. */
    private void loadTargets(String dataSetName) {
        // A client is opened and closed for each call. close runs in finally even when open or the
        // read fails. Errors are reported rather than thrown, so callers still refresh the table
        // afterwards.
        I_OrbitClient client = OrbitClientFactory.create();
        try {
            client.open();
            I_DataSet dataSet = client.openDataSet(dataSetName);
            // The new pairs have only targets, named after the object's first text attribute or
            // its object id.
            int added = controlPoints.addTargets(dataSet.getModels());
            // This call never overwrites a CRS already in the field; it takes the dataset's CRS
            // only when the field is blank.
            if (crsField.getText().trim().length() == 0 && dataSet.getDataSetDescription().getCRS() != null) {
                crsField.setText(dataSet.getDataSetDescription().getCRS());
            }
            Message.print("GeoreferenceSidePanel", "Added " + added + " target points of " + dataSetName);
        }
        catch (Exception e) {
            Message.printError("GeoreferenceSidePanel", e, "Cannot read the target points of " + dataSetName);
        }
        finally {
            try {
                client.close();
            }
            catch (Exception e) {
                Message.printError("GeoreferenceSidePanel", e, "Cannot close the client");
            }
        }
    }

    /** Fit the transform and show the residuals. */
    private CoordinateTransform calculate() {
        // ControlPoints.fit throws IllegalArgumentException when there are too few points.
        // actionPerformed catches it for calculate, and save lets it propagate to its own caller.
        CoordinateTransform transform = controlPoints.fit(getMethod(), type == TYPE_POINT_CLOUD);
        rmsLabel.setText(Settings.getLanguage("torvibex.tools.georeference.rms", "RMS") + " : "
                + String.format("%.3f", controlPoints.getRMS()));
        tableModel.fireTableDataChanged();
        return transform;
    }

    /**
     * Save the georeference of the source.
     * @return a message about what was written
     * @throws Exception when the georeference cannot be saved
     */
    public String save() throws Exception {
        String source = sourceField.getText().trim();
        String method = getMethod();
        if (type == TYPE_IMAGE) {
            // The cast relies on the 2D path of ControlPoints.fit, which is taken because threeD
            // is false for images.
            AffineTransform2D transform = (AffineTransform2D) calculate();
            // write returns the name of the world file it produced, which is shown to the user.
            String worldFile = GeoreferenceFile.write(source, transform.getAffineTransform());
            return Settings.getLanguage("torvibex.tools.georeference.saved.image", "World file written:") + " " + worldFile;
        }
        if (type == TYPE_VECTOR) {
            CoordinateTransform transform = calculate();
            String target = targetField.getText().trim();
            // open runs before the try, so close is reached only when open succeeded; every
            // exception goes up to the caller.
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
                I_DataSet dataSet = client.openDataSet(source);
                Model[] models = dataSet.getModels();
                Model[] copies = new Model[models.length];
                for (int i = 0; i < models.length; i++) {
                    // Each model is copied before it is transformed, so the models read from the
                    // source dataset are left unchanged.
                    copies[i] = models[i].copy();
                    copies[i].transform(transform, false);
                }
                // The copied description gets the target name, no user name and the field's CRS
                // when one is given; otherwise the source CRS stays.
                DataSetDescription description = dataSet.getDataSetDescription().copy();
                description.setDataSetName(target);
                description.setUserName(null);
                String crs = crsField.getText().trim();
                if (crs.length() > 0) {
                    description.setCRS(crs);
                }
                OrbitClientFactory.writeDataSet(target, new MemoryDataSet(description, DataSetPermissions.NO_EDITING, copies, null));
            }
            finally {
                client.close();
            }
            return Settings.getLanguage("torvibex.tools.georeference.saved.vector", "Georeferenced dataset written:") + " " + target;
        }
        /* Point cloud: the points go to the georeference file in World Mercator. */
        CoordinateTransform transform = calculate();
        String crs = crsField.getText().trim();
        // The CRS is checked only after the fit, so the residuals and RMS are shown even when the
        // save is refused.
        if (crs.length() == 0) {
            throw new IllegalArgumentException(Settings.getLanguage("torvibex.tools.georeference.no_crs",
                    "Choose the coordinate system of the control points."));
        }
        // getCoordinates returns only complete points. Both lists are converted from the field CRS
        // to GEOREFERENCE_FILE_CRS, the CRS that openGeoRefDataWithProjectFile converts back from.
        List<Coordinate> sources = CreateGeoreferenceFile.transformCoordinates(controlPoints.getCoordinates(true), crs,
                GEOREFERENCE_FILE_CRS);
        List<Coordinate> targets = CreateGeoreferenceFile.transformCoordinates(controlPoints.getCoordinates(false), crs,
                GEOREFERENCE_FILE_CRS);
        // A false result becomes an exception, so actionPerformed shows it in an error dialog.
        if (!CreateGeoreferenceFile.writeGeoreferenceFile(new File(source), transform, method, sources, targets)) {
            throw new IllegalStateException("The georeference file of " + source + " cannot be written");
        }
        return Settings.getLanguage("torvibex.tools.georeference.saved.point_cloud", "Georeference file written for") + " "
                + source;
    }

    /** Enable the actions for the state of the panel. */
    private void updateEnabled() {
        String source = sourceField.getText().trim();
        // The source must name an existing file; text alone is not enough.
        boolean hasSource = source.length() > 0 && new File(source).isFile();
        // Example: a point cloud panel using affine needs 4 complete points. With 3, both
        // calculate and save stay disabled.
        boolean enough = controlPoints.getCompleteCount() >= ControlPoints.minimumPoints(getMethod(), type == TYPE_POINT_CLOUD);
        // Only the vector save writes to a separate target, so only that type needs one.
        boolean hasTarget = type != TYPE_VECTOR || targetField.getText().trim().length() > 0;
        calculateAction.setEnabled(enough);
        saveAction.setEnabled(enough && hasSource && hasTarget);
        // Removing needs a selected row or any point at all, because without a selection the last
        // point is removed.
        removeButton.setEnabled(table.getSelectedRow() >= 0 || !controlPoints.getPairs().isEmpty());
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // The actions are told apart by identity, since each one is its own object.
        if (action == browseSourceAction) {
            String path;
            if (type == TYPE_IMAGE) {
                path = FileSelection.selectReadFile(null, null, sourceField.getText(),
                        new String[]{"png", "jpg", "jpeg", "tif", "tiff", "gif", "bmp"});
            }
            else if (type == TYPE_VECTOR) {
                path = FileSelection.selectReadVectorFile(null, null, sourceField.getText());
            }
            else {
                path = FileSelection.selectReadFile(null, null, sourceField.getText(), new String[]{"opc", "las", "laz"});
            }
            if (path != null) {
                sourceField.setText(path);
                // After a browse, fillTarget proposes a vector target name when none is set.
                fillTarget();
            }
        }
        else if (action == browseTargetAction) {
            String path = FileSelection.selectWriteDataset(null, null, targetField.getText(), new String[]{"ovf"}, null, true);
            if (path != null) {
                targetField.setText(path);
            }
        }
        else if (action == loadTargetsAction) {
            String path = FileSelection.selectReadVectorFile(null, null, null);
            if (path != null) {
                loadTargets(path);
                // loadTargets changed the list directly, so the table must be told.
                tableModel.fireTableDataChanged();
            }
        }
        else if (action == calculateAction) {
            try {
                calculate();
            }
            catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is caught here; it carries the message from
                // ControlPoints about how many complete points the method needs.
                MessageDialog.showErrorDialog(null, e.getMessage());
            }
        }
        else if (action == saveAction) {
            try {
                MessageDialog.showInfoDialog(null, save());
            }
            catch (Exception e) {
                Message.printError("GeoreferenceSidePanel", e, "Cannot save the georeference");
                MessageDialog.showErrorDialog(null, e.getMessage());
            }
        }
        // Any action may change the source, the target or the points, so the enabled state is
        // computed again.
        updateEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == addButton) {
            // The new point is added at the end, named by its 1-based position, with unknown
            // coordinates, so it does not count until its X and Y values are filled.
            controlPoints.add("" + (controlPoints.getPairs().size() + 1), null, null);
        }
        else if (e.getSource() == removeButton) {
            int row = table.getSelectedRow();
            if (row < 0) {
                // With no selection the last point goes; on an empty list row becomes -1 and
                // nothing is removed.
                row = controlPoints.getPairs().size() - 1;
            }
            if (row >= 0) {
                controlPoints.getPairs().remove(row);
            }
        }
        else if (e.getSource() == clearButton) {
            controlPoints.getPairs().clear();
            rmsLabel.setText(" ");
        }
        // The method combo also reports here. The table's columns do not depend on the method, so
        // it only needs updateEnabled to use the new minimum.
        if (e.getSource() != methodComboBox) {
            tableModel.fireTableDataChanged();
        }
        updateEnabled();
    }

    /** Fill the vector target from the source when it is empty. */
    private void fillTarget() {
        // A name is proposed only for a vector panel with an empty target: the source name as
        // given by Files.trimExtension plus _georeferenced.ovf, in the source's folder.
        if (type == TYPE_VECTOR && targetField.getText().trim().length() == 0 && sourceField.getText().trim().length() > 0) {
            File source = new File(sourceField.getText().trim());
            targetField.setText(new File(source.getParentFile(), Files.trimExtension(source.getName()) + "_georeferenced.ovf")
                    .getPath());
        }
    }

    @Override
    public boolean dropText(JTextField field) {
        if (field == sourceField) {
            // A dropped source that is not an existing file is rejected, and the enabled state is
            // left as it was.
            if (!new File(field.getText()).isFile()) {
                return false;
            }
            fillTarget();
        }
        // Drops on the target field are accepted without a check.
        updateEnabled();
        return true;
    }

    /**
     * The control points as a table: name, source X, Y (and Z), target X, Y (and Z), residual.
     */
    private final class ControlPointTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        /** The number of coordinate columns of a source or a target. */
        private int dimensions() {
            // Point clouds are fitted in 3D and so show Z; the other types show X and Y only.
            return type == TYPE_POINT_CLOUD ? 3 : 2;
        }

        @Override
        public int getRowCount() {
            return controlPoints.getPairs().size();
        }

        @Override
        public int getColumnCount() {
            // Example: in 2D the columns are name, source X and Y, target X and Y and residual, 6
            // in all; a point cloud has 8.
            return 2 + 2 * dimensions();
        }

        @Override
        public String getColumnName(int column) {
            String[] axes = {"X", "Y", "Z"};
            int d = dimensions();
            if (column == 0) {
                return Settings.getLanguage("torvibex.tools.georeference.column.name", "Name");
            }
            // Columns 1 to d hold the source. Example with d = 2: column 3 is Target X, and column
            // 5 is Residual.
            if (column <= d) {
                String[] pixel = {"Column", "Row"};
                return Settings.getLanguage("torvibex.tools.georeference.column.source", "Source") + " "
                        + (type == TYPE_IMAGE ? pixel[column - 1] : axes[column - 1]);
            }
            if (column <= 2 * d) {
                return Settings.getLanguage("torvibex.tools.georeference.column.target", "Target") + " " + axes[column - d - 1];
            }
            return Settings.getLanguage("torvibex.tools.georeference.column.residual", "Residual");
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring the coordinate columns as Double makes JTable use its number editor for
            // them.
            return column == 0 ? String.class : Double.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the last column, the residual, is read-only.
            return column < getColumnCount() - 1;
        }

        @Override
        public Object getValueAt(int row, int column) {
            ControlPoints.Pair pair = controlPoints.getPairs().get(row);
            int d = dimensions();
            double value;
            if (column == 0) {
                return pair.name;
            }
            else if (column <= d) {
                value = pair.source[column - 1];
            }
            else if (column <= 2 * d) {
                value = pair.target[column - d - 1];
            }
            else {
                value = pair.residual;
            }
            // A missing value is returned as null, so the cell shows empty rather than NaN.
            return Double.isNaN(value) ? null : Double.valueOf(value);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            ControlPoints.Pair pair = controlPoints.getPairs().get(row);
            int d = dimensions();
            if (column == 0) {
                // A null name is stored as an empty string.
                pair.name = value == null ? "" : value.toString();
                return;
            }
            // Anything that is not a Number, null included, becomes NaN. This marks the coordinate
            // unknown, and the point is no longer complete if it was an X or Y value.
            double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            if (column <= d) {
                pair.source[column - 1] = number;
            }
            else {
                // The residual column is never edited, so every column after the source block
                // belongs to the target.
                pair.target[column - d - 1] = number;
            }
            // The old residual no longer fits the edited point. While it is NaN, getRMS returns
            // NaN until the next calculate.
            pair.residual = Double.NaN;
            fireTableRowsUpdated(row, row);
            // An edit can complete or break a point, which changes whether calculate and save can
            // run.
            updateEnabled();
        }
    }
}
