package com.torvibex.app.ext.telco.manager;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.StringBufferWriter;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 *
 * This is the main class for the telecom calculations (dynamic).
 *
 */
public final class TelcoManager implements MeasureListener {

    // Default radius of cylinder around lines
    public final static double RADIUS = 0.5;

    // Default color of cylinder around lines
    public final static Color COLOR = Color.RED;
    
    // The measure manager (control for measure)
    private MeasureManager measureManager;

    // The panel listener for main telecom panel
    private TelcoPanelListener panelListener;

    // The overlay
    private TelcoOverlay overlay;

    // The option ("line_of_sight" or "viewshed")
    private String option;

    // The transmitter position
    private CRSCoordinate transmitterPosition;

    // The selected highlight volume (can be visualized on the viewer)
    private HighlightVolume selectedHighlightVolume;

    // The other highlight volumes (most recently stashed volume first)
    private ArrayList<HighlightVolume> highlightVolumes;
    
    // The active mode
    private int activeMode;

    // Free transmitter position
    private boolean freeTransmitterPosition;

    // Apply Fresnel calculation
    private boolean applyFresnelCalculation;

    // Radius of the cylinder
    private double radius;

    // Color of the cylinder
    private String color;

    // Highlight obstructions
    private boolean highlightObstructions;

    // Highlight hidden objects
    private boolean highlightHiddenObjects;

    // Display information
    private boolean displayInformation;

    // The telco listener
    private TelcoListener telcoListener;

    /**
     * Constructor Telco Manager
     *
     * @param measureManager
     * @param panelListener
     */
    public TelcoManager(MeasureManager measureManager, TelcoPanelListener panelListener) {
        this.measureManager = measureManager;
        this.panelListener = panelListener;

        // Init with: Line of sight
        this.option = "line_of_sight";

        // Init with: no transmitter position
        this.transmitterPosition = null;

        // Init with: no highlight volume
        this.selectedHighlightVolume = null;
        
        // Init the highlight volumes
        this.highlightVolumes = new ArrayList<>();

        // Active mode starts with inactive (0)
        this.activeMode = 0;

        // Init with: not a free transmitter position
        this.freeTransmitterPosition = false;

        // Init with: not apply the fresnel calculations by default
        this.applyFresnelCalculation = false;

        // Init with: standard radius
        this.radius = 0.5;

        // Init with: standard color
        this.color = Colors.toString(COLOR);

        // Init with: Highlight obstructions
        this.highlightObstructions = true;

        // Init with: Highlight hidden objects
        this.highlightHiddenObjects = true;
        
        // Init with: Display information
        this.displayInformation = true;

        // We use the measure manager (program in the measure manager)
        this.measureManager.addMeasureListener(this);

        // The overlay receives this manager and is attached to each viewer on the first refresh.
        this.overlay = new TelcoOverlay(this);

    }

    /**
     * Get the measure manager
     *
     * @return measure manager
     */
    public MeasureManager getMeasureManager() {
        return measureManager;
    }

    /**
     * Get the viewers who can be render the highlight volumes
     *
     * @param measureManager
     * @return
     */
    private static MapViewer[] getRenderableViewers(MeasureManager measureManager) {
        ArrayList<MapViewer> list = new ArrayList<>();
        MapViewer[] viewers = measureManager.getViewers();
        for( int i = 0; i < viewers.length; i++ ) {
            MapViewer viewer = viewers[i];
            ViewRenderManager viewRenderManager = viewer.getViewRenderManager();
            // Viewers without a render manager cannot draw highlight volumes and are left out. The
            // result may be empty but is never null.
            if( viewRenderManager != null ) {
                list.add(viewer);
            }
        }
        return list.toArray(new MapViewer[0]);
    }

    /**
     * Create a new highlight volume
     * 
     * @param id identifier
     * @param point0 position transmitter
     * @param point1 position receiver
     * @param color
     * @param radius radius of volume
     * @param label
     * @return
     */
    public static HighlightVolume createHighlightVolume(int id, CRSCoordinate point0, CRSCoordinate point1, Color color, double radius, String label) {
        HighlightVolume volume = HighlightVolume.createCylinder(id, color, radius, point0, point1);
        volume.setLabel(label);
        return volume;
    }

    /**
     * Refresh the viewers, update the highlight volumes to the point cloud
     *
     * @param viewers
     * @param highlightVolumes
     * @param overlay
     */
    private static void refreshViewers(MapViewer[] viewers, ArrayList<HighlightVolume> highlightVolumes, TelcoOverlay overlay) {
        if( viewers == null ) {
            return;
        }
        for( int i = 0; i < viewers.length; i++ ) {
            // The viewer
            MapViewer viewer = viewers[i];
            // Get the view layer list
            ViewLayerList viewLayerList = viewer.getViewLayerList();
            // Get the view layers of the view
            ViewLayer[] viewLayers = viewLayerList.listLayers();
            for( int j = 0; j < viewLayers.length; j++ ) {
                ViewLayer viewLayer = viewLayers[j];
                // Every point cloud layer in the viewer gets the same list; other layer types are
                // left alone.
                if( viewLayer instanceof PointCloudLayer ) {
                    PointCloudLayer pointCloudLayer = (PointCloudLayer)viewLayer;
                    // Set the list of highlight volumes to the point cloud layer
                    pointCloudLayer.setHighlightVolumes(highlightVolumes);
                }
            }
            // Add overlay which draws the information text
            I_ViewportOverlay[] dvOverlays = viewer.getViewComponent().getDynamicViewOverlays();
            boolean hasOverlay = false;
            for( int j = 0; j < dvOverlays.length; j++ ) {
                // Compared by identity, so the same overlay instance is attached only once per
                // viewer, however often this runs.
                if( dvOverlays[j] == overlay ) {
                    hasOverlay = true;
                    break;
                }
            }
            if( !hasOverlay ) {
                // Add if no exists
                viewer.getViewComponent().addDynamicViewOverlay(overlay);
            }
            // Repaint
            viewer.repaint(true);
        }
    }

    /**
     * Create a highlight volume from a spatial object (this object is a line)
     *
     * @param id
     * @param csrSpatialObject
     * @param color
     * @param radius
     * @param label
     * @return
     */
    private static HighlightVolume createVolumeFromObject(int id, CRSSpatialObject csrSpatialObject, String color, double radius, String label) {
        // The CRS of the object is attached to both end points as is; no transformation takes
        // place.
        String crs = csrSpatialObject.getCRS();
        // The object must be a line, or the cast fails. Only the start of the first part and the
        // end of the last part are used, so intermediate vertices do not shape the cylinder.
        SpatialLine spatialLine = (SpatialLine)csrSpatialObject.getObject();
        Coordinate coord0 = spatialLine.getPath().getFirstPart().getStartCoordinate();
        CRSCoordinate crsCoor0 = new CRSCoordinate(crs, coord0);
        Coordinate coord1 =  spatialLine.getPath().getLastPart().getEndCoordinate();
        CRSCoordinate crsCoor1 = new CRSCoordinate(crs, coord1);
        // Unreadable color text falls back to COLOR.
        Color rgbColor = Colors.parseColor(color.toString(), COLOR);
        return createHighlightVolume(id, crsCoor0, crsCoor1, rgbColor, radius, label);
    }

    /**
     * Get the next free id (highest id in the list of highlight volumes plus one)
     *
     * @param highlightVolumes
     * @return
     */
    private static int getNextId(ArrayList<HighlightVolume> highlightVolumes) {
        // Starting at 0 means an empty list yields id 1 and negative ids are ignored; ids 3 and 7
        // yield 8. Id 0 is never handed out, which matches the transmitter row written with id 0
        // and the receiver rows skipped when their id is 0.
        int index = 0;
        for( int i = 0; i < highlightVolumes.size(); i++ ) {
            HighlightVolume volume =  highlightVolumes.get(i);
            int value = volume.getId();
            if( value > index ) {
                index = value;
            }
        }
        return index + 1;
    }

    /**
     * Is option line of sight
     *
     * @return
     */
    public boolean isOptionLineOfSight() {
        return option.equals("line_of_sight");
    }

    /**
     * Is option viewshed
     *
     * @return
     */
    public boolean isOptionViewshed() {
        return option.equals("viewshed");
    }

    /**
     * Get the option
     *
     * @return
     */
    public String getOption() {
        return option;
    }

    /**
     * Set the option
     *
     * @param option
     */
    public void setOption(String option) {
        // Null is ignored. Any other string is accepted, so only "line_of_sight" and "viewshed"
        // make one of the isOption checks true.
        if( option == null ) {
            return;
        }
        // Set the option
        this.option = option;
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Get active mode (0 none, 1 highlight volume, 2 transmitter, 3 receiver)
     *
     * @return
     */
    public int getActiveMode() {
        return activeMode;
    }
    
    /**
     * Is there a transmitter position
     *
     * @return
     */
    public boolean hasTransmitterPosition() {
        if( transmitterPosition != null ) {
            return true;
        }
        return false;
    }

    /**
     * Is there a highlight volume
     *
     * @return
     */
    public boolean hasHighlightVolume() {
        if( selectedHighlightVolume != null ) {
            return true;
        }
        return false;
    }

    /**
     * Has highlight volumes
     *
     * @return
     */
    public boolean hasHighlightVolumes() {
        if( getSizeHighlightVolumes() > 0 ) {            
            return true;
        }
        return false;
    }

    /**
     * It is also possible to set a new highlight volumes list.
     * 
     * @param highlightVolumes
     */
    public void setNewListWithHighlightVolumes(ArrayList<HighlightVolume> highlightVolumes) {
        
        // Remove the current selected highlight volume
        this.selectedHighlightVolume = null;
        // The caller's list itself is stored, not copied, so later clear, add and remove calls in
        // this class change that list. It must not be null, since its size is read and it is
        // cleared later.
        this.highlightVolumes = highlightVolumes;
        
        // Draw the current highliting portion to the viewer
        updateViewers(false);

        // Set the active mode: none
        this.activeMode = 0;
        
        // Clear mode
        this.measureManager.clear();
        
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Start the measure of a highlight volume, removing all previous measurements
     */
    public void toStartMeasure() {
        // Clear the highlight volumes
        highlightVolumes.clear();
        // Remove the transmitter position
        this.transmitterPosition = null;
        // Remove the selected hightlight volume
        this.selectedHighlightVolume = null;

        // Draw the current highliting portion to the viewer
        updateViewers(true);

        // Set the active mode: measure a highlight volume
        activeMode = 1;

        // Start mode 61
        // Start the measurement of a line - the digitizer of the view
        // cursor will be used to measure the origin point
        measureManager.start(61);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
        
        // Notify panel refresh
        notifyPanelRefresh();
    }

    /**
     * Before we start a new mode or new measurement, we put the current selected hightlight volume
     * in the least recent list
     */
    private void stashSelectedVolume() {
        // Builds a new volume with the same id, end points, color, radius and label instead of
        // adding the selected object itself.
        if( selectedHighlightVolume != null ) {
            HighlightVolume volume = createHighlightVolume(selectedHighlightVolume.getId(),
                    selectedHighlightVolume.getPoint0(), selectedHighlightVolume.getPoint1(),
                    selectedHighlightVolume.getColor(), selectedHighlightVolume.getRadius(),
                    selectedHighlightVolume.getLabel());

            // Index 0 keeps the list ordered most recent first.
            highlightVolumes.add(0, volume);
        }
        // The selection is cleared even when it was already null, so every caller can assign a new
        // selection afterwards.
        selectedHighlightVolume = null;
    }

    /**
     * Start a new highlight volume, keeping the existing ones.
     */
    public void startNewHighlightVolume() {

        // If there is already a selected hightlight volume
        // then stash it
        stashSelectedVolume();

        // Draw the current highliting portion to the viewer
        updateViewers(true);

        // Set the active mode: measure a highlight volume
        activeMode = 1;

        // Start mode 61
        // Start the measurement of a line - the digitizer of the view
        // cursor will be used to measure the origin point
        measureManager.start(61);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
        
        // Notify panel refresh
        notifyPanelRefresh();
    }
    
    /**
     * Measure the transmitter
     */
    public void startMeasureTransmitter() {

        // If there is already a selected hightlight volume
        // then stash it
        stashSelectedVolume();

        // Draw the current highliting portion to the viewer
        updateViewers(true);

        // Set the active mode: measure a transmitter
        activeMode = 2;

        // Start mode 62
        // Start the measurement of a point - the digitizer of the view
        // cursor will be used to measure the origin point
        measureManager.start(62);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
        
        // Notify panel refresh
        notifyPanelRefresh();
    }

    /**
     * Measure the receiver
     */
    public void startMeasureReceiver() {

        // If there is already a selected hightlight volume
        // then stash it
        stashSelectedVolume();

        // Draw the current highliting portion to the viewer
        updateViewers(true);

        // Set the active mode: measure a receiver
        activeMode = 3;

        // Start mode 62
        // Start the measurement of a point (the receiver position)
        measureManager.start(62);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
        
        // Notify panel refresh
        notifyPanelRefresh();
    }
    
    /**
     * Remove the selected highlight volume
     */
    public void clearSelectedHighlightVolume() {

        // Remove the current selected hightlight volume
        selectedHighlightVolume = null;

        // Draw the current highliting portion to the viewer
        updateViewers(true);

        // Set the active mode: none
        activeMode = 0;

        // Clear mode
        measureManager.clear();

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
        
        // Notify panel refresh
        notifyPanelRefresh();
    }

    /**
     * Remove all highlight volumes
     *
     * @param viewShed
     */
    public void clearHighlightVolumes(boolean viewShed) {          
                
        // Remove the highlight volumes
        this.highlightVolumes.clear();
        // Remove the selected highlight volume
        this.selectedHighlightVolume = null;

        // Draw the current highliting portion to the viewer
        updateViewers(viewShed);

        // Set the active mode: none
        activeMode = 0;

        // Clear mode
        measureManager.clear();
        
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
        
        // Notify panel refresh
        notifyPanelRefresh();
    }

    /**
     * Redraw the highlight volumes in the viewers
     * 
     * @param viewShed
     */
    public void refreshHighlightVolumes(boolean viewShed) {          
                
        // Draw the current highliting portion to the viewer
        updateViewers(viewShed);
    }

    /**
     * Get the size of the highlight volumes
     *
     * @return
     */
    public int getSizeHighlightVolumes() {
        // Counts the selected volume too, which is kept outside highlightVolumes.
        int size = highlightVolumes.size();
        if( selectedHighlightVolume != null ) {            
            size = size + 1;
        }
        return size;
    }
    
    /**
     * Get the index of the selected highlight volume
     * 
     * @return
     */
    public int getSelectedIndex() {
        // Returns a 1-based position in getHighlightVolumes(false), not a list index. It also
        // returns 1 when nothing is selected or the selected id is not found, so callers cannot
        // tell those cases from the first entry.
        int selectedIndex = 1;
        if( selectedHighlightVolume != null ) {
            HighlightVolume[] array = getHighlightVolumes(false);
            for( int i = 0; i < array.length; i++ ) {
                HighlightVolume volume = array[i];
                // Matches by id rather than by reference, because stashing replaces the selected
                // object with a new one that has the same id.
                if( volume.getId() == selectedHighlightVolume.getId() ) {
                    selectedIndex = i + 1;
                    break;
                }
            }
        }
        return selectedIndex;
    }
    
    /**
     * Set free transmitter position
     * 
     * @param freePos
     */
    public void setFreeTransmitterPosition(boolean freePos) {
        this.freeTransmitterPosition = freePos;
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Is free transmitter position
     * 
     * @return
     */
    public boolean isFreeTransmitterPosition() {
        return freeTransmitterPosition;
    }

    /**
     * Set the apply Fresnel calculation
     * 
     * @param applyFresnelCalculation
     */
    public void setApplyFresnelCalculation(boolean applyFresnelCalculation) {
        // Redraws without asking the panel to save, since no volume changed.
        this.applyFresnelCalculation = applyFresnelCalculation;

        // Draw the current highliting portion to the viewer
        updateViewers(false);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Is apply Fresnel calculation
     * 
     * @return
     */
    public boolean isApplyFresnelCalculation() {
        return applyFresnelCalculation;
    }
    
    /**
     * Set the radius
     * 
     * @param radius 
     */
    public void setRadius(double radius) {
        // Only the selected volume takes the new radius. Stashed volumes keep theirs, and the
        // value applies to volumes created later.
        this.radius = radius;        
        if( selectedHighlightVolume != null ) {
            selectedHighlightVolume.setRadius(this.radius);
            // Draw the current highliting portion to the viewer
            updateViewers(true);
        }
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();        
    }
    
    /**
     * Get the radius
     * 
     * @return 
     */
    public double getRadius() {
        return radius;
    }
    
    /**
     * Set the color
     * 
     * @param color 
     */
    public void setColor(String color) {        
        // An unreadable color falls back to COLOR, so the stored text is always the output of
        // Colors.toString.
        this.color = Colors.toString(Colors.parseColor(color, COLOR));
        if( selectedHighlightVolume != null ) {
            Color rgbColor = Colors.parseColor(color.toString(), COLOR);
            selectedHighlightVolume.setColor(rgbColor);
            // Draw the current highliting portion to the viewer
            updateViewers(true);
        }
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }
    
    /**
     * Get the color
     * 
     * @return 
     */
    public String getColor() {
        String[] values = Strings.split(color, ".");
        if( values.length == 4 ) {
            return color;
        }
        return "255." + color;
    }
    
    /**
     * Set the highlight obstructions
     * 
     * @param highlightObstructions
     */
    public void setHighlightObstructions(boolean highlightObstructions) {
        this.highlightObstructions = highlightObstructions;
        // Draw the current highliting portion to the viewer 
        updateViewers(false);
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Is highlight obstructions
     * 
     * @return
     */
    public boolean isHighlightObstructions() {
        return highlightObstructions;
    }

    /**
     * Set the highlight hidden objects
     * 
     * @param highlightHiddenObjects
     */
    public void setHighlightHiddenObjects(boolean highlightHiddenObjects) {
        this.highlightHiddenObjects = highlightHiddenObjects;
        // Draw the current highliting portion to the viewer 
        updateViewers(false);
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();        
    }
    
    /**
     * Is highlight hidden objects
     * 
     * @return
     */
    public boolean isHighlightHiddenObjects() {
        return highlightHiddenObjects;
    }

    /**
     * Set the display information
     *
     * @param displayInformation
     */
    public void setDisplayInformation(boolean displayInformation) {
        this.displayInformation = displayInformation;
        // Only a repaint is done here; the volumes handed to the layers are not updated.
        MapViewer[] viewers = getRenderableViewers(measureManager);
        if( viewers != null ) {
            for( int i = 0; i < viewers.length; i++ ) {
                MapViewer viewer = viewers[i];
                // Repaint
                viewer.repaint(true);
            }
        }
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Is highlight display information
     *
     * @return
     */
    public boolean isDisplayInformation() {
        return displayInformation;
    }
    
    /**
     * Get the transmitter position
     * 
     * @return 
     */
    public CRSCoordinate getTransmitterPosition() {
        return transmitterPosition;
    }
    
    /**
     * Get the total list of highlight volumes used for draw on the point cloud layers
     * 
     * @return
     */
    public ArrayList<HighlightVolume> getAllHighlightVolumes() {        
        ArrayList<HighlightVolume> list = new ArrayList<>();        
        // First receiver is the selected hightlight volume
        if( selectedHighlightVolume != null ) {
            // The selected volume always comes first. The list is new on each call, but the volume
            // objects are shared with this manager.
            list.add(selectedHighlightVolume);
        }
        // List with the other highlight volumes
        for( int i = 0; i < highlightVolumes.size(); i++ ) {
            list.add( highlightVolumes.get(i) );
        }
        return list;
    }
    
    /**
     * Get the sorted list of highlight volumes
     *
     * @return
     */
    public HighlightVolume[] getHighlightVolumes(boolean smallest) {
        ArrayList<HighlightVolume> list = getAllHighlightVolumes();
        // The sorter decides the order; this array is the basis of the 1-based indexes used by
        // next and previous navigation.
        Collections.sort(list, new HighlightVolumeSorter(smallest));
        return list.toArray(new HighlightVolume[0]);
    }
            
    /**
     * Get the selected highlight volume
     *
     * @return
     */
    public HighlightVolume getSelectedHighlightVolume() {
        return selectedHighlightVolume;
    }
    
    /**
     * Remove the highlight volume (if available)
     * 
     * @param highlightVolume
     */
    private void removeHighlightVolume(HighlightVolume highlightVolume) {
        // Remove the volume from the least recent list
        for( int i = 0; i < highlightVolumes.size(); i++ ) {
            HighlightVolume volume = highlightVolumes.get(i);
            // Ids identify volumes across stash copies. Only the first entry with a matching id is
            // removed, so a full removal needs unique ids in the list.
            if( volume.getId() == highlightVolume.getId() ) {
                highlightVolumes.remove(volume);
                break;
            }
        }
    }

    /**
     * Start measure receiver at given position of the highlight volume
     *
     * @param highlightVolume
     */
    private void startMeasureReceiverAt(HighlightVolume highlightVolume) {

        // Set the active mode: measure a receiver
        activeMode = 3;

        // Start mode 62
        // Start the measurement of a point (the receiver position)
        measureManager.start(62);

        // Get the end coordinate from the highlight volume
        CRSCoordinate end = highlightVolume.getPoint1();

        // Create a point at the receiver position
        SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, end.getCoordinate());

        // Set the point as the new spatial object of the measure manager
        measureManager.setNewSpatialObject(end.getCRS(), spatialPoint);
    }

    /**
     * Move view to the given highlight volume, improve insight
     *
     * @param highlightVolume
     */
    private void moveViewToVolume(HighlightVolume highlightVolume, CRSCoordinate lastVolumePosition) {

        if( highlightVolume == null ) {
            return;
        }

        // List of viewers which can be render the highlight volumes
        MapViewer[] viewers = getRenderableViewers(measureManager);
        if( viewers.length == 0 ) {
            return; // no renderable view
        }
        // Viewers with a fixed position or fixed projection are left unchanged.
        for( int i = 0; i < viewers.length; i++ ) {
            MapViewer viewer = viewers[i];

            /*
            *
            * Free moving views (360 degree 3D views)
            *
            */
            if( viewer.isFreeMoving() ) {

                // MOVE CAMERA + LOOKING INTO DIRECTION
                //
                //  --> first measured object
                //  - <-- receiver
                //

                OPoint3D pos = null;

                // position last receiver
                if( lastVolumePosition != null ) {
                    // The previous receiver is transformed into the view CRS so that its offset to
                    // the new receiver can be taken in view coordinates.
                    Coordinate coord = lastVolumePosition.transformTo(viewer.getViewCRS()).getCoordinate();
                    pos = OPoint3D.fromCoordinate(coord, true);
                }
                // position mouse in view
                else {
                    // Without a previous receiver, the cursor center serves as the reference
                    // point. If that is null, the view does not move.
                    pos = viewer.getViewCursor().getCenterPositionPoint();
                }

                if( pos != null ) {

                    // position our last measured point 
                    Coordinate coord = highlightVolume.getPoint1().transformTo(viewer.getViewCRS()).getCoordinate();
                    OPoint3D pos1 = OPoint3D.fromCoordinate(coord, true);
                    OPoint3D pos0 = viewer.getViewPosition();

                    if( pos0 != null ) {

                        // Distance, in view CRS units, between the camera and the new receiver.
                        double distance = pos0.getDistance(pos1);

                        // more than 100 --> move to 10 from the receiver, on the line towards the view
                        if( distance > 100.0 ) {

                            // extra line
                            OLine3D measuredLine = OLine3D.fromPoints(pos1, pos0);
                            // The camera is placed 10 units from the receiver on the line towards
                            // the camera, then turned to look at the receiver, so a far receiver
                            // comes close into view.
                            OPoint3D measuredPoint = measuredLine.getPointAtDistance(10.0);
                            OLine3D line = OLine3D.fromPoints(measuredPoint, pos1);
                            // Viewing angles with respect to the extra line
                            OPoint3D dir = line.getDirection();
                            double pan = ViewProjection.getPanAngle(dir);
                            double tilt = ViewProjection.getTiltAngle(dir);
                            double roll = viewer.getViewRoll();
                            double fov = viewer.getViewFOV();
                            // Set new view position
                            viewer.setViewPositionAndAngles(viewer.getViewCRS(), measuredPoint, pan, tilt, roll, fov, true);
                        }
                        else {
                            // move the view by the offset between the last position and the receiver
                            OPoint3D newPosition = pos0.add(pos1.subtract(pos));
                            // extra line
                            OLine3D line = OLine3D.fromPoints(newPosition, pos1);
                            // Viewing angles with respect to the extra line
                            OPoint3D dir = line.getDirection();
                            // In the near case the camera was shifted by the receiver-to-receiver
                            // offset. For example, previous (0,0,0), next (5,0,0) and camera
                            // (-3,0,2) give (2,0,2), which is then aimed at the new receiver. Roll
                            // and field of view are kept.
                            double pan = ViewProjection.getPanAngle(dir);
                            double tilt = ViewProjection.getTiltAngle(dir);
                            double roll = viewer.getViewRoll();
                            double fov = viewer.getViewFOV();
                            // Set new view position
                            viewer.setViewPositionAndAngles(viewer.getViewCRS(), newPosition, pan, tilt, roll, fov, true);
                        }
                    }
                }
            }
            /*
             * Not free moving (so fixed position or fixed direction)
             */
            else {
                // Fixed position
                if( viewer.hasFixedPosition() ) {
                    // nothing to do yet
                }
                // Fixed projection
                else if( viewer.hasFixedProjection() ) {
                    // nothing to do yet
                }
            }
        }
    }

    /**
     * Set the selected highlight volume
     *
     * @param selectedHighlightVolume
     */
    public void setSelectedHighlightVolume(HighlightVolume selectedHighlightVolume) {
        // Nothing to select
        if( selectedHighlightVolume == null ) {
            // Null is ignored and leaves the current selection and mode in place. Unlike next and
            // previous, selecting this way does not move the view.
            return;
        }

        // Before we start a new mode, we put the current hightlight volume in the list of highlight volumes (least recent)
        stashSelectedVolume();

        // Set the new selected highlight volume
        this.selectedHighlightVolume = selectedHighlightVolume;
        
        // Remove from the least recent list
        removeHighlightVolume(this.selectedHighlightVolume);

        // Start the receiver at the position of the selected highlight volume
        startMeasureReceiverAt(this.selectedHighlightVolume);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Set next highlight volume
     */
    public void setNextHighlightVolume() {

        // All highlight volumes
        HighlightVolume[] array = getHighlightVolumes(false);

        // An empty set leaves the selection and mode unchanged.
        int size = array.length;
        if( size == 0 ) {
            return;
        }

        HighlightVolume highlightVolume = null;
        // getSelectedIndex is 1-based over this same sorted array, so index i maps to array[i -
        // 1]. With three volumes and the third selected, nextIndex 4 exceeds the size and wraps to
        // array[0]. With nothing selected the index is 1, so the step lands on the second entry,
        // or on the first when there is only one.
        int selectedIndex = getSelectedIndex(); // position current selected object
        int nextIndex = selectedIndex + 1;

        if( nextIndex > size ) {
            highlightVolume = array[0];
        }
        else {
            highlightVolume = array[nextIndex - 1];
        }

        if( highlightVolume == null ) {
            return;
        }

        // Get the previous position (if there a receiver)
        CRSCoordinate lastVolumePosition = null;
        // The previous receiver point is read before stashSelectedVolume clears the selection. It
        // becomes the reference for shifting the view in moveViewToVolume.
        if( this.selectedHighlightVolume != null ) {
            // Get the previous position (this position will be used to move the view to the next highlight volume)
            lastVolumePosition = this.selectedHighlightVolume.getPoint1().copy();
        }

        // Before we start a new mode, we put the current hightlight volume in the list of highlight volumes (least recent)
        stashSelectedVolume();

        // Set the new selected highlight volume
        this.selectedHighlightVolume = highlightVolume;
        
        // Remove from the least recent list
        removeHighlightVolume(this.selectedHighlightVolume);

        // Start the receiver at the position of the selected highlight volume
        startMeasureReceiverAt(this.selectedHighlightVolume);

        // Improve the insight
        moveViewToVolume(this.selectedHighlightVolume, lastVolumePosition);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * Set the previous highlight volume
     */
    public void setPreviousHighlightVolume() {

        // All highlight volumes
        HighlightVolume[] array = getHighlightVolumes(false);

        // Size
        int size = array.length;
        if( size == 0 ) {
            return;
        }

        HighlightVolume highlightVolume = null;
        int selectedIndex = getSelectedIndex();  // position current selected object
        // This uses the same 1-based arithmetic as the next step. With the first entry selected,
        // previousIndex is 0 and wraps to array[size - 1]. With the third of three selected,
        // previousIndex 2 picks array[1].
        int previousIndex = selectedIndex - 1;

        if( previousIndex <= 0 ) {
            highlightVolume = array[size - 1];
        }
        else {
            highlightVolume = array[previousIndex - 1];
        }

        if( highlightVolume == null ) {
            return;
        }

        // Get the previous position (if there a receiver)
        CRSCoordinate lastVolumePosition = null;
        if( this.selectedHighlightVolume != null ) {
            // Get the previous position (this position will be used to move the view to the previous highlight volume)
            lastVolumePosition = this.selectedHighlightVolume.getPoint1().copy();
        }

        // Before we start a new mode, we put the current hightlight volume in the list of highlight volumes (least recent)
        stashSelectedVolume();

        // Set the new selected highlight volume
        this.selectedHighlightVolume = highlightVolume;
        
        // Remove from the least recent list
        removeHighlightVolume(this.selectedHighlightVolume);

        // Start the receiver at the position of the selected highlight volume
        startMeasureReceiverAt(this.selectedHighlightVolume);

        // Improve the insight
        moveViewToVolume(this.selectedHighlightVolume, lastVolumePosition);

        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }
    
    /**
     * Set the label of highlight volume
     *
     * @param id
     * @param label
     */
    public void setLabelHighlightVolume(int id, String label) {
        
        // Searches the selected volume and the stashed ones. Only the first match by id is
        // changed, and the viewers are not redrawn.
        ArrayList<HighlightVolume> volumes = getAllHighlightVolumes();
        for( int i = 0; i < volumes.size(); i++ ) {
            HighlightVolume volume = volumes.get(i);
            if( volume.getId() == id ) {
                volume.setLabel(label);
                break;
            }
        }
        
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }
    
    /**
     * Get the transmitter and highlight volumes as a saved buffer
     * 
     * @param type (only "csv" is supported)
     * @return 
     */
    public byte[] getSavedBuffer(String type) {

        Message.print("TelcoManager", "Get saved buffer from saved highlight volumes : " + type);

        // A null type or any type other than "csv" returns an empty array rather than null.
        if( type != null ) {

            // csv: comma-separated values
            if( type.equals("csv") ) {

                // Return buffer file
                byte[] byteArray = new byte[0];

                try {
                    // Transmitter position
                    CRSCoordinate transmitterPos = this.transmitterPosition;
                    // Sorted receivers
                    HighlightVolume[] highlightVolumes = getHighlightVolumes(false);

                    StringBuilder stringBuilder = new StringBuilder();

                    BufferedWriter bufferedWriter = new BufferedWriter(new StringBufferWriter(stringBuilder));

                    // Ten columns. parseTransmitter and parseReceivers accept only rows that split
                    // into exactly this many fields, so a column added here must be handled by
                    // both parsers.
                    bufferedWriter.write("type,id,label,x,y,z,crs,obstruction,radius,color");
                    bufferedWriter.write("\r\n");

                    String SEP = ",";
                    // Write transmitter
                    if( transmitterPos != null ) {
                        String line = "transmitter";
                        // The transmitter is always written with id 0, which getNextId never hands
                        // out and parseReceivers skips.
                        String id = "0";
                        String label = "";
                        String x = "" + transmitterPos.getCoordinate().getX();
                        String y = "" + transmitterPos.getCoordinate().getY();
                        String z = "" + transmitterPos.getCoordinate().getZ();
                        String crs = "" + transmitterPos.getCRS();
                        // Obstruction, radius and color stay empty for the transmitter so the row
                        // keeps all ten columns.
                        String obstruction = ""; // free
                        String radius = ""; // empty information
                        String color = ""; // no colour information
                        line += SEP + id;
                        line += SEP + label;
                        line += SEP + x + SEP + y + SEP + z;
                        line += SEP + crs;
                        line += SEP + obstruction;
                        line += SEP + radius;
                        line += SEP + color;
                        bufferedWriter.write(line);
                        bufferedWriter.write("\r\n");
                    }
                    // Write receivers
                    for( int i = 0; i < highlightVolumes.length; i++ ) {
                        // Receivers are written in the sorted order of getHighlightVolumes(false),
                        // with the selected volume included. Only the end point of each volume is
                        // stored; the start is rebuilt from the transmitter row on load.
                        HighlightVolume highlightVolume = highlightVolumes[i];
                        String line = "receiver";
                        String id = "" + highlightVolume.getId();
                        String label = ("" + highlightVolume.getLabel()).replace(",", " ");
                        CRSCoordinate receiverPosition = highlightVolume.getPoint1();
                        String x = "" + receiverPosition.getCoordinate().getX();
                        String y = "" + receiverPosition.getCoordinate().getY();
                        String d = "" + receiverPosition.getCoordinate().getZ();
                        String crs = receiverPosition.getCRS();
                        String obstruction = highlightVolume.hasObstruction() + ""; // receiver obstruction to the transmitter
                        String radius = "" + highlightVolume.getRadius();
                        String color = Colors.toString(highlightVolume.getColor());
                        line += SEP + id;
                        line += SEP + label;
                        line += SEP + x + SEP + y + SEP + d;
                        line += SEP + crs;
                        line += SEP + obstruction;
                        line += SEP + radius;
                        line += SEP + color;

                        bufferedWriter.write(line);
                        bufferedWriter.write("\r\n");
                    }

                    // The writer must be flushed before the builder is read, or buffered text
                    // would be missing from the output.
                    bufferedWriter.flush();

                    String totalText = stringBuilder.toString();
                    // Lines end in CRLF and the bytes are UTF-8, matching the decoding in
                    // actionOpenWithDocumentText.
                    byteArray = Strings.stringToBytes(totalText, "UTF-8");
                }
                catch( Exception e ) {
                    // Any failure is logged and yields an empty array, never a partial buffer.
                    Message.printError("TelcoManager", e, "Error while get saved buffer");
                    return new byte[0];
                }

                return byteArray;
            }
            else {
                Message.print("TelcoManager", "Wrong type --> csv is correct!");
                return new byte[0];
            }
        }
        else {
            Message.print("TelcoManager", "Wrong type --> csv is correct!");
            return new byte[0];
        }
    }
    
    /**
     * Get transmitter position
     * 
     * @param lines
     * @return 
     */
    private static CRSCoordinate parseTransmitter(ArrayList<String> lines) {
        CRSCoordinate crsc = null;
        for( int i = 0; i < lines.size(); i++ ) {
            String line = lines.get(i);            
            String[] values = Strings.split(line, ",");            
            // Rows must split into exactly the 10 header columns; others are ignored. The header
            // row also has 10 fields but is passed over because its first field is "type".
            if( values.length == 10 ) {               
                String type = values[0];
                if( type.equals("transmitter") ) {
                    double x = Numbers.getDouble(values[3], 0.0);
                    // A missing or unparsable x or y reads as 0 and the row is skipped, which also
                    // skips a coordinate of exactly 0; z may be 0. The first transmitter row that
                    // passes these checks wins.
                    if( x == 0 ) {
                        continue;
                    }
                    double y = Numbers.getDouble(values[4], 0.0);
                    if( y == 0 ) {
                        continue;
                    }
                    double z = Numbers.getDouble(values[5], 0.0);                    
                    String crs = values[6];
                    // New coordinate x,y,z
                    Coordinate coord = new Coord3dDouble(x,y,z);
                    // Create transmitter position (crs + coordinate)
                    crsc = new CRSCoordinate(crs, coord);
                    break;
                }
            }
        }
        return crsc;
    }
    
    /**
     * Parse the receivers
     * 
     * @param transmitter
     * @param lines
     * @return 
     */
    private static ArrayList<HighlightVolume> parseReceivers(CRSCoordinate transmitter, ArrayList<String> lines) {
        ArrayList<HighlightVolume> highlightVolumes = new ArrayList<>();        
        for( int i = 0; i < lines.size(); i++ ) {
            String line = lines.get(i);            
            String[] values = Strings.split(line, ",");            
            // Same 10-column rule as the transmitter rows; only rows whose first field is
            // "receiver" become volumes.
            if( values.length == 10 ) {               
                String type = values[0];
                if( type.equals("receiver") ) {                   
                    int id = Numbers.getInteger(values[1], 0);                    
                    // Id 0 belongs to the transmitter row, and a missing or unparsable id also
                    // defaults to 0, so such receiver rows are dropped.
                    if( id == 0 ) {
                        continue;
                    }                    
                    String label = values[2];                    
                    double x = Numbers.getDouble(values[3], 0.0);
                    if( x == 0 ) {
                        continue;
                    }
                    double y = Numbers.getDouble(values[4], 0.0);
                    if( y == 0 ) {
                        continue;
                    }
                    double z = Numbers.getDouble(values[5], 0.0);                    
                    String crs = values[6];
                    // New coordinate x,y,z
                    Coordinate coord = new Coord3dDouble(x,y,z);
                    // Create receiver position (crs + coordinate)
                    CRSCoordinate receiverPos = new CRSCoordinate(crs, coord);
                    // Obstruction, radius and color
                    boolean hasObstruction = Numbers.getBoolean(values[7], false);
                    // Radius and color fall back to the class defaults RADIUS and COLOR when the
                    // field is empty or unreadable.
                    double radius = Numbers.getDouble(values[8], RADIUS); 
                    Color color = Colors.parseColor(values[9], COLOR);
                    // Highlight Volume
                    HighlightVolume highlightVolume = createHighlightVolume(id, transmitter, receiverPos, color, radius, label);
                    // The obstruction flag is restored from the file after creation; an unreadable
                    // value gives false. Every loaded volume starts at the transmitter passed in.
                    highlightVolume.setHasObstruction(hasObstruction);
                    // Add to list
                    highlightVolumes.add(highlightVolume);
                }
            }
        }
        return highlightVolumes;
    }

    /**
     * Open the transmitter and highlight volumes from document text
     * 
     * @param documentText
     */
    public void actionOpenWithDocumentText(String documentText) {
        
        try {

            // Null or empty text returns before anything is cleared, so the current state stays
            // intact.
            if( documentText == null || Strings.getLength(documentText) == 0 ) {
                Message.print("TelcoManager", "No document text available!");
                return;
            }

            Message.print("TelcoManager", "Document text = " + documentText);

            // Create lines from the content
            String content = documentText;
            ArrayList<String> lines = new ArrayList<>(100);
            // The text is turned into UTF-8 bytes and decoded again so that BufferedReader can
            // split the lines. readLine accepts CRLF, LF or CR endings, so the CRLF lines written
            // by getSavedBuffer read back cleanly.
            byte[] bytes = Strings.stringToBytes(content, "UTF-8");
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes, 0, bytes.length);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            // Get transmitter position
            CRSCoordinate transmitter = parseTransmitter(lines);
            // Without a transmitter the current volumes stay untouched. Receivers are never loaded
            // on their own, since each needs the transmitter as its start point.
            if( transmitter == null ) {
                Message.print("TelcoManager", "No transmitter position!");
                return;
            }
            Message.print("TelcoManager", "Has transmitter position = " + transmitter.toString());
            // Parse the receivers
            ArrayList<HighlightVolume> highlightVolumes = parseReceivers(transmitter, lines);  
            Message.print("TelcoManager", "Number of reveivers : " + highlightVolumes.size());

            // Clear the highlight volumes (if there are any)
            clearHighlightVolumes(true);
            
            // Add the transmitter to the manager
            this.transmitterPosition = transmitter.copy();
            
            // Add the highlight volumes to the manager
            this.highlightVolumes = highlightVolumes;
            // The earlier clearHighlightVolumes(true) already made the panel save an empty set and
            // reset the mode. This second update draws and saves the loaded list. The selection
            // stays null, so every loaded volume sits in the stashed list.
            updateViewers(true);
            
            // Notify telco listeners (panels, ...)
            notifyTelcoChanged();
                        
        }
        catch( Exception e ) {
            Message.printError("TelcoManager", e, "Error while open document text");
        }
    }

    /**
     * Update the viewers
     * 
     * @param viewShed true - let the panel save the highlight volumes, false - no save (quick update)
     */
    private void updateViewers(boolean viewShed) {
        // Draw the current highliting portion to the viewer
        if( isHighlightObstructions() ) {
            // The point cloud layers receive a fresh list from getAllHighlightVolumes, with the
            // selected volume first.
            refreshViewers(getRenderableViewers(measureManager), getAllHighlightVolumes(), overlay);
        }
        else{
            // With obstruction highlighting off, the layers receive null and no volumes are drawn.
            // The overlay is still attached and the viewers still repaint.
            refreshViewers(getRenderableViewers(measureManager), null, overlay);
        }        
        // Let the panel save the highlight volumes
        if( viewShed ) {
            // Only callers passing true make the panel persist the volumes; setting changes that
            // pass false just redraw.
            notifyPanelSave();
        }
    }

    /**
     * Handle measurement
     * 
     * @param measureManager 
     */
    private void handleMeasurement(MeasureManager measureManager) {
        
        if( measureManager == null ) {
            return;
        }

        // Mode none
        if( activeMode == 0 ) {
            // With no telco mode active, measurements are ignored, so measuring for other purposes
            // leaves the volumes alone.
            return;
        }
        
        // The measure mode of the measure manager: 
        // * 61: an object (line) was measured
        // * 62: a position (point) was measured
        int mode = measureManager.getMode();
        
        // Measured object (with crs) --> only line, while measuring a highlight volume
        if( mode == 61 && activeMode == 1 ) {

            // The measured object (spatial object with crs)
            MeasureObject measureObject = measureManager.getMeasureObject();
            if( measureObject == null ) {
                return;
            }
            CRSSpatialObject csrSpatialObject = measureObject.getCRSSpatialObject();

            // Replace the current active highlight volume
            if( measureManager.getMeasureState().getBusyMeasureReplaceMode() ) {
                // Create a new highlight volume
                if( selectedHighlightVolume != null ) {
                    // Replace mode rebuilds the selected volume from the new line. It keeps the id
                    // and label but takes the current color and radius settings, and the
                    // transmitter moves to the line start. Without a selection nothing is
                    // replaced, but the viewers are still updated.
                    selectedHighlightVolume = createVolumeFromObject(selectedHighlightVolume.getId(), csrSpatialObject, color, radius, selectedHighlightVolume.getLabel());
                    this.transmitterPosition = selectedHighlightVolume.getPoint0();
                }                                    
            }
            else {
                // Create a new highlight volume
                this.selectedHighlightVolume = createVolumeFromObject(getNextId(getAllHighlightVolumes()), csrSpatialObject, color, radius, "");
                // A new line always gets the next free id over all volumes, the selected one
                // included. Its start point becomes the transmitter.
                this.transmitterPosition = selectedHighlightVolume.getPoint0();
            }

            // Draw the current highliting portion to the viewer
            updateViewers(true);
            
            // Refresh the panels (for example the combobox)
            notifyPanelRefresh();
        }        
        // For transmitter and receiver. Measure only point.
        else if( mode == 62 ) {

            // The measured object (spatial point with crs)
            MeasureObject measurePosition = measureManager.getMeasurePosition();
            if( measurePosition == null ) {
                return;
            }
           
            // Every active mode other than 2 reaches the receiver branch below, mode 1 included.
            CRSCoordinate crsCoordinate = measurePosition.getCRSCoordinate();

            // Mode: transmitter
            if( activeMode == 2 ) {
                // Only the stashed volumes get the new start point. The selected volume is not in
                // highlightVolumes and keeps its start until it is rebuilt.
                this.transmitterPosition = crsCoordinate.copy();
                // Replace the transmitter position at the different highlight volumes
                for( int i = 0; i < highlightVolumes.size(); i++ ) {
                    HighlightVolume highlightVolume = highlightVolumes.get(i);
                    highlightVolume.setPoint0(crsCoordinate.copy());
                }
            }
            // Mode: receiver
            else {

                // Replace a point measure of the current active highlight volume
                if( measureManager.getMeasureState().getBusyMeasureReplaceMode() ) {
                    // Create a new highlight volume
                    if( selectedHighlightVolume != null ) {
                        // Replace mode keeps the id, start point, color, radius and label and
                        // swaps only the end point.
                        selectedHighlightVolume = createHighlightVolume(selectedHighlightVolume.getId(),
                                selectedHighlightVolume.getPoint0(), crsCoordinate,
                                selectedHighlightVolume.getColor(), selectedHighlightVolume.getRadius(),
                                selectedHighlightVolume.getLabel());
                    }
                }
                else {

                    // Before we start a new mode, we put the current hightlight volume in the list of highlight volumes (least recent)
                    stashSelectedVolume();

                    // Create a new highlight volume
                    int id = getNextId(getAllHighlightVolumes()); // next id
                    Color rgbColor = Colors.parseColor(color, COLOR);
                    // The new receiver starts at the current transmitter position, which is null
                    // if no transmitter was measured or loaded.
                    this.selectedHighlightVolume = createHighlightVolume(id, transmitterPosition, crsCoordinate, rgbColor, radius, "");
                }
            }

            // Draw the current highliting portion to the viewer
            updateViewers(true);
            
            // Refresh the panels (for example the combobox)
            notifyPanelRefresh();
        }
    }

    /**
     * A new object was measured and is available.
     *
     * @param measureManager
     */
    @Override
    public void measuredObject(MeasureManager measureManager) {
        // Handle measurement
        handleMeasurement(measureManager);
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * A number of positions were measured and are available.
     *
     * @param measureManager
     */
    @Override
    public void measuredPositions(MeasureManager measureManager) {
        // Handle measurement
        handleMeasurement(measureManager);        
        // Notify telco listeners (panels, ...)
        notifyTelcoChanged();
    }

    /**
     * An individual point was measured (ignored).
     *
     * @param measureManager
     * @param measuredPointObject
     */
    @Override
    public void measuredPoint(MeasureManager measureManager, ViewerMeasurement measuredPointObject) {
    }

    /**
     * The measure has been started (ignored).
     *
     * @param measureManager
     */
    @Override
    public void startedMeasure(MeasureManager measureManager) {
    }

    /**
     * The measure has been stopped (ignored).
     *
     * @param measureManager
     */
    @Override
    public void stoppedMeasure(MeasureManager measureManager) {
    }

    /**
     * The measure function is being deactivated (ignored).
     *
     * @param measureManager
     */
    @Override
    public void deactivatingMeasureFunction(MeasureManager measureManager) {

    }

    /**
     * The measure is being replaced (ignored).
     *
     * @param measureManager
     */
    @Override
    public void replaceMeasure(MeasureManager measureManager) {
    }

    /**
     * This method determines whether it is possible to send a selection
     * file to the point cloud selection sidebar
     *
     * @param measureManager
     * @return always true
     */
    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager) {
        return true;
    }

    /**
     * Add a telco listener
     *
     * @param telcoListener
     */
    public void addTelcoListener(TelcoListener telcoListener) {
        // Only one listener is held; adding a new one replaces the previous one.
        this.telcoListener = telcoListener;
    }

    /**
     * Remove the telco listener
     */
    public void removeTelcoListener() {
        this.telcoListener = null;
    }

    /**
     * Notify telco listeners
     */
    private void notifyTelcoChanged() {
        if( telcoListener != null ) {
            telcoListener.changedTelco();
        }
    }

    /**
     * Notify panel refresh (for example combobox)
     */
    private void notifyPanelRefresh() {
        if( panelListener != null ) {
            panelListener.refresh();
        }
    }

    /**
     * Notify panel save of the highlight volumes
     */
    private void notifyPanelSave() {
        // The panel receives a new list with the selected volume first, so changing that list does
        // not affect this manager's own list.
        if( panelListener != null ) {
            panelListener.saveHighlightVolumes(getAllHighlightVolumes());
        }
    }
    
}
