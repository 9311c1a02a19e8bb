package com.torvibex.app.ext.inventory_suite.verify;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.model.ThemeComboBox;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.filter.ext.AttributeFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public final class VerifyStep extends AbstractWizardStep implements MeasureListener,
		ToolAction.Listener, ActionListener, ItemListener, KeyListener, MouseListener {
	private static final String defaultLabelText = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.default.verify", ".../...");
	private static final String objectIdLabelName = SystemAttributesNaming.USERNAME_OG_OBJ_ID;
	private InventorySuiteClient client;
	private I_Wizard wizard;
	private String themeName;
	private int spatialType;
	private ArrayList<VerifyObject> allObjects;
	private ArrayList<VerifyObject> filteredObjects;
	private JComboBox themeComboBox;
	private DefaultComboBoxModel themeComboModel;
	private ToolAction previousAction;
	private ToolAction nextAction;
	private ToolAction addAction;
	private JButton previousButton;
	private JButton nextButton;
	private JButton addButton;
	private JButton acceptButton;
	private JButton acceptHighlightButton;
	private JButton rejectButton;
	private JButton rejectHighlightButton;
	private JButton reviewButton;
	private JButton reviewHighlightButton;
	private JButton finishDrawingButton;
	private JComboBox statusComboBox;
	private JComboBox orderByComboBox;
	private JTextField verifyField;
	private JTextField objectIdField;
	private JLabel statusLabel;
	private JLabel orderByLabel;
	private JLabel countLabel;
	private JLabel objectIdLabel;
	private JLabel notFoundLabel;
	private JPanel verifyPanel;
	private JPanel objectIdPanel;
	private JPanel actionPanel;
	private long totalCount;
	private long currentCount;
	private long acceptedCount;
	private long rejectedCount;
	private long reviewCount;
	private JPanel measureActionPanel;
	private JPanel pointMeasurePanel;
	private JPanel linePanel;
	private JPanel areaPanel;
	private JPanel boxPanel;
	private boolean measuring;
	private int measureType;
	private boolean measureButtonsDisabled;

	public VerifyStep(InventorySuiteClient client, I_Wizard wizard, String stepName, String stepDescription) {
		super(wizard, stepName, stepDescription);
		this.client = client;
		this.wizard = wizard;
		VerifyStep step = this;
		step.previousAction = ToolActionFactory.create("", "inventarisatie_suite.verify.inventory.step.action.previous", "Previous", "", ToolActionFactory.loadIcon("wiz_previous.png"), step);
		step.nextAction = ToolActionFactory.create("", "inventarisatie_suite.verify.inventory.step.action.next", "Next", "", ToolActionFactory.loadIcon("wiz_next.png"), step);
		step.addAction = ToolActionFactory.create("", "inventarisatie_suite.verify.inventory.step.action.add", "Add Item", "", step);
		JPanel panel = WizardStyle.stepPanel();
		String text = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.text1", "Select a theme from the list and verify the objects.");
		WizardStyle.text(panel, text, 1);
		this.themeComboModel = new DefaultComboBoxModel();
		this.themeComboBox = new ThemeComboBox(this.client).getComboBox();
		this.themeComboBox.setModel(this.themeComboModel);
		this.themeComboBox.addItemListener(this);
		String tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.label.status", "Status") + " : ";
		this.statusLabel = OrbitComponents.createLabel(tekst);
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.status.all", "All");
		model.addElement(new ItemHolder(0, tekst));
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.status.accepted", "Accepted");
		model.addElement(new ItemHolder(1, tekst));
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.status.rejected", "Rejected");
		model.addElement(new ItemHolder(2, tekst));
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.status.to_review", "To Review");
		model.addElement(new ItemHolder(3, tekst));
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.status.empty", "Empty");
		model.addElement(new ItemHolder(4, tekst));
		this.statusComboBox = OrbitComponents.createComboBox(model);
		this.statusComboBox.addItemListener(this);
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.label.order_by", "Order By") + " : ";
		this.orderByLabel = OrbitComponents.createLabel(tekst);
		DefaultComboBoxModel model2 = new DefaultComboBoxModel();
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.order_by.soid", "SOID");
		model2.addElement(new ItemHolder(0, tekst));
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.order_by.create_date", "Create Date");
		model2.addElement(new ItemHolder(1, tekst));
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.order_by.modify_date", "Modify Date");
		model2.addElement(new ItemHolder(2, tekst));
		this.orderByComboBox = OrbitComponents.createComboBox(model2);
		this.orderByComboBox.addItemListener(this);
		this.previousButton = this.previousAction.createButton(false, true, false);
		this.nextButton = this.nextAction.createButton(false, true, false);
		this.addButton = this.addAction.createButton(true, false, false);
		this.acceptButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.verify.inventory.step.button.accept", "Accept"));
		this.acceptButton.addActionListener(this);
		this.acceptHighlightButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.verify.inventory.step.button.accept", "Accept"));
		this.acceptHighlightButton.setForeground(Color.ORANGE);
		this.acceptHighlightButton.addActionListener(this);
		this.rejectButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.verify.inventory.step.button.reject", "Reject"));
		this.rejectButton.addActionListener(this);
		this.rejectHighlightButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.verify.inventory.step.button.reject", "Reject"));
		this.rejectHighlightButton.setForeground(Color.ORANGE);
		this.rejectHighlightButton.addActionListener(this);
		this.reviewButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.verify.inventory.step.button.review", "To Review"));
		this.reviewButton.addActionListener(this);
		this.reviewHighlightButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.verify.inventory.step.button.review", "To Review"));
		this.reviewHighlightButton.setForeground(Color.ORANGE);
		this.reviewHighlightButton.addActionListener(this);
		this.finishDrawingButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.verify.inventory.step.finish", "Finish drawing"));
		this.finishDrawingButton.addActionListener(this);
		this.countLabel = OrbitComponents.createLabel(defaultLabelText);
		this.countLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.countLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY.darker(), 1));
		JTextField textField = OrbitComponents.createTextField(5);
		this.countLabel.setPreferredSize(textField.getPreferredSize());
		this.countLabel.addMouseListener(this);
		this.objectIdLabel = OrbitComponents.createLabel("   " + objectIdLabelName + "   ");
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.textfield.object_id.tooltip", "Change value and press enter to switch to an object");
		this.objectIdLabel.setToolTipText(tekst);
		this.objectIdLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY.darker(), 1));
		this.objectIdLabel.addMouseListener(this);
		tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.label.not_found", "Not found");
		this.notFoundLabel = OrbitComponents.createLabel(tekst);
		this.notFoundLabel.setForeground(Color.ORANGE);
		this.objectIdField = OrbitComponents.createTextField(8);
		this.objectIdField.setHorizontalAlignment(SwingConstants.CENTER);
		this.objectIdField.addKeyListener(this);
		this.objectIdField.addMouseListener(this);
		this.verifyField = OrbitComponents.createTextField(5);
		this.verifyField.setHorizontalAlignment(SwingConstants.CENTER);
		this.verifyField.addKeyListener(this);
		this.verifyField.addMouseListener(this);
		this.verifyPanel = OrbitComponents.createPanel(new BorderLayout());
		this.objectIdPanel = OrbitComponents.createPanel(new BorderLayout());
		this.actionPanel = OrbitComponents.createPanel(new HorizontalLayout());
		JComponent comp = this.themeComboBox;
		WizardStyle.components(panel, new JComponent[]{comp}, 5);
		JPanel panel2 = OrbitComponents.createPanel(new HorizontalLayout());
		panel2.add(this.statusLabel, HorizontalLayout.place(0));
		panel2.add(this.statusComboBox, HorizontalLayout.place(0));
		panel2.add(this.orderByLabel, HorizontalLayout.place(20));
		panel2.add(this.orderByComboBox, HorizontalLayout.place(0));
		WizardStyle.components(panel, new JComponent[]{panel2}, 2);
		JPanel panel3 = OrbitComponents.createPanel(new HorizontalLayout());
		panel3.add(this.previousButton, HorizontalLayout.place(0));
		panel3.add(this.verifyPanel, HorizontalLayout.place(5));
		panel3.add(this.nextButton, HorizontalLayout.place(5));
		WizardStyle.components(panel, new JComponent[]{panel3}, 5);
		WizardStyle.components(panel, new JComponent[]{this.objectIdPanel}, 2);
		WizardStyle.components(panel, new JComponent[]{this.actionPanel}, 8);
		KeyboardManager keyboardManager = this.client.getKeyboardManager();
		JPanel measurePanelPoint = this.client.getMeasureManager().getPanelWithMeasureButtons('\u0001', this, keyboardManager, null);
		this.pointMeasurePanel = measurePanelPoint;
		JPanel measurePanelLine = this.client.getMeasureManager().getPanelWithMeasureButtons('\u0005', this, keyboardManager, null);
		this.linePanel = measurePanelLine;
		JPanel measurePanelArea = this.client.getMeasureManager().getPanelWithMeasureButtons('\u0006', this, keyboardManager, null);
		this.areaPanel = measurePanelArea;
		JPanel measurePanelBox = this.client.getMeasureManager().getPanelWithMeasureButtons('\u0007', this, keyboardManager, null);
		this.boxPanel = measurePanelBox;
		this.measureActionPanel = OrbitComponents.createPanel(new HorizontalLayout());
		WizardStyle.components(panel, new JComponent[]{this.measureActionPanel}, 5);
		this.measuring = false;
		JPanel stepComp = this.generateBasicComponent();
		WizardStyle.component(stepComp, panel);
		this.setComponent(stepComp);
		this.allObjects = new ArrayList();
		this.filteredObjects = new ArrayList();
	}

	/**
	 * Get the status filter
	 * @return The status filter
	 */
	private int getStatusFilter() {
		ItemHolder holder = (ItemHolder)this.statusComboBox.getSelectedItem();
		return ((Integer)holder.getObject()).intValue();
	}

	/**
	 * Get the 'order by'-value
	 * @return The 'order by'-value
	 */
	private int getOrderBy() {
		ItemHolder holder = (ItemHolder)this.orderByComboBox.getSelectedItem();
		return ((Integer)holder.getObject()).intValue();
	}

	/**
	 * Start verification
	 */
	public final void startVerification() {
		StringBuilder tekstx;
		Message.print("VerifyStep", "- Start Verification");
		client.getMeasureManager().setPossibilityToEditingFeatures(false);
		VerifyStep step = this;
		step.themeComboBox.setEnabled(true);
		String activeDataSet = step.client.getClientManager().getActiveDataSetName();
		tekstx = new StringBuilder("Active dataset is ").append(activeDataSet);
		Message.print("VerifyStep", tekstx.toString());
		if (activeDataSet != null) {
			String theme = step.client.getThemeByDataSetName(activeDataSet);
			if (theme != null) {
				step.selectTheme(theme);
			}
		}
		this.client.getMeasureManager().addMeasureListener(this);
	}

	/**
	 * Stop verification
	 */
	public final void stopVerification() {
		Message.print("VerifyStep", "- Stop Verification");
		this.client.getMeasureManager().setPossibilityToEditingFeatures(true);
		this.stopMeasure();
		this.client.getMeasureManager().removeMeasureListener(this);
		this.verifyField.setText("");
		this.objectIdField.setText("");
	}

	/**
	 * Verify items from theme
	 * @param theme The inventory theme
	 */
	public final void setInventoryTheme(String theme) {
		if (theme == null) {
			return;
		}
		Message.print("VerifyStep", "Verify items from theme '" + theme + "'");
		this.selectTheme(theme);
	}

	/**
	 * Select the current theme
	 * @param theme The theme
	 */
	private void selectTheme(String theme) {
		String themeDescription = this.client.getDescriptionByTheme(theme);
		int index = this.themeComboModel.getIndexOf(themeDescription);
		if (index > 0) {
			this.themeComboBox.setSelectedIndex(index);
		}
	}

	/**
	 * Fill the combobox with the themes if the dataset has an attribute-set with the verify-date/time, verify-user and verify-status
	 */
	public final void fillThemesComboModel() {
		ArrayList<String> themes;
		try {
			this.themeComboModel.removeAllElements();
			this.themeComboModel.addElement(InventorySuiteClient.CHOOSE_THEME);
			themes = this.client.getThemes();
			for (String theme : themes) {
				AttributeSetDefinition defAttrSet;
				Model aimModel;
				I_DataSet dataSet = getDataSetForTheme(this.client, theme);
				if (dataSet == null || (aimModel = dataSet.getModel(InventorySuiteClient.MODEL_ID)) == null)
					continue;
				ModelDefinition aimModelDefinition = aimModel.getDefinition();
				defAttrSet = aimModelDefinition.findAttributeSetId(InventorySuiteClient.ATTRIBUTESET_ID);
				if (defAttrSet == null) {
					Message.print("VerifyStep", "Attribute set '" + InventorySuiteClient.ATTRIBUTESET_ID + "' not found.");
					continue;
				}
				AttributeDefinition defAttrVerifyDateTime = defAttrSet.find(RequiredAttributes.AIM_VERIFY_DATE_TIME);
				if (defAttrVerifyDateTime == null) {
					String tekst = "Attributename '" + RequiredAttributes.AIM_VERIFY_DATE_TIME + "' not found.";
					Message.print("VerifyStep", tekst);
					continue;
				}
				AttributeDefinition defAttrVerifyUser = defAttrSet.find(RequiredAttributes.AIM_VERIFY_USER);
				if (defAttrVerifyUser == null) {
					String tekst = "Attributename '" + RequiredAttributes.AIM_VERIFY_USER + "' not found.";
					Message.print("VerifyStep", tekst);
					continue;
				}
				AttributeDefinition defAttrVerifyStatus = defAttrSet.find(RequiredAttributes.AIM_VERIFY_STATUS);
				if (defAttrVerifyStatus == null) {
					String tekst = "Attributename '" + RequiredAttributes.AIM_VERIFY_STATUS + "' not found.";
					Message.print("VerifyStep", tekst);
					continue;
				}
				String themeDescription = this.client.getDescriptionByTheme(theme);
				this.themeComboModel.addElement(themeDescription);
			}
			this.refreshAll();
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Fill themes in combobox model");
		}
	}

	/**
	 * Show a textfield or the count-label as the verify-panel
	 * @param show True for a textfield or false for the count-label
	 */
	private void showVerifyField(boolean show) {
		this.verifyPanel.removeAll();
		if (show) {
			this.verifyPanel.add(this.verifyField, "Center");
		} else {
			this.verifyPanel.add(this.countLabel, "Center");
		}
		this.verifyPanel.revalidate();
		this.verifyPanel.repaint();
	}

	/**
	 * Show a textfield or the object-id-label as the objectid-panel
	 * @param show True for a textfield or false for the object-id-label
	 */
	private void showObjectIdField(boolean show) {
		this.objectIdPanel.removeAll();
		if (show) {
			this.objectIdPanel.add(this.objectIdField, "Center");
		} else {
			this.objectIdPanel.add(this.objectIdLabel, "Center");
		}
		this.objectIdPanel.revalidate();
		this.objectIdPanel.repaint();
	}

	/**
	 * Update the buttons in the action-panel
	 * @param obj The VerifyObject
	 */
	private void updateActionButtons(VerifyObject obj) {
		this.actionPanel.removeAll();
		if (obj != null) {
			if (obj.isRejected()) {
				this.actionPanel.add(this.acceptButton, HorizontalLayout.place(0));
				this.actionPanel.add(this.rejectHighlightButton, HorizontalLayout.place(5));
				this.actionPanel.add(this.reviewButton, HorizontalLayout.place(5));
			} else if (obj.isAccepted()) {
				this.actionPanel.add(this.acceptHighlightButton, HorizontalLayout.place(0));
				this.actionPanel.add(this.rejectButton, HorizontalLayout.place(5));
				this.actionPanel.add(this.reviewButton, HorizontalLayout.place(5));
			} else if (obj.isToReview()) {
				this.actionPanel.add(this.acceptButton, HorizontalLayout.place(0));
				this.actionPanel.add(this.rejectButton, HorizontalLayout.place(5));
				this.actionPanel.add(this.reviewHighlightButton, HorizontalLayout.place(5));
			} else if (obj.hasVerifiedDateTime()) {
				this.actionPanel.add(this.acceptButton, HorizontalLayout.place(0));
				this.actionPanel.add(this.rejectButton, HorizontalLayout.place(5));
				this.actionPanel.add(this.reviewHighlightButton, HorizontalLayout.place(5));
			} else {
				this.actionPanel.add(this.acceptButton, HorizontalLayout.place(0));
				this.actionPanel.add(this.rejectButton, HorizontalLayout.place(5));
				this.actionPanel.add(this.reviewButton, HorizontalLayout.place(5));
			}
			this.actionPanel.add(this.addButton, HorizontalLayout.place(5));
		}
		this.actionPanel.revalidate();
		this.actionPanel.repaint();
	}

	/**
	 * Show 'Not Found'-label in the action-panel (object ID not found in dataset)
	 */
	private void showNotFound() {
		this.actionPanel.removeAll();
		this.actionPanel.add(this.notFoundLabel, HorizontalLayout.place(0));
		this.actionPanel.revalidate();
		this.actionPanel.repaint();
	}

	/**
	 * Refresh the measurement panel
	 */
	private void refreshMeasurePanel() {
		this.measureActionPanel.removeAll();
		if (this.themeName == null || this.themeName.equals(InventorySuiteClient.CHOOSE_THEME)) {
			JPanel emptyPanel = OrbitComponents.createPanel(new HorizontalLayout());
			Components.setPreferredHeight(emptyPanel, 25);
			this.measureActionPanel.add(emptyPanel, HorizontalLayout.place(0));
		} else {
			I_DataSet dataSet = getDataSetForTheme(this.client, this.themeName);
			if (dataSet == null) {
				this.measureActionPanel.revalidate();
				this.measureActionPanel.repaint();
				return;
			}
			if (hasZComponent(dataSet)) {
				if (this.measuring) {
					this.measureActionPanel.add(this.finishDrawingButton, HorizontalLayout.place(0));
				} else if (ResourceUtils.isBoxDataSet(dataSet)) {
					this.measureActionPanel.add(this.boxPanel, HorizontalLayout.place(0));
				} else if (this.spatialType == 1) {
					this.measureActionPanel.add(this.pointMeasurePanel, HorizontalLayout.place(0));
				} else if (this.spatialType == 5) {
					this.measureActionPanel.add(this.linePanel, HorizontalLayout.place(0));
				} else if (this.spatialType == 6) {
					this.measureActionPanel.add(this.areaPanel, HorizontalLayout.place(0));
				}
				this.measureButtonsDisabled = false;
				this.updateMeasureButtons();
			} else {
				String tekst = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.label.z_comp", "Model has no Z-component");
				JLabel info = OrbitComponents.createLabel(tekst);
				info.setForeground(Color.RED);
				this.measureActionPanel.add(info, HorizontalLayout.place(0));
			}
		}
		this.measureActionPanel.revalidate();
		this.measureActionPanel.repaint();
	}

	private void updateMeasureButtons() {
		this.client.getMeasureManager().setDisableAllMeasureButtons(this.measureButtonsDisabled);
	}

	/**
	 * Refresh all measurements, next-previous-buttons, verify/object-ID-labels,
	 * Update the buttons in the action-panel (accept-reject-review-buttons)
	 * and do a filter on the objects.
	 */
	private void refreshAll() {
		this.refreshMeasurePanel();
		this.showVerifyField(false);
		this.showObjectIdField(false);
		this.loadAllObjects();
		this.refreshObjectList();
		this.updateActionButtons(this.getVerifyObjectByCount(this.currentCount));
		this.updateEnabledState();
		String tekst = "Number of verify objects : " + this.allObjects.size();
		Message.print("VerifyStep", tekst);
		tekst = "Number of filter objects : " + this.filteredObjects.size();
		Message.print("VerifyStep", tekst);
	}

	/**
	 * Refresh all objects in the filtered-list.
	 * Update the buttons in the action-panel (accept-reject-review-buttons)
	 * and do a filter on the objects.
	 */
	private void refreshFiltered() {
		this.showVerifyField(false);
		this.showObjectIdField(false);
		this.refreshObjectList();
		this.updateActionButtons(this.getVerifyObjectByCount(this.currentCount));
		this.updateEnabledState();
		String tekst = "Number of filter objects : " + this.filteredObjects.size();
		Message.print("VerifyStep", tekst);
	}

	/**
	 * Update enabled-state of all top-buttons
	 */
	private void updateEnabledState() {
		if (this.themeName == null) {
			this.themeComboBox.setEnabled(true);
			this.statusLabel.setEnabled(false);
			this.statusComboBox.setEnabled(false);
			this.orderByLabel.setEnabled(false);
			this.orderByComboBox.setEnabled(false);
			this.nextButton.setEnabled(false);
			this.previousButton.setEnabled(false);
			this.countLabel.setEnabled(false);
			this.objectIdLabel.setEnabled(false);
			this.acceptButton.setEnabled(false);
			this.acceptHighlightButton.setEnabled(false);
			this.rejectButton.setEnabled(false);
			this.rejectHighlightButton.setEnabled(false);
			this.reviewButton.setEnabled(false);
			this.reviewHighlightButton.setEnabled(false);
			this.addButton.setEnabled(false);
		} else {
			if (this.measuring) {
				this.themeComboBox.setEnabled(false);
				this.statusLabel.setEnabled(false);
				this.statusComboBox.setEnabled(false);
				this.orderByLabel.setEnabled(false);
				this.orderByComboBox.setEnabled(false);
				this.nextButton.setEnabled(false);
				this.previousButton.setEnabled(false);
				this.countLabel.setEnabled(false);
				this.objectIdLabel.setEnabled(false);
				this.acceptButton.setEnabled(false);
				this.acceptHighlightButton.setEnabled(false);
				this.rejectButton.setEnabled(false);
				this.rejectHighlightButton.setEnabled(false);
				this.reviewButton.setEnabled(false);
				this.reviewHighlightButton.setEnabled(false);
				this.addButton.setEnabled(false);
			} else {
				this.themeComboBox.setEnabled(true);
				this.statusLabel.setEnabled(true);
				this.statusComboBox.setEnabled(true);
				this.orderByLabel.setEnabled(true);
				this.orderByComboBox.setEnabled(true);
				if (this.filteredObjects.size() == 0) {
					this.nextButton.setEnabled(false);
					this.previousButton.setEnabled(false);
					this.countLabel.setEnabled(true);
					this.objectIdLabel.setEnabled(true);
					this.acceptButton.setEnabled(false);
					this.acceptHighlightButton.setEnabled(false);
					this.rejectButton.setEnabled(false);
					this.rejectHighlightButton.setEnabled(false);
					this.reviewButton.setEnabled(false);
					this.reviewHighlightButton.setEnabled(false);
				} else {
					this.countLabel.setEnabled(true);
					this.objectIdLabel.setEnabled(true);
					this.acceptButton.setEnabled(true);
					this.acceptHighlightButton.setEnabled(true);
					this.rejectButton.setEnabled(true);
					this.rejectHighlightButton.setEnabled(true);
					this.reviewButton.setEnabled(true);
					this.reviewHighlightButton.setEnabled(true);
					if (this.currentCount == 1L) {
						this.previousButton.setEnabled(false);
					} else {
						this.previousButton.setEnabled(true);
					}
					if (this.currentCount == this.totalCount) {
						this.nextButton.setEnabled(false);
					} else {
						this.nextButton.setEnabled(true);
					}
				}
				this.addButton.setEnabled(true);
			}
		}
	}

	/**
	 * Set this object to verified
	 * @param ogObjectId The object ID
	 * @param status The verify-status
	 * @return True/false
	 */
	private boolean setVerifyAttributes(long ogObjectId, String status) {
		boolean res = true;
		try {
			String table;
			String dataSetName;
			Date now = new Date();
			String nu = InventorySuiteClient.TIMESTAMP_FORMAAT.format(now);
			String user = Start.getUsername();
			if (this.client.getUseFileFormats()) {
				String tekst = "Set verify attributes with status '" + status + "' (use file-formats)";
				Message.print("VerifyStep", tekst);
				dataSetName = this.client.getDataSetNameByTheme(this.themeName);
				Integer i = Integer.valueOf("" + ogObjectId);
				RowFilter rowFilter = InventorySuiteClient.getRowFilter(new Integer[]{i});
				String[] attributeNames = new String[]{RequiredAttributes.AIM_VERIFY_DATE_TIME, RequiredAttributes.AIM_VERIFY_USER, RequiredAttributes.AIM_VERIFY_STATUS};
				Object[] attributeValues = new Object[]{nu, user, status};
				this.client.getOVFManager().updateAttributeRow(dataSetName, rowFilter, attributeNames, attributeValues);
				return true;
			}
			String tekst = "Set verify attributes with status '" + status + "'";
			Message.print("VerifyStep", tekst);
			dataSetName = this.client.getDataSetNameByTheme(this.themeName);
			table = this.client.getTableNameByDataSetName(dataSetName);
			return this.client.updateVerifyAttributes(table, this.themeName, "" + ogObjectId, nu, user, status);
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while set verify attributes");
			res = false;
		}
		return res;
	}

	/**
	 * Apply the verify-status
	 * @param modelDefinition The Model-definition
	 * @param objectInfo Object-information
	 * @param obj The VerifyObject
	 * @throws ParseException
	 */
	private static void applyStatus(ModelDefinition modelDefinition, SpatialInformationObject objectInfo, VerifyObject obj) throws ParseException {
		Object value = InventorySuiteClient.getAttributeValue(modelDefinition, objectInfo, RequiredAttributes.AIM_VERIFY_STATUS);
		if (value != null && value instanceof String) {
			String status = (String)value;
			if (status.equals("accepted")) {
				obj.setAccepted(true);
			} else if (status.equals("rejected")) {
				obj.setRejected(true);
			} else if (status.equals("review")) {
				obj.setToReview(true);
			}
		}
	}

	/**
	 * @return The 'username og_obj_id'
	 */
	private String getObjectIdLabelText() {
		String res = objectIdLabelName;
		try {
			I_DataSet dataSet;
			Model mdl;
			dataSet = getDataSetForTheme(this.client, this.themeName);
			if (dataSet == null || (mdl = dataSet.getModel(InventorySuiteClient.MODEL_ID)) == null) {
				res = objectIdLabelName;
			} else {
				ModelDefinition mdlDef = mdl.getDefinition();
				res = InventorySuiteClient.getUsernameOG_OBJ_ID(mdlDef);
			}
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while get username 'og_obj_id'");
		}
		return res;
	}

	/**
	 * Show/load all the features from the dataset.
	 * This list must be filtered on a status and order-by.
	 */
	private void loadAllObjects() {
		try {
			this.allObjects.clear();
			if (this.themeName == null) {
				return;
			}
			I_DataSet dataSet = getDataSetForTheme(this.client, this.themeName);
			if (dataSet == null) {
				return;
			}
			Model mdl = dataSet.getModel(InventorySuiteClient.MODEL_ID);
			if (mdl == null) {
				return;
			}
			ModelDefinition mdlDef = mdl.getDefinition();
			for (int i = 0; i < mdl.getObjectCount(); ++i) {
				long ogObjectId;
				SpatialInformationObject objectInfo = mdl.getObject(i);
				Object value = InventorySuiteClient.getAttributeValue(mdlDef, objectInfo, RequiredAttributes.OG_OBJ_ID);
				if (value == null || (ogObjectId = Numbers.getLong(value.toString(), 0L)) == 0L) continue;
				VerifyObject obj = new VerifyObject(ogObjectId);
				obj.setDateTimes(mdlDef, objectInfo);
				VerifyStep.applyStatus(mdlDef, objectInfo, obj);
				this.allObjects.add(obj);
			}
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while get all verify-objects");
		}
	}

	/**
	 * Update all date/time of the verify-object
	 * @param obj The VerifyObject
	 */
	private void updateDateTimes(VerifyObject obj) {
		try {
			I_DataSet dataSet;
			Model mdl;
			SpatialInformationObject objectInfo;
			if (this.themeName == null) {
				return;
			}
			dataSet = getDataSetForTheme(this.client, this.themeName);
			if (dataSet == null || (mdl = dataSet.getModel(InventorySuiteClient.MODEL_ID)) == null) {
				return;
			}
			if ((objectInfo = mdl.findObject(obj.getOgObjectId())) == null) {
				return;
			}
			obj.setDateTimes(mdl.getDefinition(), objectInfo);
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while update date/time verify-object");
		}
	}

	/**
	 * Update the counters for all status
	 * @param obj The VerifyObject
	 */
	private void countStatus(VerifyObject obj) {
		if (obj.isRejected()) {
			++this.rejectedCount;
		}
		if (obj.isAccepted()) {
			++this.acceptedCount;
		}
		if (obj.isToReview()) {
			++this.reviewCount;
		}
	}

	/**
	 * Refresh the object lists (with filtered and ordered by order-by-value).
	 * Refresh the next and previous-buttons, count-label, object-ID-label).
	 */
	private void refreshObjectList() {
		try {
			this.filteredObjects.clear();
			this.acceptedCount = 0L;
			this.rejectedCount = 0L;
			this.reviewCount = 0L;
			int filterStatus = this.getStatusFilter();
			ArrayList<VerifyObject> listToSort = new ArrayList<VerifyObject>();
			for (int i = 0; i < this.allObjects.size(); ++i) {
				boolean ok = false;
				VerifyObject obj = this.allObjects.get(i);
				if (filterStatus == 0) {
					ok = true;
				} else if (filterStatus == 1) {
					if (obj.isAccepted()) {
						ok = true;
					}
				} else if (filterStatus == 2) {
					if (obj.isRejected()) {
						ok = true;
					}
				} else if (filterStatus == 3) {
					if (obj.isToReview()) {
						ok = true;
					}
				} else if (filterStatus == 4 && obj.isEmpty()) {
					ok = true;
				}
				if (!ok) continue;
				listToSort.add(obj);
			}
			int orderBy = this.getOrderBy();
			Collections.sort(listToSort, new VerifyOrderBySorter(orderBy));
			long count = 1L;
			for (int i = 0; i < listToSort.size(); ++i) {
				VerifyObject obj = listToSort.get(i);
				obj.setCount(count);
				this.filteredObjects.add(obj);
				++count;
				this.countStatus(obj);
			}
			this.totalCount = 0L;
			this.currentCount = 0L;
			this.countLabel.setText(defaultLabelText);
			this.objectIdLabel.setText("  " + this.getObjectIdLabelText() + "  ");
			this.totalCount = this.filteredObjects.size();
			if (this.totalCount > 0L) {
				ArrayList<VerifyObject> copyList = new ArrayList<VerifyObject>();
				for (int i = 0; i < this.filteredObjects.size(); ++i) {
					VerifyObject obj = this.filteredObjects.get(i);
					obj = obj.copyVerifyObject();
					copyList.add(obj);
				}
				Collections.sort(copyList, new VerifyDateSorter());
				VerifyObject first = copyList.get(0);
				this.currentCount = first.getCount();
			}
			this.countLabel.setText(this.currentCount + " / " + this.totalCount);
			this.updateCountTooltip();
			if (this.totalCount >= 1L) {
				VerifyObject objectAt = this.getVerifyObjectByCount(this.currentCount);
				long ogObjectId = objectAt.getOgObjectId();
				this.objectIdLabel.setText("  " + this.getObjectIdLabelText() + " : " + ogObjectId + "  ");
			}
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while refresh components");
		}
	}

	/**
	 * Update the tooltip of the count-label (accepted-rejected-to-review-totals)
	 */
	private void updateCountTooltip() {
		String labStr = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.text.accepted", "Accepted");
		String accepted = labStr += " : ";
		accepted += this.acceptedCount;
		labStr = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.text.rejected", "Rejected");
		String rejected = labStr += " : ";
		rejected += this.rejectedCount;
		labStr = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.text.to_review", "To Review");
		String toReview = labStr += " : ";
		toReview += this.reviewCount;
		String tooltip = accepted + " - " + rejected + " - " + toReview;
		this.countLabel.setToolTipText(tooltip);
	}

	/**
	 * Check whether the coordinate-model of the dataset-model has a Z-component
	 * @param dataSet The dataSet
	 * @return True/false
	 */
	private static boolean hasZComponent(I_DataSet dataSet) {
		if (dataSet == null) {
			return false;
		}
		boolean res = true;
		try {
			Model mdl;
			if ((mdl = dataSet.getModel(InventorySuiteClient.MODEL_ID)) == null) {
				return false;
			}
			ModelDefinition mdlDef = mdl.getDefinition();
			CoordinateModel coordModel = mdlDef.getCoordinateModel();
			res = coordModel.hasComponent("z");
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while check the Z-coordinate");
			res = false;
		}
		return res;
	}

	/**
	 * Get the spatial type (point, line, area) of the dataset-model
	 * @param dataSet The Dataset
	 * @return The spatial-type
	 */
	private static int getSpatialObjectType(I_DataSet dataSet) {
		if (dataSet == null) {
			return 0;
		}
		int res = 0;
		try {
			ModelDefinition mdlDef = dataSet.getModelDefinition(InventorySuiteClient.MODEL_ID);
			if (mdlDef == null) {
				return 0;
			}
			res = mdlDef.getSpatialObjectType();
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while get spatial type");
		}
		return res;
	}

	/**
	 * Get the dataSet for the theme
	 * @param client The InventorySuiteClient
	 * @param theme The theme
	 * @return The dataSet
	 */
	private static I_DataSet getDataSetForTheme(InventorySuiteClient client, String theme) {
		if (theme == null) {
			return null;
		}
		String dataSetName = client.getDataSetNameByTheme(theme);
		String tekst = "DataSet is '" + dataSetName + "'";
		Message.print("VerifyStep", tekst);
		if (dataSetName != null) {
			I_DataSetHolder holder = client.getClientManager().findDataSet(dataSetName);
			if (holder != null) {
				I_DataSet dataSet = holder.getDataSet();
				return dataSet;
			}
		}
		return null;
	}

	/**
	 * Get the ObjectWrapper
	 * @param client The InventorySuiteClient
	 * @param theme The theme
	 * @param ogObjectId The object ID
	 * @return The ObjectWrapper
	 */
	private static ObjectWrapper getObjectWrapper(InventorySuiteClient client, String theme, String ogObjectId) {
		try {
			I_DataSet dataSet = VerifyStep.getDataSetForTheme(client, theme);
			if (dataSet == null) {
				return null;
			}
			Model mdl = dataSet.getModel(InventorySuiteClient.MODEL_ID);
			if (mdl == null) {
				return null;
			}
			ModelDefinition mdlDef = mdl.getDefinition();
			String attrSet = InventorySuiteClient.getAttributeSetDefinitionName(mdlDef);
			AttributeFilter af = new AttributeFilter(dataSet.getDataSetName(), mdl.getId(), attrSet, RequiredAttributes.OG_OBJ_ID, new Object[]{ogObjectId});
			ObjectHolder[] holderArray = dataSet.filterObjects(af);
			String tekst = "Number of holders : " + holderArray.length;
			Message.print("VerifyStep", tekst);
			if (holderArray.length != 1) {
				return null;
			}
			ObjectHolder holder = holderArray[0];
			SpatialInformationObject sio = holder.getObject();
			ObjectWrapper objMap = new ObjectWrapper(dataSet, mdlDef, sio);
			return objMap;
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while get object wrapper");
			return null;
		}
	}

	/**
	 * Show the feature on the map (focus all views on it and select it),
	 * or clear the selection when there is no such feature
	 * @param ogObjectId The object ID
	 */
	private void showObjectOnMap(long ogObjectId) {
		try {
			ObjectWrapper objectWrapper;
			if (this.themeName != null && ogObjectId != 0L
					&& (objectWrapper = VerifyStep.getObjectWrapper(this.client, this.themeName, "" + ogObjectId)) != null) {
				String crs = objectWrapper.getDataSet().getDataSetDescription().getCRS();
				SpatialInformationObject spatialInformationObject = objectWrapper.getObject();
				Coord3dDouble centre = spatialInformationObject.getSpatialObjectBounds().getCenter3D();
				CRSCoordinate center = new CRSCoordinate(crs, centre);
				this.client.getDesktop().getViewingManager().focusAllViews(center, null, true, false);
				this.client.getClientManager().getSelectedObjectList().replace(new ObjectWrapper[]{objectWrapper});
			} else {
				this.client.getClientManager().getSelectedObjectList().clear();
			}
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while show verify-object on Map");
		}
	}

	/**
	 * Show measurements from verify-object
	 */
	private void showMeasurements() {
		try {
			if (this.themeName == null) {
				return;
			}
			VerifyObject objectAt = this.getVerifyObjectByCount(this.currentCount);
			if (objectAt == null) {
				return;
			}
			long ogObjectId = objectAt.getOgObjectId();
			String convertedOffId = "" + ogObjectId;
			ObjectWrapper objectWrapper = VerifyStep.getObjectWrapper(this.client, this.themeName, convertedOffId);
			if (objectWrapper != null) {
				String tekst = "Show measurements on the viewers";
				Message.print("VerifyStep", tekst);
				SpatialInformationObject spInfo = objectWrapper.getObject();
				SpatialObject sp = spInfo.getSpatialObject();
				I_DataSet dataSet = objectWrapper.getDataSet();
				String crs = dataSet.getDataSetDescription().getCRS();
				this.client.getMeasureManager().setNewSpatialObject(crs, sp);
			}
			this.client.getMeasureManager().setOneMeasureFunctionActivated(true);
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while show verify-object on the viewers");
		}
	}

	/**
	 * Event for changing the theme-combobox, the status-combobox and the order-by-combobox
	 * @param e A Java event
	 */
	@Override
	public final void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == 2) {
			return;
		}
		if (e.getSource() == this.themeComboBox) {
			StringBuilder tekstx;
			String selectedTheme = this.themeComboModel.getSelectedItem().toString();
			if (selectedTheme.equals(InventorySuiteClient.CHOOSE_THEME)) {
				this.themeName = null;
				this.spatialType = 0;
			} else {
				this.themeName = this.client.getThemeByDescription(selectedTheme);
				tekstx = new StringBuilder("Selected theme is '").append(this.themeName).append("'");
				Message.print("VerifyStep", tekstx.toString());
				String selectedDataSet = this.client.getDataSetNameByTheme(this.themeName);
				this.spatialType = this.client.getSpatialObjectTypeByDataSetName(selectedDataSet);
				tekstx = new StringBuilder("Selected spatial type is '").append(this.spatialType).append("'");
				Message.print("VerifyStep", tekstx.toString());
			}
			this.refreshAll();
			this.syncFromObjectIdLabel();
			this.stopMeasure();
		} else if (e.getSource() == this.statusComboBox) {
			Message.print("VerifyStep", "Change status");
			this.refreshFiltered();
			this.syncFromObjectIdLabel();
			this.stopMeasure();
		} else if (e.getSource() == this.orderByComboBox) {
			Message.print("VerifyStep", "Change order by");
			this.refreshFiltered();
			this.syncFromObjectIdLabel();
			this.stopMeasure();
		}
	}

	/**
	 * Sync the map from the objectIdLabel
	 */
	private void syncFromObjectIdLabel() {
		String label = this.objectIdLabel.getText();
		label = label.replace(this.getObjectIdLabelText() + " : ", "");
		String ogObjectIdStr = label.trim();
		long ogObjectId = Numbers.getLong(ogObjectIdStr, 0L);
		this.showObjectOnMap(ogObjectId);
	}

	/**
	 * Event for the button actions-buttons
	 * @param e A Java event
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (this.acceptButton == e.getSource()) {
			Message.print("VerifyStep", "Accept object");
			VerifyObject objectAt = this.getVerifyObjectByCount(this.currentCount);
			if (objectAt != null) {
				boolean succeeded = this.setVerifyAttributes(objectAt.getOgObjectId(), "accepted");
				if (succeeded) {
					this.updateDateTimes(objectAt);
					if (objectAt.isRejected()) {
						--this.rejectedCount;
					}
					objectAt.setRejected(false);
					if (objectAt.isToReview()) {
						--this.reviewCount;
					}
					objectAt.setToReview(false);
					++this.acceptedCount;
					objectAt.setAccepted(true);
					this.updateCountTooltip();
				}
				this.nextAction.doAction();
			}
		} else if (this.rejectButton == e.getSource()) {
			Message.print("VerifyStep", "Reject object");
			VerifyObject objectAt = this.getVerifyObjectByCount(this.currentCount);
			if (objectAt != null) {
				boolean succeeded = this.setVerifyAttributes(objectAt.getOgObjectId(), "rejected");
				if (succeeded) {
					this.updateDateTimes(objectAt);
					if (objectAt.isAccepted()) {
						--this.acceptedCount;
					}
					objectAt.setAccepted(false);
					if (objectAt.isToReview()) {
						--this.reviewCount;
					}
					objectAt.setToReview(false);
					++this.rejectedCount;
					objectAt.setRejected(true);
					this.updateCountTooltip();
				}
				this.nextAction.doAction();
			}
		} else if (this.reviewButton == e.getSource()) {
			Message.print("VerifyStep", "To review object");
			VerifyObject objectAt = this.getVerifyObjectByCount(this.currentCount);
			if (objectAt != null) {
				boolean succeeded = this.setVerifyAttributes(objectAt.getOgObjectId(), "review");
				if (succeeded) {
					this.updateDateTimes(objectAt);
					if (objectAt.isAccepted()) {
						--this.acceptedCount;
					}
					objectAt.setAccepted(false);
					if (objectAt.isRejected()) {
						--this.rejectedCount;
					}
					objectAt.setRejected(false);
					++this.reviewCount;
					objectAt.setToReview(true);
					this.updateCountTooltip();
				}
				this.nextAction.doAction();
			}
		} else if (this.acceptHighlightButton == e.getSource() || this.rejectHighlightButton == e.getSource() || this.reviewHighlightButton == e.getSource()) {
			this.nextAction.doAction();
		} else if (this.finishDrawingButton == e.getSource()) {
			this.stopMeasure();
		} else {
			try {
				String actionCommand = e.getActionCommand();
				VerifyStep step = this;
				int type = Numbers.getInteger(actionCommand, -1);
				if (type >= 0) {
					step.measuring = true;
					step.measureType = Integer.parseInt(actionCommand);
					type = step.measureType;
					StringBuilder tekstx = new StringBuilder("Start measure (").append(type).append(")");
					Message.print("VerifyStep", tekstx.toString());
					step.client.getMeasureManager().start(type);
					PanoramaExtensionUtils.mappingTabToFront(step.client.getApplication());
					step.refreshMeasurePanel();
					step.updateEnabledState();
					step.showMeasurements();
				}
			}
			catch (Exception ex) {
				Message.printError("VerifyStep", ex, "Error while verification action");
			}
		}
	}

	/**
	 * Stop measurement
	 */
	private void stopMeasure() {
		if (this.measuring) {
			Message.print("VerifyStep", "Stop measure");
			this.measuring = false;
			this.client.getMeasureManager().stop();
			this.client.getMeasureManager().setOneMeasureFunctionActivated(false);
			this.refreshMeasurePanel();
			this.updateEnabledState();
		}
	}

	/**
	 * Event for the previous/next/add-actions
	 * @param action ToolAction
	 */
	public final void actionPerformed(ToolAction action) {
		if (this.previousAction == action) {
			Message.print("VerifyStep", "Previous object");
			long previous = this.currentCount;
			--previous;
			if (previous <= 0L) {
				this.goToCount(this.currentCount);
			} else {
				this.goToCount(previous);
			}
		} else if (this.nextAction == action) {
			Message.print("VerifyStep", "Next object");
			long next = this.currentCount;
			++next;
			if (next > this.totalCount) {
				this.goToCount(this.currentCount);
			} else {
				this.goToCount(next);
			}
		} else if (this.addAction == action) {
			Message.print("VerifyStep", "Add Object");
			this.client.activateWizard(InventorySuiteClient.WIZARD_FAST_REGISTRATION);
			this.client.getFastInventoryWizard().setInventoryTheme(this.themeName);
		}
	}

	/**
	 * Set enabled-status to the controls (except the count-label)
	 * @param enabled True/false
	 */
	private void setControlsEnabled(boolean enabled) {
		this.themeComboBox.setEnabled(enabled);
		this.statusLabel.setEnabled(enabled);
		this.statusComboBox.setEnabled(enabled);
		this.orderByLabel.setEnabled(enabled);
		this.orderByComboBox.setEnabled(enabled);
		this.nextButton.setEnabled(enabled);
		this.previousButton.setEnabled(enabled);
		this.acceptButton.setEnabled(enabled);
		this.acceptHighlightButton.setEnabled(enabled);
		this.rejectButton.setEnabled(enabled);
		this.rejectHighlightButton.setEnabled(enabled);
		this.reviewButton.setEnabled(enabled);
		this.reviewHighlightButton.setEnabled(enabled);
		this.addButton.setEnabled(enabled);
		this.objectIdLabel.setEnabled(enabled);
		this.measureButtonsDisabled = !enabled;
		this.updateMeasureButtons();
	}

	/**
	 * Set enabled-status to the controls (except the objectId-label)
	 * @param enabled True/false
	 */
	private void setControlsEnabledWithLabel(boolean enabled) {
		this.themeComboBox.setEnabled(enabled);
		this.statusLabel.setEnabled(enabled);
		this.statusComboBox.setEnabled(enabled);
		this.orderByLabel.setEnabled(enabled);
		this.orderByComboBox.setEnabled(enabled);
		this.nextButton.setEnabled(enabled);
		this.previousButton.setEnabled(enabled);
		this.acceptButton.setEnabled(enabled);
		this.acceptHighlightButton.setEnabled(enabled);
		this.rejectButton.setEnabled(enabled);
		this.rejectHighlightButton.setEnabled(enabled);
		this.reviewButton.setEnabled(enabled);
		this.reviewHighlightButton.setEnabled(enabled);
		this.addButton.setEnabled(enabled);
		this.countLabel.setEnabled(enabled);
		this.measureButtonsDisabled = !enabled;
		this.updateMeasureButtons();
	}

	/**
	 * Get the VerifyObject by the count-value
	 * @param count The count-value
	 * @return The VerifyObject
	 */
	private VerifyObject getVerifyObjectByCount(long count) {
		for (int i = 0; i < this.filteredObjects.size(); ++i) {
			VerifyObject verifyObject = this.filteredObjects.get(i);
			if (verifyObject.getCount() != count) continue;
			return verifyObject;
		}
		return null;
	}

	/**
	 * Get the VerifyObject by object ID
	 * @param ogObjectId The object ID
	 * @return The VerifyObject
	 */
	private VerifyObject getVerifyObjectByOgObjectId(long ogObjectId) {
		for (int i = 0; i < this.filteredObjects.size(); ++i) {
			VerifyObject verifyObject = this.filteredObjects.get(i);
			if (verifyObject.getOgObjectId() != ogObjectId) continue;
			return verifyObject;
		}
		return null;
	}

	/**
	 * Go to a count-value
	 * @param count The count-value
	 */
	private void goToCount(long count) {
		this.stopMeasure();
		this.currentCount = count;
		this.countLabel.setText(this.currentCount + " / " + this.totalCount);
		VerifyObject objectAt = this.getVerifyObjectByCount(this.currentCount);
		if (objectAt != null) {
			long ogObjectId = objectAt.getOgObjectId();
			this.objectIdLabel.setText("  " + this.getObjectIdLabelText() + " : " + ogObjectId + "  ");
			this.showObjectOnMap(ogObjectId);
		}
		this.updateActionButtons(objectAt);
		this.updateEnabledState();
	}

	/**
	 * Go to a count-value (from a text)
	 * @param text The text
	 */
	private void goToCountFromText(String text) {
		long count = Numbers.getLong(text, 0L);
		if (count != 0L && count > 0L && count <= this.totalCount) {
			this.goToCount(count);
		}
	}

	@Override
	public final void keyPressed(KeyEvent event) {
		String text;
		if (this.objectIdField == event.getSource()) {
			Message.print("VerifyStep", "Key pressed textfield 'og_object_id'");
			if (event.getKeyCode() == 10) {
				text = this.objectIdField.getText();
				StringBuilder tekstx = new StringBuilder(objectIdLabelName).append(" --> text is : ").append(text);
				Message.print("VerifyStep", tekstx.toString());
				if (text.trim().length() <= 0) {
					VerifyObject objectAt = this.getVerifyObjectByCount(this.currentCount);
					this.updateActionButtons(objectAt);
				} else {
					long ogObjectId;
					if ((ogObjectId = Numbers.getLong(text, 0L)) != 0L) {
						VerifyObject objectAt = this.getVerifyObjectByOgObjectId(ogObjectId);
						if (objectAt != null) {
							long count = objectAt.getCount();
							this.goToCount(count);
						} else {
							this.showNotFound();
						}
					} else {
						this.showNotFound();
					}
				}
				this.showObjectIdField(false);
				this.objectIdField.setText("");
				this.setControlsEnabledWithLabel(true);
				this.updateEnabledState();
			}
		}
		if (this.verifyField == event.getSource()) {
			Message.print("VerifyStep", "Key pressed textfield 'verify'");
			if (event.getKeyCode() == 10) {
				text = this.verifyField.getText();
				StringBuilder tekstx = new StringBuilder("Verify --> text is : ").append(text);
				Message.print("VerifyStep", tekstx.toString());
				this.goToCountFromText(text);
				this.showVerifyField(false);
				this.verifyField.setText("");
				this.setControlsEnabled(true);
				this.updateEnabledState();
			}
		}
	}

	@Override
	public final void keyReleased(KeyEvent event) {
	}

	@Override
	public final void keyTyped(KeyEvent event) {
	}

	/**
	 * Mouseclick (not implemented)
	 * @param event A mouse-event
	 */
	@Override
	public final void mouseClicked(MouseEvent event) {
	}

	/**
	 * Mouse entered (not implemented)
	 * @param event A mouse-event
	 */
	@Override
	public final void mouseEntered(MouseEvent event) {
	}

	/**
	 * Mouse exited (not implemented)
	 * @param event A mouse-event
	 */
	@Override
	public final void mouseExited(MouseEvent event) {
	}

	@Override
	public final void mousePressed(MouseEvent event) {
		if (this.countLabel == event.getSource()) {
			if (!this.countLabel.isEnabled()) {
				return;
			}
			if (this.totalCount == 0L) {
				return;
			}
			Message.print("VerifyStep", "Mouse pressed label 'verify'");
			this.showVerifyField(true);
			this.verifyField.requestFocus();
			String labStr = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.textfield.verify.tooltip", "Number of object(s)");
			String tooltip = labStr += " : ";
			tooltip += this.totalCount;
			this.verifyField.setToolTipText(tooltip);
			this.setControlsEnabled(false);
			this.stopMeasure();
		}
		if (this.verifyField == event.getSource()) {
			Message.print("VerifyStep", "Mouse pressed textfield 'verify'");
			String text = this.verifyField.getText();
			StringBuilder tekstx = new StringBuilder("Verify --> text is : ").append(text);
			Message.print("VerifyStep", tekstx.toString());
			this.goToCountFromText(text);
			this.showVerifyField(false);
			this.verifyField.setText("");
			this.setControlsEnabled(true);
			this.updateEnabledState();
		}
		if (this.objectIdLabel == event.getSource()) {
			if (!this.objectIdLabel.isEnabled()) {
				return;
			}
			if (this.totalCount == 0L) {
				return;
			}
			Message.print("VerifyStep", "Mouse pressed label 'og_object_id'");
			this.showObjectIdField(true);
			this.objectIdField.requestFocus();
			String tooltip = Settings.getLanguage("inventarisatie_suite.verify.inventory.step.textfield.og_object_id.tooltip", "Fill in 'og_object_id'");
			this.objectIdField.setToolTipText(tooltip);
			this.setControlsEnabledWithLabel(false);
			this.stopMeasure();
		}
		if (this.objectIdField == event.getSource()) {
			Message.print("VerifyStep", "Mouse pressed textfield 'og_object_id'");
			String text = this.objectIdField.getText();
			VerifyStep step = this;
			StringBuilder tekstx = new StringBuilder(objectIdLabelName).append(" --> text is : ").append(text);
			Message.print("VerifyStep", tekstx.toString());
			if (text.trim().length() <= 0) {
				VerifyObject objectAt = step.getVerifyObjectByCount(step.currentCount);
				step.updateActionButtons(objectAt);
			} else {
				long ogObjectId;
				if ((ogObjectId = Numbers.getLong(text, 0L)) != 0L) {
					VerifyObject objectAt = step.getVerifyObjectByOgObjectId(ogObjectId);
					if (objectAt != null) {
						long count = objectAt.getCount();
						step.goToCount(count);
					} else {
						step.showNotFound();
					}
				} else {
					step.showNotFound();
				}
			}
			step.showObjectIdField(false);
			step.objectIdField.setText("");
			step.setControlsEnabledWithLabel(true);
			step.updateEnabledState();
		}
	}

	/**
	 * Mouse released (not implemented)
	 * @param event A mouse-event
	 */
	@Override
	public final void mouseReleased(MouseEvent event) {
	}

	/**
	 * After measure positions (point)
	 * @param measureManager The measure-manager
	 */
	public final void measuredPositions(MeasureManager measureManager) {
		VerifyObject objectAt;
		try {
			String crs;
			String ogObjectIdStr;
			String dataSetName;
			MeasureObject measureObject;
			if (!this.measuring) {
				return;
			}
			if (this.themeName == null) {
				return;
			}
			if (this.currentCount == 0L) {
				return;
			}
			objectAt = this.getVerifyObjectByCount(this.currentCount);
			if (objectAt == null) {
				return;
			}
			dataSetName = this.client.getDataSetNameByTheme(this.themeName);
			if (dataSetName == null) {
				return;
			}
			if ((measureObject = measureManager.getMeasurePosition()) == null) {
				return;
			}
			if (this.spatialType != 1) {
				return;
			}
			this.client.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(measureObject.getAttributes());
			Message.print("VerifyStep", "Measure positions from pano-viewer (POINT)");
			Coordinate coordinate = measureObject.getCoordinate(true);
			crs = measureObject.getCRS();
			Coordinate[] coordinates = new Coordinate[]{coordinate};
			ogObjectIdStr = "" + objectAt.getOgObjectId();
			String tekst = "-UPDATED point item : " + this.client.updateItemPoint(crs, coordinates, this.themeName, dataSetName, ogObjectIdStr);
			Message.print("VerifyStep", tekst);
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while measure positions");
		}
	}

	/**
	 * After measure object (line, area, 3D)
	 * @param measureManager The measure-manager
	 */
	public final void measuredObject(MeasureManager measureManager) {
		VerifyObject objectAt;
		try {
			MeasureObject boxMeasureObject;
			String crs;
			String dataSetName;
			if (!this.measuring) {
				return;
			}
			if (this.themeName == null) {
				return;
			}
			if (this.currentCount == 0L) {
				return;
			}
			objectAt = this.getVerifyObjectByCount(this.currentCount);
			if (objectAt == null) {
				return;
			}
			dataSetName = this.client.getDataSetNameByTheme(this.themeName);
			if (dataSetName == null) {
				return;
			}
			MeasureObject measureObject = measureManager.getMeasureObject();
			if (measureObject == null) {
				return;
			}
			crs = measureObject.getCRS();
			SpatialObject measureSpatialObject = measureObject.getSpatialObject();
			I_DataSet dataSet = VerifyStep.getDataSetForTheme(this.client, this.themeName);
			if (dataSet == null) {
				return;
			}
			if (ResourceUtils.isBoxDataSet(dataSet)) {
				int spatialObjectType = VerifyStep.getSpatialObjectType(dataSet);
				boxMeasureObject = measureManager.getSpatialObject2(spatialObjectType, crs);
				if (boxMeasureObject == null) {
					return;
				}
				SpatialObject boxSpatialObject = boxMeasureObject.getSpatialObject();
				this.client.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(measureObject.getAttributes());
				if (boxSpatialObject.getType() == 1) {
					SpatialPoint point = (SpatialPoint)boxSpatialObject;
					Coordinate[] coordinates = point.listCoordinates();
					String ogObjectIdStr = "" + objectAt.getOgObjectId();
					String tekst = "-UPDATED point item : " + this.client.updateItemPoint(crs, coordinates, this.themeName, dataSetName, ogObjectIdStr);
					Message.print("VerifyStep", tekst);
				} else if (boxSpatialObject.getType() == 5) {
					Message.print("VerifyStep", "Measure object from pano-viewer (LINE)");
					SpatialLine line = (SpatialLine)boxSpatialObject;
					SPath lineSPath = line.getPath();
					String ogObjectIdStr = "" + objectAt.getOgObjectId();
					String tekst = "-UPDATED line item : " + this.client.updateItemLine(crs, lineSPath, this.themeName, dataSetName, ogObjectIdStr);
					Message.print("VerifyStep", tekst);
				} else if (boxSpatialObject.getType() == 6) {
					Message.print("VerifyStep", "Measure object from pano-viewer (AREA)");
					SpatialArea area = (SpatialArea)boxSpatialObject;
					SPath areaSPath = area.getPath();
					String ogObjectIdStr = "" + objectAt.getOgObjectId();
					String tekst = "-UPDATED area item : " + this.client.updateItemArea(crs, areaSPath, this.themeName, dataSetName, ogObjectIdStr);
					Message.print("VerifyStep", tekst);
				}
			} else if (measureSpatialObject.getType() == 5) {
				Message.print("VerifyStep", "Measure object from pano-viewer (LINE)");
				SpatialLine line = (SpatialLine)measureSpatialObject;
				SPath path = line.getPath();
				String ogObjectIdStr = "" + objectAt.getOgObjectId();
				String tekst = "-UPDATED line item : " + this.client.updateItemLine(crs, path, this.themeName, dataSetName, ogObjectIdStr);
				Message.print("VerifyStep", tekst);
			} else if (measureSpatialObject.getType() == 6) {
				Message.print("VerifyStep", "Measure object from pano-viewer (AREA)");
				SpatialArea area = (SpatialArea)measureSpatialObject;
				SPath path = area.getPath();
				String ogObjectIdStr = "" + objectAt.getOgObjectId();
				String tekst = "-UPDATED area item : " + this.client.updateItemArea(crs, path, this.themeName, dataSetName, ogObjectIdStr);
				Message.print("VerifyStep", tekst);
			}
		}
		catch (Exception ex) {
			Message.printError("VerifyStep", ex, "Error while measure objects");
		}
	}

	/**
	 * Measure point (not implemented)
	 * @param mm The measure-manager
	 * @param measure The viewer-measurement
	 */
	public final void measuredPoint(MeasureManager mm, ViewerMeasurement measure) {
	}

	/**
	 * Start measure (not implemented)
	 * @param measureManager The measure-manager
	 */
	public final void startedMeasure(MeasureManager measureManager) {
	}

	/**
	 * Stop measure (not implemented)
	 * @param measureManager The measure-manager
	 */
	public final void stoppedMeasure(MeasureManager measureManager) {
	}

	/**
	 * Deactivating measure-function (not implemented)
	 * @param measureManager The measure-manager
	 */
	public final void deactivatingMeasureFunction(MeasureManager measureManager) {
	}

	/**
	 * Replace-measure (not implemented)
	 * @param measureManager The measure-manager
	 */
	public final void replaceMeasure(MeasureManager measureManager) {
	}

	/**
	 * Whether selection-files can be sent to a Point-Cloud Selection Sidebar
	 * @param measureManager The measure-manager
	 * @return Always true
	 */
	public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager) {
		return true;
	}
}
