package com.torvibex.app.torvibex.sidebar;

import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.app.torvibex.tool.buffer.CreateBufferSidePanel;
import com.torvibex.app.torvibex.tool.centerline.CreateCenterlineSidePanel;
import com.torvibex.app.torvibex.tool.clustering.ClusteringSidePanel;
import com.torvibex.app.torvibex.tool.convert_2d_to_3d.Convert2dTo3dSidePanel;
import com.torvibex.app.torvibex.tool.create_areas_around_line.CreateAreasAroundLineSidePanel;
import com.torvibex.app.torvibex.tool.dataset.MergeDataSetsSidePanel;
import com.torvibex.app.torvibex.tool.dataset.SplitDataSetsSidePanel;
import com.torvibex.app.torvibex.tool.dem.DEMSidePanel;
import com.torvibex.app.torvibex.tool.density.KernelDensitySidePanel;
import com.torvibex.app.torvibex.tool.grid.GridDataSetSidePanel;
import com.torvibex.app.torvibex.tool.insights.ContextInsightsSidePanel;
import com.torvibex.app.torvibex.tool.join.SpatialJoinSidePanel;
import com.torvibex.app.torvibex.tool.segments.CreateSegmentsSidePanel;
import com.torvibex.app.torvibex.tool.strip_attributes.StripAttributesSidePanel;
import com.torvibex.app.torvibex.tool.tile_map.CreateTileMapSidePanel;
import com.torvibex.app.torvibex.tool.tin.TINSidePanel;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * The list with the other tools.
 */
public class ToolsOther implements ActionListener {
    /**
     * The TorviBex application.
     */
    private TorviBexApplication application;

    /**
     * The context of this panel.
     */
    private ToolsOtherContext context;

    /**
     * The list of component holders.
     */
    private ArrayList<ItemHolder> items;

    /**
     * The main panel.
     */
    private JPanel panel;

    /**
     * The main scrollpane.
     */
    private JScrollPane scrollPane;

    /**
     * The view of the tool panel in the scroll pane.
     */
    private ToolsSideBar2D.ToolsView view;

    /**
     * Current title.
     */
    private String title;

    /**
     * The dictinary with all the panels.
     */
    private Map<ToolAction, JPanel> panelsByAction;

    /**
     * The file convert panel.
     */
    private BrowseManagePanel convertPanel;

    /**
     * The file optimize panel.
     */
    private BrowseManagePanel optimizePanel;

    /**
     * The file georeference panel.
     */
    private BrowseManagePanel georeferencePanel;

    /**
     * The context insights panel. 
     */
    private ContextInsightsSidePanel contextInsightsPanel;

    /**
     * The panel to manage strip attribute jobs. 
     */
    private StripAttributesSidePanel stripAttributesPanel;

    /**
     * The Convert component.
     */
    private ItemHolder convertItem;

    /**
     * The Optimize component.
     */
    private ItemHolder optimizeItem;

    /**
     * Whether the application runs in import/upload mode.
     */
    private boolean importUpload;

    /**
     * Creates the other tools panel.
     *
     * @param application The TorviBex application.
     * @param context     The context.
     */
    public ToolsOther(TorviBexApplication application, ToolsOtherContext context) {
        this.application = application;
        this.context = context;
        // In import/upload mode only the optimize panel is built. items, convertItem, convertPanel
        // and the other panels stay null, and the methods below check for that.
        this.importUpload = application.getMainModule().isImportUpload();

        this.panel = OrbitComponents.createPanel(new BorderLayout());
        // Only vertical scrolling is offered, and the view keeps the tool panels at the sidebar width.
        this.view = new ToolsSideBar2D.ToolsView();
        this.scrollPane = OrbitComponents.createScrollPane(this.view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.panel.add(this.scrollPane, BorderLayout.CENTER);

        if (!this.importUpload) {
            // Make all the UI components.
            ActionCenter actions = application.getMainModule().getActionCenter();
            // Convert, optimize and georeference come first in a fixed order. Every other tool
            // goes into extraItems and is sorted by title below.
            this.items = new ArrayList<>();

            List<ItemHolder> extraItems = new ArrayList<>();
            // The two branches differ in which tools are offered. The orbit client gets a short
            // list; the other branch also adds density, DEM, TIN, tile map, insights, clustering,
            // grid and line tools.
            if (application.isOrbitClient()) {
                // Convert panel.
                this.convertPanel = new BrowseManagePanel(application, "CONVERT");
                this.convertItem = createItemHolder(actions.getShowConvert(), this.convertPanel.getPanel());
                this.items.add(this.convertItem);

                // Optimize panel.
                this.optimizePanel = new BrowseManagePanel(application, "OPTIMIZE");
                this.optimizeItem = createItemHolder(actions.getShowOptimize(), this.optimizePanel.getPanel());
                this.items.add(this.optimizeItem);

                // Georeference panel.
                this.georeferencePanel = new BrowseManagePanel(application, "GEOREFERENCE");
                this.items.add(createItemHolder(actions.getShowGeoreference(), this.georeferencePanel.getPanel()));

                // Merge data sets.
                MergeDataSetsSidePanel mergeDataSetsSidePanel = new MergeDataSetsSidePanel();
                extraItems.add(createItemHolder(actions.getShowMergeDataSets(), mergeDataSetsSidePanel.getPanel()));

                // Split data sets.
                SplitDataSetsSidePanel splitDataSetsSidePanel = new SplitDataSetsSidePanel(application.getDesktop());
                extraItems.add(createItemHolder(actions.getShowSplitDataSets(), splitDataSetsSidePanel.getPanel()));

                // Spatial join panel.
                SpatialJoinSidePanel spatialJoinSidePanel = new SpatialJoinSidePanel();
                extraItems.add(createItemHolder(actions.getShowSpatialJoin(), spatialJoinSidePanel.getPanel()));

                // create buffer panel.
                CreateBufferSidePanel createBufferSidePanel = new CreateBufferSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowCreateBuffer(), createBufferSidePanel.getPanel()));

                // make legend display image.
                extraItems.add(createItemHolder(actions.getShowMakeLegendDisplayImage(), null));
            } else {
                // Create segments is listed only when this setting parses as true. A missing
                // setting defaults to false.
                boolean active1 = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
                Numbers.getBoolean(Settings.get(Settings.DEBUG_KAREN, "false"), false);

                // Convert panel.
                this.convertPanel = new BrowseManagePanel(application, "CONVERT");
                this.convertItem = createItemHolder(actions.getShowConvert(), this.convertPanel.getPanel());
                this.items.add(this.convertItem);

                // Optimize panel.
                this.optimizePanel = new BrowseManagePanel(application, "OPTIMIZE");
                this.optimizeItem = createItemHolder(actions.getShowOptimize(), this.optimizePanel.getPanel());
                this.items.add(this.optimizeItem);

                // Georeference panel.
                this.georeferencePanel = new BrowseManagePanel(application, "GEOREFERENCE");
                this.items.add(createItemHolder(actions.getShowGeoreference(), this.georeferencePanel.getPanel()));

                // Merge data sets.
                MergeDataSetsSidePanel mergeDataSetsSidePanel = new MergeDataSetsSidePanel();
                extraItems.add(createItemHolder(actions.getShowMergeDataSets(), mergeDataSetsSidePanel.getPanel()));

                // Split data sets.
                SplitDataSetsSidePanel splitDataSetsSidePanel = new SplitDataSetsSidePanel(application.getDesktop());
                extraItems.add(createItemHolder(actions.getShowSplitDataSets(), splitDataSetsSidePanel.getPanel()));

                // Spatial join panel.
                SpatialJoinSidePanel spatialJoinSidePanel = new SpatialJoinSidePanel();
                extraItems.add(createItemHolder(actions.getShowSpatialJoin(), spatialJoinSidePanel.getPanel()));

                // Kernel denisity panel.
                KernelDensitySidePanel kernelDensitySidePanel = new KernelDensitySidePanel(application.getDesktop());
                extraItems.add(createItemHolder(actions.getShowKernelDensity(), kernelDensitySidePanel.getPanel()));

                // Create DEM panel.
                DEMSidePanel demSidePanel = new DEMSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowCreateDEM(), demSidePanel.getPanel()));

                // Create TIN panel.
                TINSidePanel tinSidePanel = new TINSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowCreateTIN(), tinSidePanel.getPanel()));

                // Create segments panel.
                CreateSegmentsSidePanel createSegmentsSidePanel = new CreateSegmentsSidePanel(application.getDesktop());
                // The panel is built either way, but the entry only exists when the setting is on.
                // Without the entry, setItem for this action does nothing.
                if (active1) {
                    extraItems.add(createItemHolder(actions.getShowCreateSegments(), createSegmentsSidePanel.getPanel()));
                }

                // Create tile map sidepanel.
                CreateTileMapSidePanel createTileMapSidePanel = new CreateTileMapSidePanel(application.getDesktop());
                extraItems.add(createItemHolder(actions.getShowCreateTileMap(), createTileMapSidePanel.getPanel()));

                // Create context scene sidepanel.
                this.contextInsightsPanel = new ContextInsightsSidePanel(application.getDesktop());
                extraItems.add(createItemHolder(actions.getShowContextScene(), this.contextInsightsPanel.getPanel()));

                // Convert 2D to 3D.
                Convert2dTo3dSidePanel convert2dTo3dSidePanel = new Convert2dTo3dSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowConvert2dTo3d(), convert2dTo3dSidePanel.getPanel()));

                // Cluster objects.
                ClusteringSidePanel clusteringSidePanel = new ClusteringSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowClusterObjects(), clusteringSidePanel.getPanel()));

                // Strip source attributes.
                this.stripAttributesPanel = new StripAttributesSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowStripAttributes(), this.stripAttributesPanel.getPanel()));

                // Grid data sets.
                GridDataSetSidePanel gridDataSetSidePanel = new GridDataSetSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowGridDataSets(), gridDataSetSidePanel.getPanel()));

                // Create center line panel.
                CreateCenterlineSidePanel createCenterlineSidePanel = new CreateCenterlineSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowCreateCenterline(), createCenterlineSidePanel.getPanel()));

                // Create areas around line panel.
                CreateAreasAroundLineSidePanel createAreasAroundLineSidePanel = new CreateAreasAroundLineSidePanel
                        (application);
                extraItems.add(createItemHolder(actions.getShowCreateAreasAroundLine(), createAreasAroundLineSidePanel
                        .getPanel()));

                // create buffer panel.
                CreateBufferSidePanel createBufferSidePanel = new CreateBufferSidePanel(application);
                extraItems.add(createItemHolder(actions.getShowCreateBuffer(), createBufferSidePanel.getPanel()));

                // make legend display image.
                extraItems.add(createItemHolder(actions.getShowMakeLegendDisplayImage(), null));
            }

            // Sort the items
            Collections.sort(extraItems, new Comparator<ItemHolder>() {
                @Override
                public int compare(ItemHolder o1, ItemHolder o2) {
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });
            // Appended after the fixed items, so the three file tools always stay at the top of
            // the menu.
            for (int i  = 0; i < extraItems.size(); i++) {
                this.items.add(extraItems.get(i));
            }
        } else {
            // Only optimize.
            this.optimizePanel = new BrowseManagePanel(application, "OPTIMIZE");
            // The optimize panel is shown at once and never replaced. showAction is only reached
            // through items, and items stays null in this mode.
            this.view.add(this.optimizePanel.getPanel(), BorderLayout.CENTER);
            // getTitle returns this for the sidebar header. The simplified application adds a
            // translated suffix to it.
            this.title = application.getMainModule().getActionCenter().getShowOptimize().getLabel();
            if (Start.isSimplifiedApplication()) {
                this.title += " " + Settings.getLanguage("torvibex.tool.optimize.reference", "Reference");
            }
        }
    }

    /**
     * Creates a new ItemHolder.
     *
     * @param action The action.
     * @param panel  The panel.
     * @return The Item holder..
     */
    private ItemHolder createItemHolder(ToolAction action, JPanel panel) {
        // The label doubles as the item title and as the menu command that actionPerformed
        // matches. With two equal labels, the first listed item wins.
        String key = action.getLabel();
        ItemHolder item = new ItemHolder(action, key);
        // A null panel is stored too, and showAction treats it as "run the action".
        registerPanel(action, panel);
        return item;
    }

    /**
     * Returns the main panel.
     *
     * @return The main panel.
     */
    public JComponent getComponent(boolean tools) {
        // With tools = true the view is limited to convert or optimize: any other current tool, or
        // none yet, falls back to convert. With false the current view is kept. In import mode
        // nothing is switched.
        if (!this.importUpload) {
            if (tools) {
                ItemHolder found = null;
                // title is null before any tool was shown, which also leads to the convert
                // fallback.
                if (this.items != null && this.title != null) {
                    for (int i = 0; i < this.items.size(); i++) {
                        ItemHolder item = this.items.get(i);
                        Object o = item.getObject();
                        if (o != null && item.getTitle().equals(this.title)) {
                            found = item;
                            break;
                        }
                    }
                }
                if (found == null) {
                    // convertItem is set in both non-import branches, so it is never null here.
                    this.setItem((ToolAction) this.convertItem.getObject());
                } else {
                    boolean found1 = found == this.convertItem || found == this.optimizeItem;
                    if (!found1) {
                        this.setItem((ToolAction) this.convertItem.getObject());
                    }
                }
            }
        }
        return this.panel;
    }

    /**
     * Returns the title of the current item.
     *
     * @return The title of the item.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Set the popupmenu that displays all the items.
     *
     * @param popupMenu The popup menu.
     */
    public void setPopupMenu(JPopupMenu popupMenu, boolean addOnlyImportTools) {
        // In import mode a single optimize entry is added. Its command matches no item because
        // items is null, so selecting it only brings the tools tab forward.
        if (this.importUpload) {
            // Only optimize.
            ActionCenter actions = this.application.getMainModule().getActionCenter();
            String key = actions.getShowOptimize().getLabel();
            JMenuItem item = OrbitComponents.createMenuItem(key);
            item.setActionCommand(key);
            item.addActionListener(this);
            popupMenu.add(item);
        } else {
            // Add all the items.
            if (this.items != null) {
                for (int i = 0; i < this.items.size(); i++) {
                    ItemHolder item = this.items.get(i);
                    Object o = item.getObject();
                    // With addOnlyImportTools only convert and optimize are offered. Items without
                    // an action are never listed.
                    boolean add = !addOnlyImportTools;
                    if (!add) {
                        add = item == this.convertItem || item == this.optimizeItem;
                    }
                    if (add && o != null) {
                        // The title is both the text and the command, so actionPerformed and
                        // setFontPopupMenu can match on it.
                        JMenuItem menuItem = OrbitComponents.createMenuItem(item.getTitle());
                        menuItem.setActionCommand(item.getTitle());
                        menuItem.addActionListener(this);
                        popupMenu.add(menuItem);
                    }
                }
            }
        }
    }

    /**
     * Shows the element with the given key.
     *
     * @param action The action.
     */
    public void setItem(ToolAction action) {
        // The action is matched by reference, not by label. An action that is not in the list (not
        // built in this branch, or hidden by the setting) is ignored without notice.
        if (this.items != null && action != null) {
            for (int i = 0; i < this.items.size(); i++) {
                ItemHolder item = this.items.get(i);
                Object o = item.getObject();
                if (o != null) {
                    ToolAction action1 = (ToolAction) o;
                    if (action1 == action) {
                        Message.print("ToolsOther", "Show item '" + item.getTitle() + "' in Tools");
                        showAction(action1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Register the panel for the given action.
     *
     * @param action The action.
     * @param panel  The panel.
     */
    private void registerPanel(ToolAction action, JPanel panel) {
        // Created by the first registration.
        if (this.panelsByAction == null) {
            this.panelsByAction = new HashMap<>();
        }
        this.panelsByAction.put(action, panel);
    }

    /**
     * A action of a tool is activated.
     *
     * @param action The action.
     */
    private void showAction(ToolAction action) {
        // The view and title are cleared first, so a null action or an empty map leaves an
        // empty view and a null title. The next panel is shown from its top.
        this.view.removeAll();
        this.scrollPane.getViewport().setViewPosition(new Point());
        this.title = null;
        if (this.panelsByAction != null && action != null) {
            JPanel panel = this.panelsByAction.get(action);
            if (panel != null) {
                this.view.add(panel, BorderLayout.CENTER);
            } else {
                // Just navigate to it.
                action.doAction();
            }
            // The label equals the item title, so getComponent and setFontPopupMenu can find the
            // current tool again.
            this.title = action.getLabel();

            this.scrollPane.revalidate();
            this.scrollPane.repaint();

            // Georeference tabs are refreshed on every switch, also when another tool is shown.
            if (this.georeferencePanel != null) {
                this.georeferencePanel.refreshTabPanel();
            }
        } else {
            this.scrollPane.revalidate();
            this.scrollPane.repaint();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only JMenuItem sources are handled, and the command is the item title set in
        // setPopupMenu. After the lookup the tools tab is always made visible and navigated to,
        // even when no title matched.
        Object o = e.getSource();
        if (o instanceof JMenuItem) {
            JMenuItem item = (JMenuItem) o;
            String command = item.getActionCommand();
            if (command == null) {
                return;
            }

            // Check which panel it is.
            String key = command;
            if (this.items != null) {
                for (int i = 0; i < this.items.size(); i++) {
                    ItemHolder item1 = this.items.get(i);
                    Object o1 = item1.getObject();
                    if (o1 != null) {
                        String key1 = item1.getTitle();
                        if (key1.equals(key)) {
                            Message.print("ToolsOther", "Show item '" + item1.getTitle() + "' in Tools");
                            showAction((ToolAction) o1);
                            // The first matching title wins.
                            break;
                        }
                    }
                }
            }

            // Make the Tools tab in the sidebar visible.
            this.application.getWorkspace().setElementVisible("torvibex_tools");

            // Navigate to the Tools sidebar.
            this.context.navigateToTools();
        }
    }

    /**
     * Update the popup menu.
     *
     * @param popupMenu The popup menu.
     * @param selected  Currently selected sidebar item.
     * @param title     The current title.
     * @param tools     The tools sidebar constant.
     */
    public static void setFontPopupMenu(JPopupMenu popupMenu, int selected, String title, int tools) {
        // Commands are either type numbers from ToolsSideBar2D ("0", "1", ...) or tool titles.
        // With selected = 2, the entry with command "2" turns bold. With selected equal to tools
        // (7 from ToolsSideBar2D), the entry whose title equals the current tool title turns bold.
        // All others are set back to plain, because fonts persist between calls.
        for (int i = 0; i < popupMenu.getComponentCount(); i++) {
            Component component = popupMenu.getComponent(i);
            // Separators are not JMenuItems and are skipped.
            if (component instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) component;
                String item = menuItem.getActionCommand();
                if (item.equals("" + selected)) {
                    menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
                } else if (selected == tools && item.equals(title)) {
                    menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
                } else {
                    menuItem.setFont(menuItem.getFont().deriveFont(Font.PLAIN));
                }
            }
        }
    }

    /**
     * Set the selected data set in the convert panel.
     *
     * @param dataSet        The new data set.
     * @param dataSetArea    The new data set area.
     * @param sourceFileName The new source file name.
     */
    public void setConvertPointCloudDataSet(I_DataSet dataSet, SpatialBox dataSetArea, String sourceFileName) {
        // convertPanel is null in import mode, so this does nothing there.
        if (this.convertPanel != null) {
            this.convertPanel.setConvertPointCloudDataSet(dataSet, dataSetArea, sourceFileName);
        }
    }

    /**
     * Set the selected source source file in the optimize panel.
     *
     * @param sourceFileName The new source file name.
     */
    public void setOptimizePointCloudSourceFile(String sourceFileName) {
        // optimizePanel is built in every mode.
        if (this.optimizePanel != null) {
            this.optimizePanel.setOptimizePointCloudSourceFile(sourceFileName);
        }
    }

    /**
     * Open the point cloud panel.
     */
    public void navigateToGeoreferencePointCloudTab() {
        // georeferencePanel is null in import mode, so this does nothing there.
        if (this.georeferencePanel != null) {
            this.georeferencePanel.navigateToPointCloudTab();
        }
    }

    /**
     * Set the selected data set in the convert panel.
     *
     * @param dataSet The new data set.
     */
    public void setConvertImageDataSet(I_DataSet dataSet) {
        if (this.convertPanel != null) {
            this.convertPanel.setConvertImageDataSet(dataSet);
        }
    }

    /**
     * Set the selected source source file in the optimize panel.
     *
     * @param sourceFileName The new source file name.
     */
    public void setOptimizeImageSourceFile(String sourceFileName) {
        if (this.optimizePanel != null) {
            this.optimizePanel.setOptimizeImageSourceFile(sourceFileName);
        }
    }

    /**
     * Set the selected data set in the convert panel.
     *
     * @param dataSet The new data set.
     */
    public void setConvertVectorDataDataSet(I_DataSet dataSet) {
        if (this.convertPanel != null) {
            this.convertPanel.setConvertVectorDataDataSet(dataSet);
        }
    }

    /**
     * Set the selected source source file in the optimize panel.
     *
     * @param sourceFileName The new source file name.
     */
    public void setOptimizeVectorSourceFile(String sourceFileName) {
        if (this.optimizePanel != null) {
            this.optimizePanel.setOptimizeVectorSourceFile(sourceFileName);
        }
    }

    /**
     * Set the selected source source file in the convert panel.
     *
     * @param sourceFileName The new source file name.
     */
    public void setConvertVectorSourceFile(String sourceFileName) {
        if (this.convertPanel != null) {
            this.convertPanel.setConvertVectorSourceFile(sourceFileName);
        }
    }

    /**
     * Set the selected source source file in the optimize panel.
     *
     * @param sourceFileName The new source file name.
     */
    public void setOptimizeMeshSourceFile(String sourceFileName) {
        if (this.optimizePanel != null) {
            this.optimizePanel.setOptimizeMeshSourceFile(sourceFileName);
        }
    }

    /**
     * Set the source source file in the strip attrins panel navigation.
     *
     * @param sourceFileName The new source file name.
     */
    public void setStripAttributes(String sourceFileName) {
        // stripAttributesPanel exists only in the non-client, non-import branch; elsewhere this
        // does nothing.
        if (this.stripAttributesPanel != null) {
            this.stripAttributesPanel.setNewSourceMappingRun(sourceFileName);
        }
    }

    /**
     * Set the context scene source file in the context insights panel navigation.
     *
     * @param sourceFileName The source file name.
     */
    public void setContextSceneFileAsImport(String sourceFileName) {
        // contextInsightsPanel exists only in the non-client, non-import branch; elsewhere this
        // does nothing.
        if (this.contextInsightsPanel != null) {
            this.contextInsightsPanel.setContextSceneFileAsImport(sourceFileName);
        }
    }
}
