package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.driver.ExtendedResourceName;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.ResourceLocationTree;
import com.torvibex.orbitx.uif.resourcebrowser.node.ResourceLocationTreeNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.file.AddManualResource;
import com.torvibex.orbitx.uif.resourcebrowser.node.file.DirectoryNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.server.ServerConnectionList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFilter;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceListRefresh;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;
import com.torvibex.orbitx.uif.resourcebrowser.root.Favorites;
import com.torvibex.orbitx.uif.resourcebrowser.root.Local;
import com.torvibex.orbitx.uif.resourcebrowser.root.RecentlyUsed;
import com.torvibex.orbitx.uif.resourcebrowser.root.ServerRoot;
import com.torvibex.orbitx.uif.resourcebrowser.root.Workspace;
import com.torvibex.orbitx.uif.resourcebrowser.table.ResourceTable;
import com.torvibex.orbitx.uif.resourcebrowser.table.ResourceTableModel;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Resource browser. The resource browser holds of lists of selectable resources,
 * and allows one resource at a time to be selected. The GUI may be different depending on the
 * displayed resources, but the result will always be an Resource instance.
 */
public final class Browser implements ResourceLocationTree.SelectionListener, ToolAction.Listener
{
    private I_OrbitClient orbitClient;
    private CustomNode rootNode;

    private Workspace workspace;
    private Local local;
    private Favorites favorites;
    private RecentlyUsed recentlyUsed;
    private ResourceLocationTree locationTree;
    private ResourceTable resourceTable;
    private TreeToolBar treeToolBar;
    private TableToolBar tableToolBar;
    private ResourceFilter resourceFilter;
    private I_ResourceLocationNode selectedNode;
    private Resource selectedResource;
    private JPanel panel;
    private Window parentWindow;

    /**
     * Creates a resource browser.
     *
     * @param orbitClient Orbit client
     * @param resourceFilter Optional resource filter
     */
    public Browser(I_OrbitClient orbitClient, ResourceFilter resourceFilter, DataSetList dataSetList) throws Exception  {
        this.orbitClient = orbitClient;
        // This must be created before rebuildTopics, which reads it.
        topics = new ArrayList<I_ResourceLocationNode>();

        ResourceLocation orbitResource = new ResourceLocation("OTHER", "Resources", "Resources");
        rootNode = new CustomNode(orbitResource, new ResourceList(), null, null);
        locationTree = new ResourceLocationTree(this, new ResourceLocationTreeNode(null, rootNode), true);
        locationTree.addSelectionListener(this);
        rebuildTopics();

        this.resourceFilter = resourceFilter;
        resourceTable = new ResourceTable(this);
        resourceTable.getResourceTableModel().setFilter(this.resourceFilter);
        treeToolBar = new TreeToolBar(this);
        tableToolBar = new TableToolBar(this);
        locationTree.addSelectionListener(tableToolBar);

        JPanel toolbarAndLocationTreePanel = OrbitComponents.createPanel(new BorderLayout());
        toolbarAndLocationTreePanel.add(treeToolBar.getToolBar(), BorderLayout.NORTH);
        toolbarAndLocationTreePanel.add(OrbitComponents.createScrollPane(locationTree), BorderLayout.CENTER);
        // These are preferred sizes for the two halves of the split pane.
        toolbarAndLocationTreePanel.setPreferredSize(new Dimension(280, 200));

        JPanel toolbarAndTablePanel = OrbitComponents.createPanel(new BorderLayout());
        toolbarAndTablePanel.add(tableToolBar.getToolBar(), BorderLayout.NORTH);
        toolbarAndTablePanel.add(OrbitComponents.createScrollPane(resourceTable), BorderLayout.CENTER);
        toolbarAndTablePanel.setPreferredSize(new Dimension(300, 200));

        JSplitPane splitPane = OrbitComponents.createSplitPane(JSplitPane.HORIZONTAL_SPLIT, false,
                                                               toolbarAndLocationTreePanel, toolbarAndTablePanel);

        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Adds a "local files" topic to the resource browser.
     *
     * @param resourceLocationList Resource location list
     */
    public void addLocalTopic(ResourceLocationList resourceLocationList) {
        if (local != null) {
            throw new RuntimeException("Only one local-files topic can be added.");
        }

        local = new Local(this, rootNode, resourceLocationList);
        topics.add(local);
        rebuildTopics();
    }

    /**
     * Adds a server topic to the resource browser.
     *
     * @param serverName Server name
     * @param serverTypes Server types (e.g. WMS, EOS, etc.)
     * @param serverConnectionList Server connection list
     */
    public void addServerTopic(String serverName, String[] serverTypes, ServerConnectionList serverConnectionList) {
        ServerRoot serverRoot = new ServerRoot(serverTypes, this, rootNode, serverName, serverConnectionList);
        topics.add(serverRoot);
        rebuildTopics();
    }

    /**
     * Add faves topic to the resource browser.
     *
     * @param favoritesResourceList Resource list
     * @param userListDirectory Resource location list
     */
    public void addFavoritesTopic(ResourceList favoritesResourceList, ResourceLocationList userListDirectory) {
        if (favorites != null) {
            throw new RuntimeException("Only one favorites topic can be added.");
        }

        favorites = new Favorites(this, rootNode, favoritesResourceList, userListDirectory);
        topics.add(favorites);
        rebuildTopics();
    }

    /**
     * Adds a "recently used" topic to the resource browser.
     *
     * @param recentlyUsedList List of recently used resources
     */
    public void addRecentlyUsedTopic(ResourceList recentlyUsedList) {
        if (recentlyUsed != null) {
            throw new RuntimeException("Only one recently-used topic can be added.");
        }

        recentlyUsed = new RecentlyUsed(this, rootNode, recentlyUsedList);
        topics.add(recentlyUsed);
        rebuildTopics();
    }

    /**
     * Adds a workspace topic to the resource browser, replacing any previous one.
     *
     * @param workspaceDirectory Resource list
     */
    public void addWorkspaceTopic(ResourceList workspaceDirectory) {
        // A replaced workspace is removed and the new one is appended, so it becomes the last
        // topic. The table is registered as a listener on each new workspace list passed in.
        if (workspace != null) {
            topics.remove(workspace);
        }
        if (workspace == null || workspace.getResourceList() != workspaceDirectory) {
            workspaceDirectory.addListener(resourceTable);
        }

        workspace = new Workspace(this, rootNode, workspaceDirectory);
        topics.add(workspace);
        OrbitClientResourceList orbitClientResourceList = new OrbitClientResourceList(orbitClient, workspaceDirectory, this);
        rebuildTopics();
    }

    /**
     * Returns an object that handles the actions that a client can perform on a selected
     * resource.
     *
     * @return Resource actions
     */
    public I_ResourceActions getResourceActions() {
        return tableToolBar;
    }

    /**
     * Returns an object that handles the actions that a client can perform on the resource
     * location tree.
     *
     * @return Resource location actions
     */
    public I_ResourceLocationActions getResourceLocationActions() {
        return treeToolBar;
    }

    /**
     * Sets the topics as children of the root node and reloads the tree.
     */
    private void rebuildTopics() {
        // The root's children are always replaced as a whole from topics in insertion order, and
        // then the tree is reloaded.
        rootNode.setChildren(topics.toArray(new I_ResourceLocationNode[0]));
        locationTree.reload();
    }

    /**
     * Selects the "recently used" element from the tree.
     */
    public void selectRecentlyUsed() {
        Object root = locationTree.getRoot();
        TreeNode rn = (TreeNode) root;
        // The root's children follow the order of topics, so the recently-used topic is found by
        // its position there.
        int index = topics.indexOf(recentlyUsed);
        if (index < 0) {
            return;
        }
        TreeNode lastChild = rn.getChildAt(index);
        TreePath path = ResourceLocationTree.getPathForNode(lastChild);
        locationTree.addSelectionPath(path);
    }

     /**
      * Returns the refresh action.
      */
     public ToolAction getRefreshAction() {
         return refreshAction;
     }

    /**
     * Returns the orbit client.
     *
     * @return  Orbit client
     */
    public I_OrbitClient getOrbitClient() {
        return orbitClient;
    }

    /**
     * Sets the parent window.
     *
     * @param wnd the window
     */
    public void setParentWindow(Window wnd) {
        parentWindow = wnd;
    }

    /**
     * Returns the parent window.
     *
     * @return  Parent window
     */
    public Window getParentWindow() {
        return parentWindow;
    }

    /**
     * Returns the workspace topic.
     *
     * @return  Workspace
     */
    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Returns the local topic.
     *
     * @return  Local
     */
    public Local getLocal() {
        return local;
    }

    /**
     * Returns the first EOS root node that is found in this tree.
     *
     * @return  EOS root node
     */
    public ServerRoot getEOS() {
        return findServerRoot("EOS");
    }

    /**
     * Returns the first OGC root node that is found in this tree.
     *
     * @return  OGC root node
     */
    public ServerRoot getOGC() {
        return findServerRoot("WMS");
    }

    /**
     * Helper function to find a node of a particular type.
     *
     * @param serverType Server type
     *
     * @return  Server root
     */
    private ServerRoot findServerRoot(String serverType) {
        // Returns the first server topic in insertion order whose type list contains serverType as
        // an exact, case-sensitive match. Returns null if none does.
        Iterator<I_ResourceLocationNode> iter = topics.iterator();

        while (iter.hasNext()) {
            I_ResourceLocationNode node = iter.next();

            if (node instanceof ServerRoot) {
                ServerRoot serverRoot = (ServerRoot) node;

                // Search server types
                if (Arrays.asList(serverRoot.getServerTypes()).indexOf(serverType) != -1) {
                    return (ServerRoot) node;
                }
            }
        }

        // Server root not found
        return null;
    }

    /**
     * Returns the favorites list.
     *
     * @return  Favorites
     */
    public Favorites getFavorites() {
        return favorites;
    }

    /**
     * Returns the recently used list.
     *
     * @return  Recently-used
     */
    public RecentlyUsed getRecentlyUsed() {
        return recentlyUsed;
    }

    /**
     * Returns the resource filter, if one was specified when the resource
     * browser was created.
     *
     * @return  Resource filter
     */
    public ResourceFilter getResourceFilter() {
        return resourceFilter;
    }

    /**
     * Returns the ResourceLocationTree object for further use.
     *
     * @return  ResourceLocationTree
     */
    public ResourceLocationTree getResourceLocationTree() {
        return locationTree;
    }

    /**
     * Returns the ResourceTable object for further use.
     *
     * @return  ResourceTable
     */
    public ResourceTable getResourceTable() {
        return resourceTable;
    }

    /**
     * Returns the TreeToolBar object for further use.
     *
     * @return  TreeToolBar
     */
    public TreeToolBar getTreeToolBar() {
        return treeToolBar;
    }

    /**
     * Returns the TableToolBar object for further use.
     *
     * @return  TableToolBar
     */
    public TableToolBar getTableToolBar() {
        return tableToolBar;
    }

    /**
     * Returns the resource browser as a component.
     *
     * @return  Component
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Adds a resource to the workspace.
     *
     * @param resource Resource to add
     *
     * @return  True if added
     */
    public boolean addToWorkspace(Resource resource) {
        try {
            CursorManager.setBusyCursor();

            // If this is a local file, check if it exists
            if (resource.getLocation().getType().equalsIgnoreCase("LOCAL")) {
                ExtendedResourceName resourceName = new ExtendedResourceName(resource.getDataSetName());
                String name = resourceName.getResourceName();
                // If it is a file, check the existence
                final boolean isParentDir = name.indexOf('/') >= 0 || name.indexOf('\\') >= 0;
                final boolean isFileResource = isParentDir && name.indexOf("://") < 0;

                String physicalName = name;
                // Check the existence of the file
                if (isFileResource && !new File(physicalName).exists()) {
                    MessageDialog.showErrorDialog(null, "Dataset " + physicalName + "  is not accessible", "Error");
                    return false;
                } else if (isFileResource && new File(physicalName).length() == 0) {
                    MessageDialog.showErrorDialog(null, "Dataset " + physicalName + " is empty", "Error");
                    return false;
                }

                // Check if the filter supports the resource
                if (getResourceFilter() != null) {
                    if (!getResourceFilter().accepts(resource)) {
                        MessageDialog.showErrorDialog(null, "Dataset " + resource.getDataSetName() + " is not accepted", "Error");
                        return false;
                    }
                }
            }

            Resource.updateFilesystemProperties(resource);

            // A duplicate is not added again, but the call still returns true.
            if (!workspace.getResourceList().contains(resource)) {
                workspace.getResourceList().add(resource);
            }
            CursorManager.clearBusyCursor();

        } catch (RuntimeException e) {
            MessageDialog.showErrorDialog(null, "Error while adding dataset " + resource.getDataSetName(), "Error");
            Message.printError("Browser", e, "Error while adding resource");
            return false;
        } finally {
            // The busy cursor is cleared on every path, including the early returns above.
            CursorManager.clearBusyCursor();
        }
        return true;
    }

    /**
     * Removes a resource.
     *
     * @param resource Resource to remove
     *
     * @return  True if removed
     */
    public boolean removeFromWorkspace(Resource resource) {
        try {
            CursorManager.setBusyCursor();
            // Returns true whether or not the resource was in the list.
            workspace.getResourceList().remove(resource);
            CursorManager.clearBusyCursor();
            return true;
        } catch (RuntimeException e) {
            CursorManager.clearBusyCursor();
            Message.printError("Browser", e, "Error while removing resource");
            return false;
        }
    }

    @Override
    public void selectionMade(ResourceLocationTree tree, I_ResourceLocationNode node) {
        // In case the tree is rebuilding for some reason
        if ((node == null) || (node.getParent() == null)) {
            return;
        }

        // Update selected node
        selectedNode = node;

        // Display manual resource popup to add a manual resource
        if (DirectoryNode.isManualNode(node.getResourceLocation())) {
            // Add the resource to the workspace
            AddManualResource addDialog = AddManualResource.create(getParentWindow(), "Add a manual resource", null);
            addDialog.setVisible(true);
            if (!addDialog.cancelled()) {
                // Get the added resource
                Resource resource = addDialog.getResource();
                if (resource != null) {
                    // Add the resource into the workspace
                    addToWorkspace(resource);
                }
            }

            // Do NOT add this resource to the table
            return;
        }

        // Update columns
        ResourceList resourceList = node.getResourceList();
        // Columns are set before the resource list, and the row count is fired after both, so the
        // table is redrawn with matching columns.
        resourceTable.getResourceTableModel().setColumns(node.getTableColumns());
        resourceTable.getResourceTableModel().setResourceList(resourceList);
        resourceTable.getResourceTableModel().fireRowCountUpdate();
        resourceTable.setPopupMenu(node.getTableMenu());
    }

    @Override
    public void contextMenu(ResourceLocationTree tree, I_ResourceLocationNode node, int x, int y) {
        // In case the tree is rebuilding for some reason
        if ((node == null) || (node.getParent() == null)) {
            return;
        }

        // Update selected node
        selectedNode = node;

        // Ignore favorites and workspace
        if (node == workspace) {
            return;
        } else if (node == favorites) {
            return;
        }

        // Make sure this is a top level node
        I_ResourceLocationNode top = node;

        // Walks up until top is a direct child of the root. For example, for root > Local > dir >
        // subdir, a click on subdir gives top = Local.
        while (top.getParent().getParent() != null) {
            top = top.getParent();
        }

        // Display manual resource popup to add a manual resource
        if (DirectoryNode.isManualNode(node.getResourceLocation())) {
            return;
        }

        // Show the tree context menu
        JPopupMenu menu = node.getTreeMenu(top.equals(node));

        if (menu != null) {
            menu.show(tree, x, y);
        }
    }

    /**
     * set the selected Resource of the browser
     * @param re the Resource
     */
    public void setSelectedResource(Resource re){
        selectedResource = re;
    }

    /**
     * @return the current selected resource in table
     */
    public Resource getSelectedResource() {
        return resourceTable.getSelectedResource();
    }

    /**
     * Sets the selected resource location node.
     *
     * @param node Node to change
     */
    public void setSelectedResourceLocationNode(I_ResourceLocationNode node) {
        selectedNode = node;
    }

    /**
     * Returns the selected resource location node.
     *
     * @return  Selected resource location node
     */
    public I_ResourceLocationNode getSelectedResourceLocationNode() {
        return selectedNode;
    }

    /**
     * Enables or disables the resource filter.
     *
     * @param value ON/OFF
     */
    public void enableFilter(boolean value) {
        ResourceTableModel model = resourceTable.getResourceTableModel();
        // Passing null switches filtering off. The filter itself is kept for re-enabling.
        model.setFilter(value ? resourceFilter : null);
        model.fireRowCountUpdate();
    }

    /**
     * Reloads the tree nodes.
     */
    public void reloadTree() {
        // The selected node is reloaded before the whole tree.
        locationTree.reloadSelectedNode();
        locationTree.reload();
    }

    /**
     * Reloads the table.
     */
    public void reloadTable() {
        // Does nothing until a node has been selected. Only the resource list is replaced here,
        // not the columns.
        if (selectedNode == null) {
            return;
        }

        // Update columns
        ResourceList resourceList = selectedNode.getResourceList();
        resourceTable.getResourceTableModel().setResourceList(resourceList);

        // If this is the recently-used list, it must be refreshed (asynchronously),
        // otherwise, just refresh synchronously
        if (selectedNode instanceof RecentlyUsed) {
            // The recently-used list is refreshed asynchronously. Any other list refreshes
            // synchronously on the calling thread.
            ResourceListRefresh.refreshAsync(resourceList);
        } else {
            resourceList.refresh();
        }
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void actionPerformed(ToolAction action) {
        if (action == refreshAction) {
            // Refresh both table and tree
            reloadTable();
            reloadTree();
        }
    }
    /**
     * Field initializers run before the constructor body, so this action exists by the time the
     * constructor runs. This browser is passed in as the action's listener.
     */
    private ToolAction refreshAction = ToolActionFactory.create("", "resourcebrowser.action.refresh", "Refresh", "Refresh", this);

    /**
     * All topics for the resource browser.
     */
    private List<I_ResourceLocationNode> topics;
}
