/*
 * Exports a clash-detection project held by a ControlPanel in one of two forms. The first is a
 * point shapefile plus an ord descriptor, with one point for each clearance object. The second is
 * a ZIP archive of the project's result folders. The SHP path builds a 3D model from
 * attributeSpecs, then derives each object's side, position height, sizes and slant from its
 * bounds, the trajectory line and the ground height of the opened point-cloud dataset. The ZIP
 * path copies four directories into the archive through a buffer reused from file to file. Both
 * actions return quietly when the user cancels file selection, and they log exceptions rather than
 * rethrow them.
 */
package com.torvibex.app.ext.clash_detection.export;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.mapping.util.pointcloud.GroundHeight;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ExportClashDetection {

    /**
     * Source of everything both actions need: the project data type, the parent component for the
     * file dialog, dataset opening and the trajectory manager.
     */
    private ControlPanel controlPanel;
    /**
     * Lazily created 64 KiB copy buffer, allocated on the first file copy and reused for every
     * later file this instance writes.
     */
    protected transient byte[] buffer;

    // Attribute name, user name and data type code
    private final static Object[][] attributeSpecs = {
        { "SEQUENCE", "Sequence", 8 },
        { "POSITION", "Position", 8 },
        { "P_HEIGHT", "PositionHeight", 7 },
        { "SIZE", "Size", 4 },
        { "WIDTH", "Width", 7 },
        { "LENGTH", "Length", 7 },
        { "HEIGHT", "Height", 7 },
        { "SLANT", "Slant", 7 }
    };

    public ExportClashDetection(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Without an open project, shows an error dialog and exports nothing; any exception later in
     * the method is only logged, with no dialog.
     */
    public final void exportSHPAction() {
        try {
            Message.print("ExportClashDetection", "Export the project (SHP)");
            if (controlPanel.getClashDetectionDataType() == null) {
                MessageDialog.showErrorDialog(null, Settings.getLanguage("clash_detection.error.noproject", "Open a project"), ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            String[] extensions = {".shp"};
            String[] descriptions = {"ESRI Shape format"};
            String filePath = null;
            if ((filePath = FileSelection.selectWriteFile(null, controlPanel.getComponent(), null, extensions, descriptions)) == null) {
                return;
            }
            // The check is case-insensitive, so "Clash.SHP" is kept as is, while "clash" becomes
            // "clash.shp".
            if (!(filePath.toLowerCase().endsWith(".shp"))) {
                filePath += ".shp";
            }
            String exportPath = filePath;

            ExportClashDetection detection = this;
            ClearanceObject[] clearanceObjects = null;
            Model model = null;
            String opcFileName = null;
            I_DataSet set = null;
            // Short-circuit chain: if there are no clearance objects, no OPC file name, the
            // dataset cannot be opened or the model cannot be built, the method ends without
            // writing anything or telling the user.
            if ((clearanceObjects = controlPanel.getClashDetectionDataType().getClearanceObjects()) != null
                    && (opcFileName = detection.controlPanel.getClashDetectionDataType().getOpcFileName()) != null
                    && (set = detection.controlPanel.openDataSet(opcFileName)) != null
                    && (model = createExportModel()) != null) {

                Model[] models = {model};

                for (int i = 0; i < clearanceObjects.length; i++) {

                    Message.print("ExportClashDetection", "Add clearance-object : " + i);
                    ClearanceObject object = clearanceObjects[i];

                    int size = object.getList().size();
                    String crs = object.getCRS();
                    SpatialBounds spatialBounds = object.getSpatialBounds();
                    // Sizes, the side and height calculations, and a possible CRS change all use
                    // bounds, but the exported point position below is taken from
                    // spatialBounds.getCenter3D().
                    SpatialBounds bounds = spatialBounds.copy();
                    // For CRS 4326 the center is turned into a local plane CRS so that sizes and
                    // distances come out in plane units. For example, a center of 4.5 and 51.2
                    // gives the name "LocalCRS:4.5;51.2" and origin angles of about 0.0785 and
                    // 0.8936 radians, since the factor converts degrees to radians.
                    if (crs != null && crs.equals("4326")) {
                        // Use a local plane around the center instead of geographic coordinates
                        CRS crs_4326 = CRSFactory.getCRS("4326");
                        double centerX = bounds.getCenterX();
                        double centerY = bounds.getCenterY();
                        String localCrsName = "LocalCRS:" + centerX + ";" + centerY;
                        CRS localCrs = LocalGeoGraphicPlane.createLocalCRS(localCrsName, crs_4326, centerX * 0.017453292519943295, centerY * 0.017453292519943295, true);
                        // From here on crs holds the local CRS code, so the trajectory lookup and
                        // the ground height below are asked in that CRS.
                        crs = "" + localCrs.getCode();
                        bounds.transformCRS("4326", crs);
                    }

                    double sizeY = bounds.getSizeY();
                    double sizeX = bounds.getSizeX();
                    double sizeZ = bounds.getSizeZ();

                    Coord3dDouble center3D = bounds.getCenter3D();
                    OPoint3D point = new OPoint3D(center3D.getX(), center3D.getY(), center3D.getZ(), false);

                    CRSCoordinate crsCoordinate = new CRSCoordinate(crs, center3D);
                    OLine3D projectionLine = detection.controlPanel.getTrajectManager().getProjectionLine(crsCoordinate);
                    // Defaults to "Right", which is also the result when no trajectory line is
                    // found near the center.
                    String side = "Right";
                    if (projectionLine != null) {

                        //Calculate side
                        OPoint3D point0 = projectionLine.getPoint0();
                        OPoint3D point1 = projectionLine.getPoint1();

                        // Only X and Y are kept, so the left/right test is made in plan view
                        // against the direction from point0 to point1.
                        OLine2D line = new OLine2D(new OPoint2D(point0.getX(), point0.getY(), false), new OPoint2D(point1.getX(), point1.getY(), false), false);
                        boolean isLeft = line.isLeft(new OPoint2D(point.getX(), point.getY(), false));

                        if (isLeft) {
                            side = "Left";
                        }
                    }

                    //Calculate position height
                    Double groundHeight = GroundHeight.calculateGroundHeight(set, crs, point.getX(), point.getY(), 1.0);
                    double positionHeight = 0;
                    // Height above ground, for example a center Z of 12.5 over a ground of 10.0
                    // gives 2.5; when no ground height is found the value stays 0.
                    if (groundHeight != null) {
                        double vertex = point.getZ();
                        positionHeight = (vertex - groundHeight);
                    }

                    //Calculate slant, define a point projection on ground with X and Y of Vertex point and Z at 0m
                    OPoint3D point_projected = new OPoint3D(point.getX(), point.getY(), 0, false);

                    // Slant is the angle whose sine is the horizontal distance between the centre
                    // and its projection on the trajectory, divided by their 3D distance. For
                    // example, 3 horizontal and 5 in 3D give asin(0.6), about 36.87 degrees. If
                    // the centre lies on the line, both distances are 0 and slant is NaN.
                    // Slant stays 0 when no trajectory line is found.
                    double slant = 0;
                    if (projectionLine != null) {
                        // point1 is the center's projection onto the trajectory line; only its X
                        // and Y are flattened to Z 0 for the horizontal distance.
                        OPoint3D point1 = projectionLine.getProjectionPoint(point);
                        OPoint3D point2 = new OPoint3D(point1.getX(), point1.getY(), 0, false);

                        double opposite = point_projected.getDistance(point2);
                        double adjacent = point.getDistance(point1);
                        slant = Angles.radToDeg(Math.asin(opposite / adjacent));
                    }

                    //Add object to model
                    int id = i + 1;
                    String sequence = object.getSequence();
                    // The three sizes are passed as width, length and height in the order sizeX,
                    // sizeZ, sizeY.
                    addExportObject(model, id, spatialBounds.getCenter3D(), sequence, side, positionHeight, size, sizeX, sizeZ, sizeY, slant);
                }

                Message.print("ExportClashDetection", "Export filename '" + exportPath + "'");
                DataSetDescription description = new DataSetDescription(exportPath);
                // The shapefile is saved before the user name and CRS are set on the description,
                // so only the ord file written below carries them.
                DataSetUnit.saveFile(exportPath, description, models);

                description.setUserName("Export Clash Detection");
                // The CRS recorded for the export is the point-cloud dataset's CRS, not any local
                // CRS used for the calculations.
                description.setCRS(set.getDataSetDescription().getCRS());

                // The ord descriptor sits next to the shapefile, sharing its path apart from the
                // extension.
                String ordPath = Files.replaceExtension(exportPath, "ord");
                ResourceDescriptor.writeFile(ordPath, description, Model.getDefinitions(models));
            }
        } catch (Exception e) {
            Message.printError("ExportClashDetection", e, "Error while export the project (SHP)");
        }
    }

    /**
     * Same guard and file choice as the SHP export, but the chosen file is written as an archive
     * whose entries all sit under a folder named after the project.
     */
    public final void exportZIPAction() {
        try {
            Message.print("ExportClashDetection", "Export project (ZIP)");
            if (controlPanel.getClashDetectionDataType() == null) {
                MessageDialog.showErrorDialog(null, Settings.getLanguage("clash_detection.error.noproject", "Open a project"), ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            
            final String ZIP_EXT = "zip";
            String[] extensions = {ZIP_EXT};
            String[] descriptions = {"ZIP format"};
            String filePath = null;
            if ((filePath = FileSelection.selectWriteFile(null, controlPanel.getComponent(), null, extensions, descriptions)) == null) {
                return;
            }
            // Without the dot in the check, a name such as "backupzip" would be kept as is; here
            // it becomes "backupzip.zip".
            if (!(filePath.toLowerCase().endsWith("." + ZIP_EXT))) {
                filePath += "." + ZIP_EXT;
            }
            String exportPath = filePath;

            ExportClashDetection detection = this;
            String projectName = controlPanel.getClashDetectionDataType().getProjectName();           
            // Opening the output stream creates or truncates the target file before any entry is
            // written.
            ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(exportPath)));
            try {
                File hitsDirectory = detection.controlPanel.getClashDetectionDataType().getHitsDirectory();
                File nearHitsDirectory = detection.controlPanel.getClashDetectionDataType().getNearHitsDirectory();
                File watchListDirectory = detection.controlPanel.getClashDetectionDataType().getWatchListDirectory();
                File pathDirectory = detection.controlPanel.getClashDetectionDataType().getPathDirectory();

                File pathOcc = detection.controlPanel.getClashDetectionDataType().getPathOcc();
                // Only the name of the path OCC file is recorded, as an entry under the project
                // folder; the entry is closed at once, so no bytes from that file are copied.
                stream.putNextEntry(new ZipEntry(projectName + "/" + pathOcc.getName()));
                stream.closeEntry();

                // The four result folders are written one after another, each under the entry
                // prefix that ClashDetectionDataType derives from the project name.
                detection.writeDirectoryToZip(ClashDetectionDataType.getFileHits(projectName), hitsDirectory, stream);
                detection.writeDirectoryToZip(ClashDetectionDataType.getFileNearHits(projectName), nearHitsDirectory, stream);
                detection.writeDirectoryToZip(ClashDetectionDataType.getFileWatchList(projectName), watchListDirectory, stream);
                detection.writeDirectoryToZip(ClashDetectionDataType.getFilePath(projectName), pathDirectory, stream);
                stream.flush();
                stream.close();
            } finally {
                stream.close();
            }

        } catch (Exception e) {
            Message.printError("ExportClashDetection", e, "Error while save as project (ZIP)");
        }
    }

    private static AttributeSet createAttributeSet(AttributeSetDefinition definition, String sequence, String position, double pHeight, int size, double width, double length, double height, double slant) {
        // Values array is sized to the definition, so any attribute not set below stays null.
        AttributeSet set = new AttributeSet(definition.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, new Object[definition.size()]);

        Message.print("ExportClashDetection", "Sequence : " + sequence);
        // Each value is placed at the definition's index for the spec name, so the stored order
        // follows the definition rather than the order of these calls.
        set.setObject(definition, definition.indexOf((String) attributeSpecs[0][0]), sequence);
        Message.print("ExportClashDetection", "Position : " + position);
        set.setObject(definition, definition.indexOf((String) attributeSpecs[1][0]), position);
        Message.print("ExportClashDetection", "Position Height : " + pHeight);
        set.setObject(definition, definition.indexOf((String) attributeSpecs[2][0]), pHeight);
        Message.print("ExportClashDetection", "Size : " + size);
        set.setObject(definition, definition.indexOf((String) attributeSpecs[3][0]), size);
        Message.print("ExportClashDetection", "Width : " + width);
        set.setObject(definition, definition.indexOf((String) attributeSpecs[4][0]), width);
        Message.print("ExportClashDetection", "Length : " + length);
        set.setObject(definition, definition.indexOf((String) attributeSpecs[5][0]), length);
        Message.print("ExportClashDetection", "Height : " + height);
        set.setObject(definition, definition.indexOf((String) attributeSpecs[6][0]), height);
        Message.print("ExportClashDetection", "Slant : " + slant);
        set.setObject(definition, definition.indexOf((String) attributeSpecs[7][0]), slant);

        return set;
    }

    /**
     * Wraps the center as a 3D spatial point, attaches one attribute set and adds the object to
     * the model. A failure is logged and only this object is skipped, so the export loop goes on
     * with the next one.
     */
    private static void addExportObject(Model model, int id, Coord3dDouble center, String sequence, String position, double pHeight, int size, double width, double length, double height, double slant) {
        try {
            SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_3D, center);
            SpatialInformationObject object = new SpatialInformationObject(id, point, null);
            ModelDefinition definition;
            // The lookup name "Attributes" must match the set name created in createExportModel,
            // or setDefinition is not the export attribute set.
            AttributeSetDefinition setDefinition = (definition = model.getDefinition()).findAttributeSet("Attributes");
            object.addAttributeSet(createAttributeSet(setDefinition, sequence, position, pHeight, size, width, length, height, slant));
            model.addObject(object, true);
        } catch (Exception e) {
            Message.printError("ExportClashDetection", e, "Error while set export model");
        }
    }

    /**
     * Returns null if Model.create throws. If a later step throws, the model is still returned,
     * but without the attribute set added to its definition.
     */
    private static Model createExportModel() {
        Model model = null;
        try {
            CoordinateModel cm = CoordinateModel.CM_3D;
            ModelDefinition definition = new ModelDefinition(1L, "Model", cm, 1, 0);
            model = Model.create(definition);

            int length = attributeSpecs.length;

            AttributeSetDefinition setDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            // One attribute definition for each spec row, with the spec's name, user-facing name
            // and data type code.
            for (int i = 0; i < length; i++) {
                Object[] attObjects = attributeSpecs[i];
                String name = (String) attObjects[0];
                String userName = (String) attObjects[1];
                int dataType = (Integer) attObjects[2];

                AttributeDefinition ad = new AttributeDefinition(name, null, dataType, null);
                ad.setUserName(userName);
                setDefinition.add(ad);
            }

            // The attribute set is attached to the definition only after the model has been
            // created from that definition.
            definition.addAttributeSet(setDefinition);

        } catch (Exception e) {
            Message.printError("ExportClashDetection", e, "Error while get export model");
        }
        return model;
    }

    /**
     * Flat copy: each entry is the prefix, a slash and the file's own name, so the file "a.txt"
     * under prefix "P/hits" becomes "P/hits/a.txt". A directory with no files still gets a single
     * "name/" entry so the folder shows up in the archive.
     */
    private void writeDirectoryToZip(String name, File directory, ZipOutputStream stream) throws Exception {
        File[] listFiles = null;
        if ((listFiles = directory.listFiles()).length == 0) {
            stream.putNextEntry(new ZipEntry(name + "/"));
            stream.closeEntry();
        } else {
            int length = listFiles.length;
            for (int i = 0; i < length; i++) {
                File file = listFiles[i];
                // Each file gets its own entry, which must be closed before the next putNextEntry
                // call.
                stream.putNextEntry(new ZipEntry(name + "/" + file.getName()));
                copyFileToStream(file, stream);
                stream.closeEntry();
            }
        }
    }

    /**
     * Streams the whole file into the current entry without closing the target stream, so the
     * caller can go on to close this entry and open the next one.
     */
    private void copyFileToStream(File file, OutputStream stream) throws Exception {
        int read = 0;

        if (buffer == null) {
            buffer = new byte[65536];
        }

        FileInputStream fileInputStream = new FileInputStream(file);
        // Copying stops when read returns -1 at end of file; each chunk writes only the bytes
        // actually read, so a short final chunk is not padded.
        while ((read = fileInputStream.read(buffer)) >= 0) {
            stream.write(buffer, 0, read);
        }
        stream.flush();
        // The input file is closed after the flush, so every file's bytes are pushed to the zip
        // stream before the entry is closed.
        fileInputStream.close();
    }
}
