package com.torvibex.orbitx.uif.crschooser;

import com.torvibex.orbit.core.coordinate.system.CRSDescription;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog to choose a coordinate reference system: the systems chosen lately come first, then
 * all known systems; a filter text narrows the list by code or name.
 */
public final class CRSChooser implements ActionListener, DocumentListener {

    /** A row of the list: a code with its description. */
    private static final class Item {
        final String code;
        final String text;

        Item(String code, String text) {
            this.code = code;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final CRSItemsManager itemsManager;
    private final ArrayList<Item> allItems = new ArrayList<Item>();
    private final DefaultListModel<Item> listModel = new DefaultListModel<Item>();
    private final JList<Item> list;
    private final JTextField filterField;
    private final JButton okButton;
    private final JButton cancelButton;
    private final JButton noneButton;
    private JDialog dialog;
    private String result;

    private CRSChooser(CRSItemsManager itemsManager, String current, boolean allowNone) {
        this.itemsManager = itemsManager;
        this.result = current;

        /* The recent codes, then every known system. */
        ArrayList<String> recentCodes = new ArrayList<String>();
        for (String code : itemsManager.getRecentCRSs()) {
            recentCodes.add(code);
            allItems.add(new Item(code, CRSUtil.describeCRS(code)));
        }
        try {
            for (CRSDescription description : CRSFactory.listAllCRS()) {
                String code = Integer.toString(description.getCode());
                if (!recentCodes.contains(code)) {
                    allItems.add(new Item(code, code + " - " + description.getName()));
                }
            }
        } catch (RuntimeException e) {
            Message.printError("CRSChooser", e, "Error while listing the coordinate reference systems");
        }

        filterField = OrbitComponents.createTextField(20);
        filterField.getDocument().addDocumentListener(this);
        list = OrbitComponents.createList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    choose(list.getSelectedValue().code);
                }
            }
        });
        okButton = OrbitComponents.createButton(Settings.getLanguage("uif.crschooser.ok", "OK"));
        okButton.addActionListener(this);
        cancelButton = OrbitComponents.createButton(Settings.getLanguage("uif.crschooser.cancel", "Cancel"));
        cancelButton.addActionListener(this);
        noneButton = allowNone ? OrbitComponents.createButton(Settings.getLanguage("uif.crschooser.clear", "No CRS")) : null;
        if (noneButton != null) {
            noneButton.addActionListener(this);
        }
        fillList();
        selectCode(current);
    }

    /**
     * Let the user choose a CRS; the user may also choose none.
     *
     * @param desktop the desktop, whose recent CRSs are offered first
     * @param parent the component the dialog is shown over
     * @param current the current CRS code (may be null)
     * @return the chosen code, null for none, or the current code when the user cancelled
     */
    public static String editCRS(UIFDesktop desktop, Component parent, String current) {
        return editCRS(desktop, parent, current, true);
    }

    /**
     * Let the user choose a CRS.
     *
     * @param desktop the desktop, whose recent CRSs are offered first
     * @param parent the component the dialog is shown over
     * @param current the current CRS code (may be null)
     * @param allowNone true to let the user choose no CRS
     * @return the chosen code (null for none), or the current code when the user cancelled
     */
    public static String editCRS(UIFDesktop desktop, Component parent, String current, boolean allowNone) {
        CRSItemsManager itemsManager = (desktop == null) ? null : desktop.getCRSItemsManager();
        if (itemsManager == null) {
            itemsManager = new CRSItemsManager();
            if (desktop != null) {
                desktop.setCRSItemsManager(itemsManager);
            }
        }
        CRSChooser chooser = new CRSChooser(itemsManager, current, allowNone);
        chooser.show(parent);
        return chooser.result;
    }

    private void show(Component parent) {
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
        if (noneButton != null) {
            buttons.add(noneButton);
        }
        buttons.add(okButton);
        buttons.add(cancelButton);
        JScrollPane scroll = OrbitComponents.createScrollPane(list);
        scroll.setPreferredSize(new Dimension(420, 300));
        JPanel content = OrbitComponents.createPanel(new BorderLayout(5, 5));
        content.setBorder(new EmptyBorder(5, 5, 5, 5));
        content.add(filterField, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog = MessageDialog.createDialog(parent, OrbitNaming.getTextChooseCRS(), true, content);
        dialog.setVisible(true);
    }

    /** Show the items matching the filter text. */
    private void fillList() {
        String filter = filterField.getText().trim().toLowerCase();
        listModel.clear();
        for (Item item : allItems) {
            if (filter.length() == 0 || item.text.toLowerCase().contains(filter)) {
                listModel.addElement(item);
            }
        }
    }

    private void selectCode(String code) {
        for (int i = 0; i < listModel.size(); i++) {
            if (listModel.get(i).code.equals(code)) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                return;
            }
        }
    }

    private void choose(String code) {
        result = code;
        if (code != null) {
            itemsManager.addRecentCRS(code);
        }
        dialog.dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            Item item = list.getSelectedValue();
            if (item != null) {
                choose(item.code);
            }
        } else if (e.getSource() == noneButton) {
            choose(null);
        } else if (e.getSource() == cancelButton) {
            dialog.dispose();
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        fillList();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        fillList();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        fillList();
    }

}
