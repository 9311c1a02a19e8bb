package com.torvibex.orbitx.uif.legendeditor.components;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that contains a scrollable list of legends, allowing the user to sort the legends.
 */
public final class SequencePanel implements ToolAction.Listener,
                                            ListSelectionListener {
    /** Parent editor manager. */
    private LegendEditorManager editorManager;

    /** List of model items, for the list. */
    private ArrayList<ItemHolder> items;

    /** List model. */
    private SequenceListModel listModel;

    /** Widget that shows the list. */
    private JList<ItemHolder> list;

    /** Action : moves an element up. */
    private ToolAction upAction;

    /** Action : moves an element down. */
    private ToolAction downAction;

    /** Panel that contains the sequence panel and some buttons. */
    private JPanel panel;

    /** Set containing the listeners of this sequence panel, to be informed about the current selection. */
    private ArrayList<SelectionListener> selectionListeners;

    /**
     * Creates a new sequence panel
     * @param editorManager Parent editor.
     */
    public SequencePanel(LegendEditorManager editorManager) {
        this.editorManager = editorManager;

        // 1. Creates the model & lists
        items = new ArrayList<ItemHolder>();
        // items is never reassigned: updateSequenceList clears and refills this same list in
        // place, then notifies listModel.
        listModel = new SequenceListModel(items);
        list = OrbitComponents.createList(listModel);
        list.getSelectionModel().addListSelectionListener((ListSelectionListener)this);
        // Single selection keeps getSelectedIndex unambiguous for the up and down actions.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = OrbitComponents.createScrollPane(list);
        scroll.setBorder(OrbitBorders.createLineBorder());
        
        // 2. Creates some actions
        upAction = ToolActionFactory.create("legendeditor_sequence_up", "datasetproperties.legend.general.sequence.up", "Up", "Move the item up", this);
        downAction = ToolActionFactory.create("legendeditor_sequence_down", "datasetproperties.legend.general.sequence.down", "Down", "Move the item down", this);

        // 3. Creates the button panel
        JPanel buttonPanel = OrbitComponents.createPanel (new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(upAction.createButton());
        buttonPanel.add(downAction.createButton());

        // 4. Creates the panel and its components
        panel = OrbitComponents.createPanel (new BorderLayout());
        panel.add(buttonPanel, BorderLayout.SOUTH);
        panel.add(scroll, BorderLayout.CENTER);
    }

    /**
     * Adds a listener to the sequence.
     */
    protected final void addSelectionListener(SelectionListener listener) {
        // The listener list is created on first registration; valueChanged skips notification
        // while it is still null.
        if (selectionListeners == null) {
            selectionListeners = new ArrayList<SelectionListener>();
        }
        selectionListeners.add(listener);
    }

    /**
     * Sets the enabled property.
     * @param enabled Value
     */
    public final void setEnabled(boolean enabled) {
        // Only the buttons are toggled; the list itself stays selectable.
        upAction.setEnabled(enabled);
        downAction.setEnabled(enabled);
    }

    /**
     * Returns the panel that contains the sequence panel.
     * @return Swing component.
     */
    public final JComponent getComponent() {
        return panel;
    }

    /**
     * Updates the array inside the model, and then
     * refreshes the list.
     */
    public final void updateSequenceList() {

        // Cleared first, so with no data set or no legend the list ends up empty.
        items.clear();
        if(editorManager.getDataSet() != null &&
           editorManager.getLegend() != null) {
            Legend legend = editorManager.getLegend();
            // Appends legends, last one first
            for (int i = legend.size() - 1; i >= 0; i--) {
                // Row r always maps to legend index size - 1 - r; with size 3, row 0 is legend
                // index 2.
                LegendSetup legendSetup = legend.get(i);
                // Fallback label, kept when the definition is missing or its lookup throws.
                String value = "Model " + legendSetup.getModelId();
                try {
                    // Adds the geometry of the model definition
                    ModelDefinition modelDefinition = editorManager.getDataSet().getModelDefinition(legendSetup.getModelId());
                    if(modelDefinition != null) {
                        value = "Model " + modelDefinition.getId() + " : " + modelDefinition.getUserName() + " (" + ModelDefinition.getGeometryDescription2(modelDefinition) + ")";
                    }
                }
                catch(Exception e) {
                    // The item is still added below, so rows stay aligned with legend indices even
                    // when a lookup fails.
                    Message.printError("SequencePanel", e, "Error while getting model definition");
                }
                items.add(new ItemHolder(legendSetup, value));
            }
        }

        // Updates the list
        listModel.fireDataChangedEvent();
    }

    // ---------------------------------------------------------
    // Actions

    /**
     * Event when an action is fired.
     * @param action Fired event.
     */
    @Override
    public final void actionPerformed(ToolAction action) {
        if (action == upAction) {
            int index = list.getSelectedIndex();
            // Row 0 is the last legend entry and cannot move higher; -1 means nothing is selected.
            if (index > 0) {
                Legend legend = editorManager.getLegend();
                // The list shows the legend in reverse order
                int indLegendSetup = legend.size() - 1 - index;
                LegendSetup item = legend.get(indLegendSetup);
                legend.remove(item);
                // With legend [a,b,c,d] and row 2: b (index 1) is removed, giving [a,c,d], then
                // reinserted at 2, giving [a,c,b,d]. b is now on row 1.
                legend.addAt(indLegendSetup + 1, item);
                // Rows are rebuilt before reselecting, so the selection follows the moved entry.
                updateSequenceList();
                list.setSelectedIndex(index - 1);
            }
        } else if (action == downAction) {
            int index = list.getSelectedIndex();
            if (index >= 0) {
                // The last row is legend index 0 and cannot move lower.
                if (index < items.size() - 1) {
                    Legend legend = editorManager.getLegend();
                    int indLegendSetup = legend.size() - 1 - index;
                    LegendSetup item = legend.get(indLegendSetup);
                    legend.remove(item);
                    // With [a,b,c,d] and row 1: c (index 2) is removed, giving [a,b,d], then
                    // reinserted at 1, giving [a,c,b,d]. c is now on row 2.
                    legend.addAt(indLegendSetup - 1, item);
                    updateSequenceList();
                    list.setSelectedIndex(index + 1);
                }
            }

        }
    }

    /**
     * Event when an item is selected.
     * @param event Event.
     */
    @Override
    public final void valueChanged(ListSelectionEvent event) {
        // Intermediate events are skipped, so listeners are told once per settled selection.
        if (event.getValueIsAdjusting()) {
            return;
        }
        if(selectionListeners != null) {
            for(SelectionListener listener : selectionListeners) {
                // The id passed is null when no row is selected, for example after the list is
                // emptied.
                listener.modelSelected(getSelectedModel());
            }
        }
    }

    /**
     * Returns the id of the selected model, or null if none...
     * @return Model id...
     */
    public final Long getSelectedModel() {
        ItemHolder item = list.getSelectedValue();
        if (item == null) {
            return null;
        }
        // Every item built by updateSequenceList holds a LegendSetup, so this cast holds for those
        // items.
        final LegendSetup legendSetup = (LegendSetup) item.getObject();
        return legendSetup.getModelId();
    }

    /**
     * Selection listener.
     */
    public interface SelectionListener {

        /**
         * The current selected model, by this editor, has changed...
         * @param modelId Model id ...
         */
        public void modelSelected(Long modelId);
        
    }

}
