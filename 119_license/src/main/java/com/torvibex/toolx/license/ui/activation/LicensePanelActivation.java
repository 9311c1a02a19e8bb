/*
 * Builds a Swing editor where the user enters an activation key and stores it in the request's
 * license as an activation configuration. The constructor prefills the key from an existing
 * activation configuration and shows the status before the panel is assembled. Activate checks the
 * key, writes the configuration and refreshes the status. When the license is granted and the
 * request asks for startup warnings, a second label shows how many days the license and its
 * maintenance have left once either drops to 30 or below.
 */
package com.torvibex.toolx.license.ui.activation;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.license.engine.LicenseTypes;
import com.torvibex.toolx.license.engine.StandardValidation;
import com.torvibex.toolx.license.ui.I_LicenseDisplay;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The license editor for activation keys: the user enters the key, the activation service checks
 * it, and the panel shows whether the license is granted or why not (and, when the request asks
 * for it, how many days the license and its maintenance have left).
 */
public final class LicensePanelActivation implements I_LicenseDisplay
{
  /** Days left from which the panel warns. */
  private static final int WARNING_DAYS = 30;

  /**
   * May be null, and then status changes do not resize any window.
   */
  private final Window dialog;
  private final LicenseRequest request;
  private final JPanel panel;
  private final JTextField keyField;
  private final JLabel statusLabel;
  private final JLabel warningLabel;

  /**
   * @param dialog  the window of the panel
   * @param request the request whose license is activated
   */
  public LicensePanelActivation(Window dialog, LicenseRequest request)
  {
    this.dialog = dialog;
    this.request = request;
    this.keyField = OrbitComponents.createTextField(30);
    this.statusLabel = OrbitComponents.createLabel("");
    this.warningLabel = OrbitComponents.createLabel("");
    JButton activateButton = OrbitComponents.createButton(Settings.getLanguage("license.editor.activate", "Activate"));

    License license = request.getLicense();
    String configuration = (license == null) ? null : license.getConfiguration();
    // Only an activation configuration prefills the key; a license configured with another type
    // leaves the field empty.
    if ((configuration != null) && configuration.startsWith(LicenseTypes.ACTIVATION + ":"))
    {
      this.keyField.setText(license.getConfigurationValue());
    }
    showStatus();

    activateButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        activate();
      }
    });

    JPanel keyPanel = OrbitComponents.createPanel(new BorderLayout(5, 0));
    keyPanel.add(this.keyField, BorderLayout.CENTER);
    keyPanel.add(activateButton, BorderLayout.EAST);

    this.panel = OrbitComponents.createPanel(new VerticalLayout());
    this.panel.add(OrbitComponents.createLabel(Settings.getLanguage("license.editor.activation.key", "Activation key:")), VerticalLayout.place(0, true, false));
    this.panel.add(keyPanel, VerticalLayout.place(5, true, false));
    this.panel.add(this.statusLabel, VerticalLayout.place(10, true, false));
    this.panel.add(this.warningLabel, VerticalLayout.place(5, true, false));
  }

  /* Shows whether the license grants the request, or why not, and the days left. */
  private void showStatus()
  {
    License license = this.request.getLicense();
    LicenseFailure failure = (license == null) ? new LicenseFailure(101, null) : license.isGranted(this.request);
    // Cleared first so that an earlier warning does not stay visible after the license fails or
    // moves out of the warning range.
    this.warningLabel.setText("");
    if (failure != null)
    {
      this.statusLabel.setText(failure.getText());
    }
    else
    {
      this.statusLabel.setText(Settings.getLanguage("license.editor.valid", "The license is valid.") + " " + LicenseTypes.getMessageLicenseType(license.getLicenseType()));
      // Integer.MAX_VALUE when the key has no expiry tag, negative once expired, and -1 for an
      // unreadable date.
      int days = StandardValidation.getNumberOfValidDays(license.getLicenseKey());
      int maintenanceDays = StandardValidation.getNumberOfValidDaysMaintenance(license.getLicenseKey());
      // The smaller count decides, so 200 days of license with 20 of maintenance warns (20 <= 30),
      // while a key with neither tag gives MAX_VALUE twice and never warns.
      if (this.request.isShowLicenseWarningAtStartup() && (Math.min(days, maintenanceDays) <= WARNING_DAYS))
      {
        this.warningLabel.setText(Settings.getLanguage("license.editor.expiring", "The license expires in {0} days, its maintenance in {1} days.",
            new String[] { "" + days, "" + maintenanceDays }));
      }
    }
    if (this.dialog != null)
    {
      this.dialog.pack();
    }
  }

  /* Configures the license with the entered key; the license is checked again and the status shown. */
  private void activate()
  {
    String key = this.keyField.getText().trim();
    License license = this.request.getLicense();
    try
    {
      // An empty key is rejected before the license is touched, and both checks throw into the
      // catch so the user sees the same error dialog.
      if (key.length() == 0)
      {
        throw new IllegalArgumentException("LicensePanelActivation : No activation key");
      }
      if (license == null)
      {
        throw new IllegalStateException("LicensePanelActivation : The request has no license");
      }
      // A key "K" is stored as ACTIVATION + ":K", which is the prefix the constructor looks for.
      license.setConfiguration(LicenseTypes.ACTIVATION + ":" + key);
    }
    catch (Exception exception)
    {
      Message.printError("LicensePanelActivation", exception, "Error while activating the license");
      MessageDialog.showErrorDialog(this.panel, Settings.getLanguage("license.editor.error", "The license could not be changed."),
          Settings.getLanguage("license.popup.title", "License"));
    }
    // Shown after both success and failure, so the labels match what the license now holds.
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
