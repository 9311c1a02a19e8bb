package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetInventoryProperties;
import com.torvibex.app.ext.asset_inventory.manager.AssetResourceManager;
import com.torvibex.app.ext.asset_inventory.wizards.CreateAssetResourceWizard;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * This step is used to set a name and a folder to create the new asset resource.
 * An asset resource can be a file asset resource or a database asset resource.
 */
public final class ResourceStep extends AbstractWizardStep 
    implements DropTextField.TargetListener, I_WizardStep, ActionListener, 
    ItemListener, KeyListener {
    
    /** The parent wizard of this step. */
    private CreateAssetResourceWizard wizard;

    // GUI stuffs
    
    // name of the new asset resource
    private JLabel nameLabel;
    private JTextField nameField;
    
    // type of the resource
    private JLabel typeLabel;
    private JRadioButton fileRadio;
    private JRadioButton databaseRadio;
    
    // format of the asset resource
    private JLabel formatLabel;
    private JComboBox formatCombo;
    private JPanel formatPanel;
    
    // database connection of the asset resource
    private JLabel connectionLabel;
    private JComboBox databaseCombo;
    private JPanel databasePanel;
    
    private JPanel resourcePanel;
    
    // location of the asset resource
    private JLabel directoryLabel;
    private JTextField directoryField;
    private JButton browseButton;
    
    /**
     * Create the step with the parent wizard, the name and the description of 
     * this step.
     */
    public ResourceStep(CreateAssetResourceWizard wizard, String name, 
            String description) {
        super(wizard, name, description);
        this.wizard = wizard;

        // create the GUI of this step
        ResourceStep step = this;
        
        JPanel contentPanel = WizardStyle.stepPanel();
        WizardStyle.text(contentPanel, OrbitNaming.getTextTarget(), true, 8);
        
        JPanel mainPanel = OrbitComponents.createPanel(new TableLayout(2));
        // Indents the form 10 pixels from the left, below the text line added above.
        mainPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        
        // asset resource name
        step.nameLabel = OrbitComponents.createLabel(Settings.getLanguage(
                "asset_inventory.procedure.label.name", "Name")+" : ");
        mainPanel.add(step.nameLabel);
        step.nameField = OrbitComponents.createTextField(20);
        // Key releases in the name field re-check which wizard steps are enabled.
        step.nameField.addKeyListener(step);
        step.nameField.setToolTipText(Settings.getLanguage("asset_inventory."
                + "procedure.textfield.name.tooltip", 
            "File in the name of an Asset resource"));
        mainPanel.add(step.nameField);
        
        // type of the resource
        step.typeLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.type", 
            "Type")+" : ");
        mainPanel.add(step.typeLabel);
        step.fileRadio = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory."
                + "procedure.radiobutton.file_resource", "File Resource"));
        step.fileRadio.addActionListener(step);
        // File resource is the default. The ButtonGroup below keeps exactly one of the two radios
        // selected.
        step.fileRadio.setSelected(true);
        step.databaseRadio = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory."
                + "procedure.radiobutton.database_resource", "Database Resource"));
        step.databaseRadio.addActionListener(step);
        ButtonGroup group = new ButtonGroup();
        group.add(step.fileRadio);
        group.add(step.databaseRadio);
        
        JPanel fdPanel = OrbitComponents.createPanel(new HorizontalLayout());
        fdPanel.add(step.fileRadio, HorizontalLayout.place(0));
        fdPanel.add(step.databaseRadio, HorizontalLayout.place(10));
        
        mainPanel.add(fdPanel);
        
        // format of the resource
        step.formatLabel = OrbitComponents.createLabel(Settings.getLanguage(
                "asset_inventory.procedure.label.format", "Format")+" : ");
        step.formatCombo = OrbitComponents.createComboBox();
        // The formats offered depend on whether the product is fully licensed.
        AssetStepUtils.fillComboFormats(step.formatCombo, 
                step.wizard.getClient().isFullLicensedProduct());
        step.formatCombo.addItemListener(step);
        step.formatPanel = OrbitComponents.createPanel(new HorizontalLayout());
        step.formatPanel.add(step.formatLabel, HorizontalLayout.place(0));
        step.formatPanel.add(step.formatCombo, HorizontalLayout.place(0));
        
        // connection of the resource
        step.connectionLabel = OrbitComponents.
                createLabel(Settings.getLanguage("asset_inventory."
                + "procedure.label.connection", "Connection")+" : ");
        step.databaseCombo = OrbitComponents.createComboBox();
        AssetStepUtils.fillComboDatabases(step.databaseCombo);
        step.databaseCombo.addItemListener(step);
        step.databasePanel = OrbitComponents.createPanel(new HorizontalLayout());
        step.databasePanel.add(step.connectionLabel, HorizontalLayout.place(0));
        step.databasePanel.add(step.databaseCombo, HorizontalLayout.place(0));
        
        // The panel holds either formatPanel or databasePanel, depending on the selected radio. It
        // is empty until updateResourcePanel first runs on activation.
        step.resourcePanel = OrbitComponents.createPanel(
                new FlowLayout(FlowLayout.CENTER, 0, 0));
        
        // Components are added to mainPanel in pairs: a label, then its field. This empty label
        // keeps resourcePanel in the second position of its pair, so later rows stay aligned.
        mainPanel.add(OrbitComponents.createLabel(""));
        mainPanel.add(step.resourcePanel);
        
        // location of the resource
        step.directoryLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.label.directory", 
            "Directory") + " : ");
        mainPanel.add(step.directoryLabel);
        
        step.directoryField = OrbitComponents.createTextField(20);
        // The directory starts from the saved asset path stored in the properties.
        step.directoryField.setText(AssetInventoryProperties
                .getPathSaveAssets(step.wizard.getClient()));
        step.directoryField.addKeyListener(step);
        step.directoryField.setToolTipText(AssetInventoryClient.TOOLTIP_CHOOSE_DIRECTORY);
        // we accept drop event for the directory field
        new DropTextField(step.directoryField, step);
        
        step.browseButton = OrbitLookAndFeel.getFileSelectionButton();
        step.browseButton.addActionListener(step);
        
        JPanel filePanel = OrbitLookAndFeel.getFileSelectionPanel(step.directoryField, 
            step.browseButton);
        
        mainPanel.add(filePanel);
        
        WizardStyle.component(contentPanel, mainPanel, 5, true);        
        
        // create the basic component for this step and set it
        JPanel basicPanel = super.generateBasicComponent();
        WizardStyle.component(basicPanel, contentPanel, VerticalLayout.place(5, 
            true, true));
        super.setComponent(basicPanel);
        
        // if this product does not have full license, the type, format and
        // connection can't be changed
        if(step.wizard.getClient().isFullLicensedProduct()) {
            step.fileRadio.setEnabled(true);
            step.databaseRadio.setEnabled(true);
            
            step.formatLabel.setEnabled(true);
            step.formatCombo.setEnabled(true);
            
            step.connectionLabel.setEnabled(true);
            step.databaseCombo.setEnabled(true);
        }
        else {
            step.fileRadio.setEnabled(false);
            step.databaseRadio.setEnabled(false);
            
            step.formatLabel.setEnabled(false);
            step.formatCombo.setEnabled(false);
            
            step.connectionLabel.setEnabled(false);
            step.databaseCombo.setEnabled(false);
        }
    }

    public final void activatedStep() {
        // The panel is filled here so it matches the current radio each time the step is shown.
        this.updateResourcePanel();
        String text = this.directoryField.getText();
        if(text != null) {
            // The caret is moved to the end so the tail of a long path stays visible.
            directoryField.setCaretPosition(text.length());
        }
    }

    /**
     * Get the specified name of this new asset resource.
     * 
     * @return the specified name of this asset
     */
    public final String getName() {
        return this.nameField.getText();
    }

    /**
     * Set the name of this new asset resource.
     * 
     * @param name the name of the asset
     */
    public final void setName(String name) {
        this.nameField.setText(name);
    }
    
    /**
     * Get the create option for this new asset resource: create database
     * asset resource or file asset resource.
     * 
     * @return the create option: {@link AssetResourceManager#CREATE_FILE_RESOURCE} 
     *      or {@link AssetResourceManager#CREATE_DATABASE_RESOURCE}
     */
    public final int getCreateOption() {
        // selected file resource
        if(this.fileRadio.isSelected()) {
            // Any state other than the file radio being selected is reported as a database
            // resource.
            return AssetResourceManager.CREATE_FILE_RESOURCE;
        }
        
        return AssetResourceManager.CREATE_DATABASE_RESOURCE;
    }
    
    /**
     * Get the specified format for this new asset resource.
     * 
     * @return the specified format for this asset, in lower case
     */
    public final String getFormat() {
        // format of the asset resource
        
        String format = (String) formatCombo.getSelectedItem();
        
        // lower case the format
        format = format.toLowerCase();
        
        // The format is returned in lower case whatever the combo displays.
        return format;
    }
    
    /**
     * Get the database name that will be used to create the asset resource.
     * 
     * @return the name of the database
     */
    public final String getDatabaseName() {
        // Swing returns null when the combo has no selection.
        return (String) this.databaseCombo.getSelectedItem();
    }
    
    /**
     * Get the specified directory location of this asset resource.
     * 
     * @return the directory location of the resource
     */
    public final String getLocation() {
        // Returned as typed, with no trimming or existence check.
        return this.directoryField.getText();
    }
    
    /**
     * Update the display of the resource panel.
     */
    private void updateResourcePanel() {
        // Removing first guarantees only one sub-panel is shown. revalidate and repaint are needed
        // after changing the children.
        this.resourcePanel.removeAll();
        if(this.fileRadio.isSelected()) {
            this.resourcePanel.add(this.formatPanel);
        }
        else if(this.databaseRadio.isSelected()) {
            this.resourcePanel.add(this.databasePanel);
        }
        
        this.resourcePanel.revalidate();
        this.resourcePanel.repaint();
    }

    public final void actionPerformed(ActionEvent e) {
        // TYPE OF THE ASSET RESOURCE
        // FILE RESOURCE
        if(e.getSource() == this.fileRadio) {
            this.updateResourcePanel();
            // A type change re-checks which wizard steps are enabled.
            this.wizard.setEnabledSteps();
        }
        // DATABASE RESOURCE
        else if(e.getSource() == this.databaseRadio) {
            this.updateResourcePanel();
            this.wizard.setEnabledSteps();
        }
        // DIRECTORY LOCATION
        else if(e.getSource() == this.browseButton) {
            // get the specified location if any
            String stringF = directoryField.getText();
            File f;
            // Only a non-blank path is passed to FileSelection.setLastLocation before the dialog
            // opens.
            if(stringF != null && stringF.trim().length() > 0) {
                f = new File(stringF);
                FileSelection.setLastLocation(f);
            }
            String file = FileSelection.selectDirectory(Settings.
                    getLanguage("asset_inventory.procedure.new.step.resource."
                    + "dialog.title", "Save Asset resource"), null, null);
            // we found a file
            if(file != null) {
                this.directoryField.setText(file);
                this.wizard.setEnabledSteps();
            }
        }
    }

    public final void itemStateChanged(ItemEvent e) {
        // stop here for deselected event
        if(e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        // DATABASE
        if(e.getSource() == this.databaseCombo) {
            // enabled or not the button to go to the next step
            this.wizard.setEnabledSteps();
        }
        // FORMAT
        else if(e.getSource() == this.formatCombo) {
            // update enabled steps
            this.wizard.setEnabledSteps();
        }
    }
    
    public final void keyTyped(KeyEvent e) {
    }

    public final void keyPressed(KeyEvent e) {
    }

    public final void keyReleased(KeyEvent e) {
        // NAME
        if(e.getSource() == this.nameField) {
            this.wizard.setEnabledSteps();
            // Focus is given back to the field after the wizard refresh, so typing continues
            // there.
            this.nameField.requestFocus();
        }
        // DIRECTORY LOCATION
        else if(e.getSource() == this.directoryField) {
            this.wizard.setEnabledSteps();
            this.directoryField.requestFocus();
        }
    }

    public final boolean dropText(JTextField field) {
        // DIRECTORY LOCATION DON'T ACCEPT DROP IF NOT ENABLED
        if(directoryField == field) {
            // A disabled directory field rejects drops.
            if(!directoryField.isEnabled()) {
                return false;
            }
            File file = new File(field.getText());
            // The dropped text is accepted only if it names an existing directory. Otherwise false
            // is returned and the steps are not re-checked.
            if(!file.isDirectory()) {
                return false;
            }
            this.wizard.setEnabledSteps();
            return true;
        }
        
        return false;
    }
}
