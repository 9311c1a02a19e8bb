package com.torvibex.app.torvibex.application;

import com.torvibex.app.torvibex.sidebar.TinPanel;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.tool.image.ImageBlackList;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.catalog.manager.CatalogManager;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.dataseteditor.util.RedoFunction;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoFunction;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspectorOptions;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import java.io.File;
import javax.swing.JComponent;

/**
 * Central place that decides which application actions are enabled, recomputed from the selected
 * dataset, product permissions and view state, and that wires up the dataset editor on first use.
 */
public final class ActionCenter
    implements ToolsOtherContext,
               EventManager.Listener,
               LayerUseContext,
               I_DataSetListener,
               ViewportListener,
               DataSetEditor.Holder,
               UndoManager.Listener,
               DataSetPropertiesView.Listener,
               ButtonWindow.ButtonListener,
               ISliceViewExport, ToolAction.Listener
{
  private MainModule mainModule;
  private ViewportFunctionManager viewportFunctionManager;
  private StandardFunctionGroup standardFunctionGroup;

  private ToolAction logoutAction;
  private ToolAction dataSetCountAction;
  private ToolAction openWorkspaceAction;
  private ToolAction saveWorkspaceAction;
  private ToolAction dataSetOpenAction;
  private ToolAction dataSetCloseAction;
  private ToolAction closeWorkspace;
  private ToolAction exportTool;
  private ToolAction dataSetRemoveAction;
  private ToolAction panTool;
  private ToolAction identifyTool;
  private ToolAction findObjectsAction;
  private ToolAction advancedToolsAction;
  private ToolAction createAssetResourceAction;
  private ToolAction createVectorDatabaseAction;
  private ToolAction createVectorFileAction;
  private ToolAction createMappingResourceAction;
  private ToolAction connectGenericWebFileAction;
  private ToolAction connectGenericVectorDatabaseAction;
  private ToolAction addMappingResourcesAction;
  private ToolAction datasetPropertiesAction;
  private ToolAction datasetLabelsAction;
  private ToolAction datasetChartsAction;
  private ToolAction datasetLegendAction;
  private ToolAction datasetInspectAction;
  private ToolAction datasetMetadataAction;
  private ToolAction datasetTableViewAction;
  private ToolAction datasetStructureAction;
  private ToolAction importGeocodeAction;
  private ToolAction newSymbolDatasetAction;
  private ToolAction showAnnotationToolBar;
  private ToolAction showLayoutToolBar;
  private ToolAction showConstructionToolBar;
  private ToolAction showEditToolBar;
  private ToolAction showFenceToolBar;
  private ToolAction enterOrigin;
  private ToolAction enterScale;
  private ToolAction defineDataSetCRS;
  private ToolAction refresh;
  private ToolAction panLeft;
  private ToolAction panRight;
  private ToolAction panUp;
  private ToolAction panDown;
  private ToolAction openMap2DHere;
  private ToolAction openMap3DHere;
  private ToolAction openMapGLHere;
  private ToolAction openGoogleMaps;
  private ToolAction openOpenStreetMap;
  private ToolAction openGoogleEarth;
  private ToolAction openGoogleEarthPro;
  private ToolAction catalogAddAction;
  private ToolAction catalogRemoveAction;
  private ToolAction catalogRefreshAction;
  private ToolAction catalogOpenAction;
  private ToolAction saveDataSet;
  private ToolAction applyChangesAction;
  private ToolAction exportDataSet;
  private ToolAction exportThemeAction;
  private ToolAction saveAllDataSetsAction;
  private ToolAction closeAllDataSets;
  private ToolAction rasterToolAction;
  private ToolAction showInOverviewAction;
  private ToolAction rasterExportAction;
  private ToolAction soloSafeAction;
  private ToolAction createGenericVectorDatabaseAction;
  private ToolAction createGenericVectorFileAction;
  private ToolAction mappingAction;
  private ToolAction convertDatasetCrsAction;
  private ToolAction reprojectDataSetAction;
  private ToolAction addDatasetToCatalogAction;
  private ToolAction openAssetInventoryThemeAction;
  private ToolAction importAsAssetAction;
  private ToolAction insertToAssetAction;
  private ToolAction setAllLegendDisplaysVisible;
  private ToolAction hideAllLegendDisplaysAction;
  private ToolAction setAllDataSetsVisible;
  private ToolAction setAllDataSetsInvisible;
  private ToolAction listViewAction;
  private ToolAction activatePan;
  private ToolAction contentEditAction;
  private ToolAction helpContentsAction;
  private ToolAction aboutAction;
  private ToolAction extensionsToolbarAction;
  private ToolAction manageToolbarAction;
  private ToolAction extractToolbarAction;
  private ToolAction clientAction;
  private ToolAction logAction;
  private ToolAction importUploadAction;
  private ToolAction importLocalAction;
  private ToolAction licenseAction;
  private ToolAction meshToolAction;

  private ObjectInspector objectInspector;
  private DataSetPropertiesView dataSetPropertiesView;

  private PointCloudLayerControlPanel pointCloudLayerControlPanel;
  private TinPanel tinPanel;
  private ComponentWindow componentWindow2;
  private DataSetEditor dataSetEditor;

  /**
   * Recomputes the enabled state of every action. Any exception is only logged, so actions set
   * before the failure keep their new state and later ones keep their previous state.
   */
  public final void update()
  {
    try
    {
      I_DataSet selectedDataSet = getSelectedDataSet();
      boolean noDataSetsSelected = selectedDataSet == null;

      boolean noXDataSets = getOrbitClient2().getDataSetCount() <= 0;

      boolean hasSystemArea = this.mainModule.getViewModule().getViewport().getViewDefinition().hasSystemArea();
      boolean oneDataSet = this.mainModule.getViewModule().getDataSetListViewContainer().getLists().length <= 1;
      boolean isOneActiveDataSetSelected = (!noDataSetsSelected) && (!selectedDataSet.isClosed());

      boolean isHavingDataSetPermission = (isOneActiveDataSetSelected) && (selectedDataSet.getDataSetPermissions().isDisplayEditable());
      boolean isDataSetLocal = (isOneActiveDataSetSelected) && (selectedDataSet.isLocal());
      boolean dataSetChanged = (isOneActiveDataSetSelected) && (selectedDataSet.hasChanged());
      boolean isImageBlackList = ImageBlackList.isImageBlackList(selectedDataSet);

      boolean isAdvanced = this.mainModule.productAllowsAdvancedTools();
      boolean isStructEditing = this.mainModule.productAllowsStructEditing();
      boolean isPresentEditing = this.mainModule.productAllowsContentEditing();
      boolean isLegendEditing = this.mainModule.productAllowsLegendEditing();
      boolean hasCRS = true;
      ViewDefinition viewDefinition = this.mainModule.getViewModule().getViewport().getViewDefinition();
      if ((viewDefinition == null) || (viewDefinition.getCRS() == null)) {
        hasCRS = false;
      }
      boolean hasDataSetCRS = isCrsDefined();
      boolean isPointCloudDataSet = ResourceUtils.isPointCloudDataSet(selectedDataSet);
      boolean isTin = ResourceUtils.isTinDemDataSet(selectedDataSet);
      boolean isImageResource = ResourceUtils.isImageDataSet(selectedDataSet);
      boolean canApplyChanges = ResourceUtils.canApplyChanges(selectedDataSet);
      boolean activeResource = ResourceUtils.isRemoteResource(selectedDataSet);
      boolean isMeshDataSet = ResourceUtils.isMeshDataSet(selectedDataSet);
      boolean isMixedRealityMesh = ResourceUtils.isMixedRealityMesh(selectedDataSet);
      boolean isVectorDataSet = ResourceUtils.isVectorDataSet(selectedDataSet);
      // True when no wizard is active on the active view module; the wizard-related actions below
      // are enabled only then.
      boolean isWizard = this.mainModule.getActiveViewModule().getWizard() == null;

      // a non-local dataset served by the current login server keeps the catalog actions disabled
      boolean isCatalogEditable = isOneActiveDataSetSelected;
      // A non-local dataset whose server location equals the current login server's location keeps
      // the catalog actions disabled. Without a login this is false.
      boolean remoteDataset = (selectedDataSet != null) && (!isDataSetLocal) && (this.mainModule.getServerLogin() != null) && (this.mainModule.getServerLogin().getServerLocation().equals(selectedDataSet.getDataSetServer().getLocation().getLocation()));
      if (remoteDataset) isCatalogEditable = false;

      // When the selection belongs to a mapping project, these three actions stay disabled
      // whatever the other flags say.
      File mappingProject = MappingManager.getMappingProjectFile(getDesktop(), selectedDataSet);
      if (mappingProject != null)
      {
        this.createGenericVectorDatabaseAction.setEnabled(false);
        this.createGenericVectorFileAction.setEnabled((false));
        this.mappingAction.setEnabled(false);
      }
      else
      {
        this.createGenericVectorDatabaseAction.setEnabled(((!isMixedRealityMesh) && (isLegendEditing) && (isDataSetLocal)));
        this.createGenericVectorFileAction.setEnabled(((!isMixedRealityMesh) && (isLegendEditing) && (isDataSetLocal)));
        this.mappingAction.setEnabled(((!isMixedRealityMesh) && (isLegendEditing) && (isDataSetLocal)));
      }

      this.logoutAction.setEnabled((this.mainModule.getServerLogin() != null));

      this.showConstructionToolBar.setEnabled(isPresentEditing && hasSystemArea);
      this.showEditToolBar.setEnabled(isPresentEditing && hasSystemArea);
      this.showLayoutToolBar.setEnabled(isPresentEditing && hasSystemArea);
      this.showAnnotationToolBar.setEnabled(hasSystemArea);
      this.showFenceToolBar.setEnabled(hasSystemArea);
      // After getDataSetEditor() these two fields hold the undo and redo actions, so each is
      // enabled only while its list is non-empty.
      this.panTool.setEnabled((isPresentEditing) && (getDesktop().getDataSetEditor().getUndoManager().getUndoList().size() > 0));
      this.identifyTool.setEnabled((isPresentEditing) && (getDesktop().getDataSetEditor().getUndoManager().getRedoList().size() > 0));

      this.createVectorDatabaseAction.setEnabled((isAdvanced) && (isStructEditing));
      this.createVectorFileAction.setEnabled((isAdvanced) && (isStructEditing));

      this.createMappingResourceAction.setEnabled(isWizard);

      this.connectGenericWebFileAction.setEnabled((isAdvanced) && (isStructEditing));
      this.connectGenericVectorDatabaseAction.setEnabled((isAdvanced) && (isStructEditing));
      this.addMappingResourcesAction.setEnabled(isWizard);

      this.saveDataSet.setEnabled((isPresentEditing) && (isDataSetLocal) && (dataSetChanged));

      this.saveAllDataSetsAction.setEnabled((isPresentEditing) && (!noXDataSets));
      this.closeAllDataSets.setEnabled(!noXDataSets);

      // Datasets that are not mixed-reality meshes always enable the mesh tool. A mixed-reality
      // mesh needs the GL view unless its name ends with ".obj".
      boolean enableAction = true;
      if (isMixedRealityMesh) {
        enableAction = getDesktop().isViewGL();
        if ((selectedDataSet != null) && (Strings.endsWith(selectedDataSet.getDataSetName(), ".obj"))) enableAction = true;
      }
      this.meshToolAction.setEnabled(enableAction);

      // Point clouds, TINs, images, meshes and remote resources are excluded from applying
      // changes.
      boolean advancedStuffEnabled = (!isPointCloudDataSet) && (!isTin) && (!isImageResource) && (!isMeshDataSet) &&
        (!activeResource);
      this.applyChangesAction.setEnabled((advancedStuffEnabled) && (isAdvanced) && (isDataSetLocal));

      boolean enableAdvancedFunction;
      // The print layout disables dataset export regardless of the selection.
      if (this.mainModule.getActiveViewModule().isPrintLayoutVisible()) {
        enableAdvancedFunction = false;
      } else {
        enableAdvancedFunction = (!isTin) && (!activeResource) && (isAdvanced) &&
          (isDataSetLocal) && (!isImageBlackList);
        if ((enableAdvancedFunction) && (selectedDataSet != null)) {
          DataSetItem item = getDesktop().getDataSetList().find(selectedDataSet.getDataSetName());
          // For a mapping item, export depends on a file existing under the dataset name.
          if ((item != null) && (item.isMappingItem())) {
            enableAdvancedFunction = FileSystem.exists(selectedDataSet.getDataSetName());
          }
        }
        // Point clouds that are online services or unpacked cannot be exported.
        if ((enableAdvancedFunction) && (selectedDataSet != null) && ((isPointCloudDataSet))) {
          if (MeshUtils.isOnlineServiceDataSet(selectedDataSet)) enableAdvancedFunction = false;
          else if (MeshUtils.isUnpackedDataSet(selectedDataSet)) enableAdvancedFunction = false;
        }
      }
      this.exportDataSet.setEnabled(enableAdvancedFunction);

      // Theme export stays disabled unless the selection is a theme item outside the print layout
      // and the theme inventory manager allows the wizard.
      boolean enableAdvancedThemeFunction = false;
      if (!this.mainModule.getActiveViewModule().isPrintLayoutVisible()) {
        if (selectedDataSet != null) {
          DataSetItem item = getDesktop().getDataSetList().find(selectedDataSet.getDataSetName());
          if ((item != null) && (item.isThemeItem())) {
            enableAdvancedThemeFunction = getDesktop().getThemeInventoryManager().canOpenExportThemeWizard();
          }
        }
      }
      this.exportThemeAction.setEnabled(enableAdvancedThemeFunction);

      this.newSymbolDatasetAction.setEnabled((isStructEditing) && (isDataSetLocal) && (hasSystemArea));

      this.datasetPropertiesAction.setEnabled(isOneActiveDataSetSelected);
      this.datasetInspectAction.setEnabled(isOneActiveDataSetSelected);
      this.datasetMetadataAction.setEnabled(isOneActiveDataSetSelected);

      // Table view is not offered for point cloud, TIN, image or mesh datasets.
      boolean enableTable = (isPointCloudDataSet) || (isTin) || (isImageResource) || (isMeshDataSet);
      this.datasetTableViewAction.setEnabled((!enableTable) && (isOneActiveDataSetSelected));
      this.datasetStructureAction.setEnabled((!isMixedRealityMesh) && (isOneActiveDataSetSelected));
      this.importGeocodeAction.setEnabled(isAdvanced);
      this.contentEditAction.setEnabled(isPresentEditing);

      this.datasetChartsAction.setEnabled(isHavingDataSetPermission);
      this.datasetLabelsAction.setEnabled(isHavingDataSetPermission);
      this.datasetLegendAction.setEnabled(isHavingDataSetPermission);
      this.advancedToolsAction.setEnabled(isAdvanced);
      this.findObjectsAction.setEnabled(true);
      boolean enableRasterTool = (isPointCloudDataSet) || (isTin) || (isImageResource) || (isMeshDataSet);
      this.rasterToolAction.setEnabled((!enableRasterTool) && (isOneActiveDataSetSelected));
      this.rasterExportAction.setEnabled((!isMixedRealityMesh) && (isOneActiveDataSetSelected));
      this.soloSafeAction.setEnabled((!isMixedRealityMesh) && (isOneActiveDataSetSelected));
      this.showInOverviewAction.setEnabled((isAdvanced) && (isOneActiveDataSetSelected));
      // The flag is reused with a wider meaning for the CRS actions: it also blocks remote
      // resources and datasets where changes cannot be applied.
      enableRasterTool = (isPointCloudDataSet) || (isTin) || (isImageResource) || (isMeshDataSet) || (activeResource) || (!canApplyChanges);
      // Converting needs both a dataset CRS and a view CRS; reprojecting below needs only the
      // dataset CRS.
      this.convertDatasetCrsAction.setEnabled((!enableRasterTool) && (hasDataSetCRS) && (hasCRS) && (isDataSetLocal));
      this.reprojectDataSetAction.setEnabled((!enableRasterTool) && (hasDataSetCRS) && (isDataSetLocal));
      this.defineDataSetCRS.setEnabled((isDataSetLocal));
      this.catalogAddAction.setEnabled(isCatalogEditable);
      this.catalogRemoveAction.setEnabled(isCatalogEditable);
      this.catalogRefreshAction.setEnabled(isCatalogEditable);
      this.catalogOpenAction.setEnabled(isCatalogEditable);
      this.openAssetInventoryThemeAction.setEnabled(isWizard);
      this.createAssetResourceAction.setEnabled(isWizard);
      this.importAsAssetAction.setEnabled((isWizard) && (isVectorDataSet));
      this.insertToAssetAction.setEnabled((isWizard) && (isVectorDataSet));

      // Adding to the catalog requires a local dataset that is neither a mapping type nor an asset
      // item; no selection leaves it disabled.
      boolean enableAddDataSetToCatalog = false;
      if (selectedDataSet != null) {
        enableAddDataSetToCatalog = isDataSetLocal;
        if (MappingManager.getMappingType(getDesktop(), selectedDataSet.getDataSetName()) != null) {
          enableAddDataSetToCatalog = false;
        } else {
          DataSetItem item = getDesktop().getDataSetList().find(selectedDataSet.getDataSetName());
          if ((item != null) && (item.isAssetItem())) {
            enableAddDataSetToCatalog = false;
          }
        }
      }

      this.addDatasetToCatalogAction.setEnabled(enableAddDataSetToCatalog);

      this.setAllLegendDisplaysVisible.setEnabled((isAdvanced) && (!noXDataSets));
      this.hideAllLegendDisplaysAction.setEnabled((isAdvanced) && (!noXDataSets));
      this.setAllDataSetsVisible.setEnabled((isAdvanced) && (!noXDataSets));
      this.setAllDataSetsInvisible.setEnabled((isAdvanced) && (!noXDataSets));
      this.dataSetOpenAction.setEnabled(!noXDataSets);
      this.dataSetCloseAction.setEnabled(!noXDataSets);
      this.dataSetRemoveAction.setEnabled(!noXDataSets);
      this.closeWorkspace.setEnabled(!noXDataSets);
      // The list view is offered only when more than one dataset list exists.
      this.listViewAction.setEnabled(!oneDataSet);
      this.panLeft.setEnabled(hasSystemArea);
      this.panRight.setEnabled(hasSystemArea);
      this.panUp.setEnabled(hasSystemArea);
      this.panDown.setEnabled(hasSystemArea);
      this.enterOrigin.setEnabled(hasSystemArea);
      this.enterScale.setEnabled(hasSystemArea);
      this.refresh.setEnabled(hasSystemArea);
      this.activatePan.setEnabled(hasSystemArea);
      this.enterOrigin.setEnabled(hasSystemArea);
      this.openMap2DHere.setEnabled(hasSystemArea);
      this.openMap3DHere.setEnabled(hasSystemArea);
      this.openMapGLHere.setEnabled(hasSystemArea);
      this.openGoogleMaps.setEnabled(hasSystemArea);
      this.openOpenStreetMap.setEnabled(hasSystemArea);
      this.openGoogleEarth.setEnabled(hasSystemArea);
      this.openGoogleEarthPro.setEnabled(hasSystemArea);

      this.helpContentsAction.setEnabled(true);
      this.aboutAction.setEnabled(true);
      this.extensionsToolbarAction.setEnabled(true);
      this.manageToolbarAction.setEnabled(true);
      this.extractToolbarAction.setEnabled(true);
      this.exportTool.setEnabled(true);
      this.dataSetRemoveAction.setEnabled(!noXDataSets);
      this.clientAction.setEnabled(!this.mainModule.isOrbitClient());
      this.logAction.setEnabled(true);
      // Upload import and local import are mutually exclusive; the desktop's import mode picks
      // one.
      this.importUploadAction.setEnabled(getDesktop().isImportUpload());
      this.importLocalAction.setEnabled(!getDesktop().isImportUpload());
      this.licenseAction.setEnabled(Start.getLicenseLegalFile() != null);

      // Extensions are refreshed last, after every action state has been set.
      this.mainModule.getViewModule().refreshDataSetInExtensions();
    }
    catch (Exception e)
    {
      Message.printError("ActionCenter", e, "Error while update the actions (setEnabled)");
    }
  }

  /**
   * Syncs the side panels with the current selection without recomputing the action states.
   */
  public final void setSelectedDataSet()
  {
    setSelectedDataSet(false, getSelectedDataSet());
  }

  /**
   * Shows the panel matching the dataset type and hides the others. With updateStatus true, the
   * action states are refreshed first.
   */
  public final void setSelectedDataSet(boolean updateStatus, I_DataSet dataSet)
  {
    if (updateStatus) {
      update();
    }
    if (dataSet != null)
    {
      if (ResourceUtils.isPointCloudDataSet(dataSet))
      {
        if (this.tinPanel != null) this.tinPanel.setVisible(false);

        // An already visible point cloud panel is switched to the new dataset; a hidden one is not
        // opened.
        if ((this.pointCloudLayerControlPanel != null) && (this.pointCloudLayerControlPanel.isVisible()))
        {
          this.pointCloudLayerControlPanel.switchToDataSet(dataSet.getDataSetName());
        }
        if (this.dataSetPropertiesView != null) this.dataSetPropertiesView.setSelection(dataSet);
      }
      else if (ResourceUtils.isTinDemDataSet(dataSet))
      {
        if (this.pointCloudLayerControlPanel != null) this.pointCloudLayerControlPanel.setVisible(false);

        // As with point clouds, only an already visible TIN panel is pointed at the new dataset.
        if ((this.tinPanel != null) && (this.tinPanel.isVisible()))
        {
          this.tinPanel.setDataSet(dataSet);
        }
        if (this.dataSetPropertiesView != null) this.dataSetPropertiesView.setSelection(dataSet);
      }
      else
      {
        if (this.tinPanel != null) this.tinPanel.setVisible(false);

        if (this.pointCloudLayerControlPanel != null) {
          this.pointCloudLayerControlPanel.setVisible(false);
        }
        if (this.dataSetPropertiesView != null) this.dataSetPropertiesView.setSelection(dataSet);
      }
    }
    else
    {
      // With no selection, the component window and both panels are hidden; the properties view
      // keeps its last selection.
      if (this.componentWindow2 != null) this.componentWindow2.getWindow().setVisible(false);

      if (this.tinPanel != null) this.tinPanel.setVisible(false);

      if (this.pointCloudLayerControlPanel != null) this.pointCloudLayerControlPanel.setVisible(false);
    }
  }


  /**
   * Creates the dataset editor on first call and returns the same instance afterwards. Creation
   * registers it with the desktop, listens to its undo manager and installs the function groups.
   */
  public final DataSetEditor getDataSetEditor()
  {
    if (this.dataSetEditor == null)
    {
      this.dataSetEditor = new DataSetEditor(this.viewportFunctionManager);
      getDesktop().setDataSetEditor(this.dataSetEditor);
      this.dataSetEditor.getUndoManager().addListener(this);
      this.dataSetEditor.getUIManager().setParentWindow(this.mainModule.getFrame(), (JComponent) this.mainModule.getViewModule().getViewportComponent().getComponent());
      this.dataSetEditor.getUIManager().setDataSetList(getDesktop().getDataSetList());
      this.dataSetEditor.getUIManager().setStandardFunctionGroup(this.standardFunctionGroup);
      this.dataSetEditor.getUIManager().setSelectionManager(getDesktop().getSelectionManager());

      this.dataSetEditor.getFunctionManager().add(new AnnotationFunctionGroup(this.dataSetEditor));

      this.dataSetEditor.getFunctionManager().add(new ConstructionFunctionGroup(getDesktop(), this.dataSetEditor));
      // Failures while adding the edit, fence and object-inspector groups are caught as Error and
      // logged, so the other groups are still installed.
      try {
        this.dataSetEditor.getFunctionManager().add(new EditFunctionGroup(this.dataSetEditor));
      } catch (Error error) {
        Message.printError("ActionCenter", error, "Error while adding edit function group");
      }


      // The toolbar is built before the group is added. An Error here is not caught, unlike the
      // add below.
      FenceFunctionGroup fenceFunctionGroup = new FenceFunctionGroup(this.dataSetEditor, 0);
      fenceFunctionGroup.getToolBar();
      try {
        this.dataSetEditor.getFunctionManager().add(fenceFunctionGroup);
      } catch (Error error) {
        Message.printError("ActionCenter", error, "Error while adding fence function group");
      }

      // The object inspector is created only once and kept across calls. In explorer or
      // import-upload mode it is read-only.
      if (this.objectInspector == null) {
        this.objectInspector = new ObjectInspector(new ObjectInspectorOptions(this.mainModule.productAllowsContentEditing(), getPreferences().getSelectionObjectInspectorDisplaySystemAttributes()),
          getDesktop().getSelectedObjectList(), this.mainModule.getApplication());

        this.objectInspector.getObjectViewer().setView(2);
        getDesktop().setObjectInspector(this.objectInspector);
        if ((this.mainModule.isExplorer()) || (this.mainModule.isImportUpload())) {
          this.objectInspector.getOptions().setEditingAllowed(false);
        }
      }

      try
      {
        this.dataSetEditor.getFunctionManager().add(this.objectInspector.getObjectViewer().getFunctionGroup(this.dataSetEditor));
      } catch (Error error) {
        Message.printError("ActionCenter", error, "Error while adding object-inspector function group");
      }


      // Replaces these fields with the undo and redo actions, found by group and function name.
      // The names must match the registered groups for the lookup to succeed.
      this.panTool = ((UndoFunction) (Object) this.viewportFunctionManager.findFunction("EditFunctionGroup", "UndoFunction")).getAction();
      this.identifyTool = ((RedoFunction) (Object) this.viewportFunctionManager.findFunction("EditFunctionGroup", "RedoFunction")).getAction();
    }
    return this.dataSetEditor;
  }

  /**
   * Ensures the editor, and with it the annotation group, exists before the lookup.
   */
  public final AnnotationFunctionGroup getAnnotationFunctionGroup()
  {
    getDataSetEditor();
    return (AnnotationFunctionGroup) this.dataSetEditor.getFunctionManager().findFunctionGroup("AnnotationFunctionGroup");
  }

  /**
   * A null dataset is ignored. Asset items are refused with a warning. Otherwise the resource is
   * added by dataset name and user name, and open is passed to the catalog.
   */
  public final void addDataSetToCatalog(I_DataSet dataSet, boolean open)
  {
    if (dataSet != null) {
      DataSetItem item = this.mainModule.getViewModule().getDataSetList().find(dataSet);
      if ((item != null) && (item.isAssetItem())) {
        Message.printWarning("ActionCenter", "Can't add dataset to catalog because we have an Asset Resource!");
        return;
      }
      CatalogManager catalogManager = this.mainModule.getViewModule().getDesktop().getCatalogManager();
      catalogManager.addResourceToCatalog(dataSet.getDataSetName(), dataSet.getUserName(), open);
    }
  }

}
