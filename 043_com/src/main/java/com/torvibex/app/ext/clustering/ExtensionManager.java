package com.torvibex.app.ext.clustering;

import com.torvibex.app.ext.clustering.wizard.CreateRasterWizard;
import com.torvibex.app.ext.clustering.wizard.GroupAttributeSetsWizard;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

/**
 * Application extension that puts two sidebar actions into the workspace, each opening its own
 * clustering wizard.
 */
public final class ExtensionManager extends AbstractExtension
implements AppExtension,ToolAction.Listener {
  private String name;
  private String type;
  private Application application;
  private ToolAction createRasterAction;
  private ToolAction groupAttributesAction;
  private CreateRasterWizard createRasterWizard;
  private GroupAttributeSetsWizard groupAttributeSetsWizard;

  /**
   * Actions are built once here with this instance as listener. actionPerformed tells them apart
   * by reference, so they must not be recreated.
   */
  public ExtensionManager(){
    createRasterAction = ToolActionFactory.create("","attributefilter.action.createraster",
      "Make Cluster Overlay Dataset ...", "Create a cluster overlay dataset",this);
    groupAttributesAction = ToolActionFactory.create("","attributefilter.action.groupattributes",
      "Open Clustering Tool ...", "Create Clusters by merging source data into a cluster overlay",this);
  }
  /**
   * Performs the initialization of the extension. This method is called immediately after the extension has been added
   * to the list of available application extensions.
   *
   * @param application      Application instance to which this extension belongs.
   * @param orbitClient      Orbit client service.
   * @param extensionName    Name of the application-unique instance of the extension.
   * @param extensionFolder  Extension data directory.
   * @param extensionType    Extension type specified in the constructor of AppExtensionManager.
   * @param extensionCounter This is a serial number of extensions of a given type. Multiple instances of an extension
   *                         may be created for different purposes. This value can be used to differentiate between
   *                         different instances of the extension.
   * @param extensionCookie  Storage for the extension's customizable data stored on DataSet objects.
   * @param initPars         Any additional init parameters.
   * @throws Exception Any exception, that will cause the extension initialization to be terminated.
   */
  @Override
  public void createExtension(Application application,I_Service orbitClient,String extensionName,String extensionFolder,String extensionType,int extensionCounter,DataKey extensionCookie,Properties initPars) throws Exception{
    // These values back getExtensionName and getExtensionType. application must be set here before
    // openExtension or closeExtension use it.
    this.name = extensionName;
    this.application = application;
    this.type = extensionType;
  }
  /**
   * This method adds the extension's actions to the sidebar of the workspace.
   *
   * @throws Exception Any exception, that will prevent from the successful opening of the extension.
   */
  @Override
  public void openExtension() throws Exception{
    // Actions are added in this order: the clustering tool first, the overlay action second.
    SideBarArea sideBar = application.getWorkspace().getSidebarArea();
    sideBar.addAction(this,groupAttributesAction);
    sideBar.addAction(this,createRasterAction);
  }
  /**
   * This method removes the extension's actions from the sidebar of the workspace.
   *
   * @throws Exception Any exception, that will prevent from the successfull closing of the extension.
   */
  @Override
  public void closeExtension() throws Exception{
    // Removes every action registered with this instance as owner, which covers both actions added
    // in openExtension.
    application.getWorkspace().getSidebarArea().removeAll(this);
  }
  /**
   * Returns the name of this extension instance, as specified on the extension creation.
   *
   * @return Name of the extension.
   */
  @Override
  public String getExtensionName(){
    return name;
  }
  /**
   * Returns the 'internal' extension type. This is the same value, that has been specified for the class during
   * registration of the extension in the AppExtensionManager.
   *
   * @return Extension type.
   */
  @Override
  public String getExtensionType(){
    return type;
  }
  /**
   * This extension saves no workspace data.
   *
   * @param client Client, which to save the extension data.
   * @param dataSet Identifier of the DataSet, at which to save the data.
   */
  @Override
  public void saveToWorkspace(String client, DataKey dataSet){
  }
  /**
   * This extension reads no workspace data.
   *
   * @param client  Client, from which to read the extension data.
   * @param dataSet Identifier of the DataSet, from which to read the data.
   */
  @Override
  public void loadFromWorkspace(String client, DataKey dataSet){
  }
  /**
   * Returns a named component provided by this extension. This extension provides none.
   *
   * @param name Name of the component.
   * @return Always null.
   */
  @Override
  public Object getComponent(String name){
    return null;
  }
  /**
   * Named wizards are not supported by this extension; this method does nothing.
   *
   * @param name Name of the wizard.
   */
  @Override
  public void activateWizard(String name){
  }
  /**
   * Opens the wizard for the clicked action. Each wizard is created on first use and kept, so
   * later clicks show the same instance with its state.
   */
  @Override
  public void actionPerformed(ToolAction action){
    if(action==createRasterAction){
      if(createRasterWizard==null)
        createRasterWizard = new CreateRasterWizard(application);
      createRasterWizard.show();
    }else if(action==groupAttributesAction){
      if(groupAttributeSetsWizard==null)
        groupAttributeSetsWizard = new GroupAttributeSetsWizard(application);
      groupAttributeSetsWizard.show();
    }
  }
}
