/*
 * Adds an image pixel editing panel to the application's sidebar. It also gives that panel access
 * to settings and pixel geometry held by the mapping extension. createExtension only stores the
 * application and identity strings. openExtension then builds the ControlPanel once, wraps it in a
 * PluginPanel added to the sidebar, and registers this class as a sidebar listener. It also tells
 * the mapping extension, when one exists, that the editor is available. Later sidebar visibility
 * events for that panel make the control panel zoom to the image extent when shown and refresh
 * when hidden. The colour, transparency, pixel value and rectangle getters look the mapping
 * extension up on every call and fall back to defaults or null without it.
 */
package com.torvibex.app.ext.image_pixel_creator;

import com.torvibex.app.ext.image_pixel_creator.control.ControlPanel;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.mapping.client.ImagePixelPreferencesManager;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

import javax.swing.JButton;

public final class ImagePixelCreatorExtension extends AbstractExtension implements SideBarAreaListener{

    private Application application;
    /**
     * Set by createExtension; getExtensionName and getExtensionType return these, so both give
     * null if called before createExtension.
     */
    private String extensionName;
    private String extensionGroup;
    private String extensionType;

    /**
     * Null until openExtension first runs, and used as the marker that the sidebar panel exists;
     * openExtension, closeExtension and changedVisiblePanel all test it. closeExtension does not
     * set it back to null.
     */
    private ControlPanel controlPanel;

    private SideBarArea sideBarArea;
    private PluginPanel pluginPanel;

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    @Override
    public void saveToWorkspace(String extensionName, DataKey snapshot) {

    }

    @Override
    public void loadFromWorkspace(String extensionName, DataKey snapshot) {

    }

    @Override
    public Object getComponent(String componentId) {
        return null;
    }

    @Override
    public void activateWizard(String s) {

    }

    @Override
    public Object doAction(String action, Object... parameters) throws Exception {
        return null;
    }

    @Override
    public void createExtension(Application mainApplication, I_Service mainService, String extensionName,
                                String extensionGroup, String extensionType, int extensionId, DataKey snapshot, Properties properties) throws Exception{

        // Only keeps references here; the sidebar panel is built later in openExtension, and every
        // application-backed getter below needs this call to have run first.
        this.application = mainApplication;
        this.extensionName = extensionName;
        this.extensionGroup = extensionGroup;
        this.extensionType = extensionType;
    }

    @Override
    public void openExtension() throws Exception {
        // A second call while the panel exists does nothing, so the panel and listener are added
        // once.
        if ( controlPanel == null ) {

            sideBarArea = getWorkspace().getSidebarArea();
            // The control panel gets this extension so it can reach the mapping-backed getters and
            // workspace helpers below.
            controlPanel = new ControlPanel(this);
            pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.IMAGE_PIXEL_CREATOR_DIALOG_TITLE);
            // Internal identifier, set apart from the visible label taken from ControlPanel's
            // title constant.
            pluginPanel.setInternName("image_annotation_creator");
            sideBarArea.addPanel(pluginPanel);
            // Registering as listener lets changedVisiblePanel react when this panel is shown or
            // hidden.
            sideBarArea.addListener(this);

            MappingExtension mappingExtension = findMappingExtension();

            // The mapping extension is optional; without it the editor still opens, but no
            // availability notice is sent.
            if (mappingExtension != null) {
                mappingExtension.setSettingImagePixelEditorAvailable();
            }
        }
    }

    @Override
    public void closeExtension() throws Exception {
        // Skipped when openExtension never built the panel, because sideBarArea and pluginPanel
        // would still be null. The listener is removed before the panel.
        if ( controlPanel != null ) {
            sideBarArea.removeListener(this);
            sideBarArea.removePanel(pluginPanel);
        }
    }

    public Application getApplication() {
        return application;
    }

    public UIFDesktop getDesktop() {
        return application.getDesktop();
    }

    public Workspace getWorkspace() {
        return application.getWorkspace();
    }

    public IPanoramaExtension[] getPanoramaExtensions() {
        return PanoramaExtensionUtils.getPanoramaExtensions(application);
    }


    public String changeSourceSelectionForMappingRunBasedExtensions(boolean is_last_image) {
        // Passes the flag and this extension's application to the panorama utility and returns its
        // string unchanged.
        return PanoramaExtensionUtils.changeSourceSelectionForMappingRunBasedExtensions(application, is_last_image);
    }

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean visible) {
        // The sidebar can report events for other panels; only this extension's own panel,
        // compared by reference, triggers a zoom or refresh.
        if ( controlPanel == null ) return;
        if ( pluginPanel == this.pluginPanel ) {
            if (visible) {
                controlPanel.zoomToImageExtent();
            } else {
                controlPanel.doRefreshPanel();
            }
        }
    }

    private MappingExtension findMappingExtension() {
        // Looked up again on each call rather than cached, so the getters below always follow
        // whether a mapping extension is present right now.
        return application.findExtension(MappingExtension.class);
    }

    /** Restore window */
    public void reattachWindows() {

        // Clicks the mapping extension's reattach button only when both the extension and its
        // button exist, then reattaches all workspace tabs in every case.
        MappingExtension mappingExtension = findMappingExtension();
        JButton reattachButton = null;
        if (mappingExtension != null) {

            reattachButton = mappingExtension.getReattachButton();
        }


        if (reattachButton != null) {

            reattachButton.doClick();
        }

        this.getWorkspace().getTabArea().reattachAllTabs();

    }

    public Color getImagePixelColor() {

        MappingExtension mappingExtension = findMappingExtension();
        // Without a mapping extension the preference manager's default pixel colour is returned.
        if (mappingExtension == null) {

            return ImagePixelPreferencesManager.DEFAULT_IMAGE_PIXEL_COLOR;

        } else {

            return mappingExtension.getImagePixelColor();

        }

    }

    public Color getSegmentationColor() {

        MappingExtension mappingExtension = findMappingExtension();
        // Same fallback pattern as getImagePixelColor, using the default segmentation colour.
        if (mappingExtension == null) {

            return ImagePixelPreferencesManager.DEFAULT_SEGMENTATION_COLOR;

        } else {

            return mappingExtension.getSegmentationColor();

        }

    }

    public double getSegmentationTransparency() {

        MappingExtension mappingExtension = findMappingExtension();
        if (mappingExtension == null) {

            // Fixed fallback transparency of 0.2, used only when no mapping extension is found.
            return 0.2;

        } else {

            return mappingExtension.getSegmentationTransparency();

        }

    }

    public boolean displayPixelValues() {

        MappingExtension mappingExtension = findMappingExtension();
        if (mappingExtension == null) {

            // Pixel values are not displayed when no mapping extension is found.
            return false;

        } else {

            return mappingExtension.displayPixelValues();

        }


    }

    public Rectangle2D.Double getPixelRectangle1(Point2D.Double position, double scale) {
        MappingExtension mappingExtension = findMappingExtension();
        // Returns null without a mapping extension, so callers must handle null. The Ctrl and
        // second-rectangle variants below use the same pattern, each delegating to its matching
        // mapping method.
        if (mappingExtension == null) return null;
        return mappingExtension.getPixelRectangle1(position, scale);
    }

    public Rectangle2D.Double getPixelRectangle1Ctrl(Point2D.Double position, double scale) {
        MappingExtension mappingExtension = findMappingExtension();
        if (mappingExtension == null) return null;
        return mappingExtension.getPixelRectangle1Ctrl(position, scale);
    }

    public Rectangle2D.Double getPixelRectangle2(Point2D.Double position, double scale) {
        MappingExtension mappingExtension = findMappingExtension();
        if (mappingExtension == null) return null;
        return mappingExtension.getPixelRectangle2(position, scale);
    }

    public Rectangle2D.Double getPixelRectangle2Ctrl(Point2D.Double position, double scale) {
        MappingExtension mappingExtension = findMappingExtension();
        if (mappingExtension == null) return null;
        return mappingExtension.getPixelRectangle2Ctrl(position, scale);
    }
}
