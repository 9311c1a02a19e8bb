/*
 * Lets the user pick an open data set, then one of its models, then an attribute of that model,
 * and collect "IN" conditions on the attribute's values in a list. All buttons and the two upper
 * combo boxes report to the single actionPerformed, which dispatches on the event source. Filling
 * cascades: fillDataSets refills the models, fillModels refills the attributes, and fillAttributes
 * clears the conditions, so conditions always belong to the model currently shown. Execute
 * combines every condition with the chosen AND/OR operator into one filter and hands it, with the
 * data set, to the object finder.
 */
package com.torvibex.orbitx.uif.querybuilder;

import com.torvibex.orbit.core.filter.ext.AttributeRestriction;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombinationFilter;
import com.torvibex.orbit.core.filter.ext.CombinedAttributeSetFilter;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinder;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Builds an attribute query on a model of an open data set: conditions "attribute IN values"
 * (values separated by ";"), all of which (AND) or any of which (OR) must hold. Executing the
 * query shows the objects found through the object finder.
 */
public final class QueryBuilder implements ActionListener {

    private final I_OrbitClient client;
    private final ObjectFinder finder;
    private final JComboBox<ItemHolder> dataSetCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
    private final JComboBox<ItemHolder> modelCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
    private final JComboBox<ItemHolder> attributeCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
    /**
     * The selected string is passed unchanged to CombinedAttributeSetFilter as the operator
     * joining all conditions; it is read only when the query is built.
     */
    private final JComboBox<String> operatorCombo = OrbitComponents.createComboBox(new String[] { "AND", "OR" });
    private final JTextField valuesField = OrbitComponents.createTextField(20);
    /**
     * Backs both the visible list and getQuery, so each entry shown is exactly one restriction of
     * the query.
     */
    private final DefaultListModel<Condition> conditions = new DefaultListModel<Condition>();
    private final JList<Condition> conditionList = new JList<Condition>(conditions);
    private final JButton refreshButton, addButton, removeButton, executeButton;
    private final JPanel panel;

    /**
     * @param client the client holding the open data sets
     * @param finder the finder showing the objects found
     */
    public QueryBuilder(I_OrbitClient client, ObjectFinder finder) {
        this.client = client;
        this.finder = finder;
        refreshButton = button("querybuilder.button.refresh", "Refresh");
        addButton = button("querybuilder.button.add", "Add");
        removeButton = button("querybuilder.button.remove", "Remove");
        executeButton = button("querybuilder.button.execute", "Execute");
        // Only the data set and model combos are listened to; changing the attribute or operator
        // triggers nothing and they are read later, on Add or Execute.
        dataSetCombo.addActionListener(this);
        modelCombo.addActionListener(this);

        JPanel choice = OrbitComponents.createPanel(new GridLayout(0, 1, 3, 3));
        choice.add(dataSetCombo);
        choice.add(modelCombo);
        JPanel condition = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT));
        condition.add(attributeCombo);
        condition.add(OrbitComponents.createLabel("IN"));
        condition.add(valuesField);
        condition.add(addButton);
        choice.add(condition);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(refreshButton);
        buttons.add(operatorCombo);
        buttons.add(removeButton);
        buttons.add(executeButton);

        panel = OrbitComponents.createPanel(new BorderLayout(5, 5));
        panel.add(choice, BorderLayout.NORTH);
        panel.add(OrbitComponents.createScrollPane(conditionList), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        // Called last so every combo exists; it cascades down to the attributes and leaves the
        // condition list empty.
        fillDataSets();
    }

    /* A button of the builder. */
    private JButton button(String key, String text) {
        // The label comes from the language settings under the key, falling back to the given
        // English text.
        JButton button = OrbitComponents.createButton(Settings.getLanguage(key, text));
        button.addActionListener(this);
        return button;
    }

    /**
     * @return the component of the builder
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * @return the data set queried (null when none)
     */
    public I_DataSet getDataSet() {
        // Each combo item wraps the real object with a display name; the cast relies on
        // fillDataSets having put an I_DataSet there.
        ItemHolder item = (ItemHolder) dataSetCombo.getSelectedItem();
        return (item == null) ? null : (I_DataSet) item.getObject();
    }

    /**
     * @return the model queried (null when none)
     */
    public ModelDefinition getModelDefinition() {
        ItemHolder item = (ItemHolder) modelCombo.getSelectedItem();
        return (item == null) ? null : (ModelDefinition) item.getObject();
    }

    /**
     * @return the query of the conditions, or null without data set, model or condition
     */
    public AttributeSetCombinationFilter getQuery() {
        I_DataSet dataSet = getDataSet();
        ModelDefinition model = getModelDefinition();
        // Without a data set, model or at least one condition there is nothing to query, and
        // execute treats null as "do nothing".
        if (dataSet == null || model == null || conditions.isEmpty()) {
            return null;
        }
        CombinedAttributeSetFilter combined = new CombinedAttributeSetFilter((String) operatorCombo.getSelectedItem());
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            // Each condition becomes one restriction; with conditions A.x IN (1; 2) and A.y IN (3)
            // under OR, an object matches if either holds.
            combined.add(new AttributeRestriction(c.setName, c.attributeName, "IN", c.values));
        }
        // The combined restrictions are bound to the data set by its name and to the model by its
        // id.
        return new AttributeSetCombinationFilter(dataSet.getDataSetName(), model.getId(), combined);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Sources are compared by reference, so each branch matches exactly one component created
        // in the constructor.
        Object source = event.getSource();
        if (source == refreshButton) {
            fillDataSets();
        } else if (source == dataSetCombo) {
            fillModels();
        } else if (source == modelCombo) {
            fillAttributes();
        } else if (source == addButton) {
            addCondition();
        } else if (source == removeButton) {
            // The index is -1 when nothing is selected, and then nothing is removed.
            int index = conditionList.getSelectedIndex();
            if (index >= 0) {
                conditions.remove(index);
            }
        } else if (source == executeButton) {
            execute();
        }
    }

    /* Lists the open data sets. */
    private void fillDataSets() {
        DefaultComboBoxModel<ItemHolder> items = new DefaultComboBoxModel<ItemHolder>();
        I_DataSet[] dataSets = client.listDataSets();
        // The null check in the loop condition turns a null array from the client into an empty
        // combo.
        for (int i = 0; dataSets != null && i < dataSets.length; i++) {
            items.addElement(new ItemHolder(dataSets[i], dataSets[i].getDataSetName()));
        }
        dataSetCombo.setModel(items);
        // The newly filled combo has a new selection, so the models must follow it.
        fillModels();
    }

    /* Lists the models of the data set; the conditions are cleared. */
    private void fillModels() {
        DefaultComboBoxModel<ItemHolder> items = new DefaultComboBoxModel<ItemHolder>();
        I_DataSet dataSet = getDataSet();
        if (dataSet != null) {
            try {
                // If listing fails, the error is logged and the combo keeps only the models added
                // before the failure, possibly none.
                ModelDefinition[] models = dataSet.getModelDefinitions();
                for (int i = 0; models != null && i < models.length; i++) {
                    String name = models[i].getUserName();
                    // The user name is preferred; the plain name is the fallback when it is null.
                    items.addElement(new ItemHolder(models[i], (name != null) ? name : models[i].getName()));
                }
            } catch (Exception e) {
                Message.printError("QueryBuilder", e, "Error while listing the models of " + dataSet.getDataSetName());
            }
        }
        modelCombo.setModel(items);
        fillAttributes();
    }

    /* Lists the attributes of the model ("set.attribute"); the conditions are cleared. */
    private void fillAttributes() {
        // Existing conditions name attributes of the previous model and would be invalid for the
        // new one.
        conditions.clear();
        DefaultComboBoxModel<ItemHolder> items = new DefaultComboBoxModel<ItemHolder>();
        ModelDefinition model = getModelDefinition();
        for (int s = 0; model != null && s < model.getAttributeSetCount(); s++) {
            AttributeSetDefinition set = model.getAttributeSet(s);
            for (int a = 0; a < set.size(); a++) {
                // The item's object is a two-element array, set name then attribute name, which
                // addCondition splits again; the label joins them as "set.attribute".
                items.addElement(new ItemHolder(new String[] { set.getName(), set.get(a).getName() },
                        set.getName() + "." + set.get(a).getName()));
            }
        }
        attributeCombo.setModel(items);
    }

    /* Adds the condition typed: the values are converted to the attribute type. */
    private void addCondition() {
        ItemHolder item = (ItemHolder) attributeCombo.getSelectedItem();
        ModelDefinition model = getModelDefinition();
        if (item == null || model == null) {
            return;
        }
        String[] names = (String[]) item.getObject();
        // The attribute definition is looked up again from the model by name to convert the typed
        // text to its type.
        AttributeSetDefinition set = model.findAttributeSet(names[0]);
        AttributeDefinition attribute = set.get(set.indexOf(names[1]));
        ArrayList<Object> values = new ArrayList<Object>();
        // Texts are split on ";" and each part trimmed, so "1; 2;3" gives the three values 1, 2
        // and 3 converted by the attribute.
        String[] texts = valuesField.getText().split(";");
        try {
            for (int i = 0; i < texts.length; i++) {
                values.add(attribute.valueFromString(texts[i].trim()));
            }
        } catch (RuntimeException e) {
            MessageDialog.showErrorDialog(panel, "'" + valuesField.getText() + "' is no value of " + item, "Error");
            return;
        }
        conditions.addElement(new Condition(names[0], names[1], values.toArray()));
        // The field is cleared only after a successful add.
        valuesField.setText("");
    }

    /* Runs the query through the finder. */
    private void execute() {
        // An incomplete query returns silently, without any message.
        AttributeSetCombinationFilter query = getQuery();
        if (query == null) {
            return;
        }
        try {
            // The busy cursor is set inside the try so the finally always clears it, whether the
            // finder succeeds or throws.
            CursorManager.setBusyCursor();
            finder.find(getDataSet(), query);
        } catch (Exception e) {
            // A failure is both logged and shown to the user in a dialog over the builder panel.
            Message.printError("QueryBuilder", e, "Error while executing the query");
            MessageDialog.showErrorDialog(panel, "Error while executing the query", "Error");
        } finally {
            CursorManager.clearBusyCursor();
        }
    }

    /**
     * A condition: an attribute of a set and its accepted values.
     */
    private static final class Condition {
        /**
         * Names are stored instead of definitions; getQuery passes them straight into the
         * restriction.
         */
        private final String setName;
        private final String attributeName;
        private final Object[] values;

        Condition(String setName, String attributeName, Object[] values) {
            this.setName = setName;
            this.attributeName = attributeName;
            this.values = values;
        }

        @Override
        public String toString() {
            // This text is what the JList shows; set "A", attribute "x" and values [1, 2] give
            // "A.x IN (1; 2)".
            StringBuilder text = new StringBuilder(setName + "." + attributeName + " IN (");
            for (int i = 0; i < values.length; i++) {
                text.append((i > 0) ? "; " : "").append(values[i]);
            }
            return text.append(")").toString();
        }
    }
}
