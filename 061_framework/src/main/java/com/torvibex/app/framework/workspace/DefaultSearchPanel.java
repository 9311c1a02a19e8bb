package com.torvibex.app.framework.workspace;

import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The default implementation of the <code>SearchPanel</code> interface: a combo box of the item
 * titles above the component of the picked item.
 */
public class DefaultSearchPanel implements SearchPanel, ItemListener {

    // The components of the items, in the order of the combo box titles
    private List<JComponent> components;

    private DefaultComboBoxModel<String> comboBoxModel;
    private JComboBox<String> comboBox;

    // The panel holding the component of the picked item
    private JPanel contentPanel;

    // The root panel: combo box on top, content below
    private JPanel rootPanel;

    /**
     * Creates an instance of <code>DefaultSearchPanel</code>
     *
     * @param title The label shown before the combo box, or null for none
     */
    public DefaultSearchPanel(String title) {
        components = new ArrayList<JComponent>();

        comboBoxModel = new DefaultComboBoxModel<String>();
        comboBox = OrbitComponents.createComboBox(comboBoxModel);
        // Nothing to pick until the first item is added.
        comboBox.setEnabled(false);
        comboBox.addItemListener(this);

        JPanel comboBoxPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (title != null) {
            comboBoxPanel.add(OrbitComponents.createLabel(title + " "));
        }
        comboBoxPanel.add(comboBox);

        contentPanel = OrbitComponents.createPanel(new BorderLayout());

        rootPanel = OrbitComponents.createPanel(new BorderLayout());
        rootPanel.add(comboBoxPanel, BorderLayout.NORTH);
        rootPanel.add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Get the component that shows the search panel.
     *
     * @return The component
     */
    public JComponent getSearchComponent() {
        return rootPanel;
    }

    /**
     * Add an item to the search panel. The first item added is shown.
     *
     * @param title     The title shown in the combo box
     * @param component The component shown when the item is picked
     */
    @Override
    public void addItem(String title, JComponent component) {
        components.add(component);
        // The model selects its first element itself, which shows it through itemStateChanged.
        comboBoxModel.addElement(title);
        comboBox.setEnabled(true);
    }

    /**
     * Get the number of items in the search panel.
     *
     * @return The item count
     */
    public int getItemCount() {
        return components.size();
    }

    /**
     * Show the component of the picked item.
     *
     * @param e The event
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        int index = comboBox.getSelectedIndex();
        if (index < 0 || index >= components.size()) {
            return;
        }
        contentPanel.removeAll();
        contentPanel.add(components.get(index), BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
    }
}
