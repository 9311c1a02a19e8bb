/*
 * Plugs three raster tools into the host application and ties them to a license. createExtension
 * must run first. It stores the application, builds the three actions, the calculator and both
 * panels with their windows, and then starts a license request. openExtension puts the algebra
 * action and the contour and crosstab panels on the sidebar, and closeExtension takes them off
 * again. License callbacks switch all three actions on or off together, and only the algebra
 * action opens a window when it fires.
 */
package com.torvibex.app.ext.imagecalculator;

import com.torvibex.app.ext.imagecalculator.algebra.ImageCalculator;
import com.torvibex.app.ext.imagecalculator.contour.ContourExtractionPanel;
import com.torvibex.app.ext.imagecalculator.crosstab.SampleCombinationPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.license.LicenseTag;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.Component;
import java.util.Properties;

/**
 * The image calculator extension provides raster algebra, contour extraction and
 * cross-reference table generation.
 */
public class ExtensionManager extends AbstractExtension implements AppExtension, ToolAction.Listener, LicenseRequest.Listener {

    // --------------------------------------------------------------- Constants

    public static final String MODULE = "ExtensionManager";

    // ------------------------------------------------------- Instance Variables

    private String extensionName;
    private String extensionIdentifier;
    private String extensionType;

    /**
     * Made in createExtension with this object as listener, so license state changes arrive in
     * changedLicenseState, grantedLicense and revokedLicense.
     */
    private LicenseRequest licenseRequest;

    private ToolAction algebraAction;
    private ToolAction contourAction;
    private ToolAction crosstabAction;
    private ComponentWindow algebraWindow;
    private ComponentWindow contourWindow;
    private ComponentWindow crosstabWindow;

    private ImageCalculator imageCalculator;
    private ContourExtractionPanel contourPanel;
    private SampleCombinationPanel crosstabPanel;

    private Application application;

    // ----------------------------------------------- Extension Implementations

    public void createExtension(Application parentApplication, I_Service parentService, String extensionName, String extensionIdentifier, String extensionType, int extensionVersion, DataKey state, Properties properties) throws Exception {
        this.extensionName = extensionName;
        this.extensionIdentifier = extensionIdentifier;
        this.extensionType = extensionType;
        // Stored before the panels are built, because their constructors receive
        // application.getDesktop() and every later method reads this field.
        this.application = parentApplication;

        // The three actions are rebuilt on every call, each with an empty command and this object
        // as listener. actionPerformed therefore tells them apart by reference, not by command.
        algebraAction = ToolActionFactory.create("", "imagecalc.action.algebra", "Open Raster Algebra", "Open the Raster Algebra Formula Editor", this);
        contourAction = ToolActionFactory.create("", "imagecalc.action.contour", "Open Raster Contour Extractor", "Open the Raster Contour Extraction", this);
        crosstabAction = ToolActionFactory.create("", "imagecalc.action.crosstab", "Open Raster XRef Table Generator", "Open the Raster Cross-Reference Table Generator", this);

        // A repeated call on the same instance keeps the existing panels and windows instead of
        // building new ones.
        if (imageCalculator == null) {
            imageCalculator = new ImageCalculator(this, application.getDesktop());
            contourPanel = new ContourExtractionPanel(application.getDesktop());
            crosstabPanel = new SampleCombinationPanel(application.getDesktop());
            algebraWindow = new ComponentWindow(imageCalculator);
            contourWindow = new ComponentWindow(contourPanel);
            crosstabWindow = new ComponentWindow(crosstabPanel);

        }

        // Made last, after the three actions exist, because the license callbacks call
        // setActionsEnabled on them. The identifier is the value getProductIdentifier returns.
        licenseRequest = new LicenseRequest(getProductIdentifier(), "RasterProcessing", this);
    }

    public void openExtension() throws Exception {
        // Needs createExtension first, since the application, the actions and the panels are null
        // before it. The algebra tool goes on the sidebar as an action. The other two are embedded
        // as panels built from their window components, filled by copyFromAction and given a short
        // title from the language settings, which falls back to the given text.
        application.getWorkspace().getSidebarArea().addAction(this, algebraAction);
        application.getWorkspace().getSidebarArea().addPanel(new PluginPanel(this, contourPanel.getWindowComponent())
                .copyFromAction(contourAction)
                .setShortLabel(Settings.getLanguage("imagecalc.contour.sidebar.title", "Contour Extractor")));
        application.getWorkspace().getSidebarArea().addPanel(new PluginPanel(this, crosstabPanel.getWindowComponent())
                .copyFromAction(crosstabAction)
                .setShortLabel(Settings.getLanguage("imagecalc.crosstab.sidebar.title", "XRef Table Generator")));
    }

    public void closeExtension() throws Exception {
        // openExtension adds the action and both panels with this object as owner, and this call
        // passes the same owner.
        application.getWorkspace().getSidebarArea().removeAll(this);
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Enable or disable functionalities of the image calculator based on the current
     * status of the license.
     */
    private void setActionsEnabled(boolean enabled) {
        // All three switch together, with no separate license check per tool.
        algebraAction.setEnabled(enabled);
        contourAction.setEnabled(enabled);
        crosstabAction.setEnabled(enabled);
    }

    public void loadFromWorkspace(String extensionId, DataKey extensionKey) {
        // We could load settings here
    }

    public void saveToWorkspace(String extensionId, DataKey extensionKey) {
        // We could save settings here
    }

    public Object getComponent(String extensionId) {
        // Contour and crosstab panels live on the sidebar.
        return null;
    }

    public void activateWizard(String extensionId) {
        // There is no wizard yet
    }

    // ------------------------------------------------- ToolAction.Listener Impl.

    public void actionPerformed(ToolAction action) {
        // Only the algebra action opens a window, while the contour and crosstab tools are reached
        // through their sidebar panels. pack sizes the window to its content each time before it
        // is shown.
        if (action == algebraAction) {
            algebraWindow.getWindow().pack();
            algebraWindow.getWindow().setVisible(true);
        }
    }

    // ------------------------------------------------- LicenseRequest.Listener Impl.

    public String getProductIdentifier() {
        return "218";
    }

    public boolean isServerProduct() {
        return false;
    }

    public boolean isDesktopProduct() {
        return true;
    }

    public boolean isInteractionAllowed() {
        return true;
    }

    public LicenseTag[] getEvaluationTags() {
        // We do not offer any evaluation license
        return null;
    }

    public Component getParentComponent() {
        return application.getFrame();
    }

    public ServerLogin getServerLogin() {
        return application.getServerLogin();
    }

    public void grantedLicense(License license) {
        setActionsEnabled(true);
    }

    public void revokedLicense(License license) {
        setActionsEnabled(false);
    }

    public void changedLicenseState(LicenseRequest sender, boolean value) {
        // True counts as a grant and false as a revocation. Both pass the sender's current
        // license, but the two handlers only toggle the actions.
        if (value) {
            grantedLicense(sender.getLicense());
        } else {
            revokedLicense(sender.getLicense());
        }
    }

}
