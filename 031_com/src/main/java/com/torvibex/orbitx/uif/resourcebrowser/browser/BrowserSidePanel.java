package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.driver.ExtendedResourceName;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserRegistry;
import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.ResourceLocationTreeNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.ResourceLocationTreeSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.file.AddManualResource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFilter;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceListRefresh;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.orbitx.uif.resourcebrowser.root.FavoritesSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.root.LocalSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.root.RecentlyUsedSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.root.ServerRootSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.root.WorkspaceSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.table.ResourceTableModel;
import com.torvibex.orbitx.uif.resourcebrowser.table.ResourceTableSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.table.TableRowTransferHandler;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Main class for the ResourceBrowser which contains methods to manage GUI components and external
 * components.
 *  
 */
public final class BrowserSidePanel implements 
		ResourceLocationTreeSidePanel.SelectionListener, ToolAction.Listener, ComponentListener {
	// ///////////////////////////////////////////////////////////////////////
	// FIELD SECTION
	// ///////////////////////////////////////////////////////////////////////
	/** Type of the browser */
	private String typeBrowser;
	
	/** OrbitClient */
	private I_OrbitClient orbitClient;
	
	/** Node for custom plugins */
	private CustomNode customNode;
	
	/** Tree to select resource locations */
	private ResourceLocationTreeSidePanel resourceLocationTree;

	/** Table of resources */
	private ResourceTableSidePanel resourceTable;

	/** Scrollpane containing the table of resources */
	private JScrollPane resourceScrollPane;
	
	/** Toolbar for the tree */
	private TreeToolBarSidePanel treeToolBar;
	
	/** Toolbar for the table */
	private TableToolBarSidePanel tableToolBar;
	
	/** Filter applied to the resource table */
	private ResourceFilter resourceFilter;
	
	/** Selected resource location node via the tree */
	private I_ResourceLocationNode selectedResourceLocationNode;
	
	/** Placeholder for the tree and the table */
	private JPanel rootPanel;

	/** Parent window */
	private Window parentWindow;

	/** Actions */
	private ToolAction refreshAction = ToolActionFactory
			.create("",//$NON-NLS-1$
					"resourcebrowser.action.refresh", "Refresh", "Refresh", this); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * Every action reports to this panel, and actionPerformed tells them apart by reference, so
	 * each must stay a distinct instance.
	 */
	private ToolAction refreshTableAction = ToolActionFactory
			.create("",//$NON-NLS-1$
					"resourcebrowser.action.refresh.table", "Refresh Table", "Refresh the table", this); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private ToolAction refreshTreeAction = ToolActionFactory
			.create("",//$NON-NLS-1$
					"resourcebrowser.action.refresh.tree", "Refresh Tree", "Refresh the tree", this); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private ToolAction typePathAction = ToolActionFactory
			.create("",//$NON-NLS-1$
					"resourcebrowser.action.type.path", "Type Path", "Type a path manually", this);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private ToolAction browseAction = ToolActionFactory
			.create("",//$NON-NLS-1$
					"resourcebrowser.action.browse", "Browse", "Open a file selection window", this);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/** Topic */
	private I_ResourceLocationNode topic;
	
	/** Registry */
	private ResourceBrowserRegistry registry;
	
	// ///////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR SECTION
	// ///////////////////////////////////////////////////////////////////////
	/**
	 * Creates a new panel.
	 * @param typeBrowser Type of the browser
	 * @param registry of the ResourceBrowser
	 * @param orbitClient
	 * @param resourceFilter
	 * @param dataSetList 
	 * @throws Exception
	 */
	public BrowserSidePanel(String typeBrowser, ResourceBrowserRegistry registry, I_OrbitClient orbitClient, ResourceFilter resourceFilter
			, DataSetList dataSetList) throws Exception {
		super();
		this.typeBrowser = typeBrowser;
		this.orbitClient = orbitClient;
	    this.registry = registry;
		this.resourceFilter = resourceFilter;
		
		// The custom node starts with an empty list and is shared with every topic panel built in
		// setupTopic and setupServerTopic.
		ResourceLocation rl = new ResourceLocation("OTHER", "Resources", "Resources");
		customNode = new CustomNode(rl, new ResourceList(), null, null);	//Node to add plugin resources
	}
	/**
	 * Gets the registry.
	 * @return Registry instance
	 */
	public ResourceBrowserRegistry getRegistry() {
		return registry;
	}
	
	/**
	 * Initialise components and creates transfer handlers.
	 * Adds the tree and the table to the main panel
	 */
	public void init() {
		// Node manual of the Tree
		ResourceLocationTreeNode manualNode = new ResourceLocationTreeNode(null, topic);
		// The topic must already be set by setupTopic or setupServerTopic, because the root node
		// wraps whatever topic holds at this point. If it is null here, the tree is built around a
		// null topic.
		resourceLocationTree = new ResourceLocationTreeSidePanel(this, manualNode, true);
		resourceLocationTree.addSelectionListener(this);
		
		resourceTable  = new ResourceTableSidePanel(this) {
			public Dimension getPreferredScrollableViewportSize() {
				Dimension d = super.getPreferredScrollableViewportSize();
				ResourceTableModel rtm = this.getResourceTableModel();
				try {
					// An empty table is stretched to fill its enclosing scroll pane so the whole
					// area can still take drops and clicks. Without a scroll pane it falls back to
					// 300 x 200.
					if (rtm.isEmpty()) { // Make big enough to fill
						// Set height and width
						if (this.getEnclosingScrollPane() != null) {
							d.setSize(this.getEnclosingScrollPane().getWidth(), this.getEnclosingScrollPane().getHeight());
						} else {
							d.setSize(300, 200);
						}
					} else {
						int visibleRowCount = rtm.getRowCount();
						d.setSize(d.getWidth(), getRowHeight() * visibleRowCount);
					}
				} catch (Exception e) {
					// The model can change while this is being computed. The failure is only
					// logged, and d is returned in whatever state it reached.
					Message.printWarning("Error calculating preferred scroll view size - table likely changing",
							this, "calculatePreferredScrollableViewportSize", e);
				}
				return d;
			}
		};

		// The filter is on from the start. enableFilter switches it between this filter and null.
		resourceTable.getResourceTableModel().setFilter(resourceFilter);
		
		// Enable dragging of rows
	    resourceTable.setDragEnabled(true);
		resourceTable.setTransferHandler(new TableRowTransferHandler());

		// Sub Toolbars
		treeToolBar = new TreeToolBarSidePanel(this);
		tableToolBar = new TableToolBarSidePanel(this);
		
		// Register the table toolbar and the topic as tree selection listeners
		resourceLocationTree.addSelectionListener(tableToolBar);
		// The topic is registered as a listener only if it implements SelectionListener. Other
		// topics get no selection events.
		if (topic instanceof ResourceLocationTreeSidePanel.SelectionListener) {
			resourceLocationTree.addSelectionListener((ResourceLocationTreeSidePanel.SelectionListener) topic);
		}

		// Tree panel and toolbar
		JPanel treePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		treePanel.add(treeToolBar.getToolBar());
		treePanel.add(OrbitComponents.createScrollPane(resourceLocationTree), VerticalLayout.place(3, true, true));
		treePanel.setPreferredSize(new Dimension(280, 200));

		// Table panel and toolbar ////////////////////////////////////
		JPanel tablePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		tablePanel.add(tableToolBar.getToolBar());
		tablePanel.add(getResourceScrollPane(), VerticalLayout.place(3, true, true));
		tablePanel.setPreferredSize(new Dimension(300, 200));

		// Root panel
		JSplitPane rootSplitPane = OrbitComponents.createSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				false, treePanel, tablePanel);
		rootPanel = OrbitComponents.createPanel(new BorderLayout());
		rootPanel.add(rootSplitPane, BorderLayout.CENTER);
	}
	
	/** To build the appropriate topic depending on the typeBrowser */
	public void setupTopic() {
		// A type that matches none of these branches leaves topic unchanged, so it stays null
		// unless set earlier.
		if(typeBrowser.equals("LIBRARY_RESOURCE_FAVORITES")){
			topic = new FavoritesSidePanel(this, customNode, registry.getFavoritesList(), 
					registry.getFavoritesLocationList()); 
		}else if(typeBrowser.equals("LIBRARY_RESOURCE_RECENTS")){
			topic = new RecentlyUsedSidePanel(this, customNode, registry.getRecentlyUsedList()); 
		}else if(typeBrowser.equals("LIBRARY_RESOURCE_FILES")){
			topic = new LocalSidePanel(this, customNode, registry.getLocalLocationList());
		}else if(typeBrowser.equals("LIBRARY_RESOURCE_WORKSPACE")){
			topic = new WorkspaceSidePanel(this, customNode, registry.getWorkspaceList());
			// Created only for its side effects
			new OrbitClientResourceListSidePanel(orbitClient, registry.getWorkspaceList(), this);
		} 
	}
	
	/** To build servers server depending on the typeBrowser */
	public void setupServerTopic(String[] filter) {
		// This is the server counterpart of setupTopic. Any other type leaves topic untouched, and
		// filter is passed to the server panel as given.
		if(typeBrowser.equals("LIBRARY_RESOURCE_SERVER")){
			String eosServer = Settings.getLanguage("torvibex.resourcebrowser.eos","EOS Servers");
			topic = new ServerRootSidePanel(filter, this, customNode, eosServer, 
					registry.getEOSLocationList());
		}else if (typeBrowser.equals("LIBRARY_RESOURCE_WEB")){
			String ogcServer = Settings.getLanguage("torvibex.resourcebrowser.ogc","Web Servers");
			topic = new ServerRootSidePanel(filter, this, customNode, ogcServer, 
					registry.getWebLocationList());
		}
	}
	
	/** To get the topic node depending on the type of source */
	public I_ResourceLocationNode getTopic(){
		return topic;
	}
	
	/** To get the resourcesActions depending on the type of source */
	public I_ResourceActions getResourceActions(){
		// Null until init has run.
		return tableToolBar;
	}
	
	/** To get the locationActions depending on the type of source */
	public I_ResourceLocationActions getResourceLocationActions(){
		return treeToolBar;
	}

	/** Select the first element of the tree panel */
	public void selectTopicNode() {
		// Favorites and recents show their content on the root itself, so the root is selected.
		// Other types select the root's first child, or the root when it has no children.
		if (typeBrowser.equals("LIBRARY_RESOURCE_FAVORITES")
				||typeBrowser.equals("LIBRARY_RESOURCE_RECENTS")){
			ResourceLocationTreeNode node = resourceLocationTree.getRoot();
			TreePath path = ResourceLocationTreeSidePanel.getPathForNode(node);
			resourceLocationTree.addSelectionPath(path);
		}else{
			TreeNode node;
			if (resourceLocationTree.getRoot().getChildCount()>0){
				node = resourceLocationTree.getRoot().getChildAt(0);
				TreePath path = ResourceLocationTreeSidePanel.getPathForNode(node);
				resourceLocationTree.addSelectionPath(path);
			}else{
				node = (TreeNode) resourceLocationTree.getRoot();
				TreePath path = ResourceLocationTreeSidePanel.getPathForNode(node);
				resourceLocationTree.addSelectionPath(path);
			}
		}	
	}
	
	// ///////////////////////////////////////////////////////////////////////
	// ACCESSOR FUNCTIONS
	// ///////////////////////////////////////////////////////////////////////
	/** @return Refresh action. */
	public ToolAction getRefreshAction() {
		return refreshAction;
	}

	/** @return Refresh table action. */
	public ToolAction getRefreshTableAction() {
		return refreshTableAction;
	}

	/** @return Refresh tree action. */
	public ToolAction getRefreshTreeAction() {
		return refreshTreeAction;
	}

	/** @return Type path action. */
	public ToolAction getTypePathAction() {
		return typePathAction;
	}

	/** @return Browse path action. */
	public ToolAction getBrowseAction() {
		return browseAction;
	}

	/** Return the type of the browser component */
	public String getTypeBrowser() {
		return typeBrowser;
	}
	
	/** @return the OrbitCLient of this ResourceBrwoser */
	public I_OrbitClient getOrbitClient() {
		return orbitClient;
	}
	
	/** 
	 * Sets the parent window.
	 * @param window Parent window
	 */
	public void setParentWindow(Window window) {
		parentWindow = window;
	}

	/** 
	 * Returns the parent window.
	 * @return Parent window
	 */
	public Window getParentWindow() {
		return parentWindow;
	}
	public ResourceFilter getResourceFilter() {
		return resourceFilter;
	}

	/**
	 * Returns the list manual
	 * @return ResourceLocationTree
	 */
	public ResourceLocationTreeSidePanel getResourceLocationTree() {
		return resourceLocationTree;
	}

	/**
	 * Returns the table containing available resources.
	 * @return Table
	 */
	public ResourceTableSidePanel getResourceTable() {
		return resourceTable;
	}

	/** @return Resource scroll pane. */
	public JScrollPane getResourceScrollPane() {
		// Created on first call and cached, so the resize listener is added only once. Column
		// resizing follows this scroll pane's size.
		if (resourceScrollPane == null) {
			resourceScrollPane = OrbitComponents.createScrollPane(resourceTable);
			resourceScrollPane.addComponentListener(this);
		}
		return resourceScrollPane;
	}

	/** @return Tree Toolbar */
	public TreeToolBarSidePanel getTreeToolBar() {
		return treeToolBar;
	}

	/** @return Table Toolbar */
	public TableToolBarSidePanel getTableToolBar() {
		return tableToolBar;
	}

	/** @return ResourceBrowserGUI Panel containing all elements. */
	public JComponent getComponent() {
		return rootPanel;
	}

	////////////////////////////////////////////////////////////////////////
	// RESOURCE ACTIONS
	////////////////////////////////////////////////////////////////////////
	/**
	 * Adds a resource to the workspace.
	 * @param resource Resource to add
	 * @return true if the resource was added
	 */
	public boolean addToWorkspace(Resource resource){
		return addResource(resource, true);
	}

	/**
	 * Adds a resource to the workspace.
	 * @param resource Resource to add
	 * @param showDialog Indicates if a dialog should be shown in case of error
	 * @return true if the resource was added
	 */
	private boolean addResource(Resource resource, boolean showDialog) {
		// A null resource returns false before the busy cursor is set.
		if (resource == null)
			return false;
		try {
			// Activate the busy cursor
			CursorManager.setBusyCursor();
			// Check the file if it is not a remote one
			if (resource.getLocation().getType().equalsIgnoreCase("LOCAL")) {
				//Build the extended name of the Resource
				ExtendedResourceName chain = new ExtendedResourceName(resource.getDataSetName());
				String name = chain.getResourceName();
				
				// Only names that look like local file paths are checked
				boolean different = (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) && name.indexOf("://") < 0;
				// If not accessible
				if (different && !FileSystem.exists(name)) {
					String line = "Dataset '" + name + "'  is not accessible (file does not exist)";
					Message.printError("BrowserSidePanel", line);
					if (showDialog)
						MessageDialog.showErrorDialog(null, "Dataset " + name + "  is not accessible", "Error"); //$NON-NLS-1$ //$NON-NLS-2$ 
					return false;
				}
				// If empty
				else if (different && FileSystem.getFileLength(name) == 0) {
					String line = "Dataset '" + name + "' is empty";
					Message.printError("BrowserSidePanel", line);
					if (showDialog)
						MessageDialog.showErrorDialog(null, "Dataset " + name + " is empty", "Error"); //$NON-NLS-1$ //$NON-NLS-2$ 
					return false;
				}
				// If the filter refuses the dataset
				else if (different && getResourceFilter() != null && !getResourceFilter().accepts(resource)) {
					Message.printError("BrowserSidePanel", "Dataset '" + name + "' is not accepted by resource filter");
					if (showDialog)
						MessageDialog.showErrorDialog(null, "Dataset " + resource.getDataSetName() + " is not accepted", "Error"); //$NON-NLS-1$ //$NON-NLS-2$ 
					return false;
				}
			}
			// Update the properties of the resource
			Resource.updateFilesystemProperties(resource);
			// Add the resource
			if (!registry.getWorkspaceList().contains(resource))
				registry.getWorkspaceList().add(resource);
		} catch (RuntimeException e) {
			Message.printError("BrowserSidePanel", e, "Error while adding resource");
			return false;
		} finally {
			// Deactivate the busy cursor
			CursorManager.clearBusyCursor();
		}
		return true;
	}

	/**
	 * Removes a resource from the workspace.
	 * @param resource Resource to remove
	 * @return true if the resource was removed
	 */
	public boolean removeFromWorkspace(Resource resource){
		// Returns true whenever no RuntimeException is thrown, whether or not the resource was in
		// the list.
		try {
			// Activate the busy cursor
			CursorManager.setBusyCursor();
			// Remove the resource
			registry.getWorkspaceList().remove(resource);
			CursorManager.clearBusyCursor(); 
			return true;
		} catch (RuntimeException e) {
			CursorManager.clearBusyCursor(); 
			Message.printError("BrowserSidePanel", e, "Error while removing resource");
			return false;
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	// MANUAL LISTENER METHODS
	////////////////////////////////////////////////////////////////////////
	@Override
	public void selectionMade(ResourceLocationTreeSidePanel tree, I_ResourceLocationNode manualNode) {
		// The root node (no parent) and null selections are ignored, so the table keeps its
		// previous content.
		if (manualNode == null || manualNode.getParent() == null) {
			return;
		}
		this.selectedResourceLocationNode = manualNode;
		ResourceList resourceList = manualNode.getResourceList();
		JComboBox combo = tableToolBar.getFilterLocalResourcesComboBox();
		if(combo == null) {
			resourceTable.getResourceTableModel().setColumns(manualNode.getTableColumns());
		}else{
			// Each combo item holds either null, meaning the node's own default columns, or an
			// int[] of column ids to show.
			ItemHolder holder = (ItemHolder) combo.getSelectedItem();
			Object selected = holder.getObject();
			if (selected == null) {
				resourceTable.getResourceTableModel().setColumns(manualNode.getTableColumns());
			}else{
				int[] columns = (int[]) selected;
				resourceTable.getResourceTableModel().setColumns(columns);
			}
		}
		
		// Columns are set before the list so the model maps rows with the right columns. The row
		// count update comes next, and the widths are recomputed last for the new column count.
		resourceTable.getResourceTableModel().setResourceList(resourceList);
		resourceTable.getResourceTableModel().fireRowCountUpdate();
		resourceTable.setPopupMenu(manualNode.getTableMenu());
		resizeColumns();
	}

	/** Resizes the columns of the table */
	private void resizeColumns() {
		// The width is 0 before the scroll pane is laid out, so 225 is used instead.
		int visibleWidth = getResourceScrollPane().getWidth();
		if (visibleWidth == 0)
			visibleWidth = 225;

		int vscrollbarWidth = getResourceScrollPane().getVerticalScrollBar()
				.getWidth();
		boolean vscrollbarShowing = getResourceScrollPane()
				.getVerticalScrollBar().isVisible();
		int totalWidth = visibleWidth;
		if (vscrollbarShowing)
			totalWidth = visibleWidth - vscrollbarWidth; // take width of
															// scrollbar out
															// of
															// visible width

		TableColumnModel tbcm = resourceTable.getColumnModel();
		int tableColumnCount = resourceTable.getColumnCount();
		// Integer division: 400 px over 3 columns gives 133 px each, and the remaining pixel is
		// dropped.
		int colW = totalWidth / tableColumnCount;
		for (int i = 0; i < tableColumnCount; i++) {
			TableColumn tbc = tbcm.getColumn(i);
			tbc.setPreferredWidth(colW);
		}		
	}

	/**
	 * A context menu has been requested from the tree for a resource location node.
	 * @param tree that provided the node
	 * @param manualNode being visualized
	 * @param x
	 * @param y
	 */
	@Override
	public void contextMenu(ResourceLocationTreeSidePanel tree, I_ResourceLocationNode manualNode, int x, int y) {
		// OK to return if null because a popup menu will not be shown.
		if (manualNode == null || manualNode.getParent() == null)
			return;
		this.selectedResourceLocationNode = manualNode;
		// Find the ancestor lying directly below the root
		I_ResourceLocationNode treeNode = manualNode;
		// Walks up until parentNode is the root, leaving treeNode as the ancestor directly below
		// it. For root > server > folder > file, treeNode ends as server. The guard above ensures
		// manualNode has a parent, so parentNode is non-null at the start.
		I_ResourceLocationNode parentNode = treeNode.getParent();
		while (parentNode.getParent() != null) {
			treeNode = parentNode;
			parentNode = treeNode.getParent();
		}
		// true when the node itself lies directly below the root
		JPopupMenu menu = manualNode.getTreeMenu(treeNode.equals(manualNode));
		if (menu != null) {
			menu.show(tree, x, y);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// ACCESSORS
	////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the selected resources in the resource table.
	 * @return Selected resources
	 */
	public Resource[] getSelectedResources() {
		return resourceTable.getSelectedResources();
	}

	/** @param selectedResourceLocationNode the selectedManualNode to set */
	public void setSelectedResourceLocationNode(I_ResourceLocationNode selectedResourceLocationNode) {
		this.selectedResourceLocationNode = selectedResourceLocationNode;
	}

	/** @return the selectedManualNode */
	public I_ResourceLocationNode getSelectedResourceLocationNode() {
		return selectedResourceLocationNode;
	}

	/**
	 * Sets the filter to recognize the resources handled by the panel.
	 * @param enabled Indicates if the filter must be see
	 */
	public void enableFilter(boolean enabled) {
		ResourceTableModel model = resourceTable.getResourceTableModel();
		// Passing null shows every resource in the list.
		model.setFilter(enabled ? resourceFilter : null);
		model.fireRowCountUpdate();
	}

	/** Reload the tree by reloading the selected node */
	public void reloadTree(){
		// The selected node is reloaded first, then the whole tree model is refreshed so the view
		// picks up the change.
		resourceLocationTree.reloadSelectedNode();
		resourceLocationTree.reload();
	}
	
	/** Reload the table from the selected tree node
	 * Also scan the resources of the table to fill up useful information 
	 * for the columns which may be displayed by the user (format, last modified 
	 * date, size ...) */
	public void reloadTable() {
		if (selectedResourceLocationNode == null) {
			return;
		}
		// Reset the search text field
		tableToolBar.getSearchTextField().setText("");
		//Get the resource list and set the columns to display
		ResourceList resourceList = selectedResourceLocationNode.getResourceList();
		resourceTable.getResourceTableModel().setResourceList(resourceList);
		
		// For the recently used, do an asynchronous refresh
		if (selectedResourceLocationNode instanceof RecentlyUsedSidePanel) {
			ResourceListRefresh.refreshAsync(resourceList);
		} else {
			resourceList.refresh();
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	// Search tools for the Table
	////////////////////////////////////////////////////////////////////////
	/** Determines if columns[i] = column for some i. Returns true if an
	 * index i exist such as columns[i] = column, false otherwise. */
	private static boolean containsColumn(int column, int[] columns){
		//Cycle on all columns
		for (int i = 0; i < columns.length; i++) {
			int col = columns[i];
			//One is equals
			if(col == column){
				return true;
			}
		}
		return false;
	}
	
	/** Reload the table depending on the text is the JTextField */
	public void reloadTable(String text) {
		if (selectedResourceLocationNode == null) {
			return;
		}
		
		//Get the current table model which is initialized with all required informations
		ResourceTableModel tableModel = resourceTable.getResourceTableModel();
		// A field is searched only when its column id is among the displayed columns, so hidden
		// columns never produce a match.
		int[] columns = tableModel.getColumns();
		
		//Get the list of resources to search in
		ResourceList srcList;
		ResourceList destList;
		//If the search text is empty : Reset the Table depending on the current selected node
		if (text == null || text.trim().length() == 0) {
			srcList = selectedResourceLocationNode.getResourceList();
			destList = srcList;
		} else {
			//Else get the resource list in the current node to get the resource to display
			srcList = selectedResourceLocationNode.getResourceList();
			//Create a new empty list to add created resources
			destList = new ResourceList();
			// The else chain adds each resource at most once, on the first field that matches.
			// Field values are lowercased before the match, while the search text is compared
			// exactly as passed.
			for (int row = 0; row < srcList.count(); row++) {
				Resource resource = srcList.get(row);
				//Name is not null, the name column is activate 
				//and the name contains the key
				String name = resource.getName();
				if (name != null && containsColumn(10, columns)
						&& name.toLowerCase().contains(text)) {
					destList.add(resource);
				} else {
					//Format is not null, the format column is activate 
					//and the format contains the key
					String format = resource.getFormat();
					if (format != null && containsColumn(20, columns)
							&& format.toLowerCase().contains(text)) {
						destList.add(resource);
					} else {
						//Size is not null, the size column is activate 
						//and the size contains the key
						String size = resource.getSize() + "";
						if (size != null && containsColumn(30, columns)
								&& size.toLowerCase().contains(text)) {
							destList.add(resource);
						} else {
							//Date is not null, the date column is activate 
							//and the date contains the key
							String lastModified = Resource.describeLastModified(resource.getLastModified());
							if (lastModified != null && containsColumn(50, columns)
									&& lastModified.toLowerCase().contains(text)) {
								destList.add(resource);
							} else {
								//Location is not null, the location column is activate 
								//and the location contains the key
								ResourceLocation location = resource.getLocation();
								String fullname = location.getLocation();
								if (fullname != null && containsColumn(60, columns)
										&& fullname.toLowerCase().contains(text)) {
									destList.add(resource);
								}
							}
						}
					}
				}
			}
		}
		//Build the table model and set the model to this table
		resourceTable.getResourceTableModel().setResourceList(destList);
		// For the recently used, do an asynchronous refresh
		if (selectedResourceLocationNode instanceof RecentlyUsedSidePanel) {
			ResourceListRefresh.refreshAsync(destList);
		} else {
			destList.refresh();
		}
	}
	

	
	////////////////////////////////////////////////////////////////////////
	// ACTIONLISTENER METHODS
	////////////////////////////////////////////////////////////////////////
	public void actionPerformed(ToolAction action) {
		// Refresh reloads the table from the current node before reloading the tree.
		if (action == refreshAction) {
			reloadTable();
			reloadTree();
		} else if (action == refreshTableAction) {
			reloadTable();
		} else if (action == refreshTreeAction) {
			reloadTree();
		} else if (action == typePathAction) {
			//Open the type path dialog
			BrowserSidePanel that = this;
			AddManualResource dialog = AddManualResource.create(getParentWindow(),
					Settings.getLanguage("resourcebrowser.type.path.title", "Add a manual resource"), null);
			dialog.setVisible(true);
			//If the user validate the dialog, add the resource
			if (!dialog.cancelled()) {
				Message.printDebug("BrowserSidePanel", "Adding typed resource '"
						+ dialog.getResource().getDataSetName() + "'"); //$NON-NLS-1$
				boolean stadd = false;
				//Definition of boolean to know if the proposition is on the current node or on another node
				boolean otherNode = dialog.getResource().getDataSetName().indexOf("://") > 0;
				boolean otherNode2 = (dialog.getResource().getDataSetName().indexOf(":/") > 0)
					|| (dialog.getResource().getDataSetName().indexOf(":\\") > 0);
				if (dialog.getResource().getDataSetName().indexOf(":\\") > 0) {
					otherNode2 = true;
				}
				// A relative name is tried first as the resource built with the selected node's
				// location plus "/". If that fails, the typed name is tried as it stands.
				if (!otherNode&&!otherNode2 && that.selectedResourceLocationNode != null) {
					//the actual node must be selected
					Resource res = dialog.getResource(that.selectedResourceLocationNode.getResourceLocation().getLocation()+"/");
					// The dialog is suppressed in both attempts so that only the single error
					// below is shown when both fail.
					stadd = addResource(res, false);
				}
				if (!stadd) {
					stadd = addResource(dialog.getResource(), false);
				}
				if (!stadd) {
					Message.printDebug("BrowserSidePanel", "Failed to add typed resource");
					MessageDialog.showErrorDialog(null,"Failed to add typed location as a dataset.", "Error");
				}
			}
		} else if (action == browseAction) {
			//Open a file selection window
			BrowserSidePanel that = this;
			String title = Settings.getLanguage("resourcebrowser.browse.title", "Add resources");
			FileFilter[] fileFilters = FileSelection.getFileFilters();
			String[] files = FileSelection.selectReadFiles(title,
					that.getParentWindow(), null, fileFilters);
			
			//Work with the return value
			if (files != null && files.length != 0) {
				for (int i = 0; i < files.length; i++) {
					String file = files[i];
					// Each file becomes a LOCAL resource, so addResource applies the path checks
					// to it. Failures are only logged at debug level and show no dialog.
					Resource res = new Resource(file, "unknow", "unknow", file,
							new ResourceLocation("LOCAL", "", "Manual"));
					boolean stadd = addResource(res, false);
					if (!stadd) {
						Message.printDebug("BrowserSidePanel", "Failed to add selected resource");
					}
				}
			}
		}
	}
	

	////////////////////////////////////////////////////////////////////////
	// COMPONENTLISTENER METHODS
	////////////////////////////////////////////////////////////////////////
	/** Component listener to know if a component is either hidden, moved, 
	 * resized or shown. In the ResourceBrowser, this is used to resize the 
	 * table columns when the resource scroll pane is resized.**/
	@Override
	public void componentHidden(ComponentEvent e) {//Nothing to do
	}

	@Override
	public void componentMoved(ComponentEvent e) { //Nothing to do
	}

	@Override
	public void componentResized(ComponentEvent e) { 
		// Fires only for the scroll pane from getResourceScrollPane, where this panel is
		// registered.
		resizeColumns();
	}

	@Override
	public void componentShown(ComponentEvent e) { //Nothing to do
	}
}
