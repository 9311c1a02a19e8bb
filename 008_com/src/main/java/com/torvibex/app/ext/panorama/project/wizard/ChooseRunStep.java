/*
 * Shows the mapping resources (run declarations) that the extension server lists for the logged-in
 * user, lets the user filter them, and then opens one or removes several, depending on the mode
 * given at construction. Each activation of the step resets the status and calls loadRuns to fetch
 * the list again, keeping the full result in runDeclarations, which doSearch filters into a new
 * list model. Opening goes from openSelectedRun into the static openProject, which closes whatever
 * project the viewer holds before opening the new data type. Removing asks for confirmation when a
 * selected run is the current project. When a project file is missing, setStatus shows a replace
 * button whose handler swaps the declaration for a file the user picks and opens it again.
 */
package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.ext.mapping.request.ListRunsReply;
import com.torvibex.app.ext.mapping.request.ListRunsRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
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
 * The step is its own listener for both buttons, list selection and mouse clicks, so
 * actionPerformed tells the buttons apart by comparing the event source by identity.
 */
public final class ChooseRunStep extends AbstractWizardStep implements I_WizardStep2, ActionListener, MouseListener, ListSelectionListener {

    /**
     * Kept so that finish and cancel availability can be pushed through the wizard's event manager
     * after an open, remove or failure.
     */
    private I_Wizard wizard;
    private PanoramaViewer viewer;
    /**
     * Any mode other than ACTION_OPEN_RUN gets the remove title, multiple selection and the Remove
     * label, but actionPerformed acts only when the mode is exactly 1 or exactly 2.
     */
    public static final int ACTION_OPEN_RUN = 1;
    public static final int ACTION_REMOVE_RUN = 2;
    /**
     * Fixed at construction; it decides the selection mode, the button label and which branch of
     * actionPerformed and mouseClicked runs.
     */
    private int mode;

    private JTextField searchField;
    private JList<ItemHolder> runList;
    private JButton actionButton;
    private JButton replaceButton;
    private JPanel detailPanel;
    private JLabel statusLabel;
    private JLabel messageLabel;
    /**
     * Unfiltered declarations from the last loadRuns, in server order; doSearch filters from this
     * list, so typing never queries the server again.
     */
    private ArrayList<ProjectDeclaration> runDeclarations;

    /**
     * Evaluated once, at class initialization, so both titles keep the language text found at that
     * moment.
     */
    private static final String titleOpen = Settings.getLanguage("ext_panorama.run.open.name", "Select Mapping Resource");
    private static final String titleRemove = Settings.getLanguage("ext_panorama.run.remove.name", "Select Mapping Resource");


    /**
     * Picks the title and tooltip by mode and delegates; the tooltip text comes from the viewer's
     * mapping language rather than from Settings.
     */
    public ChooseRunStep(I_Wizard wizard, PanoramaViewer viewer, int mode) {
        this(wizard, viewer, mode == ACTION_OPEN_RUN ? titleOpen : titleRemove, mode == ACTION_OPEN_RUN ? viewer.getMappingLanguage("run.open.tooltip", "Open Mobile Mapping Resource") : viewer.getMappingLanguage("run.remove.tooltip", "Remove Mobile Mapping Resource"), mode);
    }

    /**
     * Builds the layout from top to bottom: search field, run list, action button, status label,
     * message label and detail panel. The replace button is created here but not placed; setStatus
     * adds it to the detail panel only for a missing-file error.
     */
    public ChooseRunStep(I_Wizard wizard, PanoramaViewer viewer, String title, String tooltip, int mode) {
        super(wizard, title, tooltip);

        if (viewer == null) {
            throw new IllegalArgumentException("ChooseRunStep : The panorama module is null");
        }

        this.wizard = wizard;
        this.viewer = viewer;
        this.mode = mode;
        runDeclarations = new ArrayList<>();

        JPanel stepPanel = WizardStyle.stepPanel();

        /* ========================                
        Search Text Field
        ======================== */

        searchField = OrbitComponents.createSearchTextFieldBig();
        // Filters on every key release, so each keystroke rebuilds the list model from
        // runDeclarations.
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                doSearch();
            }
        });

        WizardStyle.components(stepPanel, new JComponent[]{searchField}, 10);

        /* ========================                
        List of project declarations
        ======================== */

        runList = OrbitComponents.createList();
        // The selection listener enables the action button only while a row with a declaration is
        // selected.
        runList.addListSelectionListener(this);
        // Opening reads only getSelectedValue, so a single selection is enforced; the remove
        // branch walks getSelectedValuesList, so several rows may be chosen.
        if (mode == ACTION_OPEN_RUN) {
            runList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } else {
            runList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        // Listens for double-clicks, which open a run in open mode.
        runList.addMouseListener(this);
        stepPanel.add(OrbitComponents.createScrollPane(runList), VerticalLayout.place(5, true, true));

        /* ========================                
        Action Button (open or remove run)
        ======================== */

        if (mode == ACTION_OPEN_RUN) {
            actionButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.open.button", "Open"));
        } else {
            actionButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.remove.button", "Remove"));
        }
        // The same listener also serves the replace button below; actionPerformed dispatches on
        // the source.
        actionButton.addActionListener(this);
        WizardStyle.button(stepPanel, actionButton, 5);

        /* ========================                
        Status
        ======================== */

        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(stepPanel, new JComponent[]{statusLabel}, 0);

        /* ========================                
        Message
        ======================== */

        messageLabel = OrbitComponents.createLabel("");
        WizardStyle.components(stepPanel, new JComponent[]{messageLabel}, 0);

        /* ========================                
        Replace button
        ======================== */

        replaceButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.replace.button", "Replace Mapping Resource"));
        // Not added to any panel here; setStatus places it inside the detail panel when a replace
        // is offered.
        replaceButton.addActionListener(this);

        /* ========================                
        Detail panel
        ======================== */

        detailPanel = OrbitComponents.createPanel(new BorderLayout());
        // Emptied at the start of every setStatus call and refilled only in the missing-file error
        // case.
        WizardStyle.components(stepPanel, new JComponent[]{detailPanel}, 5);

        // Wraps the step panel in the base class's basic component and installs it as the visible
        // component of the step.
        JPanel wizardPanel = super.generateBasicComponent();
        WizardStyle.component(wizardPanel, stepPanel, VerticalLayout.place(5, true, true));

        super.setComponent(wizardPanel);
    }

    /**
     * Always true; the wizard's finish and cancel buttons are instead driven by the fireCanFinish
     * and fireCanCancel calls after open or remove.
     */
    public boolean canProceed() {
        return true;
    }

    /**
     * Load the runs from the server and select the one which is already opened
     * (if any).
     */
    private void loadRuns() {
        // Clears the search text first so the rebuilt list, which holds every declaration, matches
        // an empty filter. Any exception, from the server call, the reply cast or a declaration's
        // fields, empties both the model and runDeclarations, disables the button and reports
        // failure.
        try {
            searchField.setText("");

            runDeclarations.clear();

            I_Service extensionServer = viewer.getContext().getExtensionServer();
            String loginId = viewer.getContext().getApplication().getServerLogin().getLoginId();

            // The reply is cast to ListRunsReply; a reply of another type throws
            // ClassCastException, which the catch below handles.
            ListRunsReply response = (ListRunsReply) extensionServer.process(new ListRunsRequest(loginId, false));
            ProjectDeclaration[] declarations = response.getProjectDeclarations();

            // Get already opened project
            int alreadyOpenIndex = -1;

            // Finds the first declaration whose project file, after Settings.replaceMetaMappings,
            // equals the current project's file path ignoring case. This is the same comparison as
            // isCurrentProject with a File.
            for (int i = 0; i < declarations.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                Project project = viewer.getContext().getProject();
                if (project != null && declaration != null && project.getProjectFile() != null
                        && Settings.replaceMetaMappings(declaration.getProjectFile()).equalsIgnoreCase(project.getProjectFile().getPath())) {
                    alreadyOpenIndex = i;
                    break;
                }
            }

            // Fill list
            DefaultListModel<ItemHolder> model = new DefaultListModel<>();

            // Every declaration is added in server order, so an index found above is also the row
            // index. The label is the name without its extension; the secondary text is the
            // grandparent of the project file, e.g. a/b/c/p.omr gives directory a/b/c and shows
            // a/b.
            for (ProjectDeclaration declaration : declarations) {
                File file = new File(declaration.getProjectFile());
                File directory = file.getParentFile();
                String mappingRessourceName = directory.getParent();
                model.addElement(new ItemHolder(declaration, Files.trimExtension(declaration.getName()), mappingRessourceName));
                runDeclarations.add(declaration);
            }
            runList.setModel(model);

            // Selecting the row calls valueChanged, which enables the button; setModel has already
            // cleared any selection, so with no open run the button is disabled explicitly.
            if (alreadyOpenIndex >= 0) {
                runList.setSelectedIndex(alreadyOpenIndex);            
                runList.ensureIndexIsVisible(alreadyOpenIndex);
            } else {
                actionButton.setEnabled(false);
            }
        } catch (Exception ex) {
            Message.printError("ChooseRunStep", ex, "Error while filling the list of Mapping Resources");
            runDeclarations.clear();
            runList.setModel(new DefaultListModel<>());
            actionButton.setEnabled(false);
            // State 1 shows the "Operation not successful" label with an empty message.
            setStatus(1, null, "", "", false);
        }
    }

    /**
     * Filter the list of runs by the text of the search field.
     */
    protected final void doSearch() {
        // Case-insensitive substring match on the full declaration name, extension included; a
        // blank keyword keeps every run. E.g. " Run " becomes "run" and matches "MyRun.omr". The
        // new model drops the selection, which disables the action button through valueChanged.
        String keyword = searchField.getText().trim();
        String searchName = keyword.toLowerCase();

        DefaultListModel<ItemHolder> model = new DefaultListModel<>();

        for (int i = 0; i < runDeclarations.size(); i++) {
            ProjectDeclaration declaration = runDeclarations.get(i);
            String name = declaration.getName();

            // treat name
            name = name.toLowerCase();

            if ((searchName.length() == 0) || name.contains(searchName)) {
                File file = new File(declaration.getProjectFile());
                File directory = file.getParentFile();
                String mappingRessourceName = directory.getParent();
                model.addElement(new ItemHolder(declaration, Files.trimExtension(declaration.getName()), mappingRessourceName));
            }
        }
        runList.setModel(model);
    }

    /**
     * Open the selected run.
     */
    private void openSelectedRun() {
        try {
            // Reset status
            setStatus(2, null, "", "", false);

            // Get declaration
            ItemHolder holder = runList.getSelectedValue();
            // With nothing selected the method returns before touching the wizard's finish and
            // cancel state.
            if (holder == null) {
                return;
            }
            ProjectDeclaration declaration = (ProjectDeclaration) holder.getObject();

            Project newProject = null;

            if (declaration != null) {
                Message.print("ChooseRunStep", "Opening Mapping Resource '" + declaration.getName() + "'");
            } else {
                Message.print("ChooseRunStep", "Clearing Mapping Resource");
            }

            // An already open run is only reported; newProject stays null, so finish stays
            // disabled below.
            if (isCurrentProject(viewer, declaration)) {

                Message.print("ChooseRunStep", "Mapping Resource '" + declaration.getName() + "' already open");

                setStatus(0, null, Settings.getLanguage("ext_panorama.step.run.already.open.label", "The Mapping Resource is already opened"), "", false);

            } else if (FileSystem.fileExists(declaration.getProjectFile())) {

                // After the file-system check, the declaration refreshes its own existence flag,
                // and that flag decides whether the project is opened.
                declaration.updateProjectFileExists();
                if (declaration.getProjectFileExists()) {
                    // Zooms to the data bounds and checks license restrictions. A null result,
                    // from a failed license check or a project with online photos, skips the open
                    // log and the follow-up wizard.
                    newProject = openProject(viewer, declaration, true, true);
                    if (newProject != null) {
                        String userLoginName = this.viewer.getContext().getApplication().getUserLoginName();
                        // Records the opening user in the project directory, then starts the
                        // "OptimizeMappingResource" wizard.
                        MappingUtil.writeOpenLogObject(newProject.getProjectDirectory(), userLoginName);
                        this.viewer.getContext().openWizard("OptimizeMappingResource", null);
                    }
                } else {
                    Message.print("ChooseRunStep", "Project-file '" + declaration.getProjectFile() + "' not existing!");

                    // openArchive true with a non-blank second text makes setStatus show the
                    // detail text and the replace button and hide the action button.
                    setStatus(0, null,
                            Settings.getLanguage("ext_panorama.step.run.not.existing.project.file.label", "Project-file cannot be found!"),
                            Settings.getLanguage("ext_panorama.step.run.not.existing.project.file.label2", "Re-import the Mapping Resource or contact your supplier."),
                            true);

                }

            } else {

                Message.print("ChooseRunStep", "Mapping Resource '" + declaration.getProjectFile() + "' not existing!");

                // Same error layout as above, with the missing project file path as the detail
                // text, so the user can replace the resource.
                setStatus(0, null,
                        Settings.getLanguage("ext_panorama.step.data_path.not_found.label", "The Mapping Resource data path cannot be found") + " : ",
                        declaration.getProjectFile(),
                        true);
            }

            // Finish is enabled, and cancel disabled, only when a project was actually opened; any
            // other outcome keeps the wizard open and cancellable.
            if (newProject == null) {
                wizard.getEventManager().fireCanFinish(false);
                wizard.getEventManager().fireCanCancel(true);
                wizard.getEventManager().fireStepStatesChange();
            } else {
                wizard.getEventManager().fireCanFinish(true);
                wizard.getEventManager().fireCanCancel(false);
                wizard.getEventManager().fireStepStatesChange();
            }

            // Fallback status when no branch above reported: no project gives "not successful"; a
            // local project without data bounds gives an "open but no data" note; otherwise state
            // 0 with the project re-checks that its declaration file exists. E.g. a failed license
            // check leaves the label empty and ends in state 1.
            if (newProject == null) {
                // If status not set above
                if (statusLabel.getText().length() == 0) {
                    setStatus(1, null, "", "", false);
                }
            } else if ((newProject.getType() instanceof LocalProject) && (viewer.getProjectDataType().getDataBounds() == null)) {
                // If status not set above
                if (statusLabel.getText().length() == 0) {
                    setStatus(0, null, "Mapping Resource is open.", "But no data found!", false);
                }
            } else {
                // If status not set above
                if (statusLabel.getText().length() == 0) {
                    setStatus(0, newProject, "", "", false);
                }
            }
        } catch (Exception ex) {
            // Covers exceptions from openProject and from a null declaration; the wizard's finish
            // and cancel flags are not updated on this path.
            Message.printError("ChooseRunStep", ex, "Error while opening Mapping Resource");
            setStatus(1, null, "", "", false);
        }
    }

    public void setFocus() {
        // Gives keyboard focus to the search field so the user can start filtering at once.
        searchField.requestFocus();
    }

    /**
     * Every activation clears the status and fetches the runs again, so the list reflects the
     * server each time the step is shown; the other wizard events are ignored.
     */
    public void processEvent(String event, Object eventData) {
        if (event.equals("activatedStep")) {
            setStatus(2, null, "", "", false);
            loadRuns();
        } else if (event.equals("deactivatedStep")) {
            // Nothing to do
        } else if (event.equals("cancelledWizard")) {
            // Nothing to do
        } else if (event.equals("stoppedWizard")) {
            // Nothing to do
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == actionButton) {
            if (mode == ACTION_OPEN_RUN) {
                this.openSelectedRun();
            }

            // Each selected run is handled on its own; declining the confirmation for the open run
            // skips only that run, and the rest are still removed.
            if (mode == ACTION_REMOVE_RUN) {

                try {
                    // Reset status
                    setStatus(2, null, "", "", false);

                    List<ItemHolder> holders = runList.getSelectedValuesList();

                    for (int i = 0; i < holders.size(); i++) {

                        ItemHolder holder = holders.get(i);

                        // Get declaration
                        Object object = holder.getObject();

                        if (object != null) {

                            ProjectDeclaration declaration = (ProjectDeclaration) object;

                            Message.print("ChooseRunStep", "Removing Mapping Resource '" + declaration.getName() + "'");

                            if (isCurrentProject(viewer, declaration)) {

                                Message.print("ChooseRunStep", "Mapping Resource '" + declaration.getName() + "' is open");

                                String title = Settings.getLanguage("ext_panorama.remove.run.title", "Remove Mapping Resource");
                                String message = Settings.getLanguage("ext_panorama.remove.run.message1", "You are about to remove the currently opened Mapping Resource.")
                                        + "\n" + Settings.getLanguage("ext_panorama.remove.run.message2", "If continued this Mapping Resource will be closed and removed.");

                                // Only a response of 1 goes on to close and remove; any other
                                // answer moves to the next selected run.
                                int response = MessageDialog.showQuestionDialog(viewer.getComponent(), message, title, 2);

                                if (response != 1) {
                                    continue;
                                }

                                Message.print("ChooseRunStep", "Closing the current Mapping Resource");
                                // The open project is closed before its declaration is removed.
                                viewer.closeCurrentProject();
                            }

                            viewer.removeRun(declaration);
                        }
                    }

                    // Finish is enabled even when every run was skipped. setStatus(3) must follow
                    // loadRuns, because the selection changes during the reload call valueChanged,
                    // which blanks the labels.
                    wizard.getEventManager().fireCanFinish(true);
                    wizard.getEventManager().fireCanCancel(false);
                    wizard.getEventManager().fireStepStatesChange();
                    loadRuns();
                    setStatus(3, null, "", "", false);

                } catch (Exception ex) {
                    // Only logged; runs removed before the failure stay removed, and the status
                    // keeps whatever was last shown.
                    Message.printError("ChooseRunStep", ex, "Error while removing Mapping Resource");
                }
            }
        }
        if (e.getSource() == replaceButton) {
            // Returns null when the user cancels, in which case nothing happens.
            String filename = FileSelection.selectReadFile(Settings.getLanguage("ext_panorama.run.replace.dialog.title", "Replace Mapping Resource"), null, null, null);
            if (filename != null) {

                File fileName = new File(filename);

                String justName = fileName.getName();
                // Accepts names ending in ".omr" in any case, or exactly "panorama_positions.ovf";
                // e.g. "RUN.OMR" passes, but "Panorama_positions.ovf" does not, since that
                // comparison is case-sensitive.
                boolean dirOK = justName.toLowerCase().endsWith(".omr") || fileName.getName().equals("panorama_positions.ovf");
                if (dirOK == false) {
                    Message.printError("ChooseRunStep", "Cann't open the selected Mapping Resource location.");
                    setStatus(0, null, Settings.getLanguage("ext_panorama.step.run.can_not_open.label", "Can't open the selected Mapping Resource location."), "", false);
                    return;
                }

                // The run to replace is the current selection, normally the row whose failed open
                // showed the replace button.
                ItemHolder holder = runList.getSelectedValue();

                ProjectDeclaration declaration = (ProjectDeclaration) holder.getObject();
                if (declaration == null) {
                    Message.printError("ChooseRunStep", "No Mapping Resource declaration");
                    setStatus(1, null, "", "", false);
                    return;
                }

                // Duplicate checks use the viewer's registered runs, not the filtered list or
                // runDeclarations.
                ProjectDeclaration[] runs = viewer.getRuns();
                if (runs == null) {
                    Message.printError("ChooseRunStep", "No existing Mapping Resources");
                    setStatus(1, null, "", "", false);
                    return;
                }

                // The new run's name is the directory holding the chosen file, e.g.
                // x/RunB/data.omr gives "RunB". Only when an existing run already has that name,
                // ignoring case, is the location checked; a non-null result from
                // isLocationRunAlreadyInUse aborts.
                File runDir = fileName.getParentFile();
                String neededOMRName = runDir.getName();
                for (int i = 0; i < runs.length; i++) {
                    ProjectDeclaration other = runs[i];
                    String otherOMRName = other.getName();
                    if (otherOMRName.equalsIgnoreCase(neededOMRName)) {
                        String flaw = viewer.isLocationRunAlreadyInUse(runs, fileName.getPath());

                        if (flaw != null) {
                            Message.printError("ChooseRunStep", "The location of the Mapping Resource already in use.");
                            setStatus(0, null, Settings.getLanguage("ext_panorama.step.run.already_in_use.label", "The location of the Mapping Resource already in use."), "", false);
                            return;
                        }
                    }
                }

                // The old name is the directory of the selected declaration's project file; the
                // first registered run with that name, ignoring case, is replaced. When none
                // matches, the method ends without any change or status.
                String osn = declaration.getProjectFile();
                File dir = new File(osn).getParentFile();
                String oldOMRName = dir.getName();
                ProjectDeclaration oldProject = null;
                for (int i = 0; i < runs.length; i++) {
                    ProjectDeclaration other = runs[i];
                    String otherOMRName = other.getName();
                    if (otherOMRName.equalsIgnoreCase(oldOMRName)) {
                        oldProject = other;

                        Project project = viewer.getProject();
                        if (project != null) {
                            File f = project.getProjectFile();
                            // This exact, case-sensitive path comparison without meta-mapping
                            // replacement decides whether the viewer's project is closed before
                            // removal.
                            if (f.getPath().equals(oldProject.getProjectFile())) {
                                viewer.closeProject();
                            }
                        }
                        // The old declaration is removed before the new one, named after the
                        // chosen file's directory with its path as the "ProjectFile" property, is
                        // added.
                        viewer.removeRun(oldProject);

                        Properties properties = new Properties();
                        properties.setProperty("ProjectFile", fileName.getPath());
                        ProjectDeclaration projectDeclaration = new ProjectDeclaration(neededOMRName, properties);
                        Message.print("ChooseRunStep", "Adding declaration");

                        viewer.addRun(projectDeclaration, true);
                        // Reloading clears the selection, so the new run must be found again
                        // before it can be opened.
                        loadRuns();

                        // Select the new run in the reloaded list
                        int size = runList.getModel().getSize();
                        // Matches by project-file directory name with a case-sensitive comparison
                        // and selects the first hit; when nothing matches, openSelectedRun returns
                        // at once because no row is selected.
                        for (int j = 0; j < size; j++) {
                            ItemHolder aHolder = runList.getModel().getElementAt(j);

                            // Get declaration
                            ProjectDeclaration declaration2 = (ProjectDeclaration) aHolder.getObject();
                            if (declaration2 != null) {
                                File adir = new File(declaration2.getProjectFile()).getParentFile();
                                String aOMRName = adir.getName();
                                if (neededOMRName.equals(aOMRName)) {
                                    runList.setSelectedIndex(j);
                                    break;
                                }
                            }
                        }

                        this.openSelectedRun();

                        // Returning here ensures at most one run is replaced per chosen file.
                        return;
                    }
                }
                return;

            }
        }

    }

    /**
     * Every selection change clears the status and detail panel. In remove mode getSelectedValue
     * returns only the lowest selected row, so the button state follows that row.
     */
    public void valueChanged(ListSelectionEvent e) {
        // Reset status
        setStatus(2, null, "", "", false);

        // Get declaration
        ItemHolder holder = runList.getSelectedValue();
        if (holder == null) {
            actionButton.setEnabled(false);
            return;
        }
        Object object = holder.getObject();
        if (object == null) {
            actionButton.setEnabled(false);
            return;
        }

        actionButton.setEnabled(true);
    }

    public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly 2 opens; the remove mode ignores double-clicks.
        if (e.getClickCount() == 2) {
            if (mode == ACTION_OPEN_RUN) {
                this.openSelectedRun();
            }
        }
    }

    /**
     * The remaining mouse callbacks are required by MouseListener and do nothing.
     */
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Set the title and description 
     */
    private void setStatus(int state, Project project, String t, String d, boolean openArchive) {

        // Every call starts from an empty detail panel and a visible action button. State 0
        // reports a text pair or re-checks a project, 1 means failure, 3 means success, and any
        // other value, such as 2, blanks both labels.
        detailPanel.removeAll();

        actionButton.setVisible(true);

        if (state == 0) {

            if (project == null) {
                // Report error
                if (openArchive && (d.trim().length() > 0)) {
                    statusLabel.setText(t);
                    messageLabel.setText("");

                    // Wraps the detail text as HTML with lines of at most 50 characters, so long
                    // paths fit in the label.
                    d = Strings.getTooltipInHTMLWithMaxLineLength(d, 50);
                    JLabel label = OrbitComponents.createLabel(d);
                    detailPanel.add(label, BorderLayout.CENTER);

                    JPanel aPanel = OrbitComponents.createPanel(new FlowLayout());
                    aPanel.add(replaceButton);
                    detailPanel.add(aPanel, BorderLayout.SOUTH);

                    // Hidden so that only the replace button is offered; the next setStatus call
                    // makes it visible again.
                    actionButton.setVisible(false);

                } else {
                    statusLabel.setText(t);
                    messageLabel.setText(d);
                }
            } else {
                // Re-check project-declaration
                ProjectDeclaration declaration = project.getDeclaration();
                if (declaration != null) {
                    File file = new File(declaration.getProjectFile());

                    if (!file.exists()) {
                        statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
                        messageLabel.setText("");
                    } else {
                        statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label.operation", "Operation successful"));
                        messageLabel.setText("");
                    }
                } else {
                    statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
                    messageLabel.setText("");
                }
            }
        } else if (state == 1) {
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
            messageLabel.setText("");

        } else if (state == 3) {
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label.operation", "Operation successful"));
            messageLabel.setText("");
        } else {
            statusLabel.setText("");
            messageLabel.setText("");
        }

        // Components were removed or added after layout, so the panel must be laid out and painted
        // again.
        detailPanel.revalidate();
        detailPanel.repaint();
    }

    public static boolean isCurrentProject(PanoramaViewer viewer, File pf) {
        // Get project
        Project project = viewer.getContext().getProject();
        // False when there is no current project, no file is given, or the project has no file.
        // Meta mappings are replaced only in the given path, which is then compared with the
        // current path ignoring case.
        if (project == null) {
            return false;
        }

        if (pf == null) {
            return false;
        }

        // Get project-data-location
        File file = project.getProjectFile();
        if (file == null) {
            return false;
        }

        String currentLocation = file.getPath();

        String other = Settings.replaceMetaMappings(pf.getPath());

        return other.equalsIgnoreCase(currentLocation);

    }

    /**
     * Return true if this is the current open project
     */
    public static boolean isCurrentProject(PanoramaViewer viewer, ProjectDeclaration declaration) {
        // A null declaration is never current; otherwise its project file string is turned into a
        // File and compared.
        if (declaration == null) {
            return false;
        } else {
            File pf = new File(declaration.getProjectFile());
            return isCurrentProject(viewer, pf);
        }

    }

    /**
     * Open the given Project
     *
     * @param zoomToBounds True to perform zoom to bounds
     * @param checkLicenseRestrictions True to check license restrictions for data
     */
    public static Project openProject(PanoramaViewer viewer, ProjectDeclaration declaration, boolean zoomToBounds, boolean checkLicenseRestrictions) throws Exception {

        // Set busy-cursor
        CursorManager.setBusyCursor();

        // Check for already opened type
        MoMaDataType dataType = viewer.getProjectDataType();

        // The busy cursor set above is cleared on each early return, on the rethrow of an open
        // failure, and at the normal end. Any open project first has its photo viewers removed,
        // its group closed and the project name reset; the viewport is invalidated and repainted
        // whenever a data type exists, even without a project.
        if (dataType != null) {
            Project project = dataType.getProject();
            if (project != null) {

                Message.print("ChooseRunStep", "Closing project '" + project.getProjectFileName() + "'");

                // Remove photo viewers
                viewer.removeAllPhotoViewers();

                // Close group
                dataType.closeGroup();

                // Reset project name
                viewer.getContext().setProjectName("");

            }

            // Invalidate viewport
            viewer.invalidateViewport();
            viewer.repaintViewport();

        }

        // Stays null for a null declaration, so such a call just closes the current project and
        // returns null.
        MoMaDataType newDataType = null;

        // Check for project
        if (declaration != null) {

            // Prepare project-file name
            String projectFileName = declaration.getProjectFile();

            // The license check looks at the project file's parent directory; on failure the
            // previous project has already been closed, and null is returned.
            if ((checkLicenseRestrictions == true) && (DataLicenseTypeRestrictions.checkMappingDirectory(new File(projectFileName).getParentFile()) == false)) {
                CursorManager.clearBusyCursor();
                return null;
            }

            // Report
            Message.print("ChooseRunStep", "Opening run '" + projectFileName + "'");

            // Check if file exists
            if (!FileSystem.fileExists(projectFileName)) {
                // A missing file is only warned about; opening the data type is still attempted
                // and may throw.
                Message.printWarning("ChooseRunStep", "Run '" + projectFileName + "' not existing!");
            }

            // Open new data-type
            try {
                // Clears the busy cursor before rethrowing, so callers' catch blocks don't leave
                // it set.
                newDataType = viewer.getContext().openProjectDataType(projectFileName, viewer.getOrbitClient(), null);
            } catch (Exception ex) {
                CursorManager.clearBusyCursor();
                throw ex;
            }
            // A project whose type reports online photos is not returned; the method yields null.
            if (newDataType.getProject().getType().hasOnlinePhotos() == true) {
                CursorManager.clearBusyCursor();
                return null;

            }

            // Change view-bounds
            if (zoomToBounds) {
                // Moves the desktop view to the new data bounds before the project name is set.
                ZoomBoundsAction.zoomToBounds(viewer.getDesktop(), newDataType.getDataBounds());
            }

            viewer.getContext().setProjectName(declaration.getName());
        }

        // Clear busy-cursor
        CursorManager.clearBusyCursor();

        // Reached with null only when no declaration was given.
        if (newDataType == null) {
            return null;
        }

        Project project = newDataType.getProject();
        // The data set is checked through AreaTrajectory before the project is handed back to the
        // caller.
        AreaTrajectory.checkDataSet(project, null);

        return project;

    }
}
