/*
 * Keeps a list of saved measurement geometries next to a MeasureManager, draws them as an overlay
 * on every map viewer, and writes them to files or reads them back. Six tool actions reach
 * actionPerformed, which can capture the manager's current measurement, delete one or all objects,
 * download KML (with a descriptor), o3m and GeoJSON files into a chosen directory, or open or add
 * objects from an o3m JSON file. The object list and the selected object are shared state; after
 * each change the code updates action enablement, refreshes the manager's export table and then
 * repaints the viewers. Selecting an object hands its geometry to the manager for editing, and
 * later measure events copy the edited geometry back into it. Exports read every geometry in CRS
 * "4326", while imported geometries are transformed into the manager's internal CRS.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.driver.geojson.Write;
import com.torvibex.orbitx.driver.kml.KMLWrite;
import com.torvibex.orbitx.geojson.GeoJSONFeature;
import com.torvibex.orbitx.geojson.GeoJSONGeometry;
import com.torvibex.orbitx.geojson.GeoJSONStorage;
import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.KMLDocument;
import com.torvibex.orbitx.kml.KMLFile;
import com.torvibex.orbitx.kml.KMLStorage;
import com.torvibex.orbitx.kml.feature.Folder;
import com.torvibex.orbitx.kml.feature.Placemark;
import com.torvibex.orbitx.kml.schema.Data;
import com.torvibex.orbitx.kml.schema.ExtendedData;
import com.torvibex.orbitx.kml.style.Icon;
import com.torvibex.orbitx.kml.style.IconStyle;
import com.torvibex.orbitx.kml.style.KMLColor;
import com.torvibex.orbitx.kml.style.LabelStyle;
import com.torvibex.orbitx.kml.style.LineStyle;
import com.torvibex.orbitx.kml.styleselector.Style;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyToJSON;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Export measurement.
 */
public final class ExportMeasurement implements I_ViewportOverlay, MeasureListener, ToolAction.Listener {

    /** Manager. */
    private MeasureManager manager;

    /**
     * Format keys "kml", "o3m" and "geojson"; they match the extensions of the files written by
     * the download.
     */
    public static final String EXPORT_KML = "kml";
    public static final String EXPORT_O3M = "o3m";
    public static final String EXPORT_GEOJSON = "geojson";
    /**
     * Each action is created with this object as its listener, so a trigger arrives in
     * actionPerformed, which tells the actions apart by reference.
     */
    private ToolAction saveAction;
    private ToolAction downloadAction;
    private ToolAction deleteAllAction;
    private ToolAction deleteAction;
    private ToolAction openAction;
    private ToolAction addAction;

    /**
     * Objects in the order they were captured or loaded; render and export walk this order, while
     * getExportObjects hands out a reversed copy.
     */
    private ArrayList<ExportObject> exportObjects;
    /**
     * Either null or an object from the list; the overlay skips drawing it, which it detects by
     * comparing ids.
     */
    private ExportObject selectedObject;
    /**
     * Marker image drawn at the position of each point object in the overlay.
     */
    private Image vertexImage;

    /**
     * Create a export measurement.
     */
    public ExportMeasurement(MeasureManager theManager){

        // Manager
        this.manager = theManager;

        // Tool action : save
        this.saveAction = ToolActionFactory.create("",
                "core_uif.measure.button.save",
                "Save",
                null,
                this);
        // Tool action : download
        this.downloadAction = ToolActionFactory.create("",
                "core_uif.measure.button.download",
                "Dowload",
                null,
                this);

        // Tool action : delete all
        this.deleteAllAction = ToolActionFactory.create("",
                "core_uif.measure.button.delete_all",
                "Delete All",
                null,
                this);

        // Tool action : delete
        this.deleteAction = ToolActionFactory.create("",
                "core_uif.measure.button.delete",
                "Delete",
                null,
                this);

        // Tool action : open
        this.openAction = ToolActionFactory.create("",
                "core_uif.measure.button.select_open",
                "Open...",
                null,
                this);

        // Tool action : add
        this.addAction = ToolActionFactory.create("",
                "core_uif.measure.button.select_add",
                "Add...",
                null,
                this);

        // The state is set up before addOverlayToViewers runs, because the overlay may be painted
        // as soon as it is registered.
        this.selectedObject = null;
        this.exportObjects = new ArrayList<>();
        this.vertexImage = Resources.getImage("vertex_handler_red.png");

        // Add export panel overlay to viewers
        addOverlayToViewers();

        // Listen to the measure function
        this.manager.addMeasureListener(this);

    }

    /**
     * Get save action.
     */
    public ToolAction getSaveAction() {
        // The same instance is returned on each call, so callers that change its enabled state
        // affect what actionPerformed receives.
        return saveAction;
    }

    /**
     * Get download action.
     */
    public ToolAction getDownloadAction() {
        return downloadAction;
    }

    /**
     * Get delete all action.
     */
    public ToolAction getDeleteAllAction() {
        return deleteAllAction;
    }

    /**
     * Get delete action.
     */
    public ToolAction getDeleteAction() {
        return deleteAction;
    }

    /**
     * Get open action.
     */
    public ToolAction getOpenAction() {
        return openAction;
    }

    /**
     * Get add action.
     */
    public ToolAction getAddAction() {
        return addAction;
    }

    /**
     * Do save measurement.
     */
    public void doSave(){
        // Only delegates; capturing is also what marks the manager as saved.
        captureMeasurement();
    }

    /**
     * Do download measurement.
     */
    public void doDownload(){
        // Only delegates; when the file writing succeeds, the download also empties the list.
        downloadMeasurements();
    }

    /**
     * Do delete all measurements.
     */
    public void doDeleteAll(){
        deleteAllObjects();
    }

    /**
     * Do delete selected measurement.
     */
    public void doDelete(){
        deleteSelectedObject();
    }

    /**
     * Do open measurements.
     */
    public void doOpen(String content){
        // A null content does nothing; otherwise the decoded JSON fully replaces the current list,
        // so any unsaved objects are dropped.
        if(content==null) {return;}
        DataKey root = JSON.decode(content);
        // Add export panel overlay to viewers
        addOverlayToViewers();
        // parseExportObjects returns an empty list when the root, the crs entry or the
        // measurements entries are missing, so invalid content leaves the panel empty rather than
        // unchanged.
        this.exportObjects = parseExportObjects(root);
        Message.print("ExportMeasurement", "Number of export objects to open = "+this.exportObjects.size());
        this.selectedObject = null;
        enabledActions();
        this.manager.refreshExportTable();
        this.manager.repaintAllViewers(false, false);
    }

    /**
     * Do add measurements.
     */
    public void doAdd(String content){
        // Unlike doOpen, this keeps the existing objects and appends the decoded ones after them.
        if(content==null) {return;}
        DataKey root = JSON.decode(content);
        // Add export panel overlay to viewers
        addOverlayToViewers();
        ArrayList<ExportObject> list = parseExportObjects(root);
        Message.print("ExportMeasurement", "Number of export objects to add = "+list.size());
        for(int i=0; i<list.size(); i++){
            ExportObject obj = list.get(i);
            // Ids read from the file are replaced so they cannot clash with existing ones; with
            // existing ids {1,2} and file ids {1,5}, the added objects get 3 and then 4.
            obj.setId(nextAvailableId(this.exportObjects));
            this.exportObjects.add(obj);
        }
        Message.print("ExportMeasurement", "Number of export objects after add = "+this.exportObjects.size());
        this.selectedObject = null;
        enabledActions();
        this.manager.refreshExportTable();
        this.manager.repaintAllViewers(false, false);
    }

    /**
     * Add export panel overlays to viewers if need.
     */
    private void addOverlayToViewers(){
        // Runs before opening, adding or capturing, so viewers created after construction also get
        // the overlay.
        MapViewer[] viewers = this.manager.getViewers();
        for(int i=0; i<viewers.length; i++){
            MapViewer viewer = viewers[i];
            // Overlay already added?
            boolean need = false;
            // Check the overlays of the current viewer
            I_ViewportOverlay[] overlays = viewer.getViewComponent().getDynamicViewOverlays();
            for(int j=0; j<overlays.length; j++){
                I_ViewportOverlay overlay = overlays[j];
                // The flag becomes true when this object is already among the viewer's overlays,
                // and it is added only when the flag stays false, so it is never registered twice.
                if(overlay == this){
                    need = true;
                }
            }
            // Add :
            if(need==false) {
                viewer.getViewComponent().addDynamicViewOverlay(this);
            }
            // Moved to the front on every call, even when already present, so the saved objects
            // stay on top of overlays added later.
            viewer.getViewComponent().moveOverlayToFront(this);
        }
    }

    /**
     * Has export objects.
     */
    public boolean hasExportObjects(){
        // True as soon as the list holds at least one object; download, delete-all and add are
        // enabled from this.
        if(this.exportObjects.size()>0){
            return true;
        }
        return false;
    }

    /**
     * Get export objects.
     */
    public ArrayList<ExportObject> getExportObjects(){
        // A new list is built, so callers may reorder it without touching the internal one, but
        // the objects inside are shared.
        ArrayList<ExportObject> v = new ArrayList<>();
        for(int i=0; i<this.exportObjects.size(); i++){
            v.add(this.exportObjects.get(i));
        }
        // Reversed so that the most recently captured or added object comes first.
        Collections.reverse(v);
        return v;
    }

    /**
     * Set selected export object.
     */
    public void setSelectedExportObject(ExportObject eo){
        // The selection is stored before the branch; render then hides this object by id.
        this.selectedObject = eo;
        // With editing allowed, the manager takes over drawing and editing of the geometry;
        // otherwise only a repaint runs, which removes the object from the overlay.
        if(this.selectedObject!=null && this.manager.canEditFeatures()){
            // Send selected object to measure manager
            SpatialObject spatialObject = this.selectedObject.getSpatialObject("4326");
            // Later measuredPositions and measuredObject events from the manager copy the edited
            // geometry back through syncSelectedObject.
            this.manager.startMeasuringSpatialObject(spatialObject, "4326");
        } else {
            this.manager.repaintAllViewers(false, false);
        }
    }

    /**
     * Get selected export object.
     */
    public ExportObject getSelectedExportObject(){
        return this.selectedObject;
    }

    /**
     * Set code and comment (.kml or o3m) of export object.
     */
    public void setExportAttributes(int id, String code, String comment){
        // Linear search by id; an id that is not found is ignored silently, and with duplicate ids
        // only the first match is changed.
        ExportObject eo = null;
        for(int i=0; i<this.exportObjects.size(); i++){
            ExportObject obj = this.exportObjects.get(i);
            if(obj.getId()==id){
                eo = obj;
                break;
            }
        }
        if(eo==null) {return;}
        eo.setCode(code);
        eo.setComment(comment);
    }

    /**
     * Is the save action enabled.
     */
    public boolean isEnabledSaveAction(){
        // Already saved
        if(this.manager.isSaved()){
            // Once the manager reports the current measurement as saved, it cannot be captured a
            // second time.
            return false;
        }
        if(this.manager.isMeasureFunctionBox()){
            // Measurements made with the box function cannot be saved.
            return false;
        }
        // No Measure object
        MeasureObject mo = this.manager.getSpatialObject(null);
        // Without a current measured object there is nothing to capture.
        if(mo==null){
            return false;
        }
        return true;
    }

    /**
     * Enable or disable the actions.
     */
    public void enabledActions(){
        // Each action is checked for null before it is used, even though the constructor creates
        // all of them.
        if(this.saveAction!=null){
            this.saveAction.setEnabled(isEnabledSaveAction());
        }
        if(this.downloadAction!=null){
            this.downloadAction.setEnabled(hasExportObjects());
        }
        if(this.deleteAllAction!=null){
            this.deleteAllAction.setEnabled(hasExportObjects());
        }
        if(this.deleteAction!=null){
            this.deleteAction.setEnabled(hasSelectedObject());
        }
        if(this.openAction!=null){
            // Open is always enabled, so a file can be loaded into an empty panel; Add needs
            // existing objects, since it merges into them.
            this.openAction.setEnabled(true);
        }
        if(this.addAction!=null){
            this.addAction.setEnabled(hasExportObjects());
        }
    }

    /**
     * Has selection object.
     */
    private boolean hasSelectedObject(){
        if(this.selectedObject==null){
            return false;
        }
        return true;
    }
    
    @Override
    public void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition, TreeMap<String, Object> hints) {
        // Nothing is drawn for views without a system area or for calls whose hints lack the
        // "VIEWER" entry that supplies the display projection.
        if(viewDefinition.hasSystemArea()==false) {return;}
        ViewerComponent vc = (ViewerComponent)hints.get("VIEWER");
        if(vc==null){return;}
        // The stroke, hints and color are saved here and put back in the finally block, so the
        // shared Graphics2D is unchanged for later overlays even if drawing fails.
        Stroke pStroke = g2.getStroke();
        RenderingHints pRenderingHints = g2.getRenderingHints();
        Color pColor = g2.getColor();
        try{
            // Set antialias
            g2.setStroke(new BasicStroke(1.5f));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Get display view projection
            ViewProjection display = vc.getDisplayViewProjection();
            // A single try wraps the whole loop, so an exception from one object also stops the
            // objects after it from being drawn in that pass.
            for(int i=0; i<this.exportObjects.size(); i++){
                boolean selection = false;
                ExportObject eo = this.exportObjects.get(i);
                if(selectedObject!=null){
                    // Comparison by id rather than by reference, so a selected object still
                    // matches when the list holds a different instance with the same id.
                    if(selectedObject.getId() == eo.getId()){
                        // Hide selected model objects
                        selection = true;
                    }
                }
                if(selection==false) {
                    // Each object's geometry is fetched in the display's CRS, and it is drawn
                    // according to its runtime type as a line, an area or a point marker.
                    SpatialObject so = eo.getSpatialObject(display.getCRS());
                    if(so instanceof SpatialLine){
                        DrawGraphicsUtil.drawSpatialLine((SpatialLine)so, display, g2, Color.RED.darker(),
                                1.0f, 2.0f);
                    } else if(so instanceof SpatialArea){
                        DrawGraphicsUtil.drawSpatialArea((SpatialArea)so, display, g2, Color.RED.darker(), 0.0f,
                                Color.RED.darker(), 1.0f, 2.0f);
                    } else if(so instanceof SpatialPoint){
                        // Only the first coordinate of a point object is drawn.
                        Coordinate c = ((SpatialPoint) so).getCoordinate(0);
                        DrawGraphicsUtil.drawSpatialCoordinate(c, display, g2,
                                this.vertexImage, 1.0f);
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("ExportMeasurement", e, "Error while render viewport overlay");
        } finally {
            // Restore state graphics2D
            g2.setStroke(pStroke);
            g2.setRenderingHints(pRenderingHints);
            g2.setColor(pColor);
        }
    }

    /**
     * Return the next available new Id according the list of export objects.
     */
    private static int nextAvailableId(ArrayList<ExportObject> exportObjects){
        // Returns the smallest positive id not in use; with ids {1,2,4} it tries 1 and 2, finds
        // both taken, and returns 3.
        if(exportObjects.size()==0){
            return 1;
        }
        int id = 1;
        // Each candidate rescans the whole list, so the cost grows with the square of the list
        // size; the loop ends because n objects can occupy at most n ids.
        while(true){
            boolean found = false;
            for(int i=0; i<exportObjects.size(); i++){
                ExportObject eo = exportObjects.get(i);
                if(eo.getId() == id){
                    found = true;
                }
            }
            // Not found, use new id
            if(found==false){
                break;
            }
            // Found, test next id
            id++;
        }
        return id;
    }

    /**
     * Capture the current measurement.
     */
    private void captureMeasurement(){

        // Add export panel overlay to viewers
        addOverlayToViewers();

        // Get current crs
        String crs = this.manager.getCRS();
        // The method returns silently, with nothing recorded, when the manager has no CRS or no
        // current object.
        if(crs==null){
            return;
        }

        // Get current spatial object
        MeasureObject mo = this.manager.getSpatialObject(crs);
        if(mo==null){
            return;
        }

        // Create CRS spatial object
        CRSSpatialObject crsSpatialObject = mo.getCRSSpatialObject();

        // Create export object
        ExportObject exportObject = new ExportObject(nextAvailableId(this.exportObjects), crsSpatialObject);

        // Add to the list of export objects
        this.exportObjects.add(exportObject);

        // Set saved
        this.manager.setSaved();

        // Select the new object
        this.selectedObject = exportObject;

        // Enabled actions
        enabledActions();

        // Refresh export table
        this.manager.refreshExportTable();

        // Repaint all viewers
        this.manager.repaintAllViewers(false, false);

    }

    /**
     * Export a .kml file with its resource descriptor file.
     */
    private void exportKmlFile(File location){
        try{
            // The file name is fixed, so each download overwrites earlier files in the same
            // directory.
            File fi = new File(location,"orbit-3dm-measure.kml");
            // A null altitude mode is passed to every geometry in the KML.
            String kmlFile = getKMLString(null);
            Files.writeFile(fi.getAbsolutePath(), Strings.stringToBytes(kmlFile, "UTF-8"));
            // The descriptor is written next to the KML under the same base name with the "ord"
            // extension; it states DataSetCRS=4326, matching the CRS the KML geometries are read
            // in.
            String odl = Files.replaceExtension(fi.getAbsolutePath(), "ord");
            StringBuffer sb = new StringBuffer();
            sb.append("" + "#");
            sb.append(System.getProperty("line.separator"));
            sb.append("" + "# Orbit Resource Descriptor File");
            sb.append(System.getProperty("line.separator"));
            sb.append("" + "#");
            sb.append(System.getProperty("line.separator"));
            sb.append("" + "DataSetCRS=4326");
            sb.append(System.getProperty("line.separator"));
            sb.append("" + "#<EOF>#");
            Files.writeFile(odl, Strings.stringToBytes(sb.toString(), "UTF-8"));
        } catch (Exception e) {
            Message.printError("ExportMeasurement", e, "Error while export KML measurements");
            // The error is rethrown after logging so that downloadMeasurements stops before the
            // remaining files are written and before the list is cleared.
            throw new RuntimeException(e);
        }
    }

    /**
     * Export a .o3m file.
     */
    private void exportO3mFile(File location){
        try{
            // The o3m content is the same DataKey tree that getO3mDataKey returns, written out as
            // JSON.
            File fi = new File(location,"orbit-3dm-measure.o3m");
            DataKey root = getO3mDataKey();
            // Write json file
            DataKeyToJSON.dataKeyToJSON(root, fi.getAbsolutePath());
        } catch (Exception e) {
            Message.printError("ExportMeasurement", e, "Error while export o3m measurements");
            throw new RuntimeException(e);
        }
    }

    /**
     * Download measurements.
     */
    private void downloadMeasurements(){
        try {
            // Returns before the directory dialog opens when there is nothing to download.
            if (this.hasExportObjects() == false) {
                return;
            }
            String title = Settings.getLanguage("core_uif.measure.download.title", "Select directory to download");
            String mesDir = FileSelection.selectWriteDirectory(title, null, null);
            Message.print("ExportMeasurement", "Download location : " + mesDir);
            // A null result, presumably from a cancelled dialog, leaves everything unchanged; the
            // path is logged before this check.
            if (mesDir == null) {
                return;
            }
            File location = new File(mesDir);
            // Export kml file
            exportKmlFile(location);
            // Export o3m file
            exportO3mFile(location);
            // Export geojson file
            exportGeoJsonFile(location);
            // Each export method logs its own errors and passes them on, so the list is cleared
            // only when all files were written.
            this.exportObjects.clear();
            this.selectedObject = null;
            enabledActions();
            this.manager.refreshExportTable();
            this.manager.repaintAllViewers(false, false);
        } catch (Exception e){
            Message.printError("ExportMeasurement", e, "Error while download measurements");
        }
    }

    /**
     * Delete all objects.
     */
    private void deleteAllObjects(){
        // Returns early on an empty list so no refresh or repaint runs.
        if(this.hasExportObjects()==false){
            return;
        }
        this.exportObjects.clear();
        this.selectedObject = null;
        enabledActions();
        this.manager.refreshExportTable();
        this.manager.repaintAllViewers(false, false);
    }

    /**
     * Delete selected object.
     */
    private void deleteSelectedObject(){
        if(this.hasSelectedObject()==false){
            return;
        }
        // ArrayList.remove(Object) removes the first element equal to the selection; if none is
        // equal, the list stays as it is but the selection is still cleared.
        this.exportObjects.remove(this.selectedObject);
        this.selectedObject = null;
        enabledActions();
        this.manager.refreshExportTable();
        this.manager.repaintAllViewers(false, false);
    }

    /**
     * Sync selected object of the export panel with measure manager.
     * Only done when the measured object has the same type as the selected object.
     */
    private void syncSelectedObject(){
        // Only a selected object receives updates from the manager.
        if(this.selectedObject==null){
            return;
        }
        MeasureObject mo = this.manager.getSpatialObject("4326");
        if(mo==null){
            return;
        }
        // The type check keeps, for example, a line measured after selecting a point from
        // replacing that point's geometry.
        if(mo.sameObjectType(this.selectedObject.getSpatialObject("4326").getType())==false){
            // Not the same type, nothing to sync
            return;
        }
        // Take the measured object into the selected object
        CRSSpatialObject csp = mo.getCRSSpatialObject();
        // The selected object receives the manager's new geometry, so the list entry now shows the
        // edit.
        this.selectedObject.setSpatialObject(csp);
        this.manager.repaintAllViewers(false, false);
    }

    /**
     * Tool action callback.
     * @param action The action to be performed.
     */
    public void actionPerformed(ToolAction action) {
        if(action == this.saveAction){
            doSave();
        } else if(action == this.downloadAction){
            doDownload();
        } else if(action == this.deleteAllAction){
            doDeleteAll();
        } else if(action == this.deleteAction){
            doDelete();
        } else if(action == this.openAction){
            // Open asks for a file, accepts only names ending in ".o3m", and replaces the list as
            // doOpen does, except that the content is read from the file.
            try {
                String title = Settings.getLanguage("core_uif.measure.select.title", "Select");
                String filename = FileSelection.selectReadFile(title, null, null, new String[]{"o3m"}, new String[]{"Orbit 3DM Measure File"});
                Message.print("ExportMeasurement", "Select location : "+filename);
                if(filename!=null && filename.endsWith(".o3m")) {
                    Message.print("ExportMeasurement", "Open json file : "+filename);
                    DataKey root = DataKeyToJSON.dataKeyFromJSON(filename);
                    // A file that cannot be read as a DataKey only logs a warning and leaves the
                    // list unchanged, unlike a readable file without measurements, which empties
                    // it.
                    if (root == null) {
                        Message.printWarning("ExportMeasurement", "Wrong json file : "+filename);
                    } else {
                        // Add export panel overlay to viewers
                        addOverlayToViewers();
                        this.exportObjects = parseExportObjects(root);
                        Message.print("ExportMeasurement", "Number of export objects to open = "+this.exportObjects.size());
                        this.selectedObject = null;
                        enabledActions();
                        this.manager.refreshExportTable();
                        this.manager.repaintAllViewers(false, false);
                    }
                }
            } catch (Exception ex) {
                Message.printError("ExportMeasurement", ex, "Error while open measurements");
            }
        } else if(action == this.addAction){
            // Add reads the file the same way as Open, but renumbers and appends as doAdd does.
            try {
                String title = Settings.getLanguage("core_uif.measure.select.title", "Select");
                String filename = FileSelection.selectReadFile(title, null, null, new String[]{"o3m"}, new String[]{"Orbit 3DM Measure File"});
                Message.print("ExportMeasurement", "Select location : "+filename);
                if(filename!=null && filename.endsWith(".o3m")) {
                    Message.print("ExportMeasurement", "Add json file : "+filename);
                    DataKey root = DataKeyToJSON.dataKeyFromJSON(filename);
                    if (root == null) {
                        Message.printWarning("ExportMeasurement", "Wrong json file : "+filename);
                    } else {
                        // Add export panel overlay to viewers
                        addOverlayToViewers();
                        ArrayList<ExportObject> list = parseExportObjects(root);
                        Message.print("ExportMeasurement", "Number of export objects to add = "+list.size());
                        for(int i=0; i<list.size(); i++){
                            ExportObject obj = list.get(i);
                            // Each id is computed after the previous object was added, so the new
                            // objects receive distinct ids.
                            obj.setId(nextAvailableId(this.exportObjects));
                            this.exportObjects.add(obj);
                        }
                        Message.print("ExportMeasurement", "Number of export objects after add = "+this.exportObjects.size());
                        this.selectedObject = null;
                        enabledActions();
                        this.manager.refreshExportTable();
                        this.manager.repaintAllViewers(false, false);
                    }
                }
            } catch (Exception ex) {
                Message.printError("ExportMeasurement", ex, "Error while add measurements");
            }
        }
    }

    @Override
    public void measuredPoint(MeasureManager manager, ViewerMeasurement measurement) {
        // Nothing to do
    }

    /**
     * Positions changed during editing are copied into the selected object.
     */
    @Override
    public void measuredPositions(MeasureManager manager) {
        // Sync selected object of the export panel with measure manager
        syncSelectedObject();
    }

    @Override
    public void measuredObject(MeasureManager manager) {
        // Sync selected object of the export panel with measure manager
        syncSelectedObject();
    }

    @Override
    public void startedMeasure(MeasureManager manager) {
        // Nothing to do
    }

    @Override
    public void stoppedMeasure(MeasureManager manager) {
        // Nothing to do
    }

    @Override
    public void deactivatingMeasureFunction(MeasureManager manager) {
        // Nothing to do
    }

    @Override
    public void replaceMeasure(MeasureManager manager) {
        // Nothing to do
    }

    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
        // Always true; this class never blocks that sidebar transfer.
        return true;
    }

    // ---------------------------------
    // Export to KML format
    // ---------------------------------

    /**
     * Style 1) : lines
     */
    private static final String STYLE_1_ID = "Style1";
    /**
     * Style 2) : points
     */
    private static final String STYLE_2_ID = "Style2";
    /**
     * Style 3) : areas
     */
    private static final String STYLE_3_ID = "Style3";

    /**
     * Get KML String.
     * @param arg AltitudeMode : used for all geometry elements.
     * @return String Kml file.
     */
    public String getKMLString(AltitudeMode arg) throws Exception {

        //-----------------
        // doc > name, description, AbstractView, TimePrimitive, styleUrl, StyleSelector, Region, Metadata, Schema, and Feature
        //-----------------

        KMLDocument doc = new KMLDocument();

        //-----------------
        // doc > Style_1, ...
        //-----------------

        Style style1 = new Style();
        // Line placemarks refer to this id through styleUrl "#Style1"; the folder builders depend
        // on these ids matching.
        style1.id(STYLE_1_ID);

        LineStyle lineStyle1 = new LineStyle();
        lineStyle1.color(KMLColor.parse("ff000000", null));
        lineStyle1.width(0.5f);

        style1.lineStyle(lineStyle1);
        // Only the line style carries a label scale; the area style has only a line style.
        style1.labelStyle(new LabelStyle().scale(1.0f));

        //--

        Style style2 = new Style();
        // Point placemarks use this style, which gives them an icon fetched from a fixed web
        // address.
        style2.id(STYLE_2_ID);

        IconStyle iconStyle2 = new IconStyle();
        iconStyle2.scale(1.0f);
        iconStyle2.icon(Icon.createHref("https://maps.google.com/mapfiles/kml/pal4/icon57.png"));

        style2.iconStyle(iconStyle2);

        //--

        Style style3 = new Style();
        // Area placemarks use this style for their outlines.
        style3.id(STYLE_3_ID);

        LineStyle lineStyle3 = new LineStyle();
        lineStyle3.color(KMLColor.parse("ff000000", null));
        lineStyle3.width(0.5f);

        style3.lineStyle(lineStyle3);

        //--

        doc.style(style1);
        doc.style(style2);
        doc.style(style3);

        //-----------------
        // doc > Folder 1) Lines
        //-----------------

        //****** Lines ******

        addLineFolder(doc, this.exportObjects, arg);


        //-----------------
        // doc > Folder 2 ) Points
        //-----------------

        //****** Points ******

        addPointFolder(doc, this.exportObjects, arg);


        //-----------------
        // doc > Folder 3 ) Areas
        //-----------------

        //****** Areas ******

        addAreaFolder(doc, this.exportObjects, arg);



        //-----------------
        // Build KML String
        //-----------------

        KMLFile file = new KMLFile();
        file.feature(doc);
        // The document is wrapped in a KMLFile before being turned into text.
        return KMLStorage.saveKMLText(file, true);
    }

    /**
     * Add a folder containing all lines to the document.
     * @param doc Document
     * @param objects All models object coordinate
     */
    private static void addLineFolder(KMLDocument doc, ArrayList<ExportObject> objects, AltitudeMode arg){
        // The folder is added to the document even when no line objects exist, so the KML always
        // contains three folders.
        Folder folder = new Folder();
        folder.name("Model 1 (Lines)");
        folder.visibility(true);

        for (int i = 0; i < objects.size(); i++) {
            ExportObject eo = objects.get(i);
            SpatialObject so = eo.getSpatialObject("4326");
            // Objects that are not lines are skipped, leaving them to the point or area builders.
            if(so instanceof SpatialLine){
            } else {
                continue;
            }

            Placemark placemark = new Placemark();
            // The placemark name is the object's id, which links KML entries to the ids shown in
            // the panel.
            placemark.name("" + eo.getId());
            placemark.styleUrl("#" + STYLE_1_ID);
            // Create geometry
            placemark.geometry(KMLWrite.createGeometry(so, null, arg));
            // Add extended data
            addExtendedData(placemark, eo);
            // Add placemark to folder
            folder.feature(placemark);
        }
        doc.feature(folder);
    }

    /**
     * Add a folder containing all points to the document.
     * @param doc Document
     * @param objects All models object coordinate
     */
    private static void addPointFolder(KMLDocument doc, ArrayList<ExportObject> objects, AltitudeMode arg){
        Folder folder = new Folder();
        folder.name("Model 2 (Points)");
        folder.visibility(true);
        for (int i = 0; i < objects.size(); i++) {
            ExportObject eo = objects.get(i);
            SpatialObject so = eo.getSpatialObject("4326");
            // Only point objects are kept; they use the icon style.
            if(so instanceof SpatialPoint){
            } else {
                continue;
            }
            Placemark placemark = new Placemark();
            placemark.name("" + eo.getId());
            placemark.styleUrl("#" + STYLE_2_ID);
            placemark.geometry(KMLWrite.createGeometry(so, null, arg));
            // Add extended data
            addExtendedData(placemark, eo);
            // Add placemark to folder
            folder.feature(placemark);
        }
        doc.feature(folder);
    }

    /**
     * Add a folder containing all areas to the document.
     * @param doc Document
     * @param objects All models object coordinate
     */
    private static void addAreaFolder(KMLDocument doc, ArrayList<ExportObject> objects, AltitudeMode arg){
        Folder folder = new Folder();
        folder.name("Model 3 (Areas)");
        folder.visibility(true);
        for (int i = 0; i < objects.size(); i++) {
            ExportObject eo = objects.get(i);
            SpatialObject so = eo.getSpatialObject("4326");
            // Only area objects are kept; they use the outline style.
            if(so instanceof SpatialArea){
            } else {
                continue;
            }
            Placemark placemark = new Placemark();
            placemark.name("" + eo.getId());
            placemark.styleUrl("#" + STYLE_3_ID);
            placemark.geometry(KMLWrite.createGeometry(so, null, arg));
            // Add extended data
            addExtendedData(placemark, eo);
            // Add placemark to folder
            folder.feature(placemark);
        }
        doc.feature(folder);
    }

    /**
     * Add code and comment of the export object as extended data to the placemark.
     */
    private static void addExtendedData(Placemark placemark, ExportObject eo){
        ExtendedData extended_data = new ExtendedData();
        //--
        Data data1 = new Data("code", "Code", "" + eo.getCode());
        extended_data.data(data1);
        //--
        Data data2 = new Data("comment", "Comment", "" + eo.getComment());
        extended_data.data(data2);
        //--
        placemark.extendedData(extended_data);
    }

    // ---------------------------------
    // Export to json format
    // ---------------------------------

    public String getO3mString(){
        // Builds the same tree as the o3m file, encodes it to JSON text and logs the whole text
        // before returning it.
        DataKey root = buildO3mDataKey(this.exportObjects);
        String contents = JSON.encode(root);
        Message.print("ExportMeasurement", contents);
        return contents;
    }

    public DataKey getO3mDataKey(){
        DataKey root = buildO3mDataKey(this.exportObjects);
        // Returns the tree for the caller to write; its string form is logged.
        Message.print("ExportMeasurement", root.toString());
        return root;
    }
    public static DataKey[] getMeasurementDataKeys(ArrayList<ExportObject> exportObjects){
        // Produces one "measurements" child per object, in list order, with a "wkt" child only for
        // points, lines and areas.
        ArrayList<DataKey> list = new ArrayList<>();
        for(int i=0; i<exportObjects.size(); i++) {
            ExportObject eo = exportObjects.get(i);
            SpatialObject so = eo.getSpatialObject("4326");
            DataKey child = new DataKey("measurements", "");
            if(so instanceof SpatialPoint){
                // The first argument of writeObject differs by geometry type; the other arguments
                // are the same for all three types.
                String wkt = WellKnownText.writeObject(1, so, true, false);
                child.addChild(new DataKey("wkt", wkt));
            } else if(so instanceof SpatialLine){
                String wkt = WellKnownText.writeObject(5, so, true, false);
                child.addChild(new DataKey("wkt", wkt));
            } else if(so instanceof SpatialArea){
                String wkt = WellKnownText.writeObject(6, so, true, false);
                child.addChild(new DataKey("wkt", wkt));
            }
            // The object adds its own fields to the same child; parseExportObjects later looks
            // there for "id", "wkt", "code" and "comment".
            eo.addToDataKey(child);
            list.add(child);
        }
        return list.toArray(new DataKey[0]);
    }
    private static DataKey buildO3mDataKey(ArrayList<ExportObject> exportObjects){
        DataKey root = new DataKey("root", "");
        // The crs entry is fixed to "4326", matching the CRS every geometry is read in above;
        // parseExportObjects needs this entry to load anything.
        root.addChild(new DataKey("crs", "4326"));
        root.addChildren(getMeasurementDataKeys(exportObjects));
        return root;
    }
    private static ArrayList<ExportObject> parseExportObjects(DataKey root){
        ArrayList<ExportObject> exportObjects = new ArrayList<>();
        if(root==null) {
            return exportObjects;
        }
        // Parse CRS
        DataKey crsChild = root.getChild("crs");
        // Without a crs entry nothing is loaded, since the geometries could not be transformed.
        if(crsChild==null){return exportObjects;}
        String crs = crsChild.getValue();
        Message.print("ExportMeasurement", "CRS = "+crs);
        // Parse measurements :
        DataKey[] children = root.getChildren("measurements");
        if(children==null || children.length==0){return exportObjects;}
        Message.print("ExportMeasurement", "Number of measurements = "+children.length);
        for(int i=0; i<children.length; i++){
            DataKey eoChild = children[i];
            // An entry is skipped when its id is missing or not positive, when its wkt is missing,
            // or when the WKT cannot be read; the remaining entries still load.
            String idStr = eoChild.getChildValue("id", null);
            if(idStr==null) {continue;}
            // Text that Numbers.getInteger cannot turn into a positive number fails the next check
            // and drops the entry.
            int id = Numbers.getInteger(idStr, 0);
            if(id<=0){continue;}
            String wkt = eoChild.getChildValue("wkt", null);
            if(wkt==null) {continue;}
            SpatialObject obj = WellKnownText.readObject(wkt);
            if(obj == null){continue;}
            // Create CRS-SpatialObject with the CRS of the file
            CRSSpatialObject crsSpatialObject = new CRSSpatialObject(crs, obj);
            // Transform to INTERN-CRS
            crsSpatialObject = crsSpatialObject.transformTo(MeasureManager.INTERN_CRS);
            ExportObject eo = new ExportObject(id, crsSpatialObject);
            // Code
            String code = eoChild.getChildValue("code", null);
            // Code and comment are set only when present, so the object keeps whatever values it
            // was created with otherwise.
            if(code!=null){
                eo.setCode(code);
            }
            // Comment
            String comment = eoChild.getChildValue("comment", null);
            if(comment!=null){
                eo.setComment(comment);
            }
            // Add export objects
            exportObjects.add(eo);
        }
        return exportObjects;
    }

    // ---------------------------------
    // Export to GeoJSON format
    // ---------------------------------

    /**
     * Export GeoJSON file.
     * @param location Directory location
     */
    private void exportGeoJsonFile(File location){
        try{
            // Written to a fixed file name next to the KML and o3m files; failures are logged and
            // rethrown like the other export methods.
            File fi = new File(location,"orbit-3dm-measure.geojson");
            GeoJSONFeature geoJSONObject = getGeoJSONObjects();
            // The crlf flag passed to GeoJSONStorage.save is set to true here and in
            // getGeoJSONString, so the file and the returned string are saved the same way.
            boolean crlf = true;
            String contents = GeoJSONStorage.save(geoJSONObject, crlf);
            // Write json file
            FileSystem.writeFile(fi.getAbsolutePath(), Strings.stringToBytes(contents, "UTF-8"));
        } catch (Exception e) {
            Message.printError("ExportMeasurement", e, "Error while export GeoJSON measurements");
            throw new RuntimeException(e);
        }
    }

    /**
     * Return the geojson string.
     */
    public String getGeoJSONString(){
        // Builds the same collection as the downloaded file without writing anything.
        GeoJSONFeature geoJSONObject = getGeoJSONObjects();
        boolean crlf = true;
        String contents = GeoJSONStorage.save(geoJSONObject, crlf);
        return contents;
    }

    /**
     * Return the geojson objects.
     */
    public GeoJSONFeature getGeoJSONObjects(){
        // Create GeoJSON Feature collection
        ArrayList<GeoJSONFeature> features = new ArrayList<>();
        for(int i=0; i<this.exportObjects.size(); i++){
            ExportObject eo = this.exportObjects.get(i);
            // Each feature's id is the object id as text, its bounding box and geometry come from
            // the geometry in "4326", and its properties are filled by the object itself.
            SpatialObject so = eo.getSpatialObject("4326");
            GeoJSONGeometry geoJSONGeometry = Write.createGeometry(so, "4326");
            String id = ""+eo.getId();
            SpatialBounds bb = so.getBoundingBox();
            TreeMap<String, String> properties = new TreeMap<>();
            // A TreeMap keeps the property keys sorted, so they come out in the same order every
            // time.
            eo.addToTreeMap(properties);
            GeoJSONFeature feature = GeoJSONFeature.create(id, bb, geoJSONGeometry, properties);
            features.add(feature);
        }
        // The collection itself has a null id; only its member features carry ids.
        String id = null;
        GeoJSONFeature featureC = GeoJSONFeature.createCollection(id, features.toArray(new GeoJSONFeature[0]));
        return featureC;
    }

}
