/*
 * Holds one data conversion: source dataset names, model and object filters, a target dataset
 * name, a copy-all flag and model creators, built either from arrays or from a DataKey tree and
 * written back by addProperties. Both constructors finish with validate, so every instance has at
 * least one source, a non-null target, and either the copy-all flag or at least one creator.
 * runOperation opens the sources in a DataSetGroup and removes the objects picked by the combined
 * filters from each open dataset. It then builds the target models and, in copy-all mode, a merged
 * legend, stores the models in the target dataset and writes the legend file only if none exists
 * yet. Finally it closes the sources and the model creators. The static make methods load a class
 * named by a key's "Class" child and open the new instance with that key.
 */
package com.torvibex.orbitx.dataconversion;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.FilterFactory;
import com.torvibex.orbit.core.filter.ModelFilter;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.dataset.operation.ChangeDataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.orbitx.dataconversion.util.RemoveFilteredObjects;
import com.torvibex.tool.Classes;
import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 *  A Data Operation for converting the data in a set of
 *  datasets to another data format, possibly storing the
 *  converted data in a new dataset.
 */

public final class DataConversion implements DataSetOperation {

    /**
     * Shared empty array, so getPropertyDefinitions reports zero properties without allocating a
     * new array each time.
     */
    private static final DataPropertyDefinition[] NO_PROPERTY_DEFINITIONS = new DataPropertyDefinition[0];
    /**
     * Key names shared by the reading constructor and addProperties, so written filter keys are
     * recognised again when read back.
     */
    public static final String MODEL_FILTER = "ModelFilter";
    public static final String OBJECT_FILTER = "ObjectFilter";
    /**
     * Kept in insertion order, which is the order sources are opened, closed and written out.
     */
    private ArrayList<String> sourceDataSetNames;
    private String targetDataSetName;
    private ArrayList<ModelFilter> modelFilters;
    private ArrayList<ObjectFilter> objectFilters;
    /**
     * Each creator is opened by makeModelCreator and is closed by closeModelCreators at the end of
     * every run.
     */
    private ArrayList<I_ModelCreator> modelCreators;
    /**
     * When true, target models come from every listed dataset through ModelMerger and a merged
     * legend is built. The creators list is then not used for models.
     */
    private boolean copyAllModels;


    /**
     * Create a data conversion from the contents of a file.
     */
    public static DataConversion fromFile(final String fileName) throws Exception {
        // The read store is chosen from the file name, which is also passed as the second argument
        // of readFromFile.
        final DataKeyStore store = DataKeyStore.getReadInstance(fileName);
        final DataKey[] keys = store.readFromFile(fileName, fileName);
        // The top-level keys go to the key-based constructor, which validates them.
        return new DataConversion(keys);
    }

    /**
     * Write a data conversion to a file.
     */
    public static void toFile(final String fileName, final DataConversion conv) throws Exception {
        // A synthetic root collects the properties, and only its children are written. As a
        // result, fromFile gets back the same top-level keys that addProperties produced.
        final DataKey rootKey = new DataKey("_ROOT_", "");
        conv.addProperties(rootKey);

        final DataKeyStore store = DataKeyStore.getWriteInstance(fileName);
        store.writeToFile(fileName, "Data Conversion", rootKey.listChildren());
    }

    /**
     * Create a data conversion
     */
    public DataConversion(
        final String[] sourceDataSetNames,
        final ModelFilter[] modelFilters,
        final ObjectFilter[] objectFilters,
        final String targetDataSetName,
        final boolean copyAllModels,
        final I_ModelCreator[] modelCreators
    ) throws ConversionException {
        // The caller's arrays are copied into new lists, so later changes to those arrays do not
        // affect this object. A null array throws NullPointerException when its length is read.
        this.sourceDataSetNames = new ArrayList<String>();
        this.targetDataSetName = targetDataSetName;

        this.modelFilters = new ArrayList<ModelFilter>();
        this.objectFilters = new ArrayList<ObjectFilter>();
        this.modelCreators = new ArrayList<I_ModelCreator>();

        for (int i=0; i<sourceDataSetNames.length; i++) {
            this.sourceDataSetNames.add(sourceDataSetNames[i]);
        }
        for (int i=0; i<modelFilters.length; i++) {
            this.modelFilters.add(modelFilters[i]);
        }
        for (int i=0; i<objectFilters.length; i++) {
            this.objectFilters.add(objectFilters[i]);
        }
        this.copyAllModels = copyAllModels;
        for (int i=0; i<modelCreators.length; i++) {
            this.modelCreators.add(modelCreators[i]);
        }
        // Runs only after every field is set, because the checks need the source, target, flag and
        // creator values together.
        this.validate();
    }

    /**
     * Create a data conversion from a list of data keys.
     */
    public DataConversion(final DataKey[] keys) throws ConversionException {
        // Any failure in this block, including ConversionException from validate or from an
        // unknown key, is rethrown wrapped in a new ConversionException.
        try {
            this.sourceDataSetNames = new ArrayList<String>();
            this.modelFilters = new ArrayList<ModelFilter>();
            this.objectFilters = new ArrayList<ObjectFilter>();
            this.modelCreators = new ArrayList<I_ModelCreator>();

            for (int i=0; i<keys.length; i++) {
                final DataKey childKey = keys[i];
                final String name = childKey.getName();

                // Key names are matched case-sensitively. Several SourceDataSets keys append to
                // one list, and a repeated TargetDataSet key keeps only the last value.
                if (name.equals("SourceDataSets")) {
                    this.readSourceDataSets(childKey);
                }
                else if (name.equals(MODEL_FILTER)) {
                    // A created filter that is not a ModelFilter fails this cast, and the error is
                    // wrapped by the catch below.
                    final ModelFilter filter = (ModelFilter)FilterFactory.createFilter(childKey);
                    this.modelFilters.add(filter);
                }
                else if (name.equals(OBJECT_FILTER)) {
                    final ObjectFilter filter = FilterFactory.createFilter(childKey);
                    this.objectFilters.add(filter);
                }
                else if (name.equals("TargetDataSet")) {
                    this.targetDataSetName = childKey.getValue();
                }
                else if (name.equals("ModelCreator")) {
                    // The value is compared ignoring case. The flag and class-based creators can
                    // coexist, but when the flag is set only the flag drives model creation.
                    if (childKey.getValue().equalsIgnoreCase("COPYALLMODELS")) {
                        Message.print("DataConversion", "Copying all models");
                        this.copyAllModels = true;
                    }
                    else {
                        this.modelCreators.add(makeModelCreator(childKey));
                    }
                }
                else {
                    // Any unrecognised child name aborts construction rather than being skipped.
                    throw new ConversionException("DataConversion : Illegal key name '" + name + "'");
                }
            }

            this.validate();
        }
        catch (final Exception e) {
            throw new ConversionException("DataConversion : Error while creating data conversion", e);
        }
    }

    public DataConversion(final I_DataObjectInitializer initializer) throws Exception {
        throw new RuntimeException("DataConversion : The DataConversion class does not (yet) implement the DataObject interface");
    }

    /**
     * Reports no properties, and the getter and setter below throw PropertyNotFoundException for
     * any property passed in.
     */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(
            0,
            NO_PROPERTY_DEFINITIONS,
            null,
            null
        );
    }

    public final void getPropertyValue(
        final DataPropertyDefinition property,
        final I_PropertyValueSetter setter
    ) throws PropertyNotFoundException {
        throw new PropertyNotFoundException(property);
    }

    public final void setPropertyValue(
        final DataPropertyDefinition property,
        final I_PropertyValueGetter getter
    ) throws PropertyNotFoundException, InvalidPropertyValueException {
        throw new PropertyNotFoundException(property);
    }

    /**
     * Children are added in a fixed order: source datasets, model filters, object filters, target,
     * the copy-all flag, then model creators. The reader accepts any order.
     */
    public final void addProperties(final DataKey key) throws Exception {
        // One DataSet child per source name, in list order, matching what readSourceDataSets
        // expects.
        DataKey c0 = key.addChild(new DataKey("SourceDataSets", ""));
        for (int i=0; i<this.sourceDataSetNames.size(); i++) {
            final String name = this.sourceDataSetNames.get(i);
            c0.addChild(new DataKey("DataSet", name));
        }
        // Each filter gets its own child key filled by DataKeyWriter, mirroring the
        // one-key-per-filter reading in the constructor.
        for (int i=0; i<this.modelFilters.size(); i++) {
            final ModelFilter filter = this.modelFilters.get(i);
            final DataKey childKey = key.addChild(new DataKey(MODEL_FILTER, ""));
            DataKeyWriter.addProperties(filter, childKey);
        }
        for (int i=0; i<this.objectFilters.size(); i++) {
            final ObjectFilter filter = this.objectFilters.get(i);
            final DataKey childKey = key.addChild(new DataKey(OBJECT_FILTER, ""));
            DataKeyWriter.addProperties(filter, childKey);
        }
        key.addChild(new DataKey("TargetDataSet", this.targetDataSetName));
        if (this.copyAllModels) {
            // Written as a ModelCreator value, the same form the reading constructor checks for.
            key.addChild(new DataKey("ModelCreator", "COPYALLMODELS"));
        }
        for (int i=0; i<this.modelCreators.size(); i++) {
            final I_ModelCreator creator = this.modelCreators.get(i);
            final DataKey childKey = key.addChild(new DataKey("ModelCreator", ""));
            creator.addProperties(childKey);
        }
    }

    /**
     * Make sure that the data conversion contents is valid.
     */
    private void validate() throws ConversionException {
        // Checks run in order (sources, target, creators) and the first failure is thrown. For
        // example, no creators and copyAllModels false fails with "No model conversions". The
        // summary messages print only after all checks pass.
        if (this.sourceDataSetNames.size() == 0) {
            throw new ConversionException("DataConversion : No source datasets");
        }
        if (this.targetDataSetName == null) {
            throw new ConversionException("DataConversion : Target dataset <NULL>");
        }
        if (this.modelCreators.size() == 0 && this.copyAllModels == false) {
            throw new ConversionException("DataConversion : No model conversions");
        }

        Message.print("DataConversion", "Data conversion object created");
        Message.print("DataConversion", "Target dataset '" + this.targetDataSetName + "'");
        Message.print("DataConversion", "Source datasets : " + this.sourceDataSetNames.size());
        for (int i=0; i<this.sourceDataSetNames.size(); i++) {
            Message.print("DataConversion", " Dataset " + i + " : " + this.sourceDataSetNames.get(i));
        }
        Message.print("DataConversion", "Number of model filters : " + this.modelFilters.size());
        Message.print("DataConversion", "Number of object filters : " + this.objectFilters.size());
        Message.print("DataConversion", "Number of model conversions : " + this.modelCreators.size());
    }

    /**
     * Read a list of source datasets.
     */
    private void readSourceDataSets(final DataKey key) throws Exception {
        // Only children named DataSet are read, and each contributes its value as a source name.
        // Other children are ignored.
        DataKey[] keys = key.getChildren("DataSet");
        for (int i=0; i<keys.length; i++) {
            final String name = keys[i].getValue();
            this.sourceDataSetNames.add(name);
        }
    }

    /**
     * Close source datasets.
     */
    private void closeSourceDataSets(final DataSetGroup group) throws Exception {
        for (int i=0; i<this.sourceDataSetNames.size(); i++) {
            final String name = this.sourceDataSetNames.get(i);
            Message.print("DataConversion", "Closing dataset '" + name + "'");
            // Closes only the names in the source list. The target is opened and closed separately
            // in runOperation.
            group.closeDataSet(name);
        }
    }

    /**
     * Create models for the target dataset.
     */
    private Model[] createTargetModels(final DataSetGroup group) throws Exception {
        // Copy-all mode takes models from every dataset the group lists at this point, not only
        // the sources. A null result from ModelMerger counts as zero models.
        if (this.copyAllModels) {
            ArrayList<Model> list = new ArrayList<Model>();
            final DataSet[] dataSets = group.listDataSets();
            for (int i=0; i<dataSets.length; i++) {
                final Model[] models = ModelMerger.createModels(dataSets[i]);
                int nn = (models == null) ? 0 : models.length;
                for (int j=0; j<nn; j++) {
                    list.add(models[j]);
                }
            }
            return list.toArray(new Model[0]);
        }
        else {
            // Creator results are concatenated in creator order, so the target model order follows
            // the creator order.
            ArrayList<Model> list = new ArrayList<Model>();
            for (int i=0; i<this.modelCreators.size(); i++) {
                final I_ModelCreator creator = this.modelCreators.get(i);
                final Model[] models = creator.createModels(group);
                for (int j=0; j<models.length; j++) {
                    list.add(models[j]);
                }
            }
            return list.toArray(new Model[0]);
        }
    }

    /**
     * Create a legend for the target dataset.
     */
    private Legend createTargetLegend(final DataSetGroup group) throws Exception {
        // The first dataset with a legend supplies the name and the show-model-names setting.
        // Entries of every non-null legend are appended in dataset order. The result is null when
        // no dataset has a legend or copy-all is off, and then no legend file is written.
        if (this.copyAllModels) {
            Legend legend = null;
            final DataSet[] dataSets = group.listDataSets();
            for (int i=0; i<dataSets.length; i++) {
                final Legend dataSetLegend = dataSets[i].getLegend();
                if (dataSetLegend == null) {
                    continue;
                }
                if (legend == null) {
                    legend = new Legend(dataSetLegend.getName(), false, new LegendSetup[0]);
                    legend.setShowModelNames(dataSetLegend.getShowModelNames());
                }
                for (int j=0; j<dataSetLegend.size(); j++) {
                    legend.add(dataSetLegend.get(j));
                }
            }
            return legend;
        }
        else {
            return null;
        }
    }

    /**
     * Close model creators.
     */
    private void closeModelCreators() {
        // Called from the innermost finally of runOperation, so creators are closed after every
        // run, whether it succeeded or failed.
        for (int i=0; i<this.modelCreators.size(); i++) {
            final I_ModelCreator creator = this.modelCreators.get(i);
            creator.close();
        }
    }

    public final String[] getDataSetNames() {
        return new String[0];
    }

    /**
     * Steps run in a fixed order: open the sources, filter, build the models and legend, save the
     * target, write the legend, then close. Filtering must come first so the models are built from
     * the filtered data.
     */
    public final DataSetOperationResult runOperation(final DataSetGroup group) throws Exception {

        // Open the source datasets

        Message.print("DataConversion", "Opening source datasets");
        // The matching finally closes the sources and then the creators, whichever step threw.
        try {
        for (int i=0; i<this.sourceDataSetNames.size(); i++) {
            final String name = this.sourceDataSetNames.get(i);
            Message.print("DataConversion", "Opening dataset '" + name + "'");
            // Datasets are opened in list order. A failure here ends the run after closing the sources.
            group.openDataSet(name);
        }
        // The count covers every dataset the group lists, which can include datasets that were
        // open before this run.
        Message.print("DataConversion", group.listDataSets().length + " datasets have been opened");

        // Filter the datasets

        Message.print("DataConversion", "Filtering models and objects");
        // Filtering runs only when there is at least one object filter. Model filters on their own
        // are never applied.
        if (this.objectFilters.size() != 0) {
            Message.print("DataConversion", "Filtering datasets");

            final ModelFilter[] modelFilters = this.modelFilters.toArray(new ModelFilter[0]);
            for (int i=0; i<modelFilters.length; i++) {
                Message.print("DataConversion", "Model filter "
                              + i + " : "
                              + modelFilters[i].getClass().getName() + " : "
                              + modelFilters[i]);
            }
            final ObjectFilter[] objectFilters = this.objectFilters.toArray(new ObjectFilter[0]);
            for (int i=0; i<objectFilters.length; i++) {
                Message.print("DataConversion", "Object filter "
                              + i + " : "
                              + objectFilters[i].getClass().getName() + " : "
                              + objectFilters[i]);
            }

            // Create a filter
            final int selectionPolicy = 1;
            // Merges both filter lists into one filter that RemoveFilteredObjects applies to every
            // dataset.
            final CombinedObjectFilter objectFilter = new CombinedObjectFilter(
                selectionPolicy,
                objectFilters,
                modelFilters
            );
            // Initialised against the group before any dataset is changed, so it sees the data as
            // opened.
            objectFilter.initialize(group);

            // Filter datasets
            final DataSet[] dataSets = group.listDataSets();
            Message.print("DataConversion", "Filtering " + dataSets.length + " open datasets");
            for (int i=0; i<dataSets.length; i++) {
                final DataSet dataSet = dataSets[i];
                final String name = dataSet.getDataSetName();
                Message.print("DataConversion", "Filtering objects in dataset '" + name + "'");

                // Each dataset receives its own single-change list removing the objects the
                // combined filter selects, applied through the group.
                final DataSetChange[] changes = new DataSetChange[1];
                changes[0] = new RemoveFilteredObjects(objectFilter, false);
                final DataSetChangeList changeList = DataSetChangeList.fromArray(changes);
                group.runOperation(new ChangeDataSetOperation(name, changeList, false));
            }
        }

        // Create models for the target dataset

        Message.print("DataConversion", "Creating target models");
        // Built after filtering so both the models and the legend reflect the reduced data.
        final Model[] models = this.createTargetModels(group);
        final Legend legend = this.createTargetLegend(group);

        // Save the target dataset

        Message.print("DataConversion", "Saving target dataset");
        // A failure while saving the target is logged and ends the run after closing the sources,
        // without writing the legend.
        try {
            // The target is opened through the same group, its models are replaced by a SetModels
            // change, and it is closed right after.
            group.openDataSet(targetDataSetName);
            group.getDataSet(targetDataSetName);
            final DataSetChange[] changes = new DataSetChange[1];
            changes[0] = new SetModels(models);
            final DataSetChangeList changeList = DataSetChangeList.fromArray(changes);
            group.runOperation(new ChangeDataSetOperation(this.targetDataSetName, changeList, true));
            group.closeDataSet(this.targetDataSetName);
        }
        catch (final Exception e) {
            // Logged with the target name and then rethrown, so the legend step is skipped while
            // the outer finally still closes the sources.
            Message.printError("DataConversion", e, "Error while saving target dataset '"
                               + this.targetDataSetName + "'");
            throw e;
        }

        if (legend != null) {
            // The legend path is derived from the target name with "olg" passed to
            // Files.replaceExtension. A null result skips writing the legend.
            String legendFileName = Files.replaceExtension(this.targetDataSetName, "olg");
            if (legendFileName != null) {
                try {
                    File f = new File(legendFileName);
                    // An existing legend file is left unchanged.
                    if (f.exists()) {
                        // don't overwrite the legend file
                    }
                    else {
                        Message.print("DataConversion", "Writing target legend '" + legendFileName + "'");
                        LegendStore.writeLegend(legendFileName, "Orbit Legend file", legend, false);
                    }
                }
                catch (final Exception e) {
                    // A legend failure is only logged. The run continues and still reports
                    // success.
                    Message.printError("DataConversion", e, "Error while saving target legend '"
                                       + legendFileName + "'");
                }
            }
        }

        // Close the source datasets

        }
        finally {
            // The nested finally makes sure the creators are closed even if closing a source
            // throws.
            try {
                Message.print("DataConversion", "Closing source datasets");
                // These closes are reached whether or not an exception was thrown earlier in the run.
                this.closeSourceDataSets(group);
            }
            finally {
                // Close model creators
                this.closeModelCreators();
            }
        }
        // Reached only when no exception escaped the steps above.
        Message.print("DataConversion", "Successfully finished the data conversion");
        return null;
    }

    /**
     * Make a model creator
     */
    static public I_ModelCreator makeModelCreator(final DataKey key) throws ConversionException {
        // Reads the "Class" child (default null), passes it through Classes.checkClassName, loads
        // and instantiates the class with its no-argument constructor, then opens the object with
        // the whole key. A ConversionException passes through unchanged, while other failures such
        // as an unknown class or a failed cast are wrapped.
        try {
            final String className = Classes.checkClassName(key.getChildValue(
                "Class",
                null
            ));

            final Class c = Class.forName(className);
            final I_ModelCreator obj = (I_ModelCreator)c.newInstance();
            obj.open(key);
            return obj;
        }
        catch (final ConversionException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new ConversionException(
                "Error while making model creator",
                e
            );
        }
    }

    /**
     * Make an attribute set creator
     */
    static public I_AttributeSetCreator makeAttributeSetCreator(final DataKey key) throws ConversionException {
        // Same load, instantiate and open sequence as makeModelCreator, with the result cast to
        // I_AttributeSetCreator.
        try {
            final String className = Classes.checkClassName(key.getChildValue(
                "Class",
                null
            ));

            final Class c = Class.forName(className);
            final I_AttributeSetCreator obj = (I_AttributeSetCreator)c.newInstance();
            obj.open(key);
            return obj;
        }
        catch (final ConversionException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new ConversionException(
                "Error while making model creator",
                e
            );
        }
    }

    /**
     * Make an attribute creator
     */
    static public I_AttributeCreator makeAttributeCreator(final DataKey key) throws ConversionException {
        // Same sequence as makeModelCreator, with the result cast to I_AttributeCreator.
        try {
            final String className = Classes.checkClassName(key.getChildValue(
                "Class",
                null
            ));

            final Class c = Class.forName(className);
            final I_AttributeCreator obj = (I_AttributeCreator)c.newInstance();
            obj.open(key);
            return obj;
        }
        catch (final ConversionException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new ConversionException(
                "Error while making model creator",
                e
            );
        }
    }

    /**
     * Make a spatial object creator
     */
    static public I_SpatialObjectCreator makeSpatialObjectCreator(final DataKey key) throws ConversionException {
        // Same sequence as makeModelCreator, with the result cast to I_SpatialObjectCreator.
        try {
            final String className = Classes.checkClassName(key.getChildValue(
                "Class",
                null
            ));

            final Class c = Class.forName(className);
            final I_SpatialObjectCreator obj = (I_SpatialObjectCreator)c.newInstance();
            obj.open(key);
            return obj;
        }
        catch (final ConversionException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new ConversionException(
                "Error while making model creator",
                e
            );
        }
    }


}
