package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.Export;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The selection of the primary point cloud
 */
public class ViewingPointCloudSelection
        implements DataSetList.LayerListener, DataSetList.Listener,
        Hover3DPreferences.ChangeListener2 {

    /**
     * The desktop
     */
    private UIFDesktop desktop;
    /**
     * The primary point cloud dataset
     */
    private String primaryFile;
    /**
     * The CRS for the primary point cloud dataset
     */
    private String primaryCrs;
    /**
     * The visible selection file
     */
    private String selectionFile;
    /**
     * The save or temporary selection file
     */
    private String saveFile;
    /**
     * Methods for showing the selection
     */
    private String selectionMethod;
    /**
     * These may be null. buildSelectionParameters substitutes defaults for null values, and
     * clearPointCloudVisualization resets them to null.
     */
    private String outsideMethod;
    private Color selectionColor;
    private Color outsideColor;
    /**
     * Flag indicating if the selection should be checked inside the view
     * selection
     */
    private boolean selectionCheckEnabled;
    /**
     * ViewingPointCloudSelectionListener listeners of selection
     * notifications
     */
    private ArrayList<ViewingPointCloudSelectionListener> listeners;

    /**
     * Create ViewingPointCloudSelection and connect it to the dataset list
     * and the hover preferences
     *
     * @param desktop The desktop
     */
    public ViewingPointCloudSelection(UIFDesktop desktop) {

        // primaryFile stays null until the dataset list reports a primary or an item change.
        this.desktop = desktop;

        listeners = new ArrayList<ViewingPointCloudSelectionListener>();
        this.desktop.getDataSetList().addLayerListener(this);

        desktop.getViewportFunctionManager().getHover3DManager()
                .addChangeListener2(this);
        desktop.getDataSetList().addListener(this);

    }

    /**
     * Render all views
     */
    private void renderViews() {

        this.desktop.getViewingManager().renderAllViews();
    }

    /**
     * Set the point cloud selection parameters
     *
     * @param selectionMethod Method for the selection
     * @param outsideMethod Method for outside of the selection
     * @param selectionColor Color for the selection
     * @param outsideColor Color for outside of the selection
     */
    public void setSelectionParameters(String selectionMethod,
            String outsideMethod, Color selectionColor, Color outsideColor) {

        this.selectionMethod = selectionMethod;
        this.outsideMethod = outsideMethod;
        this.selectionColor = selectionColor;
        this.outsideColor = outsideColor;

    }

    /**
     * Build point cloud selection parameters from current parameters
     *
     * @return Point cloud selection parameters
     */
    private PointCloudSelectionParameters buildSelectionParameters() {

        // Unset values fall back to defaults. The selection method becomes SelectHighlight, the
        // outside method OutsideNormal, and the selection colour yellow. The outside colour stays
        // null.
        String selectionMethod = "SelectHighlight";
        if (this.selectionMethod != null) {
            selectionMethod = this.selectionMethod;
        }

        String outsideMethod = "OutsideNormal";
        if (this.outsideMethod != null) {
            outsideMethod = this.outsideMethod;
        }

        String selectionColor = Colors.toString(Color.YELLOW);
        if (this.selectionColor != null) {
            selectionColor = Colors.toString(this.selectionColor);
        }

        String outsideColor = null;
        if (this.outsideColor != null) {
            outsideColor = Colors.toString(this.outsideColor);
        }

        PointCloudSelectionParameters parameters =
                new PointCloudSelectionParameters(selectionFile,
                selectionMethod, outsideMethod, selectionColor, outsideColor);
        return parameters;
    }

    /**
     * Set point cloud selection visualization
     *
     * @param file Point cloud selection file
     */
    protected void setPointCloudVisualization(String file) {

        if (!hasPrimaryFile()) {
            return;
        }

        if (file == null) {
            return;
        }

        Message.print("ViewingPointCloudSelection",
                "Set point cloud selection visualization");

        // The path is stored even when the file does not exist yet. Listeners then receive null
        // parameters, which clears their selection display.
        selectionFile = file;

        if (!selectionFileExists()) {
            notifyListeners(null);
        } else {
            PointCloudSelectionParameters parameters =
                    buildSelectionParameters();
            notifyListeners(parameters);
        }
        renderViews();

    }

    /**
     * Clear point cloud selection visualization
     */
    protected void clearPointCloudVisualization() {
        // This does nothing when no selection is set. Otherwise the methods and colours are reset
        // too, so the next selection starts from the defaults.
        if (selectionFile == null) {
            return;
        }

        Message.print("ViewingPointCloudSelection",
                "Clear point cloud selection visualization");
        selectionFile = null;
        selectionMethod = null;
        outsideMethod = null;
        selectionColor = null;
        outsideColor = null;
        notifyListeners(null);
        renderViews();
    }

    /**
     * Is there a primary point cloud dataset
     *
     * @return Is there
     */
    private boolean hasPrimaryFile() {
        if (primaryFile != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the primary point cloud file
     *
     * @return Primary point cloud dataset or null
     */
    public String getPrimaryPointCloudFile() {
        return primaryFile;
    }

    /**
     * Get the CRS for the primary point cloud file
     *
     * @return CRS for the primary point cloud file or null
     */
    public String getPrimaryPointCloudCRS() {
        return primaryCrs;
    }

    /**
     * Does the selection file exist
     *
     * @return Does it
     */
    private boolean selectionFileExists() {
        if (selectionFile == null) {
            return false;
        }
        if (!new File(selectionFile).exists()) {
            return false;
        }

        return true;
    }

    /**
     * Get valid point cloud selection file
     *
     * @return Point cloud selection file
     */
    public String getPointCloudSelectionFile() {

        // Returns null while the stored path has no file on disk, so callers only see a selection
        // that can be read.
        if (selectionFile == null) {
            return null;
        } else if (!new File(selectionFile).exists()) {
            return null;
        } else {
            return selectionFile;
        }

    }

    /**
     * Set temporary/save selection file
     *
     * @param file Point cloud saving location
     */
    public void setSavePointCloudSelectionFile(String file) {
        saveFile = file;
    }

    /**
     * Get temporary/save selection file
     *
     * @return Temporary/save selection file
     */
    public String getSavePointCloudSelectionFile() {
        return saveFile;
    }

    /**
     * Check if the location point in the CRS coordinate is inside of the point
     * cloud selection
     *
     * @param view View projection
     * @param coordinate Coordinate
     * @return Is the coordinate inside of the point cloud selection
     */
    public boolean insideSelection(ViewProjection view,
            CRSCoordinate coordinate) {
        
        // Missing input, a disabled check, no primary cloud or no selection file all report
        // "inside". A caller then never rejects a location when the check cannot be made.
        if (view == null || coordinate == null)
            return true;

        PointCloudReaderMR clipped = null;
        CRS localCRS = null;
        try {

            if (!selectionCheckEnabled) {
                return true;
            }

            if (!hasPrimaryFile()) {
                return true;
            }

            if (!selectionFileExists()) {
                return true;
            }

            PointCloudReaderMR source = (PointCloudReaderMR) OPCReader
                    .openFile(primaryFile, false);
            PointCloudSelectionParameters parameters =
                    new PointCloudSelectionParameters(selectionFile);
            clipped =
                    source.clipToSelection(parameters);

            SpatialBounds bounds = clipped.getPointBounds();
            // A clipped cloud without valid bounds has no points to hit, so the coordinate is
            // reported as outside.
            if (bounds == null || !bounds.isValid()) {
                Message.printWarning("ViewingPointCloudSelection",
                        "Point cloud bounds of the selection is not valid!");
                clipped.close();
                return false;
            }

            localCRS = null;

            String targetCRS = coordinate.getCRS();
            Coordinate targetCoordinate = coordinate.getCoordinate().copy();
            CRS crs = CRS.getCRS(coordinate.getCRS());

            // Distances in degrees are not usable against pixel sizes, so a temporary local plane
            // is centred on the coordinate itself. The point and the cloud are then measured there
            // in planar units. The name embeds x and y, so each location gets its own CRS.
            if (crs.isGeoGraphic()) {

                // Create local CRS
                double x = coordinate.getCoordinate().getX();
                double y = coordinate.getCoordinate().getY();
                CRS sourceCRS = CRSFactory.getCRS("4326");
                String localCRSName = "LocalCRS:" + x + ";" + y;
                // Degrees to radians
                localCRS = LocalGeoGraphicPlane.createLocalCRS(localCRSName,
                        sourceCRS, x * 0.017453292519943295,
                        y * 0.017453292519943295, true);

                targetCRS = "" + localCRS.getCode();
                targetCoordinate =
                        coordinate.transformTo(targetCRS).getCoordinate();
            }

            // Get CRS transformation
            CRSTransform transformation = null;
            // Cloud points are transformed only when the primary CRS differs from the target CRS.
            // Otherwise their coordinates are compared as read.
            if (!primaryCrs.equals(targetCRS)) {
                transformation = new CRSTransform(primaryCrs, targetCRS);
            }

            // Coordinates in target CRS
            Coordinate origin = new CRSCoordinate(view.getCRS(),
                    view.getOrigin().getCoordinate()).transformTo(targetCRS)
                    .getCoordinate();

            // Inside selection parameters
            double distance = CoordinateUtils.distance3D(targetCoordinate,
                    origin);
            // The tolerance is one pixel at the depth of the coordinate as seen from the view
            // origin. For example, with a pixel size of 0.05 at that distance, a point 0.03 away
            // gives 0.6, which is below 1.0 and counts as inside.
            double pixelSize = view.getRaster()
                    .getPixelSizeAtDistance(distance);
            boolean isInside = false;

            CloudPointList points = new CloudPointList(null);
            ReadRequest r = ReadRequest.READ_GEOMETRY;

            // Every tile that covers the full bounds of the clipped cloud is read, with no extra
            // margin. Both CRS arguments are the primary CRS because the bounds are in that CRS.
            TileIndex[] tiles = clipped.getTileIndexesBox2D(primaryCrs, primaryCrs,
                    bounds, 0.0);
            // The label lets the first point closer than one pixel stop both loops at once.
            tileLoop:
            for (TileIndex ti : tiles) {

                // The list is reused across tiles, so it is emptied first to avoid testing the
                // previous tile's points again.
                points.getList().clear();
                clipped.readTilePoints(ti, r, points);

                for (CloudPoint p : points.getList()) {

                    Coord3dDouble l;
                    if (transformation != null) {
                        l = transformation.transform(p.getCoordinate());
                    } else {
                        l = p.getCoordinate();
                    }

                    double d = CoordinateUtils.distance3D(targetCoordinate, l);
                    double difference = d / pixelSize;
                    if (difference < 1.0) {
                        isInside = true;
                        break tileLoop;
                    }
                }
            }

            // The local CRS exists only for this one check and is removed once the search is done.
            if (localCRS != null) {
                LocalGeoGraphicPlane.dropLocalCRS(localCRS, true);
                localCRS = null;
            }

            clipped.close();

            return isInside;

        } catch (Exception e) {
            // An error also reports "inside", so a failed check does not block the caller.
            Message.printError("ViewingPointCloudSelection", e,
                    "Error while checking inside selection");
            if (localCRS != null) {
                try {
                    LocalGeoGraphicPlane.dropLocalCRS(localCRS, true);
                } catch (Exception ex) {
                    // Ignored, the check has already failed
                }
            }
            if (clipped != null) {
                try {
                    clipped.close();
                } catch (Exception ex) {
                    // Ignored, the check has already failed
                }
            }
            return true;
        }

    }

    /**
     * Export the primary point cloud by using the selection to the target
     * location
     *
     * @param target Target file path location
     * @return Was the exporting successful
     */
    public boolean exportToLocation(String target) {

        try {

            if (!hasPrimaryFile()) {
                return false;
            }

            if (!selectionFileExists()) {
                return false;
            }

            Message.print("ViewingPointCloudSelection",
                    "Exporting selection to '" + target + "'");
            CursorManager.setBusyCursor();

            PointCloudReaderMR source = OPCFile
                    .createReader(primaryFile);
            PointCloudSelectionParameters parameters =
                    new PointCloudSelectionParameters(selectionFile);
            PointCloudReaderMR clipped =
                    source.clipToSelection(parameters);

            // The export is written in the CRS of the primary point cloud.
            try {
                Export.export(clipped, primaryCrs, target, new Properties(), null);
            } finally {
                clipped.close();
            }

            Message.print("ViewingPointCloudSelection",
                    "Exported selection to '" + target + "'");
            // The busy cursor is cleared on both the normal path and the error path.
            CursorManager.clearBusyCursor();

            // Success is judged by whether the target file exists after the export.
            return FileSystem.exists(target);

        } catch (Exception e) {
            Message.printError("ViewingPointCloudSelection", e,
                    "Error while exporting point cloud to location");
            CursorManager.clearBusyCursor();
            return false;
        }
    }

    /**
     * Copy the selection file to a target location
     *
     * @param target Target file path location
     * @return Primary point cloud file name or null
     */
    public String copySelection(String target) {

        try {

            if (!hasPrimaryFile()) {
                return null;
            }

            if (!selectionFileExists()) {
                return null;
            }

            Message.print("ViewingPointCloudSelection",
                    "Copying selection to '" + target + "'");

            // Write the point cloud selection to the final location
            boolean success = FileSystem.copyFile(selectionFile, target);
            if (!success) {
                return null;
            }

            // On success this returns the primary point cloud file name, not the target path.
            return primaryFile;

        } catch (Exception e) {
            Message.printError("ViewingPointCloudSelection", e,
                    "Error while copying point cloud selection to target "
                    + "location");
            return null;
        }
    }

    /**
     * Add a ViewingPointCloudSelectionListener to get notified about changes
     * from this control
     *
     * @param listener Listener to add
     */
    public void addListener(ViewingPointCloudSelectionListener listener) {
        Message.print("ViewingPointCloudSelection", "Add listener" + listener);
        listeners.add(listener);
        Message.print("ViewingPointCloudSelection",
                listeners.size() + " listeners");
    }

    /**
     * Remove ViewingPointCloudSelectionListener to get notified about changes
     * from this control
     *
     * @param listener Listener to remove
     */
    public void removeListener(ViewingPointCloudSelectionListener listener) {
        Message.print("ViewingPointCloudSelection", "Remove listener");
        listeners.remove(listener);
        Message.print("ViewingPointCloudSelection",
                listeners.size() + " listeners");
    }

    /**
     * Notify the ViewingPointCloudSelectionListener listeners.
     */
    private void notifyListeners(PointCloudSelectionParameters parameters) {
        // Listeners are iterated over a copy, so a listener may add or remove listeners during the
        // callback.
        ViewingPointCloudSelectionListener listenerArray[] = listeners
                .toArray(new ViewingPointCloudSelectionListener[0]);
        for (ViewingPointCloudSelectionListener l : listenerArray) {
            l.refreshPointCloudSelectionParameters(primaryFile, parameters);
        }
    }

    /**
     * Is the point cloud OPC file selectable
     *
     * @param file Point cloud file
     * @return Is the file can be selectable dataset
     */
    private static boolean isSelectableOpcFile(String file) {

        Message.print("ViewingPointCloudSelection",
                "Selected dataset is '" + file + "'");

        // The extension is checked first, so files that are not OPC are never opened to read a
        // version.
        if (!Files.hasExtension(file, "opc")) {
            return false;
        }

        int version;
        try {
            version = OPCFile.getVersion(file);
        } catch (Exception e) {
            Message.printError("ViewingPointCloudSelection", e,
                    "Error while getting point cloud version");
            return false;
        }

        // Only OPC version 3 or newer can be used for selections.
        if (version < 3) {
            Message.print("ViewingPointCloudSelection",
                    "Point cloud '" + file + "' version " + version
                    + " is too old for selections");
            return false;
        }

        return true;
    }

    /**
     * Update the primary point cloud dataset
     *
     * @param list Data set list
     */
    private void updatePrimaryDataSet(DataSetList list) {
        try {

            // The previous value is kept so that listeners are told only when the primary file
            // actually changes.
            String oldPrimaryFile = primaryFile;

            DataSetItem item;
            // A remembered primary file is dropped, and its selection cleared, when the list no
            // longer has it or it is no longer the primary point cloud.
            if (primaryFile != null) {
                item = list.find(primaryFile);
                if (item == null || !item.isPrimaryPointCloud()) {
                    primaryFile = null;
                    clearPointCloudVisualization();
                }
            }

            I_DataSet dataset;
            // A new primary is adopted only if its dataset has a CRS and is a selectable OPC file.
            // Otherwise the primary file stays null.
            if (primaryFile == null) {
                dataset = list.findPrimaryPointCloudDataSet();
                if (dataset != null) {
                    String crs;
                    if ((crs = dataset.getDataSetDescription()
                            .getCRS()) != null) {
                        String file = dataset.getDataSetName();
                        if (isSelectableOpcFile(file)) {
                            primaryFile = file;
                            primaryCrs = crs;
                        }
                    } else {
                        Message.printWarning("ViewingPointCloudSelection",
                                "The point cloud dataset has no CRS");
                    }
                }
            }

            boolean changed = false;
            // The null cases are handled first, so equals is only reached with a non-null old
            // file.
            if (oldPrimaryFile == null && primaryFile != null) {
                changed = true;
            } else if (oldPrimaryFile != null && primaryFile == null) {
                changed = true;
            } else if (oldPrimaryFile == null && primaryFile == null) {
                changed = false;
            } else if (!oldPrimaryFile.equals(primaryFile)) {
                changed = true;
            }

            if (changed) {
                ViewingPointCloudSelectionListener listenerArray[] = listeners
                        .toArray(new ViewingPointCloudSelectionListener[0]);
                for (ViewingPointCloudSelectionListener l : listenerArray) {
                    l.changedPrimaryPointCloudDataSet();
                }
            }

        } catch (Exception e) {
            Message.printError("ViewingPointCloudSelection", e,
                    "Error while checking primary point cloud dataset.");
        }
    }

    @Override
    public void addedDataSetLayer(DataSetList list, DataSetItem item,
                                  DataSetLayer layer) {
        // Not used here
    }

    @Override
    public void addedModelLayer(DataSetList list, ModelItem item,
                                ModelLayer layer) {

        if (!hasPrimaryFile()) {
            return;
        }

        if (item == null) {
            return;
        }

        String modelDataSet;
        if ((modelDataSet = item.getDataSetName()) == null) {
            return;
        }

        // Selection modifiers go only onto the model layer of the primary file, and only when a
        // selection file exists. A modifier set is created if the layer has none.
        if (modelDataSet.equals(primaryFile)) {

            if (!selectionFileExists()) {
                return;
            }

            ModifierSet set;
            if ((set = layer.getModifierSet()) == null) {
                set = new ModifierSet();
                layer.setModifierSet(set);
            }

            PointCloudSelectionParameters parameters =
                    buildSelectionParameters();
            PointCloudStyle.addSelectionModifiers(parameters, set, 
                    "PointCloud.");

        }

    }

    @Override
    public void addedLayer(DataSetList list, DataSetItem item, Layer layer) {
        // Not used here
    }

    @Override
    public void addedLayer(DataSetList list, ModelItem item, Layer layer) {
        // Not used here
    }

    @Override
    public void checkClassificationItems(DataSetList list, ModelLayer layer,
                                         DataSetItem item) {

        // Ignore if there is no layer
        if (layer == null) {
            return;
        }

        // Ignore if there is no item
        if (item == null) {
            return;
        }

        boolean[] invisibleClasses;
        // Without invisible class flags the layer's modifiers are left untouched.
        if ((invisibleClasses = item.getInvisibleClasses()) == null) {
            return;
        }

        ModifierSet set;
        if ((set = layer.getModifierSet()) == null) {
            set = new ModifierSet();
            layer.setModifierSet(set);
        }

        PointCloudStyle.setInvisibleClassesModifier(invisibleClasses, set, 
                "PointCloud.");
    }

    @Override
    public void preferencesChanged(boolean availableLastVisible, 
            double lastVisibleTimeout, boolean dateAndTimeAvailable, 
            double dateAndTimeTimeout, boolean showTimer, 
            boolean showSelectionClip, boolean showHiddenAttributes, 
            boolean trackPointCloudSelection, boolean trackViewSelection, 
            int digitAccuracy) {
        
        // Only the point cloud selection tracking flag is used from the hover preferences. It
        // enables insideSelection.
        selectionCheckEnabled = trackPointCloudSelection;
    }

    @Override
    public void changedItem(DataSetList list, int type, DataSetListItem item) {
        // Not in use
    }

    @Override
    public void changedSelectedItem(DataSetList list, DataSetListItem item) {
        // Not in use
    }

    @Override
    public void changedRecordableItem(DataSetList list, DataSetListItem rec) {
        // Not in use
    }

    @Override
    public void changedPrimaryItem(DataSetList list,
                                   DataSetListItem primaryItem) {

        updatePrimaryDataSet(list);
    }

    @Override
    public void showContextMenu(DataSetList list, DataSetListItem item,
                                Component component, int x, int y) {
        // Not in use
    }

    @Override
    public void moved(DataSetList dataSetList, DataSetListItem item) {
        // Not in use
    }

    @Override
    public void save(DataSetList dataSetList, DataSetListItem item) {
        // Not in use
    }

    @Override
    public void changedItems(DataSetList list) {

        // Check if the primary point cloud dataset has changed
        updatePrimaryDataSet(list);
    }
}
