package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.mapping.request.ListRunsReply;
import com.torvibex.app.ext.mapping.request.ListRunsRequest;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This wizard step enables to select one or more Run(s).
 */
public final class ChooseRunsStep extends AbstractWizardStep implements I_WizardStep2, ActionListener {

    /** Used to open the selected Run */
    public static final int ACTION_OPEN_RUN = 1;
    /** Used to remove the selected Run(s) */
    public static final int ACTION_REMOVE_RUN = 2;
    /** Used to select one or more Run(s) */
    public static final int ACTION_SELECT_RUNS = 3;

    /** Status codes used by {@link #setStatus} */
    private static final int SUCCESS = 0;
    private static final int ERROR = 1;
    private static final int EMPTY = 2;
    private static final int ACTION_SUCCESS = 3;

    /** Wizard */
    private I_Wizard wizard;
    /** Reference to the Panorama viewer */
    private PanoramaViewer viewer;
    /** Action requested by the user */
    private int mode;
    /** Multiple selection of Run(s) */
    private boolean multiSelect;

    /** Input text field used for Run search */
    private JTextField searchField;
    /** List containing the list of Run(s) retrieved from the server */
    private JList<ItemHolder> runList;
    /** Button used to open or remove the selected Run(s) */
    private JButton actionButton;
    /** Label containing the status */
    private JLabel statusLabel;
    /** Label containing the message */
    private JLabel detailLabel;
    /** List of selected Run names */
    private ArrayList<String> selectedRunNames;
    /** Label containing the selection size */
    private JLabel selectionLabel;
    /** List of Runs that are shown in the UI */
    private ArrayList<ProjectDeclaration> declarations;
    /** Set while a search or refresh rebuilds the list, so selection changes are ignored */
    private boolean searching;

    /**
     * Create a new ChooseRunStep
     *
     * @param wizard Wizard
     * @param viewer Viewer
     * @param mode The mode of the CurrentRunsStep is used to choose the right
     * pre-processing. Possible values are {@link #ACTION_OPEN_RUN},
     * {@link #ACTION_REMOVE_RUN}, {@link #ACTION_SELECT_RUNS}
     * @param multiSelect Set if multiple selection of Runs in the list is
     * possible or not
     */
    public ChooseRunsStep(I_Wizard wizard,
            IPanoramaViewer viewer,
            int mode,
            boolean multiSelect) {
        // Delegates with localised default title and tooltip. The viewer must be a PanoramaViewer,
        // because the main constructor casts it.
        this(wizard,
                viewer,
                Settings.getLanguage("ext_panorama.runs.choose.name", "Select Mapping Resource"),
                Settings.getLanguage("ext_panorama.runs.choose.tooltip", "Choose a Mapping Resource"),
                mode,
                multiSelect);

    }

    /**
     * Create a new ChooseRunStep
     *
     * @param wizard Wizard
     * @param viewer The Panorama viewer
     * @param username Username
     * @param description Description
     * @param mode The mode of the CurrentRunsStep is used to choose the right
     * pre-processing. Possible values are {@link #ACTION_OPEN_RUN},
     * {@link #ACTION_REMOVE_RUN}, {@link #ACTION_SELECT_RUNS}
     * @param multiSelect Set if multiple selection of runs in the list is
     * possible or not
     */
    public ChooseRunsStep(I_Wizard wizard,
            IPanoramaViewer viewer,
            String username,
            String description,
            int mode,
            boolean multiSelect) {

        super(wizard, username, description);

        // The check runs after the super call, so a null viewer fails only once the base step has
        // been built.
        if (viewer == null) {
            throw new IllegalArgumentException("ChooseRunsStep : The panorama module is null");
        }

        this.wizard = wizard;
        // An IPanoramaViewer that is not a PanoramaViewer fails here with a ClassCastException.
        this.viewer = (PanoramaViewer) viewer;
        this.mode = mode;
        this.multiSelect = multiSelect;

        this.declarations = new ArrayList<ProjectDeclaration>();

        this.selectedRunNames = new ArrayList<String>();

        JPanel contents = WizardStyle.stepPanel();

        // --------------------------------------------
        // Header label
        String headerText = Settings.getLanguage("ext_panorama.runs.choose.text", "Choose the run(s) from the list below:");
        WizardStyle.text(contents, headerText, 10);

        // --------------------------------------------
        // Search touch
        searchField = OrbitComponents.createSearchTextFieldBig();
        // Every key release re-filters the list, including keys that leave the text unchanged.
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {

                ChooseRunsStep.this.doSearch();

            }

        });
        WizardStyle.components(contents, new JComponent[]{searchField}, 5);

        // --------------------------------------------
        // Run list
        runList = OrbitComponents.createList();
        // Selection changes made while searching is set are ignored by handleSelectionChanged.
        // refreshRuns calls handleSelectionChanged itself once the list is rebuilt.
        runList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {

                // Only react once the selection has settled
                // => intermediate (adjusting) events are ignored
                if (e.getValueIsAdjusting()) {
                    return;
                }

                ChooseRunsStep.this.handleSelectionChanged();

            }
        });
        selectionLabel = OrbitComponents.createLabel("");
        // Must follow the creation of selectionLabel, which this call writes to. With no
        // remembered names it shows "No selection." and marks the step incomplete.
        handleSelectionChanged();
        {

            // Open mode allows one row only, matching actionPerformed, which acts only when
            // exactly one index is selected. Without multiSelect, one row is allowed too.
            if (this.mode == ACTION_OPEN_RUN || !this.multiSelect) {
                this.runList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }

            contents.add(OrbitComponents.createScrollPane(runList), VerticalLayout.place(5, true, true));

        }
        {

            contents.add(Components.assembleColumn(null, 1.0F, false, selectionLabel), VerticalLayout.place(5, true, false));

        }

        // --------------------------------------------
        // Action label
        if (this.mode == ChooseRunsStep.ACTION_OPEN_RUN) {
            String actionText = Settings.getLanguage("ext_panorama.runs.choose.text1", "Press the button below to open the run(s).");
            WizardStyle.text(contents, actionText, 10);
        } else if (this.mode == ChooseRunsStep.ACTION_REMOVE_RUN) {
            String actionText = Settings.getLanguage("ext_panorama.runs.choose.text2", "Press the button below to remove the run(s).");
            WizardStyle.text(contents, actionText, 10);
        }

        // --------------------------------------------
        // Action button
        if (this.mode == ChooseRunsStep.ACTION_OPEN_RUN) {
            actionButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.runs.choose.run.open.button", "Open"));
        } else if (this.mode == ChooseRunsStep.ACTION_REMOVE_RUN) {
            actionButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.runs.choose.run.remove.button", "Remove"));
        }
        // ACTION_SELECT_RUNS creates no button, so that mode has neither an action text nor a
        // button.
        if (actionButton != null) {
            actionButton.addActionListener(this);
            WizardStyle.button(contents, actionButton, 10);
        }

        // --------------------------------------------
        // Status label
        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(contents, new JComponent[]{statusLabel}, 0);

        // --------------------------------------------
        // Detail label
        detailLabel = OrbitComponents.createLabel("");
        WizardStyle.components(contents, new JComponent[]{detailLabel}, 0);

        // --------------------------------------------
        // Dummy
        WizardStyle.components(contents, new JComponent[]{OrbitComponents.createPanel(new BorderLayout())}, 5);

        // --------------------------------------------
        // Contents
        JPanel comp = super.generateBasicComponent();
        WizardStyle.component(comp, contents, VerticalLayout.place(5, true, true));

        super.setComponent(comp);

    }

    /**
     * Triggered when the selection of runs changes
     */
    protected final void handleSelectionChanged() {

        // doSearch rebuilds the model and selection, so the remembered names must not be
        // recomputed from a half-built list.
        if (searching) {
            return;
        }

        ArrayList<String> newSelection = new ArrayList<String>();

        List<ItemHolder> selection = runList.getSelectedValuesList();
        // With no remembered names, or an empty filter, the new selection is exactly the rows
        // selected in the list.
        if (selectedRunNames.size() == 0 || searchField.getText().trim().length() == 0) {
            for (int i = 0; i < selection.size(); i++) {
                ItemHolder holder = selection.get(i);
                ProjectDeclaration d = (ProjectDeclaration) holder.getObject();
                String name = d.getName();
                newSelection.add(name);
            }
        } else {
            for (int i = 0; i < selection.size(); i++) {
                ItemHolder holder = selection.get(i);
                ProjectDeclaration d = (ProjectDeclaration) holder.getObject();
                String name = d.getName();
                newSelection.add(name);
            }

            // Remembered names missing from the filtered model are added back. For example, with
            // {A, B} remembered and only A visible, selecting A gives {A, B}.
            ListModel<ItemHolder> model = runList.getModel();

            // Keep the selected runs hidden by the current search filter
            for (int i = 0; i < selectedRunNames.size(); i++) {

                String selRun = selectedRunNames.get(i);

                boolean exists = false;

                for (int j = 0; j < model.getSize(); j++) {

                    ItemHolder holder = model.getElementAt(j);
                    ProjectDeclaration run = (ProjectDeclaration) holder.getObject();

                    // The comparison is case-sensitive, unlike indexOfRun, so a name differing
                    // only in case counts as visible.
                    if (selRun.equals(run.getName())) {
                        exists = true;
                        break;
                    }

                }

                if (!exists) {
                    newSelection.add(selRun);
                }

            }
        }

        selectedRunNames = newSelection;

        Message.print("ChooseRunsStep", "Number of selected Mapping Resources : " + selectedRunNames.size());

        if (selectedRunNames.size() == 0) {

            selectionLabel.setText(Settings.getLanguage("ext_panorama.runs.choose.run.noselection", "No selection."));

        } else {

            String selectionText = Settings.getLanguage("ext_panorama.runs.choose.run.selection", "Selected {1} runs.");
            // The count replaces "{1}"; 3 names give "Selected 3 runs.".
            selectionText = selectionText.replace("{1}", "" + selectedRunNames.size());

            selectionLabel.setText(selectionText);

        }

        // The step is complete only while at least one name is remembered.
        setCompleted(selectedRunNames.size() > 0);

    }

    /**
     * Set the list of currently selected runs
     *
     * @param selectedRuns List of selected runs
     */
    public final void setSelectedRuns(String[] selectedRuns) {

        // A null array just clears the names. The list and label are not updated until the next
        // refreshRuns or doSearch.
        this.selectedRunNames.clear();

        if (selectedRuns != null) {

            Message.print("ChooseRunsStep", "Set Mapping Resources : " + selectedRuns.length);

            for (int i = 0; i < selectedRuns.length; i++) {

                Message.print("ChooseRunsStep", " - Mapping Resource =  " + selectedRuns[i]);

                this.selectedRunNames.add(selectedRuns[i]);

            }

        }

    }

    /**
     * Always true, whatever the selection; readiness is reported through setCompleted instead.
     */
    public final boolean canProceed() {
        return true;
    }

    /**
     * Compute the index of the specified run name in a list
     *
     * @param runs Run list
     * @param runName Name of the run
     * @return The index of the run in the list (-1 if not found)
     */
    private static int indexOfRun(ProjectDeclaration[] runs, String runName) {

        // Returns the first case-insensitive match, or -1 after logging.
        for (int i = 0; i < runs.length; i++) {

            ProjectDeclaration run = runs[i];

            if (run.getName().equalsIgnoreCase(runName)) {
                return i;
            }

        }

        Message.print("ChooseRunsStep", "Mapping Resource '" + runName + "' not found");

        return -1;

    }

    /**
     * Refresh the list of runs
     */
    private void refreshRuns() {

        try {

            // Clearing the filter keeps the field consistent with the unfiltered model built
            // below. It also makes the final handleSelectionChanged take its first branch.
            searchField.setText("");

            // Rebuilt in the same order as the list model, so list indices and declaration
            // positions stay aligned.
            declarations.clear();

            // Send the request to the server
            I_Service server = this.viewer.getContext().getExtensionServer();
            String loginId = this.viewer.getContext().getApplication().getServerLogin().getLoginId();

            ListRunsRequest request = new ListRunsRequest(loginId, false);

            // Waits for the server reply before the list is filled.
            ListRunsReply reply = (ListRunsReply) server.process(request);

            ProjectDeclaration[] runs = reply.getProjectDeclarations();

            DefaultListModel<ItemHolder> tableModel = new DefaultListModel<ItemHolder>();

            for (ProjectDeclaration run : runs) {

                // Items show the name without extension only, without the folder text that
                // doSearch adds.
                tableModel.addElement(new ItemHolder(
                        run,
                        Files.trimExtension(run.getName())));

                this.declarations.add(run);

            }

            this.searching = true;

            this.runList.setModel(tableModel);

            // Select the run if already selected
            if (this.selectedRunNames.size() > 0) {

                ArrayList<Integer> selIndexes = new ArrayList<Integer>();

                for (int i = 0; i < this.selectedRunNames.size(); i++) {

                    String selRunName = this.selectedRunNames.get(i);

                    // An index into runs is also a model index, because the model was filled in
                    // the same order.
                    int runIndex = indexOfRun(runs, selRunName);

                    if (runIndex >= 0) {
                        selIndexes.add(runIndex);
                    }

                }

                int[] selIndexes2 = new int[selIndexes.size()];

                for (int i = 0; i < selIndexes2.length; i++) {
                    selIndexes2[i] = selIndexes.get(i);
                }

                // This selection change is ignored while searching is set.
                this.runList.setSelectedIndices(selIndexes2);

            }

            this.searching = false;

            // Recomputes the remembered names from the list. Names absent from the reply are
            // dropped; with {A, X} remembered and X no longer on the server, only {A} remains.
            handleSelectionChanged();

        } catch (Exception ex) {
            // The list is emptied and the failure shown; the remembered names are kept.
            Message.printError("ChooseRunsStep", ex, "Error while filling the list of Mapping Resources");
            this.declarations.clear();
            this.searching = true;
            this.runList.setModel(new DefaultListModel<ItemHolder>());
            this.searching = false;
            setStatus(ERROR, null, "", "");
        }

    }

    /**
     * Get the project file associated to the specified run
     *
     * @param runName Run name
     * @return The project file
     */
    public final File getProjectFile(String runName) {

        // Looks through all runs of the last refresh, not just the filtered rows. Matching ignores
        // case, and an unknown name gives null.
        for (int i = 0; i < declarations.size(); i++) {

            ProjectDeclaration declaration = declarations.get(i);
            String declName = declaration.getName();

            if (declName.equalsIgnoreCase(runName)) {

                File projectFile = new File(declaration.getProjectFile());
                return projectFile;

            }

        }

        return null;

    }

    /**
     * Perform the search of Mapping Resource based on the content of the
     * {@link #searchField} search touch
     */
    protected final void doSearch() {

        // Blocks handleSelectionChanged until the model and selection are rebuilt.
        this.searching = true;

        String filter = searchField.getText().trim();
        String filter2 = filter.toLowerCase();

        // Update the table model
        DefaultListModel<ItemHolder> runModel = new DefaultListModel<ItemHolder>();

        ArrayList<ProjectDeclaration> visibility = new ArrayList<ProjectDeclaration>();

        for (int i = 0; i < this.declarations.size(); i++) {

            ProjectDeclaration decl = this.declarations.get(i);

            String runName = decl.getName();
            String runName2 = runName.toLowerCase();

            // An empty filter keeps every run. Otherwise matching is a case-insensitive substring
            // test, so "nord" matches "Run_Nord_01".
            if (filter2.length() == 0 || runName2.contains(filter2)) {

                // Parent folder of the run directory
                String runFile = new File(decl.getProjectFile()).getParentFile().getParent();

                runModel.addElement(new ItemHolder(
                        decl,
                        Files.trimExtension(runName),
                        runFile));

                visibility.add(decl);

            }

        }

        this.runList.setModel(runModel);

        // Select the entity if already selected
        if (this.selectedRunNames.size() > 0) {

            ArrayList<Integer> selIndexes = new ArrayList<Integer>();

            for (int i = 0; i < this.selectedRunNames.size(); i++) {

                String selRunName = this.selectedRunNames.get(i);

                // Indices into visibility match the new model, because both are filled together in
                // the same order.
                int runIndex = indexOfRun(visibility.toArray(new ProjectDeclaration[0]), selRunName);

                if (runIndex >= 0) {
                    selIndexes.add(runIndex);
                }

            }

            int[] selIndexes2 = new int[selIndexes.size()];

            for (int i = 0; i < selIndexes2.length; i++) {
                selIndexes2[i] = selIndexes.get(i);
            }

            // The remembered names are left unchanged, so runs hidden by the filter stay selected.
            this.runList.setSelectedIndices(selIndexes2);

        }

        this.searching = false;

    }

    /**
     * Remove one or more runs
     */
    private void removeSelectedRuns() {

        try {

            // Only selected visible rows are removed. Remembered names hidden by the filter are
            // kept.
            int[] selIndexes = this.runList.getSelectedIndices();
            if (selIndexes.length <= 0) {
                return;
            }

            ProjectDeclaration[] runs = new ProjectDeclaration[selIndexes.length];

            for (int i = 0; i < runs.length; i++) {

                int index = selIndexes[i];
                ItemHolder holder = this.runList.getModel().getElementAt(index);
                runs[i] = (ProjectDeclaration) holder.getObject();

            }

            Message.print("ChooseRunsStep", "Removing " + runs.length + " Mapping Resources");

            this.viewer.removeRuns(runs);

            // After a removal, finishing is allowed and cancelling is not.
            this.wizard.getEventManager().fireCanFinish(true);
            this.wizard.getEventManager().fireCanCancel(false);
            this.wizard.getEventManager().fireStepStatesChange();

            setStatus(
                    SUCCESS,
                    null,
                    Settings.getLanguage("ext_panorama.step.success.label.operation", "Operation successful"),
                    "");

            // Clears the filter and drops removed runs from the remembered names.
            refreshRuns();

        } catch (Exception ex) {

            // Failures are only logged and the status label is not changed.
            Message.printError("ChooseRunsStep", ex, "Error while removing Mapping Resources");

        }

    }

    /**
     * Get the list of selected runs
     *
     * @return The list of selected run names
     */
    public final String[] getSelectedRunNames() {
        // Returns a new array, so callers cannot change the remembered names through it.
        return selectedRunNames.toArray(new String[0]);
    }

    public final void setFocus() {
        this.searchField.requestFocus();
    }

    public final void processEvent(String eventName, Object eventObject) {

        // Each activation queries the server again and clears the previous status.
        if (eventName.equals("activatedStep")) {
            setStatus(EMPTY, null, "", "");
            refreshRuns();
        }

        if (eventName.equals("deactivatedStep")) {

        }

        // Cancelling or stopping the wizard forgets the remembered names.
        if (eventName.equals("cancelledWizard")) {
            this.selectedRunNames.clear();
        }

        if (eventName.equals("stoppedWizard")) {
            this.selectedRunNames.clear();
        }

    }

    /**
     * This method is invoked as an action response. It opens the selected run
     * or removes the selected runs, depending on the mode of the step.
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == actionButton) {

            if (mode == ACTION_OPEN_RUN) {

                try {

                    int[] indexes = this.runList.getSelectedIndices();
                    // Zero or several selected rows do nothing, without a status message.
                    if (indexes.length != 1) {
                        return;
                    }
                    ItemHolder holder = this.runList.getModel().getElementAt(indexes[0]);
                    ProjectDeclaration declaration = (ProjectDeclaration) holder.getObject();

                    if (declaration != null) {
                        Message.print("ChooseRunsStep", "Opening Mapping Resource '" + declaration.getName() + "'");
                    } else {
                        Message.print("ChooseRunsStep", "Clearing Mapping Resource");
                    }

                    Project project;

                    // Checks run in order: already open, then run folder missing, then project
                    // file missing. Only when all pass is the project opened.
                    if (ChooseRunStep.isCurrentProject(this.viewer, declaration)) {

                        Message.print("ChooseRunsStep", "Mapping Resource '" + declaration.getName() + "' already open");
                        // SUCCESS with a null project makes setStatus show the given texts
                        // verbatim; the missing-file cases below use the same route.
                        setStatus(SUCCESS, null,
                                Settings.getLanguage("ext_panorama.step.run.already.open.label", "Mapping Resource is already open"),
                                "");
                        project = null;

                    } else {

                        File runFolder = new File(declaration.getProjectFile()).getParentFile();

                        if (!runFolder.exists()) {

                            Message.print("ChooseRunsStep", "Mapping Resource '" + runFolder.getPath() + "' not existing!");
                            setStatus(SUCCESS, null,
                                    Settings.getLanguage("ext_panorama.step.run.not.existing.label", "Mapping Resource not existing!"),
                                    Settings.getLanguage("ext_panorama.step.run.not.existing.label2", "Re-import the Mapping Resource or contact your supplier."));
                            project = null;

                        } else {

                            File projectFile = new File(declaration.getProjectFile());

                            if (!projectFile.exists()) {

                                Message.print("ChooseRunsStep", "Project-file '" + projectFile.getPath() + "' not existing!");
                                setStatus(SUCCESS, null,
                                        Settings.getLanguage("ext_panorama.step.run.not.existing.project.file.label", "Project-file not existing!"),
                                        Settings.getLanguage("ext_panorama.step.run.not.existing.project.file.label2", "Re-import the Mapping Resource or contact your supplier."));
                                project = null;

                            } else {

                                project = ChooseRunStep.openProject(this.viewer, declaration, true, true);

                            }

                        }

                    }

                    // Finishing is enabled in every outcome above, including already open and
                    // missing files.
                    this.wizard.getEventManager().fireCanFinish(true);
                    this.wizard.getEventManager().fireStepStatesChange();

                    // A null project keeps the message set above.
                    if (project != null) {
                        setStatus(SUCCESS, project, "", "");
                    }

                } catch (Exception ex) {

                    Message.printError("ChooseRunsStep", ex, "Error while opening Mapping Resource");
                    // Any exception while opening shows the generic failure text.
                    setStatus(ERROR, null, "", "");

                }

            }

            if (mode == ACTION_REMOVE_RUN) {
                this.removeSelectedRuns();
            }

        }
    }

    /**
     * The texts are used only for SUCCESS with a null project. With a project, the outcome depends
     * on its project file existing. ERROR and ACTION_SUCCESS show fixed texts, and EMPTY or any
     * other code clears both labels.
     */
    private void setStatus(int code, Project project, String statusText, String detailText) {

        if (code == SUCCESS) {

            if (project == null) {
                statusLabel.setText(statusText);
                this.detailLabel.setText(detailText);
                return;
            }

            ProjectDeclaration projectDeclaration = project.getDeclaration();

            if (projectDeclaration != null) {

                // An opened project counts as successful only if its declared project file exists
                // on disk.
                File projectFile = new File(projectDeclaration.getProjectFile());

                if (projectFile.exists()) {

                    statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label.operation", "Operation successful"));
                    this.detailLabel.setText("");

                } else {

                    statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
                    this.detailLabel.setText("");

                }

            } else {

                statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
                this.detailLabel.setText("");

            }

        } else if (code == ERROR) {

            statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
            this.detailLabel.setText("");

        } else if (code == ACTION_SUCCESS) {

            statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label.operation", "Operation successful"));
            this.detailLabel.setText("");

        } else {
            statusLabel.setText("");
            this.detailLabel.setText("");
        }

    }

}
