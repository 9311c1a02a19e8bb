package com.torvibex.orbitx.uif.legendeditor.classification.pointcloud;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClass;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbitx.pointcloud.tool.classification.ListClassifications;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.legendeditor.components.I_LegendEditorComponent;
import com.torvibex.orbitx.uif.legendeditor.components.LegendEditorManager;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Classification panel of legend editor.
 */
public final class ClassificationPanel implements I_LegendEditorComponent, ActionListener {

    private LegendEditorManager editorManager;

    private JPanel mainPanel;

    private JTable table;

    private JScrollPane scrollPane;

    private ClassificationTableModel tableModel;

    private JButton getClassesButton;

    private JPanel northPanel;

    private JPanel getClassesPanel;

    private JPanel progressPanel;

    private ToolProgressBar progressBar;

    /**
     * Non-null while a background classification read is running. This blocks a second read,
     * suppresses legendChanged refreshes and picks the progress view in setNorthPanel. It is set
     * on the event thread and cleared on the worker.
     */
    Thread readThread;

    /**
     * Constructor.
     *
     * @param editorManager Manager of legend editor components
     */
    public ClassificationPanel(final LegendEditorManager editorManager) {

        this.editorManager = editorManager;

        // Create classes table
        tableModel = new ClassificationTableModel();
        table = OrbitComponents.createTable();
        table.setModel(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        // With single selection, at most one row is highlighted and edited at a time.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer and editor are registered for Object, so they apply to every column.
        table.setDefaultRenderer(Object.class, new ClassificationCellRenderer(tableModel));
        table.setDefaultEditor(Object.class, new ClassificationEditor(this));
        tableModel.setWidthTable(table);

        // Table scroll panel
        scrollPane = OrbitComponents.createScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Components.setPreferredHeight(scrollPane, 220);
        
        // Get classes button
        getClassesButton = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.classification.button.get_classes", "Get Classes"));
        getClassesButton.addActionListener(this);

        // Creating progress bar.
        progressBar = new ToolProgressBar();

        getClassesPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 1.0f));
        getClassesPanel.add(getClassesButton,
                HorizontalLayout.place(0));

        progressPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        progressPanel.add(progressBar.getComponent(),
                HorizontalLayout.place(0));
        Components.setPreferredWidth(progressBar.getComponent(), 300);

        // North panel
        northPanel = OrbitComponents.createPanel(new BorderLayout());
        Components.setPreferredHeight(northPanel, 30);


        // Create the panel and add all the elements
        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(northPanel, BorderLayout.NORTH);

        // readThread is still null at this point, so the panel starts with the Get Classes button.
        setNorthPanel();

        // Registering lets the manager call back legendChanged and the other hooks.
        this.editorManager.addEditorComponent(this);
    }

    /**
     * View's main component.
     *
     * @return Main panel of view
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Update the local DataSet properties.
     */
    public final void updateProperties() {
        try {
            I_DataSet dataSet;
            if (!ResourceUtils.isPointCloudDataSet(dataSet = editorManager.getDataSet())) {
                // Not a point cloud DataSet
                return;
            }

            // Check if the DataSet is mapped
            String mappingType;
            // Not mapped: a copy of the description is saved with no model definitions, and only
            // then set on the data set. If saving throws, the data set keeps its previous
            // description.
            if ((mappingType = MappingManager.getMappingType(editorManager.getDesktop(), dataSet.getDataSetName())) == null) {
                // Not mapped, just changed the data set
                DataSetDescription dataSetDescription = dataSet.getDataSetDescription().copy();
                DataSetPropertiesView.saveResourceDescriptor(dataSet.getDataSetName(), dataSetDescription, new ModelDefinition[0]);
                dataSet.setDataSetDescription(dataSetDescription);
                return;
            }

            // A mapped data set that is not local is left unchanged.
            if (!dataSet.isLocal()) {
                // Not a local DataSet, cannot update it
                return;
            }

            // Mapped with a local DataSet.
            // Check the entry exists
            File f;
            // A mapped local data set is written only when its name is an existing file path.
            if ((f = new File(dataSet.getDataSetName())).exists()) {
                DataSetDescription dataSetDescription = dataSet.getDataSetDescription().copy();
                DataSetPropertiesView.saveResourceDescriptor(dataSet.getDataSetName(), dataSetDescription, new ModelDefinition[0]);
                dataSet.setDataSetDescription(dataSetDescription);
            }
        } catch (Exception e) {
            // Error while getting local data set
            Message.printError(this.getClass().getSimpleName(), e, "Error while updating dataset properties!");
        }
    }

    /**
     * Set the components in the north panel.
     */
    protected final void setNorthPanel() {
        // The children are swapped, so revalidate and repaint are needed for the layout to show
        // the change.
        northPanel.removeAll();

        if (readThread != null) {
            // The read has no known length, so the progress bar stays indeterminate.
            progressBar.getMonitor().newIndeterminateTask("Read classifications...");
            northPanel.add(progressPanel, BorderLayout.CENTER);
        } else {
            progressBar.getMonitor().finishTaskWithMessage("");
            northPanel.add(getClassesPanel, BorderLayout.EAST);
        }

        northPanel.revalidate();
        northPanel.repaint();
    }

    
    /**
     * Modify the table label.
     *
     * @param dataSetDescription dataset description
     * @param row              position of line in the table
     * @param label            new classification label
     */
    private void updateClassLabel(final DataSetDescription dataSetDescription,
                                  final int row,
                                  final String label) {
        // Get the table value
        ClassificationData lineData = tableModel.getRecord(row);
        // The class name must parse as a non-negative integer, such as "2" giving 2. Any other
        // text becomes -1 and leaves the label unchanged.
        int classCode;
        if (lineData != null &&
                (classCode = Numbers.getInteger(lineData.getClassName(), -1)) >= 0) {

            // Save classes in the DataSets classification classes.
            ClassificationClasses cls;
            ClassificationClass[] classes = (cls = dataSetDescription.getClassificationClasses()).getClassificationClasses();
            for (int i = 0; i < classes.length; i++) {
                ClassificationClass c = classes[i];
                if (c.getClassCode().intValue() == classCode) {
                    // A blank or whitespace-only label clears the class label. A null label is
                    // passed through as is.
                    if (label != null && label.trim().length() == 0) {
                        // A blank label clears the class label
                        c.setClassLabel(null);
                    } else {
                        c.setClassLabel(label);
                    }
                    // Only the first class with a matching code is changed. The table is then
                    // rebuilt from the description.
                    refreshTable();
                    return;
                }
            }
        }
    }

    /**
     * Called by the editor when a label edit stops. It uses the same point cloud, mapping and
     * local-file checks as updateProperties.
     */
    protected final void updateTable(final int row,
                                     final String label) {
        try {
            I_DataSet dataSet;

            if (!ResourceUtils.isPointCloudDataSet(dataSet = editorManager.getDataSet())) {
                // Not a point cloud DataSet
                return;
            }

            // Check if the DataSet is mapped
            String mappingType;
            if ((mappingType = MappingManager.getMappingType(editorManager.getDesktop(), dataSet.getDataSetName())) == null) {
                // Not mapped, just changed the data set
                updateClassLabel(dataSet.getDataSetDescription(), row, label);
                return;
            }

            if (!dataSet.isLocal()) {
                // Not a local DataSet, cannot update it
                return;
            }

            // Mapped with a local DataSet.
            // Check the entry exists
            File f;
            if ((f = new File(dataSet.getDataSetName())).exists()) {
                updateClassLabel(dataSet.getDataSetDescription(), row, label);
            }
        } catch (Exception e) {
            // Error while getting local data set
            Message.printError(this.getClass().getSimpleName(), e, "Error while updating table");
        }
    }

    /**
     * Set classifications in the table.
     */
    private void refreshTable() {
        try {
            // The busy cursor and disabled table are always restored in the finally block,
            // including on error.
            CursorManager.setBusyCursor();
            table.clearSelection();
            // Firing right after clearing makes the view drop the old rows before they are
            // rebuilt.
            tableModel.clearTable();
            tableModel.fireTableDataChanged();

            table.setEnabled(false);

            I_DataSet dataSet;
            if (ResourceUtils.isPointCloudDataSet(dataSet = editorManager.getDataSet())) {
                // Create Table
                TreeMap colorMap = ListClassifications.getColorMap();
                ClassificationClasses cls;
                ClassificationClass[] classes = (cls = dataSet.getDataSetDescription().getClassificationClasses()).getClassificationClasses();
                for (int i = 0; i < classes.length; i++) {
                    ClassificationClass c = classes[i];
                    Integer classCode = c.getClassCode();
                    // A class code of 2 gives "2". The label edit parses this text back to an
                    // integer.
                    String classCodeText = classCode + "";

                    // Create classes data object
                    String classCodeName = PointCloudUtils.getClassTitle(c);

                    // A class code missing from the colour map is shown in red.
                    Integer colorCode = (Integer) colorMap.get(classCode);
                    String colorString = Colors.toString(Color.RED);
                    if (colorCode == null) {
                        colorString = Colors.toString(Color.RED);
                    } else {
                        colorString = Colors.intToString(colorCode);
                    }

                    // The count is text because every table cell is rendered as a string.
                    String pointCountString = c.getPointCount() + "";
                    ClassificationData aClassData = new ClassificationData(classCodeText, classCodeName, colorString, pointCountString);
                    tableModel.addClassificationData(aClassData);
                }
            }
            tableModel.fireTableDataChanged();
        } catch (Exception e) {
            Message.printError(this.getClass().getSimpleName(), e, "Error while set table");
        } finally {
            CursorManager.clearBusyCursor();
            table.setEnabled(true);
        }
    }

    /**
     * Read item classification values from a point cloud DataSet.
     */
    protected final void readClassifications() {
        try {
            I_DataSet dataSet;
            if (ResourceUtils.isPointCloudDataSet(dataSet = editorManager.getDataSet())) {
                // Read classes and set into the data set description
                PointCloudUtils.readAndSetClassificationClasses(dataSet.getDataSetName(), dataSet.getDataSetDescription(), false, null);
                DataSetItem item;
                // Invalidates cached classification items only when the list holds this data set.
                // The list display is refreshed in every case.
                if ((item = editorManager.getDesktop().getDataSetList().find(dataSet)) != null) {
                    item.invalidateClassificationItems();
                }
                editorManager.getDesktop().getDataSetList().refreshDisplay();

                // Refresh the dataset classification table, AWT-EventQueue thread is used
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshTable();
                    }
                });
            }
        } catch (Exception e) {
            // Error
            Message.printError(this.getClass().getSimpleName(), e, "Error while read classifications.");
        }
    }

    /**
     * This method is called when the component selected DataSet is changed.
     */
    public final void dataSetChanged() {
    }

    /**
     * This method is called when the color model changed and the editor needs
     * to be refreshed.
     */
    public final void modelChanged() {
    }

    /**
     * This method is called when the color model changed and the editor needs
     * to be refreshed.
     */
    public final void legendChanged() {
        // Skips the refresh while a read is running, because the read refreshes the table when it
        // finishes.
        if (readThread != null) {
            return;
        }
        // Refresh the table
        refreshTable();
    }
    
    /**
     * Called when the editor need to refresh its content.
     */
    public final void modifierSetChanged() {
    }


    /**
     * Called when the editor need to refresh its content.
     *
     * @param modifier modifier name
     */
    public final void modifierChanged(final String modifier) {
    }

    /**
     * This method is called when the parameters changed and the feedback view
     * needs to be refreshed.
     */
    public final void applyRequested() {
    }

    /**
     * User has action on a component.
     *
     * @param e Action event
     */
    public final void actionPerformed(final ActionEvent e) {
        // Only one read can run at a time. Presses during a read are ignored.
        if (e.getSource() == getClassesButton) {
            // Get DataSet classes button, if no read classes is running
            if (readThread == null) {
                // Start the classes updater thread
                readThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Read classifications
                            readClassifications();
                        } catch (Exception e) {
                            // Error while reading classifications.
                            Message.printError("ClassificationPanel", e, "Error reading classifications.");
                        } finally {
                            // Must be cleared before setNorthPanel runs, otherwise the progress
                            // view would stay up.
                            readThread = null;
                            // Refresh north panel, AWT-EventQueue thread is used
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // Refresh north panel
                                    setNorthPanel();
                                }
                            });
                        }
                    }
                });
                // readThread is assigned before setNorthPanel, so the progress panel replaces the
                // button at once.
                readThread.start();

                // Refresh the north panel
                setNorthPanel();
            }
        }
    }
}
