/*
 * Builds a Swing editor that lets the user pick one of the license types known to LicenseTypes,
 * enter its value and apply the result to the license of a request. The constructor fills the
 * fields from the license's current configuration when its type is known, then shows the local
 * bind identifiers of the selected type and whether the license grants the request. Changing the
 * type refreshes only the identifiers. Apply writes "type:value" into the license and shows the
 * status again, repacking the window each time. The marked licenses are the request's license, if
 * it has one.
 */
package com.torvibex.toolx.license.ui;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.license.LicenseType;
import com.torvibex.toolx.license.engine.LicenseTypes;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The license editor for the license types of the network setting: the user picks a type and
 * enters its value (a license string, a server); the panel shows the identifiers of this computer
 * that keys of the type are bound to and whether the license is granted.
 */
public final class LicensePanel implements I_LicenseDisplay
{
  /**
   * May be null, and then status changes do not resize any window.
   */
  private final Window dialog;
  private final LicenseRequest request;
  private final JPanel panel;
  private final JComboBox<String> typeBox;
  private final JTextField valueField;
  private final JTextArea identifierArea;
  private final JLabel statusLabel;

  /**
   * @param dialog  the window of the panel
   * @param request the request whose license is edited
   */
  public LicensePanel(Window dialog, LicenseRequest request)
  {
    this.dialog = dialog;
    this.request = request;

    // The names are index-aligned with the types, so the combo items are type names, and the
    // selected item is what LicenseTypes.create() and apply() receive.
    LicenseType[] types = LicenseTypes.getTypes();
    String[] names = new String[types.length];
    for (int i = 0; i < types.length; i++)
    {
      names[i] = types[i].getName();
    }
    this.typeBox = OrbitComponents.createComboBox(names);
    this.valueField = OrbitComponents.createTextField(40);
    this.identifierArea = OrbitComponents.createTextArea(3, 40);
    // The identifiers come from the selected type and are only shown, never edited.
    this.identifierArea.setEditable(false);
    this.statusLabel = OrbitComponents.createLabel("");
    JButton applyButton = OrbitComponents.createButton(Settings.getLanguage("license.editor.apply", "Apply"));

    // The current configuration fills the fields.
    License license = request.getLicense();
    String configuration = (license == null) ? null : license.getConfiguration();
    // A configuration whose type LicenseTypes does not recognise is not shown, so the fields keep
    // their initial state.
    if ((configuration != null) && (LicenseTypes.getType(configuration) != null))
    {
      this.typeBox.setSelectedItem(license.getTypeName());
      this.valueField.setText(license.getConfigurationValue());
    }
    // Both run before any listener is attached, so setSelectedItem() above fires no refresh of its
    // own.
    showIdentifiers();
    showStatus();

    this.typeBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        // Only the identifiers follow the combo; the status keeps describing the stored
        // configuration until Apply is pressed.
        showIdentifiers();
      }
    });
    applyButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        apply();
      }
    });

    JPanel valuePanel = OrbitComponents.createPanel(new BorderLayout(5, 0));
    valuePanel.add(this.typeBox, BorderLayout.WEST);
    valuePanel.add(this.valueField, BorderLayout.CENTER);
    valuePanel.add(applyButton, BorderLayout.EAST);

    this.panel = OrbitComponents.createPanel(new VerticalLayout());
    this.panel.add(OrbitComponents.createLabel(Settings.getLanguage("license.editor.configuration", "License type and value:")), VerticalLayout.place(0, true, false));
    this.panel.add(valuePanel, VerticalLayout.place(5, true, false));
    this.panel.add(OrbitComponents.createLabel(Settings.getLanguage("license.editor.identifiers", "Identifiers of this computer:")), VerticalLayout.place(10, true, false));
    this.panel.add(OrbitComponents.createScrollPane(this.identifierArea), VerticalLayout.place(5, true, false));
    this.panel.add(this.statusLabel, VerticalLayout.place(10, true, false));
  }

  /* Shows the bind identifiers of the chosen type. */
  private void showIdentifiers()
  {
    String[] identifiers = LicenseTypes.create((String)this.typeBox.getSelectedItem()).getLocalBindIdentifiers();
    this.identifierArea.setText(String.join("\n", identifiers));
  }

  /* Shows whether the license grants the request, or why not. */
  private void showStatus()
  {
    License license = this.request.getLicense();
    // A request without a license is shown as failure 101, so the else branch below always has
    // text to show.
    LicenseFailure failure = (license == null) ? new LicenseFailure(101, null) : license.isGranted(this.request);
    if (failure == null)
    {
      // A null failure can only come from isGranted(), so license is non-null here.
      this.statusLabel.setText(Settings.getLanguage("license.editor.valid", "The license is valid.") + " " + LicenseTypes.getMessageLicenseType(license.getLicenseType()));
    }
    else
    {
      this.statusLabel.setText(failure.getText());
    }
    if (this.dialog != null)
    {
      // Repacks so the window fits the new label text, which can change length.
      this.dialog.pack();
    }
  }

  /* Stores the entered configuration; the license is checked again and the status shown. */
  private void apply()
  {
    // A selected name "T" with the field holding "  abc " gives "T:abc"; an empty field gives
    // "T:".
    String configuration = this.typeBox.getSelectedItem() + ":" + this.valueField.getText().trim();
    License license = this.request.getLicense();
    try
    {
      if (license == null)
      {
        // Throwing sends the no-license case into the same log entry and error dialog as a
        // rejected configuration.
        throw new IllegalStateException("LicensePanel : The request has no license");
      }
      license.setConfiguration(configuration);
    }
    catch (Exception exception)
    {
      Message.printError("LicensePanel", exception, "Error while setting the license configuration");
      MessageDialog.showErrorDialog(this.panel, Settings.getLanguage("license.editor.error", "The license could not be changed."),
          Settings.getLanguage("license.popup.title", "License"));
    }
    // Runs after both success and failure, so the label always reflects what the license now
    // holds.
    showStatus();
  }

  @Override
  public JComponent getComponent()
  {
    return this.panel;
  }

  @Override
  public License[] getMarkedLicenses()
  {
    License license = this.request.getLicense();
    // Zero or one element, never null.
    return (license == null) ? new License[0] : new License[] { license };
  }
}
