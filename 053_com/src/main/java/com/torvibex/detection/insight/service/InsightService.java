package com.torvibex.detection.insight.service;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.detection.insight.model.Insight2DSegmentation;
import com.torvibex.detection.insight.model.Insight3DSegmentation;
import com.torvibex.detection.insight.model.InsightLabel;
import com.torvibex.detection.insight.scene.ContextSceneUtils;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A service to import Context Capture Insight scene reconstructed data.
 *
 * @see InsightV1Utils
 * @see InsightV2Utils
 * @see InsightV3Utils
 * @see InsightV4Utils
 */
public final class InsightService {
    /**
     * These identifiers become the ItemHolder values in the supported spatial type list.
     */
    protected final static int SPATIAL_TYPE_POINT_3D = 1;
    protected final static int SPATIAL_TYPE_LINE_3D = 5;
    protected final static int SPATIAL_TYPE_BOX_3D = 7;

    /**
     * Converts Context Capture Insight scene reconstructed data into a model (for an ovf file). The coordinates are
     * converted into UTM coordinates when UTM parameter is true.
     * @param sceneXMLPath the source Context Capture Insight scene file.
     * @param sceneObjectCount the scene object count.
     * @param targetFilePath the target model path.
     * @param transformToUTM transform or not coordinates (lat, lon) into UTM coordinates (when possible).
     * @param pm The progress monitor.
     * @throws Exception Exception while importing scene object (positions, dimensions, rotations into a model) or while
     * writing the ovf file.
     */
    public static void convert(String sceneXMLPath, int sceneObjectCount, String targetFilePath, boolean transformToUTM,
                               ProgressMonitor pm) throws Exception {
        Message.print("InsightService", "Reading xml document '" + sceneXMLPath + "'");
        Document sceneDocument = XMLDocuments.readDocument(sceneXMLPath);
        Element sourceElement = XMLDocuments.getDocumentElement(sceneDocument);
        // Test the version number
        String version = ContextSceneUtils.readVersion(sourceElement);
        if (InsightV1Utils.thisVersion(version)) {
            // Get the Learning element
            Element learningElement = InsightV1Utils.getLearningElement(sourceElement);
            if (learningElement == null) {
                throw new RuntimeException("InsightService : Unable to find the 'Learning' element");
            }
            // Try to find the origin SRS definition
            CRS newCRS = null;
            CRSTransform inputCrsTargetedCrsTransform = null;
            String srsDefinition = InsightSRSUtils.getSrsDefinition(learningElement);
            // An empty SRS definition skips all CRS setup, so no transform is built and no CRS is
            // recorded.
            if (srsDefinition.length() > 0) {
                Message.print("InsightService", "Found SRS '" + srsDefinition + "'");
                // Only ENU-based definitions are handled. Any other SRS is logged but otherwise
                // ignored, which has the same effect as having no SRS.
                if (InsightSRSUtils.startSrsDefinitionWithENU(srsDefinition)) {
                    String[] latLon = InsightSRSUtils.getLatLonValues(srsDefinition);
                    double lat = Double.parseDouble(latLon[0]);
                    double lon = Double.parseDouble(latLon[1]);
                    // getLatLonValues returns latitude first and longitude second, but
                    // createDegLocalCRS takes longitude before latitude. Keep this order when
                    // editing either call.
                    CRS localCrs = LocalGeoGraphicPlane.createDegLocalCRS(srsDefinition, CRS.getWGS84_2D(), lon, lat, true);
                    Message.print("InsightService", "Created local crs at lon: " + lon + ", lat: " + lat);
                    if (transformToUTM) {
                        // Try to find an UTM
                        int cp = CRSFactory.getUTMCRSCodeAt(lon, lat);
                        newCRS = CRSFactory.getCRS(cp + "");
                        // This transform maps the local ENU plane onto the UTM zone that contains
                        // the origin. It stays null whenever no UTM target is set, and getSIO then
                        // receives null and gets no transform.
                        inputCrsTargetedCrsTransform = CRSTransform.create(localCrs, newCRS);
                        Message.print("InsightService", "Saving to target UTM " + newCRS.getCode());
                    }
                }
            }

            // Create target model
            Model model = InsightV1Utils.createModel();
            // Find all the 3D objects
            Element[] object3DElements = InsightV1Utils.getObject3DElements(learningElement);

            // Add the Insight 3D objects to the model
            Message.print("InsightService", "Found " + object3DElements.length + " objects");
            // The progress monitor is optional everywhere in this class. A null monitor means no
            // progress reporting and no way to cancel.
            if (pm != null) {
                pm.newTask("Importing...", 0, object3DElements.length);
            }
            // The loop stops as soon as the monitor reports cancellation. There is no cancel check
            // after the loop, so the objects added so far are still written to the target file
            // below.
            for (int i = 0; (i < object3DElements.length) && ((pm == null) || !pm.shouldCancel()); i++) {
                if (pm != null) {
                    // The progress position is zero-based while the message is one-based. For
                    // example, with 5 objects the first one reports position 0 with the message
                    // "Importing 1/5 object(s)".
                    pm.positionWithMessage(i, "Importing " + (i + 1) + "/" + object3DElements.length + " object(s)");
                }
                Element object3DElement = object3DElements[i];
                model.addObject(InsightV1Utils.getSIO(model.getDefinition(),
                        object3DElement, inputCrsTargetedCrsTransform), true);
            }

            // Create the dataset description
            DataSetDescription description = new DataSetDescription(targetFilePath);
            // A CRS, the box data type and the UTM flag are only recorded when a UTM target was
            // found. With no ENU SRS, or with transformToUTM false, the file is saved with neither
            // a CRS nor a data type.
            boolean isUTM = false;
            if (newCRS != null) {
                description.setCRS(newCRS.getStringCode());
                description.setDataType(DetectorManager.FEATURETYPE_BOX);
                isUTM = true;
            }

            // create dataset
            Message.print("InsightService", "Writing target file '" + targetFilePath + "'");
            MemoryDataSet ds = new MemoryDataSet(description, DataSetPermissions.FULL,
                    new Model[]{model}, null, targetFilePath, null, null);
            ds.saveFile(targetFilePath, isUTM, false);
            // Each version branch returns so that only one handler runs for a given scene.
            return;
        }
        if (InsightV2Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "Can't convert source file to target file (version 2)");
            return;
        }
        if (InsightV3Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "Can't convert source file to target file (version 3)");
            return;
        }
        if (InsightV4Utils.thisVersion(version)) {
            // Version 4 hands the whole import to its own utility. It is the only branch that
            // receives sceneObjectCount, and the version 1 path ignores that value.
            InsightV4Utils.import3DObjectsFromScene(sceneXMLPath, sceneObjectCount, targetFilePath, transformToUTM, pm);
            return;
        }
        // An unknown version is only logged. No exception is thrown and no target file is written,
        // so callers cannot tell this apart from success.
        Message.printError("InsightService", "We do not support this version : " + version);
    }

    /**
     * Export (objects positions, dimensions and rotations) the content of an .ovf file (model) to a Context Capture Insight
     * scene. The coordinates are converted between the .ovf file CRS to the Insight objects SRS.
     * @param sceneXMLPath the original Context Capture Insight scene file where to export the 3D objects content.
     * @param inputOvfFileName the .ovf file to export.
     * @param targetSceneXMLFile the target Context Capture Insight scene file.
     * @param pm The progress monitor.
     * @throws Exception Exception while exporting model content (positions, dimensions, rotations) into the Insight scene
     * or while writing the scene file.
     */
    public static void export(String sceneXMLPath, String inputOvfFileName, String targetSceneXMLFile,
                              ProgressMonitor pm) throws Exception {
        Message.print("InsightService", "Reading original xml document '" + sceneXMLPath + "'");
        Document sceneDocument = XMLDocuments.readDocument(sceneXMLPath);
        Element sourceElement = XMLDocuments.getDocumentElement(sceneDocument);
        // Test the version number
        String version = ContextSceneUtils.readVersion(sourceElement);
        // Only version 1 scenes can be exported by this overload. Versions 2 to 4 only get a
        // warning and produce no output.
        if (InsightV1Utils.thisVersion(version)) {
            // Get the Learning element
            Element learningElement = InsightV1Utils.getLearningElement(sourceElement);
            if (learningElement == null) {
                throw new RuntimeException("InsightService : Unable to find the 'Learning' element");
            }
            // Find all the 3D object elements, this list will be used to fill in the original xml file
            Element[] object3DElements = InsightV1Utils.getObject3DElements(learningElement);
            Message.print("InsightService", "Found " + object3DElements.length + " object-3D elements");

            // Get all SIO's from the source input box dataSet
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
            Message.print("InsightService", "Read box dataset '" + inputOvfFileName + "'");
            I_DataSet dataSet = client.openDataSet(inputOvfFileName);
            DataSetDescription description = dataSet.getDataSetDescription();
            String type = description.getDataType();
            // Only volume and box datasets are accepted. A null data type is rejected in the same
            // way as any other type.
            if ((type == null) || (!type.equals(DetectorManager.FEATURETYPE_VOLUME) &&
                    !type.equals(DetectorManager.FEATURETYPE_BOX))) {
                throw new RuntimeException("InsightService : No box dataset");
            }

            /* Determine the source CRS of the box dataset
            *   If CRS is null, the source CRS isn't available -> the export fails
            *   Otherwise we try to create a transform to transform the data into the scene SRS
            */
            String sourceCRS = description.getCRS();
            // The export cannot work out coordinates without the dataset CRS, so a missing CRS is
            // treated as an error rather than skipped.
            if (sourceCRS == null) {
                throw new RuntimeException("InsightService : No box dataset CRS");
            }

            // Set up the target CRS
            CRS targetCRS = null;

            // Try to find the origin SRS definition
            String srsDefinition = InsightSRSUtils.getSrsDefinition(learningElement);
            if (srsDefinition.length() > 0) {
                Message.print("InsightService", "Found SRS '" + srsDefinition + "'");
                if (InsightSRSUtils.startSrsDefinitionWithENU(srsDefinition)) {
                    String[] latLon = InsightSRSUtils.getLatLonValues(srsDefinition);
                    double lat = Double.parseDouble(latLon[0]);
                    double lon = Double.parseDouble(latLon[1]);
                    CRS localCrs = LocalGeoGraphicPlane.createDegLocalCRS(srsDefinition, CRS.getWGS84_2D(), lon, lat, true);
                    Message.print("InsightService", "Created local crs at lon: " + lon + ", lat: " + lat);
                    targetCRS = localCrs;
                }
            }

            // Create transform only if targetCRS was found
            CRSTransform inputCrsToTargetCrsTransform = null;
            // With no ENU SRS in the scene the transform stays null, and the objects are filled in
            // without any coordinate transform.
            if (targetCRS != null) {
                Message.print("InsightService", "Create CRS transformation from '" + sourceCRS + "' to '" +
                        targetCRS.getStringCode() + "'");
                // The dataset CRS is stored as a string code and resolved here. The transform runs
                // from the dataset CRS into the scene's local ENU plane.
                inputCrsToTargetCrsTransform = CRSTransform.create(CRS.getCRS(sourceCRS), targetCRS);
            }

            // Get input model elements (read objects from source)
            Model inputModel = dataSet.getModel(1L);
            ModelDefinition inputModelDefinition = inputModel.getDefinition();
            int modelSize = inputModel.getObjectCount();

            // Export model content to the xml original file
            Message.print("InsightService", "Found " + modelSize + " box objects");
            if (pm != null) {
                pm.newTask("Exporting...", 0, modelSize);
            }
            for (int i = 0; (i < modelSize) && ((pm == null) || !pm.shouldCancel()); i++) {
                if (pm != null) {
                    pm.positionWithMessage(i, "Exporting " + (i + 1) + "/" + modelSize + " object(s)");
                }
                // Fills in the object-3D element with info contained in the model
                InsightV1Utils.fillInObject3DElement(inputModelDefinition, inputModel.getObject(i), object3DElements,
                        inputCrsToTargetCrsTransform);
            }
            // The client is closed once the loop ends, whether it finished or was cancelled, and
            // before the cancel check that follows.
            } finally {
                client.close();
            }

            // On cancellation nothing is written, so the target file is neither created nor
            // replaced.
            if ((pm != null) && pm.shouldCancel()) {
                return;
            }

            // Write the changes into the original file
            Message.print("InsightService", "Writing target xml file '" + targetSceneXMLFile + "'");
            // The whole original document is written with the updated object-3D elements. The
            // source scene stays untouched unless the target path is the same file.
            XMLDocuments.writeDocument(sceneDocument, targetSceneXMLFile, true);
            return;
        }
        if (InsightV2Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "Can't export source file to target file (version 2)");
            return;
        }
        if (InsightV3Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "Can't export source file to target file (version 3)");
            return;
        }
        if (InsightV4Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "Can't export source file to target file (version 4)");
            return;
        }
        Message.printError("InsightService", "We do not support this version : " + version);
    }

    /**
     * Export the content of an .ovf file (model) to a Context Capture Insight scene.
     * @param sceneXMLPath the original Context Capture Insight scene file where to export the 3D objects content.
     * @param inputOvfFileName the .ovf file to export.
     * @param pm The progress monitor.
     * @throws Exception Exception while exporting model content into the Insight scene or while writing the scene file.
     */
    public static void export(String sceneXMLPath, String inputOvfFileName, ProgressMonitor pm) throws Exception {
        // This overload does not check the scene version and always uses the version 4 export.
        InsightV4Utils.export(sceneXMLPath, inputOvfFileName, pm);
    }

    /**
     * Reads the list of labels in the scene.
     * @return the labels in the scene.
     * @throws Exception Impossible to read labels in the scene file.
     */
    public static ArrayList<InsightLabel> readLabels(String inputXMLFileName) throws Exception {
        Message.print("InsightService", "Reading xml document '" + inputXMLFileName + "'");
        Document document = XMLDocuments.readDocument(inputXMLFileName);
        Element sourceElement = XMLDocuments.getDocumentElement(document);
        // Test the version number
        String version = ContextSceneUtils.readVersion(sourceElement);
        // Version 1 and version 3 scenes both yield an empty list, but only version 1 logs a
        // warning.
        if (InsightV1Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "Labels can't be read for version 1");
            return new ArrayList<InsightLabel>();
        }
        if (InsightV2Utils.thisVersion(version)) {
            // Get the ontology element
            Element ontologyElement = InsightV2Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                return InsightV2Utils.readLabels(ontologyElement);
            }
            // For versions 2 and 4, a missing annotations element is an error, not an empty
            // result.
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        if (InsightV3Utils.thisVersion(version)) {
            return new ArrayList<InsightLabel>();
        }
        if (InsightV4Utils.thisVersion(version)) {
            // Get the Annotations element
            Element ontologyElement = InsightV4Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                return InsightV4Utils.readLabels(ontologyElement);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        // An unsupported version is logged and returns an empty list. Callers see the same result
        // as a scene that has no labels.
        Message.printError("InsightService", "We do not support this version : " + version);
        return new ArrayList<InsightLabel>();
    }

    /**
     * Reads the list of 2D boxes in the scene.
     * @param inputXMLFileName the Context Capture Insight scene XML file to read 2D boxes from.
     * @return the 2D boxes read in the scene.
     * @throws Exception Impossible to read 2D boxes in the scene file.
     */
    public static ArrayList<Insight2DBox> read2DBoxes(String inputXMLFileName, ProgressMonitor pm) throws Exception {
        Message.print("InsightService", "Reading xml document '" + inputXMLFileName + "'");
        Document document = XMLDocuments.readDocument(inputXMLFileName);
        Element sourceElement = XMLDocuments.getDocumentElement(document);
        // Test the version number
        String version = ContextSceneUtils.readVersion(sourceElement);
        if (InsightV1Utils.thisVersion(version)) {
            // Get the Learning element
            Element learningElement = InsightV1Utils.getLearningElement(sourceElement);
            if (learningElement != null) {
                // Read shots containing photo classical camera parameters
                HashMap shots = InsightV1Utils.readShots(sourceElement, pm);
                // A cancel between reading the shots and reading the boxes returns an empty list,
                // never a partial one.
                if ((pm != null) && pm.shouldCancel()) {
                    return new ArrayList<Insight2DBox>();
                }
                // Read 2D boxes in photos
                return InsightV1Utils.read2DBoxes(learningElement, shots, pm);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        if (InsightV2Utils.thisVersion(version)) {
            // Get the ontology element
            Element ontologyElement = InsightV2Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                // Read shots containing photo classical camera parameters
                HashMap shots = InsightV2Utils.readPhotos(sourceElement, null, pm);
                if ((pm != null) && pm.shouldCancel()) {
                    return new ArrayList<Insight2DBox>();
                }
                // Read 2D boxes in photos
                return InsightV2Utils.read2DBoxes(ontologyElement, shots, pm);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        if (InsightV3Utils.thisVersion(version)) {
            return new ArrayList<Insight2DBox>();
        }
        if (InsightV4Utils.thisVersion(version)) {
            // Get the Annotations element
            Element ontologyElement = InsightV4Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                // Read shots containing photo classical camera parameters
                HashMap shots = InsightV4Utils.readPhotos(sourceElement, pm);
                if ((pm != null) && pm.shouldCancel()) {
                    return new ArrayList<Insight2DBox>();
                }
                // Read 2D boxes in photos
                return InsightV4Utils.read2DBoxes(ontologyElement, shots, pm);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        Message.printError("InsightService", "We do not support this version : " + version);
        return new ArrayList<Insight2DBox>();
    }

    /**
     * Reads the list of 2D segmentations in the scene.
     * @param inputXMLFileName the Context Capture Insight scene XML file to read 2D segmentations from.
     * @return the 2D segmentations read in the scene.
     * @throws Exception Impossible to read 2D segmentations in the scene file.
     */
    public static ArrayList<Insight2DSegmentation> read2DSegmentations(String inputXMLFileName,
                                                                       ProgressMonitor pm) throws Exception {
        Message.print("InsightService", "Reading xml document '" + inputXMLFileName + "'");
        Document document = XMLDocuments.readDocument(inputXMLFileName);
        Element sourceElement = XMLDocuments.getDocumentElement(document);
        // Test the version number
        String version = ContextSceneUtils.readVersion(sourceElement);
        if (InsightV1Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "2D segmentations can't be read for version 1");
            return new ArrayList<Insight2DSegmentation>();
        }
        if (InsightV2Utils.thisVersion(version)) {
            // Get the ontology element
            Element ontologyElement = InsightV2Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                // Read shots containing photo classical camera parameters
                HashMap shots = InsightV2Utils.readPhotos(sourceElement, null, pm);
                if ((pm != null) && pm.shouldCancel()) {
                    return new ArrayList<Insight2DSegmentation>();
                }
                // Read 2D segmentations in photos
                return InsightV2Utils.read2DSegmentations(ontologyElement, shots, FileSystem.getParentFile(inputXMLFileName), pm);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        if (InsightV3Utils.thisVersion(version)) {
            return new ArrayList<Insight2DSegmentation>();
        }
        if (InsightV4Utils.thisVersion(version)) {
            // Get the Annotations element
            Element ontologyElement = InsightV2Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                // Read shots containing photo classical camera parameters
                HashMap shots = InsightV4Utils.readPhotos(sourceElement, pm);
                if ((pm != null) && pm.shouldCancel()) {
                    return new ArrayList<Insight2DSegmentation>();
                }
                // Read 2D segmentations in photos
                return InsightV4Utils.read2DSegmentations(ontologyElement, shots, FileSystem.getParentFile(inputXMLFileName), pm);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        Message.printError("InsightService", "We do not support this version : " + version);
        return new ArrayList<Insight2DSegmentation>();
    }

    /**
     * Reads the list of 3D segmentations in the Context Capture Insight scene.
     * @param inputXMLFileName the Context Capture Insight scene XML file to read 3D segmentations from.
     * @return the 3D segmentations read in the scene.
     * @throws Exception Impossible to read 3D segmentations in the scene file.
     */
    public static ArrayList<Insight3DSegmentation> read3DSegmentations(String inputXMLFileName,
                                                                       ProgressMonitor pm) throws Exception {
        Message.print("InsightService", "Reading xml document '" + inputXMLFileName + "'");
        Document document = XMLDocuments.readDocument(inputXMLFileName);
        Element sourceElement = XMLDocuments.getDocumentElement(document);
        // Test the version number
        String version = ContextSceneUtils.readVersion(sourceElement);
        if (InsightV1Utils.thisVersion(version)) {
            Message.printWarning("InsightService", "3D segmentations can't be read for version 1");
            return new ArrayList<Insight3DSegmentation>();
        }
        if (InsightV2Utils.thisVersion(version)) {
            // Get the ontology element
            Element ontologyElement = InsightV2Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                // Read SRS definitions for the 3D points
                HashMap srsDefinitions = InsightSRSUtils.readSrsDefinitions(sourceElement);
                // The only cancel check comes between reading the SRS definitions and reading the
                // segmentations. A cancel at this point returns an empty list.
                if ((pm != null) && pm.shouldCancel()) {
                    return new ArrayList<Insight3DSegmentation>();
                }
                // Read 3D segmentations in the scene
                return InsightV2Utils.read3DSegmentations(ontologyElement, srsDefinitions, FileSystem.getParentFile(inputXMLFileName), pm);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        if (InsightV3Utils.thisVersion(version)) {
            return new ArrayList<Insight3DSegmentation>();
        }
        if (InsightV4Utils.thisVersion(version)) {
            // Get the Annotations element
            Element ontologyElement = InsightV4Utils.getAnnotationsElement(sourceElement);
            if (ontologyElement != null) {
                // Read SRS definitions for the 3D points
                HashMap srsDefinitions = InsightSRSUtils.readSrsDefinitions(sourceElement);
                if ((pm != null) && pm.shouldCancel()) {
                    return new ArrayList<Insight3DSegmentation>();
                }
                // Read 3D segmentations in the scene
                return InsightV4Utils.read3DSegmentations(ontologyElement, srsDefinitions, FileSystem.getParentFile(inputXMLFileName), pm);
            }
            throw new RuntimeException("InsightService : Unable to read the CC Insight xml file!");
        }
        Message.printError("InsightService", "We do not support this version : " + version);
        return new ArrayList<Insight3DSegmentation>();
    }

    /**
     * Returns true if object-3D elements exist in the xml scene file. This method is only for a version 4 Insight
     * xml file. If this method is called with another scene version, it will always return false.
     * @param inputXMLFileName the Context Capture Insight scene XML file to read.
     * @return true if exists object-3D elements in the Context Capture Insight scene file, false otherwise.
     * @throws Exception Impossible to read in the scene file.
     */
    public static boolean objects3DAvailable(String inputXMLFileName) throws Exception {
        Message.print("InsightService", "Reading xml document '" + inputXMLFileName + "'");
        Document document = XMLDocuments.readDocument(inputXMLFileName);
        Element sourceElement = XMLDocuments.getDocumentElement(document);
        // Test the version number
        String version = ContextSceneUtils.readVersion(sourceElement);
        // Only version 4 is checked. Every other version, including version 1, which has its own
        // object-3D elements, logs an error and returns false.
        if (InsightV4Utils.thisVersion(version)) {
            return InsightV4Utils.objects3DAvailable(sourceElement);
        }
        Message.printError("InsightService", "Import objects 3D is not supported for this version : " + version);
        return false;
    }

    /**
     * Gets the list of supported spatial types.
     * @return the list of Context Capture Insight supported import spatial types.
     */
    public static List<ItemHolder> getListOfContextSceneSupportedImportSpatialTypes() {
        List<ItemHolder> spatialTypesIdentifiers = new ArrayList<ItemHolder>();
        // Only boxes and lines are offered, in this order. SPATIAL_TYPE_POINT_3D is not part of
        // the list.
        spatialTypesIdentifiers.add(new ItemHolder(SPATIAL_TYPE_BOX_3D, "Boxes 3D"));
        spatialTypesIdentifiers.add(new ItemHolder(SPATIAL_TYPE_LINE_3D, "Lines 3D"));
        return spatialTypesIdentifiers;
    }

    /**
     * Main method of the service. We try to read the -file argument to import a Context Capture Insight scene reconstructed
     * data.
     * @param args Arguments given on the command line to the main method call of this class.
     */
    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);
            String path = arguments.getValue("file");
            Message.print("InsightService", "File '" + path + "'");
            // The object count is passed as -1, and only the version 4 import uses it. The output
            // goes next to the input with an .ovf extension. UTM conversion is always requested,
            // and the null monitor means no progress reporting and no cancellation.
            InsightService.convert(path, -1, FileSystem.replaceExtension(path, ".ovf"), true, null);
            Message.print("InsightService", "Done");
            // The exit code is 0 after a normal return and 1 when an exception is thrown.
            // Unsupported versions only log an error, so they still exit with 0.
            Start.exit(0);
        } catch (Exception exception) {
            Message.printError("InsightService", exception, "Error");
            Start.exit(1);
        }
    }

}
