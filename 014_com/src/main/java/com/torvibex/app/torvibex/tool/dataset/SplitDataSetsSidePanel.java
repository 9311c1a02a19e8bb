package com.torvibex.app.torvibex.tool.dataset;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.WildcardHandler;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.areas.IAreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.ComboBoxPopupMenuListener;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Side panel of the split-datasets tool: it picks a source dataset, a target directory and one of
 * four split modes, then runs the split on its own worker thread.
 */
public class SplitDataSetsSidePanel implements IAreasOfInterest, IRangeOfInterest, ToolAction.Listener,
                                        DropTextField.TargetListener, ItemListener, KeyListener {
 /* The list of supported file extensions (e.g. 'shp') used as a file mask */
  private static String[] fileExtensions;
  /* The descriptions of the supported file formats, used for accepting files */
  private static String[] formatDescriptions;
  /* The desktop the panel belongs to */
  private UIFDesktop desktop;
  /* The complete panel which will be displayed within the tool frame */
  private JPanel panel;
  /* The text field to drop or select the source input */
  private JTextField sourceField;
  /* The text field to drop or select the target input or path */
  private JTextField targetField;
  /* The action to start the processing */
  private ToolAction startAction;
  /* The action to cancel the processing */
  private ToolAction cancelAction;
  /* The action to browse for a source path */
  private ToolAction browseSourceAction;
  /* The action to browse for a target path */
  private ToolAction browseTargetAction;
  /* The action for 'per model' split */
  private ToolAction modelModeAction;
  /* The action for 'for model and attributeset' split */
  private ToolAction attributeSetModeAction;
  /* The action for 'per attribute' split */
  private ToolAction attributeModeAction;
  /* The action for 'per area' split */
  private ToolAction areaModeAction;
  /* The radiobutton 'per model' */
  private JRadioButton modelRadio;
  /* The radiobutton 'for model and attributeset' */
  private JRadioButton attributeSetRadio;
  /* The radiobutton 'per attribute' */
  private JRadioButton attributeRadio;
  /* The radiobutton 'per area' */
  private JRadioButton areaRadio;
  /* The attribute combobox */
  private JComboBox   attributeComboBox;
  /* The range component, needed by the areas of interest */
  private RangeOfInterestComponent rangeComponent;
  /* The areas component, shared with the rangeComponent */
  private AreasOfInterest areasComponent;
  /* The areas of interest */
  private ArrayList<ObjectWrapper> areasOfInterest;
  /* The checkbox to overwrite existing target files */
  private JCheckBox overwriteCheckBox;
  /* The checkbox that indicates if the results should be added to the current project */
  private JCheckBox addResultCheckBox;
  /* The label to show the number of selected areas */
  private JLabel areaCountLabel;
  /* The label for the options panel */
  private JLabel optionsLabel;
  /* The progress bar which indicates the progress of the processing */
  private ToolProgressBar progressBar;
  /* The current split mode (10 = model, 20 = model and attribute set, 30 = attribute, 40 = area) */
  private int splitMode;
  /* The thread in which the computation is done */
  Thread worker;

  /**
   *  Create the split datasets side panel
   */
  public SplitDataSetsSidePanel(UIFDesktop desktop){

    // splitMode must be set before the radio buttons are created, because their initial selection
    // is taken from it.
    this.desktop = desktop;
    // Split per model
    this.splitMode = 10;

    // Read the supported file extensions
    loadSupportedFormats();

    // Create the actions
    startAction = ManageProjectUtils.getStartAction(this);
    cancelAction = ManageProjectUtils.getCancelAction(this);
    browseSourceAction = ManageProjectUtils.getBrowseAction(this);
    browseTargetAction = ManageProjectUtils.getBrowseAction(this);

    // The 'split' actions
    modelModeAction = ToolActionFactory.create("", "uif.toolbox.tool.splitdatasets.mode.model",
            "By model", "Split dataset by model.", this);
    attributeSetModeAction = ToolActionFactory.create("", "uif.toolbox.tool.splitdatasets.mode.attributeset",
            "By model and attribute set", "Split dataset by model and attribute set.", this);
    attributeModeAction = ToolActionFactory.create("", "uif.toolbox.tool.splitdatasets.mode.attribute",
            "By attribute", "Split dataset by attribute.", this);
    areaModeAction = ToolActionFactory.create("", "uif.toolbox.tool.splitdatasets.mode.area",
            "By area", "Split dataset by area.", this);

    // Create a input text field (not editable) and make it a drop target
    sourceField = OrbitComponents.createTextFieldNotEditable();
    // The source field is not editable, so its text only changes through browsing or dropping.
    new DropTextField(sourceField, this);

    // Create a output text field (editable) and make it a drop target
    targetField = OrbitComponents.createTextField();
    new DropTextField(targetField, this);
    // Typing in the target field re-checks whether Start is possible.
    targetField.addKeyListener(this);

    // Create the progress bar
    progressBar = new ToolProgressBar();

    // The checkbox to overwrite existing target files/tables
    overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(null);

    // The checkbox that indicates if the results should be added to the project
    addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);

    // Create the attribute combo box to choose from a list of objects
    attributeComboBox = OrbitComponents.createComboBox();
    attributeComboBox.setPreferredSize(new Dimension(180, 22));
    attributeComboBox.addPopupMenuListener(new ComboBoxPopupMenuListener(true, false));
    attributeComboBox.addItemListener(this);

    RangeOfInterestObject rangeObject = new RangeOfInterestObject("Split DataSet");
    // Enable the 'Use multiple areas of interests' option
    rangeObject.setOptionMultipleAreasAvailable();
    // Enable the 'Use only reference panels' option
    rangeObject.setOptionUseOnlyReferencePanel();

    // Create the range component
    rangeComponent = new RangeOfInterestComponent(rangeObject, this);
    // Create the areas component
    String areasTitle = Settings.getLanguage("uif.toolbox.tool.splitdatasets.title", "Split datasets");
    areasComponent = new AreasOfInterest(desktop, rangeComponent, this, areasTitle, false);
    JPanel referencePanelsTab = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    referencePanelsTab.add(areasComponent.getComponent());
    // The areas component is shown in the reference panel tab used for multiple areas.
    rangeComponent.setReferencePanelMultipleAreas(referencePanelsTab);
    rangeComponent.refreshReferencePanels();
    // The label that indicates the number of selected areas
    areaCountLabel = OrbitComponents.createLabel("");

    // Create the array with areas of interest
    areasOfInterest = new ArrayList();

    JPanel source = ManageProjectUtils.fileSelectionPanel(
            sourceField, browseSourceAction);
    JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
    sourcePanel.add(source);
    JPanel sourcePanel2 = OrbitComponents.createPanel(new VerticalLayout(5, 0));
    // Source section (dataset to split)
    sourcePanel2.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
    sourcePanel2.add(sourcePanel, VerticalLayout.place(5, true));

    // Target
    JPanel target = ManageProjectUtils.fileSelectionPanel(
            targetField, browseTargetAction);
    JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
    targetPanel.add(target);
    // Overwrite existing targetfiles?
    targetPanel.add(overwriteCheckBox, VerticalLayout.place(2, true, false));
    // Add results to datasets list?
    targetPanel.add(addResultCheckBox, VerticalLayout.place(0, false));
    JPanel targetPanel2 = OrbitComponents.createPanel(new VerticalLayout(5, 0));
    // Target section (split datasets to)
    targetPanel2.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
    targetPanel2.add(targetPanel, VerticalLayout.place(5, true));

    // Each radio button starts selected only when its code (10, 20, 30, 40) matches splitMode.
    modelRadio = (JRadioButton)modelModeAction.createRadioButton(splitMode == 10);
    attributeSetRadio = (JRadioButton)attributeSetModeAction.createRadioButton(splitMode == 20);
    attributeRadio = (JRadioButton)attributeModeAction.createRadioButton(splitMode == 30);
    areaRadio = (JRadioButton)areaModeAction.createRadioButton(splitMode == 40);

    // The group keeps exactly one split mode selected.
    ButtonGroup radioGroup = new ButtonGroup();
    radioGroup.add(modelRadio);
    radioGroup.add(attributeSetRadio);
    radioGroup.add(attributeRadio);
    radioGroup.add(areaRadio);

    // The options section
    // The options label
    optionsLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.toolbox.tool.splitdatasets.options.label",
            "Split dataset") + " : ");
    // Add the countlabel to the areaRadio
    JPanel areaPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0));
    areaPanel.add(areaRadio, HorizontalLayout.place(0));
    areaPanel.add(areaCountLabel, HorizontalLayout.place(15));
    // Create the sidepanel
    JPanel optionsPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(0, 0));
    optionsPanel.add(optionsLabel);
    optionsPanel.add(modelRadio, VerticalLayout.place(5));
    optionsPanel.add(attributeSetRadio, VerticalLayout.place(5));
    optionsPanel.add(attributeRadio, VerticalLayout.place(5));
    optionsPanel.add(attributeComboBox, VerticalLayout.place(2));
    optionsPanel.add(areaPanel, VerticalLayout.place(5));
    optionsPanel.add(rangeComponent.getComponent(), VerticalLayout.place(2, true));
    // Create the panel
    JPanel optionsPanel2 = OrbitComponents.createPanel(new VerticalLayout(5, 0));
    optionsPanel2.add(ManageProjectUtils.getHeadingOptions(), VerticalLayout.place(0));
    optionsPanel2.add(optionsPanel, VerticalLayout.place(5, true));

    // Action panel
    JPanel actionPanel = ManageProjectUtils.actionPanel(
            OrbitNaming.getProcessText(),
            startAction.createButton(),
            cancelAction.createButton(),
            progressBar.getComponent());

    // Build the complete UIF panel
    panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));

    // Add the source panel
    panel.add(sourcePanel2, VerticalLayout.place(5, 0.5f, true, false));

    // Add the target panel
    panel.add(targetPanel2, VerticalLayout.place(5, 0.5f, true, false));

    // Add the options panel
    panel.add(optionsPanel2, VerticalLayout.place(5, 0.5f, true, true));

    // Add the action panel at the bottom
    panel.add(actionPanel, VerticalLayout.place(5, 0.5f, true, false));

    // Initial enabling of the components
    updateEnabled(true);
  }

  /**
   * Return the panel.
   * @return the complete panel
   */
  public JPanel getPanel(){
      return panel;
  }

  /**
   * Load the list of supported formats
   */
  private static void loadSupportedFormats(){
      // Fills the static extension and description arrays. They are rebuilt on each panel
      // construction and shared by all instances.
      try{
        // Get the list of supported input formats
        List<ResourceFormat> readFormats = ResourceDriverManager.getReadFormatsNoImageAndDatabaseBased();

        // Get formats we want to support for split datasets

        String supportedSources[] = {"*.shp", "*.shp2", "*.gpx",
                                     "*.kml", "*.kmz",
                                     "*.ovf", "*.ovt", "*.oxf", "*.opc" };


        List<String> supportedFormats = new ArrayList();
        List<String> supportedFormatsName = new ArrayList();
        // Check the supported mask with our known mask
        for (ResourceFormat format : readFormats) {
            // Only formats whose name pattern equals one of the masks above, ignoring case, are
            // taken.
            String mask = format.getResourceNamePattern();

            // Check the type
            boolean knownFormat = false;
            for (String source : supportedSources) {
                if (source.equalsIgnoreCase(mask)) {
                    knownFormat = true;
                    break;
                }
            }

            if (knownFormat) {
                // This extension is supported
                String extension = format.getResourceNamePattern();
                // The extension is the text after the last dot, for example "*.shp" gives "shp".
                supportedFormats.add(extension.substring(extension.lastIndexOf('.') + 1));
                supportedFormatsName.add(format.getDescription());
            }
        }

        // Create a string array of these formats
        fileExtensions = supportedFormats.toArray(new String[0]);
        formatDescriptions = supportedFormatsName.toArray(new String[0]);

      }catch (Exception ex) {
          // On an error the static arrays keep their earlier values, which are null if no load has
          // succeeded yet.
          Message.printError(SplitDataSetsSidePanel.class.getSimpleName(), ex, "Error while get source formats");
      }
  }

  /**
   * Create the attribute model
   */
  private DefaultComboBoxModel createAttributeModel(){
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      try{
          // Only filled in 'per attribute' mode
          if (splitMode != 30){
              // Return an empty model
              return model;
          }

          // The first entry carries a null object; getSelectedAttribute maps it to null, which
          // keeps Start disabled.
          model.addElement(new ItemHolder(null, Settings.getLanguage("uif.toolbox.tool.splitdatasets.combobox.choose", "- Choose -")));
          // Build the model from the attributes of the source input symbols
          String dataSetName = sourceField.getText();
          // With no source the model holds only the "- Choose -" entry.
          if ((dataSetName == null) || (dataSetName.trim().length() == 0)){
              // Return the model with only the 'choose' entry
              return model;
          }

          // Open the (defined) dataset
          I_OrbitClient orbitClient = OrbitClientFactory.create();
          I_DataSet dataSet = null;
          try{
          // A fresh client is opened on every rebuild, so a mode change or a new source re-reads
          // the attribute names from the dataset.
          orbitClient.open();
          dataSet = orbitClient.openDataSet(dataSetName);

          String[] uniqueValues = DataSetSplit.getUniqueAttributeNames(dataSet);
          // Sort the available values
          Arrays.sort(uniqueValues);
          for (int i=0; i<uniqueValues.length; i++){
              String splitValue = uniqueValues[i];
              // Add to model
              model.addElement( new ItemHolder(splitValue, splitValue));
          }
          }finally{
              try{
                  // Optinally close dataset
                  if (dataSet != null){
                      orbitClient.closeDataSet(dataSetName);
                  }
              }finally{
                  if (!orbitClient.isClosed()){
                      orbitClient.close();
                  }
              }
          }

      }catch (Exception ex) {
          // On an error the model is returned as filled so far, at least holding "- Choose -" in
          // attribute mode.
          Message.printError(SplitDataSetsSidePanel.class.getSimpleName(), ex, "Error while get combobox model with attributes.");
      }

      return model;
   }

  /**
   * Return the selected attribute.
   * @return the selected attribute name, or null if none is selected
   */
  private String getSelectedAttribute(){
      // Get the selected element from the attribute combobox
      Object o = attributeComboBox.getSelectedItem();
      // The model is replaced on every mode or source change, so this guards against a model with
      // no selection.
      if (o == null){
          // Should not happen
          return null;
      }
      ItemHolder selectedValue = (ItemHolder)o;
      Object value = selectedValue.getObject();
      if (value == null){
          // The 'choose' entry is selected
          return null;
      }else{
          String attribute = (String)value;
          return attribute;
      }
  }

  /* Whenever the filename is changed, re-enable/disable the components */
  protected void updateEnabled(boolean refreshProgressBar){

     // Only during processing
     if (worker != null){
         // While a split runs everything except Cancel is disabled, so the source, target and mode
         // cannot change under the worker.
         sourceField.setEnabled(false);
         browseSourceAction.setEnabled(false);
         targetField.setEnabled(false);
         browseTargetAction.setEnabled(false);
         overwriteCheckBox.setEnabled(false);
         addResultCheckBox.setEnabled(false);
         modelModeAction.setEnabled(false);
         attributeSetModeAction.setEnabled(false);
         attributeModeAction.setEnabled(false);
         attributeComboBox.setEnabled(false);
         areaModeAction.setEnabled(false);
         areasComponent.enabledComponents(false);
         areaCountLabel.setEnabled(false);
         rangeComponent.enabledComponents(false);
         optionsLabel.setEnabled(false);
         startAction.setEnabled(false);
         cancelAction.setEnabled(true);

         return;
     }

    // The source can always be chosen when not processing
    sourceField.setEnabled(true);
    browseSourceAction.setEnabled(true);

    // Start is not possible without source file
    boolean hasSourcePath = ManageProjectUtils.hasInput(sourceField);
    if (!hasSourcePath){
         // Without source the other elements can be disabled
         targetField.setEnabled(false);
         browseTargetAction.setEnabled(false);
         overwriteCheckBox.setEnabled(false);
         addResultCheckBox.setEnabled(false);
         modelModeAction.setEnabled(false);
         attributeSetModeAction.setEnabled(false);
         attributeModeAction.setEnabled(false);
         attributeComboBox.setEnabled(false);
         areaModeAction.setEnabled(false);
         areasComponent.enabledComponents(false);
         areaCountLabel.setEnabled(false);
         rangeComponent.enabledComponents(false);
         optionsLabel.setEnabled(false);
         startAction.setEnabled(false);
         cancelAction.setEnabled(false);
         return;
     }

     // Check if we need to enable the attribute combobox
     boolean enableAttributeCombobox =  (splitMode == 30);
     boolean enableAreas = (splitMode == 40);

     // Check if Start is possible

     // The source and target path
     String sourcePath = sourceField.getText();
     String targetPath = targetField.getText();

     // Check target path
     boolean canStart = false;
     File targetFile = new File(targetPath);
     // A target without a parent directory cannot start. For example, "out" and an empty field
     // both give a null parent, while "C:\out" has the parent "C:\".
     if (targetFile.getParentFile()==null){
         canStart = false;
     }else{
         // Check the existence of the source file and existence of directory above target file
         File sourceFile = new File(sourcePath);
         // Start is possible when the source file exists and the directory above the target
         // exists.
         if (sourceFile.exists() && targetFile.getParentFile().exists()){
            canStart = true;
         }else{
             // Source and/or target directories are not existing yet
             // Check if the target directory contains regular expressions
             WildcardHandler wildcardHandler = WildcardHandler.create(sourcePath, targetPath);
             // Otherwise Start is still possible when a WildcardHandler can be created from the
             // source and target paths.
             if (wildcardHandler!=null){
                 canStart = true;
             }
         }
     }

     // The selected attribute may not be empty
     if (canStart && enableAttributeCombobox){
         // In attribute mode the "- Choose -" entry yields null, so Start stays disabled until a
         // real attribute is picked.
         String attribute = getSelectedAttribute();
         if (attribute==null){
             canStart = false;
         }
     }

     // When areas of interest are choosen, the start button depends on the number of areas
     if (canStart && enableAreas){
         // The number of selected areas
         if (areasOfInterest.size() > 0){
             // In area mode at least one area of interest is required.
             canStart = true;
         }else{
             canStart = false;
         }
     }

     // Check if the source file is an OPCFile
     boolean isOPC = false;
     if (sourcePath!=null){
        File f = new File(sourcePath);
        if (f.exists()){
            // For an OPC source only area mode is offered. splitMode itself is not changed here;
            // selectModeForFile switches it.
            if (com.torvibex.orbitx.pointcloud.util.PointCloudUtils.isOPCFile(f.getAbsolutePath())){
                isOPC = true;
            }
        }
     }

     // Enable and disable the components
     sourceField.setEnabled(true);
     browseSourceAction.setEnabled(true);
     targetField.setEnabled(true);
     browseTargetAction.setEnabled(true);
     overwriteCheckBox.setEnabled(true);
     addResultCheckBox.setEnabled(true);
     if (isOPC){
         modelModeAction.setEnabled(false);
         attributeSetModeAction.setEnabled(false);
         attributeModeAction.setEnabled(false);
         attributeComboBox.setEnabled(false);
     }else{
         modelModeAction.setEnabled(true);
         attributeSetModeAction.setEnabled(true);
         attributeModeAction.setEnabled(true);
         attributeComboBox.setEnabled(enableAttributeCombobox);
     }
     areaModeAction.setEnabled(true);
     areasComponent.enabledComponents(enableAreas);
     areaCountLabel.setEnabled(enableAreas);
     rangeComponent.enabledComponents(enableAreas);
     optionsLabel.setEnabled(true);
     startAction.setEnabled(canStart);
     cancelAction.setEnabled(false);

     // False is passed from the worker's final update, which resets the progress bar itself right
     // afterwards.
     if( refreshProgressBar ){
        progressBar.resetTask();
     }
  }


  /**
   * When the target field is empty, fill the target field 
   * with the directory of the source field
   */
  private void fillTargetFromSource(){
      String targetText = this.targetField.getText();
      if ((targetText == null) || (targetText.trim().length() == 0)){
          // Use parent from source
          String sourcePath = sourceField.getText();
          if ((sourcePath != null) && (sourcePath.trim().length() > 0)){
              File sourceFile = new File(sourcePath);
              targetField.setText(sourceFile.getParent());
          }
      }
  }

  /* Select a mode for the given (source) path
   */
  private void selectModeForFile(String path){
      // Select the correct mode for the given file
      File f = new File(path);
      if (f.exists()){
         // An OPC source forces area mode. Any other file keeps the current mode.
         if (PointCloudUtils.isOPCFile(f.getAbsolutePath())){
            // Only the 'per area' mode is possible
            areaRadio.setSelected(true);
            // splitMode is set directly here rather than left to the radio button, because the
            // checks and the split read this field.
            splitMode = 40;
         }
      }
  }


  /* Start the 'split dataset' process */
  protected void start() {
    // Runs on the worker thread. The client opened here is closed in the finally block if it is
    // still open.
    I_OrbitClient orbitClient = null;
    ProgressMonitor pm = progressBar.getMonitor();
    try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();

            String sourceDataSetName = this.sourceField.getText();
            String targetPath = targetField.getText();
            Message.print("SplitDataSetsSidePanel", "The split mode is : " + splitMode);

            // Check if resulting datasets should be added to the tool project
            boolean addResultToList = addResultCheckBox.isSelected();
            Message.print("SplitDataSetsSidePanel", "Add results to datasetlist? " + addResultToList);

            // Which attribute name? (in 'attribute' mode)
            String attributeName = null;
            if (splitMode == 30){
                attributeName = getSelectedAttribute();
            }
            Message.print("SplitDataSetsSidePanel", "Selected attribute name : " + attributeName);

            // How many areas?
            if (splitMode == 40){
                Message.print("SplitDataSetsSidePanel", "Number of grid area's : " + areasOfInterest.size());
            }


            // Overwrite existing?
            I_OrbitClient targetClient = null;
            boolean overwrite = overwriteCheckBox.isSelected();
            // targetClient stays null unless overwriting is selected; in that case the desktop
            // client is passed on to the split.
            if (overwrite){
                targetClient = desktop.getOrbitClient();
            }

            // Both lists are passed in empty and read afterwards as the split's results: created
            // datasets and target files that already existed.
            ArrayList<I_DataSet> destinations = new ArrayList();
            ArrayList<String> existingFiles = new ArrayList();
            boolean success = DataSetSplit.split(destinations, existingFiles, splitMode, orbitClient,
                                        sourceDataSetName, targetPath, attributeName, areasOfInterest, targetClient, pm);
            // The outcomes are checked in a fixed order: a cancel wins over a failure result, and
            // an empty result is only reported when the split neither failed nor was cancelled.
            if (pm.shouldCancel()){
                Message.print("SplitDataSetsSidePanel", "Cancelled the dataset split.");
                // Information of the cancelled process
                pm.finishTask();
                pm.setMessage(OrbitNaming.getCancelledText());
                String mes = Settings.getLanguage("uif.toolbox.tool.splitdatasets.cancel.message", "Cancelled the dataset split.");
                // Give a message if we cancel the operation
                MessageDialog.showInfoDialog( null, mes);

            }else if (!success){
                Message.printError("SplitDataSetsSidePanel", "Exception while splitting source dataset.");
                // Information of the failed process
                pm.finishTask();
                pm.setMessage(OrbitNaming.getErrorText());
                String mes = Settings.getLanguage("uif.toolbox.tool.splitdatasets.error.message",
                        "Source dataset could not be split up.\nConsult the logfiles for more information.");
                MessageDialog.showErrorDialog(null, mes);

            }else if (destinations.size()==0){
                Message.print("SplitDataSetsSidePanel", "No results after split source dataset.");
                // Information of the process without results
                pm.finishTask();
                // With no results, a non-empty existingFiles list means targets were skipped
                // because they already exist; the message then points to the overwrite checkbox.
                if (existingFiles.size()>0){
                    // Selected targets already exist
                    String mes = Settings.getLanguage("uif.toolbox.tool.splitdatasets.info.message4",
                            "Target files already exist.\nSelect the checkbox to enable overwriting.");
                    MessageDialog.showInfoDialog(null, mes);
                }else{
                    String mes = Settings.getLanguage("uif.toolbox.tool.splitdatasets.info.message3", "No results after split source dataset.");
                    MessageDialog.showInfoDialog(null,  mes);
                }

            }else{
                Message.print("SplitDataSetsSidePanel", "Number of resulting datasets after split source dataset : " + destinations.size());

                // Save all the resulting datasets
                for (int i=0; i<destinations.size(); i++){
                    // Save the dataset
                    I_DataSet destination = destinations.get(i);
                    // Each result is saved first, then its legend and resource descriptor are
                    // written under the same dataset name.
                    destination.save();
                    String destDataSetName = destination.getDataSetName();

                    // Save the resulting legend
                    String legendName = destination.getLegendFileName();
                    LegendStore.writeLegend(legendName, "Split Legend", destination.getLegend(), false);
                    Message.print("SplitDataSetsSidePanel", "Writing resource descriptor of '" + destDataSetName + "'");

                    // Write the descriptor
                    ResourceDescriptor.writeFile(
                                destDataSetName,
                                destination.getDataSetDescription(),
                                destination.getModelDefinitions()
                           );
                     // An already open dataset with the same name is closed first, so the freshly
                     // written file is opened again rather than keeping the old open instance.
                     if (addResultToList){
                         // Get the orbit client
                         I_OrbitClient client = desktop.getOrbitClient();
                         // Close (if it was opened)
                         if (client.findDataSet(destDataSetName) != null)
                             client.closeDataSet(destDataSetName);
                         client.openDataSet(destDataSetName);
                     }
                }

                // Information of the succesfully finished process
                pm.finishTask();
                String mes1 = Settings.getLanguage("uif.toolbox.tool.splitdatasets.info.message1", "Source dataset succesfully split up into");
                String mes2 = Settings.getLanguage("uif.toolbox.tool.splitdatasets.info.message2", "parts.");
                MessageDialog.showInfoDialog(null, (mes1 + " " + destinations.size() + " " + mes2));
            }

    }catch(Exception ex1){
      Message.printError("SplitDataSetsSidePanel", ex1, "Exception while splitting source dataset.");
      // Information of the failed process
      pm.finishTask();
      pm.setMessage(OrbitNaming.getErrorText());
      String mes = Settings.getLanguage("uif.toolbox.tool.splitdatasets.error.message",
                        "Source dataset could not be split up.\nConsult the logfiles for more information.");
      MessageDialog.showErrorDialog(null, mes);
    }finally{
        try{
            // The cancel flag is cleared on every exit path; a request left set would be seen by
            // the next run.
            pm.resetCancel();
            if ((orbitClient!=null) && (!orbitClient.isClosed())){
                orbitClient.close();
            }
        }catch (Exception ex2){
            Message.printError("SplitDataSetsSidePanel", "Exception while closing client.");
        }
    }
  }

  /* All action linked with the ToolAction objects will be handled in the actionPerformed method */
  public void actionPerformed(ToolAction action) {
    // Browse the source file
    if (action.equals(browseSourceAction)){
        try{

            // Get the path of a selected source file
            String oldPath = this.sourceField.getText();
            // Select a source file by dialog
            String newPath = DataLicenseTypeRestrictions.selectReadFile(null, null, oldPath, fileExtensions, formatDescriptions);
            if (newPath != null){
                // A chosen file is only taken when its extension is in fileExtensions; otherwise
                // the old source stays.
                if (ManageProjectUtils.isFileWithExtension(fileExtensions, newPath)){
                    // Set new source file
                    this.sourceField.setText(newPath);
                    // Select a model for this source
                    selectModeForFile(newPath);
                    // If no target, use the directory of the (new) source path
                    fillTargetFromSource();
                }
            }
        }catch(Exception ex){
          Message.printError("SplitDataSetsSidePanel", "Exception while select source file.");
        }

        // Reset the attribute model
        attributeComboBox.setModel(createAttributeModel());
        updateEnabled(true);
        return;
    }

    // Browse the target directory
    if (action.equals(browseTargetAction)){
        // Get the old directory from the targetField
        String oldPath = targetField.getText();
        String newPath = FileSelection.selectWriteDirectory(null, null, oldPath);
        if (newPath != null){
            targetField.setText(newPath);
        }

        updateEnabled(true);
        // Every mode action rebuilds the attribute model. It is empty outside attribute mode, so
        // leaving attribute mode also clears the combobox selection.
        return;
    }

    // Select per model
    if (action.equals(modelModeAction)){
        splitMode = 10;
        // Reset the attribute model
        attributeComboBox.setModel(createAttributeModel());

        updateEnabled(true);
        return;
    }

    // Select for model and attribute set
    if (action.equals(attributeSetModeAction)){
        splitMode = 20;
       // Reset the attribute model
        attributeComboBox.setModel(createAttributeModel());

        updateEnabled(true);
        return;
    }

    // Select per attribute
    if (action.equals(attributeModeAction)){
        splitMode = 30;
        // Reset the attribute model
        attributeComboBox.setModel(createAttributeModel());

        updateEnabled(true);
        return;
    }

    // Select per area
    if (action.equals(areaModeAction)){
        splitMode = 40;
         // Reset the attribute model
        attributeComboBox.setModel(createAttributeModel());

        updateEnabled(true);
        return;
    }

    // Start the split in a separate thread
    if (action == startAction){

       // Check if the worker is available (no processing yet)
       if (worker == null){
            // The worker reference doubles as the "processing" flag: updateEnabled locks the whole
            // panel while it is non-null, and this branch only creates a thread when it is null,
            // so a second Start cannot launch a parallel split.
            worker = new Thread(
                new Runnable() {
                   public void run() {
                       try {
                         // Runs the split off the event thread; any exception escaping start() is
                         // logged and reported here.
                         start();
                       }catch(Exception ex){
                          Message.printError("SplitDataSetsSidePanel", ex, "Error splitting datasets.");
                          MessageDialog.showErrorDialog( "Error during split datasets.");
                       }finally {
                          // Cleared before the EDT update is queued, so the queued updateEnabled
                          // sees the idle state and re-enables the inputs; in the other order the
                          // panel would stay locked.
                          worker = null;
                          SwingUtilities.invokeLater(new Runnable() {
                             public void run() {
                                updateEnabled(false);
                                progressBar.resetTask();
                             }
                          });
                       }
                   }
                }
            );
            worker.start();
            // Called after worker is assigned so the panel switches to its locked state, with only
            // Cancel enabled, for the duration of the run.
            updateEnabled(true);
       }
    }else{
       if (action == cancelAction) {
              // Cancel is disabled at once so repeated clicks do not queue further requests; the
              // running split sees the request through pm.shouldCancel().
              cancelAction.setEnabled(false);
              progressBar.getMonitor().requestCancel();
       }
    }
  }

    @Override
    public void keyPressed(KeyEvent ke) {
    }

  @Override
  public void keyReleased(KeyEvent e) {
        // Check on the targetField
        if (e.getSource() == targetField){
            // The target is editable, so every key release re-checks whether Start is possible.
            updateEnabled(true);
        }
    }

  @Override
    public void keyTyped(KeyEvent ke) {
    }

    /* A file or directory is dropped onto a JTextField */
    public boolean dropText(JTextField jTextField) {
        // Determine the source
        if (sourceField == jTextField){
            // Claim the drop if the field is active
            if (!sourceField.isEnabled())
                return false;

           // Check the source
            String path = jTextField.getText();

            // Check the validity of the filename
            if (!DataLicenseTypeRestrictions.checkFileName(path)){
                 return false;
            }
            File file = new File(path);
            // Only an existing regular file is accepted as a source; a directory is rejected.
            if (!file.isFile()){
                return false;
            }

            // Check the extension
            if (ManageProjectUtils.isFileWithExtension(fileExtensions, path)){
               // Select a model for this source
                selectModeForFile(path);
                // Reset the attribute model
                attributeComboBox.setModel(createAttributeModel());
                // If no target, use the directory of the (new) source path
                fillTargetFromSource();
                // I like this file! Accept
                updateEnabled(true);
                return true;
            }

            return false;
        }

         // Target view
        if (targetField == jTextField){
            // Claim the drop
            if (!targetField.isEnabled())
                return false;

            // The path of directory
            File file = new File(jTextField.getText());
            String directory = null;
            // A dropped file is reduced to its parent directory, while any other path is taken as
            // the directory itself.
            if (file.isFile()){
                directory = file.getParent();
            }else{
                directory = file.getPath();
            }
            // A file without a parent gives null and the drop is rejected.
            if (directory == null)
                return false;

            // Set the directory
            targetField.setText(directory);
            updateEnabled(true);
            return true;
        }



        return false;
    }


  /* Register the valueChanges of the comboboxes */
  public void itemStateChanged(ItemEvent e) {
       // A selection change fires a DESELECTED and a SELECTED event; only the second is handled,
       // so the check runs once.
       if (e.getStateChange() == ItemEvent.DESELECTED)
          return;

       if (e.getSource() == attributeComboBox){
            updateEnabled(true);
            return;
       }
  }

  public boolean hasDataTypeWhenAreasOfInterestUsed() {
      return true;
  }

  public boolean hasListAreasOfInterest() {
      // True only while at least one area of interest is held.
      if (areasOfInterest.size() > 0){
          return true;
      }else{
          return false;
      }
  }


  public void refreshAreasOfInterest() {
      if (areasOfInterest.size()==0){
          areaCountLabel.setText("");
      }else{
          // The label shows the count, for example "#3" for three areas, and is empty for none.
          areaCountLabel.setText("#" + areasOfInterest.size());
      }
      // Determine if we can start the process
      updateEnabled(true);
  }

  public String addAreasOfInterest(ObjectList objects) {
      // First clear areas of interest
      areasOfInterest.clear();
      areaCountLabel.setText("");
      // Test this object list
      String mes = AreasOfInterest.checkAreasOfInterest(objects);
      // A non-null message means the check failed and nothing is added.
      if (mes != null){
          return mes;
      }else{
          // Add the objects
          return AreasOfInterest.addAreasOfInterest3(objects, areasOfInterest);
      }
  }

  public String addAreasOfInterest(File file) {
      // First clear areas of interest
      areasOfInterest.clear();
      areaCountLabel.setText("");
      // Test this file
      String mes = AreasOfInterest.checkAreasOfInterest(file);
      if (mes != null){
          return mes;
      }else{
          // Add the objects
          return AreasOfInterest.addAreasOfInterest(file, areasOfInterest);
      }
  }

  public void removeAreasOfInterest() {
      // Clear the areas
      areasOfInterest.clear();
      areaCountLabel.setText("");
  }

public boolean canDisplayReferencePanels() {
    return true;
}

public void methodOptionChanged() {
    
}

public void referenceOptionChanged() {
    // rangeComponent already holds this panel as its listener before areasComponent is assigned in
    // the constructor, so this callback may see null.
    if (areasComponent != null)
        areasComponent.updateComponent();
}

public void viewSettingChanged() {
    
}

 public boolean disableReferenceComboBox() {
     return false;
 }

}
