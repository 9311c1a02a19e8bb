/*
 * Presents a wizard step that lists the project declarations fetched from the extension server and
 * lets the user open one project or remove one, depending on the action chosen at construction.
 * Each time the step is activated, processEvent calls loadProjects, which rebuilds both the
 * declarations list and the Swing list model. The search field then filters that cached list, and
 * selection changes toggle the action button. The action button, a double click or the replace
 * button lead to opening, removal or replacement. All feedback goes through showStatus, which
 * rebuilds the detail panel below the list. setStep can be called from outside after loading to
 * preselect a project whose folder name clashes and to offer replacing it with a given file.
 */
package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.mapping.request.ListUserGroupNamesReply;
import com.torvibex.app.ext.mapping.request.ListUserGroupNamesRequest;
import com.torvibex.app.ext.mapping.request.RemoveProjectRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.publics.IObliqueViewer;
import com.torvibex.app.ext.publisher.config.ProjectConfiguration;
import com.torvibex.app.ext.publisher.config.PublisherPluginConfiguration;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.request.GetConfigurationReply;
import com.torvibex.app.ext.publisher.request.GetConfigurationRequest;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Wizard step that allows you to open or remove an existing project from the
 * project server
 */
public final class ChooseProjectStep extends AbstractWizardStep implements
		I_WizardStep2, ActionListener, MouseListener, ListSelectionListener {
	/**
	 * Open the selected project
	 */
	public final static int ACTION_OPEN_PROJECT = 1;
	/**
	 * Undeclare the selected project
	 */
	public final static int ACTION_REMOVE_PROJECT = 2;

	/**
	 * Localized labels read once when the class loads; the short constructor picks the open or
	 * remove pair according to the action.
	 */
	private static final String openName = Settings.getLanguage(
			"oblique.project.open.name", "Open");
	private static final String removeName = Settings.getLanguage(
			"oblique.project.remove.name", "Remove");
	private static final String openTooltip = Settings.getLanguage(
			"oblique.project.open.tooltip", "Open oblique project");
	private static final String removeTooltip = Settings.getLanguage(
			"oblique.project.remove.tooltip", "Remove oblique project");
	/**
	 * Used after an open, remove or replace to fire the can-finish, can-cancel and state-change
	 * events.
	 */
	private I_Wizard wizard;
	/**
	 * The viewer passed to the constructor, cast to the manager; it supplies the context, the
	 * server connection and the current project.
	 */
	private ObliqueViewerManager viewerManager;
	/**
	 * Compared against ACTION_OPEN_PROJECT throughout; any value other than 1 builds the remove
	 * layout and list, but actionPerformed acts only on 1 or 2.
	 */
	private int action;
	private JTextField searchField;
	private JList<ItemHolder> projectList;
	private JButton actionButton;
	private JButton replaceButton;
	private JPanel detailPanel;
	private JLabel titleLabel;
	private JLabel messageLabel;
	/**
	 * Unfiltered set of the declarations the user may see, rebuilt by loadProjects in the same
	 * order as the model it fills; doSearch filters from this list rather than from the model.
	 */
	private ArrayList<ProjectDeclaration> declarations;
	/**
	 * Set by setStep and cleared by loadProjects; while non-null, replaceProject uses it instead
	 * of asking the user for a file.
	 */
	private File selectedFile;

	/**
	 * Build a new wizard step
	 * 
	 * @param wizard
	 *            Containing wizard
	 * @param viewer
	 *            Oblique viewer
	 * @param action
	 *            Treated action, either open or remove
	 */
	public ChooseProjectStep(I_Wizard wizard, IObliqueViewer viewer, int action) {
		// For example, action 1 yields the "Open" title and tooltip; any other value yields the
		// remove pair.
		this(
				wizard,
				viewer,
				(action == ACTION_OPEN_PROJECT ? openName : removeName),
				(action == ACTION_OPEN_PROJECT ? openTooltip : removeTooltip),
				action);
	}

	/**
	 * Step constructor
	 * 
	 * @param wizard
	 *            Containing wizard
	 * @param viewer
	 *            ObliqueViewer
	 * @param title
	 *            Wizard step title
	 * @param tooltip
	 *            Wizard step tooltip
	 * @param action
	 *            Treated action, either open or remove
	 */
	public ChooseProjectStep(I_Wizard wizard, IObliqueViewer viewer,
			String title, String tooltip, int action) {
		super(wizard, title, tooltip);
		// Checked before the cast below; a non-null viewer that is not an ObliqueViewerManager
		// fails at the cast with a ClassCastException instead.
		if (viewer == null) {
			throw new IllegalArgumentException(
					"ChooseProjectStep : The oblique viewer manager is null");
		}
		this.wizard = wizard;
		this.viewerManager = (ObliqueViewerManager) viewer;
		this.action = action;
		this.declarations = new ArrayList<ProjectDeclaration>();
		// Captured so the anonymous key listener can call back into this step.
		final ChooseProjectStep step = this;
		JComponent component;
		JPanel panel = WizardStyle.stepPanel();
		searchField = OrbitComponents.createSearchTextFieldBig();
		// The list is refiltered on every key release, so each keystroke rebuilds the model and
		// clears the selection.
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent key) {
				step.doSearch();
			}

		});

		WizardStyle.components(panel, new JComponent[] { searchField }, 10);
		projectList = OrbitComponents.createList();
		projectList.addListSelectionListener(step);

		// Opening allows one row. Removal allows several rows to be selected, but the remove
		// handler reads getSelectedValue, which returns only the lowest selected index.
		if (action == ACTION_OPEN_PROJECT) {
			projectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		} else {
			projectList
					.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		// Mouse clicks are handled by mouseClicked, where a double click opens the project in open
		// mode.
		projectList.addMouseListener(this);

		component = OrbitComponents.createScrollPane(projectList);
		panel.add(component, VerticalLayout.place(5, true, true));

		if (action == ACTION_OPEN_PROJECT) {
			actionButton = OrbitComponents.createButton(Settings.getLanguage(
					"oblique.project.open.button", "Open Project"));
		} else {
			actionButton = OrbitComponents.createButton(Settings.getLanguage(
					"oblique.project.remove.button", "Remove Project"));
		}
		actionButton.addActionListener(this);
		WizardStyle.button(panel, actionButton, 10);

		// Label Title
		titleLabel = OrbitComponents.createLabel("");
		WizardStyle.components(panel, new JComponent[] { titleLabel }, 0);

		// Label Message
		messageLabel = OrbitComponents.createLabel("");
		WizardStyle.components(panel, new JComponent[] { messageLabel }, 0);

		// Button Replace
		replaceButton = OrbitComponents.createButton(Settings.getLanguage(
				"oblique.project.replace.button", "Replace Project"));
		replaceButton.addActionListener(this);
		// Starts empty; showStatus fills it with the path label and the replace button when a
		// project location cannot be used.
		detailPanel = OrbitComponents.createPanel(new BorderLayout());

		// Panel TitleLabel + MessageLabel
		WizardStyle.components(panel, new JComponent[] { detailPanel }, 5);
		// The step panel is wrapped in the superclass's basic component, which becomes the
		// component the wizard displays.
		JPanel basicPanel = generateBasicComponent();
		WizardStyle.component(basicPanel, panel, VerticalLayout.place(5, true,
				true));
		setComponent(basicPanel);
	}

	/**
	 * Specifies if the wizard can proceed to the next step.
	 */
	@Override
	public boolean canProceed() {
		// Always true; whether the wizard may finish is signalled instead through fireCanFinish
		// after each operation.
		return true;
	}

	/**
	 * Fills the list of projects declared on the server
	 */
	private void loadProjects() {
		// Any exception from the server calls or the path handling below lands in the catch, which
		// empties the list and the declarations and shows a failed status.
		try {
			// The search text is cleared so the full model built here matches the field, and a
			// file remembered by setStep is forgotten.
			searchField.setText("");
			this.declarations.clear();
			this.selectedFile = null;
			ListProjectsReply reply;
			ListProjectsRequest listRequest;
			ProjectConfiguration[] projectConfigurations;
			DefaultListModel<ItemHolder> model;
			ProjectDeclaration[] projects;
			I_Service service = this.viewerManager.getContext().getExtensionServer();
			String loginId = this.viewerManager.getContext().getApplication()
					.getServerLogin().getLoginId();
			listRequest = new ListProjectsRequest(loginId, false);
			reply = (ListProjectsReply) service.process(listRequest);
			projects = reply.getProjectDeclarations();
			Message.print("ChooseProjectStep", "Got " + projects.length
					+ " projects from server");
			for (ProjectDeclaration project : projects) {
				Message.print("ChooseProjectStep",
						"Project is '" + project.getName() + "'");
			}
			model = new DefaultListModel<ItemHolder>();
			// Opening lists only projects the user may access through a configuration; removal
			// lists every declared project.
			if (action == ACTION_OPEN_PROJECT) {
				GetConfigurationRequest request;
				GetConfigurationReply pvReply;
				PublisherPluginConfiguration panoramaConf;
				request = new GetConfigurationRequest(loginId);
				pvReply = (GetConfigurationReply) service.process(request);
				panoramaConf = pvReply.getPanoramaConfiguration();
				projectConfigurations = panoramaConf.getProjects();
				Message.print("ChooseProjectStep", "Got "
						+ projectConfigurations.length
						+ " project configurations from server");
				for (ProjectConfiguration pc : projectConfigurations) {
					Message.print("ChooseProjectStep",
							"Project configuration is '" + pc.getName() + "'");
				}

				// A null login name becomes the empty string so the case-insensitive user
				// comparison below cannot throw.
				String loginName = this.viewerManager.getContext()
						.getApplication().getUserLoginName();
				if (loginName == null) {
					loginName = "";
				}
				ListUserGroupNamesRequest lreq;
				ListUserGroupNamesReply lrep;
				String[] usergroups;
				lreq = new ListUserGroupNamesRequest(loginId);
				lrep = (ListUserGroupNamesReply) service.process(lreq);
				usergroups = lrep.getUserGroupNames();
				Message.print("ChooseProjectStep", "Got " + usergroups.length
						+ " user-groups from server");
				for (String string : usergroups) {
					Message.print("ChooseProjectStep", "User group is '"
							+ string + "'");
				}

				Message.print("ChooseProjectStep", "User login name is '"
						+ loginName + "'");
				// Example: for a project "Alpha" with a configuration also named "Alpha" whose
				// groups contain "Editors", and a server user group "editors", the project is
				// added once. Its label is the name with the extension trimmed, and its path is
				// the grandparent of the project file, so /data/projects/Alpha/orbit_oblique.oop
				// shows /data/projects.
				for (ProjectDeclaration project : projects) {
					String pname;
					boolean found;
					boolean added;
					pname = project.getName();
					Message.print("ChooseProjectStep", "Checking project '"
							+ pname + "'");
					found = false;
					added = false;
					// Stops at the first configuration granting access
					configurations:
					for (ProjectConfiguration pc : projectConfigurations) {
						// The configuration name must match exactly, while group and user
						// comparisons below ignore case.
						if (pname.equals(pc.getName())) {
							List<String> ugs;
							List<String> u;
							found = true;
							Message.print("ChooseProjectStep",
									"Found project configuration");
							ugs = pc.getUserGroups();
							u = pc.getUsers();
							// The labelled break leaves every configuration loop at the first
							// match, so a project is added at most once even if several
							// configurations or groups grant access.
							for (int i = 0; i < ugs.size(); i++) {
								String g;
								g = ugs.get(i);
								for (String ug : usergroups) {
									if (g.equalsIgnoreCase(ug)) {
										Message.print("ChooseProjectStep",
												"Add to list, usergroup '" + ug
														+ "'");
										String parentPath = new File(
												project.getProjectFile())
												.getParentFile().getParent();
										model.addElement(new ItemHolder(
												project,
												Files.trimExtension(pname),
												parentPath));
										declarations.add(project);
										added = true;
										break configurations;

									}
								}
							}
							// Users are checked only when no group of this configuration matched.
							for (int i = 0; i < u.size(); i++) {
								String st;
								st = u.get(i);
								if (st.equalsIgnoreCase(loginName)) {
									Message.print("ChooseProjectStep",
											"Add to list, user '" + st + "'");
									String parentPath = new File(
											project.getProjectFile())
											.getParentFile().getParent();
									model.addElement(new ItemHolder(project,
											Files.trimExtension(pname),
											parentPath));
									declarations.add(project);
									added = true;
									break configurations;
								}
							}
						}
					}
					// Only a warning is logged: "found" distinguishes a missing configuration from
					// one that grants this user no access.
					if (!added) {
						if (!found) {
							Message.printWarning("ChooseProjectStep", "Unable to find project configuration");
						} else {
							Message.printWarning("ChooseProjectStep", "Unable to find user or usergroup");
						}
					}
				}
			} else { // Remove action
				// A project file without a parent directory makes getParentFile return null here,
				// which ends in the catch.
				for (ProjectDeclaration project : projects) {
					String name;
					name = project.getName();
					String parentPath = new File(project.getProjectFile())
							.getParentFile().getParent();
					model.addElement(new ItemHolder(project,
							Files.trimExtension(name), parentPath));
					declarations.add(project);
				}
			}
			// Setting the model clears any previous selection.
			projectList.setModel(model);
			int index = -1;
			// Indices in declarations equal model indices because both were appended in the same
			// order, so the index found here can be selected in the list directly.
			ProjectDeclaration declas[] = declarations
					.toArray(new ProjectDeclaration[0]);
			for (int i = 0; i < declas.length; i++) {
				if (declas[i] != null
						&& isCurrentProject(viewerManager,
								new File(declas[i].getProjectFile()))) {
					index = i;
					break;
				}
			}
			// Selecting a row triggers valueChanged, which enables the action button; with no
			// current project listed, nothing is selected and the button stays disabled.
			if (index >= 0) {
				projectList.setSelectedIndex(index);
				projectList.ensureIndexIsVisible(index);
			} else {
				this.actionButton.setEnabled(false);
			}
		} catch (Exception ex) {
			Message.printError("ChooseProjectStep", ex, "Error while filling the list of projects");
			this.declarations.clear();
			projectList.setModel(new DefaultListModel<ItemHolder>());
			this.actionButton.setEnabled(false);
			// Clears the labels and shows the failure title.
			showStatus(STATUS_FAILED, null, "", "", false);
		}
	}

	/**
	 * List only the projects whose title contains the text in the text zone
	 */
	protected void doSearch() {
		// Matching is a case-insensitive substring test on the trimmed query; an empty query shows
		// every cached declaration. For example, " alp " matches "Alpha".
		String query = searchField.getText().trim();
		String queryLowerCase = query.toLowerCase();

		DefaultListModel<ItemHolder> model = new DefaultListModel<ItemHolder>();

		for (int i = 0; i < this.declarations.size(); i++) {
			ProjectDeclaration declaration = this.declarations.get(i);
			// The match uses the full declaration name, while the row shows it with the extension
			// trimmed.
			String projectName = declaration.getName();
			String projectNameLowerCase = projectName.toLowerCase();
			if (queryLowerCase.length() == 0
					|| projectNameLowerCase.contains(queryLowerCase)) {
				String parentPath = new File(declaration.getProjectFile())
						.getParentFile().getParent();
				model.addElement(new ItemHolder(declaration, Files
						.trimExtension(projectName), parentPath));
			}
		}
		// Replacing the model clears the selection, so valueChanged disables the action button
		// until a row is picked again.
		projectList.setModel(model);
	}

	/**
	 * Returns <code>true</code> if the filename is the same as the open
	 * project's filename.
	 * 
	 * <p>
	 * If there's no current project or no open project this always returns
	 * <code>false</code>.
	 * 
	 * @return <code>true</code> if the test project is open, otherwise
	 *         <code>false</code>
	 */
	public static boolean isCurrentProject(ObliqueViewerManager manager,
			File filename) {
		// Returns false when there is no open project, no candidate file or no file for the open
		// project.
		Project open = manager.getProject();
		if (open == null) {
			return false;
		}
		if (filename == null) {
			return false;
		}
		File openfile = open.getProjectFile();
		if (openfile == null) {
			return false;
		}
		String path1 = openfile.getPath();
		// Only the candidate path has its meta mappings replaced before the case-insensitive
		// comparison; the open project's path is used as it is.
		String path2 = Settings.replaceMetaMappings(filename.getPath());
		return path2.equalsIgnoreCase(path1);
	}

	/**
	 * Open the selected project
	 */
	private void openSelectedProject() {
		try {
			// The previous status is cleared before a new attempt.
			showStatus(STATUS_NONE, null, "", "", false);
			ItemHolder holder;
			ProjectDeclaration declaration;
			ObliqueViewerManager currentManager;
			Project p;
			File f2;
			File file;
			Project project;
			String user;

			holder = this.projectList.getSelectedValue();
			// With nothing selected the method returns without any status or wizard event.
			if (holder == null) {
				return;
			}
			declaration = (ProjectDeclaration) holder.getObject();

			currentManager = this.viewerManager;
			ProjectDeclaration ojbOpenProject = declaration;
			ObliqueViewerManager manager = currentManager;
			ChooseProjectStep step = this;
			if (ojbOpenProject != null) {
				Message.print("ChooseProjectStep",
						"Opening project '" + ojbOpenProject.getName() + "'");
			} else {
				Message.print("ChooseProjectStep", "Clearing project");
			}
			// An already open project is reported and leaves p null, so the wizard is told below
			// that it cannot finish.
			if (OpenProject.isCurrentProject(manager, ojbOpenProject)) {
				String t;
				Message.print("ChooseProjectStep", "Project '"
						+ ojbOpenProject.getName() + "' already open");
				t = Settings.getLanguage(
						"oblique.step.project.already.open.label",
						"The project is already opened");
				step.showStatus(STATUS_SUCCESS, null, t, "", false);
				p = null;
			} else {
				f2 = new File(ojbOpenProject.getProjectFile());
				// The parent directory is checked before the file itself. Both failures show the
				// same text with the path and textArea true, which makes showStatus offer the
				// replace button.
				if (!f2.getParentFile().exists()) {
					String t;
					Message.print(
							"ChooseProjectStep",
							"Project '" + f2.getParentFile().getPath()
									+ "' not existing!");
					t = Settings.getLanguage(
							"oblique.step.project.cannot_found",
							"The project data path cannot be found");
					step.showStatus(STATUS_SUCCESS, null, t + " : ",
							ojbOpenProject.getProjectFile(), true);
					p = null;
				} else {
					file = new File(ojbOpenProject.getProjectFile());
					if (!file.exists()) {
						String t;
						Message.print("ChooseProjectStep",
								"Project-file '" + file.getPath()
										+ "' not existing!");
						t = Settings.getLanguage(
								"oblique.step.project.cannot_found",
								"The project data path cannot be found");
						step.showStatus(STATUS_SUCCESS, null, t + " : ",
								ojbOpenProject.getProjectFile(), true);
						p = null;
					} else {
						// Only this branch produces a project; every other branch leaves p null.
						p = OpenProject.setProject(manager.getExtension(),
								ojbOpenProject, true);
					}
				}
			}
			project = p;
			// On success the open is logged in the project directory, finishing is enabled and
			// cancelling disabled, and the side bar is opened.
			if (project != null) {
				user = this.viewerManager.getContext().getApplication()
						.getUserLoginName();
				MappingUtil.writeOpenLogObject(project.getProjectDirectory(),
						user);
				this.wizard.getEventManager().fireCanFinish(true);
				this.wizard.getEventManager().fireCanCancel(false);
				this.wizard.getEventManager().fireStepStatesChange();
				showStatus(STATUS_SUCCESS, project, "", "", false);
				this.viewerManager.getExtension().openObliqueSideBar();
			} else {
				// Without a project the wizard may be cancelled but not finished.
				this.wizard.getEventManager().fireCanFinish(false);
				this.wizard.getEventManager().fireCanCancel(true);
				this.wizard.getEventManager().fireStepStatesChange();
			}
		} catch (Exception ex) {
			Message.printError("ChooseProjectStep", ex, "Error while opening project");
			// On an exception no wizard event is fired; only the failure status is shown.
			showStatus(STATUS_FAILED, null, "", "", false);
		}
	}

	/**
	 * Select the project stored in the folder of the given file, report that
	 * the name is already in use and remember the file for a later replacement
	 * 
	 * @param file
	 */
	public void setStep(File file) {
		// The folder containing the file is taken as the project name; for example,
		// /new/Alpha/orbit_oblique.oop selects the row whose project file lies in a folder named
		// "Alpha".
		String name = file.getParentFile().getName();
		selectProjectByFolderName(name);
		// The status must follow the selection, because the selection change clears it. Passing
		// the path with textArea true hides the action button and shows the replace button.
		showStatus(STATUS_SUCCESS, null,
				Settings.getLanguage("oblique.step.project.name_in_use",
						"This name is already in use."),
				file.getAbsolutePath(), true);
		this.selectedFile = file;
	}

	/**
	 * Give the focus to the text field
	 */
	public void setFocus() {
		searchField.requestFocus();
	}

	@Override
	public void processEvent(String name, Object data) {
		// Each activation clears the status and reloads the projects from the server.
		if (name.equals("activatedStep")) {
			showStatus(STATUS_NONE, null, "", "", false);
			this.loadProjects();
		}
		name.equals("deactivatedStep");
		// If the wizard was canceled by the user
		if (name.equals("cancelledWizard")) {
			this.viewerManager.getExtension().setWizardOpen(false);
		} else if (name.equals("stoppedWizard")) {
			// If the wizard was stopped
			this.viewerManager.getExtension().setWizardOpen(false);
		}
	}

	/**
	 * Select the project using the specified folder name
	 * 
	 * @param folderName
	 */
	private void selectProjectByFolderName(String folderName) {
		// Searches the current, possibly filtered, model. The folder comparison is case-sensitive,
		// the first match is selected, and no match leaves the selection as it was.
		int size = projectList.getModel().getSize();
		for (int i = 0; i < size; i++) {
			ItemHolder holder;
			ProjectDeclaration declaration;
			holder = projectList.getModel().getElementAt(i);
			declaration = (ProjectDeclaration) holder.getObject();
			if (declaration != null) {
				File projectFile = new File(declaration.getProjectFile());
				File projectFolder = projectFile.getParentFile();
				String folder = projectFolder.getName();
				if (folderName.equals(folder)) {
					projectList.setSelectedIndex(i);
					return;
				}
			}
		}
	}

	/**
	 * Replace the selected project that has this name with this <code>File</code> and refresh the project list
	 */
	private void replaceProject() {
		try {
			// Choose a project and get its path
			String selectedPath;
			// A file remembered by setStep is used directly; otherwise a file chooser asks, and a
			// null result means the user gave up.
			if (this.selectedFile != null) {
				selectedPath = this.selectedFile.getAbsolutePath();
			} else {
				selectedPath = FileSelection.selectReadFile(
						Settings.getLanguage(
								"oblique.project.replace.dialog.title",
								"Replace project"), null, null, null);
			}
			if (selectedPath == null) {
				return;
			}

			// Selected project file
			File score = new File(selectedPath);

			// Name of the selected project file
			String projectName = score.getName();
			// Only a file named exactly orbit_oblique.oop is accepted; other names show the
			// message through the success status so that its text appears in the labels.
			if (!projectName.equals("orbit_oblique.oop")) {
				String t;
				Message.printError("ChooseProjectStep",
						"Cann't open the selected project location.");
				t = Settings.getLanguage(
						"oblique.step.project.can_not_open.label",
						"Cann't open the selected project location.");
				showStatus(STATUS_SUCCESS, null, t, "", false);
				return;
			}

			// Get the selected Project declaration
			ItemHolder holder;
			ProjectDeclaration declaration;
			holder = this.projectList.getSelectedValue();
			// The selected row decides which existing project is replaced.
			declaration = (ProjectDeclaration) holder.getObject();
			if (declaration == null) {
				Message.printError("ChooseProjectStep", "No project declaration");
				showStatus(STATUS_FAILED, null, "", "", false);
				return;
			}
			
			// Get the projects existing
			ProjectDeclaration[] projects = this.viewerManager.getProjects();
			if (projects == null) {
				Message.printError("ChooseProjectStep", "No existing projects");
				showStatus(STATUS_FAILED, null, "", "", false);
				return;
			}
			// Get the location's name of this selected project
			File parentFile = score.getParentFile();
			// The new project's name is the folder of the chosen file; for example,
			// /mnt/new/Alpha/orbit_oblique.oop gives "Alpha".
			String name = parentFile.getName();
			
			for (int i = 0; i < projects.length; i++) {
				ProjectDeclaration project;
				String projectNames;
				project = projects[i];
				projectNames = project.getName();
				// The replacement is refused when a project with the same name exists and the
				// manager reports the chosen location as already in use.
				if (projectNames.equalsIgnoreCase(name)) {
					// Find the name of this location (already in use or not)
					String usedLocation = this.viewerManager.isLocationProjectAlreadyInUse(projects, score.getPath());
					if (usedLocation != null) {
						String t;
						Message.printError("ChooseProjectStep",
								"The location of the project already in use.");
						t = Settings
								.getLanguage(
										"oblique.step.project.already_in_use.label",
										"The location of the project already in use.");
						this.showStatus(STATUS_SUCCESS, null, t, "", false);
						return;
					}
				}
			}
			// Remove the project named like the folder of the selected
			// declaration, closing it first if it is the current project
			String currentName = new File(declaration.getProjectFile())
					.getParentFile().getName();
			Message.print("ChooseProjectStep", "Not found name : " + currentName);
			String projectNames;
			for (int i = 0; i < projects.length; i++) {
				ProjectDeclaration project;
				project = projects[i];
				projectNames = project.getName();
				Message.print("ChooseProjectStep", "Project name : " + projectNames);				
				if (projectNames.equalsIgnoreCase(currentName)) {
					Project project2 = this.viewerManager.getProject();
					if (project2 != null) {
						// The open project is closed first only when its path equals the
						// declaration's path exactly.
						if (project2.getProjectFile().getPath().equals(project.getProjectFile())) {
							// Close the current project
							this.viewerManager.closeProject();
						}
					}
					// Core project remove
					this.viewerManager.removeProject(project);
					// A new declaration named after the chosen folder points its ProjectFile
					// property at the chosen file, and the server configuration is then set for
					// the current user.
					String path = score.getPath();
					Properties prop = new Properties();
					prop.setProperty("ProjectFile", path);
					ProjectDeclaration declara = new ProjectDeclaration(name,
							prop);					
					Message.print("ChooseProjectStep", "Adding declaration");
					this.viewerManager.addProject(declara, true);
					ObliqueExtension.setConfiguration(viewerManager
							.getContext().getExtensionServer(),
							viewerManager.getContext().getApplication()
									.getServerLogin().getLoginId(), name,
							viewerManager.getContext().getApplication()
									.getUserLoginName());
					// Reloading also clears selectedFile. The new project is then selected by
					// folder name and opened, which sets its own status after the selection change
					// has cleared it.
					this.loadProjects();
					selectProjectByFolderName(name);
					// Open the replaced project
					this.openSelectedProject();
					// Only the first matching project is replaced.
					break;
				}
			}

		} catch (Exception ex) {
			// Errors are only logged; the status shown before the attempt stays.
			Message.printError("ChooseProjectStep", ex, "Error while replace project.");
		}
	}

	/**
	 * The user clicked on the action button or on the replace button
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Clicked on the action button (i.e. OPEN/REMOVE)
		if (e.getSource() == this.actionButton) {
			// Action is OPEN
			if (action == ACTION_OPEN_PROJECT) {
				// Opening is shared with the double-click handler.
				openSelectedProject();
			}
			// Action is REMOVE
			if (action == ACTION_REMOVE_PROJECT) {
				try {
					ItemHolder holder;
					ProjectDeclaration declaration;
					// Clears the previous status; a missing row or declaration then shows the
					// failure status.
					showStatus(STATUS_NONE, null, "", "", false);
					holder = this.projectList.getSelectedValue();
					if (holder == null) {
						showStatus(STATUS_FAILED, null, "", "", false);
						return;
					}
					declaration = (ProjectDeclaration) holder.getObject();
					if (declaration == null) {
						showStatus(STATUS_FAILED, null, "", "", false);
						return;
					}

					// Remove the selected project from the server and refresh
					// the projects list
					Message.print("ChooseProjectStep", "Removing project '"
							+ declaration.getName() + "'");
					// Removing the open project asks for confirmation first. Only a dialog result
					// of 1 continues, and the project is closed before the server removal.
					if (OpenProject.isCurrentProject(this.viewerManager,
							declaration)) {
						Message.print("ChooseProjectStep", "Project '"
								+ declaration.getName() + "' is open");
						String title = Settings.getLanguage(
								"oblique.remove.project.title",
								"Remove project");
						String msg1 = Settings.getLanguage(
								"oblique.remove.project.message1",
								"You are about to remove the currently opened project.");
						String msg2 = Settings
								.getLanguage("oblique.remove.project.message2",
										"If continued this project will be closed and removed.");
						int action = MessageDialog.showQuestionDialog(
								null, msg1 + "\n" + msg2, title,
								2);
						if (action != 1) {
							return;
						}
						Message.print("ChooseProjectStep",
								"Closing the current project");
						this.viewerManager.closeCurrentProject();
					}
					I_Service service = viewerManager.getContext()
							.getExtensionServer();
					String loginId = viewerManager.getContext().getApplication()
							.getServerLogin().getLoginId();
					RemoveProjectRequest dreq;
					// Exactly one project name is sent for removal.
					dreq = new RemoveProjectRequest(loginId,
							new String[] { declaration.getName() });
					service.process(dreq);
					// The configuration is refreshed and the project is removed from the recent
					// items so nothing else still offers it.
					ObliqueExtension.refreshConfiguration(service, loginId);
					this.viewerManager.getExtension().getControlCenter()
							.removeRecentItem(declaration.getName());
					this.wizard.getEventManager().fireCanFinish(true);
					this.wizard.getEventManager().fireCanCancel(false);
					this.wizard.getEventManager().fireStepStatesChange();
					final ChooseProjectStep step = this;
					// The list is rebuilt from the server so the removed entry disappears. The
					// removed status is shown afterwards because selection changes during the
					// reload clear the status.
					step.loadProjects();
					showStatus(STATUS_REMOVED, null, "", "", false);
				} catch (Exception ex) {
					// Errors are only logged; the wizard events above may already have fired.
					Message.printError("ChooseProjectStep", ex, "Error while removing project");
				}
			}
		}

		// Clicked on the replace button
		if (e.getSource() == this.replaceButton) {
			// The replace button is visible only after showStatus has shown a path with textArea
			// true.
			this.replaceProject();
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		ItemHolder holder;
		ProjectDeclaration declaration;
		// Every selection change clears the status, including those made in code by loadProjects
		// and selectProjectByFolderName.
		showStatus(STATUS_NONE, null, "", "", false);
		holder = this.projectList.getSelectedValue();
		if (holder == null) {
			this.actionButton.setEnabled(false);
			return;
		}
		declaration = (ProjectDeclaration) holder.getObject();
		if (declaration == null) {
			this.actionButton.setEnabled(false);
			return;
		}
		// The button is enabled only for a selected row that holds a declaration.
		this.actionButton.setEnabled(true);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A double click opens the project only in open mode; removal always goes through the
		// button.
		if (e.getClickCount() == 2) {
			if (action == ACTION_OPEN_PROJECT) {
				openSelectedProject();
			}
		}
	}

	/**
	 * Required by MouseListener; only clicks are used.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/* Display of status (success or failure) */

	/**
	 * Status type
	 */
	private static final int STATUS_NONE = 2;
	/**
	 * Status type
	 */
	private static final int STATUS_SUCCESS = 0;
	/**
	 * Status type
	 */
	private static final int STATUS_FAILED = 1;

	/**
	 * Status type
	 */
	private static final int STATUS_REMOVED = 3;

	/**
	 * Display the status of the last operation
	 */
	private void showStatus(int status, Project project, String title1,
			String title2, boolean textArea) {
		// The detail panel is rebuilt on every call, and the action button is shown again, so only
		// the path-with-replace case hides it.
		detailPanel.removeAll();
		actionButton.setVisible(true);
		if (status == STATUS_SUCCESS) {
			if (project == null) {
				// A success without a project and with a non-blank second text in text-area mode
				// shows the title, then the path wrapped at 50 characters per line, then the
				// replace button.
				if (textArea && title2.trim().length() > 0) {
					titleLabel.setText(title1);
					messageLabel.setText("");

					// Show the path below the title
					title2 = Strings.getTooltipInHTMLWithMaxLineLength(title2,
							50);
					JLabel msg = OrbitComponents.createLabel(title2);
					detailPanel.add(msg, BorderLayout.CENTER);

					// Replace button
					JPanel pnlReplace = OrbitComponents
							.createPanel(new FlowLayout());
					pnlReplace.add(replaceButton);
					detailPanel.add(pnlReplace, BorderLayout.SOUTH);
					actionButton.setVisible(false);
				} else {
					titleLabel.setText(title1);
					messageLabel.setText(title2);
				}
			} else {
				// Opened project: check that its file exists
				ProjectDeclaration decla;
				// With a project, success is reported only when it has a declaration whose project
				// file exists on disk.
				decla = project.getDeclaration();
				if (decla != null) {
					File f = new File(decla.getProjectFile());
					if (!f.exists()) {
						titleLabel.setText(Settings.getLanguage(
								"oblique.step.not.success.label",
								"Operation not successful"));
						messageLabel.setText("");
					} else {
						titleLabel.setText(Settings.getLanguage(
								"oblique.step.success.label.operation",
								"Operation successful"));
						messageLabel.setText("");
					}
				} else {
					titleLabel.setText(Settings.getLanguage(
							"oblique.step.not.success.label",
							"Operation not successful"));
					messageLabel.setText("");
				}
			}
		} else if (status == STATUS_FAILED) {
			titleLabel.setText(Settings.getLanguage(
					"oblique.step.not.success.label", "Operation not successful"));
			messageLabel.setText("");
		} else if (status == STATUS_REMOVED) {
			titleLabel.setText(Settings.getLanguage(
					"oblique.step.success.label.operation", "Operation successful"));
			messageLabel.setText("");
		} else {
			titleLabel.setText("");
			messageLabel.setText("");
		}
		// Revalidating and repainting are needed because components were removed and added after
		// the panel was laid out.
		detailPanel.revalidate();
		detailPanel.repaint();
	}
}
