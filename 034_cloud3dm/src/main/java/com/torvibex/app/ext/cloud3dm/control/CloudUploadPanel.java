package com.torvibex.app.ext.cloud3dm.control;

import com.torvibex.app.ext.cloud3dm.Cloud3DMExtension;
import com.torvibex.app.ext.cloud3dm.model.CloudResource;
import com.torvibex.app.ext.cloud3dm.model.CloudResourceComparator;
import com.torvibex.app.ext.cloud3dm.model.ListCloudRenderer;
import com.torvibex.app.ext.cloud3dm.model.ListLocalRenderer;
import com.torvibex.app.ext.cloud3dm.model.LocalResource;
import com.torvibex.app.ext.cloud3dm.model.LocalResourceComparator;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DRequest;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DResource;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DSymbol;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DUser;
import com.torvibex.app.ext.cloud3dm.tab.CloudUploadTab;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.mapping3d.account.BentleyIMSLogin;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.ICloudUploadRefreshListener;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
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
import com.torvibex.platform.bentley.ims.IMSLogin;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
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
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.RoundLineBorder;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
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
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One object serves as listener for everything the panel reacts to: side-bar panel changes,
 * upload-manager refreshes, the delegate/start/cancel buttons of the task manager, saved
 * "CloudJob" tasks, the browse action, drops onto the target directory field, and the Swing
 * action, item, key, mouse and list-selection events of its own components. Each callback tells
 * its sources apart by comparing event.getSource() with the fields by identity, so a component
 * must be stored in its field before it is wired to this listener.
 */
public final class CloudUploadPanel
		implements
		SideBarAreaListener,
		ICloudUploadRefreshListener,
		IDelegateJobListener,
		ITaskListener,
		ToolAction.Listener,
		DropTextField.TargetListener,
		ActionListener,
		ItemListener,
		KeyListener,
		MouseListener,
		ListSelectionListener {
	
	private Cloud3DMExtension extension;
	private CloudUploadTab uploadTab;
	/**
	 * Background verifier of the selected local resource's files; while verify() returns true the
	 * panel counts as busy and the resource name field is swapped for verifyProgressBar.
	 */
	private VerifyResourceFiles verifyFiles;
	/**
	 * Created anew for each browser-based IMS sign-in; while its busy() is true,
	 * refreshBentleyConnectPanel shows a waiting progress bar instead of the connect button.
	 */
	private DoBentleyDesktopLogin bentleyLogin;
	private PluginPanel sidebarPanel;
	private PluginPanel tabPanel;
	private JPanel sidebarContent;
	/**
	 * Folder created in init that every CloudUploadControl call here receives for the stored
	 * login, the job files and the resource refreshes; it stays null until init runs.
	 */
	private File userDataPath;
	private ToolAction sidebarAction;
	private ToolAction tabAction;
	private ToolAction browseAction;
	private JTextField emailField;
	private JTextField passwordField;
	private JTextField cloudSearchField;
	private JTextField localSearchField;
	private JTextField resourceNameField;
	private JTextField targetDirField;
	private JComboBox<ItemHolder> actionCombo;
	private JComboBox<ItemHolder> storageSpaceCombo;
	private JComboBox<ItemHolder> resourceTypeCombo;
	private JRadioButton orbitAccountRadio;
	private JRadioButton bentleyImsRadio;
	private JList<ItemHolder> cloudList;
	/**
	 * Full, unfiltered result of the last refreshCloudResources call; cloudList only shows the
	 * subset that doCloudSearch keeps for the current search text, so this list is the source of
	 * truth when re-filtering.
	 */
	private ArrayList<CloudResource> cloudResources;
	private JList<ItemHolder> localList;
	/**
	 * Full, unfiltered result of the last refreshLocalResources call; localList shows only what
	 * doLocalSearch keeps for the current search text.
	 */
	private ArrayList<LocalResource> localResources;
	private JTextArea loginFeedbackArea;
	private JTextArea resourceFeedbackArea;
	private JLabel emailLabel;
	private JLabel passwordLabel;
	private JLabel welcomeLabel;
	private JLabel userNameLabel;
	private JLabel loginStatusLabel;
	private JLabel environmentLabel;
	private JLabel storageUsageLabel;
	private JLabel typeLabel;
	private JLabel filesLabel;
	private JLabel volumeLabel;
	private JLabel datacenterLabel;
	private JLabel resourceTypeValueLabel;
	private JLabel numberOfFilesLabel;
	private JLabel resourceSizeLabel;
	private JLabel storageSpaceLabel;
	private JLabel termsLabel;
	private JLabel overwriteWarningLabel;
	private JButton signInButton;
	private JButton openLocationButton;
	private JButton openConsoleButton;
	private JCheckBox termsCheckBox;
	private JCheckBox models3DCheckBox;
	private JCheckBox overwriteCheckBox;
	private ToolProgressBar progressBar;
	private ToolProgressBar verifyProgressBar;
	/**
	 * Runs a job file now and reports through the progressBar monitor; its processing() state is
	 * half of isBusy, so it must exist before anything calls updateBusyState.
	 */
	private ProcessJob processJob;
	private JPanel loginTypePanel;
	private JPanel loginContentPanel;
	private JPanel signInSection;
	private JPanel bentleyConnectPanel;
	private JPanel actionSection;
	private JPanel datacenterSection;
	private JPanel resourceTypeSection;
	private JPanel cloudResourcesSection;
	private JPanel localResourcesSection;
	private JPanel resourceDetailsSection;
	private JPanel targetDirSection;
	private JPanel uploadSection;
	private JPanel openLocationPanel;
	/**
	 * Holder that shows either resourceNameField or the verify progress bar, swapped in
	 * setVisibleResourcePanels according to verifyFiles.verify().
	 */
	private JPanel visibleResourcePanel;
	/**
	 * Availability flags, recomputed from the sign-in state and the current selection and only
	 * turned into component states by updateEnabledState; changing a flag without calling that
	 * method has no visible effect.
	 */
	private boolean actionEnabled;
	private boolean storageSpaceEnabled;
	private boolean resourceTypeEnabled;
	private boolean cloudResourcesEnabled;
	private boolean localResourcesEnabled;
	private boolean resourceDetailsEnabled;
	private boolean registerEnabled;
	/**
	 * Non-null exactly while signed in; set by the sign-in paths and cleared on sign-out, and
	 * every hasMappingData check reads it.
	 */
	private Mapping3DRequest mapping3DRequest;
	/**
	 * Result of the last register, update, delete or download step, carrying the job file; reset
	 * to null at the start of each of those steps and on every list selection change, so
	 * delegateTo and startJob never act on a stale result.
	 */
	private Mapping3DResource mapping3DResource;
	/**
	 * Raised only around programmatic combo selections so itemStateChanged ignores the events they
	 * fire; callers refresh the UI themselves afterwards.
	 */
	private boolean ignoreItemEvents;
	
	/**
	 * Registers for upload-manager refreshes before init has built any component, which is why
	 * refreshUploadResources checks for null fields first. The environment setting defaults to
	 * "live" and is lowercased before being handed to CloudUploadControl, so a stored value such
	 * as "Test" becomes "test".
	 */
	public CloudUploadPanel(Cloud3DMExtension extension) {
		this.extension = extension;
		this.cloudResources = new ArrayList<CloudResource>();
		this.localResources = new ArrayList<LocalResource>();
		getDesktop().getCloudUploadManager().addRefreshListener(this);
		this.verifyFiles = new VerifyResourceFiles(this);
		String environment = Settings.get("3dmappingcloud.upload.environment",
				"live").toLowerCase();
		CloudUploadControl.setEnvironment(environment);
	}
	
	private Workspace getWorkspace() {
		return extension.getApplication().getWorkspace();
	}
	
	private UIFDesktop getDesktop() {
		return extension.getApplication().getDesktop();
	}
	
	/**
	 * Builds all components, wires them to this listener, assembles the sections and restores a
	 * stored login. The order of the closing calls matters: rebuildLoginPanel needs
	 * loginContentPanel and both combos, updateBorderTitle needs uploadSection, and
	 * setVisibleResourcePanels calls updateBusyState, which reads processJob, so processJob and
	 * uploadTab are created before those last calls.
	 */
	public void init() {
		this.userDataPath = CloudUploadControl.createUserDataPath();
		// Set the actions:
		this.sidebarAction = ToolActionFactory.create("",
				"cloud_upload.action.sidebar",
				"3D Mapping Cloud Upload", null, null);
		this.tabAction = ToolActionFactory.create("",
				"cloud_upload.action.tab",
				"3D Mapping Cloud Upload", null, null);
		this.browseAction = ToolActionFactory.create("",
				"uif.browse", "", "", this);
		// Set the fields:
		this.orbitAccountRadio = OrbitComponents
				.createRadioButton(Settings
						.getLanguage(
								"cloud_upload.radiobutton.orbit_account",
								"Orbit Account"));
		// The account option starts selected, so the first rebuildLoginPanel shows the email and
		// password fields.
		this.orbitAccountRadio.setSelected(true);
		this.orbitAccountRadio.addActionListener(this);
		this.bentleyImsRadio = OrbitComponents
				.createRadioButton(Settings
						.getLanguage(
								"cloud_upload.radiobutton.bentley_ims",
								"Bentley IMS"));
		this.bentleyImsRadio.addActionListener(this);
		// The group makes the two radio buttons mutually exclusive; both report to
		// actionPerformed, which rebuilds the login panel for the chosen sign-in type.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(this.orbitAccountRadio);
		buttonGroup.add(this.bentleyImsRadio);
		JPanel radioPanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		radioPanel.add(this.orbitAccountRadio, HorizontalLayout.place(0));
		radioPanel.add(this.bentleyImsRadio, HorizontalLayout.place(20));
		this.loginTypePanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		this.loginTypePanel.add(radioPanel);
		this.emailLabel = OrbitComponents.createLabel(Settings
				.getLanguage("cloud_upload.label.email", "Email Address")
				+ " : ");
		this.passwordLabel = OrbitComponents
				.createLabel(Settings.getLanguage(
						"cloud_upload.label.password", "Password")
						+ " : ");
		this.welcomeLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"cloud_upload.label.welcome", "Welcome"));
		this.userNameLabel = OrbitComponents.createLabel(" ");
		this.loginFeedbackArea = OrbitComponents.createTextArea();
		this.loginFeedbackArea.setEditable(false);
		this.loginStatusLabel = OrbitComponents.createLabel(" ");
		this.environmentLabel = OrbitComponents.createLabel("");
		// The environment label is bold red and stays empty unless performLogin finds an
		// environment other than "live"; rebuildLoginPanel switches layouts based on whether its
		// text is empty.
		Font font = this.environmentLabel.getFont();
		font = font.deriveFont(Font.BOLD);
		this.environmentLabel.setFont(font);
		this.environmentLabel.setForeground(Color.RED);
		this.storageUsageLabel = OrbitComponents.createLabel(" ");
		this.signInButton = OrbitComponents.createButton(Settings
				.getLanguage("cloud_upload.button.sign_in", "Sign In"));
		this.signInButton.addActionListener(this);
		this.openLocationButton = ManageProjectUtils.getOpenFileLocationButton(this);
		Components.setPreferredHeight(this.openLocationButton, 18);
		this.openConsoleButton = OrbitComponents.createButton(Settings
				.getLanguage("cloud_upload.button.open_console",
						"Open Console"));
		this.openConsoleButton.addActionListener(this);
		this.emailField = OrbitComponents.createTextField();
		OrbitLookAndFeel.setFixedWideWidth(this.emailField);
		// Registered so keyReleased can clear the password whenever the email text changes.
		this.emailField.addKeyListener(this);
		this.passwordField = OrbitComponents
				.createPasswordField(0);
		OrbitLookAndFeel.setFixedWideWidth(this.passwordField);
		this.progressBar = new ToolProgressBar();
		// Verified resource files:
		this.verifyProgressBar = new ToolProgressBar();
		ProgressMonitor monitor = this.verifyProgressBar.getMonitor();
		monitor.newIndeterminateTask(Settings.getLanguage(
				"cloud_upload.progress.verify",
				"Verifying resource files"));
		// --> add delegate job listener:
		getDesktop().getTaskManager().addTaskListener(this);
		// ++ ACTION:
		DefaultComboBoxModel actionModel = new DefaultComboBoxModel<ItemHolder>();
		ItemHolder newItem = new ItemHolder("new", Settings.getLanguage(
				"cloud_upload.action.new", "New Upload"));
		actionModel.addElement(newItem);
		ItemHolder updateItem = new ItemHolder("update",
				Settings.getLanguage("cloud_upload.action.update",
						"Update"));
		actionModel.addElement(updateItem);
		ItemHolder downloadItem = new ItemHolder("download",
				Settings.getLanguage(
						"cloud_upload.action.download", "Download"));
		actionModel.addElement(downloadItem);
		ItemHolder deleteItem = new ItemHolder("delete",
				Settings.getLanguage("cloud_upload.action.delete",
						"Delete"));
		actionModel.addElement(deleteItem);
		this.actionCombo = OrbitComponents.createComboBox(actionModel);
		this.actionCombo.addItemListener(this);
		// -- ACTION
		// ++ RESOURCE TYPE:
		DefaultComboBoxModel typeModel = new DefaultComboBoxModel<ItemHolder>();
		ItemHolder genericItem = new ItemHolder("Generic", Settings
				.getLanguage("cloud_upload.generic_resources",
						"Generic Resources"));
		typeModel.addElement(genericItem);
		ItemHolder mappingItem = new ItemHolder("Mapping", Settings
				.getLanguage("cloud_upload.mapping_resources",
						"Mapping Resources"));
		typeModel.addElement(mappingItem);
		this.resourceTypeCombo = OrbitComponents.createComboBox(typeModel);
		this.resourceTypeCombo.addItemListener(this);
		// -- RESOURCE TYPE
		this.models3DCheckBox = OrbitComponents
				.createCheckBox(Settings.getLanguage(
						"cloud_upload.checkbox.models", "3D Models"));
		// Indents the check box so it sits under the resource type combo; it is only enabled for
		// the "Generic" type (see updateEnabledState).
		this.models3DCheckBox.setBorder(new EmptyBorder(0, 15, 0, 0));
		this.models3DCheckBox.addActionListener(this);
		this.resourceFeedbackArea = OrbitComponents.createTextArea();
		this.resourceFeedbackArea.setEditable(false);
		this.typeLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"cloud_upload.properties.type", "Type")
				+ " : ");
		this.filesLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"cloud_upload.properties.nr_files", "Files")
				+ " : ");
		this.volumeLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"cloud_upload.properties.volume", "Volume")
				+ " : ");
		this.datacenterLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"cloud_upload.properties.datacenter", "Datacenter")
				+ " : ");
		this.resourceTypeValueLabel = OrbitComponents.createLabel(" ");
		this.numberOfFilesLabel = OrbitComponents.createLabel(" ");
		this.resourceSizeLabel = OrbitComponents.createLabel(" ");
		this.storageSpaceLabel = OrbitComponents.createLabel(" ");
		this.cloudList = OrbitComponents.createList();
		this.cloudList.addListSelectionListener(this);
		// Single selection, because every handler works with exactly one selected cloud resource.
		this.cloudList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListCellRenderer cloudRenderer = new ListCloudRenderer();
		this.cloudList.setCellRenderer(cloudRenderer);
		JScrollPane cloudScrollPane = OrbitComponents
				.createScrollPane(this.cloudList);
		Components.setPreferredHeight(cloudScrollPane, 120);
		this.cloudSearchField = OrbitComponents
				.createSearchTextField(0);
		OrbitLookAndFeel.setFixedWideWidth(this.cloudSearchField);
		// Filters on each key release by rebuilding the list model from cloudResources, so no
		// server call is made while typing.
		this.cloudSearchField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				doCloudSearch();
			}
		});
		this.localList = OrbitComponents.createList();
		this.localList.addListSelectionListener(this);
		this.localList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListCellRenderer localRenderer = new ListLocalRenderer();
		this.localList.setCellRenderer(localRenderer);
		JScrollPane localScrollPane = OrbitComponents
				.createScrollPane(this.localList);
		Components.setPreferredHeight(localScrollPane, 120);
		this.localSearchField = OrbitComponents
				.createSearchTextField(0);
		OrbitLookAndFeel.setFixedWideWidth(this.localSearchField);
		this.localSearchField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				doLocalSearch();
			}
		});
		this.resourceNameField = OrbitComponents.createTextField();
		OrbitLookAndFeel.setFixedWideWidth(this.resourceNameField);
		this.targetDirField = OrbitComponents.createTextFieldNotEditable();
		// The DropTextField registers this panel as its target listener, so a drop on the
		// read-only field is checked in dropText.
		new DropTextField(this.targetDirField, 
				this);
		this.overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
		// Overwrite starts checked, so downloading into a folder that already holds a file of the
		// same name is allowed without the red warning.
		this.overwriteCheckBox.setSelected(true);
		this.overwriteWarningLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
		JPanel overwritePanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		overwritePanel.add(this.overwriteCheckBox, HorizontalLayout
				.place(0));
		overwritePanel.add(this.overwriteWarningLabel, HorizontalLayout
				.place(0));
		// Left without a model until updateDatacenters fills it after sign-in.
		this.storageSpaceCombo = OrbitComponents.createComboBox();
		// --> TERMS AND CONDITIONS
		this.termsCheckBox = OrbitComponents.createCheckBox();
		this.termsCheckBox.addActionListener(this);
		this.termsLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"cloud_upload.checkbox.accept", "Accept Terms & Conditions"));
		// The label is clickable; mouseClicked opens the terms document when the label is enabled.
		this.termsLabel.addMouseListener(this);
		JPanel termsPanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		termsPanel.add(this.termsCheckBox, HorizontalLayout.place(0));
		termsPanel.add(this.termsLabel, HorizontalLayout.place(4));
		JPanel termsCenterPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		termsCenterPanel.add(termsPanel);
		// <-- TERMS AND CONDITIONS
		// SIGN-IN SECTION:
		this.loginContentPanel = OrbitComponents.createPanel(new VerticalLayout());
		JPanel signInPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
		signInPanel.add(this.loginContentPanel, VerticalLayout.place(0, true));
		// ACTION SECTION:
		JPanel actionPanel = OrbitLookAndFeel.createSideBarPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		actionPanel.add(this.actionCombo);
		// STORAGE SPACE SECTION:
		JPanel datacenterPanel = OrbitLookAndFeel.createSideBarPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		datacenterPanel.add(this.storageSpaceCombo);
		// RESOURCE TYPE SECTION:
		JPanel typePanel = OrbitLookAndFeel.createSideBarPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		typePanel.add(this.resourceTypeCombo);
		// CLOUD RESOURCES SECTION:
		JPanel cloudSearchPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		cloudSearchPanel.add(this.cloudSearchField);
		JPanel cloudPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
		cloudPanel.add(cloudSearchPanel, VerticalLayout.place(0, true));
		cloudPanel.add(cloudScrollPane, VerticalLayout.place(5, true));
		// LOCAL RESOURCES SECTION:
		JPanel localSearchPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		localSearchPanel.add(this.localSearchField);
		JPanel localPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
		localPanel.add(localSearchPanel, VerticalLayout.place(0, true));
		localPanel.add(localScrollPane, VerticalLayout.place(5, true));
		// RESOURCE DETAILS SECTION:
		this.visibleResourcePanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		Components.setPreferredHeight(this.visibleResourcePanel, 25);
		// Two columns of label/value pairs; the adds below go in row order, so each caption must
		// be followed by its value label.
		JPanel detailsTable = OrbitComponents.createPanel(new TableLayout(2, 2));
		detailsTable.add(this.typeLabel);
		detailsTable.add(this.resourceTypeValueLabel);
		detailsTable.add(this.filesLabel);
		detailsTable.add(this.numberOfFilesLabel);
		detailsTable.add(this.volumeLabel);
		detailsTable.add(this.resourceSizeLabel);
		detailsTable.add(this.datacenterLabel);
		detailsTable.add(this.storageSpaceLabel);
		this.openLocationPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		this.openLocationPanel.add(this.openLocationButton);
		JPanel detailsPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
		detailsPanel.add(this.visibleResourcePanel, VerticalLayout.place(0, true));
		detailsPanel.add(detailsTable, VerticalLayout.place(2));
		detailsPanel.add(this.openLocationPanel, VerticalLayout.place(2, true));
		// TARGET DIRECTORY SECTION:
		JPanel fileSelectionPanel = ManageProjectUtils.fileSelectionPanel(
				this.targetDirField, this.browseAction);
		JPanel targetDirPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
		targetDirPanel.add(fileSelectionPanel, VerticalLayout.place(0, true));
		// UPLOAD SECTION:
		JPanel feedbackPanel = OrbitComponents.createPanel(new VerticalLayout());
		feedbackPanel.add(this.resourceFeedbackArea, VerticalLayout.place(0, true));
		String pauseLabel = Settings.getLanguage("cloud_upload.button.pause", "Pause");
		// The task manager builds the upload controls around the progress bar, the terms panel and
		// the feedback area, with this panel passed as the listener that receives its delegate and
		// start/cancel requests.
		JPanel delegateJobPanel = getDesktop().getTaskManager().getDelegateJobPanel(
				this, this.progressBar, true, termsCenterPanel, feedbackPanel,
				pauseLabel, true, false);
		this.signInSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.sign_in", "Sign In"), new JComponent[] { signInPanel });
		this.actionSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.action", "Action"), new JComponent[] { actionPanel });
		this.datacenterSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.datacenter", "Datacenter"), new JComponent[] { datacenterPanel });
		this.resourceTypeSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.resource_type", "Resource Type"), new JComponent[] { typePanel });
		this.cloudResourcesSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.resource_cloud", "Cloud Resources"), new JComponent[] { cloudPanel });
		this.localResourcesSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.resource_local", "Local Resources"), new JComponent[] { localPanel });
		this.resourceDetailsSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.resource_details", "Resource Details"), new JComponent[] { detailsPanel });
		this.targetDirSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.target_dir", "Target Directory"), new JComponent[] { targetDirPanel });
		this.uploadSection = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
				"cloud_upload.label.upload", "Upload"), new JComponent[] { delegateJobPanel });
		// The sections are stacked in the order added, which is their on-screen order;
		// updateSectionVisibility later hides those that do not apply to the selected action.
		this.sidebarContent = OrbitComponents.createPanel(new VerticalLayout(0, 0.5F));
		this.sidebarContent.add(this.signInSection, VerticalLayout.place(0, true));
		this.sidebarContent.add(this.actionSection, VerticalLayout.place(2, true));
		this.sidebarContent.add(this.datacenterSection, VerticalLayout.place(2, true));
		this.sidebarContent.add(this.resourceTypeSection, VerticalLayout.place(2, true));
		this.sidebarContent.add(this.cloudResourcesSection, VerticalLayout.place(2, true));
		this.sidebarContent.add(this.localResourcesSection, VerticalLayout.place(2, true));
		this.sidebarContent.add(this.resourceDetailsSection, VerticalLayout.place(2, true));
		this.sidebarContent.add(this.targetDirSection, VerticalLayout.place(2, true));
		this.sidebarContent.add(this.uploadSection, VerticalLayout.place(2, true));
		// Also resets the action to "new" and the type to "Generic" without firing item events.
		rebuildLoginPanel();
		updateBorderTitle();
		// Stored login:
		this.emailField.setText("");
		this.passwordField.setText("");
		String[] storedLogin = CloudUploadControl.readLoginFile(false, this.userDataPath);
		if (storedLogin != null) {
			this.emailField.setText(storedLogin[0]);
			this.passwordField.setText(StringEncoder.decode(storedLogin[1]));
		}
		updateEnabledState();
		// Must precede setVisibleResourcePanels below, which reaches isBusy and dereferences
		// processJob.
		this.processJob = new ProcessJob(this, this.progressBar.getMonitor());
		this.uploadTab = new CloudUploadTab(this);
		this.tabPanel = new PluginPanel(this.extension, this.uploadTab.getComponent())
				.copyFromAction(this.tabAction)
				.setShortLabel(Settings.getLanguage("cloud_upload.tab.title",
						"3D Mapping Cloud Resources"));
		this.tabPanel.setInternName("cloud3dm_upload");
		// Lets changedVisiblePanel add or remove the tab when the side bar switches panels.
		getWorkspace().getSidebarArea().addListener(this);
		setVisibleResourcePanels();
		updateSectionVisibility();
	}
	
	/**
	 * Created once and cached, because changedVisiblePanel recognises this panel by identity.
	 */
	public PluginPanel getPluginPanelSidebar() {
		if (this.sidebarPanel == null) {
			this.sidebarPanel = new PluginPanel(this.extension,
					this.sidebarContent).copyFromAction(this.sidebarAction)
					.setShortLabel(Settings.getLanguage(
							"cloud_upload.sidebar.title", "3D Mapping Cloud Upload"));
			this.sidebarPanel.setInternName("upload_cloud_3dm");
		}
		return this.sidebarPanel;
	}
	
	/**
	 * The combo model is never empty, so a selected item always exists and the cast to the String
	 * key holds.
	 */
	private String getSelectedAction() {
		ItemHolder itemHolder = (ItemHolder) this.actionCombo
				.getSelectedItem();
		return (String) itemHolder.getObject();
	}
	
	/**
	 * Searches the model for the key; an unknown key leaves the selection as it was. The flag is
	 * needed because setSelectedIndex fires item events synchronously, which would otherwise run
	 * refreshUi before the caller finished its own updates.
	 */
	private void selectAction(String action) {
		DefaultComboBoxModel model = (DefaultComboBoxModel) this.actionCombo
				.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			ItemHolder holder = (ItemHolder) model.getElementAt(i);
			String value = (String) holder.getObject();
			if (value.equals(action)) {
				// suppress item events while selecting programmatically
				this.ignoreItemEvents = true;
				this.actionCombo.setSelectedIndex(i);
				this.ignoreItemEvents = false;
				return;
			}
		}
	}
	
	/**
	 * Returns the ItemHolder key of the type combo, which is "Generic" or "Mapping" with the model
	 * built in init.
	 */
	private String getSelectedResourceType() {
		ItemHolder itemHolder = (ItemHolder) this.resourceTypeCombo
				.getSelectedItem();
		return (String) itemHolder.getObject();
	}
	
	private boolean isAssetType() {
		return getSelectedResourceType().equals("Asset");
	}
	
	private boolean isGenericType() {
		return getSelectedResourceType().equals("Generic");
	}
	
	private boolean isMappingType() {
		return getSelectedResourceType().equals("Mapping");
	}
	
	/**
	 * Same lookup as selectAction; setSidebarIfSelectInTab passes the upload type reported by the
	 * request, and a type not in the model leaves the combo unchanged.
	 */
	private void selectResourceType(String type) {
		DefaultComboBoxModel model = (DefaultComboBoxModel) this.resourceTypeCombo
				.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			ItemHolder holder = (ItemHolder) model.getElementAt(i);
			String value = (String) holder.getObject();
			if (value.equals(type)) {
				// suppress item events while selecting programmatically
				this.ignoreItemEvents = true;
				this.resourceTypeCombo.setSelectedIndex(i);
				this.ignoreItemEvents = false;
				return;
			}
		}
	}
	
	/**
	 * Returns null when nothing is selected or the holder carries no object, so callers treat null
	 * as "no cloud selection".
	 */
	private CloudResource getSelectedCloudResource() {
		ItemHolder itemHolder = this.cloudList.getSelectedValue();
		if (itemHolder == null) {
			return null;
		}
		Object object = itemHolder.getObject();
		if (object == null) {
			return null;
		}
		CloudResource selectedResource = (CloudResource) object;
		return selectedResource;
	}
	
	/**
	 * Besides returning the selection, each call passes its upload file to
	 * SymbolLibraryManager.checkOslFile, so this check runs every time the selection is read.
	 */
	private LocalResource getSelectedLocalResource() {
		ItemHolder itemHolder = this.localList.getSelectedValue();
		if (itemHolder == null) {
			return null;
		}
		Object object = itemHolder.getObject();
		if (object == null) {
			return null;
		}
		LocalResource selectedResource = (LocalResource) object;
		SymbolLibraryManager.checkOslFile(selectedResource.getUploadFile());
		return selectedResource;
	}
	
	/**
	 * Keeps resources whose name contains the trimmed search text, ignoring case; empty text keeps
	 * all. For example " Road " becomes "road" and matches "Main_Road.las". Entries show
	 * resource.getLabel(), and setModel drops the current selection, which refreshCloudResources
	 * restores afterwards.
	 */
	protected void doCloudSearch() {
		String filter = this.cloudSearchField.getText().trim();
		String filterLower = filter.toLowerCase();
		DefaultListModel model = new DefaultListModel<ItemHolder>();
		for (int i = 0; i < this.cloudResources.size(); i++) {
			CloudResource resource = this.cloudResources
					.get(i);
			String name = resource.getResourceName();
			String nameLower = name.toLowerCase();
			if (filterLower.length() == 0 || nameLower.contains(filterLower)) {
				String label = resource.getLabel();
				ItemHolder itemHolder = new ItemHolder(resource, label);
				model.addElement(itemHolder);
			}
		}
		this.cloudList.setModel(model);
	}
	
	/**
	 * Same case-insensitive substring filter as doCloudSearch, applied to localResources; entries
	 * show the plain resource name, and setModel clears the selection.
	 */
	protected void doLocalSearch() {
		String filter = this.localSearchField.getText().trim();
		String filterLower = filter.toLowerCase();
		DefaultListModel model = new DefaultListModel<ItemHolder>();
		for (int i = 0; i < this.localResources.size(); i++) {
			LocalResource resource = this.localResources
					.get(i);
			String name = resource.getResourceName();
			String nameLower = name.toLowerCase();
			if (filterLower.length() == 0 || nameLower.contains(filterLower)) {
				ItemHolder itemHolder = new ItemHolder(resource, name);
				model.addElement(itemHolder);
			}
		}
		this.localList.setModel(model);
	}
	
	public boolean hasMappingData() {
		if (this.mapping3DRequest != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * When signed in, fills the combo with the request's data centers and selects the index the
	 * request reports as default; when signed out, installs an empty model so no stale storage
	 * space can be chosen.
	 */
	private void updateDatacenters() {
		if (hasMappingData()) {
			DefaultComboBoxModel model = 
					new DefaultComboBoxModel<ItemHolder>();
			ItemHolder[] itemHolders = this.mapping3DRequest
					.getDataCenters();
			for (int i = 0; i < itemHolders.length; i++) {
				ItemHolder itemHolder = itemHolders[i];
				model.addElement(itemHolder);
			}
			this.storageSpaceCombo.setModel(model);
			int indexDefaultStorageSpace = this.mapping3DRequest.indexDefaultStorageSpace(itemHolders);
			Message.print("CloudUploadPanel", "Index datacenter : " + indexDefaultStorageSpace);
			this.storageSpaceCombo.setSelectedIndex(indexDefaultStorageSpace);
		} else {
			DefaultComboBoxModel model = 
					new DefaultComboBoxModel<ItemHolder>();
			this.storageSpaceCombo.setModel(model);
		}
	}
	
	/**
	 * The type combo is available exactly while signed in.
	 */
	private void updateResourceTypeAvailability() {
		this.resourceTypeEnabled = false;
		if (hasMappingData()) {
			this.resourceTypeEnabled = true;
		}
	}
	
	/**
	 * Rebuilds cloudResources for the selected action and type and restores the previous selection
	 * by name. init drops the previous selection and reset clears the search text. A new upload
	 * leaves the list empty; delete, update and download ask the request for resources of the type
	 * with the action tag, and "Generic" with the 3D-model box checked for delete or update lists
	 * symbols instead. Any exception is logged and leaves the list as built so far.
	 */
	private void refreshCloudResources(boolean init, boolean reset) {
		try {
			if (reset) {
				this.cloudSearchField.setText("");
			}
			this.cloudResources.clear();
			this.cloudResourcesEnabled = false;
			CloudResource selectedResource = null;
			if (hasMappingData()) {
				this.cloudResourcesEnabled = true;
				// Reading the selection still works here because only the backing list was
				// cleared; cloudList keeps its old model until doCloudSearch replaces it.
				selectedResource = getSelectedCloudResource();
				if (init) {
					selectedResource = null;
				}
				String action = getSelectedAction();
				if (CloudUploadControl.isNewAction(action)) {
					// nothing important
				} else if (CloudUploadControl.isDeleteAction(action)) {
					if (isGenericType()) {
						if (!this.models3DCheckBox.isSelected()) {
							Mapping3DResource[] resources = this.mapping3DRequest
									.getMapping3DResources("Generic",
											"delete");
							for (int i = 0; i < resources.length; i++) {
								Mapping3DResource resource = resources[i];
								String resourceName = resource.getResourceName();
								// The name serves as both the first and third argument, and the
								// action tag records which action this entry was built for.
								CloudResource cloudResource = new CloudResource(
										resourceName, resource.getStorageSpaceId(),
										resourceName, "delete");
								cloudResource.setResourceInfo(resource);
								this.cloudResources.add(cloudResource);
							}
						} else {
							// Generic: 3D Models
							Mapping3DSymbol[] resources = this.mapping3DRequest
									.getMapping3DSymbols();
							for (int i = 0; i < resources.length; i++) {
								Mapping3DSymbol resource = resources[i];
								String resourceName = resource.getResourceName();
								CloudResource cloudResource = new CloudResource(
										resourceName, resource.getStorageSpaceId(),
										resourceName, "delete");
								cloudResource.setResourceInfo(resource.getMapping3DResource());
								this.cloudResources.add(cloudResource);
							}
						}
					} else if (isMappingType()) {
						Mapping3DResource[] resources = this.mapping3DRequest
								.getMapping3DResources("Mapping", "delete");
						for (int i = 0; i < resources.length; i++) {
							Mapping3DResource resource = resources[i];
							String resourceName = resource.getResourceName();
							CloudResource cloudResource = new CloudResource(
									resourceName, resource.getStorageSpaceId(),
									resourceName, "delete");
							cloudResource.setResourceInfo(resource);
							this.cloudResources.add(cloudResource);
						}
					} else if (isAssetType()) {
						Mapping3DResource[] resources = this.mapping3DRequest
								.getMapping3DResources("Asset", "delete");
						for (int i = 0; i < resources.length; i++) {
							Mapping3DResource resource = resources[i];
							String resourceName = resource.getResourceName();
							CloudResource cloudResource = new CloudResource(
									resourceName, resource.getStorageSpaceId(),
									resourceName, "delete");
							cloudResource.setResourceInfo(resource);
							this.cloudResources.add(cloudResource);
						}
					}
				} else if (CloudUploadControl.isUpdateAction(action)) {
					if (isGenericType()) {
						if (!this.models3DCheckBox.isSelected()) {
							Mapping3DResource[] resources = this.mapping3DRequest
									.getMapping3DResources("Generic", "update");
							for (int i = 0; i < resources.length; i++) {
								Mapping3DResource resource = resources[i];
								String resourceName = resource.getResourceName();
								CloudResource cloudResource = new CloudResource(
										resourceName, resource.getStorageSpaceId(),
										resourceName, "update");
								cloudResource.setResourceInfo(resource);
								this.cloudResources.add(cloudResource);
							}
						} else {
							// Generic: 3D Models
							Mapping3DSymbol[] resources = this.mapping3DRequest
									.getMapping3DSymbols();
							for (int i = 0; i < resources.length; i++) {
								Mapping3DSymbol resource = resources[i];
								String resourceName = resource.getResourceName();
								CloudResource cloudResource = new CloudResource(
										resourceName, resource.getStorageSpaceId(),
										resourceName, "update");
								cloudResource.setResourceInfo(resource.getMapping3DResource());
								this.cloudResources.add(cloudResource);
							}
						}
					} else if (isMappingType()) {
						Mapping3DResource[] resources = this.mapping3DRequest
								.getMapping3DResources("Mapping", "update");
						for (int i = 0; i < resources.length; i++) {
							Mapping3DResource resource = resources[i];
							String resourceName = resource.getResourceName();
							CloudResource cloudResource = new CloudResource(
									resourceName, resource.getStorageSpaceId(),
									resourceName, "update");
							cloudResource.setResourceInfo(resource);
							this.cloudResources.add(cloudResource);
						}
					} else if (isAssetType()) {
						Mapping3DResource[] resources = this.mapping3DRequest
								.getMapping3DResources("Asset", "update");
						for (int i = 0; i < resources.length; i++) {
							Mapping3DResource resource = resources[i];
							String resourceName = resource.getResourceName();
							CloudResource cloudResource = new CloudResource(
									resourceName, resource.getStorageSpaceId(),
									resourceName, "update");
							cloudResource.setResourceInfo(resource);
							this.cloudResources.add(cloudResource);
						}
					}
				} else if (CloudUploadControl.isDownloadAction(action)) {
					if (isGenericType()) {
						Mapping3DResource[] resources = this.mapping3DRequest
								.getMapping3DResources("Generic", "download");
						for (int i = 0; i < resources.length; i++) {
							Mapping3DResource resource = resources[i];
							String resourceName = resource.getResourceName();
							CloudResource cloudResource = new CloudResource(
									resourceName, resource.getStorageSpaceId(),
									resourceName,
									"download");
							cloudResource.setResourceInfo(resource);
							this.cloudResources.add(cloudResource);
						}
					} else if (isMappingType()) {
						Mapping3DResource[] resources = this.mapping3DRequest
								.getMapping3DResources("Mapping", "download");
						for (int i = 0; i < resources.length; i++) {
							Mapping3DResource resource = resources[i];
							String resourceName = resource.getResourceName();
							CloudResource cloudResource = new CloudResource(
									resourceName, resource.getStorageSpaceId(),
									resourceName,
									"download");
							cloudResource.setResourceInfo(resource);
							this.cloudResources.add(cloudResource);
						}
					} else if (isAssetType()) {
						Mapping3DResource[] resources = this.mapping3DRequest
								.getMapping3DResources("Asset", "download");
						for (int i = 0; i < resources.length; i++) {
							Mapping3DResource resource = resources[i];
							String resourceName = resource.getResourceName();
							CloudResource cloudResource = new CloudResource(
									resourceName,
									resource.getStorageSpaceId(),
									resourceName,
									"download");
							cloudResource.setResourceInfo(resource);
							this.cloudResources.add(cloudResource);
						}
					}
				}
			}
			// Sorting before filtering means the visible list keeps the comparator's order for any
			// search text.
			Collections.sort(this.cloudResources,
					new CloudResourceComparator());
			doCloudSearch();
			// SELECTION:
			if (selectedResource != null) {
				String resourceName = selectedResource.getResourceName();
				if (resourceName != null) {
					int selectionIndex = -1;
					int size = this.cloudList.getModel()
							.getSize();
					for (int i = 0; i < size; i++) {
						ItemHolder itemHolder = (ItemHolder) this.cloudList
								.getModel().getElementAt(i);
						if (itemHolder.getObject() == null) {
							continue;
						}
						CloudResource resource = (CloudResource) itemHolder
								.getObject();
						if (resourceName.equals(resource.getResourceName())) {
							selectionIndex = i;
							break;
						}
					}
					if (selectionIndex != -1) {
						this.cloudList.setSelectedIndex(selectionIndex);
					}
				}
			}
		} catch (Exception e) {
			Message.printError("CloudUploadPanel", e,
					"Error while set list with cloud resources");
		}
	}
	
	/**
	 * Rebuilds localResources from the upload manager for the selected action and type, then
	 * restores the previous selection by upload file path. Only "new" and "update" fill the list;
	 * delete and download leave it empty. For "Generic", generic uploads (filtered by the 3D-model
	 * box) are joined by asset uploads that resolve to a data-set file, both labelled "Generic".
	 * Exceptions are logged, not rethrown.
	 */
	private void refreshLocalResources(boolean init, boolean reset) {
		try {
			if (reset) {
				this.localSearchField.setText("");
			}
			this.localResources.clear();
			this.localResourcesEnabled = false;
			LocalResource selectedResource = null;
			if (hasMappingData()) {
				this.localResourcesEnabled = true;
				selectedResource = getSelectedLocalResource();
				if (init) {
					selectedResource = null;
				}
				String action = getSelectedAction();
				if (CloudUploadControl.isNewAction(action)) {
					if (isGenericType()) {
						UploadResource[] uploadResources = getDesktop()
								.getCloudUploadManager().getUploadResources("Generic", 
										this.models3DCheckBox.isSelected());
						if (uploadResources != null) {
							for (int i = 0; i < uploadResources.length; i++) {
								UploadResource uploadResource = uploadResources[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String uploadFile = uploadResource.getUploadFile();
								String uploadType = "Generic";
								String defaultContentType = 
										uploadResource.getDefaultContentType();
								LocalResource resource = new LocalResource(uploadType,
										resourceName, uploadFile, defaultContentType, false,
										uploadResource.getGroupIcon());
								this.localResources.add(resource);
							}
						}
						// Assets are listed under "Generic" using the data-set file named by their
						// description file; an asset whose data-set file name resolves to null is
						// skipped.
						UploadResource[] uploadAssets = getDesktop()
								.getCloudUploadManager().getUploadResources("Asset", false);
						if (uploadAssets != null) {
							for (int i = 0; i < uploadAssets.length; i++) {
								UploadResource uploadResource = uploadAssets[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String descriptionFile = uploadResource
										.getUploadFile();
								String fileName = AssetUtils
										.getAssetDataSetFileName(descriptionFile);
								if (fileName != null) {
									String uploadType = "Generic";
									String defaultContentType = 
											uploadResource.getDefaultContentType();
									LocalResource resource = new LocalResource(
											uploadType, resourceName,
											fileName, defaultContentType, false,
											uploadResource.getGroupIcon());
									this.localResources.add(resource);
								}
							}
						}
					} else if (isMappingType()) {
						UploadResource[] uploadResources = getDesktop()
								.getCloudUploadManager().getUploadResources("Mapping", false);
						if (uploadResources != null) {
							// Cloud mapping resources are fetched once per refresh and compared
							// with each local upload below.
							Mapping3DResource[] resources = this.mapping3DRequest
									.getMapping3DResources("Mapping", "new");
							for (int i = 0; i < uploadResources.length; i++) {
								UploadResource uploadResource = uploadResources[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String uploadFile = uploadResource.getUploadFile();
								String uploadType = "Mapping";
								// --> TEST whether the resource file already
								// uploaded:
								boolean alreadyUploaded = false;
								// Marks the upload as already uploaded as soon as any cloud
								// resource id matches; resources without an id are skipped. For
								// example ids 12 and 40 against an upload that matches 40 give
								// true on the second pass.
								for (int j = 0; j < resources.length; j++) {
									Mapping3DResource resource = resources[j];
									Long resourceId = resource.getResourceId();
									if (resourceId == null) {
										continue;
									}
									boolean already = uploadResource
											.alreadyUploaded(resourceId);
									if (already) {
										alreadyUploaded = true;
										break;
									}
								}
								// <-- TEST whether the resource file already
								// uploaded
								String defaultContentType = 
										uploadResource.getDefaultContentType();
								LocalResource resource = new LocalResource(uploadType,
										resourceName, uploadFile, defaultContentType,
										alreadyUploaded,
										uploadResource.getGroupIcon());
								this.localResources.add(resource);
							}
						}
					} else if (isAssetType()) {
						UploadResource[] uploadResources = getDesktop()
								.getCloudUploadManager().getUploadResources("Asset", false);
						if (uploadResources != null) {
							for (int i = 0; i < uploadResources.length; i++) {
								UploadResource uploadResource = uploadResources[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String uploadFile = uploadResource.getUploadFile();
								String uploadType = "Asset";
								String defaultContentType = 
										uploadResource.getDefaultContentType();
								LocalResource resource = new LocalResource(uploadType,
										resourceName, uploadFile, defaultContentType,
										false, uploadResource.getGroupIcon());
								this.localResources.add(resource);
							}
						}
					}
				} else if (CloudUploadControl.isDeleteAction(action)) {
					// nothing important
				} else if (CloudUploadControl.isUpdateAction(action)) {
					if (isGenericType()) {
						UploadResource[] uploadResources = getDesktop()
								.getCloudUploadManager().getUploadResources("Generic", 
										this.models3DCheckBox.isSelected());
						if (uploadResources != null) {
							for (int i = 0; i < uploadResources.length; i++) {
								UploadResource uploadResource = uploadResources[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String uploadFile = uploadResource.getUploadFile();
								String uploadType = "Generic";
								String defaultContentType = 
										uploadResource.getDefaultContentType();
								LocalResource resource = new LocalResource(uploadType,
										resourceName, uploadFile, defaultContentType,
										false, uploadResource.getGroupIcon());
								this.localResources.add(resource);
							}
						}
						UploadResource[] uploadAssets = getDesktop()
								.getCloudUploadManager().getUploadResources("Asset", false);
						if (uploadAssets != null) {
							for (int i = 0; i < uploadAssets.length; i++) {
								UploadResource uploadResource = uploadAssets[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String descriptionFile = uploadResource
										.getUploadFile();
								String fileName = AssetUtils
										.getAssetDataSetFileName(descriptionFile);
								if (fileName != null) {
									String uploadType = "Generic";
									String defaultContentType = 
											uploadResource.getDefaultContentType();
									LocalResource resource = new LocalResource(
											uploadType, resourceName,
											fileName, defaultContentType, false,
											uploadResource.getGroupIcon());
									this.localResources.add(resource);
								}
							}
						}
					} else if (isMappingType()) {
						UploadResource[] uploadResources = getDesktop()
								.getCloudUploadManager().getUploadResources("Mapping", false);
						if (uploadResources != null) {
							for (int i = 0; i < uploadResources.length; i++) {
								UploadResource uploadResource = uploadResources[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String uploadFile = uploadResource.getUploadFile();
								String uploadType = "Mapping";
								String defaultContentType = 
										uploadResource.getDefaultContentType();
								LocalResource resource = new LocalResource(uploadType,
										resourceName, uploadFile, defaultContentType,
										false, uploadResource.getGroupIcon());
								this.localResources.add(resource);
							}
						}
					} else if (isAssetType()) {
						UploadResource[] uploadResources = getDesktop()
								.getCloudUploadManager().getUploadResources("Asset", false);
						if (uploadResources != null) {
							for (int i = 0; i < uploadResources.length; i++) {
								UploadResource uploadResource = uploadResources[i];
								String resourceName = uploadResource
										.getUploadUsername();
								String uploadFile = uploadResource.getUploadFile();
								String uploadType = "Asset";
								String defaultContentType = 
										uploadResource.getDefaultContentType();
								LocalResource resource = new LocalResource(uploadType,
										resourceName, uploadFile, defaultContentType,
										false, uploadResource.getGroupIcon());
								this.localResources.add(resource);
							}
						}
					}
				} else if (CloudUploadControl.isDownloadAction(action)) {
					// nothing important
				}
			}
			Collections.sort(this.localResources,
					new LocalResourceComparator());
			doLocalSearch();
			// SELECTION:
			if (selectedResource != null) {
				String uploadFile = selectedResource.getUploadFile();
				if (uploadFile != null) {
					int selectionIndex = -1;
					int size = this.localList.getModel()
							.getSize();
					for (int i = 0; i < size; i++) {
						ItemHolder itemHolder = (ItemHolder) this.localList
								.getModel().getElementAt(i);
						if (itemHolder.getObject() == null) {
							continue;
						}
						LocalResource resource = (LocalResource) itemHolder
								.getObject();
						if (uploadFile.equals(resource.getUploadFile())) {
							selectionIndex = i;
							break;
						}
					}
					if (selectionIndex != -1) {
						this.localList.setSelectedIndex(selectionIndex);
					}
				}
			}
		} catch (Exception e) {
			Message.printError("CloudUploadPanel", e,
					"Error while set list with local resources");
		}
	}
	
	/**
	 * Busy while a job runs through processJob or while verifyFiles is checking resource files.
	 */
	private boolean isBusy() {
		if (this.processJob.processing()
				|| this.verifyFiles.verify()) {
			return true;
		}
		return false;
	}
	
	/**
	 * While busy, disables every input in the panel; the task manager's own controls are disabled
	 * only during verification. When not busy, the normal flag-driven states from
	 * updateEnabledState are restored.
	 */
	private void updateBusyState() {
		final boolean busy = isBusy();
		if (busy) {
			this.emailLabel.setEnabled(false);
			this.passwordLabel.setEnabled(false);
			this.welcomeLabel.setEnabled(false);
			this.userNameLabel.setEnabled(false);
			this.emailField.setEnabled(false);
			this.passwordField.setEnabled(false);
			this.signInButton.setEnabled(false);
			this.loginFeedbackArea.setEnabled(false);
			this.loginStatusLabel.setEnabled(false);
			this.environmentLabel.setEnabled(false);
			this.storageUsageLabel.setEnabled(false);
			this.storageSpaceCombo.setEnabled(false);
			this.actionCombo.setEnabled(false);
			this.resourceTypeCombo.setEnabled(false);
			this.models3DCheckBox.setEnabled(false);
			this.cloudSearchField.setEnabled(false);
			this.cloudList.setEnabled(false);
			this.localSearchField.setEnabled(false);
			this.localList.setEnabled(false);
			this.targetDirField.setEnabled(false);
			this.browseAction.setEnabled(false);
			this.overwriteCheckBox.setEnabled(false);
			this.resourceNameField.setEnabled(false);
			this.typeLabel.setEnabled(false);
			this.filesLabel.setEnabled(false);
			this.volumeLabel.setEnabled(false);
			this.datacenterLabel.setEnabled(false);
			this.resourceTypeValueLabel.setEnabled(false);
			this.numberOfFilesLabel.setEnabled(false);
			this.resourceSizeLabel.setEnabled(false);
			this.storageSpaceLabel.setEnabled(false);
			this.openLocationButton.setEnabled(false);
			this.termsCheckBox.setEnabled(false);
			this.termsLabel.setEnabled(false);
			if (this.verifyFiles.verify()) {
				getDesktop().getTaskManager().enabledComponents(this, false);
			}
		} else {
			updateEnabledState();
		}
	}

	/**
	 * Does nothing until the IMS connect panel exists. Shows a fresh indeterminate progress bar
	 * while the browser sign-in is pending, otherwise the shared sign-in button, which can only
	 * sit in one parent at a time.
	 */
	private void refreshBentleyConnectPanel() {
		if (this.bentleyConnectPanel != null) {
			this.bentleyConnectPanel.removeAll();
			if (this.bentleyLogin != null && bentleyLogin.busy()) {
				ToolProgressBar progressBar = new ToolProgressBar();
				this.bentleyConnectPanel.add(progressBar.getComponent());
				ProgressMonitor monitor = progressBar.getMonitor();
				monitor.newIndeterminateTask("Waiting...");
			} else {
				this.bentleyConnectPanel.add(this.signInButton);
			}
			this.bentleyConnectPanel.revalidate();
			this.bentleyConnectPanel.repaint();
		}
	}

	/**
	 * Clears and refills the sign-in section. Signed out, it shows the login-type radios plus
	 * either email, password and sign-in button, or the connect panel for IMS; signed in, it shows
	 * the user name, the same button relabelled "Sign Out", storage usage and the console button.
	 * A blank environment label selects the feedback area; otherwise a status row with the
	 * environment label is shown.
	 */
	private void rebuildLoginPanel() {
		this.loginContentPanel.removeAll();
		this.loginFeedbackArea.setText("");
		// Resets action and type without item events, so the login view always starts from a new
		// generic upload; the sign-in and sign-out paths call refreshUi afterwards to rebuild the
		// lists for that state.
		selectAction("new");
		selectResourceType("Generic");
		if (!hasMappingData()) {
			this.loginContentPanel.add(this.loginTypePanel, VerticalLayout
					.place(0, true));
			if (this.orbitAccountRadio.isSelected()) {
				// relevant only for Orbit Account
				this.loginContentPanel.add(this.emailLabel, VerticalLayout
						.place(5));
				this.loginContentPanel.add(this.emailField, VerticalLayout
						.place(0));
				this.loginContentPanel.add(this.passwordLabel, VerticalLayout
						.place(5));
				this.loginContentPanel.add(this.passwordField, VerticalLayout
						.place(0));
				this.signInButton.setText(Settings.getLanguage(
								"cloud_upload.button.sign_in", "Sign In"));
				JPanel signInPanel = OrbitComponents
						.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				signInPanel.add(this.signInButton);
				this.loginContentPanel.add(signInPanel, VerticalLayout.place(5, true));
			} else if (this.bentleyImsRadio.isSelected()) {
				// relevant only for Bentley IMS
				this.signInButton.setText(Settings.getLanguage(
								"cloud_upload.button.connect", "Connect"));
				this.bentleyConnectPanel = OrbitComponents
						.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				this.loginContentPanel.add(this.bentleyConnectPanel, VerticalLayout.place(5, true));
				refreshBentleyConnectPanel();
			}
			if (this.environmentLabel.getText().trim().length() == 0) {
				this.loginContentPanel.add(this.loginFeedbackArea, VerticalLayout
						.place(5, true));
			} else {
				JPanel statusPanel = OrbitComponents
						.createPanel(new HorizontalLayout());
				statusPanel.add(this.loginStatusLabel, HorizontalLayout
						.place(0));
				statusPanel.add(this.environmentLabel, HorizontalLayout
						.place(5));
				this.loginContentPanel.add(statusPanel, VerticalLayout.place(5, true));
			}
		} else {
			JPanel welcome = OrbitComponents.createPanel(new FlowLayout(
					FlowLayout.CENTER, 0, 0));
			welcome.add(this.welcomeLabel);
			this.loginContentPanel.add(welcome, VerticalLayout.place(0, true));
			// The user name comes from the request, so this branch requires mapping3DRequest to be
			// non-null, which hasMappingData guarantees.
			this.userNameLabel.setText(this.mapping3DRequest.getUserName());
			JPanel users = OrbitComponents.createPanel(new FlowLayout(
					FlowLayout.CENTER, 0, 0));
			users.add(this.userNameLabel);
			this.loginContentPanel.add(users, VerticalLayout.place(0, true));
			// relevant only for Bentley IMS:
			if (this.bentleyImsRadio.isSelected()) {
				refreshBentleyConnectPanel();
			}
			// actionPerformed uses hasMappingData, not this label, to decide between signing in
			// and signing out.
			this.signInButton.setText(Settings.getLanguage(
					"cloud_upload.button.sign_out", "Sign Out"));
			JPanel signOutPanel = OrbitComponents
					.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			signOutPanel.add(this.signInButton);
			this.loginContentPanel.add(signOutPanel, VerticalLayout.place(5, true));
			if (this.environmentLabel.getText().trim().length() == 0) {
				this.loginContentPanel.add(this.loginFeedbackArea, VerticalLayout
						.place(5, true));
			} else {
				JPanel statusPanel = OrbitComponents
						.createPanel(new HorizontalLayout());
				statusPanel.add(this.loginStatusLabel, HorizontalLayout
						.place(0));
				statusPanel.add(this.environmentLabel, HorizontalLayout
						.place(5));
				this.loginContentPanel.add(statusPanel, VerticalLayout.place(5, true));
			}
			this.loginContentPanel.add(this.storageUsageLabel, VerticalLayout.place(0, true));
			JPanel consolePanel = OrbitComponents
					.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			consolePanel.add(this.openConsoleButton);
			this.loginContentPanel.add(consolePanel, VerticalLayout.place(5, true));
		}
		this.loginContentPanel.revalidate();
		this.loginContentPanel.repaint();
	}
	
	/**
	 * Retitles the upload section after the selected action, falling back to "Process" for any
	 * other key; it only acts when the section's border is a RoundLineBorder, which the titled
	 * panel factory supplies.
	 */
	private void updateBorderTitle() {
		Border border = this.uploadSection.getBorder();
		if (border instanceof RoundLineBorder) {
			RoundLineBorder roundBorder = (RoundLineBorder) this.uploadSection
					.getBorder();
			String action = getSelectedAction();
			if (CloudUploadControl.isNewAction(action)) {
				roundBorder.setTitle(Settings.getLanguage("cloud_upload.label.upload", "Upload"));
			} else if (CloudUploadControl.isDeleteAction(action)) {
				roundBorder.setTitle(Settings.getLanguage("cloud_upload.label.delete", "Delete"));
			} else if (CloudUploadControl.isUpdateAction(action)) {
				roundBorder.setTitle(Settings.getLanguage("cloud_upload.label.update", "Update"));
			} else if (CloudUploadControl.isDownloadAction(action)) {
				roundBorder.setTitle(Settings.getLanguage("cloud_upload.label.download", "Download"));
			} else {
				roundBorder.setTitle(Settings.getLanguage("cloud_upload.label.Process", "Process"));
			}
			this.uploadSection.repaint();
		}
	}
	
	/**
	 * Login controls are always enabled here; the rest follow the availability flags. The target
	 * directory, browse and overwrite controls additionally need the download action, the 3D-model
	 * box needs the "Generic" type, and the task manager's start controls become ready only when
	 * the terms box is checked and registerEnabled is true.
	 */
	private void updateEnabledState() {
		this.emailLabel.setEnabled(true);
		this.passwordLabel.setEnabled(true);
		this.welcomeLabel.setEnabled(true);
		this.userNameLabel.setEnabled(true);
		this.emailField.setEnabled(true);
		this.passwordField.setEnabled(true);
		this.signInButton.setEnabled(true);
		this.loginFeedbackArea.setEnabled(true);
		this.loginStatusLabel.setEnabled(true);
		this.environmentLabel.setEnabled(true);
		this.storageUsageLabel.setEnabled(true);
		this.storageSpaceCombo.setEnabled(this.storageSpaceEnabled);
		this.actionCombo.setEnabled(this.actionEnabled);
		this.resourceTypeCombo.setEnabled(this.resourceTypeEnabled);
		this.models3DCheckBox.setEnabled(this.resourceTypeEnabled && isGenericType());
		this.cloudSearchField.setEnabled(this.cloudResourcesEnabled);
		this.cloudList.setEnabled(this.cloudResourcesEnabled);
		this.localSearchField.setEnabled(this.localResourcesEnabled);
		this.localList.setEnabled(this.localResourcesEnabled);
		String action = getSelectedAction();
		this.targetDirField.setEnabled(this.resourceDetailsEnabled && CloudUploadControl.isDownloadAction(action));
		this.browseAction.setEnabled(this.resourceDetailsEnabled && CloudUploadControl.isDownloadAction(action));
		this.overwriteCheckBox.setEnabled(this.resourceDetailsEnabled && CloudUploadControl.isDownloadAction(action));
		this.resourceNameField.setEnabled(this.resourceDetailsEnabled);
		this.typeLabel.setEnabled(this.resourceDetailsEnabled);
		this.filesLabel.setEnabled(this.resourceDetailsEnabled);
		this.volumeLabel.setEnabled(this.resourceDetailsEnabled);
		this.datacenterLabel.setEnabled(this.resourceDetailsEnabled);
		this.resourceTypeValueLabel.setEnabled(this.resourceDetailsEnabled);
		this.numberOfFilesLabel.setEnabled(this.resourceDetailsEnabled);
		this.resourceSizeLabel.setEnabled(this.resourceDetailsEnabled);
		this.storageSpaceLabel.setEnabled(this.resourceDetailsEnabled);
		this.openLocationButton.setEnabled(this.resourceDetailsEnabled);
		this.termsCheckBox.setEnabled(this.registerEnabled);
		this.termsLabel.setEnabled(this.registerEnabled);
		// registerEnabled is part of the condition as well, since the terms box can remain checked
		// from an earlier selection that no longer qualifies.
		boolean ready = this.termsCheckBox.isSelected()
				&& this.registerEnabled;
		getDesktop().getTaskManager().enabledComponents(this, ready);
	}
	
	/**
	 * The data center picker appears only for a new upload; for other actions the resource's data
	 * center is shown in the details table instead, and the open-location button is hidden. Lists:
	 * new shows local, update shows both, delete shows cloud, download shows cloud plus the target
	 * directory.
	 */
	private void updateSectionVisibility() {
		// DATACENTER:
		String action = getSelectedAction();
		if (CloudUploadControl.isNewAction(action)) {
			this.datacenterSection.setVisible(true);
			this.datacenterLabel.setVisible(false);
			this.storageSpaceLabel.setVisible(false);
			this.openLocationPanel.setVisible(true);
		} else {
			this.datacenterSection.setVisible(false);
			this.datacenterLabel.setVisible(true);
			this.storageSpaceLabel.setVisible(true);
			this.openLocationPanel.setVisible(false);
		}
		// RESOURCES:
		this.localResourcesSection.setVisible(false);
		this.cloudResourcesSection.setVisible(false);
		this.targetDirSection.setVisible(false);
		if (CloudUploadControl.isNewAction(action)) {
			this.localResourcesSection.setVisible(true);
		} else if (CloudUploadControl.isUpdateAction(action)) {
			this.localResourcesSection.setVisible(true);
			this.cloudResourcesSection.setVisible(true);
		} else if (CloudUploadControl.isDeleteAction(action)) {
			this.cloudResourcesSection.setVisible(true);
		} else if (CloudUploadControl.isDownloadAction(action)) {
			this.cloudResourcesSection.setVisible(true);
			this.targetDirSection.setVisible(true);
		}
	}
	
	/**
	 * Turns the storage space combo on only while signed in and applies the change at once.
	 */
	private void updateStorageSpaceAvailability() {
		this.storageSpaceEnabled = false;
		if (hasMappingData()) {
			this.storageSpaceEnabled = true;
		}
		updateEnabledState();
	}
	
	/**
	 * Turns the action combo on only while signed in and applies the change at once.
	 */
	private void updateActionAvailability() {
		this.actionEnabled = false;
		if (hasMappingData()) {
			this.actionEnabled = true;
		}
		updateEnabledState();
	}
	
	/**
	 * Swaps in the verify progress bar while verification runs, otherwise the name field, and then
	 * re-applies the busy state so inputs lock or unlock with the swap.
	 */
	protected void setVisibleResourcePanels() {
		this.visibleResourcePanel.removeAll();
		if (this.verifyFiles.verify()) {
			this.visibleResourcePanel.add(this.verifyProgressBar
					.getComponent());
		} else {
			this.visibleResourcePanel
					.add(this.resourceNameField);
		}
		this.visibleResourcePanel.revalidate();
		this.visibleResourcePanel.repaint();
		updateBusyState();
	}
	
	/**
	 * Fills the type, file count and size labels; typeCode only feeds the tooltip description from
	 * GeoDataFormats.
	 */
	protected void setResourceDetails(String type, String typeCode, 
			String numberOfFiles,
			String volumeBytes) {
		this.resourceTypeValueLabel.setText(type);
		this.resourceTypeValueLabel.setToolTipText(GeoDataFormats.getDescription(typeCode));
		this.numberOfFilesLabel.setText(numberOfFiles);
		this.resourceSizeLabel.setText(volumeBytes);
	}
	
	/**
	 * Clears the tab row selection and every detail label and disables the detail controls; it
	 * leaves the list selections alone.
	 */
	private void clearResourceSelection() {
		this.uploadTab.selectRow(null);
		this.resourceDetailsEnabled = false;
		this.resourceNameField.setText("");
		this.resourceTypeValueLabel.setText(" ");
		this.resourceTypeValueLabel.setToolTipText(null);
		this.numberOfFilesLabel.setText(" ");
		this.resourceSizeLabel.setText(" ");
		this.storageSpaceLabel.setText(" ");
		updateEnabledState();
	}
	
	/**
	 * Decides whether the selection can be run, after clearing the feedback, warning and progress.
	 * New needs a local resource; update needs both selections and a local file equal to the cloud
	 * resource's file; delete needs a cloud resource; download needs a cloud resource and an
	 * existing directory. For example, with overwrite unchecked, target "/tmp/out" and an existing
	 * "/tmp/out/scan.las" for resource "scan.las", the warning shows and running stays disabled.
	 */
	private void updateRegisterState() {
		this.registerEnabled = false;
		this.overwriteWarningLabel.setVisible(false);
		this.resourceFeedbackArea.setText("");
		ManageProjectUtils.clearProgressMonitor(this.progressBar);
		String action = getSelectedAction();
		if (CloudUploadControl.isNewAction(action)) {
			LocalResource selectedResource = getSelectedLocalResource();
			if (selectedResource != null) {
				this.registerEnabled = true;
			}
		} else if (CloudUploadControl.isUpdateAction(action)) {
			CloudResource selectedResource = getSelectedCloudResource();
			LocalResource selectedFile = getSelectedLocalResource();
			if (selectedResource != null && selectedFile != null) {
				boolean sameFile = selectedFile
						.sameFile(selectedResource.getResourceFile());
				this.registerEnabled = sameFile;
				Message.print("CloudUploadPanel", "Same file? " + sameFile);
			}
		} else if (CloudUploadControl.isDeleteAction(action)) {
			CloudResource selectedResource = getSelectedCloudResource();
			if (selectedResource != null) {
				this.registerEnabled = true;
			}
		} else if (CloudUploadControl.isDownloadAction(action)) {
			CloudResource selectedResource = getSelectedCloudResource();
			if (selectedResource != null) {
				String dirPath = this.targetDirField.getText();
				if (dirPath != null && dirPath.trim().length() > 0) {
					if (new File(dirPath).isDirectory()) {
						if (this.overwriteCheckBox.isSelected() == false) {
							File file = new File(new File(dirPath),
									selectedResource.getResourceName());
							if (file.exists()) {
								this.overwriteWarningLabel.setVisible(true);
								this.registerEnabled = false;
								// Clearing dirPath is the marker that stops the check below from
								// enabling the run.
								dirPath = null;
							}
						}
						if (dirPath != null) {
							this.registerEnabled = true;
						}
					}
				}
			}
		}
		updateEnabledState();
	}
	
	/**
	 * Static delegate so other classes can compute used storage without a panel instance.
	 */
	public static Long getTotalUsedStorage(Mapping3DUser mapping3DUser) {
		return CloudUploadControl.getTotalUsedStorage(mapping3DUser);
	}
	
	/**
	 * Produces "<used> of <total> used", where each amount is the manager's file-size text or the
	 * localised "Unknown" when the user record gives no number.
	 */
	private void displayStorageUsage(Mapping3DUser mapping3DUser) {
		String allAmount = null;
		Long storageAmount = mapping3DUser.getStorageAmount();
		if (storageAmount != null) {
			allAmount = CloudUploadManager
					.getFileSizeRepresentation(storageAmount);
		}
		if (allAmount == null) {
			allAmount = Settings.getLanguage("cloud_upload.label.unknown", "Unknown");
		}
		String usedAmount = null;
		Long usedStorage = getTotalUsedStorage(mapping3DUser);
		if (usedStorage != null) {
			usedAmount = CloudUploadManager
					.getFileSizeRepresentation(usedStorage);
		}
		if (usedAmount == null) {
			usedAmount = Settings.getLanguage("cloud_upload.label.unknown", "Unknown");
		}
		String allUsage = usedAmount + " of " + allAmount + " used";
		this.storageUsageLabel.setText(allUsage);
	}
	
	/**
	 * Runs the sign-in checks in order: user, permissions, mapping user, then resource request.
	 * Each failure shows its feedback, clears the status, environment and storage labels and
	 * returns null. On success the environment label is filled only when the environment is not
	 * "live", upper-cased, so "test" shows as "TEST".
	 */
	private Mapping3DRequest performLogin(Login login) {
		User user = CloudUploadControl.getUser(login);
		if (user == null) {
			this.loginFeedbackArea.setText(CloudUploadControl.getFeedbackUserNOK());
			this.loginStatusLabel.setText("");
			this.environmentLabel.setText("");
			this.storageUsageLabel.setText("");
			return null;
		}
		boolean admimistrator = CloudUploadControl.checkPermissions(user);
		if (!admimistrator) {
			this.loginFeedbackArea
					.setText(CloudUploadControl.getFeedbackAdministratorNOK());
			this.loginStatusLabel.setText("");
			this.environmentLabel.setText("");
			this.storageUsageLabel.setText("");
			return null;
		}
		Mapping3DUser mapping3DUser = CloudUploadControl.getMapping3DUser(login, user);
		if (mapping3DUser == null) {
			this.loginFeedbackArea
					.setText(CloudUploadControl.getFeedbackMapping3dUserNOK());
			this.loginStatusLabel.setText("");
			this.environmentLabel.setText("");
			this.storageUsageLabel.setText("");
			return null;
		}
		Mapping3DRequest mapping3DRequest = CloudUploadControl.getMapping3DResources(
				this.userDataPath, mapping3DUser);
		// A non-null response is an error message from fetching the resources; it is shown instead
		// of signing in.
		if (mapping3DRequest.getResponse() != null) {
			this.loginFeedbackArea.setText(mapping3DRequest.getResponse());
			this.loginStatusLabel.setText("");
			this.environmentLabel.setText("");
			this.storageUsageLabel.setText("");
			return null;
		}
		this.loginFeedbackArea.setText("");
		this.loginStatusLabel.setText(CloudUploadControl.getFeedbackLoginOK());
		String environment = CloudUploadControl.getEnvironment();
		String environmentUsage = "";
		if (environment.equalsIgnoreCase("live") == false) {
			environmentUsage = environment.toUpperCase();
		}
		this.environmentLabel.setText(environmentUsage);
		displayStorageUsage(mapping3DUser);
		
		{
			// log the available resources:
			int number = mapping3DRequest.size();
			Message.print("CloudUploadPanel", "Number of resources : " + number + " (user-id = " + mapping3DUser.getUserId() + ")");
			for (int i = 0; i < mapping3DRequest.size(); i++) {
				Mapping3DResource mapping3DResource = mapping3DRequest.getMapping3DResource(i);
				Message.print("CloudUploadPanel", " - Resource name : " + mapping3DResource.getResourceName() + " ("
						+ mapping3DResource.getResourceId() + ")");
			}
		}
		
		return mapping3DRequest;
	}
	
	/**
	 * Callback from the browser sign-in. It is ignored when already signed in; a null login clears
	 * the connect panel and asks the user to sign in through IMS. Otherwise it follows the same
	 * sequence as the sign-in button and finishes by showing the tab.
	 */
	protected void responseIMSLogin(IMSLogin imsLogin) {
		if (hasMappingData()) {
			String warning = "The 3DM Cloud extension is already logged in!";
			Message.printWarning("CloudUploadPanel", warning);
			return;
		}
		if (imsLogin == null) {
			String warning = "No IMS login available!";
			Message.printWarning("CloudUploadPanel", warning);
			if (this.bentleyConnectPanel != null) {
				this.bentleyConnectPanel.removeAll();
				this.bentleyConnectPanel.revalidate();
				this.bentleyConnectPanel.repaint();
			}
			this.loginFeedbackArea.setText(CloudUploadControl.getFeedbackLoginBentleyIMS());
			return;
		}
		Message.print("CloudUploadPanel", "SIGN IN VIA RESPONSE IMS LOGIN");
		Login login = new BentleyIMSLogin(imsLogin);
		this.mapping3DRequest = performLogin(login);
		if (this.mapping3DRequest != null) {
			// remember the bentley IMS login
			Mapping3D.bentleyIMSLogin = (BentleyIMSLogin) login;
			// inform; change of log in state
			getDesktop().getCloudUploadManager().informSignInOutListeners(true);
		}
		rebuildLoginPanel();
		this.uploadTab.refreshTab(this.mapping3DRequest);
		updateDatacenters();
		updateStorageSpaceAvailability();
		updateActionAvailability();
		{
			refreshUi();
		}
		showTab();
	}
	
	/**
	 * Validates the name, the local selection, its files, the storage space and the quota, then
	 * registers the new resource through CloudUploadControl; any failed check returns with
	 * feedback and leaves mapping3DResource null, so delegateTo and startNow stop. On success the
	 * upload manager is told of the new id, a job file is written for the chosen sign-in type, and
	 * the resource is added to the tab.
	 */
	private void registerResource() {
		Message.print("CloudUploadPanel", "REGISTER RESOURCE");
		this.mapping3DResource = null;
		this.resourceFeedbackArea.setText("");
		if (hasMappingData() == false) {
			Message.printError("CloudUploadPanel", "Already mapping resource");
			return;
		}
		String resourceId = this.resourceNameField.getText();
		if (resourceId.trim().length() == 0) {
			// CHECK name:
			// Nothing entered
			String feedback = CloudUploadControl.getFeedbackResourceEmpty();
			this.resourceFeedbackArea.setText(feedback);
			return;
		}
		LocalResource selectedResource = getSelectedLocalResource();
		if (selectedResource == null) {
			Message.printError("CloudUploadPanel", "No local resource");
			return;
		}
		
		String uploadType = selectedResource.getUploadType();
		String uploadFile = selectedResource.getUploadFile();
		String defaultContentType = selectedResource.getDefaultContentType();
		
		File uploadFileOld = new File(uploadFile);
		String uploadDir = uploadFileOld.getParent();
		
		// Returns bare file names in the upload file's folder, or null on failure; they are joined
		// to the folder with "/" below, so "/data/site/scan.las" with names "scan.las" and
		// "scan.prj" yields "/data/site/scan.las" and "/data/site/scan.prj".
		ArrayList fileListOld = CloudUploadControl.getFilterFiles(uploadDir, uploadFile);
		if (fileListOld == null) {
			String feedback = CloudUploadControl.getFeedbackRegisterResourceError();
			Message.printError("CloudUploadPanel", "Feedback : " + feedback);
			this.resourceFeedbackArea.setText(feedback);
			return;
		}
		
		ArrayList fileList = new ArrayList();
		for (int i = 0; i < fileListOld.size(); i++) {
			String fileName = (String) fileListOld.get(i);
			String filePath = uploadDir + "/" + fileName;
			fileList.add(filePath);
		}
		
		Properties metaData = getDesktop().getCloudUploadManager()
				.getMetaData(uploadType, uploadFile, defaultContentType);
		// Metadata may be null; when present it is tagged through setResourceCreatedBy with the
		// desktop's import-upload setting before being attached.
		if (metaData != null) {
			boolean importLayersEnabled = getDesktop().isImportUpload();
			CloudUploadControl.setResourceCreatedBy(importLayersEnabled, metaData);
			Message.print("CloudUploadPanel", "Print metadata : " + metaData.toString());
		}
		selectedResource.setResourceInfo(fileList, metaData);
		Long numberOfBytesLong = selectedResource.getNumberOfBytes();
		Message.print("CloudUploadPanel", "Number of bytes (local) : " + numberOfBytesLong);
		Long storageSpaceId = this.mapping3DRequest
				.getSelectedStorageSpaceId(this.storageSpaceCombo);
		Message.print("CloudUploadPanel", "Selected Storage Space Id : " + storageSpaceId);
		if (storageSpaceId == null) {
			// CASE: no storage space selected
			String feedback = CloudUploadControl.getFeedbackStorageSpace();
			Message.printError("CloudUploadPanel", "Feedback : " + feedback);
			this.resourceFeedbackArea.setText(feedback);
			return;
		}
		// The quota check uses the byte count computed by setResourceInfo from the file list just
		// attached.
		boolean exceeded = this.mapping3DRequest
				.storageExceeded(numberOfBytesLong);
		if (exceeded) {
			// CASE: exceeded
			String feedback = CloudUploadControl.getFeedbackResourceStorage();
			Message.printError("CloudUploadPanel", "Feedback : " + feedback);
			this.resourceFeedbackArea.setText(feedback);
			return;
		}
		
		// Only "Generic" resources with the 3D-model box checked are registered as 3D models.
		boolean resourceIsSymbol3DModel = isGenericType()
				&& this.models3DCheckBox.isSelected();
		Message.print("CloudUploadPanel", "Is new resource a 3D model? "
				+ resourceIsSymbol3DModel);
		this.mapping3DResource = CloudUploadControl.registerResource(
				this.mapping3DRequest, storageSpaceId, selectedResource,
				resourceId, resourceIsSymbol3DModel);
		
		if (this.mapping3DResource != null) {
			// RESOURCE CREATED OK
			
			String feedback = CloudUploadControl.getFeedbackRegisterResourceCreateOK();
			this.resourceFeedbackArea.setText(feedback);
			
			// RESOURCE
			
			Long createdResourceId = this.mapping3DResource.getResourceId();
			String resourceIdString = "" + createdResourceId;
			
			getDesktop().getCloudUploadManager().resourceRegistered(uploadType, uploadFile, 
					resourceIdString, this.mapping3DResource.getResourceName());
			
			// JOB
			
			boolean bentleyIms = this.bentleyImsRadio.isSelected();
			File jobFile = CloudUploadControl.writeNewResourceConfiguration(
					bentleyIms, this.userDataPath, this.mapping3DResource);
			this.mapping3DResource.setJobFile(jobFile);
			
			this.uploadTab.addResourceToTab(this.mapping3DResource);
			
		} else {
			// RESOURCE CREATED NOT ok
			
			String feedback = CloudUploadControl.getFeedbackRegisterResourceCreateNOK();
			Message.printError("CloudUploadPanel", "Feedback : " + feedback);
			this.resourceFeedbackArea.setText(feedback);
		}
	}
	
	/**
	 * When idle, refreshes the request, the lists and the storage label; while busy, only the tab
	 * is refreshed from a temporary request so the lists and the selection a running job relies on
	 * are left untouched.
	 */
	public void refresh() {
		if (!isBusy()) {
			refreshResourcesSymbols();
		} else {
			refreshResourcesSymbolsWhenBusy();
		}
	}
	
	/**
	 * Called when a row is picked in the tab. It switches to the update action and the resource's
	 * type (or "Generic" with the 3D-model box for models), rebuilds the UI, selects the matching
	 * cloud entry by id and shows the side-bar panel. It does nothing while signed out or busy.
	 */
	public void setSidebarIfSelectInTab(long resourceId, boolean is3DModel) {
		if (this.mapping3DRequest == null) {
			return;
		}
		if (!isBusy()) {
			Message.print("CloudUploadPanel", "Set sidebar (Resume) with resource id = " + resourceId + " (Is 3D model? "
					+ is3DModel + ")");
			// ACTION: Update
			selectAction("update");
			// RESOURCE TYPE
			if (is3DModel == false) {
				String uploadType = this.mapping3DRequest.getUploadType(resourceId);
				Message.print("CloudUploadPanel", "Set upload type = " + uploadType);
				selectResourceType(uploadType);
				this.models3DCheckBox.setSelected(false);
			} else {
				selectResourceType("Generic");
				this.models3DCheckBox.setSelected(true);
			}
			// refreshUi must run first: the type was changed without item events, and the cloud
			// list has to be rebuilt for the new action before the id search below.
			refreshUi();
			updateBorderTitle();
			// CHECK: Selection:
			int selectionIndex = -1;
			int size = this.cloudList.getModel().getSize();
			for (int i = 0; i < size; i++) {
				ItemHolder itemHolder = (ItemHolder) this.cloudList.getModel()
						.getElementAt(i);
				if (itemHolder.getObject() == null) {
					continue;
				}
				CloudResource resource = (CloudResource) itemHolder.getObject();
				if (resourceId == resource.getResourceID().longValue()) {
					selectionIndex = i;
					break;
				}
			}
			if (selectionIndex != -1) {
				this.cloudList.setSelectedIndex(selectionIndex);
			}
			// SIDEBAR:
			getWorkspace().getSidebarArea().showPanel(getPluginPanelSidebar());
		}
	}
	
	/**
	 * Reloads resources and symbols into the current request, then rebuilds the tab and both lists
	 * with init true, which drops the previous selections while keeping the search text.
	 */
	public void refreshResourcesSymbols() {
		boolean refresh = hasMappingData();
		Message.print("CloudUploadPanel", "Can refresh resources and symbols? "
				+ refresh);
		if (refresh) {
			CloudUploadControl.refreshMapping3DResources(this.userDataPath,
					this.mapping3DRequest);
			CloudUploadControl
					.refreshMapping3DSymbols(this.userDataPath, this.mapping3DRequest);
			this.uploadTab.refreshTab(this.mapping3DRequest);
			updateResourceTypeAvailability();
			refreshCloudResources(true, false);
			refreshLocalResources(true, false);
			displayStorageUsage(this.mapping3DRequest.getMapping3DUser());
		}
	}
	
	/**
	 * Loads into a throw-away request for the same user, so only the tab changes and
	 * mapping3DRequest stays as it was during the job.
	 */
	public void refreshResourcesSymbolsWhenBusy() {
		boolean refresh = hasMappingData();
		Message.print("CloudUploadPanel", "Can refresh resources and symbols (busy)? "
				+ refresh);
		if (refresh) {
			Mapping3DRequest temp = new Mapping3DRequest(this.mapping3DRequest
					.getMapping3DUser());
			CloudUploadControl.refreshMapping3DResources(this.userDataPath,
					temp);
			CloudUploadControl.refreshMapping3DSymbols(this.userDataPath, temp);
			this.uploadTab.refreshTab(temp);
		}
	}
	
	/**
	 * Writes a delete job for the selected cloud resource; only when a job file is written does
	 * mapping3DResource take the cloud resource and its job file. Without a cloud selection it
	 * leaves mapping3DResource null.
	 */
	private void deleteResource() {
		this.mapping3DResource = null;
		this.resourceFeedbackArea.setText("");
		if (hasMappingData()) {
			CloudResource selectedResource = getSelectedCloudResource();
			if (selectedResource != null) {
				boolean bentleyIms = this.bentleyImsRadio.isSelected();
				Long resourceId = selectedResource.getResourceID();
				File jobFile = CloudUploadControl.writeDeleteResourceConfiguration(bentleyIms,
						this.userDataPath, resourceId);
				if (jobFile != null) {
					this.mapping3DResource = selectedResource
							.getMapping3DResource();
					this.mapping3DResource.setJobFile(jobFile);
					String feedback = CloudUploadControl.getFeedbackRegisterResourceDeleteOK();
					this.resourceFeedbackArea.setText(feedback);
				} else {
					String feedback = CloudUploadControl.getFeedbackRegisterResourceDeleteNOK();
					this.resourceFeedbackArea.setText(feedback);
				}
			}
		}
	}
	
	/**
	 * Checks the name and the local selection, rebuilds the local file list without metadata, then
	 * needs a cloud selection. It sends the name through updateMetaDataResource, and only after
	 * that succeeds checks the quota, comparing the new byte count with the cloud resource's
	 * current size, before writing an update job. Any failure shows feedback and leaves
	 * mapping3DResource null.
	 */
	private void updateResource() {
		this.mapping3DResource = null;
		this.resourceFeedbackArea.setText("");
		if (hasMappingData()) {
			String userName = this.resourceNameField.getText();
			if (userName.trim().length() == 0) {
				// CHECK name:
				// Nothing entered
				String feedback = CloudUploadControl.getFeedbackResourceEmpty();
				this.resourceFeedbackArea.setText(feedback);
				return;
			}
			LocalResource selectedResource = getSelectedLocalResource();
			if (selectedResource != null) {
				String uploadFile = selectedResource.getUploadFile();
				File uploadFileOld = new File(uploadFile);
				String uploadDir = uploadFileOld.getParent();
				
				ArrayList fileListOld = CloudUploadControl.getFilterFiles(uploadDir, uploadFile);
				if (fileListOld != null) {
					ArrayList fileList = new ArrayList();
					for (int i = 0; i < fileListOld.size(); i++) {
						String fileName = (String) fileListOld.get(i);
						String filePath = uploadDir + "/" + fileName;
						fileList.add(filePath);
					}
					
					// no metadata on update
					Properties metaData = null;
					selectedResource.setResourceInfo(fileList, metaData);
					Long numberOfBytesLong = selectedResource
							.getNumberOfBytes();
					Message.print("CloudUploadPanel",
							"Number of bytes (local) : " + numberOfBytesLong);
					
					// CLOUD
					
					CloudResource selectedCloudResource = getSelectedCloudResource();
					if (selectedCloudResource == null) {
						Message.printError("CloudUploadPanel", "No cloud resource");
						return;
					}
					Long resourceId = selectedCloudResource.getResourceID();
					String accessToken = this.mapping3DRequest
							.getAccessToken();
					boolean importLayersEnabled = getDesktop().isImportUpload();
					boolean done = CloudUploadControl.updateMetaDataResource(
							importLayersEnabled, accessToken, resourceId, 
							userName);
					// The quota check runs only after the metadata call has returned true, so a
					// quota failure reaches this point with that call already made.
					if (done) {
						// check for disk capacity exceeded:
						Long oldBytes = selectedCloudResource
								.getNumberOfBytes();
						Message.print("CloudUploadPanel",
								"Number of bytes (cloud) : " + oldBytes);
						boolean efficient = this.mapping3DRequest
								.checkAvailableStorageVolume(numberOfBytesLong,
										oldBytes);
						if (!efficient) {
							// CASE: disk capacity exceeded
							String feedback = CloudUploadControl.getFeedbackResourceStorage();
							Message.printError("CloudUploadPanel", "Feedback : "
									+ feedback);
							this.resourceFeedbackArea.setText(feedback);
							return;
						}
						boolean bentleyIms = this.bentleyImsRadio
								.isSelected();
						{
							// JOB
							File jobFile = CloudUploadControl.writeUpdateResourceConfiguration(
									bentleyIms, this.userDataPath,
									resourceId, uploadFile);
							if (jobFile == null) {
								String feedback = CloudUploadControl
										.getFeedbackUpdateResourceNOK();
								this.resourceFeedbackArea
										.setText(feedback);
							} else {
								this.mapping3DResource = selectedCloudResource
										.getMapping3DResource();
								this.mapping3DResource
										.setJobFile(jobFile);
								String feedback = CloudUploadControl.getFeedbackRegisterResourceUpdateOK();
								this.resourceFeedbackArea
										.setText(feedback);
							}
						}
					} else {
						// FAILED UPDATE META DATA
						
						String feedback = CloudUploadControl.getFeedbackUpdateMetaDataNOK();
						this.resourceFeedbackArea.setText(feedback);
					}
				} else {
					String feedback = CloudUploadControl.getFeedbackRegisterResourceError();
					Message.printError("CloudUploadPanel", "Feedback : " + feedback);
					this.resourceFeedbackArea.setText(feedback);
					return;
				}
			} else {
				Message.printError("CloudUploadPanel", "No local resource");
			}
		}
	}
	
	/**
	 * Writes a download job for the selected cloud resource into the target directory;
	 * File.getPath normalises the typed path before it is stored in the job. Without a cloud
	 * selection it leaves mapping3DResource null.
	 */
	private void downloadResource() {
		this.mapping3DResource = null;
		this.resourceFeedbackArea.setText("");
		if (hasMappingData()) {
			CloudResource selectedResource = getSelectedCloudResource();
			if (selectedResource != null) {
				boolean bentleyIms = this.bentleyImsRadio.isSelected();
				Long resourceId = selectedResource.getResourceID();
				String uploadFile = selectedResource.getResourceName();
				String dirFile = new File(this.targetDirField.getText()).getPath();
				File jobFile = CloudUploadControl.writeDownloadResourceConfiguration(bentleyIms,
						this.userDataPath, resourceId, uploadFile, dirFile);
				if (jobFile != null) {
					this.mapping3DResource = selectedResource
							.getMapping3DResource();
					this.mapping3DResource.setJobFile(jobFile);
					String feedback = CloudUploadControl.getFeedbackRegisterResourceDeleteOK();
					this.resourceFeedbackArea.setText(feedback);
				} else {
					String feedback = CloudUploadControl.getFeedbackRegisterResourceDeleteNOK();
					this.resourceFeedbackArea.setText(feedback);
				}
			}
		}
	}
	
	/**
	 * Refresh callback from the upload manager. It may arrive before init, so it waits until
	 * processJob and the components exist, and it skips refreshing while busy. It keeps the
	 * selections (init false) but clears both search fields (reset true).
	 */
	public void refreshUploadResources() {
		if (this.processJob == null || this.verifyFiles == null) {
			return;
		}
		if (isBusy()) {
			Message.print("CloudUploadPanel", "Busy with processing a job or verify resource files!");
			return;
		}
		if (this.sidebarContent != null) {
			updateResourceTypeAvailability();
			refreshCloudResources(false, true);
			refreshLocalResources(false, true);
		}
	}
	
	/**
	 * Drops any prepared job, rebuilds both lists without their old selections, then adjusts the
	 * sections, clears the details and recomputes whether a run is possible, in that order,
	 * because updateRegisterState reads the freshly emptied selections.
	 */
	private void refreshUi() {
		this.mapping3DResource = null;
		updateResourceTypeAvailability();
		refreshCloudResources(true, true);
		refreshLocalResources(true, true);
		updateSectionVisibility();
		clearResourceSelection();
		updateRegisterState();
	}
	
	/**
	 * For IMS, reuses a remembered login or starts the browser sign-in and returns null; the
	 * result arrives later in responseIMSLogin. For the account option, builds a login from email
	 * and password, stores them in the login file and then runs performLogin, so the credentials
	 * are written before the sign-in result is known.
	 */
	private Mapping3DRequest verifyConnection() {
		Message.print("CloudUploadPanel", "VERIFY CONNECTION");
		boolean orbitAccount = this.orbitAccountRadio.isSelected();
		Message.print("CloudUploadPanel", "Via Orbit Account? " + orbitAccount);
		if (!orbitAccount) {
			if (Mapping3D.bentleyIMSLogin != null) {
				Message.print("CloudUploadPanel", "We have already a bentley IMS Login!");
				return performLogin(Mapping3D.bentleyIMSLogin);
			}
			// sign in via the system browser; answered in responseIMSLogin
			this.bentleyLogin = new DoBentleyDesktopLogin(this);
			this.bentleyLogin.startAction();
			this.loginFeedbackArea.setText(CloudUploadControl.getFeedbackLoginSystemBrowser());
			this.loginStatusLabel.setText("");
			this.environmentLabel.setText("");
			this.storageUsageLabel.setText("");
			return null;
		}
		String email = this.emailField.getText();
		String password = this.passwordField.getText();
		Login login = CloudUploadControl.createLogin(getDesktop().isImportUpload(), email, password);
		if (login == null) {
			this.loginFeedbackArea.setText(CloudUploadControl.getFeedbackLoginNOK());
			this.loginStatusLabel.setText("");
			this.environmentLabel.setText("");
			this.storageUsageLabel.setText("");
			return null;
		}
		CloudUploadControl.writeLoginFile(this.userDataPath, email, password);
		return performLogin(login);
	}
	
	/**
	 * Routes button and check-box clicks. The sign-in button signs in or out depending on
	 * hasMappingData; both paths rebuild the login panel, the tab, the data centers, the
	 * availability flags and the lists, in that order. Sign-out also clears the stored login file,
	 * the credentials and the terms box.
	 */
	public void actionPerformed(ActionEvent event) {
		if (this.orbitAccountRadio == event.getSource() || bentleyImsRadio == event.getSource()) {
			rebuildLoginPanel();
		} else if (this.signInButton == event.getSource()) {
			// SIGN IN OR SIGN OUT:
			if (hasMappingData() == false) {
				Message.print("CloudUploadPanel", "SIGN IN");
				// SIGN IN
				this.mapping3DRequest = verifyConnection();
				// Only a successful sign-in informs the listeners; a failed or pending one still
				// runs the rebuild below so the panel reflects the signed-out state.
				if (this.mapping3DRequest != null) {
					getDesktop().getCloudUploadManager().informSignInOutListeners(true);
				}
				rebuildLoginPanel();
				this.uploadTab.refreshTab(this.mapping3DRequest);
				updateDatacenters();
				updateStorageSpaceAvailability();
				updateActionAvailability();
				refreshUi();
				showTab();
			} else {
				Message.print("CloudUploadPanel", "SIGN OUT");
				// SIGN OUT
				this.mapping3DRequest = null;
				getDesktop().getCloudUploadManager().informSignInOutListeners(false);
				this.loginFeedbackArea.setText(" ");
				this.loginStatusLabel.setText(" ");
				this.environmentLabel.setText(" ");
				CloudUploadControl.clearLoginFile(this.userDataPath);
				this.emailField.setText("");
				this.passwordField.setText("");
				this.termsCheckBox.setSelected(false);
				rebuildLoginPanel();
				this.uploadTab.refreshTab(this.mapping3DRequest);
				updateDatacenters();
				updateStorageSpaceAvailability();
				updateActionAvailability();
				refreshUi();
			}
		} else if (this.models3DCheckBox == event.getSource()) {
			refreshUi();
		} else if (this.openLocationButton == event.getSource()) {
			try {
				LocalResource selectedResource =
						getSelectedLocalResource();
				if (selectedResource != null) {
					
					String uploadFile =
							selectedResource.getUploadFile();
					if (uploadFile != null) {
						CursorManager.setBusyCursor();
						Desktop desktop = Desktop.getDesktop();
						// Opens the folder holding the upload file in the system file manager; if
						// the open fails, the catch clears the busy cursor and shows a warning
						// dialog.
						desktop.open(new File(uploadFile).getParentFile());
						CursorManager.clearBusyCursor();
					}
				}
			} catch(Exception e) {
				CursorManager.clearBusyCursor();
				Message.printError("CloudUploadPanel", e, "Error while open location");
				String title = Settings.getLanguage("cloud_upload.open_location.dialog.title", "Open location");
				String message = Settings.getLanguage("cloud_upload.open_location.dialog.message",
						"The file doesn't exist!");
				MessageDialog.showWarningDialog(null, message, title);
			}
		} else if (this.openConsoleButton == event.getSource()) {
			try {
				String url = CloudUploadControl.getConsoleResourcesUrl();
				Message.print("CloudUploadPanel", "Open console with resources : " + url);
				if (url != null) {
					Desktop desktop = Desktop.getDesktop();
					// Opens the console address from CloudUploadControl in the system browser; a
					// null address does nothing.
					desktop.browse(new URI(url));
				}
			} catch(Exception e) {
				Message.printError("CloudUploadPanel", e, "Error while open console");
			}
		} else if (this.termsCheckBox == event.getSource()) {
			// CHECKED has changed, add to enabling of delegate to or
			// starting process now
			updateEnabledState();
		} else if (this.overwriteCheckBox == event.getSource()) {
			updateRegisterState();
		}
	}
	
	/**
	 * Swing fires a DESELECTED and a SELECTED event for each combo change; only the latter is
	 * handled, so the UI is rebuilt once per change. An action change also retitles the upload
	 * section.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (this.ignoreItemEvents) {
			return;
		}
		if (event.getStateChange() == ItemEvent.DESELECTED) {
			// only relevant to check selected items
			return;
		}
		if (this.actionCombo == event.getSource()) {
			// ITEM:
			refreshUi();
			updateBorderTitle();
		} else if (this.resourceTypeCombo == event.getSource()) {
			// ITEM:
			refreshUi();
		}
	}
	
	/**
	 * Ignores intermediate events while the user drags. Cloud-list changes fill the details for
	 * delete and download, and for update combine the cloud selection with the local file;
	 * local-list changes show the resource and start file verification for new and update. Both
	 * paths end by recomputing enabled states and whether a run is possible.
	 */
	public void valueChanged(ListSelectionEvent event) {
		if (event.getValueIsAdjusting()) {
			return;
		}
		if (this.cloudList == event.getSource()) {
			this.mapping3DResource = null;
			String action = getSelectedAction();
			if (CloudUploadControl.isNewAction(action)) {
				// nothing important
			} else if (CloudUploadControl.isDeleteAction(action)) {
				this.uploadTab.selectRow(null);
				this.resourceDetailsEnabled = false;
				this.resourceNameField.setText("");
				this.resourceTypeValueLabel.setText(" ");
				this.resourceTypeValueLabel.setToolTipText(null);
				this.numberOfFilesLabel.setText(" ");
				this.resourceSizeLabel.setText(" ");
				this.storageSpaceLabel.setText(" ");
				CloudResource selectedResource = getSelectedCloudResource();
				if (selectedResource != null) {
					// CASE: Select cloud resource -> delete
					showTab();
					this.uploadTab.selectRow(selectedResource.getResourceID());
					this.resourceDetailsEnabled = true;
					this.resourceNameField.setText(selectedResource
							.getResourceName());
					Message.print("CloudUploadPanel", "-Selected cloud resource : "
							+ selectedResource.getResourceID());
					// The name is read-only for delete and download because it names an existing
					// cloud resource; update and new leave it editable.
					this.resourceNameField.setEditable(false);
					this.resourceNameField.setCaretPosition(0);
					this.resourceTypeValueLabel.setText(selectedResource.getResourceType() + "");
					this.resourceTypeValueLabel.setToolTipText(GeoDataFormats.getDescription(
							selectedResource.getResourceType()));
					this.numberOfFilesLabel.setText(selectedResource
							.getNumberOfFiles() + "");
					this.resourceSizeLabel
							.setText(CloudUploadManager
									.getFileSizeRepresentation(selectedResource
											.getNumberOfBytes()));
					this.storageSpaceLabel.setText(this.mapping3DRequest
							.getStorageSpaceName(selectedResource
									.geStorageSpaceId()));
				}
			} else if (CloudUploadControl.isUpdateAction(action)) {
				this.uploadTab.selectRow(null);
				this.resourceDetailsEnabled = false;
				this.resourceNameField.setText("");
				LocalResource selectedFile = getSelectedLocalResource();
				if (selectedFile != null) {
					this.resourceNameField.setText(selectedFile
							.getResourceName());
				}
				this.storageSpaceLabel.setText(" ");
				CloudResource selectedResource = getSelectedCloudResource();
				if (selectedResource != null) {
					// CASE: Select cloud resource -> update
					showTab();
					this.uploadTab.selectRow(selectedResource.getResourceID());
					// Update details are only enabled once both a local file and a cloud resource
					// are chosen.
					if (selectedFile != null) {
						this.resourceDetailsEnabled = true;
					}
					this.resourceNameField.setText(selectedResource
							.getResourceName());
					Message.print("CloudUploadPanel", "-Selected cloud resource : "
							+ selectedResource.getResourceID());
					this.resourceNameField.setEditable(true);
					this.resourceNameField.setCaretPosition(0);
					this.storageSpaceLabel.setText(this.mapping3DRequest
							.getStorageSpaceName(selectedResource
									.geStorageSpaceId()));
				}
			} else if (CloudUploadControl.isDownloadAction(action)) {
				this.uploadTab.selectRow(null);
				this.resourceDetailsEnabled = false;
				this.resourceNameField.setText("");
				this.resourceTypeValueLabel.setText(" ");
				this.resourceTypeValueLabel.setToolTipText(null);
				this.numberOfFilesLabel.setText(" ");
				this.resourceSizeLabel.setText(" ");
				this.storageSpaceLabel.setText(" ");
				CloudResource selectedResource = getSelectedCloudResource();
				if (selectedResource != null) {
					// CASE: Select cloud resource -> download
					showTab();
					this.uploadTab.selectRow(selectedResource.getResourceID());
					this.resourceDetailsEnabled = true;
					this.resourceNameField.setText(selectedResource
							.getResourceName());
					Message.print("CloudUploadPanel", "-Selected cloud resource : "
							+ selectedResource.getResourceID());
					this.resourceNameField.setEditable(false);
					this.resourceNameField.setCaretPosition(0);
					this.resourceTypeValueLabel.setText(selectedResource.getResourceType() + "");
					this.resourceTypeValueLabel.setToolTipText(GeoDataFormats.getDescription(
							selectedResource.getResourceType()));
					this.numberOfFilesLabel.setText(selectedResource
							.getNumberOfFiles() + "");
					this.resourceSizeLabel
							.setText(CloudUploadManager
									.getFileSizeRepresentation(selectedResource
											.getNumberOfBytes()));
					this.storageSpaceLabel.setText(this.mapping3DRequest
							.getStorageSpaceName(selectedResource
									.geStorageSpaceId()));
				}
			}
			// always:
			updateEnabledState();
			updateRegisterState();
		}
		if (this.localList == event.getSource()) {
			this.mapping3DResource = null;
			String action = getSelectedAction();
			if (CloudUploadControl.isNewAction(action)) {
				this.resourceDetailsEnabled = false;
				this.resourceNameField.setText("");
				this.resourceTypeValueLabel.setText(" ");
				this.resourceTypeValueLabel.setToolTipText(null);
				this.numberOfFilesLabel.setText(" ");
				this.resourceSizeLabel.setText(" ");
				LocalResource selectedResource = getSelectedLocalResource();
				if (selectedResource != null) {
					// CASE: Select local resource -> upload
					this.getDesktop().getCloudUploadManager().showResource(
							false, selectedResource.getUploadType(),
							selectedResource.getUploadFile());
					this.resourceDetailsEnabled = true;
					this.resourceNameField.setText(selectedResource
							.getResourceName());
					String uploadFile = selectedResource.getUploadFile();
					Message.print("CloudUploadPanel", "-Selected cloud resource : "
							+ uploadFile);
					String defaultContentType = selectedResource.getDefaultContentType();
					Message.print("CloudUploadPanel", "-Default content type : "
							+ defaultContentType);
					// The content type label gets a " - " prefix when non-empty, so "LAS" becomes
					// " - LAS" and an empty label adds nothing to the verifier's text.
					String type = CloudUploadManager.getLabelFromDefaultContentType(
							defaultContentType);
					if (type.trim().length() != 0) {
						type = " - " + type;
					}
					this.resourceNameField.setEditable(true);
					this.resourceNameField.setCaretPosition(0);
					// Starts the background check of the resource files; while it runs, isBusy is
					// true and the panel is locked.
					this.verifyFiles.startVerify(uploadFile, type);
				}
			} else if (CloudUploadControl.isDeleteAction(action)) {
				// nothing important
			} else if (CloudUploadControl.isUpdateAction(action)) {
				this.resourceDetailsEnabled = false;
				this.resourceNameField.setText("");
				CloudResource selectedResource = getSelectedCloudResource();
				if (selectedResource != null) {
					this.resourceNameField.setText(selectedResource
							.getResourceName());
				}
				this.resourceTypeValueLabel.setText(" ");
				this.resourceTypeValueLabel.setToolTipText(null);
				this.numberOfFilesLabel.setText(" ");
				this.resourceSizeLabel.setText(" ");
				LocalResource selectedFile = getSelectedLocalResource();
				if (selectedFile != null) {
					// CASE: Select local resource -> update
					this.getDesktop().getCloudUploadManager().showResource(
							false, selectedFile.getUploadType(),
							selectedFile.getUploadFile());
					if (selectedResource != null) {
						this.resourceDetailsEnabled = true;
						this.resourceNameField.setText(selectedResource.getResourceName());
					} else {
						this.resourceNameField.setText(selectedFile
								.getResourceName());
					}
					String uploadFile = selectedFile.getUploadFile();
					Message.print("CloudUploadPanel", "-Selected cloud resource : "
							+ uploadFile);
					String defaultContentType = selectedFile.getDefaultContentType();
					Message.print("CloudUploadPanel", "-Default content type : "
							+ defaultContentType);
					String type = CloudUploadManager.getLabelFromDefaultContentType(defaultContentType);
					if (type.trim().length() != 0) {
						type = " - " + type;
					}
					this.verifyFiles.startVerify(uploadFile, type);
				}
			} else if (CloudUploadControl.isDownloadAction(action)) {
				// nothing important
			}
			// always:
			updateEnabledState();
			updateRegisterState();
		}
	}
	
	/**
	 * Gives the task list a label for saved "CloudJob" tasks and returns null for other types. A
	 * missing job file yields MESSAGE_5; otherwise the job file is read and canStartJobFile
	 * supplies the label, with MESSAGE_6 when it returns null. Exceptions are logged and give
	 * null.
	 */
	public String getLabel(ProcessTask processTask) {
		try {
			String processType = processTask.getTaskType();
			if (processType.equals("CloudJob") == false) {
				return null;
			}
			ImportTask task = processTask.getImportTask();
			File jobFile = task.getLocationFile();
			boolean exists = FileSystem
					.exists(jobFile.getAbsolutePath());
			if (exists == false) {
				// this file does not exist:
				return TaskSeriesManager.MESSAGE_5;
			}
			Properties properties = new Properties();
			UploadTool.readLoginFromFile(jobFile.getAbsolutePath(), properties);
			String label = UploadTool
					.canStartJobFile(properties);
			if (label != null) {
				return label;
			} else {
				return TaskSeriesManager.MESSAGE_6;
			}
		} catch(Exception e) {
			Message.printError("CloudUploadPanel", e,
					"Error while get label 'CloudJob'");
			return null;
		}
	}
	
	/**
	 * Runs a saved "CloudJob" task from its job file and reports the outcome through the task's
	 * progress: failed for a missing file or action, cancelled when the monitor asked to cancel,
	 * ready on success, error on an exception. Tasks of other types are ignored.
	 */
	public void processTask(ProcessTask processTask) {
		String processType = processTask.getTaskType();
		if (processType.equals("CloudJob") == false) {
			// this task is for a different process:
			return;
		}
		Message.print("CloudUploadPanel", "Process Task : " + processType);
		try {
			ImportTask task = processTask.getImportTask();
			File jobFile = task.getLocationFile();
			boolean exists = FileSystem
					.exists(jobFile.getAbsolutePath());
			if (exists == false) {
				// this file does not exist:
				Message.print("CloudUploadPanel", "Cloud Job failed, no job file found");
				// set progress state to finished:
				processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			String action = task.getAction();
			if (action == null) {
				Message.print("CloudUploadPanel", "Cloud Job failed, no job action found");
				// set progress state to finished:
				processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			} else {
				Message.print("CloudUploadPanel", "The job action is : " + action);
			}
			ProgressMonitor monitor = processTask.getProgressMonitor();
			String filePath = jobFile.getPath();
			boolean good = ProcessJob.doJob(filePath, monitor);
			// Cancellation is checked before the job's result, so a cancelled job is reported as
			// cancelled even if doJob returned true.
			if (monitor.shouldCancel()) {
				Message.print("CloudUploadPanel", "Cancelled the Cloud Job");
				// set progress state to finished:
				processTask.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
				return;
			}
			if (good) {
				Message.print("CloudUploadPanel", "Successfully Cloud Job");
				// set progress state to finished:
				processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
				return;
			} else {
				Message.print("CloudUploadPanel", "Cloud Job failed");
				// set progress state to finished:
				processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
		} catch(Exception e) {
			Message.printError("CloudUploadPanel", e,
					"Error while process task 'CloudJob'");
			processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
		}
	}
	
	/**
	 * Deletes the job file of a removed "CloudJob" task if it still exists; other task types are
	 * ignored and errors are only logged.
	 */
	public void removeTask(ProcessTask processTask) {
		String processType = processTask.getTaskType();
		if (processType.equals("CloudJob") == false) {
			// this task is for a different process:
			return;
		}
		Message.print("CloudUploadPanel", "Process Task : " + processType);
		try {
			ImportTask task = processTask.getImportTask();
			File jobFile = task.getLocationFile();
			boolean exists = FileSystem
					.exists(jobFile.getAbsolutePath());
			if (exists) {
				// only when the file exists
				CloudUploadControl.deleteJobFile(jobFile);
			}
		} catch(Exception e) {
			Message.printError("CloudUploadPanel", e,
					"Error while remove task 'CloudJob'");
		}
	}
	
	/**
	 * Called at the end of a job: marks the bar finished, releases the task manager's process for
	 * this panel, shows the success text for the current action and re-applies the busy state.
	 */
	protected void finishedMonitor() {
		ManageProjectUtils.finishedAnalyzing(this.progressBar);
		getDesktop().getTaskManager().cancelProcess(this);
		String action = getSelectedAction();
		if (CloudUploadControl.isNewAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_CREATE_DONE);
		} else if (CloudUploadControl.isDeleteAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_DELETE_DONE);
		} else if (CloudUploadControl.isUpdateAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_UPDATE_DONE);
		} else if (CloudUploadControl.isDownloadAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_DOWNLOAD_DONE);
		}
		updateBusyState();
	}
	
	/**
	 * Marks the bar cancelled, releases the process, clears the feedback and unlocks the panel
	 * through updateBusyState.
	 */
	protected void cancelledMonitor() {
		ManageProjectUtils.cancelledAnalyzing(this.progressBar);
		getDesktop().getTaskManager().cancelProcess(this);
		this.resourceFeedbackArea.setText("");
		updateBusyState();
	}
	
	/**
	 * Marks the bar failed, releases the process, shows the failure text for the current action
	 * and re-applies the busy state.
	 */
	protected void failedMonitor() {
		ManageProjectUtils.failedAnalyzing(this.progressBar);
		getDesktop().getTaskManager().cancelProcess(this);
		String action = getSelectedAction();
		if (CloudUploadControl.isNewAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_CREATE_FAILED);
		} else if (CloudUploadControl.isDeleteAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_DELETE_FAILED);
		} else if (CloudUploadControl.isUpdateAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_UPDATE_FAILED);
		} else if (CloudUploadControl.isDownloadAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_DOWNLOAD_FAILED);
		}
		updateBusyState();
	}
	
	/**
	 * Resets the bar and shows the "busy" text for the current action; the feedback reflects the
	 * action selected when the job starts.
	 */
	protected void startMonitor() {
		ManageProjectUtils.clearProgressMonitor(this.progressBar);
		String action = getSelectedAction();
		if (CloudUploadControl.isNewAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_CREATE_BUSY);
		} else if (CloudUploadControl.isDeleteAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_DELETE_BUSY);
		} else if (CloudUploadControl.isUpdateAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_UPDATE_BUSY);
		} else if (CloudUploadControl.isDownloadAction(action)) {
			this.resourceFeedbackArea.setText(CloudUploadControl.JOB_FEEDBACK_DOWNLOAD_BUSY);
		}
		updateBusyState();
	}
	
	/**
	 * Saves the current selection as a task instead of running it. A full product license is
	 * required. The action's preparation method must leave mapping3DResource with a job file; the
	 * task is then saved with the resource name and action key as its location hint, and the lists
	 * are refreshed. Any missing piece or exception returns false.
	 */
	public boolean delegateTo() {
		try {
			// check product license:
			if (!Resources.checkFullLicensedProduct(true)) {
				String warning = "There is a demo/trial/academic licensed product.";
				Message.printWarning("CloudUploadPanel", warning);
				return false;
			}
			Message.print("CloudUploadPanel", "Save Cloud Job");
			// REGISTER:
			String action = getSelectedAction();
			if (CloudUploadControl.isNewAction(action)) {
				registerResource();
			} else if (CloudUploadControl.isDeleteAction(action)) {
				deleteResource();
			} else if (CloudUploadControl.isUpdateAction(action)) {
				updateResource();
			} else if (CloudUploadControl.isDownloadAction(action)) {
				downloadResource();
			}
			if (this.mapping3DResource == null) {
				Message.printError("CloudUploadPanel", "Save task : no mapping resource");
				return false;
			}
			// JOB:
			File jobFile = this.mapping3DResource.getJobFile();
			if (jobFile == null) {
				Message.printError("CloudUploadPanel", "Save task : no job file");
				return false;
			}
			// TASK NAME:
			String name = this.mapping3DResource.getResourceName();
			String job = getSelectedAction();
			String[] locationHint = new String[] { name, job };
			getDesktop().getTaskManager().saveTask("cloud_upload", "CloudJob", 
					jobFile.getPath(), locationHint,
					new Date());
			refreshResourcesSymbols();
			return true;
		} catch(Exception e) {
			Message.printError("CloudUploadPanel", e, "Error while delegate to.");
			return false;
		}
	}
	
	/**
	 * Hands the prepared job file to processJob; returns false when no resource or job file was
	 * prepared.
	 */
	private boolean startJob() {
		try {
			if (this.mapping3DResource == null) {
				Message.printError("CloudUploadPanel", "Start job : no mapping resource");
				return false;
			}
			// JOB:
			File jobFile = this.mapping3DResource.getJobFile();
			if (jobFile == null) {
				Message.printError("CloudUploadPanel", "Start job : no job file");
				return false;
			}
			this.processJob.startJob(jobFile.getPath());
			return true;
		} catch(Exception e) {
			Message.printError("CloudUploadPanel", e, "Error while start job");
			return false;
		}
	}
	
	/**
	 * Same license check and preparation as delegateTo, but runs the job at once through startJob;
	 * unlike delegateTo it does not refresh the lists afterwards.
	 */
	public boolean startNow() {
		try {
			// check product license:
			if (!Resources.checkFullLicensedProduct(
					true)) {
				String warning = "There is a demo/trial/academic licensed product.";
				Message.printWarning("CloudUploadPanel", warning);
				return false;
			}
			Message.print("CloudUploadPanel", "- Start Cloud Job -");
			// REGISTER:
			String action = getSelectedAction();
			if (CloudUploadControl.isNewAction(action)) {
				registerResource();
			} else if (CloudUploadControl.isDeleteAction(action)) {
				deleteResource();
			} else if (CloudUploadControl.isUpdateAction(action)) {
				updateResource();
			} else if (CloudUploadControl.isDownloadAction(action)) {
				downloadResource();
			}
			return startJob();
		} catch(Exception e) {
			Message.printError("CloudUploadPanel", e, "Error while start now job.");
			return false;
		}
	}
	
	/**
	 * Only requests cancellation on the monitor; the job itself ends later and reports through
	 * cancelledMonitor.
	 */
	private boolean cancelJob() {
		try {
			ProgressMonitor monitor = this.progressBar.getMonitor();
			monitor.requestCancel();
			return true;
		} catch(Exception e) {
			Message.printError(
					"CloudUploadPanel",
					e,
					"Error while cancelling cloud job");
			return false;
		}
	}
	
	public boolean cancelNow() {
		Message.print("CloudUploadPanel", "Cancel Cloud Job");
		return cancelJob();
	}

	/**
	 * Stopping is not offered; returning false leaves any running job untouched.
	 */
	@Override
	public boolean stopNow() {
		return false;
	}

	public boolean canDelegateToOrStartNow() {
		return true;
	}
	
	public static ImageIcon getIconStatus(Object objectStatus) {
		return CloudUploadControl.getIconStatus(objectStatus);
	}
	
	public static String getDescriptionStatus(Object objectStatus) {
		return CloudUploadControl.getDescriptionStatus(objectStatus);
	}
	
	public static ImageIcon getIconThumbnail(boolean isSymbol3DModel) {
		return CloudUploadControl.getIconThumbnail(isSymbol3DModel);
	}
	
	/**
	 * Brings the resource tab to the front in the workspace tab area.
	 */
	public void showTab() {
		getWorkspace().getTabArea().showPanel(this.tabPanel);
	}
	
	/**
	 * Only reacts to panel changes not made by the user: when this side-bar panel becomes visible
	 * the resource tab is added and shown, and when another panel is shown the tab is removed.
	 */
	public void changedVisiblePanel(SideBarArea area, PluginPanel panel,
			boolean isTriggerByUser) {
		if (isTriggerByUser == true) {
			return;
		}
		if (panel == this.sidebarPanel) {
			// show the tab panel together with the sidebar panel:
			this.getWorkspace().getTabArea().addPanel(this.tabPanel);
			this.getWorkspace().getTabArea().showPanel(this.tabPanel);
		} else {
			this.getWorkspace().getTabArea().removePanel(this.tabPanel);
		}
	}
	
	public void keyPressed(KeyEvent e) {
	}
	
	/**
	 * Any change to the email clears the password field, so a stored password is not sent with a
	 * different email.
	 */
	public void keyReleased(KeyEvent keyEvent) {
		if (keyEvent.getSource() == this.emailField) {
			this.passwordField.setText("");
		}
	}
	
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Opens the terms document, but only while the label is enabled, which updateEnabledState ties
	 * to registerEnabled; a null path from CloudUploadControl does nothing.
	 */
	public void mouseClicked(MouseEvent event) {
		if (this.termsLabel == event.getSource()) {
			if (this.termsLabel.isEnabled() == false) {
				return;
			}
			// CASE: open / read terms and conditions:
			String pathTermsCondProps = CloudUploadControl.getAcceptTermsConditions();
			if (pathTermsCondProps != null) {
				Document.openDocument(pathTermsCondProps);
			}
		}
	}
	
	public void mouseEntered(MouseEvent event) {
	}
	
	public void mouseExited(MouseEvent event) {
	}
	
	public void mousePressed(MouseEvent event) {
	}
	
	public void mouseReleased(MouseEvent event) {
	}

	/**
	 * Browse for the download directory, starting from the current field text when it is
	 * non-blank. Only an existing directory is accepted; it is stored in normalised form and the
	 * run state is recomputed.
	 */
	public void actionPerformed(ToolAction action) {
		if (action == this.browseAction) {
			String title = Settings.getLanguage("cloud_upload.select_dir.download.title",
					"Select download directory");
			String dirPath = null;
			String checkPath = this.targetDirField.getText();
			if (checkPath != null && checkPath.trim().length() > 0) {
				dirPath = checkPath;
			}
			String result = FileSelection.selectWriteDirectory(
					title, this.sidebarContent, dirPath);
			if (result != null && result.trim().length() > 0
					&& (new File(result)).isDirectory()) {
				this.targetDirField.setText((new File(result)).getPath());
				this.targetDirField.setToolTipText((new File(result)).getPath());
				updateRegisterState();
			}
		}
	}

	/**
	 * Accepts a drop onto the target directory field only when not busy, the field is enabled and
	 * the dropped text names an existing directory; the text is then normalised and the run state
	 * recomputed. Anything else returns false.
	 */
	public boolean dropText(JTextField component) {
		if (isBusy()) {
			return false;
		}
		if (this.targetDirField == component) {
			if (this.targetDirField.isEnabled() == false) {
				return false;
			}
			String dirPath = component.getText();
			if (dirPath != null && dirPath.trim().length() > 0) {
				File dir = new File(dirPath);
				if (dir.isDirectory()) {
					this.targetDirField.setText(dir.getPath());
					this.targetDirField.setToolTipText(dir.getPath());
					updateRegisterState();
					return true;
				}
			}
		}
		return false;
	}

}
