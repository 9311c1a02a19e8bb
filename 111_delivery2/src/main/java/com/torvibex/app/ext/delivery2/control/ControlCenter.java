/*
 * Runs the delivery side panel. It builds an options menu (new, open, open recent, close, delete)
 * and a name text field around a ProcessPanel, and holds the one currently open DeliveryDataType
 * in dataType. Menu actions, recent-item picks, Enter in the name field and project changes from
 * panorama viewers all route through here: they replace or change dataType, then call setPanels so
 * that the menus, the text field and the process panel match it, and they often notify the
 * extension's data-type listeners. While the process panel reports processing, the methods that
 * change data return early and the menus are disabled. Static helpers read delivery settings
 * straight from an XML file into Properties or a fence area, and the zoom helpers fit the desktop
 * viewport to the segment, fence or area-of-interest bounds.
 */
package com.torvibex.app.ext.delivery2.control;

import com.torvibex.app.ext.consolidation.process2.ConsolidationParameters;
import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.delivery2.manager.OpenListManager;
import com.torvibex.app.ext.delivery2.overlay.DeliveryOverlayMap2D;
import com.torvibex.app.ext.delivery2.overlay.DeliveryOverlayMap3D;
import com.torvibex.app.ext.delivery2.process.OptionCheck;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.interactive.path3D.areas.AreaGrid;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.JScrollMenu;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.RecentItemsManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Acts as project listener, recent-items listener, menu action listener and key listener for the
 * name field, so all user input for the panel lands in this one object and its shared dataType
 * field.
 */
public final class ControlCenter implements IProjectListener, RecentItemsManager.Listener, ActionListener, KeyListener {

    /**
     * Localized title used for the info dialogs shown when a recent delivery cannot be opened or
     * is already open; "Delivery" is the fallback text passed to Settings.getLanguage.
     */
    public static final String DELIVERY_DIALOG_TITLE = Settings.getLanguage("delivery.dialog.title", "Delivery");

    public static final String DELIVERY_LABEL = Settings.getLanguage("delivery.label", "Delivery");
    public static final String DELIVERY_NAME = Settings.getLanguage("delivery.name", "Delivery");

    /**
     * Owning extension; supplies the task manager, desktop, delivery directory, run lookups and
     * the data-type listener notifications.
     */
    private Delivery2Extension extension;

    /**
     * Currently open delivery, or null when none is open; nearly every method tests this for null
     * before using it, and menu and text-field state are derived from it.
     */
    private DeliveryDataType dataType;

    private JPanel panel;

    /**
     * Holds the selection and processing state that this class queries (isProcessing,
     * isCatalogListSelected and so on); its setPanel is driven from setPanels.
     */
    private ProcessPanel processPanel;

    private TaskManager taskManager;

    /**
     * Fills the Open Delivery popup; it is given this instance, and its size decides whether the
     * open menu is enabled.
     */
    private OpenListManager openListManager;

    private RecentItemsManager recentItemsManager;

    private FileOptionsMenuSideBar optionsMenuSideBar;

    /**
     * Name field of the side bar; Enter in it renames the delivery XML file (see keyPressed), and
     * updateTextField keeps its text and enabled state in step with dataType.
     */
    private JTextField textField;

    private JMenuItem newMenuItem;

    private JScrollMenu openMenu;

    private JMenuItem closeMenuItem;

    private JMenuItem deleteMenuItem;

    private JScrollMenu openRecentMenu;

    /**
     * Builds the whole panel. The menu items get this as action listener, the two popups are
     * handed to their list managers, and the process panel and overlays are created last, each
     * receiving this so they can call back into the methods below.
     */
    public ControlCenter(Delivery2Extension extension) {

        this.extension = extension;

        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

        // Copied once from the extension here; getTaskManager returns this cached reference.
        taskManager = this.extension.getTaskManager();

        OMenuButton button = OrbitLookAndFeel.createOptionsMenuButton();
        optionsMenuSideBar = new FileOptionsMenuSideBar(button);
        textField = optionsMenuSideBar.getTextField();
        textField.addKeyListener(this);

        this.newMenuItem = new JMenuItem(Settings.getLanguage("delivery.menu.item.new", "New Delivery"));
        newMenuItem.addActionListener(this);

        this.openMenu = new JScrollMenu(Settings.getLanguage("delivery.menu.item.open", "Open Delivery"));
        this.openListManager = new OpenListManager(this);
        openListManager.addManagedPopup(openMenu.getPopupMenu());
        button.add(openMenu);

        this.closeMenuItem = new JMenuItem(Settings.getLanguage("delivery.menu.item.close", "Close Delivery"));
        closeMenuItem.addActionListener(this);

        this.deleteMenuItem = new JMenuItem(Settings.getLanguage("delivery.menu.item.delete", "Delete Delivery"));
        deleteMenuItem.addActionListener(this);

        // Recent-deliveries list created under the name "ext_delivery" with 10 as its size
        // argument; entries are file paths added by touchItem and dropped by removeItem.
        this.recentItemsManager = RecentItemsManager.createFilesNameManager("ext_delivery", 10);

        this.openRecentMenu = new JScrollMenu(Settings.getLanguage("delivery.menu.item.open.recent", "Open Recent"));
        recentItemsManager.addManagedPopup(openRecentMenu.getPopupMenu());
        // Registers this so a picked recent entry arrives in recentItemSelected.
        recentItemsManager.addListener(this);

        button.add(newMenuItem);
        button.add(openMenu);
        button.add(openRecentMenu);
        button.add(closeMenuItem);
        button.add(deleteMenuItem);

        // Created after the menu items because updateMenuState and updateTextField, reached
        // through setPanels, read processPanel.
        this.processPanel = new ProcessPanel(this);

        panel.add(optionsMenuSideBar.getComponent(), VerticalLayout.place(0, true));
        panel.add(processPanel.getComponent(), VerticalLayout.place(5, true));

        // Both overlays are constructed only for their side effects with this as argument; no
        // reference to either is kept here.
        new DeliveryOverlayMap2D(this);
        new DeliveryOverlayMap3D(this);
    }

    /**
     * Registers this as project listener on the viewer of each panorama extension the delivery
     * extension knows; extensions whose viewer is null are skipped, and only viewers present at
     * call time are registered, so changedProject fires for those.
     */
    public final void addListeners() {

        for (IPanoramaExtension extension : extension.getPanoramaExtensions()) {

            IPanoramaViewer panoramaViewer = extension.getPanoramaViewer();

            if (panoramaViewer != null) {

                panoramaViewer.addProjectListener(this);
            }
        }
    }

    public final JComponent getComponent() {

        return panel;
    }

    public final void updateOpenListManager() {

        this.openListManager.createList();
    }

    public final DeliveryDataType getDeliveryDataType() {

        return dataType;
    }

    /**
     * Returns null when no delivery is open, otherwise the viewer the open delivery reports for
     * its structure.
     */
    public final IPanoramaViewer getStructurePanoramaViewer() {

        if (dataType == null) {

            return null;
        }

        return dataType.getStructurePanoramaViewer();
    }

    public final TaskManager getTaskManager() {

        return taskManager;
    }

    public final Delivery2Extension getDeliveryExtension() {

        return this.extension;
    }

    public final UIFDesktop getDesktop() {

        return getDeliveryExtension().getDesktop();
    }

    public final I_ViewportComponent getViewportComponent() {

        return getDesktop().getViewportComponent();
    }

    public final I_ViewportComponent getViewportComponent2D() {

        return getDesktop().getViewportComponent2D();
    }

    public final ViewerComponent getViewerComponent3D() {

        return getDesktop().getViewerComponent3D();
    }

    /**
     * The five queries below only forward to the process panel, so their answers reflect its
     * current widgets, not the saved XML.
     */
    public final boolean isCatalogListSelected() {

        return processPanel.isCatalogListSelected();
    }

    public final boolean isSegmentSelected() {

        return processPanel.isSegmentSelected();
    }

    public final boolean hasPathComponentFile() {

        return processPanel.hasPathComponentFile();
    }

    public final boolean useFenceBoundry() {

        return processPanel.useFenceBoundry();
    }

    public final boolean useAreaDataset() {

        return processPanel.useAreaDataset();
    }

    /**
     * Renders the main viewport returned by the desktop.
     */
    public final void repaintMapcanvas() {

        getViewportComponent().render();
    }

    /**
     * Forwards every argument unchanged and in the same order to the open delivery so that it
     * writes them into its XML file. Nothing happens when no delivery is open, and any exception
     * is logged, not rethrown, so callers cannot tell whether the write succeeded.
     */
    public final void setValuesInXMLFile(String vectorFormat,
                                         String imageOriginal, String imageOriginalType,
                                         String imageProcessed,
                                         String[] layers, String[] layerNames, WKTObject fenceBoundry,
                                         String imageProcessedType,
                                         String pointCloudFormat, String imagePath, String imageBackface,
                                         String classify, String imageZip,
                                         boolean useProcessedVectors,
                                         String pathComponentFile,
                                         boolean usePathComponentFile,
                                         String pointCloudType,
                                         boolean removeOldPointClouds,
                                         boolean filterOutLowerPoints,
                                         int imageOptimize, int imageProcessedQuality, String imageProcessedCompression, int imageProcessedThreshold, String imageProcessedBackface,
                                         String segmentType,
                                         boolean usePointCloudDensity,
                                         boolean usePointDensityAverage,
                                         boolean pointCloudWriteTimeStamp,
                                         int pointCloudFilterPoints,
                                         double pointCloudDensity,
                                         boolean createImageSubDirs) {

        try {

            if (dataType != null) {


                dataType.setValuesInXMLFile(vectorFormat,
                        imageOriginal,
                        imageOriginalType,
                        imageProcessed,
                        layers,
                        layerNames,
                        fenceBoundry,
                        imageProcessedType,
                        pointCloudFormat,
                        imagePath,
                        imageBackface,
                        classify,
                        imageZip,
                        useProcessedVectors,
                        pathComponentFile,
                        usePathComponentFile,
                        pointCloudType,
                        removeOldPointClouds,
                        filterOutLowerPoints,
                        imageOptimize,
                        imageProcessedQuality,
                        imageProcessedCompression,
                        imageProcessedThreshold,
                        imageProcessedBackface,
                        segmentType,
                        usePointCloudDensity,
                        usePointDensityAverage,
                        pointCloudWriteTimeStamp,
                        pointCloudFilterPoints,
                        pointCloudDensity,
                        createImageSubDirs);
            }

        } catch (Exception e) {

            Message.printError("ControlCenter", e, "Set new values in xml-file");
        }
    }

    /**
     * Closes the project of any current delivery and puts a fresh, unopened DeliveryDataType in
     * dataType. Callers must then open or create a project on it and set dataType back to null if
     * that fails; until then dataType is non-null but holds no project.
     */
    private void replaceDataType() throws Exception {

        if (dataType != null) {

            dataType.closeProject();
        }

        dataType = new DeliveryDataType(this);
    }

    /**
     * Opens the delivery stored in xmlFilePath. The delivery directory must exist, else only an
     * error is logged. A missing XML file returns at once, leaving the panels and the current
     * delivery untouched. Otherwise the current delivery is closed and replaced and the new one
     * opened; on failure dataType ends up null, on success the delivery's recent name is recorded.
     * Panels are refreshed and the view zoomed in every case except the missing-file return.
     */
    public final void openDeliveryDataType(String xmlFilePath) throws Exception {

        File deliveryDirectory = getDeliveryExtension().getDeliveryDirectory();

        if (deliveryDirectory != null && deliveryDirectory.exists() == true) {

            File xmlFile = new File(xmlFilePath);

            if (xmlFile.exists() == false) {

                return;
            }

            Message.print("ControlCenter", "Open delivery datatype with xml-file '" + xmlFile + "'");

            // closeDataType runs first so that listeners are told of the close and dataType is
            // already null, so replaceDataType finds nothing left to close.
            closeDataType();
            replaceDataType();

            boolean openProject = dataType.openProject(deliveryDirectory, xmlFile);

            if (openProject == false) {

                Message.printError("ControlCenter", "Can't open datatype 'delivery'");
                // Drops the half-initialized object so that the rest of the class sees no open
                // delivery rather than one without a project.
                dataType = null;

            } else {

                addDeliveryToRecentManager(dataType.getRecentFileName());
            }

        } else {

            Message.printError("ControlCenter", "Directory with deliveries not exists");
        }

        // Passes false to the process panel, and zoomToBounds returns at once when the open failed
        // and dataType is null.
        setPanels(false);

        zoomToBounds();
    }

    /**
     * Closes and forgets the open delivery, refreshes the panels and notifies the extension's
     * listeners with true; with no delivery open it does nothing, listeners included.
     */
    private void closeDataType() throws Exception {

        if (dataType != null) {

            dataType.closeProject();
            dataType = null;

            setPanels(false);
            getDeliveryExtension().informChangeDataTypeListeners(true);
        }
    }

    /**
     * Touches the path in the recent list; the recent-items manager decides where the path is
     * placed in that list.
     */
    public final void addDeliveryToRecentManager(String filePath) {

        recentItemsManager.touchItem(filePath);
    }

    public final void removeDeliveryFromRecentManager(String filePath) {

        recentItemsManager.removeItem(filePath);
    }

    /**
     * Enables the menu entries from the current state: during processing all five are disabled;
     * otherwise New is always on, Open needs at least one entry in the open list, Open Recent at
     * least one recent item, and Close and Delete need an open delivery. For example, with three
     * open-list entries, no recent items and no delivery, only New and Open are enabled.
     */
    private void updateMenuState() {

        if (processPanel.isProcessing() == true) {

            newMenuItem.setEnabled(false);
            openMenu.setEnabled(false);
            openRecentMenu.setEnabled(false);
            closeMenuItem.setEnabled(false);
            deleteMenuItem.setEnabled(false);

            return;
        }

        newMenuItem.setEnabled(true);

        if (openListManager.size() == 0) {

            openMenu.setEnabled(false);

        } else {

            openMenu.setEnabled(true);
        }

        if (recentItemsManager.getRecentItems().length == 0) {

            openRecentMenu.setEnabled(false);

        } else {

            openRecentMenu.setEnabled(true);
        }

        if (dataType == null) {

            closeMenuItem.setEnabled(false);
            deleteMenuItem.setEnabled(false);

            return;
        }

        closeMenuItem.setEnabled(true);
        deleteMenuItem.setEnabled(true);
    }

    /**
     * During processing the field is disabled but keeps its text; with no delivery it is disabled
     * and emptied; otherwise it is enabled and shows the delivery name, which is the value a
     * rename via Enter starts from.
     */
    private void updateTextField() {

        if (processPanel.isProcessing() == true) {

            textField.setEnabled(false);

            return;
        }

        if (dataType == null) {

            textField.setEnabled(false);
            textField.setText("");

            return;
        }

        textField.setEnabled(true);
        textField.setText(dataType.getName());
    }

    /**
     * Lighter refresh for the start and end of processing: it updates only the menus and text
     * field, without calling processPanel.setPanel or rebuilding the open list.
     */
    public final void setPanelWhenProcessing() {

        updateMenuState();
        updateTextField();
    }

    /**
     * Full refresh after any change to dataType or its lists. The flag is handed to the process
     * panel only, and the open list is rebuilt on each call, so new XML files in the delivery
     * directory show up after any refresh.
     */
    public final void setPanels(boolean isDataTypeChanged) {

        processPanel.setPanel(isDataTypeChanged);

        updateOpenListManager();

        updateMenuState();
        updateTextField();
    }

    /**
     * Rejects both infinities and NaN; for example a size of 1.0 / 0.0 (positive infinity) or 0.0
     * / 0.0 (NaN) returns false, while 0.0 or -5.0 returns true.
     */
    private static boolean isFinite(double value) {

        if (value == Double.NEGATIVE_INFINITY) {

            return false;
        }

        if (value == Double.POSITIVE_INFINITY) {

            return false;
        }

        if (Double.isNaN(value) == true) {

            return false;
        }

        return true;
    }

    /**
     * Fits the viewport to the given bounds. Null or invalid bounds are ignored. A view with no
     * CRS adopts the CRS of the bounds, and the bounds are then transformed into the view CRS.
     * Sizes that are infinite or NaN after that transform are logged and the view is left as it
     * was. The new view definition is set back on the viewport and rendered.
     */
    private static void zoomViewportTo(I_ViewportComponent viewportComponent, CRSSpatialBounds crsSpatialBounds) {

        if (crsSpatialBounds == null) {

            return;
        }

        if (crsSpatialBounds.getBounds().isValid() == false) {

            return;
        }

        ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();

        if (viewDefinition.getCRS() == null) {

            // Without this the transformTo call below would have no target CRS on the first zoom
            // of an empty view.
            viewDefinition.setCRS(crsSpatialBounds.getCRS());
        }

        crsSpatialBounds = crsSpatialBounds.transformTo(viewDefinition.getCRS());

        double sizeY = crsSpatialBounds.getBounds().getSizeY();
        double sizeX = crsSpatialBounds.getBounds().getSizeX();

        if (isFinite(sizeY) == false || isFinite(sizeX) == false) {

            Message.printError("ControlCenter", "Invalid bounds with height '" + sizeY + "' and width '" + sizeX + "'");

            return;
        }

        SpatialBounds spatialBounds = crsSpatialBounds.getBounds();

        CRS crs = CRSFactory.findCRS(viewDefinition.getCRS());

        // Works on a copy so that extendMargin does not change the bounds object held by
        // crsSpatialBounds.
        spatialBounds = spatialBounds.copy();

        // Only projected CRSs get a margin: half the larger side. For example, bounds 200 by 100
        // give margin 200 and extendMargin is called with 100; for a CRS that is not projected the
        // bounds are used as they are.
        if (crs.isProjected() == true) {

            double margin = Math.max(spatialBounds.getSizeY(), spatialBounds.getSizeX());
            spatialBounds.extendMargin(margin * 0.5, false);
        }

        viewDefinition.setBoundsSystemArea(spatialBounds);

        viewportComponent.getViewport().setViewDefinition(viewDefinition);
        viewportComponent.render();
    }

    /**
     * Called when the fence option is toggled. It zooms only when the delivery's source type is
     * "CatalogList", because in segment mode the fence does not affect which bounds zoomToBounds
     * picks. Errors are logged.
     */
    public final void zoomToBoundsWhenFenceOption() {

        try {

            if (dataType != null) {

                String sourceType = dataType.getSourceType();

                if (sourceType.equals("CatalogList") == true) {

                    zoomToBounds();
                }
            }

        } catch (Exception e) {

            Message.printError("ControlCenter", e, "Error while zoom to when clicking fence option");
        }
    }

    /**
     * Picks the bounds to show from the delivery's source type. Any source other than
     * "CatalogList" uses the segment line's bounds in the segment CRS. "CatalogList" uses the
     * fence area when the fence is enabled, else the areas of interest when the dataset option is
     * on, else nothing. No zoom happens when the chosen geometry is null, and errors are logged.
     */
    public final void zoomToBounds() {

        try {

            if (dataType == null) {

                return;
            }

            String sourceType = dataType.getSourceType();

            if (sourceType.equals("CatalogList") == false) {

                SpatialLine spatialLine = dataType.getSegmentSpatialLine();

                if (spatialLine != null) {

                    String crs = dataType.getSegmentSpatialLineCRS();

                    CRSSpatialBounds crsSpatialBounds = new CRSSpatialBounds(crs, spatialLine.getBounds());

                    zoomViewportTo(getViewportComponent(), crsSpatialBounds);
                }


            } else {

                if (dataType.getUseFence() == true) {

                    SpatialArea spatialArea = dataType.getFenceBoundryArea();

                    if (spatialArea != null) {

                        String crs = dataType.getFenceBoundryCRS();

                        CRSSpatialBounds crsSpatialBounds = new CRSSpatialBounds(crs, spatialArea.getBounds());

                        zoomViewportTo(getViewportComponent(), crsSpatialBounds);
                    }

                    // With the fence enabled the dataset bounds are never tried, even when the
                    // fence area is null.
                    return;

                } else if (dataType.getUseDataset() == true) {

                    // This may return null; zoomViewportTo treats null as nothing to zoom to.
                    CRSSpatialBounds crsSpatialBounds = dataType.getBoundsAreasOfInterest();

                    zoomViewportTo(getViewportComponent(), crsSpatialBounds);
                }
            }

        } catch (Exception e) {

            Message.printError("ControlCenter", e, "Error while zoom to");
        }
    }

    /**
     * Collects the declaration of each run the extension finds for the catalog declaration. On an
     * exception it logs and returns what it gathered so far, so the result is an empty array,
     * never null, when nothing was found or the lookup failed early.
     */
    public static ProjectDeclaration[] getRunDeclarations(Delivery2Extension deliveryExtension,
                                                          ProjectDeclaration catalogDeclaration) {

        ArrayList declarations = new ArrayList();

        try {

            Project[] runs = deliveryExtension.getRuns(catalogDeclaration);

            for (int i = 0; i < runs.length; i++) {

                declarations.add(runs[i].getDeclaration());
            }

        } catch (Exception e) {

            Message.printError("ControlCenter", e, "Error while get Mapping Resource declarations.");
        }

        return (ProjectDeclaration[]) declarations.toArray(new ProjectDeclaration[0]);
    }

    /**
     * Returns {start, stop} from the delivery's segment times, in that order. It returns null when
     * there is no delivery or when either time is exactly 0, which is taken as not set; for
     * example start 100.5 and stop 0 gives null, while start 100.5 and stop 250.0 gives {100.5,
     * 250.0}.
     */
    public static double[] getTimeRange(DeliveryDataType dataType) throws Exception {

        if (dataType == null) {

            return null;
        }

        double segmentStartTime = dataType.getSegmentStartTime();

        if (segmentStartTime == 0) {

            return null;
        }

        double segmentStopTime = dataType.getSegmentStopTime();

        if (segmentStopTime == 0) {

            return null;

        }

        return new double[]{segmentStartTime, segmentStopTime};
    }

    /**
     * True when the catalog list is selected and the given delivery has catalog runs or run
     * groups, or when the segment option is selected and the delivery has a segment run. The
     * delivery passed in is used, not the field. Any exception, a null argument included, is
     * logged and reported as false.
     */
    public final boolean checkSelectedSomething(DeliveryDataType dataType) {

        try {

            if (isCatalogListSelected() == true && dataType.hasCatalogRuns() == true) {

                return true;
            }

            if (isCatalogListSelected() == true && dataType.hasCatalogRunGroups() == true) {

                return true;
            }

            if (isSegmentSelected() == true && dataType.getSegmentRun() != null) {

                return true;
            }

            return false;

        } catch (Exception e) {

            Message.printError("ControlCenter", e, "Error while check selected something");

            return false;
        }
    }

    /**
     * Reads the delivery's XML file and delegates to the File overload.
     */
    public static Properties getProperties(DeliveryDataType dataType) throws Exception {

        return getProperties(dataType.getXMLFile());
    }

    /**
     * Reads each consolidation setting from the XML file through DeliveryDataType's static
     * getters; numbers and booleans become strings by appending "". The arguments are positional,
     * so their order must match the parameter order of ConsolidationParameters.getProperties.
     */
    public static Properties getProperties(File xmlFile) throws Exception {

        return ConsolidationParameters.getProperties(xmlFile.getPath(),
                DeliveryDataType.getVectorFormat(xmlFile),

                DeliveryDataType.getImageOriginal(xmlFile) + "",
                DeliveryDataType.getImageOriginalType(xmlFile),

                DeliveryDataType.getImageProcessed(xmlFile) + "",
                DeliveryDataType.getImageProcessedType(xmlFile),

                DeliveryDataType.getImageOptimize(xmlFile) + "",
                DeliveryDataType.getImageProcessedBlurring(xmlFile) + "",

                DeliveryDataType.getPointCloudFormat(xmlFile),
                DeliveryDataType.getPointCloudType(xmlFile),

                DeliveryDataType.getCreateImageSubDirs(xmlFile) + "");
    }

    public static Properties getImageProperties(DeliveryDataType dataType) throws Exception {

        return getImageProperties(dataType.getXMLFile());
    }

    /**
     * Builds the image-writing properties under the keys quality, pixelsize, compression and
     * threshold, with the integers turned into decimal strings, for example a quality of 85
     * becomes "85". Properties rejects null values, so a null compression from the XML makes
     * setProperty throw a NullPointerException.
     */
    public static Properties getImageProperties(File xmlFile) throws Exception {

        int quality = DeliveryDataType.getImageProcessedQuality(xmlFile);
        int pixelsize = DeliveryDataType.getImageProcessedPixelsize(xmlFile);
        int threshold = DeliveryDataType.getImageProcessedThreshold(xmlFile);
        String compression = DeliveryDataType.getImageProcessedCompression(xmlFile);

        Properties prop = new Properties();
        prop.setProperty("quality", quality + "");
        prop.setProperty("pixelsize", pixelsize + "");
        prop.setProperty("compression", compression);
        prop.setProperty("threshold", threshold + "");

        return prop;
    }

    public static Properties getPointCloudProperties(DeliveryDataType dataType) throws Exception {

        return getPointCloudProperties(dataType.getXMLFile());
    }

    /**
     * Builds point-cloud writer properties: the three attribute flags are set through
     * StandardWriters under the standard attribute names, and the filter threshold and density are
     * stored as text under density.filter.threshold and block.size, for example a density of 0.5
     * becomes "0.5".
     */
    public static Properties getPointCloudProperties(File xmlFile) throws Exception {

        boolean writeGpsTimeStamp = DeliveryDataType.getPointCloudStripAttributesTimestamp(xmlFile);
        boolean writeColorAttribute = DeliveryDataType.getPointCloudStripAttributesRGB(xmlFile);
        boolean writeIntensityAttribute = DeliveryDataType.getPointCloudStripAttributesIntensity(xmlFile);
        int filterThreshold = DeliveryDataType.getPointCloudFilterPoints(xmlFile);
        double blockDensity = DeliveryDataType.getPointCloudDensity(xmlFile);

        Properties properties = new Properties();
        StandardWriters.setWriteAttributeOption(properties, StandardAttributes.GPS_TIME.getName(), writeGpsTimeStamp);
        StandardWriters.setWriteAttributeOption(properties, StandardAttributes.COLOR.getName(), writeColorAttribute);
        StandardWriters.setWriteAttributeOption(properties, StandardAttributes.INTENSITY.getName(), writeIntensityAttribute);
        properties.setProperty("density.filter.threshold", filterThreshold + "");
        properties.setProperty("block.size", blockDensity + "");

        return properties;
    }

    public static SpatialArea getFenceArea(DeliveryDataType dataType) throws Exception {

        return getFenceArea(dataType.getXMLFile());
    }

    /**
     * Returns the fence from the XML file as an area in CRS "4326". It returns null when the fence
     * option is off, the WKT or its CRS is null or empty, or the WKT cannot be read. A fence in
     * another CRS is transformed first. The cast throws ClassCastException when the WKT describes
     * something other than an area.
     */
    public static SpatialArea getFenceArea(File xmlFile) throws Exception {

        boolean useFenceBoundry = DeliveryDataType.getUseFence(xmlFile);

        if (useFenceBoundry == false) {

            return null;
        }

        String wktSpatialArea = DeliveryDataType.getFenceBoundry(xmlFile);

        if (wktSpatialArea == null || wktSpatialArea.length() == 0) {

            return null;
        }

        String crs = DeliveryDataType.getFenceBoundryCRS(xmlFile);

        if (crs == null || crs.length() == 0) {

            return null;
        }

        SpatialObject spatialObject = WellKnownText.readObject(wktSpatialArea);

        if (spatialObject == null) {

            return null;
        }

        if (crs.equals("4326") == false) {

            spatialObject = spatialObject.transformCRS(crs, "4326");
        }

        return (SpatialArea) spatialObject;
    }

    /**
     * Transforms the grid's spatial object to CRS "4326" and casts it to an area; the cast fails
     * for a grid whose object is not an area.
     */
    public static SpatialArea getFenceAreaByAreaDataset(AreaGrid areaGrid) throws Exception {

        return (SpatialArea) areaGrid.getCRSSpatialObject().transformTo("4326").getObject();
    }

    /**
     * False when no delivery is open, otherwise the delivery decides whether the named run belongs
     * to it.
     */
    public final boolean isDeliveryRun(String name) {

        if (getDeliveryDataType() == null) {

            return false;
        }

        return getDeliveryDataType().isDeliveryRun(name);
    }

    /**
     * Adds one catalog run to the open delivery. It is ignored for a null declaration, while
     * processing, or with no delivery open. The run is looked up through the extension and added
     * only when OptionCheck.checkRun accepts it, and panels are refreshed only when something was
     * added.
     */
    public final void addDeliveryRun(ProjectDeclaration declaration) {

        if (declaration == null) {

            return;
        }

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (getDeliveryDataType() == null) {

            return;
        }

        Project run = getDeliveryExtension().getRun(declaration);

        if (OptionCheck.checkRun(run) == true) {

            getDeliveryDataType().addCatalogRun(declaration);

            setPanels(true);
        }
    }

    /**
     * Batch form of addDeliveryRun: each declaration is checked separately and only accepted runs
     * are added; panels are refreshed once at the end, and only if at least one run was added. For
     * example, three declarations of which one passes the check give one added run and one
     * refresh.
     */
    public final void addDeliveryRuns(ProjectDeclaration[] declarations) {

        if (declarations == null || declarations.length == 0) {

            return;
        }

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (getDeliveryDataType() == null) {

            return;
        }

        boolean isAdd = false;

        for (int i = 0; i < declarations.length; i++) {

            ProjectDeclaration declaration = declarations[i];
            Project run = getDeliveryExtension().getRun(declaration);

            if (OptionCheck.checkRun(run) == true) {

                getDeliveryDataType().addCatalogRun(declaration);

                isAdd = true;
            }
        }

        if (isAdd == true) {

            setPanels(true);
        }
    }

    /**
     * Removes one catalog run under the same guards as adding, but without a run check, and always
     * refreshes afterwards.
     */
    public final void removeDeliveryRun(ProjectDeclaration declaration) {

        if (declaration == null) {

            return;
        }

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (getDeliveryDataType() == null) {

            return;
        }

        getDeliveryDataType().removeCatalogRun(declaration);

        setPanels(true);
    }

    /**
     * Removes each declaration in turn and refreshes the panels once at the end; elements of the
     * array are passed on as they are, with no null check per element.
     */
    public final void removeDeliveryRuns(ProjectDeclaration[] declarations) {

        if (declarations == null || declarations.length == 0) {

            return;
        }

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (getDeliveryDataType() == null) {

            return;
        }

        for (int i = 0; i < declarations.length; i++) {

            ProjectDeclaration declaration = declarations[i];

            getDeliveryDataType().removeCatalogRun(declaration);
        }

        setPanels(true);
    }

    /**
     * False when no delivery is open, otherwise the delivery decides whether the named run group
     * belongs to it.
     */
    public final boolean isDeliveryRunGroup(String name) {

        if (getDeliveryDataType() == null) {

            return false;
        }

        return getDeliveryDataType().isDeliveryRunGroup(name);
    }

    /**
     * Like addDeliveryRun but for a run group: the group project is checked with
     * OptionCheck.checkRuns rather than checkRun before it is added.
     */
    public final void addDeliveryRunGroup(ProjectDeclaration declaration) {

        if (declaration == null) {

            return;
        }

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (getDeliveryDataType() == null) {

            return;
        }

        Project runGroup = getDeliveryExtension().getRunGroup(declaration);

        if (OptionCheck.checkRuns(runGroup) == true) {

            getDeliveryDataType().addCatalogRunGroup(declaration);

            setPanels(true);
        }
    }

    /**
     * Removes a run group under the same guards as removeDeliveryRun and always refreshes
     * afterwards.
     */
    public final void removeDeliveryRunGroup(ProjectDeclaration declaration) {

        if (declaration == null) {

            return;
        }

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (getDeliveryDataType() == null) {

            return;
        }

        getDeliveryDataType().removeCatalogRunGroup(declaration);

        setPanels(true);
    }

    /**
     * Empties both catalog lists of the open delivery, unless processing is running or no delivery
     * is open, and refreshes the panels.
     */
    public final void clearDeliveryLists() {

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (getDeliveryDataType() == null) {

            return;
        }

        getDeliveryDataType().clearCatalogLists();

        setPanels(true);
    }

    /**
     * True only when a delivery is open and it has at least one catalog run or run group.
     */
    public final boolean hasDeliveryLists() {

        if (getDeliveryDataType() == null) {

            return false;
        }

        if (getDeliveryDataType().hasCatalogRunGroups() == false && getDeliveryDataType().hasCatalogRuns() == false) {

            return false;
        }

        return true;
    }

    public final boolean hasDeliveryDataType() {

        if (getDeliveryDataType() == null) {

            return false;
        }

        return true;
    }

    /**
     * Dispatches on the event source; the New, Close and Delete checks are separate ifs on the
     * source. Entries in the open menu's popup are not menu items created here, so none of these
     * checks match them. Any exception is logged.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        try {

            if (e.getSource() == newMenuItem) {

                // New follows the same close-replace-create steps as openDeliveryDataType, with
                // createNewProject in place of openProject.
                File deliveryDirectory = getDeliveryExtension().getDeliveryDirectory();

                if (deliveryDirectory != null && deliveryDirectory.exists() == true) {

                    closeDataType();
                    replaceDataType();

                    boolean createNewProject = dataType.createNewProject(deliveryDirectory);

                    if (createNewProject == false) {

                        Message.printError("ControlCenter", "Can't create datatype 'delivery'");
                        dataType = null;

                    } else {

                        addDeliveryToRecentManager(dataType.getRecentFileName());
                    }

                } else {

                    Message.printError("ControlCenter", "Directory with deliveries not exists");
                }

                // Defaults, refresh and notification run even when the directory is missing or
                // creation failed, so the panel is reset to defaults in those cases as well.
                processPanel.setDefaultWhenStartNewDelivery();

                setPanels(false);
                getDeliveryExtension().informChangeDataTypeListeners(true);
            }

            if (e.getSource() == closeMenuItem) {

                closeDataType();
            }

            // Deletes the open delivery's project. On success its recent entry is removed before
            // dataType is cleared, since the recent name is read from it. On failure the delivery
            // stays open. The panels are refreshed and listeners notified with false in both
            // cases.
            if (e.getSource() == deleteMenuItem) {

                if (dataType != null) {

                    boolean deleteProject = dataType.deleteProject();

                    if (deleteProject == true) {

                        removeDeliveryFromRecentManager(dataType.getRecentFileName());
                        dataType = null;

                    } else {

                        Message.printError("ControlCenter", "Can't delete datatype 'delivery'");
                    }

                    setPanels(false);
                    getDeliveryExtension().informChangeDataTypeListeners(false);
                }
            }

        } catch (Exception ex) {

            Message.printError("ControlCenter", ex, "Error action menu item");
        }
    }

    /**
     * Reacts to a panorama viewer switching project, except while processing. The segment run is
     * cleared first. A project rejected by OptionCheck.checkRun also clears the segment path. An
     * accepted project becomes the segment run, and the segment path is cleared only when the
     * stored run file differs from the project file's path. Every case except processing ends with
     * setPanels(true).
     */
    public final void changedProject(IPanoramaViewer source) {

        if (processPanel.isProcessing() == true) {

            return;
        }

        if (dataType != null) {

            dataType.setSegmentRun(null);
        }

        if (OptionCheck.checkRun(source.getProject()) == false) {

            if (dataType != null) {

                dataType.clearSegmentPath();
            }

            setPanels(true);

            return;
        }

        if (dataType != null) {

            try {

                dataType.setSegmentRun(source.getProject());

                // The comparison is on path strings, so the same file reached through a different
                // path text also clears the segment path.
                if (dataType.getSegmentRunFile().equals(source.getProject().getProjectFile().getPath()) == false) {

                    dataType.clearSegmentPath();
                }

            } catch (Exception e) {

                Message.printError("ControlCenter", e, "Error while check segment path");
            }
        }

        setPanels(true);
    }

    /**
     * Handles a pick from this panel's recent list only. A null or missing file is removed from
     * the list and reported in a dialog. Picking the delivery that is already open shows a dialog
     * instead of reopening it. Otherwise the delivery is opened and listeners notified with true;
     * when one was open before, closeDataType inside openDeliveryDataType has already notified
     * them once.
     */
    public final void recentItemSelected(RecentItemsManager source, String filePath) {

        if (source == this.recentItemsManager) {

            try {

                if (filePath == null || new File(filePath).exists() == false) {

                    Message.print("ControlCenter", "Can't open this recent delivery");

                    removeDeliveryFromRecentManager(filePath);

                    String message = Settings.getLanguage("delivery.recent.dialog.message1", "Can't open this recent delivery!");
                    MessageDialog.showInfoDialog(panel, message, DELIVERY_DIALOG_TITLE);

                    return;
                }

                if (dataType != null) {

                    boolean sameXMLFile = dataType.sameXMLFile(filePath);

                    if (sameXMLFile == true) {

                        Message.print("ControlCenter", "Delivery already open");

                        String message = Settings.getLanguage("delivery.recent.dialog.message2", "Delivery already open!");
                        MessageDialog.showInfoDialog(panel, message, DELIVERY_DIALOG_TITLE);

                        return;
                    }
                }

                openDeliveryDataType(filePath);

                getDeliveryExtension().informChangeDataTypeListeners(true);

            } catch (Exception e) {

                Message.printError("ControlCenter", e, "Error while open recent delivery");
            }
        }
    }

    /**
     * Required by RecentItemsManager.Listener; changes to the list need no action here, since
     * updateMenuState reads the list directly on each refresh.
     */
    public final void recentItemsChanged(RecentItemsManager source) {
    }

    /**
     * Enter in the name field renames the open delivery's XML file to the field text. The old path
     * is captured first because getXMLFile returns the renamed file afterwards; on success the
     * recent entry is moved from the old path to the new one. setPanels then shows
     * dataType.getName() in the field again, whether or not the rename succeeded.
     */
    @Override
    public final void keyPressed(KeyEvent e) {

        if (textField == e.getSource() && e.getKeyCode() == KeyEvent.VK_ENTER) {

            if (dataType != null) {

                File xmlFileBefore = dataType.getXMLFile();

                boolean renameFiles = dataType.renameXMLFile(textField.getText());

                if (renameFiles == false) {

                    Message.printError("ControlCenter", "Error while rename xml file");

                } else {

                    removeDeliveryFromRecentManager(xmlFileBefore.getPath());
                    addDeliveryToRecentManager(dataType.getXMLFile().getPath());
                }

                setPanels(false);
            }
        }
    }

    /**
     * Key releases and typed characters need no handling; only keyPressed reacts to Enter.
     */
    @Override
    public final void keyReleased(KeyEvent e) {
    }

    @Override
    public final void keyTyped(KeyEvent e) {
    }
}
