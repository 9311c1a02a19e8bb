package com.torvibex.app.ext.parallel_extraction;

import com.torvibex.app.ext.parallel_extraction.control.ControlPanel;
import com.torvibex.app.ext.parallel_extraction.control.ParallelPreferencesPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Extension entry point. It builds the control tab and the preferences page, exposes the stored
 * preferences through typed getters and refreshes the tab when the Map 3D element changes
 * visibility.
 */
public final class ParallelExtractionExtension extends AbstractExtension implements WorkspaceElementListener {
    private Application application;

    private String extensionName;
    private String extensionVersion;
    private String extensionType;
    private DataKey dataKey;

    private ControlPanel controlPanel;
    private ParallelPreferencesPanel preferencesPanel;

    private TabArea tabArea;

    private PluginPanel controlPluginPanel;
    private PluginPanel preferencesPluginPanel;

    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    @Override
    public final void saveToWorkspace(String name, DataKey key) {

    }

    @Override
    public final void loadFromWorkspace(String name, DataKey key) {

    }

    @Override
    public final Object getComponent(String key) {
        return null;
    }

    @Override
    public final void activateWizard(String key) {

    }

    @Override
    public final Object doAction(String key, Object... arguments) throws Exception {
        return null;
    }

    /**
     * Call only after createExtension has run, because tabArea and controlPluginPanel are set
     * there.
     */
    public final void setTabVisibleOrInvisible(boolean visible){
        if(visible) {
            tabArea.addPanel(controlPluginPanel);
        } else {
            tabArea.removePanel(controlPluginPanel);
        }
    }

    @Override
    public final void createExtension(Application application, I_Service owner, String extensionName, String extensionVersion, String extensionType, int extensionNumber, DataKey dataKey, Properties properties) throws Exception {
        // These fields must be set first: the ParallelPreferencesPanel constructor reaches the
        // preference manager through getApplication.
        this.application = application;
        this.extensionName = extensionName;
        this.extensionVersion = extensionVersion;
        this.extensionType = extensionType;
        this.dataKey = dataKey;

        Message.print("ParallelExtractionExtension", "The properties of the 'parallel extraction' extension are:");
        if (dataKey != null){
            dataKey.print();
        }

        tabArea = getWorkspace().getTabArea();

        // The panels are built here, but the tab is only added or removed at the end, once tabArea
        // and controlPluginPanel exist.
        preferencesPanel = new ParallelPreferencesPanel(this);
        controlPanel = new ControlPanel(this);

        controlPluginPanel = new PluginPanel(this, controlPanel.getComponent())
                .setLabel(ControlPanel.PARALLEL_EXTRACTION_NAME);
        preferencesPluginPanel = new PluginPanel(this, preferencesPanel.getComponent())
                .setShortLabel(ControlPanel.PARALLEL_EXTRACTION_LABEL)
                .setLabel(ControlPanel.PARALLEL_EXTRACTION_NAME)
                .setIcon(Resources.getImageIcon(Settings.getLanguage("parallel_extraction.preferences.icon" , "prefs_par_extract.png")));

        // Applies the stored EnableTab value: the control tab is added if it is selected and
        // removed otherwise.
        preferencesPanel.doActionEnableTab();
    }

    @Override
    public final void openExtension() throws Exception {
        // Runs after createExtension, which built the panels registered and used here.
        getWorkspace().getPreferencePanel().addExtractPanel(preferencesPluginPanel, 22);
        controlPanel.addPanoramaListeners();
        getWorkspace().addElementListener(this);
    }

    @Override
    public final void closeExtension() throws Exception {
        getWorkspace().removeElementListener(this);
    }

    /**
     * Get the slice thickness at start
     *
     * @return thickness in meter
     */
    public final double getSliceThickness(){
        Properties preferences = preferencesPanel.getPreferences();
        // A missing key takes the definition default "0.1", and unparsable text falls back to 0.1.
        // No (0, 1] check happens here; only the preferences editor enforces it.
        return Numbers.getDouble(preferences.getProperty(ParallelPreferencesPanel.SLICE_THICKNESS.getName(),
                ParallelPreferencesPanel.SLICE_THICKNESS.getDefaultValue()),
                0.1);
    }

    /**
     * Set the slice thickness of currently added box by the preferences set
     */
    public final void setSliceThickness(){
        controlPanel.setSliceThickness(getSliceThickness());
    }

    /**
     * Calculate coordinates for step and box
     */
    public final void calculateStepCoordinates(){
        controlPanel.calculateStepCoordinates();
    }

    /**
     * Add or remove box from Map 3D
     *
     * @param addBox true => add box, false => remove box
     */
    public final void setShowSliceBox(boolean addBox){
        controlPanel.showSliceBox(addBox);
    }

    /**
     * Get the small step in meters
     *
     * @return small step in meter
     */
    public final double getSmallStep(){
        Properties preferences = preferencesPanel.getPreferences();
        // A missing key takes the definition default, and unparsable text falls back to 1.0.
        // Positivity is only enforced when the value is edited in the panel.
        return Numbers.getDouble(preferences.getProperty(ParallelPreferencesPanel.SMALL_STEP.getName(),
                ParallelPreferencesPanel.SMALL_STEP.getDefaultValue()),
                1.0);
    }

    /**
     * Get the normal step in meters
     *
     * @return normal step in meter
     */
    public final double getNormalStep(){
        Properties preferences = preferencesPanel.getPreferences();
        return Numbers.getDouble(preferences.getProperty(ParallelPreferencesPanel.NORMAL_STEP.getName(),
                ParallelPreferencesPanel.NORMAL_STEP.getDefaultValue()),
                2.0);
    }

    /**
     * Get the large step in meters
     *
     * @return large step in meter
     */
    public final double getLargeStep(){
        Properties preferences = preferencesPanel.getPreferences();
        return Numbers.getDouble(preferences.getProperty(ParallelPreferencesPanel.LARGE_STEP.getName(),
                ParallelPreferencesPanel.LARGE_STEP.getDefaultValue()),
                4.0);
    }

    /**
     * Show the slice box on Map3D
     *
     * @return true to add slice box, false otherwise
     */
    public final boolean showSliceBox(){
        Properties preferences = preferencesPanel.getPreferences();
        // Unparsable text yields false.
        return Numbers.getBoolean(preferences.getProperty(ParallelPreferencesPanel.SHOW_SLICE_BOX.getName(),
                ParallelPreferencesPanel.SHOW_SLICE_BOX.getDefaultValue()),
                false);
    }


    /*
     * Some getter
     */

    public final Application getApplication() {
        return application;
    }

    public final Workspace getWorkspace(){
        return getApplication().getWorkspace();
    }

    public final UIFDesktop getDesktop(){
        return getApplication().getDesktop();
    }

    public final PreferenceManager getPreferenceManager(){
        return getDesktop().getPreferenceManager();
    }

    public final DataSetList getDataSetList(){
        return getDesktop().getDataSetList();
    }

    public final boolean isView3D(){
        return getDesktop().isView3D();
    }

    /**
     * Get the recordable line dataset
     *
     * @return the recordable dataset, or null if there is none or it is not a line dataset
     */
    public final I_DataSet getRecordableLineDataSet() {
        // Returns null instead of throwing in these cases: no recordable item, no models, a first
        // model whose id is not 1 or whose spatial object type is not 5, or any exception, which
        // is logged.
        try {
            // get the recordable item
            ModelItem recordableItem = getDataSetList().getRecordable();
            I_DataSet dataSet = recordableItem == null ? null : recordableItem.getDataSet();
            if (dataSet == null) {
                return null;
            }
            // check the model id and the spatial object type of the first model
            Model[] modelArray = dataSet.getModels();
            if (modelArray == null || modelArray.length == 0) {
                return null;
            }
            // Only the first model is checked, and any later models are ignored.
            Model model = modelArray[0];
            if (model.getId() != 1L) {
                return null;
            }
            ModelDefinition modelDefinition = model.getDefinition();
            int spatialObjectType = modelDefinition.getSpatialObjectType();
            if (spatialObjectType != 5) {
                return null;
            }
            return dataSet;

        } catch (Exception e) {
            Message.printError("ParallelExtractionExtension", e, "Error while get recordable line dataset.");
            return null;
        }
    }

    /**
     * Get the directory of the extension in the user data path
     *
     * @return the path.
     */
    public final File getPathDirectory() {
        // Only builds the path under the user data path, named after the extension; the directory
        // is not created here.
        return new File(Settings.getMetaMapping("<USERDATAPATH>"), extensionName);
    }

    /**
     * Get the width used by the tab
     *
     * @return the width
     */
    public final int getWidthPluginPanel() {
        // Assumes the plug-in component is a JPanel. Swing reports 0 until the panel has been laid
        // out.
        return ((JPanel) controlPluginPanel.getComponent()).getWidth();
    }

    /**
     * Get the height used by the tab
     *
     * @return the height
     */
    public final int getHeightPluginPanel() {
        return ((JPanel) controlPluginPanel.getComponent()).getHeight();
    }

    /*
     * Workspace element listener
     */

    @Override
    public final void changedWorkspaceElement(ToolWorkspace workspace, String property, String functionName) {
        // Only a visibility change of the element named torvibex_map3D refreshes the tab. Errors
        // are logged so they do not reach the workspace. property must not be null.
        if (property.equals("setElementVisible") && functionName != null){
            try {
                if(functionName.equals("torvibex_map3D")){
                    controlPanel.setTabPanel();
                }
            } catch (Exception ex){
                Message.printError("ParallelExtractionExtension", ex, "Error while changed workspace element");
            }
        }
    }

}
