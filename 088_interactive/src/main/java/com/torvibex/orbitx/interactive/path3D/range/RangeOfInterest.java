package com.torvibex.orbitx.interactive.path3D.range;

import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.lines.LinesOfInterest;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.points.PointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimManagerListener;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Range an analysis runs over, selected by input option: a path, seed points, one area, several
 * areas or several paths. The class holds the geometries read from the project directory with
 * their CRS codes, and reads and writes the project properties file. The current option lives in
 * the component.
 */
public class RangeOfInterest {
    //Parameters
    protected final static int OPTION_PATH = 0;
    protected final static int OPTION_SEED_POINTS = 1;
    protected final static int OPTION_AREA = 2;
    protected final static int OPTION_MULTIPLE_AREAS = 3;
    protected final static int OPTION_MULTIPLE_PATHS = 4;

    //Reference options
    protected final static int REF_OPTION_DRAW = 0;
    protected final static int REF_OPTION_ADD_SELECTION = 1;
    protected final static int REF_OPTION_ADD_ACTIVE = 2;
    protected final static int REF_OPTION_TRAJECTORY = 3;

    /**
     * One formatter is shared by every instance. SimpleDateFormat is not synchronized, so calls to
     * format on it must not overlap.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    /**
     * File name of the excluded fence, looked up in the same fence directory where the included
     * fence file is found with a null name.
     */
    public final static String EXCLUDED_FENCE = "fence_excluded.ovf";

    //Input options
    private RangeOfInterestComponent component;
    private int inputOption;
    
    //Fence and lines delimitation
    private SPath areaDelimitation;
    private String areaDelimitationCRS;
    private SPath lineDelimitation;
    private String lineDelimitationCRS;
    
    //Parcourse
    private SPath path;
    private String pathCRS;

    //Fence included/excluded
    private SPath includedFence;
    private String includedFenceCRS;
    private SPath excludedFence;
    private String excludedFenceCRS;
    
    //Trim manager
    private TrajectoryTrimManager trajectoryTrimManager;

    //Points of interest
    private ArrayList<CRSSpatialObject> pointsOfInterest;

    //Lines of interest
    private ArrayList<CRSSpatialObject> linesOfInterest;

    //Areas of interest
    private ArrayList<CRSSpatialObject> areasOfInterest;


    //Constructor
    public RangeOfInterest(RangeOfInterestComponent component, int trimMode, ITrajectoryTrimManagerListener trajectoryTrimListener){
        this.component = component;
        // The option is taken from the component once. Afterwards the component, not this field,
        // answers getInputOption and the option* checks.
        inputOption = this.component.getMethodOption();
        // The trim manager exists only when a listener is given, and the single-argument
        // constructor leaves it null. getTrimDetection, getBands, setBandFocus, setFocusGained,
        // refreshTrajectoryBands and checkCalculateTrajectoryBands all require it to be non-null.
        if(trajectoryTrimListener != null)
            trajectoryTrimManager = new TrajectoryTrimManager(trimMode, trajectoryTrimListener);

        this.pointsOfInterest = new ArrayList<>();
        this.linesOfInterest = new ArrayList<>();
        this.areasOfInterest = new ArrayList<>();
    }

    public RangeOfInterest(RangeOfInterestComponent component){
        // No trim manager is created, so the trim mode 0 passed here has no effect.
        this(component, 0, null);
    }

    /**
     * Set the default input option to 'path'
     */
    public void setDefaultInputOptionOnPath(){
        // The field and the component are kept in step, and the field becomes the default used
        // when reading project files.
        inputOption = OPTION_PATH;
        component.setOptionPath();
    }

    /**
     * Set the default input option to 'seed points'
     */
    public void setDefaultInputOptionOnSeedPoints(){
        inputOption = OPTION_SEED_POINTS;
        component.setOptionSeedPoints();
    }

    /**
     * Set the default input option to 'area'
     */
    public void setDefaultInputOptionOnArea(){
        inputOption = OPTION_AREA;
        component.setOptionArea();
    }

    /**
     * Set the default input option to 'multiple areas'
     */
    public void setDefaultInputOptionOnMultipleAreas(){
        inputOption = OPTION_MULTIPLE_AREAS;
        component.setOptionMultipleAreas();
    }

    /**
     * Set the default input option to 'multiple paths'
     */
    public void setDefaultInputOptionOnMultiplePaths(){
        inputOption = OPTION_MULTIPLE_PATHS;
        component.setOptionMultiplePaths();
    }

    /**
     * Get the current input option
     * @return input option
     */
    public int getInputOption(){
        // This reads the component, not the inputOption field. The field changes only through the
        // setDefaultInputOptionOn* methods and supplies defaults when project files are read.
        return component.getMethodOption();
    }

    /**
     * Set input option to 'path'
     */
    public void setOptionPath(File projectFile, String sourceDirectory, int trimMode, LinkedHashMap<String, Object> properties, String pluginName){
        // The component's option changes but the inputOption field does not. The file is rewritten
        // keeping its existing analysis date.
        component.setOptionPath();
        saveProjectFile(projectFile, sourceDirectory, trimMode, properties, pluginName, false);
    }

    /**
     * Set input option to 'seed points'
     */
    public void setOptionSeedPoints(File projectFile, String sourceDirectory, int trimMode, LinkedHashMap<String, Object> properties, String pluginName){
        component.setOptionSeedPoints();
        saveProjectFile(projectFile, sourceDirectory, trimMode, properties, pluginName, false);
    }

    /**
     * Set input option to 'area'
     */
    public void setOptionArea(File projectFile, String sourceDirectory, int trimMode, LinkedHashMap<String, Object> properties, String pluginName){
        component.setOptionArea();
        saveProjectFile(projectFile, sourceDirectory, trimMode, properties, pluginName, false);
    }

    /**
     * Set input option to 'multiple areas'
     */
    public void setOptionMultipleAreas(File projectFile, String sourceDirectory, int trimMode, LinkedHashMap<String, Object> properties, String pluginName){
        component.setOptionMultipleAreas();
        saveProjectFile(projectFile, sourceDirectory, trimMode, properties, pluginName, false);
    }

    /**
     * Set input option to 'multiple paths'
     */
    public void setOptionMultiplePaths(File projectFile, String sourceDirectory, int trimMode, LinkedHashMap<String, Object> properties, String pluginName){
        component.setOptionMultiplePaths();
        saveProjectFile(projectFile, sourceDirectory, trimMode, properties, pluginName, false);
    }

    /**
     * Check if the input option is 'path'
     * @return true if it's 'path'
     */
    public boolean optionPath(){
        return component.optionPath();
    }

    /**
     * Check if the input option is 'seed points'
     * @return true if it's 'seed points'
     */
    public boolean optionSeedPoints(){
        return component.optionSeedPoints();
    }

    /**
     * Check if the input option is 'area'
     * @return true if it's 'area'
     */
    public boolean optionArea(){
        return component.optionArea();
    }

    /**
     * Check if the input option is 'multiple areas'
     * @return true if it's 'multiple areas'
     */
    public boolean optionMultipleAreas(){
        return component.optionMultipleAreas();
    }

    /**
     * Check if the input option is 'multiple paths'
     * @return true if it's 'multiple paths'
     */
    public boolean optionMultiplePaths(){
        return component.optionMultiplePaths();
    }

    /**
     * Check if the user has selected the 'path' option from the project file
     * @param projectFile project file containing the 'path' option
     * @return true if 'path' option is selected
     */
    public static boolean optionPath(File projectFile){
        // Each static check passes its own option as the default, so a missing or unreadable
        // project file makes every one of them return true. For a nonexistent file, optionPath and
        // optionArea both answer true.
        int option = RangeOfInterest.getInputOption(projectFile, OPTION_PATH);
        if(option == OPTION_PATH){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Check if the user has selected the 'seed points' option from the project file
     * @param projectFile project file containing the 'seed points' option
     * @return true if 'seed points' option is selected
     */
    public static boolean optionSeedPoints(File projectFile){
        int option = RangeOfInterest.getInputOption(projectFile, OPTION_SEED_POINTS);
        if(option == OPTION_SEED_POINTS){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Check if the user has selected the 'area' option from the project file
     * @param projectFile project file containing the 'area' option
     * @return true if 'area' option is selected
     */
    public static boolean optionArea(File projectFile){
        int option = RangeOfInterest.getInputOption(projectFile, OPTION_AREA);
        if(option == OPTION_AREA){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Check if the user has selected the 'multiple areas' option from the project file
     * @param projectFile project file containing the 'multiple areas' option
     * @return true if 'multiple areas' option is selected
     */
    public static boolean optionMultipleAreas(File projectFile){
        int option = RangeOfInterest.getInputOption(projectFile, OPTION_MULTIPLE_AREAS);
        if(option == OPTION_MULTIPLE_AREAS){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Check if the user has selected the 'multiple paths' option from the project file
     * @param projectFile project file containing the 'multiple paths' option
     * @return true if 'multiple paths' option is selected
     */
    public static boolean optionMultiplePaths(File projectFile){
        int option = RangeOfInterest.getInputOption(projectFile, OPTION_MULTIPLE_PATHS);
        if(option == OPTION_MULTIPLE_PATHS){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Get the trim detection
     * @return trim detection
     */
    public TrimDetection getTrimDetection(){
        return trajectoryTrimManager.getTrimDetection();
    }

    /**
     * Get the bands of the 'trajectory trim manager'
     * @return bands
     */
    public HashMap<String, CRSSpatialObject> getBands(){
        return trajectoryTrimManager.getBands();
    }

    /**
     * Get the trajectory trim manager
     * @return trajectory trim manager
     */
    public TrajectoryTrimManager getTrajectoryTrimManager(){
        return trajectoryTrimManager;
    }

    /**
     * Set as focus gained the element equals to 'bandName'
     * @param bandName element to check
     */
    public void setBandFocus(String bandName){
        trajectoryTrimManager.setBandFocus(bandName);
    }

    /**
     * Set focus gained
     * @param focusGainedItem item
     */
    public void setFocusGained(String focusGainedItem){
        trajectoryTrimManager.setFocusGained(focusGainedItem);
    }

    /**
     * Check the 'trajectory trim manager' bands
     */
    public void checkCalculateTrajectoryBands(){
        // Bands are calculated only once. Nothing happens when no path is set or when bands
        // already exist, so a changed path needs refreshTrajectoryBands or setPath with
        // calculation requested.
        if(path == null)
            return;
        if(trajectoryTrimManager.getBands().size() != 0)
            return;

        trajectoryTrimManager.calculateTrajectoryBands();
    }

    /**
     * Refresh the 'trajectory trim manager' bands
     * @param trimUpdatedItem trim updated item
     */
    public void refreshTrajectoryBands(String trimUpdatedItem){
        trajectoryTrimManager.refreshTrajectoryBands(trimUpdatedItem);
    }

    /**
     * Set the fence used to delimitate area of interest
     * @param dataSet fence DataSet
     */
    public void setAreaDelimitation(I_DataSet dataSet){
        try{
            // A null dataSet clears both the geometry and its CRS.
            if(dataSet == null){
                areaDelimitation = null;
                areaDelimitationCRS = null;
                return;
            }else{
                // If reading the CRS throws, the fence is already replaced while the CRS keeps its
                // previous value. The error is only logged.
                this.areaDelimitation = FenceController.getFence(dataSet);
                this.areaDelimitationCRS = dataSet.getDataSetDescription().getCRS();
            }
        }catch (Exception e){
            Message.printError("RangeOfInterest", e, "Error while set 'area delimitation'");
        }
    }

    /**
     * Check if the object has an area delimitation
     * @return true if has area delimitation
     */
    public boolean hasAreaDelimitation(){
        if(areaDelimitation != null)
            return true;
        else
            return false;
    }

    /**
     * Get the area delimitation as a spatial area
     * @return spatial area, or null if there is no area delimitation
     */
    public SpatialArea getSpatialAreaDelimitation(){
        if(areaDelimitation == null)
            return null;
        else
            return new SpatialArea(areaDelimitation);
    }

    /**
     * Get the area delimitation CRS
     * @return area delimitation CRS
     */
    public String getAreaDelimitationCRS(){
        return areaDelimitationCRS;
    }

    /**
     * Get the area delimitaton as a String
     * @return area delimitation String
     */
    public String getAreaDelimitation(){
        String plus = "";
        // " (# 1)" marks a set delimitation. ControlManager is still called with a null geometry
        // when none is set.
        if(this.areaDelimitation != null)
            plus = " (# 1)";

        return ControlManager.getAreaSurface(this.areaDelimitation, areaDelimitationCRS) + plus;
    }

    /**
     * Set the line used to delimitate the line of interest
     * @param dataSet line DataSet
     */
    public void setLineDelimitation(I_DataSet dataSet){
        try{
            if(dataSet == null){
                lineDelimitation = null;
                lineDelimitationCRS = null;
                return;
            }else{
                // If reading the CRS throws, the line is already replaced while the CRS keeps its
                // previous value. The error is only logged.
                this.lineDelimitation = PathController.getPath(dataSet);
                this.lineDelimitationCRS = dataSet.getDataSetDescription().getCRS();
            }
        }catch (Exception e){
            Message.printError("RangeOfInterest", e, "Error while set 'line delimitation'");
        }
    }

    /**
     * Check if the object has a line delimitation
     * @return true if has line delimitation
     */
    public boolean hasLineDelimitation(){
        if(lineDelimitation != null)
            return true;
        else
            return false;
    }

    /**
     * Get the line delimitation as a spatial line
     * @return spatial line
     */
    public SpatialLine getSpatialLineDelimitation(){
        if(lineDelimitation == null)
            return null;
        else
            return new SpatialLine(lineDelimitation);
    }

    /**
     * Get the line delimitation CRS
     * @return line delimitation CRS
     */
    public String getLineDelimitationCRS(){
        return lineDelimitationCRS;
    }

    /**
     * Get the line delimitaton as a String
     * @return line delimitation String
     */
    public String getLineDelimitation(){
        String plus = "";
        // " (# 1)" marks a set delimitation. ControlManager is still called with a null geometry
        // when none is set.
        if(this.lineDelimitation != null)
            plus = " (# 1)";

        return ControlManager.getPathLength(this.lineDelimitation, lineDelimitationCRS) + plus;
    }

    /**
     * Set the survey's path, calculates the trajectory bands if is specified
     * @param dataSet survey's path DataSet
     * @param calculateTrajectoryBands true for calculate the trajectory bands
     */
    public void setPath(I_DataSet dataSet, boolean calculateTrajectoryBands){
        try{
            if(dataSet == null){
                this.path = null;
                this.pathCRS = null;
            }else{
                this.path = PathController.getPath(dataSet);
                this.pathCRS = dataSet.getDataSetDescription().getCRS();
            }
            // Bands are recalculated even when dataSet is null and the path was just cleared. If
            // reading the CRS throws, path is already replaced while pathCRS keeps its previous
            // value, and the error is only logged.
            if(trajectoryTrimManager != null && calculateTrajectoryBands)
                trajectoryTrimManager.calculateTrajectoryBands();
        }catch (Exception e){
            Message.printError("RangeOfInterest", e, "Error while set path");
        }
    }

    /**
     * Check if the object has a path
     * @return true if has a path
     */
    public boolean hasPath(){
        if(path != null)
            return true;
        else
            return false;
    }

    /**
     * Get the path as spatial line
     * @return spatial line
     */
    public SpatialLine getPathLine(){
        if(path == null)
            return null;
        else
            return new SpatialLine(path);
    }

    /**
     * Get the path CRS
     * @return path CRS
     */
    public String getPathCRS(){
        return pathCRS;
    }

    /**
     * Get the path length as a String
     * @return path length
     */
    public String getPath(){
        return ControlManager.getPathLength(this.path, this.pathCRS);
    }

    /**
     * Set the area of interest delimitation
     * @param dataSet area of interest DataSet
     */
    public void setIncludedFence(I_DataSet dataSet){
        try{
            if(dataSet == null){
                includedFence = null;
                includedFenceCRS = null;
                return;
            }else{
                // If reading the CRS throws, the fence is already replaced while the CRS keeps its
                // previous value. The error is only logged.
                this.includedFence = FenceController.getFence(dataSet);
                this.includedFenceCRS = dataSet.getDataSetDescription().getCRS();
            }
        }catch (Exception e){
            Message.printError("RangeOfInterest", e, "Error while set included fence");
        }
    }

    /**
     * Set the area of exclusion delimitation
     * @param dataSet area of exclusion DataSet
     */
    public void setExcludedFence(I_DataSet dataSet){
        try{
            if(dataSet == null){
                this.excludedFence = null;
                excludedFenceCRS = null;
                return;
            }else{
                this.excludedFence = FenceController.getFence(dataSet);
                this.excludedFenceCRS = dataSet.getDataSetDescription().getCRS();
            }
        }catch (Exception e){
            Message.printError("RangeOfInterest", e, "Error while set excluded fence");
        }
    }

    /**
     * Check if the fence of interest is defined
     * @return true if 'fence of interest' is defined
     */
    public boolean hasIncludedFence(){
        if(includedFence != null)
            return true;
        else
            return false;
    }

    /**
     * Check if the fence of exclusion is defined
     * @return true if 'fence of exclusion' is defined
     */
    public boolean hasExcludedFence(){
        if(excludedFence != null)
            return true;
        else
            return false;
    }

    /**
     * Get the fence of interest
     * @return fence of interest
     */
    public SPath getIncludedFence(){
        return includedFence;
    }

    /**
     * Get the fence of exclusion
     * @return fence of exclusion
     */
    public SPath getExcludedFence(){
        return excludedFence;
    }

    /**
     * Get the fence of interest CRS
     * @return fence of interest CRS
     */
    public String getFenceIncludedCRS(){
        return includedFenceCRS;
    }

    /**
     * Get the fence of exclusion CRS
     * @return fence of exclusion CRS
     */
    public String getFenceExcludedCRS(){
        return excludedFenceCRS;
    }

    /**
     * Get the 'included fence' as a String (delimitation area)
     * @return 'included fence' String
     */
    public String getIncludedFenceArea(){
        return ControlManager.getAreaSurface(includedFence, includedFenceCRS);
    }

    /**
     * Get the 'excluded fence' as a String (delimitation area)
     * @return 'excluded fence' String (delimitation area)
     */
    public String getExcludedFenceArea(){
        return ControlManager.getAreaSurface(excludedFence, excludedFenceCRS);
    }

    /**
     * Get the 'included fence' as a String (length)
     * @return 'included fence' String (length)
     */
    public String getIncludedFenceLength(){
        return ControlManager.getFenceLength(includedFence, includedFenceCRS);
    }

    /**
     * Get the 'excluded fence' as a String (length)
     * @return 'excluded fence' String (length)
     */
    public String getExcludedFenceLength(){
        return ControlManager.getFenceLength(excludedFence, excludedFenceCRS);
    }

    /**
     * Get the points of interest
     * @return points of interest
     */
    public ArrayList<CRSSpatialObject> getPointsOfInterest(){
        // This returns the live list created in the constructor, which is never null. Callers add
        // and remove entries directly.
        return pointsOfInterest;
    }

    /**
     * Get the lines of interest
     * @return lines of interest
     */
    public ArrayList<CRSSpatialObject> getLinesOfInterest(){
        return linesOfInterest;
    }

    /**
     * Get the 'lines of interest' as a String
     * @return 'lines of interest' String
     */
    public String getLabelLines(){
        String plus = "";
        // Three lines give the total length followed by " (# 3)". An empty list gets no suffix.
        if(this.linesOfInterest.size() > 0)
            plus = " (# " + this.linesOfInterest.size() + ")";

        return ControlManager.getPathsLength(this.linesOfInterest) + plus;
    }

    /**
     * Get the areas of interest
     * @return areas of interest
     */
    public ArrayList<CRSSpatialObject> getAreasOfInterest(){
        return areasOfInterest;
    }

    /**
     * Get the 'areas of interest' as a String
     * @return 'areas of interest' String
     */
    public String getLabelAreas(){
        String plus = "";
        // Three areas give the total surface followed by " (# 3)". An empty list gets no suffix.
        if(this.areasOfInterest.size() > 0)
            plus = " (# " + this.areasOfInterest.size() + ")";

        return ControlManager.getAreasSurface(this.areasOfInterest) + plus;
    }

    /**
     * Check if 'reference option draw' is selected
     * @param inputOption reference options
     * @return true if 'reference option draw' is selected
     */
    public static boolean isReferenceOptionDraw(int inputOption){
        if(inputOption == REF_OPTION_DRAW)
            return true;
        else
            return false;
    }

    /**
     * Check if 'reference option add selection' is selected
     * @param inputOption reference options
     * @return true if 'reference option add selection' is selected
     */
    public static boolean isReferenceOptionAddSelection(int inputOption){
        if(inputOption == REF_OPTION_ADD_SELECTION)
            return true;
        else
            return false;
    }

    /**
     * Check if 'reference option add active' is selected
     * @param inputOption reference options
     * @return true if 'reference option add active' is selected
     */
    public static boolean isReferenceOptionAddActive(int inputOption){
        if(inputOption == REF_OPTION_ADD_ACTIVE)
            return true;
        else
            return false;
    }

    /**
     * Check if 'reference option trajectory' is selected
     * @param inputOption reference options
     * @return true if 'reference option trajectory' is selected
     */
    public static boolean isReferenceOptionTrajectory(int inputOption){
        if(inputOption == REF_OPTION_TRAJECTORY)
            return true;
        else
            return false;
    }

















    /**
     * Check if the input option is properly done (return boolean), analyze the data by selected range (aera, source lines)
     * @param projectFile project file
     * @param client client
     * @param lineDirectory true to read the line delimitation instead of the trajectory for the 'path' option
     * @param fenceDirectory true to read the fences instead of the area delimitation for the 'area' option
     * @param checkTrajectory check trajectory
     * @return true if the user entered the correct data to range of area analyze
     */
    public boolean checkInputOption(File projectFile, I_OrbitClient client, boolean lineDirectory, boolean fenceDirectory, boolean checkTrajectory) throws Exception {
        // Each step returns false at the first missing directory, missing file, unopenable dataset
        // or empty geometry. Fields are written as reads succeed, so after a false return the
        // fields set by earlier steps stay assigned. A geometry is stored before its emptiness
        // check. Exceptions from opening or reading are not caught here and reach the caller,
        // unlike the set* methods.
        File elementDirectory = projectFile.getParentFile();
        int inputOption;
        // The local inputOption shadows the field, which only serves as the default when the
        // project file gives no usable option. A value matching no branch skips all of them, so
        // only the trajectory check below can then return false.
        if((inputOption=RangeOfInterest.getInputOption(projectFile, this.inputOption))==OPTION_PATH){
            if(!lineDirectory){
                //Directory
                File directDirectory = PathController.getTrajectDirectory(elementDirectory);
                if(!PathController.hasTrajectDirectory(directDirectory))
                    return false;
                //Path file
                File directFile = PathController.getPathFile(directDirectory);
                if(!PathController.hasTrajectFile(directFile))
                    return false;
                //Open DataSet
                I_DataSet ds = client.openDataSet(directFile.getPath());
                if(!PathController.canOpenTrajectDataSet(ds))
                    return false;
                //Read data
                path = PathController.getPath(ds);
                if(!PathController.hasTraject(path))
                    return false;
                pathCRS = ds.getDataSetDescription().getCRS();
                // The trajectory was just read for the path option, so the shared trajectory check
                // at the end is turned off to avoid reading it a second time.
                checkTrajectory = false;
            }else{
                //Directory
                File lineDirect = LinesOfInterest.getLineDirectory(elementDirectory);
                if(!LinesOfInterest.hasLineDirectory(lineDirect))
                    return false;
                //Path file
                File sourceFile = PathController.getPathFile(lineDirect);
                if(!LinesOfInterest.hasLineFile(sourceFile))
                    return false;
                //Open DataSet
                I_DataSet ds = client.openDataSet(sourceFile.getPath());
                if(!LinesOfInterest.canOpenLineDataSet(ds))
                    return false;
                //Read data
                lineDelimitation = PathController.getPath(ds);
                if(!LinesOfInterest.hasLine(lineDelimitation))
                    return false;
                lineDelimitationCRS = ds.getDataSetDescription().getCRS();
            }
        }else if(inputOption==OPTION_SEED_POINTS){
            //Directory
            File directDirectory = PointsOfInterest.getPointsDirectory(elementDirectory);
            if(!PointsOfInterest.hasPointsDirectory(directDirectory))
                return false;
            //Points of interest file
            File directFile = PointsOfInterest.getPointsOfInterestFile(directDirectory);
            if(!PointsOfInterest.hasPointFile(directFile))
                return false;
            //Open DataSet
            I_DataSet ds = client.openDataSet(directFile.getPath());
            if(!PointsOfInterest.canOpenPointDataSet(ds))
                return false;
        }else if(inputOption==OPTION_AREA){
            if(fenceDirectory){
                //Directory
                File directDirectory = FenceController.getFenceDirectory(elementDirectory);
                if(!FenceController.hasFenceDirectory(directDirectory))
                    return false;
                //Fence file
                File directFile = FenceController.getFenceFile(directDirectory, null);
                if(!FenceController.hasFenceFile(directFile))
                    return false;
                //Open DataSet
                I_DataSet ds = client.openDataSet(directFile.getPath());
                if(!FenceController.canOpenFenceDataSet(ds))
                    return false;
                //Read data
                includedFence = FenceController.getFence(ds);
                if(!FenceController.hasFence(includedFence))
                    return false;
                includedFenceCRS = ds.getDataSetDescription().getCRS();

                //Excluded fence
                File excludedFile = FenceController.getFenceFile(directDirectory, EXCLUDED_FENCE);
                if(excludedFile != null && excludedFile.exists()){
                    I_DataSet dse = client.openDataSet(excludedFile.getPath());
                    if(dse != null){
                        excludedFence = FenceController.getFence(dse);
                        excludedFenceCRS = dse.getDataSetDescription().getCRS();
                    }
                }
            }else{
                //Directory
                File areaDirect = AreasOfInterest.getAreaDirectory(elementDirectory);
                if(!AreasOfInterest.hasAreaDirectory(areaDirect))
                    return false;
                //Fence file
                File areaFile = FenceController.getFenceFile(areaDirect, null);
                if(!AreasOfInterest.hasAreaFile(areaFile))
                    return false;
                //Open DataSet
                I_DataSet ds = client.openDataSet(areaFile.getPath());
                if(!AreasOfInterest.canOpenAreaDataSet(ds))
                    return false;
                //Read data
                areaDelimitation = FenceController.getFence(ds);
                if(!AreasOfInterest.hasArea(areaDelimitation))
                    return false;
                areaDelimitationCRS = ds.getDataSetDescription().getCRS();
            }
        }else if(inputOption==OPTION_MULTIPLE_AREAS){
            //Directory
            File areaDirect = AreasOfInterest.getAreaDirectory(elementDirectory);
            if(!AreasOfInterest.hasAreaDirectory(areaDirect))
                return false;
            //Areas of interest file
            File areaFile = AreasOfInterest.getAreasOfInterestFile(areaDirect);
            if(!AreasOfInterest.hasAreaFile(areaFile))
                return false;
            //Open DataSet
            I_DataSet ds = client.openDataSet(areaFile.getPath());
            if(!AreasOfInterest.canOpenAreaDataSet(ds))
                return false;
        }else if(inputOption==OPTION_MULTIPLE_PATHS){
            //Directory
            File lineDirect = LinesOfInterest.getLineDirectory(elementDirectory);
            if(!LinesOfInterest.hasLineDirectory(lineDirect))
                return false;
            //Lines of interest file
            File lineFile = LinesOfInterest.getLinesOfInterestFile(lineDirect);
            if(!LinesOfInterest.hasLineFile(lineFile))
                return false;
            //Open DataSet
            I_DataSet ds = client.openDataSet(lineFile.getPath());
            if(!LinesOfInterest.canOpenLineDataSet(ds))
                return false;
        }
        //Check trajectory
        if(checkTrajectory){
            //Directory
            File directDirectory = PathController.getTrajectDirectory(elementDirectory);
            if(!PathController.hasTrajectDirectory(directDirectory))
                return false;
            //Path file
            File directFile = PathController.getPathFile(directDirectory);
            if(!PathController.hasTrajectFile(directFile))
                return false;
            //Open DataSet
            I_DataSet ds = client.openDataSet(directFile.getPath());
            if(!PathController.canOpenTrajectDataSet(ds))
                return false;
            //Read data
            path = PathController.getPath(ds);
            if(!PathController.hasTraject(path))
                return false;
            pathCRS = ds.getDataSetDescription().getCRS();
        }
        return true;
    }

    /**
     * Create project file
     * @param projectFile project file
     * @param sourceExtension source extension
     * @param extraProperties other properties
     * @param classSimpleName class simple name
     */
    public void createProjectFile(File projectFile, String sourceExtension, int trimMode, LinkedHashMap<String, Object> extraProperties, String classSimpleName){
        try{
            String fileName = projectFile.getPath();
            String extension = Files.getExtension(sourceExtension);
            Properties prop = new Properties();

            //Add source extension
            ManageProjectUtils.addSourceExtension(prop, extension);
            //Add input option
            prop.setProperty("InputOption", component.getMethodOption()+"");

            //Add the date of the analyze
            prop.setProperty("DateAnalyze", "");

            //Add the project label
            ManageProjectUtils.addLabelProject(prop, "");

            //Add created items
            ManageProjectUtils.addCreatedItems(prop);

            //Add trim properties
            if(this.trajectoryTrimManager != null)
                this.trajectoryTrimManager.getTrimProperties(trimMode, prop);

            //Add extra properties
            if(extraProperties != null){
                // Properties rejects null values, so keys mapped to null are written as "". Extra
                // keys are set last and overwrite any key above with the same name.
                Set<String> keys = extraProperties.keySet();
                for(String key : keys){
                    Object value;
                    if((value = extraProperties.getOrDefault(key, "")) == null)
                        value = "";
                    prop.setProperty(key, value.toString());
                }
            }

            //Set properties to the project file
            Resources.setProperties(fileName, prop, classSimpleName);
        }catch(Exception e){
            Message.printError("RangeOfInterest", e, "Error create project file");
        }
    }

    /**
     * Create project file
     * @param projectFile project file
     * @param sourceExtension source extension
     * @param extraProperties other properties
     * @param classSimpleName class simple name
     */
    public void createProjectFile(File projectFile, String sourceExtension, LinkedHashMap<String, Object> extraProperties, String classSimpleName){
        // -1 is passed as the trim mode when the caller gives none, and it reaches
        // getTrimProperties unchanged.
        createProjectFile(projectFile, sourceExtension, -1, extraProperties, classSimpleName);
    }

    /**
     * Load properties from project file
     * @param projectFile project file
     * @return loaded properties, or null on error
     */
    public LinkedHashMap<String, Object> loadProjectFile(File projectFile){
        try{
            LinkedHashMap<String, Object> strMap = new LinkedHashMap<>();
            String projectFileName = projectFile.getPath();

            Properties properties = Resources.getProperties(projectFileName);
            // Null properties give an empty map. Only an exception makes the method return null.
            if(properties != null){
                String str;
                // This uses the same key precedence and mapping as the static getInputOption, and
                // the two must stay in step. Here the result is pushed into the component instead
                // of being returned.
                if((str=properties.getProperty("Clearances", null)) != null){
                    // Numbers.getBoolean receives true as its fallback argument, here and in the
                    // "Ruttings" branch.
                    boolean area = Numbers.getBoolean(str.toString(), true);
                    if(area){
                        if(Numbers.getInteger(properties.getProperty("Delimination", "0").toString(), 0)==0){
                            component.setOptionArea();
                        }else{
                            component.setOptionPath();
                        }
                    }else{
                        if(Numbers.getInteger(properties.getProperty("AreasOrLines", "0").toString(), 0) == 0){
                            component.setOptionMultipleAreas();
                        }else{
                            component.setOptionMultiplePaths();
                        }
                    }
                }else if((str=properties.getProperty("Ruttings", null)) != null){
                    if(Numbers.getBoolean(str.toString(), true)){
                        component.setOptionPath();
                    }else{
                        component.setOptionMultipleAreas();
                    }
                }else{
                    // When "InputOption" is absent, get returns null and the concatenation passes
                    // the text "null" to Numbers.getInteger, with this.inputOption as its fallback
                    // argument.
                    component.setMethodOption(Numbers.getInteger(properties.get("InputOption")+"" , this.inputOption));
                }

                //Add trim detection properties
                if(trajectoryTrimManager != null)
                    trajectoryTrimManager.setTrimProperties(properties);

                //Add properties
                Set<Object> keys = properties.keySet();
                // The returned map holds every key of the file with its String value, including
                // the legacy keys and "InputOption". Trim properties have already been handed to
                // the trim manager by this point.
                for(Object key : keys){
                    strMap.put(key.toString(), properties.getProperty(key.toString(), ""));
                }
                Message.print("RangeOfInterest", "Method option = " + component.getMethodOption());
            }
            return strMap;
        }catch(Exception e){
            Message.printError("RangeOfInterest", e, "Error reading project file.");
            return null;
        }
    }

    /**
     * Save properties to project file
     * @param projectFile project file
     * @param sourceExtension source extension
     * @param extraProperties other properties
     * @param classSimpleName class simple name
     * @param addCurrentDate true to add the current date
     */
    public void saveProjectFile(File projectFile, String sourceExtension, int trimMode, LinkedHashMap<String, Object> extraProperties, String classSimpleName, boolean addCurrentDate){
        try{
            // Nothing is written when the parent directory does not exist. Date, label and created
            // items are read from the existing file first so they survive the rewrite. The new
            // Properties holds only the keys added below, plus those from the trim manager and
            // from extraProperties.
            if(projectFile.getParentFile().exists()){
                //Date analyze
                String date =  getDateAnalyze(projectFile);
                // A missing date or label is stored as "" so the rewritten file still carries both
                // keys.
                if(date == null)
                    date = "";
                //Project label
                String label = ManageProjectUtils.getLabelProject(projectFile);
                if(label == null)
                    label = "";
                //Created items
                String[] createdItems = ManageProjectUtils.getCreatedItems(projectFile);

                String fileName = projectFile.getPath();
                String extension = Files.getExtension(sourceExtension);
                Properties prop = new Properties();

                //Add source extension
                ManageProjectUtils.addSourceExtension(prop, extension);
                //Add input option
                prop.setProperty("InputOption", component.getMethodOption()+"");

                //Add the date of the analyze
                if(addCurrentDate)
                    prop.setProperty("DateAnalyze", dateFormat.format(new Date()));
                else
                    prop.setProperty("DateAnalyze", date);

                //Add the project label
                ManageProjectUtils.addLabelProject(prop, label);

                //Add created items
                ManageProjectUtils.addCreatedItems(prop, createdItems);

                //Add trim properties
                if(this.trajectoryTrimManager != null)
                    this.trajectoryTrimManager.getTrimProperties(trimMode, prop);

                //Add extra properties
                if(extraProperties != null){
                    Set<String> keys = extraProperties.keySet();
                    // Properties is a Hashtable and rejects null values, so keys mapped to null
                    // are written as "". Extra keys are set last and overwrite any key above with
                    // the same name, including "InputOption".
                    for(String key : keys){
                        Object value;
                        if((value = extraProperties.getOrDefault(key,"")) == null)
                            value = "";
                        prop.setProperty(key, value.toString());
                    }
                }

                //Set properties to the project file
                Resources.setProperties(fileName, prop, classSimpleName);
            }
        }catch(Exception e){
            Message.printError("RangeOfInterest", e, "Error saving project file");
        }
    }

    /**
     * Save properties to project file
     * @param projectFile project file
     * @param sourceExtension source extension
     * @param extraProperties other properties
     * @param classSimpleName class simple name
     * @param addCurrentDate true to add the current date
     */
    public void saveProjectFile(File projectFile, String sourceExtension, LinkedHashMap<String, Object> extraProperties, String classSimpleName, boolean addCurrentDate){
        // -1 is passed as the trim mode when the caller gives none, and it reaches
        // getTrimProperties unchanged.
        saveProjectFile(projectFile, sourceExtension, -1, extraProperties, classSimpleName, addCurrentDate);
    }

    /**
     * Save 'trim detection'
     * @param projectFile project file
     * @param trimMode trim mode
     * @param classSimpleName class simple name
     */
    public void saveTrimDetection(File projectFile, int trimMode, String classSimpleName){
        try{
            String fileName = projectFile.getPath();
            // Unlike saveProjectFile, this updates the loaded properties in place, so every other
            // key in the file is kept. When the properties cannot be loaded, the file is left
            // untouched.
            Properties prop = Resources.getProperties(fileName);
            if(prop != null){
                //Add trim properties
                if(trajectoryTrimManager != null)
                    trajectoryTrimManager.getTrimProperties(trimMode, prop);

                //Set properties to the project file
                Resources.setProperties(fileName, prop, classSimpleName);
            }
        }catch(Exception e){
            Message.printError("RangeOfInterest", e, "Error saving trim detection");
        }
    }

    /**
     * Get the input option from the project file
     * @param projectFile project file
     * @param defaultInputOption default input option
     * @return input option
     */
    public static int getInputOption(File projectFile, int defaultInputOption){
        // A missing file, unloadable properties or any exception all yield defaultInputOption.
        if(projectFile != null && projectFile.exists()){
            try{
                String propFile = projectFile.getPath();
                Properties prop = Resources.getProperties(propFile);
                if(prop==null)
                    return defaultInputOption;
                String str;
                // Legacy keys take precedence over "InputOption". A file holding "Clearances" or
                // "Ruttings" is mapped here even if it also has "InputOption". The literals are
                // the OPTION_ values: 2 area, 0 path, 3 multiple areas, 4 multiple paths. For
                // example, Clearances=true with Delimination=1 gives 0 (path), and Ruttings=false
                // gives 3. loadProjectFile repeats this mapping, so the two must change together.
                if((str=prop.getProperty("Clearances", null)) != null){
                    boolean area = Numbers.getBoolean(str.toString(), true);
                    if(area){
                        if(Numbers.getInteger(prop.getProperty("Delimination", "0").toString(), 0)==0){
                            return 2;
                        }else{
                            return 0;
                        }
                    }else{
                        if(Numbers.getInteger(prop.getProperty("AreasOrLines", "0").toString(), 0) == 0){
                            return 3;
                        }else{
                            return 4;
                        }
                    }
                }else if((str=prop.getProperty("Ruttings", null)) != null){
                    boolean line = Numbers.getBoolean(str.toString(), true);
                    if(line){
                        return 0;
                    }else{
                        return 3;
                    }
                }else{
                    if((str=prop.getProperty("InputOption")) == null)
                        return defaultInputOption;
                    return Numbers.getInteger(str, defaultInputOption);
                }
            }catch(Exception e){
                Message.printError("RangeOfInterest", e, "Error while get input option");
                return defaultInputOption;
            }
        }else{
            return defaultInputOption;
        }
    }

    /**
     * Get the date analyze from the project file
     * @param projectFile project file
     * @return date analyze
     */
    public static String getDateAnalyze(File projectFile){
        if(projectFile != null && projectFile.exists()){
            try{
                String propFile = projectFile.getPath();
                Properties prop = Resources.getProperties(propFile);
                if(prop==null)
                    return null;
                // This is null when the key is absent, and saveProjectFile turns that null into
                // "".
                return prop.getProperty("DateAnalyze");
            }catch(Exception e){
                Message.printError("RangeOfInterest", e, "Error while get date analyze");
                return null;
            }
        }else{
            return null;
        }
    }
}
