package com.torvibex.app.ext.mapping.logging;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Window showing the log of a mapping resource as a table, one row an entry, in date order.
 * Its refresh button reads the log file again and tells the listener.
 */
public final class LogWindow {

    /** The component the window belongs to. */
    private final JComponent owner;
    /** The listener told when the log was read again. */
    private final ILoggingListener listener;
    /** The table rows. */
    private final DefaultTableModel model;
    /** The title of the resource shown. */
    private final JLabel titleLabel;
    /** The window, created when first shown. */
    private JDialog dialog;
    /** The kind of resource shown. */
    private String type;
    /** The declaration of the resource shown, or null. */
    private ProjectDeclaration projectDeclaration;

    /**
     * Creates the window; it is shown by {@link #setVisible(JComponent, boolean)}.
     * @param owner the component the window belongs to
     * @param listener the listener told when the log was read again
     */
    public LogWindow(JComponent owner, ILoggingListener listener) {
        this.owner = owner;
        this.listener = listener;
        this.model = new DefaultTableModel(new Object[] {
                Settings.getLanguage("mapping.log.column.action", "Action"),
                Settings.getLanguage("mapping.log.column.date", "Date"),
                Settings.getLanguage("mapping.log.column.user", "User"),
                Settings.getLanguage("mapping.log.column.user_os", "OS user"),
                Settings.getLanguage("mapping.log.column.details", "Details") }, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        this.titleLabel = OrbitComponents.createLabel(" ");
    }

    /**
     * Show the log of a mapping resource; null values clear the window.
     * @param type the kind of resource, e.g. "run"
     * @param projectDeclaration the declaration of the resource, or null
     * @param logObject the log, or null
     */
    public void setLogging(String type, ProjectDeclaration projectDeclaration, LogObject logObject) {
        this.type = type;
        this.projectDeclaration = projectDeclaration;
        titleLabel.setText((projectDeclaration == null) ? " " : type + " : " + projectDeclaration.getName());
        model.setRowCount(0);
        if (logObject == null) {
            return;
        }
        /* Rows in date order; the stored dates sort as text. */
        I_DataObject[] entries = logObject.getAllEntries();
        String[][] rows = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            rows[i] = toRow(entries[i]);
        }
        Arrays.sort(rows, Comparator.comparing((String[] row) -> row[1]));
        for (String[] row : rows) {
            model.addRow(row);
        }
    }

    /**
     * Show or hide the window.
     * @param component the component to place the window at
     * @param visible true to show it
     */
    public void setVisible(JComponent component, boolean visible) {
        if (dialog == null) {
            if (!visible) {
                return;
            }
            dialog = createDialog();
        }
        if (visible) {
            dialog.setLocationRelativeTo(component);
        }
        dialog.setVisible(visible);
    }

    /* The row of an entry: its kind, date, user, OS user and the other values as "header: value". */
    private static String[] toRow(I_DataObject entry) {
        String[] headers;
        String[] values;
        try {
            headers = (String[]) entry.getClass().getMethod("getHeaders").invoke(entry);
            values = (String[]) entry.getClass().getMethod("getObjects").invoke(entry);
        } catch (Exception e) {
            throw new IllegalStateException("LogWindow : no log entry: " + entry, e);
        }
        /* The info (date, user, OS user) comes last. */
        int n = values.length - 3;
        ArrayList<String> details = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            if (values[i] != null && values[i].length() != 0) {
                details.add(headers[i] + ": " + values[i]);
            }
        }
        String action = entry.getClass().getSimpleName().replace("LogObject", "");
        return new String[] { action, values[n], values[n + 1], values[n + 2], String.join("; ", details) };
    }

    /* Read the log of the shown resource again and tell the listener. */
    private void reload() {
        if (projectDeclaration == null) {
            return;
        }
        File directory = new File(projectDeclaration.getProjectFile()).getParentFile();
        Message.print("LogWindow", "Reading the log of '" + directory + "'");
        setLogging(type, projectDeclaration, new AccessLog(directory).readLogObject());
        listener.refresh(projectDeclaration);
    }

    /* The window: title, table and the refresh and close buttons. */
    private JDialog createDialog() {
        JDialog window = new JDialog(SwingUtilities.getWindowAncestor(owner),
                Settings.getLanguage("mapping.log.title", "Log"));
        JPanel panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton refreshButton = OrbitComponents.createButton(Settings.getLanguage("mapping.log.refresh", "Refresh"));
        refreshButton.addActionListener(e -> reload());
        JButton closeButton = OrbitComponents.createButton(Settings.getLanguage("mapping.log.close", "Close"));
        closeButton.addActionListener(e -> window.setVisible(false));
        buttons.add(refreshButton);
        buttons.add(closeButton);
        panel.add(buttons, BorderLayout.SOUTH);
        window.setContentPane(panel);
        window.setSize(720, 360);
        return window;
    }
}
