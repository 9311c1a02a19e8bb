package com.torvibex.orbitx.uif.util.selection;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Combo box with one entry per dataset in a DataSetList. Index 0 is a placeholder ItemHolder whose
 * object is null, so selecting it reads as no dataset.
 */
public final class DataSetSelectionBox implements DataSetList.Listener, ActionListener {

    private DataSetList dataSetList;
    private Listener listener;
    private JComboBox<ItemHolder> comboBox;
    private Filter filter;

    public interface Listener{

        void dataSetSelected(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet);
    }

    public interface Filter{

        boolean displayDataSet(DataSetSelectionBox box, I_DataSet dataSet);
    }

    /**
     * Creates the dataset selection box
     * @param dataSetList
     * @param listener
     */
    public DataSetSelectionBox(DataSetList dataSetList, Listener listener){
        this.dataSetList = dataSetList;
        this.listener = listener;
        createComponents();
        // dataSetList must be non-null, since createComponents has already read it through
        // refillComboBox.
        this.dataSetList.addListener(this);
    }

    /**
     * Creates the components
     */
    protected final void createComponents(){
        this.comboBox = OrbitComponents.createComboBox(new ItemHolder[0]);
        this.comboBox.addActionListener(this);
        refillComboBox();
    }

    /**
     * Gets the component
     * @return
     */
    public final JComponent getComponent(){
        return getComboBox();
    }

    /**
     * Gets combo box
     * @return
     */
    public final JComboBox<ItemHolder> getComboBox(){
        return comboBox;
    }

    /**
     * Refreshes the combo-box
     */
    public final void refreshComboBox(){
        refillComboBox();
    }

    /**
     * Refills all the combo-box
     */
    private void refillComboBox(){
        I_DataSet selectDataSet;
        ItemHolder itemHolder;

        //Get the currently selected index
        selectDataSet = getDataSet();

        //Remove all items
        comboBox.removeActionListener(this);
        // The listener is detached so clearing and refilling does not notify anyone.
        comboBox.removeAllItems();
        comboBox.addItem(new ItemHolder(null, " " + Settings.getLanguage("uif.datasetselection.choose", "-choose-") + " "));

        //Find all items
        for(int i=0;i<dataSetList.size();i++){
            // Each entry has its own try, so a dataset whose description fails is logged and
            // skipped without dropping the rest.
            try {
                I_DataSet dataSet;

                //Gets the data-set
                dataSet = dataSetList.get(i).getDataSet();

                //Checks if data-set is null
                if(dataSet==null)
                    continue;

                if(filter!=null) {
                    boolean display = filter.displayDataSet(this, dataSet);
                    if(display==false)
                        continue;
                }

                //Create data-set name
                String dataSetName = dataSet.getDataSetDescription().getUserName();

                //Add item
                itemHolder = new ItemHolder(dataSet, dataSetName);
                comboBox.addItem(itemHolder);

                //Do select the item if found
                if(dataSet==selectDataSet){
                    // Reselection uses object identity, unlike setDataSet, which matches by
                    // location and name. A dataset replaced by a new object is not reselected.
                    comboBox.setSelectedItem(itemHolder);
                }
            }
            catch(Exception e){
                Message.printError("DataSetSelectionBox", e, "Error while adding dataset");
            }
        }
        comboBox.addActionListener(this);
    }

    /**
     * Gets selected dataset
     * @return
     */
    public final I_DataSet getDataSet(){
        ItemHolder itemHolder;
        // The placeholder also returns null here, because its object is null.
        itemHolder = (ItemHolder)comboBox.getSelectedItem();
        if(itemHolder==null){
            return null;
        }
        return (I_DataSet)itemHolder.getObject();
    }

    /**
     * Sets the dataset
     * @param dataSet
     */
    public final void setDataSet(I_DataSet dataSet){
        if(dataSet==null){
            // Clears the selection entirely instead of selecting the placeholder. actionPerformed
            // then sees null and notifies no one.
            comboBox.setSelectedItem(null);
            return;
        }
        ItemHolder itemHolder;
        I_DataSet item;
        for(int i=0;i<comboBox.getItemCount();i++){
            itemHolder = comboBox.getItemAt(i);
            if(itemHolder.getObject()==null)
                continue;
            item = (I_DataSet)itemHolder.getObject();
            // Both location and name must match; the placeholder is skipped above.
            if(dataSet.getDataSetLocation().equals(item.getDataSetLocation())){
                if(dataSet.getDataSetName().equals(item.getDataSetName())){
                    comboBox.setSelectedIndex(i);
                    return;
                }
            }
        }
        // When nothing matches, the current selection is kept and only a message is printed.
        Message.print("DataSetSelectionBox", "Dataset '" + dataSet.getDataSetName() + "' not found");
    }

    /**
     * Sets the dataset
     * @param dataSetName
     */
    public final void setDataSet(String dataSetName){
        DataSetItem item;
        if(dataSetName==null){
            setDataSet((I_DataSet)null);
            return;
        }
        // A name not in the list clears the selection.
        item = dataSetList.find(dataSetName);
        if(item==null){
            setDataSet((I_DataSet)null);
            return;
        }
        setDataSet(item.getDataSet());
    }

    //Events

    /**
     * Action when selected box.
     * @param e
     */
    public final void actionPerformed(ActionEvent e) {

        ItemHolder itemHolder;

        itemHolder = (ItemHolder)comboBox.getSelectedItem();
        // An empty selection is not reported, but the placeholder is, with a null dataset.
        if(itemHolder==null)
            return;

        if(listener==null)
            return;

        // Listener exceptions are caught and logged, so the busy cursor is cleared on that path
        // too.
        CursorManager.setBusyCursor();
        try{
            I_DataSet dataSet;

            dataSet = (I_DataSet)itemHolder.getObject();

            //Notify the listener
            listener.dataSetSelected(this, dataSet);
        }
        catch(Exception ex){
            Message.printError("DataSetSelectionBox", ex, "Error while selecting dataset");
        }
        CursorManager.clearBusyCursor();
    }

    /**
     * Refresh the data-sets.
     * @param dataSetList
     * @param itemType the item type
     * @param dataSetListItem
     */
    @Override
    public final void changedItem(DataSetList dataSetList, int itemType, DataSetListItem dataSetListItem){
        //Item type 0 is a dataset
        if(itemType==DataSetList.ITEM_VISIBILITY_CHANGED){
            //Refresh the list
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

    /**
     * Refresh the data-sets.
     * @param dataSetList
     */
    @Override
    public final void moved(DataSetList dataSetList, DataSetListItem dataSetListItem){
        //Refresh the list
        refreshComboBox();
    }

    /**
     * Allow to save dataSetListItem as an object
     *
     * @param dataSetList
     * @param dataSetListItem
     */
    @Override
    public final void save(DataSetList dataSetList, DataSetListItem dataSetListItem) {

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
    public final void showContextMenu(DataSetList dataSetList, DataSetListItem dataSetListItem, Component component, int x, int y) {

    }

    /**
     * Called when a set of group / items has changed (one or more items have been added)
     *
     * @param dataSetList
     */
    @Override
    public final void changedItems(DataSetList dataSetList){
        //Refresh the entire combo-box
        refillComboBox();
    }

    /**
     * Gets filter
     * @return
     */
    public final Filter getFilter(){
        return this.filter;
    }

    /**
     * Sets filter
     * @param f
     */
    public final void setFilter(Filter f){
        this.filter = f;
        // Refills at once so the new filter applies to the current entries.
        refillComboBox();
    }

    //PropertyPanel

    public static final class PropertyTypeHandler implements PropertyPanel.TypeHandler{

        private DataSetSelectionBox owner;

        /**
         * The only property type this handler reports as supported in hasPropertyType.
         */
        public static final int PROPERTY_TYPE_ID = 1001;

        /**
         * Creates the handler
         * @param owner
         */
        public PropertyTypeHandler(DataSetSelectionBox owner){
            this.owner = owner;
        }

        /**
         * Check if property type is supported
         * @param propertyType
         * @return
         */
        @Override
        public final boolean hasPropertyType(int propertyType){
            if (PROPERTY_TYPE_ID == propertyType) {
                return true;
            }
            return false;
        }

        /**
         * Create the components
         * @param propertyPanel
         * @param propertyDefinition
         * @return
         */
        @Override
        public final JComponent[] createComponents(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition){
            // Returns the owner's combo box itself, so the tool tip set here stays on it wherever
            // the box is used.
            JComponent comp = owner.getComponent();
            if(propertyDefinition.getToolTip() != null){
                comp.setToolTipText(propertyDefinition.getToolTip());
            }
            return new JComponent[]{comp, null, comp};
        }

        /**
         * Sets the editor value for this
         * @param propertyPanel
         * @param propertyDefinition
         * @param jComponent
         * @param value
         */
        @Override
        public final void setEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent jComponent, String value){
            // The editor value is a dataset name. Null, or a name missing from the list, clears
            // the selection.
            owner.setDataSet(value);
        }

        /**
         * Gets the editor value for this
         * @param propertyPanel
         * @param propertyDefinition
         * @param jComponent
         */
        @Override
        public final String getEditorValue(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent jComponent) {
            I_DataSet dataSet;
            dataSet = owner.getDataSet();
            // No selection, or the placeholder, yields null rather than a name.
            if(dataSet==null){
                return null;
            }
            return dataSet.getDataSetName();
        }

        @Override
        public final void doAction(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition, JComponent jComponent) {

        }
    }
}
