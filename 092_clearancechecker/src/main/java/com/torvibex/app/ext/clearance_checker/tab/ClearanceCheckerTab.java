/*
 * Builds and fills the report tab that lists the clearance checker projects of a point cloud data
 * set. refreshTab finds the project files in the data set's folder and reads each project's
 * options and side files. It also opens a platform client to count the project's clearance
 * results, then rebuilds the table rows from those items. The refresh button calls refreshTab with
 * the extension's current data set. Table clicks and each successful refresh re-check whether an
 * analysis is running, disabling the table and the button while it is.
 */
package com.torvibex.app.ext.clearance_checker.tab;

import com.torvibex.app.ext.clearance_checker.ClearanceCheckerExtension;
import com.torvibex.app.ext.clearance_checker.datatype.ClearanceCheckerDataType;
import com.torvibex.app.ext.clearance_checker.manager.HitsManager;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/*
 * This class manages the data displayed in the clearance checker projects tab.
 */
public final class ClearanceCheckerTab implements ActionListener, MouseListener {

    private ClearanceCheckerExtension extension;
    private JPanel mainComponent;

    private JPanel tablePanel;
    private JButton refreshButton;
    /**
     * Rows are written to this base model, while the table shows the sorted wrapper built on top
     * of it.
     */
    private ClearanceCheckerTableModel tableModel;
    private SortedTableModel sortedModel;
    private ClearanceCheckerCellRenderer cellRenderer;
    private JTable table;

    /**
     * Rebuilt by each refresh: it holds one entry per project found in the last data set, and its
     * contents are then copied into the table model.
     */
    private ArrayList<ClearanceCheckerItem> items;

    public final JPanel getMainComponent() {
        return mainComponent;
    }


    //
    //
    // CONSTRUCTION
    //
    //

    /**
     * Constructor
     */
    public ClearanceCheckerTab(final ClearanceCheckerExtension extension) {

        this.extension = extension;

        items = new ArrayList<ClearanceCheckerItem>();

        // Creates header
        // --------------
        JLabel headerLabel = OrbitComponents.createLabel(Settings.getLanguage("clearance_checker.tab.display.label", "Overview of your clearance checker projects."));
        // Creates header component
        refreshButton = OrbitLookAndFeel.createButtonRefresh(this, null);
        JPanel headerComponent = OrbitComponents.createPanel(new HorizontalLayout());
        headerComponent.add(refreshButton, HorizontalLayout.place(0));
        // Creates header panel
        JPanel headerPanel = OrbitComponents.createPanel(new BorderLayout());
        headerPanel.add(headerLabel, BorderLayout.WEST);
        headerPanel.add(headerComponent, BorderLayout.EAST);

        // Creates Table
        // -------------
        tablePanel = OrbitComponents.createPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        tableModel = new ClearanceCheckerTableModel();
        sortedModel = new SortedTableModel(tableModel);
        this.table = OrbitComponents.createTable();
        this.table.setModel(sortedModel);
        sortedModel.setTable(table);
        this.table.setRowHeight(18);
        this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.table.setCellSelectionEnabled(true);

        this.table.getTableHeader().setReorderingAllowed(false);
        // One renderer handles every column, since it is registered for Object.class and receives
        // the sorted model through which the rows are displayed.
        cellRenderer = new ClearanceCheckerCellRenderer(this, sortedModel);
        this.table.setDefaultRenderer(Object.class, cellRenderer);

        table.addMouseListener(this);
        JScrollPane scrollPane = OrbitComponents.createScrollPane(table);
        tablePanel.add(scrollPane,BorderLayout.CENTER);


        // Creates the main component
        // --------------------------
        mainComponent = OrbitComponents.createPanel(new BorderLayout());
        mainComponent.add(headerPanel, BorderLayout.NORTH);
        mainComponent.add(tablePanel, BorderLayout.CENTER);

        // updateButtons calls extension.busyAnalyze, which goes to the control panel, so the
        // extension must create its control panel before this tab. openExtension does that.
        updateButtons();
        // A null data set gives an empty table but still applies the fixed column widths, so the
        // tab starts out laid out.
        refreshTab(null);
    }

    /**
     * Asks the extension whether the given project is opened.
     *
     * @param occ The project to check
     * @return true if the project is opened
     */
    public final boolean isProjectOpened(String occ) {
        return extension.isProjectOpened(occ);
    }

    /**
     * Grays out the table and the refresh button while an analysis is running
     */
    private void updateButtons() {
        if (extension.busyAnalyze()) {
            table.setEnabled(false);
            refreshButton.setEnabled(false);
        } else {
            table.setEnabled(true);
            refreshButton.setEnabled(true);
        }
    }

    /**
     * Refresh the data displayed in the report table.
     *
     * @param pointCloudDataSet The dataset containing the projects.
     */
    public final void refreshTab(I_DataSet pointCloudDataSet) {
        // Declared outside the try so that the catch block can close a client that was opened
        // before the failure.
        I_OrbitClient client = null;
        try {
            items.clear();
            // With a null data set the item list stays empty, no client is opened, and the code
            // below only clears the table.
            if (pointCloudDataSet != null) {

                String dataSetFolder = pointCloudDataSet.getDataSetName();
                Message.print("ClearanceCheckerTab", "REFRESH TAB : " + dataSetFolder);
                client = OrbitClientFactory.create();
                client.open();
                ArrayList<OpenProject> occFiles = ClearanceCheckerDataType.getOccFiles(dataSetFolder);
                Message.print("ClearanceCheckerTab", "Number of projects : " + occFiles.size());
                for (int i = 0; i < occFiles.size(); i++) {
                    OpenProject occ = occFiles.get(i);
                    File file = occ.getProjectFile();
                    File directory = file.getParentFile();
                    String projectName = ManageProjectUtils.getNameProject(file);
                    String label = ManageProjectUtils.getLabelProject(file);
                    // A null or blank label is shown as "-", for example a label of "  " trims to
                    // length 0 and becomes "-".
                    if (label == null || label.trim().length() == 0) {
                        label = "-";
                    }
                    String dateModification = ClearanceCheckerDataType.getDateAnalyze(file);
                    if (dateModification == null) {
                        dateModification = "-";
                    }
                    String areasOfInterest = "false";
                    // The multiple-areas option takes precedence. When it is set, only the
                    // areas-of-interest file is checked and the single area option is not read,
                    // even if it is also set.
                    boolean multipleAreas = ClearanceCheckerDataType.optionMultipleAreas(file);

                    if (multipleAreas) {
                        // Only the multiple-areas branch calls exists() without a null check on
                        // the returned file; the single-area fence file below is null-checked.
                        File areasFile = ClearanceCheckerDataType.getAreasOfInterestFile(ClearanceCheckerDataType.getAreaDirectory(directory));
                        if (areasFile.exists()) {
                            areasOfInterest = "true";
                        }
                    } else {
                        boolean areaOption = ClearanceCheckerDataType.optionArea(file);

                        if (areaOption) {
                            File areaFile = FenceController.getFenceFile(ClearanceCheckerDataType.getAreaDirectory(directory), null);
                            if (areaFile != null && areaFile.exists()) {
                                areasOfInterest = "true";

                            }
                        }
                    }
                    String pathsOfInterest = "false";
                    // Paths follow the same rule as areas: the multiple-paths option wins over the
                    // single path option, and "true" is shown only when the matching file exists.
                    boolean multiplePaths = ClearanceCheckerDataType.optionMultiplePaths(file);
                    if (multiplePaths) {
                        File pathsFile = ClearanceCheckerDataType.getLinesOfInterestFile(ClearanceCheckerDataType.getLineDirectory(directory));
                        if (pathsFile.exists()) {
                            pathsOfInterest = "true";
                        }
                    } else {
                        boolean pathOption = ClearanceCheckerDataType.optionPath(file);
                        if (pathOption) {
                            File pathFile = PathController.getPathFile(ClearanceCheckerDataType.getLineDirectory(directory));
                            if (pathFile != null && pathFile.exists()) {
                                pathsOfInterest = "true";

                            }
                        }
                    }

                    String groupBy = ClearanceCheckerDataType.getGroupBy(file);
                    String groupByTxt = extension.getTextGroupBy(groupBy);

                    String groundReference = ClearanceCheckerDataType.getGroundReference(file);
                    String groundRefTxt = extension.getTextGroundReference(groundReference);


                    boolean checkTrajectory = false;
                    String trajectory = "false";

                    // The trajectory file is looked up only for the ground references
                    // "by_pointcloud_and_trajectory" and "by_trajectory". A null or any other
                    // value leaves the column at "false" without touching the disk.
                    if (groundReference != null) {
                        if (groundReference.equals("by_pointcloud_and_trajectory") || groundReference.equals("by_trajectory")) {
                            checkTrajectory = true;
                        }
                    }

                    if (checkTrajectory) {

                        File trajectoryFile = PathController.getPathFile(ClearanceCheckerDataType.getTrajectDirectory(directory));
                        if (trajectoryFile != null && trajectoryFile.exists()) {
                            trajectory = "true";

                        }

                    }


                    // The hit count is the size of the clearance result list that the open client
                    // reads from the project's analysis directory, turned into text, for example a
                    // list of 3 results gives "3".
                    String numberHit = "" + HitsManager.getListClearanceResults(client, ClearanceCheckerDataType.getAnalyzeDirectory(directory)).size();

                    Message.print("ClearanceCheckerTab", "Number of clearance results : " + numberHit);
                    ClearanceCheckerItem pa = new ClearanceCheckerItem(projectName, label, dateModification, areasOfInterest, pathsOfInterest, groupByTxt, groundRefTxt, trajectory, numberHit);
                    items.add(pa);
                }
                // Cleared after closing so that a later exception in this try does not close the
                // client a second time in the catch.
                client.close();
                client = null;

            }

            // Rows are removed from last to first, so removing one never shifts the index of a row
            // still waiting to be removed.
            int rowCount = tableModel.getRowCount();
            for (int i = rowCount - 1; i >= 0; i--) {
                tableModel.removeRow(i);
            }

            for (int i = 0; i < items.size(); i++) {
                ClearanceCheckerItem pa = items.get(i);
                tableModel.addRow(pa.getObjects());
            }

            table.revalidate();
            table.repaint();
            // Each of these columns gets the same preferred, minimum and maximum width, for
            // example 110 pixels for column 2, so it cannot be resized. Columns 0, 1 and 6 are not
            // pinned and share the remaining width. This is reapplied on every refresh and assumes
            // the model has at least nine columns.
            table.getColumnModel().getColumn(2).setPreferredWidth(110);
            table.getColumnModel().getColumn(2).setMinWidth(110);
            table.getColumnModel().getColumn(2).setMaxWidth(110);

            table.getColumnModel().getColumn(3).setPreferredWidth(50);
            table.getColumnModel().getColumn(3).setMinWidth(50);
            table.getColumnModel().getColumn(3).setMaxWidth(50);

            table.getColumnModel().getColumn(4).setPreferredWidth(50);
            table.getColumnModel().getColumn(4).setMinWidth(50);
            table.getColumnModel().getColumn(4).setMaxWidth(50);

            table.getColumnModel().getColumn(5).setPreferredWidth(70);
            table.getColumnModel().getColumn(5).setMinWidth(70);
            table.getColumnModel().getColumn(5).setMaxWidth(70);

            table.getColumnModel().getColumn(7).setPreferredWidth(70);
            table.getColumnModel().getColumn(7).setMinWidth(70);
            table.getColumnModel().getColumn(7).setMaxWidth(70);

            table.getColumnModel().getColumn(8).setPreferredWidth(70);
            table.getColumnModel().getColumn(8).setMinWidth(70);
            table.getColumnModel().getColumn(8).setMaxWidth(70);

            updateButtons();
        } catch (Exception ex) {
            Message.printError("ClearanceCheckerTab", ex, "Error while refresh tab");
            if (client != null) {
                try {
                    client.close();
                } catch (Exception closeEx) {
                    Message.printError("ClearanceCheckerTab", closeEx, "Error while closing client");
                }
            }
        }
    }

    @Override
    public final void actionPerformed(ActionEvent event) {

        // Action : click on the refresh button
        if (event.getSource() == refreshButton) {
            Message.print("ClearanceCheckerTab", "Refresh");

            refreshTab(extension.getPointCloudDataSet());
            Message.print("ClearanceCheckerTab", "Refresh Done");
        }
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // A click on the table is used as the moment to re-check the busy state, because nothing
        // else here notifies the tab when an analysis starts or ends.
        if (e.getSource() == table) {
            updateButtons();
        }
    }

    @Override
    public final void mousePressed(MouseEvent e) {
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

}
