/*
 * Drives a sidebar workflow that creates, updates, compares, verifies or downloads reality-data
 * resources of a chosen project by writing job configuration files. init must follow construction,
 * because it builds the widgets, the ProcessJob and the upload tab that the other methods use.
 * Connecting, choosing a project (which creates the login), an action or an origin all lead into
 * updateSelectionState, which recomputes visible panels, details, uploadReady and which controls
 * are enabled. From the delegate-job panel, startNow runs the job file and delegateTo saves it as
 * a ContextShareJob task for processTask. isBusy disables most controls during a job or file
 * verification.
 */
package com.torvibex.app.ext.contextshare.control;

import com.torvibex.app.ext.contextshare.ContextShareExtension;
import com.torvibex.app.ext.contextshare.model.FileResource;
import com.torvibex.app.ext.contextshare.model.ListLocalRenderer;
import com.torvibex.app.ext.contextshare.model.ListRealityDataRenderer;
import com.torvibex.app.ext.contextshare.model.LocalResource;
import com.torvibex.app.ext.contextshare.model.LocalResourceComparator;
import com.torvibex.app.ext.contextshare.model.RealityDataRequest;
import com.torvibex.app.ext.contextshare.model.RealityDataResource;
import com.torvibex.app.ext.contextshare.model.RealityDataResourceComparator;
import com.torvibex.app.ext.contextshare.tab.ContextShareUploadTab;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.mapping3d.account.ContextShareLogin;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.tool.UploadJob;
import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.ICloudUploadRefreshListener;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.orbitx.uif.datasetproperties.create.NameControls;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.RoundLineBorder;
import com.torvibex.tool.ui.combobox.SearchableComboBox;
import com.torvibex.tool.ui.combobox.SearchableComboBoxListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** 
 * Panel to manage the ContextShare uploads.
 */
public final class ContextShareUploadPanel implements SideBarAreaListener, ICloudUploadRefreshListener,
        IDelegateJobListener, ITaskListener, ToolAction.Listener, DropTextField.TargetListener, SearchableComboBoxListener, 
        ActionListener, ItemListener, ListSelectionListener {

        
        /** Extension */
        private ContextShareExtension extension;
        
        /** Tab */
        private ContextShareUploadTab uploadTab;
        
        /** Verify files */
        private VerifyResourceFiles verifyFiles;
        
        /** Plugin panel sidebar */
        private PluginPanel sidebarPluginPanel;
        
        /** Plugin panel tab */
        private PluginPanel tabPluginPanel;
        
        /** Sidebar content */
        private JPanel sidebarContent;

        
        /** The path to store the user data */
        private File userDataPath;
        
        /** If the environment is live */
        private boolean isLive;
        
        /** ContextShare user */
        private User user;
        
        /** Connect state : true is successfully, false is error state, null is not connected yet */
        private Boolean connectState;
        
        /** If has a valid project selected */
        private boolean hasProject;
        
        /** Valid project ID or null */
        private String projectId;
        
        /** Login */
        private Login login;

        
        /** Action for the sidebar panel */
        private ToolAction sidebarAction;
        
        /** Action for the tab panel */
        private ToolAction tabAction;
        
        /** Action download browse */
        private ToolAction downloadBrowseAction;
        
        /** Action compare browse */
        private ToolAction compareBrowseAction;
        
        /** Action verify browse */
        private ToolAction verifyBrowseAction;
        

        /** Project combo box */
        private SearchableComboBox projectComboBox;
        
        /** DataType for files */
        private JComboBox<ItemHolder> fileDataTypeComboBox;
        
        /** DataType for directories */
        private JComboBox<ItemHolder> directoryDataTypeComboBox;
        
        /** Action combo box */
        private JComboBox<ItemHolder> actionComboBox;
        
        /** Search field reality data */
        private JTextField realityDataSearchField;
        
        /** Search field local resources */
        private JTextField localSearchField;
        
        /** Name resource */
        private JTextField resourceNameField;
        
        /** Download path field */
        private JTextField downloadPathField;
        
        /** Compare file catalog */
        private JTextField compareFileField;
        
        /** Verify file catalog */
        private JTextField verifyFileField;
        
        /** Include sub-folders for directory resources */
        private JCheckBox includeSubfoldersBox;
        
        /** Overwrite existing file for the download action */
        private JCheckBox overwriteExistingBox;
        
        /** Origin catalog */
        private JRadioButton catalogRadio;
        
        /** Origin file */
        private JRadioButton fileRadio;
        
        /** Origin directory */
        private JRadioButton directoryRadio;
        
        /** Origin group */
        private ButtonGroup originGroup;
        
        
        /** Reality data list */
        private JList<ItemHolder> realityDataList;
        
        /** Reality data resources */
        private ArrayList<RealityDataResource> realityDataResources;
        
        
        /** Local resource list */
        private JList<ItemHolder> localResourceList;
        
        /** Local resources */
        private ArrayList<LocalResource> localResources;

        /** The selected file or directory */
        private FileResource selectedFile;
        
        /** Feedback area */
        private JTextArea feedbackArea;
        
        
        /** Runtime environment label */
        private JLabel environmentLabel;
        
        /** Welcome label */
        private JLabel welcomeLabel;
        
        /** User label */
        private JLabel userLabel;
        
        /** Login feedback label */
        private JLabel loginFeedbackLabel;
        
        
        /** Data type label */
        private JLabel dataTypeLabel;
        
        /** Type label */
        private JLabel typeLabel;
        
        /** Root label */
        private JLabel rootLabel;
        
        /** Files label */
        private JLabel filesLabel;
        
        /** Volume label */
        private JLabel volumeLabel;
        
        /** Data type value label */
        private JLabel dataTypeValueLabel;
        
        /** Type value label */
        private JLabel typeValueLabel;
        
        /** Root value label */
        private JLabel rootValueLabel;
        
        /** Red-dot root label */
        private JLabel rootRedDotLabel;
        
        /** Files value label */
        private JLabel filesValueLabel;
        
        /** Volume value label */
        private JLabel volumeValueLabel;
        
        
        /** Red-dot overwrite label */
        private JLabel overwriteRedDotLabel;
        
        
        /** Connect button */
        private JButton connectButton;
        
        /** Refresh button */
        private JButton refreshButton;
        
        /** Open location button */
        private JButton openLocationButton;
        
        /** Open portal button */
        private JButton openPortalButton;
        
        /** The browse button */
        private JButton browseButton;
        
        
        /** Upload progress bar */
        private ToolProgressBar uploadProgressBar;
        
        /** Verify progress bar */
        private ToolProgressBar verifyProgressBar;
        
        
        /** Process job */
        private ProcessJob processJob;
                
        
        /** Project panel */
        private JPanel projectPanel;
        
        /** Action panel */
        private JPanel actionPanel;

        /** Origin panel */
        private JPanel originPanel;
        
        /** Reality data panel */
        private JPanel realityDataPanel;

        /** Local resources panel */
        private JPanel localResourcesPanel;

        /** File selection panel */
        private JPanel fileSelectionPanel;
        
        /** Details panel */
        private JPanel detailsPanel;

        /** Target directory panel */
        private JPanel targetDirectoryPanel;
        
        /** Compare panel */
        private JPanel comparePanel;
        
        /** Verify panel */
        private JPanel verifyPanel;

        /** Upload panel */
        private JPanel uploadPanel;
        
        
        
        /** Login panel */
        private JPanel loginPanel;
        
        /** Details grid panel */
        private JPanel detailsGridPanel;

        /** Open location panel */
        private JPanel openLocationPanel;

        /** Resource holder panel */
        private JPanel resourceHolderPanel;
        
        /** Red-dot root panel */
        private JPanel rootRedDotPanel;
        
        /** Data type panel */
        private JPanel dataTypePanel;
        
        
        /** Reality data enabled */
        private boolean realityDataEnabled;
        
        /** Local resources enabled */
        private boolean localResourcesEnabled;
        
        /** File selection enabled */
        private boolean fileSelectionEnabled;
        
        /** Selection ready */
        private boolean selectionValid;
        
        /** Upload ready */
        private boolean uploadReady;
        
        /** Ignore Action changes */
        private boolean ignoreActionChange;
        
        
        /**
         * Constructor
         * @param extension ContextShareExtension
         */
        public ContextShareUploadPanel(ContextShareExtension extension) {
                
                // The extension is stored first because getDesktop reaches the desktop through it
                // when the refresh listener is registered just below. That registration happens
                // before init has built processJob and the widgets, so refreshUploadResources can
                // be called early; this is why it returns while processJob or verifyFiles is still
                // null. connectState starts as null, the not-yet-connected state that
                // updateLoginPanel shows as a bare Connect button.
                this.extension = extension;
                
                //RealityData resources
                realityDataResources = new ArrayList<>();
                
                //Local resources
                localResources = new ArrayList<>();
                
                //Add refresh listener
                getDesktop().getCloudUploadManager().addRefreshListener(this);
                
                //Verify resource files
                verifyFiles = new VerifyResourceFiles(this);
                
                //Set environment
                ContextShareUploadControl.setEnvironment();
                
                //Initialize connect state
                connectState = null;
                
        }
        
        /**
         * Get the extension workspace
         * @return workspace
         */
        private Workspace getWorkspace(){
                
                // Resolved through the application on every call rather than cached, so the panel
                // always uses the workspace the application currently reports.
                return extension.getApplication().getWorkspace();
                
        }
        
        /**
         * Get the extension desktop
         * @return UIFDesktop
         */
        private UIFDesktop getDesktop(){
                
                // Looked up fresh each time, like getWorkspace; the constructor already needs it
                // for the cloud upload manager, so extension must be non-null before any call.
                return extension.getApplication().getDesktop();
                
        }

        /**
         * Initialize the components
         */
        public final void init(){
                
                //Path
                userDataPath = ContextShareUploadControl.createUserDataPath();
                
                //Action sidebar
                sidebarAction = ToolActionFactory.create("", 
                        "contextshare_upload.action.sidebar", "ContextShare", null, null);
                
                //Action tab
                tabAction = ToolActionFactory.create("", 
                        "contextshare_upload.action.tab", "ContextShare", null, null);
        
                //Action download browse
                downloadBrowseAction = ToolActionFactory.create("", 
                        "uif.browse", "", "", this);

                //Action compare browse
                compareBrowseAction = ToolActionFactory.create("", 
                        "uif.browse", "", "", this);
                
                //Action verify browse
                verifyBrowseAction = ToolActionFactory.create("", 
                        "uif.browse", "", "", this);
                
                //Runtime environment label
                environmentLabel = OrbitComponents.createLabel(" ");
                // The environment name is shown in bold red. updateLoginPanel places this label
                // beside the Connect or Open Portal button only when the environment is not live,
                // and init and the refresh branch set its text from the environment setting.
                Font font = environmentLabel.getFont().deriveFont(Font.BOLD);
                environmentLabel.setFont(font);
                environmentLabel.setForeground(Color.RED);
                
                //Project combo box (Searchable)
                projectComboBox = new SearchableComboBox(this, false, 210);
                // This panel is passed as the combo's listener, so project choices come back
                // through itemHolderStateChanged; the combo's popup window is created against the
                // application's default frame.
                projectComboBox.createWindow(MessageDialog.getDefaultFrame());
                
                //DataType for files
                fileDataTypeComboBox = OrbitComponents.createComboBox();
                // Both data-type combos report to itemStateChanged, which discards selectedFile on
                // every new selection, because a file picked under the previous data type no
                // longer matches the type sent with the job.
                fileDataTypeComboBox.addItemListener(this);
                
                //DataType for directories
                directoryDataTypeComboBox = OrbitComponents.createComboBox();
                // The directory combo is handled exactly like the file combo, but it only appears
                // in dataTypePanel when the directory origin is active.
                directoryDataTypeComboBox.addItemListener(this);
                
                //Welcome label
                welcomeLabel = OrbitComponents.createLabel(Settings.getLanguage(
                        "contextshare_upload.label.welcome", "Welcome"));
                
                //User label
                userLabel = OrbitComponents.createLabel(" ");
                
                //Login feedback label
                loginFeedbackLabel = OrbitComponents.createLabel(" ");
                
                //Connect button
                connectButton = OrbitComponents.createButton(Settings.getLanguage(
                        "contextshare_upload.button.connect", "Connect"));
                // Clicking runs the connect branch of actionPerformed; doConnect reaches the same
                // branch programmatically through doClick.
                connectButton.addActionListener(this);
                
                //Refresh button
                refreshButton = OrbitLookAndFeel.createButtonRefresh(this,
                        Settings.getLanguage("contextshare_upload.button.refresh", "Refresh the list with Projects"));
                
                //Open location
                openLocationButton = ManageProjectUtils.getOpenFileLocationButton(this);
                
                //Open portal button
                openPortalButton = OrbitComponents.createButton(Settings.getLanguage(
                        "contextshare_upload.button.open_portal", "Open Portal"));
                // Handled in actionPerformed by opening the project's console URL in the system
                // browser; enabledComponents enables it only from hasProject, so it stays usable
                // even while a job runs.
                openPortalButton.addActionListener(this);
                
                //Browse button
                browseButton = OrbitComponents.createButton(Settings.getLanguage(
                        "contextshare_upload.button.browse", "Browse"));
                browseButton.setToolTipText(Settings.getLanguage(
                        "contextshare_upload.button.browse.tooltip", 
                        "Browse to a location and select one main file"));
                // Browse opens a single-file chooser filtered by the selected data type's
                // extensions, so enabledComponents keeps it disabled until a data type other than
                // the placeholder is chosen and the file or directory origin is active.
                browseButton.addActionListener(this);
                
                //Include sub-folders
                includeSubfoldersBox = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
                // Sub-folders default to included. enabledComponents unticks and locks this box
                // when the chosen data type is a format without sub-folders, and the directory
                // branches of the job builders then pass resource type 3 instead of 2.
                includeSubfoldersBox.setSelected(true);
                
                //Overwrite existing file
                overwriteExistingBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
                // Overwrite defaults to on, so setUploadPanel skips the check for an existing
                // folder named after the resource in the download target until the user unticks
                // it.
                overwriteExistingBox.setSelected(true);
                
                //Red-dot overwrite
                overwriteRedDotLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
                
                //Overwrite panel
                JPanel overwritePanel = OrbitComponents.createPanel(new HorizontalLayout());
                // The overwrite red dot sits right after the checkbox; setUploadPanel hides it on
                // every pass and shows it only when overwrite is off and the target folder already
                // exists.
                overwritePanel.add(overwriteExistingBox, HorizontalLayout.place(0));
                overwritePanel.add(overwriteRedDotLabel, HorizontalLayout.place(0));
                
                //Upload progress bar monitor
                uploadProgressBar = new ToolProgressBar();
                
                //Verify progress bar monitor
                verifyProgressBar = new ToolProgressBar();
                // The verify bar carries a single indeterminate task for its whole life;
                // setVisibleResourcePanels swaps it in place of the resource name field while
                // verifyFiles reports that verification is running.
                verifyProgressBar.getMonitor().newIndeterminateTask(
                        Settings.getLanguage("contextshare_upload.progress.verify", "Verifying resource files"));
                
                //Task listener
                getDesktop().getTaskManager().addTaskListener(this);
                
                //Action combo box
                DefaultComboBoxModel<ItemHolder> actionModel = new DefaultComboBoxModel<>();
                // Each entry holds a key string (new, update, compare, verify, download) as its
                // object. getSelectedAction returns that key, selectAction looks entries up by it,
                // and the ContextShareUploadControl predicates classify it. The first entry, New
                // Upload, is the initial selection, so the panel starts in the new-upload mode.
                actionModel.addElement(new ItemHolder("new", Settings.getLanguage(
                        "contextshare_upload.action.new", "New Upload")));
                actionModel.addElement(new ItemHolder("update", Settings.getLanguage(
                        "contextshare_upload.action.update", "Update")));
                actionModel.addElement(new ItemHolder("compare", Settings.getLanguage(
                        "contextshare_upload.action.compare", "Compare")));
                actionModel.addElement(new ItemHolder("verify", Settings.getLanguage(
                        "contextshare_upload.action.verify", "Verify")));
                actionModel.addElement(new ItemHolder("download", Settings.getLanguage(
                        "contextshare_upload.action.download", "Download")));
                
                actionComboBox = OrbitComponents.createComboBox(actionModel);
                // Selection changes land in itemStateChanged, which reloads both resource lists
                // unless ignoreActionChange was raised by selectAction for a programmatic change.
                actionComboBox.addItemListener(this);
                
                //Catalog radio button
                catalogRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
                        "contextshare_upload.radiobutton.catalog", "Catalog"));
                // Each origin radio reports through actionPerformed; every origin branch resets
                // selectedFile before recomputing the selection state, so a file chosen under one
                // origin never carries over to another.
                catalogRadio.addActionListener(this);
                
                //File radio button
                fileRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
                        "contextshare_upload.radiobutton.file", "File"));
                fileRadio.addActionListener(this);
                
                //Directory radio button
                directoryRadio = OrbitComponents.createRadioButton(Settings.getLanguage(
                        "contextshare_upload.radiobutton.directory", "Directory"));
                directoryRadio.addActionListener(this);
                
                // Grouping makes the three origins mutually exclusive. Calling clearSelection on
                // this group leaves none chosen, which hides the origin-dependent panels in
                // updateVisiblePanels and makes getSelectedDataType return null.
                originGroup = new ButtonGroup();
                originGroup.add(catalogRadio);
                originGroup.add(fileRadio);
                originGroup.add(directoryRadio);
                
                //Feedback
                feedbackArea = OrbitComponents.createTextArea();
                // Read-only: the area only shows status text written by the job-file builders and
                // the monitor callbacks, and is placed inside the task manager's delegate-job
                // panel.
                feedbackArea.setEditable(false);
                
                //Detail labels
                dataTypeLabel = OrbitComponents.createLabel(Settings.getLanguage(
                        "contextshare_upload.properties.datatype", "Data Type") + " : ");
                typeLabel = OrbitComponents.createLabel(Settings.getLanguage(
                        "contextshare_upload.properties.type", "Type") + " : ");
                rootLabel = OrbitComponents.createLabel(Settings.getLanguage(
                        "contextshare_upload.properties.root", "Root") + " : ");
                filesLabel = OrbitComponents.createLabel(Settings.getLanguage(
                        "contextshare_upload.properties.nr_files", "Files") + " : ");
                volumeLabel = OrbitComponents.createLabel(Settings.getLanguage(
                        "contextshare_upload.properties.volume", "Volume") + " : ");
                
                // Value labels start as a single space; setDetailsPanel resets them to the same
                // single space and clears their tooltips before each fill.
                dataTypeValueLabel = OrbitComponents.createLabel(" ");
                typeValueLabel = OrbitComponents.createLabel(" ");
                rootValueLabel = OrbitComponents.createLabel(" ");
                
                // The red dot carries a tooltip saying the root document must match;
                // setUploadPanel makes it visible when the chosen local resource or file fails
                // sameFile against the selected reality data.
                rootRedDotLabel = ManageProjectUtils.getRedDotLabelWithTooltip(
                        Settings.getLanguage("contextshare_upload.root.tooltip", "Root document must be the same!"));
                // Dot and root value share one panel so setDetailsPanel can add them as the single
                // value that follows rootLabel in the details grid.
                rootRedDotPanel = OrbitComponents.createPanel(new HorizontalLayout());
                rootRedDotPanel.add(rootRedDotLabel, HorizontalLayout.place(0));
                rootRedDotPanel.add(rootValueLabel, HorizontalLayout.place(0));
                
                filesValueLabel = OrbitComponents.createLabel(" ");
                volumeValueLabel = OrbitComponents.createLabel(" ");
                
                //Reality data list
                realityDataList = OrbitComponents.createList();
                // Selections go to valueChanged; single selection keeps getSelectedRealityData
                // down to one resource, which the update, compare, verify and download builders
                // all rely on.
                realityDataList.addListSelectionListener(this);
                realityDataList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                realityDataList.setCellRenderer(new ListRealityDataRenderer());
                JScrollPane scrollRealityData = OrbitComponents.createScrollPane(realityDataList);
                Components.setPreferredHeight(scrollRealityData, 120);
                
                //Reality data search field
                realityDataSearchField = OrbitComponents.createSearchTextField(0);
                OrbitLookAndFeel.setFixedWideWidth(realityDataSearchField);
                // Every key release rebuilds the whole list model from realityDataResources, so
                // filtering is live and case-insensitive, with no delay between keystrokes and
                // rebuilds.
                realityDataSearchField.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyReleased(KeyEvent event) {
                                doRealityDataSearch();
                        }
                }); 
                
                //Local resources list
                localResourceList = OrbitComponents.createList();
                // Same single-selection pattern as the reality list, with its own renderer for
                // LocalResource entries; valueChanged starts a file verification for each settled
                // local selection.
                localResourceList.addListSelectionListener(this);
                localResourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                localResourceList.setCellRenderer(new ListLocalRenderer());
                JScrollPane scrollLocal = OrbitComponents.createScrollPane(localResourceList);
                Components.setPreferredHeight(scrollLocal, 120);
                
                //Local resources searchField
                localSearchField = OrbitComponents.createSearchTextField(0);
                OrbitLookAndFeel.setFixedWideWidth(localSearchField);
                // Live filtering as for reality data, rebuilt from localResources on every key
                // release.
                localSearchField.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyReleased(KeyEvent event) {
                                doLocalSearch();
                        }
                });
                
                //Resource name field
                resourceNameField = OrbitComponents.createTextField();
                // The text here becomes the resource name for new uploads and updates.
                // createNewResourceFile and createUpdateResourceFile reject a blank value or one
                // that NameControls flags for wrong characters; compare, verify and download
                // ignore it.
                OrbitLookAndFeel.setFixedWideWidth(resourceNameField);
                
                //Download path field
                downloadPathField = OrbitComponents.createTextFieldNotEditable();
                // The wrapper routes drops back to dropText with this field, which accepts only an
                // existing directory. The field is created non-editable, so browsing and dropping
                // are the only ways to set it.
                new DropTextField(downloadPathField, this);
                
                //Compare text field
                compareFileField = OrbitComponents.createTextFieldNotEditable();
                // Drops here reach dropText, which keeps only an existing file whose path ends in
                // .txt.
                new DropTextField(compareFileField, this);
                
                //Verify text field
                verifyFileField = OrbitComponents.createTextFieldNotEditable();
                // Same drop rule as the compare field: an existing file ending in .txt.
                new DropTextField(verifyFileField, this);
                
                //PROJECT PANEL
                loginPanel = OrbitComponents.createPanel(new VerticalLayout());
                // loginPanel is emptied and rebuilt by updateLoginPanel for each connect state, so
                // only its container is placed in the project section here.
                JPanel projectContent = OrbitLookAndFeel.createSideBarPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                projectContent.add(loginPanel);
                
                //ACTION PANEL
                JPanel actionContent = OrbitLookAndFeel.createSideBarPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                actionContent.add(actionComboBox);
                
                //RESOURCE PANEL
                JPanel originContent = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                originContent.add(catalogRadio, VerticalLayout.place(0));
                originContent.add(fileRadio, VerticalLayout.place(2));
                originContent.add(directoryRadio, VerticalLayout.place(2));
                
                //REALITY DATA PANEL
                JPanel realityDataFilter = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                realityDataFilter.add(realityDataSearchField);
                JPanel realitydataContent = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                realitydataContent.add(realityDataFilter, VerticalLayout.place(0, true));
                realitydataContent.add(scrollRealityData, VerticalLayout.place(5, true));
                
                //LOCAL RESOURCES PANEL
                JPanel localFilterPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                localFilterPanel.add(localSearchField);
                JPanel localContent = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                localContent.add(localFilterPanel, VerticalLayout.place(0, true));
                localContent.add(scrollLocal, VerticalLayout.place(5, true));
                
                //FILE SELECTION PANEL
                dataTypePanel = OrbitComponents.createPanel(new VerticalLayout());
                JPanel browsePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                browsePanel.add(browseButton);
                JPanel fileSelectionContent = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                // dataTypePanel starts empty; updateSelectionState fills it with the file combo,
                // or with the directory combo plus the sub-folders box, according to the origin.
                fileSelectionContent.add(dataTypePanel, VerticalLayout.place(0, true));
                fileSelectionContent.add(browsePanel, VerticalLayout.place(4, true));
                
                //DETAILS PANEL
                resourceHolderPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                // resourceHolderPanel holds one child at a time, either resourceNameField or the
                // verify progress bar, swapped by setVisibleResourcePanels.
                Components.setPreferredHeight(resourceHolderPanel, 25);
                
                // The grid receives label and value components in pairs, label first, from
                // setDetailsPanel, which removes and re-adds them whenever the action, origin or
                // selection changes.
                detailsGridPanel = OrbitComponents.createPanel(new TableLayout(2, 
                        new Insets(2, 2, 2, 2), 0, 5));
                
                openLocationPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                // The open-location section is only made visible for New Upload; its button opens
                // the parent folder of the selected upload file.
                openLocationPanel.add(openLocationButton);
                
                JPanel detailsContent = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                detailsContent.add(resourceHolderPanel, VerticalLayout.place(0, true));
                detailsContent.add(detailsGridPanel, VerticalLayout.place(2));
                detailsContent.add(openLocationPanel, VerticalLayout.place(5, true));
                
                //TARGET DIRECTORY PANEL
                JPanel directoryContent = ManageProjectUtils.fileSelectionPanel(
                        downloadPathField, downloadBrowseAction);
                JPanel directoryPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                directoryPanel.add(directoryContent, VerticalLayout.place(0, true));
                
                //COMPARE PANEL
                JPanel compareContent = ManageProjectUtils.fileSelectionPanel(
                        compareFileField, compareBrowseAction);
                JPanel comparePanelSB = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                comparePanelSB.add(compareContent, VerticalLayout.place(0, true));
                
                //VERIFY PANEL
                JPanel verifyContent = ManageProjectUtils.fileSelectionPanel(
                        verifyFileField, verifyBrowseAction);
                JPanel verifyPanelSB = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
                verifyPanelSB.add(verifyContent, VerticalLayout.place(0, true));
                
                //UPLOAD PANEL
                JPanel delegateJobUI = OrbitComponents.createPanel(new VerticalLayout());
                // The feedback area is handed to the task manager as custom content inside its
                // delegate-job panel, so status text appears next to the job controls.
                delegateJobUI.add(feedbackArea, VerticalLayout.place(0, true));
                String pauseText = Settings.getLanguage("contextshare_upload.button.pause", "Pause");
                // The task manager builds the job controls around uploadProgressBar and calls back
                // into this panel as IDelegateJobListener through delegateTo, startNow, cancelNow,
                // stopNow and canDelegateToOrStartNow. enabledComponents switches those controls
                // later through getTaskManager().enabledComponents.
                JPanel processPanelSB = getDesktop().getTaskManager().getDelegateJobPanel(this, 
                        uploadProgressBar, true, null, delegateJobUI, pauseText, true, false);
                
                //SIDE PANEL
                projectPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage( 
                        "contextshare_upload.label.project", "Project"), new JComponent[]{projectContent});
                actionPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage( 
                        "contextshare_upload.label.action", "Action"), new JComponent[]{actionContent});
                realityDataPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage( 
                        "contextshare_upload.label.reality_data", "Reality Data"), new JComponent[]{realitydataContent});
                originPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "contextshare_upload.label.resource", "Local Resource Origin"), new JComponent[]{originContent});
                localResourcesPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "contextshare_upload.label.resource_local", "Local Resources"), new JComponent[]{localContent});
                fileSelectionPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "contextshare_upload.label.file_selection", "File Selection"), new JComponent[]{fileSelectionContent});
                detailsPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "contextshare_upload.label.resource_details", "Resource Details"), new JComponent[]{detailsContent});
                targetDirectoryPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "cloud_upload.label.target_dir", "Target Directory"), new JComponent[]{directoryPanel});
                comparePanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "cloud_upload.label.compare_file", "Target TXT File"), new JComponent[]{comparePanelSB});
                verifyPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "cloud_upload.label.verify_file", "Target TXT File"), new JComponent[]{verifyPanelSB});
                // updateUploadTitle later rewrites this section's title according to the action,
                // provided its border is a RoundLineBorder.
                uploadPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                        "contextshare_upload.label.upload", "Upload"), new JComponent[]{processPanelSB});
                
                // Sections are stacked in this fixed order. updateVisiblePanels only toggles
                // visibility, and it never hides the project, action or upload sections, so those
                // stay visible for every action.
                sidebarContent = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
                sidebarContent.add(projectPanel, VerticalLayout.place(0, true));
                sidebarContent.add(actionPanel, VerticalLayout.place(2, true));
                sidebarContent.add(realityDataPanel, VerticalLayout.place(2, true));
                sidebarContent.add(originPanel, VerticalLayout.place(2, true));
                sidebarContent.add(localResourcesPanel, VerticalLayout.place(2, true));
                sidebarContent.add(fileSelectionPanel, VerticalLayout.place(2, true));
                sidebarContent.add(detailsPanel, VerticalLayout.place(2, true));
                sidebarContent.add(targetDirectoryPanel, VerticalLayout.place(2, true));
                sidebarContent.add(comparePanel, VerticalLayout.place(2, true));
                sidebarContent.add(verifyPanel, VerticalLayout.place(2, true));
                sidebarContent.add(uploadPanel, VerticalLayout.place(2, true));
                
                //DataType model for files
                String[] dataTypesAnyResource = GeoDataFormats.getDataTypesAnyResource();
                // File origins offer the data types usable for a single resource file; each model
                // is sorted by label and starts with a placeholder entry whose object is null.
                DefaultComboBoxModel<ItemHolder> fileModel = createDataTypeModel(dataTypesAnyResource);
                fileDataTypeComboBox.setModel(fileModel);
                
                //DataType model for directories
                String[] dataTypesAllResources = GeoDataFormats.getDataTypesAllResources();
                // Directory origins get their own data-type list, built the same way but from the
                // data types that apply to whole directories.
                DefaultComboBoxModel<ItemHolder> directoryModel = createDataTypeModel(dataTypesAllResources);
                directoryDataTypeComboBox.setModel(directoryModel);
                
                //Set environment
                String env = ContextShareUploadControl.getEnvironment();
                // Any casing of live counts as live, which keeps the environment label out of
                // updateLoginPanel; the label shows the name upper-cased, so an environment named
                // test appears as TEST.
                isLive = env.equalsIgnoreCase("live");
                environmentLabel.setText(env.toUpperCase());
                
                //Update panels with empty login
                updateLoginPanel();
                
                //Update Upload title
                updateUploadTitle();
                
                //Process job
                processJob = new ProcessJob(this, uploadProgressBar.getMonitor());
                
                //Tab
                uploadTab = new ContextShareUploadTab(this);
                
                //Create plugin panel for tab
                tabPluginPanel = new PluginPanel(extension, uploadTab.getComponent())
                        .copyFromAction(tabAction)
                        .setShortLabel(Settings.getLanguage("contextshare_upload.tab.title", "ContextShare"));
                // The remaining steps keep an order: setVisibleResourcePanels calls
                // enabledComponents, which reads processJob and verifyFiles through isBusy and the
                // action through getSelectedAction, so the process job created above and the
                // action combo must already exist. connectState is still null when the tab label
                // is set last, so setDisplayTabLabel receives false.
                tabPluginPanel.setInternName("contextshare_upload");
                
                //Add sidebar listener
                getWorkspace().getSidebarArea().addListener(this);
                
                //Set upload panel with empty catalog selection (default)
                setVisibleResourcePanels();
                
                //Update visible panels
                updateVisiblePanels();
                
                //Tab label (connect is on or null)
                uploadTab.setDisplayTabLabel(connectState!=null, null);
                
        }
        
        /**
         * Side bar plugin panel
         * @return PluginPanel or null
         */
        public final PluginPanel getPluginPanelSidebar(){
                
                // Created lazily on first request and reused afterwards; until then
                // changedVisiblePanel compares against null, treats every reported panel as
                // foreign and removes the tab.
                if(sidebarPluginPanel==null){
                        
                        sidebarPluginPanel = new PluginPanel(extension, sidebarContent)
                                .copyFromAction(sidebarAction)
                                .setShortLabel(Settings.getLanguage("contextshare_upload.sidebar.title", "ContextShare"));
                        // The sidebar's intern name, upload_contextshare, differs from the tab's,
                        // which init sets to contextshare_upload.
                        sidebarPluginPanel.setInternName("upload_contextshare");
                        
                }
                
                return sidebarPluginPanel;
                
        }

        /**
         * Get the RealityData request
         * @return RealityDataRequest or null
         */
        public final RealityDataRequest getRealityDataRequest(){
                
                try{
                        
                        // Without a login no request is built, so callers receive null both before
                        // a project is chosen and after a failed login.
                        if(login==null){
                                return null;
                        }
                        
                        // The request wraps the resources fetched through the login; any exception
                        // from that fetch is logged and turned into a null result.
                        return new RealityDataRequest(UploadJob.getResourcesContextShare(login));
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", e, 
                                "Error while get RealityData request.");
                        
                }
                
                return null;
                
        }

        /**
         * Get the selected RealityDataResource
         * @return RealityDataResource or null
         */
        private RealityDataResource getSelectedRealityData(){
                
                // The list holds ItemHolders whose object is the resource; a missing selection or
                // an empty object yields null rather than an exception.
                ItemHolder holder = realityDataList.getSelectedValue();
                if(holder==null){
                        return null;
                }
                
                Object obj = holder.getObject();
                if(obj==null){
                        return null;
                }
                
                // The cast holds because doRealityDataSearch fills the list only with holders
                // wrapping RealityDataResource objects.
                RealityDataResource realityData = (RealityDataResource)obj;
                return realityData;
                
        }

        /**
         * Get the selected Action
         * @return String or null
         */
        private String getSelectedAction(){
                
                // Returns the key string stored in the selected entry, such as update; each entry
                // added in init carries one of the five keys.
                ItemHolder holder = (ItemHolder)actionComboBox.getSelectedItem();
                String action = (String)holder.getObject();
                return action;
                
        }
        
        /**
         * Select a specific Action in the action combo box
         * @param action String
         */
        private void selectAction(String action){
                
                // Walks the model comparing keys; if no entry matches, the selection stays as it
                // was and nothing is fired.
                DefaultComboBoxModel<ItemHolder> model = (DefaultComboBoxModel<ItemHolder>)actionComboBox.getModel();
                for(int i=0; i<model.getSize(); i++){
                        
                        ItemHolder holder = model.getElementAt(i);
                        String act = (String)holder.getObject();
                        if(act.equals(action)){
                                
                                // ignoreActionChange is raised around the programmatic change so
                                // itemStateChanged does not reload both lists; callers such as the
                                // refresh branch and itemHolderStateChanged run their own refresh
                                // afterwards.
                                ignoreActionChange = true;
                                actionComboBox.setSelectedIndex(i);
                                ignoreActionChange = false;
                                
                                return;
                        }
                        
                }
                
        }
        
        /**
         * Get the selected LocalResource
         * @return LocalResource
         */
        private LocalResource getSelectedLocalResource(){
                
                // Like getSelectedRealityData, a missing selection or empty holder gives null
                // instead of an exception.
                ItemHolder holder = localResourceList.getSelectedValue();
                if(holder==null){
                        return null;
                }
                
                Object obj = holder.getObject();
                if(obj==null){
                        return null;
                }
                
                LocalResource local = (LocalResource)obj;
                // Each returned local resource is first passed, by upload path, to
                // SymbolLibraryManager.checkOslFile; many methods call this getter, so that check
                // runs repeatedly for the same selection.
                SymbolLibraryManager.checkOslFile(local.getUploadPath());
                return local;
                
        }

        /**
         * Do the RealityData search
         */
        protected final void doRealityDataSearch(){
                
                // The filter is trimmed and lower-cased, and each name is lower-cased too, so
                // matching is a case-insensitive substring test. For example the filter br matches
                // a resource named Bridge_North, and an empty filter keeps every entry.
                String text = realityDataSearchField.getText().trim();
                String filter = text.toLowerCase();
                // A fresh model is built and swapped in at the end, which drops the list's current
                // selection; refreshRealityDataList restores it by name afterwards.
                DefaultListModel<ItemHolder> model = new DefaultListModel<>();
                
                for(int i=0; i<realityDataResources.size(); i++){
                        
                        RealityDataResource realityData = realityDataResources.get(i);
                        
                        //Corrupt object
                        if((ContextShareUploadControl.isUpdateAction(getSelectedAction()) 
                                || ContextShareUploadControl.isCompareAction(getSelectedAction())) 
                                && !realityData.hasRootFile()){
                                // For update and compare, resources without a root file are left
                                // out of the list; new, verify and download keep them.
                                continue;
                        }
                        
                        String name = realityData.getName();
                        String _name = name.toLowerCase();
                        
                        if(filter.length()==0 || _name.contains(filter)){
                                ItemHolder holder = new ItemHolder(realityData, realityData.getName());
                                model.addElement(holder);
                        }
                        
                }
                
                realityDataList.setModel(model);
                // Focus returns to the search field after every rebuild, including rebuilds
                // started by refreshRealityDataList rather than by typing.
                realityDataSearchField.requestFocus(); 
                
        }
        
        /**
         * Do the local resources search
         */
        protected final void doLocalSearch(){
                
                // Same case-insensitive substring filter as doRealityDataSearch, applied to
                // resource names without any action-based exclusion.
                String text = localSearchField.getText().trim();
                String filter = text.toLowerCase();
                DefaultListModel<ItemHolder> model = new DefaultListModel<>();
                
                for(int i=0; i<localResources.size(); i++){
                        
                        LocalResource local = localResources.get(i);
                        String name = local.getResourceName();
                        String _name = name.toLowerCase();
                        
                        if(filter.length()==0 || _name.contains(filter)){
                                ItemHolder holder = new ItemHolder(local, local.getResourceName());
                                model.addElement(holder);
                        }
                        
                }
                
                // Replacing the model clears the selection; refreshLocalResourceList reselects by
                // upload path afterwards.
                localResourceList.setModel(model);
                localSearchField.requestFocus();
                
        }
        
        /**
         * Reload the ContextShare projects
         */
        private void loadProjects(){
                
                // Projects are only requested once connect found a user. Otherwise, and when the
                // request returns null, the combo gets an empty list instead of keeping an old
                // project set.
                List<ItemHolder> holders = null;
                
                if(user!=null){
                        //Get projects using client
                        holders = ContextShareLogin.getProjects();
                }
                
                if(holders==null){
                        holders = new ArrayList<>();
                }
                
                projectComboBox.setHolders(holders);
                
        }

        /**
         * Create a DataType model
         * @param dataTypes array of data types
         * @return DefaultComboBoxModel<ItemHolder>
         */
        private static DefaultComboBoxModel<ItemHolder> createDataTypeModel(String[] dataTypes){
                
                // Each data-type code is paired with its display label from GeoDataFormats; the
                // code is the holder's object and the label its title.
                List<ItemHolder> holders = new ArrayList<>();
                for(int i=0; i<dataTypes.length; i++){
                        String dataType = dataTypes[i];
                        String label = GeoDataFormats.getLabel(dataType);
                        ItemHolder holder = new ItemHolder(dataType, label);
                        holders.add(holder);
                }
                
                //Order by title
                Collections.sort(holders, new Comparator<ItemHolder>(){
                        
                        @Override
                        public int compare(ItemHolder o1, ItemHolder o2) {
                                
                                // String.compareTo is case-sensitive, so titles starting with
                                // capitals sort before lower-case ones; for example Zeta sorts
                                // before alpha.
                                return o1.getTitle().compareTo(o2.getTitle());
                                
                        }
                        
                });
                
                // The placeholder added first sits at index 0 with a null object:
                // getSelectedDataType returns null for it, and selectFileDataType and
                // selectDirectoryDataType fall back to it when no code matches.
                DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<>();
                
                //First message to choose
                model.addElement(new ItemHolder(null, "- Choose DataType -"));
                
                for(int i=0; i<holders.size(); i++){
                        
                        model.addElement(holders.get(i));
                        
                }
                
                return model;
                
        }

        /**
         * Get the DataType when file or directory action is selected
         * @return String or null
         */
        private String getSelectedDataType(){
                
                // Only the combo of the active origin counts. With the catalog radio or no radio
                // selected the result is null, as it is for the placeholder entry, which keeps
                // Browse disabled.
                if(fileRadio.isSelected()){
                        
                        Object obj = fileDataTypeComboBox.getSelectedItem();
                        if(obj==null){
                                return null;
                        }
                        
                        ItemHolder holder = (ItemHolder)obj;
                        Object _obj = holder.getObject();
                        if(_obj==null){
                                return null;
                        }
                        
                        String dataType = (String)_obj;
                        return dataType;
                        
                        
                }
                else if(directoryRadio.isSelected()){
                        
                        Object obj = directoryDataTypeComboBox.getSelectedItem();
                        if(obj==null){
                                return null;
                        }
                        
                        ItemHolder holder = (ItemHolder)obj;
                        Object _obj = holder.getObject();
                        if(_obj==null){
                                return null;
                        }
                        
                        String dataType = (String)_obj;
                        return dataType;
                        
                }
                
                return null;
                
        }
        
        /**
         * Select a specific file DataType in the data type combo box
         * @param realityData RealityDataResource
         */
        private void selectFileDataType(RealityDataResource realityData){
                
                // Does nothing without a selected resource, leaving the current data type as it
                // is.
                if(realityData==null){
                        return;
                }
                
                // The resource's data type is compared with each entry's code using equals,
                // skipping the placeholder; a null data type therefore never matches and ends on
                // the placeholder.
                String dataType = realityData.getDataType();
                boolean hasMatch = false;
                
                DefaultComboBoxModel<ItemHolder> model = (DefaultComboBoxModel<ItemHolder>)fileDataTypeComboBox.getModel();
                for(int i=0; i<model.getSize(); i++){
                        
                        ItemHolder item = model.getElementAt(i);
                        if(item.getObject()==null){
                                continue;
                        }
                        
                        String dType = (String)item.getObject();
                        if(dType.equals(dataType)){
                                
                                // Changing the index fires an item event, so itemStateChanged
                                // clears selectedFile and reruns updateSelectionState whenever
                                // this actually changes the selection.
                                fileDataTypeComboBox.setSelectedIndex(i);
                                hasMatch = true;
                                
                                break;
                        }
                        
                }
                
                // An unknown code is logged as a warning and the combo falls back to the
                // placeholder, which disables Browse because no data type is selected.
                if(!hasMatch){
                        Message.printWarning("ContextShareUploadPanel", 
                                "Data Type not correct : "+dataType);
                        fileDataTypeComboBox.setSelectedIndex(0);
                }
                
        }
        
        /**
         * Select a specific directory DataType in the data type combo box
         * @param realityData RealityDataResource
         */
        private void selectDirectoryDataType(RealityDataResource realityData){
                
                if(realityData==null){
                        return;
                }
                
                // Same matching as selectFileDataType, against the directory data-type list.
                String dataType = realityData.getDataType();
                boolean hasMatch = false;
                
                DefaultComboBoxModel<ItemHolder> model = (DefaultComboBoxModel<ItemHolder>)directoryDataTypeComboBox.getModel();
                for(int i=0; i<model.getSize(); i++){
                        
                        ItemHolder item = model.getElementAt(i);
                        if(item.getObject()==null){
                                continue;
                        }
                        
                        String dType = (String)item.getObject();
                        if(dType.equals(dataType)){
                                
                                // As with the file combo, a real change fires itemStateChanged and
                                // discards selectedFile.
                                directoryDataTypeComboBox.setSelectedIndex(i);
                                hasMatch = true;
                                
                                break;
                        }
                        
                }
                
                // The same warning and placeholder fallback as for files.
                if(!hasMatch){
                        Message.printWarning("ContextShareUploadPanel", 
                                "Data Type not correct : "+dataType);
                        directoryDataTypeComboBox.setSelectedIndex(0);
                }
                
        }
        
        /**
         * Refresh the reality data list with ContextShare resources
         * @param clearSelection true to clear the selection
         * @param clearSearch true to clear the search field
         */
        private void refreshRealityDataList(boolean clearSelection, boolean clearSearch){
                
                try{
                        
                        // Clearing the search text first makes the following doRealityDataSearch
                        // show the whole list.
                        if(clearSearch){
                                realityDataSearchField.setText("");
                        }
                        
                        //Clear the resources
                        realityDataResources.clear();
                        
                        // Null means there is no previous selection to restore.
                        RealityDataResource selectedRealityData = null;
                        

                        String action;
                        // action is assigned inside the first predicate call and reused by the
                        // others; without a login the test short-circuits and action stays
                        // unassigned, which is harmless because it is not read afterwards. The
                        // list is only filled for the four actions that work on existing
                        // resources, so with New Upload or no login it ends up empty.
                        if(hasLogin() && (ContextShareUploadControl.isUpdateAction(action = getSelectedAction()) 
                                || ContextShareUploadControl.isCompareAction(action) 
                                || ContextShareUploadControl.isDownloadAction(action) 
                                || ContextShareUploadControl.isVerifyAction(action))){
                                
                                // The current selection is captured before doRealityDataSearch
                                // replaces the model, since replacing it loses the selection.
                                selectedRealityData = getSelectedRealityData();
                                
                                // With clearSelection the remembered resource is dropped, so
                                // nothing is reselected after the rebuild.
                                if(clearSelection){
                                        //Clear the current selection
                                        selectedRealityData = null;
                                }
                                
                                //Get the reality data resources from the upload tab
                                ArrayList<RealityDataResource> resources = uploadTab.getRealityDataResources();
                                // Resources are copied from the upload tab rather than fetched
                                // here, so this list mirrors what the tab last loaded;
                                // refreshResources refreshes the tab before calling this.
                                for(int i=0; i<resources.size(); i++){
                                        
                                        RealityDataResource resource = resources.get(i);
                                        realityDataResources.add(resource);
                                        
                                }
                                
                        }

                        // Sorting happens on the backing list, and the filter then rebuilds the
                        // visible model in that order.
                        Collections.sort(realityDataResources, new RealityDataResourceComparator());
                        
                        doRealityDataSearch();
                        
                        //Select the resources by name
                        if(selectedRealityData!=null){
                                
                                String name = selectedRealityData.getName();
                                
                                // A resource without a name cannot be matched, so the refresh ends
                                // without restoring a selection.
                                if(name==null){
                                        return;
                                }
                                
                                // Reselection compares names, so a resource reloaded as a
                                // different object is still found; the first visible entry with
                                // that name wins, and an entry hidden by the search filter is not
                                // selected.
                                int count = realityDataList.getModel().getSize();
                                for(int i=0; i<count; i++){
                                        
                                        ItemHolder item = realityDataList.getModel().getElementAt(i);
                                        if(item.getObject()==null){
                                                continue;
                                        }
                                        
                                        if(name.equals( ((RealityDataResource)item.getObject()).getName() )){
                                                
                                                // Setting the index fires valueChanged, which runs
                                                // the usual selection handling for the restored
                                                // entry.
                                                realityDataList.setSelectedIndex(i);
                                                
                                                break;
                                        }
                                        
                                }
                                
                        }
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", e, 
                                "Error while set list with RealityData resources");
                        
                }
                
        }
        
        /**
         * Refresh the local resource list
         * @param clearSelection true to clear the selection
         * @param clearSearch true to clear the search field
         */
        private void refreshLocalResourceList(boolean clearSelection, boolean clearSearch){
                
                try{
                        
                        // The local search field is emptied on each refresh, so the rebuilt list
                        // is shown unfiltered.
                        localSearchField.setText("");
                        
                        //Clear the resources
                        localResources.clear();

                        // The flag becomes true only for the catalog origin with a login;
                        // updateSelectionState later sets it from the origin and action alone.
                        localResourcesEnabled = false;
                        LocalResource selectedLocalResource = null;
                        
                        // Non-catalog origins and missing logins leave localResources empty, so
                        // the list is shown empty.
                        if(catalogRadio.isSelected() && hasLogin()){
                                
                                localResourcesEnabled = true;
                                
                                // Captured before the model is rebuilt, as in
                                // refreshRealityDataList.
                                selectedLocalResource = getSelectedLocalResource();
                                
                                if(clearSelection){
                                        //Clear the current selection
                                        selectedLocalResource = null;
                                }
                                
                                // New, update and compare gather the same three groups of upload
                                // resources; download and verify add none.
                                String action = getSelectedAction();
                                
                                //Get the upload resources
                                if(ContextShareUploadControl.isNewAction(action)){
                                        
                                        // Generic upload resources are listed with their upload
                                        // user name as resource name, the upload file as location
                                        // and the default content type as description; a null
                                        // array adds nothing.
                                        UploadResource[] resources = getDesktop().getCloudUploadManager()
                                                .getUploadResources("Generic", false);
                                        if(resources!=null){
                                                
                                                //Upload resources
                                                for(int i=0; i<resources.length; i++){
                                                        
                                                        UploadResource resource = resources[i];
                                                        
                                                        String name = resource.getUploadUsername();
                                                        String location = resource.getUploadFile();
                                                        String description = resource.getDefaultContentType();
                                                        
                                                        LocalResource local = new LocalResource("Generic", 
                                                                name, location, description, false, resource.getGroupIcon());
                                                        localResources.add(local);
                                                        
                                                }
                                                
                                        }
                                        
                                        //Mapping resources
                                        resources = getDesktop().getCloudUploadManager()
                                                .getUploadResources("Mapping", false);
                                        // Mapping resources are added the same way, tagged Mapping
                                        // instead of Generic.
                                        if(resources!=null){
                                                
                                                //Upload resources
                                                for(int i=0; i<resources.length; i++){
                                                        
                                                        UploadResource resource = resources[i];
                                                        
                                                        String name = resource.getUploadUsername();
                                                        String location = resource.getUploadFile();
                                                        String description = resource.getDefaultContentType();
                                                        
                                                        LocalResource local = new LocalResource("Mapping", 
                                                                name, location, description, false, resource.getGroupIcon());
                                                        localResources.add(local);
                                                        
                                                }
                                                
                                        }
                                        
                                        //Assets
                                        resources = getDesktop().getCloudUploadManager()
                                                .getUploadResources("Asset", false);
                                        // Asset resources are only kept when AssetUtils finds a
                                        // dataset file for the upload file; that dataset file
                                        // becomes the location and the entry is tagged Generic,
                                        // not Asset.
                                        if(resources!=null){
                                                
                                                //Upload resources
                                                for(int i=0; i<resources.length; i++){
                                                        
                                                        UploadResource resource = resources[i];
                                                        
                                                        String name = resource.getUploadUsername();
                                                        String location = resource.getUploadFile();
                                                        
                                                        String asset = AssetUtils.getAssetDataSetFileName(location);
                                                        // Assets without a dataset file are skipped without
                                                        // any message.
                                                        if(asset!=null){
                                                                
                                                                String description = resource.getDefaultContentType();
                                                                
                                                                //Asset is dataset file from resource
                                                                LocalResource local = new LocalResource("Generic", 
                                                                        name, asset, description, false, resource.getGroupIcon());
                                                                localResources.add(local);
                                                                
                                                        }
                                                        
                                                }
                                                
                                        }
                                        
                                }
                                else if(ContextShareUploadControl.isUpdateAction(action) 
                                        || ContextShareUploadControl.isCompareAction(action)){
                                        
                                        // Update and compare build the same three groups, with the
                                        // same tags and the same asset rule, as New Upload.
                                        UploadResource[] resources = getDesktop().getCloudUploadManager()
                                                .getUploadResources("Generic", false);
                                        if(resources!=null){
                                                
                                                //Upload resources
                                                for(int i=0; i<resources.length; i++){
                                                        
                                                        UploadResource resource = resources[i];
                                                        
                                                        String name = resource.getUploadUsername();
                                                        String location = resource.getUploadFile();
                                                        String description = resource.getDefaultContentType();
                                                        
                                                        LocalResource local = new LocalResource("Generic", 
                                                                name, location, description, false, resource.getGroupIcon());
                                                        localResources.add(local);
                                                        
                                                }
                                                
                                        }
                                        
                                        //Mapping resources
                                        resources = getDesktop().getCloudUploadManager()
                                                .getUploadResources("Mapping", false);
                                        if(resources!=null){
                                                
                                                //Upload resources
                                                for(int i=0; i<resources.length; i++){
                                                        
                                                        UploadResource resource = resources[i];
                                                        
                                                        String name = resource.getUploadUsername();
                                                        String location = resource.getUploadFile();
                                                        String description = resource.getDefaultContentType();
                                                        
                                                        LocalResource local = new LocalResource("Mapping", 
                                                                name, location, description, false, resource.getGroupIcon());
                                                        localResources.add(local);
                                                        
                                                }
                                                
                                        }
                                        
                                        //Assets
                                        resources = getDesktop().getCloudUploadManager()
                                                .getUploadResources("Asset", false);
                                        if(resources!=null){
                                                
                                                //Upload resources
                                                for(int i=0; i<resources.length; i++){
                                                        
                                                        UploadResource resource = resources[i];
                                                        
                                                        String name = resource.getUploadUsername();
                                                        String location = resource.getUploadFile();
                                                        
                                                        String asset = AssetUtils.getAssetDataSetFileName(location);
                                                        if(asset!=null){
                                                                
                                                                String description = resource.getDefaultContentType();
                                                                
                                                                //Asset is dataset file from resource
                                                                LocalResource local = new LocalResource("Generic", 
                                                                        name, asset, description, false, resource.getGroupIcon());
                                                                localResources.add(local);
                                                                
                                                        }
                                                        
                                                }
                                                
                                        }
                                        
                                }
                                else if(ContextShareUploadControl.isDownloadAction(action)){
                                        
                                }
                                else if(ContextShareUploadControl.isVerifyAction(action)){
                                        
                                }
                                
                        }

                        // Sorted with LocalResourceComparator before filtering, so the visible
                        // order follows that comparator.
                        Collections.sort(localResources, new LocalResourceComparator());
                        
                        doLocalSearch();
                        
                        //Select the resources by location
                        if(selectedLocalResource!=null){
                                
                                // Reselection matches by upload path; a null path ends the refresh
                                // without selecting anything.
                                String location = selectedLocalResource.getUploadPath();
                                
                                if(location==null){
                                        return;
                                }
                                
                                int count = localResourceList.getModel().getSize();
                                for(int i=0; i<count; i++){
                                        
                                        ItemHolder item = localResourceList.getModel().getElementAt(i);
                                        if(item.getObject()==null){
                                                continue;
                                        }
                                        
                                        if(location.equals( ((LocalResource)item.getObject()).getUploadPath() )){
                                                        
                                                // Setting the index fires valueChanged, which reruns
                                                // updateSelectionState and restarts file
                                                // verification for the restored resource.
                                                localResourceList.setSelectedIndex(i);
                                                        
                                                break;
                                        }
                                        
                                }
                                
                        }
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", e, 
                                "Error while set list with local resources");
                        
                }                
                
        }
        
        /**
         * Is user logged in?
         * @return boolean true is successfully
         */
        private boolean hasLogin(){
                
                // A login exists only after updateLoginPanel created one for the chosen project;
                // each rebuild of that panel sets it back to null first.
                if(login!=null){
                        return true;
                }
                
                return false;
                
        }
        
        /**
         * Is ready for a project ID with client and login?
         * @return boolean
         */
        private boolean isReadyForProject(){
                
                // Both parts are set in updateLoginPanel: hasProject from projectId at that moment
                // and login from createLogin.
                if(hasProject && hasLogin()){
                        return true;
                }
                
                return false;
                
        }
        
        /**
         * Is busy with processing a job or verifying resource files?
         * @return boolean
         */
        private boolean isBusy(){
                
                // Busy covers two independent activities: a running ProcessJob and a verification
                // started through verifyFiles.startVerify.
                if(processJob.processing() || verifyFiles.verify()){
                        return true;
                }
                
                return false;

        }
        
        /**
         * Enabled or disabled components
         */
        protected final void enabledComponents(){
                
                // The portal button follows hasProject alone, so it keeps its state even while
                // busy.
                openPortalButton.setEnabled(hasProject);
                
                // While busy nearly every control is disabled, so the action, origin, project and
                // selections cannot change under a running job or verification.
                if(isBusy()){
                        
                        environmentLabel.setEnabled(false);
                        welcomeLabel.setEnabled(false);
                        userLabel.setEnabled(false);
                        connectButton.setEnabled(false);
                        refreshButton.setEnabled(false);
                        loginFeedbackLabel.setEnabled(false);
                        projectComboBox.setEnabled(false);
                        actionComboBox.setEnabled(false);
                        catalogRadio.setEnabled(false);
                        fileRadio.setEnabled(false);
                        directoryRadio.setEnabled(false);
                        realityDataSearchField.setEnabled(false);
                        realityDataList.setEnabled(false);
                        localSearchField.setEnabled(false);
                        localResourceList.setEnabled(false);
                        browseButton.setEnabled(false);
                        includeSubfoldersBox.setEnabled(false);
                        overwriteExistingBox.setEnabled(false);
                        fileDataTypeComboBox.setEnabled(false);
                        directoryDataTypeComboBox.setEnabled(false);
                        downloadPathField.setEnabled(false);
                        downloadBrowseAction.setEnabled(false);
                        compareFileField.setEnabled(false);
                        compareBrowseAction.setEnabled(false);
                        verifyFileField.setEnabled(false);
                        verifyBrowseAction.setEnabled(false);
                        resourceNameField.setEnabled(false);
                        dataTypeLabel.setEnabled(false);
                        typeLabel.setEnabled(false);
                        rootLabel.setEnabled(false);
                        filesLabel.setEnabled(false);
                        volumeLabel.setEnabled(false);
                        dataTypeValueLabel.setEnabled(false);
                        typeValueLabel.setEnabled(false);
                        rootValueLabel.setEnabled(false);
                        filesValueLabel.setEnabled(false);
                        volumeValueLabel.setEnabled(false);
                        openLocationButton.setEnabled(false);
                        
                        // During verification the task manager's job controls are disabled too;
                        // while only a job is processing, this method leaves them as they are.
                        if(verifyFiles.verify()){
                                getDesktop().getTaskManager().enabledComponents(this, false);
                        }
                        
                        return;
                        
                }
                
                environmentLabel.setEnabled(true);
                welcomeLabel.setEnabled(true);
                userLabel.setEnabled(true);

                connectButton.setEnabled(true);
                refreshButton.setEnabled(true);
                
                loginFeedbackLabel.setEnabled(true);
                // The project combo opens up after any connect attempt, successful or not; only a
                // null connectState disables it.
                projectComboBox.setEnabled(connectState!=null);
                
                // Choosing an action or an origin needs both a project and a successful login.
                boolean _isReady = isReadyForProject();
                actionComboBox.setEnabled(_isReady);
                catalogRadio.setEnabled(_isReady);
                fileRadio.setEnabled(_isReady);
                directoryRadio.setEnabled(_isReady);

                // These flags come from updateSelectionState, which must have run for the current
                // action and origin before this reads them.
                realityDataSearchField.setEnabled(realityDataEnabled);
                realityDataList.setEnabled(realityDataEnabled);

                localSearchField.setEnabled(localResourcesEnabled);
                localResourceList.setEnabled(localResourcesEnabled);

                String action = getSelectedAction();
                // Data types are chosen by the user only for new uploads; for update and compare
                // the combo is set from the selected reality data by selectFileDataType or
                // selectDirectoryDataType and stays locked.
                fileDataTypeComboBox.setEnabled(ContextShareUploadControl.isNewAction(action) 
                        && fileSelectionEnabled);
                directoryDataTypeComboBox.setEnabled(ContextShareUploadControl.isNewAction(action) 
                        && fileSelectionEnabled);
                
                String dataType = getSelectedDataType();
                boolean hasDataType = dataType!=null;
                // Browse and the sub-folders box need both the file or directory origin and a real
                // data type, not the placeholder.
                browseButton.setEnabled(fileSelectionEnabled && hasDataType);
                
                includeSubfoldersBox.setEnabled(fileSelectionEnabled && hasDataType);
                
                //No subfolders for some formats
                if(GeoDataFormats.isFormatWithNoSubfolders(dataType)){
                        
                        includeSubfoldersBox.setSelected(false);
                        includeSubfoldersBox.setEnabled(false);
                        
                }
                
                // The download target, its browse action and overwrite only open under Download
                // once a reality data resource is selected, since selectionValid reflects that
                // selection for this action.
                downloadPathField.setEnabled(selectionValid && ContextShareUploadControl.isDownloadAction(action));
                downloadBrowseAction.setEnabled(selectionValid && ContextShareUploadControl.isDownloadAction(action));
                overwriteExistingBox.setEnabled(selectionValid && ContextShareUploadControl.isDownloadAction(action));
                
                // Compare and verify file fields and their browse actions follow the same rule for
                // their own actions.
                compareFileField.setEnabled(selectionValid && ContextShareUploadControl.isCompareAction(action));
                compareBrowseAction.setEnabled(selectionValid && ContextShareUploadControl.isCompareAction(action));

                verifyFileField.setEnabled(selectionValid && ContextShareUploadControl.isVerifyAction(action));
                verifyBrowseAction.setEnabled(selectionValid && ContextShareUploadControl.isVerifyAction(action));
                
                // The name is editable only for new uploads; update still sends the name, which
                // setDetailsPanel fills from the local resource or file when asked to set it.
                resourceNameField.setEnabled(ContextShareUploadControl.isNewAction(action) && selectionValid);
                
                // Detail labels and values follow selectionValid, so they appear dimmed while
                // nothing is selected.
                dataTypeLabel.setEnabled(selectionValid);
                typeLabel.setEnabled(selectionValid);
                rootLabel.setEnabled(selectionValid);
                filesLabel.setEnabled(selectionValid);
                volumeLabel.setEnabled(selectionValid);
                
                dataTypeValueLabel.setEnabled(selectionValid);
                typeValueLabel.setEnabled(selectionValid);
                rootValueLabel.setEnabled(selectionValid);
                filesValueLabel.setEnabled(selectionValid);
                volumeValueLabel.setEnabled(selectionValid);
                
                // Open location also needs a valid selection, since it opens the folder of the
                // selected resource's file.
                openLocationButton.setEnabled(selectionValid);
                
                // The job controls follow uploadReady, which setUploadPanel computes, so
                // setUploadPanel has to run before this method whenever the selection changes.
                getDesktop().getTaskManager().enabledComponents(this, uploadReady);
                
        }

        /**
         * Update the login panel
         */
        private void updateLoginPanel(){
                
                // Each rebuild starts by forgetting the project flag and the login; only the
                // connected branch can set them again.
                hasProject = false;
                login = null;
                
                // Children are removed and re-added, so the revalidate and repaint at the end are
                // needed for the new layout to appear.
                loginPanel.removeAll();

                // null means no connect attempt yet: only the Connect button is shown, plus the
                // environment label outside live.
                if(connectState==null){
                        
                        JPanel connectPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
                        connectPanel.add(connectButton);
                        if(!isLive){
                                // A Swing component has a single parent, so adding
                                // environmentLabel here moves it out of whichever panel held it
                                // before.
                                connectPanel.add(environmentLabel);
                        }
                        loginPanel.add(connectPanel, VerticalLayout.place(0, true));
                        
                }
                else if(connectState==true){
                        
                        // connectState is true only when the connect branch found a user, so user
                        // is set here.
                        userLabel.setText(user.username);
                        
                        // hasProject mirrors projectId at this moment; later changes to projectId
                        // do not update it until the next rebuild.
                        hasProject = projectId!=null;
                        
                        JPanel welcomePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                        welcomePanel.add(welcomeLabel);
                        
                        JPanel userPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                        userPanel.add(userLabel);
                        
                        JPanel welcomeUserPanel = OrbitComponents.createPanel(new BorderLayout());
                        welcomeUserPanel.add(welcomePanel, BorderLayout.NORTH);
                        welcomeUserPanel.add(userPanel, BorderLayout.SOUTH);
                        
                        JPanel refreshPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
                        refreshPanel.add(welcomeUserPanel, HorizontalLayout.place(0, true, true));
                        // The refresh button sits beside the welcome text and runs the refresh
                        // branch of actionPerformed.
                        refreshPanel.add(refreshButton, HorizontalLayout.place(0, false, false));
                        
                        loginPanel.add(refreshPanel, VerticalLayout.place(0, true));

                        JPanel projectPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                        // The searchable combo's component is added here; its selections arrive in
                        // itemHolderStateChanged.
                        projectPanel.add(projectComboBox.getComponent());
                        
                        loginPanel.add(projectPanel, VerticalLayout.place(10, true));

                        if(hasProject){
                                
                                // createLogin runs on the calling thread, so the busy cursor marks
                                // the wait.
                                CursorManager.setBusyCursor();
                                
                                // The login is created for the chosen project, passing the
                                // desktop's isImportUpload flag; a null result keeps login null,
                                // so hasLogin and isReadyForProject stay false.
                                login = ContextShareUploadControl.createLogin(
                                        getDesktop().isImportUpload(), projectId);
                                
                                CursorManager.clearBusyCursor();
                                
                                JPanel feedbackPanel = OrbitComponents.createPanel(new HorizontalLayout());
                                // A failed login shows the invalid-login feedback; a successful
                                // one resets the label to a space.
                                if(login==null){
                                        loginFeedbackLabel.setText(ContextShareUploadControl.LOGIN_FEEDBACK_INVALID);
                                        feedbackPanel.add(loginFeedbackLabel, HorizontalLayout.place(0));
                                }
                                else{
                                        loginFeedbackLabel.setText(" ");
                                }
                                
                                // The feedback panel is added in both cases; after a successful
                                // login it holds nothing.
                                loginPanel.add(feedbackPanel, VerticalLayout.place(5, true));
                                
                        }
                        
                        JPanel portalPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
                        portalPanel.add(openPortalButton);
                        if(!isLive){
                                portalPanel.add(environmentLabel);
                        }
                        loginPanel.add(portalPanel, VerticalLayout.place(5, true));
                        
                }
                else{
                        
                        // false means the connect attempt failed: the Connect button returns
                        // together with the connect-client message.
                        JPanel connectPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
                        connectPanel.add(connectButton);
                        if(!isLive){
                                connectPanel.add(environmentLabel);
                        }
                        loginPanel.add(connectPanel, VerticalLayout.place(0, true));
                        loginFeedbackLabel.setText(ContextShareUploadControl.LOGIN_FEEDBACK_CONNECT_CLIENT);
                        
                        JPanel feedbackPanel = OrbitComponents.createPanel(new HorizontalLayout());
                        feedbackPanel.add(loginFeedbackLabel, HorizontalLayout.place(0));
                        loginPanel.add(feedbackPanel, VerticalLayout.place(5, true));
                        
                }                
                
                // Revalidation lays out the new children and repaint draws them.
                loginPanel.revalidate();
                loginPanel.repaint();
                
        }

        /**
         * Update the Upload title
         */
        private void updateUploadTitle(){
                
                // The title lives on the border, so nothing happens unless the section's border is
                // a RoundLineBorder.
                Border border = uploadPanel.getBorder();
                if(border instanceof RoundLineBorder){
                        
                        RoundLineBorder roundLine = (RoundLineBorder)uploadPanel.getBorder();
                        
                        // Each action key maps to its own title; Process is used for any key none
                        // of the predicates accepts.
                        String action = getSelectedAction();
                        if(ContextShareUploadControl.isNewAction(action)){
                                roundLine.setTitle(Settings.getLanguage("contextshare_upload.label.upload", "Upload"));
                        }
                        else if(ContextShareUploadControl.isUpdateAction(action)){
                                roundLine.setTitle(Settings.getLanguage("contextshare_upload.label.update", "Update"));
                        }
                        else if(ContextShareUploadControl.isCompareAction(action)){
                                roundLine.setTitle(Settings.getLanguage("contextshare_upload.label.compare", "Compare"));
                        }
                        else if(ContextShareUploadControl.isVerifyAction(action)){
                                roundLine.setTitle(Settings.getLanguage("contextshare_upload.label.verify", "Verify"));
                        }
                        else if(ContextShareUploadControl.isDownloadAction(action)){
                                roundLine.setTitle(Settings.getLanguage("contextshare_upload.label.download", "Download"));
                        }
                        else{
                                roundLine.setTitle(Settings.getLanguage("contextshare_upload.label.Process", "Process"));
                        }
                        
                        // The panel is repainted so the changed border title is drawn.
                        uploadPanel.repaint();
                        
                }
                
        }
        
        /**
         * Set the visible panels
         */
        private void updateVisiblePanels(){
                
                // All optional sections are hidden first and the ones the action and origin need
                // are shown again, so no section from a previous combination stays visible.
                openLocationPanel.setVisible(false);
                originPanel.setVisible(false);
                localResourcesPanel.setVisible(false);
                realityDataPanel.setVisible(false);
                fileSelectionPanel.setVisible(false);
                detailsPanel.setVisible(false);
                targetDirectoryPanel.setVisible(false);
                comparePanel.setVisible(false);
                verifyPanel.setVisible(false);

                String action = getSelectedAction();
                
                // Download and verify work only on existing reality data: they show the reality
                // data list and their target section, with no origin, details or local lists.
                if(ContextShareUploadControl.isDownloadAction(action)){
                        
                        realityDataPanel.setVisible(true);
                        targetDirectoryPanel.setVisible(true);
                        
                }
                else if(ContextShareUploadControl.isVerifyAction(action)){
                        
                        realityDataPanel.setVisible(true);
                        verifyPanel.setVisible(true);
                        
                }
                else{
                        
                        // The remaining actions are new, update and compare: details always show,
                        // open location only for new and the compare file only for compare.
                        if(ContextShareUploadControl.isNewAction(action)){
                                openLocationPanel.setVisible(true);
                        }
                        
                        detailsPanel.setVisible(true);
                        
                        if(ContextShareUploadControl.isCompareAction(action)){
                                comparePanel.setVisible(true);
                        }
                        
                        // Origin panels appear only once a radio is selected; for example compare
                        // with the file origin shows origin, file selection, reality data, details
                        // and compare sections.
                        if(catalogRadio.isSelected()){
                                
                                originPanel.setVisible(true);
                                localResourcesPanel.setVisible(true);
                                
                                // Update and compare pair the local source with an existing
                                // reality data resource, so its list is shown for them; new
                                // uploads leave it hidden.
                                if(ContextShareUploadControl.isUpdateAction(action) || 
                                        ContextShareUploadControl.isCompareAction(action)) {
                                        realityDataPanel.setVisible(true);
                                }
                                
                        }
                        else if(fileRadio.isSelected()){
                                
                                originPanel.setVisible(true);
                                fileSelectionPanel.setVisible(true);
                                
                                if(ContextShareUploadControl.isUpdateAction(action) || 
                                        ContextShareUploadControl.isCompareAction(action)) {
                                        realityDataPanel.setVisible(true);
                                }
                                
                        }
                        else if(directoryRadio.isSelected()){
                                
                                originPanel.setVisible(true);
                                fileSelectionPanel.setVisible(true);
                                
                                if(ContextShareUploadControl.isUpdateAction(action) || 
                                        ContextShareUploadControl.isCompareAction(action)) {
                                        realityDataPanel.setVisible(true);
                                }
                                
                        }
                        
                }
                
        }
        
        /**
         * Set the upload panel
         */
        protected final void setVisibleResourcePanels(){
                
                // One child goes back in: the verify progress bar while verification runs,
                // otherwise the resource name field.
                resourceHolderPanel.removeAll();
                
                if(verifyFiles.verify()){
                        resourceHolderPanel.add(verifyProgressBar.getComponent());
                }
                else{
                        resourceHolderPanel.add(resourceNameField);
                }
                
                resourceHolderPanel.revalidate();
                resourceHolderPanel.repaint();
                
                // Enabled states are recomputed because isBusy may have changed together with the
                // verification state.
                enabledComponents();
                
        }
       
        /**
         * Set the details panel
         * @param setResourceName true to refresh resource name
         */
        protected final void setDetailsPanel(boolean setResourceName){
                
                // With setResourceName the name field is cleared here and refilled below from the
                // selected source; without it the name the user typed is kept.
                if(setResourceName){
                        resourceNameField.setText("");
                }
                
                // Values and tooltips are reset before the verify check, so during verification
                // the values are blank while the grid rows stay in place.
                dataTypeValueLabel.setText(" ");
                dataTypeValueLabel.setToolTipText(null);
                
                typeValueLabel.setText(" ");
                typeValueLabel.setToolTipText(null);
                
                rootValueLabel.setText(" ");
                rootValueLabel.setToolTipText(null);

                filesValueLabel.setText(" ");

                volumeValueLabel.setText(" ");
                
                // While verifying, the grid is left as it is and the method returns before
                // rebuilding it.
                if(verifyFiles.verify()){
                        //Do not change anything
                        return;
                }
                
                // The grid is rebuilt from scratch each time, adding label and value pairs in
                // display order.
                detailsGridPanel.removeAll();
                
                String action = getSelectedAction();
                
                // Download and verify show no details, leaving the grid empty.
                if(ContextShareUploadControl.isDownloadAction(action) || 
                        ContextShareUploadControl.isVerifyAction(action)){
                        
                        //No resource details
                        
                }
                else{

                        boolean isCompareAction = ContextShareUploadControl.isCompareAction(action);
                        
                        // Only the catalog origin has a Data Type row, filled from the local
                        // resource.
                        if(catalogRadio.isSelected()){
                                
                                detailsGridPanel.add(dataTypeLabel);
                                detailsGridPanel.add(dataTypeValueLabel);
                                detailsGridPanel.add(typeLabel);
                                detailsGridPanel.add(typeValueLabel);
                                detailsGridPanel.add(rootLabel);
                                detailsGridPanel.add(rootRedDotPanel);

                                // Compare leaves out the Files and Volume rows; the other actions
                                // show them.
                                if(!isCompareAction){
                                        detailsGridPanel.add(filesLabel);
                                        detailsGridPanel.add(filesValueLabel);
                                        detailsGridPanel.add(volumeLabel);
                                        detailsGridPanel.add(volumeValueLabel);
                                }
                                
                                //Catalog
                                LocalResource local = getSelectedLocalResource();
                                // Values stay blank while no local resource is selected.
                                if(local!=null){
                                        
                                        if(setResourceName){
                                                resourceNameField.setText(local.getResourceName());
                                        }

                                        dataTypeValueLabel.setText(local.getDataType());
                                        dataTypeValueLabel.setToolTipText(local.getDescription());
                                        
                                        typeValueLabel.setText(local.getResourceType());
                                        typeValueLabel.setToolTipText(local.getDescription());
                                        
                                        rootValueLabel.setText(local.getRoot());
                                        rootValueLabel.setToolTipText(local.getRoot());
                                        
                                        // The file count is a boxed number converted with
                                        // longValue and then written as text.
                                        filesValueLabel.setText(""+local.getNumberOfFiles().longValue());
                                        
                                        // Volume is the byte count rendered by
                                        // CloudUploadManager.getFileSizeRepresentation.
                                        volumeValueLabel.setText(CloudUploadManager
                                                .getFileSizeRepresentation(local.getNumberOfBytes()));
                                        
                                }
                                
                        }
                        else if(fileRadio.isSelected()){
                                
                                // File and directory origins show the same rows without Data Type,
                                // filled from selectedFile.
                                detailsGridPanel.add(typeLabel);
                                detailsGridPanel.add(typeValueLabel);
                                detailsGridPanel.add(rootLabel);
                                detailsGridPanel.add(rootRedDotPanel);

                                if(!isCompareAction){
                                        detailsGridPanel.add(filesLabel);
                                        detailsGridPanel.add(filesValueLabel);
                                        detailsGridPanel.add(volumeLabel);
                                        detailsGridPanel.add(volumeValueLabel);
                                }
                                
                                //File
                                if(selectedFile!=null){
                                        
                                        if(setResourceName){
                                                resourceNameField.setText(selectedFile.getResourceName());
                                        }

                                        typeValueLabel.setText(selectedFile.getResourceType());
                                        typeValueLabel.setToolTipText(selectedFile.getDescription());
                                        
                                        rootValueLabel.setText(selectedFile.getRoot());
                                        rootValueLabel.setToolTipText(selectedFile.getRoot());
                                        
                                        filesValueLabel.setText(""+selectedFile.getNumberOfFiles().longValue());
                                        
                                        volumeValueLabel.setText(CloudUploadManager
                                                .getFileSizeRepresentation(selectedFile.getNumberOfBytes()));
                                        
                                }
                                
                        }
                        else if(directoryRadio.isSelected()){
                                
                                detailsGridPanel.add(typeLabel);
                                detailsGridPanel.add(typeValueLabel);
                                detailsGridPanel.add(rootLabel);
                                detailsGridPanel.add(rootRedDotPanel);

                                if(!isCompareAction){
                                        detailsGridPanel.add(filesLabel);
                                        detailsGridPanel.add(filesValueLabel);
                                        detailsGridPanel.add(volumeLabel);
                                        detailsGridPanel.add(volumeValueLabel);
                                }
                                
                                //Directory
                                if(selectedFile!=null){
                                        
                                        if(setResourceName){
                                                resourceNameField.setText(selectedFile.getResourceName());
                                        }

                                        typeValueLabel.setText(selectedFile.getResourceType());
                                        typeValueLabel.setToolTipText(selectedFile.getDescription());
                                        
                                        rootValueLabel.setText(selectedFile.getRoot());
                                        rootValueLabel.setToolTipText(selectedFile.getRoot());

                                        filesValueLabel.setText(""+selectedFile.getNumberOfFiles().longValue());
                                        
                                        volumeValueLabel.setText(CloudUploadManager
                                                .getFileSizeRepresentation(selectedFile.getNumberOfBytes()));
                                        
                                }
                                
                        }
                        
                }
                
                // Revalidate and repaint are needed after the removeAll and re-adds for the grid
                // to show its new rows.
                detailsGridPanel.revalidate();
                detailsGridPanel.repaint();
                
        }
        
        /**
         * Set the upload panel
         * @param showSelection true to show selection
         */
        protected final void setUploadPanel(boolean showSelection){
                
                // uploadReady starts false and is set true only by the branch matching the current
                // action; enabledComponents then passes it to the task manager's job controls.
                uploadReady = false;
                
                // Both red dots are hidden first and shown again only by the failing check that
                // owns them.
                overwriteRedDotLabel.setVisible(false);
                rootRedDotLabel.setVisible(false);
                
                // With showSelection the feedback text and upload progress are cleared and the
                // chosen resource is shown; the overwrite checkbox calls this with false to
                // recompute readiness without those effects.
                if(showSelection){
                        
                        feedbackArea.setText("");
                        ManageProjectUtils.clearProgressMonitor(uploadProgressBar);
                        
                }

                String action = getSelectedAction();
                if(ContextShareUploadControl.isNewAction(action)){
                        
                        if(catalogRadio.isSelected()){
                                
                                //Catalog
                                LocalResource localResource = getSelectedLocalResource();
                                if(localResource!=null){
                                        
                                        // The cloud upload manager is asked to show the catalog
                                        // resource by its upload type and path.
                                        if(showSelection){
                                                
                                                //Show resource
                                                getDesktop().getCloudUploadManager().showResource(true, 
                                                        localResource.getUploadType(), localResource.getUploadPath());
                                                
                                        }
                                        
                                        // For a new upload, a selected catalog resource is enough.
                                        uploadReady = true;
                                        
                                }
                                
                        }
                        else if(fileRadio.isSelected() || directoryRadio.isSelected()){
                                
                                // For file and directory origins a chosen file, set through
                                // Browse, is enough.
                                if(selectedFile!=null){
                             
                                        uploadReady = true;
                                        
                                }
                                
                        }
                        
                }
                else if(ContextShareUploadControl.isUpdateAction(action) || 
                        ContextShareUploadControl.isCompareAction(action)){
                        
                        // Update and compare first tie the sidebar to the tab: the tab is shown
                        // and the selected resource's row is selected there.
                        RealityDataResource realityData = getSelectedRealityData();
                        
                        if(realityData!=null){
                                
                                if(showSelection){
                                        
                                        //Show the tab and select the row
                                        showTabPanel();
                                        uploadTab.selectRow(realityData.getId());
                                        
                                }
                                
                        }
                        
                        if(catalogRadio.isSelected()){
                                
                                //Catalog
                                LocalResource localResource = getSelectedLocalResource();
                                // Readiness needs both sides and comes from sameFile; when
                                // sameFile reports false, uploadReady stays false and the red dot
                                // beside Root appears.
                                if(realityData!=null && localResource!=null){
                        
                                        uploadReady = localResource.sameFile(realityData);
                                        Message.print("ContextShareUploadPanel", 
                                                "Same file? "+uploadReady);
                                        if(!uploadReady){
                                                rootRedDotLabel.setVisible(true);
                                        }
                                        
                                }

                        }
                        else if(fileRadio.isSelected() || directoryRadio.isSelected()){
                                
                                if(realityData!=null && selectedFile!=null){
                                        
                                        uploadReady = selectedFile.sameFile(realityData);
                                        Message.print("ContextShareUploadPanel", 
                                                "Same file? "+uploadReady);
                                        if(!uploadReady){
                                                rootRedDotLabel.setVisible(true);
                                        }
                                        
                                }
                                
                        }
                        
                        // Compare also needs a target text file: readiness is withdrawn and
                        // restored only when the compare field is non-blank and ends in .txt,
                        // checked case-sensitively, so out.txt passes and an empty field fails.
                        if(ContextShareUploadControl.isCompareAction(action) && uploadReady){
                                //Target txt file is required
                                uploadReady = false;
                                
                                String catalog = compareFileField.getText();
                                if(catalog!=null && catalog.trim().length()>0){
                                        if(catalog.endsWith(".txt")){
                                                uploadReady = true;
                                        }
                                }
                                
                        }
                        
                }
                else if(ContextShareUploadControl.isDownloadAction(action)){
                        
                        RealityDataResource realityData = getSelectedRealityData();
                        if(realityData!=null){
                                
                                if(showSelection){
                                        
                                        //Show the tab and select the row
                                        showTabPanel();
                                        uploadTab.selectRow(realityData.getId());
                                        
                                }
                                
                                // Download needs a target that is an existing directory; a blank
                                // or non-directory path leaves uploadReady false.
                                String target = downloadPathField.getText();
                                if(target!=null && target.trim().length()>0){
                                        
                                        File dir = new File(target);

                                        if(dir.isDirectory()){
                                                
                                                // With overwrite off, a folder named after the
                                                // resource in the target blocks the download: for
                                                // target data and resource Site1, an existing
                                                // data/Site1 shows the overwrite red dot and returns
                                                // not ready.
                                                if(!overwriteExistingBox.isSelected()){
                                                        
                                                        File resourceFolder = new File(dir, realityData.getName());
                                                        if(resourceFolder.exists()){
                                                                
                                                                overwriteRedDotLabel.setVisible(true);
                                                                
                                                                return;
                                                                
                                                        }
                                                        
                                                }
                                                
                                                uploadReady = true;
                                                
                                        }
                                        
                                }
                                
                        }
                        
                }
                else if(ContextShareUploadControl.isVerifyAction(action)){
                        
                        RealityDataResource realityData = getSelectedRealityData();
                        if(realityData!=null){
                                
                                if(showSelection){
                                        
                                        //Show the tab and select the row
                                        showTabPanel();
                                        uploadTab.selectRow(realityData.getId());
                                        
                                }
                                
                                // Verify needs a selected resource and a non-blank verify path
                                // ending in .txt; this check does not test that the file exists.
                                String catalog = verifyFileField.getText();
                                if(catalog!=null && catalog.trim().length()>0){
                                        if(catalog.endsWith(".txt")){
                                                uploadReady = true;
                                        }
                                }
                                
                        }

                }
                
        }
        
        /**
         * Create and add a resource to the tab
         * @param ownFile File
         */
        private void addResourceToTab(File ownFile){
                
                try{
                        
                        // Called only from the new-upload branches of delegateTo and startNow,
                        // after the job file is written; a null file or missing login skips it.
                        if(ownFile==null || !hasLogin()){
                                return;
                        }
                        
                        //Find Reality Data
                        String id = UploadTool.getResourceId(ownFile.getAbsolutePath());
                        Resource realityData = UploadJob.findResourceContextShare(login, id);
                        
                        uploadTab.addResourceToTab(realityData);
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Add resource to tab.");
                        
                }
                
        }
        
        /**
         * Get the SAS URL to do a read/write operation with Resource ID
         * @param id String (Resource ID)
         * @param needsWriteAccess true to write, false to read only
         * @return String
         */
        public final String getSAS_URL(String id, boolean needsWriteAccess){
                
                try{
                        
                        // Returns null without an ID or login, and also when the lookup throws;
                        // the flag asks for write access or read-only access.
                        if(id==null || !hasLogin()){
                                return null;
                        }
                        
                        String url = UploadJob.getAzureSAS_URL(login, id, needsWriteAccess);
                        return url;
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while get SAS URL.");
                        
                }
                
                return null;
                
        }
        
        /**
         * Set the RealityData resource in the sidebar if the resource is selected in the tab
         * @param id String (Resource ID)
         */
        public final void setSidebarIfSelectInTab(String id){
                
                // Ignores a null ID and does nothing while busy, so the sidebar selection cannot
                // move under a running job.
                if(id==null){
                        return;
                }
                
                if(isBusy()){
                        //Do nothing
                        return;
                }
                
                String action = getSelectedAction();
                // Only actions that work on existing reality data follow the tab; New Upload
                // ignores it.
                if(ContextShareUploadControl.isUpdateAction(action) || 
                        ContextShareUploadControl.isCompareAction(action) || 
                        ContextShareUploadControl.isDownloadAction(action) || 
                        ContextShareUploadControl.isVerifyAction(action)){
                        
                        Message.print("ContextShareUploadPanel", 
                                "Try to select resource in sidebar '"+id+"'");

                        // Searches only the visible, filtered model, so a resource hidden by the
                        // search text is not found; when nothing matches, the selection is
                        // cleared.
                        int size = realityDataList.getModel().getSize();
                        for(int i=0; i<size; i++){
                        
                                ItemHolder holder = realityDataList.getModel().getElementAt(i);
                                if(holder.getObject()==null){
                                        continue;
                                }
                                
                                RealityDataResource realityData = (RealityDataResource)holder.getObject();
                                if(id.equals(realityData.getId())){
                                        
                                        // Selecting fires valueChanged, and ensureIndexIsVisible
                                        // scrolls the row into view.
                                        realityDataList.setSelectedIndex(i);
                                        realityDataList.ensureIndexIsVisible(i);
                                        
                                        return;
                                        
                                }
                                
                        }

                        //None selected
                        realityDataList.clearSelection();
                        
                }
                
        }
        
        /**
         * Do the connect to ContextShare client action
         */
        public final void doConnect(){
                
                // The sidebar is shown first, which creates the plugin panel on demand through
                // getPluginPanelSidebar.
                extension.getWorkspace().getSidebarArea().showPanel(getPluginPanelSidebar());
                
                // doClick fires the button's action event, running the connect branch of
                // actionPerformed as a user click would.
                connectButton.doClick();
                
        }
        
        /**
         * Refresh the resources for the current project
         */
        public final void refreshResources(){
                
                //Refresh the tab
                uploadTab.refreshTab();
                
                //Get resources from ContextShare
                refreshRealityDataList(false, true);
                
                //Update the selection state and upload
                updateSelectionState(false);
                
        }
        
        /**
         * Get the ContextShare resources for the current project
         */
        public final void refreshListRealityDataResources(){
                
                //Get resources from ContextShare
                refreshRealityDataList(false, false);
                
        }
        
        /**
         * Create the New resource job file
         * @return File (job configuration) or null
         */
        private File createNewResourceFile(){
                
                Message.print("ContextShareUploadPanel", "REGISTER RESOURCE");
                
                // Old feedback is cleared so only the outcome of this attempt stays visible.
                feedbackArea.setText("");
                
                // Checks run in order and stop at the first failure with its feedback text: login
                // and project, project ID, non-blank name, allowed characters, then a selection
                // for the chosen origin.
                if(isReadyForProject()){
                        
                        // projectId is checked again because itemHolderStateChanged clears it and
                        // returns early on a null holder without rebuilding the login state, so
                        // hasProject can still be true here.
                        if(projectId==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_PROJECT);
                                
                                return null;
                                
                        }
                        
                        String name = resourceNameField.getText();
                        if(name==null || name.trim().length()==0){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_EMPTY);
                                
                                return null;
                                
                        }
                        
                        //Check name
                        String exception = NameControls.wrongCharacters(name, true);
                        // A non-null result from NameControls describes the offending characters
                        // and is appended to the feedback in parentheses.
                        if(exception!=null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_WRONG_CHARACTERS+" ("+exception+")");
                                
                                return null;
                                
                        }
                        
                        // Stays null when the origin branch fails, which saveJobTask and
                        // startJobFile treat as failure.
                        File jobFile = null;
                        
                        if(catalogRadio.isSelected()){
                                
                                LocalResource localResource = getSelectedLocalResource();
                                if(localResource!=null){
                                        
                                        // Catalog uploads pass resource type 0 and no file filter;
                                        // the resource's classification becomes the description.
                                        String resourceScale = localResource.getDataType();
                                        String ownFile = localResource.getUploadPath();
                                        String description = localResource.getClassification();
                                        FileFilter fileFilter = null;
                                        
                                        jobFile = ContextShareUploadControl.writeNewResourceConfiguration(login, 
                                                projectId, userDataPath, 0, 
                                                resourceScale, ownFile, name, description, fileFilter);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_CATALOG);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No local resource");
                                        
                                }
                                
                        }
                        else if(fileRadio.isSelected()){
                                
                                if(selectedFile!=null){
                                        
                                        String resourceScale = selectedFile.getDataType();
                                        String ownFile = selectedFile.getUploadPath();
                                        String description = selectedFile.getClassification();
                                        // Single files pass resource type 1 and a filter built
                                        // from the main file, with the directory and sub-folder
                                        // flags off.
                                        FileFilter fileFilter = ContextShareUploadControl.getOtherFileFilter(
                                                selectedFile.getUploadFile(), false, false);
                                        
                                        jobFile = ContextShareUploadControl.writeNewResourceConfiguration(login, 
                                                projectId, userDataPath, 1, 
                                                resourceScale, ownFile, name, description, fileFilter);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ANY);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No file resource");
                                        
                                }
                                
                        }
                        else if(directoryRadio.isSelected()){
                                
                                if(selectedFile!=null){
                                        
                                        // Directories pass 2 when sub-folders are included and 3
                                        // when not, and the filter is built for a directory with
                                        // the same sub-folder setting.
                                        int resourceType = -1;
                                        
                                        boolean includeSubfolders = includeSubfoldersBox.isSelected();
                                        if(includeSubfolders){
                                                resourceType = 2;
                                        }
                                        else{
                                                resourceType = 3;
                                        }
                                        
                                        String resourceScale = selectedFile.getDataType();
                                        String ownFile = selectedFile.getUploadPath();
                                        String description = selectedFile.getClassification();
                                        FileFilter fileFilter = ContextShareUploadControl.getOtherFileFilter(
                                                selectedFile.getUploadFile(), true, includeSubfolders);
                                        
                                        jobFile = ContextShareUploadControl.writeNewResourceConfiguration(login, 
                                                projectId, userDataPath, resourceType, 
                                                resourceScale, ownFile, name, description, fileFilter);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ALL);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No file resource");
                                        
                                }
                                
                        }
                        else{
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_WRONG_SELECTION);
                                
                                Message.printError("ContextShareUploadPanel", 
                                        "Wrong resource selection!");
                                
                        }

                        // jobFile may still be null here; the feedback area already says why in
                        // that case.
                        return jobFile;
                        
                }
                else{
                        
                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_LOGIN);
                        
                        Message.printError("ContextShareUploadPanel", 
                                "No login and project selected");
                        
                }
                
                return null;
                
        }
        
        /**
         * Create the Update resource job file
         * @return File (job configuration) or null
         */
        private File createUpdateResourceFile(){
                
                Message.print("ContextShareUploadPanel", "UPDATE RESOURCE");
                
                feedbackArea.setText("");
                
                // Same validation order as createNewResourceFile, with a required reality data
                // selection before the name check.
                if(isReadyForProject()){
                        
                        if(projectId==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_PROJECT);
                                
                                return null;
                                
                        }
                        
                        // Update works on an existing resource, so one must be selected in the
                        // reality data list.
                        RealityDataResource realityData = getSelectedRealityData();
                        if(realityData==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_RA);
                                
                                return null;
                                
                        }
                        
                        String name = resourceNameField.getText();
                        if(name==null || name.trim().length()==0){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_EMPTY);
                                
                                return null;
                                
                        }
                        
                        //Check the name
                        String exception = NameControls.wrongCharacters(name, true);
                        if(exception!=null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_WRONG_CHARACTERS+" ("+exception+")");
                                
                                return null;
                                
                        }

                        // The selected resource's ID says what is updated; unlike new uploads, no
                        // login, scale, description or filter is written.
                        File jobFile = null;

                        //ID from existing resource
                        String id = realityData.getId();
                        
                        if(catalogRadio.isSelected()){
                                
                                LocalResource localResource = getSelectedLocalResource();
                                if(localResource!=null){
                                        
                                        String ownFile = localResource.getUploadPath();
                                        
                                        // Catalog sources use resource type 0, as in
                                        // createNewResourceFile.
                                        jobFile = ContextShareUploadControl.writeUpdateResourceConfiguration(projectId, 
                                                userDataPath, id, 0, ownFile, name);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_CATALOG);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No local resource");
                                        
                                }
                                
                        }
                        else if(fileRadio.isSelected()){
                                
                                if(selectedFile!=null){
                                        
                                        String ownFile = selectedFile.getUploadPath();
                                        
                                        jobFile = ContextShareUploadControl.writeUpdateResourceConfiguration(projectId, 
                                                userDataPath, id, 1, ownFile, name);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ANY);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No file resource");
                                        
                                }
                                
                        }
                        else if(directoryRadio.isSelected()){
                                
                                if(selectedFile!=null){
                                        
                                        // Directory type is 2 with sub-folders and 3 without, as
                                        // for new uploads.
                                        int resourceType = -1;
                                        
                                        boolean includeSubfolders = includeSubfoldersBox.isSelected();
                                        if(includeSubfolders){
                                                resourceType = 2;
                                        }
                                        else{
                                                resourceType = 3;
                                        }
                                        
                                        String ownFile = selectedFile.getUploadPath();
                                        
                                        jobFile = ContextShareUploadControl.writeUpdateResourceConfiguration(projectId, 
                                                userDataPath, id, resourceType, ownFile, name);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ALL);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No file resource");
                                        
                                }
                                
                        }
                        else{
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_WRONG_SELECTION);
                                
                                Message.printError("ContextShareUploadPanel", 
                                        "Wrong resource selection!");
                                
                        }
                        
                        return jobFile;
                        
                }
                else{
                        
                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_LOGIN);
                        
                        Message.printError("ContextShareUploadPanel", 
                                "No login and project selected");
                        
                }
                
                return null;
                
        }
        
        /**
         * Create the Compare resource job file
         * @return File (job configuration) or null
         */
        private File createCompareResourceFile(){
                
                Message.print("ContextShareUploadPanel", "COMPARE RESOURCE");
                
                feedbackArea.setText("");
                
                // Compare checks login, project and reality data selection, but not the resource
                // name.
                if(isReadyForProject()){
                        
                        if(projectId==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_PROJECT);
                                
                                return null;
                                
                        }
                        
                        RealityDataResource realityData = getSelectedRealityData();
                        if(realityData==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_RA);
                                
                                return null;
                                
                        }

                        // The compare path is passed through File, so its string takes the
                        // platform's normalized form; setUploadPanel only reports readiness when
                        // it is non-blank and ends in .txt.
                        String catalog = compareFileField.getText();
                        String txtFile = new File(catalog).getPath();
                        
                        //ID from existing resource
                        String id = realityData.getId();
                        
                        File jobFile = null;
                        
                        if(catalogRadio.isSelected()){
                                
                                LocalResource localResource = getSelectedLocalResource();
                                if(localResource!=null){
                                        
                                        String ownFile = localResource.getUploadPath();
                                        
                                        // Compare passes the same source path and resource type
                                        // numbers as update, with the text file in place of a
                                        // name.
                                        jobFile = ContextShareUploadControl.writeCompareResourceConfiguration(projectId, 
                                                userDataPath, id, 0, ownFile, txtFile);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_CATALOG);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No local resource");
                                        
                                }
                                
                        }
                        else if(fileRadio.isSelected()){
                                
                                if(selectedFile!=null){
                                        
                                        String ownFile = selectedFile.getUploadPath();
                                        
                                        jobFile = ContextShareUploadControl.writeCompareResourceConfiguration(projectId, 
                                                userDataPath, id, 1, ownFile, txtFile);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ANY);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No file resource");
                                        
                                }
                                
                        }
                        else if(directoryRadio.isSelected()){
                                
                                if(selectedFile!=null){
                                        
                                        int resourceType = -1;
                                        
                                        boolean includeSubfolders = includeSubfoldersBox.isSelected();
                                        if(includeSubfolders){
                                                resourceType = 2;
                                        }
                                        else{
                                                resourceType = 3;
                                        }
                                        
                                        String ownFile = selectedFile.getUploadPath();
                                        
                                        jobFile = ContextShareUploadControl.writeCompareResourceConfiguration(projectId, 
                                                userDataPath, id, resourceType, ownFile, txtFile);
                                        
                                        if(jobFile==null){
                                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                                        }
                                        
                                }
                                else{
                                        
                                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ALL);
                                        
                                        Message.printError("ContextShareUploadPanel", 
                                                "No file resource");
                                        
                                }
                                
                        }
                        else{
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_WRONG_SELECTION);
                                
                                Message.printError("ContextShareUploadPanel", 
                                        "Wrong resource selection!");
                                
                        }
                        
                        return jobFile;
                        
                }
                else{
                        
                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_LOGIN);
                        
                        Message.printError("ContextShareUploadPanel", 
                                "No login and project selected");
                        
                }
                
                return null;
                
        }
        
        /**
         * Create the Verify resource job file
         * @return File (job configuration) or null
         */
        private File createVerifyResourceFile(){
                
                Message.print("ContextShareUploadPanel", "VERIFY RESOURCE");
                
                feedbackArea.setText("");
                
                if(isReadyForProject()){
                        
                        if(projectId==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_PROJECT);
                                
                                return null;
                                
                        }
                        
                        RealityDataResource realityData = getSelectedRealityData();
                        if(realityData==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_RA);
                                
                                return null;
                                
                        }

                        //ID from existing resource
                        String id = realityData.getId();
                        
                        //Verify txt file
                        String catalog = verifyFileField.getText();
                        // Verify needs no local source: only project, resource ID and the text
                        // file path go into the job.
                        String txtFile = new File(catalog).getPath();
                        
                        File jobFile = ContextShareUploadControl.writeVerifyResourceConfiguration(projectId, userDataPath, id, txtFile);
                        if(jobFile==null){
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                        }
                        
                        return jobFile;
                        
                }
                else{
                        
                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_LOGIN);
                        
                        Message.printError("ContextShareUploadPanel", 
                                "No login and project selected");
                        
                }
                
                return null;
                
        }
        
        /**
         * Create the Download resource job file
         * @return File (job configuration) or null
         */
        private File createDownloadResourceFile(){
                
                Message.print("ContextShareUploadPanel", "DOWNLOAD RESOURCE");
                
                feedbackArea.setText("");
                
                if(isReadyForProject()){
                        
                        if(projectId==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_PROJECT);
                                
                                return null;
                                
                        }
                        
                        RealityDataResource realityData = getSelectedRealityData();
                        if(realityData==null){
                                
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_RA);
                                
                                return null;
                                
                        }

                        //ID from existing resource
                        String id = realityData.getId();
                        // The resource name goes into the job with the target directory;
                        // setUploadPanel looked for an existing folder with this name when
                        // overwrite was off.
                        String name = realityData.getName();

                        //Target directory
                        String targetDir = new File(downloadPathField.getText()).getPath();
                        
                        File jobFile = ContextShareUploadControl.writeDownloadResourceConfiguration(
                                projectId, userDataPath, id, name, targetDir);
                        if(jobFile==null){
                                feedbackArea.setText(ContextShareUploadControl.FEEDBACK_ERROR);
                        }
                        
                        return jobFile;
                        
                }
                else{
                        
                        feedbackArea.setText(ContextShareUploadControl.FEEDBACK_LOGIN);
                        
                        Message.printError("ContextShareUploadPanel", 
                                "No login and project selected");
                        
                }
                
                return null;
                
        }
        
        /**
         * Refresh the upload resources
         */
        public final void refreshUploadResources(){

                // The refresh listener is registered in the constructor, before init creates
                // processJob, so calls during that window return here.
                if(processJob==null || verifyFiles==null){
                        //Initializing
                        return;
                }
                
                // While busy the lists are left alone so a running job or verification keeps its
                // selection; otherwise both lists reload once the sidebar content exists.
                if(isBusy()){
                        
                        Message.print("ContextShareUploadPanel", 
                                "Busy with processing a job or verify resource files!");
                        
                        return;
                        
                }
                
                //Add new resources from other Modules
                if(sidebarContent!=null){
                        
                        //Reload reality data
                        refreshRealityDataList(false, true);
                        
                        //Add the new saved resources
                        refreshLocalResourceList(false, true);
                        
                }
        
        }
        
        /**
         * Update the selection state and upload
         * @param setResourceName true when the resource name should change
         */
        private void updateSelectionState(boolean setResourceName){
                
                //Reset selection state
                realityDataEnabled = false;
                // Every enable and valid flag is reset, then set by the first matching case:
                // download, verify, catalog origin, or file and directory origin; with no origin
                // selected they all stay false.
                localResourcesEnabled = false;
                fileSelectionEnabled = false;
                
                selectionValid = false;
                
                // After the cases below the order matters: details use the current selection,
                // setUploadPanel(true) computes uploadReady, and enabledComponents reads it last.
                String action = getSelectedAction();
                // Download and verify only use the reality data list; the selection is valid once
                // a resource is selected.
                if(ContextShareUploadControl.isDownloadAction(action)){
                        
                        realityDataEnabled = true;
                        
                        RealityDataResource realityData = getSelectedRealityData();
                        selectionValid = realityData!=null;
                        
                }
                else if(ContextShareUploadControl.isVerifyAction(action)){
                        
                        realityDataEnabled = true;
                        
                        //Reality data resource selected
                        RealityDataResource realityData = getSelectedRealityData();
                        selectionValid = realityData!=null;
                        
                }
                else if(catalogRadio.isSelected()){
                        
                        // Catalog sources enable the reality data list only for update and compare
                        // and are valid with a selected local resource.
                        realityDataEnabled = ContextShareUploadControl.isUpdateAction(action) 
                                || ContextShareUploadControl.isCompareAction(action);
                        
                        localResourcesEnabled = true;

                        selectionValid = getSelectedLocalResource()!=null;
                        
                }
                else if(fileRadio.isSelected() || directoryRadio.isSelected()){
                        
                        // File and directory sources are valid once Browse has produced
                        // selectedFile.
                        realityDataEnabled = ContextShareUploadControl.isUpdateAction(action) 
                                || ContextShareUploadControl.isCompareAction(action);
                        
                        fileSelectionEnabled = true;
                        
                        selectionValid = selectedFile!=null;
                        
                        //Show the DataType selection for file or directory
                        dataTypePanel.removeAll();
                        
                        // The data-type area is rebuilt to hold the file combo, or the directory
                        // combo with the sub-folders box.
                        if(fileRadio.isSelected()){
                                
                                dataTypePanel.add(fileDataTypeComboBox, VerticalLayout.place(0, true));
                                
                        }
                        else if(directoryRadio.isSelected()){
                                
                                dataTypePanel.add(directoryDataTypeComboBox, VerticalLayout.place(0, true));
                                dataTypePanel.add(includeSubfoldersBox, VerticalLayout.place(2, true));
                                
                        }

                        dataTypePanel.revalidate();
                        dataTypePanel.repaint();
                        
                }
                
                //Set visible panels
                updateVisiblePanels();
                
                //Set details panel
                setDetailsPanel(setResourceName);
                
                //Set upload
                setUploadPanel(true);
                
                //Enabled/disabled components
                enabledComponents();
                
        }

        /**
         * The listener interface for receiving action events.
         * @param ae ActionEvent
         */
        @Override
        public final void actionPerformed(ActionEvent ae) {

                // Connect tests for the connect client and fetches the admin user; connectState
                // becomes true with a user and false otherwise, including when no client is
                // available.
                if(connectButton==ae.getSource()){
                        
                        CursorManager.setBusyCursor();
                        
                        //Test connection with ConnectClient
                        if(ContextShareLogin.hasConnectClient()){
                                
                                user = ContextShareLogin.getAdminUser();
                                if(user!=null){
                                        connectState = true;
                                }
                                else{
                                        connectState = false;
                                }
                                
                        }
                        else{
                                connectState = false;
                        }

                        // Any previous project is dropped and the project list reloaded before
                        // updateLoginPanel, which therefore builds no login until a project is
                        // chosen again.
                        projectId = null;
                        loadProjects();
                        
                        //Reset login and update
                        updateLoginPanel();
                        
                        enabledComponents();
                        
                        //Tab label
                        uploadTab.setDisplayTabLabel(connectState!=null, null);

                        //Show the tab
                        showTabPanel();
                        
                        // The busy cursor spans the whole connect sequence, including showing the
                        // tab.
                        CursorManager.clearBusyCursor();
                        
                }
                else if(refreshButton==ae.getSource()){
                        
                        //Refresh environment
                        ContextShareUploadControl.setEnvironment();
                        // Refresh re-reads the environment, so isLive and the label follow any
                        // change there.
                        String env = ContextShareUploadControl.getEnvironment();
                        isLive = env.equalsIgnoreCase("live");
                        
                        environmentLabel.setText(env.toUpperCase());
                        
                        //Reset project
                        projectId = null;
                        // Clearing projectId and the combo before updateLoginPanel leaves
                        // hasProject false and login null.
                        projectComboBox.clearHolders();
                        
                        //Reset selected file/directory
                        selectedFile = null;
                        
                        updateLoginPanel();
                        
                        //Reset action and origin
                        selectAction("new");
                        // selectAction just above changed the action silently, and clearing the
                        // origin hides the origin panels; updateSelectionState below then resets
                        // every flag in one pass.
                        originGroup.clearSelection();
                        
                        //Remove resources in tab
                        uploadTab.refreshTab();
                        
                        //Reset reality data and local resource list
                        updateSelectionState(true);
                        
                        //Update Upload title
                        updateUploadTitle();
                        
                        // Projects are reloaded and the login panel rebuilt again, still without a
                        // project, so the user must pick one to continue.
                        CursorManager.setBusyCursor();
                        
                        //Reload login and projects
                        loadProjects();
                        updateLoginPanel();
                        
                        enabledComponents();
                        
                        //Tab label
                        uploadTab.setDisplayTabLabel(connectState!=null, null);
                        
                        CursorManager.clearBusyCursor();
                        
                }
                else if(catalogRadio==ae.getSource()){
                        
                        //Reset selected file/directory
                        selectedFile = null;
                        
                        //Reset reality data and local resource list
                        refreshLocalResourceList(true, true);

                        // The local list was rebuilt for the catalog origin first so
                        // updateSelectionState sees it; reality data is not reloaded here.
                        updateSelectionState(true);
                        
                }
                else if(fileRadio==ae.getSource()){
                        
                        //Reset selected file/directory
                        selectedFile = null;
                        
                        //Select DataType
                        RealityDataResource realityData = getSelectedRealityData();
                        // The file data type is preset from the selected reality data; when that
                        // changes the combo, itemStateChanged has already run updateSelectionState
                        // once before the call below.
                        selectFileDataType(realityData);
                        
                        //Refresh selection and load new feedback
                        updateSelectionState(true);
                        
                }
                else if(directoryRadio==ae.getSource()){
                        
                        //Reset selected file/directory
                        selectedFile = null;
                        
                        //Select DataType
                        RealityDataResource realityData = getSelectedRealityData();
                        // Same preset for the directory combo, with the same extra pass through
                        // itemStateChanged on a change.
                        selectDirectoryDataType(realityData);
                        
                        //Refresh selection and load new feedback
                        updateSelectionState(true);
                        
                }
                else if(browseButton==ae.getSource()){
                        
                        //Custom data type
                        String dataType = getSelectedDataType();
                        // Browse needs a real data type, and the chooser is filtered to that
                        // type's extensions and description.
                        if(dataType!=null){
                                
                                String ownFile = FileSelection.selectReadFile(Settings.getLanguage(
                                        "contextshare_upload.fileselection.single.title", "Select Single File"), 
                                        null, null, GeoDataFormats.getExtensionsWithDataType(dataType), 
                                        GeoDataFormats.getDescriptionWithDataType(dataType));
                                
                                // Cancelling the chooser returns null and leaves the previous
                                // selection untouched.
                                if(ownFile!=null){
                                        
                                        // The FileResource records whether the directory origin is
                                        // active and whether sub-folders are included, together
                                        // with the data type and the chosen main file.
                                        selectedFile = new FileResource(directoryRadio.isSelected(), 
                                                includeSubfoldersBox.isSelected(), dataType, ownFile);
                                        
                                        // Selection state is refreshed first; file verification
                                        // for the current action then starts on the new
                                        // FileResource.
                                        updateSelectionState(true);
                                        
                                        //Verify resource files
                                        verifyFiles.startVerify(getSelectedAction(), selectedFile);
                                        
                                }
                                
                        }
                        
                }
                else if(openLocationButton==ae.getSource()){
                        
                        try{
                                
                                // The file comes from the catalog resource or from selectedFile,
                                // depending on origin; with nothing selected the click does
                                // nothing.
                                File file = null;
                                if(catalogRadio.isSelected()){
                                        
                                        LocalResource localResource = getSelectedLocalResource();
                                        if(localResource!=null){
                                                file = localResource.getUploadFile();
                                        }
                                        
                                }
                                else if(fileRadio.isSelected() || directoryRadio.isSelected()){
                                        
                                        if(selectedFile!=null){
                                                file = selectedFile.getUploadFile();
                                        }
                                        
                                }
                                
                                if(file!=null){
                                        
                                        CursorManager.setBusyCursor();
                                        
                                        Desktop desktop = Desktop.getDesktop();
                                        // Desktop.open shows the folder containing the upload
                                        // file, not the file itself.
                                        desktop.open(file.getParentFile());
                                                
                                        CursorManager.clearBusyCursor();
                                        
                                }
                                
                        }
                        catch(Exception e){
                                
                                // Any failure clears the busy cursor, logs the error and shows a
                                // warning dialog saying the file or directory does not exist.
                                CursorManager.clearBusyCursor();
                                
                                Message.printError("ContextShareUploadPanel", 
                                        e, "Error while open location");
                                
                                String title = Settings.getLanguage("contextshare_upload.open_location.dialog.title", 
                                        "Open location");
                                
                                MessageDialog.showWarningDialog(null, Settings.getLanguage(
                                        "contextshare_upload.open_location.dialog.message", 
                                        "The file or directory doesn't exist!"), 
                                        title);
                                
                        }
                        
                }
                else if(openPortalButton==ae.getSource()){
                        
                        try{

                                // The console URL is built from projectId; a null URL is logged
                                // and nothing opens.
                                String url = ContextShareUploadControl.getConsoleResourcesUrl(projectId);
                                Message.print("ContextShareUploadPanel", 
                                        "Open console with resources : "+url);
                                
                                if(url!=null){
                                        
                                        Desktop desktop = Desktop.getDesktop();
                                        // Desktop.browse opens the URL in the system browser; a
                                        // malformed URL or browse failure is only logged.
                                        desktop.browse(new URI(url));
                                        
                                }
                                
                        }
                        catch(Exception e){
                                
                                Message.printError("ContextShareUploadPanel", 
                                        e, "Error while open console");
                                
                        }
                        
                }
                else if(includeSubfoldersBox==ae.getSource()){

                        //Custom data type
                        String dataType = getSelectedDataType();
                        // Toggling sub-folders rebuilds selectedFile from the same path with the
                        // new flag, then refreshes the selection and verifies again.
                        if(dataType!=null){
                                
                                if(selectedFile!=null){
                                        
                                        String ownFile = selectedFile.getUploadPath();
                                        selectedFile = new FileResource(directoryRadio.isSelected(), 
                                                includeSubfoldersBox.isSelected(), dataType, ownFile);
                                        
                                        updateSelectionState(true);
                                        
                                        //Verify resource files
                                        verifyFiles.startVerify(getSelectedAction(), selectedFile);
                                        
                                }
                                
                        }
                        
                }
                else if(overwriteExistingBox==ae.getSource()){
                        
                        // Overwrite only affects download readiness, so readiness is recomputed
                        // without clearing feedback or showing the selection again.
                        setUploadPanel(false);
                        
                        enabledComponents();
                        
                }
                
        }

        /**
         * The listener interface for receiving input events on the selection of an item in the list.
         * @param le ListSelectionEvent
         */
        @Override
        public final void valueChanged(ListSelectionEvent le) {
                
                // Events fired while the selection is still adjusting are ignored; only the
                // settled selection is handled.
                if (le.getValueIsAdjusting()) {
                        return;
                }
                
                if(realityDataList==le.getSource()){
                                
                        String action = getSelectedAction();
                        // Download and verify take the full update path because their validity
                        // depends on the reality data selection.
                        if(ContextShareUploadControl.isDownloadAction(action)){
                                
                                updateSelectionState(true);
                                
                        }
                        else if(ContextShareUploadControl.isVerifyAction(action)){
                                
                                updateSelectionState(true);
                                
                        }
                        else{
                                
                                // Update and compare align the data-type combo with the chosen
                                // resource for file and directory origins; a changed type fires
                                // itemStateChanged, which clears selectedFile.
                                if(ContextShareUploadControl.isUpdateAction(action) || 
                                        ContextShareUploadControl.isCompareAction(action)) { 
                                        
                                        if(fileRadio.isSelected()){
                                                
                                                selectFileDataType(getSelectedRealityData());
                                                
                                        }
                                        else if(directoryRadio.isSelected()){
                                                
                                                selectDirectoryDataType(getSelectedRealityData());
                                                
                                        }
                                        
                                }
                                
                                //Refresh the upload panel
                                setUploadPanel(true); 
                                
                                //Refresh the enabled components
                                enabledComponents();
                                
                        }
                        
                }
                
                // This is a separate test, not an else branch, so both lists are checked for each
                // event, though an event has only one source.
                if(localResourceList==le.getSource()){
                        
                        //Refresh the selection state
                        updateSelectionState(true);
                        
                        //Verify resource files
                        LocalResource localResource = getSelectedLocalResource();
                        // Verification starts for each settled, non-null local selection, using
                        // the action at that moment.
                        if(localResource!=null){
                                
                                String action = getSelectedAction();
                                
                                verifyFiles.startVerify(action, localResource);
                                
                        }

                }
                
        }
        
        /**
         * Get the label
         * @param processTask ProcessTask
         * @return String or null
         */
        public final String getLabel(ProcessTask processTask) {
                
                // Exceptions, including a null task type or import task, are logged and give null.
                try{
                        
                        String taskType = processTask.getTaskType();
                        
                        // Tasks of any other type get null.
                        if(!taskType.equals("ContextShareJob")){
                                return null;
                        }
                        
                        //Test if file also exists
                        ImportTask importTask = processTask.getImportTask();
                        File jobFile = importTask.getLocationFile();
                        
                        // A missing job file gives TaskSeriesManager.MESSAGE_5, an existing one
                        // MESSAGE_6.
                        if(!FileSystem.exists(jobFile.getAbsolutePath())){
                                
                                return TaskSeriesManager.MESSAGE_5;
                                
                        }
                        
                        return TaskSeriesManager.MESSAGE_6;
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while get label 'ContextShareJob'");
                        
                }
                
                return null;
                
        }
        
        /**
         * Process a task
         * @param processTask ProcessTask
         */
        public final void processTask(ProcessTask processTask) {
                
                String taskType = processTask.getTaskType();
                
                // Only ContextShareJob tasks, the type saveJobTask stores, are run here.
                if(!taskType.equals("ContextShareJob")){
                        return;
                }

                Message.print("ContextShareUploadPanel", "Process Task : "+taskType);
                
                try{
                        
                        ImportTask importTask = processTask.getImportTask();
                        File jobFile = importTask.getLocationFile();
                        
                        // A job file deleted since saving marks the task failed before anything
                        // runs.
                        if(!FileSystem.exists(jobFile.getAbsolutePath())){
                                
                                Message.print("ContextShareUploadPanel", 
                                        "ContextShare Job failed, no job file found");
                                
                                //Failed
                                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                                
                                return;
                                
                        }
                        
                        String action = importTask.getAction();
                        // The action stored with the task is required, though here it is only
                        // logged; ProcessJob.doJob works from the job file path.
                        if(action==null){
                                
                                Message.print("ContextShareUploadPanel", 
                                        "ContextShare Job failed, no job action found");
                                
                                //Failed
                                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                                
                                return;
                                
                        }
                        
                        Message.print("ContextShareUploadPanel", 
                                "The job action is : "+action);
                        
                        // The task's own progress monitor goes to the static ProcessJob.doJob, so
                        // this run does not use the sidebar's processJob or upload bar.
                        ProgressMonitor jobMonitor = processTask.getProgressMonitor();
                        
                        //Do the job
                        boolean success = ProcessJob.doJob(jobFile.getPath(), jobMonitor);
                                
                        // Cancellation is checked before the result, so a cancelled job counts as
                        // cancelled even if doJob returned true.
                        if(jobMonitor.shouldCancel()){
                                
                                Message.print("ContextShareUploadPanel", 
                                        "Cancelled the ContextShare Job");
                                
                                processTask.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                                
                                return;
                                
                        }
                        
                        if(success){
                                
                                Message.print("ContextShareUploadPanel", 
                                        "Successfully ContextShare Job");
                                
                                processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
                                
                        }
                        else{
                                
                                Message.print("ContextShareUploadPanel", 
                                        "ContextShare Job failed");
                                
                                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                                
                        }
                        
                }
                catch(Exception e){
                        
                        // An exception marks the task with PROGRESS_ERROR, distinct from
                        // PROGRESS_FAILED for an unsuccessful job.
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while process task 'ContextShareJob'");
                        
                        //Error
                        processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
                        
                }
                
        }
        
        /**
         * Remove a task
         * @param processTask ProcessTask
         */
        public final void removeTask(ProcessTask processTask) {
                
                String taskType = processTask.getTaskType();
                
                if(!taskType.equals("ContextShareJob")){
                        return;
                }

                Message.print("ContextShareUploadPanel", "Process Task : "+taskType);
                
                try{
                        
                        ImportTask importTask = processTask.getImportTask();
                        File jobFile = importTask.getLocationFile();
                        
                        // Removing a ContextShareJob task deletes its job file if it still exists;
                        // other task types return early.
                        if(FileSystem.exists(jobFile.getAbsolutePath())){
                                
                                ContextShareUploadControl.deleteJobFile(jobFile);
                                
                        }
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while remove task 'ContextShareJob'");
                        
                }
                
        }

        /**
         * Save Job Task
         * @param jobFile File
         * @return true in case of success
         */
        private boolean saveJobTask(File jobFile){
                
                // A null job file means a builder already rejected the input, so nothing is saved.
                if(jobFile==null){
                        
                        Message.printError("ContextShareUploadPanel", "Save task : no job file");
                        
                        return false;
                        
                }
                
                // The resource name is read back from the job file path and stored with the
                // current action as the task arguments.
                String resourceName = UploadTool.getResourceName(jobFile.getPath(), "ContextShare");
                String action = getSelectedAction();
                
                //Add task to the task manager
                String[] args = new String[]{
                        
                        resourceName, action
                        
                };
                
                // The task type ContextShareJob is what getLabel, processTask and removeTask
                // filter on, and the job file path becomes the task's location file.
                getDesktop().getTaskManager().saveTask("contextshare_upload", 
                        "ContextShareJob", jobFile.getPath(), args, new Date());
                
                //Update all resources
                refreshResources();
                
                return true;
                
        }

        /**
         * Finished ProgressMonitor
         */
        protected final void finishedMonitor(){
                
                // The monitor callbacks share one shape: update the upload bar, release the task
                // manager's process for this panel, write action-specific feedback, then recompute
                // enabled states.
                ManageProjectUtils.finishedAnalyzing(uploadProgressBar);
                
                getDesktop().getTaskManager().cancelProcess(this);
                
                // The action is read at callback time; enabledComponents disables the action combo
                // while isBusy reports processing, so it normally still matches the job's action.
                String action = getSelectedAction();
                if(ContextShareUploadControl.isNewAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_CREATE_DONE);
                        
                }
                else if(ContextShareUploadControl.isUpdateAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_UPDATE_DONE);
                        
                }
                else if(ContextShareUploadControl.isCompareAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_COMPARE_DONE);
                        
                }
                else if(ContextShareUploadControl.isVerifyAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_VERIFY_DONE);
                        
                }
                else if(ContextShareUploadControl.isDownloadAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_DOWNLOAD_DONE);
                        
                }
                
                // Enablement is recomputed from isBusy and the current flags after the feedback is
                // written.
                enabledComponents();
                
        }
        
        /**
         * Cancelled ProgressMonitor
         */
        protected final void cancelledMonitor(){
                
                ManageProjectUtils.cancelledAnalyzing(uploadProgressBar);
                
                getDesktop().getTaskManager().cancelProcess(this);
                
                // Cancelling clears the feedback instead of writing an action-specific message.
                feedbackArea.setText("");
                
                enabledComponents();
                
        }
        
        /**
         * Failed ProgressMonitor
         */
        protected final void failedMonitor(){
                
                ManageProjectUtils.failedAnalyzing(uploadProgressBar);
                
                getDesktop().getTaskManager().cancelProcess(this);
                
                String action = getSelectedAction();
                if(ContextShareUploadControl.isNewAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_CREATE_FAILED);
                        
                }
                else if(ContextShareUploadControl.isUpdateAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_UPDATE_FAILED);
                        
                }
                else if(ContextShareUploadControl.isCompareAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_COMPARE_FAILED);
                        
                }
                else if(ContextShareUploadControl.isVerifyAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_VERIFY_FAILED);
                        
                }
                else if(ContextShareUploadControl.isDownloadAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_DOWNLOAD_FAILED);
                        
                }
                
                enabledComponents();
                
        }
        
        /**
         * Start ProgressMonitor
         */
        protected final void startMonitor(){
                
                // The bar is cleared before a new job reports progress on it.
                ManageProjectUtils.clearProgressMonitor(uploadProgressBar);
                
                String action = getSelectedAction();
                if(ContextShareUploadControl.isNewAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_CREATE_BUSY);
                        
                }
                else if(ContextShareUploadControl.isUpdateAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_UPDATE_BUSY);
                        
                }
                else if(ContextShareUploadControl.isCompareAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_COMPARE_BUSY);
                        
                }
                else if(ContextShareUploadControl.isVerifyAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_VERIFY_BUSY);
                        
                }
                else if(ContextShareUploadControl.isDownloadAction(action)){
                        
                        feedbackArea.setText(ContextShareUploadControl.JOB_FEEDBACK_DOWNLOAD_BUSY);
                        
                }
                
                enabledComponents();
                
        }
        
        /**
         * Delegate to site.
         * @return true if the task was delegated, false otherwise
         */
        @Override
        public final boolean delegateTo() {
                
                File jobFile;
                
                try{

                        // Only a fully licensed product may delegate; otherwise a warning is
                        // logged and false returned.
                        if(Resources.checkFullLicensedProduct(true)==false){
                                
                                Message.printWarning("ContextShareUploadPanel", 
                                        "There is a demo/trial/academic licensed product.");
                                
                                return false;
                                
                        }
                        
                        Message.print("ContextShareUploadPanel", "Save ContextShare Job");

                        String action = getSelectedAction();
                        // Each action builds its job file and saves it as a task; a null file from
                        // a builder makes saveJobTask return false.
                        if(ContextShareUploadControl.isNewAction(action)){
                                
                                // For new uploads the resource is added to the tab after the job
                                // file is written and before the task is saved.
                                jobFile = createNewResourceFile();
                                
                                //Add Reality Data to the tab
                                addResourceToTab(jobFile);
                                
                                return saveJobTask(jobFile);
                                
                        }
                        else if(ContextShareUploadControl.isUpdateAction(action)){
                                
                                return saveJobTask(createUpdateResourceFile());
                                
                        }
                        else if(ContextShareUploadControl.isCompareAction(action)){
                                
                                return saveJobTask(createCompareResourceFile());
                                
                        }
                        else if(ContextShareUploadControl.isVerifyAction(action)){
                                
                                return saveJobTask(createVerifyResourceFile());
                                
                        }
                        else if(ContextShareUploadControl.isDownloadAction(action)){
                                
                                return saveJobTask(createDownloadResourceFile());
                                
                        }
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while delegate to.");
                        
                }
                
                // Reached for an action key none of the predicates accepts, or after an exception.
                return false;
                
        }
        
        /**
         * Start job
         * @param jobFile File
         * @return true in case of success
         */
        private boolean startJobFile(File jobFile){
                
                try{
                        
                        if(jobFile==null){
                                
                                Message.printError("ContextShareUploadPanel", "Start job : no job file");
                                
                                return false;
                                
                        }
                        
                        // ProcessJob runs the file with the upload bar's monitor it received in
                        // init; its processing state is what isBusy reports.
                        processJob.startJob(jobFile.getPath());
                        
                        return true;
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while start job");
                        
                }
                
                return false;
                
        }
        
        /**
         * Start the job now
         * @return true in case of success
         */
        @Override
        public final boolean startNow() {
                
                try {

                        // Same license gate as delegateTo.
                        if(Resources.checkFullLicensedProduct(true)==false){
                                
                                Message.printWarning("ContextShareUploadPanel", 
                                        "There is a demo/trial/academic licensed product.");

                                return false;
                                
                        }
                        
                        Message.print("ContextShareUploadPanel", 
                                "- Start ContextShare Job -");
                        
                        String action = getSelectedAction();
                        // Mirrors delegateTo, but the job file goes straight to ProcessJob instead
                        // of the task list.
                        if(ContextShareUploadControl.isNewAction(action)){
                                
                                File jobFile = createNewResourceFile();
                                
                                //Add Reality Data to the tab
                                addResourceToTab(jobFile);
                                
                                return startJobFile(jobFile);
                                
                        }
                        else if(ContextShareUploadControl.isUpdateAction(action)){
                                
                                return startJobFile(createUpdateResourceFile());
                                
                        }
                        else if(ContextShareUploadControl.isCompareAction(action)){
                                
                                return startJobFile(createCompareResourceFile());
                                
                        }
                        else if(ContextShareUploadControl.isVerifyAction(action)){
                                
                                return startJobFile(createVerifyResourceFile());
                                
                        }
                        else if(ContextShareUploadControl.isDownloadAction(action)){
                                
                                return startJobFile(createDownloadResourceFile());
                                
                        }
                        
                }
                catch (Exception e) {
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while start now job.");
                        
                }
                
                return false;
                
        }
        
        /**
         * Cancel job
         * @return true in case of success
         */
        private boolean cancelJob(){
                
                // Only the cancel flag on the upload monitor is raised; the running job must
                // notice it, so true means the request was made, not that the job stopped.
                try{
                        
                        //Set the progress bar cancel flag
                        uploadProgressBar.getMonitor().requestCancel();
                        
                        return true;
                        
                }
                catch(Exception e){
                        
                        Message.printError("ContextShareUploadPanel", 
                                e, "Error while cancelling ContextShare job");
                        
                }
                
                return false;
                
        }
        
        /**
         * Cancel the job now
         * @return true in case of success
         */
        @Override
        public final boolean cancelNow() {
                
                Message.print("ContextShareUploadPanel", "Cancel ContextShare Job");
                
                return cancelJob();
                
        }
        
        /**
         * Stop the job now
         * @return true in case of success
         */
        @Override
        public final boolean stopNow() {
                
                // Stopping is not offered; every request returns false.
                return false;
                
        }
        
        /**
         * The job can be delegate to or/and start now
         * @return true
         */
        @Override
        public final boolean canDelegateToOrStartNow() {
                
                // Both delegating and starting immediately are allowed for every action.
                return true;
                
        }
        
        /**
         * Show the tab panel
         */
        private void showTabPanel(){
         
                // Shows the tab plugin panel built in init; changedVisiblePanel adds it to the tab
                // area when the sidebar panel becomes visible.
                getWorkspace().getTabArea().showPanel(tabPluginPanel);
                
        }

        /**
         * Ties the tab's presence to the sidebar: calls with changed set are ignored; otherwise
         * the tab is added and shown when the reported panel is this sidebar panel, and removed
         * for any other panel.
         */
        @Override
        public final void changedVisiblePanel(SideBarArea sideBar, PluginPanel plugin, boolean changed) {
                
                if(changed){
                        return;
                }
                
                if(plugin == sidebarPluginPanel){
                        
                        //Add and show tab panel now
                        getWorkspace().getTabArea().addPanel(tabPluginPanel);
                        getWorkspace().getTabArea().showPanel(tabPluginPanel);
                        
                }
                else{
                        
                        getWorkspace().getTabArea().removePanel(tabPluginPanel);
                        
                }
                
        }

        /**
         * The listener interface for receiving item events.
         * @param ie ItemEvent
         */
        @Override
        public final void itemStateChanged(ItemEvent ie) {
                
                // Combo boxes fire DESELECTED for the old item and SELECTED for the new one, so
                // only SELECTED is handled to avoid doing the work twice.
                if(ie.getStateChange()==ItemEvent.DESELECTED){
                        //Ignore
                        return;
                }
                
                if(ie.getSource()==actionComboBox){
                        
                        // Set only while selectAction changes the action programmatically.
                        if(ignoreActionChange){
                                //Ignore
                                return;
                        }
                        
                        //Reset the reality data and local resources
                        refreshRealityDataList(true, true);
                        // Both lists are reloaded with selection and search cleared, since which
                        // resources are listed depends on the action.
                        refreshLocalResourceList(true, true);
                        
                        updateSelectionState(true);
                        
                        updateUploadTitle();
                        
                }
                else if(ie.getSource()==fileDataTypeComboBox){
                        
                        // A file chosen under another data type no longer fits, so it is dropped
                        // and readiness recomputed.
                        selectedFile = null;
                        
                        updateSelectionState(true);
                        
                }
                else if(ie.getSource()==directoryDataTypeComboBox){
                        
                        selectedFile = null;
                        
                        updateSelectionState(true);
                        
                }
                
        }

        /**
         * Project changed
         * @param itemHolder ItemHolder (Object = project ID)
         */
        @Override
        public final void itemHolderStateChanged(ItemHolder itemHolder) {
                
                Message.print("ContextShareUploadPanel", "Select project = "+itemHolder);
                
                // projectId is cleared first; a null holder ends here with no login rebuild, so
                // hasProject and login keep their previous values.
                projectId = null;
                
                if(itemHolder==null){
                        return;
                }
                
                // The holder's object is the project ID string.
                projectId = (String)itemHolder.getObject();

                //Reset selected file/directory
                selectedFile = null;
                
                //Load new login
                updateLoginPanel();
                
                // updateLoginPanel just created the login for this project; readiness needs both
                // the project flag and a successful login.
                if(isReadyForProject()){
                        
                        //Take action with new project and default origin
                        selectAction("new");
                        // setSelected does not fire an action event, so the catalog branch of
                        // actionPerformed does not run; the lists are refreshed explicitly below.
                        catalogRadio.setSelected(true);
                        
                        //Reset tab with resources for Selected Project
                        uploadTab.refreshTab();

                        //Reset reality data and local resource list
                        refreshRealityDataList(true, true); 
                        refreshLocalResourceList(true, true); 
                        
                        updateSelectionState(true);
                        
                        //Update Upload title
                        updateUploadTitle();
                        
                }
                else{
                        
                        //Reset action and origin
                        selectAction("new");
                        // Without a usable login the origin is cleared, hiding the origin panels,
                        // and updateSelectionState resets every flag.
                        originGroup.clearSelection();
                        
                        //Reset tab with resources for Project
                        uploadTab.refreshTab();
                        
                        //Reset reality data and local resource list
                        updateSelectionState(true);
                        
                        //Update Upload title
                        updateUploadTitle();
                        
                }
                
                //Tab label
                ItemHolder holder = projectComboBox.getHolder(projectId);
                // The tab label uses the project title from the combo, or null when the ID has no
                // holder.
                String projectName = null;
                if(holder!=null){
                        projectName = holder.getTitle();
                }
                uploadTab.setDisplayTabLabel(connectState!=null, projectName);
                
        }

        /**
         * A tool action has changed or has been performed
         * @param action the tool action that has changed
         */
        @Override
        public final void actionPerformed(ToolAction action) {
                
                // Handles the three browse actions; each accepted choice fills its field and
                // tooltip, then recomputes readiness with setUploadPanel(true) and
                // enabledComponents.
                if(action==downloadBrowseAction){
                        
                        String title = Settings.getLanguage("contextshare_upload.select_dir.download.title", 
                                "Select download directory");
                        
                        // The dialog starts at the current target when one is set.
                        String browsePath = null;
                        
                        //First with the current selection
                        String selectedPath = downloadPathField.getText();
                        if(selectedPath!=null && selectedPath.trim().length()>0){
                                
                                browsePath = selectedPath;
                                
                        }
                        
                        //Later with the new selection
                        selectedPath = FileSelection.selectWriteDirectory(title, sidebarContent, browsePath);
                        // Only an existing directory is accepted; a cancelled or non-directory
                        // choice leaves the field unchanged.
                        if(selectedPath!=null && selectedPath.trim().length()>0){
                                
                                File dir = new File(selectedPath);
                                
                                if(dir.isDirectory()){
                                        
                                        downloadPathField.setText(dir.getPath());
                                        downloadPathField.setToolTipText(dir.getPath());
                                        setUploadPanel(true);
                                        
                                        enabledComponents();
                                        
                                }
                                
                        }
                        
                }
                else if(action==compareBrowseAction){
                        
                        String title = Settings.getLanguage("contextshare_upload.select_file.compare.title", 
                                "Select compare file");
                        
                        String browsePath = null;
                        
                        //First with the current selection
                        String selectedPath = compareFileField.getText();
                        if(selectedPath!=null && selectedPath.trim().length()>0){
                                
                                browsePath = selectedPath;
                                
                        }
                        
                        // The chooser is a write-file dialog, so a new file name may be typed,
                        // limited to the txt extension.
                        String description = "Ascii Text format";
                        
                        //Select the compare file or write a new file with extension
                        selectedPath = FileSelection.selectWriteFile(title, sidebarContent, browsePath, 
                                new String[]{"txt"}, new String[]{description});

                        if(selectedPath!=null && selectedPath.trim().length()>0){
                                
                                File init = new File(selectedPath);
                                File img = null;
                                
                                String name = init.getPath();
                                
                                // A missing .txt suffix is appended, for example out/list becomes
                                // out/list.txt; the suffix check is case-sensitive.
                                if(name.endsWith(".txt")){
                                        img = init;
                                }
                                else{
                                        img = new File(init.getPath()+".txt");
                                }

                                compareFileField.setText(img.getPath());
                                compareFileField.setToolTipText(img.getPath());
                                
                                // setUploadPanel(true) also clears feedback and, with a selected
                                // resource, shows the tab and selects its row.
                                setUploadPanel(true);
                                
                                enabledComponents();
                                
                        }
                        
                }
                else if(action==verifyBrowseAction){
                        
                        String title = Settings.getLanguage("contextshare_upload.select_file.verify.title", 
                                "Select verify file");
                        
                        String browsePath = null;
                        
                        //First with the current selection
                        String selectedPath = verifyFileField.getText();
                        if(selectedPath!=null && selectedPath.trim().length()>0){
                                
                                browsePath = selectedPath;
                                
                        }
                        
                        String description = "Ascii Text format";
                        
                        //Select the verify file or write a new file with extension
                        selectedPath = FileSelection.selectWriteFile(title, sidebarContent, browsePath, 
                                new String[]{"txt"}, new String[]{description});
                        
                        if(selectedPath!=null && selectedPath.trim().length()>0){
                                
                                File init = new File(selectedPath);
                                File img = null;
                                
                                String name = init.getPath();
                                
                                // Same suffix rule as the compare file.
                                if(name.endsWith(".txt")){
                                        img = init;
                                }
                                else{
                                        img = new File(init.getPath()+".txt");
                                }

                                verifyFileField.setText(img.getPath());
                                verifyFileField.setToolTipText(img.getPath());
                                
                                setUploadPanel(true);
                                
                                enabledComponents();
                                
                        }
                        
                }
                
        }

        /**
         * Drop a Text
         * @param textField JTextField
         * @return Returns true if the drop operation was successfully performed, false otherwise
         */
        @Override
        public final boolean dropText(JTextField textField) {
                
                // Drops are refused while busy.
                if(isBusy()){
                        //Do not use while processing jobs
                        return false;
                }
                
                if(downloadPathField==textField){
                        
                        // A disabled field refuses the drop, so drops follow the same action and
                        // selection rules as browsing.
                        if(!downloadPathField.isEnabled()){
                                return false;
                        }
                        
                        // The field's current text is the value to validate; blank text is
                        // refused.
                        String dirText = textField.getText();
                        if(dirText==null || dirText.trim().length()==0){
                                return false;
                        }
                        
                        File dir = new File(dirText);

                        // Only an existing directory is accepted for the download target, and its
                        // path is stored in normalized form.
                        if(dir.isDirectory()){
                                
                                downloadPathField.setText(dir.getPath());
                                downloadPathField.setToolTipText(dir.getPath());
                                
                                setUploadPanel(true);
                                        
                                enabledComponents();
                                
                                return true;
                                
                        }
                        
                }
                else if(compareFileField==textField){
                        
                        if(!compareFileField.isEnabled()){
                                return false;
                        }
                        
                        String fileText = textField.getText();
                        if(fileText==null || fileText.trim().length()==0){
                                return false;
                        }
                        
                        File file = new File(fileText);
                        
                        // Unlike browsing, a dropped compare file must already exist as a file and
                        // end in .txt.
                        if(file.isFile()){
                                
                                //Only TXT files
                                if(file.getPath().endsWith(".txt")){
                                        
                                        compareFileField.setText(file.getPath());
                                        compareFileField.setToolTipText(file.getPath());
                                        
                                        setUploadPanel(true);
                                                
                                        enabledComponents();
                                        
                                        return true;
                                        
                                }
                                
                        }
                        
                }
                else if(verifyFileField==textField){
                        
                        if(!verifyFileField.isEnabled()){
                                return false;
                        }
                        
                        String fileText = textField.getText();
                        if(fileText==null || fileText.trim().length()==0){
                                return false;
                        }
                        
                        File file = new File(fileText);

                        // The verify field follows the compare rule: an existing file ending in
                        // .txt.
                        if(file.isFile()){
                                
                                //Only TXT files
                                if(file.getPath().endsWith(".txt")){
                                        
                                        verifyFileField.setText(file.getPath());
                                        verifyFileField.setToolTipText(file.getPath());
                                        
                                        setUploadPanel(true);
                                                
                                        enabledComponents();
                                        
                                        return true;
                                        
                                }
                                
                        }
                        
                }
                
                // Any rejected drop ends here with false.
                return false;
                
        }
        
}
