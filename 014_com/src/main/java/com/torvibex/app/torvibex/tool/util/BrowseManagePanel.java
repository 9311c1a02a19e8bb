/*
 * Builds a Swing side panel whose image, vector, point cloud and mesh tabs hold tool sub-panels,
 * picked by a type string given at construction: convert, optimize or georeference. Sub-panels
 * receive this object and call back into it to reach the desktop, add results, or pass a file on
 * to a different tab. Outside callers push datasets or files through the setter methods, which
 * forward them to the matching sub-panel and select its tab. In georeference mode each tab may
 * also own a plugin panel, which refreshTabPanel moves in and out of the workspace tab area as the
 * selected tab changes. Static helpers work out CRS codes from preferences, the viewport or file
 * contents, and fall back to a fixed code when those give nothing.
 */
package com.torvibex.app.torvibex.tool.util;

import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.mapping.util.GeoreferenceMappingListener;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.torvibex.tool.georeference.GeoreferenceSidePanel;
import com.torvibex.app.torvibex.tool.image.ConvertImageFormatSidePanel;
import com.torvibex.app.torvibex.tool.image.MakeMultiresolutionImageSidePanel;
import com.torvibex.app.torvibex.tool.mesh.OptimizeMeshSidePanel;
import com.torvibex.app.torvibex.tool.pointcloud.ConvertPointCloudSidePanel;
import com.torvibex.app.torvibex.tool.pointcloud.OptimizePointCloudSidePanel;
import com.torvibex.app.torvibex.tool.vector_data.ConvertVectorDataSidePanel;
import com.torvibex.app.torvibex.tool.vector_data.OptimizeVectorDataSidePanel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.c3dtiles.tools.CCGenerateLOD;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.pointcloud.format.las.file.LASReader;
import com.torvibex.orbitx.pointcloud.format.vortex.VortexProvider;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OTabPanel;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Side panel with image, vector, point cloud and mesh tabs, used to convert, optimize or georeference data.
 */
public class BrowseManagePanel implements GeoreferenceMappingListener, ChangeListener {
    /**
     * Panel type values, compared with equals. Any other string builds a panel with no tabs, on
     * which every setter and tryToSetOtherTab does nothing. A null type throws in the constructor.
     */
    public static final String TYPE_CONVERT = "CONVERT";
    public static final String TYPE_OPTIMIZE = "OPTIMIZE";
    public static final String TYPE_GEOREFERENCE = "GEOREFERENCE";

    /**
     * Used for the desktop and for the workspace tab area that receives georeference plugin
     * panels.
     */
    private Application application;
    private String panelType;

    private JPanel rootPanel;
    /**
     * Its selection changes reach stateChanged, which drives refreshTabPanel in georeference mode.
     */
    private OTabPanel tabPanel;

    // CONVERT
    private ConvertImageFormatSidePanel convertImagePanel;
    /**
     * Only the group of sub-panel fields matching panelType is created; the others stay null, and
     * the setters check for that null.
     */
    private ConvertVectorDataSidePanel convertVectorPanel;
    private ConvertPointCloudSidePanel convertPointCloudPanel;

    // OPTIMIZE
    private MakeMultiresolutionImageSidePanel optimizeImagePanel;
    private OptimizeVectorDataSidePanel optimizeVectorPanel;
    private OptimizePointCloudSidePanel optimizePointCloudPanel;
    private OptimizeMeshSidePanel optimizeMeshPanel;

    // GEOREFERENCE
    private GeoreferenceSidePanel georeferenceImagePanel;
    private GeoreferenceSidePanel georeferenceVectorPanel;
    private GeoreferenceSidePanel georeferencePointCloudPanel;


    /**
     * Components actually added as tabs; a null entry means that tab is absent. Code elsewhere
     * compares them by identity with the selected component and with the comp argument of
     * tryToSetOtherTab.
     */
    private JPanel imageTab;
    private JPanel vectorTab;
    private JPanel pointCloudTab;
    private JPanel meshTab;

    // Plugin panel for Georeference tab
    private PluginPanel imagePluginPanel;
    /**
     * Non-null only in georeference mode, and only when the matching sub-panel returned a tab
     * panel.
     */
    private PluginPanel vectorPluginPanel;
    private PluginPanel pointCloudPluginPanel;

    public BrowseManagePanel(Application application, String panelType) {
        this.application = application;
        this.panelType = panelType;

        rootPanel = OrbitComponents.createPanel(new BorderLayout());

        tabPanel = OrbitComponents.createTabPanel(0.5f);
        tabPanel.setSmallTabs(true);

        // If adding tabs below fires change events, stateChanged may run refreshTabPanel before
        // construction ends; rootPanel is not showing yet, so no plugin panel is added then.
        tabPanel.addChangeListener(this);

        // Assigned and read only in the georeference branch, where they label the plugin panels
        // rather than the tabs.
        String imageTitle;
        String vectorTitle;
        String pointCloudTitle;

        if (panelType.equals(TYPE_CONVERT)) {
            convertImagePanel = new ConvertImageFormatSidePanel(this);
            imageTab = convertImagePanel.getPanel();

            convertVectorPanel = new ConvertVectorDataSidePanel(this);
            vectorTab = convertVectorPanel.getPanel();

            convertPointCloudPanel = new ConvertPointCloudSidePanel(this);
            pointCloudTab = convertPointCloudPanel.getPanel();
        }
        else if (panelType.equals(TYPE_OPTIMIZE)) {
            optimizeImagePanel = new MakeMultiresolutionImageSidePanel(this);
            // In a simplified application the image and vector optimize sub-panels are still built
            // but get no tab. Their setters then forward the file, but navigating does nothing
            // because the tab field is null.
            if (!Start.isSimplifiedApplication()) {
                imageTab = optimizeImagePanel.getPanel();
            }

            optimizeVectorPanel = new OptimizeVectorDataSidePanel(this);
            if (!Start.isSimplifiedApplication()) {
                vectorTab = optimizeVectorPanel.getPanel();
            }

            optimizePointCloudPanel = new OptimizePointCloudSidePanel(this);
            pointCloudTab = optimizePointCloudPanel.getPanel();

            // Availability is checked once here and handed to the mesh sub-panel.
            boolean available = CCGenerateLOD.isAvailable();
            Message.print("BrowseManagePanel", "Tool 'CCGenerateLOD' available? " + available);
            optimizeMeshPanel = new OptimizeMeshSidePanel(this, available);
            meshTab = optimizeMeshPanel.getPanel();
        }
        else if (panelType.equals(TYPE_GEOREFERENCE)) {
            // Image tab.
            georeferenceImagePanel = new GeoreferenceSidePanel(application, 0);
            // The sidebar part becomes the tab in this panel, while getTabPanel's component below
            // is wrapped in a PluginPanel for the workspace tab area.
            imageTab = georeferenceImagePanel.getSidebarPanel();

            // Vector tab.
            georeferenceVectorPanel = new GeoreferenceSidePanel(application, 1);
            vectorTab = georeferenceVectorPanel.getSidebarPanel();

            // PointCloud tab.
            georeferencePointCloudPanel = new GeoreferenceSidePanel(application, 2);
            pointCloudTab = georeferencePointCloudPanel.getSidebarPanel();

            // Localized prefix joined with a space to each data kind; with the default texts the
            // image title is "Georeference Image".
            String plugin = Settings.getLanguage("torvibex.tools.browse.tab.geo", "Georeference");

            imageTitle = plugin + " " + Settings.getLanguage("torvibex.tools.browse.tab.image", "Image");
            JPanel imageTabPanel = georeferenceImagePanel.getTabPanel();
            // Without a tab panel no plugin panel is made, and refreshTabPanel skips this tab.
            if (imageTabPanel != null) {
                imagePluginPanel = new PluginPanel(null, imageTabPanel).setLabel(imageTitle);
            }

            vectorTitle = plugin + " " + Settings.getLanguage("torvibex.tools.browse.tab.vector", "Vector");
            JPanel vectorTabPanel = georeferenceVectorPanel.getTabPanel();
            if (vectorTabPanel != null) {
                vectorPluginPanel = new PluginPanel(null, vectorTabPanel).setLabel(vectorTitle);
            }

            pointCloudTitle = plugin + " " + Settings.getLanguage("torvibex.tools.browse.tab.point_cloud", "Point Cloud");
            JPanel pointCloudTabPanel = georeferencePointCloudPanel.getTabPanel();
            if (pointCloudTabPanel != null) {
                pointCloudPluginPanel = new PluginPanel(null, pointCloudTabPanel).setLabel(pointCloudTitle);
            }
        }

        // Tabs are added in the order image, vector, point cloud, mesh, skipping null ones; only
        // optimize mode sets meshTab.
        if (imageTab != null)
            tabPanel.addTab(Resources.getImageIcon("DSItem-Type-Image.gif"), imageTab, OrbitNaming.getTextImage());
        if (vectorTab != null)
            tabPanel.addTab(Resources.getImageIcon("DSItem-Type-Hybrid.gif"), vectorTab, OrbitNaming.getTextVector());
        if (pointCloudTab != null)
            tabPanel.addTab(Resources.getImageIcon("DSItem-Type-PointCloud.gif"), pointCloudTab, OrbitNaming.getTextPointCloud());
        if (meshTab != null)
            tabPanel.addTab(Resources.getImageIcon("DSItem-Type-Mesh.png"), meshTab, OrbitNaming.getTextMesh());
        rootPanel.add(tabPanel, BorderLayout.CENTER);

        // Registers this object with CreateGeoreferenceFile's static listener list, in
        // georeference mode only.
        if (this.panelType.equals(TYPE_GEOREFERENCE)) {
            CreateGeoreferenceFile.addGeoreferenceMappingListener(this);
        }
    }


    /**
     * Get the root panel of this side panel.
     *
     * @return the root panel.
     */
    public JPanel getPanel() {
        return rootPanel;
    }

    /**
     * Looked up through the application on each call, never cached.
     */
    public UIFDesktop getDesktop() {
        return application.getDesktop();
    }

    /**
     * Open a result file of a tool as dataset and show it in the dataset list.
     *
     * @param fileName the result file.
     */
    public void addToDatasetList(String fileName) {
        String title = Settings.getLanguage("torvibex.tools.browse.add.title", "Add Result");
        // The file's extension is passed along with the full name, and the localized title labels
        // the desktop's add action.
        getDesktop().addResult(Files.getExtension(fileName), fileName, title);
    }

    /**
     * First removes every plugin panel whose sub-panel tab component the tab area currently holds.
     * Then, only if this panel is visible in georeference mode, it adds and shows the plugin panel
     * of the selected tab. As a result, a hidden side panel leaves no plugin panel behind.
     */
    public void refreshTabPanel() {
        TabArea tabArea = application.getWorkspace().getTabArea();
        // The lookup uses the sub-panel's tab component, so a removal is attempted only when that
        // component is actually in the tab area.
        if (imagePluginPanel != null && tabArea.findPanelByComponent(georeferenceImagePanel.getTabPanel()) != null) {
            tabArea.removePanel(imagePluginPanel);
        }

        if (vectorPluginPanel != null && tabArea.findPanelByComponent(georeferenceVectorPanel.getTabPanel()) != null) {
            tabArea.removePanel(vectorPluginPanel);
        }

        if (pointCloudPluginPanel != null && tabArea.findPanelByComponent(georeferencePointCloudPanel.getTabPanel()) != null) {
            tabArea.removePanel(pointCloudPluginPanel);
        }

        if (rootPanel.isShowing() && panelType.equals(TYPE_GEOREFERENCE)) {
            JComponent jComponent = tabPanel.getSelectedComponent();

            // The selected component is matched by identity against the tab fields; a tab without
            // a plugin panel adds nothing.
            if (jComponent == imageTab && imagePluginPanel != null) {
                tabArea.addPanel(imagePluginPanel);
                tabArea.showPanel(imagePluginPanel);
            }
            else if (jComponent == vectorTab && vectorPluginPanel != null) {
                tabArea.addPanel(vectorPluginPanel);
                tabArea.showPanel(vectorPluginPanel);
            }
            else if (jComponent == pointCloudTab && pointCloudPluginPanel != null) {
                // Gives the point cloud sub-panel a view CRS, if it has none, before its plugin
                // panel is shown.
                georeferencePointCloudPanel.setViewCRSIfNull();
                tabArea.addPanel(pointCloudPluginPanel);
                tabArea.showPanel(pointCloudPluginPanel);
            }
        }
    }

    // Point Clouds //
    // ------------ //

    public void navigateToPointCloudTab() {
        // Does nothing when this mode or a simplified application left the point cloud tab absent.
        if (pointCloudTab != null) {
            tabPanel.setSelectedComponent(pointCloudTab);
        }
    }

    /**
     * Does nothing outside convert mode; otherwise forwards the dataset, box and folder, then
     * selects the point cloud tab.
     */
    public void setConvertPointCloudDataSet(I_DataSet ds, SpatialBox box, String outputFolderName) {
        if (convertPointCloudPanel != null) {
            convertPointCloudPanel.setPointCloudDataSet(ds, box, outputFolderName);
            navigateToPointCloudTab();
        }
    }

    /**
     * Does nothing outside optimize mode; otherwise forwards the file and selects the tab.
     */
    public void setOptimizePointCloudSourceFile(String fileName) {
        if (optimizePointCloudPanel != null) {
            optimizePointCloudPanel.setSourceFile(fileName);
            navigateToPointCloudTab();
        }
    }

    // Images //
    // ------ //

    public void navigateToImageTab() {
        if (imageTab != null) {
            tabPanel.setSelectedComponent(imageTab);
        }
    }

    /**
     * Does nothing outside convert mode.
     */
    public void setConvertImageDataSet(I_DataSet ds) {
        if (convertImagePanel != null) {
            convertImagePanel.setImageDataSet(ds);
            navigateToImageTab();
        }
    }

    /**
     * Does nothing outside optimize mode. In a simplified application the file is still set, but
     * no tab is selected.
     */
    public void setOptimizeImageSourceFile(String fileName) {
        if (optimizeImagePanel != null) {
            optimizeImagePanel.setSourceFile(fileName);
            navigateToImageTab();
        }
    }

    // Vectors //
    // ------- //

    public void navigateToVectorTab() {
        if (vectorTab != null) {
            tabPanel.setSelectedComponent(vectorTab);
        }
    }

    /**
     * Does nothing outside convert mode.
     */
    public void setConvertVectorDataDataSet(I_DataSet ds) {
        if (convertVectorPanel != null) {
            convertVectorPanel.setVectorDataDataSet(ds);
            navigateToVectorTab();
        }
    }

    /**
     * Unlike the other setters, the tab is selected only when the sub-panel accepts the file.
     */
    public void setConvertVectorSourceFile(String fileName) {
        if (convertVectorPanel != null) {
            boolean success = convertVectorPanel.tryToSetThisTab(new File(fileName));
            if (success) {
                navigateToVectorTab();
            }
        }
    }

    /**
     * Does nothing outside optimize mode. In a simplified application the tab stays unselected,
     * because vectorTab is null.
     */
    public void setOptimizeVectorSourceFile(String fileName) {
        if (optimizeVectorPanel != null) {
            optimizeVectorPanel.setSourceFile(fileName);
            navigateToVectorTab();
        }
    }

    // Meshes //
    // ------ //

    public void navigateToMeshTab() {
        if (meshTab != null) {
            tabPanel.setSelectedComponent(meshTab);
        }
    }

    /**
     * Does nothing outside optimize mode, since only that mode creates the mesh sub-panel.
     */
    public void setOptimizeMeshSourceFile(String fileName) {
        if (optimizeMeshPanel != null) {
            optimizeMeshPanel.setSourceFile(fileName);
            navigateToMeshTab();
        }
    }

    // ------------------------------------------ //
    // Implementation of ChangeListener interface //
    // ------------------------------------------ //

    /**
     * Invoked when the selected tab changes.
     *
     * @param e a ChangeEvent object
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Reacts only to this panel's own tab panel, and only in georeference mode, where plugin
        // panels must follow the selection.
        if (tabPanel == e.getSource() && panelType.equals(TYPE_GEOREFERENCE)) {
            refreshTabPanel();
        }
    }


    // ---------------- //
    // Utility methods  //
    // ---------------- //

    public static String chooseCRS(UIFDesktop desktop, String code) {
        if (code == null || code.trim().length() == 0) { // Take current view CRS code (if any)
            code = desktop.getViewport().getViewDefinition().getCRS();
        }
        if (code == null) { // By default Mercator 3395.
            code = "3395";
        }
        return CRSChooser.editCRS(desktop, desktop.getViewportComponent().getComponent(), code);
    }

    /**
     * Checked in order: the preference default, then the view CRS, then the fixed code. A compound
     * view CRS is returned as its encoded string code, a dynamic one falls back to the fixed code,
     * and any other known code is returned unchanged. A view code that CRSFactory cannot find also
     * falls back.
     */
    public static String getDefaultCRS(I_Viewport viewport) {
        // Try with CRS given by the user (special case...)
        String code = PreferenceManager.getDefaultCRS();
        if (code != null) {
            return code;
        }

        // Try with the view CRS code
        code = viewport.getViewDefinition().getCRS();
        if (code != null) {
            CRS crs = CRSFactory.findCRS(code);
            if (crs != null) {
                if (crs.isCompound()) {
                    return CRS.encodeCRSCode(crs.getStringCode());
                }
                else if (CRSFactory.isDynamicCRS(crs.getCode())) {
                    return "3395";
                }
                else {
                    return code;
                }
            }
        }

        // Default CRS code
        return "3395";
    }

    /**
     * @param fileName                    The name of a file (or a directory) to analyse.
     * @param currentViewportForOptimized The current viewport, used for the default CRS code when it is not
     *                                    possible to get it directly from the files.
     * @return The source CRS code.
     */
    public static String getSourceCRS(String fileName, I_Viewport currentViewportForOptimized) {
        // Probes in order: resource CRS, a sibling .prj file, the LAS header, the .geojson rule,
        // the POD provider, then the mesh utilities. The first non-null answer wins. Suffix checks
        // are case-sensitive, so ".LAS" skips the LAS probe. Any exception stops all remaining
        // probes and drops to the viewport default.
        String defaultCRS;
        try {
            // Try the resource CRS
            defaultCRS = CRS.encodeCRSCode(DataSetCRS.getResourceCRS(fileName));
            if (defaultCRS != null) {
                return defaultCRS;
            }

            // Try PRJ file
            CRS crs = CRSFactory2.addFileCRS(Files.replaceExtension(fileName, "prj"));
            if (crs != null) {
                // Appending an empty string turns the numeric code into the returned string.
                return crs.getCode() + "";
            }

            // Try LAS
            if (fileName.endsWith(".las")) {
                LASReader reader = new LASReader(fileName);
                try {
                    crs = reader.getHeaderRecord().getFileCRS();
                    // Only logs whether the file carries GPS time; this does not affect the
                    // returned code.
                    Message.print("BrowseManagePanel", "GPS-time ? " + PointAttribute.hasAttribute(reader.getPointAttributes(), StandardAttributes.GPS_TIME));
                }
                finally {
                    // Closes the reader even when reading the header throws, before the exception
                    // reaches the outer catch.
                    reader.close();
                }
                if (crs != null) {
                    return crs.getCode() + "";
                }
            }

            // geojson are WGS84
            if (fileName.endsWith(".geojson")) {
                return "4326";
            }

            // POD
            if (fileName.endsWith(".pod")) {
                crs = CRSFactory.findCRS(VortexProvider.getFileCRS(fileName));
                if (crs != null) {
                    return crs.getCode() + "";
                }
            }

            // Try Mesh
            defaultCRS = MeshUtils.getCRS(fileName);
            if (defaultCRS != null) {
                return defaultCRS;
            }
        }
        catch (Exception e) {
            Message.printError("BrowseManagePanel", e, "Error while get source CRS");
        }

        // Default CRS
        defaultCRS = BrowseManagePanel.getDefaultCRS(currentViewportForOptimized);
        Message.printWarning("BrowseManagePanel", "We use default CRS '" + defaultCRS + "'!");
        return defaultCRS;
    }

    /**
     * Set a new file path to the tab panel (except on the currently selected tab).
     *
     * @param comp The currently selected tab component
     * @param f    The new file to show
     */
    public void tryToSetOtherTab(JPanel comp, File f) {
        // Offers the file to each sub-panel of the current mode in tab order, skipping the one
        // whose tab is comp. The first that accepts it gets its tab selected, and the loop stops.
        // For example, with comp equal to imageTab in convert mode, vector is tried first, then
        // point cloud. Georeference mode does nothing.
        if (comp == null) {
            return;
        }

        if (panelType.equals(TYPE_CONVERT)) {
            if (comp != imageTab) {
                Message.print("BrowseManagePanel", "Try to show 'image' tab (" + TYPE_CONVERT + ")");
                boolean success = convertImagePanel.tryToSetThisTab(f);
                if (success) {
                    navigateToImageTab();
                    return;
                }
            }
            if (comp != vectorTab) {
                Message.print("BrowseManagePanel", "Try to show 'vector' tab (" + TYPE_CONVERT + ")");
                boolean success = convertVectorPanel.tryToSetThisTab(f);
                if (success) {
                    navigateToVectorTab();
                    return;
                }
            }
            if (comp != pointCloudTab) {
                Message.print("BrowseManagePanel", "Try to show 'point cloud' tab (" + TYPE_CONVERT + ")");
                boolean success = convertPointCloudPanel.tryToSetThisTab(f);
                if (success) {
                    navigateToPointCloudTab();
                    return;
                }
            }
        }
        else if (panelType.equals(TYPE_OPTIMIZE)) {
            // In a simplified application imageTab is null, so this check always passes and the
            // optimize image sub-panel is still offered the file. Its tab cannot be selected,
            // though.
            if (comp != imageTab) {
                Message.print("BrowseManagePanel", "Try to show 'image' tab (" + TYPE_OPTIMIZE + ")");
                boolean success = optimizeImagePanel.tryToSetThisTab(f);
                if (success) {
                    navigateToImageTab();
                    return;
                }
            }
            if (comp != vectorTab) {
                Message.print("BrowseManagePanel", "Try to show 'vector' tab (" + TYPE_OPTIMIZE + ")");
                boolean success = optimizeVectorPanel.tryToSetThisTab(f);
                if (success) {
                    navigateToVectorTab();
                    return;
                }
            }
            if (comp != pointCloudTab) {
                Message.print("BrowseManagePanel", "Try to show 'point cloud' tab (" + TYPE_OPTIMIZE + ")");
                boolean success = optimizePointCloudPanel.tryToSetThisTab(f);
                if (success) {
                    navigateToPointCloudTab();
                    return;
                }
            }
            // Only optimize mode has a mesh step; convert mode never offers files to a mesh panel.
            if (comp != meshTab) {
                Message.print("BrowseManagePanel", "Try to show 'mesh' tab (" + TYPE_OPTIMIZE + ")");
                boolean success = optimizeMeshPanel.tryToSetThisTab(f);
                if (success) {
                    navigateToMeshTab();
                    return;
                }
            }
        }
    }

    /**
     * Only georeference mode creates the point cloud sub-panel; in other modes the project file is
     * ignored.
     */
    public void setGeoreferenceProjectFile(File f) {
        if (georeferencePointCloudPanel != null) {
            Message.print("BrowseManagePanel", "Set new Project File = " + f);
            georeferencePointCloudPanel.openGeoRefDataWithProjectFile(f);
        }
    }
}
