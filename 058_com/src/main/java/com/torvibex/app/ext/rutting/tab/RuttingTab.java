/*
 * Builds a Swing tab that lists the rutting projects found for a point-cloud dataset and supplies
 * the selected projects' trajectories and areas of interest as overlay draw objects for the 2D, 3D
 * and GL viewers. refreshTab opens one client, scans the project files through RuttingDataType,
 * and loads each project's path and areas into a RuttingItem. It then replaces the shared items
 * list and refills the table model in that same order. The sorted view maps table rows back to
 * those items, so items and tableModel rows must stay aligned. The table selection drives what the
 * overlay callbacks return, as well as the enabled state of Open, panning and the popup menu.
 */
package com.torvibex.app.ext.rutting.tab;

import com.torvibex.app.ext.rutting.RuttingExtension;
import com.torvibex.app.ext.rutting.datatype.RuttingDataType;
import com.torvibex.app.ext.rutting.manager.HitsManager;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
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
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Acts as its own button and menu listener, table mouse listener and overlay draw context, so one
 * instance ties the table selection to what the overlays are given.
 */
public final class RuttingTab implements IOverlayDrawContext, ActionListener, MouseListener {

    /**
     * Source of the desktop viewers, the busy flags, open-project checks and the point cloud
     * dataset used by a refresh.
     */
    private RuttingExtension extension;

    private JPanel mainPanel;
    private JPanel tablePanel;
    private JLabel infoLabel;
    private JButton refreshButton;

    private RuttingTableModel tableModel;
    /**
     * Wraps tableModel; the table shows this sorted view, so table row numbers must be mapped back
     * before indexing items.
     */
    private SortedTableModel sortedModel;
    private RuttingCellRenderer cellRenderer;
    private JTable table;

    /**
     * Holds items in the order their rows were added to tableModel, so index i matches model row
     * i; getRuttingItem depends on this.
     */
    private ArrayList<RuttingItem> items;

    private JPopupMenu popupMenu;
    private JMenuItem openMenuItem;

    public RuttingTab(RuttingExtension extension) {
	this.extension = extension;

	this.items = new ArrayList<RuttingItem>();

	// Fixed description text; infoLabel next to the refresh button is filled later by refreshTab
	// with the opa status.
	JLabel infoLabel1 = OrbitComponents.createLabel(Settings.getLanguage("rutting.tab.display.label", "Overview of your rutting projects."));

	infoLabel = OrbitComponents.createLabel("");
	infoLabel.setForeground(OrbitLookAndFeel.getFocusColor());

	// The listener is this tab, so clicks arrive in actionPerformed, which tells the button apart
	// from the menu item by event source.
	refreshButton = OrbitLookAndFeel.createButtonRefresh(this, null);

	openMenuItem 	= OrbitComponents.createMenuItem(Settings.getLanguage("rutting.tab.menu_item.open", "Open Project"));
	openMenuItem.addActionListener(this);

	popupMenu = OrbitComponents.createPopupMenu();
	popupMenu.add(openMenuItem);

	// BUTTON
	JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
	buttonPanel.add(infoLabel, HorizontalLayout.place(0));
	buttonPanel.add(refreshButton, HorizontalLayout.place(5));

	// ------------ TABLE PANEL

	tablePanel = OrbitComponents.createPanel(new BorderLayout());
	tablePanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));

	tableModel = new RuttingTableModel();
	sortedModel = new SortedTableModel(tableModel);

	table = OrbitComponents.createTable();
	table.setModel(sortedModel);
	sortedModel.setTable(table);

	table.setRowHeight(18);
	table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	// Multiple interval selection lets isSelectedProject see several rows at once, so several
	// projects can be drawn together.
	table.setCellSelectionEnabled(true);
	table.getTableHeader().setReorderingAllowed(false);

	cellRenderer = new RuttingCellRenderer(this, sortedModel);
	table.setDefaultRenderer(Object.class, cellRenderer);
	// Right clicks open the popup, a double click pans to the project, and other releases
	// re-render the viewers.
	table.addMouseListener(this);

	JScrollPane scrollPane = OrbitComponents.createScrollPane(table);
	tablePanel.add(scrollPane, BorderLayout.CENTER);

	// ------------ NORTH PANEL

	JPanel northPanel = OrbitComponents.createPanel(new BorderLayout());
	northPanel.add(infoLabel1, BorderLayout.WEST);
	northPanel.add(buttonPanel, BorderLayout.EAST);

	// -------------

	mainPanel = OrbitComponents.createPanel(new BorderLayout());
	mainPanel.add(northPanel, BorderLayout.NORTH);
	mainPanel.add(tablePanel, BorderLayout.CENTER);

	// ------------

	updateButtons();
	// With null no project is scanned, so the tab starts empty while still fixing column widths,
	// updating buttons and clearing the info label.
	refreshTab(null);

	// This tab is passed as the IOverlayDrawContext to each of the three overlay types; the
	// overlay objects are not kept in a field.
	new Mapcanvas2DOverlay(this);
	new Mapcanvas3DOverlay(this);
	new MapcanvasGLOverlay(this);
    }

    public final JPanel getMainComponent() {
	return mainPanel;
    }

    //----------------------------

    public final I_ViewportComponent getViewportComponent2D() {
	return extension.getDesktop().getViewportComponent2D();
    }

    public final ViewerComponent getViewerComponent3D() {
	return extension.getDesktop().getViewerComponent3D();
    }

    public final ViewerComponent getViewerComponentGL() {
	return extension.getDesktop().getViewerComponentGL();
    }

    //----------------------------

    public final SliceViewManager getSliceViewManager() {
	return extension.getDesktop().getSliceViewManager();
    }

    //----------------------------

    public final ViewerGroup getViewerGroup() {
	return extension.getDesktop().getViewingManager().getViewerGroup();
    }

    //----------------------------

    public final ArrayList<RuttingItem> getRuttingItems() {
	return this.items;
    }

    /**
     * The table row, which follows the sorted view, is turned into the model row that indexes
     * items in refresh order. ArrayList.get throws IndexOutOfBoundsException for -1 or past the
     * end, rather than returning null.
     */
    public final RuttingItem getRuttingItem(int row) {
	return items.get(sortedModel.getUnsortedRowIndex(row));
    }

    /**
     * Checks every selected table row, mapped through the sorted order, against the file with
     * RuttingItem.same; hasPaths and hasFences call it once per item, so the cost grows with items
     * times selected rows.
     */
    public final boolean isSelectedProject(File projectFile) {
	int[] rows = table.getSelectedRows();
	for(int i = 0; i < rows.length; i++) {
	    RuttingItem item = getRuttingItem(rows[i]);
	    if ((item != null) && (item.same(projectFile))) {
		return true;
	    }
	}

	return false;
    }

    //----------------------------

    public final boolean isProjectOpened(String name) {
	return extension.isProjectOpened(name);
    }

    //----------------------------

    private void updateButtons() {
	if ((extension.busyAnalyze()) ||
	    (extension.busyMerge())) {
	    table.setEnabled(false);

	    refreshButton.setEnabled(false);

	    openMenuItem.setEnabled(false);
	} else {
	    table.setEnabled(true);

	    refreshButton.setEnabled(true);

	    int row = table.getSelectedRowCount();
	    if (row == 1) {
		row = table.getSelectedRow();
		RuttingItem item = getRuttingItem(row);
		if ((item != null) && (!isProjectOpened(item.getProject()))) {
		    openMenuItem.setEnabled(true);
		} else {
		    openMenuItem.setEnabled(false);
		}
	    } else {
		openMenuItem.setEnabled(false);
	    }
	}
    }

    //----------------------------

    private static CRSSpatialObject loadTraject(I_OrbitClient client, File pathFile) {
	try {
	    if (pathFile == null) {
		return null;
	    }
	    if (!pathFile.exists()) {
		return null;
	    }

	    I_DataSet pathDS = client.openDataSet(pathFile.getPath());
	    if (pathDS == null) {
		return null;
	    }

	    String crs;
	    SPath path;
	    try {
		crs = pathDS.getDataSetDescription().getCRS();
		if (crs == null) {
		    return null;
		}

		// Read inside the try so that closeDataSet in finally runs even when getPath throws or the
		// CRS check returns early.
		path = PathController.getPath(pathDS);
	    } finally {
		client.closeDataSet(pathFile.getPath());
	    }

	    if (path == null) {
		return null;
	    }

	    SpatialLine line = new SpatialLine(path);
	    CRSSpatialObject object = new CRSSpatialObject(crs, line);

	    return object;

	} catch(Exception e) {
	    Message.printError("RuttingTab", e, "Error while get traject dataset");
	}
	return null;
    }

    /**
     * Same null rules as loadTraject, but here the finally block wraps the whole read, so the
     * dataset is closed after the list is built and even on every early return.
     */
    private static ArrayList<CRSSpatialObject> loadAreas(I_OrbitClient client, File areasOfInterestFile) {
	try {
	    if (areasOfInterestFile == null) {
		return null;
	    }
	    if (!areasOfInterestFile.exists()) {
		return null;
	    }

	    I_DataSet areasDS = client.openDataSet(areasOfInterestFile.getPath());
	    if (areasDS == null) {
		return null;
	    }

	    try {
	    String crs = areasDS.getDataSetDescription().getCRS();
	    if (crs == null) {
		return null;
	    }

	    // Only the model with id 1L is read; if it is missing, the result is null rather than an
	    // empty list.
	    Model areas = areasDS.getModel(1L);
	    if (areas == null) {
		return null;
	    }

	    ArrayList<CRSSpatialObject> objects = new ArrayList<CRSSpatialObject>();

	    // Every object is cast to SpatialArea; another spatial type throws ClassCastException,
	    // which the outer catch logs, so the whole result becomes null instead of a partial list.
	    for(int i = 0; i < areas.getObjectCount(); i++) {
		SpatialInformationObject object   = areas.getObject(i);
		SpatialArea              area     = (SpatialArea)object.getSpatialObject();
		SpatialArea              areaCopy = area.copy();

		CRSSpatialObject areaObject = new CRSSpatialObject(crs, areaCopy);
		objects.add(areaObject);
	    }

	    return objects;
	    } finally {
		client.closeDataSet(areasOfInterestFile.getPath());
	    }

	} catch(Exception e) {
	    Message.printError("RuttingTab", e, "Error while get areas");
	}
	return null;
    }

    //----------------------------

    public final void refreshTab(I_DataSet pcDataSet) {
	try {
	    ArrayList<RuttingItem> newItems = new ArrayList<RuttingItem>();

	    if (pcDataSet != null) {
		String PCPath = pcDataSet.getDataSetName();

		Message.print("RuttingTab", "REFRESH TAB : " + PCPath);

		// Open the client
		I_OrbitClient client = OrbitClientFactory.create();
		client.open();
		try {

		// List all rutting projects
		ArrayList<OpenProject> files = RuttingDataType.getOrtFiles(PCPath);
		Message.print("RuttingTab", "Number of projects : " + files.size());

		for(int i = 0; i < files.size(); i++) {
		    OpenProject projectData = files.get(i);

		    File projectFile = projectData.getProjectFile();
		    File projectDirectory = projectFile.getParentFile();

		    String name = ManageProjectUtils.getNameProject(projectFile);
		    String label = ManageProjectUtils.getLabelProject(projectFile);
		    // A missing label or analyze date is shown as "-" in its cell.
		    if (label == null) {
			label = "-";
		    }

		    String date = RuttingDataType.getDateAnalyze(projectFile);
		    if (date == null) {
			date = "-";
		    }

		    boolean pathOption = RuttingDataType.optionPath(projectFile);

		    // Traject File
		    File trajectDirectory = RuttingDataType.getTrajectDirectory(projectDirectory);
		    File pathFile = PathController.getPathFile(trajectDirectory);
		    // Stored as the text "true" or "false" for the traject column, based only on whether
		    // the path file exists.
		    String hasPath = "false";
		    if ((pathFile != null) &&
			(pathFile.exists())) {
			hasPath = "true";
		    }

		    // Analyze information
		    File analyzeDirectory = RuttingDataType.getAnalyzeDirectory(projectDirectory);
		    ArrayList results = HitsManager.getListRuttingResults(client, analyzeDirectory);
		    Message.print("RuttingTab", "Number of rutting results : " + results.size());
		    // The result count becomes cell text, so 3 results give "3"; the rutting column holds
		    // the OPA file check as text.
		    String hits = "" + results.size();
		    String rutting = "" + RuttingDataType.hasOPAFile(analyzeDirectory);

		    // Traject
		    CRSSpatialObject traject = loadTraject(client, pathFile);

		    // Areas
		    File areasOfInterestFile = RuttingDataType.getAreasOfInterestFileWithProjectDirectory(projectDirectory);

		    // With the path option, hasAreas stays null and no areas are loaded. Otherwise it is
		    // "false", or "true" when the file exists, in which case areas are loaded and may
		    // still be null if loading fails.
		    String hasAreas = null;
		    ArrayList<CRSSpatialObject> areas = null;
		    if (!pathOption) {
			hasAreas = "false";
			if ((areasOfInterestFile != null) &&
			    (areasOfInterestFile.exists())) {
			    hasAreas = "true";
			    areas = loadAreas(client, areasOfInterestFile);
			}
		    }

		    // Create item
		    RuttingItem item = new RuttingItem(projectFile, 
						       name, 
						       label, 
						       date, 
						       hasPath, 
						       hasAreas, 
						       hits, 
						       rutting, 
						       analyzeDirectory,
						       results,
						       traject,
						       areas);

		    // Add item in the new list
		    newItems.add(item);
		}

		} finally {
		// Close the client
		client.close();
		}
	    }

	    // Cleared and refilled rather than reassigned, so the list returned by getRuttingItems is
	    // the one that now holds the new items.
	    items.clear();
	    items.addAll(newItems);

	    // Clear the model
	    for(int i = tableModel.getRowCount() - 1; i >= 0; i--) {
		tableModel.removeRow(i);
	    }

	    // Add the content
	    for(int i = 0; i < items.size(); i++) {
		RuttingItem item = items.get(i);
		tableModel.addRow(item.getObjects());
	    }

	    table.revalidate();
	    table.repaint();

	    // Setting preferred, min and max to the same value pins these columns, so project and
	    // label take the remaining width; this is reapplied on every refresh.
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_DATE_ANALYZE).setPreferredWidth(110);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_DATE_ANALYZE).setMinWidth(110);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_DATE_ANALYZE).setMaxWidth(110);

	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_TRAJECT).setPreferredWidth(50);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_TRAJECT).setMinWidth(50);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_TRAJECT).setMaxWidth(50);

	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_AREAS).setPreferredWidth(50);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_AREAS).setMinWidth(50);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_AREAS).setMaxWidth(50);

	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_HITS).setPreferredWidth(70);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_HITS).setMinWidth(70);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_HITS).setMaxWidth(70);

	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_RUTTING).setPreferredWidth(60);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_RUTTING).setMinWidth(60);
	    table.getColumnModel().getColumn(RuttingTableModel.INDEX_RUTTING).setMaxWidth(60);

	    // Recomputes enabled states against the new rows and the current selection.
	    updateButtons();

	    // ----------------------------------------------------------------
	    // - Update information

	    infoLabel.setToolTipText(null);
	    infoLabel.setText("");

	    // The info label is filled only when the merge option is on and a dataset is given; the
	    // text depends on whether getExistingParentOPAFile finds a file, and the tooltip shows the
	    // point cloud path.
	    if (extension.getMergeOption()) {
		if (pcDataSet != null) {
		    File PCFile = new File(pcDataSet.getDataSetName());
		    infoLabel.setToolTipText(PCFile.getPath());

		    File opaFile = RuttingDataType.getExistingParentOPAFile(PCFile);
		    if (opaFile == null) {
			infoLabel.setText(Settings.getLanguage("rutting.tab.label.no_opa", "No Orbit Point Cloud Attribute file") + " (opa)");
		    } else {
			infoLabel.setText(Settings.getLanguage("rutting.tab.label.has_opa", "Existing Orbit Point Cloud Attribute file") + " (opa)");
		    }
		}
	    }
	} catch(Exception e) {
	    Message.printError("RuttingTab", e, "Error while refresh tab");
	}
    }

    //----------------------------

    public final void actionPerformed(ActionEvent actionEvent) {
	if (actionEvent.getSource() == refreshButton) {
	    Message.print("RuttingTab", "Refresh Tab");
	    refreshTab(extension.getPointCloudDataSet());
	    Message.print("RuttingTab", "Refresh Done");
	    return;
	}

	if (actionEvent.getSource() == openMenuItem) {
	    RuttingItem item = getRuttingItem(table.getSelectedRow());
	    if (item != null) {
		extension.openRuttingDataType(item.getProjectFile());
	    }
	    return;
	}
    }

    /**
     * Updates enabled states right before showing, so Open reflects the selection at the moment of
     * the click.
     */
    private void showPopup(Component component, int x, int y) {
	updateButtons();
	popupMenu.show(component, x, y);
    }

    /**
     * A right click shows the popup. A double click pans to the selected project: to a
     * trajectory's coordinate bounds when the item has a trajectory, or to the bounds of its areas
     * otherwise.
     */
    public final void mouseClicked(MouseEvent event) {
	if (event.getSource() == table) {
	    if (SwingUtilities.isRightMouseButton(event)) {
		showPopup(event.getComponent(), event.getX(), event.getY());
		return;
	    }

	    if (event.getClickCount() == 2) {
		RuttingItem item = getRuttingItem(table.getSelectedRow());

		UIFDesktop desktop = extension.getDesktop();

		if (item != null) {
		    CRSSpatialBounds bounds = null;
		    // Bounds stay null when the path is missing or its coordinate region is absent or
		    // invalid, and panToProject is then called with null.
		    if (item.hasTraject()) {
			SPath trajectPath = item.getTraject();
			if (trajectPath == null) {
			    bounds = null;
			} else {
			    SpatialBounds region = SpatialBounds.fromCoordinateList(trajectPath.listCoordinates());
			    if (region == null) {
				bounds = null;
			    } else {
				if (!region.isValid()) {
				    bounds = null;
				} else {
				    String trajectCRS = item.getTrajectCRS();
				    bounds = new CRSSpatialBounds(trajectCRS, region);
				}
			    }
			}
		    } else {
			// Used when the item has no trajectory; the area bounds come from the item itself.
			bounds = item.getBoundsAreas();
		    }
		    
		    ControlManager.panToProject(desktop, bounds);
		}
	    }
	}
    }

    public final void mouseEntered(MouseEvent event) {
    }

    public final void mouseExited(MouseEvent event) {
    }

    /**
     * The right button is handled on press, release and click alike, each going through showPopup.
     */
    public final void mousePressed(MouseEvent event) {
	if (SwingUtilities.isRightMouseButton(event)) {
	    showPopup(event.getComponent(), event.getX(), event.getY());
	    return;
	}
    }

    public final void mouseReleased(MouseEvent event) {
	if (SwingUtilities.isRightMouseButton(event)) {
	    showPopup(event.getComponent(), event.getX(), event.getY());
	    return;
	}

	// Any non-right release re-renders the 2D and 3D viewers so that overlays follow a changed
	// selection.
	getViewportComponent2D().render();
	getViewerComponent3D().render();
    }

    //-------------------------------------------------------------
    //- ROUTINES

    public final boolean canRenderOverlay() {
	// Render only when there are rutting items
	ArrayList<RuttingItem> items = getRuttingItems();
	if ((items == null) || (items.size() == 0)) {
	    return false;
	}

	return true;
    }

    /**
     * Rebuilds a SpatialLine in the trajectory's CRS for each selected item with a trajectory on
     * every call, drawn with a 2.5 stroke; items without a path are skipped.
     */
    public final ArrayList<OverlayDrawObject> hasPaths() {
	ArrayList<OverlayDrawObject> drawPaths = new ArrayList<OverlayDrawObject>();

	ArrayList<RuttingItem> items = getRuttingItems();
	for(int i = 0; i < items.size(); i++) {
	    RuttingItem item = items.get(i);
	    File projectFile = item.getProjectFile();
	    if (isSelectedProject(projectFile)) {
		SPath path = item.getTraject();
		if (path != null) {
		    SpatialLine line = new SpatialLine(path);
		    String crs = item.getTrajectCRS();
		    OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(line, crs);
		    drawObject.setStroke(2.5f);
		    drawPaths.add(drawObject);
		}
	    }
	}

	return drawPaths;
    }

    /**
     * Returns null, as do hasBands, hasPointsOfInterest, hasGroundPlane and hasResults, since this
     * tab supplies only paths and fences.
     */
    public final ArrayList<OverlayDrawObject> hasShapes() {
	return null;
    }

    public final TrajectoryTrimManager hasBands() {
	return null;
    }

    /**
     * Collects every area of each selected project as its own draw object with a 2.5 stroke;
     * projects whose areas are null are skipped.
     */
    public final ArrayList<OverlayDrawObject> hasFences() {
	ArrayList<OverlayDrawObject> drawObjects = new ArrayList<OverlayDrawObject>();

	ArrayList<RuttingItem> items = getRuttingItems();
	for(int i = 0; i < items.size(); i++) {
	    RuttingItem item = items.get(i);
	    File projectFile = item.getProjectFile();
	    if (isSelectedProject(projectFile)) {
		ArrayList<CRSSpatialObject> areas = item.getAreas();
		if (areas != null) {
		    for(int j = 0; j < areas.size(); j++) {
			CRSSpatialObject area = areas.get(j);
			OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(area);
			drawObject.setStroke(2.5f);
			drawObjects.add(drawObject);
		    }
		}
	    }
	}

	return drawObjects;
    }

    public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
	return null;
    }

    public final OverlayDrawObject hasGroundPlane() {
	return null;
    }

    public final ArrayList<OverlayDrawObject> hasResults() {
	return null;
    }
}
