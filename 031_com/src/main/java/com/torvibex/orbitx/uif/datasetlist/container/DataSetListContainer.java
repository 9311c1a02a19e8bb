package com.torvibex.orbitx.uif.datasetlist.container;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.state.DataSetListState;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows a dataset list with several named views of it. Each view is a
 * {@link DataSetListState}: choosing a view stores the flags of the rows in the view left and
 * applies those of the chosen one. A data set added to or removed from the list is added to or
 * removed from the other views as well.
 */
public final class DataSetListContainer implements ActionListener {

    private final DataSetList list;
    private final ArrayList<DataSetListState> states = new ArrayList<DataSetListState>();
    private DataSetListState selected;

    private final JPanel panel;
    private final JComboBox<String> selector;
    /** Set while the selector is refilled, so that its events are ignored */
    private boolean updatingSelector;

    /**
     * @param list the dataset list shown
     * @param firstName the name of the first view, holding the current flags of the list
     */
    public DataSetListContainer(DataSetList list, String firstName) {
        this.list = list;
        selected = new DataSetListState(list, firstName);
        states.add(selected);

        selector = new JComboBox<String>();
        selector.addActionListener(this);
        panel = new JPanel(new BorderLayout());
        panel.add(selector, BorderLayout.NORTH);
        panel.add(list.getComponent(), BorderLayout.CENTER);
        updateSelector();
    }

    /** Get the component showing the view selector and the list. */
    public JComponent getComponent() {
        return panel;
    }

    /** Get the views, in the order they were added. */
    public DataSetListState[] getLists() {
        return states.toArray(new DataSetListState[0]);
    }

    /** Find a view by name (null when there is none). */
    public DataSetListState findListByName(String name) {
        for (DataSetListState state : states) {
            if (state.getName().equals(name)) {
                return state;
            }
        }
        return null;
    }

    /** Get the view shown. */
    public DataSetListState getSelectedList() {
        return selected;
    }

    /**
     * Show a view: the flags of the list are stored in the view shown so far, and those of the
     * named view are applied. An unknown name changes nothing.
     */
    public void setSelectedList(String name) {
        DataSetListState state = findListByName(name);
        if (state == null || state == selected) {
            return;
        }
        selected.capture(list);
        selected = state;
        selected.apply(list);
        updateSelector();
    }

    /**
     * Add a view holding the current flags of the list. The name is made unique by a number
     * when a view of that name exists.
     *
     * @param name the name of the new view
     * @param select true to show the new view
     */
    public void addList(String name, boolean select) {
        String unique = name;
        for (int i = 2; findListByName(unique) != null; i++) {
            unique = name + " " + i;
        }
        selected.capture(list);
        DataSetListState state = new DataSetListState(list, unique);
        states.add(state);
        if (select) {
            selected = state;
        }
        updateSelector();
    }

    /**
     * Remove a view. The last view is kept; when the view shown is removed, the first remaining
     * one is shown.
     */
    public void removeList(String name) {
        DataSetListState state = findListByName(name);
        if (state == null || states.size() <= 1) {
            return;
        }
        states.remove(state);
        if (state == selected) {
            selected = states.get(0);
            selected.apply(list);
        }
        updateSelector();
    }

    /** Rename a view; nothing happens when the new name is taken or the view is unknown. */
    public void renameList(String name, String newName) {
        DataSetListState state = findListByName(name);
        if (state == null || newName == null || findListByName(newName) != null) {
            return;
        }
        state.setName(newName);
        updateSelector();
    }

    /**
     * Add a data set to, or remove it from, the views not shown, after it was added to or
     * removed from the list.
     *
     * @param add true when the data set was added
     * @param dataSet the data set
     */
    public void refreshDataSetToOtherStates(boolean add, I_DataSet dataSet) {
        if (dataSet == null) {
            return;
        }
        DataSetItem item = list.find(dataSet);
        for (DataSetListState state : states) {
            if (state == selected) {
                continue;
            }
            if (add) {
                if (item != null) {
                    state.addDataSet(item);
                }
            } else {
                state.removeDataSet(dataSet.getDataSetName());
            }
        }
    }

    private void updateSelector() {
        updatingSelector = true;
        try {
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
            for (DataSetListState state : states) {
                model.addElement(state.getName());
            }
            model.setSelectedItem(selected.getName());
            selector.setModel(model);
            selector.setVisible(states.size() > 1);
            panel.revalidate();
        } finally {
            updatingSelector = false;
        }
    }

    /** The user chose a view in the selector. */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (updatingSelector || selector.getSelectedItem() == null) {
            return;
        }
        setSelectedList(selector.getSelectedItem().toString());
    }

}
