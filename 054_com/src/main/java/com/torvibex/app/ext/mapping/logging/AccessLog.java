package com.torvibex.app.ext.mapping.logging;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes the log of a mapping resource: the file "metadata/log.xml" in the resource
 * directory. Each write adds one entry to the log; errors are logged, not thrown.
 */
public final class AccessLog {

    /** Title of the log file. */
    private static final String TITLE = "Mapping Resource Log";

    /** The resource directory. */
    private final File directory;

    /**
     * Creates the access to the log of a mapping resource.
     * @param directory the resource directory (the one holding the "metadata" directory)
     */
    public AccessLog(File directory) {
        this.directory = directory;
    }

    /**
     * Get the log file of a mapping resource.
     * @param directory the resource directory
     * @return the log file, which may not exist
     */
    public static File getLogFile(File directory) {
        return new File(MappingUtil.getMetaDataDirectory(directory), "log.xml");
    }

    /**
     * Read a log file.
     * @param logFile the log file
     * @return the log, or null when the file does not exist or cannot be read
     */
    public static LogObject readLogConfiguration(File logFile) {
        if (logFile == null || !logFile.exists()) {
            return null;
        }
        try {
            DataKey key = new DataKey("Log", "");
            key.addChildren(DataKeyStore.getReadInstance(logFile.getName()).readFromFile(logFile.getPath(), TITLE));
            return (LogObject) DataKeyReader.create(key, LogObject.class.getName());
        } catch (Exception e) {
            Message.printError("AccessLog", e, "Error while reading log file '" + logFile.getPath() + "'");
            return null;
        }
    }

    /**
     * Get the date of a log entry.
     * @param info the info of the entry
     * @return the date, or null when it cannot be read
     */
    public static Date getDate(InfoLogObject info) {
        try {
            return new SimpleDateFormat(InfoLogObject.DATE_FORMAT).parse(info.getDate());
        } catch (ParseException e) {
            Message.printWarning("AccessLog", "Wrong log date '" + info.getDate() + "'");
            return null;
        }
    }

    /**
     * Get the date and time of a log entry for display.
     * @param info the info of the entry
     * @return the date and time in the format of the locale, or the stored text when it cannot
     *         be read
     */
    public static String getDateTime(InfoLogObject info) {
        Date date = getDate(info);
        if (date == null) {
            return info.getDate();
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }

    /**
     * Read the log of the resource.
     * @return the log, or null when there is none
     */
    public LogObject readLogObject() {
        return readLogConfiguration(getLogFile(directory));
    }

    /**
     * Write the log of the resource, replacing the log file; the metadata directory is created
     * when missing.
     * @param logObject the log
     */
    public void writeLogConfiguration(LogObject logObject) {
        try {
            MappingUtil.createMetaDataDirectory(directory);
            File file = getLogFile(directory);
            DataKey key = DataKeyWriter.getProperties(logObject);
            key.setName("Log");
            DataKeyStore.getWriteInstance(file.getName()).writeToFile(file.getPath(), TITLE, new DataKey[] { key });
        } catch (Exception e) {
            Message.printError("AccessLog", e, "Error while writing the log of '" + directory + "'");
        }
    }

    /* Add an entry to the log and write it. */
    private void write(I_DataObject entry) {
        LogObject logObject = readLogObject();
        if (logObject == null) {
            logObject = new LogObject();
        }
        logObject.add(entry);
        writeLogConfiguration(logObject);
    }

    /**
     * Log the import of the resource.
     * @param user the user
     * @param template the template used
     * @param crs the CRS of the resource
     * @param exportCrs the CRS of the export
     */
    public void writeImportLogObject(String user, String template, String crs, String exportCrs) {
        write(new ImportLogObject(user, template, crs, exportCrs));
    }

    /**
     * Log an import entry taken from another resource.
     * @param importLogObject the entry
     */
    public void writeImportLogObject(ImportLogObject importLogObject) {
        write(importLogObject);
    }

    /**
     * Get the first import entry of the log.
     * @return the entry, or null when there is none
     */
    public ImportLogObject getImportLogObject() {
        LogObject logObject = readLogObject();
        if (logObject == null || logObject.getImportLogList() == null) {
            return null;
        }
        ImportLogObject[] entries = logObject.getImportLogList().getImportObjects();
        return (entries.length == 0) ? null : entries[0];
    }

    /**
     * Log the adding of the resource to a project.
     * @param user the user
     */
    public void writeAddLogObject(String user) {
        write(new AddLogObject(user));
    }

    /**
     * Log the opening of the resource.
     * @param user the user
     */
    public void writeOpenLogObject(String user) {
        write(new OpenLogObject(user));
    }

    /**
     * Log the removal of the resource from a project.
     * @param user the user
     */
    public void writeRemoveLogObject(String user) {
        write(new RemoveLogObject(user));
    }

    /**
     * Log that the resource was processed into another run.
     * @param user the user
     * @param run the project file of that run
     */
    public void writeProcessedLogObject(String user, String run) {
        write(new ProcessedLogObject(user, run));
    }

    /**
     * Get the processed entries of the log.
     * @return the entries, or null when there are none
     */
    public ProcessedLogObject[] getProcessedLogObjects() {
        LogObject logObject = readLogObject();
        if (logObject == null || logObject.getProcessedLogList() == null) {
            return null;
        }
        return logObject.getProcessedLogList().getProcessedObjects();
    }

    /**
     * Log the start of a process on the resource.
     * @param user the user
     * @param process the name of the process
     */
    public void writeInProcessLogObject(String user, String process) {
        write(new InProcessLogObject(user, process));
    }

    /**
     * Log that the resource was consolidated from another run.
     * @param user the user
     * @param run the project file of that run
     */
    public void writeConsolidatedLogObject(String user, String run) {
        write(new ConsolidatedLogObject(user, run));
    }

    /**
     * Get the consolidated entries of the log.
     * @return the entries, or null when there are none
     */
    public ConsolidatedLogObject[] getConsolidatedLogObjects() {
        LogObject logObject = readLogObject();
        if (logObject == null || logObject.getConsolidatedLogList() == null) {
            return null;
        }
        return logObject.getConsolidatedLogList().getConsolidatedObjects();
    }

    /**
     * Log an export between runs.
     * @param user the user
     * @param runFrom the project file of the run exported from, or null
     * @param runTo the project file of the run exported to, or null
     */
    public void writeExportLogObject(String user, String runFrom, String runTo) {
        write(new ExportLogObject(user, runFrom, runTo));
    }

    /**
     * Log the processing of the images of the resource.
     * @param user the user
     * @param processType the kind of processing
     * @param processValues the processing values
     * @param imageType the image type
     */
    public void writeProcessImageLogObject(String user, String processType, String processValues, String imageType) {
        write(new ProcessLogObject(user, "image", String.join(", ", processType, processValues, imageType)));
    }

    /**
     * Log the processing of the point cloud of the resource.
     * @param user the user
     * @param processType the kind of processing
     * @param processValues the processing values
     */
    public void writeProcessPointCloudImageLogObject(String user, String processType, String processValues) {
        write(new ProcessLogObject(user, "point cloud", String.join(", ", processType, processValues)));
    }

    /**
     * Log the processing of the panoramas of the resource.
     * @param user the user
     * @param value0 the first processing value
     * @param value1 the second processing value
     * @param value2 the third processing value
     * @param value3 the fourth processing value
     */
    public void writeProcessPanoramaImageLogObject(String user, String value0, String value1, String value2, String value3) {
        write(new ProcessLogObject(user, "panorama", String.join(", ", value0, value1, value2, value3)));
    }

    /**
     * Log a delivery of the resource.
     * @param user the user
     * @param delivery the delivery
     * @param runStructure the run structure
     */
    public void writeDeliveryLogObject(String user, String delivery, String runStructure) {
        write(new DeliveryLogObject(user, delivery, runStructure));
    }

    /**
     * Log the upload of the resource.
     * @param user the user
     * @param uploadId the identifier of the upload
     * @param detail further detail of the upload; not stored, as callers may pass credentials
     */
    public void writeUploadLogObject(String user, String uploadId, String detail) {
        write(new UploadLogObject(user, uploadId));
    }
}
