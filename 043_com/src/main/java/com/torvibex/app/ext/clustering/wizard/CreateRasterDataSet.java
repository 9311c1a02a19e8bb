package com.torvibex.app.ext.clustering.wizard;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Wizard step that builds a cluster overlay data set from the data set chosen in SelectDataSet,
 * using a unit size typed by the user.
 */
public final class CreateRasterDataSet implements ToolAction.Listener,I_WizardStep{

  private I_Wizard wizard;
  private SelectDataSet selectDataSet;
  private ToolAction createAction;
  private Application application;
  private JPanel panel;
  private JTextField unitsField;

  public CreateRasterDataSet(I_Wizard wizard,SelectDataSet selectDataSet,Application application){
    this.wizard = wizard;
    this.selectDataSet = selectDataSet;
    this.application = application;
    // build the layout components
    panel = WizardStyle.getPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    WizardStyle.stepTitle(panel,getUserName());
    JPanel sizePanel = WizardStyle.getPanel();
    sizePanel.setLayout(new HorizontalLayout());
    sizePanel.add(OrbitComponents.createLabel(Settings.getLanguage("wizard.createraster.enterunits","Enter the size of the cluster units")+" : "));
    unitsField = OrbitComponents.createTextField(6);
    sizePanel.add(unitsField);
    WizardStyle.component(panel,sizePanel,10,0.0f);
    // create the create button
    WizardStyle.label(panel, OrbitComponents.createLabel(Settings.getLanguage("wizard.createraster.execute","Create Cluster Overlay Dataset by unit size")),10);
    createAction = ToolActionFactory.create("","wizard.createraster.make","Create Cluster Overlay","Create a new cluster overlay dataset", this);
    WizardStyle.component(panel,createAction.createButton(),10,0.5f);
  }
  /**
   * Returns the (internationalized) name of this step.
   *
   * @return User presentation name.
   */
  @Override
  public String getUserName(){
    return Settings.getLanguage("wizard.createraster.name","Create Overlay");
  }
  /**
   * Returns an (internationalized) description text for this step.
   *
   * @return Description text.
   */
  @Override
  public String getDescription(){
    return Settings.getLanguage("wizard.createraster.description","Create a new cluster overlay dataset");
  }
  /**
   * Returns the component that is shown in the content area of the wizard.
   *
   * @return Step component.
   */
  @Override
  public JComponent getComponent(){
    return panel;
  }
  /**
   * Returns an optional help compoment, which is placed in the 'Help' box of the wizard.
   *
   * @return Help component or null, if no additional help information shall be shown.
   */
  @Override
  public JComponent getHelpComponent(){
    return null;
  }
  /**
   * This method indicates, that this step should be part of the wizard.
   *
   * @return True, if the step is currently enabled.
   */
  @Override
  public boolean isEnabled(){
    // Available only once the data set selection step is completed.
    if (!selectDataSet.isCompleted())
      return false;
    return true;
  }
  /**
   * This method indicates, whether this step is successfully completed and the wizard may be finished. This method is
   * only called, if the 'isEnabled()' method of the step returned true.
   *
   * @return True, if the step and all previous steps have been successfully completed by the user.
   */
  @Override
  public boolean isCompleted(){
    // Always false. Finishing is enabled instead through fireCanFinish after a successful create.
    return false;
  }
  /**
   * This method is called, when the step is activated (the user clicks 'next' on a previous step). Its purpose may be
   * to prepare the step (maybe based on values given by the user in a previous step), but normally this is not
   * required.
   */
  @Override
  public void activatedStep(){
  }

  @Override
  public void actionPerformed(ToolAction action){
    if(action==createAction){
      try{
        // Sizes of zero or less, including the 0.0 default, end the action silently. This check
        // and the missing data set check return before the busy cursor is set, so nothing needs
        // clearing.
        double units = Numbers.getDouble(unitsField.getText(), 0.0);
        if (units<=0.0D)
          return;
        I_OrbitClient client = application.getOrbitClient();
        // find the selected dataset
        I_DataSet dataSet = selectDataSet.getDataSet();
        if (dataSet == null)
          return;
        CursorManager.setBusyCursor();
        // get a new unique name
        String baseName = "Cluster Overlay";
        // Picks the first free name. With "Cluster Overlay.ovf" and "Cluster Overlay 2.ovf" taken,
        // the new one is "Cluster Overlay 3.ovf". Numbering starts at 2.
        if (client.findDataSet(baseName+".ovf")!=null){
          int index = 2;
          while(client.findDataSet(baseName+" "+index+".ovf")!=null)
            index++;
          baseName += " "+index;
        }
        baseName += ".ovf";
        // open the new data set
        I_DataSet created = client.openDataSet(baseName);
        CursorManager.setBusyCursor();
        // The same unit size is passed for both dimensions.
        CreateRasterOperation rasterOp = new CreateRasterOperation(1L, units, units, dataSet.getDataSetName());
        created.change(DataSetChangeList.fromArray(new DataSetChange[]{rasterOp}), false);
        // The new data set is made visible and the viewport repainted only if the list already
        // holds an item under the generated name.
        DataSetItem item = application.getDataSetList().find(baseName);
        if (item!=null){
          item.setVisible(true);
          application.getViewManager().getViewportComponent().getComponent().repaint();
        }
        // Only a successful create lets the wizard finish. An exception skips this line and is
        // reported instead.
        wizard.getEventManager().fireCanFinish(true);
      }catch(Exception ex){
        Message.printError("CreateRasterDataSet", ex, "Error while making dataset");
      }
      // Runs after a success and after a reported error alike.
      CursorManager.clearBusyCursor();
    }
  }
}
