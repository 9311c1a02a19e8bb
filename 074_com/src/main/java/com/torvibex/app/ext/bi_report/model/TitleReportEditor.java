package com.torvibex.app.ext.bi_report.model;

import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal editor for a single report title. It listens to its own OK and Cancel buttons and reports
 * the outcome through the cancelled flag.
 */
public class TitleReportEditor implements ActionListener {


	/**
	 * The window to show up
	 */

	private JDialog dialog;

	/**
	 * When the window is closed, it is declared cancelled and the results have not
	 * to be set in the model.
	 */
	private boolean cancelled;

	/**
	 * Array of fields.
	 */
	private JComponent[] fields;

	private JPanel panel;



	/**
	 * Constructor creating the Gui
       *
	 */
	public TitleReportEditor(){
        // building fields
        JPanel fields = buildFieldPanel();

        // building edition panels
        panel = OrbitComponents.createPanel(new BorderLayout());

        // Add the toolbar
        Component toolbar = OrbitComponents.createPanel();
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(fields, BorderLayout.CENTER);

        // Add OK / CANCEL button
        JPanel buttons = panel;
        JButton okButton = OrbitComponents.createButton(Settings.getLanguage(
                "bi_report.attributes.button.ok", "OK"));
        okButton.setActionCommand("OK");
		okButton.setToolTipText(Settings.getLanguage(
                "bi_report.attributes.button.ok.tooltip","Bewaar de wijzigingen gemaakt in dit venster, en sluit dit venster."));


		JButton cancelButton =
                OrbitComponents.createButton(Settings.getLanguage("bi_report.attributes.button.cancel", "Annuleren"));
		cancelButton.setActionCommand("CANCEL");
		cancelButton.setToolTipText(Settings.getLanguage(
                "bi_report.attributes.button.cancel.tooltip","Sluit dit venster zonder de eventuele wijzigingen te bewaren."));

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		JPanel OCPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
		OCPanel.add(okButton);
		OCPanel.add(cancelButton);
		OCPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		// The buttons variable is the main panel itself, so the OK/Cancel row sits at the south
		// edge of the same panel that holds the toolbar and the fields.
		buttons.add(OCPanel, BorderLayout.SOUTH);

		// Set the border for the label/value panel
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Create dialog window for entering/displaying header
		dialog = OrbitComponents.createDialog(MessageDialog.getDefaultFrame(),
                Settings.getLanguage("bi_report.attributes.dialog.title", "BI Report"), true);
		dialog.getContentPane().add(panel);
		// Pack only after all content is added, so that centring below uses the final size.
		dialog.pack();

		Components.centerOn(MessageDialog.getDefaultFrame(), dialog);
	}

    /**
     * Adds one label/text field pair per title to a two-column table, and sizes this.fields to
     * match. The rest of the class assumes index 0 is the title field.
     */
    private JPanel buildFieldPanel() {
        String[] titles = new String[]{Settings.getLanguage("bi_report.attributes.title.name", "Titel")};
		JPanel fields = OrbitComponents.createPanel(new TableLayout(2));
		this.fields = new JComponent[titles.length];

		for (int i = 0; i < titles.length; i++) {
			// Add the title/name of the field
			fields.add(OrbitComponents.createLabel(titles[i] + " : "));

			// Add the field itself
			this.fields[i] = OrbitComponents.createTextField(30);
			fields.add(this.fields[i]);
		}

        // clear the title field
        ((JTextField) this.fields[0]).setText("");

        // set the title tooltip
        String toolTip = Settings.getLanguage("bi_report.attributes.title.tooltip",
                "Geef een titel in voor het rapport.");
        ((JTextField) this.fields[0]).setToolTipText(toolTip);

		return fields;
	}

    /**
	 * Show the dialog so the user can edit the report title.
	 *
	 * @param name
	 *            Default title to show
	 * @return The new title, or null if the dialog was cancelled.
	 */
	public String newTitleReport(String name) {
		// Default value for each field
        final Object[] values = new Object[1];
        values[0] = name;

		// Set the values in each field;
		for (int i = 0; i < values.length; i++) {
			// A null name shows as an empty field.
			String content = (values[i] == null) ? "" : values[i] + "";
			Message.print("TitleReportEditor", "Value voor field " + i + " is " + content);
			if (!content.equals("")) {
				((JTextField) fields[i]).setText(content);
			} else {
				((JTextField) fields[i]).setText("");
			}
		}

		// Preset to cancelled so that closing the window any other way than OK returns null. The
		// dialog is modal, so the next call blocks until the dialog is hidden.
		cancelled = true;

		// Show the dialog
		dialog.setVisible(true);

        if (cancelled) return null;

		// Read the values
		for (int i = 0; i < values.length; i++) {
                    values[i] = ((JTextField) fields[i]).getText();
		}

		// After the read loop, values[0] holds the field text, never null.
		return values[0].toString();
	}


    /**
     * Exceptions are logged and not rethrown, so a failing action leaves the dialog open.
     */
    @Override
	public void actionPerformed(ActionEvent e) {
		try {
            String command = e.getActionCommand();
            if (command == null) return;

			// Cancel the operation
            if (command.equals("CANCEL")) {
            	cancelled = true;
            	Message.print("TitleReportEditor", "Pressed the CANCEL button");
            	dialog.setVisible(false);
            	return;
            } 
            // Only OK goes on; any other command is ignored.
            if (! command.equals("OK")) return;

            //check if text not empty;
            if (((JTextField) fields[0]).getText().length() != 0) {
                // Any non-empty text passes, including whitespace only. Empty text shows the error
                // and keeps the dialog open with cancelled still true.
                cancelled = false;
            	Message.print("TitleReportEditor", "Pressed the OK button");
            	dialog.setVisible(false);
            	return;
            }
            //show Error message;
            String m = Settings.getLanguage("bi_report.attributes.dialog.title", "BI Report");
            String toolTip = Settings.getLanguage("bi_report.attributes.dialog.error.message",
                "Er is geen titel voor het rapport ingevuld!");
            MessageDialog.showErrorDialog(null, toolTip, m);

		}
		catch (Exception ev) {
			Message.printError("TitleReportEditor", ev, "Error while processing action event");
		}
	}

}
