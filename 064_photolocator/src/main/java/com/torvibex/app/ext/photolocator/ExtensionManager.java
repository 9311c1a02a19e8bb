/*
 * Plugs the photo locator into the host application. The first createExtension call builds the
 * photo locator with its toolbar, popup menu, properties panel and a window that holds them; every
 * call then refreshes the template directory and files a new license request. openExtension puts
 * the open action in the sidebar and closeExtension takes this extension's entries out again. The
 * license callbacks enable or disable that open action. createExtension must run first, because
 * application is only set there.
 */
package com.torvibex.app.ext.photolocator;

import com.torvibex.app.ext.photolocator.function.I_PhotoFunction;
import com.torvibex.app.ext.photolocator.function.PhotoFunctionGroup;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.CustomLineBorder;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * This is the manager of the photo locator extension.
 *
 */
public class ExtensionManager extends AbstractExtension implements LicenseUserImpl.Application,AppExtension, ToolAction.Listener {

    public static final String MODULE = "ExtensionManager";

    private String extensionName;
    private String extensionDir;
    private String extensionType;

    private ToolAction openAction;
    private ToolAction aboutAction;

    private Application application;


    private PhotoLocator photoLocator;
    private VerticalWindow verticalWindow;
    private PropertiesPanel propertiesPanel;
    private JPanel panel;
    private JToolBar toolBar;
    private LicenseUserImpl licenseUser;

    //The window that can be displayed or not
    private ComponentWindow componentWindow;

    //The home directory that contains the extensions
    private String homeDir;

    /**
     * Create a new Extension Manager.
     */
    public ExtensionManager(){
        // Both actions name this as listener; the open action's enabled state is later switched by
        // grantedLicense and revokedLicense.
        this.openAction = ToolActionFactory.create("", "gpsimport.extension.open", "Open Photo Locator", "Open the Photo Locator extension.", this);
        this.aboutAction = ToolActionFactory.create("", "uif.about.extensions.openabout", "About", "Open a splashscreen with more information.", this);
    }

    @Override
    public boolean isExtension() {
        return true;
    }

    @Override
    public ServerLogin getServerLogin() {
        // application is null until createExtension has run, so calling this earlier fails.
        return this.application.getServerLogin();
    }

    public void createExtension(Application application, I_Service service, String extensionName, String extensionDir, String extensionType, int dataSetCount, DataKey parameter, Properties properties) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDir = extensionDir;
        this.homeDir = extensionDir;
        this.extensionType = extensionType;

        // The UI is built only on the first call. Later calls reuse the same photo locator,
        // toolbar and window, and only update the fields, the template directory and the license
        // request.
        if(this.photoLocator == null){
            this.photoLocator = new PhotoLocator(this.application.getDesktop());
            this.photoLocator.setCustomLocation("c:/temp");
            // Create a toolbar.
            this.toolBar = Components.createToolBar();
            this.toolBar.setBorderPainted(true);
            this.toolBar.setBackground(new Color(227,223,215));
            EmptyBorder emptyBorder = new EmptyBorder(2, 2, 2, 2);
            // The outer border is a one pixel line on every side, and the empty border inside it
            // adds two pixels of padding.
            this.toolBar.setBorder(new CompoundBorder(new CustomLineBorder(new Color(162,160,162),1,1,1,1), emptyBorder));
            // The line-axis BoxLayout is what lets the horizontal glue added below push the export
            // button to the far end.
            this.toolBar.setLayout(new BoxLayout(this.toolBar, BoxLayout.LINE_AXIS));

            // Create popup menu.
            JPopupMenu popupMenu = OrbitComponents.createPopupMenu();
            // The popup is attached to the photo list before it is filled; the loop below adds the
            // items to this same menu object.
            this.photoLocator.getBrowser().getPhotoList().setPopup(popupMenu);
            PhotoFunctionGroup photoFunctionGroup = this.photoLocator.getPhotoFunctionGroup();

            // Add functions to popup and toolbar.
            List<I_PhotoFunction> functionList = new ArrayList<>();
            functionList.add(photoFunctionGroup.getPlacePhotoFunction());
            functionList.add(photoFunctionGroup.getMovePhotoFunction());
            functionList.add(photoFunctionGroup.getRotatePhotoFunction());
            functionList.add(photoFunctionGroup.getImportPhotoFunction());
            functionList.add(photoFunctionGroup.getFocusPhotoFunction());

            // Each of the five functions goes into both the popup and the toolbar, so the list
            // order sets the order of menu items and buttons.
            for(I_PhotoFunction function : functionList){
                function.addToPopup(popupMenu);
                function.addToToolbar(this.toolBar, false);
            }

            // The glue takes up the spare width, so the export to KMZ button sits at the right
            // end. That button is added to the toolbar only, not to the popup.
            this.toolBar.add(Box.createHorizontalGlue());
            photoFunctionGroup.getExportToKMZFunction().addToToolbar(this.toolBar, false);

            // Create the photo locator panel.
            this.panel = OrbitComponents.createPanel(new BorderLayout());
            this.panel.add(this.photoLocator.getComponent(),BorderLayout.CENTER);
            // The toolbar sits above the photo locator component, which takes the rest of the
            // panel.
            this.panel.add(this.toolBar, BorderLayout.NORTH);

            this.propertiesPanel = new PropertiesPanel(this.photoLocator, this.application.getDesktop(), "Project", false);

            //Create the vertical window
            this.verticalWindow = new VerticalWindow();

            //The top panel is the properties panel and the center one is the photo browser
            this.verticalWindow.setTopPanel(this.propertiesPanel.getComponent());
            // The properties panel sits on top and the toolbar plus browser panel fills the center
            // of the vertical window.
            this.verticalWindow.setCenterPanel(this.panel);

            //Set the component width
            Components.setPreferredWidth(this.verticalWindow.getWindowComponent() , 550);

            //When all is set, put the vertical window in the component window to be able to display it on demand
            this.componentWindow = new ComponentWindow(this.verticalWindow);
        }

        // This runs outside the one-time block, so a new extensionDir takes effect even when the
        // UI already exists. Templates are read from its "template" subfolder.
        this.photoLocator.setTemplateDir(this.extensionDir + File.separator + "template");

        //Attach the license user to the app for validation
        this.licenseUser = new LicenseUserImpl(this.application.getFrame(), this);
        // Each call creates a fresh LicenseUserImpl bound to this object and hands its request to
        // LicenseManager.
        LicenseManager.addRequest(this.licenseUser.getRequest());
    }

    public void openExtension() throws Exception {
        // The action is registered under this extension, which is how closeExtension can remove it
        // again.
        this.application.getWorkspace().getSidebarArea().addAction(this, this.openAction);
    }

    public void closeExtension() throws Exception {
        // Removes every sidebar entry registered under this extension, including the open action.
        this.application.getWorkspace().getSidebarArea().removeAll(this);
    }

    public String getExtensionName() {
        return this.extensionName;
    }

    public String getExtensionType() {
        return this.extensionType;
    }

    /**
     * Workspace loading and saving are empty, so the extension keeps nothing in the workspace.
     */
    public void loadFromWorkspace(String s, DataKey dataKey) {
    }

    public void saveToWorkspace(String s, DataKey dataKey) {
    }

    /**
     * Returns null for every id.
     */
    public Object getComponent(String id) {
        return null;
    }

    public void actionPerformed(ToolAction action) {
        //Nothing to do for actions
    }

    public void activateWizard(String mode) {
    }

    @Override
    public void grantedLicense(License license) throws Exception {
        // A granted license makes the sidebar open action usable.
        this.openAction.setEnabled(true);
    }

    @Override
    public void revokedLicense(License license) throws Exception {
        // Revoking the license disables the open action again; the built UI itself is left as it
        // is.
        this.openAction.setEnabled(false);
    }

    @Override
    public String getProductName() {
        return "PhotoLocator";
    }
}
