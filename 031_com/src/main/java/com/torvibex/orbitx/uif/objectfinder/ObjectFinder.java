package com.torvibex.orbitx.uif.objectfinder;

import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AttributeRestriction;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombinationFilter;
import com.torvibex.orbit.core.filter.ext.CombinedAttributeSetFilter;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Finds the objects of the open data sets having an attribute whose value (as text) is the
 * value typed. The objects found fill the result list and become the selection, and the view
 * zooms to them. Queries built elsewhere (query builder) are run through it too.
 */
public final class ObjectFinder implements ActionListener {

    private final ObjectList results;
    private final UIFApplication application;
    private final ObjectList selection;
    private final JTextField valueField;
    private final JButton findButton;
    private final JLabel resultLabel;
    private final JPanel panel;

    /**
     * @param results the list receiving the objects found
     * @param application the application (gives the open data sets)
     * @param selection the selection list, replaced with the objects found (may be null)
     */
    public ObjectFinder(ObjectList results, UIFApplication application, ObjectList selection) {
        this.results = results;
        this.application = application;
        this.selection = selection;
        valueField = OrbitComponents.createTextField(25);
        valueField.addActionListener(this);
        findButton = OrbitComponents.createButton(Settings.getLanguage("objectfinder.button.find", "Find"));
        findButton.addActionListener(this);
        resultLabel = OrbitComponents.createLabel(" ");
        panel = OrbitComponents.createPanel(new BorderLayout(5, 5));
        panel.add(OrbitComponents.createLabel(Settings.getLanguage("objectfinder.label.value", "Value")),
                BorderLayout.WEST);
        panel.add(valueField, BorderLayout.CENTER);
        panel.add(findButton, BorderLayout.EAST);
        panel.add(resultLabel, BorderLayout.SOUTH);
    }

    /**
     * @return the component of the finder
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * @param value the value to find
     */
    public void setFindValue(String value) {
        valueField.setText((value == null) ? "" : value);
    }

    /**
     * Finds the objects having an attribute of the value typed, in every open data set.
     */
    public void doFind() {
        String value = valueField.getText().trim();
        if (value.length() == 0) {
            return;
        }
        ArrayList<ObjectWrapper> found = new ArrayList<ObjectWrapper>();
        I_DataSet[] dataSets = application.getOrbitClient().listDataSets();
        for (int d = 0; dataSets != null && d < dataSets.length; d++) {
            try {
                ModelDefinition[] models = dataSets[d].getModelDefinitions();
                for (int m = 0; models != null && m < models.length; m++) {
                    CombinedAttributeSetFilter anyAttribute = new CombinedAttributeSetFilter("or");
                    boolean hasAttributes = false;
                    for (int s = 0; s < models[m].getAttributeSetCount(); s++) {
                        AttributeSetDefinition set = models[m].getAttributeSet(s);
                        for (int a = 0; a < set.size(); a++) {
                            anyAttribute.add(new AttributeRestriction(set.getName(), set.get(a).getName(), "IN",
                                    new Object[] { value }));
                            hasAttributes = true;
                        }
                    }
                    if (hasAttributes) {
                        found.addAll(filter(dataSets[d],
                                new AttributeSetCombinationFilter(dataSets[d].getDataSetName(), models[m].getId(), anyAttribute)));
                    }
                }
            } catch (Exception e) {
                Message.printError("ObjectFinder", e, "Error while searching " + dataSets[d].getDataSetName());
            }
        }
        showResults(found.toArray(new ObjectWrapper[0]));
    }

    /**
     * Runs a query on a data set and shows the objects found.
     *
     * @param dataSet the data set
     * @param filter the query
     * @throws Exception when the data set cannot be filtered
     */
    public void find(I_DataSet dataSet, ObjectFilter filter) throws Exception {
        showResults(filter(dataSet, filter).toArray(new ObjectWrapper[0]));
    }

    /* The objects of a data set passing a filter. */
    private static ArrayList<ObjectWrapper> filter(I_DataSet dataSet, ObjectFilter filter) throws Exception {
        ArrayList<ObjectWrapper> found = new ArrayList<ObjectWrapper>();
        ObjectHolder[] holders = dataSet.filterObjects(filter);
        for (int i = 0; holders != null && i < holders.length; i++) {
            found.add(ObjectWrapper.fromHolder(dataSet, holders[i]));
        }
        return found;
    }

    /* Puts the objects found in the lists and zooms to them. */
    private void showResults(ObjectWrapper[] found) {
        resultLabel.setText(found.length + " " + Settings.getLanguage("objectfinder.label.found", "object(s) found"));
        Message.print("ObjectFinder", found.length + " objects found");
        results.clearActiveObject();
        results.replace(found);
        if (selection != null) {
            selection.replace(found);
        }
        if (found.length > 0) {
            try {
                results.zoomTo();
            } catch (Exception e) {
                Message.printError("ObjectFinder", e, "Error while zooming to the objects found");
            }
        }
    }

    /**
     * Find on Enter in the value field and on the Find button.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            CursorManager.setBusyCursor();
            doFind();
        } finally {
            CursorManager.clearBusyCursor();
        }
    }
}
