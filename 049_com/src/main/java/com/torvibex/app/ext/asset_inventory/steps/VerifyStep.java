/*
 * Drives a wizard step in which the user walks through the objects of the asset dataset chosen in
 * the dataset combo box, marks each one accepted, rejected or to review, and can re-measure its
 * geometry in the viewers. Objects are read from the dataset's model into verifyObjects, kept or
 * dropped by the status filter, sorted by the order-by choice into filteredObjects, and numbered
 * from 1 so that currentPosition can address them. Navigation, the number and id fields and the
 * status actions all go through showObjectOnMap, which selects an object on the client.
 * currentPosition is assigned only in checkStepWhenChangingSelectedAssetObject, which matches the
 * client's selected asset object against the numbered list. start registers listeners, keyboard
 * actions and measure settings, and stop reverts them. updateButtonsEnabled recomputes every
 * control's enabled state from the dataset, the measuring flag, the open input field and the
 * position.
 */
package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.listeners.LinkRecordableDataSetListener;
import com.torvibex.app.ext.asset_inventory.manager.AssetObjectManager;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.VerifyDateSorter;
import com.torvibex.app.ext.asset_inventory.model.VerifyObject;
import com.torvibex.app.ext.asset_inventory.model.VerifyOrderBySorter;
import com.torvibex.app.ext.asset_inventory.wizards.VerifyAssetObjectsWizard;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The class is its own listener for dataset changes, measurements, tool actions, button clicks,
 * combo box changes, keys and mouse presses. Each handler tells its sources apart by comparing the
 * event source or action with the fields below.
 */
public final class VerifyStep extends AbstractWizardStep
    implements LinkRecordableDataSetListener, MeasureListener, ToolAction.Listener, ActionListener, ItemListener,
        KeyListener, MouseListener {
    /**
     * Text for the count label while no object is current. It replaces the "position / total" text
     * whenever currentPosition falls back to 0.
     */
    private static final String defaultVerifyText = Settings.getLanguage("asset_inventory.verify.step.default.verify", ".../...");

    /**
     * Holds the dataset selection and its combo box. Almost every method reads the selected asset
     * resource from here, and a null resource is treated as "nothing to verify".
     */
    private LinkRecordableDataSet dataSet;
    private VerifyAssetObjectsWizard wizard;

    /**
     * One entry per object in the selected dataset's model, rebuilt by loadVerifyObjects.
     * filteredObjects holds the same instances, not copies, so status changes made through one
     * list show in the other.
     */
    private ArrayList<VerifyObject> verifyObjects;
    private ArrayList<VerifyObject> filteredObjects;
    /**
     * Value of currentPosition captured at the start of checkStepWhenChangingSelectedAssetObject.
     * checkStepWhenDeletingAssetObject uses it to jump back to roughly the same place after the
     * selected object vanished.
     */
    private long savedPosition;

    /**
     * The previous, next, create and status actions are registered with the client's keyboard
     * manager in start and removed again in stop.
     */
    private ToolAction previousAction;
    private ToolAction nextAction;
    private ToolAction createAction;
    private ToolAction acceptAction;
    private ToolAction rejectAction;
    private ToolAction toReviewAction;

    private JButton previousButton;
    private JButton nextButton;
    private JButton createButton;

    /**
     * Each status has an icon button and an orange text button. updateActionButtons shows the text
     * button only for the status the current object already has.
     */
    private JButton acceptIconButton;
    private JButton acceptTextButton;
    private JButton rejectIconButton;
    private JButton rejectTextButton;
    private JButton toReviewIconButton;
    private JButton toReviewTextButton;

    private JButton finishButton;

    /**
     * Both combo boxes hold ItemHolder entries whose int payload is the code read by
     * getSelectedStatus and getSelectedOrderBy.
     */
    private JComboBox statusComboBox;
    private JComboBox orderByComboBox;

    /**
     * These text fields are swapped in for verifyCountLabel and objectIdLabel when the label is
     * clicked. They are committed by Enter or by a mouse press on the field.
     */
    private JTextField verifyTextField;
    private JTextField objectIdTextField;

    private JLabel statusLabel;
    private JLabel orderByLabel;
    private JLabel verifyCountLabel;
    private JLabel objectIdLabel;
    private JLabel notFoundLabel;

    private JPanel verifyPanel;
    private JPanel objectIdPanel;
    private JPanel actionButtonsPanel;

    /**
     * 1-based position of the current object in filteredObjects, matching VerifyObject.getCount().
     * A value of 0 means that no listed object is current. For example, with 5 filtered objects
     * the value ranges from 0 to 5.
     */
    private long currentPosition;
    /**
     * Status tallies over filteredObjects, recomputed in refreshFilteredObjects and adjusted one
     * step at a time in setVerifyStatus. They feed only the count label's tooltip.
     */
    private long acceptedCount;
    private long rejectedCount;
    private long toReviewCount;

    /**
     * measurePanel is a holder whose single child is chosen by updateMeasurePanel from the four
     * prebuilt measure panels, the finish button or a message label.
     */
    private JPanel measurePanel;
    private JPanel pointMeasurePanel;
    private JPanel linePanel;
    private JPanel areaPanel;
    private JPanel boxPanel;
    /**
     * True between a measure command from one of the measure panels and stopMeasure. While set,
     * the measured callbacks write geometry, and updateButtonsEnabled locks the navigation and
     * status controls.
     */
    private boolean measuring;
    private int measureType;

    public VerifyStep(VerifyAssetObjectsWizard wizard, String title, String description) {
        super(wizard, title, description);

        this.wizard = wizard;

        // The dataset selector is created first because its combo box is the first component added
        // to the step panel.
        dataSet = new LinkRecordableDataSet(this.wizard.getClient());

        // Previous and next get icons and become icon-only buttons. The other actions become text
        // buttons via the createButton flags used further down.
        this.previousAction = ToolActionFactory.create("", "asset_inventory.verify_objects.action.previous", "Previous", "",
            ToolActionFactory.loadIcon("wiz_previous.png"), this);

        this.nextAction = ToolActionFactory.create("", "asset_inventory.verify_objects.action.next", "Next", "",
            ToolActionFactory.loadIcon("wiz_next.png"), this);

        this.createAction = ToolActionFactory.create("", "asset_inventory.verify_objects.action.create", "Create Objects", "", this);

        this.acceptAction = ToolActionFactory.create("", "asset_inventory.verify_objects.action.accept", "Accept", "", this);
        this.rejectAction = ToolActionFactory.create("", "asset_inventory.verify_objects.action.reject", "Reject", "", this);
        this.toReviewAction = ToolActionFactory.create("", "asset_inventory.verify_objects.action.to_review", "To Review", "", this);

        JPanel basicPanel = WizardStyle.stepPanel();

        // components
        WizardStyle.components(basicPanel, new JComponent[]{dataSet.getComboBox()}, 10);

        statusLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.verify.step.label.status", "Status") + " : ");

        // status filter: 0 = all, 1 = accepted, 2 = rejected, 3 = to review, 4 = empty
        DefaultComboBoxModel comboBoxModelStatus = new DefaultComboBoxModel();
        comboBoxModelStatus.addElement(new ItemHolder(0,
            Settings.getLanguage("asset_inventory.verify.step.status.all", "All")));
        comboBoxModelStatus.addElement(new ItemHolder(1,
            Settings.getLanguage("asset_inventory.verify.step.status.accepted", "Accepted")));
        comboBoxModelStatus.addElement(new ItemHolder(2,
            Settings.getLanguage("asset_inventory.verify.step.status.rejected", "Rejected")));
        comboBoxModelStatus.addElement(new ItemHolder(3,
            Settings.getLanguage("asset_inventory.verify.step.status.to_review", "To Review")));
        comboBoxModelStatus.addElement(new ItemHolder(4,
            Settings.getLanguage("asset_inventory.verify.step.status.empty", "Empty")));
        statusComboBox = OrbitComponents.createComboBox(comboBoxModelStatus);
        statusComboBox.addItemListener(this);

        orderByLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.verify.step.label.order_by", "Order By") + " : ");

        // The order-by codes are passed unchanged to VerifyOrderBySorter. Code 0 sorts by the
        // object-id attribute, whose display name comes from AssetControls.
        DefaultComboBoxModel comboBoxModelOrderBy = new DefaultComboBoxModel();
        comboBoxModelOrderBy.addElement(new ItemHolder(0, AssetControls.getAssetObjectIdAttributeUsername()));
        comboBoxModelOrderBy.addElement(new ItemHolder(1,
            Settings.getLanguage("asset_inventory.verify.step.order_by.create_date", "Create Date")));
        comboBoxModelOrderBy.addElement(new ItemHolder(2,
            Settings.getLanguage("asset_inventory.verify.step.order_by.modify_date", "Modify Date")));
        orderByComboBox = OrbitComponents.createComboBox(comboBoxModelOrderBy);
        orderByComboBox.addItemListener(this);

        this.previousButton = previousAction.createButton(false, true, false);
        this.nextButton = nextAction.createButton(false, true, false);

        this.createButton = createAction.createButton(true, false, false);

        this.acceptIconButton = acceptAction.createButton(true, false, false);
        // Clicking a text button only advances to the next object (see actionPerformed). It does
        // not set the status again, because the object already has that status.
        this.acceptTextButton = OrbitComponents.createButton(Settings.getLanguage("asset_inventory.verify.step.button.accept", "Accept"));
        this.acceptTextButton.setForeground(Color.ORANGE);
        this.acceptTextButton.addActionListener(this);
        this.rejectIconButton = rejectAction.createButton(true, false, false);
        this.rejectTextButton = OrbitComponents.createButton(Settings.getLanguage("asset_inventory.verify.step.button.reject", "Reject"));
        this.rejectTextButton.setForeground(Color.ORANGE);
        this.rejectTextButton.addActionListener(this);
        this.toReviewIconButton = toReviewAction.createButton(true, false, false);
        this.toReviewTextButton = OrbitComponents
            .createButton(Settings.getLanguage("asset_inventory.verify.step.button.review", "To Review"));
        this.toReviewTextButton.setForeground(Color.ORANGE);
        this.toReviewTextButton.addActionListener(this);

        // Shown in place of the measure buttons while measuring. Clicking it stops the
        // measurement.
        this.finishButton = OrbitComponents.createButton(Settings.getLanguage("asset_inventory.verify.step.finish", "Finish drawing"));
        this.finishButton.addActionListener(this);

        verifyCountLabel = OrbitComponents.createLabel(defaultVerifyText);
        verifyCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
        verifyCountLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY.darker(), 1));
        // The label borrows the preferred size of a 5-column text field, the same width as
        // verifyTextField, so swapping the two in verifyPanel keeps the layout steady.
        verifyCountLabel.setPreferredSize(OrbitComponents.createTextField(5).getPreferredSize());
        // A press on the label opens the number field (see mousePressed).
        verifyCountLabel.addMouseListener(this);

        // Initial text shows only the id attribute name. checkStepWhenChangingSelectedAssetObject
        // later adds the current object's id.
        objectIdLabel = OrbitComponents.createLabel("   " + dataSet.getObjectIdAttributeUsername() + "   ");
        objectIdLabel.setToolTipText(Settings
            .getLanguage("asset_inventory.verify.step.textfield.object_id.tooltip", "Change value and press enter to switch to an object"));
        objectIdLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY.darker(), 1));
        objectIdLabel.addMouseListener(this);

        notFoundLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.verify.step.label.not_found", "Not found"));
        notFoundLabel.setForeground(Color.ORANGE);

        // Key and mouse listeners on the input fields let either Enter or a mouse press commit the
        // typed value.
        objectIdTextField = OrbitComponents.createTextField(8);
        objectIdTextField.setHorizontalAlignment(SwingConstants.CENTER);
        objectIdTextField.addKeyListener(this);
        objectIdTextField.addMouseListener(this);

        verifyTextField = OrbitComponents.createTextField(5);
        verifyTextField.setHorizontalAlignment(SwingConstants.CENTER);
        verifyTextField.addKeyListener(this);
        verifyTextField.addMouseListener(this);

        // verifyPanel and objectIdPanel are placeholders whose only child is toggled by
        // showVerifyField and showObjectIdField.
        verifyPanel = OrbitComponents.createPanel(new BorderLayout());
        objectIdPanel = OrbitComponents.createPanel(new BorderLayout());
        actionButtonsPanel = OrbitComponents.createPanel(new HorizontalLayout());

        JPanel panel1 = OrbitComponents.createPanel(new HorizontalLayout());

        // Row with the status filter and the ordering choice; the order-by pair is set 20 pixels
        // apart from the status pair.
        panel1.add(statusLabel, HorizontalLayout.place(0));
        panel1.add(statusComboBox, HorizontalLayout.place(0));
        panel1.add(orderByLabel, HorizontalLayout.place(20));
        panel1.add(orderByComboBox, HorizontalLayout.place(0));

        WizardStyle.components(basicPanel, new JComponent[]{panel1}, 2);

        JPanel panel2 = OrbitComponents.createPanel(new HorizontalLayout());

        // Navigation row: previous, the count label or number field, then next.
        panel2.add(previousButton, HorizontalLayout.place(0));
        panel2.add(verifyPanel, HorizontalLayout.place(5));
        panel2.add(nextButton, HorizontalLayout.place(5));

        WizardStyle.components(basicPanel, new JComponent[]{panel2}, 5);

        WizardStyle.components(basicPanel, new JComponent[]{objectIdPanel}, 2);

        WizardStyle.components(basicPanel, new JComponent[]{actionButtonsPanel}, 8);

        // measure panels
        KeyboardManager keyboardManager = this.wizard.getClient().getKeyboardManager();
        MeasureManager measureManager = this.wizard.getClient().getMeasureManager();
        ToolAction showPreferences = this.wizard.getClient().getDesktop().getShowPreferencesHover();

        // One set of measure buttons is built per geometry kind, each with this step as listener,
        // so a press reaches actionPerformed with a numeric command. Per the comment in
        // measuredObject, 1 is point, 5 line and 6 area; 7 builds the box panel.
        pointMeasurePanel = measureManager.getPanelWithMeasureButtons(1, this, keyboardManager, showPreferences);
        linePanel = measureManager.getPanelWithMeasureButtons(5, this, keyboardManager, showPreferences);
        areaPanel = measureManager.getPanelWithMeasureButtons(6, this, keyboardManager, showPreferences);
        boxPanel = measureManager.getPanelWithMeasureButtons(7, this, keyboardManager, showPreferences);

        // Left empty here; its content depends on the selected dataset and is filled by
        // updateMeasurePanel from start onward.
        measurePanel = OrbitComponents.createPanel(new HorizontalLayout());
        WizardStyle.components(basicPanel, new JComponent[]{measurePanel}, 5);

        this.measuring = false;

        JPanel basicComponent = generateBasicComponent();
        WizardStyle.component(basicComponent, basicPanel);
        this.setComponent(basicComponent);

        // The lists start empty, so filter and enable logic run safely before start loads
        // anything.
        this.verifyObjects = new ArrayList<VerifyObject>();
        this.filteredObjects = new ArrayList<VerifyObject>();
        this.savedPosition = 0;
    }

    /**
     * Delegates to the dataset selector so that the resource list in its combo box is rebuilt.
     */
    public void refillComboBoxAssetResources() {
        this.dataSet.refillComboBoxAssetResources();
    }

    /**
     * Returns the client's selected asset object only if it belongs to the dataset selected in
     * this step. It returns null when nothing is selected, no dataset is chosen, or the selection
     * comes from another dataset.
     */
    private AssetObject getSelectedAssetObject() {
        AssetObject assetObject = this.wizard.getClient().getSelectedAssetObject();
        if (assetObject == null)
            return null;

        AssetResource assetResource = dataSet.getSelectedAssetResource();
        if (assetResource == null)
            return null;

        if (assetObject.sameDataSet(assetResource))
            return assetObject;

        return null;
    }

    /**
     * Re-syncs the step with the client's selection. It reloads and refilters the objects, then
     * makes the selected object current if it appears in filteredObjects, and otherwise resets to
     * position 0. The old position is saved first so that checkStepWhenDeletingAssetObject can use
     * it after a reset.
     */
    public void checkStepWhenChangingSelectedAssetObject() {
        this.savedPosition = this.currentPosition;

        // The lists are rebuilt on each call, so status and date changes made elsewhere in the
        // dataset are picked up before the lookup.
        loadVerifyObjects();
        refreshFilteredObjects();

        AssetObject assetObject = getSelectedAssetObject();

        if (assetObject != null) {
            int assetObjectId = assetObject.getObjectId();

            for (int i = 0; i < this.filteredObjects.size(); i++) {
                VerifyObject verifyObject = this.filteredObjects.get(i);

                if (verifyObject.getAssetObjectId() == assetObjectId) {
                    // The count set by refreshFilteredObjects becomes the position. For example,
                    // if the selected object is third in the sorted filter, the label reads "3 /
                    // n".
                    this.currentPosition = verifyObject.getCount();

                    verifyCountLabel.setText(currentPosition + " / " + filteredObjects.size());
                    objectIdLabel.setText("  " + dataSet.getObjectIdAttributeUsername() + " : " + verifyObject.getAssetObjectId() + "  ");
                    updateActionButtons(verifyObject);

                    // Any running measurement is ended, because it belonged to the previously
                    // current object.
                    stopMeasure();
                    updateButtonsEnabled();
                    return;
                }
            }
        }

        // Reached when the selection is empty, comes from another dataset, or is filtered out by
        // the status filter.
        this.currentPosition = 0;

        verifyCountLabel.setText(defaultVerifyText);
        objectIdLabel.setText("  " + dataSet.getObjectIdAttributeUsername() + "  ");
        updateActionButtons(null);

        stopMeasure();
        updateButtonsEnabled();
    }

    /**
     * Check the current step when assets objects are deleted
     */
    public void checkStepWhenDeletingAssetObject(ArrayList<Integer> assetObjectIds) {
        // Acts only when a position had been saved and the last selection check found no current
        // object, the state left after the current object disappeared. The saved position is
        // clamped to the new list size and that object is shown. For example, with 10 objects,
        // viewing number 10, deleting it leaves 9, so object 9 is shown. If the list is now empty,
        // the clamp sets 0 and the loop finds nothing.
        if (this.savedPosition > 0 && this.currentPosition == 0) {
            if (this.savedPosition >= this.filteredObjects.size())
                this.savedPosition = this.filteredObjects.size();

            for (int i = 0; i < this.filteredObjects.size(); i++) {
                VerifyObject verifyObject = this.filteredObjects.get(i);

                if (verifyObject.getCount() == this.savedPosition) {
                    showObjectOnMap(verifyObject);
                    return;
                }
            }
        }
    }

    /**
     * Unboxes the Integer payload of the chosen ItemHolder. It assumes an item is always selected,
     * which holds because the model is filled in the constructor and never cleared.
     */
    private int getSelectedStatus() {
        ItemHolder item = (ItemHolder) this.statusComboBox.getSelectedItem();
        return (int) item.getObject();
    }

    private int getSelectedOrderBy() {
        ItemHolder item = (ItemHolder) this.orderByComboBox.getSelectedItem();
        return (int) item.getObject();
    }

    /**
     * Activates the step. It links the dataset selector, sets the measure manager so that
     * measurements are not copied to features or used to edit them, registers this step as measure
     * listener and the actions as keyboard shortcuts, and then loads and shows the objects.
     */
    public void start() {
        Message.print("VerifyStep", "- Start Verification");

        dataSet.startLink(this);

        MeasureManager measureManager = this.wizard.getClient().getMeasureManager();
        measureManager.setIgnoreAutomaticallyCopyToFeature(true);
        measureManager.setPossibilityToEditingFeatures(false);
        measureManager.addMeasureListener(this);

        this.wizard.getClient().addActionToKeyboardManager(this.previousAction);
        this.wizard.getClient().addActionToKeyboardManager(this.nextAction);
        this.wizard.getClient().addActionToKeyboardManager(this.createAction);
        this.wizard.getClient().addActionToKeyboardManager(this.acceptAction);
        this.wizard.getClient().addActionToKeyboardManager(this.rejectAction);
        this.wizard.getClient().addActionToKeyboardManager(this.toReviewAction);

        updateMeasurePanel();
        showVerifyField(false);
        showObjectIdField(false);

        loadVerifyObjects();
        refreshFilteredObjects();
        Message.print("VerifyStep", "Number of verify objects : " + this.verifyObjects.size());
        Message.print("VerifyStep", "Number of filter objects : " + this.filteredObjects.size());

        // Selects a starting object on the map first. The following selection check then derives
        // currentPosition and the labels from whatever ended up selected.
        selectDefaultObject();

        checkStepWhenChangingSelectedAssetObject();
    }

    /**
     * Undoes start in reverse: unlinks the dataset, restores the measure manager flags, ends any
     * measurement before removing the listener, and unregisters the shortcuts.
     */
    public void stop() {
        Message.print("VerifyStep", "- Stop Verification");

        dataSet.stopLink();

        MeasureManager measureManager = this.wizard.getClient().getMeasureManager();
        measureManager.setIgnoreAutomaticallyCopyToFeature(false);
        measureManager.setPossibilityToEditingFeatures(true);

        stopMeasure();
        measureManager.removeMeasureListener(this);

        this.wizard.getClient().removeActionFromKeyboardManager(this.previousAction);
        this.wizard.getClient().removeActionFromKeyboardManager(this.nextAction);
        this.wizard.getClient().removeActionFromKeyboardManager(this.createAction);
        this.wizard.getClient().removeActionFromKeyboardManager(this.acceptAction);
        this.wizard.getClient().removeActionFromKeyboardManager(this.rejectAction);
        this.wizard.getClient().removeActionFromKeyboardManager(this.toReviewAction);

        // Any half-typed text is dropped so that the fields start empty the next time the step
        // runs.
        this.verifyTextField.setText("");
        this.objectIdTextField.setText("");

        updateButtonsEnabled();
    }

    public void activatedStep() {
    }

    /**
     * Swaps the count label for the number field or back. The revalidate and repaint calls are
     * needed because children change after the panel is displayed. updateButtonsEnabled relies on
     * the resulting isShowing state, so it must run after this method.
     */
    private void showVerifyField(boolean isVisible) {
        verifyPanel.removeAll();

        if (isVisible)
            verifyPanel.add(verifyTextField, BorderLayout.CENTER);
        else
            verifyPanel.add(verifyCountLabel, BorderLayout.CENTER);

        verifyPanel.revalidate();
        verifyPanel.repaint();
    }

    private void showObjectIdField(boolean isVisible) {
        objectIdPanel.removeAll();

        if (isVisible)
            objectIdPanel.add(objectIdTextField, BorderLayout.CENTER);
        else
            objectIdPanel.add(objectIdLabel, BorderLayout.CENTER);

        objectIdPanel.revalidate();
        objectIdPanel.repaint();
    }

    /**
     * Rebuilds the status row for the given object. The orange text button marks the status the
     * object already has, while icon buttons offer the other statuses. Rejected is checked before
     * accepted and to review, so it wins if several flags are set. A null object shows the "Not
     * found" label. With no dataset the row stays empty.
     */
    private void updateActionButtons(VerifyObject verifyObject) {
        actionButtonsPanel.removeAll();

        AssetResource assetResource = dataSet.getSelectedAssetResource();
        if (assetResource != null) {
            if (verifyObject != null) {
                if (verifyObject.isRejected()) {
                    actionButtonsPanel.add(acceptIconButton, HorizontalLayout.place(0));
                    actionButtonsPanel.add(rejectTextButton, HorizontalLayout.place(5));
                    actionButtonsPanel.add(toReviewIconButton, HorizontalLayout.place(5));
                } else if (verifyObject.isAccepted()) {
                    actionButtonsPanel.add(acceptTextButton, HorizontalLayout.place(0));
                    actionButtonsPanel.add(rejectIconButton, HorizontalLayout.place(5));
                    actionButtonsPanel.add(toReviewIconButton, HorizontalLayout.place(5));
                } else if (verifyObject.isToReview()) {
                    actionButtonsPanel.add(acceptIconButton, HorizontalLayout.place(0));
                    actionButtonsPanel.add(rejectIconButton, HorizontalLayout.place(5));
                    actionButtonsPanel.add(toReviewTextButton, HorizontalLayout.place(5));
                } else if (verifyObject.hasVerifiedDateTime()) {
                    // verified but no status
                    actionButtonsPanel.add(acceptIconButton, HorizontalLayout.place(0));
                    actionButtonsPanel.add(rejectIconButton, HorizontalLayout.place(5));
                    actionButtonsPanel.add(toReviewTextButton, HorizontalLayout.place(5));
                } else {
                    // not verified yet
                    actionButtonsPanel.add(acceptIconButton, HorizontalLayout.place(0));
                    actionButtonsPanel.add(rejectIconButton, HorizontalLayout.place(5));
                    actionButtonsPanel.add(toReviewIconButton, HorizontalLayout.place(5));
                }
                actionButtonsPanel.add(createButton, HorizontalLayout.place(5));
            } else {
                actionButtonsPanel.add(notFoundLabel, HorizontalLayout.place(0));
            }
        }

        actionButtonsPanel.revalidate();
        actionButtonsPanel.repaint();
    }

    /**
     * Chooses what the measure row shows. Without Z coordinates in the model a red notice replaces
     * the buttons. While measuring, only the finish button is shown. Otherwise the panel matches
     * the geometry kind, and box datasets take precedence over the spatial type. A spatial type
     * other than 1, 5 or 6, or a dataset not found by the client, leaves the row empty.
     */
    private void updateMeasurePanel() {
        measurePanel.removeAll();

        AssetResource assetResource = dataSet.getSelectedAssetResource();
        if (assetResource != null) {
            I_DataSet modelDataSet = wizard.getClient().getOrbitClient().findDataSet(assetResource.getDataSetName());
            if (modelDataSet != null) {
                boolean hasZ = AssetControls.hasZCoordinate(modelDataSet);
                if (hasZ) {
                    if (this.measuring)
                        measurePanel.add(finishButton, HorizontalLayout.place(0));
                    else if (assetResource.isBoxDataSet())
                        measurePanel.add(boxPanel, HorizontalLayout.place(0));
                    else {
                        int spatialType = assetResource.getSpatialType();
                        if (spatialType == 1)
                            measurePanel.add(pointMeasurePanel, HorizontalLayout.place(0));
                        else if (spatialType == 5)
                            measurePanel.add(linePanel, HorizontalLayout.place(0));
                        else if (spatialType == 6)
                            measurePanel.add(areaPanel, HorizontalLayout.place(0));
                    }
                } else {
                    JLabel label = OrbitComponents
                        .createLabel(Settings.getLanguage("asset_inventory.verify.step.label.z_comp", "Model has no Z-component"));
                    label.setForeground(Color.RED);
                    measurePanel.add(label, HorizontalLayout.place(0));
                }
            }
        } else {
            // With no dataset selected, an empty 25-pixel-high panel stands in for the buttons.
            JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
            Components.setPreferredHeight(panel, 25);
            measurePanel.add(panel, HorizontalLayout.place(0));
        }

        measurePanel.revalidate();
        measurePanel.repaint();
    }

    /**
     * Shows a starting object on the map: the client's selected object if it is in the filtered
     * list, otherwise the first object after sorting by VerifyDateSorter. An empty list passes
     * null, which clears the selection.
     */
    private void selectDefaultObject() {
        VerifyObject verifyObject = null;

        AssetObject assetObject = getSelectedAssetObject();
        if (assetObject != null) {
            int assetObjectId = assetObject.getObjectId();

            for (int i = 0; i < this.filteredObjects.size(); i++) {
                VerifyObject vObject = this.filteredObjects.get(i);

                if (vObject.getAssetObjectId() == assetObjectId) {
                    verifyObject = vObject.copyVerifyObject();
                    break;
                }
            }
        }

        if (verifyObject == null) {
            if (this.filteredObjects.size() > 0) {
                //create new temporary list
                List<VerifyObject> filteredObjectsTemp = new ArrayList<VerifyObject>();
                for (int i = 0; i < this.filteredObjects.size(); i++)
                    filteredObjectsTemp.add(this.filteredObjects.get(i).copyVerifyObject());

                VerifyDateSorter sorter = new VerifyDateSorter();
                Collections.sort(filteredObjectsTemp, sorter);
                verifyObject = filteredObjectsTemp.get(0);
            }
        }

        showObjectOnMap(verifyObject);
    }

    /**
     * Called when the status filter or the ordering changes. It refilters the already loaded
     * objects without rereading the model, closes any open input field, and picks a default object
     * again.
     */
    private void onFilterChanged() {
        showVerifyField(false);
        showObjectIdField(false);
        refreshFilteredObjects();
        Message.print("VerifyStep", "Number of filter objects : " + this.filteredObjects.size());
        selectDefaultObject();
    }

    /**
     * Recomputes enabled states in priority order; the first matching case wins and returns. The
     * cases are: no dataset, measuring, object-id field open, number field open, then the normal
     * case driven by list size and position. Measure buttons are re-enabled at the top and
     * disabled again only in the cases that need it.
     */
    private void updateButtonsEnabled() {
        this.wizard.getClient().getMeasureManager().setDisableAllMeasureButtons(false);

        if (dataSet.getSelectedAssetResource() == null) {
            statusLabel.setEnabled(false);
            statusComboBox.setEnabled(false);
            orderByLabel.setEnabled(false);
            orderByComboBox.setEnabled(false);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            verifyCountLabel.setEnabled(false);
            objectIdLabel.setEnabled(false);
            acceptIconButton.setEnabled(false);
            acceptTextButton.setEnabled(false);
            rejectIconButton.setEnabled(false);
            rejectTextButton.setEnabled(false);
            toReviewIconButton.setEnabled(false);
            toReviewTextButton.setEnabled(false);
            createButton.setEnabled(false);
            return;
        }

        // While measuring, the measure buttons stay enabled so that the running measurement can
        // continue; everything else is locked.
        if (measuring) {
            statusLabel.setEnabled(false);
            statusComboBox.setEnabled(false);
            orderByLabel.setEnabled(false);
            orderByComboBox.setEnabled(false);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            verifyCountLabel.setEnabled(false);
            objectIdLabel.setEnabled(false);
            acceptIconButton.setEnabled(false);
            acceptTextButton.setEnabled(false);
            rejectIconButton.setEnabled(false);
            rejectTextButton.setEnabled(false);
            toReviewIconButton.setEnabled(false);
            toReviewTextButton.setEnabled(false);
            createButton.setEnabled(false);
            return;
        }

        // isShowing is true only while the field sits in the displayed objectIdPanel, so this case
        // follows showObjectIdField(true).
        if (objectIdTextField.isShowing()) {
            statusLabel.setEnabled(false);
            statusComboBox.setEnabled(false);
            orderByLabel.setEnabled(false);
            orderByComboBox.setEnabled(false);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            acceptIconButton.setEnabled(false);
            acceptTextButton.setEnabled(false);
            rejectIconButton.setEnabled(false);
            rejectTextButton.setEnabled(false);
            toReviewIconButton.setEnabled(false);
            toReviewTextButton.setEnabled(false);
            createButton.setEnabled(false);
            verifyCountLabel.setEnabled(false);

            this.wizard.getClient().getMeasureManager().setDisableAllMeasureButtons(true);
            return;
        }

        if (verifyTextField.isShowing()) {
            statusLabel.setEnabled(false);
            statusComboBox.setEnabled(false);
            orderByLabel.setEnabled(false);
            orderByComboBox.setEnabled(false);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            acceptIconButton.setEnabled(false);
            acceptTextButton.setEnabled(false);
            rejectIconButton.setEnabled(false);
            rejectTextButton.setEnabled(false);
            toReviewIconButton.setEnabled(false);
            toReviewTextButton.setEnabled(false);
            createButton.setEnabled(false);
            objectIdLabel.setEnabled(false);

            this.wizard.getClient().getMeasureManager().setDisableAllMeasureButtons(true);
            return;
        }

        statusLabel.setEnabled(true);
        statusComboBox.setEnabled(true);
        orderByLabel.setEnabled(true);
        orderByComboBox.setEnabled(true);

        // With nothing to verify, the count and id labels stay enabled so they can still show
        // their texts, but they cannot open an input field because mousePressed returns on an
        // empty list.
        if (filteredObjects.size() == 0) {
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            verifyCountLabel.setEnabled(true);
            objectIdLabel.setEnabled(true);
            acceptIconButton.setEnabled(false);
            acceptTextButton.setEnabled(false);
            rejectIconButton.setEnabled(false);
            rejectTextButton.setEnabled(false);
            toReviewIconButton.setEnabled(false);
            toReviewTextButton.setEnabled(false);

            this.wizard.getClient().getMeasureManager().setDisableAllMeasureButtons(true);
        } else {
            verifyCountLabel.setEnabled(true);
            objectIdLabel.setEnabled(true);

            // The status buttons are enabled only when the dataset's attribute set lets
            // verification attributes be written.
            if (AssetControls.canUpdateVerifyAttributes(dataSet.getAttributeSetDefinition())) {
                acceptIconButton.setEnabled(true);
                acceptTextButton.setEnabled(true);
                rejectIconButton.setEnabled(true);
                rejectTextButton.setEnabled(true);
                toReviewIconButton.setEnabled(true);
                toReviewTextButton.setEnabled(true);
            } else {
                acceptIconButton.setEnabled(false);
                acceptTextButton.setEnabled(false);
                rejectIconButton.setEnabled(false);
                rejectTextButton.setEnabled(false);
                toReviewIconButton.setEnabled(false);
                toReviewTextButton.setEnabled(false);
            }

            // Without a current object, neither direction nor measuring makes sense. In the other
            // branch, for example, with 4 objects position 1 disables previous, position 4
            // disables next, and 2 or 3 enable both.
            if (currentPosition == 0) {
                previousButton.setEnabled(false);
                nextButton.setEnabled(false);
                this.wizard.getClient().getMeasureManager().setDisableAllMeasureButtons(true);
            } else {
                if (currentPosition == 1)
                    previousButton.setEnabled(false);
                else
                    previousButton.setEnabled(true);

                if (currentPosition == filteredObjects.size())
                    nextButton.setEnabled(false);
                else
                    nextButton.setEnabled(true);
            }
        }
        // Creating objects stays available in the normal case even when the list is empty.
        createButton.setEnabled(true);
    }

    /**
     * Rebuilds verifyObjects from every object in the selected dataset's model. The asset id is
     * read through the resource's id attribute, and dates and status come from the object's
     * attributes. Any exception is logged, leaving the list cleared or partly filled.
     */
    private void loadVerifyObjects() {
        try {
            this.verifyObjects.clear();

            AssetResource assetResource = dataSet.getSelectedAssetResource();
            if (assetResource != null) {
                I_DataSet modelDataSet = wizard.getClient().getOrbitClient().findDataSet(assetResource.getDataSetName());
                if (modelDataSet != null) {
                    Model model = AssetControls.getModel(modelDataSet);
                    if (model != null) {
                        String attributeUsername = assetResource.getObjectIdAttributeName();

                        ModelDefinition modelDefinition = model.getDefinition();
                        for (int i = 0; i < model.getObjectCount(); i++) {
                            SpatialInformationObject spatialInformationObject = model.getObject(i);
                            int assetObjectId = AssetControls.getAssetObjectId(modelDefinition, spatialInformationObject, attributeUsername);

                            VerifyObject verifyObject = new VerifyObject(assetObjectId);
                            verifyObject.setDateTimes(modelDefinition, spatialInformationObject);
                            verifyObject.setVerifyStatus(modelDefinition, spatialInformationObject);
                            this.verifyObjects.add(verifyObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("VerifyStep", e, "Error while get all verify objects");
        }
    }

    /**
     * Rereads the date fields of one entry from the stored object. It is used after a status
     * write, which may have changed those dates. If the object is not found, the entry keeps its
     * old values.
     */
    private void refreshDateTimes(VerifyObject verifyObject) {
        try {
            AssetResource assetResource = dataSet.getSelectedAssetResource();
            if (assetResource != null) {
                ObjectWrapper wrapper = AssetObjectManager.findObject(wizard.getClient(), assetResource, verifyObject.getAssetObjectId());

                if (wrapper != null)
                    verifyObject.setDateTimes(wrapper.getModelDefinition(), wrapper.getObject());
            }
        } catch (Exception e) {
            Message.printError("VerifyStep", e, "Error while update date/time verify-object");
        }
    }

    /**
     * Rebuilds filteredObjects from verifyObjects using the status code, sorts with
     * VerifyOrderBySorter, and assigns counts 1..n in sorted order. The tallies cover only the
     * kept objects. For example, with statuses accepted, rejected, empty and accepted, the
     * "Accepted" filter keeps two objects numbered 1 and 2, and acceptedCount is 2.
     */
    private void refreshFilteredObjects() {
        try {
            this.filteredObjects.clear();

            this.acceptedCount = 0;
            this.rejectedCount = 0;
            this.toReviewCount = 0;

            int status = getSelectedStatus();
            List<VerifyObject> temp = new ArrayList<VerifyObject>();

            for (int i = 0; i < this.verifyObjects.size(); i++) {
                VerifyObject verifyObject = this.verifyObjects.get(i);

                boolean filter = false;

                // Status 0 keeps every object; codes 1 to 4 keep only objects with the matching
                // state, and other codes keep none.
                if (status == 0)
                    filter = true;
                else if (status == 1 && verifyObject.isAccepted())
                    filter = true;
                else if (status == 2 && verifyObject.isRejected())
                    filter = true;
                else if (status == 3 && verifyObject.isToReview())
                    filter = true;
                else if (status == 4 && verifyObject.isEmpty())
                    filter = true;

                if (filter)
                    temp.add(verifyObject);
            }

            int orderBy = getSelectedOrderBy();

            VerifyOrderBySorter sorter = new VerifyOrderBySorter(orderBy);
            Collections.sort(temp, sorter);

            long count = 1;
            for (int i = 0; i < temp.size(); i++) {
                VerifyObject verifyObject = temp.get(i);
                // setCount writes into the shared instances, so filtered-out objects keep an
                // earlier count. That is harmless because findObjectByCount only scans
                // filteredObjects.
                verifyObject.setCount(count);
                this.filteredObjects.add(verifyObject);
                count++;

                if (verifyObject.isRejected())
                    this.rejectedCount++;

                if (verifyObject.isAccepted())
                    this.acceptedCount++;

                if (verifyObject.isToReview())
                    this.toReviewCount++;
            }

            updateCountTooltip();
        } catch (Exception e) {
            Message.printError("VerifyStep", e, "Error while refresh components");
        }
    }

    /**
     * Sets a tooltip with the status tallies only under the "All" filter and when the verification
     * attributes are writable; otherwise the tooltip is cleared. An example text is "Accepted : 3
     * - Rejected : 1 - To Review : 2".
     */
    private void updateCountTooltip() {
        verifyCountLabel.setToolTipText(null);

        AssetResource assetResource = dataSet.getSelectedAssetResource();
        if (assetResource != null) {
            if (AssetControls.canUpdateVerifyAttributes(dataSet.getAttributeSetDefinition())) {
                int status = getSelectedStatus();

                if (status == 0) {
                    String accepted = Settings.getLanguage("asset_inventory.verify.step.text.accepted", "Accepted");
                    String rejected = Settings.getLanguage("asset_inventory.verify.step.text.rejected", "Rejected");
                    String toReview = Settings.getLanguage("asset_inventory.verify.step.text.to_review", "To Review");
                    String tooltip = accepted + " : " + acceptedCount + " - " + rejected + " : " + rejectedCount + " - " + toReview + " : "
                        + toReviewCount;
                    verifyCountLabel.setToolTipText(tooltip);
                }
            }
        }
    }

    /**
     * Selects the object with the entry's asset id and focuses all views on its center. A null
     * entry, no dataset, or an object that cannot be selected clears the client's selection
     * instead. A missing center still counts as found, so the selection is kept without moving the
     * views.
     */
    private void showObjectOnMap(VerifyObject verifyObject) {
        try {
            boolean found = false;

            if (verifyObject != null) {
                AssetResource assetResource = dataSet.getSelectedAssetResource();
                if (assetResource != null) {
                    long assetObjectId = verifyObject.getAssetObjectId();

                    ObjectWrapper wrapper = AssetObjectManager.selectObject(wizard.getClient(), assetResource, assetObjectId);

                    if (wrapper != null) {
                        CRSCoordinate crsCoordinate = AssetObjectManager.getCenterPosition(wrapper);
                        if (crsCoordinate != null) {
                            this.wizard.getClient().getDesktop().getViewingManager().focusAllViews(crsCoordinate, null, true, true);
                        }

                        found = true;
                    }
                }
            }

            if (!found)
                AssetObjectManager.deselectObject(wizard.getClient());
        } catch (Exception e) {
            Message.printError("VerifyStep", e, "Error while showing verify object on Map");
        }
    }

    /**
     * Loads the current object's stored geometry into the measure manager, tagged with the
     * dataset's CRS, so the measurement starts from the existing shape. The one-measure function
     * is switched on even when the stored object cannot be found.
     */
    private void showMeasurementsOnViewers() {
        try {
            AssetResource assetResource = dataSet.getSelectedAssetResource();
            if (assetResource != null) {
                VerifyObject verifyObject = findObjectByCount(this.currentPosition);

                if (verifyObject != null) {
                    ObjectWrapper wrapper = AssetObjectManager.findObject(wizard.getClient(), assetResource, verifyObject.getAssetObjectId());

                    if (wrapper != null) {
                        Message.print("VerifyStep", "Show measurements on the viewers");

                        SpatialInformationObject spatialInformationObject = wrapper.getObject();
                        SpatialObject spatialObject = spatialInformationObject.getSpatialObject();

                        I_DataSet modelDataSet = wrapper.getDataSet();
                        String crs = modelDataSet.getDataSetDescription().getCRS();

                        this.wizard.getClient().getMeasureManager().setNewSpatialObject(crs, spatialObject);
                    }

                    this.wizard.getClient().getMeasureManager().setOneMeasureFunctionActivated(true);
                }
            }
        } catch (Exception e) {
            Message.printError("VerifyStep", e, "Error while show verify-object on the viewers");
        }
    }

    /**
     * A combo box change fires a DESELECTED event for the old item as well as a SELECTED event for
     * the new one. Ignoring DESELECTED refilters once per change.
     */
    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED)
            return;

        if (e.getSource() == statusComboBox) {
            Message.print("VerifyStep", "Change status");
            onFilterChanged();
        } else if (e.getSource() == orderByComboBox) {
            Message.print("VerifyStep", "Change order by");
            onFilterChanged();
        }
    }

    /**
     * Updates an entry's flags and the tallies for one new status, given as exactly one true flag,
     * checked in the order accepted, rejected, to review. A counter drops only if the entry had
     * the status being replaced. For example, accepting a rejected object decrements rejectedCount
     * and increments acceptedCount.
     */
    private void setVerifyStatus(VerifyObject verifyObject, boolean accepted, boolean rejected, boolean toReview) {
        if (accepted) {
            if (verifyObject.isRejected())
                this.rejectedCount--;
            verifyObject.setRejected(false);

            if (verifyObject.isToReview())
                this.toReviewCount--;
            verifyObject.setToReview(false);

            this.acceptedCount++;
            verifyObject.setAccepted(true);
        } else if (rejected) {
            if (verifyObject.isAccepted())
                this.acceptedCount--;
            verifyObject.setAccepted(false);

            if (verifyObject.isToReview())
                this.toReviewCount--;
            verifyObject.setToReview(false);

            this.rejectedCount++;
            verifyObject.setRejected(true);
        } else if (toReview) {
            if (verifyObject.isAccepted())
                this.acceptedCount--;
            verifyObject.setAccepted(false);

            if (verifyObject.isRejected())
                this.rejectedCount--;
            verifyObject.setRejected(false);

            this.toReviewCount++;
            verifyObject.setToReview(true);
        }

        updateCountTooltip();
    }

    /**
     * Handles plain Swing buttons. The text status buttons only move on, the finish button ends
     * measuring, and any other source is treated as a measure button whose action command carries
     * the measure type.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (acceptTextButton == e.getSource() || rejectTextButton == e.getSource() || toReviewTextButton == e.getSource()) {
            this.nextAction.doAction();
        } else if (finishButton == e.getSource()) {
            stopMeasure();
            updateButtonsEnabled();
        } else {
            try {
                String command = e.getActionCommand();

                // Only commands that Numbers.getInteger turns into a value of 0 or more start a
                // measurement; -1 is the fallback passed to it.
                int type = Numbers.getInteger(command, -1);
                if (type >= 0) {
                    this.measuring = true;
                    this.measureType = Integer.parseInt(command);

                    Message.print("VerifyStep", "Start measure (" + this.measureType + ")");
                    this.wizard.getClient().getMeasureManager().start(this.measureType);

                    // The measurement starts, the mapping tab is brought to the front, and then
                    // the row is switched to the finish button and the controls are locked, before
                    // the current geometry is loaded for editing.
                    PanoramaExtensionUtils.mappingTabToFront(this.wizard.getClient().getApplication());

                    updateMeasurePanel();
                    updateButtonsEnabled();

                    showMeasurementsOnViewers();
                }
            } catch (Exception ex) {
                Message.printError("VerifyStep", ex, "Error while verification action");
            }
        }
    }

    /**
     * Does nothing unless a measurement runs, so it can be called freely from navigation, input
     * fields and dataset changes. Clearing the flag before updateMeasurePanel makes the panel show
     * the measure buttons again.
     */
    private void stopMeasure() {
        if (this.measuring) {
            Message.print("VerifyStep", "Stop measure");

            this.measuring = false;
            this.wizard.getClient().getMeasureManager().stop();
            this.wizard.getClient().getMeasureManager().setOneMeasureFunctionActivated(false);

            updateMeasurePanel();
        }
    }

    /**
     * Handles the keyboard and button actions. Previous and next compute the neighbour position
     * and fall back to re-showing the current object at either end. Status actions write the
     * status through AssetControls, update the entry when the write succeeds, and then advance.
     */
    @Override
    public final void actionPerformed(ToolAction action) {
        if (this.previousAction == action) {
            Message.print("VerifyStep", "Previous object");

            // With currentPosition 0, previous re-shows count 0, which no filtered entry has, so
            // the selection is cleared. At position 1 the first object is shown again.
            long next = this.currentPosition - 1;

            if (next <= 0)
                showObjectOnMap(findObjectByCount(this.currentPosition));
            else
                showObjectOnMap(findObjectByCount(next));

        } else if (this.nextAction == action) {
            Message.print("VerifyStep", "Next object");

            // For example, with 3 objects, position 3 gives 4, which is beyond the list, so object
            // 3 is shown again. Position 0 gives 1 and shows the first object.
            long next = this.currentPosition + 1;

            if (next > this.filteredObjects.size())
                showObjectOnMap(findObjectByCount(this.currentPosition));
            else
                showObjectOnMap(findObjectByCount(next));
        } else if (this.createAction == action) {
            Message.print("VerifyStep", "Create asset objects");

            this.wizard.getClient().openWizardCreateAssetObjects();

        } else if (this.acceptAction == action) {
            Message.print("VerifyStep", "Accept object");

            VerifyObject verifyObject = findObjectByCount(this.currentPosition);
            if (verifyObject != null) {
                // The status is written through the desktop, not through the entry, and the entry
                // and tallies change only if that write reports success. The step advances either
                // way.
                boolean result = AssetControls.setStatusAccepted(this.wizard.getClient().getDesktop());

                if (result) {
                    refreshDateTimes(verifyObject);
                    setVerifyStatus(verifyObject, true, false, false);
                }

                this.nextAction.doAction();
            }
        } else if (this.rejectAction == action) {
            Message.print("VerifyStep", "Reject object");

            VerifyObject verifyObject = findObjectByCount(this.currentPosition);
            if (verifyObject != null) {
                boolean result = AssetControls.setStatusRejected(this.wizard.getClient().getDesktop());

                if (result) {
                    refreshDateTimes(verifyObject);
                    setVerifyStatus(verifyObject, false, true, false);
                }

                this.nextAction.doAction();
            }
        } else if (this.toReviewAction == action) {
            Message.print("VerifyStep", "To review object");

            VerifyObject verifyObject = findObjectByCount(this.currentPosition);
            if (verifyObject != null) {
                boolean result = AssetControls.setStatusToReview(this.wizard.getClient().getDesktop());

                if (result) {
                    refreshDateTimes(verifyObject);
                    setVerifyStatus(verifyObject, false, false, true);
                }

                this.nextAction.doAction();
            }
        }
    }

    /**
     * Linear lookup by display number. After refreshFilteredObjects the counts are 1..n without
     * repeats, so there is at most one match, and 0 or an out-of-range value gives null.
     */
    private VerifyObject findObjectByCount(long count) {
        for (int i = 0; i < this.filteredObjects.size(); i++) {
            VerifyObject verifyObject = this.filteredObjects.get(i);

            if (verifyObject.getCount() == count)
                return verifyObject;
        }
        return null;
    }

    /**
     * Returns the first filtered entry with the given asset id, or null when the id is absent or
     * filtered out.
     */
    private VerifyObject findObjectByAssetId(long assetObjectId) {
        for (int i = 0; i < this.filteredObjects.size(); i++) {
            VerifyObject verifyObject = this.filteredObjects.get(i);

            if (verifyObject.getAssetObjectId() == assetObjectId)
                return verifyObject;
        }
        return null;
    }

    /**
     * Jumps to the object with the typed display number. Text that gives 0, which is also the
     * fallback passed to Numbers.getLong, or a number outside 1..size does nothing. For example,
     * "3" with 5 objects shows object 3, and "7" is ignored.
     */
    private void verifyByNumber(String text) {
        long index = Numbers.getLong(text, 0);

        if (index == 0)
            return;

        if (index > 0 && index <= filteredObjects.size())
            showObjectOnMap(findObjectByCount(index));
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        if (objectIdTextField == e.getSource()) {
            Message.print("VerifyStep", "Key pressed textfield 'object id'");

            // Enter commits the typed asset id. An id missing from the filtered list passes null
            // to showObjectOnMap and clears the selection. Blank text or 0 leaves the selection
            // alone. The field then reverts to the label, and the enable states follow.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                String text = objectIdTextField.getText();
                Message.print("VerifyStep", dataSet.getObjectIdAttributeUsername() + " --> text is : " + text);

                if (text.trim().length() > 0) {
                    long assetObjectId = Numbers.getLong(text, 0);
                    if (assetObjectId != 0)
                        showObjectOnMap(findObjectByAssetId(assetObjectId));
                }

                showObjectIdField(false);
                objectIdTextField.setText("");
                updateButtonsEnabled();
            }
        } else if (verifyTextField == e.getSource()) {
            Message.print("VerifyStep", "Key pressed textfield 'verify'");
            // Enter commits the typed display number, then closes the field. updateButtonsEnabled
            // must run after the swap so that the isShowing checks see the label again.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                String text = verifyTextField.getText();
                Message.print("VerifyStep", "Verify --> text is : " + text);
                verifyByNumber(text);
                showVerifyField(false);
                verifyTextField.setText("");
                updateButtonsEnabled();
            }
        }
    }

    @Override
    public final void keyReleased(KeyEvent e) {
    }

    @Override
    public final void keyTyped(KeyEvent e) {
    }

    @Override
    public final void mouseClicked(MouseEvent e) {

    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {

    }

    /**
     * A press on an enabled label with a non-empty list opens its input field, ends any
     * measurement and locks the other controls. A press inside an open field commits it the same
     * way Enter does.
     */
    @Override
    public final void mousePressed(MouseEvent e) {
        if (verifyCountLabel == e.getSource()) {
            if (verifyCountLabel.isEnabled()) {
                if (filteredObjects.size() == 0)
                    return;

                Message.print("VerifyStep", "Mouse pressed label 'verify'");
                showVerifyField(true);
                verifyTextField.requestFocus();
                String tooltip = Settings.getLanguage("asset_inventory.verify.step.textfield.verify.tooltip", "Number of object(s)");
                tooltip += " : " + filteredObjects.size();
                verifyTextField.setToolTipText(tooltip);
                stopMeasure();
                updateButtonsEnabled();
            }
        } else if (verifyTextField == e.getSource()) {
            Message.print("VerifyStep", "Mouse pressed textfield 'verify'");
            String text = verifyTextField.getText();
            Message.print("VerifyStep", "Verify --> text is : " + text);
            verifyByNumber(text);
            showVerifyField(false);
            verifyTextField.setText("");
            updateButtonsEnabled();
        } else if (objectIdLabel == e.getSource()) {
            if (objectIdLabel.isEnabled()) {
                if (filteredObjects.size() == 0)
                    return;

                Message.print("VerifyStep", "Mouse pressed label 'object id'");
                showObjectIdField(true);
                objectIdTextField.requestFocus();
                String tooltip = Settings.getLanguage("asset_inventory.verify.step.textfield.object_id.tooltip", "Fill in 'object id'");
                objectIdTextField.setToolTipText(tooltip);
                stopMeasure();
                updateButtonsEnabled();
            }
        } else if (objectIdTextField == e.getSource()) {
            Message.print("VerifyStep", "Mouse pressed textfield 'object id'");
            String text = objectIdTextField.getText();
            Message.print("VerifyStep", dataSet.getObjectIdAttributeUsername() + " --> text is : " + text);

            if (text.trim().length() > 0) {
                long assetObjectId = Numbers.getLong(text, 0);
                if (assetObjectId != 0)
                    showObjectOnMap(findObjectByAssetId(assetObjectId));
            }

            showObjectIdField(false);
            objectIdTextField.setText("");
            updateButtonsEnabled();
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {

    }

    /**
     * Point datasets report a measured position here. It takes effect only while measuring and
     * only for a selected asset object from the selected point dataset. The stored point is
     * updated first, and the asset object record is updated only if that write succeeds.
     */
    @Override
    public final void measuredPositions(MeasureManager measureManager) {
        try {
            if (!this.measuring)
                return;

            MeasureObject measureObject = measureManager.getMeasurePosition();
            if (measureObject == null)
                return;

            AssetResource assetResource = dataSet.getSelectedAssetResource();
            if (assetResource == null)
                return;

            int type = assetResource.getSpatialType();

            // only point datasets
            if (type != 1)
                return;

            File file = assetResource.getDirectory();
            String dataSetName = assetResource.getDataSetName();
            String objectAttributeUsername = assetResource.getObjectIdAttributeName();

            Message.print("VerifyStep", "Measure positions");

            AssetObject assetObject = getSelectedAssetObject();
            if (assetObject == null || !assetObject.sameDataSet(assetResource))
                return;

            int assetObjectId = assetObject.getObjectId();

            Message.print("VerifyStep", "Update existing point object with asset object id = " + assetObjectId);
            boolean result = AssetObjectManager
                .updatePointObject(this.wizard.getClient(), dataSetName, objectAttributeUsername, assetObjectId, measureObject);

            if (!result) {
                Message.printError("VerifyStep", "Point object not updated!");
                return;
            }

            AssetObjectManager.updateAssetObject(this.wizard.getClient(), file, dataSetName, objectAttributeUsername, assetObjectId, true,
                measureObject, false, true, true);
        } catch (Exception e) {
            Message.printError("VerifyStep", e, "Error while measure positions");
        }

    }

    /**
     * Handles a completed measurement for box, line, area and point datasets. Each branch writes
     * the geometry of the selected asset object from this dataset and then updates its asset
     * record. Other spatial types are ignored.
     */
    @Override
    public final void measuredObject(MeasureManager measureManager) {
        try {
            if (!this.measuring)
                return;

            MeasureObject measureObject = measureManager.getMeasureObject();
            if (measureObject == null)
                return;

            AssetResource assetResource = dataSet.getSelectedAssetResource();
            if (assetResource == null)
                return;

            File file = assetResource.getDirectory();
            String dataSetName = assetResource.getDataSetName();
            String objectAttributeUsername = assetResource.getObjectIdAttributeName();

            int type = assetResource.getSpatialType();

            Message.print("VerifyStep", "Measure object");

            // For box datasets, the raw measurement is replaced by the shape getSpatialObject2
            // builds for this spatial type, kept in the measurement's CRS. If no shape results,
            // nothing is written.
            if (assetResource.isBoxDataSet()) {
                String crs = measureObject.getCRS();
                MeasureObject special = measureManager.getSpatialObject2(type, crs);
                if (special == null)
                    return;

                measureObject = new MeasureObject(crs, special.getSpatialObject());
            }

            // spatial types: 1 = point, 5 = line, 6 = area
            if (type == 5) {
                AssetObject assetObject = getSelectedAssetObject();
                if (assetObject == null || !assetObject.sameDataSet(assetResource))
                    return;

                int assetObjectId = assetObject.getObjectId();
                Message.print("VerifyStep", "Update existing line object with asset object id = " + assetObjectId);

                boolean result = AssetObjectManager
                    .updateLineObject(this.wizard.getClient(), dataSetName, objectAttributeUsername, assetObjectId, measureObject);

                if (!result) {
                    Message.printError("VerifyStep", "Line object not updated!");
                    return;
                }

                AssetObjectManager.updateAssetObject(this.wizard.getClient(), file, dataSetName, objectAttributeUsername, assetObjectId,
                    true, measureObject, false, true, true);

            } else if (type == 6) {
                AssetObject assetObject = getSelectedAssetObject();
                if (assetObject == null || !assetObject.sameDataSet(assetResource))
                    return;

                int assetObjectId = assetObject.getObjectId();
                Message.print("VerifyStep", "Update existing area object with asset object id = " + assetObjectId);

                boolean result = AssetObjectManager
                    .updateAreaObject(this.wizard.getClient(), dataSetName, objectAttributeUsername, assetObjectId, measureObject);

                if (!result) {
                    Message.printError("VerifyStep", "Area object not updated!");
                    return;
                }

                AssetObjectManager.updateAssetObject(this.wizard.getClient(), file, dataSetName, objectAttributeUsername, assetObjectId,
                    true, measureObject, true, true, true);

            } else if (type == 1) {
                AssetObject assetObject = getSelectedAssetObject();
                if (assetObject == null || !assetObject.sameDataSet(assetResource))
                    return;

                int assetObjectId = assetObject.getObjectId();

                Message.print("VerifyStep", "Update existing point object with asset object id = " + assetObjectId);
                boolean result = AssetObjectManager
                    .updatePointObject(this.wizard.getClient(), dataSetName, objectAttributeUsername, assetObjectId, measureObject);

                if (!result) {
                    Message.printError("VerifyStep", "Point object not updated!");
                    return;
                }

                AssetObjectManager.updateAssetObject(this.wizard.getClient(), file, dataSetName, objectAttributeUsername, assetObjectId,
                    true, measureObject, false, true, true);
            }
        } catch (Exception e) {
            Message.printError("VerifyStep", e, "Error while measure objects");
        }
    }

    @Override
    public final void measuredPoint(MeasureManager measureManager, ViewerMeasurement viewerMeasurement) {
    }

    @Override
    public final void startedMeasure(MeasureManager measureManager) {
    }

    @Override
    public final void stoppedMeasure(MeasureManager measureManager) {
    }

    @Override
    public final void deactivatingMeasureFunction(MeasureManager measureManager) {
    }

    @Override
    public final void replaceMeasure(MeasureManager measureManager) {
    }

    /**
     * Measurements taken in this step are never offered to the point cloud selection sidebar.
     */
    @Override
    public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager) {
        return false;
    }

    /**
     * Called when another dataset is chosen. The measurement is stopped before the panel is
     * rebuilt so the panel fits the new dataset. The objects are then reloaded, refiltered, and a
     * default object is selected, with any open input field closed.
     */
    @Override
    public final void fireChangeRecordableDataSet() {
        Message.print("VerifyStep", "Fire change recordable dataset");

        stopMeasure();
        updateMeasurePanel();

        showVerifyField(false);
        showObjectIdField(false);

        loadVerifyObjects();
        refreshFilteredObjects();
        Message.print("VerifyStep", "Number of verify objects : " + this.verifyObjects.size());
        Message.print("VerifyStep", "Number of filter objects : " + this.filteredObjects.size());

        selectDefaultObject();
    }

}
