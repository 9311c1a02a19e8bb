package com.torvibex.app.ext.inventory_suite.model;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box with the themes of the inventory suite: the " - choose - " entry first, then the
 * description of each theme, with the first entry selected.
 */
public class ThemeComboBox {

    private final InventorySuiteClient client;
    private final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
    private final JComboBox<String> comboBox;

    /**
     * Creates the combo box and fills it with the themes of the client.
     * @param client the inventory suite
     */
    public ThemeComboBox(InventorySuiteClient client) {
        this.client = client;
        this.comboBox = OrbitComponents.createComboBox(model);
        fill();
    }

    /**
     * Refills the combo box with the " - choose - " entry and the theme descriptions.
     */
    public final void fill() {
        model.removeAllElements();
        model.addElement(InventorySuiteClient.CHOOSE_THEME);
        try {
            for (String description : client.getDescriptions()) {
                model.addElement(description);
            }
        } catch (Exception e) {
            /* Themes not loaded yet: only the choose entry. */
            Message.printError("ThemeComboBox", e, "Error while get the themes.");
        }
    }

    /**
     * @return the combo box
     */
    public JComboBox getComboBox() {
        return comboBox;
    }
}
