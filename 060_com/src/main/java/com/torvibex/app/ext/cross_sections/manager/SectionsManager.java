package com.torvibex.app.ext.cross_sections.manager;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.cross_section.SectionUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 *
 * SectionsManager.java
 * This class manages the sections coming from the detector.
 * It can detect all the sections along a path or detect one coloured profile
 * along a random straight line.
 *
 */
public class SectionsManager implements MouseListener, MouseMotionListener {

    // the control panel is the mainpanel of the cross-sections-extension
    private ControlPanel controlPanel;

    // the list of sections
    private ArrayList<Section> sections;

    // line for the calculation of a coloured profile (from a random line)
    private CRSSpatialObject freeSection;

    // length of the chosen point in the mapcanvas
    private double xLengthFromViewer;


    /**
     * Constructor
     * @param control - ControlPanel
     */
    public SectionsManager(ControlPanel control) {

        // set the controlpanel
        controlPanel = control;

        // create a blank list
        sections = new ArrayList<Section>();

        // registrate the mousemotion and -clicked-events on the mapcanvas (and map3Dviewer)
        // for the drawing of the crossline (from the sliderhandler)
        // and for the selecting of a section
        controlPanel.getViewportComponent2D().getComponent().addMouseListener(this);
        // The same listener serves the 2D and the 3D viewer; mouseMoved chooses its 2D or 3D
        // branch from the view definition of the panel, not from the component that sent the
        // event.
        controlPanel.getViewportComponent3D().getComponent().addMouseListener(this);

        controlPanel.getViewportComponent2D().getComponent().addMouseMotionListener(this);
        controlPanel.getViewportComponent3D().getComponent().addMouseMotionListener(this);
    }


    /**
     * Calculates the sections.
     * @param detectSections - true = detect sections along the chosen path; false = detect random coloured profile
     * @param dataSet - the path dataset, or the dataset with the chosen line
     */
    public void calculateSections(boolean detectSections, I_DataSet dataSet) {

        // Any exception in either branch is only logged; the section list may then be partly
        // filled.
        try {

            // Both branches reset selection, x-length, section list, free section and panel values
            // before any early return, so a refused or failed run leaves an empty manager rather
            // than stale sections.
            if (detectSections) {
                // calculate the cross sections along the chosen path
                Message.print("SectionsManager", "- Calculate cross sections along path -");

                // no selected section; reset all other parameters
                controlPanel.setSelectedSection(null);
                // -1 is this class's value for no position from the viewer.
                xLengthFromViewer = -1;

                // clear the sections from the last extraction
                sections.clear();

                // no free section when calculating along the path
                freeSection = null;

                // set the parameters in the panel (point-number, min, max) to zero
                controlPanel.clearPointcloudParameters();

                // get the datatype of the pointcloud
                SectionsDataType dataType = controlPanel.getDataType();

                if (dataType == null)
                    return;

                // delete the files of a previous free section
                deleteSectionFiles(dataType.getFileWithFreeSection());

                // The dataset is checked after the delete, so the previous free-section files are
                // removed even when no path is given.
                if (dataSet == null)
                    return;

                // The interval is checked only when detecting along a path; a free profile needs
                // only a valid thickness.
                if (!controlPanel.hasCorrectInterval()) {
                    Message.printWarning("SectionsManager", "Incorrect interval!");
                    return;
                }

                if (!controlPanel.hasCorrectThickness()) {
                    Message.printWarning("SectionsManager", "Incorrect thickness!");
                    return;
                }

                // detect the cross sections along the path; a failed or refused detection ends
                // the run, so the result file of a previous run is not read
                if (!detectCrossSections(dataType, dataSet))
                    return;

                // this file contains informations (geometries, polygons, attributes...)
                // for each section-object
                File fileSectionsDataSet = dataType.getFileSectionsDataSet();
                // The legend file is checked before the result dataset is read.
                DetectionUtils.checkLegendFile(dataType.getExtensionDirectory(), fileSectionsDataSet);

                // get the sections objects from the dataset
                DataSetObject[] sectionObjects = SectionUtils.getSections(fileSectionsDataSet);

                // Null and an empty array both end the run with the list left empty.
                if (sectionObjects == null || sectionObjects.length == 0) {
                    Message.printWarning("SectionsManager", "No sections found!");
                    return;
                }

                // the crs of the result-dataset
                String datasetCRS = DataSetCRS.getResourceCRS(fileSectionsDataSet.getAbsolutePath());
                Message.print("SectionsManager", "CRS of the dataset : " + datasetCRS);

                // this is the metric crs which was used for the detection
                String metricCRS = dataType.getMetricCRS();

                Message.print("SectionsManager", "Number of sections objects = " + sectionObjects.length);
                // Each object gives at most one section; objects without a number or without an
                // area are skipped, so the count logged after the loop can be smaller than the
                // object count.
                for (int i=0; i<sectionObjects.length; i++) {

                    DataSetObject object = sectionObjects[i];

                    // get the number of this section from the attributes
                    int number = SectionUtils.getNumber(object);
                    if (number < 0) {
                        Message.printError("SectionsManager", "No number found!");
                        continue;
                    }

                    // The geometry is stored in the CRS of the result dataset and is transformed
                    // into the metric CRS, so that the edge lengths in createSection are measured
                    // in that CRS.
                    SpatialInformationObject sectionObject = object.getObject();
                    SpatialObject spatialObject = sectionObject.getSpatialObject();

                    // the sectionobject should be a spatialarea (rectangle with dimensions)
                    if (spatialObject instanceof SpatialArea) {

                        // 0 = section along the path
                        Section section = createSection(0,
                                number,
                                (SpatialArea) spatialObject.transformCRS(datasetCRS, metricCRS),
                                metricCRS);

                        // The profile object is built right after the section, so it picks up
                        // whatever result files the detector already wrote for this number.
                        ProfileObject profileobject = createProfileObject(dataType, section);
                        section.setProfileObject(profileobject);

                        this.sections.add(section);
                    }
                    else
                        Message.printError("SectionsManager", "No spatial area!");
                }

                Message.print("SectionsManager", "Number of sections : " + this.sections.size());

                // extract the cloudpoints from the pointcloud with the help of the ops-files
                processProfileObjects(dataType, null);

                // redraw all viewers
                controlPanel.prepareViewers();
                // This return keeps the free-profile code below from running after a path
                // detection.
                return;
            }

            // else prepare for the calculation of one colured profile
            // this method calculate one coloured profile not along the track
            Message.print("SectionsManager", "- Calculate random profile -");

            // no selected section; set all other parameters to zero
            controlPanel.setSelectedSection(null);
            // Same reset as in the path branch.
            xLengthFromViewer = -1;

            // clear the sections from the last extraction
            sections.clear();

            // reset the free section
            freeSection = null;

            // set the parameters in the panel (point-number, min, max) to zero
            controlPanel.clearPointcloudParameters();

            // get the datatype of the pointcloud
            SectionsDataType dataType = controlPanel.getDataType();

            if (dataType == null)
                return;

            // the files of a previous free section must be deleted
            File fileWithFreeSection = dataType.getFileWithFreeSection();
            // createFreeSectionFile reports success only if this file exists afterwards, so the
            // old file is deleted first; a leftover file from an earlier run would otherwise
            // satisfy that check even when nothing new was written.
            deleteSectionFiles(fileWithFreeSection);

            // nothing to do without a dataset
            if (dataSet == null)
                return;

            // thickness of the colour profile
            // a special detector will calculate the coloured points in the space
            // between the left and right boundary-line, the depth of this space
            // depends on the thickness value
            if (!controlPanel.hasCorrectThickness()) {
                // Without a valid thickness no free-section file is written and the previous one
                // is already gone.
                Message.printWarning("SectionsManager", "Incorrect thickness!");
                return;
            }

            // create the 'free section' from the chosen line (two coordinates)
            freeSection = detectRandomProfile(dataType, dataSet);

            if (freeSection == null)
                return;

            // this file contains informations (geometries, polygons, attributes...)
            // for each section-object (in our case only one)
            File fileSectionsDataSet = dataType.getFileSectionsDataSet();

            // get the sections objects from the dataset
            DataSetObject[] sections = SectionUtils.getSections(fileSectionsDataSet);

            // Here "sections" is the local array of detector objects, which hides the field of the
            // same name; the section list is reached through this.sections.
            if (sections == null || sections.length == 0) {
                Message.printWarning("SectionsManager", "No sections found!");
                return;
            }

            // the crs of the result-dataset (containing geometries, polygons, attributes ...)
            String datasetCRS = DataSetCRS.getResourceCRS(fileSectionsDataSet.getAbsolutePath());
            Message.print("SectionsManager", "CRS of the dataset : " + datasetCRS);

            // this is the metric crs which was used for the detection
            String metricCRS = dataType.getMetricCRS();

            // create a section in the arraylist for the following extraction of cloudpoints
            // in this case when calculate a single colour profile, there will be only one object
            Message.print("SectionsManager", "Number of sections objects = " + sections.length);
            // A free profile normally yields one object, but every object found is handled the
            // same way.
            for (int i=0; i<sections.length; i++) {

                DataSetObject object = sections[i];

                // get the number of this section from the attributes
                int number = SectionUtils.getNumber(object);
                // Objects without a number are skipped as in the path branch.
                if (number < 0) {
                    Message.printError("SectionsManager", "No number found!");
                    continue;
                }

                // these informations (geometries, polygons, attributes...)
                // will be saved in a spatialobject
                // transform this object as a spatialarea-object from the crs of the dataset
                // into the metric-crs
                SpatialInformationObject sectionObject = object.getObject();
                // The geometry is transformed from the dataset CRS into the metric CRS as in the
                // path branch.
                SpatialObject spatialObject = sectionObject.getSpatialObject();

                // the sectionobject should be a spatialarea (rectangle with dimensions)
                if (spatialObject instanceof SpatialArea) {

                    // must be 1 here (1=free section from chosen line)
                    int arguncoloured = 1;

                    // create the section-object with all informations
                    Section section = createSection(arguncoloured,
                            number,
                            (SpatialArea) spatialObject.transformCRS(datasetCRS, metricCRS),
                            metricCRS);

                    // further more create the profile-object to the section-object
                    ProfileObject profileobject = createProfileObject(dataType, section);
                    section.setProfileObject(profileobject);

                    // and save the section-object in the global section-array
                    this.sections.add(section);
                }
                else
                    Message.printError("SectionsManager", "No spatial area!");
            }

            Message.print("SectionsManager", "Number of sections : " + this.sections.size());


            // this function extract now the cloudpoints from the
            // pointcloud with the help of the ops-files
            processProfileObjects(dataType, null);


            // redraw all viewers
            controlPanel.prepareViewers();

        } catch (Exception e) {
            // Errors are logged only; callers get no signal.
            Message.printError("SectionsManager", e, "Error while calculate the sections");
        }
    }


    /**
     * Creates the cross sections along the path with the detector.
     * @param dataType        - the datatype of the pointcloud
     * @param detectedDataSet - the path dataset
     * @return true if the detector ran and reported success
     */
    private static boolean detectCrossSections(SectionsDataType dataType, I_DataSet detectedDataSet) {

        // Errors are only logged; false tells the caller that the detection did not run or
        // failed.
        try {

            // the settingsitem contains the settings of the detection
            SettingsItem settingsItem = dataType.getSettingsItem();

            // :: WIDTH_OBJECT_FILEPATH ::

            // the width of the sections can also come from a dataset with
            // line or polygon geometries
            String objectFilepathForWidth = null;

            // 0 = section-rectangle with a fixed width
            // 1 = section with a left and a right width
            // 2 = width from the lines dataset
            // 3 = width from the areas dataset
            int widthOption = Numbers.getInteger(settingsItem.getSectionWidthOption(), 0);
            // Width options 2 and 3 need an existing dataset; without it the detector is not
            // started at all.
            if (widthOption == DetectionParameters.CS_WIDTH_OPTION_2_LINES) {
                // take the line file and get the filepath of this file
                File fileLinesDataSet = dataType.getFileLinesDataSet();
                if (fileLinesDataSet == null || !fileLinesDataSet.exists()) {
                    Message.printWarning("SectionsManager", "No lines dataset available! (" + fileLinesDataSet + ")");
                    return false;
                }
                // The absolute path is what is handed to the detector as a parameter.
                objectFilepathForWidth = fileLinesDataSet.getAbsolutePath();
            }
            else if (widthOption == DetectionParameters.CS_WIDTH_OPTION_AREA) {
                // take the areas file and get the filepath of this file
                File FileAreasDataSet = dataType.getFileAreasDataSet();
                if (FileAreasDataSet == null || !FileAreasDataSet.exists()) {
                    Message.printWarning("SectionsManager", "No areas dataset available! (" + FileAreasDataSet + ")");
                    return false;
                }
                objectFilepathForWidth = FileAreasDataSet.getAbsolutePath();
            }


            // -----------------------------------------------------------------------------------

            // :: PARAMETERS ::
            // ----------------------
            // the generic parameters of the datatype
            TreeMap<String,Object> parameters = dataType.getGenericParameters(true, false, -1, false, false, null);

            // the name of the path dataset
            parameters.put("detector.trajectory_path", detectedDataSet.getDataSetName());

            // the selected option how the width will be calculated
            // 0 = section-rectangle with a fixed width (equal for all sections)
            // 1 = section with a left and a right width
            // 2 = width from the lines dataset
            // 3 = width from the areas dataset
            parameters.put("cross_sections_detector.width_option", widthOption);

            // interval between the sections
            double sectionInterval = Numbers.getDouble(settingsItem.getRepeatInterval(), 5);
            parameters.put("cross_sections_detector.interval", sectionInterval);

            // offset of the start of the sections to the beginning of the path (startingpoint)
            double sectionOffset = Numbers.getDouble(settingsItem.getRepeatOffset(), 0);
            parameters.put("cross_sections_detector.offset", sectionOffset);

            // thickness of the sections
            double sectionThickness = Numbers.getDouble(settingsItem.getSectionThickness(), 0.5);
            parameters.put("cross_sections_detector.thickness", sectionThickness);

            // Exactly one group of width keys is added, matching widthOption; a value outside 0 to
            // 3 adds none.
            if (widthOption == DetectionParameters.CS_WIDTH_OPTION_FIXED) {
                // 0 = section-rectangle with a fixed width (equal for all sections)
                double sectionWidth = Numbers.getDouble(settingsItem.getSectionFixedWidth(), 10);
                parameters.put("cross_sections_detector.width_fixed", sectionWidth);
            }
            else if (widthOption == DetectionParameters.CS_WIDTH_OPTION_LEFT_RIGHT_OFFSET) {
                // 1 = section with a left and a right width
                double sectionLeftWidth = Numbers.getDouble(settingsItem.getSectionOffsetLeftWidth(), 5);
                double sectionRightWidth = Numbers.getDouble(settingsItem.getSectionOffsetRightWidth(), 5);
                // Left and right widths are passed as separate keys.
                parameters.put("cross_sections_detector.width_left", sectionLeftWidth);
                parameters.put("cross_sections_detector.width_right", sectionRightWidth);
            }
            else if (widthOption == DetectionParameters.CS_WIDTH_OPTION_2_LINES || widthOption == DetectionParameters.CS_WIDTH_OPTION_AREA) {
                // 2 /3 = width from a line-/polygon-geometry-dataset
                parameters.put("cross_sections_detector.width_object_filepath", objectFilepathForWidth);
            }

            // print for the console
            PropertiesUtils.printParameters(parameters);

            // ----------------------

            // :: DETECTION ::

            // the detector needs a client to read the pointcloud
            I_OrbitClient client = OrbitClientFactory.create();

            // open the client
            client.open();
            try {

            // open the dataset
            I_DataSet dataSet = client.openDataSet(dataType.getOpcFileName());
            try {

            // create a list with the dataset to extract
            ArrayList<I_DataSet> dataSetList = new ArrayList<I_DataSet>();

            // add the pointcloud to the list
            dataSetList.add(dataSet);

            // map for further results, is required for the detection
            TreeMap<String, Object> additionalResults = new TreeMap<String, Object>();

            // typeName = automated
            String featureTypeName = "automated";

            // get the feature detector of the datatype
            FeatureDetector fd = dataType.getDetector().getFeatureDetector();

            // start the detection
            boolean ok = fd.detectObjects(fd.getFeatureType(), featureTypeName, dataSetList, parameters, additionalResults, null);

            // The result is logged, and false stops the caller.
            Message.print("SectionsManager", "Cross sections created? " + ok);

            return ok;

            } finally {
            // close the dataset in the client
            client.closeDataSet(dataType.getOpcFileName());
            }

            } finally {
            // close the client
            client.close();
            }

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while creating cross sections via detector");
        }
        return false;
    }


    /**
     * Deletes the result-files from a previous detection.
     * @param freeSectionFile - dataset file with the geometry of the chosen line
     */
    private static void deleteSectionFiles(File freeSectionFile) {

        // free section dataset
        if (freeSectionFile.exists())
            freeSectionFile.delete();

        // ord file of the dataset
        File file = new File(Files.replaceExtension(freeSectionFile.getPath(), "ord"));
        // The .ord file with the same base name belongs to the dataset and is removed with it; the
        // results of both deletes are ignored.
        if (file.exists())
            file.delete();

    }


    /**
     * Creates a dataset with only one line through given coordinates.
     * This line is required as input for the line-detector.
     * @param freeSectionFile - dataset file for the geometry of the chosen line
     * @param crs - crs of the chosen line
     * @param coords - coordinates from the first and end point of the line
     * @return the line with its crs, or null
     */
    private static CRSSpatialObject createFreeSectionFile(File freeSectionFile,
            String crs, Coordinate[] coords) {

        // Returns null on any exception or when the file does not exist after writing.
        try {

            // there is one dataset with one line from the two
            // coordinates who is created with the input crs
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            SpatialLine spatialline;
            try {
            I_DataSet dataSet = client.openDataSet(freeSectionFile.getPath());

            // the model for the line
            ModelDefinition modelDefinition = ModelDefinition.create(1L, "Model",
                    CoordinateModel.CM_3D,
                    5,
                    1, null);
            Model model = Model.create(modelDefinition);

            // :: GEOMETRY ::

            // create a path with a line between 2 coordinates
            SPath spath = new SPath(CoordinateModel.CM_3D);
            // Only coords[0] and coords[1] are used; a 3D path keeps the heights of both points.
            spath.moveTo(coords[0]);
            spath.lineTo(coords[1]);

            spatialline = new SpatialLine(spath);

            // add the line with id 1 to the model
            model.addNewObject(SpatialInformationObject.create(1L, spatialline, null), false);

            // copy all models into the dataset
            dataSet.setModels(new Model[] { model }, true);

            } finally {
            // client not needed any more
            client.close();
            }

            // set the crs of this dataset
            DataSetCRS.setResourceCRS(freeSectionFile.getPath(), crs);

            // all right?
            if (freeSectionFile.exists()) {
                // The file is checked only after the client is closed and the CRS is set; the
                // returned object carries the input crs unchanged.
                return new CRSSpatialObject(crs, spatialline);
            }

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while creating new dataset with single line");
        }

        return null;
    }


    /**
     * This method creates a coloured profile (with a random line).
     * So you dont need all the cross-sections along the pointcloud
     * and then a selection of one cross-section, only the profile between
     * the two chosen coordinates will be taken into account.
     * @param dataType   - the datatype of the pointcloud
     * @param dataSet - the dataset with the chosen line
     * @return the line of the free section with its crs;
     * 		   if something went wrong the value is null
     */
    private static CRSSpatialObject detectRandomProfile(SectionsDataType dataType, I_DataSet dataSet) {

        try {

            // get the crs of the dataset
            String crs = dataSet.getDataSetDescription().getCRS();

            // Without a CRS the chosen line cannot be placed, so no file is written.
            if (crs == null) {
                Message.printWarning("SectionsManager", "No CRS!");
                return null;
            }

            // get the default-model
            Model model = dataSet.getModel(1L);
            int modelCount = model.getObjectCount();

            // An empty model 1 means there is no line to profile.
            if (modelCount == 0) {
                Message.printWarning("SectionsManager", "No objects!");
                return null;
            }

            // the first spatialobject in the dataset
            SpatialInformationObject info = model.getObject(0);
            // Only the first object of model 1 is used; any further objects in the dataset are
            // ignored.
            SpatialObject spatialobject = info.getSpatialObject();

            Coordinate[] coords = null;

            // Any geometry other than a line leaves coords null and ends the method below.
            if (spatialobject instanceof SpatialLine) {

                // take the path of the line
                SpatialLine line = (SpatialLine) spatialobject;
                SPath spath = line.getPath();
                // only one line here
                SPart part = spath.getPart(0);

                // Only the start and end of part 0 are kept, so a chosen line with more vertices
                // becomes one straight segment from its first to its last point.
                Coordinate coord1 = part.getStartCoordinate();
                Coordinate coord2 = part.getEndCoordinate();

                coords = new Coordinate[2];
                coords[0] = coord1;
                coords[1] = coord2;
            }

            // Reached with null when the first object is not a line.
            if (coords == null) {
                Message.printWarning("SectionsManager", "No coordinates!");
                return null;
            }

            // 1) create a new line between the two coordinates
            // 2) the line is saved in a own dataset with a own crs
            File fileWithFreeSection = dataType.getFileWithFreeSection();

            // The new single-line dataset gets the CRS of the chosen line.
            CRSSpatialObject freeSection = createFreeSectionFile(fileWithFreeSection, crs, coords);

            if (freeSection == null) {
                Message.printWarning("SectionsManager", "No 'free section' dataset created!");
                return null;
            }


            // -----------------------------------------------------------------------------------

            // :: DETECTION ::

            // SettingsItem is for special parameters as the thickness
            SettingsItem settingsItem = dataType.getSettingsItem();

            // :: PARAMETERS ::

            // the generic parameters of the datatype
            TreeMap<String,Object> parameters = dataType.getGenericParameters(true, false, -1, false, false, null);

            // thickness of the colour profile
            // a special detector will calculate the coloured points in the space
            // between the left and right boundary-line, the depth of this space
            // depends on the thickness value
            double sectionThickness = Numbers.getDouble(settingsItem.getSectionThickness(), 0.5);
            // Only the thickness key is set here; interval, offset and width keys belong to
            // detection along a path.
            parameters.put("cross_sections_detector.thickness", sectionThickness);

            // the name of the dataset with the linestring (only one possible here)
            parameters.put("detector.lines_path", fileWithFreeSection.getPath());

            // print for the console
            PropertiesUtils.printParameters(parameters);

            // ----------------------

            // :: DETECTION ::

            // the detector needs a client to read the pointcloud
            I_OrbitClient client = OrbitClientFactory.create();

            // open the client
            client.open();
            try {

            // open the dataset
            I_DataSet cloudPointDataSet = client.openDataSet(dataType.getOpcFileName());
            try {

            // create a list with the dataset to extract
            ArrayList<I_DataSet> dataSetList = new ArrayList<I_DataSet>();

            // add the pointcloud to the list
            dataSetList.add(cloudPointDataSet);

            // map for further results, is required for the detection
            TreeMap<String, Object> additionalResults = new TreeMap<String, Object>();

            // typeName = automated
            String featureTypeName = "automated";

            // get the feature detector of the datatype
            FeatureDetector fd = dataType.getDetector().getFeatureDetector();

            // start the detection
            boolean ok = fd.detectObjects(fd.getFeatureType(), featureTypeName, dataSetList, parameters, additionalResults, null);

            // The result is only logged; the free section is returned even if the detector reports
            // false.
            Message.print("SectionsManager", "Random profile created? " + ok);

            } finally {
            // close the dataset in the client
            client.closeDataSet(dataType.getOpcFileName());
            }

            } finally {
            // close the client
            client.close();
            }

            return freeSection;

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while creating random profile via detector");
        }

        return null;
    }

    /**
     * Creates a ProfileObject and adds the filenames of the created result files from
     * the detector.
     * @param dataType - the datatype of the pointcloud
     * @param section - the infos about the section
     * @return a new profile-object
     */
    private static ProfileObject createProfileObject(SectionsDataType dataType, Section section) {

        // The section number links the profile object to its result files.
        int number = section.getNumber();

        ProfileObject profileObject = new ProfileObject(number);

        // test for a file with selection ops-filename is available
        String filename = dataType.getSelectionOpsFileName(number);
        // Only existing files are attached; a missing file leaves the name unset, which the
        // readers below treat as nothing to read.
        if (FileSystem.exists(filename))
            profileObject.setSelectionOpsFileName(filename);

        // test for a file with profile ovf-filename is available
        filename = dataType.getProfileOvfFileName(number);
        if (FileSystem.exists(filename))
            profileObject.setProfileOvfFileName(filename);

        // test for aditional files
        File[] files = SectionsDataType.getSubResultFiles(dataType, number);
        DetectionUtils.checkLegendSubResultFiles(dataType.getExtensionDirectory(), files, true);

        return profileObject;
    }


    /**
     * Creates a Section and adds the infos about the extent but not the result
     *  of the process.
     * The rectangle has 4 coordinates (4 corners): upper-right-,
     * upper-left-, left-down-, right-down-coordinates.
     * @param coloured - 0 -> section along the path; 1 -> free section from a chosen line
     * @param rectangleNumber - number of the rectangle
     * @param spatialArea - the absolute rectangle and
     *      therefore all other coordinates are calculated
     * @param crs - crs of the section
     * @return a new section-class with all informations
     */
    private static Section createSection(int coloured, int rectangleNumber, SpatialArea spatialArea, String crs) {

        // 1) the first coordinate is the center of the bounds of the area
        Coord3dDouble centerCoord = spatialArea.getBounds().getCenter3D();

        // 2) get the absolute coordinates from the spatialarea
        SPath spath = spatialArea.getPath();
        // Only part 0 is read and its first four coordinates are taken in the order upper-right,
        // upper-left, left-down, right-down; the area must supply at least four, and their heights
        // are dropped.
        SPart spart = spath.getPart(0);

        Coord2dDouble upperrightcoord = new Coord2dDouble(spart.getCoordinate(0).getX(), spart.getCoordinate(0).getY());
        Coord2dDouble upperleftcoord = new Coord2dDouble(spart.getCoordinate(1).getX(), spart.getCoordinate(1).getY());
        Coord2dDouble leftdowncoord = new Coord2dDouble(spart.getCoordinate(2).getX(), spart.getCoordinate(2).getY());
        Coord2dDouble rightdowncoord = new Coord2dDouble(spart.getCoordinate(3).getX(), spart.getCoordinate(3).getY());

        // calculate the center-coordinates of the right and the left side
        // the coordinates are needed for
        // the cutting of the result-points in the viewers
        OPoint2D p1 = new OPoint2D(upperrightcoord.getX(), upperrightcoord.getY(), false);
        // Corners 0 and 3 (upper-right and right-down) both lie on the right side, so this line is
        // the right edge and its midpoint is the centre of that edge, stored as centercoord1.
        OPoint2D p2 = new OPoint2D(rightdowncoord.getX(), rightdowncoord.getY(), false);
        OLine2D firstdiagonal = new OLine2D(p1, p2, false);
        OPoint2D pcenter = firstdiagonal.getPoint(0.5);
        Coord2dDouble centercoord1 = new Coord2dDouble(pcenter.getX(), pcenter.getY());

        p1 = new OPoint2D(upperleftcoord.getX(), upperleftcoord.getY(), false);
        p2 = new OPoint2D(leftdowncoord.getX(), leftdowncoord.getY(), false);
        // Corners 1 and 2 (upper-left and left-down) form the left edge; its midpoint becomes
        // centercoord2.
        OLine2D seconddiagonal = new OLine2D(p1, p2, false);
        pcenter = seconddiagonal.getPoint(0.5);
        Coord2dDouble centercoord2 = new Coord2dDouble(pcenter.getX(), pcenter.getY());

        p1 = new OPoint2D(upperrightcoord.getX(), upperrightcoord.getY(), false);
        p2 = new OPoint2D(upperleftcoord.getX(), upperleftcoord.getY(), false);
        // Corners 0 and 1 form the top edge, whose length is xDist; yDist is the mean of the right
        // and left edges. Example: upper-right (10,0.5), upper-left (0,0.5), left-down (0,0),
        // right-down (10,0) give xDist 10, both side edges 0.5, so yDist 0.5 and edge centres
        // (10,0.25) and (0,0.25).
        OLine2D topline = new OLine2D(p1, p2, false);

        // the length of the topline is the left/right-x_coordinate-distance (width of one element)
        double xDist = topline.getLength();

        // the mean length of the two side-lines is the other dimension of the area
        double yDist = (firstdiagonal.getLength() + seconddiagonal.getLength()) / 2;

        Section section = null;

        // Both calls fill the same argument slots; for a free section the top and bottom corners
        // are exchanged (upper-left with left-down, upper-right with right-down), while centres,
        // xDist and yDist are the same.
        if (coloured == 0) {
            section = new Section(coloured,
                    rectangleNumber, crs,
                    centerCoord, centercoord1, centercoord2,
                    upperleftcoord, upperrightcoord, rightdowncoord, leftdowncoord,
                    xDist, yDist);
        }
        else {
            // the free section uses a regrouped order of the corners
            section = new Section(coloured,
                    rectangleNumber, crs,
                    centerCoord, centercoord1, centercoord2,
                    leftdowncoord, rightdowncoord, upperrightcoord, upperleftcoord,
                    xDist, yDist);
        }

        return section;
    }


    /**
     * Refresh all sections for the case that the available -ops/-ovf files changed.
     * @param dataType - the datatype of the pointcloud
     */
    public void refreshSections(SectionsDataType dataType) {

        try {

            // refreshSection catches its own errors, so one failing section does not stop the
            // others.
            for (int i=0; i<sections.size(); i++)
                refreshSection(dataType, sections.get(i));

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while refreshing sections");
        }
    }

    /**
     * Refresh a section for the case that the available -ops/-ovf files changed.
     * A new profile-object is created for the section.
     *
     * @param dataType - the datatype of the pointcloud
     * @param section - section
     */
    public static void refreshSection(SectionsDataType dataType, Section section) {

        try {

            // The previous profile object, with any points it held, is replaced;
            // refreshProfileObject loads points for the new one on demand.
            ProfileObject profileObject = createProfileObject(dataType, section);

            section.setProfileObject(profileObject);

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while refreshing section");
        }

    }


    /**
     * Reads the cloudpoints of the selection ops-files into the profile-objects
     * of all sections.
     * @param dataType - the datatype of the pointcloud
     * @param monitor - progress monitor, may be null
     */
    public void processProfileObjects(SectionsDataType dataType, DefaultProgressMonitor monitor) {

        try {

            // The size is read once; the list must not change while the loop runs.
            int sizeNumbers = sections.size();

            if (monitor != null) {
                String progressTitle = Settings.getLanguage("cross_sections.section.panel.progressbar.processing", "Processing");
                // The task range is 0 to the section count and positions run from 1, so with 4
                // sections the third step shows "Processing 3/4".
                monitor.newTask(progressTitle, 0, sizeNumbers);
            }

            for (int i=0; i<sizeNumbers; i++) {

                if (monitor != null) {
                    if (monitor.shouldCancel()) {
                        Message.print("SectionsManager", "Cancelling the processing");
                        // Cancelling leaves earlier sections loaded and later ones without points.
                        return;
                    }
                    String str = Settings.getLanguage("cross_sections.section.panel.progressbar.processing", "Processing");
                    monitor.positionWithMessage(i+1, str + " " + (i+1) + "/" + sizeNumbers);
                }

                Section section = sections.get(i);
                ProfileObject profileObject = section.getProfileObject();

                if (profileObject == null)
                    continue;

                Message.print("SectionsManager", "* Process Profile Object : " + profileObject.getNumber());

                String opsfile = profileObject.getSelectionOpsFileName();
                // Sections without a selection ops-file are skipped without a message.
                if (opsfile != null) {

                    // the filename of the pointcloud
                    String targetFile = dataType.getOpcFileName();

                    // save the crs of the pointcloud
                    profileObject.setCRSCloudPoints(dataType.getPointCloudCRS());

                    // create the reader which extract from the ops-file all selected cloudpoints
                    // with the geometry and the colour attribute
                    String operations = opsfile;

                    // Only the geometry and the colour attribute are requested.
                    ReadRequest readRequest = ReadRequest.getGeometry().addExtraAttribute(StandardAttributes.COLOR.getName());
                    // The ops-file name is passed as the operations argument of the reader for the
                    // point cloud file.
                    PointCloudProvider provider = StandardProvider.create(OPCFile.createReader(targetFile, operations), true, readRequest);
                    try {

                    // Reads until nextPoint returns null; unlike refreshProfileObject, this does
                    // not check for points the object already holds.
                    CloudPoint point = provider.nextPoint();
                    while (point != null) {
                        profileObject.addCloudPoint(point);
                        point = provider.nextPoint();
                    }

                    } finally {
                    provider.close();
                    }

                    Message.print("SectionsManager", "Numbers of cloudpoints : " + profileObject.sizeCloudPoints());
                }
            }

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while process profile objects");
        }

    }


    /**
     * Reads the cloudpoints of the selection ops-file into one profile-object.
     * @param dataType - the datatype of the pointcloud
     * @param profileObject - profile-object with its result-files
     */
    public static void processProfileObject(SectionsDataType dataType, ProfileObject profileObject) {

        try {

            Message.print("SectionsManager", "* Process Profile Object : " + profileObject.getNumber());

            String opsfile = profileObject.getSelectionOpsFileName();

            if (opsfile != null) {

                // the filename of the pointcloud
                String targetFile = dataType.getOpcFileName();

                // save the crs of the pointcloud
                profileObject.setCRSCloudPoints(dataType.getPointCloudCRS());

                // create the reader which extract from the ops-file all selected cloudpoints
                // with the geometry and the colour attribute
                String operations = opsfile;
                ReadRequest readRequest = ReadRequest.getGeometry().addExtraAttribute(StandardAttributes.COLOR.getName());
                PointCloudProvider provider = StandardProvider.create(OPCFile.createReader(targetFile, operations), true, readRequest);
                try {

                CloudPoint point = provider.nextPoint();
                while (point != null) {
                    profileObject.addCloudPoint(point);
                    point = provider.nextPoint();
                }

                } finally {
                provider.close();
                }

                Message.print("SectionsManager", "Numbers of cloudpoints : " + profileObject.sizeCloudPoints());
            }

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while process profile object");
        }

    }


    /**
     * Reads the cloudpoints of the selection ops-file into the profile-object,
     * if it has no cloudpoints yet. On an error the ops-file is deleted.
     *
     * @param dataType   - the datatype of the pointcloud
     * @param profileObject - profile-object with its result-files
     * @return boolean - false if the ops-file could not be read
     */
    public static boolean refreshProfileObject(SectionsDataType dataType, ProfileObject profileObject) {

        try {

            String opsfile = profileObject.getSelectionOpsFileName();
            // A profile without an ops-file counts as success.
            if (opsfile == null)
                return true;

            // Already loaded points are kept and nothing is read again, so repeated refreshes are
            // cheap.
            if (profileObject.hasCloudPoints())
                return true;

            // the filename of the pointcloud
            String targetFile = dataType.getOpcFileName();

            // save the crs of the pointcloud
            profileObject.setCRSCloudPoints(dataType.getPointCloudCRS());

            // create the reader which extract from the ops-file all selected cloudpoints
            // with the geometry and the colour attribute
            String operations = opsfile;

            ReadRequest readRequest = ReadRequest.getGeometry().addExtraAttribute(StandardAttributes.COLOR.getName());
            PointCloudProvider provider = StandardProvider.create(OPCFile.createReader(targetFile, operations), true, readRequest);
            try {

            CloudPoint point = provider.nextPoint();
            while (point != null) {
                profileObject.addCloudPoint(point);
                point = provider.nextPoint();
            }

            } finally {
            provider.close();
            }

            Message.print("SectionsManager", "Numbers of cloudpoints : " + profileObject.sizeCloudPoints());

            return true;
        }
        catch (Exception e) {

            // On a read failure the ops-file is removed and its name cleared, so later calls
            // return true at the null check instead of retrying the same file.
            Message.printError("SectionsManager", e, "Error while refresh a profile object");

            // delete the ops-file, if it exists
            try {
                String opsfile = profileObject.getSelectionOpsFileName();
                if (opsfile != null) {
                    // The file is released from the FileMonitor before it is deleted.
                    FileMonitor.releaseFile(opsfile);
                    FileSystem.deleteFile(opsfile);

                    profileObject.setSelectionOpsFileName(null);
                }
            } catch (Exception e1) {
                Message.printError("SectionsManager", e1, "Error while delete ops filet");
            }

        }

        // Reached only through the catch block.
        return false;
    }


    /**
     * Deletes the profile-ovf-file (ovf, ord) of the selected section.
     */
    public void deleteProfileOVFFile() {

        try {

            Section section = controlPanel.getSelectedSection();
            if (section == null)
                return;

            ProfileObject profileObject = section.getProfileObject();

            // check for a profile-object
            if (profileObject == null)
                return;

            String filename = profileObject.getProfileOvfFileName();
            if (filename != null) {

                File ovf = new File(filename);

                // test for ovf exist
                if (ovf.exists()) {
                    // The .ord file is deleted only if the .ovf file was deleted.
                    boolean ok = DetectionUtils.deleteFile(ovf);
                    if (!ok) {
                        Message.printError("SectionsManager", "Error while delete profile-OVF-file");
                        Thread.dumpStack();
                    }
                    else {
                        // and delete the ord-file
                        ovf = new File(Files.replaceExtension(ovf.getPath(), "ord"));
                        if (ovf.exists())
                            ovf.delete();
                    }
                }

                // The name is cleared even when the file was missing or could not be deleted.
                profileObject.setProfileOvfFileName(null);
            }

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while delete profile-OVF-files");
        }
    }


    /**
     * Get the profileobject with the given number.
     * @param number - the number of the profileobject
     * @return the profileobject or null
     */
    public ProfileObject getProfileObject(int number) {

        try {

            // Linear search; the first profile object with a matching number wins.
            for (int i=0; i<sections.size(); i++) {

                Section section = sections.get(i);
                ProfileObject profileObject = section.getProfileObject();

                if (profileObject == null)
                    continue;

                // the number of the profileobject comes from the attributes
                if (profileObject.getNumber() == number)
                    return profileObject;
            }

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while get profile object");
        }

        return null;
    }


    /**
     * Get the section from a chosen number
     * @param number - the number of the section
     * @return the section or null
     */
    public Section getSection(int number) {

        try {

            // Linear search; the first section with a matching number wins.
            for (int i=0; i<sections.size(); i++) {

                Section section = sections.get(i);

                // the number comes from the attributes
                if (section.getNumber() == number)
                    return section;
            }

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while get section");
        }

        return null;
    }


    /**
     * Get sections
     * @return list of sections
     */
    public ArrayList<Section> getSections() {
        // Returns the list itself, so changes by the caller change the manager's sections.
        return sections;
    }


    /**
     * Return the size of the section-array
     * return the number of defined sections
     */
    public int sizeSections() {
        return sections.size();
    }


    /**
     * Checks the section-array
     * return true if there are sections
     */
    public boolean hasSections() {

        if (sections.size() > 0)
            return true;

        return false;
    }

    /**
     * Get free section
     * @return the line of the free section
     */
    public CRSSpatialObject getFreeSection() {
        return freeSection;
    }


    /**
     * Get the length of the horizontal freesection into a string
     * @return string-length
     */
    public String getStringFreeSectionLength() {
        double length = getLengthOfFreeSection();
        return PathComponent.getStringPathLength(length);
    }


    /**
     * Get the real length of the horizontal freesection
     * @return length
     */
    public double getLengthOfFreeSection() {

        double length = 0;

        try {

            // No free section gives length 0, which is also what path mode reports.
            if (freeSection == null)
                return 0;

            String crs = freeSection.getCRS();
            if (crs == null)
                return 0;

            // The free section is expected to hold a line, as built in createFreeSectionFile.
            SpatialLine spatialline = (SpatialLine) freeSection.getObject();
            if (spatialline == null)
                return 0;

            SpatialBounds spatialbounds = spatialline.getBounds();

            // A local metric CRS around the centre of the line is created so that segment lengths
            // are measured in metric units even if the line's CRS is not metric.
            String crs2 = LocalGeoGraphicPlane.createMetricCRS(crs, spatialbounds.getCenter3D());

            SPath spath = spatialline.getPath();

            LineSegment[] segments = LineSegmentIterator.getPathSegments(spath);

            // A free section built here has exactly one segment; longer paths are summed.
            for (int i=0; i<segments.length; i++) {
                LineSegment segment = segments[i];
                length += PathController.calculateLength(
                        segment.getPoint0(),
                        segment.getPoint1(), crs, crs2);
            }

            // The temporary local CRS is released once the length is summed.
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(crs2), true);

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while get length of the free section");
        }

        return length;
    }

    /**
     * Clear all sections and the 'free-section'-line.
     */
    public void clearManager() {

        // The selection and panel values are cleared before the list is emptied.
        clearManager2();

        // delete all section-objects in the array/list
        sections.clear();

        // delete the freesection-element
        freeSection = null;
    }


    /**
     * Clear the selected section and the pointcloud parameters.
     * Called from the clearManager
     */
    public void clearManager2() {

        // no selected section
        controlPanel.setSelectedSection(null);

        // reset xlength
        xLengthFromViewer = -1;

        // clear the pointcloud parameters in the panel
        controlPanel.clearPointcloudParameters();
    }


    /**
     * Get the x-length set from the viewer.
     * @return the x-length, -1 after a reset
     */
    public double getXLengthFromViewer() {
        return xLengthFromViewer;
    }

    /**
     * Check if the x-length (measured from viewer) is between 0 and
     * the actual length of the section.
     * @param section - chosen section
     * @param xLength - x-length
     * @return check status
     */
    public boolean betweenLength(Section section, double xLength) {

        // Both bounds are strict: for a section of length 10, 0 and 10 fail and 5 passes; the
        // reset value -1 always fails.
        if (xLength > 0 && xLength < section.getLength())
            return true;

        return false;
    }


    /**
     * Set the x-length measured from the viewer.
     * @param xLengthFromMapcanvas x-length
     */
    public void setXLengthFromViewer(double xLengthFromMapcanvas) {
        this.xLengthFromViewer = xLengthFromMapcanvas;
    }

    /**
     * Set the new section and its values.
     * @param number - number of the section
     */
    public void setNewSection(int number) {

        // The loop does not stop at a match, so with duplicate numbers the last match ends up
        // selected; no match leaves the current selection unchanged.
        if (sections.size() != 0) {
            // find the section through comparing the numbers

            for (int i=0; i<sections.size(); i++) {

                // get this section
                Section section = sections.get(i);

                // yes it is please take it
                if (number == section.getNumber()) {

                    // The height is calculated and the slice heights and slider reset before the
                    // viewers are prepared and the panel refreshed.
                    controlPanel.setSelectedSection(section);

                    // calculate the height of this section
                    section.calculateHeight();

                    // clear the slice heights
                    section.clearSliceHeight();

                    // reset the slider - select in the second sectiontab
                    (controlPanel.getSectionTab()).resetSliderHeight();

                    // reset the sectionviewer
                    controlPanel.prepareViewers();

                    // refresh the section in the panel
                    controlPanel.refreshSection();

                    // redraw all viewers
                    controlPanel.repaintAll(false);
                }
            }
        }
    }


    /**
     * Set the new section selection through a click/move-position on/in the mapcanvas or 3D-viewer.
     * @param mouseEvent - mouse-position on the mapcanvas or 3D-viewer
     */
    public void setSectionSelection(MouseEvent mouseEvent) {

        try {

            // With the sidebar closed the event is ignored and the current selection stays.
            if (!controlPanel.sidebarOpen())
                return;

            ViewDefinition vd = controlPanel.getViewDefinition();

            // no selected section
            controlPanel.setSelectedSection(null);

            // The selection is cleared before the hit test, so a click outside every section
            // deselects.
            xLengthFromViewer = -1;

            for (int i=0; i<sections.size(); i++) {

                // get this section
                Section section = sections.get(i);

                // does the section contain the click-location ?
                boolean containsPosition = section.inside(vd, mouseEvent);

                if (containsPosition) {

                    // then select this section
                    controlPanel.setSelectedSection(section);

                    // and calculate the height of this section
                    section.calculateHeight();
                    // clear the slice heights
                    section.clearSliceHeight();
                    // reset the slider - select in the second sectiontab
                    (controlPanel.getSectionTab()).resetSliderHeight();
                    // The first section in list order that contains the point wins where sections
                    // overlap.
                    break;
                }
            }

            // reset the sectionviewer
            controlPanel.prepareViewers();
            // refresh the section in the panel
            controlPanel.refreshSection();
            // redraw all viewers
            controlPanel.repaintAll(false);

        } catch (Exception e) {
            Message.printError("SectionsManager", e, "Error while mouse clicked on mapcanvas");
        }
    }


    /**
     * Invoked when the mouse button has been clicked (pressed + released) on a component.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
    }


    /**
     * Invoked when the mouse enters a component.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
    }


    /**
     * Resets the x-length and repaints the sectionviewer.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        // no xlength
        controlPanel.setXLengthFromMapcanvas(0.0);
        // redraw the cut-sections-viewer
        controlPanel.repaintSectionViewer();
    }


    /**
     * Invoked when a mouse button is pressed on a component.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }


    /**
     * Invoked when a mouse button is released on a component.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
    }


    /**
     * Invoked when the mouse is moved on a component.
     * Sets the x-length of the mouse-position on the selected section.
     * @param mouseEvent - mouseEvent-handler on the mapcanvas
     */
    @Override
    public void mouseMoved(MouseEvent mouseEvent) {

        // no selected section or no dataType
        controlPanel.setXLengthFromMapcanvas(0.0);

        // The x-length was reset before these checks, so leaving the section or losing the
        // selection clears the shown position.
        if (controlPanel.getDataType() == null)
            return;

        // the selected section
        Section pickedSection = controlPanel.getSelectedSection();

        if (pickedSection == null)
            return;

        // get the view-definition of the render-process
        ViewDefinition vd = controlPanel.getViewDefinition();

        // does the section contain the mouse-location ?
        boolean containsPosition = pickedSection.inside(vd, mouseEvent);

        if (containsPosition) {
            // get the position from the mouseevent-configuration
            Coord2dDouble p2 = null;
            // In 2D the pixel position is mapped into system coordinates with the render-to-system
            // transform of the work set.
            if (vd.is2D()) {
                // transform the mouse-position from the renderplane into the system
                Point2D.Double renderpoint = new Point2D.Double(mouseEvent.getX(), mouseEvent.getY());
                Point2D.Double termpoint = new Point2D.Double();
                vd.getWorkSet().getRenderToSystemTransform().transform(renderpoint, termpoint);
                p2 = new Coord2dDouble(termpoint.getX(), termpoint.getY());
            }
            else {

                // get the mousepoint on the 3D map
                OPoint3D position3d = MeasureManager.getPointOn3DMap(
                        controlPanel.getDesktop().getMeasureManager(),
                        controlPanel.getMap3DViewer(),
                        mouseEvent.getX(), mouseEvent.getY());
                // The 3D pick can return null when no map point lies under the cursor; that null
                // goes on to getLengthOnPlane.
                p2 = position3d == null ? null : new Coord2dDouble(position3d.getX(), position3d.getY());
            }

            // get the length on the plane of the section
            double xLength = pickedSection.getLengthOnPlane(p2, vd.getCRS());

            // Only the panel value is set here; the field xLengthFromViewer is not changed.
            controlPanel.setXLengthFromMapcanvas(xLength);
        }

        // redraw the cut-sections-viewer
        controlPanel.repaintSectionViewer();
    }


    /**
     * Invoked when a mouse button is pressed on a component and then
     * dragged.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
    }
}
