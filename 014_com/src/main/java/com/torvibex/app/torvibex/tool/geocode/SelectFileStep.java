/*
 * Wizard step in which the user picks a dbf, txt or csv file and an optional source CRS for the
 * geocode import. The file path can be typed, chosen with the file button, or dropped onto the
 * field. Each of these routes ends in updateCompleted, which marks the step complete only when the
 * owning GeocodeWizard can open a table for the current path. The CRS field is filled through the
 * CRS chooser, and both values are read back through getSelectedFile and getSourceCRS.
 */
package com.torvibex.app.torvibex.tool.geocode;

import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SelectFileStep extends AbstractWizardStep implements DropTextField.TargetListener,
        ActionListener, KeyListener {


    private GeocodeWizard geocodeWizard;

    private JButton fileButton;
    private JTextField fileField;

    // Source CRS
    private JButton crsButton;
    private JTextField crsField;


    public SelectFileStep(I_Wizard wizard) {
        super(wizard,
                Settings.getLanguage("uif.importgeocodewizard.selectfile.username", "File"),
                Settings.getLanguage("uif.importgeocodewizard.selectfile.title", "Select File")
        );

        // The cast requires the owning wizard to be a GeocodeWizard; it is used to open the table
        // and to reach the desktop for the CRS dialog.
        this.geocodeWizard = (GeocodeWizard) wizard;

        this.fileField = OrbitComponents.createTextField(28);
        this.fileButton = OrbitLookAndFeel.getFileSelectionButton();


        this.crsField = OrbitLookAndFeel.getCRSSelectionTextField();
        this.crsButton = OrbitLookAndFeel.getCRSSelectionButton();

        // ##############################
        // ##############################


        //
        // TARGET HANDLING
        //

        new DropTextField(fileField, this);


        // Key releases recheck completion, so typing a path can enable the step without using the
        // button.
        this.fileField.addKeyListener(this);
        this.fileButton.addActionListener(this);

        this.crsButton.addActionListener(this);

        // ##############################
        // ##############################

        // Layout
        JPanel filePanel = OrbitLookAndFeel.getFileSelectionPanel(fileField, fileButton);
        JPanel crsPanel = OrbitLookAndFeel.getCRSSelectionPanel(crsField, crsButton);

        JPanel root = super.generateBasicComponent();

        WizardStyle.text(root, Settings.getLanguage("uif.importgeocodewizard.selectfile.description", "Select File"), 5);
        WizardStyle.component(root, filePanel);
        WizardStyle.component(root, crsPanel);

        super.setComponent(root);
    }


    /**
     * A file qualifies when it exists and its path ends in one of three extensions, the same three
     * the chooser in actionPerformed offers.
     */
    private static boolean isSupportedFile(File file) {
        //
        // Check extension
        //

        if (!file.exists()) {
            return false;
        }

        String[] extensions = new String[]{"dbf", "txt", "csv"};

        boolean found = false;
        for (int i = 0; i < extensions.length; i++) {
            if (Files.hasExtension(file.getPath(), extensions[i])) {
                found = true;
            }
        }

        if (!found) {
            return false;
        }

        return true;
    }

    public void setSelectedFile(String file) {
        fileField.setText(file);
        updateCompleted();
    }

    private void updateCompleted() {
        // See if we can open the file first
        setCompleted(geocodeWizard.getTable(true) != null);
    }

    public void clear() {
        // Going through setSelectedFile also reruns the completion check for the emptied field.
        setSelectedFile("");
        crsField.setText("");
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == fileButton) {
            String[] extensions = new String[]{"dbf", "txt", "csv"};

            // Descriptions pair with the extensions by index, so both arrays must keep the same
            // order.
            String[] names = new String[]{
                    "Shape attribute format",
                    "Ascii Text format",
                    "Comma-Separated Values format"
            };

            String fileName = FileSelection.selectReadFile(null, fileButton, fileField.getText(), extensions, names);

            // A null result leaves the field and the completion state unchanged.
            if (fileName != null) {
                setSelectedFile(fileName);
            }

        } else if (e.getSource() == crsButton) {

            UIFDesktop parent = geocodeWizard.getDesktop();

            String so = crsField.getText();

            // A blank field is handed to the chooser as null rather than as whitespace.
            if (so == null || so.trim().length() == 0) {
                so = null;
            }

            String result = CRSChooser.editCRS(parent, parent.getViewportComponent().getComponent(), so);

            crsField.setText(result);
        }
    }


    @Override
    public void keyReleased(KeyEvent e) {
        updateCompleted();
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public boolean dropText(JTextField field) {
        // Only drops onto the file field are handled, and only when the text names an existing
        // regular file with a supported extension; in every other case setSelectedFile is skipped
        // and false is returned.
        if (fileField == field) {
            String text = field.getText();

            File f = new File(text);
            if (!f.isFile()) {
                return false;
            }

            if (!isSupportedFile(f)) {
                return false;
            }

            // ok, it is supported
            setSelectedFile(text);
            return true;
        }

        return false;
    }

    public String getSelectedFile() {
        return fileField.getText();
    }

    public String getSourceCRS() {
        return crsField.getText();
    }

}
