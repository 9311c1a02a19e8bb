package com.torvibex.app.torvibex.tool.dataset;

import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Side panel of a tool that reads one or more source files (vector datasets unless the tool says
 * otherwise) and writes one result (a dataset unless the tool says otherwise): the
 * source files, the options of the tool, the target file and the start and cancel buttons with a
 * progress bar. The work runs on a worker thread of its own; a tool gives its options panel, its
 * default target name and its processing.
 */
public abstract class DataSetToolSidePanel implements ToolAction.Listener, DropTextField.TargetListener, KeyListener {

    /** Separates the paths of a field holding several sources. */
    public static final String PATH_SEPARATOR = ";";

    /* The desktop whose dataset list gets the result (null when results are not listed). */
    private final UIFDesktop desktop;
    /* The name of the tool, used in messages. */
    private final String toolName;
    /* The labels of the source fields. */
    private final String[] sourceLabels;
    /* True when the first source field holds several files. */
    private final boolean multipleSources;
    /* The source fields. */
    private final JTextField[] sourceFields;
    /* The browse actions of the source fields. */
    private final ToolAction[] browseSourceActions;
    /* The target field. */
    private final JTextField targetField;
    /* The browse action of the target. */
    private final ToolAction browseTargetAction;
    /* Overwrite an existing target. */
    private final JCheckBox overwriteCheckBox;
    /* Add the result to the dataset list. */
    private final JCheckBox addResultCheckBox;
    /* Start and cancel. */
    private final ToolAction startAction;
    private final ToolAction cancelAction;
    /* The progress of the run. */
    private final ToolProgressBar progressBar;
    /* The complete panel. */
    private JPanel panel;
    /* The options panel of the tool. */
    private JPanel optionsPanel;
    /* The thread of a run, null while idle. */
    private volatile Thread worker;

    /**
     * Create the parts of the panel; a tool calls {@link #build(JPanel)} at the end of its
     * constructor.
     * @param desktop the desktop whose dataset list gets the result (may be null)
     * @param toolName the name of the tool
     * @param sourceLabels the label of each source field
     * @param multipleSources true when the first source field holds several files
     */
    protected DataSetToolSidePanel(UIFDesktop desktop, String toolName, String[] sourceLabels, boolean multipleSources) {
        this.desktop = desktop;
        this.toolName = toolName;
        this.sourceLabels = sourceLabels.clone();
        this.multipleSources = multipleSources;

        /* Sources. */
        sourceFields = new JTextField[sourceLabels.length];
        browseSourceActions = new ToolAction[sourceLabels.length];
        for (int i = 0; i < sourceLabels.length; i++) {
            sourceFields[i] = OrbitComponents.createTextField();
            sourceFields[i].addKeyListener(this);
            new DropTextField(sourceFields[i], this);
            browseSourceActions[i] = ManageProjectUtils.getBrowseAction(this);
        }

        /* Target. */
        targetField = OrbitComponents.createTextField();
        targetField.addKeyListener(this);
        new DropTextField(targetField, this);
        browseTargetAction = ManageProjectUtils.getBrowseAction(this);
        overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(null);
        addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, desktop != null);

        /* Actions. */
        startAction = ManageProjectUtils.getStartAction(this);
        cancelAction = ManageProjectUtils.getCancelAction(this);
        progressBar = new ToolProgressBar();
    }

    /**
     * Lay the panel out with the options of the tool.
     * @param options the options panel (null for none)
     */
    protected final void build(JPanel options) {
        this.optionsPanel = options;
        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));

        /* Source section. */
        JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
        for (int i = 0; i < sourceFields.length; i++) {
            if (sourceLabels[i] != null) {
                sourcePanel.add(OrbitComponents.createLabel(sourceLabels[i] + " :"), VerticalLayout.place(i == 0 ? 0 : 5));
            }
            sourcePanel.add(ManageProjectUtils.fileSelectionPanel(sourceFields[i], browseSourceActions[i]),
                    VerticalLayout.place(2, true, false));
        }
        JPanel sourceSection = OrbitComponents.createPanel(new VerticalLayout(5, 0));
        sourceSection.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourceSection.add(sourcePanel, VerticalLayout.place(5, true));
        panel.add(sourceSection, VerticalLayout.place(5, 0.5f, true, false));

        /* Options section. */
        if (options != null) {
            JPanel optionsBox = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
            optionsBox.add(options, VerticalLayout.place(0, true));
            JPanel optionsSection = OrbitComponents.createPanel(new VerticalLayout(5, 0));
            optionsSection.add(ManageProjectUtils.getHeadingOptions(), VerticalLayout.place(0, true));
            optionsSection.add(optionsBox, VerticalLayout.place(5, true));
            panel.add(optionsSection, VerticalLayout.place(5, 0.5f, true, false));
        }

        /* Target section. */
        JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(5, 0));
        targetPanel.add(ManageProjectUtils.fileSelectionPanel(targetField, browseTargetAction), VerticalLayout.place(0, true, false));
        targetPanel.add(overwriteCheckBox, VerticalLayout.place(2, true, false));
        if (desktop != null && listsResult()) {
            targetPanel.add(addResultCheckBox, VerticalLayout.place(0, false));
        }
        JPanel targetSection = OrbitComponents.createPanel(new VerticalLayout(5, 0));
        targetSection.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        targetSection.add(targetPanel, VerticalLayout.place(5, true));
        panel.add(targetSection, VerticalLayout.place(5, 0.5f, true, false));

        /* Action section. */
        panel.add(ManageProjectUtils.actionPanel(OrbitNaming.getProcessText(), startAction.createButton(),
                cancelAction.createButton(), progressBar.getComponent()), VerticalLayout.place(5, 0.5f, true, false));
        updateEnabled();
    }

    /**
     * @return the complete panel
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * @return the desktop of the panel (may be null)
     */
    protected final UIFDesktop getDesktop() {
        return desktop;
    }

    /**
     * @param index the index of a source field
     * @return the paths of that field (several for a field of several sources)
     */
    protected final String[] getSources(int index) {
        return splitPaths(sourceFields[index].getText());
    }

    /**
     * Split the text of a source field into its paths.
     * @param text the text of the field
     * @return the paths, blanks left out
     */
    public static String[] splitPaths(String text) {
        ArrayList<String> paths = new ArrayList<String>();
        if (text != null) {
            for (String path : text.split(PATH_SEPARATOR)) {
                if (path.trim().length() > 0) {
                    paths.add(path.trim());
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * @param sources the source paths of every field
     * @return the default target path (null to leave the target empty)
     */
    protected abstract String getDefaultTarget(String[][] sources);

    /**
     * Let the user choose the files of a source field.
     * @param index the index of the source field
     * @param current the text of the field
     * @return the new text of the field, or null to keep it
     */
    protected String browseSource(int index, String current) {
        if (multipleSources && index == 0) {
            String[] paths = FileSelection.selectReadFiles(null, null, current, (String[]) null);
            return paths == null ? null : String.join(PATH_SEPARATOR, paths);
        }
        return FileSelection.selectReadVectorFile(null, null, current);
    }

    /**
     * Let the user choose the target.
     * @param current the text of the target field
     * @return the new target, or null to keep it
     */
    protected String browseTarget(String current) {
        return FileSelection.selectWriteDataset(null, null, current, new String[]{"ovf"}, null, true);
    }

    /**
     * @return true when the result is a dataset that the dataset list can show
     */
    protected boolean listsResult() {
        return true;
    }

    /**
     * @return true when the options allow a run
     */
    protected boolean optionsComplete() {
        return true;
    }

    /**
     * @param sources the source paths of every field
     * @return true when the sources allow a run (by default: each field names existing files)
     */
    protected boolean sourcesComplete(String[][] sources) {
        for (String[] paths : sources) {
            if (paths.length == 0) {
                return false;
            }
            for (String path : paths) {
                if (!new File(path).isFile()) {
                    return false;
                }
            }
        }
        return !multipleSources || sources[0].length >= 2;
    }

    /**
     * Run the tool.
     * @param sources the source paths of every field
     * @param target the path of the result
     * @param monitor the progress of the run
     * @return a message about the result, or null when nothing was made
     * @throws Exception when the tool fails
     */
    protected abstract String process(String[][] sources, String target, ProgressMonitor monitor) throws Exception;

    /** The source paths of every field. */
    private String[][] getAllSources() {
        String[][] sources = new String[sourceFields.length][];
        for (int i = 0; i < sourceFields.length; i++) {
            sources[i] = getSources(i);
        }
        return sources;
    }

    /** Enable the components for the state of the panel. */
    protected final void updateEnabled() {
        boolean idle = worker == null;
        for (int i = 0; i < sourceFields.length; i++) {
            sourceFields[i].setEnabled(idle);
            browseSourceActions[i].setEnabled(idle);
        }
        targetField.setEnabled(idle);
        browseTargetAction.setEnabled(idle);
        overwriteCheckBox.setEnabled(idle);
        addResultCheckBox.setEnabled(idle && desktop != null && listsResult());
        if (optionsPanel != null) {
            setEnabled(optionsPanel, idle);
        }
        String target = targetField.getText().trim();
        boolean canStart = idle && sourcesComplete(getAllSources()) && optionsComplete() && target.length() > 0;
        if (canStart) {
            File parent = new File(target).getAbsoluteFile().getParentFile();
            canStart = parent != null && parent.isDirectory();
        }
        startAction.setEnabled(canStart);
        cancelAction.setEnabled(!idle);
    }

    /** Enable or disable an options panel and its children. */
    private static void setEnabled(java.awt.Container container, boolean enabled) {
        container.setEnabled(enabled);
        for (java.awt.Component child : container.getComponents()) {
            if (child instanceof java.awt.Container) {
                setEnabled((java.awt.Container) child, enabled);
            }
            else {
                child.setEnabled(enabled);
            }
        }
    }

    /** Fill the target from the sources when it is empty. */
    private void fillTarget() {
        if (targetField.getText().trim().length() == 0) {
            String target = getDefaultTarget(getAllSources());
            if (target != null) {
                targetField.setText(target);
            }
        }
    }

    /** Run the tool on the worker thread. */
    private void run() {
        ProgressMonitor monitor = progressBar.getMonitor();
        String target = targetField.getText().trim();
        try {
            /* An existing target is kept unless overwriting is chosen. */
            if (new File(target).exists() && !overwriteCheckBox.isSelected()) {
                MessageDialog.showInfoDialog(null, Settings.getLanguage("torvibex.tools.dataset_tool.exists",
                        "The target file already exists.\nSelect the checkbox to enable overwriting."));
                return;
            }
            if (desktop != null && listsResult() && desktop.getOrbitClient().findDataSet(target) != null) {
                desktop.getOrbitClient().closeDataSet(target);
            }
            String result = process(getAllSources(), target, monitor);
            monitor.finishTask();
            if (monitor.shouldCancel()) {
                monitor.setMessage(OrbitNaming.getCancelledText());
                return;
            }
            if (result == null) {
                MessageDialog.showInfoDialog(null, Settings.getLanguage("torvibex.tools.dataset_tool.empty", "No results."));
                return;
            }
            Message.print(toolName, result);
            if (desktop != null && listsResult() && addResultCheckBox.isSelected()) {
                desktop.addResult(Files.getExtension(target), target,
                        Settings.getLanguage("torvibex.tools.browse.add.title", "Add Result"));
            }
            MessageDialog.showInfoDialog(null, result);
        }
        catch (Exception e) {
            Message.printError(toolName, e, "Error while processing");
            monitor.finishTask();
            monitor.setMessage(OrbitNaming.getErrorText());
            MessageDialog.showErrorDialog(null, Settings.getLanguage("torvibex.tools.dataset_tool.error",
                    "The tool failed.\nConsult the logfiles for more information.") + "\n" + e.getMessage());
        }
        finally {
            monitor.resetCancel();
        }
    }

    @Override
    public void actionPerformed(ToolAction action) {
        /* Browse a source. */
        for (int i = 0; i < browseSourceActions.length; i++) {
            if (action == browseSourceActions[i]) {
                String path = browseSource(i, sourceFields[i].getText());
                if (path != null) {
                    sourceFields[i].setText(path);
                }
                fillTarget();
                updateEnabled();
                return;
            }
        }

        /* Browse the target. */
        if (action == browseTargetAction) {
            String path = browseTarget(targetField.getText());
            if (path != null) {
                targetField.setText(path);
            }
            updateEnabled();
            return;
        }

        /* Start a run. */
        if (action == startAction) {
            if (worker == null) {
                progressBar.resetTask();
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DataSetToolSidePanel.this.run();
                        }
                        finally {
                            worker = null;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    updateEnabled();
                                }
                            });
                        }
                    }
                }, toolName);
                worker.start();
                updateEnabled();
            }
            return;
        }

        /* Cancel the run. */
        if (action == cancelAction) {
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        }
    }

    @Override
    public boolean dropText(JTextField field) {
        if (!field.isEnabled()) {
            return false;
        }
        if (field == targetField) {
            updateEnabled();
            return true;
        }
        for (String path : splitPaths(field.getText())) {
            if (!new File(path).isFile()) {
                return false;
            }
        }
        fillTarget();
        updateEnabled();
        return true;
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        updateEnabled();
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Label of an option, in the style of the tool panels.
     * @param key the language key
     * @param text the default text
     * @return the label
     */
    protected static JLabel optionLabel(String key, String text) {
        return OrbitComponents.createLabel(Settings.getLanguage(key, text) + " : ");
    }
}
