/*
 * Provides a combo box that lists the models of a set of datasets. The list is filtered by
 * visibility, dataset kind, spatial object type and, optionally, projected CRS, and the chosen
 * dataset and model are reported to a Listener. Datasets come from a DataSetList when one is
 * bound, else from an I_OrbitClient, else from whatever setDataSet left in the list. Every filter
 * setter and every dataset or list event ends in refreshComboBox, which snapshots the selection,
 * rebuilds the items through collectDataSets and refillComboBox, and then reselects the same
 * dataset name and model id. The refreshing flag shared by refreshComboBox and actionPerformed
 * keeps that rebuild from reaching the Listener.
 */
package com.torvibex.orbitx.uif.util.selection;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Registers itself as the client's dataset listener, the DataSetList's listener and the combo
 * box's action listener, so one object both receives source changes and turns user picks into
 * Listener calls.
 */
public final class DataSetModelSelectionBox implements I_DataSetListener, DataSetList.Listener, ActionListener {

    /**
     * May be null; every call site checks for null, so without a listener selections are only
     * shown.
     */
    private Listener listener;
    /**
     * refillComboBox puts the localized placeholder String at index 0 and an ItemHolder wrapping a
     * ModelReference at each later index, which is why readers test for String before casting.
     */
    private JComboBox<Object> comboBox;
    /**
     * Datasets the next refill draws models from. collectDataSets rebuilds this from the bound
     * source, while setDataSet fills it directly; null entries are kept here and skipped later.
     */
    private List<I_DataSet> dataSets;
    /**
     * When true, each label gets a suffix from getModelSpatialDescription, for example " (Area)".
     */
    private boolean showSpatialDescription = false;
    /**
     * Together with showInvisible, these are checked only for datasets taken from a DataSetList,
     * not for client datasets.
     */
    private boolean showVisible = true;
    private boolean showInvisible = true;
    /**
     * After either setter runs, at most one of typeWhitelist and typeBlacklist is non-null,
     * because each setter clears the other; both are compared with ModelDefinition spatial object
     * types.
     */
    private int[] typeWhitelist = null;
    private int[] typeBlacklist = null;
    /**
     * Together with hidePointCloudTypes, this drops whole datasets that ResourceUtils classifies
     * as image or point cloud before any of their models are read.
     */
    private boolean hideImageTypes = false;
    private boolean hidePointCloudTypes = false;
    /**
     * When true, models are dropped if the dataset's CRS string resolves to a CRS that is not
     * projected.
     */
    private boolean checkProjectedCRS = false;
    /**
     * When both sources are set, collectDataSets reads only dataSetList.
     */
    private I_OrbitClient client;
    private DataSetList dataSetList;
    /**
     * Set around refillComboBox and setModel inside refreshComboBox, so that actionPerformed
     * ignores selection changes made while rebuilding.
     */
    private boolean refreshing = false;
    /**
     * Together with selectedModel, this is the selection captured before a refill and used to
     * reselect the same entry afterwards.
     */
    private I_DataSet selectedDataSet;
    private ModelDefinition selectedModel;

    public interface Listener{

        /**
         * Called with a null dataset and model when the placeholder is chosen or nothing is
         * selected.
         */
        void modelSelected(DataSetModelSelectionBox modelBox, I_DataSet dataSet, ModelDefinition model);
    }

    //Reference to dataset & model
    class ModelReference{
        /**
         * Creates the model reference
         * @param dataSet
         * @param model
         */
        public ModelReference(I_DataSet dataSet, ModelDefinition model){
            this.dataSet = dataSet;
            this.model = model;
        }

        /**
         * Checks if dataset is closed
         * @return
         */
        final boolean isDataSetClosed(){
            // A null dataset counts as not closed.
            if(dataSet!=null) {
                if (dataSet.isClosed()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * These fields are public and are read directly by the getters, setModel and
         * actionPerformed.
         */
        public I_DataSet dataSet;

        public ModelDefinition model;
    }

    /**
     * Creates the dataset selection box
     * @param listener
     * @param showSpatialDescription
     */
    public DataSetModelSelectionBox(Listener listener, boolean showSpatialDescription){
        // No source is bound here, so collectDataSets returns early and the box holds only the
        // placeholder until setDataSet or setDataSets is called.
        this.listener = listener;
        this.dataSets = new ArrayList<>();
        this.showSpatialDescription = showSpatialDescription;
        createComboBox(-1);

        refillComboBox();
    }

    /**
     * Creates the dataset selection box
     * @param listener
     */
    public DataSetModelSelectionBox(Listener listener){
        this(listener, false);
    }

    /**
     * Creates the dataset selection box
     * @param dataSetList
     * @param listener
     * @param showSpatialDescription
     */
    public DataSetModelSelectionBox(DataSetList dataSetList, Listener listener, boolean showSpatialDescription){
        this.listener = listener;
        this.dataSets = new ArrayList<>();
        this.showSpatialDescription = showSpatialDescription;
        createComboBox(-1);

        // This first refill runs before any source is bound and only adds the placeholder.
        // setDataSets then binds the list, registers this box as its listener and refreshes again.
        refillComboBox();
        setDataSets(dataSetList);
    }

    /**
     * Creates the dataset selection box
     * @param dataSetList
     * @param listener
     * @param showSpatialDescription
     * @param comboBoxWidth
     */
    public DataSetModelSelectionBox(DataSetList dataSetList, Listener listener, boolean showSpatialDescription, int comboBoxWidth){
        this.listener = listener;
        this.dataSets = new ArrayList<>();
        this.showSpatialDescription = showSpatialDescription;
        createComboBox(comboBoxWidth);

        refillComboBox();
        setDataSets(dataSetList);
    }

    /**
     * Creates the dataset selection box
     * @param client
     * @param listener
     * @param showSpatialDescription
     */
    public DataSetModelSelectionBox(I_OrbitClient client, Listener listener, boolean showSpatialDescription){
        this.listener = listener;
        this.dataSets = new ArrayList<>();
        this.showSpatialDescription = showSpatialDescription;
        createComboBox(-1);

        refillComboBox();
        // Binding the client registers this box for client dataset events and triggers a refresh
        // that collects the client's datasets.
        setDataSets(client);
    }

    /**
     * Creates the combo box
     * @param width
     */
    private void createComboBox(int width){
        this.comboBox = OrbitComponents.createComboBox();
        this.comboBox.addActionListener(this);
        // A negative width, which each constructor without an explicit width passes as -1, falls
        // back to 200.
        if(width < 0){
            Components.setPreferredWidth(comboBox, 200);
        }
        else {
            Components.setPreferredWidth(comboBox, width);
        }
    }

    /**
     * Sets the show visible flags
     * @param f
     */
    public final void setShowVisible(boolean f){
        this.showVisible = f;
        refreshComboBox();
    }

    /**
     * Sets the show invisible flags
     * @param f
     */
    public final void setShowInvisible(boolean f){
        this.showInvisible = f;
        refreshComboBox();
    }

    /**
     * Sets the type whitelist
     * @param types
     */
    public final void setTypeWhitelist(int[] types) {
        this.typeBlacklist = null;
        this.typeWhitelist = types;
        refreshComboBox();
    }

    /**
     * Sets the type blacklist
     * @param types
     */
    public final void setTypeBlacklist(int[] types) {
        this.typeWhitelist = null;
        this.typeBlacklist = types;
        refreshComboBox();
    }

    /**
     * Sets the hide image types flags
     * @param f
     */
    public final void setHideImageTypes(boolean f){
        this.hideImageTypes = f;
        refreshComboBox();
    }

    /**
     * Sets the hide point cloud types flag
     * @param f
     */
    public final void setHidePointCloudTypes(boolean f){
        this.hidePointCloudTypes = f;
        refreshComboBox();
    }

    /**
     * Sets the check projected CRS flag
     * @param f
     */
    public final void setCheckProjectedCRS(boolean f){
        this.checkProjectedCRS = f;
        refreshComboBox();
    }

    /**
     * Gets the component
     * @return
     */
    public final JComponent getComponent(){
        return comboBox;
    }

    /**
     * Gets the combobox
     * @return
     */
    public final JComboBox getComboBox(){
        return comboBox;
    }

    /**
     * Refresh the combo box
     * @return
     */
    public final boolean refreshComboBox(){
        // Without this flag, the selection restored by setModel below would reach actionPerformed
        // and be reported to the listener as if the user had picked it.
        refreshing = true;

        // The selection must be read before refilling, because removeAllItems discards the items
        // it is stored in.
        this.selectedDataSet = getDataSet();
        this.selectedModel = getModel();

        refillComboBox();
        // Reselection matches by dataset name and model id, so the newly created ModelReference
        // still matches. If the old selection was the placeholder, was filtered out or has
        // vanished, false is returned.
        boolean success = setModel(selectedDataSet, selectedModel);

        refreshing = false;
        return success;
    }

    /**
     * Collect all datasets
     */
    private void collectDataSets(){
        // With no source bound, dataSets is left untouched, which is what keeps the single dataset
        // given to setDataSet.
        if(client==null && dataSetList==null) return;//Conditional not met

        //Clear the data-set-list
        dataSets.clear();

        // A DataSetList takes precedence over a client when both are bound.
        if(dataSetList!=null) {
            //Collect data-sets from data set list
            for (int i = 0; i < dataSetList.size(); i++) {
                DataSetItem item;
                boolean add;

                item = dataSetList.get(i);

                if (item != null) {
                    add = true;

                    //Check visible and invisible
                    if (item.isVisible() && showVisible==false) {
                        add = false;
                    }
                    if (!item.isVisible() && showInvisible==false) {
                        add = false;
                    }

                    if(add) {
                        // The item's dataset may be null; refillComboBox skips null entries, but
                        // they still count in dataSets.size().
                        dataSets.add(item.getDataSet());
                    }
                }
            }
        }
        else{
            //Collect data-sets from orbit-client
            for(int i=0;i<client.getDataSetCount();i++){
                I_DataSet dataSet;

                dataSet = client.getDataSet(i);

                // Client datasets are collected in client order without any visibility check.
                dataSets.add(dataSet);
            }
        }
    }

    /**
     * Refills the combo-box
     */
    private void refillComboBox(){
        try {
            String text;
            ItemHolder itemHolder;
            ModelReference ref;

            //Collect all data-sets
            collectDataSets();

            //Remove all items
            comboBox.removeActionListener(this);
            // The listener is detached so removeAllItems and addItem do not fire actionPerformed
            // for each change. It is reattached in the finally block.
            comboBox.removeAllItems();
            // The placeholder is a plain String so getDataSet, getModel, setModel and
            // actionPerformed can tell it from real entries by type.
            comboBox.addItem(" " + Settings.getLanguage("uif.modelselection.choose", "-choose-") + " ");

            //Find all items
            for (I_DataSet dataSet : dataSets) {
                if (dataSet == null)
                    continue;

                // The image and point-cloud checks drop the whole dataset before its models are
                // fetched.
                if (hideImageTypes) {
                    if (ResourceUtils.isImageDataSet(dataSet)) {
                        continue;
                    }
                }
                if (hidePointCloudTypes) {
                    if (ResourceUtils.isPointCloudDataSet(dataSet)) {
                        continue;
                    }
                }

                ModelDefinition[] models = null;
                try {
                    // Closed datasets contribute no models. A failure while fetching is logged and
                    // the dataset is treated as having none, so one dataset does not stop the
                    // refill.
                    if (dataSet.isClosed() == false) {
                        models = dataSet.getModelDefinitions();
                    }
                } catch (Exception e) {
                    Message.printError("DataSetModelSelectionBox", e, "Error while fetching models for dataset " + dataSet.getDataSetName() + "'");
                }

                int modelCount = (models == null ? 0 : models.length);
                for (int mi = 0; mi < modelCount; mi++) {
                    ModelDefinition md = models[mi];

                    int bitType = md.getSpatialObjectType();

                    boolean isBlacklisted = false;
                    boolean isWhitelisted = true;

                    // Example: a whitelist of {1, 2} and a model type of 3 leave isWhitelisted
                    // false, so the model is skipped.
                    if (typeWhitelist != null) {
                        isWhitelisted = false;
                        for (int type : typeWhitelist) {
                            if (type == bitType) {
                                isWhitelisted = true;
                            }
                        }
                    }

                    if (typeBlacklist != null) {
                        // Setting isWhitelisted back to true means that, when a blacklist is set,
                        // only membership in the blacklist excludes a model.
                        isWhitelisted = true;
                        for (int type : typeBlacklist) {
                            if (type == bitType) {
                                isBlacklisted = true;
                            }
                        }
                    }

                    boolean ok = true;
                    if (isWhitelisted == false || isBlacklisted) {
                        ok = false;
                    } else if (checkProjectedCRS) {
                        String sCRS = dataSet.getDataSetDescription().getCRS();
                        CRS crs = CRSFactory.findCRS(sCRS);
                        if (crs != null) {
                            if (crs.isProjected() == false) {
                                ok = false;
                            }
                        }
                    }

                    if (ok) {

                        String str = "";

                        // Labels depend on dataSets.size(), which counts every collected dataset,
                        // including null, closed or hidden-kind ones, and on modelCount taken
                        // before type filtering. Example: with two datasets, one with three models
                        // shows "dataset : model" labels while one with a single model shows only
                        // its dataset name; with one dataset, each label is "Model <id> : <name>".
                        if (dataSets.size() > 1) {
                            if (modelCount > 1) {
                                str += dataSet.getUserName() + " : " + md.getUserName();
                            } else {
                                str += dataSet.getUserName();
                            }
                        } else {
                            str += "Model " + md.getId() + " : " + md.getUserName();
                        }

                        if (showSpatialDescription) {
                            str += " (" + getModelSpatialDescription(md) + ")";
                        }

                        text = str;
                        // The ModelReference keeps the dataset and model so a pick can be reported
                        // without another lookup; the ItemHolder supplies the shown text.
                        ref = new ModelReference(dataSet, md);
                        itemHolder = new ItemHolder(ref, text);
                        comboBox.addItem(itemHolder);
                    }
                }
            }

        }
        catch(Exception e){
            // A failure is logged and leaves in the box whatever items were added so far.
            Message.printError("DataSetModelSelectionBox", e, "Error while refill list with models.");
        }
        finally{
            // Removing before adding keeps the box registered once rather than twice, even when an
            // exception struck before the earlier removal.
            comboBox.removeActionListener(this);
            comboBox.addActionListener(this);
        }
    }

    /**
     * Gets selected dataset
     * @return
     */
    public final I_DataSet getDataSet(){
        Object obj;

        obj = comboBox.getSelectedItem();
        // Both null and the placeholder mean no selection.
        if(obj==null){
            return null;
        }
        else if(obj instanceof String){
            return null;
        }
        else{
            ItemHolder itemHolder;
            ModelReference modelRef;

            itemHolder = (ItemHolder)obj;
            modelRef = (ModelReference)itemHolder.getObject();

            // A closed dataset is reported as no selection, although its entry stays in the box
            // until the next refresh.
            if(modelRef.isDataSetClosed()){
                return null;
            }

            return modelRef.dataSet;
        }
    }

    /**
     * Sets selected dataset
     * @param dataSet
     */
    public final void setDataSet(I_DataSet dataSet){
        // When a DataSetList or client is bound, the refresh rebuilds dataSets from that source,
        // so this single entry is kept only while no source is bound.
        dataSets.clear();
        if(dataSet!=null) {
            dataSets.add(dataSet);
        }
        refreshComboBox();
    }

    /**
     * Sets the data sets
     * @param dataSetList
     */
    public final void setDataSets(DataSetList dataSetList){
        // Detaching from the previous list first means events from the old list stop refreshing
        // this box; passing null unbinds.
        if(this.dataSetList!=null){
            this.dataSetList.removeListener(this);
        }
        this.dataSetList = dataSetList;
        if(this.dataSetList!=null){
            this.dataSetList.addListener(this);
        }
        refreshComboBox();
    }

    /**
     * Sets the data sets
     * @param client
     */
    public final void setDataSets(I_OrbitClient client){
        // The previous client is detached in the same way before the new one is bound; passing
        // null unbinds.
        if(this.client!=null){
            this.client.removeDataSetListener(this);
        }
        this.client = client;
        if(this.client!=null){
            this.client.addDataSetListener(this);
        }
        refreshComboBox();
    }

    /**
     * Clears dataset
     */
    public final void clearDataSet(){
        // With no source bound, this leaves only the placeholder in the box.
        setDataSet(null);
    }

    /**
     * Gets model
     * @return
     */
    public final ModelDefinition getModel(){
        Object obj;

        obj = comboBox.getSelectedItem();
        if(obj==null){
            return null;
        }
        else if(obj instanceof String){
            return null;
        }
        else{
            ItemHolder itemHolder;
            ModelReference modelRef;

            itemHolder = (ItemHolder)obj;
            modelRef = (ModelReference)itemHolder.getObject();

            // This mirrors getDataSet, so both getters treat a closed dataset the same way.
            if(modelRef.isDataSetClosed()){
                return null;
            }

            return modelRef.model;
        }
    }

    /**
     * Sets the model
     * @param dataSet
     * @param model
     * @return
     */
    public final boolean setModel(I_DataSet dataSet, ModelDefinition model){

        boolean found = false;

        // If either argument is null, false is returned without touching the selection.
        if(dataSet==null || model==null)
            return found;

        Object obj;
        for(int i=0;i<comboBox.getItemCount();i++){
            obj = comboBox.getItemAt(i);
            if(!(obj instanceof String)) {
                ItemHolder itemHolder;
                ModelReference modelRef;

                itemHolder = (ItemHolder) obj;
                modelRef = (ModelReference) itemHolder.getObject();

                // Datasets are compared by name rather than identity, so a different I_DataSet
                // instance with the same name still matches; models are compared by id.
                if(dataSet.getDataSetName().equals(modelRef.dataSet.getDataSetName()) && modelRef.model.getId()==model.getId()){
                    found = true;
                    comboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
        if(found==false){
            // When nothing matched, the selection falls back to the placeholder at index 0.
            comboBox.setSelectedIndex(0);
        }
        return found;
    }

    /**
     * Sets the model
     * @param model
     */
    public final void setModel(ModelDefinition model){

        // Models are compared by id alone, without their dataset, and the call does nothing unless
        // exactly one dataset is held.
        if(dataSets.size()!=1)
            return;

        if(model==null){
            comboBox.setSelectedIndex(0);
        }
        else {
            Object obj;
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                obj = comboBox.getItemAt(i);
                if (!(obj instanceof String)) {
                    ItemHolder itemHolder;
                    ModelReference modelRef;

                    itemHolder = (ItemHolder) obj;
                    modelRef = (ModelReference) itemHolder.getObject();

                    // Unlike the two-argument form, finding no match leaves the current selection
                    // unchanged.
                    if (modelRef.model.getId() == model.getId()) {
                        comboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gets model spatial description
     * @param model
     * @return
     */
    public static String getModelSpatialDescription(ModelDefinition model){

        //Spatial object type 3 is an image
        if(model.getSpatialObjectType() == 3){
            return Settings.getLanguage("model.spatial.description.image", "Image");
        }
        else {
            // Any geometry value other than 0, 1 or 2 falls through to the unknown text.
            switch (model.getSpatialGeometry()) {
                case 0: {
                    return Settings.getLanguage("model.spatial.description.point", "Point");
                }
                case 1: {
                    return Settings.getLanguage("model.spatial.description.line", "Line");
                }
                case 2: {
                    return Settings.getLanguage("model.spatial.description.area", "Area");
                }
            }
        }
        return Settings.getLanguage("model.spatial.description.unknown", "Unknown");
    }

    /**
     * Event action
     * @param event
     */
    public final void actionPerformed(ActionEvent event){

        // Selection changes made while refreshComboBox restores the old entry are not user picks,
        // so they are ignored.
        if(refreshing)
            return;

        Object obj;

        obj = comboBox.getSelectedItem();
        // Both null and the placeholder report a cleared choice with a null dataset and model.
        if(obj==null){
            if(listener!=null){
                listener.modelSelected(this, null, null);
            }
            return;
        }
        else if(obj instanceof String){
            if(listener!=null){
                listener.modelSelected(this, null, null);
            }
            return;
        }
        else{
            ItemHolder itemHolder;
            ModelReference modelRef;

            itemHolder = (ItemHolder)obj;
            modelRef = (ModelReference)itemHolder.getObject();

            // Unlike getDataSet, this branch passes the reference's dataset without a closed
            // check. The busy cursor is cleared in finally even if the listener throws, and the
            // exception is only logged.
            CursorManager.setBusyCursor();
            try{
                if(listener!=null){
                    listener.modelSelected(this, modelRef.dataSet, modelRef.model);
                }
            }
            catch(Exception e){
                Message.printError("DataSetModelSelectionBox", e, "Error while selecting model");
            }
            finally{
                CursorManager.clearBusyCursor();
            }
        }
    }

    //DataSetListener
    @Override
    public final void changedDataSet(I_DataSet dataSet){
        // This and the other dataset events below rebuild the box and restore the selection if it
        // still exists.
        refreshComboBox();
    }

    /**
     * Closing does nothing; the rebuild waits for closedDataSet.
     */
    @Override
    public final void closingDataSet(I_DataSet dataSet){

    }

    @Override
    public final void closedDataSet(String dataSetName){
        refreshComboBox();
    }

    @Override
    public final void openedDataSet(I_DataSet dataSet){
        refreshComboBox();
    }

    @Override
    public final void copiedDataSet(I_DataSet oldDataSet, I_DataSet newDataSet){
        refreshComboBox();
    }

    //DataSetListListener
    @Override
    public final void moved(DataSetList dataSetList, DataSetListItem dataSetListItem){
        // A move changes the order in which datasets are collected, and so the order of the items.
        refreshComboBox();
    }

    /**
     * Allow to save dataSetListItem as an object
     *
     * @param dataSetList
     * @param dataSetListItem
     */
    @Override
    public final void save(DataSetList dataSetList, DataSetListItem dataSetListItem){

    }

    /**
     * User has right-clicked on this group/item
     *
     * @param dataSetList
     * @param dataSetListItem
     * @param component
     * @param x
     * @param y
     */
    @Override
    public final void showContextMenu(DataSetList dataSetList, DataSetListItem dataSetListItem, Component component, int x, int y){

    }

    /**
     * Called when a set of group / items has changed (one or more items have been added)
     *
     * @param dataSetList
     */
    @Override
    public final void changedItems(DataSetList dataSetList){
        // Added or removed items change which datasets collectDataSets finds.
        refreshComboBox();
    }

    //DataSetListListener
    @Override
    public final void changedItem(DataSetList dataSetList, int itemType, DataSetListItem dataSetListItem) {
        //Item type 0 is a dataset
        if (itemType == DataSetList.ITEM_VISIBILITY_CHANGED) {
            // Only visibility changes trigger a rebuild here, because visibility is the only item
            // property collectDataSets filters on.
            refreshComboBox();
        }
    }

    /**
     * Called when a recordable item has changed.
     *
     * @param dataSetList
     * @param dataSetListItem
     */
    @Override
    public final void changedRecordableItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }

    /**
     * Called when a primary item has changed.
     *
     * @param dataSetList
     * @param dataSetListItem
     */
    @Override
    public final void changedPrimaryItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }

    /**
     * Called when an item has been selected.
     *
     * @param dataSetList
     * @param dataSetListItem
     */
    @Override
    public final void changedSelectedItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }
}
