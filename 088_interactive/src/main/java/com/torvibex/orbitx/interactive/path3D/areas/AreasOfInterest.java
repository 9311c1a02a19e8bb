/*
 * Provides a Swing button bar for adding, importing and clearing areas of interest, plus static
 * helpers that read, check, copy, write and delete area vector datasets on disk. Each button click
 * goes to an IAreasOfInterest callback, which stores the areas and refreshes the view; the buttons
 * shown depend on the range component's reference option. The static helpers open a dataset
 * through an I_OrbitClient, read the model with id 1, pair each object with the dataset's CRS as a
 * CRSSpatialObject, AreaGrid or ObjectWrapper, and close the dataset in a finally block. A dataset
 * is handled as a main file with sibling .ord and optional .olg files of the same base name. The
 * add and check methods return null on success and a logged message on failure, while
 * saveAreasOfInterest returns the written path or null.
 */
package com.torvibex.orbitx.interactive.path3D.areas;

import com.torvibex.detection.util.attributes.AttributeUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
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
 * Serves as the single ActionListener for all four buttons; actionPerformed tells them apart by
 * comparing the event source with each button instance.
 */
public class AreasOfInterest implements ActionListener {

    /**
     * Supplies the current object selection and the Dataset List selection that the two add
     * buttons read.
     */
    private UIFDesktop desktop;

    /**
     * May be null; when null both add buttons are shown, otherwise its reference option picks at
     * most one of them.
     */
    private RangeOfInterestComponent rangeComponent;

    /**
     * Callback that receives every button action; the enabled state of the clear button also
     * depends on its hasListAreasOfInterest answer.
     */
    private IAreasOfInterest areasOfInterest;

    /**
     * Title for every warning and error dialog and for the file chooser opened by the import
     * button.
     */
    private String title;

    private JPanel panel;

    /**
     * Written only by the constructor and enabledComponents; the buttons' own enabled state is
     * changed only in enabledComponents.
     */
    private boolean enabled;

    private JButton addSelectionButton;

    private JButton addDatasetButton;

    private JButton importButton;

    private JButton clearButton;

    /**
     * Fixed at construction; when false the import button is never placed on the panel, though it
     * is still created and enabled or disabled with the others.
     */
    private boolean importEnabled;

    /**
     * Creates all four buttons up front, shown or not, so updateComponent can move them in and out
     * of the panel without rebuilding them.
     */
    public AreasOfInterest(UIFDesktop desktop, RangeOfInterestComponent rangeComponent, IAreasOfInterest areasOfInterest, String title, boolean importEnabled) {
        this.desktop = desktop;
        this.rangeComponent = rangeComponent;
        this.areasOfInterest = areasOfInterest;
        this.title = title;

        this.importEnabled = importEnabled;
        // Is disabled by default
        this.enabled = false;

        // Without a range component the add-selection button sits next to the add-dataset button,
        // so it gets the longer label to tell the two apart; with one only a single add button is
        // shown and plain Add suffices.
        if (rangeComponent == null) {
            this.addSelectionButton = OrbitComponents.createButton(OrbitNaming.getTextAddSelection());
        } else {
            this.addSelectionButton = OrbitComponents.createButton(OrbitNaming.getTextAdd());
        }
        this.addSelectionButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_selection.area.tooltip", "Add selected objects from area dataset"));
        this.addSelectionButton.addActionListener(this);

        this.addDatasetButton = OrbitComponents.createButton(OrbitNaming.getTextAdd());
        this.addDatasetButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_dataset.area.tooltip", "Add all objects from selected area dataset in Dataset List"));
        this.addDatasetButton.addActionListener(this);

        this.importButton = OrbitComponents.createButton(OrbitNaming.getTextImport());
        this.importButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.import.area.tooltip", "Import areas from file on disk"));
        this.importButton.addActionListener(this);

        this.clearButton = OrbitComponents.createButton(OrbitNaming.getTextClear());
        this.clearButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.clear.area.tooltip", "Clear the list with areas"));
        this.clearButton.addActionListener(this);

        // The panel must exist before updateComponent runs, since that method fills it.
        this.panel = OrbitComponents.createPanel(new HorizontalLayout());
        updateComponent();
    }

    public JPanel getComponent() {
        return panel;
    }

    /**
     * Rebuilds the panel from the current reference option and importEnabled; call it again
     * whenever the range component's option changes. With a range component, add-selection appears
     * for the add-selection option, add-dataset for the add-active option, and neither for any
     * other option.
     */
    public void updateComponent() {
        panel.removeAll();

        if (rangeComponent == null) {
            panel.add(addSelectionButton, HorizontalLayout.place(0));
            panel.add(addDatasetButton, HorizontalLayout.place(5));
        } else {
            if (RangeOfInterest.isReferenceOptionAddSelection(rangeComponent.getReferenceOption()))
                panel.add(addSelectionButton, HorizontalLayout.place(0));
            else if (RangeOfInterest.isReferenceOptionAddActive(rangeComponent.getReferenceOption()))
                panel.add(addDatasetButton, HorizontalLayout.place(5));
        }
        if (importEnabled)
            panel.add(importButton, HorizontalLayout.place(5));
        // The clear button is placed in every layout, always last.
        panel.add(clearButton, HorizontalLayout.place(5));

        // Components were removed and added on a possibly visible container, so layout and
        // painting must be redone for the change to show.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Enabling turns on the add and import buttons unconditionally, but clear only when the
     * callback reports a stored list, so call this again after the list changes to keep clear in
     * step.
     */
    public void enabledComponents(boolean value) {
        this.enabled = value;

        if (!this.enabled) {
            addSelectionButton.setEnabled(false);
            addDatasetButton.setEnabled(false);
            importButton.setEnabled(false);
            clearButton.setEnabled(false);
        } else {
            addSelectionButton.setEnabled(true);
            addDatasetButton.setEnabled(true);
            importButton.setEnabled(true);
            clearButton.setEnabled(areasOfInterest.hasListAreasOfInterest());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every branch first asks the callback hasDataTypeWhenAreasOfInterestUsed; when that is
        // false the click does nothing and shows no message.
        if (e.getSource() == addSelectionButton) {
            if (areasOfInterest.hasDataTypeWhenAreasOfInterestUsed()) {
                ObjectList objectList = desktop.getSelectedObjectList();
                // A null or empty selection is reported both to the log and in a dialog, and
                // nothing is added.
                if (objectList == null || objectList.size() == 0) {
                    String message = Settings.getLanguage("interactive.path3d.message.add_selection.area", "First select objects in one area dataset!");
                    Message.printWarning("AreasOfInterest", message);
                    MessageDialog.showWarningDialog(null, message, title);
                } else {
                    // A non-null result is an error message; refresh still runs afterwards so the
                    // view matches whatever the callback stored before failing.
                    String err = areasOfInterest.addAreasOfInterest(objectList);
                    if (err != null) {
                        Message.printError("AreasOfInterest", err);
                        MessageDialog.showErrorDialog(null, err, title);
                    }
                    areasOfInterest.refreshAreasOfInterest();
                }
            }
        } else if (e.getSource() == addDatasetButton) {
            if (areasOfInterest.hasDataTypeWhenAreasOfInterestUsed()) {
                DataSetListItem dataSetListItem = desktop.getDataSetList().getSelected();
                if (dataSetListItem == null) {
                    String message = Settings.getLanguage("interactive.path3d.message.add_dataset.area", "First select one area dataset in Dataset List!");
                    Message.printWarning("AreasOfInterest", message);
                    MessageDialog.showWarningDialog(null, message, title);
                } else {
                    // The selected item's dataset name is used directly as the file path of the
                    // source dataset.
                    String fileName = dataSetListItem.getDataSetName();
                    String err = areasOfInterest.addAreasOfInterest(new File(fileName));
                    if (err != null) {
                        Message.printError("AreasOfInterest", err);
                        MessageDialog.showErrorDialog(null, err, title);
                    }
                    areasOfInterest.refreshAreasOfInterest();
                }
            }
        } else if (e.getSource() == importButton) {
            if (areasOfInterest.hasDataTypeWhenAreasOfInterestUsed()) {
                // The chooser offers only ovf files; a null result leaves the areas unchanged and
                // skips the refresh.
                String[] extensions = {"ovf"};
                String[] descriptions = {"Orbit Vector File"};
                String fileName = FileSelection.selectReadFile(title, null, null, extensions, descriptions);
                if (fileName != null) {
                    String err = areasOfInterest.addAreasOfInterest(new File(fileName));
                    if (err != null) {
                        Message.printError("AreasOfInterest", err);
                        MessageDialog.showErrorDialog(null, err, title);
                    }
                    areasOfInterest.refreshAreasOfInterest();
                }
            }
        } else if (e.getSource() == clearButton) {
            if (areasOfInterest.hasDataTypeWhenAreasOfInterestUsed()) {
                // Removal is followed by a refresh so the view drops the cleared areas.
                areasOfInterest.removeAreasOfInterest();
                areasOfInterest.refreshAreasOfInterest();
            }
        }
    }

    /**
     * Areas file with a fixed name inside the given directory.
     */
    public static File getAreasOfInterestFile(File path) {
        return new File(path, "areas_of_interest.ovf");
    }

    /**
     * Areas file placed beside the source file, sharing its path but with the extension replaced
     * by ovf.
     */
    public static File getAreasOfInterestFileWithXml(File fileSource) {
        return new File(Files.replaceExtension(fileSource.getAbsolutePath(), "ovf"));
    }

    public static File getAreaDirectory(File rootDirectory) {
        return new File(rootDirectory, "area");
    }

    /**
     * Checks only that the path exists, not that it is a directory; a missing path is logged as an
     * error.
     */
    public static boolean hasAreaDirectory(File path) {
        if (!path.exists()) {
            Message.printError("AreasOfInterest", "Can't find the 'area' directory.");
            return false;
        }
        return true;
    }

    /**
     * A null file is treated like a missing one and logged.
     */
    public static boolean hasAreaFile(File fileXml) {
        if (fileXml == null || !fileXml.exists()) {
            Message.printError("AreasOfInterest", "Can't find the 'area' file.");
            return false;
        }
        return true;
    }

    /**
     * Runs three checks in order, null dataset, missing CRS, non-vector dataset, and logs and
     * returns false at the first failure; exceptions from reading the description propagate to the
     * caller.
     */
    public static boolean canOpenAreaDataSet(I_DataSet dataSet) throws Exception {
        if (dataSet == null) {
            Message.printError("AreasOfInterest", "Can't open the 'area' dataset.");
            return false;
        }

        // Get Coordinate Reference System
        String crs = dataSet.getDataSetDescription().getCRS();
        if (crs == null) {
            Message.printError("AreasOfInterest", "No CRS for 'area' dataset.");
            return false;
        }

        if (!ResourceUtils.isVectorDataSet(dataSet)) {
            Message.printError("AreasOfInterest", "No vector area dataset available.");
            return false;
        }

        return true;
    }

    /**
     * Null check with logging only; the path's content is not examined.
     */
    public static boolean hasArea(SPath path) {
        if (path == null) {
            Message.printError("AreasOfInterest", "Can't get the 'area'.");
            return false;
        }
        return true;
    }

    /**
     * Opens a fresh client for this one check and closes it afterwards; any exception becomes the
     * same generic message, logged with the stack.
     */
    public static String checkAreasOfInterest(File fileXml) {
        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            String result = checkAreasOfInterest(client, fileXml);
            client.close();
            return result;
        } catch (Exception e) {
            String message = "Error while check source file (areas of interest).";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Returns null if the file can serve as an areas dataset, else the message of the first failed
     * check: sibling .ord exists, dataset is vector, CRS is present, model definition 1 exists
     * with spatial geometry 2. The .ord check runs before the dataset is opened, and every return
     * after opening closes it first.
     */
    public static String checkAreasOfInterest(I_OrbitClient orbitClient, File fileXml) {
        try {
            File fileOrd = new File(Files.replaceExtension(fileXml.getAbsolutePath(), "ord"));
            if (!fileOrd.exists()) {
                return "No ord file found : " + fileOrd.getAbsolutePath();
            }
            I_DataSet dst = orbitClient.openDataSet(fileXml.getAbsolutePath());
            if (!ResourceUtils.isVectorDataSet(dst)) {
                orbitClient.closeDataSet(fileXml.getAbsolutePath());
                return "No vector area dataset available!";
            }
            String crs = dst.getDataSetDescription().getCRS();
            if (crs == null) {
                orbitClient.closeDataSet(fileXml.getAbsolutePath());
                return "No CRS found!";
            }
            String err = null;
            // Model 1 is the only model read by every reader in this class, so it is the one
            // validated.
            ModelDefinition modelDefinition = dst.getModelDefinition(1);
            if (modelDefinition != null) {
                int spatialGeometry = modelDefinition.getSpatialGeometry();
                if (spatialGeometry != 2)
                    err = "First model has no areas!";
            } else {
                err = "No model found with id : " + 1;
            }
            orbitClient.closeDataSet(fileXml.getAbsolutePath());
            return err;
        } catch (Exception e) {
            String message = "Error while check source file (areas of interest).";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Applies the same vector, CRS and model 1 checks as the file variant to the dataset of the
     * first selected object only; no dataset is opened or closed here because the objects already
     * carry theirs.
     */
    public static String checkAreasOfInterest(ObjectList extracts) {
        try {
            if (extracts == null || extracts.size() == 0)
                return "No objects in list!";

            int index = 0;
            ObjectWrapper object = extracts.get(index);

            I_DataSet dst = object.getDataSet();
            if (!ResourceUtils.isVectorDataSet(dst)) {
                return "No vector area dataset available!";
            }
            String crs = dst.getDataSetDescription().getCRS();
            if (crs == null) {
                return "No CRS found!";
            }
            ModelDefinition modelDefinition = dst.getModelDefinition(1);
            if (modelDefinition == null) {
                return "No model found with id : " + 1;
            }
            int spatialGeometry = modelDefinition.getSpatialGeometry();
            if (spatialGeometry != 2) {
                return "First model has no areas!";
            }
            return null;
        } catch (Exception e) {
            String message = "Error while check object list (areas of interest).";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Casts unconditionally to SpatialArea, so any other geometry throws ClassCastException, which
     * every caller catches as a generic error.
     */
    private static CRSSpatialObject toCRSSpatialObject(String crs, SpatialInformationObject object) {
        SpatialArea area = (SpatialArea) object.getSpatialObject();
        return new CRSSpatialObject(crs, area);
    }

    /**
     * Reads the areas file beside fileSource into id and area pairs, with the id taken from the
     * object's attributes. A missing file or null dataset gives an empty list; an exception is
     * logged and returns the entries added before the failure.
     */
    public static ArrayList<AreaGrid> getAreasGrid(I_OrbitClient orbitClient, File fileSource) {
        ArrayList<AreaGrid> list = new ArrayList<AreaGrid>();
        try {
            File fileXml = getAreasOfInterestFileWithXml(fileSource);
            if (!fileXml.exists()) {
                return list;
            }
            I_DataSet areasOfInterest = orbitClient.openDataSet(fileXml.getAbsolutePath());
            if (areasOfInterest != null) {
                try {
                    String crs = areasOfInterest.getDataSetDescription().getCRS();
                    Model model = areasOfInterest.getModel(1);
                    ModelDefinition modelDefinition = model.getDefinition();
                    int count = model.getObjectCount();
                    // Object indexes run from 0 to getObjectCount minus 1, so an empty model
                    // yields an empty list.
                    for (int i = 0; i < count; i++) {
                        SpatialInformationObject object = model.getObject(i);
                        CRSSpatialObject spatialObject = toCRSSpatialObject(crs, object);
                        String id = AttributeUtils.getIdValue(modelDefinition, object);
                        list.add(new AreaGrid(id, spatialObject));
                    }
                } finally {
                    orbitClient.closeDataSet(fileXml.getAbsolutePath());
                }
                return list;
            }
            return list;
        } catch (Exception e) {
            Message.printError("AreasOfInterest", e, "Error while get areas of interest.");
            return list;
        }
    }

    /**
     * Replaces the list's contents rather than appending: it is cleared first, so a missing file
     * leaves it empty and a failed read leaves only the areas read before the error.
     */
    public static void setAreasOfInterest(I_OrbitClient orbitClient, File fileXml, ArrayList<CRSSpatialObject> list) {
        try {
            list.clear();
            if (fileXml == null || !fileXml.exists()) {
                return;
            }
            I_DataSet areasOfInterest = orbitClient.openDataSet(fileXml.getAbsolutePath());
            if (areasOfInterest != null) {
                try {
                    String crs = areasOfInterest.getDataSetDescription().getCRS();
                    Model model = areasOfInterest.getModel(1);
                    int count = model.getObjectCount();
                    for (int i = 0; i < count; i++) {
                        SpatialInformationObject object = model.getObject(i);
                        CRSSpatialObject spatialObject = toCRSSpatialObject(crs, object);
                        list.add(spatialObject);
                    }
                } finally {
                    orbitClient.closeDataSet(fileXml.getAbsolutePath());
                }
                return;
            }
            return;
        } catch (Exception e) {
            Message.printError("AreasOfInterest", e, "Error while set areas of interest.");
            return;
        }
    }

    /**
     * Deletes the main file, its .ord and its .olg, each only if it exists, so calling this for a
     * partly present dataset is harmless.
     */
    private static void deleteAreasOfInterestFiles(File fileXml) {
        // Delete fileXml
        if (fileXml.exists())
            Files.deleteFile(fileXml, false);
        // Delete fileOrd
        File fileTmp = new File(Files.replaceExtension(fileXml.getAbsolutePath(), "ord"));
        if (fileTmp.exists())
            Files.deleteFile(fileTmp, false);
        // Delete fileOlg
        fileTmp = new File(Files.replaceExtension(fileXml.getAbsolutePath(), "olg"));
        if (fileTmp.exists())
            Files.deleteFile(fileTmp, false);
    }

    /**
     * Removes both the stored files and the in-memory areas.
     */
    public static void removeAreasOfInterest(File fileXml, ArrayList<CRSSpatialObject> list) {
        deleteAreasOfInterestFiles(fileXml);
        list.clear();
    }

    /**
     * Clears only the in-memory list; any file on disk is kept.
     */
    public static void removeAreasOfInterest(ArrayList<CRSSpatialObject> list) {
        list.clear();
    }

    /**
     * Same as the file-and-list removal, for a list of AreaGrid entries.
     */
    public static void removeAreasOfInterest2(File fileXml, ArrayList<AreaGrid> list) {
        deleteAreasOfInterestFiles(fileXml);
        list.clear();
    }

    /**
     * Copies the source dataset under fileXml's name, its .ord to fileXml's .ord, and its .olg
     * only when present; the .ord is copied without an existence check, unlike the .olg.
     */
    private static void copyAreasOfInterestFiles(File fileXml, File fileSource, File fileSourceOrd) throws Exception {
        Files.copyFile(fileSource, fileXml, null);
        Files.copyFile(fileSourceOrd, new File(Files.replaceExtension(fileXml.getAbsolutePath(), "ord")), null);
        File fileSourceOlg = new File(Files.replaceExtension(fileSource.getAbsolutePath(), "olg"));
        if (fileSourceOlg.exists()) {
            Files.copyFile(fileSourceOlg, new File(Files.replaceExtension(fileXml.getAbsolutePath(), "olg")), null);
        }
    }

    /**
     * Opens the source to read its CRS, copies its files to fileXml, then appends every model 1
     * object with that CRS. The list is appended to, not cleared. The copy happens before the
     * objects are read, so a read failure still leaves the copied files in place and the list
     * partly filled.
     */
    public static String addAreasOfInterest(I_OrbitClient orbitClient, File fileXml, File fileSource, ArrayList<CRSSpatialObject> list) {
        try {
            File fileSourceOrd = new File(Files.replaceExtension(fileSource.getAbsolutePath(), "ord"));
            I_DataSet src = orbitClient.openDataSet(fileSource.getAbsolutePath());
            try {
                String crs = src.getDataSetDescription().getCRS();
                copyAreasOfInterestFiles(fileXml, fileSource, fileSourceOrd);
                Model model = src.getModel(1);
                int count = model.getObjectCount();
                for (int i = 0; i < count; i++) {
                    SpatialInformationObject object = model.getObject(i);
                    CRSSpatialObject spatialObject = toCRSSpatialObject(crs, object);
                    list.add(spatialObject);
                }
            } finally {
                orbitClient.closeDataSet(fileSource.getAbsolutePath());
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with source file.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Reads an already stored areas file into the list without copying anything; the list is
     * appended to, not cleared.
     */
    public static String addAreasOfInterest(I_OrbitClient orbitClient, File fileXml, ArrayList<CRSSpatialObject> list) {
        try {
            I_DataSet src = orbitClient.openDataSet(fileXml.getAbsolutePath());
            try {
                String crs = src.getDataSetDescription().getCRS();
                Model model = src.getModel(1);
                int count = model.getObjectCount();
                for (int i = 0; i < count; i++) {
                    SpatialInformationObject object = model.getObject(i);
                    CRSSpatialObject spatialObject = toCRSSpatialObject(crs, object);
                    list.add(spatialObject);
                }
            } finally {
                orbitClient.closeDataSet(fileXml.getAbsolutePath());
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with source file.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Uses its own client, opened and closed here, and wraps each model 1 object together with the
     * source dataset and its definition; the wrappers are appended to the list.
     */
    public static String addAreasOfInterest(File fileSource, ArrayList<ObjectWrapper> list) {
        try {
            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            try {
                I_DataSet src = orbitClient.openDataSet(fileSource.getAbsolutePath());
                try {
                    Model model = src.getModel(1);
                    ModelDefinition modelDefinition = model.getDefinition();
                    int count = model.getObjectCount();
                    for (int i = 0; i < count; i++) {
                        SpatialInformationObject object = model.getObject(i);
                        ObjectWrapper spatialObject = new ObjectWrapper(src, modelDefinition, object);
                        list.add(spatialObject);
                    }
                } finally {
                    orbitClient.closeDataSet(fileSource.getAbsolutePath());
                }
            } finally {
                orbitClient.close();
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with source file.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Same flow as the copying CRSSpatialObject variant, but each entry also carries the id read
     * from the object's attributes.
     */
    public static String addAreasOfInterest2(I_OrbitClient orbitClient, File fileXml, File fileSource, ArrayList<AreaGrid> list) {
        try {
            File fileSourceOrd = new File(Files.replaceExtension(fileSource.getAbsolutePath(), "ord"));
            I_DataSet src = orbitClient.openDataSet(fileSource.getAbsolutePath());
            try {
                String crs = src.getDataSetDescription().getCRS();
                copyAreasOfInterestFiles(fileXml, fileSource, fileSourceOrd);
                Model model = src.getModel(1);
                int count = model.getObjectCount();
                for (int i = 0; i < count; i++) {
                    SpatialInformationObject object = model.getObject(i);
                    CRSSpatialObject spatialObject = toCRSSpatialObject(crs, object);
                    String id = AttributeUtils.getIdValue(model.getDefinition(), object);
                    list.add(new AreaGrid(id, spatialObject));
                }
            } finally {
                orbitClient.closeDataSet(fileSource.getAbsolutePath());
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with source file.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Writes the .ord descriptor beside fileXml from the dataset's description with the CRS set to
     * the given value, plus all of its model definitions.
     */
    private static void writeAreasDescription(File fileXml, I_DataSet src, String crs) throws Exception {
        DataSetDescription description = src.getDataSetDescription();
        description.setCRS(crs);
        String fileOrd = Files.replaceExtension(fileXml.getAbsolutePath(), "ord");
        ResourceDescriptor.writeFile(fileOrd, description, src.getModelDefinitions());
    }

    /**
     * Builds a new areas dataset at fileXml from the selection, using model definition 1 of the
     * first selected object's dataset as template. Only objects whose definition has the same
     * toString text are kept, so with three selected objects where the second has another
     * definition, two are written and two are appended. Objects from another dataset pass if their
     * definition text matches.
     */
    public static String addAreasOfInterest(I_OrbitClient orbitClient, File fileXml, ObjectList extracts, ArrayList<CRSSpatialObject> list) {
        try {
            int index = 0;
            ObjectWrapper object = extracts.get(index);
            I_DataSet src = object.getDataSet();
            String crs = src.getDataSetDescription().getCRS();
            ModelDefinition modelDefinition = src.getModelDefinition(1);

            I_DataSet dst = orbitClient.openDataSet(fileXml.getAbsolutePath());
            try {
                Model model = Model.create(modelDefinition);

                int count = extracts.size();
                for (int i = 0; i < count; i++) {
                    object = extracts.get(i);
                    if (modelDefinition.toString().equals(object.getModelDefinition().toString())) {
                        // The one copy goes into both the new model and the list, so the saved
                        // object and the returned area come from the same instance rather than
                        // from the selection's object.
                        SpatialInformationObject copy = object.getObject().copy(true);
                        model.addNewObject(copy, false);
                        CRSSpatialObject spatialObject = toCRSSpatialObject(crs, copy);
                        list.add(spatialObject);
                    }
                }

                dst.setModels(new Model[]{model}, true);

                // The .ord is written after setModels, using the first object's CRS.
                writeAreasDescription(fileXml, dst, crs);
            } finally {
                orbitClient.closeDataSet(fileXml.getAbsolutePath());
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with object list.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Writes all listed areas as model 1 of a new dataset at fileXml, creating the parent
     * directory when needed. Returns the absolute path on success and null for an empty list, a
     * null file or any error, so null alone does not tell an empty list from a failure.
     */
    public static String saveAreasOfInterest(I_OrbitClient orbitClient, File fileXml, ArrayList<CRSSpatialObject> list) {
        try {
            if (list.size() == 0 || fileXml == null) {
                return null;
            }
            File parent = fileXml.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            // The whole file takes the CRS of the first area; CRS values of the other areas are
            // not read.
            String crs = list.get(0).getCRS();

            // Create model and add areas of interest
            ModelDefinition modelDefinition = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 6, 2, null);

            I_DataSet dst = orbitClient.openDataSet(fileXml.getAbsolutePath());
            try {
                Model model = Model.create(modelDefinition);
                int count = list.size();
                for (int i = 0; i < count; i++) {
                    CRSSpatialObject object = list.get(i);
                    // Each area gets one more than the model's current maximum object id, so ids
                    // increase in list order.
                    long id = model.getMaxObjectId() + 1;
                    // A listed object that is not a SpatialArea throws here, which is caught,
                    // logged and turned into a null result.
                    SpatialArea areaOfInterest = (SpatialArea) object.getObject();
                    model.addNewObject(SpatialInformationObject.create(id, areaOfInterest, null), false);
                }
                dst.setModels(new Model[]{model}, true);

                writeAreasDescription(fileXml, dst, crs);
            } finally {
                orbitClient.closeDataSet(fileXml.getAbsolutePath());
            }
            return fileXml.getAbsolutePath();
        } catch (Exception e) {
            String message = "Error while save areas of interest.";
            Message.printError("AreasOfInterest", e, message);
            return null;
        }
    }

    /**
     * Same selection filter as the file-writing variant but memory only: nothing is written and
     * each kept object is copied before being wrapped with the first object's CRS.
     */
    public static String addAreasOfInterest(ObjectList extracts, ArrayList<CRSSpatialObject> list) {
        try {
            int index = 0;
            ObjectWrapper object = extracts.get(index);
            I_DataSet src = object.getDataSet();
            String crs = src.getDataSetDescription().getCRS();
            ModelDefinition modelDefinition = src.getModelDefinition(1);

            int count = extracts.size();
            for (int i = 0; i < count; i++) {
                object = extracts.get(i);
                if (modelDefinition.toString().equals(object.getModelDefinition().toString())) {
                    CRSSpatialObject copy = toCRSSpatialObject(crs, object.getObject().copy(true));
                    list.add(copy);
                }
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with object list.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * File-writing variant producing AreaGrid entries; the id is read from the copied object using
     * the template definition.
     */
    public static String addAreasOfInterest2(I_OrbitClient orbitClient, File fileXml, ObjectList extracts, ArrayList<AreaGrid> list) {
        try {
            int index = 0;
            ObjectWrapper object = extracts.get(index);
            I_DataSet src = object.getDataSet();
            String crs = src.getDataSetDescription().getCRS();
            ModelDefinition modelDefinition = src.getModelDefinition(1);

            I_DataSet dst = orbitClient.openDataSet(fileXml.getAbsolutePath());
            try {
                Model model = Model.create(modelDefinition);

                int count = extracts.size();
                for (int i = 0; i < count; i++) {
                    object = extracts.get(i);
                    if (modelDefinition.toString().equals(object.getModelDefinition().toString())) {
                        SpatialInformationObject copy = object.getObject().copy(true);
                        model.addNewObject(copy, false);

                        CRSSpatialObject spatialObject = toCRSSpatialObject(crs, copy);
                        String id = AttributeUtils.getIdValue(modelDefinition, copy);
                        list.add(new AreaGrid(id, spatialObject));
                    }
                }

                dst.setModels(new Model[]{model}, true);

                writeAreasDescription(fileXml, dst, crs);
            } finally {
                orbitClient.closeDataSet(fileXml.getAbsolutePath());
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with object list.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Keeps the selected wrappers themselves, uncopied, only when their dataset name equals the
     * first object's and their definition text matches. This is stricter than the other selection
     * variants: for selections from a.ovf and b.ovf with identical definitions, only those from
     * a.ovf are kept.
     */
    public static String addAreasOfInterest3(ObjectList extracts, ArrayList<ObjectWrapper> list) {
        try {
            int index = 0;
            ObjectWrapper object = extracts.get(index);
            I_DataSet src = object.getDataSet();
            ModelDefinition modelDefinition = src.getModelDefinition(1);

            int count = extracts.size();
            for (int i = 0; i < count; i++) {
                object = extracts.get(i);

                I_DataSet srcOther = object.getDataSet();
                ModelDefinition modelDefinitionOther = object.getModelDefinition();

                if (src.getDataSetName().equals(srcOther.getDataSetName())) {
                    if (modelDefinition.toString().equals(modelDefinitionOther.toString())) {
                        list.add(object);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            String message = "Error while add areas of interest with object list.";
            Message.printError("AreasOfInterest", e, message);
            return message;
        }
    }

    /**
     * Returns model 1's bounds paired with the dataset's CRS; null when the file is missing, the
     * dataset cannot be opened or any error occurs. The finally block closes the dataset after the
     * bounds are built but before the caller receives them.
     */
    public static CRSSpatialBounds getBoundsAreasOfInterest(I_OrbitClient orbitClient, File fileXml) {
        try {
            if (!fileXml.exists()) {
                return null;
            }
            I_DataSet areasOfInterest = orbitClient.openDataSet(fileXml.getAbsolutePath());
            if (areasOfInterest == null) {
                return null;
            }
            try {
                String crs = areasOfInterest.getDataSetDescription().getCRS();
                Model model = areasOfInterest.getModel(1);
                CRSSpatialBounds bounds = new CRSSpatialBounds(crs, model.getBounds());
                return bounds;
            } finally {
                orbitClient.closeDataSet(fileXml.getAbsolutePath());
            }
        } catch (Exception e) {
            String message = "Error while get bounds areas of interest.";
            Message.printError("AreasOfInterest", e, message);
            return null;
        }
    }

}
