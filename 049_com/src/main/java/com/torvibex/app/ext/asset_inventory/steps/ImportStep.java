/*
 * Shows a wizard step that imports a source dataset item as a new Asset resource, on a background
 * thread. setDataSetItem fills the source labels, the model combo and a proposed target name.
 * After that, every action, item, key and drop listener calls enabledComponents, which sets what
 * can be edited and whether start is allowed. A start click copies all inputs, sets the volatile
 * importing flag and runs startAction on a new thread. That thread's finally block posts a
 * runnable to the event thread, which clears the flag and tells the wizard's event manager whether
 * finishing is allowed. The stop button and the worker share the progress bar's monitor.
 */
package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetInventoryProperties;
import com.torvibex.app.ext.asset_inventory.manager.AssetResourceManager;
import com.torvibex.app.ext.asset_inventory.wizards.ImportAssetResourceWizard;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Class that represents the import step.
 **/
public final class ImportStep implements DropTextField.TargetListener, I_WizardStep2, ActionListener, ItemListener, KeyListener {

    /**
     * Gives access to the client (license state, properties, resource manager) and to the event
     * manager that the posted runnable uses to report cancel and finish state.
     */
    ImportAssetResourceWizard wizard;
    private JPanel mainPanel;
    /**
     * Holds the source item given to setDataSetItem. It stays null until the first call, and start
     * refuses to run while it is null.
     */
    private DataSetItem dataSetItem;
    private JPanel fieldsPanel;
    private JLabel originLabel;
    private JLabel originValue;
    private JLabel nameLabel;
    private JLabel nameValue;
    private JLabel modelLabel;
    /**
     * Its entries are read through AssetStepUtils.getSelectedModelDefinition, and it is shown in
     * the fields panel only when it has more than one entry.
     */
    private JComboBox<ItemHolder> modelCombo;
    private JLabel spatialTypeLabel;
    private JLabel spatialTypeValue;
    private JLabel targetNameLabel;
    private JTextField targetNameField;
    private JLabel typeLabel;
    private JRadioButton fileResourceButton;
    private JRadioButton databaseResourceButton;
    private JLabel formatLabel;
    private JComboBox formatCombo;
    private JPanel fileFormatPanel;
    private JLabel connectionLabel;
    private JComboBox connectionCombo;
    private JPanel databasePanel;
    /**
     * Holds either fileFormatPanel or databasePanel, exchanged by updateResourcePanel. Both inner
     * panels are built once in the constructor and reused.
     */
    private JPanel resourcePanel;
    private JLabel directoryLabel;
    private JTextField directoryField;
    private JButton browseButton;
    private JButton startButton;
    private JButton stopButton;
    /**
     * Its monitor is passed to the worker's import and is also used by the stop button, so the two
     * threads share one monitor.
     */
    ToolProgressBar progressBar;
    /**
     * This is true from a start click until the event thread runs the work posted by the worker
     * thread's finally block. While it is set,
     * setDataSetItem is refused and a second start is ignored.
     */
    volatile boolean importing;

    /**
     * Creates the step
     */
    public ImportStep(ImportAssetResourceWizard wizard) {
        // get the wizard
        this.wizard = wizard;

        // to set the source part
        mainPanel = WizardStyle.getPanel();
        WizardStyle.text(mainPanel, OrbitNaming.getTextSource(), true, 5);
        originLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.origin", "Origin") + " : ");
        originValue = OrbitComponents.createLabel("");
        nameLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.name", "Name") + " : ");
        nameValue = OrbitComponents.createLabel("");
        modelLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.model", "Model") + " : ");
        modelCombo = OrbitComponents.createComboBox();
        // A model change refreshes the spatial type and the enabling, through itemStateChanged.
        modelCombo.addItemListener(this);
        spatialTypeLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.spatial_type", "Spatial Type") + " : ");
        spatialTypeValue = OrbitComponents.createLabel("");
        // The two-column TableLayout turns each pair of added components into one label/value row,
        // so the order of the add calls decides the layout.
        fieldsPanel = OrbitComponents.createPanel(new TableLayout(2));
        fieldsPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        WizardStyle.component(mainPanel, fieldsPanel, 5, true);

        // to set the resource part
        WizardStyle.text(mainPanel, OrbitNaming.getTextTarget(), true, 10);
        targetNameLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.name", "Name") + " : ");
        targetNameField = OrbitComponents.createTextField(20);
        // Each key release re-checks the inputs, so the start button follows the typed target
        // name.
        targetNameField.addKeyListener(this);
        targetNameField.setToolTipText(Settings.getLanguage("asset_inventory.procedure.textfield.target_name.tooltip", "Fill in the target name of an Asset resource"));
        typeLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.type", "Type") + " : ");
        fileResourceButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.radiobutton.file_resource", "File Resource"));
        fileResourceButton.addActionListener(this);
        // setSelected fires no ActionEvent, so the resource panel stays empty until setDataSetItem
        // calls updateResourcePanel.
        fileResourceButton.setSelected(true);
        databaseResourceButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.radiobutton.database_resource", "Database Resource"));
        databaseResourceButton.addActionListener(this);
        // Grouping makes the two buttons exclusive, which lets selectedResourceType test only
        // fileResourceButton.
        ButtonGroup group = new ButtonGroup();
        group.add(fileResourceButton);
        group.add(databaseResourceButton);
        JPanel resourceTypePanel = OrbitComponents.createPanel(new HorizontalLayout());
        resourceTypePanel.add(fileResourceButton, HorizontalLayout.place(0));
        resourceTypePanel.add(databaseResourceButton, HorizontalLayout.place(10));
        formatLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.format", "Format") + " : ");
        formatCombo = OrbitComponents.createComboBox();
        JComboBox formats = formatCombo;
        // The format entries depend on whether the client reports a fully licensed product.
        AssetStepUtils.fillComboFormats(formats, wizard.getClient().isFullLicensedProduct());
        // The listener is registered after filling, so selection events raised while the combo is
        // filled are not delivered here.
        formatCombo.addItemListener(this);
        fileFormatPanel = OrbitComponents.createPanel(new HorizontalLayout());
        fileFormatPanel.add(formatLabel, HorizontalLayout.place(0));
        fileFormatPanel.add(formatCombo, HorizontalLayout.place(0));
        connectionLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.connection", "Connection") + " : ");
        connectionCombo = OrbitComponents.createComboBox();
        AssetStepUtils.fillComboDatabases(connectionCombo);
        // As with formats, the listener is added only after the connection list is filled.
        connectionCombo.addItemListener(this);
        databasePanel = OrbitComponents.createPanel(new HorizontalLayout());
        databasePanel.add(connectionLabel, HorizontalLayout.place(0));
        databasePanel.add(connectionCombo, HorizontalLayout.place(0));
        // The centered FlowLayout has zero gaps. Its single child is chosen later by
        // updateResourcePanel.
        resourcePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        directoryLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.directory", "Directory") + " : ");
        directoryField = OrbitComponents.createTextField(20);
        JTextField directory = directoryField;
        // The directory field starts with the save path stored in the asset inventory properties
        // for this client.
        directory.setText(AssetInventoryProperties.getPathSaveAssets(wizard.getClient()));
        directoryField.addKeyListener(this);
        directoryField.setToolTipText(AssetInventoryClient.TOOLTIP_CHOOSE_DIRECTORY);
        // DropTextField calls dropText on this step when text is dropped on the directory field.
        new DropTextField(directoryField, this);
        browseButton = OrbitLookAndFeel.getFileSelectionButton();
        browseButton.addActionListener(this);
        JPanel fileSelectionPanel = OrbitLookAndFeel.getFileSelectionPanel(directoryField, browseButton);
        JPanel targetPanel = OrbitComponents.createPanel(new TableLayout(2));
        targetPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        targetPanel.add(targetNameLabel);
        targetPanel.add(targetNameField);
        targetPanel.add(typeLabel);
        targetPanel.add(resourceTypePanel);
        // The empty label fills the label column, so the format or connection panel lines up under
        // the value column of the row above.
        targetPanel.add(OrbitComponents.createLabel(""));
        targetPanel.add(resourcePanel);
        targetPanel.add(directoryLabel);
        targetPanel.add(fileSelectionPanel);
        WizardStyle.component(mainPanel, targetPanel, 5, true);

        // to set the buttons
        startButton = OrbitComponents.createButton(OrbitNaming.getStartText());
        startButton.addActionListener(this);
        stopButton = OrbitComponents.createButton(OrbitNaming.getStopText());
        stopButton.addActionListener(this);
        // Start and stop keep their default enabled state until enabledComponents first runs,
        // which happens in setDataSetItem or in a listener.
        WizardStyle.buttons(mainPanel, new JButton[]{startButton, stopButton}, 10);

        // to create the progression
        progressBar = new ToolProgressBar();
        // The progress bar is added last, so it sits below the button row.
        mainPanel.add(progressBar.getComponent(), VerticalLayout.place(2, true));
    }

    /**
     * Sets the dataset item to start
     */
    public final void setDataSetItem(DataSetItem item) {
        // An exception anywhere in the setup is only logged, and the fields filled before it keep
        // their new values.
        try {
            // check the import is not busy... it should not
            if (importing) {
                Message.print("ImportStep", "Importing an Asset resource is busy!");
                return;
            }

            // get the item
            dataSetItem = item;

            // A null item is already stored by this point, and the getDataSetName call then
            // throws. The exception is caught below and logged.
            Message.print("ImportStep", "Use dataset item to start : " + dataSetItem.getDataSetName());

            // to set the source part
            String origin = AssetStepUtils.getOrigin(dataSetItem, true);
            originValue.setText(origin);
            String title = dataSetItem.getTitle();
            nameValue.setText(title);
            // The combo is refilled for the new item before the spatial type is read, so the type
            // matches the item's current selection.
            AssetStepUtils.fillComboModelDefinitions(dataSetItem, modelCombo);
            updateSpatialType();
            // The panel is rebuilt on every call. With one model there are three rows (origin,
            // name, spatial type); with three models the model row is added, giving four.
            // revalidate and repaint make the changed child list show.
            fieldsPanel.removeAll();
            fieldsPanel.add(originLabel);
            fieldsPanel.add(originValue);
            fieldsPanel.add(nameLabel);
            fieldsPanel.add(nameValue);
            if (modelCombo.getItemCount() > 1) {
                fieldsPanel.add(modelLabel);
                fieldsPanel.add(modelCombo);
            }
            fieldsPanel.add(spatialTypeLabel);
            fieldsPanel.add(spatialTypeValue);
            fieldsPanel.revalidate();
            fieldsPanel.repaint();

            // to set the resource part
            String newName = AssetStepUtils.getNewName(wizard.getClient(), title);
            targetNameField.setText(newName);
            // This fills the resource panel for the current radio selection, which the constructor
            // leaves empty.
            updateResourcePanel();
            String text = directoryField.getText();
            if (text != null) {
                // Moving the caret to the end keeps the end of a long directory path visible.
                directoryField.setCaretPosition(text.length());
            }

            // finish analysing
            ManageProjectUtils.finishedAnalyzing(progressBar);
            ManageProjectUtils.clearProgressMonitor(progressBar);

            // force the enabling
            enabledComponents();
        } catch (Exception e) {
            Message.printError("ImportStep", e, "Error while set dataset item.");
        }
    }

    /**
     * Updates the spatial type
     */
    private void updateSpatialType() {
        // The value is cleared first, so it stays empty when no model definition is selected.
        spatialTypeValue.setText("");

        ModelDefinition selectedModelDefinition;
        if ((selectedModelDefinition = AssetStepUtils.getSelectedModelDefinition(modelCombo)) != null) {
            // describeType2 turns the definition's spatial object type into the text shown in the
            // label.
            String selectedType = SpatialObjectUtil.describeType2(selectedModelDefinition.getSpatialObjectType());
            spatialTypeValue.setText(selectedType);
        }
    }

    /**
     * Refresh the enabling of some components depending on whether importing is
     * busy or not.
     */
    protected final void enabledComponents() {
        // While an import runs, every input and the start button are disabled and only stop is
        // enabled; the method returns before the idle rules below.
        if (importing) {
            originValue.setEnabled(false);
            nameValue.setEnabled(false);
            modelCombo.setEnabled(false);
            spatialTypeValue.setEnabled(false);
            targetNameField.setEnabled(false);
            fileResourceButton.setEnabled(false);
            databaseResourceButton.setEnabled(false);
            formatLabel.setEnabled(false);
            formatCombo.setEnabled(false);
            connectionLabel.setEnabled(false);
            connectionCombo.setEnabled(false);
            directoryField.setEnabled(false);
            browseButton.setEnabled(false);
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            return;
        }

        originValue.setEnabled(true);
        nameValue.setEnabled(true);
        // A combo with one entry is left disabled, because there is nothing to choose.
        modelCombo.setEnabled(modelCombo.getItemCount() > 1);
        spatialTypeValue.setEnabled(true);
        targetNameField.setEnabled(true);
        // using the licensed version of the product
        if (wizard.getClient().isFullLicensedProduct()) {
            fileResourceButton.setEnabled(true);
            databaseResourceButton.setEnabled(true);
            formatLabel.setEnabled(true);
            formatCombo.setEnabled(true);
            connectionLabel.setEnabled(true);
            connectionCombo.setEnabled(true);
        } else {
            fileResourceButton.setEnabled(false);
            databaseResourceButton.setEnabled(false);
            formatLabel.setEnabled(false);
            formatCombo.setEnabled(false);
            connectionLabel.setEnabled(false);
            connectionCombo.setEnabled(false);
        }
        directoryField.setEnabled(true);
        browseButton.setEnabled(true);
        stopButton.setEnabled(false);

        boolean hasSourceInput;
        // The variable is reused for the combined result. If the model check fails, the target
        // check is skipped and start stays disabled. Otherwise start follows hasTargetInput on the
        // name, resource type, connection and directory.
        if (hasSourceInput = AssetStepUtils.hasSourceInput(AssetStepUtils.getSelectedModelDefinition(modelCombo))) {
            String text = targetNameField.getText();
            int resourceType = selectedResourceType();
            String connection = selectedConnection();
            hasSourceInput = AssetStepUtils.hasTargetInput(text, resourceType, connection, directoryField.getText());
        }
        startButton.setEnabled(hasSourceInput);
    }

    /**
     * Returns the selected resource type
     */
    private int selectedResourceType() {
        // This relies on the ButtonGroup: any state other than file selected, including neither
        // button selected, yields the database resource type.
        if (fileResourceButton.isSelected()) {
            return AssetResourceManager.CREATE_FILE_RESOURCE;
        }
        return AssetResourceManager.CREATE_DATABASE_RESOURCE;
    }

    /**
     * Returns the selected connection
     */
    private String selectedConnection() {
        // The result is null when the combo has no selected item.
        return (String) connectionCombo.getSelectedItem();
    }

    /**
     * Updates the resource panel related to the choice of the resource type
     */
    private void updateResourcePanel() {
        // If neither radio button is selected, the panel is left empty after removeAll.
        resourcePanel.removeAll();
        if (fileResourceButton.isSelected()) {
            resourcePanel.add(fileFormatPanel);
        } else if (databaseResourceButton.isSelected()) {
            resourcePanel.add(databasePanel);
        }
        resourcePanel.revalidate();
        resourcePanel.repaint();
    }

    /**
     * Starts the action
     */
    protected final File startAction(AssetInventoryClient client, DataSetItem item, ModelDefinition definition,
            String name, int resourceType, String format, String connection, String directory, ArrayList<String> list, DefaultProgressMonitor monitor) {

        // This runs on the worker thread and clears the monitor before the manager starts the
        // import.
        ManageProjectUtils.clearProgressMonitor(progressBar);

        File file;
        // The manager returns the created file or null. Only a non-null file is registered with
        // the client, and the same value is returned so the caller can tell success from failure.
        if ((file = client.getAssetResourceManager().importDataAsAssetResource(item, definition,
                name, resourceType, format, connection, directory, list, monitor)) != null) {
            client.addAssetResource(file);
        }
        return file;
    }

    /**
     * Returns the user name of the step
     */
    @Override
    public final String getUserName() {
        // Localized text is used, with "Import" as the fallback when the key is missing.
        return Settings.getLanguage("asset_inventory.wizard.import.step.username", "Import");
    }

    /**
     * Returns the description of the step
     */
    @Override
    public final String getDescription() {
        return Settings.getLanguage("asset_inventory.wizard.import.step.description", "Import data as new Asset resource");
    }

    /**
     * Returns the component of the step
     */
    @Override
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Returns the help component of the step
     */
    @Override
    public final JComponent getHelpComponent() {
        // Returning null means the step has no help component.
        return null;
    }

    /**
     * True if the step is enabled
     */
    @Override
    public final boolean isEnabled() {
        // The step always reports itself as enabled. Finishing is controlled separately through
        // fireCanFinish after an import.
        return true;
    }

    /**
     * True if the step is completed
     */
    @Override
    public final boolean isCompleted() {
        // Completion is always reported as true, whether or not an import has run.
        return true;
    }

    /**
     * Processes an event
     */
    @Override
    public final void processEvent(String name, Object object) {
    }

    /**
     * True if the step is completed and allows to proceed
     */
    @Override
    public final boolean canProceed() {
        // Proceeding is always allowed; the state after an import is reported through the event
        // manager.
        return true;
    }

    /**
     * Activates the step
     */
    @Override
    public final void activatedStep() {
    }

    /**
     * Action performed from listeners
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Changing the resource type exchanges the format and connection panels and re-checks the
        // start button, since hasTargetInput receives the type.
        if (event.getSource() == fileResourceButton) {
            updateResourcePanel();
            enabledComponents();
            return;
        }
        if (event.getSource() == databaseResourceButton) {
            updateResourcePanel();
            enabledComponents();
            return;
        }
        if (event.getSource() == browseButton) {
            String text = directoryField.getText();
            // The chooser starts at the current directory text only when that text is not blank.
            if (text != null && text.trim().length() > 0) {
                FileSelection.setLastLocation(new File(text));
            }
            // A null return, which is the case when the chooser is cancelled, leaves the field and
            // the enabling unchanged.
            if ((text = FileSelection.selectDirectory(Settings.getLanguage("asset_inventory.procedure.import.dialog.title", "Save Asset resource"), null, null)) != null) {
                directoryField.setText(text);
                enabledComponents();
            }
            return;
        }
        if (event.getSource() == startButton) {
            // A start event while an import runs is ignored, even if start is still enabled.
            if (!importing) {
                // The three preconditions are checked in this order. Each failure logs, shows an
                // error dialog and returns with importing still false.
                if (dataSetItem == null) {
                    Message.printError("ImportStep", "No source dataset available!");
                    MessageDialog.showErrorDialog(null, Settings.getLanguage("asset_inventory.source_dataset.dialog.message", "No source dataset available!"), AssetInventoryClient.ERROR_TITLE);
                    return;
                }
                if (dataSetItem.getDataSet().isClosed()) {
                    Message.printError("ImportStep", "Source dataset has been closed!");
                    MessageDialog.showErrorDialog(null, Settings.getLanguage("asset_inventory.source_dataset_closed.dialog.message", "Source dataset has been closed!"), AssetInventoryClient.ERROR_TITLE);
                    return;
                }
                if (AssetStepUtils.getSelectedModelDefinition(modelCombo) == null) {
                    Message.printError("ImportStep", "No source model available!");
                    MessageDialog.showErrorDialog(null, Settings.getLanguage("asset_inventory.source_model.dialog.message", "No source model available!"), AssetInventoryClient.ERROR_TITLE);
                    return;
                }

                // to use for thread
                importing = true;
                enabledComponents();
                final AssetInventoryClient client = wizard.getClient();
                // All inputs are copied into final locals on the event thread, so the worker never
                // reads Swing components and later edits cannot change the running import.
                final DataSetItem item = dataSetItem;
                final ModelDefinition definition = AssetStepUtils.getSelectedModelDefinition(modelCombo);
                final String name = targetNameField.getText();
                final int resourceType = selectedResourceType();
                // The selected format text is lowercased, so an entry "ABC" reaches the manager as
                // "abc".
                final String format = ((String) formatCombo.getSelectedItem()).toLowerCase();
                final String connection = selectedConnection();
                final String directory = directoryField.getText();
                Message.print("ImportStep", "Start importing asset resource");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A new list is created for each run and passed to the import. Its size is
                        // reported as the imported object count when the import succeeds.
                        final ArrayList<String> list = new ArrayList<String>();
                        File file = null;
                        try {
                            file = startAction(client, item, definition, name, resourceType, format, connection, directory, list, progressBar.getMonitor());
                        } catch (Exception e) {
                            // An exception is only logged and leaves file null, so the posted
                            // runnable treats it as a failed import.
                            Message.printError("ImportStep", e, "Error while importing asset resource");
                        } finally {
                            // The finally block posts the reset on success and on failure alike.
                            // result is a final copy of file so the inner runnable can read it.
                            final File result = file;
                            // invokeLater moves the flag reset, the enabling and the wizard
                            // notifications onto the event thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    importing = false;
                                    enabledComponents();
                                    // On failure, cancel is allowed and finish is not, and the bar
                                    // shows failure. On success, finish is allowed, cancel is not,
                                    // and the bar shows the imported count.
                                    if (result == null) {
                                        wizard.getEventManager().fireCanCancel(true);
                                        wizard.getEventManager().fireCanFinish(false);
                                        ManageProjectUtils.failedAnalyzing(progressBar);
                                    } else {
                                        // finished
                                        wizard.getEventManager().fireCanCancel(false);
                                        wizard.getEventManager().fireCanFinish(true);
                                        Message.print("ImportStep", "Number of imported asset objects = " + list.size());
                                        ManageProjectUtils.finishedAnalyzing(progressBar);
                                        String s = Settings.getLanguage("asset_inventory.wizard.import.objects.number", "Number of imported asset objects") + " : " + list.size();
                                        progressBar.getMonitor().setMessage(s);
                                    }
                                    Message.print("ImportStep", "Importing asset resource done");
                                }
                            });
                        }
                    }
                }).start();
            }
            return;
        }
        if (event.getSource() == stopButton) {
            // Stop only sends a request through the shared monitor, and the running import decides
            // when it halts. Importing stays true until the work posted by the worker's finally
            // block runs on the event thread.
            progressBar.getMonitor().requestStop();
        }
    }

    /**
     * Changed item from some combos
     */
    @Override
    public final void itemStateChanged(ItemEvent event) {
        // A combo change fires DESELECTED for the old item and SELECTED for the new one. Ignoring
        // the first gives one refresh per change.
        if (event.getStateChange() == ItemEvent.DESELECTED) {
            // avoid to have 2 items changed from deselect/select with the combo
            return;
        }
        if (event.getSource() == modelCombo) {
            updateSpatialType();

            // to force the enabling
            enabledComponents();
            return;
        }
        // A connection change re-runs the target check, which receives the selected connection.
        if (event.getSource() == connectionCombo) {
            // to force the enabling
            enabledComponents();
            return;
        }
        // A format change only refreshes the enabling; the format itself is read when start is
        // clicked.
        if (event.getSource() == formatCombo) {
            // to force the enabling
            enabledComponents();
        }
    }

    /**
     * Key has been typed
     */
    @Override
    public final void keyTyped(KeyEvent e) {
    }

    /**
     * Key has been pressed
     */
    @Override
    public final void keyPressed(KeyEvent e) {
    }

    /**
     * Key has been released
     */
    @Override
    public final void keyReleased(KeyEvent event) {
        // On key release the field's text already holds the typed key, so the enabling check sees
        // the current value.
        if (event.getSource() == targetNameField) {
            // to force the enabling
            enabledComponents();

            // to always keep the focus to avoid bugs
            targetNameField.requestFocus();
            return;
        }
        if (event.getSource() == directoryField) {
            // to force the enabling
            enabledComponents();

            // to always keep the focus to avoid bugs
            directoryField.requestFocus();
        }
    }

    /**
     * Text has been dropped on the textfield
     */
    @Override
    public final boolean dropText(JTextField field) {
        // Only drops on the directory field are handled; a drop on any other field returns false.
        if (directoryField == field) {
            // The field is disabled while an import runs, and a drop at that time is rejected.
            if (!directoryField.isEnabled()) {
                return false;
            }

            // check the dropped text is a directory
            String text = field.getText();
            // The field's current text is tested as a path; a value that is not an existing
            // directory is rejected with false.
            File file = new File(text);
            if (!file.isDirectory()) {
                return false;
            }

            // enabled the components
            enabledComponents();
            // The drop is accepted only after the enabling has been refreshed for the new
            // directory.
            return true;
        }
        return false;
    }
}
