package com.torvibex.plugin.wsc.util;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Dialog editing the login of a service connection: the "UserName" and "Password" connection
 * properties.
 */
public final class EditLoginDialog {
    /** Parent component of the dialog. */
    private Component owner;

    /**
     * Creates a login dialog.
     * @param owner Parent component of the dialog, or null.
     */
    public EditLoginDialog(final Component owner) {
        this.owner = owner;
    }

    /**
     * Shows the dialog and stores the login in the properties when it is accepted.
     * @param properties Connection properties.
     * @param editLogin False when the login is not to be edited: nothing is shown.
     * @return False when the dialog was cancelled, so the connection must not change.
     */
    public boolean show(final Properties properties, final boolean editLogin) {
        if (!editLogin) {
            return true;
        }
        JTextField userName = new JTextField(properties.getProperty("UserName", ""), 20);
        JPasswordField password = new JPasswordField(properties.getProperty("Password", ""), 20);
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.add(new JLabel("User name"));
        panel.add(userName);
        panel.add(new JLabel("Password"));
        panel.add(password);
        int answer = JOptionPane.showConfirmDialog(this.owner, panel, "Login", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return false;
        }
        properties.setProperty("UserName", userName.getText().trim());
        properties.setProperty("Password", new String(password.getPassword()));
        return true;
    }
}
