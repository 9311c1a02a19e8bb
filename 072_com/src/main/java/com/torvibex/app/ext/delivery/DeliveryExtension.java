/*
 * Connects the delivery tools to the host application as a side-bar extension. createExtension
 * stores the host arguments and prepares a per-user delivery folder. It then builds a
 * ControlCenter, wraps the control center's component in a PluginPanel on the side bar, and
 * registers this object as a side-bar listener. openExtension lets the control center attach its
 * listeners, and closeExtension undoes the side-bar registration. Most other public methods read
 * host objects through the stored Application, forward panorama queries to a lazily fetched
 * viewer, or hand run-list work to the control center, which owns those lists.
 */
package com.torvibex.app.ext.delivery;

import com.torvibex.app.ext.delivery.control.ControlCenter;
import com.torvibex.app.ext.delivery.publics.IChangeDataTypeListener;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public final class DeliveryExtension extends AbstractExtension implements SideBarAreaListener {

    private Application application;
    private String name;
    private String directory;
    /**
     * Host-supplied type string, returned unchanged by getExtensionType, so it reads null until
     * createExtension has run.
     */
    private String type;
    private LicenseRequest licenseRequest;
    private IPanoramaViewer panoramaViewer;
    private SideBarArea sideBarArea;
    private ToolAction toolAction;
    private ControlCenter controlCenter;
    private PluginPanel panel;
    /**
     * Stays null when the user-data folder does not exist or the sub-folder cannot be made, so
     * callers of getDeliveryDirectory must allow for null.
     */
    private File deliveryDirectory;
    private boolean panelHidden;
    /**
     * Created in createExtension; the add, remove and inform methods below rely on that call
     * having happened first.
     */
    private ArrayList<IChangeDataTypeListener> changeDataTypeListeners;

    public DeliveryExtension() {
        // Built in the constructor because createExtension copies this action into the side-bar
        // panel.
        this.toolAction = ToolActionFactory.create("", "delivery.menu", "Delivery", null, null);
    }

    @Override
    public String getExtensionName() {
        return "delivery";
    }

    @Override
    public String getExtensionType() {
        return type;
    }

    @Override
    public void saveToWorkspace(String s, DataKey dataKey) {

    }

    @Override
    public void loadFromWorkspace(String s, DataKey dataKey) {

    }

    @Override
    public Object getComponent(String s) {
        return null;
    }

    @Override
    public void activateWizard(String s) {

    }

    @Override
    public Object doAction(String s, Object... objects) throws Exception {
        return null;
    }

    @Override
    public void createExtension(Application application, I_Service i_service, String name, String directory, String type, int i, DataKey dataKey, Properties properties) throws Exception {
        this.application = application;
        this.name = name;
        this.directory = directory;
        this.type = type;

        this.licenseRequest = new LicenseRequest("277", "Orbit Delivery", null);

        this.changeDataTypeListeners = new ArrayList<>();

        // Create a delivery directory.
        File homeDirectory = new File(Settings.replaceMetaMappings("<USERDATAPATH>"));
        // The sub-folder is named after getExtensionName, so it is always 'delivery' under the
        // resolved user-data path, whatever name was passed in.
        if (homeDirectory.exists()){
            File deliveryDir = new File(homeDirectory, this.getExtensionName());
            if (!deliveryDir.exists()){
                // mkdir makes one level only; the parent was checked just above, and a false
                // result leaves deliveryDirectory null.
                boolean created = deliveryDir.mkdir();
                if (created){
                    this.deliveryDirectory = deliveryDir;
                }
            } else {
                this.deliveryDirectory = deliveryDir;
            }
        }

        // The control center.
        this.controlCenter = new ControlCenter(this);

        // The panel.
        this.panel = new PluginPanel(this, this.controlCenter.getComponent()).copyFromAction(this.toolAction)
                .setShortLabel(ControlCenter.DELIVERY_NAME);

        // Register on the side bar.
        this.sideBarArea = this.getWorkspace().getSidebarArea();
        // The listener receives visibility changes for every side-bar panel, which is why
        // changedVisiblePanel compares panels by identity.
        this.sideBarArea.addPanel(this.panel);
        this.sideBarArea.addListener(this);
    }

    @Override
    public void openExtension() throws Exception {
        // Control-center listeners are attached here rather than in createExtension, so they only
        // start once the extension is opened.
        this.controlCenter.addListeners();
    }

    @Override
    public void closeExtension() throws Exception {
        // Undoes the side-bar registration made in createExtension, removing the listener first so
        // that removing the panel does not call back into changedVisiblePanel.
        this.sideBarArea.removeListener(this);
        this.sideBarArea.removePanel(this.panel);
        this.sideBarArea.removeAll(this);
    }



    // -----------------------------------------
    // Some getters
    // -----------------------------------------

    public File getExtensionDirectory(){
        // Wraps the directory string given to createExtension; a null string makes the File
        // constructor throw NullPointerException.
        return new File(this.directory);
    }

    public Application getApplication(){
        return this.application;
    }

    public UIFDesktop getDesktop(){
        return this.getApplication().getDesktop();
    }

    public Workspace getWorkspace(){
        return this.getApplication().getWorkspace();
    }

    public ViewDefinition getViewDefinition(){
        // Goes through the desktop on every call, so it always asks the current 2D viewport rather
        // than keeping a definition here.
        return this.getDesktop().getViewportComponent2D().getViewDefinition();
    }

    public ViewDefinition getViewDefinition3D(){
        return this.getDesktop().getViewerComponent3D().getViewDefinition();
    }

    public File getDeliveryDirectory(){
        return this.deliveryDirectory;
    }

    public TaskManager getTaskManager(){
        UIFDesktop desktop = this.getDesktop();
        return desktop.getTaskManager();
    }

    public File getPathDirectory(){
        // Unlike deliveryDirectory, this path uses the name passed to createExtension; for a name
        // 'abc' it resolves '<USERDATAPATH>/abc/path'.
        String pathFileDirPath = new StringBuilder("<USERDATAPATH>/")
                .append(this.name+"/")
                .append("path").toString();
        File pathFileDir = new File(Settings.replaceMetaMappings(pathFileDirPath));

        if(!pathFileDir.exists()){
            // mkdir creates only the last level, so if the '<USERDATAPATH>/name' folder is missing
            // the call returns false and the method logs and returns null.
            boolean dirCreated = pathFileDir.mkdir();
            Message.print(DeliveryExtension.class.getSimpleName(), "Create path directory '"+pathFileDir.getPath()+"' : Created? "+dirCreated);
            if(!dirCreated) {
                return null;
            }
        }
        return pathFileDir;
    }

    public IPanoramaViewer getPanoramaViewer(){
        // The viewer is fetched on first use and cached; while the lookup returns null it is tried
        // again on every call.
        if (this.panoramaViewer == null) {
            this.panoramaViewer = PanoramaExtensionUtils.getDefaultPanoramaViewer(this.getApplication());
        }
        return this.panoramaViewer;
    }

    public double getHeightAdjustment(double value){
        IPanoramaViewer viewer = this.getPanoramaViewer();
        return MoMaDataType.getHeightAdjustment(viewer, value);
    }

    public Project getOpenProject() throws Exception {
        IPanoramaViewer viewer = this.getPanoramaViewer();
        if (viewer == null){
            return null;
        }
        return viewer.getProject();
    }

    public ProjectDeclaration findRun(String name) throws Exception {
        IPanoramaViewer viewer = this.getPanoramaViewer();
        if (viewer == null){
            return null;
        }
        return viewer.findRun(name);
    }

    /**
     * Unlike findRun and getOpenProject, this overload logs exceptions and returns null, so a
     * failed lookup looks the same to callers as a missing run.
     */
    public Project getRun(String name){
        try {
            IPanoramaViewer viewer = this.getPanoramaViewer();
            if (viewer == null){
                return null;
            }
            return viewer.getRun(name);
        } catch (Exception e){
            String msg = "Error while get Mapping Resource from panorama";
            Message.printError(DeliveryExtension.class.getSimpleName(), e, msg);
        }
        return null;
    }

    public Project getRun(ProjectDeclaration projectDeclaration){
        // Looks the run up by the declaration's project file; a null declaration throws
        // NullPointerException.
        return getRun(projectDeclaration.getProjectFile());
    }

    public File[] getProjectTemplates() throws Exception {
        IPanoramaViewer viewer = this.getPanoramaViewer();
        if (viewer == null){
            // Returns an empty array rather than null when no viewer exists, so callers can
            // iterate without a check.
            return new File[0];
        }
        return viewer.getProjectTemplates();
    }

    public File getProjectTemplate(String templateName) throws Exception {
        IPanoramaViewer viewer = this.getPanoramaViewer();
        if (viewer == null){
            return null;
        }
        return viewer.getProjectTemplate(templateName);
    }

    public boolean isDeliveryRun(String runName){
        return this.controlCenter.isDeliveryRun(runName);
    }

    public void addDeliveryRun(ProjectDeclaration projectDeclaration){
        this.controlCenter.addDeliveryRun(projectDeclaration);
    }

    public void addDeliveryRuns(ProjectDeclaration[] projAdd){
        this.controlCenter.addDeliveryRuns(projAdd);
    }

    public void removeDeliveryRun(ProjectDeclaration projRem){
        this.controlCenter.removeDeliveryRun(projRem);
    }

    public void removeDeliveryRuns(ProjectDeclaration[] projRem){
        this.controlCenter.removeDeliveryRuns(projRem);
    }

    public void clearDeliveryLists(){
        this.controlCenter.clearDeliveryLists();
    }

    public boolean hasDeliveryLists(){
        return this.controlCenter.hasDeliveryLists();
    }

    public boolean hasDeliveryDataType(){
        return this.controlCenter.hasDeliveryDataType();
    }



    // -----------------------------------------
    // Listeners.
    // -----------------------------------------

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean visible) {
        // Reacts only to events of this extension's own panel. Showing it clears panelHidden, so
        // the first hide after each show runs setPanels(false).
        if (visible){
            if (this.panel == pluginPanel){
                this.panelHidden = false;
            }
            return;
        }
        if (this.panel == pluginPanel){
            if (!this.panelHidden){
                this.panelHidden = true;
                this.controlCenter.setPanels(false);
            }
        }
    }

    public void addChangeDataTypeListener(IChangeDataTypeListener changeDataTypeListener){
        // Duplicates are kept: a listener added twice is notified twice, and ArrayList.remove
        // drops only its first occurrence.
        this.changeDataTypeListeners.add(changeDataTypeListener);
    }

    public void removeChangeDataTypeListener(IChangeDataTypeListener changeDataTypeListener){
        this.changeDataTypeListeners.remove(changeDataTypeListener);
    }

    public void informChangeDataTypeListeners(boolean bo){
        // Iterates over an array snapshot, so a listener may add or remove listeners during
        // notification without a ConcurrentModificationException; listeners are called in the
        // order they were added.
        for (IChangeDataTypeListener changeDataTypeListener : this.changeDataTypeListeners.toArray(new IChangeDataTypeListener[0])){
            changeDataTypeListener.changeDataType(bo);
        }
    }

}
