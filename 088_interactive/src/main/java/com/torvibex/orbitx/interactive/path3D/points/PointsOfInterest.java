package com.torvibex.orbitx.interactive.path3D.points;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Button bar for managing points of interest (seed points), plus static helpers for point
 * datasets stored as an .ovf file with an .ord (and optional .olg) beside it.
 */
public class PointsOfInterest implements ActionListener {

    /** Spatial geometry of a point model. */
    private static final int GEOMETRY_POINT = 0;

    private UIFDesktop desktop;
    private RangeOfInterestComponent rangeComponent;
    private IPointsOfInterest pointsOfInterest;
    private String title;
    private boolean importEnabled;
    private boolean enabled;
    private JPanel panel;
    private JButton addSelectionButton;
    private JButton addDatasetButton;
    private JButton importButton;
    private JButton clearButton;

    /**
     * Create the button bar; the buttons start disabled until enabledComponents(true).
     * @param desktop desktop with the selection and the dataset list
     * @param rangeComponent range of interest that chooses the add button (may be null)
     * @param pointsOfInterest keeps the points
     * @param title title of the messages
     * @param importEnabled true to show the import button
     */
    public PointsOfInterest(UIFDesktop desktop, RangeOfInterestComponent rangeComponent,
                            IPointsOfInterest pointsOfInterest, String title, boolean importEnabled) {
        this.desktop = desktop;
        this.rangeComponent = rangeComponent;
        this.pointsOfInterest = pointsOfInterest;
        this.title = title;
        this.importEnabled = importEnabled;
        this.enabled = false;

        addSelectionButton = OrbitComponents.createButton(rangeComponent == null
                ? OrbitNaming.getTextAddSelection() : OrbitNaming.getTextAdd());
        addSelectionButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_selection.point.tooltip", "Add selected objects from point dataset"));
        addSelectionButton.addActionListener(this);
        addDatasetButton = OrbitComponents.createButton(OrbitNaming.getTextAdd());
        addDatasetButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_dataset.point.tooltip", "Add all objects from selected point dataset in Dataset List"));
        addDatasetButton.addActionListener(this);
        importButton = OrbitComponents.createButton(OrbitNaming.getTextImport());
        importButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.import.point.tooltip", "Import points from file on disk"));
        importButton.addActionListener(this);
        clearButton = OrbitComponents.createButton(OrbitNaming.getTextClear());
        clearButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.clear.point.tooltip", "Clear the list with points"));
        clearButton.addActionListener(this);

        panel = OrbitComponents.createPanel(new HorizontalLayout());
        updateComponent();
        enabledComponents(false);
    }

    /** Get the button bar. */
    public JPanel getComponent() {
        return panel;
    }

    /**
     * Rebuild the button bar; with a range of interest only the add button of its reference
     * option is shown.
     */
    public void updateComponent() {
        panel.removeAll();
        if (rangeComponent == null) {
            panel.add(addSelectionButton, HorizontalLayout.place(0));
            panel.add(addDatasetButton, HorizontalLayout.place(5));
        } else if (RangeOfInterest.isReferenceOptionAddSelection(rangeComponent.getReferenceOption())) {
            panel.add(addSelectionButton, HorizontalLayout.place(0));
        } else if (RangeOfInterest.isReferenceOptionAddActive(rangeComponent.getReferenceOption())) {
            panel.add(addDatasetButton, HorizontalLayout.place(5));
        }
        if (importEnabled) {
            panel.add(importButton, HorizontalLayout.place(5));
        }
        panel.add(clearButton, HorizontalLayout.place(5));
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Enable or disable the buttons; Clear is enabled only while there are points.
     */
    public void enabledComponents(boolean enabled) {
        this.enabled = enabled;
        addSelectionButton.setEnabled(enabled);
        addDatasetButton.setEnabled(enabled);
        importButton.setEnabled(enabled);
        clearButton.setEnabled(enabled && pointsOfInterest.hasListPointsOfInterest());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!pointsOfInterest.hasDataTypeWhenPointsOfInterestUsed()) {
            return;
        }
        String error = null;
        if (e.getSource() == addSelectionButton) {
            ObjectList objectList = desktop.getSelectedObjectList();
            if (objectList == null || objectList.size() == 0) {
                warn(Settings.getLanguage("interactive.path3d.message.add_selection.point", "First select objects in one point dataset!"));
                return;
            }
            error = pointsOfInterest.addPointsOfInterest(objectList);
        } else if (e.getSource() == addDatasetButton) {
            DataSetListItem item = desktop.getDataSetList().getSelected();
            if (item == null) {
                warn(Settings.getLanguage("interactive.path3d.message.add_dataset.point", "First select one point dataset in Dataset List!"));
                return;
            }
            error = pointsOfInterest.addPointsOfInterest(new File(item.getDataSetName()));
        } else if (e.getSource() == importButton) {
            String fileName = FileSelection.selectReadFile(title, null, null,
                    new String[] {"ovf"}, new String[] {"Orbit Vector File"});
            if (fileName == null) {
                return;
            }
            error = pointsOfInterest.addPointsOfInterest(new File(fileName));
        } else if (e.getSource() == clearButton) {
            pointsOfInterest.removePointsOfInterest();
        } else {
            return;
        }
        if (error != null) {
            Message.printError("PointsOfInterest", error);
            MessageDialog.showErrorDialog(null, error, title);
        }
        // Refreshed also after an error, so points added before the failure show.
        pointsOfInterest.refreshPointsOfInterest();
        enabledComponents(enabled);
    }

    private void warn(String message) {
        Message.printWarning("PointsOfInterest", message);
        MessageDialog.showWarningDialog(null, message, title);
    }

    /** Get the points directory of a project directory. */
    public static File getPointsDirectory(File rootDirectory) {
        return new File(rootDirectory, "points");
    }

    /** Get the points-of-interest file of a points directory. */
    public static File getPointsOfInterestFile(File pointsDirectory) {
        return new File(pointsDirectory, "points_of_interest.ovf");
    }

    /** Return true (else log an error) when the points directory exists. */
    public static boolean hasPointsDirectory(File pointsDirectory) {
        if (pointsDirectory == null || !pointsDirectory.exists()) {
            Message.printError("PointsOfInterest", "Can't find the 'points' directory.");
            return false;
        }
        return true;
    }

    /** Return true (else log an error) when the points file exists. */
    public static boolean hasPointFile(File pointsFile) {
        if (pointsFile == null || !pointsFile.exists()) {
            Message.printError("PointsOfInterest", "Can't find the 'points' file.");
            return false;
        }
        return true;
    }

    /**
     * Return true (else log an error) when the dataset is open, has a CRS and holds vectors.
     */
    public static boolean canOpenPointDataSet(I_DataSet dataSet) throws Exception {
        if (dataSet == null) {
            Message.printError("PointsOfInterest", "Can't open the 'points' dataset.");
            return false;
        }
        if (dataSet.getDataSetDescription().getCRS() == null) {
            Message.printError("PointsOfInterest", "No CRS for 'points' dataset.");
            return false;
        }
        if (!ResourceUtils.isVectorDataSet(dataSet)) {
            Message.printError("PointsOfInterest", "No vector point dataset available.");
            return false;
        }
        return true;
    }

    /**
     * Check a point dataset file: it needs its .ord, vectors, a CRS and points in model 1.
     * @return null when usable, else an error message
     */
    public static String checkPointsOfInterest(I_OrbitClient orbitClient, File file) {
        try {
            File fileOrd = new File(Files.replaceExtension(file.getAbsolutePath(), "ord"));
            if (!fileOrd.exists()) {
                return "No ord file found : " + fileOrd.getAbsolutePath();
            }
            I_DataSet dataSet = orbitClient.openDataSet(file.getAbsolutePath());
            try {
                return checkDataSet(dataSet);
            } finally {
                orbitClient.closeDataSet(file.getAbsolutePath());
            }
        } catch (Exception e) {
            String message = "Error while check source file (points of interest).";
            Message.printError("PointsOfInterest", e, message);
            return message;
        }
    }

    /**
     * Check the dataset of the first selected object (the others are taken to be of the same).
     * @return null when usable, else an error message
     */
    public static String checkPointsOfInterest(ObjectList objectList) {
        try {
            if (objectList == null || objectList.size() == 0) {
                return "No objects in list!";
            }
            return checkDataSet(objectList.get(0).getDataSet());
        } catch (Exception e) {
            String message = "Error while check object list (points of interest).";
            Message.printError("PointsOfInterest", e, message);
            return message;
        }
    }

    private static String checkDataSet(I_DataSet dataSet) throws Exception {
        if (!ResourceUtils.isVectorDataSet(dataSet)) {
            return "No vector point dataset available!";
        }
        if (dataSet.getDataSetDescription().getCRS() == null) {
            return "No CRS found!";
        }
        ModelDefinition modelDefinition = dataSet.getModelDefinition(1);
        if (modelDefinition == null) {
            return "No model found with id : " + 1;
        }
        if (modelDefinition.getSpatialGeometry() != GEOMETRY_POINT) {
            return "First model has no points!";
        }
        return null;
    }

    /**
     * Read the points of a points file into a list (cleared first; left empty when the file is
     * missing or unreadable).
     */
    public static void setPointsOfInterest(I_OrbitClient orbitClient, File file, ArrayList<CRSSpatialObject> list) {
        list.clear();
        if (file == null || !file.exists()) {
            return;
        }
        try {
            readPoints(orbitClient, file, list);
        } catch (Exception e) {
            Message.printError("PointsOfInterest", e, "Error while set points of interest.");
        }
    }

    private static void readPoints(I_OrbitClient orbitClient, File file, ArrayList<CRSSpatialObject> list) throws Exception {
        I_DataSet dataSet = orbitClient.openDataSet(file.getAbsolutePath());
        try {
            String crs = dataSet.getDataSetDescription().getCRS();
            Model model = dataSet.getModel(1);
            for (int i = 0; i < model.getObjectCount(); i++) {
                if (model.getObject(i).getSpatialObject() instanceof SpatialPoint) {
                    list.add(new CRSSpatialObject(crs, model.getObject(i).getSpatialObject()));
                }
            }
        } finally {
            orbitClient.closeDataSet(file.getAbsolutePath());
        }
    }

    /**
     * Copy a point dataset (.ovf, .ord and .olg) to the points file and add its points to the
     * list.
     * @return null, or an error message
     */
    public static String addPointsOfInterest(I_OrbitClient orbitClient, File file, File sourceFile,
                                             ArrayList<CRSSpatialObject> list) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            Files.copyFile(sourceFile, file, null);
            Files.copyFile(new File(Files.replaceExtension(sourceFile.getAbsolutePath(), "ord")),
                    new File(Files.replaceExtension(file.getAbsolutePath(), "ord")), null);
            File sourceOlg = new File(Files.replaceExtension(sourceFile.getAbsolutePath(), "olg"));
            if (sourceOlg.exists()) {
                Files.copyFile(sourceOlg, new File(Files.replaceExtension(file.getAbsolutePath(), "olg")), null);
            }
            readPoints(orbitClient, file, list);
            return null;
        } catch (Exception e) {
            String message = "Error while add points of interest with source file.";
            Message.printError("PointsOfInterest", e, message);
            return message;
        }
    }

    /**
     * Write the selected points (those with the model definition of the first) as the points
     * file, in the CRS of their dataset, and add them to the list.
     * @return null, or an error message
     */
    public static String addPointsOfInterest(I_OrbitClient orbitClient, File file, ObjectList objectList,
                                             ArrayList<CRSSpatialObject> list) {
        try {
            ObjectWrapper first = objectList.get(0);
            I_DataSet source = first.getDataSet();
            String crs = source.getDataSetDescription().getCRS();
            ModelDefinition modelDefinition = first.getModelDefinition();
            File parent = file.getAbsoluteFile().getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            Model model = Model.create(modelDefinition);
            for (int i = 0; i < objectList.size(); i++) {
                ObjectWrapper object = objectList.get(i);
                if (!modelDefinition.toString().equals(object.getModelDefinition().toString())) {
                    continue;
                }
                SpatialInformationObject copy = object.getObject().copy(true);
                model.addNewObject(copy, false);
                list.add(new CRSSpatialObject(crs, copy.getSpatialObject()));
            }
            I_DataSet target = orbitClient.openDataSet(file.getAbsolutePath());
            target.setModels(new Model[] {model}, true);
            DataSetDescription description = target.getDataSetDescription();
            description.setCRS(crs);
            ResourceDescriptor.writeFile(Files.replaceExtension(file.getAbsolutePath(), "ord"), description,
                    target.getModelDefinitions());
            orbitClient.closeDataSet(file.getAbsolutePath());
            return null;
        } catch (Exception e) {
            String message = "Error while add points of interest with object list.";
            Message.printError("PointsOfInterest", e, message);
            return message;
        }
    }

    /**
     * Delete the points file (with its .ord and .olg) and clear the list.
     */
    public static void removePointsOfInterest(File file, ArrayList<CRSSpatialObject> list) {
        if (file != null) {
            for (String extension : new String[] {"ovf", "ord", "olg"}) {
                File delete = new File(Files.replaceExtension(file.getAbsolutePath(), extension));
                if (delete.exists()) {
                    Files.deleteFile(delete, false);
                }
            }
        }
        list.clear();
    }

    /**
     * Get the bounds of the points file with its CRS (null when it is missing or unreadable).
     */
    public static CRSSpatialBounds getBoundsPointsOfInterest(I_OrbitClient orbitClient, File file) {
        try {
            if (file == null || !file.exists()) {
                return null;
            }
            I_DataSet dataSet = orbitClient.openDataSet(file.getAbsolutePath());
            try {
                return new CRSSpatialBounds(dataSet.getDataSetDescription().getCRS(), dataSet.getModel(1).getBounds());
            } finally {
                orbitClient.closeDataSet(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Message.printError("PointsOfInterest", e, "Error while get bounds points of interest.");
            return null;
        }
    }
}
