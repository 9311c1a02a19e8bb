package com.torvibex.app.ext.mapping.util;

import com.torvibex.app.ext.mapping.logging.AccessLog;
import com.torvibex.app.ext.mapping.logging.AddLogList;
import com.torvibex.app.ext.mapping.logging.AddLogObject;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogList;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.logging.DeliveryLogList;
import com.torvibex.app.ext.mapping.logging.DeliveryLogObject;
import com.torvibex.app.ext.mapping.logging.ExportLogList;
import com.torvibex.app.ext.mapping.logging.ExportLogObject;
import com.torvibex.app.ext.mapping.logging.ImportLogList;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.InProcessLogList;
import com.torvibex.app.ext.mapping.logging.InProcessLogObject;
import com.torvibex.app.ext.mapping.logging.InfoLogObject;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.logging.ProcessedLogList;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.mapping.logging.UploadLogList;
import com.torvibex.app.ext.mapping.logging.UploadLogObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataStatussen;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Image;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Utility class for the DocumentLogging of Mapping Factory.
 * 
 * 
 */
public final class StatusUtil {

    /**
     * dot12 variants of the status images below, in the same six colours.
     */
    public static final String IMAGE_HANDLER_12_BLUE = "ogx_dot12_blue.png";
    public static final String IMAGE_HANDLER_12_ORANGE = "ogx_dot12_orange.png";
    public static final String IMAGE_HANDLER_12_YELLOW = "ogx_dot12_yellow.png";
    public static final String IMAGE_HANDLER_12_GREEN = "ogx_dot12_green.png";
    public static final String IMAGE_HANDLER_12_RED = "ogx_dot12_red.png";
    public static final String IMAGE_HANDLER_12_GREY = "ogx_dot12_grey.png";

    public static final String IMAGE_HANDLER_BLUE = "ogx_dot8_blue.png";
    public static final String IMAGE_HANDLER_ORANGE = "ogx_dot8_orange.png";
    public static final String IMAGE_HANDLER_YELLOW = "ogx_dot8_yellow.png";
    public static final String IMAGE_HANDLER_GREEN = "ogx_dot8_green.png";
    public static final String IMAGE_HANDLER_RED = "ogx_dot8_red.png";
    public static final String IMAGE_HANDLER_GREY = "ogx_dot8_grey.png";

    // the metadata status
    public static final String STATUS_NOTHING = "nothing";
    public static final String STATUS_YELLOW = "yellow";
    public static final String STATUS_GREEN = "green";
    public static final String STATUS_RED = "red";
    public static final String STATUS_GREY = "grey";
    public static final String STATUS_BLUE = "blue";
    public static final String STATUS_ORANGE = "orange";

    /**
     * <code>getImportLogObject</code> returns the ImportLogObject of the Document.
     * 
     * @param logObject
     *            the log object of a Document
     * @return The ImportLogObject of a Document, null if there is none.
     */
    public static ImportLogObject getImportLogObject(LogObject logObject){
        ImportLogObject importLogObject;
        ImportLogObject[] importLogObjects;
        ImportLogList importLogList;

        // Every step that finds nothing returns null: no log object, no list, or a null or empty
        // array. Callers test only for null.
        if (logObject == null) {
            return null;
        } else {
            importLogList = logObject.getImportLogList();
            if (importLogList == null) {
                return null;
            }
            importLogObjects = importLogList.getImportObjects();
            if ((importLogObjects == null) || (importLogObjects.length == 0)) {
                return null;
            } else {
                // Only the first entry is returned; any further import entries are ignored.
                importLogObject = importLogObjects[0];
                return importLogObject;
            }
        }
    }

    /**
     * <code>getAddLogObject</code> returns the AddLogObject of the selected Document.
     * 
     * @param logObject
     *            the log object of a Document
     * @return The AddLogObject of a Document, null if there is none.
     */
    public static AddLogObject getAddLogObject(LogObject logObject){
        AddLogObject addLogObject;
        AddLogObject[] addLogObjects;
        AddLogList addLogList;

        if (logObject == null) {
            return null;
        } else {
            addLogList = logObject.getAddLogList();
            if (addLogList == null) {
                return null;
            }
            addLogObjects = addLogList.getAddObjects();
            if ((addLogObjects == null) || (addLogObjects.length == 0)) {
                return null;
            } else {
                // Only the first add entry is returned.
                addLogObject = addLogObjects[0];
                return addLogObject;
            }
        }
    }

    /**
     * <code>getDeliveryLogObject</code> returns the DeliveryLogObject of the selected Document.
     * 
     * @param logObject
     *            the log object of a Document.
     * @return The Delivery of a Document, null if there is none.
     */
    public static DeliveryLogObject getDeliveryLogObject(LogObject logObject){
        DeliveryLogObject deliveryLogObject;
        DeliveryLogObject[] deliveryLogObjects;
        DeliveryLogList deliveryLogList;

        if (logObject == null) {
            return null;
        } else {
            deliveryLogList = logObject.getDeliveryLogList();
            if (deliveryLogList == null) {
                return null;
            }
            deliveryLogObjects = deliveryLogList.getDeliveryObjects();
            if ((deliveryLogObjects == null) || (deliveryLogObjects.length == 0)) {
                return null;
            } else {
                // Only the first delivery entry is returned.
                deliveryLogObject = deliveryLogObjects[0];
                return deliveryLogObject;
            }
        }
    }

    /**
     * <code>getProcessedLogObjects</code> returns the ProcessedLogObjects of the selected Document.
     * 
     * @param logObject
     *            the log object of a Document
     * @return The ProcessedLogObjects of a Document, null if there is none.
     */
    public static ProcessedLogObject[] getProcessedLogObjects(LogObject logObject){
        ProcessedLogObject[] processedLogObjects;
        ProcessedLogList processedLogList;

        if (logObject == null) {
            return null;
        } else {
            processedLogList = logObject.getProcessedLogList();
            if (processedLogList == null) {
                return null;
            }
            // An empty array is returned as null, so a non-null result always holds at least one
            // entry.
            processedLogObjects = processedLogList.getProcessedObjects();
            if ((processedLogObjects == null) || (processedLogObjects.length == 0)) {
                return null;
            } else {
                return processedLogObjects;
            }
        }
    }

    /**
     * <code>getInProcessLogObjects</code> returns the InProcessLogObjects of the Document.
     * 
     * @param logObject
     *            the log object of a Document
     * @return The InProcessLogObjects of a Document, null if there is none.
     */
    public static InProcessLogObject[] getInProcessLogObjects(LogObject logObject){
        InProcessLogObject[] inProcessLogObjects;
        InProcessLogList inProcessLogList;

        if (logObject == null) {
            return null;
        } else {
            inProcessLogList = logObject.getInProcessLogList();
            if (inProcessLogList == null) {
                return null;
            }
            // An empty array is returned as null. inProcess relies on this when it treats a null
            // array as having no entries.
            inProcessLogObjects = inProcessLogList.getInProcessObjects();
            if ((inProcessLogObjects == null) || (inProcessLogObjects.length == 0)) {
                return null;
            } else {
                return inProcessLogObjects;
            }
        }
    }

    /**
     * <code>getConsolidatedLogObjects</code> returns the ConsolidatedLogObjects of the Document.
     * 
     * @param logObject
     *            the log object of a Document
     * @return The ConsolidatedLogObjects of a Document, null if there is none.
     */
    public static ConsolidatedLogObject[] getConsolidatedLogObjects(LogObject logObject){
        ConsolidatedLogObject[] consolidatedLogObjects;
        ConsolidatedLogList consolidatedLogList;

        if (logObject == null) {
            return null;
        } else {
            consolidatedLogList = logObject.getConsolidatedLogList();
            if (consolidatedLogList == null) {
                return null;
            }
            // An empty array is returned as null, so a non-null result always holds at least one
            // entry.
            consolidatedLogObjects = consolidatedLogList.getConsolidatedObjects();
            if ((consolidatedLogObjects == null) || (consolidatedLogObjects.length == 0)) {
                return null;
            } else {
                return consolidatedLogObjects;
            }
        }
    }

    /**
     * <code>getExportLogObjects</code> returns the ExportLogObjects of the Document.
     * 
     * @param logObject
     *            the log object of a Document
     * @return The ExportLogObjects of a Document, null if there is none.
     */
    public static ExportLogObject[] getExportLogObjects(LogObject logObject){
        ExportLogObject[] exportLogObjects;
        ExportLogList exportLogList;

        if (logObject == null) {
            return null;
        } else {
            exportLogList = logObject.getExportLogList();
            if (exportLogList == null) {
                return null;
            }
            // An empty array is returned as null, which isExported treats as not exported.
            exportLogObjects = exportLogList.getExportObjects();
            if ((exportLogObjects == null) || (exportLogObjects.length == 0)) {
                return null;
            } else {
                return exportLogObjects;
            }
        }
    }

    /**
     * <code>getUploadLogObjects</code> returns the UploadLogObjects of the Document.
     * 
     * @param logObject
     *            the log object of a Document
     * @return The UploadLogObjects of a Document, null if there is none.
     */
    public static UploadLogObject[] getUploadLogObjects(LogObject logObject){
        UploadLogObject[] uploadLogObjects;
        UploadLogList uploadLogList;

        if (logObject == null) {
            return null;
        } else {
            uploadLogList = logObject.getUploadLogList();
            if (uploadLogList == null) {
                return null;
            }
            // An empty array is returned as null, which setAlreadyUploadedIDs treats as nothing to
            // add.
            uploadLogObjects = uploadLogList.getUploadObjects();
            if ((uploadLogObjects == null) || (uploadLogObjects.length == 0)) {
                return null;
            } else {
                return uploadLogObjects;
            }
        }
    }

    /**
     * <code>inProcess</code> checks if the selected Document is InProcess
     * 
     * @param processedLogObjects
     *            array of ProcessedLogObjects
     * @param inProcessLogObjects
     *            array of InProcessLogObjects
     * @return true if the selected Document is currently in process, otherwise false
     */
    public static boolean inProcess(ProcessedLogObject[] processedLogObjects,
            InProcessLogObject[] inProcessLogObjects){

        ProcessedLogObject processedLogObject;
        InProcessLogObject inProcessLogObject;

        Date date;
        Date procesingStart = null;
        Date procesingEnd = null;

        try {
            // Without in-process entries the document is never in process. Without processed
            // entries, any in-process entry means it still is.
            if ((inProcessLogObjects == null) && (processedLogObjects == null)) {
                return false;
            } else if ((inProcessLogObjects != null) && (processedLogObjects == null)) {
                return true;
            } else if ((inProcessLogObjects == null) && (processedLogObjects != null)) {
                return false;
            } else {
                // Keep the latest in-process date as the processing start. Example: entries at
                // 10:00 and 12:00 give a start of 12:00.
                for (int i = 0; i < inProcessLogObjects.length; i++) {
                    inProcessLogObject = inProcessLogObjects[i];
                    InfoLogObject inProcessInfoLogObject = inProcessLogObject.getInfo();
                    date = AccessLog.getDate(inProcessInfoLogObject);
                    if (procesingStart == null) {
                        procesingStart = date;
                    } else if (date.after(procesingStart)) {
                        procesingStart = date;
                    }
                }
                // An empty in-process array gives no start date, so the document is not in
                // process. An empty processed array below gives no end date, so it is.
                if (procesingStart == null) {
                    return false;
                }

                // Keep the latest processed date as the processing end. The document is in process
                // only if the latest start is strictly later than this end, so equal dates count
                // as finished.
                for (int i = 0; i < processedLogObjects.length; i++) {
                    processedLogObject = processedLogObjects[i];
                    InfoLogObject processedInfoLogObject = processedLogObject.getInfo();
                    date = AccessLog.getDate(processedInfoLogObject);
                    if (procesingEnd == null) {
                        procesingEnd = date;
                    } else if (date.after(procesingEnd)) {
                        procesingEnd = date;
                    }
                }
                if (procesingEnd == null) {
                    return true;
                }

                // Example: start 12:00 and end 11:00 give true; start 12:00 and end 12:00 give
                // false.
                if (procesingStart.after(procesingEnd)) {
                    return true;
                } else {
                    return false;
                }

            }
        } catch (Exception ex) {
            Message.printError(StatusUtil.class.getSimpleName(), ex, "Error while check if Mapping Resource in process");
            return false;
        }

    }

    /**
     * <code>isExported</code> checks if the Document is exported.
     * 
     * @param exportLogObjects
     *            the array of ExportLogObjects that contains ExportLogObjects
     * @return true if one of the ExportLogObjects has a non-empty run-from value, otherwise false.
     */
    public static boolean isExported(ExportLogObject[] exportLogObjects){

        ExportLogObject exportLogObject;
        String runFrom;

        if (exportLogObjects == null) {
            return false;
        } else if (exportLogObjects.length > 0) {
            // An empty array ends the loop at once and gives false, the same as null.
            for (int i = 0; i < exportLogObjects.length; i++) {
                exportLogObject = exportLogObjects[i];
                runFrom = exportLogObject.getRunFrom();
                // A run-from value of only whitespace counts as not exported. The first non-blank
                // value ends the search with true.
                if (runFrom.trim().length() != 0) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * <code>setAlreadyUploadedIDs</code> adds the non-empty upload IDs found in the log object to the upload
     * resource.
     * 
     * @param logObject
     *            the log object of a model
     * @param uploadResource
     *            the uploadResource which has to be set
     */
    public static void setAlreadyUploadedIDs(LogObject logObject, UploadResource uploadResource){
        UploadLogObject uploadLogObject;
        UploadLogObject[] uploadLogObjects;
        String id;

        // Without a log object or a resource to fill there is nothing to do, and the resource
        // stays unchanged.
        if ((logObject == null) || (uploadResource == null)) {
            return;
        }

        // This returns null for a missing list and for an empty array alike. So after this check
        // the loop always has at least one entry.
        uploadLogObjects = StatusUtil.getUploadLogObjects(logObject);
        if (uploadLogObjects == null) {
            return;
        }

        for (int i = 0; i < uploadLogObjects.length; i++) {
            uploadLogObject = uploadLogObjects[i];
            id = uploadLogObject.getUploadId();
            // Null and blank IDs are skipped so they never reach the upload resource.
            if (id == null) {
                continue;
            } else if (id.trim().length() == 0) {
                continue;
            }
            uploadResource.addUploadId(id);
        }

        // The count comes from the resource itself, so it can include IDs added before this call.
        // It can differ from the number added here.
        Message.print(StatusUtil.class.getSimpleName(), "Number of already uploaded ID's = "
                + uploadResource.sizeAlreadyUploadedIDs());

    }

    /**
     * <code>createIcon</code> creates the ImageIcon for the given image resource name.
     * 
     * @param status
     *            the name of the image resource
     * @return the ImageIcon image.
     */
    private static ImageIcon createIcon(String status){
        Image image = Resources.getImage(status);
        return new ImageIcon(image);
    }

    /**
     * Returns a {@link JLabel} with the given status and text. The label shows an icon and the text
     * 
     * @param status
     *            a {@link String} containing the status of the resource
     * @param text
     *            a {@link String} containing the text to show
     * @return a {@link JLabel} showing the status
     */
    public static JLabel getLabel(String status, String text){
        JLabel lab;
        // status must not be null, because equals is called on it. An unknown status, including
        // STATUS_NOTHING, gives a text-only label without an icon.
        if (status.equals(STATUS_YELLOW)) {
            // Labels in this class use the dot8 images; the dot12 constants are not used here.
            ImageIcon ii = createIcon(IMAGE_HANDLER_YELLOW);
            lab = OrbitComponents.createLabel(text, ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_GREEN)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_GREEN);
            lab = OrbitComponents.createLabel(text, ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_RED)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_RED);
            lab = OrbitComponents.createLabel(text, ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_GREY)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_GREY);
            lab = OrbitComponents.createLabel(text, ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_BLUE)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_BLUE);
            lab = OrbitComponents.createLabel(text, ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_ORANGE)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_ORANGE);
            lab = OrbitComponents.createLabel(text, ii, SwingConstants.CENTER);
        } else {
            lab = OrbitComponents.createLabel(text);
        }
        return lab;
    }

    /**
     * <code>getLabel</code> returns the JLabel for the text status.
     * 
     * @param status
     *            the string containing the status to show
     * @return a JLabel with an icon for status processed, in process, consolidated, imported, delivered
     */
    public static JLabel getLabel(String status){
        JLabel lab;
        // STATUS_NOTHING shows a dash rather than an icon. An unrecognised status is shown as its
        // own text.
        if (status.equals(STATUS_NOTHING)) {
            lab = OrbitComponents.createLabel("-");
        } else if (status.equals(STATUS_YELLOW)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_YELLOW);
            lab = OrbitComponents.createLabel(ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_GREEN)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_GREEN);
            lab = OrbitComponents.createLabel(ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_RED)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_RED);
            lab = OrbitComponents.createLabel(ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_GREY)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_GREY);
            lab = OrbitComponents.createLabel(ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_BLUE)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_BLUE);
            lab = OrbitComponents.createLabel(ii, SwingConstants.CENTER);
        } else if (status.equals(STATUS_ORANGE)) {
            ImageIcon ii = createIcon(IMAGE_HANDLER_ORANGE);
            lab = OrbitComponents.createLabel(ii, SwingConstants.CENTER);
        } else {
            lab = OrbitComponents.createLabel(status);
        }
        return lab;
    }

    /**
     * <code>getColorStatus</code> returns the color of the status specified.
     * 
     * @param status
     *            the metaData status
     * @return the color of this status
     */
    public static Color getColorStatus(String status){
        // This mapping must stay the inverse of getStatus. STATUS_NOTHING and unknown values fall
        // through to null, so callers must handle a null color.
        if (status.equals(STATUS_GREY)) {
            return MetaDataStatussen.getColorStatus("metadata_status_processed");
        }
        if (status.equals(STATUS_RED)) {
            return MetaDataStatussen.getColorStatus("metadata_status_in_process");
        }
        if (status.equals(STATUS_GREEN)) {
            return MetaDataStatussen.getColorStatus("metadata_status_consolidated");
        }
        if (status.equals(STATUS_YELLOW)) {
            return MetaDataStatussen.getColorStatus("metadata_status_imported");
        }
        if (status.equals(STATUS_BLUE)) {
            return MetaDataStatussen.getColorStatus("metadata_status_delivered");
        }
        if (status.equals(STATUS_ORANGE)) {
            return MetaDataStatussen.getColorStatus("metadata_status_to_be_consolidated");
        }

        return null;
    }

    /**
     * <code>getStatus</code> returns the String status to be used.
     * 
     * @param status
     *            the MetaDataStatus to use
     * @return the corresponding String status
     */
    public static String getStatus(String status){
        // Null and unrecognised metadata statuses both map to STATUS_NOTHING. getLabel(String)
        // shows that status as "-".
        if (status == null) {
            return STATUS_NOTHING;
        }
        if (status.equals("metadata_status_processed")) {
            return STATUS_GREY;
        }
        if (status.equals("metadata_status_in_process")) {
            return STATUS_RED;
        }
        if (status.equals("metadata_status_consolidated")) {
            return STATUS_GREEN;
        }
        if (status.equals("metadata_status_imported")) {
            return STATUS_YELLOW;
        }
        if (status.equals("metadata_status_delivered")) {
            return STATUS_BLUE;
        }
        if (status.equals("metadata_status_to_be_consolidated")) {
            return STATUS_ORANGE;
        }

        return STATUS_NOTHING;

    }
}
