/*
 * Sets up a desktop extension that adds an open action with a button and enables semi-automated
 * detection only when DetectorManager supplies a license request. createExtension must run first:
 * it stores the application and the license, and sets the shared
 * DetectorManager.CAN_USE_SEMI_AUTOMATED flag when a license exists. openExtension then uses that
 * stored license to decide whether to show the measure manager and, if the feature detection
 * manager is on screen, its detection tab. Workspace saving and loading, components, wizards and
 * generic actions do nothing here.
 */
package com.torvibex.app.ext.detection_semi_automated;

import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.detection.FeatureDetectionManager;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.toolx.license.LicenseRequest;

import java.util.Properties;

import javax.swing.JButton;

public final class DetectionSemiAutomatedExtension  extends AbstractExtension implements ToolAction.Listener {
    private Application application;
    private String extensionName;
    private String extensionDescription;
    private String extensionType;
    private DataKey dataKey;

    private ToolAction toolAction;
    private JButton button;
    /**
     * Null until createExtension runs, or when no license request is returned; openExtension does
     * nothing while it is null.
     */
    private LicenseRequest semiAutomatedLicense;



    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    @Override
    public void saveToWorkspace(String s, DataKey dataKey) {}

    @Override
    public void loadFromWorkspace(String s, DataKey dataKey) {}

    @Override
    public Object getComponent(String s) {
        return null;
    }

    @Override
    public void activateWizard(String s) {}

    @Override
    public Object doAction(String s, Object... objects) throws Exception {
        return null;
    }

    @Override
    public void createExtension(Application application, I_Service extensionService, String extensionName,
                                String extensionDescription, String extensionType, int extensionOrder,
                                DataKey dataKey, Properties extensionProperties) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDescription = extensionDescription;
        this.extensionType = extensionType;
        this.dataKey = dataKey;

        Message.print("DetectionSemiAutomatedExtension",
                        "The properties of the 'detection semi automated' extension are : ");
        // The extension may be created without a data key, so printing is skipped in that case.
        if (dataKey != null){
            dataKey.print();
        }
        // This extension is registered as the action's listener, so clicks reach actionPerformed
        // below.
        toolAction = ToolAction.create("", "detection_semi_automated.open",
                "Detection Semi Automated",
                "Open the Detection Semi Automated extension", this);
        button = toolAction.createButton();

        semiAutomatedLicense = DetectorManager.getSemiAutomatedLicenseRequest();
        if(null != semiAutomatedLicense){
            Message.print("DetectionSemiAutomatedExtension",
                            "Found the license of the 'detection semi automated' extension");
            // This class only ever sets the shared flag to true; when no license is found, the
            // flag keeps whatever value it already had.
            DetectorManager.CAN_USE_SEMI_AUTOMATED = true;
        }
    }

    @Override
    public void openExtension() throws Exception {
        if(null != semiAutomatedLicense) {
            MeasureManager measureManager = getDesktop().getMeasureManager();
            // The static setter takes the desktop's own manager instance and makes it visible.
            MeasureManager.setVisibleStatus(measureManager, true);

            // The feature detection manager is looked up by its workspace element id; its
            // detection tab is changed only when that element is already visible.
            boolean featureDetectionManagerIsOpen = UIFWorkspaceElement.isVisible2("torvibex_feature_detection_manager");
            if(featureDetectionManagerIsOpen){
                FeatureDetectionManager featureDetectionManager = getDesktop().getFeatureDetectionManager();
                // The first argument passes on the desktop's import-upload state; the second asks
                // for the detection tab to be shown.
                featureDetectionManager.setShowDetectionTab(getDesktop().isImportUpload(), true);
            }
        }
    }

    @Override
    public void closeExtension() throws Exception {}

    @Override
    public void actionPerformed(ToolAction toolAction) {}

    /**
     * Get the application
     * @return application
     */
    public Application getApplication(){
        return application;
    }

    /**
     * Get the workspace of the application
     * @return workspace
     */
    public Workspace getWorkspace() {
        // Calls before createExtension find a null application and throw a NullPointerException,
        // as does getDesktop.
        return getApplication().getWorkspace();
    }

    /**
     * Get the desktop interface
     * @return desktop
     */
    public UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }
}
