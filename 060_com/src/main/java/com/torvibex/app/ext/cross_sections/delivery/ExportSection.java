/*
 * Exports the given cross sections into a new directory on a background thread. startExport asks
 * for a parent directory, picks a subdirectory name that is not yet taken, creates it and starts a
 * thread that runs run. run writes a polygon shapefile of the sections and, when a path data-set
 * exists, the path converted to the point cloud CRS. It then either exports profiles, snapshots,
 * point clouds and reports for the single selected section, or lets exportEachSection give every
 * section its own numbered subdirectory. exportDirectory must be set by startExport before run
 * uses it, and exporting() and getNumberSection() expose the running state. Most steps catch and
 * log their own exceptions, so one failing step does not stop the others.
 */
package com.torvibex.app.ext.cross_sections.delivery;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.ProfileManager;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.tab.SectionTab;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.pointcloud.format.las.file.LASWriter;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.pointcloud.util.StandardProviderMR;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * This class exports the section results into a directory.
 */
public final class ExportSection implements Runnable {

    /** The username of a cross-sections data-set. */
    private static final String crossSectionsLabel = Settings.getLanguage("cross_sections.dataset.cross.sections.username", "Cross Sections");

    /** The username of a path data-set. */
    private static final String pathLabel = Settings.getLanguage("cross_sections.dataset.path.username", "Path");

    /** The username of a profiles data-set. */
    private static final String profilesLabel = Settings.getLanguage("cross_sections.dataset.profiles.username", "Profiles");

    /** The username of a profile data-set. */
    private static final String profileLabel = Settings.getLanguage("cross_sections.dataset.profile.username", "Profile");

    /** The username of a point cloud data-set. */
    private static final String pointCloudLabel = Settings.getLanguage("cross_sections.dataset.point_cloud.username", "Point Cloud");

    /** The names of the section attributes. */
    private static final String[] sectionAttributeNames = {"number","max_seq","d_height","dis_profile","profile_p","cloud_p"};

    /** The titles of the section attributes. */
    private static final String[] sectionAttributeTitles = {"Section number","Maximum sequence","Delta height","Distance over profile","Profile points","Cloud points"};

    /** The names of the profile attributes. */
    private static final String[] profileAttributeNames = {"exp_user","exp_date","cr_user1","cr_user2","cr_date1","cr_date2","d_xy","d_z","slope"};

    /** The titles of the profile attributes. */
    private static final String[] profileAttributeTitles = {"Exported user","Exported date","Created user 1","Created user 2","Created date 1","Created date 2","Delta xy","Delta z","Slope"};

    /** The control panel. */
    private ControlPanel controlPanel;

    /** The data type. */
    private SectionsDataType dataType;

    /** The sections manager. */
    private SectionsManager sectionsManager;

    /** The sections. */
    private ArrayList< Section > sections;

    /** The progress bar. */
    private ToolProgressBar progressBar;

    /** The export directory. */
    private File exportDirectory;

    /** The exporting status. */
    private boolean exporting;

    /** The section number. */
    private int sectionNumber;

    /**
     * Creates a new export sections.
     *
     * @param controlPanel it's the control panel
     * @param sections it's a list of sections
     * @param progressBar it's the progress bar
     */
    public ExportSection(ControlPanel controlPanel, ArrayList< Section > sections, ToolProgressBar progressBar) {

        // The constructor only stores references; exportDirectory stays unset here and is chosen
        // later by startExport, which run relies on.
        this.controlPanel = controlPanel;
        this.sections = sections;
        this.progressBar = progressBar;
        // The data type and sections manager are read from the control panel once, so the exporter
        // keeps the objects returned at construction time.
        this.dataType = this.controlPanel.getDataType();
        this.sectionsManager = this.controlPanel.getSectionsManager();

    }

    /**
     * Write a order descriptor (*.ord file).
     *
     * @param path it's the file path
     * @param descr it's the data-set description
     * @param models it's a list with the model definitions
     */
    private static void writeOrdFile(String path, DataSetDescription descr, ModelDefinition[] models) {

        // Callers use this right after DataSetUnit.saveFile to replace a shapefile's descriptor
        // with one carrying the given description and model definitions.
        try {

            File file = new File(path);
            // No descriptor is created here: when no .ord file exists at the path, the method
            // returns and nothing is written.
            if(!file.exists()) {
                return;
            }

            // The parsed descriptor is only checked for null; a file that ResourceDescriptor.read
            // cannot turn into a descriptor is left as it is, and only a readable one is
            // overwritten.
            ResourceDescriptor resDescr = ResourceDescriptor.read(path);
            if(resDescr != null) {
                ResourceDescriptor.writeFile(path, descr, models);
            }

        }
        catch (Exception ex) {
            // Failures are logged rather than thrown, so the calling export carries on with its
            // remaining files.
            Message.printError("ExportSection", ex, "Error while write ord-file");
        }

    }

    /**
     * Create a empty file.
     *
     * @param path it's the file path
     */
    private static void createEmptyFile(String path) {

        // An existing companion file is left untouched and not truncated; only a missing one is
        // created, with zero length.
        try {

            File file = new File(path);
            if(file.exists()) {
                return;
            }

            // The boolean result is ignored; a missing parent directory makes createNewFile throw
            // an IOException, which is logged below.
            file.createNewFile();
        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while write file");
        }

    }

    /**
     * Gets the sections model.
     *
     * @return the sections model
     */
    private static Model createSectionsModel() {

        // Stays null when building the definition throws; run checks for null and then skips the
        // sections shapefile.
        Model model = null;

        try {

            ModelDefinition modelDefinition = new ModelDefinition(1, "Model", CoordinateModel.CM_3D,6, 2);
            model = Model.create(modelDefinition);

            // The set is named "Attributes", the same name run passes to findAttributeSet; the two
            // must stay equal for that lookup to match.
            AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

            // Names and titles are paired by index, so both arrays must keep the same length and
            // order; here there are six attributes, from number to cloud_p.
            for (int i=0; i<sectionAttributeNames.length; i++) {

                String name = sectionAttributeNames[i];
                String username = sectionAttributeTitles[i];

                // Every attribute is built with the same arguments apart from its name; the
                // user-visible title is set separately from the titles array.
                AttributeDefinition attrDefinition = new AttributeDefinition(name, null, 8, null);
                attrDefinition.setUserName(username);

                attributeSetDefinition.add(attrDefinition);
            }

            // The set is added after Model.create; later code reaches it through
            // model.getDefinition(), so the model is expected to see this same definition object.
            modelDefinition.addAttributeSet(attributeSetDefinition);

        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while get export-sections model");
        }

        return model;

    }

    /**
     * Gets the profiles model.
     *
     * @return the profiles model
     */
    private static Model createProfilesModel() {

        // Same pattern as createSectionsModel, with the nine profile attributes; a null result
        // makes exportProfiles and exportEachSection return without exporting anything.
        Model model = null;

        try {

            ModelDefinition modelDefinition = new ModelDefinition(1, "Model", CoordinateModel.CM_3D, 5, 1);
            model = Model.create(modelDefinition);

            AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

            // Pairs profileAttributeNames with profileAttributeTitles by index, from exp_user to
            // slope; writeProfileTable later fills these slots by name through indexOf.
            for (int i=0; i<profileAttributeNames.length; i++) {

                String name = profileAttributeNames[i];
                String username = profileAttributeTitles[i];

                AttributeDefinition attrDefinition = new AttributeDefinition(name, null, 8, null);
                attrDefinition.setUserName(username);

                attributeSetDefinition.add(attrDefinition);
            }

            modelDefinition.addAttributeSet(attributeSetDefinition);

        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while get export-profiles model");
        }

        return model;

    }

    /**
     * Build a file name.
     *
     * @param pre it's a pre-name
     * @param number it's the number
     * @param ext it's the extension
     * @return the file name
     */
    private static String buildFileName(String pre, int number, String ext) {

        // A negative number yields an unnumbered name: buildFileName("profile", -1, "txt") gives
        // "profile.txt", which is how single-section files and files inside a section directory
        // are named.
        if(number < 0) {
            return pre + "." + ext;
        }

        // Numbers are padded to at least three digits: 7 gives "profile_007.txt", 42 gives
        // "profile_042.txt", 100 gives "profile_100.txt" and 1234 stays "profile_1234.txt".
        String sNumber;
        if(number < 10) {
            sNumber = "00" + number;
        }
        else if(number < 100) {
            sNumber = "0" + number;
        }
        else {
            sNumber = "" + number;
        }

        return pre + "_" + sNumber + "." + ext;

    }

    /**
     * Write the profile points into a file.
     *
     * @param dataType the data type
     * @param crs it's the point cloud crs
     * @param model it's the export model
     * @param section it's the section
     * @param filename it's the filename
     */
    private static void writeProfileTable(SectionsDataType dataType, String crs, Model model, Section section, String filename) {

        // Declared outside the try so the finally block can reach it; it stays null when opening
        // the FileWriter fails, and the guard below then skips the close.
        BufferedWriter bufferedWriter = null;

        try {

            // Profile points are held in the data type's metric CRS; every coordinate written to
            // the text file or to a line object is converted into the target crs.
            String metricCRS = dataType.getMetricCRS();

            FileWriter fileWriter = new FileWriter(filename);
            bufferedWriter = new BufferedWriter(fileWriter);

            // Write head
            bufferedWriter.write("x,y,z");
            bufferedWriter.newLine();

            // Rows and segments follow the order returned by getSortProfilePoints; an empty list
            // writes only the header, and a single point writes one row and no segment.
            ArrayList< ProfilePoint > points = ProfileManager.getSortProfilePoints(dataType, section);
            for(int i=0; i<points.size(); i++) {

                ProfilePoint point = points.get(i);
                Coord3dDouble coord = ControlPanel.transformCoordinate(point.getCoord(), metricCRS, crs);

                // Write profile point
                bufferedWriter.write(coord.getX() + "," + coord.getY() + "," + coord.getZ());
                bufferedWriter.newLine();

                // Every point except the last also starts a segment to its successor: three points
                // give three rows and two line objects.
                if(points.size()-1 != i) {

                    ProfilePoint nextPoint = points.get(i+1);

                    // Deltas and slope are computed from the stored points, not from the converted
                    // coordinates written to the file.
                    double deltaXY = ProfilePoint.getDeltaXY(point, nextPoint);
                    double deltaZ = ProfilePoint.getDeltaZ(point, nextPoint);
                    double slope = ProfilePoint.getSlope(point, nextPoint);

                    SPath path = new SPath(CoordinateModel.CM_3D);
                    path.moveTo(coord);
                    path.lineTo(ControlPanel.transformCoordinate(nextPoint.getCoord(), metricCRS, crs));

                    // Ids continue from the model's current maximum, so segments from successive
                    // sections, which share one model, get distinct ids.
                    SpatialInformationObject lineObject = new SpatialInformationObject(model.getMaxObjectId()+1, new SpatialLine(path), null);

                    ModelDefinition modelDefinition = model.getDefinition();

                    AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");

                    // A fresh value array sized to the definition is filled slot by slot, and each
                    // slot is found by attribute name, so the order of the names array does not
                    // matter here.
                    AttributeSet attributeSet = new AttributeSet(attributeSetDefinition.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,new Object[attributeSetDefinition.size()]);
                    // exp_user and exp_date record who ran the export and when; new Date() is
                    // taken per segment, so the segments of one export can carry slightly
                    // different times.
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("exp_user"), Start.getUsername());
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("exp_date"), AttributeContentTypes.DATETIME_FORMAT.format(new Date()));
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("cr_user1"), point.getCreatedUser());
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("cr_user2"), nextPoint.getCreatedUser());
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("cr_date1"), point.getCreatedDate());
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("cr_date2"), nextPoint.getCreatedDate());
                    // Deltas are formatted as strings through UnitManager and the slope through
                    // Numbers.doubleToString, so the shapefile stores text, not raw doubles.
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("d_xy"), UnitManager.getUnitValue1(deltaXY, 3, false, false, null, null));
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("d_z"), UnitManager.getUnitValue1(deltaZ, 3, false, false, null, null));
                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("slope"), Numbers.doubleToString(slope, 5));

                    lineObject.addAttributeSet(attributeSet);

                    // The segment goes into the caller's model and is not written out here; the
                    // profiles shapefile is later saved from that model with the segments of every
                    // section.
                    model.addObject(lineObject, true);

                }

            }

            // The text file is closed after all rows are written. Any exception goes to the
            // catch below, and the finally block closes the file in that case.
            bufferedWriter.close();
        }
        catch (Exception ex) {
            // A failure stops this table partway; rows and segments added before it stay, and the
            // caller continues with its next step.
            Message.printError("ExportSection", ex, "Error while set export-profiles model");
        }
        finally {
            // This also runs after the explicit close above; closing a BufferedWriter that is
            // already closed has no effect.
            if(bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                }
                catch (Exception ex) {
                    Message.printError("ExportSection", ex, "Error while closing profile file");
                }
            }
        }

    }

    /**
     * Export the profile shapefile.
     *
     * @param dataType the data type
     * @param crs it's the point cloud crs
     * @param section it's the section
     * @param directory it's the directory
     * @param number it's the section number
     */
    private static void exportProfileShapefile(SectionsDataType dataType, String crs, Section section, File directory, int number) {

        try {

            // Create profile data-set
            ModelDefinition modelDefinition = new ModelDefinition(1, "Model", CoordinateModel.CM_3D, 5, 1);
            // Each call builds its own model holding only geometry; unlike the profiles model, it
            // has no attribute set.
            Model model = Model.create(modelDefinition);

            String metricCRS = dataType.getMetricCRS();

            // One polyline runs through all sorted points: the first point starts the path and
            // each later one extends it.
            SPath path = new SPath(CoordinateModel.CM_3D);

            // Build the profile line
            ArrayList< ProfilePoint > points = ProfileManager.getSortProfilePoints(dataType, section);
            for(int i=0; i<points.size(); i++) {

                ProfilePoint point = points.get(i);
                Coord3dDouble coord = ControlPanel.transformCoordinate(point.getCoord(), metricCRS, crs);

                if(path.isEmpty()) {
                    path.moveTo(coord);
                }
                else {
                    path.lineTo(coord);
                }

            }

            // With no profile points the path stays empty, and the shapefile is saved from an
            // empty model.
            if(!path.isEmpty()) {
                // Id 1 cannot clash, because this model is new for each call and holds at most
                // this one line.
                SpatialInformationObject lineObject = new SpatialInformationObject(1,new SpatialLine(path),null);
                model.addObject(lineObject, true);
            }

            Model[] models = new Model[] {model};

            // Create the data-set path
            String filename = new File(directory, buildFileName("profile", number, "shp")).getPath();
            Message.print("ExportSection", "Export profile filename '" + filename + "'");

            // An unnumbered file gets the plain "Profile" user name, while a numbered one appends
            // the section number, e.g. "Profile 12" for section 12.
            DataSetDescription descr = new DataSetDescription(filename);
            if(number < 0) {
                descr.setUserName(profileLabel);
            }
            else {
                descr.setUserName(profileLabel + " " + number);
            }
            // The description carries the target crs, matching the coordinates converted above.
            descr.setCRS(crs);

            // Save profile
            DataSetUnit.saveFile(filename, descr, models);

            // Write ord-file
            writeOrdFile(Files.replaceExtension(filename,"ord"), descr, Model.getDefinitions(models));

            // Create a empty DBF-file and SHX-file
            createEmptyFile(Files.replaceExtension(filename,"dbf"));
            // The .ord file is rewritten only when it is present, and empty .dbf and .shx files
            // are created only where none exists.
            createEmptyFile(Files.replaceExtension(filename,"shx"));

        }
        catch (Exception ex) {
            // Errors are logged, so a failed profile shapefile does not stop the caller's loop
            // over sections.
            Message.printError("ExportSection", ex, "Error while set export-profile model");
        }

    }

    /**
     * Export the profiles shapefile.
     *
     * @param directory it's the directory
     * @param crs it's the crs
     * @param models it's a list models
     */
    private static void exportProfilesShapefile(File directory, String crs, Model[] models) {

        try {

            // Create the data-set path
            String filename = new File(directory, "profiles.shp").getPath();
            Message.print("ExportSection", "Export profiles filename '" + filename + "'");

            // The file is named profiles.shp and gets the "Profiles" user name; both callers pass
            // the export root as the directory.
            DataSetDescription descr = new DataSetDescription(filename);
            descr.setUserName(profilesLabel);
            descr.setCRS(crs);

            // Save profile
            DataSetUnit.saveFile(filename, descr, models);

            // Write ord-file
            writeOrdFile(Files.replaceExtension(filename,"ord"), descr, Model.getDefinitions(models));

            // Create a empty DBF-file and SHX-file
            createEmptyFile(Files.replaceExtension(filename,"dbf"));
            createEmptyFile(Files.replaceExtension(filename,"shx"));

        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while exporting shp profiles");
        }

    }

    /**
     * Export the profiles.
     *
     * @param dataType the data type
     * @param sections the sections
     */
    private void exportProfiles(SectionsDataType dataType, ArrayList< Section > sections) {

        // One profiles model is created and passed to every writeProfileTable call, so
        // profiles.shp collects the segments of all exported sections.
        try {

            Model model = createProfilesModel();
            // Without a model nothing is exported, not even the per-section text files.
            if(model == null) {
                return;
            }

            Model[] models = new Model[] {model};

            String crs = dataType.getPointCloudCRS();

            // In single-section mode the files go straight into the export root without numbers:
            // profile.txt and profile.shp, followed by profiles.shp.
            if(controlPanel.isCurrentSectionSelected()) {

                Section section = controlPanel.getSelectedSection();
                // If no section is selected, only profiles.shp is written, from an empty model.
                if(section != null) {

                    // Write profile points
                    writeProfileTable(dataType, crs, model, section, new File(exportDirectory,buildFileName("profile", -1, "txt")).getPath());

                    // Export profile-shapefile
                    exportProfileShapefile(dataType, crs, section, exportDirectory, -1);
                }

                exportProfilesShapefile(exportDirectory, crs, models);

                // Returning here keeps single-section mode from also creating the profiles
                // subdirectory.
                return;
            }

            // Create the profiles directory
            File directory = new File(exportDirectory,"profiles");
            // The result of mkdir is not checked; if the directory cannot be made, the writes into
            // it fail and are logged by the writing methods.
            directory.mkdir();

            // For each section
            for(int i=0; i<sections.size(); i++) {

                Section section = sections.get(i);

                // Files are numbered by the section's own number, not its list position; e.g.
                // section 3 gives profile_003.txt and profile_003.shp.
                int number = section.getNumber();

                // Write profile points
                writeProfileTable(dataType, crs, model, section, new File(directory,buildFileName("profile", number, "txt")).getPath());

                // Export profile-shapefile
                exportProfileShapefile(dataType, crs, section, directory,number);

            }

            // Export profiles-shapefile
            exportProfilesShapefile(exportDirectory, crs, models);
        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while exporting profiles");
        }

    }

    /**
     * Export the snapshots.
     *
     * @param sections it's a list sections
     */
    private void exportSnapshots(ArrayList< Section > sections) {

        try {

            // Single-section mode takes the image already on screen through getCurrentSnapshot
            // instead of rendering one, and stores it as snapshot.jpg in the export root.
            if(controlPanel.isCurrentSectionSelected()) {

                Section section = controlPanel.getSelectedSection();

                if(section != null) {

                    // Get snapshot current image
                    BufferedImage snapshot = controlPanel.getCurrentSnapshot();

                    // Write image
                    if(snapshot != null) {

                        String filename = new File(exportDirectory, buildFileName("snapshot", -1, "jpg")).getPath();
                        ImageWriteManager.write(filename, snapshot);
                    }

                }

                // A missing section or snapshot writes nothing, and in either case the per-section
                // branch below is skipped.
                return;
            }

            // Reset section viewer
            controlPanel.getSectionTab().resetViewer();

            // Create the snapshots directory
            File directory = new File(exportDirectory, "snapshots");
            // The snapshots subdirectory exists only in the per-section branch, and the viewer is
            // reset before any section is rendered into it.
            directory.mkdir();

            // For each section
            for(int i=0; i<sections.size(); i++) {

                Section section = sections.get(i);

                // Images are named by section number, e.g. section 12 gives
                // snapshots/snapshot_012.jpg; a null snapshot skips that file.
                int number = section.getNumber();

                // Get snapshot
                BufferedImage snapshot = SectionTab.getSnapshot(controlPanel.getSectionTab(), section);

                // Write image
                if(snapshot != null) {

                    String filename = new File(directory,buildFileName("snapshot", number, "jpg")).getPath();
                    ImageWriteManager.write(filename, snapshot);
                }

            }

        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while exporting snapshots");
        }

    }

    /**
     * Create the standard point cloud provider.
     *
     * @param reader the point cloud reader
     * @param opsFilename it's the selection ops-filename
     * @return the standard provider
     * @throws Exception if exceptions occurs
     */
    private static StandardProviderMR createStandardProvider(PointCloudReaderMR reader, String opsFilename) throws Exception {

        // New system file
        File opsFile = new File(opsFilename);

        // Clip the point cloud reader
        PointCloudReaderMR clippedReader = reader.clipToSelection(new PointCloudSelectionParameters(opsFile.getPath()));

        // Create new standard provider
        StandardProviderMR standardProvider = new StandardProviderMR(clippedReader, false, 0, new ReadRequest());

        Message.print("ExportSection", "We have standard provider");

        // The caller owns the returned provider; exceptions from clipping or from building the
        // provider propagate to the caller's catch.
        return standardProvider;
    }

    /**
     * Write a order descriptor (*.ord file).
     *
     * @param filename it's the filename
     * @param information it's the information
     * @param crs it's the crs
     * @throws Exception if exceptions occurs
     */
    private static void writeOrdDescriptor(String filename, String information, String crs) throws Exception {

        // Unlike writeOrdFile, this always writes the descriptor, beside the given file with its
        // extension swapped and with no model definitions; e.g. point_cloud.opc gets
        // point_cloud.ord.
        String ordfile = Files.replaceExtension(filename, "ord");

        DataSetDescription descr = new DataSetDescription(filename);

        descr.setUserName(information);
        descr.setCRS(crs);

        // Exceptions propagate, so a failure here aborts the surrounding point cloud export.
        ResourceDescriptor.writeFile(ordfile, descr, new ModelDefinition[0]);
    }

    /**
     * Copy a OLG-file (*.olg) from source to destination.
     *
     * @param sourceFilename it's the file source
     * @param destFilename it's the file destination
     * @throws Exception if exceptions occurs
     */
    private static void copyOlgFile(String sourceFilename, String destFilename) throws Exception {

        // The .olg file is looked for beside the source file, under the same base name; if there
        // is none nothing is copied, otherwise the copy lands beside the destination, e.g.
        // point_cloud.opc gets point_cloud.olg.
        File sourceFile = new File(Files.replaceExtension(sourceFilename, "olg"));

        if(sourceFile.exists()) {
            Files.copyFile(sourceFile, new File(Files.replaceExtension(destFilename, "olg")),null);
        }

    }

    /**
     * Export the point clouds.
     *
     * @param dataType the data type
     * @param sections it's a list sections
     */
    private void exportPointClouds(SectionsDataType dataType, ArrayList< Section > sections) {

        // Any exception in this method, including those from writeOrdDescriptor and copyOlgFile,
        // ends the whole point cloud export and is logged below.
        try {

            String opcFilename = dataType.getOpcFileName();

            // One reader over the whole OPC file is shared, and each section clips its own
            // provider from it using its selection.
            PointCloudReaderMR reader = OPCFile.createReader(opcFilename);

            String crs = dataType.getPointCloudCRS();

            if(controlPanel.isCurrentSectionSelected()) {

                Section section = controlPanel.getSelectedSection();

                if(section != null) {

                    String filename = new File(exportDirectory, buildFileName("point_cloud", -1, "las")).getPath();
                    Message.print("ExportSection", "Create las-file '" + filename + "' from selected section (" + crs + ")");

                    ProfileObject profileObject = section.getProfileObject();

                    // Get selection ops-filename
                    String opsFilename = profileObject.getSelectionOpsFileName();
                    // A section without a point cloud selection has nothing to clip, so
                    // single-section mode then writes no point cloud files at all.
                    if(opsFilename == null) {
                        Message.printError("ExportSection", "Error because empty point cloud selection");
                        return;
                    }

                    // Create provider
                    StandardProviderMR provider = createStandardProvider(reader, opsFilename);

                    // Write las-file
                    LASWriter.writeFile(filename, crs, provider, new Properties(), progressBar.getMonitor());
                    // The OPC file is written from the same clipped provider right after the LAS
                    // file.
                    String filenameOPC = Files.replaceExtension(filename, "opc");
                    OPCFile.writeFile(filenameOPC, crs, provider, new Properties(), progressBar.getMonitor());

                    // Create descriptor (*.ord)
                    writeOrdDescriptor(filenameOPC,pointCloudLabel,crs);

                    // Copy OLG-file
                    copyOlgFile(opcFilename, filenameOPC);

                    // Close provider
                    provider.close();
                }


                return;
            }

            // Create the LAS directory
            File directory = new File(exportDirectory,"point_clouds");
            // Per-section files go into point_clouds, named by section number, e.g.
            // point_clouds/point_cloud_004.las, while the merged file goes to the export root.
            directory.mkdir();

            // We need the node providers
            ArrayList< PointCloudProvider > providers = new ArrayList< PointCloudProvider >();

            // For each section
            for(int i=0; i<sections.size(); i++) {

                Section section = sections.get(i);

                ProfileObject profileObject = section.getProfileObject();

                // Get selection ops-filename
                String opsFilename = profileObject.getSelectionOpsFileName();
                // A section without a selection is logged and skipped, adds no provider to the
                // merge, and the loop continues with the next section.
                if(opsFilename == null) {
                    Message.printError("ExportSection", "Error because empty point cloud selection");
                    continue;
                }

                int number = section.getNumber();

                // Create provider
                StandardProviderMR provider = createStandardProvider(reader, opsFilename);

                // Write las-file
                String filename = new File(directory, buildFileName("point_cloud", number, "las")).getPath();
                Message.print("ExportSection", "Create las-file '" + filename + "' from section " + number + " (" + crs + ")");

                LASWriter.writeFile(filename, crs, provider, new Properties(), progressBar.getMonitor());

                String filenameOPC = Files.replaceExtension(filename, "opc");

                OPCFile.writeFile(filenameOPC, crs, provider, new Properties(), progressBar.getMonitor());

                // Create descriptor (*.ord)
                writeOrdDescriptor(filenameOPC,pointCloudLabel + " " + number,crs);

                // Copy OLG-file
                copyOlgFile(opcFilename, filenameOPC);

                Message.print("ExportSection", "Add provider to the group list");

                // Add provider
                providers.add(provider);

            }

            // Create provider
            Message.print("ExportSection", "Create group provider with number of providers : " + providers.size());

            // The per-section providers are not closed inside the loop, because the group provider
            // reads them again for the merged file.
            PointCloudProvider[] providersArray = providers.toArray(new PointCloudProvider[0]);
            GroupProvider groupProvider = new GroupProvider(providersArray);

            // Write las merge-file
            String filename = new File(exportDirectory, buildFileName("point_cloud", -1, "las")).getPath();
            Message.print("ExportSection", "Create merge las-file '" + filename + "' from " + sections.size() + " sections (" + crs + ")");

            // The merged point_cloud.las and its OPC copy combine every collected provider; they
            // carry no number because they cover all sections.
            LASWriter.writeFile(filename, crs, groupProvider, new Properties(), progressBar.getMonitor());

            String filenameOPC = Files.replaceExtension(filename, "opc");

            OPCFile.writeFile(filenameOPC, crs, groupProvider, new Properties(), progressBar.getMonitor());

            // Create descriptor (*.ord)
            writeOrdDescriptor(filenameOPC,pointCloudLabel,crs);

            // Copy OLG-file
            copyOlgFile(opcFilename, filenameOPC);

            // Close provider
            groupProvider.close();
        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while exporting LAS-files");
        }

    }

    /**
     * Export the reports.
     *
     * @param sections it's a list sections
     */
    private void exportReports(ArrayList< Section > sections) {

        // This method has no try block, so an exception from createReport stops the remaining
        // reports and reaches run's catch.
        if(controlPanel.isCurrentSectionSelected()) {

            // In single-section mode the report is report.pdf in the export root; with no selected
            // section nothing is written and sectionNumber is left unchanged.
            Section section = controlPanel.getSelectedSection();

            if(section != null) {

                // sectionNumber is assigned before createReport, so getNumberSection returns the
                // value for the report being built; -1 marks the unnumbered single-section report.
                sectionNumber = -1;

                String filename = new File(exportDirectory, buildFileName("report", sectionNumber, "pdf")).getPath();

                controlPanel.createReport(filename);
            }

            return;
        }

        // Create the report directory
        File directory = new File(exportDirectory,"reports");
        // The reports subdirectory holds one PDF per section, e.g. section 9 gives
        // reports/report_009.pdf.
        directory.mkdir();

        // For each section
        for(int i=0; i<sections.size(); i++) {

            Section section = sections.get(i);

            // Set section number
            sectionNumber = section.getNumber();

            String filename = new File(directory, buildFileName("report", sectionNumber, "pdf")).getPath();

            // Create report
            controlPanel.createReport(filename);

        }

    }

    /**
     * Export each section.
     *
     * @param dataType the data type
     * @param sections the sections
     */
    private void exportEachSection(SectionsDataType dataType, ArrayList< Section > sections) {

        // Any exception ends the loop, and later sections, profiles.shp and the merged point cloud
        // are then left unwritten.
        try {

            // Reset section viewer
            controlPanel.getSectionTab().resetViewer();

            PointCloudReaderMR reader = null;
            // A reader is created only when a point cloud is selected; otherwise it stays null and
            // every point cloud step below is skipped.
            if(controlPanel.isPointCloudSelected()) {

                String opcFilename = dataType.getOpcFileName();
                reader = OPCFile.createReader(opcFilename);

            }

            String crs = dataType.getPointCloudCRS();

            // One profiles model collects the segments of every section, so the root profiles.shp
            // covers all of them.
            Model model = createProfilesModel();
            if(model == null) {
                return;
            }

            Model[] models = new Model[] {model};

            // We need the node providers
            ArrayList< PointCloudProvider > providers = new ArrayList< PointCloudProvider >();

            // For each section
            for(int i=0; i<sections.size(); i++) {

                Section section = sections.get(i);

                // Set section number
                sectionNumber = section.getNumber();

                // Each section starts a new indeterminate progress task labelled with its number,
                // e.g. "Export section 7".
                progressBar.getMonitor().newIndeterminateTask(Settings.getLanguage("cross_sections.export.section.each", "Export section") + " " + sectionNumber);

                // Create the section directory
                File directory = new File(exportDirectory,"section" + "_" + (sectionNumber < 10 ? "00" + sectionNumber : (sectionNumber < 100 ? "0" + sectionNumber : "" + sectionNumber)));
                // The directory name uses the same three-digit padding as buildFileName, e.g.
                // section 7 gives section_007 and section 123 gives section_123; the result of
                // mkdir is not checked.
                directory.mkdir();

                // Write profile points
                writeProfileTable(dataType, crs, model, section, new File(directory,buildFileName("profile", -1, "txt")).getPath());

                // Export profile-shapefile
                exportProfileShapefile(dataType, crs, section, directory,-1);

                // Get snapshot
                BufferedImage snapshot = SectionTab.getSnapshot(controlPanel.getSectionTab(), section);

                // Write snapshot image
                if(snapshot != null) {

                    // Inside a section directory every file is unnumbered (profile.txt,
                    // profile.shp, snapshot.jpg, point_cloud.las, report.pdf), because the
                    // directory name already carries the number.
                    String filename = new File(directory,buildFileName("snapshot", -1, "jpg")).getPath();
                    ImageWriteManager.write(filename, snapshot);
                }

                if(reader != null) {

                    ProfileObject profileObject = section.getProfileObject();

                    // Get selection ops-filename
                    String opsFilename = profileObject.getSelectionOpsFileName();
                    // A section without a selection gets no point cloud files but still gets its
                    // report, and the loop goes on.
                    if(opsFilename == null) {
                        Message.printError("ExportSection", "Error because empty point cloud selection");
                        
                    }
                    else {
                        // Create provider
                        StandardProviderMR provider = createStandardProvider(reader, opsFilename);

                        // Write las-file
                        String filename = new File(directory, buildFileName("point_cloud", -1, "las")).getPath();
                        Message.print("ExportSection", "Create las-file '" + filename + "' from section " + sectionNumber + " (" + crs + ")");

                        LASWriter.writeFile(filename, crs, provider, new Properties(), progressBar.getMonitor());

                        String filenameOPC = Files.replaceExtension(filename, "opc");

                        OPCFile.writeFile(filenameOPC, crs, provider, new Properties(), progressBar.getMonitor());

                        // Create descriptor (*.ord)
                        writeOrdDescriptor(filenameOPC,pointCloudLabel + " " + sectionNumber,crs);

                        // Copy OLG-file
                        copyOlgFile(reader.getFileName(), filenameOPC);

                        // Providers stay open after their section's files are written, so the
                        // merged export below can read them again.
                        Message.print("ExportSection", "Add provider to the group list");

                        // Add provider
                        providers.add(provider);
                    }

                }

                // sectionNumber still holds this section's number while createReport runs, as set
                // at the top of the loop.
                String filename = new File(directory, buildFileName("report", -1, "pdf")).getPath();


                // Create report
                controlPanel.createReport(filename);

            }

            // Export profiles-shapefile
            exportProfilesShapefile(exportDirectory, crs, models);

            // The merged point cloud is written only when at least one section produced a
            // provider; providers are only added while reader is set, so reader is never null for
            // the .olg copy below.
            if(providers.size() > 0) {

                // Create provider
                Message.print("ExportSection", "Create group provider with number of providers : " + providers.size());

                PointCloudProvider[] providersArray = providers.toArray(new PointCloudProvider[0]);
                GroupProvider groupProvider = new GroupProvider(providersArray);

                // Write las merge-file
                String filename = new File(exportDirectory, buildFileName("point_cloud", -1, "las")).getPath();
                Message.print("ExportSection", "Create merge las-file '" + filename + "' from " + sections.size() + " sections (" + crs + ")");

                // The merged point_cloud.las and .opc go to the export root, apart from the
                // per-section copies in the section directories.
                LASWriter.writeFile(filename, crs, groupProvider, new Properties(), progressBar.getMonitor());

                String filenameOPC = Files.replaceExtension(filename, "opc");

                OPCFile.writeFile(filenameOPC, crs, groupProvider, new Properties(), progressBar.getMonitor());

                // Create descriptor (*.ord)
                writeOrdDescriptor(filenameOPC,pointCloudLabel,crs);

                // Copy OLG-file
                copyOlgFile(reader.getFileName(), filenameOPC);

                // Close provider
                groupProvider.close();
            }

        }
        catch (Exception ex) {
            Message.printError("ExportSection", ex, "Error while exporting each section");
        }

    }

    /**
     * Get the exporting status.
     *
     * @return the exporting status
     */
    public final boolean exporting() {
        // True from the start of run until its export steps finish or fail inside the inner try.
        return exporting;
    }

    /**
     * Get the section number.
     *
     * @return the section number;
     */
    public final int getNumberSection() {
        // The int field starts at 0; the export methods set it to the section being exported, or
        // to -1 for the unnumbered single-section report.
        return sectionNumber;
    }

    /**
     * @see Runnable#run() 
     */
    @Override
    public final void run() {

        try {
            // The same enabledComponents call runs before and after the work, with exporting true
            // the first time and false the second.
            exporting = true;

            // Disable components
            controlPanel.enabledComponents();

            try {

                // The manager's section count goes into the max_seq attribute of every polygon,
                // whatever the size of the exported list.
                int maxSeq = sectionsManager.sizeSections();

                SectionsDataType dataType = this.dataType;

                ArrayList< Section > sections = this.sections;

                // Export sections shapefile
                try {

                    // The sections shapefile is written in both modes; a null model skips it, but
                    // the path and the other exports still run.
                    Model model = createSectionsModel();
                    if(model != null) {

                        Model[] models = new Model[] {model};

                        String crs = dataType.getPointCloudCRS();

                        // For each section
                        for(int i=0; i<sections.size(); i++) {

                            Section section = sections.get(i);

                            try {

                                // Ids follow list position starting at 1, e.g. the third listed
                                // section gets id 3 whatever its section number.
                                int objectId = i + 1;

                                String metricCRS = dataType.getMetricCRS();

                                // The four 3D view corners are converted from the metric CRS to
                                // the point cloud CRS and closed into a polygon in corner order 1
                                // to 4.
                                SPath path = new SPath(CoordinateModel.CM_3D);
                                path.moveTo(ControlPanel.transformCoordinate(section.getViewCoord1_3D(), metricCRS, crs));
                                path.lineTo(ControlPanel.transformCoordinate(section.getViewCoord2_3D(),metricCRS, crs));
                                path.lineTo(ControlPanel.transformCoordinate(section.getViewCoord3_3D(), metricCRS, crs));
                                path.lineTo(ControlPanel.transformCoordinate(section.getViewCoord4_3D(), metricCRS, crs));
                                path.close();

                                SpatialInformationObject areaObject = new SpatialInformationObject(objectId,new SpatialArea(path),null);

                                ModelDefinition modelDefinition = model.getDefinition();

                                AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");

                                AttributeSet attributeSet = new AttributeSet(attributeSetDefinition.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,new Object[attributeSetDefinition.size()]);
                                // The section number and max_seq are stored as strings, and height
                                // and distance are formatted through UnitManager like the profile
                                // deltas.
                                attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("number"), "" + section.getNumber());
                                attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("max_seq"), "" + maxSeq);
                                attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("d_height"), UnitManager.getUnitValue1(section.getDeltaHeight(), 3, false, false, null, null));
                                attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("dis_profile"), UnitManager.getUnitValue1(ProfileManager.getDistanceOverProfile(dataType, section), 3, false, false, null, null));
                                // Both point counts are taken from the section's profile object
                                // through ProfileManager.
                                attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("profile_p"), "" + ProfileManager.countProfilePoints(dataType, section.getProfileObject()));
                                attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf("cloud_p"), "" + ProfileManager.countCloudPoints(section.getProfileObject()));

                                areaObject.addAttributeSet(attributeSet);

                                model.addObject(areaObject, true);

                            }
                            catch (Exception ex) {
                                // A failing section is logged and left out of the shapefile, and
                                // the remaining sections are still added.
                                Message.printError("ExportSection", ex, "Error while set export-sections model");
                            }

                        }

                        // Create the data-set path
                        String filename = new File(exportDirectory,"sections.shp").getPath();
                        Message.print("ExportSection", "Export sections filename '" + filename + "'");

                        // sections.shp is written to the export root with the "Cross Sections"
                        // user name and the point cloud CRS.
                        DataSetDescription descr = new DataSetDescription(filename);
                        descr.setUserName(crossSectionsLabel);
                        descr.setCRS(crs);

                        // Save sections
                        DataSetUnit.saveFile(filename, descr, models);

                        // Write ord-file
                        writeOrdFile(Files.replaceExtension(filename,"ord"), descr, Model.getDefinitions(models));

                        // Create a empty DBF-file and SHX-file
                        createEmptyFile(Files.replaceExtension(filename,"dbf"));
                        createEmptyFile(Files.replaceExtension(filename,"shx"));

                    }

                }
                catch (Exception ex) {
                    // Any failure here, including a failed save, is logged and the path export
                    // still runs.
                    Message.printError("ExportSection", ex, "Error while exporting sections");
                }

                // Export path
                I_DataSet pathDataSet = controlPanel.getPathDataSet();

                // The path task is announced even when there is no path data-set to export.
                progressBar.getMonitor().newIndeterminateTask(Settings.getLanguage("cross_sections.export.section.task1", "Export path"));

                if(pathDataSet != null) {

                    try {

                        Model model;
                        // When the sections run along the path, model 1 is exported as it is;
                        // otherwise only its first object is kept.
                        if(controlPanel.isCrossSectionAlongPath()) {
                            model = pathDataSet.getModel(1);
                        }
                        else {

                            Model pathModel = pathDataSet.getModel(1);

                            // An empty path model is exported unchanged.
                            if(pathModel.getObjectCount() == 0) {
                                model = pathDataSet.getModel(1);
                            }
                            else {

                                // The first object is fetched before clearObjects, because index 0
                                // no longer exists after clearing; a copy of it is then added
                                // back, so the model holds just that one object.
                                SpatialInformationObject infPath = pathModel.getObject(0);

                                model = pathDataSet.getModel(1);
                                model.clearObjects();
                                model.addObject(infPath.copy(true), true);

                            }

                        }

                        if(model != null) {

                            String crs = dataType.getPointCloudCRS();

                            String pathCRS = pathDataSet.getDataSetDescription().getCRS();
                            // The path is converted from its own data-set CRS into the point cloud
                            // CRS, so it matches the sections and profiles written in that CRS.
                            model.transform(new CRSTransform(pathCRS, crs), false);

                            Model[] models = new Model[] {model};

                            String filename;

                            // In single-section mode path.shp goes to the export root; otherwise
                            // it goes into a path subdirectory.
                            if(controlPanel.isCurrentSectionSelected()) {
                                filename = new File(exportDirectory,"path" + ".shp").getPath();
                            }
                            else {

                                // Create the path directory
                                File directory = new File(exportDirectory, "path");
                                directory.mkdir();

                                filename = new File(directory,"path" + ".shp").getPath();

                            }

                            Message.print("ExportSection", "Export path filename '" + filename + "'");

                            DataSetDescription descr = new DataSetDescription(filename);
                            descr.setUserName(pathLabel);
                            descr.setCRS(crs);

                            // Save path
                            DataSetUnit.saveFile(filename, descr, models);

                            // Write ord-file
                            writeOrdFile(Files.replaceExtension(filename,"ord"), descr, Model.getDefinitions(models));

                            // Create a empty DBF-file and SHX-file
                            createEmptyFile(Files.replaceExtension(filename,"dbf"));
                            createEmptyFile(Files.replaceExtension(filename,"shx"));

                        }

                    }
                    catch (Exception ex) {
                        Message.printError("ExportSection", ex, "Error while exporting path");
                    }

                }

                // Export only current section
                if(controlPanel.isCurrentSectionSelected()) {

                    // Single-section mode runs up to four separate exports, each announced as its
                    // own progress task; the point cloud step runs only when a point cloud is
                    // selected.
                    progressBar.getMonitor().newIndeterminateTask(Settings.getLanguage("cross_sections.export.section.task2", "Export profiles"));
                    exportProfiles(dataType, sections);

                    progressBar.getMonitor().newIndeterminateTask(Settings.getLanguage("cross_sections.export.section.task3", "Export snapshots"));
                    exportSnapshots(sections);

                    // Export LAS-file if point cloud is selected
                    if(controlPanel.isPointCloudSelected()) {

                        progressBar.getMonitor().newIndeterminateTask(Settings.getLanguage("cross_sections.export.section.task4", "Export point cloud"));
                        exportPointClouds(dataType, sections);
                    }

                    // Export reports
                    progressBar.getMonitor().newIndeterminateTask(Settings.getLanguage("cross_sections.export.section.task5", "Export reports"));
                    exportReports(sections);

                    
                }
                else {
                    // Otherwise exportEachSection handles all per-section output and sets its own
                    // progress tasks.
                    exportEachSection(dataType, sections);
                }

                // finishTask and opening the directory are skipped when an exception reaches the
                // catch below, e.g. one from exportReports, which catches nothing itself.
                progressBar.getMonitor().finishTask();

                // Open the export directory
                Document.openDocument(exportDirectory.getAbsolutePath());
                

            }
            catch (Exception ex) {
                Message.printError("ExportSection", ex, "Error while exporting");
            }

            // Reached after the inner catch as well, so exporting is cleared even when an export
            // step failed.
            exporting = false;

            // Enabled components
            controlPanel.enabledComponents();

        }
        catch (Exception ex) {
            // Only exceptions raised outside the inner try land here, such as those from
            // enabledComponents.
            Message.printError("ExportSection", ex, "Error while exporting the profiles");
        }

    }

    /**
     * Start export section.
     */
    public final void startExport() {

        // This part runs on the calling thread: choosing, naming and creating the directory all
        // happen before the background thread starts. A null path ends the method with nothing
        // exported.
        String directoryPath = FileSelection.selectWriteDirectory(ControlPanel.CROSS_SECTIONS_DIALOG_EXPORT_TITLE, null, null);

        if(directoryPath == null) {
            return;
        }

        SectionsDataType dataType = this.dataType;

        File directory = new File(directoryPath);

        // Create the export directory
        String[] array = Files.split3((new File(dataType.getOpcFileName())).getPath());
        // The base name joins the second element that Files.split3 returns for the OPC file path,
        // ".profile." and the project directory's name.
        String baseFilename = array[1] + ".profile." + (dataType.getProjectDirectory()).getName();

        File newDirectory = null;

        int number = 0;
        String filename = baseFilename;

        // The base name is tried first, then base_000 through base_100; e.g. if the base name and
        // base_000 both exist, the loop picks base_001. If all 102 names are taken, it breaks with
        // newDirectory still null.
        while(true) {

            // Get or create export directory from filename
            File dir = new File(directory.getPath(), filename);

            if(!dir.exists()) {
                newDirectory = dir;
                break;
            }

            // number is the suffix for the next candidate, and it is 0 once the base name is found
            // taken, so the padding branches produce 000 to 099 and the next branch produces 100.
            if(number < 10) {
                filename = baseFilename + "_00" + number;
            }
            else if(number < 100) {
                filename = baseFilename + "_0" + number;
            }
            else if(number == 100) {
                filename = baseFilename + "_" + number;
            }
            else {
                // A number above 100 ends the search without a free name.
                break;
            }

            number++;
        }

        exportDirectory = newDirectory;
        if(exportDirectory == null) {
            Message.printError("ExportSection", "There are more than 100 export directories! First delete one...");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("cross_sections.export.section.message4", "There are more than 100 export directories! First delete one..."), ControlPanel.CROSS_SECTIONS_DIALOG_EXPORT_TITLE);
            return;
        }

        // The chosen directory did not exist when it was found; this check runs again just before
        // it is created.
        if(exportDirectory.exists()) {
            Message.printError("ExportSection", "Export directory '" + exportDirectory.getName() + "' already exists!");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("cross_sections.export.section.message1", "Export directory") + " '" + exportDirectory.getName() + "' " + Settings.getLanguage("cross_sections.export.section.message2", "already exists!"), ControlPanel.CROSS_SECTIONS_DIALOG_EXPORT_TITLE);
            return;
        }

        // Create the export directory
        boolean b = exportDirectory.mkdir();

        // mkdir creates only the last level of the path, so a failure such as a missing parent
        // stops the export with a dialog before any thread starts.
        if(!b) {
            Message.printError("ExportSection", "Export directory '" + exportDirectory.getName() + "' can't created!");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("cross_sections.export.section.message1", "Export directory") + " '" + exportDirectory.getName() + "' " + Settings.getLanguage("cross_sections.export.section.message3", "can't created!"), ControlPanel.CROSS_SECTIONS_DIALOG_EXPORT_TITLE);
            return;
        }

        // Start task
        Thread task = new Thread(this);
        // exportDirectory is assigned before start, so the new thread sees it; run then executes
        // on that thread while this method returns at once.
        task.start();

    }

}
