/*
 * Connects the catalog side panel to the desktop's map views, the panorama viewers and up to two
 * delivery extensions, and passes catalog edits on to CatalogExtension. The constructor builds the
 * detail panel and the catalog plugin panel, and adds the plugin panel to the workspace tab area.
 * It does not register any listeners; addListeners must be called separately for panorama and
 * delivery events to arrive. View-dependent calls pick the GL viewer first, then the 3D viewer,
 * and fall back to the 2D viewport. Mapping and resource changes first go to CatalogExtension, and
 * then the matching CatalogTab refreshes its table once for the whole batch.
 */
package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.CatalogExtension;
import com.torvibex.app.ext.catalog2.CatalogExtern;
import com.torvibex.app.ext.catalog2.CatalogTypes;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupData;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.model.CatalogTypeViewer;
import com.torvibex.app.ext.catalog2.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.app.ext.delivery.DeliveryExtension;
import com.torvibex.app.ext.delivery.publics.IChangeDataTypeListener;
import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.publics.IChangeDataTypeListener2;
import com.torvibex.app.ext.panorama.publics.ICatalogMappingListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Implements the delivery, delivery2, catalog-mapping and project listener interfaces, so one
 * instance receives callbacks from both delivery extensions and from every panorama viewer it is
 * registered with. Most queries are passed through to the extension, the desktop, the preferences
 * panel or the plugin panel rather than answered from its own state.
 */
public final class ControlCenter implements IChangeDataTypeListener, IChangeDataTypeListener2, ICatalogMappingListener, IProjectListener {
    /**
     * Read once when the class loads, with "Catalog" as the fallback text; the constructor may
     * swap it for the simplified-application title.
     */
    private static final String catalogTabTitle = Settings.getLanguage("catalog.tab.catalog", "Catalog");
    
    /**
     * Compared with MapOverlayObject.getTableType() using equals, so these exact strings decide
     * which delivery branch an overlay object takes in addToDelivery and removeToDelivery.
     */
    public static final String TABLE_TYPE_RUN = "table_type_run";
    public static final String TABLE_TYPE_RUN_GROUP = "table_type_run_group";
    public static final String TABLE_TYPE_RESOURCE = "table_type_resource";
    
    public static final String TYPE_AERIAL = "type_aerial";
    public static final String TYPE_INDOOR = "type_indoor";
    public static final String TYPE_MOBILE = "type_mobile";
    public static final String TYPE_OBLIQUE = "type_oblique";
    public static final String TYPE_TERRESTRIAL = "type_terrestrial";
    public static final String TYPE_ALL = "type_all";
    public static final String TYPE_VECTOR = "type_vector";
    public static final String TYPE_POINTCLOUD = "type_pointcloud";
    public static final String TYPE_MESH = "type_mesh";
    public static final String TYPE_IMAGE_RASTER = "type_image_raster";
    
    public static final double FACTOR_LINE_WIDTH_TRAJECTORY = 6.0;
    
    public static final String NOT_AVAILABLE = " - ";
    
    
    /**
     * Last-resort colour in getColor, used whenever the selected coloring rule or the
     * active-object colour produces null.
     */
    public static final Color DEFAULT_COLOR = Color.MAGENTA;
    public static final double TRANSPARENCY_OBJECTS = 0.5;
    public static final double TRANSPARENCY_LABELS = 0.8;
    public static final double TRANSPARENCY_RECTANGLES = 1.0;
    
    
    /**
     * The owning extension, set once in the constructor; the viewers, workspace, desktop, delivery
     * extensions and preferences panel are all reached through it.
     */
    private CatalogExtension catalogExtension;
    
    /**
     * Vertical container that holds only the detail panel; getComponent returns it, and its
     * showing state is what isExtensionVisibleInSideBar reports.
     */
    private JPanel panel;
    
    
    /**
     * Content of the catalog tab; it owns the per-type CatalogTabs, so every tab lookup and the
     * selected resource type are read from it.
     */
    private CatalogPluginPanel catalogPluginPanel;
    private DetailPanel detailPanel;
    /**
     * The tab area and the wrapping PluginPanel are both kept, so showCatalogTab and
     * isCatalogTabVisible address the same panel the constructor added.
     */
    private TabArea tabArea;
    private PluginPanel pluginPanel;
    

    /**
     * Plain state for other catalog classes: these three strings are stored and returned by their
     * accessors, are never read by this class itself, and stay null until a setter runs.
     */
    private String tableType;
    private String typeMapping;
    private String typeReference;

    
    /**
     * Both child panels receive this instance before the tab exists, and the plugin panel must be
     * created before PluginPanel wraps its component. Any exception from the panels or the
     * workspace propagates, so no tab is added if construction fails.
     */
    public ControlCenter(CatalogExtension catalogExtension) throws Exception {
        this.catalogExtension = catalogExtension;
        
        this.detailPanel = new DetailPanel(this);
        
        this.catalogPluginPanel = new CatalogPluginPanel(this);
        
        this.tabArea = this.catalogExtension.getWorkspace().getTabArea();
        
        String catalogTabTitleToShow = catalogTabTitle;
        // Simplified applications use a separate language key and fallback text, so the tab gets a
        // different label there.
        if (Start.isSimplifiedApplication()) {
            catalogTabTitleToShow = Settings.getLanguage("catalog.tab.catalog.contextShare", "Resources Catalog");
        }
        // setLabel returns the panel it was called on, so the labelled PluginPanel is stored and
        // then added to the tab area.
        this.pluginPanel = new PluginPanel(this.catalogExtension, this.catalogPluginPanel.getComponent()).setLabel(catalogTabTitleToShow);
        this.tabArea.addPanel(this.pluginPanel);
        
        this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        // Only the detail panel goes into this container; the plugin panel is shown in the tab
        // area instead.
        this.panel.add(this.detailPanel.getComponent(), VerticalLayout.place(0, true, true));
    }
    

    
    /****
     * 
     *  Methods
     * 
     ****/
    
    public final void addListeners() {
        // Registers this instance for catalog and project events with the panorama viewer of each
        // catalog type viewer, skipping types that have no viewer, and then with whichever
        // delivery extensions exist. The code here does not check whether a listener is already
        // registered.
        CatalogExtension catalogExtension = this.getCatalogExtension();
        
        CatalogTypeViewer[] catalogTypeViewers = catalogExtension.getCatalogTypeViewers();
        for (int i = 0; i < catalogTypeViewers.length; i++) {
            CatalogTypeViewer catalogTypeViewer = catalogTypeViewers[i];
            IPanoramaViewer panoramaViewer = catalogTypeViewer.getPanoramaViewer();
            if (panoramaViewer != null) {
                panoramaViewer.addCatalogListener(this);
                panoramaViewer.addProjectListener(this);
            }
        }
        
        this.addChangeDataTypeListener();
    }
    
    public final CatalogExtension getCatalogExtension() {
        return this.catalogExtension;
    }
    
    public final CatalogExtern getCatalogExtern() {
        return this.getCatalogExtension().getCatalogExtern();
    }
    
    /**
     * deriveFont(float) changes only the size, so the label keeps the default family and style
     * from OrbitComponents but is drawn at 11 points; createTextArea below does the same for text
     * areas.
     */
    public static JLabel createLabel(String text) {
        JLabel label = OrbitComponents.createLabel(text);
        Font font = label.getFont();
        Font newFont = font.deriveFont(11f);
        label.setFont(newFont);
        return label;
    }
    
    public static JTextArea createTextArea() {
        JTextArea textArea = OrbitComponents.createTextArea();
        Font font = textArea.getFont();
        Font newFont = font.deriveFont(11f);
        textArea.setFont(newFont);
        return textArea;
    }
    
    public final UIFDesktop getDesktop() {
        return this.getCatalogExtension().getDesktop();
    }
    
    public final boolean isImportUpload() {
        // Reads the current mode from the desktop on each call; nothing is cached here.
        boolean isImportUpload = this.getDesktop().isImportUpload();
        return isImportUpload;
    }
    
    public final boolean isSimplifiedImportUpload() {
        // True only when the desktop is in import-upload mode and the application runs in
        // simplified mode; if either is false the result is false.
        if (this.isImportUpload() && Start.isSimplifiedApplication()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public final I_ViewportComponent getViewportComponent2D() {
        return this.getDesktop().getViewportComponent();
    }
    
    public final ViewerComponent getViewerComponent3D() {
        return this.getDesktop().getViewerComponent3D();
    }
    
    public final ViewerComponent getViewerComponentGL() {
        return this.getDesktop().getViewerComponentGL();
    }
    
    /**
     * Uses the same view precedence as the methods below: if isViewGL is true, the GL viewer is
     * used even when isView3D is also true; only when neither flag is set does the 2D viewport
     * supply the CRS.
     */
    public final String getViewCRS() {
        String crs = null;
        
        UIFDesktop desktop = this.getDesktop();
        if (desktop.isViewGL()) {
            ViewerComponent viewerComponentGL = this.getViewerComponentGL();
            crs = viewerComponentGL.getViewDefinition().getCRS();
        }
        else if (desktop.isView3D()) {
            ViewerComponent viewerComponent3D = this.getViewerComponent3D();
            crs = viewerComponent3D.getViewDefinition().getCRS();
        }
        else {
            I_ViewportComponent viewportComponent2D = this.getViewportComponent2D();
            crs = viewportComponent2D.getViewDefinition().getCRS();
        }
        
        return crs;
    }
    
    /**
     * Returns the Swing component of the active view, chosen by the same GL, 3D, 2D order.
     */
    public final Component getViewComponent() {
        Component view = null;
        UIFDesktop desktop = this.getDesktop();
        if (desktop.isViewGL()) {
            ViewerComponent viewerComponentGL = this.getViewerComponentGL();
            view = viewerComponentGL.getComponent();
        }
        else if (desktop.isView3D()) {
            ViewerComponent viewerComponent3D = this.getViewerComponent3D();
            view = viewerComponent3D.getComponent();
        }
        else {
            I_ViewportComponent viewportComponent2D = this.getViewportComponent2D();
            view = viewportComponent2D.getComponent();
        }
        return view;
    }
    
    
    /**
     * The GL and 3D viewers share one ZoomBoundsAction call, while the 2D viewport needs the
     * separate map-2D variant because it is an I_ViewportComponent rather than a ViewerComponent.
     */
    public final void setMapcanvasWithBounds(CRSSpatialBounds bounds) {
        UIFDesktop desktop = this.getDesktop();
        if (desktop.isViewGL()) {
            ViewerComponent viewerComponentGL = this.getViewerComponentGL();
            ZoomBoundsAction.doTopWithBounds(viewerComponentGL, bounds);
        }
        else if (desktop.isView3D()) {
            ViewerComponent viewerComponent3D = this.getViewerComponent3D();
            ZoomBoundsAction.doTopWithBounds(viewerComponent3D, bounds);
        }
        else {
            I_ViewportComponent viewportComponent2D = this.getViewportComponent2D();
            ZoomBoundsAction.doTopWithBoundsMap2D(viewportComponent2D, bounds);
        }
    }
    
    /**
     * Renders only the active view; the other two viewers are not redrawn.
     */
    public final void repaintMapcanvas() {
        UIFDesktop desktop = this.getDesktop();
        if (desktop.isViewGL()) {
            ViewerComponent viewerComponentGL = this.getViewerComponentGL();
            viewerComponentGL.render();
        }
        else if (desktop.isView3D()) {
            ViewerComponent viewerComponent3D = this.getViewerComponent3D();
            viewerComponent3D.render();
        }
        else {
            I_ViewportComponent viewportComponent2D = this.getViewportComponent2D();
            viewportComponent2D.render();
        }
    }
    
    /**
     * Each view type has its own function manager on the desktop, so keyboard state and functions
     * must be read from the one that matches the active view.
     */
    public final ViewportFunctionManager getViewportFunctionManager() {
        UIFDesktop desktop = this.getDesktop();
        if (desktop.isViewGL()) {
            ViewportFunctionManager viewportFunctionManagerGL = desktop.getViewportFunctionManagerGL();
            return viewportFunctionManagerGL;
        }
        else if (desktop.isView3D()) {
            ViewportFunctionManager viewportFunctionManager3D = desktop.getViewportFunctionManager3D();
            return viewportFunctionManager3D;
        }
        else {
            ViewportFunctionManager viewportFunctionManager2D = desktop.getViewportFunctionManager2D();
            return viewportFunctionManager2D;
        }
    }
    
    public final SelectionManager getSelectionManager() {
        SelectionManager selectionManager = this.getDesktop().getSelectionManager();
        return selectionManager;
    }
    
    public final StandardFunctionGroup getStandardFunctionGroup() {
        StandardFunctionGroup standardFunctionGroup = this.getDesktop().getStandardFunctionGroup();
        return standardFunctionGroup;
    }
    
    /**
     * The Ctrl state comes from the keyboard manager of the active view's function manager, so it
     * reflects key presses in that view only.
     */
    public final boolean getCtrlStatus() {
        ViewportFunctionManager vfm = this.getViewportFunctionManager();
        boolean ctrlStatus = vfm.getKeyboardManager().getCtrlStatus();
        return ctrlStatus;
    }
    
    /**
     * Delegates to the desktop selection manager; the two colour getters below read their colours
     * from this list.
     */
    public final ObjectList getSelectedObjects() {
        SelectionManager sm = this.getSelectionManager();
        ObjectList selectedObjects = sm.getSelectedObjects();
        return selectedObjects;
    }
    
    public final Color getActiveObjectColor() {
        // getColor uses this colour for every active object, whatever coloring option is selected.
        ObjectList selectedObjects = this.getSelectedObjects();
        Color color = selectedObjects.getActiveObjectColor();
        return color;
    }
    
    public final Color getObjectColor() {
        ObjectList selectedObjects = this.getSelectedObjects();
        Color color = selectedObjects.getObjectColor();
        return color;
    }
    
    public final JComponent getComponent() {
        return this.panel;
    }
    
    public final CatalogPreferencesPanel getPreferencesPanel() {
        // The preferences panel belongs to the extension; every coloring and visibility flag below
        // reads it again on each call, so the results follow the current state of its controls.
        CatalogPreferencesPanel preferencesPanel = this.catalogExtension.getPreferencesPanel();
        return preferencesPanel;
    }
    
    public final String getSelectedResourceType() {
        // Delegates to the plugin panel, which owns the resource type selection.
        String type = this.catalogPluginPanel.getSelectedResourceType();
        return type;
    }
    
    public final CatalogTab getSelectedCatalogTab() {
        // May be null when no tab is selected; the overlay and selection methods below check for
        // that.
        CatalogTab catalogTab = this.catalogPluginPanel.getSelectedCatalogTab();
        return catalogTab;
    }
    
    public final CatalogTab getCatalogTab(String catalogType) {
        // Looks up the tab for a catalog type key; callers in this class treat a null result as
        // "no such tab" and skip the refresh.
        CatalogTab catalogTab = this.catalogPluginPanel.getCatalogTab(catalogType);
        return catalogTab;
    }
    
    public final void setSelectedCatalogType(String catalogType) {
        this.catalogPluginPanel.setSelectedCatalogType(catalogType);
    }
    
    public final boolean hasCatalogType(String catalogType) {
        // Answered by the extension, which knows the installed catalog types.
        boolean hasCatalogType = this.catalogExtension.hasCatalogType(catalogType);
        return hasCatalogType;
    }
          
    public final void repaintPanel() {
        this.catalogExtension.repaintPanel();
    }
    
    public final boolean isExtensionVisibleInSideBar() {
        // Component.isShowing is true only when the panel and all its ancestors are visible and on
        // screen, so a hidden side bar gives false even when the panel itself is visible.
        return this.panel.isShowing();
    }
    
    
    public final void setPanels() {
        // Refreshes the preference and detail panels, rebuilds the plugin panel from the current
        // catalog type viewers, then repaints the active view. Any exception is logged and
        // swallowed, so a failure in one step skips the steps after it without telling the caller.
        try {
            this.setControlPanels();
            
            this.catalogPluginPanel.setPluginPanel(this.getCatalogExtension().getCatalogTypeViewers());
            
            this.repaintMapcanvas();
        } 
        catch (Exception e) {
            Message.printError("ControlCenter", e, "Set the panels and the tab");
        }
    }
    
    public final void setSubTabPanels() {
        // Unlike setPanels, this does not rebuild the plugin panel or repaint the map, and
        // exceptions are not caught here. The radio buttons are set before the panels are
        // refreshed.
        this.selectRadioButtonsMapPanel();
        this.setControlPanels();
    }
    
    
    
    public final void startSelecting() {
        // Does nothing when no catalog tab is selected.
        CatalogTab selectedCatalogTab = this.getSelectedCatalogTab();
        if (selectedCatalogTab != null) {
            selectedCatalogTab.startSelecting();
        }
    }
    
    public final ArrayList<MapOverlayObject> getSelectedOverlayObjects() {
        // Returns null rather than an empty list when no tab is selected; addToDelivery and
        // removeToDelivery return early on that null.
        CatalogTab selectedCatalogTab = this.getSelectedCatalogTab();
        if (selectedCatalogTab != null) {
            ArrayList<MapOverlayObject> overlayObjects = selectedCatalogTab.getSelectedOverlayObjects();
            return overlayObjects;
        }
        return null;
    }
    
    public final ArrayList<MapOverlayObject> getVisibleOverlayObjects() {
        // Returns all overlay objects of the selected tab, or null when no tab is selected.
        CatalogTab selectedCatalogTab = this.getSelectedCatalogTab();
        if (selectedCatalogTab != null) {
            ArrayList<MapOverlayObject> visibleObjects = selectedCatalogTab.getOverlayObjects();
            return visibleObjects;
        }
        return null;
    }
    
    public final boolean isSelectedCatalogTab(CatalogTab catalogTab) {
        // Compares references, not equals; if no tab is selected and the argument is null, the
        // result is true.
        CatalogTab selectedCatalogTab = this.getSelectedCatalogTab();
        if (selectedCatalogTab == catalogTab) {
            return true;
        }
        return false;
    }
    
    /**
     * Chooses a colour in a fixed order. An active object always gets the selection's active
     * colour. Otherwise unique coloring takes precedence, then orphan highlighting, then status
     * coloring. Example: inactive, unique coloring off, highlighting on, and the declaration
     * belongs to no run group of the tab gives RED; if it belongs to one, GREEN. With no option
     * selected, color stays null and falls back to DEFAULT_COLOR.
     */
    public static Color getColor(ControlCenter controlCenter, CatalogTab catalogTab, MapOverlayObject mapOverlayObject, boolean active) {
        Color color = null;
        if (!active) {
            if (controlCenter.useUniqueColoring()) {
                color = catalogTab.getColor(mapOverlayObject);
            }
            else if (controlCenter.isHighlightOrfantRuns()) {
                // Membership is checked against the run groups of the given tab only, using the
                // object's project declaration.
                boolean mappingRunGroupContainsRun = catalogTab.belongToMappingRunGroup(mapOverlayObject.getProjectDeclaration());
                if (mappingRunGroupContainsRun == false){
                    color = Color.RED;
                }
                else{
                    color = Color.GREEN;
                }
            }
            else if (controlCenter.isColoredByStatus()) {
                Color colorStatus = mapOverlayObject.getColorStatus();
                // Objects without a status colour take the tab's table background colour, so they
                // blend with the table instead of getting the default colour.
                if (colorStatus == null) {
                    color = catalogTab.getTableBackgroundColor();
                }
                else {
                    color = colorStatus;
                }
            }
        }
        else {
            color = controlCenter.getActiveObjectColor();
        }
        
        // Catches every path that produced null, including a null active-object colour, a null tab
        // colour or a null background colour.
        if (color == null) {
            color = DEFAULT_COLOR;
        }
        
        return color;

    }
    
    public final void showCatalogTab() {
        // Brings the plugin panel added in the constructor to the front of the tab area.
        this.tabArea.showPanel(this.pluginPanel);
    }
    
    public final boolean isCatalogTabVisible() {
        // Asks the tab area whether that same plugin panel is the one currently shown.
        return this.tabArea.isShowingPanel(this.pluginPanel);
    }
    
    public final void setTypeMapping(String typeMapping) {
        this.typeMapping = typeMapping;
    }
    
    public final String getTypeMapping() {
        return this.typeMapping;
    }
    
    public final void setTypeReference(String typeReference) {
        this.typeReference = typeReference;
    }
    
    public final String getTypeReference() {
        return this.typeReference;
    }
    
    public final void setTableType(String tableType) {
        this.tableType = tableType;
    }
    
    public final String getTableType() {
        return this.tableType;
    }
    
    
    public static boolean checkTableType(String tableType, MapOverlayObject mapOverlayObject){
        // The overlay object's table type must not be null, because equals is called on it; a null
        // tableType argument simply gives false.
        String selectedTableType = mapOverlayObject.getTableType();
        if (selectedTableType.equals(tableType)){
            return true;
        }
        else{
            return false;
        }
    }
    
    public final void selectRadioButtonsMapPanel() {
        // Delegates to the preferences panel, which sets its own radio buttons.
        CatalogPreferencesPanel preferencesPanel = this.getPreferencesPanel();
        preferencesPanel.selectRadioButtons();
    }
    
    public final boolean isHighlightOrfantRuns() {
        // Read from the preferences panel on each call; getColor uses it as its second coloring
        // rule.
        CatalogPreferencesPanel preferencesPanel = this.getPreferencesPanel();
        boolean highLightOrfantsRadioButtonSelected = preferencesPanel.isHighlightOrfantRuns();
        return highLightOrfantsRadioButtonSelected;
    }
    
    public final boolean isColoredByStatus() {
        // Read from the preferences panel on each call; getColor uses it as its third coloring
        // rule, after unique coloring and orphan highlighting.
        CatalogPreferencesPanel preferencesPanel = this.getPreferencesPanel();
        boolean colorStatusSelected = preferencesPanel.isColoredByStatus();
        return colorStatusSelected;
    }
    
    public final boolean useUniqueColoring() {
        // Read from the preferences panel on each call; when true it takes precedence over every
        // other coloring option in getColor.
        CatalogPreferencesPanel preferencesPanel = this.getPreferencesPanel();
        boolean uniqueColoringSelected = preferencesPanel.useUniqueColoring();
        return uniqueColoringSelected;
    }
    
    public final boolean showNameLabels() {
        // Read from the preferences panel on each call; nothing is cached here.
        CatalogPreferencesPanel preferencesPanel = this.getPreferencesPanel();
        boolean checkBoxNameLabelsSelected = preferencesPanel.showNameLabels();
        return checkBoxNameLabelsSelected;
    }
    
    public final boolean showSelectionOnly() {
        CatalogPreferencesPanel preferencesPanel = this.getPreferencesPanel();
        boolean checkBoxSelectedOnlySelected = preferencesPanel.showSelectionOnly();
        return checkBoxSelectedOnlySelected;
    }
    
    
    /****
     *  Mapping
     ****/
      
    public final ArrayList<String> getAllMappingRunGroupNamesOfRun(ContentMappingRunObject contentMappingRunObject) throws Exception{
        // A null run gives an empty list instead of an exception. Only catalog types whose viewer
        // has a panorama viewer are searched. A group matches when its run-name list contains the
        // run's name exactly. Example: run "R1" listed in group "North" of one type and "South" of
        // another gives ["North", "South"], in viewer order and then group order. The same title
        // appears twice if two types have groups with that title.
        ArrayList<String> runGroupNameList = new ArrayList<>();
        if (contentMappingRunObject == null) {
            return runGroupNameList;
        }
        String runName = contentMappingRunObject.getName();
        CatalogTypeViewer[] catalogTypeViewers = this.getCatalogExtension().getCatalogTypeViewers();
        for (int i = 0; i < catalogTypeViewers.length; i++) {
            CatalogTypeViewer catalogTypeViewer = catalogTypeViewers[i];
            IPanoramaViewer panoramaViewer = catalogTypeViewer.getPanoramaViewer();
            if (panoramaViewer != null) {
                String catalogType = catalogTypeViewer.getCatalogType();
                // getAllMappingRunGroups returns an empty list when the type has no tab, so this
                // inner loop needs no null check.
                ArrayList<MappingRunGroupData> mappingRunGroups = this.getAllMappingRunGroups(catalogType);
                for (int j = 0; j < mappingRunGroups.size(); j++) {
                    MappingRunGroupData mappingRunGroupData = mappingRunGroups.get(j);
                    ArrayList<String> allRunNames = mappingRunGroupData.getRunNames();
                    if (allRunNames.contains(runName)) {
                        runGroupNameList.add(mappingRunGroupData.getTitle());
                    }
                }
            }
        }
        return runGroupNameList;
    }
    
    public final boolean isMappingOpen(String catalogType, String mappingName) {
        // Delegated to CatalogExtern, keyed by catalog type and mapping name.
        boolean isMappingOpen = this.getCatalogExtern().isMappingOpen(catalogType, mappingName);
        return isMappingOpen;
    }
    
    public final boolean isDeliveryRun(String runName) {
        // Checks the first delivery extension, then the second; either may be absent and is then
        // skipped. The result is true if either reports the run, and false when neither extension
        // is installed.
        DeliveryExtension deliveryExtension = this.catalogExtension.getDeliveryExtension();
        if (deliveryExtension != null) {
            boolean isDeliveryRun = deliveryExtension.isDeliveryRun(runName);
            if (isDeliveryRun) {
                return true;
            }
        }
        Delivery2Extension delivery2Extension = this.catalogExtension.getDelivery2Extension();
        if (delivery2Extension != null) {
            boolean isDeliveryRun2 = delivery2Extension.isDeliveryRun(runName);
            if (isDeliveryRun2) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isDeliveryRunGroup(String runGroupName) {
        boolean isDeliveryRunGroup = false;
        return isDeliveryRunGroup;
    }
    
    public final void addDeliveryRun(ProjectDeclaration projectDeclaration) {
        // Forwards to every installed delivery extension, so with both present the run is added to
        // each of them.
        DeliveryExtension deliveryExtension = this.catalogExtension.getDeliveryExtension();
        if (deliveryExtension != null) {
            deliveryExtension.addDeliveryRun(projectDeclaration);
        }
        Delivery2Extension delivery2Extension = this.catalogExtension.getDelivery2Extension();
        if (delivery2Extension != null) {
            delivery2Extension.addDeliveryRun(projectDeclaration);
        }
    }
    
    public final void removeDeliveryRun(ProjectDeclaration projectDeclaration) {
        // Mirrors addDeliveryRun: each installed extension is asked to remove the run, in the same
        // order.
        DeliveryExtension deliveryExtension = this.catalogExtension.getDeliveryExtension();
        if (deliveryExtension != null) {
            deliveryExtension.removeDeliveryRun(projectDeclaration);
        }
        Delivery2Extension delivery2Extension = this.catalogExtension.getDelivery2Extension();
        if (delivery2Extension != null) {
            delivery2Extension.removeDeliveryRun(projectDeclaration);
        }
    }
    
    public final void addDeliveryRunGroup(ProjectDeclaration projectDeclaration) {
    }
    
    public final void removeDeliveryRunGroup(ProjectDeclaration projectDeclaration) {
    }
    
    public final void clearDeliveryLists() {
        // Clears the lists in each installed extension; if neither is installed, nothing happens.
        DeliveryExtension deliveryExtension = this.catalogExtension.getDeliveryExtension();
        if (deliveryExtension != null) {
            deliveryExtension.clearDeliveryLists();
        }
        Delivery2Extension delivery2Extension = this.catalogExtension.getDelivery2Extension();
        if (delivery2Extension != null) {
            delivery2Extension.clearDeliveryLists();
        }
    }
    
    public final boolean hasDeliveryLists() {
        // True if either installed extension has delivery lists; the second is asked only when the
        // first is missing or reports false.
        DeliveryExtension deliveryExtension = this.catalogExtension.getDeliveryExtension();
        if (deliveryExtension != null) {
            boolean hasDeliveryLists = deliveryExtension.hasDeliveryLists();
            if (hasDeliveryLists) {
                return true;
            }
        }
        Delivery2Extension delivery2Extension = this.catalogExtension.getDelivery2Extension();
        if (delivery2Extension != null) {
            boolean hasDeliveryLists2 = delivery2Extension.hasDeliveryLists();
            if (hasDeliveryLists2) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean hasDeliveryDataType() {
        // Same either-or rule as hasDeliveryLists, applied to delivery data types.
        DeliveryExtension deliveryExtension = this.catalogExtension.getDeliveryExtension();
        if (deliveryExtension != null) {
            boolean hasDeliveryType = deliveryExtension.hasDeliveryDataType();
            if (hasDeliveryType) {
                return true;
            }
        }
        Delivery2Extension delivery2Extension = this.catalogExtension.getDelivery2Extension();
        if (delivery2Extension != null) {
            boolean hasDeliveryType2 = delivery2Extension.hasDeliveryDataType();
            if (hasDeliveryType2) {
                return true;
            }
        }
        return false;
    }
    

    
    /**
     * Trajectory
     */
    
    public final void addChangeDataTypeListener() {
        // Registers this instance with each installed delivery extension, which leads to the
        // changeDataType and changeDataType2 callbacks below; addListeners calls it after the
        // panorama registrations.
        DeliveryExtension deliveryExtension = this.catalogExtension.getDeliveryExtension();
        if (deliveryExtension != null) {
            deliveryExtension.addChangeDataTypeListener(this);
        }
        Delivery2Extension delivery2Extension = this.catalogExtension.getDelivery2Extension();
        if (delivery2Extension != null) {
            delivery2Extension.addChangeDataTypeListener(this);
        }
    }
    
    public final boolean hasTrajectories(String schemeName) throws Exception{
        // Trajectory queries and visibility are handled by CatalogExtern by scheme name; its
        // exceptions propagate to the caller here and in visibleTrajectory.
        boolean hasTrajectories = this.getCatalogExtern().hasTrajectories(schemeName);
        return hasTrajectories;
    }
    
    public final void visibleTrajectory(String schemeName, Boolean isVisible) throws Exception{
        this.getCatalogExtern().visibleTrajectory(schemeName, isVisible);
    }
    
    public final boolean isCheckBoxShowTrajectorySelected(String runName){
        // The checkbox state is looked up per run name through CatalogExtern rather than through
        // the preferences panel.
        boolean checkBoxShowTrajectorySelected = this.getCatalogExtern().isCheckBoxShowTrajectorySelected(runName);
        return checkBoxShowTrajectorySelected;
    }
     
    public final void selectCheckBoxShowTrajectory(boolean isSelected) {
        // Sets the trajectory checkbox on the shared preferences panel, not on a per-run control.
        CatalogPreferencesPanel preferencesPanel = this.getPreferencesPanel();
        preferencesPanel.selectCheckBoxShowTrajectory(isSelected);
    }
    
    
    public final void setControlPanels() {
        // The preferences panel is refreshed before the detail panel; setPanels, setSubTabPanels
        // and changedProject all go through this pair.
        this.getPreferencesPanel().setPanel();
        this.detailPanel.setPanel();
    }
    
    
    public final void changeDetailPanel() {
        // Refreshes only the detail panel and leaves the preferences panel as it is.
        this.detailPanel.setPanel();
    }
    
    public final void archiveList(CatalogTab catalogTab){
        // Flips the archive state of the tab's selected objects: the new value is the negation of
        // the tab's list-archive checkbox. Example: checkbox unchecked gives newValue true, so the
        // selection gets archived. Each catalog type in CatalogTypes.CATALOG_TYPES is processed in
        // turn; objects whose type is not in that array are left unchanged.
        ArrayList<MapOverlayObject> selectedOverlayObjects = catalogTab.getSelectedOverlayObjects();
        if (selectedOverlayObjects == null) {
            return;
        }
        boolean archive = catalogTab.isSelectedCheckBoxListArchive();
        Message.print("ControlCenter", "Selected checkbox list archive : " + archive);
        boolean newValue = !archive;
        
        // The outer loop goes over catalog types so that each type's updates are sent with the
        // right type key and its table is refreshed once with only its own objects.
        for (int t = 0; t < CatalogTypes.CATALOG_TYPES.length; t++) {
            
            String type = CatalogTypes.CATALOG_TYPES[t];
            
            // Resources are archived by resource directory name rather than by mapping type, so
            // they take their own branch.
            if (type.equals("catalog_resources")) {
                
                ArrayList<ResourceData> resourceDataList = new ArrayList<>();
                for (int i = 0; i < selectedOverlayObjects.size(); i++) {
                    MapOverlayObject mapOverlayObject = selectedOverlayObjects.get(i);
                    String catalogType = mapOverlayObject.getCatalogType();
                    // The overlay object's catalog type must not be null, since equals is called
                    // on it.
                    if (catalogType.equals(type)) {
                        String mapOverlayObjectName = mapOverlayObject.getName();
                        Message.print("ControlCenter", "Name '" + mapOverlayObjectName + "'");
                        ResourceData resourceData = mapOverlayObject.getResourceData();
                        // Selected resource objects without ResourceData are skipped and are left
                        // out of the refresh list.
                        if (resourceData != null) {
                            resourceDataList.add(resourceData);
                            ProjectDeclaration projectDeclaration = mapOverlayObject.getProjectDeclaration();
                            String resourceDirName = resourceData.getResourceDirName();
                            this.catalogExtension.updateArchiveResources(projectDeclaration, newValue, resourceDirName);
                        }
                    }
                }
                // Refreshes only when at least one resource was updated, and does so once with the
                // full list, not once per object.
                if (resourceDataList.size() > 0) {
                    catalogTab.refreshResourceTableAfterUpdating(resourceDataList);
                }
            }
            else {
                ArrayList<ProjectDeclaration> mapOverlayObjectNameList = new ArrayList<>();
                for (int i = 0; i < selectedOverlayObjects.size(); i++) {
                    MapOverlayObject mapOverlayObject = selectedOverlayObjects.get(i);
                    String catalogType = mapOverlayObject.getCatalogType();
                    if (catalogType.equals(type)) {
                        String mapOverlayObjectName = mapOverlayObject.getName();
                        Message.print("ControlCenter", "Name '" + mapOverlayObjectName + "'");
                        ProjectDeclaration projectDeclaration = mapOverlayObject.getProjectDeclaration();
                        mapOverlayObjectNameList.add(projectDeclaration);
                        // Each matching declaration is archived under the current type key before
                        // the single table refresh below.
                        this.catalogExtension.updateArchiveMapping(type, projectDeclaration, newValue);
                    }
                }
                if (mapOverlayObjectNameList.size() > 0) {
                    // The collected declarations are converted to an array because the tab's
                    // archive refresh takes an array.
                    ProjectDeclaration[] projectDeclarationArray = mapOverlayObjectNameList.toArray(new ProjectDeclaration[0]);
                    catalogTab.refreshTableFromListenersAfterArchivering(projectDeclarationArray);
                }
            }
        }
    }
    
    public final void addToDelivery() {
        // Handles only run and run-group entries; objects of any other table type, such as
        // resources, are skipped without a message.
        ArrayList<MapOverlayObject> selectedOverlayObjects = this.getSelectedOverlayObjects();
        if (selectedOverlayObjects == null) {
            return;
        }
        for (int i = 0; i < selectedOverlayObjects.size(); i++) {
            MapOverlayObject mapOverlayObject = selectedOverlayObjects.get(i);
            String tableType = mapOverlayObject.getTableType();
            if (tableType.equals(ControlCenter.TABLE_TYPE_RUN)) {
                Message.print("ControlCenter", "Add run to delivery (name = " + mapOverlayObject.getName() + ")");
                this.addDeliveryRun(mapOverlayObject.getProjectDeclaration());
            }
            else if (tableType.equals(ControlCenter.TABLE_TYPE_RUN_GROUP)) {
                Message.print("ControlCenter", "Add run-group to delivery (name = " + mapOverlayObject.getName() + ")");
                this.addDeliveryRunGroup(mapOverlayObject.getProjectDeclaration());
            }
        }
    }
    
    public final void removeToDelivery() {
        // A run is removed only when isDeliveryRun reports it in at least one extension, so runs
        // not in a delivery produce neither a message nor a call.
        ArrayList<MapOverlayObject> selectedOverlayObjects = this.getSelectedOverlayObjects();
        if (selectedOverlayObjects == null) {
            return;
        }
        for (int i = 0; i < selectedOverlayObjects.size(); i++) {
            MapOverlayObject mapOverlayObject = selectedOverlayObjects.get(i);
            String tableType = mapOverlayObject.getTableType();
            if (tableType.equals(ControlCenter.TABLE_TYPE_RUN)) {
                String name = mapOverlayObject.getName();
                boolean isDeliveryRun = this.isDeliveryRun(name);
                if (isDeliveryRun == true) {
                    Message.print("ControlCenter", "Remove run from delivery (name = " + name + ")");
                    this.removeDeliveryRun(mapOverlayObject.getProjectDeclaration());
                }
            }
            else if (tableType.equals(ControlCenter.TABLE_TYPE_RUN_GROUP)) {
                String name = mapOverlayObject.getName();
                boolean isDeliveryRunGroup = this.isDeliveryRunGroup(name);
                if (isDeliveryRunGroup == true) {
                    Message.print("ControlCenter", "Remove run-group from delivery (name = " + name + ")");
                    this.removeDeliveryRunGroup(mapOverlayObject.getProjectDeclaration());
                }
            }
        }
    }
    
    /****
     * 
     * Catalog tabs
     * 
     ****/
    
    public final ArrayList<MappingRunData> getAllMappingRuns(String catalogType) {
        // Returns an empty list instead of null when the catalog type has no tab, so callers can
        // loop over the result directly; the two getters below follow the same rule.
        CatalogTab catalogTab = this.getCatalogTab(catalogType);
        if (catalogTab != null) {
            ArrayList<MappingRunData> allRuns = catalogTab.getAllMappingRuns();
            return allRuns;
        }
        return new ArrayList<>();
    }
    
    public final ArrayList<MappingRunGroupData> getAllMappingRunGroups(String catalogType) {
        CatalogTab catalogTab = this.getCatalogTab(catalogType);
        if (catalogTab != null) {
            ArrayList<MappingRunGroupData> allRunGroups = catalogTab.getAllMappingRunGroups();
            return allRunGroups;
        }
        return new ArrayList<>();
    }
    
    public final ArrayList<ResourceData> getAllResources(String catalogType) {
        CatalogTab catalogTab = this.getCatalogTab(catalogType);
        if (catalogTab != null) {
            ArrayList<ResourceData> allResources = catalogTab.getAllResources();
            return allResources;
        }
        return new ArrayList<>();
    }
    
    public static ImageIcon getImage(String fileName) {
        // Wraps the image loaded by Resources in an ImageIcon for use in Swing labels and buttons.
        Image image = Resources.getImage(fileName);
        ImageIcon imageIcon = new ImageIcon(image);
        return imageIcon;
    }
    
    public final void changeRuns(IPanoramaViewer panoramaViewer, ProjectDeclaration[] runArray) {
        
        // The viewer that sent the event decides the catalog type, so the updates and the refresh
        // apply to that type's tab only.
        String catalogType = this.getCatalogExtension().getCatalogType(panoramaViewer);
                        
        // runArray must not be null; its length is read here before anything else runs.
        Message.print("ControlCenter", "Changing Mapping Resources : " + runArray.length);
        for (int i = 0; i < runArray.length; i++) {
            ProjectDeclaration projectDeclaration = runArray[i];            
            // Every declaration is updated in the extension before the table is refreshed, so the
            // refresh reads the stored state after all the updates.
            this.catalogExtension.updateContentMapping(catalogType, projectDeclaration);
        }

        CatalogTab catalogTab = this.getCatalogTab(catalogType);
        if (catalogTab != null) {
            catalogTab.refreshMappingRunTableFromListeners(runArray);
        }
    }
    
    public final void removeRuns(IPanoramaViewer panoramaViewer, ProjectDeclaration[] runArray) {
        // Same order as changeRuns: the catalog type comes from the viewer, every declaration is
        // removed through the extension, then the tab refreshes once with the whole array.
        String catalogType = this.getCatalogExtension().getCatalogType(panoramaViewer);
                
        Message.print("ControlCenter", "Removing Mapping Resources or Run-groups : " + runArray.length);
        for (int i = 0; i < runArray.length; i++) {
            ProjectDeclaration projectDeclaration = runArray[i];            
            this.catalogExtension.removeContentMapping(catalogType, projectDeclaration);
        }

        CatalogTab catalogTab = this.getCatalogTab(catalogType);
        if (catalogTab != null) {
            catalogTab.refreshTableFromListenersAfterRemoving(runArray);
        }
    }
    
    public final ProjectDeclaration[] getUnarchivedRuns(IPanoramaViewer panoramaViewer, ProjectDeclaration[] declarations) {
        // Maps the viewer to its catalog type and lets the extension filter the declarations; the
        // run-group variant below works the same way.
        String catalogType = this.getCatalogExtension().getCatalogType(panoramaViewer);
        ProjectDeclaration[] unarchivedRuns = this.catalogExtension.getUnarchivedRuns(catalogType, declarations);
        return unarchivedRuns;
    }
    
    public final ProjectDeclaration[] getUnarchivedRunGroups(IPanoramaViewer panoramaViewer, ProjectDeclaration[] declarations) {
        String catalogType = this.getCatalogExtension().getCatalogType(panoramaViewer);
        ProjectDeclaration[] unarchivedRunGroups = this.catalogExtension.getUnarchivedRunGroups(catalogType, declarations);
        return unarchivedRunGroups;
    }
    
    public final void archive(IPanoramaViewer panoramaViewer, ProjectDeclaration declaration, boolean newArchive) {
        // Archives one declaration of the viewer's catalog type and refreshes that tab with a
        // one-element array. Exceptions are logged and not rethrown, so the caller gets no failure
        // signal.
        try {
            String catalogType = this.getCatalogExtension().getCatalogType(panoramaViewer);
            this.catalogExtension.updateArchiveMapping(catalogType, declaration, newArchive);
            
            CatalogTab catalogTab = this.getCatalogTab(catalogType);
            if (catalogTab != null) {
                ProjectDeclaration[] runArray = new ProjectDeclaration[] { declaration };
                catalogTab.refreshTableFromListenersAfterArchivering(runArray);
            }
        } 
        catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while archive");
        }
    }
    

    /**
     * Three possible results: null when there is no resource data, the file does not exist, or an
     * exception occurs; TRUE when the client has no data set under the path, meaning it can still
     * be opened; FALSE when it is already loaded.
     */
    public final Boolean canBeOpenedInOrbit(ResourceData resourceData) {
        if (resourceData == null) {
            return null;
        }
        try {
            File inputFile = new File(resourceData.getResourceFile());
            if (!inputFile.exists()) {
                return null;
            }
            I_OrbitClient orbitClient = this.catalogExtension.getOrbitClient();
            
            String path = inputFile.getPath();
            // A mesh file not ending in ".obj" is looked up under the placeholder data set name
            // from GLUtils instead of its file path; ".obj" files keep their own path.
            // closeResource applies the same mapping so both methods look for the same data set.
            if (!Strings.endsWith(path, ".obj") && MeshUtils.isMeshFile(path)) {
                path = GLUtils.getPlaceholderDataSetName(path);
            }
            I_DataSet dataSet = orbitClient.findDataSet(path);
            if (dataSet == null) {
                return Boolean.TRUE;
            }
            
            return Boolean.FALSE;
        }
        catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while open in orbit.");
            return null;
        }
    }
    
    public final void openResource(ResourceData resourceData) {
        // Passes the absolute path to the application's "dropFile" action, so opening works like
        // dropping the file on the application. Unlike the methods around it, it does not check
        // that the file exists.
        if (resourceData == null) {
            return;
        }
        try {
            File inputFile = new File(resourceData.getResourceFile());
            this.catalogExtension.getApplication().doAction("dropFile", new Object[]{inputFile.getAbsolutePath()});
        }
        catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while open resource.");
        }
    }
    
    public final void closeResource(ResourceData resourceData) {
        // A missing file or an unknown data set is a silent no-op; only a data set found under the
        // mapped path is closed.
        if (resourceData == null) {
            return;
        }
        try {
            File inputFile = new File(resourceData.getResourceFile());
            if (!inputFile.exists()) {
                return;
            }
            I_OrbitClient orbitClient = this.catalogExtension.getOrbitClient();
            
            String path = inputFile.getPath();
            if (!Strings.endsWith(path, ".obj") && MeshUtils.isMeshFile(path)) {
                path = GLUtils.getPlaceholderDataSetName(path);
            }
            I_DataSet dataSet = orbitClient.findDataSet(path);
            if (dataSet != null) {
                orbitClient.closeDataSet(path);
            }
        }
        catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while close resource.");
        }
    }
    
    public final void optimizeResource(ResourceData resourceData) {
        // CatalogResourceFilter decides the target type; null means the resource cannot be
        // optimized and the user sees a localized error dialog without a parent window. A missing
        // file returns without a dialog.
        if (resourceData == null) {
            return;
        }
        try {
            File inputFile = new File(resourceData.getResourceFile());
            if (!inputFile.exists()) {
                return;
            }
            String typeToOptimize = CatalogResourceFilter.getTypeToOptimize(resourceData);
            if (typeToOptimize != null) {
                this.catalogExtension.getApplication().doAction("optimizeResource", new Object[]{typeToOptimize, inputFile.getAbsolutePath()});
            }
            else {
                String titleString = Settings.getLanguage("catalog.optimize.resource.dialog.title", "Optimize Resource");
                String messageString = Settings.getLanguage("catalog.optimize.resource.dialog.message", "Resource cannot be optimized.");
                MessageDialog.showErrorDialog(null, messageString, titleString);
            }
        }
        catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while optimize resource.");
        }
    }
    
    public final void convertResource(ResourceData resourceData) {
        // Same flow as optimizeResource, but uses the convert type from CatalogResourceFilter and
        // the "convertResource" action.
        if (resourceData == null) {
            return;
        }
        try {
            File inputFile = new File(resourceData.getResourceFile());
            if (!inputFile.exists()) {
                return;
            }
            String typeToConvert = CatalogResourceFilter.getTypeToConvert(resourceData);
            if (typeToConvert != null) {
                this.catalogExtension.getApplication().doAction("convertResource", new Object[]{typeToConvert, inputFile.getAbsolutePath()});
            }
            else {
                String titleString = Settings.getLanguage("catalog.convert.resource.dialog.title", "Convert Resource");
                String messageString = Settings.getLanguage("catalog.convert.resource.dialog.message", "Resource cannot be converted.");
                MessageDialog.showErrorDialog(null, messageString, titleString);
            }
        }
        catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while convert resource.");
        }
    }
    
    public final void addResource(String resourceFile, String catalogType) {
        
        // A null file path is ignored; a null catalogType is passed on to the extension as it is.
        if (resourceFile == null) {
            return;
        }
        
        Message.print("ControlCenter", "Add Resource : " + resourceFile);
        // The extension returns the new resource directory name, or null when nothing was added;
        // only a non-null result triggers a table refresh.
        String resourceDirName = this.catalogExtension.addContentResources(resourceFile, catalogType);
        if (resourceDirName != null) {
            // The refresh always targets the "catalog_resources" tab, whatever catalogType was
            // passed in.
            CatalogTab catalogTab = this.getCatalogTab("catalog_resources");
            if (catalogTab != null) {
                catalogTab.refreshResourceTableAfterAdding("catalog_resources", resourceFile, resourceDirName);
            }
        }
    }
    
    public final void updateResources(ArrayList<ResourceData> resourceDataList) {
        
        // A null or empty list returns before anything is logged or refreshed.
        if (resourceDataList == null || resourceDataList.size() == 0) {
            return;
        }
        
        Message.print("ControlCenter", "Updating Resources : " + resourceDataList.size());
        
        for (int i = 0; i < resourceDataList.size(); i++) {
            ResourceData resourceData = resourceDataList.get(i);
            
            ProjectDeclaration projectDeclaration = resourceData.getProjectDeclaration();
            String resourceDirName = resourceData.getResourceDirName();
            // Each resource is updated by its project declaration and resource directory name; the
            // table is refreshed once after the loop.
            this.catalogExtension.updateContentResources(projectDeclaration, resourceDirName);
        }
        
        
        CatalogTab catalogTab = this.getCatalogTab("catalog_resources");
        if (catalogTab != null) {
            catalogTab.refreshResourceTableAfterUpdating(resourceDataList);
        }
    }
    
    public final void removeResources(ArrayList<ResourceData> resourceDataList) {
        
        // A null or empty list returns before anything is logged or refreshed.
        if (resourceDataList == null || resourceDataList.size() == 0) {
            return;
        }
        
        Message.print("ControlCenter", "Removing Resources : " + resourceDataList.size());
        
        for (int i = 0; i < resourceDataList.size(); i++) {
            ResourceData resourceData = resourceDataList.get(i);
            
            ProjectDeclaration projectDeclaration = resourceData.getProjectDeclaration();
            String resourceDirName = resourceData.getResourceDirName();
            // Each resource is removed through the extension first; the "catalog_resources" tab
            // then refreshes once with the whole list.
            this.catalogExtension.removeContentResources(projectDeclaration, resourceDirName);
        }
        
        
        CatalogTab catalogTab = this.getCatalogTab("catalog_resources");
        if (catalogTab != null) {
            catalogTab.refreshResourceTableAfterRemoving(resourceDataList);
        }
    }
    

    
    
    /****
     *
     *   Listeners Implementation
     * 
     */
    
    @Override
    public final void changedProject(IPanoramaViewer panoramaViewer) {
        // Runs on a project change from a panorama viewer: it refreshes both control panels,
        // repaints the tables of the viewer's catalog type, then asks the extension to add a
        // trajectory listener for that type. This happens on each project change, so nothing here
        // prevents adding a listener more than once.
        this.setControlPanels();
                
        String catalogType = this.catalogExtension.getCatalogType(panoramaViewer);                    
                    
        CatalogTab catalogTab = this.getCatalogTab(catalogType);
        if (catalogTab != null) {
            catalogTab.repaintTables();
        }
        
        // Create the Trajectory listener
        this.catalogExtension.addTrajectoryListener(catalogType);
                
    }
    
    /**
     * Fired by the first delivery extension; repaints the tables of the selected tab only, and
     * does nothing when no tab is selected.
     */
    @Override
    public final void changeDataType(boolean activateTrajectory) {
        CatalogTab selectedCatalogTab = this.getSelectedCatalogTab();
        if (selectedCatalogTab != null) {
            selectedCatalogTab.repaintTables();
        }
    }
    
    /**
     * Fired by the second delivery extension; it has the same effect as changeDataType.
     */
    @Override
    public final void changeDataType2(boolean activateTrajectory) {
        CatalogTab selectedCatalogTab = this.getSelectedCatalogTab();
        if (selectedCatalogTab != null) {
            selectedCatalogTab.repaintTables();
        }
    }
    
    
}
