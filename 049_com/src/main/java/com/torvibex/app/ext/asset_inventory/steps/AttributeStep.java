package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetInventoryChecks;
import com.torvibex.app.ext.asset_inventory.table_model.AttributeTableModel;
import com.torvibex.app.ext.asset_inventory.valuelist.ValueList;
import com.torvibex.app.ext.asset_inventory.valuelist.ValueListListener;
import com.torvibex.app.ext.asset_inventory.wizards.CreateAssetResourceWizard;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbitx.uif.datasetproperties.create.PresetConfiguration;
import com.torvibex.orbitx.uif.datasetproperties.create.SymbolPreparation;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.combobox.SearchableComboBox;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The wizard step to edit the attributes in the Asset Inventory procedure.
 *  
 */



public final class AttributeStep extends AbstractWizardStep implements ValueListListener, I_WizardStep, ActionListener, KeyListener, MouseListener {

   
	private CreateAssetResourceWizard wizard;
	
	/** The reference to the list of aattribute definitions */
	private ArrayList<AttributeDefinition> attributes;
	
	/** The add button  */
    private JButton addButton;
    
    /** The remove button  */
    private JButton removeButton;

    /** The update button  */
    private JButton updateButton;
    
    /** The move up button */
    private JButton moveUpButton;
    
    /** The move down button */
    private JButton moveDownButton;

    /** The field containing the name of the attribute */
    private JTextField nameField;
    
    /** The field containing the display-name of the attribute */
    private JTextField displayField;
    
    /** The data type of the attribute */
    private JComboBox typeComboBox;
    
    /** The optional formula for this attribute */
    private SearchableComboBox formulaComboBox;
    
    /** The radio button indicating that there's no rule on the attribute */
    private JRadioButton noRuleButton;
    
    /** The radio button indicating that the attribute has a ValueList */
    private JRadioButton valueListButton;

    /** The radio button indicating that there's a formula applied to the attribute */
    private JRadioButton formulaButton;

    /** The panel that contains the rule component(s) */
    private JPanel buttonPanel;
    
    /** The valuelist */
    private ValueList valueList;
    
    /** The button to create a valuelist for an attribute */
    private JButton createListButton;
    
    /** The dialog used to present the valuelist */
    private JDialog valueListDialog;

    /** The allowed values for the attribute */
    AttributeValueList allowedValues;
    	
	/** The table to show the attributes */
    private JTable table;

    /** The tableModel of the table */
    private AttributeTableModel tableModel;
    
    
	
	/**
	 * Creates the wizard step to edit the attributes.
	 * 
	 * @param title  The title of the step
	 * @param desc   The description of this step
	 */

    public AttributeStep(CreateAssetResourceWizard wzard, String title, String desc) {
    	
    	// Call the super constructor to create the base component
        super(wzard, title, desc);
        wizard = wzard;
        
        String txt;
        JComponent comp;
        JPanel panel;
        
        // Create the main component.
        
        panel = WizardStyle.stepPanel();

        // Create the panel containing the attribute properties.
        
        JLabel componentsLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.new.step.attribute.rule.label", "Rule") + " : ");
        noRuleButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.new.step.attribute.no_rule.radiobutton", "No Rule"));
        // No Rule is the initial rule, which matches the components set up by updateRuleComponents
        // at the end of the constructor.
        noRuleButton.setSelected(true);
        noRuleButton.addActionListener(this);
        valueListButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.new.step.attribute.valuelist.radiobutton", "Valuelist"));
        valueListButton.addActionListener(this);
        formulaButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.new.step.attribute.formula.radiobutton", "Formula"));
        formulaButton.addActionListener(this);

        // The group keeps exactly one rule selected; saveAttribute and updateRuleComponents rely
        // on that.
        ButtonGroup group = new ButtonGroup();
        group.add(noRuleButton);
        group.add(formulaButton);
        group.add(valueListButton);

        JPanel rulesPanel = OrbitComponents.createPanel(new TableLayout(3, 1));
        rulesPanel.add(noRuleButton);
        rulesPanel.add(valueListButton);
        rulesPanel.add(formulaButton);

		formulaComboBox = new SearchableComboBox(null, false, 150);

		formulaComboBox.createWindow(MessageDialog.getDefaultFrame());
        txt = Settings.getLanguage("uif.createwizard.makeattributelist.editor.combobox.formula.tooltip", "Select the formula for the attribute");
        formulaComboBox.setToolTipText(txt);
		txt = Settings.getLanguage("uif.createwizard.makeattributelist.editor.combobox.formula.text", " - Search formulas - ");
		formulaComboBox.setSearchText(txt);
		List holders = AttributeFunctionManager.getSortedList(true, true, true);
        // Fill the combo box with the attribute function information.
        
        formulaComboBox.setHolders(holders);

     	// Create the button to define ValueList for the selected ValueList typed attribute.
     	
		createListButton = OrbitComponents.createButton(Settings.getLanguage("uif.createwizard.makeattributelist.editor.button.create.list", "Create list"));
     	Components.setPreferredHeight(createListButton, 24);
     	txt = Settings.getLanguage("uif.createwizard.makeattributelist.editor.button.create.valuelist.tooltip", "Create a valuelist for an attribute");
     	createListButton.setToolTipText(txt);
     	createListButton.addActionListener(this);
     	
     	valueList = new ValueList(this);
     	
        // Create a field for entering the name of the attribute.
       
        nameField = OrbitComponents.createTextField(19);
        nameField.addKeyListener(this);
        txt = Settings.getLanguage("asset_inventory.procedure.new.step.attribute.name.tooltip", "Fill in the name of an attribute");
        nameField.setToolTipText(txt);
        JLabel nameLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.new.step.attribute.name.label", "Name") + " : ");

        // Create a field for entering the display-name of the attribute.
        
        displayField = OrbitComponents.createTextField(19);
        txt = Settings.getLanguage("asset_inventory.procedure.new.step.attribute.display.tooltip", "Fill in the display name of the attribute");
        displayField.setToolTipText(txt);
        JLabel displayLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.new.step.attribute.display.label", "Display") + " : ");

        // Create the combobox with the attribute data types.
        
        typeComboBox = OrbitComponents.createComboBox(AssetControls.ATTRIBUTE_TYPES);
        txt = Settings.getLanguage("asset_inventory.procedure.new.step.attribute.types.tooltip", "Select the attribute type");
        typeComboBox.setToolTipText(txt);
        typeComboBox.setEditable(false);

        buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
          
        // Create and add the properties panel.
        
        JPanel propertiesPanel = OrbitComponents.createPanel(new TableLayout(2));
        propertiesPanel.add(nameLabel);
        propertiesPanel.add(nameField);
        propertiesPanel.add(displayLabel);
        propertiesPanel.add(displayField);
        propertiesPanel.add(componentsLabel);
        propertiesPanel.add(rulesPanel);
        
        WizardStyle.component(panel, propertiesPanel, 0);

        // Create and add the buttons panel.
        
        JPanel buttonsPanel = OrbitComponents.createPanel(new HorizontalLayout());

        int lbl = 0;

        // ================================================================
        // The property buttons.
    
        addButton = OrbitComponents.createButton(Resources.getImageIcon("rows_add.gif"));
        addButton.setPreferredSize(new Dimension(30, 22));
        txt = Settings.getLanguage("datasetproperties.legend.classification.add.tooltip", "Add a record to the list");
        addButton.setToolTipText(txt);
        addButton.addActionListener(this);
    
        removeButton = OrbitComponents.createButton(Resources.getImageIcon("rows_remove.gif"));
        removeButton.setPreferredSize(new Dimension(30, 22));
        txt = Settings.getLanguage("datasetproperties.legend.classification.remove.tooltip", "Remove a record from the list");
        removeButton.setToolTipText(txt);
        removeButton.addActionListener(this);
    
        updateButton = OrbitComponents.createButton(Resources.getImageIcon("models_close_one.gif"));
        updateButton.setPreferredSize(new Dimension(30, 22));
        txt = Settings.getLanguage("datasetproperties.legend.classification.set.tooltip", "Update a record from the list");
        updateButton.setToolTipText(txt);
        updateButton.addActionListener(this);
    
        moveUpButton = OrbitComponents.createButton(Resources.getImageIcon("rows_move_up.gif"));
        moveUpButton.setPreferredSize(new Dimension(30, 22));
        txt = Settings.getLanguage("datasetproperties.legend.classification.up.tooltip", "Move a record up in the list");
        moveUpButton.setToolTipText(txt);
        moveUpButton.addActionListener(this);
    
        moveDownButton = OrbitComponents.createButton(Resources.getImageIcon("rows_move_down.gif"));
        moveDownButton.setPreferredSize(new Dimension(30, 22));
        txt = Settings.getLanguage("datasetproperties.legend.classification.down.tooltip", "Move a record down in the list");
        moveDownButton.setToolTipText(txt);
        moveDownButton.addActionListener(this);

        comp = addButton;
        buttonsPanel.add(comp, HorizontalLayout.place(lbl));
        lbl += 2;

        comp = removeButton;
        buttonsPanel.add(comp, HorizontalLayout.place(lbl));

        comp = updateButton;
        buttonsPanel.add(comp, HorizontalLayout.place(lbl));

        comp = moveUpButton;
        buttonsPanel.add(comp, HorizontalLayout.place(lbl));

        comp = moveDownButton;
        buttonsPanel.add(comp, HorizontalLayout.place(lbl));
        
        comp = buttonPanel;
        buttonsPanel.add(comp, HorizontalLayout.place(lbl));

        WizardStyle.component(panel, buttonsPanel, 5);

        // Create the table presenting the attributes.
        
        // Create the JTable
		table = OrbitComponents.createTable();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		// Fixed column order keeps the view column order equal to the model column order.
		table.getTableHeader().setReorderingAllowed(false);
		table.setDefaultRenderer(Object.class, new AttributeCellRenderer());

		// Create and set the model
		tableModel = new AttributeTableModel(this);
		// Single selection keeps getSelectedRow the only selected row, which getSelectedAttribute
		// relies on.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setModel(tableModel);
		table.addMouseListener(this);
		table.addKeyListener(this);

		// Create the scroll pane and adds the table
		JScrollPane tablePane = OrbitComponents.createScrollPane(table);

        panel.add(tablePane, VerticalLayout.place(5, true, true));

        // Create the base component of the step.
    
        JPanel mainPanel = generateBasicComponent();
        WizardStyle.component(mainPanel, panel, VerticalLayout.place(5, true, true));

        setComponent(mainPanel);
        
        attributes = new ArrayList<AttributeDefinition>();

        // Lays out the rule area for the initial No Rule choice.
        updateRuleComponents();
         
    }

    /**
	 * Gets the list of attributes when the processed has finished successfully.
	 * 
	 * @return  The list of attributes in the procedure
	 */

	public final ArrayList<AttributeDefinition> getAttributes() {
    	// Returns the step's own list, not a copy, so changes by the caller show up in this step.
    	return attributes;
    }
    
    /**
   	 * Gets the rule that is applied to the attribute.
     * The rule can be a formula or a ValueList or an empty string.
   	 * 
   	 * @param attribute  The attribute where the rule will be get from
     * @return The rule that is applied to the attribute 
   	 */

     public static String getRule(AttributeDefinition attribute) {
     	
 		AttributeValueList valueList = attribute.getAllowedValues();
 		String formula = attribute.getExpression();

 		String ret = "";
 		// A value list takes precedence over an expression. For example, a value list of 3 entries
 		// gives "valuelist (3)". With neither set, the result is an empty string.
 		if( valueList != null ) {
 			ret = "valuelist (" + valueList.size() + ")";
 		} else if( formula != null ) {
 			ret = "formula (" + formula + ")";
 		} 
 		return ret;
     }

	/**
	 * Gets the selected attribute.
	 * 
	 * @return The selected attribute or null
	 */

	private AttributeDefinition getSelectedAttribute() {
		
		int sel = table.getSelectedRow();
		if (sel < 0) {
			return null;
		}

		// The table row index is used directly as the list index, so the table rows must stay in
		// the same order as the attributes list. Sorting or filtering the table would select the
		// wrong attribute.
		AttributeDefinition att = attributes.get(sel);
		
		return att;
	}

	/**
	 * Check or set the attributes before activating the step.
	 */

	public final void activatedStep() {
		
	}

    /**
	 * Refresh the attribute table with the current list of attributes.
	 */

	private void refreshTable() {
		
		// After a refresh nothing is selected. Callers that need a selection set it again
		// afterwards, as moveAttribute and the remove branch do.
		table.clearSelection();
		tableModel.fireTableDataChanged();
		table.repaint();
	}
    
    /**
	 * Refresh the attribute list with the basic attributes, coming from the preset.
	 * 
	 * @param standAttr  If true the standard attributes are used
	 * @param measAttr   If true the measurement attributes are used
	 * @param detector   The feature detector to compute the feature attribute definitions
	 * @param level      The processing level used by the detector 
	 */

	public final void refreshAttributes(boolean standAttr, boolean measAttr, FeatureDetector detector, int level) {
    	
    	// Discards the current list, including user edits. The order is standard, measure,
    	// detector feature, then detector measure attributes, and the table shows them in that
    	// order.
    	attributes.clear();
    	
    	// First add the standard attributes (the required attributes are first).
    	
    	if( standAttr ) {
    		AttributeDefinition[] attribs = SymbolPreparation.getAttributeDefinitions();
    		for(int i = 0; i < attribs.length; i++) {
    			attributes.add( attribs[i] );
    		}
    	}
    	
    	// Then add the standard measure attributes.
    	
    	if( measAttr ) {
        	AttributeDefinition[] measures = PresetConfiguration.getMeasureFunctionAttributes(15);
        	for(int i = 0; i < measures.length; i++) {
           		attributes.add( measures[i] );
        	} 
    	}
     	    			
    	// Then add the detector attributes.
    	
    	if( detector != null ) {
        	AttributeDefinition[] features = PresetConfiguration.getFeatureDetectionAttributes(detector, level);
    		for(int i = 0; i < features.length; i++) {
    			attributes.add( features[i] );
    		}
    	
        	AttributeDefinition[] measures = PresetConfiguration.getMeasureFunctionAttributes(detector, level);
        	for(int i = 0; i < measures.length; i++) {
           		attributes.add( measures[i] );
        	}
  	
    	}
   		    		
    	refreshTable();
    	updateButtonStates();
    }
    
    /**
   	 * Refresh the attribute list with the list of attributes coming from an template.
     * The attributes are copied before they are added.
   	 * 
   	 * @param attributes The list of attributes that must be copies first before addding them to the list
   	 */

   	public final void refreshAttributes(ArrayList<AttributeDefinition> attributes) {
   		
    	// The parameter shadows the field; this.attributes is the step's list. Each template
    	// attribute goes through copy() before it is added.
    	this.attributes.clear();
    	for(int i = 0; i < attributes.size(); i++) {
    		AttributeDefinition att = attributes.get(i);
    		this.attributes.add( att.copy() );
    	}
    	
   		refreshTable();
    	updateButtonStates();
   	}
   	
    /**
	 * Updates the components depending on the selected rule.
	 */

	private void updateRuleComponents() {

    	// Rebuilds the rule area from scratch each time. Formula mode hides the type combo box
    	// because the type then comes from the function.
    	buttonPanel.removeAll();

		if (noRuleButton.isSelected()) {
			
			buttonPanel.add(typeComboBox, HorizontalLayout.place(0));
			
		} else if( valueListButton.isSelected() ) {

			buttonPanel.add(typeComboBox, HorizontalLayout.place(0));
			buttonPanel.add(createListButton, HorizontalLayout.place(2));
			
		} else if( formulaButton.isSelected() ) {

			buttonPanel.add(formulaComboBox.getComponent(), HorizontalLayout.place(2));
			
		}

		// Needed after changing children, or the panel keeps its old layout.
		buttonPanel.revalidate();
		buttonPanel.repaint();
	}

    /**
	 * Show the information of the selected attribute.
	 */

	private void showSelectedAttribute() {
		
		// Get the attribute from the table and show it in the fields.
		
		AttributeDefinition att = getSelectedAttribute();

		if (att != null) {
	    	
			nameField.setText( att.getName() );
			displayField.setText( att.getUserName() );
			String type =  AssetControls.getDataTypeAttribute( att.getType() );
			Message.print("AttributeStep", "Type = " + type);
			String expr = att.getExpression();
			Message.print("AttributeStep", "Expression = " + expr);
			AttributeValueList vlist = att.getAllowedValues();
			Message.print("AttributeStep", "Valuelist = " + vlist);
			// Resets any value list left over from the previously shown attribute before loading
			// this one.
			allowedValues = null;
			
			// When an attribute has both an expression and a value list, the formula rule is
			// shown.
			if( expr != null ) {
				
				formulaButton.setSelected( true );
	        	formulaComboBox.setSelectedItem(expr);
	        	
			} else if( vlist != null ) {
				
				valueListButton.setSelected( true );

				// Select the corrrect type in the combobox.
				
				for (int i = 0; i < typeComboBox.getItemCount(); i++) {
					String item = (String) typeComboBox.getItemAt(i);
					if (item.equals(type)) {
						typeComboBox.setSelectedIndex(i);						
					}
				}
				// The dialog works on vlist.copy(), not on the list held by the stored attribute.
				// Changes reach the attribute only through add or update.
				allowedValues = vlist.copy();

			} else {

				noRuleButton.setSelected( true );
				
				// Select the corrrect type in the combobox.
				
				for (int i = 0; i < typeComboBox.getItemCount(); i++) {
					
					String item = (String) typeComboBox.getItemAt(i);
					
					if (item.equals(type))
						typeComboBox.setSelectedIndex(i);
				}
			}

			// Shows the components that belong to the rule just selected.
			updateRuleComponents();		
			
		} else {

			nameField.setText("");
			displayField.setText("");
			
		}
		
	}

    /**
	 * Updates the states of the buttons depending on the input..
	 */

	private void updateButtonStates() {
		
		// First check if the name field is valued.
		
		String name = nameField.getText();
		// A name made only of spaces counts as empty here, so the add button stays disabled.
		if (name == null || name.trim().length() == 0) {
			
			// If there is no name, don't allow the add button.
			
			addButton.setEnabled(false);
			
		} else {
			
			// There is a valid name for the attribute so enable the add button.
					
			addButton.setEnabled(true);

		}

		// Check the selection in the table and check the associated buttons.
		
		int selRow = table.getSelectedRow();
		// All four row buttons follow the selection only. moveAttribute handles the first and last
		// rows itself.
		if (selRow < 0) {
			
			// If the index is smaller than zero, nothing was selected.
			
			removeButton.setEnabled(false);
			updateButton.setEnabled(false);
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
			
		} else {

			removeButton.setEnabled(true);
			updateButton.setEnabled(true);
			moveUpButton.setEnabled(true);
			moveDownButton.setEnabled(true);					
				
		}
	}

	/**
	 * Gets the data type of the attribute as a String.
	 * 
	 * @return  The String containing the type information
	 */

	private String getSelectedType() {
		
		// Returns null when no type is selected.
		Object obj = typeComboBox.getSelectedItem();
		if (obj == null) {
			return null;
		}

		String type = (String)obj;				

		return type;
	}


  
    /**
     * Updates the attribute when ok is pressed.
     * 
     * @param att The attribute to update
     */

    @Override
    public final void updateAttribute(AttributeDefinition att){
        // Called by the value list when the user confirms. It keeps the list for the next save and
        // hides the dialog.
        allowedValues=att.getAllowedValues();
        valueListDialog.setVisible(false);
    }

	/**
	 * Saves the attribute(s).
	 * 
	 * @param obj  The button that generated the event
	 */
	
	private void saveAttribute(Object obj) {
		
		// Check if there is a valid name.
		
		String aname = nameField.getText();
		// Each check below shows one warning and returns, so only the first failing rule is
		// reported and the list is not changed.
		if (aname == null || aname.length() == 0) {
			return;
		}

		// Check if the attribute name contains a space (show a warning if that's the case).
		
		if (AssetInventoryChecks.hasSpaceInName(aname)) {
			String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.space", "Don't use a space in attribute name!");
  	    	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
			return;
		}

		// Check if the attibute name already exists as an attribute (the unique name must be given).
		
		if (obj == addButton) {
			// A new attribute's name must differ from all existing names.
			if (!AssetInventoryChecks.isUniqueAttribute(attributes, aname)) {
				String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.exists", "The attribute exists!");
      	    	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
				return;
			}
		} else {
			AttributeDefinition selatt = getSelectedAttribute();
			// An update passes the selected attribute, so that attribute may keep its own name.
			if (!AssetInventoryChecks.isUniqueAttribute(attributes, selatt, aname)) {
				String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.exists", "The attribute exists!");
      	    	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
				return;
			}
		}
		
		// Check if the name contains any wrong characters (show a warning if that's the case). 
		
		String chars = AssetInventoryChecks.wrongCharacters2(aname);
		if (chars != null) {
			String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.wrong.characters", "Attribute contains wrong characters!");
  	    	msg = msg + " ( " + chars + " ) ";
	    	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
			return;
		}
		
		// Check the attribute against the required attributes.
		
		if (!AssetControls.isRequiredAttribute(aname, null)) {
			String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.required", "This attribute is a required attribute!");
      	    MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
			return;
		}
		
		// Check if the attribute is a not used attribute (for a certain node type). 
		
		if (!AssetInventoryChecks.isNotUsedName(wizard.getClient(), aname)) {
			String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.not.used", "This attribute is a not used attribute!");
          	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
			return;
		}

		// Check if the attribute is a spatial attribute.
		
		if (AssetInventoryChecks.isSpatialAttribute(aname)) {
			String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.attribute.spatial", "This attribute is a spatial attribute!");
          	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
			return;
		}

		// If the formula radio button is selected, check if there is a formula selected.
		
		if( formulaButton.isSelected() ) {
			// Formula mode needs a chosen function, because the attribute's type is taken from
			// that function.
			if( formulaComboBox.getSelectedItem() == null ) {
	           	String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.formula", "No formula selected!");
              	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
				return;				
			}
		}
		
		// Create the new attribute. If the display field is empty then use the attribute name.
		
		AttributeDefinition att = null;
		
		String dname = displayField.getText();
		// An empty display name falls back to the attribute name.
		if (dname == null || dname.length() == 0) {
			dname = aname;
		}

		if( noRuleButton.isSelected() ) {
			
			Message.print("AttributeStep", "No rule is selected!");
			
			String stype = getSelectedType();
			int type = AssetControls.getTypeAttribute(stype);
			
			att = new AttributeDefinition(aname, null, type, null);
	        att.setUserName( dname );
			
		} else if( valueListButton.isSelected() ) {

			Message.print("AttributeStep", "ValueList is selected!");
			
			String stype = getSelectedType();
			int type = AssetControls.getTypeAttribute(stype);
			
			att = new AttributeDefinition(aname, null, type, null);
	        att.setUserName( dname );
	        // allowedValues holds the list returned by the value list dialog, or the list loaded
	        // from the selected attribute. It is null if the dialog was closed without confirming.
	        att.setAllowedValues(allowedValues);
			
		} else if( formulaButton.isSelected() ) {
		
			Message.print("AttributeStep", "Formula is selected!");
			
			String formula = formulaComboBox.getSelectedItem();
			// In formula mode the type combo box is not used; the type comes from the selected
			// function.
			int type = AttributeFunctionManager.getAttributeTypeOfFunction(formula, true, true, true, 0);
			
			att = new AttributeDefinition(aname, null, type, null);
	        att.setUserName( dname );
	        att.setExpression( formula );
			
		} 

		// Stays null only if no rule button is selected. The button group starts with No Rule
		// selected, so one is always selected after construction.
		if( att == null )
			return;
			
		if (obj == addButton) {

			// Add the new attribute to the model.
			
			attributes.add(att);

			refreshTable();
			
		} else {
			
			// Get the attribute to update.
			
			AttributeDefinition selatt = this.getSelectedAttribute();
			
			// Replaces the entry in place, so the attribute keeps its position in the list.
			int index = attributes.indexOf(selatt);
			if (index >= 0) {

				// Update the attribute.
				
				Message.print("AttributeStep", "Update attribute on location : " + index);
				
				this.attributes.set( index, att );

				refreshTable();
			}
		}

		// Reset the selection buttons.

		nameField.setText("");
		displayField.setText("");

		// Drops the value list so that it is not attached to the next attribute.
		allowedValues = null;
		formulaComboBox.setSelectedItem(null);

		// Update the button states.
		
		updateButtonStates();

		nameField.requestFocus();
		
	}

	/**
	 * Moves the selected attribute in the table up or down and actualize the table afterwards.
	 * 
	 * @param att    The attribute to move up
	 * @param moveUp If true, the attribute is moved up else down
	 */

	private void moveAttribute(AttributeDefinition att, boolean moveUp) {
		
		int index = attributes.indexOf(att);
		if (index == -1) {
			return;
		}

		// Moving the first row up or the last row down does nothing. The buttons stay enabled on
		// those rows, so this guard is what stops an out-of-range swap.
		if (index == 0 && moveUp) {
			return;
		} else if (index == attributes.size() - 1 && !moveUp) {
			return;
		}

		int swapindex = 0;
		if (moveUp) {
			swapindex = index - 1;
		} else {
			swapindex = index + 1;
		}

		Message.print("AttributeStep", "Move attribute to location : " + index + " --> " + swapindex);
		
		Collections.swap(attributes, index, swapindex);

		refreshTable();

		// Select the moved attribute.
		
		table.setRowSelectionInterval(swapindex, swapindex);

		// Update the button states.
		
		updateButtonStates();

	}

    /**
     * Invoked when an action occurs.
     */
	
    @Override
    public final void actionPerformed(ActionEvent e) {

    	if (e.getSource() == noRuleButton) {
    		updateRuleComponents();
    		
    	} else if (e.getSource() == valueListButton) {
    		updateRuleComponents();

    	} else if (e.getSource() == formulaButton) {
    		updateRuleComponents();

    	} else if (e.getSource() == addButton || e.getSource() == updateButton ) {

    		// Save the attribute (add or update it to the model).
    
    		saveAttribute(e.getSource());
    	
    	} else if (e.getSource() == removeButton) {

    		// Remove the attribute from the model.
    		
    		AttributeDefinition att = getSelectedAttribute();
    		if (att != null) {

    			int index = attributes.indexOf(att);
    			
    			// Removes by position. The index is kept so that the row now at that place can be
    			// selected next.
    			this.attributes.remove(index);

    			refreshTable();

    			// Update the selected row 
    			
    			int nbrows = attributes.size();
    			if( nbrows > 0 ) {
    				// Removing the last row moves the selection up one. For example, with 3 rows,
    				// removing index 2 leaves 2 rows and selects index 1.
    				if( index >= nbrows )
    					index = nbrows - 1;
    				table.setRowSelectionInterval(index, index);	
    			}

    			// Fills the fields from the newly selected row, or empties them when the list
    			// became empty.
    			showSelectedAttribute();
    			
    			updateButtonStates();
    			
    			nameField.requestFocus();
    		}
    	
    	} else if (e.getSource() == moveUpButton) {

    		// Move an attribute in the list.
    		
    		AttributeDefinition att = getSelectedAttribute();
    		if (att != null) {
    			moveAttribute(att, true);
    		}
    	
    	} else if (e.getSource() == moveDownButton) {

    		// Move an attribute in the list.
    		
    		AttributeDefinition att = getSelectedAttribute();
    		if (att != null) {
    			moveAttribute(att, false);
    		}
    	
        } else if (e.getSource() == createListButton) {
                
            // Create a ValueList for the selected attribute (first check if there is an attribute defined).
            
     		String name = nameField.getText();
     		if (name == null || name.length() == 0) {
      			String msg = Settings.getLanguage("asset_inventory.procedure.asset.dialog.warning.attribute.no_attribute", "Enter the name of an attribute.");
              	MessageDialog.showWarningDialog(getComponent(), msg, AssetInventoryClient.WARNING_TITLE);
    			return;
    		}

    		String stype = (String)typeComboBox.getSelectedItem();
    		int type = AssetControls.getTypeAttribute(stype);
    		
			// A temporary attribute used only to fill the value list editor; it is not added to
			// the list.
			AttributeDefinition att = new AttributeDefinition(name, null, type, null);
    		att.setAllowedValues(allowedValues);
            
            // Put the information of the selected component in the ValueList component.
            
            valueList.updateTable(att);

			// The dialog is built once and reused, so the close listener is registered only once.
			if (valueListDialog == null) {

				JPanel panel;

				panel = OrbitComponents.createPanel(new BorderLayout());
				panel.add("Center", valueList.getComponent());

				String msg = Settings.getLanguage("asset_inventory.procedure.new.step.attribute.button.valuelist.title", "Create ValueList");
				valueListDialog = OrbitComponents.createDialog(MessageDialog.getDefaultFrame(), msg, true);
				valueListDialog.getContentPane().add(panel);

				// Set window size.

				Dimension d = new Dimension(220, 220);
				valueListDialog.setSize(d);

				//Create location.

				valueListDialog.setLocationRelativeTo(wizard.getClient().getContainer());

				valueListDialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent wEvt) {
						// Closing the window without confirming discards the value list, including
						// one loaded from the selected attribute.
						allowedValues = null;
					}
				});
			}

			valueListDialog.setVisible(true);

        }
    }

    @Override
    public final void keyPressed(KeyEvent e) {
    	
	}

	@Override
	public final void keyReleased(KeyEvent e) {
    	
		if (nameField == e.getSource()) {
			
			// Enter adds a new attribute when no row is selected and updates the selected one
			// otherwise.
			if (e.getKeyChar() == KeyEvent.VK_ENTER) {
				AttributeDefinition att = getSelectedAttribute();
				if (att == null) {
					saveAttribute(addButton);
				} else {
					saveAttribute(updateButton);
				}
			} else {
			
				// Any other key can change whether the name is empty, so the add button is
				// re-evaluated.
				updateButtonStates();			
			}
			
		} else if (table == e.getSource()) {
			
			// Keeps the fields in step with the selection after keyboard navigation; mouseClicked
			// does the same for mouse selection.
			showSelectedAttribute();
			
			updateButtonStates();
		}
    	
	}

	@Override
	public final void keyTyped(KeyEvent e) {

	}

	@Override
	public final void mouseClicked(MouseEvent e) {
    	
		if (table == e.getSource()) {
			
			// Update the button states.
			
			showSelectedAttribute();
			
			updateButtonStates();
		}
		
	}

	@Override
	public final void mouseEntered(MouseEvent e) {
    	
	}

	@Override
	public final void mouseExited(MouseEvent e) {
    	
	}

	@Override
	public final void mousePressed(MouseEvent e) {
    	
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
    	
	}

	/**
	 * Renders every cell as a plain label, but shows the full text as a tooltip only when it does
	 * not fit in the column.
	 */
	class AttributeCellRenderer extends DefaultTableCellRenderer {

		AttributeCellRenderer() {
			super();

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
            String text = comp.getText();
            // Measures with an identity transform and no antialiasing or fractional metrics, so
            // the width is an estimate of the painted text.
            FontRenderContext frc = new FontRenderContext(null, false, false);
    		Rectangle2D rect = comp.getFont().getStringBounds(text, frc);
    		int w = (int) rect.getWidth();
    		int cw = table.getColumnModel().getColumn(column).getWidth();

    		// A 10 pixel margin allows for cell insets. For example, in a 120 pixel column a 115
    		// pixel text gets a tooltip (115 > 110), and a 100 pixel text does not.
    		if( w > cw - 10 ) {
    			comp.setToolTipText(text);
    		} else {
    			// Clears the tooltip because this renderer instance is reused for every cell;
    			// otherwise a long cell's tooltip would stay on short cells.
    			comp.setToolTipText(null);
    		}

			return comp; 
		}

	}

}
