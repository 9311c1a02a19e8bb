/*
 * Fills three combo boxes: open, vector, structure-editable data sets from the DataSetList, the
 * point models of the chosen data set, and the libraries known to SymbolLibraryManager. clear
 * refills all of them, choosing another data set refills the models, and any change tells the
 * registered listeners which data set and model are now chosen. The step counts as complete only
 * when a data set, a model and a library are all chosen. An updating flag keeps the action events
 * that the combo boxes fire while they are refilled from reaching the listeners in the middle of a
 * refill.
 */
package com.torvibex.orbitx.uif.datasetproperties.create.symbol;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The first step of the symbol wizard: the data set and point model whose symbols become
 * dynamic, and the symbol library they are taken from.
 */
public final class ChooseLibraryStep extends AbstractWizardStep implements ActionListener {

    /**
     * Listener to the model chosen.
     */
    public interface Listener {
        /** Another data set or model was chosen (null when there is none). */
        public void modelSelected(I_DataSet dataSet, ModelDefinition model);
    }

    private final DataSetList dataSetList;
    /**
     * Told of each change by modelChanged, in order of registration.
     */
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private final JComboBox<ItemHolder> dataSetCombo;
    private final JComboBox<ItemHolder> modelCombo;
    private final JComboBox<ItemHolder> libraryCombo;
    /**
     * True while the combo boxes are refilled in code; actionPerformed then ignores their events,
     * and the caller reports the result once afterwards.
     */
    private boolean updating;

    /**
     * @param wizard the symbol wizard
     * @param dataSetList the list the data sets are chosen from
     */
    public ChooseLibraryStep(I_Wizard wizard, DataSetList dataSetList) {
        super(wizard, Settings.getLanguage("uif.symbolwizard.library.username", "Library"),
                Settings.getLanguage("uif.symbolwizard.library.description",
                        "Choose the point model and the symbol library of its symbols."));
        this.dataSetList = dataSetList;
        // The three combo boxes start empty and all send their events to this step; clear fills
        // them.
        dataSetCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        dataSetCombo.addActionListener(this);
        modelCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        modelCombo.addActionListener(this);
        libraryCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        libraryCombo.addActionListener(this);

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, getDescription(), 8);
        JPanel fields = OrbitComponents.createPanel(new TableLayout(2));
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.symbolwizard.library.dataset", "Dataset") + " : "));
        fields.add(dataSetCombo);
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.symbolwizard.library.model", "Model") + " : "));
        fields.add(modelCombo);
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.symbolwizard.library.library", "Symbol library") + " : "));
        fields.add(libraryCombo);
        WizardStyle.component(panel, fields);
        setComponent(panel);
    }

    public void addModelSelectionListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeModelSelectionListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Fill the choices again from the data set list and the symbol libraries. */
    public void clear() {
        // removeAllItems and addItem fire action events on the combo boxes; the flag makes
        // actionPerformed ignore them until the refill is done.
        updating = true;
        try {
            dataSetCombo.removeAllItems();
            for (DataSetItem item : dataSetList.list()) {
                I_DataSet dataSet = item.getDataSet();
                // Null or closed data sets are skipped, and only vector data sets whose structure
                // can be edited are offered.
                if (dataSet != null && !dataSet.isClosed() && ResourceUtils.isVectorDataSet(dataSet)
                        && dataSet.isStructureEditable()) {
                    dataSetCombo.addItem(new ItemHolder(dataSet, item.getTitle()));
                }
            }
            libraryCombo.removeAllItems();
            for (SymbolLibraryWrapper wrapper : SymbolLibraryManager.getLibraries()) {
                libraryCombo.addItem(new ItemHolder(wrapper, wrapper.getName()));
            }
            // Runs after the data set combo is filled, so the models offered belong to the data
            // set the combo now selects.
            fillModels();
        } finally {
            // Reset in finally, so an exception from the list or the libraries can't leave all
            // later combo events ignored.
            updating = false;
        }
        // Runs once after the refill, outside the flag, so the listeners and the completed state
        // see the final choices even though the refill's own events were ignored.
        modelChanged();
    }

    /** Offer the point models of the chosen data set. */
    private void fillModels() {
        modelCombo.removeAllItems();
        I_DataSet dataSet = getDataSet();
        // With no data set chosen the model combo stays empty, so getModel returns null.
        if (dataSet == null) {
            return;
        }
        try {
            for (ModelDefinition model : dataSet.getModelDefinitions()) {
                // Only models of point geometry are offered.
                if (model.getSpatialGeometry() == ModelDefinition.POINT) {
                    modelCombo.addItem(new ItemHolder(model, model.getUserName()));
                }
            }
        } catch (Exception e) {
            // A failure while reading the models is reported, the models added before it stay
            // offered, and the step goes on.
            Message.printError("ChooseLibraryStep", e, "Error while reading the models of '" + dataSet.getDataSetName() + "'");
        }
    }

    /** Get the data set chosen (null for none). */
    public I_DataSet getDataSet() {
        ItemHolder holder = (ItemHolder) dataSetCombo.getSelectedItem();
        return (holder == null) ? null : (I_DataSet) holder.getObject();
    }

    /** Get the model chosen (null for none). */
    public ModelDefinition getModel() {
        ItemHolder holder = (ItemHolder) modelCombo.getSelectedItem();
        return (holder == null) ? null : (ModelDefinition) holder.getObject();
    }

    /** Get the symbol library chosen (null for none). */
    public SymbolLibrary getSymbolLibrary() throws Exception {
        ItemHolder holder = (ItemHolder) libraryCombo.getSelectedItem();
        // The library is only fetched from its wrapper here, and that call may throw, hence the
        // declared Exception.
        return (holder == null) ? null : ((SymbolLibraryWrapper) holder.getObject()).getLibrary();
    }

    /** Tell the listeners the model chosen; the step is complete once a library is chosen too. */
    private void modelChanged() {
        I_DataSet dataSet = getDataSet();
        ModelDefinition model = getModel();
        // The library combo is checked by its selected item, so no library is fetched here and
        // this check can't throw.
        setCompleted(dataSet != null && model != null && libraryCombo.getSelectedItem() != null);
        // Loops over a copy, so a listener may add or remove listeners during the call without
        // upsetting the loop.
        for (Listener listener : listeners.toArray(new Listener[0])) {
            listener.modelSelected(dataSet, model);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (updating) {
            return;
        }
        // A new data set refills the models under the flag, so the model combo's events from that
        // refill are ignored. The single modelChanged below then reports the new data set with its
        // newly selected model. Changes in the model or library combo skip the refill and are only
        // reported.
        if (e.getSource() == dataSetCombo) {
            updating = true;
            try {
                fillModels();
            } finally {
                updating = false;
            }
        }
        modelChanged();
    }

}
