/*
 * Shows, as a Swing panel, the ghost cleaning projects stored next to a data set's point cloud
 * file, and ties them to the map viewers. refreshTab reloads ProjectsTableModel from the project
 * directories through a short-lived orbit client. The table displays the model through
 * SortedTableModel, so every view row index is mapped back through getUnsortedRowIndex before a
 * record is read. Right-click opens a menu for opening a single project, and a double-click pans
 * the desktop to that project's fence. The tab also acts as the draw context of three overlays;
 * hasFences supplies the fences of the selected rows, and a mouse release re-renders the 2D and 3D
 * viewers so selection changes show up.
 */
package com.torvibex.app.ext.ghost_cleaning.tab;

import com.torvibex.app.ext.ghost_cleaning.GhostCleaningExtension;
import com.torvibex.app.ext.ghost_cleaning.datatype.GhostCleaningDataType;
import com.torvibex.app.ext.ghost_cleaning.model.OGCProject;
import com.torvibex.app.ext.ghost_cleaning.model.ProjectsCellRenderer;
import com.torvibex.app.ext.ghost_cleaning.model.ProjectsTableModel;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Tab with the overview of the ghost cleaning projects of a data set
 *
 */
public final class GhostCleaningTab implements IOverlayDrawContext, ActionListener, KeyListener, MouseListener {

    /**
     * The extension
     */
    private GhostCleaningExtension extension;

    /**
     * Main panel
     */
    private JPanel mainPanel;

    /**
     * Info label
     */
    private JLabel infoLabel;

    /**
     * Projects table
     */
    private JTable table;

    /**
     * Scroll pane
     */
    private JScrollPane scrollPane;

    /**
     * Projects table model
     */
    private ProjectsTableModel projectsModel;

    /**
     * Sorted model
     */
    private SortedTableModel sortedModel;

    /**
     * Projects table cell renderer
     */
    private ProjectsCellRenderer cellRenderer;

    /**
     * Header panel
     */
    private JPanel headerPanel;

    /**
     * Table panel
     */
    private JPanel tablePanel;

    /**
     * Popup menu
     */
    private JPopupMenu popupMenu;

    /**
     * Open menu item
     */
    private JMenuItem openItem;

    /**
     * Create the ghost cleaning tab
     * @param extension the extension
     */
    public GhostCleaningTab(GhostCleaningExtension extension) {
        this.extension = extension;

        // projectsModel owns the OGCProject records, and sortedModel wraps it as the model the
        // table actually shows, so model and view row indexes can differ.
        projectsModel = new ProjectsTableModel();
        sortedModel = new SortedTableModel(projectsModel);

        table = OrbitComponents.createTable();
        table.setModel(sortedModel);
        // The sorted model is given the table only after the table uses it as its model.
        sortedModel.setTable(table);
        table.getTableHeader().setReorderingAllowed(false);
        // Sorting is done by SortedTableModel, so Swing's own row sorter is kept off; otherwise
        // view indexes would go through two mappings and getProjectData(int) would return the
        // wrong record.
        table.setAutoCreateRowSorter(false);
        // The tab is its own mouse and key listener; the key handlers below do nothing.
        table.addMouseListener(this);
        table.addKeyListener(this);
        // Several rows may be selected so that the fences of several projects can be drawn at
        // once; the open item still needs exactly one selected row.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // The renderer receives both the tab and the sorted model, so it can reach the tab's state
        // while painting view rows.
        cellRenderer = new ProjectsCellRenderer(this, sortedModel);
        table.setDefaultRenderer(Object.class, cellRenderer);

        // Column widths are applied after the table has its model.
        projectsModel.setWidthTable(table);

        scrollPane = OrbitComponents.createScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JLabel displayLabel = OrbitComponents.createLabel(Settings.getLanguage("ghost_cleaning.tab.display.label", "Overview of your ghost cleaning projects."));

        // Left empty here; refreshTab fills the text and tooltip once a data set is known.
        infoLabel = OrbitComponents.createLabel("");
        infoLabel.setForeground(OrbitLookAndFeel.getFocusColor());

        openItem = OrbitComponents.createMenuItem(Settings.getLanguage("ghost_cleaning.tab.menu_item.open", "Open Project"));
        openItem.addActionListener(this);

        popupMenu = OrbitComponents.createPopupMenu();
        popupMenu.add(openItem);

        headerPanel = OrbitComponents.createPanel(new BorderLayout());
        headerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Fixes the header row at 25 pixels so the two labels sit on one line.
        Components.setPreferredHeight(headerPanel, 25);

        tablePanel = OrbitComponents.createPanel(new BorderLayout());
        tablePanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        headerPanel.add(displayLabel, BorderLayout.WEST);
        headerPanel.add(infoLabel, BorderLayout.EAST);
        tablePanel.add(scrollPane);

        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(headerPanel, BorderLayout.NORTH);
        mainPanel.add(tablePanel, BorderLayout.CENTER);

        // Each overlay is built with this tab as its draw context; the instances are not stored in
        // this class.
        new Mapcanvas2DOverlay(this);
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);
    }

    /**
     * Return the main component of this tab
     * @return the main component
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Return the extension
     * @return the extension
     */
    public final GhostCleaningExtension getExtension() {
        return extension;
    }

    /**
     * Return the viewport component 2D
     * @return the viewport component 2D
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return getExtension().getDesktop().getViewportComponent2D();
    }

    /**
     * Return the 3D viewer component
     * @return the viewer component 3D
     */
    public final ViewerComponent getViewerComponent3D() {
        return getExtension().getDesktop().getViewerComponent3D();
    }

    /**
     * Return the GL viewer component
     * @return the viewer component GL
     */
    public final ViewerComponent getViewerComponentGL() {
        return getExtension().getDesktop().getViewerComponentGL();
    }

    /**
     * Return the slice view manager
     * @return the slice view manager
     */
    public final SliceViewManager getSliceViewManager() {
        return getExtension().getDesktop().getSliceViewManager();
    }

    /**
     * Return the viewer group
     * @return the viewer group
     */
    public final ViewerGroup getViewerGroup() {
        return getExtension().getDesktop().getViewingManager().getViewerGroup();
    }

    /**
     * Refresh the tab
     * @param dataSet the new data set
     */
    public final void refreshTab(I_DataSet dataSet) {

        // Table data
        try {
            // The selection is cleared before the rows are dropped so that no old row index stays
            // selected against the reloaded project list.
            table.clearSelection();
            projectsModel.clearTable();

            // One client serves every OGCProject built in this load; the finally block closes it
            // even when reading a project throws.
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();

            try {
                // With a null data set the table stays empty, but the change events below still
                // fire so the view shows no rows.
                if (dataSet != null) {

                    File pointCloudFile = new File(dataSet.getDataSetName());

                    // Each project directory found beside the point cloud file becomes one row.
                    File[] projectFiles = GhostCleaningDataType.getProjectDirectories(pointCloudFile);
                    for (int i = 0; i < projectFiles.length; i++) {
                        File projectFile = projectFiles[i];
                        OGCProject projectData = new OGCProject(client, projectFile);
                        projectsModel.addProjectData(projectData);
                    }
                }
            } finally {
                client.close();
            }

            // Both models fire so the sorted wrapper rebuilds its index mapping from the new rows
            // before the table repaints.
            projectsModel.fireTableDataChanged();
            sortedModel.fireTableDataChanged();
            table.revalidate();
            table.repaint();

        } catch (Exception e) {
            // A failure here is only logged, and the info label below is still updated.
            Message.printError("GhostCleaningTab", e, "Error while set table");
        }

        // Info label
        infoLabel.setToolTipText(null);
        // Reset first so that a null data set leaves an empty label with no tooltip.
        infoLabel.setText("");
        if (dataSet != null) {
            File pointCloudFile = new File(dataSet.getDataSetName());

            infoLabel.setToolTipText(pointCloudFile.getPath());

            // The text says whether a deleting (opd) file exists for the point cloud; the tooltip
            // holds the full point cloud path.
            File opdFile = GhostCleaningDataType.getOPDFile(pointCloudFile);
            if (opdFile != null) {
                infoLabel.setText(Settings.getLanguage("ghost_cleaning.tab.label.has_opd", "Existing Orbit Point Cloud Deleting file") + " (opd)");
            } else {
                infoLabel.setText(Settings.getLanguage("ghost_cleaning.tab.label.no_opd", "No Orbit Point Cloud Deleting file") + " (opd)");
            }
        }
    }

    /**
     * Return the data of a specific project
     * @param rowIndex row index
     * @return the project data
     */
    public final OGCProject getProjectData(int rowIndex) {
        // rowIndex is a view index, such as one from getSelectedRow, and is mapped to the model
        // index before the record is read; callers check the result for null.
        return projectsModel.getRecord(sortedModel.getUnsortedRowIndex(rowIndex));
    }

    /**
     * Return all data of the projects
     * @return the projects data
     */
    public final ArrayList<OGCProject> getProjectData() {
        return projectsModel.getProjectData();
    }

    /**
     * Set a label of a specific project
     * @param file file of the data set 
     * @param label the new label
     */
    public final void setLabel(File file, String label) {
        // Only the first project that matches the file is relabelled, then the loop stops.
        ArrayList<OGCProject> projectsData = getProjectData();
        for (int i = 0; i < projectsData.size(); i++) {
            OGCProject projectData = projectsData.get(i);
            if (projectData.same(file)) {
                projectData.setLabel(label);
                table.revalidate();
                table.repaint();
                break;
            }
        }
    }

    /**
     * Return true if is selected the specified project
     * @param file file of the project to check
     * @return true if is selected, false else
     */
    public final boolean isSelectedProject(File file) {
        // Each selected view row is mapped to its project and compared through same, so the answer
        // stays correct while the table is sorted.
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            int rowIndex = selectedRows[i];
            OGCProject projectData = getProjectData(rowIndex);
            if (projectData != null) {
                if (projectData.same(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return true if the project is open
     * @param file file of the project to check
     * @return true if is open, false else
     */
    public final boolean isOpen(File file) {
        // The open state is held by the extension, not by the tab.
        return extension.isOpen(file);
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // The popup's open item is the only action source this tab registers.
        if (openItem == actionEvent.getSource()) {
            // Takes the lead selected row; showPopupMenu enables the item only when exactly one
            // row is selected.
            OGCProject projectData = getProjectData(table.getSelectedRow());
            if (projectData != null) {
                getExtension().openGhostCleaningDataType(projectData.getOGCFile());
            }
        }
    }

    /**
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    @Override
    public final void keyPressed(KeyEvent keyEvent) {
    }

    /**
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    @Override
    public final void keyReleased(KeyEvent keyEvent) {
    }

    /**
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    @Override
    public final void keyTyped(KeyEvent keyEvent) {
    }

    /**
     * Show the popup menu
     * @param component component of the popup menu
     * @param x the x location
     * @param y the y location
     */
    private void showPopupMenu(Component component, int x, int y) {
        // The item is enabled only for one selected row whose project exists and is not open yet;
        // for example two selected rows, or one already open project, disable it.
        if (table.getSelectedRowCount() != 1) {
            openItem.setEnabled(false);
        } else {
            OGCProject projectData = getProjectData(table.getSelectedRow());
            if (projectData != null && !isOpen(projectData.getOGCFile())) {
                openItem.setEnabled(true);
            } else {
                openItem.setEnabled(false);
            }
        }

        // The menu is shown even when its only item is disabled.
        popupMenu.show(component, x, y);
    }

    /**
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public final void mouseClicked(MouseEvent e) {

        // Popup menu
        if (SwingUtilities.isRightMouseButton(e)) {
            // mousePressed and mouseReleased make the same right-button check, so one right click
            // can reach showPopupMenu from more than one handler.
            showPopupMenu(e.getComponent(), e.getX(), e.getY());
            return;
        }

        // A double left-click pans the desktop to the selected project.
        if (e.getClickCount() == 2) {
            OGCProject projectData = getProjectData(table.getSelectedRow());

            UIFDesktop desktop = getExtension().getDesktop();
            if (projectData != null) {

                // The included fence is used when present; the excluded fence is the fallback.
                SPath path = projectData.getIncludedFence();
                if (path == null) {
                    path = projectData.getExcludedFence();
                }
                String crs = null;
                SpatialBounds bounds = null;
                CRSSpatialBounds crsBounds = null;

                // Bounds of the fence, null if there is no usable fence
                if (path != null
                        && (crs = projectData.getCRSFence()) != null
                        && (bounds = SpatialBounds.fromCoordinateList(path.listCoordinates())) != null
                        && bounds.isValid()) {
                    // Bounds are built only when there is a path, a fence CRS and valid bounds; in
                    // every other case crsBounds stays null and is passed on as null.
                    crsBounds = new CRSSpatialBounds(crs, bounds);
                }

                ControlManager.panToProject(desktop, crsBounds);
            }
        }
    }

    /**
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    /**
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public final void mouseExited(MouseEvent e) {
    }

    /**
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public final void mousePressed(MouseEvent e) {

        // Popup menu
        if (SwingUtilities.isRightMouseButton(e)) {
            showPopupMenu(e.getComponent(), e.getX(), e.getY());
            return;
        }
    }

    /**
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public final void mouseReleased(MouseEvent e) {

        // Popup menu
        if (SwingUtilities.isRightMouseButton(e)) {
            showPopupMenu(e.getComponent(), e.getX(), e.getY());
            return;
        }

        // After a left-button release the 2D and 3D viewers re-render, so hasFences is asked again
        // with the new selection; the GL viewer is not rendered here.
        getViewportComponent2D().render();
        getViewerComponent3D().render();
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#canRenderOverlay()
     */
    @Override
    public final boolean canRenderOverlay() {
        // Overlays are drawn only when at least one project is loaded; a null or empty list
        // disables them.
        ArrayList<OGCProject> projectsData = getProjectData();
        if (projectsData == null) {
            return false;
        } else if (projectsData.size() == 0) {
            return false;
        }

        return true;
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#hasPaths()
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasPaths() {
        // This context supplies no paths, shapes, bands, points of interest, ground plane or
        // results; only hasFences returns objects.
        return null;
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#hasShapes()
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasShapes() {
        return null;
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#hasBands()
     */
    @Override
    public final TrajectoryTrimManager hasBands() {
        return null;
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#hasFences()
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasFences() {
        // Each selected project adds up to two objects, the included fence in INCLUDED_FENCE_COLOR
        // and the excluded one in EXCLUDED_FENCE_COLOR; two selected projects with both fences
        // give four objects.
        ArrayList<OverlayDrawObject> drawObjects = new ArrayList<OverlayDrawObject>();

        ArrayList<OGCProject> projectsData = getProjectData();
        for (int i = 0; i < projectsData.size(); i++) {
            OGCProject projectData = projectsData.get(i);

            // isSelectedProject scans all selected rows for each project, so the work grows with
            // projects times selected rows.
            if (isSelectedProject(projectData.getOGCFile())) { // Draw only the selected projects                
                SPath includedFence;
                if ((includedFence = projectData.getIncludedFence()) != null) {
                    OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(new SpatialArea(includedFence), projectData.getCRSFence());
                    drawObject.setColor(GhostCleaningDataType.INCLUDED_FENCE_COLOR);
                    drawObjects.add(drawObject);
                }

                SPath excludedFence;
                if ((excludedFence = projectData.getExcludedFence()) != null) {
                    OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(new SpatialArea(excludedFence), projectData.getCRSFence());
                    drawObject.setColor(GhostCleaningDataType.EXCLUDED_FENCE_COLOR);
                    drawObjects.add(drawObject);
                }
            }
        }

        // An empty list, not null, is returned when no project is selected.
        return drawObjects;
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#hasPointsOfInterest()
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
        return null;
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#hasGroundPlane()
     */
    @Override
    public final OverlayDrawObject hasGroundPlane() {
        return null;
    }

    /** 
     * @see com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext#hasResults()
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasResults() {
        return null;
    }
}
