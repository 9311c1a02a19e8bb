/*
 * Builds a license management dialog around one of three license panels, chosen from the mode
 * string and from whether network license types are enabled. It adds a Close button and, outside
 * connect mode, a Cancel button. show() snapshots each listed license's configuration before
 * making the dialog visible. Cancel writes that snapshot back, while Close discards it. Both
 * buttons and the window's close button lead into actionPerformed, which also decides whether an
 * invalid request exits the application or first asks for confirmation.
 */
package com.torvibex.toolx.license.ui;

import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseManager;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.license.engine.LicenseTypes;
import com.torvibex.toolx.license.ui.activation.LicensePanelActivation;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog displayed to manage the current licenses.
 *
 */
public final class LicenseDialog implements ToolAction.Listener {

    private JComponent licensePanel;
    private ToolAction closeAction;
    private ToolAction cancelAction;
    /**
     * Held as a Window so the same reference can be packed, centred, shown and hidden, and passed
     * to the editing panels as their owner.
     */
    private Window dialog;
    private LicenseRequest request;
    /**
     * Compared case-insensitively against "connect" both here and in actionPerformed; a null mode
     * would make either comparison throw.
     */
    private String mode;
    /**
     * Snapshot of each license's configuration string, taken in show() and used by Cancel to
     * restore it; lookups rely on License's equals and hashCode.
     */
    private Map<License,String> savedConfigurations;

    /**
     * Creates a new license dialog given a request.
     *
     * @param         request the request.
     * @param         mode "connect" shows the connect panel, any other value the license editing panel.
     */
    public LicenseDialog(LicenseRequest request, String mode) throws Exception{
        this.request = request;
        this.mode = mode;

        // "Connect" or "CONNECT" also select connect mode; every other value selects the editing
        // panels.
        boolean connect = this.mode.equalsIgnoreCase("connect");
        
        // Create the buttons.

        closeAction = ToolActionFactory.create("","license.editdialog.close",this);
        cancelAction = ToolActionFactory.create("","license.editdialog.cancel",this);

        // Create the panel containing the buttons.

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        buttonPanel.add(closeAction.createButton());

        // Connect mode offers no Cancel button, because it only reports status and has nothing to
        // undo.
        if (! connect){
            buttonPanel.add(cancelAction.createButton());
        }

        // Create the dialog.

        JPanel mainPanel = new JPanel(new BorderLayout());

        String title = Settings.getLanguage("license.editdialog.title","License Manager");

        JDialog licenseDialog = MessageDialog.createDialog(LicenseManager.getDesktopContext().getLicenseParentComponent(), title, true, mainPanel);
        // Closing the window is ignored by Swing here and handled by the listener below instead,
        // so the title-bar close button follows the same validity check as the Close button.
        licenseDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog = licenseDialog;
        dialog.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e){
                closeAction.doAction();
            }
        });

        // Create the license panel.

        if (connect){
            LicensePanelConnect licensePanelConnect = new LicensePanelConnect(this.request);
            licensePanel = licensePanelConnect.getComponent();
        } else{
            // The dialog is created before this branch because both editing panels receive it as a
            // constructor argument.
            if (LicenseTypes.isNetworkTypeEnabled()){
                LicensePanel docksPanel = new LicensePanel(dialog,this.request);
                licensePanel = docksPanel.getComponent();
            } else{
                LicensePanelActivation activationPanel = new LicensePanelActivation(dialog, this.request);
                licensePanel = activationPanel.getComponent();
            }
        }

        licensePanel.setBorder(new EmptyBorder(5, 10, 10, 10));

        mainPanel.add(licensePanel,BorderLayout.CENTER);
        mainPanel.add(buttonPanel,BorderLayout.SOUTH);
        // Packing happens last, after both panels are added, so the dialog is sized to fit the
        // chosen license panel and the buttons.
        dialog.pack();
    }

    /**
     * Shows the manager.
     */
    final public void show(){
        try{
            
            // Record previous configuration entries in case we need to restore them.

            if (savedConfigurations == null){
                savedConfigurations = new HashMap<License, String>();
            }
            // The snapshot is rebuilt on every show, so Cancel only restores the state from when
            // the dialog was most recently opened.
            savedConfigurations.clear();
            for (License license : LicenseManager.listLicenses()){
                savedConfigurations.put(license,license.getConfiguration());
            }
            
            Components.centerOn(MessageDialog.getDefaultFrame(), dialog);
            dialog.setVisible(true);
        }
        catch (Exception e){
            // Any exception while listing licenses or reading their configurations ends up here
            // before setVisible, so the dialog is not shown and the user sees an error message.
            Message.printError(LicenseDialog.class.getSimpleName(),e,"Error reading license store.");
            
            String message = Settings.getLanguage(
                "license.popup.invalid_store",
                "An error occured while reading the license file.\n" +
                "Editing the license is not possible!"
            );
            
            String title = Settings.getLanguage("license.popup.title", "License");
            
            MessageDialog.showErrorDialog(
                LicenseManager.getDesktopContext().getLicenseParentComponent(), 
                message,
                title
            );
        }
    }

    @Override
    final public void actionPerformed(ToolAction action){
        if (action == closeAction){
            if (!request.isValid()){

                // In connect mode an invalid request leads straight to Start.exit(0) without any
                // confirmation question.
                boolean connect = mode.equalsIgnoreCase("connect");
        
                if (connect){
                    Start.exit(0);
                }

                String message = Settings.getLanguage(
                    "license.popup.invalid_confirm",
                    "Your application license is currently not valid.\n" + 
                    "Closing the license dialog will close the application.\n" +
                    "Are you sure you want to do this?"
                );

                String title = Settings.getLanguage(
                    "license.popup.title",
                    "License"
                );

                int code = MessageDialog.showQuestionDialog(licensePanel,message,title,1);

                // Only a return code of 1 hides the dialog; any other answer leaves it open so the
                // user can still fix the license.
                if (code == 1){
                    dialog.setVisible(false);
                }

            } else{
                // With a valid request the edits are kept, so the snapshot is dropped and the
                // dialog is hidden.
                savedConfigurations.clear();
                dialog.setVisible(false);
            }
        } else if (action == cancelAction){
            if (savedConfigurations != null){
                try{
                    for (License license : LicenseManager.listLicenses()){
                        // A license missing from the snapshot, for example one added while the
                        // dialog was open, gets null from the map and so has its configuration set
                        // to null.
                        String config = savedConfigurations.get(license);
                        license.setConfiguration(config);
                    }
                } catch (Exception e){
                    Message.printError(LicenseDialog.class.getSimpleName(), e, "Error restoring old configuration entries.");
                    // The finally block still runs after this return, so the snapshot is cleared
                    // and the dialog hidden even when the restore fails partway through.
                    return;
                } finally{
                    savedConfigurations.clear();
                    dialog.setVisible(false);
                }
            }
        }
    }
}
