package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.ext.inventory_suite.client.AddWizard;
import com.torvibex.app.ext.inventory_suite.client.ExportWizard;
import com.torvibex.app.ext.inventory_suite.client.FastInventoryWizard;
import com.torvibex.app.ext.inventory_suite.client.ImportMamtWizard;
import com.torvibex.app.ext.inventory_suite.client.ImportWizard;
import com.torvibex.app.ext.inventory_suite.client.InventoryItemCreateWizard;
import com.torvibex.app.ext.inventory_suite.client.InventoryItemDeleteWizard;
import com.torvibex.app.ext.inventory_suite.client.InventoryItemEditWizard;
import com.torvibex.app.ext.inventory_suite.client.ProcessDataWizard;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.client.ThemeCreateWizard;
import com.torvibex.app.ext.inventory_suite.client.ThemeDeleteWizard;
import com.torvibex.app.ext.inventory_suite.client.ThemeEditWizard;
import com.torvibex.app.ext.inventory_suite.client.ThemesManagerWizard;
import com.torvibex.app.ext.inventory_suite.file_formats.FileFormatsParameters;
import com.torvibex.app.ext.inventory_suite.panels.UpdatePanel;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.inventory_suite.verify.VerifyInventoryWizard;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfo;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory, AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener, IThemeInventoryDownListener, ViewInfoListener, ActionListener {

    public static String WIZARD_EXPORT_THEME = "export_theme";

    public static String WIZARD_THEMES_MANAGER = "themes_manager";

    public static long MODEL_ID = 1L;
    public static long ATTRIBUTESET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;
    private static String[] aimAttributeNames = {RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
            RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID};
    private static String[] objectIdAttributeNames = {RequiredAttributes.OG_OBJ_ID};

    private String extensionName;

    private ModuleServer moduleServer;
    private InventoryItemCreateWizard createItemWizard;
    private InventoryItemEditWizard editItemWizard;
    private InventoryItemDeleteWizard deleteItemWizard;
    private ThemeCreateWizard createThemeWizard;
    private ThemeDeleteWizard deleteThemeWizard;
    private ThemeEditWizard editThemeWizard;
    private ExportWizard exportWizard;
    private FastInventoryWizard fastInventoryWizard;
    private ImportWizard importWizard;
    private ImportMamtWizard importMamtWizard;
    private AddWizard addWizard;
    private ThemesManagerWizard themesManagerWizard;
    private VerifyInventoryWizard verifyInventoryWizard;
    private ProcessDataWizard processDataWizard;
    private boolean localMode;
    private WizardDeclaration exportThemeDeclaration;

    private JMenuItem addMenuItem;
    private JMenuItem importMenuItem;

    @Override
    public void showingDataSetPopup(JPopupMenu popupMenu, DataSetListItem item) {
        try {
            // The same items are reused for every popup, so each one is added only if the menu
            // does not hold it yet.
            if (!containsMenuItem(popupMenu, importMenuItem))
                popupMenu.add(importMenuItem);
            if (!containsMenuItem(popupMenu, addMenuItem))
                popupMenu.add(addMenuItem);

            // Both items start disabled, so every early return below leaves them disabled. They
            // are enabled together only when all checks pass.
            addMenuItem.setEnabled(false);
            importMenuItem.setEnabled(false);

            I_DataSet dataSet = item.getDataSet();

            if (dataSet.isLocal() == false) {
                return;
            }

            String dataSetName = dataSet.getDataSetName();

            // The dataset name must end in one of the source file format extensions.
            boolean canImport = FileFormatsParameters.checkExtension(FileFormatsParameters.getSourceFormats(), new File(dataSetName));
            if (canImport == false) {
                return;
            }

            ModelDefinition[] defs = dataSet.getModelDefinitions();
            if (defs == null)
                return;

            // Exactly one model definition is required. None, several or null keep both items
            // disabled.
            if (defs.length != 1)
                return;

            addMenuItem.setEnabled(true);
            importMenuItem.setEnabled(true);
        } catch (Exception e) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), e, "Error while add menu items.");
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One listener serves both menu items, which are told apart by reference.
        if (e.getSource() == addMenuItem) {
            // The enabled state is checked again because the action can arrive without the popup
            // checks having passed.
            if (!addMenuItem.isEnabled()) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "Menu item 'add theme' is not enabled");
                return;
            }

            // This takes the current selection in the dataset list, not the item the popup was
            // shown for.
            DataSetListItem item = getDesktop().getDataSetList().getSelected();
            if (item == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No selected dataset-item to 'add theme'");
                return;
            }

            String dataSetName = item.getDataSetName();

            // Without administrator rights the request is only logged and the user sees no dialog.
            boolean hasAdminRights = checkAdministratorRights();
            if (hasAdminRights) {
                Message.print(InventorySuiteClient.class.getSimpleName(), "Open 'add theme' wizard : " + dataSetName);
                getAddWizard().start();
                getWorkspace().setWizard(getAddWizard());
                getAddWizard().setNewResourceFile(dataSetName);
            } else {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No administrator rights to add theme");
            }
        } else if (e.getSource() == importMenuItem) {
            if (!importMenuItem.isEnabled()) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "Menu item 'import theme' is not enabled");
                return;
            }

            DataSetListItem item = getDesktop().getDataSetList().getSelected();
            if (item == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No selected dataset-item to 'import theme'");
                return;
            }

            String dataSetName = item.getDataSetName();

            boolean hasAdminRights = checkAdministratorRights();
            if (hasAdminRights) {
                Message.print(InventorySuiteClient.class.getSimpleName(), "Open 'import theme' wizard : " + dataSetName);
                getImportWizard().start();
                getWorkspace().setWizard(getImportWizard());
                getImportWizard().setNewResourceFile(dataSetName);
            } else {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No administrator rights to import theme");
            }
        }
    }

    @Override
    public void refreshViewInfo(ViewInfo viewInfo) {
        if (viewInfo == null) {
            return;
        }

        try {
            UpdatePanel updatePanel = this.getDetailPanel().getUpdatePanel();

            if (updatePanel == null) {
                return;
            }

            // The update panel is only checked when the mapping extension is found and its overlay
            // attribute table is on.
            MappingExtension mappingExt = findMappingExtension(this.getApplication());

            if (mappingExt == null) {
                return;
            }

            boolean overlayAttributeTable = mappingExt.getOverlayAttributeTable();

            if (overlayAttributeTable == false) {
                return;
            }

            updatePanel.checkViewInfo(viewInfo);
        } catch (Exception e) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), e, "Error while check view info.");
        }
    }

    @Override
    public boolean canOpenExportWizard() {
        // In local mode export is always allowed. Otherwise it follows the declaration's enabled
        // flag, and is refused when there is no declaration.
        if (localMode == false) {
            if (exportThemeDeclaration == null)
                return false;
            else
                return exportThemeDeclaration.isEnabled();
        }
        return true;
    }

    @Override
    public void openExportWizard(String resourceName) {
        // The resource name is only logged. The wizard is picked by its id alone.
        Message.print(InventorySuiteClient.class.getSimpleName(), "Open the export wizard for theme : " + resourceName);
        activateWizard(WIZARD_EXPORT_THEME);
    }

    @Override
    public void showOpenThemeWizard() {
        Message.print(InventorySuiteClient.class.getSimpleName(), "Open the themes manager wizard");
        activateWizard(WIZARD_THEMES_MANAGER);
    }

    /* A theme may only be closed while no procedure wizard is showing. */
    public boolean canCloseTheme() {
        // Wizards that were never created are null and count as not showing.
        boolean showingWizard = (createItemWizard != null && createItemWizard.getComponent().isShowing()) ||
                (editItemWizard != null && editItemWizard.getComponent().isShowing()) ||
                (deleteItemWizard != null && deleteItemWizard.getComponent().isShowing()) ||
                (createThemeWizard != null && createThemeWizard.getComponent().isShowing()) ||
                (deleteThemeWizard != null && deleteThemeWizard.getComponent().isShowing()) ||
                (editThemeWizard != null && editThemeWizard.getComponent().isShowing()) ||
                (exportWizard != null && exportWizard.getComponent().isShowing()) ||
                (fastInventoryWizard != null && fastInventoryWizard.getComponent().isShowing()) ||
                (importWizard != null && importWizard.getComponent().isShowing()) ||
                (importMamtWizard != null && importMamtWizard.getComponent().isShowing()) ||
                (addWizard != null && addWizard.getComponent().isShowing()) ||
                (themesManagerWizard != null && themesManagerWizard.getComponent().isShowing()) ||
                (verifyInventoryWizard != null && verifyInventoryWizard.getComponent().isShowing()) ||
                (processDataWizard != null && processDataWizard.getComponent().isShowing());

        if (showingWizard == true) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), "Can't close Theme because procedure is open!");
            String title = Settings.getLanguage("inventarisatie_suite.close.theme.title", "Close Theme");
            // The warning dialog has no parent component.
            MessageDialog.showWarningDialog(null, Settings.getLanguage("inventarisatie_suite.close.theme.message.block", "Close the opened procedure prior to close Theme."), title);
            return false;
        }

        return true;
    }

    /**
     * Only the attributes of the set ATTRIBUTESET_ID are copied, in definition order. A missing or
     * empty set leaves the pointer without attributes.
     */
    private static void copyAttributes(ModelDefinition modelDef, SpatialInformationObject spio, PointCloudPointer pcp) {
        AttributeSetDefinition sdef = modelDef.findAttributeSetId(ATTRIBUTESET_ID);

        if (sdef == null)
            return;

        if (sdef.size() == 0)
            return;

        for (int j = 0; j < sdef.size(); j++) {
            AttributeDefinition definition = sdef.get(j);
            String attributeName = definition.getName();

            Object value = spio.getAttribute(modelDef, sdef.getName(), attributeName);
            pcp.addAttribute(definition, value);
        }
    }

    @Override
    public ArrayList<PointCloudPointer> getPointCloudPointers(String dataSetName) {
        ArrayList<PointCloudPointer> pointers = new ArrayList<PointCloudPointer>();

        I_OrbitClient orbitClient = null;
        try {

            if (dataSetName == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No datasetname!");
                return pointers;
            }

            String themeName = getThemeByDataSetName(dataSetName);
            Message.print(InventorySuiteClient.class.getSimpleName(), "Theme = " + themeName);

            if (themeName == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No theme!");
                return pointers;
            }

            orbitClient = OrbitClientFactory.create();
            orbitClient.open();

            I_DataSet dataSet = orbitClient.openDataSet(dataSetName);
            if (dataSet != null) {
                String crsString = dataSet.getDataSetDescription().getCRS();

                // Only the model with id MODEL_ID is read from the dataset.
                Model model = dataSet.getModel(MODEL_ID);
                ModelDefinition modelDef = model.getDefinition();

                SpatialInformationObject[] spios = model.getObjects();
                for (int i = 0; i < spios.length; i++) {
                    SpatialInformationObject spio = spios[i];

                    Object idobj = getOG_OBJ_ID(modelDef, spio);
                    // If the object has no id, the string concatenation turns the null into the
                    // text "null", and that text is used to look up point cloud files.
                    String objectId = "" + idobj;

                    // The position stays null for spatial objects that are not points, lines or
                    // areas. The pointers for that object are still created.
                    CRSCoordinate position = null;
                    SpatialObject spatialObject = spio.getSpatialObject();

                    if (spatialObject instanceof SpatialPoint) {
                        SpatialPoint sp = (SpatialPoint) spatialObject;
                        // Points use their first coordinate, while lines and areas use the 3D
                        // centre of their bounding box. That centre need not lie on the object: a
                        // line from (0,0) to (10,0) to (10,10) is placed at (5,5).
                        Coordinate coordinate = sp.getCoordinate(0);
                        position = new CRSCoordinate(crsString, coordinate);
                    } else if (spatialObject instanceof SpatialLine) {
                        SpatialLine sl = (SpatialLine) spatialObject;
                        SpatialBounds bounds = sl.getBounds();
                        position = new CRSCoordinate(crsString, bounds.getCenter3D());
                    } else if (spatialObject instanceof SpatialArea) {
                        SpatialArea sa = (SpatialArea) spatialObject;
                        SpatialBounds bounds = sa.getBounds();
                        position = new CRSCoordinate(crsString, bounds.getCenter3D());
                    }

                    ArrayList<File> files = getPointCloudFiles(themeName, objectId);

                    // Each file gives one pointer, with the same position and a fresh copy of the
                    // attributes. An object with no files adds nothing.
                    for (int cNr = 0; cNr < files.size(); cNr++) {
                        File f = files.get(cNr);
                        PointCloudPointer pcp = new PointCloudPointer(f.getPath());
                        pcp.setPosition(position);

                        copyAttributes(modelDef, spio, pcp);
                        pointers.add(pcp);
                    }
                }

                // The dataset is closed only when it was opened.
                orbitClient.closeDataSet(dataSetName);
            }

            orbitClient.close();
        } catch (Exception e) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), e, "Error while getting point cloud pointers");
        } finally {
            // This closes the client when an exception skipped the close inside the try block. The
            // client is still null if the method returned before it was created.
            if (orbitClient != null) {
                try {
                    orbitClient.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return pointers;
    }

}
