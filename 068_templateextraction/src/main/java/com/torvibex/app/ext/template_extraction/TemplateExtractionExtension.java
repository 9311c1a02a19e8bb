package com.torvibex.app.ext.template_extraction;

import com.torvibex.app.ext.template_extraction.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;

import java.awt.Image;
import java.io.File;
import java.util.Properties;

/**
 * Sidebar extension. Its fields stay null until createExtension runs, so most getters below depend
 * on that call having happened first.
 */
@SuppressWarnings("unused")
public final class TemplateExtractionExtension extends AbstractExtension implements SideBarAreaListener {
    private Application application;
    private String extensionName;
    private String extensionDirectory;
    private String extensionType;
    private DataKey dataKey;
    private ControlPanel controlPanel;
    private SideBarArea sideBarArea;
    private PluginPanel pluginPanel;

    public TemplateExtractionExtension() {

    }

    /**
     * Returns the name of the current extension instance.
     *
     * @return a String representing the name of the current extension instance.
     */
    @SuppressWarnings("unused")
    public final String getExtensionName() {
        return extensionName;
    }

    /**
     * Returns the type of the current extension instance.
     *
     * @return a String representing the type of the current extension instance.
     */
    @SuppressWarnings("unused")
    public final String getExtensionType() {
        return extensionType;
    }

    /**
     * Return the directory where this extension reads its resources.
     *
     * @return a File corresponding to the extension's home directory.
     */
    @SuppressWarnings("unused")
    public final File getExtensionDirectory() {
        // Throws NullPointerException if called before createExtension, because the File(String)
        // constructor rejects a null path.
        return new File(extensionDirectory);
    }

    @SuppressWarnings("unused")
    public final void saveToWorkspace(String fileName, DataKey dataKey) {
        // Not used by this extension
    }

    @SuppressWarnings("unused")
    public final void loadFromWorkspace(String fileName, DataKey dataKey) {
        // Not used by this extension
    }

    @SuppressWarnings("unused")
    public final Object getComponent(String componentKey) {
        return null;
    }

    @SuppressWarnings("unused")
    public final void activateWizard(String wizardId) {
        // Not used by this extension
    }

    @SuppressWarnings("unused")
    public final Object doAction(String actionKey, Object... parameters) throws Exception {
        return null;
    }

    /**
     * The order matters: application must be assigned before getWorkspace is called. controlPanel
     * must exist before the PluginPanel that wraps its component.
     */
    @Override
    public final void createExtension(Application app, I_Service service, String name, String dir, String type,
                                      int version, DataKey dataKey, Properties properties) throws Exception
    {
        this.application = app;
        this.extensionName = name;
        this.extensionDirectory = dir;
        this.extensionType = type;
        this.dataKey = dataKey;

        Message.print("TemplateExtractionExtension", "The properties of the 'template extraction' extension are : ");
        // dataKey may be null; in that case only the header line is printed.
        if (dataKey !=null)
            dataKey.print();

        controlPanel = new ControlPanel(this);
        sideBarArea = getWorkspace().getSidebarArea();
        pluginPanel = new PluginPanel(this, controlPanel.getComponent())
                .setLabel(ControlPanel.TEMPLATE_EXTRACTION_NAME);
        sideBarArea.addPanel(pluginPanel);
        sideBarArea.addListener(this);
    }

    @Override
    public final void openExtension() throws Exception {
        // Not used by this extension
    }

    @Override
    public final void closeExtension() throws Exception {
        sideBarArea.removeListener(this);
        sideBarArea.removePanel(pluginPanel);
    }

    /**
     * Returns application and allow this extension to perform complex operations on every resources of the
     * desktop.
     *
     * @return the application object which manages all resources of the desktop.
     */
    public final Application getApplication() {
        return application;
    }

    /**
     * Returns workspace which links all the widgets contained in the desktop.
     * @return the workspace object which manages all widgets of the desktop.
     */
    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    /**
     * Returns the UIF desktop which gives access to extensions to all UIF components.
     *
     * @return the UIF desktop.
     */
    @SuppressWarnings("unused")
    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    /**
     * Returns the DataSetList object which handles all the layers shown into the MapEditor.
     *
     * @return the DataSetList object which handles all the layers shown into the MapEditor.
     */
    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Returns true if the view3D is active.
     *
     * @return true if the view3D is active.
     */
    public final boolean isView3D() {
        return getDesktop().isView3D();
    }


    /**
     * Returns the recordable dataset selected in the dataset list. It returns null if there is none, if its first
     * model is not the one with id 1 or if that model's spatial object type is not 1.
     *
     * @return the recordable point dataset selected in the dataset list, or null.
     */
    @SuppressWarnings("unused")
    public final I_DataSet getRecordablePointDataSet() {
        // Any exception, including a null model definition, is logged and turned into null.
        // Callers therefore only need a null check.
        try {
            final ModelItem modelItem = getDataSetList().getRecordable();
            final I_DataSet dataSet = modelItem ==null ? null : modelItem.getDataSet();
            if (dataSet==null) {
                return null;
            }
            final Model[] models = dataSet.getModels();
            if (models == null || models.length == 0) {
                return null;
            }
            // Only the first model is examined; any further models in the dataset are ignored.
            final Model model = models[0];
            if (model.getId() != 1L)
                return null;

            final ModelDefinition modelDefinition = model.getDefinition();

            final int spatialObjectType = modelDefinition.getSpatialObjectType();
            if (spatialObjectType == 1) {
                return dataSet;
            }
            return null;
        } catch (Exception e) {
            Message.printError("TemplateExtractionExtension", e, "Error while get recordable dataset.");
            return null;
        }
    }

    /**
     * Returns true if the panel which contains the GUI of this template extraction extension is visible in the sidebar
     * area.
     * @return true if the panel is visible.
     */
    public final boolean isThisPanelVisibleInSidebar() {
        // Follows AWT isShowing: it is true only when the component and all its ancestors are
        // visible and displayed on screen. Calling this before createExtension throws
        // NullPointerException.
        return controlPanel.getComponent().isShowing();
    }


    /**
     * Returns the "template" directory which contains the predetermined templates with which the user can
     * directly launch an extraction task.
     *
     * @return the "template" directory of this extension.
     */
    public final File getTemplateDirectory() {
        // The leading separator does not make the path absolute, because File(parent, child)
        // resolves the child against the parent. For example, a directory "ext" gives
        // "ext/templates". If extensionDirectory is still null, the result is the absolute path
        // "/templates".
        return new File(extensionDirectory,"/templates");
    }


    /**
     * Returns image icon which represents a detected feature.
     *
     * @return image icon which represents a detected feature.
     */
    public static Image getImageDetectedPoint() {
        return Resources.getImage("pin_small_red.png");
    }

    /**
     * Returns image icon which represents the user-selected point.
     *
     * @return image icon which represents the user-selected point.
     */
    public static Image getImageUserCoordinate() {
        return Resources.getImage("pin_small_green.png");
    }

    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel panel, boolean hidden) {
        // Only panels becoming visible are of interest; hide events are ignored.
        if (hidden) return;

        final PluginPanel sidebarPluginPanel = pluginPanel;
        // Identity comparison: the sidebar notifies this listener for every panel, and only this
        // extension's own PluginPanel instance should trigger the combo box selection.
        if (sidebarPluginPanel == panel) {
            // this is the sidebar panel of this extension
            controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
