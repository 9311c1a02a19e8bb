package com.torvibex.app.ext.mapping.logging;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * The log of a mapping resource: its entries, grouped by kind, each group oldest first. A group
 * without entries has no list (its getter returns null).
 */
public final class LogObject implements I_DataObject {

    private static final DataPropertyDefinition importDefinition = new DataPropertyDefinition("import", "import", ImportLogList.class.getName(), false);
    private static final DataPropertyDefinition addDefinition = new DataPropertyDefinition("add", "add", AddLogList.class.getName(), false);
    private static final DataPropertyDefinition deliveryDefinition = new DataPropertyDefinition("delivery", "delivery", DeliveryLogList.class.getName(), false);
    private static final DataPropertyDefinition processedDefinition = new DataPropertyDefinition("processed", "processed", ProcessedLogList.class.getName(), false);
    private static final DataPropertyDefinition inProcessDefinition = new DataPropertyDefinition("in_process", "in_process", InProcessLogList.class.getName(), false);
    private static final DataPropertyDefinition consolidatedDefinition = new DataPropertyDefinition("consolidated", "consolidated", ConsolidatedLogList.class.getName(), false);
    private static final DataPropertyDefinition exportDefinition = new DataPropertyDefinition("export", "export", ExportLogList.class.getName(), false);
    private static final DataPropertyDefinition uploadDefinition = new DataPropertyDefinition("upload", "upload", UploadLogList.class.getName(), false);
    private static final DataPropertyDefinition openDefinition = new DataPropertyDefinition("open", "open", OpenLogObject.class.getName(), true);
    private static final DataPropertyDefinition removeDefinition = new DataPropertyDefinition("remove", "remove", RemoveLogObject.class.getName(), true);
    private static final DataPropertyDefinition processDefinition = new DataPropertyDefinition("process", "process", ProcessLogObject.class.getName(), true);
    private static final DataPropertyDefinition[] definitions = {
            importDefinition, addDefinition, deliveryDefinition, processedDefinition,
            inProcessDefinition, consolidatedDefinition, exportDefinition, uploadDefinition,
            openDefinition, removeDefinition, processDefinition
    };

    /** The import entries, null when there are none. */
    private ImportLogList importLogList;
    /** The add entries, null when there are none. */
    private AddLogList addLogList;
    /** The delivery entries, null when there are none. */
    private DeliveryLogList deliveryLogList;
    /** The processed entries, null when there are none. */
    private ProcessedLogList processedLogList;
    /** The in process entries, null when there are none. */
    private InProcessLogList inProcessLogList;
    /** The consolidated entries, null when there are none. */
    private ConsolidatedLogList consolidatedLogList;
    /** The export entries, null when there are none. */
    private ExportLogList exportLogList;
    /** The upload entries, null when there are none. */
    private UploadLogList uploadLogList;
    /** The open entries. */
    private final ArrayList<OpenLogObject> openLogObjects = new ArrayList<OpenLogObject>();
    /** The remove entries. */
    private final ArrayList<RemoveLogObject> removeLogObjects = new ArrayList<RemoveLogObject>();
    /** The process entries. */
    private final ArrayList<ProcessLogObject> processLogObjects = new ArrayList<ProcessLogObject>();

    /**
     * Creates an empty log.
     */
    public LogObject() {
    }

    /**
     * Creates the log from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public LogObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == importDefinition) {
            valueSetter.setObject(importLogList);
        }
        else if (definition == addDefinition) {
            valueSetter.setObject(addLogList);
        }
        else if (definition == deliveryDefinition) {
            valueSetter.setObject(deliveryLogList);
        }
        else if (definition == processedDefinition) {
            valueSetter.setObject(processedLogList);
        }
        else if (definition == inProcessDefinition) {
            valueSetter.setObject(inProcessLogList);
        }
        else if (definition == consolidatedDefinition) {
            valueSetter.setObject(consolidatedLogList);
        }
        else if (definition == exportDefinition) {
            valueSetter.setObject(exportLogList);
        }
        else if (definition == uploadDefinition) {
            valueSetter.setObject(uploadLogList);
        }
        else if (definition == openDefinition) {
            valueSetter.setObjects(openLogObjects.toArray());
        }
        else if (definition == removeDefinition) {
            valueSetter.setObjects(removeLogObjects.toArray());
        }
        else if (definition == processDefinition) {
            valueSetter.setObjects(processLogObjects.toArray());
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == importDefinition) {
            importLogList = (ImportLogList) valueGetter.getObject();
        }
        else if (definition == addDefinition) {
            addLogList = (AddLogList) valueGetter.getObject();
        }
        else if (definition == deliveryDefinition) {
            deliveryLogList = (DeliveryLogList) valueGetter.getObject();
        }
        else if (definition == processedDefinition) {
            processedLogList = (ProcessedLogList) valueGetter.getObject();
        }
        else if (definition == inProcessDefinition) {
            inProcessLogList = (InProcessLogList) valueGetter.getObject();
        }
        else if (definition == consolidatedDefinition) {
            consolidatedLogList = (ConsolidatedLogList) valueGetter.getObject();
        }
        else if (definition == exportDefinition) {
            exportLogList = (ExportLogList) valueGetter.getObject();
        }
        else if (definition == uploadDefinition) {
            uploadLogList = (UploadLogList) valueGetter.getObject();
        }
        else if (definition == openDefinition) {
            openLogObjects.clear();
            I_DataObject[] values = valueGetter.getObjects();
            if (values != null) {
                for (I_DataObject value : values) {
                    openLogObjects.add((OpenLogObject) value);
                }
            }
        }
        else if (definition == removeDefinition) {
            removeLogObjects.clear();
            I_DataObject[] values = valueGetter.getObjects();
            if (values != null) {
                for (I_DataObject value : values) {
                    removeLogObjects.add((RemoveLogObject) value);
                }
            }
        }
        else if (definition == processDefinition) {
            processLogObjects.clear();
            I_DataObject[] values = valueGetter.getObjects();
            if (values != null) {
                for (I_DataObject value : values) {
                    processLogObjects.add((ProcessLogObject) value);
                }
            }
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Add an entry at the end of its group.
     * @param entry a log entry of one of the kinds of this log
     */
    public void add(I_DataObject entry) {
        if (entry instanceof ImportLogObject) {
            if (importLogList == null) {
                importLogList = new ImportLogList();
            }
            importLogList.add((ImportLogObject) entry);
        }
        else if (entry instanceof AddLogObject) {
            if (addLogList == null) {
                addLogList = new AddLogList();
            }
            addLogList.add((AddLogObject) entry);
        }
        else if (entry instanceof DeliveryLogObject) {
            if (deliveryLogList == null) {
                deliveryLogList = new DeliveryLogList();
            }
            deliveryLogList.add((DeliveryLogObject) entry);
        }
        else if (entry instanceof ProcessedLogObject) {
            if (processedLogList == null) {
                processedLogList = new ProcessedLogList();
            }
            processedLogList.add((ProcessedLogObject) entry);
        }
        else if (entry instanceof InProcessLogObject) {
            if (inProcessLogList == null) {
                inProcessLogList = new InProcessLogList();
            }
            inProcessLogList.add((InProcessLogObject) entry);
        }
        else if (entry instanceof ConsolidatedLogObject) {
            if (consolidatedLogList == null) {
                consolidatedLogList = new ConsolidatedLogList();
            }
            consolidatedLogList.add((ConsolidatedLogObject) entry);
        }
        else if (entry instanceof ExportLogObject) {
            if (exportLogList == null) {
                exportLogList = new ExportLogList();
            }
            exportLogList.add((ExportLogObject) entry);
        }
        else if (entry instanceof UploadLogObject) {
            if (uploadLogList == null) {
                uploadLogList = new UploadLogList();
            }
            uploadLogList.add((UploadLogObject) entry);
        }
        else if (entry instanceof OpenLogObject) {
            openLogObjects.add((OpenLogObject) entry);
        }
        else if (entry instanceof RemoveLogObject) {
            removeLogObjects.add((RemoveLogObject) entry);
        }
        else if (entry instanceof ProcessLogObject) {
            processLogObjects.add((ProcessLogObject) entry);
        }
        else {
            throw new IllegalArgumentException("LogObject : no log entry: " + entry);
        }
    }

    /**
     * Get the import entries.
     * @return the list, or null when there are none
     */
    public ImportLogList getImportLogList() {
        return importLogList;
    }

    /**
     * Get the add entries.
     * @return the list, or null when there are none
     */
    public AddLogList getAddLogList() {
        return addLogList;
    }

    /**
     * Get the delivery entries.
     * @return the list, or null when there are none
     */
    public DeliveryLogList getDeliveryLogList() {
        return deliveryLogList;
    }

    /**
     * Get the processed entries.
     * @return the list, or null when there are none
     */
    public ProcessedLogList getProcessedLogList() {
        return processedLogList;
    }

    /**
     * Get the in process entries.
     * @return the list, or null when there are none
     */
    public InProcessLogList getInProcessLogList() {
        return inProcessLogList;
    }

    /**
     * Get the consolidated entries.
     * @return the list, or null when there are none
     */
    public ConsolidatedLogList getConsolidatedLogList() {
        return consolidatedLogList;
    }

    /**
     * Get the export entries.
     * @return the list, or null when there are none
     */
    public ExportLogList getExportLogList() {
        return exportLogList;
    }

    /**
     * Get the upload entries.
     * @return the list, or null when there are none
     */
    public UploadLogList getUploadLogList() {
        return uploadLogList;
    }

    /**
     * Get all entries, each group oldest first: import, add, open, delivery, in process,
     * processed, consolidated, export, process, upload and remove.
     * @return the entries
     */
    public I_DataObject[] getAllEntries() {
        ArrayList<I_DataObject> entries = new ArrayList<I_DataObject>();
        if (importLogList != null) {
            for (ImportLogObject entry : importLogList.getImportObjects()) {
                entries.add(entry);
            }
        }
        if (addLogList != null) {
            for (AddLogObject entry : addLogList.getAddObjects()) {
                entries.add(entry);
            }
        }
        entries.addAll(openLogObjects);
        if (deliveryLogList != null) {
            for (DeliveryLogObject entry : deliveryLogList.getDeliveryObjects()) {
                entries.add(entry);
            }
        }
        if (inProcessLogList != null) {
            for (InProcessLogObject entry : inProcessLogList.getInProcessObjects()) {
                entries.add(entry);
            }
        }
        if (processedLogList != null) {
            for (ProcessedLogObject entry : processedLogList.getProcessedObjects()) {
                entries.add(entry);
            }
        }
        if (consolidatedLogList != null) {
            for (ConsolidatedLogObject entry : consolidatedLogList.getConsolidatedObjects()) {
                entries.add(entry);
            }
        }
        if (exportLogList != null) {
            for (ExportLogObject entry : exportLogList.getExportObjects()) {
                entries.add(entry);
            }
        }
        entries.addAll(processLogObjects);
        if (uploadLogList != null) {
            for (UploadLogObject entry : uploadLogList.getUploadObjects()) {
                entries.add(entry);
            }
        }
        entries.addAll(removeLogObjects);
        return entries.toArray(new I_DataObject[0]);
    }
}
