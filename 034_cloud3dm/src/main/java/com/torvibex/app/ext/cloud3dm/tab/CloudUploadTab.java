package com.torvibex.app.ext.cloud3dm.tab;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadPanel;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DRequest;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DResource;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Tab of the 3D Mapping Cloud extension: the uploaded and registered resources and, beside them,
 * the uploaded models (symbols), each in a table of its own.
 */
public final class CloudUploadTab {

    private CloudUploadResourceTab resourceTab;
    private CloudUploadSymbolTab symbolTab;
    private JTabbedPane tabbedPane;

    /**
     * @param cloudUploadPanel the upload panel the tables report their selection to
     */
    public CloudUploadTab(CloudUploadPanel cloudUploadPanel) {
        resourceTab = new CloudUploadResourceTab(cloudUploadPanel);
        symbolTab = new CloudUploadSymbolTab(cloudUploadPanel);
        tabbedPane = OrbitComponents.createTabbedPane();
        tabbedPane.addTab(Settings.getLanguage("cloud_upload.tab.resources", "Resources"), resourceTab.getMainComponent());
        tabbedPane.addTab(Settings.getLanguage("cloud_upload.tab.symbols", "Models"), symbolTab.getMainComponent());
    }

    /**
     * Returns the main component of the tab.
     *
     * @return the component holding both tables
     */
    public final JComponent getComponent() {
        return tabbedPane;
    }

    /**
     * Rebuilds both tables from the resources and symbols of a request (empty for null).
     *
     * @param mapping3DRequest the request, or null when signed out
     */
    public final void refreshTab(Mapping3DRequest mapping3DRequest) {
        resourceTab.refreshTab(mapping3DRequest);
        symbolTab.refreshTab(mapping3DRequest);
    }

    /**
     * Selects the resource, or else the model, with an id and shows its table; null clears both
     * selections.
     *
     * @param id the resource id, or null
     */
    public final void selectRow(Long id) {
        if (id == null) {
            resourceTab.selectRow(null);
            symbolTab.selectRow(null);
        } else if (resourceTab.selectRow(id)) {
            tabbedPane.setSelectedIndex(0);
        } else if (symbolTab.selectRow(id)) {
            tabbedPane.setSelectedIndex(1);
        }
    }

    /**
     * Adds a resource just registered to the resource table.
     *
     * @param mapping3DResource the resource (ignored when null)
     */
    public final void addResourceToTab(Mapping3DResource mapping3DResource) {
        resourceTab.addResourceToTab(mapping3DResource);
    }
}
