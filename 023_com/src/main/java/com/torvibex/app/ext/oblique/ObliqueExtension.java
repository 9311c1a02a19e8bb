/*
 * Integrates oblique-imagery mapping into the host application as a pluggable extension.
 * createExtension must run first: it picks a license by trying three license requests in turn,
 * prepares a per-user data folder and settings file, and builds the preference panel, view
 * interface, viewer manager and control center. openExtension then installs the sidebar, wizard
 * procedures, preference panel and file-drop listener. The open project lives in the dataType
 * field, which openProjectDataType sets and closeProjectDataType clears; wizard enablement,
 * workspace saving and the project accessors all read it. Workspace load and save keep the project
 * file path under an "Oblique" key, and dropped project files are opened, replaced or added
 * depending on whether their name and location are already declared.
 */
package com.torvibex.app.ext.oblique;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.ext.mapping.request.GetProjectReply;
import com.torvibex.app.ext.mapping.request.GetProjectRequest;
import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.client.manager.SettingsManager;
import com.torvibex.app.ext.oblique.client.util.ControlCenter;
import com.torvibex.app.ext.oblique.client.util.ObliquePreferencesPanel;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.model.SettingsItem;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.ProjectManager;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.app.ext.oblique.project.wizard.ChooseProjectStep;
import com.torvibex.app.ext.oblique.project.wizard.OpenProject;
import com.torvibex.app.ext.oblique.publics.IObliqueExtension;
import com.torvibex.app.ext.oblique.publics.IObliqueViewer;
import com.torvibex.app.ext.publisher.config.ProjectConfiguration;
import com.torvibex.app.ext.publisher.config.PublisherPluginConfiguration;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.request.GetConfigurationReply;
import com.torvibex.app.ext.publisher.request.GetConfigurationRequest;
import com.torvibex.app.ext.publisher.request.SetConfigurationRequest;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.application.UsesDataSets;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import com.torvibex.tool.wizard2.tree.WizardGroup;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Adding support for oblique mapping.
 */
public final class ObliqueExtension extends AbstractExtension implements
		ObliqueViewerManager.Context, ProjectManager.Context, SetupWizard.Context, IObliqueExtension,
        AppExtension, UsesDataSets, DataSetList.DropFileExtensionListener, LicenseRequest.Listener {
       
      
    /**
     * Host application, the source of the workspace, desktop, server login and workspace path
     * conversion; it is set in createExtension, so nearly every other method needs createExtension
     * to have run.
     */
    private Application application;
    /**
     * Service that receives project listing, project lookup and configuration requests;
     * createExtension also wraps it in a ModuleServer.
     */
    private I_Service extensionServer;
    /**
     * Name passed to every wizard declaration this extension creates.
     */
    private String extensionName;
    private String extensionHome;
    private String extensionType;
    private UserLevel userLevel;
    /**
     * License kept from createExtension; it is null when all three license requests failed, and in
     * that case openSidebarPanel does not check license validity at all.
     */
    private LicenseRequest licenseRequest;
    private ObliqueViewInterface viewInterface;
    /**
     * Sidebar content; setWizardOpen forwards the wizard state and component enablement to it.
     */
    private ControlCenter controlCenter;
    /**
     * Action whose label and description are copied onto the sidebar panel when that panel is
     * built.
     */
    private ToolAction menuAction;    
    /**
     * Runs the project actions started from activateWizard and tells project listeners about
     * changes.
     */
    private ObliqueViewerManager viewerManager;   
    /**
     * Data type of the currently open project; null means no project is open, which disables the
     * Edit, Process Imagery and Close wizards and makes getProject and getProjectManager return
     * null.
     */
    private ObliqueDataType dataType;
    /**
     * Per-user folder named after the last segment of the extension home; it stays null when the
     * user data path does not exist.
     */
    private File extensionDataDir;
    /**
     * Holds the footprint color settings items; it is created in createExtension even when there
     * is no settings file.
     */
    private SettingsManager settingsManager;
    /**
     * Absolute project file path last resolved from a workspace; each workspace load resets it to
     * null first.
     */
    private String projectFilePath;
    /**
     * Set true by openExtension and false by closeExtension; openSidebarPanel returns at once
     * while it is false.
     */
    private boolean opened;
    /**
     * Set after the first attempt to install the sidebar, even if that attempt threw, so the panel
     * and wizard procedures are added at most once per instance.
     */
    private boolean sidebarAdded;
    /**
     * Sidebar panel built by openSidebarPanel; it is null until then, which matters for
     * openObliqueSideBar and doAction.
     */
    private PluginPanel sidebarPanel;
    /**
     * Wizard declarations kept so their enabled state can follow whether a project is open; each
     * stays null when the user level or license did not add it.
     */
    private WizardDeclaration editProjectWizard;
    private WizardDeclaration processImageryWizard;
    private WizardDeclaration closeProjectWizard;
    /**
     * Source of the tab mode, in-tabs and north-up answers returned further down.
     */
    private ObliquePreferencesPanel preferencesPanel;
    private PluginPanel preferencesPluginPanel;
  
    /**
     * Do an action for given action name, checked against the sidebar panel of this extension.
     * @param actionName name of the action to perform.
     * @param parameters some parameters of the action.
     * @return A result 
     * @throws Exception If an exception occurs when performing the actionName
     */
    public Object doAction(final String actionName,final Object... parameters) throws Exception {
        // Hands the action name to the default sidebar check with this extension's workspace and
        // sidebar panel and returns its result; the parameters are not used here.
        return DefaultSideBarArea.checkAction(actionName,getWorkspace(), sidebarPanel);
    }
        
    /**
     * Invoked at the construction of an entity associated with the extension.
     * @param application The application.
     * @param extensionServer Server of this extension.
     * @param extensionName Name of this extension.
     * @param extensionHome Home of this extension.
     * @param extensionType Type of this extension.
     * @param level the user level
     * @throws Exception
     */
    public void createExtension(final Application application,
            final I_Service extensionServer, final String extensionName,
            final String extensionHome, final String extensionType,
            final int level,DataKey cookie, Properties pluginlicenseProperties) throws Exception {
    	
        // Stored first because getDesktop and getWorkspace, used later in this method, both go
        // through the application.
        this.application = application;
        this.extensionServer = extensionServer;       
        
        // Create the module server for the extension server
        new ModuleServer(this.extensionServer);
       
        this.extensionName = extensionName;
        this.extensionHome = extensionHome;
        this.extensionType = extensionType;
        
        // The numeric level is wrapped so addWizardProcedures can test atLeast(ADMINISTRATOR) when
        // choosing wizards.
        this.userLevel=new UserLevel(level);

        // Logs the level's name so the chosen user level shows in the log.
        Message.print("ObliqueExtension", "UserLevel is "+userLevel.getName());
        
        // We retrieve the license
        try {
            // Three license requests are tried in turn, each only when the previous constructor or
            // setLicenseRequest call threw; the first that succeeds is kept, and each one passes
            // its own pair of flags to LicenseRestriction.
            this.licenseRequest=new LicenseRequest("271", "Orbit Oblique", this);
            LicenseRestriction.setLicenseRequest(licenseRequest, false, true);
            Message.print("ObliqueExtension", "Found the 'manager' license of the obliques extension");
        } catch (Exception e) {
        	Message.printWarning("ObliqueExtension", "Failed to load the 'manager' license of the obliques extension");       
            try {
                this.licenseRequest = new LicenseRequest("270", "Obliques", this);
                LicenseRestriction.setLicenseRequest(licenseRequest, true, false);
                Message.print("ObliqueExtension", "Found the 'explorer' license of the obliques extension");
            } catch (Exception e2) {
            	Message.printWarning("ObliqueExtension", "Failed to load the 'explorer' license of the obliques extension");
            	try {
                    this.licenseRequest = new LicenseRequest("260", "Obliques", this);
                    LicenseRestriction.setLicenseRequest(licenseRequest, false, false);
                    Message.print("ObliqueExtension", "Found the 'feature extraction' license of the obliques extension");
                } catch (Exception e3) {
                	Message.printWarning("ObliqueExtension", "Failed to load the 'feature extraction' license of the obliques extension");
                	// Leaving the field null means openSidebarPanel will not block the sidebar,
                	// because its check only rejects a non-null request that is invalid.
                	this.licenseRequest=null;
            	}            	
            }
        }
        
                
        // Create the extension's directory in the user data path
        final File userDataDir = new File(Settings.replaceMetaMappings("<USERDATAPATH>"));
        // The user data folder comes from the settings meta mapping; if it is missing,
        // extensionDataDir stays null and the settings manager later receives a null file.
        if (userDataDir.exists()) {
            // The folder name mirrors the extension home, e.g. a home of "/ext/oblique" gives
            // "<user data>/oblique".
            final String fileName = getExtensionHome().getName();
            final File file = new File(userDataDir, fileName);
            if (!file.exists()) {
                // Only the final folder level is created here; its parent, userDataDir, is already
                // known to exist.
                file.mkdir();
            }
            extensionDataDir = file;            
        }
        
        // Built before the sidebar panel exists because openSidebarPanel copies this action's
        // labels onto that panel.
        menuAction = ToolActionFactory.create("", "oblique.menu", "Oblique Mapping", "Open the panel Obliques", null);

        // install a fresh preference panel
        preferencesPanel = new ObliquePreferencesPanel(this);
        // The preference panel gets a localized short label, label and icon; openExtension adds it
        // to the workspace preferences and closeExtension removes it through removeAll(this).
        preferencesPluginPanel = new PluginPanel(this,
				preferencesPanel.getComponent())
				.setShortLabel(
						Settings.getLanguage("oblique.preferences.short_label",
								"Oblique")).setLabel(
						Settings.getLanguage("oblique.preferences.label",
								"Oblique Mapping")).setIcon(
						Resources.getImageIcon(Settings.getLanguage(
								"oblique.preferences.icon",
								"prefs_oblique_mapping.png")));

                
        // Settings are stored as settings.xml inside the extension data folder, e.g. "/u/oblique"
        // gives "/u/oblique/settings.xml"; without a data folder the file stays null.
        File settingsDir=null;// determine the settings manager
        if (extensionDataDir != null) {
    		final String path = extensionDataDir.getPath()+"/"+"settings.xml";
    		settingsDir=new File(path);  		
    	}    	
        // Always created, so getSettingsItem and both setSettingsManager methods find a non-null
        // manager once createExtension has finished.
        settingsManager = new SettingsManager(settingsDir);    	
    	
        // Order matters: the view interface must exist before the viewer manager, which takes its
        // measure manager.
        viewInterface = new ObliqueViewInterface(this, getDesktop());
                
		// configuring viewer manager
		viewerManager = new ObliqueViewerManager(this, getDesktop(),
				this, viewInterface.getMeasureManager());
				
		// Initializing control Center
        controlCenter= new ControlCenter(getDesktop(),this);           
  
    }

    /**
     * Invoked on opening.
     * @throws Exception if somethings goes wrong
     */
    public void openExtension() throws Exception {
    	// Set before openSidebarPanel because that method does nothing while opened is false.
    	opened=true;
        // The sidebar may still not appear here if a held license is invalid; changedLicenseState
        // retries later.
        openSidebarPanel();
        getWorkspace().getPreferencePanel().addManagePanel(preferencesPluginPanel, -1);
        // Registers this extension for dropped files, which dropFile then inspects for project
        // files.
        getDesktop().getDataSetList().addDropFileExtensionListener(this);
    }

    /**
     * Invoked on closing.
     * @throws Exception if somethings goes wrong
     */
    public void closeExtension() throws Exception {
    	opened=false;
        // Removes every sidebar and preference panel registered by this extension; the opened flag
        // was cleared just before.
        getWorkspace().getSidebarArea().removeAll(this);
        getWorkspace().getPreferencePanel().removeAll(this);        
    }    

    
    
	/**
	 * Open the sidebar panel
	 */
	private void openSidebarPanel() {		
		// Three guards in order: the extension must be open, a held license must be valid, and the
		// panel must not be installed yet.
		if (opened==false) 
			return;		
		// A null request means no license was found and passes this check; only a held but invalid
		// license stops the sidebar.
		if (licenseRequest!=null && !this.licenseRequest.isValid()) {
		    Message.print("ObliqueExtension", "No valid license request");
            return;
        }		
		if (sidebarAdded) 
			return;	
		// The finally block marks the sidebar as added even when building it throws, so later
		// calls, including license-change callbacks, do not retry.
		try {							
			// sidebar panel
			sidebarPanel = new PluginPanel(this, controlCenter.getComponent())
					.copyFromAction(menuAction)
					.setShortLabel(Settings.getLanguage("oblique.sidebar.title", "Oblique Mapping"));
			// The panel shows the control center's component with the menu action's labels and a
			// localized short title.
			getWorkspace().getSidebarArea().addPanel(sidebarPanel);		
			// Wizard procedures are added in the same guarded step, so they are registered once,
			// together with the sidebar.
			addWizardProcedures(userLevel, getWorkspace().getDefaultWizardGroup());
			viewInterface.addComponentListener();			
		}
		finally {
			sidebarAdded = true;
		}			
	}
    
    /**
     * Picks wizard procedures by the desktop's import-upload mode, user level and license tasks.
     * In normal mode every user gets Open and Close; administrators also get Add and Remove, plus
     * Import, Edit and Process Imagery when the license allows each task. In import-upload mode
     * only Add is always offered, with Import and Process Imagery when licensed, and no Open or
     * Close.
     */
    private void addWizardProcedures(UserLevel level,WizardGroup wizardGroup) {    	
    	if (!getDesktop().isImportUpload())	{
    		// The procedure name strings used here are the ones activateWizard compares against,
    		// so both must be changed together.
    		wizardGroup.addProcedure(new WizardDeclaration(this
					.getExtensionName(), wizardGroup, "ObliqueOpenProject", Settings
					.getLanguage("oblique.project.open.wizard.username", "Open Project")));    
    		if (level.atLeast(UserLevel.ADMINISTRATOR)) {
    			if (LicenseRestriction.canDo(LicenseRestriction.Task.IMPORT_PROJECT)) {
    				wizardGroup.addProcedure(new WizardDeclaration(this
        					.getExtensionName(), wizardGroup, "ObliqueImportProject",
        					Settings.getLanguage(
        							"oblique.project.import.username",
        							"Import Project")));	
    			}    			
    			wizardGroup.addProcedure(new WizardDeclaration(this
    					.getExtensionName(), wizardGroup, "ObliqueAddProject", Settings
    					.getLanguage("oblique.project.add.username", "Add Project")));
    			if (LicenseRestriction.canDo(LicenseRestriction.Task.EDIT_PROJECT)) {
    				// Kept in a field so updateWizardEnablement can switch it on and off as
    				// projects open and close.
    				this.editProjectWizard=new WizardDeclaration(this
        					.getExtensionName(), wizardGroup, "ObliqueEditProject", Settings
        					.getLanguage("oblique.project.edit.username", "Edit Project"));
    				wizardGroup.addProcedure(this.editProjectWizard);		
    			}    			
    		}

    		// Close project is always present
       		this.closeProjectWizard=new WizardDeclaration(this
					.getExtensionName(), wizardGroup, "ObliqueCloseProject",
					Settings.getLanguage(
							"oblique.project.close.wizard.username",
							"Close Project"));
			wizardGroup.addProcedure(this.closeProjectWizard);
    		
    		if (level.atLeast(UserLevel.ADMINISTRATOR)) {
	    		wizardGroup			
					.addProcedure(new WizardDeclaration(this
							.getExtensionName(), wizardGroup, "ObliqueRemoveProject",
							Settings.getLanguage(
									"oblique.project.remove.username",
									"Remove Project")));    		
    			if (LicenseRestriction.canDo(LicenseRestriction.Task.PROCESS_IMAGERY)) {
    				this.processImageryWizard=new WizardDeclaration(this
        					.getExtensionName(), wizardGroup, "ObliqueProcessImagery", Settings
        					.getLanguage("oblique.project.process.imagery.username",
        							"Process Imagery"));
    				wizardGroup.addProcedure(processImageryWizard);
    			}    	
    		}    		
    		// Newly added declarations are synced to the current state, so they start disabled
    		// unless a project is already open.
    		updateWizardEnablement();
    	}
    	else {
    		// In import-upload mode Import still needs the license task but no administrator
    		// level.
    		if (LicenseRestriction.canDo(LicenseRestriction.Task.IMPORT_PROJECT)) {
    			wizardGroup
					.addProcedure(new WizardDeclaration(this
							.getExtensionName(), wizardGroup, "ObliqueImportProject",
							Settings.getLanguage(
									"oblique.project.import.username",
									"Import Project")));    	
    		}    		
    		wizardGroup.addProcedure(new WizardDeclaration(this
    				.getExtensionName(), wizardGroup, "ObliqueAddProject", Settings
    				.getLanguage("oblique.project.add.username", "Add Project")));
    		if (LicenseRestriction.canDo(LicenseRestriction.Task.PROCESS_IMAGERY)) {
    			this.processImageryWizard=new WizardDeclaration(this
					.getExtensionName(), wizardGroup, "ObliqueProcessImagery", Settings
					.getLanguage("oblique.project.process.imagery.username",
							"Process Imagery"));
    			wizardGroup.addProcedure(processImageryWizard);	 
    		}    		
    		updateWizardEnablement();
    	}    	
    }    
    
    /**
     * Disables the Edit, Process Imagery and Close wizards, then re-enables them only when a data
     * type with a project exists; null declarations are skipped. Called after adding wizards and
     * after opening or closing a project.
     */
    private void updateWizardEnablement() {
    	if (this.editProjectWizard!=null)
    		this.editProjectWizard.setEnabled(false);    	
    	if (this.processImageryWizard!=null)
    		this.processImageryWizard.setEnabled(false);
    	if (this.closeProjectWizard!=null)
    		this.closeProjectWizard.setEnabled(false);
    	// Both the data type and its project must be non-null for the wizards to be enabled.
    	if (this.dataType!=null && this.dataType.getProject()!=null) {
    		if (this.editProjectWizard!=null)
    			this.editProjectWizard.setEnabled(true);
    		if (this.processImageryWizard!=null)
    			this.processImageryWizard.setEnabled(true);  
    		if (this.closeProjectWizard!=null)
    			this.closeProjectWizard.setEnabled(true);  
    	}    	
    }
 
    
    /**
     * Get a current extension name
     * @return the extension name
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * Get a current extension type
     * @return the extension type
     */
    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Loads the project file stored in the workspace.
     * @param fileName The workspace file.
     * @param cookie cookie
     */
    public void loadFromWorkspace(final String fileName,final DataKey cookie) {
        // The current project is closed and the remembered path cleared before anything is read,
        // so a workspace without an Oblique entry leaves no project open.
        Message.print("ObliqueExtension", "Load from workspace");
        this.viewerManager.closingProject();
        this.projectFilePath =null;
        // The path is read from cookie, then child "Oblique", then child "ProjectFile"; any
        // missing level ends loading quietly.
        if(cookie==null) {
            return;
        }
        final DataKey obliqueKey=cookie.getChild("Oblique");
        if(obliqueKey==null) {
            return;
        }
        final DataKey projectFileKey=obliqueKey.getChild("ProjectFile");
        if(projectFileKey==null) {
            return;
        }

        String projectFilePath = projectFileKey.getValue();
        // A blank value, such as "   ", counts as no project and ends loading without an error.
        if (projectFilePath == null || projectFilePath.trim().length()==0) {
            return;
        }
        
        // must be a .oop file
        if (!projectFilePath.endsWith("orbit_oblique.oop")) {
            // Only paths ending in the fixed project file name are accepted; any other file is
            // reported as incorrect and ignored.
            Message.printError("ObliqueExtension",
                    "Project file '" + projectFilePath + "' incorrect");
            return;
        }
        // Paths written relative to the workspace by saveToWorkspace are resolved against the
        // workspace file here; a null result stops loading inside the try block.
        projectFilePath = this.application.makeAbsoluteFromWorkspace(fileName,projectFilePath);
        this.projectFilePath=projectFilePath;
        try {
            if (projectFilePath == null) {
                return;
            }          	

            Message.print("ObliqueExtension", "Open project with project-file '"+ projectFilePath + "'");
            // open project
            I_Service server = getExtensionServer();
            String serverLogin = getServerLogin().getLoginId();
            // Lists the project declarations for the server login and opens the first one whose
            // project file equals the resolved path by exact string comparison; if none matches,
            // nothing is opened.
            ListProjectsReply reply = (ListProjectsReply) server.process(new ListProjectsRequest(
                    serverLogin, false));
            ProjectDeclaration declarations[] = reply.getProjectDeclarations();
            
            // find the declaration of the project file and open it
            for (int i = 0; i < declarations.length; i++) {
                ProjectDeclaration dec = declarations[i];
                String prjFile = dec.getProjectFile();
                if (projectFilePath.equals(prjFile)) {
                	Project prj=OpenProject.setProject(this,dec, true);    
                	// A successful open records an open entry in the project directory's log with
                	// the user login name.
                	if (prj!=null) {
                		// write the open entry in the logfile
    					String userName=viewerManager.getContext().getApplication().getUserLoginName();
    					MappingUtil.writeOpenLogObject(prj.getProjectDirectory(),userName);
                	}      
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure while listing or opening is logged and not rethrown, leaving no project
            // open.
            Message.printError("ObliqueExtension", e, "Error while open workspace project");
        }
    }

    /**
     * Saves the currently open project file in the workspace, using a a workspace DataKey (cookie).
     * @param fileName The workspace file.
     * @param cookie The cookie.
     */
    public void saveToWorkspace(final String fileName,final DataKey cookie) {
        // The Oblique key is created even when no project is open, so the workspace always carries
        // it; ProjectFile is added only for an open project.
        DataKey obliqueKey = cookie.getChild("Oblique");
        if (obliqueKey == null) {
            obliqueKey = cookie.addChild(new DataKey("Oblique", ""));
        }
        final Project project=this.dataType==null? null : this.dataType.getProject();
        // if no project, nothing to write
        if(project==null) {
            return;
        }
        final File prjFile = project.getProjectFile();
        // The path is stored relative to the workspace file, matching how loadFromWorkspace
        // resolves it back.
        String projectFilePath = this.application.makeRelativeToWorkspace(fileName,prjFile.getPath());
        obliqueKey.addChild(new DataKey("ProjectFile", ""
                + projectFilePath));       

    }
    
    /**
     * Query a component of this extension with a given name.
     * @param componentName The component's name.
     * @return always null.
     */
    public Object getComponent(final String componentName) {   	
    	// No named components are offered; every name gets null.
    	return null; 
    }

    /**
     * Get out of maximize mode of window manager
     */
    private void resetLayoutMode() {
        // Reads the integer WindowUiLayoutMode from the "uif" preference package and changes only
        // the value 1 to 0, then signals the package change so listeners react; a missing manager
        // or package ends quietly and exceptions are logged.
        try {
            PreferenceManager preferenceManager = this.getDesktop().getPreferenceManager();
            if (preferenceManager==null)
                return;
            PreferencePackage preferencePackage = preferenceManager.getPackage("uif");
            if (preferencePackage==null)
                return;
            int mode=preferencePackage.getInt("WindowUiLayoutMode");
            if (mode==1) {
                // set to value 0
                Message.print("ObliqueExtension", "Change layout mode");
                preferencePackage.put("WindowUiLayoutMode", 0);
                preferenceManager.signalPackageChanged("uif");
            }
        }
        catch (Exception ex) {
            Message.printError("ObliqueExtension", ex, "Error while going ou maximize mode");
        }
    }
    
    
    /**
     * Helper method to activate a wizard that has been called by the GUI.
     * This method is capable of producing each wizard for which there is a WizardDeclaration.
     */
    public void activateWizard(final String wizardName) {
        // Names are tested by independent ifs, and at most one can match. Each branch starts its
        // action on the viewer manager, marks the wizard as open in the control center and resets
        // the layout mode; unknown names do nothing.
        if (wizardName.equals("ObliqueOpenProject")) {
            viewerManager.openAProject(null);
            this.setWizardOpen(true);
            resetLayoutMode();      
        }
        // Close runs only when its declaration exists and is enabled, that is, only while a
        // project is open.
        if (wizardName.equals("ObliqueCloseProject") && this.closeProjectWizard!=null && this.closeProjectWizard.isEnabled()) {  
            viewerManager.closeProject();
            this.setWizardOpen(true);
            resetLayoutMode();      
        }
        if (wizardName.equals("ObliqueImportProject")) {
        	viewerManager.importProject();        	   
            this.setWizardOpen(true);   
            resetLayoutMode();      
        }
        if (wizardName.equals("ObliqueAddProject")) {
            viewerManager.addProject();       
            this.setWizardOpen(true);     
            resetLayoutMode();      
        }
        if (wizardName.equals("ObliqueEditProject")) {
        	// Edit and Process Imagery need an open project and only log a message otherwise,
        	// skipping the layout reset.
        	final Project prj = viewerManager.getProject();
        	if (prj == null) {
                Message.print("ObliqueExtension","No project is open!");
                return;
            }              
        	// Edit reuses the viewer manager's "setup" action, which must be a JButton here, by
        	// simulating a click on it.
        	JButton btn=(JButton)viewerManager.getAction("setup");              
            btn.doClick();       
            this.setWizardOpen(true);
            resetLayoutMode();            
        }
        if (wizardName.equals("ObliqueRemoveProject")) {
        	viewerManager.removeProject();
            this.setWizardOpen(true);
            resetLayoutMode();
        }  
        if (wizardName.equals("ObliqueProcessImagery")) {
        	final Project prj = viewerManager.getProject();
        	if (prj == null) {
                Message.print("ObliqueExtension","No project is open!");
                return;
            }              
        	viewerManager.processImagery();   
        	this.setWizardOpen(true);
            resetLayoutMode();
        }  
        
    }
    
	/**
	 * Passes the wizard state to the control center, then enables its components only when a
	 * project data type is open; the open flag does not affect enablement.
	 */
	public void setWizardOpen(boolean open) {
		controlCenter.setWizardOpen(open);
		boolean enabled=false;
		if (this.dataType!=null) {
			enabled=true;
		}
		controlCenter.enabledComponents(enabled);

	}

	public void openObliqueSideBar() {
		 // Brings the sidebar panel forward; sidebarPanel is null until openSidebarPanel has built
		 // it.
		 getWorkspace().getSidebarArea().showPanel(sidebarPanel);

	}
	
    @Override
    public Application getApplication() {
        return this.application;
    }
    
    public Workspace getWorkspace() {
        // The workspace is fetched from the application on each call rather than cached.
        return this.application.getWorkspace();
    }
    
    public PreferenceManager getPreferenceManager() {
        return getDesktop().getPreferenceManager();
    }

	public ObliqueViewInterface getObliqueViewInterface() {		
		return this.viewInterface;
	}
	
	public ObliqueViewerManager getObliqueViewerManager() {		
		return this.viewerManager;
	}
	
	public ControlCenter getControlCenter() {		
		return controlCenter;
	}
	    
    public boolean hasOpenedDataSet(String name) {
		// Without an open project no data set counts as opened.
		if (this.dataType!=null) {
			if (this.dataType.hasOpenedDataSet(name)) {
				return true;
			}
		}
        return false;
    }
    
    public boolean isDataSetVisible(String name) {
        // Data set visibility is kept by the view interface's object overlay updater and keyed by
        // data set name.
        return viewInterface.getObjectOverlayUpdater().isDataSetVisible(name);
    }

    public void setDataSetVisible(String name, boolean cbVisible) {
        viewInterface.getObjectOverlayUpdater().setDataSetVisible(name, cbVisible);
    }
    
    @Override
    public I_Service getExtensionServer() {
        return this.extensionServer;
    }
    
    @Override
    public File getExtensionHome() {
        // A new File is built from the stored home path on each call.
        return new File(this.extensionHome);
    }
    
    @Override
    public UIFDesktop getDesktop() {
        return this.application.getDesktop();
    }
    
    @Override
	public void showObjectInspector() {
		ObjectInspector inspector = getDesktop().getObjectInspector();
		// The inspector is shown only when it and its window wrapper both exist.
		if (inspector != null && inspector.getWindow() != null) {
			inspector.getWindow().getWindow().setVisible(true);
		}
	}
	
    @Override
	public boolean customizeNewObject(ObliqueViewerManager manager, I_DataSet set,
			ModelDefinition modelDefinition, SpatialInformationObject object, PointMeasurement sphere) {
		// Every new object is accepted unchanged.
		return true;
	}

    @Override
    public I_ViewportComponent getMainViewportComponent() {
    	return this.application.getViewManager().getViewportComponent();   	
    }
    
    @Override
    public DataSetEditor getDataSetEditor() {
    	return getDesktop().getDataSetEditor();
    }    
    
    @Override
	public ObliqueDataType openProjectDataType(
			final ProjectDeclaration declaration, I_OrbitClient orbitClient)
			throws Exception {
    	Message.print("ObliqueExtension", "--- Create a project data type ---");    	
    	// The new data type replaces the field before anything else, so the later wizard update
    	// and listeners see the new project.
    	dataType =ObliqueDataType.openProject(declaration,application, extensionServer, extensionName, viewInterface);	
    
       	// set the render properties for pointcloud non visible
    	dataType.getPointCloudRenderParameters().setVisible(false);   	
      	viewInterface.openProject(dataType);   	
        // enable the control center
        viewInterface.setProjectInControlCenter(true);            
    	updateWizardEnablement();
		

		
		// read the min and max overlay offsets from the project properties, with defaults
		double minOffset = Numbers.getDouble(dataType.getProject().getProjectProperties().getProperty(
				"data2d.overlay.min.offset"), -50.0);
		double maxOffset = Numbers.getDouble(dataType.getProject().getProjectProperties().getProperty(
				"data2d.overlay.max.offset"), 50.0);
		viewInterface.getObjectOverlayParameters().setVerticalOffsetRange(minOffset, maxOffset);
		
		// Listeners are told last, after the data type, view, wizards and offsets are all in
		// place.
		viewerManager.informProjectListeners();
		return dataType;
    }
    
	/**
	 * Shows the given data type in the view again without changing the stored data type or wizard
	 * state.
	 */
	public void refreshProjectDataType(ObliqueDataType dataType) throws Exception {
	
		// make the project visible again
		this.viewInterface.openProject(dataType);  
	}

	@Override
	public void closeProjectDataType() {
		// Does nothing without an open project. The view is closed before the group and the field
		// is cleared, then the control center flag, wizards and listeners are updated, so
		// listeners see no project; if an early step throws, the error is logged and the later
		// steps are skipped.
		if (this.dataType!=null) {
			Message.print("ObliqueExtension", "--- Closing project '"+ this.dataType.getProject().getProjectFileName()+"' ---");
			try {
				viewInterface.closeProject();				
				dataType.closeGroup();
				dataType=null;				
				viewInterface.setProjectInControlCenter(false);
				updateWizardEnablement();
				viewerManager.informProjectListeners();				
			} catch (Exception e) {
			    Message.printError("ObliqueExtension", e, "Error while closing project");
            }
		}				
	}
	
    @Override
	public ObliqueExtension getExtension() {
        return this;
    }

    @Override
	public ObliqueDataType getProjectDataType() {
		return this.dataType;
	}
    
    @Override	
	public ProjectManager getProjectManager() {
		// Without an open project there is no manager; otherwise the open project's own manager is
		// returned.
		if(this.dataType==null) {
        	return null;
        }
		return this.dataType.getProject().getManager();   	
	}
    
    @Override
	public Project getProject() {
        if(this.dataType==null) {
        	return null;
        }
		return this.dataType.getProject();	
	}  
    
    @Override
    public void addDataSet(String name, String className) throws Exception {
        // Only registers the name in the resource browser's workspace list; className is not used
        // here.
        ResourceBrowser browser = getDesktop().getResourceBrowser();
        // add the data set to the workspace list of the resource browser
        browser.getWorkspaceList().add(new Resource(name));
    }
    
    @Override
	public void showWizard(SetupWizard wizard, JComponent component) {
    	// A null component means closing: the viewer manager is told about the currently shown
    	// wizard before the workspace wizard is cleared; otherwise the given wizard is shown.
    	if (component==null) {
    		if (this.viewerManager != null) viewerManager.informCatalogWhenClosingWizard(getWorkspace().getWizard());
        	getWorkspace().setWizard(null);
    	}
    	else {
    		getWorkspace().setWizard(wizard);
    	}
    }
    
    @Override
	public boolean isShowingWizard(SetupWizard wizard, JComponent component) {
		// Compares by identity with the workspace's current wizard; the component is not
		// consulted.
		if (getWorkspace().getWizard()==wizard) {
			return true;
		}
		return false;
	}
    
    @Override
    public void setExtendedWizardWidth(SetupWizard wizard, int width) {
		//do nothing
    }
	
	@Override
    public I_OrbitClient getOrbitClient() {        
        // The client comes from the desktop viewport on each call.
        return  getDesktop().getViewport().getOrbitClient();
    }

	@Override
	public I_DataSet addDataSet(Project project, String dataSetName, String modelName)
			throws Exception {
		// Registers the data set by name, then looks it up by that name in the viewport's client;
		// the model name is passed as className and project is not used.
		addDataSet(dataSetName, modelName);
		return getOrbitClient().findDataSet(dataSetName);		
	}	

	@Override
	public ServerLogin getServerLogin() {
		return this.application.getServerLogin();
	}
	
	/**
	 * Reads the configuration for the given key and writes it back unchanged.
	 */
	public static void refreshConfiguration(I_Service extensionServer,
			String text) throws Exception {
		GetConfigurationReply reply = (GetConfigurationReply) extensionServer
				.process(new GetConfigurationRequest(text));
		PublisherPluginConfiguration conf = reply.getPanoramaConfiguration();
		extensionServer.process(new SetConfigurationRequest(text, conf));
	}
	
	/**
	 * For every configured project whose name equals projectName, replaces its user list with only
	 * userName and sends the whole configuration back; a request goes out per match, and none when
	 * no name matches.
	 */
	public static void setConfiguration(I_Service extensionServer, String text,
			String projectName,String userName) throws Exception {
		GetConfigurationReply reply = (GetConfigurationReply) extensionServer
				.process(new GetConfigurationRequest(text));
		PublisherPluginConfiguration configuration = reply
				.getPanoramaConfiguration();
		ProjectConfiguration[] projects = configuration
				.getProjects();
		for (int i = 0; i < projects.length; i++) {
			ProjectConfiguration project = projects[i];
			String n = project.getName();
			Message.print("ObliqueExtension","Set configuration --> Projectname : "+n);
			if (n.equals(projectName)) {
				Message.print("ObliqueExtension","Add user");
				ArrayList<String> users = new ArrayList<String>();
				users.add(userName);
				project.setUsers(users);
				extensionServer.process(new SetConfigurationRequest(text,
						configuration));
			}
		}
		
	}

	@Override
	public ObliqueDataType getObliqueDataType() {
		return null;
	}

	
	public boolean isInTabs() {
		// Display preferences are read live from the preference panel on each call.
		return preferencesPanel.isInTabs();
	}

	public int getTabMode() {
		return preferencesPanel.getTabMode();
	}

	public boolean isKeepNorthUpwards() {
		return preferencesPanel.isKeepNorthUpwards();
	}
	
	
	public void repaint(boolean repaintImages) {
		getDesktop().getViewportComponent().render(repaintImages);
	}
	
	/**
	 * Only the first settings item is used; null when the manager or its items are missing or
	 * empty.
	 */
	public SettingsItem getSettingsItem() {	   
	    if (settingsManager==null) 
	    	return null;	    
	    final SettingsItem[] items=settingsManager.getSettingsItems();
	    if (items==null || items.length==0)
	    	return null;	     
	    return items[0];
	}	
	
	/**
	 * Set the footprint colors of a settings item.
	 * @param item the targeted setting item
	 * @param north the color used for the the footprint of the viewing oblique (north)
	 * @param south the color used for the the footprint of the viewing oblique (south)
	 * @param east the color used for the the footprint of the viewing oblique (east)
	 * @param west the color used for the the footprint of the viewing oblique (west)
	 */
	private static void applyFootprintColors(final SettingsItem item, final Color north, final Color south, final Color east, final Color west) {
		// Null colors leave the matching footprint color unchanged, so callers can update one
		// direction at a time.
		if (north != null) {
			item.setColorFootprintNorth(north);
		}
		if (south != null) {
			item.setColorFootprintSouth(south);
		}
		if (east != null) {
			item.setColorFootprintEast(east);
		}
		if (west != null) {
			item.setColorFootprintWest(west);
		}
	}
	
	/**
	 * The arguments are north, south, east and west in that order. With no items a new item is
	 * added and the method returns before the explicit save; otherwise the first item is updated
	 * and saved at once.
	 */
	public void setSettingsManager(Color color,Color color2,Color color3,Color color4) {    
	    if (settingsManager==null) 
	    	return;	    
	    final SettingsItem[] items = settingsManager.getSettingsItems();
	    if (items.length == 0) {
			final SettingsItem item = new SettingsItem();
			applyFootprintColors(item, color, color2, color3, color4);
			settingsManager.addSettingsItem(item);
			return;
		}
	    
		final SettingsItem item = items[0];
		applyFootprintColors(item, color, color2, color3, color4);
		// we have to save now
		settingsManager.saveSettingsItems();	    
	}
	
	/**
	 * Sets one view direction's footprint color; with existing items, the first item is changed in
	 * memory only.
	 */
	public void setSettingsManager(String viewDir, Color c) {
		
		if (settingsManager == null)
			return;
		final SettingsItem[] items = settingsManager.getSettingsItems();
		if (items.length == 0) {
			final SettingsItem item = new SettingsItem();
			item.setFootprintColor(viewDir, c);
			settingsManager.addSettingsItem(item);
			return;
		}
		final SettingsItem item = items[0];
		item.setFootprintColor(viewDir, c);
		// we don't have to save now

	}
	
	/**
	 * For each viewer currently showing an oblique, its view direction picks the argument slot: N
	 * first, S second, E third, W fourth; other directions are ignored. For example, a current
	 * west viewer leads to setSettingsManager(null, null, null, c), which saves the first item.
	 */
	public void setColorFootprintsWhenCurrentViewingObliques(Color c) {
		ObliqueViewer[] viewers=viewInterface.getObliqueViewers();
		if (viewers==null) {
			return;
		}
		for( int i = 0, n = viewers.length; i < n; i ++ ) {			
            ObliqueViewer viewer = viewers[i];
            boolean isViewing = viewInterface.isCurrentOblique(viewer);
            if (isViewing) {
            	String viewDir=viewer.getViewDirection();	 
            	if (viewDir.equals("N")) {
                    setSettingsManager(c, null, null,null);                        		                        
            	} else if (viewDir.equals("S")) {                            		
                    setSettingsManager(null, c, null,null);
            	} else if (viewDir.equals("W")) {                            		
                    setSettingsManager(null, null, null,c);
            	} else if (viewDir.equals("E")) {
                    setSettingsManager(null, null, c,null);
            	}
            }
		}
		
	}
	
	
	
	/**
	 * Retries installing the sidebar on any license change; the valid flag is not checked here
	 * because openSidebarPanel checks the request itself.
	 */
	public void changedLicenseState(LicenseRequest request, boolean valid) {
		openSidebarPanel();		
	}

	@Override
	public IObliqueViewer getObliqueViewer() {
		return this.viewerManager;
	}
		
	
	 /**
     * How Obliques react to dropped files
     */
    public boolean dropFile(String filename) {
        // Returns true when the drop was a project file handled here, even if opening failed,
        // since a warning dialog is shown then; returns false in import-upload mode, for other
        // files and on an exception.
        try {
            UIFDesktop desktop=getDesktop();
            if (desktop.isImportUpload()) {
                return false;
            }
            // Files are recognized by the fixed project file name at the end of the path; a null
            // name falls through to false.
            if (filename!=null && filename.endsWith("orbit_oblique.oop")) {
                Message.print("ObliqueExtension", "Open OBLIQUE Project");
                boolean projectOpened=openDroppedProject(filename);
                if (!projectOpened) {
                    Message.printError("ObliqueExtension", "The oop file cannot be opened.");
                    String title=Settings.getLanguage("oblique.open.oop.title","Open Project");
                    MessageDialog.showWarningDialog(null, Settings.getLanguage("oblique.open.oop.message","The oop file cannot be opened. Please consult logfile."), title);
                    return true;
                }    
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            Message.printError("ObliqueExtension", ex, "Error while drop file.");
            return false;
        }
        
    }

    /**
     * The parent folder must pass the mapping-directory check, and its name becomes the project
     * name. The viewer manager reports whether that name and the file location are already in use,
     * non-null meaning in use. Both in use: the declaration is fetched from the server and opened
     * unless it is already current. Only the name: the file goes to openAProject. Neither: a new
     * project is declared, configured and opened. Only the location: false.
     */
    private boolean openDroppedProject(String filename) {
        try {
            File projectFile = new File(filename);
            File parentFile=projectFile.getParentFile();
            if (!DataLicenseTypeRestrictions.checkMappingDirectory(parentFile)) {
                Message.printError("ObliqueExtension", "Invalid project directory");
                return false;
            }
            ProjectDeclaration declarations[]=this.viewerManager.getProjects();
            // For example, "/data/cityA/project.oop" gives the project name "cityA".
            String name=parentFile.getName();
            String isNameProjectAlreadyinUse=this.viewerManager.isNameProjectAlreadyInUse(declarations, name);
            String isLocationProjectAlreadyinUse=this.viewerManager.isLocationProjectAlreadyInUse(declarations, projectFile.getPath());
            Message.print("ObliqueExtension", "Is name project already in use = "+isNameProjectAlreadyinUse);
            Message.print("ObliqueExtension", "Is location project already in use = "+isLocationProjectAlreadyinUse);
            
            ProjectDeclaration declaration=null;
                      
            if (isNameProjectAlreadyinUse!=null && isLocationProjectAlreadyinUse!=null) {
                // open the project
                I_Service server = getExtensionServer();
                String serverLogin = getApplication().getServerLogin().getLoginId();
                
                // The declaration is looked up on the server by the dropped file path; a null
                // declaration makes this return false.
                GetProjectRequest request = new GetProjectRequest(serverLogin, filename);
                GetProjectReply reply = (GetProjectReply) server.process(request);
                declaration = reply.getProjectDeclaration();
                if(declaration!=null) {
                    Message.print("ObliqueExtension", "Open Project");
                    // A project that is already the current one is not reopened but still counts
                    // as success.
                    boolean isCurrentProject=ChooseProjectStep.isCurrentProject(this.viewerManager,projectFile);
                    if(!isCurrentProject) {
                        Project prj=OpenProject.setProject(this.getExtension(),declaration, false);
                        if (prj!=null) {
                            // write the open entry in the logfile
                            String userName=getApplication().getUserLoginName();
                            MappingUtil.writeOpenLogObject(prj.getProjectDirectory(),userName);
                        }   
                    }
                    else {
                        Message.print("ObliqueExtension", "Project is already open");
                    }   
                    return true;
                }
                return false;
            }
            
           
            else if (isNameProjectAlreadyinUse!=null) {
                Message.print("ObliqueExtension", "Replace Project");
                // With only the name in use, the file is handed to the viewer manager's open flow.
                this.viewerManager.openAProject(projectFile);
                return true;
            }
            else if ((isNameProjectAlreadyinUse==null) && (isLocationProjectAlreadyinUse==null)) {
                Message.print("ObliqueExtension", "Add Project and Open Project");  
                
                // declaration
                Properties properties = new Properties();
                properties.setProperty("ProjectFile",projectFile.getPath());
                // The new declaration carries only the project file path property, under the
                // parent folder's name.
                ProjectDeclaration dec = new ProjectDeclaration(name,properties);               
                Message.print("ObliqueExtension", "Adding declaration");
                this.viewerManager.addProject(dec, true);
                // Gives the current user access to the new project name in the server
                // configuration before the project is opened.
                setConfiguration(getExtensionServer(),getApplication().getServerLogin().getLoginId(),name, getApplication().getUserLoginName());        
                
                Project prj=OpenProject.setProject(this.getExtension(),dec, false);    
    			if (prj!=null) {
    				// write the add entry in the logfile
    				String userName=getApplication().getUserLoginName();
    				// New projects get an add entry in their log rather than an open entry.
    				MappingUtil.writeAddLogObject(prj.getProjectDirectory(),userName);
    			}           
                return true;
            }
            else {
                return false;
            }
            
        }
        
        catch (Exception ex) {
            // Any exception makes this return false, so dropFile shows the warning dialog.
            Message.printError("ObliqueExtension", ex, "Error while open Project when drop file.");
            return false;
        }
    }
}
